package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.components.LoadingStatusPanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.dialog.books.BibleBook;
import org.renvaren.app.builder.common.reader.table.BibleBooksTablePane;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Page of the add-audio-from-FCBH wizard. Lets the user pick which Bible
 * books to download audio for (only books actually present in the selected
 * FCBH audio Bible fileset are shown).
 */
public class AddAudioFromFcbhWizardBooksPage extends BaseWizardPage {

	private static final String CARD_BOOKS = "books";
	private static final String CARD_LOADING = "loading";

	private final AddAudioFromFcbhInfo mFcbhInfo;
	private final AddBooksInfo mBooksInfo;

	private final JPanel mBooksCards;
	private final LoadingStatusPanel mLoadingPanel;
	private final BibleBooksTablePane mBibleBooksTablePane;
	private final JButton mBtnSelectAll;
	private final JButton mBtnSelectNone;
	private final JCheckBox mChkOldTestament;
	private final JCheckBox mChkNewTestament;

	/**
	 * Set while the testament checkboxes are being synced from the table, so their action
	 * listeners don't push that change back into the table.
	 */
	private boolean mUpdatingTestamentCheckboxes;
	private List<BibleBook> mAvailableBooks = new ArrayList<>();
	/**
	 * Fileset whose books are cached in mAvailableBooks; set as soon as a load starts, so a
	 * revisit with the same id reuses the cache instead of querying again.
	 */
	private String mFetchedFilesetId = "";
	private BooksLoader mLoader;

	public AddAudioFromFcbhWizardBooksPage(Settings settings, AddAudioFromFcbhInfo fcbhInfo, AddBooksInfo booksInfo) {
		super(settings);

		mFcbhInfo = fcbhInfo;
		mBooksInfo = booksInfo;

		FormLayout layout = new FormLayout(
				"6dlu, 70dlu, 70dlu, 70dlu, 70dlu, 30dlu:grow, 6dlu", //$NON-NLS-1$
				"18dlu, pref, 8dlu, pref, 4dlu, 15dlu:grow"); //$NON-NLS-1$
		setLayout(layout);

		JLabel lbl = buildLabel(getString("Add_Audio_From_FCBH_Wizard_Books_Page_Info"));
		add(lbl, "2, 2, 5, 1"); //$NON-NLS-1$

		mBibleBooksTablePane = new BibleBooksTablePane(getSettings());
		mBibleBooksTablePane.setSelectionChangedListener(this::updateTestamentCheckboxes);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FormLayout(
				"pref, 6dlu, pref, 6dlu, pref, 6dlu, pref", "15dlu")); //$NON-NLS-1$ //$NON-NLS-2$

		mBtnSelectAll = new JButton(getString("App_New_App_Paratext_Books_Page_Select_All"));
		buttonPanel.add(mBtnSelectAll, "1, 1"); //$NON-NLS-1$
		mBtnSelectAll.addActionListener(e -> {
			mBibleBooksTablePane.selectAllBooks();
			updateTestamentCheckboxes();
		});

		mBtnSelectNone = new JButton(getString("App_New_App_Paratext_Books_Page_Select_None"));
		buttonPanel.add(mBtnSelectNone, "3, 1"); //$NON-NLS-1$
		mBtnSelectNone.addActionListener(e -> {
			mBibleBooksTablePane.selectNoBooks();
			updateTestamentCheckboxes();
		});

		mChkOldTestament = new JCheckBox(getString("App_New_App_Paratext_Books_Page_Old_Testament"));
		buttonPanel.add(mChkOldTestament, "5, 1"); //$NON-NLS-1$
		mChkOldTestament.addActionListener(e -> {
			if (!mUpdatingTestamentCheckboxes)
				mBibleBooksTablePane.setOldTestamentBooksSelected(mChkOldTestament.isSelected());
		});

		mChkNewTestament = new JCheckBox(getString("App_New_App_Paratext_Books_Page_New_Testament"));
		buttonPanel.add(mChkNewTestament, "7, 1"); //$NON-NLS-1$
		mChkNewTestament.addActionListener(e -> {
			if (!mUpdatingTestamentCheckboxes)
				mBibleBooksTablePane.setNewTestamentBooksSelected(mChkNewTestament.isSelected());
		});
		add(buttonPanel, "2, 4, 5, 1"); //$NON-NLS-1$

		// The card stack swaps between the book list and a loading screen
		// while the available books are fetched. The loading panel is centred
		// within its card.
		mLoadingPanel = new LoadingStatusPanel(settings, true);
		JPanel loadingCard = new JPanel(new GridBagLayout());
		loadingCard.add(mLoadingPanel);

		mBooksCards = new JPanel(new CardLayout());
		mBooksCards.add(mBibleBooksTablePane, CARD_BOOKS);
		mBooksCards.add(loadingCard, CARD_LOADING);
		add(mBooksCards, "2, 6, 5, 1");
	}

	@Override
	public void initialise() {
		// Empty when no audio Bible or fileset id is chosen; that empty id is then loaded like any
		// other.
		String filesetId = getFilesetId();
		if (!filesetId.equals(mFetchedFilesetId))
			loadBooks(filesetId);
		else {
			mBibleBooksTablePane.update(mAvailableBooks);
			updateTestamentCheckboxes();
			notifyPageContentsChanged();
		}
	}

	private void loadBooks(String filesetId) {
		// Clear cached books so the wizard cannot advance while the query runs
		mAvailableBooks = new ArrayList<>();
		// Recorded before the worker starts so done() can drop results of any earlier loader whose
		// id no longer matches.
		mFetchedFilesetId = filesetId;
		mBibleBooksTablePane.update(mAvailableBooks);
		mLoadingPanel.startLoading(getString("Add_Audio_From_FCBH_Wizard_Books_Page_Loading"));
		showBooksCard(CARD_LOADING);
		setSelectionControlsEnabled(false);
		notifyPageContentsChanged();
		// Any previous loader is not cancelled; its done() drops its result because its id no
		// longer matches mFetchedFilesetId, unless both ids are the same.
		mLoader = new BooksLoader(filesetId);
		mLoader.execute();
	}

	private void showBooksCard(String card) {
		((CardLayout) mBooksCards.getLayout()).show(mBooksCards, card);
	}

	private void setSelectionControlsEnabled(boolean enembled) {
		mBtnSelectAll.setEnabled(enembled);
		mBtnSelectNone.setEnabled(enembled);
		mChkOldTestament.setEnabled(enembled);
		mChkNewTestament.setEnabled(enembled);
	}

	private String getFilesetId() {
		FcbhAudioBible audioBible = mFcbhInfo.getAudioBible();
		return (audioBible != null && audioBible.getFilesetId() != null) ? audioBible.getFilesetId() : "";
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Books_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Books_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		// Only relevant when an audio-only add from FCBH was selected
		return (mBooksInfo.getType() == AddBooksType.AUDIO_ONLY && mBooksInfo.isDownloadFromFcbh());
	}

	@Override
	public boolean canNext() {
		// Cannot advance mid-load, nor when no books are available to select
		return (mLoader == null || mLoader.isDone()) && !mAvailableBooks.isEmpty();
	}

	@Override
	protected boolean onNextButtonClick() {
		// Replaces any earlier choice, so going back and forth does not pile up duplicate books.
		mBooksInfo.removeBooksAdded();
		for (BibleBook book : mAvailableBooks) {
			if (book.isSelected())
				mBooksInfo.addAudioBibleBook(book.getBookCode());
		}
		return true;
	}

	private void onBooksLoaded(List<BibleBook> books) {
		// An empty result means no usable books were found, so show the
		// retryable failure screen rather than an unusable empty list
		if (books.isEmpty())
			onBooksLoadFailed();
		else {
			mAvailableBooks = books;
			mLoadingPanel.stopLoading();
			showBooksCard(CARD_BOOKS);
			setSelectionControlsEnabled(true);
			mBibleBooksTablePane.update(mAvailableBooks);
			updateTestamentCheckboxes();
			notifyPageContentsChanged();
		}
	}

	private void onBooksLoadFailed() {
		// Keep the loading card up with a failure message and a retry action;
		// mAvailableBooks stays empty so the wizard cannot advance
		mLoadingPanel.showFailure(getString("Add_Audio_From_FCBH_Wizard_Books_Page_Load_Failed"),
				() -> loadBooks(mFetchedFilesetId));
		notifyPageContentsChanged();
	}

	private void updateTestamentCheckboxes() {
		// The finally block always clears the flag, even if syncing throws, so the checkboxes
		// cannot stay deaf to the user.
		mUpdatingTestamentCheckboxes = true;
		try {
			mChkOldTestament.setSelected(mBibleBooksTablePane.areOldTestamentBooksSelected());
			mChkNewTestament.setSelected(mBibleBooksTablePane.areNewTestamentBooksSelected());
		} finally {
			mUpdatingTestamentCheckboxes = false;
		}
	}

	// Background worker that queries the books present in a single audio Bible
	// fileset, intersected with the full list of Bible books so each returned
	// book carries its code and name.
	private class BooksLoader extends SwingWorker<List<BibleBook>, Void> {

		private final String mFilesetId;

		BooksLoader(String filesetId) {
			mFilesetId = filesetId;
		}

		@Override
		protected List<BibleBook> doInBackground() {
			FcbhAudioManager manager = new FcbhAudioManager(
					mFcbhInfo.getLibrary(), getSettings(), mFcbhInfo.getApiKey());
			List<String> bookIds = manager.getAvailableBookIds(mFilesetId);
			// Set for constant-time lookups; duplicate ids from the query collapse here.
			Set<String> availableBookIds = new HashSet<>(bookIds);

			// Keep only Bible books present in the fileset, using their proper names
			List<BibleBook> availableBooks = new ArrayList<>();
			// Walking the full book list keeps its order and drops ids that match no known book
			// code.
			for (BibleBook book : mBooksInfo.getBibleBooks()) {
				if (availableBookIds.contains(book.getBookCode())) {
					// A fresh copy, so setting it selected does not change the shared book list.
					BibleBook availableBook = new BibleBook(book.getBookCode(), book.getBookName());
					availableBook.setSelected(true);
					availableBooks.add(availableBook);
				}
			}
			return availableBooks;
		}

		@Override
		protected void done() {
			// Stale result from a loader for a different fileset; the newer loader will update the
			// page.
			if (isCancelled() || !mFilesetId.equals(mFetchedFilesetId))
				return;

			try {
				onBooksLoaded(get());
			} catch (ExecutionException | InterruptedException e) {
				// A failed query shows the same retry screen as an empty result.
				onBooksLoadFailed();
			}
		}
	}
}

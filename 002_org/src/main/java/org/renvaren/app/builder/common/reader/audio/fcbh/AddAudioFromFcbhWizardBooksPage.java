/*
 * Wizard page that lists the books present in the chosen FCBH audio fileset and copies the checked
 * ones into AddBooksInfo when Next is clicked. initialise starts a BooksLoader SwingWorker only
 * when the fileset differs from the last one fetched. The worker asks FcbhAudioManager for the
 * available book ids off the event thread and keeps the matching AddBooksInfo books, in that
 * list's order, all preselected. done() then fills the table on the event thread.
 * mFetchedFilesetId is shared by the page and the worker, so a result for a fileset that is no
 * longer chosen is dropped, and canNext stays false while a load is running.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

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

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.dialog.books.BibleBook;
import org.renvaren.app.builder.common.reader.table.BibleBooksTablePane;
import org.renvaren.app.builder.common.settings.Settings;

public class AddAudioFromFcbhWizardBooksPage extends BaseWizardPage {
	private final AddAudioFromFcbhInfo mFcbhInfo;
	private final AddBooksInfo mBooksInfo;
	private final JLabel mStatusLabel;
	private final BibleBooksTablePane mBibleBooksTablePane;
	private final JCheckBox mChkOldTestament;
	private final JCheckBox mChkNewTestament;
	/**
	 * Set to true only while updateTestamentCheckboxes runs; the checkbox listeners ignore events
	 * during that time.
	 */
	private boolean mUpdatingTestamentCheckboxes;
	/**
	 * The same list is handed to the table pane, and onNextButtonClick reads each book's selected
	 * flag from it.
	 */
	private List<BibleBook> mAvailableBooks = new ArrayList<>();
	// Fileset id of the FCBH audio Bible whose books have been fetched.
	// This avoids re-fetching books when the wizard page is revisited and the Bible selection has not changed.
	private String mFetchedFilesetId = "";
	/**
	 * Null until the first fetch; canNext treats a null or finished loader as ready.
	 */
	private BooksLoader mLoader;

	public AddAudioFromFcbhWizardBooksPage(Settings settings, AddAudioFromFcbhInfo fcbhInfo, AddBooksInfo booksInfo) {
		super(settings);
		mFcbhInfo = fcbhInfo;
		mBooksInfo = booksInfo;

		final int GAP_BETWEEN_COLUMNS = 6;
		// There are seven columns, and each component spans columns 2 to 6, which are the four
		// 70dlu columns plus the growing one. Only the table row grows vertically.
		FormLayout layout = new FormLayout(
			GAP_BETWEEN_COLUMNS + "dlu," +
			"70dlu," +
			"70dlu," +
			"70dlu," +
			"70dlu," +
			"30dlu:grow," +
			GAP_BETWEEN_COLUMNS + "dlu",
			"18dlu," + // Blank space
			"pref," + // Page label
			"8dlu," + // Blank space
			"pref," + // Selection buttons
			"4dlu," + // Blank space
			"15dlu:grow," + // Table
			"4dlu," + // Blank space
			"pref"); // Status label
		setLayout(layout);

		JLabel lbl = buildLabel(getString("Add_Audio_From_FCBH_Wizard_Books_Page_Info"));
		add(lbl, "2, 2, 5, 1");

		mBibleBooksTablePane = new BibleBooksTablePane(getSettings());
		// Any change made in the table re-derives the two testament checkboxes.
		mBibleBooksTablePane.setSelectionChangedListener(this::updateTestamentCheckboxes);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FormLayout("pref, 6dlu, pref, 6dlu, pref, 6dlu, pref", "15dlu"));

		JButton btnSelectAll = new JButton(getString("App_New_App_Paratext_Books_Page_Select_All"));
		buttonPanel.add(btnSelectAll, "1, 1");
		// The table pane's bulk selection is followed by an explicit checkbox refresh, so the
		// checkboxes match the new selection.
		btnSelectAll.addActionListener(e -> {
			mBibleBooksTablePane.selectAllBooks();
			updateTestamentCheckboxes();
		});

		JButton btnSelectNone = new JButton(getString("App_New_App_Paratext_Books_Page_Select_None"));
		buttonPanel.add(btnSelectNone, "3, 1");
		btnSelectNone.addActionListener(e -> {
			mBibleBooksTablePane.selectNoBooks();
			updateTestamentCheckboxes();
		});

		mChkOldTestament = new JCheckBox(getString("App_New_App_Paratext_Books_Page_Old_Testament"));
		buttonPanel.add(mChkOldTestament, "5, 1");
		// Ticking or clearing a testament checkbox selects or deselects every book of that
		// testament in the table.
		mChkOldTestament.addActionListener(e -> {
			if (!mUpdatingTestamentCheckboxes) {
				mBibleBooksTablePane.setOldTestamentBooksSelected(mChkOldTestament.isSelected());
			}
		});

		mChkNewTestament = new JCheckBox(getString("App_New_App_Paratext_Books_Page_New_Testament"));
		buttonPanel.add(mChkNewTestament, "7, 1");
		mChkNewTestament.addActionListener(e -> {
			if (!mUpdatingTestamentCheckboxes) {
				mBibleBooksTablePane.setNewTestamentBooksSelected(mChkNewTestament.isSelected());
			}
		});

		add(buttonPanel, "2, 4, 5, 1");
		add(mBibleBooksTablePane, "2, 6, 5, 1");

		mStatusLabel = buildLabel("");
		add(mStatusLabel, "2, 8, 5, 1");
	}

	@Override
	public void initialise() {
		String filesetId = getFilesetId();
		// Example: on a first visit with no audio Bible, both ids are "", so no load starts and
		// the table stays empty. Picking fileset F1 afterwards differs from "", so a fetch starts.
		if (!filesetId.equals(mFetchedFilesetId)) {
			// The table is emptied and shows a loading message before the worker starts, so books
			// from the previous fileset are never shown under the new one.
			mAvailableBooks = new ArrayList<>();
			mFetchedFilesetId = filesetId;
			mBibleBooksTablePane.update(mAvailableBooks);
			mStatusLabel.setText(getString("Add_Audio_From_FCBH_Wizard_Books_Page_Loading"));
			notifyPageContentsChanged();
			mLoader = new BooksLoader(filesetId);
			mLoader.execute();
		} else {
			mBibleBooksTablePane.update(mAvailableBooks);
			updateTestamentCheckboxes();
			notifyPageContentsChanged();
		}
	}

	private String getFilesetId() {
		FcbhAudioBible audioBible = mFcbhInfo.getAudioBible();
		// A missing Bible or a null fileset id both map to "", which makes the caller's comparison
		// null-safe.
		return audioBible != null && audioBible.getFilesetId() != null ? audioBible.getFilesetId() : "";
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
		// Shown only for audio-only additions that download from FCBH.
		return mBooksInfo.getType() == AddBooksType.AUDIO_ONLY && mBooksInfo.isDownloadFromFcbh();
	}

	@Override
	public boolean canNext() {
		// A failed load also counts as done, so Next is allowed then, with an empty book list.
		return mLoader == null || mLoader.isDone();
	}

	@Override
	protected boolean onNextButtonClick() {
		// Earlier additions are cleared first, so going back and clicking Next again does not add
		// the same books twice.
		mBooksInfo.removeBooksAdded();
		for (BibleBook book : mAvailableBooks) {
			if (book.isSelected()) {
				mBooksInfo.addAudioBibleBook(book.getBookCode());
			}
		}
		return true;
	}

	private void onBooksLoaded(List<BibleBook> books) {
		mAvailableBooks = books;
		mStatusLabel.setText("");
		mBibleBooksTablePane.update(mAvailableBooks);
		updateTestamentCheckboxes();
		notifyPageContentsChanged();
	}

	private void onBooksLoadFailed() {
		mStatusLabel.setText(getString("Add_Audio_From_FCBH_Wizard_Books_Page_Load_Failed"));
		notifyPageContentsChanged();
	}

	/**
	 * The finally block clears the guard even if reading the table's selection throws.
	 */
	private void updateTestamentCheckboxes() {
		mUpdatingTestamentCheckboxes = true;
		try {
			mChkOldTestament.setSelected(mBibleBooksTablePane.areOldTestamentBooksSelected());
			mChkNewTestament.setSelected(mBibleBooksTablePane.areNewTestamentBooksSelected());
		} finally {
			mUpdatingTestamentCheckboxes = false;
		}
	}

	private class BooksLoader extends SwingWorker<List<BibleBook>, Void> {
		private final String mFilesetId;

		BooksLoader(String filesetId) {
			mFilesetId = filesetId;
		}

		@Override
		protected List<BibleBook> doInBackground() {
			// Runs on the worker thread, and a new manager is built for each load using the key
			// and library stored in the shared info.
			FcbhAudioManager manager = new FcbhAudioManager(mFcbhInfo.getLibrary(), getSettings(), mFcbhInfo.getApiKey());
			List<String> bookIds = manager.getAvailableBookIds(mFilesetId);
			// The set gives fast lookups and collapses duplicate ids. Output order follows
			// mBooksInfo.getBibleBooks, not the order the service returns.
			Set<String> availableBookIds = new HashSet<>(bookIds);
			List<BibleBook> availableBooks = new ArrayList<>();
			for (BibleBook book : mBooksInfo.getBibleBooks()) {
				if (availableBookIds.contains(book.getBookCode())) {
					// New BibleBook objects are created and marked selected, so the table's ticks
					// act on these copies and not on the entries held by mBooksInfo.
					BibleBook availableBook = new BibleBook(book.getBookCode(), book.getBookName());
					availableBook.setSelected(true);
					availableBooks.add(availableBook);
				}
			}
			return availableBooks;
		}

		@Override
		protected void done() {
			// A cancelled worker, or one for a fileset that is no longer chosen, leaves the page
			// unchanged; get() would throw in the first case.
			if (isCancelled() || !mFilesetId.equals(mFetchedFilesetId)) {
				return;
			}

			// get() rethrows any exception from doInBackground as an ExecutionException, which is
			// then shown as the load-failed status.
			try {
				onBooksLoaded(get());
			} catch (ExecutionException | InterruptedException e) {
				onBooksLoadFailed();
			}
		}
	}
}

/*
 * Wizard page that lists the books found in the chosen project folder, lets the user pick which to
 * import, and imports them when Next is pressed. initialise reloads the available books only when
 * the project folder has changed. It then selects books from the saved choice or, when there is
 * none, by default rules. save stores the table's selection in the shared AddBooksInfo, and both
 * Back and Next call it. The testament checkboxes mirror the table's selection and, when clicked,
 * select or clear whole groups, with a flag keeping the two directions apart.
 */
package org.renvaren.app.builder.common.reader.dialog.books.paratext;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.importing.ParatextBookInfo;
import org.renvaren.app.builder.common.reader.importing.ParatextDataManager;
import org.renvaren.app.builder.common.reader.importing.ParatextProjectInfo;
import org.renvaren.app.builder.common.reader.table.ParatextBooksTablePane;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;

public class AddParatextBooksPage extends BaseWizardPage {
	/**
	 * When there is no saved selection, Bible books whose verse content is below this percent
	 * start deselected.
	 */
	private static final int BIBLE_BOOK_AUTO_SELECT_MINIMUM_PERCENT = 95;
	private final AddBooksInfo mInfo;
	private final ParatextBooksTablePane mTablePane;
	private final List<ParatextBookInfo> mAvailableBooks;
	private final JLabel mLblInfo;
	private final JCheckBox mChkOldTestament;
	private final JCheckBox mChkNewTestament;
	private final JCheckBox mChkDeuterocanonical;
	/**
	 * Set while updateTestamentCheckboxes writes the boxes from the table; the checkbox listeners
	 * skip their table update while it is true.
	 */
	private boolean mUpdatingTestamentCheckboxes;
	/**
	 * Folder the current book list was loaded from. It starts empty, so with no project chosen the
	 * list stays empty and nothing is loaded.
	 */
	private String mProjectFolderPath = "";

	public AddParatextBooksPage(Settings settings, AddBooksInfo info) {
		super(settings);
		mInfo = info;
		mAvailableBooks = new ArrayList<>();

		FormLayout layout = new FormLayout("6dlu, 70dlu, 70dlu, 70dlu, 70dlu, 30dlu:grow, 6dlu",
				"18dlu, pref, 8dlu, pref, 4dlu, 15dlu:grow");
		setLayout(layout);

		mLblInfo = buildMultiLineLabel("");
		add(mLblInfo, "2, 2, 5, 1");

		mTablePane = new ParatextBooksTablePane(getSettings());
		// A double-click opens a content view only for Bible books.
		mTablePane.setDoubleClickListener(bookInfo -> {
			if (bookInfo.isBibleBook()) {
				ParatextBookContentDialog dlg = new ParatextBookContentDialog(getRootWindow(), bookInfo,
						getSettings().getProgramColor());
				dlg.setVisible(true);
			}
		});
		// Keeps the testament boxes in step when the user changes the selection in the table.
		mTablePane.setSelectionChangedListener(this::updateTestamentCheckboxes);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FormLayout("pref, 6dlu, pref, 6dlu, pref, 6dlu, pref, 6dlu, pref", "15dlu"));
		JButton btnSelectAll = new JButton(getString("App_New_App_Paratext_Books_Page_Select_All"));
		buttonPanel.add(btnSelectAll, "1, 1");
		btnSelectAll.addActionListener(e -> {
			mTablePane.selectAllBooks();
			updateTestamentCheckboxes();
		});
		JButton btnSelectNone = new JButton(getString("App_New_App_Paratext_Books_Page_Select_None"));
		buttonPanel.add(btnSelectNone, "3, 1");
		btnSelectNone.addActionListener(e -> {
			mTablePane.selectNoBooks();
			updateTestamentCheckboxes();
		});

		mChkOldTestament = new JCheckBox(getString("App_New_App_Paratext_Books_Page_Old_Testament"));
		buttonPanel.add(mChkOldTestament, "5, 1");
		mChkOldTestament.addActionListener(e -> {
			if (!mUpdatingTestamentCheckboxes) {
				mTablePane.setOldTestamentBooksSelected(mChkOldTestament.isSelected());
			}
		});
		mChkNewTestament = new JCheckBox(getString("App_New_App_Paratext_Books_Page_New_Testament"));
		buttonPanel.add(mChkNewTestament, "7, 1");
		mChkNewTestament.addActionListener(e -> {
			if (!mUpdatingTestamentCheckboxes) {
				mTablePane.setNewTestamentBooksSelected(mChkNewTestament.isSelected());
			}
		});
		mChkDeuterocanonical = new JCheckBox(getString("App_New_App_Paratext_Books_Page_Deuterocanonical"));
		buttonPanel.add(mChkDeuterocanonical, "9, 1");
		mChkDeuterocanonical.addActionListener(e -> {
			if (!mUpdatingTestamentCheckboxes) {
				mTablePane.setDeuterocanonicalBooksSelected(mChkDeuterocanonical.isSelected());
			}
		});
		// Hidden until updateTestamentCheckboxes finds a deuterocanonical book among the available
		// ones.
		mChkDeuterocanonical.setVisible(false);

		add(buttonPanel, "2, 4, 5, 1");
		add(mTablePane, "2, 6, 5, 1");
	}

	@Override
	public void initialise() {
		// The order matters: updateBooksTable reads the mAvailableBooks list that
		// updateAvailableBooks fills.
		updateInfoLabel();
		updateAvailableBooks();
		updateBooksTable();
		notifyPageContentsChanged();
	}

	@Override
	public String getPageTitle() {
		return getString("App_New_App_Paratext_Books_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Paratext_Books_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		return getSettings().isSab() && mInfo.getType() == AddBooksType.PARATEXT_PROJECT;
	}

	@Override
	public void save() {
		mInfo.setParatextBooks(mTablePane.getSelectedBooks());
	}

	@Override
	protected boolean onBackButtonClick() {
		// Stores the selection when going back, so updateBooksTable restores it if the page is
		// shown again.
		save();
		return true;
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		// Next moves on only if the import ran; a warning returns false and keeps the user on this
		// page.
		return importSelectedBooks();
	}

	private void updateAvailableBooks() {
		ParatextProjectInfo projectInfo = mInfo.getParatextProject();
		String projectFolderPath = (projectInfo != null ? projectInfo.getProjectFolderPath() : "");
		// Reloads only when the folder changes, so returning to the page keeps the loaded list and
		// its progress values.
		if (!projectFolderPath.equals(mProjectFolderPath)) {
			mProjectFolderPath = projectFolderPath;
			mAvailableBooks.clear();
			if (projectInfo != null) {
				mAvailableBooks.addAll(ParatextDataManager.findParatextProjectBooks(projectInfo));
				ParatextDataManager.updateParatextBookContentProgress(mAvailableBooks, projectInfo);
				// Books without content for the table are dropped only after their progress has
				// been computed.
				mAvailableBooks.removeIf(bookInfo -> !bookInfo.hasContentForBooksTable());
			}
		}
	}

	private void updateInfoLabel() {
		mLblInfo.setText(getStringFormat("App_New_App_Paratext_Books_Page_Info", getProjectDisplayName()));
	}

	private String getProjectDisplayName() {
		String result = "";
		ParatextProjectInfo projectInfo = mInfo.getParatextProject();
		if (projectInfo != null) {
			result = projectInfo.getProjectName();
		}
		return StringUtils.nullToEmpty(result);
	}

	private void updateBooksTable() {
		Map<String, Boolean> selectedByFilename = new LinkedHashMap<>();
		// The saved selection from an earlier save, keyed by file path.
		for (ParatextBookInfo info : mInfo.getParatextBooks()) {
			selectedByFilename.put(info.getBookFile().getPath(), true);
		}

		boolean hasSavedSelection = !selectedByFilename.isEmpty();
		for (ParatextBookInfo info : mAvailableBooks) {
			// Without a saved selection, every book starts selected and the default rules below
			// then clear some; with one, only books whose path was saved are selected. For
			// example, with no saved choice, a Bible book at 90 percent progress ends up
			// unselected, since 90 is below 95.
			boolean selected = !hasSavedSelection
					|| selectedByFilename.getOrDefault(info.getBookFile().getPath(), false);
			if (!hasSavedSelection && shouldDeselectByDefault(info)) {
				selected = false;
			}
			info.setSelected(selected);
		}

		mTablePane.updateBooks(mAvailableBooks);
		updateTestamentCheckboxes();
	}

	private boolean shouldDeselectByDefault(ParatextBookInfo info) {
		boolean result = false;
		if (info.isBibleBook()) {
			// A Bible book at exactly 95 percent stays selected; only books below 95 are cleared.
			result = (info.getVerseContentProgressPercent() < BIBLE_BOOK_AUTO_SELECT_MINIMUM_PERCENT);
		}
		else if (info.getBookId().equals("FRT")) {
			result = true;
		}
		return result;
	}

	private void updateTestamentCheckboxes() {
		mUpdatingTestamentCheckboxes = true;
		// try/finally clears the flag even if a table query throws.
		try {
			mChkOldTestament.setSelected(mTablePane.areOldTestamentBooksSelected());
			mChkNewTestament.setSelected(mTablePane.areNewTestamentBooksSelected());
			mChkDeuterocanonical.setVisible(hasDeuterocanonicalBooks());
			mChkDeuterocanonical.setSelected(mTablePane.areDeuterocanonicalBooksSelected());
		}
		finally {
			mUpdatingTestamentCheckboxes = false;
		}
	}

	private boolean hasDeuterocanonicalBooks() {
		boolean result = false;
		for (ParatextBookInfo info : mAvailableBooks) {
			if (BookCodes.isDeuterocanonicalBook(info.getBookId())) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean importSelectedBooks() {
		boolean success = true;
		// Having no books at all and having nothing selected give different warnings; both cases
		// return false so that Next stays on this page.
		if (mAvailableBooks.isEmpty()) {
			JOptionPane.showMessageDialog(
					this,
					getString("App_New_App_Paratext_Projects_Page_No_Books"),
					getString("App_New_App_Paratext_Books_Page_Title"),
					JOptionPane.WARNING_MESSAGE);
			success = false;
		}
		else if (!mInfo.hasParatextBooks()) {
			JOptionPane.showMessageDialog(
					this,
					getString("App_New_App_Paratext_Books_Page_Select_Book"),
					getString("App_New_App_Paratext_Books_Page_Title"),
					JOptionPane.WARNING_MESSAGE);
			success = false;
		}
		else {
			mInfo.removeBooksAdded();
			// The files come from mInfo as just saved, not from the table directly.
			importBookFilesWithWaitCursor(getSelectedBookFiles());
		}
		return success;
	}

	private List<File> getSelectedBookFiles() {
		List<File> files = new ArrayList<>();
		for (ParatextBookInfo bookInfo : mInfo.getParatextBooks()) {
			files.add(bookInfo.getBookFile());
		}
		return files;
	}

	private void importBookFilesWithWaitCursor(List<File> files) {
		Cursor previousCursor = getCursor();
		// The cast requires the top-level ancestor to be a RootPaneContainer; its glass pane is
		// shown with the wait cursor over the whole window during the import.
		Component glassPane = ((RootPaneContainer) getTopLevelAncestor()).getGlassPane();
		Cursor previousGlassPaneCursor = glassPane.getCursor();
		boolean wasGlassPaneVisible = glassPane.isVisible();
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

		setCursor(waitCursor);
		glassPane.setCursor(waitCursor);
		glassPane.setVisible(true);
		try {
			BookManager bookManager = new BookManager(mInfo.getLibrary(), mInfo.getBookCollection(), null,
					getSettings());
			// The import runs synchronously in this call, and the library is marked modified only
			// if it returns without throwing.
			bookManager.addBooksToLibrary(files);
			mInfo.getLibrary().setModified();
		}
		finally {
			// Restores the previous cursors and the glass pane's visibility even when the import
			// throws.
			glassPane.setCursor(previousGlassPaneCursor);
			glassPane.setVisible(wasGlassPaneVisible);
			setCursor(previousCursor);
		}
	}
}

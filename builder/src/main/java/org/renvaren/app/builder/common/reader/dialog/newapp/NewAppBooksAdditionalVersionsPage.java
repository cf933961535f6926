/*
 * Wizard page for choosing extra Bible versions to add alongside the main collection, from a list
 * that arrives later through a CompletableFuture. The constructor builds a search field, a
 * BibleVersionsTablePane and a checkbox for limiting the versions to the main collection's books.
 * It then registers a completion callback that, on the Swing event thread, copies in the loaded
 * versions, rebuilds the table and clears the wait cursor. initialise restores earlier choices
 * from the shared AddBooksInfo and shows a wait cursor while the future is still pending. save
 * writes the selection back to that AddBooksInfo, and Back and Next restore the cursor before
 * saving.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.books.BiblesManager.BookCollectionInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.table.BibleVersionsTablePane;
import org.renvaren.app.builder.common.reader.table.BibleVersionsTablePane.BibleVersionInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class NewAppBooksAdditionalVersionsPage extends BaseWizardPage {
	
	private final AddBooksInfo mInfo;
	private final JTextField txtFind;
	private final JCheckBox chkMainCollectionBooksOnly;
	private final BibleVersionsTablePane mTablePane;
	/**
	 * Rows currently handed to the table, rebuilt from mAvailableBibleVersions on every table
	 * refresh.
	 */
	private final List<BibleVersionInfo> mBibleVersions;
	/**
	 * Versions received from the future; empty until it completes, and left empty if it completes
	 * without a list.
	 */
	private final List<BookCollectionInfo> mAvailableBibleVersions;
	private final CompletableFuture<List<BookCollectionInfo>> mAvailableBibleVersionsFuture;
	/**
	 * Cursor state captured by showWaitCursor so that restoreWaitCursor can put back what the page
	 * and its window showed before.
	 */
	private Window mWaitCursorWindow;
	private Cursor mPreviousWindowCursor;
	private Cursor mPreviousPageCursor;
	/**
	 * Stops a second showWaitCursor call from recording the wait cursor itself as the previous
	 * cursor.
	 */
	private boolean mShowingWaitCursor = false;
	
	public NewAppBooksAdditionalVersionsPage(Settings settings, AddBooksInfo info, CompletableFuture<List<BookCollectionInfo>> availableBibleVersionsFuture) {
		super(settings);
		
		mInfo = info;
		mBibleVersions = new ArrayList<BibleVersionInfo>();
		mAvailableBibleVersions = new ArrayList<BookCollectionInfo>();
		mAvailableBibleVersionsFuture = availableBibleVersionsFuture;
		
		FormLayout layout = new FormLayout(
				"12dlu, 70dlu, 140dlu:grow, 12dlu", 
				"18dlu, pref, 10dlu, pref, 3dlu, 15dlu, 3dlu, 15dlu:grow, 6dlu, 15dlu");
		setLayout(layout);
		
		JLabel lblInfo = buildMultiLineLabel(getString("App_New_App_Additional_Versions_Page_Info"));
		add(lblInfo, "2, 2, 2, 1");
		
		JLabel lblSearch = buildLabel(getString("App_New_App_Additional_Versions_Page_Search"));
		add(lblSearch, "2, 4, 2, 1");
		
		txtFind = new JTextField();
		// Every edit reapplies the trimmed search text as the table filter.
		txtFind.getDocument().addDocumentListener((SimpleDocumentListener)e -> {
        	onFindChanged();
        });
		// Supports using down arrow to select first item list
		txtFind.addKeyListener(new KeyAdapter() {
	        @Override
	        public void keyPressed(KeyEvent e) {
	          if (e.getKeyCode() == KeyEvent.VK_DOWN) { // When down arrow pressed, put focus on table.
	            mTablePane.focusFirstRow();
	            e.consume(); // Stop the text field handling the key.
	          }
	        }
	      });
		add(txtFind, "2, 6, 2, 1");
		
		// The down-arrow listener above reads mTablePane only when a key is pressed, and by then
		// this assignment has run.
		mTablePane = new BibleVersionsTablePane(getSettings());
		add(mTablePane, "2, 8, 2, 1");
		
		this.chkMainCollectionBooksOnly = new JCheckBox(getString("App_New_App_Additional_Versions_Page_Corresponding_Books_Only"), true);
		add(this.chkMainCollectionBooksOnly, "2, 10, 2, 1");
		
		// The callback is deferred with invokeLater, so even a future that has already completed
		// updates the table only after the constructor has finished.
		updateAvailableBibleVersionsWhenLoaded();
	}
	
	@Override
	public void initialise() {
		// Visibility is decided first so that the stored preference is applied only while the
		// checkbox is shown; a hidden checkbox stays cleared.
		updateMainCollectionBooksOnlyCheckbox();
		if (chkMainCollectionBooksOnly.isVisible()) {
			chkMainCollectionBooksOnly.setSelected(mInfo.isAdditionalVersionsMainCollectionBooksOnly());
		}
		// Rebuilding here marks the versions that mInfo already holds, for example when the user
		// returns to this page.
		updateBibleVersionsTable();
		updateWaitCursor();
		// Notifies the wizard after the table is rebuilt so the page contents shown reflect the
		// current selection.
		notifyPageContentsChanged();
	}

	@Override
	public String getPageTitle() {
		return getString("App_New_App_Additional_Versions_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Additional_Versions_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		boolean result = false;
		
		if (getSettings().isSab()) {
			switch (mInfo.getContext()) {
			case NEW_APP :
				BookCollection bc = mInfo.getLibrary().getFirstBookCollection();
				// For a new app the page appears only when the type is not audio-only and a first
				// collection exists that either contains a Bible book, or has no books and is not
				// made up entirely of audio-only books.
				result = (mInfo.getType() != AddBooksType.AUDIO_ONLY && bc != null && (bc.hasBibleBook() || (!bc.hasBooks() && !bc.hasAllAudioOnlyBooks())));
				break;
			case ADD_BOOK_COLLECTION :
			case ADD_BOOKS :
				// When adding to an existing app, only the common-Bibles type shows the page.
				result = (mInfo.getType() == AddBooksType.COMMON_BIBLES);
				break;
			default :
				break;
			}
		}
		
		return result;
	}

	@Override
	public void save() {
		List<BookCollectionInfo> selectedCollections = new ArrayList<BookCollectionInfo>();
		for (BibleVersionInfo info : mTablePane.getSelectedTranslations()) {
			selectedCollections.add(info.getBookCollectionInfo());
		}
		mInfo.setAdditionalBibleVersions(selectedCollections);
		
		// A hidden checkbox is always saved as false.
		mInfo.setAdditionalVersionsMainCollectionBooksOnly(this.chkMainCollectionBooksOnly.isVisible() && this.chkMainCollectionBooksOnly.isSelected());
	}

	@Override
	protected boolean onBackButtonClick() {
		// The wait cursor is cleared before leaving so it does not stay on the window while
		// another page is shown.
		restoreWaitCursor();
		save();
		return true;
	}

	@Override
	protected boolean onNextButtonClick() {
		restoreWaitCursor();
		save();
		return true;
	}

	private void onFindChanged() {
		mTablePane.filterTable(txtFind.getText().trim());
	}
	
	private void updateAvailableBibleVersionsWhenLoaded() {
		if (mAvailableBibleVersionsFuture != null) {
			// whenComplete runs on both success and failure; on failure e is set and versions is
			// null.
			mAvailableBibleVersionsFuture.whenComplete((versions, e) -> {
				// The future may complete on another thread, so the Swing work is moved onto the
				// event thread.
				SwingUtilities.invokeLater(()-> {
					updateAvailableBibleVersions(versions, e);
					updateBibleVersionsTable();
					restoreWaitCursor();
					notifyPageContentsChanged();
				});
			});
		}
	}
	
	private void updateAvailableBibleVersions(List<BookCollectionInfo> versions, Throwable e) {
		if (e != null) {
			// A failure is only printed; the list is then cleared, and the table shows no
			// versions.
			e.printStackTrace();
		}
		mAvailableBibleVersions.clear();
		if (versions != null) {
			mAvailableBibleVersions.addAll(versions);
		}
	}
	
	private void updateBibleVersionsTable() {
		// Earlier selections are matched by folder name, so they survive the rebuild even though
		// the rows are new objects. For example, if mInfo holds a version with folder X, the
		// available entry with folder X is created selected and every other entry unselected.
		Map<String, Boolean> selectedByFolder = new LinkedHashMap<String, Boolean>();
		for (BookCollectionInfo info : mInfo.getAdditionalBibleVersions()) {
			selectedByFolder.put(info.getFolderName(), true);
		}
		mBibleVersions.clear();
		for (BookCollectionInfo info : mAvailableBibleVersions) {
			boolean selected = selectedByFolder.getOrDefault(info.getFolderName(), false);
			mBibleVersions.add(new BibleVersionInfo(info, selected));
		}
		mTablePane.updateTranslations(mBibleVersions);
		// Reapplies the current search text to the replaced rows.
		onFindChanged();
	}

	private void updateMainCollectionBooksOnlyCheckbox() {
		BookCollection bc = mInfo.getLibrary().getFirstBookCollection();
		int bookCount = (bc != null ? bc.getBooks().size() : 0);
		// The checkbox applies only to a partial collection: with 27 books it is shown, while 0,
		// 66 or more hide it.
		boolean showCheckbox = (bookCount > 0 && bookCount < 66);
		this.chkMainCollectionBooksOnly.setVisible(showCheckbox);
		if (!showCheckbox) {
			this.chkMainCollectionBooksOnly.setSelected(false);
		}
	}

	private void updateWaitCursor() {
		if (isLoadingAvailableBibleVersions()) {
			showWaitCursor();
		} else {
			restoreWaitCursor();
		}
	}

	private boolean isLoadingAvailableBibleVersions() {
		// A null future means there is nothing to wait for.
		return (mAvailableBibleVersionsFuture != null && !mAvailableBibleVersionsFuture.isDone());
	}

	private void showWaitCursor() {
		if (!mShowingWaitCursor) {
			// Both the page and its root window get the wait cursor, and each one's previous
			// cursor is kept for restoring.
			mWaitCursorWindow = getRootWindow();
			mPreviousPageCursor = getCursor();
			mPreviousWindowCursor = (mWaitCursorWindow != null ? mWaitCursorWindow.getCursor() : null);
			Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			setCursor(waitCursor);
			if (mWaitCursorWindow != null) {
				mWaitCursorWindow.setCursor(waitCursor);
			}
			mShowingWaitCursor = true;
		}
	}

	private void restoreWaitCursor() {
		if (mShowingWaitCursor) {
			setCursor(mPreviousPageCursor);
			if (mWaitCursorWindow != null) {
				mWaitCursorWindow.setCursor(mPreviousWindowCursor);
			}
			// References are cleared so that the next showWaitCursor captures fresh state.
			mWaitCursorWindow = null;
			mPreviousPageCursor = null;
			mPreviousWindowCursor = null;
			mShowingWaitCursor = false;
		}
	}
	
}

package org.renvaren.app.builder.common.reader.dialog.books.paratext;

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

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.importing.ParatextDataManager;
import org.renvaren.app.builder.common.reader.importing.ParatextProjectInfo;
import org.renvaren.app.builder.common.reader.table.ParatextProjectsTablePane;
import org.renvaren.app.builder.common.reader.table.ParatextProjectsTablePane.ParatextProjectSelectionInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;

/**
 * Wizard page for choosing one Paratext project. Projects are searched for in the background while
 * the page is built, and the page shows a wait cursor and blocks Next until that search has
 * finished.
 */
public class AddParatextProjectsPage extends BaseWizardPage {
	private final AddBooksInfo mInfo;
	private final JTextField txtFind;
	private final ParatextProjectsTablePane mTablePane;
	/**
	 * Started once, in the constructor, so the folder search runs a single time however often the
	 * page is shown.
	 */
	private final CompletableFuture<List<ParatextProjectInfo>> mAvailableProjectsFuture;
	private final List<ParatextProjectSelectionInfo> mProjectSelections;
	private final List<ParatextProjectInfo> mAvailableProjects;
	/**
	 * Cursor state saved by showWaitCursor so that restoreWaitCursor can put back the page and
	 * window cursors exactly as they were.
	 */
	private Window mWaitCursorWindow;
	private Cursor mPreviousWindowCursor;
	private Cursor mPreviousPageCursor;
	private boolean mShowingWaitCursor = false;

	public AddParatextProjectsPage(Settings settings, AddBooksInfo info) {
		super(settings);

		mInfo = info;
		mProjectSelections = new ArrayList<>();
		mAvailableProjects = new ArrayList<>();
		// Runs on the common fork-join pool, so it must not touch Swing components. All results
		// come back to the page through invokeLater.
		mAvailableProjectsFuture = CompletableFuture.supplyAsync(
				ParatextDataManager::findParatextProjectsInDefaultFolders);

		FormLayout layout = new FormLayout(
				"6dlu, 70dlu, 140dlu:grow, 6dlu", // columns
				"18dlu, pref, 10dlu, pref, 3dlu, 15dlu, 3dlu, 15dlu:grow"); // rows
		setLayout(layout);

		JLabel lblInfo = buildMultiLineLabel(getString("App_New_App_Paratext_Projects_Page_Info"));
		add(lblInfo, "2, 2, 2, 1");

		JLabel lblSearch = buildLabel(getString("App_New_App_Paratext_Projects_Page_Search"));
		add(lblSearch, "2, 4, 2, 1");

		txtFind = new JTextField();
		txtFind.getDocument().addDocumentListener((SimpleDocumentListener)e -> onFindChanged());
		// The Down arrow moves focus from the search field to the table's first row, so the user
		// can pick a result without the mouse. Consuming the event stops the field from handling
		// the key as well.
		txtFind.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					mTablePane.focusFirstRow();
					e.consume();
				}
			}});
		add(txtFind, "2, 6, 2, 1");

		mTablePane = new ParatextProjectsTablePane(getSettings());
		add(mTablePane, "2, 8, 2, 1");

		// Add this last in case projects are already loaded.
		updateAvailableProjectsWhenLoaded();
	}


	//region Overridden properties and methods

	/**
	 * Initialise the page each time it is shown.
	 */
	@Override
	public void initialise() {
		// The table is rebuilt each time the page is shown so that the selections held in mInfo
		// are reflected again. This works even while the search is running, in which case the
		// table is empty.
		updateProjectsTable();
		updateWaitCursor();

		notifyPageContentsChanged();
	}

	/**
	 * Get the title string for the page.
	 *
	 * @return Title string to be used for the page.
	 */
	@Override
	public String getPageTitle() {
		return getString("App_New_App_Paratext_Projects_Page_Title");
	}

	/**
	 * Get the subtitle string for the page.
	 *
	 * @return Subtitle string to be used for the page.
	 */
	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Paratext_Projects_Page_Subtitle");
	}

	/**
	 * Check whether the page should be shown.
	 *
	 * @return True if must be shown, false if should be skipped.
	 */
	@Override
	public boolean isPageShown() {
		return getSettings().isSab() && mInfo.getType() == AddBooksType.PARATEXT_PROJECT;
	}

	/**
	 * Next stays disabled until the background search is complete. A failed search still counts as
	 * complete.
	 */
	@Override
	public boolean canNext() {
		return !isLoadingAvailableProjects();
	}

	/**
	 * Validate the page user interface entries, and save data.
	 */
	@Override
	public void save() {
		ParatextProjectInfo previousProject = mInfo.getParatextProject();
		ParatextProjectSelectionInfo selectedProject = mTablePane.getSelectedProject();
		ParatextProjectInfo project = (selectedProject != null ? selectedProject.getProjectInfo() : null);
		// Projects are compared by folder path, not by reference. A table rebuild makes new
		// selection objects, but an unchanged choice must still keep the chosen books.
		if (!isSameProject(previousProject, project)) {
			// If the project has changed, the selected books should be cleared.
			mInfo.setParatextBooks(new ArrayList<>());
		}

		mInfo.setParatextProject(project);
	}

	/**
	 * The "Back" button was pressed.
	 *
	 * @return True to continue with the change of page (default), false to force
	 * the user to remain on the current page. This page will always allow the
	 * change of page.
	 */
	@Override
	protected boolean onBackButtonClick() {
		// The wait cursor is restored before leaving, so the cursor is not left stuck on the
		// shared window when another page is shown.
		restoreWaitCursor();
		save();
		return true;
	}

	/**
	 * The "Next" button was pressed.
	 *
	 * @return True to continue with the change of page (default), false to force
	 * the user to remain on the current page. During this call the
	 * validation method is called.
	 */
	@Override
	protected boolean onNextButtonClick() {
		restoreWaitCursor();
		save();
		return validateSelectedProject();
	}

	//endregion


	private void onFindChanged() {
		mTablePane.filterTable(txtFind.getText().trim());
	}

	private void updateAvailableProjectsWhenLoaded() {
		// whenComplete runs on whichever thread completed the future, or at once on this thread if
		// the future is already done. invokeLater moves the table and cursor work onto the event
		// dispatch thread in both cases.
		mAvailableProjectsFuture.whenComplete((projects, e) -> {
			SwingUtilities.invokeLater(() -> {
				updateAvailableProjects(projects, e);
				updateProjectsTable();
				restoreWaitCursor();

				// The wizard is told to check canNext again, now that loading has finished.
				notifyPageContentsChanged();
			});
		});
	}

	/**
	 * A failure is printed and then handled as an empty list, so the page still becomes usable
	 * with no projects rather than staying in the loading state.
	 */
	private void updateAvailableProjects(List<ParatextProjectInfo> projects, Throwable e) {
		if (e != null) {
			//noinspection CallToPrintStackTrace
			e.printStackTrace();
		}

		mAvailableProjects.clear();
		if (projects != null) {
			mAvailableProjects.addAll(projects);
		}
	}

	/**
	 * Rows are marked as selected by matching folder paths against mInfo's projects. If the same
	 * path appears twice, one map entry is kept.
	 */
	private void updateProjectsTable() {
		Map<String, Boolean> selectedByFolder = new LinkedHashMap<>();
		for (ParatextProjectInfo info : mInfo.getParatextProjects()) {
			selectedByFolder.put(info.getProjectFolderPath(), true);
		}

		mProjectSelections.clear();
		for (ParatextProjectInfo info : mAvailableProjects) {
			boolean selected = selectedByFolder.getOrDefault(info.getProjectFolderPath(), false);
			mProjectSelections.add(new ParatextProjectSelectionInfo(info, selected));
		}

		mTablePane.updateProjects(mProjectSelections);
		// The current search text is applied again, because updateProjects replaces the rows and
		// the old filter would otherwise be lost.
		onFindChanged();
	}

	private boolean validateSelectedProject() {
		boolean success = true;
		if (!mInfo.hasParatextProject()) {
			JOptionPane.showMessageDialog(
					this,
					getString("App_New_App_Paratext_Projects_Page_Select_Project"),
					getString("App_New_App_Paratext_Projects_Page_Title"),
					JOptionPane.WARNING_MESSAGE);
			success = false;
		}

		return success;
	}

	/**
	 * Two nulls count as the same project, and one null never matches a non-null project.
	 */
	private boolean isSameProject(ParatextProjectInfo project1, ParatextProjectInfo project2) {
		boolean result = false;

		if (project1 == null && project2 == null) {
			result = true;
		} else if (project1 != null && project2 != null) {
			result = project1.getProjectFolderPath().equals(project2.getProjectFolderPath());
		}

		return result;
	}

	private void updateWaitCursor() {
		if (isLoadingAvailableProjects()) {
			showWaitCursor();
		} else {
			restoreWaitCursor();
		}
	}

	private boolean isLoadingAvailableProjects() {
		return !mAvailableProjectsFuture.isDone();
	}

	/**
	 * Guarded by mShowingWaitCursor, so a second call cannot overwrite the saved cursors with the
	 * wait cursor itself.
	 */
	private void showWaitCursor() {
		if (!mShowingWaitCursor) {
			mWaitCursorWindow = getRootWindow();
			mPreviousPageCursor = this.getCursor();
			mPreviousWindowCursor = (mWaitCursorWindow != null ? mWaitCursorWindow.getCursor() : null);

			Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			this.setCursor(waitCursor);
			if (mWaitCursorWindow != null) {
				mWaitCursorWindow.setCursor(waitCursor);
			}

			mShowingWaitCursor = true;
		}
	}

	/**
	 * Does nothing unless showWaitCursor ran first, so it can be called freely from the completion
	 * callback and from navigation.
	 */
	private void restoreWaitCursor() {
		if (mShowingWaitCursor) {
			this.setCursor(mPreviousPageCursor);
			if (mWaitCursorWindow != null) {
				mWaitCursorWindow.setCursor(mPreviousWindowCursor);
			}

			mWaitCursorWindow = null;
			mPreviousPageCursor = null;
			mPreviousWindowCursor = null;
			mShowingWaitCursor = false;
		}
	}
}

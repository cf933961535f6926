/*
 * Wizard page for choosing the books of a new collection, shown only when the AddBooksInfo type is
 * DEFAULT. An info label and an Add Books button sit above a BookTablePane bound to the given
 * collection. The button delegates to the pane, and the pane's books-changed callback tells the
 * wizard that the page contents changed. update hides books already recorded in AddBooksInfo and
 * refreshes the table. On Next the page asks the IP checker from the settings for licensed text in
 * the collection and stores the result in AddBooksInfo.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.IPChecker;
import org.renvaren.app.builder.common.IPCheckerInfo;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.CommonReaderIPChecker;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.table.BookTablePane;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class NewAppBooksPanel extends BaseWizardPage {

	private final AddBooksInfo mAddBooksInfo;
	private final BookTablePane mBooksPane;
	private final BookCollection mBookCollection;

	public NewAppBooksPanel(Settings settings, AddBooksInfo info, AppLibrary library, BookCollection bc,
			ImageManager imgManager) {
		super(settings);

		setAppDefinition(library);

		mAddBooksInfo = info;
		mBookCollection = bc;

		setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu", "8dlu, pref, 6dlu");

		infoPanel.setLayout(layout);
		JLabel lbl = buildMultiLineLabel(getString("Book_Collection_Add_Books_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		btnPanel.setBorder(new EmptyBorder(8, 0, 12, 12));

		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Book_Collection_Add_Books"));

		btnPanel.add(btnAdd, BorderLayout.SOUTH);

		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);

		add(topPanel, BorderLayout.NORTH);

		// The pane edits the same collection this page holds, so books added there are the ones
		// checkForLicensedText examines.
		mBooksPane = new BookTablePane(bc, getLibrary(), getSettings());
		mBooksPane.setIsNewAppWizard(true);
		mBooksPane.setSettings(getSettings());
		mBooksPane.setImageManager(imgManager);
		// Each change to the book list is reported to the wizard so it can re-read the page.
		mBooksPane.setBooksChangedCallback(() -> notifyPageContentsChanged());
		add(mBooksPane);

		btnAdd.addActionListener((e) -> mBooksPane.addBooks());
	}

	@Override
	public String getPageTitle() {
		return getString("Books");
	}

	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Books_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		return (mAddBooksInfo.getType() == AddBooksType.DEFAULT);
	}

	@Override
	public void update() {
		// Nothing is shown until an app definition is set. The books to hide are set before
		// updateTable so that the refresh already excludes them.
		if (getAppDefinition() != null) {
			if (mAddBooksInfo != null) {
				mBooksPane.setBooksToHide(mAddBooksInfo.getBooksAlreadyAdded());
			}
			mBooksPane.updateTable();
		}
	}

	private AppLibrary getLibrary() {
		return (AppLibrary) getAppDefinition();
	}

	@Override
	protected boolean onNextButtonClick() {
		checkForLicensedText();
		// Next is never blocked; the check only records what it finds.
		return true;
	}

	private void checkForLicensedText() {
		IPChecker checker = getSettings().getObjectBuilder().createIPChecker(getAppDefinition(), getSettings());
		// Only a CommonReaderIPChecker can search for licensed text; with any other checker, the
		// licensed-text info in AddBooksInfo is left as it was.
		if (checker instanceof CommonReaderIPChecker) {
			CommonReaderIPChecker crChecker = (CommonReaderIPChecker) checker;
			IPCheckerInfo textInfo = crChecker.findLicensedText(mBookCollection);
			mAddBooksInfo.setLicensedTextInfo(textInfo);
		}
	}

}

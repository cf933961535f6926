/*
 * Builds contents-menu items for the books just added and lets the user keep or discard them.
 * initialise has BookManager fill the info's contents-item list and shows that list in a
 * ContentsTablePane. On Next, the checkbox choice is saved and the items are either committed to
 * the library or deleted one by one from the library's contents. The page is shown only when books
 * were added and either the settings are RAB or the collection has no Bible book.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.contents.ContentsTablePane;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;

public class AddBooksContentsPage extends BaseWizardPage implements ContentsTablePane.ContentsListener {

	private final JCheckBox chkAddToContentsMenu;
	private final ContentsTablePane mContentsPane;
	private final AddBooksInfo mInfo;
	
	public AddBooksContentsPage(Settings settings, AddBooksInfo info) {
		super(settings);
		mInfo = info;
		
		setLayout(new BorderLayout());
		
		JPanel panelInfo = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 30dlu:grow, 12dlu",
				"12dlu, 12dlu, 6dlu");
		panelInfo.setLayout(layout);
		
		// Selected by default, so the items are committed unless the user opts out.
		chkAddToContentsMenu = new JCheckBox(getString("Add_Books_Wizard_Contents_Add_Items"), true);
		panelInfo.add(chkAddToContentsMenu, "2, 2, 2, 1");
		
		add(panelInfo, BorderLayout.NORTH);
		
		// The settings must be CommonReaderSettings, or the cast throws when the page is built.
		mContentsPane = new ContentsTablePane((CommonReaderSettings)settings, null, this);
		mContentsPane.setBorder(SwingUtils.createLineBorderWithPadding(0, 12, 3, 12, Color.LIGHT_GRAY));
		add(mContentsPane, BorderLayout.CENTER);
	}

	@Override
	public void onContentsItemsChanged() {
	}
	
	private void updateControls() {
	}

	@Override
	public void save() {
		mInfo.setAddContentsItems(chkAddToContentsMenu.isSelected());
	}

	@Override
	public void initialise() {
		BookManager bookManager = new BookManager(mInfo.getLibrary(), getSettings());
		// The audio-only image filename is passed only when the info has one, and null otherwise.
		String audioOnlyImageFilename = mInfo.hasAudioOnlyImage() ? mInfo.getAudioOnlyImageFilename() : null;
		// The items are built into the info's shared list, which the table displays and
		// onNextButtonClick later commits or deletes.
		bookManager.buildContentsItemsForBooks(mInfo.getBookCollection(), mInfo.getBooksAdded(), mInfo.getContentsItems(), audioOnlyImageFilename);

		mContentsPane.setLibrary(mInfo.getLibrary());
		mContentsPane.setContentsItems(mInfo.getContentsItems());
		mContentsPane.updateTable();
		
		updateControls();
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Books_Wizard_Contents_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Books_Wizard_Contents_Page_Subtitle");
	}
	
	@Override
	public boolean isPageShown() {
		boolean typeHasBibleBook = mInfo.getBookCollection().hasBibleBook();
		int numBooksAdded = mInfo.getBooksAdded().size();
		// E.g. with 3 books added to a collection that has a Bible book and non-RAB settings, the
		// page is hidden; with 0 books it is hidden in every case.
		return (numBooksAdded > 0) && (getSettings().isRab() || !typeHasBibleBook);
	}

	@Override
	protected boolean onNextButtonClick() {
		// Saved first so that isAddContentsItems reflects the checkbox.
		save();

		if (mInfo.isAddContentsItems()) {
			BookManager bookManager = new BookManager(mInfo.getLibrary(), getSettings());
			bookManager.commitContentsItemsToLibrary(mInfo.getLibrary(), mInfo.getContentsItems());
		} else {
			// When the box is unchecked, each built item is deleted from the library's contents;
			// the method returns true either way, so this page never blocks Next.
			Contents contents = mInfo.getLibrary().getContents();
			for (ContentsItem item : mInfo.getContentsItems()) {
				contents.deleteItem(item);
			}
		}

		return true;
	}
}

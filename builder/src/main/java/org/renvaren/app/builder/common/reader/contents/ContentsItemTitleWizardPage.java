/*
 * Provides a wizard page where the user edits a contents item's default title and subtitle, opens
 * a translations dialog for either one, and sets a "show-reference" option. The constructor builds
 * the form and fills it when an item is given, and initialise fills it again from the item. On
 * Next, save writes the two field texts into the item's default translations. It writes the
 * checkbox into the item's features only while the checkbox is visible. isPageShown limits the
 * page to single-item-per-row item types whose layout has text.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.LinkType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class ContentsItemTitleWizardPage extends BaseWizardPage {
	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;
	private JTextField mTxtTitle;
	private JTextField mTxtSubtitle;
	private JCheckBox chkShowReference;
	
	public ContentsItemTitleWizardPage(AppLibrary library, Settings settings, ContentsItem contentsItem) {
		super(settings);
		mLibrary = library;
		setAppDefinition(library);
		mContentsItem = contentsItem;

		// buildPage must come first because updatePage writes into the text fields and checkbox
		// that buildPage creates.
		buildPage();
		
		// With a null item the fields stay empty, but initialise, save and the translation buttons
		// all dereference mContentsItem, so they rely on a non-null item.
		if (contentsItem != null) {
			updatePage();
		}
	}
	
	private void buildPage() {
		setLayout(new BorderLayout());
		
		JPanel pnlForm = new JPanel();
		
		// Constraints below are "column, row, column span, row span", counted from 1; the title
		// field at "4, 4, 5, 1" spans columns 4 to 8, which includes the 10dlu:grow column, so the
		// text fields widen with the page while the Translations buttons keep the 70dlu column 10.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 35dlu, 40dlu, 50dlu, 6dlu, 30dlu, 10dlu:grow, 6dlu, 70dlu, 16dlu",
				"12dlu, 12dlu, 6dlu, 15dlu, 3dlu, 15dlu, 12dlu, 12dlu, 12dlu, 15dlu");
		pnlForm.setLayout(layout);
		
		JLabel lbl = buildLabel(getString("Contents_Item_Title_Info"));
		pnlForm.add(lbl, "2, 2, 8, 1");
		
		lbl = buildLabel(getString("Contents_Item_Title"));
		pnlForm.add(lbl, "3, 4, 1, 1");
		
		mTxtTitle = new JTextField();
		pnlForm.add(mTxtTitle, "4, 4, 5, 1");
		
		JButton btnTitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnTitleTranslations, "10, 4, 1, 1");
		btnTitleTranslations.addActionListener((e) -> showTitleTranslations());

		lbl = buildLabel(getString("Contents_Item_Subtitle"));
		pnlForm.add(lbl, "3, 6, 1, 1");
		
		mTxtSubtitle = new JTextField();
		pnlForm.add(mTxtSubtitle, "4, 6, 5, 1");

		JButton btnSubtitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnSubtitleTranslations, "10, 6, 1, 1");
		btnSubtitleTranslations.addActionListener((e) -> showSubtitleTranslations());

		chkShowReference = new JCheckBox(getString("Contents_Item_Show_Reference"));
		pnlForm.add(chkShowReference, "2, 8, 9, 1");

		// PAGE_START keeps the form at its preferred height at the top of the page instead of
		// stretching it vertically.
		add(pnlForm, BorderLayout.PAGE_START);
	}
	
	private void showTitleTranslations() {
		showTranslations(mContentsItem.getTitle(), "Contents_Item_Title");
	}

	private void showSubtitleTranslations() {
		showTranslations(mContentsItem.getSubtitle(), "Contents_Item_Subtitle");
	}

	/**
	 * The dialog edits the live Translations object in place, so a copy is taken first as the only
	 * way to undo the dialog's changes on cancel.
	 */
	private void showTranslations(Translations translations, String stringIdPrefix) {
		Translations saved = new Translations(translations);
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), translations, stringIdPrefix, getSettings());
		dlg.setVisible(true);
		// The branch below tells title from subtitle by reference identity, so it relies on
		// getTitle returning the same object that was passed in.
		if (dlg.isSuccessful()) {
			// Refreshes only the edited text field so it shows the default text the dialog may have changed.
			if (translations == mContentsItem.getTitle()) {
				mTxtTitle.setText(translations.getFirstText());
			} else {
				mTxtSubtitle.setText(translations.getFirstText());
			}
		} else {
			// On cancel the snapshot is copied back so edits made in the dialog are discarded.
			translations.copyFrom(saved);
		}
	}

	private BookCollection getBookCollection() {
		return mLibrary.getFirstBookCollection();
	}
	
	private Book getBook() {
		return getBookCollection().getBook(mContentsItem.getReference().getBookId());
	}

	/**
	 * Because save checks visibility, this also decides whether the feature is written: only SAB
	 * settings with an item linking to a reference show it.
	 */
	private void enableDisableControls() {
		chkShowReference.setVisible(getSettings().isSab() &&
				mContentsItem.getLinkType() == LinkType.LINK_TO_REFERENCE);
	}
	
	@Override
	public void initialise() {
		updatePage();
	}
	
	private void updatePage() {
		mTxtTitle.setText(mContentsItem.getTitle().getFirstText());
		mTxtSubtitle.setText(mContentsItem.getSubtitle().getFirstText());
		chkShowReference.setSelected(mContentsItem.getFeatures().hasFeature("show-reference"));

		enableDisableControls();
	}
	
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Title_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Title_Page_Subtitle");
	}
	
	@Override
	public boolean isPageShown() {
		// Both conditions must hold; for example a grid item, or a layout without text, skips this
		// page.
		return mContentsItem.getItemType().isSingleItemPerRow() &&
				mContentsItem.getLayoutType().hasText();
	}
	
	@Override
	public void save() {
		mContentsItem.getTitle().addOrModify(Translations.DEFAULT, mTxtTitle.getText());
		mContentsItem.getSubtitle().addOrModify(Translations.DEFAULT, mTxtSubtitle.getText());
		// A hidden checkbox leaves any existing "show-reference" value untouched instead of
		// overwriting it with the unchecked state.
		if (chkShowReference != null && chkShowReference.isVisible()) {
			mContentsItem.getFeatures().setBooleanValue("show-reference", chkShowReference.isSelected());
		}
	}
}

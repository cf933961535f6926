/*
 * Wizard page that asks whether the book names in a collection should be converted to mixed case.
 * It is shown only when the settings report isSab and the collection has at least one all-caps
 * book name. The constructor lays out an info label and a Yes/No radio pair, with Yes selected by
 * default. On Next the page saves and then, if Yes is still selected, rewrites every book name
 * through StringUtils.toMixedCase. Back also saves but leaves the names untouched, so conversion
 * happens only when moving forward.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class NewAppBookNamesPanel extends BaseWizardPage {
	
	private final BookCollection mBookCollection;
	/**
	 * Only the Yes button is kept as a field because adjustBookNames tests nothing else, and the
	 * ButtonGroup keeps Yes and No mutually exclusive.
	 */
	private final JRadioButton radYes;
	
	public NewAppBookNamesPanel(Settings settings, AppLibrary library, BookCollection bc) {
		super(settings);
		
		setAppDefinition(library);
		
		mBookCollection = bc;
		
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 60dlu, 100dlu:grow, 20dlu", 
				"20dlu, pref, 10dlu, 15dlu, 4dlu, 15dlu");
		setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("App_New_App_Book_Names_Info"));
		add(lbl, "2, 2, 3, 1");
		
		ButtonGroup group = new ButtonGroup();
		
		radYes = new JRadioButton(getString("App_New_App_Book_Names_Mixed_Case_Yes"), true);
		group.add(radYes);
		add(radYes, "3, 4, 2, 1");
		
		JRadioButton radNo = new JRadioButton(getString("App_New_App_Book_Names_Mixed_Case_No"));
		group.add(radNo);
		add(radNo, "3, 6, 2, 1");
	}

	@Override
	public String getPageTitle() {
		return getString("App_New_App_Book_Names_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Book_Names_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		// Outside the isSab case the page is skipped, so book names are never converted there.
		boolean result = false;
		
		if (getSettings().isSab()) {
			result = mBookCollection.hasAnyAllCapsBookNames();
		}
		
		return result;
	}

	@Override
	protected boolean onBackButtonClick() {
		save();
		return true;
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		adjustBookNames();
		return true;
	}

	private void adjustBookNames() {
		if (radYes.isSelected()) {
			// Each Book in the collection passed to the constructor is renamed in place, so later
			// pages that share the collection see the new names.
			for (Book book : mBookCollection.getBooks()) {
				String name = StringUtils.toMixedCase(book.getName());
				book.setName(name);
			}
		}
	}
	
}

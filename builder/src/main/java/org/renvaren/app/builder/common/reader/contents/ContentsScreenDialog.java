/*
 * Provides a dialog for adding or editing a contents screen's title. A null screen means "add": a
 * new ContentsScreen("") is created and appended to the library's screens on OK only if it still
 * has no id, while an existing screen is changed in place. The text field holds the default
 * translation. The Translations button appears only when more than one interface language is
 * enabled, and cancelling it restores the title as it was before the dialog opened.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.library.AppLibrary;

// Used when editing or adding a screen
public class ContentsScreenDialog extends BaseDialog {
	private final JTextField mTxtTitle;
	private final AppLibrary mLibrary;
	private final ContentsScreen mScreen;

	public ContentsScreenDialog(Window window, AppLibrary library, Settings props, ContentsScreen screen) {
		// The title has to be worked out before super runs, so a static helper chooses it from
		// whether a screen was given.
		super(window, getDialogTitle(screen));
		
		mLibrary = library;
		mScreen = (screen == null ? new ContentsScreen("") : screen);
		
		setSettings(props);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		setOkButtonAsDefault(true);
		
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 6dlu, 40dlu, 120dlu, 6dlu, 70dlu, 16dlu", "20dlu, pref, 6dlu, 15dlu");
		formPanel.setLayout(layout);
	    
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
	    // The size is set in dialog units (130 tall, 268 wide) and converted to pixels for this
	    // window's font, so it scales with the font.
	    int usedHeight = unitConverter.dialogUnitYAsPixel(80, this) + unitConverter.dialogUnitYAsPixel(50, this);
	    int usedWidth = unitConverter.dialogUnitXAsPixel(268, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		
		JLabel lbl = buildMultiLineLabel(getString("Contents_Screen_Info"));
		formPanel.add(lbl, "2, 2, 3, 1");
		
		lbl = buildLabel(getString("Contents_Screen_Title"));
		formPanel.add(lbl, "3, 4, 1, 1");
		
		mTxtTitle = new JTextField();
		formPanel.add(mTxtTitle, "4, 4, 1, 1");

		// Hide button if there's only one interface language enabled
		boolean needsTitleTranslations = library.getConfig().getInterfaceLanguages().getEnabledCount() > 1;
		if (needsTitleTranslations) {
			JButton btnTranslations = new JButton(getString("Button_Translations"));
			formPanel.add(btnTranslations, "6, 4, 1, 1");
			btnTranslations.addActionListener((e) -> showTranslations());
		}
		
		mainPanel.add(formPanel, BorderLayout.CENTER);
		
		updateField();
	}
	
	private void updateField() {
		if (mScreen != null) {
			mTxtTitle.setText(mScreen.getTitle().getFirstText());
		}
	}
	
	private void showTranslations() {
		// Save what has been typed in the text box so that it is not lost when
		// restoring from the temporary copy.
		saveTitleFromField();
		
		// Taken after the typed text is saved, so a cancel restores the title including what was
		// in the field.
		Translations saved = new Translations(mScreen.getTitle());

		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), mScreen.getTitle(), "Contents_Item_Title", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateField();
		} else {
			// Clearing first leaves the title with only the snapshot's entries, whatever copyFrom
			// does with entries the snapshot lacks.
			mScreen.getTitle().clear();
			mScreen.getTitle().copyFrom(saved);
		}
	}
	
	private static String getDialogTitle(ContentsScreen screen) {
		String stringId = (screen == null ? "Contents_Screen_Dialog_Title_Add" : "Contents_Screen_Dialog_Title_Edit");
		// Uses the shared StringManager because this runs in a static context before the dialog's
		// own getString is usable.
		return StringManager.INSTANCE.getString(stringId);
	}

	@Override
	protected void confirm() {
		// A screen without an id is treated as new and is added to the library's screens; editing
		// an existing screen adds nothing.
		if (!mScreen.hasId()) {
			mLibrary.getContents().getScreens().add(mScreen);
		}
		saveTitleFromField();
		setVisible(false);
		// mSuccess is set only here, so closing by any other path leaves it unset.
		mSuccess = true;
	}
	
	private void saveTitleFromField() {
		mScreen.getTitle().addOrModify(Translations.DEFAULT, mTxtTitle.getText());
	}
}

/*
 * Dialog that walks the user through choosing a family name and then the font files, with one
 * FontDetails object shared by both pages. The constructor picks a free default family name, sizes
 * and positions the dialog, and adds the pages before showing the first. Finishing on the last
 * page copies the collected font files into the data folder. It then appends their entries, with
 * bare filenames, to the app's font configuration.
 */
package org.renvaren.app.builder.common.dialog.fonts;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AddFontWizard extends BaseWizardDialog {

	private static final String PANEL_FAMILY = "Page.Family"; //$NON-NLS-1$
	private static final String PANEL_FONT = "Page.Font"; //$NON-NLS-1$

	private final AppDefinition mApp;
	private final FontDetails mFontDetails;

	public AddFontWizard(Window window, AppDefinition app, Settings settings) {
		super(window, StringManager.INSTANCE.getString("Fonts_Add_Font_Wizard_Title"), settings); //$NON-NLS-1$
		setSettings(settings);
		mApp = app;
		mFontDetails = new FontDetails();

		// Runs before the pages are created, so they start with the default family name.
		initFontDetails();

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Each side is the larger of a pixel floor and a dialog-unit size, so the dialog grows
		// with its font but is at least 600 by 300 pixels.
		int height = Math.max(300, unitConverter.dialogUnitYAsPixel(250, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(380, this));
		setSize(width, height);

		setLocationRelativeTo(window);

		addPages();
		showFirstPage();
	}

	private void initFontDetails() {
		// Generate a unique default family name ("font1", "font2", ...)
		// not already used by the app's fonts
		int index = 1;
		// For example, if font1 and font2 already exist, the default becomes font3.
		Fonts existingFonts = mApp.getAppConfig().getFonts();
		while (existingFonts.hasFont("font" + Integer.toString(index))) {
			index++;
		}
		mFontDetails.setFamilyName("font" + Integer.toString(index));
	}

	protected void addPages() {
		AddFontFamilyNamePage pageFamilyName = new AddFontFamilyNamePage(mApp, getSettings(), mFontDetails);
		addPage(pageFamilyName, PANEL_FAMILY);
		AddFontFilePage pageFontFiles = new AddFontFilePage(mApp, getSettings(), mFontDetails);
		addPage(pageFontFiles, PANEL_FONT);
}

	@Override
	public void addPage(BaseWizardPage page, String pageName) {
		super.addPage(page, pageName);
		// Each page is updated with the app as soon as it is registered.
		page.update(mApp);
	}

	@Override
	protected void goNext() {
		// On the last page, next acts as finish: the fonts are added, success is recorded and the
		// dialog is hidden.
		if (isFinalPage()) {	// Last page
			addFonts();
			setSuccessful(true);
			setVisible(false);
		}
		else {
			showNextPage();
		}
	}

	private void addFonts() {
		// copy the font files into the data folder
		FontFileManager fontMgr = new FontFileManager(mApp, getSettings());
		// Runs before the loop below strips each entry's path, so the copy step still sees the
		// paths the file page stored.
		fontMgr.copyFontFilesIntoDataFolder(mFontDetails.getFonts());

		// Save the updated font config details
		for (Font font : mFontDetails.getFonts()) {
			// The filename should contain only the name of the font, not the path
			font.setFilename(StringUtils.filenameWithoutPath(font.getFilename()));
			mApp.getAppConfig().getFonts().add(font);
		}
	}

	@Override
	protected void cancel() {
		super.cancel();
	}
}

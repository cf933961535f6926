/*
 * Runs a multi-page wizard that builds a new keyboard app definition. The constructor creates the
 * definition from settings, prepares the new-app folder, sizes the dialog and registers ten pages,
 * each constructed with or refreshed from that same definition. Next either advances a page or, on
 * the final page, marks the dialog successful and hides it. The caller then reads the finished
 * definition and its image manager through the getters.
 */
package org.renvaren.app.builder.keyboard.dialog;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.panel.AppAndroidSigningPanel;
import org.renvaren.app.builder.common.panel.AppNamePanel;
import org.renvaren.app.builder.common.panel.AppPackagePanel;
import org.renvaren.app.builder.common.panel.AppProjectPanel;
import org.renvaren.app.builder.common.panel.NewAppColorsPanel;
import org.renvaren.app.builder.common.panel.NewAppDefaultInterfaceLanguagePanel;
import org.renvaren.app.builder.common.panel.NewAppIconPanel;
import org.renvaren.app.builder.common.panel.NewAppInterfaceLanguagesPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.keyboard.KabFileManager;
import org.renvaren.app.builder.keyboard.panel.NewAppKeyboardPanel;
import org.renvaren.app.builder.keyboard.panel.NewAppLexicalModelPanel;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * New App wizard for the KeyboardApp builder
 * 
 *
 */
public class NewAppDialog extends BaseWizardDialog {
	/** Pages */
	private static final String PANEL_NAME = "Name";
	/**
	 * Page keys passed to addPage; each page is registered under one of these names.
	 */
	private static final String PANEL_PACKAGE = "Package";
	private static final String PANEL_COLORS = "Colors";
	private static final String PANEL_ICON = "Icon";
	private static final String PANEL_KEYBOARD = "Keyboard";
	private static final String PANEL_LEXICAL_MODEL = "Lexical_Model";
	private static final String PANEL_SIGNING = "Signing";
	private static final String PANEL_PROJECT = "Project";
	private static final String PANEL_INTERFACE_LANGS = "Interface-Languages"; 
	private static final String PANEL_DEFAULT_INTERFACE_LANG = "Default-Interface-Language"; 
	
	/** App definition while it is being created */
	private final KeyboardAppDefinition mApp;
	/**
	 * Built on mApp in the constructor and handed to the icon page, so that page and the caller of
	 * getImageManager share one instance.
	 */
	private final ImageManager mImageManager;
	
	public NewAppDialog(Window parent, Settings settings, String projectGroup) {
		super(parent, StringManager.INSTANCE.getString("App_New_App_Title"), settings); //$NON-NLS-1$
		setSettings(settings);
		// mApp must be set before addPages runs, because several page constructors and the addPage
		// override use it.
		mApp = KabFileManager.createNewApp(settings);
		mImageManager = new ImageManager(mApp);
		// A blank or null group leaves the group exactly as createNewApp produced it.
		if (StringUtils.isNotBlank(projectGroup))
			mApp.setProjectGroup(projectGroup);
		
		FileManager.prepareNewAppFolder();
		
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Height is 300 vertical dialog units converted to pixels for this window's font, with a
		// floor of 400; a conversion giving 480 px stays 480, while 350 px becomes 400.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(300, this));
		setSize(getPageWidth(), height);
		
		setLocationRelativeTo(parent);
		addPages();
		showFirstPage();
	}
	
	private void addPages() {
		// Pages are registered in this sequence: name, package, keyboard, lexical model, colors,
		// default interface language, interface languages, icon, signing, project.
		Settings settings = getSettings();
		
		AppNamePanel namePanel = new AppNamePanel(settings, true, false);
		addPage(namePanel, PANEL_NAME);
		
		AppPackagePanel packagePanel = new AppPackagePanel(settings, true);
		addPage(packagePanel, PANEL_PACKAGE);
		
		NewAppKeyboardPanel keyboardPanel = new NewAppKeyboardPanel(settings, mApp);
		addPage(keyboardPanel, PANEL_KEYBOARD);
		
		NewAppLexicalModelPanel lexicalModelPanel = new NewAppLexicalModelPanel(settings, mApp);
		addPage(lexicalModelPanel, PANEL_LEXICAL_MODEL);
		
		NewAppColorsPanel colorsPanel = new NewAppColorsPanel(settings, mApp);
		addPage(colorsPanel, PANEL_COLORS);
		
		NewAppDefaultInterfaceLanguagePanel pageDefaultLang = new NewAppDefaultInterfaceLanguagePanel(getSettings(), mApp);
		addPage(pageDefaultLang, PANEL_DEFAULT_INTERFACE_LANG);
		
		NewAppInterfaceLanguagesPanel pageInterface = new NewAppInterfaceLanguagesPanel(getSettings(), mApp);
		addPage(pageInterface, PANEL_INTERFACE_LANGS);
		
		NewAppIconPanel iconPanel = new NewAppIconPanel(settings, mApp, mImageManager, true);
		addPage(iconPanel, PANEL_ICON);
		
		AppAndroidSigningPanel signingPanel = new AppAndroidSigningPanel(settings, true);
		addPage(signingPanel, PANEL_SIGNING);
		
		AppProjectPanel projectPanel = new AppProjectPanel(settings, true);
		addPage(projectPanel, PANEL_PROJECT);
	}
	
	@SuppressWarnings("unused")
	private int getPageWidthDlu() {
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int pixelsPer1000Dlu = unitConverter.dialogUnitXAsPixel(1000, this);
		double pixelsPerDlu = ((double)pixelsPer1000Dlu) / 1000.0;
		return (int)((double)getPageWidth() / pixelsPerDlu);
	}
	
	/**
	 * Width is 400 horizontal dialog units in pixels, with a floor of 600; a conversion giving 540
	 * px yields 600, one giving 700 px stays 700.
	 */
	private int getPageWidth() {
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		return Math.max(600, unitConverter.dialogUnitXAsPixel(400, this));
	}
	
	/**
	 * Each page is filled from mApp right after the base class registers it, so its fields show
	 * the definition's current values before the first page appears.
	 */
	@Override
	public void addPage(BaseWizardPage page, String pageName) {
		super.addPage(page, pageName);
		page.update(mApp);
	}

	/**
	 * On the final page the wizard closes with success set to true instead of moving on; every
	 * earlier page just advances.
	 */
	@Override
	protected void goNext() {
		if (isFinalPage()) {
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}
	
	public ImageManager getImageManager() {
		return mImageManager;
	}
	
	/**
	 * Returns the same instance all pages edited, so after the dialog closes it holds their saved
	 * input.
	 */
	public KeyboardAppDefinition getKeyboardAppDefinition() {
		return mApp;
	}

}

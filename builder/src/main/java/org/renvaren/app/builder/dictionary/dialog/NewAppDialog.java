/*
 * Runs the wizard that builds a new dictionary app, collecting every choice into a single Lexicon
 * created from the settings. addPages registers each page in a fixed sequence, and the overridden
 * addPage passes the lexicon to each page as it is added. Later pages get method references into
 * earlier pages, such as isToolboxLexiconSelected or getSelectedSource, so they can read choices
 * made before them. The Toolbox pages also share one ToolboxImportOptions and a Toolbox writing
 * system. On the final page goNext marks success and hides the dialog, and the caller then reads
 * getLexicon and getImageManager.
 */
package org.renvaren.app.builder.dictionary.dialog;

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
import org.renvaren.app.builder.common.panel.NewAppFontHandlingPanel;
import org.renvaren.app.builder.common.panel.NewAppIconPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.panel.NewAppFeaturesPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppFontsPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppGlossLanguagesPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppIndexesPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppLanguagePanel;
import org.renvaren.app.builder.dictionary.panel.NewAppLexiconDetailsPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppLexiconFilePanel;
import org.renvaren.app.builder.dictionary.panel.NewAppLexiconSourcePanel;
import org.renvaren.app.builder.dictionary.panel.NewAppReversalIndexesPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppToolboxEncodingPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppToolboxMarkersPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppToolboxPreviewPanel;
import org.renvaren.app.builder.dictionary.panel.NewAppToolboxSettingsPanel;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.toolbox.LexiqueProSettings;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;

public class NewAppDialog extends BaseWizardDialog {

	/**
	 * Each of these distinct names is passed to addPage together with one page.
	 */
	private static final String PANEL_NAME = "Name"; //$NON-NLS-1$
	private static final String PANEL_PACKAGE = "Package"; //$NON-NLS-1$

	private static final String PANEL_LEXICON_SOURCE = "Lexicon_Source"; //$NON-NLS-1$
	private static final String PANEL_LEXICON = "Lexicon_File"; //$NON-NLS-1$
	private static final String PANEL_LEXICON_LANGUAGE = "Lexicon_Language"; //$NON-NLS-1$
	private static final String PANEL_GLOSS_LANGUAGES = "Gloss_Languages"; //$NON-NLS-1$
	private static final String PANEL_SFM_ENCODING = "Toolbox_Encoding"; //$NON-NLS-1$
	private static final String PANEL_TOOLBOX_SETTINGS = "Toolbox_Settings"; //$NON-NLS-1$
	private static final String PANEL_SFM_LEXICON_LANGUAGE = "Toolbox_Lexicon_Language"; //$NON-NLS-1$
	private static final String PANEL_SFM_GLOSS_LANGUAGE = "Toolbox_Gloss_Language"; //$NON-NLS-1$
	private static final String PANEL_SFM_MARKERS = "Toolbox_Markers"; //$NON-NLS-1$
	private static final String PANEL_TOOLBOX_PREVIEW = "Toolbox_Preview"; //$NON-NLS-1$
	private static final String PANEL_DETAILS = "Details"; //$NON-NLS-1$
	private static final String PANEL_INDEXES = "Indexes"; //$NON-NLS-1$
	private static final String PANEL_FEATURES = "Features"; //$NON-NLS-1$
	private static final String PANEL_REVERSAL_INDEXES = "Reversal_Indexes"; //$NON-NLS-1$

	private static final String PANEL_COLORS = "Colors"; //$NON-NLS-1$
	private static final String PANEL_FONTS = "Fonts"; //$NON-NLS-1$
	private static final String PANEL_FONT_HANDLING = "Font_Handling"; //$NON-NLS-1$
	private static final String PANEL_ICON = "Icon"; //$NON-NLS-1$

	private static final String PANEL_SIGNING = "Signing"; //$NON-NLS-1$
	private static final String PANEL_PROJECT = "Project"; //$NON-NLS-1$

	// main properties
	private final Lexicon mLexicon;
	/**
	 * Built around mLexicon, handed to the icon page and exposed through getImageManager.
	 */
	private final ImageManager mImageManager;
	/**
	 * A single options object shared by the encoding, settings, gloss-language, markers and
	 * preview pages; saveToolboxLexiconLanguage and the gloss page's setGlossLanguages callback
	 * write into it.
	 */
	private final ToolboxImportOptions mToolboxImportOptions = new ToolboxImportOptions();
	/**
	 * Language of a newly created lexicon, shared between the lexicon language page and the gloss
	 * languages page that follows it.
	 */
	private final WritingSystem mNewLexiconLanguage = new WritingSystem(""); //$NON-NLS-1$
	/**
	 * Language of an imported Toolbox lexicon; applyLexiqueProSettings can preset it, and the
	 * Toolbox language and gloss pages both receive it.
	 */
	private final WritingSystem mToolboxLexiconLanguage = new WritingSystem(""); //$NON-NLS-1$

	public NewAppDialog(Window parent, Settings settings, String projectGroup) {
		super(parent, StringManager.INSTANCE.getString("App_New_App_Title"), settings); //$NON-NLS-1$

		setSettings(settings);

		// The lexicon must exist before addPages, because the overridden addPage calls
		// update(mLexicon) on every page.
		mLexicon = DabFileManager.createNewLexicon(settings);

		mImageManager = new ImageManager(mLexicon);

		// A null or blank group leaves whatever createNewLexicon put in the lexicon.
		if (StringUtils.isNotBlank(projectGroup)) {
			mLexicon.setProjectGroup(projectGroup);
		}

		// clear the temp folder
		FileManager.prepareNewAppFolder();

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The height is 300 vertical dialog units converted to pixels, but never less than 400; if
		// 300 DLU comes to 450 px the height is 450.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(300, this));
		setSize(getPageWidth(), height);
		setLocationRelativeTo(parent);

		// Pages are added after the size is set because the fonts page is given getPageWidthDlu,
		// which depends on getPageWidth.
		addPages();
		showFirstPage();
	}

	private void addPages() {
		// These are the settings stored by the constructor's setSettings call.
		Settings settings = getSettings();

		// first page (source)
		NewAppLexiconSourcePanel lexiconSourcePanel = new NewAppLexiconSourcePanel(settings, mLexicon);
		// The source page is created first because later pages hold method references to its
		// getSelectedSource and isCreatingNewLexicon.
		addPage(lexiconSourcePanel, PANEL_LEXICON_SOURCE);

		// second page (lexicon file)
		NewAppLexiconFilePanel lexiconDbPanel = new NewAppLexiconFilePanel(settings, mLexicon,
				(lexiconSourcePanel)::getSelectedSource);
		// This panel's isToolboxLexiconSelected and getToolboxSourceFilename are passed to the
		// Toolbox pages that follow.
		addPage(lexiconDbPanel, PANEL_LEXICON);

		// third page (SFM encoding)
		NewAppToolboxEncodingPanel sfmEncodingPanel = new NewAppToolboxEncodingPanel(settings,
				lexiconDbPanel::isToolboxLexiconSelected, mToolboxImportOptions);
		addPage(sfmEncodingPanel, PANEL_SFM_ENCODING);

		// fourth page (SFM / Toolbox import settings)
		NewAppToolboxSettingsPanel toolboxSettingsPanel = new NewAppToolboxSettingsPanel(settings,
				lexiconDbPanel::isToolboxLexiconSelected, lexiconDbPanel::getToolboxSourceFilename,
				mToolboxImportOptions, this::applyLexiqueProSettings);
		// The applyLexiqueProSettings callback lets this page preset mToolboxLexiconLanguage
		// before the Toolbox language pages that come after it.
		addPage(toolboxSettingsPanel, PANEL_TOOLBOX_SETTINGS);

		// fifth page (Toolbox lexicon language page)
		NewAppLanguagePanel toolboxLexiconLanguagePanel = new NewAppLanguagePanel(settings, mLexicon, mToolboxLexiconLanguage,
				lexiconDbPanel::isToolboxLexiconSelected, this::saveToolboxLexiconLanguage,
				"New_App_Toolbox_Lexicon_Language_Page_Title", "New_App_Toolbox_Lexicon_Language_Page_Subtitle", //$NON-NLS-1$ //$NON-NLS-2$
				"New_App_Toolbox_Lexicon_Language_Info"); //$NON-NLS-1$
		// saveToolboxLexiconLanguage is the save callback, copying the chosen language tag and
		// first name into mToolboxImportOptions.
		addPage(toolboxLexiconLanguagePanel, PANEL_SFM_LEXICON_LANGUAGE);

		// sixth page (Toolbox gloss languages page)
		NewAppGlossLanguagesPanel toolboxGlossLanguagesPanel = new NewAppGlossLanguagesPanel(settings, mLexicon, mToolboxLexiconLanguage,
				lexiconDbPanel::isToolboxLexiconSelected, mToolboxImportOptions::setGlossLanguages,
				"New_App_Toolbox_Gloss_Language_Page_Title", "New_App_Toolbox_Gloss_Language_Page_Subtitle", //$NON-NLS-1$ //$NON-NLS-2$
				"New_App_Toolbox_Gloss_Language_Info", //$NON-NLS-1$
				lexiconDbPanel::getToolboxSourceFilename, mToolboxImportOptions);
		// Gloss languages picked here go straight into mToolboxImportOptions through
		// setGlossLanguages.
		addPage(toolboxGlossLanguagesPanel, PANEL_SFM_GLOSS_LANGUAGE);

		// seventh page (SFM / Toolbox markers)
		NewAppToolboxMarkersPanel sfmMarkersPanel = new NewAppToolboxMarkersPanel(settings, mLexicon,
				lexiconDbPanel::isToolboxLexiconSelected,
				lexiconDbPanel::getToolboxSourceFilename,
				mToolboxImportOptions);
		addPage(sfmMarkersPanel, PANEL_SFM_MARKERS);

		// eighth page (SFM / Toolbox preview)
		NewAppToolboxPreviewPanel toolboxPreviewPanel = new NewAppToolboxPreviewPanel(settings, mLexicon,
				lexiconDbPanel::isToolboxLexiconSelected,
				lexiconDbPanel::getToolboxSourceFilename,
				mToolboxImportOptions);
		addPage(toolboxPreviewPanel, PANEL_TOOLBOX_PREVIEW);

		// ninth page (Lexicon language page)
		NewAppLanguagePanel lexiconLanguagePanel = new NewAppLanguagePanel(settings, mLexicon, mNewLexiconLanguage,
				lexiconSourcePanel::isCreatingNewLexicon, null,
				"New_App_Lexicon_Language_Page_Title", "New_App_Lexicon_Language_Page_Subtitle", //$NON-NLS-1$ //$NON-NLS-2$
				"New_App_Lexicon_Language_Info"); //$NON-NLS-1$
		// Passing null as the save callback keeps this choice only in mNewLexiconLanguage; the
		// page is tied to isCreatingNewLexicon rather than to the Toolbox check.
		addPage(lexiconLanguagePanel, PANEL_LEXICON_LANGUAGE);

		// 10th page (gloss languages page)
		NewAppGlossLanguagesPanel glossLanguagesPanel = new NewAppGlossLanguagesPanel(settings, mLexicon, mNewLexiconLanguage,
				lexiconSourcePanel::isCreatingNewLexicon);
		// Uses the same mNewLexiconLanguage as the previous page.
		addPage(glossLanguagesPanel, PANEL_GLOSS_LANGUAGES);

		// 11th page (Lexicon dictionary details page)
		NewAppLexiconDetailsPanel lexiconDetailsPanel = new NewAppLexiconDetailsPanel(settings, mLexicon);
		addPage(lexiconDetailsPanel, PANEL_DETAILS);

		// 12th page (reversals indexes page)
		NewAppReversalIndexesPanel reversalIndexesPanel = new NewAppReversalIndexesPanel(settings, mLexicon);
		addPage(reversalIndexesPanel, PANEL_REVERSAL_INDEXES);

		// 13th page (Name page)
		AppNamePanel namePanel = new AppNamePanel(settings, true, false);
		addPage(namePanel, PANEL_NAME);

		// 14th page (Package page)
		AppPackagePanel packagePanel = new AppPackagePanel(settings, true);
		addPage(packagePanel, PANEL_PACKAGE);

		// 15th page (Indexes page)
		NewAppIndexesPanel indexesPanel = new NewAppIndexesPanel(settings, mLexicon);
		addPage(indexesPanel, PANEL_INDEXES);

		// 16th page (Features page)
		NewAppFeaturesPanel featuresPanel = new NewAppFeaturesPanel(settings, mLexicon);
		addPage(featuresPanel, PANEL_FEATURES);

		// 17th page (font handling page)
		NewAppFontHandlingPanel fontHandlingPanel = new NewAppFontHandlingPanel(settings, mLexicon);
		addPage(fontHandlingPanel, PANEL_FONT_HANDLING);

		// 18th page (fonts page)
		NewAppFontsPanel fontsPanel = new NewAppFontsPanel(settings, mLexicon, getPageWidthDlu());
		// The fonts page gets the page width in dialog units, not pixels.
		addPage(fontsPanel, PANEL_FONTS);

		// 19th page (Colors page)
		NewAppColorsPanel colorsPanel = new NewAppColorsPanel(settings, mLexicon);
		addPage(colorsPanel, PANEL_COLORS);

		// 20th page (Icon)
		NewAppIconPanel iconPanel = new NewAppIconPanel(settings, mLexicon, mImageManager, true);
		addPage(iconPanel, PANEL_ICON);

		// 21st page (Android signing)
		AppAndroidSigningPanel signingPanel = new AppAndroidSigningPanel(settings, true);
		addPage(signingPanel, PANEL_SIGNING);

		// 22nd page (Project)
		AppProjectPanel projectPanel = new AppProjectPanel(settings, true);
		addPage(projectPanel, PANEL_PROJECT);
	}

	/**
	 * Converts 1000 DLU instead of 1 so the pixel-per-DLU ratio keeps its fraction; 1000 DLU =
	 * 1750 px gives 1.75, and a 700 px page becomes 400 DLU.
	 */
	private int getPageWidthDlu() {
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int pixelsPer1000Dlu = unitConverter.dialogUnitXAsPixel(1000, this);
		double pixelsPerDlu = pixelsPer1000Dlu / 1000.0;
		return (int)(getPageWidth() / pixelsPerDlu);
	}

	/**
	 * Callback from the Toolbox lexicon language page; stores the full language tag and the first
	 * name of the chosen writing system.
	 */
	private void saveToolboxLexiconLanguage(WritingSystem writingSystem) {
		mToolboxImportOptions.setVernacularLanguageCode(writingSystem.getLanguageTag().getFullTag());
		mToolboxImportOptions.setVernacularLanguageName(writingSystem.getNames().getFirstText());
	}

	private void applyLexiqueProSettings(LexiqueProSettings settings) {
		// A blank main language code leaves mToolboxLexiconLanguage unchanged; otherwise the code
		// becomes its tag and the name is stored under Translations.DEFAULT.
		if (StringUtils.isNotBlank(settings.getMainLanguageCode())) {
			mToolboxLexiconLanguage.getLanguageTag().setFullTag(settings.getMainLanguageCode());
			mToolboxLexiconLanguage.getNames().addOrModify(Translations.DEFAULT, settings.getMainLanguageName());
		}
	}

	/**
	 * The width is 400 horizontal DLU in pixels but at least 600; if 400 DLU is 700 px, 700 is
	 * used.
	 */
	private int getPageWidth() {
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		return Math.max(600, unitConverter.dialogUnitXAsPixel(400, this));
	}

	/**
	 * Every page, including all pages from addPages, receives update(mLexicon) right after it is
	 * registered with the base wizard.
	 */
	@Override
	public void addPage(BaseWizardPage page, String pageName) {
		super.addPage(page, pageName);
		page.update(mLexicon);
	}

	/**
	 * Returns the same lexicon the pages have been modifying.
	 */
	public Lexicon getLexicon() {
		return mLexicon;
	}

	@Override
	protected void goNext() {
		if (isFinalPage()) {
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}

	/**
	 * The image manager built in the constructor around mLexicon.
	 */
	public ImageManager getImageManager() {
		return mImageManager;
	}

}

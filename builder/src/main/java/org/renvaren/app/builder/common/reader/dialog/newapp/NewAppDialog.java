/*
 * Runs the wizard that creates a new app. The constructor builds a fresh library holding one book
 * collection, a shared AddBooksInfo, an image manager and the interface translations. It also
 * starts loading the available Bible versions in the background, sizes the dialog and calls
 * addPages. Each page is registered through the addPage override, which hands it the library. Most
 * pages share mAddBooksInfo and the single book collection, and the language page renames that
 * collection. On the final page, goNext runs onBeforeFinish and then builds the about box, adds
 * the audio book images, marks success and hides; cancel deletes the new-app folder.
 */
package org.renvaren.app.builder.common.reader.dialog.newapp;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.AppBuilderFrame;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.panel.AppAndroidSigningPanel;
import org.renvaren.app.builder.common.panel.AppNamePanel;
import org.renvaren.app.builder.common.panel.AppPackagePanel;
import org.renvaren.app.builder.common.panel.AppProjectPanel;
import org.renvaren.app.builder.common.panel.LanguagePanel;
import org.renvaren.app.builder.common.panel.NewAppColorsPanel;
import org.renvaren.app.builder.common.panel.NewAppDefaultInterfaceLanguagePanel;
import org.renvaren.app.builder.common.panel.NewAppIconPanel;
import org.renvaren.app.builder.common.panel.NewAppInterfaceLanguagesPanel;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhInfo;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhWizardApiKeyPage;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhWizardBooksPage;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhWizardDistributionPage;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhWizardFilesPage;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhWizardLanguagePage;
import org.renvaren.app.builder.common.reader.audio.fcbh.AddAudioFromFcbhWizardProgressPage;
import org.renvaren.app.builder.common.reader.books.BiblesManager;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksContentsPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksContext;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksStoryImageDownloadPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksTypePage;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AddAudioBooksFilesPage;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AddAudioBooksImagePage;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AddAudioBooksPage;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AddAudioBooksSelectBibleBooksPage;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AddAudioBooksSourcePage;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AddBooksAudioBookNamePage;
import org.renvaren.app.builder.common.reader.dialog.books.paratext.AddParatextBooksPage;
import org.renvaren.app.builder.common.reader.dialog.books.paratext.AddParatextProjectsPage;
import org.renvaren.app.builder.common.reader.dialog.books.youversion.YouVersionPlatformAppKeyPage;
import org.renvaren.app.builder.common.reader.dialog.books.youversion.YouVersionPlatformBiblePage;
import org.renvaren.app.builder.common.reader.dialog.books.youversion.YouVersionPlatformDownloadPage;
import org.renvaren.app.builder.common.reader.dialog.books.youversion.YouVersionPlatformLanguagePage;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Subclasses can insert pages through addPagesAfterBooksPage and add checks by overriding
 * onBeforeFinish, whose false result keeps the wizard open.
 */
public class NewAppDialog extends BaseWizardDialog {
	/**
	 * Page keys passed to addPage, one per page; the static helpers below also use them when
	 * adding pages to other wizards.
	 */
	private static final String PANEL_NAME = "Name";
	private static final String PANEL_PACKAGE = "Package";
	private static final String PANEL_BOOKS_TYPE = "Books-Type";
	private static final String PANEL_BOOKS_PARATEXT_PROJECTS = "Books-Paratext-Projects";
	private static final String PANEL_BOOKS_PARATEXT_BOOKS = "Books-Paratext-Books";
	private static final String PANEL_BOOKS = "Books";
	private static final String PANEL_BOOK_NAMES = "Books-Names";
	private static final String PANEL_BOOKS_ADDITIONAL = "Books-Additional";
	private static final String PANEL_BOOKS_AUDIO_ONLY = "Books-Audio-Only";
	private static final String PANEL_BOOKS_AUDIO_IMAGE = "Books-Audio-Only-Image";
	private static final String PANEL_BOOKS_AUDIO_SELECT = "Books-Audio-Only-Select-Books";
	private static final String PANEL_BOOKS_AUDIO_NAME = "Books-Audio-Only-Name";
	private static final String PANEL_BOOKS_AUDIO_FILES = "Books-Audio-Only-Files";
	private static final String PANEL_BOOKS_AUDIO_SOURCE = "Books-Audio-Only-Source";
	private static final String PANEL_BOOKS_AUDIO_FCBH_API_KEY = "Books-Audio-FCBH-Api-Key";
	private static final String PANEL_BOOKS_AUDIO_FCBH_LANGUAGE = "Books-Audio-FCBH-Language";
	private static final String PANEL_BOOKS_AUDIO_FCBH_BOOKS = "Books-Audio-FCBH-Books";
	private static final String PANEL_BOOKS_AUDIO_FCBH_FILES = "Books-Audio-FCBH-Files";
	private static final String PANEL_BOOKS_AUDIO_FCBH_DISTRIBUTION = "Books-Audio-FCBH-Distribution";
	private static final String PANEL_BOOKS_AUDIO_FCBH_PROGRESS = "Books-Audio-FCBH-Progress";
	private static final String PANEL_BOOKS_YOUVERSION_LANGUAGE = "Books-YouVersion-Language";
	private static final String PANEL_BOOKS_YOUVERSION_BIBLE = "Books-YouVersion-Bible";
	private static final String PANEL_BOOKS_YOUVERSION_APP_KEY = "Books-YouVersion-App-Key";
	private static final String PANEL_BOOKS_YOUVERSION_DOWNLOAD = "Books-YouVersion-Progress";
	private static final String PANEL_BOOKS_STORY_IMAGES = "Books-Story-Images";
	private static final String PANEL_COLORS = "Colors";
	private static final String PANEL_CONTENTS = "Contents";
	private static final String PANEL_COPYRIGHT_TEXT = "Copyright-Text";
	private static final String PANEL_FONT = "Font";
	private static final String PANEL_FONT_CHOICE = "Font_Choice";
	private static final String PANEL_FEATURES = "Features";
	private static final String PANEL_FEATURES_YOUVERSION_APP_KEY = "Features-YouVersion-App-Key";
	private static final String PANEL_FONT_HANDLING = "Font_Handling";
	private static final String PANEL_ICON = "Icon";
	private static final String PANEL_INTERFACE_LANGS = "Interface-Languages";
	private static final String PANEL_DEFAULT_INTERFACE_LANG = "Default-Interface-Language";
	private static final String PANEL_LANGUAGE = "Language";
	private static final String PANEL_SIGNING = "Signing";
	private static final String PANEL_PROJECT = "Project";

	/**
	 * The app under construction: every page receives it through addPage, and the finish step
	 * builds its about box.
	 */
	private final AppLibrary mLibrary;
	private final ImageManager mImageManager;
	/**
	 * State shared by the book pages; the constructor fixes its context to NEW_APP and binds it to
	 * mLibrary and the initial book collection.
	 */
	private final AddBooksInfo mAddBooksInfo;
	private final List<AppDefinition> mApps;
	/**
	 * Started in the constructor so the list is loading while the user works through the earlier
	 * pages; only the additional-versions page consumes it.
	 */
	private CompletableFuture<List<BiblesManager.BookCollectionInfo>> mAvailableBibleVersionsFuture;
	/**
	 * Set only when the settings are SAB; onBeforeFinish skips the import while it is null.
	 */
	private NewAppBooksAdditionalVersionsPage mAdditionalVersionsPage;
	/**
	 * Kept so onBeforeFinish can ask whether GeckoView is needed; the null check there covers the
	 * case where addPages did not set it.
	 */
	private NewAppReaderFontHandlingPanel mFontHandlingPage;

	public NewAppDialog(Window parentWindow, List<AppDefinition> apps, Settings builderSettings,
			String projectGroup) {
		super(parentWindow, StringManager.INSTANCE.getString("App_New_App_Title"), builderSettings);

		setSettings(builderSettings);
		mLibrary = new AppLibrary(builderSettings.getProgram());
		mLibrary.setIsAppBuilder(true);
		mApps = apps;
		// A blank or null group is ignored, leaving the library's own project group untouched.
		if (StringUtils.isNotBlank(projectGroup)) {
			mLibrary.setProjectGroup(projectGroup);
		}
		mAddBooksInfo = new AddBooksInfo();
		mAddBooksInfo.setContext(AddBooksContext.NEW_APP);
		mAddBooksInfo.setLibrary(mLibrary);
		// The one collection every book page edits; it starts with the default name from the
		// reader settings until the language page supplies a language name.
		BookCollection bc = mLibrary.addBookCollection();
		bc.setName(
				getCommonReaderSettings().getDefaultBookCollectionName());
		mAddBooksInfo.setBookCollection(bc);
		mImageManager = new ImageManager(mLibrary);
		initAppInterfaceTranslations(mLibrary);
		// The folder prepared here is removed again by cancel.
		FileManager.prepareNewAppFolder();
		mAvailableBibleVersionsFuture = BiblesManager.loadAvailableBibleVersionsInBackground(getSettings());
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Each side is the larger of a pixel floor and a dialog-unit size: if 300 vertical units
		// convert to 450 px the height is 450, but if they convert to 360 px the floor of 400
		// wins; width works the same with 400 units against 650 px.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(300, this));
		int width = Math.max(650, unitConverter.dialogUnitXAsPixel(400, this));
		setSize(width, height);
		setLocationRelativeTo(parentWindow);
		// Must come after every field above is set, because pages are built from mLibrary,
		// mAddBooksInfo, mImageManager and the Bible versions future.
		addPages();
		showFirstPage();
	}

	/**
	 * Loads the builder's app strings file into the new app's translation mappings, then sets up
	 * its interface languages using the builder's own current interface language.
	 */
	private void initAppInterfaceTranslations(AppDefinition app) {
		TranslationMappings mappings = app.getAppConfig().getTranslationMappings();
		FileManager.loadLocalisationStrings(mappings, getSettings().getAppStringsFilename());
		String currentLang = getSettings().getTranslationMappings().getLanguage();
		app.getAppConfig().initInterfaceLanguagesFromTranslationMappings(currentLang);
	}

	private CommonReaderSettings getCommonReaderSettings() {
		// Throws ClassCastException if the builder settings are not CommonReaderSettings.
		return (CommonReaderSettings) getSettings();
	}

	/**
	 * Pages are registered in the sequence below, with the book-source pages first and the
	 * app-wide pages such as fonts, colors, icon, signing and project after them.
	 */
	protected void addPages() {
		boolean isSab = getSettings().isSab();
		BookCollection bc = mAddBooksInfo.getBookCollection();

		AppNamePanel pageAppName = new AppNamePanel(getSettings(), true, false);
		addPage(pageAppName, PANEL_NAME);

		AppPackagePanel pagePackage = new AppPackagePanel(getSettings(), true);
		addPage(pagePackage, PANEL_PACKAGE);

		// Resets the type before the type page is built from mAddBooksInfo; the language page
		// later compares against this field.
		mAddBooksInfo.setType(AddBooksType.DEFAULT);
		AddBooksTypePage pageBooksType = new AddBooksTypePage(getSettings(), mAddBooksInfo);
		addPage(pageBooksType, PANEL_BOOKS_TYPE);

		NewAppBooksPanel pageBooks = new NewAppBooksPanel(getSettings(), mAddBooksInfo, mLibrary, bc, mImageManager);
		addPage(pageBooks, PANEL_BOOKS);

		// Paratext and YouVersion pages are added only for SAB settings; the last three audio
		// pages are added in every case.
		addParatextProjectPages(this, mAddBooksInfo, getSettings());
		addAudioOnlyBookPages(this, mAddBooksInfo, getSettings());
		addYouVersionPlatformPages(this, mAddBooksInfo, getSettings());

		AddBooksStoryImageDownloadPage pageStoryImages = new AddBooksStoryImageDownloadPage(getSettings(), mAddBooksInfo);
		addPage(pageStoryImages, PANEL_BOOKS_STORY_IMAGES);

		// Subclass pages land between the story image page and the book names page.
		addPagesAfterBooksPage();

		NewAppBookNamesPanel pageBookNames = new NewAppBookNamesPanel(getSettings(), mLibrary, bc);
		addPage(pageBookNames, PANEL_BOOK_NAMES);

		AddBooksContentsPage pageContents = new AddBooksContentsPage(getSettings(), mAddBooksInfo);
		addPage(pageContents, PANEL_CONTENTS);

		// Skipped for YouVersion downloads; after a successful Next it renames the shared
		// collection from the chosen language.
		LanguagePanel pageLanguage = new LanguagePanel(getSettings(), mLibrary, true, "Language_Info_New_App") {
			@Override
			public boolean isPageShown() {
				return (mAddBooksInfo.getType() != AddBooksType.YOUVERSION_PLATFORM);
			}

			@Override
			protected boolean onNextButtonClick() {
				boolean success = super.onNextButtonClick();
				if (success) {
					updateBookCollectionNameFromLanguagePage(bc);
				}
				return success;
			}
		};
		// The page edits the collection's own writing system, which
		// updateBookCollectionNameFromLanguagePage then reads.
		pageLanguage.setWritingSystem(bc.getWritingSystem());
		addPage(pageLanguage, PANEL_LANGUAGE);

		NewAppCopyrightTextPanel pageCopyright = new NewAppCopyrightTextPanel(getSettings(), mLibrary, bc);
		addPage(pageCopyright, PANEL_COPYRIGHT_TEXT);

		// now that copyright and language pages are done, get additional SAB versions
		if (isSab) {
			// Receives the background future so it can list versions once loading completes.
			mAdditionalVersionsPage = new NewAppBooksAdditionalVersionsPage(getSettings(), mAddBooksInfo, mAvailableBibleVersionsFuture);
			addPage(mAdditionalVersionsPage, PANEL_BOOKS_ADDITIONAL);
		}

		NewAppFontPanel pageFont = new NewAppFontPanel(getSettings());
		addPage(pageFont, PANEL_FONT);

		NewAppFontChoicePanel pageFontChoice = new NewAppFontChoicePanel(getSettings());
		addPage(pageFontChoice, PANEL_FONT_CHOICE);

		mFontHandlingPage = new NewAppReaderFontHandlingPanel(getSettings(), mLibrary, bc);
		addPage(mFontHandlingPage, PANEL_FONT_HANDLING);

		NewAppColorsPanel pageColors = new NewAppColorsPanel(getSettings(), mLibrary);
		addPage(pageColors, PANEL_COLORS);

		NewAppDefaultInterfaceLanguagePanel pageDefaultLang = new NewAppDefaultInterfaceLanguagePanel(getSettings(), mLibrary);
		addPage(pageDefaultLang, PANEL_DEFAULT_INTERFACE_LANG);

		NewAppInterfaceLanguagesPanel pageInterface = new NewAppInterfaceLanguagesPanel(getSettings(), mLibrary);
		addPage(pageInterface, PANEL_INTERFACE_LANGS);

		NewAppFeaturesPanel pageFeatures = new NewAppFeaturesPanel(getSettings(), mImageManager);
		addPage(pageFeatures, PANEL_FEATURES);

		// A second YouVersion app key page, built with the extra true flag, placed among the
		// feature pages under its own key.
		YouVersionPlatformAppKeyPage pageAddBiblesAppKey = new YouVersionPlatformAppKeyPage(getSettings(), mAddBooksInfo, true);
		addPage(pageAddBiblesAppKey, PANEL_FEATURES_YOUVERSION_APP_KEY);

		NewAppIconPanel pageIcon = new NewAppIconPanel(getSettings(), mLibrary, mImageManager, true);
		addPage(pageIcon, PANEL_ICON);

		AppAndroidSigningPanel pageSigning = new AppAndroidSigningPanel(getSettings(), true);
		addPage(pageSigning, PANEL_SIGNING);

		AppProjectPanel pageProject = new AppProjectPanel(getSettings(), true);
		// Offers the project groups already used by the existing apps.
		pageProject.setProjectGroups(AppBuilderFrame.getListOfProjectGroups(mApps));
		addPage(pageProject, PANEL_PROJECT);
	}

	/**
	 * Static so other wizards can add the same pages; for SAB it adds the projects page and then
	 * the books page, and otherwise adds nothing.
	 */
	public static void addParatextProjectPages(BaseWizardDialog wizard, AddBooksInfo info, Settings settings) {
		if (settings.isSab()) {
			AddParatextProjectsPage pageParatextProjects = new AddParatextProjectsPage(settings, info);
			wizard.addPage(pageParatextProjects, PANEL_BOOKS_PARATEXT_PROJECTS);
			AddParatextBooksPage pageParatextBooks = new AddParatextBooksPage(settings, info);
			wizard.addPage(pageParatextBooks, PANEL_BOOKS_PARATEXT_BOOKS);
		}
	}

	/**
	 * For SAB, adds the audio source and audio books pages plus the FCBH download pages, all
	 * sharing one AddAudioFromFcbhInfo. The name, files and image pages are added for every
	 * product.
	 */
	public static void addAudioOnlyBookPages(BaseWizardDialog wizard, AddBooksInfo info, Settings settings) {
		if (settings.isSab()) {
			// pages to download audio from FCBH
			AddAudioFromFcbhInfo fcbhInfo = new AddAudioFromFcbhInfo();
			fcbhInfo.setLibrary(info.getLibrary());
			fcbhInfo.setBookCollection(info.getBookCollection());

			AddAudioBooksSourcePage pageAudioSource = new AddAudioBooksSourcePage(settings, info);
			wizard.addPage(pageAudioSource, PANEL_BOOKS_AUDIO_SOURCE);
			AddAudioBooksPage pageAudioBooks = new AddAudioBooksPage(settings, info);
			wizard.addPage(pageAudioBooks, PANEL_BOOKS_AUDIO_ONLY);
			AddAudioFromFcbhWizardApiKeyPage pageApiKey = new AddAudioFromFcbhWizardApiKeyPage(settings, fcbhInfo, info);
			wizard.addPage(pageApiKey, PANEL_BOOKS_AUDIO_FCBH_API_KEY);
			AddAudioFromFcbhWizardLanguagePage pageLanguage = new AddAudioFromFcbhWizardLanguagePage(settings, fcbhInfo, info);
			wizard.addPage(pageLanguage, PANEL_BOOKS_AUDIO_FCBH_LANGUAGE);
			AddAudioFromFcbhWizardBooksPage pageFcbhBooks = new AddAudioFromFcbhWizardBooksPage(settings, fcbhInfo, info);
			wizard.addPage(pageFcbhBooks, PANEL_BOOKS_AUDIO_FCBH_BOOKS);
			AddAudioBooksSelectBibleBooksPage pageAudioBooksSelect = new AddAudioBooksSelectBibleBooksPage(settings, info);
			wizard.addPage(pageAudioBooksSelect, PANEL_BOOKS_AUDIO_SELECT);
			AddAudioFromFcbhWizardFilesPage pageFiles = new AddAudioFromFcbhWizardFilesPage(settings, fcbhInfo, info);
			wizard.addPage(pageFiles, PANEL_BOOKS_AUDIO_FCBH_FILES);
			AddAudioFromFcbhWizardDistributionPage pageDistribution = new AddAudioFromFcbhWizardDistributionPage(settings, fcbhInfo, info);
			wizard.addPage(pageDistribution, PANEL_BOOKS_AUDIO_FCBH_DISTRIBUTION);
			AddAudioFromFcbhWizardProgressPage pageProgress = new AddAudioFromFcbhWizardProgressPage(settings, fcbhInfo, info);
			wizard.addPage(pageProgress, PANEL_BOOKS_AUDIO_FCBH_PROGRESS);
		}
		AddBooksAudioBookNamePage pageAudioBooksName = new AddBooksAudioBookNamePage(settings, info);
		wizard.addPage(pageAudioBooksName, PANEL_BOOKS_AUDIO_NAME);
		AddAudioBooksFilesPage pageAudioBooksFiles = new AddAudioBooksFilesPage(settings, info);
		wizard.addPage(pageAudioBooksFiles, PANEL_BOOKS_AUDIO_FILES);
		AddAudioBooksImagePage pageAudioBooksImage = new AddAudioBooksImagePage(settings, info);
		wizard.addPage(pageAudioBooksImage, PANEL_BOOKS_AUDIO_IMAGE);
	}

	/**
	 * Adds the language, Bible, app key and download pages for SAB settings; otherwise adds
	 * nothing.
	 */
	public static void addYouVersionPlatformPages(BaseWizardDialog wizard, AddBooksInfo info, Settings settings) {
		if (settings.isSab()) {
			YouVersionPlatformLanguagePage pagePlatformLanguage = new YouVersionPlatformLanguagePage(settings, info);
			wizard.addPage(pagePlatformLanguage, PANEL_BOOKS_YOUVERSION_LANGUAGE);
			YouVersionPlatformBiblePage pagePlatformBible = new YouVersionPlatformBiblePage(settings, info);
			wizard.addPage(pagePlatformBible, PANEL_BOOKS_YOUVERSION_BIBLE);
			YouVersionPlatformAppKeyPage pagePlatformAppKey = new YouVersionPlatformAppKeyPage(settings, info);
			wizard.addPage(pagePlatformAppKey, PANEL_BOOKS_YOUVERSION_APP_KEY);
			YouVersionPlatformDownloadPage pagePlatformDownload = new YouVersionPlatformDownloadPage(settings, info);
			wizard.addPage(pagePlatformDownload, PANEL_BOOKS_YOUVERSION_DOWNLOAD);
		}
	}

	/**
	 * Empty here; subclasses override it to add pages at that point in the sequence.
	 */
	protected void addPagesAfterBooksPage() {
		// hook for other new app dialogs to add custom pages
	}

	/**
	 * Takes the language name for Translations.DEFAULT, falling back to the default or first name.
	 * A blank result leaves both the name and the abbreviation unchanged, so the default
	 * collection name stays.
	 */
	private void updateBookCollectionNameFromLanguagePage(BookCollection bc) {
		WritingSystem writingSystem = bc.getWritingSystem();
		String languageName = writingSystem.getNames().getStringForLanguageOrDefaultOrFirst(Translations.DEFAULT);
		if (StringUtils.isNotBlank(languageName)) {
			bc.setName(languageName);
			bc.setAbbrev(getBookCollectionAbbrevFromLanguage(writingSystem, languageName));
		}
	}

	/**
	 * A name under 10 characters is used as it is, so "Swahili" gives "Swahili". A longer name
	 * uses the upper-cased primary language subtag, so "Kinyarwanda" with subtag "rw" gives "RW",
	 * and falls back to the full name when the subtag is blank.
	 */
	private String getBookCollectionAbbrevFromLanguage(WritingSystem writingSystem, String languageName) {
		final String result;

		if (languageName.length() < 10) {
			result = languageName;
		} else {
			String languageCode = writingSystem.getLanguageTag().getPrimaryLanguage();
			if (StringUtils.isNotBlank(languageCode)) {
				// Locale.ROOT keeps the upper-casing independent of the user's locale.
				result = languageCode.toUpperCase(Locale.ROOT);
			} else {
				result = languageName;
			}
		}

		return result;
	}

	@Override
	public void addPage(BaseWizardPage page, String pageName) {
		super.addPage(page, pageName);
		page.update(mLibrary);
	}

	@Override
	protected void goNext() {
		// Finishing happens only on the final page; any other page just moves forward.
		if (isFinalPage()) {
			// A false result leaves the dialog open on the final page with nothing built.
			if (!onBeforeFinish()) {
				return;
			}

			// Runs after onBeforeFinish, so any imported additional versions are already in the
			// library.
			mLibrary.buildAboutBox(StringManager.INSTANCE);
			mAddBooksInfo.addAudioBookImages();
			// The result flag is set before the dialog is hidden.
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}

	/**
	 * Returns false to keep the wizard open, which happens only when the additional version import
	 * fails.
	 */
	protected boolean onBeforeFinish() {
		// GeckoView is switched off only when the font page reports it is not needed; otherwise
		// the stored setting is left as it is.
		if (mFontHandlingPage != null && !mFontHandlingPage.isGeckoViewNeededForMainBookScript()) {
			// GeckoView is not needed for the main book script
			mLibrary.getAppConfig().getFonts().getFontHandling().setGeckoViewUsed(false);
		}

		if (mAdditionalVersionsPage != null) {
			// Copies the page's selections into mAddBooksInfo, which the
			// hasAdditionalBibleVersions check and the import both read.
			mAdditionalVersionsPage.save();
			if (mAddBooksInfo.hasAdditionalBibleVersions()) {
				BiblesManager.ImportBookCollectionsResult result = importAdditionalBibleVersionsWithWaitCursor();
				// On failure the user is told which collection failed, and finishing stops.
				if (!result.isSuccess()) {
					JOptionPane.showMessageDialog(this,
							getStringFormat("App_New_App_Additional_Versions_Page_Import_Failed", result.getFailedCollectionName()),
							getString("App_New_App_Additional_Versions_Page_Title"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Runs the import on the calling thread while showing a wait cursor on both the dialog and the
	 * glass pane. The finally block restores both cursors and the glass pane's visibility even
	 * when the import throws.
	 */
	private BiblesManager.ImportBookCollectionsResult importAdditionalBibleVersionsWithWaitCursor() {
		Cursor previousCursor = getCursor();
		Component glassPane = getGlassPane();
		Cursor previousGlassPaneCursor = glassPane.getCursor();
		boolean wasGlassPaneVisible = glassPane.isVisible();
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		BiblesManager.ImportBookCollectionsResult result;

		setCursor(waitCursor);
		glassPane.setCursor(waitCursor);
		// Showing the glass pane lets its wait cursor cover the whole content area during the
		// import.
		glassPane.setVisible(true);
		try {
			BiblesManager biblesManager = new BiblesManager(getSettings());
			result = biblesManager.importAvailableBibleVersions(mLibrary, mAddBooksInfo);
		} finally {
			glassPane.setCursor(previousGlassPaneCursor);
			glassPane.setVisible(wasGlassPaneVisible);
			setCursor(previousCursor);
		}

		return result;
	}

	@Override
	protected void cancel() {
		super.cancel();
		FileManager.cleanNewAppFolder();
	}

	/**
	 * Read by the caller after a successful finish to get the built app.
	 */
	public AppLibrary getLibrary() {
		return mLibrary;
	}

	public ImageManager getImageManager() {
		return mImageManager;
	}

	protected AddBooksInfo getAddBooksInfo() {
		return mAddBooksInfo;
	}
}

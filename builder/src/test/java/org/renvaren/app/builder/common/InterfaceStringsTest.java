/*
 * Loads each builder's interface strings into a fresh English TranslationMappings set on the
 * shared StringManager.INSTANCE. It checks that sample ids resolve to text that is not blank and
 * differs from the id. The first test covers the builder windows, with extra ids for the reader
 * builders and for DAB and KAB. The second test loads each app's strings file into the mappings of
 * a new app Config. tearDown clears the singleton's mappings so later tests do not see them.
 */
package org.renvaren.app.builder.common;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.builder.reading.settings.RabSettings;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * The interface strings files loaded as the builders load them (AppBuilderCore.loadSettings) and as
 * a new app's translation mappings get them (initAppInterfaceTranslations): ids the windows, the
 * command line and the apps show resolve to English, not to the id itself.
 */
public class InterfaceStringsTest {

	/**
	 * Every builder must resolve these ids. READER_BUILDERS are checked only for RAB and SAB, and
	 * APPS against each app's own strings file.
	 */
	private static final List<String> ALL_BUILDERS = Arrays.asList("Node_Appearance", "Settings_Title",
			"Tree_Parent_Card_Fonts_Description", "Message_Build_Valid_PWA_Location_Folder", "Publish_App_Project_Url");
	private static final List<String> READER_BUILDERS = Arrays.asList("Book_Collection_Default_Name",
			"Book_Collection_Add_Books", "Book_Id", "Book_Collection_Export_Html", "Epub_Create_Button", "Epub_Wizard_Title");
	private static final List<String> APPS = Arrays.asList("Security_Incorrect_PIN", "Access_Code_Incorrect",
			"Account_Page_Title");

	@After
	public void tearDown() {
		StringManager.INSTANCE.setMappings(null);
	}

	private static void assertEnglish(String program, String id) {
		String text = StringManager.INSTANCE.getString(id);
		// Getting the id back counts as having no English text for it.
		assertNotEquals(program + ": no English for " + id, id, text);
		assertTrue(program + ": blank English for " + id, !text.trim().isEmpty());
	}

	private static void loadBuilderStrings(Settings settings) {
		TranslationMappings mappings = new TranslationMappings();
		mappings.setLanguage("en");
		// The mappings are handed to StringManager before loading, and loading fills that same
		// object, so later lookups see the loaded strings.
		StringManager.INSTANCE.setMappings(mappings);
		for (String filename : settings.getInterfaceStringsFilenames())
			FileManager.loadLocalisationStrings(mappings, filename);
	}

	@Test
	public void builderWindowIdsResolveToEnglish() {
		Settings[] programs = { new RabSettings(), new SabSettings(), new DabSettings(), new KabSettings() };
		for (Settings settings : programs) {
			String program = settings.getProgramAbbrev();
			loadBuilderStrings(settings);
			for (String id : ALL_BUILDERS)
				assertEnglish(program, id);
			// Only the reader builders are checked for the book collection and EPUB ids.
			if (settings instanceof RabSettings || settings instanceof SabSettings)
				for (String id : READER_BUILDERS)
					assertEnglish(program, id);
			// BasePanel.getProgramSpecificString appends the program's abbreviation.
			assertEnglish(program, "App_Name_Tips_" + program);
			// A message keeps the argument its caller passes.
			assertTrue(StringManager.INSTANCE.getStringFormat("Publish_App_Project_Url", "https://x.test/p")
					.contains("https://x.test/p"));
		}
		// Each load installs a new mappings object, so each builder-specific id is checked right
		// after its own builder's strings are loaded.
		loadBuilderStrings(new DabSettings());
		assertEnglish("DAB", "Features_Contribute_Firebase_Files_Error");
		assertEnglish("DAB", "Node_Lexicon_Entries");
		loadBuilderStrings(new KabSettings());
		assertEnglish("KAB", "New_App_Keyboard_Page_Title");
	}

	@Test
	public void newAppTranslationsCoverTheAppScreens() {
		Object[][] apps = {
				{ new SabSettings(), new org.renvaren.app.lib.scripture.config.Config(AppBuilderProgram.SAB).getTranslationMappings() },
				{ new RabSettings(), new org.renvaren.app.lib.scripture.config.Config(AppBuilderProgram.RAB).getTranslationMappings() },
				{ new DabSettings(), new org.renvaren.app.lib.dictionary.config.Config().getTranslationMappings() },
				{ new KabSettings(), new org.renvaren.app.lib.keyboard.config.Config().getTranslationMappings() } };
		for (Object[] app : apps) {
			Settings settings = (Settings) app[0];
			TranslationMappings mappings = (TranslationMappings) app[1];
			// The app strings go into the mappings of the new app's own Config rather than into a
			// fresh object.
			FileManager.loadLocalisationStrings(mappings, settings.getAppStringsFilename());
			mappings.setLanguage("en");
			StringManager.INSTANCE.setMappings(mappings);
			for (String id : APPS)
				assertEnglish(settings.getProgramAbbrev(), id);
			// Menu_Users_Add is checked only for the dictionary and keyboard apps.
			if (settings instanceof DabSettings || settings instanceof KabSettings)
				assertEnglish(settings.getProgramAbbrev(), "Menu_Users_Add");
		}
	}
}

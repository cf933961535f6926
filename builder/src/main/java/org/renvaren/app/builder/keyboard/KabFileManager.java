/*
 * Builds a fresh keyboard app definition with its interface translations loaded and the default
 * font group registered under the id "font1".
 */
package org.renvaren.app.builder.keyboard;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

public class KabFileManager extends FileManager {

	public static KeyboardAppDefinition createNewApp(Settings settings) {
		KeyboardAppDefinition app = new KeyboardAppDefinition();
		
		initAppInterfaceTranslations(app, settings);

		// The group is looked up by display name; it is the same name the builder core returns as
		// its default font.
		FontGroup fontGroup = settings.getFontGroups().getFromDisplayName("DejaVu Sans Condensed");

		FontFileManager ffMgr = new FontFileManager(app, settings);
		ffMgr.addKnownFontGroup(app.getConfig().getFonts(), fontGroup, "font1");
		
		return app;
	}

	private static void initAppInterfaceTranslations(KeyboardAppDefinition app, Settings settings) {
		TranslationMappings mappings = app.getAppConfig().getTranslationMappings();
		// The mappings must be filled from the settings' strings file before the next step,
		// because the interface languages are initialised from these mappings, using the builder's
		// current language.
		FileManager.loadLocalisationStrings(mappings, settings.getAppStringsFilename());
		
		String currentLang = settings.getTranslationMappings().getLanguage();
		app.getAppConfig().initInterfaceLanguagesFromTranslationMappings(currentLang);
	}

}

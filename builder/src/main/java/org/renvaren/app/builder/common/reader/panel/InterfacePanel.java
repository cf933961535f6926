/*
 * Controls which translation mappings appear in the interface list, using the library's state. A
 * few groups of mapping ids are shown only when the feature they belong to is in use, and all
 * other mappings keep the result from the base class.
 */
package org.renvaren.app.builder.common.reader.panel;

import org.renvaren.app.builder.common.panel.BaseInterfacePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class InterfacePanel extends BaseInterfacePanel {

	public InterfacePanel(Settings settings) {
		super(settings);
	}
	
	@Override
	protected boolean isMappingDisplayed(TranslationMapping mapping) {
		// The checks run in order, and an id that matches more than one rule takes the result of
		// the last match. For example, an id starting with Layout_ is shown only when the library
		// has two or more book collections.
		boolean isDisplayed = super.isMappingDisplayed(mapping);
		String id = mapping.getId();
		AppLibrary library = getLibrary();
		Config config = library.getConfig();
		if (id.startsWith("Layout_")) {
			isDisplayed = library.getBookCollections().size() > 1;
		}
		if (id.contains("Verse_Of_The_Day")) {
			isDisplayed = config.hasFeature("verse-of-the-day");
		}
		if (id.contains("Daily_Reminder")) {
			isDisplayed = config.hasFeature("daily-reminder");
		}
		if (id.startsWith("Plans_") || id.equals("Menu_Plans") || id.equals("Notification_Channel_Name_Plans")) {
			isDisplayed = library.hasPlan();
		}
		if (id.startsWith("Assistant_")) {
			isDisplayed = library.getAssistant().isEnabled();
		}
		if (id.startsWith("YouVersion_")) {
			isDisplayed = library.getYouVersionConfig().isAddBiblesInAppEnabled();
		}
		return isDisplayed;
	}

	@Override
	protected void updateMappings() {
		// Before the base panel lists the mappings, the library refreshes its book group
		// translation mappings.
		getLibrary().updateBookGroupTranslationMappings();
	}

	private AppLibrary getLibrary() {
		// The cast requires that the panel's app definition is an AppLibrary.
		return (AppLibrary)getAppDefinition();
	}
	
}

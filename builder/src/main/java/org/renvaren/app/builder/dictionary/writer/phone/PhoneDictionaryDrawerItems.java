package org.renvaren.app.builder.dictionary.writer.phone;

import java.util.Collections;
import java.util.List;

import org.renvaren.app.builder.common.writer.phone.PhoneAppIcons;
import org.renvaren.app.builder.common.writer.phone.PhoneNavigationDrawerHtml;
import org.renvaren.app.builder.common.writer.phone.PhoneShareAppHtml;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.flashcard.WordGames;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Adds the dictionary navigation drawer items to a phone preview page:
 *   - Home (always)
 *   - Search (feature), Word Games (word games/flashcards)
 *   - Propose a New Word / My Contributions (if the lexicon has reader contributions)
 *   - Share App (if configured)
 *   - Settings (if the lexicon has user-preference settings)
 *   - Text Appearance (always)
 *   - Remaining menu items and About (shared writer)
 */
public class PhoneDictionaryDrawerItems {

	/** Link target for the Home drawer item. */
	public static final String LINK_HOME = "DRAWER-HOME";

	/** Menu groups, in display order. */
	private static final int GROUP_MAIN = 1;
	/**
	 * Group numbers set display order; 4 is skipped, so no items here fall between share and
	 * settings.
	 */
	private static final int GROUP_CONTRIBUTIONS = 2;
	private static final int GROUP_SHARE = 3;
	private static final int GROUP_SETTINGS = 5;
	private static final int GROUP_MORE = 6;

	private static final String ICON_LIST = PhoneAppIcons.svg(960,
		"M280,360L280,280L840,280L840,360L280,360ZM280,520L280,440L840,440L840,520L280,520ZM280,680L280,600L840,600L840,680L280,680ZM160,360Q143,360 131.5,348.5Q120,337 120,320Q120,303 131.5,291.5Q143,280 160,280Q177,280 188.5,291.5Q200,303 200,320Q200,337 188.5,348.5Q177,360 160,360ZM160,520Q143,520 131.5,508.5Q120,497 120,480Q120,463 131.5,451.5Q143,440 160,440Q177,440 188.5,451.5Q200,463 200,480Q200,497 188.5,508.5Q177,520 160,520ZM160,680Q143,680 131.5,668.5Q120,657 120,640Q120,623 131.5,611.5Q143,600 160,600Q177,600 188.5,611.5Q200,623 200,640Q200,657 188.5,668.5Q177,680 160,680Z");

	private PhoneDictionaryDrawerItems() {}

	/**
	 * Add the drawer and its dictionary items to the phone preview.
	 * @param phone the phone preview page builder
	 * @param lexicon the lexicon
	 */
	public static void addTo(PhonePreviewHtml phone, Lexicon lexicon) {
		// A null lexicon adds no drawer at all, leaving the page unchanged.
		if (lexicon == null) {
			return;
		}
		PhoneNavigationDrawerHtml drawer = new PhoneNavigationDrawerHtml(lexicon);
		// Items are added before the drawer is attached, so the drawer is complete when it goes
		// into the page.
		addItems(drawer, lexicon);
		drawer.addTo(phone);
	}

	private static void addItems(PhoneNavigationDrawerHtml drawer, Lexicon lexicon) {
		Config config = lexicon.getConfig();

		// Home (always first; always shown)
		drawer.addItem(GROUP_MAIN, "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAQAAAD9CzEMAAAAvUlEQVRYw+3TsRWCQBBFUQjINKUB7YAatAgtgzroQpugBu2ABojJCHhGehSB/SyLiXPjOX+iF0XG/BQxBQXxWvMJVwAuJGvMbyl5KtmEnk+58+5GGnJ+T0VfxS7UfEbNkJosxPyRhjENh6XzZ1qmtJyWzOd0uHTk/lGp5sf3iko1L76PqFR6fF9RqbT4BqNSueMbjUo1Hd9kVKrx+JxRqYbjk6JSueLz3dU7sAc+D3xu7IE9sAf2YMkDY/7MA0xlrqSp0zCjAAAAAElFTkSuQmCC", drawer.getAppString("Menu_Home", "Home"), LINK_HOME);

		// Search (feature)
		if (config.hasFeature("search")) {
			drawer.addItem(GROUP_MAIN, PhoneAppIcons.SEARCH, drawer.getAppString("Menu_Search", "Search"), null);
		}

		// Word Games (word games / flashcards)
		List<String> games = WordGames.getMenuItems(config.getFeatures());
		if (!games.isEmpty()) {
			// The title says "Flashcards" only when flashcards are the only game; any other mix
			// uses "Word Games".
			boolean flashcardsOnly = games.equals(Collections.singletonList("flashcards"));
			String title = flashcardsOnly ? drawer.getAppString("Menu_Flashcards", "Flashcards")
				: drawer.getAppString("Menu_Word_Games", "Word Games");
			String svg = "<svg viewBox=\"0 0 960 960\" aria-hidden=\"true\"><path d=\"M130,771L81,414Q76,382 96.5,356Q117,330 149,325L149,325L210,760L493,720L760,720L760,720Q752,741 735.5,755.5Q719,770 695,773L218,839Q185,844 160,824Q135,804 130,771ZM320,644Q287,644 263.5,620.5Q240,597 240,564L240,200Q240,167 263.5,143.5Q287,120 320,120L800,120Q833,120 856.5,143.5Q880,167 880,200L880,564Q880,597 856.5,620.5Q833,644 800,644L320,644ZM320,564L800,564L800,200L320,200L320,564ZM400,360L720,360L720,280L400,280L400,360ZM400,480L600,480L600,400L400,400L400,480Z\"/></svg>";
			drawer.addItem(GROUP_MAIN, svg, title, "DAB-GAMES");
		}

		// Contributions
		if (lexicon.hasReaderContributions()) {
			if (PhoneContributionFormHtml.canProposeWords(lexicon)) {
				drawer.addItem(GROUP_CONTRIBUTIONS, PhoneContributionFormHtml.ICON_PROPOSE_WORD,
					drawer.getAppString("Menu_Propose_Word", "Propose a New Word"),
					"DAB-PROPOSE");
			}
			// My Contributions is shown whenever reader contributions exist, even when proposing
			// words is switched off.
			drawer.addItem(GROUP_CONTRIBUTIONS, ICON_LIST,
				drawer.getAppString("Menu_My_Contributions", "My Contributions"), null);
		}

		// Share App (if configured)
		if (PhoneShareAppHtml.isShareAppShown(config, false)) {
			drawer.addItem(GROUP_SHARE, PhoneAppIcons.SHARE, drawer.getAppString("Menu_Share_App", "Share App"),
				"DRAWER-SHARE-APP");
		}

		// Settings
		if (lexicon.hasUserPreferenceSettings()) {
			drawer.addItem(GROUP_SETTINGS, PhoneAppIcons.SETTINGS, drawer.getAppString("Menu_Settings", "Settings"),
				"DRAWER-SETTINGS");
		}

		// Text Appearance (always present)
		drawer.addTextAppearanceItem(GROUP_SETTINGS);

		// Remaining menu items and About
		drawer.addMenuItemsAndAbout(GROUP_MORE, null, null);
	}
}

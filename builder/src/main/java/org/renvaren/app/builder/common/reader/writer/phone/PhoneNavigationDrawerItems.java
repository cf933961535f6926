package org.renvaren.app.builder.common.reader.writer.phone;

import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.writer.phone.PhoneAppIcons;
import org.renvaren.app.builder.common.writer.phone.PhoneNavigationDrawerHtml;
import org.renvaren.app.builder.common.writer.phone.PhoneShareAppHtml;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;

/**
 * Populates the phone preview's navigation drawer with the menu items the reader supports, and adds the
 * Language &amp; Layout toolbar action.
 */
public class PhoneNavigationDrawerItems {
	/** Hrefs of the drawer links. */
	public static final String LINK_CONTENTS = "DRAWER-CONTENTS";
	/**
	 * Each href is the link value handed to addItem, and LINK_LAYOUT is also passed to onAppLink
	 * by the title-bar action, so a changed value must stay in step with whatever handles these
	 * links.
	 */
	public static final String LINK_PLANS = "DRAWER-PLANS";
	public static final String LINK_ABOUT = "DRAWER-ABOUT";
	public static final String LINK_LAYOUT = "DRAWER-LAYOUT";
	public static final String LINK_ONBOARDING = "DRAWER-ONBOARDING";
	public static final String LINK_SEARCH = "DRAWER-SEARCH";

	// Menu groups, so separators land between the item groups.
	private static final int GROUP_ACCOUNT = 1;
	/**
	 * Items are grouped by these numbers so separators land between groups; no group uses 5.
	 */
	private static final int GROUP_MAIN = 2;
	private static final int GROUP_ANNOTATIONS = 3;
	private static final int GROUP_FEATURES = 4;
	private static final int GROUP_SETTINGS = 6;
	private static final int GROUP_MORE = 7;

	// Inline SVG icons (24x24 viewBox).
	private static final String ICON_BOOKMARK = PhoneAppIcons.svg(24, "M17,3H7c-1.1,0 -1.99,0.9 -1.99,2L5,21l7,-3 7,3V5c0,-1.1 -0.9,-2 -2,-2z");
	private static final String ICON_MESSAGE = PhoneAppIcons.svg(24, "M20,2L4,2c-1.1,0 -1.99,0.9 -1.99,2L2,22l4,-4h14c1.1,0 2,-0.9 2,-2L22,4c0,-1.1 -0.9,-2 -2,-2zM18,14L6,14v-2h12v2zM18,11L6,11L6,9h12v2zM18,8L6,8L6,6h12v2z");
	private static final String ICON_CALENDAR = PhoneAppIcons.svg(24, "M19,4h-1V2h-2v2H8V2H6v2H5C3.89,4 3.01,4.9 3.01,6L3,20c0,1.1 0.89,2 2,2h14c1.1,0 2,-0.9 2,-2V6C21,4.9 20.1,4 19,4zM19,20H5V10h14V20zM9,14H7v-2h2V14zM13,14h-2v-2h2V14zM17,14h-2v-2h2V14zM9,18H7v-2h2V18zM13,18h-2v-2h2V18zM17,18h-2v-2h2V18z");

	// PNG data URI icons.
	private static final String ICON_MENU_BOOK_PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAQAAAD9CzEMAAABwElEQVRYw+3XwUtUURTH8UtSZOuxmUhhClpFIG6SCjIXSUkQ5V4IhdIYXER/gauIQYgMrGgRbYz6AyqbIkEhaZtC9MikKMgWRQUhnxZKRmPjw/dGkOZ3d++cd75czu++d24INdVU0/pKkx5DxkTmwJzImCE9mlbJXRCZ9lDRaY0rla7Xb1wljeuzOWbulF71f5bv8k4czTgeOzdyYhlQJSUFvDDsjBaZEGySt0e7AXe9TQ6YNLBiK/+qtzZASduqbkwCiGX3DQGwT5/rnop8Au+99sBwKgCDoorxxICY8WSAeXcUdMjLhhCCHXY7ZiAdQEmnuqq7yHadCobcWlqX9Duazg5aXDa94ZvMFyVXXdC9tC665lk6gB9uaLelak2W+/1m1gFtupzSplUmNRdpNeiJr2Xh+XR28Gp9mrx4nieU3HNfyaTP6QE+GnFSQ1l7s+kAztla+6PF+dg1O+umCZHvFkRmPFLUpTF5D/Yrmq3W4HXY4/Wa7NYEmFLUrVleXQh2yjuiYMSbyqNjCBrs0uG82z6UA2bxXO/iMfmHMw664lvM0fGQUT+9XH6QszeW/XJG44yOIYQgY1vtSvef6BdZZM6y+tgFfgAAAABJRU5ErkJggg==";
	private static final String ICON_BORDER_COLOR_PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAQAAAD9CzEMAAAAk0lEQVR4Ae3QsQ3CQBhD4SdlDiCZi7VgA/aAhpIRQGEIRAkSzVXubInC/vvvXYJhCzfeHJmIbOHJ53cnphifSsysg08kLoMWCeMXjDt46FkmXp6XrzJxNf0YkbizsfAi8WBr4UXCxYvEmZ2FlwkC/EgEeEOgfPny5dXCPGmeNE+aJ82T5knz2PmuM2wfvgYa+P/AF2OXHYheuekiAAAAAElFTkSuQmCC";

	/** Private constructor: this class is just a namespace of static helpers. */
	private PhoneNavigationDrawerItems() {
	}

	/**
	 * Builds the navigation drawer for the library and adds it to the phone preview page. Does nothing if
	 * {@code library} is {@code null}.
	 *
	 * @param phone the phone preview page to add the drawer to
	 * @param library the library, or {@code null}
	 * @param settings the app settings
	 */
	public static void addTo(PhonePreviewHtml phone, AppLibrary library, Settings settings) {
		// A null library yields no drawer at all, not an empty one.
		if (library == null)
			return;
		// Update the app traits before the items are chosen.
		new BookManager(library, settings).updateAppTraits();
		// The app traits must be updated before the drawer is built, because the checks in
		// addItems read library state that the update may change.
		PhoneNavigationDrawerHtml drawer = new PhoneNavigationDrawerHtml(library);
		addItems(drawer, library);
		drawer.addTo(phone);
	}

	private static void addItems(PhoneNavigationDrawerHtml drawer, AppLibrary library) {
		Config config = library.getConfig();

		// Account (user accounts).
		if (config.isSab() && config.hasFeature("user-accounts")) {
			drawer.addItem(GROUP_ACCOUNT, PhoneAppIcons.PERSON,
					drawer.getAppString("Account_Page_Title", "My Account"), null);
		}

		// Main navigation (contents, search, language & layout).
		if (library.hasContentsScreen()) {
			drawer.addItem(GROUP_MAIN,
					"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAQAAAD9CzEMAAAAvUlEQVRYw+3TsRWCQBBFUQjINKUB7YAatAgtgzroQpugBu2ABojJCHhGehSB/SyLiXPjOX+iF0XG/BQxBQXxWvMJVwAuJGvMbyl5KtmEnk+58+5GGnJ+T0VfxS7UfEbNkJosxPyRhjENh6XzZ1qmtJyWzOd0uHTk/lGp5sf3iko1L76PqFR6fF9RqbT4BqNSueMbjUo1Hd9kVKrx+JxRqYbjk6JSueLz3dU7sAc+D3xu7IE9sAf2YMkDY/7MA0xlrqSp0zCjAAAAAElFTkSuQmCC",
					drawer.getAppString("Menu_Contents", "Contents"), LINK_CONTENTS);
		}
		// Search needs both the feature and searchable book text, so that a search item is never
		// shown with nothing to search.
		if (config.hasFeature("search") && library.hasSearchableBookText()) {
			drawer.addItem(GROUP_MAIN, PhoneAppIcons.SEARCH, drawer.getAppString("Menu_Search", "Search"),
					LINK_SEARCH);
		}
		if (isLanguageAndLayoutItemShown(library)) {
			drawer.addItem(GROUP_MAIN, ICON_MENU_BOOK_PNG,
					drawer.getAppString("Menu_Layout", "Language & Layout"), LINK_LAYOUT);
		}

		// User data (history, annotations).
		if (config.isSab() && config.hasFeature("history")) {
			drawer.addItem(GROUP_ANNOTATIONS, PhoneAppIcons.HISTORY,
					drawer.getAppString("Menu_History", "History"), null);
		}
		// Annotation items need verses to annotate; without verses none of the three is added,
		// whatever the feature flags say.
		if (config.isSab() && library.hasVerses()) {
			if (config.hasFeature("annotation-bookmarks")) {
				drawer.addItem(GROUP_ANNOTATIONS, ICON_BOOKMARK,
						drawer.getAppString("Annotation_Bookmarks", "Bookmarks"), null);
			}
			if (config.hasFeature("annotation-notes")) {
				drawer.addItem(GROUP_ANNOTATIONS, ICON_MESSAGE,
						drawer.getAppString("Annotation_Notes", "Notes"), null);
			}
			if (config.hasFeature("annotation-highlights")) {
				drawer.addItem(GROUP_ANNOTATIONS, ICON_BORDER_COLOR_PNG,
						drawer.getAppString("Annotation_Highlights", "Highlights"), null);
			}
		}

		// Features (share, downloads, plans, onboarding).
		if (PhoneShareAppHtml.isShareAppShown(config, true)) {
			drawer.addItem(GROUP_FEATURES, PhoneAppIcons.SHARE,
					drawer.getAppString("Menu_Share_App", "Share App"),
					"DRAWER-SHARE-APP");
		}
		if (config.hasFeature("audio-download-manager") && library.hasDownloadableAudioFiles()) {
			drawer.addItem(GROUP_FEATURES, PhoneAppIcons.DOWNLOAD,
					drawer.getAppString("Menu_Downloads", "Downloads"), null);
		}
		if (library.hasPlan()) {
			drawer.addItem(GROUP_FEATURES, ICON_CALENDAR, drawer.getAppString("Menu_Plans", "Plans"),
					LINK_PLANS);
		}
		if (isOnboardingItemShown(library)) {
			drawer.addItem(GROUP_FEATURES, PhoneAppIcons.TOUR, drawer.getAppString("Menu_Onboarding", "App Tour"),
					LINK_ONBOARDING);
		}

		// Settings (user preferences, text size).
		if (library.hasUserPreferenceSettings()) {
			drawer.addItem(GROUP_SETTINGS, PhoneAppIcons.SETTINGS,
					drawer.getAppString("Menu_Settings", "Settings"), "DRAWER-SETTINGS");
		}
		if (config.isTextSizePopupEnabled()) {
			drawer.addTextAppearanceItem(GROUP_SETTINGS);
		}

		// Custom menu items plus About. Search items are hidden when there is no searchable book text.
		drawer.addMenuItemsAndAbout(GROUP_MORE,
				item -> (item.getType() != NavigationMenuItemType.SEARCH) || library.hasSearchableBookText(),
				LINK_ABOUT);
	}

	/**
	 * Adds the Language &amp; Layout action to the title bar, if the feature is enabled and the book is
	 * neither a quiz nor a plan notes book.
	 *
	 * <p>The icon is rendered as a CSS mask on a {@code <span>} filled with {@code currentColor}, so that
	 * it takes the title bar's text color.</p>
	 *
	 * @param phone the page to add the action to
	 * @param library the book library (feature flags + strings)
	 * @param book the active book
	 */
	public static void addLayoutAction(PhonePreviewHtml phone, AppLibrary library, Book book) {
		// This repeats the collection test in isLanguageAndLayoutItemShown, but it checks its own
		// toolbar flag; either flag can be on without the other.
		boolean canAddBibles = library.getYouVersionConfig().isAddBiblesInAppEnabled();
		boolean multipleCollections = library.getBookCollections().size() > 1;
		// A null book hides the action. The null check comes before the isQuizBook and
		// isPlanNotesBook calls so that those calls never run on null.
		boolean isShown = library.getConfig().hasFeature("layout-config-change-toolbar-button") &&
				(canAddBibles || multipleCollections) &&
				book != null &&
				!book.isQuizBook() &&
				!book.isPlanNotesBook();

		if (isShown) {
			// The same PNG used for the drawer item is reused here as a mask, so only its alpha
			// shape matters and the colour comes from currentColor.
			String url = "url('" + ICON_MENU_BOOK_PNG + "')";
			String icon = "<span style=\"display: block; width: 24px; height: 24px; background-color: currentColor; "
					+ "-webkit-mask-image: " + url + "; mask-image: " + url + "; "
					+ "-webkit-mask-size: contain; mask-size: contain; "
					+ "-webkit-mask-repeat: no-repeat; mask-repeat: no-repeat; "
					+ "-webkit-mask-position: center; mask-position: center;\"></span>";
			// Falls back to the default label if there is no translated string.
			String title = library.getConfig().getTranslationMappings().getTranslatedString("Menu_Layout");
			// The script does nothing when window.appBuilderViewer is missing. The final argument
			// 5 is passed to addAction as given.
			phone.addAction(icon, StringUtils.isNotBlank(title) ? title : "Language & Layout",
					"if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" +
							PhoneNavigationDrawerItems.LINK_LAYOUT + "'); }",
					5);
		}
	}

	/**
	 * True if the Language &amp; Layout item is shown in the navigation drawer.
	 *
	 * @param library the book library
	 */
	private static boolean isLanguageAndLayoutItemShown(AppLibrary library) {
		// The item makes sense only if there is more than one collection to switch between, or
		// Bibles can be added in the app.
		boolean canAddBibles = library.getYouVersionConfig().isAddBiblesInAppEnabled();
		boolean multipleCollections = library.getBookCollections().size() > 1;
		return library.getConfig().hasFeature("layout-config-change-nav-drawer-menu") &&
				(canAddBibles || multipleCollections);
	}

	/**
	 * True if there is an onboarding screen and the navigation drawer feature does not disable it (an
	 * absent feature counts as enabled).
	 *
	 * @param library the book library (onboarding screens + feature flags)
	 */
	private static boolean isOnboardingItemShown(AppLibrary library) {
		Features features = library.getOnboardingScreens().getFeatures();
		// An absent feature counts as enabled, so the item is hidden only when the feature exists
		// and is turned off.
		boolean showInDrawer = !features.featureExists("onboarding-show-in-navigation-drawer") ||
				features.hasFeature("onboarding-show-in-navigation-drawer");
		return library.hasOnboardingScreen() && showInDrawer;
	}
}

/*
 * Models a contents menu: a list of items, a list of screens that reference those items, a
 * multilingual title and a Features map. Title type, launch action and navigation type are not
 * separate fields. They are stored as text in the Features map under their key constants, written
 * with each enum's getText and read back with its fromString. Deleting an item removes it from
 * every screen as well as from the item list, so screens never keep references to deleted items.
 */
package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;

public class Contents {
	private final ContentsItems mItems = new ContentsItems();
	private final ContentsScreens mScreens = new ContentsScreens();
	private String mFilename;
	private final Translations mTitle = new Translations();
	private final Features mFeatures;

	public static final String SHOW_TITLES = "show-titles";
	public static final String SHOW_SUBTITLES = "show-subtitles";
	public static final String SHOW_TEXT_SIZE_BUTTON = "show-text-size-button";
	public static final String TITLE_TYPE = "title-type";
	public static final String LAUNCH_ACTION = "launch-action";
	public static final String NAVIGATION_TYPE = "navigation-type";

	/**
	 * New contents show titles, subtitles and the text-size button, always open on the contents,
	 * and use up navigation. Title type is left unset here; getTitleType returns NO_TITLE whenever
	 * the stored value maps to no type.
	 */
	public Contents() {
		mFilename = "";

		mFeatures = new Features();
		mFeatures.setBooleanValue(SHOW_TITLES, true);
		mFeatures.setBooleanValue(SHOW_SUBTITLES, true);
		mFeatures.setBooleanValue(SHOW_TEXT_SIZE_BUTTON, true);
		setLaunchAction(ContentsLaunchAction.ALWAYS_SHOW_CONTENTS);
		setNavigationType(ContentsNavigationType.UP_NAVIGATION);
	}

	public ContentsItems getItems() {
		return mItems;
	}

	/**
	 * Matches by reference identity (==), not equals, and looks only at the top-level item list,
	 * not at sub-items.
	 */
	public boolean hasItem(ContentsItem item) {
		boolean result = false;

		for (ContentsItem contentsItem : mItems) {
			if (contentsItem == item) {
				result = true;
				break;
			}
		}

		return result;
	}

	public ContentsScreens getScreens() {
		return mScreens;
	}

	public ContentsScreen getFirstScreen() {
		// Returns null when there are no screens, so callers must check hasScreen or handle null.
		return hasScreen() ? mScreens.get(0): null;
	}

	public boolean hasScreen() {
		return !mScreens.isEmpty();
	}

	public boolean hasScreenWithItems() {
		boolean result = false;

		if (hasScreen()) {
			for (ContentsScreen screen: mScreens) {
				if (screen.hasItems()) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Adds a single screen titled Home under the default language, and only when the screens list
	 * is empty; when any screen already exists, nothing changes.
	 */
	public void addHomeScreenIfNotAlready() {
		if (!hasScreen()) {
			ContentsScreen homeScreen = getScreens().add();
			homeScreen.getTitle().add(Translations.DEFAULT, "Home");
		}
	}

	/**
	 * Removes the item from each screen first, then from the item list; a null item is ignored.
	 */
	public void deleteItem(ContentsItem item) {
		if (item != null) {
			for (ContentsScreen screen: mScreens) {
				screen.getItems().remove(item);
			}
			mItems.remove(item);
		}
	}

	public void deleteItems(ContentsItems items) {
		if (items != null) {
			for (ContentsItem item: items) {
				deleteItem(item);
			}
		}
	}

	public String getFilename() {
		return mFilename;
	}

	public void setFilename(String filename) {
		mFilename = filename;
	}

	public ContentsItem getItemFromId(String id) {
		return getItems().getFromId(id);
	}

	public Translations getTitle() {
		return mTitle;
	}

	public boolean hasTitle() {
		return !mTitle.isEmpty();
	}

	public Features getFeatures() {
		return mFeatures;
	}

	public boolean isFirstScreen(ContentsScreen screen) {
		return mScreens.indexOf(screen) == 0;
	}

	public ContentsTitleType getTitleType() {
		String value = mFeatures.getValue(TITLE_TYPE);
		ContentsTitleType type = ContentsTitleType.fromString(value);
		// Falls back to NO_TITLE when the stored value maps to no type. The launch action and
		// navigation type getters have no such fallback and return whatever fromString yields.
		return  (type != null? type: ContentsTitleType.NO_TITLE);
	}

	public void setTitleType(ContentsTitleType action) {
		mFeatures.setValue(TITLE_TYPE, action.getText());
	}

	public ContentsLaunchAction getLaunchAction() {
		String value = mFeatures.getValue(LAUNCH_ACTION);
		return ContentsLaunchAction.fromString(value);
	}

	public void setLaunchAction(ContentsLaunchAction action) {
		mFeatures.setValue(LAUNCH_ACTION, action.getText());
	}

	public ContentsNavigationType getNavigationType() {
		String value = mFeatures.getValue(NAVIGATION_TYPE);
		return ContentsNavigationType.fromString(value);
	}

	public void setNavigationType(ContentsNavigationType action) {
		mFeatures.setValue(NAVIGATION_TYPE, action.getText());
	}

	/**
	 * Get the contents screen title (works with all title types like screen title, app name
	 * or custom title determined by the contents configuration.
	 *
	 * @param screen current screen
	 * @param lang desired language (region)
	 * @param appNames app names for use when title type is app name
	 * @return the title for the screen or app name (or blank string if there is no title type)
	 */
	public String getContentsScreenTitle(ContentsScreen screen, String lang, Translations appNames) {
		// Picks the text source by title type: the app names for APP_NAME, this object's title for
		// CUSTOM_TITLE, the screen's own title for SCREEN_TITLE, and an empty string for any other
		// type. With SCREEN_TITLE and a null screen, title keeps its initial null, so callers get
		// null in that case.
		String title = null;

		switch (getTitleType()) {
			case APP_NAME:
				title = appNames.getStringForLanguageOrDefaultOrFirst(lang);
				break;
			case CUSTOM_TITLE:
				title = getTitle().getStringForLanguageOrDefaultOrFirst(lang);
				break;
			case SCREEN_TITLE:
				if (screen != null) {
					title = screen.getTitle().getStringForLanguageOrDefaultOrFirst(lang);
				}
				break;
			default:
				title = "";
				break;
		}

		return title;
	}
}

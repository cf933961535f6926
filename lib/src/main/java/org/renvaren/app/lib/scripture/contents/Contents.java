/*
 * Models the app's contents pages: a master list of items, an ordered list of screens that each
 * hold items, a title, and a Features map of string-keyed options. The title type, launch action
 * and navigation type are stored as text in Features and are converted to and from their enums by
 * the getters and setters. Items are deleted from every screen and also from the master list.
 * getContentsScreenTitle picks a screen's heading based on the title type.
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
	public static final String CONTENTS_IMAGES_RESIZE = "contents-images-resize";
	public static final String CONTENTS_IMAGES_RESIZE_WIDTH = "contents-images-resize-width";
	public static final int DEFAULT_CONTENTS_IMAGE_RESIZE_WIDTH = 400;
	
	
	/**
	 * Sets the defaults: titles, subtitles, the text size button and image resizing are on; the
	 * resize width is 400; the launch action and navigation type are set. No title type is stored,
	 * so getTitleType falls back to NO_TITLE unless fromString maps a missing value to something
	 * else.
	 */
	public Contents() {
		this.mFilename = "";
		this.mFeatures = new Features();
		this.mFeatures.setBooleanValue(SHOW_TITLES, true);
		this.mFeatures.setBooleanValue(SHOW_SUBTITLES, true);
		this.mFeatures.setBooleanValue(SHOW_TEXT_SIZE_BUTTON, true);
		this.mFeatures.setBooleanValue(CONTENTS_IMAGES_RESIZE, true);
		this.mFeatures.setIntegerValue(CONTENTS_IMAGES_RESIZE_WIDTH, DEFAULT_CONTENTS_IMAGE_RESIZE_WIDTH);
		setLaunchAction(ContentsLaunchAction.ALWAYS_SHOW_CONTENTS);
		setNavigationType(ContentsNavigationType.UP_NAVIGATION);
	}
	
	
	
	public ContentsItems getItems() {
		return mItems;
	}
	
	/**
	 * Compares by reference (==), so an equal but distinct item object is not found.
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
		return (hasScreen() ? mScreens.get(0) : null);
	}

	
	public boolean hasScreen() {
		return !mScreens.isEmpty(); // at least one
	}



	/**
	 * Returns the first screen, in list order, that has an item linking to this screen's id, and
	 * skips the screen itself. Later matches are ignored because result must still be null. A null
	 * screen or one without an id gives null.
	 */
	public ContentsScreen getScreenLinkingTo(ContentsScreen screen) {
		ContentsScreen result = null;
		
		if (screen != null && screen.hasId()) {
			for (ContentsScreen otherScreen : mScreens) {
				for (ContentsItem item : otherScreen.getItems()) {
					if (result == null && otherScreen != screen && item.isLinkToScreen() && screen.getId().equals(item.getLinkTarget())) {
						result = otherScreen;
					}
				}
			}
		}
		
		return result;
	}
	
	public boolean hasScreenWithItems() {
		boolean result = false;
		
		if (hasScreen()) {
			for (ContentsScreen screen : mScreens) {
				if (screen.hasItems()) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * A new home screen gets the default-language title "Home" and no items.
	 */
	public void addHomeScreenIfNotAlready() {
		// if there are no screens then add a home screen
		if (!this.hasScreen()) {
			ContentsScreen homeScreen = this.getScreens().add();
			homeScreen.getTitle().add(Translations.DEFAULT,"Home");
		}
	}

	/**
	 * Removes the item from each screen's item list and then from the master list; a null item
	 * does nothing.
	 */
	public void deleteItem(ContentsItem item) {
		// remove item from all screens
		if (item != null) {
			for (ContentsScreen screen : mScreens) {
				screen.getItems().remove(item);
			}

			getItems().remove(item);
		}
	}

	public void deleteItems(ContentsItems items) {
		if (items != null) {
			for (ContentsItem item : items) {
				deleteItem(item);
			}
		}
	}
	
	public String getFilename() {
		return this.mFilename;
	}
	
	public void setFilename(String filename) {
		this.mFilename = filename;
	}
	
	public ContentsItem getItemFromId(String id) {
		return getItems().getFromId(id);
	}
	
	public Translations getTitle() {
		return this.mTitle;
	}
	
	public boolean hasTitle() {
		return !this.mTitle.isEmpty();
	}
	
	public Features getFeatures() {
		return this.mFeatures;
	}
	
	public boolean isFirstScreen(ContentsScreen screen) {
		// Uses indexOf, so the test depends on ContentsScreen equality rather than identity.
		return (mScreens.indexOf(screen) == 0);
	}

	public ContentsTitleType getTitleType() {
		String value = this.mFeatures.getValue(TITLE_TYPE);
		ContentsTitleType type = ContentsTitleType.fromString(value);
		// An unknown or missing stored value becomes NO_TITLE.
		return (type != null ? type : ContentsTitleType.NO_TITLE);
	}

	public void setTitleType(ContentsTitleType action) {
		this.mFeatures.setValue(TITLE_TYPE, action.getText());
	}

	public ContentsLaunchAction getLaunchAction() {
		String value = this.mFeatures.getValue(LAUNCH_ACTION);
		return ContentsLaunchAction.fromString(value); 
	}	

	public void setLaunchAction(ContentsLaunchAction action) {
		this.mFeatures.setValue(LAUNCH_ACTION, action.getText());
	}
	
	public ContentsNavigationType getNavigationType() {
		String value = this.mFeatures.getValue(NAVIGATION_TYPE);
		return ContentsNavigationType.fromString(value); 
	}	

	public void setNavigationType(ContentsNavigationType action) {
		this.mFeatures.setValue(NAVIGATION_TYPE, action.getText());
	}

	/**
	 * APP_NAME, CUSTOM_TITLE and SCREEN_TITLE each read a Translations for lang, falling back to
	 * the default, then the first entry. SCREEN_TITLE with a null screen returns null; NO_TITLE
	 * and any other type return "".
	 */
	public String getContentsScreenTitle(ContentsScreen screen, String lang, Translations appNames) {
		String title = null;
		
		switch (getTitleType()) {
			case APP_NAME:
				title = appNames.getStringForLanguageOrDefaultOrFirst(lang);
				break;
			case CUSTOM_TITLE:
				title = getTitle().getStringForLanguageOrDefaultOrFirst(lang);
				break;
			case SCREEN_TITLE:
				if (screen != null)
					title = screen.getTitle().getStringForLanguageOrDefaultOrFirst(lang);
				break;
			default:
				title = "";
				break;
		}
		
		return title;
	}


}

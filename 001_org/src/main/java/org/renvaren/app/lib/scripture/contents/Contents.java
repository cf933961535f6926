/*
 * Holds a contents configuration: a master list of items, the screens that show them, a filename,
 * a translated title and a feature map. Feature values hold display flags, an image resize width
 * and enum choices stored as text, which the typed getters and setters convert back and forth. The
 * constructor seeds defaults, so a new instance reads as having titles, subtitles, the text-size
 * button and image resizing on. Items are shared between the master list and the screens' lists,
 * so deletion goes through deleteItem to clear both. Screen titles come from
 * getContentsScreenTitle, which picks its source by the stored title type.
 */
package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;

public class Contents {

    /*----------------------------------------------------------------------------------------------
     Members
    ----------------------------------------------------------------------------------------------*/

    private final ContentsItems mItems = new ContentsItems();
    /**
     * Each screen keeps its own item list; deleteItem removes an item from every one of them as
     * well as from mItems.
     */
    private final ContentsScreens mScreens = new ContentsScreens();
    /**
     * Starts empty rather than null, but setFilename stores whatever it is given, null included.
     */
    private String mFilename = "";
    private final Translations mTitle = new Translations();
    /**
     * Backing store for every feature-related getter and setter below; enum settings are kept as
     * their getText() strings under TITLE_TYPE, LAUNCH_ACTION and NAVIGATION_TYPE.
     */
    private final Features mFeatures = new Features();

    /*----------------------------------------------------------------------------------------------
     Constants
    ----------------------------------------------------------------------------------------------*/

    public static final String SHOW_TITLES = "show-titles";
    public static final String SHOW_SUBTITLES = "show-subtitles";
    public static final String SHOW_TEXT_SIZE_BUTTON = "show-text-size-button";

    public static final String TITLE_TYPE = "title-type";
    public static final String LAUNCH_ACTION = "launch-action";
    public static final String NAVIGATION_TYPE = "navigation-type";

    public static final String CONTENTS_IMAGES_RESIZE = "contents-images-resize";
    public static final String CONTENTS_IMAGES_RESIZE_WIDTH = "contents-images-resize-width";

    /**
     * Written under CONTENTS_IMAGES_RESIZE_WIDTH by the constructor, so a new Contents reads 400
     * until a caller changes it.
     */
    public static final int DEFAULT_CONTENTS_IMAGE_RESIZE_WIDTH = 400;

    /*----------------------------------------------------------------------------------------------
     Constructors
    ----------------------------------------------------------------------------------------------*/

    public Contents() {
        // Defaults: all three display flags and image resizing are on. No title type is written
        // here, so getTitleType relies on its NO_TITLE fallback until a type is set.
        mFeatures.setBooleanValue(SHOW_TITLES, true);
        mFeatures.setBooleanValue(SHOW_SUBTITLES, true);
        mFeatures.setBooleanValue(SHOW_TEXT_SIZE_BUTTON, true);
        mFeatures.setBooleanValue(CONTENTS_IMAGES_RESIZE, true);
        mFeatures.setIntegerValue(CONTENTS_IMAGES_RESIZE_WIDTH, DEFAULT_CONTENTS_IMAGE_RESIZE_WIDTH);
        // Launch and navigation defaults go through their setters, so they are stored as the enum
        // text that the getters parse back.
        setLaunchAction(ContentsLaunchAction.ALWAYS_SHOW_CONTENTS);
        setNavigationType(ContentsNavigationType.UP_NAVIGATION);
    }

    /*----------------------------------------------------------------------------------------------
     Public Methods
    ----------------------------------------------------------------------------------------------*/

    public ContentsItems getItems() {
        return mItems;
    }

    /**
     * Compares by reference, not equals, so an equal but distinct item is not found; a null
     * argument matches only a null entry.
     */
    public boolean hasItem(ContentsItem item) {
        boolean result = false;
        for (ContentsItem i : mItems) {
            if (i == item) {
                result = true;
                break;
            }
        }
        return result;
    }

    public ContentsScreens getScreens() {
        return mScreens;
    }

    /**
     * Returns null when there are no screens instead of calling get(0) on an empty list.
     */
    public ContentsScreen getFirstScreen() {
        return hasScreen() ? mScreens.get(0) : null;
    }

    public boolean hasScreen() {
        return !mScreens.isEmpty();
    }

    /**
     * True as soon as one screen has items; with no screens the answer is false.
     */
    public boolean hasScreenWithItems() {
        boolean result = false;
        if (hasScreen()) {
            for (ContentsScreen s : mScreens) {
                if (s.hasItems()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Adds a single screen only when there are none at all, so calling it again, or on contents
     * that already have screens, changes nothing.
     */
    public void addHomeScreenIfNotAlready() {
        if (!hasScreen()) {
            // create a screen with the title "Home"
            ContentsScreen s = getScreens().add();
            s.getTitle().add(Translations.DEFAULT, "Home");
        }
    }

    /**
     * Removes the item from every screen's item list first and then from the master list, so no
     * screen keeps referring to an item the contents no longer hold. A null item is ignored.
     */
    public void deleteItem(ContentsItem ci) {

        if (ci != null) {
            for (ContentsScreen scrn : mScreens) {
                scrn.getItems().remove(ci);
            }
            mItems.remove(ci);
        }
    }

    /**
     * A null collection is ignored; each element goes through deleteItem, so it is cleared from
     * the screens too.
     */
    public void deleteItems(ContentsItems cis) {
        if (cis != null) {
            for (ContentsItem ci : cis) {
                deleteItem(ci);
            }
        }
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String s) {
        mFilename = s;
    }

    /**
     * Delegates to the item list's own id lookup.
     */
    public ContentsItem getItemFromId(String id){
        return getItems().getFromId(id);
    }

    public Translations getTitle() {
        return mTitle;
    }

    public boolean hasTitle() { return !mTitle.isEmpty(); }

    public Features getFeatures() {
        return mFeatures;
    }

    /**
     * True only when s sits at index 0; a screen not in the list gives indexOf -1 and so false.
     */
    public boolean isFirstScreen(ContentsScreen s) {
        return (mScreens.indexOf(s) == 0);
    }

    /*----------------------------------------------------------------------------------------------
     Public Methods related to Features
    ----------------------------------------------------------------------------------------------*/

    public ContentsTitleType getTitleType() {
        // The stored text is parsed back to an enum; if parsing gives null, NO_TITLE is returned
        // instead, so callers never get null here.
        String s = mFeatures.getValue(TITLE_TYPE);
        ContentsTitleType type = ContentsTitleType.fromString(s);
        return type != null ? type : ContentsTitleType.NO_TITLE;
    }

    /**
     * Stores the enum's text, not the enum itself; a null argument throws NullPointerException at
     * getText().
     */
    public void setTitleType(ContentsTitleType action) {
        mFeatures.setValue(TITLE_TYPE, action.getText());
    }

    public ContentsLaunchAction getLaunchAction() {
        // Unlike getTitleType, no fallback is applied: whatever fromString gives for the stored
        // text is returned as is.
        String s = mFeatures.getValue(LAUNCH_ACTION);
        return ContentsLaunchAction.fromString(s);
    }

    public void setLaunchAction(ContentsLaunchAction action) {
        mFeatures.setValue(LAUNCH_ACTION, action.getText());
    }

    public ContentsNavigationType getNavigationType() {
        String s = mFeatures.getValue(NAVIGATION_TYPE);
        return ContentsNavigationType.fromString(s);
    }

    public void setNavigationType(ContentsNavigationType action) {
        mFeatures.setValue(NAVIGATION_TYPE, action.getText());
    }

    /*----------------------------------------------------------------------------------------------
     Public Methods related to Titles
    ----------------------------------------------------------------------------------------------*/

    public String getContentsScreenTitle(ContentsScreen screen, String languageCode, Translations appNames) {

        String title = null;
        // Picks the title source from the title type; each translated source is read through
        // getStringForLanguageOrDefaultOrFirst with languageCode.
        switch (getTitleType()) {
            // appNames is read only in this case, so it matters only when the title type is
            // APP_NAME.
            case APP_NAME:
                title = appNames.getStringForLanguageOrDefaultOrFirst(languageCode);
                break;
            case CUSTOM_TITLE:
                title = getTitle().getStringForLanguageOrDefaultOrFirst(languageCode);
                break;
            // With SCREEN_TITLE and a null screen, title stays null, so this case can return null
            // while the default case returns an empty string.
            case SCREEN_TITLE:
                if (screen != null)
                    title = screen.getTitle().getStringForLanguageOrDefaultOrFirst(languageCode);
                break;
            // Any other type, such as the NO_TITLE fallback, gives an empty title.
            default:
                title = "";
                break;
        }

        return title;
    }
}

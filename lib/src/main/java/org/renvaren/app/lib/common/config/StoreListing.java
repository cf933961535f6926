/*
 * Holds one language's app store listing text and the names of its icon, feature graphic and
 * screenshot images. Text fields start as empty strings, and the has* methods use
 * StringUtils.isNotBlank to tell whether each one has been filled in. Screenshots are grouped by
 * device type in an ImageCollections that is prepared with three keys at construction. The count
 * methods walk those groups.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class StoreListing {
    /**
     * These strings are the keys for the screenshot groups. They are added in the constructor and
     * passed to getScreenshotCount.
     */
    public final static String IMAGE_SCREENSHOT_PHONE = "screenshot-phone";
    public final static String IMAGE_SCREENSHOT_TABLET_SEVEN_INCH = "screenshot-tablet-7-inch";
    public final static String IMAGE_SCREENSHOT_TABLET_TEN_INCH = "screenshot-tablet-10-inch";

    private String mLanguage;
    private String mTitle;
    private String mShortDescription;
    private String mFullDescription;
    private String mWhatsNew;
    private String mPromoVideo;
    private ImageCollections mScreenshots;
    private String mIconFilename;
    private String mFeatureGraphicFilename;

    /**
     * The language is stored exactly as given, and StoreListings matches on it with equals. Every
     * other text field starts as "" rather than null.
     */
    public StoreListing(String lang) {
        mLanguage = lang;
        mTitle = "";
        mShortDescription = "";
        mFullDescription = "";
        mWhatsNew = "";
        mPromoVideo = "";

        // The three device-type keys are added up front, and getScreenshotCount later looks groups
        // up by these same strings.
        mScreenshots = new ImageCollections();
        mScreenshots.add(IMAGE_SCREENSHOT_PHONE);
        mScreenshots.add(IMAGE_SCREENSHOT_TABLET_SEVEN_INCH);
        mScreenshots.add(IMAGE_SCREENSHOT_TABLET_TEN_INCH);

        mIconFilename = "";
        mFeatureGraphicFilename = "";
    }
// language
    public String getLanguage() {
        return mLanguage;
    }
    public void setLanguage(String language) {
        mLanguage = language;
    }
// title
    public String getTitle() {
        return mTitle;
    }
    public boolean hasTitle() {
        return StringUtils.isNotBlank(mTitle);
    }
    public void setTitle(String title) {
        mTitle = title;
    }
// short description
    public String getShortDescription() {
        return mShortDescription;
    }
    public boolean hasShortDescription() {
        return StringUtils.isNotBlank(mShortDescription);
    }
    public void setShortDescription(String description) {
        mShortDescription = description;
    }
// full description
    public String getFullDescription() {
        return mFullDescription;
    }
    public boolean hasFullDescription() {
        return StringUtils.isNotBlank(mFullDescription);
    }
    public void setFullDescription(String description) {
        mFullDescription = description;
    }
// promo video
    public String getPromoVideo() {
        return mPromoVideo;
    }
    public boolean hasPromoVideo() {
        return StringUtils.isNotBlank(mPromoVideo);
    }
    public void setPromoVideo(String promoVideo) {
        mPromoVideo = promoVideo;
    }
// icon
    public String getIconFilename() {
        return mIconFilename;
    }
    public void setIconFilename(String iconFilename) {
        mIconFilename = iconFilename;
    }
    public boolean hasIconFilename() {
        return StringUtils.isNotBlank(mIconFilename);
    }
// feature graphic
    public String getFeatureGraphicFilename() {
        return mFeatureGraphicFilename;
    }
    public void setFeatureGraphicFilename(String filename) {
        mFeatureGraphicFilename = filename;
    }
    public boolean hasFeatureGraphicFilename() {
        return StringUtils.isNotBlank(mFeatureGraphicFilename);
    }
// screenshots
    public ImageCollections getScreenshots() {
        return mScreenshots;
    }
    /**
     * Adds up the size of every group the collection iterates over. For example, 2 phone, 3
     * seven-inch and 0 ten-inch screenshots give 5.
     */
    public int getTotalScreenshotCount() {
        int result = 0;
        for (Images images : getScreenshots()) {
            result += images.size();
        }
        return result;
    }
    /**
     * Returns 0 when getImages finds no group for the given key, as well as when the group is
     * empty.
     */
    public int getScreenshotCount(String deviceType) {
        int result = 0;
        Images images = getScreenshots().getImages(deviceType);
        if (images != null) {
            result = images.size();
        }
        return result;
    }
    public boolean hasScreenshot() {
        return mScreenshots.hasImage();
    }
// Whats New (release notes)
    public String getWhatsNew() {
        return mWhatsNew;
    }
    public void setWhatsNew(String whatsNew) {
        mWhatsNew = whatsNew;
    }
    public boolean hasWhatsNew() {
        return StringUtils.isNotBlank(mWhatsNew);
    }
}

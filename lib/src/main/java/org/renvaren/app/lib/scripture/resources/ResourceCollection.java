package org.renvaren.app.lib.scripture.resources;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ResourceCollection {
    private String mId;
    private ResourceType mResourceType;
    private String mCollectionCode;
    private String mLanguage;
    private String mTitle;
    private String mCopyright;
    private String mFilename;
    private ResourceItems mResourceItems;
    private Features mFeatures;
    private Styles mStyles;
    /**
     * Item count used while the items are not loaded; see getItemCount.
     */
    private int mItemCount;

    public static final String CONTENT_STYLE = ".content";
    public static final String TITLE_STYLE = ".title";
    public static final String BLOCK_DISPLAY_MODE = "block-display";

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return StringUtils.isNotBlank(mId);
    }

    public void setId(String id) {
        mId = id;
    }

    public String getCollectionCode() {
        return mCollectionCode;
    }

    public boolean hasCollectionCode() {
        return StringUtils.isNotBlank(mCollectionCode);
    }

    public void setCollectionCode(String collectionCode) {
        mCollectionCode = collectionCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean hasTitle() {
        return StringUtils.isNotBlank(mTitle);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public boolean hasCopyright() {
        return StringUtils.isNotBlank(mCopyright);
    }

    public void setCopyright(String copyright) {
        mCopyright = copyright;
    }

    public Features getFeatures() {
        if (mFeatures == null) {
            mFeatures = new Features();

            // mFeatures is assigned before initFeatures runs because the setters it calls go back
            // through getFeatures. Assigning it afterwards would recurse without end.
            initFeatures();
        }
        return mFeatures;
    }

    private void initFeatures() {
        setBlockDisplayMode(ResourceBlockDisplayMode.DEFAULT);
        setTitleDisplayType(ResourceTitleDisplayType.REFERENCE);
    }

    public ResourceBlockDisplayMode getBlockDisplayMode() {
        String value = getFeatures().getValue(BLOCK_DISPLAY_MODE);
        ResourceBlockDisplayMode result = ResourceBlockDisplayMode.fromString(value);
        // Missing or unknown stored text reads as DEFAULT, so this never returns null.
        return (result != null ? result : ResourceBlockDisplayMode.DEFAULT);
    }

    public void setBlockDisplayMode(ResourceBlockDisplayMode mode) {
        // A null mode is stored as the DEFAULT text.
        String value = (mode != null ? mode.getText() : ResourceBlockDisplayMode.DEFAULT.getText());
        getFeatures().setValue(BLOCK_DISPLAY_MODE, value);
    }

    public ResourceTitleDisplayType getTitleDisplayType() {
        final String KEY = "title-display";
        String value = getFeatures().getValue(KEY);
        ResourceTitleDisplayType result = ResourceTitleDisplayType.fromString(value);
        // Unknown or missing values read as REFERENCE.
        return (result != null ? result : ResourceTitleDisplayType.REFERENCE);
    }

    public void setTitleDisplayType(ResourceTitleDisplayType type) {
        final String KEY = "title-display";
        String value = (type != null ? type.getText() : ResourceTitleDisplayType.REFERENCE.getText());
        getFeatures().setValue(KEY, value);
    }

    public String getTitleDisplayCustom() {
        final String KEY = "title-display-custom";
        // An unset custom title reads as an empty string.
        return getFeatures().getValueOrDefault(KEY, "");
    }

    public void setTitleDisplayCustom(String value) {
        final String KEY = "title-display-custom";
        getFeatures().setValue(KEY, value);
    }

    public String getFilename() {
        return mFilename;
    }

    public boolean hasFilename() {
        return StringUtils.isNotBlank(mFilename);
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public boolean hasLanguage() {
        return StringUtils.isNotBlank(mLanguage);
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public Styles getStyles() {
        if (mStyles == null)
            mStyles = new Styles();
        return mStyles;
    }

    /**
     * Both default styles set only font-family:inherit, so text in them takes the surrounding
     * font.
     */
    public void initStyles() {

        // .title
        {
            final String DEFINITION = "font-family:inherit;";
            final String NAME = "Title";
            getStyles().addStyleIfNotAlready(
                TITLE_STYLE, NAME, DEFINITION);
        }

        // .content
        {
            final String DEFINITION = "font-family:inherit;";
            final String NAME = "Content";
            getStyles().addStyleIfNotAlready(
                CONTENT_STYLE, NAME, DEFINITION);
        }

    }

    public ResourceItems getResourceItems() {
        if (mResourceItems == null)
            mResourceItems = new ResourceItems(getId());

        return mResourceItems;
    }

    public ResourceType getResourceType() {
        if (mResourceType == null) {
            // Cached after the first call. The collection code must be set and non-null before
            // this, since the lookup calls equalsIgnoreCase on it, and a later change to the code
            // is not seen. Codes outside the table give CUSTOM.
            mResourceType = AquiferCollections.getCollectionResourceType(mCollectionCode);
        }
        return mResourceType;
    }

    public boolean hasResourceType() {
        return (getResourceType() != null);
    }

    public int getItemCount() {
        // Once the items list exists, even empty, its size wins over the stored count. For
        // example, a stored count of 40 reads as 0 after getResourceItems creates an empty list.
        return (mResourceItems != null ? mResourceItems.size() : mItemCount);
    }

    public void setItemCount(int value) {
        mItemCount = value;
    }
}

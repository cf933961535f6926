/*
 * Represents one field as a list of features loaded from a query string, plus a list of items
 * created on first use. The first feature serves as the field's name and value, and a
 * "relativepath" feature serves as an integer flag. Adding an item by index also rewrites the
 * first feature's value to the new item count. getAsQueryString passes only the features to
 * PhotoStageUtils, so items do not enter that string.
 */
package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;

public class PhotoStageField {
    private Features mFeatures = new Features();
    private PhotoStageFieldItems mItems;

    public PhotoStageField(String queryString) {
        PhotoStageUtils.addFeaturesFromQueryString(mFeatures, queryString);
    }

    public String getName() {
        // Both getters fall back to an empty string when no feature was parsed, instead of calling
        // get(0) on an empty list.
        return (!mFeatures.isEmpty()) ? mFeatures.get(0).getName() : "";
    }

    public String getValue() {
        return (!mFeatures.isEmpty()) ? mFeatures.get(0).getValue() : "";
    }

    public void setValue(String value) {
        // With no features there is nothing to hold a value, so the call has no effect.
        if (!mFeatures.isEmpty()) {
            mFeatures.get(0).setValue(value);
        }
    }

    public void setValue(int value) {
        setValue(Integer.toString(value));
    }

    public boolean isRelativePath() {
        Feature rel = mFeatures.get("relativepath");
        // A missing feature or a value of 0 or less reads as false; the "1" written by
        // setRelativePath reads as true.
        return (rel != null && rel.getIntegerValue() > 0);
    }

    public void setRelativePath(boolean value) {
        mFeatures.addOrModify("relativepath", value ? "1" : "0");
    }

    public PhotoStageFieldItems getItems() {
        if (mItems == null) {
            mItems = new PhotoStageFieldItems();
        }
        return mItems;
    }

    public boolean hasItems() {
        return (mItems != null && !mItems.isEmpty());
    }

    public PhotoStageFieldItem getItem(int index) {
        return (hasItems()) ? getItems().getItem(index) : null;
    }

    public void setItemValue(int index, String name, String value) {
        PhotoStageFieldItem item = getItem(index);
        if (item != null) {
            item.getFeatures().addOrModify(name, value);
        }
    }

    public void addItem(String queryString) {
        getItems().addItem(queryString);
    }

    /**
     * Example: with two items present, adding one more sets the value to "3"; nothing is written
     * if no feature exists.
     */
    public PhotoStageFieldItem addItem(int index) {
        PhotoStageFieldItem item = new PhotoStageFieldItem(index);
        getItems().add(item);

        // update value count
        setValue(getItems().size());

        return item;
    }

    public void setItems(PhotoStageFieldItems items) {
        mItems = items;
    }

    public String getAsQueryString() {
        return PhotoStageUtils.getAsQueryString(mFeatures);
    }
}

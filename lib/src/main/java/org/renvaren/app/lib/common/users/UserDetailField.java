/*
 * Describes one user detail field: its code, input type, translated title, description and
 * placeholder, length limits, required flag, default value and, for drop-down lists, its list
 * items. init sets the defaults that both constructors rely on. copyFrom copies another field into
 * the Translations objects that init created, so a copy keeps its own Translations objects. List
 * items are created on the first call to getListItems, while hasListItems checks for them without
 * creating any.
 */
package org.renvaren.app.lib.common.users;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class UserDetailField {

    private String mFieldCode;
    private InputType mInputType;

    private Translations mTitle;
    private Translations mDescription;

    private int mMinLength;
    private int mMaxLength;
    private boolean mRequired;

    private UserDetailListItems mListItems;

    private Translations mPlaceholder;
    private boolean mShowPlaceholder;
    private String mDefaultValue;

    public UserDetailField() {

        init();
    }

    public UserDetailField(UserDetailField field) {

        init();
        // init must run first, because copyFrom writes into mTitle, mDescription and mPlaceholder
        // instead of replacing them.
        copyFrom(field);
    }

    public void copyFrom(UserDetailField field) {

        // A null source leaves every value as it was.
        if (field != null) {
            mInputType = field.getInputType();
            mFieldCode = field.getFieldCode();
            mTitle.copyFrom(field.getTitle());
            mDescription.copyFrom(field.getDescription());
            mMaxLength = field.getMaxLength();
            mMinLength = field.getMinLength();
            mRequired = field.isRequired();
            mPlaceholder.copyFrom(field.getPlaceholder());
            mShowPlaceholder = field.isShowPlaceholder();
            mDefaultValue = field.getDefaultValue();

            // If the source has no list items, or an empty list, this field ends up with no list.
            // Otherwise the items are copied into this field's own list, which is created if
            // needed, replacing any items it held.
            if (field.hasListItems()) {
                getListItems().copyFrom(field.getListItems());
            } else {
                mListItems = null;
            }
        }
    }

    private void init() {

        // Together with the Java defaults, a new field is plain text with lengths 0 to 100, is not
        // required, shows no placeholder and has a null default value.
        mInputType = InputType.TEXT;
        mTitle = new Translations();
        mDescription = new Translations();
        mPlaceholder = new Translations();
        mMinLength = 0;
        mMaxLength = 100;
    }

    public Translations getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle.addOrModify(Translations.DEFAULT, title);
    }

    public Translations getDescription() {
        return mDescription;
    }

    public boolean hasDescription() {
        return (mDescription != null && mDescription.hasText() ? true : false);
    }

    public void setDescription(String descr) {
        mDescription.addOrModify(Translations.DEFAULT, descr);
    }

    public String getFieldCode() {
        return mFieldCode;
    }

    public void setFieldCode(String fieldCode) {
        mFieldCode = fieldCode;
    }

    public InputType getInputType() {
        return mInputType;
    }

    public void setInputType(InputType type) {
        mInputType = type;
    }

    public void setInputType(String type) {
        // Blank text, or a code InputType does not know, falls back to TEXT, so the type is never
        // null after this call. For example, "list" gives DROPDOWN_LIST and "select" gives TEXT.
        mInputType = (StringUtils.isNotBlank(type) ? InputType.fromString(type) : null);

        if (mInputType == null)
            mInputType = InputType.TEXT;
    }

    public boolean isRequired() {

        return mRequired;
    }

    public void setRequired(boolean value) {

        mRequired = value;
    }

    public int getMinLength() {
        return mMinLength;
    }

    public void setMinLength(int value) {
        mMinLength = value;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int value) {
        mMaxLength = value;
    }

    public UserDetailListItems getListItems() {
        // The list is created lazily, so calling this on a field without items gives it an empty
        // list, and hasListItems still reports false for that field.
        if (mListItems == null)
            mListItems = new UserDetailListItems();

        return mListItems;
    }

    public boolean hasListItems() {
        return (mListItems != null && !mListItems.isEmpty() ? true : false);
    }

    public UserDetailListItem addListItem(String value) {
        // The item is added with an empty display name, so its translations stay empty and
        // getValueOrDisplayName returns the given value when that value is not blank.
        return getListItems().add(value, "");
    }

    /** The text shown in a drop-down list before an item is chosen. */
    public Translations getPlaceholder() {
        return mPlaceholder;
    }

    public boolean hasPlaceholder() {
        return mPlaceholder.hasText();
    }

    public void setPlaceholder(String placeholder) {
        mPlaceholder.addOrModify(Translations.DEFAULT, placeholder);
    }

    public boolean isShowPlaceholder() {
        return mShowPlaceholder;
    }

    public void setShowPlaceholder(boolean show) {
        mShowPlaceholder = show;
    }

    /** The list item chosen at first when no placeholder is shown. */
    public String getDefaultValue() {
        return mDefaultValue;
    }

    public boolean hasDefaultValue() {
        return StringUtils.isNotBlank(mDefaultValue);
    }

    public void setDefaultValue(String value) {
        mDefaultValue = value;
    }
}

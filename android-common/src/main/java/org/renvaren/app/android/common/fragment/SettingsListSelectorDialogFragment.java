/*
 * Shows a list-type preference setting as HTML in the dialog's web viewer and reports the entry
 * the user picks. The setting is rebuilt from the fragment arguments on each call to
 * getUserPreferenceSetting, which displayContent, getDialogHeight and handleUrlLink all use. The
 * arguments hold either an index into the app definition's preference settings or a title,
 * entries, values and current value. displayContent renders the HTML through the
 * SettingsScreenWriter. A followed link of the form "L-n" is mapped to the n-th value, stored on
 * the setting and passed to the change listener.
 */
package org.renvaren.app.android.common.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;

import org.renvaren.app.android.common.components.OnSettingChangeListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettingType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.SettingsScreenWriter;

public class SettingsListSelectorDialogFragment extends CommonViewerDialogFragment {

    /**
     * Bundle keys shared by both factories; when the index key is present it takes priority over
     * the four detail keys.
     */
    private static final String ARG_SETTING_INDEX = "setting-index";
    private static final String ARG_SETTING_TITLE = "setting-title";
    private static final String ARG_SETTING_ENTRIES = "setting-entries";
    private static final String ARG_SETTING_VALUES = "setting-values";
    private static final String ARG_SETTING_VALUE = "setting-value";

    /**
     * Set only through setChangeListener and not stored in the arguments Bundle, so a recreated
     * fragment starts without it until it is set again.
     */
    private OnSettingChangeListener mChangeListener;

    public SettingsListSelectorDialogFragment() {
    }

    public static SettingsListSelectorDialogFragment newInstance(int settingIndex) {
        SettingsListSelectorDialogFragment f = new SettingsListSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SETTING_INDEX, settingIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * The single settingValue becomes both the default and the current value of the setting built
     * in getUserPreferenceSetting.
     */
    public static SettingsListSelectorDialogFragment newInstance(String settingTitle, String[] settingEntries, String[] settingValues,
                                                                 String settingValue) {
        SettingsListSelectorDialogFragment f = new SettingsListSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SETTING_TITLE, settingTitle);
        args.putStringArray(ARG_SETTING_ENTRIES, settingEntries);
        args.putStringArray(ARG_SETTING_VALUES, settingValues);
        args.putString(ARG_SETTING_VALUE, settingValue);
        f.setArguments(args);
        return f;
    }

    protected void displayContent() {
        // get the current user preference setting
        UserPreferenceSetting prefSetting = getUserPreferenceSetting();
        // get the html from the writer class
        SettingsScreenWriter writer = getDataManager().getSettingsScreenWriter();
        String html = writer.writeListSelector(prefSetting);
        // Scripting is switched on before the HTML is loaded so the page is loaded with it
        // enabled.
        getViewer().enableJavaScript();
        getViewer().loadHtml(html);
    }

    protected int getDialogWidth() {
        int screenWidth = GraphicsUtils.getScreenContentWidth(getActivity());
        // Integer truncation after scaling, e.g. a 1080 px content width gives 972.
        return (int)(screenWidth * .90);
    }

    protected int getDialogHeight() {
        // base height on number of entries
        int entryCount = getUserPreferenceSetting().getEntries().length;
        int screenHeight = GraphicsUtils.getScreenContentHeight(getActivity());
        // Give more vertical room if more entries
        int percentHeight = entryCount > 5 ? 75: 60;
        // Multiplying before dividing keeps precision in integer maths: 8 entries on a 2000 px
        // screen give 2000*75/100 = 1500, while 4 entries give 1200.
        return (screenHeight * percentHeight / 100);
    }

    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    protected String getBodyStyleName() {
        return "body.settings-list";
    }

    /**
     * Three cases: an index argument returns the configured setting from the app definition; other
     * arguments build a fresh LIST setting; no arguments give an empty LIST setting. Only the
     * first case returns an object that outlives the call.
     */
    private UserPreferenceSetting getUserPreferenceSetting() {
        UserPreferenceSetting prefSetting;
        Bundle args = getArguments();
        // if there is a settings index, use userPreferenceSetting from the list
        if (args != null && args.containsKey(ARG_SETTING_INDEX)) {
            int index = args.getInt(ARG_SETTING_INDEX);
            prefSetting = getAppDefinition().getUserPreferenceSettings().get(index);
        }
        // otherwise create a new userPreferenceSetting with the arguments
        else if (args != null) {
            prefSetting = new UserPreferenceSetting();
            prefSetting.setType(UserPreferenceSettingType.LIST);
            prefSetting.setTitle(args.getString(ARG_SETTING_TITLE));
            prefSetting.setEntries(args.getStringArray(ARG_SETTING_ENTRIES));
            prefSetting.setValues(args.getStringArray(ARG_SETTING_VALUES));
            prefSetting.setDefaultValue(args.getString(ARG_SETTING_VALUE));
            prefSetting.setValue(args.getString(ARG_SETTING_VALUE));
        }
        else {
            prefSetting = new UserPreferenceSetting();
            prefSetting.setType(UserPreferenceSettingType.LIST);
        }
        return prefSetting;
    }

    @SuppressLint("CommitPrefEdits")
    protected void handleUrlLink(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        // if it's a list index ("L-1"), retrieve the corresponding "value"
        if (linkText.startsWith("L-")) {
            // The text after "L-" is used as a position in the values array, so "L-2" selects
            // values[2]; links without the prefix are ignored.
            int index = StringUtils.getIntFromString(linkText.substring(2));
            UserPreferenceSetting prefSetting = getUserPreferenceSetting();
            String value = prefSetting.getValues()[index];
            // store the value & publish change
            prefSetting.setValue(value);
            mChangeListener.onSettingSelected(prefSetting);
        }
    }

    public void setChangeListener(OnSettingChangeListener changeListener) {
        mChangeListener = changeListener;
    }
}

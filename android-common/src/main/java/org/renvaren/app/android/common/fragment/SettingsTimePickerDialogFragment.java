/*
 * Lets the user pick a time for a configured preference setting chosen by index. onCreateDialog
 * reads the setting's current value, falls back to its default when blank, and opens the platform
 * TimePickerDialog in the device's 12- or 24-hour style, with this fragment as the callback.
 * onTimeSet stores the chosen time as zero-padded "HH:MM" and notifies a listener. It tries the
 * one set through setChangeListener, then the parent fragment, then the activity. When none of
 * these is a listener, the value is still stored but nobody is told.
 */
package org.renvaren.app.android.common.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.components.OnSettingChangeListener;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.TimeOfDay;

public class SettingsTimePickerDialogFragment extends CommonDialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Only an index is passed, so the setting always comes from the app definition's preference
     * settings list.
     */
    private static final String ARG_SETTING_INDEX = "setting-index";

    private OnSettingChangeListener mChangeListener;

    public static SettingsTimePickerDialogFragment newInstance(int settingIndex) {
        SettingsTimePickerDialogFragment f = new SettingsTimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SETTING_INDEX, settingIndex);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        UserPreferenceSetting prefSetting = getUserPreferenceSetting();
        String timeValue = prefSetting.getValue();
        if (StringUtils.isBlank(timeValue)) {
            timeValue = prefSetting.getDefaultValue();
        }
        // TimeOfDay parses the stored string into the hour and minute handed to the dialog.
        TimeOfDay time = new TimeOfDay(timeValue);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, time.getHour(), time.getMinute(),
                DateFormat.is24HourFormat(getActivity()));
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Do something with the time chosen by the user. Time is always in 24-hour format: 0:00-23:59.
        UserPreferenceSetting prefSetting = getUserPreferenceSetting();
        // Hour and minute are each padded to two digits and joined with a colon, e.g. 7 and 5 give
        // "07:05".
        String timeStr = StringUtils.padWithInitialZeros(hourOfDay, 2) + ":" +
                StringUtils.padWithInitialZeros(minute, 2);
        getUserPreferenceSetting().setValue(timeStr);
        OnSettingChangeListener listener = mChangeListener;
        // Listener precedence: an explicitly set listener wins, otherwise the parent fragment,
        // otherwise the hosting activity.
        if (listener == null && getParentFragment() instanceof OnSettingChangeListener) {
            listener = (OnSettingChangeListener) getParentFragment();
        } else if (listener == null && getActivity() instanceof OnSettingChangeListener) {
            listener = (OnSettingChangeListener) getActivity();
        }
        if (listener != null) {
            listener.onSettingSelected(prefSetting);
        }
    }

    private UserPreferenceSetting getUserPreferenceSetting() {
        UserPreferenceSetting prefSetting = null;
        Bundle args = getArguments();
        if (args != null) {
            // With arguments present but no index key, Bundle.getInt yields 0, so the first
            // configured setting is used.
            int index = args.getInt(ARG_SETTING_INDEX);
            prefSetting = getAppDefinition().getUserPreferenceSettings().get(index);
        }
        return prefSetting;
    }

    public void setChangeListener(OnSettingChangeListener changeListener) {
        mChangeListener = changeListener;
    }
}

/*
 * Renders the setup page that guides the user through enabling this keyboard in device settings,
 * making it the current input method and choosing which keyboards to use. displayContent gathers
 * three flags from the config and the keyboard manager and passes them to the DisplayWriter.
 * onResume calls refreshContent whenever the fragment returns to the foreground, for example after
 * a system screen opened from here is closed. Link presses open the system keyboard settings or
 * picker, or mark keyboards as chosen, save preferences and forward the id to the host activity.
 * The host must implement HomeFragment.OnButtonPressListener.
 */
package org.renvaren.app.android.keyboard.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.fragment.CommonViewerFragment;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.android.keyboard.KeyboardApplication;
import org.renvaren.app.android.keyboard.KeyboardDataManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.writer.DisplayWriter;

/**
 * Fragment that allows the user to set up and/or modify the keyboard app
 */
public class KeyboardSetupFragment extends CommonViewerFragment
{

    /**
     * Set in onAttach from the host activity. It reuses HomeFragment's listener type, so a single
     * activity callback receives button ids from both pages.
     */
    private HomeFragment.OnButtonPressListener mButtonPressListener;

    @Override
    public int getPageMode()
    {
        return 101;
    }

    @Override
    protected void displayContent()
    {
        getKeyboardManager().updateEnabledKeyboards();
        // Both conditions must hold. With no enabled keyboard, the page is told nothing is chosen
        // even when the saved chosen flag is true.
        boolean hasChoosenKeyboard = hasEnabledKeyboard() && getKeyboardAppDefinition().getConfig().isKeyboardChosen();
        // Device state is queried on every render rather than stored, so each refresh reflects the
        // current system settings.
        boolean keyboardEnabled = getKeyboardManager().isThisKeyboardEnabledInDeviceSettings(getAppApplication());
        boolean keyboardIsCurrent = getKeyboardManager().isThisKeyboardChosenAsCurrentInputMethod(getAppApplication());

        DisplayWriter writer = new DisplayWriter(getKeyboardAppDefinition(), ExportType.APP);
        String html = writer.getHtmlForKeyboardSetupPage(hasChoosenKeyboard, keyboardEnabled, keyboardIsCurrent);
        getViewer().enableJavaScript();
        // send html to view
        getViewer().loadHtml(html);
    }

    //region Overrides of Fragment
    @Override
    public void onResume()
    {
        super.onResume();
        refreshContent();
    }
    //endregion

    // region Helper Methods
    private boolean hasEnabledKeyboard()
    {
        return getAppDefinition().getAppConfig().getKeyboards().hasEnabledKeyboard();
    }

    private KeyboardAppDefinition getKeyboardAppDefinition()
    {
        return (KeyboardAppDefinition)getAppDefinition();
    }

    @Override
    protected void handleLinkPressed(String url)
    {
        String id = StringUtils.removePathFromUrl(url);
        // Presses are ignored while detached, since the settings screen is opened from the
        // activity.
        Activity activity = getActivity();
        if (activity != null)
        {
            // Ids not listed in the switch fall through and do nothing.
            switch (id)
            {
                case "enable-keyboard":
                    // User pressed button to enable keyboard
                    getKeyboardManager().showKeyboardSettings(activity);
                    break;
                case "change-keyboard":
                    // User pressed button to change keyboard
                    getKeyboardManager().showKeyboardPicker();
                    break;
                case "choose-keyboards":
                    // User pressed button to choose keyboards
                    getKeyboardAppDefinition().getConfig().setKeyboardChosen(true);
                    getKeyboardDataManager().saveUserPreferences();
                    mButtonPressListener.onButtonPressed(id);
                    break;
            }
        }
    }

    private KeyboardManager getKeyboardManager()
    {
        return getAppApplication().getKeyboardManager();
    }

    private KeyboardDataManager getKeyboardDataManager()
    {
        // The cast requires the running application to be a KeyboardApplication.
        return ((KeyboardApplication)getAppApplication()).getKeyboardDataManager();
    }
    //endregion

    // region Overrides of CommonBaseFragment
    @Override
    protected String getBodyStyleName()
    {
        return "body.setup";
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // Only Activity contexts are checked. A host that does not implement the listener makes
        // attachment fail with a ClassCastException naming that activity.
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;
            try
            {
                mButtonPressListener = (HomeFragment.OnButtonPressListener)activity;
            }
            catch (final ClassCastException e)
            {
                throw new ClassCastException(activity + " must implement OnButtonPressListener");
            }
        }
    }
    //endregion
}

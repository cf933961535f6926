package org.renvaren.app.android.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.OnDialogClosedListener;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Contains the common code used by objects that implement DialogFragments.
 */
public abstract class CommonDialogFragment extends DialogFragment {

    /**
     * Read by subclasses through isDimBackground; defaults to no dimming.
     */
    private boolean mDimBackground = false;
    private Activity mActivity;
    private AppDefinition mApp = null;

    public CommonDialogFragment() {
        // The activity is only known once onAttach runs; until then every accessor that depends on
        // it returns null.
        this.mActivity = null;
    }

    /**
     * Returns the application definition that created this fragment.
     * This is a convenience method for getting items from the app.
     *
     * @return The currently loaded application.
     */
    protected AppDefinition getAppDefinition() {
        CommonBaseApplication app = getAppApplication();
        // The definition is cached on first use once attached; before that null is returned and
        // nothing is cached.
        if (mApp == null && app != null)
            mApp = app.getAppDefinition();
        return mApp;
    }

    /**
     * Returns the application object.
     *
     * @return The application object.
     */
    protected CommonBaseApplication getAppApplication() {
        // Assumes the application object is a CommonBaseApplication; any other application class
        // causes a ClassCastException.
        return mActivity != null ? (CommonBaseApplication) mActivity.getApplicationContext() : null;
    }

    protected CommonDataManager getDataManager() {
        CommonBaseApplication app = getAppApplication();
        return (app != null) ? app.getDataManager() : null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Only an Activity context is kept; other contexts leave mActivity null.
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so a detached fragment does not keep the activity alive.
        mActivity = null;
    }

    /**
     * Return a string having the given key.
     *
     * @param stringID The key for the string to look up.
     * @return The string for the key.
     */
    protected String getString(String stringID) {
        return StringManager.INSTANCE.getString(stringID);
    }

    /**
     * Gets the color parsed from the style's property.
     *
     * @param styleName The name of the style in the configuration.
     * @param propName  The name of the property in the style.
     */
    protected int getStyleColor(String styleName, String propName) {
        // Assumes the fragment is attached; getAppDefinition returns null otherwise and this call
        // fails.
        String colorStr = getAppDefinition().getAppConfig().getStylePropertyColorValue(styleName, propName);
        // A colour string that cannot be parsed gives 0.
        return GraphicsUtils.parseColor(colorStr, 0);
    }

    protected Typeface getTypefaceUsingInterfaceFont(AppDefinition app, String styleName) {
        return getFontManager().getTypefaceUsingInterfaceFont(app, styleName, getContext());
    }

    /**
     * Converts device-independent dp to pixels.
     *
     * @param dips Number of device-independent pixels.
     * @return The equivalent size in pixels.
     */
    protected int dpToPixels(int dips) {
        // Needs to be attached, because the conversion uses the activity.
        return GraphicsUtils.dpToPixels(mActivity, dips);
    }

    public boolean isDimBackground() {
        return mDimBackground;
    }

    /**
     * If set, this causes the dialog to dim the view behind, typically used for a popup.
     *
     * @param dimBackground True or false.
     */
    public void setDimBackground(boolean dimBackground) {
        mDimBackground = dimBackground;
    }

    /**
     * Initializes and customizes a web viewer.
     *
     * @param backgroundColor The background color for the viewer.
     * @return The created view.
     */
    protected WebViewer createWebViewer(int backgroundColor) {
        CommonBaseApplication app = getAppApplication();
        // Returns null when detached; callers must check before using the viewer.
        return (app != null) ? app.createWebViewer(getActivity(), backgroundColor) : null;
    }

    /**
     * Issues an alert.
     *
     * @param message The message to display.
     */
    protected void alertMessage(String message) {
        // Alerts are dropped silently when there is no activity.
        CommonBaseActivity activity = getCommonBaseActivity();
        if (activity != null) {
            activity.alertMessage(message);
        }
    }

    /**
     * Issues an alert.
     *
     * @param alertTitle The title for the alert.
     * @param message    The message to display.
     */
    protected void alertMessage(String alertTitle, String message) {
        CommonBaseActivity activity = getCommonBaseActivity();
        if (activity != null) {
            activity.alertMessage(alertTitle, message);
        }
    }

    /**
     * Issues an alert.
     *
     * @param alertTitle The title for the alert.
     * @param message    The message to display.
     * @param callback   A callback that will be called when the alert is closed.
     */
    protected void alertMessage(String alertTitle, String message, final OnDialogClosedListener callback) {
        CommonBaseActivity activity = getCommonBaseActivity();
        if (activity != null) {
            // The fourth argument is always false for dialogs.
            activity.alertMessage(alertTitle, message, callback, false);
        }
    }

    protected CommonBaseActivity getCommonBaseActivity() {
        // Assumes the host is a CommonBaseActivity; any other activity causes a
        // ClassCastException, and null is returned when detached.
        return (CommonBaseActivity) getActivity();
    }

    protected FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    protected boolean isScreenPortrait() {
        return GraphicsUtils.isScreenPortrait(getActivity());
    }
}

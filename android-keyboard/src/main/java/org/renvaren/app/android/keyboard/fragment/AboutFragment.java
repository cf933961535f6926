/*
 * Builds the keyboard app's about page. displayContent gets the about-box text from the
 * application's data manager, wraps it in HTML with a DisplayWriter in APP export mode and loads
 * it into the inherited viewer. The keyboard app definition is read from the KeyboardApplication
 * once an activity exists and is cached in mApp. getAppDefinition hands that same cached value to
 * the base class.
 */
package org.renvaren.app.android.keyboard.fragment;

import android.app.Activity;

import org.renvaren.app.android.common.fragment.CommonAboutFragment;
import org.renvaren.app.android.keyboard.KeyboardApplication;
import org.renvaren.app.android.keyboard.KeyboardDataManager;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.writer.DisplayWriter;

public class AboutFragment extends CommonAboutFragment
{
    /**
     * Stays null until a call finds an attached activity, so callers made before attachment
     * receive null.
     */
    private KeyboardAppDefinition mApp;

    public static AboutFragment newInstance()
    {
        return new AboutFragment();
    }

    /*
    * Displays the content.
    */
    @Override
    protected void displayContent()
    {
        String displayText = getKeyboardDataManager().getAboutBoxText();
        DisplayWriter writer = new DisplayWriter(getKeyboardAppDefinition(), ExportType.APP);
        String html = writer.getHtmlForAboutBox(displayText);
        // send html to view
        getViewer().loadHtml(html);
    }

    @Override
    protected AppDefinition getAppDefinition() {
        return getKeyboardAppDefinition();
    }

    /**
     * Fills mApp lazily on the first call that has an activity. Once set, it is never re-read, so
     * every later call returns the same definition.
     */
    protected KeyboardAppDefinition getKeyboardAppDefinition()
    {
        Activity activity = getActivity();
        // set the app once it can be obtained from the activity
        if (mApp == null && activity != null)
        {
            KeyboardApplication app = ((KeyboardApplication)getActivity().getApplicationContext());
            mApp = app.getKeyboardAppDefinition();
        }
        return mApp;
    }

    private KeyboardDataManager getKeyboardDataManager()
    {
        Activity activity = getActivity();
        // The activity is dereferenced without a check, so call this only while the fragment is
        // attached.
        KeyboardApplication app = ((KeyboardApplication)activity.getApplicationContext());
        return app.getKeyboardDataManager();
    }
}

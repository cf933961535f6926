/*
 * Shows a page that lists the configured keyboards as checkboxes and toggles a keyboard when its
 * checkbox is tapped. displayContent first asks the keyboard manager to update enabled keyboards,
 * then renders the chooser HTML with JavaScript enabled. Link ids starting with "I-" carry a
 * keyboard index. For these, handleLinkPressed flips that keyboard's enabled flag and adds or
 * removes it in the KeyboardManager to match. It then calls the page's changeCheckbox script, so
 * the checkbox updates without a reload.
 */
package org.renvaren.app.android.keyboard.fragment;

import org.renvaren.app.android.common.fragment.CommonViewerFragment;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.writer.DisplayWriter;

/**
 * Allows the user to choose the keyboards that they want to see in the app
 */
public class KeyboardChooserFragment extends CommonViewerFragment
{

    // region Initialization
    /**
     * The page that this object represents.
     */
    @Override
    public int getPageMode()
    {
        return 102;
    }
    // endregion

    // region Overrides of ViewerFragment
    protected void displayContent()
    {
        // Runs before the HTML is written, so any enabled-state updates the manager makes are in
        // place when the page is built.
        getKeyboardManager().updateEnabledKeyboards();
        DisplayWriter writer = new DisplayWriter(getKeyboardAppDefinition(), ExportType.APP);
        String html = writer.getHtmlForKeyboardChooserPage();
        getViewer().enableJavaScript();
        // send html to view
        getViewer().loadHtml(html);
    }

    @Override
    protected void handleLinkPressed(String url)
    {
        String id = StringUtils.removePathFromUrl(url);
        // For example, a url ending in "I-3" gives the id "I-3", and substring(2) yields "3",
        // which indexes the config's keyboard list. Ids without the prefix are ignored.
        if (id.startsWith("I-"))
        {
            // User pressed checkbox for a keyboard
            int index = StringUtils.getIntFromString(id.substring(2));
            Keyboard keyboard = getKeyboardAppDefinition().getConfig().getKeyboards().get(index);
            // The flag and the manager are changed together, so the config and the KeyboardManager
            // agree on which keyboards are active.
            if (keyboard.isEnabled())
            {
                keyboard.setEnabled(false);
                getKeyboardManager().removeKeyboard(keyboard);
            }
            else
            {
                keyboard.setEnabled(true);
                getKeyboardManager().addKeyboard(keyboard);
            }
            // Read back after the toggle. A keyboard that was just disabled at index 3 produces
            // "changeCheckbox(3, false)".
            String isKeyboardChecked = Boolean.toString(keyboard.isEnabled());
            String javaScriptCall = "changeCheckbox(" + index + ", " + isKeyboardChecked + ")";
            getViewer().runJavaScript(javaScriptCall);
        }
    }

    private KeyboardAppDefinition getKeyboardAppDefinition()
    {
        return (KeyboardAppDefinition)getAppDefinition();
    }

    /**
     * Looked up from the application on each call rather than cached in the fragment.
     */
    private KeyboardManager getKeyboardManager()
    {
        return getAppApplication().getKeyboardManager();
    }
    //endregion

    // region Overrides of CommonBaseFragment
    @Override
    protected String getBodyStyleName()
    {
        return "body.chooser";
    }
    //endregion
}

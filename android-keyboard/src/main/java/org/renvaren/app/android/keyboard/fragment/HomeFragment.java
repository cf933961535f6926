package org.renvaren.app.android.keyboard.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.fragment.CommonViewerFragment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.writer.DisplayWriter;

/**
 * Home page that shows the keyboard app's home HTML and passes button presses to the containing
 * activity.
 */
public class HomeFragment extends CommonViewerFragment
{
    //region Other Variables
    private OnButtonPressListener mButtonPressListener;
    //endregion

    // region Initialization
    /**
     * The page that this object represents.
     */
    @Override
    public int getPageMode()
    {
        // Page mode numbers tell the pages apart: home is 100, setup is 101 and chooser is 102.
        return 100;
    }
    // endregion

    // region Overrides of ViewerFragment
    protected void displayContent()
    {
        DisplayWriter writer = new DisplayWriter(getKeyboardAppDefinition(), ExportType.APP);
        String html = writer.getHtmlForHomePage();
        // JavaScript must be turned on before the page loads, because the page's buttons report
        // presses through links.
        getViewer().enableJavaScript();
        // send html to view
        getViewer().loadHtml(html);
    }

    private KeyboardAppDefinition getKeyboardAppDefinition()
    {
        return (KeyboardAppDefinition)getAppDefinition();
    }

    @Override
    protected void handleLinkPressed(String url)
    {
        // Only the last path segment of the link is compared, so a link such as a/b/setup-keyboard
        // yields setup-keyboard.
        String id = StringUtils.removePathFromUrl(url);
        Activity activity = getActivity();
        if (activity != null)
        {
            // Links with any other id are ignored, and so is every press while the fragment has no
            // activity.
            if (id.equals("setup-keyboard"))
            {
                // User pressed button to set up keyboards
                mButtonPressListener.onButtonPressed(id);
            }
        }
    }
    //endregion

    // region Interface
    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in
     * this fragment to be communicated to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnButtonPressListener
    {
        void onButtonPressed(String id);
    }
    // endregion

    // region Overrides of CommonBaseFragment
    @Override
    protected String getBodyStyleName()
    {
        return "body.home";
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The listener is set only when the context is an Activity, and it stays null otherwise.
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;
            try
            {
                mButtonPressListener = (OnButtonPressListener)activity;
            }
            catch (final ClassCastException e)
            {
                // The exception is thrown again with a message that names the activity, so a
                // missing interface is easy to spot.
                throw new ClassCastException(activity + " must implement OnButtonPressListener");
            }
        }
    }
    //endregion
}

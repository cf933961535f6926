/*
 * Renders the about-box text as HTML in the viewer, under a bottom navigation toolbar, and handles
 * the scripture links in it. While building the HTML, the display writer records each scripture
 * reference in mLinks. A clicked "R-n" link takes entry n from mLinks and opens it in the current
 * book collection. All other links go to the common handler.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.fragment.CommonAboutFragment;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class AboutFragment extends CommonAboutFragment {

    private LinkListener mLinkListener;
    private Links mLinks;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    protected void displayContent() {
        addBottomNavigationToolbar(NavigationMenuItemType.ABOUT);
        String displayText = getReaderDataManager().getAboutBoxText();
        DisplayWriter writer = getReaderDataManager().getDisplayWriter();
        // A fresh Links object is made on every display, so link numbers refer only to the page
        // just loaded.
        mLinks = new Links();
        String html = writer.getHtmlForAboutBox(displayText, mLinks);
        getViewer().loadHtml(html);
    }

    private DataManager getReaderDataManager() {
        ReaderApplication ra = (ReaderApplication)getAppApplication();
        return ra.getReaderDataManager();
    }

    @Override
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("R-")) {
            // "R-3" gives index 3. Text after "R-" that is not an integer makes parseInt throw
            // NumberFormatException.
            int index = Integer.parseInt(linkText.substring(2));
            Reference ref = mLinks.getScriptureReference(index);
            BookCollection bc = getReaderDataManager().getLibrary().getCurrentBookCollection();
            mLinkListener.onReferenceLinkPressed(bc, ref, 0);
        }
        else {
            super.handleLinkPressed(url);
        }
    }

    /**
     * The host activity must implement both LinkListener and the bottom navigation listener; if
     * either is missing, attaching throws ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mLinkListener = (LinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement LinkListener");
            }
            try {
                mBottomNavigationListener = (CommonBaseFragment.OnBottomNavigationMenuListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnBottomNavigationMenuListener");
            }
        }
    }
}

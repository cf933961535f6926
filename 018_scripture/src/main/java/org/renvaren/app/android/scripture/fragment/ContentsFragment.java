/*
 * Shows a contents screen as HTML in a WebViewer and reacts to the links inside it. onCreateView
 * reads the screen id, builds the viewer and renders the screen. The rendering step also stores
 * the resolved ContentsScreen that the link handlers use. A pressed link either plays item audio,
 * re-renders this fragment for another screen, or passes the item to the host activity through
 * OnContentsMenuListener. The host activity must implement that interface; it is captured in
 * onAttach.
 */
package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsDisplayWriter;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;

public class ContentsFragment extends BaseFragment {
    private WebViewer mWebViewer;
    private LinearLayout mLayout;
    /**
     * Refreshed every time the page HTML is built; it is null when the id matches no screen.
     */
    private ContentsScreen mCurrentScreen;
    /**
     * Comes from the "screen-id" argument and is replaced whenever a screen link is followed.
     */
    private String mCurrentScreenId;

    // Container Activity must implement this interface
    private OnContentsMenuListener mCallback = null;

    public interface OnContentsMenuListener {
        void onContentsItemPressed(ContentsItem contentsItem);
        void onContentsPageLoading();
        void onContentsPageLoaded();
    }

    public static ContentsFragment newInstance(String screenId) {
        ContentsFragment f = new ContentsFragment();

        Bundle b = new Bundle();
        b.putString("screen-id", screenId);
        f.setArguments(b);

        return f;
    }

    @Override
    public int getPageMode() {
        return 51;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host may not be captured yet, so the loading notice is sent only when a callback
        // exists.
        if (mCallback != null) {
            mCallback.onContentsPageLoading();
        }

        unlockOrientation();

        Bundle bundle = getArguments();
        if (bundle != null) {
            mCurrentScreenId = bundle.getString("screen-id");
        }

        // Inflate the layout
        mLayout = (LinearLayout)inflater.inflate(R.layout.fragment_contents, container, false);

        // Setup the viewers
        LinearLayout viewerContainer = mLayout.findViewById(R.id.viewerContainer);
        initWebViewerAndDisplay(viewerContainer);

        return mLayout;
    }

    @Override
    public void onDestroyView() {
        if (mWebViewer != null) {
            mWebViewer.release();
            mWebViewer = null;
        }

        super.onDestroyView();
    }

    private WebViewer getViewer() {
        return mWebViewer;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewerAndDisplay(LinearLayout view) {
        // Instantiate the web view that will show the contents
        mWebViewer = createWebViewer(getBackgroundColor());
        // Index 0 places the web view ahead of any children the layout already holds.
        view.addView(mWebViewer, 0);

        // Configure the view
        mWebViewer.disableOverScroll();
        mWebViewer.enableJavaScript();
        WebViewerListener listener = new WebViewerListener() {
            @Override
            public void onPageLoadingFinished() {
                // This relies on onAttach having set mCallback before the page finishes loading.
                mCallback.onContentsPageLoaded();
            }

            @Override
            public void onLinkPressed(String url) {
                handleLinkPressed(url);
            }
        };
        mWebViewer.addListener(listener);

        // Include the bottom navigation toolbar, if enabled
        String screenId = mCurrentScreenId;
        // Don't pass the current screen ID if it isn't an item in the menu.
        if (!getLibrary().getConfig().getBottomNavigationItems().hasItem(
                NavigationMenuItemType.CONTENTS, screenId)) {
            screenId = null;
        }
        addBottomNavigationToolbar(NavigationMenuItemType.CONTENTS, screenId);

        // Display the contents in the viewer
        displayPageInViewer();
    }

    /**
     * Link names carry a prefix and an item index. For example, "I-3" opens item 3 of the current
     * screen and "A-3" plays its audio. Links with any other prefix are ignored.
     */
    private void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("I-")) {
            linkText = linkText.substring(2);
            int linkIndex = StringUtils.getIntFromString(linkText);
            moveToContentsItem(linkIndex);
        } else if (linkText.startsWith("A-")) {
            linkText = linkText.substring(2);
            int linkIndex = StringUtils.getIntFromString(linkText);
            playAudioForContentsItem(linkIndex);
        }
    }

    private void playAudioForContentsItem(int linkIndex) {
        ContentsItem item = mCurrentScreen.getItems().get(linkIndex);
        if (item != null) {
            // Picks the audio file for the current interface language, falling back to the default
            // entry or the first one.
            String audioFilename = item.getAudio().getStringForLanguageOrDefaultOrFirst(
                    getLibrary().getConfig().getCurrentInterfaceLanguage().getCode());

            AppMediaPlayer player = new AppMediaPlayer(getAppApplication());
            player.addMediaFromAssets(getAssets(), audioFilename);
            // The asset starts playing only after the asynchronous prepare has completed.
            player.setOnPreparedListener(mp -> player.start() );
            player.prepareAsync();
        }
    }

    private void moveToContentsItem(int itemIndex) {
        ContentsItem item = mCurrentScreen.getItems().get(itemIndex);
        if (item != null) {
            // Links to references and to other targets are handed to the host activity. Links to
            // screens are handled here, inside this fragment.
            switch(item.getLinkType()) {
                case LINK_TO_REFERENCE:
                    moveToReference(item);
                    break;
                case LINK_TO_SCREEN:
                    String targetId = item.getLinkTarget();
                    moveToScreen(targetId);
                    break;
                case LINK_TO_OTHER:
                    moveToOtherLink(item);
                    break;
            }
        }
    }

    private void moveToReference(ContentsItem item) {
        mCallback.onContentsItemPressed(item);
    }

    private void moveToOtherLink(ContentsItem item) {
        mCallback.onContentsItemPressed(item);
    }

    private void moveToScreen(String screenId) {
        mCurrentScreenId = screenId;
        // The mode and the new screen id are pushed onto the page stack before the page is
        // re-rendered.
        getPageStack().push(getPageMode(), mCurrentScreenId);

        displayPageInViewer();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            try {
                mCallback = (OnContentsMenuListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnContentsMenuListener");
            }
        }
    }

    /**
     * Builds the HTML first, because that step also updates mCurrentScreen. After onDestroyView
     * the viewer is null, so nothing is loaded.
     */
    private void displayPageInViewer() {
        String html = getHtmlForCurrentScreen();

        WebViewer viewer = getViewer();
        if (viewer != null) {
            viewer.loadHtml(html);
        }
    }

    public ContentsScreen getCurrentScreen() {
        return mCurrentScreen;
    }

    private String getHtmlForCurrentScreen() {
        String html = "";

        // Resolving the screen from its id is the only place mCurrentScreen changes. An unknown id
        // gives an empty page.
        mCurrentScreen = getLibrary().getContents().getScreens().getFromId(mCurrentScreenId);
        if (mCurrentScreen != null) {
            ContentsDisplayWriter writer = getDataManager().getContentsDisplayWriter();

            // Make sure we have the latest quiz status info from the local database.
            ReaderApplication application = getReaderApplication();
            // Quiz status is read again before each render, so the HTML reflects the stored state.
            application.getQuizManager().readQuizInfoFromLocalDatabase();

            // Give the writer the code that checks for file existence in the assets.
            ContentsDisplayWriter.ContentsDisplayCallback callback = new ContentsDisplayWriter.ContentsDisplayCallback() {
                @Override
                public boolean fileExists(String filename) {
                    return getAppApplication().isFileInAssets(filename);
                }
            };
            writer.setCallback(callback);

            html = writer.getHtmlForContentsScreen(mCurrentScreen);
        }

        return html;
    }

    public void updateColorTheme() {
        // Update the background color of whole contents pages
        int color = getBackgroundColor();
        // mLayout is set in onCreateView, so this must not be called before the view exists.
        mLayout.setBackgroundColor(color);

        // Update the bottom navigation toolbar
        updateBottomNavigationToolbarColors();

        // Update the background color of the viewer
        displayPageInViewer();
    }

    @Override
    protected int getBackgroundColor() {
        // White is the fallback when the configured viewer background cannot be parsed.
        return GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
    }

    public void updateFontSize() {
        // Font size lives in the generated HTML, so the whole page is rendered again.
        displayPageInViewer();
    }

    @Override
    protected LinearLayout getBottomToolbarsView() {
        return mLayout.findViewById(R.id.bottomToolbars);
    }

    @Override
    protected LinearLayout getLayout() {
        return mLayout;
    }
}

/*
 * Shows a contents screen, chosen by screen id, as an HTML page in a web viewer. Links in the page
 * encode actions by prefix: "I-" for an item index, "A-" for item audio, "F-" for a feed item and
 * "FEED-" for a whole feed. Moving to another screen stays inside the fragment: it replaces the
 * current screen id, pushes it on the page stack and reloads the same viewer. References, other
 * links and feed items go to the host activity through OnContentsMenuListener, which that activity
 * must implement. Before each render, the screen's empty feeds are loaded and their image
 * filenames handed to the writer.
 */
package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.feed.FeedDataManager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsDisplayWriter;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.contents.LinkType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsFragment extends BaseFragment {

    private LinearLayout mLayout;
    private WebViewer mWebViewer;
    /**
     * Set from the screen id each time the HTML is built; null when that id matches no screen.
     */
    private ContentsScreen mCurrentScreen;
    /**
     * Comes from the "screen-id" argument and is replaced when a screen link is followed.
     */
    private String mCurrentScreenId;
    private OnContentsMenuListener mCallback = null;

    /**
     * The id is stored under "screen-id" and read back in onCreateView.
     */
    public static ContentsFragment newInstance(String screenId) {
        ContentsFragment f = new ContentsFragment();
        Bundle args = new Bundle();
        args.putString("screen-id", screenId);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getPageMode() {
        return 51;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity is told that loading has started before the view is built;
        // onContentsPageLoaded follows when the viewer finishes.
        if (mCallback != null) {
            mCallback.onContentsPageLoading();
        }

        unlockOrientation();

        Bundle args = getArguments();
        if (args != null) {
            mCurrentScreenId = args.getString("screen-id");
        }

        // The layout is inflated without attaching; the viewer is then inserted at index 0 of
        // viewerContainer.
        mLayout = (LinearLayout)inflater.inflate(R.layout.fragment_contents, container, false);
        initLeftAndRightInsets(mLayout);
        LinearLayout viewerContainer = (LinearLayout) mLayout.findViewById(R.id.viewerContainer);
        initWebViewerAndDisplay(viewerContainer);

        return mLayout;
    }

    @Override
    public void onDestroyView() {
        // Nulling the viewer makes getViewer return null afterwards, so displayPageInViewer then
        // skips loading.
        if (mWebViewer != null) {
            mWebViewer.release();
            mWebViewer = null;
        }
        super.onDestroyView();
    }

    private WebViewer getViewer() {
        return mWebViewer;
    }

    /**
     * The host activity implements this. Loading and loaded bracket each page, reference and other
     * links arrive as items, and feed items arrive as a feed id plus an index.
     */
    public interface OnContentsMenuListener {
        void onContentsPageLoading();
        void onContentsPageLoaded();
        void onContentsItemPressed(ContentsItem item);
        void onContentsFeedItemPressed(String feedId, int itemIndex);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewerAndDisplay(LinearLayout view) {
        mWebViewer = createWebViewer(getBackgroundColor());
        view.addView(mWebViewer, 0);

        mWebViewer.disableOverScroll();
        mWebViewer.enableJavaScript();
        mWebViewer.setEmbeddedYouTubeVideos(true);

        WebViewerListener webViewerListener = new WebViewerListener() {
            @Override
            public void onPageLoadingFinished() {
                // isAdded and the null check skip notifying when loading finishes after the
                // fragment has been detached.
                boolean canNotify = isAdded() && mCallback != null;
                if (canNotify) {
                    mCallback.onContentsPageLoaded();
                }
            }
            @Override
            public void onLinkPressed(String url) {
                handleLinkPressed(url);
            }
        };
        mWebViewer.addListener(webViewerListener);

        // determine which bottom navigation menu item has been selected
        String toolbarSelectedIndicator = mCurrentScreenId;
        NavigationMenuItemType type = NavigationMenuItemType.CONTENTS;
        // If this screen id is not a CONTENTS item in the bottom navigation, null is passed so no
        // item appears selected.
        if (!getLibrary().getConfig().getBottomNavigationItems().hasItem(type, mCurrentScreenId)) {
            toolbarSelectedIndicator = null;
        }

        addBottomNavigationToolbar(type, toolbarSelectedIndicator);
        displayPageInViewer();
    }

    private void handleLinkPressed(String path) {
        String linkText = StringUtils.removePathFromUrl(path);

        // For example, "I-3" follows item 3, "A-3" plays item 3's audio, "F-news-2" opens item 2
        // of feed "news", and "FEED-news" builds a temporary item targeting feed "news" for the
        // activity. "FEED-" never matches "F-" because its second character is 'E'. Any other link
        // text is ignored.
        if (linkText.startsWith("I-")) {
            linkText = linkText.substring(2);
            int linkIndex = StringUtils.getIntFromString(linkText);
            moveToContentsItem(linkIndex);

        } else if (linkText.startsWith("A-")) {
            linkText = linkText.substring(2);
            int linkIndex = StringUtils.getIntFromString(linkText);
            playAudioForContentsItem(linkIndex);

        } else if (linkText.startsWith("F-")) {
            linkText = linkText.substring(2);
            handleFeedItemPressed(linkText);

        } else if (linkText.startsWith("FEED-")) {
            String feedId = linkText.substring(5);

            ContentsItem item = new ContentsItem(feedId);
            item.setLinkLocation(LinkLocation.FEED);
            item.setLinkType(LinkType.LINK_TO_OTHER);
            item.setLinkTarget(feedId);

            moveToOtherLink(item);
        }
    }

    private void handleFeedItemPressed(String linkText) {
        String feedId = "";
        boolean valid = true;
        int itemIndex = -1;

        // the link text has the form "<feedId>-<itemIndex>"
        int hPos = linkText.lastIndexOf('-');
        // Splitting at the last hyphen lets feed ids contain hyphens: "my-feed-2" gives feed
        // "my-feed" and index 2. A hyphen at the start or end, or a negative index, makes the link
        // invalid, and it is ignored.
        if (hPos > 0 && hPos < linkText.length()-1) {
            feedId = linkText.substring(0, hPos);
            String itemIndexStr = linkText.substring(hPos + 1);
            itemIndex = StringUtils.getIntFromString(itemIndexStr);
            if (itemIndex < 0) {
                valid = false;
            }
        } else {
            valid = false;
        }

        if (valid) {
            moveToFeedItem(feedId, itemIndex);
        }
    }

    private void moveToFeedItem(String feedId, int itemIndex) {
        if (mCallback != null) {
            mCallback.onContentsFeedItemPressed(feedId, itemIndex);
        }
    }

    private void playAudioForContentsItem(int linkIndex) {
        // Unknown indexes return null and do nothing. The file is chosen for the current interface
        // language, else the default, else the first. Each press creates a new player, which
        // starts once asynchronous preparation completes.
        ContentsItem item = mCurrentScreen.getItemFromIndex(linkIndex);
        if (item != null) {
            String lang = getLibrary().getConfig().getCurrentInterfaceLanguage().getCode();
            String audioFilename = item.getAudio().getStringForLanguageOrDefaultOrFirst(lang);

            AppMediaPlayer player = new AppMediaPlayer(getAppApplication());
            player.addMediaFromAssets(getAssets(), audioFilename);

            player.setOnPreparedListener(mediaPlayer -> player.start());
            player.prepareAsync();
        }
    }

    private void moveToContentsItem(int itemIndex) {
        ContentsItem item = mCurrentScreen.getItemFromIndex(itemIndex);
        if (item != null) {
            // Reference and other links go to the activity, and screen links are handled here; any
            // other link type does nothing.
            switch (item.getLinkType()) {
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
        boolean canNotify = isAdded() && mCallback != null;
        if (canNotify) {
            mCallback.onContentsItemPressed(item);
        }
    }

    private void moveToOtherLink(ContentsItem item) {
        boolean canNotify = isAdded() && mCallback != null;
        if (canNotify) {
            mCallback.onContentsItemPressed(item);
        }
    }

    private void moveToScreen(String screenId) {
        mCurrentScreenId = screenId;
        // Pushes the same page mode that getPageMode returns, together with the new screen id.
        getPageStack().push(51, screenId);
        displayPageInViewer();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (OnContentsMenuListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnContentsMenuListener");
            }
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach so late viewer callbacks skip notifying.
        mCallback = null;
        super.onDetach();
    }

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
        // The screen is looked up on every render; an unknown id leaves the HTML empty. Quiz info
        // is reread from the local database before each write, and the callback lets the writer
        // check whether a file exists in the assets.
        mCurrentScreen = getLibrary().getContents().getScreens().getFromId(mCurrentScreenId);
        if (mCurrentScreen != null) {
            ContentsDisplayWriter writer = getDataManager().getContentsDisplayWriter();
            initFeedsIfRequired(writer);
            ReaderApplication readerApplication = getReaderApplication();
            readerApplication.getQuizManager().readQuizInfoFromLocalDatabase();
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

    private void initFeedsIfRequired(ContentsDisplayWriter writer) {
        // Feeds are prepared only for screens that contain a feed.
        if (mCurrentScreen.hasFeed()) {
            loadFeeds(mCurrentScreen);
            List<String> imageFilenames = collectFeedImageFilenames(mCurrentScreen);
            writer.setFeedImageFilenames(imageFilenames);
        }
    }

    /**
     * Only feeds that are still empty are read from file, and unknown feed ids are skipped. The
     * feed manager is fetched once, and only if some feed needs loading.
     */
    private void loadFeeds(ContentsScreen screen) {
        FeedDataManager feedManager = null;
        AppLibrary library = getLibrary();
        for (ContentsItem item : screen.getItems()) {
            if (item.getItemType().isFeed()) {
                Feed feed = library.getFeeds().getFromId(item.getLinkTarget());
                if (feed != null && feed.isEmpty()) {
                    if (feedManager == null) {
                        feedManager = getDataManager().getFeedDataManager();
                    }
                    feedManager.loadFeedFromFile(feed);
                }
            }
        }
    }

    /**
     * The image filenames of every feed item on the screen are joined in item order; duplicates
     * are kept.
     */
    private List<String> collectFeedImageFilenames(ContentsScreen screen) {
        List<String> imageFilenames = new ArrayList<>();
        FeedDataManager feedDataManager = getDataManager().getFeedDataManager();

        for (ContentsItem item : screen.getItems()) {
            if (item.getItemType().isFeed()) {
                Feed feed = getLibrary().getFeeds().getFromId(item.getLinkTarget());
                if (feed != null) {
                    List<String> feedImageFilenames = feedDataManager.getImageFilenamesForFeed(feed);
                    imageFilenames.addAll(feedImageFilenames);
                }
            }
        }

        return imageFilenames;
    }

    /**
     * The layout background and toolbar colours are updated, then the page is rendered again.
     */
    public void updateColorTheme() {
        int color = getBackgroundColor();
        mLayout.setBackgroundColor(color);

        updateBottomNavigationToolbarColors();
        displayPageInViewer();
    }

    @Override
    protected int getBackgroundColor() {
        // -1 is the fallback colour handed to parseColor; as an ARGB int, it is opaque white.
        return GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), -1);
    }

    /**
     * Changing the font size only re-renders the page.
     */
    public void updateFontSize() {
        displayPageInViewer();
    }

    @Override
    protected LinearLayout getBottomToolbarsView() {
        // Depends on mLayout having been set in onCreateView.
        return (LinearLayout) mLayout.findViewById(R.id.bottomToolbars);
    }

    @Override
    protected LinearLayout getLayout() {
        return mLayout;
    }
}

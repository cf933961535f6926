package org.renvaren.app.android.common.feed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.android.common.fragment.CommonViewerFragment;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Viewer for feeds and feed items.
 */
public class FeedFragment extends CommonViewerFragment {

    /**
     * Set by displayFeed from the "id" argument; stays null if no arguments were given, and every
     * display path then does nothing.
     */
    private Feed mFeed;
    /**
     * Null means the whole feed is shown; set either from the "item-index" argument or when an
     * "F-" link is pressed.
     */
    private FeedItem mFeedItem;
    private static final String LOG_TAG_FEED = "AB-FeedFragment";

    /**
     * Instantiates a new fragment for viewing a feed or feed items within it.
     * @param feedId The id of the feed to be viewed.
     * @param itemIndex The index of the feed item to be viewed, or -1 for all.
     * @return A fragment that can be added to the activity's contentLayout.
     */
    public static FeedFragment newInstance(String feedId, int itemIndex) {
        // Arguments go in a Bundle rather than fields so they survive the fragment being recreated
        // by the system.
        FeedFragment f = new FeedFragment();

        Bundle args = new Bundle();
        args.putString("id", feedId);
        args.putInt("item-index", itemIndex);
        f.setArguments(args);

        return f;
    }

    // Page mode for feeds
    @Override
    public int getPageMode() { return 9; }

    @Override
    protected void displayContent() {
        displayFeed();
    }

    private void displayFeed() {
        Bundle args = getArguments();
        if (args != null) {
            String feedId = args.getString("id");
            // An id that matches no feed leaves mFeed null, and nothing is shown.
            mFeed = getAppDefinition().getFeeds().getFromId(feedId);
            int itemIndex = args.getInt("item-index");
            // The bounds check lets -1 (or any out-of-range index) fall through to showing the
            // whole feed.
            if (mFeed != null && itemIndex >= 0 && itemIndex < mFeed.getItems().size())
                    mFeedItem = mFeed.getItems().get(itemIndex);
        }
        if (mFeed != null) {
            // The toolbar is added before the content is shown, and only when the feed exists.
            addBottomNavigationToolbar(NavigationMenuItemType.FEED, mFeed.getId());
            // If we are viewing an item, show the item; otherwise show the whole feed.
            if (mFeedItem != null) {
                displayFeedItemInViewer();
            } else {
                updateFeed();
            }
        }
    }

    /**
     * Updates the contents of the viewer with the latest feed.
     * If the device has an Internet connection, reads the feed asynchronously and displays
     * it after download. Displays the feed initially from memory
     * or the local storage copies.
     */
    private void updateFeed() {
        FeedDataManager feedManager = getFeedManager();
        // An empty feed is filled from the stored copy first so something shows before any
        // download finishes.
        if (mFeed.isEmpty()) {
            loadAndDisplayPreviouslyFetchedFeed(mFeed);
        } else {
            displayFeedInViewer(mFeed);
        }
        // The cached view above is shown even offline; the network read only replaces it when it
        // succeeds.
        if (FileManager.isConnectedToInternet(getContext())) {
            readLatestFeed(feedManager);
        }
    }

    /**
     * Reads the latest feed.
     * @param feedManager Manager for the feed.
     */
    private void readLatestFeed(FeedDataManager feedManager) {
        // Each callback receives the feed it was called with, which may differ from mFeed, so the
        // branches test that object rather than the field.
        FeedListener listener = new FeedListener() {
            public void onSuccess(Feed feed, String xmlStr) {
                // We successfully read a new version. Display it.
                displayFeedInViewer(feed);
            }
            public void onNotModified(Feed feed) {
                // A not-modified or failed read of an empty feed still needs the stored copy
                // loaded, otherwise the viewer would keep showing an empty feed.
                if (feed.isEmpty())
                    loadAndDisplayPreviouslyFetchedFeed(feed);
                else
                    log("Feed unchanged - already displayed");
            }
            public void onFailure(Feed feed, String exceptionMsg) {
                if (feed.isEmpty())
                    loadAndDisplayPreviouslyFetchedFeed(feed);
                else
                    log("Feed refresh failed, already showing cached content: " + exceptionMsg);
            }
            public void log(String message) { Log.i(LOG_TAG_FEED, message); }
        };
        feedManager.readFeed(mFeed, listener);
    }

    /**
     * Loads from memory or storage.
     * @param feed The feed.
     */
    private void loadAndDisplayPreviouslyFetchedFeed(Feed feed) {
        // Only an empty feed is reloaded from file, so a feed already in memory is never
        // overwritten by an older stored copy.
        if (feed.isEmpty()) {
            getFeedManager().loadFeedFromFile(feed);
        } else {
            Log.i(LOG_TAG_FEED, "Using feed already loaded");
        }
        displayFeedInViewer(feed);
    }

    @NotNull
    private FeedDataManager getFeedManager() {
        return getDataManager().getFeedDataManager();
    }

    private void displayFeedInViewer(Feed feed) {
        String sHtml = getFeedManager().getHtmlForFeed(feed);
        loadHtmlInViewer(sHtml);
    }

    private void displayFeedItemInViewer() {
        String sHtml = getFeedManager().getHtmlForFeedItem(mFeed, mFeedItem);
        loadHtmlInViewer(sHtml);
    }

    public void updateFontSize() { refreshDisplayedFeed(); }

    @Override
    public void updateColorTheme() {
        if (getView() != null)
            getView().setBackgroundColor(getBackgroundColor());
        if (getContainerLayout() != null)
            getContainerLayout().setBackgroundColor(getBackgroundColor());
        if (hasViewer())
            getViewer().setBackgroundColor(getBackgroundColor());
        updateBottomNavigationToolbarColors();
        refreshDisplayedFeed();
    }

    private void refreshDisplayedFeed() {
        // Redisplays whatever is on screen; an empty feed with no item is skipped because there
        // would be nothing to draw.
        if (mFeed != null && mFeedItem != null) {
            displayFeedItemInViewer();
        } else if (mFeed != null && !mFeed.isEmpty()) {
            displayFeedInViewer(mFeed);
        }
    }

    private void loadHtmlInViewer(String sHtml) {
        WebViewer viewer = getViewer();
        if (viewer != null) {
            // JavaScript is enabled on every load, before the HTML is handed to the viewer.
            viewer.enableJavaScript();
            viewer.loadHtml(sHtml);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Give the attaching activity a chance to listen for bottom navigation menu events.
            try {
                // The activity must implement the listener; attaching to one that does not is
                // turned into an exception naming the missing interface.
                mBottomNavigationListener = (CommonBaseFragment.OnBottomNavigationMenuListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnBottomNavigationMenuListener");
            }
        }
    }

    @Override
    protected void handleLinkPressed(String link) {
        String linkText = StringUtils.removePathFromUrl(link);
        // "F-n" links are 1-based: "F-3" opens the third item, index 2.
        if (linkText.startsWith("F-")) {
            // A non-numeric suffix makes parseInt throw; only the upper bound is checked, so "F-0"
            // would ask for index -1.
            int itemNumber = Integer.parseInt(linkText.substring(2));
            if (itemNumber <= mFeed.getItems().size()) {
                mFeedItem = mFeed.getItems().get(itemNumber - 1);
                // Items with encoded content open in the viewer and go on the page stack with page
                // mode 9; others open their link outside.
                if (mFeedItem.hasContentEncoded()) {
                    getPageStack().push(9, mFeedItem.getId());
                    displayFeedItemInViewer();
                } else {
                    String url = mFeedItem.getLink();
                    showWebPageOrComposeEmail(url);
                }
            }
        } else if (linkText.equals("FEED-website")) {
            // Relies on mFeedItem having been set, so this link only works while an item is
            // displayed.
            String url = mFeedItem.getLink();
            showWebPageOrComposeEmail(url);
        } else {
            showWebPageOrComposeEmail(link);
        }
    }
}

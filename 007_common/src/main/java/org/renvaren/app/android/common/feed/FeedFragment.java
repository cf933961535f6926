/*
 * Shows either a whole feed or a single feed item as HTML in the shared web viewer. The feed id
 * and item index come from the fragment arguments. A valid index shows that item directly.
 * Otherwise the feed is refreshed from the network when online, or taken from memory or a saved
 * file when offline. Link taps inside the rendered feed select items by number or open external
 * pages.
 */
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

public class FeedFragment extends CommonViewerFragment {
    private static final String LOG_TAG_FEED = "AB-FeedFragment";
    private Feed mFeed;
    private FeedItem mFeedItem;

    public static FeedFragment newInstance(String feedId, int feedItemIndex) {
        FeedFragment f = new FeedFragment();

        Bundle args = new Bundle();
        args.putString("id", feedId);
        args.putInt("item-index", feedItemIndex);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getPageMode() {
        // Page mode 9 is also the value pushed onto the page stack when an item is opened from the
        // feed list.
        return 9;
    }

    @Override
    protected void displayContent() {
        displayFeed();
    }

    private void displayFeed() {
        Bundle args = getArguments();
        if (args != null) {
            String feedId = args.getString("id");
            mFeed = getAppDefinition().getFeeds().getFromId(feedId);
            int itemIndex = args.getInt("item-index");
            // An index outside the item list leaves mFeedItem null, so the whole feed is shown
            // instead.
            if (mFeed != null && itemIndex >= 0 && itemIndex < mFeed.getItems().size()) {
                mFeedItem = mFeed.getItems().get(itemIndex);
            }
        }

        if (mFeed != null) {
            // The toolbar is added only when the id matches a known feed. An unknown id shows
            // nothing.
            addBottomNavigationToolbar(NavigationMenuItemType.FEED, mFeed.getId());

            if (mFeedItem != null) {
                displayFeedItemInViewer();
            } else {
                updateFeed();
            }

        }
    }

    private void updateFeed() {
        FeedDataManager feedManager = getFeedManager();
        if (FileManager.isConnectedToInternet(getContext())) {
            readLatestFeed(feedManager);
        } else {
            loadAndDisplayPreviouslyFetchedFeed(mFeed);
        }
    }

    private void readLatestFeed(@NotNull FeedDataManager feedManager) {
        FeedListener feedListener = new FeedListener() {
            @Override
            public void onSuccess(Feed feed, String feedXml) {
                displayFeedInViewer(feed);
            }

            @Override
            public void onNotModified(Feed feed) {
                loadAndDisplayPreviouslyFetchedFeed(feed);
            }

            @Override
            public void onFailure(Feed feed, String errorMessage) {
                loadAndDisplayPreviouslyFetchedFeed(feed);
            }

            public void log(String msg) {
                Log.i(LOG_TAG_FEED, msg);
            }
        };
        feedManager.readFeed(mFeed, feedListener);
    }

    private void loadAndDisplayPreviouslyFetchedFeed(Feed feed) {
        // Reads the saved file only when the in-memory feed has no content, and otherwise reuses
        // what is already loaded.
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
        String html = getFeedManager().getHtmlForFeed(feed);
        loadHtmlInViewer(html);
    }

    private void displayFeedItemInViewer() {
        String html = getFeedManager().getHtmlForFeedItem(mFeed, mFeedItem);
        loadHtmlInViewer(html);

    }

    public void updateFontSize() {
        refreshDisplayedFeed();
    }

    public void updateColorTheme() {
        if (getView() != null) {
            getView().setBackgroundColor(getBackgroundColor());
        }
        if (getContainerLayout() != null) {
            getContainerLayout().setBackgroundColor(getBackgroundColor());
        }
        if (hasViewer()) {
            getViewer().setBackgroundColor(getBackgroundColor());
        }
        updateBottomNavigationToolbarColors();

        refreshDisplayedFeed();
    }

    private void refreshDisplayedFeed() {
        // Rebuilds and reloads the HTML for whatever is current. An empty feed with no item
        // selected is left as it is.
        if (mFeed != null && mFeedItem != null) {
            displayFeedItemInViewer();
        } else if (mFeed != null && !mFeed.isEmpty()) {
            displayFeedInViewer(mFeed);
        }
    }

    private void loadHtmlInViewer(String html) {
        WebViewer viewer = getViewer();
        viewer.enableJavaScript();
        viewer.loadHtml(html);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity ourActivity = (Activity) context;
            try {
                // The activity must implement the bottom navigation listener; any other activity
                // makes attach fail with a ClassCastException.
                mBottomNavigationListener = (CommonBaseFragment.OnBottomNavigationMenuListener) ourActivity;
            } catch (ClassCastException e) {
                throw new ClassCastException(ourActivity + " must implement OnBottomNavigationMenuListener");
            }
        }
    }

    @Override
    protected void handleLinkPressed(String url) {
        String feedItemIndexStr = StringUtils.removePathFromUrl(url);
        if (feedItemIndexStr.startsWith("F-")) {
            // Numbers in the link start at 1. For example, "F-3" parses to 3 and selects get(2),
            // the third item.
            int feedItemIndex = Integer.parseInt(feedItemIndexStr.substring(2));
            if (feedItemIndex <= mFeed.getItems().size()) {
                mFeedItem = mFeed.getItems().get(feedItemIndex-1);
                // Items with encoded content are rendered in place and pushed on the page stack so
                // navigation can return to them. Other items open their own link.
                if (mFeedItem.hasContentEncoded()) {
                    getPageStack().push(9, mFeedItem.getId());
                    displayFeedItemInViewer();
                } else {
                    String feedWebsiteUrl = mFeedItem.getLink();
                    showWebPageOrComposeEmail(feedWebsiteUrl);
                }
            }
        } else if (feedItemIndexStr.equals("FEED-website")) {
            // Opens the link of the currently selected item.
            String feedWebsiteUrl = mFeedItem.getLink();
            showWebPageOrComposeEmail(feedWebsiteUrl);
        } else {
            showWebPageOrComposeEmail(url);
        }
    }
}

/*
 * Shows a configured contents screen as HTML in an embedded WebViewer and turns presses on its
 * generated links into navigation, audio playback, feed selection and verse-of-the-day actions.
 * The HTML comes from a ContentsDisplayWriter that is first given feed image filenames and
 * verse-of-the-day callbacks for the current screen. Presses come back through a WebViewerListener
 * and are dispatched by the prefix of the link name. Scroll positions are stored per screen id by
 * the attached activity through OnContentsMenuListener: they are saved before moving to another
 * screen, reference, feed item or link, and when the view is destroyed, and reapplied after each
 * page load. A lazily created verse-of-the-day builder is shared by display, editing and image or
 * video sharing, and those actions first switch the library's current collection, book and chapter
 * to the verse.
 */
package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.feed.FeedDataManager;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.contents.VerseOfTheDayContentsItemBuilder;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsDisplayWriter;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.contents.LinkType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timings;

public class ContentsFragment extends BaseFragment {

    /**
     * Contract the host activity must implement; onAttach casts the activity to it and fails if it
     * does not. The fragment reports presses and load progress through it and keeps no scroll
     * state of its own between views.
     */
    public interface OnContentsMenuListener {
        void onContentsItemPressed(ContentsItem item);
        void onContentsFeedItemPressed(String feedId, int itemIndex);

        void onContentsPageLoading();
        void onContentsPageLoaded();

        /**
         * The activity stores one scroll position per screen id; the fragment writes it here on
         * scroll and before navigating, and reads it back with getContentsScreenScrollPosition
         * when a page is displayed.
         */
        void onContentsScreenScrollPositionChanged(String screenId, int scrollYPosition);
        int getContentsScreenScrollPosition(String screenId);
    }

    private static final String ARG_SCREEN_ID = "screen-id";
    /**
     * Marker for "nothing to restore"; any value not above zero is treated the same way by
     * restorePendingScrollPosition.
     */
    private static final int NO_SCROLL_POSITION = -1;
    /**
     * Passed to the video maker and returned in onVideoReady, where only this action leads to
     * sharing.
     */
    private static final int ACTION_SHARE = 2;
    /**
     * Popup menu item ids built in showVerseOfTheDayShareMenu and dispatched by
     * onPopupMenuItemClick.
     */
    private static final int ID_SHARE_IMAGE = 200;
    private static final int ID_SHARE_VIDEO = 201;
    private WebViewer mWebViewer;
    private LinearLayout mLayout;
    private ContentsFragment.OnContentsMenuListener mCallback = null;
    /**
     * Replaced on every call to getHtmlForCurrentScreen, so it may be null if the screen id is not
     * found in the library contents.
     */
    private ContentsScreen mCurrentScreen;
    private String mCurrentScreenId;
    /**
     * Created on first use by getVerseOfTheDayBuilder and dropped in onDestroyView so a new view
     * gets a fresh builder.
     */
    private VerseOfTheDayContentsItemBuilder mVerseOfTheDayBuilder;
    /**
     * Scroll offset to apply once the next page has loaded; set in displayPageInViewer and cleared
     * after it has been scheduled.
     */
    private int mPendingScrollY = NO_SCROLL_POSITION;

    public ContentsFragment() {
        // Required empty public constructor
    }

    /**
     * The screen id is carried in the arguments bundle so it survives fragment recreation;
     * onCreateView reads it back into mCurrentScreenId.
     */
    public static ContentsFragment newInstance(String screenId) {
        ContentsFragment f = new ContentsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCREEN_ID, screenId);
        f.setArguments(args);
        return f;
    }

    // region Overrides

    public int getPageMode() {
        // The same value is pushed onto the page stack by moveToScreen.
        return 51;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onAttach runs before onCreateView, so the callback is already set here when the fragment
        // is attached to an activity that implements the listener.
        if (mCallback != null) {
            mCallback.onContentsPageLoading();
        }

        unlockOrientation();

        // Without arguments mCurrentScreenId keeps its earlier value, which is null for a new
        // instance, and no screen will be found to display.
        Bundle args = getArguments();
        if (args != null) {
            mCurrentScreenId = args.getString(ARG_SCREEN_ID);
        }

        mLayout = (LinearLayout) inflater.inflate(R.layout.fragment_contents, container, false);

        initLeftAndRightInsets(mLayout);

        // The viewer is built and the first page is loaded here, so the returned layout already
        // has its content requested.
        LinearLayout viewerContainer = mLayout.findViewById(R.id.viewerContainer);
        initWebViewerAndDisplay(viewerContainer);

        return mLayout;
    }

    @Override
    public void onDestroyView() {
        // Must run before the viewer is released, because saveCurrentScrollPosition reads the
        // position from mWebViewer and does nothing once it is null.
        saveCurrentScrollPosition();
        if (mWebViewer != null) {
            mWebViewer.release();
            mWebViewer = null;
        }
        // Forces getVerseOfTheDayBuilder to build a new instance for the next view rather than
        // reuse state tied to this one.
        mVerseOfTheDayBuilder = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A non-Activity context leaves mCallback null, and every notification path checks for
        // null before calling it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (OnContentsMenuListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnContentsMenuListener");
            }
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that later viewer events do not call into a detached activity.
        mCallback = null;
        super.onDetach();
    }
    // endregion

    // region Private methods

    private WebViewer getViewer() {
        return mWebViewer;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewerAndDisplay(LinearLayout view) {
        // The viewer is created with the configured background colour and inserted at index 0 so
        // it sits before any other children of the container.
        int backgroundColor = getBackgroundColor();
        mWebViewer = createWebViewer(backgroundColor);

        view.addView((View) mWebViewer, 0);

        mWebViewer.disableOverScroll();
        mWebViewer.enableJavaScript();

        mWebViewer.setEmbeddedYouTubeVideos(true);

        // The listener is registered before displayPageInViewer runs, so the first page load
        // reports back through it.
        WebViewerListener listener = new WebViewerListener() {
            @Override
            public void onPageLoadingFinished() {
                // Both load-finished and ready-to-scroll restore the pending position; whichever
                // arrives first consumes it, since restorePendingScrollPosition resets the field.
                restorePendingScrollPosition();

                // isAdded guards against the load finishing after the fragment has been removed
                // from its activity.
                boolean canNotify = isAdded() && mCallback != null;
                if (canNotify) {
                    mCallback.onContentsPageLoaded();
                }
            }

            @Override
            public void onReadyToScroll() {
                restorePendingScrollPosition();
            }

            @Override
            public void onLinkPressed(String url) {
                handleLinkPressed(url);
            }

            @Override
            public void onScrolled() {
                saveCurrentScrollPosition();
            }
        };
        mWebViewer.addListener(listener);

        String screenId = mCurrentScreenId;
        // The toolbar is told the screen id only when that screen is itself a bottom navigation
        // item for contents; otherwise null is passed.
        if (!getLibrary().getConfig().getBottomNavigationItems().hasItem(NavigationMenuItemType.CONTENTS, screenId)) {
            screenId = null;
        }
        addBottomNavigationToolbar(NavigationMenuItemType.CONTENTS, screenId);

        displayPageInViewer();
    }

    /**
     * Link names are a prefix plus data, for example "I-3" opens item 3, "A-3" plays its audio,
     * "F-news-2" opens item 2 of feed "news", "S-120-340" opens the share menu at 120,340 and
     * "FEED-news" opens a whole feed. Unknown prefixes are ignored.
     */
    private void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);

        if (linkText.startsWith("I-")) {
            linkText = linkText.substring(2);
            int linkIndex = StringUtils.getIntFromString(linkText);
            moveToContentsItem(linkIndex);
        }
        else if (linkText.startsWith("A-")) {
            linkText = linkText.substring(2);
            int linkIndex = StringUtils.getIntFromString(linkText);
            playAudioForContentsItem(linkIndex);
        }
        else if (linkText.startsWith("F-")) {
            linkText = linkText.substring(2);
            handleFeedItemPressed(linkText);
        }
        else if (linkText.startsWith("S-")) {
            linkText = linkText.substring(2);
            handleVerseOfTheDaySharePressed(linkText);
        }
        else if (linkText.startsWith("E-")) {
            editVerseOfTheDayImage();
        }
        else if (linkText.startsWith("FEED-")) {
            String feedId = linkText.substring(5);

            // Create a pseudo ContentsItem for a link to a Feed.
            ContentsItem item = new ContentsItem(feedId);
            item.setLinkLocation(LinkLocation.FEED);
            item.setLinkType(LinkType.LINK_TO_OTHER);
            item.setLinkTarget(feedId);
            moveToOtherLink(item);
        }
    }

    /**
     * The last hyphen splits feed id from item index, so ids may contain hyphens: "news-feed-3"
     * gives id "news-feed" and index 3. Both parts must be non-empty and the index not negative,
     * otherwise nothing happens.
     */
    private void handleFeedItemPressed(String linkText) {
        boolean valid = true;
        String feedId = "";
        int itemIndex = -1;
        int hPos = linkText.lastIndexOf('-');
        if (hPos > 0 && hPos < linkText.length() - 1) {
            feedId = linkText.substring(0, hPos);
            String itemIndexStr = linkText.substring(hPos + 1);
            itemIndex = StringUtils.getIntFromString(itemIndexStr);
            if (itemIndex < 0) {
                valid = false;
            }
        }
        else {
            valid = false;
        }
        if (valid) {
            moveToFeedItem(feedId, itemIndex);
        }
    }

    private void moveToFeedItem(String feedId, int itemIndex) {
        saveCurrentScrollPosition();
        if (mCallback != null) {
            mCallback.onContentsFeedItemPressed(feedId, itemIndex);
        }
    }

    /**
     * Looks up the item by the index in the link, picks the audio file for the current interface
     * language with fallback to the default or first entry, and plays it from the app assets once
     * preparation completes asynchronously.
     */
    private void playAudioForContentsItem(int linkIndex) {
        ContentsItem item = mCurrentScreen.getItemFromIndex(linkIndex);
        if (item != null) {
            String lang = getLibrary().getConfig().getCurrentInterfaceLanguage().getCode();
            String audioFilename = item.getAudio().getStringForLanguageOrDefaultOrFirst(lang);

            AppMediaPlayer player = new AppMediaPlayer(getAppApplication());
            player.addMediaFromAssets(getAssets(), audioFilename);
            // prepareAsync returns immediately, so playback starts from the prepared listener
            // rather than on the next line.
            player.setOnPreparedListener(mp -> player.start());
            player.prepareAsync();
        }
    }

    /**
     * A verse-of-the-day item is handled specially because its target comes from the builder, not
     * from the item; other items are routed by their link type, and an index with no item does
     * nothing.
     */
    private void moveToContentsItem(int itemIndex) {
        ContentsItem item = mCurrentScreen.getItemFromIndex(itemIndex);
        if (item != null) {
            if (item.getItemType().isVerseOfTheDay()) {
                moveToVerseOfTheDay();
            }
            else {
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
    }

    /**
     * The link data is "x-y", split on the last hyphen; for "120-340" x is 120 and y is 340.
     * Without a hyphen past the first character no menu is shown.
     */
    private void handleVerseOfTheDaySharePressed(String linkText) {
        int x = 0;
        int y = 0;

        int hPos = linkText.lastIndexOf('-');
        if (hPos > 0) {
            x = StringUtils.getIntFromString(linkText.substring(0, hPos));
            y = StringUtils.getIntFromString(linkText.substring(hPos + 1));

            showVerseOfTheDayShareMenu(x, y);
        }
    }

    /**
     * With video sharing available, a two-entry popup is placed relative to the press point;
     * otherwise the image is shared at once without asking.
     */
    private void showVerseOfTheDayShareMenu(int x, int y) {
        boolean canShareVideo = canShareVerseOfTheDayVideo();
        if (canShareVideo) {
            PopupManager popupManager = getPopupManager();
            if (popupManager == null) { return; }

            int[] location = new int[2];
            View viewer = (View) mWebViewer;
            if (viewer != null) {
                viewer.getLocationInWindow(location);
            }

            PopupMenuItems menuItems = new PopupMenuItems();
            menuItems.add(ID_SHARE_IMAGE, R.drawable.ic_image_black_24, getString("Share_Image"));
            menuItems.add(ID_SHARE_VIDEO, org.renvaren.app.android.common.R.drawable.ic_movie_black_24, getString("Share_Video"));
            // Offsets the menu up and left of the press, clamped to the window edge; with the
            // viewer at (0,200), a press at (300,400) and 1 pixel per dp, popupX is
            // max(0,300-180)=120 and popupY is max(0,600-120)=480.
            int popupX = Math.max(0, location[0] + x - dpToPixels(180));
            int popupY = Math.max(0, location[1] + y - dpToPixels(120));
            // The chosen entry comes back through onPopupMenuItemClick with one of the two menu
            // ids.
            popupManager.showPopupMenuAtLocation(menuItems, popupX, popupY, true);
        }
        else {
            shareVerseOfTheDayImage();
        }
    }

    @Nullable
    private PopupManager getPopupManager() {
        // Returns null when the fragment is detached or hosted by another activity type; callers
        // then skip the popup.
        PopupManager popupManager = null;
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            popupManager = mainActivity.getPopupManager();
        }
        return popupManager;
    }

    /**
     * The library context is switched to the verse before the editor opens, so the editor works on
     * the verse's own collection, book and chapter.
     */
    private void editVerseOfTheDayImage() {
        VerseOfTheDayContentsItemBuilder builder = getVerseOfTheDayBuilder();
        Activity activity = getActivity();
        if (activity instanceof MainActivity && builder != null && builder.hasVerse()) {
            selectVerseOfTheDayContext();
            TextOnImageSettings settings = builder.getTextOnImageSettings();
            ((MainActivity)activity).showTextOnImage(builder.getReference(), builder.getVerseText(), builder.getReferenceText(), settings);
        }
    }

    private void moveToVerseOfTheDay() {
        VerseOfTheDayContentsItemBuilder builder = getVerseOfTheDayBuilder();
        if (builder != null && builder.hasVerse()) {
            // A verse from another book collection changes the layout to a single pane of that
            // collection before navigating.
            if (builder.getBookCollection() != getLibrary().getCurrentBookCollection()) {
                getLibrary().changeToSinglePaneLayout(builder.getBookCollection());
            }
            // A synthetic item carries the verse reference string as its target so the activity
            // can treat it like any reference link.
            ContentsItem item = new ContentsItem("verse-of-the-day");
            item.setItemType(ContentsItemType.VERSE_OF_THE_DAY);
            item.setLinkType(LinkType.LINK_TO_REFERENCE);
            item.setLinkTarget(builder.getReferenceString());
            moveToReference(item);
        }
    }

    /**
     * Saves the scroll offset first so returning to this screen restores it, then hands the item
     * to the activity.
     */
    private void moveToReference(ContentsItem item) {
        saveCurrentScrollPosition();

        boolean canNotify = isAdded() && mCallback != null;
        if (canNotify) {
            mCallback.onContentsItemPressed(item);
        }
    }

    /**
     * Same steps as moveToReference; the activity decides what the item's link location and target
     * mean.
     */
    private void moveToOtherLink(ContentsItem item) {
        saveCurrentScrollPosition();

        boolean canNotify = isAdded() && mCallback != null;
        if (canNotify) {
            mCallback.onContentsItemPressed(item);
        }
    }

    /**
     * The old screen's position is saved before the id changes, because saving uses
     * mCurrentScreenId; reversing these lines would store it under the new screen.
     */
    private void moveToScreen(String screenId) {
        saveCurrentScrollPosition();
        mCurrentScreenId = screenId;
        getPageStack().push(51, screenId);
        displayPageInViewer();
    }

    private void displayPageInViewer() {
        // Building the HTML also refreshes mCurrentScreen, so the screen object is updated even
        // when there is no viewer.
        String html = getHtmlForCurrentScreen();
        WebViewer viewer = getViewer();
        if (viewer != null) {
            // Read before loading so the listener callbacks find the target offset when the new
            // page is ready.
            mPendingScrollY = getSavedScrollPosition();
            viewer.loadHtml(html);
        }
    }

    /**
     * Returns 0, meaning no restore, when there is no callback or no screen id.
     */
    private int getSavedScrollPosition() {
        int result = 0;
        if (mCallback != null && StringUtils.isNotBlank(mCurrentScreenId)) {
            result = mCallback.getContentsScreenScrollPosition(mCurrentScreenId);
        }
        return result;
    }

    /**
     * The offset is copied to a local before the field is reset so both posted runnables use it.
     * It is applied at once and again after a 250 ms delay, and each run checks the viewer still
     * exists because it may be released in between.
     */
    private void restorePendingScrollPosition() {
        final int scrollY = mPendingScrollY;
        if (scrollY > 0 && mWebViewer != null) {
            mPendingScrollY = NO_SCROLL_POSITION;

            View viewerView = (View) mWebViewer;
            viewerView.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebViewer != null) {
                        mWebViewer.scroll(scrollY, false);
                    }
                }
            });
            viewerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWebViewer != null) {
                        mWebViewer.scroll(scrollY, false);
                    }
                }
            }, 250);
        }
    }

    private void saveCurrentScrollPosition() {
        if (mCallback != null && mWebViewer != null && StringUtils.isNotBlank(mCurrentScreenId)) {
            // Negative offsets reported by the viewer are stored as 0.
            int scrollY = Math.max(0, mWebViewer.getScrollYPosition());
            mCallback.onContentsScreenScrollPositionChanged(mCurrentScreenId, scrollY);
        }
    }

    public ContentsScreen getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Returns an empty string when the screen id does not match a configured screen. The writer is
     * prepared with feed images and verse-of-the-day data before HTML is generated, since the
     * writer is shared through the data manager.
     */
    private String getHtmlForCurrentScreen() {
        String html = "";
        mCurrentScreen = getLibrary().getContents().getScreens().getFromId(mCurrentScreenId);
        if (mCurrentScreen != null) {
            ContentsDisplayWriter writer = getDataManager().getContentsDisplayWriter();
            initFeedsIfRequired(writer);
            initVerseOfTheDayIfRequired(writer);

            // Ensure quiz info has been loaded (if used in contents screen).
            getReaderApplication().getQuizManager().readQuizInfoFromLocalDatabase();

            ContentsDisplayWriter.ContentsDisplayCallback callback = new ContentsDisplayWriter.ContentsDisplayCallback() {
                @Override
                public boolean fileExists(String filename) {
                    // The writer asks whether a file is present; the answer comes only from the
                    // app's bundled assets.
                    return getAppApplication().isFileInAssets(filename);
                }
            };

            writer.setCallback(callback);

            html = writer.getHtmlForContentsScreen(mCurrentScreen);
        }

        return html;
    }

    /**
     * The callback reads from the builder when the writer renders, not now; it holds the builder
     * fetched here even if the field is later replaced.
     */
    private void initVerseOfTheDayIfRequired(ContentsDisplayWriter writer) {
        if (mCurrentScreen.hasVerseOfTheDay()) {
            final VerseOfTheDayContentsItemBuilder builder = getVerseOfTheDayBuilder();

            ContentsDisplayWriter.VerseOfTheDayDisplayCallback callback = new ContentsDisplayWriter.VerseOfTheDayDisplayCallback() {
                @Override
                public String getImageDataUri() {
                    return builder.getImageDataUri();
                }

                @Override
                public String getReferenceText() { return builder.getReferenceText(); }

                @Override
                public String getShareIconColor() { return builder.getShareIconColor(); }
            };

            writer.setVerseOfTheDayDisplayCallback(callback);
        }
    }

    private VerseOfTheDayContentsItemBuilder getVerseOfTheDayBuilder() {
        if (mVerseOfTheDayBuilder == null) {
            mVerseOfTheDayBuilder = new VerseOfTheDayContentsItemBuilder(getContext(), getDataManager(), getLibrary());
        }
        return mVerseOfTheDayBuilder;
    }

    /**
     * Feeds must be loaded before their image filenames are collected, since collection reads from
     * the feed data.
     */
    private void initFeedsIfRequired(ContentsDisplayWriter writer) {
        if (mCurrentScreen.hasFeed()) {
            loadFeeds(mCurrentScreen);
            List<String> imageFilenames = collectFeedImageFilenames(mCurrentScreen);
            writer.setFeedImageFilenames(imageFilenames);
        }
    }

    /**
     * Only feeds with no items are read from file, so already loaded feeds are not reloaded; the
     * feed data manager is fetched once, on the first feed that needs it.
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
     * Concatenates image filenames of each feed item on the screen in item order; a feed id not
     * found in the library adds nothing and duplicates are kept.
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
    // endregion

    // region Other public methods

    public void onPopupMenuItemClick(int buttonId) {
        // Ids other than the two share entries are ignored.
        switch (buttonId) {
            case ID_SHARE_IMAGE:
                shareVerseOfTheDayImage();
                break;
            case ID_SHARE_VIDEO:
                shareVerseOfTheDayVideo();
                break;
        }
    }

    public void shareVerseOfTheDayImage() {
        PermissionManager pm = getPermissionManager();
        // Nothing is shared unless the storage permission check reports that the work can
        // continue.
        boolean canContinue = pm.checkOrRequestWriteStoragePermission(205);
        if (canContinue) {
            canContinue = selectVerseOfTheDayContext();
            if (canContinue) {
                Reference reference = getVerseOfTheDayBuilder().getReference();
                String filename = getOutputMediaFilename(reference, "jpg");
                Uri imageUri = null;
                // With scoped storage the image goes to the MediaStore under a name built from the
                // reference base plus ".jpg"; otherwise it is written to a file path whose
                // directories are created first, then exposed through the file manager's Uri and
                // announced to the media scanner.
                if (FileManager.isUsingScopedStorage()) {
                    filename = getOutputMediaFilenameBase(reference) + ".jpg";
                    imageUri = saveVerseOfTheDayImageInMediaStore(filename);
                }
                else {
                    FileUtils.makeDirectories(FileUtils.filePath(filename));
                    boolean hasImageFile = saveVerseOfTheDayImageToFile(filename);
                    if (hasImageFile) {
                        imageUri = getFileManager().getUriForFile(new File(filename));
                        FileUtils.notifyMediaScanner(getReaderApplication(), filename);
                    }
                }
                // A null Uri means saving failed or there was no bitmap, and nothing is shared.
                if (imageUri != null) {
                    SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
                    trackShareContent("image", reference);
                    String deepLink = getLibrary().getDeferredDeepLinkForReference(reference);
                    mgr.shareImageUri(getString("Share_Image"), imageUri, deepLink);
                }
            }
        }
    }

    public void shareVerseOfTheDayVideo() {
        makeVerseOfTheDayVideo(ACTION_SHARE);
    }

    /**
     * Stops if the verse cannot be selected or its chapter lacks audio timings for every end of
     * the verse range; the action value is handed through to onVideoReady.
     */
    private void makeVerseOfTheDayVideo(int action) {
        boolean canContinue = selectVerseOfTheDayContext();
        VerseOfTheDayContentsItemBuilder builder = getVerseOfTheDayBuilder();

        if (canContinue) {
            canContinue = hasAudioTimingsForVerseRange(builder);
        }

        if (canContinue) {
            TextOnImageVideoMaker videoMaker = new TextOnImageVideoMaker(this, buildVerseOfTheDayVideoCallback());
            videoMaker.makeVideo(action);
        }
    }

    /**
     * Each getter asks getVerseOfTheDayBuilder anew, which recreates the builder if the view was
     * destroyed meanwhile.
     */
    private TextOnImageVideoMaker.Callback buildVerseOfTheDayVideoCallback() {
        return new TextOnImageVideoMaker.Callback() {
            @Override
            public Reference getReference() {
                return getVerseOfTheDayBuilder().getReference();
            }

            @Override
            public BookCollection getBookCollection() {
                return getVerseOfTheDayBuilder().getBookCollection();
            }

            @Override
            public Book getBook() {
                return getVerseOfTheDayBuilder().getBook();
            }

            @Override
            public Chapter getChapter() {
                return getVerseOfTheDayBuilder().getChapter();
            }

            @Override
            public boolean saveImageToFile(String filename) {
                return saveVerseOfTheDayImageToFile(filename);
            }

            @Override
            public boolean shouldRequestPostNotificationsPermission(int action) {
                return false;  // Can this action be triggered by a notification?
            }

            @Override
            public String getString(String stringId) {
                return ContentsFragment.this.getString(stringId);
            }

            @Override
            public String getProgressDialogTitle(int action) {
                return getString("Share_Video");
            }

            @Override
            public void onVideoReady(Uri videoUri, String videoFilename, String imageFilename, int action) {
                // Only the share action is handled; any other action value produces no further
                // step here.
                if (action == ACTION_SHARE) {
                    Reference reference = getVerseOfTheDayBuilder().getReference();
                    SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
                    trackShareContent("image-video", reference);
                    String deepLink = getLibrary().getDeferredDeepLinkForReference(reference);
                    mgr.shareVideoUri(getString("Share_Video"), videoUri, deepLink);
                }
            }

            @Override
            public void removeProgressDialog() {
                ContentsFragment.this.removeProgressDialog();
            }

            @Override
            public void showProgressDialog(MessageDialogInfo info) {
                ContentsFragment.this.showProgressDialog(info);
            }

            @Override
            public void updateProgressDialog(int progress) {
                ContentsFragment.this.updateProgressDialog(progress);
            }

            @Override
            public void showMessageDialog(MessageDialogInfo info) {
                ContentsFragment.this.showMessageDialog(info);
            }

            @Override
            public void alertMessage(String message) {
                ContentsFragment.this.alertMessage(message);
            }

            @Override
            public void showToast(String message) {
                ContentsFragment.this.showToast(message);
            }

        };
    }

    /**
     * Video sharing needs the "text-on-image-video" feature enabled and a verse whose chapter has
     * audio timings for its verse range.
     */
    private boolean canShareVerseOfTheDayVideo() {
        boolean result = false;

        AppLibrary library = getLibrary();
        if (library.getConfig().hasFeature("text-on-image-video")) {
            VerseOfTheDayContentsItemBuilder builder = getVerseOfTheDayBuilder();
            if (builder != null && builder.hasVerse()) {
                result = hasAudioTimingsForVerseRange(builder);
            }
        }

        return result;
    }

    /**
     * Has a side effect: timings are loaded from file for the chapter when they are not already
     * present, before the range is checked.
     */
    private boolean hasAudioTimingsForVerseRange(VerseOfTheDayContentsItemBuilder builder) {
        boolean result = false;

        if (builder != null && builder.hasVerse()) {
            Chapter chapter = builder.getChapter();
            if (chapter != null) {
                AudioInfo audioInfo = chapter.getAudioInfo();
                if (audioInfo != null && audioInfo.hasAudioFilename()) {
                    loadAudioTimingsIfRequired(builder.getBook(), chapter);
                    result = hasTimingsForVerseRange(audioInfo.getTimings(), builder.getReference().getVerseRange());
                }
            }
        }

        return result;
    }

    /**
     * A range such as "3-5" checks timings for verses "3" and "5"; a single verse "7" checks only
     * that verse. Any other number of parts leaves both timings null and returns false.
     */
    private boolean hasTimingsForVerseRange(Timings timings, String verseRange) {
        boolean result = false;

        if (timings != null && !timings.isEmpty() && StringUtils.isNotBlank(verseRange)) {
            Timings timings1 = null;
            Timings timings2 = null;
            List<String> verses = StringUtils.split(verseRange, '-');
            if (verses.size() == 1) {
                String verse = verses.get(0).trim();
                timings1 = timings.getTimingsForVerse(verse);
                timings2 = timings1;
            }
            else if (verses.size() == 2) {
                String verseStart = verses.get(0).trim();
                String verseEnd = verses.get(1).trim();
                timings1 = timings.getTimingsForVerse(verseStart);
                timings2 = timings.getTimingsForVerse(verseEnd);
            }
            // Both ends must have non-empty timings; intermediate verses are not checked.
            result = (timings1 != null && timings2 != null && !timings1.isEmpty() && !timings2.isEmpty());
        }

        return result;
    }

    /**
     * Changes shared library state: the current collection, book and chapter become those of the
     * verse. Returns false and changes nothing when there is no verse.
     */
    private boolean selectVerseOfTheDayContext() {
        boolean result = false;

        VerseOfTheDayContentsItemBuilder builder = getVerseOfTheDayBuilder();
        if (builder != null && builder.hasVerse()) {
            BookCollection bc = builder.getBookCollection();
            Book book = builder.getBook();
            Chapter chapter = builder.getChapter();

            if (bc != getLibrary().getCurrentBookCollection()) {
                getLibrary().changeToSinglePaneLayout(bc);
            }

            getLibrary().setCurrentBook(book);
            getLibrary().setCurrentChapter(chapter);

            result = true;
        }

        return result;
    }

    private void loadAudioTimingsIfRequired(Book book, Chapter chapter) {
        // Skipped when timings are already present or no media file manager is available.
        if (book != null && chapter != null && !chapter.hasAudioTimings()) {
            MediaFileManager fileManager = getMediaFileManager();
            if (fileManager != null) {
                fileManager.loadTimingsFile(book, chapter);
            }
        }
    }

    private boolean saveVerseOfTheDayImageToFile(String filename) {
        VerseOfTheDayContentsItemBuilder builder = getVerseOfTheDayBuilder();
        Bitmap bitmap = builder.getBitmap();
        // The file is written only when the builder produced a bitmap; the result is false
        // otherwise or if saving fails.
        return (bitmap != null && GraphicsUtils.saveImageToJpegFile(bitmap, filename, 90));
    }

    private Uri saveVerseOfTheDayImageInMediaStore(String filename) {
        VerseOfTheDayContentsItemBuilder builder = getVerseOfTheDayBuilder();
        Bitmap bitmap = builder.getBitmap();
        String baseFolder = getFileManager().getMediaStoreFolderFromFilename(filename);
        // The MediaStore folder is the base folder for this filename with the app name appended as
        // a subfolder.
        String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
        return (bitmap != null) ? GraphicsUtils.saveImageAsJpegInMediaStore(getAppApplication(), bitmap, filename, 90, destFolder) : null;
    }

    /**
     * Reloading the page regenerates the HTML with the new theme, and the saved scroll position is
     * restored by the load callbacks.
     */
    public void updateColorTheme() {
        final int color = getBackgroundColor();
        mLayout.setBackgroundColor(color);
        updateBottomNavigationToolbarColors();
        displayPageInViewer();
    }

    @Override
    protected int getBackgroundColor() {
        // Color.WHITE is passed to parseColor as the fallback for the configured viewer colour.
        return GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
    }

    /**
     * Regenerates the HTML so the new size applies, keeping the scroll position through the same
     * save and restore path.
     */
    public void updateFontSize() {
        displayPageInViewer();
    }

    protected LinearLayout getBottomToolbarsView() {
        return mLayout.findViewById(R.id.bottomToolbars);
    }

    protected LinearLayout getLayout() {
        return mLayout;
    }
    // endregion

}

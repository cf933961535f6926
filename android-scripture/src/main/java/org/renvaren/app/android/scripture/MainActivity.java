/*
 * Runs the reader's main screen. onCreate either starts loading the library in the background or
 * leaves the work to onResume, and both paths reach initialiseScreen. That method runs a device
 * check before it builds the popup manager, the toolbar, the navigation drawer and the first page.
 * Each page is a fragment in one container, and showPage replaces it and then rebuilds the
 * toolbar, whose title and buttons follow the current page mode. Fragments and popups call back
 * through the listener methods, which mostly set the library's current book, chapter and verse and
 * then show a page, or hand the call to the book page, the annotation coordinator or the
 * text-on-image coordinator. A main-thread handler runs the audio sleep timer, and in-memory maps
 * keep list scroll positions while the activity lives.
 */
package org.renvaren.app.android.scripture;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.renvaren.app.android.common.components.NavigationMenuItemId.*;

import org.renvaren.app.android.common.OnboardingActivity;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.popup.ConfigButtonInfo;
import org.renvaren.app.android.common.popup.TextSizePopupSettings;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.android.scripture.adapter.AudioSettingsMenuAdapter;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.android.scripture.fragment.AboutFragment;
import org.renvaren.app.android.scripture.fragment.AnnotationsFragment;
import org.renvaren.app.android.scripture.fragment.AssistantChatFragment;
import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.android.scripture.fragment.BookFragment;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.renvaren.app.android.scripture.fragment.CompareVersionsFragment;
import org.renvaren.app.android.scripture.fragment.ContentsFragment;
import org.renvaren.app.android.scripture.fragment.CropImageFragment;
import org.renvaren.app.android.scripture.fragment.DownloadsFragment;
import org.renvaren.app.android.scripture.fragment.HistoryFragment;
import org.renvaren.app.android.scripture.fragment.RadioFragment;
import org.renvaren.app.android.scripture.fragment.SearchFragment;
import org.renvaren.app.android.scripture.fragment.SearchTask;
import org.renvaren.app.android.scripture.fragment.SettingsFragment;
import org.renvaren.app.android.scripture.fragment.SongListFragment;
import org.renvaren.app.android.scripture.fragment.SongListsFragment;
import org.renvaren.app.android.scripture.fragment.TextOnImageFragment;
import org.renvaren.app.android.scripture.layout.LayoutAddBibleFragment;
import org.renvaren.app.android.scripture.layout.LayoutFragment;
import org.renvaren.app.android.scripture.layout.LayoutInfoFragment;
import org.renvaren.app.android.scripture.layout.LayoutSelectorDialog;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.android.scripture.notification.NotificationsManager;
import org.renvaren.app.android.scripture.plans.PlanDatePickerFragment;
import org.renvaren.app.android.scripture.plans.PlanFragment;
import org.renvaren.app.android.scripture.plans.PlanSetupFragment;
import org.renvaren.app.android.scripture.plans.PlanTimePickerFragment;
import org.renvaren.app.android.scripture.plans.PlansFragment;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.LinkType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.GlossaryEntry;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.SearchResult;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongOrder;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * The reader's main screen. It hosts one page at a time in its container (book, contents,
 * search, layout, annotations, plans, downloads, text on image, ...), identified by its PageMode,
 * with the navigation drawer and the toolbar around it. The fragments report taps, selections and
 * audio events here through their listener interfaces, and this activity moves between pages.
 */
public class MainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        PopupManager.OnSelectListener,
        LinkListener,
        OnAudioEventListener,
        OnScreenTapListener,
        OnFontSizeChangedListener,
        ChapterFragment.OnScrollPositionChangedListener,
        ChapterFragment.OnPageLoadedListener,
        ChapterFragment.OnVerseSelectedListener,
        ChapterFragment.OnSelectedTextListener,
        SearchTask.OnSearchListener,
        ContentsFragment.OnContentsMenuListener,
        DownloadsFragment.OnDownloadManagerListener,
        SongListFragment.OnSongItemSelectedListener,
        AnnotationsFragment.OnAnnotationsListener,
        BaseFragment.OnFragmentDestroyedListener,
        BaseFragment.OnNeedToReloadLibraryListener,
        TextOnImageFragment.OnTextOnImageListener,
        LayoutFragment.OnLayoutListener,
        PlanFragment.OnPlanListener,
        CommonBaseFragment.OnBottomNavigationMenuListener,
        ViewPager.OnPageChangeListener {

    /**
     * Tags of the fragments in the container; showContents checks FRAGMENT_CONTENTS with
     * isFragmentVisible to tell whether the Contents page is already up.
     */
    private static final String FRAGMENT_BOOK = "Book";
    private static final String FRAGMENT_CONTENTS = "Contents";

    /**
     * Toolbar button ids, which addToolbarButton also uses as each button's menu order, so on the
     * note edit page OK (1) is ordered before Delete (2).
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_SHARE = 3;
    private static final int MENU_SORT = 4;
    private static final int MENU_ROTATE = 5;
    private static final int MENU_AUDIO = 6;
    private static final int MENU_FAVORITE = 7;

    // The drawer's ids are android.common's NavigationMenuItemId; the app tour has none there.
    private static final int NAV_MENU_ONBOARDING = 320;

    /**
     * The inflated main layout, handed to the base class through getMainLayoutView.
     */
    private View mLayout;
    private TextView mTitleTextView;
    private PopupManager mPopupManager;
    private AnnotationCoordinator mAnnotationCoordinator;
    private TextOnImageCoordinator mTextOnImageCoordinator;
    /**
     * Kept from onCreate because the screen is built later, after loading or in onResume; null
     * means a fresh start where this class picks the first page, otherwise the fragment manager
     * restores it.
     */
    private Bundle mSavedInstanceState;
    /**
     * Set when the library was already loaded at onCreate, so that onResume builds the screen; it
     * is cleared before use so later resumes do not build it again.
     */
    private boolean mInitialiseScreenOnResume;
    /**
     * The title set by the add-Bible page; updateActionBar shows it only while that page's
     * fragment is visible.
     */
    private String mLayoutAddBibleTitle;

    /**
     * Choices of the speed selector; each is formatted to one decimal, so 1.0 becomes "1.0" and
     * shows as the normal-speed label, while 1.4 shows as "1.4x".
     */
    private static final float[] AUDIO_SPEEDS = { 0.4f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.6f };
    /**
     * Sleep timer choices in minutes; 0 turns the timer off.
     */
    private static final int[] AUDIO_TIMER_MINUTES = { 0, 1, 5, 10, 15, 20, 30, 40 };
    /**
     * Bound to the main looper, so the timer runnable and the posted Listen action run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The minutes last chosen, shown as the selection in the timer selector and in the audio
     * settings menu. mAudioTimerEndMs is the elapsed-realtime deadline, with 0 meaning off, and
     * isAudioTimerActive tests only the deadline.
     */
    private int mAudioTimerMinutes = 0;
    private long mAudioTimerEndMs = 0;
    /**
     * Fires once when the timer runs out. It clears both fields so the menu shows the timer as
     * off, then pauses through the book page when that page is shown, or on the shared player
     * directly otherwise.
     */
    private final Runnable mAudioTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mAudioTimerMinutes = 0;
            mAudioTimerEndMs = 0;
            BookFragment bookFragment = getBookFragment();
            if (bookFragment != null) {
                bookFragment.pausePlayer();
            } else if (getReaderApplication().getAudioPlayers().getPlayer() != null) {
                getReaderApplication().getAudioPlayers().getPlayer().pause();
            }
        }
    };

    // Scroll positions kept while the app runs, so a list reopens where it was left
    private final Map<String, Integer> mContentsScrollPositions = new HashMap<>();
    /**
     * Song list positions are keyed by book id and order (getSongListKey) and hold {first visible
     * position, pixel offset}; tab positions are keyed by book id alone.
     */
    private final Map<String, int[]> mSongListScrollPositions = new HashMap<>();
    private final Map<String, Integer> mSongListTabPositions = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent; setContentViewIfNotAlready attaches it to the activity.
        mLayout = getLayoutInflater().inflate(R.layout.main, null);
        addNavigationDrawer(R.id.drawer_layout, R.id.navigation_drawer);
        LinearLayout container = mLayout.findViewById(R.id.container);
        // The container takes the id getContainerId returns, so that fragment transactions and
        // findFragmentById(getContainerId()) find it.
        container.setId(getContainerId());
        setContentViewIfNotAlready();

        mAnnotationCoordinator = new AnnotationCoordinator(this);
        mTextOnImageCoordinator = new TextOnImageCoordinator(this);
        mSavedInstanceState = savedInstanceState;

        // A library already in memory lets onResume build the screen; otherwise the progress wheel
        // shows while LoadDataTask loads the data, and onDataLoaded builds the screen.
        if (isLibraryLoaded()) {
            mInitialiseScreenOnResume = true;
        } else {
            showProgressWheel();
            new LoadDataTask().execute();
        }
    }

    @Override
    protected void onDataLoaded() {
        hideProgressWheel();
        // Cleared so that the onResume that may follow does not build the screen a second time.
        mInitialiseScreenOnResume = false;
        initialiseScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mInitialiseScreenOnResume) {
            mInitialiseScreenOnResume = false;
            initialiseScreen();
        }
    }

    @Override
    public View getMainLayoutView() {
        return mLayout;
    }

    @Override
    protected int getContainerId() {
        return R.id.containerId;
    }

    private void initialiseScreen() {
        // Screenshot blocking is set before the device check, so it applies even while the check
        // is pending.
        if (hasFeature("security-prevent-screenshots")) {
            disableScreenCapture();
        }
        // The check answers through a callback; on failure nothing here builds the toolbar, drawer
        // or first page.
        checkIfDeviceAllowedToUseApp(success -> {
            if (success) {
                initialiseScreenAfterSecurityCheck();
            }
        });
    }

    private void initialiseScreenAfterSecurityCheck() {
        // Preferences are read before the popup manager, toolbar and drawer are made.
        readSavedPreferences();
        mPopupManager = new PopupManager(this, getLibrary());
        mPopupManager.setFragmentManager(getSupportFragmentManager());

        initActionBar();
        initNavigationDrawer();
        // Audio is on from the start where the user cannot turn it on and off, or where the app
        // turns it on at start-up; otherwise the book page's Listen button turns it on.
        if (!hasFeature("audio-allow-turn-on-off") || hasFeature("audio-turn-on-at-startup")) {
            getReaderApplication().getAudioPlayers().turnAudioOn();
        }

        // A recreated activity gets its fragments back from the fragment manager.
        if (mSavedInstanceState == null) {
            // On a fresh start a notification's extras take priority; passing onStartup as true
            // makes the image action go through the coordinator's start-up path.
            if (handleNotificationIntent(getIntent(), true)) {
                // The notification chose the first page.
            } else if (getLibrary().hasContentsScreen()) {
                // A library with a contents screen opens on its first screen; otherwise it opens
                // on the book page.
                addFirstFragment(ContentsFragment.newInstance(getFirstContentsScreenId()), FRAGMENT_CONTENTS);
            } else {
                Book book = getLibrary().getCurrentBook();
                // With no current book, the first book is used and also saved as current, so the
                // title and history see it.
                if (book == null) {
                    book = getLibrary().getFirstBook();
                    getLibrary().setCurrentBook(book);
                }
                loadBookIfNotAlready(book);
                // The pager opens on the first page without telling of it (onPageSelected), so
                // its chapter is made current here, for the title, history and Listen button.
                if (getLibrary().getCurrentChapter() == null && !book.hasIntroduction()) {
                    getLibrary().setCurrentChapter(book.getFirstChapter());
                }
                addFirstFragment(BookFragment.newInstance(book.getBookId()), FRAGMENT_BOOK);
            }
        } else {
            // A restored activity reads its page mode back from the restored fragment.
            updatePageMode();
        }
        updateActionBar();
        updateKeepScreenOnStatus();
        initKeyboards();
        checkAppExpiry();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. While mPopupManager is still null
        // the screen is not yet built, and initialiseScreenAfterSecurityCheck handles the intent
        // from getIntent instead.
        setIntent(intent);
        if (mPopupManager != null) {
            handleNotificationIntent(intent, false);
        }
    }

    /**
     * Acts on the extras a notification opened the activity with (NotificationsManager): a
     * verse to read, listen to or put on an image, a reading plan, or cancelling the downloads.
     * Returns true when it showed a page.
     */
    private boolean handleNotificationIntent(Intent intent, boolean onStartup) {
        if (intent == null) {
            return false;
        }
        String action = intent.getStringExtra("notification-action");
        // Cancelling downloads shows no page, so it reports false and start-up goes on to pick the
        // first page.
        if (NotificationsManager.NOTIFICATION_ACTION_CANCEL_DOWNLOAD.equals(action)) {
            getMediaFileManager().cancelDownloads();
            return false;
        }
        if (intent.hasExtra(NotificationsManager.NOTIFICATION_PLAN)) {
            String planId = intent.getStringExtra(NotificationsManager.NOTIFICATION_PLAN);
            // The extra is removed after it is read, so the same intent does not open the plan
            // again if it is handled a second time.
            intent.removeExtra(NotificationsManager.NOTIFICATION_PLAN);
            // The plan opens with -1 as its day index, as onPlanSelected also opens it.
            showPage(PlanFragment.newInstance(planId, -1), "Plan");
            return true;
        }
        if (!intent.hasExtra(NotificationsManager.NOTIFICATION_REFERENCE)) {
            return false;
        }
        // The image action on start-up goes to the coordinator. Later, it moves the book page to
        // the verse and then opens the text-on-image page for it.
        if ("notification-action-image".equals(action)) {
            if (onStartup) {
                mTextOnImageCoordinator.showTextOnImageOnStartup();
            } else {
                Reference reference = getNotificationReferenceFromIntent(intent);
                goToReference(reference);
                showTextOnImageForReference(reference);
            }
        } else {
            goToReference(getNotificationReferenceFromIntent(intent));
            if ("notification-action-listen".equals(action)) {
                // Posted to the main thread's queue, so the book page that goToReference shows can
                // be in the container before getBookFragment looks for it.
                mHandler.post(() -> {
                    BookFragment bookFragment = getBookFragment();
                    if (bookFragment != null) {
                        bookFragment.showAndInitialisePlayer(BookFragment.START_AUDIO);
                    }
                });
            }
        }
        // Removed for the same reason as the plan extra; a notification with a reference always
        // counts as having shown a page.
        intent.removeExtra(NotificationsManager.NOTIFICATION_REFERENCE);
        return true;
    }

    private void showTextOnImageForReference(Reference reference) {
        BookCollection bc = getLibrary().getBookCollectionFromId(reference.getBookCollectionId());
        // The verse text and the reference label come from the collection the reference names,
        // written for the app.
        DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.APP);
        mTextOnImageCoordinator.showTextOnImage(reference, writer.getNotificationVerseText(bc, reference),
                getLibrary().getReferenceDisplayString(bc, reference));
    }

    private void addFirstFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added rather than replaced, since the container is empty. The page mode is set from the
        // fragment itself because the committed transaction runs later.
        ft.add(getContainerId(), fragment, tag);
        ft.commit();
        updatePageModeFromFragment(fragment);
    }

    //region Protected members used by the coordinators
    @Override
    protected void replaceFragment(Fragment fragment, String tag) {
        super.replaceFragment(fragment, tag);
    }

    @Override
    protected int getPageMode() {
        return super.getPageMode();
    }

    @Override
    protected void setPageMode(int mode) {
        super.setPageMode(mode);
    }

    @Override
    protected AppLibrary getLibrary() {
        return super.getLibrary();
    }

    @Override
    protected DataManager getDataManager() {
        return super.getDataManager();
    }

    @Override
    protected boolean isLibraryLoaded() {
        return super.isLibraryLoaded();
    }

    @Override
    protected boolean hasFeature(String feature) {
        return super.hasFeature(feature);
    }

    @Override
    public void showProgressWheel() {
        super.showProgressWheel();
    }

    @Override
    public void hideProgressWheel() {
        super.hideProgressWheel();
    }

    /**
     * The bar heights are set on every call, as they change when the bars are shown or hidden.
     */
    public PopupManager getPopupManager() {
        // Null until initialiseScreenAfterSecurityCheck has run; callers in this class reach it
        // through this getter so the bar heights are current.
        if (mPopupManager != null) {
            mPopupManager.setActionBarHeight(getActionBarHeight());
            mPopupManager.setStatusBarHeight(getStatusBarHeight());
        }
        return mPopupManager;
    }

    void readSavedPreferences() {
        getDataManager().readUserPreferences();
    }

    /**
     * The reference a notification or a shared link opened the app with: the "reference" extra,
     * else the current book and chapter.
     */
    Reference getNotificationReferenceFromIntent(Intent intent) {
        // The extra is parsed by Reference's string constructor. Without it the current book, or
        // else the first book, is used, with chapter 1 when no chapter is current, as on an
        // introduction page.
        String refString = (intent != null) ? intent.getStringExtra(NotificationsManager.NOTIFICATION_REFERENCE) : null;
        if (StringUtils.isNotBlank(refString)) {
            return new Reference(refString);
        }
        AppLibrary library = getLibrary();
        Book book = library.getCurrentBook() != null ? library.getCurrentBook() : library.getFirstBook();
        Chapter chapter = library.getCurrentChapter();
        return new Reference(library.getBookCollectionFromBook(book).getId(), book.getBookId(),
                chapter != null ? chapter.getChapterNumber() : 1);
    }

    void loadBookIfNotAlready(Book book) {
        // A null book does nothing; otherwise its collection is looked up and the data manager
        // loads the book once.
        if (book != null) {
            getDataManager().loadBookIfNotAlready(getLibrary().getBookCollectionFromBook(book), book);
        }
    }
    //endregion

    //region Action bar and navigation drawer
    private void initActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Without a toolbar in the layout there is no title view, and updateActionBar then returns
        // early.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            mTitleTextView = toolbar.findViewById(R.id.txtTitle);
            // One line ending in an ellipsis keeps a long book name and chapter within the
            // toolbar.
            mTitleTextView.setMaxLines(1);
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
            // On the book page the title (book and chapter) opens the book and chapter selector.
            mTitleTextView.setOnClickListener(v -> {
                if (getPageMode() == PageMode.PAGE_BOOK && getPopupManager() != null) {
                    getPopupManager().showBookSelectPopup();
                }
            });
            // Zero insets let the title start right after the navigation icon.
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setContentInsetStartWithNavigation(0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The toolbar's own title is hidden because mTitleTextView shows the title.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        initSystemBarsAndInsets(toolbar);
    }

    private void initNavigationDrawer() {
        NavigationView drawer = getNavigationDrawer();
        if (drawer == null) {
            return;
        }
        drawer.setNavigationItemSelectedListener(this);
        updateNavigationDrawerColors();
        Menu menu = drawer.getMenu();
        // The menu is cleared and rebuilt, so calling this again does not duplicate items.
        menu.clear();
        // The items and their conditions as the builder's drawer preview shows them.
        AppLibrary library = getLibrary();
        Config config = getConfig();
        // The third argument to add is the item's order, so Account (90) comes before Contents
        // (100) and About (2000) comes last; the groups split the drawer into sections.
        if (config.isSab() && hasFeature("user-accounts")) {
            menu.add(R.id.nav_menu_group_1, NAV_MENU_ACCOUNT, 90, getString("Account_Page_Title"));
        }
        if (library.hasContentsScreen()) {
            menu.add(R.id.nav_menu_group_1, NAV_MENU_CONTENTS, 100, getString("Menu_Contents"));
        }
        if (hasFeature("search") && library.hasSearchableBookText()) {
            menu.add(R.id.nav_menu_group_1, NAV_MENU_SEARCH, 101, getString("Menu_Search"));
        }
        // Example: with the feature on, a single collection and no adding of Bibles in the app,
        // the Layout item is left out.
        if (hasFeature("layout-config-change-nav-drawer-menu") &&
                (library.getYouVersionConfig().isAddBiblesInAppEnabled() || library.getBookCollections().size() > 1)) {
            menu.add(R.id.nav_menu_group_1, NAV_MENU_LAYOUT, 102, getString("Menu_Layout"));
        }
        if (config.isSab() && hasFeature("history")) {
            menu.add(R.id.nav_menu_group_2, NAV_MENU_HISTORY, 103, getString("Menu_History"));
        }
        if (config.isSab() && library.hasVerses()) {
            if (hasFeature("annotation-bookmarks")) {
                menu.add(R.id.nav_menu_group_2, NAV_MENU_BOOKMARKS, 110, getString("Annotation_Bookmarks"));
            }
            if (hasFeature("annotation-notes")) {
                menu.add(R.id.nav_menu_group_2, NAV_MENU_NOTES, 111, getString("Annotation_Notes"));
            }
            if (hasFeature("annotation-highlights")) {
                menu.add(R.id.nav_menu_group_2, NAV_MENU_HIGHLIGHTS, 112, getString("Annotation_Highlights"));
            }
        }
        if (hasFeature("share-app-link") || hasFeature("share-apk-file") || hasFeature("share-download-app-link")) {
            menu.add(R.id.nav_menu_group_3, NAV_MENU_SHARE_APP, 300, getString("Menu_Share_App"));
        }
        if (hasFeature("audio-download-manager") && library.hasDownloadableAudioFiles()) {
            menu.add(R.id.nav_menu_group_3, NAV_MENU_DOWNLOADS, 310, getString("Menu_Downloads"));
        }
        if (library.hasPlan()) {
            menu.add(R.id.nav_menu_group_3, NAV_MENU_PLANS, 315, getString("Menu_Plans"));
        }
        Features onboarding = library.getOnboardingScreens().getFeatures();
        // The tour item shows when the onboarding feature is not set at all or is set on; only an
        // explicit off hides it.
        if (library.hasOnboardingScreen() && (!onboarding.featureExists("onboarding-show-in-navigation-drawer") ||
                onboarding.hasFeature("onboarding-show-in-navigation-drawer"))) {
            menu.add(R.id.nav_menu_group_3, NAV_MENU_ONBOARDING, 320, getString("Menu_Onboarding"));
        }
        if (library.hasUserPreferenceSettings()) {
            menu.add(R.id.nav_menu_group_5, NAV_MENU_SETTINGS, 400, getString("Menu_Settings"));
        }
        if (config.isTextSizePopupEnabled()) {
            menu.add(R.id.nav_menu_group_5, NAV_MENU_TEXT_APPEARANCE, 401, getString("Menu_Text_Appearance"));
        }
        // Configured items go into group 6 and, as onNavigationItemSelected's default branch reads
        // them, are numbered from 1000.
        addAdditionalNavigationMenuItems(menu, R.id.nav_menu_group_6);
        // The about text is read from its file on first request, after the library is loaded.
        if (StringUtils.isNotBlank(getDataManager().getAboutBoxText())) {
            menu.add(R.id.nav_menu_group_6, NAV_MENU_ABOUT, 2000, getString("Menu_About"));
        }
        updateNavigationMenuFont();
    }

    /** Configured search items only where there is searchable text. */
    @Override
    protected boolean isAdditionalNavigationMenuItemDisplayed(NavigationMenuItem menuItem) {
        // Example: a configured search item in a library without searchable text is hidden; every
        // other type is shown.
        return menuItem.getType() != NavigationMenuItemType.SEARCH || getLibrary().hasSearchableBookText();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed before the page changes.
        closeNavigationDrawer();
        switch (item.getItemId()) {
            case NAV_MENU_CONTENTS:
                showContents();
                break;
            case NAV_MENU_ACCOUNT:
                showAccountPage();
                break;
            case NAV_MENU_SEARCH:
                showPage(SearchFragment.newInstance(""), "Search");
                break;
            case NAV_MENU_HISTORY:
                showPage(HistoryFragment.newInstance(), "History");
                break;
            case NAV_MENU_LAYOUT:
                showLayoutScreen();
                break;
            case NAV_MENU_BOOKMARKS:
                mAnnotationCoordinator.showAnnotationBookmarks();
                break;
            case NAV_MENU_HIGHLIGHTS:
                mAnnotationCoordinator.showAnnotationHighlights();
                break;
            case NAV_MENU_NOTES:
                mAnnotationCoordinator.showAnnotationNotes();
                break;
            case NAV_MENU_DOWNLOADS:
                showPage(DownloadsFragment.newInstance(), "Downloads");
                break;
            case NAV_MENU_PLANS:
                showPage(PlansFragment.newInstance(), "Plans");
                break;
            case NAV_MENU_SHARE_APP:
                showShareApp();
                break;
            case NAV_MENU_ONBOARDING:
                Class<?> tourClass = getOnboardingActivityClass();
                // The app's own onboarding activity class is used when there is one, else the
                // common OnboardingActivity.
                Intent tour = new Intent(this, tourClass != null ? tourClass : OnboardingActivity.class);
                tour.putExtra(OnboardingActivity.EXTRA_SHOW_ONBOARDING, true);
                startActivity(tour);
                break;
            case NAV_MENU_SETTINGS:
                showPage(SettingsFragment.newInstance(), FRAGMENT_SETTINGS);
                break;
            case NAV_MENU_TEXT_APPEARANCE:
                showTextSizePopup();
                break;
            case NAV_MENU_ABOUT:
                showPage(AboutFragment.newInstance(), FRAGMENT_ABOUT);
                break;
            default:
                // Configured menu items are numbered from 1000.
                int itemIndex = item.getItemId() - 1000;
                onNavigationMenuItemClick(getConfig().getMenuItems().get(itemIndex));
                break;
        }
        return true;
    }

    /**
     * The book page's pager moved: its page's book and chapter become current, numbered as the
     * book pager numbers its pages (across the collection when swiping between books, reversed
     * for right-to-left text, the introduction first).
     */
    @Override
    public void onPageSelected(int position) {
        AppLibrary library = getLibrary();
        Book book = library.getCurrentBook();
        BookCollection bc = library.getBookCollectionFromBook(book);
        // A book that belongs to no collection leaves the current book and chapter unchanged.
        if (bc == null) {
            return;
        }
        int index = position;
        if (hasFeature("book-swipe-between-books") && !Book.isQuizBook(book)) {
            // With swiping across books the pager numbers the pages of the whole collection.
            // Example: 50 pages in right-to-left text, position 0 gives index 49, the collection's
            // last page.
            index = bc.isTextDirectionRTL() ? bc.getPageCount() - position - 1 : position;
            book = bc.getBookFromPageIndex(index);
            if (book == null) {
                return;
            }
            // The book's first page index is subtracted to get the page within that book, and the
            // book is loaded when the swipe enters it.
            index -= bc.getPageIndexForBook(book);
            getDataManager().loadBookIfNotAlready(bc, book);
        } else if (bc.isTextDirectionRTL()) {
            // Without swiping, right-to-left text counts from the end. Example: 1 introduction and
            // 3 chapters, position 0 gives index 3, the last chapter.
            index = book.getChapterCount() + book.getIntroCount() - position - 1;
        }
        // With "hide-empty-chapters" the pager has no pages for empty chapters, so the index is
        // taken in the non-empty list.
        List<Chapter> chapters = hasFeature("hide-empty-chapters") ? book.getNonEmptyChapters() : book.getChapters();
        if (book.hasIntroduction()) {
            // The introduction takes page 0. Example: position 0 gives -1 and so no current
            // chapter, and position 2 gives the second chapter.
            index--;
        }
        library.setCurrentBook(book);
        // Any index outside the chapter list makes the current chapter null, so the title shows
        // the book name alone.
        library.setCurrentChapter(index >= 0 && index < chapters.size() ? chapters.get(index) : null);
        updateActionBar();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Bottom navigation buttons are numbered from 5000 in the order of the configured items.
     */
    @Override
    public boolean onBottomNavigationMenuItemSelected(@NonNull MenuItem item) {
        // Example: item id 5002 gives index 2, the third configured bottom item.
        onNavigationMenuItemClick(getConfig().getBottomNavigationItems().get(item.getItemId() - 5000));
        return true;
    }

    /**
     * A configured drawer or bottom navigation item: the reader's own pages here, the rest (web
     * links, documents, feeds, images, contact links) as the common activity handles them.
     */
    @Override
    protected void onNavigationMenuItemClick(NavigationMenuItem menuItem) {
        switch (menuItem.getType()) {
            case BOOK:
                // The current book, or the first book when none is current, opened through
                // showBook.
                Book book = getLibrary().getCurrentBook() != null ? getLibrary().getCurrentBook() : getLibrary().getFirstBook();
                showBook(book);
                break;
            case CONTENTS:
                showContents();
                break;
            case SEARCH:
                showPage(SearchFragment.newInstance(""), "Search");
                break;
            case PLANS:
                showPage(PlansFragment.newInstance(), "Plans");
                break;
            case SETTINGS:
                showPage(SettingsFragment.newInstance(), FRAGMENT_SETTINGS);
                break;
            case ABOUT:
                showPage(AboutFragment.newInstance(), FRAGMENT_ABOUT);
                break;
            case CHAT:
                showPage(AssistantChatFragment.newInstance(), "Assistant_Chat");
                break;
            default:
                super.onNavigationMenuItemClick(menuItem);
                break;
        }
    }

    /**
     * The title follows the page: the current book and chapter on the book page, else the name
     * of the screen.
     */
    @Override
    protected void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Returns before initActionBar has made the title view, as during loading.
        if (actionBar == null || mTitleTextView == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Mode 0 means no mode is known yet, so it is read from the fragment shown.
        if (getPageMode() == 0) {
            updatePageMode();
        }
        String title;
        switch (getPageMode()) {
            case PageMode.PAGE_BOOK:
                Book book = getLibrary().getCurrentBook();
                Chapter chapter = getLibrary().getCurrentChapter();
                title = (book != null) ? book.getName() : "";
                // Only chapter numbers above 0 add a number to the title and go into history, so
                // each title update for a numbered chapter adds a history entry.
                if (chapter != null && chapter.getChapterNumber() > 0) {
                    title += " " + chapter.getChapterNumberAsString();
                    addToHistory(book, chapter);
                }
                // The hamburger shows only on the book and Contents pages, matching
                // onUpArrowOrHamburgerPressed, which opens the drawer only there.
                showHamburger();
                break;
            case PageMode.PAGE_CONTENTS:
                title = getLibrary().getAppName();
                showHamburger();
                break;
            case PageMode.PAGE_SEARCH:
                title = getString("Menu_Search");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_LAYOUT:
                title = getString("Menu_Layout");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_ANNOTATION_BOOKMARKS:
                title = getString("Annotation_Bookmarks");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_ANNOTATION_HIGHLIGHTS:
                title = getString("Annotation_Highlights");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_ANNOTATION_NOTES:
                title = getString("Annotation_Notes");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_ANNOTATION_NOTE_ADD:
            case PageMode.PAGE_ANNOTATION_NOTE_EDIT:
                title = getString("Annotation_Note");
                // The note add and edit pages show a close icon; other pages below Contents show
                // an up arrow.
                showCloseIconInsteadOfHamburger();
                break;
            case PageMode.PAGE_RESOURCES:
                title = getString("Resources_Config_Title");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_HISTORY:
                title = getString("Menu_History");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_DOWNLOADS:
                title = getString("Menu_Downloads");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_PLANS:
            case PageMode.PAGE_PLAN:
            case PageMode.PAGE_PLAN_SETUP:
                title = getString("Menu_Plans");
                showUpArrowInsteadOfHamburger();
                break;
            case PageMode.PAGE_DOCUMENT:
                title = getDocumentTitle();
                showUpArrowInsteadOfHamburger();
                break;
            default:
                // Other pages show the app name, except while the add-Bible page is visible and
                // has set its title.
                title = (mLayoutAddBibleTitle != null && isFragmentVisible("Layout_Add_Bible"))
                        ? mLayoutAddBibleTitle : getLibrary().getAppName();
                showUpArrowInsteadOfHamburger();
                break;
        }
        mTitleTextView.setText(title);
        // The options menu is rebuilt, so onCreateOptionsMenu picks the buttons for the new mode.
        invalidateOptionsMenu();
    }

    /** The chapter shown on the book page goes into the History page's list (kept in its file). */
    private void addToHistory(Book book, Chapter chapter) {
        if (hasFeature("history")) {
            BookCollection bc = getLibrary().getBookCollectionFromBook(book);
            // History is loaded once, then the file is written again after each added item.
            getDataManager().loadHistoryIfNotAlready()
                    .addItem(new Reference(bc.getId(), book.getBookId(), chapter.getChapterNumber()));
            getDataManager().writeHistory();
        }
    }

    private void showTextSizePopup() {
        TextSizePopupSettings settings = new TextSizePopupSettings();
        // The popup gets font-size and line-height sliders, the app's layout direction and any
        // Resources buttons.
        settings.setFontSizeSlider(true);
        settings.setLineHeightSlider(true);
        settings.setLayoutDirection(getAppLayoutDirectionAsInt());
        addResourceConfigButtons(settings);
        getPopupManager().showTextSizePopup(settings);
    }

    /**
     * A Resources button for the collection shown (for each pane's in two panes, with its name)
     * that has resource collections available, as the builder's HTML export puts them in this popup.
     */
    private void addResourceConfigButtons(TextSizePopupSettings settings) {
        AppLibrary library = getLibrary();
        if (!library.hasResourceCollections()) {
            return;
        }
        // In one pane the loop stops after the first current collection. Example: two panes whose
        // two collections both have resources give two buttons, each with its collection's
        // abbreviation in the interface language.
        boolean twoPane = getConfig().getLayoutMode() == LayoutMode.TWO_PANE;
        for (BookCollection bc : library.getCurrentBookCollections()) {
            if (bc.getResourceConfig().hasAvailableCollections()) {
                String text = twoPane ? String.format(getString("Resources_Config_Caption_With_Name"),
                        StringUtils.nullToEmpty(bc.getAbbrev().getStringForLanguageOrDefaultOrFirst(
                                getConfig().getCurrentInterfaceLanguage().getCode())))
                        : getString("Resources_Config_Caption");
                // The button id is the collection id; onConfigButtonPressed opens that
                // collection's resources page.
                settings.addConfigButton(new ConfigButtonInfo(bc.getId(), text, "TextColor"));
            }
            if (!twoPane) {
                break;
            }
        }
    }

    /** A Resources button of the text appearance popup: the resources page of its collection. */
    @Override
    public void onConfigButtonPressed(ConfigButtonInfo buttonInfo) {
        // The popup is closed before the resources page is shown over it.
        getPopupManager().closePopups();
        showPage(org.renvaren.app.android.scripture.fragment.ResourceConfigFragment.newInstance(buttonInfo.getId()), "Resources");
    }

    public void setLayoutAddBibleTitle(String title) {
        // Stored so updateActionBar can show the title again while the add-Bible page stays
        // visible.
        mLayoutAddBibleTitle = title;
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    /**
     * The toolbar's action buttons for the page shown: save and delete a note, sort and share
     * annotations, save and share a text-on-image, finish editing its text, rotate and crop its
     * background image.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class adds its items first; the buttons for the page mode are added after them.
        super.onCreateOptionsMenu(menu);
        switch (getPageMode()) {
            case PageMode.PAGE_BOOK:
                Chapter chapter = getLibrary().getCurrentChapter();
                // Listen appears only where the user may turn audio on and off and the current
                // chapter has audio.
                if (hasFeature("audio-allow-turn-on-off") && chapter != null && chapter.hasAudio()) {
                    addToolbarButton(menu, MENU_AUDIO, R.drawable.ic_play_arrow_black_24, "Button_Listen");
                }
                // A song of a song book goes into (or out of) the song list's Favorites tab.
                if (Book.isSongBook(getLibrary().getCurrentBook()) && chapter != null) {
                    addToolbarButton(menu, MENU_FAVORITE, R.drawable.ic_favorite_black_24, "Song_List_Favorites");
                }
                break;
            case PageMode.PAGE_LAYOUT:
                // The layout page tells of its changes (onLayoutChangesUpdated); OK applies them.
                Fragment layout = getCurrentFragment();
                // OK shows only once the layout has changes; onLayoutChangesUpdated rebuilds the
                // menu so the button appears.
                if (layout instanceof LayoutFragment && ((LayoutFragment) layout).hasLayoutChanges()) {
                    addToolbarButton(menu, MENU_SAVE, R.drawable.ic_check_black_24, "Button_OK");
                }
                break;
            case PageMode.PAGE_ANNOTATION_NOTE_EDIT:
                addToolbarButton(menu, MENU_DELETE, R.drawable.ic_delete_black_24, "Button_Delete");
                addToolbarButton(menu, MENU_SAVE, R.drawable.ic_check_black_24, "Button_OK");
                break;
            case PageMode.PAGE_ANNOTATION_NOTE_ADD:
            case PageMode.PAGE_EDIT_TEXT_ON_IMAGE:
                addToolbarButton(menu, MENU_SAVE, R.drawable.ic_check_black_24, "Button_OK");
                break;
            case PageMode.PAGE_ANNOTATION_BOOKMARKS:
            case PageMode.PAGE_ANNOTATION_HIGHLIGHTS:
            case PageMode.PAGE_ANNOTATION_NOTES:
                addToolbarButton(menu, MENU_SORT, R.drawable.ic_sort_black_24, null);
                addToolbarButton(menu, MENU_SHARE, R.drawable.ic_share_black_24, "Button_Share");
                break;
            case PageMode.PAGE_TEXT_ON_IMAGE:
                addToolbarButton(menu, MENU_SAVE, R.drawable.ic_check_black_24, "Text_On_Image_Save_Image");
                addToolbarButton(menu, MENU_SHARE, R.drawable.ic_share_black_24, "Button_Share");
                break;
            case PageMode.PAGE_CROP_IMAGE:
                addToolbarButton(menu, MENU_ROTATE, R.drawable.ic_rotate_right_black_24, null);
                addToolbarButton(menu, MENU_SAVE, R.drawable.ic_check_black_24, "Button_OK");
                break;
            default:
                break;
        }
        return true;
    }

    private void addToolbarButton(Menu menu, int id, int iconResId, String titleId) {
        // The id doubles as the order, the button always shows as an icon in the toolbar, and a
        // null title id gives an empty title.
        MenuItem item = menu.add(Menu.NONE, id, id, (titleId != null) ? getString(titleId) : "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateMenuItemColor(item, iconResId, getAppBarIconColor());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The mode and the fragment are read once, before any branch changes the page.
        int mode = getPageMode();
        Fragment fragment = getCurrentFragment();
        switch (item.getItemId()) {
            case android.R.id.home:
                onUpArrowOrHamburgerPressed();
                return true;
            case MENU_SAVE:
                // Save is chosen by page mode first, then by the fragment type, for the layout and
                // crop pages that have no mode case here.
                if (mode == PageMode.PAGE_ANNOTATION_NOTE_ADD || mode == PageMode.PAGE_ANNOTATION_NOTE_EDIT) {
                    mAnnotationCoordinator.saveAnnotationNote();
                } else if (mode == PageMode.PAGE_TEXT_ON_IMAGE) {
                    mTextOnImageCoordinator.saveTextOnImage();
                } else if (mode == PageMode.PAGE_EDIT_TEXT_ON_IMAGE) {
                    mTextOnImageCoordinator.saveEditedTextOnImage();
                } else if (fragment instanceof LayoutFragment) {
                    ((LayoutFragment) fragment).applyLayout();
                } else if (fragment instanceof CropImageFragment) {
                    // The cropped image is written first; the crop page is then popped at once so
                    // the page below is current before the coordinator gets the file path.
                    String filePath = ((CropImageFragment) fragment).cropImageToFile();
                    getSupportFragmentManager().popBackStackImmediate();
                    mTextOnImageCoordinator.onCroppedImageSaved(filePath);
                }
                return true;
            case MENU_DELETE:
                mAnnotationCoordinator.deleteAnnotationNote();
                return true;
            case MENU_AUDIO:
                toggleAudio();
                return true;
            case MENU_FAVORITE:
                Book song = getLibrary().getCurrentBook();
                // The current chapter number serves as the song number for the favorite.
                new SongFavoritesManager(getSharedPreferences()).toggleFavorite(
                        getLibrary().getBookCollectionFromBook(song), song, getLibrary().getCurrentChapter().getChapterNumber());
                return true;
            case MENU_SHARE:
                if (mode == PageMode.PAGE_TEXT_ON_IMAGE) {
                    mTextOnImageCoordinator.shareTextOnImage();
                } else {
                    mAnnotationCoordinator.shareAnnotations();
                }
                return true;
            case MENU_SORT:
                View anchor = findViewById(MENU_SORT);
                // The sort popup anchors on the view with the sort button's id, or on the toolbar
                // when none is found.
                mAnnotationCoordinator.popupAnnotationsSortMenu(anchor != null ? anchor : findViewById(R.id.toolbar));
                return true;
            case MENU_ROTATE:
                if (fragment instanceof CropImageFragment) {
                    ((CropImageFragment) fragment).rotateImage();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** The book page's Listen button: audio on shows the audio toolbar for the chapter, off hides it. */
    private void toggleAudio() {
        BookFragment bookFragment = getBookFragment();
        if (bookFragment == null) {
            return;
        }
        // Turning off pauses first, turns audio off, then updates the audio toolbar. Turning on
        // initialises the player with false, where the notification's listen action passes
        // START_AUDIO.
        if (getReaderApplication().getAudioPlayers().isAudioOn()) {
            bookFragment.pausePlayer();
            getReaderApplication().getAudioPlayers().turnAudioOff();
            bookFragment.updateAudioToolbar();
        } else {
            getReaderApplication().getAudioPlayers().turnAudioOn();
            bookFragment.showAndInitialisePlayer(false);
        }
    }

    @Override
    public void onUpArrowOrHamburgerPressed() {
        int mode = getPageMode();
        // On the book and Contents pages the button toggles the drawer; elsewhere it goes back.
        if (mode == PageMode.PAGE_BOOK || mode == PageMode.PAGE_CONTENTS) {
            if (isNavigationDrawerOpen()) {
                closeNavigationDrawer();
            } else {
                openNavigationDrawer();
            }
        } else {
            goBack();
        }
    }
    //endregion

    //region Moving between pages
    private void showPage(Fragment fragment, String tag) {
        // The toolbar is rebuilt after the fragment is replaced, so the title and buttons follow
        // the new page.
        replaceFragment(fragment, tag);
        updateActionBar();
    }

    /**
     * Back first closes the drawer or a popup on the book page; otherwise the page on top is
     * popped, and from the first page the app closes.
     */
    @Override
    protected boolean handleBackPressed() {
        // Returning true keeps the back press here; false leaves it to the base class. A popup is
        // only checked when the book page is shown.
        if (isNavigationDrawerOpen()) {
            closeNavigationDrawer();
            return true;
        }
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null && bookFragment.isPopupShowing()) {
            bookFragment.closePopup();
            return true;
        }
        return false;
    }

    private void showContents() {
        // Nothing happens when Contents is already shown; otherwise a new Contents page opens on
        // the first screen, not on the screen last viewed.
        if (!isFragmentVisible(FRAGMENT_CONTENTS) || getPageMode() != PageMode.PAGE_CONTENTS) {
            showPage(ContentsFragment.newInstance(getFirstContentsScreenId()), FRAGMENT_CONTENTS);
        }
    }

    private String getFirstContentsScreenId() {
        ContentsScreen screen = getLibrary().getContents().getFirstScreen();
        // Null when the contents have no first screen.
        return (screen != null) ? screen.getId() : null;
    }

    private BookFragment getBookFragment() {
        // Null whenever a page other than the book page is in the container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        return (fragment instanceof BookFragment) ? (BookFragment) fragment : null;
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(getContainerId());
    }

    /**
     * Makes the reference the current book, chapter and verse, and shows it on the book page.
     */
    public void goToReference(Reference ref) {
        AppLibrary library = getLibrary();
        // A reference without a known collection uses the first collection holding the book; when
        // no book is found, nothing changes.
        BookCollection bc = ref.hasBookCollectionId() ? library.getBookCollectionFromId(ref.getBookCollectionId()) : null;
        if (bc == null) {
            bc = library.getFirstBookCollectionWithBook(ref.getBookId());
        }
        Book book = (bc != null) ? bc.getBook(ref.getBookId()) : null;
        if (book == null) {
            return;
        }
        // The book is loaded before its chapter is looked up.
        getDataManager().loadBookIfNotAlready(bc, book);
        Chapter chapter = book.getChapter(ref.getChapterNumber());
        library.setCurrentBook(book);
        library.setCurrentChapter(chapter);
        // The verse range, or an empty string for a reference without a verse.
        library.setCurrentVerse(ref.hasVerse() ? ref.getVerseRange() : "");
        showBook(book);
    }

    private void showBook(Book book) {
        BookFragment bookFragment = getBookFragment();
        // The same book moves the existing book page to the new current chapter; another book gets
        // a new book page.
        if (bookFragment != null && book.getBookId().equals(bookFragment.getBookId())) {
            bookFragment.updateCurrentChapter();
        } else {
            showPage(BookFragment.newInstance(book.getBookId()), FRAGMENT_BOOK);
        }
        // Also needed in the in-place branch, where showPage does not run.
        updateActionBar();
    }

    private void showLayoutScreen() {
        showPage(LayoutFragment.newInstance(getLibrary()), "Layout");
    }

    public void showCompareVersions(String bookId, int chapterNumber, ArrayList<String> selectedItemIds) {
        showPage(CompareVersionsFragment.newInstance(getLibrary().getCurrentBookCollection().getId(), bookId, chapterNumber, selectedItemIds), "Compare_Versions");
    }

    public void showTextOnImage(Reference reference, String text, String refText, TextOnImageSettings settings) {
        showPage(TextOnImageFragment.newInstance(reference, text, refText, settings), TextOnImageCoordinator.FRAGMENT_TEXT_ON_IMAGE);
    }

    void showCropImageEditor(String filePath) {
        showPage(CropImageFragment.newInstance(filePath), "Crop_Image");
    }
    //endregion

    //region Song list positions
    private String getSongListKey(String bookId, SongOrder order) {
        // The book id, "|" and the order's string form, so each order of a song book keeps its own
        // position.
        return bookId + "|" + order;
    }

    public void onSongListScrollPositionChanged(String bookId, SongOrder order, int position, int offset) {
        mSongListScrollPositions.put(getSongListKey(bookId, order), new int[] { position, offset });
    }

    public int getSongListScrollPosition(String bookId, SongOrder order) {
        int[] value = mSongListScrollPositions.get(getSongListKey(bookId, order));
        // 0 when no position was stored, the top of the list.
        return (value != null) ? value[0] : 0;
    }

    public int getSongListScrollOffset(String bookId, SongOrder order) {
        int[] value = mSongListScrollPositions.get(getSongListKey(bookId, order));
        return (value != null) ? value[1] : 0;
    }

    public int getSongListTabPosition(String bookId) {
        Integer value = mSongListTabPositions.get(bookId);
        return (value != null) ? value : 0;
    }

    public void onSongListTabPositionChanged(String bookId, int position) {
        mSongListTabPositions.put(bookId, position);
    }
    //endregion

    //region PopupManager.OnSelectListener
    @Override
    public void onBookSelected(int bookIndex) {
        BookCollection bc = getLibrary().getCurrentBookCollection();
        // The index counts in the current collection's book list. Song books open their song
        // lists; other books go to their first chapter, or to chapter 0 when they have none.
        Book book = bc.getBooks().get(bookIndex);
        getDataManager().loadBookIfNotAlready(bc, book);
        if (book.isSongBook()) {
            getLibrary().setCurrentBook(book);
            showPage(SongListsFragment.newInstance(book.getBookId()), "Song_List");
        } else {
            Chapter chapter = book.getFirstChapter();
            goToReference(new Reference(bc.getId(), book.getBookId(), chapter != null ? chapter.getChapterNumber() : 0));
        }
    }

    @Override
    public void onChapterSelected(int chapterNumber) {
        Book book = getLibrary().getCurrentBook();
        // The chapter is taken in the current book and its collection.
        goToReference(new Reference(getLibrary().getBookCollectionFromBook(book).getId(), book.getBookId(), chapterNumber));
    }

    @Override
    public void onVerseSelected(int chapterNumber, int verseNumber) {
        Book book = getLibrary().getCurrentBook();
        goToReference(new Reference(getLibrary().getBookCollectionFromBook(book).getId(), book.getBookId(),
                chapterNumber, String.valueOf(verseNumber)));
    }

    @Override
    public void onReferenceSelected(Book book, int chapterNumber, int verseNumber) {
        // A verse number of 0 or less gives an empty verse, so the reference is to the chapter
        // alone.
        String verse = (verseNumber > 0) ? String.valueOf(verseNumber) : "";
        goToReference(new Reference(getLibrary().getBookCollectionFromBook(book).getId(), book.getBookId(),
                chapterNumber, verse));
    }

    @Override
    public void onUpdateActionBarTitles(Book book, Chapter chapter) {
        // Sets only the title text; unlike updateActionBar it adds nothing to history.
        if (mTitleTextView != null && book != null) {
            String title = book.getName();
            if (chapter != null && chapter.getChapterNumber() > 0) {
                title += " " + chapter.getChapterNumberAsString();
            }
            mTitleTextView.setText(title);
        }
    }

    /**
     * Menu item ids: 100-103 selected-text share and compare, 200-203 text-on-image share and
     * save, 5001-5004 the long-press menu of the chapter text. Each goes to the page showing it.
     */
    @Override
    public void onPopupMenuItemClick(int menuItemId) {
        // The book page handles the long-press ids and the audio settings and passes other ids to
        // itself. On other pages the audio settings still open, and the rest goes to the Contents
        // or text-on-image page.
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BookFragment) {
            BookFragment bookFragment = (BookFragment) fragment;
            switch (menuItemId) {
                case 5001:
                    bookFragment.copyLongPressSelectedText();
                    break;
                case 5002:
                    bookFragment.shareLongPressSelectedText();
                    break;
                case 5003:
                    bookFragment.drawLongPressSelectedTextOnImage();
                    break;
                case 5004:
                    bookFragment.searchLongPressSelectedText();
                    break;
                case AudioSettingsMenuAdapter.MENU_ITEM_PLAYBACK_SPEED:
                    onShowAudioSpeedSetting();
                    break;
                case AudioSettingsMenuAdapter.MENU_ITEM_TIMER:
                    onShowAudioTimerSetting();
                    break;
                default:
                    bookFragment.onPopupMenuItemClick(menuItemId);
                    break;
            }
        } else if (menuItemId == AudioSettingsMenuAdapter.MENU_ITEM_PLAYBACK_SPEED) {
            onShowAudioSpeedSetting();
        } else if (menuItemId == AudioSettingsMenuAdapter.MENU_ITEM_TIMER) {
            onShowAudioTimerSetting();
        } else if (fragment instanceof ContentsFragment) {
            ((ContentsFragment) fragment).onPopupMenuItemClick(menuItemId);
        } else if (fragment instanceof TextOnImageFragment) {
            ((TextOnImageFragment) fragment).onPopupMenuItemClick(menuItemId);
        }
    }
    //endregion

    //region LinkListener
    @Override
    public void onAnnotationNoteLinkPressed(Annotation annotation) {
        mAnnotationCoordinator.onAnnotationNoteLinkPressed(annotation);
    }

    @Override
    public void onAnnotationEdit(Annotation annotation) {
        mAnnotationCoordinator.onAnnotationEdit(annotation);
    }

    private DisplayWriter getPopupWriter() {
        // The data manager's display writer builds the HTML of every popup below.
        return getDataManager().getDisplayWriter();
    }

    @Override
    public void onFootnoteLinkPressed(BookCollection bc, int footnoteIndex, Links footnotes) {
        // A fresh Links is filled by the writer with the links in the footnote's HTML, so the
        // popup can act on them.
        Links links = new Links();
        String html = getPopupWriter().getHtmlForFootnote(bc, footnotes.getFootnote(footnoteIndex), links);
        getPopupManager().showPopup(html, links, bc);
    }

    @Override
    public void onExtendedFootnoteLinkPressed(BookCollection bc, int footnoteIndex, Links footnotes) {
        Links links = new Links();
        String html = getPopupWriter().getHtmlForFootnote(bc, footnotes.getExtendedFootnote(footnoteIndex), links);
        getPopupManager().showPopup(html, links, bc);
    }

    @Override
    public void onCrossRefLinkPressed(BookCollection bc, int crossRefIndex, Links crossRefs) {
        Links links = new Links();
        String html = getPopupWriter().getHtmlForCrossRef(bc, crossRefs.getCrossReference(crossRefIndex), links);
        getPopupManager().showPopup(html, links, bc);
    }

    @Override
    public void onImageLinkPressed(int imageIndex, Links images) {
        // The image's HTML uses the links passed in and shows with the current collection.
        String html = getPopupWriter().getHtmlForImage(imageIndex, images);
        getPopupManager().showPopup(html, images, getLibrary().getCurrentBookCollection());
    }

    @Override
    public void onGlossaryLinkPressed(BookCollection bc, int index) {
        // The glossary is parsed before the entry is looked up; a missing entry shows no popup.
        getDataManager().parseGlossary(bc);
        GlossaryEntry entry = bc.getGlossary().getEntry(index);
        if (entry != null) {
            Links links = new Links();
            String html = getPopupWriter().getHtmlForGlossaryEntry(bc, entry, links);
            getPopupManager().showPopup(html, links, bc);
        }
    }

    @Override
    public void onReferenceLinkPressed(BookCollection bc, Reference reference, int verseIndex) {
        // Popups are closed first. A reference without a collection id takes the collection of the
        // text it was in.
        mPopupManager.closePopups();
        if (reference != null) {
            if (!reference.hasBookCollectionId() && bc != null) {
                reference.setBookCollectionId(bc.getId());
            }
            goToReference(reference);
        }
    }

    @Override
    public void onResourceLinkPressed(int index, int id) {
        // The index is passed to the resources page as a string.
        showPage(org.renvaren.app.android.scripture.fragment.ResourceConfigFragment.newInstance(String.valueOf(index)), "Resources");
    }

    @Override
    public void onLaunchReferenceLinkPressed(BookCollection bc, Reference reference) {
        // Handled as a reference link, with verse index 0.
        onReferenceLinkPressed(bc, reference, 0);
    }

    @Override
    public void onUpArrowPressed() {
        goBack();
    }

    @Override
    public void onVideoLinkPressed(Video video) {
        showPage(org.renvaren.app.android.common.fragment.VideoViewerFragment.newInstance(video), "Video");
    }

    @Override
    public void onVideoDownloadNeeded(Video video) {
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null) {
            bookFragment.downloadVideoFileIfConnected(video);
        }
    }

    @Override
    public void onViewPlanButtonPressed(PlanInfo planInfo) {
        // The day index is the day's position in the plan's list, and -1 when indexOf does not
        // find it.
        showPage(PlanFragment.newInstance(planInfo.getPlan().getId(), planInfo.getPlan().getDays().indexOf(planInfo.getPlanDay())), "Plan");
    }

    @Override
    public void onContentsButtonPressed() {
        showContents();
    }
    //endregion

    //region OnAudioEventListener
    @Override
    public void onPageChangedByAudio(Book book) {
        updateActionBar();
    }

    @Override
    public void onPlayAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener onCompletionListener, boolean startPlaying) {
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null) {
            bookFragment.playAudioClip(audioFilename, onCompletionListener, startPlaying);
        }
    }

    @Override
    public void onUpButtonPressedOnTopToolbar() {
        goBack();
    }

    @Override
    public void onFullScreenButtonPressed() {
        // Hides both the toolbar and the status bar; the exit button shows both again.
        hideActionBar();
        hideStatusBar();
    }

    @Override
    public void onFullScreenExitButtonPressed() {
        showActionBar();
        showStatusBar();
    }

    @Override
    public void onShowAudioSettingsMenu(View view) {
        // The remaining time is passed only while the timer is active, else null.
        String remaining = isAudioTimerActive() ? getAudioTimerRemainingText() : null;
        getPopupManager().showPopupMenu(AudioSettingsMenuAdapter.getPopupMenuItems(getLibrary(), mAudioTimerMinutes, remaining),
                getAppLayoutDirectionAsInt(), view, true);
    }

    @Override
    public void onShowAudioSpeedSetting() {
        String[] entries = new String[AUDIO_SPEEDS.length];
        String[] values = new String[AUDIO_SPEEDS.length];
        for (int i = 0; i < AUDIO_SPEEDS.length; i++) {
            // Formatted with Locale.US, so the decimal point stays a dot for Float.parseFloat in
            // the callback.
            values[i] = String.format(Locale.US, "%.1f", AUDIO_SPEEDS[i]);
            entries[i] = values[i].equals("1.0") ? getString("Settings_Audio_Speed_Normal") : values[i] + "x";
        }
        // The saved speed is formatted the same way so it matches one value; a speed not in the
        // list, such as 1.5, matches none.
        String current = String.format(Locale.US, "%.1f", getConfig().getFeatures().getFloatValue("audio-speed"));
        showSettingsListSelector(getString("Settings_Audio_Speed"), entries, values, current, setting -> {
            float speed = Float.parseFloat(setting.getValue());
            // The choice is kept in the features and applied at once to the player, when there is
            // one.
            getConfig().getFeatures().setFloatValue("audio-speed", speed);
            AppMediaPlayer player = getReaderApplication().getAudioPlayers().getPlayer();
            if (player != null) {
                player.setSpeed(speed);
            }
        });
    }

    /**
     * The sleep timer pauses the audio when the chosen number of minutes has passed; 0 turns it
     * off.
     */
    @Override
    public void onShowAudioTimerSetting() {
        String[] entries = new String[AUDIO_TIMER_MINUTES.length];
        String[] values = new String[AUDIO_TIMER_MINUTES.length];
        for (int i = 0; i < AUDIO_TIMER_MINUTES.length; i++) {
            values[i] = String.valueOf(AUDIO_TIMER_MINUTES[i]);
            entries[i] = AudioSettingsMenuAdapter.getAudioTimerDisplayName(AUDIO_TIMER_MINUTES[i]);
        }
        showSettingsListSelector(getString("Settings_Audio_Timer"), entries, values, String.valueOf(mAudioTimerMinutes), setting -> {
            mAudioTimerMinutes = Integer.parseInt(setting.getValue());
            // Any pending timer is removed first, so only one can run. Example: 15 minutes posts
            // the runnable 900000 ms ahead and sets the deadline to now plus that.
            mHandler.removeCallbacks(mAudioTimerRunnable);
            if (mAudioTimerMinutes > 0) {
                mAudioTimerEndMs = SystemClock.elapsedRealtime() + mAudioTimerMinutes * 60000L;
                mHandler.postDelayed(mAudioTimerRunnable, mAudioTimerMinutes * 60000L);
            } else {
                mAudioTimerEndMs = 0;
            }
        });
    }

    @Override
    public boolean isAudioTimerActive() {
        return mAudioTimerEndMs > 0;
    }

    /**
     * Time left on the sleep timer as m:ss, rounded up to the second.
     */
    @Override
    public String getAudioTimerRemainingText() {
        // Adding 999 before dividing rounds up. Example: 61500 ms left gives 62 seconds, shown as
        // "1:02"; a deadline already past gives 0.
        long remainingSeconds = Math.max(0, (mAudioTimerEndMs - SystemClock.elapsedRealtime() + 999) / 1000);
        return String.format(Locale.US, "%d:%02d", remainingSeconds / 60, remainingSeconds % 60);
    }
    //endregion

    //region Screen taps, scrolling, page loading, font size
    @Override
    public void onScreenSingleTap() {
        // A single tap shows or hides the toolbar; a double tap does the same.
        if (isActionBarShowing()) {
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    @Override
    public void onScreenDoubleTap() {
        onScreenSingleTap();
    }

    @Override
    public void onHideSystemBars() {
        hideStatusBar();
        hideNavigationBar();
    }

    @Override
    public void onScrollPositionChanged(ScrollPosition scrollPosition, String bookCollectionId) {
        // Scroll changes go to the book page when it is shown.
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null) {
            bookFragment.onViewerScrollPositionChanged(scrollPosition, bookCollectionId);
        }
    }

    @Override
    public void onPageLoaded() {
        // The progress wheel is hidden once a chapter page has loaded.
        hideProgressWheel();
    }

    @Override
    public void onFontSizeChanged() {
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null) {
            bookFragment.updateFontSizeOnFragments();
        }
    }

    @Override
    /**
     * A tapped verse number moves the audio, when there is a player, to that verse.
     */
    public void onVerseNumberPressed(String verseNumber) {
        BookFragment bookFragment = getBookFragment();
        // Forwarded with false as the second argument.
        if (bookFragment != null) {
            bookFragment.selectVerseForAudio(verseNumber, false);
        }
    }
    //endregion

    //region SearchTask.OnSearchListener
    private SearchFragment getSearchFragment() {
        // Null when the user has left the search page; results found after that are not shown.
        Fragment fragment = getCurrentFragment();
        return (fragment instanceof SearchFragment) ? (SearchFragment) fragment : null;
    }

    @Override
    public void onSearchStart() {
    }

    @Override
    public void onSearchFirstResultFound() {
        SearchFragment searchFragment = getSearchFragment();
        if (searchFragment != null) {
            // The progress indicator goes once the first result is in.
            searchFragment.hideSearchProgress();
        }
    }

    @Override
    public void onSearchResultFound(SearchResult searchResult) {
        SearchFragment searchFragment = getSearchFragment();
        if (searchFragment != null) {
            searchFragment.addSearchResult(searchResult);
        }
    }

    @Override
    public void onSearchResultSelected(int position) {
        // The position indexes the library's search results list.
        goToReference(getLibrary().getSearchResults().get(position).getReference());
    }

    @Override
    public void onSearchCompleted() {
        SearchFragment searchFragment = getSearchFragment();
        // No entries are reported only when the library holds no results at completion.
        if (searchFragment != null && !getLibrary().hasSearchResults()) {
            searchFragment.reportNoEntriesFound();
        }
    }
    //endregion

    //region ChapterFragment.OnSelectedTextListener
    @Override
    public void onSearch(String selectedText) {
        // The selected text becomes the query of a new search page.
        showPage(SearchFragment.newInstance(selectedText), "Search");
    }

    @Override
    public void onTextSelectionChanged(int textLength) {
    }

    @Override
    public boolean onShowSelectedTextTools(BookCollection bookCollection, boolean allowSearch) {
        BookFragment bookFragment = getBookFragment();
        // False when the book page is not shown.
        return bookFragment != null && bookFragment.showSelectedTextTools(bookCollection, allowSearch);
    }

    @Override
    public void onHideSelectedTextTools() {
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null) {
            bookFragment.hideSelectedTextTools();
        }
    }

    @Override
    public void onRemoveHighlightingFromSelectedText() {
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null) {
            bookFragment.removeHighlightingFromSelectedText();
        }
    }

    @Override
    public void onHighlightSelectedText(int index) {
        BookFragment bookFragment = getBookFragment();
        if (bookFragment != null) {
            bookFragment.highlightSelectedText(index);
        }
    }

    @Override
    public void onDrawTextOnImage(Reference ref, String text, String selectedText) {
        mTextOnImageCoordinator.showTextOnImage(ref, text, selectedText);
    }

    @Override
    public void onAddNoteToSelectedText(BookCollection bookCollection, Book book, Chapter chapter, SelectedTextItems selectedTextItems) {
        mAnnotationCoordinator.onAddNoteToSelectedText(bookCollection, book, chapter, selectedTextItems);
    }
    //endregion

    //region Contents, downloads, songs, annotations
    @Override
    public void onContentsItemPressed(ContentsItem item) {
        LinkType linkType = item.getLinkType();
        // Screen links open a new Contents page on that screen, and reference links go to the book
        // page. Other links go by location; locations not listed here do nothing.
        if (linkType == LinkType.LINK_TO_SCREEN) {
            showPage(ContentsFragment.newInstance(item.getLinkTarget()), FRAGMENT_CONTENTS);
        } else if (linkType == LinkType.LINK_TO_REFERENCE && item.getReference() != null) {
            goToReference(item.getReference());
        } else if (linkType == LinkType.LINK_TO_OTHER && item.hasLinkLocation()) {
            String target = item.getLinkTarget();
            switch (item.getLinkLocation()) {
                case ABOUT:
                    showPage(AboutFragment.newInstance(), FRAGMENT_ABOUT);
                    break;
                case CHAT:
                    showPage(AssistantChatFragment.newInstance(), "Assistant_Chat");
                    break;
                case DOCUMENT:
                    showPdfDocument(target);
                    break;
                case FEED:
                    showFeed(target);
                    break;
                case IMAGE:
                    // Images are looked up under the "illustrations/" folder.
                    showImageInViewer("illustrations/" + target, false);
                    break;
                case LAYOUT:
                    showLayoutScreen();
                    break;
                case SETTINGS:
                    showPage(SettingsFragment.newInstance(), FRAGMENT_SETTINGS);
                    break;
                case PLANS:
                    showPage(PlansFragment.newInstance(), "Plans");
                    break;
                case RADIO:
                    showPage(RadioFragment.newInstance(target), "Radio");
                    break;
                case WEBSITE:
                    openWebsite(target);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onContentsFeedItemPressed(String feedId, int itemIndex) {
        showFeedItem(feedId, itemIndex);
    }

    @Override
    public void onContentsPageLoading() {
        showProgressWheel();
    }

    @Override
    public void onContentsPageLoaded() {
        hideProgressWheel();
    }

    @Override
    public void onContentsScreenScrollPositionChanged(String screenId, int scrollYPosition) {
        // Kept per screen id; getContentsScreenScrollPosition gives 0 for a screen not yet
        // scrolled.
        mContentsScrollPositions.put(screenId, scrollYPosition);
    }

    @Override
    public int getContentsScreenScrollPosition(String screenId) {
        Integer value = mContentsScrollPositions.get(screenId);
        return (value != null) ? value : 0;
    }

    @Override
    public void onDownloadManagerSelectionChanged() {
        // A changed selection changes the toolbar buttons, so the menu is rebuilt.
        invalidateOptionsMenu();
    }

    @Override
    public void onSongItemSelected(SongItem songItem) {
        Book book = getLibrary().getCurrentBook();
        // The song's number is used as the chapter number in the current song book.
        goToReference(new Reference(getLibrary().getBookCollectionFromBook(book).getId(), book.getBookId(),
                songItem.getNumber()));
    }

    @Override
    public void onGoToAnnotationReference(Reference reference) {
        mAnnotationCoordinator.onGoToAnnotationReference(reference);
    }

    @Override
    public void onEditAnnotationNote(Annotation annotation) {
        mAnnotationCoordinator.onEditAnnotationNote(annotation);
    }

    @Override
    public void onFragmentDestroyed(BaseFragment fragment) {
    }

    @Override
    public void onNeedToReloadLibrary() {
        // The intro activity starts over in a new task with CLEAR_TOP, and this activity finishes,
        // so the library is loaded again from the start.
        Intent intent = new Intent(this, getIntroActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    //endregion

    //region Text on image
    @Override
    public void onEditTextOnImage(BookCollection bookCollection, Book book, String text, String referenceText) {
        mTextOnImageCoordinator.showEditTextOnImage(bookCollection, book, text, referenceText);
    }

    @Override
    public void onBackgroundImageSelected(String imageFilename) {
        mTextOnImageCoordinator.onBackgroundImageSelected(imageFilename);
    }
    //endregion

    //region Layout
    @Override
    public void showLayoutConfigurationScreen() {
        showLayoutScreen();
    }

    /**
     * Back from the layout page to the book page; with changes, a new book page shows the new
     * layout (the page below it may be another page, such as Contents, so nothing else is popped)
     * with the collections the layout now names in its panes; the layout is kept in the preferences.
     */
    @Override
    public void onCloseLayoutChanges(boolean changesMade) {
        // goBack runs first, so getBookFragment sees the page below the layout page. With changes
        // the collections are set up again and the layout is saved with apply; a new book page is
        // shown only when the page below is a book page.
        goBack();
        if (changesMade) {
            getLibrary().initCurrentBookCollectionsForLayout();
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            getDataManager().saveLayoutPreferences(editor);
            editor.apply();
            BookFragment bookFragment = getBookFragment();
            Book book = getLibrary().getCurrentBook();
            if (bookFragment != null && book != null) {
                showPage(BookFragment.newInstance(book.getBookId()), FRAGMENT_BOOK);
            }
        }
    }

    @Override
    public void showLayoutBookCollectionSelector(LayoutMode layoutMode, int layoutItemIndex, BookCollection selectedBc) {
        // The dialog gets the library and this activity as listener; its choice returns through
        // onLayoutBookCollectionSelected.
        LayoutSelectorDialog dialog = LayoutSelectorDialog.newInstance(layoutMode, layoutItemIndex, selectedBc);
        dialog.setLibrary(getLibrary());
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "Layout_Selector");
    }

    @Override
    public void onLayoutBookCollectionSelected(LayoutMode layoutMode, int layoutItemIndex, BookCollection selectedBc) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof LayoutFragment) {
            ((LayoutFragment) fragment).onBookCollectionSelected(layoutMode, layoutItemIndex, selectedBc);
        }
    }

    @Override
    public void showLayoutAddBibleScreen() {
        showPage(LayoutAddBibleFragment.newInstance(), "Layout_Add_Bible");
    }

    @Override
    public void onLayoutBookCollectionAdded(BookCollection bc) {
        // The add-Bible page is popped at once so the layout page is current before it is told of
        // the new collection.
        getSupportFragmentManager().popBackStackImmediate();
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof LayoutFragment) {
            ((LayoutFragment) fragment).onBookCollectionAdded(bc);
        }
    }

    @Override
    public void showLayoutBookCollectionInfo(BookCollection bc) {
        showPage(LayoutInfoFragment.newInstance(bc.getId()), "Layout_Info");
    }

    @Override
    public void onLayoutBookCollectionRemoved(BookCollection bc) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof LayoutFragment) {
            ((LayoutFragment) fragment).onBookCollectionRemoved(bc);
        }
    }

    @Override
    public void onLayoutChangesUpdated() {
        invalidateOptionsMenu();
    }
    //endregion

    //region Plans
    @Override
    public void onPlanLaunchSetup(Plan plan) {
        showPage(PlanSetupFragment.newInstance(plan.getId()), "Plan_Setup");
    }

    @Override
    public void onShowPlanSetupTimePicker(Plan plan, int planTime) {
        // The picker gets the plan's current time; its result comes back through
        // onPlanSetupTimePicked.
        PlanTimePickerFragment.newInstance(plan.getId(), planTime).show(getSupportFragmentManager(), "Plan_Time");
    }

    @Override
    public void onShowPlanStartDatePicker(Plan plan) {
        PlanDatePickerFragment.newInstance(plan.getId()).show(getSupportFragmentManager(), "Plan_Date");
    }

    @Override
    public void onPlanSelected(String planName) {
        showPage(PlanFragment.newInstance(planName, -1), "Plan");
    }

    @Override
    public void onPlanItemSelected(Plan plan, PlanItem planItem) {
        goToReference(planItem.getReference());
    }

    @Override
    public void onPlanSetupCompleted(Plan plan) {
        // Going back first puts the plan's page in the container before it is asked to start the
        // plan.
        goBack();
        // Back on the plan's page: the plan set up is started (a started one saves its changed setup).
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof PlanFragment) {
            ((PlanFragment) fragment).startPlanAfterSetup();
        }
    }

    @Override
    public void onPlanSetupTimePicked() {
        refreshCurrentFragment();
    }

    @Override
    public void onPlanSetupDatePicked() {
        refreshCurrentFragment();
    }

    private void refreshCurrentFragment() {
        // A page is refreshed by updating its color theme; a fragment that is not a BaseFragment
        // is left as it is.
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).updateColorTheme();
        }
    }
    //endregion
}

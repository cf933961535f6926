/*
 * Hosts every dictionary screen as a fragment in a single container and routes all navigation
 * through it: drawer items, toolbar menu items and fragment listener callbacks each end in a show
 * method that replaces the container content, adds the change to the back stack, records the page
 * mode and then calls updateActionBar. The page mode is the shared state that drives the app bar
 * title, the hamburger or up arrow, which options menu items are visible and how the up button and
 * back press behave. Setup is split across lifecycle calls: onCreate only builds the layout and
 * either finishes (no lexicon loaded) or flags initialisation, onResume then runs the device
 * security check, and only a successful check adds the main lists fragment and builds the bars.
 * Entry, index and search result views also push onto a History object shared with the
 * application, which the viewer fragments read their content from.
 */
package org.renvaren.app.android.dictionary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.Collections;
import java.util.List;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.OnBitmapCapturedListener;
import org.renvaren.app.android.common.components.OnCheckSecurityListener;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.popup.TextSizePopupSettings;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.dictionary.contribution.BaseContributionFragment;
import org.renvaren.app.android.dictionary.contribution.ContributionFragment;
import org.renvaren.app.android.dictionary.contribution.ContributionManager;
import org.renvaren.app.android.dictionary.contribution.ContributionsFragment;
import org.renvaren.app.android.dictionary.contribution.ContributorFragment;
import org.renvaren.app.android.dictionary.fragment.AboutFragment;
import org.renvaren.app.android.dictionary.fragment.BaseFragment;
import org.renvaren.app.android.dictionary.fragment.BaseViewerFragment;
import org.renvaren.app.android.dictionary.fragment.FlashcardFragment;
import org.renvaren.app.android.dictionary.fragment.IndexListFragment;
import org.renvaren.app.android.dictionary.fragment.LexiconListFragment;
import org.renvaren.app.android.dictionary.fragment.MainListsFragment;
import org.renvaren.app.android.dictionary.fragment.MainViewerFragment;
import org.renvaren.app.android.dictionary.fragment.SearchFragment;
import org.renvaren.app.android.dictionary.fragment.SettingsFragment;
import org.renvaren.app.android.dictionary.fragment.WordGameFragment;
import org.renvaren.app.android.dictionary.fragment.WordGamesFragment;
import org.renvaren.app.android.dictionary.misc.DisplayEvent;
import org.renvaren.app.android.dictionary.misc.EntryImageHelper;
import org.renvaren.app.android.dictionary.misc.History;
import org.renvaren.app.android.dictionary.popup.LexiconPopupManager;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.flashcard.WordGames;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

/**
 * Main activity.
 */
public class MainActivity extends BaseActivity implements
        LexiconListFragment.OnEntrySelectedListener,
        OnFontSizeChangedListener,
        BaseViewerFragment.OnFullScreenToggleListener,
        IndexListFragment.OnIndexSelectedListener,
        SearchFragment.OnSearchResultsListener,
        NavigationView.OnNavigationItemSelectedListener,
        BaseFragment.OnFragmentDestroyedListener,
        BaseContributionFragment.OnContributionListener,
        WordGamesFragment.OnWordGameListener {
    /**
     * Tags passed to the fragment transactions so later code can find a screen with
     * findFragmentByTag; the propose word tag is also reused for opening an existing contribution,
     * so both count as the same screen.
     */
    private static final String FRAGMENT_MAIN = "Fragment.Main";
    private static final String FRAGMENT_VIEWER = "Fragment.Viewer";
    private static final String FRAGMENT_SEARCH = "Fragment.Search";
    private static final String FRAGMENT_RESULTS = "Fragment.Results";
    private static final String FRAGMENT_PROPOSE_WORD = "Fragment.Propose.Word";
    private static final String FRAGMENT_COMMENT_ENTRY = "Fragment.Comment.Entry";
    private static final String FRAGMENT_CONTRIBUTIONS = "Fragment.Contributions";
    private static final String FRAGMENT_CONTRIBUTOR = "Fragment.Contributor";
    private static final String FRAGMENT_FLASHCARDS = "Fragment.Flashcards";
    private static final String FRAGMENT_WORD_GAMES = "Fragment.Word.Games";
    private static final String FRAGMENT_WORD_GAME = "Fragment.Word.Game";

    /**
     * Item ids for the fixed navigation drawer entries, matched in onNavigationItemSelected; any
     * other id falls to its default branch, which treats the item as one of the config's extra
     * menu items.
     */
    private static final int NAV_MENU_HOME = 100;
    private static final int NAV_MENU_SEARCH = 200;
    private static final int NAV_MENU_FLASHCARDS = 210;
    private static final int NAV_MENU_PROPOSE_WORD = 250;
    private static final int NAV_MENU_MY_CONTRIBUTIONS = 260;
    private static final int NAV_MENU_SHARE_APP = 300;
    private static final int NAV_MENU_USERS_ADD = 350;
    private static final int NAV_MENU_USERS_LIST = 360;
    private static final int NAV_MENU_SETTINGS = 400;
    private static final int NAV_MENU_TEXT_APPEARANCE = 401;
    private static final int NAV_MENU_ABOUT = 402;

    // Page modes: the ids the fragments report through getPageMode
    private static final int PAGE_MODE_NONE = PageMode.PAGE_NONE;
    private static final int PAGE_MODE_ABOUT_BOX = PageMode.PAGE_ABOUT;
    private static final int PAGE_MODE_SEARCH = PageMode.PAGE_SEARCH;
    private static final int PAGE_MODE_SETTINGS = PageMode.PAGE_SETTINGS;
    private static final int PAGE_MODE_SHARE_APP = PageMode.PAGE_SHARE;
    /**
     * The security code screen maps to the calculator page; updateActionBar gives it a title but
     * leaves the hamburger or arrow as it was.
     */
    private static final int PAGE_MODE_ENTER_SECURITY_CODE = PageMode.PAGE_CALCULATOR;
    private static final int PAGE_MODE_USERS_LIST = PageMode.PAGE_USERS_LIST;
    private static final int PAGE_MODE_USERS_ADD = PageMode.PAGE_USERS_ADD;
    private static final int PAGE_MODE_LISTS = PageMode.PAGE_INDEX_VIEW;
    private static final int PAGE_MODE_VIEWING_ENTRY = PageMode.PAGE_DETAIL_VIEW;
    private static final int PAGE_MODE_CONTRIBUTIONS = PageMode.PAGE_CONTRIBUTIONS;
    private static final int PAGE_MODE_PROPOSE_WORD = PageMode.PAGE_CONTRIBUTIONS_PROPOSE_WORD;
    private static final int PAGE_MODE_COMMENT_ENTRY = PageMode.PAGE_CONTRIBUTIONS_COMMENT_ENTRY;
    private static final int PAGE_MODE_CONTRIBUTOR = PageMode.PAGE_CONTRIBUTIONS_USER_DETAILS;
    private static final int PAGE_MODE_FLASHCARDS = PageMode.PAGE_FLASHCARDS;
    private static final int PAGE_MODE_WORD_GAMES = PageMode.PAGE_WORD_GAMES;
    private static final int PAGE_MODE_WORD_GAME = PageMode.PAGE_WORD_GAME;

    /**
     * Taken from the LexiconApplication in onCreate, so the navigation history outlives this
     * activity; it stays null when no lexicon is loaded, in which case the activity finishes
     * before any screen uses it.
     */
    private History mHistory = null;
    /**
     * When true, each updateHistory call pushes the current history item before replacing it, so
     * back navigation can return to it; every call resets it to true, so a false value would skip
     * the push for one update only.
     */
    private boolean mAddCurrentItemToHistory = true;
    /**
     * Created on first use by getPopupManager and then reused for the life of the activity.
     */
    private LexiconPopupManager mPopupManager = null;
    private View mLayout;
    private TextView mTitleTextView;
    /**
     * Kept from onCreate so the asynchronous security callback can tell a fresh start (null, main
     * fragment must be added) from a restore (fragments already recreated).
     */
    private Bundle mSavedInstanceState = null;
    /**
     * Set only in onCreate when a lexicon is present and cleared in onResume, so the security
     * check and screen setup run once per creation rather than on every resume.
     */
    private boolean mInitialiseScreenOnResume;
    private static final String LOG_TAG_SHARE = "AB-Share";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge to edge display is enabled before the content view is set later in this method by
        // setContentViewIfNotAlready.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        LexiconApplication lexApp = getLexiconApplication();

        // The main layout is inflated without a parent; the drawer and the container are looked up
        // in it before it becomes the content view.
        mLayout = getLayoutInflater().inflate(R.layout.main, null);
        addNavigationDrawer(R.id.drawer_layout, R.id.navigation_drawer);
        LinearLayout container = mLayout.findViewById(R.id.container);
        // The container's id is replaced with getContainerId so every fragment transaction and
        // findFragmentById call that uses that id targets this LinearLayout.
        container.setId(getContainerId());

        setContentViewIfNotAlready();

        // Lexicon not loaded, so restart the app
        if (getLexicon() == null) {
            // Without a loaded lexicon no screen can be built, so the activity hands over to the
            // intro activity or simply finishes.
            restartAndLoadLexicon(savedInstanceState);
        } else {
            mHistory = lexApp.getHistory();
            if (savedInstanceState == null) {
                // On a fresh start the temporary fragment preferences are wiped so state stored by
                // fragments in an earlier session is not restored; on a restore they are kept.
                clearSavedSettings();
            }
            // The screen is initialised in onResume
            mSavedInstanceState = savedInstanceState;
            mInitialiseScreenOnResume = true;
        }

        // Registered for every creation and removed again in onDestroy; each upload event rebuilds
        // the drawer so the pending contributions count stays current.
        ContributionManager.addUploadListener(mUploadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before initialiseScreen runs, so a second onResume while the
        // security check is still pending does not start another check.
        if (mInitialiseScreenOnResume) {
            mInitialiseScreenOnResume = false;
            initialiseScreen();
        }
    }

    public View getMainLayoutView() {
        return mLayout;
    }

    /**
     * Passing null instead of the saved state means the main lists fragment is added after a
     * correct code, even when the activity was originally restored.
     */
    protected void continueAfterCorrectCodeEntered() {
        hideProgressWheel();
        initialiseScreenAfterSecurityCheck(null);
    }

    private void initialiseScreen() {
        // Prevent screen capture on all screens if the app config requires it
        if (hasAppConfig() && getAppConfig().hasFeature("security-prevent-screenshots")) {
            // Screen capture is blocked before the security check, so the check screens are
            // covered too.
            disableScreenCapture();
        }

        // Only a successful check continues to build the screen; on failure nothing further is set
        // up here.
        OnCheckSecurityListener listener = new OnCheckSecurityListener() {
            @Override
            public void onSecurityChecked(boolean success) {
                if (success) {
                    initialiseScreenAfterSecurityCheck(mSavedInstanceState);
                }
            }
        };
        checkIfDeviceAllowedToUseApp(listener);
    }

    private void initialiseScreenAfterSecurityCheck(Bundle savedInstanceState) {

        // On a restore the fragment manager recreates its fragments itself, so adding
        // MainListsFragment again would put a second FRAGMENT_MAIN into the container.
        if (savedInstanceState == null) {
            Fragment newFragment = new MainListsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(getContainerId(), newFragment, FRAGMENT_MAIN);
            ft.commit();
        }

        updateBackgroundColor();

        // initActionBar must run before updateActionBar because it sets the toolbar and
        // mTitleTextView that isActionBarInitialised checks; otherwise the title and arrow setup
        // would be skipped.
        initActionBar();
        updateActionBar();
        updateKeepScreenOnStatus();
        initKeyboards();
        checkAppExpiry();
    }

    protected int getContainerId() {
        return R.id.containerId;
    }

    /**
     * Rebuilds the drawer from scratch on each call (it clears the menu first), so feature flags,
     * administrator status and the pending count are re-read every time updateActionBar or
     * onContributionsChanged runs; the order argument of each add sets the item's position.
     */
    private void initNavigationDrawer() {
        Menu menu = getNavigationDrawer().getMenu();

        updateNavigationDrawerColors();

        loadNavigationDrawerImage(R.id.navImage, R.drawable.nav_drawer);

        menu.clear();

        MenuItem mniContents = menu.add(R.id.nav_menu_group_1, NAV_MENU_HOME, 100, this.getString("Menu_Home"));
        mniContents.setIcon(org.renvaren.app.android.common.R.drawable.ic_home_white_24dp);

        if (hasFeature("search")) {
            MenuItem mniSearch = menu.add(R.id.nav_menu_group_1, NAV_MENU_SEARCH, 101, this.getString("Menu_Search"));
            mniSearch.setIcon(org.renvaren.app.android.common.R.drawable.ic_search_icon_black_24);
        }
        if (hasWordGamesButton()) {
            MenuItem mniFlashcards = menu.add(R.id.nav_menu_group_1, NAV_MENU_FLASHCARDS, 102, this.getString(getWordGamesTitleId()));
            mniFlashcards.setIcon(R.drawable.ic_flashcards_black_24);
        }

        if (getLexicon().hasReaderContributions()) {
            if (canProposeWords()) {
                MenuItem mniPropose = menu.add(R.id.nav_menu_group_2, NAV_MENU_PROPOSE_WORD, 250, this.getString("Menu_Propose_Word"));
                mniPropose.setIcon(R.drawable.ic_propose_word_black_24);
            }
            String contributionsTitle = this.getString("Menu_My_Contributions");
            // The pending count is appended with grouping separators, for example 1234 pending
            // items give a title like "My contributions (1,234)" in an English locale; with zero
            // pending no count is shown.
            int pendingCount = new ContributionManager(this, getLexicon()).getPendingCount();
            if (pendingCount > 0) {
                contributionsTitle += " (" + String.format("%,d", pendingCount) + ")";
            }
            MenuItem mniContributions = menu.add(R.id.nav_menu_group_2, NAV_MENU_MY_CONTRIBUTIONS, 260, contributionsTitle);
            mniContributions.setIcon(R.drawable.ic_list_black_24);
            menu.setGroupVisible(R.id.nav_menu_group_2, true);
        }

        // Either sharing feature is enough to offer the share entry.
        if (hasFeature("share-app-link") || hasFeature("share-apk-file")) {
            MenuItem mniShareApp = menu.add(R.id.nav_menu_group_3, NAV_MENU_SHARE_APP, 301, this.getString("Menu_Share_App"));
            mniShareApp.setIcon(org.renvaren.app.android.common.R.drawable.ic_share_black_24);
            menu.setGroupVisible(R.id.nav_menu_group_3, true);
        }

        // Both user management entries appear only for administrators and share the same group.
        if (isAdministrator()) {
            MenuItem mniUsersAdd = menu.add(R.id.nav_menu_group_4, NAV_MENU_USERS_ADD, 350, this.getString("Menu_Users_Add"));
            mniUsersAdd.setIcon(org.renvaren.app.android.common.R.drawable.ic_person_add_black_24);
            menu.setGroupVisible(R.id.nav_menu_group_4, true);

            MenuItem mniUsersList = menu.add(R.id.nav_menu_group_4, NAV_MENU_USERS_LIST, 360, this.getString("Menu_Users_List"));
            mniUsersList.setIcon(org.renvaren.app.android.common.R.drawable.ic_group_black_24);
        }

        if (hasSettingsScreen()) {
            MenuItem mniSettings = menu.add(R.id.nav_menu_group_5, NAV_MENU_SETTINGS, 401, this.getString("Menu_Settings"));
            mniSettings.setIcon(org.renvaren.app.android.common.R.drawable.ic_settings_black_24);
        }
        MenuItem mniTextAppearance = menu.add(R.id.nav_menu_group_5, NAV_MENU_TEXT_APPEARANCE, 402, this.getString("Menu_Text_Appearance"));
        mniTextAppearance.setIcon(org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black);
        menu.setGroupVisible(R.id.nav_menu_group_5, true);

        // Extra items from the config are added to group 6, ahead of About, whose order of 2000
        // places it after items with lower order values.
        addAdditionalNavigationMenuItems(menu, R.id.nav_menu_group_6);

        if (hasAboutBox()) {
            MenuItem mniAbout = menu.add(R.id.nav_menu_group_6, NAV_MENU_ABOUT, 2000, this.getString("Menu_About"));
            mniAbout.setIcon(org.renvaren.app.android.common.R.drawable.ic_info_black_24);
        }
        menu.setGroupVisible(R.id.nav_menu_group_6, true);

        // The activity itself handles drawer selections, and syncState aligns the toggle icon with
        // the drawer's open or closed state.
        getNavigationDrawer().setNavigationItemSelectedListener(this);
        getNavigationDrawerToggle().syncState();

        updateNavigationMenuFont();
    }

    private boolean canProposeWords() {
        return hasFeature("propose-word");
    }

    /**
     * Commenting needs the feature, the entry viewer page mode and a viewer that reports a main
     * entry index of 0 or more; an index screen whose item has no main entry, for instance, gives
     * -1 and hides the action.
     */
    private boolean canCommentOnEntry() {
        MainViewerFragment fragment = getEntryViewerFragment();

        return hasFeature("comment-entry") && getPageMode() == PAGE_MODE_VIEWING_ENTRY &&
                (fragment != null) && (fragment.getCurrentMainEntryIndex() >= 0);
    }

    private boolean hasSettingsScreen() {
        return getLexicon().hasUserPreferenceSettings();
    }

    private boolean hasAboutBox() {
        // The About entry appears only when the about text has at least one non-whitespace
        // character.
        String aboutText = getDataManager().getAboutBoxText();

        return StringUtils.isNotBlank(aboutText);
    }

    private boolean hasFeature(String featureName) {
        return getConfig().hasFeature(featureName);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The result stays false for Home and for the config's extra items, and is true for each
        // built-in screen shown.
        boolean result = false;

        closeNavigationDrawer();

        switch (item.getItemId()) {
            // Home only closes the drawer (done above) and opens no screen.
            case NAV_MENU_HOME:
                break;
            case NAV_MENU_SEARCH:
                showSearch();
                result = true;
                break;
            case NAV_MENU_FLASHCARDS:
                showWordGames();
                result = true;
                break;
            case NAV_MENU_PROPOSE_WORD:
                showProposeWord();
                result = true;
                break;
            case NAV_MENU_MY_CONTRIBUTIONS:
                showContributions();
                result = true;
                break;
            case NAV_MENU_USERS_ADD:
                showAddUserScreen();
                result = true;
                break;
            case NAV_MENU_USERS_LIST:
                showListOfUsersScreen();
                result = true;
                break;
            case NAV_MENU_SHARE_APP:
                showShareApp();
                result = true;
                break;
            case NAV_MENU_SETTINGS:
                showSettings();
                result = true;
                break;
            case NAV_MENU_TEXT_APPEARANCE:
                showTextSizePopup();
                result = true;
                break;
            case NAV_MENU_ABOUT:
                showAboutBox();
                result = true;
                break;
            default:
                // Process additional dynamic navigation menu items
                int itemIndex = item.getItemId() - 1000;
                NavigationMenuItem menuItem = getConfig().getMenuItems().get(itemIndex);
                onNavigationMenuItemClick(menuItem);
                break;
        }
        return result;
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    private void initActionBar() {
        // When the layout has no toolbar the title view stays null, so isActionBarInitialised
        // reports false and updateActionBar skips its title and arrow work.
        Toolbar toolbar = findToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            mTitleTextView = toolbar.findViewById(R.id.txtTitle);
            // The custom title view is limited to one line and cut with an ellipsis, so long app
            // names do not push the toolbar taller.
            mTitleTextView.setMaxLines(1);    // only one line of text
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.END); // ellipsis at end

            // Set action bar title text details
            Style titleStyle = getConfig().getStyles().getStyle("ui.bar.action.title");
            getFontManager().setFontDetails(getLexicon(), mTitleTextView, titleStyle, this);

            // Allow title to use all available space
            toolbar.setContentInsetsAbsolute(0, 0);
            // Removing the inset after the navigation icon as well lets the title start right next
            // to the hamburger or arrow.
            toolbar.setContentInsetStartWithNavigation(0);
        }

        Config config = getConfig();
        final ActionBar actionBar = getSupportActionBar();

        // Set the background color
        if (actionBar != null) {
            String appBarColor = config.getStylePropertyColorValue("ui.bar.action", "background-color");
            if (StringUtils.isNotBlank(appBarColor)) {
                // A gradient with the same start and end color gives a solid background; a blank
                // config color leaves the bar's default background.
                GradientDrawable backColor = GraphicsUtils.getGradientColor(appBarColor, appBarColor);
                actionBar.setBackgroundDrawable(backColor);
            }

            // Don't display title in ActionBar
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Insets are applied last, after the toolbar has been installed as the support action bar.
        initSystemBarsAndInsets(toolbar);
    }

    private Toolbar findToolbar() {
        return findViewById(R.id.toolbar);
    }

    /**
     * Update the ActionBar title and main navigation menu according to the current page mode.
     */
    protected void updateActionBar() {
        // Called after each screen change; if the bar is not yet set up it still rebuilds the
        // drawer at the end, but skips the title, arrow and menu refresh.
        final ActionBar actionBar = getSupportActionBar();
        if (isActionBarInitialised() && (actionBar != null)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.color.transparent);

            // An unset page mode is first derived by updatePageMode, and if it is still unset the
            // switch treats it like the main lists.
            if (getPageMode() == PAGE_MODE_NONE)
                updatePageMode();

            switch (getPageMode()) {
                case PAGE_MODE_NONE: // mode was not initialised or user entered code and clicked OK
                case PAGE_MODE_LISTS:
                    String title = getLexicon().getAppName();
                    updateAppBarTitle(title);
                    // Prepare navigation menu according to context
                    showHamburger();
                    break;
                case PAGE_MODE_ABOUT_BOX:
                    title = this.getString("Menu_About");
                    updateAppBarTitle(title);
                    // Secondary screens swap the hamburger for an up arrow, which
                    // onOptionsItemSelected then treats as a back or return action.
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_SEARCH:
                    String searchTitle = this.getString("Menu_Search");
                    updateAppBarTitle(searchTitle);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_SETTINGS:
                    title = this.getString("Menu_Settings");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_SHARE_APP:
                    title = this.getString("Menu_Share_App");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_ENTER_SECURITY_CODE:
                    title = this.getString("Security_Calculator");
                    updateAppBarTitle(title);
                    break;
                case PAGE_MODE_USERS_LIST:
                    title = this.getString("Menu_Users_List");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_USERS_ADD:
                    title = this.getString("Menu_Users_Add");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_VIEWING_ENTRY:
                    title = getLexicon().getAppName();
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_CONTRIBUTIONS:
                    title = this.getString("Contributions_Title");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_PROPOSE_WORD:
                    title = this.getString("Propose_Word_Title");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_COMMENT_ENTRY:
                    title = this.getString("Comment_Entry_Title");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_CONTRIBUTOR:
                    title = this.getString("Contributor_Title");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_FLASHCARDS:
                    title = this.getString("Menu_Flashcards");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_WORD_GAMES:
                    title = this.getString("Menu_Word_Games");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case PAGE_MODE_WORD_GAME:
                    Fragment wordGame = getSupportFragmentManager().findFragmentByTag(FRAGMENT_WORD_GAME);
                    // The title comes from the word game fragment itself; onWordGameSelected
                    // executes the pending transaction before calling here so this tag lookup can
                    // find the new fragment, and without it the flashcards title is used.
                    String titleId = wordGame instanceof WordGameFragment ? ((WordGameFragment) wordGame).getTitleStringId() : "Menu_Flashcards";
                    title = this.getString(titleId);
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
            }
            // Invalidating the options menu makes onPrepareOptionsMenu run again, so item
            // visibility follows the new page mode.
            supportInvalidateOptionsMenu();
        }

        // The drawer is rebuilt even when the action bar is not initialised, so the menu reflects
        // current features and counts.
        initNavigationDrawer();
    }

    private void updateAppBarTitle(String title) {
        // Only reached from inside the initialised branch of updateActionBar, so mTitleTextView is
        // not null here.
        mTitleTextView.setText(title);
        mTitleTextView.setVisibility(View.VISIBLE);
    }

    private boolean isActionBarInitialised() {
        ActionBar actionBar = getSupportActionBar();
        return (actionBar != null) && (mTitleTextView != null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        notify("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate so the static upload listener list no longer refers
        // to this finished activity.
        ContributionManager.removeUploadListener(mUploadListener);

        notify("onDestroy");
    }

    @Override
    protected void onSaveInstanceState (@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        notify("onSaveInstanceState");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = this.getMenuInflater();
        // Inflates the full set of toolbar items; which ones show is decided each time in
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Until a lexicon is loaded the items keep their inflated state, because the icons, fonts
        // and visibility checks below all need the lexicon and config.
        if (isLexiconLoaded()) {
            Typeface menuTypeface = FontManager.INSTANCE.loadFontTypeface(this, this.getLexicon(), "ui.menu");
            int iconColor = this.getAppBarIconColor();

            // Each item gets an icon tinted with the app bar icon color and a title in the
            // config's menu font before its visibility is set.
            MenuItem mniPropose = menu.findItem(R.id.menu_propose_word);
            Drawable proposeIcon = getDrawableWithColor(R.drawable.ic_propose_word_black_24, iconColor);
            mniPropose.setIcon(proposeIcon);
            updateMenuItemTitle(mniPropose, "Menu_Propose_Word", menuTypeface);
            // show and hide menu items as needed
            int pageMode = getPageMode();

            // Proposing a word is offered from the main lists, from an unset mode and from the
            // contributions list, but not from other screens.
            mniPropose.setVisible(canProposeWords() && (pageMode == PAGE_MODE_LISTS || pageMode == PAGE_MODE_NONE ||
                    pageMode == PAGE_MODE_CONTRIBUTIONS));

            MenuItem mniComment = menu.findItem(R.id.menu_comment_entry);
            Drawable commentIcon = getDrawableWithColor(R.drawable.ic_comment_black_24, iconColor);
            mniComment.setIcon(commentIcon);
            updateMenuItemTitle(mniComment, "Menu_Comment_Entry", menuTypeface);
            mniComment.setVisible(canCommentOnEntry());

            MenuItem mniFlashcards = menu.findItem(R.id.menu_flashcards);
            Drawable flashcardsIcon = getDrawableWithColor(R.drawable.ic_flashcards_black_24, iconColor);
            mniFlashcards.setIcon(flashcardsIcon);
            updateMenuItemTitle(mniFlashcards, getWordGamesTitleId(), menuTypeface);
            // The games button only shows on the main lists (or an unset mode) and only when the
            // config enables at least one game.
            mniFlashcards.setVisible(hasWordGamesButton() && (pageMode == PAGE_MODE_LISTS || pageMode == PAGE_MODE_NONE));

            MenuItem mniFlipCards = menu.findItem(R.id.menu_flashcards_swap_sides);
            Drawable flipIcon = getDrawableWithColor(R.drawable.ic_swap_sides_black_24, iconColor);
            mniFlipCards.setIcon(flipIcon);
            updateMenuItemTitle(mniFlipCards, "Flashcards_Swap_Sides", menuTypeface);
            // Swapping card sides only makes sense on the flashcards page.
            mniFlipCards.setVisible(pageMode == PAGE_MODE_FLASHCARDS);

            MenuItem mniLanguages = menu.findItem(R.id.menu_flashcards_languages);
            Drawable languagesIcon = getDrawableWithColor(R.drawable.ic_language_black_24, iconColor);
            mniLanguages.setIcon(languagesIcon);
            Fragment flashcards = getSupportFragmentManager().findFragmentByTag(FRAGMENT_FLASHCARDS);
            Fragment wordGame = getSupportFragmentManager().findFragmentByTag(FRAGMENT_WORD_GAME);
            // The languages item is shared by flashcards and word games: it shows only when the
            // fragment for the current page mode exists and reports more than one gloss language.
            boolean flashcardLanguages = pageMode == PAGE_MODE_FLASHCARDS && flashcards instanceof FlashcardFragment && ((FlashcardFragment) flashcards).hasMultipleGlossLanguages();
            boolean wordGameLanguages = pageMode == PAGE_MODE_WORD_GAME && wordGame instanceof WordGameFragment && ((WordGameFragment) wordGame).hasMultipleGlossLanguages();
            // The word game title wins when a word game has several languages; otherwise the
            // flashcards title is used even while the item is hidden.
            updateMenuItemTitle(mniLanguages, wordGameLanguages ? "Games_Language" : "Flashcards_Languages", menuTypeface);
            mniLanguages.setVisible(flashcardLanguages || wordGameLanguages);

            MenuItem mniSearch = menu.findItem(R.id.menu_search);
            Drawable searchIcon = getDrawableWithColor(org.renvaren.app.android.common.R.drawable.ic_search_icon_black_24, iconColor);
            mniSearch.setIcon(searchIcon);
            updateMenuItemTitle(mniSearch, "Menu_Search", menuTypeface);
            boolean hasSearch = this.getConfig().hasFeature("search");
            boolean isContributionScreen = (pageMode == PAGE_MODE_PROPOSE_WORD || pageMode == PAGE_MODE_COMMENT_ENTRY ||
                    pageMode == PAGE_MODE_CONTRIBUTIONS || pageMode == PAGE_MODE_CONTRIBUTOR);
            boolean isFlashcardsOrGameScreen = pageMode == PAGE_MODE_FLASHCARDS || pageMode == PAGE_MODE_WORD_GAMES ||
                    pageMode == PAGE_MODE_WORD_GAME;
            // Search needs the feature and is hidden on the about, contribution, flashcard and
            // game screens; every other page mode shows it.
            mniSearch.setVisible(hasSearch && pageMode != PAGE_MODE_ABOUT_BOX &&
                    !isContributionScreen && !isFlashcardsOrGameScreen);

            MenuItem mniShare = menu.findItem(R.id.menu_share);
            Drawable shareIcon = getDrawableWithColor(org.renvaren.app.android.common.R.drawable.ic_share_black_24, iconColor);
            mniShare.setIcon(shareIcon);
            updateMenuItemTitle(mniShare, "Share_Word", menuTypeface);
            mniShare.setVisible(canShareEntryImage());

            MenuItem mniTextSize = menu.findItem(R.id.menu_font);
            Drawable textSizeIcon = getDrawableWithColor(org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black, iconColor);
            mniTextSize.setIcon(textSizeIcon);
            updateMenuItemTitle(mniTextSize, "Menu_Text_Appearance", menuTypeface);
            // The text size item appears only while an entry is being viewed.
            mniTextSize.setVisible(getPageMode() == PAGE_MODE_VIEWING_ENTRY);

            // The overflow button is recolored last so it matches the tinted item icons.
            updateOverflowButtonColor(R.id.toolbar);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            // Check if back or hamburger icon in action bar was clicked
            if (getNavigationDrawerToggle().isDrawerIndicatorEnabled()) {
                if (isNavigationDrawerClosed()) {
                    openNavigationDrawer();
                }
            } else {
                // From contribution, flashcard and word game screens, or when no viewer is shown,
                // go back; from a viewer, return to the main lists.
                Fragment current = getSupportFragmentManager().findFragmentById(getContainerId());
                // Contribution, flashcard and game screens step back one level, while a viewer
                // jumps straight to the main lists, skipping any other viewers on the back stack.
                boolean goBackToPrevious = (current instanceof BaseContributionFragment) ||
                        (current instanceof FlashcardFragment) ||
                        (current instanceof WordGamesFragment) ||
                        (current instanceof WordGameFragment);
                if (goBackToPrevious || (!isShowingViewerFragment())) {
                    goBack();
                } else {
                    // Showing an entry so take us back to the main lists
                    showMainFragment();
                }
            }
        } else if (item.getItemId() == R.id.menu_comment_entry) {
            showCommentEntry();
        } else if (item.getItemId() == R.id.menu_propose_word) {
            showProposeWord();
        } else if (item.getItemId() == R.id.menu_flashcards) {
            showWordGames();
        } else if (item.getItemId() == R.id.menu_flashcards_swap_sides) {
            // The lookup is by tag, so a flashcard fragment that is not the front screen could
            // also be flipped; the menu item itself only shows on the flashcards page.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_FLASHCARDS);
            if (fragment instanceof FlashcardFragment) {
                ((FlashcardFragment) fragment).swapSides();
            }
        } else if (item.getItemId() == R.id.menu_flashcards_languages) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_FLASHCARDS);
            Fragment wordGame = getSupportFragmentManager().findFragmentByTag(FRAGMENT_WORD_GAME);
            // The word game is preferred only on the word game page; in any other mode the
            // flashcard fragment, if found, gets the language chooser.
            if (getPageMode() == PAGE_MODE_WORD_GAME && wordGame instanceof WordGameFragment) {
                ((WordGameFragment) wordGame).showLanguageChooser();
            } else if (fragment instanceof FlashcardFragment) {
                ((FlashcardFragment) fragment).showLanguageChooser();
            }
        } else if (item.getItemId() == R.id.menu_search) {
            showSearch();
        } else if (item.getItemId() == R.id.menu_share) {
            shareEntryImage();
        } else if (item.getItemId() == R.id.menu_font) {
            showTextSizePopup();
        } else {
            // Unhandled items, such as the drawer toggle's own events, go to the base class, and
            // its result is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showSettings() {
        // Show settings fragment
        SettingsFragment newFragment = new SettingsFragment();
        // Settings uses the inherited replaceFragment with its own tag; updateActionBar then
        // rebuilds the title and menus from the current page mode.
        replaceFragment(newFragment, "Fragment-Settings");

        updateActionBar();
    }

    private boolean canShareEntryImage() {
        // Sharing an image of the entry is refused whenever the app config blocks screenshots,
        // since the image is a capture of the page.
        boolean preventScreenshots = hasAppConfig() && getAppConfig().hasFeature("security-prevent-screenshots");

        return hasFeature("share-entry") && !preventScreenshots &&
                getPageMode() == PAGE_MODE_VIEWING_ENTRY && getEntryViewerFragment() != null;
    }

    private void shareEntryImage() {
        MainViewerFragment fragment = getEntryViewerFragment();

        if (fragment != null) {
            final String title = fragment.getCurrentTitle();
            // The capture is asynchronous: the title is read now, and saving and sharing happen in
            // the callback once the bitmap exists.
            fragment.captureCurrentPage(new OnBitmapCapturedListener() {
                @Override
                public void onBitmapCaptured(Bitmap bitmap) {
                    if (bitmap != null) {
                        // The margin is 16 density-independent pixels converted to pixels, for
                        // example 32 pixels on a screen with density 2.0.
                        int margin = (int) (16 * getResources().getDisplayMetrics().density);
                        String filename = EntryImageHelper.saveImageForSharing(
                                MainActivity.this, bitmap, title, margin);
                        // The bitmap is recycled right after saving because only the file name is
                        // used afterwards; if saving fails no share is started.
                        bitmap.recycle();
                        if (filename != null) {
                            SharingManager mgr = new SharingManager(MainActivity.this, getLexicon());
                            mgr.shareFile(getString("Sharing_Word"), filename, null, "image/png",
                                    904);
                        }
                    } else {
                        Log.e(LOG_TAG_SHARE, "Unable to capture entry image");
                    }
                }
            });
        }
    }

    private void showTextSizePopup() {
        // The popup starts from the configured font size and offers only the font size slider,
        // laid out in the app's layout direction.
        int fontSize = getConfig().getFontSize();

        getPopupManager().setFontSize(fontSize);
        TextSizePopupSettings settings = new TextSizePopupSettings();
        settings.setFontSizeSlider(true);
        settings.setLineHeightSlider(false);
        settings.setLayoutDirection(getAppLayoutDirectionAsInt());
        getPopupManager().showTextSizePopup(settings);
    }

    /**
     * The action bar and status bar heights are refreshed on every call, so popups are placed
     * correctly after full screen toggles or rotation.
     */
    private LexiconPopupManager getPopupManager() {
        if (mPopupManager == null) {
            mPopupManager = new LexiconPopupManager(this, this.getLexicon());
        }
        mPopupManager.setActionBarHeight(getActionBarHeight());
        mPopupManager.setStatusBarHeight(getStatusBarHeight());
        return mPopupManager;
    }

    private void restartAndLoadLexicon(Bundle savedInstanceState) {
        // With saved state the process was restored without a lexicon, so the intro activity is
        // started to load it again; on a fresh start the activity just finishes.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, getIntroActivityClass());
            startActivity(intent);
        }
        this.finish();
    }

    private void clearSavedSettings() {
        // Clears every key in the temporary preferences file shared by the fragments; apply writes
        // asynchronously.
        SharedPreferences settings = this.getSharedPreferences(
                BaseFragment.PREFS_TEMPORARY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

    private MainListsFragment getMainFragment() {
        // Returns null when no fragment has that tag; the cast assumes only MainListsFragment is
        // ever added under FRAGMENT_MAIN.
        return (MainListsFragment) this.getSupportFragmentManager().findFragmentByTag(FRAGMENT_MAIN);
    }

    private MainViewerFragment getViewerFragment() {
        return (MainViewerFragment) this.getSupportFragmentManager().findFragmentByTag(FRAGMENT_VIEWER);
    }

    /**
     * Unlike getViewerFragment this looks at whichever fragment occupies the container, so a
     * search results viewer also counts, but only while isShowingEntry reports true.
     */
    private MainViewerFragment getEntryViewerFragment() {
        MainViewerFragment result = null;
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());

        if (fragment instanceof MainViewerFragment) {
            if (((MainViewerFragment) fragment).isShowingEntry()) {
                result = (MainViewerFragment) fragment;
            }
        }

        return result;
    }

    /**
     * Checks for the tag only, not whether that viewer is the fragment currently in the container.
     */
    private boolean isShowingViewerFragment() {
        return  getViewerFragment() != null;
    }

    private boolean isShowingSearchFragment() {
        return this.getSupportFragmentManager().findFragmentByTag(FRAGMENT_SEARCH) != null;
    }

    private boolean isShowingSearchResultsFragment() {
        return this.getSupportFragmentManager().findFragmentByTag(FRAGMENT_RESULTS) != null;
    }

    /**
     * Flashcards, the game list and a single game all count as the flashcards area for back press
     * handling.
     */
    private boolean isShowingFlashcardsFragment() {
        return isFragmentVisible(FRAGMENT_FLASHCARDS) ||
                isFragmentVisible(FRAGMENT_WORD_GAMES) ||
                isFragmentVisible(FRAGMENT_WORD_GAME);
    }

    /**
     * Back presses are tried in order: undo a PIN entry, leave a secondary screen, then let the
     * main lists fragment handle it; false means nothing here consumed the press.
     */
    protected boolean handleBackPressed() {
        boolean done = false;
        MainListsFragment mainFragment = getMainFragment();

        if (hasTransactionForPinEntry()) {
            // Go back to before we entered code ignoring all the other security screens
            getSupportFragmentManager().popBackStackImmediate(getTransactionForPinEntry(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            clearTransactionForPinEntry();
            // The page mode is reset so updateActionBar derives it again from what is now shown.
            setPageMode(PAGE_MODE_NONE);
            updateActionBar();
            done = true;
        } else if (isShowingViewerFragment() || isShowingSearchFragment() || isShowingAboutFragment() ||
                isShowingSearchResultsFragment() || isShowingSettingsFragment() ||
                isShowingShareFragment() || isShowingContributionFragment() ||
                isShowingFlashcardsFragment()) {
            goBackToPreviousScreen();
            done = true;
        } else if ((mainFragment != null) && mainFragment.handleBackPressed()) {
            // let main fragment handle the back press
            done = true;
        }
        return done;
    }

    private void goBackToPreviousScreen() {
        FragmentManager fm = this.getSupportFragmentManager();
        // The same set of screens is checked again so this method, also called from contribution
        // and game callbacks, only pops when a secondary screen is present.
        if (isShowingViewerFragment() || isShowingSearchFragment() || isShowingAboutFragment() ||
                isShowingSettingsFragment() || isShowingShareFragment() ||
                isShowingSearchResultsFragment() || isShowingContributionFragment() ||
                isShowingFlashcardsFragment()) {
            // popBackStackImmediate can throw IllegalStateException, for example once the
            // activity's state has been saved; it is ignored so the page mode and action bar are
            // still reset below.
            try {
                fm.popBackStackImmediate();
            } catch (IllegalStateException ex) {
                // ignore
            }
        }
        // The settings check must happen before the page mode is reset on the next line, or the
        // layout, font and screen-on updates would never run.
        if (getPageMode() == PAGE_MODE_SETTINGS) {
            updateAfterSettingsScreen();
        }
        setPageMode(PAGE_MODE_NONE);
        updateActionBar();
    }

    private void updateAfterSettingsScreen() {
        // Update layout direction in case changed to right to left
        updateAppLayoutDirection();

        // Update font in nav menu
        updateNavigationMenuFont();

        // Update whether keeping screen on in case setting changed
        updateKeepScreenOnStatus();
    }

    private void showMainFragment() {
        Fragment mainFragment = getMainFragment();
        // Reuses the existing main lists fragment found by tag rather than creating a new one.
        showFragment(mainFragment, FRAGMENT_MAIN);

        // Records the list view in the history at position 0 before the page mode changes.
        updateHistory(DisplayEvent.LIST_LEXICON_ITEMS, 0);

        setPageMode(PAGE_MODE_LISTS);
        updateActionBar();
    }

    private void showEntryInViewer(int entryIndex) {
        // Out of range indexes are ignored without any change, for example with 500 main entries
        // an index of 500 or -1 shows nothing.
        if (entryIndex >= 0 && entryIndex < getLexicon().getMainEntries().size()) {
            // History is updated first because the new viewer reads its content from
            // mHistory.getCurrentItem() straight after.
            updateHistory(DisplayEvent.VIEWER_SINGLE_ENTRY, entryIndex);

            MainViewerFragment newFragment = MainViewerFragment.newInstance(
                    DisplayEvent.VIEWER_SINGLE_ENTRY);
            newFragment.update(mHistory.getCurrentItem());

            showFragment(newFragment, FRAGMENT_VIEWER, 4096);

            setPageMode(PAGE_MODE_VIEWING_ENTRY);
            updateActionBar();
        }
    }

    private void showIndexItemInViewer(Index index, int pos) {
        // A null index is ignored, leaving history and the screen unchanged.
        if (index != null) {
            updateHistory(DisplayEvent.VIEWER_INDEX_ITEM, index, pos);

            MainViewerFragment newFragment = MainViewerFragment.newInstance(
                    DisplayEvent.VIEWER_INDEX_ITEM);
            newFragment.update(mHistory.getCurrentItem());

            showFragment(newFragment, FRAGMENT_VIEWER, 4096);

            setPageMode(PAGE_MODE_VIEWING_ENTRY);
            updateActionBar();
        }
    }

    private boolean isShowingContributionFragment() {
        return isFragmentVisible(FRAGMENT_PROPOSE_WORD) || isFragmentVisible(FRAGMENT_COMMENT_ENTRY) ||
                isFragmentVisible(FRAGMENT_CONTRIBUTIONS) || isFragmentVisible(FRAGMENT_CONTRIBUTOR);
    }

    /**
     * A fresh contribution form for a new word.
     */
    private void showProposeWord() {
        ContributionFragment newFragment = ContributionFragment.newInstanceForNewWord();

        showFragment(newFragment, FRAGMENT_PROPOSE_WORD);
        updateActionBar();
    }

    private void showContribution(String id) {
        ContributionFragment newFragment = ContributionFragment.newInstanceForContribution(id);

        // Opened under the propose word tag, so isShowingContributionFragment and back handling
        // treat it like the new word form.
        showFragment(newFragment, FRAGMENT_PROPOSE_WORD);
        updateActionBar();
    }

    private void showCommentEntry() {
        MainViewerFragment viewer = getEntryViewerFragment();
        // Without a viewer showing an entry the index is -1 and no comment screen opens.
        int mainEntryIndex = (viewer != null) ? viewer.getCurrentMainEntryIndex() : -1;

        if (mainEntryIndex >= 0) {
            ContributionFragment newFragment = ContributionFragment.newInstanceForComment(mainEntryIndex);
            showFragment(newFragment, FRAGMENT_COMMENT_ENTRY);
            updateActionBar();
        }
    }

    private void showContributions() {
        ContributionsFragment newFragment = ContributionsFragment.newInstance();

        showFragment(newFragment, FRAGMENT_CONTRIBUTIONS);
        updateActionBar();
    }

    private void showContributor() {
        ContributorFragment newFragment = ContributorFragment.newInstance();

        showFragment(newFragment, FRAGMENT_CONTRIBUTOR);
        updateActionBar();
    }

    @Override
    public void onOpenContribution(String id) {
        showContribution(id);
    }

    @Override
    public void onShowContributions() {
        showContributions();
    }

    @Override
    public void onEditContributorDetails() {
        showContributor();
    }

    @Override
    public void onShowEntryFromContribution(int mainEntryIndex) {
        showEntryInViewer(mainEntryIndex);
    }

    @Override
    public void onContributionScreenClosed() {
        goBackToPreviousScreen();
    }

    @Override
    public void onContributionsChanged() {
        initNavigationDrawer();
    }

    private List<String> getWordGamesMenuItems() {
        // The games on offer come from the config's feature list, so the drawer and toolbar
        // buttons follow the same source.
        return WordGames.getMenuItems(this.getConfig().getFeatures());
    }

    private boolean hasWordGamesButton() {
        return !this.getWordGamesMenuItems().isEmpty();
    }

    private String getWordGamesTitleId() {
        // Only a list holding exactly the single item "flashcards" uses the flashcards title; any
        // other mix, such as flashcards plus one game, uses the word games title.
        boolean flashcardsOnly = getWordGamesMenuItems().equals(Collections.singletonList("flashcards"));
        return flashcardsOnly ? "Menu_Flashcards" : "Menu_Word_Games";
    }

    private void showWordGames() {
        List<String> items = getWordGamesMenuItems();

        // With one enabled game the chooser is skipped and that game opens directly; any other
        // count, including zero, shows the WordGamesFragment list.
        if (items.size() == 1) {
            onWordGameSelected(items.get(0));
        } else {
            WordGamesFragment newFragment = WordGamesFragment.newInstance();

            showFragment(newFragment, FRAGMENT_WORD_GAMES);
            updateActionBar();
        }
    }

    @Override
    public void onWordGameSelected(String game) {
        // "flashcards" opens the flashcard screen; other names open only if WordGames recognises
        // them as a game, and anything else is ignored.
        if ("flashcards".equals(game)) {
            showFlashcards();
        } else if (WordGames.isGame(game)) {
            WordGameFragment newFragment = WordGameFragment.newInstance(game);

            showFragment(newFragment, FRAGMENT_WORD_GAME);
            // The pending transaction is executed now so updateActionBar can find the game
            // fragment by tag and read its title.
            this.getSupportFragmentManager().executePendingTransactions();
            updateActionBar();
        }
    }

    @Override
    public void onWordGameClosed() {
        goBackToPreviousScreen();
    }

    private void showFlashcards() {
        FlashcardFragment newFragment = FlashcardFragment.newInstance();

        showFragment(newFragment, FRAGMENT_FLASHCARDS);
        updateActionBar();
    }

    private void showSearch() {
        SearchFragment newFragment = new SearchFragment();

        showFragment(newFragment, FRAGMENT_SEARCH);
        updateActionBar();
    }

    private void showSearchResults(List<Entry> entries, DictionarySearchParameters searchParams) {
        // The results are stored in the history before the viewer is built, since the viewer reads
        // them back through getCurrentItem.
        updateHistory(DisplayEvent.VIEWER_SEARCH_RESULTS, entries, searchParams);

        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_SEARCH);
        // The search form is popped first so that going back from the results returns to the
        // screen before the search, not to the form.
        if (searchFragment != null) {
            getSupportFragmentManager().popBackStack();
        }

        MainViewerFragment newFragment = MainViewerFragment.newInstance(
                DisplayEvent.VIEWER_SEARCH_RESULTS);
        newFragment.update(mHistory.getCurrentItem());

        showFragment(newFragment, FRAGMENT_RESULTS);
        updateActionBar();
    }

    private void showFragment(Fragment fragment, String tag) {
        showFragment(fragment, tag, FragmentTransaction.TRANSIT_UNSET);
    }

    /**
     * Every screen shown this way replaces the container content and is added to the back stack
     * without a name, so goBack and popBackStackImmediate each undo one screen.
     */
    private void showFragment(Fragment fragment, String tag, int transitionStyle) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(this.getContainerId(), fragment, tag);
        ft.addToBackStack(null);
        // The two-argument overload passes TRANSIT_UNSET, which is negative, so only the viewer
        // calls set a transition style.
        if (transitionStyle > 0) {
            ft.setTransitionStyle(transitionStyle);
        }
        ft.commit();

        // The page mode is updated from the fragment object right away, before the committed
        // transaction has run.
        updatePageModeFromFragment(fragment);
    }

    /**
     * Each overload follows the same order: optionally push the current item, reset the push flag,
     * then set the new current item.
     */
    private void updateHistory(DisplayEvent event, int pos) {
        if (mAddCurrentItemToHistory) {
            this.getHistory().pushCurrentItem();
        }
        mAddCurrentItemToHistory = true;

        // Add new item to history
        this.getHistory().setCurrentItem(event, pos);
    }

    /**
     * Same pattern as the position overload, for an item from an index list.
     */
    private void updateHistory(DisplayEvent event, Index index, int pos) {
        if (mAddCurrentItemToHistory) {
            this.getHistory().pushCurrentItem();
        }
        mAddCurrentItemToHistory = true;

        // Add new item to history
        this.getHistory().setCurrentItem(event, index, pos);
    }

    /**
     * Same pattern, storing the search results and the parameters that produced them.
     */
    private void updateHistory(DisplayEvent event, List<Entry> entries,
                               DictionarySearchParameters searchParams) {
        if (mAddCurrentItemToHistory) {
            this.getHistory().pushCurrentItem();
        }
        mAddCurrentItemToHistory = true;

        // Add new item to history
        this.getHistory().setCurrentItem(event, entries, searchParams);
    }

    private History getHistory() {
        return mHistory;
    }

    @Override
    public void onEntrySelected(int position) {
        // An entry was selected in one of the main lists. Show it in the viewer.
        showEntryInViewer(position);
    }

    @Override
    public void onIndexSelected(Index index, int position) {
        showIndexItemInViewer(index, position);
    }

    @Override
    public void onSearchResults(List<Entry> entries, DictionarySearchParameters searchParams) {
        showSearchResults(entries, searchParams);
    }

    @Override
    public void onFragmentDestroyed(BaseFragment fragment) {
        // do nothing
    }

    protected void supressKeyboard() {
        // The soft input mode asks the system to keep the keyboard hidden for this window.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void showAboutBox() {
        // Show about fragment
        AboutFragment newFragment = AboutFragment.newInstance();
        replaceFragment(newFragment, "Fragment-About");
        // About sets its page mode directly, so updateActionBar shows the About title and up
        // arrow.
        setPageMode(PAGE_MODE_ABOUT_BOX);
        updateActionBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Go back after returning from the screen started with request code 900
        if (requestCode == 900) {
            this.goBack();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // The window is switched to a 32-bit RGBA format once attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onFullScreenToggle() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The status bar and the action bar are hidden or shown together, so they stay in
            // step.
            if (actionBar.isShowing()) {
                hideStatusBar();
                actionBar.hide();
            } else {
                showStatusBar();
                actionBar.show();
            }
        }
    }

    @Override
    public void onFullScreenCancel() {
        final ActionBar actionBar = getSupportActionBar();

        // Cancelling only restores the bars when they are hidden; if they are already showing
        // nothing changes.
        if ((actionBar != null) && !actionBar.isShowing()) {
            showStatusBar();
            actionBar.show();
        }
    }

    @Override
    public void onFontSizeChanged() {
        // The popup has already stored the new size in the config, so this only pushes it on to
        // the viewer.
        changeFontSize(getConfig().getFontSize());
    }

    protected void changeFontSize(int fontSize) {
        // The config is updated first so the viewer fragments read the new size when they refresh.
        getConfig().setFontSize(fontSize);

        MainViewerFragment fragment = getViewerFragment();
        if (fragment != null) {
            fragment.updateFontSizeOnFragments();
        }
    }

    /**
     * Each screen that draws with theme colors is told about the change, then the action bar and
     * backgrounds are recolored.
     */
    protected void changeColorTheme() {
        MainViewerFragment fragment = getViewerFragment();
        if (fragment != null) {
            fragment.updateColorTheme();
        }
        MainListsFragment mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.updateColorTheme();
        }
        Fragment flashcards = this.getSupportFragmentManager().findFragmentByTag(FRAGMENT_FLASHCARDS);
        if (flashcards instanceof FlashcardFragment) {
            ((FlashcardFragment) flashcards).onColorThemeChanged();
        }
        Fragment wordGames = this.getSupportFragmentManager().findFragmentByTag(FRAGMENT_WORD_GAMES);
        // The game list is updated only when its view exists, since it has nothing to recolor
        // otherwise.
        if ((wordGames instanceof WordGamesFragment) && (wordGames.getView() != null)) {
            ((WordGamesFragment) wordGames).updateColorTheme();
        }
        // initActionBar is run again to reapply the bar background color and title style from the
        // config.
        initActionBar();
        updateBackgroundColor();
    }

    private void updateBackgroundColor() {
        Config config = getConfig();
        // The viewer background color from the config is parsed with white as the fallback value.
        int color = GraphicsUtils.parseColor(config.getViewerBackgroundColor(), Color.WHITE);
        // Update the background color of the main layout view
        if (mLayout != null) {
            mLayout.setBackgroundColor(color);
        }
        // Also color the window's decor view
        View view = getWindow().getDecorView();
        // The decor view gets the same color so no different window background shows around the
        // layout.
        view.setBackgroundColor(color);
    }

    /**
     * Triggered after contribution uploads; the uploaded value is not read, and the lexicon check
     * avoids rebuilding the drawer once no lexicon is loaded.
     */
    private final ContributionManager.UploadListener mUploadListener = uploaded -> {
        if (getLexicon() != null) {
            onContributionsChanged();
        }
    };
}

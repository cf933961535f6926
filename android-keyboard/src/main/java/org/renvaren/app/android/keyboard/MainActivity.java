/*
 * The main screen of the keyboard app. After a device security check passes, it shows a home
 * fragment, builds the action bar and navigation drawer, and loads the configured keyboards into
 * the keyboard manager. Drawer items, toolbar buttons and home-screen buttons swap fragments in
 * one container and set a numeric page mode. updateActionBar then picks the title and the
 * hamburger or up-arrow icon from that mode, and rebuilds the drawer each time. Back handling pops
 * the fragment back stack and resets the page mode to zero so it is worked out again. A broadcast
 * receiver refreshes the setup screen whenever the system input method changes.
 */
package org.renvaren.app.android.keyboard;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.OnCheckSecurityListener;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.android.common.popup.TextSizePopupSettings;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.keyboard.fragment.AboutFragment;
import org.renvaren.app.android.keyboard.fragment.HomeFragment;
import org.renvaren.app.android.keyboard.fragment.KeyboardChooserFragment;
import org.renvaren.app.android.keyboard.fragment.KeyboardSetupFragment;
import org.renvaren.app.android.keyboard.fragment.SettingsFragment;
import org.renvaren.app.android.keyboard.popup.KeyboardPopupManager;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.config.Config;

public class MainActivity extends BaseActivity implements OnFontSizeChangedListener, NavigationView.OnNavigationItemSelectedListener,
                                                            HomeFragment.OnButtonPressListener {

    /**
     * Tags used both to add fragments and to find them again, so an existing instance is reused
     * instead of a duplicate being created.
     */
    private static final String FRAGMENT_HOME = "Fragment.Home";
    private static final String FRAGMENT_SETUP = "Fragment.Setup";
    private static final String FRAGMENT_CHOOSER = "Fragment.Chooser";
    /**
     * Drawer item ids, switched on in onNavigationItemSelected. Most are also passed as the item's
     * sort order, so the numeric gaps set the order in which groups appear.
     */
    private static final int NAV_MENU_HOME = 100;
    private static final int NAV_MENU_SETUP = 101;
    private static final int NAV_MENU_SHARE_APP = 300;
    private static final int NAV_MENU_USERS_ADD = 350;
    private static final int NAV_MENU_USERS_LIST = 360;
    private static final int NAV_MENU_SETTINGS = 400;
    /**
     * Derived ids: text appearance is 401 and About is 402. Both are also reused as order values
     * for the Settings and Text Appearance items.
     */
    private static final int NAV_MENU_TEXT_APPEARANCE = NAV_MENU_SETTINGS + 1;
    private static final int NAV_MENU_ABOUT = NAV_MENU_SETTINGS + 2;

    /**
     * Root view inflated in onCreate, returned by getMainLayoutView, and painted by
     * updateBackgroundColor when it is non-null.
     */
    private View mLayout;
    private TextView mTitleTextView;
    /**
     * Holds the bundle given to super.onCreate until the asynchronous security check calls back.
     * It decides whether the home fragment must be created.
     */
    private Bundle mSavedInstanceState = null;
    /**
     * Created on first use by getPopupManager and then kept for the life of the activity.
     */
    private KeyboardPopupManager mPopupManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        // When the app definition is not loaded yet, the saved state is dropped. The activity then
        // starts fresh and shows the home fragment instead of restoring fragments that may depend
        // on unloaded data.
        Bundle restoredState = isLoaded() ? savedInstanceState : null;
        super.onCreate(restoredState);
        mLayout = getLayoutInflater().inflate(R.layout.main, null);
        LinearLayout container = (LinearLayout)mLayout.findViewById(R.id.container);
        // The inflated container takes the id from getContainerId, so every fragment add, replace
        // and show below targets this view. Subclasses can change it by overriding that method.
        container.setId(getContainerId());
        addNavigationDrawer(R.id.drawer_layout, R.id.navigation_drawer);
        loadAppDefinitionIfNotAlready();
        // Must be stored before initialiseScreen, because the security callback reads this field
        // rather than a parameter.
        mSavedInstanceState = restoredState;
        initialiseScreen();
    }

    public View getMainLayoutView() {
        return mLayout;
    }

    /**
     * Screen setup is deferred to the security check callback. If the check reports failure,
     * nothing after this point runs: no fragment, action bar, keyboards or receiver.
     */
    private void initialiseScreen() {
        OnCheckSecurityListener listener = new OnCheckSecurityListener() {
            public void onSecurityChecked(boolean success) {
                if (success) {
                    initialiseScreenAfterSecurityCheck(mSavedInstanceState);
                }
            }};
        checkIfDeviceAllowedToUseApp(listener);
    }

    private void initialiseScreenAfterSecurityCheck(Bundle savedInstanceState) {
        // A non-null bundle means the fragment manager restored the previous fragments, so adding
        // a home fragment here would duplicate it.
        if (savedInstanceState == null) {
            showHomeFragment();
        }
        setContentViewIfNotAlready();
        updateBackgroundColor();
        initActionBar();
        updateActionBar();
        updateKeepScreenOnStatus();
        KeyboardManager km = getAppApplication().getKeyboardManager();
        // The manager is initialised before any keyboards are removed or added. Both branches
        // below depend on it having the activity and app definition.
        km.initialize(this, getAppDefinition());
        // With exactly one keyboard in the config, it is loaded regardless of its enabled flag.
        // Lexical models are loaded only in the multi-keyboard branch.
        if (getConfig().getKeyboards().size() == 1) {
            // a special case where we add all keyboards:
            km.removeKeyboards();
            km.addKeyboards();
        } else {
            // normal case, where we add only those keyboards the user has enabled:
            km.updateEnabledKeyboards();
            km.removeKeyboards();
            if (getConfig().getKeyboards().hasEnabledKeyboard()) {
                for (Keyboard keyboard: getConfig().getKeyboards()) {
                    if (keyboard.isEnabled()) {
                        km.addKeyboard(keyboard);
                    }
                }
            } else {
                // Fallback when the user has enabled none, so at least one keyboard is always
                // loaded. This assumes the list is not empty; an empty list would make get(0)
                // throw.
                Keyboard firstKeyboard = getConfig().getKeyboards().get(0);
                km.addKeyboard(firstKeyboard);
            }
            km.addLexicalModels();
        }
        // Registered at the end of a successful setup so the setup screen can refresh when the
        // user switches input method in system settings.
        InputMethodChangeReceiver receiver = new InputMethodChangeReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        registerReceiver(receiver, filter);
        checkAppExpiry();
    }

    protected int getContainerId() {
        return R.id.containerId;
    }

    /**
     * Rebuilds the whole drawer from scratch each time it is called; menu.clear removes the
     * previous items first. Optional groups appear only when their feature, admin role, settings
     * or about text is present.
     */
    private void initNavigationDrawer() {
        Menu menu = getNavigationDrawer().getMenu();
        updateNavigationDrawerColors();
        loadNavigationDrawerImage(R.id.navImage, R.drawable.nav_drawer);
        menu.clear();
        final int navMenuGroup1 = R.id.nav_menu_group_1;
        MenuItem mniHome = menu.add(navMenuGroup1, NAV_MENU_HOME, NAV_MENU_HOME, getString("Menu_Home"));
        mniHome.setIcon(org.renvaren.app.android.common.R.drawable.ic_home_white_24dp);
        MenuItem mniSetup = menu.add(navMenuGroup1, NAV_MENU_SETUP, NAV_MENU_SETUP, getString("Keyboard_Setup_Title"));
        mniSetup.setIcon(R.drawable.ic_keyboard_black_24);
        final int navMenuGroup3 = R.id.nav_menu_group_3;
        if (hasFeature("share-app-link") || hasFeature("share-apk-file")) {
            // The order is the id plus one (301), while the id stays 300 for the switch in
            // onNavigationItemSelected.
            MenuItem mniShareApp = menu.add(navMenuGroup3, NAV_MENU_SHARE_APP, NAV_MENU_SHARE_APP + 1, getString("Menu_Share_App"));
            mniShareApp.setIcon(org.renvaren.app.android.common.R.drawable.ic_share_black_24);
            menu.setGroupVisible(navMenuGroup3, true);
        }
        if (isAdministrator()) {
            final int navMenuGroup4 = R.id.nav_menu_group_4;
            MenuItem mniUsersAdd = menu.add(navMenuGroup4, NAV_MENU_USERS_ADD, NAV_MENU_USERS_ADD, getString("Menu_Users_Add"));
            mniUsersAdd.setIcon(org.renvaren.app.android.common.R.drawable.ic_person_add_black_24);
            menu.setGroupVisible(navMenuGroup4, true);
            MenuItem mniUsersList = menu.add(navMenuGroup4, NAV_MENU_USERS_LIST, NAV_MENU_USERS_LIST, getString("Menu_Users_List"));
            mniUsersList.setIcon(org.renvaren.app.android.common.R.drawable.ic_group_black_24);
        }
        final int navMenuGroup5 = R.id.nav_menu_group_5;
        if (hasSettingsScreen()) {
            // The order is 401, so Settings sorts before Text Appearance, whose order is 402, even
            // though their ids are 400 and 401.
            MenuItem mniSettings = menu.add(navMenuGroup5, NAV_MENU_SETTINGS, NAV_MENU_TEXT_APPEARANCE, getString("Menu_Settings"));
            mniSettings.setIcon(org.renvaren.app.android.common.R.drawable.ic_settings_black_24);
        }
        MenuItem mniTextAppearance = menu.add(navMenuGroup5, NAV_MENU_TEXT_APPEARANCE, NAV_MENU_ABOUT, getString("Menu_Text_Appearance"));
        mniTextAppearance.setIcon(org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black);
        menu.setGroupVisible(navMenuGroup5, true);
        final int navMenuGroup6 = R.id.nav_menu_group_6;
        // Extra items are added before About. About uses order 2000 so that it sorts after them,
        // as long as their order values stay below 2000.
        addAdditionalNavigationMenuItems(menu, navMenuGroup6);
        if (hasAboutBox()) {
            MenuItem mniAbout = menu.add(navMenuGroup6, NAV_MENU_ABOUT, 2000, getString("Menu_About"));
            mniAbout.setIcon(org.renvaren.app.android.common.R.drawable.ic_info_black_24);
        }
        menu.setGroupVisible(navMenuGroup6, true);
        // The listener and toggle state are reset on every rebuild because this method runs from
        // each updateActionBar call.
        getNavigationDrawer().setNavigationItemSelectedListener(this);
        getNavigationDrawerToggle().syncState();
        updateNavigationMenuFont();
    }

    /**
     * A settings screen is offered only when the app definition declares at least one user
     * preference.
     */
    private boolean hasSettingsScreen() {
        // we should show the settings menu if one or more user preference settings are defined.
        return getKeyboardAppDefinition().hasUserPreferenceSettings();
    }

    /**
     * The About item is shown only when the about text has non-whitespace content; null or blank
     * text hides it.
     */
    private boolean hasAboutBox() {
        String aboutText = getDataManager().getAboutBoxText();
        return StringUtils.isNotBlank(aboutText);
    }

    private boolean hasFeature(String featureName) {
        return getConfig().hasFeature(featureName);
    }

    /**
     * Each handled item closes the drawer first, then returns true. Items not listed fall through
     * to the config-driven default and return false.
     */
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean result = false;
        closeNavigationDrawer();
        switch (item.getItemId()) {
            case NAV_MENU_HOME:
                showHomeFragment();
                result = true;
                break;
            case NAV_MENU_SETUP:
                showSetupFragment();
                result = true;
                break;
            case NAV_MENU_SHARE_APP:
                showShareApp();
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
            {
                // Ids from 1000 upward map to entries of the configured menu item list: id 1003
                // selects index 3. Ids that do not follow this scheme would index outside the
                // list.
                int itemIndex = item.getItemId() - 1000;
                NavigationMenuItem menuItem = getConfig().getMenuItems().get(itemIndex);
                onNavigationMenuItemClick(menuItem);
                break;
            }
        }
        return result;
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    private void initActionBar() {
        // The toolbar may be missing from the layout. In that case no title view is bound, and
        // isActionBarInitialised stays false, so updateActionBar skips its title logic.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            mTitleTextView = toolbar.findViewById(R.id.txtTitle);
            mTitleTextView.setMaxLines(1);
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
            Style titleStyle = getConfig().getStyles().getStyle("ui.bar.action.title");
            getFontManager().setFontDetails(getKeyboardAppDefinition(), mTitleTextView, titleStyle, this);
            // Zero content insets let the custom title view start at the very edge instead of
            // after the default title gap.
            toolbar.setContentInsetsAbsolute(0,0);
            toolbar.setContentInsetStartWithNavigation(0);
        }
        Config config = getConfig();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String appBarColor = config.getStylePropertyColorValue("ui.bar.action", "background-color");
            if (StringUtils.isNotBlank(appBarColor)) {
                // Passing the same colour as both gradient ends produces a solid bar. A blank
                // style value leaves the theme's default background.
                GradientDrawable backColor = GraphicsUtils.getGradientColor(appBarColor, appBarColor);
                actionBar.setBackgroundDrawable(backColor);
            }
            // The built-in title is hidden because the title is drawn in the toolbar's own text
            // view by updateAppBarTitle.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        initSystemBarsAndInsets(toolbar);
    }


    protected void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Both checks guard updateAppBarTitle, which would fail on a null title view. The drawer
        // is still rebuilt even when this block is skipped.
        if (isActionBarInitialised() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
            // Page mode 0 means no mode is set, for example right after a back navigation. It is
            // recomputed here before the switch picks a title.
            if (getPageMode() == 0) {
                updatePageMode();
            }
            String title;
            switch (getPageMode()) {
                // Top-level home mode shows the app name and the hamburger. Every sub-screen below
                // shows its own title and an up arrow, which onOptionsItemSelected treats as back.
                case 100:
                    title = getAppDefinition().getAppName();
                    updateAppBarTitle(title);
                    showHamburger();
                    break;
                // ---------------------
                case 101:
                    title = getString("Keyboard_Setup_Title");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case 102:
                    title = getString("Keyboard_Chooser_Title");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                // ---------------------
                case 1:
                    title = getString("Menu_About");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case 3:
                    title = getString("Menu_Settings");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                case 4:
                    title = getString("Menu_Share_App");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                // ---------------------
                case 22:
                    {
                        title = getString("Menu_Users_Add");
                        updateAppBarTitle(title);
                        showUpArrowInsteadOfHamburger();
                        break;
                    }
                case 20:
                {
                    title = getString("Menu_Users_List");
                    updateAppBarTitle(title);
                    showUpArrowInsteadOfHamburger();
                    break;
                }
                // ---------------------
                case 5:
                    // Mode 5 sets only the title and leaves the navigation icon as it was.
                    title = getString("Security_Calculator");
                    updateAppBarTitle(title);
                    break;
                // ---------------------
                default:
                    break;
            }
            // Forces onPrepareOptionsMenu to run again so the toolbar icons match the new screen.
            supportInvalidateOptionsMenu();
        }
        initNavigationDrawer();
    }


    private void updateAppBarTitle(String title) {
        mTitleTextView.setText(title);
        mTitleTextView.setVisibility(View.VISIBLE);
    }

    private boolean isActionBarInitialised() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && mTitleTextView != null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        notify("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        notify("onDestroy");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        notify("onSaveInstanceState");
    }

    // =========================================================
    // Methods related to the options menu (text size toggle):
    // =========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isLoaded()) {
            // Skipped until the app definition is loaded, because the font and colours come from
            // it.
            Typeface menuTypeface = FontManager.INSTANCE.loadFontTypeface(this, getKeyboardAppDefinition(), "ui.menu");
            int iconColor = getAppBarIconColor();
            MenuItem mniTextSize = menu.findItem(R.id.menu_font);
            Drawable textSizeIcon = getDrawableWithColor(org.renvaren.app.android.common.R.drawable.ic_action_font_bigger_black, iconColor);
            mniTextSize.setIcon(textSizeIcon);
            updateMenuItemTitle(mniTextSize, "Menu_Text_Appearance", menuTypeface);
            // The toolbar text-size action is styled but kept hidden; text size is reached through
            // the drawer's Text Appearance item.
            mniTextSize.setVisible(false);
            updateOverflowButtonColor(R.id.toolbar);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // An enabled drawer indicator means the hamburger is showing, so the home button opens
            // the drawer. Otherwise the up arrow is showing and acts as back.
            if (getNavigationDrawerToggle().isDrawerIndicatorEnabled()) {
                if (isNavigationDrawerClosed()) {
                    openNavigationDrawer();
                }
            } else {
                goBackToPreviousScreen();
            }
        } else if (item.getItemId() == R.id.menu_font) {
            showTextSizePopup();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showSettings() {
        SettingsFragment newFragment = SettingsFragment.newInstance();
        replaceFragment(newFragment, "Fragment-Settings");
        updateActionBar();
    }

    private void showTextSizePopup() {
        // The current size is pushed into the popup before it opens, so its slider starts at the
        // stored value. Only the font size slider is enabled.
        int fontSize = getConfig().getFontSize();
        getPopupManager().setFontSize(fontSize);
        TextSizePopupSettings settings = new TextSizePopupSettings();
        settings.setFontSizeSlider(true);
        settings.setLineHeightSlider(false);
        settings.setLayoutDirection(getAppLayoutDirectionAsInt());
        getPopupManager().showTextSizePopup(settings);
    }

    private KeyboardPopupManager getPopupManager() {
        if (mPopupManager == null) {
            mPopupManager = new KeyboardPopupManager(this, getKeyboardAppDefinition());
        }
        // The bar heights are set on every call, not just at creation, so the popup is positioned
        // with the current values.
        mPopupManager.setActionBarHeight(getActionBarHeight());
        mPopupManager.setStatusBarHeight(getStatusBarHeight());
        return mPopupManager;
    }

    private void loadAppDefinitionIfNotAlready() {
        KeyboardAppDefinition app = getKeyboardAppDefinition();
        // The data manager is loaded only once per process state. If the definition already
        // reports loaded, this is skipped.
        if (!app.isLoaded()) {
            getDataManager().load();
        }
    }

    private void goBackToPreviousScreen() {
        FragmentManager fm = getSupportFragmentManager();
        // The back stack is popped only when one of these screens is visible.
        // popBackStackImmediate can throw IllegalStateException, for example after state has been
        // saved, and that is swallowed.
        if (isShowingMainFragment() || isShowingAboutFragment() || isShowingSettingsFragment() || isShowingShareFragment() ||
                isShowingChooserFragment()) {
            try {
                fm.popBackStackImmediate();
            } catch (IllegalStateException ex) {
                // An exception can occur when popping the back stack, so just ignore it.
            }
        }
        // Mode 3 is the settings screen. Leaving it reapplies layout direction, drawer font and
        // keep-screen-on so changed preferences take effect.
        if (getPageMode() == 3) {
            updateAfterSettingsScreen();
        }
        // Resetting to 0 makes updateActionBar recompute the mode from whatever fragment is now on
        // top.
        setPageMode(0);
        updateActionBar();
    }

    private boolean isShowingMainFragment() {
        return isFragmentVisible(FRAGMENT_HOME);
    }

    private boolean isShowingChooserFragment() {
        return isFragmentVisible(FRAGMENT_CHOOSER);
    }

    @Override
    public void onBackPressed() {
        // Checks run in priority order: an open drawer is closed first; then a pending PIN entry
        // transaction is popped inclusive of its own entry; then sub-screens use
        // goBackToPreviousScreen; otherwise the default back behaviour runs.
        if (isNavigationDrawerOpen()) {
            closeNavigationDrawer();
        } else if (hasTransactionForPinEntry()) {
            getSupportFragmentManager().popBackStackImmediate(getTransactionForPinEntry(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            clearTransactionForPinEntry();
            setPageMode(0);
            updateActionBar();
        } else if (isShowingSettingsFragment() || isShowingShareFragment() || isShowingChooserFragment()) {
            goBackToPreviousScreen();
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException ex) {
                // ignore: the back press can fail in some activity states
            }
            setPageMode(0);
            updateActionBar();
        }
    }

    private void updateAfterSettingsScreen() {
        updateAppLayoutDirection();
        updateNavigationMenuFont();
        updateKeepScreenOnStatus();
    }

    private void showHomeFragment() {
        Fragment mainFragment = getHomeFragment();
        // A fragment found by its tag is reused; showFragment replaces the container and pushes
        // onto the back stack. A new home fragment is added without a back stack entry, so back
        // from it falls through to the default behaviour.
        if (mainFragment != null) {
            // main fragment is already added.
            showFragment(mainFragment, FRAGMENT_HOME);
        } else {
            Fragment newFragment = new HomeFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(getContainerId(), newFragment, FRAGMENT_HOME);
            ft.commit();
        }
        // Mode 100 makes updateActionBar show the app name and hamburger.
        setPageMode(100);
        updateActionBar();
    }

    private HomeFragment getHomeFragment() {
        HomeFragment result = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_HOME);
        if (fragment != null) {
            result = (HomeFragment)fragment;
        }
        return result;
    }

    private void showSetupFragment() {
        Fragment setupFragment = getSetupFragment();
        // A found setup fragment is reused through showFragment. Otherwise a new one goes through
        // replaceFragment, and mode 101 gives it the setup title with an up arrow.
        if (setupFragment != null) {
            showFragment(setupFragment, FRAGMENT_SETUP);
        } else {
            KeyboardSetupFragment fragment = new KeyboardSetupFragment();
            replaceFragment(fragment, FRAGMENT_SETUP);
        }
        setPageMode(101);
        updateActionBar();
    }

    private KeyboardSetupFragment getSetupFragment() {
        KeyboardSetupFragment result = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_SETUP);
        if (fragment != null) {
            result = (KeyboardSetupFragment)fragment;
        }
        return result;
    }

    private void showKeyboardChooserFragment() {
        Fragment chooserFragment = getKeyboardChooserFragment();
        if (chooserFragment != null) {
            showFragment(chooserFragment, FRAGMENT_CHOOSER);
        } else {
            KeyboardChooserFragment fragment = new KeyboardChooserFragment();
            replaceFragment(fragment, FRAGMENT_CHOOSER);
        }
        // Mode 102 gives the chooser title with an up arrow.
        setPageMode(102);
        updateActionBar();
    }

    private KeyboardChooserFragment getKeyboardChooserFragment() {
        KeyboardChooserFragment result = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CHOOSER);
        if (fragment != null) {
            result = (KeyboardChooserFragment)fragment;
        }
        return result;
    }

    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace plus addToBackStack lets goBackToPreviousScreen and onBackPressed return to the
        // previous screen. The page mode is derived here, but callers then set it explicitly.
        ft.replace(getContainerId(), fragment, tag);
        ft.addToBackStack(null);
        ft.commit();
        updatePageModeFromFragment(fragment);
    }

    protected void supressKeyboard() {
        // Keeps the soft keyboard hidden whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // =========================================================
    // Methods related to the About box
    // =========================================================

    private void showAboutBox() {
        AboutFragment newFragment = AboutFragment.newInstance();
        replaceFragment(newFragment, "Fragment-About");
        // Mode 1 selects the About title and up arrow.
        setPageMode(1);
        updateActionBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 900 is treated as finished by acting as a back press, so it follows the
        // same drawer, PIN and fragment rules.
        if (requestCode == 900) {
            onBackPressed();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit window format for this activity's surface.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    // =========================================================
    // Methods related to font size
    // =========================================================

    public void onFontSizeChanged() {
        // Reapplies the size already stored in the config, so views refresh after the popup
        // changed it.
        changeFontSize(getConfig().getFontSize());
    }

    protected void changeFontSize(int size) {
        // The size is written to the shared config before the home fragment refreshes, so the
        // refreshed content reads the new value.
        getConfig().setFontSize(size);
        HomeFragment fragment = getHomeFragment();
        if (fragment != null) {
            fragment.refreshContent();
        }
    }

    // =========================================================
    // Methods relating to theme selection
    // =========================================================

    protected void changeColorTheme() {
        // The action bar is built again because its background comes from the config style, then
        // the layout and window backgrounds are repainted.
        initActionBar();
        updateBackgroundColor();
    }

    private void updateBackgroundColor() {
        // A missing or unparsable viewer colour falls back to white. The decor view is painted
        // too, so areas outside the layout match.
        int color = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
        if (mLayout != null) {
            mLayout.setBackgroundColor(color);
        }
        View view = getWindow().getDecorView();
        view.setBackgroundColor(color);
    }

    // =========================================================
    // Methods related button pressing in the home fragment:
    // =========================================================

    @Override
    public void onButtonPressed(String buttonId) {
        // Ids other than these two are ignored.
        switch (buttonId) {
            case "setup-keyboard":
                showSetupFragment();
                break;
            case "choose-keyboards":
                showKeyboardChooserFragment();
                break;
        }
    }

    /**
     * Inner class, so it reads the activity's fragment manager. It refreshes the setup screen only
     * when that fragment currently exists.
     */
    private class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is null-checked first, so broadcasts without an action are ignored
            // instead of throwing.
            if (action != null && action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                KeyboardSetupFragment setupFragment = getSetupFragment();
                if (setupFragment != null) {
                    setupFragment.refreshContent();
                }
            }
        }
    }
}

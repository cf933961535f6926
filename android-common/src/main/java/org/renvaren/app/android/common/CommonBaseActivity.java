/*
 * Base activity that the app's screens extend. It holds the loaded app definition and shows
 * fragment pages in a container that a subclass supplies. Each page is a back-stack entry named
 * tr-N, and an integer page mode records which page is shown. It also styles the toolbar, system
 * bars and navigation drawer from the configured colours and fonts. checkIfDeviceAllowedToUseApp
 * applies the configured security mode, which can ask for a permission, an access code derived
 * from the device id, a registration page, or a calculator or game lock screen. Passing a lock
 * runs doAfterCorrectCodeEntered, and leaving the app with relock enabled makes onResume show the
 * lock again. Permission results that arrive while the activity is not visible are parked in the
 * application and delivered on the next onResume.
 */
package org.renvaren.app.android.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.components.CustomTypefaceSpan;
import org.renvaren.app.android.common.components.OnCheckSecurityListener;
import org.renvaren.app.android.common.components.OnDialogClosedListener;
import org.renvaren.app.android.common.components.OnFontChooserListener;
import org.renvaren.app.android.common.components.OnSettingChangeListener;
import org.renvaren.app.android.common.components.ProgressWheel;
import org.renvaren.app.android.common.feed.FeedFragment;
import org.renvaren.app.android.common.fragment.CalculatorFragment;
import org.renvaren.app.android.common.fragment.CodeInputDialogFragment;
import org.renvaren.app.android.common.fragment.CommonAdjustKeyboardHeightFragment;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.android.common.fragment.CommonSettingsFragment;
import org.renvaren.app.android.common.fragment.FallingBlocksFragment;
import org.renvaren.app.android.common.fragment.FontChooserDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.fragment.PdfViewerFragment;
import org.renvaren.app.android.common.fragment.PinEntryFragment;
import org.renvaren.app.android.common.fragment.SecurityGameFragment;
import org.renvaren.app.android.common.fragment.SettingsListSelectorDialogFragment;
import org.renvaren.app.android.common.fragment.SettingsTimePickerDialogFragment;
import org.renvaren.app.android.common.fragment.ShareFragment;
import org.renvaren.app.android.common.fragment.SnakeFragment;
import org.renvaren.app.android.common.fragment.UsersAddFragment;
import org.renvaren.app.android.common.fragment.UsersViewerFragment;
import org.renvaren.app.android.common.fragment.account.AccountBaseFragment;
import org.renvaren.app.android.common.fragment.account.AccountChangePasswordFragment;
import org.renvaren.app.android.common.fragment.account.AccountChangeProfileFragment;
import org.renvaren.app.android.common.fragment.account.AccountDeleteFragment;
import org.renvaren.app.android.common.fragment.account.AccountEnterPasswordFragment;
import org.renvaren.app.android.common.fragment.account.AccountPageFragment;
import org.renvaren.app.android.common.fragment.account.AccountSignInFragment;
import org.renvaren.app.android.common.fragment.account.AccountSignUpFragment;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.android.common.media.MediaPlayerManager;
import org.renvaren.app.android.common.popup.CommonPopupManager;
import org.renvaren.app.android.common.popup.TextAppearanceFontChooser;
import org.renvaren.app.android.common.utils.Encryption;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.utils.InternetCheck;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppLayoutDirection;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.Device;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.SkipAction;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.Values;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.PageStack;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Implements the settings, text-configuration, font, PIN, calculator, game and account listener
 * interfaces itself. Fragments created here are handed this activity, as in
 * setFontChooserListener(this) and setInputListener(this), and they call back into the handler
 * methods further down.
 */
@SuppressLint("Registered")
public abstract class CommonBaseActivity extends AppCompatActivity
        implements OnSettingChangeListener, CommonPopupManager.OnTextConfigChangeListener, OnFontChooserListener,
                PinEntryFragment.OnPinEnteredListener, CalculatorFragment.OnCalculatorListener,
                SecurityGameFragment.OnGameAccessListener, AccountBaseFragment.AccountPageListener {
    protected static final boolean NOTIFY_ENABLED = false;

    /**
     * Tags under which pages and dialogs are added, and which findFragmentByTag uses to detect,
     * replace or remove them. isSecurityStartScreenFragment recognises the lock screens only by
     * the calculator, falling-blocks and snake tags, so those three tags decide which fragment
     * counts as a lock screen.
     */
    protected static final String FRAGMENT_ABOUT = "Fragment-About";

    protected static final String FRAGMENT_CALCULATOR = "Fragment-Calculator";
    protected static final String FRAGMENT_FALLING_BLOCKS = "Fragment-Falling-Blocks";
    protected static final String FRAGMENT_SNAKE = "Fragment-Snake";
    protected static final String FRAGMENT_ACCOUNT_MY_ACCOUNT = "Fragment-Account-Login";
    protected static final String FRAGMENT_ACCOUNT_CHANGE_PASSWORD = "Fragment-Account-Change-Password";
    protected static final String FRAGMENT_ACCOUNT_CHANGE_PROFILE = "Fragment-Account-Change-Profile";
    protected static final String FRAGMENT_ACCOUNT_DELETE = "Fragment-Account-Delete";
    protected static final String FRAGMENT_ACCOUNT_ENTER_PASSWORD = "Fragment-Account-Enter-Password";
    protected static final String FRAGMENT_ACCOUNT_SIGN_IN = "Fragment-Account-Sign-In";
    protected static final String FRAGMENT_ACCOUNT_SIGN_UP = "Fragment-Account-Sign-Up";
    protected static final String FRAGMENT_CHAT = "Fragment-Chat";
    protected static final String FRAGMENT_DOCUMENT = "Fragment-Document";
    protected static final String FRAGMENT_FEED = "Fragment-Feed";
    protected static final String FRAGMENT_FONT_CHOOSER = "Fragment-Font-Chooser";
    protected static final String FRAGMENT_MESSAGE = "Fragment-Message";
    protected static final String FRAGMENT_SETTINGS_RESIZE_KEYBOARD = "Fragment-Settings-Resize-Keyboard";
    protected static final String FRAGMENT_SETTINGS_LIST = "Fragment-Settings-List";
    protected static final String FRAGMENT_SETTINGS_TIME = "Fragment-Settings-Time";
    protected static final String FRAGMENT_SETTINGS = "Fragment-Settings";
    protected static final String FRAGMENT_SHARE = "Fragment-Share";
    protected static final String FRAGMENT_USERS_ADD = "Fragment-Users-Add";
    protected static final String FRAGMENT_USERS_LIST = "Fragment-Users-List";
    protected static final String FRAGMENT_USERS_INPUT_CODE = "Fragment-Users-Input-Access-Code";
    public static final  String FRAGMENT_USERS_SHOW_CODE = "Fragment-Users-Show-Access-Code";
    protected static final String FRAGMENT_USERS_REGISTER = "Fragment-Users-Register";
    protected static final String FRAGMENT_PIN_ENTRY = "Fragment-PIN-Entry";
    protected static final String FRAGMENT_VIDEO = "Fragment-Video";
    /**
     * Base id for drawer items added from the configuration. The item at config index i gets id
     * and order NAV_MENU_ADDITIONAL_ITEM + i, so index 3 becomes 1003.
     */
    protected static final int NAV_MENU_ADDITIONAL_ITEM = 1000;
    /**
     * Runtime-values key under which requestPin stores the back-stack name of the transaction that
     * showed the PIN page. clearTransactionForPinEntry removes it again.
     */
    private static final String TRANSACTION_FOR_PIN_ENTRY = "transaction-pin";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A recreated activity
     * keeps whether it was unlocked, whether a relock is pending, which page mode to restore and
     * which fragment tag to show again.
     */
    private static final String STATE_SECURITY_START_SCREEN_UNLOCKED = "security-start-screen-unlocked";
    private static final String STATE_RELOCK_SECURITY_START_SCREEN = "relock-security-start-screen";
    private static final String STATE_PAGE_BEFORE_SECURITY_START_SCREEN = "page-before-security-start-screen";
    private static final String STATE_FRAGMENT_HIDDEN_BY_SECURITY_START_SCREEN =
            "fragment-hidden-by-security-start-screen";

    /**
     * Loaded app definition, null until setAppDefinition runs. getAppConfig turns a null
     * definition into a null config. getSecurity, getRuntimeValues and getAppBarColorString
     * dereference the definition directly, so they need it set first.
     */
    private AppDefinition mApp = null;
    private boolean mActionBarVisible = true;
    /**
     * Rolling buffer of the latest game directions. onGameDirectionEntered never lets it grow
     * longer than the configured access sequence, and showSecurityGame empties it each time a game
     * lock is shown.
     */
    private final StringBuilder mGameAccessInput = new StringBuilder();
    /**
     * Set once the game sequence has matched. Further direction events during the 250 ms delay
     * then cannot schedule doAfterCorrectCodeEntered a second time.
     */
    private boolean mGameAccessGranted;
    /**
     * True once a calculator or game lock has been passed. showCalculator and showSecurityGame
     * clear it when a lock appears, and requestSecurityStartScreenRelock clears it when the app is
     * left.
     */
    private boolean mSecurityStartScreenUnlocked;
    /**
     * Set when leaving the app should bring a lock screen back. onResume clears it only if
     * showConfiguredSecurityStartScreen actually showed a lock.
     */
    private boolean mRelockSecurityStartScreenOnResume;
    /**
     * Page mode that was in effect when a lock screen covered the page, with 0 meaning none.
     * doAfterCorrectCodeEntered restores this mode when it is nonzero, instead of calling
     * continueAfterCorrectCodeEntered.
     */
    private int mPageModeBeforeSecurityStartScreen = 0;
    /**
     * Page hidden under a lock screen. Only its tag, in the next field, goes into the saved
     * instance state, so after recreation the page is found again by tag.
     */
    private Fragment mFragmentHiddenBySecurityStartScreen;
    private String mFragmentHiddenBySecurityStartScreenTag;
    private NavigationView mNavigationDrawer;
    private DrawerLayout mNavigationDrawerLayout;
    private ActionBarDrawerToggle mNavigationDrawerToggle;
    private Toolbar mToolbar;
    private ProgressWheel mProgressWheel;
    /**
     * Counter behind the back-stack names tr-1, tr-2 and so on. It only grows, so each
     * replaceFragment call gets a name no earlier entry used.
     */
    private int mTransactionCount = 0;
    /**
     * Page mode of the visible page. The show methods set 4 (share), 5 (calculator), 8 (document),
     * 9 (feed), 11 (falling blocks), 12 (snake), 22 (add user) and 24 (registration). Every
     * back-stack change resets it to 0.
     */
    private int mPageMode = 0;
    /**
     * Guards setContentViewIfNotAlready, so the lock screens, the registration page and normal
     * start-up install the main layout only once between them.
     */
    private boolean mIsContentViewSet = false;
    /**
     * Listener from the latest checkIfDeviceAllowedToUseApp call. It is kept so that permission
     * request code 200 can run the same check again once the permission is granted.
     */
    private OnCheckSecurityListener mCheckSecurityListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the lock-screen fields are restored. The hidden fragment reference is not, so
        // showFragmentHiddenBySecurityStartScreen falls back to the restored tag.
        if (savedInstanceState != null) {
            mSecurityStartScreenUnlocked = savedInstanceState.getBoolean(STATE_SECURITY_START_SCREEN_UNLOCKED, false);
            mRelockSecurityStartScreenOnResume = savedInstanceState.getBoolean(STATE_RELOCK_SECURITY_START_SCREEN,
                    false);
            mPageModeBeforeSecurityStartScreen = savedInstanceState
                    .getInt(STATE_PAGE_BEFORE_SECURITY_START_SCREEN, 0);
            mFragmentHiddenBySecurityStartScreenTag = savedInstanceState
                    .getString(STATE_FRAGMENT_HIDDEN_BY_SECURITY_START_SCREEN);
        }
        // Registers the back callback and the back-stack listener once per activity instance. The
        // callback is bound to this lifecycle owner, so the dispatcher drops it when the activity
        // is destroyed.
        addBackPressedHandler();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Uses the same keys that onCreate reads. The hidden fragment itself is not saved here
        // because the fragment manager restores it; only its tag is needed to find it again.
        outState.putBoolean(STATE_SECURITY_START_SCREEN_UNLOCKED, mSecurityStartScreenUnlocked);
        outState.putBoolean(STATE_RELOCK_SECURITY_START_SCREEN, mRelockSecurityStartScreenOnResume);
        outState.putInt(STATE_PAGE_BEFORE_SECURITY_START_SCREEN, mPageModeBeforeSecurityStartScreen);
        outState.putString(STATE_FRAGMENT_HIDDEN_BY_SECURITY_START_SCREEN, mFragmentHiddenBySecurityStartScreenTag);
        super.onSaveInstanceState(outState);
    }

    protected FileManager getFileManager() {
        return null;
    }

    protected CommonBaseApplication getAppApplication() {
        // Throws ClassCastException if the application object is not a CommonBaseApplication.
        // Every permission, keyboard, page-stack and visibility call in this class goes through
        // this cast.
        return ((CommonBaseApplication)getApplicationContext());
    }

    protected String getString(String id) {
        // Looks the text up by string id through the shared StringManager, not through Android
        // resources. Taking a String id keeps this overload separate from Activity.getString(int).
        return StringManager.INSTANCE.getString(id);
    }

    protected String getStringFormat(String id, Object... args) {
        return StringManager.INSTANCE.getStringFormat(id, args);
    }

    protected AppDefinition getAppDefinition() {
        return mApp;
    }

    protected void setAppDefinition(AppDefinition app) {
        mApp = app;
    }

    protected AppConfig getAppConfig() {
        // Null-safe: with no app definition this returns null instead of throwing, and
        // hasAppConfig relies on that.
        return mApp != null ? mApp.getAppConfig() : null;
    }

    protected boolean hasAppConfig() {
        return getAppConfig() != null;
    }

    protected SharedPreferences getSharedPreferences() {
        CommonBaseApplication appl = getAppApplication();
        // Preferences are owned by the application, so every activity reads the same registration,
        // access-code and start-date values.
        return appl != null ? appl.getPreferences() : null;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonBaseApplication appl = getAppApplication();
        // Tells the application the activity is visible before parked permission results are
        // delivered, because showMessageDialog and onRequestPermissionsResult ask the application
        // whether the activity is visible.
        appl.activityResumed();
        // These codes were parked by onRequestPermissionsResult while the activity was not
        // visible. Each code is cleared before its handler runs, so it is delivered only once. A
        // granted result is handled before a denied one.
        if (appl.hasPermissionRequestGranted()) {
            int requestCode = appl.getPermissionRequestGranted();
            appl.clearPermissionRequestGranted();
            onPermissionGranted(requestCode);
        }
        if (appl.hasPermissionRequestDenied()) {
            int requestCode = appl.getPermissionRequestDenied();
            appl.clearPermissionRequestDenied();
            onPermissionDenied(requestCode);
        }
        // After the app was left with a relock pending, this shows the configured lock again. If
        // the security mode is not calculator, falling blocks or snake, nothing is shown and the
        // flag stays set.
        if (mRelockSecurityStartScreenOnResume && showConfiguredSecurityStartScreen()) {
            mRelockSecurityStartScreenOnResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getAppApplication().activityPaused();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pressing Home or switching tasks requests a relock. onStop makes the same request, which
        // covers ways of leaving that stop the activity without calling onUserLeaveHint.
        requestSecurityStartScreenRelock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the relock request. requestSecurityStartScreenRelock ignores configuration
        // changes and finishing, so a rotation or a closing activity does not set a relock.
        requestSecurityStartScreenRelock();
    }

    protected int getPageMode() {
        return mPageMode;
    }

    protected void setPageMode(int mode) {
        mPageMode = mode;
    }

    @SuppressWarnings("EmptyMethod")
    public void onUpArrowOrHamburgerPressed() {
    }

    protected boolean isShowingAboutFragment() {
        return isFragmentVisible(FRAGMENT_ABOUT);
    }

    protected boolean isShowingSettingsFragment() {
        return isFragmentVisible(FRAGMENT_SETTINGS);
    }

    protected boolean isShowingShareFragment() {
        return isFragmentVisible(FRAGMENT_SHARE);
    }

    protected boolean isFragmentVisible(String tag) {
        // True whenever the fragment manager knows a fragment with this tag.
        // FragmentManager.findFragmentByTag also searches hidden fragments and fragments held on
        // the back stack, not only the one on screen.
        return getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    protected void initialiseToolbar() {
    }

    protected FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    protected WritingSystem getCurrentInterfaceLanguage() {
        AppConfig config = getAppConfig();
        return config != null ? config.getCurrentInterfaceLanguage() : null;
    }

    protected Typeface getTypefaceUsingInterfaceFont(String styleName) {
        return getFontManager().getTypefaceUsingInterfaceFont(getAppDefinition(), styleName, this);
    }

    @SuppressWarnings("SameReturnValue")
    protected int updatePageMode() {
        // Reads the page mode from the fragment now in the container, or uses 0 when there is none
        // or it is not a CommonBaseFragment. Unlike updatePageModeFromFragment, a 0 result here
        // does overwrite the current mode.
        int pageMode = 0;
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        if (fragment != null && fragment instanceof CommonBaseFragment) {
            CommonBaseFragment cbFragment = (CommonBaseFragment)fragment;
            pageMode = cbFragment.getPageMode();
        }
        setPageMode(pageMode);
        return pageMode;
    }

    protected int dpToPixels(int dp) {
        return GraphicsUtils.dpToPixels(this, dp);
    }

    /**
     * Keep a reference to the Toolbar so that it can be laid out again later.
     */
    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        mToolbar = toolbar;
    }

    protected void requestLayoutToolbar() {
        // Does nothing until setSupportActionBar has stored a toolbar. It also requests the insets
        // again, so the padding set by the listener in initSystemBarsAndInsets is recomputed after
        // the layout changes.
        if (mToolbar != null) {
            mToolbar.requestLayout();
            requestApplyInsetsToToolbar();
        }
    }

    protected void initSystemBarsAndInsets(Toolbar toolbar) {
        Window window = getWindow();
        // Lets content draw behind the status and navigation bars. The toolbar listener below then
        // pads the toolbar so that its items stay out from under those bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // The window bar-colour setters run only below API 35. From that level they are deprecated
        // and ignored for apps that target it, because the bars are drawn transparent over the
        // content.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        if (toolbar != null) {
            // Adjust status bar icon color for default app bar color.
            updateSystemStatusBarIconColor(getAppBarColor());

            // Pads each side by the larger of the system-bar inset and the display-cutout safe
            // inset, sets the top to the status-bar height and keeps the toolbar's own bottom
            // padding. For example, a 24 px status bar, an 80 px left cutout and a 48 px right
            // navigation bar give left 80, top 24 and right 48. The insets are returned
            // unconsumed, so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, new OnApplyWindowInsetsListener() {
                @NotNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NotNull View v, @NotNull WindowInsetsCompat insets) {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    DisplayCutoutCompat cutout = insets.getDisplayCutout();
                    int safeLeft = (cutout != null) ? cutout.getSafeInsetLeft() : 0;
                    int safeRight = (cutout != null) ? cutout.getSafeInsetRight() : 0;
                    int leftInset = Math.max(systemBars.left, safeLeft);
                    int rightInset = Math.max(systemBars.right, safeRight);
                    v.setPadding(leftInset, systemBars.top, rightInset, v.getPaddingBottom());
                    return insets;
                }
            });
        }
    }

    /**
     * Update the system navigation bar color and make its icons visible against it.
     */
    @SuppressWarnings("deprecation")
    public void updateSystemNavigationBarColor(@ColorInt int color) {
        Window window = getWindow();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setNavigationBarColor(color);
        }

        // Disable the contrast scrim on API 29+.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        // The icon shade is chosen from the same colour as the bar background, so the icons stay
        // readable on whatever colour was just applied, including on API 35+ where the background
        // call above is skipped.
        updateSystemNavigationBarIconColor(color);
    }

    /**
     * Update the status bar and navigation bar icon colors for the given background colors.
     *
     * @param statusBarColor       The color that will be used for the status bar background.
     * @param navigationBarColor   The color that will be used for the navigation bar background.
     */
    public void updateSystemBarIconColors(@ColorInt int statusBarColor, @ColorInt int navigationBarColor) {
        updateSystemStatusBarIconColor(statusBarColor);
        updateSystemNavigationBarIconColor(navigationBarColor);
    }

    /**
     * Use light or dark status bar icons depending on the status bar background color.
     *
     * @param statusBarColor The status bar background color.
     */
    private void updateSystemStatusBarIconColor(@ColorInt int statusBarColor) {
        Window window = getWindow();
        // WindowInsetsControllerCompat works on every supported API level. Here 'light status
        // bars' means dark icons, which useDarkSystemBarIcons picks for light backgrounds.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(useDarkSystemBarIcons(statusBarColor));
    }

    /**
     * Use light or dark navigation bar icons so that they contrast against the given color.
     *
     * @param color The color to make the icons contrast against.
     */
    private void updateSystemNavigationBarIconColor(@ColorInt int color) {
        Window window = getWindow();

        // Disable the contrast scrim on API 29+.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightNavigationBars(useDarkSystemBarIcons(color));
    }

    private boolean useDarkSystemBarIcons(@ColorInt int color) {
        // Relative luminance runs from 0 for black to 1 for white. White gives 1.0 and dark icons,
        // black gives 0 and light icons, and mid grey 0x808080 gives about 0.22 and so still light
        // icons.
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * Ask the toolbar to apply the window insets again.
     */
    public void requestApplyInsetsToToolbar() {
        if (mToolbar != null) {
            mToolbar.requestApplyInsets();
        }
    }

    protected String getAppBarColorString() {
        return getAppConfig().getStylePropertyColorValue("ui.bar.action", "background-color");
    }

    protected int getAppBarColor() {
        // Passes black as the default to GraphicsUtils.parseColor, while the icon colour below
        // passes white, so an unset style gives white icons on a black bar. The string getter
        // above needs the app config to be set.
        return GraphicsUtils.parseColor(getAppBarColorString(), Color.BLACK);
    }

    protected String getAppBarIconColorString() {
        String result = null;
        AppConfig config = getAppConfig();
        if (config != null) {
            result = config.getStylePropertyColorValue("ui.bar.action", "color");
        }

        return result;
    }

    protected int getAppBarIconColor() {
        return GraphicsUtils.parseColor(getAppBarIconColorString(), Color.WHITE);
    }

    protected void updateAppLayoutDirection() {
        // Recomputes the direction, which also stores it in the runtime values, applies it to the
        // whole window through the decor view, and then flips the up arrow to match.
        int layoutDirection = getAppLayoutDirectionAsInt();
        getWindow().getDecorView().setLayoutDirection(layoutDirection);
        updateUpArrowIcon();
    }

    protected void updateKeepScreenOnStatus() {
        // The runtime value keep-screen-on, false when absent, sets or clears FLAG_KEEP_SCREEN_ON.
        // The screen then stays awake only while this window is in front.
        boolean isScreenOn = getRuntimeValues().getBoolean("keep-screen-on",false);
        if (isScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressWarnings("SameReturnValue")
    protected int getAppLayoutDirectionAsInt() {
        // RIGHT_TO_LEFT forces RTL. FROM_INTERFACE_LANGUAGE follows the interface writing system
        // and gives LTR when there is none. FROM_TEXT asks getCurrentTextDirection, which returns
        // LTR unless a subclass overrides it. Any other value gives LTR, and so does a missing
        // setting.
        int result = View.LAYOUT_DIRECTION_LTR;

        AppConfig config = getAppConfig();
        // With a config, every call writes its result to the runtime value layout-direction; this
        // includes each isAppLayoutDirectionRtl check. Without a config nothing is stored and LTR
        // is returned.
        if (config != null) {
            AppLayoutDirection dir = config.getAppLayoutDirection();
            if (dir != null) {
                switch (dir) {
                case RIGHT_TO_LEFT:
                    result = View.LAYOUT_DIRECTION_RTL;
                    break;
                case FROM_INTERFACE_LANGUAGE:
                    WritingSystem ws = config.getCurrentInterfaceLanguage();
                    boolean isRtl = ws != null && ws.getTextDirection().isRTL();
                    result = isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
                    break;
                case FROM_TEXT:
                    result = getCurrentTextDirection();
                    break;
                default:
                    result = View.LAYOUT_DIRECTION_LTR;
                    break;
                }
            }
            // Store the layout direction in the runtime values.
            config.getRuntimeValues().putInteger("layout-direction", result);
        }
        return result;
    }

    @SuppressWarnings("SameReturnValue")
    protected int getCurrentTextDirection() {
        return View.LAYOUT_DIRECTION_LTR;
    }

    protected boolean isAppLayoutDirectionRtl() {
        return getAppLayoutDirectionAsInt() == View.LAYOUT_DIRECTION_RTL;
    }

    protected void replaceFragment(Fragment fragment, String tag) {
        // Swaps the container's fragment and pushes a back-stack entry named tr-N. The commit runs
        // later, so the page mode is taken from the new fragment object now; the fragment manager
        // would still return the old fragment at this point.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(getContainerId(), fragment, tag);
        ft.addToBackStack(getNextTransactionName());
        ft.commit();
        updatePageModeFromFragment(fragment);
    }

    protected void updatePageModeFromFragment(Fragment fragment) {
        // A fragment reporting page mode 0 leaves the current mode unchanged. Show methods that
        // call setPageMode after replaceFragment therefore have the final say.
        if (fragment instanceof CommonBaseFragment) {
            CommonBaseFragment cbFragment = (CommonBaseFragment)fragment;
            int pageMode = cbFragment.getPageMode();
            if (pageMode != 0) {
                setPageMode(pageMode);
            }
        }
    }

    @SuppressWarnings("SameReturnValue")
    protected int getContainerId() {
        return 0;
    }

    protected void setContentViewIfNotAlready() {
        // Lets the registration page, the calculator or a game install the main layout if start-up
        // has not done so. getMainLayoutView returns null in this class, so a subclass has to
        // supply the view.
        if (!mIsContentViewSet) {
            setContentView(getMainLayoutView());
            mIsContentViewSet = true;
        }
    }

    /**
     * Prevent screenshots and screen recording of the window.
     */
    protected void disableScreenCapture() {
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks its
        // thumbnail in the recent-apps list.
        Window window = getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void disableRecentAppsScreenshot() {
        // Acts only when relock-on-background is enabled. On API 33 and later
        // setRecentsScreenshotEnabled(false) hides just the recent-apps preview. Older versions
        // use FLAG_SECURE instead, which also blocks screenshots.
        Security security = getSecurity();
        if (security != null && security.isRelockOnBackgroundEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setRecentsScreenshotEnabled(false);
            }
            else {
                disableScreenCapture();
            }
        }
    }

    /**
     * Increment the transaction count to get a unique name for the next transaction.
     * @return the name of the transaction to use in a call to ft.addToBackStack
     */
    private String getNextTransactionName() {
        // Increments before building the name, because requestPin reads getLatestTransactionName
        // right after replaceFragment to get the PIN entry's name. For example, the third
        // replaceFragment call names its entry tr-3.
        mTransactionCount++;
        return getLatestTransactionName();
    }

    /**
     * Get the unique name of the latest transaction.
     * @return the name of the transaction that was previously used in a call to ft.addToBackStack
     */
    private String getLatestTransactionName() {
        return "tr-" + mTransactionCount;
    }

    protected void requestPin(int nextPage) {
        // Shows the PIN page as an ordinary back-stack entry and then records that entry's name
        // from the counter. The order matters: reading the name before replaceFragment would give
        // the previous entry. nextPage comes back in onCorrectPinEntered, where 1 opens add-user
        // and 2 opens the user list.
        PinEntryFragment pinFragment = PinEntryFragment.newInstance(nextPage);
        replaceFragment(pinFragment, FRAGMENT_PIN_ENTRY);
        getAppConfig().getRuntimeValues().putString(TRANSACTION_FOR_PIN_ENTRY, getLatestTransactionName());
    }

    protected String getTransactionForPinEntry() {
        // Returns an empty string when nothing is recorded, so hasTransactionForPinEntry is then
        // false. This getter needs the app config, while clearTransactionForPinEntry checks for a
        // null config.
        return getAppConfig().getRuntimeValues().getString(TRANSACTION_FOR_PIN_ENTRY, "");
    }

    protected boolean hasTransactionForPinEntry() {
        String tr = getTransactionForPinEntry();
        return StringUtils.isNotBlank(tr);
    }

    protected void clearTransactionForPinEntry() {
        AppConfig config = getAppConfig();
        if (config != null) {
            config.getRuntimeValues().remove(TRANSACTION_FOR_PIN_ENTRY);
        }
    }

    protected void initiateInternetCheckIfRequired(final InternetCheck.InternetListener listener) {
        // If the security features do not include require-internet, the listener gets true at
        // once. Without a network connection it gets false at once. Otherwise the listener is
        // handed to InternetCheck to report the result.
        boolean requiresInternet = getSecurity().getFeatures().hasFeature("require-internet");
        if (requiresInternet) {
            if (FileManager.isConnectedToInternet(this)) {
                new InternetCheck(listener);
            }
            else {
                listener.onInternetCheckResult(false);
            }
        }
        else {
            listener.onInternetCheckResult(true);
        }
    }

    protected boolean isInternetOkForAddUser() {
        boolean result = true;
        // Synchronous variant used for adding users. It checks only that a network connection
        // exists, with no InternetCheck, and returns true when internet is not required.
        boolean requiresInternet = getSecurity().getFeatures().hasFeature("require-internet");
        if (requiresInternet) {
            result = FileManager.isConnectedToInternet(this);
        }
        return result;
    }

    protected Security getSecurity() {
        // Dereferences the app config directly, so it needs the app definition and its config to
        // be set.
        return getAppConfig().getSecurity();
    }

    public void alertMessage(String message) {
        alertMessage("", message, null, false);
    }

    public void alertMessage(String title, String message) {
        alertMessage(title, message, null, false);
    }

    public void alertError(String title, String message) {
        alertMessage(title, message, null, true);
    }

    public void alertMessage(String title, String message, final OnDialogClosedListener callback, boolean isError) {
        // Builds an OK-only dialog. The callback runs on any button press, which lets
        // showMessageAndExit and the permission explanation do something after the user dismisses
        // the message.
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setButtons(EnumSet.of(ButtonType.OK));
        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (callback != null) {
                    callback.onDialogClosed();
                }
            }
        };

        info.setListener(listener);
        showMessageDialog(info);
    }

    public void showMessageDialog(MessageDialogInfo info) {
        CommonBaseApplication appl = getAppApplication();
        // The message is dropped without notice if the application reports the activity as not
        // visible, or if the activity is finishing or destroyed. In that case the dialog's close
        // callback never runs.
        if (!appl.isActivityVisible()) {
            return;
        }
        if (isFinishing() || isActivityDestroyed()) {
            return;
        }
        if (info.hasMessage()) {
            // Each shown message is also logged under AB-Message on a single line. For example,
            // title Error with message line1\nline2 logs as Error: line1 line2.
            String logMessage = info.getMessage();
            logMessage = logMessage.replace('\n', ' ');
            if (info.hasTitle()) {
                logMessage = info.getTitle() + ": " + logMessage;
            }
            Log.i("AB-Message", logMessage);
        }

        MessageDialogFragment dlg = getMessageDialogFragment();
        if (getSupportFragmentManager().isDestroyed() || getSupportFragmentManager().isStateSaved()) {
            // The fragment manager cannot take a new transaction, so do nothing.
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (dlg != null) {
            // Replace any message dialog that is already there.
            ft.remove(dlg);
        }
        // DialogFragment.show adds the new dialog to ft and commits it, so removing the old dialog
        // and adding the new one happen in one transaction. At most one dialog is therefore left
        // under FRAGMENT_MESSAGE.
        dlg = MessageDialogFragment.newInstance(info);
        dlg.show(ft, FRAGMENT_MESSAGE);
    }

    public void showProgressDialog(MessageDialogInfo info) {
        // Progress dialogs use the same tag as message dialogs. Showing one replaces any open
        // message, and removeProgressDialog dismisses whichever of them is showing.
        showMessageDialog(info);
    }

    public void removeProgressDialog() {
        // The activity may already have been destroyed.
        if (isActivityDestroyed()) {
            return;
        }
        // Runs transactions still queued by showMessageDialog, so a dialog shown a moment ago can
        // be found and dismissed. dismissAllowingStateLoss avoids the IllegalStateException a
        // plain dismiss raises after the state is saved.
        getSupportFragmentManager().executePendingTransactions();
        MessageDialogFragment dlg = getMessageDialogFragment();
        if (dlg != null) {
            dlg.dismissAllowingStateLoss();
        }
    }

    public boolean isActivityDestroyed() {
        return isDestroyed();
    }

    public void updateProgressDialog(int percent) {
        MessageDialogFragment dlg = getMessageDialogFragment();
        if (dlg != null) {
            // Posts the update to the UI thread so that background work can report progress.
            // percent is passed to the dialog unchanged.
            runOnUiThread(() -> dlg.updateProgress(percent));
        }
    }

    protected MessageDialogFragment getMessageDialogFragment() {
        MessageDialogFragment result = null;
        // The cast assumes only MessageDialogFragment instances are added under FRAGMENT_MESSAGE,
        // which is how showMessageDialog adds them.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_MESSAGE);
        if (fragment != null) {
            result = (MessageDialogFragment)fragment;
        }
        return result;
    }

    public boolean hasProgressDialog() {
        return getMessageDialogFragment() != null;
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String source){
        // On API 24 and later FROM_HTML_MODE_LEGACY gives the same result as the one-argument
        // fromHtml used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    protected void updateActionBar() {
    }

    protected void updateMenuItemTitle(MenuItem menuItem, String titleId, Typeface typeface) {
        // With a typeface, the title is wrapped in a CustomTypefaceSpan over its whole length and
        // the condensed title keeps the plain text; a missing string then gives an empty title.
        // Without a typeface, the looked-up string is set as it is, null included.
        if (menuItem != null) {
            String title = getString(titleId);
            if (typeface != null) {
                if (title != null) {
                    SpannableString text = new SpannableString(title);
                    CustomTypefaceSpan span = new CustomTypefaceSpan(typeface);
                    text.setSpan(span, 0, text.length(), 0);
                    menuItem.setTitle(text);
                    menuItem.setTitleCondensed(title);
                }
                else {
                    menuItem.setTitle("");
                }
            }
            else {
                menuItem.setTitle(title);
            }
        }
    }

    protected void initKeyboards() {
        // Runs only when the config declares a keyboard. The application's shared KeyboardManager
        // is initialised with this activity and the app definition before addKeyboards is called.
        AppConfig config = getAppConfig();
        if (config != null && config.hasKeyboard()) {
            KeyboardManager km = getAppApplication().getKeyboardManager();
            km.initialize(this, getAppDefinition());
            km.addKeyboards();
        }
    }

    protected void hideSystemKeyboard() {
        // Uses the window token of the current container fragment's view. Nothing happens if no
        // fragment or view is there yet.
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        if (fragment != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = fragment.getView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public int getScreenContentWidth() {
        return GraphicsUtils.getScreenContentWidth(this);
    }

    public int getScreenContentHeight() {
        return GraphicsUtils.getScreenContentHeight(this);
    }

    public boolean isScreenPortrait() {
        return GraphicsUtils.isScreenPortrait(this);
    }

    public boolean isScreenLandscape() {
        return GraphicsUtils.isScreenLandscape(this);
    }

    public View getMainLayoutView() {
        return null;
    }

    public void showSettingsListSelector(UserPreferenceSetting prefSetting, OnSettingChangeListener listener) {
        // Removes any open list selector first, in a transaction that is committed before this
        // one, then shows the new selector. The setting is passed by its index in the definition's
        // preference list, which is -1 if the setting is absent.
        removeSettingsListFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.

        @SuppressWarnings("unused")
        int topMargin = getStatusBarHeight();
        int index = getAppDefinition().getUserPreferenceSettings().indexOf(prefSetting);
        SettingsListSelectorDialogFragment newFragment =
                SettingsListSelectorDialogFragment.newInstance(index);
        newFragment.setChangeListener(listener);
        newFragment.show(ft, FRAGMENT_SETTINGS_LIST);
    }

    public void showSettingsListSelector(String title, String[] entries, String[] values, String value,
            OnSettingChangeListener listener) {
        // Generic variant that passes the title, entries, values and current value directly
        // instead of a preference index. The earlier selector is removed first in the same way.
        removeSettingsListFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.

        SettingsListSelectorDialogFragment newFragment =
                SettingsListSelectorDialogFragment.newInstance(title, entries, values, value);
        newFragment.setChangeListener(listener);
        newFragment.show(ft, FRAGMENT_SETTINGS_LIST);
    }

    @Override
    public void onSettingSelected(UserPreferenceSetting prefSetting) {
        // Closes the list selector and then lets the settings page refresh the changed preference.
        // A change to interface-language also refreshes the action bar. Nothing happens when the
        // settings page is not present.
        removeSettingsListFragment();
        CommonSettingsFragment fragment = getSettingsFragment();
        if (fragment != null) {
            fragment.updatePrefOnValueSelected(prefSetting);
            String key = prefSetting.getKey();
            if (key != null && key.equals("interface-language")) {
                updateActionBar();
            }
        }
    }

    public void showSettingsTimePicker(UserPreferenceSetting prefSetting, OnSettingChangeListener listener) {
        // Unlike the list selector, this does not remove an earlier picker first. The picker
        // receives the setting's index in the definition's preference list.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.

        @SuppressWarnings("unused")
        int topMargin = getStatusBarHeight();
        int index = getAppDefinition().getUserPreferenceSettings().indexOf(prefSetting);
        SettingsTimePickerDialogFragment newFragment =
                SettingsTimePickerDialogFragment.newInstance(index);
        newFragment.setChangeListener(listener);
        newFragment.show(ft, FRAGMENT_SETTINGS_TIME);
    }

    public CommonAdjustKeyboardHeightFragment getSettingsResizeKeyboardFragment(int index,
            OnSettingChangeListener listener) {
        // Returns null in this class, so showKeyboardResizerFragment shows nothing unless a
        // subclass supplies the fragment.
        return null;
    }

    public void showKeyboardResizerFragment(UserPreferenceSetting prefSetting, OnSettingChangeListener listener) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.

        @SuppressWarnings("unused")
        int topMargin = getStatusBarHeight();
        int index = getAppDefinition().getUserPreferenceSettings().indexOf(prefSetting);
        CommonAdjustKeyboardHeightFragment newFragment = getSettingsResizeKeyboardFragment(index, listener);
        if (newFragment != null) {
            newFragment.setChangeListener(listener);
            newFragment.show(ft, FRAGMENT_SETTINGS_RESIZE_KEYBOARD);
        }
    }

    private CommonSettingsFragment getSettingsFragment() {
        CommonSettingsFragment result = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_SETTINGS);
        if (fragment != null) {
            result = (CommonSettingsFragment)fragment;
        }
        return result;
    }

    protected void removeSettingsListFragment() {
        // Commits even when there is nothing to remove, giving an empty transaction. Committed
        // transactions run in order, so this removal runs before any show that is queued right
        // after it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_SETTINGS_LIST);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
    }

    public void showFontChooser(TextAppearanceFontChooser fontChooser) {
        // This activity is set as the chooser's listener. The choice therefore arrives in
        // onFontChosen, which does nothing in this class.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.

        @SuppressWarnings("unused")
        int topMargin = getStatusBarHeight();
        FontChooserDialogFragment newFragment = FontChooserDialogFragment.newInstance(fontChooser);
        newFragment.setFontChooserListener(this);
        newFragment.show(ft, FRAGMENT_FONT_CHOOSER);
    }

    protected boolean isActionBarShowing() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    protected void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Sets the visibility flag only when the bar was actually hidden. hideActionBar clears the
        // flag even when there is no action bar.
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
            setActionBarVisible(true);
        }
    }

    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setActionBarVisible(false);
    }

    @SuppressLint("NewApi")
    public void hideStatusBar() {
        // FLAG_FULLSCREEN hides the status bar, and FLAG_LAYOUT_NO_LIMITS lets the window extend
        // under the screen decorations. FLAG_FORCE_NOT_FULLSCREEN is cleared because it would
        // override FLAG_FULLSCREEN.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @SuppressLint("NewApi")
    public void showStatusBar() {
        // Reverses hideStatusBar. FLAG_FORCE_NOT_FULLSCREEN is added so the status bar is shown
        // even if FLAG_FULLSCREEN were still present.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @SuppressLint("NewApi")
    public boolean isStatusBarShowing() {
        boolean result = true;
        Window window = getWindow();
        int flags = window.getAttributes().flags;
        // Judged only by FLAG_FULLSCREEN, the flag hideStatusBar sets. A status bar hidden by
        // other means is still reported as showing.
        result = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;

        return result;
    }

    @SuppressLint("NewApi")
    public void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        // Adds to the existing system UI flags instead of replacing them. With
        // SYSTEM_UI_FLAG_IMMERSIVE the navigation bar stays hidden while the user interacts with
        // the app, until they swipe it back in from the edge.
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @SuppressLint("NewApi")
    public void showNavigationBar() {
        View decorView = getWindow().getDecorView();
        // Clears only the two flags hideNavigationBar added, keeping any other system UI flags.
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    protected Class<?> getMainActivityClass() {
        return getAppApplication().getMainActivityClass();
    }

    protected Class<?> getOnboardingActivityClass() {
        return getAppApplication().getOnboardingActivityClass();
    }

    protected Class<?> getIntroActivityClass() {
        // Activity classes are looked up through the application by part of their name, such as
        // Intro, Settings or ImageViewer. hasSplashScreen treats a null Intro class as having no
        // splash screen.
        return getActivityClass("Intro");
    }

    protected Class<?> getSettingsActivityClass() {
        return getActivityClass("Settings");
    }

    protected Class<?> getImageViewerActivityClass() {
        return getActivityClass("ImageViewer");
    }

    private Class<?> getActivityClass(String contains) {
        return getAppApplication().getActivityClass(contains);
    }

    protected boolean hasSplashScreen() {
        return getIntroActivityClass() != null;
    }

    public int getActionBarHeight() {
        // The measured height is 0 until the bar has been laid out. In that case the theme's
        // actionBarSize is converted to pixels, and the result stays 0 if the theme does not
        // define it.
        int height = getSupportActionBar().getHeight();
        if (height == 0) {
            final TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return height;
    }

    public boolean isActionBarVisible() {
        return mActionBarVisible;
    }

    @SuppressWarnings("SameParameterValue")
    protected void setActionBarVisible(boolean value) {
        mActionBarVisible = value;
    }

    public int getStatusBarHeight() {
        // Uses the top of the visible display frame. That is 0 when content is laid out behind the
        // status bar, as after initSystemBarsAndInsets, and the platform dimen status_bar_height
        // is used instead. getIdentifier returns 0 when that resource does not exist, which leaves
        // the height at 0.
        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        int height = Math.max(r.top, 0);

        if (height == 0) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    protected Drawable getDrawableWithColor(int resId, int color) {
        return GraphicsUtils.getDrawableWithColor(this, resId, color);
    }

    protected void updateMenuItemColor(MenuItem menuItem, int resId, int color) {
        if (menuItem != null) {
            // The menu item keeps its current icon when no tinted drawable can be made.
            Drawable iconImage = getDrawableWithColor(resId, color);
            if (iconImage != null) {
                menuItem.setIcon(iconImage);
            }
        }
    }

    protected void updateOverflowButtonColor(int toolbarResId) {
        Toolbar toolbar = ((Toolbar)findViewById(toolbarResId));
        if (toolbar != null) {
            Drawable ov = toolbar.getOverflowIcon();
            if (ov != null) {
                // mutate gives the overflow icon its own state, so tinting it does not recolour
                // other users of the same drawable. The wrapped drawable is set back on the
                // toolbar so that the tint appears.
                ov = DrawableCompat.wrap(ov.mutate());
                DrawableCompat.setTint(ov, getAppBarIconColor());

                // Set the icon
                toolbar.setOverflowIcon(ov);
            }
        }
    }

    protected void showProgressWheel() {
        // Only the latest wheel is held. hideProgressWheel dismisses that one and keeps the
        // reference, so a second call dismisses the same wheel again.
        mProgressWheel = ProgressWheel.show(this);
    }

    protected void hideProgressWheel() {
        if (mProgressWheel != null) {
            mProgressWheel.dismiss();
        }
    }

    protected void addNavigationDrawer(int drawerLayoutId, int drawerId) {
        // Finds both views in getMainLayoutView, so that view must be supplied and already contain
        // the drawer. The toggle created below drives the hamburger and up-arrow methods further
        // down; until this runs they do nothing.
        mNavigationDrawerLayout = getMainLayoutView().findViewById(drawerLayoutId);
        mNavigationDrawer = getMainLayoutView().findViewById(drawerId);

        // ActionBarDrawerToggle ties together the the proper interactions between the navigation
        // drawer and the action bar. It also defines the icon to replace the Up caret with when
        // the drawer is displayed.
        mNavigationDrawerToggle = new ActionBarDrawerToggle(
                this,                    /* host activity */
                mNavigationDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
                ) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }
        };
        // Tints the drawer arrow with the configured action-bar icon colour.
        // updateNavigationDrawerColors applies the same tint again when the colours change.
        mNavigationDrawerToggle.getDrawerArrowDrawable().setColor(getAppBarIconColor());
        updateUpArrowIcon();

        // Set the drawer toggle as the DrawerListener
        mNavigationDrawerLayout.addDrawerListener(mNavigationDrawerToggle);

        // Set the status bar to full transparent.
        mNavigationDrawerLayout.setStatusBarBackgroundColor(Color.TRANSPARENT);

        // Without this, a drawer opened under the edge-to-edge layout could have its items under
        // the navigation bar or a cutout.
        initNavigationDrawerInsets(mNavigationDrawerLayout, mNavigationDrawer);
    }

    /**
     * Pad the navigation drawer so that it stays clear of the system bars and display cutouts.
     */
    private void initNavigationDrawerInsets(DrawerLayout drawer, NavigationView navView) {
        // Left and right insets take the larger of the system-bar and cutout values, as in the
        // toolbar listener. A drawer whose gravity resolves to the left edge takes the left inset
        // as start padding and keeps its end padding. Otherwise it keeps its start padding and
        // takes the right inset as end padding. The top padding is kept, and the bottom follows
        // the system bars; for example, a 48 px navigation bar gives 48 px.
        ViewCompat.setOnApplyWindowInsetsListener(navView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            DisplayCutoutCompat cutout = insets.getDisplayCutout();
            int safeLeft = (cutout != null) ? cutout.getSafeInsetLeft() : 0;
            int safeRight = (cutout != null) ? cutout.getSafeInsetRight() : 0;
            int leftInset = Math.max(systemBars.left, safeLeft);
            int rightInset = Math.max(systemBars.right, safeRight);
            int absGravity = GravityCompat
                    .getAbsoluteGravity(((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity, v.getLayoutDirection());
            int paddingStart;
            int paddingEnd;

            if ((absGravity & Gravity.LEFT) == Gravity.LEFT) {
                paddingStart = leftInset;
                paddingEnd = v.getPaddingEnd();
            }
            else {
                paddingStart = v.getPaddingStart();
                paddingEnd = rightInset;
            }

            int topInset = v.getPaddingTop();
            int bottomInset = systemBars.bottom;
            v.setPaddingRelative(paddingStart, topInset, paddingEnd, bottomInset);

            return insets;
        });
        // Requests an inset dispatch now, so the padding is applied even if the insets were
        // delivered before this listener was set.
        ViewCompat.requestApplyInsets(navView);
    }

    protected NavigationView getNavigationDrawer() {
        return mNavigationDrawer;
    }

    protected ActionBarDrawerToggle getNavigationDrawerToggle() {
        return mNavigationDrawerToggle;
    }

    protected int getHamburgerButtonWidth() {
        // Fixed widths in dp converted to pixels. For example, 60 dp at density 2.0 is 120 px and
        // 56 dp is 112 px.
        return dpToPixels(60);
    }

    protected int getAppBarButtonWidth() {
        return dpToPixels(56);
    }

    protected void loadNavigationDrawerImage(int imageViewId, int drawableId) {
        NavigationView drawer = getNavigationDrawer();
        // Searches only the first header view. Nothing happens without a header or without a
        // matching ImageView in it.
        if (drawer != null && drawer.getHeaderCount() > 0) {
            ImageView imgView = drawer.getHeaderView(0).findViewById(imageViewId);
            if (imgView != null) {
                imgView.setImageResource(drawableId);
            }
        }
    }

    protected void updateNavigationMenuFont() {
        AppConfig config = getAppConfig();
        if (config != null) {
            // set new text and color to the nav menu items
            Typeface typeface = getTypefaceUsingInterfaceFont("ui.drawer.item.text");
            // A size of 0 leaves each item's text size alone. Otherwise the base size 14 is scaled
            // by the language's relative size in percent; for example, 150 gives 14 * 150 / 100 =
            // 21.0. A relative size of exactly 100 also keeps 0.
            float textSize = 0;
            WritingSystem interfaceLanguage = config.getCurrentInterfaceLanguage();
            if (interfaceLanguage != null && interfaceLanguage.getFontRelativeSize() != 100) {
                textSize = (float)(14 * interfaceLanguage.getFontRelativeSize() / 100.0);
            }

            // Needs addNavigationDrawer to have run first, because the drawer is null before then.
            // Submenu items are styled before their parent item, so section headers and their
            // children both get the interface font.
            final Menu m = getNavigationDrawer().getMenu();
            for (int i = 0; i < m.size(); i++) {
                MenuItem mi = m.getItem(i);

                // Apply the font to the submenu items
                SubMenu subMenu = mi.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        applyTypefaceToNavigationDrawerMenuItem(subMenuItem, typeface, textSize);
                    }
                }

                // Apply the font to the item itself
                applyTypefaceToNavigationDrawerMenuItem(mi, typeface, textSize);
            }
        }
    }

    private void applyTypefaceToNavigationDrawerMenuItem(MenuItem mi, Typeface typeface, float textSize) {
        // The span covers the whole title with inclusive flags. When there is neither a typeface
        // nor a size, the title is set back unchanged.
        if (typeface != null || textSize > 0) {
            SpannableString newTitle = new SpannableString(mi.getTitle());
            CustomTypefaceSpan span = new CustomTypefaceSpan(typeface, this, textSize);
            newTitle.setSpan(span, 0, newTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mi.setTitle(newTitle);
        }
        else {

            mi.setTitle(mi.getTitle());
        }
    }

    protected void updateNavigationDrawerColors() {
        AppConfig config = getAppConfig();
        if (config != null) {

            // Get the navigation view
            NavigationView drawer = getNavigationDrawer();

            // The background defaults to white, and the text and icon colours default to black, as
            // passed to GraphicsUtils.parseColor. This needs addNavigationDrawer to have run
            // first.
            String color = config.getStylePropertyColorValue("ui.drawer", "background-color");
            int bkColor = GraphicsUtils.parseColor(color, Color.WHITE);
            drawer.setBackgroundColor(bkColor);


            // The unchecked, checked and catch-all default states all map to the same colour, so
            // selecting an item does not change its text or icon colour. The empty state set comes
            // last because ColorStateList uses the first entry that matches.
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked },  // unchecked
                    new int[] { android.R.attr.state_checked  },  // checked
                    new int[] { }                                //default
            };

            color = config.getStylePropertyColorValue("ui.drawer.item.text", "color");
            int textColor = GraphicsUtils.parseColor(color, Color.BLACK);
            int[] textColors = new int[] { textColor, textColor, textColor};

            color = config.getStylePropertyColorValue("ui.drawer.item.icon", "color");
            int iconColor = GraphicsUtils.parseColor(color, Color.BLACK);
            int[] iconColors = new int[] { iconColor, iconColor, iconColor};

            ColorStateList textColorsStateList = new ColorStateList(states, textColors);
            drawer.setItemTextColor(textColorsStateList);
            ColorStateList iconColorsStateList = new ColorStateList(states, iconColors);
            drawer.setItemIconTintList(iconColorsStateList);

            updateNavigationMenuFont();

            // Needs the toggle created in addNavigationDrawer. The arrow takes the action-bar icon
            // colour rather than the drawer item colour, because it sits in the toolbar.
            mNavigationDrawerToggle.getDrawerArrowDrawable().setColor(getAppBarIconColor());

        }
    }

    protected boolean isNavigationDrawerEnabled() {
        // Off for page modes 5, 11, 12 and 24. These are the modes set by showCalculator, by
        // showSecurityGame for falling blocks and snake, and by showRegistrationScreen.
        return getPageMode() != 5
                && getPageMode() != 11
                && getPageMode() != 12
                && getPageMode() != 24;
    }

    protected DrawerLayout getNavigationDrawerLayout() {
        return mNavigationDrawerLayout;
    }

    protected void openNavigationDrawer() {
        if (mNavigationDrawerLayout != null) {
            // START resolves to the right edge in RTL layouts, matching the direction that
            // updateAppLayoutDirection sets on the window.
            mNavigationDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    protected void closeNavigationDrawer() {
        if (mNavigationDrawerLayout != null) {
            mNavigationDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    protected boolean isNavigationDrawerOpen() {
        return mNavigationDrawerLayout != null && mNavigationDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected boolean isNavigationDrawerClosed() {
        return !isNavigationDrawerOpen();
    }

    protected void lockNavigationDrawerClosed() {
        if (mNavigationDrawerLayout != null) {
            // While locked closed the drawer ignores swipes until unlockNavigationDrawer runs.
            // doAfterCorrectCodeEntered calls it once a lock or registration page is passed.
            mNavigationDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void unlockNavigationDrawer() {
        if (mNavigationDrawerLayout != null) {
            mNavigationDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    protected void updateUpArrowIcon() {
        if (mNavigationDrawerToggle != null) {
            // In RTL the forward arrow is used, so the up button points toward the edge where the
            // layout starts. The icon is tinted with the action-bar icon colour.
            boolean isRtl = isAppLayoutDirectionRtl();
            int resId = isRtl ? R.drawable.ic_arrow_forward_black_24 : R.drawable.ic_arrow_back_black_24;
            Drawable upArrow = getDrawableWithColor(resId, getAppBarIconColor());
            mNavigationDrawerToggle.setHomeAsUpIndicator(upArrow);
        }
    }

    protected void showHamburger() {
        if (mNavigationDrawerToggle != null) {
            mNavigationDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    protected void showUpArrowInsteadOfHamburger() {
        if (mNavigationDrawerToggle != null) {
            // Hides the hamburger, then sets an arrow that matches the current direction, since
            // the toggle would otherwise keep its previous up indicator.
            mNavigationDrawerToggle.setDrawerIndicatorEnabled(false);
            updateUpArrowIcon();
        }
    }

    protected void showCloseIconInsteadOfHamburger() {
        if (mNavigationDrawerToggle != null) {
            mNavigationDrawerToggle.setDrawerIndicatorEnabled(false);
            Drawable iconDrawable = GraphicsUtils
                    .getDrawableWithColor(this, R.drawable.ic_close_black_24, getAppBarIconColor());
            mNavigationDrawerToggle.setHomeAsUpIndicator(iconDrawable);
        }
    }

    protected void addAdditionalNavigationMenuItems(Menu menu, int groupId) {
        AppConfig config = getAppConfig();
        if (config != null) {
            // The id comes from the item's index in the full config list, counting items that are
            // not displayed. An item's id is therefore the same whether or not earlier items are
            // shown; for example, config index 3 gives id and order 1003.
            for (int index = 0; index < config.getMenuItems().size(); index++) {
                NavigationMenuItem menuItem = config.getMenuItems().get(index);

                if (isAdditionalNavigationMenuItemDisplayed(menuItem)) {
                    // Uses the title for the current interface language, which must be set here.
                    String title = menuItem.getTitle(getCurrentInterfaceLanguage().getCode());
                    int itemId = NAV_MENU_ADDITIONAL_ITEM + index;
                    MenuItem mniMenuItem = menu.add(groupId, itemId, itemId, title);
                    if (menuItem.hasImage()) {
                        int iconDimension = dpToPixels(24);
                        // Picks the image matching a 24 dp square, for example 72 px at density
                        // 3.0, and falls back to the biggest image. The bitmap is read from the
                        // app's assets.
                        Image image = menuItem.getImages().getMatchingImage(iconDimension, iconDimension);
                        if (image == null) {
                            image = menuItem.getImages().getBiggest();
                        }
                        Bitmap iconBitmap = GraphicsUtils.getBitmapFromAssets(getAssets(), image.getFilename());
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
                        mniMenuItem.setIcon(drawable);
                    }
                }
            }
        }
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean isAdditionalNavigationMenuItemDisplayed(NavigationMenuItem menuItem) {
        return true;
    }

    protected void onNavigationMenuItemClick(NavigationMenuItem menuItem) {
        // DOCUMENT, FEED and IMAGE use the link for the default translation, while the default
        // branch uses the link for the interface language. Image links get the illustrations/
        // folder put in front.
        switch (menuItem.getType()) {
        case APP_RATING:
            rateAppOnGooglePlayStore();
            break;
        case FACEBOOK:
            openFacebookPage(menuItem);
            break;
        case DOCUMENT:
            String docFilename = menuItem.getLink(Translations.DEFAULT);
            showPdfDocument(docFilename);
            break;
        case FEED:
            String feedId = menuItem.getLink(Translations.DEFAULT);
            showFeed(feedId);
            break;
        case IMAGE:
            String imgFilename = "illustrations/" + menuItem.getLink(Translations.DEFAULT);
            showImageInViewer(imgFilename, false);
            break;
        default:
            String link = menuItem.getLink(getCurrentInterfaceLanguage().getCode());
            Log.i("AB-MenuItem", "Link: " + link);
            // A tel: link, in any letter case, opens the dialer with the number filled in instead
            // of placing a call. Any other link goes through openWebsite.
            String urlLower = link.toLowerCase();
            if (urlLower.startsWith("tel:")) {
                startActivityWithIntent(link, Intent.ACTION_DIAL);
            }
            else {
                openWebsite(link);
            }
            break;
        }
    }

    private void openFacebookPage(NavigationMenuItem menuItem) {
        // Try to open the page in the Facebook app using the page id, and fall back to the web link.

        String fbWebLink = menuItem.getLink(getCurrentInterfaceLanguage().getCode());
        String fbPageId = menuItem.getLinkId(getCurrentInterfaceLanguage().getCode());
        if (StringUtils.isNotBlank(fbPageId)) {
            // We have a value for the Facebook page id so we will try to use it.
            String url = "fb://page/" + fbPageId;
            boolean success = startActivityWithViewIntent(url);
            if (!success) {
                startActivityWithViewIntent(fbWebLink);
            }
        }
        else {
            startActivityWithViewIntent(fbWebLink);
        }
    }

    protected void showImageInViewer(String imageFilename, boolean fullscreen) {
        // A blank filename is ignored. The filename and the fullscreen flag travel to the viewer
        // activity as the extras image-filename and fullscreen.
        if (StringUtils.isNotBlank(imageFilename)) {
            Intent intent = new Intent(this, getImageViewerActivityClass());
            Bundle args = new Bundle();
            args.putString("image-filename", imageFilename);
            args.putBoolean("fullscreen", fullscreen);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    protected void showPdfDocument(String link) {
        // Stores the filename as current-document-filename, which getDocumentTitle reads later.
        // Page mode 8 is set after replaceFragment, so it overrides whatever mode the fragment
        // reported.
        PdfViewerFragment newFragment = PdfViewerFragment.newInstance(link);
        getRuntimeValues().putString("current-document-filename", link);

        replaceFragment(newFragment, FRAGMENT_DOCUMENT);

        setPageMode(8);
        updateActionBar();
    }

    protected String getDocumentTitle() {
        String result = "";

        String docFilename = getRuntimeValues().getString("current-document-filename","");
        Document document = getAppDefinition().getDocuments().getFromFilename(docFilename);
        if (document != null) {
            result = document.getTitle();
        }

        return result;
    }

    protected void showFeed(String feedId) {
        // An item index of -1 opens the feed itself. The feed id is stored for getFeedName and
        // pushed onto the application's page stack with mode 9.
        FeedFragment newFragment = FeedFragment.newInstance(feedId, -1);
        getRuntimeValues().putString("current-feed-id", feedId);

        replaceFragment(newFragment, FRAGMENT_FEED);

        setPageMode(9);
        getPageStack().push(9, feedId);
        updateActionBar();
    }

    protected void showFeedItem(String feedId, int itemIndex) {
        FeedItem feedItem = getAppDefinition().getFeeds().getFeedItem(feedId, itemIndex);
        if (feedItem != null) {
            // Items with encoded content are shown in the app on the same path as showFeed. Other
            // items open their link in whichever app handles a view intent. An unknown feed or
            // item index does nothing.
            if (feedItem.hasContentEncoded()) {
                FeedFragment newFragment = FeedFragment.newInstance(feedId, itemIndex);
                getRuntimeValues().putString("current-feed-id", feedId);

                replaceFragment(newFragment, FRAGMENT_FEED);

                setPageMode(9);
                getPageStack().push(9, feedId);
                updateActionBar();
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(feedItem.getLink()));
                startActivity(intent);
            }
        }
    }

    protected String getFeedName() {
        String result = "";

        String feedId = getRuntimeValues().getString("current-feed-id" ,"");
        Feed feed = getAppDefinition().getFeeds().getFromId(feedId);
        if (feed != null) {
            result = feed.getTitle();
        }

        return result;
    }

    protected Values getRuntimeValues() {
        // Goes through getAppDefinition directly, so setAppDefinition must already have supplied a
        // definition with a config.
        return getAppDefinition().getAppConfig().getRuntimeValues();
    }

    protected boolean startActivityWithViewIntent(String url) {
        return startActivityWithIntent(url, Intent.ACTION_VIEW);
    }

    private boolean startActivityWithIntent(String url, String action) {
        // Returns false only when no activity can handle the intent. Any other exception is passed
        // on to the caller.
        boolean success = true;
        try {
            Intent intent = new Intent(action);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            success = false;
        }
        return success;
    }

    protected void openWebsite(String url) {
        if (StringUtils.isNotBlank(url)) {
            String urlToUse = url;
            if (!url.contains(":")) {
                urlToUse = "http://" + url;
            }
            startActivityWithViewIntent(urlToUse);
        }
    }

    private void rateAppOnGooglePlayStore() {
        Uri uri = Uri.parse("market://details?id=" + getAppDefinition().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // If no store app can take the market link, this falls back to the store's web page for
        // the same package name.
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getAppDefinition().getPackageName())));
        }
    }

    protected void showShareApp() {
        ShareFragment newFragment = new ShareFragment();
        replaceFragment(newFragment, FRAGMENT_SHARE);

        setPageMode(4);
        updateActionBar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts, and an empty result array, as returned for an interrupted
        // request, counts as denied. When the activity is not visible, the code is parked in the
        // application and onResume delivers it later.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            if (getAppApplication().isActivityVisible()) {
                onPermissionGranted(requestCode);
            }
            else {
                getAppApplication().setPermissionRequestGranted(requestCode);
            }
        }
        else if (getAppApplication().isActivityVisible()) {
            onPermissionDenied(requestCode);
        }
        else {
            getAppApplication().setPermissionRequestDenied(requestCode);
        }
    }

    protected void onPermissionGranted(int requestCode) {
        // Code 200 runs the device check again with the listener saved by
        // checkIfDeviceAllowedToUseApp. Code 203 asks the share page, if it is present, to share
        // the APK file. Other codes are ignored here.
        switch (requestCode) {
        case 200:
            checkIfDeviceAllowedToUseApp(mCheckSecurityListener);
            break;
        case 203:
            {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_SHARE);
                if (fragment != null) {
                    ((ShareFragment)fragment).shareApkFile();
                }
            }
            break;
        default:
            break;
        }
    }

    @SuppressWarnings("EmptyMethod")
    protected void onPermissionDenied(int requestCode) {
    }

    protected void checkIfDeviceAllowedToUseApp(OnCheckSecurityListener listener) {
        // Saves the listener for a later retry. Without an app config nothing happens and the
        // listener is not called. If the device id is needed but its permission is missing, an
        // explanation is shown and the permission is requested when it closes. The listener is not
        // called on that path; the check runs again from onPermissionGranted.
        boolean success = false;

        AppConfig config = getAppConfig();
        mCheckSecurityListener = listener;
        if (config != null) {
            Security security = config.getSecurity();
            SecurityMode mode = security.getMode();

            InformationManager im = getInformationManager();
            PermissionManager pm = getPermissionManager();
            if (security.needsToReadImeiNumber() && im.isPermissionNeeded() && !im.checkPermission(pm)) {
                OnDialogClosedListener callback = new OnDialogClosedListener() {
                    @Override
                    public void onDialogClosed() {
                        InformationManager im = getInformationManager();
                        PermissionManager pm = getPermissionManager();
                        im.requestPermission(pm);
                    }
                };
                String msg = security.getMessages().getFirstTranslatedString("Access_Explain_Permission");
                alertMessage(getAppDefinition().getAppName(), msg, callback, false);
            }
            else {
                //a device id already available and check for restricted list
                switch (mode) {
                // The listener receives false whenever a screen is shown instead of a decision:
                // the code dialog, registration, the calculator or a game. Those screens continue
                // through continueAfterCorrectCodeEntered or doAfterCorrectCodeEntered, not
                // through the listener.
                case ANY_DEVICE:
                    success = true;
                    break;
                case RESTRICTED_DEVICES:
                    // A device that is not in the list gets an access-denied message, and the
                    // activity finishes when that message is closed.
                    success = isInListOfSpecifiedDevices(security);
                    if (!success) {
                        denyPermissionAndExit();
                    }
                    break;
                case CODE_REQUIRED:
                    // A listed device counts as administrator and passes. Otherwise a missing
                    // device id ends the app, a saved code that matches passes, and anything else
                    // shows the code input dialog.
                    success = isAdministrator();
                    if (!success) {
                        //see if current device ID available
                        if (!im.hasDeviceId()) {
                            showMessageAndExit("Device ID not found");
                        }
                        else {
                            //see if correct code already recorded
                            String savedCode = getSavedAccessCode();
                            if (isCorrectAccessCode(savedCode)) {
                                success = true;
                            }
                            else {
                                showAccessCodeInputScreen();
                            }
                        }
                    }
                    break;
                case REGISTER:
                    // Shows the registration page unless isRegistrationScreenShown rules it out,
                    // in which case the check passes.
                    if (isRegistrationScreenShown()) {
                        showRegistrationScreen();
                    }
                    else {
                        success = true;
                    }
                    break;
                case CALCULATOR:
                    showCalculator();
                    break;
                case FALLING_BLOCKS:
                case SNAKE:
                    showSecurityGame(security.getMode());
                    break;
                default:
                    break;
                }

                if (listener != null) {
                    listener.onSecurityChecked(success);
                }
            }
        }

    }

    private void denyPermissionAndExit() {
        String msg;
        // Takes the message in the interface language, falling back to the default or first
        // translation. %device-id% is replaced by the first device id after
        // StringUtils.spaceOutCharacters with 2. The activity finishes when the message is closed.
        Translations tr = getSecurity().getMessages().getTranslations("Access_Permission_Denied");
        if (tr != null) {
            msg = tr.getStringForLanguageOrDefaultOrFirst(getCurrentInterfaceLanguage().getCode());
        }
        else {
            msg = "Error: message missing for access denied";
        }
        msg = msg.replaceAll("%device-id%", getDeviceIdToDisplay());
        showMessageAndExit(msg);
    }

    private String getDeviceIdToDisplay() {
        String result = "";
        // Gives an empty string when no device id is available, so the placeholder is then
        // replaced with nothing.
        List<String> deviceIds = getInformationManager().getDeviceId();
        if (deviceIds != null && !deviceIds.isEmpty()) {
            String upper = deviceIds.get(0);
            result = StringUtils.spaceOutCharacters(upper, 2);
        }
        return result;
    }

    private boolean isAlreadyRegistered() {
        boolean result = false;

        SharedPreferences prefs = getSharedPreferences();
        // A non-blank registered-user-id preference means registration was completed earlier on
        // this device.
        String userId = prefs.getString("registered-user-id", "");
        if (StringUtils.isNotBlank(userId)) {
            Log.i("AB-Register", "User already registered");
            result = true;
        }

        return result;
    }

    private boolean isRegistrationScreenShown() {
        boolean result;

        // The page is shown unless the user is already registered or a skip rule applies. After a
        // skip, NEVER_AGAIN hides it for good. AFTER_DAYS hides it until register-skip-days
        // (default 3) have passed since the saved skip date. EVERY_TIME, which is the default
        // action, or an unknown action shows it again. With 3 days, a skip two days ago gives 2 <
        // 3 and no page; from day three it is shown.
        if (isAlreadyRegistered()) {
            result = false;
        }
        else {
            result = true;

            // Check if the user has skipped the registration process.
            SharedPreferences prefs = getSharedPreferences();
            String lastSkipDate = prefs.getString("registration-skip-date", "");
            if (StringUtils.isNotBlank(lastSkipDate)) {
                String action = getSecurity().getFeatures()
                        .getValueOrDefault("register-skip-action", SkipAction.EVERY_TIME.getText());
                if (StringUtils.isNotBlank(action)) {
                    SkipAction skipAction = SkipAction.fromString(action);
                    if (skipAction != null) {
                        switch (skipAction) {
                        case NEVER_AGAIN:
                            // Never show the registration screen again.
                            result = false;
                            break;
                        case AFTER_DAYS:
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                // The skip date is stored as yyyy-MM-dd. A date that fails to
                                // parse is logged, and the page is shown.
                                Date skipDate = sdf.parse(lastSkipDate);
                                if (skipDate != null) {
                                    Date todayDate = DateUtils.getCurrentDate();
                                    @SuppressWarnings("deprecation")
                                    long dateDifference = DateUtils.getDateDifference(skipDate, todayDate, TimeUnit.DAYS);
                                    int numDays = getSecurity().getFeatures().getIntegerValue("register-skip-days", 3);
                                    result = dateDifference >= numDays;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    private void showMessageAndExit(String message) {
        OnDialogClosedListener callback = new OnDialogClosedListener() {
            @Override
            public void onDialogClosed() {
                finish();
            }
        };
        alertMessage(getAppDefinition().getAppName(), message, callback, false);
    }

    private PermissionManager getPermissionManager() {
        // Creates a new PermissionManager for this activity on each call, so no permission state
        // is kept between checks.
        return new PermissionManager(this);
    }

    protected boolean isAdministrator() {
        // Only CODE_REQUIRED mode has administrators, meaning devices in the configured device
        // list. The check also records the matching device's user id as the administrator id in
        // the user manager.
        boolean result = false;
        AppConfig config = getAppConfig();
        if (config != null) {
            Security security = config.getSecurity();
            if (security.getMode() == SecurityMode.CODE_REQUIRED) {
                result = isInListOfSpecifiedDevices(security);
            }
        }
        return result;
    }

    private void showAccessCodeInputScreen() {
        // Removing the old dialog and adding the new one share this transaction, which show
        // commits. The status-bar height is passed as the dialog's top margin. Cancelling the
        // dialog finishes the activity.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_USERS_INPUT_CODE);
        if (prev != null) {
            ft.remove(prev);
        }
        // Create and show the dialog.

        int topMargin = getStatusBarHeight();
        CodeInputDialogFragment newFragment = CodeInputDialogFragment.newInstance(topMargin);
        CodeInputDialogFragment.OnInputListener callback = new CodeInputDialogFragment.OnInputListener() {
            @Override
            public String getDeviceId() {
                String result = "";
                List<String> deviceIds = getInformationManager().getDeviceId();
                if (deviceIds != null && !deviceIds.isEmpty()) {
                    result = deviceIds.get(0);
                }
                return result;
            }

            @Override
            public boolean isCorrectCode(String code) {
                return isCorrectAccessCode(code);
            }

            @Override
            public void onCorrectCodeEntered(String code) {
                // Saves the code first, so the next start accepts it through getSavedAccessCode
                // without asking again.
                saveAccessCode(code);
                continueAfterCorrectCodeEntered();
            }

            @Override
            public void onCancelled() {
                finish();
            }
        };
        newFragment.setInputListener(callback);
        newFragment.show(ft, FRAGMENT_USERS_INPUT_CODE);
    }

    /**
     * Does nothing in this class. Subclasses continue normal start-up from here after a code,
     * registration or lock screen is passed with no earlier page to return to.
     */
    @SuppressWarnings("EmptyMethod")
    protected void continueAfterCorrectCodeEntered() {
    }

    private boolean isCorrectAccessCode(String code) {
        boolean result = false;

        InformationManager im = getInformationManager();
        // Spaces in the entered code are ignored, so 12 34 is compared as 1234, against the code
        // required for each of the device's ids. One match is enough. Blank input, or a device
        // with no id, is rejected.
        if (StringUtils.isNotBlank(code) && im.hasDeviceId()) {
            List<String> deviceIds = im.getDeviceId();
            for (String deviceId : deviceIds) {
                String requiredCode = getRequiredAccessCode(deviceId);
                String codeWithoutSp = code.replace(" ", "");
                result = codeWithoutSp.equals(requiredCode);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    protected String getRequiredAccessCode(String deviceId) {
        // The device id is trimmed first, so surrounding whitespace never changes the derived
        // code.
        String devId = deviceId.trim();
        Security security = getSecurity();

        // When no key is configured, a fixed key from this code is stored on the security object
        // before any algorithm runs. Later calls find that key already set.
        if (!security.hasKey()) {
            security.setKey("DEFAULT_ACCESS_KEY_PLACEHOLDER");
        }

        String accessCode;
        // The access-code-algorithm feature chooses the derivation: A, BB (which runs the B
        // method) or C. Any other value uses the HMAC-based D method.
        String algorithm = security.getFeatures().getValue("access-code-algorithm");
        if (algorithm.equals("A")) {
            accessCode = getAccessCodeUsingAlgorithmA(devId, security);
        }
        else if (algorithm.equals("BB")) {
            accessCode = getAccessCodeUsingAlgorithmB(devId, security);
        }
        else if (algorithm.equals("C")) {
            accessCode = getAccessCodeUsingAlgorithmC(devId, security);
        }
        else {
            accessCode = getAccessCodeUsingAlgorithmD(devId, security);
        }

        return accessCode;
    }

    private String getAccessCodeUsingAlgorithmA(String devId, Security security) {
        // Encrypts the device id with the security key and reads the result from its last
        // character to its first, appending each code point mod 10. num ends as the code point of
        // the first character. The digits are padded and cut to the access-code length, then each
        // is shifted by num mod 10. For example, if encryption gave ABCDE and the length is 4, the
        // code points 69..65 give 98765, cut to 9876, and adding 65 yields 4321.
        Encryption enc = new Encryption(security.getKey());

        int num = 0;
        String code1 = enc.encrypt(devId);
        StringBuilder sb = new StringBuilder();
        for (int i = code1.length() - 1; i >= 0; i--) {
            sb.append(code1.codePointAt(i) % 10);
            num = code1.codePointAt(i);
        }
        String code2 = StringUtils.padWithInitialZeros(sb.toString(), security.getAccessCodeLength());
        code2 = code2.substring(0, security.getAccessCodeLength());
        sb.setLength(0);
        for (int i = 0; i < code2.length(); i++) {
            sb.append(Integer.toString((Integer.parseInt(code2.substring(i, i + 1)) + num) % 10));
        }
        return sb.toString();
    }

    private String getAccessCodeUsingAlgorithmB(String devId, Security security) {
        // Rearrange and shift the digits of the algorithm A code.
        String code1 = getAccessCodeUsingAlgorithmA(devId, security);
        StringBuilder sb = new StringBuilder();
        // For lengths above 4, the digits of the A code are reordered: last, third from last, the
        // run from index 2, second, second from last, then first. Each digit is then shifted by
        // the product of the first two reordered digits plus its position. Shorter codes return A
        // unchanged. For example, 123456 becomes 643251, num = 6 * 4 = 24, and each digit becomes
        // (d + 24 + i) mod 10, giving 099930.
        if (security.getAccessCodeLength() > 4) {
            sb.append(code1.charAt(code1.length() - 1)).append(code1.charAt(code1.length() - 3))
                    .append(code1.substring(2, code1.length() - 3)).append(code1.charAt(1))
                    .append(code1.charAt(code1.length() - 2)).append(code1.charAt(0));
            String code2 = sb.toString();
            int num = Integer.parseInt(code2.substring(0, 1)) * Integer.parseInt(code2.substring(1, 2));
            sb.setLength(0);
            for (int i = 0; i < code2.length(); i++) {
                sb.append(Integer.toString((Integer.parseInt(code2.substring(i, i + 1)) + num + i) % 10));
            }
        }
        else {
            sb.append(code1);
        }
        return sb.toString();
    }

    private String getAccessCodeUsingAlgorithmC(String devId, Security security) {
        String code = getAccessCodeUsingAlgorithmB(devId, security);
        // Adds 12347 times the sum of the device id's hex digit values to the number read from the
        // B code. The result is then padded and cut to the access-code length, keeping the leading
        // digits. For example, device id 1a2 sums to 1 + 10 + 2 = 13 and adds 160511. A character
        // that is not a hex digit makes Integer.parseInt throw NumberFormatException.
        int codeVal = StringUtils.getIntFromString(code);
        int sum = 0;
        for (int i = 0; i < devId.length(); i++) {
            sum += Integer.parseInt(devId.substring(i, i + 1), 16);
        }
        codeVal += (sum * 12347);
        code = StringUtils.padWithInitialZeros(codeVal, security.getAccessCodeLength());
        if (code.length() > security.getAccessCodeLength()) {
            code = code.substring(0, security.getAccessCodeLength());
        }
        return code;
    }

    private String getAccessCodeUsingAlgorithmD(String devId, Security security) {
        // Computes HMAC-SHA256 of the UTF-8 device id, keyed with the UTF-8 security key. The
        // 32-byte digest is read as a non-negative integer, reduced modulo 10^n - 1, offset by
        // 10^(n-1) and zero-padded to at least n digits. For example, with n = 4 the modulus is
        // 9999 and the offset 1000, so a remainder of 500 gives 1500. The same key and id give the
        // same code each time. A missing HmacSHA256 provider is turned into an AssertionError.
        int numDigits = security.getAccessCodeLength();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] keyBytes = security.getKey().getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            byte[] h = mac.doFinal(devId.getBytes(StandardCharsets.UTF_8));
            // Derive a numeric code that is stable for a given input.
            BigInteger big = new BigInteger(1, h);
            BigInteger modulus = BigInteger.TEN.pow(numDigits).subtract(BigInteger.ONE);
            BigInteger codeInt = big.mod(modulus).add(BigInteger.TEN.pow(numDigits - 1));
            return String.format("%0" + numDigits + "d", codeInt);
        } catch (GeneralSecurityException e) {
            throw new AssertionError("HmacSHA256 not available", e);
        }
    }

    private String getSavedAccessCode() {
        // Reads the code under the access-code preference and returns an empty string when none is
        // saved, which isCorrectAccessCode rejects as blank.
        SharedPreferences settings = getSharedPreferences();
        return settings.getString("access-code", "");
    }

    private void saveAccessCode(String code) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("access-code", code);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getSavedAccessCode in the same process already sees the code.
        editor.apply();
    }

    private boolean isInListOfSpecifiedDevices(Security security) {
        // Tries the device's ids in order and stops at the first one the configured device list
        // matches. That device's user id becomes the administrator id. With no ids, or no match,
        // it returns false and records nothing.
        boolean success = false;

        Device device = null;
        InformationManager im = getInformationManager();
        List<String> deviceIdList = im.getDeviceId();
        if (deviceIdList != null && !deviceIdList.isEmpty()) {
            for (String deviceId : deviceIdList) {
                device = security.getDevices().getDeviceMatchingDeviceId(deviceId);
                if (device != null) {
                    success = true;
                    break;
                }
            }
        }
        if (device != null) {
            getAppApplication().getUserManager().setAdministratorId(device.getUserId());
        }
        return success;
    }

    private InformationManager getInformationManager() {
        return getAppApplication().getInformationManager();
    }

    protected MediaPlayerManager getMediaPlayerManager() {
        return getAppApplication().getMediaPlayerManager();
    }

    private void showRegistrationScreen() {
        // The page is added rather than swapped in and gets no back-stack entry, so the back
        // button does not remove it. commitAllowingStateLoss lets it run during start-up even
        // after the state is saved. No page mode is remembered here, so passing the page normally
        // leads to continueAfterCorrectCodeEntered.
        setContentViewIfNotAlready();
        // Create and show the page.

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_USERS_REGISTER);
        if (prev != null) {
            ft.remove(prev);
        }
        hideProgressWheel();

        UsersAddFragment regFragment = UsersAddFragment.newInstance(24);
        UsersAddFragment.OnGenerateListener callback = new UsersAddFragment.OnGenerateListener() {

            // Registering and skipping both continue the same way. This page supplies no access
            // codes, so getCodeForDeviceId returns null.
            @Override
            public void onUserRegistered() {
                doAfterCorrectCodeEntered();
            }

            @Override
            public void onSkipRegistration() {
                doAfterCorrectCodeEntered();
            }

            @Override
            public String getCodeForDeviceId(String deviceId) {
                return null;
            }
        };
        regFragment.setListener(callback);
        ft.add(getContainerId(), regFragment, FRAGMENT_USERS_REGISTER);
        ft.commitAllowingStateLoss();
        setPageMode(24);
        initialiseToolbar();
        hideActionBar();
        lockNavigationDrawerClosed();
    }

    private void showCalculator() {
        // Order matters here. The page under the lock is hidden and recorded in the same
        // transaction before the calculator is added. The page mode is remembered before it is set
        // to 5, because rememberPageModeBeforeSecurityStartScreen reads the current mode.
        setContentViewIfNotAlready();
        disableRecentAppsScreenshot();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CALCULATOR);
        if (prev != null) {
            ft.remove(prev);
        }
        hideProgressWheel();

        CalculatorFragment calcFragment = CalculatorFragment.newInstance();
        calcFragment.setInputListener(this);
        // A page that is already a lock screen is left alone, so showing the calculator again over
        // itself does not overwrite the record of the real page underneath.
        hideCurrentFragmentForSecurityStartScreen(ft);
        ft.add(getContainerId(), calcFragment, FRAGMENT_CALCULATOR);
        ft.commitAllowingStateLoss();
        rememberPageModeBeforeSecurityStartScreen();
        mSecurityStartScreenUnlocked = false;
        setPageMode(5);
        initialiseToolbar();
        lockNavigationDrawerClosed();
    }

    @Override
    public void onCalculatorCodeEntered(String code) {
        Security security = getSecurity();
        // Only an exact match with the configured calculator code unlocks; a wrong code changes
        // nothing. The 400 ms delay runs doAfterCorrectCodeEntered on the main looper.
        if (security != null && security.getCalculatorCode().equals(code)) {
            mSecurityStartScreenUnlocked = true;
            // Continue after a short delay.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doAfterCorrectCodeEntered();
                }
            }, 400);
        }
    }

    private void showSecurityGame(SecurityMode mode) {
        setContentViewIfNotAlready();
        disableRecentAppsScreenshot();

        // The mode selects snake or falling blocks together with the matching tag and page mode,
        // 12 or 11. The direction buffer and the granted flag are reset, so the sequence has to be
        // entered from the start again.
        String fragmentTag = mode == SecurityMode.SNAKE ? FRAGMENT_SNAKE : FRAGMENT_FALLING_BLOCKS;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (prev != null) {
            ft.remove(prev);
        }
        hideProgressWheel();

        Fragment gameFragment = mode == SecurityMode.SNAKE ? SnakeFragment.newInstance()
                : FallingBlocksFragment.newInstance();
        hideCurrentFragmentForSecurityStartScreen(ft);
        ft.add(getContainerId(), gameFragment, fragmentTag);
        ft.commitAllowingStateLoss();
        rememberPageModeBeforeSecurityStartScreen();
        mGameAccessInput.setLength(0);
        mGameAccessGranted = false;
        mSecurityStartScreenUnlocked = false;
        setPageMode(mode == SecurityMode.SNAKE ? 12 : 11);
        initialiseToolbar();
        lockNavigationDrawerClosed();
    }

    @Override
    public void onGameDirectionEntered(char direction) {
        Security security = getSecurity();
        String expected = security != null ? security.getGameAccessSequence() : "";
        // Keeps only the last n directions, where n is the sequence length, and compares them
        // ignoring case. For example, with sequence UUDD and input U, U, U, D, D, the buffer grows
        // to UUUD, then UUUDD is trimmed to UUDD and matches. Without a configured sequence
        // nothing happens.
        if (!mGameAccessGranted && StringUtils.isNotBlank(expected)) {
            mGameAccessInput.append(Character.toUpperCase(direction));
            while (mGameAccessInput.length() > expected.length()) {
                mGameAccessInput.deleteCharAt(0);
            }

            if (expected.equalsIgnoreCase(mGameAccessInput.toString())) {
                mGameAccessGranted = true;
                mSecurityStartScreenUnlocked = true;
                // The granted flag is already set before this delay is posted, so directions
                // arriving during the 250 ms wait cannot post a second unlock.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAfterCorrectCodeEntered();
                    }
                }, 250);
            }
        }
    }

    private void doAfterCorrectCodeEntered() {
        // The remembered page mode is read and then cleared, so the next lock screen records a
        // fresh one.
        showProgressWheel();
        int pageModeToRestore = mPageModeBeforeSecurityStartScreen;
        mPageModeBeforeSecurityStartScreen = 0;

        Security security = getSecurity();
        // Marks the lock as passed only for lock-screen modes, and only when no relock is pending.
        // If the app was left during the unlock delay, onResume therefore still brings the lock
        // back.
        if (security != null
                && isSecurityStartScreenMode(security.getMode())
                && !mRelockSecurityStartScreenOnResume) {
            mSecurityStartScreenUnlocked = true;
        }

        // One transaction removes whichever calculator, game or registration page is present and
        // shows the page that was hidden behind it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CALCULATOR);
        if (prev != null) {
            ft.remove(prev);
        }
        prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_FALLING_BLOCKS);
        if (prev != null) {
            ft.remove(prev);
        }
        prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_SNAKE);
        if (prev != null) {
            ft.remove(prev);
        }
        prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_USERS_REGISTER);
        if (prev != null) {
            ft.remove(prev);
        }
        showFragmentHiddenBySecurityStartScreen(ft);
        ft.commitAllowingStateLoss();

        unlockNavigationDrawer();

        // A remembered mode means the lock covered a running page, so that page's mode is restored
        // and the wheel is hidden here. Without one, continueAfterCorrectCodeEntered carries on
        // start-up, and the wheel shown above stays up until something hides it.
        if (pageModeToRestore != 0) {
            setPageMode(pageModeToRestore);
            updateActionBar();
            hideProgressWheel();
        }
        else {
            continueAfterCorrectCodeEntered();
        }
    }

    private boolean showConfiguredSecurityStartScreen() {
        // Returns true only for the calculator, falling-blocks and snake modes. Any other mode
        // shows nothing.
        boolean shown = false;

        Security security = getSecurity();
        if (security != null) {
            SecurityMode mode = security.getMode();
            if (mode == SecurityMode.CALCULATOR) {
                showCalculator();
                shown = true;
            }
            else if (mode == SecurityMode.FALLING_BLOCKS || mode == SecurityMode.SNAKE) {
                showSecurityGame(mode);
                shown = true;
            }
        }

        return shown;
    }

    private void requestSecurityStartScreenRelock() {
        // Needs relock enabled and a lock-screen security mode. It does nothing while a lock is on
        // screen and not yet passed, because that lock is already covering the page. It also does
        // nothing when the activity is being recreated for a configuration change or is finishing.
        // Otherwise it revokes the unlock and marks the lock for onResume.
        Security security = hasAppConfig() ? getSecurity() : null;
        boolean securityScreenIsShowing = isSecurityStartScreenPageMode(getPageMode());
        if (security != null
                && security.isRelockOnBackgroundEnabled()
                && isSecurityStartScreenMode(security.getMode())
                && (mSecurityStartScreenUnlocked || !securityScreenIsShowing)
                && !isChangingConfigurations()
                && !isFinishing()) {
            mSecurityStartScreenUnlocked = false;
            mRelockSecurityStartScreenOnResume = true;
        }
    }

    private static boolean isSecurityStartScreenMode(SecurityMode mode) {
        return mode == SecurityMode.CALCULATOR
                || mode == SecurityMode.FALLING_BLOCKS
                || mode == SecurityMode.SNAKE;
    }

    /**
     * Modes 5, 11 and 12 are the ones showCalculator and showSecurityGame set, matching the three
     * security modes in isSecurityStartScreenMode.
     */
    private static boolean isSecurityStartScreenPageMode(int pageMode) {
        return pageMode == 5 || pageMode == 11
                || pageMode == 12;
    }

    private void rememberPageModeBeforeSecurityStartScreen() {
        int pageMode = getPageMode();
        // Never records a lock screen's own mode, and a 0 never overwrites a stored mode. For
        // example, from the feed (9) the stored value becomes 9; a second lock shown over the
        // calculator (5), or at mode 0, keeps 9.
        if (!isSecurityStartScreenPageMode(pageMode)
                && (pageMode != 0 || mPageModeBeforeSecurityStartScreen == 0)) {
            mPageModeBeforeSecurityStartScreen = pageMode;
        }
    }

    private void hideCurrentFragmentForSecurityStartScreen(FragmentTransaction ft) {
        // Hides rather than removes the container's current page, so it keeps its state. The
        // reference and the tag are both stored for showFragmentHiddenBySecurityStartScreen.
        Fragment current = getSupportFragmentManager().findFragmentById(getContainerId());
        if (current != null && !isSecurityStartScreenFragment(current)) {
            ft.hide(current);
            mFragmentHiddenBySecurityStartScreen = current;
            mFragmentHiddenBySecurityStartScreenTag = current.getTag();
        }
    }

    private void showFragmentHiddenBySecurityStartScreen(FragmentTransaction ft) {
        Fragment hidden = mFragmentHiddenBySecurityStartScreen;
        // After recreation the stored reference is stale or null, so the page is looked up again
        // by its saved tag. Both records are cleared whether or not a page was found.
        if ((hidden == null || !hidden.isAdded()) && StringUtils.isNotBlank(mFragmentHiddenBySecurityStartScreenTag)) {
            hidden = getSupportFragmentManager().findFragmentByTag(mFragmentHiddenBySecurityStartScreenTag);
        }

        if (hidden != null && hidden.isAdded()) {
            ft.show(hidden);
        }
        mFragmentHiddenBySecurityStartScreen = null;
        mFragmentHiddenBySecurityStartScreenTag = null;
    }

    private static boolean isSecurityStartScreenFragment(Fragment fragment) {
        // A fragment counts as a lock screen only by its tag.
        String tag = fragment.getTag();
        return FRAGMENT_CALCULATOR.equals(tag)
                || FRAGMENT_FALLING_BLOCKS.equals(tag)
                || FRAGMENT_SNAKE.equals(tag);
    }

    protected void showAddUserScreen() {
        // Only administrators reach the PIN page here. The user list, by contrast, asks for the
        // PIN first and checks administrator status afterwards.
        if (isAdministrator()) {
            requestPin(1);
            updateActionBar();
        }
    }

    private void showAddUserScreenAfterPin() {
        if (isAdministrator()) {
            // Gives the add-user page the access code for any device id through
            // getRequiredAccessCode. The registered and skip callbacks do nothing here.
            UsersAddFragment newFragment = UsersAddFragment.newInstance(22);
            UsersAddFragment.OnGenerateListener callback = new UsersAddFragment.OnGenerateListener() {

                @Override
                public void onUserRegistered() {
                }

                @Override
                public void onSkipRegistration() {
                }

                @Override
                public String getCodeForDeviceId(String deviceId) {
                    return getRequiredAccessCode(deviceId);
                }
            };
            newFragment.setListener(callback);
            replaceFragment(newFragment, FRAGMENT_USERS_ADD);
            setPageMode(22);
            updateActionBar();
        }
    }

    protected void showListOfUsersScreen() {
        // Asks for the PIN with next page 2. After a correct PIN, showListOfUsersScreenAfterPin
        // checks administrator status before opening the list.
        requestPin(2);
        updateActionBar();
    }

    protected void showListOfUsersScreenAfterPin() {
        if (isAdministrator()) {
            UsersViewerFragment newFragment = UsersViewerFragment.newInstance();
            replaceFragment(newFragment, FRAGMENT_USERS_LIST);
            updateActionBar();
        }
    }

    protected void shareListOfUsers() {
        // Acts only when the user list is the page now in the container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        if (fragment instanceof UsersViewerFragment) {
            UsersViewerFragment usersFragment = (UsersViewerFragment)fragment;
            usersFragment.shareListOfUsers();
        }
    }

    @Override
    public void onCorrectPinEntered(int nextPage) {
        // Sends the user to the page chosen when requestPin was called; other values do nothing.
        switch (nextPage) {
        case 1:
            showAddUserScreenAfterPin();
            break;
        case 2:
            showListOfUsersScreenAfterPin();
            break;
        default:
            break;
        }
    }

    @Override
    public void onIncorrectPinEnteredRepeatedly() {
        // Repeated wrong PIN entries finish the activity instead of returning to an earlier page.
        finish();
    }

    @SuppressLint("SimpleDateFormat")
    protected void checkAppExpiry() {
        // Runs only when the config has an expiry that can expire. The start date is the first day
        // this check ran, saved as start-date in yyyy-MM-dd. A saved date that cannot be parsed
        // leaves today as the start.
        AppConfig config = getAppConfig();
        Expiry expiry = config != null ? config.getExpiry() : null;
        if (expiry != null && expiry.canExpire()) {
            // Get the starting date.
            Calendar startDate = Calendar.getInstance();

            startDate.set(Calendar.HOUR, 0);
            SharedPreferences settings = getSharedPreferences();
            String savedStartDate = settings.getString("start-date", "");
            @SuppressWarnings("SpellCheckingInspection")
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (StringUtils.isNotBlank(savedStartDate)) {
                try {
                    Date date = sdf.parse(savedStartDate);
                    if (date != null) {
                        startDate.setTime(date);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else {
                // No starting date is set, so use today.
                SharedPreferences.Editor editor = settings.edit();
                savedStartDate = sdf.format(startDate.getTime());
                editor.putString("start-date", savedStartDate);
                editor.apply();
            }

            // Get today's date.
            Calendar todayDate = Calendar.getInstance();
            // Today is prepared the same way as the start date before hasExpired compares the two.
            // When the app has expired, the message is loaded through getFileManager, which is
            // null in this class and so needs a subclass override.
            todayDate.set(Calendar.HOUR, 0);

            // Check if the app has expired.
            if (expiry.hasExpired(startDate, todayDate)) {
                // Show the expiry message.
                getFileManager().loadExpiryMessage();
                // The message is shown once per loaded config, tracked by setExpiryMessageShown.
                // Later calls skip the dialog and just finish when stop-on-expiry is set. The
                // dialog's callback reads the expiry from the config again when it closes.
                OnDialogClosedListener callback = new OnDialogClosedListener() {
                    @Override
                    public void onDialogClosed() {
                        // Stop the app if configured to stop on expiry.
                        if (getAppConfig().getExpiry().isStopOnExpiry()) {
                            finish();
                        }
                    }
                };
                if (!config.hasExpiryMessageBeenShown()) {
                    config.setExpiryMessageShown(true);
                    alertMessage("", expiry.getMessage(), callback, false);
                }
                else {
                    // The message has already been shown, so just stop if configured to.
                    if (expiry.isStopOnExpiry()) {
                        finish();
                    }
                }
            }
        }
    }

    protected void notify(String methodName) {
    }

    @Override
    public void onTextSizeChanged(int fontSize) {
        // The text-configuration callbacks forward to protected hooks that do nothing in this
        // class, so subclasses can apply the new font size, line height and colour theme.
        changeFontSize(fontSize);
    }

    protected void changeFontSize(@SuppressWarnings("unused") int fontSize) {
    }

    @Override
    public void onLineHeightChanged(int lineHeight) {
        changeLineHeight(lineHeight);
    }

    protected void changeLineHeight(@SuppressWarnings("unused") int lineHeight) {
    }

    @Override
    public void onColorThemeChanged() {
        changeColorTheme();
    }

    protected void changeColorTheme() {
    }

    @Override
    public void onShowFontChooser(TextAppearanceFontChooser fontChooser) {
        showFontChooser(fontChooser);
    }

    @Override
    public void onFontChosen(String id, String fontFamily) {
    }

    private void addBackPressedHandler() {
        // Asks handleBackPressed first. If that does not consume the event, the callback disables
        // itself and dispatches again, so the next callback or the default finish runs instead of
        // this one recursing. It re-enables itself in finally so later back presses reach it
        // again.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @SuppressWarnings("deprecation")
            @Override
            public void handleOnBackPressed() {
                boolean consumed = handleBackPressed();
                if (!consumed) {
                    // Disabling must come before the nested onBackPressed call; otherwise the
                    // dispatcher would pick this same callback again.
                    setEnabled(false);
                    try {
                        getOnBackPressedDispatcher().onBackPressed();
                    } finally {
                        setEnabled(true);
                    }
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Any back-stack change, whether a push or a pop, resets the page mode to 0 and refreshes
        // the action bar.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            setPageMode(0);
            updateActionBar();
        });
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean handleBackPressed() {
        // Returns false in this class, so back falls through to the fragment back stack and then
        // to finishing the activity.
        return false;
    }

    public void goBack() {
        // Follows the same path as the system back button, so both handleBackPressed and the
        // fragment back stack get their turn.
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Routes direct calls of the deprecated onBackPressed through the dispatcher, so they also
     * reach the callback registered in addBackPressedHandler.
     */
    @Override
    public void onBackPressed() {
        // System back button will use modern pathway.
        getOnBackPressedDispatcher().onBackPressed();
    }

    protected void showAccountPage() {
        AccountPageFragment newFragment = AccountPageFragment.newInstance();
        replaceFragment(newFragment, FRAGMENT_ACCOUNT_MY_ACCOUNT);
        updateActionBar();
    }

    @Override
    public void onAccountLoginSignInButtonPressed() {
        showAccountSignIn();
    }

    protected void showAccountSignIn() {
        AccountSignInFragment newFragment = AccountSignInFragment.newInstance();
        replaceFragment(newFragment, FRAGMENT_ACCOUNT_SIGN_IN);
        updateActionBar();
    }

    @Override
    public void onAccountSignInSuccess() {
        // The sign-in, sign-up, password and profile success callbacks each go back one page, to
        // the page that opened the form.
        goBack();
    }

    @Override
    public void onAccountLoginSignUpButtonPressed() {
        showAccountSignUp();
    }

    protected void showAccountSignUp() {
        AccountSignUpFragment newFragment = AccountSignUpFragment.newInstance();
        replaceFragment(newFragment, FRAGMENT_ACCOUNT_SIGN_UP);
        updateActionBar();
    }

    @Override
    public void onAccountSignUpSuccess() {
        goBack();
    }

    @Override
    public void onAccountChangePasswordButtonPressed() {
        showAccountChangePassword();
    }

    protected void showAccountChangePassword() {
        AccountChangePasswordFragment newFragment = AccountChangePasswordFragment.newInstance();
        replaceFragment(newFragment, FRAGMENT_ACCOUNT_CHANGE_PASSWORD);
        updateActionBar();
    }

    @Override
    public void onAccountPasswordChangeSuccess() {
        goBack();
    }

    @Override
    public void onAccountChangeProfileButtonPressed() {
        AccountChangeProfileFragment newFragment = AccountChangeProfileFragment.newInstance();
        replaceFragment(newFragment, FRAGMENT_ACCOUNT_CHANGE_PROFILE);
        updateActionBar();
    }

    @Override
    public void onAccountProfileChangeSuccess() {
        goBack();
    }

    @Override
    public void onAccountChangeProfileEmail(String email, String name) {
        // Asks for the password before the email change. It passes 1, the new email and the name
        // to AccountEnterPasswordFragment as a new back-stack entry on top of the change-profile
        // page.
        AccountEnterPasswordFragment newFragment = AccountEnterPasswordFragment.newInstance(1, email, name);
        replaceFragment(newFragment, FRAGMENT_ACCOUNT_ENTER_PASSWORD);
        updateActionBar();
    }

    @Override
    public void onAccountProfileEmailChangeSuccess() {
        // Go back to account page.
        FragmentManager fm = getSupportFragmentManager();
        // Pops the password page and the change-profile page beneath it, then resets the page
        // mode. It is skipped after the state is saved, when popBackStackImmediate would throw
        // IllegalStateException.
        if (!fm.isStateSaved()) {
            fm.popBackStackImmediate();
            fm.popBackStackImmediate();

            setPageMode(0);
            updateActionBar();
        }
    }

    @Override
    public void onAccountDeleteUserButtonPressed() {
        AccountDeleteFragment newFragment = AccountDeleteFragment.newInstance();
        replaceFragment(newFragment, FRAGMENT_ACCOUNT_DELETE);
        updateActionBar();
    }

    @Override
    public void onAccountDeleteUserSuccess() {
        // Go back to account page.
        FragmentManager fm = getSupportFragmentManager();
        // Pops two entries the same way as the email change and resets the page mode. It does
        // nothing once the state is saved.
        if (!fm.isStateSaved()) {
            fm.popBackStackImmediate();
            fm.popBackStackImmediate();

            setPageMode(0);
            updateActionBar();
        }
    }

    protected PageStack getPageStack() {
        // The page stack belongs to the application rather than to this activity, so showFeed
        // pushes onto the stack every activity shares.
        return getAppApplication().getPageStack();
    }
}

package org.renvaren.app.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomSeekBar;
import org.renvaren.app.android.keyboard.fragment.AboutFragment;
import org.renvaren.app.android.keyboard.fragment.HomeFragment;
import org.renvaren.app.android.keyboard.fragment.KeyboardSetupFragment;
import org.renvaren.app.lib.common.AppConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its host does, on the assets the keyboard builder's -build wrote for a small
 * sample project (target/android/assets): the launcher activity loads the data and opens the main
 * activity, which shows the home page; its setup-keyboard button opens the setup page. The drawer's
 * About item shows the project's about text, and its Text Appearance slider sets the font size.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsHomeAndOpensSetup() throws Exception {
        AppMainActivity main = startApp();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("Fragment.Home");
        assertTrue(home instanceof HomeFragment);
        assertTrue(home.isVisible());

        // Press the home page's setup button: it goes to the page-relative link setup-keyboard,
        // which the page's web view client hands to the fragment.
        WebView view = findWebView(home.getView());
        // The page's base URL is what the relative link "setup-keyboard" resolves against.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains("Sample Keyboard"));
        assertTrue(page.data, page.data.contains("onButtonPressed('setup-keyboard')"));
        String link = URI.create(page.baseUrl).resolve("setup-keyboard").toString();
        // Hands the link straight to the web view client, as a press inside the page would.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        // Idles so the fragment transaction commits before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment setup = main.getSupportFragmentManager().findFragmentByTag("Fragment.Setup");
        assertTrue(setup instanceof KeyboardSetupFragment);
        assertTrue(setup.isVisible());
        String setupPage = shadowOf(findWebView(setup.getView())).getLastLoadDataWithBaseURL().data;
        assertTrue(setupPage, setupPage.contains("enable-keyboard"));
    }

    @Test
    public void drawerOpensAboutWithTheProjectsAboutText() throws Exception {
        AppMainActivity main = startApp();
        selectDrawerItem(main, "About");
        // The tag must match the one the activity uses; this one has a hyphen where the others
        // have a dot.
        Fragment about = main.getSupportFragmentManager().findFragmentByTag("Fragment-About");
        assertTrue(about instanceof AboutFragment);
        assertTrue(about.isVisible());
        String page = shadowOf(findWebView(about.getView())).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Sample Keyboard: a keyboard app for the Sample Language."));
    }

    @Test
    public void textAppearanceSliderChangesTheFontSize() throws Exception {
        AppMainActivity main = startApp();
        selectDrawerItem(main, "Text Appearance");
        PopupWindow popup = shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
        assertNotNull("text appearance popup shown", popup);
        CustomSeekBar slider = findView(popup.getContentView(), CustomSeekBar.class);
        // The touch at x=500 below lands at the slider's right end.
        slider.layout(0, 0, 500, 50); // the popup is not laid out off-screen; give the slider a width
        // Drag the slider to its far end: the largest size the config allows.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AppConfig config = ((KeyboardApplication) main.getApplication()).getKeyboardAppDefinition().getConfig();
        assertEquals(config.getMaxFontSize(), config.getFontSize());
    }

    /** Launches the app as its host does and returns the main activity it starts. */
    private static AppMainActivity startApp() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The launcher activity is read from the manifest rather than named, so the test follows
        // whatever the app declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity intro = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The splash activity loads the data in the background, then starts the main activity.
        Intent next = null;
        // Up to 1000 tries, 10 ms apart, about ten seconds. Each try idles the main looper so work
        // posted by the background load can run.
        for (int i = 0; i < 1000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull("main activity started", next);
        assertTrue("keyboard config loaded from the assets", ((KeyboardApplication) app).getKeyboardAppDefinition().isLoaded());
        assertTrue(intro.isFinishing());
        assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());

        // The started intent is only recorded, not run, so the main activity is built from it
        // here.
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Picks a drawer item by its title, as a tap on it does. */
    private static void selectDrawerItem(AppMainActivity main, String title) {
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.size() && item == null; i++) {
            // contentEquals, because a menu title is a CharSequence and may not be a String.
            item = title.contentEquals(menu.getItem(i).getTitle()) ? menu.getItem(i) : null;
        }
        assertNotNull(title + " in the drawer", item);
        // Runs the item's action as a tap would, without opening the drawer.
        menu.performIdentifierAction(item.getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView findWebView(android.view.View v) {
        return findView(v, WebView.class);
    }

    /**
     * Depth-first search that checks the root first. It returns the first match, or null when
     * there is none.
     */
    private static <T> T findView(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T w = findView(g.getChildAt(i), type);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}

package org.renvaren.app.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.keyboard.fragment.HomeFragment;
import org.renvaren.app.android.keyboard.fragment.KeyboardSetupFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its host does, on the assets the keyboard builder's -build wrote for a small
 * sample project (target/android/assets): the launcher activity loads the data and opens the main
 * activity, which shows the home page; its setup-keyboard button opens the setup page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsHomeAndOpensSetup() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity intro = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The splash activity loads the data in the background, then starts the main activity.
        Intent next = null;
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

        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("Fragment.Home");
        assertTrue(home instanceof HomeFragment);
        assertTrue(home.isVisible());

        // Press the home page's setup button: it goes to the page-relative link setup-keyboard,
        // which the page's web view client hands to the fragment.
        WebView view = findWebView(home.getView());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains("Sample Keyboard"));
        assertTrue(page.data, page.data.contains("onButtonPressed('setup-keyboard')"));
        String link = URI.create(page.baseUrl).resolve("setup-keyboard").toString();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment setup = main.getSupportFragmentManager().findFragmentByTag("Fragment.Setup");
        assertTrue(setup instanceof KeyboardSetupFragment);
        assertTrue(setup.isVisible());
        String setupPage = shadowOf(findWebView(setup.getView())).getLastLoadDataWithBaseURL().data;
        assertTrue(setupPage, setupPage.contains("enable-keyboard"));
    }

    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}

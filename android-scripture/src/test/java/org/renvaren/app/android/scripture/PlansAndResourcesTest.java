package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.OnboardingActivity;
import org.renvaren.app.android.common.components.FontNameImageView;
import org.renvaren.app.android.common.components.NavigationMenuItemId;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.renvaren.app.android.scripture.fragment.ResourceConfigFragment;
import org.renvaren.app.android.scripture.plans.PlanFragment;
import org.renvaren.app.android.scripture.plans.PlanSetupFragment;
import org.renvaren.app.android.scripture.plans.PlansFragment;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Reading plans and study resources from the launcher, on the app the builder wrote for the sample project (see
 * AppStartTest): a reading plan set up from the Plans page is started and its day's reading
 * marked; the sample's study notes (an Aquifer collection, shipped switched off) turned on
 * through the text appearance popup's Resources button show in the chapter on return.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansAndResourcesTest {

    /** The sample's study note on John 1:1-2. */
    private static final String NOTE = "the Word was already there before anything was made";

    /**
     * Plans &gt; the plan &gt; Start Plan, the setup questions answered as offered, Continue: the
     * plan is started (its day page shows); the day's reading opened from there and read to its
     * end (the page reports its plan block in view) marks the day.
     */
    @Test
    @Config(shadows = LaidOutWebView.class)
    public void planSetUpIsStartedAndItsDayMarked() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        assertTrue(menu.performIdentifierAction(NavigationMenuItemId.NAV_MENU_PLANS, 0));
        assertTrue("plan not listed", waitFor(activity, "Two Days in John"));
        tapLink(page(activity, PlansFragment.class), "P-P01");
        assertTrue("plan page not shown", waitFor(activity, "PLAN-start"));
        tapLink(page(activity, PlanFragment.class), "PLAN-start");
        // Taps Next until Continue shows, at most 10 times, so any number of setup questions up to
        // that passes; the Continue tap below runs either way.
        for (int i = 0; i < 10 && !isShowing(activity, "PLAN-continue"); i++) {
            tapLink(page(activity, PlanSetupFragment.class), "PLAN-next");
        }
        tapLink(page(activity, PlanSetupFragment.class), "PLAN-continue");

        PlanFragment planPage = page(activity, PlanFragment.class);
        Plan plan = planPage.getPlan();
        assertTrue("plan not started", plan.isStarted());
        assertTrue("day page not shown", waitFor(activity, "id=\"R-0\""));

        tapLink(planPage, "R-0");
        // the page opens the reading a moment after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("day's reading not opened", waitFor(activity, "plan-progress"));
        // read on: the page scrolls, and its script reports where its elements are, the plan
        // block in view
        ChapterFragment chapter = findChapter(activity.getSupportFragmentManager());
        WebView page = find(chapter.getView(), WebView.class);
        page.scrollTo(0, 1);
        idle();
        // The interface's class is not named here, so its methods are looked up by name; renaming
        // one fails only at run time, with NoSuchMethodException.
        Object script = shadowOf(page).getJavascriptInterface("JsInterface");
        // Positions go as strings, as the page's script hands them over.
        script.getClass().getMethod("addVersePosition", String.class, String.class, String.class)
                .invoke(script, "plan-progress", "10", "120");
        script.getClass().getMethod("finishedUpdatingVersePositions").invoke(script);
        idle();
        assertTrue("day not marked", plan.getDay(1).isCompleted());
    }

    /**
     * Text Appearance &gt; Resources: the resources page of the collection shown; its study notes
     * turned on and Back: the chapter shown before now has the note's block.
     */
    @Test
    public void resourceTurnedOnFromTextAppearanceShowsInChapter() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        // Checked once the first chapter shows, so the note's absence stands for its collection
        // being off, not for a page not yet loaded.
        assertFalse("note shown while its collection is off", isShowing(activity, NOTE));
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        assertTrue(menu.performIdentifierAction(NavigationMenuItemId.NAV_MENU_TEXT_APPEARANCE, 0));
        idle();
        // The popup that the Text Appearance action has just opened.
        PopupWindow popup = shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
        FontNameImageView button = find(popup.getContentView(), FontNameImageView.class);
        assertNotNull("no Resources button in the popup", button);
        assertEquals("Resources", button.getText());
        button.performClick();
        ResourceConfigFragment resources = page(activity, ResourceConfigFragment.class);
        assertTrue("collection not listed", waitFor(activity, "R-0"));
        tapLink(resources, "R-0");
        // Back returns to the chapter, which must reload for the turned-on collection to show.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("note not shown in the chapter on return", waitFor(activity, NOTE));
    }

    /**
     * A WebView that has laid its page out (Robolectric's lays out none): the page has a height,
     * at a scale of 1.
     */
    @Implements(WebView.class)
    public static class LaidOutWebView extends ShadowWebView {
        @Implementation
        protected int getContentHeight() {
            // Any height taller than the one-pixel scroll above will do.
            return 2000;
        }

        @Implementation
        protected float getScale() {
            return 1f;
        }
    }

    /** A tap on a link of a page's WebView (as its WebView client hands it on). */
    private static void tapLink(Fragment page, String link) throws InterruptedException {
        WebView viewer = find(page.getView(), WebView.class);
        // The link is handed over as a URL under the asset folder, as a link in a page loaded from
        // the assets would be.
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "file:///android_asset/" + link);
        idle();
        // Idled twice: work posted while the first pass runs is run by the second.
        idle();
    }

    /**
     * Waits up to 100 idles, each sleeping 25 ms, for a resumed fragment of the type that has its
     * view. It searches only the activity's own fragments, not nested ones, and fails with an
     * AssertionError.
     */
    private static <T extends Fragment> T page(MainActivity activity, Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed() && f.getView() != null) {
                    return type.cast(f);
                }
            }
            idle();
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /**
     * Searches child fragment managers as well, depth first, since the chapter may sit inside
     * another fragment; null when none is resumed with a view.
     */
    private static ChapterFragment findChapter(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof ChapterFragment && fragment.isResumed() && fragment.getView() != null) {
                return (ChapterFragment) fragment;
            }
            ChapterFragment found = findChapter(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Launches the app as the launcher would and waits for the first chapter's text.
     */
    private static Activity startToFirstChapter() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Robolectric installs no manifest providers: start the one that initialises WorkManager
        Robolectric.setupContentProvider(InitializationProvider.class);
        ((ReaderApplication) app).getLibrary().setDataCompressed(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        Intent next = null;
        // At least 10 s (400 × 25 ms) for the launch activity to start another; when none does,
        // the launch activity itself is used.
        for (int i = 0; i < 400 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next != null) {
            // the intro (splash) activity hands on once the library is loaded
            activity = start(next);
        }
        if (activity instanceof OnboardingActivity) {
            // the sample's onboarding screens show at the first start: skipped, as a user may
            activity.findViewById(R.id.buttonSkip).performClick();
            activity = start(shadowOf(app).getNextStartedActivity());
        }
        assertTrue("first chapter's text not shown", waitFor(activity, "In the beginning was the Word"));
        return activity;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component, or this throws a NullPointerException.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Up to 200 idles, at least 5 s; false when the text never shows.
     */
    private static boolean waitFor(Activity activity, String text) throws InterruptedException {
        boolean shown = false;
        for (int i = 0; i < 200 && !shown; i++) {
            idle();
            shown = isShowing(activity.getWindow().getDecorView(), text);
        }
        return shown;
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background threads time to post their results; idle() then runs only
        // what is due on the main looper.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isShowing(Activity activity, String text) {
        return isShowing(activity.getWindow().getDecorView(), text);
    }

    private static boolean isShowing(View view, String text) {
        // A WebView is matched on the markup it last loaded, not on rendered text. This is why
        // attribute text such as id="R-0" can be waited for.
        if (view instanceof WebView && view.isShown()) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (data != null && data.data != null && data.data.contains(text)) {
                return true;
            }
        }
        // TextView text is matched without checking that the view is shown.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (isShowing(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first match depth first, the view itself included; null when none.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

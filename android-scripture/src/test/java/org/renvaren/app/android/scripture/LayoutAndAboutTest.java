package org.renvaren.app.android.scripture;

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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.OnboardingActivity;
import org.renvaren.app.android.common.components.NavigationMenuItemId;
import org.renvaren.app.android.scripture.fragment.BookFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Layouts, the About page and the document page, from the launcher on the sample project
 * (src/test/sample, android-scripture/pom.xml: two collections First and Second, an about text,
 * a PDF document opened by a drawer item of type document).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutAndAboutTest {

    /**
     * The book page opened from another page (a search result), so it is not the first
     * page, as from a Contents home; then Language &amp; Layout, Two Panes, OK: the book page
     * shows two panes (the book page under the layout page was once popped too, and its pane
     * handle then placed with no activity).
     */
    @Test
    public void twoPanesApplyOnBookPageAboveAnotherPage() throws Exception {
        MainActivity activity = startToFirstChapter();
        assertTrue(drawer(activity).performIdentifierAction(NavigationMenuItemId.NAV_MENU_SEARCH, 0));
        idle();
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("wedding");
        activity.findViewById(R.id.btnSearch).performClick();
        assertTrue(waitFor(activity, "took place at Cana"));
        ListView results = activity.findViewById(R.id.lstView);
        // The first result opens John 2. getChildAt(0) needs the list laid out, which waitFor has
        // allowed.
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertTrue(waitFor(activity, "John 2"));

        // The book page here was opened from the search page, so it is not the bottom page. That
        // is the case this test covers.
        showTwoPaneTab(activity);
        // Menu item id 1 is the layout page's OK.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        assertTrue("book page not in two panes", waitForTwoPanes(activity));
    }

    /**
     * On the Layout page's two-pane tab, pane 1's collection slot opens the selector, which
     * lists the collections; Second is chosen and OK: pane 1 of the book page shows Second, and the
     * layout is kept in the preferences.
     */
    @Test
    public void paneTakesSecondCollection() throws Exception {
        MainActivity activity = startToFirstChapter();
        ViewPager tabs = showTwoPaneTab(activity);
        // The adapter hands back the page for tab 1, the two-pane tab, and its WebView holds the
        // pane slots.
        WebView twoPane = find(((Fragment) tabs.getAdapter().instantiateItem(tabs, 1)).getView(), WebView.class);
        // I-0 is pane 1's collection slot.
        shadowOf(twoPane).getWebViewClient().shouldOverrideUrlLoading(twoPane, "file:///android_asset/I-0");
        idle();
        DialogFragment selector = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Layout_Selector");
        assertNotNull("no collection selector", selector);
        WebView list = find(selector.getDialog().getWindow().getDecorView(), WebView.class);
        assertTrue("collections not listed", waitFor(list, "Second"));
        // I-1 is the second listed collection, Second.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "file:///android_asset/I-1");
        idle();
        assertTrue(shadowOf(activity).clickMenuItem(1));
        assertTrue("book page not in two panes", waitForTwoPanes(activity));
        // C02 is Second's id in the sample.
        assertEquals("C02", ((BookFragment) book(activity)).getBookCollectionInPager1().getId());
        // The empty default makes a missing key fail the assertion as well.
        assertEquals("layout not kept", "C02", ((CommonBaseApplication) activity.getApplication())
                .getPreferences().getString("layout-two-pane-bc1", ""));
    }

    /** The drawer's About item (the sample has an about text) shows the about text. */
    @Test
    public void aboutItemShowsAboutText() throws Exception {
        MainActivity activity = startToFirstChapter();
        MenuItem about = drawer(activity).findItem(NavigationMenuItemId.NAV_MENU_ABOUT);
        assertNotNull("no About item in the drawer", about);
        assertTrue(drawer(activity).performIdentifierAction(about.getItemId(), 0));
        assertTrue("about text not shown", waitFor(activity, "Sample app for the start test"));
    }

    /** The drawer's document item (Guide) opens the PDF page, titled with the document's title. */
    @Test
    public void documentPageShowsDocumentTitle() throws Exception {
        MainActivity activity = startToFirstChapter();
        Menu menu = drawer(activity);
        MenuItem guide = null;
        for (int i = 0; i < menu.size(); i++) {
            // There is no break, so if several items are titled Guide, the last one is taken.
            if (menu.getItem(i).getTitle().toString().equals("Guide")) {
                guide = menu.getItem(i);
            }
        }
        assertNotNull("no document item in the drawer", guide);
        assertTrue(menu.performIdentifierAction(guide.getItemId(), 0));
        idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Document");
        assertNotNull("document page not shown", page);
        WebView viewer = find(page.getView(), WebView.class);
        // Robolectric draws no PDF, so only the pdf.js viewer address with its file parameter is
        // checked.
        assertTrue(shadowOf(viewer).getLastLoadedUrl().startsWith("file:///android_asset/pdfjs/web/viewer.html?file="));
        assertEquals("Guide to John", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
    }

    private static Menu drawer(Activity activity) {
        return find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
    }

    private static Fragment book(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("Book");
    }

    /** The drawer's Language &amp; Layout item, turned to the two-pane tab. */
    private static ViewPager showTwoPaneTab(MainActivity activity) throws InterruptedException {
        assertTrue(drawer(activity).performIdentifierAction(NavigationMenuItemId.NAV_MENU_LAYOUT, 0));
        idle();
        Fragment layout = activity.getSupportFragmentManager().findFragmentByTag("Layout");
        ViewPager tabs = find(layout.getView(), ViewPager.class);
        // Tab 1 is the two-pane tab.
        tabs.setCurrentItem(1);
        idle();
        return tabs;
    }

    private static boolean waitForTwoPanes(MainActivity activity) throws InterruptedException {
        boolean twoPanes = false;
        for (int i = 0; i < 400 && !twoPanes; i++) {
            idle();
            Fragment book = book(activity);
            // The book fragment is fetched anew each round, since the layout change can pop and
            // replace it. Two panes show as exactly two ViewPagers in its view.
            twoPanes = book != null && book.isResumed() && book.getView() != null
                    && count(book.getView(), ViewPager.class) == 2;
        }
        return twoPanes;
    }

    private static MainActivity startToFirstChapter() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Robolectric installs no manifest providers: start the one that initialises WorkManager
        Robolectric.setupContentProvider(InitializationProvider.class);
        ((ReaderApplication) app).getLibrary().setDataCompressed(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            // 400 rounds of at least 25 ms give the intro activity about 10 s to load the library
            // and hand on.
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // the intro (splash) activity hands on once the library is loaded
        activity = start(next);
        if (activity instanceof OnboardingActivity) {
            // the sample's onboarding screens show at the first start: skipped, as a user may
            activity.findViewById(R.id.buttonSkip).performClick();
            activity = start(shadowOf(app).getNextStartedActivity());
        }
        assertTrue(waitFor(activity, "In the beginning was the Word"));
        return (MainActivity) activity;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle() throws InterruptedException {
        // The sleep lets background work run in real time before the main looper's queued tasks
        // are run.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean waitFor(Activity activity, String text) throws InterruptedException {
        return waitFor(activity.getWindow().getDecorView(), text);
    }

    private static boolean waitFor(View view, String text) throws InterruptedException {
        boolean shown = false;
        for (int i = 0; i < 400 && !shown; i++) {
            idle();
            shown = isShowing(view, text);
        }
        return shown;
    }

    private static boolean isShowing(View view, String text) {
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            // data.data is checked for null, as a load may carry no data.
            if (data != null && data.data != null && data.data.contains(text)) {
                return true;
            }
        }
        // TextViews count too, so text outside WebViews, such as search results and titles, is
        // found.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (isShowing(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int count(View view, Class<? extends View> cls) {
        // The view itself counts, and matches in all nested groups are added.
        int n = cls.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), cls);
            }
        }
        return n;
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // There is no visibility check here, unlike the waits: the first match is returned even
        // when hidden, so tab pages not in front are searched too.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

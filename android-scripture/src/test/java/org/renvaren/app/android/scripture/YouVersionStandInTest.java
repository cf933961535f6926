package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.OnboardingActivity;
import org.renvaren.app.android.common.components.NavigationMenuItemId;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.server.StandInServer;

/**
 * Adding a Bible against the YouVersion Platform stand-in (youversion.api.url): the sample has an app key and
 * "add Bibles in the app" (android-scripture/pom.xml); Language &amp; Layout > Add Bible lists the
 * languages the stand-in holds (Suggested: the device's country; All) and a language's Bibles; a
 * chosen Bible ends at the connect-app step, which needs the program's admin credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class YouVersionStandInTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        File data = temp.newFolder("standin");
        File youVersion = new File(data, "youversion");
        // written with a Windows line end
        write(new File(youVersion, "languages.tsv"), "en\tEnglish\tEnglish\tUS,GB\tltr\t380000000\r\n"
                + "fr\tFrench\tFrançais\tFR,CA\tltr\t80000000\n");
        write(new File(youVersion, "bibles.tsv"), "111\ten\tWEBT\tWorld English Bible (test)\t\tPublic domain.\torg1\n"
                + "222\tfr\tLSGT\tLouis Segond (test)\t\tDomaine public.\torg1\n");
        write(new File(youVersion, "bibles/111/books.tsv"), "MRK\tMark\tThe Gospel according to Mark\tMk\tnt\n"
                + "JHN\tJohn\tThe Gospel according to John\tJn\tnt\n");
        for (String passage : new String[] { "MRK.1", "MRK.2", "JHN.1", "JHN.2" }) {
            write(new File(youVersion, "bibles/111/" + passage + ".html"), "<div><div class=\"p\"><span class=\"yv-v\" v=\"1\">"
                    + "</span><span class=\"yv-vlbl\">1</span>Verse one of " + passage + ".</div></div>");
        }
        // Port 0 takes any free port; the URL below is built from the port chosen.
        mServer = StandInServer.start(0, data, false);
        System.setProperty("youversion.api.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/youversion/v1/");
    }

    @After
    public void tearDown() {
        // Cleared so later tests in the same JVM do not reach a stopped server.
        System.clearProperty("youversion.api.url");
        mServer.stop(0);
    }

    @Test
    public void addBibleListsLanguagesAndBibles() throws Exception {
        MainActivity activity = startToFirstChapter();
        NavigationView drawer = activity.findViewById(R.id.navigation_drawer);
        assertTrue(drawer.getMenu().performIdentifierAction(NavigationMenuItemId.NAV_MENU_LAYOUT, 0));
        idle();
        Fragment layout = activity.getSupportFragmentManager().findFragmentByTag("Layout");
        layout.getView().findViewById(R.id.btnAddBible).performClick();
        idle();
        View picker = activity.getSupportFragmentManager().findFragmentByTag("Layout_Add_Bible").getView();
        ListView list = picker.findViewById(R.id.lstView);
        // The expected label carries no carriage return, so the Windows line end written above
        // must be dropped on reading. English is the only language whose countries (US, GB) match
        // the device's.
        assertEquals("English", rows(list, "English"));
        ((TabLayout) picker.findViewById(R.id.tabs)).getTabAt(1).select();
        // All languages, English first. Each row's labels are joined in the order left, primary,
        // right, secondary.
        assertEquals("English; Français French", rows(list, "English; Français French"));

        // Row 0 is English; only Bible 111 is in English.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("WEBT World English Bible (test)", rows(list, "WEBT World English Bible (test)"));

        // Adding asks for the Bible, then connects the app (YouVersionPlatformManager.requestBooks
        // with the package): the program's admin key and secret, kept encrypted, are blank in this
        // build, so the manager stops before the token request with its own error.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MessageDialogFragment dialog = null;
        // Up to 400 idles, at least 10 s, since the request runs off the main thread.
        for (int i = 0; i < 400 && dialog == null; i++) {
            idle();
            dialog = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        }
        assertNotNull("no answer to the Bible asked for", dialog);
        // The message is HTML shown in the dialog's WebView.
        ShadowWebView.LoadDataWithBaseURL message = shadowOf(find(dialog.getDialog().getWindow().getDecorView(), WebView.class))
                .getLastLoadDataWithBaseURL();
        assertTrue(message.data, message.data.contains("Auth Token Error"));
    }

    /** The list's rows (each its shown labels, "; " between rows), once they are the expected ones. */
    private static String rows(ListView list, String expected) throws InterruptedException {
        String rows = rows(list);
        // Gives back the last rows read even when they never match, so the assertion reports what
        // was shown.
        for (int i = 0; i < 400 && !(list.isShown() && rows.equals(expected)); i++) {
            idle();
            rows = rows(list);
        }
        return rows;
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view builds each row afresh.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder labels = new StringBuilder();
            for (int id : new int[] { R.id.lblLeft, R.id.lblPrimary, R.id.lblRight, R.id.lblSecondary }) {
                View label = row.findViewById(id);
                // Only visible, non-empty labels count, with a space between them.
                if (label != null && label.getVisibility() == View.VISIBLE && ((TextView) label).length() > 0) {
                    labels.append(labels.length() > 0 ? " " : "").append(((TextView) label).getText());
                }
            }
            rows.append(rows.length() > 0 ? "; " : "").append(labels);
        }
        return rows.toString();
    }

    private MainActivity startToFirstChapter() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Robolectric.setupContentProvider(InitializationProvider.class);
        ((ReaderApplication) app).getLibrary().setDataCompressed(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // Unlike the plans test, the intro must hand on here.
        assertNotNull("the intro activity starts the main activity", next);
        activity = start(next);
        if (activity instanceof OnboardingActivity) {
            // the sample's onboarding screens show at the first start: skipped
            activity.findViewById(R.id.buttonSkip).performClick();
            activity = start(shadowOf(app).getNextStartedActivity());
        }
        idle();
        return (MainActivity) activity;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Only shown views match.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

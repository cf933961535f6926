/*
 * Drives the dictionary app under Robolectric from the intro activity to the main activity, once
 * through user sign-up and once through the calculator start screen. startApp runs the intro,
 * waits for the intent it starts, sets the security mode on the loaded config and builds the main
 * activity from that intent. The wait helpers idle the main looper up to 200 times, sleeping 50 ms
 * between tries, until a shown WebView carries the expected HTML or a ListView appears. clickLink
 * hands a URL to the WebView's client as if a link were followed, and find walks the view tree
 * depth first.
 */
package org.renvaren.app.android.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.fragment.UsersAddFragment;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * Registration: the sample has the Firebase database on (android-dictionary/pom.xml), so the
 * app's AppApplication hands on the database handler as the builder writes it; with Security set to
 * register users (the sample's Security is "access code", so each start's config is given the
 * register mode, as a project set so would have it) the sign-up screen stores the new user through
 * the Firebase stand-in after the internet check (the connectivity stand-in), and the next start
 * opens the word list. With Security set to the start-screen calculator, the calculator takes sums
 * typed on a hardware keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRegistrationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void registration_signsUpNewUser_nextStartOpensWordList() throws Exception {
        // a device grants the install-time permissions the manifest asks for (the internet
        // check's network state) at install; Robolectric's host grants none of itself
        Application app = ApplicationProvider.getApplicationContext();
        // requestedPermissions comes from the manifest; if network state is missing, the assertion
        // fails with the whole list as its message, before the permission is granted by hand.
        List<String> asked = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(asked.toString(), asked.contains(Manifest.permission.ACCESS_NETWORK_STATE));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Port 0 lets the system pick a free port, which is read back from getAddress() to build
        // the check URL.
        HttpServer server = StandInServer.start(0, temp.newFolder("standin"), false);
        // setProperty returns the previous value, kept so the finally block can restore it; when
        // there was none it is null and the local URL stays set.
        String checkUrl = System.setProperty("internet.check.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204");
        try {
            AppMainActivity activity = startApp(SecurityMode.REGISTER);
            UsersAddFragment form = null;
            // The sign-up fragment may be added only after queued work runs, so the fragment list
            // is rescanned after each idle, up to 200 times, without sleeping.
            for (int i = 0; i < 200 && form == null; i++) {
                idle();
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof UsersAddFragment) form = (UsersAddFragment) f;
                }
            }
            assertNotNull("the registration screen at the first start", form);
            assertTrue(waitForHtml(activity, "id=\"input-name\"").contains("Sign Up"));
            // Appending this query to the page's base URL acts as the form's GET submit with the
            // name Ana; the start button appearing shows the submit was handled.
            clickLink(activity, "?input-name=Ana");
            waitForHtml(activity, "id=\"start-button\"");

            // The id saved in preferences is appended to the users database path to read the
            // stored record; an empty id makes the assertion below fail.
            String uid = ((LexiconApplication) app).getPreferences().getString("registered-user-id", "");
            String[] stored = new String[1];
            // The one-element array lets the anonymous listener hand its value back, and idle()
            // gives the callback a chance to run before the check.
            FirebaseDatabase.getInstance().getReference(((LexiconApplication) app).getLexicon().getUsersDatabasePath() + uid)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(DataSnapshot snapshot) { stored[0] = String.valueOf(snapshot.getValue()); }
                        public void onCancelled(DatabaseError error) { }
                    });
            idle();
            assertTrue(stored[0], !uid.isEmpty() && stored[0].contains("Ana"));

            // An empty query on the base URL follows the start page's link; the word list of the
            // sample lexicon must then hold four entries.
            clickLink(activity, "?");
            assertEquals(4, waitForWordList(activity).getAdapter().getCount());
        } finally {
            server.stop(0);
            if (checkUrl != null) System.setProperty("internet.check.url", checkUrl);
        }

        // This start comes after the server is stopped and the property restored, so the word list
        // must open from the saved registration with no sign-up screen.
        AppMainActivity next = startApp(SecurityMode.REGISTER);
        assertEquals(4, waitForWordList(next).getAdapter().getCount());
        for (Fragment f : next.getSupportFragmentManager().getFragments()) {
            assertFalse("registration shown again", f instanceof UsersAddFragment);
        }
    }

    @Test
    public void calculatorStartScreen_takesShiftedDigitKeysAsOperators() throws Exception {
        AppMainActivity activity = startApp(SecurityMode.CALCULATOR);
        Fragment calculator = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Calculator");
        assertNotNull("the calculator at the start", calculator);
        View root = calculator.getView();
        // The root takes focus so the dispatched key events reach the calculator.
        root.requestFocus();
        // 7, Shift+8 (the '*' key) and 6
        int[][] keys = { { KeyEvent.KEYCODE_7, 0 }, { KeyEvent.KEYCODE_8, KeyEvent.META_SHIFT_ON },
                { KeyEvent.KEYCODE_6, 0 } };
        for (int[] key : keys) {
            // Only key-down events are sent, each with down and event time 0, repeat 0 and the
            // given meta state.
            root.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key[0], 0, key[1]));
        }
        idle();
        // U+00D7 is the multiplication sign, so Shift+8 must appear as that sign and the text must
        // read 7, sign, 6.
        assertEquals("7\u00D76", ((TextView) root.findViewById(R.id.text_edit)).getText().toString());
    }

    private AppMainActivity startApp(SecurityMode mode) throws Exception {
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            idle();
            next = shadowOf(intro).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("the intro activity starts the main activity", next);
        ((LexiconApplication) intro.getApplication()).getLexicon().getConfig().getSecurity().setMode(mode);
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** A link of the page shown followed (a button, or the form's GET submit). */
    private static void clickLink(AppMainActivity activity, String link) {
        // Only a shown WebView is used; the base URL of its last loadDataWithBaseURL call is the
        // prefix the link is appended to.
        WebView viewer = find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer,
                shadowOf(viewer).getLastLoadDataWithBaseURL().baseUrl + link);
        idle();
    }

    private static ListView waitForWordList(AppMainActivity activity) throws Exception {
        ListView list = null;
        for (int i = 0; i < 200 && list == null; i++) {
            idle();
            list = find(activity.getWindow().getDecorView(), ListView.class);
            if (list == null) Thread.sleep(50);
        }
        assertNotNull("the word list", list);
        return list;
    }

    private static String waitForHtml(AppMainActivity activity, String text) throws Exception {
        String html = null;
        for (int i = 0; i < 200; i++) {
            idle();
            WebView viewer = find(activity.getWindow().getDecorView(), WebView.class);
            // No shown WebView, or no loaded data yet, counts as empty HTML so polling goes on;
            // after 200 tries the error carries the last HTML seen.
            html = (viewer != null && shadowOf(viewer).getLastLoadDataWithBaseURL() != null)
                    ? shadowOf(viewer).getLastLoadDataWithBaseURL().data : "";
            if (html.contains(text)) return html;
            Thread.sleep(50);
        }
        throw new AssertionError("no HTML with '" + text + "' shown: " + html);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work and committed transactions
        // finish before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // isShown needs the view and all its ancestors visible, so hidden views from earlier
        // screens are skipped; children are searched in order and the first match wins.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

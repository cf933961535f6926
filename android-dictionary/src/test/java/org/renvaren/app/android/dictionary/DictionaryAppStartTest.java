package org.renvaren.app.android.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.fragment.CodeInputDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.dictionary.adapter.SemanticDomainListAdapter;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its host does (the launcher activity AppIntroActivity, which loads the lexicon
 * and starts AppMainActivity) on the assets and database that the dictionary builder's -build wrote
 * for src/test/resources/sample/sample.lift into target/android/assets.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryAppStartTest {

    /** The administrator's device, the one device of the sample's Security (see pom.xml). */
    private static final String ADMIN_DEVICE = "a1b2c3d4e5f60718";
    private static final String OTHER_DEVICE = "f1e2d3c4b5a69788";

    @Test
    public void browse_showsWordListAndEntry() throws Exception {
        AppMainActivity activity = startApp();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        assertNotNull("word list", list);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add(texts(list.getAdapter().getView(i, null, list)).toString());
        }
        assertEquals("[[bato, Noun. stone], [kaluma, Verb. swim], [nena, Adjective. big], [wiru, Noun. river]]",
                words.toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        String html = waitForHtml(activity, "bato");
        assertTrue(html, html.contains("a small hard rock") && html.contains("bato nena"));
        assertFalse(html, html.contains("kaluma"));
    }

    @Test
    public void topics_leafDomainShowsItsEntries() throws Exception {
        // browsing by semantic domain is on (the sample-uncompressed step in pom.xml)
        AppMainActivity activity = startApp();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        for (String number : Arrays.asList("1", "1.3", "1.3.1")) {
            ListView list = null;
            for (ListView view : findAll(activity.getWindow().getDecorView(), ListView.class)) {
                if (view.getAdapter() instanceof SemanticDomainListAdapter) list = view;
            }
            SemanticDomainListAdapter adapter = (SemanticDomainListAdapter) list.getAdapter();
            int row = 0;
            while (adapter.getRow(row).domain == null || !number.equals(adapter.getRow(row).domain.getNumber())) row++;
            list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
            idle();
        }
        String html = waitForHtml(activity, "wiru");
        assertTrue(html, html.contains("river"));
        assertFalse(html, html.contains("bato"));
    }

    @Test
    public void search_findsWordAndShowsEntry() throws Exception {
        AppMainActivity activity = startApp();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_search));
        idle();
        View root = activity.getWindow().getDecorView();
        EditText searchText = root.findViewById(R.id.edtSearch);
        searchText.setText("swim");
        root.findViewById(R.id.btnSearch).performClick();
        String html = waitForHtml(activity, "kaluma");
        // the one entry whose gloss matches, with the search word highlighted
        assertTrue(html, html.contains("<span class='highlight'>swim</span>"));
        assertFalse(html, html.contains("bato"));
    }

    @Test
    public void flashcards_fromGamesMenu_showWordThenItsGloss() throws Exception {
        AppMainActivity activity = startApp();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_flashcards));
        // the games menu (all games are on in a new project), whose links the web viewer passes on
        String menu = waitForHtml(activity, "games-flashcards");
        assertTrue(menu, menu.contains("games-quiz"));
        WebView viewer = find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer,
                shadowOf(viewer).getLastLoadDataWithBaseURL().baseUrl + "games-flashcards");
        List<String> word = new ArrayList<>();
        for (int i = 0; i < 200 && word.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
            word = texts(activity.findViewById(R.id.cardFront));
        }
        View front = activity.findViewById(R.id.cardFront);
        List<String> glosses = Arrays.asList("[stone, Noun.]", "[swim, Verb.]", "[big, Adjective.]", "[river, Noun.]");
        int card = Arrays.asList("[bato]", "[kaluma]", "[nena]", "[wiru]").indexOf(word.toString());
        assertTrue("a sample word on the front: " + word, card >= 0 && front.isShown());

        activity.findViewById(R.id.cardContainer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View back = activity.findViewById(R.id.cardBack);
        assertTrue("the card turned over", back.isShown() && !front.isShown());
        assertEquals(glosses.get(card), texts(back).toString());
    }

    @Test
    public void proposeWord_fromDrawer_isListedOnMyContributions() throws Exception {
        // propose-word is off in a new project; the sample-uncompressed step in pom.xml turns it on
        AppMainActivity activity = startApp();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu();
        assertTrue(drawer.performIdentifierAction(250, 0)); // MainActivity.NAV_MENU_PROPOSE_WORD
        String form = waitForHtml(activity, "id=\"contribution-form\"");
        assertTrue(form, form.contains("name=\"word\"") && form.contains("name=\"text\""));
        // the form's submit (a GET to the page itself) with its word and meaning fields filled in
        WebView viewer = find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer,
                shadowOf(viewer).getLastLoadDataWithBaseURL().baseUrl + "?form=contribution-form&word=lupa&text=a+small+fish");
        idle();

        assertTrue(drawer.performIdentifierAction(260, 0)); // MainActivity.NAV_MENU_MY_CONTRIBUTIONS
        String list = waitForHtml(activity, "contribution-card");
        assertTrue(list, list.contains("<div class=\"card-word\">lupa</div>")
                && list.contains("<div class=\"card-text\">a small fish</div>"));
    }

    @Test
    public void accessCode_onAnotherDevice_wrongCodeRefusedRightCodeOpensApp() throws Exception {
        // Security's "access code" mode is set in the sample-uncompressed step of pom.xml
        AppMainActivity activity = startApp(OTHER_DEVICE);
        CodeInputDialogFragment dialog = waitForFragment(activity, CodeInputDialogFragment.class);
        String html = waitForHtml(dialog, "Access code");
        assertTrue(html, html.contains("F1 E2 D3 C4 B5 A6 97 88"));
        // the code the administrator's Users Add page shows for the id shared from this screen
        Method required = CommonBaseActivity.class.getDeclaredMethod("getRequiredAccessCode", String.class);
        required.setAccessible(true);
        String code = (String) required.invoke(activity, "F1E2D3C4B5A69788");
        assertEquals(8, code.length());

        clickLink(dialog, "?code=");
        assertTrue("an empty entry leaves the dialog open", dialog.isAdded());
        String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
        clickLink(dialog, "?code=" + wrong);
        MessageDialogFragment alert = waitForFragment(activity, MessageDialogFragment.class);
        assertEquals("The code is not correct.", alert.getInfo().getMessage());
        clickLink(alert, "button-ok");
        assertTrue("a wrong code closes the app", activity.isFinishing());

        activity = startApp(OTHER_DEVICE);
        dialog = waitForFragment(activity, CodeInputDialogFragment.class);
        waitForHtml(dialog, "Access code");
        clickLink(dialog, "?code=" + code);
        ListView list = null;
        for (int i = 0; i < 200 && list == null; i++) {
            idle();
            list = find(activity.getWindow().getDecorView(), ListView.class);
            if (list == null) Thread.sleep(50);
        }
        assertNotNull("the word list after the right code", list);
        assertFalse(dialog.isAdded());
        assertEquals(4, list.getAdapter().getCount());
    }

    /** A link in a dialog's page followed (a button, or the form's GET submit). */
    private void clickLink(DialogFragment dialog, String link) {
        WebView viewer = find(dialog.getDialog().getWindow().getDecorView(), WebView.class);
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer,
                shadowOf(viewer).getLastLoadDataWithBaseURL().baseUrl + link);
        idle();
    }

    private <T extends Fragment> T waitForFragment(AppMainActivity activity, Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) return type.cast(f);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private String waitForHtml(DialogFragment dialog, String text) throws Exception {
        String html = null;
        for (int i = 0; i < 200; i++) {
            idle();
            html = loadedHtml(dialog.getDialog().getWindow().getDecorView());
            if (html.contains(text)) return html;
            Thread.sleep(50);
        }
        throw new AssertionError("no HTML with '" + text + "' shown: " + html);
    }

    private AppMainActivity startApp() throws Exception {
        return startApp(ADMIN_DEVICE);
    }

    private AppMainActivity startApp(String androidId) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        assertTrue("the builder's Config in the app's assets (see the sample-build step in pom.xml)",
                Arrays.asList(intro.getAssets().list("")).contains("Config"));
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            idle();
            next = shadowOf(intro).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("the intro activity starts the main activity", next);
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Waits for the background tasks until a web viewer shows HTML containing the text. */
    private String waitForHtml(AppMainActivity activity, String text) throws Exception {
        String html = null;
        for (int i = 0; i < 200; i++) {
            idle();
            html = loadedHtml(activity.getWindow().getDecorView());
            if (html.contains(text)) return html;
            Thread.sleep(50);
        }
        throw new AssertionError("no HTML with '" + text + "' shown: " + html);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The HTML of the web viewers on screen (a view pager keeps its neighbouring pages beside it). */
    private static String loadedHtml(View view) {
        StringBuilder sb = new StringBuilder();
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        if (view instanceof WebView && view.isShown() && xy[0] >= 0 && xy[0] < view.getRootView().getWidth()) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (data != null) sb.append(data.data);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(loadedHtml(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            list.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return list;
    }

    private static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) list.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return list;
    }

    private static <T extends View> T find(View view, Class<T> type) {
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

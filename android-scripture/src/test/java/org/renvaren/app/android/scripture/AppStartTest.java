package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.OnboardingActivity;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.account.AccountBaseFragment;
import org.renvaren.app.android.common.fragment.account.AccountChangeProfileFragment;
import org.renvaren.app.android.common.fragment.account.AccountDeleteFragment;
import org.renvaren.app.android.common.fragment.account.AccountPageFragment;
import org.renvaren.app.android.common.fragment.account.AccountSignInFragment;
import org.renvaren.app.android.common.fragment.account.AccountSignUpFragment;
import org.renvaren.app.android.common.components.NavigationMenuItemId;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.renvaren.app.android.scripture.fragment.SettingsFragment;
import org.renvaren.app.android.scripture.quiz.QuizManager;
import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowWebView;

import standin.server.StandInServer;

/**
 * The app as its host starts it: the manifest's launcher activity on the assets and res the
 * builder's -build wrote for the sample project (src/test/sample), then the activity it hands on to.
 * The sample project's data is uncompressed (its compression needs the native library libfntmangr,
 * which these machines lack); the app learns that setting only from the config it is about to read,
 * so the test gives it first, as the project has it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void launcherLoadsLibraryAndShowsFirstChapter() throws Exception {
        startToFirstChapter();
    }

    /** The chapter selector's choice (as its popup hands it on) turns the book to that chapter. */
    @Test
    public void chapterSelectorShowsNextChapter() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        activity.onChapterSelected(2);
        // the pager holds the next chapter's page ready, so the title tells which page is turned to
        assertTrue("second chapter not turned to", waitFor(activity, "John 2"));
        assertTrue("second chapter's text not shown", isShowing(activity, "On the third day"));
    }

    /**
     * The drawer's Search item, words typed and the Search button: the verses holding them are
     * listed, also when the words hold an open bracket.
     */
    @Test
    public void searchListsVersesWithWord() throws Exception {
        Activity activity = startToFirstChapter();
        NavigationView drawer = find(activity.getWindow().getDecorView(), NavigationView.class);
        assertTrue(drawer.getMenu().performIdentifierAction(NavigationMenuItemId.NAV_MENU_SEARCH, 0));
        idle();
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("Cana (in");
        activity.findViewById(R.id.btnSearch).performClick();
        assertTrue("search result not shown", waitFor(activity, "took place at Cana"));
    }

    /**
     * Chapter 1 has audio in the assets; the book page's Listen button turns audio on and the
     * audio toolbar shows.
     */
    @Test
    public void listenButtonShowsAudioToolbar() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        ShadowActivity shadow = shadowOf(activity);
        MenuItem listen = null;
        idle();
        assertTrue("John 1 has no audio", ((ReaderApplication) activity.getApplication()).getLibrary().getCurrentChapter().hasAudio());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if ("Listen".contentEquals(menu.getItem(i).getTitle())) {
                listen = menu.getItem(i);
            }
        }
        assertNotNull("no Listen button", listen);
        View toolbar = activity.findViewById(R.id.barAudioControls);
        assertTrue("audio toolbar shown before Listen", toolbar.getVisibility() != View.VISIBLE);
        assertTrue(shadow.clickMenuItem(listen.getItemId()));
        for (int i = 0; i < 400 && toolbar.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertTrue("audio toolbar not shown", toolbar.getVisibility() == View.VISIBLE);
    }

    /**
     * The drawer's Language &amp; Layout item, the two-pane tab and OK: the book page shows
     * two panes (the sample's two collections).
     */
    @Test
    public void twoPaneLayoutShowsTwoPanes() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        assertTrue(menu.performIdentifierAction(NavigationMenuItemId.NAV_MENU_LAYOUT, 0));
        idle();
        Fragment layout = activity.getSupportFragmentManager().findFragmentByTag("Layout");
        ViewPager tabs = find(layout.getView(), ViewPager.class);
        tabs.setCurrentItem(1);
        idle();
        assertTrue(shadowOf(activity).clickMenuItem(1));
        boolean twoPanes = false;
        for (int i = 0; i < 400 && !twoPanes; i++) {
            idle();
            Fragment book = activity.getSupportFragmentManager().findFragmentByTag("Book");
            twoPanes = book != null && book.getView() != null && count(book.getView(), ViewPager.class) == 2;
        }
        assertTrue("book page not in two panes", twoPanes);
    }

    /**
     * Quiz: the quiz book chosen in the book selector, both questions answered right through
     * the page's answer links; the score page shows 2 and the score is kept in the database.
     */
    @Test
    public void quizAnsweredAndScoreKept() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        activity.onBookSelected(bookIndex(activity, "QZ1"));
        assertTrue("quiz not shown", waitFor(activity, "Where did the wedding take place?"));
        tapLink(activity, "Q-ANSWER-1");
        tapLink(activity, "Q-NEXT");
        assertTrue(waitFor(activity, "Who was with God in the beginning?"));
        tapLink(activity, "Q-ANSWER-0");
        tapLink(activity, "Q-NEXT");
        assertTrue("score page not shown", waitFor(activity, "quiz-score\">2<"));
        AppLibrary library = ((ReaderApplication) activity.getApplication()).getLibrary();
        Book quiz = library.getFirstBookCollection().getBook("QZ1");
        new QuizManager(activity, library).readQuizInfoFromLocalDatabase();
        assertEquals(2, quiz.getQuiz().getHighestScore());
    }

    /**
     * Song book: the song book chosen in the book selector lists its songs by number and by
     * title; a song opened from the list and marked favourite is listed on the Favorites tab.
     */
    @Test
    public void songListsByNumberTitleAndFavourites() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        activity.onBookSelected(bookIndex(activity, "XXA"));
        idle();
        ViewPager tabs = find(activity.getSupportFragmentManager().findFragmentByTag("Song_List").getView(), ViewPager.class);
        assertTrue("songs by number not listed", waitForSongs(tabs, 0, "Morning Song", "Evening Hymn"));
        tabs.setCurrentItem(1);
        assertTrue("songs by title not listed", waitForSongs(tabs, 1, "Evening Hymn", "Morning Song"));
        ListView list = ((Fragment) tabs.getAdapter().instantiateItem(tabs, 1)).getView().findViewById(R.id.lstView);
        list.performItemClick(null, 1, 0);
        assertTrue("song not opened", waitFor(activity, "The sun rises over the hills"));
        assertTrue(shadowOf(activity).clickMenuItem(7));
        activity.onBookSelected(bookIndex(activity, "XXA"));
        idle();
        tabs = find(activity.getSupportFragmentManager().findFragmentByTag("Song_List").getView(), ViewPager.class);
        tabs.setCurrentItem(2);
        assertTrue("favourite not listed", waitForSongs(tabs, 2, "Morning Song"));
    }

    private static int bookIndex(MainActivity activity, String bookId) {
        AppLibrary library = ((ReaderApplication) activity.getApplication()).getLibrary();
        List<Book> books = library.getCurrentBookCollection().getBooks();
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getBookId().equals(bookId)) {
                return i;
            }
        }
        throw new AssertionError("no book " + bookId);
    }

    /** The list on the given tab shows these titles, in this order. */
    private static boolean waitForSongs(ViewPager tabs, int tab, String... titles) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            Fragment page = (Fragment) tabs.getAdapter().instantiateItem(tabs, tab);
            ListView list = page.getView() == null ? null : page.getView().findViewById(R.id.lstView);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() == titles.length) {
                boolean inOrder = true;
                for (int j = 0; j < titles.length; j++) {
                    inOrder &= ((SongItem) list.getAdapter().getItem(j)).getTitle().equals(titles[j]);
                }
                if (inOrder) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A tap on a link of the chapter page (as its WebView client hands it on). */
    private static void tapLink(Activity activity, String link) throws InterruptedException {
        ChapterFragment chapter = findChapter(((MainActivity) activity).getSupportFragmentManager());
        WebView page = find(chapter.getView(), WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/" + link);
        idle();
    }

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
     * John 2's audio is on a download source, so the drawer has Downloads; its page lists
     * the collection, then John, then the chapter to download.
     */
    @Test
    public void downloadsPageListsDownloadableChapter() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        assertTrue(menu.performIdentifierAction(NavigationMenuItemId.NAV_MENU_DOWNLOADS, 0));
        assertTrue("collection not listed", waitFor(activity, "First"));
        WebView page = find(activity.getSupportFragmentManager().findFragmentByTag("Downloads").getView(), WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/ITEM-0");
        assertTrue("book not listed", waitFor(activity, ">John<"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/ITEM-0");
        idle();
        assertTrue("chapter not listed: " + shadowOf(page).getLastLoadDataWithBaseURL().data,
                waitFor(activity, "John 2"));
    }

    /** The sample's plan gives the drawer its Plans item, whose page lists the plan. */
    @Test
    public void plansPageListsSamplePlan() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        assertTrue(menu.performIdentifierAction(NavigationMenuItemId.NAV_MENU_PLANS, 0));
        assertTrue("plan not listed", waitFor(activity, "Two Days in John"));
    }

    /**
     * The drawer's configured chat item (Ask) opens the assistant's chat page; a question
     * asked there goes to the sample's provider, whose address is the AI stand-in on this machine
     * (it answers from the question), and the answer is shown.
     */
    @Test
    public void chatPageShowsProviderAnswer() throws Exception {
        // the AI stand-in, on the port the sample's provider names
        HttpServer server = StandInServer.start(Integer.getInteger("sample.ai.port"), temp.newFolder("standin"), false);
        try {
            MainActivity activity = (MainActivity) startToFirstChapter();
            Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
            MenuItem ask = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals("Ask")) {
                    ask = menu.getItem(i);
                }
            }
            assertNotNull("no chat item in the drawer", ask);
            assertTrue(menu.performIdentifierAction(ask.getItemId(), 0));
            idle();
            Fragment chat = activity.getSupportFragmentManager().findFragmentByTag("Assistant_Chat");
            WebView page = find(chat.getView(), WebView.class);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/ASSISTANT-ASK-Where%20is%20Cana%3F");
            BaseAIManager manager = ((ReaderApplication) activity.getApplication()).getAIManager();
            boolean answered = false;
            for (int i = 0; i < 400 && !answered; i++) {
                idle();
                String html = manager.getResponseState().getHtml();
                answered = html.contains("You asked: \"Where is Cana?");
            }
            assertTrue("answer not shown: " + manager.getResponseState().getHtml(), answered);
        } finally {
            server.stop(0);
        }
    }

    /** The sample's configured drawer item of type settings opens the Settings page. */
    @Test
    public void configuredSettingsItemOpensSettingsPage() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Preferences")) {
                item = menu.getItem(i);
            }
        }
        assertNotNull("configured item not in the drawer", item);
        assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
        idle();
        assertTrue("settings page not shown", activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SettingsFragment));
    }

    /**
     * Search twice: a result tapped, back to the Search page, and a second search there lists its
     * own verses (the list once kept the first search's adapter over the library's new list).
     */
    @Test
    public void secondSearchOnSearchPageListsItsVerses() throws Exception {
        Activity activity = startToFirstChapter();
        NavigationView drawer = find(activity.getWindow().getDecorView(), NavigationView.class);
        assertTrue(drawer.getMenu().performIdentifierAction(NavigationMenuItemId.NAV_MENU_SEARCH, 0));
        idle();
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("wedding");
        activity.findViewById(R.id.btnSearch).performClick();
        assertTrue(waitFor(activity, "took place at Cana"));
        ListView results = activity.findViewById(R.id.lstView);
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertTrue(waitFor(activity, "John 2"));
        activity.onBackPressed();
        idle();
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("beginning");
        activity.findViewById(R.id.btnSearch).performClick();
        assertTrue("second search's result not shown", waitFor(activity, "He was with God in the beginning"));
    }

    /**
     * A tap on verse 2 (the page's SELECT- link), the selected-text toolbar's bookmark action, then
     * the drawer's Bookmarks item: the bookmarks page lists the verse.
     */
    @Test
    public void bookmarkedVerseListedOnBookmarksPage() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/SELECT-2");
        idle();
        ChapterFragment chapter = findSelecting(activity.getSupportFragmentManager());
        assertNotNull("verse not selected", chapter);
        chapter.toggleBookmarkForSelectedText();
        idle();
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        MenuItem bookmarks = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Bookmarks")) {
                bookmarks = menu.getItem(i);
            }
        }
        assertNotNull("no Bookmarks item in the drawer", bookmarks);
        assertTrue(menu.performIdentifierAction(bookmarks.getItemId(), 0));
        boolean listed = false;
        for (int i = 0; i < 400 && !listed; i++) {
            idle();
            Fragment annotations = activity.getSupportFragmentManager().findFragmentByTag("Annotation_Bookmarks");
            listed = annotations != null && annotations.getView() != null && isShowing(annotations.getView(), "He was with God in the beginning");
        }
        assertTrue("bookmark not listed", listed);
    }

    /**
     * Verse 2 selected on the chapter page, the selected-text toolbar's text-on-image
     * button: the page shows the sample's background (72x72) with the verse drawn on it.
     */
    @Test
    @Config(shadows = TextBoundsPaint.class)
    public void textOnImageShowsBackgroundWithVerse() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/SELECT-2");
        idle();
        Fragment book = activity.getSupportFragmentManager().findFragmentByTag("Book");
        ((View) field(book, "btnTextOnImage")).performClick();
        Bitmap shown = null;
        Fragment textOnImage = null;
        for (int i = 0; i < 400 && shown == null; i++) {
            idle();
            textOnImage = activity.getSupportFragmentManager().findFragmentByTag("Text_On_Image");
            ImageView image = textOnImage == null || textOnImage.getView() == null ? null
                    : textOnImage.getView().findViewById(R.id.imgView);
            if (image != null && image.getDrawable() instanceof BitmapDrawable) {
                shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
        }
        assertNotNull("no image shown", shown);
        assertEquals(72, shown.getWidth());
        assertEquals(72, shown.getHeight());
        assertTrue(String.valueOf(field(textOnImage, "mText")).contains("He was with God in the beginning"));
        assertTrue("verse not drawn", (Integer) field(textOnImage, "mTextHeight") > 0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Robolectric's legacy Paint leaves text bounds empty (Paint.getTextBounds is native there),
     * so text would measure no height at any size; this gives a line the bounds a font of the
     * paint's size gives on a device: up to 3/4 of the size above the baseline, 1/4 below, half
     * the size a character wide.
     */
    @Implements(Paint.class)
    public static class TextBoundsPaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            float size = getTextSize();
            bounds.set(0, Math.round(-0.75f * size), Math.round((end - start) * size / 2), Math.round(0.25f * size));
        }
    }

    /**
     * Onboarding: the drawer's App Tour item (the sample has onboarding screens) opens the
     * onboarding activity on the first screen; Next turns to the second.
     */
    @Test
    public void appTourShowsOnboardingScreens() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        MenuItem tour = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("App Tour")) {
                tour = menu.getItem(i);
            }
        }
        assertNotNull("no App Tour item in the drawer", tour);
        assertTrue(menu.performIdentifierAction(tour.getItemId(), 0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        Activity onboarding = start(next);
        assertTrue("not the onboarding activity", onboarding instanceof OnboardingActivity);
        assertTrue("first screen not shown", waitFor(onboarding, "Welcome to the Sample"));
        onboarding.findViewById(R.id.buttonNext).performClick();
        assertTrue("second screen not shown", waitFor(onboarding, "Listen and Search"));
    }

    /**
     * History, and the drawer as the builder's preview shows it (history and settings on in
     * the sample): a chapter turned to, the drawer's History item lists it.
     */
    @Test
    public void drawerHistoryListsReadChapters() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        activity.onChapterSelected(2);
        assertTrue(waitFor(activity, "On the third day"));
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        assertNotNull("no Settings item", menu.findItem(NavigationMenuItemId.NAV_MENU_SETTINGS));
        assertTrue(menu.performIdentifierAction(NavigationMenuItemId.NAV_MENU_HISTORY, 0));
        boolean listed = false;
        for (int i = 0; i < 400 && !listed; i++) {
            idle();
            Fragment history = activity.getSupportFragmentManager().findFragmentByTag("History");
            listed = history != null && history.getView() != null
                    && isShowing(history.getView(), "John 2");
        }
        Fragment history = activity.getSupportFragmentManager().findFragmentByTag("History");
        WebView page = history == null || history.getView() == null ? null : find(history.getView(), WebView.class);
        assertTrue("read chapter not listed: " + (page == null ? history : shadowOf(page).getLastLoadDataWithBaseURL() == null ? "-" : shadowOf(page).getLastLoadDataWithBaseURL().data), listed);
    }

    /**
     * The account page, opened by the drawer's Account item (user-accounts on), on the sign-in
     * stand-in: sign up, sign out, sign in (a wrong password refused), change the name, delete.
     */
    @Test
    public void accountSignUpSignOutSignInChangeProfileAndDelete() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        Menu menu = find(activity.getWindow().getDecorView(), NavigationView.class).getMenu();
        assertTrue(menu.performIdentifierAction(NavigationMenuItemId.NAV_MENU_ACCOUNT, 0));
        idle();

        View page = click(activity, AccountPageFragment.class, R.id.btnSignUp);
        type(page, R.id.edtFullName, "Ann Lee");
        type(page, R.id.edtEmailAddress, "ann@example.org");
        type(page, R.id.edtPassword, "secret1");
        type(page, R.id.edtConfirmPassword, "secret1");
        page = click(activity, AccountSignUpFragment.class, R.id.btnSignUp);
        assertEquals("Ann Lee", ((TextView) page.findViewById(R.id.txtDisplayName)).getText().toString());
        assertTrue(page.findViewById(R.id.viewAccount).isShown());

        click(activity, AccountPageFragment.class, R.id.btnSignOut);
        clickLink(fragment(activity, MessageDialogFragment.class), "button-sign-out");
        page = fragment(activity, AccountPageFragment.class).getView();
        assertTrue("signed out", page.findViewById(R.id.viewLogin).isShown());

        page = click(activity, AccountPageFragment.class, R.id.btnSignIn);
        type(page, R.id.edtEmailAddress, "ann@example.org");
        type(page, R.id.edtPassword, "secret2");
        click(activity, AccountSignInFragment.class, R.id.btnSignIn);
        MessageDialogFragment refused = fragment(activity, MessageDialogFragment.class);
        assertEquals(string(activity, "Account_Message_Incorrect_Email_Password"), refused.getInfo().getMessage());
        clickLink(refused, "button-ok");
        type(page, R.id.edtPassword, "secret1");
        page = click(activity, AccountSignInFragment.class, R.id.btnSignIn);
        assertEquals("ann@example.org", ((TextView) page.findViewById(R.id.txtEmailAddress)).getText().toString());

        page = click(activity, AccountPageFragment.class, R.id.btnChangeProfile);
        type(page, R.id.edtFullName, "Ann Smith");
        page = click(activity, AccountChangeProfileFragment.class, R.id.btnSave);
        assertEquals("Ann Smith", ((TextView) page.findViewById(R.id.txtDisplayName)).getText().toString());

        click(activity, AccountPageFragment.class, R.id.btnChangeProfile);
        page = click(activity, AccountChangeProfileFragment.class, R.id.btnDeleteAccount);
        type(page, R.id.edtPassword, "secret1");
        click(activity, AccountDeleteFragment.class, R.id.btnSubmit);
        clickLink(fragment(activity, MessageDialogFragment.class), "button-ok");
        page = fragment(activity, AccountPageFragment.class).getView();
        assertTrue("deleted and signed out", page.findViewById(R.id.viewLogin).isShown());
        page = click(activity, AccountPageFragment.class, R.id.btnSignIn);
        type(page, R.id.edtEmailAddress, "ann@example.org");
        type(page, R.id.edtPassword, "secret1");
        click(activity, AccountSignInFragment.class, R.id.btnSignIn);
        assertEquals("the account is gone", string(activity, "Account_Message_Incorrect_Email_Password"),
                fragment(activity, MessageDialogFragment.class).getInfo().getMessage());
    }

    /** Clicks a button of the account page on screen; gives the page on screen after it. */
    private static View click(Activity activity, Class<? extends Fragment> pageType, int buttonId) throws Exception {
        fragment((FragmentActivity) activity, pageType).getView().findViewById(buttonId).performClick();
        idle();
        idle();
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountBaseFragment && f.isResumed()) {
                return f.getView();
            }
        }
        return null;
    }

    /** An interface string of the app, as its pages look it up. */
    private static String string(Activity activity, String id) throws Exception {
        Method getString = CommonBaseActivity.class.getDeclaredMethod("getString", String.class);
        getString.setAccessible(true);
        return (String) getString.invoke(activity, id);
    }

    private static void type(View page, int fieldId, String text) {
        ((EditText) page.findViewById(fieldId)).setText(text);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed()) {
                    return type.cast(f);
                }
            }
            idle();
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** A link of a dialog's page followed (its buttons are links). */
    private static void clickLink(DialogFragment dialog, String link) throws Exception {
        WebView viewer = find(dialog.getDialog().getWindow().getDecorView(), WebView.class);
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer,
                shadowOf(viewer).getLastLoadDataWithBaseURL().baseUrl + link);
        idle();
        idle();
    }

    private static Activity startToFirstChapter() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Robolectric installs no manifest providers: start the one that initialises WorkManager
        Robolectric.setupContentProvider(InitializationProvider.class);
        ((ReaderApplication) app).getLibrary().setDataCompressed(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);

        Activity activity = start(launch);
        Intent next = null;
        for (int i = 0; i < 400 && next == null && !isShowing(activity, "In the beginning was the Word"); i++) {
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
        assertTrue("first chapter's text not shown by " + activity.getClass().getSimpleName(),
                waitFor(activity, "In the beginning was the Word"));
        return activity;
    }

    private static boolean waitFor(Activity activity, String text) throws InterruptedException {
        boolean shown = false;
        for (int i = 0; i < 400 && !shown; i++) {
            idle();
            shown = isShowing(activity, text);
        }
        return shown;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isShowing(Activity activity, String text) {
        return isShowing(activity.getWindow().getDecorView(), text);
    }

    private static boolean isShowing(View view, String text) {
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (data != null && data.data != null && data.data.contains(text)) {
                return true;
            }
            // results added to a page by script (javascript: URLs)
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && url.contains(text)) {
                return true;
            }
        }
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

    private static ChapterFragment findSelecting(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof ChapterFragment && ((ChapterFragment) fragment).hasSelectedTextItems()) {
                return (ChapterFragment) fragment;
            }
            ChapterFragment found = findSelecting(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int count(View view, Class<? extends View> cls) {
        int n = cls.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), cls);
            }
        }
        return n;
    }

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

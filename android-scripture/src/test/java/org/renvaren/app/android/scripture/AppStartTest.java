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
import android.widget.TextView;

import java.lang.reflect.Method;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.account.AccountBaseFragment;
import org.renvaren.app.android.common.fragment.account.AccountChangeProfileFragment;
import org.renvaren.app.android.common.fragment.account.AccountDeleteFragment;
import org.renvaren.app.android.common.fragment.account.AccountPageFragment;
import org.renvaren.app.android.common.fragment.account.AccountSignInFragment;
import org.renvaren.app.android.common.fragment.account.AccountSignUpFragment;
import org.renvaren.app.android.common.components.NavigationMenuItemId;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as its host starts it: the manifest's launcher activity on the assets and res the
 * builder's -build wrote for the sample project (src/test/sample), then the activity it hands on to.
 * The sample project's data is uncompressed (its compression needs the native library libfntmangr,
 * which these machines lack); the app learns that setting only from the config it is about to read,
 * so the test gives it first, as the project has it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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

    /** The drawer's Search item, a word typed and the Search button: the verses holding it are listed. */
    @Test
    public void searchListsVersesWithWord() throws Exception {
        Activity activity = startToFirstChapter();
        NavigationView drawer = find(activity.getWindow().getDecorView(), NavigationView.class);
        assertTrue(drawer.getMenu().performIdentifierAction(NavigationMenuItemId.NAV_MENU_SEARCH, 0));
        idle();
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("wedding");
        activity.findViewById(R.id.btnSearch).performClick();
        assertTrue("search result not shown", waitFor(activity, "took place at Cana"));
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
     * The account page, opened as the drawer's Account item does (user-accounts on), on the sign-in
     * stand-in: sign up, sign out, sign in (a wrong password refused), change the name, delete.
     */
    @Test
    public void accountSignUpSignOutSignInChangeProfileAndDelete() throws Exception {
        MainActivity activity = (MainActivity) startToFirstChapter();
        Method showAccountPage = CommonBaseActivity.class.getDeclaredMethod("showAccountPage");
        showAccountPage.setAccessible(true);
        showAccountPage.invoke(activity);
        Method setPageMode = CommonBaseActivity.class.getDeclaredMethod("setPageMode", int.class);
        setPageMode.setAccessible(true);
        setPageMode.invoke(activity, PageMode.PAGE_ACCOUNT);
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

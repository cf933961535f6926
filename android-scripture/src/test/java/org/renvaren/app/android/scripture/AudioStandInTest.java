/*
 * Robolectric tests that drive the app from its launcher to John 1, then play a radio station and
 * download and play a chapter's audio, both served over HTTP by a local server. setUp writes
 * silent MP3 files under a fresh temporary folder and starts the server on it; tearDown stops it
 * after each test. startToFirstChapter points audio source d1 and station R1 at that server's port
 * before the main activity is built. Asynchronous work is awaited by polling loops around idle(),
 * and the shown page or control is located by depth-first searches of the view tree.
 */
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

import androidx.startup.InitializationProvider;

import com.google.android.material.navigation.NavigationView;
import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.OnboardingActivity;
import org.renvaren.app.android.common.components.NavigationMenuItemId;
import org.renvaren.app.android.common.components.PlayPauseImageButton;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.scripture.fragment.BookFragment;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.contents.LinkType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.server.StandInServer;

/**
 * Audio downloads and the radio against the stand-in file server: the sample project's download audio source (John 1)
 * and its radio station are on it (android-scripture/pom.xml); the addresses the builder wrote are
 * pointed at the server this test starts on a free port, as the app's config would give them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStandInTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so no test sees files
     * left by another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Started in setUp and stopped in tearDown; its port is read when the audio and radio
     * addresses are built.
     */
    private HttpServer mServer;
    /**
     * The "files" folder under the served root; the addresses built in startToFirstChapter put
     * "/files/" before the "audio" and "radio" paths, matching this layout.
     */
    private File mFiles;

    @Before
    public void setUp() throws Exception {
        File data = temp.newFolder("standin");
        mFiles = new File(data, "files");
        writeMp3(new File(mFiles, "audio/JHN-02.mp3"));
        writeMp3(new File(mFiles, "radio/station.mp3"));
        // Port 0 lets the system pick a free port, which startToFirstChapter reads back through
        // getAddress().getPort().
        mServer = StandInServer.start(0, data, false);
    }

    @After
    public void tearDown() {
        // A delay of 0 makes HttpServer.stop close at once, without waiting for open exchanges to
        // finish.
        mServer.stop(0);
    }

    @Test
    public void radioStationPlaysStreamFromFileServer() throws Exception {
        MainActivity activity = startToFirstChapter();
        // a contents screen's item for the station, as the contents page hands it on
        ContentsItem item = new ContentsItem("radio");
        item.setLinkType(LinkType.LINK_TO_OTHER);
        item.setLinkLocation(LinkLocation.RADIO);
        item.setLinkTarget("R1");
        // A RADIO link with target R1 opens that station's page, whose stream URL
        // startToFirstChapter repointed to radio/station.mp3 on the server.
        activity.onContentsItemPressed(item);
        idle();
        PlayPauseImageButton play = find(activity.getWindow().getDecorView(), PlayPauseImageButton.class);
        assertNotNull("no play button on the radio page", play);
        play.performClick();
        // Playback starts asynchronously, so this polls up to 400 rounds of at least 25 ms each
        // (about 10 s) before the assertion reports the last state.
        for (int i = 0; i < 400 && play.getAudioState() != AudioState.PLAYING; i++) {
            idle();
        }
        assertEquals(AudioState.PLAYING, play.getAudioState());
    }

    /**
     * The chapter selector's chapter 2, a tap on verse 1 and the selected-text toolbar's play
     * button: the app offers to download the chapter's audio; Yes downloads and plays it, and the
     * drawer's Downloads page lists it as downloaded.
     */
    @Test
    public void chapterAudioIsDownloadedFromFileServer() throws Exception {
        MainActivity activity = startToFirstChapter();
        activity.onChapterSelected(2);
        // The chapter loads asynchronously; the loop waits until a shown page holds a phrase of
        // chapter 2.
        for (int i = 0; i < 400 && !isShowing(activity.getWindow().getDecorView(), "On the third day"); i++) {
            idle();
        }
        // the storage permissions the app asks for, allowed
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView page = pageShowing(activity.getWindow().getDecorView(), "On the third day");
        // Passing SELECT-1 to the page's WebViewClient stands in for a tap on verse 1, which
        // selects it and shows the selected-text toolbar.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/SELECT-1");
        idle();
        BookFragment book = (BookFragment) activity.getSupportFragmentManager().findFragmentByTag("Book");
        // btnPlayFromSelection is a private field of BookFragment, so it is reached by reflection.
        Field playFromSelection = BookFragment.class.getDeclaredField("btnPlayFromSelection");
        playFromSelection.setAccessible(true);
        View play = (View) playFromSelection.get(book);
        assertTrue("no play button for the selected verse", play.isShown());
        play.performClick();
        MessageDialogFragment dialog = null;
        // The download question appears only after the play tap is handled, so the fragment tagged
        // Fragment-Message is looked up again each round.
        for (int i = 0; i < 200 && dialog == null; i++) {
            idle();
            dialog = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        }
        assertNotNull("no download question", dialog);
        WebView question = find(dialog.getDialog().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(question).getLastLoadDataWithBaseURL().data.contains("Download audio file?"));
        // The dialog's buttons are links in its HTML; loading the page's base URL plus
        // "button-yes" through its client acts as a tap on Yes.
        shadowOf(question).getWebViewClient().shouldOverrideUrlLoading(question,
                shadowOf(question).getLastLoadDataWithBaseURL().baseUrl + "button-yes");
        PlayPauseImageButton toolbarPlay = null;
        // 600 rounds leave time for the download and then the start of playback; find runs again
        // each round because the toolbar button may be shown only later.
        for (int i = 0; i < 600 && (toolbarPlay == null || toolbarPlay.getAudioState() != AudioState.PLAYING); i++) {
            idle();
            toolbarPlay = find(activity.getWindow().getDecorView(), PlayPauseImageButton.class);
        }
        assertEquals(AudioState.PLAYING, toolbarPlay.getAudioState());

        NavigationView drawer = activity.findViewById(R.id.navigation_drawer);
        // performIdentifierAction returns true only if the menu item was handled.
        assertTrue(drawer.getMenu().performIdentifierAction(NavigationMenuItemId.NAV_MENU_DOWNLOADS, 0));
        idle();
        // Each pass looks up the shown WebView again, since every tap replaces the listing, and
        // follows the first item: the collection, then John.
        for (String link : new String[] {"ITEM-0", "ITEM-0"}) { // the collection, then John
            WebView downloads = find(activity.getWindow().getDecorView(), WebView.class);
            shadowOf(downloads).getWebViewClient().shouldOverrideUrlLoading(downloads,
                    shadowOf(downloads).getLastLoadDataWithBaseURL().baseUrl + link);
            idle();
        }
        String html = shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        // The page HTML serves as the failure message, so a failing run shows what the Downloads
        // page listed.
        assertTrue(html, html.contains("John 2") && html.contains("Downloaded "));
    }

    private MainActivity startToFirstChapter() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Robolectric starts no manifest providers by itself; this one initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppLibrary library = ((ReaderApplication) app).getLibrary();
        library.setDataCompressed(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        Intent next = null;
        // The launcher activity starts the main activity only after the library has loaded, so
        // this waits for that intent.
        for (int i = 0; i < 400 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the intro activity starts the main activity", next);
        String address = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/";
        library.getConfig().getAudioSources().getFromId("d1").setHttpAddress(address + "audio");
        library.getRadioStations().getFromId("R1").setStreamUrl(address + "radio/station.mp3");
        activity = start(next);
        // At the first start the sample shows onboarding screens; Skip starts the main activity.
        if (activity instanceof OnboardingActivity) {
            // the sample's onboarding screens show at the first start: skipped
            activity.findViewById(R.id.buttonSkip).performClick();
            activity = start(shadowOf(app).getNextStartedActivity());
        }
        for (int i = 0; i < 400 && !isShowing(activity.getWindow().getDecorView(), "In the beginning was the Word"); i++) {
            idle();
        }
        return (MainActivity) activity;
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz). */
    private static void writeMp3(File file) throws IOException {
        // Creates the audio/ or radio/ folder before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Per the Javadoc's rates, a frame is 144 × 128000 / 44100 ≈ 417.96 bytes, i.e. 417
            // without padding. 100 frames of 1152 samples last about 2.6 s. The bytes after the
            // 4-byte header stay zero.
            for (int i = 0; i < 100; i++) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                frame[3] = (byte) 0x64;
                out.write(frame);
            }
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and visible, so its views are
        // attached and shown.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background threads (server, download, player) time to work; idle then
        // runs the tasks queued on the main looper.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isShowing(View view, String text) {
        return pageShowing(view, text) != null;
    }

    /** The shown page whose text holds the given text. */
    private static WebView pageShowing(View view, String text) {
        // A WebView matches only if it is shown and the data of its last loadDataWithBaseURL holds
        // the text. Groups are searched depth-first, and the first match is returned.
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            return view.isShown() && data != null && data.data.contains(text) ? (WebView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView page = pageShowing(((ViewGroup) view).getChildAt(i), text);
                if (page != null) {
                    return page;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Views that are not shown are skipped, so hidden pages of the same type further back in
        // the tree are passed over.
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

/*
 * Serves video catalogue data from a local HTTP server started on files written in setUp, and
 * points the arclight.api.url and dbp4.api.url properties at it. The test creates a project with
 * -new, loads it through Core, and queries both video managers by country and language, checking
 * the clips they build from that data. The clips are then added to the project's video list, saved
 * and restored, and run through the app checker's Android list of required actions. tearDown stops
 * the server and clears both properties, so later tests do not reach it.
 */
package org.renvaren.app.builder.common.reader.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.video.ArclightLanguage;
import org.renvaren.app.lib.common.video.ArclightLanguages;
import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;
import org.renvaren.app.lib.common.video.GospelFilmLanguages;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.library.AppLibrary;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * With arclight.api.url and dbp4.api.url pointing at the stand-in server, the video wizard's
 * managers give the film clips of a country's language (player address with its session, title)
 * and the gospel-film clips of a language's film (stream address, title, placement).
 */
public class VideoStandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File data = tmp.newFolder("standin");
		File arclight = new File(data, "arclight");
		arclight.mkdirs();
		// Only the first row lists GB, so a country query for gb finds English alone, with id 529.
		Files.writeString(new File(arclight, "languages.tsv").toPath(), "529\teng\tEnglish\tGB,US\n496\tfra\tFrench\tFR\n");
		// This row gives the first clip its title and the jf6101-0-0 part of its player address.
		Files.writeString(new File(arclight, "titles.tsv").toPath(), "1_jf6101-0-0\ten\tThe Birth of John Foretold\n");
		File dbp4 = new File(data, "dbp4");
		File films = new File(dbp4, "audio/ENGGFMN2DV");
		films.mkdirs();
		Files.writeString(new File(dbp4, "languages.tsv").toPath(), "6414\teng\tEnglish\tGB\n");
		Files.writeString(new File(dbp4, "bibles.tsv").toPath(), "ENGGFM\teng\tEnglish Gospel Films\tGospel Films\tENGGFMN2DV\tvideo_stream\n");
		// The two mp4 files become the two gospel-film clips checked later; only the first has a
		// jpg beside it.
		Files.write(new File(films, "JHN_001_1-18.mp4").toPath(), new byte[] { 0, 0, 0, 24 });
		ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", new File(films, "JHN_001_1-18.jpg"));
		Files.write(new File(films, "JHN_001_19-19.mp4").toPath(), new byte[] { 0, 0, 0, 24 });
		// The addresses below use the port the server reports rather than a fixed one.
		mServer = StandInServer.start(0, data, false);
		String address = "http://127.0.0.1:" + mServer.getAddress().getPort();
		System.setProperty("arclight.api.url", address + "/arclight");
		System.setProperty("dbp4.api.url", address + "/dbp4/");
	}

	@After
	public void tearDown() {
		// stop(0) closes the server without waiting for open exchanges to finish.
		mServer.stop(0);
		System.clearProperty("arclight.api.url");
		System.clearProperty("dbp4.api.url");
		System.setProperty("user.home", mUserHome);
	}

	/**
	 * Re-declares loadApp and getAppChecker as public, each only calling super, so the test can
	 * call them.
	 */
	private static class Core extends ScriptureAppBuilderCore {
		Core() {
			super(new SabSettings(), false);
		}

		@Override
		public AppDefinition loadApp(String appDefFilename) {
			return super.loadApp(appDefFilename);
		}

		@Override
		public AppChecker getAppChecker() {
			return super.getAppChecker();
		}
	}

	@Test
	public void filmClipsAndGospelFilmClipsAreFound() throws Exception {
		File book = tmp.newFile("jhn.sfm");
		Files.write(book.toPath(), "\\id JHN\n\\h John\n\\c 1\n\\p\n\\v 1 In the beginning was the Word.\n"
				.getBytes(StandardCharsets.UTF_8));
		ScriptureAppBuilder.main(new String[] { "-new", "-n", "Video App", "-p", "org.test.video", "-b", book.getPath() });
		Core core = new Core();
		AppLibrary library = (AppLibrary)core.loadApp(new File(System.getProperty("user.home"),
				"App Builder/Scripture Apps/App Projects/Video App/Video App.appDef").getPath());
		CommonReaderSettings settings = (CommonReaderSettings)core.getSettings();

		ArclightVideoManager arclight = new ArclightVideoManager(library, settings);
		ArclightLanguages languages = arclight.getLanguagesForCountry("gb");
		assertEquals(1, languages.size());
		ArclightLanguage english = languages.get(0);
		assertEquals("529", english.getLanguageId());
		Videos clips = arclight.getJesusFilmVideoClipsForLanguage(english, "C01", "en");
		assertEquals(61, clips.size());
		Video first = clips.get(0);
		assertEquals("VJF_ENG_01", first.getId());
		assertEquals("The Birth of John Foretold", first.getTitle());
		// The refId joins the language id into the title id, so 1_jf6101-0-0 with 529 gives
		// 1_529-jf6101-0-0; apiSessionId must be followed by a value, not directly by the next &.
		assertTrue(first.getOnlineVideoUrl(), first.getOnlineVideoUrl().contains("refId=1_529-jf6101-0-0&apiSessionId=")
				&& !first.getOnlineVideoUrl().contains("apiSessionId=&"));

		GospelFilmsVideoManager gospelFilms = new GospelFilmsVideoManager(library, settings, "any-key");
		GospelFilmLanguages filmLanguages = gospelFilms.fetchLanguagesForCountry("GB");
		GospelFilmLanguage filmLanguage = filmLanguages.get(0);
		List<GospelFilm> found = gospelFilms.getFilmsForLanguage(filmLanguage);
		assertEquals("ENGGFMN2DV", found.get(0).getFilesetId());
		// The films found are added to the language before its clips are asked for.
		filmLanguage.getFilms().addAll(found);
		Videos filmClips = gospelFilms.getVideoClipsForLanguage(filmLanguage, "C01", "en", null);
		assertEquals(2, filmClips.size());
		// The stream address is the server's files path for the fileset and file name, followed by
		// v=4 and the key given to the manager.
		assertTrue(filmClips.get(0).getOnlineVideoUrl().endsWith("/dbp4/files/ENGGFMN2DV/JHN_001_1-18.mp4?v=4&key=any-key"));
		// The file JHN_001_1-18 in collection C01 is placed at JHN 1:1.
		assertEquals("C01|JHN 1:1", filmClips.get(0).getPlacements().get(0).getReference());

		// Added as the wizard adds them, every clip has its thumbnail (the film's stills of the
		// program folder, the server's thumbnail, the program folder's credits still): the
		// build's video checks pass.
		library.getVideos().addAll(clips);
		library.getVideos().addAll(filmClips);
		// Closing without saving restores the videos as last saved, placement captions included.
		filmClips.get(0).getPlacements().get(0).setCaption("The Word");
		library.getVideos().saveState();
		library.getVideos().restoreState();
		// The gospel-film clips follow the 61 clips added first, so index clips.size() is the
		// first of them, and the caption set before saveState must survive restoreState.
		assertEquals("The Word", library.getVideos().get(clips.size()).getPlacements().get(0).getCaption());
		AppChecker checker = core.getAppChecker();
		checker.setAppDefinition(library);
		BuildWarnings warnings = new BuildWarnings();
		checker.buildActionsRequiredList(AppPlatform.ANDROID, warnings);
		// The failure message lists every warning text, so a failure shows which checks fired.
		assertTrue(warnings.stream().map(w -> w.getMessage()).toList().toString(), !warnings.hasWarning(80) && !warnings.hasWarning(81) && !warnings.hasWarning(82));

		// A refused key gives no languages (the window shows the manager's server-error warning).
		GospelFilmsVideoManager refused = new GospelFilmsVideoManager(library, settings, "");
		// Keeps the refused request from raising its warning during the test; the fetch then
		// returns null.
		refused.setShowWarnings(false);
		assertNull(refused.fetchLanguagesForCountry("GB"));
	}
}

/*
 * Runs chapter audio download twice against a local StandInServer holding one language, one audio
 * Bible and one chapter file. The first run calls FcbhAudioManager directly and saves the project.
 * The second runs ScriptureAppBuilder.main with -audio-download-missing-assets-key, after the
 * chapter is deleted from the project and renamed on the server. setUp points user.home and
 * dbp4.api.url at temporary data, and tearDown restores both.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * With dbp4.api.url pointing at the stand-in server, the Add Audio wizard's manager (which
 * gives DBP4 no address) finds the language and its audio Bible and downloads a chapter into the
 * project; later -audio-download-missing-assets-key fetches the missing chapter under the name the
 * server now gives and the saved project names it.
 */
public class FcbhAudioStandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private HttpServer mServer;
	private File mFileset;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File data = tmp.newFolder("standin");
		File dbp4 = new File(data, "dbp4");
		// The fileset folder is kept in a field so the test can later rename the chapter file the
		// server offers.
		mFileset = new File(dbp4, "audio/ENGESVN2DA");
		mFileset.mkdirs();
		Files.writeString(new File(dbp4, "keys.txt").toPath(), "good-key\n");
		// One language, eng, with a numeric id, English name and country.
		Files.writeString(new File(dbp4, "languages.tsv").toPath(), "6414\teng\tEnglish\tGB\n");
		// Links Bible ENGESV to language eng and to fileset ENGESVN2DA, whose folder is created
		// above.
		Files.writeString(new File(dbp4, "bibles.tsv").toPath(), "ENGESV\teng\tEnglish Standard Version\tESV\tENGESVN2DA\taudio_drama\n");
		// A four-byte file beginning with the ID3 tag marker serves as chapter 1 of John.
		Files.write(new File(mFileset, "ENGESVN2DA_JHN_001.mp3").toPath(), new byte[] { 'I', 'D', '3', 1 });
		mServer = StandInServer.start(0, data, false);
		System.setProperty("dbp4.api.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/dbp4/");
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		System.clearProperty("dbp4.api.url");
		System.setProperty("user.home", mUserHome);
	}

	private static class Core extends ScriptureAppBuilderCore {
		Core() {
			super(new SabSettings(), false);
		}

		@Override
		public AppDefinition loadApp(String appDefFilename) {
			return super.loadApp(appDefFilename);
		}
	}

	@Test
	public void chapterAudioIsDownloadedIntoTheProject() throws Exception {
		File book = tmp.newFile("jhn.sfm");
		// The book has a single chapter, so only John 1 has audio to fetch.
		Files.write(book.toPath(), "\\id JHN\n\\h John\n\\c 1\n\\p\n\\v 1 In the beginning was the Word.\n"
				.getBytes(StandardCharsets.UTF_8));
		ScriptureAppBuilder.main(new String[] { "-new", "-n", "Audio App", "-p", "org.test.audio",
				"-b", book.getPath() });
		File project = new File(System.getProperty("user.home"), "App Builder/Scripture Apps/App Projects/Audio App");
		File appDef = new File(project, "Audio App.appDef");

		Core core = new Core();
		AppLibrary library = (AppLibrary)core.loadApp(appDef.getPath());
		// A key missing from keys.txt makes the language lookup return null.
		assertEquals(null, new FcbhAudioManager(library, core.getSettings(), "bad-key").getLanguageForLanguageCode("eng"));
		FcbhAudioManager manager = new FcbhAudioManager(library, core.getSettings(), "good-key");
		FcbhAudioLanguage language = manager.getLanguageForLanguageCode("eng");
		List<FcbhAudioBible> bibles = manager.getAudioBiblesForLanguage(language);
		assertEquals(1, bibles.size());
		AddAudioFromFcbhInfo info = new AddAudioFromFcbhInfo();
		info.setLibrary(library);
		info.setBookCollection(library.getFirstBookCollection());
		info.setApiKey("good-key");
		info.setAudioBible(bibles.get(0));
		info.setDownloadAudioFiles(true);
		info.setAudioSourceType(AudioSourceType.ASSETS);
		// downloadAudio returns the number of chapters fetched, 1 here; the progress callback
		// ignores updates and reports no cancellation.
		assertEquals(1, manager.downloadAudio(info, new FcbhAudioDownloadProgress() {
			public void onProgress(String message, int completedCount, int totalCount) {
			}
			public boolean isCancelled() {
				return false;
			}
		}));
		// Saving writes the appDef, which must then name the downloaded file.
		core.saveApp(library);
		File audioDir = new File(project, "Audio App_data/audio");
		assertTrue(new File(audioDir, "ENGESVN2DA_JHN_001.mp3").isFile());
		assertTrue(Files.readString(appDef.toPath()).contains("ENGESVN2DA_JHN_001.mp3"));

		// The chapter's file is gone from the project, and the server now names it otherwise.
		new File(audioDir, "ENGESVN2DA_JHN_001.mp3").delete();
		// After renaming, the server offers the chapter only under a new name, so the command-line
		// run must download it and record that new name in the saved appDef.
		new File(mFileset, "ENGESVN2DA_JHN_001.mp3").renameTo(new File(mFileset, "ENGESVN2DA_2024_JHN_001.mp3"));
		// -load finds the project by name under the temporary home.
		ScriptureAppBuilder.main(new String[] { "-load", "Audio App",
				"-audio-download-missing-assets-key", "good-key" });
		assertTrue(new File(audioDir, "ENGESVN2DA_2024_JHN_001.mp3").isFile());
		assertTrue(Files.readString(appDef.toPath()).contains("ENGESVN2DA_2024_JHN_001.mp3"));
	}
}

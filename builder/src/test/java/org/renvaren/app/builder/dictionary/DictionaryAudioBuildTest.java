/*
 * Builds a dictionary app end to end through DictionaryAppBuilder.main in two runs, -new with a
 * LIFT lexicon and then -load -build, and checks the audio files in the generated Android
 * project's assets. setUp points user.home at a temporary folder, so the project lands in the
 * test's own App Builder folder, and tearDown puts the old value back. The saved .appDef is edited
 * between the two runs, so the order create, edit, build is required.
 */
package org.renvaren.app.builder.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;

/**
 * A dictionary from a LIFT lexicon whose entries have audio forms: -build puts the clips
 * and the play buttons of the colour themes into the app's assets.
 */
public class DictionaryAudioBuildTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * user.home as it was before the test, restored in tearDown so later tests in the same JVM see
	 * the real home again.
	 */
	private String mUserHome;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	@Test
	public void buildHoldsTheClipsAndTheirButtons() throws Exception {
		File inputs = tmp.newFolder("inputs");
		File audio = new File(inputs, "audio");
		audio.mkdir();
		// The clip's exact bytes are kept so the asset can be compared byte for byte; any
		// re-encoding or truncation by the build fails the assertion.
		byte[] clip = "ID3 a clip".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(audio, "mola.mp3").toPath(), clip);
		File lift = new File(inputs, "words.lift");
		// The entry's second lexical-unit form, in the writing system tagged kol-Zxxx-x-audio,
		// names mola.mp3 from the audio folder, so the build has one audio form to carry into the
		// assets.
		Files.write(lift.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lift version=\"0.13\">\n"
				+ "<entry id=\"mola_1\" guid=\"6b1c2a00-0000-4000-8000-00000000a001\"><lexical-unit>"
				+ "<form lang=\"kol\"><text>mola</text></form><form lang=\"kol-Zxxx-x-audio\"><text>mola.mp3</text></form>"
				+ "</lexical-unit><sense id=\"s1\"><gloss lang=\"en\"><text>river</text></gloss></sense></entry>\n</lift>\n")
				.getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Audio Dict", "-p", "org.test.audiodict",
				"-lexicon", lift.getPath()));
		args.addAll(BuildTestInputs.createArgs(inputs));
		DictionaryAppBuilder.main(args.toArray(new String[0]));

		// data compression off: the native library is not on these machines
		File appDefFile = new File(System.getProperty("user.home"),
				"App Builder/Dictionary Apps/App Projects/Audio Dict/Audio Dict.appDef");
		String appDef = new String(Files.readAllBytes(appDefFile.toPath()), StandardCharsets.UTF_8);
		// The compression element goes right after the closing app-name tag; if that tag were
		// absent, replace would change nothing and the build would run with the settings as
		// created.
		Files.write(appDefFile.toPath(), appDef.replace("</app-name>", "</app-name><compression enabled=\"false\"/>")
				.getBytes(StandardCharsets.UTF_8));
		args = new ArrayList<>(Arrays.asList("-load", "Audio Dict", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		DictionaryAppBuilder.main(args.toArray(new String[0]));

		File project = BuildTestInputs.findAndroidProject(inputs);
		assertNotNull(project);
		File assets = new File(project, "assets");
		assertArrayEquals(clip, Files.readAllBytes(new File(assets, "mola.mp3").toPath()));
		// Each of the three themes needs a non-empty 72x72 button; File.length returns 0 for a
		// missing file, so an absent image also fails.
		for (String theme : new String[] { "black", "white", "sepia" })
			assertTrue(theme, new File(assets, "audio_" + theme + "_72x72.png").length() > 0);
	}
}

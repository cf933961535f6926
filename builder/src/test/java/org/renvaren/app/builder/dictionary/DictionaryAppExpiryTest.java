/*
 * Builds a dictionary app whose appDef has been edited to expire on a past date, then reads the
 * built app's encrypted Config and expiry message back. The project is created from the small.lift
 * resource beside this class and built with -load -build, both through
 * DictionaryAppBuilderCommandLine.run with folder arguments from BuildTestInputs. Between the two
 * runs the appDef is rewritten by plain string replacement, and the expiry message file is written
 * into the project's about folder.
 */
package org.renvaren.app.builder.dictionary;

import static org.junit.Assert.assertEquals;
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
import org.renvaren.app.builder.common.utils.Encryption;

/**
 * App Settings > Security > Expiry: a project given an expiry date that has passed is built
 * (-load -build), and the app's config carries the date and the message the app shows on expiry.
 */
public class DictionaryAppExpiryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void buildCarriesAPastExpiryDate() throws Exception {
		File inputs = tmp.newFolder("inputs");
		// small.lift is loaded from this class's package on the test classpath.
		String lift = new File(getClass().getResource("small.lift").toURI()).getPath();
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Old Dict", "-p", "org.example.olddict",
				"-lexicon", lift));
		args.addAll(BuildTestInputs.createArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		// Security > Expiry: expiry date 2020-01-01, show the message and exit; the app data kept
		// uncompressed as in DictionaryAppBuilderCommandLineTest.
		File project = new File(System.getProperty("user.home"), "App Builder/Dictionary Apps/App Projects/Old Dict");
		File appDefFile = new File(project, "Old Dict.appDef");
		String appDef = read(appDefFile);
		// The replacements below rely on this default expiry tag; checking it first keeps a
		// changed default from making replace do nothing unnoticed.
		assertTrue(appDef.contains("<expiry type=\"none\">"));
		// Compression is switched off by an element inserted before <about, and the expiry opening
		// tag becomes the date type with an expiry-date child, leaving the element's original
		// closing tag in place.
		write(appDefFile, appDef.replace("<about ", "<compression enabled=\"false\"/>\n    <about ")
				.replace("<expiry type=\"none\">",
						"<expiry type=\"date\" stop-on-expiry=\"true\">\n        <expiry-date value=\"2020-01-01\"/>"));
		// The message text the app shows on expiry, placed in the project's about folder.
		write(new File(project, "Old Dict_data/about/expiry.txt"), "This app has expired.");

		args = new ArrayList<>(Arrays.asList("-load", "Old Dict", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		File assets = new File(BuildTestInputs.findAndroidProject(inputs), "assets");
		// the apps read their config and its expiry message with this key
		Encryption encryption = new Encryption("ENCRYPTION_KEY_PLACEHOLDER");
		// The Config asset is trimmed before decrypting so whitespace around the stored text does
		// not reach decrypt.
		String config = encryption.decrypt(read(new File(assets, "Config")).trim());
		assertTrue(config.contains("<expiry type=\"date\" stop-on-expiry=\"true\">"));
		assertTrue(config.contains("<expiry-date value=\"2020-01-01\"/>"));
		// (?s) lets . span newlines, and the lazy groups take the first <filename> after the
		// expiry element: "...<expiry ...><filename>x</filename>..." becomes "x". With no match
		// the whole config comes back unchanged and the file lookup fails.
		String filename = config.replaceAll("(?s).*<expiry .*?<filename>(.*?)</filename>.*", "$1");
		// The asset named in the config is decrypted with the same key and must hold the message
		// written into the project.
		assertEquals("This app has expired.", encryption.decrypt(read(new File(assets, filename)).trim()).trim());
	}
}

/*
 * Creates a scripture project from one USFM book under a temporary user.home, sets its
 * writing-system code, then runs the modern PWA build. It checks index.html in the output folder
 * for the app title and the book's data file for its verse text. Each builder run is a separate
 * call to main with command-line options.
 */
package org.renvaren.app.builder.common.reader;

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
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;

/**
 * The web app built from a scripture project (-build-modern-pwa) with the program folder's PWA
 * source (pwa/src), through npm (node and npm from the PATH).
 */
public class ScripturePwaBuildTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so tearDown can put the real home directory back for later tests in the same JVM.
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
	public void webAppIsBuiltIntoPwaOutput() throws Exception {
		File inputs = tmp.newFolder("inputs");
		File book = new File(inputs, "mrk.usfm");
		Files.write(book.toPath(), "\\id MRK\n\\h Mark\n\\c 1\n\\p\n\\v 1 The beginning of the gospel.\n"
				.getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Web App", "-p", "org.test.web",
				"-b", book.getPath(), "-f", "DejaVu Sans Condensed"));
		args.addAll(BuildTestInputs.createArgs(inputs));
		ScriptureAppBuilder.main(args.toArray(new String[0]));
		// the web app needs the collection's language tag, which -new leaves blank
		File appDef = new File(System.getProperty("user.home"), "App Builder/Scripture Apps/App Projects/Web App/Web App.appDef");
		// The replace matches only an empty code attribute written exactly this way; otherwise the
		// file is written back unchanged.
		Files.write(appDef.toPath(), new String(Files.readAllBytes(appDef.toPath()), StandardCharsets.UTF_8)
				.replace("<writing-system code=\"\"", "<writing-system code=\"en\"").getBytes(StandardCharsets.UTF_8));

		// -fp gives the build folder inside inputs as a key=path pair.
		ScriptureAppBuilder.main(new String[] { "-load", "Web App", "-build-modern-pwa",
				"-fp", "build=" + new File(inputs, "build").getPath() });

		// Output is grouped by the package name given with -p.
		File output = new File(System.getProperty("user.home"), "App Builder/Scripture Apps/PWA Output/org.test.web");
		String index = new String(Files.readAllBytes(new File(output, "index.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(index, index.contains("<title>Web App</title>"));
		// The one Mark book is expected at data/books/C01/mrk-001.sfm, and its verse text must
		// come through unchanged.
		assertTrue(new String(Files.readAllBytes(new File(output, "data/books/C01/mrk-001.sfm").toPath()),
				StandardCharsets.UTF_8).contains("The beginning of the gospel."));
	}
}

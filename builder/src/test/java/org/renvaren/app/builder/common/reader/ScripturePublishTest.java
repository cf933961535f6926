/*
 * Creates a one-book scripture project with ScriptureAppBuilder.main under a temporary home
 * folder, then checks its publishing outputs. setUp writes a short USFM file for John with one
 * verse and passes it together with a font and the extra arguments that BuildTestInputs makes for
 * the inputs folder. The EPUB tests load the project and call BookManager.exportBookToEpub
 * directly, then look in the Epub Output folder. The web app test runs main again with -load and
 * reads what is written under the given pwa-repo folder. The verse text is what the tests look for
 * in the book output.
 */
package org.renvaren.app.builder.common.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Publishing a scripture project made with -new: the EPUB of a book (the book's "Export to EPUB")
 * and the web app's data (-build-modern-pwa-data-files into the PWA developer folder).
 */
public class ScripturePublishTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private File mInputs;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		// This is set before main runs, so the project and every later path from getAppsDir
		// resolve inside the temporary folder.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		mInputs = tmp.newFolder("inputs");
		File book = new File(mInputs, "jhn.usfm");
		Files.write(book.toPath(), ("\\id JHN\n\\h John\n\\mt John\n\\c 1\n\\p\n\\v 1 In the beginning was the Word.\n")
				.getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Pub App", "-p", "org.test.pub",
				"-b", book.getPath(), "-f", "DejaVu Sans Condensed"));
		args.addAll(BuildTestInputs.createArgs(mInputs));
		ScriptureAppBuilder.main(args.toArray(new String[0]));
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	private static File getAppsDir() {
		return new File(System.getProperty("user.home"), "App Builder/Scripture Apps");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String read(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		// The entry name is the failure message, so a missing entry names itself; the entry is
		// read whole as UTF-8.
		assertNotNull(name, entry);
		return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void bookExportsToEpub() throws Exception {
		ScriptureAppBuilderCore core = new ScriptureAppBuilderCore(new SabSettings(), false);
		AppLibrary library = (AppLibrary) core.loadApp(
				new File(getAppsDir(), "App Projects/Pub App/Pub App.appDef").getPath());
		BookManager.exportBookToEpub(library, library.getBookCollections().get(0).getBook("JHN"),
				core.getCommonReaderSettings());

		// listFiles gives null when the folder was never made, and the next assertion turns that
		// into a failure.
		File[] epubs = new File(getAppsDir(), "Epub Output").listFiles((dir, name) -> name.endsWith(".epub"));
		assertNotNull(epubs);
		assertEquals(1, epubs.length);
		try (ZipFile zip = new ZipFile(epubs[0])) {
			assertEquals("application/epub+zip", read(zip, "mimetype"));
			// In the EPUB container format, the full-path attribute of container.xml names the
			// package file, and that file must list XHTML content.
			Matcher opf = Pattern.compile("full-path=\"([^\"]+)\"").matcher(read(zip, "META-INF/container.xml"));
			assertTrue(opf.find());
			assertTrue(read(zip, opf.group(1)).contains("application/xhtml+xml"));
			boolean hasVerse = false;
			for (ZipEntry entry : Collections.list(zip.entries())) {
				// The && skips reading entries that are not .xhtml; one entry holding the verse is
				// enough.
				hasVerse |= entry.getName().endsWith(".xhtml") && read(zip, entry.getName()).contains("In the beginning was the Word.");
			}
			assertTrue(hasVerse);
		}
	}

	/** A file standing where the EPUB folder goes: the export fails rather than passing as made. */
	@Test(expected = UncheckedIOException.class)
	public void epubExportFailsWhenItsFileCannotBeWritten() throws Exception {
		ScriptureAppBuilderCore core = new ScriptureAppBuilderCore(new SabSettings(), false);
		AppLibrary library = (AppLibrary) core.loadApp(
				new File(getAppsDir(), "App Projects/Pub App/Pub App.appDef").getPath());
		// The file is written after loadApp, so loading is unaffected and only the export runs
		// into it.
		Files.write(new File(getAppsDir(), "Epub Output").toPath(), new byte[0]);
		BookManager.exportBookToEpub(library, library.getBookCollections().get(0).getBook("JHN"),
				core.getCommonReaderSettings());
	}

	@Test
	public void webAppDataIsWritten() throws Exception {
		// The web app needs the collection's language tag (Book Collection > Writing System), which
		// -new leaves blank.
		File appDefFile = new File(getAppsDir(), "App Projects/Pub App/Pub App.appDef");
		String appDef = read(appDefFile);
		// String.replace changes every empty writing-system code in the file to en, and the file
		// is saved before main reloads the project with -load.
		Files.write(appDefFile.toPath(), appDef.replace("<writing-system code=\"\"", "<writing-system code=\"en\"")
				.getBytes(StandardCharsets.UTF_8));
		File repo = new File(mInputs, "pwa-repo");
		// -fp passes the folder under the name pwa-repo; the folder is not created here, so the
		// data files asserted below come from the build.
		ScriptureAppBuilder.main(new String[] { "-load", "Pub App", "-build-modern-pwa-data-files",
				"-fp", "pwa-repo=" + repo.getPath() });

		File data = new File(repo, "data");
		assertTrue(read(new File(data, "appdef.xml")).contains("<package>org.test.pub</package>"));
		assertTrue(read(new File(data, "manifest.json")).contains("\"name\": \"Pub App\""));
		assertTrue(new File(data, "icons/icon-512.png").isFile());
		// The book is written under the collection folder C01 as jhn-001.sfm and still holds the
		// verse text.
		assertTrue(read(new File(data, "books/C01/jhn-001.sfm")).contains("In the beginning was the Word."));
	}
}

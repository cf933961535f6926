package org.renvaren.app.builder.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * The command line of the scripture builder: a new project from a book file (-new), and the
 * export of a loaded project's collection to HTML (-load -html), and the interface language (-l);
 * books added to a loaded project (-load -b) and a second collection added through the core.
 */
public class ScriptureAppBuilderCommandLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;
	private File mBookFile;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		mBookFile = tmp.newFile("jhn.sfm");
		// John 1 with two verses. The HTML test looks for the text of verse 1.
		Files.write(mBookFile.toPath(), ("\\id JHN\n\\h John\n\\mt John\n\\c 1\n\\p\n"
				+ "\\v 1 In the beginning was the Word.\n\\v 2 The same was in the beginning.\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	private File getAppsDir() {
		return new File(System.getProperty("user.home"), "App Builder/Scripture Apps");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newProjectHoldsTheBook() throws Exception {
		ScriptureAppBuilderCommandLine.run(new String[] { "-new", "-n", "Test App", "-p", "org.test.sab",
				"-b", mBookFile.getPath() });

		File project = new File(getAppsDir(), "App Projects/Test App");
		String appDef = read(new File(project, "Test App.appDef"));
		assertTrue(appDef.contains("<package>org.test.sab</package>"));
		assertTrue(appDef.contains("<book id=\"JHN\""));
		assertTrue(new File(project, "Test App_data/books/C01/jhn.sfm").isFile());
	}

	@Test
	public void collectionExportsToHtml() throws Exception {
		ScriptureAppBuilderCommandLine.run(new String[] { "-new", "-n", "Html App", "-p", "org.test.html",
				"-b", mBookFile.getPath() });
		ScriptureAppBuilderCommandLine.run(new String[] { "-load", "Html App", "-html", "C01" });

		File chapter = new File(getAppsDir(), "HTML Output/org.test.html/01-JHN-001.html");
		assertTrue(read(chapter).contains("In the beginning was the Word."));
	}

	@Test
	public void interfaceLanguageIsSavedUnlessNoSave() throws Exception {
		ScriptureAppBuilderCommandLine.run(new String[] { "-new", "-n", "Lang App", "-p", "org.test.lang",
				"-b", mBookFile.getPath(), "-l", "fr" });
		File appDefFile = new File(getAppsDir(), "App Projects/Lang App/Lang App.appDef");
		assertTrue(read(appDefFile).contains("<translation-mappings default-lang=\"fr\">"));

		// With -no-save the language is applied to this run only, so the file still says fr. The
		// run without it then saves es.
		ScriptureAppBuilderCommandLine.run(new String[] { "-load", "Lang App", "-l", "es", "-no-save" });
		assertTrue(read(appDefFile).contains("<translation-mappings default-lang=\"fr\">"));
		ScriptureAppBuilderCommandLine.run(new String[] { "-load", "Lang App", "-l", "es" });
		assertTrue(read(appDefFile).contains("<translation-mappings default-lang=\"es\">"));
	}

	/** The core, with its project loading open to the test. */
	private static class Core extends ScriptureAppBuilderCore {
		Core() {
			super(new SabSettings(), false);
		}

		@Override
		public AppDefinition loadApp(String appDefFilename) {
			return super.loadApp(appDefFilename);
		}
	}

	private static String bookIds(BookCollection bc) {
		StringBuilder ids = new StringBuilder();
		for (Book book : bc.getBooks()) {
			ids.append(book.getBookId()).append(' ');
		}
		// trim drops the trailing space; a collection without books gives an empty string.
		return ids.toString().trim();
	}

	@Test
	public void booksAndCollectionsAreAddedToALoadedProject() throws Exception {
		File romFile = tmp.newFile("rom.sfm");
		Files.write(romFile.toPath(), "\\id ROM\n\\h Romans\n\\c 1\n\\p\n\\v 1 Paul, a servant.\n"
				.getBytes(StandardCharsets.UTF_8));
		ScriptureAppBuilderCommandLine.run(new String[] { "-new", "-n", "Books App", "-p", "org.test.books",
				"-b", mBookFile.getPath() });
		// Books added with -load -b go to the first collection, after the books it already has,
		// which gives "JHN ROM" below.
		ScriptureAppBuilderCommandLine.run(new String[] { "-load", "Books App", "-b", romFile.getPath() });

		File appDefFile = new File(getAppsDir(), "App Projects/Books App/Books App.appDef");
		Core core = new Core();
		AppLibrary library = (AppLibrary)core.loadApp(appDefFile.getPath());
		assertEquals("JHN ROM", bookIds(library.getFirstBookCollection()));

		// This adds the new collection to the library; its books are then added through
		// BookManager with the same ROM file.
		BookCollection bc = library.addBookCollection();
		new BookManager(library, bc, null, core.getSettings()).addBooksToLibrary(romFile.getPath());
		core.saveApp(library);

		// A new Core reads the saved file again, so these checks see only what saveApp wrote.
		library = (AppLibrary)new Core().loadApp(appDefFile.getPath());
		assertEquals(2, library.getBookCollections().size());
		assertEquals("JHN ROM", bookIds(library.getBookCollections().get(0)));
		assertEquals("ROM", bookIds(library.getBookCollections().get(1)));
		// Book files are kept under books/ in a folder named by collection id, as C01 is for the
		// first one.
		assertTrue(new File(library.getDataDir(), "books/" + bc.getId() + "/rom.sfm").isFile());
	}
}

package org.renvaren.app.builder.reading;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reading builder started with arguments, as its users start it: a new project from a book
 * file (-new), then that project loaded and its collection exported to HTML (-load -html).
 */
public class ReadingAppBuilderCommandLineTest {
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

	@Test
	public void newProjectThenHtmlExport() throws Exception {
		File book = tmp.newFile("mrk.usfm");
		// This is a minimal USFM book: id, header, title, chapter, paragraph and one verse. Each
		// doubled backslash in the Java literal is one backslash in the file.
		Files.write(book.toPath(), "\\id MRK\n\\h Mark\n\\mt Mark\n\\c 1\n\\p\n\\v 1 The beginning of the good news.\n"
				.getBytes(StandardCharsets.UTF_8));

		ReadingAppBuilder.main(new String[] { "-new", "-n", "Read Test", "-p", "org.test.rab", "-b", book.getPath() });
		File apps = new File(System.getProperty("user.home"), "App Builder/Reading Apps");
		File project = new File(apps, "App Projects/Read Test");
		String appDef = read(new File(project, "Read Test.appDef"));
		assertTrue(appDef.contains("type=\"RAB\""));
		assertTrue(appDef.contains("<book id=\"MRK\""));
		assertTrue(new File(project, "Read Test_data/books/C01/mrk.usfm").isFile());

		ReadingAppBuilder.main(new String[] { "-load", "Read Test", "-html", "C01" });
		// The output folder is named by package. The last part of the page name is the chapter,
		// padded to three digits (01-JHN-003 for chapter 3 in the scripture tests).
		assertTrue(read(new File(apps, "HTML Output/org.test.rab/01-MRK-001.html")).contains("The beginning of the good news."));
	}
}

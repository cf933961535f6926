/*
 * Before each test, a JHN.SFM resource is loaded into a fresh library, collection C01 and book.
 * Single chapters are then rendered with DisplayWriter for the APP export type, and the tests
 * check fragments of the HTML. The fields hold this per-test state. html(n) builds a new writer on
 * every call and writes only chapter n, so chapter 1 text must not show up in chapter 2 and the
 * reverse.
 */
package org.renvaren.app.lib.scripture.writer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.parser.sfm.SfmParser;

/** A USFM book parsed as the app loads it and written as the HTML the app shows for a chapter. */
public class DisplayWriterTest {

	/**
	 * Reset by loadBook before every test, so no test sees a book parsed by another.
	 */
	private AppLibrary mLibrary;
	private BookCollection mBc;
	private Book mBook;

	@Before
	public void loadBook() throws IOException {
		mLibrary = new AppLibrary(AppBuilderProgram.SAB);
		mBc = mLibrary.addBookCollection("C01");
		mBook = mBc.addBook("JHN");
		List<String> lines;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("JHN.SFM"), StandardCharsets.UTF_8))) {
			lines = reader.lines().collect(Collectors.toList());
		}
		// The lines are read as UTF-8 and given to SfmParser, which fills mBook with its chapters.
		new SfmParser(mLibrary).loadBookFromStringList(lines, mBook);
	}

	private String html(int chapterNumber) {
		// The chapter is taken from mBook by number, so chapters 1 and 2 must exist in the
		// resource.
		return new DisplayWriter(mLibrary, ExportType.APP).getHtmlForChapter(mBc, mBook, mBook.getChapter(chapterNumber));
	}

	@Test
	public void chapterHtmlHoldsItsHeadingVersesAndFootnote() {
		String html = html(1);
		assertTrue(html, html.contains("<body class=\"single\" dir=\"ltr\""));
		// Spaces in heading text are expected to be written as &nbsp;.
		assertTrue(html, html.contains("<div class=\"s\"><div id=\"s1\">The&nbsp;Word</div></div>"));
		assertTrue(html, html.contains("<div class=\"c-drop\">1</div>"));
		// The footnote caller is expected inside the verse as link F-0 with superscript a, with
		// the note body kept out of the running text.
		assertTrue(html, html.contains("In the beginning was the Word<span class=\"footnote\"><a href=\"F-0\"><sup>a</sup></a></span>, and the Word was with God."));
		assertTrue(html, html.contains("<span class=\"v\">2</span></a><span class=\"vsp\">&nbsp;</span>He was with God in the beginning."));
		// The wedding text belongs to chapter 2 and must not appear on chapter 1's page.
		assertFalse(html, html.contains("wedding"));
		// The footnote's text is kept for the link, shown when the caller is tapped.
		assertTrue(mBook.getChapter(1).getLinks().getFootnoteText(0).contains("Or: message."));
	}

	@Test
	public void eachChapterIsWrittenOnItsOwn() {
		String html = html(2);
		assertTrue(html, html.contains("A&nbsp;Wedding"));
		assertTrue(html, html.contains("<div class=\"c-drop\">2</div>"));
		assertTrue(html, html.contains("On the third day there was a wedding in Cana."));
		assertFalse(html, html.contains("In the beginning"));
	}
}

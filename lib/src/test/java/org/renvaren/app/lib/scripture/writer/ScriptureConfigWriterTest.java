/*
 * Round-trips an AppLibrary through ScriptureConfigWriter and the scripture ConfigParser.
 * sampleLibrary builds collection C01 with a name, canon and feature, and a JHN book with its
 * file, an extra name, a published character for chapter 2 and audio for chapter 1. It also adds a
 * radio station and a two-pane layout item. read parses XML into a fresh builder-mode library. The
 * tests write the builder config, a single collection file, a book-details file parsed into a
 * prepared book, and the app config with assistant and background images, then compare values.
 */
package org.renvaren.app.lib.scripture.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.config.LayoutItemType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Canon;
import org.renvaren.app.lib.scripture.parser.config.ConfigParser;

/** Writing a scripture project's config and reading it back, as the builder saves and opens it. */
public class ScriptureConfigWriterTest {

	/**
	 * Both the written library and each library read back are in app builder mode.
	 */
	private static AppLibrary newLibrary() {
		AppLibrary library = new AppLibrary(AppBuilderProgram.SAB);
		library.setIsAppBuilder(true);
		return library;
	}

	/**
	 * Parse must succeed; its error message becomes the assertion text.
	 */
	private static AppLibrary read(String xml) {
		AppLibrary library = newLibrary();
		ConfigParser parser = new ConfigParser();
		parser.setLibrary(library);
		parser.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertTrue(parser.getErrorMessage(), parser.parse());
		return library;
	}

	private static AppLibrary sampleLibrary() {
		AppLibrary library = newLibrary();
		BookCollection bc = library.addBookCollection("C01");
		bc.getName().addOrModify("en", "Good News");
		Canon canon = new Canon();
		canon.setName("Protestant");
		bc.setCanon(canon);
		bc.getFeatures().addOrModify("show-footnotes", false);
		Book book = bc.addBook("JHN");
		book.setName("John");
		book.setFilename("JHN.SFM");
		book.getAdditionalNames().add("Yohana");
		// The config for chapter 2 is created on demand to hold published character B.
		book.getOrAddChapterConfig(2).setPublishedCharacter("B");
		// addAudio(1) ties the audio to chapter 1, which is how getAudioForChapter(1) finds it
		// again after reading.
		AudioInfo audio = book.addAudio(1);
		audio.getAudioFile().setFilename("JHN-01.mp3");
		audio.setTimingFilename("JHN-01.txt");
		library.getRadioStations().add("r1").setName("Radio One");
		library.getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE).getItems()
				.add(LayoutItemType.MAIN, "C01");
		return library;
	}

	/**
	 * Book-level checks shared by the config and collection-file tests: name, filename, chapter
	 * 2's published character, and chapter 1's audio file and timing file.
	 */
	private static void assertSampleRead(Book book) {
		assertEquals("John", book.getName());
		assertEquals("JHN.SFM", book.getFilename());
		assertEquals("B", book.getChapterConfig(2).getPublishedCharacter());
		AudioInfo audio = book.getAudioForChapter(1);
		assertNotNull(audio);
		assertEquals("JHN-01.mp3", audio.getAudioFile().getFilename());
		assertEquals("JHN-01.txt", audio.getTimingFilename());
	}

	@Test
	public void configIsReadBack() {
		String xml = new ScriptureConfigWriter(sampleLibrary(), "1.0", (feature, isForApp) -> feature)
				.getConfigXml(false, ConfigWriter.FOR_APP_BUILDER);
		AppLibrary copy = read(xml);

		BookCollection bc = copy.getBookCollection("C01");
		assertNotNull(bc);
		assertEquals("Good News", bc.getName().getString("en"));
		assertEquals("Protestant", bc.getCanon().getName());
		// The feature was set as boolean false but is expected back as the string "false".
		assertEquals("false", bc.getFeatures().getValue("show-footnotes"));
		assertEquals("Yohana", bc.getBook("JHN").getAdditionalNames().get(0));
		assertEquals("Radio One", copy.getRadioStations().get(0).getName());
		assertEquals("C01", copy.getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE)
				.getItems().get(0).getBookCollectionId());
		assertSampleRead(bc.getBook("JHN"));
	}

	@Test
	public void bookCollectionFileIsReadBack() {
		AppLibrary library = sampleLibrary();
		// Only collection C01 is written here, and no feature lambda is passed to the writer.
		String xml = new ScriptureConfigWriter(library, "1.0", null)
				.getBookCollectionXml(library.getBookCollection("C01"));
		AppLibrary copy = read(xml);

		assertSampleRead(copy.getBookCollection("C01").getBook("JHN"));
	}

	@Test
	public void bookDetailsFileFillsTheGivenBook() {
		AppLibrary library = sampleLibrary();
		BookCollection bc = library.getBookCollection("C01");
		// Writes the details of one book within collection bc.
		String xml = new ScriptureConfigWriter(library, "1.0", null)
				.getBookDetailsXml(bc, bc.getBook("JHN"), false);

		AppLibrary copy = newLibrary();
		BookCollection copyBc = copy.addBookCollection("C01");
		Book copyBook = copyBc.addBook("JHN");
		ConfigParser parser = new ConfigParser();
		parser.setLibrary(copy);
		// The collection and book are set on the parser before parse, so the chapter and audio
		// details land in copyBook.
		parser.setBookCollection(copyBc);
		parser.setBook(copyBook);
		parser.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertTrue(parser.getErrorMessage(), parser.parse());

		assertEquals("B", copyBook.getChapterConfig(2).getPublishedCharacter());
		assertEquals("JHN-01.mp3", copyBook.getAudioForChapter(1).getAudioFile().getFilename());
	}

	/**
	 * The app's config carries the assistant (provider, task) and the text-on-image backgrounds
	 * under the assets folder the app writer copies them to; both were left out.
	 */
	@Test
	public void appConfigKeepsAssistantAndBackgrounds() {
		AppLibrary library = sampleLibrary();
		// The provider and task are added through the assistant's lists; the read copy must return
		// that provider from getFirstEnabledProvider.
		AIProvider provider = library.getAssistant().getProviders().add(AIProviderService.OPENAI);
		provider.setCustomBaseUrl("http://127.0.0.1:8080/v1");
		provider.setModel("gpt-test");
		AssistantTask task = library.getAssistant().getTasks().add();
		task.setName("Explain");
		task.setPrompt("Explain the verse.");
		// The image is added to the background collection as plain sky.jpg.
		library.getConfig().getImageCollections().getImages("background").add("sky.jpg", 1080, 1080);
		String xml = new ScriptureConfigWriter(library, "1.0", (feature, isForApp) -> feature)
				.getConfigXml(false, ConfigWriter.FOR_APP);

		AppLibrary copy = read(xml);
		AIProvider copyProvider = copy.getAssistant().getFirstEnabledProvider();
		assertNotNull("no provider", copyProvider);
		assertEquals("http://127.0.0.1:8080/v1", copyProvider.getCustomBaseUrl());
		assertEquals("gpt-test", copyProvider.getModel());
		assertEquals("Explain the verse.", copy.getAssistant().getTasks().get(0).getPrompt());
		// The filename is added without a folder but is expected back in the app config with a
		// backgrounds/ prefix.
		assertEquals("backgrounds/sky.jpg",
				copy.getConfig().getImageCollections().getImages("background").get(0).getFilename());
	}
}

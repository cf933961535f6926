/*
 * Builds EPUB files from the books of a book collection. writeEpubDocument loads each book and
 * renders its chapters to XHTML through a DisplayWriter. It registers text, SMIL audio overlays,
 * MP3s, images and fonts as content items on an EpubWriter. It then writes those items into a
 * freshly cleaned temp directory and zips that directory into the output folder. The counters
 * mContentIndex, mBookIndex and mImgIndex are reset for each document and feed every generated id
 * and filename, so all items must be added before prepareContent is called. The public entry
 * points cover one book, a whole collection, a combined selection, or separate per-book files with
 * progress reported to an optional listener.
 */
package org.renvaren.app.builder.common.reader.writer;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.importing.HtmlImportManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writer.epub.EpubContentItem;
import org.renvaren.app.lib.common.writer.epub.EpubMediaType;
import org.renvaren.app.lib.common.writer.epub.EpubSmil;
import org.renvaren.app.lib.common.writer.epub.EpubWriter;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Section;
import org.renvaren.app.lib.scripture.library.Sections;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class EpubFileWriter {

	private AppLibrary mLibrary;
	private Settings mSettings;
	/**
	 * Running number for text items in the current document, shared by the t, s and m ids of one
	 * chapter; for example, 7 gives t007, s007 and m007. Reset to 1 per document and incremented
	 * once per chapter or index page.
	 */
	private int mContentIndex;
	/**
	 * One-based position of the current book within its collection, used as the two-digit filename
	 * prefix so that text files sort in collection order.
	 */
	private int mBookIndex;
	/**
	 * Image counter that continues across all chapters and books of one document, so image ids
	 * stay unique within it.
	 */
	private int mImgIndex;
	/**
	 * When null, progress updates are silently dropped by updateProgress.
	 */
	private EpubProgressListener mProgressListener;

	public EpubFileWriter(AppLibrary library, Settings settings) {
		mLibrary = library;
		mSettings = settings;
	}

	/**
	 * Falls back to the APK output directory when no EPUB directory is configured.
	 */
	public String getOutputDir() {
		String outputDir = getSettings().getBuildEnv().getEpubOutputDir();
		if (StringUtils.isBlank(outputDir)) {
			outputDir = getSettings().getBuildEnv().getApkOutputDir();
		}
		return outputDir;
	}

	/**
	 * When isMultipleBooks is true, book stays null, so the cover, language and stylesheet come
	 * from the collection. Otherwise they come from the first listed book, or from the
	 * collection's first book if the list is empty.
	 */
	private void writeEpubDocument(BookCollection bc, List<Book> books, String title,
			boolean isMultipleBooks) {
		DisplayWriter writer = getDisplayWriter(bc);
		Book book = null;
		String coverFilename;
		if (isMultipleBooks) {
			coverFilename = bc.getEpubSettings().getCoverImageFilename();
		} else {
			book = !books.isEmpty() ? books.get(0) : bc.getFirstBook();
			coverFilename = book.getEpubSettings().getCoverImageFilename();
		}
		// A blank or missing cover path is replaced by cover.jpg in the images directory; the
		// image's width and height are then read from whichever file was chosen.
		if (StringUtils.isBlank(coverFilename) || !FileUtils.fileExists(coverFilename)) {
			coverFilename = FileUtils.fileSep(getSettings().getImagesDir(),
					"cover.jpg");
		}

		EpubWriter epubWriter = new EpubWriter();
		epubWriter.setTitle(title);
		epubWriter.setLangCode(getEpubLanguageCode(bc, book));
		epubWriter.setStylesheetCss(writer.getStylesheetCss(bc, book, ""));
		epubWriter.setCoverImageFilename(coverFilename);
		Dimension coverDim = FileUtils.getImageDimension(epubWriter.getCoverImageFilename());
		epubWriter.setCoverImageWidth(coverDim.width);
		epubWriter.setCoverImageHeight(coverDim.height);
		epubWriter.setStylesheetFilename("stylesheet.css");
		// The temp directory is keyed by package name and cleaned before use, so files from an
		// earlier run are never zipped into this document.
		String tempDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(),
				FileUtils.fileSep("epub", getLibrary().getPackageName()));
		FileUtils.makeDirectories(tempDir);
		FileUtils.cleanDirectory(tempDir);
		mContentIndex = 1;
		mBookIndex = 1;
		mImgIndex = 1;
		for (Book bk : books) {
			// The prefix comes from the book's position in the collection, not in the list. A
			// collection index of 2 gives mBookIndex 3 and prefix 03, even when that book is
			// exported alone.
			mBookIndex = bc.getBookIndex(bk.getBookId()) + 1;
			addBook(writer, epubWriter, bc, bk);
		}
		// Fonts are registered after all books, and prepareContent runs only once every item has
		// been added.
		addFonts(epubWriter);
		epubWriter.prepareContent();

		// Each item is written from its generated content or copied from its source file; an item
		// with neither only gets its directory created.
		for (EpubContentItem contentItem : epubWriter.getContentItems()) {
			String targetFilename = FileUtils.fileSep(tempDir, contentItem.getParentDir(),
					FileUtils.normalizePath(contentItem.getFilename()));
			FileUtils.makeDirectories(FileUtils.filePath(targetFilename));
			if (contentItem.hasContent()) {
				FileUtils.writeToFile(contentItem.getContent(), targetFilename);
			} else if (contentItem.hasFileToCopy()) {
				FileUtils.copy(contentItem.getFileToCopy(), targetFilename);
			}
		}
		// The title becomes the file name, so an existing EPUB with the same title in the output
		// directory is replaced.
		String epubFilename = epubWriter.getTitle() + ".epub";
		String outputDir = getOutputDir();
		FileUtils.makeDirectories(outputDir);
		String destFilename = FileUtils.fileSep(outputDir, epubFilename);
		zipToCreateEpubDocument(epubWriter, tempDir, destFilename);
	}

	/**
	 * Chapter XHTML is placed in the Text folder, so the stylesheet link steps up one level to
	 * stylesheet.css.
	 */
	private DisplayWriter getDisplayWriter(BookCollection bc) {
		DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.EPUB);
		writer.setJavaScriptInHead(false);
		writer.setStylesheetFilename("../stylesheet.css");
		writer.setEpubBooks(bc.getBooks());

		// Parse the glossary
		Book glossaryBook = bc.getGlossaryBook();
		// The glossary book is loaded first because parseGlossary reads its content for use while
		// rendering chapters.
		if (glossaryBook != null) {
			BookManager bm = new BookManager(getLibrary(), getSettings());
			bm.loadBookIfNotAlready(bc, glossaryBook);
			writer.parseGlossary(bc, glossaryBook);
		}

		return writer;
	}

	private void zipToCreateEpubDocument(EpubWriter epubWriter, String inputFolder,
			String destFilename) {
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(destFilename);
			ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
			// The mimetype file must be the first file in the .epub zip file.
			File inputF = new File(FileUtils.fileSep(inputFolder, "mimetype"));
			// Stored rather than deflated through zipStoredFile; META-INF and the publication
			// folder follow, in that order.
			zipStoredFile(inputF, zipOutputStream);
			File folder1 = new File(FileUtils.fileSep(inputFolder, "META-INF"));
			ZipUtils.zipFolder(zipOutputStream, folder1);
			File folder2 = new File(FileUtils.fileSep(inputFolder, epubWriter.getPubDir()));
			ZipUtils.zipFolder(zipOutputStream, folder2);
			// Closing writes the zip's central directory and also closes the underlying file
			// stream.
			zipOutputStream.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * ZipOutputStream rejects a STORED entry unless size, compressed size and CRC are all set
	 * before putNextEntry. The file is therefore read fully into memory first to compute them.
	 */
	private void zipStoredFile(File inputFile, ZipOutputStream zipOutputStream) throws IOException {
		// Calculate the CRC
		byte[] bytes = Files.readAllBytes(Paths.get(inputFile.getAbsolutePath()));
		CRC32 crc = new CRC32();
		crc.update(bytes);

		// Create the ZipEntry
		ZipEntry zipEntry = new ZipEntry(inputFile.getName());
		zipEntry.setMethod(ZipEntry.STORED);
		zipEntry.setSize(bytes.length);
		zipEntry.setCompressedSize(bytes.length);
		zipEntry.setCrc(crc.getValue());

		// Write the ZipEntry and the original file data to the
		// ZipOutputStream
		zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.write(bytes);

		// Finish the current zip entry
		zipOutputStream.closeEntry();
	}

	/**
	 * A one-book list with isMultipleBooks false, so the cover and language are taken from this
	 * book.
	 */
	public void writeEpubDocumentForBook(Book book) {
		BookCollection bc = getLibrary().getBookCollectionFromBook(book);
		List<Book> books = new ArrayList<Book>();
		books.add(book);
		writeEpubDocument(bc, books, getLibrary().getAppName() + " - " + book.getName(), false);
	}

	public void writeEpubDocumentForBookCollection(BookCollection bc) {
		writeEpubDocument(bc, bc.getBooks(), getLibrary().getAppName(), true);
	}

	public void writeCombinedEpubDocument(BookCollection bc, List<Book> books) {
		// Reports 0 of 1 before the single combined document is written and 1 of 1 after it.
		updateProgress(getString("Epub_Wizard_Progress_Creating_Combined"), 0, 1);
		writeEpubDocument(bc, books, getLibrary().getAppName(), true);
		updateProgress(getString("Epub_Wizard_Progress_Completed"), 1, 1);
	}

	/**
	 * Writes one document per book, with progress before and after each. For three books the
	 * counts go 0/3, 1/3, 1/3, 2/3, 2/3, 3/3.
	 */
	public void writeSeparateEpubDocuments(BookCollection bc, List<Book> books) {
		int totalCount = books.size();
		int completedCount = 0;
		for (Book book : books) {
			updateProgress(StringUtils.format(getString("Epub_Wizard_Progress_Creating_Book"),
					book.getName()), completedCount, totalCount);
			List<Book> bookList = new ArrayList<Book>();
			bookList.add(book);
			writeEpubDocument(bc, bookList, getLibrary().getAppName() + " - " + book.getName(),
					false);
			completedCount++;
			updateProgress(StringUtils.format(getString("Epub_Wizard_Progress_Created_Book"),
					book.getName()), completedCount, totalCount);
		}
	}

	/**
	 * The book is loaded before illustrations are updated and any HTML is produced. The index
	 * page, introduction and chapters are then added in reading order, which is the order their
	 * content ids ascend.
	 */
	private void addBook(DisplayWriter writer, EpubWriter epubWriter, BookCollection bc, Book book) {
		BookManager bm = new BookManager(getLibrary(), getSettings());
		bm.loadBookIfNotAlready(bc, book);
		writer.updateAvailableIllustrations(bc, book);

		// Create a separate chapter for every chapter in the book
		addChapterIndexPage(writer, epubWriter, bc, book);
		if (book.hasIntroduction()) {
			addChapter(writer, epubWriter, bc, book, book.getIntroduction());
		}
		for (Chapter chapter : book.getChapters()) {
			addChapter(writer, epubWriter, bc, book, chapter);
		}
		mBookIndex++;
	}

	/**
	 * Precedence is the book's style language, then the collection's, then the writing-system
	 * code; a blank result becomes "en".
	 */
	private String getEpubLanguageCode(BookCollection bc, Book book) {
		String code = "";
		if (book != null && book.getStylesInfo().hasLanguageCode()) {
			code = book.getStylesInfo().getLanguageCode();
		} else if (bc.getStylesInfo().hasLanguageCode()) {
			code = bc.getStylesInfo().getLanguageCode();
		} else if (bc.getWritingSystem().hasLanguageTag()) {
			code = bc.getWritingSystem().getCode();
		}
		return StringUtils.isNotBlank(code) ? code : "en";
	}

	/**
	 * The audio file reuses the text base name and the SMIL file appends to it. For example,
	 * 03-MRK-001.xhtml gives 03-MRK-001.mp3 and 03-MRK-001.xhtml.smil.
	 */
	private void addChapter(DisplayWriter writer, EpubWriter epubWriter, BookCollection bc,
			Book book, Chapter chapter) {
		String textId = "t" + StringUtils.padWithInitialZeros(mContentIndex, 3);
		String textDir = "Text";
		String textFilename = getChapterTextFilename(book, chapter);
		String smilId = "s" + StringUtils.padWithInitialZeros(mContentIndex, 3);
		String smilFilename = textFilename + ".smil";
		String audioId = "m" + StringUtils.padWithInitialZeros(mContentIndex, 3);
		String audioDir = "Audio";
		String audioFilename = StringUtils.filenameWithoutExt(textFilename) + ".mp3";

		AudioInfo audioInfo = book.getAudioInfo(chapter);
		// Timings are loaded here so that the hasAudioTimings check further down sees them.
		BookManager.loadAudioTimingsForChapter(getLibrary(), chapter, audioInfo);

		String html = writer.getHtmlForChapter(bc, book, chapter);

		String textFilePath = textDir + "/" + textFilename;
		EpubContentItem xHtmlItem = epubWriter.addContent(epubWriter.getPubDir(), textFilePath,
				textId, EpubMediaType.XHTML, html);

		// Each enabled TOC feature pushes later entries one level deeper. With book names on,
		// chapters sit at level 1 and sections at 2; with book names off, chapters sit at 0 and
		// sections at 1.
		int tocLevel = 0;
		if (getEpubFeatures().hasFeature("epub-toc-book-names")) {
			// The book-name entry goes on the introduction, or on the first chapter when there is
			// none. It is skipped when an index page exists, because that page adds the book entry
			// itself.
			if (!hasChapterIndexPage(book)
					&& (chapter.isIntroduction()
			|| (!book.hasIntroduction() && book.getFirstChapter() == chapter))) {
				epubWriter.addTocItem(textFilePath, book.getName(), tocLevel);
			}
			tocLevel++;
		}
		if (getEpubFeatures().hasFeature("epub-toc-chapter-numbers")) {
			if (chapter.isIntroduction()) {
				epubWriter.addTocItem(textFilePath, "Introduction", 1);
			} else {
				epubWriter.addTocItem(textFilePath, "Chapter " + chapter.getChapterNumberAsString(),
						tocLevel);
			}
			tocLevel++;
		}
		if (getEpubFeatures().hasFeature("epub-toc-section-headings")) {
			// Section entries point at fragments s1, s2 and so on, numbered from 1 within each
			// chapter in the order the sections are collected.
			int sIndex = 1;
			Sections sections = new Sections();
			book.addSectionsFromChapter(sections, chapter, false);
			for (Section section : sections) {
				String heading = getSectionTocHeading(writer, section);
				epubWriter.addTocItem(textFilePath + "#s" + sIndex,
						heading, tocLevel);
				sIndex++;
			}
		}

		if (chapter.hasAudioTimings()) {
			Timings timings = chapter.getAudioInfo().getTimings();
			// A relative path from the Text folder up and into the Audio folder.
			String audioFilenamePath = "../" + audioDir + "/" + audioFilename;
			EpubSmil smil = timings.getEpubSmil(textFilename, audioFilenamePath);
			List<String> smilLines = smil.getSmilFileLines();

			// The text item and the audio item both name the same SMIL id as their media overlay.
			xHtmlItem.setMediaOverlay(smilId);
			epubWriter.addContent(epubWriter.getPubDir(), textDir + "/" + smilFilename, smilId,
					EpubMediaType.SMIL_AUDIO_TIMINGS, smilLines);
			EpubContentItem audioItem = epubWriter.addContent(epubWriter.getPubDir(),
					audioDir + "/" + audioFilename, audioId, EpubMediaType.AUDIO_MP3);
			String sourceAudioFilename = CommonReaderFileManager.getFullAudioFilename(
					chapter.getAudioInfo().getAudioFile(), getLibrary().getDataDir());
			audioItem.setFileToCopy(sourceAudioFilename);
			audioItem.setMediaOverlay(smilId);
			int mp3Duration = AudioUtils.getMp3FileDurationInMilliseconds(sourceAudioFilename);
			// The duration is set only when measuring the MP3 yields a positive value.
			if (mp3Duration > 0) {
				audioItem.setAudioDuration(mp3Duration);
			}
		}

		addImages(epubWriter, bc, book, chapter);

		mContentIndex++;
	}

	/**
	 * Inline markup is stripped from the heading. With references enabled, a heading "The Baptism"
	 * with chapter 3 and verses 13-17 becomes "The Baptism (3:13-17)".
	 */
	private String getSectionTocHeading(DisplayWriter writer, Section section) {
		String heading = writer.removeAllInlineMarkup(section.getHeading()).trim();
		if (getEpubFeatures().hasFeature("epub-toc-section-heading-references")) {
			String reference = getSectionReferenceString(section.getReference());
			if (StringUtils.isNotBlank(reference)) {
				heading = heading + " (" + reference + ")";
			}
		}
		return heading;
	}

	private String getSectionReferenceString(Reference reference) {
		String result = "";
		// A null reference or chapter 0 gives an empty string, so no parentheses are appended; a
		// blank verse range gives just the chapter, such as "3".
		if (reference != null && reference.getChapterNumber() > 0) {
			result = Integer.toString(reference.getChapterNumber());
			String verseRange = reference.getVerseRange();
			if (StringUtils.isNotBlank(verseRange)) {
				result += ":" + verseRange;
			}
		}
		return result;
	}

	private Features getEpubFeatures() {
		return mLibrary.getConfig().getEpubFeatures();
	}

	private boolean isAddChapterIndexToBooks() {
		return getEpubFeatures().hasFeature("epub-chapter-index");
	}

	/**
	 * An index page is produced only when the feature is on and the book has at least one chapter.
	 */
	private boolean hasChapterIndexPage(Book book) {
		return isAddChapterIndexToBooks() && !book.getChapters().isEmpty();
	}

	private void addChapterIndexPage(DisplayWriter writer, EpubWriter epubWriter,
			BookCollection bc, Book book) {
		if (hasChapterIndexPage(book)) {
			// The index page consumes one content index, so the book's first chapter takes the
			// next number.
			String textId = "t" + StringUtils.padWithInitialZeros(mContentIndex, 3);
			String textDir = "Text";
			String textFilename = getChapterIndexTextFilename(book);
			String textFilePath = textDir + "/" + textFilename;

			String html = writer.getHtmlForBody(getChapterIndexBodyHtml(bc, book),
					bc, book, null);
			epubWriter.addContent(epubWriter.getPubDir(), textFilePath, textId, EpubMediaType.XHTML,
					html);

			if (getEpubFeatures().hasFeature("epub-toc-book-names")) {
				epubWriter.addTocItem(textFilePath, book.getName(), 0);
			}
			mContentIndex++;
		}
	}

	private String getChapterIndexBodyHtml(BookCollection bc, Book book) {
		StringBuilder html = new StringBuilder();
		// Holds a title block with the escaped book name, a "b" div, then the chapter links.
		html.append("<body class=\"single\">");
		html.append("\r\n<div class=\"mt\"><span class=\"mt\">"
				+ HtmlUtils.escapePlainTextForHtml(book.getName()) + "</span></div>");
		html.append("\r\n<div class=\"b\"></div>");
		html.append(getChapterIndexHtml(bc, book));
		html.append("\r\n</body>");
		return html.toString();
	}

	private String getChapterIndexHtml(BookCollection bc, Book book) {
		StringBuilder html = new StringBuilder();
		if (!book.getChapters().isEmpty()) {
			html.append("\r\n<div class=\"chapter-index\">");
			int chapterIndex = 0;
			for (Chapter chapter : book.getChapters()) {
				// Separators go only between links, never before the first one.
				if (chapterIndex > 0) {
					html.append(" <span class=\"chapter-index-separator\">&#8226;</span> ");
				}
				// A bare filename works as the href because the index page and the chapters share
				// the Text folder.
				String href = getChapterTextFilename(book, chapter);
				html.append("<a href=\"" + HtmlUtils.escapeHtml(href) + "\">");
				html.append(getChapterIndexLinkText(bc, book, chapter));
				html.append("</a>");
				chapterIndex++;
			}
			html.append("</div>\r\n");
		}
		return html.toString();
	}

	private String getChapterIndexLinkText(BookCollection bc, Book book, Chapter chapter) {
		String chapterNumber = chapter.getChapterNumberOrCharacter();
		// A published chapter character is used as is; otherwise the chapter number is converted
		// to the collection's numerals for this book.
		if (!chapter.hasPublishedChapterCharacter()) {
			chapterNumber = bc.convertNumerals(book, chapter.getChapterNumberAsString());
		}
		return "<span class=\"chapter-index-book\">" + getNonBreakingBookName(book) + "</span>"
			+ "&#160;" + HtmlUtils.escapePlainTextForHtml(chapterNumber);
	}

	private String getNonBreakingBookName(Book book) {
		// Escapes the name, then replaces spaces with non-breaking spaces so it does not wrap; "1
		// John" becomes "1&#160;John".
		return HtmlUtils.escapePlainTextForHtml(book.getName()).replace(" ", "&#160;");
	}

	/**
	 * With mBookIndex 3 and book id MRK this gives 03-MRK-index.xhtml.
	 */
	private String getChapterIndexTextFilename(Book book) {
		return StringUtils.padWithInitialZeros(mBookIndex, 2) + "-" + book.getBookId() + "-index"
				+ ".xhtml";
	}

	private String getChapterTextFilename(Book book, Chapter chapter) {
		return StringUtils.padWithInitialZeros(mBookIndex, 2) + "-" + book.getBookId() + "-"
				+ chapter.getChapterNumberAsString(3) + ".xhtml";
	}

	/**
	 * Fonts are placed at the publication root by bare file name with ids f001, f002 and so on.
	 * The counter is local, so it restarts for each document.
	 */
	private void addFonts(EpubWriter epubWriter) {
		int fontIndex = 1;
		for (Font font : getLibrary().getConfig().getFonts()) {
			String id = "f" + StringUtils.padWithInitialZeros(fontIndex, 3);
			String fontFilename = FileUtils.filenameWithoutPath(font.getFilename());
			EpubContentItem fontItem = epubWriter.addContent(epubWriter.getPubDir(), fontFilename, id,
					EpubMediaType.FONT_TTF);
			String sourceFontFilename = FileManager.getFullFontFilename(font, getLibrary().getDataDir());
			fontItem.setFileToCopy(sourceFontFilename);
			fontIndex++;
		}
	}

	/**
	 * Gathers image names from the chapter's links, its chapter image, and local image files found
	 * in its content HTML, then registers each one to be copied.
	 */
	private void addImages(EpubWriter epubWriter, BookCollection bc, Book book, Chapter chapter) {
		List<String> imgFilenames = chapter.getLinks().getImages();
		if (chapter.hasImage()) {
			imgFilenames.add(chapter.getImageFilename());
		}
		if (chapter.hasContentHtml()) {
			HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
			FileInfoList files = new FileInfoList();
			htmlImport.addLocalFilenamesFoundInHtml("", chapter.getContentHtml(), files);
			for (FileInfo file : files) {
				if (file.isImage()) {
					imgFilenames.add(file.getFilename());
				}
			}
		}
		if (!imgFilenames.isEmpty()) {
			String imgDir = "Images/";
			for (String filename : imgFilenames) {
				String filenameNoPath = FileUtils.filenameWithoutPath(filename);
				String srcFilename = CommonReaderFileManager.getFullIllustrationFilename(
						filenameNoPath, bc, book, getLibrary().getDataDir());
				// Image ids are numbered from i001 across the whole document.
				String id = "i" + StringUtils.padWithInitialZeros(mImgIndex, 3);
				String ext = FileUtils.getFilenameExt(filenameNoPath);
				// The media type is chosen by extension, case-insensitively: "png" gives PNG and
				// every other extension is labelled JPEG.
				EpubMediaType mediaType = ext.equalsIgnoreCase("png") ? EpubMediaType.IMAGE_PNG
						: EpubMediaType.IMAGE_JPG;
				EpubContentItem imgItem = epubWriter.addContent(epubWriter.getPubDir(),
						imgDir + filenameNoPath, id, mediaType);
				imgItem.setFileToCopy(srcFilename);
				mImgIndex++;
			}
		}
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	public void setLibrary(AppLibrary library) {
		mLibrary = library;
	}

	public Settings getSettings() {
		return mSettings;
	}

	public void setSettings(Settings settings) {
		mSettings = settings;
	}

	public interface EpubProgressListener {
		void onProgress(String msg, int completedCount, int totalCount);
	}

	public void setProgressListener(EpubProgressListener listener) {
		mProgressListener = listener;
	}

	private void updateProgress(String msg, int completedCount, int totalCount) {
		if (mProgressListener != null) {
			mProgressListener.onProgress(msg, completedCount, totalCount);
		}
	}

	/**
	 * Looks up a localized message by id through the shared StringManager instance.
	 */
	private static String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

}

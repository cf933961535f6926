/*
 * Builds browser pages for fine-tuning audio timings, one HTML file per chapter that has audio
 * with a timing file, plus a shared stylesheet, fonts and script files.
 * writeAudioTimingFineTuningFilesForBooks gathers the chapters' AudioInfo entries and passes them
 * to writeAudioTimingFineTuningFiles, which walks the list in order and writes each page with
 * writeFineTuningHtmlForChapter. The head, styles and inline script come from addFineTuningHead,
 * addFineTuningStyles and addFineTuningScript. The navigation fields carry the previous and next
 * page names from one iteration to the next, so pages must be written in list order. In zip mode,
 * pages are staged in a temporary folder and each book is zipped before the folder is emptied;
 * otherwise everything goes straight into the output folder.
 */
package org.renvaren.app.builder.common.reader.writer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.dialog.finetuning.FineTuningInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

/**
 * Instances hold per-run navigation state in the fields, so one writer should produce one sequence
 * of pages at a time.
 */
public class FineTuningFileWriter {
	
	private final AppLibrary mLibrary;
	private final Settings mSettings;
	/**
	 * Shared by formatSeconds; the "#.##" pattern keeps at most two decimals and drops trailing
	 * zeros.
	 */
	private final DecimalFormat mFormatter;
	/**
	 * Passed unchanged to the navigation bar of every page as the previous-book link.
	 */
	private String mPrevBook = "";
	/**
	 * Bare filename of the page written just before the current one, or empty for the first page
	 * of a new writer; becomes the previous-chapter link.
	 */
	private String mPrevChapter = "";
	/**
	 * Passed unchanged to the navigation bar of every page as the next-book link.
	 */
	private String mNextBook = "";
	/**
	 * Bare filename of the page that will follow the current one, or empty for the last entry;
	 * becomes the next-chapter link.
	 */
	private String mNextChapter = "";
	
	public FineTuningFileWriter(AppLibrary library, Settings settings) {
		mLibrary = library;
		mSettings = settings;
		mFormatter = new DecimalFormat("#.##");
	}
	
	/**
	 * Write the audio timing fine tuning files for the
	 * given book collection and books.
	 * @param bc Book collection to write
	 * @param books List of books in bc to write (will be in order they are placed in list)
	 * @param fineTuningInfo Fine tuning info that determines some of the finer points
	 */
	public void writeAudioTimingFineTuningFilesForBooks(BookCollection bc, List<Book> books,
			FineTuningInfo fineTuningInfo) {
		// Entries are added in the order of the books list and then each book's chapter order,
		// which fixes the page order and the navigation links.
		List<AudioInfo> audioList = new ArrayList<AudioInfo>();
		BookManager bm = new BookManager(getLibrary(), mSettings);
		// The collection's books are loaded before their chapters are inspected here.
		bm.loadAllBooksInCollection(bc);
		for (Book book : books) {
			for (Chapter chapter : book.getChapters()) {
				// Chapters without audio, or whose audio has no timing filename, are left out, so
				// they get no page and are skipped by the navigation links.
				if (chapter.hasAudio() && chapter.getAudioInfo().hasTimingFilename()) {
					audioList.add(chapter.getAudioInfo());
				}
			}
		}
		writeAudioTimingFineTuningFiles(bc, audioList, fineTuningInfo);
	}

	/**
	 * Write the audio timing fine tuning files for the
	 * given book collection and the given list of audio info.
	 * @param bc Book collection to write
	 * @param audioList List of audio file information including timings
	 * @param fineTuningInfo Fine tuning info that determines some of the finer points
	 */
	public void writeAudioTimingFineTuningFiles(BookCollection bc, List<AudioInfo> audioList,
			FineTuningInfo fineTuningInfo) {
		String firstHtmlFilename = "";
		// Final location is the chosen output folder plus a subfolder named after the library's
		// package name.
		String outputFolder = FileUtils.fileSep(fineTuningInfo.getOutputFolder(), getLibrary().getPackageName());
		// Zip mode writes into a temporary staging folder, which zipFiles packs into the output
		// folder and then empties.
		String destDir = (fineTuningInfo.isZip() ? getTempZipDir() : outputFolder);
		FileUtils.makeDirectories(destDir);
		String audioDir = FileUtils.fileSep(destDir, "audio");
		// The audio subfolder is also made for non-local pages, because those pages point at
		// audio/<name> relative to the page.
		if (fineTuningInfo.isCopyAudio() || !fineTuningInfo.isLocal()) {
			FileUtils.makeDirectories(audioDir);
		}
		BookManager bm = new BookManager(getLibrary(), mSettings);
		bm.loadAllBooksInCollection(bc);
		// Entry i is paired with entry i+1 so the current page can link forward before the next
		// page exists.
		for (int i = 0; i < audioList.size(); i++ ) {
			AudioInfo audioInfo = audioList.get(i);
			AudioInfo nextAudioInfo = (i < audioList.size() - 1 ? audioList.get(i + 1) : null);
			Book book = bc.getBookFromAudioInfo(audioInfo);
			Book nextBook = (nextAudioInfo != null ? bc.getBookFromAudioInfo(nextAudioInfo) : null);	
			Chapter chapter = book.getChapter(audioInfo.getChapterNumber());
			Chapter nextChapter = (nextBook != null ? nextBook.getChapter(nextAudioInfo.getChapterNumber()) : null);
			// Computed before the current page is written because its navigation bar needs the
			// following page's name; it is empty when there is no next entry.
			mNextChapter = (nextChapter != null ? getHtmlFilename(bc, nextBook, nextChapter) : "");
			String htmlFilename = writeFineTuningHtmlForChapter(bc, book, chapter, destDir, fineTuningInfo);
			// Keeps the full path of the first page written, which is opened in the browser at the
			// end in non-zip mode.
			if (StringUtils.isBlank(firstHtmlFilename)) {
				firstHtmlFilename = htmlFilename;
			}
			// Stored without the path so the next page links to a sibling file in the same folder.
			mPrevChapter = FileUtils.filenameWithoutPath(htmlFilename);
			if (fineTuningInfo.isCopyAudio()) {
				copyAudioFileToDestDir(audioInfo, audioDir);
			}
			// Books are compared by reference, so a book's zip is made when the next entry belongs
			// to a different Book object and always after the last entry, whose nextBook is null.
			// Entries for one book should be adjacent; otherwise that book is zipped more than
			// once under the same name.
			if (fineTuningInfo.isZip() && book != nextBook) {
				zipFiles(bc, book, outputFolder, destDir);
			}
		}
		// In non-zip mode the stylesheet, fonts and scripts are written once, after all pages,
		// into the same folder.
		if (!fineTuningInfo.isZip()) {
			writeCssForFineTuning(destDir);
			copyFontsToDestDir(destDir);
			copyJsForFineTuningToDestDir(destDir);
			if (StringUtils.isNotBlank(firstHtmlFilename)) {
				FileUtils.viewHtmlFile(firstHtmlFilename);
			}
		} else {
			FileUtils.viewFolder(outputFolder);
		}
	}

	/**
	 * Makes one self-contained archive per book: the supporting files are written into the staging
	 * folder first, so every zip carries its own css, fonts and js next to the pages. Example
	 * name: collection id C01, book at index 0 of the canon and id GEN gives C01-01-GEN.zip.
	 */
	private void zipFiles(BookCollection bc, Book book, String outputFolder, String destDir) {
		writeCssForFineTuning(destDir);
		copyFontsToDestDir(destDir);
		copyJsForFineTuningToDestDir(destDir);
		
		int bookIndex = getBookIndex(bc, book);
		String zipFilename = getFilenamePrefix(bc) + StringUtils.padWithInitialZeros(bookIndex, 2) +
				"-" + book.getBookId() + ".zip";
		String destZipFilename = FileUtils.fileSep(outputFolder, zipFilename);
		try {
			FileUtils.makeDirectories(outputFolder);
			// The staging folder is emptied only after a successful zip, so the next book's
			// archive does not hold this book's pages. If zipping throws, the error is printed,
			// the staged files stay, and the loop carries on.
			ZipUtils.zip(destDir, destZipFilename);
			FileUtils.cleanDirectory(destDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getTempZipDir() {
		return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "zip");
	}

	/**
	 * Copies the chapter's audio into the audio subfolder under its own filename, which matches
	 * the audio/<name> source used by non-local pages. A missing source file is skipped without
	 * any message.
	 */
	private void copyAudioFileToDestDir(AudioInfo audioInfo, String audioDir) {
		String audioFilename = CommonReaderFileManager.getFullAudioFilename(
				audioInfo.getAudioFile().getFilename(), getLibrary().getDataDir());
		// copy audio to destination directory
		if (FileUtils.fileExists(audioFilename)) {
			FileUtils.makeDirectories(audioDir);
			String destFilename = FileUtils.fileSep(audioDir,
					FileUtils.filenameWithoutPath(audioFilename));
			FileUtils.copy(audioFilename, destFilename);
		}
	}

	/**
	 * Writes one chapter page and returns its full path. The chapter's timings are loaded and
	 * given phrase text first, because addFineTuningScript puts each timing's text into the page's
	 * phrase field. The page body holds empty menu and content containers, a top navigation bar,
	 * and a bottom toolbar with a speed selector and an audio player.
	 */
	private String writeFineTuningHtmlForChapter(BookCollection bc, Book book,
			Chapter chapter, String destDir, FineTuningInfo fineTuningInfo) {
		 AudioInfo audioInfo = book.getAudioInfo(chapter);
		 // load the timings to get the phrase text.
		 BookManager.loadAudioTimingsForChapter(getLibrary(), chapter, audioInfo);
		 String audioFilename = CommonReaderFileManager.getFullAudioFilename(audioInfo.getAudioFile(),
				 getLibrary().getDataDir());
		 
		 PhrasesInfo phrasesInfo = new PhrasesInfo();
		 // Phrase-ending characters come from the "audio-phrase-end-chars" feature for this
		 // collection and book.
		 String phraseEndChars = getLibrary().getFeatureValue(bc, book, "audio-phrase-end-chars");
		 phrasesInfo.setPhraseEndingChars(phraseEndChars);
		 phrasesInfo.setBook(book);
		 phrasesInfo.setLibrary(getLibrary());
		 phrasesInfo.setIncludeAbcInPhraseMarkers(true);
		 // Section headings are included in the phrases only when the timing file has
		 // heading-level timings, so headings get text only where the timings expect them.
		 phrasesInfo.setIncludeSectionHeadings(audioInfo.getTimings().hasHeadingLevelTimings());
		 PhraseListWriter writer = new PhraseListWriter(phrasesInfo, getLibrary().getConfig().getMarkers());
		 // Fills in the text of the chapter's timings for use in the script's timings array.
		 writer.addPhraseTextToTimings(book, book.getChapter(audioInfo.getChapterNumber()));
		 
		 List<String> html = new ArrayList<String>();
		 
		 String title = getTitle(book, chapter);
		 html.add("<!DOCTYPE html>");
		 html.add("<html>");
		 addFineTuningHead(html, bc, book, audioInfo, title);
		 
		 html.add("<body class=\"browser\">");
		 html.add("<div id=\"book-menu\"></div>");
		 html.add("<div id=\"chapter-menu\"></div>");
		 
		 html.add("<div id=\"toolbar-top\">");
		 StringBuilder sb = new StringBuilder();
		 // The navigation bar uses the links left by the previous iteration (mPrevChapter) and set
		 // just before this call (mNextChapter).
		 DisplayWriter.writeNavigationBar(sb, book, chapter, "navigation-top",
				 mPrevBook, mPrevChapter, mNextBook, mNextChapter);
		 html.add(sb.toString());
		 html.add("</div>");
		 
		 // The content container is left empty in the HTML; the inline script passes the timings
		 // to initFineTuneTimingsTable when the window loads.
		 html.add("<div id=\"content\">");
		 html.add("</div>");
		 
		 html.add("<div id=\"toolbar-bottom\">");
		 html.add("  <div class=\"audio-speed-selector\">");
		 // Speeds range from 0.5x to 1.4x, with 1.0 selected at start; changes call
		 // onAudioSpeedChange from the page's scripts.
		 html.add("    <select id='audio-speed' class='combobox' onChange='onAudioSpeedChange()'>");
		 html.add("      <option value='1.4'>1.4x</option>");
		 html.add("      <option value='1.3'>1.3x</option>");
		 html.add("      <option value='1.2'>1.2x</option>");
		 html.add("      <option value='1.1'>1.1x</option>");
		 html.add("      <option value='1.0' selected>Normal</option>");
		 html.add("      <option value='0.9'>0.9x</option>");
		 html.add("      <option value='0.8'>0.8x</option>");
		 html.add("      <option value='0.7'>0.7x</option>");
		 html.add("      <option value='0.6'>0.6x</option>");
		 html.add("      <option value='0.5'>0.5x</option>");
		 html.add("    </select>");
		 html.add("  </div>");
		 html.add("  <div class=\"audio-player\">");
		 html.add("    <audio id=\"audio\" controls>");
		 if (fineTuningInfo.isLocal()) {
			 String audioSrc = "file://" + audioFilename.replace("\\", "/");
			 // don't escape file names, just replace spaces with %20.
			 audioSrc = audioSrc.replace(" ", "%20");
			 html.add("      <source id=\"audio1\" src=\"" + audioSrc + "\" />");
		 } else {
			 // Non-local pages expect the audio in the audio subfolder beside the page, as filled
			 // by copyAudioFileToDestDir.
			 String audioSrc = "audio/" + StringUtils.filenameWithoutPath(audioFilename);
			 audioSrc = audioSrc.replace(" ", "%20");
			 html.add("      <source id=\"audio1\" src=\"" + audioSrc + "\" />");
		 }
		 html.add("    </audio>");
		 html.add("  </div>");
		 html.add("</div>");

		 html.add("</body>");
		 html.add("</html>");
		 // Pages are saved under the names getHtmlFilename gives, which are the same names used
		 // for the navigation links.
		 String filename = getHtmlFilename(bc, book, chapter);
		 String fullFilename = FileUtils.fileSep(destDir, filename);
		 FileUtils.writeToFile(html, fullFilename);
		 return fullFilename;
	}

	/**
	 * Copies the six script files that the page head references from the build environment's HTML
	 * folder into js. The target folder is emptied first. Nothing is copied when the source folder
	 * does not exist, so the pages would load no scripts.
	 */
	private void copyJsForFineTuningToDestDir(String destDir) {
		String srcHtmlDir = mSettings.getBuildEnv().getAdkHtmlDir();
		if (FileUtils.directoryExists(srcHtmlDir)) {
			String srcJsDir = FileUtils.fileSep(srcHtmlDir, "js");
			String destJsDir = FileUtils.fileSep(destDir, "js");
			FileUtils.makeDirectories(destJsDir);
			FileUtils.cleanDirectory(destJsDir);
			copyFile("app-builder-menus.js", srcJsDir, destJsDir);
			copyFile("app-builder-timings.js", srcJsDir, destJsDir);
			copyFile("popcorn-complete.min.js", srcJsDir, destJsDir);
			copyFile("jquery-1.11.3.min.js", srcJsDir, destJsDir);
			copyFile("FileSaver.js", srcJsDir, destJsDir);
			copyFile("mousetrap.min.js", srcJsDir, destJsDir);
		}
	}

	/**
	 * Copies a file between folders, keeping its name.
	 */
	private void copyFile(String filename, String srcDir, String destDir) {
		String srcFilename = FileUtils.fileSep(srcDir, filename);
		String destFilename = FileUtils.fileSep(destDir, filename);
		FileUtils.copy(srcFilename, destFilename);
	}

	/**
	 * Fonts from the app config are copied into the fonts subfolder under their bare filenames,
	 * where the stylesheet's ../fonts/ URLs resolve.
	 */
	private void copyFontsToDestDir(String destDir) {
		String fontsDir = FileUtils.fileSep(destDir, "fonts");
		FileUtils.makeDirectories(fontsDir);
		for (Font font : mLibrary.getAppConfig().getFonts()) {
			String srcFilename = FileManager.getFullFontFilename(font, mLibrary.getDataDir());
			String destFilename = FileUtils.fileSep(fontsDir,
					FileUtils.filenameWithoutPath(srcFilename));
			FileUtils.copy(srcFilename, destFilename);
		}
	}

	/**
	 * Builds the page name as prefix, two-digit 1-based book index, book id and a three-character
	 * chapter part, with an introduction always using 000. For example, collection C01, book EXO
	 * at index 1 and an introduction give C01-02-EXO-000.html. A null chapter gives an empty
	 * string, which the caller uses to mean there is no next page.
	 */
	private String getHtmlFilename(BookCollection bc, Book book, Chapter chapter) {
		String filename = "";
		if (chapter != null) {
			int bookIndex = getBookIndex(bc, book);
			String chapterNumber = (chapter.isIntroduction() ? "000" :
				chapter.getChapterNumberAsString(3));
			filename = getFilenamePrefix(bc) + 
					StringUtils.padWithInitialZeros(bookIndex, 2) +
					"-" + book.getBookId() + "-" + chapterNumber +
					".html";
		}
		return filename;
	}

	/**
	 * The position comes from the canon when the collection has one, otherwise from the
	 * collection. One is added so the first book is 1 in zip and page names.
	 */
	private int getBookIndex(BookCollection bc, Book book) {
		return (bc.hasCanon() ? bc.getCanon().getBookIndex(book.getBookId()) :
			bc.getBookIndex(book.getBookId()))+1;
	}
	
	/**
	 * Every page and zip name starts with the collection id and a hyphen.
	 */
	private String getFilenamePrefix(BookCollection bc) {
		return bc.getId() + "-";
	}
	
	/**
	 * The script and stylesheet paths are relative to the page, matching the js and css subfolders
	 * written beside it. The library scripts are listed before the inline script, so jQuery's $
	 * and Popcorn exist when the inline code runs.
	 */
	private void addFineTuningHead(List<String> html, BookCollection bc, Book book, AudioInfo audioInfo,
			String title) {
		 html.add("<head>");

		 html.add("<meta charset=\"utf-8\">");
		 html.add("<title>" + title + "</title>");
		 html.add("");

        html.add("<script type='text/javascript' src='js/FileSaver.js'></script>");
        html.add("<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
        html.add("<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
        html.add("<script type='text/javascript' src='js/app-builder-menus.js'></script>");
        html.add("<script type='text/javascript' src='js/app-builder-timings.js'></script>");
        html.add("<script type='text/javascript' src='js/mousetrap.min.js'></script>");
        html.add("");
		 html.add("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/stylesheet.css\" />");
		 html.add("");

		 addFineTuningScript(bc, book, audioInfo, html);
		 
		 html.add("</head>");
	}

	/**
	 * Writes the stylesheet to css/stylesheet.css under the given folder, where every page's link
	 * element points.
	 */
	private void writeCssForFineTuning(String destDir) {
		List<String> css = new ArrayList<String>();
		addFineTuningStyles(css);
		String cssFilename = FileUtils.fileSep(destDir, "css", "stylesheet.css");
		FileUtils.writeToFile(css,cssFilename);
	}

	private void addFineTuningStyles(List<String> html) {
		for (Font font : getLibrary().getConfig().getFonts()) {
			html.add("@font-face {");
			html.add("    font-family: " + font.getFamily() + ";");
			String fontFilename = font.getFilename();
			// resolve filename for fonts subfolder.
			fontFilename = "../fonts/" + fontFilename;
			html.add("    src: url('" + fontFilename + "');");
			// Any extra font declarations are added on one line inside the same @font-face rule;
			// blank declarations add nothing.
			String decls = font.getDeclarationsString(CssRuleStyle.SINGLE_LINE);
			if (StringUtils.isNotBlank(decls)) {
				html.add("    " + decls);
			}
			html.add("}");
		}
		html.add("");
		html.add("body {");
        html.add("    font-family:font1; direction:ltr; font-size:20px; ");
        html.add("    font-weight:normal; font-style:normal; ");
        html.add("    color:TextColor; ");
        html.add("    margin-top:16px; margin-bottom:10px; margin-left:0; margin-right:0;");
		html.add("}");
		html.add("");
		html.add("table.timings { ");
        html.add("    border:1px solid #DDDDDD;");
        html.add("    border-collapse:collapse;");
        html.add("    width:100%;");
		html.add("}");
		html.add("");
		html.add(".timing-row { ");
        html.add("    vertical-align: middle;");
		html.add("}");
		html.add("");
		html.add(".timing-row.selected:hover {");
		html.add("    background-color: #FFFF20;");
		html.add("    cursor: pointer;");
		html.add("}");
		html.add("");
        html.add(".timing-row.selected {");
		html.add("    background-color: #FFFF99;");
		html.add("}");
		html.add("");
        html.add(".timing-row:hover {");
		html.add("    background-color: #EEEEEE;");
		html.add("    cursor: pointer;");
		html.add("}");
		html.add("");
        html.add(".timing-row-header {");
		html.add("    font-family: 'Roboto', Arial, Helvetica, sans-serif;");
		html.add("    font-size:15px;");
		html.add("    font-weight:bold;");
		html.add("    background-color: #E0E0E0;");
		html.add("}");
		html.add("");
		html.add(".timing-cell { ");
        html.add("    border:1px solid #DDDDDD; ");
        html.add("    padding-left: 6px;");
        html.add("    padding-right: 6px;");
		html.add("}");
		html.add("");
		html.add(".timing-cell-header { ");
        html.add("    border:1px solid #DDDDDD; ");
        html.add("    padding-left: 6px;");
        html.add("    padding-right: 6px;");
		html.add("}");
		html.add("");
        html.add(".increase { ");
        html.add("    padding:2px 8px 2px 8px; ");
		html.add("}");
		html.add("");
        html.add(".decrease {");
        html.add("    padding:2px 8px 2px 8px; ");
		html.add("}");
		html.add("");
		html.add(".timing-buttons {");
		html.add("   white-space: nowrap;");
		html.add("}");
		html.add("");
        html.add(".timing-button {");
		html.add("    background-color: #E0E0E0;");
		html.add("    display: inline-block;");
		html.add("    text-align: center;");
		html.add("    width: 42px;");
		html.add("    margin-top: 2px;");
		html.add("    border: none;");
		html.add("    border-radius: 4px;");
		html.add("    position: relative;");
		html.add("}");
		html.add("");
        html.add(".timing-button .button-tooltip {");
		html.add("    visibility: hidden;");
		html.add("\t  font-family: Arial, Helvetica, sans-serif;");
		html.add("\t  font-size: 0.8em;");
		html.add("    background-color: #707070;");
		html.add("    color: white;");
		html.add("    text-align: center;");
		html.add("    padding: 5px 0;");
		html.add("    border-radius: 4px;");
		html.add("");
		html.add("    /* Position the tooltip text */");
		html.add("    position: absolute;");
		html.add("    z-index: 1;");
		html.add("    width: 120px;");
		html.add("    top: 130%;");
		html.add("    left: 50%;");
		html.add("    margin-left: -60px; /* Use half of the width (120/2 = 60), to center the tooltip */");
		html.add("}");
		html.add("");
        html.add(".timing-button .button-tooltip::after {");
		html.add("\t/* Top arrow */");
        html.add("    content: \" \";");
        html.add("    position: absolute;");
		html.add("    bottom: 100%;  /* At the top of the tooltip */");
		html.add("    left: 50%;");
		html.add("    margin-left: -5px;");
		html.add("    border-width: 5px;");
		html.add("    border-style: solid;");
		html.add("    border-color: transparent transparent #707070 transparent;");
		html.add("}");
		html.add("");
		html.add("/* Show the tooltip text when you mouse over the tooltip container */");
        html.add(".timing-button:hover .button-tooltip {");
		html.add("    visibility: visible;");
		html.add("    -webkit-transition-delay: 1s;");
		html.add("    -moz-transition-delay: 1s;");
		html.add("    -ms-transition-delay: 1s;");
		html.add("    -o-transition-delay: 1s;");
		html.add("    transition-delay: 1s;");
		html.add("}");
		html.add("");
		html.add(".title {");
		html.add("    text-align: center;");
		html.add("    font-weight: bold;");
		html.add("    padding-left: 20px; padding-right: 20px;");
		html.add("}");
		html.add("");
        html.add("#toolbar-top {");
        html.add("    background: #FAFAFA;");
        html.add("    border-bottom: 1px solid #DDD;");
        html.add("    -moz-box-shadow: 0 5px 5px -5px #CCC;");
        html.add("    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
        html.add("    box-shadow: 0 5px 5px -5px #CCC;");
        html.add("    top: 0px;");
        html.add("    width: 100%;");
        html.add("    position: fixed;");
        html.add("    text-align: center;");
        html.add("    z-index: 10;");
		html.add("}");
		html.add("");
		html.add("#content {");
        html.add("    max-width: 800px;");
        html.add("    height: auto;");
        html.add("    padding-left: 5%;");
        html.add("    padding-right: 5%;");
        html.add("    margin: 80px auto 150px;");
		html.add("}");
		html.add("");
        html.add("#toolbar-bottom {");
        html.add("    background: #FAFAFA;");
        html.add("    border-top: 1px solid #DDD;");
        html.add("    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
        html.add("    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
        html.add("    box-shadow: 0 -5px 5px -5px #CCC;");
        html.add("    bottom: 0px;");
        html.add("    width: 100%;");
        html.add("    position: fixed;");
        html.add("    text-align: center;");
        html.add("    display: flex;");
        html.add("    justify-content: center;");
        html.add("    align-items: center;");
        html.add("    z-index: 10;");
		html.add("}");
		html.add("");
		html.add(".audio-player {");
        html.add("    padding-top: 20px;");
        html.add("    padding-bottom: 12px;");
		html.add("}");
		html.add("");
		html.add(".audio-speed-selector {");
        html.add("    padding-right: 20px;");
		html.add("}");
		html.add("#audio-speed {");
		html.add("    font-family: 'Roboto', Arial, Helvetica, sans-serif;");
		html.add("    height: 28px;");
		html.add("    padding: 4px;");
		html.add("}");
		html.add(".navigation-top {");
        html.add("    text-align: center;");
        html.add("    padding-top: 16px;");
        html.add("    padding-bottom: 10px;");
        html.add("}");
		html.add("");
		html.add(".button {");
        html.add("    -webkit-border-radius: 4px;");
        html.add("    -moz-border-radius: 4px;");
        html.add("    border-radius: 4px;");
		html.add("    border: solid 1px #CCCCCC;");
		html.add("    background: #F0F0F0;");
		html.add("    padding: 2px;");
		html.add("    margin-left: 2px;");
        html.add("    margin-right: 2px;");
		html.add("    text-decoration: none;");
		html.add("    color: #808080;");
		html.add("    font-family: 'Roboto', Arial, Helvetica, sans-serif;");
		html.add("    font-weight: bold;");
		html.add("    cursor: pointer;");
		html.add("}");
		html.add("");
        html.add(".button:hover {");
        html.add("    background: #DDDDDD;");
		html.add("}");
		html.add("");
		html.add(".button a:link, .button a:visited {");
		html.add("    text-decoration: none;");
		html.add("    color: #808080;");
        html.add("\t  font-weight: bold;");
		html.add("}");
		html.add("");
        html.add("#button-save {");
	    html.add("    font-weight: bold;");
		html.add("    font-size: 16px;");
	    html.add("    margin-top: 20px;");
	    html.add("    padding-top: 5px;");
	    html.add("    padding-left: 20px;");
	    html.add("    padding-right: 20px;");
	    html.add("    padding-bottom: 5px;");
	    html.add("    float: right;");
		html.add("}");
		html.add(".selectable {");
		html.add("    cursor: pointer;");
		html.add("}");
		html.add("#chapter-selector {");
        html.add("    -webkit-border-radius: 4px;");
        html.add("    -moz-border-radius: 4px;");
        html.add("    border-radius: 4px;");
		html.add("    border: solid 1px #CCCCCC;");
		html.add("    background: #F0F0F0;");
		html.add("    padding: 2px;");
		html.add("    margin-left:2px;");
        html.add("    margin-right:12px;");
		html.add("    text-decoration: none;");
		html.add("    color: #808080;");
        html.add("    font-weight: bold;");
		html.add("    cursor: pointer;\t");
		html.add("}");
		html.add("#chapter-selector a {");
		html.add("    text-decoration:none;");
		html.add("    color: inherit;");
		html.add("}");
		html.add("#chapter-selector:hover {");
        html.add("    background-color: #DDDDDD;");
		html.add("    cursor: pointer;");
		html.add("}");
		html.add("");
		DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.HTML);
		StringBuilder sb = new StringBuilder();
		writer.addCssForHtmlBookAndChapterMenus(sb);
		// The menu CSS is built as one string, so it is split into lines before it joins the line
		// list.
		List<String> lines = StringUtils.splitByNewLine(sb.toString());
		html.addAll(lines);
	}

	/**
	 * Writes the inline script: the timing file's bare name, a header array, a timings array with
	 * times in seconds, and then chapter menu script from DisplayWriter. On window load it creates
	 * a Popcorn instance on the #audio element and passes the timings to initFineTuneTimingsTable
	 * and initPopcorn.
	 */
	private void addFineTuningScript(BookCollection bc, Book book, AudioInfo audioInfo, List<String> html) {
		Timings timings = audioInfo.getTimings();
		html.add("<script type=\"text/javascript\">");
		html.add("");
		// Only the bare name of the timing file is exposed to the page.
		html.add("var timingFilename = \"" + FileUtils.filenameWithoutPath(audioInfo.getTimingFilename()) + "\"");
		html.add("");
		html.add("var header = [");
		// With no header the array is still written, but it stays empty.
		if (timings.hasHeader()) {
			for (Element el : timings.getHeader()) {
				String content = el.getContent();
				// Escape backslashes so they survive inside the JavaScript string.
				content = content.replace("\\", "\\\\");
				// Backslashes are doubled first and the content is then XML-encoded. Each entry
				// ends with a comma, including the last.
				html.add("    { marker: \"" + el.getMarker() + "\", content: \"" +
						StringUtils.encodeForXml(content) + "\" },");
				
			}
		}
        html.add("];");
        html.add("");
		html.add("var timings = [");
		// One object per timing, in the order of the timings. The label is written as it stands;
		// only the phrase text is XML-encoded.
		for (Timing timing : timings) {
			String start = formatSeconds(timing.getStart());
			String end = formatSeconds(timing.getEnd());
			html.add("    { label: \"" + timing.getLabel() + "\", start: " + start + ", end: " + end +
					", phrase: \"" + StringUtils.encodeForXml(timing.getText()) + "\" },");
			
		}
        html.add("];");
        html.add("");
		StringBuilder sb = new StringBuilder();
		DisplayWriter displayWriter = new DisplayWriter(getLibrary(), ExportType.HTML);
		// The book's 1-based index and the collection id are passed so the chapter menu script
		// matches the page naming scheme.
		displayWriter.writeJavaScriptForChapters(sb, bc, book, getBookIndex(bc, book), bc.getId());
		List<String> lines = StringUtils.splitByNewLine(sb.toString());
		html.addAll(lines);
        html.add("$(window).load(function() {");
        html.add("");
        html.add("    var pop = Popcorn(\"#audio\");");
        html.add("");
        html.add("    initFineTuneTimingsTable(timings);");
		 html.add("    initPopcorn(pop, timings);");
        html.add("});");
        html.add("");
		html.add("</script>");
	}

	/**
	 * Converts milliseconds to a seconds literal with at most two decimals. For example, 1500
	 * gives 1.5 and 2000 gives 2. A comma is replaced by a dot because some locales format the
	 * decimal separator as a comma, which would not be a valid number in the generated JavaScript.
	 */
	private String formatSeconds(int milliseconds) {
		return mFormatter.format(milliseconds / 1000.0).replace(',', '.');
	}

	/**
	 * The page title is the book name, a space and the chapter number.
	 */
	private String getTitle(Book book, Chapter chapter) {
		return book.getName() + " " + chapter.getChapterNumberAsString();
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

}

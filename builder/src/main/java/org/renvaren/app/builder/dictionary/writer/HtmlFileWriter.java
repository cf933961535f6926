package org.renvaren.app.builder.dictionary.writer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.BaseHtmlFileWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.flashcard.WordGameItem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.writer.EntryHtmlWriter;
import org.renvaren.app.lib.dictionary.writer.FlashcardLanguagesWriter;
import org.renvaren.app.lib.dictionary.writer.WordGamesWriter;

/**
 * Writes dictionary content to HTML files
 *
 */
public class HtmlFileWriter extends BaseHtmlFileWriter {
	
	private static final String LANGUAGES_PREVIEW_FILENAME = "languages.html";
	
	public HtmlFileWriter(AppDefinition app, Settings settings) {
		super(app, settings);
	}
	
	/**
	 * Write the HTML pages files for the entries in the given lexicon
	 * @param destDir Destination directory
	 */
	public void writeEntriesToHtmlFiles(String destDir) {
		// The empty second argument is passed as is; each writer here is configured fresh, so
		// settings never carry over between exports.
		EntryHtmlWriter writer = new EntryHtmlWriter(ExportType.HTML, "");
		writer.setLexicon(getLexicon());
		writer.setFontDir("fonts");
		writer.setStylesInHead(false);
		updateAvailableIllustrations(writer);
		// Clearing first removes pages left from a previous build whose entries no longer exist;
		// it runs before any page is written, so nothing new is lost.
		FileUtils.cleanDirectory(destDir);
		List<Entry> entries = getLexicon().getMainEntries();

		// Assumes at least one main entry: with an empty list, get(0) throws before any page is
		// written, though the directory has already been cleaned.
		String firstPage = getEntryPageFilename(entries.get(0));
		writer.setFirstEntryPage(firstPage);
		String lastPage = getEntryPageFilename(entries.get(entries.size() - 1));
		writer.setLastEntryPage(lastPage);
		// The first page gets an empty previous link and the last an empty next link, so
		// navigation stops at both ends instead of wrapping.
		String prevPage = "";
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			Entry nextEntry = i < entries.size() - 1 ? entries.get(i + 1) : null;
			String nextPage = nextEntry != null ? getEntryPageFilename(nextEntry) : "";
			// Prev and next are set on the shared writer before each page is rendered; rendering
			// before setting them would give every page its neighbour's links.
			writer.setPrevEntryPage(prevPage);
			writer.setNextEntryPage(nextPage);
			String html = writer.getHtmlForEntry(entry);
			String filename = getEntryPageFilename(entry);
			FileUtils.writeToFile(html, FileUtils.fileSep(destDir, filename));
			// The current filename becomes the previous link for the next page, so the links form
			// a chain in main-entry order.
			prevPage = filename;
		}
		// CSS and fonts are written after the pages; since the directory was cleaned above, they
		// must be rewritten here on every build.
		writeCssJsAndCopyFonts(writer, destDir);
	}
	
	/**
	 * Write the "About" info file as an HTML file.  Return the html filename.
	 * @param aboutText the about text in HTML format
	 */
	public String exportAboutToHtml(String aboutText) {

		EntryHtmlWriter writer = new EntryHtmlWriter(ExportType.HTML, "");
		writer.setLexicon(getLexicon());
		writer.setFontDir("fonts");
		// The about page goes in its own "about" folder under the package name, so its css, fonts
		// and images never mix with entry pages.
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
				getLexicon().getPackageName(), "about");
		FileUtils.makeDirectories(destDir);
		writeCssJsAndCopyFonts(writer, destDir);
		
		List<String> imgFilenames = StringUtils.getImageFilenamesFromText(aboutText);
		if (!imgFilenames.isEmpty()) {
			String imgDir = FileUtils.fileSep(destDir, "images");
			FileUtils.makeDirectories(imgDir);
			// Only images found in the illustrations folder are copied; a file named in the text
			// but missing there is skipped, leaving a broken image rather than failing.
			String illusFolder = FileManager.getIllustrationsFolder(FileManager.getDataDir(getLexicon()));
			for (String imgFilename : imgFilenames) {
				// The path is stripped so every image lands flat in "images", whatever folder the
				// about text named; two names differing only by folder overwrite each other.
				String filenameWithoutPath = FileUtils.filenameWithoutPath(imgFilename);
				String srcFilename = FileUtils.fileSep(illusFolder, filenameWithoutPath);
				if (FileUtils.fileExists(srcFilename)) {
					String destFilename = FileUtils.fileSep(imgDir, filenameWithoutPath);
					FileUtils.copy(srcFilename, destFilename);
				}
			}
		}
		
		// The illustration list must be set before rendering, because the writer uses it while
		// producing the HTML.
		updateAvailableIllustrations(writer);
		String html = writer.getHtmlForAboutBox(aboutText);
		
		String htmlFilename = FileUtils.fileSep(destDir, "about.html");
		FileUtils.writeToFile(html, htmlFilename);
		
		// The file is fully written before the viewer opens it, so the viewer never sees a partial
		// page.
		if (isLaunchViewer()) {
			FileUtils.viewHtmlFile(htmlFilename);
		}
		
		return htmlFilename;
	}
	
	/**
	 * Export a preview of the given entry in HTML.
	 * @param entry the entry
	 * @param destDir the destination directory
	 * @param writeCssAndFonts true if CSS and fonts should be written
	 * @return the HTML filename
	 */
	public String exportEntryPreviewToHtml(Entry entry, String destDir, boolean writeCssAndFonts) {
		return exportEntryPreviewToHtml(entry, destDir, writeCssAndFonts, null);
	}

	/**
	 * Export a preview of the given entry in HTML.
	 * @param entry the entry
	 * @param destDir the destination directory
	 * @param writeCssAndFonts true if CSS and fonts should be written
	 * @param changeHtml optional function to change HTML before writing to file
	 * @return the HTML filename
	 */
	public String exportEntryPreviewToHtml(Entry entry, String destDir, boolean writeCssAndFonts,
										   UnaryOperator<String> changeHtml) {
		EntryHtmlWriter writer = createPreviewWriter(destDir, writeCssAndFonts);
		String html = writer.getHtmlForEntry(entry);
		String htmlFilename = FileUtils.fileSep(destDir, "entry.html");
		// The change function sees the full rendered HTML and its result is written unchecked;
		// null means the HTML is written unchanged.
		FileUtils.writeToFile(changeHtml != null ? changeHtml.apply(html) : html, htmlFilename);
		return htmlFilename;
	}

	/**
	 * Export a preview of the given reverse-index item in HTML.
	 * @param item the index item
	 * @param destDir the destination directory
	 * @param writeCssAndFonts true if CSS and fonts should be written
	 * @return the HTML filename
	 */
	public String exportIndexItemPreviewToHtml(IndexItem item, String destDir, boolean writeCssAndFonts) {
		return exportIndexItemPreviewToHtml(item, destDir, writeCssAndFonts, null);
	}

	/**
	 * Export a preview of the given reverse-index item in HTML.
	 * @param item the index item
	 * @param destDir the destination directory
	 * @param writeCssAndFonts true if CSS and fonts should be written
	 * @param changeHtml optional function to change HTML before writing to file
	 * @return the HTML filename
	 */
	public String exportIndexItemPreviewToHtml(IndexItem item, String destDir, boolean writeCssAndFonts,
											   UnaryOperator<String> changeHtml) {
		EntryHtmlWriter writer = createPreviewWriter(destDir, writeCssAndFonts);
		String html = writer.getHtmlForIndexItem(item);
		// The fixed name means each preview overwrites the previous item preview in the same
		// directory.
		String htmlFilename = FileUtils.fileSep(destDir, "index-item.html");
		FileUtils.writeToFile(changeHtml != null ? changeHtml.apply(html) : html, htmlFilename);
		return htmlFilename;
	}
	
	/**
	 * Export a preview of a word-game (or the game menu) in HTML.
	 * @param game the game code, or blank for the menu
	 * @param items the word-game items
	 * @param glossWs the chosen gloss writing system
	 * @param contentMaxWidth max width of content area in pixels
	 * @param screenHeight screen height in pixels
	 * @param glossLanguages list of all gloss writing systems (for the language chooser)
	 * @param chosenCodes list of pre-selected gloss language codes
	 * @param menuBackLink relative URL for the back button on the game menu
	 * @param destDir the destination directory
	 * @param copyFonts true if the fonts should be copied to the destination directory
	 * @return the HTML filename
	 */
	public String exportWordGamesPreviewToHtml(String game, List<WordGameItem> items, WritingSystem glossWs,
											   int contentMaxWidth, int screenHeight,
											   List<WritingSystem> glossLanguages, List<String> chosenCodes,
											   String menuBackLink, String destDir, boolean copyFonts) {
		WordGamesWriter writer = new WordGamesWriter(getLexicon());
		writer.setFontDir("fonts");
		writer.setViewerContentMaxWidth(contentMaxWidth);
		writer.setViewerScreenHeight(screenHeight);
		writer.setMenuBackLink(menuBackLink);
		FileUtils.makeDirectories(destDir);
		if (copyFonts) {
			copyFontsToDestDir(destDir);
		}
		boolean isMenu = StringUtils.isBlank(game);
		// A language chooser page is only written for a game with more than one gloss language
		if (!isMenu && (glossLanguages != null) && (glossLanguages.size() > 1)) {
			FlashcardLanguagesWriter languagesWriter = new FlashcardLanguagesWriter(getLexicon());
			languagesWriter.setFontDir("fonts");
			languagesWriter.setEmbedded(true);
			// Only flashcards allow choosing several gloss languages; every other game takes a
			// single choice.
			boolean singleChoice = !"flashcards".equals(game);
			String languagesHtml = languagesWriter.getHtmlForLanguageChooser(glossLanguages, chosenCodes, singleChoice);
			FileUtils.writeToFile(languagesHtml, FileUtils.fileSep(destDir, LANGUAGES_PREVIEW_FILENAME));
			writer.setLanguageChooserFilename(LANGUAGES_PREVIEW_FILENAME);
		}
		String html = isMenu ? writer.getHtmlForMenu() :
			writer.getHtmlForGame(game, items, getLexicon().getMainWritingSystem(), glossWs);
		String htmlFilename = FileUtils.fileSep(destDir,
			isMenu ? "games.html" : "game-" + game + ".html");
		FileUtils.writeToFile(html, htmlFilename);
		return htmlFilename;
	}

	/**
	 * Create an EntryHtmlWriter configured for previewing a single entry/item,
	 * with navigation hidden.
	 */
	private EntryHtmlWriter createPreviewWriter(String destDir, boolean writeCssAndFonts) {
		EntryHtmlWriter writer = new EntryHtmlWriter(ExportType.HTML, "");
		writer.setLexicon(getLexicon());
		writer.setFontDir("fonts");
		writer.setStylesInHead(false);
		// Navigation is hidden because a preview shows a single entry or item with no neighbours
		// to link to.
		writer.setNavigationShown(false);
		FileUtils.makeDirectories(destDir);
		if (writeCssAndFonts) {
			writeCssJsAndCopyFonts(writer, destDir);
		}
		updateAvailableIllustrations(writer);
		return writer;
	}

	/**
	 * Write just the CSS and copy the fonts (without writing pages)
	 * to the output directory, for the preview.
	 * @param destDir Destination directory
	 */
	public void writePreviewCssAndFonts(String destDir) {
		// Builds a preview writer only for its side effect of writing CSS and fonts; the writer
		// itself is discarded.
		createPreviewWriter(destDir, true);
	}

	/**
	 * Update the list of available illustrations on the entry writer
	 * @param writer the entry writer
	 */
	private void updateAvailableIllustrations(EntryHtmlWriter writer) {
		List<String> illustrations = new ArrayList<String>();
		ImageCollections imgs = getAppDefinition().getAppConfig().getImageCollections();
		// Only the "illustration" collection is listed, reduced to bare filenames to match how
		// images are referenced in the HTML.
		Images images = imgs.getImages("illustration");
		for (Image image : images) {
			illustrations.add(FileUtils.filenameWithoutPath(image.getFilename()));
		}
		writer.setIllustrationFilenames(illustrations);
	}

	/**
	 * Copy the font files and write the CSS stylesheet to the destination directory.
	 */
	private void writeCssJsAndCopyFonts(EntryHtmlWriter writer, String destDir) {
		copyFontsToDestDir(destDir);
		
		// Write the CSS stylesheet
		String css = writer.getStylesheetCss("../fonts", true);
		String cssDir = FileUtils.fileSep(destDir, "css");
		FileUtils.makeDirectories(cssDir);
		FileUtils.writeToFile(css, FileUtils.fileSep(cssDir, "stylesheet.css"));
	}
	
	/**
	 * Write the CSS to the specified folder for use in PWAs.
	 * @param destDir Destination directory
	 */
	public void writeCssForPWA(String destDir) {
		EntryHtmlWriter writer = new EntryHtmlWriter(ExportType.HTML, "");
		writer.setLexicon(getLexicon());
		writer.setStylesInHead(false);
		
		// An absolute "/fonts" path is used, unlike the relative one for HTML exports, so the
		// stylesheet works from any page depth in the PWA.
		String css = writer.getStylesheetCss("/fonts", false);
		
		FileUtils.makeDirectories(destDir);
		FileUtils.writeToFile(css, FileUtils.fileSep(destDir, "dab-app.css"));
	}
	
	/**
	 * Get the filename of the HTML page for the given entry
	 * @param entry the entry
	 * @return the filename
	 */
	private String getEntryPageFilename(Entry entry) {
		// Padding to 5 digits makes filenames sort in entry order up to index 99999; for example,
		// index 42 gives "entry-00042.html".
		return "entry-" + StringUtils.padWithInitialZeros(entry.getEntryIndex(), 5) + ".html";
	}
	
	private Lexicon getLexicon() {
		// The cast holds only when the app definition is a Lexicon; any other type throws
		// ClassCastException on first use.
		return (Lexicon)getAppDefinition();
	}

}

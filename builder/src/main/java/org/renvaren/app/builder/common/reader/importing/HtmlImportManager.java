/*
 * Imports HTML and EPUB book content into the app builder's data folder. For an HTML book,
 * extractAssociatedHtmlFiles reads the page and collects locally referenced files with regular
 * expressions. It checksums each one, then copies images, audio and HTML/CSS/JS into
 * per-collection, per-book folders. An EPUB is unzipped to a temp folder and its content.opf is
 * parsed to list chapters and resources. getFullFilenameForFile later resolves stored names back
 * to full paths, passing CSS through a shared BloomBookParser. The class also lists Bloom books
 * under the user's documents folder and reads HTML meta values.
 */
package org.renvaren.app.builder.common.reader.importing;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.epub.EpubContent;
import org.renvaren.app.lib.common.writer.epub.EpubContentItem;
import org.renvaren.app.lib.common.writer.epub.EpubContentParser;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.StoryBookAudioMode;
import org.renvaren.app.lib.scripture.parser.bloom.BloomBookItem;
import org.renvaren.app.lib.scripture.parser.bloom.BloomBookItems;
import org.renvaren.app.lib.scripture.parser.bloom.BloomBookParser;

public class HtmlImportManager {
	private final AppLibrary mLibrary;
	private final Settings mSettings;
	/**
	 * Created lazily by getBloomBookParser and then reused; setBook retargets it, so it always
	 * holds the book of the most recent CSS processing call.
	 */
	private BloomBookParser mBloomBookParser;

	public HtmlImportManager(AppLibrary library, Settings settings) {
		mLibrary = library;
		mSettings = settings;
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	public String readHtmlFromFile(String filename) {
		return FileUtils.readFileToString(filename);
	}

	public String getTitleFromHtml(String html) {
		String title = null;

		if (html != null) {
			// Without DOTALL, only a title on a single line matches. The greedy group runs from
			// the first <title> to the last </title> on that line.
			Pattern pattern = Pattern.compile("<title>(.*)</title>");
			Matcher m = pattern.matcher(html);

			if (m.find()) {
				title = m.group(1);
			}
		}

		return title;
	}

	/**
	 * Does nothing unless the book's content format is HTML. The list passed in is cleared and
	 * rebuilt: collect names, checksum, copy, and only then removePaths, after the copy steps have
	 * used the stored names.
	 */
	public void extractAssociatedHtmlFiles(BookCollection bc, Book book, String filename, FileInfoList associatedFiles) {
		if (book.isContentFormatHtml()) {
			ImageManager imgMgr = new ImageManager(getLibrary());

			String htmlRaw = FileUtils.readFileToString(filename);

			if (htmlRaw != null) {
				// Replace &quot; with ' so that quoted references are picked up by the single-quote patterns.
				String html = htmlRaw.replaceAll("&quot;", "'");

				boolean isBloomPictureStoryBook = isBloomBook(html);

				// Clear out all entries and start again with this file.
				associatedFiles.clear();

				FileInfo fileInfo = associatedFiles.add(filename);
				// This is a reference comparison, so index "1" is set only when the caller passed
				// the book's own associated-HTML list.
				if (associatedFiles == book.getAssociatedHtmlFiles()) {
					fileInfo.setIndex("1");
				}

				addLocalFilenamesFoundInHtml(filename, html, associatedFiles);

				// The audio names go into book.getAssociatedHtmlFiles(). When that is the same
				// list as associatedFiles, they are also checksummed and copied below.
				if (isBloomPictureStoryBook) {
					book.setStoryBookAudioMode(StoryBookAudioMode.FILE_PER_PHRASE);
					addAudioFilenamesFromBloomAudioFolder(book);
				}

				// A stored name is used as given if it exists; otherwise it is taken relative to
				// the HTML file's folder. For example, "images/a.png" with filename
				// "/src/book.htm" becomes "/src/images/a.png".
				for (FileInfo fi : associatedFiles) {
					String srcFilename = fi.getFilename();
					if (FileUtils.fileExists(srcFilename) == false) {
						String htmlPath = FileUtils.filePath(filename);
						srcFilename = FileUtils.fileSep(htmlPath, fi.getFilename());
					}
					String checksum = FileUtils.generateMD5ChecksumForFile(srcFilename);
					fi.setChecksum(checksum);
				}

				copyImagesToBookDataFolder(bc, book, filename, imgMgr, associatedFiles);
				copyAudioFilesToDataFolder(book, filename, associatedFiles);
				copyHtmlFilesToDataFolder(bc, book, filename, associatedFiles);

				associatedFiles.removePaths();
			}
		}
	}

	private String getDataDir() {
		return FileManager.getDataDir(getLibrary());
	}

	private void addAudioFilenamesFromBloomAudioFolder(Book book) {
 		String htmlFilename = book.getSourcePath();
		FileInfoList fiList = book.getAssociatedHtmlFiles();
		// Looks in the "audio" folder beside the book's source file, for example "/b/book.htm"
		// gives "/b/audio".
		String audioFolder = FileUtils.fileSep(FileUtils.filePath(htmlFilename), "audio");
		List<String> audioFilenames = FileUtils.getFilenameList(audioFolder);
		if (audioFilenames != null) {
			for (String filename : audioFilenames) {
				String ext = FileUtils.getFilenameExt(filename);
				// Keeps only .mp3 files (any case) that are not in OMIT_FILES. Each is stored as
				// "audio/<name>" so it resolves relative to the HTML folder like the other
				// entries.
				if (this.isIncludeFile(filename) && ext.equalsIgnoreCase("mp3")) {
					fiList.add(FileUtils.fileSep("audio", filename));
				}
			}
		}
	}

	private void copyImagesToBookDataFolder(BookCollection bc, Book book, String htmlFilename,
			ImageManager imgManager, FileInfoList associatedFiles) {
		String htmlPath = FileUtils.filePath(htmlFilename);

		if (associatedFiles != null && associatedFiles.isEmpty() == false) {
			Images images = book.getImages();
			for (FileInfo fi : associatedFiles) {
				if (fi.isImage()) {
					// The image source is joined to the HTML folder, and the destination keeps
					// only the bare file name inside the book's images folder.
					String srcFilename = FileUtils.fileSep(htmlPath, fi.getFilename());
					String destFilename = FileUtils.filenameWithoutPath(srcFilename);

					// When no ImageManager is supplied, a new one is built for each image.
					ImageManager imgMgr = imgManager != null ? imgManager : new ImageManager(getLibrary());
					String destFolder = CommonReaderFileManager.getFullPathForBookImagesFolder(bc, book, getDataDir());
					imgMgr.addImageToFullFolderPath(images, srcFilename, destFilename, destFolder);

					// Finding any image switches on the "show-illustrations" feature in the
					// library config.
					getLibrary().getConfig().getFeatures().setBooleanValue("show-illustrations", true);
				}
			}
		}
	}

	private void copyHtmlFilesToDataFolder(BookCollection bc, Book book, String htmlFilename,
			FileInfoList associatedFiles) {
		String htmlPath = FileUtils.filePath(htmlFilename);

		// The destination is <data>/books/<collection id>/<book id>, plus "psb" for Bloom books.
		// CSS goes into "css", JavaScript into "js" and HTML into the book folder itself. Other
		// file types are not copied here.
		String booksDir = FileUtils.fileSep(getDataDir(), "books");
		String bookDir = FileUtils.fileSep(booksDir, bc.getId(), book.getBookId());
		if (book.isBloomBook())
			bookDir = FileUtils.fileSep(bookDir, "psb");

		FileUtils.makeDirectories(bookDir);

		if (associatedFiles != null && associatedFiles.isEmpty() == false) {
			for (FileInfo fi : associatedFiles) {
				switch (fi.getFileType()) {
					case CSS:
						String destDir = FileUtils.fileSep(bookDir, "css");
						copyFileToDataDir(fi.getFilename(), destDir, htmlPath);
						break;
					case JAVASCRIPT:
						destDir = FileUtils.fileSep(bookDir, "js");
						copyFileToDataDir(fi.getFilename(), destDir, htmlPath);
						break;
					case HTML:
						destDir = bookDir;
						copyFileToDataDir(fi.getFilename(), destDir, htmlPath);
						break;
				}
			}
		}
	}

	/**
	 * All audio goes into one shared <data>/audio folder. Names whose copy fails are collected
	 * first and removed from the book's audio file info only after the loop.
	 */
	private void copyAudioFilesToDataFolder(Book book, String htmlFilename, FileInfoList associatedFiles) {
		if (associatedFiles != null && associatedFiles.isEmpty() == false) {
			String htmlPath = FileUtils.filePath(htmlFilename);
			String audioDir = FileUtils.fileSep(getDataDir(), "audio");

			List<String> toRemove = new ArrayList<>();
			for (FileInfo fi : associatedFiles) {
				if (fi.isAudio()) {
					boolean success = copyFileToDataDir(fi.getFilename(), audioDir, htmlPath);
					if (success == false)
						toRemove.add(fi.getFilename());
				}
			}
			for (String filename : toRemove) {
				book.removeAudioFileInfoForFilename(filename);
			}
		}
    }

	/**
	 * Tries the name as given, then relative to htmlPath. The copy lands in destDir under the bare
	 * file name. Returns false when no source file exists or the copy fails.
	 */
	private boolean copyFileToDataDir(String filename, String destDir, String htmlPath) {
		boolean success = false;
		String srcFilename = filename;
		if (FileUtils.fileExists(srcFilename) == false) {
			srcFilename = FileUtils.fileSep(htmlPath, filename);
		}

		if (FileUtils.fileExists(srcFilename)) {
			FileUtils.makeDirectories(destDir);
			String destFilename = FileUtils.fileSep(destDir, FileUtils.filenameWithoutPath(filename));
			success = FileUtils.copy(srcFilename, destFilename);
		}

		return success;
	}

	public void addLocalFilenamesFoundInHtml(String htmlFilename, String html, FileInfoList fiList) {
		if (html != null) {
			String htmlPath = FileUtils.filePath(htmlFilename);
			// Names from the HTML get an empty prefix, so they stay relative to the HTML folder.
			// The src/href pattern accepts all-lower or all-upper attribute names only.
			addFilenamesMatchingPattern(html, "", fiList, "(?:src|SRC|href|HREF)=[\"'](.*?)[\"']");
			addFilenamesMatchingPattern(html, "", fiList, "url\\([\"'](.*?)[\"']\\)");
			// Audio files referenced in data attributes, e.g. data-audiosrc="music\phrase1.mp3"
			addFilenamesMatchingPattern(html, "", fiList, "data-[a-z-]+=[\"']((?:[-_a-zA-Z0-9\\\\]+)(?:.mp3|.MP3|.wav|.WAV))[\"']");

			// url() references inside a CSS file are relative to that CSS file, so they get its
			// folder as a prefix. For example, "css/style.css" containing url('img/bg.png') yields
			// "css/img/bg.png". The results collect in a separate list and are appended after the
			// loop. CSS files found this way are not scanned again.
			FileInfoList moreFiles = new FileInfoList();
			for (FileInfo fi : fiList) {
				if (fi.getFileType() == org.renvaren.app.lib.common.config.FileType.CSS) {
					String cssFilename = FileUtils.fileSep(htmlPath, fi.getFilename());

					if (FileUtils.fileExists(cssFilename)) {
						String css = FileUtils.readFileToString(cssFilename);
						addFilenamesMatchingPattern(css, FileUtils.filePath(fi.getFilename()), moreFiles,
								"url\\([\"'](.*?)[\"']\\)");
					}
				}
			}
			fiList.addAll(moreFiles);
		}
	}

	private void addFilenamesMatchingPattern(String html, String localPath, FileInfoList fiList, String regex) {
		Pattern pattern = Pattern.compile(regex);

		Matcher m = pattern.matcher(html);

		while (m.find()) {
			String filename = decodeFilename(m.group(1));
			// Drops blank values, javascript: links, anything containing "?id=", and fragment
			// links. The rest must be local and not omitted. addIfNotAlready keeps each name once.
			if (StringUtils.isNotBlank(filename) && filename.startsWith("javascript:") == false &&
					filename.contains("?id=") == false && // LinkedFiles/svgImages.js?id=
					filename.startsWith("#") == false) {
				boolean isLocal = isLocalFilename(filename);
				if (isLocal && isIncludeFile(filename)) {
					String filenameWithPath = FileUtils.fileSep(localPath, filename);
					fiList.addIfNotAlready(filenameWithPath);
				}
			}
		}
	}

	private static final String[] OMIT_FILES = {
			"bloomPlayer.js", "desktop.ini" // exclude Windows desktop.ini files.
	};

	/**
	 * The comparison is against the whole string, ignoring case. So "Desktop.INI" is omitted, but
	 * a name that carries a path, such as "sub/desktop.ini", is kept.
	 */
	private boolean isIncludeFile(String filename) {
		boolean result = true;
		for (String omit : OMIT_FILES) {
			if (omit.equalsIgnoreCase(filename)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * URLDecoder turns "%20" and "+" into spaces. If the encoding exception occurs, it is only
	 * printed and the undecoded name is returned.
	 */
	private String decodeFilename(String filename) {
		String result = filename;
		try {
			if (result != null)
				result = URLDecoder.decode(filename, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean isLocalFilename(String filename) {
		return FileUtils.isLocalFilename(filename);
	}

	public static String getTempIllustrationsDir() {
		return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "illustrations");
	}

	/**
	 * Rebuilds the book's list from the EPUB in two passes. The first numbers non-nav XHTML spine
	 * items in reading order. The second appends manifest XHTML not already listed, continuing the
	 * numbering, plus unnumbered CSS, JPG and PNG entries. For example, a spine of a and b with c
	 * also in the manifest gives a=1, b=2, c=3. Returns the folder holding content.opf, or "" when
	 * the manifest is empty.
	 */
	public String addEpubFilesForBook(BookCollection bc, Book book) {
		String epubFilename = CommonReaderFileManager.getFullBookFilename(bc, book, getDataDir());
		FileInfoList fiList = book.getAssociatedHtmlFiles();
		fiList.clear();

		EpubContent content = getEpubContent(epubFilename);
		String contentDir = "";
		if (content.getContentItems().isEmpty() == false) {
			int chapterCount = 0;
			contentDir = FileUtils.filePath(content.getContentFilename());
			for (EpubContentItem item : content.getSpineItems()) {
				if (item.isXhtml()) {
					boolean isNav = item.getProperties().equalsIgnoreCase("nav");
					if (isNav == false) {
						String filename = FileUtils.fileSep(contentDir, item.getFilename());
						chapterCount++;
						fiList.add(filename, chapterCount);
					}
				}
			}
			for (EpubContentItem item : content.getContentItems()) {
				if (item.hasMediaType()) {
					String filename;
					switch (item.getMediaType()) {
					case XHTML:
						boolean isNav = item.getProperties().equalsIgnoreCase("nav");
						if (isNav == false) {
							filename = FileUtils.fileSep(contentDir, item.getFilename());
							if (fiList.hasFilename(filename) == false) {
								chapterCount++;
								fiList.add(filename, chapterCount);
							}
						}
						break;
					case STYLESHEET_CSS:
					case IMAGE_JPG:
					case IMAGE_PNG:
						filename = FileUtils.fileSep(contentDir, item.getFilename());
						fiList.addIfNotAlready(filename);
						break;
					}
				}
			}
		}
		return contentDir;
	}

	public EpubContent getEpubContent(String epubFilename) {
		EpubContent content = new EpubContent();

		// getUnzipDir empties the target folder first, so files from an earlier import of the same
		// name do not mix in.
		String epubDir = getUnzipDir(epubFilename);
		boolean unzipped = ZipUtils.unZipFileToDir(epubFilename, epubDir);
		if (unzipped) {
			String contentFilename = getFullContentFilename(epubDir);
			if (FileUtils.fileExists(contentFilename)) {
				content.setContentFilename(contentFilename);
				EpubContentParser parser = new EpubContentParser(content);
				FileManager.parseFile(parser, contentFilename);
			}
		}
		return content;
	}

	/**
	 * Looks for content.opf one level down in each subfolder and stops at the first hit. If none
	 * exists, the last path tried is returned; with no subfolders the result is null.
	 */
	private String getFullContentFilename(String epubDir) {
		String contentFilename = null;
		List<String> subDirs = FileUtils.getSubDirectoryList(epubDir);
		for (String subDir : subDirs) {
			contentFilename = FileUtils.fileSep(epubDir, subDir, "content.opf");
			if (FileUtils.fileExists(contentFilename)) {
				break;
			}
		}
		return contentFilename;
	}

	/**
	 * The folder is <temp>/unzip/<archive name without extension>. It is created if missing, then
	 * cleaned.
	 */
	private String getUnzipDir(String srcFilename) {
		String tempUnzipDir = getTempUnzipDir();
		String unzipDir = FileUtils.fileSep(tempUnzipDir, FileUtils.filenameWithoutPathAndExt(srcFilename));
		FileUtils.makeDirectories(unzipDir);
		FileUtils.cleanDirectory(unzipDir);
		return unzipDir;
	}

	public static String getTempUnzipDir() {
		return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "unzip");
	}

	/**
	 * With a non-blank srcFolder, the name is used as is if it exists, else joined to srcFolder.
	 * Otherwise the data folder is searched by file type, and types outside the listed cases give
	 * null. Any resolved CSS path is replaced by the path of a processed temp copy.
	 */
	public String getFullFilenameForFile(BookCollection bc, Book book, FileInfo fileInfo, String srcFolder) {
		String fullFilename = null;
		String filename = fileInfo.getFilename();

		if (StringUtils.isNotBlank(srcFolder)) {
			if (FileUtils.fileExists(filename)) {
				fullFilename = filename;
			} else {
				fullFilename = FileUtils.fileSep(srcFolder, filename);
			}
		} else {
			String dataFolder = getDataDir();
			String booksDir = FileUtils.fileSep(dataFolder, "books");

			switch (fileInfo.getFileType()) {
				case CSS:
					fullFilename = CommonReaderFileManager.getFullCssFilename(bc, book, filename, dataFolder);
					break;
				case JAVASCRIPT:
					fullFilename = CommonReaderFileManager.getFullJsFilename(bc, book, filename, dataFolder);
					break;
				case HTML:
					fullFilename = CommonReaderFileManager.getFullFilename(filename, FileUtils.fileSep(booksDir, bc.getId()), book.getBookId());
					// The psb fallback runs only when the lookup result is blank. The following
					// fallbacks, to the collection folder and then the books folder, run whenever
					// the current result does not exist as a file.
					if (StringUtils.isBlank(fullFilename) && book.isBloomBook())
						fullFilename = CommonReaderFileManager.getFullFilename(filename, FileUtils.fileSep(booksDir, bc.getId(), book.getBookId()), "psb");
					if (FileUtils.fileExists(fullFilename) == false)
						fullFilename = CommonReaderFileManager.getFullFilename(filename, booksDir, bc.getId());
					if (FileUtils.fileExists(fullFilename) == false)
						fullFilename = CommonReaderFileManager.getFullFilename(filename, dataFolder, "books");
					break;
				case IMAGE_JPEG:
				case IMAGE_PNG:
				case IMAGE_TIFF:
					// Images are looked up in the book's images folder; for Bloom books,
					// psb/images is tried when that gives a blank result.
					fullFilename = CommonReaderFileManager.getFullFilename(filename, FileUtils.fileSep(booksDir, bc.getId(), book.getBookId()), "images");
					if (StringUtils.isBlank(fullFilename) && book.isBloomBook())
						fullFilename = CommonReaderFileManager.getFullFilename(filename, FileUtils.fileSep(booksDir, bc.getId(), book.getBookId(), "psb"), "images");
					break;
			}
		}
		if (StringUtils.isNotBlank(fullFilename) && fileInfo.getFileType() == org.renvaren.app.lib.common.config.FileType.CSS) {
			fullFilename = processCssFileForApp(fullFilename, book);
		}
		return fullFilename;
	}

	/**
	 * Writes the parsed CSS to the temp books folder as "<base name>-modified.css", so CSS files
	 * with the same base name overwrite each other's output. Returns that temp path.
	 */
	public String processCssFileForApp(String cssFilename, Book book) {
		String input = FileUtils.readFileToString(cssFilename);

		BloomBookParser parser = getBloomBookParser(book);
		String css = parser.processCss(cssFilename, input);

		String tempDir = CommonReaderFileManager.getTempBooksDir();
		String tempCssFilename = FileUtils.fileSep(tempDir,
				StringUtils.filenameWithoutPathAndExt(cssFilename)) + "-modified.css";
		FileUtils.writeToFile(css, tempCssFilename);

		return tempCssFilename;
	}

	private BloomBookParser getBloomBookParser(Book book) {
		if (mBloomBookParser == null)
			mBloomBookParser = new BloomBookParser(book);
		else
			mBloomBookParser.setBook(book);
		return mBloomBookParser;
	}

	public boolean isBloomBook(String html) {
		boolean result = false;
		// Detection rests only on the text "BloomFormatVersion" appearing anywhere in the HTML.
		if (html.contains("BloomFormatVersion")) {
			result = true;
		}
		return result;
	}

	/**
	 * Expects the layout <documents>/Bloom/<collection>/<book>/<book>.htm; book folders without
	 * that file are skipped. Each item's title is the file name without extension, and its
	 * collection is the collection folder's name.
	 */
	public BloomBookItems getAvailableBloomBooks() {
		BloomBookItems bloomBooks = new BloomBookItems();
		String docsFolder = getSettings().getUserDocumentsFolder();
		String bloomFolder = FileUtils.fileSep(docsFolder, "Bloom");

		List<String> collectionFolders = FileUtils.getSubDirectoryList(bloomFolder);
		if (collectionFolders != null) {
			for (String folder : collectionFolders) {
				String collectionFolder = FileUtils.fileSep(bloomFolder, folder);
				List<String> bookFolders = FileUtils.getSubDirectoryList(collectionFolder);
				if (bookFolders != null) {
					for (String bkFolder : bookFolders) {
						String bookFolder = FileUtils.fileSep(collectionFolder, bkFolder);
						String bookFilename = FileUtils.fileSep(bookFolder, bkFolder + ".htm");
						if (FileUtils.fileExists(bookFilename)) {
							BloomBookItem book = bloomBooks.add(bookFilename);
							book.setTitle(FileUtils.filenameWithoutPathAndExt(bookFilename));
							book.setCollection(folder);
						}
					}
				}
			}
		}

		return bloomBooks;
	}

	private Settings getSettings() {
		return mSettings;
	}

	/**
	 * The pattern needs the name attribute before content within one tag on one line, ignoring
	 * case, with the name matched literally. For example, <meta name="author" content="X"> with
	 * name "author" gives "X". Returns the first match, or "" when no line matches or lines is
	 * null.
	 */
	public String getHtmlMetaValue(List<String> lines, String name) {
		String result = "";
		if (lines != null) {
			String regex = "<meta\\s+[^>]*name=[\"']?"+ Pattern.quote(name) +"[\"']?[^>]*content=[\"'](.*?)[\"'][^>]*>";
			Pattern metaPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			for (String line : lines) {
				Matcher matcher = metaPattern.matcher(line);
				if (matcher.find()) {
					result = matcher.group(1);
					break;
				}
			}
		}
		return result;
	}
}

/*
 * Converts a .docx into USFM lines for one book. The file is unzipped into a cleaned temp folder,
 * and its core properties, relationships, numbering, styles and footnotes are parsed into holder
 * objects. Embedded PNG/JPEG media are copied into the book's image folder, then word/document.xml
 * is fed with those holders to DocxParser, which fills an Elements list that is written to the
 * destination. Afterwards, paragraph and character styles with no known marker are registered as
 * custom markers and "imported" styles in the library config, and images the parser reported as
 * rotated are rotated on disk. mBookType starts as the book's type and is replaced by the parser's
 * result; getDocxTitle reuses only the unzip and properties steps.
 */
package org.renvaren.app.builder.common.reader.importing;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageTransform;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleLevel;
import org.renvaren.app.lib.common.config.style.StyleType;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinitions;
import org.renvaren.app.lib.common.writer.docx.DocxProps;
import org.renvaren.app.lib.common.writer.docx.DocxRelationships;
import org.renvaren.app.lib.common.writer.docx.DocxRunProperties;
import org.renvaren.app.lib.common.writer.docx.DocxStyle;
import org.renvaren.app.lib.common.writer.docx.DocxStyles;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.parser.docx.DocxFootnotes;
import org.renvaren.app.lib.scripture.parser.docx.DocxNumberingParser;
import org.renvaren.app.lib.scripture.parser.docx.DocxParser;
import org.renvaren.app.lib.scripture.parser.docx.DocxPropsParser;
import org.renvaren.app.lib.scripture.parser.docx.DocxRelsParser;
import org.renvaren.app.lib.scripture.parser.docx.DocxStylesParser;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

public class DocxImportManager {
	private final AppLibrary mLibrary;
	private final Book mBook;
	private final BookCollection mBookCollection;
	/**
	 * Not final: a conversion sets it, first from the book and then from the parser, and
	 * setBookType can override it.
	 */
	private BookType mBookType;

	public DocxImportManager(AppLibrary library, BookCollection bc, Book book) {
		mLibrary = library;
		mBookCollection = bc;
		mBook = book;
	}

	/**
	 * Returns true once word/document.xml exists and the output is written, even if parsing threw
	 * part way. In that case the file holds the id/toc2 elements plus whatever the parser added
	 * before the failure. It returns false, writing nothing, when unzipping fails or document.xml
	 * is absent.
	 */
	public boolean convertDocxFileToUsfm(String srcFilename, String destFilename,
			ImageManager imgManager) {
		boolean success = false;
		mBookType = mBook.getBookType();
		Elements data = new Elements();
		DocxRelationships rels = new DocxRelationships();
		DocxProps props = new DocxProps();
		DocxStyles styles = new DocxStyles();
		DocxFootnotes footnotes = new DocxFootnotes();
		DocxNumberingDefinitions numDefs = new DocxNumberingDefinitions();
		// The folder is named after the docx's base name and emptied first, so leftovers from an
		// earlier import of a same-named file don't mix in.
		String unzipDir = getUnzipDirForDocx(srcFilename);
		boolean unzipped = ZipUtils.unZipFileToDir(srcFilename, unzipDir);
		if (unzipped) {
			parseDocumentProperties(unzipDir, props);
			// The id element goes in first, so the USFM begins with the book id. toc2 prefers the
			// book's name and falls back to the docx title property.
			String bookId = mBook != null ? mBook.getBookId() : "";
			if (StringUtils.isNotBlank(bookId)) {
				data.addElement("id", bookId);
			}
			String bookName = mBook != null ? mBook.getName() : "";
			if (StringUtils.isNotBlank(bookName)) {
				data.addElement("toc2", bookName);
			} else if (StringUtils.isNotBlank(props.getTitle())) {
				data.addElement("toc2", props.getTitle());
			}
			parseDocumentRels(unzipDir, rels);
			parseDocumentNumbering(unzipDir, numDefs);
			parseDocumentStyles(unzipDir, styles);
			// The footnotes parse uses the styles, numbering and relationships holders, so those
			// three must be filled before it.
			parseFootnotes(unzipDir, footnotes, styles, numDefs, rels);
			extractImagesFromDocument(unzipDir, mLibrary, imgManager);
			String docFilename = FileUtils.fileSep(unzipDir, "word/document.xml");
			if (FileUtils.fileExists(docFilename)) {
				try {
					List<String> lines = FileUtils.readFileToStringList(docFilename);
					// The part is re-encoded as UTF-8 into an in-memory stream, the same way every
					// helper below feeds its parser.
					byte[] bytes = StringUtils.concatStringList(lines).getBytes("UTF-8");
					InputStream is = new ByteArrayInputStream(bytes);
					DocxParser docxParser = new DocxParser();
					docxParser.setData(data);
					docxParser.setFootnotes(footnotes);
					docxParser.setMarkers(mLibrary.getConfig().getMarkers());
					docxParser.setNumbering(numDefs);
					docxParser.setRelationships(rels);
					docxParser.setStyles(styles);
					docxParser.setInputStream(is);
					docxParser.setBookType(mBook.getBookType());
					docxParser.parse();
					// Used style lists and image transforms are gathered during parse(), so both
					// follow steps must come after it.
					addCustomStyles(docxParser, mLibrary);
					mBookType = docxParser.getBookType();
					transformImages(docxParser.getImageTransforms());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs even when the try block failed, so partial output is still written.
				List<String> usfmLines = data.getLines();
				FileUtils.writeToFile(usfmLines, destFilename);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Only positive rotations are handled. The rotated copy is written beside the original as
	 * "<name>-transformed", then the original is deleted and the copy moved into its place, so the
	 * filename the book's Images refers to stays valid. The stored width and height are re-read
	 * from the rotated file, since a quarter turn swaps them.
	 */
	private void transformImages(List<ImageTransform> imageTransforms) {
		for (ImageTransform trans : imageTransforms) {
			if (trans.getRotation() > 0) {
				String srcFilename = CommonReaderFileManager.getFullIllustrationFilename(
						trans.getFilename(), mBookCollection, mBook,
						CommonReaderFileManager.getDataDir(mLibrary));
				if (FileUtils.fileExists(srcFilename)) {
					String path = FileUtils.filePath(srcFilename);
					String destFilename = FileUtils.fileSep(path, trans.getFilename() + "-transformed");
					ImageUtils.rotateImage(srcFilename, destFilename, trans.getRotation());
					if (FileUtils.fileExists(destFilename)) {
						FileUtils.deleteFile(srcFilename);
						FileUtils.move(destFilename, srcFilename);
						Image image = mBook.getImages().getImageFromFilename(FileUtils.filenameWithoutPath(srcFilename));
						if (image != null) {
							Dimension dim = ImageUtils.getImageDimension(srcFilename);
							if (dim != null) {
								image.setWidth(dim.width);
								image.setHeight(dim.height);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each used paragraph style id reuses a marker of the same name if one exists. Otherwise it
	 * tries "p_"+id, and if that is also unknown it adds it as a custom paragraph marker. For
	 * example, a docx style "Quote" with no "Quote" marker gives marker "p_Quote" and config style
	 * "div.p_Quote". Character styles follow the same steps with "c_", "span." and markers that
	 * are also INLINE. A config style is created only when none of that name exists, so
	 * re-importing neither duplicates nor overwrites one.
	 */
	private void addCustomStyles(DocxParser docxParser, AppLibrary library) {
		Styles styles = library.getConfig().getStyles();
		Markers markers = library.getConfig().getMarkers();
		for (String usedStyleName : docxParser.getUsedParaStyles()) {
			String paraMarker = usedStyleName;
			Marker marker = markers.getFromName(paraMarker);
			if (marker == null) {
				paraMarker = "p_" + usedStyleName;
				marker = markers.getFromName(paraMarker);
				if (marker == null) {
					marker = markers.add(paraMarker, StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
					marker.setCustom(true);
				}
			}
			String styleName = "div." + paraMarker;
			Style style = styles.getStyle(styleName);
			if (style == null) {
				DocxStyle docxStyle = docxParser.getStyles().getFromStyleId(usedStyleName);
				// The docx display name is preferred for the description; the style id is used
				// when the style isn't found or has no name.
				String description = (docxStyle != null && docxStyle.hasName()) ? docxStyle.getName() : usedStyleName;
				addCustomStyle(styles, description, styleName, docxStyle);
			}
		}
		for (String usedStyleName : docxParser.getUsedCharStyles()) {
			String charMarker = usedStyleName;
			Marker marker = markers.getFromName(charMarker);
			if (marker == null) {
				charMarker = "c_" + usedStyleName;
				marker = markers.getFromName(charMarker);
				if (marker == null) {
					marker = markers.add(charMarker, StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
					marker.setCustom(true);
				}
			}
			String styleName = "span." + charMarker;
			Style style = styles.getStyle(styleName);
			if (style == null) {
				DocxStyle docxStyle = docxParser.getStyles().getFromStyleId(usedStyleName);
				String description = (docxStyle != null && docxStyle.hasName()) ? docxStyle.getName() : usedStyleName;
				addCustomStyle(styles, description, styleName, docxStyle);
			}
		}
	}

	/**
	 * The "Imported Styles" heading is added only once, detected by its category, before the first
	 * imported style. Run properties become CSS declarations: bold, italic and colour "FF0000"
	 * give "font-weight:bold; font-style:italic; color: #FF0000; ". With no matching docx style,
	 * the style gets no declarations.
	 */
	private void addCustomStyle(Styles styles, String description, String styleId, DocxStyle docxStyle) {
		if (!styles.hasStyleOfCategory("imported")) {
			Style heading = styles.addStyleSectionHeading("Imported Styles");
			heading.setCategory("imported");
			heading.setApplicableLevels(EnumSet.of(StyleLevel.APP_LEVEL, StyleLevel.BOOK_COLLECTION_LEVEL, StyleLevel.BOOK_LEVEL));
		}
		Style style = styles.addStyle(styleId);
		style.setDescription(description);
		style.setCategory("imported");
		style.setApplicableLevels(EnumSet.of(StyleLevel.APP_LEVEL, StyleLevel.BOOK_COLLECTION_LEVEL, StyleLevel.BOOK_LEVEL));
		if (docxStyle != null) {
			StringBuilder sb = new StringBuilder();
			DocxRunProperties runProps = docxStyle.getRunProperties();
			if (runProps.isBold()) {
				sb.append("font-weight:bold; ");
			}
			if (runProps.isItalic()) {
				sb.append("font-style:italic; ");
			}
			if (runProps.isStrikethrough()) {
				sb.append("text-decoration:line-through; ");
			}
			if (runProps.isUnderline()) {
				sb.append("text-decoration:underline; ");
			}
			if (runProps.hasColor()) {
				sb.append("color: #").append(runProps.getColor()).append("; ");
			}
			String declarations = sb.toString();
			styles.addOrModifyDeclarations(style, declarations);
		}
	}

	/**
	 * The folder is created and then emptied, so it exists and is empty whether or not an earlier
	 * run left files.
	 */
	private String getUnzipDirForDocx(String srcFilename) {
		String tempUnzipDir = getTempUnzipDir();
		String unzipDir = FileUtils.fileSep(tempUnzipDir, FileUtils.filenameWithoutPathAndExt(srcFilename));
		unzipDir = unzipDir.trim();
		FileUtils.makeDirectories(unzipDir);
		FileUtils.cleanDirectory(unzipDir);
		return unzipDir;
	}

	/**
	 * Shared root for all docx unzips; each file gets a subfolder named after its base name.
	 */
	public static String getTempUnzipDir() {
		return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "unzip");
	}

	/**
	 * A missing part leaves its holder unchanged, and parse errors are printed rather than thrown.
	 * The other parse helpers below follow the same pattern.
	 */
	private void parseDocumentProperties(String unzipDir, DocxProps props) {
		String propsFilename = FileUtils.fileSep(unzipDir, "docProps/core.xml");
		if (FileUtils.fileExists(propsFilename)) {
			try {
				List<String> lines = FileUtils.readFileToStringList(propsFilename);
				byte[] bytes = StringUtils.concatStringList(lines).getBytes("UTF-8");
				InputStream is = new ByteArrayInputStream(bytes);
				DocxPropsParser parser = new DocxPropsParser();
				parser.setData(props);
				parser.setInputStream(is);
				parser.parse();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void parseDocumentRels(String unzipDir, DocxRelationships rels) {
		String relsFilename = FileUtils.fileSep(unzipDir, "word", "_rels/document.xml.rels");
		if (FileUtils.fileExists(relsFilename)) {
			try {
				List<String> lines = FileUtils.readFileToStringList(relsFilename);
				byte[] bytes = StringUtils.concatStringList(lines).getBytes("UTF-8");
				InputStream is = new ByteArrayInputStream(bytes);
				DocxRelsParser parser = new DocxRelsParser();
				parser.setData(rels);
				parser.setInputStream(is);
				parser.parse();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void parseDocumentStyles(String unzipDir, DocxStyles styles) {
		String stylesFilename = FileUtils.fileSep(unzipDir, "word", "styles.xml");
		if (FileUtils.fileExists(stylesFilename)) {
			try {
				List<String> lines = FileUtils.readFileToStringList(stylesFilename);
				byte[] bytes = StringUtils.concatStringList(lines).getBytes("UTF-8");
				InputStream is = new ByteArrayInputStream(bytes);
				DocxStylesParser parser = new DocxStylesParser();
				parser.setData(styles);
				parser.setInputStream(is);
				parser.parse();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This parser gets no Elements data; its results reach the caller only through the footnotes
	 * holder, which the main document parse then receives.
	 */
	private void parseFootnotes(String unzipDir, DocxFootnotes footnotes, DocxStyles styles,
			DocxNumberingDefinitions numDefs, DocxRelationships rels) {
		String filename = FileUtils.fileSep(unzipDir, "word", "footnotes.xml");
		if (FileUtils.fileExists(filename)) {
			try {
				List<String> lines = FileUtils.readFileToStringList(filename);
				byte[] bytes = StringUtils.concatStringList(lines).getBytes("UTF-8");
				InputStream is = new ByteArrayInputStream(bytes);
				DocxParser parser = new DocxParser();
				parser.setFootnotes(footnotes);
				parser.setNumbering(numDefs);
				parser.setRelationships(rels);
				parser.setStyles(styles);
				parser.setInputStream(is);
				parser.parse();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void parseDocumentNumbering(String unzipDir, DocxNumberingDefinitions numDefs) {
		String filename = FileUtils.fileSep(unzipDir, "word", "numbering.xml");
		if (FileUtils.fileExists(filename)) {
			try {
				List<String> lines = FileUtils.readFileToStringList(filename);
				byte[] bytes = StringUtils.concatStringList(lines).getBytes("UTF-8");
				InputStream is = new ByteArrayInputStream(bytes);
				DocxNumberingParser parser = new DocxNumberingParser();
				parser.setData(numDefs);
				parser.setInputStream(is);
				parser.parse();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only png, jpg and jpeg files, matched case-insensitively, are copied; each copy also turns
	 * on the "show-illustrations" feature. getFilenameList may return null when the docx has no
	 * media folder. A new ImageManager is made when the caller passes none.
	 */
	private void extractImagesFromDocument(String unzipDir, AppLibrary library, ImageManager imgManager) {
		String mediaDir = FileUtils.fileSep(unzipDir, "word", "media");
		List<String> mediaFiles = FileUtils.getFilenameList(mediaDir);
		ImageManager imgMgr = imgManager != null ? imgManager :
			new ImageManager(library);
		if (mediaFiles != null) {
			Images images = mBook.getImages();
			for (String mediaFilename : mediaFiles) {
				String ext = FileUtils.getFilenameExt(mediaFilename);
				if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
					String imgFilename = FileUtils.fileSep(mediaDir, mediaFilename);
					// Rebuilding the name from base name and extension keeps the original
					// extension's case.
					String destFilename = FileUtils.filenameWithoutPathAndExt(mediaFilename) + "." + ext;
					String destFolder = CommonReaderFileManager.getFullPathForBookImagesFolder(mBookCollection, mBook, getDataDir());
					imgMgr.addImageToFullFolderPath(images, imgFilename, destFilename, destFolder);
					library.getConfig().getFeatures().setBooleanValue("show-illustrations", true);
				}
			}
		}
	}

	/**
	 * A library without a data dir yet, such as one still being created, uses the temp new-app
	 * folder instead.
	 */
	private String getDataDir() {
		return mLibrary.hasDataDir() ? mLibrary.getDataDir() : FileManager.getTempNewAppFolder();
	}

	/**
	 * Unzips into the same folder a conversion would use, so calling it clears that folder for a
	 * same-named docx. It returns "" when unzipping fails or the title is blank.
	 */
	public String getDocxTitle(String docxFilename) {
		String result = "";
		DocxProps props = new DocxProps();
		String unzipDir = getUnzipDirForDocx(docxFilename);
		boolean unzipped = ZipUtils.unZipFileToDir(docxFilename, unzipDir);
		if (unzipped) {
			parseDocumentProperties(unzipDir, props);
			if (StringUtils.isNotBlank(props.getTitle())) {
				result = props.getTitle();
			}
		}
		return result;
	}

	public BookType getBookType() {
		return mBookType;
	}

	public void setBookType(BookType bookType) {
		mBookType = bookType;
	}
}

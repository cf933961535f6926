/*
 * Renders the first page of a library document's PDF to a PNG at 150 DPI in the library's
 * contents-images folder and returns the new image's bare filename. createContentsImage builds the
 * PDF path under the data dir's "documents" folder and derives the image name, then hands both to
 * renderFirstPdfPage. An empty string comes back when the library, document or filename is
 * missing, the PDF doesn't exist, it has no pages, or loading or writing throws.
 * isGeneratedContentsImage recognises such images by their "pdf-" prefix.
 */
package org.renvaren.app.builder.common.reader.documents;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class PdfDocumentImageCreator {
	private static final int FIRST_PAGE_INDEX = 0;
	private static final int THUMBNAIL_DPI = 150;
	private static final String CONTENTS_IMAGE_FILENAME_PREFIX = "pdf-";

	/**
	 * Only the filename is returned, not the full path, so callers resolve it against the contents
	 * images dir themselves; an empty string means no image was made.
	 */
	public String createContentsImage(AppLibrary library, Document document) {
		String result = "";
		if (library != null && document != null && StringUtils.isNotBlank(document.getFilename())) {
			String pdfFilename = getFullDocumentFilename(library, document);
			String imageFilename = getContentsImageFilename(document);
			String imageFullFilename = FileUtils.fileSep(CommonReaderFileManager.getDataContentsImagesDir(library), imageFilename);
			// Short-circuit order means rendering is attempted only when the PDF is present.
			if (FileUtils.fileExists(pdfFilename)
					&& renderFirstPdfPage(pdfFilename, imageFullFilename)) {
				result = imageFilename;
			}
		}
		return result;
	}

	private String getFullDocumentFilename(AppLibrary library, Document document) {
		return FileUtils.fileSep(library.getDataDir(), "documents", document.getFilename());
	}

	private boolean renderFirstPdfPage(String pdfFilename, String imageFilename) {
		boolean success = false;
		// try-with-resources closes the PDDocument even when rendering throws; an IOException from
		// loading or writing is printed and leaves success false.
		try (PDDocument pdf = PDDocument.load(new File(pdfFilename))) {
			if (pdf.getNumberOfPages() > 0) {
				PDFRenderer renderer = new PDFRenderer(pdf);
				BufferedImage image = renderer.renderImageWithDPI(
						FIRST_PAGE_INDEX, THUMBNAIL_DPI, ImageType.RGB);
				// The output folder may not exist yet, so it is created before writing.
				FileUtils.makeDirectories(FileUtils.filePath(imageFilename));
				ImageUtils.writeImageToFile(image, imageFilename);
				// Success is judged by the output file being present afterwards, not by any result
				// from the writer.
				success = FileUtils.fileExists(imageFilename);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * For "Intro.pdf" the result is "pdf-Intro-" plus the hex of the lowercased filename's
	 * hashCode plus ".png". The lowercasing makes names that differ only in case share one image.
	 * Integer.toHexString prints a negative hash in unsigned form.
	 */
	private String getContentsImageFilename(Document document) {
		String baseName = FileUtils.filenameWithoutPathAndExt(document.getFilename());
		String hash = Integer.toHexString(
				document.getFilename().toLowerCase(Locale.ROOT).hashCode());
		return CONTENTS_IMAGE_FILENAME_PREFIX + baseName + "-" + hash + ".png";
	}

	public boolean isGeneratedContentsImage(String imageFilename) {
		return StringUtils.isNotBlank(imageFilename)
				&& imageFilename.startsWith(CONTENTS_IMAGE_FILENAME_PREFIX);
	}
}

/*
 * Gives a target library the tab types that the pasted books refer to, taking each one from the
 * source library. A type is added only when the source has it and the target does not. Its name,
 * style, layout, content type and images are copied, the target's type list is marked as no longer
 * default, and the library is flagged as modified.
 */
package org.renvaren.app.builder.common.reader.books;

import java.awt.Dimension;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;

final class BookTabTypeCopier {
	private BookTabTypeCopier() {
	}

	static void addMissingTabTypes(AppLibrary sourceLibrary, AppLibrary targetLibrary,
			List<Book> bookTabs) {
		TabTypes sourceTypes = sourceLibrary.getConfig().getTabTypes();
		TabTypes targetTypes = targetLibrary.getConfig().getTabTypes();
		for (Book bookTab : bookTabs) {
			String id = bookTab.getTabTypeId();
			TabType sourceType = sourceTypes.getFromId(id);
			// Books whose type is missing in the source are skipped. When several books share a
			// new type, only the first adds it, because later lookups find it in the target.
			if (sourceType != null && targetTypes.getFromId(id) == null) {
				TabType added = targetTypes.add(id);
				added.getName().copyFrom(sourceType.getName());
				added.setStyle(sourceType.getStyle());
				added.setLayout(sourceType.getLayout());
				added.setContentType(sourceType.getContentType());
				copyImages(sourceLibrary, targetLibrary, sourceType, added);
				targetTypes.setDefault(false);
				targetLibrary.setModified(true);
			}
		}
	}

	/**
	 * Brings over each source image: an image file already in the target folder is reused,
	 * otherwise the source file is imported through ImageManager.
	 */
	private static void copyImages(AppLibrary sourceLibrary, AppLibrary targetLibrary,
			TabType sourceType, TabType targetType) {
		String sourceDir = FileManager.getTabImagesFolder(sourceLibrary.getDataDir());
		String targetDir = FileManager.getTabImagesFolder(targetLibrary.getDataDir());
		ImageManager imageManager = new ImageManager(targetLibrary);
		for (Image image : sourceType.getImages()) {
			String sourceFilename = FileUtils.fileSep(sourceDir, image.getFilename());
			String targetFilename = FileUtils.fileSep(targetDir, image.getFilename());
			if (FileUtils.fileExists(targetFilename)) {
				// The size is read from the existing file, and the source image's recorded width
				// and height are used when that fails.
				Dimension dim = FileUtils.getImageDimension(targetFilename);
				int width = (dim != null) ? dim.width : image.getWidth();
				int height = (dim != null) ? dim.height : image.getHeight();
				targetType.getImages().add(image.getFilename(), width, height);
			} else if (FileUtils.fileExists(sourceFilename)) {
				imageManager.addImage(targetType.getImages(), sourceFilename);
			}
		}
	}
}

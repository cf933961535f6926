/*
 * Keeps one copied book collection in static fields and pastes a duplicate of it into a target
 * library. preparePaste builds a plan: it duplicates the collection's settings, empties the copy
 * of books and tabs, and hands the source books to BookClipboard for pasting. The plan from
 * preparePaste is then given to copyFiles and completePaste. Unless the paste is cancelled,
 * completePaste copies the fonts and illustration files the target lacks and adds the new
 * collection to the target library.
 */
package org.renvaren.app.builder.common.reader.books;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.writer.CommonReaderAppWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Manages internal copy/paste of a whole book collection, including its books,
 * audio sources, fonts and illustrations.
 */
public final class BookCollectionClipboard {
	/**
	 * These fields are shared by every caller and are only replaced by the next copy call, so one
	 * copied collection can be pasted more than once.
	 */
	private static AppLibrary mSourceLibrary;
	private static BookCollection mSourceCollection;
	private static Settings mSourceSettings;

	private BookCollectionClipboard() {
	}

	/**
	 * Links the target library and the new, still unregistered collection to the BookClipboard
	 * plan for its books; the audio-source and has-books methods just forward to that plan.
	 */
	public static final class PastePlan {
		private final AppLibrary mTargetLibrary;
		private final BookCollection mTargetCollection;
		private final BookClipboard.PastePlan mBooksPlan;

		private PastePlan(AppLibrary targetLibrary, BookCollection targetCollection,
				BookClipboard.PastePlan booksPlan) {
			mTargetLibrary = targetLibrary;
			mTargetCollection = targetCollection;
			mBooksPlan = booksPlan;
		}

		public List<AudioSource> getNewAudioSources() {
			return mBooksPlan.getNewAudioSources();
		}

		public void setAddNewAudioSources(boolean addNewAudioSources) {
			mBooksPlan.setAddNewAudioSources(addNewAudioSources);
		}

		public boolean hasBooksToPaste() {
			return mBooksPlan.hasBooksToPaste();
		}

		public BookCollection getTargetCollection() {
			return mTargetCollection;
		}
	}

	public static void copy(AppLibrary library, BookCollection collection, Settings settings) {
		mSourceLibrary = library;
		mSourceCollection = collection;
		mSourceSettings = settings;
	}

	/**
	 * A copied collection can be pasted only while it still belongs to its source library, so one
	 * removed after copy reports false here.
	 */
	public static boolean hasBookCollection() {
		return mSourceLibrary != null && mSourceCollection != null && mSourceSettings != null &&
				mSourceLibrary.getBookCollections().contains(mSourceCollection);
	}

	public static PastePlan preparePaste(AppLibrary targetLibrary) {
		PastePlan result = null;
		// Returns null when nothing is copied, when the target is null, when the collection cannot
		// be duplicated, or when BookClipboard gives no plan.
		if (hasBookCollection() && targetLibrary != null) {
			BookCollection targetCollection = loadCopyOfSourceCollection();
			if (targetCollection != null) {
				// The duplicate takes a new id from the target library, and its books and tabs are
				// cleared so that the books come in only through the BookClipboard paste below.
				targetCollection.setId(targetLibrary.getNextBookCollectionId());
				targetCollection.clearBooksAndTabs();
				// This replaces whatever BookClipboard held before with all books of the source
				// collection.
				BookClipboard.copy(mSourceLibrary, mSourceCollection, mSourceCollection.getBooks(),
						mSourceSettings);
				BookClipboard.PastePlan booksPlan = BookClipboard.preparePaste(targetLibrary, targetCollection);
				if (booksPlan != null) {
					result = new PastePlan(targetLibrary, targetCollection, booksPlan);
				}
			}
		}
		return result;
	}

	public static void copyFiles(PastePlan plan, BookClipboard.ProgressListener listener) {
		BookClipboard.copyFiles(plan.mBooksPlan, listener);
	}

	public static BookClipboard.PasteResult completePaste(PastePlan plan) {
		BookClipboard.PasteResult result = BookClipboard.completePaste(plan.mBooksPlan);
		// On cancel, fonts, illustrations and the collection itself are not added to the target.
		if (!result.isCancelled()) {
			copyMissingFonts(plan.mTargetLibrary);
			copyMissingIllustrations(plan.mTargetLibrary);
			// The collection is added before the lookup is rebuilt so that the rebuilt lookup
			// includes it.
			plan.mTargetLibrary.getBookCollections().add(plan.mTargetCollection);
			plan.mTargetLibrary.rebuildBookCollectionLookup();
			plan.mTargetLibrary.setModified(true);
		}
		return result;
	}

	/**
	 * Duplicates the collection by writing it as XML to a temporary file and loading that file
	 * into a new, empty library. Returns that library's first collection, or null if loading fails
	 * or yields no collection. The temporary file is deleted in either case.
	 */
	private static BookCollection loadCopyOfSourceCollection() {
		BookCollection result = null;
		String tempFilename = FileUtils.fileSep(CommonReaderFileManager.getTempAppBuilderDir(),
				"copied-book-collection.xml");
		CommonReaderAppWriter writer = new CommonReaderAppWriter(mSourceLibrary, mSourceSettings);
		writer.writeBookCollectionXml(mSourceCollection, tempFilename, false);
		AppLibrary copiedLibrary = new AppLibrary(mSourceSettings.getProgram());
		if (BookManager.loadConfig(tempFilename, copiedLibrary, mSourceSettings, false) &&
				!copiedLibrary.getBookCollections().isEmpty()) {
			result = copiedLibrary.getBookCollections().get(0);
		}
		FileUtils.deleteFile(tempFilename);
		return result;
	}

	/**
	 * For each used family the target lacks, adds every source font of that family whose file
	 * exists, so a family with two font entries adds both. A font file already in the target is
	 * not overwritten, but its font entry is still added.
	 */
	private static void copyMissingFonts(AppLibrary targetLibrary) {
		Fonts sourceFonts = mSourceLibrary.getConfig().getFonts();
		Fonts targetFonts = targetLibrary.getConfig().getFonts();
		Set<String> families = getUsedFontFamilies();
		for (String family : families) {
			if (!targetFonts.hasFontFamily(family)) {
				for (Font sourceFont : sourceFonts) {
					if (family.equals(sourceFont.getFamily())) {
						Font copiedFont =
								new Font(sourceFont);
						String sourceFilename =
								FileManager.getFullFontFilename(sourceFont, mSourceLibrary.getDataDir());
						String targetFilename =
								FileManager.getFullFontFilename(copiedFont, targetLibrary.getDataDir());
						if (FileUtils.fileExists(sourceFilename)) {
							if (!FileUtils.fileExists(targetFilename)) {
								FileUtils.makeDirectories(FileUtils.fileSep(targetLibrary.getDataDir(),
										"fonts"));
								FileUtils.copy(sourceFilename, targetFilename);
							}
							targetFonts.add(copiedFont);
						}
					}
				}
			}
		}
	}

	/**
	 * The linked set drops duplicates and keeps first-seen order: the collection's families come
	 * first, then each book's families in book order.
	 */
	private static Set<String> getUsedFontFamilies() {
		Set<String> result = new LinkedHashSet<String>();
		addUsedFontFamilies(result, mSourceCollection);
		for (Book book : mSourceCollection.getBooks()) {
			addUsedFontFamily(result, book.getStylesInfo().getTextFontFamily());
			addUsedStyleFontFamilies(result, book.getStylesInfo().getStyles());
			for (String family : book.getFontChoice().getFontFamilies()) {
				addUsedFontFamily(result, family);
			}
		}
		return result;
	}

	/**
	 * Collects the text font family, every family named in the styles, and the families of the
	 * font choice.
	 */
	private static void addUsedFontFamilies(Set<String> families,
			BookCollection collection) {
		addUsedFontFamily(families, collection.getStylesInfo().getTextFontFamily());
		addUsedStyleFontFamilies(families, collection.getStylesInfo().getStyles());
		for (String family : collection.getFontChoice().getFontFamilies()) {
			addUsedFontFamily(families, family);
		}
	}

	private static void addUsedStyleFontFamilies(Set<String> families, Styles styles) {
		for (String family : styles.getFontFamilies()) {
			addUsedFontFamily(families, family);
		}
	}

	/**
	 * Blank names, "system" in any letter case and generic families are skipped, so they are never
	 * looked up among the source fonts.
	 */
	private static void addUsedFontFamily(Set<String> families, String family) {
		if (StringUtils.isNotBlank(family) && !"system".equalsIgnoreCase(family) &&
				!Fonts.isGenericFontFamily(family)) {
			families.add(family);
		}
	}

	/**
	 * Copies every file in the source illustrations folder that the target lacks, whether or not
	 * the pasted collection uses it. Existing target files are kept unchanged.
	 */
	private static void copyMissingIllustrations(AppLibrary targetLibrary) {
		String sourceDir = FileManager.getIllustrationsFolder(mSourceLibrary.getDataDir());
		String targetDir = FileManager.getIllustrationsFolder(targetLibrary.getDataDir());
		for (String filename : FileUtils.getFilenameList(sourceDir)) {
			String sourceFilename = FileUtils.fileSep(sourceDir, filename);
			String targetFilename = FileUtils.fileSep(targetDir, filename);
			if (FileUtils.fileExists(sourceFilename) && !FileUtils.fileExists(targetFilename)) {
				FileUtils.makeDirectories(targetDir);
				FileUtils.copy(sourceFilename, targetFilename);
			}
		}
	}
}

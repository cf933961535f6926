package org.renvaren.app.builder.scripture;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.AppBuilderCallback;
import org.renvaren.app.builder.common.IPCheckerInfo;
import org.renvaren.app.builder.common.reader.CommonReaderIPChecker;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Reference;

public class SabIPChecker extends CommonReaderIPChecker {

	// Keys for biblica translations
	public static final String KEY_TRANSLATION_ENG_NIV = "PmO92Rn5ICHRgrJhJZZLx3ZZaEIBL2Uj";
	public static final String KEY_TRANSLATION_FRA_BDS = "EO00cxjVUxwrSMbNBJG9WPuCmPwLPHsU";
	public static final String KEY_TRANSLATION_ARB_NAV = "ExgW3geh3+/2Z5narMn39puMClylXj3l";
	public static final String KEY_TRANSLATION_HAU_HCB = "mIRzdve7T8qNIRbJruBIFW/v3Ew6c5HM";
	public static final String KEY_TRANSLATION_LUG_LCB = "T+T+oPqTnWJ8WCXCcUI6vPIO/07m099Z";
	public static final String KEY_TRANSLATION_POR_NVIP = "uhgYWd7GjDTkIbh8Yj/vF1xoVs2D+5cc";
	public static final String KEY_TRANSLATION_POR_OL = "RMDyeH0AS4ymA2wH5zdeMbiGPZ/OJlsj";
	public static final String KEY_TRANSLATION_RUS_NRT = "FG4oK+Rih68MwHXMVM1V9TyUfRFgiRI8";
	public static final String KEY_TRANSLATION_SPA_NVIC = "T4xraqR3gT4l3HESIr7/DQEdoZBAkv8I";
	public static final String KEY_TRANSLATION_SWH_NEN = "pIg+oW/1+06PFRN0f+20n7DW7+3d8CPK";
	public static final String KEY_TRANSLATION_SWH_NMM = "KIjAvJFFyNVwTEIrG9XnV7dYTbe4WE1e";
	public static final String KEY_TRANSLATION_TGL_TCB = "YUrQfENJT1v4Obwp/yb0TKpvmMai3EE+";
	
	// Keys for other translations
	public static final String KEY_TRANSLATION_ML_BAM = "7eFyF0ARciyjSr8oGaQAVEdoEJz5lXqI";
	public static final String KEY_TRANSLATION_BF_DYU = "ExgW3geh3+/2Z5narMn39puMClylXj3l";

	/**
	 * Holds the same object as the AppDefinition passed to the constructor, cast so that library
	 * methods such as getBookCollections and getDataDir can be called. The cast throws
	 * ClassCastException when the app is not an AppLibrary.
	 */
	private final AppLibrary mLibrary;
	
	public SabIPChecker(AppDefinition app, Settings settings) {
		super(app, settings);
		mLibrary = (AppLibrary)app;
	}
	
	// Translation code, name, copyright holder and encrypted key
	private static final String[][] TRANSLATIONS = new String[][] {
		{ "biblica-eng-niv", "New International Version", "Biblica, Inc.", KEY_TRANSLATION_ENG_NIV },
		{ "biblica-fra-bds", "La Bible du Semeur", "Biblica, Inc.", KEY_TRANSLATION_FRA_BDS },
		{ "biblica-arb-nav", "Holy Bible, New Arabic Version", "Biblica, Inc.", KEY_TRANSLATION_ARB_NAV },
		{ "biblica-hau-hcb", "Hausa Contemporary Bible", "Biblica, Inc.", KEY_TRANSLATION_HAU_HCB },
		{ "biblica-lug-lcb", "Luganda Contemporary Bible", "Biblica, Inc.", KEY_TRANSLATION_LUG_LCB },
		{ "biblica-por-nvip", "Nova Versão Internacional, NVI", "Biblica, Inc.", KEY_TRANSLATION_POR_NVIP },
		{ "biblica-por-ol", "O Livro", "Biblica, Inc.", KEY_TRANSLATION_POR_OL },
		{ "biblica-rus-nrt", "Holy Bible, New Russian Translation", "Biblica, Inc.", KEY_TRANSLATION_RUS_NRT },
		{ "biblica-spa-nvic", "Nueva Versión Internacional, NVI (Castellano)", "Biblica, Inc.", KEY_TRANSLATION_SPA_NVIC },
		{ "biblica-swh-nen", "Kiswahili Contemporary Scriptures (Neno: Biblia Takatifu)", "Biblica, Inc.", KEY_TRANSLATION_SWH_NEN },
		{ "biblica-swh-nmm", "Kiswahili Contemporary Version (Neno: Maandiko Matakatifu)", "Biblica, Inc.", KEY_TRANSLATION_SWH_NMM },
		{ "biblica-tgl-tcb", "Tagalog Contemporary Bible (Ang Salita ng Dios)", "Biblica, Inc.", KEY_TRANSLATION_TGL_TCB },
		{ "bs-mali-ml-bam", "Bible en bamanankan", "Alliance Biblique du Mali", KEY_TRANSLATION_ML_BAM },
		{ "bs-bf-dyu", "Bible en dioula", "Alliance Biblique du Burkina Faso", KEY_TRANSLATION_BF_DYU }
	};
	
	// Identifies specific texts by locations that can be checked for
	private static final String[][] TEXTS = new String[][] {
		{ "biblica-eng-niv", "MAT.3.8", "Produce fruit in keeping with repentance." },
		{ "biblica-fra-bds", "MAT.3.8", "Produisez plutôt pour fruits des actes qui montrent que vous avez changé." },
		{ "biblica-por-nvip", "MAT.3.8", "Deem fruto que mostre o arrependimento!" },
		{ "biblica-spa-nvic", "MAT.3.8", "Producid frutos que demuestren arrepentimiento." },
		{ "bs-mali-ml-bam", "MAT.3.8", "K\u025bwale minnu b'a jira ko aw nimisara aw ka jurumuw la" },
		{ "bs-bf-dyu", "MAT.3.8", "Aw ka k\u025bwali\u0272umanw k\u025b k'a yira ko aw nimisara ka faran aw ka kojuguw la." }
	};
	
	// Translation code and the filename prefix of its DBL zip file
	private static final String[][] BIBLICA_DBL_ZIP_FILENAMES = new String[][] {
		{ "biblica-arb-nav", "arb-NAV-" },
		{ "biblica-eng-niv", "eng-NIV11-" },
		{ "biblica-fra-bds", "fra-BDS-" },
		{ "biblica-hau-hcb", "hau-HCB-" },
		{ "biblica-lug-lcb", "lug-LCB-" },
		{ "biblica-por-nvip", "por-NVIP-" },
		{ "biblica-por-ol", "por-OL-" },
		{ "biblica-rus-nrt", "rus-NRT-" },
		{ "biblica-spa-nvic", "spa-NVIC-" },
		{ "biblica-swh-nen", "swh-NEN-" },
		{ "biblica-swh-nmm", "swh-NMM-" },
		{ "biblica-tgl-tcb", "tgl-TCB-" }
	};

	
	/**
	 * Only the filename is consulted here. Book contents are never loaded, so a renamed zip is not
	 * recognized by this method.
	 */
	@Override
	public boolean isRestrictedBookCollection(String dblFilename) {
		IPCheckerInfo textInfo = isLicensedBiblicaText(dblFilename);
		return (textInfo != null);
	}

	/**
	 * Strips the directory and lower-cases both the name and each prefix, then returns info for
	 * the first matching prefix, or null when none matches. For example "/x/ENG-NIV11-abc.zip"
	 * becomes "eng-niv11-abc.zip", which starts with "eng-niv11-", so the biblica-eng-niv entry is
	 * used.
	 */
	private IPCheckerInfo isLicensedBiblicaText(String dblFilename) {
		IPCheckerInfo textInfo = null;
		String dblFilenameWithoutPath = FileUtils.filenameWithoutPath(dblFilename);
		for (String[] entry: BIBLICA_DBL_ZIP_FILENAMES) {
			String prefix = entry[1];
			prefix = prefix.toLowerCase();
			if (dblFilenameWithoutPath.toLowerCase().startsWith(prefix)) {
				String translationCode = entry[0];
				textInfo = new IPCheckerInfo();
				textInfo.setName(getTranslationName(translationCode));
				textInfo.setCopyright(getTranslationCopyright(translationCode));
				textInfo.setKey(getTranslationKey(translationCode));
				break;
			}
		}
		return textInfo;
	}

	/**
	 * Tests every collection by its content only, not by its source filename. A recognized
	 * translation passes if its key is in the settings, in keys.txt or in the library, checked in
	 * that order. Otherwise the callback's answer becomes the result: false stops the loop and
	 * fails the check, while true moves on to the next collection. The method therefore returns
	 * true when nothing is recognized or the callback accepts every failure.
	 */
	@Override
	public boolean verifyAppIP(AppBuilderCallback callback) {
		boolean result = true;
		// One BookManager is shared across all collections; lookForLicensedTextInBook points it at
		// each collection before loading a book.
		BookManager bm = new BookManager(getLibrary(), getSettings());
		for (BookCollection bc: getLibrary().getBookCollections()) {
			IPCheckerInfo textInfo = lookForLicensedTextInBookCollection(bm, bc);
			if (textInfo == null)
				continue;
			String key = textInfo.getKey();
			if (getSettings().hasKey(key))
				continue;
			if (appDataHasKey(key))
				continue;
			if (getLibrary().hasKey(key))
				continue;
			result = callback.onIPCheckFailure(getLibrary(), textInfo);
			if (!result)
				break;
		}
		return result;
	}

	/**
	 * Tries the filename test first, using the source path of the first book, and loads book text
	 * only when that finds nothing or the path is blank. Returns null for a collection with no
	 * books.
	 */
	@Override
	public IPCheckerInfo findLicensedText(BookCollection bc) {
		IPCheckerInfo textInfo = null;
		if (bc.hasBooks()) {
			String source = bc.getBooks().get(0).getSourcePath();
			if (StringUtils.isNotBlank(source))
				textInfo = isLicensedBiblicaText(source);
			if (textInfo == null) {
				BookManager bm = new BookManager(getLibrary(), getSettings());
				textInfo = lookForLicensedTextInBookCollection(bm, bc);
			}
		}
		return textInfo;
	}

	/**
	 * Tries the TEXTS entries in table order and stops at the first sentence found, so a
	 * collection is matched to at most one translation. Returns null when no sentence is found.
	 */
	private IPCheckerInfo lookForLicensedTextInBookCollection(BookManager bm, BookCollection bc) {
		IPCheckerInfo textInfo = null;
		for (String[] entry: TEXTS) {
			String translationCode = entry[0];
			// A reference such as MAT.3.8 is parsed into book, chapter and verse. Only the book id
			// and chapter number are used below, so the sentence may match in any verse of that
			// chapter.
			Reference ref = new Reference(entry[1]);
			String textToMatch1 = entry[2];
			// Both forms are searched so that text typed with either apostrophe style matches. For
			// entries without an apostrophe the two strings are identical.
			String textToMatch2 = entry[2].replaceAll("'", "’"); // replace straight apostrophes with curly ones 
			boolean textFound = lookForLicensedTextInBook(bm, bc, ref, textToMatch1, textToMatch2);
			if (textFound) {
				String key = getTranslationKey(translationCode);
				textInfo = new IPCheckerInfo();
				textInfo.setName(getTranslationName(translationCode));
				textInfo.setCopyright(getTranslationCopyright(translationCode));
				textInfo.setKey(key);
				break;
			}
		}
		return textInfo;
	}

	/**
	 * Returns false when the collection lacks the book or the book lacks the chapter. The book is
	 * loaded on demand before its chapter is read. The match is a plain substring test on each
	 * element's content, so it is case- and whitespace-sensitive, and the whole sentence must lie
	 * within one element.
	 */
	private boolean lookForLicensedTextInBook(BookManager bm, BookCollection bc, Reference ref, String textToMatch1, String textToMatch2) {
		boolean textFound = false;
		Book book = bc.getBook(ref.getBookId());
		if (book != null) {
			bm.setBookCollection(bc);
			bm.loadBookIfNotAlready(bc, book);
			
			Chapter chapter = book.getChapter(ref.getChapterNumber());
			if (chapter != null) {
				for (Element el: chapter.getElements()) {
					if (el.hasContent()) {
						if (el.getContent().contains(textToMatch1) ||
								el.getContent().contains(textToMatch2)) {
							textFound = true;
							break;
						}
					}
				}
			}
		}
		return textFound;
	}
	
	/**
	 * Reads keys.txt from the app's data directory as a list of strings and looks for an exact
	 * match. When the file does not exist, no key is found.
	 */
	private boolean appDataHasKey(String key) {
		String keyFilename = getAppKeysFilename();
		if (FileUtils.fileExists(keyFilename)) {
			List<String> keys = FileUtils.readFileToStringList(keyFilename);
			return keys.contains(key);
		}
		return false;
	}

	private String getAppKeysFilename() {
		return FileUtils.fileSep(getLibrary().getDataDir(), "keys.txt");
	}
	
	/**
	 * Adds a key to the keys.txt that appDataHasKey reads during verifyAppIP. If reading returns
	 * null, the list starts empty. A key already present is not added twice, and the whole list is
	 * written back, which creates the file if needed.
	 */
	public void addKeyToAppData(String key) {
		// Get current keys
		String keyFilename = getAppKeysFilename();
		List<String> keys = FileUtils.readFileToStringList(keyFilename);

		// Add new key if needed
		if (keys == null) {
			keys = new ArrayList<>();
			
		}
		if (!keys.contains(key))
			keys.add(key);
		
		// Write out keys
		FileUtils.writeToFile(keys, keyFilename);
	}
	
	private AppLibrary getLibrary() {
		return mLibrary;
	}

	/**
	 * Decrypts the stored key from the matching TRANSLATIONS row on every call. An unknown code
	 * returns an empty string.
	 */
	private String getTranslationKey(String translationCode) {
		String result = "";
		for (String[] translations: TRANSLATIONS) {
			if (translations[0].equals(translationCode)) {
				String encKey = translations[3];
				Encryption encrypter = new Encryption("MJmsLtinlyaomd");
				result = encrypter.decrypt(encKey);
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the display name from the second column of the matching TRANSLATIONS row, or an
	 * empty string for an unknown code.
	 */
	private String getTranslationName(String translationCode) {
		String result = "";
		for (String[] translations: TRANSLATIONS) {
			if (translations[0].equals(translationCode)) {
				result = translations[1];
				break;
			}
		}
		return result;
	}

	private String getTranslationCopyright(String translationCode) {
		String result = "";
		for (String[] translations: TRANSLATIONS) {
			if (translations[0].equals(translationCode)) {
				result = translations[2];
				break;
			}
		}
		return result;
	}
}

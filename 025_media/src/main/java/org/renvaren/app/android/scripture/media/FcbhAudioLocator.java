/*
 * Maps chapter and passage keys to audio filenames and keeps the map in a tab-separated file in
 * the app's private files directory. Every lookup and save first calls initPathLookup, so the file
 * is read at most once per instance, on first use. Saves change only the in-memory map until
 * saveToFile writes the whole map back. Chapter lookups try the chapter's audio-section reference
 * first and fall back to a plain collection, book and chapter key.
 */
package org.renvaren.app.android.scripture.media;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * This class caches filenames of audio files downloaded from FCBH.
 */
public class FcbhAudioLocator {	
	
	// ----------------------------------------------------------------
	// Member variables
	// ----------------------------------------------------------------
	
	private final Context mContext;
	/**
	 * Null means the file has not been read yet; nothing in this class sets it back to null after
	 * loading.
	 */
	private Map<String, String> mPathLookup = null;
	
	private final static String LOCATOR_FILENAME = "fcbh";
	
	// ----------------------------------------------------------------
	// Constructors and initializers
	// ----------------------------------------------------------------
	
	public FcbhAudioLocator(Context context) {
		this.mContext = context;
	}
	
	// ----------------------------------------------------------------
	// Public methods
	// ----------------------------------------------------------------
	
	public String getAudioFilenameForChapter(BookCollection bc, Book book, int bookChapterNum) {
		initPathLookup();
		
		String bookChapterId = getBookChapterId(bc, book, bookChapterNum);
		return mPathLookup.get(bookChapterId);
	}
	
	public String getAudioFilenameForChapter(BookCollection bc, BookChapter bookChapter) {
		String result = null;
		
		// The reference lookup can still return null, so the chapter-number key is tried next.
		if (bookChapter.getChapter().hasAudioSection()) {
			result = getAudioFilenameForReference(bc, bookChapter.getBook(), bookChapter.getChapter().getAudioSection().getReference());
		}
		
		// Reached when there is no audio section or when its reference has no entry.
		if (result == null) {
			result = getAudioFilenameForChapter(bc, bookChapter.getBook(), bookChapter.getChapter().getChapterNumber());
		}
		
		return result;
	}
	
	public void saveAudioFilenameForChapter(BookCollection bc, Book book, int bookChapterNum, String filename) {
		initPathLookup();
		
		String bookChapterId = getBookChapterId(bc, book, bookChapterNum);
		mPathLookup.put(bookChapterId, filename);
	}
	
	public String getAudioFilenameForReference(BookCollection bc, Book book, Reference reference) {
		initPathLookup();
		
		String refId = getReferenceId(bc, book, reference);
		return mPathLookup.get(refId);
	}
	
	public void saveAudioFilenameForReference(BookCollection bc, Book book, Reference reference, String filename) {
		initPathLookup();
		
		String refId = getReferenceId(bc, book, reference);
		mPathLookup.put(refId, filename);
	}
	
	// ----------------------------------------------------------------
	// Supporting methods
	// ----------------------------------------------------------------
	
	private void initPathLookup() {
		if (mPathLookup == null) {
			loadFromFile();
		}
	}
	
	private void loadFromFile() {
		String locatorPathname = getLocatorFilename();
		
		// The map is created before the existence check, so a missing file leaves an empty map and
		// initPathLookup does not try to read again.
		mPathLookup = new HashMap<String, String>();
		if (!FileUtils.fileExists(locatorPathname)) {
			return;
		}
		try {
			InputStream inputStream = new FileInputStream(locatorPathname);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			// The first group is greedy, so a line splits at its last tab: "a\tb\tc" gives key
			// "a\tb" and value "c". Lines with no tab do not match and are skipped.
			Pattern pattern = Pattern.compile("(.*)\t(.*)");
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.find()) {
					mPathLookup.put(m.group(1), m.group(2));
				}
			}
			// If reading throws, the entries read before the failure stay in the map.
			inputStream.close();
		} catch (IOException e) {
			// Ignore problems when reading file
		}
	}
	
	public void saveToFile() {
		if (mPathLookup != null) {
			try {
				// openFileOutput writes to the files directory that getLocatorFilename points at.
				// It replaces the old contents, so the file afterwards holds exactly the current
				// map.
				FileOutputStream outputStream = mContext.openFileOutput(
						LOCATOR_FILENAME, Context.MODE_PRIVATE);
				for (Map.Entry<String, String> entry : mPathLookup.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
				  String line = key + "\t" + value + "\n";
				  // Like the reader, this uses the platform default charset.
				  outputStream.write(line.getBytes());
				}
				outputStream.close();
	  	} catch (Exception e) {
	  		// Ignore problems when writing file
	  	}
		}
	}
	
	private String getLocatorFilename() {
		String dir = mContext.getFilesDir().getPath();
		return dir + "/" + LOCATOR_FILENAME;
	}
	
	private String getBookChapterId(BookCollection bc, Book book, int bookChapterNum) {
		// Parts are joined with dots, and the chapter number is passed with width 2 to
		// padWithInitialZeros.
		return bc.getId() + "." + book.getBookId() + "." + StringUtils.padWithInitialZeros(bookChapterNum, 2);
	}
	
	private String getReferenceId(BookCollection bc, Book book, Reference reference) {
		String refId;
		if (reference != null) {
			String referenceStr = reference.getUsfmReferenceString();
			// A reference that carries its own collection id is used as the key as it stands.
			if (reference.hasBookCollectionId()) {
				refId = referenceStr;
			} else {
				// The "|" separator keeps reference keys apart from the dot-separated chapter
				// keys.
				refId = bc.getId() + "|" + referenceStr;
			}
		} else {
			// Use chapter 0 of the book as default
			refId = getBookChapterId(bc, book, 0);
		}
		return refId;
	}
}

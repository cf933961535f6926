/*
 * Keeps a map from a collection, book and chapter key to an audio filename, stored as
 * tab-separated lines in a private file named by LOCATOR_FILENAME in the app's files directory.
 * The map is loaded lazily on the first get or save. Changes stay in memory until saveToFile
 * writes them back, rewriting the whole file from the map.
 */
package org.renvaren.app.android.scripture.audio;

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

public class FcbhAudioLocator {

    private static final String LOCATOR_FILENAME = "fcbh";
    private final Context mContext;
    /**
     * Null until the first lookup or save; initPathLookup relies on this to load the file only
     * once.
     */
    private Map<String, String> mPathLookup = null;

    public FcbhAudioLocator(Context context) {
        mContext = context;
    }

    public String getAudioFilenameForChapter(BookCollection bc, Book book, int chapterNumber) {
        initPathLookup();
        String bookChapterId = getBookChapterId(bc, book, chapterNumber);
        // Returns null when no entry has been saved for this key.
        return mPathLookup.get(bookChapterId);
    }

    public String getAudioFilenameForChapter(BookCollection bc, BookChapter bookChapter) {
        return getAudioFilenameForChapter(bc, bookChapter.getBook(), bookChapter.getChapter().getChapterNumber());
    }

    public void saveAudioFilenameForChapter(BookCollection bc, Book book, int chapterNumber, String audioFilename) {
        initPathLookup();
        String bookChapterId = getBookChapterId(bc, book, chapterNumber);
        mPathLookup.put(bookChapterId, audioFilename);
    }

    private void initPathLookup() {
        if (mPathLookup == null) {
            loadFromFile();
        }
    }

    private void loadFromFile() {
        String filename = getLocatorFilename();
        // The map is created before the existence check, so a missing or unreadable file still
        // leaves an empty map and later calls do not try to reload.
        mPathLookup = new HashMap<>();
        if (FileUtils.fileExists(filename)) {
            try {
                InputStream is = new FileInputStream(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                // The first group is greedy, so on a line with several tabs the key takes
                // everything up to the last tab; lines with no tab are skipped.
                Pattern pattern = Pattern.compile("(.*)\t(.*)");
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = pattern.matcher(line);
                    if (m.find()) {
                        mPathLookup.put(m.group(1), m.group(2));
                    }
                }
                is.close();
            } catch (IOException ignore) {
            }
        }
    }

    public void saveToFile() {
        if (mPathLookup != null) {
            try {
                // openFileOutput writes into the same files directory that getLocatorFilename
                // builds its path from, so loadFromFile reads back this file.
                FileOutputStream os = mContext.openFileOutput(LOCATOR_FILENAME, Context.MODE_PRIVATE);
                for (Map.Entry<String, String> entry : mPathLookup.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String line = key + "\t" + value + "\n";
                    os.write(line.getBytes());
                }
                os.close();
            } catch (Exception ignore) {
            }
        }
    }

    private String getLocatorFilename() {
        String dir = mContext.getFilesDir().getPath();
        return dir + "/" + LOCATOR_FILENAME;
    }

    private String getBookChapterId(BookCollection bc, Book book, int chapterNumber) {
        // The key joins the collection id, the book id and the chapter number padded with initial
        // zeros to two places, separated by dots.
        return bc.getId() + "." + book.getBookId() + "." + StringUtils.padWithInitialZeros(chapterNumber, 2);
    }
}

/*
 * Maps a collection-book-chapter key to an audio filename and persists the map as a tab-separated
 * text file in the app's private files directory. The map loads lazily on the first lookup or
 * save. Saves change only memory until saveToFile writes every entry back, overwriting the file.
 * Keys join the collection id, the book id and the chapter string from getChapterNumberAsString(2)
 * with dots.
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
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public class FcbhAudioLocator {
    private static final String LOCATOR_FILENAME = "fcbh";

    private Context mContext;
    /**
     * Null until first use, when initPathLookup replaces it with the loaded map.
     */
    private Map<String, String> mPathLookup = null;

    public FcbhAudioLocator(Context context) {
        mContext = context;
    }

    public String getAudioFilenameForChapter(BookCollection bc, Book book, Chapter chapter) {
        initPathLookup();
        String bookChapterId = getBookChapterId(bc, book, chapter);
        // Returns null when no entry exists for the key.
        return mPathLookup.get(bookChapterId);
    }
    
    public void saveAudioFilenameForChapter(BookCollection bc, Book book, Chapter chapter, String audioFilename) {
        initPathLookup();
        String bookChapterId = getBookChapterId(bc, book, chapter);
        mPathLookup.put(bookChapterId, audioFilename);
    }

    private void initPathLookup() {
        if (mPathLookup == null)
            loadFromFile();
    }

    /**
     * The map is created empty first, so a missing file leaves lookups empty rather than null. The
     * greedy first group means the last tab splits key from path, so "a\tb\tc" gives key "a\tb"
     * and path "c". Lines without a tab are skipped, and a read error is swallowed, keeping the
     * entries read so far.
     */
    private void loadFromFile() {
        String filename = getLocatorFilename();
        mPathLookup = new HashMap<String, String>();
        if (FileUtils.fileExists(filename)) {
            InputStream is = null;
            try {
                is = new FileInputStream(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                Pattern p = Pattern.compile("(.*)\t(.*)");
                while ((line = reader.readLine()) != null) {
                    Matcher m = p.matcher(line);
                    if (m.find()) {
                        String bookChapter = m.group(1);
                        String path = m.group(2);
                        mPathLookup.put(bookChapter, path);
                    }
                }
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /*
     * Saves the look-up data to a file for next time.
     */
    public void saveToFile()
    {
        try
        {
            // If the map was never loaded there is nothing to write, and any existing file is left
            // as it is.
            if (mPathLookup == null)
                return;
            FileOutputStream os = mContext.openFileOutput(LOCATOR_FILENAME, Context.MODE_PRIVATE);
            for (Map.Entry<String, String> entry : mPathLookup.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Writes one key-tab-value line per entry, the format loadFromFile parses;
                // getBytes and the reader both use the platform default charset.
                String line = key + "\t" + value + "\n";
                os.write(line.getBytes());
            }
            os.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds the same path that openFileOutput writes to, so loadFromFile reads the file that
     * saveToFile produced.
     */
    private String getLocatorFilename()
    {
        String dir = mContext.getFilesDir().getPath();
        return dir + "/" + LOCATOR_FILENAME;
    }

    private String getBookChapterId(BookCollection bc, Book book, Chapter chapter) {
        return bc.getId() + "." + book.getBookId() + "." + chapter.getChapterNumberAsString(2);
    }
}

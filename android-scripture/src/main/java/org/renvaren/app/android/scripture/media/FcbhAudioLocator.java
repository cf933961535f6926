/*
 * Maps scripture locations to downloaded audio filenames, each tagged with the fileset it belongs
 * to, and keeps that map in a tab-separated file in the app's private files directory. Every
 * lookup or save first loads the file once into memory. The save methods only change the in-memory
 * map, so saveToFile must be called afterwards for them to last. Keys come either from collection,
 * book and chapter, or from a scripture reference. Each value packs the fileset id and the
 * filename together, so a lookup can reject an entry saved for another fileset.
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

public class FcbhAudioLocator {

    private final Context mContext;
    /**
     * Maps each key to an encoded fileset-and-filename value; it stays null until the first lookup
     * or save loads it, and saveToFile relies on that.
     */
    private Map<String, String> mPathLookup = null;

    private static final String LOCATOR_FILENAME = "fcbh";
    private static final String FILESET_ID_SEPARATOR = "|";

    public FcbhAudioLocator(Context context) {
        mContext = context;
    }

    /**
     * Returns null if nothing is stored under the chapter key or if the entry belongs to a
     * different fileset.
     */
    public String getAudioFilenameForChapter(BookCollection bc, Book book, int chapterNumber, String filesetId) {

        initPathLookup();
        String bookChapterId = getBookChapterId(bc, book, chapterNumber);

        return decodeFilename(mPathLookup.get(bookChapterId), filesetId);

    }

    /**
     * Prefers the entry saved under the chapter's audio section reference. It falls back to the
     * chapter-number key when the chapter has no audio section or that lookup yields null.
     */
    public String getAudioFilenameForChapter(BookCollection bc, BookChapter bookChapter, String filesetId) {

        String result = null;

        if (bookChapter.getChapter().hasAudioSection()) {

            result = getAudioFilenameForReference(bc, bookChapter.getBook(),
                    bookChapter.getChapter().getAudioSection().getReference(),
                    filesetId);

        }

        if (result == null) {
            result = getAudioFilenameForChapter(bc, bookChapter.getBook(),
                    bookChapter.getChapter().getChapterNumber(), filesetId);
        }

        return result;

    }

    public void saveAudioFilenameForChapter(BookCollection bc, Book book, int chapterNumber, String audioFilename, String filesetId) {

        initPathLookup();
        String bookChapterId = getBookChapterId(bc, book, chapterNumber);

        mPathLookup.put(bookChapterId, encodeValue(filesetId, audioFilename));

    }

    public String getAudioFilenameForReference(BookCollection bc, Book book, Reference reference, String filesetId) {

        initPathLookup();
        String referenceId = getReferenceId(bc, book, reference);

        return decodeFilename(mPathLookup.get(referenceId), filesetId);

    }

    public void saveAudioFilenameForReference(BookCollection bc, Book book, Reference reference, String audioFilename, String filesetId) {

        initPathLookup();
        String referenceId = getReferenceId(bc, book, reference);

        mPathLookup.put(referenceId, encodeValue(filesetId, audioFilename));

    }

    /**
     * A blank or null fileset id is stored as empty: ("ABC", "a.mp3") gives "ABC|a.mp3", while
     * (null, "a.mp3") gives "|a.mp3", which decodeFilename then returns for any fileset.
     */
    private String encodeValue(String filesetId, String audioFilename) {

        String storedFilesetId = StringUtils.isNotBlank(filesetId) ? filesetId : "";

        return storedFilesetId + FILESET_ID_SEPARATOR + audioFilename;

    }

    private String decodeFilename(String storedValue, String filesetId) {

        String result = null;

        if (storedValue != null) {

            int separatorIndex = storedValue.indexOf(FILESET_ID_SEPARATOR);

            if (separatorIndex < 0) {
                // value stored without a fileset id
                result = storedValue;
            }
            else {

                String storedFilesetId = storedValue.substring(0, separatorIndex);
                String audioFilename = storedValue.substring(separatorIndex + 1);

                // An empty stored fileset matches any request; otherwise the ids must be equal, so
                // "ABC|a.mp3" requested with "XYZ" leaves the result null.
                if (StringUtils.isBlank(storedFilesetId) || storedFilesetId.equals(filesetId)) {
                    result = audioFilename;
                }

            }

        }

        return result;

    }

    /**
     * Loads at most once per instance, because loadFromFile assigns a non-null map before reading,
     * even when the file is missing or unreadable.
     */
    private void initPathLookup() {

        if (mPathLookup == null) {
            loadFromFile();
        }

    }

    private void loadFromFile() {

        String filename = getLocatorFilename();

        mPathLookup = new HashMap<String,String>();

        if (FileUtils.fileExists(filename)) {

            try {

                InputStream is = new FileInputStream(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line;
                // The greedy first group splits each line at its last tab, which matches the
                // key-tab-value lines that saveToFile writes.
                Pattern pattern = Pattern.compile("(.*)\t(.*)");

                while ((line = reader.readLine()) != null) {

                    Matcher m = pattern.matcher(line);

                    // Lines without a tab are skipped.
                    if (m.find())
                        mPathLookup.put(m.group(1), m.group(2));

                }

                is.close();

            }
            catch (IOException ex)
            {
            }

        }

    }

    /**
     * Does nothing until a lookup or save has loaded the map, so an untouched file is never
     * replaced by an empty one.
     */
    public void saveToFile() {

        if (mPathLookup != null) {

            try {

                // Writes to the same file that getLocatorFilename names and replaces its old
                // content with the whole current map.
                FileOutputStream os = mContext.openFileOutput(LOCATOR_FILENAME, Context.MODE_PRIVATE);

                for (Map.Entry<String,String> entry : mPathLookup.entrySet()) {

                    String key = entry.getKey();
                    String value = entry.getValue();

                    String line = key + "\t" + value + "\n";
                    os.write(line.getBytes());

                }

                os.close();

            }
            catch (Exception ex)
            {
            }

        }


    }

    private String getLocatorFilename() {
        String dir = mContext.getFilesDir().getPath();
        return dir + "/" + LOCATOR_FILENAME;
    }

    private String getBookChapterId(BookCollection bc, Book book, int chapterNumber) {
        // Joins collection id, book id and zero-padded chapter number with dots; chapter 0 serves
        // book-level entries that have no reference.
        return bc.getId() + "." + book.getBookId() + "." + StringUtils.padWithInitialZeros(chapterNumber, 2);
    }

    private String getReferenceId(BookCollection bc, Book book, Reference reference) {

        String result ;

        if (reference != null) {

            String referenceString = reference.getUsfmReferenceString();

            // A reference that already names its collection is used as the key unchanged;
            // otherwise the collection id is prefixed with a bar.
            if (reference.hasBookCollectionId()) {
                result = referenceString;
            }
            else {
                result = bc.getId() + "|" + referenceString;
            }

        }
        else {
            result = getBookChapterId(bc, book, 0);
        }

        return result;

    }

}

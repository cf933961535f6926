/*
 * Finds a book's audio files on external storage and records where they are.
 * getAudioFilenamesFromExternalStorage walks the book's audio info. Each file not yet found whose
 * source needs read-storage permission is searched for through the inherited search. The
 * subdirectory search is overridden here to try book-named folders first, then every folder, then
 * one level deeper, recursively.
 */
package org.renvaren.app.android.scripture.media;

import android.content.Context;

import java.util.List;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;

public class ReaderMediaFileFinder extends MediaFileFinder {

    public ReaderMediaFileFinder(Context context, AppDefinition app, FileManager fileManager) {
        super(context, app, fileManager);
    }

    public void getAudioFilenamesFromExternalStorage(Book book) {

        for (AudioInfo audioInfo : book.getAudioInfoList()) {

            if ((audioInfo != null) && audioInfo.hasAudioFile()) {

                AudioFileInfo fi = audioInfo.getAudioFile();

                findAudioFileInExternalStorage(book, fi);

            }

        }

    }

    private void findAudioFileInExternalStorage(Book book, AudioFileInfo fi) {

        // Files already marked found are skipped, so repeated calls search only for the rest.
        if (!fi.isFound()) {

            AudioSource audioSource = getAppDefinition().getAudioSource(fi);

            if ((audioSource != null) && audioSource.needsReadStoragePermission()) {

                // No playlist item is given, so this file's chapter number reads as -1.
                ReaderFileToFind fileToFind = new ReaderFileToFind(
                        book, audioSource, fi, null);

                String externalFilename = findAudioFileInExternalStorage(fileToFind);

                // A blank result leaves the file marked as not found and its path unchanged.
                if (StringUtils.isNotBlank(externalFilename)) {
                    fi.setFound(true);
                    fi.setExternalFilePath(externalFilename);
                }

            }

        }

    }

    /**
     * Returns the full path of the first match, or null. fileToFind must be a ReaderFileToFind,
     * because the cast below needs its book. Null is returned at once when the directory yields no
     * subdirectory list.
     */
    @Override
    protected String lookForFileInSubDirs(FileToFind fileToFind, String dir) {

        String result = null;
        String filename = fileToFind.getFilename();

        List<String> subFolders = FileUtils.getSubDirectoryList(dir);

        if (subFolders != null) {

            // First, look for a folder that may match the book
            Book book = ((ReaderFileToFind) fileToFind).getBook();

            if (book != null) {

                // Matching is a case-sensitive substring test, so a folder named "01_MAT_audio"
                // matches book id "MAT".
                for (String subFolder : subFolders) {

                    // look for a folder that contains the book id, name or abbreviated name
                    if ((subFolder.contains(book.getBookId())
                            || subFolder.contains(book.getName())
                            || subFolder.contains(book.getAbbrevName()))) {

                        String destFilename = FileUtils.fileSep(dir, subFolder, filename);
                        result = FileUtils.fileExists(destFilename) ? destFilename : null;

                        if (result != null)
                            break;

                    }

                }

            }

            // If no corresponding folder was found, then search with all folders
            if (result == null) {

                // Reached when the book is null or when no book-like folder holds the file.
                for (String subFolder : subFolders) {

                    String destFilename = FileUtils.fileSep(dir, subFolder, filename);
                    result = FileUtils.fileExists(destFilename) ? destFilename : null;

                    if (result != null)
                        break;

                }

            }

            // If no corresponding filename was found, then go one directory level deeper
            if (result == null) {

                // Each recursive call repeats all three passes inside that subfolder, so the
                // search goes down the whole tree until it finds a match or runs out of folders.
                for (String subFolder : subFolders) {

                    String subDir = FileUtils.fileSep(dir, subFolder);
                    result = lookForFileInSubDirs(fileToFind, subDir);

                    if (result != null)
                        break;

                }

            }

        }

        return result;

    }

}

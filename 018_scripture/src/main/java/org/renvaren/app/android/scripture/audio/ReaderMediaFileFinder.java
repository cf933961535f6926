/*
 * Searches external storage for a book's audio files and records each match on its AudioFileInfo.
 * It extends MediaFileFinder with a subfolder search that ranks folders by how well their names
 * match the book.
 */
package org.renvaren.app.android.scripture.audio;

import android.content.Context;

import java.util.List;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.audio.FileToFind;
import org.renvaren.app.android.common.audio.MediaFileFinder;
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
            if (audioInfo != null && audioInfo.hasAudioFile()) {
                findAudioFileInExternalStorage(book, audioInfo.getAudioFile());
            }
        }
    }

    private void findAudioFileInExternalStorage(Book book, AudioFileInfo fi) {
        // Files already marked found are not searched again. Only sources that need read-storage
        // permission are searched, which also skips entries whose source is null.
        if (!fi.isFound()) {
            AudioSource audioSource = getAppDefinition().getAudioSource(fi);
            if (audioSource != null && audioSource.needsReadStoragePermission()) {
                ReaderFileToFind fileToFind = new ReaderFileToFind(book, audioSource, fi, null);
                String externalFilename = findAudioFileInExternalStorage(fileToFind);
                // On a blank result nothing is set, so the entry stays not found and a later call
                // searches for it again.
                if (StringUtils.isNotBlank(externalFilename)) {
                    fi.setFound(true);
                    fi.setExternalFilePath(externalFilename);
                }
            }
        }
    }

    @Override
    protected String lookForFileInSubDirs(FileToFind fileToFind, String dir) {
        String result = null;
        String filename = fileToFind.getFilename();
        List<String> subFolders = FileUtils.getSubDirectoryList(dir);
        if (subFolders == null) {
            return result;
        }

        // Look first in sub-folders whose names refer to the book
        Book book = ((ReaderFileToFind)fileToFind).getBook();
        if (book != null) {
            for (String subFolder : subFolders) {
                // A folder matches if its name contains the book id, name or abbreviated name; the
                // first matching folder that holds the file wins.
                if (subFolder.contains(book.getBookId()) || subFolder.contains(book.getName())
                || subFolder.contains(book.getAbbrevName())) {
                    String destFilename = FileUtils.fileSep(dir, subFolder, filename);
                    result = FileUtils.fileExists(destFilename) ? destFilename : null;
                    if (result != null) {
                        break;
                    }
                }
            }
        }

        // The second pass checks every direct subfolder, so a file in a folder with an unrelated
        // name is still found at this depth before any deeper search.
        if (result == null) {
            for (String subFolder : subFolders) {
                String destFilename = FileUtils.fileSep(dir, subFolder, filename);
                result = FileUtils.fileExists(destFilename) ? destFilename : null;
                if (result != null) {
                    break;
                }
            }
        }

        // The third pass recurses depth-first, and each nested level repeats the same order.
        // Example: with subfolders MAT and Other and the file only at Other/x, the first two
        // passes fail here. Once the MAT subtree returns null, recursion into Other finds the file
        // in its second pass.
        if (result == null) {
            for (String subFolder : subFolders) {
                String subDir = FileUtils.fileSep(dir, subFolder);
                result = lookForFileInSubDirs(fileToFind, subDir);
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }
}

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

/**
 * Media file finder that uses book id and names to guide the search through external storage
 * folders.
 */
public class ReaderMediaFileFinder extends MediaFileFinder {

    public ReaderMediaFileFinder(Context context, AppDefinition appDef, FileManager fileManager) {
        super(context, appDef, fileManager);
    }

    // This looks through all of the AudioInfo objects in the book and for those
    // with an audio file that hasn't yet been found, looks for that file
    // in external storage.
    public void getAudioFilenamesFromExternalStorage(Book book) {

        for (AudioInfo ai : book.getAudioInfoList()) {
            if (ai != null && ai.hasAudioFile()) {
                getAudioFilenameFromExternalStorage(book, ai.getAudioFile());
            }
        }
    }

    private void getAudioFilenameFromExternalStorage(Book book, AudioFileInfo fi) {
        // Files already found are not searched again, so a path set once is never replaced here.
        if (fi.isFound()) {
            // we've already found the file. nothing to do.
            return;
        }
        AudioSource as = getAppDefinition().getAudioSource(fi);
        // Only sources that need read storage permission live in external storage; others are left
        // unmarked.
        if (as != null && as.needsReadStoragePermission()) {
            ReaderFileToFind fileToFind = new ReaderFileToFind(book, as, fi, null);
            String externalFilename = getAudioFilenameFromExternalStorage(fileToFind);
            if (StringUtils.isNotBlank(externalFilename)) {
                fi.setFound(true);
                fi.setExternalFilePath(externalFilename);
            }
        }
    }

    /**
     * Look for sub-folders of the given directory which might contain the filename
     * and look in this folder for that file. If this folder does not have such a
     * sub-folder, look in sub-sub folders... until we find the filename or have
     * looked in all folders
     */
    protected String lookForFileInSubDirs(FileToFind fileToFind, String dir) {
        String result = null;
        final String filename = fileToFind.getFilename();
        List<String> subFolders = FileUtils.getSubDirectoryList(dir);
        if (subFolders == null)
            return null;

        // Callers must pass a ReaderFileToFind or this cast throws.
        Book book = ((ReaderFileToFind)fileToFind).getBook();
        if (book != null) {
            // we first look for the book id, name, or abbreviated name
            for (String subFolder : subFolders) {
                 // Substring matches, so a short id can match unrelated folder names; the file
                 // must still exist there to count.
                 if (subFolder.contains(book.getBookId()) ||
                         subFolder.contains(book.getName()) ||
                     subFolder.contains(book.getAbbrevName())) {
                    final String destFilename =
                            FileUtils.fileSep(dir, subFolder, filename);
                    result = FileUtils.fileExists(destFilename) ? destFilename : null;
                    if (result != null)
                        break;   // found it
                }
            }
        }

        if (result == null) {
            // still not found so look for the file in any sub-folder
            for (String subFolder : subFolders) {
                final String destFilename =
                        FileUtils.fileSep(dir, subFolder, filename);
                result = FileUtils.fileExists(destFilename) ? destFilename : null;
                if (result != null)
                    break;  // found it
            }
        }

        if (result == null) {
            // Still not found.  Look in the sub-folders for their sub-folders
            for (String subFolder : subFolders) {
                String subDir = FileUtils.fileSep(dir, subFolder);
                // Recursion has no depth limit; a folder already seen through a link could be
                // visited again.
                result = lookForFileInSubDirs(fileToFind, subDir);
                if (result != null)
                    break;
            }
        }

        return result;
    }

}

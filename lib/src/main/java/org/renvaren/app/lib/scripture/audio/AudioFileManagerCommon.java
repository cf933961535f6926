/*
 * Shared base for platform audio file handling, which resolves and loads per-chapter verse timing
 * files and keeps a first-in, first-out queue of pending audio downloads. Subclasses supply the
 * two abstract methods, which turn filenames into real paths. loadTimingsFile picks the timing
 * file, deriving a name from the audio filename when none is set. It then parses the file from
 * external storage or from bundled assets, depending on the timing source type.
 */
package org.renvaren.app.lib.scripture.audio;

import java.util.List;

import org.renvaren.app.lib.common.FileManagerCommon;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.utils.FileUtilsCommon;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.parser.AudioTimingParser;

public abstract class AudioFileManagerCommon {
        protected AppLibrary mLibrary;
        protected FileManagerCommon mFileManager;

        /**
         * Used as a FIFO queue: added to at the end, popped from index 0.
         */
        private final AudioDownloadItems mAudioDownloadItems;

        public AudioFileManagerCommon(AppLibrary library, FileManagerCommon fileManager) {
            mLibrary = library;
            mFileManager = fileManager;

            mAudioDownloadItems = new AudioDownloadItems();
        }

        abstract public String getAudioFilenameFromExternalStorage(Book book, AudioSource audioSource, String filename);

        abstract public String getAudioFilename(String filename);

        /**
         * Loads only when a timing filename is already known and timings are not yet loaded, so
         * repeated calls do not reparse.
         */
        public void loadAudioTimingsForChapter(Book book, Chapter chapter) {
            if (chapter != null) {
                AudioInfo audioInfo = book.getAudioInfoForAudioFileAndTimings(chapter);
                if (audioInfo != null && audioInfo.hasTimingFilename() && !audioInfo.hasTimings()) {
                    loadTimingsFile(book, chapter);
                }
            }
        }

        public void loadTimingsFile(BookChapter bookChapter) {
            loadTimingsFile(bookChapter.getBook(), bookChapter.getChapter());
        }

        /**
         * Unlike loadAudioTimingsForChapter, this also runs when no timing filename is set, and
         * tries to derive one from the audio filename.
         */
        public void loadTimingsFile(Book book, Chapter chapter) {
            AudioInfo audioInfo = book.getAudioInfoForAudioFileAndTimings(chapter);
            if (audioInfo != null && !audioInfo.hasTimings()) {
                String timingFilename = audioInfo.getTimingFilename();
                if (StringUtils.isBlank(timingFilename) && audioInfo.hasAudioFilename()) {
                    // create timing filename from the audio filename
                    AudioSource audioSource = mLibrary.getAudioSource(audioInfo.getAudioFile());
                    if (audioSource != null) {
                        // Other source types leave timingFilename blank, so nothing is loaded.
                        switch (audioSource.getType()) {
                            case FOLDER:
                            case DOWNLOAD:
                            case FCBH:
                                String baseName = StringUtils.filenameWithoutPathAndExt(audioInfo.getAudioFile().getFilename());
                                if (StringUtils.isNotBlank(baseName)) {
                                    // check for baseName + ".txt" in external storage
                                    String filename = baseName + ".txt";
                                    // Asks the subclass where a base-name-plus-.txt file would sit
                                    // in external storage for this book and source.
                                    timingFilename = getAudioFilenameFromExternalStorage(book, audioSource, filename);
                                    if (FileUtilsCommon.fileExists(timingFilename)) {
                                        audioInfo.setTimingFilename(timingFilename);
                                        // Marking the source as FOLDER sends the later load down
                                        // the external-file path.
                                        audioInfo.setTimingSourceType(AudioSourceType.FOLDER);
                                    } else {
                                        // nothing found so clear it out
                                        timingFilename = "";
                                    }
                                } else
                                    timingFilename = "";
                                break;
                        }
                    }
                }

                if (StringUtils.isNotBlank(timingFilename)) {
                    // Verse numbers are null when no chapter is given; they go unchanged to the
                    // parser.
                    List<String> verseNumbers = (chapter != null ? chapter.getVerseNumbers(): null);
                    if (audioInfo.getTimingSourceType() == AudioSourceType.FOLDER)
                        loadTimingsFromExternalFile(timingFilename, audioInfo, verseNumbers);
                    else
                        loadTimingsFromAssetsFile(audioInfo, verseNumbers);
                }
            }
        }

        /**
         * Returns false for an empty file without calling the parser. The caller ignores the
         * result.
         */
        private boolean loadTimingsFromExternalFile(String filename, AudioInfo audioInfo, List<String> verseNumbers) {
            boolean success = false;
            AudioTimingParser parser = new AudioTimingParser();
            List<String> strs = FileManagerCommon.loadExternalFileToStringList(filename);
            if (!strs.isEmpty()) {
                parser.loadTimingsFromStringList(strs, audioInfo, verseNumbers);
                success = true;
            }
            return success;
        }

        protected boolean loadTimingsFromAssetsFile(AudioInfo audioInfo, List<String> verseNumbers) {
            boolean success = false;
            AudioTimingParser parser = new AudioTimingParser();
            // The subclass maps the stored timing name to the path used for assets or compressed
            // data.
            final String timingFilename = getAudioFilename(audioInfo.getTimingFilename());
            List<String> strs;
            if (mLibrary.isDataCompressed()) {
                strs = getFileManager().loadStringsFromCompressedFile(timingFilename);
            } else {
                // A name without a dot is treated as encrypted, so a name with an extension loads
                // as plain and one without loads as encrypted.
                boolean isEncrypted = !timingFilename.contains(".");
                strs = getFileManager().loadAssetsFileToStringList(timingFilename, isEncrypted);
            }
            // Only a null result skips parsing. An empty list is still handed to the parser and
            // counts as success.
            if (strs != null) {
                parser.loadTimingsFromStringList(strs, audioInfo, verseNumbers);
                success = true;
            }
            return success;
        }

        protected FileManagerCommon getFileManager() { return mFileManager; }
        protected AppLibrary getLibrary() { return mLibrary; }
        /**
         * Returns null when there is no library, so callers must check before use.
         */
        protected Config getConfig() { return (mLibrary != null ? mLibrary.getConfig() : null); }

        public AudioDownloadItems getAudioDownloadItems() { return mAudioDownloadItems; }
        public boolean hasAudioDownloadItems() { return !mAudioDownloadItems.isEmpty(); }
        public void addAudioDownloadItemsToQueue(AudioDownloadItems downloadItems) { mAudioDownloadItems.addAll(downloadItems); }

        /**
         * Returns null on an empty queue. Otherwise it takes the oldest item and removes it, so
         * each item is handed out once.
         */
        public AudioDownloadItem popNextAudioDownloadItemFromQueue() {
            AudioDownloadItem result=null;
            if (!mAudioDownloadItems.isEmpty()) {
                result = mAudioDownloadItems.get(0);
                mAudioDownloadItems.remove(0);
            }
            return result;
        }

        protected String getDownloadFilePath(AudioSource audioSource, String filename) {
            String httpAddress = audioSource.getHttpAddress();
            // Adds a slash only when missing, so a base "x" with file "my file.mp3" gives
            // "x/my%20file.mp3". Spaces are the only characters encoded.
            httpAddress += (httpAddress.endsWith("/") ? "" : "/");
            String urlPath = httpAddress + filename;
            urlPath = urlPath.replaceAll(" ", "%20");
            return urlPath;
        }

    }

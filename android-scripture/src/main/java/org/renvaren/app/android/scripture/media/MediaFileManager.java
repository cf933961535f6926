package org.renvaren.app.android.scripture.media;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.vellavel.DBP4;
import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.ImageManager;
import org.renvaren.app.android.common.SQLiteDatabaseHelper;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.media.DownloadClient;
import org.renvaren.app.android.common.media.DownloadListener;
import org.renvaren.app.android.common.media.DownloadService;
import org.renvaren.app.android.common.media.MediaComposer;
import org.renvaren.app.android.common.media.MediaResponseHandler;
import org.renvaren.app.android.common.utils.DownloadUtils;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.utils.Typefaces;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.components.FetchDownloadPathListener;
import org.renvaren.app.android.scripture.notification.NotificationsManager;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.MeasurementUnit;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.config.ShadowEffect;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.VerticalAlignment;
import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.media.FFmpegPreset;
import org.renvaren.app.lib.common.media.MediaOptions;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.DownloadItems;
import org.renvaren.app.lib.common.utils.DownloadStatus;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.VideoDownloadItem;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioFileManagerCommon;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manager class for application media files in the device's Android file system
 */
public class MediaFileManager extends AudioFileManagerCommon {
    private final ReaderMediaFileFinder mFileFinder;
    private DownloadManager mDownloadManager;
    private final DownloadItems mDownloadItems;
    private int mTotalDownloadItems = 0;
    private MediaFileManagerListener mMediaFileManagerListener;
    private long mMinFileSizeInBytes = 512L;

    private final Context mContext;

    private static final String AUDIO_DOWNLOADS_TABLE = "audio_downloads";
    private SQLiteDatabase mDatabase;
    private static final String LOG_TAG_MEDIA = "AB-Media";
    private static final int TIMEOUT_MILLISECONDS = 10000;
    private static final boolean USE_RETROFIT_FOR_DOWNLOADS = true;
    private boolean mLoadedAudioDatabase = false;
    private HandlerThread mHandlerThread;
    private Handler mBackgroundHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());


    private DownloadTracker mDownloadTracker;


    /**
     * Constructor
     *
     * @param context       Context
     * @param library       AppLibrary
     * @param fileManager   FileManager
     * @param fileFinder    ReaderMediaFileFinder
     */
    public MediaFileManager(Context context, AppLibrary library,
                            FileManager fileManager, ReaderMediaFileFinder fileFinder) {
        super(library, fileManager);
        mContext = context;
        mFileFinder = fileFinder;
        mDownloadItems = new DownloadItems();
        initThreads();
    }

    private void initThreads() {
        // All downloaded streams are saved on this one thread, in the order the responses arrive.
        mHandlerThread = new HandlerThread("FileSaverThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * quitSafely lets file saves already queued on the background handler finish, then stops the
     * thread. Saves posted after this are not run.
     */
    public void stop() {
        mHandlerThread.quitSafely();
    }

    private void runListenerOnMainThread(Runnable listenerRunnable) {
        // Listeners run inline when already on the main thread. This keeps the callback order the
        // same as the order of the notify calls.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listenerRunnable.run();
        }
        else {
            mMainHandler.post(listenerRunnable);
        }
    }

    private void notifyDownloadCancelled(DownloadItem downloadItem) {
        // The listener is copied to a local so the posted lambda uses the listener that was
        // current at notify time, even if setMediaFileManagerListener replaces it before the post
        // runs.
        MediaFileManagerListener listener = mMediaFileManagerListener;
        if (listener != null) {
            runListenerOnMainThread(() -> listener.onDownloadCancelled(downloadItem));
        }
    }

    private void notifyDownloadFailure(DownloadItem downloadItem) {
        MediaFileManagerListener listener = mMediaFileManagerListener;
        if (listener != null) {
            runListenerOnMainThread(() -> listener.onDownloadFailure(downloadItem));
        }
    }

    private void notifyDownloadProgress(DownloadItem downloadItem) {
        MediaFileManagerListener listener = mMediaFileManagerListener;
        if (listener != null) {
            runListenerOnMainThread(() -> listener.onDownloadProgress(downloadItem));
        }
    }

    private void notifyDownloadSuccessful(DownloadItem downloadItem) {
        MediaFileManagerListener listener = mMediaFileManagerListener;
        if (listener != null) {
            runListenerOnMainThread(() -> listener.onDownloadSuccessful(downloadItem));
        }
    }

    private void notifyFileFoundAfterFetchingDownloadPath(AudioDownloadItem downloadItem) {
        MediaFileManagerListener listener = mMediaFileManagerListener;
        if (listener != null) {
            runListenerOnMainThread(
                    () -> listener.onFileFoundAfterFetchingDownloadPath(downloadItem));
        }
    }

    private void notifyFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
        MediaFileManagerListener listener = mMediaFileManagerListener;
        if (listener != null) {
            runListenerOnMainThread(() -> listener.onFailureToFetchDownloadPath(downloadItem));
        }
    }

    /**
     * Gets the DownloadItems object
     * @return  DownloadItems
     */
    public DownloadItems getDownloadItems() {
        return mDownloadItems;
    }

    /**
     * Returns true, if the connection manager is downloading items
     * @return      True, if downloading
     */
    public boolean isDownloading() {
        return !mDownloadItems.isEmpty();
    }

    /**
     * Gets the filename of an audio file in external storage.
     * @param book              Book
     * @param audioSource       AudioSource
     * @param audioFilename     audio filename
     * @return String           absolute path of the file
     */
    public String getAudioFilenameFromExternalStorage(Book book, AudioSource audioSource,
                                                      String audioFilename) {
        AudioFileInfo fileInfo = new AudioFileInfo();
        fileInfo.setAudioSourceId(audioSource.getId());
        fileInfo.setFilename(audioFilename);
        ReaderFileToFind fileToFind = new ReaderFileToFind(book, audioSource, fileInfo);
        return mFileFinder.findAudioFileInExternalStorage(fileToFind);
    }

    public String findAudioFileInExternalStorage(AudioDownloadItem audioDownloadItem,
                                                 ReaderFileToFind fileToFind) {
        String filename = mFileFinder.findAudioFileInExternalStorage(fileToFind);
        // The table has no unique key on bc, book and chapter. This flag prevents a second insert
        // when the same lookup object is searched again.
        if (StringUtils.isNotBlank(filename) && !fileToFind.isLocationInDatabase()) {
            Reference ref = getReferenceFromAudioDownloadItem(audioDownloadItem);
            audioDownloadItem.getFileInfo().setExternalFilePath(filename);
            saveFileLocationToAudioDownloadsDatabase(ref, audioDownloadItem.getFileInfo());
            fileToFind.setLocationInDatabase(true);
        }
        return filename;
    }

    /**
     * Gets the filename of an audio asset file.
     * @param audioFilename     audio filename
     * @return String           absolute path of the file
     */
    public String getAudioFilename(String audioFilename) {
        return FileUtils.getAssetsFilename(getContext(), audioFilename, "audio");
    }

    /**
     * Extract audio clip based on start and end times of a phrase. The extract audio
     * clip is saved to an MP3 file.
     * @param ref               Reference reference and audio file information
     * @param audioInfo         AudioInfo
     * @param audioSrcFilename  input audio filename
     * @param audioDestFilename output audio filename
     * @param handler           Callback for reporting result back to caller
     * @param keepMetadata      If true, keep metadata
     */
    public void extractAudioFile(Reference ref, AudioInfo audioInfo, String audioSrcFilename,
                                 String audioDestFilename, MediaResponseHandler handler,
                                 boolean keepMetadata) {
        MediaProcessingTask mediaProcessingTask =
                getExtractAudioProcessingTask(audioInfo, ref.getVerseRange(), keepMetadata);
        mediaProcessingTask.setInputFilename(audioSrcFilename);
        mediaProcessingTask.setOutputFilename(audioDestFilename);
        mediaProcessingTask.setCodecByFilenames();
        FileUtils.makeDirectories(FileUtils.filePath(audioDestFilename));
        // Each call creates a new single-thread executor, so several extractions can run at the
        // same time.
        Executors.newSingleThreadExecutor().execute(
                () -> MediaComposer.extractAudioClip(mediaProcessingTask, handler));
    }

    private MediaProcessingTask getExtractAudioProcessingTask(
            AudioInfo audioInfo, String verseRange, boolean keepMetadata) {
        MediaProcessingTask mediaProcessingTask = new MediaProcessingTask();
        Timings timings = audioInfo.getTimings();
        if ((timings != null) && !timings.isEmpty()) {
            // For last phrase, if it does not have an ending time, use total duration
            Timing nextToLastTiming = timings.getLastTiming();
            if (!nextToLastTiming.hasDuration()) {
                long totalDurationMs = audioInfo.getTotalDuration();
                if (totalDurationMs > 0) {
                    nextToLastTiming.setEnd((int)totalDurationMs);
                }
            }

            Timings timingsFrom = null;
            Timings timingsTo = null;
            // The verse range is split on '-'. For example, "5" uses verse 5 for both ends, and
            // "3-7" takes the start of verse 3's first phrase and the end of verse 7's last
            // phrase.
            List<String> verseNums = StringUtils.split(verseRange, '-');
            if (verseNums.size() == 1) {
                // Verse range contains a single verse
                String verseNum = verseNums.get(0).trim();
                timingsFrom = timings.getTimingsForVerse(verseNum);
                timingsTo = timingsFrom;
            }
            else if (verseNums.size() == 2) {
                // Verse range contains two verses
                String fromVerseNum = verseNums.get(0).trim();
                String toVerseNum = verseNums.get(1).trim();
                timingsFrom = timings.getTimingsForVerse(fromVerseNum);
                timingsTo = timings.getTimingsForVerse(toVerseNum);
            }
            // If either verse has no timings, or the range has more than one '-', no start or end
            // time is set on the task.
            if ((timingsFrom != null) && (timingsTo != null)
                    && !timingsFrom.isEmpty() && !timingsTo.isEmpty()) {
                mediaProcessingTask.setDescription(
                        String.format("%s:%s",
                                audioInfo.getChapterNumber(),
                                verseRange));
                // Use begin time of start phrase and end time of end phrase
                mediaProcessingTask.setStartTimeMs(timingsFrom.getFirstTiming().getStart());
                mediaProcessingTask.setEndTimeMs(timingsTo.getLastTiming().getEnd());
            }
        }

        mediaProcessingTask.getMediaOptions().setKeepMetadata(keepMetadata);

        AudioFileInfo audioFileInfo = audioInfo.getAudioFile();
        // Any source that is not MP3 is re-encoded to MP3 with libmp3lame, because the output clip
        // is an MP3 file. The extension check ignores case.
        if (StringUtils.getFilenameExt(audioFileInfo.getFilename()).compareToIgnoreCase("mp3") != 0) {
            mediaProcessingTask.getMediaOptions().setAudioCodec("libmp3lame");
        }

        return mediaProcessingTask;
    }


    public void makeSingleImageVideo(String imageFilename, String audioFilename,
                                     String videoFilename, MediaResponseHandler handler) {
        MediaProcessingTask mediaProcessingTask = new MediaProcessingTask();
        mediaProcessingTask.setInputFilename(audioFilename);
        mediaProcessingTask.setOutputFilename(videoFilename);
        mediaProcessingTask.getImages().add(imageFilename);

        // Set some media options to balance the file encoding time, file size and quality
        MediaOptions mediaOptions = mediaProcessingTask.getMediaOptions();
        mediaOptions.setPreset(FFmpegPreset.VERY_FAST);
        mediaOptions.setAudioCodec("aac");
        mediaOptions.setVideoCodec("mpeg4");
        mediaOptions.setPixelFormat("yuv420p");

        FileUtils.makeDirectories(FileUtils.filePath(videoFilename));
        Executors.newSingleThreadExecutor().execute(
                () -> MediaComposer.makeSlideshowVideo(mediaProcessingTask, handler));
    }

    public void makeMultipleImageVideo(Reference ref, Chapter chapter, String audioFilename,
                                       String videoFilename, MediaResponseHandler handler) {
        // Create temp folder to store generated images
        String imagesFolder = getTempFolder("images");
        FileUtils.makeDirectories(imagesFolder);
        // The temp image folder is shared between calls and emptied first. Image numbers then
        // start at image1.jpg, and no frames from a previous video are reused.
        FileUtils.cleanDirectory(imagesFolder);

        MediaProcessingTask mediaProcessingTask = new MediaProcessingTask();
        mediaProcessingTask.setInputFilename(audioFilename);
        mediaProcessingTask.setOutputFilename(videoFilename);

        int startVerse = ref.getFromVerse();
        // Without a verse range, the video covers the phrases of the single starting verse.
        int endVerse = ref.hasVerseRange() ? ref.getToVerse() : ref.getFromVerse();

        // Get phrase text and add to phrase timing objects
        BookCollection bc = getLibrary().getCurrentBookCollection();
        // Phrase text is added to the timings before the loop, because each image is drawn from
        // that text.
        addPhraseTextToTimings(bc, bc.getBook(ref.getBookId()), chapter);

        // Use timing object to get start time and end time
        Timings timings = chapter.getAudioInfo().getTimings();
        // Start and end are found as indexes into the chapter's timings. Every phrase from the
        // first phrase of the start verse to the last phrase of the end verse becomes one image,
        // shown for that phrase's duration.
        Timing startPhraseTiming = timings.getFirstTimingForVerse(Integer.toString(startVerse));
        int startTiming = timings.indexOf(startPhraseTiming);
        // A start verse without a timing moves on to the first later verse in the range that has one.
        for (int v = startVerse + 1; startTiming < 0 && v <= endVerse; v++) {
            startTiming = timings.indexOf(timings.getFirstTimingForVerse(Integer.toString(v)));
        }
        Timing endPhraseTiming = timings.getLastTimingForVerse(Integer.toString(endVerse));
        int endTiming = timings.indexOf(endPhraseTiming);
        // Generate image from phrase's text, save to file, and add it to list of images in
        // media task
        for (int i = Math.max(startTiming, 0); i <= endTiming; i++) {
            Timing phraseTiming = timings.get(i);
            int duration = phraseTiming.getDuration();
            addImage(mediaProcessingTask, imagesFolder, phraseTiming.getText(), duration);
        }

        // Set some media options to balance the file encoding time, file size and quality
        MediaOptions mediaOptions = mediaProcessingTask.getMediaOptions();
        mediaOptions.setAudioCodec("aac");
        mediaOptions.setVideoCodec("mpeg4");

        FileUtils.makeDirectories(FileUtils.filePath(videoFilename));
        Executors.newSingleThreadExecutor().execute(
                () -> MediaComposer.makeSlideshowVideo(mediaProcessingTask, handler));
    }

    public void cancelMediaComposer() {
    }

    private void addPhraseTextToTimings(BookCollection bc, Book book, Chapter chapter) {
        PhraseListWriter phraseListWriter = new PhraseListWriter(getLibrary(), bc, book, chapter);
        phraseListWriter.addPhraseTextToTimings(book, chapter);
    }

    private void addImage(MediaProcessingTask mediaProcessingTask, String imagesFolder, String imageText,
                          int duration) {
        Bitmap image = textAsBitmap(imageText);
        // Images are numbered from the current image count plus one. For example, the third phrase
        // is written to image3.jpg.
        int imageNum = mediaProcessingTask.getImages().size() + 1;
        String imageFilename = FileUtils.fileSep(imagesFolder, "image" + imageNum + ".jpg");
        GraphicsUtils.saveImageToJpegFile(image, imageFilename, 90);
        mediaProcessingTask.getImages().add(imageFilename, duration);
    }

    private Bitmap textAsBitmap(String text) {
        // Get the font to use
        String fontFamily = getLibrary().getAppConfig().getFonts().getFirst().getFamily();
        Typefaces typefaces = getFontManager().loadFontTypefaces(getContext(), getLibrary(), fontFamily);

        int imageWidth = 640;
        int imageHeight = 480;

        TextOnImageSettings settings = new TextOnImageSettings();
        settings.setTextColor(Color.WHITE);
        settings.setBackgroundColor("#23397A");
        settings.setImageWidth(imageWidth);
        settings.setImageHeight(imageHeight);
        settings.setVerticalAlignment(VerticalAlignment.CENTER);
        settings.setShadowEffect(ShadowEffect.NONE);
        // Text size is set as 13 percent, and the text may shrink to fit on the fixed 640x480
        // frame.
        settings.setTextSize(MeasurementUnit.PERCENT, 13);
        settings.setReduceTextSizeToFit(true);
        settings.setLineSpacing(MeasurementUnit.PERCENT, 10);

        Bitmap image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        getImageManager().drawTextOnImage(canvas, settings, typefaces, text, "");
        return image;
    }

    private Context getContext() {
        return mContext;
    }

    private ReaderApplication getReaderApplication() {
        return (ReaderApplication) mContext.getApplicationContext();
    }

    private FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    private ImageManager getImageManager() {
        return getReaderApplication().getDataManager().getImageManager();
    }

    /**
     * Indicates if the media file exists.
     * @param filename      String
     * @param folder        String Optional folder. Can be empty.
     * @return True, if file exists
     */
    public boolean fileExists(String filename, String folder) {
        return getFileFinder().fileExists(filename, folder);
    }

    /**
     * Gets the ReaderMediaFileFinder object used for finding media files
     * @return  ReaderMediaFileFinder
     */
    private ReaderMediaFileFinder getFileFinder() {
        return mFileFinder;
    }

    /**
     * Loads the file location field from the database, if a recorded record was found
     * @param audioFileInfo AudioFileInfo
     * @return True, if a record was found in the database
     */
    public boolean loadFileLocationFromDatabase(AudioFileInfo audioFileInfo, Reference ref) {
        boolean result = false;

        // If file info has location, check if file exists
        boolean fileExists = false;
        // A stored location is checked against the file system first. If the file is gone, the
        // flag is cleared and the database row deleted, and then the database is queried again
        // below.
        if (audioFileInfo.isFound()) {
            fileExists = fileExists(audioFileInfo.getFilename(), audioFileInfo.getExternalFilePath());
            if (!fileExists) {
                audioFileInfo.setFound(false);
                Log.i(LOG_TAG_MEDIA, "Audio file no longer available. It may have been deleted.");
                deleteAudioDownloadFromDatabase(ref);
            }
        }
        result = fileExists;

        // The database lookup also deletes its row when the recorded file no longer exists, so a
        // stale row cannot make this return true.
        if (!result) {
            // No file location info, query database
            FileNameAndLocation fileNameAndLocation = findAudioDownloadInDatabase(ref);
            if (fileNameAndLocation != null) {
                audioFileInfo.setFound(true);
                audioFileInfo.setExternalFilePath(fileNameAndLocation.getLocation());
                result = true;
            }
        }

        return result;
    }

    /**
     * Looks for the audio download in the database.
     * It also verifies that the file exists.
     * If a row was not found, null is returned.
     * @param ref   Reference
     * @return null or the FileNameAndLocation object.
     */
    public FileNameAndLocation findAudioDownloadInDatabase(Reference ref) {
        FileNameAndLocation filenameAndLocation = null;
        try {
            SQLiteDatabase sqlDb = getReadWriteSqlDatabase();
            if (sqlDb != null) {
                if (SQLiteDatabaseHelper.tableExists(sqlDb, AUDIO_DOWNLOADS_TABLE)) {
                    String sql = "SELECT * FROM " + AUDIO_DOWNLOADS_TABLE +
                            " WHERE bc = ?" +
                            " AND book = ?" +
                            " AND chapter = ?";
                    String[] args = { String.valueOf(ref.getBookCollectionId()),
                            String.valueOf(ref.getBookId()), Integer.toString(ref.getChapterNumber()) };
                    Cursor cursor = sqlDb.rawQuery(sql, args);
                    String usfmReference = ref.getUsfmReferenceString();
                    // Only the first matching row is used. Duplicate rows for the same chapter can
                    // exist because inserts are not de-duplicated.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                        String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                        cursor.close();
                        Log.i(LOG_TAG_MEDIA, "Audio download found in database: " + usfmReference + " - " +
                                filename + ", " + location);

                        if (fileExists(filename, location)) {
                            filenameAndLocation = new FileNameAndLocation(filename, location);
                            Log.i(LOG_TAG_MEDIA, "Audio file found on device: " + filename);
                        }
                        else {
                            Log.i(LOG_TAG_MEDIA, "Audio file not found on device. " +
                                    "It might have been deleted: " + filename);
                            deleteAudioDownloadFromDatabase(ref);
                        }
                    }
                    else {
                        Log.i(LOG_TAG_MEDIA, "Audio download not found in database: " + usfmReference);
                        cursor.close();
                    }
                } else {
                    Log.i(LOG_TAG_MEDIA, "Audio downloads database table not found");
                }
            }
        }
        catch (Exception ex) {
            String message = ex.getMessage() != null ? ex.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to read audio downloads database: " + message);
        }
        return filenameAndLocation;
    }

    /**
     * Load all audio downloads from the database.
     * In addition, verify file still exists on device.
     */
    public void loadAllAudioDownloadsFromDatabase() {
        // Only load audio download data once
        if (!mLoadedAudioDatabase) {
            AppLibrary library = getLibrary();
            try {
                SQLiteDatabase sqlDb = getReadWriteSqlDatabase();
                if (sqlDb != null) {
                    if (SQLiteDatabaseHelper.tableExists(sqlDb, AUDIO_DOWNLOADS_TABLE)) {
                        String sql = "SELECT * FROM " + AUDIO_DOWNLOADS_TABLE;
                        Cursor cursor = sqlDb.rawQuery(sql, null);
                        List<Integer> idsToRemove = new ArrayList<>();
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                                String bcId = cursor.getString(cursor.getColumnIndexOrThrow("bc"));
                                String bookId = cursor.getString(cursor.getColumnIndexOrThrow("book"));
                                String chapterNumber = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                                String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                                String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                                long filesize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));

                                // Verify file exists
                                boolean fileExists = fileExists(filename, location);

                                // Rows whose collection, book or chapter audio is no longer in the
                                // library are skipped for state updates. Their rows are still
                                // deleted if the file is missing.
                                BookCollection bc = library.getBookCollection(bcId);
                                Book book = (bc != null) ? bc.getBook(bookId) : null;
                                if (book != null) {
                                    int chapterNum = StringUtils.getIntFromString(chapterNumber);
                                    AudioInfo audioInfo = book.getAudioForChapter(chapterNum);
                                    if (audioInfo != null) {
                                        AudioFileInfo afi = audioInfo.getAudioFile();
                                        if (fileExists) {
                                            afi.setFound(true);
                                            afi.setFilename(filename);
                                            afi.setExternalFilePath(location);
                                            afi.setAudioFileSize(filesize);
                                            afi.setDateDownloaded(date);
                                        } else {
                                            afi.setFound(false);
                                            afi.setExternalFilePath(null);
                                            afi.clearDateDownloaded();
                                        }
                                    }
                                }

                                if (!fileExists) {
                                    // Remove audio download that no longer exists
                                    idsToRemove.add(id);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();

                        // Deletion happens after the cursor is closed, so rows are not removed
                        // while they are being iterated.
                        deleteRows(sqlDb, idsToRemove);
                    } else {
                        Log.i(LOG_TAG_MEDIA, "Audio downloads database table not found");
                    }
                }
            }
            catch (Exception ex) {
                String message = ex.getMessage() != null ? ex.getMessage() : "";
                Log.e(LOG_TAG_MEDIA, "Failed to read audio downloads database: " + message);
            }

            // Audio from bundled assets is always marked as found. This runs after the database
            // pass, so it overrides the database state for asset sources.
            for (BookCollection bc : mLibrary.getBookCollections()) {
                for (Book book : bc.getBooks()) {
                    for (AudioInfo audioInfo : book.getAudioInfoList()) {
                        AudioFileInfo afi = audioInfo.getAudioFile();
                        AudioSource audioSource = mLibrary.getAudioSource(afi);
                        if (audioSource != null && audioSource.getType() == AudioSourceType.ASSETS) {
                            afi.setFound(true);
                        }
                    }
                }
            }

            mLoadedAudioDatabase = true;
        }
    }

    /**
     * Deletes multiple rows from the AUDIO_DOWNLOADS_TABLE table using the provided SQLiteDatabase object.
     *
     * @param db        the SQLiteDatabase object to be used
     * @param ids       the list of IDs of the rows to delete
     */
    public static void deleteRows(SQLiteDatabase db, List<Integer> ids) {
        // Each batch binds at most 20 ids. For example, 45 ids run as three statements of 20, 20
        // and 5, each in its own transaction. An empty list runs no statement.
        final int BATCH_SIZE = 20; // Adjust batch size as needed
        for (int i = 0; i < ids.size(); i += BATCH_SIZE) {
            // subList end is clamped to the list size, so the last batch can be shorter.
            List<Integer> batch = ids.subList(i, Math.min(i + BATCH_SIZE, ids.size()));
            StringBuilder placeholders = new StringBuilder();

            for (int j = 0; j < batch.size(); j++) {
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }

            String sql = "DELETE FROM "+ AUDIO_DOWNLOADS_TABLE + " WHERE id IN (" + placeholders + ")";

            db.beginTransaction();
            try (SQLiteStatement statement = db.compileStatement(sql)) {
                for (int j = 0; j < batch.size(); j++) {
                    statement.bindLong(j + 1, batch.get(j));
                }
                statement.executeUpdateDelete();
                // The transaction is only marked successful after the delete runs. If binding or
                // executing throws, endTransaction rolls back that batch, and earlier batches stay
                // committed.
                db.setTransactionSuccessful();
                Log.d(LOG_TAG_MEDIA, batch.size() + " rows deleted.");
            } finally {
                db.endTransaction();
            }
        }
    }


    /**
     * Delete a download from the database.
     * @param ref           Reference
     */
    public void deleteAudioDownloadFromDatabase(Reference ref) {
        try {
            SQLiteDatabase sqlDb = getReadWriteSqlDatabase();
            if ((sqlDb != null) && (SQLiteDatabaseHelper.tableExists(sqlDb, AUDIO_DOWNLOADS_TABLE))) {
                String sql = "DELETE FROM " + AUDIO_DOWNLOADS_TABLE +
                        " WHERE bc = ?" +
                        " AND book = ?" +
                        " AND chapter = ?";
                // The chapter is passed as an integer here, to match the INTEGER column.
                sqlDb.execSQL(sql, new Object[] { String.valueOf(ref.getBookCollectionId()),
                        String.valueOf(ref.getBookId()), ref.getChapterNumber() });
                String usfmReference = ref.getUsfmReferenceString();
                Log.i(LOG_TAG_MEDIA, "Deleted from audio downloads database: " + usfmReference);
            }
        }
        catch (Exception ex) {
            String message = ex.getMessage() != null ? ex.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to delete from audio downloads database: " + message);
        }
    }

    /**
     * Save external file location and filename to the database.
     * When searching for the file, the location will no longer need to be searched.
     * @param ref           Reference
     * @param audioFileInfo AudioFileInfo
     */
    public void saveFileLocationToAudioDownloadsDatabase(Reference ref, AudioFileInfo audioFileInfo) {
        String filename = audioFileInfo.getFilename();
        String location = audioFileInfo.getExternalFilePath();
        // The size is read from disk only when not already known. Successful downloads set it
        // first, from the size measured before any MediaStore move.
        if (!audioFileInfo.hasAudioFileSize()) {
            audioFileInfo.setAudioFileSize(
                    FileUtils.getFileSizeInBytes(location));
        }
        String fileSizeString = StringUtils.getFileSizeAsString(audioFileInfo.getAudioFileSize());
        Log.i(LOG_TAG_MEDIA, "Saving to audio downloads database: " + filename + ", " + location +
                " (" + fileSizeString + ")");

        try {
            SQLiteDatabase sqlDb = getReadWriteSqlDatabase();
            if (sqlDb != null) {
                // The table is created on first save, so all readers must handle it being absent.
                createDatabaseTableIfDoesNotExist(sqlDb);

                ContentValues values = new ContentValues();
                values.put("bc", ref.getBookCollectionId());
                values.put("book", ref.getBookId());
                values.put("chapter", ref.getChapterNumber());
                values.put("filename", filename);
                values.put("location", location);
                // The date is written in the annotation date format so it can be read back with
                // the same format.
                values.put("date", getDateString(DateUtils.getCurrentDate()));
                values.put("filesize", audioFileInfo.getAudioFileSize());
                // Each save inserts a new row, even for a chapter that already has one.
                sqlDb.insert(AUDIO_DOWNLOADS_TABLE, null, values);
            }
        }
        catch (Exception ex) {
            String message = ex.getMessage() != null ? ex.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to save to audio downloads database: " + message);
        }
    }

    /**
     * Get date as a string
     * @param date  Date object
     * @return  String
     */
    private String getDateString(Date date) {
        return Annotation.getDateFormat().format(date);
    }

    /**
     * Create downloads table.
     * @param sqlDatabase   SQLiteDatabase
     */
    private void createDatabaseTableIfDoesNotExist(SQLiteDatabase sqlDatabase) {
        if (!SQLiteDatabaseHelper.tableExists(sqlDatabase, AUDIO_DOWNLOADS_TABLE)) {
            String sql = getSqlForCreateDownloadsTable();
            sqlDatabase.execSQL(sql);
        }
    }

    /**
     * Gets the SQL for creating the table that stores audio download information.
     * @return String
     */
    private String getSqlForCreateDownloadsTable() {
        return "CREATE TABLE " + AUDIO_DOWNLOADS_TABLE +
                " (id INTEGER PRIMARY KEY, " +
                "bc TEXT, " +
                "book TEXT, " +
                "chapter INTEGER, " +
                "voice TEXT, " +
                "filename TEXT, " +
                "location TEXT, " +
                "date DATETIME," +
                "filesize INTEGER DEFAULT 0" +
                ");";
    }

    /**
     * Get the database to use which allows writing.
     * @return SQLiteDatabase
     */
    private SQLiteDatabase getReadWriteSqlDatabase() {
        // The database is fetched and upgraded once. Later calls reuse the cached instance without
        // checking the schema again.
        if (mDatabase == null) {
            mDatabase = getDataManager().getReadWriteSqlDatabase();
            upgradeDatabaseIfRequired(mDatabase);
        }
        return mDatabase;
    }

    private void upgradeDatabaseIfRequired(SQLiteDatabase db) {
        // Add a column to track the audio file size
        addFileSizeColumnIfNotExists(db);
    }

    /**
     * This adds the filesize column to tables created before it existed. The default of 0 gives
     * old rows a size of 0.
     */
    private void addFileSizeColumnIfNotExists(SQLiteDatabase db) {
        if (SQLiteDatabaseHelper.tableExists(db, AUDIO_DOWNLOADS_TABLE)) {
            // Use PRAGMA to get table information
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + AUDIO_DOWNLOADS_TABLE + ");", null);
            boolean columnExists = false;

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if ("filesize".equals(columnName)) {
                        columnExists = true;
                        break;
                    }
                }
                cursor.close();
            }

            if (!columnExists) {
                // Column doesn't exist, execute ALTER TABLE to add it
                Log.i(LOG_TAG_MEDIA, "Adding filesize column to audio files database");
                db.execSQL("ALTER TABLE " + AUDIO_DOWNLOADS_TABLE + " ADD COLUMN filesize INTEGER DEFAULT 0;");
            }
        }
    }

    private DataManager getDataManager() {
        // This casts the stored context itself, not its application context as
        // getReaderApplication does. It therefore needs the manager to have been built with the
        // application object.
        ReaderApplication readerApplication = (ReaderApplication)getContext();
        return readerApplication.getReaderDataManager();
    }

    /**
     * Downloads a single media file and add it to the connection manager
     * @param downloadItem      File item to download
     * @param listener          Listener to tell where the download finishes
     */
    public void downloadMediaFile(DownloadItem downloadItem, MediaFileManagerListener listener) {
        mDownloadItems.add(downloadItem);
        setMediaFileManagerListener(listener);
        startDownloadTracker();
        // The total grows with every call while downloads are running, so progress percentages are
        // computed against everything queued since the queue was last emptied.
        mTotalDownloadItems = mDownloadItems.size();

        // If this item is alone in the list, then the download did not already start
        if (mDownloadItems.size() == 1) {
            downloadNextMediaFile();
        }
    }

    /**
     * Downloads a series of media files and adds them to the connection manager
     * @param downloadItems File items to download
     * @param listener      Listener to tell where the download finishes
     */
    public void downloadMediaFiles(DownloadItems downloadItems, MediaFileManagerListener listener) {
        int mediaItemsBeforeAdd = mDownloadItems.size();
        mDownloadItems.addAll(downloadItems);
        setMediaFileManagerListener(listener);
        startDownloadTracker();
        mTotalDownloadItems = mDownloadItems.size();

        // If nothing in the list, then the download did not already start
        if (mediaItemsBeforeAdd == 0) {
            downloadNextMediaFile();
        }
    }

    /**
     * Moves to the next item in the download list and starts downloading that media file
     */
    private void downloadNextMediaFile() {
        // The head of the list is always the item being downloaded. Items leave the list only
        // through removeDownloadItem or removeAllDownloadItems, and both happen before the next
        // item is started.
        DownloadItem downloadItem = getCurrentDownloadItem();
        if (downloadItem != null) {
            Log.i(LOG_TAG_MEDIA, "*** DOWNLOAD MEDIA FILE: " + getDownloadItemNameForLog(downloadItem) + " ***");

            AudioSource audioSource = getAudioSource(downloadItem);

            // Show download progress notification
            showDownloadProgressNotification(downloadItem);

            // Only DOWNLOAD and FCBH sources start a transfer. Other types leave the item at the
            // head of the list with nothing running.
            switch (audioSource.getType()) {
                case DOWNLOAD:
                    String urlPath = getDownloadFilePath(audioSource, downloadItem.getFilename());
                    downloadItem.setDownloadUrl(urlPath);
                    downloadFile(downloadItem);
                    break;
                case FCBH:
                    // Check the url's expiration, if available.
                    // If expired, fetch a new url.
                    if (isUrlValidForDownload(downloadItem)) {
                        downloadFile(downloadItem);
                    } else {
                        // Make API call to FCBH server to get download file path
                        initiateFetchDownloadPathFromFCBH((AudioDownloadItem) downloadItem);
                    }
                    break;
            }
        }
    }

    private String getDownloadItemNameForLog(DownloadItem downloadItem) {
        String logName;
        if (downloadItem instanceof AudioDownloadItem) {
            AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItem;
            logName = audioDownloadItem.getBookCollection().getId() + "|" +
                    audioDownloadItem.getBook().getBookId() + "." +
                    audioDownloadItem.getChapterNumber();
        } else {
            logName = downloadItem.getFilename();
        }
        return logName;
    }

    /**
     * Gets the current download item if there still are item to download
     * @return DownloadItem
     */
    private DownloadItem getCurrentDownloadItem() {
        return !mDownloadItems.isEmpty() ? mDownloadItems.get(0) : null;
    }

    /**
     * Gets a ReaderFileToFind object that contains book, audio source and audio file info.
     * @param downloadItem AudioDownloadItem
     * @return ReaderFileToFind
     */
    private ReaderFileToFind getFileToFind(AudioDownloadItem downloadItem) {
        AudioSource audioSource = getAudioSource(downloadItem);
        return new ReaderFileToFind(downloadItem.getBook(), audioSource, downloadItem.getFileInfo());
    }

    /**
     * Verify if an item's url is currently valid to use. This is done by verifying if the url
     * has expired, if there is an expiration token.
     * @param downloadItem  DownloadItem
     * @return              True, if url is still valid to use
     */
    private boolean isUrlValidForDownload(DownloadItem downloadItem) {
        return downloadItem.hasDownloadUrl() &&
                !downloadUrlHasExpiration(downloadItem.getDownloadUrl());
    }

    /**
     * Cancels the download for a download item
     * @param downloadItem  DownloadItem to cancel
     */
    public void cancelDownload(DownloadItem downloadItem) {
        Log.i(LOG_TAG_MEDIA, "Cancel download: " + getDownloadItemNameForLog(downloadItem));

        // Only DownloadManager downloads have an id. A Retrofit transfer is stopped by the
        // cancelled status, which the copy loop checks after each chunk.
        if (downloadItem.hasDownloadId()) {
            // Calling remove will cancel the download for the download item
            getDownloadManager().remove(downloadItem.getDownloadId());
        }
        // The status is set before removal, so the background save loop sees the cancel on its
        // next chunk.
        downloadItem.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
        boolean wasCurrent = (downloadItem == getCurrentDownloadItem());
        removeDownloadItem(downloadItem);
        notifyDownloadCancelled(downloadItem);
        if (wasCurrent) {
            downloadNextMediaFile();
        }
    }

    /**
     * Cancels all the download items
     */
    public void cancelDownloads() {
        if (!mDownloadItems.isEmpty()) {
            Log.i(LOG_TAG_MEDIA, "Cancel all downloads");

            // In case the current item needs to be removed, get a reference to the item now
            DownloadItem downloadItem = getCurrentDownloadItem();

            if (downloadItem != null) {
                downloadItem.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);

                if (downloadItem.hasDownloadId()) {
                    // Calling remove on the download id will cancel the download of the current item.
                    getDownloadManager().remove(downloadItem.getDownloadId());
                }
            }

            removeAllDownloadItems();

            // Pass this downloadItem, so it can be used to update the download progress dialog
            notifyDownloadCancelled(downloadItem);
        }
    }

    /**
     * Download a file based on a download item.
     * @param downloadItem  DownloadItem
     */
    private void downloadFile(DownloadItem downloadItem) {
        // This flag is a compile-time constant, so the DownloadManager path and DownloadTracker
        // are never reached while it is true.
        if (USE_RETROFIT_FOR_DOWNLOADS) {
            downloadFileUsingRetrofit(downloadItem);
        } else {
            downloadFileUsingDownloadManager(downloadItem);
        }
    }

    /**
     * Download the file using the Download Manager.
     * @param downloadItem  DownloadItem
     */
    private void downloadFileUsingDownloadManager(DownloadItem downloadItem) {
        String urlPath = downloadItem.getDownloadUrl();
        if (StringUtils.isNotBlank(urlPath)) {
            // If application is already downloading the same Url, do not start another download
            if (!getReaderApplication().isAlreadyDownloading(urlPath)) {
                getReaderApplication().addDownload(urlPath);
                String destUri = "";

                String destPath = getDownloadDestinationPath(downloadItem);
                String filename = downloadItem.getFilename();

                String downloadSource = urlPath;
                destUri = "file://" + destPath + "/" + filename;

                Log.i(LOG_TAG_MEDIA, "Download file: " + filename);
                Log.i(LOG_TAG_MEDIA, "Download URL: " + urlPath);

                // Create request for android download manager
                DownloadManager.Request request = createDownloadRequest(Uri.parse(downloadSource), destUri, downloadItem);

                try {
                    long downloadId = enqueueDownload(request);
                    getConfig().setCurrentDownloadId(downloadId);
                    downloadItem.setDownloadId(downloadId);
                    downloadItem.setStatus(DownloadStatus.DOWNLOADING);
                    downloadItem.setDownloadStartTime(System.currentTimeMillis());
                } catch (SecurityException e) {
                    handleDownloadSecurityException(downloadItem, e);
                }
            }
        }
    }

    private DownloadManager.Request createDownloadRequest(Uri downloadSource, String destUri, DownloadItem downloadItem) {
        DownloadManager.Request request = new DownloadManager.Request(downloadSource);
        request.setDestinationUri(Uri.parse(destUri));

        // Optional: Add a description and title for the download in the notification
        String title = getDownloadingMessage(downloadItem);
        request.setTitle(title);
        request.setDescription(getAppName());

        // Optional: Set the visibility of the notification
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // Place a .nomedia file in audio downloads folder so it does not scan any audio
        // into the device's music storage folder (if optional feature is set)
        if (getLibrary().getAppConfig().hasFeature("audio-no-media-file")) {
            writeNoMediaFile(new File(destUri).getParent());
        }

        return request;
    }


    /**
     * Adds a download request to the download manager queue
     * @param request   DownloadManager.Request
     * @return          Download ID
     * @throws SecurityException If the caller does not have permission to enqueue the request
     */
    private long enqueueDownload(DownloadManager.Request request) throws SecurityException {
        return getDownloadManager().enqueue(request);
    }

    /**
     * Handles the security exception encountered while allowing permission to enqueue download
     * @param downloadItem      DownloadItem
     * @param exception         SecurityException
     */
    private void handleDownloadSecurityException(DownloadItem downloadItem, SecurityException exception) {
        Log.e(LOG_TAG_MEDIA, "ERROR: Permission denied to download file: " +
                downloadItem.getDownloadUrl(), exception);

        // A permission error clears the whole queue before notifying, matching other failures.
        removeAllDownloadItems();
        downloadItem.setDownloadFailureCode(2100);
        notifyDownloadFailure(downloadItem);
    }

    private void writeNoMediaFile(String destPath) {
        String noMediaFilename = FileUtils.fileSep(destPath, ".nomedia");
        if (!FileUtils.fileExists(noMediaFilename)) {
            FileUtils.writeEmptyFile(noMediaFilename);
        }
    }

    private void downloadFileUsingRetrofit(DownloadItem downloadItem) {
        String downloadUrl = downloadItem.getDownloadUrl();

        DownloadService downloadService = DownloadClient.getDownloadService();
        Call<ResponseBody> call = downloadService.downloadFile(downloadUrl);
        call.enqueue(new Callback<ResponseBody>() {

            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();

                // A non-2xx status and a missing body both go through the same failure path, which
                // clears the whole queue.
                if (!response.isSuccessful()) {
                    Log.e(LOG_TAG_MEDIA, "Server returned error: " + response.code());
                    processDownloadFailure(downloadItem);
                } else if (responseBody == null)  {
                    Log.e(LOG_TAG_MEDIA, "Server returned empty body");
                    processDownloadFailure(downloadItem);
                } else {
                    DownloadListener downloadListener = new DownloadListener() {
                        @Override
                        public void onDownloadSuccess(DownloadItem downloadItem) {
                            mMainHandler.post(() -> {
                                if (!downloadItem.isCancelled()) {
                                    processDownloadSuccess(downloadItem);
                                }
                            });
                        }

                        @Override
                        public void onDownloadFailure(DownloadItem downloadItem) {
                            mMainHandler.post(() -> processDownloadFailure(downloadItem));
                        }
                    };

                    // Call the saveFileStreamToDevice on background thread, notify caller
                    // of the status on main thread
                    mBackgroundHandler.post(() ->
                            saveFileStreamToDevice(responseBody, downloadItem, downloadListener));
                }
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {
                downloadItem.setDownloadFailureMessage(t.getMessage());
                // This failure code is shared with the DownloadManager timeouts in
                // DownloadTracker.
                downloadItem.setDownloadFailureCode(2000);
                processDownloadFailure(downloadItem);
            }
        });
    }

    private void saveFileStreamToDevice(ResponseBody responseBody, DownloadItem downloadItem,
                                        DownloadListener downloadListener) {
        ResponseBody body = responseBody;
        String destPath = getDownloadDestinationPath(downloadItem);
        String filename = downloadItem.getFilename();

        File file = new File(destPath, filename);
        try (InputStream inputStream = body.byteStream();
             FileOutputStream outputStream = new FileOutputStream(file)) {

            byte[] buffer = new byte[4096];
            // contentLength comes from the response headers and may not match the bytes actually
            // read.
            long totalBytes = body.contentLength();
            long downloadedBytes = 0;
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Write the downloaded byte chunks to the output stream
                outputStream.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;

                // The cancel check comes after the write, so a cancelled download leaves a partial
                // file on disk. Breaking here skips the success callback, and the caller has
                // already been told of the cancel.
                if (downloadItem.isCancelled()) {
                    // Cancelled, so do not notify caller
                    break;
                }

                // modify the downloadItem progress, which can be used to show status when caller
                // is notified.
                int progress = (totalBytes > 0)
                        ? (int) ((downloadedBytes * 100) / totalBytes) : downloadItem.getProgress();
                if (downloadItem.getProgress() != progress) {
                    // Save item's progress
                    downloadItem.setProgress(progress);

                    updateDownloadProgress(downloadItem);
                }
            }

            if (!downloadItem.isCancelled() && downloadListener != null) {
                downloadListener.onDownloadSuccess(downloadItem);
            }

        } catch (IOException exception) {
            Log.e(LOG_TAG_MEDIA, "Error saving file: " + exception.getMessage());

            if (downloadListener != null) {
                downloadListener.onDownloadFailure(downloadItem);
            }
        }
    }

    @NotNull
    private String getAppName() {
        ApplicationInfo applicationInfo = getContext().getApplicationInfo();
        return getContext().getPackageManager().getApplicationLabel(applicationInfo).toString();
    }

    /**
     * Builds a MessageDialogInfo object used to create a progress bar message dialog
     * that shows file download progress
     * @param downloadItem      DownloadItem
     * @return MessageDialogInfo    The downloading progress message dialog info
     */
    public MessageDialogInfo buildDownloadDialogInfo(DownloadItem downloadItem) {
        String title = getDownloadingTitle(downloadItem);
        String message = getDownloadingMessage(downloadItem);
        MessageDialogInfo dialogInfo = new MessageDialogInfo(title, message);
        dialogInfo.setProgressBarType(ProgressBarType.DETERMINATE);
        dialogInfo.setButtons(EnumSet.of(ButtonType.CANCEL));

        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dialog, ButtonType buttonType) {
                if (buttonType == ButtonType.CANCEL) {
                    cancelDownload(downloadItem);
                }
            }
        };

        dialogInfo.setListener(listener);
        return dialogInfo;
    }

    /**
     * Gets the title used to display the downloading progress
     * @param downloadItem      DownloadItem
     * @return String
     */
    public String getDownloadingTitle(DownloadItem downloadItem) {
        String id;
        if (downloadItem instanceof VideoDownloadItem) {
            id = "Video_Download_Title";
        } else {
            id = "Audio_Download_Title";
        }
        return getString(id);
    }

    /**
     * Gets the message used to display the downloading progress. For audio, the book
     * and chapter are filled into the message.
     * @param downloadItem      DownloadItem
     * @return String
     */
    public String getDownloadingMessage(DownloadItem downloadItem) {
        String message;
        if (downloadItem instanceof AudioDownloadItem) {
            AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItem;
            message = getString("Audio_Downloading");
            message = replaceBookAndChapterVariablesInMessage(message, audioDownloadItem);
        }
        else {
            message = getString("Video_Downloading");
        }
        return message;
    }

    @NotNull
    private static String replaceBookAndChapterVariablesInMessage(String message, AudioDownloadItem audioDownloadItem) {
        // replaceAll treats the pattern as a regular expression and the replacement specially. A
        // book name containing '$' or '\' would be read as a replacement reference.
        message = message.replaceAll("%book", audioDownloadItem.getBook().getName());

        if (Book.isStoryBook(audioDownloadItem.getBook())) {
            // Remove the entire " %chapter" variable from the message, if it is a story book
            message = message.replaceAll(" %chapter", "");
        } else {
            // Replace the %chapter variable with the actual chapter value
            String chapterText = Integer.toString(audioDownloadItem.getChapterNumber());
            message = message.replaceAll("%chapter", chapterText);
        }
        return message;
    }

    /**
     * Shows or updates the download progress notification based on the download item status.
     * @param downloadItem  DownloadItem
     */
    private void showDownloadProgressNotification(DownloadItem downloadItem) {
        // The total is reset to 0 when all items are removed, so no notification is shown after a
        // cancel or failure has cleared the queue.
        if (mTotalDownloadItems > 0) {
            NotificationsManager nm = getNotificationsManager();

            // If this is the last item and the progress is 100, then show the download
            // successful message. Otherwise, show the download in progress notification.
            boolean preventAddingAnotherNotification =
                    ((mDownloadItems.size() == 1) && (downloadItem.getProgress() == 100));

            String title = getString("Download_Downloading_Files");
            if (preventAddingAnotherNotification) {
                // Final notification - show download completed notification
                String message;
                // The singular message names the book and chapter only when exactly one item was
                // queued in this batch. Larger batches report the count instead.
                if (mTotalDownloadItems == 1) {
                    if (downloadItem instanceof AudioDownloadItem) {
                        AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
                        message = getString("Download_Book_Chapter_File_Downloaded");
                        message = replaceBookAndChapterVariablesInMessage(message, audioDownloadItem);
                    }
                    else {
                        message = getString("Download_File_Downloaded");
                    }
                } else {
                    message = getStringFormat("Download_N_Files_Downloaded", mTotalDownloadItems);
                }
                nm.showDownloadProgressNotification(title, message, 100);
            }
            else {
                // Determine the progress percentage based on how many still need to be downloaded
                int progress = ((mTotalDownloadItems - mDownloadItems.size()) * 100) / mTotalDownloadItems;
                double progressSubitem = downloadItem.getProgress();
                progress += (int) (progressSubitem / mTotalDownloadItems);

                String message = getDownloadingMessage(downloadItem);
                nm.showDownloadProgressNotification(title, message, progress);
            }
        }
    }

    /**
     * Gets the NotificationsManager class managed by the application
     * @return NotificationsManager
     */
    private NotificationsManager getNotificationsManager() {
        return (NotificationsManager)getReaderApplication().getNotificationsManager();
    }

    /**
     * Gets the AudioSource object associated with an AudioDownloadItem
     * @param downloadItem      DownloadItem
     * @return AudioSource
     */
    private AudioSource getAudioSource(DownloadItem downloadItem) {
        return getLibrary().getAppConfig().getAudioSources().getFromId(downloadItem.getSourceId());
    }

    /**
     * Initiate fetching download path by making API call to FCBH server
     * @param downloadItem      DownloadItem
     */
    private void initiateFetchDownloadPathFromFCBH(AudioDownloadItem downloadItem) {
        FetchDownloadPathListener fcbhPathListener = new FetchDownloadPathListener() {
            @Override
            public void onDownloadPathFound(AudioDownloadItem downloadItem) {
                // Search for the audio file in the host application's external storage
                // controlled outside of Android
                ReaderFileToFind fileToFind = getFileToFind(downloadItem);
                String destFilename = findAudioFileInExternalStorage(downloadItem, fileToFind);
                AudioFileInfo audioFileInfo = downloadItem.getFileInfo();
                audioFileInfo.setExternalFilePath(destFilename);
                audioFileInfo.setFound(StringUtils.isNotBlank(destFilename));
                if (audioFileInfo.isFound()) {
                    // File found on device, remove the item from list and call next download
                    downloadItem.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
                    removeDownloadItem(downloadItem);
                    notifyFileFoundAfterFetchingDownloadPath(downloadItem);
                    downloadNextMediaFile();
                } else {
                    downloadFile(downloadItem);
                }
            }

            @Override
            public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
                downloadItem.setStatus(DownloadStatus.DOWNLOAD_FAILED);
                // A failed path lookup ends the whole batch, not just this item.
                removeAllDownloadItems();
                downloadItem.setDownloadFailureCode(2200);
                notifyFailureToFetchDownloadPath(downloadItem);
            }
        };

        fetchDownloadFilePathFromFCBH(downloadItem, fcbhPathListener);
    }

    /**
     * Fetch download path from the FCBH server by making a method call to the FCBH library.
     * @param downloadItem      DownloadItem
     * @param listener          Listener to handle getting the download URL
     */
    public void fetchDownloadFilePathFromFCBH(AudioDownloadItem downloadItem,
                                               FetchDownloadPathListener listener) {
        AudioSource audioSource = getAudioSource(downloadItem);

        // Fetch download url from the FCBH server
        downloadItem.setStatus(DownloadStatus.FETCHING_DOWNLOAD_LOCATION);
        String key = audioSource.getDbtKey();
        String url = audioSource.getHttpAddress();
        DBP4 dbp4 = new DBP4(url, key, true);
        String filesetId = audioSource.getDamId();
        Book book = downloadItem.getBook();
        String bookId = book.getBookId();
        int chapterNumber = downloadItem.getChapterNumber();
        Log.i(LOG_TAG_MEDIA, "Fetching download URL from server: " +
                getDownloadItemNameForLog(downloadItem));

        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                boolean success;
                // 200 is handled by parsing the JSON. A 403 and every other status log and fail
                // without reading the body.
                switch (response.code()) {
                    case 200:
                        success = processJsonResponse(response);
                        break;
                    case 403:
                        Log.e(LOG_TAG_MEDIA, "Permission denied for '" + filesetId + ":" +
                                bookId + " " + chapterNumber + "' from server.");
                        success = false;
                        break;
                    default:
                        Log.e(LOG_TAG_MEDIA, "Error retrieving URL for '" + filesetId + ":" +
                                bookId + " " + chapterNumber + "' from server.");
                        success = false;
                }

                if (!success && listener != null) {
                    listener.onFailureToFetchDownloadPath(downloadItem);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(LOG_TAG_MEDIA, "Error retrieving URL for '" + filesetId + ":" +
                        bookId + " " + chapterNumber + "' from server. Error: " + t.getMessage());

                if (listener != null) {
                    listener.onFailureToFetchDownloadPath(downloadItem);
                }
            }

            private boolean processJsonResponse(Response<ResponseBody> response) {
                boolean success = true;
                // try-with-resources closes the response body whether parsing succeeds or fails.
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody == null) {
                        Log.e(LOG_TAG_MEDIA, "Response body is null");
                        success = false;
                    } else {
                        String json = responseBody.string();
                        JsonParser parser = new JsonParser();
                        JsonObject jsonRoot = parser.parse(json);
                        if (jsonRoot == null) {
                            Log.e(LOG_TAG_MEDIA, "Failed to parse JSON");
                            success = false;
                        } else {
                            final String DATA = "data";
                            JsonArray data = jsonRoot.getValueAsArray(DATA);
                            if (data == null || data.isEmpty()) {
                                Log.e(LOG_TAG_MEDIA, "Failed to get '" + DATA + "' array of elements in JSON");
                                success = false;
                            } else {
                                // Only the first element of the "data" array is used, and its
                                // "path" becomes the download URL.
                                JsonObject dataElement = data.getAsJsonObject(0);
                                final String PATH = "path";
                                String urlPath = dataElement.getValueAsString(PATH);
                                urlPath = StringUtils.normalizePath(urlPath);
                                if (StringUtils.isBlank(urlPath)) {
                                    Log.e(LOG_TAG_MEDIA, "Failed to get '" + PATH + "' property of element in JSON");
                                    success = false;
                                } else {
                                    processPath(urlPath);
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    Log.e(LOG_TAG_MEDIA, "Exception while getting body as string: " + ex.getMessage());
                    Log.e(LOG_TAG_MEDIA, Log.getStackTraceString(ex));
                    success = false;
                }
                return success;
            }

            private void processPath(String urlPath) {
                // Get audio filename from the URL, without its path and query
                String filename = StringUtils.removePathAndQueryFromUrl(urlPath);

                // Save audio filename to locator object and save to file
                FcbhAudioLocator locator = getFcbhAudioLocator();
                AudioInfo audioInfo = book.getAudioForChapter(chapterNumber);
                if (audioInfo != null) {
                    AudioFileInfo fi = audioInfo.getAudioFile();
                    fi.setFilename(filename);
                    fi.setDownloadUrl(urlPath);
                    locator.saveAudioFilenameForChapter(downloadItem.getBookCollection(),
                            book, chapterNumber, fi.getFilename(), filesetId);
                }
                // The locator file is saved even when the chapter has no audio info.
                locator.saveToFile();

                Log.i(LOG_TAG_MEDIA, "Retrieved download URL from server: " +
                        getDownloadItemNameForLog(downloadItem));

                // Continue downloading the audio file
                if (listener != null) {
                    listener.onDownloadPathFound(downloadItem);
                }
            }
        };

        // The streaming endpoint is used when streaming is selected for this source. Both
        // endpoints report to the same callback.
        if (getLibrary().isAudioStreamingSelected(audioSource)) {
            dbp4.getStreamAudioItem(filesetId, bookId, chapterNumber, callback);
        } else {
            // Call Bible Brain method to get the audio file name
            dbp4.getDownloadAudioItem(filesetId, bookId, chapterNumber, callback);
        }
    }

    /**
     * Gets the DownloadManager object used to download files
     * @return  DownloadManager
     */
    public DownloadManager getDownloadManager() {
        if ((mDownloadManager == null) && (mContext != null)) {
            mDownloadManager =
                    (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return mDownloadManager;
    }

    /**
     * Returns true, if the url contains an expiration token (Expires).
     * @param url   Url to check if it has an expiration token
     * @return  True, if the url has an expiration token
     */
    public boolean downloadUrlHasExpiration(String url) {
        // Check for "Expires=" in URL
        return url.contains("Expires=");
    }


    /**
     * Gets the FcbhAudioLocator object from the reader application, which is used
     * to record audio filenames.
     * @return  FcbhAudioLocator
     */
    protected FcbhAudioLocator getFcbhAudioLocator() {
        FcbhAudioLocator fcbhAudioLocator = null;
        ReaderApplication app = getReaderApplication();
        if (app != null) {
            fcbhAudioLocator = app.getFcbhAudioLocator();
        }
        return fcbhAudioLocator;
    }

    /**
     * Deletes the download file on the device.
     * @param audioFileInfo AudioFileInfo
     * @param ref           Reference
     * @return True, if the file was deleted
     */
    public boolean deleteDownloadedFile(AudioFileInfo audioFileInfo, Reference ref) {
        boolean result = false;

        if (loadFileLocationFromDatabase(audioFileInfo, ref)) {
            String filename = audioFileInfo.getExternalFilePath();
            if (filename.startsWith("content://")) {
                // If filename uri starts with content://, then it was added to the
                // MediaStore, so delete it as a content provider
                Uri contentUri = Uri.parse(filename);
                ContentResolver contentResolver = getContext().getContentResolver();
                try {
                    int rowsDeleted = contentResolver.delete(contentUri, null, null);
                    if (rowsDeleted > 0) {
                        Log.i(LOG_TAG_MEDIA, "Deleted file from MediaStore: " + filename);
                    } else {
                        Log.d(LOG_TAG_MEDIA, "No rows were deleted from MediaStore");
                    }
                    result = true;
                } catch (SecurityException e) {
                    Log.e(LOG_TAG_MEDIA, "Failed to delete file from MediaStore: " + e.getMessage());
                }
            } else {
                result = FileUtils.deleteFile(filename);
                if (result) {
                    Log.i(LOG_TAG_MEDIA, "Deleted file from device: " + filename);
                } else {
                    Log.e(LOG_TAG_MEDIA, "Failed to delete file from device: " + filename);
                }
            }

            // The database row and found flag are cleared only after a successful delete, so a
            // failed delete leaves the record in place.
            if (result) {
                deleteAudioDownloadFromDatabase(ref);

                audioFileInfo.setFound(false);
                // The path is cleared to an empty string, while loadAllAudioDownloadsFromDatabase
                // clears it to null.
                audioFileInfo.setExternalFilePath("");
            }
        }
        return result;
    }


    /**
     * Start tracking 250ms download progress
     */
    private void startDownloadTracker() {
        // The polling tracker is only needed for the DownloadManager path. With Retrofit, progress
        // comes from the copy loop in saveFileStreamToDevice.
        if (!USE_RETROFIT_FOR_DOWNLOADS) {
            if (mDownloadTracker == null) {
                mDownloadTracker = new DownloadTracker(getDownloadManager());
            }
            if (!mDownloadTracker.isTracking()) {
                mDownloadTracker.startTracking();
            }
        }
    }

    /**
     * Stop tracking 250ms download progress
     */
    private void stopDownloadTracker() {
        if (mDownloadTracker != null) {
            mDownloadTracker.stopTracking();
        }
    }

    public class DownloadTracker implements Runnable {
        private final DownloadManager downloadManager;
        private boolean isTracking = false;
        private long lastProgressTime = 0;

        public DownloadTracker(DownloadManager downloadManager) {
            this.downloadManager = downloadManager;
        }

        @Override
        public void run() {
            // This loop runs on its own thread and polls the system DownloadManager every 250 ms.
            // Rows whose id is not in mDownloadItems are ignored.
            while (isTracking) {
                DownloadManager.Query query = new DownloadManager.Query();
                Cursor cursor = downloadManager.query(query);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long downloadId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                        DownloadItem downloadItem = mDownloadItems.getFromDownloadId(downloadId);

                        if (downloadItem != null) {
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            switch (status) {
                                case DownloadManager.STATUS_PENDING:
                                    Log.i(LOG_TAG_MEDIA, "Download pending: " + downloadItem.getFilename());
                                    final int TEN_SECONDS = 10000;
                                    // A download still pending more than 10 seconds after it was
                                    // enqueued fails the whole batch.
                                    long delay = System.currentTimeMillis() - downloadItem.getDownloadStartTime();
                                    if (delay > TEN_SECONDS) {
                                        // Timeout after 10 seconds
                                        downloadItem.setDownloadFailureCode(2000);
                                        downloadItem.setDownloadFailureMessage("Timed out");
                                        processDownloadFailure(downloadItem);
                                    }
                                    // A pending download refreshes the progress time, so the pause
                                    // timeout counts only from when it stops being pending.
                                    lastProgressTime = System.currentTimeMillis();
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                case DownloadManager.STATUS_PAUSED:
                                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    int totalSize = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                    if (totalSize > 0) {
                                        // The multiplication is done in long so that
                                        // bytesDownloaded * 100 does not overflow int for files
                                        // above about 21 MB.
                                        int progress = (int) ((bytesDownloaded * 100L) / totalSize);
                                        if (downloadItem.getProgress() != progress) {
                                            downloadItem.setProgress(progress);
                                            updateDownloadProgress(downloadItem);
                                            lastProgressTime = System.currentTimeMillis();
                                        }
                                        else if (status == DownloadManager.STATUS_PAUSED) {
                                            // Paused without progress
                                            long pausedTime = System.currentTimeMillis();
                                            // The pause timer starts no earlier than the
                                            // download's start time, so a lastProgressTime left
                                            // over from a previous item cannot cause an immediate
                                            // timeout.
                                            lastProgressTime = Math.max(
                                                    downloadItem.getDownloadStartTime(), lastProgressTime);

                                            delay = pausedTime - lastProgressTime;
                                            final int MAX_PAUSED_TIME = 10000;
                                            if (delay > MAX_PAUSED_TIME) {
                                                // Timeout after 10 seconds
                                                downloadItem.setDownloadFailureCode(2000);
                                                downloadItem.setDownloadFailureMessage("Timed out");
                                                processDownloadFailure(downloadItem);
                                            }
                                        }
                                    }
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    processDownloadSuccess(downloadItem);
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                                    int errorCode = DownloadUtils.getDownloadFailureCode(reason);
                                    String failureMessage = DownloadUtils.getDownloadManagerFailureReason(reason);
                                    downloadItem.setDownloadFailureMessage(failureMessage);
                                    downloadItem.setDownloadFailureCode(errorCode);
                                    processDownloadFailure(downloadItem);
                                    break;
                            }
                        }
                    }

                    cursor.close();
                }

                // Sleep a little bit before checking again
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before leaving the loop, so code further up
                    // the thread can still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        public boolean isTracking() {
            return isTracking;
        }

        public void startTracking() {
            if (!isTracking) {
                // The flag is set before the thread starts, so the new thread's loop condition is
                // true on entry.
                isTracking = true;
                new Thread(this).start();
            }
        }

        public void stopTracking() {
            // The flag is only read at the top of the loop, so one more polling pass of up to 250
            // ms may run after this call.
            isTracking = false;
        }
    }

    private void updateDownloadProgress(DownloadItem downloadItem) {
        Log.d(LOG_TAG_MEDIA, "Download progress: " + downloadItem.getFilename() +
                " - " + downloadItem.getProgress() + "%");

        // Update download progress in notification
        showDownloadProgressNotification(downloadItem);

        // Update the download progress
        notifyDownloadProgress(downloadItem);
    }

    private void processDownloadSuccess(DownloadItem downloadItem) {
        Log.i(LOG_TAG_MEDIA, "Download successful: " + downloadItem.getFilename());

        // Updates the notification
        downloadItem.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
        downloadItem.setProgress(100);
        showDownloadProgressNotification(downloadItem);

        // The item is removed before the size check and the database update. This ensures
        // downloadNextMediaFile at the end picks the following item and never retries this one.
        removeDownloadItem(downloadItem);

        // The size is read before any MediaStore move, while the file is still at its download
        // path.
        String fullFilename = getFullDownloadFilename(downloadItem);
        long fileSizeInBytes = FileUtils.getFileSizeInBytes(fullFilename);
        // Files below the minimum size (512 bytes by default) are treated as failures and deleted.
        // They are not recorded in the audio downloads table.
        if (fileSizeInBytes < getMinFileSizeInBytes()) {
            Log.e(LOG_TAG_MEDIA, "Downloaded file too small: " + downloadItem.getFilename());
            Log.e(LOG_TAG_MEDIA, "Deleted file: " + downloadItem.getFilename());
            downloadItem.setDownloadFailureMessage(getString("Audio_Check_Connection"));
            FileUtils.deleteFile(fullFilename);
            // The failure path clears the whole queue. The downloadNextMediaFile call below then
            // finds no item and does nothing.
            processDownloadFailure(downloadItem);
        } else {
            String fileLocation;
            // With scoped storage the file may be moved into the MediaStore. The recorded location
            // is then the path resolved from the new URI, not the download folder.
            if (FileManager.isUsingScopedStorage()) {
                // Move this downloaded file into the media store
                StorageLocation storageLocation = getConfig().getMediaStorageLocation(fullFilename);
                if (storageLocation == StorageLocation.MEDIA_STORE) {
                    Log.i(LOG_TAG_MEDIA, "Moving downloaded file to MediaStore: " + downloadItem.getFilename());

                    // Move file into the MediaStore, inside a subfolder. Use the library's name
                    // for the subfolder.
                    Uri uri = getReaderFileManager()
                            .moveFileToMediaStore(fullFilename, getMediaStoreSubFolder(downloadItem));
                    fileLocation = FileUtils.getFilePathFromUri(getContext(), uri);
                } else {
                    Log.i(LOG_TAG_MEDIA, "Downloaded file will not be moved to the MediaStore: " + downloadItem.getFilename());
                    Log.i(LOG_TAG_MEDIA, "Keep downloaded file in app-specific data folder: " + FileUtils.filePath(fullFilename));
                    fileLocation = fullFilename;
                }
            } else {
                Log.i(LOG_TAG_MEDIA, "Downloaded file in folder: " + FileUtils.filePath(fullFilename));
                fileLocation = fullFilename;
            }

            if (downloadItem instanceof AudioDownloadItem) {
                // Add an entry to the database to keep track of this file
                AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
                AudioFileInfo afi = audioDownloadItem.getFileInfo();
                afi.setExternalFilePath(fileLocation);
                afi.setAudioFileSize(fileSizeInBytes);
                afi.setFound(true);
                Reference reference = getReferenceFromAudioDownloadItem(audioDownloadItem);
                saveFileLocationToAudioDownloadsDatabase(reference, afi);
            }

            notifyDownloadSuccessful(downloadItem);
        }

        // Start downloading the next file, if any
        downloadNextMediaFile();
    }

    private void processDownloadFailure(DownloadItem downloadItem) {
        // The status is set before notifying, so listeners see DOWNLOAD_FAILED on the item they
        // receive.
        downloadItem.setStatus(DownloadStatus.DOWNLOAD_FAILED);

        Log.i(LOG_TAG_MEDIA, "Download failed: " + downloadItem.getFilename());
        Log.i(LOG_TAG_MEDIA, "Download failure: " + downloadItem.getDownloadFailureMessage());

        // Clears the downloads so wait dialog can be dismissed
        removeAllDownloadItems();

        // Pass the downloadItem, in case a progress alert dialog needs it to update the UI
        notifyDownloadFailure(downloadItem);
    }


    private void removeDownloadItem(DownloadItem downloadItem) {
        mDownloadItems.remove(downloadItem);

        // Remove the download from the configuration
        getReaderApplication().removeDownload(downloadItem.getDownloadUrl());

        // No more downloads, stop tracking
        if (mDownloadItems.isEmpty()) {
            stopDownloadTracker();
        }
    }

    private void removeAllDownloadItems() {
        for (int i = 0; i < mDownloadItems.size(); i++) {
            DownloadItem downloadItem = mDownloadItems.get(i);

            // Remove the download from the configuration
            if (downloadItem.hasDownloadUrl()) {
                getReaderApplication().removeDownload(downloadItem.getDownloadUrl());
            }
        }
        mDownloadItems.clear();

        // The total is reset so the next batch's progress starts from its own count.
        mTotalDownloadItems = 0;
        stopDownloadTracker();
    }

    private long getMinFileSizeInBytes() {
        return mMinFileSizeInBytes;
    }

    public void setMinFileSizeInBytes(long value) {
        mMinFileSizeInBytes = value;
    }

    @NotNull
    private Reference getReferenceFromAudioDownloadItem(AudioDownloadItem audioDownloadItem) {
        return new Reference(
                audioDownloadItem.getBookCollection().getId(),
                audioDownloadItem.getBook().getBookId(),
                audioDownloadItem.getChapterNumber()
        );
    }

    private String getFullDownloadFilename(DownloadItem downloadItem) {
        String destFolder = getDownloadDestinationPath(downloadItem);
        return FileUtils.fileSep(destFolder, downloadItem.getFilename());
    }

    private String getDownloadDestinationPath(DownloadItem downloadItem) {
        AudioSource audioSource = getAudioSource(downloadItem);
        String destPath = getFileFinder().getDownloadFolder(audioSource);
        // The destination folder is created on every call, so both the writer and the size check
        // can assume it exists.
        FileUtils.makeDirectories(destPath);
        return destPath;
    }

    public String getTempFolder(String folder) {
        File path = getContext().getExternalFilesDir(null);
        // Falls back to internal storage when external storage is not available.
        if (path == null) {
            path = getContext().getFilesDir();
        }
        String dir = FileUtils.fileSep(path.getAbsolutePath(), "temp", "media");
        return FileUtils.fileSep(dir, folder);
    }

    private String getMediaStoreSubFolder(DownloadItem downloadItem) {
        // Use the library's app name for the subfolder in the media store
        return getLibrary().getAppName();
    }

    /**
     * Gets the FileManager used for moving downloaded files
     * @return FileManager
     */
    private FileManager getReaderFileManager() {
        return (FileManager)getFileManager();
    }

    /**
     * Sets the listener for getting notified about download progress
     * @param listener      FileManagerListener
     */
    public void setMediaFileManagerListener(MediaFileManagerListener listener) {
        mMediaFileManagerListener = listener;
    }

    public MediaFileManagerListener getMediaFileManagerListener() {
        return mMediaFileManagerListener;
    }

    private String getString(String key) {
        return StringManager.INSTANCE.getString(key);
    }

    private static String getStringFormat(String key, Object... args) {
        return StringManager.INSTANCE.getStringFormat(key, args);
    }
}

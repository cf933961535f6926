/*
 * Manages scripture media files: it queues and downloads audio and video files, records where
 * downloaded audio lives in an SQLite table, and builds audio clips and slideshow videos through
 * MediaComposer. Downloads run one at a time from the head of mDownloadItems. Success,
 * cancellation or failure either removes the head and starts the next item, or clears the whole
 * queue. Outcomes go to the registered listener on the main thread. FCBH audio sources may first
 * need a server lookup for a download URL. Response bodies are written on a dedicated worker
 * thread, and the database handle is opened and upgraded lazily on first use.
 */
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
import java.util.concurrent.ExecutorService;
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
import org.renvaren.app.lib.scripture.audio.AudioSection;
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

public class MediaFileManager extends AudioFileManagerCommon {

    /**
     * Table holding one row per recorded download: collection, book, chapter, optional USFM ref,
     * filename, full location, date and size. The schema is built in
     * getSqlForCreateDownloadsTable, and older tables gain missing columns in
     * upgradeDatabaseIfRequired.
     */
    private static final String AUDIO_DOWNLOADS_TABLE = "audio_downloads";
    /**
     * Column added to older tables by addReferenceColumnIfNotExists. Lookups match on it only when
     * the column exists and the reference has a verse; otherwise they fall back to collection,
     * book and chapter.
     */
    private static final String AUDIO_DOWNLOADS_REF_COLUMN = "ref";
    private static final String LOG_TAG_MEDIA = "AB-Media";

    /**
     * Read only by DownloadTracker. A pending job older than this, or a paused job whose
     * percentage has not changed for this long, is failed with code 2000 and the message Timed
     * out.
     */
    private static final int TIMEOUT_MILLISECONDS = 10_000; // 10 seconds
    /**
     * Selects the branch in downloadFile: true streams the body through Retrofit and saves it on
     * the worker thread, false hands the URL to the system DownloadManager.
     */
    private static final boolean USE_RETROFIT_FOR_DOWNLOADS = true;

    /**
     * FIFO queue of pending downloads. The item at index 0 is the one in progress, and it stays in
     * the queue until success, cancellation or failure removes it.
     */
    private final DownloadItems mDownloadItems;
    /**
     * Queue size after the latest enqueue, used as the denominator of the combined notification
     * progress. It is reset to 0 when the whole queue is cleared, and that also stops the
     * notification updates.
     */
    private int mTotalDownloadItems = 0;
    private MediaFileManagerListener mMediaFileManagerListener;
    /**
     * Downloads smaller than this are deleted and treated as failures in processDownloadSuccess;
     * change it with setMinFileSizeInBytes before starting downloads.
     */
    private long mMinFileSizeInBytes = 512; // 1/2 KB
    /**
     * Set at the end of the first pass of loadAllAudioDownloadsFromDatabase, even when reading the
     * table threw, so later calls return at once.
     */
    private boolean mLoadedAudioDatabase = false;

    /**
     * Opened lazily by getReadWriteSqlDatabase, which also runs the column upgrades once for this
     * handle.
     */
    private SQLiteDatabase mDatabase;
    private DownloadManager mDownloadManager;
    private DownloadTracker mDownloadTracker;

    /**
     * A single HandlerThread started in the constructor; tasks posted to mBackgroundHandler run on
     * it one after another, in the order they were posted.
     */
    private HandlerThread mHandlerThread; // Worker thread
    private Handler mBackgroundHandler; // Handler to post tasks to the worker thread

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()); // For main thread
    /**
     * Resolves download folders, existence checks and external-storage lookups for audio files;
     * shared by several methods below.
     */
    private final ReaderMediaFileFinder mFileFinder;

    // region Constructor and manage threads

    public MediaFileManager(Context context, AppLibrary library, FileManager fileManager, ReaderMediaFileFinder fileFinder) {
        // The worker thread is started here, so each instance owns a live thread until stop() is
        // called.
        super(library, fileManager);
        mContext = context;
        mFileFinder = fileFinder;
        mDownloadItems = new DownloadItems();
        initThreads();
    }

    private void initThreads() {
        // The Handler is built only after start(), because getLooper() waits until the thread has
        // prepared its Looper.
        mHandlerThread = new HandlerThread("FileSaverThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    public void stop() {
        // quitSafely lets messages already due finish, so a file save that was already posted
        // completes. Tasks posted after this are not run.
        mHandlerThread.quitSafely();
    }

    private void runListenerOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so the callback happens before this method
        // returns. Otherwise it is posted to the main Looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
    // endregion

    // region Listener

    private void notifyDownloadCancelled(DownloadItem downloadItem) {
        // The field is copied into a local once, so the posted lambda uses the listener present
        // now even if setMediaFileManagerListener replaces it before the callback runs. The same
        // pattern is used by each notify method below.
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
            runListenerOnMainThread(() -> listener.onFileFoundAfterFetchingDownloadPath(downloadItem));
        }
    }

    private void notifyFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
        MediaFileManagerListener listener = mMediaFileManagerListener;
        if (listener != null) {
            runListenerOnMainThread(() -> listener.onFailureToFetchDownloadPath(downloadItem));
        }
    }

    // endregion

    // region Audio Files

    public DownloadItems getDownloadItems() {
        return mDownloadItems;
    }

    public boolean isDownloading() {
        // True while any item is queued, including one whose URL is still being fetched from the
        // FCBH server.
        return ! mDownloadItems.isEmpty();
    }

    /**
     * Find downloaded audio file on device/SD card.
     */
    public String getAudioFilenameFromExternalStorage(Book book, AudioSource audioSource, String filenameCommon) {
        // Builds a temporary AudioFileInfo carrying only the source id and the common filename,
        // wraps it with the book and source, and returns the finder's result as is.
        AudioFileInfo fileInfo = new AudioFileInfo();
        fileInfo.setAudioSourceId(audioSource.getId());
        fileInfo.setFilename(filenameCommon);
        ReaderFileToFind fileToFind = new ReaderFileToFind(book, audioSource, fileInfo);
        return mFileFinder.findAudioFileInExternalStorage(fileToFind);
    }

    public String findAudioFileInExternalStorage(AudioDownloadItem audioDownloadItem, ReaderFileToFind fileToFind) {
        // The finder searches external storage for the item's file; a blank result means it was
        // not found.
        String filenameFullPath = mFileFinder.findAudioFileInExternalStorage(fileToFind);
        // When the file is found and this fileToFind has not yet recorded its location, the path
        // is stored on the item's file info and a row is inserted. Marking fileToFind prevents a
        // second insert when the same object is searched again.
        if (StringUtils.isNotBlank(filenameFullPath) && ! fileToFind.isLocationInDatabase()) {
            Reference ref = getReferenceFromAudioDownloadItem(audioDownloadItem);
            audioDownloadItem.getFileInfo().setExternalFilePath(filenameFullPath);
            saveFileLocationToAudioDownloadsDatabase(ref, audioDownloadItem.getFileInfo());
            fileToFind.setLocationInDatabase(true);
        }
        return filenameFullPath;
    }

    /**
     * Returns full path and filename to audio file in the assets.
     */
    public String getAudioFilename(String filenameCommon) {
        // Looks in the assets folder named audio; the result refers to a packaged asset, not to a
        // downloaded file.
        return FileUtils.getAssetsFilename(getContext(), filenameCommon, "audio");
    }

    public void extractAudioFile(Reference ref, AudioInfo audioInfo, String filenameSource, String filenameDest, MediaResponseHandler responseHandler, boolean keepMetadata) {

        // Start and end times come from the chapter's verse timings; see
        // getExtractAudioProcessingTask for how the verse range is resolved.
        MediaProcessingTask task = getExtractAudioProcessingTask(audioInfo, ref.getVerseRange(), keepMetadata);
        task.setInputFilename(filenameSource);
        task.setOutputFilename(filenameDest);
        task.setCodecByFilenames();

        // The destination folder must exist before the composer writes the clip.
        FileUtils.makeDirectories(FileUtils.filePath(filenameDest));

        // A new single-thread executor is created per call, so extraction returns immediately and
        // the result arrives later through responseHandler, on the executor's thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            MediaComposer.extractAudioClip(task, responseHandler);
        });
    }

    /**
     * Builds a clip task from verse timings. With verseRange "3-5" the start is the first timing
     * of verse 3 and the end is the last timing of verse 5; with "7" both come from verse 7. A
     * range with three or more parts, or a verse with no timings, leaves start and end unset.
     */
    private MediaProcessingTask getExtractAudioProcessingTask(AudioInfo audioInfo, String verseRange, boolean keepMetadata) {
        MediaProcessingTask task = new MediaProcessingTask();

        Timings timings = audioInfo.getTimings();
        if (timings != null && ! timings.isEmpty()) {

            Timing lastTiming = timings.getLastTiming();
            // The last timing may lack an end. Using the chapter's total duration as that end lets
            // a range that reaches the final verse get an end time. A total of 0 or less leaves
            // the timing unchanged.
            if (! lastTiming.hasDuration()) {
                long duration = audioInfo.getTotalDuration();
                if (duration > 0) {
                    lastTiming.setEnd((int) duration);
                }
            }

            Timings timingsStart = null;
            Timings timingsEnd = null;
            // Splitting on '-' gives one part for a single verse and two parts for a range;
            // whitespace around each part is trimmed below.
            List<String> versesList = StringUtils.split(verseRange, '-');

            if (versesList.size() == 1) {
                String verse = versesList.get(0).trim();
                timingsStart = timings.getTimingsForVerse(verse);
                timingsEnd = timingsStart;
            } else if (versesList.size() == 2) {
                String verseStart = versesList.get(0).trim();
                String verseEnd = versesList.get(1).trim();
                timingsStart = timings.getTimingsForVerse(verseStart);
                timingsEnd = timings.getTimingsForVerse(verseEnd);
            }

            if (timingsStart != null && timingsEnd != null && ! timingsStart.isEmpty() && ! timingsEnd.isEmpty()) {
                // The description is the chapter number and the range as given, e.g. chapter 3 and
                // range 3-5 give "3:3-5".
                task.setDescription(audioInfo.getChapterNumber() + ":" + verseRange);
                task.setStartTimeMs(timingsStart.getFirstTiming().getStart());
                task.setEndTimeMs(timingsEnd.getLastTiming().getEnd());
            }
        }

        // The metadata flag is set in every case, even when no timings were found.
        task.getMediaOptions().setKeepMetadata(keepMetadata);

        AudioFileInfo audioFileInfo = audioInfo.getAudioFile();
        // Extensions compare case-insensitively, so MP3 and mp3 both skip this. Any other
        // extension, such as m4a, gets the libmp3lame encoder.
        if(StringUtils.getFilenameExt(audioFileInfo.getFilename()).compareToIgnoreCase("mp3") != 0)
        {
            task.getMediaOptions().setAudioCodec("libmp3lame");
        }

        return task;
    }

    public void makeSingleImageVideo(String imageFilename, String audioFilename, String outFilenameVideo, MediaResponseHandler responseHandler) {

        // The audio file is the task input; the single image is added without a duration and is
        // paired with the whole audio track.
        MediaProcessingTask task = new MediaProcessingTask();
        task.setInputFilename(audioFilename);
        task.setOutputFilename(outFilenameVideo);
        task.getImages().add(imageFilename);

        MediaOptions options = task.getMediaOptions();
        // Sets the encoder preset, AAC audio, MPEG-4 video and the yuv420p pixel format for the
        // output.
        options.setPreset(FFmpegPreset.VERY_FAST);
        options.setAudioCodec("aac");
        options.setVideoCodec("mpeg4");
        options.setPixelFormat("yuv420p");

        // The output folder is created before the background job writes the video.
        FileUtils.makeDirectories(FileUtils.filePath(outFilenameVideo));

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            MediaComposer.makeSlideshowVideo(task, responseHandler);
        });

    }

    /**
     * Renders one image per timing between the reference's first and last verse and joins them
     * with the audio into a slideshow video. Each image lasts as long as its timing.
     */
    public void makeMultipleImageVideo(Reference ref, Chapter chapter, String filenameAudio, String filenameVideo, MediaResponseHandler responseHandler) {
        // The images folder is created and then emptied, so images left over from an earlier run
        // cannot end up in this video.
        String folder = getTempFolder("images");
        FileUtils.makeDirectories(folder);
        FileUtils.cleanDirectory(folder);

        MediaProcessingTask task = new MediaProcessingTask();
        task.setInputFilename(filenameAudio);
        task.setOutputFilename(filenameVideo);

        int verseStart = ref.getFromVerse();
        // A single-verse reference uses the same verse as start and end, e.g. verse 16 gives the
        // range 16 to 16.
        int verseEnd = ref.hasVerseRange() ? ref.getToVerse() : ref.getFromVerse();

        BookCollection bc = getLibrary().getCurrentBookCollection();
        Book book = bc.getBook(ref.getBookId());
        // Phrase text must be written into the timings before the images are drawn, because each
        // image shows timing.getText().
        addPhraseTextToTimings(bc, book, chapter);

        Timings timings = chapter.getAudioInfo().getTimings();
        // The timings are located by index: the first timing of the start verse and the last
        // timing of the end verse.
        Timing firstTiming = timings.getFirstTimingForVerse(Integer.toString(verseStart));
        int firstTimingIndex = timings.indexOf(firstTiming);

        Timing lastTiming = timings.getLastTimingForVerse(Integer.toString(verseEnd));
        int lastTimingIndex = timings.indexOf(lastTiming);

        // Walking indexes from the first to the last timing includes every phrase of the verses in
        // between, in order.
        for (int index = firstTimingIndex; index <= lastTimingIndex; index++) {
            Timing timing = timings.get(index);
            int duration = timing.getDuration();
            addImage(task, folder, timing.getText(), duration);
        }

        MediaOptions options = task.getMediaOptions();
        options.setAudioCodec("aac");
        options.setVideoCodec("mpeg4");

        // The output folder is created before the background job writes the video.
        FileUtils.makeDirectories(FileUtils.filePath(filenameVideo));

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            MediaComposer.makeSlideshowVideo(task, responseHandler);
        });
    }

    public void cancelMediaComposer() {
        // This feature is not currently supported
    }

    /**
     * PhraseListWriter fills each timing of the chapter with its phrase text, which textAsBitmap
     * later draws.
     */
    private void addPhraseTextToTimings(BookCollection bc, Book book, Chapter chapter) {
        PhraseListWriter phraseListWriter = new PhraseListWriter(getLibrary(), bc, book, chapter);
        phraseListWriter.addPhraseTextToTimings(book, chapter);
    }

    /**
     * Images are numbered from the current image count, so the first is image1.jpg and the second
     * image2.jpg. They are saved as JPEG at quality 90 and added with their duration in
     * milliseconds.
     */
    private void addImage(MediaProcessingTask task, String folder, String text, int durationMs) {
        Bitmap bitmap = textAsBitmap(text);
        int index = task.getImages().size() + 1;
        String imageFilename = FileUtils.fileSep(folder, "image" + index + ".jpg");
        GraphicsUtils.saveImageToJpegFile(bitmap, imageFilename, 90);
        task.getImages().add(imageFilename, durationMs);
    }

    private Bitmap textAsBitmap(String text) {
        // Uses the first font family in the app config, and draws the text with the typefaces
        // loaded for that family.
        String firstFontFamily = getLibrary().getAppConfig().getFonts().getFirst().getFamily();

        Typefaces typefaces = getFontManager().loadFontTypefaces(getContext(), getLibrary(), firstFontFamily);

        // A 640x480 canvas. Text size is 13 percent and line spacing 10 percent; size is reduced
        // to fit when a phrase is long. White text on a fixed dark blue background, centred
        // vertically.
        int imageWidth = 640;
        int imageHeight = 480;

        TextOnImageSettings settings = new TextOnImageSettings();
        settings.setTextColor(Color.WHITE);
        settings.setBackgroundColor("#23397A");
        settings.setImageWidth(imageWidth);
        settings.setImageHeight(imageHeight);
        settings.setVerticalAlignment(VerticalAlignment.CENTER);
        settings.setShadowEffect(ShadowEffect.NONE);
        settings.setTextSize(MeasurementUnit.PERCENT, 13);
        settings.setReduceTextSizeToFit(true);
        settings.setLineSpacing(MeasurementUnit.PERCENT, 10);

        // ARGB_8888 bitmap that the ImageManager paints onto; the same bitmap is returned and then
        // saved to a file by addImage.
        Bitmap image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        getImageManager().drawTextOnImage(canvas, settings, typefaces, text, "");

        return image;
    }

    private Context getContext() { return mContext; }

    private ReaderApplication getReaderApplication() { return ((ReaderApplication) mContext.getApplicationContext()); }

    private FontManager getFontManager() { return FontManager.INSTANCE; }

    private ImageManager getImageManager() { return getReaderApplication().getDataManager().getImageManager(); }

    /**
     * Delegates to the file finder, using the stored filename and location.
     */
    public boolean fileExists(String filename, String location) {
        return getFileFinder().fileExists(filename, location);
    }

    private ReaderMediaFileFinder getFileFinder() { return mFileFinder; }

    /**
     * Resolves where a downloaded file is. An info already marked found is checked again on disk;
     * if the file is gone, the stale row is deleted and the flag cleared. If it is still not
     * found, the database row for ref is consulted, and a row whose file exists sets found and the
     * external path. Returns whether a location is known.
     */
    public boolean loadFileLocationFromDatabase(AudioFileInfo audioFileInfo, Reference ref) {
        boolean found = false;

        if (audioFileInfo.isFound()) {
            found = fileExists(audioFileInfo.getFilename(), audioFileInfo.getExternalFilePath());
            audioFileInfo.setFound(found);

            if(! found) {
                Log.i(LOG_TAG_MEDIA, "Audio file no longer available. It may have been deleted.");
                deleteAudioDownloadFromDatabase(ref);
            }
        }

        if (! found) {
            FileNameAndLocation fileLocation = findAudioDownloadInDatabase(ref);
            if(fileLocation != null) {
                audioFileInfo.setFound(true);
                audioFileInfo.setExternalFilePath(fileLocation.getLocation());
                found = true;
            }
        }

        return found;
    }

    /**
     * Reads the first row matching ref. A row whose file no longer exists is deleted and null is
     * returned. A missing table, no matching row or any exception also give null.
     */
    public FileNameAndLocation findAudioDownloadInDatabase(Reference ref) {
        FileNameAndLocation result = null;
        SQLiteDatabase writableDatabase;

        try {
            writableDatabase = getReadWriteSqlDatabase();
            if (writableDatabase != null) {

                if (SQLiteDatabaseHelper.tableExists(writableDatabase, AUDIO_DOWNLOADS_TABLE)) {
                    String sql = "SELECT * FROM " + AUDIO_DOWNLOADS_TABLE + " WHERE " + getSqlWhereForAudioDownloadReference(writableDatabase, ref);
                    Cursor cursor = writableDatabase.rawQuery(sql, null);
                    String refUsfm = ref.getUsfmReferenceString();
                    // Only the first matching row is used, even when several rows match the
                    // reference.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                        String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                        cursor.close();
                        Log.i(LOG_TAG_MEDIA, "Audio download found in database: " + refUsfm + " - " + filename + ", " + location);

                        // The file must still exist before its location is returned; a stale row
                        // is removed so the next lookup does not find it again.
                        if (fileExists(filename, location)) {
                            result = new FileNameAndLocation(filename, location);
                            Log.i(LOG_TAG_MEDIA, "Audio file found on device: " + filename);
                        } else {
                            Log.i(LOG_TAG_MEDIA, "Audio file not found on device. It might have been deleted: " + filename);
                            deleteAudioDownloadFromDatabase(ref);
                        }
                    } else {
                        Log.i(LOG_TAG_MEDIA, "Audio download not found in database: " + refUsfm);
                        cursor.close();
                    }
                }
                else{
                    Log.i(LOG_TAG_MEDIA, "Audio downloads database table not found");
                }
            }
        } catch (Exception ex) {
            String errorMessage = (ex.getMessage() != null) ? ex.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to read audio downloads database: " + errorMessage);
        }

        return result;
    }

    /**
     * Chooses how rows are matched. When the ref column exists and the reference has a verse, the
     * whole USFM string must match. Otherwise it matches by collection, book and chapter, e.g. bc
     * = "C01" AND book = "JHN" AND chapter = 3.
     */
    private String getSqlWhereForAudioDownloadReference(SQLiteDatabase db, Reference ref) {
        String result;

        if(audioDownloadsColumnExists(db, AUDIO_DOWNLOADS_REF_COLUMN) && ref.hasVerse()) {
            result = "ref = \"" + escapeSql(ref.getUsfmReferenceString()) + "\"";
        }
        else{
            result = "bc = \"" + escapeSql(ref.getBookCollectionId()) + "\""
                + " AND book = \"" + escapeSql(ref.getBookId()) + "\""
                + " AND chapter = " + ref.getChapterNumber();
        }

        return result;
    }

    /**
     * Doubles embedded double quotes to fit the double-quoted values in the WHERE text, e.g. a"b
     * becomes a""b; null becomes an empty string.
     */
    private String escapeSql(String str) {
        return (str != null) ? str.replace("\"", "\"\"") : "";
    }

    private String getAudioDownloadReferenceFromCursor(Cursor cursor) {
        String result = "";

        // getColumnIndex returns -1 when a table has no ref column, and then an empty string is
        // returned.
        int refIndex = cursor.getColumnIndex(AUDIO_DOWNLOADS_REF_COLUMN);
        if(refIndex >= 0){
            result = cursor.getString(refIndex);
        }

        return result;
    }

    /**
     * A non-blank ref string takes precedence and is given the row's collection id if it lacks
     * one. Otherwise a chapter reference is built from the separate columns.
     */
    private Reference getReferenceFromDatabaseRow(String bookCollectionId, String bookId, int chapterNumber, String refString) {
        Reference result;

        if(StringUtils.isNotBlank(refString)){
            result = new Reference(refString);
            if(! result.hasBookCollectionId()){
                result.setBookCollectionId(bookCollectionId);
            }
        }
        else{
            result = new Reference(bookCollectionId, bookId, chapterNumber);
        }

        return result;
    }

    /**
     * Prefers the audio section whose reference matches, but only when the reference has a verse.
     * Otherwise it falls back to the chapter's audio file, which may also be null.
     */
    private AudioFileInfo getAudioFileForReference(Book book, Reference ref){
        AudioFileInfo result = null;

        if(book.hasAudioSection() && ref.hasVerse()){
            for(AudioSection section : book.getAudioSections()){
                if(isSameAudioSectionReference(section.getReference(), ref)) {
                    result = section.getAudioFile();
                    break;
                }
            }
        }

        if(result == null){
            result = book.getAudioFileForChapter(ref.getChapterNumber());
        }

        return result;
    }

    /**
     * Collection ids are not compared. A missing book id counts as empty on either side, so two
     * references without book ids match on the chapter and verse numbers alone.
     */
    private boolean isSameAudioSectionReference(Reference ref1, Reference ref2) {
        boolean result = false;

        if(ref1 != null && ref2 != null){
            String bookId1 = ref1.hasBookId() ? ref1.getBookId() : "";
            String bookId2 = ref2.hasBookId() ? ref2.getBookId() : "";
            result = bookId1.equals(bookId2) &&
                    ref1.getChapterNumber() == ref2.getChapterNumber() &&
                    ref1.getFromVerse() == ref2.getFromVerse() &&
                    ref1.getToChapter() == ref2.getToChapter() &&
                    ref1.getToVerse() == ref2.getToVerse();
        }

        return result;
    }

    /**
     * Brings each AudioFileInfo in the library in line with the downloads table, once per
     * instance. Rows whose files are gone are deleted, and asset-based audio is then marked found.
     */
    public void loadAllAudioDownloadsFromDatabase() {
        if(mLoadedAudioDatabase){ return; } //Already loaded

        AppLibrary library = getLibrary();

        try {
            SQLiteDatabase writableDatabase = getReadWriteSqlDatabase();
            if(writableDatabase != null){

                if(SQLiteDatabaseHelper.tableExists(writableDatabase, AUDIO_DOWNLOADS_TABLE)) {

                    String sql = "SELECT * FROM " + AUDIO_DOWNLOADS_TABLE;
                    Cursor cursor = writableDatabase.rawQuery(sql, null);
                    List<Integer> listRemoveIds = new ArrayList<>();

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                            String bookCollectionId = cursor.getString(cursor.getColumnIndexOrThrow("bc"));
                            String bookId = cursor.getString(cursor.getColumnIndexOrThrow("book"));
                            String chapterNumberString = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                            String refString = getAudioDownloadReferenceFromCursor(cursor);
                            String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                            String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                            String dateString = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                            long fileSizeInBytes = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));

                            // Existence is checked before the book lookup, so a row is removed
                            // whenever its file is gone, even when its collection or book no
                            // longer exists in the library.
                            boolean isFileExists = fileExists(filename, location);
                            BookCollection bookCollection = library.getBookCollection(bookCollectionId);
                            Book book = bookCollection != null ? bookCollection.getBook(bookId) : null;

                            if (book != null) {
                                // The chapter column is read as a string and converted, so a
                                // non-numeric value goes through StringUtils.getIntFromString.
                                int chapterNumber = StringUtils.getIntFromString(chapterNumberString);
                                Reference ref = getReferenceFromDatabaseRow(bookCollectionId, bookId, chapterNumber, refString);
                                AudioFileInfo audioFileInfo = getAudioFileForReference(book, ref);

                                // A row for an existing book that matches no audio file info
                                // leaves the library unchanged.
                                if(audioFileInfo != null) {
                                    if (isFileExists) {
                                        audioFileInfo.setFound(true);
                                        audioFileInfo.setFilename(filename);
                                        audioFileInfo.setExternalFilePath(location);
                                        audioFileInfo.setAudioFileSize(fileSizeInBytes);
                                        audioFileInfo.setDateDownloaded(dateString);
                                    } else {
                                        // Clearing the path and date marks the file as needing a
                                        // new download; the row itself is deleted after the loop.
                                        audioFileInfo.setFound(false);
                                        audioFileInfo.setExternalFilePath(null);
                                        audioFileInfo.clearDateDownloaded();
                                    }
                                }
                            }

                            if (!isFileExists) {
                                listRemoveIds.add(id);
                            }

                        } while (cursor.moveToNext());
                    }

                    // The cursor is closed before the deletes run on the same database.
                    cursor.close();

                    // Delete the rows with missing audio files
                    deleteRows(writableDatabase, listRemoveIds);
                }
                else{
                    Log.i(LOG_TAG_MEDIA, "Audio downloads database table not found");
                }
            }
        }
        catch(Exception ex) {
            String errorMessage = (ex.getMessage() != null) ? ex.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to read audio downloads database: " + errorMessage);
        }

        // Loop through all the audio info and set any assets files to found because they can't be checked in the database
        for (BookCollection bookCollection : mLibrary.getBookCollections()) {
            for (Book book : bookCollection.getBooks()) {
                for (AudioInfo audioInfo : book.getAudioInfoList()) {
                    AudioFileInfo audioFileInfo = audioInfo.getAudioFile();
                    // The source is looked up for each file info; a null source leaves the found
                    // flag unchanged.
                    AudioSource audioSource = mLibrary.getAudioSource(audioFileInfo);
                    if(audioSource != null && audioSource.getType() == AudioSourceType.ASSETS){
                        audioFileInfo.setFound(true);
                    }
                }

                if(book.hasAudioSection()){
                    for(AudioSection audioSection : book.getAudioSections()){
                        AudioFileInfo audioFileInfo = audioSection.getAudioFile();
                        AudioSource audioSource = mLibrary.getAudioSource(audioFileInfo);
                        if(audioSource != null && audioSource.getType() == AudioSourceType.ASSETS){
                            audioFileInfo.setFound(true);
                        }
                    }
                }
            }
        }

        // Set even after an exception, so a failed read is not retried on this instance.
        mLoadedAudioDatabase = true;
    }

    /**
     * Deletes ids in batches of MAX_PARAMETERS, each batch in its own transaction. For example, 45
     * ids give batches of 20, 20 and 5. An empty list runs no statement.
     */
    public static void deleteRows(SQLiteDatabase db, List<Integer> idsList) {
        // Delete in batches because SQLite limits the number of parameters in a single query
        final int MAX_PARAMETERS = 20;

        int listSize = idsList.size();
        for (int i = 0; i < listSize; i += MAX_PARAMETERS) {
            // subList is a view of the original list; min() keeps the last batch inside the list
            // size.
            List<Integer> batch = idsList.subList(i, Math.min(i + MAX_PARAMETERS, listSize));

            StringBuilder placeholders = new StringBuilder();
            for (int j = 0; j < batch.size(); j++) {
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }

            String query = "DELETE FROM " + AUDIO_DOWNLOADS_TABLE + " WHERE id IN (" + placeholders + ")";

            db.beginTransaction();
            // try-with-resources closes the compiled statement. endTransaction in finally rolls
            // the batch back if binding or executing throws, because setTransactionSuccessful is
            // then never reached.
            try (SQLiteStatement deleteSaveStatement = db.compileStatement(query)) {
                for (int j = 0; j < batch.size(); j++) {
                    // SQLite bind indexes start at 1, so the first id goes to index 1.
                    deleteSaveStatement.bindLong(j + 1, batch.get(j));
                }
                deleteSaveStatement.executeUpdateDelete();
                db.setTransactionSuccessful();
                Log.d(LOG_TAG_MEDIA, batch.size() + " rows deleted.");
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Uses the same WHERE text as the lookups, so a chapter-level reference deletes each row for
     * that collection, book and chapter. Nothing happens when the database or table is missing,
     * and errors are only logged.
     */
    public void deleteAudioDownloadFromDatabase(Reference ref) {
        try {
            SQLiteDatabase writableDatabase = getReadWriteSqlDatabase();
            if(writableDatabase != null) {
                if(SQLiteDatabaseHelper.tableExists(writableDatabase, AUDIO_DOWNLOADS_TABLE)) {
                    String sql = "DELETE FROM " + AUDIO_DOWNLOADS_TABLE + " WHERE " + getSqlWhereForAudioDownloadReference(writableDatabase, ref);
                    writableDatabase.execSQL(sql);
                    String refString = ref.getUsfmReferenceString();
                    Log.i(LOG_TAG_MEDIA, "Deleted from audio downloads database: " + refString);
                }
            }
        }
        catch(Exception ex) {
            String errorMessage = (ex.getMessage() != null) ? ex.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to delete from audio downloads database: " + errorMessage);
        }
    }

    /**
     * Inserts one row for ref with the file's name, location, today's date and its size. The size
     * is measured from the location when the info has none yet. The table is created on the first
     * save.
     */
    public void saveFileLocationToAudioDownloadsDatabase(Reference ref, AudioFileInfo audioFileInfo) {
        // Store audio file reference, location and date in the database

        String filename = audioFileInfo.getFilename();
        String location = audioFileInfo.getExternalFilePath();

        if(! audioFileInfo.hasAudioFileSize()){
            audioFileInfo.setAudioFileSize(FileUtils.getFileSizeInBytes(location));
        }

        // Size is only formatted for the log line here; the raw byte count is what gets stored.
        String audioFileSizeText = StringUtils.getFileSizeAsString(audioFileInfo.getAudioFileSize());
        Log.i(LOG_TAG_MEDIA, "Saving to audio downloads database: " + filename + ", " + location + " (" + audioFileSizeText + ")");
        SQLiteDatabase writableDatabase;

        try {
            writableDatabase = getReadWriteSqlDatabase();
            if (writableDatabase != null) {
                createDatabaseTableIfDoesNotExist(writableDatabase);

                ContentValues values = new ContentValues();
                values.put("bc", ref.getBookCollectionId());
                values.put("book", ref.getBookId());
                values.put("chapter", ref.getChapterNumber());
                values.put("ref", ref.getUsfmReferenceString());
                values.put("filename", filename);
                values.put("location", location);
                // Dates use Annotation's date format; loadAllAudioDownloadsFromDatabase reads this
                // text back into setDateDownloaded.
                values.put("date", getDateString(DateUtils.getCurrentDate()));
                values.put("filesize", audioFileInfo.getAudioFileSize());
                writableDatabase.insert(AUDIO_DOWNLOADS_TABLE, null, values);
            }
        } catch(Exception ex) {
            String errorMessage = (ex.getMessage() != null) ? ex.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to save to audio downloads database: " + errorMessage);
        }

    }

    private String getDateString(Date date) {
        return Annotation.getDateFormat().format(date);
    }

    /**
     * The table is created with both the ref and filesize columns, so the upgrade steps have
     * nothing to add for it.
     */
    private void createDatabaseTableIfDoesNotExist(SQLiteDatabase db) {

        if(! SQLiteDatabaseHelper.tableExists(db, AUDIO_DOWNLOADS_TABLE)) {
            String sql = getSqlForCreateDownloadsTable();
            db.execSQL(sql);
        }
    }

    private String getSqlForCreateDownloadsTable() {
        return "CREATE TABLE "+ AUDIO_DOWNLOADS_TABLE +" ("
                + "id INTEGER PRIMARY KEY, "
                + "bc TEXT, "
                + "book TEXT, "
                + "chapter INTEGER, "
                + AUDIO_DOWNLOADS_REF_COLUMN +" TEXT, "
                + "voice TEXT, "
                + "filename TEXT, "
                + "location TEXT, "
                + "date DATETIME,"
                + "filesize INTEGER DEFAULT 0);";

        /*
            id - Increments automatically for each new record stored
            bc - Book collection id
            book - Book id
            chapter - Chapter number of the audio file
            ref - USFM Reference
            voice - Not used
            filename - Audio filename
            location - Full path to the file
            date - Date downloaded
            filesize - File size in bytes
         */
    }

    /**
     * Caches the handle from the data manager. The column upgrades run only on the first fetch for
     * this instance. A table created later through createDatabaseTableIfDoesNotExist already has
     * both columns.
     */
    private SQLiteDatabase getReadWriteSqlDatabase() {

        if(mDatabase == null) {
            mDatabase = getDataManager().getReadWriteSqlDatabase();

            // Upgrade the database if required
            upgradeDatabaseIfRequired(mDatabase);
        }

        return mDatabase;
    }

    /**
     * Each step checks the table and column first, so running the upgrade against an already
     * current table changes nothing.
     */
    private void upgradeDatabaseIfRequired(SQLiteDatabase db) {

        // Add columns missing from older audio downloads tables
        addReferenceColumnIfNotExists(db);
        addFileSizeColumnIfNotExists(db);
    }

    private void addReferenceColumnIfNotExists(SQLiteDatabase db) {

        // Does the audio downloads table exist?
        if (SQLiteDatabaseHelper.tableExists(db, AUDIO_DOWNLOADS_TABLE)) {

            // Does this database not have the column 'ref' yet?
            if (! audioDownloadsColumnExists(db, AUDIO_DOWNLOADS_REF_COLUMN)) {
                Log.i(LOG_TAG_MEDIA, "Adding reference column to audio files database");
                // Existing rows get NULL in the new ref column, so they read back as a chapter
                // reference built from bc, book and chapter.
                db.execSQL("ALTER TABLE " + AUDIO_DOWNLOADS_TABLE + " ADD COLUMN " + AUDIO_DOWNLOADS_REF_COLUMN + " TEXT;");
            }
        }
    }

    private void addFileSizeColumnIfNotExists(SQLiteDatabase db) {

        // Does the audio downloads table exist?
        if (SQLiteDatabaseHelper.tableExists(db, AUDIO_DOWNLOADS_TABLE)) {

            // Does this database not have the column 'filesize' yet?
            if (! audioDownloadsColumnExists(db, "filesize")) {
                Log.i(LOG_TAG_MEDIA, "Adding filesize column to audio files database");
                // Existing rows read back a size of 0 through the column default.
                db.execSQL("ALTER TABLE " + AUDIO_DOWNLOADS_TABLE + " ADD COLUMN filesize INTEGER DEFAULT 0;");
            }
        }
    }

    private boolean audioDownloadsColumnExists(SQLiteDatabase db, String columnName) {
        boolean result = false;

        String query = "PRAGMA table_info(" + AUDIO_DOWNLOADS_TABLE + ");";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if (columnName.equals(name)) {
                        result = true;
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    private DataManager getDataManager() {
        // Casts the stored context to ReaderApplication; the cast fails unless the constructor was
        // given the application object.
        ReaderApplication ra = (ReaderApplication) getContext();
        return ra.getReaderDataManager();
    }

    // endregion

    // region Download

    public void downloadMediaFile(DownloadItem downloadItem, MediaFileManagerListener listener) {
        mDownloadItems.add(downloadItem);
        setMediaFileManagerListener(listener);
        startDownloadTracker();
        // The notification total counts every queued item, e.g. one running plus one added makes
        // 2.
        mTotalDownloadItems = mDownloadItems.size();

        // Only start downloading if no other download is already in progress
        if(mDownloadItems.size() == 1)
        {
            downloadNextMediaFile();
        }
    }

    /**
     * Batch form of downloadMediaFile. The size is captured before addAll, so the first download
     * starts only when the queue was empty.
     */
    public void downloadMediaFiles(DownloadItems downloadItems, MediaFileManagerListener listener) {
        int currentDownloadsSize = mDownloadItems.size();
        mDownloadItems.addAll(downloadItems);
        setMediaFileManagerListener(listener);
        startDownloadTracker();
        mTotalDownloadItems = mDownloadItems.size();
        if(currentDownloadsSize == 0) {
            downloadNextMediaFile();
        }
    }

    /**
     * Starts the head item without removing it. Completion handlers remove it and call back here,
     * so the queue drains one item at a time. Returns at once on an empty queue.
     */
    private void downloadNextMediaFile() {
        DownloadItem downloadItem = getCurrentDownloadItem();
        if(downloadItem == null) { return; }

        Log.i(LOG_TAG_MEDIA, "*** DOWNLOAD MEDIA FILE: " + getDownloadItemNameForLog(downloadItem) + " ***");

        AudioSource audioSource = getAudioSource(downloadItem);
        // Shows the aggregate notification before the download begins, using the item's current
        // progress.
        showDownloadProgressNotification(downloadItem);

        switch (audioSource.getType()) {
            case DOWNLOAD:
                // DOWNLOAD sources build the URL from the source and the item's filename and store
                // it on the item before downloading.
                String urlPath = getDownloadFilePath(audioSource, downloadItem.getFilename());
                downloadItem.setDownloadUrl(urlPath);
                downloadFile(downloadItem);
                break;

            case FCBH:
                // A stored URL is reused unless it contains Expires=, in which case a fresh URL is
                // fetched first. The fetch branch casts the item to AudioDownloadItem.
                if(isUrlValidForDownload(downloadItem))
                {
                    downloadFile(downloadItem);
                }
                else{
                    // Look up URL from media server. Listener will download file after finding it.
                    initiateFetchDownloadPathFromFCBH((AudioDownloadItem) downloadItem);
                }
                break;
        }
    }

    /**
     * Audio items log as collection|book.chapter, e.g. C01|JHN.3; other items log their filename.
     */
    private String getDownloadItemNameForLog(DownloadItem downloadItem) {
        String result;

        if(downloadItem instanceof AudioDownloadItem){
            AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
            result = audioDownloadItem.getBookCollection().getId() + "|" +
                     audioDownloadItem.getBook().getBookId() + "." +
                     audioDownloadItem.getChapterNumber();
        }
        else{
            result = downloadItem.getFilename();
        }

        return result;
    }

    private DownloadItem getCurrentDownloadItem() {
        // The head of the queue, or null when the queue is empty.
        return ! mDownloadItems.isEmpty() ? mDownloadItems.get(0) : null;
    }

    private ReaderFileToFind getFileToFind(AudioDownloadItem downloadItem) {
        AudioSource audioSource = getAudioSource(downloadItem);
        // Pairs the item's book, its audio source and its file info so the finder can search for
        // the file.
        return new ReaderFileToFind(downloadItem.getBook(), audioSource, downloadItem.getFileInfo());
    }

    private boolean isUrlValidForDownload(DownloadItem downloadItem) {
        // A URL is usable only when present and free of an Expires= marker; see
        // downloadUrlHasExpiration.
        return downloadItem.hasDownloadUrl() && ! downloadUrlHasExpiration(downloadItem.getDownloadUrl());
    }

    /**
     * Removes any DownloadManager job, marks the item cancelled, drops it from the queue and tells
     * the listener. wasCurrent is read before removal because afterwards the head is a different
     * item. Only cancelling the head starts the next download.
     */
    public void cancelDownload(DownloadItem downloadItem) {

        Log.i(LOG_TAG_MEDIA, "Cancel download: " + getDownloadItemNameForLog(downloadItem));

        if(downloadItem.hasDownloadId()) {
            getDownloadManager().remove(downloadItem.getDownloadId());
        }

        boolean wasCurrent = (downloadItem == getCurrentDownloadItem());
        downloadItem.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
        removeDownloadItem(downloadItem);
        notifyDownloadCancelled(downloadItem);

        // Move on to the next queued item when the running one was cancelled
        if(wasCurrent) {
            downloadNextMediaFile();
        }
    }

    /**
     * Only the head item gets the cancelled status and its job removed; the rest are dropped
     * without a status change. The listener gets one callback, carrying the head item.
     */
    public void cancelDownloads() {

        if(! mDownloadItems.isEmpty()) {

            Log.i(LOG_TAG_MEDIA, "Cancel all downloads");

            DownloadItem downloadItem = getCurrentDownloadItem();
            if (downloadItem != null) {
                downloadItem.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
                if (downloadItem.hasDownloadId()) {
                    getDownloadManager().remove(downloadItem.getDownloadId());
                }
            }

            removeAllDownloadItems();
            notifyDownloadCancelled(downloadItem);
        }
    }

    private void downloadFile(DownloadItem downloadItem) {
        if(USE_RETROFIT_FOR_DOWNLOADS) {
            downloadFileUsingRetrofit(downloadItem);
        }
        else {
            downloadFileUsingDownloadManager(downloadItem);
        }
    }

    /**
     * Enqueues the item with the system DownloadManager. The application keeps a set of URLs in
     * progress, and a URL already in that set returns without any change. A blank URL also returns
     * without any change.
     */
    private void downloadFileUsingDownloadManager(DownloadItem downloadItem) {

        String urlPath = downloadItem.getDownloadUrl();
        if(StringUtils.isNotBlank(urlPath)) {

            // Avoid downloading the same file more than once for the lifetime of this application
            if (getReaderApplication().isAlreadyDownloading(urlPath)) { return; }
            getReaderApplication().addDownload(urlPath);

            String destFilepath = getDownloadDestinationPath(downloadItem);
            String filename = downloadItem.getFilename();
            String destFilepathAndName = "file://" + destFilepath + "/" + filename;

            Log.i(LOG_TAG_MEDIA, "Download file: " + filename);
            Log.i(LOG_TAG_MEDIA, "Download URL: " + urlPath);

            // The request carries the destination, a title from getDownloadingMessage and the app
            // name as description.
            DownloadManager.Request request = createDownloadRequest(Uri.parse(urlPath), destFilepathAndName, downloadItem);

            try {
                long downloadId = enqueueDownload(request);
                getConfig().setCurrentDownloadId(downloadId);

                // Set status and download id after call to download file
                downloadItem.setDownloadId(downloadId);
                downloadItem.setStatus(DownloadStatus.DOWNLOADING);
                downloadItem.setDownloadStartTime(System.currentTimeMillis());
            } catch (SecurityException ex) {
                handleDownloadSecurityException(downloadItem, ex);
            }
        }
    }

    /**
     * Builds the request with a visible system notification. When the app config has the
     * audio-no-media-file feature, an empty .nomedia file is also written into the destination
     * folder.
     */
    private DownloadManager.Request createDownloadRequest(Uri uri, String destFilepathAndName, DownloadItem downloadItem) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationUri(Uri.parse(destFilepathAndName));
        request.setTitle(getDownloadingMessage(downloadItem));
        request.setDescription(getAppName());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        if (getLibrary().getAppConfig().hasFeature("audio-no-media-file")) {
            String path = (new File(destFilepathAndName)).getParent();
            writeNoMediaFile(path);
        }

        return request;
    }

    private long enqueueDownload(DownloadManager.Request request) throws SecurityException {
        return getDownloadManager().enqueue(request);
    }

    /**
     * A permission failure aborts the whole queue and reports code 2100 through the listener.
     */
    private void handleDownloadSecurityException(DownloadItem downloadItem, SecurityException ex) {
        Log.e(LOG_TAG_MEDIA, "ERROR: Permission denied to download file: " + downloadItem.getDownloadUrl(), ex);
        removeAllDownloadItems();
        downloadItem.setDownloadFailureCode(2100);
        notifyDownloadFailure(downloadItem);
    }

    /**
     * Writes the marker file only if it is absent, so repeated downloads into one folder do not
     * rewrite it.
     */
    private void writeNoMediaFile(String folder) {
        String filepathAndName = FileUtils.fileSep(folder, ".nomedia");
        if(FileUtils.fileExists(filepathAndName)) { return; }
        FileUtils.writeEmptyFile(filepathAndName);
    }

    /**
     * Sends a request for the item's URL through the shared download service. A non-success status
     * code or a null body fails the download. A good body is handed to the worker thread, where
     * saveFileStreamToDevice writes it and reports through the listener built here.
     */
    private void downloadFileUsingRetrofit(DownloadItem downloadItem)
    {
        String downloadUrl = downloadItem.getDownloadUrl();
        DownloadService downloadService = DownloadClient.getDownloadService();
        Call<ResponseBody> call = downloadService.downloadFile(downloadUrl);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                ResponseBody body = response.body();
                if (!response.isSuccessful()) {
                    // Show error
                    Log.e(LOG_TAG_MEDIA, "Server returned error: " + response.code());
                    processDownloadFailure(downloadItem);
                }
                else if(body == null)
                {
                    Log.e(LOG_TAG_MEDIA, "Server returned empty body");
                    processDownloadFailure(downloadItem);
                }
                else {
                    // The listener routes both outcomes to processDownloadSuccess or
                    // processDownloadFailure, which therefore run on the worker thread.
                    DownloadListener downloadListener = new DownloadListener() {
                        @Override
                        public void onDownloadSuccess(DownloadItem downloadItem) {
                            processDownloadSuccess(downloadItem);
                        }

                        @Override
                        public void onDownloadFailure(DownloadItem downloadItem) {
                            processDownloadFailure(downloadItem);
                        }
                    };

                    // Save the file on the worker thread
                    mBackgroundHandler.post(() -> {
                        // Posting keeps the file write off the thread that delivered the response,
                        // and saves run one at a time on the worker thread.
                        saveFileStreamToDevice(body, downloadItem, downloadListener);
                    });
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors and other request failures use code 2000 together with the
                // exception message.
                downloadItem.setDownloadFailureMessage(t.getMessage());
                downloadItem.setDownloadFailureCode(2000);
                processDownloadFailure(downloadItem);
            }
        });
    }

    /**
     * Copies the body to the destination folder under the item's filename, in 4 KB chunks,
     * updating progress as whole percentages. A cancellation seen during the copy stops it and
     * reports neither success nor failure. An IOException reports failure. Both streams are closed
     * by try-with-resources.
     */
    private void saveFileStreamToDevice(ResponseBody responseBody, DownloadItem downloadItem, DownloadListener downloadListener) {

        String destFilepath = getDownloadDestinationPath(downloadItem);
        String filename = downloadItem.getFilename();
        File destFile = new File(destFilepath, filename);

        try (InputStream inputStream = responseBody.byteStream();
             FileOutputStream outputStream = new FileOutputStream(destFile)) {

            byte[] buffer = new byte[4096];
            int bytesRead;
            // contentLength is -1 when the server sends no length, which turns off the progress
            // updates below.
            long totalBytes = responseBody.contentLength();
            long bytesRead2 = 0;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead2 += bytesRead;

                // Cancellation is checked after each write, so the chunk just read is still
                // written before the loop stops; the partial file stays on disk.
                if (downloadItem.isCancelled()) { break; }

                // Progress can only be calculated when the content length is known
                if (totalBytes > 0) {
                    // Multiplying before dividing, in long, keeps precision: 1,536 of 4,096 bytes
                    // gives 153,600 / 4,096 = 37. Updates fire only when the percentage changes,
                    // so there are at most about 100 per file.
                    int progress = (int) ((bytesRead2 * 100) / totalBytes);
                    if(downloadItem.getProgress() != progress) {
                        downloadItem.setProgress(progress);
                        updateDownloadProgress(downloadItem);
                    }
                }

            }

            // Notify the listener of success (all the writing has been completed)
            if(! downloadItem.isCancelled()) {
                if(downloadListener != null){
                    downloadListener.onDownloadSuccess(downloadItem);
                }
            }

        } catch (IOException e) {
            Log.e(LOG_TAG_MEDIA, "Error saving file: " + e.getMessage());
            if(downloadListener != null){
                downloadListener.onDownloadFailure(downloadItem);
            }
        }
    }

    @NotNull
    private String getAppName() {
        // The label is resolved through the PackageManager, giving the app's display name for the
        // download description.
        ApplicationInfo applicationInfo = getContext().getApplicationInfo();
        return getContext().getPackageManager().getApplicationLabel(applicationInfo).toString();
    }

    /**
     * Polls the system DownloadManager every 250 ms while tracking is on and maps each job back to
     * a queued item by its download id. Status rows become progress updates, successes, failures
     * and timeouts. Rows whose ids are not in the queue are skipped.
     */
    public class DownloadTracker implements Runnable {
        private final DownloadManager downloadManager;
        private boolean isTracking = false;
        /**
         * Last time a progress change or a pending poll was seen; shared by all items this tracker
         * watches.
         */
        private long lastProgressTime = 0;

        public DownloadTracker(DownloadManager downloadManager) {
            this.downloadManager = downloadManager;
        }

        // Polling occurs here. Could be enhanced with a content observer.
        @Override
        public void run() {
            while (isTracking) {

                DownloadManager.Query query = new DownloadManager.Query();
                // The Query has no filter, so it returns every row the DownloadManager gives this
                // app, not only queued ones.
                Cursor cursor = downloadManager.query(query);
                if(cursor != null){
                    while (cursor.moveToNext()) {

                        int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                        long id = cursor.getLong(columnIndex);

                        DownloadItem downloadItem = mDownloadItems.getFromDownloadId(id);
                        if(downloadItem == null) { continue; }

                        columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);

                        switch (status) {
                            case DownloadManager.STATUS_PENDING:
                                // The download is waiting to start
                                Log.i(LOG_TAG_MEDIA, "Download pending: " + downloadItem.getFilename());
                                // Pending time is measured from setDownloadStartTime; e.g. a job
                                // started 12,000 ms ago exceeds the 10,000 ms limit and fails with
                                // code 2000.
                                long downloadPendingWaitTime = System.currentTimeMillis() - downloadItem.getDownloadStartTime();
                                if(downloadPendingWaitTime > TIMEOUT_MILLISECONDS) {
                                    downloadItem.setDownloadFailureCode(2000);
                                    downloadItem.setDownloadFailureMessage("Timed out");
                                    processDownloadFailure(downloadItem);
                                }

                                lastProgressTime = System.currentTimeMillis();
                                break;

                            case DownloadManager.STATUS_RUNNING:
                            case DownloadManager.STATUS_PAUSED:
                                // The download is currently running or paused
                                columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                int bytesDownloadedSoFar = cursor.getInt(columnIndex);

                                columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                int totalBytes = cursor.getInt(columnIndex);

                                if (totalBytes > 0)
                                {
                                    // The cast to long before multiplying keeps large sizes from
                                    // overflowing int: 2,500,000 of 5,000,000 bytes gives 50.
                                    int progress = (int) ((long) bytesDownloadedSoFar * 100 / totalBytes);
                                    if(downloadItem.getProgress() != progress) {
                                        downloadItem.setProgress(progress);
                                        updateDownloadProgress(downloadItem);
                                        lastProgressTime = System.currentTimeMillis();
                                    }
                                    else if(status == DownloadManager.STATUS_PAUSED) {
                                        // The timer starts no earlier than the item's start time,
                                        // so a pause right after the start is measured from the
                                        // start. A paused job whose percentage has not changed for
                                        // over 10 s fails.
                                        lastProgressTime = Math.max(downloadItem.getDownloadStartTime(), lastProgressTime);
                                        long downloadWaitTime = System.currentTimeMillis() - lastProgressTime;
                                        if (downloadWaitTime > TIMEOUT_MILLISECONDS) {
                                            downloadItem.setDownloadFailureCode(2000);
                                            downloadItem.setDownloadFailureMessage("Timed out");
                                            processDownloadFailure(downloadItem);
                                        }
                                    }
                                }
                                break;

                            case DownloadManager.STATUS_SUCCESSFUL:
                                // processDownloadSuccess removes the item from the queue, so later
                                // polls skip this id.
                                processDownloadSuccess(downloadItem);
                                break;

                            case DownloadManager.STATUS_FAILED:
                                // The download failed
                                columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
                                int reason = cursor.getInt(columnIndex);
                                // The reason column is converted to the app's own failure code and
                                // message by DownloadUtils.
                                int downloadFailureCode = DownloadUtils.getDownloadFailureCode(reason);
                                String downloadFailureMessage = DownloadUtils.getDownloadManagerFailureReason(reason);

                                downloadItem.setDownloadFailureMessage(downloadFailureMessage);
                                downloadItem.setDownloadFailureCode(downloadFailureCode);
                                processDownloadFailure(downloadItem);
                                break;
                        }
                    }

                    // The cursor is closed after each poll, before the sleep.
                    cursor.close();
                }

                try {
                    // Wait before polling again
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and ends the polling loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        public boolean isTracking() { return isTracking; }

        /**
         * Starts a new polling thread only when not already tracking. stopTracking lets the loop
         * end after its current sleep.
         */
        public void startTracking() {
            if(! isTracking) {
                isTracking = true;
                new Thread(this).start(); // Start tracking in a new thread
            }
        }

        public void stopTracking() {
            isTracking = false;
        }
    }

    /**
     * Builds a progress dialog with a determinate bar and a single Cancel button; pressing it
     * cancels this item through cancelDownload.
     */
    public MessageDialogInfo buildDownloadDialogInfo(DownloadItem downloadItem) {

        String title = getDownloadingTitle(downloadItem);
        String message = getDownloadingMessage(downloadItem);

        @NotNull MessageDialogInfo dlgInfo = new MessageDialogInfo(title, message);
        dlgInfo.setProgressBarType(ProgressBarType.DETERMINATE);
        dlgInfo.setButtons(EnumSet.of(ButtonType.CANCEL));

        @NotNull MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if(buttonType == ButtonType.CANCEL) {
                    cancelDownload(downloadItem);
                }
            }
        };

        dlgInfo.setListener(listener);

        return dlgInfo;
    }

    public String getDownloadingTitle(DownloadItem downloadItem) {
        // Video items get the video title; any other item gets the audio title.
        String resourceId = (downloadItem instanceof VideoDownloadItem) ? "Video_Download_Title" : "Audio_Download_Title";
        return getString(resourceId);
    }

    /**
     * Audio items get their book and chapter filled into the message; other items get the plain
     * video message.
     */
    public String getDownloadingMessage(DownloadItem downloadItem) {
        String msg;

        if(downloadItem instanceof AudioDownloadItem){
            AudioDownloadItem audioDownloadItem = ((AudioDownloadItem) downloadItem);
            msg = getString("Audio_Downloading");
            msg = replaceBookAndChapterVariablesInMessage(msg, audioDownloadItem);
        }
        else{
            msg = getString("Video_Downloading");
        }

        return msg;
    }

    /**
     * Fills the %book and %chapter placeholders. For a verse reference the pair "%book %chapter"
     * is replaced as one by the display reference. Otherwise %book gets the book name and %chapter
     * the number, e.g. "%book %chapter" with John and 3 gives "John 3". Story books drop "
     * %chapter" together with its leading space.
     */
    @NotNull
    private String replaceBookAndChapterVariablesInMessage(String message, AudioDownloadItem audioDownloadItem) {
        String msg;

        if(audioDownloadItem.hasReference() && audioDownloadItem.getReference().hasVerse())
        {
            String reference = getLibrary().getReferenceDisplayString(audioDownloadItem.getBookCollection(), audioDownloadItem.getReference(), true, false);
            msg = message.replace("%book %chapter", reference);
        }
        else {
            msg = message.replace("%book", audioDownloadItem.getBook().getName());

            if (Book.isStoryBook(audioDownloadItem.getBook())) {
                msg = msg.replace(" %chapter", "");
            } else {
                String chapterNumber = Integer.toString(audioDownloadItem.getChapterNumber());
                msg = msg.replace("%chapter", chapterNumber);
            }
        }
        return msg;
    }

    private void showDownloadProgressNotification(DownloadItem downloadItem) {

        // A total of 0 means the queue was cleared, e.g. by a failure, so no notification is
        // shown.
        if(mTotalDownloadItems <= 0){ return; }

        NotificationsManager nfm = getNotificationsManager();

        // isDownloadCompleted means that all the downloading is completed and all the writing
        // to the local device has been completed.
        boolean isDownloadCompleted = mDownloadItems.size() == 1 && downloadItem.getProgress() == 100;

        String contentTitle = getString("Download_Downloading_Files");
        String contentMessage;

        if(isDownloadCompleted) {

            // The final message depends on the batch size: a single audio file names its book and
            // chapter, a single other file uses a generic text, and several files give the count.
            if(mTotalDownloadItems == 1) {
                if (downloadItem instanceof AudioDownloadItem) {
                    AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
                    contentMessage = getString("Download_Book_Chapter_File_Downloaded");
                    contentMessage = replaceBookAndChapterVariablesInMessage(contentMessage, audioDownloadItem);
                }
                else{
                    contentMessage = getString("Download_File_Downloaded");
                }
            } else {
                contentMessage = getStringFormat("Download_N_Files_Downloaded", mTotalDownloadItems);
            }

            nfm.showDownloadProgressNotification(contentTitle, contentMessage, 100);
        }
        else {
            // Completed items count fully and the head adds its share: with 4 items, 3 still
            // queued and the head at 50 percent, (1 * 100) / 4 = 25, plus 50 / 4 = 12.5 truncated
            // to 12, gives 37.
            int totalProgress = ((mTotalDownloadItems - mDownloadItems.size()) * 100) / mTotalDownloadItems;
            int itemProgress = downloadItem.getProgress();
            double totalDownloadCompletedSoFar = (double) itemProgress / mTotalDownloadItems;
            totalProgress += (int) totalDownloadCompletedSoFar;
            contentMessage = getDownloadingMessage(downloadItem);
            nfm.showDownloadProgressNotification(contentTitle, contentMessage, totalProgress);
        }
    }

    private NotificationsManager getNotificationsManager() {
        ReaderApplication ra = (ReaderApplication) getReaderApplication();
        return (NotificationsManager) ra.getNotificationsManager();
    }

    private AudioSource getAudioSource(DownloadItem downloadItem) {
        // Looks up the source by the item's source id in the app config; downloadNextMediaFile
        // reads its type directly.
        return getLibrary().getAppConfig().getAudioSources().getFromId(downloadItem.getSourceId());
    }

    /**
     * Fetches the FCBH URL, then checks the device under the filename the server reported. A file
     * already present completes the item without downloading and moves on; otherwise the file is
     * downloaded. A failed lookup aborts the whole queue with code 2200.
     */
    private void initiateFetchDownloadPathFromFCBH(AudioDownloadItem downloadItem) {

        FetchDownloadPathListener fcbhPathListener = new FetchDownloadPathListener() {
            @Override
            public void onDownloadPathFound(AudioDownloadItem downloadItem) {

                ReaderFileToFind fileToFind = getFileToFind(downloadItem);
                // The search also records a found location in the database through
                // findAudioFileInExternalStorage.
                String destFilepathAndName = findAudioFileInExternalStorage(downloadItem, fileToFind);

                AudioFileInfo audioFileInfo = downloadItem.getFileInfo();
                audioFileInfo.setExternalFilePath(destFilepathAndName);
                audioFileInfo.setFound(StringUtils.isNotBlank(destFilepathAndName));

                if(audioFileInfo.isFound()) {
                    downloadItem.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
                    removeDownloadItem(downloadItem);
                    notifyFileFoundAfterFetchingDownloadPath(downloadItem);
                    downloadNextMediaFile();
                }
                else {
                    downloadFile(downloadItem);
                }
            }

            @Override
            public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
                downloadItem.setStatus(DownloadStatus.DOWNLOAD_FAILED);
                removeAllDownloadItems();
                downloadItem.setDownloadFailureCode(2200);
                notifyFailureToFetchDownloadPath(downloadItem);
            }
        };

        fetchDownloadFilePathFromFCBH(downloadItem, fcbhPathListener);
    }

    /**
     * Asks the DBP4 service for the chapter's audio item, using the streaming endpoint when
     * streaming is selected for the source and the download endpoint otherwise. The item is first
     * marked FETCHING_DOWNLOAD_LOCATION. Results come back through downloadPathListener, which may
     * be null.
     */
    public void fetchDownloadFilePathFromFCBH(AudioDownloadItem audioDownloadItem, FetchDownloadPathListener downloadPathListener) {

        AudioSource audioSource = getAudioSource(audioDownloadItem);
        audioDownloadItem.setStatus(DownloadStatus.FETCHING_DOWNLOAD_LOCATION);

        String dbt_key = audioSource.getDbtKey();
        String dbp_url = audioSource.getHttpAddress();
        DBP4 dbp = new DBP4(dbp_url, dbt_key, true);
        String filesetId = audioSource.getDamId();
        Book book = audioDownloadItem.getBook();
        Reference reference = getReferenceFromAudioDownloadItem(audioDownloadItem);
        // Book and chapter from the item's reference take precedence; a reference without a book
        // id, or with chapter 0, falls back to the item's book and chapter number.
        String bookId = reference.hasBookId() ? reference.getBookId() : book.getBookId();
        int chapterNumber = reference.getChapterNumber() > 0 ? reference.getChapterNumber() : audioDownloadItem.getChapterNumber();

        Log.i(LOG_TAG_MEDIA, "Fetching download URL from server: " + getDownloadItemNameForLog(audioDownloadItem));

        Callback<ResponseBody> responseBodyCallback = new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                boolean success;

                // Only HTTP 200 is parsed. 403 and any other code count as failure and reach
                // onFailureToFetchDownloadPath.
                switch (response.code()) {
                    case 200:
                        success = processJsonResponse(response);
                        break;
                    case 403:
                        Log.e(LOG_TAG_MEDIA, "Permission denied for '" + filesetId + ":" + bookId + " " + chapterNumber + "' from server.");
                        success = false;
                        break;
                    default:
                        Log.e(LOG_TAG_MEDIA, "Error retrieving URL for '" + filesetId + ":" + bookId + " " + chapterNumber + "' from server.");
                        success = false;
                        break;
                }

                if (! success) {
                    if(downloadPathListener != null)
                    {
                        // Notify the listener that it failed to fetch the download location from the server
                        downloadPathListener.onFailureToFetchDownloadPath(audioDownloadItem);
                    }
                }
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(LOG_TAG_MEDIA, "Error retrieving URL for '" + filesetId + ":" + bookId + " " + chapterNumber + "' from server. Error: " + t.getMessage());

                if(downloadPathListener != null)
                {
                    // Notify the listener that it failed to fetch the download location from the server
                    downloadPathListener.onFailureToFetchDownloadPath(audioDownloadItem);
                }
            }

            // Returns false for a null body, unparsable JSON, a missing or empty data array, or no
            // usable path. On success processPath has already notified the listener. The body is
            // closed by try-with-resources.
            private boolean processJsonResponse(Response<ResponseBody> response) {

                try (ResponseBody responseBody = response.body()) {
                    if (responseBody == null) {
                        Log.e(LOG_TAG_MEDIA, "Response body is null");
                        return false;
                    }

                    String json = responseBody.string();
                    JsonParser jsonParser = new JsonParser();
                    JsonObject jsonObject = jsonParser.parse(json);

                    if (jsonObject == null) {
                        Log.e(LOG_TAG_MEDIA, "Failed to parse JSON");
                        return false;
                    }

                    JsonArray arrayData = jsonObject.getValueAsArray("data");
                    if (arrayData == null || arrayData.isEmpty()) {
                        Log.e(LOG_TAG_MEDIA, "Failed to get 'data' array of elements in JSON");
                        return false;
                    }

                    String urlPath = null;
                    boolean isAudioSection = false;

                    // FCBH JSON response may contain multiple URLs for the same chapter
                    // We must search for the one we want
                    if(arrayData.size() > 1 && audioDownloadItem.hasReference() && audioDownloadItem.getReference().hasFromVerse()) {
                        isAudioSection = true;
                    }

                    // Without section matching, the first element with a non-blank path wins. With
                    // it, the element whose verse_start equals the reference's first verse wins,
                    // e.g. first verse 14 picks the entry with verse_start 14. Elements with blank
                    // paths are skipped in both cases.
                    for (int i = 0; i < arrayData.size(); i++) {
                        JsonObject element = arrayData.getAsJsonObject(i);

                        String itemUrlPath = StringUtils.normalizePath(element.getValueAsString("path"));
                        if(StringUtils.isBlank(itemUrlPath)) { continue; }

                        if(! isAudioSection) {
                            urlPath = itemUrlPath;
                            break;
                        }

                        int verseStart = element.getValueAsInteger("verse_start");
                        if(verseStart == audioDownloadItem.getReference().getFromVerse()){
                            urlPath = itemUrlPath;
                            break;
                        }
                    }

                    if (StringUtils.isBlank(urlPath)) {
                        Log.e(LOG_TAG_MEDIA, "Failed to get 'path' property of element in JSON");
                        return false;
                    }

                    processPath(urlPath);

                } catch (IOException e) {
                    Log.e(LOG_TAG_MEDIA, "Exception while getting body as string: " + e.getMessage());
                    Log.e(LOG_TAG_MEDIA, Log.getStackTraceString(e));
                    return false;
                }

                return true;
            }

            private void processPath(String urlPath) {

                String filename = StringUtils.removePathAndQueryFromUrl(urlPath);

                FcbhAudioLocator audioLocator = getFcbhAudioLocator();
                AudioFileInfo finfo = audioDownloadItem.getFileInfo();
                finfo.setFilename(filename);
                finfo.setDownloadUrl(urlPath);
                audioLocator.saveAudioFilenameForReference(audioDownloadItem.getBookCollection(), book, reference, finfo.getFilename());

                audioLocator.saveToFile();

                Log.i(LOG_TAG_MEDIA, "Retrieved download URL from server: " + getDownloadItemNameForLog(audioDownloadItem));

                if(downloadPathListener != null)
                {
                    downloadPathListener.onDownloadPathFound(audioDownloadItem);
                }
            }
        };


        if(getLibrary().isAudioStreamingSelected(audioSource)) {
            dbp.getStreamAudioItem(filesetId, bookId, chapterNumber, responseBodyCallback);
        }
        else {
            dbp.getDownloadAudioItem(filesetId, bookId, chapterNumber, responseBodyCallback);
        }
    }

    /**
     * Fetched lazily from the system service and cached; it stays null when there is no context.
     */
    public DownloadManager getDownloadManager() {
        if ((mDownloadManager == null) && (mContext != null)) {
            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        return mDownloadManager;
    }

    /**
     * A plain substring test: a URL with an Expires= query parameter counts as time-limited, so
     * downloadNextMediaFile fetches a fresh one instead of reusing it.
     */
    public boolean downloadUrlHasExpiration(String Url) {
        boolean result = false;

        if(Url.contains("Expires=")) {
            result = true;
        }

        return result;
    }

    protected FcbhAudioLocator getFcbhAudioLocator() {
        ReaderApplication app = getReaderApplication();
        // Returns null when the application object is null.
        return ((app != null) ? app.getFcbhAudioLocator() : null);
    }

    @Override
    public boolean deleteDownloadedFile(AudioFileInfo audioFileInfo, Reference ref) {
        // Make sure we know where the file is
        boolean result = false;

        if(loadFileLocationFromDatabase(audioFileInfo, ref)) {
            String filenameFullPath = audioFileInfo.getExternalFilePath();

            if (filenameFullPath.startsWith("content://")) {

                Uri contentUri = Uri.parse(filenameFullPath);
                ContentResolver contentResolver = getContext().getContentResolver();

                try {
                    int rowsDeleted = contentResolver.delete(contentUri, null, null);
                    if (rowsDeleted > 0) {
                        Log.i(LOG_TAG_MEDIA, "Deleted file from MediaStore: " + filenameFullPath);
                    } else {
                        Log.d(LOG_TAG_MEDIA, "No rows were deleted from MediaStore");
                    }

                    result = true;
                } catch (SecurityException ex) {
                    Log.e(LOG_TAG_MEDIA, "Failed to delete file from MediaStore: " + ex.getMessage());
                }
            } else {
                result = FileUtils.deleteFile(filenameFullPath);
                if(result) {
                    Log.i(LOG_TAG_MEDIA, "Deleted file from device: " + filenameFullPath);
                }
                else{
                    Log.e(LOG_TAG_MEDIA, "Failed to delete file from device: " + filenameFullPath);
                }
            }

            if(result) {
                deleteAudioDownloadFromDatabase(ref);
                audioFileInfo.setFound(false);
                audioFileInfo.setExternalFilePath("");
            }
        }

        return result;
    }

    private void startDownloadTracker() {
        // No tracker is started: download progress is reported while the file is being saved
    }

    private void stopDownloadTracker() {

        // Only do something if the tracker has been created
        if(mDownloadTracker != null) {
            mDownloadTracker.stopTracking();
        }
    }

    /**
     * Also frees the URL in the application's in-progress set, so the same URL can be requested
     * again later.
     */
    private void removeDownloadItem(DownloadItem downloadItem) {
        mDownloadItems.remove(downloadItem);
        getReaderApplication().removeDownload(downloadItem.getDownloadUrl());
        if(mDownloadItems.isEmpty()) {
            stopDownloadTracker();
        }
    }

    /**
     * Frees each queued URL, empties the queue and resets the total, which also stops the
     * aggregate notifications.
     */
    private void removeAllDownloadItems() {
        for (int i = 0; i < mDownloadItems.size(); i++) {
            DownloadItem downloadItem = mDownloadItems.get(i);
            if(downloadItem.hasDownloadUrl()) {
                getReaderApplication().removeDownload(downloadItem.getDownloadUrl());
            }
        }

        mDownloadItems.clear();
        mTotalDownloadItems = 0;
        stopDownloadTracker();
    }

    /**
     * One failure clears the entire queue, so remaining items are not attempted; the listener gets
     * only the failed item.
     */
    private void processDownloadFailure(DownloadItem downloadItem) {

        downloadItem.setStatus(DownloadStatus.DOWNLOAD_FAILED);
        Log.i(LOG_TAG_MEDIA, "Download failed: " + downloadItem.getFilename());
        Log.i(LOG_TAG_MEDIA, "Download failure: " + downloadItem.getDownloadFailureMessage());

        removeAllDownloadItems();
        notifyDownloadFailure(downloadItem);
    }

    /**
     * Runs after the file is fully written. The notification is shown while the item is still
     * queued, so the last item of a batch sees a queue size of 1 and shows the completed message.
     * The size check, the move to the MediaStore, the database record and the success callback
     * follow, and the next item starts last.
     */
    private void processDownloadSuccess(DownloadItem downloadItem) {

        Log.i(LOG_TAG_MEDIA, "Download successful: " + downloadItem.getFilename());

        // Set to a successful status before updating the notification
        downloadItem.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
        downloadItem.setProgress(100);
        showDownloadProgressNotification(downloadItem);
        removeDownloadItem(downloadItem);

        // Check if the file is at least the minimum size that we set
        String filepathAndName = getFullDownloadFilename(downloadItem);
        long fileSizeInBytes = FileUtils.getFileSizeInBytes(filepathAndName);

        // With the default of 512 bytes, a 300-byte file is deleted and reported as a failure with
        // the check-connection message. The failure clears the queue, so the downloadNextMediaFile
        // call below finds it empty.
        if(fileSizeInBytes < getMinFileSizeInBytes()) {
            Log.e(LOG_TAG_MEDIA, "Downloaded file too small: " + downloadItem.getFilename());
            Log.e(LOG_TAG_MEDIA, "Deleted file: " + downloadItem.getFilename());
            downloadItem.setDownloadFailureMessage(getString("Audio_Check_Connection"));
            FileUtils.deleteFile(filepathAndName);
            processDownloadFailure(downloadItem);
        }
        else {
            String fileLocation;

            // Under scoped storage, the config decides per file whether it goes to the MediaStore;
            // the stored location is then the path resolved from the new URI.
            if (FileManager.isUsingScopedStorage()) {

                // Is this file directed into the media store?
                StorageLocation storageLocation = getConfig().getMediaStorageLocation(filepathAndName);
                if(storageLocation == StorageLocation.MEDIA_STORE){
                    // Move the file from the default downloads folder to the media store
                    Log.i(LOG_TAG_MEDIA, "Moving downloaded file to MediaStore: " + downloadItem.getFilename());
                    Uri destUri = getReaderFileManager().moveFileToMediaStore(filepathAndName, getMediaStoreSubFolder(downloadItem));
                    fileLocation = FileUtils.getFilePathFromUri(getContext(), destUri);
                }
                else {
                    Log.i(LOG_TAG_MEDIA, "Downloaded file will not be moved to the MediaStore: " + downloadItem.getFilename());
                    Log.i(LOG_TAG_MEDIA, "Keep downloaded file in app-specific data folder: " + FileUtils.filePath(filepathAndName));
                    fileLocation = filepathAndName;
                }
            } else {
                Log.i(LOG_TAG_MEDIA, "Downloaded file in folder: " + FileUtils.filePath(filepathAndName));
                // The file is already in the correct location
                fileLocation = filepathAndName;
            }

            // Only audio items are recorded in the downloads table; other items just get the
            // success callback.
            if (downloadItem instanceof AudioDownloadItem) {
                AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
                AudioFileInfo afi = audioDownloadItem.getFileInfo();
                afi.setExternalFilePath(fileLocation);
                afi.setAudioFileSize(fileSizeInBytes);
                afi.setFound(true);

                // Store full path to the file in the database
                Reference reference = getReferenceFromAudioDownloadItem(audioDownloadItem);
                saveFileLocationToAudioDownloadsDatabase(reference, afi);
            }

            notifyDownloadSuccessful(downloadItem);
        }

        downloadNextMediaFile();
    }

    private void updateDownloadProgress(DownloadItem downloadItem) {

        // Each call logs, refreshes the notification and notifies the listener; callers invoke it
        // only when the percentage changes.
        Log.d(LOG_TAG_MEDIA, "Download progress: " + downloadItem.getFilename() + " - " + downloadItem.getProgress() + "%");

        showDownloadProgressNotification(downloadItem);

        notifyDownloadProgress(downloadItem);
    }

    private long getMinFileSizeInBytes() {
        return mMinFileSizeInBytes;
    }

    public void setMinFileSizeInBytes(long minFileSizeInBytes) {
        mMinFileSizeInBytes = minFileSizeInBytes;
    }

    /**
     * Builds a new Reference from the item's USFM string rather than returning the item's own
     * object, filling a missing collection or book id from the item. Without a reference it makes
     * a chapter reference from collection, book and chapter number.
     */
    @NotNull
    private Reference getReferenceFromAudioDownloadItem(AudioDownloadItem audioDownloadItem) {
        Reference result;

        if(audioDownloadItem.hasReference()) {
            result = new Reference(audioDownloadItem.getReference().getUsfmReferenceString());
            if(! result.hasBookCollectionId()) {
                result.setBookCollectionId(audioDownloadItem.getBookCollection().getId());
            }
            if(! result.hasBookId()) {
                result.setBookId(audioDownloadItem.getBook().getBookId());
            }
        }
        else{
            result = new Reference(audioDownloadItem.getBookCollection().getId(), audioDownloadItem.getBook().getBookId(), audioDownloadItem.getChapterNumber());
        }

        return result;
    }

    private String getFullDownloadFilename(DownloadItem downloadItem) {
        // The full path joins the source's download folder and the item's filename, the same place
        // saveFileStreamToDevice writes to.
        String destFilepath = getDownloadDestinationPath(downloadItem);
        return FileUtils.fileSep(destFilepath, downloadItem.getFilename());
    }

    /**
     * Creates the folder on each call, so callers can write into the returned path immediately.
     */
    private String getDownloadDestinationPath(DownloadItem downloadItem) {
        AudioSource audioSource = getAudioSource(downloadItem);
        String destFilepath = getFileFinder().getDownloadFolder(audioSource);
        FileUtils.makeDirectories(destFilepath);
        return destFilepath;
    }

    /**
     * Returns the external files dir plus temp/media/innerFolder, falling back to the internal
     * files dir when external storage is unavailable; e.g. images gives .../temp/media/images.
     */
    public String getTempFolder(String innerFolder) {
        File folder = getContext().getExternalFilesDir(null);

        if(folder == null) {
            folder = getContext().getFilesDir();
        }

        // Use what ever path we can get
        String maybeTemp = FileUtils.fileSep(folder.getAbsolutePath(), "temp", "media");
        return FileUtils.fileSep(maybeTemp, innerFolder);
    }


    /**
     * The MediaStore subfolder is the library's app name for every item.
     */
    private String getMediaStoreSubFolder(DownloadItem downloadItem) {
        return getLibrary().getAppName();
    }

    private FileManager getReaderFileManager() { return ((FileManager) getFileManager()); }

    /**
     * Strings are looked up by resource name in the shared StringManager; getStringFormat fills in
     * its arguments.
     */
    private String getString(String stringName) { return StringManager.INSTANCE.getString(stringName); }
    private static String getStringFormat(String stringName, Object... formatArgs) { return StringManager.INSTANCE.getStringFormat(stringName, formatArgs); }

    // endregion

    // region Listener

    public void setMediaFileManagerListener(MediaFileManagerListener mediaFileManagerListener) {
        this.mMediaFileManagerListener = mediaFileManagerListener;
    }

    // endregion

}

/*
 * Manages chapter audio and video files: it cuts verse ranges out of chapter audio with FFmpeg,
 * builds videos from one image or from a series of verse-text images timed to the audio, and
 * queues chapter audio downloads with the Android DownloadManager. The audio source type picks the
 * download path: a URL built from the source, or a URL fetched through the DBP4 client and handed
 * back through listener callbacks so the caller can go on with the download. A download's file
 * name and location can be recorded in an audio_downloads SQLite table keyed by book collection,
 * book and chapter, and a lookup drops a row whose file is no longer on the device. The database
 * handle and the DownloadManager are fetched lazily and cached in fields, and each FFmpeg command
 * goes to the application's FFmpegManager together with the caller's response handler.
 */
package org.renvaren.app.android.scripture.audio;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.vellavel.DBP4;
import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.ImageManager;
import org.renvaren.app.android.common.SQLiteDatabaseHelper;
import org.renvaren.app.android.common.utils.FFmpegManager;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.utils.Typefaces;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.components.FetchDownloadPathListener;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.MeasurementUnit;
import org.renvaren.app.lib.common.config.ShadowEffect;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.config.VerticalAlignment;
import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.media.FFmpegPreset;
import org.renvaren.app.lib.common.media.MediaOptions;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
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

public class MediaFileManager extends AudioFileManagerCommon {
    private final Context mContext;
    /**
     * Filled in by getDownloadManager on the first call that passes a non-null activity, and
     * reused after that.
     */
    private DownloadManager mDownloadManager;
    /**
     * Filled in by getReadWriteSqlDatabase from the DataManager; while it is null each call asks
     * the DataManager again.
     */
    private SQLiteDatabase mDatabase;
    private final ReaderMediaFileFinder mFileFinder;
    /**
     * One row per recorded download, with bc, book and chapter as the lookup key; the table is
     * created on the first write.
     */
    private static final String AUDIO_DOWNLOADS_TABLE = "audio_downloads";
    protected static final String LOG_TAG_MEDIA = "AB-Media";

    public MediaFileManager(Context context, AppLibrary library, FileManager fileManager, ReaderMediaFileFinder fileFinder) {
        super(library, fileManager);
        mContext = context;
        mFileFinder = fileFinder;
    }

    /**
     * Wraps the bare filename and the source id in an AudioFileInfo so the finder can search
     * external storage for the file it describes.
     */
    public String getAudioFilenameFromExternalStorage(Book book, AudioSource audioSource, String filename) {
        AudioFileInfo fileInfo = new AudioFileInfo();
        fileInfo.setAudioSourceId(audioSource.getId());
        fileInfo.setFilename(filename);
        ReaderFileToFind fileToFind = new ReaderFileToFind(book, audioSource, fileInfo);
        return mFileFinder.getAudioFilenameFromExternalStorage(fileToFind);
    }

    /**
     * Resolves the name through FileUtils.getAssetsFilename, with "audio" as the folder.
     */
    public String getAudioFilename(String filename) { return FileUtils.getAssetsFilename(getContext(), filename, "audio"); }

    /**
     * Uses FFmpeg to extract the audio for the given verse range into an mp3 file.
     * @param audioInfo Audio info containing folder/filename and timings for verses
     */
    public void extractAudioFile(Reference reference, AudioInfo audioInfo, String srcFilename,
                                 String destFilename, FFmpegManager.FFmpegResponseHandler handler, boolean keepMetadata) {
        // The task carries the start and end times of the verse range and, where needed, the MP3
        // codec; the file names are set on it afterwards.
        MediaProcessingTask task = getExtractAudioProcessingTask(audioInfo, reference.getVerseRange(), keepMetadata);
        task.setInputFilename(srcFilename);
        task.setOutputFilename(destFilename);
        task.setCodecByFilenames();
        // The output folder has to exist before FFmpeg writes the file there.
        FileUtils.makeDirectories(FileUtils.filePath(destFilename));
        String cmd = task.buildFfmpegCommandOptions();
        Log.i("FFmpeg", "ffmpeg " + cmd);
        FFmpegManager ffMpeg = getFFmpegManager();
        ffMpeg.execute(getReaderApplication(), cmd, handler);
    }

    /**
     * Builds a task whose start time is the first timing of the range's first verse and whose end
     * time is the last timing of its last verse. When there are no timings, or the range has no
     * usable timings, the start and end times stay unset.
     */
    private MediaProcessingTask getExtractAudioProcessingTask(AudioInfo info, String verseRange, boolean keepMetadata) {
        MediaProcessingTask task = new MediaProcessingTask();
        Timings timings = info.getTimings();
        // Timings may be null or empty for a chapter with no timing data; the whole time-range
        // step is skipped then.
        if (timings != null && !timings.isEmpty()) {
            Timing lastTiming = timings.getLastTiming();
            // The last timing may have no end of its own. The end is then taken from the chapter's
            // total duration, so a range that ends on the last verse still gets an end time. This
            // changes the Timings object held by the AudioInfo.
            if (!lastTiming.hasDuration()) {
                long duration = info.getTotalDuration();
                if (duration > 0) {
                    lastTiming.setEnd((int)duration);
                }
            }
            Timings startTimings = null;
            Timings endTimings = null;
            // Example: "3-5" splits into "3" and "5"; "4" gives one part, and both start and end
            // then come from verse 4. Three or more parts match neither branch.
            List<String> verseParts = StringUtils.split(verseRange,  '-');
            if (verseParts.size() == 1) {
                String verse = verseParts.get(0).trim();
                startTimings = timings.getTimingsForVerse(verse);
                endTimings = startTimings;
            }
            else if (verseParts.size() == 2) {
                String verseStart = verseParts.get(0).trim();
                String verseEnd = verseParts.get(1).trim();
                startTimings = timings.getTimingsForVerse(verseStart);
                endTimings = timings.getTimingsForVerse(verseEnd);
            }
            // Both ends need at least one timing; a verse with no timing leaves the task without a
            // time range.
            if (startTimings != null && endTimings != null && !startTimings.isEmpty() && !endTimings.isEmpty()) {
                // The description reads as chapter:range, for example "3:16-18".
                task.setDescription(info.getChapterNumber() + ":" + verseRange);
                task.setStartTimeMs(startTimings.getFirstTiming().getStart());
                task.setEndTimeMs(endTimings.getLastTiming().getEnd());
            }
        }
        task.getMediaOptions().setKeepMetadata(keepMetadata);
        AudioFileInfo audioFileInfo = info.getAudioFile();
        // The extension is compared without regard to case, so "chapter.MP3" counts as MP3 and
        // "chapter.m4a" does not.
        if (StringUtils.getFilenameExt(audioFileInfo.getFilename()).compareToIgnoreCase("mp3") != 0) {
            // The source is not an mp3 file. Need to specify an appropriate MP3 audio codec
            task.getMediaOptions().setAudioCodec("libmp3lame");
        }
        return task;
    }

    /**
     * Makes a video from one still image over the whole audio file, using the very fast preset,
     * AAC audio, MPEG-4 video and the yuv420p pixel format.
     */
    public void makeSingleImageVideo(String imageFilename, String audioFilename, String videoFilename, FFmpegManager.FFmpegResponseHandler handler) {
        MediaProcessingTask task = new MediaProcessingTask();
        task.setInputFilename(audioFilename);
        task.setOutputFilename(videoFilename);
        task.getImages().add(imageFilename);
        MediaOptions options = task.getMediaOptions();
        options.setPreset(FFmpegPreset.VERY_FAST);
        options.setAudioCodec("aac");
        options.setVideoCodec("mpeg4");
        options.setPixelFormat("yuv420p");

        FileUtils.makeDirectories(FileUtils.filePath(videoFilename));
        String cmd = task.buildFfmpegCommandOptions();
        Log.i("FFmpeg", "ffmpeg " + cmd);
        FFmpegManager ffMpeg = getFFmpegManager();
        ffMpeg.execute(getReaderApplication(), cmd, handler);
    }

    /**
     * Makes one image of text for each timing in the referenced verses and joins them through an
     * FFmpeg concat list. Each image is shown for the duration of its timing, under the audio
     * file.
     */
    public void makeMultipleImageVideo(Reference ref, Chapter chapter, String audioFilename,
                                       String videoFilename, FFmpegManager.FFmpegResponseHandler handler) {
        String imagesFolder = getFFmpegManager().getTempFolder(getContext(), "images");
        FileUtils.makeDirectories(imagesFolder);
        // Clearing the temp folder stops images from an earlier run from being mixed into this
        // video's list.
        FileUtils.cleanDirectory(imagesFolder);
        MediaProcessingTask task = new MediaProcessingTask();
        task.setInputFilename(audioFilename);
        task.setOutputFilename(videoFilename);

        // Get text and timings for the verses in the reference and make an image for each timing.
        int fromVerse = ref.getFromVerse();
        // A single-verse reference uses its one verse as both the start and the end.
        int toVerse = ref.hasVerseRange() ? ref.getToVerse() : ref.getFromVerse();

        BookCollection bc = getLibrary().getCurrentBookCollection();
        // Writes the phrase text into the chapter's timings, so timing.getText() below has text to
        // draw.
        addPhraseTextToTimings(bc, bc.getBook(ref.getBookId()), chapter);
        Timings timings = chapter.getAudioInfo().getTimings();
        Timing startTiming = timings.getFirstTimingForVerse(Integer.toString(fromVerse));
        // indexOf gives -1 for a timing that is not in the list. A missing start moves on to the
        // first later verse in the range that has a timing, and a missing end makes the loop run
        // no times.
        int startIndex = timings.indexOf(startTiming);
        for (int v = fromVerse + 1; startIndex < 0 && v <= toVerse; v++) {
            startIndex = timings.indexOf(timings.getFirstTimingForVerse(Integer.toString(v)));
        }
        Timing endTiming = timings.getLastTimingForVerse(Integer.toString(toVerse));
        int endIndex = timings.indexOf(endTiming);
        // Example: verses 3 to 5 with no timing for verse 3, verse 4 starting at index 6 and verse
        // 5 ending at index 9 give four images for indices 6 through 9. If no verse in the range
        // has a timing, the loop starts from index 0.
        for (int i = Math.max(startIndex, 0); i <= endIndex; i++) {
            Timing timing = timings.get(i);
            int duration = timing.getDuration();
            addImage(task, imagesFolder, timing.getText(), duration);
        }
        // The concat list holds the image paths with their durations and is written into the same
        // temp folder as the images.
        String listFilename = FileUtils.fileSep(imagesFolder, "list.txt");
        List<String> lines = task.getImageListForConcatMuxer();
        FileUtils.writeToFile(lines, listFilename);

        task.setConcatListFilename(listFilename);

        // Set media options
        MediaOptions options = task.getMediaOptions();
        options.setAudioCodec("aac");
        options.setVideoCodec("mpeg4");

        FileUtils.makeDirectories(FileUtils.filePath(videoFilename));
        String cmd = task.buildFfmpegCommandOptions();
        // Logs the full command, while cmd holds the options that are run.
        Log.i("FFmpeg", task.buildFfmpegCommand());
        FFmpegManager ffMpeg = getFFmpegManager();
        ffMpeg.execute(getReaderApplication(), cmd, handler);
    }

    /**
     * PhraseListWriter fills in the text of each timing of the chapter, taken from the book
     * collection.
     */
    private void addPhraseTextToTimings(BookCollection bc, Book book, Chapter chapter) {
        PhraseListWriter writer = new PhraseListWriter(getLibrary(), bc, book, chapter);
        writer.addPhraseTextToTimings(book, chapter);
    }

    /**
     * Renders the text, saves it as a JPEG at quality 90, and adds it to the task with its
     * duration in milliseconds.
     */
    private void addImage(MediaProcessingTask task, String folder, String text, int durationMs) {
        Bitmap bitmap = textAsBitmap(text);
        // Numbering starts at 1 from the images already on the task, so the first call writes
        // image1.jpg, the next image2.jpg, and so on.
        int index = task.getImages().size() + 1;
        String imageFilename = FileUtils.fileSep(folder, "image" + index + ".jpg");
        GraphicsUtils.saveImageToJpegFile(bitmap, imageFilename, 90);
        task.getImages().add(imageFilename, durationMs);
    }

    /**
     * Draws white text centred on a 640 by 480 dark blue image, in the first font family listed in
     * the app config.
     */
    private Bitmap textAsBitmap(String text) {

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
        // The text size is 13 percent, and reduce-to-fit lets long verses shrink so they fit in
        // the fixed image.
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
        // The application context is cast to ReaderApplication, through which the DataManager,
        // FFmpegManager and download list are reached.
        return (ReaderApplication)mContext.getApplicationContext();
    }

    private FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    private ImageManager getImageManager() {
        return getReaderApplication().getDataManager().getImageManager();
    }

    private FFmpegManager getFFmpegManager() {
        return getReaderApplication().getFFmpegManager();
    }

    /**
     * Returns the recorded file name and location for the reference's chapter, or null when there
     * is no database, no table, no row, the file is gone, or any exception occurs. A row whose
     * file is missing is deleted, so the next lookup does not report it again.
     */
    public FileNameAndLocation findAudioDownloadInDatabase(Reference ref) {
        FileNameAndLocation result = null;
        try {
            SQLiteDatabase db = getReadWriteSqlDatabase();
            if (db != null) {
                if (SQLiteDatabaseHelper.tableExists(db, AUDIO_DOWNLOADS_TABLE)) {
                    // The book collection and book go in as bound arguments, while the chapter
                    // number is an int written into the SQL text.
                    String sql = "SELECT * FROM " + AUDIO_DOWNLOADS_TABLE + " WHERE bc = ? AND book = ? AND chapter = " + ref.getChapterNumber();
                    Cursor rs = db.rawQuery(sql, new String[] { ref.getBookCollectionId(), ref.getBookId() });
                    String refStr = ref.getUsfmReferenceString();
                    if (rs.getCount() > 0) {
                        // Only the first matching row is read, though several rows may exist for
                        // the same chapter.
                        rs.moveToFirst();
                        String filename = rs.getString(rs.getColumnIndexOrThrow("filename"));
                        String location = rs.getString(rs.getColumnIndexOrThrow("location"));
                        rs.close();
                        Log.i(LOG_TAG_MEDIA, "Audio download found in database: " + refStr + " - " + filename + ", " + location);
                        // A recorded file may have been removed outside the app, so the row is
                        // checked against the device before it is returned.
                        if (fileExists(filename, location)) {
                            result = new FileNameAndLocation(filename, location);
                            Log.i(LOG_TAG_MEDIA, "Audio file found on device.");
                        } else {
                            Log.i(LOG_TAG_MEDIA, "Audio file not found on device. It might have been deleted.");
                            deleteAudioDownloadFromDatabase(ref);
                        }
                    }
                    else {
                        rs.close();
                        Log.i(LOG_TAG_MEDIA, "Audio download not found in database: " + refStr);
                    }
                }
                else {
                    Log.i(LOG_TAG_MEDIA, "Audio downloads database table not found");
                }
            }
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to read audio downloads database: " + message);
        }
        return result;
    }

    public boolean fileExists(String filename, String location) {
        return getFileFinder().fileExists(filename, location);
    }

    /**
     * Removes every row for the reference's book collection, book and chapter; when the table does
     * not exist, nothing happens.
     */
    public void deleteAudioDownloadFromDatabase(Reference ref) {
        try {
            SQLiteDatabase db = getReadWriteSqlDatabase();
            if (db != null) {
                if (SQLiteDatabaseHelper.tableExists(db, AUDIO_DOWNLOADS_TABLE)) {
                    String sql = "DELETE FROM " + AUDIO_DOWNLOADS_TABLE + " WHERE bc = ? AND book = ? AND chapter = " + ref.getChapterNumber();
                    db.execSQL(sql, new Object[] { ref.getBookCollectionId(), ref.getBookId() });
                    String refStr = ref.getUsfmReferenceString();
                    Log.i(LOG_TAG_MEDIA, "Deleted from audio downloads database: " + refStr);
                }
            }
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to delete from audio downloads database: " + message);
        }
    }

    private ReaderMediaFileFinder getFileFinder() {
        return mFileFinder;
    }

    /**
     * Adds a row for the reference's chapter with the current date, creating the table first if
     * needed. Earlier rows for that chapter stay, and the voice column is left unset.
     */
    public void writeToAudioDownloadsDatabase(Reference ref, String filename, String location) {
        Log.i(LOG_TAG_MEDIA, "Saving to audio downloads database: " + filename + ", " + location);
        try {
            SQLiteDatabase db = getReadWriteSqlDatabase();
            if (db != null) {
                createDatabaseTableIfDoesNotExist(db);
                ContentValues values = new ContentValues();
                values.put("bc", ref.getBookCollectionId());
                values.put("book", ref.getBookId());
                values.put("chapter", ref.getChapterNumber());
                values.put("filename", filename);
                values.put("location", location);
                values.put("date", getDateString(DateUtils.getCurrentDate()));
                // SQLiteDatabase.insert reports failure by returning -1, not by throwing, so a
                // failed insert is not logged here.
                db.insert(AUDIO_DOWNLOADS_TABLE, null, values);
            }
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "";
            Log.e(LOG_TAG_MEDIA, "Failed to save to audio downloads database: " + message);
        }
    }

    private String getDateString(Date date) {
        // Uses the annotation date format, so download dates are stored in the same form as
        // annotation dates.
        DateFormat df = Annotation.getDateFormat();
        return df.format(date);
    }

    private void createDatabaseTableIfDoesNotExist(SQLiteDatabase db) {
        if (!SQLiteDatabaseHelper.tableExists(db, AUDIO_DOWNLOADS_TABLE)) {
            String sql = getSqlForCreateDownloadsTable();
            db.execSQL(sql);
        }
    }

    private String getSqlForCreateDownloadsTable() {
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it when a row is inserted without one.
        return  "CREATE TABLE " + AUDIO_DOWNLOADS_TABLE + " (id INTEGER PRIMARY KEY, bc TEXT, book TEXT, chapter INTEGER, voice TEXT, filename TEXT, location TEXT, date DATETIME);";
    }

    /**
     * Caches the first non-null handle; callers check for null and skip database work when it is
     * null.
     */
    private SQLiteDatabase getReadWriteSqlDatabase() {
        if (mDatabase == null) {
            mDatabase = getDataManager().getReadWriteSqlDatabase();
        }
        return mDatabase;
    }

    private DataManager getDataManager() {
        ReaderApplication ra = (ReaderApplication)getContext();
        return ra.getReaderDataManager();
    }

    /**
     * The audio source type picks the route. DOWNLOAD builds the URL from the source and the
     * filename and queues it at once. The FCBH type queues a URL it already has, and other source
     * types do nothing.
     */
    public void downloadUsingDownloadManager(Activity activity, DownloadItem downloadItem,
                                             final boolean showProgressDialog, final ReaderFileToFind fileToFind,
                                             final MediaFileManagerListener listener) {
        AudioSource audioSource = getAudioSource(downloadItem.getSourceId());
        switch (audioSource.getType()) {
            case DOWNLOAD:
                String urlPath = getDownloadFilePath(audioSource, downloadItem.getFilename());
                downloadItem.setDownloadUrl(urlPath);
                downloadFromUrlUsingDownloadManager(activity, downloadItem, showProgressDialog, fileToFind, listener);
                break;
            case FCBH:
                // A URL that is missing, or signed with an expiry, is fetched again. On success
                // the listener's doAfterFetchingDownloadPath is called, and no download is queued
                // here on that path.
                if (!downloadItem.hasDownloadUrl() || downloadUrlHasExpiration(downloadItem.getDownloadUrl())) {
                    FetchDownloadPathListener fcbhPathListener = new FetchDownloadPathListener() {
                        @Override
                        public void onDownloadPathFound(AudioDownloadItem audioDownloadItem) {
                            if (listener != null) {
                                listener.doAfterFetchingDownloadPath(audioDownloadItem, showProgressDialog, fileToFind);
                            }
                        }

                        @Override
                        public void onFailureToFetchDownloadPath(AudioDownloadItem audioDownloadItem) {
                            if (listener != null) {
                                listener.onFailureToFetchDownloadPath(audioDownloadItem);
                            }
                        }

                        @Override
                        public void onHideProgress() {
                            if (listener != null) {
                                listener.hideProgress();
                            }
                        }
                    };
                    fetchDownloadFilePathFromFCBH(audioSource, (AudioDownloadItem)downloadItem, fcbhPathListener);
                }
                else {
                    downloadFromUrlUsingDownloadManager(activity, downloadItem, showProgressDialog, fileToFind, listener);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues the download URL with the Android DownloadManager into the source's download folder,
     * then records the download id in the config. The application's list of active URLs keeps a
     * second request for the same URL from being queued.
     */
    public void downloadFromUrlUsingDownloadManager(Activity activity, DownloadItem downloadItem,
                                                    final boolean showProgressDialog, final ReaderFileToFind fileToFind,
                                                    final MediaFileManagerListener listener) {
        String urlPath = downloadItem.getDownloadUrl();
        if (!getReaderApplication().isAlreadyDownloading(urlPath)) {
            // The URL is marked as downloading before the request is built, and this mark is
            // removed only when enqueue throws a SecurityException.
            getReaderApplication().addDownload(urlPath);
            ReaderMediaFileFinder finder = getDataManager().getMediaFileFinder();
            AudioSource audioSource = getAudioSource(downloadItem.getSourceId());
            String destPath = finder.getDownloadFolder(audioSource);
            String filename = downloadItem.getFilename();
            String destUri = "file://" + destPath + "/" + filename;

            Log.i(LOG_TAG_MEDIA, "Download file: " + filename);
            Log.i(LOG_TAG_MEDIA, "Download URL:" + urlPath);

            Uri uri = Uri.parse(urlPath);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // The folder is created before the request is queued and before the no-media file is
            // written into it.
            FileUtils.makeDirectories(destPath);

            // The following sets the path for saving the download:
            request.setDestinationUri(Uri.parse(destUri));

            // If the audio-no-media-file feature is enabled, write a no-media file
            // into the download folder so that media scanners skip it.
            if (getLibrary().getAppConfig().hasFeature("audio-no-media-file")) {
                finder.writeNoMediaFile(destPath);
            }

            // The following affects what is shown in the notification area while downloading:
            String title = getDownloadingMessage(downloadItem);
            request.setTitle(title);

            // Get the name of the app
            String appName = getAppName(activity);
            request.setDescription(appName);

            try {
                long downloadId = getDownloadManager(activity).enqueue(request);
                // Stores the id of the latest queued download in the config, where the id of an
                // earlier download is replaced.
                getConfig().setCurrentDownloadId(downloadId);
                // Progress is shown only when the caller asked for it and gave a listener.
                if (showProgressDialog && listener != null) {
                    listener.startProgress(downloadItem, destPath, fileToFind);
                }
            } catch (SecurityException e) {
                getReaderApplication().removeDownload(urlPath);
                Log.e(LOG_TAG_MEDIA, "ERROR: Permission denied to download file");
                e.printStackTrace();
            }
        }
    }

    @NotNull
    private static String getAppName(Activity activity) {
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        return activity.getApplicationContext().getPackageManager()
                .getApplicationLabel(applicationInfo).toString();
    }

    /**
     * Audio items get the localized downloading text with the book name and chapter number filled
     * in; for chapter 3, "%chapter" becomes "3". Other items get the video downloading text.
     */
    public String getDownloadingMessage(DownloadItem downloadItem) {
        String msg;
        if (downloadItem instanceof AudioDownloadItem) {
            AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItem;
            msg = getString("Audio_Downloading");
            // A missing string becomes empty, so the replacements below do not run on null.
            if (msg == null) {
                msg = "";
            }
            msg = msg.replaceAll("%book", audioDownloadItem.getBook().getName());
            msg = msg.replaceAll("%chapter", Integer.toString(audioDownloadItem.getChapterNumber()));
        }
        else {
            msg = getString("Video_Downloading");
        }
        return msg;
    }

    private AudioSource getAudioSource(String sourceId) {
        return getLibrary().getAppConfig().getAudioSources().getFromId(sourceId);
    }

    /**
     * Asks the DBP4 service for the chapter's streaming or download URL and reports the result
     * through the listener. The progress indicator is hidden before success or failure is
     * reported.
     */
    public void fetchDownloadFilePathFromFCBH(AudioSource audioSource, final AudioDownloadItem downloadItem, final FetchDownloadPathListener listener) {
        final AudioDownloadItem audioDownloadItem = downloadItem;
        String key = audioSource.getDbtKey();
        String url = audioSource.getHttpAddress();
        DBP4 dbp4 = new DBP4(url, key, true);
        final String filesetId = audioSource.getDamId();
        final Book book = audioDownloadItem.getBook();
        final String bookId = book.getBookId();
        final int chapterNumber = audioDownloadItem.getChapterNumber();
        final Chapter chapter = book.getChapter(chapterNumber);

        // The following anonymous Callback implementation handles either streaming or downloading
        Callback<ResponseBody> callback = new Callback<ResponseBody>() {

            // Takes the filename from the URL without its path and query, stores the filename and
            // full URL on the chapter's audio file info, and records the filename for the chapter
            // in the locator. The locator is saved to its file even when the chapter has no audio
            // info, and the listener is told only after that.
            void processPath(String urlPath) {
                String filename = StringUtils.removePathAndQueryFromUrl(urlPath);
                FcbhAudioLocator locator = getFcbhAudioLocator();
                AudioInfo audInfo = book.getAudioInfoForAudioFileAndTimings(chapter);
                if (audInfo != null) {
                    AudioFileInfo fi = audInfo.getAudioFile();
                    fi.setFilename(filename);
                    fi.setDownloadUrl(urlPath);
                    locator.saveAudioFilenameForChapter(audioDownloadItem.getBookCollection(), book, chapter, fi.getFilename());
                }
                locator.saveToFile();
                Log.i(LOG_TAG_MEDIA, "Retrieved audio URL for '" + bookId + " " + chapterNumber + "' from Bible Brain.");
                if (listener != null) {
                    listener.onDownloadPathFound(audioDownloadItem);
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                boolean success = true;
                hideProgressWheel();
                // Only 200 is parsed; 403 and every other status are logged as failures, and the
                // listener hears of the failure once, at the end.
                if (response.code() == 200) {
                    try {
                        String json = response.body().string();
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(json);
                        if (root == null) {
                            Log.e(LOG_TAG_MEDIA, "Failed to parse JSON");
                            success = false;
                        }
                        if (success) {
                            JsonArray data = root.getValueAsArray("data");
                            if (data == null || data.isEmpty()) {
                                Log.e(LOG_TAG_MEDIA, "Failed to get 'data' array of elements in JSON");
                                success = false;
                            }
                            if (success) {
                                // Only the first element of the data array is used; its "path"
                                // holds the audio URL.
                                JsonObject object = data.getAsJsonObject(0);
                                String urlPath = StringUtils.normalizePath(object.getValueAsString("path"));
                                if (StringUtils.isBlank(urlPath)) {
                                    Log.e(LOG_TAG_MEDIA, "Failed to get 'path' property of element in JSON");
                                    success = false;
                                } else {
                                    processPath(urlPath);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG_MEDIA, "Exception while getting body as string: " + e.getMessage());
                        success = false;
                    }
                } else if (response.code() == 403) {
                    Log.e(LOG_TAG_MEDIA, "Permission denied for  '" + filesetId + ":" + bookId + " " + chapterNumber + "' from Bible Brain.");
                    success = false;
                } else {
                    Log.e(LOG_TAG_MEDIA, "Error retrieving url for  '" + filesetId + ":" + bookId + " " + chapterNumber + "' from Bible Brain.");
                    success = false;
                }
                if (!success && listener != null) {
                    listener.onFailureToFetchDownloadPath(audioDownloadItem);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgressWheel();
                Log.e(LOG_TAG_MEDIA, "Error retrieving url for '" + filesetId + ":" + bookId + " " + chapterNumber + "' from Bible Brain. Error=" + t.getMessage());
                if (listener != null) {
                    listener.onFailureToFetchDownloadPath(audioDownloadItem);
                }
            }

            private void hideProgressWheel() {
                if (listener != null) {
                    listener.onHideProgress();
                }
            }
        };

        // The library's streaming choice for this source picks which DBP4 endpoint is asked; both
        // report to the same callback.
        if (getLibrary().isAudioStreamingSelected(audioSource)) {
            dbp4.getStreamAudioItem(filesetId, bookId, chapterNumber, callback);
        }
        else {
            dbp4.getDownloadAudioItem(filesetId, bookId, chapterNumber, callback);
        }
    }

    private DownloadManager getDownloadManager(Activity activity) {
        if (mDownloadManager == null && activity != null) {
            mDownloadManager = (DownloadManager)activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        }
        return mDownloadManager;
    }

    /**
     * A URL signed with an expiry has an "Expires=" query parameter; it counts as stale whatever
     * its time, so a new URL is fetched before downloading.
     */
    public boolean downloadUrlHasExpiration(String url) {
        return url.contains("Expires=");
    }

    protected FcbhAudioLocator getFcbhAudioLocator() {
        ReaderApplication appl = getReaderApplication();
        // Returns null when no application is available; processPath uses the result without a
        // null check.
        return appl != null ? appl.getFcbhAudioLocator() : null;
    }

    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}

/*
 * Gives scripture activities shared access to the application's library, configuration, data and
 * file managers, and handles library loading and analytics tracking. The library and the download
 * manager are fetched once and kept in fields, while most other getters forward to the
 * ReaderApplication on every call. LoadDataTask loads the library on a worker thread, can stretch
 * the load out to a minimum wait, and then calls onDataLoaded. Subclasses shape that flow by
 * overriding onDataLoaded, getWaitTimeMilliseconds and shouldForceLibraryLoad. trackScreenView
 * does not report at once but queues a delayed WorkManager job.
 */
package org.renvaren.app.android.scripture;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.Time;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.DeepLinkingManager;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.scripture.analytics.TrackScreenWorker;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public abstract class BaseActivity extends CommonBaseActivity {
    private DownloadManager mDownloadManager = null;
    /**
     * Filled on the first getLibrary call. trackScreenView reads this field directly and relies on
     * getConfig having already filled it.
     */
    private AppLibrary mLibrary;
    private WorkManager mWorkManager;

    protected BaseActivity() {
        super();
        // The WorkManager instance is taken when the activity is constructed and reused for every
        // screen-view request.
        mWorkManager = WorkManager.getInstance();
    }

    protected ReaderApplication getReaderApplication() {
        return (ReaderApplication) getApplicationContext();
    }

    /**
     * The library is fetched from the application and passed to setAppDefinition only on the first
     * call; later calls return the cached reference.
     */
    protected AppLibrary getLibrary() {
        if (mLibrary == null) {
            mLibrary = getReaderApplication().getLibrary();
            setAppDefinition(mLibrary);
        }
        return mLibrary;
    }

    protected boolean isLibraryLoaded(){
        return getLibrary().isLoaded();
    }

    protected Config getConfig() {
        return getLibrary().getConfig();
    }

    protected DataManager getDataManager() {
        return getReaderApplication().getReaderDataManager();
    }

    protected DeepLinkingManager getDeepLinkingManager() {
        return getReaderApplication().getDeepLinkingManager();
    }

    protected boolean hasFeature(String key){
        return getConfig().hasFeature(key);
    }

    protected DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        }
        return mDownloadManager;
    }

    protected SharedPreferences getSharedPreferences() {
        ReaderApplication appl = getReaderApplication();
        // Returns null instead of failing when no application object is available.
        return appl != null ? appl.getPreferences() : null;
    }

    protected FileManager getFileManager() {
        return getDataManager().getFileManager();
    }

    protected MediaFileManager getMediaFileManager() {
        return getDataManager().getMediaFileManager();
    }

    /**
     * onPreExecute records the start time, doInBackground loads on a worker thread, and
     * onPostExecute runs back on the main thread to either continue or show an error.
     */
    protected class LoadDataTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Starts as true and is overwritten by each doInBackground run.
         */
        private boolean mSuccess = true;
        /**
         * Filled only when loading fails, for the alert shown in onPostExecute.
         */
        private String mErrorMessage = "";
        private long mStartedTime = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The start time is read only when a subclass asks for a minimum wait; otherwise
            // mStartedTime stays 0 and is never used.
            if (getWaitTimeMilliseconds() > 0) {
                Time now = new Time();
                now.setToNow();
                mStartedTime = now.toMillis(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean isLoaded = getLibrary().isLoaded();
            // A library that is already loaded is reused unless the subclass forces a reload, in
            // which case true is passed through to loadLibrary.
            if (!shouldForceLibraryLoad() && isLoaded) {
                mSuccess = true;
            } else {
                mSuccess = getDataManager().loadLibrary(shouldForceLibraryLoad());
            }
            if (!mSuccess) {
                mErrorMessage = getDataManager().getErrorMessage();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mSuccess) {
                // getWaitTimeMilliseconds is asked again here, so a subclass may return a
                // different value now that loading has finished.
                if (getWaitTimeMilliseconds() > 0) {
                    try {
                        Time now = new Time();
                        now.setToNow();
                        long currentTime = now.toMillis(false);
                        // Only the part of the wait that loading has not used up is slept. With a
                        // 3000 ms wait and a 1200 ms load, the sleep is 1800 ms; a 3500 ms load
                        // gives -500 and no sleep.
                        long sleepTime = getWaitTimeMilliseconds() - (currentTime - mStartedTime);
                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime);
                        }
                    } catch (InterruptedException err) {
                        // An interruption only cuts the wait short; onDataLoaded is still called.
                        err.printStackTrace();
                    }
                }
                onDataLoaded();
            } else {
                alertError("Reader", mErrorMessage);
            }
        }
    }

    /**
     * screenName is always the book id. The collection, book and chapter fields are added only
     * when the book belongs to a known collection, and a null chapter is sent as an empty chapter
     * string.
     */
    protected void trackScreenView(Book book, Chapter chapter){
        if (getConfig().getAnalytics().isEnabled()) {
            BookCollection bc = getLibrary().getBookCollectionFromBook(book);

            Data.Builder dataBuilder = new Data.Builder()
                    .putString("screenName", book.getBookId());
            if (bc != null) {
                String sChapter = (chapter != null) ? chapter.getChapterNumberAsString() : "";

                dataBuilder
                        .putString("bookCol", bc.getId())
                        .putString("bookId", book.getBookId())
                        .putString("bookAbbrev", book.getAbbrevName())
                        .putString("chapter", sChapter);
            }
            // damId is "none" when there is no chapter or it has no audio. Otherwise the audio
            // source's id is used, then the chapter's AudioInfo id if that is blank, and "unknown"
            // if both are blank.
            String damId = "none";
            if ((chapter != null) && chapter.hasAudio()) {
                AudioInfo audioInfo = chapter.getAudioInfo();
                AudioFileInfo audioFile = chapter.getAudioFile();
                // mLibrary is set by this point because getConfig above went through getLibrary.
                AudioSource audioSource = mLibrary.getAudioSource(audioFile);
                damId = (audioSource != null) ? audioSource.getDamId() : "";
                if (StringUtils.isBlank(damId) && (audioInfo != null)) {
                    damId = audioInfo.getDamId();
                }
                if (StringUtils.isBlank(damId)) {
                    damId = "unknown";
                }
            }
            dataBuilder.putString("damId", damId);
            Data data = dataBuilder
                    .build();

            //delay the "screen view" event by 5 seconds, in case of a quick transition, so we don't honor the screen view.
            OneTimeWorkRequest trackScreenRequest = new OneTimeWorkRequest.Builder(TrackScreenWorker.class)
                    .setInputData(data).addTag("screen-view-event")
                    .setInitialDelay(5, TimeUnit.SECONDS)
                    .build();
            // The unique name with REPLACE means a new screen view within the 5-second delay
            // replaces the pending one. Opening chapter 1 and then chapter 2 two seconds later
            // reports only chapter 2.
            mWorkManager.beginUniqueWork("screenevent", ExistingWorkPolicy.REPLACE, trackScreenRequest).enqueue();
        }
    }

    /**
     * Session pause and resume reach the analytics manager only when analytics is enabled in the
     * config.
     */
    protected void trackSessionPause(){
        if (getConfig().getAnalytics().isEnabled()) {
            getReaderApplication().getAnalyticsManager().pauseSession();
        }
    }

    protected void trackSessionResume(){
        if (getConfig().getAnalytics().isEnabled()) {
            getReaderApplication().getAnalyticsManager().resumeSession();
        }
    }

    /**
     * Hook called on the main thread after a successful load; it does nothing by default.
     */
    protected void onDataLoaded() {
    }

    /**
     * Minimum time in milliseconds from task start to onDataLoaded; 0 turns off both the time
     * capture and the sleep.
     */
    protected long getWaitTimeMilliseconds() {
        return 0;
    }
    // Override to be true so library is forced to reload
    protected boolean shouldForceLibraryLoad() { return false; }
}

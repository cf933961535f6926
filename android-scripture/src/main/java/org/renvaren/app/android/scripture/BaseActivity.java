/*
 * Base for the reader's activities, giving them the shared library, config, data and file managers
 * held by ReaderApplication; the library and the download manager are cached per activity.
 * trackScreenView queues a delayed WorkManager job that reports the book, chapter and audio
 * source. LoadDataTask loads the library off the UI thread, stretches the run to
 * getWaitTimeMilliseconds, and then calls onDataLoaded or shows an error. Subclasses override
 * those two hooks; the defaults do nothing and wait zero.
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
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public abstract class BaseActivity extends CommonBaseActivity
{
    private AppLibrary mLibrary;
    private DownloadManager mDownloadManager = null;
    private WorkManager mWorkManager = WorkManager.getInstance();

    protected ReaderApplication getReaderApplication()
    {
        // Casting here fails with ClassCastException unless the application class extends
        // ReaderApplication.
        return (ReaderApplication)getApplicationContext();
    }

    protected AppLibrary getLibrary()
    {
        // Fetched from the application once, and registered with setAppDefinition only on that
        // first call.
        if (mLibrary == null)
        {
            mLibrary = getReaderApplication().getLibrary();
            setAppDefinition(mLibrary);
        }
        return mLibrary;
    }

    protected boolean isLibraryLoaded()
    {
        return getLibrary().isLoaded();
    }

    protected Config getConfig()
    {
        return getLibrary().getConfig();
    }

    protected DataManager getDataManager()
    {
        return getReaderApplication().getReaderDataManager();
    }

    protected DeepLinkingManager getDeepLinkingManager()
    {
        return getReaderApplication().getDeepLinkingManager();
    }

    protected boolean hasFeature(String feature)
    {
        return getConfig().hasFeature(feature);
    }

    protected DownloadManager getDownloadManager()
    {
        if (mDownloadManager == null)
        {
            mDownloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        }
        return mDownloadManager;
    }

    protected SharedPreferences getSharedPrefrences()
    {
        ReaderApplication appl = getReaderApplication();

        // Yields null when no application is available, so callers must check the result.
        return appl != null ? appl.getPreferences() : null;
    }

    protected FileManager getFileManager()
    {
        return getDataManager().getFileManager();
    }

    protected MediaFileManager getMediaFileManager()
    {
        return getDataManager().getMediaFileManager();
    }

    protected void trackScreenView(Book book, Chapter chapter)
    {
        if (getConfig().getAnalytics().isEnabled())
        {
            // When the book has no collection, only screenName and damId are sent.
            BookCollection bc = getLibrary().getBookCollectionFromBook(book);
            Data.Builder dataBuilder = new Data.Builder()
                .putString("screenName", book.getBookId());
            String chapNum;
            if (bc != null)
            {
                chapNum = chapter != null ? chapter.getChapterNumberAsString() : "";
                dataBuilder.putString("bookCol", bc.getId())
                    .putString("bookId", book.getBookId())
                    .putString("bookAbbrev", book.getAbbrevName())
                    .putString("chapter", chapNum);
            }
            // "none" means no chapter or no audio; otherwise the audio source's id wins, then the
            // chapter's own id, then "unknown". mLibrary is already set here because getConfig
            // above went through getLibrary.
            String damId = "none";
            if (chapter != null && chapter.hasAudio())
            {
                AudioInfo audioInfo = chapter.getAudioInfo();
                AudioSource audioSource = mLibrary.getAudioSource(audioInfo.getAudioFile());
                damId = audioSource != null ? audioSource.getDamId() : "";
                if (StringUtils.isBlank(damId))
                {
                    damId = audioInfo.getDamId();
                }
                if (StringUtils.isBlank(damId))
                {
                    damId = "unknown";
                }
            }
            dataBuilder.putString("damId", damId);
            // delay showing the book (e.g. a title page), so we don't log it
            // twice (once for the second it's visible, and again for the chapter one visible after).
            // if the user stays on the book page for more than this number of seconds, it will log.
            long delaySeconds = 5;
            Data data = dataBuilder.build();
            OneTimeWorkRequest trackingWork = new OneTimeWorkRequest.Builder(TrackScreenWorker.class)
                .setInputData(data)
                .addTag("screen-view-event")
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build();
            // REPLACE under the single name "screenevent" cancels a still-pending event, so
            // opening a book and then a chapter 2 seconds later logs only the chapter.
            mWorkManager.beginUniqueWork("screenevent", ExistingWorkPolicy.REPLACE, trackingWork)
                .enqueue();
        }
    }

    protected void trackSessionPause()
    {
        // Session pause and resume are forwarded only when analytics is enabled in the config.
        if (getConfig().getAnalytics().isEnabled())
        {
            getReaderApplication().getAnalyticsManager().pauseSession();
        }
    }

    protected void trackSessionResume()
    {
        if (getConfig().getAnalytics().isEnabled())
        {
            getReaderApplication().getAnalyticsManager().resumeSession();
        }
    }


    /**
     * Called on the UI thread by LoadDataTask after a successful load.
     */
    protected void onDataLoaded()
    {
    }

    /**
     * Zero means no minimum wait: no start time is recorded and no sleep happens.
     */
    protected long getWaitTimeMilliseconds()
    {
        return 0;
    }

    protected class LoadDataTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Starts true and is replaced by loadLibrary's result; onPostExecute reads it on the UI
         * thread.
         */
        private boolean mSuccess = true;
        private String mErrorMessage = "";
        private long mStartedTime = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The start time is recorded only when a minimum wait applies; doInBackground checks
            // the same condition before using it.
            if (BaseActivity.this.getWaitTimeMilliseconds() > 0)
            {
                Time now = new Time();
                now.setToNow();
                mStartedTime = now.toMillis(false);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Runs on the background thread; the error text is captured here so onPostExecute can
            // show it.
            mSuccess = BaseActivity.this.getDataManager().loadLibrary();
            if (!mSuccess)
            {
                mErrorMessage = BaseActivity.this.getDataManager().getErrorMessage();
            }
            // if minimum time for splash screen specified, show the screen for that duration
            else if (BaseActivity.this.getWaitTimeMilliseconds() > 0)
            {
                try
                {
                    Time now = new Time();
                    now.setToNow();
                    long currentTime = now.toMillis(false);
                    // getWaitTimeMilliseconds is read again after loading, so in IntroActivity
                    // onPreExecute sees 1000 while this sees the config's duration.
                    long sleepTime = BaseActivity.this.getWaitTimeMilliseconds() -
                        (currentTime - mStartedTime);
                    if (sleepTime > 0)
                    {
                        // This sleep runs on the background thread, not the UI thread. Example: a
                        // 3000 ms wait with a 1200 ms load sleeps 1800 ms; a load longer than
                        // the wait skips the sleep.
                        Thread.sleep(sleepTime);
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt only cuts the wait short; the load still counts as successful.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(final Void v)
        {
            super.onPostExecute(v);

            if (mSuccess)
            {
                BaseActivity.this.onDataLoaded();
            }
            else
            {
                // Shown under the title "Reader" with the DataManager's message.
                alertError("Reader", mErrorMessage);
            }
        }
    }
}

/*
 * Base for reader activities that reach shared application objects, send analytics and load the
 * library off the main thread. Most accessors go through the ReaderApplication behind
 * getApplicationContext(); the library and download manager are cached after first use, and the
 * WorkManager is fetched at construction. trackScreenView hands a delayed, replaceable job to
 * WorkManager. LoadDataTask loads the library in the background, pads the wait to
 * getWaitTimeMilliseconds(), then calls onDataLoaded() or shows an error.
 */
package org.renvaren.app.android.scripture;

import android.app.DownloadManager;
import android.content.Context;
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

abstract public class BaseActivity extends CommonBaseActivity {
	private DownloadManager mDownloadManager = null;
	private WorkManager mWorkManager;
	private AppLibrary mLibrary;
	public BaseActivity() {
		mDownloadManager = null;
		mWorkManager = WorkManager.getInstance();
	}

	protected ReaderApplication getReaderApplication() {
		return (ReaderApplication) getApplicationContext();
	}
	
	/**
	 * Caches the application's library on the first call and passes it to setAppDefinition only
	 * then. Because getConfig() and the other library-backed accessors go through here, any of
	 * them also fills mLibrary.
	 */
	protected AppLibrary getLibrary() {
		if (mLibrary == null) {
			mLibrary = getReaderApplication().getLibrary();
			setAppDefinition(mLibrary);
		}
		return mLibrary;
	}
	
	protected boolean isLibraryLoaded() {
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
	
	protected boolean hasFeature(String name) {
		return getConfig().hasFeature(name);
	}

	protected DownloadManager getDownloadManager() {
		if (mDownloadManager == null) {
			mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}
		return mDownloadManager;
	}
	protected SharedPreferences getSharedPreferences() {
		ReaderApplication appl = getReaderApplication();
		// Returns null instead of failing when no ReaderApplication is available.
		return (appl != null ? appl.getPreferences() : null);
	}
	protected FileManager getFileManager() { 
		return getDataManager().getFileManager();
	}
	protected MediaFileManager getMediaFileManager() {
		return getDataManager().getMediaFileManager();
	}
	/**
	 * Hooks for subclasses. A positive wait makes LoadDataTask last at least that long, forcing
	 * makes it reload even a loaded library, and onDataLoaded runs after a successful load.
	 */
	protected long getWaitTimeMilliseconds() { return 0; }
	protected boolean shouldForceLibraryLoad() { return false; }
	protected void onDataLoaded() { }

	protected void trackScreenView(Book book, Chapter chapter) {
		// Add the screen event work to a queue that runs one task at a time
		// (i.e. not in parallel), and so we will skip a screen view event if
		// the user is flipping pages quickly and interrupts before our 5-second wait time expires.
		if (getConfig().getAnalytics().isEnabled()) {
			// Without a book collection, only screenName and damId are sent. The collection, book
			// and chapter keys are added only when the book belongs to one.
			BookCollection bc = getLibrary().getBookCollectionFromBook(book);
			Data.Builder dataBuilder = new Data.Builder()
					.putString("screenName", book.getBookId());
			if (bc != null) {
				String chapterNum = (chapter != null ? chapter.getChapterNumberAsString() : "");
				dataBuilder
						.putString("bookCol", bc.getId())
						.putString("bookId", book.getBookId())
						.putString("bookAbbrev", book.getAbbrevName())
						.putString("chapter", chapterNum);
			}
			// damId stays "none" when there is no chapter or the chapter has no audio. Otherwise
			// the audio source's id is preferred, then the chapter's own audio info id, then
			// "unknown". A missing source yields "", which falls through to the next choice.
			String damId = "none";
			if (chapter != null && chapter.hasAudio()) {
				AudioInfo audioInfo = chapter.getAudioInfo();
				// mLibrary is already set here, because getConfig() above went through
				// getLibrary().
				AudioSource audioSource = mLibrary.getAudioSource(audioInfo.getAudioFile());
				damId = (audioSource != null) ? audioSource.getDamId() : "";
				if (StringUtils.isBlank(damId)) {
					damId = audioInfo.getDamId();
				}
				if (StringUtils.isBlank(damId)) {
					damId = "unknown";
				}
			}
			dataBuilder.putString("damId", damId);

			Data data = dataBuilder.build();
			OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(TrackScreenWorker.class)
					.setInputData(data)
					.addTag("screen-view-event")
					.setInitialDelay(5, TimeUnit.SECONDS) // to ensure we don't track screen views of pages the user is flipping over
					.build();
			// REPLACE on the single unique name "screenevent" cancels a job that is still waiting.
			// So if chapter 2 is shown 2 seconds after chapter 1, only the chapter 2 view is sent.
			mWorkManager
					.beginUniqueWork("screenevent", ExistingWorkPolicy.REPLACE, work)
					.enqueue();
		}
	}
	protected void trackSessionPause() {
		if (getConfig().getAnalytics().isEnabled()) {
			getReaderApplication().getAnalyticsManager().pauseSession();
		}
	}
	protected void trackSessionResume() {
		if (getConfig().getAnalytics().isEnabled()) {
			getReaderApplication().getAnalyticsManager().resumeSession();
		}
	}

	protected class LoadDataTask extends AsyncTask<Void, Integer, Void> {
		private boolean mSuccess = true;
		private String mErrorMessage = "";
		private long mStartedTime = 0;

		protected void onPreExecute() {
			super.onPreExecute();
			if (getWaitTimeMilliseconds() > 0) {
				Time time = new Time();
				time.setToNow();
				mStartedTime = time.toMillis(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean isLoaded = getLibrary().isLoaded();
			// A loaded library is reused unless the subclass forces a reload; otherwise
			// loadLibrary receives the force flag.
			if (!shouldForceLibraryLoad() && isLoaded) {
				mSuccess = true;
			}
			else {
				mSuccess = getDataManager().loadLibrary(shouldForceLibraryLoad());
			}
			if (!mSuccess) {
				mErrorMessage = getDataManager().getErrorMessage();
			}
			else if (getWaitTimeMilliseconds() > 0) {
				try {
					Time time = new Time();
					time.setToNow();
					long currentTime = time.toMillis(false);
					// Sleeps only for what remains of the wait. With a 2000 ms wait and a load
					// that took 1500 ms, it sleeps 500 ms; if the load took longer, it does not
					// sleep.
					long sleepTime = getWaitTimeMilliseconds() - (currentTime - mStartedTime);
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
					}
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged; mSuccess stays true, so onDataLoaded()
					// still runs.
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread after doInBackground, so both the success hook and the error alert
		 * happen there.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (mSuccess) {
				onDataLoaded();
			} else {
				alertError("Reader", mErrorMessage);
			}
		}
	}

}

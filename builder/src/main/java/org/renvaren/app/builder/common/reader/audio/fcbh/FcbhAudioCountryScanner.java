/*
 * Scans one country for audio Bibles on a pool of six daemon threads and reports each step to a
 * Listener from those threads. start submits a first task. If the cache holds the country, that
 * task replays the cached results. Otherwise it starts a timing-id fetch in parallel and fetches
 * the country's languages, queuing one task per language. Each language task loads that language's
 * Bibles, then fetches details once per new fileset id. The task that finishes the last language
 * saves to the cache unless anything was incomplete, calls onFinished and shuts the pool down.
 * cancel stops everything with shutdownNow.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

class FcbhAudioCountryScanner
{
	public interface Listener
	{
		void onLanguagesFound(int languageCount);

		void onLanguagesFailed();

		void onAudioBiblesFound(FcbhAudioLanguage language, List<FcbhAudioBible> audioBibles);

		void onDetailsFound(String filesetId, FcbhFilesetDetails details);

		void onTimingFilesetsFound(Set<String> filesetIds);

		void onLanguageScanned(int scannedLanguages, int totalLanguages);

		void onFinished(long savedTime);
	}

	private static final int THREAD_COUNT = 6;

	private final FcbhAudioManager mManager;
	private final FcbhAudioCountryCache mCache;
	private final Listener mListener;
	/**
	 * Shared by all language tasks so a fileset used by several languages has its details fetched
	 * only once; add returns false for ids already seen.
	 */
	private final Set<String> mRequestedFilesetIds = ConcurrentHashMap.newKeySet();

	private ExecutorService mExecutor;
	private String mCountryCode;
	private FcbhAudioCountryResults mResults;
	private volatile boolean mCancelled = false;
	/**
	 * Set once the finished scan has been cached, so timing ids that arrive later trigger a
	 * re-save.
	 */
	private volatile boolean mSaved = false;
	/**
	 * Set by any failed language or incomplete fileset details; it prevents the results from being
	 * cached.
	 */
	private volatile boolean mIncomplete = false;

	public FcbhAudioCountryScanner(FcbhAudioManager manager, FcbhAudioCountryCache cache, Listener listener)
	{
		mManager = manager;
		mCache = cache;
		mListener = listener;
	}

	public void start(String countryCode)
	{
		mCountryCode = countryCode;
		// Daemon threads so the pool never keeps the JVM alive on its own.
		mExecutor = Executors.newFixedThreadPool(THREAD_COUNT, r -> {
			Thread thread = new Thread(r, "FCBH country scanner");
			thread.setDaemon(true);
			return thread;
		});
		mExecutor.submit(() -> {
			FcbhAudioCountryResults cachedResults = mCache.get(countryCode);
			if (cachedResults != null)
			{
				replay(cachedResults);
			}
			else
			{
				mResults = new FcbhAudioCountryResults();
				// The timing fetch may finish before or after the language scan; saveIfFinished
				// covers the late case.
				submitTask(this::scanTiming);
				scanCountry();
			}
		});
	}

	public void cancel()
	{
		mCancelled = true;
		if (mExecutor != null)
		{
			mExecutor.shutdownNow();
		}
	}

	private void submitTask(Runnable task)
	{
		try
		{
			mExecutor.submit(task);
		}
		catch (RejectedExecutionException e)
		{
			// executor has already been shut down
		}
	}

	/**
	 * Feeds cached results through the same callbacks as a live scan. Missing timing ids are
	 * fetched and saved with the results first, and progress is reported as complete.
	 */
	private void replay(FcbhAudioCountryResults results)
	{
		mListener.onLanguagesFound(results.getLanguageCount());
		Set<String> timingFilesetIds = results.getTimingFilesetIds();
		if (timingFilesetIds == null)
		{
			timingFilesetIds = mManager.getTimingFilesetIds();
			if (timingFilesetIds != null && !mCancelled)
			{
				results.setTimingFilesetIds(timingFilesetIds);
				mCache.put(mCountryCode, results);
			}
		}
		if (timingFilesetIds != null && !mCancelled)
		{
			mListener.onTimingFilesetsFound(timingFilesetIds);
		}
		synchronized (results.getLanguages())
		{
			for (FcbhAudioCountryResults.LanguageResult result : results.getLanguages())
			{
				mListener.onAudioBiblesFound(result.getLanguage(), result.getAudioBibles());
			}
		}
		for (Map.Entry<String, FcbhFilesetDetails> entry : results.getDetails().entrySet())
		{
			mListener.onDetailsFound(entry.getKey(), entry.getValue());
		}
		mListener.onLanguageScanned(results.getLanguageCount(), results.getLanguageCount());
		mListener.onFinished(results.getSavedTime());
		// Plain shutdown is enough here because no further tasks were queued.
		mExecutor.shutdown();
	}

	private void scanTiming()
	{
		Set<String> filesetIds = mManager.getTimingFilesetIds();
		if (filesetIds != null && !mCancelled)
		{
			mResults.setTimingFilesetIds(filesetIds);
			mListener.onTimingFilesetsFound(filesetIds);
			saveIfFinished();
		}
	}

	private void scanCountry()
	{
		FcbhAudioLanguages languages = mManager.fetchLanguagesForCountry(mCountryCode);
		// The fetch can take a while, so cancellation is checked again before anything is
		// reported.
		if (mCancelled)
		{
			return;
		}
		if (languages == null)
		{
			mListener.onLanguagesFailed();
		}
		else
		{
			int languageCount = languages.size();
			mResults.setLanguageCount(languageCount);
			mListener.onLanguagesFound(languageCount);
			// With no languages, no task would ever reach the count, so the scan finishes here.
			if (languageCount == 0)
			{
				onScanFinished();
			}
			else
			{
				// Shared by all language tasks; only the task whose increment returns
				// languageCount (for example, 3 of 3) calls onScanFinished.
				AtomicInteger scannedCount = new AtomicInteger(0);
				for (FcbhAudioLanguage language : languages)
				{
					submitTask(() -> scanLanguage(language, scannedCount, languageCount));
				}
			}
		}
	}

	private void scanLanguage(FcbhAudioLanguage language, AtomicInteger scannedCount, int languageCount)
	{
		try
		{
			if (!mCancelled)
			{
				List<FcbhAudioBible> audioBibles = mManager.getAudioBiblesForLanguage(language);
				// Languages without Bibles are not added to the results but still count as
				// scanned.
				if (!mCancelled && !audioBibles.isEmpty())
				{
					mResults.addLanguage(language, audioBibles);
					mListener.onAudioBiblesFound(language, audioBibles);
					scanAudioBibles(audioBibles);
				}
			}
		}
		catch (Exception e)
		{
			// A failure marks the scan incomplete so it is not cached; finally still counts the
			// language so the scan can finish.
			e.printStackTrace();
			mIncomplete = true;
		}
		finally
		{
			int scanned = scannedCount.incrementAndGet();
			// After a cancel, neither progress nor onFinished is reported.
			if (!mCancelled)
			{
				mListener.onLanguageScanned(scanned, languageCount);
				if (scanned == languageCount)
				{
					onScanFinished();
				}
			}
		}
	}

	private void scanAudioBibles(List<FcbhAudioBible> audioBibles)
	{
		for (FcbhAudioBible audioBible : audioBibles)
		{
			String filesetId = audioBible.getFilesetId();
			if (!mCancelled && mRequestedFilesetIds.add(filesetId))
			{
				FcbhFilesetDetails details = mManager.getFilesetDetails(filesetId);
				// Incomplete details are still stored and reported, but they prevent the cache
				// save.
				if (details.isIncomplete())
				{
					mIncomplete = true;
				}
				if (!mCancelled)
				{
					mResults.setDetails(filesetId, details);
					mListener.onDetailsFound(filesetId, details);
				}
			}
		}
	}

	private void onScanFinished()
	{
		if (!mIncomplete)
		{
			mSaved = true;
			mCache.put(mCountryCode, mResults);
		}
		mListener.onFinished(mResults.getSavedTime());
		mExecutor.shutdown();
	}

	/**
	 * Re-saves only after onScanFinished has cached the results, so timing ids that arrive late
	 * still reach the store.
	 */
	private void saveIfFinished()
	{
		if (mSaved)
		{
			mCache.put(mCountryCode, mResults);
		}
	}
}

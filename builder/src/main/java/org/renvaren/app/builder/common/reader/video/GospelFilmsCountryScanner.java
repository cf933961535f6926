package org.renvaren.app.builder.common.reader.video;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;
import org.renvaren.app.lib.common.video.GospelFilmLanguages;

/**
 * Scans one country for Gospel Films in the background and reports results to a
 * {@link Listener}.
 * <p>
 * Cached results from the {@link GospelFilmsCountryCache} are replayed if
 * present; otherwise the country is scanned on the
 * {@linkplain #THREAD_COUNT scanner threads} and a complete result is cached.
 * Listener callbacks are made on the scanner threads.
 */
class GospelFilmsCountryScanner
{
	/** Number of worker threads used to scan languages and films concurrently. */
	private static final int THREAD_COUNT = 6;

	private final GospelFilmsVideoManager mManager;
	private final GospelFilmsCountryCache mCache;
	private final Listener mListener;
	/**
	 * Shared across all language workers so a fileset that appears under several languages is
	 * queried only once.
	 */
	private final Set<String> mRequestedFilesetIds = ConcurrentHashMap.newKeySet();

	private ExecutorService mExecutor;
	private String mCountryCode;
	/**
	 * Only assigned when no cached result exists; replay never touches it.
	 */
	private GospelFilmsCountryResults mResults;
	/* Set when cancelled; lets in-flight workers stop quietly without
	   reporting progress or caching. */
	private volatile boolean mCancelled = false;
	/* Set if any language's films or any film's books could not be determined.  An incomplete
	   scan's results are still reported to the listener but never cached. */
	private volatile boolean mIncomplete = false;

	/**
	 * Creates a scanner.
	 *
	 * @param manager Video manager used to perform the scan.
	 * @param cache Cache consulted before scanning and updated after.
	 * @param listener Listener notified of scan progress.
	 */
	public GospelFilmsCountryScanner(GospelFilmsVideoManager manager, GospelFilmsCountryCache cache, Listener listener)
	{
		mManager = manager;
		// Per-film failures are expected while scanning many films, so don't
		// show a warning for each one.
		mManager.setShowWarnings(false);
		mCache = cache;
		mListener = listener;
	}

	/**
	 * Starts scanning the given country.  If a cached result exists it is
	 * replayed instead of being re-fetched from the network.
	 *
	 * @param countryCode Country code.
	 */
	public void start(String countryCode)
	{
		mCountryCode = countryCode;
		// Daemon threads so an in-flight scan never blocks the JVM from exiting.
		mExecutor = Executors.newFixedThreadPool(THREAD_COUNT, r -> {
			Thread t = new Thread(r, "FCBH films country scanner");
			t.setDaemon(true);
			return t;
		});
		mExecutor.submit(() -> {
			// The cache is read on a worker thread.
			GospelFilmsCountryResults cachedResults = mCache.get(countryCode);
			if (cachedResults != null)
				replay(cachedResults);
			else
			{
				mResults = new GospelFilmsCountryResults();
				scanCountry();
			}
		});
	}

	/** Cancels any in-progress scan.  The scan stops quietly and nothing is cached. */
	public void cancel()
	{
		mCancelled = true;
		if (mExecutor != null)
			mExecutor.shutdownNow();
	}

	/** Replays cached results to the listener (runs on the executor thread). */
	private void replay(GospelFilmsCountryResults results)
	{
		mListener.onLanguagesFound(results.getLanguageCount());
		// Synchronize so a concurrent scan can't modify the list mid-replay.
		synchronized (results.getLanguages())
		{
			for (GospelFilmsCountryResults.LanguageResult result : results.getLanguages())
				mListener.onFilmsFound(result.getLanguage(), result.getFilms());
		}
		for (Map.Entry<String, Set<String>> entry : results.getBookIds().entrySet())
			mListener.onBooksFound(entry.getKey(), entry.getValue());
		// Reported as fully scanned (count of count) so the listener reaches the same final state
		// as a live scan.
		mListener.onLanguageScanned(results.getLanguageCount(), results.getLanguageCount());
		mListener.onFinished(results.getSavedTime());
		// shutdown, not shutdownNow: replay runs on the pool's only active task, so nothing else
		// is waiting.
		mExecutor.shutdown();
	}

	/** Fetches the languages for the country, then scans each one's films and books. */
	private void scanCountry()
	{
		GospelFilmLanguages languages = mManager.fetchLanguagesForCountry(mCountryCode);
		// Checked after the network call because a cancel may arrive while it blocks; no callback
		// is made once cancelled.
		if (mCancelled)
			return;
		if (languages == null)
		{
			mListener.onLanguagesFailed();
			return;
		}
		final int languageCount = languages.size();
		mResults.setLanguageCount(languageCount);
		mListener.onLanguagesFound(languageCount);
		// With no languages no worker would ever reach scanned == languageCount, so finishing must
		// happen here.
		if (languageCount == 0)
		{
			onScanFinished();
			return;
		}
		final AtomicInteger scannedCount = new AtomicInteger(0);
		try
		{
			for (GospelFilmLanguage language : languages)
			{
				mExecutor.submit(() -> {
					scanLanguage(language, scannedCount, languageCount);
				});
			}
		}
		catch (RejectedExecutionException e)
		{
			// The executor was shut down by a cancellation that raced with the
			// submission loop.  Nothing more to do.
		}
	}

	/** Scans one language's films and books, then counts it as scanned. */
	private void scanLanguage(GospelFilmLanguage language, AtomicInteger scannedCount, int languageCount)
	{
		try
		{
			if (mCancelled)
				return;
			List<GospelFilm> films = mManager.getFilmsForLanguage(language);
			if (mCancelled || films.isEmpty())
				return;
			// Languages with no films are not recorded, but the finally block still counts them as
			// scanned.
			mResults.addLanguage(language, films);
			mListener.onFilmsFound(language, films);
			scanFilms(films);
		}
		catch (Exception e)
		{
			mIncomplete = true;
			e.printStackTrace();
		}
		finally
		{
			// Count every language scanned (whether or not it yielded films) so
			// the scan can reach its finished state.
			int scanned = scannedCount.incrementAndGet();
			if (!mCancelled)
			{
				mListener.onLanguageScanned(scanned, languageCount);
				if (scanned == languageCount)
					onScanFinished();
			}
		}
	}

	/** Determines the book IDs available for each distinct film in a language's films. */
	private void scanFilms(List<GospelFilm> films)
	{
		for (GospelFilm film : films)
		{
			String filesetId = film.getFilesetId();
			// add returns false for a fileset already claimed by another worker, so each fileset
			// is fetched once per scan.
			if ((mCancelled) || (!mRequestedFilesetIds.add(filesetId)))
				continue;
			Set<String> bookIds = mManager.getAvailableBookIdsForFilm(film);
			// An empty result means the books for this fileset couldn't be
			// determined, so the scan is not complete enough to cache.
			if (bookIds.isEmpty())
				mIncomplete = true;
			if (mCancelled)
				return;
			// Empty sets are stored and reported too; only caching is blocked by mIncomplete.
			mResults.setBookIds(filesetId, bookIds);
			mListener.onBooksFound(filesetId, bookIds);
		}
	}

	/** Caches a complete result, notifies the listener, and shuts down the executor. */
	private void onScanFinished()
	{
		// Any fileset whose books came back empty prevents caching, so the next start scans again.
		if (!mIncomplete)
			mCache.put(mCountryCode, mResults);
		mListener.onFinished(mResults.getSavedTime());
		mExecutor.shutdown();
	}

	/** Receives scan progress from the scanner threads. */
	public interface Listener
	{
		/** The number of languages found (sent once at the start, or the cached count). */
		public void onLanguagesFound(int languageCount);
		/** The language list could not be fetched. */
		public void onLanguagesFailed();
		/** Films available in a language. */
		public void onFilmsFound(GospelFilmLanguage language, List<GospelFilm> films);
		/** Books available for a film fileset. */
		public void onBooksFound(String filesetId, Set<String> bookIds);
		/** Reports scan progress. */
		public void onLanguageScanned(int scannedCount, int languageCount);
		/** The scan has completed (or replayed cached results). */
		public void onFinished(long listTime);
	}
}

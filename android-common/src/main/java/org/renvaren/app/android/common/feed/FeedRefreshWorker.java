/*
 * Refreshes every configured feed in the background, no more than once per three hours, with the
 * last refresh time kept in shared preferences. startWork checks the interval and the app
 * definition, starts readFeed for each feed, and returns mResult at once for the listeners to
 * complete later. The time is stored and success reported only when every feed succeeded or was
 * unchanged. A single failure ends the work as retry, and later callbacks change nothing because
 * finish sets the result at most once.
 */
package org.renvaren.app.android.common.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.feed.Feeds;

/**
 * Background worker to refresh the app's feeds.
 * Skips the refresh if the last successful refresh was too recent.
 */
public class FeedRefreshWorker extends ListenableWorker {
    private static final String LOG_TAG = "AB-FeedRefreshWorker";
    private static final String PREFS_NAME = "feed_refresh";
    private static final String KEY_LAST_REFRESH = "last_refresh_ms";
    /**
     * Example: a refresh stored two hours ago is under three hours, so the run is skipped; with
     * nothing stored, the default 0 always passes.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);

    private final SettableFuture<Result> mResult = SettableFuture.create();
    /**
     * Guards finish so only the first outcome (success, retry or failure) reaches mResult, even
     * when listeners call it from other threads.
     */
    private final AtomicBoolean mCompleted = new AtomicBoolean(false);

    /**
     * Constructs the worker.
     * @param context application context
     * @param workerParams parameters for this worker
     */
    public FeedRefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Context context = getApplicationContext();
        CommonBaseApplication application = (CommonBaseApplication) context;
        Log.i(LOG_TAG, "Refreshing feeds...");
        if (!shouldRefresh(context)) {
            Log.i(LOG_TAG, "Skipping refresh: last refresh too recent");
            return finish(Result.success());
        }

        CommonDataManager dataManager = application.getDataManager();
        AppDefinition app = application.getAppDefinition();
        // Loading is tried only when the definition is not already loaded; if it fails, the work
        // is retried without touching any feed.
        if (!app.isLoaded() && !dataManager.loadAppDefinition()) {
            Log.i(LOG_TAG, "Unable to load app definition; retrying");
            return finish(Result.retry());
        }

        FileManager fileManager = dataManager.getFileManager();
        FeedDataManager feedDataManager = new FeedDataManager(app, fileManager);
        Feeds feeds = app.getFeeds();
        if (feeds == null || feeds.isEmpty()) {
            Log.i(LOG_TAG, "No feeds configured");
            return finish(Result.success());
        }

        Log.i(LOG_TAG, "Refreshing feeds: count=" + feeds.size());
        // Starts at the feed count; with three feeds it goes 3, 2, 1, 0, and only the completion
        // that reaches zero finishes the work.
        AtomicInteger remaining = new AtomicInteger(feeds.size());
        for (Feed feed : feeds) {
            Log.i(LOG_TAG, "Refreshing feed: " + feed.getId());
            // Checked before each request; feeds already requested keep running, and finish
            // ignores their later callbacks.
            if (isStopped()) {
                Log.i(LOG_TAG, "Work stopped; aborting");
                return finish(Result.failure());
            }
            feedDataManager.readFeed(feed, new FeedListener() {
                @Override
                public void onSuccess(Feed feed, String xmlStr) {
                    Log.i(LOG_TAG, "Feed refreshed: " + feed.getId());
                    done();
                }

                @Override
                public void onNotModified(Feed feed) {
                    Log.i(LOG_TAG, "Feed not modified: " + feed.getId());
                    done();
                }

                @Override
                public void onFailure(Feed feed, String errorMessage) {
                    Log.i(LOG_TAG, "Feed refresh failed: " + feed.getId() + " error=" + errorMessage);
                    // Does not decrement remaining, so the counter cannot reach zero and
                    // markRefreshed does not run; the next run is not throttled.
                    finish(Result.retry());
                }

                private void done() {
                    if (remaining.decrementAndGet() == 0) {
                        Log.i(LOG_TAG, "All feeds processed");
                        markRefreshed(context);
                        finish(Result.success());
                    }
                }
            });
        }

        return mResult;
    }

    private ListenableFuture<Result> finish(Result result) {
        if (mCompleted.compareAndSet(false, true)) {
            mResult.set(result);
        }
        return mResult;
    }

    private boolean shouldRefresh(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long last = prefs.getLong(KEY_LAST_REFRESH, 0);
        // A clock set back before the stored time gives a negative difference, so refreshes are
        // skipped until the clock passes that time plus three hours.
        return System.currentTimeMillis() - last >= MIN_REFRESH_INTERVAL_MS;
    }

    private void markRefreshed(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_REFRESH, System.currentTimeMillis())
                .apply();
    }
}

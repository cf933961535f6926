/*
 * Runs as a WorkManager job. It rebuilds a screen-view analytics event from the job's input data,
 * passes it to the application's analytics manager, and then reports success.
 */
package org.renvaren.app.android.scripture.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.lib.common.analytics.AnalyticsEventBase;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;

/**
 * Logs the screen view that BaseActivity.trackScreenView queued once its delay has passed.
 * The input data holds the screen name and the book collection, book, chapter and DAM id.
 */
public class TrackScreenWorker extends Worker {
    /**
     * These are the keys copied as event attributes, including the book abbreviation. A key that
     * is absent from the input data is skipped, so a screen with no book gets only its name.
     */
    private static final String[] ATTRIBUTE_KEYS = {
        AnalyticsEventBase.KEY_BOOK_COLLECTION, AnalyticsEventBase.KEY_BOOK_ID,
        AnalyticsEventBase.KEY_BOOK_ABBREV, AnalyticsEventBase.KEY_CHAPTER, AnalyticsEventBase.KEY_DAMID
    };

    public TrackScreenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        AnalyticsEventScreenView event = new AnalyticsEventScreenView()
            .withScreenName(data.getString(AnalyticsEventScreenView.KEY_SCREEN_NAME));
        for (String key : ATTRIBUTE_KEYS) {
            String value = data.getString(key);
            if (value != null) {
                event.withAttribute(key, value);
            }
        }
        // This cast only works while the application class is a ReaderApplication. Any other class
        // makes it throw ClassCastException.
        ReaderApplication application = (ReaderApplication) getApplicationContext();
        application.getAnalyticsManager().trackScreenView(event);
        // Success is reported after tracking, so WorkManager does not run the job again.
        return Result.success();
    }
}

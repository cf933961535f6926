package org.renvaren.app.android.common;

import android.content.Context;

import java.util.HashMap;

import org.renvaren.app.lib.common.analytics.AnalyticsListenerCommon;
import org.renvaren.app.lib.common.analytics.AnalyticsManagerCommon;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AnalyticsProvider;

/**
 * The {@link AnalyticsManager} will manage the analytics within the the app.
 * When initialised with the {@link Analytics}, the {@link AnalyticsListener}
 * objects will be enabled for the {@link AnalyticsProvider}'s within that
 * {@link Analytics}.
 */
public class AnalyticsManager extends AnalyticsManagerCommon {

	private Analytics mAnalytics;
	/**
	 * Keyed by listener class, so a second provider yielding a listener of the same class is
	 * skipped.
	 */
	private final HashMap<Class<?>, AnalyticsListenerCommon> mListeners = new HashMap<>();

	public AnalyticsManager(Context context) {

	}

	/**
	 * Initialise the desired analytics providers that will be tracking the
	 * analytics for the various events necessary to track.
	 *
	 * @param aAnalytics The Analytics
	 * @param application The application
	 */
	public void initialise(Analytics aAnalytics, CommonBaseApplication application) {
		// Stored even when null or disabled; hasAnalytics then reports on the stored value only.
		mAnalytics = aAnalytics;
		if (mAnalytics != null && mAnalytics.isEnabled()) {
			for (AnalyticsProvider aProvider : mAnalytics.getProviders()) {
				AnalyticsListener listener = application.getAnalyticsListener(aProvider);
				// Providers for which the application returns no listener are ignored.
				if (listener != null && !mListeners.containsKey(listener.getClass())) {
					listener.onInitialise(aProvider);
					mListeners.put(listener.getClass(), listener);
				}
			}
		}
	}

	public Iterable<AnalyticsListenerCommon> getListeners() {
		return mListeners.values();
	}

	public Analytics getAnalytics() {
		return mAnalytics;
	}

	public boolean hasAnalytics() {
		return mAnalytics != null;
	}

}

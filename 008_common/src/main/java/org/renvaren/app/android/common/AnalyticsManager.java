/*
 * Keeps the analytics configuration and one listener per listener class, built from the
 * configuration's providers. initialise stores the configuration and, if it is present and
 * enabled, asks the application for each provider's listener, skipping nulls, and initialises and
 * registers each new class once; getListeners then exposes them.
 */
package org.renvaren.app.android.common;

import android.content.Context;

import java.util.HashMap;

import org.renvaren.app.lib.common.analytics.AnalyticsListenerCommon;
import org.renvaren.app.lib.common.analytics.AnalyticsManagerCommon;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AnalyticsProvider;

public class AnalyticsManager extends AnalyticsManagerCommon {
	private Analytics mAnalytics;
	/**
	 * Keyed by listener class, so if two providers return listeners of the same class, only the
	 * first is initialised and kept.
	 */
	private final HashMap<Class<?>, AnalyticsListenerCommon> mListeners = new HashMap<>();

	public AnalyticsManager(Context context) {
	}

	public void initialise(Analytics analytics, CommonBaseApplication application) {
		mAnalytics = analytics;
		if(mAnalytics != null && mAnalytics.isEnabled()) {
			for (AnalyticsProvider provider : mAnalytics.getProviders()) {
				AnalyticsListener listener = application.getAnalyticsListener(provider);
				if(listener == null) {
					continue;
				}
				if(!mListeners.containsKey(listener.getClass())) {
					listener.onInitialise(provider);
					mListeners.put(listener.getClass(), listener);
				}
			}
		}
	}

	public Iterable<AnalyticsListenerCommon> getListeners() {
		// Returns the map's live values view, so later initialise calls show up in it.
		return mListeners.values();
	}

	public Analytics getAnalytics() {
		return mAnalytics;
	}

	public boolean hasAnalytics() {
		return mAnalytics != null;
	}
}

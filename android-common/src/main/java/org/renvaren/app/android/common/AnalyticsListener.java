/*
 * Adds a log tag to the common analytics listener, plus a callback that AnalyticsManager invokes
 * with a provider before registering the listener.
 */
package org.renvaren.app.android.common;

import org.renvaren.app.lib.common.analytics.AnalyticsListenerCommon;
import org.renvaren.app.lib.common.config.AnalyticsProvider;

public interface AnalyticsListener extends AnalyticsListenerCommon {
	public static final String LOG_TAG_ANALYTICS = "AB-Analytics";

	public void onInitialise(AnalyticsProvider aProvider);
}

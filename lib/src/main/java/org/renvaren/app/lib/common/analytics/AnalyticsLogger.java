/*
 * Sink for analytics text messages, such as the digest's session duration lines.
 */
package org.renvaren.app.lib.common.analytics;

public interface AnalyticsLogger {
  void logAnalytics(String message);
}

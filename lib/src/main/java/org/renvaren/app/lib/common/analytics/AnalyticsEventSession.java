/*
 * Session event with duration, start and end keys; it inherits the base event name ab_base.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventSession extends AnalyticsEventBase {
  public static final String KEY_SESSION_DURATION = "sessionDuration";
  public static final String KEY_SESSION_START = "sessionStart";
  public static final String KEY_SESSION_END = "sessionEnd";
}

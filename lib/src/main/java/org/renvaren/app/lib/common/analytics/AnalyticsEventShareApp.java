/*
 * App share event; the digest counts it only when the share type attribute is present.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareApp extends AnalyticsEventBase {
  public static final String KEY_SHARE_TYPE = "shareType";
  public static final String KEY_SHARE_APP_NAME = "shareAppName";
  public static final String KEY_SHARE_APP_VERSION = "shareAppVersion";

  @Override
  public String getEventName() {
    return "ab_share_app";
  }
}

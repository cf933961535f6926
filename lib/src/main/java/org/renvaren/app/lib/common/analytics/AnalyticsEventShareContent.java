/*
 * Content share event named ab_share_content, with a content type attribute key.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareContent extends AnalyticsEventBase {
  public static final String KEY_CONTENT_TYPE = "contentType";

  @Override
  public String getEventName() {
    return "ab_share_content";
  }
}

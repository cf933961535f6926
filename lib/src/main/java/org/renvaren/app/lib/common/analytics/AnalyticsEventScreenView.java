/*
 * Screen view event whose screen name is kept in its own field, set directly or by the chainable
 * withScreenName, apart from the attribute map.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventScreenView extends AnalyticsEventBase {
  public static final String KEY_SCREEN_NAME = "screenName";
  private String mScreenName;

  @Override
  public String getEventName() {
    return "ab_screen_view";
  }

  public String getScreenName() {
    return mScreenName;
  }

  public void setScreenName(String screenName) {
    mScreenName = screenName;
  }

  public AnalyticsEventScreenView withScreenName(String screenName) {
    setScreenName(screenName);
    return this;
  }
}

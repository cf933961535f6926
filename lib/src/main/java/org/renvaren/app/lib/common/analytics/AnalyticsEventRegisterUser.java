/*
 * User registration event; the digest keeps its user id attribute, and the last registration wins.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventRegisterUser extends AnalyticsEventBase {
  public static final String KEY_REG_USER_ID = "regUserId";
  public static final String KEY_REG_USER_APP_NAME = "regUserAppName";
  public static final String KEY_REG_USER_APP_VERSION = "regUserAppVersion";

  @Override
  public String getEventName() {
    return "ab_reg_user";
  }
}

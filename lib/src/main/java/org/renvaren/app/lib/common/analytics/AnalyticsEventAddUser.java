/*
 * Event for adding a user, reported as ab_add_user, with attribute keys for admin id, app name and
 * app version.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAddUser extends AnalyticsEventBase {
  public static final String KEY_ADD_USER_ADMIN_ID = "addUserAdminId";
  public static final String KEY_ADD_USER_APP_NAME = "addUserAppName";
  public static final String KEY_ADD_USER_APP_VERSION = "addUserAppVersion";

  @Override
  public String getEventName() {
    return "ab_add_user";
  }
}

/*
 * Marker event for the first launch; it defines no keys.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventFirstRun extends AnalyticsEventBase {
  @Override
  public String getEventName() {
    return "ab_first_run";
  }
}

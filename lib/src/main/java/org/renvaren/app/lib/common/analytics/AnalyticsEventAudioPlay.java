/*
 * Audio play event whose access attribute marks server or local playback.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioPlay extends AnalyticsEventBase {
  public static final String KEY_ACCESS = "access";
  @Override
  public String getEventName() {
    return "ab_audio_play";
  }
}

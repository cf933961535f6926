/*
 * Event for a finished stretch of playback; the digest reads its duration metric as seconds and
 * its start and end attributes.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioDuration extends AnalyticsEventBase {
  public static final String KEY_PLAY_DURATION = "playDuration";
  public static final String KEY_PLAY_START = "playStart";
  public static final String KEY_PLAY_END = "playEnd";
  @Override
  public String getEventName() {
    return "ab_audio_duration";
  }
}

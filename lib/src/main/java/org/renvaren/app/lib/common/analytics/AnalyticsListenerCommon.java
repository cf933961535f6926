/*
 * Receiver for each kind of tracked event, for global attributes and for session pause and resume.
 * The manager calls these on every listener it returns while analytics is enabled.
 */
package org.renvaren.app.lib.common.analytics;

public interface AnalyticsListenerCommon {
  void setGlobalAttribute(String name, String value);
  void onScreenView(AnalyticsEventScreenView event);
  void onAudioPlay(AnalyticsEventAudioPlay event);
  void onAudioDuration(AnalyticsEventAudioDuration event);
  void onShareApp(AnalyticsEventShareApp event);
  void onShareContent(AnalyticsEventShareContent event);
  void onAddUser(AnalyticsEventAddUser event);
  void onRegisterUser(AnalyticsEventRegisterUser event);
  void onSessionPause();
  void onSessionResume();
}

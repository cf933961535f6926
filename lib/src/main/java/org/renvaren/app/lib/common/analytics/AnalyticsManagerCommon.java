/*
 * Fans tracking calls out to listeners supplied by a subclass, which also provides the analytics
 * configuration. Each public method first checks whether analytics is enabled, then hands the same
 * event object to every listener from getListeners in iteration order. When disabled, the call
 * does nothing. The check runs on every call, so a change in configuration takes effect at the
 * next call.
 */
package org.renvaren.app.lib.common.analytics;

import org.renvaren.app.lib.common.config.Analytics;

public abstract class AnalyticsManagerCommon {
  public abstract Iterable<AnalyticsListenerCommon> getListeners();
  protected abstract Analytics getAnalytics();
  protected abstract boolean hasAnalytics();

  /**
   * Global attributes are forwarded only while enabled; values set while disabled are not stored
   * or replayed later.
   */
  public void setGlobalAttribute(String name, String value) {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.setGlobalAttribute(name, value);
      }
    }
  }

  public void trackScreenView(AnalyticsEventScreenView event) {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onScreenView(event);
      }
    }
  }

  public void trackAudioPlay(AnalyticsEventAudioPlay event) {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onAudioPlay(event);
      }
    }
  }

  public void trackAudioDuration(AnalyticsEventAudioDuration event) {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onAudioDuration(event);
      }
    }
  }

  public void trackShareApp(AnalyticsEventShareApp event) {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onShareApp(event);
      }
    }
  }

  public void trackShareContent(AnalyticsEventShareContent event) {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onShareContent(event);
      }
    }
  }

  public void trackAddUser(AnalyticsEventAddUser event) {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onAddUser(event);
      }
    }
  }

  public void trackRegisterUser(AnalyticsEventRegisterUser event) {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onRegisterUser(event);
      }
    }
  }

  /**
   * Pause and resume carry no event object; listeners get only the notification.
   */
  public void pauseSession() {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onSessionPause();
      }
    }
  }

  public void resumeSession() {
    if (isEnabled()) {
      for (AnalyticsListenerCommon listener : getListeners()) {
        listener.onSessionResume();
      }
    }
  }

  /**
   * hasAnalytics is tested first, so getAnalytics is called only when it reports true; both must
   * hold for tracking to run.
   */
  private boolean isEnabled() {
    return hasAnalytics() && getAnalytics().isEnabled();
  }
}

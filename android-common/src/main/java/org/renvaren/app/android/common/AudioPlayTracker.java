/*
 * Measures audio playback for analytics. start stamps the start time and sends a play event
 * through the AnalyticsManager. stop, which onPause, onStop and onRelease all reach, turns the
 * elapsed time into whole seconds, clears the start time, and sends a duration event only when
 * that figure is above zero. The with-methods swap in the event objects and return this, so they
 * chain before start.
 */
package org.renvaren.app.android.common;

import java.util.Calendar;

import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;

public class AudioPlayTracker {

	private AnalyticsEventAudioPlay mAudioPlayEvent = new AnalyticsEventAudioPlay();
	private AnalyticsEventAudioDuration mAudioDurationEvent = new AnalyticsEventAudioDuration();
	private AnalyticsManager mAnalytics;
	/**
	 * Zero means no play is in progress; stop checks this to skip the duration event.
	 */
	private long mPlayStartTime = 0;

	public AudioPlayTracker(AnalyticsManager aAnalyticsManager) {
		mAnalytics = aAnalyticsManager;
	}

	public AudioPlayTracker withAudioPlayEvent(AnalyticsEventAudioPlay aAudioPlayEvent) {
		mAudioPlayEvent = aAudioPlayEvent;
		return this;
	}

	public AudioPlayTracker withAudioDurationEvent(AnalyticsEventAudioDuration aAudioDurationEvent) {
		mAudioDurationEvent = aAudioDurationEvent;
		return this;
	}

	public void start() {
		mPlayStartTime = Calendar.getInstance().getTimeInMillis();
		trackAudioPlay();
	}

	private void trackAudioPlay() {
		mAnalytics.trackAudioPlay(mAudioPlayEvent);
	}

	public void stop() {
		long stopTime = Calendar.getInstance().getTimeInMillis();
		// Copied before the reset below so that the duration event still carries the real start
		// timestamp.
		long startTime = mPlayStartTime;
		// Round to the nearest 1s second to overcome the rounding errors within the duration
		int duration = mPlayStartTime == 0 ? (int)mPlayStartTime : (int) ((stopTime - mPlayStartTime + 500) / 1000); //Round to nearest second
		// Resetting here means a second stop (for example onPause followed by onStop) reports a
		// duration of 0 and sends nothing.
		mPlayStartTime = 0;
		// Example: 1,499 ms gives (1499+500)/1000 = 1, while 499 ms gives 0, so plays shorter than
		// half a second are never reported.
		if (duration > 0) {
			trackAudioDuration(duration, startTime, stopTime);
		}
	}

	public void onStart() {
		start();
	}

	public void onPause() {
		stop();
	}

	public void onStop() {
		stop();
	}

	public void onRelease() {
		stop();
	}

	private void trackAudioDuration(int aDurationInSeconds, long aPlayStartTime, long aPlayEndTime) {
		// Start and end are written as epoch-millisecond strings on the stored duration event
		// before it is sent.
		mAudioDurationEvent.withMetric("playDuration", aDurationInSeconds)
				.withAttribute("playStart", Long.toString(aPlayStartTime))
				.withAttribute("playEnd", Long.toString(aPlayEndTime));
		mAnalytics.trackAudioDuration(mAudioDurationEvent);
	}

}

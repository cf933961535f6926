package org.renvaren.app.android.common.analytics.matomo;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.CustomDimension;
import org.matomo.sdk.extra.TrackHelper;
import org.renvaren.app.android.common.AnalyticsListener;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventBase;
import org.renvaren.app.lib.common.analytics.AnalyticsEventRegisterUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Forwards app analytics events to Matomo, mapping event attributes onto custom dimensions at
 * mDimensionStart plus a fixed offset. Registration, global attributes and session pause or resume
 * are not sent.
 */
public class MatomoAnalyticsListener implements AnalyticsListener
{
	private final Context mContext;
	private Tracker mTracker;
	private String mApiUrl;
	private String mSiteId;
	private TrackMe mPendingDimensions = new TrackMe();
	
	// Custom Dimension indices
	private static final int DIMENSION_BOOK_COLLECTION = 0;
	/**
	 * Each offset must stay unique, because two fields sharing an offset would write to the same
	 * Matomo dimension.
	 */
	private static final int DIMENSION_BOOK_ID = 1;
	private static final int DIMENSION_CHAPTER = 2;
	private static final int DIMENSION_VERSE = 3;
	private static final int DIMENSION_DAMID = 4;
	private static final int DIMENSION_ACCESS = 5;
	private static final int DIMENSION_SHARE_TYPE = 6;
	private static final int DIMENSION_SHARE_APP_NAME = 7;
	private static final int DIMENSION_SHARE_APP_VERSION = 8;
	private static final int DIMENSION_CONTENT_TYPE = 9;
	private static final int DIMENSION_ADD_USER_APP_NAME = 10;
	private static final int DIMENSION_ADD_USER_APP_VERSION = 11;
	private static final int DIMENSION_ADD_USER_ADMIN_ID = 12;
	
	// Custom Dimension starting index
	private int mDimensionStart;
	
	// Event category
	private static final String CATEGORY_APP = "app";

	
	/**
	 * Constructor
	 *
	 * @param context Android context
	 */
	public MatomoAnalyticsListener(Context context)
	{
		// Other listener methods reach mContext only through getTracker.
		super();
		mContext = context;
	}

	
	/**
	 * Get the Matomo tracker instance, creating it on first use
	 *
	 * @return Tracker
	 */
	public synchronized Tracker getTracker()
	{
		// The tracker is built once and reused. Changing mApiUrl or mSiteId later has no effect on
		// it. onInitialise must run before any other caller so these fields are set when the
		// tracker is built.
		if (mTracker == null)
		{
			// A site ID that does not parse as an integer becomes 0.
			mTracker = TrackerBuilder.createDefault(mApiUrl, StringUtils.parseToInt(mSiteId, 0)).build(Matomo.getInstance(mContext));
			
			Log.i("AB-Analytics", "matomo-analytics: Tracker created with API Url: " + mApiUrl + " and Site ID: " + mSiteId);
		}
		
		return mTracker;
	}
	
	
	/**
	 * Add custom dimensions to those carried by the next screen or event hit
	 *
	 * @param trackMe Custom dimensions to add
	 */
	private synchronized void addPendingDimensions(TrackMe trackMe)
	{
		mPendingDimensions.putAll(trackMe);
	}
	
	
	/**
	 * Take the pending custom dimensions for the hit being sent, starting an empty set for the next
	 *
	 * @return Pending custom dimensions
	 */
	private synchronized TrackMe takePendingDimensions()
	{
		TrackMe trackMe = mPendingDimensions;
		mPendingDimensions = new TrackMe();
		return trackMe;
	}
	

	// AnalyticsListener interface methods
	
	/**
	 * Configure the analytics provider
	 *
	 * @param analyticsProvider Analytics provider
	 */
	@Override
	public void onInitialise(AnalyticsProvider analyticsProvider)
	{
		// Get the API Url
		mApiUrl = analyticsProvider.getParameters().get("api-url");
		
		// Get the site ID
		mSiteId = analyticsProvider.getParameters().get("site-id");
		
		// Get the dimensions start index
		String dimensionStart = analyticsProvider.getParameters().get("dim-start");
		
		// The dimension offset shifts every index below onto the Matomo site's dimension
		// numbering. With "dim-start" of "1", book collection goes to dimension 1, verse to 4 and
		// add-user admin ID to 13. With "5", they go to 5, 8 and 17.
		if (StringUtils.isNotBlank(dimensionStart))
		{
			// A value that does not parse as an integer falls back to 1, the same as a blank or
			// missing value.
			mDimensionStart = StringUtils.parseToInt(dimensionStart, 1);
		}
		else
		{
			mDimensionStart = 1;
		}

		// Trace and initialise the Matomo tracker
		Log.i("AB-Analytics", String.format("matomo-analytics: onInitialise: API Url=%s, Site ID=%s", mApiUrl, mSiteId));
		
		// This is the first call that builds the tracker, so the URL and site ID read above are
		// the ones it keeps.
		Tracker tracker = getTracker();
		
		// Each initialisation starts a fresh Matomo session, even when the tracker already
		// existed.
		tracker.startNewSession();
	}
	
	
	/**
	 * Accepted to satisfy the interface and ignored.
	 */
	@Override
	public void setGlobalAttribute(String name, String value)
	{
		// Global attributes are not used
	}
	
	
	/**
	 * Apply base custom dimensions common to most analytics events
	 *
	 * @param tracker Internal Matomo tracker instance
	 * @param analyticsEventBase Base analytics event
	 */
	private void applyBaseCustomDimensions(Tracker tracker, AnalyticsEventBase analyticsEventBase)
	{
		// Only these four keys are read, even though the event may carry other attributes.
		Map<String, String> attributes = analyticsEventBase.getAttributes();
		
		// The dimensions below are set on their own TrackMe and kept for the screen or event hit
		// that the caller sends next.
		TrackMe trackMe = new TrackMe();
		
		// Set base custom dimensions from event attributes
		String bookCollection = attributes.get("bookCol");
		// Blank or missing attributes are skipped, so their dimension is left unset rather than
		// sent empty.
		if (StringUtils.isNotBlank(bookCollection))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_BOOK_COLLECTION, bookCollection);
		}
		
		String bookId = attributes.get("bookId");
		if (StringUtils.isNotBlank(bookId))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_BOOK_ID, bookId);
		}
		
		String chapter = attributes.get("chapter");
		if (StringUtils.isNotBlank(chapter))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_CHAPTER, chapter);
		}
		
		String verse = attributes.get("verse");
		if (StringUtils.isNotBlank(verse))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_VERSE, verse);
		}
		
		addPendingDimensions(trackMe);
	}
	
	
	/**
	 * Apply audio-specific custom dimensions
	 *
	 * @param tracker Internal Matomo tracker instance
	 * @param attributes Event attributes
	 */
	private void applyAudioDimensions(Tracker tracker, Map<String, String> attributes)
	{
		// The audio dimensions use offsets 4 and 5 and are sent the same way as the base
		// dimensions.
		TrackMe trackMe = new TrackMe();
		
		String damId = attributes.get("damId");
		if (StringUtils.isNotBlank(damId))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_DAMID, damId);
		}
		
		String access = attributes.get("access");
		if (StringUtils.isNotBlank(access))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_ACCESS, access);
		}
		
		addPendingDimensions(trackMe);
	}
	
	
	/**
	 * Apply share app custom dimensions
	 *
	 * @param tracker Internal Matomo tracker instance
	 * @param attributes Event attributes
	 */
	private void applyShareDimensions(Tracker tracker, Map<String, String> attributes)
	{
		// Uses offsets 6 to 8. An unset attribute is skipped, so the other share dimensions are
		// still sent.
		TrackMe trackMe = new TrackMe();
		
		String shareType = attributes.get("shareType");
		if (StringUtils.isNotBlank(shareType))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_SHARE_TYPE, shareType);
		}
		
		String shareAppName = attributes.get("shareAppName");
		if (StringUtils.isNotBlank(shareAppName))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_SHARE_APP_NAME, shareAppName);
		}
		
		String shareAppVersion = attributes.get("shareAppVersion");
		if (StringUtils.isNotBlank(shareAppVersion))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_SHARE_APP_VERSION, shareAppVersion);
		}
		
		addPendingDimensions(trackMe);
	}
	
	
	/**
	 * Apply share content custom dimensions
	 *
	 * @param tracker Internal Matomo tracker instance
	 * @param attributes Event attributes
	 */
	private void applyContentTypeDimension(Tracker tracker, Map<String, String> attributes)
	{
		// Uses offset 9 only.
		TrackMe trackMe = new TrackMe();
		
		String contentType = attributes.get("contentType");
		if (StringUtils.isNotBlank(contentType))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_CONTENT_TYPE, contentType);
		}
		
		addPendingDimensions(trackMe);
	}
	
	
	/**
	 * Apply add user custom dimensions
	 *
	 * @param tracker Internal Matomo tracker instance
	 * @param attributes Event attributes
	 */
	private void applyAddUserDimensions(Tracker tracker, Map<String, String> attributes)
	{
		// Uses offsets 10 to 12.
		TrackMe trackMe = new TrackMe();
		
		String addUserAppName = attributes.get("addUserAppName");
		if (StringUtils.isNotBlank(addUserAppName))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_ADD_USER_APP_NAME, addUserAppName);
		}
		
		String addUserAppVersion = attributes.get("addUserAppVersion");
		if (StringUtils.isNotBlank(addUserAppVersion))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_ADD_USER_APP_VERSION, addUserAppVersion);
		}
		
		String addUserAdminId = attributes.get("addUserAdminId");
		if (StringUtils.isNotBlank(addUserAdminId))
		{
			CustomDimension.setDimension(trackMe, mDimensionStart + DIMENSION_ADD_USER_ADMIN_ID, addUserAdminId);
		}
		
		addPendingDimensions(trackMe);
	}
	
	
	/**
	 * Log a screen view
	 *
	 * @param screenEvent Screen view event
	 */
	@Override
	public void onScreenView(AnalyticsEventScreenView screenEvent)
	{
		// Every event handler calls getTracker here, so the tracker is built on first use even if
		// onInitialise has not yet run.
		Tracker tracker = getTracker();
		
		String screenName = screenEvent.getScreenName();
		
		// Apply base custom dimensions from event attributes
		applyBaseCustomDimensions(tracker, screenEvent);
		
		// Track screen view
		TrackHelper.track(takePendingDimensions()).screen(screenName).with(tracker);
		
		// The attributes read here are only for the log line. The dimensions were already taken
		// from the event inside applyBaseCustomDimensions.
		Map<String, String> attributes = screenEvent.getAttributes();
		
		// Missing attributes appear as "null" in the log, since String.format prints null
		// arguments that way.
		Log.i("AB-Analytics", String.format("matomo-analytics: Screen View: %s (bookCol=%s, bookId=%s, chapter=%s, verse=%s)",
				screenName,
				attributes.get("bookCol"),
				attributes.get("bookId"),
				attributes.get("chapter"),
				attributes.get("verse")));
	}

	
	/**
	 * Log a user registration
	 *
	 * @param registerUserEvent Register user event
	 */
	@Override
	public void onRegisterUser(AnalyticsEventRegisterUser registerUserEvent)
	{
		// User registration is not tracked
	}

	
	/**
	 * Log audio play initiation
	 *
	 * @param audioPlayEvent Audio play event
	 */
	@Override
	public void onAudioPlay(AnalyticsEventAudioPlay audioPlayEvent)
	{
		// The base dimensions are applied before the audio dimensions, and both before the event
		// hit. Audio play and duration events share this order.
		Tracker tracker = getTracker();
		
		Map<String, String> attributes = audioPlayEvent.getAttributes();
		
		// Apply base custom dimensions from event attributes
		applyBaseCustomDimensions(tracker, audioPlayEvent);
		
		// Apply audio-specific custom dimensions
		applyAudioDimensions(tracker, attributes);
		
		// Track audio play event
		TrackHelper.track(takePendingDimensions()).event(CATEGORY_APP, audioPlayEvent.getEventName()).with(tracker);
		
		Log.i("AB-Analytics", String.format("matomo-analytics: Audio Play (access=%s, damId=%s, bookCol=%s, bookId=%s, chapter=%s, verse=%s)",
				attributes.get("access"),
				attributes.get("damId"),
				attributes.get("bookCol"),
				attributes.get("bookId"),
				attributes.get("chapter"),
				attributes.get("verse")));
	}
	
	
	/**
	 * Log audio playback duration
	 *
	 * @param audioDurationEvent Audio duration event
	 */
	@Override
	public void onAudioDuration(AnalyticsEventAudioDuration audioDurationEvent)
	{
		Tracker tracker = getTracker();
		
		Map<String, String> attributes = audioDurationEvent.getAttributes();
		// The duration metric is only logged below. It is not sent to Matomo as a dimension or
		// event value.
		Map<String, Integer> metrics = audioDurationEvent.getMetrics();
		
		// Apply base custom dimensions from event attributes
		applyBaseCustomDimensions(tracker, audioDurationEvent);
		
		// Apply audio-specific custom dimensions
		applyAudioDimensions(tracker, attributes);
		
		// Track audio duration event
		TrackHelper.track(takePendingDimensions()).event(CATEGORY_APP, audioDurationEvent.getEventName()).with(tracker);
		
		Integer playDuration = metrics.get("playDuration");
		
		// %d accepts a null Integer and prints "null", so a missing playDuration does not throw
		// here.
		Log.i("AB-Analytics", String.format("matomo-analytics: Audio Duration (duration=%d, damId=%s, bookCol=%s, bookId=%s, chapter=%s, verse=%s)",
				playDuration,
				attributes.get("damId"),
				attributes.get("bookCol"),
				attributes.get("bookId"),
				attributes.get("chapter"),
				attributes.get("verse")));
	}

	
	/**
	 * Log share app event
	 *
	 * @param shareAppEvent Share app event
	 */
	@Override
	public void onShareApp(AnalyticsEventShareApp shareAppEvent)
	{
		// Share events reuse the "app" category, and only the event name tells them apart in
		// Matomo.
		Tracker tracker = getTracker();
		
		Map<String, String> attributes = shareAppEvent.getAttributes();
		
		// Apply base custom dimensions from event attributes
		applyBaseCustomDimensions(tracker, shareAppEvent);
		
		// Apply share-specific custom dimensions
		applyShareDimensions(tracker, attributes);
		
		// Track share event
		TrackHelper.track(takePendingDimensions()).event(CATEGORY_APP, shareAppEvent.getEventName()).with(tracker);
		
		Log.i("AB-Analytics", String.format("matomo-analytics: Share App (type=%s, appName=%s, appVersion=%s, bookCol=%s, bookId=%s, chapter=%s, verse=%s)",
				attributes.get("shareType"),
				attributes.get("shareAppName"),
				attributes.get("shareAppVersion"),
				attributes.get("bookCol"),
				attributes.get("bookId"),
				attributes.get("chapter"),
				attributes.get("verse")));
	}

	
	/**
	 * Log share content event
	 *
	 * @param shareContentEvent Share content event
	 */
	@Override
	public void onShareContent(AnalyticsEventShareContent shareContentEvent)
	{
		// Content shares send only the content type beyond the base dimensions, not the share app
		// dimensions.
		Tracker tracker = getTracker();
		
		Map<String, String> attributes = shareContentEvent.getAttributes();
		
		// Apply base custom dimensions from event attributes
		applyBaseCustomDimensions(tracker, shareContentEvent);
		
		// Apply content-specific custom dimensions
		applyContentTypeDimension(tracker, attributes);
		
		// Track share content event
		TrackHelper.track(takePendingDimensions()).event(CATEGORY_APP, shareContentEvent.getEventName()).with(tracker);
		
		Log.i("AB-Analytics", String.format("matomo-analytics: Share Content (contentType=%s, bookCol=%s, bookId=%s, chapter=%s, verse=%s)",
				attributes.get("contentType"),
				attributes.get("bookCol"),
				attributes.get("bookId"),
				attributes.get("chapter"),
				attributes.get("verse")));
	}

	
	/**
	 * Log add user event
	 *
	 * @param addUserEvent Add user event
	 */
	@Override
	public void onAddUser(AnalyticsEventAddUser addUserEvent)
	{
		// Add-user events carry their own app name and version dimensions, separate from the ones
		// used for share app events.
		Tracker tracker = getTracker();
		
		Map<String, String> attributes = addUserEvent.getAttributes();
		
		// Apply base custom dimensions from event attributes
		applyBaseCustomDimensions(tracker, addUserEvent);
		
		// Apply add user-specific custom dimensions
		applyAddUserDimensions(tracker, attributes);
		
		// Track add user event
		TrackHelper.track(takePendingDimensions()).event(CATEGORY_APP, addUserEvent.getEventName()).with(tracker);
		
		Log.i("AB-Analytics", String.format("matomo-analytics: Add User (appName=%s, appVersion=%s, adminId=%s, bookCol=%s, bookId=%s, chapter=%s, verse=%s)",
				attributes.get("addUserAppName"),
				attributes.get("addUserAppVersion"),
				attributes.get("addUserAdminId"),
				attributes.get("bookCol"),
				attributes.get("bookId"),
				attributes.get("chapter"),
				attributes.get("verse")));
	}
	
	
	/**
	 * Called when the session should be paused
	 */
	@Override
	public void onSessionPause()
	{
		// Only logs. The Matomo session is not paused.
		Log.i("AB-Analytics", "matomo-analytics: onSessionPause");
	}

	
	/**
	 * Called when the session should be resumed
	 */
	@Override
	public void onSessionResume()
	{
		// Only logs. No new session is started here; that happens only in onInitialise.
		Log.i("AB-Analytics", "matomo-analytics: resumeSession");
	}
}

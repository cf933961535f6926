/*
 * Folds a stream of analytics events into one summary and renders it as JSON. Callers pass events
 * one at a time to processEvent, which routes each by its runtime type to a handler. Handlers
 * update shared counters, per-recording entries keyed by DAM id and collection id, and lists of
 * per-session and per-play detail records. getJson then reads that accumulated state and writes
 * either a bare first-run flag or the full usage summary. Nothing is reset between calls, so each
 * instance covers a single reporting period.
 */
package org.renvaren.app.lib.common.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDigest {
  public static final String DIGEST_FORMAT = "f1";
  private static final long ONE_MINUTE_IN_MILLIS = 60000;

  private static final String ID_UNKNOWN = "unknown";

  // These values are used for all events:
  private final int mPeriodMinutes;
  /**
   * Counts events that fed the digest. Events that a handler ignores for lack of their key metric
   * or attribute are not counted, and merged sessions count once.
   */
  private int mEventCount = 0;

  // These values are used only for first run:
  private boolean mFirstRun = false;

  // These values are used only for regular use
  private final HashMap<String,AnalyticsDigestEntry> mDigestEntries;
  private final ArrayList<JSONObject> mSessionDetails;
  private final ArrayList<JSONObject> mPlayDetails;
  private AnalyticsLogger mLogger = null;
  private int mShares;
  private int mSessions;
  private int mSessionMinutes;
  /**
   * End time of the previous counted session, used to merge a session that starts less than a
   * minute later; it stays null until the first session is counted.
   */
  private Date mLastSessionEnd;

  /**
   * periodMinutes is the threshold that total session or play minutes must exceed before getJson
   * includes the detail lists.
   */
  public AnalyticsDigest(int periodMinutes) {
    mDigestEntries = new HashMap<>();
    mSessionDetails = new ArrayList<>();
    mPlayDetails = new ArrayList<>();
    mShares = 0;
    mSessions = 0;
    mSessionMinutes = 0;
    mPeriodMinutes = periodMinutes;
    mLastSessionEnd = null;
  }

  public void setLogger(AnalyticsLogger logger) {
    mLogger = logger;
  }

  /**
   * Looks up the entry for the event's DAM id and collection pair, creating and storing it on
   * first sight. The stored key is rebuilt from the new entry's fields, so it matches the lookup
   * key.
   */
  private AnalyticsDigestEntry getEntry(AnalyticsEventBase event) {
    AnalyticsDigestEntry entry;
    String key = AnalyticsDigestEntry.getDigestKey(getDamId(event), getBookCollectionId(event));
    entry = mDigestEntries.get(key);
    if (entry == null) {
      entry = new AnalyticsDigestEntry();
      entry.bookCollectionId = getBookCollectionId(event);
      entry.damId = getDamId(event);
      mDigestEntries.put(entry.getKey(), entry);
    }
    return entry;
  }

  public int getEventCount() {
    return mEventCount;
  }

  /**
   * A missing id falls back to the unknown marker, so key parts are never null;
   * getBookCollectionId does the same.
   */
  public String getDamId(AnalyticsEventBase event) {
    String key = event.getAttributes().get(AnalyticsEventBase.KEY_DAMID);
    if (key == null) {
      key = ID_UNKNOWN;
    }
    return key;
  }

  public String getBookCollectionId(AnalyticsEventBase event) {
    String key = event.getAttributes().get(AnalyticsEventBase.KEY_BOOK_COLLECTION);
    if (key == null) {
      key = ID_UNKNOWN;
    }
    return key;
  }

  /**
   * Only events carrying a play duration metric count. The seconds add to the entry and a detail
   * record is kept, while the chapter is appended as book, space, chapter only when both
   * attributes exist, with repeats kept.
   */
  private void processDuration(AnalyticsEventAudioDuration event) {
    Integer duration = event.getMetrics().get(AnalyticsEventAudioDuration.KEY_PLAY_DURATION);
    if (duration != null) {
      mEventCount++;
      AnalyticsDigestEntry entry = getEntry(event);
      addPlayDetail(event);
      entry.playSeconds += duration;
      String book = event.getAttributes().get(AnalyticsEventBase.KEY_BOOK_ID);
      String chapter = event.getAttributes().get(AnalyticsEventBase.KEY_CHAPTER);
      if (book != null && chapter != null) {
        entry.playChapters.add(book + " " + chapter);
      }
    }
  }

  /**
   * Events without an access attribute are ignored; any other value than server, compared ignoring
   * case, counts as a local play.
   */
  private void processPlay(AnalyticsEventAudioPlay event) {
    String access = event.getAttributes().get(AnalyticsEventAudioPlay.KEY_ACCESS);
    if (access != null) {
      mEventCount++;
      AnalyticsDigestEntry entry = getEntry(event);
      if (access.equalsIgnoreCase("server")) {
        entry.serverPlays++;
      }
      else {
        entry.localPlays++;
      }
    }
  }

  private void addPlayDetail(AnalyticsEventAudioDuration event) {
    try {
      JSONObject data = new JSONObject();
      Integer secs = event.getMetrics().get(AnalyticsEventAudioDuration.KEY_PLAY_DURATION);
      int playDurationSeconds = (secs != null) ? secs : 0;
      String start = event.getAttributes().get(AnalyticsEventAudioDuration.KEY_PLAY_START);
      String end = event.getAttributes().get(AnalyticsEventAudioDuration.KEY_PLAY_END);
      data.put("secs", playDurationSeconds)
        .put("start", start)
        .put("end", end);

      mPlayDetails.add(data);
    }
    catch (JSONException ex) {
      ex.printStackTrace();
    }
  }


  private void processSession(AnalyticsEventSession event) {
    Integer secs = event.getMetrics().get(AnalyticsEventSession.KEY_SESSION_DURATION);
    if (secs != null) {
      int sessionSeconds = (int) secs;
      // Rounds to the nearest minute, halves up: 89 s gives (89+30)/60 = 1, while 29 s gives 0,
      // and a zero-minute session is skipped entirely, leaving the last end time unchanged.
      int sessionMinutes = (sessionSeconds + 30) / 60;
      if (mLogger != null) {
        mLogger.logAnalytics(String.format("FcbhDigest: sessionSecs: %d", secs));
      }
      if (sessionMinutes > 0) {
        addSessionDetail(event, sessionMinutes);
        mSessionMinutes += sessionMinutes;
        // A session starting under a minute after the previous end is merged: the decrements here
        // cancel the increments below, so the counts hold while its minutes still add. For
        // example, previous end 1000000 ms and new start 1040000 ms give a diff of 40000, under
        // 60000.
        if (mLastSessionEnd != null) {
          // The start and end attributes must be decimal millisecond strings; Long.parseLong
          // throws on null or other text, and nothing here catches it.
          Date start = new Date(Long.parseLong(event.getAttributes().get(AnalyticsEventSession.KEY_SESSION_START)));
          long diff = start.getTime() - mLastSessionEnd.getTime();
          if (diff < ONE_MINUTE_IN_MILLIS) {
            mSessions--;
            mEventCount--;
          }
        }
        mSessions++;
        mEventCount++;
        mLastSessionEnd = new Date(Long.parseLong(event.getAttributes().get(AnalyticsEventSession.KEY_SESSION_END)));
      }
    }
  }

  private void addSessionDetail(AnalyticsEventSession event, int sessionMinutes) {
    try {
      JSONObject data = new JSONObject();
      Integer secs = event.getMetrics().get(AnalyticsEventSession.KEY_SESSION_DURATION);
      int sessionDurationSeconds = (secs != null) ? secs : 0;
      String start = event.getAttributes().get(AnalyticsEventSession.KEY_SESSION_START);
      String end = event.getAttributes().get(AnalyticsEventSession.KEY_SESSION_END);
      data.put("secs", sessionDurationSeconds)
        .put("mins", sessionMinutes)
        .put("start", start)
        .put("end", end);

      mSessionDetails.add(data);
    }
    catch (JSONException ex) {
      ex.printStackTrace();
    }
  }


  private void processShare(AnalyticsEventShareApp event) {
    String shareType = event.getAttributes().get(AnalyticsEventShareApp.KEY_SHARE_TYPE);
    if (shareType != null) {
      mShares++;
      mEventCount++;
    }
  }

  /**
   * Setting this flag switches getJson to the first-run form, which omits every other accumulated
   * value.
   */
  private void processFirstRun(AnalyticsEventFirstRun event) {
    mEventCount++;
    mFirstRun = true;
  }

  private String mUserId = null;

  private void processRegisterUser(AnalyticsEventRegisterUser event) {
    mEventCount++;
    mUserId = event.getAttributes().get(AnalyticsEventRegisterUser.KEY_REG_USER_ID);
  }

  private void processScreenView(AnalyticsEventScreenView event) {
    mEventCount++;
    AnalyticsDigestEntry entry = getEntry(event);
    String book = event.getAttributes().get(AnalyticsEventBase.KEY_BOOK_ID);
    String chapter = event.getAttributes().get(AnalyticsEventBase.KEY_CHAPTER);
    if (book != null && chapter != null) {
      entry.viewChapters.add(book + " " + chapter);
    }
  }

  /**
   * The duration check stands apart from the else-if chain, so an event that passes it is still
   * tested against the remaining types. Events of any other type are ignored and not counted.
   */
  public void processEvent(AnalyticsEventBase event) {
    if (event instanceof AnalyticsEventAudioDuration) {
      processDuration((AnalyticsEventAudioDuration) event);
    }
    if (event instanceof AnalyticsEventAudioPlay) {
      processPlay((AnalyticsEventAudioPlay) event);
    }
    else if (event instanceof  AnalyticsEventSession) {
      processSession((AnalyticsEventSession) event);
    }
    else if (event instanceof AnalyticsEventShareApp) {
      processShare((AnalyticsEventShareApp) event);
    }
    else if (event instanceof AnalyticsEventFirstRun) {
      processFirstRun((AnalyticsEventFirstRun) event);
    }
    else if (event instanceof AnalyticsEventRegisterUser) {
      processRegisterUser((AnalyticsEventRegisterUser) event);
    }
    else if (event instanceof AnalyticsEventScreenView) {
      processScreenView((AnalyticsEventScreenView) event);
    }
  }

  /**
   * Fills and returns the caller's object. A JSON failure is printed and the partly filled object
   * is returned. The dams array follows HashMap order, which is unspecified.
   */
  public JSONObject getJson(JSONObject jsonObj) {
    try {
      if (mFirstRun) {
        jsonObj.put("firstRun", true);
      }
      else {
        if (mUserId != null) {
          jsonObj.put("userId", mUserId);
        }

        jsonObj.put("sessions", mSessions);
        jsonObj.put("sessionMins", mSessionMinutes);
        jsonObj.put("shares", mShares);

        JSONArray list = new JSONArray();
        int playTotalMinutes = 0;
        for (String key : mDigestEntries.keySet()) {
          AnalyticsDigestEntry entry = mDigestEntries.get(key);
          JSONObject obj = new JSONObject()
            .put("collectionId", entry.bookCollectionId)
            .put("damid", entry.damId);
          // only report play data for entries with positive play seconds
          if (entry.playSeconds > 0 ) {
            // Uses the same half-up rounding as sessions, so 150 s gives 3 minutes. The total
            // counts these minutes even when playMins is left out because no chapters were
            // recorded.
            int playMinutes = (entry.playSeconds + 30) / 60;
            int localPlays = entry.localPlays;
            int serverPlays = entry.serverPlays;
            if (!entry.playChapters.isEmpty()) {
              obj.put("playMins", playMinutes)
                .put("chapPlays", new JSONArray(entry.playChapters));
            }
            if (localPlays > 0) {
              obj.put("localPlays", localPlays);
            }
            if (serverPlays > 0) {
              obj.put("serverPlays", serverPlays);
            }
            playTotalMinutes += playMinutes;
          }
          if (!entry.viewChapters.isEmpty()) {
            obj.put("chapViews", new JSONArray(entry.viewChapters));
          }

          list.put(obj);
        }
        jsonObj.put("dams", list);

        // The test is strictly greater: with a period of 60, sessions of 45 and 20 minutes (65)
        // add the details, but exactly 60 does not.
        if (mSessionMinutes > mPeriodMinutes) {
          JSONArray durations = new JSONArray(mSessionDetails);
          jsonObj.put("sessionDetails", durations);
        }
        if (playTotalMinutes > mPeriodMinutes) {
          JSONArray durations = new JSONArray(mPlayDetails);
          jsonObj.put("playDetails", durations);
        }
      }
    }
    catch (JSONException ex) {
      ex.printStackTrace();
    }
    return jsonObj;
  }
}

// Stand-in for org.matomo.sdk.extra.TrackHelper (Matomo Android SDK; not served by Maven Central):
// builds screen and event hits and sends them with a tracker.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;

public class TrackHelper {
    private final TrackMe mBaseTrackMe;

    private TrackHelper(TrackMe baseTrackMe) {
        mBaseTrackMe = baseTrackMe;
    }

    public static TrackHelper track() {
        return new TrackHelper(new TrackMe());
    }

    public static TrackHelper track(TrackMe base) {
        return new TrackHelper(base);
    }

    public Screen screen(String path) {
        return new Screen(this, path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(this, category, action);
    }

    public static class Screen {
        private final TrackHelper mHelper;
        private final String mPath;

        Screen(TrackHelper helper, String path) {
            mHelper = helper;
            mPath = path;
        }

        public void with(Tracker tracker) {
            if (mPath == null) {
                throw new IllegalArgumentException("Screen tracking requires a non-empty path");
            }
            // The path also becomes the action name here, whereas Matomo uses the screen title,
            // which stays unset unless given.
            tracker.track(mHelper.mBaseTrackMe.set("url", mPath).set("action_name", mPath));
        }
    }

    public static class EventBuilder {
        private final TrackHelper mHelper;
        private final String mCategory;
        private final String mAction;

        EventBuilder(TrackHelper helper, String category, String action) {
            mHelper = helper;
            mCategory = category;
            mAction = action;
        }

        public void with(Tracker tracker) {
            tracker.track(mHelper.mBaseTrackMe.set("e_c", mCategory).set("e_a", mAction));
        }
    }
}

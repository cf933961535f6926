// Stand-in for org.matomo.sdk.Tracker (Matomo Android SDK; not served by Maven Central). The hits
// are queued for the analytics server, which these machines lack: nothing is sent.
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String mApiUrl;
    private final int mSiteId;
    private final String mName;
    private final List<Map<String, String>> mQueue = new ArrayList<>();
    private boolean mNewSession = true;

    Tracker(String apiUrl, int siteId, String name) {
        mApiUrl = apiUrl;
        mSiteId = siteId;
        mName = name;
    }

    /** The next hit starts a new visit. */
    public synchronized void startNewSession() {
        mNewSession = true;
    }

    public synchronized Tracker track(TrackMe trackMe) {
        Map<String, String> hit = trackMe.toMap();
        hit.put("idsite", String.valueOf(mSiteId));
        hit.put("rec", "1");
        if (mNewSession) {
            hit.put("new_visit", "1");
            mNewSession = false;
        }
        mQueue.add(hit);
        return this;
    }
}

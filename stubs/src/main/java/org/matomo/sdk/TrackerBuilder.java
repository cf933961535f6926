// Stand-in for org.matomo.sdk.TrackerBuilder (Matomo Android SDK; not served by Maven Central).
package org.matomo.sdk;

public class TrackerBuilder {
    private final String mApiUrl;
    private final int mSiteId;
    private final String mName;

    public TrackerBuilder(String apiUrl, int siteId, String name) {
        mApiUrl = apiUrl;
        mSiteId = siteId;
        mName = name;
    }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder(apiUrl, siteId, "Default Tracker");
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(mApiUrl, mSiteId, mName);
    }
}

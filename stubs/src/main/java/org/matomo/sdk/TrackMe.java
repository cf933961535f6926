// Stand-in for org.matomo.sdk.TrackMe (Matomo Android SDK; not served by Maven Central): the
// parameters of one tracking hit.
package org.matomo.sdk;

import java.util.HashMap;
import java.util.Map;

public class TrackMe {
    private final Map<String, String> mValues = new HashMap<>();

    public synchronized TrackMe set(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
        return this;
    }

    public synchronized TrackMe putAll(TrackMe trackMe) {
        mValues.putAll(trackMe.toMap());
        return this;
    }

    public synchronized Map<String, String> toMap() {
        return new HashMap<>(mValues);
    }
}

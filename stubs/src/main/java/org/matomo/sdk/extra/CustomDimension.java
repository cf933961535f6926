// Stand-in for org.matomo.sdk.extra.CustomDimension (Matomo Android SDK; not served by Maven
// Central).
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;

public class CustomDimension {
    /** Sets dimension N of the hit ("dimensionN"); an id below 1 is refused. */
    public static boolean setDimension(TrackMe trackMe, int dimensionId, String value) {
        if (dimensionId < 1) {
            return false;
        }
        if (value != null && value.length() > 255) {
            value = value.substring(0, 255);
        }
        trackMe.set("dimension" + dimensionId, value);
        return true;
    }
}

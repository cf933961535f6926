/*
 * Holds one named part of an address, with the short and long forms of its name read by Gson from
 * short_name and long_name.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

public class AddressComponent {
    @SerializedName("short_name")
    private String mShortName;
    @SerializedName("long_name")
    private String mLongName;

    public String getShortName() {
        return mShortName;
    }

    public String getLongName() {
        return mLongName;
    }
}

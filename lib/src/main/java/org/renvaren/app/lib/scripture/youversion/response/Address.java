/*
 * Holds one address as Gson parses it from JSON, mapping each snake_case key named in
 * @SerializedName onto a private field that callers read through getters. The formatted strings,
 * place id and coordinates sit at the top level. Region, locality and country arrive as nested
 * AddressComponent objects, each null when its key is missing.
 */
package org.renvaren.app.lib.scripture.youversion.response;

import com.google.gson.annotations.SerializedName;

public class Address {
    @SerializedName("formatted_address")
    private String mFormattedAddress;
    @SerializedName("formatted_locality")
    private String mFormattedLocality;
    /**
     * These are primitive doubles, so a missing key leaves 0.0, which cannot be told apart from a
     * real zero latitude or longitude.
     */
    @SerializedName("latitude")
    private double mLatitude;
    @SerializedName("longitude")
    private double mLongitude;
    @SerializedName("place_id")
    private String mPlaceId;

    @SerializedName("administrative_area_level_1")
    private AddressComponent mAdministrativeAreaLevel1;
    @SerializedName("locality")
    private AddressComponent mLocality;
    @SerializedName("country")
    private AddressComponent mCountry;

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    public String getFormattedLocality() {
        return mFormattedLocality;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public AddressComponent getAdministrativeAreaLevel1() {
        return mAdministrativeAreaLevel1;
    }

    public AddressComponent getLocality() {
        return mLocality;
    }

    public AddressComponent getCountry() {
        return mCountry;
    }
}

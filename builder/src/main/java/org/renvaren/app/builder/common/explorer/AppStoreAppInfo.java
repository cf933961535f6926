/*
 * Holds the details gathered about one store app: name, package name, description, matched
 * country, language code, download range, rating and last-update date. AppStoreExplorer fills it
 * from a store page and reads it back to build one CSV line, so any field the page lacked keeps
 * Java's default of null or zero.
 */
package org.renvaren.app.builder.common.explorer;

import java.util.Date;
import java.util.Locale;

import org.renvaren.app.lib.common.country.Country;

public class AppStoreAppInfo {
    private String mAppName;
    private String mPackageName;
    private String mDescription;
    private Country mCountry;
    private String mLanguageCode;
    /**
     * Set by the explorer from the downloads text once commas are stripped; stays 0 when the page
     * has no downloads element.
     */
    private int mDownloadsFrom;
    private int mDownloadsTo;
    /**
     * Stays 0 when the rating is missing or unparsable, so getRatingAsString then gives "0.0".
     */
    private float mRating;
    private Date mLastUpdated;

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public void setLanguageCode(String langCode) {
        mLanguageCode = langCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Country getCountry() {
        return mCountry;
    }

    public boolean hasCountry() {
        // The explorer uses this to decide whether the CSV country column is filled or left empty.
        return (mCountry != null);
    }

    public void setCountry(Country country) {
        mCountry = country;
    }

    public int getDownloadsFrom() {
        return mDownloadsFrom;
    }

    public void setDownloadsFrom(int value) {
        mDownloadsFrom = value;
    }

    public int getDownloadsTo() {
        return mDownloadsTo;
    }

    public void setDownloadsTo(int value) {
        mDownloadsTo = value;
    }

    public float getRating() {
        return mRating;
    }

    /**
     * One decimal with a dot as the separator, e.g. 4.25f gives "4.3", whatever the default locale.
     */
    public String getRatingAsString() {
        return String.format(Locale.US, "%.1f", mRating);
    }

    public void setRating(float rating) {
        mRating = rating;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date date) {
        mLastUpdated = date;
    }
}

/*
 * Plain holder for a user's id, display name and email address, as getCurrentUser returns it; the
 * two has checks treat null or blank values as absent.
 */
package org.renvaren.app.lib.common.database;

import org.renvaren.app.lib.common.utils.StringUtils;

public class DatabaseUser {

    private String mUserId;
    private String mDisplayName;
    private String mEmailAddress;

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean hasDisplayName() {
        return StringUtils.isNotBlank(mDisplayName);
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public boolean hasEmailAddress() {
        return StringUtils.isNotBlank(mEmailAddress);
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }
}

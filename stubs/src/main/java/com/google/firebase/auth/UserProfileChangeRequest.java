// Stand-in for com.google.firebase.auth.UserProfileChangeRequest (Firebase Authentication, a
// sign-in service not served here): a new display name for a user.
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    private final String mDisplayName;

    private UserProfileChangeRequest(String displayName) {
        mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public static class Builder {
        private String mDisplayName;

        public Builder setDisplayName(String displayName) {
            mDisplayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(mDisplayName);
        }
    }
}

// Stand-in for com.google.firebase.auth.FirebaseAuthException (Firebase Authentication, a sign-in
// service not served here): a refused sign-in or account change, with its error code.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String mErrorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}

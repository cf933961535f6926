// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, a service not
// served here): why a read was cancelled (the in-memory stand-in has no access rules, so none is).
package com.google.firebase.database;

public class DatabaseError {
    private final int mCode;
    private final String mMessage;

    DatabaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}

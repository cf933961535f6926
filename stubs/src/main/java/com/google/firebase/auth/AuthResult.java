// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication, a sign-in service not
// served here): the user a sign-in gave.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}

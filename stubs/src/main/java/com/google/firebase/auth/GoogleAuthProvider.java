// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Authentication, a sign-in
// service not served here): the stand-in FirebaseAuth has no Google provider enabled.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The tokens are ignored here, unlike in Firebase.
        return new AuthCredential(PROVIDER_ID, null, null);
    }
}

// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication, a sign-in service
// not served here): what a provider gives to sign in or to confirm a signed-in user.
package com.google.firebase.auth;

public class AuthCredential {
    final String mProvider;
    final String mEmail;
    final String mPassword;

    AuthCredential(String provider, String email, String password) {
        mProvider = provider;
        mEmail = email;
        mPassword = password;
    }
}

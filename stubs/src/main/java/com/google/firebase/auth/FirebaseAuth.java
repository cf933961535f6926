// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, a sign-in service
// not served here; the SDK is not on Maven Central): accounts with email and password, and
// anonymous ones, kept in memory for the life of the process; no network, no mail is sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    /** Accounts with an email address, by the address in lower case. */
    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseAuthException error = checkNewEmail(email);
        if (error == null) {
            error = checkPassword(password);
        }
        if (error != null) {
            // Errors from this stub are always plain FirebaseAuthException objects carrying the
            // code, whereas real Firebase throws subclasses such as
            // FirebaseAuthUserCollisionException or FirebaseAuthWeakPasswordException, so an
            // instanceof test on those never matches here.
            return Tasks.forException(error);
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, password);
        mUsers.put(key(email), user);
        return signedIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseAuthException error = checkCredential(email, password);
        return (error != null) ? Tasks.forException(error) : signedIn(mUsers.get(key(email)));
    }

    public Task<AuthResult> signInAnonymously() {
        // Each call makes a new anonymous user, even when an anonymous user is already signed in;
        // real Firebase returns that signed-in anonymous user instead.
        return signedIn(new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), null, null));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!EmailAuthProvider.PROVIDER_ID.equals(credential.mProvider)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_OPERATION_NOT_ALLOWED",
                    "The sign-in provider " + credential.mProvider + " is not enabled."));
        }
        return signInWithEmailAndPassword(credential.mEmail, credential.mPassword);
    }

    public void signOut() {
        mCurrentUser = null;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        FirebaseAuthException error = checkEmail(email);
        if (error == null && !mUsers.containsKey(key(email))) {
            error = new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user with this email address.");
        }
        return (error != null) ? Tasks.forException(error) : Tasks.forResult(null);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        mCurrentUser = user;
        return Tasks.forResult(() -> user);
    }

    FirebaseAuthException checkCredential(String email, String password) {
        FirebaseAuthException error = checkEmail(email);
        if (error == null) {
            FirebaseUser user = mUsers.get(key(email));
            if (user == null) {
                error = new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user with this email address.");
            } else if (!user.mPassword.equals(password)) {
                error = new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid.");
            }
        }
        return error;
    }

    FirebaseAuthException checkNewEmail(String email) {
        FirebaseAuthException error = checkEmail(email);
        if (error == null && mUsers.containsKey(key(email))) {
            error = new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        return error;
    }

    static FirebaseAuthException checkPassword(String password) {
        return (password == null || password.length() < 6) ?
                new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.") : null;
    }

    private static FirebaseAuthException checkEmail(String email) {
        return (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")) ?
                new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.") : null;
    }

    void changeEmail(FirebaseUser user, String newEmail) {
        mUsers.remove(key(user.mEmail));
        mUsers.put(key(newEmail), user);
    }

    void remove(FirebaseUser user) {
        if (user.mEmail != null) {
            mUsers.remove(key(user.mEmail));
        }
        if (mCurrentUser == user) {
            mCurrentUser = null;
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}

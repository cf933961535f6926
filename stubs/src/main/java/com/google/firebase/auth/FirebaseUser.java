// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication, a sign-in service not
// served here): an account of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth mAuth;
    private final String mUid;
    String mEmail;
    String mPassword;
    private String mDisplayName;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        mAuth = auth;
        mUid = uid;
        mEmail = email;
        mPassword = password;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A request built without setDisplayName clears the name here, where real Firebase leaves
        // an unset field unchanged.
        mDisplayName = request.getDisplayName();
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        FirebaseAuthException error = (mEmail == null || !mEmail.equalsIgnoreCase(credential.mEmail)) ?
                new FirebaseAuthException("ERROR_USER_MISMATCH", "The credential does not belong to this user.") :
                mAuth.checkCredential(credential.mEmail, credential.mPassword);
        return (error != null) ? Tasks.forException(error) : Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String email) {
        // Real Firebase may demand a recent sign-in before email, password or deletion changes;
        // this stub never does.
        FirebaseAuthException error = mAuth.checkNewEmail(email);
        if (error != null) {
            return Tasks.forException(error);
        }
        mAuth.changeEmail(this, email);
        mEmail = email;
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        FirebaseAuthException error = FirebaseAuth.checkPassword(password);
        if (error != null) {
            return Tasks.forException(error);
        }
        mPassword = password;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        mAuth.remove(this);
        return Tasks.forResult(null);
    }
}

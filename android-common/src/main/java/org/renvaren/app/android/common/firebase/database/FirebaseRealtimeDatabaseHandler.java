/*
 * Carries out the app's account and data operations against Firebase. Item writes and range reads
 * go to Realtime Database references built from a path, and account actions go to the current
 * FirebaseUser of FirebaseAuth. Each asynchronous operation reports to the listener when one is
 * given: report turns a Task's outcome into success or fail, and readItemsInRange hands back the
 * items it read. Email, password and account changes first pass through reauthenticate, which runs
 * the change only after the password is accepted. The handler holds no state of its own and
 * fetches the default Firebase instances on every call.
 */
package org.renvaren.app.android.common.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import org.renvaren.app.android.common.DatabaseHandler;
import org.renvaren.app.lib.common.database.DatabaseItems;
import org.renvaren.app.lib.common.database.DatabaseListener;
import org.renvaren.app.lib.common.database.DatabaseReadListener;
import org.renvaren.app.lib.common.database.DatabaseUser;
import org.renvaren.app.lib.common.users.User;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The database handler over Firebase Authentication (accounts) and the Firebase Realtime Database
 * (items under paths). The application class the builder writes creates one on each call when the
 * app uses the Firebase database; all of them reach the same Firebase instances. Results come back
 * on the main thread through the listeners; a failure gives Firebase's error code where it has one.
 */
public class FirebaseRealtimeDatabaseHandler implements DatabaseHandler {

    /**
     * The key is returned at once, before the write finishes, and push() makes its key on the
     * device, so the caller can use the key while the listener still waits for the outcome.
     */
    @Override
    public String addNewItem(String pathForItems, String key, Map<String, Object> values,
                             DatabaseListener listener) {
        DatabaseReference items = getReference(pathForItems);
        // Without a key the database makes a new one.
        DatabaseReference item = StringUtils.isNotBlank(key) ? items.child(key) : items.push();
        // setValue replaces whatever the item held, so an existing key is overwritten in full
        // rather than merged.
        report(item.setValue(values), listener);
        return item.getKey();
    }

    /**
     * updateChildren writes only the given fields, and the item's fields that are not in values
     * stay as they are.
     */
    @Override
    public void updateItem(String pathForItems, String key, Map<String, Object> values, DatabaseListener listener) {
        report(getReference(pathForItems).child(key).updateChildren(values), listener);
    }

    @Override
    public void deleteItem(String pathForItems, String key, DatabaseListener listener) {
        report(getReference(pathForItems).child(key).removeValue(), listener);
    }

    /**
     * Reads once and stops listening. Items are ordered by idFieldName, and the range ends at
     * endKey inclusive. For ids "a" to "e" with startKey "b" and endKey "d", an inclusive start
     * gives b, c, d and an exclusive start gives c, d.
     */
    @Override
    public void readItemsInRange(String pathForItems, String idFieldName, String startKey, String endKey,
                                 boolean startInclusive, DatabaseReadListener listener) {
        Query query = getReference(pathForItems).orderByChild(idFieldName);
        query = startInclusive ? query.startAt(startKey) : query.startAfter(startKey);
        query.endAt(endKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onDataChange(DataSnapshot snapshot) {
                DatabaseItems items = new DatabaseItems();
                for (DataSnapshot child : snapshot.getChildren()) {
                    // Children whose value is not a map, such as a bare string or number, are
                    // skipped, so the listener only gets field maps.
                    if (child.getValue() instanceof Map) {
                        items.add(child.getKey(), (Map<String, Object>) child.getValue());
                    }
                }
                listener.onDatabaseOperationRetrievedItems(items);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // The database's numeric error code is passed on as text, in the same String form
                // that the auth codes take.
                listener.onDatabaseOperationFail(String.valueOf(error.getCode()), error.getMessage());
            }
        });
    }

    @Override
    public void addUser(String pathForItems, User user, DatabaseListener listener) {
        // The user's id is the key, so saving the same user again replaces the stored map.
        addNewItem(pathForItems, user.getId(), user.toMap(), listener);
    }

    @Override
    public void createUserWithEmailAndPassword(String emailAddress, String password, DatabaseListener listener) {
        report(getAuth().createUserWithEmailAndPassword(emailAddress, password), listener);
    }

    @Override
    public void signInAnonymously(DatabaseListener listener) {
        report(getAuth().signInAnonymously(), listener);
    }

    @Override
    public void signInWithEmailAndPassword(String emailAddress, String password, DatabaseListener listener) {
        report(getAuth().signInWithEmailAndPassword(emailAddress, password), listener);
    }

    @Override
    public void signInWithGoogle(String token, DatabaseListener listener) {
        // The token goes in as the Google ID token, and no access token is given.
        report(getAuth().signInWithCredential(GoogleAuthProvider.getCredential(token, null)), listener);
    }

    @Override
    public boolean isSignedIn() {
        // An anonymous sign-in counts as signed in too.
        return getAuth().getCurrentUser() != null;
    }

    @Override
    public void signOut() {
        getAuth().signOut();
    }

    @Override
    public String getCurrentUserId() {
        FirebaseUser user = getAuth().getCurrentUser();
        return (user != null) ? user.getUid() : null;
    }

    @Override
    public DatabaseUser getCurrentUser() {
        FirebaseUser user = getAuth().getCurrentUser();
        // Stays null when no one is signed in; the display name and email copied below may
        // themselves be null, for example for an anonymous account.
        DatabaseUser result = null;
        if (user != null) {
            result = new DatabaseUser();
            result.setUserId(user.getUid());
            result.setDisplayName(user.getDisplayName());
            result.setEmailAddress(user.getEmail());
        }
        return result;
    }

    @Override
    public void updateDisplayNameOfCurrentUser(String name, DatabaseListener listener) {
        FirebaseUser user = getAuth().getCurrentUser();
        if (user != null) {
            report(user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build()), listener);
        } else {
            notSignedIn(listener);
        }
    }

    /**
     * The account pages pass the user's password (not an id) as the second value: the change needs
     * the user signed in again first.
     */
    @Override
    public void updateEmailOfCurrentUser(String emailAddress, String password, DatabaseListener listener) {
        FirebaseUser user = getAuth().getCurrentUser();
        if (user != null) {
            // The email change runs only after the password is accepted. A refused password
            // reaches the listener, and the email stays as it was.
            reauthenticate(user, password, () -> report(user.updateEmail(emailAddress), listener), listener);
        } else {
            notSignedIn(listener);
        }
    }

    /**
     * The change password page passes the current password and then the new one.
     */
    @Override
    public void changePassword(String currentPassword, String newPassword, DatabaseListener listener) {
        FirebaseUser user = getAuth().getCurrentUser();
        if (user != null) {
            reauthenticate(user, currentPassword, () -> report(user.updatePassword(newPassword), listener), listener);
        } else {
            notSignedIn(listener);
        }
    }

    /**
     * The delete page passes the user's password and the path that holds the users' data: the
     * user's data there goes with the account.
     */
    @Override
    public void deleteUser(String password, String pathForUsers, DatabaseListener listener) {
        FirebaseUser user = getAuth().getCurrentUser();
        if (user != null) {
            // Steps run in this order: password check, then removal of the user's node under
            // pathForUsers, then deletion of the account. If the removal fails, the account is
            // kept and the database failure is reported, which carries no code.
            reauthenticate(user, password, () -> getReference(pathForUsers).child(user.getUid()).removeValue()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            report(user.delete(), listener);
                        } else {
                            report(task, listener);
                        }
                    }), listener);
        } else {
            notSignedIn(listener);
        }
    }

    @Override
    public void sendPasswordResetEmail(String emailAddress, DatabaseListener listener) {
        report(getAuth().sendPasswordResetEmail(emailAddress), listener);
    }

    private FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    private DatabaseReference getReference(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Signs the user in again with the password, then runs next; a refusal goes to the listener. */
    private void reauthenticate(FirebaseUser user, String password, Runnable next, DatabaseListener listener) {
        // The credential is built from the account's own email and the given password, so the
        // check runs against the account's email/password sign-in.
        user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), password))
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        next.run();
                    } else {
                        report(task, listener);
                    }
                });
    }

    private static void notSignedIn(DatabaseListener listener) {
        if (listener != null) {
            // The code has the string form of the auth error codes that report passes on, so
            // callers can handle both in the same way.
            listener.onDatabaseOperationFail("ERROR_USER_NOT_FOUND", "No user is signed in.");
        }
    }

    private static <T> void report(Task<T> task, DatabaseListener listener) {
        task.addOnCompleteListener(t -> {
            // Without a listener the outcome is dropped, but the task itself still runs.
            if (listener == null) {
                return;
            }
            if (t.isSuccessful()) {
                listener.onDatabaseOperationSuccess();
            } else {
                Exception e = t.getException();
                // Only auth failures carry a code. Database and other failures give a null code
                // and just the message, and a failure with no exception gives null for both.
                String code = (e instanceof FirebaseAuthException) ? ((FirebaseAuthException) e).getErrorCode() : null;
                listener.onDatabaseOperationFail(code, (e != null) ? e.getMessage() : null);
            }
        });
    }
}

package org.renvaren.app.lib.common.database;

import java.util.Map;

import org.renvaren.app.lib.common.users.User;

/**
 * The backend operations; results come back through the listener callbacks, not through return
 * values, except where a method returns one.
 */
public interface DatabaseHandlerCommon {

    /**
     * Add a new item.
     *
     * @return Returns key of item added
     */
    String addNewItem(String pathForItems, String key, Map<String, Object> values,
                      DatabaseListener listener);

    /**
     * Update fields and values for an existing item.
     *
     * @param key Key for item we wish to update
     */
    void updateItem(String pathForItems, String key, Map<String, Object> values, DatabaseListener listener);

    /**
     * Delete an existing item.
     *
     * @param key Key for item we wish to delete
     */
    void deleteItem(String pathForItems, String key, DatabaseListener listener);

    /**
     * Read the items inside a path within a range of keys.
     *
     * @param startKey Key for the item with the first key in the range we want to retrieve
     * @param endKey Key for the item with the last key in the range we want to retrieve
     * @param startInclusive True if we are including items with the startKey in the result set
     */
    void readItemsInRange(String pathForItems, String idFieldName, String startKey, String endKey, boolean startInclusive,
            DatabaseReadListener listener);

    /**
     * Add a user.
     */
    void addUser(String pathForItems, User user, DatabaseListener listener);

    // REGISTRATION / SIGN-IN / ETC.

    /**
     * Create a user with an email address and password.
     */
    void createUserWithEmailAndPassword(String emailAddress, String password,
                                        DatabaseListener listener);

    /**
     * Sign in anonymously
     */
    void signInAnonymously(DatabaseListener listener);

    /**
     * Sign in using a user's email address and password.
     */
    void signInWithEmailAndPassword(String emailAddress, String password,
                                    DatabaseListener listener);

    /**
     * Sign in using a Google user's account.
     */
    void signInWithGoogle(String token, DatabaseListener listener);

    /**
     * Does the user have a current sign-in account.
     */
    boolean isSignedIn();

    /**
     * Sign out
     */
    void signOut();

    /**
     * Return a string value for the current user's Id.
     */
    String getCurrentUserId();

    /**
     * Return an object for the current user.
     */
    DatabaseUser getCurrentUser();

    /**
     * Update the display name for the current user.
     */
    void updateDisplayNameOfCurrentUser(String name, DatabaseListener listener);

    /**
     * Update the email address for the current user, confirmed with the user's password.
     */
    void updateEmailOfCurrentUser(String emailAddress, String password, DatabaseListener listener);

    /**
     * Change the password for the current user, confirmed with the current password.
     */
    void changePassword(String currentPassword, String newPassword, DatabaseListener listener);

    /**
     * Delete the current user, confirmed with the user's password, and the user's data under the
     * users' path.
     */
    void deleteUser(String password, String pathForUsers, DatabaseListener listener);

    /**
     * Send an email to a user to reset his/her password.
     */
    void sendPasswordResetEmail(String emailAddress, DatabaseListener listener);
}

/*
 * Shared base for the account pages, giving them styling, input reading, email checks and
 * password-reset requests. Each subclass calls the color helpers on its views while building its
 * layout, then reads fields through getStringFromEditText and talks to the app's DatabaseHandler
 * with a DatabaseListener callback. The host activity is captured in onAttach and must implement
 * AccountPageListener. Subclasses reach it through getListener to move between pages once an
 * operation succeeds.
 */
package org.renvaren.app.android.common.fragment.account;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import org.renvaren.app.android.common.DatabaseHandler;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.lib.common.database.DatabaseListener;
import org.renvaren.app.lib.common.database.DatabaseUser;
import org.renvaren.app.lib.common.utils.StringUtils;

abstract public class AccountBaseFragment extends CommonBaseFragment {
    /**
     * Host activity set in onAttach; it stays null if the attaching context is not an Activity.
     */
    private AccountPageListener mListener;

    public AccountBaseFragment() {
    }

    protected DatabaseHandler getDatabaseHandler() {
        return getAppApplication().getDatabaseHandler();
    }

    /**
     * Returns "" when the view is null or its Editable is null, so callers can call trim() or
     * isBlank on the result without a null check.
     */
    protected String getStringFromEditText(TextInputEditText edtText) {
        Editable editable = null;
        if (edtText != null) {
            editable = edtText.getText();
        }
        return (editable != null) ? editable.toString() : "";
    }

    /**
     * Tints the button's existing background drawable with SRC_ATOP instead of replacing it, which
     * keeps the drawable's shape. White and black are the default values passed to getStyleColor
     * for background and text.
     */
    protected void updateMajorButtonColors(Button button) {
        int backColor = getStyleColor("ui.user-account.button.major", "background-color", Color.WHITE);
        button.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(backColor, BlendModeCompat.SRC_ATOP));
        int textColor = getStyleColor("ui.user-account.button.major", "color", Color.BLACK);
        button.setTextColor(textColor);
    }

    protected void updateMinorButtonColors(Button button) {
        int textColor = getStyleColor("ui.user-account.button.minor", "color", Color.BLACK);
        button.setTextColor(textColor);
    }

    protected void updateTextColor(TextView view) {
        int textColor = getStyleColor("ui.user-account.text", "color", Color.BLACK);
        view.setTextColor(textColor);
    }

    protected void updateTitleColor(TextView view) {
        int textColor = getStyleColor("ui.user-account.title", "color", Color.BLACK);
        view.setTextColor(textColor);
    }

    /**
     * The hint color is used twice: as the field's underline tint and as the floating hint color.
     */
    protected void updateInputColor(TextInputEditText edtInput, TextInputLayout tilInput) {
        int textColor = getStyleColor("ui.user-account.text", "color", Color.BLACK);
        int hintColor = getStyleColor("ui.user-account.hint", "color", Color.GRAY);
        edtInput.setTextColor(textColor);
        // setBackgroundTintList exists only from API 21, so older devices get just the text and
        // hint colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edtInput.setBackgroundTintList(ColorStateList.valueOf(hintColor));
        }
        tilInput.setDefaultHintTextColor(ColorStateList.valueOf(hintColor));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only Activity contexts are checked. A host activity that does not implement the
        // interface fails here at attach time with a descriptive ClassCastException, not later at
        // the first callback.
        if (context instanceof Activity){
            try {
                mListener = (AccountPageListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context + " must implement AccountPageListener");
            }
        }
    }

    /**
     * Callbacks the host activity implements so that the account fragments can report button
     * presses and finished operations without knowing about one another.
     */
    public interface AccountPageListener {
        void onAccountLoginSignInButtonPressed();
        void onAccountLoginSignUpButtonPressed();

        void onAccountSignInSuccess();
        void onAccountSignUpSuccess();

        void onAccountChangeProfileButtonPressed();
        void onAccountChangeProfileEmail(String newEmail, String newName);
        void onAccountProfileEmailChangeSuccess();

        void onAccountProfileChangeSuccess();

        void onAccountChangePasswordButtonPressed();
        void onAccountPasswordChangeSuccess();

        void onAccountDeleteUserButtonPressed();
        void onAccountDeleteUserSuccess();
    }

    public AccountPageListener getListener() {
        return mListener;
    }

    /**
     * Does nothing when the address is blank or no DatabaseHandler is available. On success the
     * user gets an alert; on failure the error is only logged.
     */
    protected void sendPasswordResetEmail(String emailAddress) {
        if (StringUtils.isNotBlank(emailAddress)) {
            DatabaseHandler dbHandler = getDatabaseHandler();
            if (dbHandler != null) {
                DatabaseListener dbListener = new DatabaseListener() {
                    @Override
                    public void onDatabaseOperationSuccess() {
                        Log.i("Account", "Send Password Reset Email success: " + emailAddress);
                        alertMessage(getString("Account_Reset_Password"), getString("Account_Message_Reset_Password_Email_Sent"));
                    }

                    @Override
                    public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                        logFail("Send Password Reset Email failed: ", errorCode, errorMessage);
                    }
                };
                dbHandler.sendPasswordResetEmail(emailAddress, dbListener);
            }
        }
    }

    /**
     * Returns "" when there is no handler or no current user, which makes sendPasswordResetEmail
     * skip the request.
     */
    protected String getCurrentUserEmailAddress() {
        String emailAddress = "";
        DatabaseHandler dbHandler = getDatabaseHandler();
        DatabaseUser user = (dbHandler != null) ? dbHandler.getCurrentUser() : null;
        if (user != null) {
            emailAddress = user.getEmailAddress();
        }

        return emailAddress;
    }

    protected boolean isValidEmailAddress(String email) {
        Pattern pattern = Pattern.compile("^.+@.+(\\.[^\\.]+)+$");
        return pattern.matcher(email).matches();
    }

    /**
     * With errorCode null and errorMessage "timeout", logFail("X failed: ", ...) logs "X failed:
     * timeout []".
     */
    protected void logFail(String message, String errorCode, String errorMessage) {
        Log.i("Account", message + errorMessage + " [" + StringUtils.nullToEmpty(errorCode) + "]");
    }
}

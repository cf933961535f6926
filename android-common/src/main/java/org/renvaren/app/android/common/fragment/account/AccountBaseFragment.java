/*
 * Shared base for account-screen fragments: it looks up the application's DatabaseHandler, reads
 * input fields without nulls, colors buttons, labels and inputs from "ui.user-account" style
 * entries with fallback colors, and stores the hosting activity as an AccountPageListener when
 * attached. Subclasses call getListener() to report button presses and successful operations to
 * the activity, so they depend on onAttach having run first. The password-reset and current-user
 * helpers go through the handler and do nothing, or return an empty string, when the handler or
 * user is missing.
 */
package org.renvaren.app.android.common.fragment.account;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.DatabaseHandler;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.lib.common.database.DatabaseListener;
import org.renvaren.app.lib.common.database.DatabaseUser;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class AccountBaseFragment extends CommonBaseFragment {

    /**
     * Assigned only in onAttach when the context is an Activity, so it stays null before
     * attachment or under any other kind of context.
     */
    private AccountPageListener mListener;

    protected DatabaseHandler getDatabaseHandler() {
        return getAppApplication().getDatabaseHandler();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Utilities
    //////////////////////////////////////////////////////////////////////////////////////////

    protected String getStringFromEditText(TextInputEditText edtText) {
        // A null field and a null Editable both give an empty string, so callers can compare or
        // trim the result without null checks.
        Editable edt = (edtText != null) ? edtText.getText() : null;
        return (edt != null) ? edt.toString() : "";
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Interface for parent
    //////////////////////////////////////////////////////////////////////////////////////////
    public interface AccountPageListener {
        void onAccountLoginSignInButtonPressed();

        void onAccountLoginSignUpButtonPressed();

        void onAccountSignInSuccess();

        void onAccountSignUpSuccess();

        void onAccountChangePasswordButtonPressed();

        void onAccountPasswordChangeSuccess();

        void onAccountChangeProfileButtonPressed();

        void onAccountProfileChangeSuccess();

        void onAccountChangeProfileEmail(String email, String password);
        void onAccountProfileEmailChangeSuccess();

        void onAccountDeleteUserButtonPressed();

        void onAccountDeleteUserSuccess();
    }

    protected void updateMajorButtonColors(Button btn) {
        int colorBack, colorText;

        // If the style entry is missing, the background falls back to white and the text to black.
        colorBack = getStyleColor("ui.user-account.button.major", "background-color", Color.WHITE);
        // The color filter with SRC_ATOP tints the existing background drawable instead of
        // replacing it, so the button keeps its shape and only its color changes.
        btn.getBackground().setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorBack,
                        BlendModeCompat.SRC_ATOP));

        colorText = getStyleColor("ui.user-account.button.major", "color", Color.BLACK);
        btn.setTextColor(colorText);
    }

    protected void updateMinorButtonColors(Button btn) {
        int colorText;

        colorText = getStyleColor("ui.user-account.button.minor", "color", Color.BLACK);
        btn.setTextColor(colorText);
    }

    protected void updateTextColor(TextView view) {
        int colorText;

        colorText = getStyleColor("ui.user-account.text", "color", Color.BLACK);
        view.setTextColor(colorText);
    }

    protected void updateTitleColor(TextView view) {
        int colorText;

        colorText = getStyleColor("ui.user-account.title", "color", Color.BLACK);
        view.setTextColor(colorText);
    }

    protected void updateInputColor(TextInputEditText edtInput, TextInputLayout tilInput) {
        int colorText, colorHint;

        colorText = getStyleColor("ui.user-account.text", "color", Color.BLACK);
        colorHint = getStyleColor("ui.user-account.hint", "color", Color.GRAY);

        edtInput.setTextColor(colorText);
        // The hint color also tints the field's underline through the background tint, so the line
        // and the floating label match.
        edtInput.setBackgroundTintList(ColorStateList.valueOf(colorHint));
        tilInput.setDefaultHintTextColor(ColorStateList.valueOf(colorHint));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Non-Activity contexts are skipped without error and leave the listener null.
        if (context instanceof Activity) {
            try {
                mListener = (AccountPageListener) context;
            } catch (ClassCastException e) {
                // Rethrown with the context in the message so a host that does not implement the
                // interface fails at attach time and the message names that host.
                throw new ClassCastException(context + " must implement AccountPageListener");
            }
        }
    }

    public AccountPageListener getListener() {
        return mListener;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Logic
    //////////////////////////////////////////////////////////////////////////////////////////
    protected void sendPasswordResetEmail(String emailAddress) {
        // A null or blank address, or a missing handler, returns without any request, alert or
        // log.
        if (StringUtils.isNotBlank(emailAddress)) {
            DatabaseHandler dbHandler = getDatabaseHandler();
            if (dbHandler != null) {
                DatabaseListener dbListener = new DatabaseListener() {
                    @Override
                    public void onDatabaseOperationSuccess() {
                        Log.i("Account", "Send Password Reset Email success: " + emailAddress);
                        alertMessage(getString("Account_Reset_Password"),
                                getString("Account_Message_Reset_Password_Email_Sent"));
                    }

                    @Override
                    public void onDatabaseOperationFail(String errCode, String errMsg) {
                        // On failure the user sees no alert; the error goes only to the log.
                        logFail("Send Password Reset Email failed: ", errCode, errMsg);
                    }
                };
                dbHandler.sendPasswordResetEmail(emailAddress, dbListener);
            }
        }
    }

    protected String getCurrentUserEmailAddress() {
        DatabaseHandler dbHandler = getDatabaseHandler();
        DatabaseUser dbUser = (dbHandler != null) ? dbHandler.getCurrentUser() : null;
        // Returns an empty string rather than null when there is no handler or no signed-in user.
        return (dbUser != null) ? dbUser.getEmailAddress() : "";
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Validation
    //////////////////////////////////////////////////////////////////////////////////////////

    protected boolean isValidEmailAddress(String email) {
        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "^.+@.+(\\.[^\\.]+)+$";

        pattern = Pattern.compile(EMAIL_PATTERN);
        // Pattern.matcher throws on a null input, so the caller must pass a non-null string, for
        // example the output of getStringFromEditText.
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Logging
    //////////////////////////////////////////////////////////////////////////////////////////

    protected void logFail(String msg, String errCode, String errMsg) {
        // A null error code is shown as empty brackets. For example, msg "Send Password Reset
        // Email failed: " with errMsg "timeout" and a null code logs "Send Password Reset Email
        // failed: timeout []".
        Log.i("Account", msg + errMsg + " [" + StringUtils.nullToEmpty(errCode) + "]");
    }
}

/*
 * Change-password page with current, new and confirm fields plus a change button and a
 * forgot-password button. The change button checks the new and confirm values locally, then passes
 * the current and new passwords to the DatabaseHandler. On success the host is told through
 * onAccountPasswordChangeSuccess; on failure an alert asks the user to check the connection. The
 * forgot button sends a reset email to the signed-in user's address through the base class.
 */
package org.renvaren.app.android.common.fragment.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.renvaren.app.android.common.DatabaseHandler;
import org.renvaren.app.android.common.R;
import org.renvaren.app.lib.common.database.DatabaseListener;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AccountChangePasswordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccountChangePasswordFragment extends AccountBaseFragment {
    /**
     * Kept as fields because the click handlers read them after onCreateView has returned.
     */
    private TextInputEditText edtCurrentPassword;
    private TextInputEditText edtNewPassword;
    private TextInputEditText edtConfirmNewPassword;

    public AccountChangePasswordFragment() {
        // Required empty public constructor
    }

    public static AccountChangePasswordFragment newInstance() {
        return new AccountChangePasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_account_change_password, container, false);

        // Each field gets a localized hint and the shared input colors, and the same pattern is
        // repeated for all three fields.
        edtCurrentPassword = (TextInputEditText)view.findViewById(R.id.edtCurrentPassword);
        TextInputLayout tilCurrentPassword = (TextInputLayout)view.findViewById(R.id.tilCurrentPassword);
        tilCurrentPassword.setHint(getString("Account_Current_Password"));
        updateInputColor(edtCurrentPassword, tilCurrentPassword);

        edtNewPassword = (TextInputEditText)view.findViewById(R.id.edtNewPassword);
        TextInputLayout tilNewPassword = (TextInputLayout)view.findViewById(R.id.tilNewPassword);
        tilNewPassword.setHint(getString("Account_New_Password"));
        updateInputColor(edtNewPassword, tilNewPassword);

        edtConfirmNewPassword = (TextInputEditText)view.findViewById(R.id.edtConfirmNewPassword);
        TextInputLayout tilConfirmNewPassword = (TextInputLayout)view.findViewById(R.id.tilConfirmNewPassword);
        tilConfirmNewPassword.setHint(getString("Account_Confirm_New_Password"));
        updateInputColor(edtConfirmNewPassword, tilConfirmNewPassword);

        Button btnChange = (Button)view.findViewById(R.id.btnChange);
        btnChange.setText(getString("Account_Change_Password"));
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        updateMajorButtonColors(btnChange);

        Button btnForgotPassword = (Button)view.findViewById(R.id.btnForgotPassword);
        btnForgotPassword.setText(getString("Account_Forgot_Password"));
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPasswordResetEmail();
            }
        });
        updateMinorButtonColors(btnForgotPassword);

        return view;
    }

    /**
     * Private overload that picks the signed-in user's address. With no user the address is "" and
     * the base method sends nothing.
     */
    private void sendPasswordResetEmail() {
        String emailAddress = getCurrentUserEmailAddress();
        sendPasswordResetEmail(emailAddress);
    }

    /**
     * The current password is passed on exactly as typed, not trimmed and not checked locally.
     * Only the new and confirm values are validated before the request.
     */
    private void changePassword() {
        String currentPassword = getStringFromEditText(edtCurrentPassword);
        String newPassword = getStringFromEditText(edtNewPassword);
        String confirmPassword = getStringFromEditText(edtConfirmNewPassword);

        if (checkPasswords(newPassword, confirmPassword)) {
            DatabaseHandler dbHandler = getDatabaseHandler();
            DatabaseListener dbListener = new DatabaseListener() {
                @Override
                public void onDatabaseOperationSuccess() {
                    Log.i("Account", "Change password success");
                    // The host decides where to go after a successful change; this page does not
                    // close itself.
                    getListener().onAccountPasswordChangeSuccess();
                }

                @Override
                public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                    logFail("Change password failed: ", errorCode, errorMessage);
                    String msg = getString("Account_Message_Change_Password_Error") + " " + getString("Account_Message_Check_Internet");
                    alertMessage(getString("Account_Change_Password"), msg);
                }
            };
            dbHandler.changePassword(currentPassword, newPassword, dbListener);
        }
    }

    /**
     * Shows at most one alert. A blank value or one under 6 characters, such as "abc12", clears
     * both new-password fields. A value of "abcdef" with the confirm field "abcdeg" clears only
     * the confirm field.
     */
    private boolean checkPasswords(String password, String confirmPassword) {
        boolean result = true;
        if (StringUtils.isBlank(password) || (password.length() < 6)) {
            alertMessage(getString("Account_Change_Password"), getString("Account_Message_Enter_Valid_Password"));
            edtNewPassword.setText("");
            edtConfirmNewPassword.setText("");
            result = false;
        } else if (! password.equals(confirmPassword)) {
            alertMessage(getString("Account_Change_Password"), getString("Account_Message_Passwords_Not_Matching"));
            edtConfirmNewPassword.setText("");
            result = false;
        }

        return result;
    }

    @Override
    public int getPageMode() {
        return 33;
    }

}

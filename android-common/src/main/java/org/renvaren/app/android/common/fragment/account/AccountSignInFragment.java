/*
 * Sign-in form with email and password inputs. The sign-in button first checks that both inputs
 * are non-blank, then calls signInWithEmailAndPassword with a listener. That listener reports
 * success through getListener().onAccountSignInSuccess or turns the error code into an alert. The
 * forgot-password button sends a reset for whatever address is currently typed.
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

public class AccountSignInFragment extends AccountBaseFragment {

    /**
     * Both fields are assigned in onCreateView and read at click time by the handlers below.
     */
    private TextInputEditText edtEmailAddress;
    private TextInputEditText edtPassword;

    public AccountSignInFragment() {
        // Required empty public constructor
    }

    public static AccountSignInFragment newInstance() {
        return new AccountSignInFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_sign_in, container, false);

        edtEmailAddress = view.findViewById(R.id.edtEmailAddress);
        TextInputLayout tilEmailAddress = view.findViewById(R.id.tilEmailAddress);
        tilEmailAddress.setHint(getString("Account_Email_Address"));
        updateInputColor(edtEmailAddress, tilEmailAddress);
        edtPassword = view.findViewById(R.id.edtPassword);
        TextInputLayout tilPassword = view.findViewById(R.id.tilPassword);
        tilPassword.setHint(getString("Account_Password"));
        updateInputColor(edtPassword, tilPassword);

        Button btnSignIn = view.findViewById(R.id.btnSignIn);
        btnSignIn.setText(getString("Account_Sign_In_Button"));
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInUser();
            }
        });
        updateMajorButtonColors(btnSignIn);
        Button btnForgotPassword = view.findViewById(R.id.btnForgotPassword);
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
     * Nothing is checked here: the typed text, blank or not, goes straight to the inherited
     * one-argument overload.
     */
    private void sendPasswordResetEmail() {
        String emailAddress = getStringFromEditText(edtEmailAddress);
        sendPasswordResetEmail(emailAddress);
    }

    /**
     * If checkData fails, it has already shown its alert, so the method returns without hiding the
     * keyboard or contacting the handler.
     */
    private void signInUser() {
        final String emailAddress = getStringFromEditText(edtEmailAddress);
        String password = getStringFromEditText(edtPassword);
        if (checkData(emailAddress, password)) {
            hideSystemKeyboard(edtEmailAddress);
            hideSystemKeyboard(edtPassword);
            final DatabaseHandler dbHandler = getDatabaseHandler();
            DatabaseListener dbListener = new DatabaseListener() {

                @Override
                public void onDatabaseOperationSuccess() {
                    // emailAddress is final so the anonymous listener can capture it for this log
                    // line.
                    Log.i("Account", "Sign In success: " + emailAddress);
                    getListener().onAccountSignInSuccess();
                }

                @Override
                public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                    logFail("Sign In failed: ", errorCode, errorMessage);
                    // An invalid email, an unknown user and a wrong password all get one shared
                    // message, so the dialog does not say which input was wrong. Any other code,
                    // including null, gets the generic error plus the internet-check hint.
                    if ("ERROR_INVALID_EMAIL".equals(errorCode) ||
                        "ERROR_USER_NOT_FOUND".equals(errorCode) ||
                        "ERROR_WRONG_PASSWORD".equals(errorCode)) {
                        alertMessage(getString("Account_Sign_In_Title"),
                                getString("Account_Message_Incorrect_Email_Password"));
                    } else {
                        final String msg =
                            getString("Account_Message_Sign_In_Error") + " " +
                                    getString("Account_Message_Check_Internet");
                        alertMessage(getString("Account_Sign_In_Title"), msg);
                    }
                }
            };
            dbHandler.signInWithEmailAndPassword(emailAddress, password, dbListener);
        }
    }

    /**
     * Both inputs must pass StringUtils.isNotBlank. On failure this method shows the alert itself
     * and returns false, so callers only need to stop.
     */
    private boolean checkData(String emailAddress, String password) {
        boolean result = false;
        if (StringUtils.isNotBlank(emailAddress) && StringUtils.isNotBlank(password)) {
            result = true;
        }
        else {
            alertMessage(getString("Account_Sign_In_Title"),
                    getString("Account_Message_Enter_Email_And_Password"));
        }
        return result;
    }


    @Override
    public int getPageMode() {
        return 32;
    }
}

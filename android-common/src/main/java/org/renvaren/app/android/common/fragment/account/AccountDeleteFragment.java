/*
 * Account-deletion page where the user confirms with their password. submit reads the password and
 * alerts if it is blank; otherwise it asks the DatabaseHandler to delete the user. After success,
 * a non-cancelable-style alert is shown, and the host hears onAccountDeleteUserSuccess only when
 * that dialog closes. The forgot-password button sends a reset email to the current user's
 * address, just as on the change-password page.
 */
package org.renvaren.app.android.common.fragment.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.renvaren.app.android.common.DatabaseHandler;
import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.components.OnDialogClosedListener;
import org.renvaren.app.lib.common.database.DatabaseListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AccountDeleteFragment extends org.renvaren.app.android.common.fragment.account.AccountBaseFragment {
    private TextInputEditText edtPassword;

    public AccountDeleteFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument Bundle, so getArguments() on this fragment is not null.
     */
    public static AccountDeleteFragment newInstance() {
        AccountDeleteFragment fragment = new AccountDeleteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_delete, container, false);

        TextView info = (TextView)view.findViewById(R.id.txtDeleteInfo);
        info.setText(getString("Account_Delete_Account_Info"));
        updateTextColor(info);

        edtPassword = (TextInputEditText)view.findViewById(R.id.edtPassword);
        TextInputLayout tilPassword = (TextInputLayout)view.findViewById(R.id.tilPassword);
        tilPassword.setHint(getString("Account_Password"));
        updateInputColor(edtPassword, tilPassword);

        Button btnSubmit = (Button)view.findViewById(R.id.btnSubmit);
        btnSubmit.setText(getString("Account_Delete_Account_Button"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        updateMajorButtonColors(btnSubmit);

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
     * Button entry point that delegates straight to deleteAccount.
     */
    private void submit() {
        deleteAccount();
    }

    /**
     * Uses the signed-in user's address. With no user, the base method gets "" and sends nothing.
     */
    private void sendPasswordResetEmail() {
        String emailAddress = getCurrentUserEmailAddress();
        sendPasswordResetEmail(emailAddress);
    }

    private void deleteAccount() {
        String password = getStringFromEditText(edtPassword);

        // The keyboard is hidden before validation, so it is dismissed on both the blank-password
        // path and the request path.
        hideSystemKeyboard(edtPassword);

        // Only emptiness is checked here. Whether the password is correct is left to the
        // deleteUser call.
        if (StringUtils.isBlank(password)) {
            String msg = getString("Account_Message_Delete_Account_Need_Password");
            alertMessage(getString("Account_Delete_Account_Title"), msg);
        } else {
            DatabaseHandler dbHandler = getDatabaseHandler();
            DatabaseListener dbListener = new DatabaseListener() {
                @Override
                public void onDatabaseOperationSuccess() {
                    Log.i("Account", "Delete user success");
                    // done, go back
                    OnDialogClosedListener listener = new OnDialogClosedListener() {
                        @Override
                        public void onDialogClosed() {
                            getListener().onAccountDeleteUserSuccess();
                        }
                    };

                    alertMessage(getString("Account_Delete_Account_Title"),
                            getString("Account_Message_Delete_Account_Success"),
                            listener, false);

                }

                @Override
                public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                    // Only the error message is logged here, not the error code.
                    Log.i("Account", "Delete user failed: " + errorMessage);
                    String msg = getString("Account_Message_Delete_Account_Error");
                    alertMessage(getString("Account_Delete_Account_Title"), msg);
                }
            };

            // This path is passed to deleteUser together with the password.
            String path = "/authenticated-users";
            dbHandler.deleteUser(password, path, dbListener);
        }
    }

    @Override
    public int getPageMode() {
        return 36;
    }

}

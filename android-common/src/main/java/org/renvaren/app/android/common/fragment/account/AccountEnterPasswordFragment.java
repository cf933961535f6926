/*
 * Asks the user to re-enter their password before a pending profile change is applied. newInstance
 * stores the task and, for the profile task, the new email and name in the arguments Bundle;
 * submit reads them back later. The profile change is a chain of asynchronous calls: the email
 * update runs first with the password, and only its success callback starts the display-name
 * update. Success is reported through getListener().onAccountProfileEmailChangeSuccess, and
 * failures become alert dialogs chosen by error code.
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

public class AccountEnterPasswordFragment extends AccountBaseFragment {

    /**
     * Task code stored under "task" in the arguments; submit dispatches on it, and newInstance
     * stores email and name only when this value is passed.
     */
    public static final int TASK_CHANGE_PROFILE = 1;

    /**
     * Kept as a field because changeProfile reads the password at click time, after onCreateView
     * has assigned it.
     */
    private TextInputEditText edtPassword;

    public AccountEnterPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Data travels in the arguments Bundle rather than constructor parameters because Android
     * recreates fragments through the empty constructor and restores the same Bundle.
     */
    public static AccountEnterPasswordFragment newInstance(int task, String email, String name) {
        AccountEnterPasswordFragment fragment = new AccountEnterPasswordFragment();
        Bundle args = new Bundle();
        args.putInt("task", task);
        // For any other task, email and name are left out, so changeProfile would read null for
        // both.
        if (task == AccountEnterPasswordFragment.TASK_CHANGE_PROFILE) {
            args.putString("email", email);
            args.putString("name", name);
        }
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_enter_password, container, false);

        edtPassword = view.findViewById(R.id.edtPassword);
        TextInputLayout tilPassword = view.findViewById(R.id.tilPassword);
        tilPassword.setHint(getString("Account_Password"));
        updateInputColor(edtPassword, tilPassword);

        Button btnSubmit = view.findViewById(R.id.btnSubmit);
        btnSubmit.setText(getString("Button_Submit"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        updateMajorButtonColors(btnSubmit);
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

    private void submit() {
        // Any task value other than TASK_CHANGE_PROFILE falls through the switch, and the click
        // does nothing.
        int task = getArguments().getInt("task");
        switch (task) {
            case TASK_CHANGE_PROFILE:
                changeProfile();
                break;
        }
    }

    private void changeProfile() {
        // Absent keys yield null; newEmail decides below whether any request is sent, and newName
        // decides whether the name step follows.
        String newEmail = getArguments().getString("email", null);
        final String newName = getArguments().getString("name", null);
        String password = getStringFromEditText(edtPassword);
        hideSystemKeyboard(edtPassword);
        final DatabaseHandler dbHandler = getDatabaseHandler();
        DatabaseListener dbListener = new DatabaseListener() {

            @Override
            public void onDatabaseOperationSuccess() {
                Log.i("Account", "Change profile email address success");
                if (newName!= null) {
                    updateUserName(dbHandler, newName);
                } else {
                    getListener().onAccountProfileEmailChangeSuccess();
                }
            }

            @Override
            public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                Log.i("Account", "Change profile email address failed: " + errorMessage);
                if ("ERROR_EMAIL_ALREADY_IN_USE".equals(errorCode)) {
                    alertMessage(getString("Account_Change_Profile"),
                            getString("Account_Message_Email_Already_In_Use"));
                } else if ("ERROR_INVALID_EMAIL".equals(errorCode)) {
                    alertMessage(getString("Account_Change_Profile"),
                            getString("Account_Message_Enter_Valid_Email"));
                } else {
                    final String msg =
                        getString("Account_Message_Change_Profile_Error") + " " +
                                getString("Account_Message_Check_Internet");
                    alertMessage(getString("Account_Change_Profile"), msg);
                }
            }
        };
        // The whole chain starts from the email update; with newEmail null nothing is sent, no
        // listener runs, and a name-only change is not applied from here.
        if (newEmail != null)
            dbHandler.updateEmailOfCurrentUser(newEmail, password, dbListener);
    }

    /**
     * Second step of the chain, reached only from the email-success callback. It reports success
     * through the same callback used when no name was given.
     */
    private void updateUserName(DatabaseHandler dbHandler, String newName) {
        DatabaseListener dbListener = new DatabaseListener() {

            @Override
            public void onDatabaseOperationSuccess() {
                Log.i("Account", "Change profile user name success");
                getListener().onAccountProfileEmailChangeSuccess();
            }

            @Override
            public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                // Every failure here, whatever its code, shows the generic message; the email
                // change made in the first step stays in place.
                Log.i("Account", "Change profile user name failed: " + errorMessage);
                final String msg =
                    getString("Account_Message_Change_Profile_Error") + " " +
                            getString("Account_Message_Check_Internet");
                alertMessage(getString("Account_Change_Profile"), msg);
            }
        };
        dbHandler.updateDisplayNameOfCurrentUser(newName, dbListener);
    }

    /**
     * Unlike the sign-in page, the address comes from the signed-in user rather than from an input
     * field; it is handed to the inherited one-argument overload.
     */
    private void sendPasswordResetEmail() {
        String emailAddress = getCurrentUserEmailAddress();
        sendPasswordResetEmail(emailAddress);
    }

    @Override
    public int getPageMode() {
        return 35;
    }
}

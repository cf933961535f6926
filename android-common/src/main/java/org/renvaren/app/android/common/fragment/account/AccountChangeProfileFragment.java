/*
 * Profile page for editing the signed-in user's display name and email. updatePage fills the
 * fields and stores the current values, and saveProfile compares the edited values against them. A
 * name-only change is written through the DatabaseHandler. An email change is handed to the host
 * through onAccountChangeProfileEmail, and no change returns straight through
 * onAccountProfileChangeSuccess. The delete button only forwards to the host.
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
import org.renvaren.app.lib.common.database.DatabaseUser;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AccountChangeProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccountChangeProfileFragment extends AccountBaseFragment {
    private TextInputEditText edtName;
    private TextInputEditText edtEmailAddress;
    /**
     * Baseline values loaded by updatePage and used by saveProfile to detect changes. They stay
     * null when no user is signed in.
     */
    private String mCurrentName;
    private String mCurrentEmail;

    public AccountChangeProfileFragment() {
        // Required empty public constructor
    }

    public static AccountChangeProfileFragment newInstance() {
        return new AccountChangeProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_account_change_profile, container, false);

        edtName = (TextInputEditText)view.findViewById(R.id.edtFullName);
        TextInputLayout tilName = (TextInputLayout)view.findViewById(R.id.tilFullName);
        tilName.setHint(getString("Account_Full_Name"));
        updateInputColor(edtName, tilName);

        edtEmailAddress = (TextInputEditText)view.findViewById(R.id.edtEmailAddress);
        TextInputLayout tilEmailAddress = (TextInputLayout)view.findViewById(R.id.tilEmailAddress);
        tilEmailAddress.setHint(getString("Account_Email_Address"));
        updateInputColor(edtEmailAddress, tilEmailAddress);

        Button btnSave = (Button)view.findViewById(R.id.btnSave);
        btnSave.setText(getString("Account_Save_Changes_Button"));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        updateMajorButtonColors(btnSave);

        Button btnDeleteAccount = (Button)view.findViewById(R.id.btnDeleteAccount);
        btnDeleteAccount.setText(getString("Account_Delete_Account_Button"));
        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount();
            }
        });
        updateMinorButtonColors(btnDeleteAccount);

        // Runs after the fields are found, because updatePage writes into them.
        updatePage();

        return view;
    }

    /**
     * Leaves the fields empty if there is no handler, no sign-in or no current user.
     */
    private void updatePage() {
        DatabaseHandler dbHandler = getDatabaseHandler();
        if ((dbHandler != null) && dbHandler.isSignedIn()) {
            DatabaseUser user = dbHandler.getCurrentUser();
            if (user != null) {
                mCurrentName = user.getDisplayName();
                mCurrentEmail = user.getEmailAddress();
                edtName.setText(mCurrentName);
                edtEmailAddress.setText(mCurrentEmail);
            }
        }
    }

    private void saveProfile() {
        // Both values are trimmed before checking and comparing, so surrounding spaces alone never
        // count as a change.
        String name = getStringFromEditText(edtName).trim();
        String email = getStringFromEditText(edtEmailAddress).trim();
        if (checkData(name, email)) {
            DatabaseHandler dbHandler = getDatabaseHandler();
            DatabaseListener dbListener = new DatabaseListener() {
                @Override
                public void onDatabaseOperationSuccess() {
                    Log.i("Account", "Change profile user name success");
                    getListener().onAccountProfileChangeSuccess();
                }

                @Override
                public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                    logFail("Change profile user name failed: ", errorCode, errorMessage);
                    String msg = getString("Account_Message_Change_Profile_Error") + " " + getString("Account_Message_Check_Internet");
                    alertMessage(getString("Account_Change_Profile"), msg);
                }
            };

            if (email.equalsIgnoreCase(mCurrentEmail)) {
                // no email change, may be name change or no change
                hideSystemKeyboard(edtName);
                hideSystemKeyboard(edtEmailAddress);

                // The name is compared case-sensitively, so "ann" versus "Ann" is written to the
                // database.
                if (! name.equals(mCurrentName)) {
                    // name change, update db
                    dbHandler.updateDisplayNameOfCurrentUser(name, dbListener);
                } else {
                    // no change, go back
                    getListener().onAccountProfileChangeSuccess();
                }
            } else {
                // new email address
                String newName = (! name.equals(mCurrentName)) ? name : null;
                getListener().onAccountChangeProfileEmail(email, newName);
            }
        }
    }

    /**
     * Checks the name first and checks the email only if the name passed, so the user sees one
     * alert at a time.
     */
    private boolean checkData(String name, String emailAddress) {
        boolean result = true;
        if (StringUtils.isBlank(name)) {
            alertMessage(getString("Account_Change_Profile"), getString("Account_Message_Enter_Name"));
            result = false;
        }

        if (result && (! isValidEmailAddress(emailAddress))) {
            alertMessage(getString("Account_Change_Profile"), getString("Account_Message_Enter_Valid_Email"));
            result = false;
        }

        return result;
    }

    /**
     * Deletion happens on another page; this only tells the host that the button was pressed.
     */
    private void deleteAccount() {
        getListener().onAccountDeleteUserButtonPressed();
    }

    @Override
    public int getPageMode() {
        return 34;
    }
}

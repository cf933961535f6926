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
 * Sign-up screen: validates the four fields, creates the account, then sets its display name as a
 * second step.
 */
public class AccountSignUpFragment extends AccountBaseFragment {

    private TextInputEditText edtName;
    private TextInputEditText edtEmailAddress;
    private TextInputEditText edtPassword;
    private TextInputEditText edtConfirmPassword;

    //region "Static Methods
    public static AccountSignUpFragment newInstance() {
        return new AccountSignUpFragment();
    }
    //endregion

    //region "Overridden Fragment behavior
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_sign_up, container, false);

        // Full Name
        edtName = (TextInputEditText)view.findViewById(R.id.edtFullName);
        TextInputLayout tilFullName = (TextInputLayout) view.findViewById(R.id.tilFullName);
        tilFullName.setHint(getString("Account_Full_Name"));
        updateInputColor(edtName, tilFullName);

        // Email address
        edtEmailAddress = (TextInputEditText)view.findViewById(R.id.edtEmailAddress);
        TextInputLayout tilEmailAddress = (TextInputLayout)view.findViewById(R.id.tilEmailAddress);
        tilEmailAddress.setHint(getString("Account_Email_Address"));
        updateInputColor(edtEmailAddress, tilEmailAddress);

        // Password
        edtPassword = (TextInputEditText)view.findViewById(R.id.edtPassword);
        TextInputLayout tilPassword = (TextInputLayout)view.findViewById(R.id.tilPassword);
        tilPassword.setHint(getString("Account_Password"));
        updateInputColor(edtPassword, tilPassword);

        // Confirm password
        edtConfirmPassword = (TextInputEditText)view.findViewById(R.id.edtConfirmPassword);
        TextInputLayout tilConfirmPassword = (TextInputLayout)view.findViewById(R.id.tilConfirmPassword);
        tilConfirmPassword.setHint(getString("Account_Confirm_Password"));
        updateInputColor(edtConfirmPassword, tilConfirmPassword);

        // Sign up button
        Button btnSignUp = (Button)view.findViewById(R.id.btnSignUp);
        btnSignUp.setText(getString("Account_Sign_Up_Button"));
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpUser();
            }
        });
        updateMajorButtonColors(btnSignUp);


        return view;
    }
    //endregion

    //region "Private Helpers"

    /**
     * Signs up a user with the credentials entered on the screen
     */
    private void signUpUser() {

        String emailAddress = getStringFromEditText(edtEmailAddress);
        String password = getStringFromEditText(edtPassword);
        String passwordConfirm = getStringFromEditText(edtConfirmPassword);
        String displayName = getStringFromEditText(edtName);

        // Nothing reaches the database unless every field passes checkData, which has already
        // shown its own alert on failure.
        if(checkData(
                displayName,
                emailAddress,
                password,
                passwordConfirm)) {
            // get a reference to the database service
            DatabaseHandler dbHandler = getDatabaseHandler();

            // check if successfully obtained reference
            if (dbHandler != null) {

                // create database listener
                DatabaseListener dbListener = new DatabaseListener() {

                    /**
                     * This method will be called by db service when transaction completes successfully
                     */
                    @Override
                    public void onDatabaseOperationSuccess() {
                        // now update the user's display name
                        updateUserDisplayName(emailAddress, displayName);
                    }

                    /**
                     * This method will be called by db service if transaction fails
                     *
                     * @param errorCode Error code string from db service
                     * @param errorMessage Error message from db service
                     */
                    @Override
                    public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                        // The error code picks which message the user sees; any code not listed
                        // below is reported as a connectivity problem.
                        logFail("Sign Up failed: ", errorCode, errorMessage);
                        if("ERROR_EMAIL_ALREADY_IN_USE".equals(errorCode)) {
                            alertMessage(
                                    getString("Account_Sign_Up_Title"),
                                    getString("Account_Message_Email_Already_In_Use"));
                        } else if("ERROR_WEAK_PASSWORD".equals(errorCode)) {
                            alertMessage(
                                    getString("Account_Sign_Up_Title"),
                                    getString("Account_Message_Enter_Valid_Password"));
                        } else if("ERROR_INVALID_EMAIL".equals(errorCode)) {
                            alertMessage(
                                    getString("Account_Sign_Up_Title"),
                                    getString("Account_Message_Enter_Valid_Email"));
                        } else if("ERROR_OPERATION_NOT_ALLOWED".equals(errorCode)) {
                            // registered using a method that is not enabled in the database
                            String msg = getString("Account_Message_Sign_Up_Error") + " " +
                                    getString("Account_Message_Database_Error") +
                                    "\n\n\"" + errorMessage + "\"";
                            // Only this branch shows the service's own error message, quoted on a
                            // separate paragraph after the generic text.
                            alertMessage(
                                    getString("Account_Sign_Up_Title"),
                                    msg);
                        } else {
                            // other errors can be attributed to network connectivity
                            String msg = getString("Account_Message_Sign_Up_Error") + " " +
                                            getString("Account_Message_Check_Internet");
                            alertMessage(
                                    getString("Account_Sign_Up_Title"),
                                    msg);
                        }
                    }
                };

                // now perform the transaction
                dbHandler.createUserWithEmailAndPassword(emailAddress, password, dbListener);
            }
        }
    }

    /**
     * This method will take user profile and update user account to change name
     *
     * @param emailAddress Email address
     * @param displayName Display Name of the user
     */
    private void updateUserDisplayName(String emailAddress, String displayName) {

        // get a reference to the database service
        DatabaseHandler dbHandler = getDatabaseHandler();

        // check if successfully obtained reference
        if (dbHandler != null) {

            // create database listener
            DatabaseListener dbListener = new DatabaseListener() {

                /**
                 * This method will be called by db service when transaction completes successfully
                 */
                @Override
                public void onDatabaseOperationSuccess() {
                    // notify the parent activity about successful sign up
                    Log.i("Account", "Sign Up success: " + emailAddress);
                    // Success is reported to the listener only after both account creation and the
                    // name update have succeeded.
                    getListener().onAccountSignUpSuccess();
                }

                /**
                 * This method will be called by db service if transaction fails
                 *
                 * @param errorCode Error code string from db service
                 * @param errorMessage Error message from db service
                 */
                @Override
                public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                    // User has signed up successfully, but db service failed to update the
                    // user profile.
                    logFail("Sign Up failed: ", errorCode, errorMessage);
                    // At this point the account already exists, so a retry with the same email
                    // would hit the already-in-use branch.
                    alertMessage(
                            getString("Account_Sign_Up_Title"),
                            getString("Account_Message_Sign_Up_Error"));
                }
            };

            // now perform the transaction
            dbHandler.updateDisplayNameOfCurrentUser(displayName, dbListener);

        }
    }

    /**
     * This method will check the values enter at the sign up screen and displays the error message
     * when any mismatch found
     *
     * @param name name entered by the user
     * @param emailAddress email address entered by the user
     * @param password password entered by the user
     * @param confirmPassword confirm password entered by the user
     * @return true if all values are valid
     */
    private boolean checkData(String name, String emailAddress, String password, String confirmPassword) {

        // Checks run in order name, email, password, and at most one alert is shown: the first
        // failure stops later checks.
        boolean result = true;

        if(StringUtils.isBlank(name)) {
            alertMessage(
                    getString("Account_Sign_Up_Title"),
                    getString("Account_Message_Enter_Name"));
            result = false;
        }

        if(result) {
            if(!isValidEmailAddress(emailAddress)) {
                alertMessage(
                        getString("Account_Sign_Up_Title"),
                        getString("Account_Message_Enter_Valid_Email"));
                result = false;
            }
        }

        if(result) {
            // Passwords shorter than 6 characters are rejected here, before the service sees them;
            // both password fields are cleared.
            if (StringUtils.isBlank(password) || (password.length() < 6)) {
                alertMessage(
                        getString("Account_Sign_Up_Title"),
                        getString("Account_Message_Enter_Valid_Password"));
                edtPassword.setText("");
                edtConfirmPassword.setText("");
                result = false;
            } else {
                // A mismatch clears only the confirmation field, so the user keeps the first
                // password and retypes the second.
                if(!password.equals(confirmPassword)) {
                    alertMessage(
                            getString("Account_Sign_Up_Title"),
                            getString("Account_Message_Passwords_Not_Matching"));
                    edtConfirmPassword.setText("");
                    result = false;
                }
            }
        }

        return result;
    }

    //endregion

    //region "Accessors"
    @Override
    public int getPageMode() {
        // Page mode value returned for this screen.
        return 31;
    }
    //endregion
}

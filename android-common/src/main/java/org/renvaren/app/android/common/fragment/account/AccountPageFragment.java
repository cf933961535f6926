/*
 * Shows one of two panels in a ViewSwitcher, chosen by whether the DatabaseHandler reports a
 * signed-in user. The login panel offers sign-in and sign-up; the account panel shows the user's
 * name and email, plus sign-out, change-profile and change-password buttons. updatePage keeps the
 * panel in step with the sign-in state and runs when the view is built, on every resume, and after
 * a sign-out. Each navigation button only forwards to the object returned by getListener. Sign-out
 * goes through a confirmation dialog first.
 */
package org.renvaren.app.android.common.fragment.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.renvaren.app.android.common.DatabaseHandler;
import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.database.DatabaseUser;

public class AccountPageFragment extends AccountBaseFragment {

    /**
     * The two children of mViewSwitcher; updatePage compares getCurrentView against them to decide
     * whether to flip.
     */
    private View mLoginView;
    private View mAccountView;
    private ViewSwitcher mViewSwitcher;
    /**
     * Filled from the current user in updatePage, so they show the values from the last update.
     */
    private TextView txtDisplayName;
    private TextView txtEmailAddress;

    public AccountPageFragment() {
        // Required empty public constructor
    }

    public static AccountPageFragment newInstance() {
        return new AccountPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_page, container, false);

        // The switcher holds these two panels, login first and account second, which is the order
        // updatePage relies on when it calls showNext and showPrevious.
        mViewSwitcher = view.findViewById(R.id.viewSwitcher);
        mLoginView = view.findViewById(R.id.viewLogin);
        mAccountView = view.findViewById(R.id.viewAccount);

        TextView info = view.findViewById(R.id.txtLoginInfoHeading);
        info.setText(getString("Account_Login_Page_Heading"));
        updateTitleColor(info);
        info = view.findViewById(R.id.txtLoginInfo);
        info.setText(getString("Account_Login_Page_Info"));
        updateTextColor(info);
        Button btnSignIn = view.findViewById(R.id.btnSignIn);
        btnSignIn.setText(getString("Account_Sign_In_Button"));
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInUser();
            }
        });
        updateMajorButtonColors(btnSignIn);
        Button btnSignUp = view.findViewById(R.id.btnSignUp);
        btnSignUp.setText(getString("Account_Sign_Up_Button"));
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpUser();
            }
        });
        updateMajorButtonColors(btnSignUp);

        txtDisplayName = view.findViewById(R.id.txtDisplayName);
        updateTitleColor(txtDisplayName);
        txtEmailAddress = view.findViewById(R.id.txtEmailAddress);
        updateTextColor(txtEmailAddress);
        info = view.findViewById(R.id.txtAccountInfo);
        info.setText(getString("Account_Logged_In_Page_Info"));
        updateTextColor(info);
        Button btnSignOut = view.findViewById(R.id.btnSignOut);
        btnSignOut.setText(getString("Account_Sign_Out_Button"));
        btnSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOutUser();
            }
        });
        updateMajorButtonColors(btnSignOut);

        Button btnChangeProfile = view.findViewById(R.id.btnChangeProfile);
        btnChangeProfile.setText(getString("Account_Change_Profile"));
        btnChangeProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeProfile();
            }
        });
        updateMinorButtonColors(btnChangeProfile);
        Button btnChangePassword = view.findViewById(R.id.btnChangePassword);
        btnChangePassword.setText(getString("Account_Change_Password"));
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        updateMinorButtonColors(btnChangePassword);

        // Runs here so the correct panel is shown as soon as the view is built, before the first
        // onResume.
        updatePage();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every resume so the panel reflects sign-in changes made while this page
        // was not in the foreground.
        updatePage();
    }

    /**
     * Nothing changes until the dialog answers: only SIGN_OUT signs the user out, and CANCEL
     * leaves everything as it was.
     */
    private void signOutUser() {
        final String title = getString("Account_Sign_Out_Button");
        final String message = getString("Account_Sign_Out_Button_Confirmation");
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.getButtons().add(ButtonType.SIGN_OUT);
        info.getButtons().add(ButtonType.CANCEL);
        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.SIGN_OUT) {
                    final DatabaseHandler dbHandler = getDatabaseHandler();
                    // With no handler the sign-out call is skipped, but updatePage still runs;
                    // since it treats a null handler as signed out, the login panel appears.
                    if (dbHandler != null) {
                        dbHandler.signOut();
                    }
                    updatePage();
                }
            }
        };
        info.setListener(listener);
        showMessageDialog(info);

    }

    /**
     * A null handler counts as signed out. The user's details are written only on the signed-in
     * path.
     */
    private void updatePage() {
        final View currentView = mViewSwitcher.getCurrentView();
        final DatabaseHandler dbHandler = getDatabaseHandler();
        if (dbHandler != null && dbHandler.isSignedIn()) {
            // With two children, showNext and showPrevious wrap around, so calling them when the
            // correct panel is already shown would flip to the wrong one; the current-view check
            // prevents that.
            if (currentView != mAccountView) {
                mViewSwitcher.showNext();
            }
            DatabaseUser user = dbHandler.getCurrentUser();
            // If no user object comes back, the text views keep their previous contents.
            if (user != null) {
                txtDisplayName.setText(user.getDisplayName());
                txtEmailAddress.setText(user.getEmailAddress());
            }
        } else {
            if (currentView != mLoginView) {
                mViewSwitcher.showPrevious();
            }
        }
    }

    /**
     * The four handlers below only forward the press to the listener; this fragment performs no
     * navigation itself.
     */
    private void signInUser() {
        getListener().onAccountLoginSignInButtonPressed();
    }

    private void signUpUser() {
        getListener().onAccountLoginSignUpButtonPressed();
    }

    private void changePassword() {
        getListener().onAccountChangePasswordButtonPressed();
    }

    private void changeProfile() {
        getListener().onAccountChangeProfileButtonPressed();
    }

    @Override
    public int getPageMode() {
        return 30;
    }
}

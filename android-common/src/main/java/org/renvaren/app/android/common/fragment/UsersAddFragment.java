/*
 * Shows an HTML add-user form and turns the links it fires into actions: submitting the form,
 * skipping registration, opening web, mail or phone links, or moving on after registration. A
 * submission is parsed from the link's query string and checked against the required fields in the
 * security config, then built into a User. Depending on config, the user is either written to the
 * remote database after an internet check and an anonymous sign-in if needed, or handled locally
 * straight away. The last step depends on the security mode: code-required saves the user locally
 * and shows an access code dialog, while register stores the user id in preferences and loads a
 * completion page.
 */
package org.renvaren.app.android.common.fragment;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.DatabaseManager;
import org.renvaren.app.android.common.UserManager;
import org.renvaren.app.android.common.utils.InternetCheck;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventRegisterUser;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.database.DatabaseListener;
import org.renvaren.app.lib.common.users.User;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetails;
import org.renvaren.app.lib.common.users.UsersDisplayWriter;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class UsersAddFragment extends CommonViewerFragment {
    /**
     * Log tag for the analytics messages written by trackAddUser.
     */
    private static final String LOG_TAG_ANALYTICS = "AB-Analytics";

    /**
     * Implemented by the calling activity so it can supply an access code for a device id
     * and be notified when the user registers or skips registration.
     */
    public interface OnGenerateListener {
        void onUserRegistered();
        void onSkipRegistration();
        String getCodeForDeviceId(String deviceId);
    }

    /**
     * The page mode is only stored here and returned by getPageMode.
     */
    public static UsersAddFragment newInstance(int pageMode) {
        UsersAddFragment f = new UsersAddFragment();
        f.setPageMode(pageMode);
        return f;
    }

    private int mPageMode;
    /**
     * Set when a submission starts and cleared on every failure, after the registration completed
     * page and when the form is reloaded; while it is set, handleLinkPressed ignores every link so
     * a second tap cannot start a duplicate save.
     */
    private boolean mSubmittingData = false;
    /**
     * Built by the latest complete submission and read later by the database callbacks, preference
     * saving, analytics and the access code dialog.
     */
    private User mUser;
    /**
     * Called without a null check on register, skip and code-lookup paths, so setListener must run
     * before links are handled.
     */
    private OnGenerateListener mListener;

    @Override
    public int getPageMode() {
        return mPageMode;
    }

    public void setPageMode(int pageMode) {
        mPageMode = pageMode;
    }

    @Override
    protected void displayContent() {
        UsersDisplayWriter writer = getDataManager().getUsersDisplayWriter();
        String html = writer.getHtmlForAddUserScreen();
        getViewer().enableJavaScript();
        getViewer().loadHtml(html);
        // Reloading the form clears the busy flag so the new form can be submitted.
        mSubmittingData = false;
    }

    @Override
    protected void handleLinkPressed(String url) {
        if (mSubmittingData) {
            return;
        }
        // The lowercase copy is used only for the scheme tests; form parsing works on the
        // original-case text.
        String urlLower = url.toLowerCase();
        String inputText = StringUtils.removePathFromUrl(url);
        String formIdParam = "form-id=add-user";
        // Any one of the three markers routes to form handling, so a link such as
        // "?input-name=Ann" is a submission even without form-id.
        if (inputText.contains(formIdParam) || inputText.contains("device-id=") || inputText.contains("input-")) {
            onSubmitAddUserForm(inputText);
        }
        else if (inputText.equals("SKIP")) {
            // Only an exact "SKIP" link text skips; the date is saved before the listener is told.
            skipRegistration();
        }
        else if (urlLower.startsWith("http://") || urlLower.startsWith("https://") || urlLower.startsWith("mailto:")) {
            // open in web browser or email client
            showWebPageOrComposeEmail(url);
        }
        else if (urlLower.startsWith("tel:")) {
            dialPhoneNumber(url);
        }
        else {
            // Every link not matched above, such as a continue link on the completion page, tells
            // the listener the user is registered.
            startReadingAfterRegistration();
        }
    }

    private void onSubmitAddUserForm(String inputText) {
        mSubmittingData = true;
        // For "?form-id=add-user&input-name=Ann&device-id=AB12" this yields form-id (ignored),
        // input-name giving field "name" = "Ann", and device-id = "AB12"; a key with an empty
        // value never matches because the value needs at least one character.
        final Pattern pattern = Pattern.compile ("[?&]([A-Za-z0-9-_]+)=([^=&]+)");
        Matcher m = pattern.matcher(inputText);

        String deviceId = "";
        UserDetails details = new UserDetails();
        while (m.find()) {
            String key = m.group(1);
            if (key != null) {
                String value = decodeUtf8Url(m.group(2));
                // Trimming turns a value of only spaces into an empty detail, which then fails the
                // required-field check.
                value = value.trim();
                if (key.startsWith("input-")) {
                    String fieldCode = key.substring("input-".length());
                    details.add(fieldCode, value);
                }
                else if (key.equals("device-id")) {
                    deviceId = value;
                }
            }
        }

        boolean isFormCompleted = true;
        List<String> requiredFields = new ArrayList<>();
        SecurityMode mode = getSecurity().getMode();
        // In code-required mode a blank device id is the only missing field reported, and the
        // per-field checks are skipped.
        if (StringUtils.isBlank(deviceId) && mode == SecurityMode.CODE_REQUIRED) {
            isFormCompleted = false;
            requiredFields.add(getString("Security_Device_Id"));
        }
        else {
            for (UserDetailField field : getSecurity().getUserDetails()) {
                if (field.isRequired() && !details.hasNonEmptyDetail(field.getFieldCode())) {
                    isFormCompleted = false;
                    // The message lists field titles, not field codes.
                    requiredFields.add(field.getTitle().getFirstText());
                }
            }
        }
        if (!isFormCompleted) {
            String requiredFieldsStr = getRequiredFieldsAsString(requiredFields);
            String message = getString("User_Missing_Fields");
            alertMessage(message + "\n" + requiredFieldsStr);
            // Cleared so the user can correct the form and submit again.
            mSubmittingData = false;
        }

        else {
            if (mode == SecurityMode.CODE_REQUIRED) {
                // The activity supplies the code for the device; it is stored spaced out under
                // "accessCode", and showAccessCode strips the spaces again before display.
                String accessCode = mListener.getCodeForDeviceId(deviceId);
                String spacedAccessCode = StringUtils.spaceOutCharacters(accessCode, 2);
                details.add("accessCode", spacedAccessCode);
            }

            // save user details
            mUser = new User();
            mUser.setDateAdded(new Date());
            mUser.setDetails(details);
            UserManager userManager = getUserManager();
            // Records which administrator added the user, when one is known.
            if (userManager.hasAdministratorId()) {
                mUser.setAddedByAdminId(userManager.getAdministratorId());
            }

            // On the internet path the user is written to the database; otherwise the final step
            // runs at once with no database write.
            if (requiresInternet()) {
                getDataManager().initiateInternetCheck(getActivity(), new InternetCheck.InternetListener() {
                    @Override
                    public void onInternetCheckResult(boolean internet) {
                        if (internet) {
                            addUserToDatabase();
                        } else {
                            alertMessage(getString("User_Check_Internet"));
                            mSubmittingData = false;
                        }
                    }
                });
            } else {
                doAfterAddUserToDatabase();
            }
        }
    }

    private void startReadingAfterRegistration() {
        mListener.onUserRegistered();
    }

    private void skipRegistration() {
        saveSkipRegistrationDate();
        mListener.onSkipRegistration();
    }

    /**
     * Register mode always needs internet; other modes need it only when the "require-internet"
     * feature is present.
     */
    private boolean requiresInternet() {
        return (isInitialRegistrationScreen() ||
                getSecurity().getFeatures().hasFeature("require-internet"));

    }
    private Security getSecurity() {
        return getAppDefinition().getAppConfig().getSecurity();
    }

    /**
     * For ["Name", "Email"] this returns "Name, Email"; an empty list gives "".
     */
    private String getRequiredFieldsAsString(List<String> requiredFields) {
        StringBuilder sb = new StringBuilder();
        for (String field : requiredFields) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(field);
        }
        return sb.toString();
    }

    private void addUserToDatabase() {
        DatabaseManager dbManager = getDatabaseManager();
        DatabaseListener listener = new DatabaseListener() {
            public void onDatabaseOperationSuccess() {
                Log.i("AddUser", "Signed in.");
                addUserToDatabaseAfterSignIn();
            }
            public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                Log.e("AddUser", "Failed to sign in: " + errorMessage);
                // The in-progress flag is cleared so the form can be submitted again.
                alertMessage(getString("User_Database_Sign_In_Error"));
                mSubmittingData = false;
            }
        };
        // When not signed in, an anonymous sign-in runs first and its success callback continues
        // into addUserToDatabaseAfterSignIn.
        if (!dbManager.isSignedIn()) {
            dbManager.signInAnonymously(listener);
        }
        else {
            addUserToDatabaseAfterSignIn();
        }
    }

    private void addUserToDatabaseAfterSignIn() {
        // add user to database
        DatabaseListener listener = new DatabaseListener() {
            public void onDatabaseOperationSuccess() {
                Log.i("AddUser", "User added to database");
                // Signs out after a successful write, so the next submission signs in anonymously
                // again.
                getDatabaseManager().signOut();
                doAfterAddUserToDatabase();
            }
            public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                Log.e("AddUser", "Failed to add user");
                alertMessage(getString("User_Database_Add_User_Error"));
                mSubmittingData = false;
            }
        };
        // In register mode the user's id is the database's current signed-in user id, which is
        // later saved to preferences and sent to analytics.
        if (isInitialRegistrationScreen()) {
            String uid = getDatabaseManager().getCurrentUserId();
            mUser.setId(uid);
        }
        String path = getAppDefinition().getUsersDatabasePath();
        getDatabaseManager().addUser(path, mUser, listener);
    }

    private boolean isInitialRegistrationScreen() {
        return getSecurity().getMode() == SecurityMode.REGISTER;
    }

    /**
     * Stores the id under "registered-user-id".
     */
    private void saveRegisteredUserId() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registered-user-id", mUser.getId());
        editor.apply();
    }

    private void saveSkipRegistrationDate() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Gives a four-digit year, two-digit month and two-digit day joined by hyphens.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = DateUtils.getCurrentDate();
        String todayDate = sdf.format(date);
        editor.putString("registration-skip-date", todayDate);
        editor.apply();
    }

    private void doAfterAddUserToDatabase() {
        // track the added user
        trackAddUser();

        // Only these two modes have follow-up work; any other mode ends here after tracking.
        switch(getSecurity().getMode()) {
            case CODE_REQUIRED:
                // update user list
                getUserManager().addAndSaveNewUser(mUser, new Date());

                // show access code dialog
                showAccessCode();

                // close panel
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Closes the add-user panel once the access code dialog has been queued.
                    activity.onBackPressed();
                }
                break;
            case REGISTER:
                saveRegisteredUserId();

                // display success message
                UsersDisplayWriter writer = getDataManager().getUsersDisplayWriter();
                String html = writer.getHtmlForRegistrationCompletedScreen(mUser);
                getViewer().loadHtml(html);
                mSubmittingData = false;
                break;
        }
    }

    private void showAccessCode() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // An existing dialog with the same tag is removed in the same transaction, so only one
            // access code dialog is shown.
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Show-Access-Code");
            if (prev != null) {
                ft.remove(prev);
            }

            // strip spaces
            String accessCode = mUser.getDetails().getDetailValue("accessCode").replace(" ", "");

            // show dialog
            UsersShowAccessCodeDialogFragment newFragment = UsersShowAccessCodeDialogFragment.newInstance(accessCode);
            newFragment.show(ft, "Fragment-Users-Show-Access-Code");
        }
    }

    private DatabaseManager getDatabaseManager() {
        return getAppApplication().getDatabaseManager();
    }

    private void trackAddUser() {
        AppDefinition app = getAppDefinition();
        // Nothing is tracked when analytics is disabled; register mode sends a register-user event
        // with the user id, and other modes send an add-user event with the administrator id.
        if (app.getAppConfig().getAnalytics().isEnabled()) {
            String appName = app.getAppName();
            String appVersion = app.getVersionName();
            if (isInitialRegistrationScreen()) {
                String userId = mUser.getId();
                Log.i(LOG_TAG_ANALYTICS, String.format("UsersAddFragment::trackAddUser name=%s, version=%s, user=%s", appName, appVersion, userId));
                AnalyticsEventRegisterUser event = new AnalyticsEventRegisterUser();
                event
                        .withAttribute("regUserAppName", appName)
                        .withAttribute("regUserAppVersion", appVersion)
                        .withAttribute("regUserId", userId);
                getAppApplication().getAnalyticsManager().trackRegisterUser(event);
            }
            else {
                String adminId = getUserManager().getAdministratorId();
                Log.i(LOG_TAG_ANALYTICS, String.format("UsersAddFragment::trackAddUser name=%s, version=%s, admin=%s", appName, appVersion, adminId));
                AnalyticsEventAddUser event = new AnalyticsEventAddUser();
                event
                        .withAttribute("addUserAppName", appName)
                        .withAttribute("addUserAppVersion", appVersion)
                        .withAttribute("addUserAdminId", adminId);
                getAppApplication().getAnalyticsManager().trackAddUser(event);
            }
        }
    }

    private UserManager getUserManager() {
        return getAppApplication().getUserManager();
    }

    public void setListener(OnGenerateListener callback) {
        mListener = callback;
    }
}

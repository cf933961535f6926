/*
 * Edits the iOS resigning settings of the current app definition: a signing identity picked from a
 * combo box, a provisioning profile path and, when the settings report isKab(), a second
 * extension-app profile path. update() copies the stored Resigning values into the controls while
 * mPauseListeners is set, so the events this causes do not write back. After that, each user edit
 * calls saveAppInfo(), which copies all four values into Resigning and sets the modified flag only
 * if one of them changed. The Browse and Details buttons act on the path in their own text field:
 * Browse replaces it through a file chooser, and Details summarises the profile through
 * BuildEnvironment.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.SigningIdentityComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SigningIdentity;
import org.renvaren.app.builder.common.utils.SigningUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Resigning;

public class AppIosSigningPanel extends BaseWizardPage {
    private final JTextField txtProfile;
    private final JTextField txtKeyboardProfile;
    private final SigningIdentityComboBox cbxIdentity;
    /**
     * Set by update() while it loads the controls. The text changes and combo selection that
     * loading causes then do not run saveAppInfo() and overwrite Resigning with half-loaded
     * values.
     */
    private boolean mPauseListeners = false;
    private final JLabel lblIdentityDate;

    public AppIosSigningPanel(Settings settings) {
        super(settings);

        // Ten columns and 22 rows. Each constraint string such as "2, 8, 1, 1" reads column, row,
        // column span, row span. Row 8 holds the identity, row 9 its expiry date, row 15 the
        // profile and row 21 the extension-app profile.
        FormLayout layout = new FormLayout("6dlu, 50dlu, 10dlu, 100dlu, 30dlu:grow, 6dlu, 60dlu, 6dlu, 60dlu, 12dlu",
                "12dlu, pref, 8dlu, 12dlu, 1dlu, pref, 8dlu, 15dlu, 12dlu, 15dlu, 12dlu, 1dlu, pref, 8dlu, 15dlu, 12dlu, " +
                "    12dlu, 1dlu, pref, 8dlu, 15dlu, 12dlu");
        setLayout(layout);

        // One listener is shared by both profile text fields, so each document change reported to
        // it saves all four values again.
        SimpleDocumentListener listener = e -> saveAppInfo();
        JLabel lbl = buildMultiLineLabel(getString("Signing_iOS_Info"));
        add(lbl, "2, 2, 5, 1");
        lbl = buildBoldLabel(getString("Signing_iOS_Signing_Identity"));
        add(lbl, "2, 4, 5, 1");
        lbl = buildMultiLineLabel(getString("Signing_iOS_Signing_Identity_Info"));
        add(lbl, "2, 6, 9, 1");
        lbl = buildLabel(getString("Signing_iOS_Identity"));
        add(lbl, "2, 8, 1, 1");

        cbxIdentity = new SigningIdentityComboBox();
        add(cbxIdentity, "3, 8, 3, 1");
        // A new selection refreshes the expiry label before saving. mPauseListeners only stops the
        // save, not this label update.
        cbxIdentity.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateIdentityDate();
                saveAppInfo();
            }
        });
        // Add refreshIdentities button.
        JButton btnRefresh = new JButton(getString("Button_Refresh"));
        add(btnRefresh, "7, 8, 1, 1");
        btnRefresh.addActionListener((ActionEvent e) -> {
            refreshSigningIdentities();
        });

        lbl = buildLabel(getString("Signing_iOS_Expires"));
        add(lbl, "2,9,1,1");
        lblIdentityDate = buildLabel("");
        add(lblIdentityDate, "4,9,2,1");

        lbl = buildBoldLabel(getString("Signing_iOS_Provisioning_Profile"));
        add(lbl, "2, 11, 5, 1");

        lbl = buildMultiLineLabel(getString("Signing_iOS_Provisioning_Profile_Info"));
        add(lbl, "2, 13, 9, 1");

        lbl = buildLabel( getString("Signing_iOS_Profile"));
        add(lbl, "2, 15, 1, 1");

        txtProfile = new JTextField();
        add(txtProfile, "3, 15, 3, 1");
        txtProfile.getDocument().addDocumentListener(listener);

        // Add "Browse" button.
        JButton btnBrowse = new JButton(getString("Button_Browse"));
        add(btnBrowse, "7, 15, 1, 1");
        btnBrowse.addActionListener((ActionEvent e) -> {
            selectProfileFile(txtProfile);
        });

        // Add "Details" button.
        JButton btnDetails = new JButton(getString("Button_Details"));
        add(btnDetails, "9, 15, 1, 1");
        btnDetails.addActionListener((ActionEvent e) -> {
            showProfileDetails(txtProfile);
        });
        // Created even when it is not shown, because saveAppInfo() and update() always read and
        // write it. Without isKab() it is never added to the panel and keeps whatever update()
        // loaded into it.
        txtKeyboardProfile = new JTextField();
        if (getSettings().isKab()) {
            lbl = buildBoldLabel(getString("Signing_iOS_Extension_App_Provisioning_Profile"));
            add(lbl, "2, 17, 5, 1");

            lbl = buildMultiLineLabel(getString("Signing_iOS_Extension_App_Provisioning_Profile_Info"));
            add(lbl, "2, 19, 9, 1");

            lbl = buildLabel(getString("Signing_iOS_Profile"));
            add(lbl, "2, 21, 1, 1");

            add(txtKeyboardProfile, "3, 21, 3, 1");
            txtKeyboardProfile.getDocument().addDocumentListener(listener);

            // Add "Browse" button.
            JButton btnKeyboardBrowse = new JButton(getString("Button_Browse"));
            add(btnKeyboardBrowse, "7, 21, 1, 1");
            btnKeyboardBrowse.addActionListener((ActionEvent e) -> {
                selectProfileFile(txtKeyboardProfile);
            });

            // Add "Details" button.
            JButton btnKeyboardDetails = new JButton(getString("Button_Details"));
            add(btnKeyboardDetails, "9, 21, 1, 1");
            btnKeyboardDetails.addActionListener((ActionEvent e) -> {
                showProfileDetails(txtKeyboardProfile);
            });
        }
    }

    /**
     * Opens the chooser at the current file's location when the field names an existing file.
     * Otherwise it opens at the folder remembered under "provisioning-profile", or at an empty
     * path when that folder is gone. On approval the chosen file's folder is remembered for next
     * time and the path goes into the field, whose document listener then saves it.
     */
    private void selectProfileFile(JTextField textField) {
        String currentFilename = textField.getText();
        JFileChooser fileChooser;
        if (FileUtils.fileExists(currentFilename)) {
            fileChooser = new JFileChooser(new File(currentFilename));
        } else {
            String startDir = getSettings().getDefaultFolder("provisioning-profile");
            if (!FileUtils.directoryExists(startDir))
                startDir = "";
            fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(new File(startDir));
        }
        fileChooser.setDialogTitle(getString("Signing_iOS_Select_Profile"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Profile (*.mobileprovision)", "mobileprovision");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // The profile filter is preselected, but the all-files filter stays available, so files
        // with other extensions can still be chosen.
        fileChooser.setAcceptAllFileFilterUsed(true);
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String filename = fileChooser.getSelectedFile().getPath();
            getSettings().setDefaultFolder("provisioning-profile", FileUtils.filePath(filename));
            textField.setText(filename);
        }
    }

    /**
     * Builds a summary of the profile named in the field and shows it in an information dialog.
     * When the path is not an existing file, nothing is queried and the dialog still appears, with
     * empty type, app id and team id and no entitlements or devices.
     */
    private void showProfileDetails(JTextField textField) {
        String provisioningProfile = textField.getText();
        List<String> entitlementsList = new ArrayList<>();
        List<String> devicesList = new ArrayList<>();
        String type = "";
        String appId = "";
        String teamId = "";
        String spacing = "                ";

        if (FileUtils.fileExists(provisioningProfile)) {
            BuildEnvironment build = getSettings().getBuildEnv();
            type = build.getProvisioningProfileType(provisioningProfile);
            appId = build.getProvisioningProfileAppId(provisioningProfile);
            // The team id is looked up only for a profile whose type is not exactly "debug"; a
            // debug profile shows it blank.
            teamId = type.compareTo("debug") == 0? "" : build.getProvisioningProfileTeamId(provisioningProfile);

            boolean associatedDomainsEntitlement = build.hasProvisioningProfileAssociatedDomains(provisioningProfile);
            boolean pushNotificationsEntitlement = build.hasProvisioningProfilePushNotifications(provisioningProfile);

            if (associatedDomainsEntitlement || pushNotificationsEntitlement) {
                if (associatedDomainsEntitlement)
                    entitlementsList.add(getString("Signing_iOS_Profile_File_Entitlements_Associated_Domains"));
                if (pushNotificationsEntitlement)
                    entitlementsList.add(getString("Signing_iOS_Profile_File_Entitlements_Push_Notifications"));
            }

            List<String> list = build.getProvisioningProfileDeviceIds(provisioningProfile);
            if (!list.isEmpty()) {
                devicesList.addAll(list);
            }
        }

        // Message layout: the properties heading, then each property indented two spaces, then the
        // entitlement names indented four under the Entitlements line, then the Devices line with
        // each device id indented four. Every line ends in the spacing padding. For example, with
        // only push notifications granted, the Entitlements line is followed by a single
        // four-space-indented push-notifications line.
        StringBuilder msgSb = new StringBuilder();
        List<String> profileFields = new ArrayList<>();
        profileFields.add(getString("Signing_iOS_Profile_File_Property_Type") + " : " + type);
        profileFields.add(getString("Signing_iOS_Profile_File_Property_App_Id") + " : " + appId);
        profileFields.add(getString("Signing_iOS_Profile_File_Property_Team_Id") + " : " + teamId);
        profileFields.add(getString("Signing_iOS_Profile_File_Property_Entitlements") + " : ");

        msgSb.append(getString("Signing_iOS_Profile_File_Properties")).append("\n");
        for (String str: profileFields) {
            msgSb.append("  ").append(str).append(spacing).append("\n");
        }
        if (!entitlementsList.isEmpty()) {
            for (String str: entitlementsList) {
                msgSb.append("    ").append(str).append(spacing).append("\n");
            }
        }
        msgSb.append("  ").append(getString("Signing_iOS_Profile_File_Property_Devices")).append(" : ").append(spacing).append("\n");
        if (!devicesList.isEmpty()) {
            for (String str: devicesList) {
                msgSb.append("    ").append(str).append(spacing).append("\n");
            }
        }
        msgSb.append("\n");

        String msg = msgSb.toString();
        JOptionPane.showMessageDialog(this, msg,
                getString("Signing_iOS_Provisioning_Profile"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the expiry date that SigningUtils derives from the identity currently selected in the
     * combo box.
     */
    private void updateIdentityDate() {
        SigningIdentity identity = cbxIdentity.getSelectedIdentity();
        String date = SigningUtils.getCertificateExpireDate(identity);
        lblIdentityDate.setText(date);
    }

    private void refreshSigningIdentities() {
        cbxIdentity.updateAvailableSigningIdentities();
    }

    /**
     * Does nothing without an app definition or while update() is loading. A missing identity is
     * stored as an empty name and hash. The definition is marked modified only if any of the four
     * values differs from the stored one. For example, changing the profile text from
     * a.mobileprovision to b.mobileprovision marks it, while leaving the same path does not. The
     * four setters run in both cases.
     */
    public void saveAppInfo() {
        if (getAppDefinition() != null && !mPauseListeners) {
            SigningIdentity identity = cbxIdentity.getSelectedIdentity();
            String identityName = (identity != null)? identity.getName() : "";
            String identityHash = (identity != null)? identity.getHash() : "";
            String profile = txtProfile.getText();
            String extAppProfile = txtKeyboardProfile.getText();

            Resigning resigning = getAppDefinition().getResigning();
            // equals is called on the stored values, so Resigning must hold non-null strings for
            // all four.
            if (!(resigning.getSigningIdentity().equals(identityName) &&
                    resigning.getSigningIdentityHash().equals(identityHash) &&
                    resigning.getProvisioningProfile().equals(profile) &&
                    resigning.getExtensionAppProvisioningProfile().equals(extAppProfile))) {
                getAppDefinition().setModified(true);
            }
            resigning.setSigningIdentity(identityName);
            resigning.setSigningIdentityHash(identityHash);
            resigning.setProvisioningProfile(profile);
            resigning.setExtensionAppProvisioningProfile(extAppProfile);

            enableOrDisableControls();
        }
    }

    private void enableOrDisableControls() {
    }

    /**
     * Reloads the identity list, asks the combo box to select the stored identity, and takes back
     * the identity it actually selected. If that is a different, non-null identity, Resigning is
     * rewritten to it and marked modified here, because saveAppInfo() is paused.
     */
    @Override
    public void update() {
        mPauseListeners = true;
        if (getAppDefinition() != null) {
            refreshSigningIdentities();
            Resigning resigning = getAppDefinition().getResigning();
            SigningIdentity identity = new SigningIdentity(resigning.getSigningIdentity(),
                    resigning.getSigningIdentityHash());
            SigningIdentity selected = cbxIdentity.setSigningIdentity(identity);
            if (selected != null && !selected.equals(identity)) {
                resigning.setSigningIdentity(selected.getName());
                resigning.setSigningIdentityHash(selected.getHash());
                getAppDefinition().setModified(true);
            }
            updateIdentityDate();

            // Stored profile paths are trimmed for display. The document events this fires are
            // ignored while paused, so the trimmed form reaches Resigning only on the next save.
            String provisioningProfile = resigning.getProvisioningProfile().trim();
            txtProfile.setText(provisioningProfile);

            String extendedAppProvisioningProfile = resigning.getExtensionAppProvisioningProfile().trim();
            txtKeyboardProfile.setText(extendedAppProvisioningProfile);

            enableOrDisableControls();
        }

        // Cleared on both paths, including when there was no app definition to load.
        mPauseListeners = false;
    }
}

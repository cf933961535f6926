/*
 * Swing panel with two tabs that edits the user-account settings in the current app definition's
 * feature list: an enable checkbox and two deletion URL fields. Every control edit goes through
 * saveChanges, which writes all three values into the features, and update() copies the feature
 * values back into the controls. While update() runs, mPauseListeners is set so that the document
 * events raised by its own setText calls do not write values back. saveChanges does nothing until
 * an app definition is set, so update() should follow setting one.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;

public class UserAccountsPanel extends BasePanel {
    /**
     * True only while update() is loading the controls; saveChanges checks it and skips writing,
     * so a half-loaded form never overwrites the model.
     */
    private boolean mPauseListeners = false;
    private JCheckBox chkEnableUserAccounts;
    private JTextField txtAccountDeletionUrl;
    private JTextField txtDataDeletionUrl;

    /** ************************************************************************
     * Create a User Accounts Panel
     * @param settings The Settings instance
     *************************************************************************/
    public UserAccountsPanel(Settings settings) {
        super(settings);
        setLayout(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
        JPanel tab = buildUserAccountsTab();
        tabbedPane.addTab(getString("User_Accounts"), tab);
        tab = buildDataDeletionTab();
        tabbedPane.addTab(getString("Data_Deletion"), tab);
        this.add(tabbedPane, BorderLayout.CENTER);
    }

    /** ************************************************************************
     * Build the user accounts tab.
     *
     * @return User accounts panel
     *************************************************************************/
    private JPanel buildUserAccountsTab() {
        JPanel panel = new JPanel();

        // Controls
        FormLayout layout = new FormLayout("6dlu, 12dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, 2dlu, pref, 6dlu, pref, 8dlu, 15dlu");

        panel.setLayout(layout);

        // The checkbox uses this listener: it saves the new state first, then refreshes which
        // controls are enabled so they match the value just stored.
        ActionListener actionListener = e -> {
            saveChanges();
            enableOrDisableControls();
        };

        JLabel lbl = buildBoldLabel(getString("User_Accounts"));
        panel.add(lbl, "2, 2, 2, 1");

        // The program abbreviation is appended to the resource key, so each program supplies its
        // own info text under a different key.
        lbl = buildMultiLineLabel(getString("User_Accounts_Info_" + getSettings().getProgramAbbrev()));
        panel.add(lbl, "2, 4, 2, 1");

        LinkLabel lblFirebase = new LinkLabel(getString("User_Accounts_Need_Firebase_Database"));
        // Clicking the link opens the local Building Apps document from the settings rather than a
        // web page; the tooltip tells the user where the link leads.
        lblFirebase.setListener(new LinkClickListener() {
            @Override
            public void onLinkClicked(String link) {
                UserAccountsPanel.this.viewBuildingAppsDoc();
            }

            @Override
            public String onGetLinkToolTip(String link) {
                return getString("View_Documentation_Building_Apps");
            }

        });
        panel.add(lblFirebase, "2, 6, 2, 1");

        // Starts selected, but update() replaces this with whether the app's features contain
        // "user-accounts".
        chkEnableUserAccounts = new JCheckBox(getString("User_Accounts_Enable"), true);
        panel.add(chkEnableUserAccounts, "3, 8, 1, 1");
        chkEnableUserAccounts.addActionListener(actionListener);

        return panel;
    }

    /** ************************************************************************
     * Build the tab for the data deletion urls.
     *
     * @return Config panel for data deletion urls.
     *************************************************************************/
    private JPanel buildDataDeletionTab() {
        JPanel panel = new JPanel();

        // Controls
        FormLayout layout = new FormLayout("6dlu, 12dlu, 50dlu, 20dlu:grow, 12dlu",
                        "12dlu, pref, 6dlu, pref, 8dlu, 12dlu, 2dlu, pref, 6dlu, 15dlu, 8dlu, 12dlu, 2dlu, pref, 6dlu, 15dlu");

        panel.setLayout(layout);

        LinkLabel lblDataDeletion1 = new LinkLabel(getString("Google_Play_Data_Deletion_Info_1"));
        lblDataDeletion1.setListener(link -> viewGooglePlayDoc());
        panel.add(lblDataDeletion1, "2, 2, 4, 1");

        LinkLabel lblDataDeletion2 = new LinkLabel(getString("Google_Play_Data_Deletion_Info_2"));
        lblDataDeletion2.setListener(link -> viewScriptoriaDoc());
        panel.add(lblDataDeletion2, "2, 4, 4, 1");

        JLabel lbl = buildBoldLabel(getString("Data_Account_Deletion_Url"));
        panel.add(lbl, "2, 6, 4, 1");
        lbl = buildMultiLineLabel(getString("Data_Account_Deletion_Url_Info"));
        panel.add(lbl, "2, 8, 4, 1");

        txtAccountDeletionUrl = new JTextField();
        // Each insert or remove in this field calls saveChanges, which stores all three values,
        // not just this URL. The cast turns the lambda into a DocumentListener through
        // SimpleDocumentListener.
        txtAccountDeletionUrl.getDocument().addDocumentListener((SimpleDocumentListener) e -> saveChanges());
        panel.add(txtAccountDeletionUrl, "3, 10, 2, 1");

        lbl = buildBoldLabel(getString("Data_Deletion_Url"));
        panel.add(lbl, "2, 12, 4, 1");
        lbl = buildMultiLineLabel(getString("Data_Deletion_Url_Info"));
        panel.add(lbl, "2, 14, 4, 1");

        txtDataDeletionUrl = new JTextField();
        txtDataDeletionUrl.getDocument().addDocumentListener((SimpleDocumentListener) e -> saveChanges());
        panel.add(txtDataDeletionUrl, "3, 16, 2, 1");

        return panel;
    }

    /**
     * View the Building Apps documentation
     */
    private void viewBuildingAppsDoc() {
        FileUtils.openFile(getSettings().getBuildingAppsDocFilenameWithPath());
    }

    /**
     * View the Google Play documentation guideline
     */
    private void viewGooglePlayDoc() {
        FileUtils.viewWebsite("https://support.google.com/googleplay/android-developer/answer/13327111/");
    }

    /**
     * View the Scriptoria user data management documentation.
     */
    private void viewScriptoriaDoc() {
        // The relative path follows standard URI resolution against the configured website. If the
        // base path ends in "/", the document path is appended to it; otherwise the last segment
        // of the base path is replaced.
        final String doc = "docs/User+Data+Management.pdf";
        URI scriptoriaUrl = URI.create(getSettings().getAppPublishing().getScriptoriaWebsite());
        String docUrl = scriptoriaUrl.resolve(doc).toString();
        FileUtils.viewWebsite(docUrl);
    }

    /** ************************************************************************
     * Enable or disable controls as needed.
     *************************************************************************/
    private void enableOrDisableControls() {
    }

    /** ************************************************************************
     * This saves changes made in the UI to the app definition.
     *************************************************************************/
    private void saveChanges() {
        AppDefinition app = getAppDefinition();
        // Saving is skipped when no app is loaded or while update() is filling in the controls,
        // because at that point some fields may still hold the previous app's values.
        if (app != null && !mPauseListeners) {
            // The checkbox state is stored as a boolean feature. Both URLs are trimmed before
            // storing, so an entry of "  " is saved as an empty string.
            app.getAppConfig().getFeatures().setBooleanValue("user-accounts",
                    chkEnableUserAccounts.isSelected());
            app.getAppConfig().getFeatures().setValue("user-account-account-deletion-url",
                    txtAccountDeletionUrl.getText().trim());
            app.getAppConfig().getFeatures().setValue("user-account-data-deletion-url",
                    txtDataDeletionUrl.getText().trim());
        }
    }

    /** ************************************************************************
     * This updates the user interface with the contents of the Model
     *************************************************************************/
    @Override
    public void update() {
        AppDefinition app = getAppDefinition();
        if (app != null) {
            // Pausing matters because setText on the first URL field fires saveChanges. Without
            // the pause, that call would store the second field's stale text under the new app
            // before the second field is loaded.
            mPauseListeners = true;

            // Reads whether the feature is present and does not parse its value; saveChanges
            // writes it back with setBooleanValue.
            chkEnableUserAccounts.setSelected(app.getAppConfig().getFeatures().hasFeature("user-accounts"));
            txtAccountDeletionUrl.setText(app.getAppConfig().getFeatures().getValue("user-account-account-deletion-url"));
            txtDataDeletionUrl.setText(app.getAppConfig().getFeatures().getValue("user-account-data-deletion-url"));

            enableOrDisableControls();

            // Cleared only after every control holds the model's values, so later user edits are
            // saved again.
            mPauseListeners = false;
        }
    }
}

/*
 * A modal dialog for adding a new analytics provider to the app's configuration or editing an
 * existing one. The constructor lays out one overlapping form for every provider type, fills it
 * from the given provider or from defaults, and finishes with enableOrDisableControls, which shows
 * only the controls for the type picked in the combo box. The combo holds localized display names,
 * so getAnalyticsProviderTypeDisplayName and getAnalyticsProviderTypeFromCombo convert between
 * names and enum values in both directions. When the user presses OK, confirm creates the provider
 * if needed, copies the visible fields into its parameter map and keeps the app's Firebase
 * analytics feature flag matching the provider list.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AnalyticsProviders;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Swing dialog built on BaseDialog, which supplies the OK/Cancel panel, settings access, string
 * lookup and the success flag that the caller reads after the dialog hides.
 */
public class AnalyticsProviderDialog extends BaseDialog {
    /**
     * 24 * 60 = 1440 minutes, so a new provider gets a one-day digest period.
     */
    static private final int DEFAULT_DIGEST_PERIOD_MINUTES = 24 * 60;
    /**
     * Null while adding a provider; confirm sets it to the provider it creates, so later code
     * always writes into a live list entry.
     */
    private AnalyticsProvider mProvider;
    private final AppDefinition mApp;
    private final JTextField txtName;
    private final JComboBox<String> cbxType;
    private final JLabel lblS3DigestAnalyticsInfo;
    private final JLabel lblS3BucketIdInfo;
    private final JLabel lblS3BucketIdLabel;
    private final JTextField txtS3BucketId;
    private final JLabel lblS3IdentityPoolIdInfo;
    private final JLabel lblS3IdentityPoolIdLabel;
    private final JTextField txtS3IdentityPoolId;
    private final JLabel lblS3DigestPeriodInfo;
    private final JLabel lblS3DigestPeriodLabel;
    private final JSpinner spnS3DigestPeriod;
    private final JLabel lblS3DigestMinutesLabel;
    private final JLabel lblFcbhAnalyticsInfo;
    private final JLabel lblFirebaseAnalyticsInfo;
    private final JLabel lblAmplitudeApiKeyInfo;
    private final JLabel lblAmplitudeApiKeyLabel;
    private final JTextField txtAmplitudeApiKey;
    private final JLabel lblMatomoAnalyticsInfo;
    private final JLabel lblMatomoUrlInfo;
    private final JLabel lblMatomoUrlLabel;
    private final JTextField txtMatomoUrl;
    private final JLabel lblMatomoSiteIdInfo;
    private final JLabel lblMatomoSiteIdLabel;
    private final JTextField txtMatomoSiteId;
    private final JLabel lblMatomoDimensionStartInfo;
    private final JLabel lblMatomoDimensionStartLabel;
    private final JTextField txtMatomoDimensionStart;

    /**
     * The constructor expects parent, app and settings to be non-null; provider is null in add
     * mode and the existing entry in edit mode.
     */
    public AnalyticsProviderDialog(Window parent, AppDefinition app, AnalyticsProvider provider,
            Settings settings) {

        // The title is chosen before any field exists, so it comes from a static helper that looks
        // only at whether provider is null.
        super(parent, getTitle(provider));
        mApp = app;
        mProvider = provider;
        setSettings(settings);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        // Add the OK and Cancel buttons
        JPanel buttonPanel = buildOkCancelButtonPanel();
        // Pressing Enter in a text field triggers OK, which runs confirm.
        setOkButtonAsDefault(true);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        JPanel formPanel = new JPanel();
        // Ten columns and twenty-three rows. Several type-specific groups reuse the same cells,
        // for example every info label at row 8, and the Amplitude key label and the S3 bucket
        // info at row 10. They do not clash because enableOrDisableControls shows only one group
        // at a time.
        FormLayout layout = new FormLayout(
            "12dlu, " +     // 1
            "12dlu, " +     // 2
            "80dlu, " +     // 3
            "40dlu, " +     // 4
            "6dlu, " +      // 5
            "100dlu, " +    // 6
            "10dlu, " +     // 7
            "90dlu, " +     // 8
            "20dlu:grow, "+ // 9
            "20dlu", // 10
            "12dlu, " +   // 1
            "pref, " +   // 2
            "6dlu, " +   // 3
            "15dlu, " +   // 4
            "6dlu, " +   // 5
            "15dlu, " +   // 6
            "16dlu, " +   // 7
            "pref, " +   // 8
            "5dlu, " +   // 9
            "15dlu, " +  // 10
            "10dlu, " +  // 11
            "pref, " +   // 12
            "5dlu, " +   // 13
            "pref, " +   // 14
            "10dlu, " +  // 15
            "pref, " +   // 16
            "5dlu, " +   // 17
            "pref, " +   // 18
            "10dlu, " +  // 19
            "pref, " +   // 20
            "5dlu, " +   // 21
            "pref, " +   // 22
            "20dlu:grow" // 23
            );

        formPanel.setLayout(layout);
        // One listener shared by every text field, so any edit rechecks OK-button enablement and
        // control visibility.
        SimpleDocumentListener listener = e -> enableOrDisableControls();

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        int usedWidth = unitConverter.dialogUnitXAsPixel(440, this);
        // Example: the width is 440 dialog units and the height 240 + 50 = 290 dialog units, each
        // turned into pixels for this window's font.
        int usedHeight = unitConverter.dialogUnitYAsPixel(240, this) + unitConverter.dialogUnitYAsPixel(50, this);
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(parent);

        JLabel lbl = buildMultiLineLabel(getString("Analytics_Dialog_Info"));
        formPanel.add(lbl, "2, 2, 6, 1");

        // Provider Name
        lbl = buildLabel(getString("Analytics_Dialog_Name_Description"));
        formPanel.add(lbl, "3, 4, 4, 1");
        txtName = new JTextField();
        // This listener fires on setText as well, so text may be set only after every field below
        // is assigned; the constructor does this only at its end.
        txtName.getDocument().addDocumentListener(listener);
        formPanel.add(txtName, "4, 4, 3, 1");

        // Switching the type in the combo re-runs the visibility logic so that the fields for the
        // new type appear.
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableOrDisableControls();
            }
        };
        // Attached to the spinner, but it takes no action; the digest period is read only when
        // confirm runs.
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            }
        };

        // Provider Type
        lbl = buildLabel(getString("Anaytics_Dialog_Account_Type"));
        formPanel.add(lbl, "3, 6, 3, 1");
        cbxType = new JComboBox<String>();
        formPanel.add(cbxType, "4, 6, 3, 1");
        // The first item is selected before the action listener is attached, so selecting it does
        // not call enableOrDisableControls while most fields are still null.
        initTypeComboBox();
        cbxType.setSelectedIndex(0);
        cbxType.addActionListener(actionListener);

        lblAmplitudeApiKeyInfo = buildMultiLineLabel(getString("Analytics_Amplitude_Api_Key_Info"));
        formPanel.add(lblAmplitudeApiKeyInfo, "2, 8, 8, 1");

        // Amplitude api-key
        lblAmplitudeApiKeyLabel = buildLabel(getString("Analytics_Amplitude_Api_Key"));
        formPanel.add(lblAmplitudeApiKeyLabel, "3, 10, 4, 1");
        // show password as a sort of scrambled version for presentations.
        boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
        txtAmplitudeApiKey = presentationMode ? new JPasswordField() : new JTextField();
        formPanel.add(txtAmplitudeApiKey, "4, 10, 3, 1");
        txtAmplitudeApiKey.getDocument().addDocumentListener(listener);

        lblS3DigestAnalyticsInfo = buildMultiLineLabel(getString("Analytics_S3_Digest_Info"));
        // This shares cell 2,8 with the Amplitude, FCBH, Firebase and Matomo info labels; only the
        // one matching the type is visible.
        formPanel.add(lblS3DigestAnalyticsInfo, "2, 8, 8, 1");

        // S3bucket-id
        lblS3BucketIdInfo = buildMultiLineLabel(getString("Analytics_S3_Bucket_Id_Info"));
        formPanel.add(lblS3BucketIdInfo, "2, 10, 8, 1");
        lblS3BucketIdLabel = buildLabel(getString("Analytics_S3_Bucket_Id"));
        formPanel.add(lblS3BucketIdLabel, "3, 12, 4, 1");
        txtS3BucketId = new JTextField();
        formPanel.add(txtS3BucketId, "4, 12, 6, 1");
        txtS3BucketId.getDocument().addDocumentListener(listener);

        // S3 identity pool id
        lblS3IdentityPoolIdInfo = buildMultiLineLabel(getString("Analytics_S3_Identity_Pool_Id_Info"));
        formPanel.add(lblS3IdentityPoolIdInfo, "2, 14, 8, 1");
        lblS3IdentityPoolIdLabel = buildLabel(getString("Analytics_S3_Identity_Pool_Id"));
        formPanel.add(lblS3IdentityPoolIdLabel, "3, 16, 4, 1");
        // show password as a sort of scrambled version for presentations.
        txtS3IdentityPoolId = presentationMode ? new JPasswordField() : new JTextField();
        formPanel.add(txtS3IdentityPoolId, "4, 16, 6, 1");
        txtS3IdentityPoolId.getDocument().addDocumentListener(listener);

        lblS3DigestPeriodInfo = buildMultiLineLabel(getString("Analytics_S3_Digest_Period_Info"));
        formPanel.add(lblS3DigestPeriodInfo, "2, 18, 8, 1");
        lblS3DigestPeriodLabel = buildLabel(getString("Analytics_S3_Digest_Period"));
        formPanel.add(lblS3DigestPeriodLabel, "3, 20, 4, 1");

        // Digest period in minutes
        SpinnerModel modelCode = new SpinnerNumberModel(DEFAULT_DIGEST_PERIOD_MINUTES, 1, 100000, 60);
        spnS3DigestPeriod = new JSpinner(modelCode);
        formPanel.add(spnS3DigestPeriod, "4, 20, 1, 1");
        spnS3DigestPeriod.addChangeListener(changeListener);
        lblS3DigestMinutesLabel = buildLabel(getString("Analytics_S3_Digest_Minutes"));
        formPanel.add(lblS3DigestMinutesLabel, "6, 20, 1, 1");        

        lblFcbhAnalyticsInfo = buildMultiLineLabel(getString("Analytics_FCBH_Analytics_Info"));
        formPanel.add(lblFcbhAnalyticsInfo, "2, 8, 8, 1");

        lblFirebaseAnalyticsInfo = buildMultiLineLabel(getString("Analytics_Firebase_Analytics_Info"));
        formPanel.add(lblFirebaseAnalyticsInfo, "2, 8, 8, 1");

        lblMatomoAnalyticsInfo = buildMultiLineLabel(getString("Analytics_Matomo_Info"));
        formPanel.add(lblMatomoAnalyticsInfo, "2, 8, 8, 1");

        // Matomo url
        lblMatomoUrlInfo = buildMultiLineLabel(getString("Analytics_Matomo_Url_Info"));
        formPanel.add(lblMatomoUrlInfo, "2, 10, 8, 1");
        lblMatomoUrlLabel = buildLabel(getString("Analytics_Matomo_Url"));
        formPanel.add(lblMatomoUrlLabel, "3, 12, 4, 1");
        txtMatomoUrl = new JTextField();
        formPanel.add(txtMatomoUrl, "4, 12, 6, 1");
        txtMatomoUrl.getDocument().addDocumentListener(listener);

        // Matomo site-id
        lblMatomoSiteIdInfo = buildMultiLineLabel(getString("Analytics_Matomo_Site_Id_Info"));
        formPanel.add(lblMatomoSiteIdInfo, "2, 16, 8, 1");
        lblMatomoSiteIdLabel = buildLabel(getString("Analytics_Matomo_Site_Id"));
        formPanel.add(lblMatomoSiteIdLabel, "3, 18, 4, 1");
        txtMatomoSiteId = new JTextField();
        formPanel.add(txtMatomoSiteId, "4, 18, 6, 1");
        txtMatomoSiteId.getDocument().addDocumentListener(listener);

        // Matomo dimension start
        lblMatomoDimensionStartInfo = buildMultiLineLabel(getString("Analytics_Matomo_Dimension_Start_Info"));
        formPanel.add(lblMatomoDimensionStartInfo, "2, 20, 8, 1");
        lblMatomoDimensionStartLabel = buildLabel(getString("Analytics_Matomo_Dimension_Start"));
        formPanel.add(lblMatomoDimensionStartLabel, "3, 22, 4, 1");
        txtMatomoDimensionStart = new JTextField();
        formPanel.add(txtMatomoDimensionStart, "4, 22, 6, 1");
        txtMatomoDimensionStart.getDocument().addDocumentListener(listener);

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // Populate controls based on the item passed in.
        if (provider != null) {
            txtName.setText(provider.getName());
            AnalyticsProviderType type = provider.getType();
            boolean typeFound = false;
            // Edit mode: find the combo entry whose display name matches the stored type.
            for (int i = 0; i < cbxType.getItemCount(); i++) {
                String name = cbxType.getItemAt(i);
                // The type is matched through its localized display name, because the combo holds
                // only names. If the stored type is not offered, for example MATOMO without its
                // settings key, it is added to the combo and selected.
                if (name.equalsIgnoreCase(getAnalyticsProviderTypeDisplayName(type))) {
                    cbxType.setSelectedIndex(i);
                    typeFound = true;
                    break;
                }
            }
            if (!typeFound) {
                cbxType.addItem(getAnalyticsProviderTypeDisplayName(type));
                cbxType.setSelectedIndex(cbxType.getItemCount() - 1);
            }
            // Only the parameter keys belonging to the stored type are loaded; FCBH_DIGEST and
            // FIREBASE have no fields, so their cases do nothing.
            switch (type) {
                case AMPLITUDE:
                {
                    // api-key
                    String apiKey = provider.getParameters().get("api-key");
                    txtAmplitudeApiKey.setText(apiKey);
                    break;
                }
                case S3_DIGEST:
                {
                    // identity-pool-id
                    String s3poolId = provider.getParameters().get("identity-pool-id");
                    txtS3IdentityPoolId.setText(s3poolId);

                    // bucket-id
                    String s3bucketId = provider.getParameters().get("bucket-id");
                    txtS3BucketId.setText(s3bucketId);

                    // digest-period-minutes
                    String s3digestPeriod = provider.getParameters().get("digest-period-minutes");
                    // The period is stored in the parameter map as text, so it is converted back
                    // to an integer for the spinner model.
                    spnS3DigestPeriod.setValue(StringUtils.getIntFromString(s3digestPeriod));
                    break;
                }
                case MATOMO:
                {
                    // api-url
                    String matomoUrl = provider.getParameters().get("api-url");
                    txtMatomoUrl.setText(matomoUrl);

                    // site-id
                    String matomoSiteId = provider.getParameters().get("site-id");
                    txtMatomoSiteId.setText(matomoSiteId);

                    // dim-start
                    String matomoDimensionStart = provider.getParameters().get("dim-start");
                    txtMatomoDimensionStart.setText(matomoDimensionStart);
                    break;
                }
                case FCBH_DIGEST:
                {
                    break;
                }
                case FIREBASE:
                {
                    break;
                }
            }
        } else {
            // Default name
            int count = getAnalyticsProviders().size();
            // Add mode suggests a numbered name; with two providers already configured the format
            // gets 2 + 1 = 3.
            String defaultName = StringUtils.format(getString("Analytics_Default_Name"), count + 1);
            txtName.setText(defaultName);
            // Default value of digest period:
            spnS3DigestPeriod.setValue(DEFAULT_DIGEST_PERIOD_MINUTES);
        }
        // This first full call runs after every field exists and sets both the OK button state and
        // the starting visibility.
        enableOrDisableControls();
    }

    /**
     * Lists the types offered for selection. FIREBASE, AMPLITUDE and S3_DIGEST are always listed,
     * and FIREBASE is first, so it is the default picked at index 0.
     */
    private void initTypeComboBox() {
        cbxType.removeAllItems();
        cbxType.addItem(getAnalyticsProviderTypeDisplayName(AnalyticsProviderType.FIREBASE));
        // FCBH_DIGEST appears only when the settings report isSab.
        if (getSettings().isSab()) {
            cbxType.addItem(getAnalyticsProviderTypeDisplayName(AnalyticsProviderType.FCBH_DIGEST));
        }
        cbxType.addItem(getAnalyticsProviderTypeDisplayName(AnalyticsProviderType.AMPLITUDE));
        cbxType.addItem(getAnalyticsProviderTypeDisplayName(AnalyticsProviderType.S3_DIGEST));        
        // MATOMO appears only when this settings key exists; the constructor adds it back for an
        // existing Matomo provider.
        if (getSettings().hasKey("F4D3-1C2E-4D6A-9F1E")) {
            cbxType.addItem(getAnalyticsProviderTypeDisplayName(AnalyticsProviderType.MATOMO));
        }
    }

    /**
     * Called on every text edit, every combo change and once at the end of the constructor. It
     * depends on every field being assigned.
     */
    private void enableOrDisableControls() {
        String strName = txtName.getText().trim();
        // OK stays disabled until the name has at least one non-blank character; the type-specific
        // fields are not required.
        getOkButton().setEnabled(StringUtils.isNotBlank(strName));
        // Each flag below is true for exactly one type, so each control group is either fully
        // shown or fully hidden.
        AnalyticsProviderType type = getAnalyticsProviderTypeFromCombo();
        boolean isAmplitude = (type == AnalyticsProviderType.AMPLITUDE);
        boolean isS3 = (type == AnalyticsProviderType.S3_DIGEST);
        boolean isFcbh = (type == AnalyticsProviderType.FCBH_DIGEST);
        boolean isFirebase = (type == AnalyticsProviderType.FIREBASE);
        boolean isMatomo = (type == AnalyticsProviderType.MATOMO);
        lblAmplitudeApiKeyInfo.setVisible(isAmplitude);
        lblAmplitudeApiKeyLabel.setVisible(isAmplitude);
        txtAmplitudeApiKey.setVisible(isAmplitude);
        lblS3BucketIdInfo.setVisible(isS3);
        lblS3BucketIdLabel.setVisible(isS3);
        txtS3BucketId.setVisible(isS3);
        lblS3DigestAnalyticsInfo.setVisible(isS3);
        lblS3DigestPeriodInfo.setVisible(isS3);
        lblS3DigestPeriodLabel.setVisible(isS3);
        spnS3DigestPeriod.setVisible(isS3);
        lblS3DigestMinutesLabel.setVisible(isS3);
        lblS3IdentityPoolIdInfo.setVisible(isS3);
        lblS3IdentityPoolIdLabel.setVisible(isS3);
        txtS3IdentityPoolId.setVisible(isS3);
        txtS3IdentityPoolId.setEditable(isS3);
        lblFcbhAnalyticsInfo.setVisible(isFcbh);
        lblFirebaseAnalyticsInfo.setVisible(isFirebase);
        lblMatomoAnalyticsInfo.setVisible(isMatomo);
        lblMatomoUrlInfo.setVisible(isMatomo);
        lblMatomoUrlLabel.setVisible(isMatomo);
        txtMatomoUrl.setVisible(isMatomo);
        lblMatomoSiteIdInfo.setVisible(isMatomo);
        lblMatomoSiteIdLabel.setVisible(isMatomo);
        txtMatomoSiteId.setVisible(isMatomo);
        lblMatomoDimensionStartLabel.setVisible(isMatomo);
        lblMatomoDimensionStartInfo.setVisible(isMatomo);
        txtMatomoDimensionStart.setVisible(isMatomo);
    }

    /**
     * Static because the superclass constructor call needs it before the instance is ready;
     * confirm also calls it for its warning box.
     */
    private static String getTitle(AnalyticsProvider provider) {
        String stringId = ((provider == null) ? "Analytics_Dialog_Title_Add" : "Analytics_Dialog_Title_Edit");
        return StringManager.INSTANCE.getString(stringId);
    }

    /**
     * Runs when OK is pressed. On success it marks the dialog successful and hides it; on
     * rejection it leaves the dialog open so the user can change the type.
     */
    @Override
    protected void confirm() {
        AnalyticsProviderType type = getAnalyticsProviderTypeFromCombo();
        // Add to list if a brand new one is being created
        if (mProvider == null) {
            // The one-Firebase rule is checked only when adding; in edit mode the provider being
            // edited is already counted, so the check is skipped.
            if (type == AnalyticsProviderType.FIREBASE) {
                if (mApp.getAppConfig().getAnalytics().getProviders().typeUsedCount(AnalyticsProviderType.FIREBASE) > 0) {
                    // Only one Firebase Analytics account is allowed and one is already being used
                    setSuccessful(false);
                    JOptionPane.showMessageDialog(this, getString("Analytics_Firebase_Analytics_Only_One"),
                            getTitle(mProvider), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // The list creates and adds the new entry before any field is copied, so the later
            // writes change the provider that is already in the configuration.
            mProvider = getAnalyticsProviders().add(type);
        }
        // Copy values from controls
        mProvider.setName(txtName.getText());
        mProvider.setType(type);
        // Only the visible type's fields are written, each value trimmed; FCBH_DIGEST and FIREBASE
        // write no parameters.
        switch (mProvider.getType()) {
            case AMPLITUDE:
            {
                // api-key
                String apiKey = txtAmplitudeApiKey.getText().trim();
                mProvider.getParameters().put("api-key", apiKey);
                break;
            }
            case S3_DIGEST:
            {
                // identity-pool-id
                String s3poolId = txtS3IdentityPoolId.getText().trim();
                mProvider.getParameters().put("identity-pool-id", s3poolId);

                // bucket-id
                String bucketId = txtS3BucketId.getText().trim();
                mProvider.getParameters().put("bucket-id", bucketId);

                // digest-period-minutes
                String digestPeriod = Integer.toString((Integer)spnS3DigestPeriod.getValue());
                mProvider.getParameters().put("digest-period-minutes", digestPeriod);
                break;
            }
            case MATOMO:
            {
                // api-url
                String matomoUrl = txtMatomoUrl.getText().trim();
                mProvider.getParameters().put("api-url", matomoUrl);

                // site-id
                String matomoSiteId = txtMatomoSiteId.getText().trim();
                mProvider.getParameters().put("site-id", matomoSiteId);

                // dim-start
                String matomoDimensionStart = txtMatomoDimensionStart.getText().trim();
                mProvider.getParameters().put("dim-start", matomoDimensionStart);
                break;
            }
            case FCBH_DIGEST:
            {
                break;
            }
            case FIREBASE:
            {
                break;
            }
        }
        
        // Keep the Firebase analytics feature in step with whether a Firebase provider is used
        boolean isUsingFirebaseAnalytics = getAnalyticsProviders().isTypeUsed(
            AnalyticsProviderType.FIREBASE);
        mApp.getAppConfig().getFirebaseConfig().getFeatures().setBooleanValue("firebase-analytics", isUsingFirebaseAnalytics);

        // Let the caller know that we were successful
        setSuccessful(true);
        // Hiding, rather than disposing, lets the caller read the success flag once the modal
        // dialog returns.
        setVisible(false);
    }

    /**
     * Every read and write goes to the live list in the app configuration, not to a copy held by
     * the dialog.
     */
    private AnalyticsProviders getAnalyticsProviders() {
        return mApp.getAppConfig().getAnalytics().getProviders();
    }

    /**
     * Turns the selected display name back into an enum value by comparing it with the display
     * name of each type in declaration order.
     */
    private AnalyticsProviderType getAnalyticsProviderTypeFromCombo() {
        // FIREBASE is the fallback when nothing is selected or no display name matches.
        AnalyticsProviderType result = AnalyticsProviderType.FIREBASE;
        String typeDisplayName = (String)cbxType.getSelectedItem();
        if (typeDisplayName != null) {
            for (AnalyticsProviderType type : AnalyticsProviderType.values()) {
                // If two types had equal display names, the first one in enum order would be
                // returned.
                if (typeDisplayName.equals(getAnalyticsProviderTypeDisplayName(type))) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Public and static so other code can show the same labels. A null type would throw
     * NullPointerException at the switch.
     */
    public static String getAnalyticsProviderTypeDisplayName(AnalyticsProviderType type) {
        String result = "";
        switch (type) {
            case AMPLITUDE:
                result = StringManager.INSTANCE.getString("Analytics_Amplitude");
                break;
            case S3_DIGEST:
                result = StringManager.INSTANCE.getString("Analytics_S3_Digest");
                break;
            case MATOMO:
                result = StringManager.INSTANCE.getString("Analytics_Matomo");
                break;
            case FIREBASE:
                result = StringManager.INSTANCE.getString("Analytics_Firebase");
                break;
            case FCBH_DIGEST:
                result = StringManager.INSTANCE.getString("FCBH_Analytics");
                break;
            // Any type not listed above gets an empty name, which the combo matching treats as no
            // match.
            default:
                break;
        }
        return result;
    }
}

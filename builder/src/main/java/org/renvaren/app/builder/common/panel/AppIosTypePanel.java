/*
 * Lets the user choose how an iOS app is packaged and stores the choice in the AppDefinition. The
 * choices are a dedicated ipa, a container with a URL and a background-audio option, or an asset
 * package with a zip filename and a version built from three spinners. The selected radio button
 * decides both which branch of saveAppInfo() runs and which controls enableOrDisableControls()
 * enables. update() fills every control from the definition with mPauseListeners set, so only
 * later user edits save. Values belonging to an unselected type are left as stored.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.Version;

public class AppIosTypePanel extends BasePanel {
    /**
     * True while update() loads the controls, so the change and document events that loading fires
     * do not call saveAppInfo().
     */
    private boolean mPauseListeners = false;
    private final JLabel lblZipFilename;
    private final JLabel lblPackageVersion;
    private final JLabel lblPackageVersion2;
    private final JTextField txtZipFilename;
    private final JSpinner spnPackageVersionName1;
    private final JSpinner spnPackageVersionName2;
    private final JSpinner spnPackageVersionName3;
    private final JRadioButton radIpa;
    private final JRadioButton radContainer;
    private final JRadioButton radAssets;
    private final JLabel lblContainerUrl;
    private final JTextField txtContainerUrl;
    private final JCheckBox chkEnableBackgroundAudio;

    public AppIosTypePanel(Settings settings) {
        super(settings);

        // Use a FormLayout.
        String appTypeRows = "12dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, 15dlu, 5dlu, 15dlu, 5dlu, 15dlu, 5dlu, 15dlu, 5dlu, 15dlu, 5dlu, 15dlu, 3dlu, 15dlu, 14dlu,";
        String panelRows = "12dlu," + appTypeRows;
        FormLayout layout = new FormLayout
                ("6dlu, 6dlu, 11dlu, 60dlu, 30dlu, 6dlu, 30dlu, 6dlu, 30dlu, 6dlu, 20dlu:grow, 12dlu", panelRows);
        setLayout(layout);

        // Spinner and text edits only save. The checkbox and the radio buttons also re-run
        // enableOrDisableControls(), so the enabled state follows the selected type.
        ChangeListener changeListener = e -> saveAppInfo();
        SimpleDocumentListener listener = e -> saveAppInfo();
        ActionListener actionListener = e -> {
            saveAppInfo();
            enableOrDisableControls();
        };
        ActionListener radListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAppInfo();
                enableOrDisableControls();
            }
        };

        // Add controls to the panel.
        JLabel lblAppType = buildBoldLabel(getString("IOS_App_Type"));
        add(lblAppType, "2, 2, 5, 1");
        JLabel lblIntro = buildMultiLineLabel(getString("IOS_App_Introduction"));
        add(lblIntro, "2, 3, 10, 1");
        JLabel lblIntro2 = buildMultiLineLabel(getString("IOS_App_iOS_Introduction2"));
        add(lblIntro2, "2, 5, 10, 1");
        JLabel lbl1 = buildMultiLineLabel(getString("IOS_App_Type_Description"));
        add(lbl1, "2, 7, 10, 1");

        // The group keeps one of the three types selected at a time. radIpa starts selected, which
        // saveAppInfo() treats as the dedicated type.
        final ButtonGroup appTypeGroup = new ButtonGroup();

        // Add the individual app-as-ipa radio button.
        radIpa = new JRadioButton(getString("App_Type_Single"), true);
        radIpa.addActionListener(radListener);
        appTypeGroup.add(radIpa);
        add(radIpa, "3, 9, 5, 1");

        // Add the app-as-container radio button.
        radContainer = new JRadioButton(getString("App_Type_Container"), false);
        radContainer.addActionListener(radListener);
        appTypeGroup.add(radContainer);
        add(radContainer, "3, 11, 9, 1");

        // Add container controls.
        lblContainerUrl = buildLabel( getString("Container_Url"));
        add(lblContainerUrl, "4, 13, 2, 1");
        txtContainerUrl = new JTextField();
        add(txtContainerUrl, "6, 13, 6, 1");
        txtContainerUrl.getDocument().addDocumentListener(listener);

        chkEnableBackgroundAudio = new JCheckBox(getString("Container_Audio"));
        add(chkEnableBackgroundAudio, "4, 15, 8, 1");
        chkEnableBackgroundAudio.addActionListener(actionListener);

        // Add the app-as-assets radio button.
        radAssets = new JRadioButton(getString("App_Type_Asset"), false);
        radAssets.addActionListener(radListener);
        appTypeGroup.add(radAssets);
        add(radAssets, "3, 17, 9, 1");

        // Add controls for the assets filename.
        lblZipFilename = buildLabel(getString("Asset_Package_Filename"));
        add(lblZipFilename, "4, 19, 2, 1");
        txtZipFilename = new JTextField();
        add(txtZipFilename, "5, 19, 7, 1");
        txtZipFilename.getDocument().addDocumentListener(listener);

        // Add controls for the package version number.
        lblPackageVersion = buildLabel(getString("Ipa_Version_Name"));
        add(lblPackageVersion, "4, 21, 2, 1");

        // The major part defaults to 1 and the minor and release parts to 0. Each spinner steps by
        // 1 between 0 and 100.
        SpinnerModel packageModel1 = new SpinnerNumberModel(1, 0, 100, 1);
        spnPackageVersionName1 = new JSpinner(packageModel1);
        add(spnPackageVersionName1, "5, 21, 1, 1");
        spnPackageVersionName1.addChangeListener(changeListener);

        SpinnerModel packageModel2 = new SpinnerNumberModel(0, 0, 100, 1);
        spnPackageVersionName2 = new JSpinner(packageModel2);
        add(spnPackageVersionName2, "7, 21, 1, 1");
        spnPackageVersionName2.addChangeListener(changeListener);

        SpinnerModel packageModel3 = new SpinnerNumberModel(0, 0, 100, 1);
        spnPackageVersionName3 = new JSpinner(packageModel3);
        add(spnPackageVersionName3, "9, 21, 1, 1");
        spnPackageVersionName3.addChangeListener(changeListener);

        lblPackageVersion2 = buildLabel(getString("Ipa_Version_Name_Info"));
        add(lblPackageVersion2, "11, 21, 2, 1");
    }

    /**
     * Writes only the settings of the selected type. Each value is compared with the stored one
     * first, and the modified flag is set only when something actually changes, so repeated events
     * with unchanged values leave the definition unmodified.
     */
    public void saveAppInfo() {
        AppDefinition app = getAppDefinition();
        if (app != null && !mPauseListeners) {
            boolean creatingAssetPackage = radAssets.isSelected();
            String appContainerUrl = getAppContainerUrlFromControls();

            if (creatingAssetPackage) {
                if (app.getAppContainerType() != AppContainerType.ASSETS) {
                    app.setAppContainerType(AppContainerType.ASSETS);
                    app.setModified(true);
                }

                String assetFileName = getAssetFilenameFromControls();
                if (!assetFileName.equals(app.getAssetFilename())) {
                    app.setAssetFilename(assetFileName);
                    app.setModified(true);
                }

                // Example: spinners at 1, 2, 0 give "1.2", which is compared with the stored ipa
                // version name before being written.
                String versionName = getVersionNameFromControls();
                if (!versionName.equals(app.getIpaVersionName())) {
                    app.setIpaVersionName(versionName);
                    app.setModified(true);
                }
            }
            else if (radContainer.isSelected()) {
                // The app definition should be a container app if appropriate options are selected.
                if (app.getAppContainerType() != AppContainerType.CONTAINER) {
                    app.setAppContainerType(AppContainerType.CONTAINER);
                    app.setModified(true);
                }

                // Save the container URL.
                if (!appContainerUrl.equals(app.getAppContainerUrl()))
                {
                    app.setAppContainerUrl(appContainerUrl);
                    app.setModified();
                }

                boolean containerUsesAudio = chkEnableBackgroundAudio.isSelected();
                if (containerUsesAudio != app.getContainerUsesAudio()) {
                    app.setContainerUsesAudio(containerUsesAudio);
                    app.setModified();
                }
            }
            else {
                // It should therefore be a dedicated app.
                if (app.getAppContainerType() != AppContainerType.DEDICATED) {
                    app.setAppContainerType(AppContainerType.DEDICATED);
                    app.setModified(true);
                }
            }
        }
    }

    /**
     * Joins the spinner values with dots and omits the release part when it is 0. For example, 2,
     * 5, 0 gives "2.5" and 2, 5, 3 gives "2.5.3".
     */
    private String getVersionNameFromControls() {
        String version1 = spnPackageVersionName1.getValue().toString();
        String version2 = spnPackageVersionName2.getValue().toString();
        String version3 = spnPackageVersionName3.getValue().toString();
        String versionName = version1 + "." + version2;
        if (!version3.equals("0"))
            versionName += "." + version3;
        return versionName;
    }

    /**
     * Does nothing without an app definition. The asset filename is shown with the default name
     * and .zip extension applied, and Version splits the stored ipa version name across the three
     * spinners.
     */
    @Override
    public void update() {
        AppDefinition app = getAppDefinition();
        if (app != null) {
            mPauseListeners = true;
            String assetFilename = getFilenameFromDefault(app.getAssetFilename(), "zip");
            txtZipFilename.setText(assetFilename);
            Version version = new Version(app.getIpaVersionName());
            spnPackageVersionName1.setValue(version.majorVersion);
            spnPackageVersionName2.setValue(version.minorVersion);
            spnPackageVersionName3.setValue(version.releaseVersion);

            txtContainerUrl.setText(app.getAppContainerUrl());
            chkEnableBackgroundAudio.setSelected(app.getContainerUsesAudio());

            // There is no default case, so any other container type leaves the current radio
            // selection as it is.
            switch (app.getAppContainerType()) {
                case CONTAINER:
                    radContainer.setSelected(true);
                    break;
                case ASSETS:
                    radAssets.setSelected(true);
                    break;
                case DEDICATED:
                    radIpa.setSelected(true);
            }
            mPauseListeners = false;
            // Needed here because setSelected above does not fire the radio action listeners,
            // which would otherwise have updated the enabled state.
            enableOrDisableControls();
        }
    }

    /**
     * The container URL and audio controls are enabled only for the container type, and the asset
     * filename and version controls only for the asset type. With the dedicated type both groups
     * are disabled.
     */
    private void enableOrDisableControls() {
        boolean radContainerSelected = radContainer.isSelected();
        boolean radAssetsSelected = radAssets.isSelected();
        lblContainerUrl.setEnabled(radContainerSelected);
        txtContainerUrl.setEnabled(radContainerSelected);
        chkEnableBackgroundAudio.setEnabled(radContainerSelected);
        lblZipFilename.setEnabled(radAssetsSelected);
        txtZipFilename.setEnabled(radAssetsSelected);
        spnPackageVersionName1.setEnabled(radAssetsSelected);
        spnPackageVersionName2.setEnabled(radAssetsSelected);
        spnPackageVersionName3.setEnabled(radAssetsSelected);
        lblPackageVersion.setEnabled(radAssetsSelected);
        lblPackageVersion2.setEnabled(radAssetsSelected);
    }

    private Boolean assetsSelected2() {
        return radAssets.isSelected();
    }

    /**
     * Replaces a blank name with the definition's default filename for the extension. It then
     * appends "." plus ext unless FileUtils already reports that extension, compared ignoring
     * case; e.g. with ext "zip", "app" becomes "app.zip". getAppDefinition() is used without a
     * null check, so callers must already have a definition.
     */
    private String getFilenameFromDefault(String currentFilename, String ext) {
        AppDefinition app = getAppDefinition();
        String filename = currentFilename;
        if (StringUtils.isBlank(filename)) {
            filename = app.getDefaultAppFilename(ext);
        }
        if (!FileUtils.getFilenameExt(filename).equalsIgnoreCase(ext))
            filename = filename + "." + ext;
        return filename;
    }

    /**
     * Trimmed so that surrounding spaces neither count as a change in saveAppInfo() nor get
     * stored.
     */
    private String getAssetFilenameFromControls() {
        return txtZipFilename.getText().trim();
    }

    /**
     * Trimmed for the same reason as the asset filename, before being compared with the stored
     * container URL.
     */
    private String getAppContainerUrlFromControls() {
        return txtContainerUrl.getText().trim();
    }
}

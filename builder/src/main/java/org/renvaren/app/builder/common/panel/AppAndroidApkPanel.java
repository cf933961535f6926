/*
 * Edits the APK-related fields of the current AppDefinition: filename, version code, a three-part
 * version name, and whether the version is appended to the filename. Further tabs cover minimum
 * platform, install location and multiple APKs. Every control's listener funnels into saveAppInfo,
 * which copies changed values into the definition and sets its modified flag. update() goes the
 * other way, loading the definition into the controls with listeners paused. Simple view and the
 * definition's multiple-APK capability decide which optional tabs are shown.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AppInstallLocationComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppInstallLocation;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.Version;

public class AppAndroidApkPanel extends BasePanel {
    private JTextField txtApkFilename;
    /**
     * Set by update() while it writes into the controls, so the events those writes fire do not
     * make saveAppInfo copy half-loaded values back into the definition.
     */
    private boolean mPauseListeners = false;
    /**
     * Display names in the same order as the items of cbxPlatform, so a combo index can be looked
     * up directly in this list to get the chosen platform.
     */
    private List<String> mPlatforms;
    private JComboBox<String> cbxPlatform;
    private JSpinner spnVersionCode;
    private JSpinner spnVersionName1;
    private JSpinner spnVersionName2;
    private JSpinner spnVersionName3;
    private JCheckBox chkAddVersionToApkFilename;
    private JTextComponent lblMultipleApksInfo;
    private JCheckBox chkMultipleApks;
    private AppInstallLocationComboBox cbxInstallLocation;
    private JTabbedPane mTabs;
    private JPanel mTabMinimumVersion;
    private JPanel mTabInstallLocation;
    private JPanel mTabMultipleApks;
    private boolean mSimpleView = true;

    /**
     * Upper bound of the version code spinner; the lower bound is 1.
     */
    private static final int MAX_VERSION_CODE = 2100000000;

    public AppAndroidApkPanel(Settings settings) {
        super(settings);
        buildPanel();
    }

    private void buildPanel() {
        setLayout(new BorderLayout());
        JPanel pnlAppInfo = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 90dlu, 50dlu, 6dlu, 40dlu, 6dlu, 40dlu, 6dlu, "+
                        "10dlu:grow, 30dlu, 12dlu",
                "12dlu, 12dlu, pref, 5dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 4dlu, 15dlu");
        pnlAppInfo.setLayout(layout);

        // One listener of each kind is created, all calling saveAppInfo. Text edits, spinner
        // changes and checkbox clicks are therefore all saved immediately.
        SimpleDocumentListener listener = e -> saveAppInfo();
        ChangeListener changeListener = e -> saveAppInfo();
        ActionListener actionListener = e -> saveAppInfo();

        JLabel lblAppLabel = buildBoldLabel(getString("Apk_File"));
        pnlAppInfo.add(lblAppLabel, "2, 2, 4, 1");
        JTextComponent lblInfo1 = buildTextAreaLabel(getString("Apk_File_Info"));
        pnlAppInfo.add(lblInfo1, "2, 3, 10, 1");
        JLabel lblAppName = buildLabel(getString("Apk_Filename"));
        pnlAppInfo.add(lblAppName, "3, 5, 1, 1");
        txtApkFilename = new JTextField();
        txtApkFilename.setName("apkFilenameField");
        pnlAppInfo.add(txtApkFilename, "4, 5, 7, 1");
        txtApkFilename.getDocument().addDocumentListener(listener);

        JLabel lblVersionCode = buildLabel(getString("Apk_Version_Code"));
        pnlAppInfo.add(lblVersionCode, "3, 7, 1, 1");
        // The spinner gets the document listener rather than the change listener, so saving is
        // triggered through SwingUtils.buildSpinner's handling of its text.
        spnVersionCode = SwingUtils.buildSpinner(
                new SpinnerNumberModel(1, 1, MAX_VERSION_CODE, 1), listener);
        pnlAppInfo.add(spnVersionCode, "4, 7, 1, 1");
        JLabel lblVersionCode2 = buildLabel(getString("Apk_Version_Code_Info"));
        pnlAppInfo.add(lblVersionCode2, "6, 7, 6, 1");

        JLabel lblVersion = buildLabel(getString("Apk_Version_Name"));
        pnlAppInfo.add(lblVersion, "3, 9, 1, 1");
        // The three version-name parts each range from 0 to 100; the first starts at 1, giving an
        // initial version name of 1.0.
        spnVersionName1 = SwingUtils.buildSpinner(
                new SpinnerNumberModel(1, 0, 100, 1), listener);
        pnlAppInfo.add(spnVersionName1, "4, 9, 1, 1");
        spnVersionName2 = SwingUtils.buildSpinner(
                new SpinnerNumberModel(0, 0, 100, 1), listener);
        pnlAppInfo.add(spnVersionName2, "6, 9, 1, 1");
        spnVersionName3 = SwingUtils.buildSpinner(
                new SpinnerNumberModel(0, 0, 100, 1), listener);
        pnlAppInfo.add(spnVersionName3, "8, 9, 1, 1");
        JLabel lblVersion2 = buildLabel(getString("Apk_Version_Name_Info"));
        pnlAppInfo.add(lblVersion2, "10, 9, 2, 1");

        // The label is computed once here and recomputed by updateCheckboxLabel, so the example
        // filename follows later edits.
        chkAddVersionToApkFilename = new JCheckBox(getCheckboxLabel());
        pnlAppInfo.add(chkAddVersionToApkFilename, "3, 11, 9, 1");
        chkAddVersionToApkFilename.addActionListener(actionListener);

        add(pnlAppInfo, BorderLayout.NORTH);

        // ---------- Tabs ----------
        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(dialogUnitYToPixels(8), 0, 0, 0));
        JPanel tabAndroidVersions = buildAndroidVersionsTab();
        mTabs.addTab(getString("Apk_Target_Version"), tabAndroidVersions);
        mTabMinimumVersion = buildMinimumVersionTab();
        mTabInstallLocation = buildInstallLocationTab();
        mTabMultipleApks = buildMultipleApksTab();
        // Target version is fixed at index 0, and the advanced tabs are placed at indexes 1 and 2.
        // The multiple-APK tab gets no index, so it is updated after them.
        updateAdvancedTabs();
        updateMultipleApksTab();
        add(mTabs, BorderLayout.CENTER);

    }

    private void updateAdvancedTabs() {
        boolean needsTab = !mSimpleView;
        updateOptionalTab(mTabs, needsTab, "Apk_Minimum_Version_Tab", mTabMinimumVersion, 1);
        updateOptionalTab(mTabs, needsTab, "Apk_Install_Location", mTabInstallLocation, 2);
    }

    private void updateMultipleApksTab() {
        // Shown in advanced view, or in simple view whenever the current definition can build
        // multiple APKs.
        boolean needsTab = !mSimpleView || canBuildMultipleApks();
        updateOptionalTab(mTabs, needsTab, "Apk_Multiple_APKs", mTabMultipleApks);
    }

    @Override
    public void setSimpleView(boolean simpleView) {
        if (mSimpleView != simpleView) {
            mSimpleView = simpleView;
            updateAdvancedTabs();
            updateMultipleApksTab();
        }
    }

    private JPanel buildAndroidVersionsTab() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 90dlu, 50dlu, 10dlu:grow, 30dlu, 12dlu",
                "8dlu, 12dlu, 1dlu, pref, 3dlu, 15dlu");
        panel.setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("Apk_Target_Android_Platform"));
        panel.add(lbl, "2, 2, 5, 1");
        JTextComponent lblInfo = buildTextAreaLabel(getString("Apk_Target_Android_Platform_Info"));
        panel.add(lblInfo, "2, 4, 5, 1");
        lbl = buildLabel(getString("Apk_Platform"));
        panel.add(lbl, "3, 6, 1, 1");
        // Shows the build environment's target API as fixed bold text; this tab has no editable
        // control and saves nothing.
        String targetApi = getSettings().getBuildEnv().getApiVersionDisplayName(
                getSettings().getBuildEnv().getTargetApi());
        lbl = buildBoldLabel(targetApi);
        panel.add(lbl, "4, 6, 2, 1");

        return panel;
    }

    private JPanel buildMinimumVersionTab() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 90dlu, 50dlu, 10dlu:grow, 30dlu, 12dlu",
                "8dlu, 12dlu, 1dlu, pref, 3dlu, 15dlu");
        panel.setLayout(layout);

        ActionListener actionListener = e -> saveAppInfo();

        JLabel lbl = buildBoldLabel(getString("Apk_Minimum_Android_Platform"));
        panel.add(lbl, "2, 2, 5, 1");
        JTextComponent lblInfo = buildTextAreaLabel(getString("Apk_Minimum_Android_Platform_Info"));
        panel.add(lblInfo, "2, 4, 5, 1");
        lbl = buildLabel(getString("Apk_Platform"));
        panel.add(lbl, "3, 6, 1, 1");
        cbxPlatform = new JComboBox<>();
        panel.add(cbxPlatform, "4, 6, 2, 1");
        cbxPlatform.addActionListener(actionListener);
        // Filling the combo can fire its action listener and so reach saveAppInfo. chkMultipleApks
        // is not built until later, which is why code reached from listeners checks it for null.
        loadPlatforms();

        return panel;
    }

    private JPanel buildInstallLocationTab() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 90dlu, 50dlu, 6dlu, 40dlu, 6dlu, 40dlu, 6dlu, " +
                        "10dlu:grow, 30dlu, 12dlu",
                "8dlu, 12dlu, 1dlu, pref, 5dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu");
        panel.setLayout(layout);

        ActionListener actionListener = e -> saveAppInfo();

        JLabel lbl = buildBoldLabel(getString("Apk_Install_Location_Title"));
        panel.add(lbl, "2, 2, 6, 1");
        JTextComponent lblInfo = buildTextAreaLabel(getString("Apk_Install_Location_Info"));
        panel.add(lblInfo, "2, 4, 9, 1");
        lbl = buildLabel(getString("Apk_Install_Location"));
        panel.add(lbl, "3, 6, 1, 1");
        cbxInstallLocation = new AppInstallLocationComboBox();
        panel.add(cbxInstallLocation, "4, 6, 7, 1");
        cbxInstallLocation.addActionListener(actionListener);

        return panel;
    }

    private JPanel buildMultipleApksTab() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 90dlu, 50dlu, 6dlu, 40dlu, 6dlu, 40dlu, 6dlu, " +
                        "10dlu:grow, 30dlu, 12dlu",
                "8dlu, 12dlu, 1dlu, pref, 5dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu");
        panel.setLayout(layout);

        ActionListener actionListener = e -> saveAppInfo();

        JLabel lbl = buildBoldLabel(getString("Apk_Multiple_APKs"));
        panel.add(lbl, "2, 2, 6, 1");
        lblMultipleApksInfo = buildTextAreaLabel("");
        panel.add(lblMultipleApksInfo, "2, 4, 10, 1");
        // Starts selected, but update() overwrites it from the definition.
        chkMultipleApks = new JCheckBox(getString("Apk_Generate_Multiple"), true);
        panel.add(chkMultipleApks, "3, 6, 9, 1");
        chkMultipleApks.addActionListener(actionListener);

        return panel;
    }

    private void enableDisableControls() {
        // The checkbox is hidden rather than disabled when the definition cannot build multiple
        // APKs.
        if (chkMultipleApks != null)
            chkMultipleApks.setVisible(canBuildMultipleApks());
    }

    /**
     * False when there is no definition, so the multiple-APK tab and checkbox depend on a
     * definition being loaded.
     */
    private boolean canBuildMultipleApks() {
        return hasAppDefinition()
                && getAppDefinition().canBuildMultipleApks();
    }

    /**
     * Without a definition only the plain label is used. With one, the current spinner version
     * name is joined with a dash and .apk to FileUtils' reduced form of the filename field,
     * reflecting unsaved edits.
     */
    private String getCheckboxLabel() {
        String label = getString("Apk_Append_Version_Name_To_Filename");
        if (getAppDefinition() != null) {
            String versionName = getVersionNameFromControls();
            String filename = FileUtils.filenameWithoutPathAndExt(getApkFilenameFromControls()) +
                    "-" + versionName + ".apk";
            label += ", e.g. " + filename;
        }
        return label;
    }

    private void loadPlatforms() {
        // The list is rebuilt and the combo refilled from it, keeping the index correspondence
        // that saveAppInfo and update() rely on.
        mPlatforms = getSettings().getBuildEnv().getAllAndroidPlatforms(21, 36);
        cbxPlatform.removeAllItems();
        for (String platform : mPlatforms) {
            cbxPlatform.addItem(platform);
        }
    }

    /**
     * Reads every control and writes back only values that differ from the definition, setting the
     * modified flag for each real change. It does nothing to the definition when none is loaded or
     * while update() is running. enableDisableControls still runs in those cases.
     */
    public void saveAppInfo() {
        AppDefinition app = getAppDefinition();
        if (app != null && !mPauseListeners) {
            String apkFilename = getApkFilenameFromControls();
            int version = SwingUtils.getSpinnerValue(spnVersionCode);
            String versionName = getVersionNameFromControls();
            if (version != app.getVersionCode()) {
                app.setVersionCode(version);
                app.setModified(true);
            }
            if (!versionName.equals(app.getVersionName())) {
                app.setVersionName(versionName);
                app.setModified(true);
            }
            if (!apkFilename.equals(app.getApkFilename())) {
                app.setApkFilename(apkFilename);
                app.setModified(true);
            }
            boolean appendVersion = chkAddVersionToApkFilename.isSelected();
            if (appendVersion != app.isVersionNameAppendedToApkFilename()) {
                app.setVersionNameAppendedToApkFilename(appendVersion);
                app.setModified(true);
            }
            // When multiple APKs cannot be built, the definition is forced to false without
            // setting the modified flag.
            if (chkMultipleApks != null && canBuildMultipleApks()) {
                boolean multipleApks = chkMultipleApks.isSelected();
                if (multipleApks != app.isCreateMultipleApks()) {
                    app.setMultipleApks(multipleApks);
                    app.setModified(true);
                }
            }
            else
                app.setMultipleApks(false);

            // Throws if mPlatforms is not yet loaded; with nothing selected the stored minimum is kept.
            int platformIndex = cbxPlatform.getSelectedIndex();
            int apiVersion = platformIndex < 0 ? 0 : getSettings().getBuildEnv().
                    getApiVersionFromDisplayName(mPlatforms.get(platformIndex));
            // Only a positive API level is stored, so an unmatched display name, which yields 0
            // here, leaves the stored minimum unchanged.
            if (apiVersion > 0 &&
                    apiVersion != app.getMinSdkVersion()) {
                app.setMinSdkVersion(apiVersion);
                app.setModified(true);
            }

            AppInstallLocation loc = cbxInstallLocation.getSelectedInstallLocation();
            // Install location changes set the modified flag, like the other fields.
            if (loc != app.getInstallLocation()) {
                app.setInstallLocation(loc);
                app.setModified(true);
            }

            // Refreshes the example filename in the checkbox label to match the values just saved.
            updateCheckboxLabel();
        }
        enableDisableControls();
    }

    private void updateCheckboxLabel() {
        chkAddVersionToApkFilename.setText(getCheckboxLabel());
    }

    private String getApkFilenameFromControls() {
        // Trimmed, so surrounding spaces never reach the definition and do not count as a change.
        return txtApkFilename.getText().trim();
    }

    /**
     * The third part is dropped when it is zero: spinners 2, 5, 0 give "2.5", while 2, 5, 3 give
     * "2.5.3".
     */
    private String getVersionNameFromControls() {
        Integer version1 = SwingUtils.getSpinnerValue(spnVersionName1);
        Integer version2 = SwingUtils.getSpinnerValue(spnVersionName2);
        Integer version3 = SwingUtils.getSpinnerValue(spnVersionName3);
        String versionName = version1 + "." + version2;
        if (version3 != 0)
            versionName += "." + version3;
        return versionName;
    }

    @Override
    public void update() {
        AppDefinition app = getAppDefinition();
        if (app != null) {
            mPauseListeners = true; // ignore any events we generate
            String apkFilename = app.getApkFilename();
            // A blank filename falls back to the definition's default name for the apk extension.
            // A name whose extension is not apk, ignoring case, gets ".apk" appended, so "game"
            // becomes "game.apk".
            if (StringUtils.isBlank(apkFilename))
                apkFilename = app.getDefaultAppFilename("apk");
            if (!FileUtils.getFilenameExt(apkFilename).equalsIgnoreCase("apk"))
                apkFilename += ".apk";
            txtApkFilename.setText(apkFilename);
            spnVersionCode.setValue(app.getVersionCode());
            Version version = new Version(app.getVersionName());
            spnVersionName1.setValue(version.majorVersion);
            spnVersionName2.setValue(version.minorVersion);
            spnVersionName3.setValue(version.releaseVersion);
            chkAddVersionToApkFilename.setSelected(app.isVersionNameAppendedToApkFilename());
            updateCheckboxLabel();
            int minSdk = app.getMinSdkVersion();
            String displayName = getSettings().getBuildEnv().
                    getApiVersionDisplayName(Integer.toString(minSdk));
            // If the stored minimum's display name is not among the loaded platforms, indexOf
            // returns -1 and the combo selection is cleared. saveAppInfo then keeps the stored
            // minimum.
            cbxPlatform.setSelectedIndex(mPlatforms.indexOf(displayName));
            cbxInstallLocation.setSelectedInstallLocation(app.getInstallLocation());
            if (chkMultipleApks != null)
                chkMultipleApks.setSelected(app.isCreateMultipleApks());
            enableDisableControls();
            updateMultipleApksInfo();
            updateMultipleApksTab();
            // Listeners resume only after all controls hold the definition's values.
            mPauseListeners = false;
        }
    }

    private void updateMultipleApksInfo() {
        // The info text depends on whether the definition can build multiple APKs, so it is set in
        // update() rather than when the tab is built.
        if (canBuildMultipleApks()) {
            String messageId = "Apk_Multiple_APKs_Info_Including_GeckoView";
            lblMultipleApksInfo.setText(getStringFormat(messageId, 500, 150));
        }
        else {
            String messageId = "Apk_Multiple_APKs_Info_Not_Needed";
            lblMultipleApksInfo.setText(getString(messageId));
        }
    }
}

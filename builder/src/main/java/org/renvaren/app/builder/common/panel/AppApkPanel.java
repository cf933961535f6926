/*
 * Swing panel that edits the APK settings of the current AppDefinition: file name, version code, a
 * three-part version name, the append-version option, minimum Android platform, install location
 * and the multiple-APK flag. The constructor builds all controls once. update() copies the app's
 * values into the controls while mPauseListeners is set. Each listener created here calls
 * saveAppInfo, which compares every control with the app and writes back, marking the app
 * modified, only the values that differ. mPlatforms ties combo positions to platform display names
 * for both directions of that copy.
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.components.AppInstallLocationComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppInstallLocation;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.Version;

public class AppApkPanel extends BasePanel
{
    private JTextField txtApkFilename;

    /**
     * Set to true only while update() fills the controls, so that the listener events those
     * setters fire do not write half-loaded values back into the app.
     */
    private boolean mPauseListeners = false;
    /**
     * Display names in exactly the same order as the items of cbxPlatform; list indexes are used
     * as combo indexes in saveAppInfo and update.
     */
    private List<String> mPlatforms;
    private JComboBox<String> cbxPlatform;
    private JSpinner spnVersionCode;
    private JSpinner spnVersionName1;
    private JSpinner spnVersionName2;
    private JSpinner spnVersionName3;
    private JCheckBox chkAddVersionToApkFilename;
    private JLabel lblMultipleApksInfo;
    private JCheckBox chkMultipleApks;
    private AppInstallLocationComboBox cbxInstallLocation;

    /**
     * Upper bound of the version code spinner, whose model allows 1 through this value.
     */
    private static final int MAX_VERSION_CODE = 2100000000;

    public AppApkPanel(Settings settings)
    {
        // Settings go to the base class before buildPanel, because the tabs read the build
        // environment through getSettings() while being built.
        super(settings);

        buildPanel();
    }

    private void buildPanel()
    {
        setLayout(new BorderLayout());

        JLabel lbl;

        JPanel infoPanel = new JPanel();
        // Cells are placed with "column, row, column span, row span" strings; for example "4, 5,
        // 7, 1" stretches the filename field from column 4 across seven columns, ending on the
        // growing column.
        FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 90dlu, 50dlu, 6dlu, 40dlu, 6dlu, 40dlu, 6dlu, 10dlu:grow, 30dlu, 12dlu",
			"12dlu, 12dlu, pref, 5dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 4dlu, 15dlu");
        infoPanel.setLayout(layout);

        // Shared by the filename field and the four spinners; every edit triggers a full
        // saveAppInfo pass rather than updating one field.
        final DocumentListener listener = new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				saveAppInfo();
			}
			@Override
			public void insertUpdate(DocumentEvent arg0)
			{
				saveAppInfo();
			}
			@Override
			public void removeUpdate(DocumentEvent arg0)
			{
				saveAppInfo();
			}
		};
		ChangeListener changeListener = e -> saveAppInfo();
		ActionListener actionListener = e -> saveAppInfo();

		lbl = buildBoldLabel(getString("Apk_File"));
		infoPanel.add(lbl, "2, 2, 4, 1");

        lbl = buildMultiLineLabel(getString("Apk_File_Info"));
        infoPanel.add(lbl, "2, 3, 10, 1");

        lbl = buildLabel(getString("Apk_Filename"));
        infoPanel.add(lbl, "3, 5, 1, 1");

        txtApkFilename = new JTextField();
		txtApkFilename.setName("apkFilenameField");
        infoPanel.add(txtApkFilename, "4, 5, 7, 1");
        txtApkFilename.getDocument().addDocumentListener(listener);

        lbl = buildLabel(getString("Apk_Version_Code"));
        infoPanel.add(lbl, "3, 7, 1, 1");

        // Version code ranges over 1..MAX_VERSION_CODE; each version name part ranges over 0..100,
        // with the major part starting at 1.
        spnVersionCode = SwingUtils.buildSpinner(new SpinnerNumberModel(1, 1, MAX_VERSION_CODE, 1), listener);
        infoPanel.add(spnVersionCode, "4, 7, 1, 1");

        lbl = buildLabel(getString("Apk_Version_Code_Info"));
        infoPanel.add(lbl, "6, 7, 6, 1");

        lbl = buildLabel(getString("Apk_Version_Name"));
        infoPanel.add(lbl, "3, 9, 1, 1");

        spnVersionName1 = SwingUtils.buildSpinner(new SpinnerNumberModel(1, 0, 100, 1), listener);
        infoPanel.add(spnVersionName1, "4, 9, 1, 1");

        spnVersionName2 = SwingUtils.buildSpinner(new SpinnerNumberModel(0, 0, 100, 1), listener);
        infoPanel.add(spnVersionName2, "6, 9, 1, 1");

		spnVersionName3 = SwingUtils.buildSpinner(new SpinnerNumberModel(0, 0, 100, 1), listener);
		infoPanel.add(spnVersionName3, "8, 9, 1, 1");

		lbl = buildLabel(getString("Apk_Version_Name_Info"));
		infoPanel.add(lbl, "10, 9, 2, 1");

		// When no app definition is set yet, getCheckboxLabel returns only the base text; update()
		// later refreshes it with an example file name.
		chkAddVersionToApkFilename = new JCheckBox(getCheckboxLabel());
		infoPanel.add(chkAddVersionToApkFilename, "3, 11, 9, 1");
		chkAddVersionToApkFilename.addActionListener(actionListener);

		add(infoPanel, BorderLayout.NORTH);

        JTabbedPane tabs = new JTabbedPane();
		// The 8 dialog-unit top gap is converted to pixels so the tabs sit below the info panel
		// with spacing consistent with the form layouts.
		tabs.setBorder(new EmptyBorder(dialogUnitYToPixels(8), 0, 0, 0));

        JPanel tabAndroidVersions = buildAndroidVersionsTab();
        tabs.addTab(getString("Apk_Android_Versions"), tabAndroidVersions);

        JPanel tabInstallLocation = buildInstallLocationTab();
        tabs.addTab(getString("Apk_Install_Location"), tabInstallLocation);

        JPanel tabMultipleApks = buildMultipleApksTab();
        tabs.addTab(getString("Apk_Multiple_APKs"), tabMultipleApks);

        add(tabs, BorderLayout.CENTER);
    }

    private JPanel buildAndroidVersionsTab()
    {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 90dlu, 50dlu, 10dlu:grow, 30dlu, 12dlu",
        	"8dlu, 12dlu, 1dlu, pref, 3dlu, 15dlu, 8dlu, 12dlu, 1dlu, pref, 3dlu, 15dlu");
        panel.setLayout(layout);
        ActionListener actionListener = e -> saveAppInfo();

		JLabel lbl = buildBoldLabel(getString("Apk_Target_Android_Platform"));
        panel.add(lbl, "2, 2, 5, 1");

        lbl = buildMultiLineLabel(getString("Apk_Target_Android_Platform_Info"));
        panel.add(lbl, "2, 4, 5, 1");

        lbl = buildLabel(getString("Apk_Platform"));
        panel.add(lbl, "3, 6, 1, 1");

        // The target platform comes from the build environment and is shown only as a bold label;
        // only the minimum platform is editable.
        String targetApi = getSettings().getBuildEnv().getApiVersionDisplayName(getSettings().getBuildEnv().getTargetApi());
        lbl = buildBoldLabel(targetApi);
        panel.add(lbl, "4, 6, 2, 1");

        lbl = buildBoldLabel(getString("Apk_Minimum_Android_Platform"));
        panel.add(lbl, "2, 8, 5, 1");

        lbl = buildMultiLineLabel(getString("Apk_Minimum_Android_Platform_Info"));
        panel.add(lbl, "2, 10, 5, 1");

        lbl = buildLabel(getString("Apk_Platform"));
        panel.add(lbl, "3, 12, 1, 1");

        cbxPlatform = new JComboBox<>();
        panel.add(cbxPlatform, "4, 12, 2, 1");
        // Selection changes run saveAppInfo, which writes the minimum SDK only when an app is
        // loaded and listeners are not paused.
        cbxPlatform.addActionListener(actionListener);

        loadPlatforms();

        return panel;
    }

    private JPanel buildInstallLocationTab()
    {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 90dlu, 50dlu, 6dlu, 40dlu, 6dlu, 40dlu, 6dlu, 10dlu:grow, 30dlu, 12dlu",
			"8dlu, 12dlu, 1dlu, pref, 5dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu");
        panel.setLayout(layout);
        ActionListener actionListener = e -> saveAppInfo();

		JLabel lbl = buildBoldLabel(getString("Apk_Install_Location_Title"));
		panel.add(lbl, "2, 2, 6, 1");

		lbl = buildMultiLineLabel(getString("Apk_Install_Location_Info"));
		panel.add(lbl, "2, 4, 9, 1");

		lbl = buildLabel(getString("Apk_Install_Location"));
		panel.add(lbl, "3, 6, 1, 1");

		cbxInstallLocation = new AppInstallLocationComboBox();
		panel.add(cbxInstallLocation, "4, 6, 7, 1");
		cbxInstallLocation.addActionListener(actionListener);

        return panel;
    }

    private JPanel buildMultipleApksTab()
	{
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 90dlu, 50dlu, 6dlu, 40dlu, 6dlu, 40dlu, 6dlu, 10dlu:grow, 30dlu, 12dlu",
			"8dlu, 12dlu, 1dlu, pref, 5dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu");
		panel.setLayout(layout);
		ActionListener actionListener = e -> saveAppInfo();

		JLabel lbl = buildBoldLabel(getString("Apk_Multiple_APKs"));
		panel.add(lbl, "2, 2, 6, 1");

		// Starts empty; updateMultipleApksInfo fills it when update() runs.
		lblMultipleApksInfo = buildMultiLineLabel("");
		panel.add(lblMultipleApksInfo, "2, 4, 10, 1");

        // Starts selected, but update() overwrites it with the app's value and
        // enableDisableControls hides it when the app cannot build multiple APKs.
        chkMultipleApks = new JCheckBox(getString("Apk_Generate_Multiple"), true);
        panel.add(chkMultipleApks, "3, 6, 9, 1");
        chkMultipleApks.addActionListener(actionListener);

		return panel;
	}

	private void enableDisableControls()
	{
        // Tabs are built in order and earlier controls already carry listeners, so this guards
        // against running before buildMultipleApksTab has created the checkbox.
        if (chkMultipleApks != null)
		    chkMultipleApks.setVisible(canBuildMultipleApks());
	}

	private boolean canBuildMultipleApks()
	{
	    // True only when an app is loaded and its definition allows multiple APKs.
	    return (hasAppDefinition() && getAppDefinition().canBuildMultipleApks());
	}

	private String getCheckboxLabel()
	{
		String label = getString("Apk_Append_Version_Name_To_Filename");
		if (getAppDefinition() != null)
		{
			String versionName = getVersionNameFromControls();
			// The example uses the current control values, so with version spinners 1, 2, 0 the
			// suffix is "-1.2.apk".
			String filename = FileUtils.filenameWithoutPathAndExt(getApkFilenameFromControls()) + "-" + versionName + ".apk";

			label += ", e.g. " + filename;
		}
		return label;
	}

    private void loadPlatforms()
    {
		// Requests the platforms for API levels 21 through 35; the combo is cleared first so its
		// items match mPlatforms index for index.
		mPlatforms = getSettings().getBuildEnv().getAllAndroidPlatforms(21, 35);
        cbxPlatform.removeAllItems();

        for (String platform : mPlatforms)
        {
            cbxPlatform.addItem(platform);
        }
    }

    public void saveAppInfo()
    {
        final AppDefinition app = getAppDefinition();
        // Skipped while update() is loading controls; the visibility update at the end still runs.
        if (app != null && !mPauseListeners)
        {
			String apkFilename = getApkFilenameFromControls();
			int version = SwingUtils.getSpinnerValue(spnVersionCode);
			String versionName = getVersionNameFromControls();

			// Each setting is compared with the app's value, and the setter and modified flag are
			// used only on a difference, so re-saving unchanged values leaves the app unmodified.
			if (version != app.getVersionCode())
			{
				app.setVersionCode(version);
				app.setModified(true);
			}
			if (!versionName.equals(app.getVersionName()))
			{
				app.setVersionName(versionName);
				app.setModified(true);
			}
			if (!apkFilename.equals(app.getApkFilename()))
			{
				app.setApkFilename(apkFilename);
				app.setModified(true);
			}
			boolean appendVersion = chkAddVersionToApkFilename.isSelected();
			if (appendVersion != app.isVersionNameAppendedToApkFilename())
			{
				app.setVersionNameAppendedToApkFilename(appendVersion);
				app.setModified(true);
			}

			// If the app cannot build multiple APKs, the flag is forced to false whatever the
			// checkbox shows.
			if (chkMultipleApks != null && canBuildMultipleApks())
			{
				boolean multipleApks = chkMultipleApks.isSelected();
				if (multipleApks != app.isCreateMultipleApks())
				{
					app.setMultipleApks(multipleApks);
					app.setModified(true);
				}
			} else
			{
				app.setMultipleApks(false);
			}

			// Maps the selected combo entry back to an API level through mPlatforms, which holds
			// the same list in the same order as the combo. With nothing selected the index is -1
			// and the result is 0. A result of 0 or less leaves minSdkVersion unchanged.
			int platformIndex = cbxPlatform.getSelectedIndex();
			int apiVersion = platformIndex >= 0 ? getSettings().getBuildEnv().getApiVersionFromDisplayName(mPlatforms.get(platformIndex)) : 0;
            if (apiVersion > 0 && apiVersion != app.getMinSdkVersion())
			{
				app.setMinSdkVersion(apiVersion);
                app.setModified(true);
			}

			AppInstallLocation loc = cbxInstallLocation.getSelectedInstallLocation();
			if (loc != app.getInstallLocation())
			{
			    app.setInstallLocation(loc);
            }

			// Refreshes the example in the checkbox text so it reflects the new file name and
			// version.
			updateCheckboxLabel();
        }
        // Runs even when no app is loaded or listeners are paused, so the checkbox visibility
        // always follows the current app.
        enableDisableControls();
    }

    private void updateCheckboxLabel()
	{
		chkAddVersionToApkFilename.setText(getCheckboxLabel());
	}

	private String getApkFilenameFromControls()
	{
		// Trimmed so surrounding whitespace never reaches the app or the change comparison.
		return txtApkFilename.getText().trim();
	}

	private String getVersionNameFromControls()
	{
		Integer version1 = SwingUtils.getSpinnerValue(spnVersionName1);
		Integer version2 = SwingUtils.getSpinnerValue(spnVersionName2);
		Integer version3 = SwingUtils.getSpinnerValue(spnVersionName3);
		// Major and minor are always present and a zero third part is dropped: spinners 2, 5, 0
		// give "2.5", and 2, 5, 1 give "2.5.1".
		String versionName = version1 + "." + version2;
		if (version3 != 0)
			versionName += "." + version3;
		return versionName;
	}

    @Override
    public void update()
    {
        final AppDefinition app = getAppDefinition();

        if (app != null)
        {
            // Must be set before any setText or setValue call below, and is cleared at the end of
            // this block.
            mPauseListeners = true;
            String apkFilename = app.getApkFilename();
			// A blank name falls back to the app's default, and an extension other than apk,
			// compared case-insensitively, gets ".apk" appended: "game" becomes "game.apk", while
			// "game.APK" is kept.
			if (StringUtils.isBlank(apkFilename))
				apkFilename = app.getDefaultAppFilename("apk");
			if (!FileUtils.getFilenameExt(apkFilename).equalsIgnoreCase("apk"))
				apkFilename += ".apk";
            txtApkFilename.setText(apkFilename);

			spnVersionCode.setValue(app.getVersionCode());
			// The stored version name is split into major, minor and release parts, one per
			// spinner.
			Version version = new Version(app.getVersionName());
			spnVersionName1.setValue(version.majorVersion);
			spnVersionName2.setValue(version.minorVersion);
			spnVersionName3.setValue(version.releaseVersion);

			chkAddVersionToApkFilename.setSelected(app.isVersionNameAppendedToApkFilename());
			updateCheckboxLabel();

			int minSdk = app.getMinSdkVersion();
			String displayName = getSettings().getBuildEnv().getApiVersionDisplayName(Integer.toString(minSdk));
			// If the minimum SDK's display name is not among mPlatforms, indexOf gives -1 and the
			// combo is left with no selection; saveAppInfo then computes 0 and leaves
			// minSdkVersion unchanged.
			cbxPlatform.setSelectedIndex(mPlatforms.indexOf(displayName));

			cbxInstallLocation.setSelectedInstallLocation(app.getInstallLocation());

            if (chkMultipleApks != null)
                chkMultipleApks.setSelected(app.isCreateMultipleApks());

			enableDisableControls();
			updateMultipleApksInfo();
            mPauseListeners = false;
        }
    }

	/**
	 * Chooses the info text by whether the app can build multiple APKs, matching the checkbox
	 * visibility set by enableDisableControls.
	 */
	private void updateMultipleApksInfo()
	{
		String messageId;
		if (canBuildMultipleApks())
			messageId = "Apk_Multiple_APKs_Info_Including_GeckoView";
		else
			messageId = "Apk_Multiple_APKs_Info_Not_Needed";
		updateMultiLineLabel(lblMultipleApksInfo, getString(messageId));
	}
}

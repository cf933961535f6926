/*
 * Lets the user choose whether an iOS app is packaged as an asset container and, if so, set its
 * zip filename and three-part package version. Every listener ends in saveAppInfo, which copies
 * control values into the current AppDefinition and marks it modified only when a value differs.
 * update works the other way: it loads the definition into the controls while mPauseListeners
 * makes saveAppInfo return early, then refreshes which controls are enabled. The checkbox's action
 * listener saves first and then enables or disables the filename and version controls to match the
 * new choice.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.Version;

public class AppIosAssetPackagePanel extends BasePanel {
	// Custom tab - zip file
	private final JCheckBox chkIpaAssetPackage;
	private final JLabel lblZipFilename;
	private final JLabel lblPackageVersion;
	private final JLabel lblPackageVersion2;
	private final JTextField txtZipFilename;
	private final JSpinner spnPackageVersionName1;
	private final JSpinner spnPackageVersionName2;
	private final JSpinner spnPackageVersionName3;
	/**
	 * True only while update fills the controls, so the change and document events that filling
	 * raises reach saveAppInfo and return without writing half-loaded values back.
	 */
	private boolean mPauseListeners = false;

	public AppIosAssetPackagePanel(Settings settings) {
		super(settings);
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, 11dlu, 60dlu, 30dlu, 6dlu, 30dlu, 6dlu, 30dlu, 6dlu, 20dlu:grow, 12dlu",
				"12dlu, pref, 5dlu, pref, 5dlu, 15dlu, 5dlu, 15dlu, 3dlu, 15dlu");
		setLayout(layout);

		
		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				saveAppInfo();
			}			
		};

		SimpleDocumentListener listener = new SimpleDocumentListener() {
			@Override
			public void update(DocumentEvent ev) {
				saveAppInfo();
			}

		};
		
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveAppInfo();
				enableOrDisableControls();
			}
		};
		
		JLabel lblIntro = buildMultiLineLabel(getString("IOS_App_Introduction"));
		add(lblIntro, "2, 2, 10, 1");
		
		JLabel lblIntro2 = buildMultiLineLabel(getString("IOS_App_iOS_Introduction2"));
		add(lblIntro2, "2, 4, 10, 1");

		chkIpaAssetPackage = new JCheckBox(getString("App_Type_Asset"));
		add(chkIpaAssetPackage, "3, 6, 9, 1");
		// An ActionListener fires only on user clicks, not on setSelected, so update must refresh
		// enabled states itself.
		chkIpaAssetPackage.addActionListener(actionListener);
		
		lblZipFilename = buildLabel(getString("Asset_Package_Filename"));
		add(lblZipFilename, "4, 8, 2, 1");

		txtZipFilename = new JTextField();
		add(txtZipFilename, "5, 8, 7, 1");
		txtZipFilename.getDocument().addDocumentListener(listener);
		
		lblPackageVersion = buildLabel(getString("Ipa_Version_Name"));
		add(lblPackageVersion, "4, 10, 2, 1");

		// The three spinners hold the major, minor and release parts, each limited to 0 to 100;
		// the first starts at 1, so an untouched panel reads 1.0.
		SpinnerModel packageModel1 = new SpinnerNumberModel(1, 0, 100, 1);
		spnPackageVersionName1 = new JSpinner(packageModel1);
		add(spnPackageVersionName1, "5, 10, 1, 1");
		spnPackageVersionName1.addChangeListener(changeListener);
		
		SpinnerModel packageModel2 = new SpinnerNumberModel(0, 0, 100, 1);
		spnPackageVersionName2 = new JSpinner(packageModel2);
		add(spnPackageVersionName2, "7, 10, 1, 1");
		spnPackageVersionName2.addChangeListener(changeListener);
		
		SpinnerModel packageModel3 = new SpinnerNumberModel(0, 0, 100, 1);
		spnPackageVersionName3 = new JSpinner(packageModel3);
		add(spnPackageVersionName3, "9, 10, 1, 1");
		spnPackageVersionName3.addChangeListener(changeListener);
		
		lblPackageVersion2 = buildLabel(getString("Ipa_Version_Name_Info"));
		add(lblPackageVersion2, "11, 10, 2, 1");
	}
	
	public void saveAppInfo() {
		AppDefinition app = getAppDefinition();

		// With no app loaded there is nothing to write; during update the pause flag blocks the
		// echo of programmatic changes.
		if (app == null || mPauseListeners) {
			return;
		}

		boolean creatingAssetPackage = chkIpaAssetPackage.isSelected();
		
		// Filename and version are stored only while the asset package is chosen; the version goes
		// into the same IPA version name that AppIosIpaPanel edits.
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
			
			String versionName = getVersionNameFromControls();
			if (!versionName.equals(app.getIpaVersionName())) {
				app.setIpaVersionName(versionName);
				app.setModified(true);				
			}
		} else if (app.getAppContainerType() == AppContainerType.ASSETS) {
			app.setAppContainerType(AppContainerType.DEDICATED);
			app.setModified(true);
		}
	}
		
	private String getVersionNameFromControls() {
		String version1 = spnPackageVersionName1.getValue().toString();
		String version2 = spnPackageVersionName2.getValue().toString();
		String version3 = spnPackageVersionName3.getValue().toString();
		// A zero release part is dropped: spinners 1, 2, 0 give 1.2, while 1, 2, 3 give 1.2.3.
		String versionName = version1 + "." + version2;
		if (!version3.equals("0")) {
			versionName = versionName + "." + version3; 
		}
		return versionName;
	}
	
	private void enableOrDisableControls() {
		boolean enabled = chkIpaAssetPackage.isSelected();
		
		lblZipFilename.setEnabled(enabled);
		txtZipFilename.setEnabled(enabled);
		spnPackageVersionName1.setEnabled(enabled);
		spnPackageVersionName2.setEnabled(enabled);
		spnPackageVersionName3.setEnabled(enabled);
		lblPackageVersion.setEnabled(enabled);
		lblPackageVersion2.setEnabled(enabled);
	}
	
	@Override
	public void update() {
		AppDefinition app = getAppDefinition();
		
		if (app != null) {				
			mPauseListeners = true;
			
			String assetFilename = getFilenameFromDefault(app.getAssetFilename(), "zip");
			txtZipFilename.setText(assetFilename);
			
			// setSelected fires no action event, so the enabled state is refreshed by the explicit
			// enableOrDisableControls call below rather than by the checkbox listener.
			chkIpaAssetPackage.setSelected(app.getAppContainerType() == AppContainerType.ASSETS);
			
			// The parsed major, minor and release parts fill the three spinners, whose setValue
			// events are ignored while paused.
			Version version = new Version(app.getIpaVersionName());

			spnPackageVersionName1.setValue(version.majorVersion);
			spnPackageVersionName2.setValue(version.minorVersion);
			spnPackageVersionName3.setValue(version.releaseVersion);
			
			// The flag is cleared before enableOrDisableControls, which only toggles enabled
			// states and triggers no save.
			mPauseListeners = false;
			enableOrDisableControls();
		}
	}
	
	private String getFilenameFromDefault(String currentFilename, String ext) {
		// Called only from update after its null check, so app is non-null here.
		AppDefinition app = getAppDefinition();
		String filename = currentFilename;
		// A blank stored name falls back to the app's default filename for this extension.
		if (StringUtils.isBlank(filename)) {
			filename = app.getDefaultAppFilename(ext);
		}
		// The comparison ignores case, so MyApp.ZIP is kept as it is, while MyApp gets the
		// extension appended and becomes MyApp.zip.
		if (!FileUtils.getFilenameExt(filename).equalsIgnoreCase(ext)) {
			filename += "." + ext;
		}
		return filename;
	}
	
	private String getAssetFilenameFromControls() {
		// Trimmed so that surrounding spaces neither reach the definition nor count as a change.
		return txtZipFilename.getText().trim();
	}
}

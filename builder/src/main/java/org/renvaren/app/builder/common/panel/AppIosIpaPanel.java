/*
 * Edits the IPA output settings of an iOS app: filename, build number, three-part version name,
 * whether the version is appended to the filename, a shared Apple ID kept as a feature value, and
 * an optional explicit bundle ID. All document, spinner and action listeners call saveAppInfo,
 * which writes each differing control value into the current AppDefinition, marks it modified, and
 * then rebuilds the checkbox's example label and the enabled states. update loads the definition
 * into the controls with mPauseListeners set, so those loads are not saved back. The whole panel
 * is disabled when the app's container type is ASSETS.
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.components.TextFieldFilter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.Version;

public class AppIosIpaPanel extends BasePanel {
	// iOS ipa
	private final JTextField txtIpaFilename;
	/**
	 * Set only inside update, so the events raised by its setText and setValue calls make
	 * saveAppInfo return at once.
	 */
	private boolean mPauseListeners = false;
	private final JSpinner spnBuildNumber;
	private final JSpinner spnVersionName1;
	private final JSpinner spnVersionName2;
	private final JSpinner spnVersionName3;
	private final JCheckBox chkAddVersionToIpaFilename;
	private final JLabel lblSharingAppleId;
	private final JTextField txtAppleId;
	private final JLabel lblAppLabel;
	private final JLabel lblInfo1;
	private final JLabel lblAppName;
	private final JLabel lblBuildNumber;
	private final JLabel lblBuildNumber2;
	private final JLabel lblVersion;
	private final JLabel lblVersion2;
	private final LinkLabel lblAppleIdLink;
	private final JLabel lblAppleIdLabel;

	private final JTextField txtBundleId;
	private final JLabel lblBundleId;
	private final JRadioButton radPackage; 
	private final JRadioButton radBundleId; 
	private final JLabel lblBundleIdTitle;
	private final JLabel lblSelectBundleId;
	/**
	 * Set in update from the container type; true disables every control in
	 * enableOrDisableControls.
	 */
	private Boolean assetAppType;

	public AppIosIpaPanel(Settings settings) {
		super(settings);
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, 11dlu, 60dlu, 30dlu, 6dlu, 30dlu, 6dlu, 30dlu, 6dlu, 20dlu:grow, 12dlu",
				"12dlu,12dlu, pref, 5dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 6dlu, 15dlu, 14dlu, 12dlu, pref, 5dlu, 15dlu, 14dlu, 12dlu, pref, 5dlu, 15dlu, 5dlu, 15dlu, 5dlu, 15dlu");
		setLayout(layout);

		SimpleDocumentListener listener = new SimpleDocumentListener() {
			@Override
			public void update(DocumentEvent ev) {
				saveAppInfo();
			}
		};
		
		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				saveAppInfo();
			}			
		};
		
		ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				saveAppInfo();
			}
		};
		
		// Choosing the explicit bundle ID prefills the field with the app's package name before
		// saving; choosing the package option leaves the clearing to saveAppInfo.
		ActionListener radListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (radBundleId.isSelected()) {
					// set default bundle id
					txtBundleId.setText(getAppDefinition().getPackageName());
				}
				saveAppInfo();
			}
		};		
		
		lblAppLabel = buildBoldLabel(getString("Ipa_File"));
		add(lblAppLabel, "2, 2, 9, 1");
		
		lblInfo1 = buildMultiLineLabel(getString("Ipa_File_Info"));
		add(lblInfo1, "2, 3, 10, 1");
		
		lblAppName = buildLabel(getString("Ipa_Filename"));
		add(lblAppName, "3, 5, 2, 1");
		
		txtIpaFilename = new JTextField();
		add(txtIpaFilename, "5, 5, 7, 1");
		txtIpaFilename.getDocument().addDocumentListener(listener);
		
		lblBuildNumber = buildLabel(getString("Ipa_Build"));
		add(lblBuildNumber, "3, 7, 2, 1");
		
		// The build number runs from 1 to 1000 and starts at 1.
		SpinnerModel modelCode = new SpinnerNumberModel(1, 1, 1000, 1);
		spnBuildNumber = new JSpinner(modelCode);
		add(spnBuildNumber, "5, 7, 1, 1");
		spnBuildNumber.addChangeListener(changeListener);
		
		lblBuildNumber2 = buildLabel(getString("Ipa_Build_Info"));
		add(lblBuildNumber2, "7, 7, 6, 1");
		
		lblVersion = buildLabel(getString("Ipa_Version_Name"));
		add(lblVersion, "3, 9, 2, 1");

		SpinnerModel model1 = new SpinnerNumberModel(1, 0, 100, 1);
		spnVersionName1 = new JSpinner(model1);
		add(spnVersionName1, "5, 9, 1, 1");
		spnVersionName1.addChangeListener(changeListener);
		
		SpinnerModel model2 = new SpinnerNumberModel(0, 0, 100, 1);
		spnVersionName2 = new JSpinner(model2);
		add(spnVersionName2, "7, 9, 1, 1");
		spnVersionName2.addChangeListener(changeListener);
		
		SpinnerModel model3 = new SpinnerNumberModel(0, 0, 100, 1);
		spnVersionName3 = new JSpinner(model3);
		add(spnVersionName3, "9, 9, 1, 1");
		spnVersionName3.addChangeListener(changeListener);
		
		lblVersion2 = buildLabel(getString("Ipa_Version_Name_Info"));
		add(lblVersion2, "11, 9, 2, 1");

		// Created after the filename field and version spinners because getCheckboxLabel reads
		// them once an app is loaded.
		chkAddVersionToIpaFilename = new JCheckBox(getCheckboxLabel());
		add(chkAddVersionToIpaFilename, "3, 11, 10, 1");
		chkAddVersionToIpaFilename.addActionListener(actionListener);
		
		lblAppleIdLabel = buildBoldLabel(getString("Apple_Id"));
		add(lblAppleIdLabel, "2, 13, 5, 1");
		
		lblAppleIdLink = new LinkLabel(getString("Apple_Id_Info"));
		lblAppleIdLink.setWebsiteLink("https://appstoreconnect.apple.com");
		add(lblAppleIdLink, "2, 14, 10, 1");
		
		lblSharingAppleId = buildLabel("  " + getString("Apple_Id"));
		add(lblSharingAppleId, "3, 16, 3, 1");
		
		txtAppleId = new JTextField();
		txtAppleId.getDocument().addDocumentListener(listener);
		add(txtAppleId, "5, 16, 4, 1");

		lblBundleIdTitle = buildBoldLabel(getString("IOS_App_Bundle_Id_Hdr"));
		add(lblBundleIdTitle, "2, 18, 10, 1");

		lblSelectBundleId = buildMultiLineLabel(getString("IOS_App_Bundle_Id_Description"));
		add(lblSelectBundleId, "2, 19, 10, 1");

		ButtonGroup bundleIdGroup = new ButtonGroup();
		
		// Both radios are created selected, but a ButtonGroup keeps only the first selected button
		// added to it, so radPackage starts as the selected one.
		radPackage = new JRadioButton(getString("IOS_App_Bundle_From_Package"), true);
		radPackage.addActionListener(radListener);
		bundleIdGroup.add(radPackage);
		add(radPackage, "3, 21, 5, 1");

		radBundleId = new JRadioButton(getString("IOS_Specify_Bundle_Id"), true);
		radBundleId.addActionListener(radListener);
		bundleIdGroup.add(radBundleId);
		add(radBundleId, "3, 23, 5, 1");
		
		lblBundleId = buildLabel(getString("IOS_Bundle_Id"));
		add(lblBundleId, "4, 25, 2, 1");

		txtBundleId = new JTextField();
		add(txtBundleId, "5, 25, 7, 1");

		// The field gets a TextFieldFilter document built from lowercase letters, digits and dot;
		// the document listener is added afterwards because listeners belong to a document and do
		// not carry over from the one replaced.
		TextFieldFilter jtff = new TextFieldFilter("abcdefghijklmnopqrstuvwxyz0123456789.");
		txtBundleId.setDocument(jtff);
		txtBundleId.getDocument().addDocumentListener(listener);
	}	
	
	private String getCheckboxLabel() {
		String label = getString("Ipa_Append_Version_Name_To_Filename");
		// Before any app is loaded, the label carries no example filename.
		if (getAppDefinition() != null) {
			String versionName = getVersionNameFromControls();
			// The example joins the filename stripped by filenameWithoutPathAndExt, a dash and the
			// version: if that yields MyApp and the version is 1.2, the label ends with
			// MyApp-1.2.ipa.
			String filename = FileUtils.filenameWithoutPathAndExt(getIpaFilenameFromControls()) + "-" + versionName + ".ipa";
			label += ", e.g. " + filename;
		}
		
		return label;
	}
	

	public void saveAppInfo() {
		AppDefinition app = getAppDefinition();

		if (app == null || mPauseListeners) {
			return;
		}

		String ipaFilename = getIpaFilenameFromControls();
		// The spinner's SpinnerNumberModel was built with int values, so its value is an Integer
		// and the cast holds.
		int buildNumber = (Integer) spnBuildNumber.getValue();
		String versionName = getVersionNameFromControls();
		
		if (buildNumber != app.getIpaBuildNumber()) {
			app.setIpaBuildNumber(buildNumber);
			app.setModified();
		}

		if (!versionName.equals(app.getIpaVersionName())) {
			app.setIpaVersionName(versionName);
			app.setModified();			
		}
		
		if (!ipaFilename.equals(app.getIpaFilename())) {
			app.setIpaFilename(ipaFilename);
			app.setModified();
		}

		boolean appendVersion = chkAddVersionToIpaFilename.isSelected();
		if (appendVersion != app.isVersionNameAppendedToIpaFilename()) {
			app.setVersionNameAppendedToIpaFilename(appendVersion);
			app.setModified();
		}
			
		// The Apple ID is stored under the share-apple-id feature key of the app config, not as a
		// field of AppDefinition.
		String appleId = txtAppleId.getText().trim();
		Features features = app.getAppConfig().getFeatures();
		if (!appleId.equals(features.getValue("share-apple-id"))) {
			features.setValue("share-apple-id", appleId);
			app.setModified();
		}

		String bundleId = txtBundleId.getText().trim();
		// With the package option chosen, a stored bundle ID is erased from both the field and the
		// definition; with the explicit option, the trimmed field text is stored whenever it
		// differs.
		if (radPackage.isSelected() && app.hasBundleId()) {
			txtBundleId.setText("");
			app.setBundleId("");
			app.setModified();
		} else if (radBundleId.isSelected() && !bundleId.equals(app.getBundleId())) {
			app.setBundleId(bundleId);
			app.setModified();
		}

		// The example filename depends on the values just saved, so the label is rebuilt on every
		// save.
		updateCheckboxLabel();
		
		enableOrDisableControls();
	}

	private void updateCheckboxLabel() {
		chkAddVersionToIpaFilename.setText(getCheckboxLabel());
	}
	
	private String getIpaFilenameFromControls() {
		return txtIpaFilename.getText().trim();
	}
	
	private String getVersionNameFromControls() {
		String version1 = spnVersionName1.getValue().toString();
		String version2 = spnVersionName2.getValue().toString();
		String version3 = spnVersionName3.getValue().toString();
		String versionName = version1 + "." + version2;
		// A zero release part is dropped: spinners 2, 5, 0 give 2.5, while 2, 5, 1 give 2.5.1.
		if (!version3.equals("0")) {
			versionName = versionName + "." + version3; 
		}
		return versionName;
	}
	
	private void enableOrDisableControls() {
		// assetAppType comes from update; the bundle ID field and its label additionally require
		// the explicit radio to be chosen.
		boolean enabled = !assetAppType;

		lblAppLabel.setEnabled(enabled);
		lblInfo1.setEnabled(enabled);
		lblAppName.setEnabled(enabled);
		txtIpaFilename.setEnabled(enabled);
		lblBuildNumber.setEnabled(enabled);
		lblBuildNumber2.setEnabled(enabled);
		spnBuildNumber.setEnabled(enabled);
		lblVersion.setEnabled(enabled);
		spnVersionName1.setEnabled(enabled);
		spnVersionName2.setEnabled(enabled);
		spnVersionName3.setEnabled(enabled);
		lblVersion2.setEnabled(enabled);
		chkAddVersionToIpaFilename.setEnabled(enabled);
		
		lblAppleIdLink.setEnabled(enabled);
		lblAppleIdLabel.setEnabled(enabled);
		lblSharingAppleId.setEnabled(enabled);
		txtAppleId.setEnabled(enabled);

		lblBundleIdTitle.setEnabled(enabled);
		lblSelectBundleId.setEnabled(enabled);
		radPackage.setEnabled(enabled);
		radBundleId.setEnabled(enabled);
		txtBundleId.setEnabled(enabled && radBundleId.isSelected());
		lblBundleId.setEnabled(enabled && radBundleId.isSelected());
	}
	
	private String getFilenameFromDefault(String currentFilename, String ext) {
		AppDefinition app = getAppDefinition();
		String filename = currentFilename;
		// A blank stored name falls back to the app's default filename for this extension.
		if (StringUtils.isBlank(filename)) {
			filename = app.getDefaultAppFilename(ext);
		}
		// The comparison ignores case, so App.IPA is kept as it is, while App becomes App.ipa.
		if (!FileUtils.getFilenameExt(filename).equalsIgnoreCase(ext)) {
			filename += "." + ext;
		}
		return filename;
	}
	
	@Override
	public void update() {
		AppDefinition app = getAppDefinition();
		
		if (app != null) {				
			mPauseListeners = true;
			// A blank stored name is shown as the default filename, which reaches the definition
			// only on a later save, because listeners are paused here.
			String ipaFilename = getFilenameFromDefault(app.getIpaFilename(), "ipa");
			txtIpaFilename.setText(ipaFilename);
			
			getFilenameFromDefault(app.getAssetFilename(), "zip");
			
			// Spinner setValue fires change events, which saveAppInfo ignores while paused.
			spnBuildNumber.setValue(app.getIpaBuildNumber());
			Version version = new Version(app.getIpaVersionName());

			spnVersionName1.setValue(version.majorVersion);
			spnVersionName2.setValue(version.minorVersion);
			spnVersionName3.setValue(version.releaseVersion);
			chkAddVersionToIpaFilename.setSelected(app.isVersionNameAppendedToIpaFilename());
			// Rebuilt after the filename and version spinners are set, so the example matches the
			// loaded app.
			updateCheckboxLabel();

			Features features = app.getAppConfig().getFeatures();
			txtAppleId.setText(features.getValue("share-apple-id"));
			// Read here, before the enableOrDisableControls call below depends on it.
			assetAppType = app.getAppContainerType() == AppContainerType.ASSETS;
			
			// The radio choice mirrors whether a bundle ID is stored; setSelected fires no action
			// event, so radListener does not prefill the field.
			if (!app.hasBundleId()) {
				radPackage.setSelected(true);
				txtBundleId.setText("");
			} else {
				radBundleId.setSelected(true);
				txtBundleId.setText(app.getBundleId());
			}
			// Listeners resume only once every control holds the app's values, so loading an app
			// saves nothing.
			mPauseListeners = false;
			
			enableOrDisableControls();
		}
	}
}

/*
 * Binds a form to the security settings of the current app definition: data compression, a
 * screenshot-prevention feature flag, and a radio group that chooses the security mode. Every
 * checkbox and radio button shares one listener, which first writes the form into the definition
 * through saveChanges() and then enables only the configure button under the selected radio.
 * update() goes the other way, setting the controls from the definition with mPauseListeners
 * raised. The start-screen radio and its button exist only when isStartScreenModeAvailable() held
 * at construction, so every use of them checks for null. That single radio stands for three modes:
 * CALCULATOR, FALLING_BLOCKS and SNAKE.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.security.SecurityConfigDialog;
import org.renvaren.app.builder.common.dialog.security.SecurityStartScreenSettingsDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityMode;

/**
 * This panel lets the user change settings related to app security.
 */
public class AppSecurityPanel extends BasePanel {
	private boolean mPauseListeners = false;
	
	private final JCheckBox chkCompressed;
	private final JCheckBox chkPreventScreenshots;
	private final JRadioButton radUsersAll;
	private final JRadioButton radUsersRestricted;
	private final JButton btnConfigDevices;
	private final JRadioButton radUsersCode;
	private final JRadioButton radUsersRegister;
	/**
	 * Not final because it is created only when start-screen modes are available; otherwise it
	 * stays null, as does btnConfigStartScreen.
	 */
	private JRadioButton radUsersStartScreen;
	private final JButton btnConfigCode;
	private final JButton btnConfigRegister;
	private JButton btnConfigStartScreen;
	
	public AppSecurityPanel(Settings settings) {
		super(settings);
		
		setLayout(new BorderLayout());
		
		JPanel panel = new JPanel();
		// Headings sit in rows 2 and 10 and info texts in rows 4 and 12. Each option gets a 15dlu
		// row, with radios starting at column 3 and their configure buttons indented to column 4.
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 30dlu, 140dlu, 10dlu:grow, 40dlu, 12dlu", // columns
				"12dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, 2dlu, 15dlu, 12dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, " +
					"6dlu, 15dlu, 1dlu, 15dlu, 8dlu, 15dlu, 1dlu, 15dlu, 8dlu, 15dlu, 1dlu, 15dlu, 8dlu, 15dlu, 1dlu, 15dlu"); //rows
		panel.setLayout(layout);
		
		// Saving comes first so that enableOrDisableControls reads the selection the user just
		// made.
		ActionListener actionListener = e -> {
				saveChanges();
				enableOrDisableControls();
		};
		
		JLabel lbl;
		JTextComponent lblArea;
		
		lbl = buildBoldLabel(getString("App_Security_Compression"));
		panel.add(lbl, "2, 2, 5, 1");
		
		lblArea = buildTextAreaLabel(getString("App_Security_Compression_Info"));
		panel.add(lblArea, "2, 4, 5, 1");
		
		// Starts checked, but update() overwrites this from the definition once an app is shown.
		chkCompressed = new JCheckBox(getString("App_Security_Compression_Enable"), true);
		panel.add(chkCompressed, "3, 6, 4, 1");
		chkCompressed.addActionListener(actionListener);
		
		chkPreventScreenshots = new JCheckBox(getString("App_Security_Prevent_Screenshots"), true);
		panel.add(chkPreventScreenshots, "3, 8, 4, 1");
		chkPreventScreenshots.addActionListener(actionListener);
		
		
		lbl = buildBoldLabel(getString("App_Security_Restricted_Users"));
		panel.add(lbl, "2, 10, 5, 1");
		
		lblArea = buildTextAreaLabel(getString("App_Security_Restricted_Users_Info"));
		panel.add(lblArea, "2, 12, 5, 1");
		
		// The group keeps at most one of the mode radios selected, which saveChanges relies on
		// when it tests them in turn.
		ButtonGroup usersGroup = new ButtonGroup();
		radUsersAll = new JRadioButton(getString("App_Security_Restricted_Users_All"));
		radUsersAll.addActionListener(actionListener);
		usersGroup.add(radUsersAll);
		panel.add(radUsersAll, "3, 14, 4, 1");
		
		radUsersRestricted = new JRadioButton(getString("App_Security_Restricted_Users_Restrict"));
		radUsersRestricted.addActionListener(actionListener);
		usersGroup.add(radUsersRestricted);
		panel.add(radUsersRestricted, "3, 16, 4, 1");
		
		btnConfigDevices = new JButton(getString("App_Security_Restricted_Users_Button_Devices"));
		panel.add(btnConfigDevices, "4, 18, 1, 1");
		btnConfigDevices.addActionListener(e -> showDevicesDialog());
		
		radUsersCode = new JRadioButton(getString("App_Security_Restricted_Users_Require_Code"));
		radUsersCode.addActionListener(actionListener);
		usersGroup.add(radUsersCode);
		panel.add(radUsersCode, "3, 20, 4, 1");
		
		btnConfigCode = new JButton(getString("App_Security_Restricted_Users_Button_Code"));
		panel.add(btnConfigCode, "4, 22, 1, 1");
		btnConfigCode.addActionListener(e -> showDevicesDialog());
		
		radUsersRegister = new JRadioButton(getString("App_Security_Restricted_Users_Register"));
		radUsersRegister.addActionListener(actionListener);
		usersGroup.add(radUsersRegister);
		panel.add(radUsersRegister, "3, 24, 4, 1");
		
		btnConfigRegister = new JButton(getString("App_Security_Restricted_Users_Button_Register"));
		panel.add(btnConfigRegister, "4, 26, 1, 1");
		btnConfigRegister.addActionListener(e -> showConfigRegisterDialog());
		
		// Start screen modes are only available for SAB and RAB apps.
		if (isStartScreenModeAvailable()) {
			radUsersStartScreen = new JRadioButton(getString("App_Security_Restricted_Users_Start_Screen"));
			radUsersStartScreen.addActionListener(actionListener);
			usersGroup.add(radUsersStartScreen);
			panel.add(radUsersStartScreen, "3, 28, 4, 1");
			
			btnConfigStartScreen = new JButton(getString("App_Security_Restricted_Users_Button_Start_Screen"));
			panel.add(btnConfigStartScreen, "4, 30, 1, 1");
			btnConfigStartScreen.addActionListener(e -> showStartScreenSettingsDialog());
		}
		
		add(panel, BorderLayout.PAGE_START);
	}
	
	private boolean isStartScreenModeAvailable() {
		// True for either of the two settings flags.
		return getSettings().isSab() || getSettings().isRab();
	}
	
	private void showDevicesDialog() {
		SecurityConfigDialog dlg = new SecurityConfigDialog(getRootWindow(),
				getAppDefinition(), getSettings());
		dlg.setVisible(true);
		// The definition is flagged modified only when the dialog reports success.
		if (dlg.isSuccessful()) {
			getAppDefinition().setModified(true);
		}
	}
	
	private void showConfigRegisterDialog() {
		SecurityConfigDialog dlg = new SecurityConfigDialog(getRootWindow(),
				getAppDefinition(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			getAppDefinition().setModified(true);
		}
	}
	
	private void showStartScreenSettingsDialog() {
		SecurityStartScreenSettingsDialog dlg = new SecurityStartScreenSettingsDialog(getRootWindow(),
				getAppDefinition(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// Calls update() so the controls reflect whatever the dialog wrote into the
			// definition.
			update();
		}
	}
	
	public void saveChanges() {
		AppDefinition app = getAppDefinition();
		// Skipped when no app is loaded or while update() is setting the controls.
		if (app != null && !mPauseListeners) {
			app.setDataCompressed(chkCompressed.isSelected());
			// Writes the checkbox state as a boolean feature value; update() reads it back through
			// hasFeature.
			app.getAppConfig().getFeatures().setBooleanValue("security-prevent-screenshots",
					chkPreventScreenshots.isSelected());
			
			// The radios are tested in a fixed order, and the final else maps the All radio, or no
			// selection at all, to ANY_DEVICE.
			if (radUsersRestricted.isSelected()) {
				getSecurity().setMode(SecurityMode.RESTRICTED_DEVICES);
			}
			else if (radUsersCode.isSelected()) {
				getSecurity().setMode(SecurityMode.CODE_REQUIRED);
			}
			else if (radUsersStartScreen != null && radUsersStartScreen.isSelected()) {
				// An existing start-screen mode is kept, so SNAKE stays SNAKE; only a switch from
				// another mode sets the default CALCULATOR, and the start-screen dialog can change
				// it later.
				if (!isStartScreenMode(getSecurity().getMode())) {
					getSecurity().setMode(SecurityMode.CALCULATOR);
				}
			}
			else if (radUsersRegister.isSelected()) {
				getSecurity().setMode(SecurityMode.REGISTER);
			}
			else {
				getSecurity().setMode(SecurityMode.ANY_DEVICE);
			}
		}
	}
	
	/**
	 * Update the user interface to reflect changes in the app definition.
	 */
	@Override
	public void update() {
		AppDefinition app = getAppDefinition();
		if (app != null) {
			mPauseListeners = true;
			
			chkCompressed.setSelected(app.isDataCompressed());
			chkPreventScreenshots.setSelected(app.getAppConfig().getFeatures().hasFeature("security-prevent-screenshots"));
			
			// Each radio is selected by comparing it with the stored mode, and the start-screen
			// radio matches any of its three modes.
			SecurityMode mode = getSecurity().getMode();
			radUsersAll.setSelected(mode == SecurityMode.ANY_DEVICE);
			radUsersRestricted.setSelected(mode == SecurityMode.RESTRICTED_DEVICES);
			radUsersCode.setSelected(mode == SecurityMode.CODE_REQUIRED);
			radUsersRegister.setSelected(mode == SecurityMode.REGISTER);
			if (radUsersStartScreen != null) {
				radUsersStartScreen.setSelected(isStartScreenMode(mode));
			}
			
			// Runs after the radios are set, so the button states match the mode that was loaded.
			enableOrDisableControls();
			
			mPauseListeners = false;
		}
	}
	
	private void enableOrDisableControls() {
		// Each configure button is enabled only while its own radio is selected.
		btnConfigDevices.setEnabled(radUsersRestricted.isSelected());
		btnConfigCode.setEnabled(radUsersCode.isSelected());
		btnConfigRegister.setEnabled(radUsersRegister.isSelected());
		if (btnConfigStartScreen != null && radUsersStartScreen != null) {
			btnConfigStartScreen.setEnabled(radUsersStartScreen.isSelected());
		}
	}
	
	private static boolean isStartScreenMode(SecurityMode mode) {
		return (mode == SecurityMode.CALCULATOR ||
				mode == SecurityMode.FALLING_BLOCKS ||
				mode == SecurityMode.SNAKE);
	}
	
	private Security getSecurity() {
		// Dereferences the app definition directly; both callers in saveChanges() run only after
		// the null check there.
		return getAppDefinition().getAppConfig().getSecurity();
	}
}

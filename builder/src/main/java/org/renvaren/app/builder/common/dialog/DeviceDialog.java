/*
 * Adds a device to the app's security configuration, or edits one. The constructor builds fields
 * for name, abbreviation (stored as the user id), Android ID, IMEI and serial number, and prefills
 * them when a device is passed in. Every field shares one document listener that calls
 * updateButtons, so OK stays enabled only while both name and abbreviation are non-blank. On
 * confirm, a missing device is first created in the security device list, then every field is
 * copied into it and the app is marked modified. Whether device is null also picks the add or edit
 * title.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Device;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DeviceDialog extends BaseDialog {
	/**
	 * This is null in add mode until confirm creates the entry, which is why the field is not
	 * final.
	 */
	private Device mDevice;
	private final AppDefinition mApp;

	private final JTextField txtName;
	private final JTextField txtUserId;
	private final JTextField txtImei;
	private final JTextField txtSerial;
	private final JTextField txtAndroidId;
	
	public DeviceDialog(Window window, AppDefinition app, Device device, Settings settings) {
		super(window, getTitle(device));

		mApp = app;
		mDevice = device;
		
		setSettings(settings);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 80dlu, 40dlu, 80dlu, 10dlu:grow, 12dlu",
				"20dlu, pref, 4dlu, 15dlu, 2dlu, 15dlu, 12dlu, pref, 3dlu, pref, 4dlu, 15dlu, 16dlu, pref, 3dlu, pref, 4dlu, 15dlu, 12dlu, pref, 4dlu, 15dlu");
		formPanel.setLayout(layout);
		
		// The same listener goes on all five fields. The OK rule only inspects name and
		// abbreviation, but any edit re-evaluates it.
		SimpleDocumentListener listener = (DocumentEvent e) -> {
			updateButtons();
		};
		
		int usedWidth = dialogUnitXToPixels(340);
		int usedHeight = dialogUnitYToPixels(280) + dialogUnitYToPixels(50);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);

		JLabel lbl = buildMultiLineLabel(getString("App_Security_Device_Dialog_Name_Info"));
		formPanel.add(lbl, "2, 2, 5, 1");

		lbl = buildLabel(getString("App_Security_Device_Dialog_Name"));
		formPanel.add(lbl, "3, 4, 2, 1");

		txtName = new JTextField();
		txtName.getDocument().addDocumentListener(listener);
		formPanel.add(txtName, "4, 4, 2, 1");

		lbl = buildLabel(getString("Abbreviation"));
		formPanel.add(lbl, "3, 6, 2, 1");

		txtUserId = new JTextField();
		txtUserId.getDocument().addDocumentListener(listener);
		formPanel.add(txtUserId, "4, 6, 1, 1");
		
		// The bold headings split the identifiers into two groups: Android ID in the first, IMEI
		// and serial number in the second.
		lbl = buildBoldLabel(getString("App_Security_Device_Dialog_Android_10_And_Above"));
		formPanel.add(lbl, "2, 8, 5, 1");

		lbl = buildMultiLineLabel(getString("App_Security_Device_Dialog_Android_ID_Info"));
		formPanel.add(lbl, "2, 10, 5, 1");

		lbl = buildLabel(getString("App_Security_Device_Dialog_Android_ID"));
		formPanel.add(lbl, "3, 12, 2, 1");

		txtAndroidId = new JTextField();
		txtAndroidId.getDocument().addDocumentListener(listener);
		formPanel.add(txtAndroidId, "4, 12, 2, 1");

		lbl = buildBoldLabel(getString("App_Security_Device_Dialog_Android_9_And_Below"));
		formPanel.add(lbl, "2, 14, 5, 1");

		lbl = buildMultiLineLabel(getString("App_Security_Device_Dialog_IMEI_Info"));
		formPanel.add(lbl, "2, 16, 5, 1");
		
		lbl = buildLabel(getString("App_Security_Device_Dialog_IMEI"));
		formPanel.add(lbl, "3, 18, 2, 1");
		
		txtImei = new JTextField();
		txtImei.getDocument().addDocumentListener(listener);
		formPanel.add(txtImei, "4, 18, 2, 1");
		
		lbl = buildMultiLineLabel(getString("App_Security_Device_Dialog_Serial_Number_Info"));
		formPanel.add(lbl, "2, 20, 5, 1");
		
		lbl = buildLabel(getString("App_Security_Device_Dialog_Serial_Number"));
		formPanel.add(lbl, "3, 22, 2, 1");
		
		txtSerial = new JTextField();
		txtSerial.getDocument().addDocumentListener(listener);
		formPanel.add(txtSerial, "4, 22, 2, 1");
		
		mainPanel.add(formPanel, BorderLayout.CENTER);

		// The listeners are already attached here, so each setText call also runs updateButtons.
		if (mDevice != null) {
			txtName.setText(mDevice.getName());
			txtUserId.setText(mDevice.getUserId());
			txtImei.setText(mDevice.getImeiCode());
			txtSerial.setText(mDevice.getSerialNumber());
			txtAndroidId.setText(mDevice.getAndroidId());
		}

		// This sets the starting OK state. In add mode both required fields are empty, so OK
		// starts disabled. An edit of a device with a name and an abbreviation starts with OK
		// enabled.
		updateButtons();
	}
	
	/**************************************************************************
	 * Helper methods
	 **************************************************************************/
	private void updateButtons() {
		// Trimming makes a whitespace-only entry count as empty. Typing "  " as the name keeps OK
		// disabled.
		String name = txtName.getText().trim();
		String id = txtUserId.getText().trim();
		getOkButton().setEnabled((StringUtils.isNotBlank(name)) && (StringUtils.isNotBlank(id)));
	}
	
	private static String getTitle(Device device) {
		String stringId = (device == null) ? "App_Security_Device_Dialog_Add_Device" : "App_Security_Device_Dialog_Edit_Device";
		StringManager sm = StringManager.INSTANCE;
		return sm.getString(stringId);
	}
	 
	/**************************************************************************
	 * Overridden methods
	 **************************************************************************/
	@Override
	protected void confirm() {
		if (mDevice == null) {
		    // The device list's add returns the new entry. From here on it is filled in exactly
		    // like an existing device, so the setName below writes the same name again.
		    mDevice = mApp.getAppConfig().getSecurity().getDevices().add(txtName.getText());
		}
	    mDevice.setName(txtName.getText());
	    // Only the user id is trimmed. Name, IMEI, serial number and Android ID are stored exactly
	    // as typed, including any surrounding spaces.
	    mDevice.setUserId(txtUserId.getText().trim());
	    mDevice.setImeiCode(txtImei.getText());
	    mDevice.setSerialNumber(txtSerial.getText());
	    mDevice.setAndroidId(txtAndroidId.getText());
	    // The app is flagged as changed on every confirm, even when no field actually differs from
	    // the stored device.
	    mApp.setModified(true);
		
		setSuccessful(true);
		setVisible(false);
	}
}

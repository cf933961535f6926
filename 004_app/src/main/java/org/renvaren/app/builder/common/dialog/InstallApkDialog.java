/*
 * Lets the user pick an Android device for installing an APK, showing the file's name, date and
 * size beside a device combo box. The constructor builds the form and starts refreshDevices, which
 * asks adb for devices on a SwingWorker and repopulates the combo box on the event thread through
 * updateDevices or showNoDevices. The mUpdatingDevices flag is shared by these and the combo box
 * listener, so that programmatic repopulation does not re-run updateInstallButton midway. confirm
 * records the selected device only if it is connected, and getDevice returns that choice after the
 * dialog closes.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.android.AndroidDebugBridge;
import org.renvaren.app.builder.common.android.AndroidDevice;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class InstallApkDialog extends BaseDialog
{
	/**
	 * Built once from the platform-tools directory of the build environment and used for both the
	 * availability check and the device query.
	 */
	private final AndroidDebugBridge mAdb;
	private final JComboBox<Object> cbxDevices;
	private final JLabel lblStatus;
	/**
	 * Set only by confirm, so it stays null if the dialog was cancelled or never confirmed with a
	 * connected device.
	 */
	private AndroidDevice mSelectedDevice;
	/**
	 * Holds the single in-flight device query; cleared when it finishes or is cancelled, and
	 * compared in done() to reject stale results.
	 */
	private SwingWorker<List<AndroidDevice>, Void> mDevicesWorker;
	/**
	 * True while the combo box is being cleared and refilled, because removeAllItems, addItem and
	 * setSelectedItem fire action events.
	 */
	private boolean mUpdatingDevices;

	public InstallApkDialog(Window frame, Settings settings, String dialogTitle, String filename, String lastModified, String fileSize)
	{
		super(frame, dialogTitle);
		setSettings(settings);

		String adbFilename = new File(getBuildEnv().getAndroidSdkPlatformToolsDir(), OsUtils.getExecutableName("adb")).getAbsolutePath();
		mAdb = new AndroidDebugBridge(adbFilename);

		JPanel mainPanel = new JPanel(new BorderLayout());
		setContentPane(mainPanel);

		JPanel panel = new JPanel(new FormLayout("12dlu, pref, 8dlu, 180dlu, 6dlu, pref:grow, 12dlu", "12dlu, pref, 8dlu, pref, 8dlu, pref, 4dlu, pref, 8dlu, pref, 8dlu"));
		mainPanel.add(panel, BorderLayout.CENTER);

		JLabel lblInfo = buildMultiLineLabel(getString("Build_Install_APK_Intro"));
		panel.add(lblInfo, "2, 2, 5, 1");

		JPanel apkDetailsPanel = new JPanel(new FormLayout("8dlu, pref, 12dlu, 180dlu, 8dlu", "6dlu, pref, 3dlu, pref, 3dlu, pref, 6dlu"));
		Color backgroundColor = UIManager.getColor("TextField.background");
		// Falls back to Separator.foreground and then the panel's own foreground when the look and
		// feel defines no Component.borderColor.
		Color borderColor = UIManager.getColor("Component.borderColor");
		if (backgroundColor != null)
			apkDetailsPanel.setBackground(backgroundColor);
		if (borderColor == null)
			borderColor = UIManager.getColor("Separator.foreground");
		if (borderColor == null)
			borderColor = apkDetailsPanel.getForeground();
		apkDetailsPanel.setBorder(SwingUtils.createLineBorderWithPadding(0, 0, 0, 0, borderColor));
		panel.add(apkDetailsPanel, "2, 4, 5, 1, fill, fill");

		apkDetailsPanel.add(buildLabel(getString("Filename")), "2, 2, 1, 1");
		apkDetailsPanel.add(buildLabel(filename), "4, 2, 1, 1");
		apkDetailsPanel.add(buildLabel(getString("Last_Modified")), "2, 4, 1, 1");
		apkDetailsPanel.add(buildLabel(lastModified), "4, 4, 1, 1");
		apkDetailsPanel.add(buildLabel(getString("File_Size")), "2, 6, 1, 1");
		apkDetailsPanel.add(buildLabel(fileSize), "4, 6, 1, 1");

		panel.add(buildLabel(getString("Logcat_Device")), "2, 6, 1, 1");

		cbxDevices = new JComboBox<>();
		cbxDevices.addActionListener(e -> { if (!mUpdatingDevices) updateInstallButton(); });

		panel.add(cbxDevices, "4, 6, 1, 1");

		JButton btnRefresh = new JButton(getString("Logcat_Button_Refresh_Devices"));
		btnRefresh.addActionListener(e -> { refreshDevices(); });
		panel.add(btnRefresh, "6, 6, 1, 1");

		JPanel statusPanel = new JPanel(new BorderLayout(6, 0));
		lblStatus = new JLabel(" ");
		statusPanel.add(lblStatus, BorderLayout.CENTER);
		panel.add(statusPanel, "4, 8, 3, 1");

		LinkLabel lblConnectionInfo = new LinkLabel(getString("Build_Install_APK_Info"));
		lblConnectionInfo.setPreferredSize(new Dimension(dialogUnitXToPixels(300), dialogUnitYToPixels(36)));
		lblConnectionInfo.setFocusable(false);
		lblConnectionInfo.setHighlighter(null);
		lblConnectionInfo.setListener(l -> FileUtils.openFile(getSettings().getBuildingAppsDocFilenameWithPath()));
		panel.add(lblConnectionInfo, "2, 10, 5, 1");

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		getOkButton().setText(getString("Button_Install"));
		setOkButtonAsDefault(true);
		pack();
		// Keeps the packed size but never smaller than 340 by 180 dialog units.
		setSize(Math.max(getWidth(), dialogUnitXToPixels(340)), Math.max(getHeight(), dialogUnitYToPixels(180)));
		setLocationRelativeTo(frame);

		refreshDevices();
	}

	private void refreshDevices()
	{
		// Cancelling first ensures that only one worker can deliver results to the combo box.
		cancelDevicesWorker();
		cbxDevices.setEnabled(false);
		getOkButton().setEnabled(false);
		setStatus(getString("Logcat_Status_Searching_Devices"));

		if (!mAdb.isAvailable())
		{
			showNoDevices(getString("Logcat_Status_Adb_Not_Found"));
			return;
		}

		// Captured before the list is rebuilt so the same device can be reselected afterwards; the
		// empty string matches no serial.
		final String selectedSerial = getSelectedDevice() != null ? getSelectedDevice().getSerial() : "";

		mDevicesWorker = new SwingWorker<List<AndroidDevice>, Void>()
		{
			@Override
			protected List<AndroidDevice> doInBackground() throws Exception
			{
				return mAdb.getDevices();
			}

			@Override
			protected void done()
			{
				// Ignore results from a worker that has been replaced or cancelled
				if (mDevicesWorker != this)
					return;

				try
				{
					updateDevices(get(), selectedSerial);
				}
				catch (CancellationException e)
				{
					// Worker was cancelled
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				catch (ExecutionException e)
				{
					// A failed adb query is reported the same way as finding no devices.
					showNoDevices(getString("Logcat_Status_No_Devices"));
				}
				finally
				{
					mDevicesWorker = null;
				}
			}
		};

		mDevicesWorker.execute();
	}

	/**
	 * Reselects the device whose serial matches selectedSerial, otherwise the first connected
	 * device, otherwise the first in the list. For example, with A offline, B connected and C
	 * matching the old serial, B is picked first and then replaced by C, because a serial match
	 * overrides the connected choice.
	 */
	private void updateDevices(List<AndroidDevice> devices, String selectedSerial)
	{
		mUpdatingDevices = true;
		cbxDevices.removeAllItems();

		if (devices.isEmpty())
		{
			// The placeholder is a String, so getSelectedDevice returns null for it and
			// updateInstallButton reports that no devices were found.
			cbxDevices.addItem(getString("Logcat_No_Devices"));
		}
		else
		{
			AndroidDevice deviceToSelect = null;
			for (AndroidDevice device : devices)
			{
				cbxDevices.addItem(device);
				if (device.getSerial().equals(selectedSerial) || (deviceToSelect == null && device.isConnected()))
				{
					deviceToSelect = device;
				}
			}
			if (deviceToSelect == null)
				deviceToSelect = devices.get(0);

			cbxDevices.setSelectedItem(deviceToSelect);
		}

		cbxDevices.setEnabled(!devices.isEmpty());
		mUpdatingDevices = false;
		// Called after the flag is cleared so the status and Install button reflect the final
		// selection exactly once.
		updateInstallButton();
	}

	private void showNoDevices(String status)
	{
		mUpdatingDevices = true;
		cbxDevices.removeAllItems();
		cbxDevices.addItem(getString("Logcat_No_Devices"));
		cbxDevices.setEnabled(false);
		mUpdatingDevices = false;
		setStatus(status);
		getOkButton().setEnabled(false);
	}

	private AndroidDevice getSelectedDevice()
	{
		Object selected = cbxDevices.getSelectedItem();
		// Any non-device item, such as the placeholder text, yields null.
		return selected instanceof AndroidDevice ? (AndroidDevice)selected : null;
	}

	private void updateInstallButton()
	{
		AndroidDevice device = getSelectedDevice();
		// Only a connected device enables Install; an offline one shows its state in the status
		// line instead.
		boolean canInstall = device != null && device.isConnected();
		getOkButton().setEnabled(canInstall);
		if (device == null)
			setStatus(getString("Logcat_Status_No_Devices"));
		else if (!device.isConnected())
			setStatus(StringUtils.format(getString("Logcat_Status_Device_Unavailable"), device.getState()));
		else
			setStatus(StringUtils.format(getString("Build_Install_APK_Status_Connected"), device));
	}

	private void setStatus(String status)
	{
		lblStatus.setText(status);
	}

	@Override
	protected void confirm()
	{
		mSelectedDevice = getSelectedDevice();
		// Otherwise the dialog stays open and unsuccessful.
		if (mSelectedDevice != null && mSelectedDevice.isConnected())
		{
			setSuccessful(true);
			setVisible(false);
		}
	}

	public AndroidDevice getDevice()
	{
		return mSelectedDevice;
	}

	@Override
	protected void cancel()
	{
		cancelDevicesWorker();
		super.cancel();
	}

	private void cancelDevicesWorker()
	{
		if (mDevicesWorker != null)
		{
			// Passing true interrupts a running adb query; nulling the field makes that worker's
			// done() return early.
			mDevicesWorker.cancel(true);
			mDevicesWorker = null;
		}
	}
}

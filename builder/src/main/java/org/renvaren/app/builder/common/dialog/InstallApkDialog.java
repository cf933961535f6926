/*
 * Shows the details of a built APK and lets the user pick an attached Android device to install it
 * on. On opening, and whenever Refresh is pressed, the device list is fetched from adb on a
 * SwingWorker thread. The result comes back on the event thread, where the combo box is rebuilt,
 * an earlier choice is kept and the Install button and status line are updated. Install is enabled
 * only while a connected device is selected. After a successful confirm, callers read the chosen
 * device from getDevice().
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

public class InstallApkDialog extends BaseDialog {

	public InstallApkDialog(Window owner, Settings settings, String title, String filePathName,
			String fileLastModified, String fileSize) {
		super(owner, title);

		setSettings(settings);

		// The adb path is the build environment's platform-tools folder plus the OS-specific
		// executable name for "adb".
		String adbExecutable = new File(getBuildEnv().getAndroidSdkPlatformToolsDir(),
				OsUtils.getExecutableName("adb")).getAbsolutePath();
		mAdb = new AndroidDebugBridge(adbExecutable);

		JPanel panelMain = new JPanel(new BorderLayout());
		setContentPane(panelMain);

		JPanel panelMoreInfo = new JPanel(
				new FormLayout("12dlu, pref, 8dlu, 180dlu, 6dlu, pref:grow, 12dlu", //$NON-NLS-1$
						"12dlu, pref, 8dlu, pref, 8dlu, pref, 4dlu, pref, 8dlu, pref, 8dlu")); //$NON-NLS-1$
		panelMain.add(panelMoreInfo, BorderLayout.CENTER);

		JLabel lblInfo = buildMultiLineLabel(getString("Build_Install_APK_Intro")); //$NON-NLS-1$
		panelMoreInfo.add(lblInfo, "2, 2, 5, 1"); //$NON-NLS-1$

		// APK file info panel
		JPanel panelDetails = new JPanel(
				new FormLayout("8dlu, pref, 12dlu, 180dlu, 8dlu", //$NON-NLS-1$
						"6dlu, pref, 3dlu, pref, 3dlu, pref, 6dlu")); //$NON-NLS-1$
		// The details box takes the text-field background when the look and feel defines one. Its
		// border colour falls back from Component.borderColor to Separator.foreground and then to
		// the panel's own foreground, so a border colour is always set.
		Color panelBackground = UIManager.getColor("TextField.background");
		Color panelBorder = UIManager.getColor("Component.borderColor");
		if (panelBackground != null) {
			panelDetails.setBackground(panelBackground);
		}
		if (panelBorder == null) {
			panelBorder = UIManager.getColor("Separator.foreground");
		}
		if (panelBorder == null) {
			panelBorder = panelDetails.getForeground();
		}
		panelDetails.setBorder(SwingUtils.createLineBorderWithPadding(0, 0, 0, 0, panelBorder));
		panelMoreInfo.add(panelDetails, "2, 4, 5, 1, fill, fill"); //$NON-NLS-1$

		panelDetails.add(buildLabel(getString("Filename")), "2, 2, 1, 1"); //$NON-NLS-1$
		panelDetails.add(buildLabel(filePathName), "4, 2, 1, 1"); //$NON-NLS-1$

		panelDetails.add(buildLabel(getString("Last_Modified")), "2, 4, 1, 1"); //$NON-NLS-1$
		panelDetails.add(buildLabel(fileLastModified), "4, 4, 1, 1"); //$NON-NLS-1$

		panelDetails.add(buildLabel(getString("File_Size")), "2, 6, 1, 1"); //$NON-NLS-1$
		panelDetails.add(buildLabel(fileSize), "4, 6, 1, 1"); //$NON-NLS-1$

		panelMoreInfo.add(buildLabel(getString("Logcat_Device")), "2, 6, 1, 1"); //$NON-NLS-1$

		cbxDevices = new JComboBox<>();
		// Rebuilding or reselecting the combo fires action events. While mUpdatingDevices is set
		// those events are ignored, and the rebuild calls updateInstallButton once at the end
		// instead.
		cbxDevices.addActionListener(e -> {
			if (!mUpdatingDevices) {
				updateInstallButton();
			}
		});
		panelMoreInfo.add(cbxDevices, "4, 6, 1, 1"); //$NON-NLS-1$

		JButton btnRefresh = new JButton(getString("Logcat_Button_Refresh_Devices")); //$NON-NLS-1$
		btnRefresh.addActionListener(e -> refreshDevices());
		panelMoreInfo.add(btnRefresh, "6, 6, 1, 1"); //$NON-NLS-1$

		JPanel panelStatus = new JPanel(new BorderLayout(6, 0));
		lblStatus = new JLabel(" "); //$NON-NLS-1$
		panelStatus.add(lblStatus, BorderLayout.CENTER);
		panelMoreInfo.add(panelStatus, "4, 8, 3, 1"); //$NON-NLS-1$

		LinkLabel lblInfo2 = new LinkLabel(getString("Build_Install_APK_Info")); //$NON-NLS-1$
		lblInfo2.setPreferredSize(new Dimension(dialogUnitXToPixels(300), dialogUnitYToPixels(36)));
		lblInfo2.setFocusable(false);
		lblInfo2.setHighlighter(null);
		lblInfo2.setListener(e -> FileUtils.openFile(getSettings().getBuildingAppsDocFilenameWithPath()));
		panelMoreInfo.add(lblInfo2, "2, 10, 5, 1"); //$NON-NLS-1$

		JPanel panelButtons = buildOkCancelButtonPanel();
		panelMain.add(panelButtons, BorderLayout.PAGE_END);

		getOkButton().setText(getString("Button_Install")); //$NON-NLS-1$
		setOkButtonAsDefault(true);

		pack();
		// pack() gives the preferred size, and this enlarges it to at least 340 by 180 dialog
		// units.
		setSize(Math.max(getWidth(), dialogUnitXToPixels(340)), Math.max(getHeight(), dialogUnitYToPixels(180)));
		setLocationRelativeTo(owner);

		// Runs last, because the device search touches cbxDevices, lblStatus and the OK button,
		// which must already exist.
		refreshDevices();
	}

	private void refreshDevices() {
		// Any search still running is cancelled and dropped so that its result cannot overwrite
		// this one. The combo and Install stay disabled until results arrive.
		cancelDevicesWorker();
		cbxDevices.setEnabled(false);
		getOkButton().setEnabled(false);
		setStatus(getString("Logcat_Status_Searching_Devices"));

		if (!mAdb.isAvailable()) {
			showNoDevices(getString("Logcat_Status_Adb_Not_Found"));
			return;
		}

		// The current serial, or "" when nothing real is selected, is captured now so that the
		// same device can be reselected after the list is rebuilt.
		final String selectedSerial = getSelectedDevice() != null ? getSelectedDevice().getSerial() : "";
		mDevicesWorker = new SwingWorker<List<AndroidDevice>, Void>() {
			@Override
			protected List<AndroidDevice> doInBackground() throws Exception {
				return mAdb.getDevices();
			}

			@Override
			protected void done() {
				// Both a search that was replaced by a newer refresh and one that was cancelled no
				// longer match mDevicesWorker, so they return here without touching the UI. They
				// also skip the finally block, so the newer worker reference stays intact.
				if (mDevicesWorker != this) {
					return;
				}

				try {
					updateDevices(get(), selectedSerial);
				} catch (CancellationException e) {
					// Ignore.
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					// A failure inside getDevices leaves the list with just the placeholder and
					// shows the no-devices status.
					showNoDevices(getString("Logcat_Status_No_Devices"));
				} finally {
					mDevicesWorker = null;
				}
			}
		};
		mDevicesWorker.execute();
	}

	/**
	 * Runs on the event thread. With an empty list, a placeholder string is added instead of
	 * devices; getSelectedDevice maps it to null, so Install stays disabled.
	 */
	private void updateDevices(List<AndroidDevice> devices, String selectedSerial) {
		mUpdatingDevices = true;
		cbxDevices.removeAllItems();
		if (devices.isEmpty()) {
			cbxDevices.addItem(getString("Logcat_No_Devices"));
		} else {
			AndroidDevice deviceToSelect = null;
			for (AndroidDevice device : devices) {
				cbxDevices.addItem(device);
				// A device whose serial matches the earlier choice wins, even if it is offline.
				// Otherwise the first connected device is chosen, and otherwise the first device.
				// Example: with [A offline, B connected, C connected] and earlier serial "C", B is
				// chosen first and then replaced by C; with serial "", B is kept.
				if (device.getSerial().equals(selectedSerial) || (deviceToSelect == null && device.isConnected())) {
					deviceToSelect = device;
				}
			}
			if (deviceToSelect == null) {
				deviceToSelect = devices.get(0);
			}
			cbxDevices.setSelectedItem(deviceToSelect);
		}
		cbxDevices.setEnabled(!devices.isEmpty());
		mUpdatingDevices = false;
		updateInstallButton();
	}

	/**
	 * Used when adb is missing or the search fails. It leaves only the placeholder in the combo
	 * and disables both the combo and Install.
	 */
	private void showNoDevices(String status) {
		mUpdatingDevices = true;
		cbxDevices.removeAllItems();
		cbxDevices.addItem(getString("Logcat_No_Devices"));
		cbxDevices.setEnabled(false);
		mUpdatingDevices = false;
		setStatus(status);
		getOkButton().setEnabled(false);
	}

	private AndroidDevice getSelectedDevice() {
		Object device = cbxDevices.getSelectedItem();
		// The combo holds Objects because it can contain the placeholder string, so anything other
		// than an AndroidDevice counts as no selection.
		return device instanceof AndroidDevice ? (AndroidDevice) device : null;
	}

	private void updateInstallButton() {
		AndroidDevice device = getSelectedDevice();
		boolean canInstall = device != null && device.isConnected();
		getOkButton().setEnabled(canInstall);
		if (device == null) {
			setStatus(getString("Logcat_Status_No_Devices"));
		} else if (!device.isConnected()) {
			// An offline or unauthorized device stays selectable but cannot be installed to; its
			// adb state is shown in the status line.
			setStatus(String.format(getString("Logcat_Status_Device_Unavailable"), device.getState()));
		} else {
			setStatus(String.format(getString("Build_Install_APK_Status_Connected"), device));
		}
	}

	private void setStatus(String status) {
		lblStatus.setText(status);
	}

	@Override
	protected void confirm() {
		// The connection is checked again here, so pressing the default button without a connected
		// device leaves the dialog open.
		mSelectedDevice = getSelectedDevice();
		if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
			setSuccessful(true);
			setVisible(false);
		}
	}

	/**
	 * Returns null unless confirm succeeded.
	 */
	public AndroidDevice getDevice() {
		return mSelectedDevice;
	}

	@Override
	protected void cancel() {
		// The search is stopped before closing so that its done() cannot update a dismissed
		// dialog.
		cancelDevicesWorker();
		super.cancel();
	}

	private void cancelDevicesWorker() {
		if (mDevicesWorker != null) {
			// cancel(true) interrupts the background adb call. Clearing the field makes that
			// worker's done() return early.
			mDevicesWorker.cancel(true);
			mDevicesWorker = null;
		}
	}

	// Data Members
	private final AndroidDebugBridge mAdb;
	/**
	 * Holds the search in progress, or null when none is running; it is compared by identity in
	 * done().
	 */
	private SwingWorker<List<AndroidDevice>, Void> mDevicesWorker;
	private final JComboBox<Object> cbxDevices;
	private final JLabel lblStatus;
	private boolean mUpdatingDevices;
	private AndroidDevice mSelectedDevice;
}

/*
 * Builds a tabbed settings dialog whose controls are filled from the shared Settings and its
 * BuildEnvironment when it is constructed, and written back to them only when the user confirms.
 * The constructor sizes the window and calls buildTabs, which builds each tab's panel and assigns
 * the control fields. Some tabs and controls exist only on certain platforms, installation kinds
 * or settings keys, so saveSettings repeats those conditions or checks fields for null before
 * reading them. Browse buttons go through folder choosers that validate the choice and fill a text
 * field. confirm runs the build folder checks in canConfirm, then stops the SDK folder watcher,
 * saves and hides the dialog.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.androidsdk.AndroidSdkInstallWizard;
import org.renvaren.app.builder.common.dialog.androidsdk.AndroidSdkStatusHelper;
import org.renvaren.app.builder.common.dialog.jdk.JdkInstallWizard;
import org.renvaren.app.builder.common.publish.AppPublishingServer;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SdkManager;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SettingsDialog extends BaseDialog {

	/**
	 * Holds the JDK folder being edited; getJdkFolderFromTextField trims it, and both saving and
	 * the package install read it through that method.
	 */
	private JTextField txtJdkDir;
	private JTextField txtSdkDir;
	/**
	 * Created only when the installation is neither a MacOS bundle nor a Flatpak; otherwise it
	 * stays null, which is why saveSettings tests the same two flags before reading it.
	 */
	private JTextField txtAdkDir;
	/**
	 * Created only on the developer tab when the settings mark a PWA developer; the developer tab
	 * can also appear through a settings key, so this may stay null and saveSettings checks for
	 * that.
	 */
	private JTextField txtPWADir;
	private JTextField txtAppDefDir;
	private JTextField txtApkDir;
	/**
	 * This field and the simulator field below are created only on a Mac, and saveSettings reads
	 * them under the same OsUtils.isMac test.
	 */
	private JTextField txtIpaDir;
	private JTextField txtSimDir;
	/**
	 * The HTML, EPUB and PWA output fields belong to the export tab, which is skipped when isKab
	 * is true, leaving them null.
	 */
	private JTextField txtEpubDir;
	private JTextField txtPwaDir;
	private JTextField txtBuildDir;
	private JTextField txtGradleDir;
	private JTextField txtDefaultStartOfPackageName;

	/**
	 * Kept parallel to cbxLanguages: entry i holds the language's text name for combo item i, so
	 * saveSettings can turn a selected index back into a language code.
	 */
	private final List<String> mLanguages;
	/**
	 * Theme identifiers kept in the same order as the items of cbxThemes; the two must be filled
	 * in pairs or a saved theme would not match the one shown.
	 */
	private final List<String> mThemes;
	/**
	 * Dark theme identifiers in the same order as the items of cbxDarkThemes.
	 */
	private final List<String> mDarkThemes;
	private JCheckBox chkOffline;
	private JCheckBox chkFastApkRebuild;
	private JCheckBox chkInstallAfterBuild;
	private JCheckBox chkStartAfterBuild;
	private JCheckBox chkCloseWindowOnSuccess;
	private JComboBox<String> cbxLanguages;
	private JComboBox<String> cbxThemes;
	private JComboBox<String> cbxDarkThemes;
	private JTextField txtHtmlDir;
	private final JTabbedPane mTabs;
	/**
	 * Decided once in the constructor, before any panel is built, and used both when the App
	 * Builder folder controls are created and when they are saved.
	 */
	private final boolean isMacBundle;
	private final boolean isFlatpak;
	private JLabel mToolsVersion;
	private JLabel mBuildToolsVersion;
	private JLabel mPlatformToolsVersion;
	private JLabel mPlatformApiVersion;
	/**
	 * The folder watcher thread, if one was started; confirm and cancel both interrupt it.
	 */
	private WatchSdkFolderThread mSyncThread;
	private JTextField txtBuildGradleHeapSize;
	/**
	 * Each item holds an architecture code in parentheses, which loadDeviceArchtectures matches
	 * against the stored value and getSelectedDeviceArchitecture cuts out again.
	 */
	private JComboBox<Object> cbxDeviceArchitecture;
	private JTextField txtRepositoryDir;
	/**
	 * The three server radio buttons exist only when the settings hold the key tested in
	 * buildTabs; saveSettings tests the same key before reading them.
	 */
	private JRadioButton radScriptoriaProductionServer;
	private JRadioButton radScriptoriaStagingServer;
	private JRadioButton radScriptoriaDevelopmentServer;

	public SettingsDialog(Window parentWindow, Settings settings) {
		super(parentWindow, getDialogTitle());

		// Must come before anything below, because the installation checks and every panel builder
		// read the settings through getSettings.
		setSettings(settings);

		// The App Builder folder can only be set for installations that are not a
		// MacOS bundle or a Flatpak.
		String progDir = settings.getDefaultAppBuilderDir();
		// Assigned before buildTabs because buildCodeLibrariesPanel reads these flags to decide
		// whether the App Builder folder controls exist.
		isMacBundle = OsUtils.isMacBundle(progDir);
		isFlatpak = OsUtils.isLinuxFlatpak();

		// Create the private data members.
		mLanguages = new ArrayList<String>();
		mThemes = new ArrayList<String>();
		mDarkThemes = new ArrayList<String>();

		// Set the main dialog size.
		Dimension min = new Dimension(600, 400);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Converts dialog units to pixels for this window's font and keeps at least 600 by 400;
		// for example, if 290 vertical dialog units came to 380 pixels, the height would be 400.
		int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(290, this));
		int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(390, this));
		// The size is set before the window is centred below, since centring uses the current
		// size.
		this.setSize(width, height);

		// Center the window.
		this.setLocationRelativeTo(parentWindow);

		// Add the main panel.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.setContentPane(mainPanel);

		// Add the tabs.
		mTabs = new JTabbedPane();
		// After this call every control field used by saveSettings has been assigned, apart from
		// those whose tab or section was skipped.
		buildTabs(mTabs);
		mainPanel.add(mTabs, BorderLayout.CENTER);

		// Add the Cancel and OK buttons.
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
	}

	private static String getDialogTitle() {
		return getString("Settings_Title");
	}

	/**
	 * Tabs are added in a fixed order, and moveToPage selects by that position; skipped tabs shift
	 * the later ones, so with isKab set the Build Settings tab moves from index 5 to 4.
	 */
	protected void buildTabs(JTabbedPane tabbedPane) {
		BuildEnvironment build = getBuildEnv();
		// Leave space at the start of the tabs.
		tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));

		JPanel pnlLibrary = buildCodeLibrariesPanel(build);
		tabbedPane.addTab(getString("Settings_Code_Libraries"), pnlLibrary);

		JPanel pnlSDK = buildAndroidSDKPanel(build);
		tabbedPane.addTab(getString("Settings_Android_SDK"), pnlSDK);

		JPanel pnlDefaults = buildDefaultsPanel();
		tabbedPane.addTab(getString("Settings_Defaults"), pnlDefaults);

		JPanel pnlFolders = buildDefaultFoldersPanel(build);
		tabbedPane.addTab(getString("Settings_Default_Folders"), pnlFolders);

		// With isKab set the export tab is left out, so its three text fields stay null.
		if (!getSettings().isKab()) {
			JPanel pnlExport = buildExportFoldersPanel(build);
			tabbedPane.addTab(getString("Settings_Export_Folders"), pnlExport);
		}

		JPanel pnlBuild = buildBuildSettingsPanel(build);
		tabbedPane.addTab(getString("Settings_Build_Settings"), pnlBuild);

		JPanel pnlBuildFolders = buildBuildFoldersPanel(build);
		tabbedPane.addTab(getString("Settings_Build_Folders"), pnlBuildFolders);

		JPanel pnlAfterBuild = buildAfterBuildPanel(build);
		tabbedPane.addTab(getString("Settings_After_Build"), pnlAfterBuild);

		JPanel pnlInterface = buildInterfacePanel();
		tabbedPane.addTab(getString("Settings_Interface"), pnlInterface);

		// The developer tab appears when the settings hold this key or mark a PWA developer.
		if (getSettings().hasKey("A4E9-93BB-17AE-08FE") || getSettings().isPWADeveloper()) {
			JPanel pnlDeveloper = buildDeveloperPanel(build);
			tabbedPane.addTab(getString("Settings_Developer"), pnlDeveloper);
		}

		// The server choice tab is built only under this key; saveSettings uses the same test.
		if (getSettings().hasKey("C1F6-3D8D-4E2A-8E3B")) {
			JPanel pnlScriptoria = buildScriptoriaPanel(build);
			tabbedPane.addTab(getString("Settings_Scriptoria"), pnlScriptoria);
		}
	}

	/**
	 * Selects a tab by its position in the order buildTabs added them; JTabbedPane throws
	 * IndexOutOfBoundsException for an index below -1 or at or above the tab count.
	 */
	public void moveToPage(int pageIndex) {
		mTabs.setSelectedIndex(pageIndex);
	}

	/**
	 * Each add call places a control by a "column, row, width, height" string in the FormLayout
	 * grid; for example "2, 5, 3, 1" puts the SDK folder field in row 5 across columns 2 to 4.
	 */
	private JPanel buildAndroidSDKPanel(BuildEnvironment build) {
		JPanel panel = new JPanel();
		FormLayout layout3 = new FormLayout(
				"12dlu, 6dlu, 80dlu, 90dlu, 6dlu, 90dlu, 6dlu, 90dlu, " + "0dlu:grow, 6dlu",
				"10dlu, 12dlu, pref, 3dlu, 15dlu, 12dlu, 12dlu, 0dlu" + ", pref, 6dlu, 15dlu, 2dlu, 15dlu"
						+ ", 2dlu, 15dlu, 2dlu, 15dlu");
		panel.setLayout(layout3);
		JLabel lbl = buildBoldLabel(getString("Settings_Android_SDK_Location"));
		panel.add(lbl, "2, 2, 8, 1");

		JTextComponent lblArea = buildTextAreaLabel(getString("Settings_Android_SDK_Location_Info"));
		panel.add(lblArea, "2, 3, 8, 1");

		// Refreshes the four version labels on every change to the SDK folder text, so each
		// keystroke reads the folder typed so far.
		SimpleDocumentListener listener = e -> onChangeSdkFolder();

		txtSdkDir = new JTextField();
		panel.add(txtSdkDir, "2, 5, 3, 1");
		txtSdkDir.setColumns(1);
		// The text is set before the listener is attached, so filling in the stored folder does
		// not trigger a refresh while the version labels below are not yet created.
		txtSdkDir.setText(build.getFolder("android.sdk"));
		txtSdkDir.getDocument().addDocumentListener(listener);

		JButton btnAndroidSdkBrowse = new JButton();
		btnAndroidSdkBrowse.setText(getString("Button_Browse"));
		btnAndroidSdkBrowse.addActionListener(e -> browseForAndroidSdk());

		panel.add(btnAndroidSdkBrowse, "6, 5, 1, 1");

		JButton btnSdkInstallWizard = new JButton();
		btnSdkInstallWizard.setText(getString("Android_SDK_Install_Wizard_Button"));
		btnSdkInstallWizard.addActionListener(e -> launchAndroidSdkInstallWizard());

		panel.add(btnSdkInstallWizard, "8, 5, 2, 1");

		lbl = buildBoldLabel(getString("Settings_Android_SDK_Packages"));
		panel.add(lbl, "2, 7, 8, 1");

		lblArea = buildTextAreaLabel(getString("Settings_Android_SDK_Packages_Info"));
		panel.add(lblArea, "2, 9, 8, 1");

		lbl = buildLabel(getString("Settings_Tools"));
		panel.add(lbl, "3, 11, 1, 1");

		mToolsVersion = buildLabel("");
		panel.add(mToolsVersion, "4, 11, 1, 1");

		JButton btnCheckPackageInstall = new JButton();
		btnCheckPackageInstall.setText(getString("Settings_Check_Package_Install"));
		btnCheckPackageInstall.addActionListener(e -> checkAndroidSdkInstallation());

		panel.add(btnCheckPackageInstall, "6, 11, 1, 1");

		lbl = buildLabel(getString("Settings_Build_Tools"));
		panel.add(lbl, "3, 13, 1, 1");

		mBuildToolsVersion = buildLabel("");
		panel.add(mBuildToolsVersion, "4, 13, 1, 1");

		lbl = buildLabel(getString("Settings_Platform_Tools"));
		panel.add(lbl, "3, 15, 1, 1");

		mPlatformToolsVersion = buildLabel("");
		panel.add(mPlatformToolsVersion, "4, 15, 1, 1");

		lbl = buildLabel(getString("Settings_Platform_Api"));
		panel.add(lbl, "3, 17, 1, 1");

		mPlatformApiVersion = buildLabel("");
		panel.add(mPlatformApiVersion, "4, 17, 3, 1");

		// All four labels exist now, so they are filled once for the stored SDK folder.
		updateAndroidSdkPackageVersions();

		return panel;
	}

	/**
	 * Works from the folder currently typed, not the saved setting; the labels are refreshed
	 * before the helper's check runs with this dialog as parent.
	 */
	private void checkAndroidSdkInstallation() {
		String sdkDir = txtSdkDir.getText().trim();
		AndroidSdkStatusHelper asdkStatus = new AndroidSdkStatusHelper(getSettings(), sdkDir);
		updateAndroidSdkPackageVersions(); // get existing versions
		asdkStatus.checkAndroidSdkInstallation(this);
	}

	/**
	 * On Windows the chooser opens at the parent of the ProgramFiles environment folder; elsewhere
	 * it gets an empty start folder.
	 */
	private void browseForAndroidSdk() {
		String title = getString("Select_Folder");
		String startDir = ""; // never pre-populate with what they haven't yet chosen
		if (!FileUtils.directoryExists(startDir)) {
			startDir = OsUtils.isWindows() ? FileUtils.getParentDir(System.getenv("ProgramFiles")) : "";
		}
		String dir = DialogUtils.directoryChooser(startDir, title, this);
		if (dir != null) {
			AndroidSdkStatusHelper asdkStatus = new AndroidSdkStatusHelper(getSettings());
			// The helper returns the SDK folder to use or null; on null the field is left as it
			// was, and setting the text fires the document listener, which refreshes the labels.
			String sdkDir = asdkStatus.validateSdkFolder(this, dir);
			if (sdkDir != null) {
				txtSdkDir.setText(sdkDir);
			}
		}
	}

	/**
	 * isSuccessful is read as soon as setVisible returns; on success the wizard's folder goes into
	 * the field and onSdkFolderChanged clears the target API and refreshes the labels.
	 */
	private void launchAndroidSdkInstallWizard() {
		AndroidSdkInstallWizard wiz = new AndroidSdkInstallWizard(getRootWindow(), getSettings(), false);
		wiz.setVisible(true);
		if (wiz.isSuccessful()) {
			txtSdkDir.setText(wiz.getAndroidSdkFolder());
			onSdkFolderChanged(); // updates install packages folder
		}
	}

	/**
	 * On success the wizard's JDK folder replaces the field text; nothing is saved until confirm.
	 */
	private void launchJdkInstallWizard() {
		JdkInstallWizard wiz = new JdkInstallWizard(getRootWindow(), getSettings());
		wiz.setVisible(true);
		if (wiz.isSuccessful()) {
			txtJdkDir.setText(wiz.getJdkFolder());
			onJdkFolderChanged();
		}
	}

	private void onChangeSdkFolder() {
		updateAndroidSdkPackageVersions(); // get existing versions
	}

	/**
	 * Stores the typed JDK folder in the build environment first, even when a later check fails
	 * and nothing is installed. The checks run in order and the first failure shows a warning and
	 * stops: blank SDK folder, invalid SDK folder, blank JDK folder, JDK version (the message
	 * names 17). Only when all pass does it pick the command line tool or the SdkManager launcher.
	 */
	private void installAndroidSdkPackages(String sdkDir) {
		BuildEnvironment build = getSettings().getBuildEnv();
		String jdkFolder = getJdkFolderFromTextField();
		build.setFolder("jdk", jdkFolder);
		if (StringUtils.isBlank(sdkDir)) {
			String msg = getString("Message_Install_SDK_Packages_Need_SDK_Folder");
			showWarningMessage(msg);
		} else if (!build.isAndroidSdkDirValid(sdkDir)) {
			String msg = StringUtils.format(getString("Message_Build_Android_SDK_Not_Found"), sdkDir);
			showWarningMessage(msg);
		} else if (StringUtils.isBlank(jdkFolder)) {
			String msg = getString("Message_Install_SDK_Packages_Need_JDK_Folder");
			showWarningMessage(msg);
		} else if (!build.isJdkVersionValid()) {
			String msg = StringUtils.format(getString("Message_Install_SDK_Packages_Need_JDK_Version"),
					Integer.valueOf(17));
			showWarningMessage(msg);
		} else if (build.hasSdkManagerCommandLineTool(sdkDir)) {
			installPackagesUsingCommandLineTool(sdkDir);
		} else {
			SdkManager.launch(this, build, sdkDir);
		}
	}

	private void showWarningMessage(String message) {
		JOptionPane.showMessageDialog(this, message, "App Builder", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Writes an install script into the temp folder and runs it in an ExecuteCommandDialog whose
	 * working folder is that same temp folder. The script sets JAVA_HOME from the build
	 * environment's jdk folder, which installAndroidSdkPackages has just stored.
	 */
	private void installPackagesUsingCommandLineTool(String sdkDir) {
		Runtime r = Runtime.getRuntime();
		String tempDir = FileUtils.getTempDir();
		File dir = new File(tempDir);

		ScriptWriter s = AppWriter.createScriptWriter();

		String scriptFilename = OsUtils.getScriptName("install-packages");
		String fullScriptFilename = FileUtils.fileSep(tempDir, scriptFilename);

		// Make sure the classpath jar files are in tools/lib,
		// copying them from tools/lib/_ if they are only there.
		String[] tools = { "apkanalyzer", "avdmanager", "lint", "screenshot2", "sdkmanager" };
		for (String tool : tools) {
			String badLocationOfClasspathJarFilename = FileUtils.fileSep(sdkDir, "tools", "lib", "_",
					tool + "-classpath.jar");

			String goodLocationOfClasspathJarFilename = FileUtils.fileSep(sdkDir, "tools", "lib",
					tool + "-classpath.jar");
			if (!FileUtils.fileExists(goodLocationOfClasspathJarFilename)
					&& FileUtils.fileExists(badLocationOfClasspathJarFilename)) {
				FileUtils.copy(badLocationOfClasspathJarFilename, goodLocationOfClasspathJarFilename);
			}
		}

		BuildEnvironment build = getSettings().getBuildEnv();
		s.add(s.setEnvironment("JAVA_HOME", build.getFolder("jdk")));
		s.beginScript();
		s.add(s.hideCommands());
		s.addBlankMessage();
		s.addMessage("Installing Android SDK packages...");
		s.addBlankMessage();

		// If we have an Android SDK directory, run from there.
		if (StringUtils.isNotBlank(sdkDir)) {
			String toolsDir = getBuildEnv().getAndroidSdkToolsDir(sdkDir);
			if (FileUtils.directoryExists(toolsDir)) {
				String binDir = FileUtils.fileSep(toolsDir, "bin");
				s.add(s.chdir(binDir)); // This is where sdkmanager is.
			}
		}

		// The relative name works because the script has just changed into the bin folder, when
		// that folder exists.
		if (!OsUtils.isWindows()) {
			s.add("chmod +x sdkmanager");
		}
		String version;
		String api;
		String installCommand1;

		// build-tools
		s.addMessage("Installing \"build-tools\"...");
		version = "36.1.0";
		// With an SDK folder of /opt/sdk this builds: sdkmanager --sdk_root="/opt/sdk"
		// "build-tools;36.1.0" --verbose. The SDK path is wrapped in quotes so a folder with
		// spaces stays one argument.
		installCommand1 = "sdkmanager --sdk_root=\"" + sdkDir + "\" \"build-tools;" + version + "\" --verbose";
		s.add(s.callCommandInCurrentDir(installCommand1));
		s.addBlankMessage();

		// platform-tools
		s.addMessage("Installing \"platform-tools\"...");
		String installCommand2 = "sdkmanager --sdk_root=\"" + sdkDir + "\"  \"platform-tools\" --verbose";
		s.add(s.callCommandInCurrentDir(installCommand2));
		s.addBlankMessage();

		// platform
		s.addMessage("Installing \"platform\"...");

		// The platform package name android-36 matches the platforms/android-36 folder that
		// WatchSdkFolderThread watches.
		api = "android-36";
		installCommand1 = "sdkmanager --sdk_root=\"" + sdkDir + "\" \"platforms;" + api + "\" --verbose";
		s.add(s.callCommandInCurrentDir(installCommand1));
		s.addBlankMessage();

		// On Windows the script pauses for a key press so its output can be read, then exits.
		if (OsUtils.isWindows()) {
			s.add("pause");
			s.add("exit");
		}
		s.endScript(true);
		s.writeToFile(fullScriptFilename);

		// The script is named without a folder; it is found because the dialog runs in tempDir,
		// where it was written.
		String[] cmdArgs = OsUtils.getCommandArrayForRunScript(scriptFilename);

		ExecuteCommandDialog dlg = new ExecuteCommandDialog(null, getSettings(),
				getString("Settings_Install_Android_Sdk_Packages_Dialog_Title"), cmdArgs, dir);
		dlg.setVisible(true);
	}

	/**
	 * Builds a fresh status helper from the current field text on each call and lets it set each
	 * of the four labels; it is called from the document listener, the check button, the wizard
	 * path and the watcher thread.
	 */
	private void updateAndroidSdkPackageVersions() {
		String sdkDir = txtSdkDir.getText().trim();
		AndroidSdkStatusHelper asdkStatus = new AndroidSdkStatusHelper(getSettings(), sdkDir);
		asdkStatus.updateAndroidSdkToolsVersionLabel(mToolsVersion);
		asdkStatus.updateAndroidSdkBuildToolsVersionLabel(mBuildToolsVersion);
		asdkStatus.updateAndroidSdkPlatformToolsVersionLabel(mPlatformToolsVersion);
		asdkStatus.updateAndroidSdkPlatformApiLabel(mPlatformApiVersion);
	}

	/**
	 * On Windows the ProgramFiles environment folder is the fallback start for the App Builder
	 * folder chooser; on other systems the fallback is empty.
	 */
	private JPanel buildCodeLibrariesPanel(BuildEnvironment build) {

		// Default dir for the App Builder folder is Program Files on Windows
		String defaultDir = OsUtils.isWindows() ? System.getenv("ProgramFiles") : "";

		JPanel pnlJDK = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 80dlu, 90dlu, 6dlu, 90dlu, 6dlu, 90dlu, " + "0dlu:grow, 6dlu",
				"10dlu, 12dlu, pref, 3dlu, 15dlu, 15dlu, 12dlu, pref" + ", 3dlu, 15dlu, 2dlu, 15dlu");
		pnlJDK.setLayout(layout);

		JLabel lblJdkLocation = buildBoldLabel(getString("Settings_JDK_Location"));
		pnlJDK.add(lblJdkLocation, "2, 2, 8, 1");

		JLabel lblJdkInfo = buildMultiLineLabel(getString("Settings_JDK_Location_Info"));
		pnlJDK.add(lblJdkInfo, "2, 3, 8, 1");

		txtJdkDir = new JTextField();
		pnlJDK.add(txtJdkDir, "2, 5, 3, 1");
		txtJdkDir.setColumns(1);
		// The JDK folder is initialised before it is read, so the field shows the initialised
		// value rather than one that was never set.
		build.initJdkFolderIfNotAlready();
		txtJdkDir.setText(build.getFolder("jdk"));
		// Captured once when the panel is built; the browse button uses it as the start folder
		// whenever the stored JDK folder does not exist.
		String jdksInstallFolder = build.getJdksInstallFolder();

		JButton btnJdkBrowse = new JButton();
		btnJdkBrowse.setText(getString("Button_Browse"));
		btnJdkBrowse.addActionListener(e -> selectJDKFolder(jdksInstallFolder));

		pnlJDK.add(btnJdkBrowse, "6, 5, 1, 1");

		JButton btnJdkInstallWizard = new JButton();
		btnJdkInstallWizard.setText(getString("JDK_Install_Wizard_Button"));
		btnJdkInstallWizard.addActionListener(e -> launchJdkInstallWizard());

		pnlJDK.add(btnJdkInstallWizard, "8, 5, 2, 1");

		// App Builder folder controls are only included for non-bundle installations.
		if (!isMacBundle && !isFlatpak) {
			JLabel lblAdkLocation = buildBoldLabel(getString("Settings_App_Builder_Location"));
			pnlJDK.add(lblAdkLocation, "2, 7, 8, 1");

			// Spaces become &nbsp; so the HTML label does not wrap the path partway through.
			String programPath = getLikelyProgramInstallFolder().replace(" ", "&nbsp;");
			JLabel lblAdkInfo = buildMultiLineLabel(
					StringUtils.format(getString("Settings_App_Builder_Location_Info"), programPath));
			pnlJDK.add(lblAdkInfo, "2, 8, 8, 1");

			txtAdkDir = new JTextField();
			pnlJDK.add(txtAdkDir, "2, 10, 5, 1");
			txtAdkDir.setColumns(1);

			txtAdkDir.setText(build.getFolder("app.builder"));

			JButton btnAdkBrowse = new JButton();
			btnAdkBrowse.setText(getString("Button_Browse"));
			btnAdkBrowse.addActionListener(e -> selectAppBuilderFolder(defaultDir));

			pnlJDK.add(btnAdkBrowse, "8, 10, 1, 1");

			JButton btnAdkUseDefault = new JButton();
			btnAdkUseDefault.setText(getString("Button_Default"));
			// Replaces the field text with the settings' default App Builder folder; it is stored
			// only on confirm.
			btnAdkUseDefault.addActionListener(e -> txtAdkDir.setText(getSettings().getDefaultAppBuilderDir()));

			pnlJDK.add(btnAdkUseDefault, "8, 12, 1, 1");
		}

		return pnlJDK;
	}

	/**
	 * Opens the chooser at the stored PWA folder, or at defaultDir when that folder does not
	 * exist. A folder that fails the build environment's check shows a warning and leaves the
	 * field unchanged; cancelling does nothing.
	 */
	private void selectPWAFolder(String defaultDir) {
		String title = getString("Settings_Select_PWA_Folder");
		String startDir = getBuildEnv().getFolder("pwa-repo");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = defaultDir;
		}

		String dir = DialogUtils.directoryChooser(startDir, title, this);
		if (dir != null) {
			if (getSettings().getBuildEnv().isPWADirValid(dir)) {
				txtPWADir.setText(dir);
			} else {
				String msg = StringUtils.format(getString("Message_Build_PWA_Not_Found"), dir);
				JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Same pattern as selectPWAFolder, with the App Builder folder check.
	 */
	private void selectAppBuilderFolder(String defaultDir) {
		String title = getString("Settings_Select_App_Builder_Folder");
		String startDir = getBuildEnv().getFolder("app.builder");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = defaultDir;
		}

		String dir = DialogUtils.directoryChooser(startDir, title, this);
		if (dir != null) {
			if (getSettings().getBuildEnv().isAppBuilderDirValid(dir)) {
				txtAdkDir.setText(dir);
			} else {
				String msg = StringUtils.format(getString("Message_Build_App_Builder_Not_Found"), dir);
				JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Tries three places in turn: the chosen folder, its parent (when a folder inside a JDK was
	 * picked), then its direct subfolders. The chosen folder and its parent are accepted on
	 * isJdkDirValid alone; only subfolders also need a valid version. The first subfolder passing
	 * both checks wins and ends the loop.
	 */
	private void selectJDKFolder(String jdksInstallFolder) {
		String title = getString("Settings_Select_JDK_Folder");
		BuildEnvironment build = getBuildEnv();
		String startDir = build.getFolder("jdk");
		if (!FileUtils.directoryExists(startDir))
			startDir = jdksInstallFolder;
		String dir = DialogUtils.directoryChooser(startDir, title, this);

		if (dir != null) {
			boolean isValid = build.isJdkDirValid(dir);
			String invalidVersionDir = null; // only used if it didn't find any other jdk
			if (!isValid) {
				// check the parent dir, in case they selected a folder inside the jdk
				String parentDir = FileUtils.getParentDir(dir);
				if (build.isJdkDirValid(parentDir)) {
					dir = parentDir;
					isValid = true;
				} else {
					// check the children dirs in case they selected the root dir for installing all jdks
					List<String> subDirs = FileUtils.getSubDirectoryList(dir);
					if (subDirs != null) {
						for (String subDir : subDirs) {
							String fullSubDirPath = FileUtils.fileSep(dir, subDir);
							if (build.isJdkDirValid(fullSubDirPath)) {
								if (build.isJdkVersionValid(fullSubDirPath)) {
									dir = fullSubDirPath;
									isValid = true;
									break;
								} else {
									// Records a subfolder that is a JDK of the wrong version,
									// later ones replacing earlier ones, so the warning can report
									// its version.
									invalidVersionDir = fullSubDirPath;
								}
							}
						}
					}
				}
			}
			if (isValid) {
				txtJdkDir.setText(dir);
			} else {
				// When nothing was accepted, the warning uses the recorded wrong-version subfolder
				// if any; for example, choosing a folder holding only a version 11 JDK reports
				// that version against 17, while a folder with no JDK gets the not-found message.
				dir = StringUtils.isNotBlank(invalidVersionDir) ? invalidVersionDir : dir;
				if (!build.isJdkDirValid(dir)) {
					String msg = StringUtils.format(getString("Message_Build_JDK_Not_Found"), dir);
					JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(),
							JOptionPane.WARNING_MESSAGE);
				} else if (!build.isJdkVersionValid(dir)) {
					String thisVersion = build.getJdkVersionString(dir);
					String msg = StringUtils.format(getString("Message_Build_JDK_Incorrect_Version"), thisVersion,
							Integer.valueOf(17));
					JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(),
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

	/**
	 * Only feeds the info text of the App Builder folder label. On Linux the program name is
	 * lowercased and spaces become hyphens, so "My Tool" gives "/usr/share/my-tool"; on other
	 * systems apart from Windows the result is empty.
	 */
	private String getLikelyProgramInstallFolder() {
		String installFolder = "";
		if (OsUtils.isWindows()) {
			installFolder = "C:\\Program Files\\ExampleOrg\\" + getSettings().getProgramName();
		} else if (OsUtils.isLinux()) {
			installFolder = "/usr/share/" + getSettings().getProgramName().toLowerCase().replace(' ', '-');
		}
		return installFolder;
	}

	private void onJdkFolderChanged() {
	}

	private void onSdkFolderChanged() {
		// Clears the stored target API before the version labels are refreshed for the new folder.
		getBuildEnv().setTargetApi(null);
		updateAndroidSdkPackageVersions();
	}

	/**
	 * The projects folder is read from the settings' default folders while the output folders come
	 * from the build environment; saveSettings writes each back to the same place.
	 */
	private JPanel buildDefaultFoldersPanel(BuildEnvironment build) {
		JPanel pnlFolders = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 100dlu:grow, 6dlu, 90dlu, " + "6dlu",
				"6dlu, 12dlu, pref, 2dlu, 15dlu, 6dlu, 12dlu, pref" + ", 2dlu, 15dlu, 6dlu, 12dlu, pref" + ", 2dlu, 15dlu"
						+ ", 6dlu, 12dlu, pref" + ", 2dlu, 15dlu");
		pnlFolders.setLayout(layout);

		JLabel lblAppDefFolder = buildBoldLabel(getString("Settings_Default_App_Projects_Folder"));
		pnlFolders.add(lblAppDefFolder, "2, 2, 3, 1");

		JLabel lblAppDefInfo = buildLabel(getString("Settings_Default_App_Projects_Folder_Info"));
		pnlFolders.add(lblAppDefInfo, "2, 3, 3, 1");

		txtAppDefDir = new JTextField();
		pnlFolders.add(txtAppDefDir, "2, 5, 1, 1");
		txtAppDefDir.setColumns(1);
		txtAppDefDir.setText(getSettings().getDefaultFolder("app.def"));

		JButton btnAppDefBrowse = new JButton();
		btnAppDefBrowse.setText(getString("Button_Browse"));
		btnAppDefBrowse.addActionListener(e -> selectAppProjectsFolder());

		pnlFolders.add(btnAppDefBrowse, "4, 5, 1, 1");

		JLabel lblApkLocation = buildBoldLabel(getString("Settings_APK_Output_Folder"));
		pnlFolders.add(lblApkLocation, "2, 7, 3, 1");

		JLabel lblApkInfo = buildLabel(getString("Settings_APK_Output_Folder_Info"));
		pnlFolders.add(lblApkInfo, "2, 8, 3, 1");

		txtApkDir = new JTextField();
		pnlFolders.add(txtApkDir, "2, 10, 1, 1");
		txtApkDir.setColumns(1);
		txtApkDir.setText(build.getFolder("apk.output"));

		JButton btnApkBrowse = new JButton();
		btnApkBrowse.setText(getString("Button_Browse"));
		btnApkBrowse.addActionListener(e -> selectApkOutputFolder());

		pnlFolders.add(btnApkBrowse, "4, 10, 1, 1");

		// The IPA and simulator rows exist only on a Mac; elsewhere these rows of the layout stay
		// empty.
		if (OsUtils.isMac()) {
			JLabel lbIpaLocation = buildBoldLabel(getString("Settings_IPA_Output_Folder"));
			pnlFolders.add(lbIpaLocation, "2, 12, 3, 1");

			JLabel lblIpaInfo = buildLabel(getString("Settings_IPA_Output_Folder_Info"));
			pnlFolders.add(lblIpaInfo, "2, 13, 3, 1");

			txtIpaDir = new JTextField();
			pnlFolders.add(txtIpaDir, "2, 15, 1, 1");
			txtIpaDir.setColumns(1);
			txtIpaDir.setText(build.getFolder("ipa.output"));

			JButton btnIpaBrowse = new JButton();
			btnIpaBrowse.setText(getString("Button_Browse"));
			btnIpaBrowse.addActionListener(e -> selectIpaOutputFolder());

			pnlFolders.add(btnIpaBrowse, "4, 15, 1, 1");

			JLabel lbSimLocation = buildBoldLabel(getString("Settings_Simulator_Output_Folder"));
			pnlFolders.add(lbSimLocation, "2, 17, 3, 1");

			JLabel lblSimInfo = buildLabel(getString("Settings_Simulator_Output_Folder_Info"));
			pnlFolders.add(lblSimInfo, "2, 18, 3, 1");

			txtSimDir = new JTextField();
			pnlFolders.add(txtSimDir, "2, 20, 1, 1");
			txtSimDir.setColumns(1);
			txtSimDir.setText(build.getFolder("sim.output"));

			JButton btnSimBrowse = new JButton();
			btnSimBrowse.setText(getString("Button_Browse"));
			btnSimBrowse.addActionListener(e -> selectSimOutputFolder());

			pnlFolders.add(btnSimBrowse, "4, 20, 1, 1");
		}

		return pnlFolders;
	}

	/**
	 * Built only when isKab is false; saveSettings checks each of its fields for null.
	 */
	private JPanel buildExportFoldersPanel(BuildEnvironment build) {
		JPanel pnlFolders = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 100dlu:grow, 6dlu, 90dlu, " + "6dlu",
				"10dlu, 12dlu, pref, 2dlu, 15dlu, 12dlu, 12dlu, pref" + ", 2dlu, 15dlu, 12dlu, 12dlu, pref" + ", 2dlu, 15dlu");
		pnlFolders.setLayout(layout);

		JLabel lblHtmlLocation = buildBoldLabel(getString("Settings_HTML_Output_Folder"));
		pnlFolders.add(lblHtmlLocation, "2, 2, 3, 1");

		JLabel lblHtmlInfo = buildLabel(getString("Settings_HTML_Output_Folder_Info"));
		pnlFolders.add(lblHtmlInfo, "2, 3, 3, 1");

		txtHtmlDir = new JTextField();
		pnlFolders.add(txtHtmlDir, "2, 5, 1, 1");
		txtHtmlDir.setColumns(1);
		txtHtmlDir.setText(build.getFolder("html.output"));

		JButton btnHtmlBrowse = new JButton();
		btnHtmlBrowse.setText(getString("Button_Browse"));
		btnHtmlBrowse.addActionListener(e -> selectHtmlOutputFolder());

		pnlFolders.add(btnHtmlBrowse, "4, 5, 1, 1");

		JLabel lblEpubLocation = buildBoldLabel(getString("Settings_EPUB_Output_Folder"));
		pnlFolders.add(lblEpubLocation, "2, 7, 3, 1");

		JLabel lblEpubInfo = buildLabel(getString("Settings_EPUB_Output_Folder_Info"));
		pnlFolders.add(lblEpubInfo, "2, 8, 3, 1");

		txtEpubDir = new JTextField();
		pnlFolders.add(txtEpubDir, "2, 10, 1, 1");
		txtEpubDir.setColumns(1);
		txtEpubDir.setText(build.getFolder("epub.output"));

		JButton btnEpubBrowse = new JButton();
		btnEpubBrowse.setText(getString("Button_Browse"));
		btnEpubBrowse.addActionListener(e -> selectEpubOutputFolder());

		pnlFolders.add(btnEpubBrowse, "4, 10, 1, 1");

		JLabel lblPwaLocation = buildBoldLabel(getString("Settings_PWA_Output_Folder"));
		pnlFolders.add(lblPwaLocation, "2, 12, 3, 1");

		JLabel lblPwaInfo = buildLabel(getString("Settings_PWA_Output_Folder_Info"));
		pnlFolders.add(lblPwaInfo, "2, 13, 3, 1");

		txtPwaDir = new JTextField();
		pnlFolders.add(txtPwaDir, "2, 15, 1, 1");
		txtPwaDir.setColumns(1);
		txtPwaDir.setText(build.getFolder("pwa.output"));

		JButton btnPwaBrowse = new JButton();
		btnPwaBrowse.setText(getString("Button_Browse"));
		btnPwaBrowse.addActionListener(e -> selectPwaOutputFolder());

		pnlFolders.add(btnPwaBrowse, "4, 15, 1, 1");

		return pnlFolders;
	}

	private JPanel buildDefaultsPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 100dlu:grow, 6dlu, " + "60dlu, 6dlu", "10dlu, 12dlu, pref, 2dlu, 15dlu");
		panel.setLayout(layout);
		JLabel lbl = buildBoldLabel(getString("Settings_Default_Start_Of_Package_Name"));
		panel.add(lbl, "2, 2, 1, 1");
		lbl = buildMultiLineLabel(getString("Settings_Default_Start_Of_Package_Name_Info"));
		panel.add(lbl, "2, 3, 3, 1");

		txtDefaultStartOfPackageName = new JTextField();
		panel.add(txtDefaultStartOfPackageName, "2, 5, 1, 1");
		txtDefaultStartOfPackageName.setColumns(1);
		txtDefaultStartOfPackageName.setText(getSettings().getDefaultStartOfPackageName());

		return panel;
	}

	private void selectAppProjectsFolder() {
		selectFolder(getString("Settings_Select_App_Projects_Folder"), "app.def", txtAppDefDir);
	}

	private void selectApkOutputFolder() {
		selectFolder(getString("Settings_Select_APK_Output_Folder"), "apk.output", txtApkDir);
	}

	private void selectIpaOutputFolder() {
		selectFolder(getString("Settings_Select_IPA_Output_Folder"), "ipa.output", txtIpaDir);
	}

	private void selectSimOutputFolder() {
		selectFolder(getString("Settings_Select_Simulator_Output_Folder"), "sim.output", txtSimDir);
	}

	private void selectEpubOutputFolder() {
		selectFolder(getString("Settings_Select_EPUB_Output_Folder"), "epub.output", txtEpubDir);
	}

	private void selectPwaOutputFolder() {
		selectFolder(getString("Settings_Select_PWA_Output_Folder"), "pwa.output", txtPwaDir);
	}

	private void selectHtmlOutputFolder() {
		selectFolder(getString("Settings_Select_HTML_Output_Folder"), "html.output", txtHtmlDir);
	}

	private void selectBuildFolder() {
		selectFolder(getString("Settings_Select_Build_Folder"), "build", txtBuildDir);
	}

	private void selectGradleFolder() {
		selectFolder(getString("Settings_Select_Gradle_Folder"), "gradle.cache", txtGradleDir);
	}

	private void selectRepositoryFolder() {
		selectFolder(getString("Settings_Select_Repository_Folder"), "repository", txtRepositoryDir);
	}

	/**
	 * Shared by the plain folder browse buttons: the chooser opens at the stored folder for
	 * folderType, not the text typed, or with no start folder when that folder does not exist.
	 * Cancelling (null) leaves the field unchanged.
	 */
	private void selectFolder(String title, String folderType, JTextField textField) {
		String startDir = getBuildEnv().getFolder(folderType);
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}

		String dir = DialogUtils.directoryChooser(startDir, title, this);
		if (dir != null) {
			textField.setText(dir);
		}
	}

	/**
	 * The heap size text is saved trimmed as typed; there is no format check here.
	 */
	private JPanel buildBuildSettingsPanel(BuildEnvironment build) {
		JPanel pnl = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 130dlu, 40dlu, 10dlu:grow, 6dlu",
				"10dlu, 12dlu, pref, 4dlu, 15dlu, 10dlu, 12dlu, pref" + ", 4dlu, 15dlu, 10dlu, 12dlu, pref"
						+ ", 4dlu, 15dlu");
		pnl.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Settings_Offline_Mode"));
		pnl.add(lbl, "2, 2, 4, 1");

		lbl = buildMultiLineLabel(getString("Settings_Offline_Mode_Info"));
		pnl.add(lbl, "2, 3, 4, 1");

		chkOffline = new JCheckBox(getString("Settings_Offline_Enable"));
		pnl.add(chkOffline, "3, 5, 3, 1");

		chkOffline.setSelected(build.isOffline());

		lbl = buildBoldLabel(getString("Settings_Build_Fast_Apk_Rebuild"));
		pnl.add(lbl, "2, 7, 4, 1");

		lbl = buildMultiLineLabel(getString("Settings_Build_Fast_Apk_Rebuild_Info"));
		pnl.add(lbl, "2, 8, 4, 1");

		chkFastApkRebuild = new JCheckBox(getString("Settings_Build_Fast_Apk_Rebuild_Enable"));
		pnl.add(chkFastApkRebuild, "3, 10, 3, 1");

		chkFastApkRebuild.setSelected(build.getFeatures().hasFeature("fast-android-apk-rebuild"));

		lbl = buildBoldLabel(getString("Settings_Build_Memory_Use"));
		pnl.add(lbl, "2, 12, 4, 1");

		lbl = buildMultiLineLabel(getString("Settings_Build_Memory_Use_Info"));
		pnl.add(lbl, "2, 13, 4, 1");

		lbl = buildLabel(getString("Settings_Build_Max_Heap_Size"));
		pnl.add(lbl, "3, 15, 4, 1");

		txtBuildGradleHeapSize = new JTextField();
		pnl.add(txtBuildGradleHeapSize, "4, 15, 1, 1");

		txtBuildGradleHeapSize.setText(build.getGradleHeapSize());
		return pnl;
	}

	private JPanel buildBuildFoldersPanel(BuildEnvironment build) {
		JPanel pnl = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 100dlu:grow, 6dlu, 90dlu, 6dlu",
				"10dlu, 12dlu, pref, 2dlu, 15dlu, 6dlu, 12dlu, pref" + ", 2dlu, 15dlu, 2dlu, 15dlu");
		pnl.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Settings_Gradle_Folder"));
		pnl.add(lbl, "2, 2, 3, 1");

		lbl = buildMultiLineLabel(getString("Settings_Gradle_Folder_Info"));
		pnl.add(lbl, "2, 3, 4, 1");

		txtGradleDir = new JTextField();
		pnl.add(txtGradleDir, "2, 5, 2, 1");
		txtGradleDir.setColumns(1);
		String gradleDir = build.getFolder("gradle.cache");
		txtGradleDir.setText(gradleDir);

		JButton btnGradleFolder = new JButton();
		btnGradleFolder.setText(getString("Button_Browse"));
		btnGradleFolder.addActionListener(e -> selectGradleFolder());

		pnl.add(btnGradleFolder, "5, 5, 1, 1");

		lbl = buildBoldLabel(getString("Settings_Build_Folder"));
		pnl.add(lbl, "2, 7, 3, 1");

		lbl = buildMultiLineLabel(getString("Settings_Build_Folder_Info"));
		pnl.add(lbl, "2, 8, 4, 1");

		txtBuildDir = new JTextField();
		pnl.add(txtBuildDir, "2, 10, 2, 1");
		txtBuildDir.setColumns(1);
		String buildDir = build.getFolder("build");
		// A blank stored build folder is shown as the default, so confirming saves that default
		// explicitly.
		if (StringUtils.isBlank(buildDir)) {
			buildDir = FileManager.getDefaultBuildDir();
		}
		txtBuildDir.setText(buildDir);

		JButton btnBuildFolder = new JButton();
		btnBuildFolder.setText(getString("Button_Browse"));
		btnBuildFolder.addActionListener(e -> selectBuildFolder());

		pnl.add(btnBuildFolder, "5, 10, 1, 1");

		JButton btnUseDefault = new JButton();
		btnUseDefault.setText(getString("Button_Default"));
		// Resets the field to the default build folder; canConfirm treats the default as
		// acceptable without any emptiness check.
		btnUseDefault.addActionListener(e -> txtBuildDir.setText(FileManager.getDefaultBuildDir()));

		pnl.add(btnUseDefault, "5, 12, 1, 1");

		return pnl;
	}

	/**
	 * The repository folder row is always built; the PWA row only for PWA developers, so txtPWADir
	 * can stay null even when this tab is shown through the settings key.
	 */
	private JPanel buildDeveloperPanel(BuildEnvironment build) {
		JPanel pnl = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 100dlu:grow, 6dlu, 90dlu, 6dlu",
				"10dlu, 12dlu, pref, 2dlu, 15dlu, 12dlu, 12dlu, pref" + ", 2dlu, 15dlu");
		pnl.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Settings_Repository_Folder"));
		pnl.add(lbl, "2, 2, 3, 1");

		LinkLabel lblRepoInfo = new LinkLabel(getString("Settings_Repository_Folder_Info"));
		lblRepoInfo.setWebsiteLink("https://code.example/builders");
		pnl.add(lblRepoInfo, "2, 3, 4, 1");

		txtRepositoryDir = new JTextField();
		pnl.add(txtRepositoryDir, "2, 5, 2, 1");
		txtRepositoryDir.setColumns(1);
		String repoDir = build.getFolder("repository");
		txtRepositoryDir.setText(repoDir);

		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(e -> selectRepositoryFolder());
		pnl.add(btnBrowse, "5, 5, 1, 1");

		if (getSettings().isPWADeveloper()) {
			JLabel lblPWALocation = buildBoldLabel(getString("Settings_PWA_Location"));
			pnl.add(lblPWALocation, "2, 7, 3, 1");
			LinkLabel lblPWAInfo = new LinkLabel(getString("Settings_PWA_Location_Info"));
			lblPWAInfo.setWebsiteLink("https://code.example/pwa");
			pnl.add(lblPWAInfo, "2, 8, 4, 1");

			txtPWADir = new JTextField();
			txtPWADir.setColumns(1);
			txtPWADir.setText(build.getFolder("pwa-repo"));
			pnl.add(txtPWADir, "2, 10, 2, 1");
			JButton btnPWABrowse = new JButton();
			btnPWABrowse.setText(getString("Button_Browse"));
			String defaultDir = OsUtils.isWindows() ? System.getenv("ProgramFiles") : "";
			btnPWABrowse.addActionListener(e -> selectPWAFolder(defaultDir));
			pnl.add(btnPWABrowse, "5, 10, 1, 1");
		}
		return pnl;
	}

	private JPanel buildScriptoriaPanel(BuildEnvironment build) {
		JPanel pnl = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 6dlu, 100dlu:grow, 6dlu, 90dlu, 6dlu",
				"10dlu, 12dlu, pref, 8dlu, 15dlu, 4dlu, 15dlu, 4dlu, 15dlu" + ", 8dlu, 2dlu, 15dlu");
		pnl.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Settings_Scriptoria_Server"));
		pnl.add(lbl, "2, 2, 3, 1");

		lbl = buildMultiLineLabel(getString("Settings_Scriptoria_Server_Info"));
		pnl.add(lbl, "2, 3, 3, 1");

		// Each button starts selected only if it matches the stored server; if none matches, none
		// is selected and saveSettings leaves the server unchanged.
		AppPublishingServer server = getSettings().getAppPublishing().getServer();
		radScriptoriaProductionServer = new JRadioButton(getString("Settings_Scriptoria_Production_Server"),
				(server == AppPublishingServer.PRODUCTION));
		pnl.add(radScriptoriaProductionServer, "3, 5, 3, 1");
		radScriptoriaStagingServer = new JRadioButton(getString("Settings_Scriptoria_Staging_Server"),
				(server == AppPublishingServer.STAGING));
		pnl.add(radScriptoriaStagingServer, "3, 7, 3, 1");
		radScriptoriaDevelopmentServer = new JRadioButton(getString("Settings_Scriptoria_Development_Server"),
				(server == AppPublishingServer.DEVELOPMENT));
		pnl.add(radScriptoriaDevelopmentServer, "3, 9, 3, 1");
		// The ButtonGroup makes the three choices mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(radScriptoriaProductionServer);
		group.add(radScriptoriaStagingServer);
		group.add(radScriptoriaDevelopmentServer);
		return pnl;
	}

	private JPanel buildAfterBuildPanel(BuildEnvironment build) {
		JPanel pnl = new JPanel();

		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 20dlu, 120dlu, 120dlu, 10dlu:grow, 18dlu",
				"12dlu, 12dlu, 2dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu" + ", 6dlu, 15dlu, 2dlu, 15dlu");
		pnl.setLayout(layout);

		// Toggling the install checkbox runs enableDisableControls, which enables the run checkbox
		// only while install is selected.
		ActionListener actionListener = e -> enableDisableControls();

		JLabel lbl = buildBoldLabel(getString("Settings_After_Build"));
		pnl.add(lbl, "2, 2, 5, 1");

		lbl = buildMultiLineLabel(getString("Settings_After_Build_Info_1") + " " + getString("Settings_After_Build_Info_2")
				+ " " + getString("Settings_After_Build_Info_3"));
		pnl.add(lbl, "2, 4, 5, 1");

		chkInstallAfterBuild = new JCheckBox(getString("Settings_After_Build_Install_App"));
		pnl.add(chkInstallAfterBuild, "3, 6, 4, 1");

		chkInstallAfterBuild.setSelected(build.getFeatures().hasFeature("after-build-install"));

		chkInstallAfterBuild.addActionListener(actionListener);

		lbl = buildLabel(getString("Settings_After_Build_Device_Architecture"));
		pnl.add(lbl, "4, 8, 1, 1");

		cbxDeviceArchitecture = new JComboBox<Object>();
		pnl.add(cbxDeviceArchitecture, "5, 8, 1, 1");
		loadDeviceArchtectures();

		chkStartAfterBuild = new JCheckBox(getString("Settings_After_Build_Run_App"));
		pnl.add(chkStartAfterBuild, "3, 10, 4, 1");

		chkStartAfterBuild.setSelected(build.getFeatures().hasFeature("after-build-run"));

		chkCloseWindowOnSuccess = new JCheckBox(getString("Settings_After_Build_Close_Window"));
		pnl.add(chkCloseWindowOnSuccess, "3, 12, 4, 1");

		chkCloseWindowOnSuccess.setSelected(build.getFeatures().hasFeature("after-build-close-window"));

		// Called once after all checkboxes exist so the run checkbox starts in the right enabled
		// state for the stored values.
		enableDisableControls();

		return pnl;
	}

	/**
	 * The stored value is wrapped in parentheses before matching so that "x86" matches "Intel
	 * (x86)" and not "Intel 64-bit (x86_64)"; a stored "arm64-v8a" selects index 1. A blank or
	 * unmatched value leaves the combo on its first item, which the model selects when it is
	 * added.
	 */
	private void loadDeviceArchtectures() {
		List<String> archs = new ArrayList<String>();
		archs.add("ARM (armeabi-v7a)");
		archs.add("ARM 64-bit (arm64-v8a)");
		archs.add("Intel (x86)");
		archs.add("Intel 64-bit (x86_64)");

		cbxDeviceArchitecture.removeAllItems();
		for (String archItem : archs) {
			cbxDeviceArchitecture.addItem(archItem);
		}
		String arch = getSettings().getBuildEnv().getFeatures().getValue("after-build-device-architecture");
		if (StringUtils.isNotBlank(arch)) {
			String archParenthesis = "(" + arch + ")";
			int index = 0;
			for (String archItem : archs) {
				if (archItem.contains(archParenthesis)) {
					cbxDeviceArchitecture.setSelectedIndex(index);
					return;
				}
				index++;
			}
		}
	}

	/**
	 * Returns the text between the first "(" and the first ")", so "Intel 64-bit (x86_64)" gives
	 * "x86_64"; with no selected item it returns an empty string.
	 */
	private String getSelectedDeviceArchitecture() {
		String result = "";
		String item = (String) cbxDeviceArchitecture.getSelectedItem();
		if (item != null) {
			int startPos = item.indexOf("(");
			int endPos = item.indexOf(")");
			result = item.substring(startPos + 1, endPos);
		}
		return result;
	}

	private JPanel buildInterfacePanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 12dlu, 120dlu, 6dlu, 60dlu:grow, 6dlu",
				"10dlu, 12dlu, pref, 2dlu, 15dlu, 9dlu, 12dlu, pref" + ", 2dlu, 15dlu, 9dlu, 12dlu, pref"
						+ ", 2dlu, 15dlu, 6dlu, pref, 6dlu");
		panel.setLayout(layout);

		// Language
		JLabel lblTargetTitle = buildBoldLabel(getString("Settings_User_Interface"));
		panel.add(lblTargetTitle, "2, 2, 4, 1");

		JLabel lblTarget = buildLabel(getString("Settings_User_Interface_Select_Language"));
		panel.add(lblTarget, "2, 3, 4, 1");

		cbxLanguages = new JComboBox<String>();
		panel.add(cbxLanguages, "3, 5, 1, 1");
		loadInterfaceLanguages();

		// Theme
		JLabel lblThemeTitle = buildBoldLabel(getString("Settings_Theme"));
		panel.add(lblThemeTitle, "2, 7, 4, 1");

		JLabel lblTheme = buildLabel(getString("Settings_Select_Theme"));
		panel.add(lblTheme, "2, 8, 4, 1");

		cbxThemes = new JComboBox<String>();
		// Both theme combos are created before loadThemes runs, since it fills the two together.
		cbxDarkThemes = new JComboBox<String>();
		panel.add(cbxThemes, "3, 10, 1, 1");

		// Dark Theme
		JLabel lblDarkThemeTitle = buildBoldLabel(getString("Settings_Dark_Theme"));
		panel.add(lblDarkThemeTitle, "2, 12, 4, 1");

		JLabel lblDarkTheme = buildLabel(getString("Settings_Select_Dark_Theme"));
		panel.add(lblDarkTheme, "2, 13, 4, 1");
		panel.add(cbxDarkThemes, "3, 15, 1, 1");

		// Theme marketplace
		LinkLabel linkThemeMarketplace = new LinkLabel(getString("Settings_Theme_Marketplace"));
		// The link text clicked decides the action: "Theme Marketplace" (compared ignoring case)
		// opens a website, any other link opens the themes folder.
		linkThemeMarketplace.setListener(link -> { // if click on "Theme Marketplace"
			if (link.equalsIgnoreCase("Theme Marketplace"))
				FileUtils.viewWebsite("https://plugins.jetbrains.com/search?tags=Theme");
			else // if click on theme folder
				FileUtils.viewFolder(getSettings().getDefaultFolder("themes"));
		});
		panel.add(linkThemeMarketplace, "2, 17, 4, 1");

		loadThemes();

		return panel;
	}

	/**
	 * The run-after-build checkbox is disabled unless install-after-build is selected; its
	 * selected state is still saved either way.
	 */
	protected void enableDisableControls() {
		chkStartAfterBuild.setEnabled(chkInstallAfterBuild.isSelected());
	}

	/**
	 * A language is listed only when it has a non-blank translation for the "Menu_File" string.
	 * index counts only listed languages so it matches the combo position; with languages A, B and
	 * C where B lacks that string, C gets index 1. The current language is matched ignoring case;
	 * with no match the combo stays on its first item.
	 */
	private void loadInterfaceLanguages() {
		cbxLanguages.removeAllItems();
		mLanguages.clear();
		TranslationMappings mappings = getSettings().getTranslationMappings();
		int index = -1;
		int selectedIndex = -1;
		Translations langs = mappings.getLanguages();
		for (Translation lang : langs) {
			// Check if this language is supported so we can add it.

			// Does it have a translation for the menu item "File"?
			String menuTranslation = mappings.getTranslatedString("Menu_File", lang.getLanguage());
			if (StringUtils.isNotBlank(menuTranslation)) {
				// Yes, the File menu has a translation for this language.
				// Add it to the list.
				String langName = lang.getText();
				mLanguages.add(langName);
				String langCode = lang.getLanguage();
				String itemName = getSettings().getInterfaceLanguageItemName(langCode);
				cbxLanguages.addItem(itemName);
				index++;

				// Is this the current language?
				if (langCode.equalsIgnoreCase(mappings.getLanguage())) {
					selectedIndex = index;
				}
			}
		}

		if (selectedIndex >= 0) {
			cbxLanguages.setSelectedIndex(selectedIndex);
		}
	}

	/**
	 * Each combo item is added together with its identifier, keeping the lists parallel: nine
	 * built-in themes and five dark-mode choices, the first dark choice ("USE_MAIN") being the
	 * option to use the light theme. Theme files from the themes folder are appended after them.
	 */
	private void loadThemes() {
		cbxThemes.removeAllItems();
		cbxThemes.addItem(getString("Color_Theme_Classic"));
		mThemes.add("OS");
		cbxThemes.addItem("Flat Light");
		mThemes.add("FlatLightLaf");
		cbxThemes.addItem("Flat IntelliJ");
		mThemes.add("FlatIntelliJLaf");
		cbxThemes.addItem("Light Flat");
		mThemes.add("FlatLightFlatIJTheme");
		cbxThemes.addItem("Material Lighter");
		mThemes.add("FlatMaterialLighterIJTheme");
		cbxThemes.addItem("Flat Dark");
		mThemes.add("FlatDarkLaf");
		cbxThemes.addItem("Flat Darcula");
		mThemes.add("FlatDarculaLaf");
		cbxThemes.addItem("Dark Flat");
		mThemes.add("FlatDarkFlatIJTheme");
		cbxThemes.addItem("One Dark");
		mThemes.add("FlatOneDarkIJTheme");

		// Add dark theme options for dark mode
		cbxDarkThemes.addItem(getString("Settings_Dark_Theme_Use_Light_Theme"));
		mDarkThemes.add("USE_MAIN");
		cbxDarkThemes.addItem("Flat Dark");
		mDarkThemes.add("FlatDarkLaf");
		cbxDarkThemes.addItem("Flat Darcula");
		mDarkThemes.add("FlatDarculaLaf");
		cbxDarkThemes.addItem("Dark Flat");
		mDarkThemes.add("FlatDarkFlatIJTheme");
		cbxDarkThemes.addItem("One Dark");
		mDarkThemes.add("FlatOneDarkIJTheme");

		String themesDir = getSettings().getDefaultFolder("themes");
		List<String> themeFiles = FileUtils.getFilenameList(themesDir);
		for (String themeFile : themeFiles) {
			FileManager.ThemeInfo info = FileManager.getThemeInfo(themeFile, getSettings());
			// Files for which no theme info is found are skipped; dark themes are added to both
			// lists.
			if (info != null) {
				cbxThemes.addItem(info.Name);
				mThemes.add(themeFile);
				if (info.Dark) {
					cbxDarkThemes.addItem(info.Name);
					mDarkThemes.add(themeFile);
				}
			}
		}

		// Get current theme setting and pre-select correct theme in list
		for (int i = 0; i < mThemes.size(); i++) {
			// The first identifier equal to the stored theme is selected; with no match the combo
			// stays on its first item.
			if (mThemes.get(i).equals(getSettings().getTheme())) {
				cbxThemes.setSelectedIndex(i);
				break;
			}
		}

		// Get current dark theme setting and pre-select correct dark theme in list
		for (int i = 0; i < mDarkThemes.size(); i++) {
			if (mDarkThemes.get(i).equals(getSettings().getDarkTheme())) {
				cbxDarkThemes.setSelectedIndex(i);
				break;
			}
		}
	}

	@Override
	protected void confirm() {
		// canConfirm may replace the build folder text, so settings are saved only after it; when
		// it returns false the dialog stays open and nothing is saved.
		if (canConfirm()) {
			stopWatchingForSdkPackages();

			mSuccess = true;
			saveSettings();
			setVisible(false);
		}
	}

	@Override
	protected void cancel() {
		// Nothing is written to the settings on cancel; only the watcher thread is stopped first.
		stopWatchingForSdkPackages();
		super.cancel();
	}

	/**
	 * Only a build folder that differs from both the stored and the default folder and is a
	 * non-empty directory is checked. If its name is "build" (any case) the user is asked.
	 * Otherwise a "build" subfolder is used when that subfolder is not a non-empty directory; for
	 * example a non-empty /home/u/work becomes /home/u/work/build. If that subfolder is also
	 * non-empty the user is asked.
	 */
	private boolean canConfirm() {
		boolean result = true;
		// If a different, non-empty build folder was chosen, use a "build" sub folder
		// where possible; otherwise ask the user whether to go ahead.
		String prevBuildFolder = getBuildEnv().getFolder("build");
		String currentBuildFolder = txtBuildDir.getText().trim();
		String defaultBuildFolder = FileManager.getDefaultBuildDir();
		if (!currentBuildFolder.equals(prevBuildFolder) && !currentBuildFolder.equals(defaultBuildFolder)
				&& FileUtils.isNonEmptyDirectory(currentBuildFolder)) {
			String dirName = FileUtils.getDirectoryName(currentBuildFolder);
			boolean needToAsk = false;
			if (dirName.equalsIgnoreCase("build")) {
				needToAsk = true;
			} else {
				String subFolderName = FileUtils.fileSep(currentBuildFolder, "build");
				if (!FileUtils.isNonEmptyDirectory(subFolderName)) {
					// switch the folder and the textbox
					txtBuildDir.setText(subFolderName);
					// Both the field and the build environment are switched, so saveSettings later
					// writes the same subfolder.
					getBuildEnv().setFolder("build", subFolderName);
				} else {
					needToAsk = true;
				}
			}
			if (needToAsk) {
				Object[] options = { getString("Button_Yes"), getString("Button_No") };
				String message = StringUtils.format(getString("Message_Build_Folder_Not_Empty"), currentBuildFolder);
				// The default button is No. Yes is options[0], so it returns 0, which equals
				// YES_OPTION; No returns 1 and closing the box returns CLOSED_OPTION, and both
				// cancel the confirm.
				int res = JOptionPane.showOptionDialog(null, message, getSettings().getProgramName(),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, // no custom icon
						options, // the titles of buttons
						options[1]); // default button title
				if (res != JOptionPane.YES_OPTION) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Writes every control back, trimming text fields; controls that may not exist are read only
	 * under the condition that created them or after a null check.
	 */
	protected void saveSettings() {
		Settings settings = getSettings();
		BuildEnvironment build = getBuildEnv();

		build.setFolder("jdk", getJdkFolderFromTextField());
		build.setFolder("android.sdk", txtSdkDir.getText().trim());
		if (!isMacBundle && !isFlatpak)
			build.setFolder("app.builder", txtAdkDir.getText().trim());
		settings.setDefaultFolder("app.def", txtAppDefDir.getText().trim());
		build.setFolder("apk.output", txtApkDir.getText().trim());
		if (OsUtils.isMac()) {
			build.setFolder("ipa.output", txtIpaDir.getText().trim());
			build.setFolder("sim.output", txtSimDir.getText().trim());
		}
		if (txtHtmlDir != null)
			build.setFolder("html.output", txtHtmlDir.getText().trim());
		if (txtEpubDir != null)
			build.setFolder("epub.output", txtEpubDir.getText().trim());
		if (txtPwaDir != null)
			build.setFolder("pwa.output", txtPwaDir.getText().trim());

		// Save package name settings
		settings.setDefaultStartOfPackageName(txtDefaultStartOfPackageName.getText().trim());

		build.setOffline(chkOffline.isSelected());
		build.setGradleHeapSize(txtBuildGradleHeapSize.getText().trim());
		build.getFeatures().addOrModify("fast-android-apk-rebuild", chkFastApkRebuild.isSelected());
		build.setFolder("build", txtBuildDir.getText().trim());
		build.setFolder("gradle.cache", txtGradleDir.getText().trim());

		build.getFeatures().addOrModify("after-build-install", chkInstallAfterBuild.isSelected());
		build.getFeatures().addOrModify("after-build-run", chkStartAfterBuild.isSelected());
		if (chkCloseWindowOnSuccess != null) {
			build.getFeatures().addOrModify("after-build-close-window",
					chkCloseWindowOnSuccess.isSelected());
		}
		// An empty string is stored when no architecture item is selected.
		String arch = getSelectedDeviceArchitecture();
		build.getFeatures().addOrModify("after-build-device-architecture", arch);

		// Save the selected language
		int langIndex = cbxLanguages.getSelectedIndex();
		if (langIndex >= 0 && langIndex < mLanguages.size()) {
			String langName = mLanguages.get(langIndex);
			String langCode = settings.getTranslationMappings().getLanguageCodeFromName(langName);
			settings.getTranslationMappings().setLanguage(langCode);
		}

		// Save the selected theme
		int themeIndex = cbxThemes.getSelectedIndex();
		if (themeIndex >= 0 && themeIndex < mThemes.size()) {
			String themeName = mThemes.get(themeIndex);
			settings.setTheme(themeName);
		}

		// Save the selected dark theme
		int darkIndex = cbxDarkThemes.getSelectedIndex();
		if (darkIndex >= 0 && darkIndex < mDarkThemes.size()) {
			String themeName = mDarkThemes.get(darkIndex);
			settings.setDarkTheme(themeName);
		}

		if (txtRepositoryDir != null) {
			build.setFolder("repository", txtRepositoryDir.getText().trim());
		}
		if (txtPWADir != null) {
			build.setFolder("pwa-repo", txtPWADir.getText().trim());
		}

		// Same key test as in buildTabs, which guarantees the three radio buttons were created.
		if (getSettings().hasKey("C1F6-3D8D-4E2A-8E3B")) {
			if (radScriptoriaProductionServer.isSelected()) {
				settings.getAppPublishing().setServer(AppPublishingServer.PRODUCTION);
			} else if (radScriptoriaStagingServer.isSelected()) {
				settings.getAppPublishing().setServer(AppPublishingServer.STAGING);
			} else if (radScriptoriaDevelopmentServer.isSelected()) {
				settings.getAppPublishing().setServer(AppPublishingServer.DEVELOPMENT);
			}
		}
	}

	private String getJdkFolderFromTextField() {
		return txtJdkDir.getText().trim();
	}

	/**
	 * Interrupts any earlier watcher before starting a new one for the given SDK folder.
	 */
	private void watchForSdkPackages(String sdkDir) {
		stopWatchingForSdkPackages(); // just in case
		mSyncThread = new WatchSdkFolderThread(sdkDir);
		mSyncThread.start();
	}

	/**
	 * Only interrupts the thread; it does not wait for it to end and leaves the field set. The
	 * blocked take call ends with InterruptedException, which makes run return.
	 */
	private void stopWatchingForSdkPackages() {
		if (mSyncThread != null) {
			mSyncThread.interrupt();
		}
	}

	// Watches the SDK package folders and updates the version labels when they change.
	private class WatchSdkFolderThread extends Thread {
		/**
		 * SDK root given at construction; the three watched folders are built from it.
		 */
		String mSdkDir;

		WatchSdkFolderThread(String sdkDir) {
			mSdkDir = sdkDir;
		}

		@Override
		public void run() {
			try {
				WatchService service = FileSystems.getDefault().newWatchService();

				String buildToolsDir = FileUtils.fileSep(mSdkDir, "build-tools");
				FileUtils.makeDirectories(buildToolsDir); // if the folder doesn't exist yet, then create it
				Path buildToolsPath = Paths.get(buildToolsDir);
				WatchKey buildToolsKey = registerForChanges(service, buildToolsPath);

				String platformToolsDir = FileUtils.fileSep(mSdkDir, "platform-tools");
				FileUtils.makeDirectories(platformToolsDir); // if the folder doesn't exist yet, then create it
				Path platformToolsPath = Paths.get(platformToolsDir);
				WatchKey platformToolsKey = registerForChanges(service, platformToolsPath);

				// Watches the same android-36 platform folder that the install script installs.
				String platformsDir = FileUtils.fileSep(mSdkDir, "platforms", "android-36");
				FileUtils.makeDirectories(platformsDir); // if the folder doesn't exist yet, then create it
				Path platformsPath = Paths.get(platformsDir);
				WatchKey platformsKey = registerForChanges(service, platformsPath);

				while (!isInterrupted()) {
					WatchKey key = service.take();
					Path dir = (Path) key.watchable();
					String eventDir = dir.toAbsolutePath().toString();
					System.out.println("Changes observed in: " + eventDir);
					for (WatchEvent<?> event : key.pollEvents()) {
						WatchEvent.Kind<?> eventKind = event.kind();
						@SuppressWarnings("unchecked")
						WatchEvent<Path> ev = (WatchEvent<Path>) event;
						Path filename = ev.context();
						System.out.println(eventKind.toString() + ": " + filename.getFileName().toString());
						updateAndroidSdkPackageVersions();
					}
					// reset returns false once a key is no longer valid, for example after its
					// folder was deleted; the folder is registered again only if it exists at that
					// moment, otherwise it is no longer watched.
					boolean valid = key.reset();
					if (!valid) {
						System.out.println("Failed to reset watch key");
						// Re-register the folder if it still exists.
						if (key == buildToolsKey) {
							if (FileUtils.directoryExists(buildToolsDir)) {
								buildToolsKey = registerForChanges(service, buildToolsPath);
							}
						} else if (key == platformToolsKey) {
							if (FileUtils.directoryExists(platformToolsDir)) {
								platformToolsKey = registerForChanges(service, platformToolsPath);
							}
						} else if (key == platformsKey) {
							if (FileUtils.directoryExists(platformsDir)) {
								platformsKey = registerForChanges(service, platformsPath);
							}
						}
					}
				}
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers for create, modify and delete events on the folder's direct entries only; changes
	 * deeper inside subfolders do not produce events.
	 */
	private WatchKey registerForChanges(WatchService service, Path path) throws IOException {
		return path.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
				StandardWatchEventKinds.ENTRY_DELETE);
	}
}

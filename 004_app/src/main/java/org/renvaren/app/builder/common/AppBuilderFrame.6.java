package org.renvaren.app.builder.common;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.dialog.BuildAppDialog;
import org.renvaren.app.builder.common.dialog.CopyProjectDialog;
import org.renvaren.app.builder.common.dialog.InstallApkDialog;
import org.renvaren.app.builder.common.dialog.OpenAppFromScriptoriaDialog;
import org.renvaren.app.builder.common.dialog.OpenMultipleAppsDialog;
import org.renvaren.app.builder.common.dialog.RunSimulatorDialog;
import org.renvaren.app.builder.common.node.AppAndroidNode;
import org.renvaren.app.builder.common.node.AppIosNode;
import org.renvaren.app.builder.common.node.AppNamePackageNode;
import org.renvaren.app.builder.common.node.AppSecurityNode;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.builder.common.writer.AppWriterProgressDialog;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AndroidVersions;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class AppBuilderFrame extends JFrame
	implements AppChangeListener, AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback,
		AppWriterCallback, CommonGoToPageListener {

	private final Settings mSettings;
	private final AppBuilderCore mCore;
	private AppWriterProgressDialog mWriterProgressDialog;
	private boolean mWriterCancelled = false;
	private Dimension mScreenDimensions;

	/**
	 * Opens a file chooser for selecting and loading an app project file.
	 */
	protected void openApp() {
		JFileChooser fileChooser = new JFileChooser();
		String appDefDir = getSettings().getDefaultFolder("app.def");
		fileChooser.setCurrentDirectory(new java.io.File(appDefDir));
		fileChooser.setDialogTitle(getString("App_Select_App_Project"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		Dimension dim = getSettings().getFileOpenWindowDimension();
		// The stored size is capped to the screen so the chooser cannot open larger than the
		// display; a zero width or height leaves the default size.
		dim.width = Math.min(dim.width, mScreenDimensions.width);
		dim.height = Math.min(dim.height, mScreenDimensions.height);
		if (dim.width > 0 && dim.height > 0) {
			fileChooser.setPreferredSize(dim);
		}
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
			"App Projects (*.appDef)", "appDef");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		int result = fileChooser.showOpenDialog(AppBuilderFrame.this);
		if (result == JFileChooser.APPROVE_OPTION)
		{
			// Open the selected project file.
			String filename = fileChooser.getSelectedFile().getPath();
			AppDefinition app = openAppProject(filename);
			selectAppInTree(app);
		}
		// The chooser's final size is written back into the object returned by the settings, so a
		// resize by the user can be remembered when that same object is kept.
		dim.setSize(fileChooser.getSize());
	}
	
	private AppDefinition openAppProject(String filename)
	{
		AppDefinition app = findAlreadyOpenApp(filename);
		if (app == null)
		{
			app = loadAppWithProgress(filename);
			if (app != null)
			{
				addAppToTreeAndRefresh(app);
			}
		}
		return app;
	}

	private List<AppDefinition> openAppProjects(List<String> filenames)
	{
		Map<String, AppDefinition> alreadyOpenByFilename = new LinkedHashMap<>();
		List<String> filenamesToLoad = new ArrayList<>();
		for (String filename : filenames)
		{
			AppDefinition app = findAlreadyOpenApp(filename);
			if (app != null)
			{
				alreadyOpenByFilename.put(filename, app);
			}
			else if (!filenamesToLoad.contains(filename))
			{
				filenamesToLoad.add(filename);
			}
		}

		// Only files not already open are loaded, all in one background task; an empty list skips
		// the progress dialog entirely.
		Map<String, AppDefinition> loadedByFilename =
			filenamesToLoad.isEmpty() ? Collections.emptyMap() : loadAppsWithProgress(filenamesToLoad);
		List<AppDefinition> result = new ArrayList<>();
		// The result follows the order of the requested filenames, duplicates included, and leaves
		// out files that failed to load. Only newly loaded apps are added to the tree; apps that
		// were already open are returned without being added again.
		for (String filename : filenames)
		{
			AppDefinition app = alreadyOpenByFilename.containsKey(filename)
				? alreadyOpenByFilename.get(filename)
				: loadedByFilename.get(filename);
			if (app != null)
			{
				if (!alreadyOpenByFilename.containsKey(filename))
				{
					addAppToTreeAndRefresh(app);
				}
				result.add(app);
			}
		}
		return result;
	}

	private AppDefinition loadAppWithProgress(String filename)
	{
		AppWriterProgressDialog progressDialog =
			new AppWriterProgressDialog(this, getSettings().getProgramName(), getSettings());
		progressDialog.setIndeterminateProgress(
			getString("App_Open_Progress_Loading"),
			getProjectNameForFilename(filename));
		return progressDialog.runInBackground(() -> mCore.loadApp(filename));
	}

	private Map<String, AppDefinition> loadAppsWithProgress(List<String> filenames)
	{
		AppWriterProgressDialog progressDialog =
			new AppWriterProgressDialog(this, getSettings().getProgramName(), getSettings());
		progressDialog.setIndeterminateProgress(
			getString("App_Open_Progress_Loading"),
			getProjectNameForFilename(filenames.get(0)));
		return progressDialog.runInBackground(() -> {
			Map<String, AppDefinition> results = new LinkedHashMap<>();
			for (String filename : filenames)
			{
				// The dialog is updated through invokeLater because this loop runs off the event
				// dispatch thread; the first name is set before the task starts.
				SwingUtilities.invokeLater(() -> progressDialog.setAppName(getProjectNameForFilename(filename)));
				results.put(filename, mCore.loadApp(filename));
			}
			return results;
		});
	}

	private String getProjectNameForFilename(String filename)
	{
		return FileUtils.filenameWithoutPathAndExt(filename);
	}
	
	private AppDefinition findAlreadyOpenApp(String filename)
	{
		for (AppDefinition appln : getApps())
		{
			// Filenames are compared without regard to case, so paths that differ only in letter
			// case count as the same open project.
			if (appln.hasFilename() && appln.getFilename().equalsIgnoreCase(filename))
			{
				return appln;
			}
		}
		return null;
	}

	protected void openMultipleApps()
	{
		OpenMultipleAppsDialog dlg = new OpenMultipleAppsDialog(getRootWindow(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			List<String> projectsToOpen = dlg.getAppDefFilenamesToOpen();
			if (!projectsToOpen.isEmpty())
			{
				List<AppDefinition> openedApps = openAppProjects(projectsToOpen);
				// The first app in request order is selected, whether newly loaded or already
				// open.
				AppDefinition firstAppAdded = openedApps.isEmpty() ? null : openedApps.get(0);
				if (firstAppAdded != null)
				{
					selectAppInTree(firstAppAdded);
				}
			}
		}
	}
	
	protected java.awt.Window getRootWindow()
	{
		return SwingUtils.getRootWindow(this);
	}

	private void openAppFromScriptoria()
	{
		OpenAppFromScriptoriaDialog dlg = new OpenAppFromScriptoriaDialog(getRootWindow(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			String projectLocation = dlg.getProjectLocation();
			// A blank location means nothing was downloaded, so no app is added.
			if (StringUtils.isNotBlank(projectLocation))
			{
				String projectName = dlg.getProjectName();
				AppDefinition app = mCore.saveDownloadedApp(projectName, projectLocation);
				addAppToTreeAndRefresh(app);
				selectAppInTree(app);
			}
		}
	}
	
	/**
	 * Builds the current app for Android, offering to install the JDK or
	 * Android SDK first if they are missing.
	 */
	private void buildAndroidApp(AppBuildType buildType) {
		// Does nothing when no app is selected.
		if (getCurrentApp() == null)
		{
			return;
		}
		BuildEnvironment build = getSettings().getBuildEnv();
		build.updateTargetApi();
		// The JDK is checked before the Android SDK, so when both are missing only the JDK install
		// is offered.
		if (build.isJdkDirValid() && build.isJdkVersionValid())
		{
			if (build.isAndroidSdkDirValid() && build.isValidTargetApi())
			{
				mCore.buildAndroidApp(getCurrentApp(), buildType);
			}
			else
			{
				// The message names Android API 36 and its version; the prompt text depends on
				// that level.
				String msg = StringUtils.format(
					getString("Build_Need_Install_Android_SDK_Before_Building_App"),
					AndroidVersions.getAndroidVersionFromApi(36),
						36);
				int result = showYesNoDialog(getString("Toolbar_Build_Android_App"), msg);
				if (result == JOptionPane.YES_OPTION)
				{
					installAndroidSdk(true);
				}
			}
		}
		else
		{
			String msg = StringUtils.format(
				getString("Build_Need_Install_JDK_Before_Building_App"),
					17);
			int result = showYesNoDialog(getString("Toolbar_Build_Android_App"), msg);
			if (result == JOptionPane.YES_OPTION)
			{
				installJdk();
			}
		}
	}

	/**
	 * Builds the current app for iOS.
	 */
	private void buildiOSApp() {
		AppDefinition app = getCurrentApp();
		if (app != null)
		{
			mCore.buildiOSApp(app, AppBuildType.DEFAULT);
		}
	}
	
	/**
	 * Builds the iOS asset package for the current app.
	 */
	private void buildiOSAppAssetPackage() {
		AppDefinition app = getCurrentApp();
		if (app != null)
		{
			mCore.buildiOSApp(app, AppBuildType.ASSET_PACKAGE);
		}
	}
	
	/**
	 * Builds the current app as a PWA.
	 */
	private void buildPWAApp() {
		AppDefinition app = getCurrentApp();
		if (app != null)
		{
			mCore.buildPWAApp(app, AppBuildType.DEFAULT);
		}
	}
	
	/**
	 * Builds the PWA data for the current app.
	 */
	private void buildPWAData() {
		AppDefinition app = getCurrentApp();
		if (app != null)
		{
			mCore.buildPWAApp(app, AppBuildType.PWA_DATA);
		}
	}
	
	/**
	 * Builds a local PWA preview of the current app.
	 */
	private void buildPWAPreview() {
		AppDefinition app = getCurrentApp();
		if (app != null)
		{
			mCore.buildPWAApp(app, AppBuildType.PWA_PREVIEW);
		}
	}
	
	
	/**
	 * Build an app.
	 */
	@Override
	public int buildApp(AppDefinition app, AppPlatform platform, AppBuildType buildType, int index) {
		AppWriter writer = mCore.getAppWriter();
		writer.setMultipleBuilds(false);
		String title = "";
		switch (platform)
		{	
		case PWA:
				switch (buildType)
				{
				case PWA_DATA:
					title = getString("Menu_Build_PWA_Data");
					break;
				case PWA_PREVIEW:
					title = getString("Toolbar_Build_Web_App_Locally");
					break;
				default:
					title = getString("Menu_Build_PWA");
					break;
				}
				break;
		case ANDROID:
			switch (buildType)
			{
				case ANDROID_APK:
					title = getString("Menu_Build_Android_App_Apk");
					break;
				case ANDROID_APP_BUNDLE:
					title = getString("Menu_Build_Android_App_Bundle");
					break;
				case ANDROID_APP_ASSETS:
					title = getString("Menu_Build_Android_App_Assets");
					break;
				default:
					break;
			}
			break;
			case IOS:
				title = (buildType == AppBuildType.ASSET_PACKAGE) ?
						getString("Menu_Build_iOS_Asset_Package") : getString("Toolbar_Build_iOS_App");
				break;
		default:
			break;
			
		}
		// An Android build type not listed above leaves the title empty, so the dialog title
		// begins with " - ".
		String dialogTitle = title + " - " + app.getProjectName();
		BuildAppDialog dlg = new BuildAppDialog(getRootWindow(), getSettings(),
				dialogTitle, writer, platform, buildType,
				callback -> writer.writeFilesForAppBuild(app, platform, buildType, index));
		dlg.filterMessages(getSettings().getBuildEnv().getFilteredBuildMessages());
		dlg.closeOnSuccess(getSettings().getBuildEnv().getFeatures().hasFeature("after-build-close-window"));
		// Only an Android APK build offers the install action on success, since bundles and asset
		// builds produce no APK to install.
		if (platform == AppPlatform.ANDROID && buildType == AppBuildType.ANDROID_APK)
		{
			String installButtonText = getString("Toolbar_Install_APK");
			dlg.setSuccessAction(installButtonText, () -> installApk(app, writer));
		}
		dlg.setVisible(true);
		// Always returns 0; the build result is shown in the dialog and is not reported back to
		// the caller.
		return 0;
	}
	
	private void installLatestApk() {
		AppDefinition app = getCurrentApp();
		if (app != null)
		{
			installApk(app, mCore.getAppWriter());
		}
	}
	
	private void installApk(AppDefinition app, AppWriter writer)
	{
		String dialogTitle = StringUtils.format(getString("Build_Install_APK"), app.getProjectName());
		// The device architecture feature selects which APK file is looked for.
		String arch = mSettings.getBuildEnv().getFeatures().getValue(
			"after-build-device-architecture");
		String targetApkFilename = writer.getTargetApkFilenameToInstall(arch);
		if (FileUtils.fileExists(targetApkFilename))
		{
			String lastModified = getFileLastModifiedString(FileUtils.getFileLastModified(targetApkFilename));
			InstallApkDialog dlg = new InstallApkDialog(this, mSettings, dialogTitle,
				FileUtils.filenameWithoutPath(targetApkFilename), lastModified,
				FileUtils.getFileSizeAsString(targetApkFilename));
			dlg.setVisible(true);
			if (dlg.isSuccessful())
			{
				// The index is the app's position among open apps, or -1 if it is not in that
				// list; 0 is used only when the list is null.
				int index = (getApps() != null) ? getApps().indexOf(app) : 0;
				String scriptFilename = writer.writeScriptForApkInstall(app, index, dlg.getDevice().getSerial());
				boolean closeOnSuccess = getSettings().getBuildEnv().getFeatures().hasFeature(
					"after-build-close-window");
				mCore.executeAppScript(scriptFilename, getRootWindow(), dialogTitle, closeOnSuccess, false);
			}
		}
		else
		{
			String msg = getString("Build_Install_APK_Not_Found");
			int result = showYesNoDialog(dialogTitle, msg);
			if (result == JOptionPane.YES_OPTION)
			{
				// When no APK exists the user may build one first; the install is not retried
				// automatically afterwards.
				buildAndroidApp(AppBuildType.ANDROID_APK);
			}
		}
	}

	private String getFileLastModifiedString(long value)
	{
		String result = "";
		// A timestamp of 0 or less gives an empty string instead of a 1970 date.
		if (value > 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			result = sdf.format(value);
		}
		return result;
	}

	/**
	 * Returns true if writing has been cancelled.
	 */
	@Override
	public boolean isCancelled() {
		return mWriterCancelled;
	}

	/**
	 * Updates the progress text.
	 */
	@Override
	public void updateProgress(String text) {
		if (mWriterProgressDialog != null)
		{
			mWriterProgressDialog.updateProgress(text);
		}
	}

	/**
	 * Updates progress with the given text and percentage.
	 */
	@Override
	public void updateProgress(String text, int percent) {
		if (mWriterProgressDialog != null)
		{
			mWriterProgressDialog.updateProgress(text, percent);
		}
	}

	/**
	 * Updates the progress percentage.
	 */
	@Override
	public void updateProgress(int percent) {
		if (mWriterProgressDialog != null)
		{
			mWriterProgressDialog.updateProgress(percent);
		}
	}

	protected void selectAppInTree(AppDefinition app)
	{
		if (app != null)
		{
			AppBuilderTreeNode appNode = getAppNode(app);
			if (appNode != null)
			{
				expandAppNodePartially(appNode);
				selectNode(appNode);
			}
		}
	}
	
	protected void selectAppSettingsNodeInTree(AppDefinition app)
	{
		selectAppNamePackageNodeInTree(app);
	}
	
	protected void selectAppNamePackageNodeInTree(AppDefinition app)
	{
		if (app != null)
		{
			expandAppNodePartially(app);
			AppBuilderTreeNode appNode = getNode(app, AppNamePackageNode.class);
			if (appNode != null)
			{
				selectNode(appNode);
			}
		}
	}

	protected void selectAppAndroidNodeInTree(AppDefinition app) {
		selectNodeInTree(app, AppAndroidNode.class);
	}

	protected void selectAppIosNodeInTree(AppDefinition app) {
		selectNodeInTree(app, AppIosNode.class);
	}

	protected void selectAppSecurityNodeInTree(AppDefinition app) {
		selectNodeInTree(app, AppSecurityNode.class);
	}

	protected void selectAboutNodeInTree(AppDefinition app) {
		if (app != null)
		{
			expandAppNodePartially(app);
			AppBuilderTreeNode aboutNode = getAboutNode(app);
			if (aboutNode != null)
			{
				selectNode(aboutNode);
			}
		}
	}
	
	protected void selectNodeInTree(AppDefinition app, Class nodeClass) {
		if (app != null)
		{
			expandAppNodePartially(app);
			AppBuilderTreeNode node = getNode(app, nodeClass);
			if (node != null)
			{
				selectNode(node);
			}
		}
	}
	
	protected void selectIconsNodeInTree(AppDefinition app) {
		if (app != null)
		{
			expandAppNodePartially(app);
			AppBuilderTreeNode iconsNode = getIconsNode(app);
			if (iconsNode != null)
			{
				selectNode(iconsNode);
			}
		}
	}
	
	protected void selectAnalyticsNodeInTree(AppDefinition app) {
		if (app != null)
		{
			expandAppNodePartially(app);
			AppBuilderTreeNode analyticsNode = getAnalyticsNode(app);
			if (analyticsNode != null)
			{
				selectNode(analyticsNode);
			}
		}
	}

	private void openApkOutputFolder() {
		String folder = getSettings().getBuildEnv().getFolder("apk.output");
		openOutputFolder(folder);
	}
	
	private void openIpaOutputFolder() {
		String folder = getSettings().getBuildEnv().getFolder("ipa.output");
		openOutputFolder(folder);
	}
	
	private void openPwaOutputFolder() {
		String folder = getSettings().getBuildEnv().getFolder("pwa.output");
		openOutputFolder(folder);
	}
	
	private void openSimOutputFolder() {
		String folder = getSettings().getBuildEnv().getFolder("sim.output");
		openOutputFolder(folder);
	}
	
	/**
	 * A blank folder is not created, and the folder is opened only if it exists after the create
	 * attempt.
	 */
	private void openOutputFolder(String folder) {
		if (StringUtils.isNotBlank(folder))
		{
			FileUtils.makeDirectories(folder);
		}
		if (FileUtils.directoryExists(folder))
		{
			FileUtils.viewFolder(folder);
		}
	}
	
	protected void copyApp()
	{
		if (getCurrentApp() != null)
		{
			CopyProjectDialog dlg = new CopyProjectDialog(getRootWindow(), getCurrentApp(), getSettings());
			dlg.setVisible(true);
			if (dlg.isSuccessful())
			{
				String newName = dlg.getNewProjectName();
				String filename = getCurrentApp().getFilename();
				// Nothing is copied when the current project file does not exist on disk.
				if (FileUtils.fileExists(filename))
				{
					String projsDir = mCore.makeAppDirectory(newName);
					String newAppFilename = mCore.fileSep(projsDir,
							newName + BuildEnvironment.APP_PROJECT_EXT);
					FileUtils.copy(filename, newAppFilename);
					// Copy the project's data folder.
					String sourceDir = getCurrentApp().getDataDir();
					String destDir = mCore.fileSep(projsDir, newName + "_data");
					// The data folder goes to "<newName>_data" next to the new project file,
					// matching the new name.
					FileUtils.copyFolders(sourceDir, destDir);
					AppDefinition app = mCore.loadApp(newAppFilename);
					// The copy is renamed and its publishing URL cleared so it does not share the
					// source project's published location, then saved before being shown.
					app.setProjectName(newName);
					app.getPublishing().setUrl("");
					mCore.saveApp(app);
					addAppToTreeAndRefresh(app);
					selectAppInTree(app);
				}
			}
		}
	}
	
	protected void closeApp()
	{
		if (getCurrentApp() != null)
		{
			AppBuilderTreeNode appNode = getAppNode(getCurrentApp());
			removeAppFromTree(appNode, getCurrentApp());
		}
	}
	
	protected void saveCurrentApp()
	{
		if (getCurrentApp() != null)
		{
			mCore.saveApp(getCurrentApp());
		}
	}
	
	/**
	 * Settings are saved after every app.
	 */
	protected void saveAllApps()
	{
		for (AppDefinition app : getApps())
		{
			mCore.saveApp(app);
		}
		saveSettings();
	}
	
	/**
	 * Reloads the current app and refreshes the apps.
	 */
	protected void reloadApp()
	{
		if (getCurrentApp() != null)
		{
			mCore.reloadApp(getCurrentApp());
			refreshApps();
		}
	}

	private void runiOSApp(AppDefinition app)
	{
		// The simulator dialog builds through packageSimApp for iOS instead of a full app build.
		RunSimulatorDialog dlg = new RunSimulatorDialog(getRootWindow(), getApps(), app, getSettings()) {
			@Override
			protected int doBuild(AppDefinition app) {
				return mCore.packageSimApp(app, AppPlatform.IOS);
			}
		};
		dlg.setVisible(true);
	}

	private void buildApps(List<AppDefinition> apps,
			final java.util.EnumSet<AppPlatform> platforms,
			AppBuildType buildType)
	{
		AppWriter writer = mCore.getAppWriter();
		// Multiple-build mode is on when more than one app or more than one platform is built; for
		// example, one app for Android and iOS counts as multiple.
		writer.setMultipleBuilds(apps.size() > 1 || platforms.size() > 1);
		List<String> buildTargetNames = new ArrayList<>();
		for (AppDefinition app : apps)
		{
			if (platforms.contains(AppPlatform.ANDROID))
			{
				String platformName = getString(
					(buildType == AppBuildType.ANDROID_APP_BUNDLE)
						? "Build_Dialog_Target_Android_Bundle" : "Build_Dialog_Target_Android_APK");
				buildTargetNames.add(app.getProjectName() + " \u2014 " + platformName);
			}
			if (platforms.contains(AppPlatform.IOS))
			{
				buildTargetNames.add(app.getProjectName() + " \u2014 "
					+ getString("Build_Dialog_Target_iOS"));
			}
		}
		String dialogTitle = getString("Build_Multiple_Apps");
		// A single progress platform is given only when exactly one platform is built; with both
		// Android and iOS, null is passed. iOS always builds with DEFAULT, so its progress type is
		// forced to DEFAULT as well.
		AppPlatform progressPlatform = (platforms.size() == 1) ? platforms.iterator().next() : null;
		AppBuildType progressBuildType = (progressPlatform == AppPlatform.IOS)
			? AppBuildType.DEFAULT : buildType;
		BuildAppDialog dlg = new BuildAppDialog(getRootWindow(), getSettings(), dialogTitle, writer,
			progressPlatform, progressBuildType, buildTargetNames,
			callback -> {
				String buildDir = writer.createBuildDir();
				ScriptWriter s = writer.getScriptWriter();
				s.beginScript();
				s.add(s.hideCommands());
				s.add(s.setLocalVariable("MULTI_BUILD_STATUS", 0));

				// targetIndex must advance in the same order as buildTargetNames was filled
				// (Android then iOS for each app), so progress lines up with the listed target
				// names. appIndex counts every app even if no script was produced for it.
				int appIndex = 0;
				int targetIndex = 0;
				int generatedScriptCount = 0;
				for (AppDefinition app : apps)
				{
					// Cancellation is checked only between apps, so a target already being written
					// finishes first.
					if (callback.isCancelled())
					{
						return null;
					}
					if (platforms.contains(AppPlatform.ANDROID))
					{
						callback.beginBuildTarget(targetIndex);
						String scriptFilename = writer.writeFilesForAppBuild(app,
							AppPlatform.ANDROID, buildType, appIndex);
						if (StringUtils.isNotBlank(scriptFilename))
						{
							// Targets are numbered from 1 in the script, while beginBuildTarget
							// counts from 0; for example, the third target is reported as index 2
							// and called as target 3.
							addMultipleBuildScriptCall(s, scriptFilename, targetIndex + 1);
							generatedScriptCount++;
						}
						targetIndex++;
					}
					if (platforms.contains(AppPlatform.IOS))
					{
						callback.beginBuildTarget(targetIndex);
						String scriptFilename = writer.writeFilesForAppBuild(app,
							AppPlatform.IOS, AppBuildType.DEFAULT, appIndex);
						if (StringUtils.isNotBlank(scriptFilename))
						{
							addMultipleBuildScriptCall(s, scriptFilename, targetIndex + 1);
							generatedScriptCount++;
						}
						targetIndex++;
					}
					appIndex++;
				}
				// When no target produced a script, or the loop was left on cancel, null is
				// returned and no combined script is written.
				if (generatedScriptCount == 0)
				{
					return null;
				}
				s.add("");
				// The combined script exits with MULTI_BUILD_STATUS, which starts at 0 and is
				// passed to each per-target call, so the overall exit code reflects the calls made
				// above.
				s.add(s.exit(s.localVariableReference("MULTI_BUILD_STATUS")));
				s.endScript(true);

				String fullScriptName = FileUtils.fileSep(
					buildDir, s.getScriptFileName("buildapps"));
				s.writeToFile(fullScriptName);
				return fullScriptName;
			});
		dlg.filterMessages(getSettings().getBuildEnv().getFilteredBuildMessages());
		dlg.setVisible(true);
	}

}

package org.renvaren.app.builder.common;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.dialog.SettingsDialog;
import org.renvaren.app.builder.common.node.AppGroupNode;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.builder.common.panel.AppAndroidApkPanel;
import org.renvaren.app.builder.common.panel.AppAndroidPanel;
import org.renvaren.app.builder.common.panel.AppAndroidPermissionsPanel;
import org.renvaren.app.builder.common.panel.AppAndroidRegistrationPanel;
import org.renvaren.app.builder.common.panel.AppAndroidSigningPanel;
import org.renvaren.app.builder.common.panel.AppExpirySecurityPanel;
import org.renvaren.app.builder.common.panel.AppIosAssetPackagePanel;
import org.renvaren.app.builder.common.panel.AppIosIpaPanel;
import org.renvaren.app.builder.common.panel.AppIosPanel;
import org.renvaren.app.builder.common.panel.AppIosSigningPanel;
import org.renvaren.app.builder.common.panel.AppNamePackagePanel;
import org.renvaren.app.builder.common.panel.AppNamePanel;
import org.renvaren.app.builder.common.panel.AppPackagePanel;
import org.renvaren.app.builder.common.panel.AppProjectPanel;
import org.renvaren.app.builder.common.panel.AppSecurityPanel;
import org.renvaren.app.builder.common.panel.AppSummaryPanel;
import org.renvaren.app.builder.common.panel.DeepLinkingPanel;
import org.renvaren.app.builder.common.publish.PublishDetailsPanel;
import org.renvaren.app.builder.common.publish.PublishFeatureGraphicPanel;
import org.renvaren.app.builder.common.publish.PublishIconPanel;
import org.renvaren.app.builder.common.publish.PublishScreenshotsPanel;
import org.renvaren.app.builder.common.settings.BuildWarning;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.settings.SettingsWriter;
import org.renvaren.app.builder.common.utils.AppleAppStoreUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.GooglePlayUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class AppBuilderFrame extends JFrame implements
		AppChangeListener, AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback, AppWriterCallback, CommonGoToPageListener {
	private final Settings mSettings;
	private final AppBuilderCore mCore;
	private JScrollPane mLeftPane;

	protected AppNamePackagePanel mAppNamePackagePanel;
	protected AppAndroidPanel mAppAndroidPanel;
	protected AppIosPanel mAppIosPanel;
	protected AppExpirySecurityPanel mAppSecurityPanel;
	protected AppSummaryPanel mAppSummaryPanel;

	private SwingWorker<BuildWarnings, Void> mAppSummaryWarningsWorker;
	private SwingWorker<StorePublishStatus, Void> mAppSummaryPlayStoreWorker;

	// Adds a call to one target's build script and records its exit status in the multi-build status.
	private void addMultipleBuildScriptCall(ScriptWriter script, String scriptFilename, int targetNumber) {
		script.add("");
		script.addHeaderMessage("App Builder Target " + targetNumber);
		script.add(script.chdir(FileUtils.filePath(scriptFilename)));
		script.add(script.callCommandInCurrentDir(FileUtils.filenameWithoutPath(scriptFilename)));
		String targetStatusVariable = "BUILD_TARGET_STATUS";
		if (OsUtils.isWindows()) {
			// ERRORLEVEL must be captured right after the call, before another command resets it.
			script.add(script.setLocalVariable(targetStatusVariable, "%ERRORLEVEL%"));
			script.add("@echo App Builder Target Result: " + targetNumber + ":%" + targetStatusVariable + "%");
			script.add("if not \"%" + targetStatusVariable + "%\"==\"0\" set MULTI_BUILD_STATUS=1");
		} else {
			// $? must be captured right after the call, because the next command overwrites it.
			script.add(script.setLocalVariable(targetStatusVariable, "$?"));
			script.add("echo \"App Builder Target Result: " + targetNumber + ":${" + targetStatusVariable + "}\"");
			script.add("if [ \"${" + targetStatusVariable + "}\" != \"0\" ]; then MULTI_BUILD_STATUS=1; fi");
		}
	}

	@Override
	public void onSaveBeforePublish(AppDefinition app) {
		mCore.saveApp(app);
	}

	@Override
	public boolean onCheckBeforePublish(AppDefinition app, AppCheckerOptions options) {
		return mCore.isReadyToBuildApp(AppCheckerMode.PUBLISH, AppPlatform.ANDROID, app, options, true);
	}

	/**
	 * Moves to the page where the first matching warning can be fixed and returns true, or returns
	 * false if no listed warning is present. Checks run in the order written, so when several
	 * warnings are present the earliest branch wins; reordering them changes which page opens.
	 */
	protected boolean moveToPageOnBuildWarning(AppDefinition app, BuildWarnings warnings) {
		boolean moved = false;
		if (warnings.hasWarning(1)) {
			showAppPage(app, AppNamePanel.class.getName());
			selectAppSettingsNodeInTree(app);
			moved = true;
		} else if (warnings.hasWarning(2)) {
			showAppPage(app, AppPackagePanel.class.getName());
			selectAppSettingsNodeInTree(app);
			moved = true;
		} else if (warnings.hasWarning(68)) {
			showAboutPage(app);
			selectAboutNodeInTree(app);
			moved = true;
		} else if (warnings.hasWarning(12)) {
			showIconsPage(app, "Images_Android_App_Icon_Adaptive");
			selectIconsNodeInTree(app);
			moved = true;
		} else if (warnings.hasWarning(70)) {
			showAnalyticsPage(app);
			selectAnalyticsNodeInTree(app);
			moved = true;
		} else if (warnings.hasWarning(72)) {
			showAppPage(app, AppSecurityPanel.class.getName());
			selectAppSecurityNodeInTree(app);
			moved = true;
		} else if (warnings.hasWarning(90)) {
			showAppPage(app, DeepLinkingPanel.class.getName());
			selectAppSettingsNodeInTree(app);
			moved = true;
		} else if (warnings.hasWarning(71)) {
			showDatabasePage(app);
			moved = true;

		// Android App Warnings
		} else if ((warnings.hasWarning(4))
			|| (warnings.hasWarning(5))
			|| (warnings.hasWarning(6))
			|| (warnings.hasWarning(7))) {
			showAppPage(app, AppAndroidSigningPanel.class.getName());
			selectAppAndroidNodeInTree(app);
			moved = true;
		} else if ((warnings.hasWarning(20))
				|| (warnings.hasWarning(21))) {
			showAppPage(app, AppIosSigningPanel.class.getName());
			selectAppIosNodeInTree(app);
			moved = true;
		} else if ((warnings.hasWarning(3)) || (warnings.hasWarning(13))) {
			showAppPage(app, AppAndroidApkPanel.class.getName());
			selectAppAndroidNodeInTree(app);
			moved = true;
		} else if ((warnings.hasWarning(69))
				|| (warnings.hasWarning(91))
				|| (warnings.hasWarning(93))
				|| (warnings.hasWarning(96))) {
			showAppPage(app, AppIosIpaPanel.class.getName());
			selectAppIosNodeInTree(app);
			moved = true;
		} else if ((warnings.hasWarning(95))
				|| (warnings.hasWarning(94))) {
			// Warnings 94 and 95 open the IPA tab on macOS and the asset package tab elsewhere.
			if (OsUtils.isMac()) {
				showAppPage(app, AppIosIpaPanel.class.getName());
			} else {
				showAppPage(app, AppIosAssetPackagePanel.class.getName());
			}
			selectAppIosNodeInTree(app);
			moved = true;
		} else if ((warnings.hasWarning(8))
				|| (warnings.hasWarning(10))
				|| (warnings.hasWarning(101))) {
			showSettingsDialog("Settings_Code_Libraries");
			moved = true;
		} else if ((warnings.hasWarning(9))
				|| (warnings.hasWarning(11))) {
			showSettingsDialog("Settings_Android_SDK");
			moved = true;
		} else if (warnings.hasWarning(14)) {
			showSettingsDialog("Settings_Build_Folders");
			moved = true;
		} else if (warnings.hasWarning(65)) {
			showInterfacePage(app);
			moved = true;
		} else if ((warnings.hasWarning(80))
				|| (warnings.hasWarning(81))
				|| (warnings.hasWarning(82))) {
			showVideoPage(app);
			moved = true;
		} else if (warnings.hasWarning(84)) {
			showAudioPage(app);
			moved = true;
		} else if (warnings.hasWarning(50)) {
			showPublishPage(app, PublishDetailsPanel.class.getName());
			moved = true;
		} else if (warnings.hasWarning(51)) {
			showPublishPage(app, PublishIconPanel.class.getName());
			moved = true;
		} else if (warnings.hasWarning(52)) {
			showPublishPage(app, PublishFeatureGraphicPanel.class.getName());
			moved = true;
		} else if (warnings.hasWarning(53)) {
			showPublishPage(app, PublishScreenshotsPanel.class.getName());
			moved = true;
		} else if (warnings.hasWarning(106)) {
			showPwaPage(app, "SubDirectory");
			moved = true;
		}

		return moved;
	}

	protected void addAppsToTree() {
		AppBuilderTreeNode root = getTreeRoot();
		for (AppDefinition app : mCore.getApps()) {
			AppBuilderTreeNode parentNode = getAppParentNode(app);
			addAppToTree(app, parentNode);
		}
		getTreeModel().reload(root);
		updateToolbarButtons();
	}

	protected void addAppToTreeAndRefresh(AppDefinition app) {
		if (!getApps().contains(app)) {
			getApps().add(app);
		}
		AppBuilderTreeNode parentNode = getAppParentNode(app);
		addAppToTree(app, parentNode);
		getTreeModel().reload(getTreeRoot());
		saveSettings();
		updateToolbarButtons();
	}

	/**
	 * Apps with a project group go under that group's node only when grouping is enabled, which it
	 * is by default. A missing group node is created under the root on first use.
	 */
	private AppBuilderTreeNode getAppParentNode(AppDefinition app) {
		AppBuilderTreeNode parentNode = getTreeRoot();
		boolean viewAppsInGroups = mSettings.getBooleanPreference("view-apps-in-groups", true);
		if (app.hasProjectGroup() && viewAppsInGroups) {
			AppBuilderTreeNode groupNode = getAppGroupNode(app.getProjectGroup());
			if (groupNode == null) {
				// The group doesn't exist, so add the group node first.
				groupNode = addNodeToTree(parentNode, new AppGroupNode(app.getProjectGroup()));
			}
			parentNode = groupNode;
		}
		return parentNode;
	}

	/**
	 * The app's index is read before removal so the selection can move to the app that takes its
	 * place.
	 */
	protected void removeAppFromTree(AppBuilderTreeNode node, AppDefinition app) {
		int appIndex = getApps().indexOf(app);
		getApps().remove(app);
		// Only detach the node if it is still attached, because removeNodeFromParent needs a
		// parent.
		if (node != null && node.getParent() != null) {
			getTreeModel().removeNodeFromParent(node);
		}
		saveSettings();
		if (!getApps().isEmpty()) {
			// Select the next project in the list. If that's past the bottom project, select the last project.
			appIndex = (appIndex >= 0) ? Math.min(appIndex, getApps().size() - 1) : getApps().size() - 1;
			AppBuilderTreeNode appNode = getAppNode(getApps().get(appIndex));
			if (appNode != null) {
				selectNode(appNode);
			}
		} else {
			setCurrentApp(null);
			showWelcomePage();
		}
		// Empty groups are removed after the selection moves, so selection never points into a
		// group that has just been removed.
		removeEmptyAppGroupNodesFromTree();
		updateToolbarButtons();
	}

	protected AppBuilderTreeNode addNodeToTree(AppBuilderTreeNode parent, BaseNode node) {
		AppBuilderTreeNode newNode = new AppBuilderTreeNode(node);
		parent.add(newNode);
		return newNode;
	}

	/**
	 * Window bounds and the left pane width are copied into the settings before they are written,
	 * so the next start restores the layout.
	 */
	protected void saveSettings() {
		Rectangle pos = getSettings().getProgramWindowPosition();
		pos.width = getWidth();
		pos.height = getHeight();
		pos.x = getX();
		pos.y = getY();
		getSettings().setLeftPaneWidth(mLeftPane.getWidth());
		SettingsWriter writer = new SettingsWriter(getSettings());
		writer.setApps(getApps());
		writer.write();
	}

	protected void showSettingsDialog(String tabTitle) {
		// The language and themes are saved before the dialog opens, so after OK any change can be
		// detected and applied.
		String savedLanguage = getSettings().getTranslationMappings().getLanguage();
		String savedTheme = getSettings().getTheme();
		String savedDarkTheme = getSettings().getDarkTheme();
		SettingsDialog dlg = getSettings().getObjectBuilder().buildSettingsDialog(getRootWindow(), getSettings());
		dlg.moveToTabWithTitle(tabTitle);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			saveSettings();
			mCore.loadFontSettings();
			Runnable afterLanguageChange = () -> {
				onCheckThemeChanged(savedTheme, savedDarkTheme, getSettings().getTheme(), getSettings().getDarkTheme());
				if (getApps().isEmpty()) {
					initWelcomePanel();
				}
			};
			// The interface is only rebuilt when the language really changed. The theme check and
			// welcome panel refresh always run afterwards, either right away or after the rebuild.
			if (Objects.equals(savedLanguage, getSettings().getTranslationMappings().getLanguage())) {
				afterLanguageChange.run();
			} else {
				rebuildInterfaceOnLanguageChangeWithProgress(afterLanguageChange);
			}
		}
	}

	void showSettingsDialog() {
		showSettingsDialog(null);
	}

	void quitApp() {
		saveSettings();
		// Sending WINDOW_CLOSING goes through the frame's normal closing handling instead of
		// exiting directly.
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private boolean areAnyAppsModified() {
		boolean result = false;
		for (AppDefinition app : getApps()) {
			if (app.isModified()) {
				result = true;
				break;
			}
		}
		return result;
	}

	protected void showPage(BaseNode node, String pageId, String title) {
		AppDefinition app = (node != null) ? node.getAppDefinition() : null;
		showPage(app, pageId, title);
	}

	protected void showPage(AppBuilderTreeNode treeNode, String pageId) {
		if (treeNode != null) {
			BaseNode node = (BaseNode) treeNode.getUserObject();
			AppBuilderTreeNode parentTreeNode = (AppBuilderTreeNode) treeNode.getParent();
			String title;
			// Pages below an intermediate node, not directly below an app, get a "parent › child"
			// title.
			if (parentTreeNode != null && !(parentTreeNode.getUserObject() instanceof AppNode)) {
				title = treeNode.getParent().toString() + " \u203a " + treeNode.toString();
			} else {
				title = treeNode.toString();
			}
			showPage(node, pageId, title);
		}
	}

	protected void showPage(AppDefinition app, String pageId, String title) {
		setCurrentApp(app);
		showCard(pageId);
		updateTitle(title);
	}

	/**
	 * The summary is drawn right away with the app's data, then warnings and store status fill in
	 * later from background workers.
	 */
	protected void showAppSummaryPage(AppNode an) {
		showPage(an, "App_Summary", getString("App_Summary_Title"));
		AppDefinition app = getCurrentApp();
		mAppSummaryPanel.update(app);
		mAppSummaryPanel.updateBuildOutputFiles(mCore.getAppWriter().getExistingAppBuildOutputFilenames());
		loadAppSummaryWarnings(app);
		loadAppSummaryStorePublishStatus(app);
	}

	private void loadAppSummaryStorePublishStatus(final AppDefinition app) {
		// A new lookup replaces any one still running; cancelling it means its done() sees
		// isCancelled() and leaves the panel alone.
		if (mAppSummaryPlayStoreWorker != null) {
			mAppSummaryPlayStoreWorker.cancel(true);
		}
		// Reset the status shown before the lookup starts, so the previous app's store status is
		// not left visible while this one runs.
		mAppSummaryPanel.updateStorePublishStatus(false, null);
		mAppSummaryPlayStoreWorker = new SwingWorker<StorePublishStatus, Void>() {
			@Override
			protected StorePublishStatus doInBackground() {
				// Both store lookups run on the worker thread, off the event thread, so the
				// summary page stays responsive while they run.
				boolean playStorePublished = GooglePlayUtils.isPublishedOnPlayStore(app.getPackageName());
				String appStoreUrl = AppleAppStoreUtils.getAppStoreUrl(app.getIpaBundleId());
				return new StorePublishStatus(playStorePublished, appStoreUrl);
			}

			@Override
			protected void done() {
				try {
					// Only apply results if this worker is still the latest one and the summary
					// panel still shows the same app, so a late lookup for an earlier app never
					// overwrites the current status.
					if (!isCancelled() && mAppSummaryPlayStoreWorker == this
							&& mAppSummaryPanel.getAppDefinition() == app) {
						StorePublishStatus status = get();
						mAppSummaryPanel.updateStorePublishStatus(status.playStorePublished, status.appStoreUrl);
					}
				} catch (CancellationException e) {
				} catch (InterruptedException e) {
					// Restore the interrupt flag so callers further up can still see the
					// interruption.
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		};
		mAppSummaryPlayStoreWorker.execute();
	}

	private static class StorePublishStatus {
		private final boolean playStorePublished;
		private final String appStoreUrl;

		private StorePublishStatus(boolean playStorePublished, String appStoreUrl) {
			this.playStorePublished = playStorePublished;
			this.appStoreUrl = appStoreUrl;
		}
	}

	private void loadAppSummaryWarnings(final AppDefinition app) {
		// As with the store lookup, any warnings check still running is replaced by the new one.
		if (mAppSummaryWarningsWorker != null) {
			mAppSummaryWarningsWorker.cancel(true);
		}
		mAppSummaryWarningsWorker = new SwingWorker<BuildWarnings, Void>() {
			@Override
			protected BuildWarnings doInBackground() {
				return getBuildWarnings(app);
			}

			@Override
			protected void done() {
				try {
					// Only apply results if this worker is still the latest one and the summary
					// panel still shows the same app; a slower earlier run could otherwise
					// overwrite the warnings for a different app.
					if (!isCancelled() && mAppSummaryWarningsWorker == this && mAppSummaryPanel.getAppDefinition() == app) {
						mAppSummaryPanel.update(app, get());
					}
				} catch (CancellationException e) {
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		};
		mAppSummaryWarningsWorker.execute();
	}

	protected void configureAppSummaryPanel(AppSummaryPanel panel) {
		panel.setNavigationListener(new AppSummaryPanel.NavigationListener() {
			@Override
			public void showAnalyticsPage(AppDefinition app) {
				AppBuilderFrame.this.showAnalyticsPage(app);
				AppBuilderFrame.this.selectAnalyticsNodeInTree(app);
			}

			@Override
			public void showApkPage(AppDefinition app) {
				AppBuilderFrame.this.showAppPage(app, AppAndroidApkPanel.class.getName());
				AppBuilderFrame.this.selectAppAndroidNodeInTree(app);
			}

			@Override
			public void showEngagementPage(AppDefinition app, String pageId) {
				AppBuilderFrame.this.showSummaryEngagementPage(app, pageId);
			}

			@Override
			public void showFontsPage(AppDefinition app, String tabTitleId) {
				AppBuilderFrame.this.showSummaryFontsPage(app, tabTitleId);
			}

			@Override
			public void showInterfaceLanguagesPage(AppDefinition app) {
				AppBuilderFrame.this.showSummaryInterfaceLanguagesPage(app);
			}

			@Override
			public void showWarningPage(AppDefinition app, BuildWarning warning) {
				// A single warning is wrapped in a set so it uses the same page routing as a full
				// build check.
				BuildWarnings warnings = new BuildWarnings();
				warnings.add(warning.getId(), warning.getMessage());
				AppBuilderFrame.this.moveToPageOnBuildWarning(app, warnings);
			}

			@Override
			public void showIconsPage(AppDefinition app) {
				AppBuilderFrame.this.showIconsPage(app, null);
				AppBuilderFrame.this.selectIconsNodeInTree(app);
			}
		});
	}

	/**
	 * Warnings are always checked in BUILD mode for Android. A null app gives an empty set.
	 */
	private BuildWarnings getBuildWarnings(AppDefinition app) {
		BuildWarnings warnings = new BuildWarnings();
		if (app != null) {
			AppChecker checker = mCore.getAppChecker();
			checker.setAppDefinition(app);
			checker.setMode(AppCheckerMode.BUILD);
			checker.buildActionsRequiredList(AppPlatform.ANDROID, warnings);
		}
		return warnings;
	}

	/**
	 * An unknown or null class name falls back to the name/package page, so moveToTab is skipped
	 * only for blank names.
	 */
	protected void showAppPage(AppDefinition app, String panelClassName) {
		if (isNamePackageAppPanel(panelClassName)) {
			showAppNamePackagePage(app, panelClassName);
		} else if (isAndroidAppPanel(panelClassName)) {
			showAppAndroidPage(app, panelClassName);
		} else if (isIosAppPanel(panelClassName)) {
			showAppIosPage(app, panelClassName);
		} else if (isSecurityAppPanel(panelClassName)) {
			showAppSecurityPage(app, panelClassName);
		} else {
			// Defaulting to the App Name / Package page
			showAppNamePackagePage(app, panelClassName);
		}
	}

	protected void showAppNamePackagePage(AppDefinition app, String panelClassName) {
		showPage(app, "App_Name_Package", getAppPageTitle(getString("App_Name_Package")));
		mAppNamePackagePanel.setAppChangeListener(this);
		mAppNamePackagePanel.update(getCurrentApp());
		if (StringUtils.isNotBlank(panelClassName)) {
			mAppNamePackagePanel.moveToTab(panelClassName);
		}
	}

	protected void showAppAndroidPage(AppDefinition app, String panelClassName) {
		showPage(app, "App_Android", getAppPageTitle("Android"));
		mAppAndroidPanel.update(getCurrentApp());
		if (StringUtils.isNotBlank(panelClassName)) {
			mAppAndroidPanel.moveToTab(panelClassName);
		}
	}

	protected void showAppIosPage(AppDefinition app, String panelClassName) {
		showPage(app, "App_iOS", getAppPageTitle("iOS"));
		mAppIosPanel.update(getCurrentApp());
		if (StringUtils.isNotBlank(panelClassName)) {
			mAppIosPanel.moveToTab(panelClassName);
		}
	}

	protected void showAppSecurityPage(AppDefinition app, String panelClassName) {
		showPage(app, "App_Security", getAppPageTitle(getString("App_Security")));
		mAppSecurityPanel.update(getCurrentApp());
		if (StringUtils.isNotBlank(panelClassName)) {
			mAppSecurityPanel.moveToTab(panelClassName);
		}
	}

	protected String getAppPageTitle(String title) {
		return getString("App") + " \u203a " + title;
	}

	private boolean isNamePackageAppPanel(String panelClassName) {
		return AppNamePanel.class.getName().equals(panelClassName)
				|| AppPackagePanel.class.getName().equals(panelClassName)
				|| AppProjectPanel.class.getName().equals(panelClassName);
	}

	private boolean isAndroidAppPanel(String panelClassName) {
		return AppAndroidApkPanel.class.getName().equals(panelClassName)
				|| AppAndroidSigningPanel.class.getName().equals(panelClassName)
				|| AppAndroidRegistrationPanel.class.getName().equals(panelClassName)
				|| AppAndroidPermissionsPanel.class.getName().equals(panelClassName);
	}

}

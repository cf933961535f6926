package org.renvaren.app.builder.common;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.dialog.EncryptTextDialog;
import org.renvaren.app.builder.common.dialog.androidsdk.AndroidSdkInstallWizard;
import org.renvaren.app.builder.common.dialog.androidsdk.AndroidSdkStatusHelper;
import org.renvaren.app.builder.common.dialog.jdk.JdkInstallWizard;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class AppBuilderFrame extends JFrame implements AppChangeListener,
    AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback, AppWriterCallback,
    CommonGoToPageListener {

  private final AppBuilderCore mCore;

  private JMenu mniTools;

  // Shared Actions
  private Action mActionNewApp;
  private Action mActionCloseApp;
  private Action mActionSaveCurrentApp;
  private Action mActionSaveAllApps;
  private Action mActionReloadApp;
  private Action mActionCopyApp;
  private Action mActionViewProjectFolder;
  private Action mActionOpenApkOutputFolder;
  private Action mActionOpenIpaOutputFolder;
  private Action mActionOpenSimOutputFolder;
  private Action mActionOpenPwaOutputFolder;
  private Action mActionExit;
  private Action mActionBuildAndroidApk;
  private Action mActionBuildAndroidBundle;
  private Action mActionBuildAndroidAssets;
  private Action mActionBuildPWAApp;
  private Action mActionBuildPWAData;
  private Action mActionBuildPWAPreview;
  private Action mActionBuildiOSApp;
  private Action mActionBuildiOSAssetPackage;
  private Action mActionBuildMultipleApps;
  private Action mActionInstallLatestApk;
  private Action mActionExportDataSafety;
  private Action mActionShowFinder;
  private Action mActionShowSupportDataCollector;

  /**
   * Returns a language name written in its own script for the supported interface languages, and
   * an empty string for a blank or unlisted code.
   */
  private String getSampleTextForInterfaceLanguage() {
    String langCode = getSettings().getInterfaceLanguage();
    String result = "";
    if (StringUtils.isNotBlank(langCode)) {
      switch (langCode) {
        case "ru" -> result = "Русский";
        case "th" -> result = "ไทย";
        case "zh-CN" -> result = "中文";
        default -> { /* do nothing */ }
      }
    }
    return result;
  }

  /**
   * Routes the macOS application-menu About, Preferences and Quit commands to the same handlers
   * the menus use elsewhere. Only call this where Desktop supports these handlers.
   */
  public void setupMac() {
    Desktop desktop = Desktop.getDesktop();
    desktop.setAboutHandler(e -> { displayAboutBox(); });
    desktop.setPreferencesHandler(e -> { showSettingsDialog(); });
    desktop.setQuitHandler((e, r) -> { quitApp(); });
  }

  /**
   * Must run before buildMenu(), since the menu items are created from these actions; a null
   * action would give an item without a handler.
   */
  private void initSharedActions() {
    mActionNewApp                   = createAction(() -> newApp(""));
    mActionCloseApp                 = createAction(this::closeApp);
    mActionSaveCurrentApp           = createAction(this::saveCurrentApp);
    mActionSaveAllApps              = createAction(this::saveAllApps);
    mActionReloadApp                = createAction(this::reloadApp);
    mActionCopyApp                  = createAction(this::copyApp);
    mActionViewProjectFolder        = createAction(this::viewAppProjectFolder);
    mActionOpenApkOutputFolder      = createAction(this::openApkOutputFolder);
    mActionOpenIpaOutputFolder      = createAction(this::openIpaOutputFolder);
    mActionOpenSimOutputFolder      = createAction(this::openSimOutputFolder);
    mActionOpenPwaOutputFolder      = createAction(this::openPwaOutputFolder);
    mActionExit                     = createAction(this::quitApp);
    mActionBuildAndroidApk          = createAction(() -> buildAndroidApp(AppBuildType.ANDROID_APK));
    mActionBuildAndroidBundle       = createAction(() -> buildAndroidApp(AppBuildType.ANDROID_APP_BUNDLE));
    mActionBuildAndroidAssets       = createAction(() -> buildAndroidApp(AppBuildType.ANDROID_APP_ASSETS));
    mActionBuildPWAApp              = createAction(this::buildPWAApp);
    mActionBuildPWAData             = createAction(this::buildPWAData);
    mActionBuildPWAPreview          = createAction(this::buildPWAPreview);
    mActionBuildiOSApp              = createAction(this::buildiOSApp);
    mActionBuildiOSAssetPackage     = createAction(this::buildiOSAppAssetPackage);
    mActionBuildMultipleApps        = createAction(this::buildMultipleApps);
    mActionInstallLatestApk         = createAction(this::installLatestApk);
    mActionExportDataSafety         = createAction(this::exportDataSafety);
    mActionShowFinder               = createAction(this::showFinderDialog);
    mActionShowSupportDataCollector = createAction(this::showSupportDataCollector);

    // Now disable/enable shared actions...
    updateAppActionStates();
  }

  // Helper method to create an AbstractAction from a handler
  private Action createAction(Runnable handler) {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        handler.run();
      }
    };
  }

  /**
   * The text is set after construction because the actions carry no name of their own.
   */
  private JMenuItem createMenuItem(Action action, String text) {
    JMenuItem menuItem = new JMenuItem(action);
    menuItem.setText(text);
    return menuItem;
  }

  // Support methods

  private JButton createToolbarButton(Action action, String text, String name) {
      JButton button = new JButton(action);
      button.setText(text);
      button.setName(name);
      return button;
  }

  // Menu Builders...

  protected void buildMenu() {
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    buildFileMenu(menuBar);
    buildBuildMenu(menuBar);
    buildToolsMenu(menuBar);

    JMenu mniHelp = new JMenu(getString("Menu_Help"));
    mniHelp.setMnemonic('H');
    menuBar.add(mniHelp);

    JMenuItem mniHelpFinder = createMenuItem(mActionShowFinder,
                                             getString("Menu_Help_Finder"));
    mniHelpFinder.setMnemonic('F');
    mniHelpFinder.setAccelerator(
      KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx())
    );
    mniHelp.add(mniHelpFinder);
    mniHelp.addSeparator();

    addHelpMenuItems(mniHelp);

    mniHelp.addSeparator();
    // The Help entry for sending data to support appears only when settings report this key; the
    // menu is fixed at build time, so changing the key needs a rebuild of the menu.
    if (getSettings().hasKey("789A-5678-1234-5678")) {
      JMenuItem mniHelpDataCollector = createMenuItem(mActionShowSupportDataCollector,
                                                      getString("Menu_Help_Send_Data_To_Support"));
      mniHelpDataCollector.setMnemonic('D');
      mniHelp.add(mniHelpDataCollector);
    }
    addLinkToMenu(mniHelp, getString("Help_Community_Website"), getCommunitySiteUrl());
    addLinkToMenu(mniHelp, getString("Help_Customer_Support_Agent_Website"), getCustomerSupportAgentUrl());

    // On macOS the About item comes from the application menu via setupMac(), so it is added here
    // only on other systems.
    if (!OsUtils.isMac()) {
      // Avoids a leading separator when the menu has no items before it.
      if (mniHelp.getItemCount() > 0) {
        mniHelp.addSeparator();
      }
      JMenuItem mniHelpAbout = new JMenuItem(getString("Menu_Help_About"));
      mniHelpAbout.setMnemonic('A');
      mniHelp.add(mniHelpAbout);
      mniHelpAbout.addActionListener(e -> displayAboutBox());
    }
  }

  /**
   * Adds entries to the Tools menu, so buildToolsMenu() must have run first or mniTools is null.
   * These labels are not localized.
   */
  protected void addExperimentalMenuItems() {
    mniTools.addSeparator();
    JMenuItem mniToolsAddTranslations = new JMenuItem("Add Translations...");
    mniTools.add(mniToolsAddTranslations);
    mniToolsAddTranslations.addActionListener(e -> addInterfaceTranslations());

    JMenuItem mniToolsEncryptText = new JMenuItem("Encrypt Text...");
    mniTools.add(mniToolsEncryptText);
    mniToolsEncryptText.addActionListener(e -> encryptText());
  }

  private void encryptText() {
    EncryptTextDialog dlg = new EncryptTextDialog(getRootWindow(), getSettings());
    dlg.setVisible(true);

  }

  protected JMenu buildFileMenu(JMenuBar menuBar) {
    JMenu mniFile = new JMenu(getString("Menu_File"));
    mniFile.setName("fileMenu");
    mniFile.setMnemonic('F');
    menuBar.add(mniFile);

    JMenuItem mniFileNew = createMenuItem(mActionNewApp, getString("Menu_File_New"));
    mniFileNew.setName("fileNewAppMenuItem");
    mniFileNew.setMnemonic('N');
    mniFileNew.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    mniFile.add(mniFileNew);

    JMenuItem mniFileOpen = new JMenuItem(getString("Menu_File_Open"));
    mniFileOpen.setName("fileOpenAppMenuItem");
    mniFileOpen.setMnemonic('O');
    mniFile.add(mniFileOpen);
    mniFileOpen.addActionListener(e -> openApp());

    JMenuItem mniFileOpenMultiple = new JMenuItem(getString("Menu_File_Open_Multiple"));
    mniFileOpenMultiple.setName("fileOpenMultipleAppsMenuItem");
    mniFile.add(mniFileOpenMultiple);
    mniFileOpenMultiple.addActionListener(e -> openMultipleApps());

    JMenuItem mniFileOpenScriptoria = new JMenuItem(getString("Menu_File_Open_From_Scriptoria"));
    mniFileOpenScriptoria.setName("fileOpenAppFromScriptoriaMenuItem");
    mniFile.add(mniFileOpenScriptoria);
    mniFileOpenScriptoria.addActionListener(e -> openAppFromScriptoria());

    JMenuItem mniFileClose = createMenuItem(mActionCloseApp, getString("Menu_File_Close"));
    mniFileClose.setName("fileCloseAppMenuItem");
    mniFileClose.setMnemonic('C');
    mniFile.add(mniFileClose);
    mniFile.addSeparator();

    JMenuItem mniFileSave = createMenuItem(mActionSaveCurrentApp, getString("Menu_File_Save"));
    mniFileSave.setName("fileSaveMenuItem");
    mniFile.add(mniFileSave);
    mniFileSave.setMnemonic('S');
    mniFileSave.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

    JMenuItem mniFileSaveAll = createMenuItem(mActionSaveAllApps, getString("Menu_File_Save_All"));
    mniFileSaveAll.setName("fileSaveAllMenuItem");
    mniFileSaveAll.setMnemonic('A');
    mniFile.add(mniFileSaveAll);
    mniFile.addSeparator();

    JMenuItem mniFileReload = createMenuItem(mActionReloadApp, getString("Menu_File_Reload"));
    mniFileReload.setName("fileReloadMenuItem");
    mniFile.add(mniFileReload);
    mniFile.addSeparator();

    JMenuItem mniFileCopy = createMenuItem(mActionCopyApp, getString("Menu_File_Copy"));
    mniFileCopy.setName("fileCopyAppMenuItem");
    mniFile.add(mniFileCopy);
    mniFile.addSeparator();

    JMenuItem mniFileViewProjectFolder =
        createMenuItem(mActionViewProjectFolder, getString("Menu_File_View_Project_Folder"));
    mniFileViewProjectFolder.setMnemonic('P');
    mniFile.add(mniFileViewProjectFolder);

    JMenuItem mniFileOpenApkFolder =
        createMenuItem(mActionOpenApkOutputFolder, getString("Menu_File_View_Apk_Output_Folder"));
    mniFileOpenApkFolder.setMnemonic('V');
    mniFile.add(mniFileOpenApkFolder);

    JMenuItem mniFileOpenIpaFolder =
        createMenuItem(mActionOpenIpaOutputFolder, getString("Menu_File_View_Ipa_Output_Folder"));
    mniFile.add(mniFileOpenIpaFolder);

    // The simulator output folder is offered only on macOS when the core has both an iOS app and a
    // simulator.
    if (OsUtils.isMac() && mCore.hasiOSApp() && mCore.hasSimulator()) {
      JMenuItem mniFileOpenSimFolder = createMenuItem(mActionOpenSimOutputFolder,
                                                      getString("Menu_File_View_Sim_Output_Folder"));
      mniFile.add(mniFileOpenSimFolder);
    }

    // PWA output is offered only for the sab and dab builders; the Build menu uses the same test.
    if (getSettings().isSab() || getSettings().isDab()) {
      JMenuItem mniFileOpenPwaFolder =
          createMenuItem(mActionOpenPwaOutputFolder, getString("Menu_File_View_Pwa_Output_Folder"));
      mniFile.add(mniFileOpenPwaFolder);
    }

    // On macOS quitting goes through the application menu's Quit handler, so no Exit item is
    // added.
    if (!OsUtils.isMac()) {
      mniFile.addSeparator();
      JMenuItem mniFileExit = createMenuItem(mActionExit, getString("Menu_File_Exit"));
      mniFileExit.setName("fileExitMenuItem");
      mniFileExit.setMnemonic('X');
      mniFile.add(mniFileExit);
    }

    return mniFile;
  }

  private void buildBuildMenu(JMenuBar menuBar) {
    // Build Menu
    JMenu mniBuild = new JMenu(getString("Menu_Build"));
    mniBuild.setName("buildMenu");
    mniBuild.setMnemonic('B');
    menuBar.add(mniBuild);

    JMenuItem mniBuildAndroidApk =
        createMenuItem(mActionBuildAndroidApk, getString("Menu_Build_Android_App_Apk"));
    mniBuild.add(mniBuildAndroidApk);

    JMenuItem mniBuildAndroidBundle =
        createMenuItem(mActionBuildAndroidBundle, getString("Menu_Build_Android_App_Bundle"));
    mniBuild.add(mniBuildAndroidBundle);

    // Android asset builds are listed only when settings report this key.
    if (getSettings().hasKey("A4E9-93BB-17AE-08FE")) {
      JMenuItem mniBuildAndroidAppAssets =
          createMenuItem(mActionBuildAndroidAssets, getString("Menu_Build_Android_App_Assets"));
      mniBuild.add(mniBuildAndroidAppAssets);
    }

    if (getSettings().isSab() || getSettings().isDab()) {
      mniBuild.addSeparator();
      JMenu mniBuildWebApp = new JMenu(getString("Menu_Build_PWA"));
      addBuildWebAppMenuItems(mniBuildWebApp);
      mniBuild.add(mniBuildWebApp);
    }

    // This separator is added even when neither iOS item follows, which can leave two separators
    // in a row.
    mniBuild.addSeparator();
    if (OsUtils.isMac() && mCore.hasiOSApp()) {
      JMenuItem mniBuildiOSApp = createMenuItem(mActionBuildiOSApp, getString("Menu_Build_iOS_App"));
      mniBuild.add(mniBuildiOSApp);
    }
    // The iOS asset package is offered on any system, but a full iOS app build only on macOS.
    if (mCore.hasiOSApp()) {
      JMenuItem mniBuildiOSAssetPackage =
          createMenuItem(mActionBuildiOSAssetPackage, getString("Menu_Build_iOS_Asset_Package"));
      mniBuild.add(mniBuildiOSAssetPackage);
    }

    mniBuild.addSeparator();
    JMenuItem mniBuildMultiple = createMenuItem(mActionBuildMultipleApps, getString("Menu_Build_Multiple_Apps"));
    mniBuild.add(mniBuildMultiple);

    mniBuild.addSeparator();
    JMenuItem mniInstallLatestApk = createMenuItem(mActionInstallLatestApk, getString("Menu_Build_Install_Latest_Apk"));
    mniBuild.add(mniInstallLatestApk);

    mniBuild.addSeparator();
    JMenuItem mniDataSafety = createMenuItem(mActionExportDataSafety, getString("Menu_Build_Data_Safety"));
    mniBuild.add(mniDataSafety);
  }

  /**
   * Does nothing when no app is open. On success it opens the folder the core wrote to; otherwise
   * it shows a warning.
   */
  private void exportDataSafety() {
    AppDefinition app = getCurrentApp();
    if (app == null) {
      return;
    }
    AppBuilderCore.ExportDataSafetyResult result = mCore.exportDataSafety(app);
    if (result.success) {
      openOutputFolder(result.folder);
    } else {
      String msg = getString("Message_Error_Saving_Data_Safety_File");
      JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * The builder flags are checked in a fixed order, so the first one set wins; the result is an
   * empty string when none is set.
   */
  private String getBuilderName() {
    String target = "";
    if (getSettings().isSab()) {
      target = "sab";
    } else if (getSettings().isRab()) {
      target = "rab";
    } else if (getSettings().isDab()) {
      target = "dab";
    } else if (getSettings().isKab()) {
      target = "kab";
    }
    return target;
  }

  protected JMenu buildToolsMenu(JMenuBar menuBar) {
    mniTools = new JMenu(getString("Menu_Tools"));
    mniTools.setMnemonic('T');
    menuBar.add(mniTools);

    String progDir = getSettings().getDefaultAppBuilderDir();
    // Settings is left out only when running as a macOS bundle, where the application menu's
    // Preferences handler from setupMac() serves instead.
    if (!OsUtils.isMac() || !OsUtils.isMacBundle(progDir)) {
      JMenuItem mniToolsSettings = new JMenuItem(getString("Menu_Tools_Settings"));
      mniToolsSettings.setMnemonic('S');
      mniTools.add(mniToolsSettings);
      mniToolsSettings.addActionListener(e -> showSettingsDialog());
      mniTools.addSeparator();
    }

    JMenuItem mniToolsKeyStore = new JMenuItem(getString("Menu_Tools_Create_New_KeyStore"));
    mniToolsKeyStore.setMnemonic('K');
    mniTools.add(mniToolsKeyStore);
    mniToolsKeyStore.addActionListener(e -> newKeyStore());
    mniTools.addSeparator();

    JMenuItem mniToolsInstallJdk = new JMenuItem(getString("Menu_Tools_Install_JDK"));
    mniToolsInstallJdk.setMnemonic('J');
    mniTools.add(mniToolsInstallJdk);
    mniToolsInstallJdk.addActionListener(e -> installJdk());
    mniTools.addSeparator();

    JMenuItem mniToolsInstallAndroidSdk = new JMenuItem(getString("Menu_Tools_Install_Android_SDK"));
    mniToolsInstallAndroidSdk.setMnemonic('A');
    mniTools.add(mniToolsInstallAndroidSdk);
    mniToolsInstallAndroidSdk.addActionListener(e -> installAndroidSdk(false));

    JMenuItem mniToolsCheckAndroidSdk = new JMenuItem(getString("Menu_Tools_Check_Android_SDK"));
    mniToolsCheckAndroidSdk.setMnemonic('C');
    mniTools.add(mniToolsCheckAndroidSdk);
    mniToolsCheckAndroidSdk.addActionListener(e -> checkAndroidSdk());

    JMenuItem mniViewLogcat = new JMenuItem(getString("Menu_Tools_View_Logcat"));
    mniViewLogcat.setMnemonic('G');
    mniTools.add(mniViewLogcat);
    mniViewLogcat.addActionListener(e -> viewLogcat());

    mniTools.addSeparator();

    JMenuItem mniViewLogs = new JMenuItem(getString("Menu_Tools_View_Logs"));
    mniViewLogs.setMnemonic('L');
    mniTools.add(mniViewLogs);
    mniViewLogs.addActionListener(e -> viewLogs());

    // Command-line install is macOS only, since it relies on osascript and /usr/local/bin.
    if (OsUtils.isMac()) {
      String builderName = getBuilderName();
      String installCliEntry = StringUtils.format(getString("Menu_Tools_Install_Command_Line"), builderName);
      mniTools.addSeparator();
      JMenuItem mniToolsInstallCommandLine = new JMenuItem(installCliEntry);
      mniToolsInstallCommandLine.setMnemonic('I');
      mniTools.add(mniToolsInstallCommandLine);
      mniToolsInstallCommandLine.addActionListener(e -> addCommandLineStart());
    }

    return mniTools;
  }

  protected JMenu getToolsMenu() {
    return mniTools;
  }

  /**
   * The chosen JDK folder is saved only when the wizard succeeds; with no apps open, the welcome
   * panel is rebuilt so it shows the new environment.
   */
  private void installJdk() {
    JdkInstallWizard wiz = new JdkInstallWizard(getRootWindow(), getSettings());
    wiz.setVisible(true);
    if (wiz.isSuccessful()) {
      String jdkFolder = wiz.getJdkFolder();
      getSettings().getBuildEnv().setFolder("jdk", jdkFolder);
      if (getApps().isEmpty()) {
        initWelcomePanel();
      }
    }
  }

  /**
   * forceDownload is passed through to the wizard; the menu entry always uses false.
   */
  private void installAndroidSdk(boolean forceDownload) {
    AndroidSdkInstallWizard wiz = new AndroidSdkInstallWizard(getRootWindow(), getSettings(), forceDownload);
    wiz.setVisible(true);
    if (wiz.isSuccessful()) {
      String sdkFolder = wiz.getAndroidSdkFolder();
      getSettings().getBuildEnv().setFolder("android.sdk", sdkFolder);
      if (getApps().isEmpty()) {
        initWelcomePanel();
      }
    }
  }

  private void checkAndroidSdk() {
    String sdkDir = getSettings().getBuildEnv().getFolder("android.sdk");

    // When the SDK folder setting is unset or points nowhere, the user is offered an install
    // instead of a status check.
    if (FileUtils.directoryExists(sdkDir)) {
      AndroidSdkStatusHelper helper = new AndroidSdkStatusHelper(getSettings(), sdkDir);
      helper.checkAndroidSdkInstallation(this);

    } else {
      // no Android SDK installed, yet
      String message = getString("Message_Android_SDK_Not_Found_Install_Now");
      int result = JOptionPane.showConfirmDialog(this, message, getSettings().getProgramName(), JOptionPane.YES_NO_OPTION);
      if (result == JOptionPane.YES_OPTION) {
	installAndroidSdk(false);
      }
    }
  }


  // This method uses the jar location (or target/classes in dev mode)
  private File getContentsDir() throws Exception {
    URI uri = getClass()
        .getProtectionDomain()
        .getCodeSource()
        .getLocation()
        .toURI();
    File path = new File(uri);

    // If running from jar, use parent
    if (path.isFile()) {
      path = path.getParentFile();
    }

    // Walk up until we find "Contents"
    while (path != null && !path.getName().equals("Contents")) {
      path = path.getParentFile();
    }

    // Reached the filesystem root with no match, e.g. when run outside a bundle.
    if (path == null) {
      throw new IllegalStateException("Could not locate app Contents directory");
    }

    return path;
  }

  /**
   * Resolves a file under Contents/Resources and fails if it is absent, so a link is never made to
   * a missing target.
   */
  private String getCliPath(String cliName) throws Exception {
    File contentsDir = getContentsDir();
    File cli = new File(contentsDir, "Resources/" + cliName);

    if (!cli.exists()) {
      throw new IllegalStateException("CLI not found at: " + cli.getAbsolutePath());
    }

    return cli.getAbsolutePath();
  }

  private void addCommandLineStart() {
    try {
      String cliPath = getCliPath("run-app-builder");
      // The link name follows getBuilderName(); if no builder flag is set that name is empty and
      // the target becomes the bare directory /usr/local/bin/.
      String target = String.format("/usr/local/bin/%s", getBuilderName());

      // The paths are wrapped in single quotes because the whole command is embedded inside an
      // AppleScript string delimited by double quotes; a double quote here would end that string
      // early. A path that itself contains a single quote would still break the shell quoting.
      String command = String.format("ln -sf '%s' '%s'", cliPath, target);

      // VERY IMPORTANT: use single quotes only
      String script = "do shell script \"" + command + "\" with administrator privileges";

      // Each argument goes to osascript as-is, with no shell in between, so only the AppleScript
      // and shell quoting above matter.
      ProcessBuilder pb = new ProcessBuilder("osascript", "-e", script);
      // stderr is merged into stdout so a single stream carries all output. That output is never
      // read, which is acceptable only while osascript prints little.
      pb.redirectErrorStream(true);

      Process process = pb.start();
      // Blocks the calling thread, normally the Swing event thread, until the user answers the
      // password prompt and the link is made; the UI is frozen meanwhile.
      int exitCode = process.waitFor();

      // Only the exit code decides success; a cancelled password prompt gives a non-zero code and
      // lands in the failure branch. Neither outcome is shown to the user, only printed to stdout.
      if (exitCode == 0) {
        System.out.println("CLI installed successfully.");
      } else {
        System.out.println("CLI install failed.");
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void addHelpMenuItems(JMenu mniHelp) {
        /* Do nothing... */
  }

}

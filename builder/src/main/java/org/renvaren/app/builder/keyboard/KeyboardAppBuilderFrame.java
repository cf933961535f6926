/*
 * Provides the desktop Swing window for building keyboard apps, extending the shared builder frame
 * with keyboard-specific pages, tree nodes and build-warning routing. `launchDabWindow` creates
 * the settings, core and frame on the event thread, links the core back to the frame, then
 * initialises the interface and shows it. `initPanelPages` creates every panel once and registers
 * each under a string key. After that, tree selection changes are routed through
 * `updateRightPanelOnTreeNodeSelectionChange` to `show` methods, which display a page by that key
 * and refresh its panel with the current app. The panel fields are shared between page creation
 * and these `show` methods, so pages must be initialised before any node can be selected.
 */
package org.renvaren.app.builder.keyboard;

import java.awt.EventQueue;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.AppBuilderFrame;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.FontChangeListener;
import org.renvaren.app.builder.common.components.KeyboardChangeListener;
import org.renvaren.app.builder.common.node.AnalyticsNode;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.node.AppearanceNode;
import org.renvaren.app.builder.common.node.ColorsNode;
import org.renvaren.app.builder.common.node.DataAnalyticsNode;
import org.renvaren.app.builder.common.node.FontsNode;
import org.renvaren.app.builder.common.node.GraphicsNode;
import org.renvaren.app.builder.common.node.IconsNode;
import org.renvaren.app.builder.common.node.IllustrationsNode;
import org.renvaren.app.builder.common.node.InterfaceNode;
import org.renvaren.app.builder.common.node.MediaNode;
import org.renvaren.app.builder.common.node.NavigationDrawerNode;
import org.renvaren.app.builder.common.node.NavigationNode;
import org.renvaren.app.builder.common.node.PublishingAppStoreNode;
import org.renvaren.app.builder.common.node.PublishingNode;
import org.renvaren.app.builder.common.node.StylesNode;
import org.renvaren.app.builder.common.panel.AnalyticsPanel;
import org.renvaren.app.builder.common.panel.AppSummaryPanel;
import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.panel.FirebasePanel;
import org.renvaren.app.builder.common.panel.GraphicsPanel;
import org.renvaren.app.builder.common.panel.IconsPanel;
import org.renvaren.app.builder.common.panel.IllustrationsPanel;
import org.renvaren.app.builder.common.publish.PublishingAppStorePanel;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.keyboard.dialog.NewAppDialog;
import org.renvaren.app.builder.keyboard.node.KeyboardsNode;
import org.renvaren.app.builder.keyboard.node.ScreensNode;
import org.renvaren.app.builder.keyboard.panel.AboutPanel;
import org.renvaren.app.builder.keyboard.panel.ColorsPanel;
import org.renvaren.app.builder.keyboard.panel.FontsPanel;
import org.renvaren.app.builder.keyboard.panel.KabInterfacePanel;
import org.renvaren.app.builder.keyboard.panel.KabNavigationDrawerPanel;
import org.renvaren.app.builder.keyboard.panel.KabStylesPanel;
import org.renvaren.app.builder.keyboard.panel.KeyboardsPanel;
import org.renvaren.app.builder.keyboard.panel.ScreensPanel;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.builder.keyboard.writer.KeyboardScreensPreview;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * Specialises the shared builder frame for keyboard apps and also acts as a font and keyboard
 * change listener. The fonts panel reports font changes back here because the frame registers
 * itself with that panel each time the fonts page is shown.
 */
public class KeyboardAppBuilderFrame extends AppBuilderFrame
    implements FontChangeListener, KeyboardChangeListener {

  /**
   * The keyboard-specific panels are null until `initPanelPages` runs, and the `show` methods
   * dereference them without checks.
   */
  private ColorsPanel mColorsPanel;
  /**
   * Held as the keyboard-specific core so that `newApp` can call `saveNewApp` on it.
   */
  private final KeyboardAppBuilderCore mCore;
  private FontsPanel mFontsPanel;
  private KabStylesPanel mStylesPanel;
  private KeyboardsPanel mKeyboardsPanel;
  private ScreensPanel mScreensPanel;

  /**
   * Runs the whole start-up on the Swing event thread: build the frame and core, initialise the
   * interface, show the window, then focus the tree.
   */
  static void launchDabWindow() {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        try {
          KeyboardAppBuilderFrame appBuilder = createAppBuilder();
          appBuilder.initialiseUserInterface();
          appBuilder.setVisible(true);
          // Focus is requested only after the frame is visible, since Swing generally gives
          // keyboard focus only to components that are showing.
          appBuilder.focusTree();
        } catch (Exception e) {
          // Any failure during start-up is printed and swallowed, so no window appears and nothing
          // is rethrown to the caller.
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Create a new builder frame and its attendant core.
   */
  private static KeyboardAppBuilderFrame createAppBuilder() {
    KabSettings settings = new KabSettings();
    KeyboardAppBuilderCore core = new KeyboardAppBuilderCore(settings, true);
    // The core is built first because the frame's constructor needs it, and the core is given the
    // frame as its callback only after the frame is fully constructed.
    KeyboardAppBuilderFrame frame = new KeyboardAppBuilderFrame(core);
    // The last step.
    core.setCallBack(frame);
    return frame;
  }

  /**
   * Create a new builder frame.
   */
  public KeyboardAppBuilderFrame(KeyboardAppBuilderCore core) {
    super(core);
    this.mCore = core;
  }

  @Override
  protected void addIcons()
  {
    // Icons are supplied at five sizes so the window system can choose the closest match for each
    // place it draws the icon.
    ArrayList<Image> imageList = new ArrayList<Image>();
    imageList.add(getImageFromResources("KAB_16.png"));
    imageList.add(getImageFromResources("KAB_32.png"));
    imageList.add(getImageFromResources("KAB_48.png"));
    imageList.add(getImageFromResources("KAB_64.png"));
    imageList.add(getImageFromResources("KAB_128.png"));
    setIconImages(imageList);
  }

  @Override
  protected void initPanelPages(JPanel pages) {
    // Every panel below shares this single settings object; the cast fails if the base frame holds
    // a different settings type.
    KabSettings settings = getKabSettings();
    mAppSummaryPanel = new AppSummaryPanel(settings);
    configureAppSummaryPanel(mAppSummaryPanel);
    // The preview ignores the screen-type and own-screen arguments, and its supplier reads the
    // viewer's definition lazily, so each preview follows whichever app the viewer holds when it
    // is drawn.
    mAppSummaryPanel.setPreviewNavigation((viewer, contentMaxWidth, screenHeight, ownScreenType, showOwnScreen) -> new KeyboardScreensPreview(settings, viewer, () -> (KeyboardAppDefinition)viewer.getAppDefinition(), null, contentMaxWidth, screenHeight));
    // Shared app panels are created here and registered later by `addAppPanelPages`, straight
    // after the summary page.
    initAppPanels(settings);
    mKeyboardsPanel = new KeyboardsPanel(settings);
    mScreensPanel = new ScreensPanel(settings);
    mAboutPanel = new AboutPanel(settings);
    mAnalyticsPanel = new AnalyticsPanel(settings);
    mColorsPanel = new ColorsPanel(settings);
    mFirebasePanel = new FirebasePanel(settings);
    mFontsPanel = new FontsPanel(settings);
    mStylesPanel = new KabStylesPanel(settings);
    mIconsPanel = new IconsPanel(settings);
    mGraphicsPanel = new GraphicsPanel(settings);
    mIllustrationsPanel = new IllustrationsPanel(settings);
    mInterfacePanel = new KabInterfacePanel(settings);
    // Goes through the overridable factory, which returns the keyboard variant of the navigation
    // drawer panel.
    mNavigationMenuPanel = createNavigationDrawerPanel(settings);
    mAppStorePanel = new PublishingAppStorePanel(settings);

    // Add the pages for the top level items.
    addPage(mAppSummaryPanel, "App_Summary" );
    addAppPanelPages();
    // Each name is the key later passed to `showPage`; keyboards use "Keyboard" here and in
    // `showKeyboards`, while their displayed title comes from the "Keyboards" string, so the key
    // must not be changed to match the title.
    addPage(mKeyboardsPanel, "Keyboard" );
    addPage(mScreensPanel, "Screens" );
    addPage(mAppStorePanel, "Publish" );
    addPage(mAboutPanel, "About" );
    addPage(mAnalyticsPanel, "Analytics" );
    addPage(mColorsPanel, "Colors" );
    addPage(mFirebasePanel, "Firebase" );
    addPage(mFontsPanel, "Fonts" );
    addPage(mIconsPanel, "Icons" );
    addPage(mGraphicsPanel, "Graphics" );
    addPage(mIllustrationsPanel, "Illustrations" );
    addPage(mNavigationMenuPanel, "Navigation_Drawer" );
    addPage(mStylesPanel, "Styles" );
    addPage(mInterfacePanel, "Interface" );
  }

  @Override
  protected void addHelpMenuItems(JMenu mniHelp)
  {
    // Add the help menu items.
    addDocumentToHelpMenu(mniHelp, "1. Installation Instructions", "Keyboard-App-Builder-01-Installation-Instructions.pdf");
    addDocumentToHelpMenu(mniHelp, "2. Building Apps", "Keyboard-App-Builder-02-Building-Apps.pdf");
    addDocumentToHelpMenu(mniHelp, "3. Installing and Building Apps on a Mac", "Keyboard-App-Builder-03-Installing-and-Building-on-Mac.pdf");
  }

  @Override
  protected void newApp(String projectGroup)
  {
    // The result is read immediately after `setVisible`, so this relies on the dialog blocking
    // until the user closes it.
    NewAppDialog dlg = new NewAppDialog(KeyboardAppBuilderFrame.this, getSettings(), projectGroup);
    dlg.setVisible(true);
    if (dlg.isSuccessful())
    {
      KeyboardAppDefinition app = dlg.getKeyboardAppDefinition();
      // The new app joins the in-memory list first, then is saved with the dialog's image manager,
      // added to the tree, persisted in settings and finally selected.
      getApps().add(app);

      // Save the new app.
      mCore.saveNewApp(app, dlg.getImageManager());

      // Refresh the display.
      addAppToTreeAndRefresh(app);
      refreshDisplayFonts(app);
      saveSettings();
      selectAndExpandAppNode(app);
    }
    // The dialog is disposed whether or not the user completed it.
    dlg.dispose();
  }

  @Override
  protected void updateRightPanelOnTreeNodeSelectionChange(AppBuilderTreeNode treeNode) {
    // Call the base handler first, so unknown nodes will be handled.
    super.updateRightPanelOnTreeNodeSelectionChange(treeNode);
    // Node types not matched below are left to the base handler that has already run.
    Object nodeInfo = getNodeInfo(treeNode);
    if (nodeInfo != null) {
      if (nodeInfo instanceof ColorsNode) {
        ColorsNode cn = (ColorsNode)nodeInfo;
        showColors(cn);
      } else if (nodeInfo instanceof FontsNode) {
        FontsNode fn = (FontsNode)nodeInfo;
        showFonts(fn);
      } else if (nodeInfo instanceof KeyboardsNode) {
        KeyboardsNode kn = (KeyboardsNode)nodeInfo;
        showKeyboards(kn);
      }  else if (nodeInfo instanceof StylesNode) {
        StylesNode sn = (StylesNode)nodeInfo;
        showStyles(sn);
      }
      else if (nodeInfo instanceof ScreensNode) {
        ScreensNode sn = (ScreensNode)nodeInfo;
        showScreensPage(sn);
      }
    }
  }

  @Override
  protected void addAppToTree(AppDefinition app, AppBuilderTreeNode root) {
    // Add a node for this app.
    KeyboardAppDefinition kApp = (KeyboardAppDefinition)app;
    // `addNodeToTree` returns the created tree node, which then becomes the parent for the groups
    // below; children appear in the order they are added.
    AppBuilderTreeNode appNode = addNodeToTree(root, new AppNode(kApp));
    // Add the app settings nodes.
    addAppSettingsNodesToTree(appNode, kApp);
    // Add the keyboards node.
    addNodeToTree(appNode, new KeyboardsNode(kApp));
    // Add the Screens Node
    addNodeToTree(appNode, new ScreensNode(kApp));
    // Add the appearance node.
    AppBuilderTreeNode appearanceNode = addNodeToTree(appNode, new AppearanceNode(kApp));
    // Add the Icons node.
    addNodeToTree(appearanceNode, new IconsNode(kApp));
    // Add the graphics node.
    addNodeToTree(appearanceNode, new GraphicsNode(kApp));
    // Add the interface node.
    addNodeToTree(appearanceNode, new InterfaceNode(kApp));
    //Add the Fonts node.
    addNodeToTree(appearanceNode, new FontsNode(kApp));
    // Add the Colors node.
    addNodeToTree(appearanceNode, new ColorsNode(kApp));
    // Add the Styles node.
    addNodeToTree(appearanceNode, new StylesNode(kApp));
    // Add the data and analytics node.
    AppBuilderTreeNode dataNode = addNodeToTree(appNode, new DataAnalyticsNode(kApp));
    // Add the Analytics node.
    addNodeToTree(dataNode, new AnalyticsNode(kApp));
    // Add the publishing node.
    AppBuilderTreeNode publishingNode = addNodeToTree(appNode, new PublishingNode(kApp));
    addNodeToTree(publishingNode, new PublishingAppStoreNode(kApp));
    //Add the navigation node.
    AppBuilderTreeNode navigationNode = addNodeToTree(appNode, new NavigationNode(kApp));
    // Add the navigation drawer node.
    addNodeToTree(navigationNode, new NavigationDrawerNode(kApp));
    // Add the media node.
    AppBuilderTreeNode mediaNode = addNodeToTree(appNode, new MediaNode(kApp));
    addNodeToTree(mediaNode, new IllustrationsNode(kApp));
  }

  private void refreshDisplayFonts(AppDefinition app) {
  }

  private void showColors(ColorsNode cn)
  {
    showPage(cn, "Colors", getString("Colors"));
    // Each `show` method follows the same pattern: switch the right panel to the page, then
    // refresh that panel from the currently selected app so that it never shows stale data.
    mColorsPanel.update(getCurrentApp());
  }

  private void showFonts(FontsNode fn)
  {
    showPage(fn, "Fonts", getString("Fonts"));
    // The listener is set again each time the page is shown, on both routes to the fonts page.
    mFontsPanel.setFontChangeListener(this);
    mFontsPanel.update(getCurrentApp());
  }

  @Override
  protected void showSummaryFontsPage(AppDefinition app, String tabTitleId) {
    showPage(app, "Fonts", getString("Fonts"));
    mFontsPanel.setFontChangeListener(this);
    mFontsPanel.update(getCurrentApp());
    // Unlike `showFonts`, this route also opens a specific tab and selects the matching tree node,
    // so the tree agrees with the page reached from the summary.
    mFontsPanel.moveToTab(tabTitleId);
    selectNodeInTree(app, FontsNode.class);
  }

  private void showKeyboards(KeyboardsNode node)
  {
    showPage(node, "Keyboard", getString("Keyboards"));
    mKeyboardsPanel.update(getCurrentApp());
  }

  /**
   * Used only by build-warning routing to open the keyboards page on a named tab.
   */
  private void showKeyboardsPage(AppDefinition app, String tabTitleId) {
    showPage(app, "Keyboard", getString("Keyboards"));
    mKeyboardsPanel.update(getCurrentApp());
    mKeyboardsPanel.moveToTabWithTitle(tabTitleId);
    selectNodeInTree(app, KeyboardsNode.class);
  }

  @Override
  protected boolean moveToPageOnBuildWarning(AppDefinition app, BuildWarnings warnings) {
    // The base frame gets the first chance; keyboard codes are checked only if it did not move.
    // For example, if the only warning is 77, the base returns false, the first group fails, the
    // second matches, the "Lexical_Models" tab opens and true is returned. With no matching code,
    // false is returned.
    boolean moved = super.moveToPageOnBuildWarning(app, warnings);
    if (!moved) {
      if (warnings.hasWarning(74) || warnings.hasWarning(75) ||
          warnings.hasWarning(79)) {
        showKeyboardsPage(app, "Keyboards");
        moved = true;
      } else if (warnings.hasWarning(76) || warnings.hasWarning(77) || warnings.hasWarning(83) ||
          warnings.hasWarning(78)) {
        showKeyboardsPage(app, "Lexical_Models");
        moved = true;
      }
    }
    return moved;
  }

  private void showScreensPage(ScreensNode node)
  {
    showPage(node, "Screens", getString("Screens"));
    mScreensPanel.update(getCurrentApp());
  }

  private void showStyles(StylesNode sn)
  {
    showPage(sn, "Styles", getString("Styles"));
    mStylesPanel.update(getCurrentApp());
  }

  private KabSettings getKabSettings()
  {
    // Safe only while the core was built with `KabSettings`, as `createAppBuilder` does.
    return (KabSettings)getSettings();
  }

  @Override
  public void onNewApp(AppDefinition appDefinition)
  {
    refreshDisplayFonts(appDefinition);
  }

  private KeyboardAppDefinition getCurrentKeyboardApp()
  {
    return (KeyboardAppDefinition)getCurrentApp();
  }

  @Override
  protected BaseNavigationDrawerPanel createNavigationDrawerPanel(Settings settings) {
    // Supplies the keyboard-specific drawer panel to the shared factory hook used in
    // `initPanelPages`.
    return new KabNavigationDrawerPanel(settings);
  }

  @Override
  public void onFontChanged(AppDefinition app) {
    refreshDisplayFonts(app);
    // The changed app is passed back to the fonts panel so that it can refresh its own display.
    mFontsPanel.updateOnFontChange(app);
  }

  @Override
  public void onKeyboardChanged(AppDefinition app) {
  }

  @Override
  protected String getCommunitySiteUrl() {
    // Overrides the base frame's community site address with one specific to the keyboard builder.
    return "https://community.software.renvaren.org/c/kab";
  }

}

package org.renvaren.app.builder.common;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import org.renvaren.app.builder.common.components.AppBuilderTreeModel;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.components.icons.IconColors;
import org.renvaren.app.builder.common.components.icons.SearchIcon;
import org.renvaren.app.builder.common.components.icons.TranslateIcon;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;

@SuppressWarnings("serial")
public abstract class AppBuilderFrame extends JFrame implements AppChangeListener, AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback, AppWriterCallback, CommonGoToPageListener  {
	private final AppBuilderCore mCore;
  private JPanel contentPane;
  protected JTree mTree;
  private static class DropdownArrowIcon implements Icon {
    private static final int WIDTH = 8, HEIGHT = 5;
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = (Graphics2D) g.create();
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(IconColors.getIconColor(c));
        int[] xPoints = {x, x + WIDTH/2, x + WIDTH};
        int[] yPoints = {y, y + HEIGHT, y};
        g2.fillPolygon(xPoints, yPoints, 3);
      } finally {
        g2.dispose();
      }
    }
    @Override public int getIconWidth() { return WIDTH; }
    @Override public int getIconHeight() { return HEIGHT; }
  }

  private boolean mSimpleView = true;
  private AppBuilderTreeNode mSelectionHiddenBySimpleView;
	private boolean mChangingViewMode;
  private JToolBar mToolbar;
  private JPopupMenu mPopupMenu;
  private Font mDefaultTreeFont;
  private final List<Font> mTreeFonts; // fallback fonts used in tree nodes

  // Application task actions (also used by toolbar)
  private Action mActionNewApp, mActionCloseApp, mActionSaveCurrentApp, mActionSaveAllApps;
  private Action mActionReloadApp, mActionCopyApp, mActionViewProjectFolder;
  private Action mActionBuildAndroidApk, mActionBuildAndroidBundle, mActionBuildAndroidAssets;
  private Action mActionBuildPWAApp, mActionBuildPWAData, mActionBuildPWAPreview;
  private Action mActionBuildiOSApp, mActionBuildiOSAssetPackage, mActionBuildMultipleApps;
  private Action mActionInstallLatestApk, mActionExportDataSafety, mActionShowFinder;

  // Help menu
  protected void addDocumentToHelpMenu(final JMenu mniHelp, String menuItemTitle, final String docFilename) {
    JMenuItem mniHelpDoc = new JMenuItem(menuItemTitle);
    mniHelp.add(mniHelpDoc);
    mniHelpDoc.addActionListener(e -> openDocument(docFilename));
  }
  protected void openDocument(String docFilename) {
    String filename = mCore.fileSep(getSettings().getBuildEnv().getAppBuilderDocsDir(), docFilename);
    FileUtils.openFile(filename);
  }
  
  protected void addLinkToMenu(final JMenu mni, String menuItemTitle, final String url) {
    JMenuItem mniUrl = new JMenuItem(menuItemTitle);
    mni.add(mniUrl);
    mniUrl.addActionListener(e -> openUrl(url));
  }
  protected void openUrl(String url) {
    FileUtils.viewWebsite(url);
  }

  // Toolbar
  protected void buildToolbar() {
    // The toolbar can be rebuilt, e.g. after a language change, so the old one is taken off the
    // content pane first to avoid two toolbars in the north slot.
    if (mToolbar != null) {
      contentPane.remove(mToolbar);
    }
    JToolBar toolBar = new JToolBar();
    toolBar.setBorder(new EmptyBorder(0,0,5,0));
    contentPane.add(toolBar, BorderLayout.NORTH);
    toolBar.setFloatable(false);
    mToolbar = toolBar;
    addButtonsToToolbar();
  }

  /**
   * Which buttons appear depends on how many apps are open: Save and the build buttons need at
   * least one, Save All needs two or more.
   */
  private void addButtonsToToolbar() {
    int appCount = getApps().size();
    
    JToolBar toolBar = mToolbar;
    
    // Add New App button (always visible)
    JButton btnNew = createToolbarButton(mActionNewApp, getString("Toolbar_New_App"), "newAppButton");
    toolBar.add(btnNew);
    toolBar.addSeparator();
    
    if (appCount > 0) {
      JButton btnToolbarSave = createToolbarButton(mActionSaveCurrentApp, getString("Toolbar_Save"), "saveButton");
      toolBar.add(btnToolbarSave);
      toolBar.addSeparator();
    }
    
    if (appCount > 1) {
      JButton btnToolbarSaveAll = createToolbarButton(mActionSaveAllApps, getString("Toolbar_Save_All"), "saveAllButton");
      toolBar.add(btnToolbarSaveAll);
      toolBar.addSeparator();
    }
    
    if (appCount > 0) {
      JButton btnToolbarBuildAndroidApp = createToolbarButton(mActionBuildAndroidApk, getString("Toolbar_Build_Android_App"), "buildAndroidAppButton");
      toolBar.add(btnToolbarBuildAndroidApp);
      toolBar.addSeparator();
    
      JButton btnInstallApk = createToolbarButton(mActionInstallLatestApk, getString("Toolbar_Install_APK"), "installApkButton");
      toolBar.add(btnInstallApk);
      toolBar.addSeparator();
      
      // The web app button is only offered when the settings report isSab or isDab.
      if (getSettings().isSab() || getSettings().isDab()) {
        // Build Web App button with dropdown
        JToggleButton btnBuildWebApp = new JToggleButton(getString("Toolbar_Build_Web_App"));
        btnBuildWebApp.setName("buildWebAppButton");
        btnBuildWebApp.setHorizontalTextPosition(SwingConstants.LEFT);
        btnBuildWebApp.setIconTextGap(6);
        btnBuildWebApp.setIcon(new DropdownArrowIcon());
        // Click shows the build web app menu
        btnBuildWebApp.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            showBuildWebAppMenu(btnBuildWebApp);
          }
        });
        toolBar.add(btnBuildWebApp);
        toolBar.addSeparator();
      }
    }

    if (appCount > 0) {
      // The iOS build button needs both a Mac and an iOS app from the core; the run button also
      // needs a simulator.
      if (OsUtils.isMac() && mCore.hasiOSApp()) {
        JButton btnBuildIOsApp = createToolbarButton(mActionBuildiOSApp, getString("Toolbar_Build_iOS_App"), "buildIosButton");
        toolBar.add(btnBuildIOsApp);
        toolBar.addSeparator();

        if (mCore.hasSimulator()) {
          JButton btnRunIOsApp = new JButton(getString("Toolbar_Run_iOS_App"));
          btnRunIOsApp.setName("runIosButton");
          toolBar.add(btnRunIOsApp);
          btnRunIOsApp.addActionListener(e -> runiOSApp(getCurrentApp()));
          toolBar.addSeparator();
        }
      }
    }

    // Right-most toolbar items (search and interface language)
    toolBar.add(Box.createHorizontalGlue());
    toolBar.addSeparator();
    
    JButton btnFind = createToolbarButton(mActionShowFinder, getString("Toolbar_Find"), "findButton");
    toolBar.add(btnFind);
    Color toolbarIconTint = getToolbarIconTint();
    btnFind.setIcon(new SearchIcon(18, toolbarIconTint));
    toolBar.addSeparator();
    
    String interfaceLanguage = getSettings().getTranslationMappings().getLanguage();
    // A null language gives an empty label; the translate icon is still shown.
    String langCode = interfaceLanguage != null ? interfaceLanguage.toUpperCase() : "";
    JToggleButton btnLanguage = new JToggleButton(langCode);
    btnLanguage.setIcon(new TranslateIcon(18, toolbarIconTint));
    btnLanguage.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        showInterfaceLanguageMenu((JComponent) e.getSource(), btnLanguage);
      }
    });
    toolBar.add(btnLanguage);
  }

  private void showBuildWebAppMenu(JToggleButton button) {
    JPopupMenu menu = new JPopupMenu();
    addBuildWebAppMenuItems(menu);

    menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
      @Override public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) { }
      @Override public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
        // Unselecting on close, as well as on cancel, keeps the toggle from staying pressed after
        // a menu item is chosen.
        button.setSelected(false);
      }
      @Override public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
        button.setSelected(false);
      }
    });

    // Shown just below the button, aligned with its left edge.
    menu.show(button, 0, button.getHeight());
  }

  private void addBuildWebAppMenuItems(JComponent menu) {
    menu.add(createMenuItem(mActionBuildPWAApp, getString("Toolbar_Build_Web_App_For_Website")));
    JMenuItem previewItem = createMenuItem(mActionBuildPWAPreview, getString("Toolbar_Build_Web_App_Locally"));
    menu.add(previewItem);
    // The PWA data item is only added for settings that report a PWA developer.
    if (getSettings().isPWADeveloper()) {
      menu.add(createMenuItem(mActionBuildPWAData, getString("Toolbar_Build_PWA_Data")));
    }
  }

	// Determines the icon tint color for toolbar icons
  private Color getToolbarIconTint() {
    return IconColors.getIconColor();
  }
  private boolean isDarkLookAndFeel() {
    Color bg = UIManager.getColor("Panel.background"); // common background key
    return bg != null && ColorStringUtils.isDark(bg);
  }
  /**
   * Tints the image in place, pixel by pixel; the caller's image is changed and nothing is
   * returned.
   */
  static public void tint(BufferedImage img, Color tintColor) {
      for (int x = 0; x < img.getWidth(); x++) {
          for (int y = 0; y < img.getHeight(); y++) {
              // Get the pixel color
              Color pixel = new Color(img.getRGB(x, y), true);

              // Each channel is the plain average of pixel and tint, e.g. red 200 with tint red
              // 100 gives 150; alpha is kept so transparent areas stay transparent.
              int r = (pixel.getRed() + tintColor.getRed()) / 2;
              int g = (pixel.getGreen() + tintColor.getGreen()) / 2;
              int b = (pixel.getBlue() + tintColor.getBlue()) / 2;
              int a = pixel.getAlpha();

              // Set the tinted pixel
              int rgba = (a << 24) | (r << 16) | (g << 8) | b;
              img.setRGB(x, y, rgba);
          }
      }
  }
	// Initializes the menu bar for AppBuilder
	public static void initScreenMenuBar() {
		if (OsUtils.isMac()) {
      String version = OsUtils.getVersion();
      // Screen menu bar use is turned off for macOS versions from 14.0 up to but not including
      // 14.2, and left on for all others.
      final boolean menubarIntegrationBroken = StringUtils.compareVersions(version, "14.0") >= 0
        && StringUtils.compareVersions(version, "14.2") < 0;
      String useScreenMenuBar = menubarIntegrationBroken ? "false" : "true";
			// This is a system property read by the macOS look and feel, so it has to be set
			// before any menu bar is created.
			System.setProperty("apple.laf.useScreenMenuBar", useScreenMenuBar);
		}
	}


  private void showInterfaceLanguageMenu(JComponent component, JToggleButton moreButton) {
      JPopupMenu menu = new JPopupMenu();
      String currentInterfaceLanguage = getSettings().getInterfaceLanguage();
    
      Font menuFont = UIManager.getFont("MenuItem.font");
      for (String langCode : getSettings().getAppBuilderInterfaceLanguages()) {
          String itemName = getSettings().getInterfaceLanguageItemName(langCode, menuFont);
          JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(itemName);
          if (menuFont != null) {
              menuItem.setFont(menuFont);
          }
          menu.add(menuItem);
          // The current language is matched without regard to case, so "EN" and "en" both mark the
          // item as selected.
          if (langCode.equalsIgnoreCase(currentInterfaceLanguage)) {
              menuItem.setSelected(true);
          }
          // User-initiated language change
          menuItem.addActionListener(e -> changeInterfaceLanguage(langCode));
      }

      // Listen for popup menu events
      menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
          @Override
          public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
              // Nothing to do
          }

          @Override
          public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
              moreButton.setSelected(false);
          }

          @Override
          public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
              moreButton.setSelected(false);
          }
      });

      menu.show(component, 0, component.getHeight());

  }

  private void changeInterfaceLanguage(String langCode) {
  getSettings().getTranslationMappings().setLanguage(langCode);
      // The whole interface is rebuilt so that every label picks up the new language.
      rebuildInterfaceOnLanguageChangeWithProgress(null);
  }

  /**
   * Update toolbar buttons and action states based on current app availability
   */
  private void updateToolbarButtons() {
    // Update action enabled states
    updateAppActionStates();
    
    // Rebuild toolbar to show/hide buttons based on current app state
    if (mToolbar != null) {
      // Buttons are removed and added again, not toggled, because which buttons exist depends on
      // the app count.
      mToolbar.removeAll();
      addButtonsToToolbar();
      mToolbar.revalidate();
      mToolbar.repaint();
    }
  }
  
  /**
   * Update the enabled state of app-specific actions
   */
  private void updateAppActionStates() {
    // Single-app actions follow the current selection; Save All and multiple builds only need at
    // least one open app.
    boolean hasCurrentApp = getCurrentApp() != null;
    boolean hasApps = !getApps().isEmpty();
    
    // App-specific actions (only enabled when an app is selected)
    setActionEnabled(mActionCloseApp, hasCurrentApp);
    setActionEnabled(mActionSaveCurrentApp, hasCurrentApp);
    setActionEnabled(mActionReloadApp, hasCurrentApp);
    setActionEnabled(mActionCopyApp, hasCurrentApp);
    setActionEnabled(mActionViewProjectFolder, hasCurrentApp);
    setActionEnabled(mActionBuildAndroidApk, hasCurrentApp);
    setActionEnabled(mActionBuildAndroidBundle, hasCurrentApp);
    setActionEnabled(mActionBuildAndroidAssets, hasCurrentApp);
    setActionEnabled(mActionBuildPWAApp, hasCurrentApp);
    setActionEnabled(mActionBuildPWAData, hasCurrentApp);
    setActionEnabled(mActionBuildPWAPreview, hasCurrentApp);
    setActionEnabled(mActionBuildiOSApp, hasCurrentApp);
    setActionEnabled(mActionBuildiOSAssetPackage, hasCurrentApp);
    setActionEnabled(mActionInstallLatestApk, hasCurrentApp);
    setActionEnabled(mActionExportDataSafety, hasCurrentApp);
    
    // Actions that work with any apps (single or multiple)
    setActionEnabled(mActionSaveAllApps, hasApps);
    setActionEnabled(mActionBuildMultipleApps, hasApps);
  }
  
  /**
   * Safely set action enabled state (handles null actions)
   */
  private void setActionEnabled(Action action, boolean enabled) {
    if (action != null) {
      action.setEnabled(enabled);
    }
  }

  private class AppBuilderTreeCellRenderer extends DefaultTreeCellRenderer  {
    AppBuilderTreeCellRenderer() {
      // Leaf nodes show a small filled circle
      setLeafIcon(new CircleTreeIcon());
    }
    @Override
  	public Component getTreeCellRendererComponent(JTree tree, Object value, 
  			boolean selected, boolean expanded, boolean leaf, int row ,
  			boolean hasFocus) {
          		
      final Component comp = super.getTreeCellRendererComponent(
  				tree, value, selected, expanded, leaf, row, hasFocus);
  		
  		// The tree model is expected to hold DefaultMutableTreeNode values; any other type would
  		// fail this cast.
  		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      Object userObject = node.getUserObject();

      if (userObject != null && BaseNode.class.isAssignableFrom(userObject.getClass())) {
        BaseNode bn = (BaseNode)userObject;
        String iconName = bn.getIconName();
        String text = bn.toString();
        if (iconName != null) {
          if (iconName.compareTo("bc") == 0) {
            setIcon(getBookCollectionIcon());
          } else if (iconName.compareTo("bk") == 0) {
            setIcon(getBookIcon());
            // For books, text from the first "(" on is dropped only when "(" is not the first
            // character, e.g. "Genesis (GEN)" becomes "Genesis ".
            if (text != null && text.indexOf('(') > 0)
              text = text.substring(0, text.indexOf('('));
          } else if (iconName.compareTo("app") == 0) {
            setAppIcon((AppNode)userObject);
          }
        }

        // The font is picked from the text as trimmed above, so a book suffix never forces a
        // fallback font.
        Font font = getFontForThisNode(text, bn);

        setFont(font);
      }

      return comp;
    }
    /**
     * Uses the renderer's first font as the default; when it cannot show the text, the cached
     * fallback fonts are tried in order, and only if none fit is a new font found and added to the
     * cache.
     */
    private Font getFontForThisNode(String text, BaseNode bn) {
      if (mDefaultTreeFont == null)
        mDefaultTreeFont = getFont();

      Font font = mDefaultTreeFont;
      if (!FontUtils.canDisplay(font, text)) {
        Font fontToUse = null;
        for (Font f : mTreeFonts) {
          if (FontUtils.canDisplay(f, text)) {
            fontToUse = f;
            break;
          }
        }
        if (fontToUse == null) {
          fontToUse = getFontToDisplayText(bn.getAppDefinition(), null, getFont(), text);
          mTreeFonts.add(fontToUse);
        }
        font = fontToUse;
      }
      return font;
    }

    /**
     * The cached thumbnail name carries the width, e.g. "icon.png" at 16 becomes
     * "tree-icon-w16.png" in the app's temporary thumbnails folder.
     */
    private String getCachedImageFilename(AppDefinition app, String imgFilename, int width) {
      String suffix = "w"+width;
      String thumbnailDir = FileManager.getTempThumbnailsDir(app.getPackageName());
      String ext = FileUtils.getFilenameExt(imgFilename);
      String name = "tree-" + FileUtils.filenameWithoutPathAndExt(imgFilename) + "-" + suffix + "." + ext;
      return FileUtils.fileSep(thumbnailDir, name);
    }

    private void generateCachedImage(String fullFilename, String cachedFilename, int width) {
      ImageUtils.resizeImageFile(fullFilename, cachedFilename, width);
    }
    
    private void setAppIcon(AppNode appNode) {
      String imagesDir = FileUtils.fileSep(appNode.getAppDefinition().getDataDir(), "images");
      String appProjectsDir = getSettings().getDefaultFolder("app.def");
      // App icons in the tree are only shown when a "tree.txt" file exists in the app's images
      // folder or in the default app projects folder.
      if (FileUtils.fileExists(FileUtils.fileSep(imagesDir, "tree.txt")) || 
        FileUtils.fileExists(FileUtils.fileSep(appProjectsDir, "tree.txt"))) {
        Images images = appNode.getAppDefinition().getAppConfig().getImageCollections().getImages("launcher");
        String filename = images.getSmallestImage().getFilename();
        final String fullFilename = FileUtils.fileSep(imagesDir, filename);
        final String cachedFilename = getCachedImageFilename(appNode.getAppDefinition(), fullFilename, 16);
        // The thumbnail is made once and reused on later renders; a stale one is not refreshed.
        if (!FileUtils.fileExists(cachedFilename))
          generateCachedImage(fullFilename, cachedFilename, 16);
        try {
          BufferedImage pic = ImageIO.read(new File(cachedFilename));
          ImageIcon icon = new ImageIcon(pic);
          setIcon(icon);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Custom tree icon that displays a subtle filled circle.
   * Used for leaf nodes to provide a clean, minimal visual indicator in the tree structure.
   */
  private class CircleTreeIcon implements Icon {
    private static final int SIZE = 16;
    private static final double DIAMETER = 10.0;
    private final Color mLightColor = new Color(142, 145, 150); // Gray for light mode
    private final Color mDarkColor = new Color(158, 162, 170); // Slightly lighter for dark mode
    
    @Override
    public int getIconWidth() {
      return SIZE;
    }
    
    @Override
    public int getIconHeight() {
      return SIZE;
    }
    
    @Override
    public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
      Graphics2D g2d = (Graphics2D) g.create();
      try {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        // Choose color based on theme
        g2d.setColor(getSettings().isThemeDark() ? mDarkColor : mLightColor);
        
        // Center the circle in the icon space
        double offset = (SIZE - DIAMETER) / 2.0;
        g2d.fill(new Ellipse2D.Double(x + offset, y + offset, DIAMETER, DIAMETER));
      } finally {
        g2d.dispose();
      }
    }
  }

  private JTree buildTree() {
    mTree = new JTree();

    mTree.setCellRenderer(new AppBuilderTreeCellRenderer());

    mTree.setModel(new AppBuilderTreeModel(new AppBuilderTreeNode(getString("Tree_Apps")) {
		}));
    // A row height of 0 lets each row size itself to its renderer, which matters because nodes can
    // use fallback fonts of different heights.
    mTree.setRowHeight(0);
    addAppsToTree();
    
    getTreeModel().setSimpleView(mSimpleView);
    mTree.addTreeSelectionListener(e -> {
      // A real selection change forgets the node that simple view hid; changes made while
      // switching view mode keep it so it can be restored.
      if (!mChangingViewMode && mSimpleView)
        mSelectionHiddenBySimpleView = null;
      updateRightPanelOnTreeNodeSelectionChange();
    });
    int inputMapCondition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
    InputMap inputMap = mTree.getInputMap(inputMapCondition);
    ActionMap actionMap = mTree.getActionMap();
    // The delete keys are bound while focus is anywhere inside the tree, and all of them run the
    // same delete action.
    actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        deleteSelectedTreeNode();
      }
    });
    
    this.mTree.addMouseListener(new MouseListener() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if(!SwingUtilities.isRightMouseButton(e))
          return;

        // select the clicked item
        int row = mTree.getClosestRowForLocation(e.getX(), e.getY());
        mTree.setSelectionRow(row);
        
        updatePopupMenuItems();

        // Show popup menu only if it has any visible items
        boolean hasVisibleMenuItems = false;
        // The popup is skipped when updating hid every item, so an empty menu never appears.
        for (int i = 0; i < mPopupMenu.getComponentCount(); i++) {
          if (mPopupMenu.getComponent(i).isVisible()) {
            hasVisibleMenuItems = true;
            break;
          }
        }
        
        if (hasVisibleMenuItems) {
          mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }

      @Override
      public void mousePressed(MouseEvent e) {
      }

      @Override
      public void mouseReleased(MouseEvent e) {
      }

      @Override
      public void mouseEntered(MouseEvent e) {
      }

      @Override
      public void mouseExited(MouseEvent e) {         
      }
    });
    return mTree;
  }
}

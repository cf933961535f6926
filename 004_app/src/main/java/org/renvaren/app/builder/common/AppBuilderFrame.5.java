package org.renvaren.app.builder.common;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.dialog.AboutBoxDialog;
import org.renvaren.app.builder.common.dialog.LogcatDialog;
import org.renvaren.app.builder.common.dialog.LogsDialog;
import org.renvaren.app.builder.common.dialog.NewKeyStoreDialog;
import org.renvaren.app.builder.common.node.AppGroupNode;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.utils.AppCompare;

public abstract class AppBuilderFrame extends JFrame implements AppChangeListener,
    AppCheckerCallback, AppNeedsLoadingListener,AppBuilderCallback,AppWriterCallback,CommonGoToPageListener
{
    private final Settings mSettings;
    private final AppBuilderCore mCore;
    
    protected JTree mTree;
    private JScrollPane mLeftPane;
    private ViewModeSelector mViewModeSelector;

    private boolean mSimpleView = true;
    private final Set<AppBuilderTreeNode> mExpandedTreeNodes =
        Collections.newSetFromMap(new IdentityHashMap<>());
    private AppBuilderTreeNode mSelectionHiddenBySimpleView;
    private boolean mChangingViewMode;

    private JPopupMenu mPopupMenu;
    
    private LogcatDialog mLogcatDialog;
    
    private Action mActionNewApp;
    private Action mActionBuildAndroidApk;
    private Action mActionBuildAndroidBundle;
    private Action mActionBuildiOSApp;
    private Action mActionBuildiOSAssetPackage;
    private Action mActionInstallLatestApk;

    private Action mActionViewProjectFolder;



    private JPanel buildLeftPane()
    {
        JPanel pnlLeft = new JPanel(new BorderLayout());
        mViewModeSelector = new ViewModeSelector();
        JPanel pnlModeChooser = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

        pnlModeChooser.setBorder(new EmptyBorder(5, 8, 5, 8));
        pnlModeChooser.add(mViewModeSelector);
        pnlLeft.add(pnlModeChooser, BorderLayout.PAGE_START);

        pnlLeft.add(mLeftPane, BorderLayout.CENTER);

        return pnlLeft;
    }

    /**
     * Two-segment toggle for the tree's view mode: the left half selects the simple view, the
     * right half the advanced view. Mouse clicks, the arrow keys and space all go through
     * setSimpleView, so every input path keeps the tree, settings and panels in step.
     */
    private class ViewModeSelector extends JComponent
    {
        private static final int CORNER_RADIUS = 7;
        private static final int SELECTOR_WIDTH = 200;
        private static final int SELECTOR_HEIGHT = 28;
        private static final int TRACK_INSET = 2;
        /**
         * -1 means no segment is hovered; 0 is the simple segment and 1 the advanced segment, the
         * same split as the click test.
         */
        private int mHoveredSegment = -1;
        /**
         * The halo is shown only for keyboard use. A mouse press clears it even though the click
         * also gives focus, so clicking does not draw a focus ring.
         */
        private boolean mShowFocusHalo;

        ViewModeSelector()
        {
            setFocusable(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // A non-null tooltip text registers the component with the tooltip manager; the text
            // actually shown comes from getToolTipText(MouseEvent) and depends on which half is
            // under the mouse.
            setToolTipText(" ");

            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent event)
                {
                    mShowFocusHalo = false;
                    // The click position alone picks the mode. With the preferred width of 200, x
                    // values 0 to 99 give simple and 100 to 199 give advanced.
                    setSimpleView(event.getX() < getWidth() / 2);
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event)
                {
                    mHoveredSegment = -1;
                    repaint();
                }
            });

            addMouseMotionListener(new MouseMotionAdapter()
            {
                @Override
                public void mouseMoved(MouseEvent event)
                {
                    int hoveredSegment = event.getX() < getWidth() / 2 ? 0 : 1;
                    if (mHoveredSegment != hoveredSegment)
                    {
                        mHoveredSegment = hoveredSegment;
                        repaint();
                    }
                }
            });

            addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusGained(FocusEvent event)
                {
                    mShowFocusHalo = true;
                    repaint();
                }

                @Override
                public void focusLost(FocusEvent event)
                {
                    mShowFocusHalo = false;
                    repaint();
                }
            });

            InputMap inputMap = getInputMap(WHEN_FOCUSED);
            ActionMap actionMap = getActionMap();

            inputMap.put(KeyStroke.getKeyStroke("LEFT"), "selectSimpleView");
            inputMap.put(KeyStroke.getKeyStroke("RIGHT"), "selectAdvancedView");
            inputMap.put(KeyStroke.getKeyStroke("SPACE"), "toggleViewMode");

            actionMap.put("selectSimpleView", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    mShowFocusHalo = true;
                    setSimpleView(true);
                    repaint();
                }
            });

            actionMap.put("selectAdvancedView", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    mShowFocusHalo = true;
                    setSimpleView(false);
                    repaint();
                }
            });

            actionMap.put("toggleViewMode", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    mShowFocusHalo = true;
                    setSimpleView(!mSimpleView);
                    repaint();
                }
            });
        }

        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(SELECTOR_WIDTH, SELECTOR_HEIGHT);
        }

        @Override
        public String getToolTipText(MouseEvent event)
        {
            return getString(event.getX() < getWidth() / 2
                    ? "View_Mode_Simple_Tooltip"
                    : "View_Mode_Advanced_Tooltip");
        }

        @Override
        protected void paintComponent(Graphics graphics)
        {
            Graphics2D g = (Graphics2D)graphics.create();
            try
            {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

                int x = TRACK_INSET;
                int y = TRACK_INSET;
                int trackOutlineWidth = getWidth() - TRACK_INSET * 2;
                // One pixel is taken off width and height so the 1-pixel outline drawn by
                // drawRoundRect stays inside the component. With a 200x28 component: outline width
                // 196, width 195, height 23, segmentWidth 97.
                int width = trackOutlineWidth - 1;
                int height = getHeight() - TRACK_INSET * 2 - 1;
                int segmentWidth = width / 2;
                Color outlineColor = getBorderColor();
                Color selectedColor = getSelectedColor();

                g.setColor(getTrackColor());
                g.fillRoundRect(x, y, width, height, CORNER_RADIUS, CORNER_RADIUS);

                int selectedSegment = mSimpleView ? 0 : 1;
                // The hover fill is painted only on the unselected segment, and before the
                // selected fill, so the selected colour always wins.
                if (mHoveredSegment >= 0 && mHoveredSegment != selectedSegment)
                {
                    fillSegment(g, mHoveredSegment, x, y, width, height, getHoverColor());
                }
                fillSegment(g, selectedSegment, x, y, width, height, selectedColor);

                g.setColor(outlineColor);
                g.setStroke(new BasicStroke(1f));
                g.drawRoundRect(x, y, width, height, CORNER_RADIUS, CORNER_RADIUS);

                Font labelFont = getLabelFont();
                g.setFont(labelFont);
                drawLabel(g, getString("View_Mode_Simple"), x, segmentWidth,
                    mSimpleView ? Color.WHITE : getTextColor());
                drawLabel(g, getString("View_Mode_Advanced"), x + segmentWidth,
                    width - segmentWidth, mSimpleView ? getTextColor() : Color.WHITE);

                // Both checks are needed: the halo needs real focus and keyboard-driven focus, so
                // it disappears on focus loss or after a click.
                if (isFocusOwner() && mShowFocusHalo)
                {
                    Color halo = new Color(selectedColor.getRed(), selectedColor.getGreen(),
                        selectedColor.getBlue(), 100);
                    g.setColor(halo);
                    g.setStroke(new BasicStroke(1f));
                    // The halo is drawn on the full bounds, outside the 2-pixel track inset, with
                    // a slightly larger corner radius so it follows the track's curve.
                    g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1,
                        CORNER_RADIUS + 3, CORNER_RADIUS + 3);
                }
            }
            finally
            {
                g.dispose();
            }
        }

        private Color getBorderColor()
        {
            return getSettings().isThemeDark()
                ? new Color(145, 153, 159)
                : new Color(142, 153, 160);
        }

        private Color getSelectedColor()
        {
            Color programColor = getSettings().getProgramColor();
            Color topColor = getSettings().isThemeDark()
                ? new Color(190, 195, 192)
                : new Color(65, 75, 70);
            // The selected colour is mostly the program colour, with 12% of a theme-dependent tone
            // mixed in. This gives a darker tone in the light theme and a lighter one in the dark
            // theme.
            return blendColors(programColor, topColor, 0.12f);
        }

        private Color getTrackColor()
        {
            return getSettings().isThemeDark()
                ? new Color(54, 57, 61)
                : new Color(246, 247, 248);
        }

        private Color getHoverColor()
        {
            return getSettings().isThemeDark()
                ? new Color(72, 76, 81)
                : new Color(229, 233, 235);
        }

        private Color getTextColor()
        {
            Color color = UIManager.getColor("Label.foreground");
            return color != null ? color : Color.BLACK;
        }

        private Font getLabelFont()
        {
            Font font = UIManager.getFont("Label.font");
            if (font == null)
            {
                font = getFont();
            }
            // If the look and feel has no Label.font, the component's own font is used. The size
            // is kept and only the style changes to bold.
            return font.deriveFont(Font.BOLD, font.getSize2D());
        }

        private void drawLabel(Graphics2D g, String label, int x, int width, Color color)
        {
            FontMetrics fm = g.getFontMetrics();
            int labelWidth = fm.stringWidth(label);
            int labelX = x + (width - labelWidth) / 2;
            // This centres the text box vertically on the whole component height, not the inset
            // track, then moves to the baseline by adding the ascent.
            int labelY = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g.setColor(color);
            g.drawString(label, labelX, labelY);
        }

        private void fillSegment(Graphics2D g, int segment, int x, int y, int width, int height,
            Color color)
        {
            // The split must match paintComponent, so segment 1 starts at x + width / 2 and takes
            // the remainder of the width.
            int segmentWidth = width / 2;
            int segmentX = x + (segment == 0 ? 0 : segmentWidth);
            int actualSegmentWidth = segment == 0 ? segmentWidth : width - segmentWidth;

            Graphics2D gFill = (Graphics2D)g.create();
            try
            {
                // The whole rounded track is filled through a clip of one segment, so only the
                // outer corners of the segment are rounded and the middle edge stays straight. The
                // +1 takes in the last column and row that fillRoundRect can touch.
                gFill.clipRect(segmentX, y, actualSegmentWidth + 1, height + 1);
                gFill.setColor(color);
                gFill.fillRoundRect(x, y, width, height, CORNER_RADIUS, CORNER_RADIUS);
            }
            finally
            {
                gFill.dispose();
            }
        }

        private Color blendColors(Color base, Color overlay, float amount)
        {
            // This is a linear mix per channel, weighted by amount: 0 gives base and 1 gives
            // overlay. For a red of 200 blended with 65 at 0.12 the result is round(176 + 7.8) =
            // 184.
            int red = Math.round(base.getRed() * (1 - amount) + overlay.getRed() * amount);
            int green = Math.round(base.getGreen() * (1 - amount) + overlay.getGreen() * amount);
            int blue = Math.round(base.getBlue() * (1 - amount) + overlay.getBlue() * amount);
            return new Color(red, green, blue);
        }
    }

    /**
     * Switches the tree between simple and advanced views. It keeps the expansion state and tries
     * to keep the selection, falling back to the nearest visible ancestor. It does nothing if the
     * mode is unchanged.
     */
    private void setSimpleView(boolean simpleView)
    {
        if (mSimpleView == simpleView)
        {
            return;
        }

        AppBuilderTreeNode selectedNode = getSelectedTreeNode();
        if (simpleView)
        {
            // When entering the simple view, a selection that the simple view hides is remembered,
            // so switching back to the advanced view can select it again. A visible selection
            // clears the remembered node.
            mSelectionHiddenBySimpleView = isNodeVisibleInSimpleView(selectedNode)
                ? null : selectedNode;
        }

        // The flag is set while the model reloads and the selection is restored, and the finally
        // block always clears it.
        mChangingViewMode = true;
        try
        {
            // Expansion must be captured before the model changes, while the paths still match the
            // current view. It is restored after reload(), which collapses the tree.
            rememberExpandedTreeNodes();
            mSimpleView = simpleView;
            getSettings().setSimpleViewPreferred(simpleView);
            getTreeModel().setSimpleView(simpleView);
            getTreeModel().reload();
            restoreExpandedTreeNodes();
            setSimpleViewOnBaseAppPanels(simpleView);
            onViewModeChanged(simpleView);
            mViewModeSelector.repaint();

            AppBuilderTreeNode selectionToRestore = selectedNode;
            // The remembered hidden node is used only when returning to the advanced view, and
            // only if it is still attached to the current root. Once used, it is cleared.
            if (!simpleView && isVisibleInCurrentView(mSelectionHiddenBySimpleView))
            {
                selectionToRestore = mSelectionHiddenBySimpleView;
                mSelectionHiddenBySimpleView = null;
            }
            // A node that the new view hides is replaced by its closest visible ancestor. If there
            // is none, the selection is cleared.
            selectionToRestore = getNearestVisibleTreeNode(selectionToRestore);
            restoreTreeSelection(selectionToRestore);
        }
        finally
        {
            mChangingViewMode = false;
        }
    }

    private boolean isNodeVisibleInSimpleView(AppBuilderTreeNode node)
    {
        boolean visible = node != null && node.isVisible(true);
        // A node counts as visible in the simple view only if it and every AppBuilderTreeNode
        // ancestor are visible there. A null node gives false.
        while (visible && node.getParent() instanceof AppBuilderTreeNode)
        {
            node = (AppBuilderTreeNode)node.getParent();
            visible = node.isVisible(true);
        }
        return visible;
    }

    private AppBuilderTreeNode getNearestVisibleTreeNode(AppBuilderTreeNode node)
    {
        while (node != null && !isVisibleInCurrentView(node))
        {
            node = node.getParent() instanceof AppBuilderTreeNode
                ? (AppBuilderTreeNode)node.getParent()
                : null;
        }
        return node;
    }

    private void restoreTreeSelection(AppBuilderTreeNode node)
    {
        if (node != null)
        {
            mTree.setSelectionPath(new TreePath(node.getPath()));
        }
        else
        {
            mTree.clearSelection();
        }
    }

    /**
     * Updates the remembered expansion state only for nodes visible in the current view. Nodes
     * hidden in this view keep their earlier state, so it survives a round trip through the other
     * mode. Nodes no longer in the tree are dropped. The set compares nodes by identity, not
     * equals.
     */
    private void rememberExpandedTreeNodes()
    {
        Set<AppBuilderTreeNode> currentNodes = Collections.newSetFromMap(new IdentityHashMap<>());
        Enumeration<?> nodes = getTreeRoot().breadthFirstEnumeration();
        while (nodes.hasMoreElements())
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode)nodes.nextElement();
            currentNodes.add(node);
            if (isVisibleInCurrentView(node))
            {
                TreePath path = new TreePath(node.getPath());
                if (mTree.isExpanded(path))
                {
                    mExpandedTreeNodes.add(node);
                }
                else
                {
                    mExpandedTreeNodes.remove(node);
                }
            }
        }
        // This prunes nodes that were removed from the tree, for example by refreshApps, so the
        // set does not keep detached nodes alive.
        mExpandedTreeNodes.retainAll(currentNodes);
    }

    private void restoreExpandedTreeNodes()
    {
        Enumeration<?> nodes = getTreeRoot().breadthFirstEnumeration();
        while (nodes.hasMoreElements())
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode)nodes.nextElement();
            // Nodes are visited breadth-first, so parents are expanded before their children.
            if (mExpandedTreeNodes.contains(node) && isVisibleInCurrentView(node))
            {
                mTree.expandPath(new TreePath(node.getPath()));
            }
        }
    }

    protected void onViewModeChanged(boolean simpleView)
    {
    }

    protected boolean isSimpleView()
    {
        return mSimpleView;
    }

    private boolean isVisibleInCurrentView(AppBuilderTreeNode node)
    {
        // A node detached from the current root is never visible, even if the model would report
        // it as visible.
        boolean visible = node != null && node.getRoot() == getTreeRoot();
        // Every ancestor up to the root must be visible in the model. This relies on every parent
        // being an AppBuilderTreeNode, because of the cast.
        while (visible && node != null)
        {
            visible = getTreeModel().isNodeVisible(node);
            node = (AppBuilderTreeNode)node.getParent();
        }
        return visible;
    }

    /**
     * Rebuilds the shared popup menu for the selected tree node. The items depend on whether the
     * node is the root, a group or an app. With no selection the menu is left empty.
     */
    protected void updatePopupMenuItems()
    {
        if (mPopupMenu == null)
        {
            mPopupMenu = new JPopupMenu();
        }
        else
        {
            mPopupMenu.removeAll();
        }

        JMenuItem mniNewApp;
        JMenuItem mniSortApps;
        JCheckBoxMenuItem mniGroupApps;
        JMenuItem mniClose;
        JMenuItem mniInstallLatestApk;
        JMenuItem mniBuildAndroidAppApk;
        JMenuItem mniBuildAndroidAppBundle;
        JMenuItem mniBuildiOSApp;
        JMenuItem mniBuildiOSAssetPackage;

        AppBuilderTreeNode node = getSelectedTreeNode();
        if (node != null)
        {
            Object nodeInfo = node.getUserObject();

            if (node.isRoot())
            {
                mniNewApp = createMenuItem(mActionNewApp, getString("Menu_File_New"));
                mPopupMenu.add(mniNewApp);

                mPopupMenu.addSeparator();
                
                mniSortApps = new JMenuItem(getString("Tree_Popup_Sort_Apps"));
                mPopupMenu.add(mniSortApps);
                mniSortApps.addActionListener((evt) -> sortApps());

                boolean viewAppsInGroups = mSettings.getBooleanPreference("view-apps-in-groups", true);
                mniGroupApps = new JCheckBoxMenuItem(getString("Tree_Popup_View_Apps_In_Groups"), viewAppsInGroups);
                mPopupMenu.add(mniGroupApps);
                mniGroupApps.addActionListener((evt) -> changeGroupApps());
            }
            else if (nodeInfo instanceof AppGroupNode)
            {
                AppGroupNode gn = (AppGroupNode)nodeInfo;

                mniNewApp = new JMenuItem(getString("Menu_File_New"));
                mPopupMenu.add(mniNewApp);
                mniNewApp.addActionListener((evt) -> newApp(gn.getGroup()));
            }
            else if (nodeInfo instanceof AppNode)
            {
                final AppDefinition app = ((AppNode)nodeInfo).getAppDefinition();
                
                addExpandAllItemToPopupMenu();
                
                mPopupMenu.addSeparator();

                mniBuildAndroidAppApk = createMenuItem(mActionBuildAndroidApk, getString("Menu_Build_Android_App_Apk"));
                mPopupMenu.add(mniBuildAndroidAppApk);

                mniBuildAndroidAppBundle = createMenuItem(mActionBuildAndroidBundle, getString("Menu_Build_Android_App_Bundle"));
                mPopupMenu.add(mniBuildAndroidAppBundle);

                // On macOS the full iOS app build is offered. On other systems only the asset
                // package is offered, and only for apps whose container type is ASSETS.
                if (OsUtils.isMac() && mCore.hasiOSApp())
                {
                    mPopupMenu.addSeparator();

                    mniBuildiOSApp = createMenuItem(mActionBuildiOSApp, getString("Menu_Build_iOS_App"));
                    mPopupMenu.add(mniBuildiOSApp);
                }

                if (!OsUtils.isMac() && mCore.hasiOSApp() && app != null
                    && app.getAppContainerType() == AppContainerType.ASSETS)
                {
                    mPopupMenu.addSeparator();

                    mniBuildiOSAssetPackage = createMenuItem(mActionBuildiOSAssetPackage,
                        getString("Menu_Build_iOS_Asset_Package"));
                    mPopupMenu.add(mniBuildiOSAssetPackage);
                }

                mPopupMenu.addSeparator();

                mniInstallLatestApk = createMenuItem(mActionInstallLatestApk,
                    getString("Menu_Build_Install_Latest_Apk"));
                mPopupMenu.add(mniInstallLatestApk);
                
                mPopupMenu.addSeparator();
                
                addViewProjectFolderToPopupMenu();
                addSendDataToSupportToPopupMenu();
                
                mPopupMenu.addSeparator();

                mniClose = new JMenuItem(getString("Tree_Popup_Close_App"));
                mPopupMenu.add(mniClose);
                mniClose.addActionListener((evt) -> closeApp());
            }
        }
    }

    private void sortApps()
    {
        boolean viewAppsInGroups = mSettings.getBooleanPreference("view-apps-in-groups", true);

        // This sorts the app list in place and then rebuilds the tree from it. The comparator
        // takes the grouping preference into account.
        getApps().sort(new AppCompare(viewAppsInGroups));
        refreshApps();
        saveSettings();
    }

    private void changeGroupApps()
    {
        // The grouping preference defaults to true when it has never been set, matching the
        // default used for the checkbox state in the menu.
        boolean viewAppsInGroups = mSettings.getBooleanPreference("view-apps-in-groups", true);
        mSettings.setPreference("view-apps-in-groups", !viewAppsInGroups);
        refreshApps();
    }
    
    private void refreshApps()
    {
        // All tree nodes are replaced by new ones, so the identity-based expansion set no longer
        // matches any of them until it is pruned.
        getTreeRoot().removeAllChildren();
        addAppsToTree();
    }

    protected void addExpandAllItemToPopupMenu()
    {
        final JMenuItem mniExpandNode = new JMenuItem(getString("Tree_Popup_Expand_All"));
        getPopupMenu().add(mniExpandNode);
        mniExpandNode.addActionListener((evt) -> expandNodeCompletely(getSelectedTreeNode()));

        Font f = mniExpandNode.getFont();
        mniExpandNode.setFont(f.deriveFont(Font.BOLD));
    }
    
    private void addViewProjectFolderToPopupMenu()
    {
        JMenuItem mniViewProjectFolder = createMenuItem(mActionViewProjectFolder,
            getString("Menu_File_View_Project_Folder"));
        getPopupMenu().add(mniViewProjectFolder);
    }
    
    private void addSendDataToSupportToPopupMenu()
    {
        final JMenuItem mniSendDataToSupport = new JMenuItem(getString("Menu_Help_Send_Data_To_Support"));
        mniSendDataToSupport.addActionListener((evt) -> {
            AppDefinition app = getCurrentApp();
            showSupportDataCollector(app != null ? app.getFilename() : null);
        });
        getPopupMenu().add(mniSendDataToSupport);
    }
    
    private void viewAppProjectFolder()
    {
        AppDefinition app = getCurrentApp();
        if (app == null)
        {
            return;
        }

        String filename = app.getFilename();
        String folder = FileUtils.getParentDirOfFile(filename);
        if (FileUtils.directoryExists(folder))
        {
            FileUtils.viewFolder(folder);
        }
    }

    protected JPopupMenu getPopupMenu()
    {
        return mPopupMenu;
    }

    void displayAboutBox()
    {
        // Remember the experimental mode so that a change made in the about box can be detected.
        boolean experimentalMode = getSettings().isExperimentalMode();
        
        AboutBoxDialog dlg = new AboutBoxDialog(this, getSettings(), getString("About_Box_Title"));
        dlg.setVisible(true);
        
        // If the experimental mode setting changed then we'll need to reload the apps in the tree.
        if (experimentalMode != getSettings().isExperimentalMode())
        {
            refreshApps();
            addExperimentalMenuItems();
        }
    }

    protected void viewLogs()
    {
        LogsDialog dlg = new LogsDialog(this, mSettings, getString("Logs_Title"));
        dlg.setVisible(true);
    }
    
    protected void viewLogcat()
    {
        // A disposed logcat dialog is replaced with a new one. A dialog that is still displayable
        // is reused and brought to the front.
        if (mLogcatDialog == null || !mLogcatDialog.isDisplayable())
        {
            mLogcatDialog = new LogcatDialog(this, mSettings);
        }
        mLogcatDialog.setVisible(true);
        mLogcatDialog.toFront();
        mLogcatDialog.requestFocus();
    }

    protected void newKeyStore()
    {
        NewKeyStoreDialog dlg = new NewKeyStoreDialog(this, mSettings);
        dlg.setVisible(true);
    }

}

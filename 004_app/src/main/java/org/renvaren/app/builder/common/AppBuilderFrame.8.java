package org.renvaren.app.builder.common;
import java.awt.CardLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import org.renvaren.app.builder.common.components.AppBuilderTreeModel;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.dialog.BuildMultipleAppsDialog;
import org.renvaren.app.builder.common.feed.FeedsPanel;
import org.renvaren.app.builder.common.node.AboutNode;
import org.renvaren.app.builder.common.node.AnalyticsNode;
import org.renvaren.app.builder.common.node.AppGroupNode;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.node.AudioNode;
import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.builder.common.node.FeedsNode;
import org.renvaren.app.builder.common.node.FontsNode;
import org.renvaren.app.builder.common.node.IconsNode;
import org.renvaren.app.builder.common.node.InterfaceNode;
import org.renvaren.app.builder.common.node.NavigationDrawerNode;
import org.renvaren.app.builder.common.node.OnboardingNode;
import org.renvaren.app.builder.common.panel.AnalyticsPanel;
import org.renvaren.app.builder.common.panel.AppExpiryPanel;
import org.renvaren.app.builder.common.panel.AppIosAssetPackagePanel;
import org.renvaren.app.builder.common.panel.AppIosIpaPanel;
import org.renvaren.app.builder.common.panel.AppIosSigningPanel;
import org.renvaren.app.builder.common.panel.AppIosTypePanel;
import org.renvaren.app.builder.common.panel.AppSecurityPanel;
import org.renvaren.app.builder.common.panel.BaseAboutPanel;
import org.renvaren.app.builder.common.panel.BaseAudioPanel;
import org.renvaren.app.builder.common.panel.BaseInterfacePanel;
import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.panel.DocumentsPanel;
import org.renvaren.app.builder.common.panel.FirebasePanel;
import org.renvaren.app.builder.common.panel.GraphicsPanel;
import org.renvaren.app.builder.common.panel.IconsPanel;
import org.renvaren.app.builder.common.panel.IllustrationsPanel;
import org.renvaren.app.builder.common.panel.OnboardingPanel;
import org.renvaren.app.builder.common.panel.PwaPanel;
import org.renvaren.app.builder.common.panel.UserAccountsPanel;
import org.renvaren.app.builder.common.panel.VideoPanel;
import org.renvaren.app.builder.common.publish.PublishingAppStorePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Main window of the builder: a tree of apps and their settings nodes on one side, and a card
 * panel on the other that shows the page for the selected node. It also receives change, checker,
 * loading, writer and go-to-page callbacks from the panels it shows.
 */
public abstract class AppBuilderFrame extends JFrame implements AppChangeListener,
        AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback,
        AppWriterCallback, CommonGoToPageListener
{
    private final Settings mSettings;
    private final AppBuilderCore mCore;

    private JPanel mCards;
    protected JTree mTree;
    private JLabel lblAppTitle;
    private JLabel lblPageTitle;
    private JLabel lblPageTitle2;

    protected BaseAboutPanel mAboutPanel;
    protected BaseAudioPanel mAudioPanel;
    protected FirebasePanel mFirebasePanel;
    protected IconsPanel mIconsPanel;
    protected GraphicsPanel mGraphicsPanel;
    protected IllustrationsPanel mIllustrationsPanel;
    protected BaseInterfacePanel mInterfacePanel;
    protected BaseNavigationDrawerPanel mNavigationMenuPanel;
    protected OnboardingPanel mOnboardingPanel;
    protected PublishingAppStorePanel mAppStorePanel;
    protected PwaPanel mPwaPanel;
    protected FeedsPanel mFeedsPanel;
    protected DocumentsPanel mDocumentsPanel;
    protected UserAccountsPanel mUserAccountsPanel;
    protected VideoPanel mVideoPanel;
    protected AnalyticsPanel mAnalyticsPanel;

    private Font mDefaultAppTitleFont;
    private Font mDefaultPageTitleFont;

    private boolean isIosAppPanel(String panelClassName)
    {
        // These checks compare class names as strings, so a panel is matched by its exact class
        // name only.
        return AppIosTypePanel.class.getName().equals(panelClassName) ||
                AppIosIpaPanel.class.getName().equals(panelClassName) ||
                AppIosSigningPanel.class.getName().equals(panelClassName) ||
                AppIosAssetPackagePanel.class.getName().equals(panelClassName);

    }

    private boolean isSecurityAppPanel(String panelClassName)
    {
        return AppExpiryPanel.class.getName().equals(panelClassName) ||
                AppSecurityPanel.class.getName().equals(panelClassName);
    }

    private void showAboutPage(AppDefinition app)
    {
        // Unlike showAbout, this version shows a page title that includes the app.
        showPage(app, "About", getAppPageTitle(getString("About")));
        mAboutPanel.update(getCurrentApp());
    }

    protected void showAbout(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "About");
        mAboutPanel.update(getCurrentApp());
    }

    protected void showAudioPage(AppDefinition app)
    {
        showPage(app, "Audio", getString("Audio"));
        mAudioPanel.update(app);
        mAudioPanel.setAppNeedsLoadingListener(this);
    }

    protected void showAudio(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Audio");
        mAudioPanel.update(getCurrentApp());
        mAudioPanel.setAppNeedsLoadingListener(this);
    }

    protected void showDatabasePage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Firebase");
        mFirebasePanel.update(getCurrentApp());
    }

    protected void showDatabasePage(AppDefinition app)
    {
        showPage(app, "Firebase", getString("Database"));
        mFirebasePanel.update(getCurrentApp());
    }

    protected void showIconsPage(AppDefinition app, String tabTitleId)
    {
        showPage(app, "Icons", getString("Images"));
        mIconsPanel.update(getCurrentApp());
        mIconsPanel.moveToTab(tabTitleId);
    }

    protected void showAnalytics(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Analytics");
        mAnalyticsPanel.update(getCurrentApp());
    }

    protected void showAnalyticsPage(AppDefinition app)
    {
        showPage(app, "Analytics", getString("Analytics"));
        mAnalyticsPanel.update(getCurrentApp());
    }

    protected void showIllustrations(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Illustrations");
        mIllustrationsPanel.update(getCurrentApp());
    }

    protected void showIconsPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Icons");
        mIconsPanel.update(getCurrentApp());
    }

    private void showInterfacePage(AppDefinition app)
    {
        showPage(app, "Interface", getString("Interface"));
        mInterfacePanel.update(getCurrentApp());
    }

    protected void showSummaryInterfaceLanguagesPage(AppDefinition app)
    {
        showPage(app, "Interface", getString("Interface"));
        mInterfacePanel.update(getCurrentApp());
        mInterfacePanel.moveToTabWithTitle("Interface_Languages");
        selectNodeInTree(app, InterfaceNode.class);
    }

    protected void showInterfacePage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Interface");
        mInterfacePanel.update(getCurrentApp());
    }

    protected void showGraphicsPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Graphics");
        mGraphicsPanel.update(getCurrentApp());
    }

    protected void showNavigationDrawerPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Navigation_Drawer");
        mNavigationMenuPanel.update(getCurrentApp());
    }

    protected void showNavigationDrawerPage(AppDefinition app)
    {
        showPage(app, "Navigation_Drawer", NavigationDrawerNode.getTitle());
        mNavigationMenuPanel.update(getCurrentApp());
        AppBuilderTreeNode node = getNavigationDrawerNode(app);
        selectNode(node);
    }

    protected void showOnboardingPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Onboarding");
        mOnboardingPanel.update(getCurrentApp());
    }

    protected void showOnboardingPage(AppDefinition app)
    {
        showPage(app, "Onboarding", getString("Node_Onboarding"));
        mOnboardingPanel.update(getCurrentApp());
        selectNodeInTree(app, OnboardingNode.class);
    }

    protected void showPublishPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Publish");
        // The tree-node version also registers this frame as the change listener. The app-based
        // version further down does not.
        mAppStorePanel.setCheckerCallback(this);
        mAppStorePanel.setAppChangeListener(this);
        mAppStorePanel.update(getCurrentApp());
    }

    protected void showPublishPage(AppDefinition app, String panelClassName)
    {
        showPage(app, "Publish", getString("Page_Publish"));
        mAppStorePanel.setCheckerCallback(this);
        mAppStorePanel.update(getCurrentApp());
        mAppStorePanel.moveToTab(panelClassName);
    }

    protected void showPwaPage(AppDefinition app, String panelName)
    {
        showPage(app, "Pwa", getString("Page_PWA"));
        mPwaPanel.update(getCurrentApp());
        mPwaPanel.moveToTab(panelName);
    }

    protected void showUserAccountsPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "User_Accounts");
        mUserAccountsPanel.update(getCurrentApp());
    }

    protected void showVideoPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Video");
        mVideoPanel.update(getCurrentApp());
        mVideoPanel.setAppChangeListener(this);
    }

    protected void showVideoPage(AppDefinition app)
    {
        showPage(app, "Video", getString("Video"));
        mVideoPanel.update(getCurrentApp());
        mVideoPanel.setAppChangeListener(this);
    }

    protected void showPwaPage(AppDefinition app)
    {
        // An empty key is passed here. This overload does not update the PWA panel and does not
        // move to a tab.
        showPage(app, "Pwa", getString(""));
    }

    private void showCard(String pageId)
    {
        CardLayout cl = (CardLayout) (mCards.getLayout());
        cl.show(mCards, pageId);
    }

    private void showWelcomePage()
    {
        // "-" is the card id used for the welcome page.
        showCard("-");
        updateTitle("");
    }

    private void buildMultipleApps()
    {
        // The dialog is modal, so setVisible blocks until it closes and the results can then be
        // read.
        BuildMultipleAppsDialog dlg = new BuildMultipleAppsDialog(getRootWindow(), getApps(),
                mCore.getAppChecker(), getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful())
        {
            List<AppDefinition> appsToBuild = dlg.getAppsToBuild();
            EnumSet<AppPlatform> platforms = dlg.getSelectedPlatforms();
            AppBuildType buildType = dlg.getSelectedBuildType();

            // A confirmed dialog with no apps selected starts no build.
            if (!appsToBuild.isEmpty())
            {
                buildApps(appsToBuild, platforms, buildType);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    //    title methods
    ////////////////////////////////////////////////////////////////////

    protected void updateTitle(String title)
    {
        // With an app loaded, the label reads "ProjectName:". Otherwise it shows the program name
        // from the settings.
        AppDefinition app = getCurrentApp();
        String appTitle = (app != null) ? app.getProjectName() + ":" :
                getSettings().getProgramName();
        Font font = getFontToDisplayText(app, mDefaultAppTitleFont, lblAppTitle.getFont(),
                appTitle);
        lblAppTitle.setFont(font);
        lblAppTitle.setText(appTitle);

        // Clears the second page title whenever the main title changes.
        setTitles(title, "");
    }

    protected void setTitles(String bookTitle1, String bookTitle2)
    {
        AppDefinition app = getCurrentApp();
        Font font = getFontToDisplayText(app, mDefaultPageTitleFont, lblPageTitle.getFont(),
                bookTitle1);
        lblPageTitle.setFont(font);
        // A null title is shown as an empty label. The font lookup above still receives the raw
        // value.
        lblPageTitle.setText(StringUtils.nullToEmpty(bookTitle1));

        font = getFontToDisplayText(app, mDefaultPageTitleFont, lblPageTitle2.getFont(),
                bookTitle2);
        lblPageTitle2.setFont(font);
        lblPageTitle2.setText(StringUtils.nullToEmpty(bookTitle2));
    }

    /**
     * Picks a title font able to show every character of text. The default font is tried first,
     * then the font already on the label, then a custom font from the current app's font files at
     * the label's current size. If nothing fits, the default is kept. With no current app, custom
     * fonts are never tried.
     */
    private Font getFontToDisplayText(AppDefinition app, Font defaultFont, Font currentFont,
                                      String text)
    {
        Font font = defaultFont;
        if (!FontUtils.canDisplay(font, text))
        {
            if (FontUtils.canDisplay(currentFont, text))
            {
                font = currentFont;
            }
            else if (app != null)
            {
                font = getFontFileManager().getCustomFontForText(text,
                        currentFont.getSize());
                font = (font == null) ? defaultFont : font;
            }
        }
        return font;
    }

    /**
     * Creates a new manager on every call, tied to the app current at that moment.
     */
    protected FontFileManager getFontFileManager()
    {
        return new FontFileManager(getCurrentApp(), getSettings());
    }

    ////////////////////////////////////////////////////////////////////
    //    TreeUtil methods
    ////////////////////////////////////////////////////////////////////

    protected AppBuilderTreeModel getTreeModel()
    {
        return (AppBuilderTreeModel) mTree.getModel();
    }

    public void focusTree()
    {
        mTree.requestFocus();
    }

    protected AppBuilderTreeNode getSelectedTreeNode()
    {
        // Returns null when nothing is selected, and the cast assumes every node in the tree is an
        // AppBuilderTreeNode.
        return (AppBuilderTreeNode) mTree.getLastSelectedPathComponent();
    }

    protected AppBuilderTreeNode getNodeForPageId(AppDefinition app, String pageId)
    {
        AppBuilderTreeNode result = null;
        // Breadth-first search returns the shallowest matching node. The app is compared by
        // identity, so a reloaded AppDefinition that is equal but not the same object will not
        // match.
        Enumeration<?> e = getTreeRoot().breadthFirstEnumeration();
        while (e.hasMoreElements())
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode) e.nextElement();
            // Nodes whose user object is not a BaseNode, such as the root or group nodes, have no
            // page id and are skipped.
            if (!(node.getUserObject() instanceof BaseNode))
                continue;

            BaseNode bn = (BaseNode) node.getUserObject();
            if (bn.hasPageId() && bn.getPageId().equals(pageId) &&
                    bn.getAppDefinition() == app)
            {
                result = node;
                break;
            }

        }
        return result;
    }

    protected AppBuilderTreeNode getNodeForFinderPageId(String pageId)
    {
        return getNodeForPageId(getCurrentApp(), pageId);
    }

    protected Object getSelectedNodeInfo()
    {
        AppBuilderTreeNode node = getSelectedTreeNode();
        return getNodeInfo(node);
    }

    protected Object getNodeInfo(AppBuilderTreeNode node)
    {
        return (node != null) ? node.getUserObject() : null;
    }

    /**
     * Expanding before selecting makes the selected path visible. Null is ignored.
     */
    protected void selectNode(TreeNode node)
    {
        if (node != null)
        {
            expandNode(node);
            TreeNode[] pathNodes = getTreeModel().getPathToRoot(node);
            TreePath path = new TreePath(pathNodes);
            mTree.setExpandsSelectedPaths(true);
            mTree.setSelectionPath(path);
        }
    }

    protected void selectAndExpandAppNode(AppDefinition app)
    {
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null)
        {
            expandAppNodePartially(appNode);
            selectNode(appNode);
            mTree.requestFocus();
        }
    }

    protected void expandAppNodeCompletely(AppDefinition app)
    {
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null)
        {
            expandNodeCompletely(appNode);
        }
    }

    /**
     * Expands the whole subtree depth-first. Each call also re-expands all ancestors through
     * expandNode, so the cost grows with depth times size.
     */
    protected void expandNodeCompletely(TreeNode node)
    {
        expandNode(node);
        for (int i = 0; i < node.getChildCount(); i++)
        {
            expandNodeCompletely(node.getChildAt(i));
        }
    }

    protected void expandAppNodePartially(TreeNode node)
    {
        expandNode(node);
    }

    protected void expandAppNodePartially(AppDefinition app)
    {
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null)
        {
            expandAppNodePartially(appNode);
        }
    }

    /**
     * Recurses up to the root first, so every ancestor is expanded before this node. getRowForPath
     * returns -1 for a row that is not visible, and expanding the parents first makes the node's
     * row visible so its own expandRow works. Null stops the recursion at the root's parent.
     */
    protected void expandNode(TreeNode node)
    {
        if (node != null)
        {
            expandNode(node.getParent());
            TreeNode[] pathNodes = getTreeModel().getPathToRoot(node);
            TreePath path = new TreePath(pathNodes);
            int row = mTree.getRowForPath(path);
            mTree.expandRow(row);
        }
    }

    protected AppBuilderTreeNode getAppNode(AppDefinition app)
    {
        return getNode(app, AppNode.class);
    }

    protected AppBuilderTreeNode getAudioNode(AppDefinition app)
    {
        return getNode(app, AudioNode.class);
    }

    protected AppBuilderTreeNode getFontsNode(AppDefinition app)
    {
        return getNode(app, FontsNode.class);
    }

    protected AppBuilderTreeNode getIconsNode(AppDefinition app)
    {
        return getNode(app, IconsNode.class);
    }

    protected AppBuilderTreeNode getAboutNode(AppDefinition app)
    {
        return getNode(app, AboutNode.class);
    }

    protected AppBuilderTreeNode getAnalyticsNode(AppDefinition app)
    {
        return getNode(app, AnalyticsNode.class);
    }

    protected AppBuilderTreeNode getNavigationDrawerNode(AppDefinition app)
    {
        return getNode(app, NavigationDrawerNode.class);
    }

    protected AppBuilderTreeNode getNode(AppDefinition app, Class nodeClass)
    {
        AppBuilderTreeNode result = null;
        Enumeration<?> e = getTreeRoot().breadthFirstEnumeration();
        // Stops at the first match. The node class must match exactly, so a subclass of nodeClass
        // is not found.
        while (e.hasMoreElements() && result == null)
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode) e.nextElement();
            if (node.getUserObject() instanceof BaseNode)
            {
                BaseNode bn = (BaseNode) node.getUserObject();
                // Identity comparison ties each settings node to the exact AppDefinition instance
                // it was built for.
                if (bn.getClass().equals(nodeClass) && bn.getAppDefinition() == app)
                {
                    result = node;
                }
            }
        }
        return result;
    }

    protected AppBuilderTreeNode getAppGroupNode(String group)
    {
        AppBuilderTreeNode result = null;
        Enumeration<?> e = getTreeRoot().breadthFirstEnumeration();
        while (e.hasMoreElements() && result == null)
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode) e.nextElement();
            if (node.getUserObject() instanceof AppGroupNode)
            {
                AppGroupNode gn = (AppGroupNode) node.getUserObject();
                // getGroup() must not be null here, or this throws for any group node in the tree.
                if (gn.getGroup().equals(group))
                {
                    result = node;
                }
            }
        }
        return result;
    }

    /**
     * Group nodes are collected first and removed after the walk, because removing nodes while the
     * breadth-first enumeration is still running would disturb it. Only groups left with no
     * children are deleted.
     */
    private void removeEmptyAppGroupNodesFromTree()
    {
        List<AppBuilderTreeNode> nodesToDelete = new ArrayList<>();
        Enumeration<?> e = getTreeRoot().breadthFirstEnumeration();
        while (e.hasMoreElements())
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode) e.nextElement();
            if (node.getUserObject() instanceof AppGroupNode)
            {
                if (node.getChildCount() == 0)
                {
                    nodesToDelete.add(node);
                }
            }
        }

        for (AppBuilderTreeNode n : nodesToDelete)
        {
            getTreeModel().removeNodeFromParent(n);
        }
    }

    protected AppBuilderTreeNode getTreeRoot()
    {
        return (AppBuilderTreeNode) getTreeModel().getRoot();
    }

    protected void deleteSelectedTreeNode()
    {
        AppBuilderTreeNode node = getSelectedTreeNode();
        if (node != null)
        {
            Object nodeInfo = node.getUserObject();
            // Only app nodes can be deleted. Selecting a settings node under an app does nothing.
            if (nodeInfo instanceof AppNode)
            {
                AppNode an = (AppNode) nodeInfo;
                removeAppFromTree(node, an.getAppDefinition());
            }
        }
    }

    @Override
    public void onAppProjectNameEdited(AppDefinition app)
    {
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null)
        {
            // Only repaints the node label. The tree structure is unchanged.
            getTreeModel().nodeChanged(appNode);
            updateTitle("App");
        }
    }

    @Override
    public void onAppProjectGroupChanged(AppDefinition app)
    {
        // Moves the app under its new group by removing it from the tree and adding it back.
        // Nothing is done when the app has no node in the tree.
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null)
        {
            removeAppFromTree(appNode, app);
            addAppToTreeAndRefresh(app);
            expandTreeToGroup(app);
            selectAppInTree(app);
        }
    }

    /**
     * Expand tree to the app's group.
     */
    private void expandTreeToGroup(AppDefinition app)
    {
        // Apps without a project group sit outside any group node, so there is nothing to expand.
        if (app.hasProjectGroup())
        {
            AppBuilderTreeNode groupNode = getAppGroupNode(app.getProjectGroup());
            if (groupNode != null)
                mTree.expandPath(new TreePath(groupNode.getPath()));
        }
    }

    @Override
    public List<String> getListOfProjectGroups()
    {
        return getListOfProjectGroups(getApps());
    }

    /**
     * LinkedHashSet removes duplicate groups and keeps the order in which each group first appears
     * among the apps. Apps with no group still add their value, so that value can appear once in
     * the list.
     */
    public static List<String> getListOfProjectGroups(List<AppDefinition> apps)
    {
        Set<String> groups = new LinkedHashSet<>(); // use a set to get rid of duplicates
        for (AppDefinition app : apps)
        {
            groups.add(app.getProjectGroup());
        }
        return new ArrayList<>(groups);
    }

    @Override
    public void onGotoFileSourcePage(AppDefinition app)
    {
        showAudioPage(app);
    }

    @Override
    public void onGoToContentsMenuPage(AppDefinition app)
    {
    }

    @Override
    public void onGoToNavigationDrawerPage(AppDefinition app)
    {
        showNavigationDrawerPage(app);
    }

    protected void showDocumentsPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Documents");
        mDocumentsPanel.update(getCurrentApp());
        mDocumentsPanel.setGoToPageListener(this);
    }

    protected void showFeedsPage(AppBuilderTreeNode treeNode)
    {
        showPage(treeNode, "Feeds");
        mFeedsPanel.update(getCurrentApp());
    }

    protected void showFeedsPage(AppDefinition app)
    {
        showPage(app, "Feeds", getString("Feeds_Title"));
        mFeedsPanel.update(getCurrentApp());
        selectNodeInTree(app, FeedsNode.class);
    }

    /**
     * The tab id is not used. Only the page is shown and the fonts node selected.
     */
    protected void showSummaryFontsPage(AppDefinition app, String tabTitleId)
    {
        showPage(app, "Fonts", getString("Fonts"));
        selectNodeInTree(app, FontsNode.class);
    }

    /**
     * Only the "Feeds" and "Onboarding" page ids are handled. Any other id does nothing.
     */
    protected void showSummaryEngagementPage(AppDefinition app, String pageId)
    {
        if ("Feeds".equals(pageId))
            showFeedsPage(app);
        else if ("Onboarding".equals(pageId))
            showOnboardingPage(app);
    }

    @Override
    public void onChangesEdited(AppDefinition app)
    {
    }

    /**
     * Reloads an edited project from disk and replaces it everywhere. The steps run in order:
     * remove the tree node, drop the old instance from the app list, rename files, clear
     * thumbnails, then load. Because lookups compare by identity, the stale instance must be gone
     * before the new one is added. The renaming must finish before loadApp reads
     * app.getFilename().
     */
    @Override
    public AppDefinition onAppProjectUpdated(AppDefinition app)
    {
        // get info, remove current node, remove app from list
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null)
        {
            removeAppFromTree(appNode, app);
        }
        // Removal is done on the core's live list, so callers holding getApps() see the change.
        mCore.getApps().remove(app);

        // rename project folders and files if the project file name changed
        // and clear the thumbnail cache
        mCore.renameFilesAndFoldersIfProjectFilenameChanged(app);
        mCore.clearThumbnailCache(app);

        // reload
        AppDefinition updatedApp = mCore.loadApp(app.getFilename());

        // add the app back and reselect it in the tree
        addAppToTreeAndRefresh(updatedApp);
        expandTreeToGroup(updatedApp);
        selectAppInTree(updatedApp);

        // Callers must use the returned instance from now on. The old one is no longer in the tree
        // or the list.
        return updatedApp;
    }

    protected Settings getSettings()
    {
        return mSettings;
    }

    protected AppDefinition getCurrentApp()
    {
        return mCore.getCurrentApp();
    }

    protected void setCurrentApp(AppDefinition app)
    {
        // Action states are refreshed after every change of the current app, including a change to
        // null.
        mCore.setCurrentApp(app);
        updateAppActionStates();
    }

    protected List<AppDefinition> getApps()
    {
        return mCore.getApps();
    }
}

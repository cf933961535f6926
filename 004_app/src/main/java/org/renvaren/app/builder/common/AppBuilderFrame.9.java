package org.renvaren.app.builder.common;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.dialog.CopyProjectDialog;
import org.renvaren.app.builder.common.dialog.FinderDialog;
import org.renvaren.app.builder.common.dialog.SettingsDialog;
import org.renvaren.app.builder.common.node.AboutNode;
import org.renvaren.app.builder.common.node.AnalyticsNode;
import org.renvaren.app.builder.common.node.AppAndroidNode;
import org.renvaren.app.builder.common.node.AppIosNode;
import org.renvaren.app.builder.common.node.AppNamePackageNode;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.node.AppSecurityNode;
import org.renvaren.app.builder.common.node.AppSettingsNode;
import org.renvaren.app.builder.common.node.AppearanceNode;
import org.renvaren.app.builder.common.node.AudioNode;
import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.builder.common.node.DataAnalyticsNode;
import org.renvaren.app.builder.common.node.EngagementNode;
import org.renvaren.app.builder.common.node.FirebaseNode;
import org.renvaren.app.builder.common.node.GraphicsNode;
import org.renvaren.app.builder.common.node.IconsNode;
import org.renvaren.app.builder.common.node.IllustrationsNode;
import org.renvaren.app.builder.common.node.InterfaceNode;
import org.renvaren.app.builder.common.node.MediaNode;
import org.renvaren.app.builder.common.node.NavigationDrawerNode;
import org.renvaren.app.builder.common.node.NavigationNode;
import org.renvaren.app.builder.common.node.OnboardingNode;
import org.renvaren.app.builder.common.node.PublishingAppStoreNode;
import org.renvaren.app.builder.common.node.PublishingNode;
import org.renvaren.app.builder.common.node.UserAccountsNode;
import org.renvaren.app.builder.common.node.VideoNode;
import org.renvaren.app.builder.common.panel.AppAndroidPanel;
import org.renvaren.app.builder.common.panel.AppsOverviewPanel;
import org.renvaren.app.builder.common.panel.BaseFormattingPanel;
import org.renvaren.app.builder.common.panel.BaseNavigationDrawerPanel;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.panel.TreeParentCardsPanel;
import org.renvaren.app.builder.common.panel.VideoPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FinderItem;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.FinderItemsBuilder;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class AppBuilderFrame extends JFrame implements AppChangeListener, AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback, AppWriterCallback,
        CommonGoToPageListener {

    private JPanel mCards;

    // region Simple View
    private boolean mSimpleView = true;
    // endregion

    // region Simple Toolbar
    private JToolBar mToolbar;
    // endregion

    // region Panels

    // region Apps Panels
    protected AppAndroidPanel mAppAndroidPanel;
    // endregion

    // endregion

    // region Tree Pages
    private TreeParentCardsPanel mTreeParentCardsPanel;
    private AppsOverviewPanel mAppsOverviewPanel;
    /**
     * Holds only the workers from the latest overview load; they are cancelled and the list is
     * cleared at the start of each reload.
     */
    private final List<SwingWorker<Boolean, Void>> mAppsOverviewStatusWorkers = new ArrayList<>();
    /**
     * Keyed weakly by app so that closing or removing an app does not keep its definition alive
     * through this cache.
     */
    private final Map<AppDefinition, TreeParentCardsPanel.CardCornerStatus> mAppsOverviewStatusCache =
            new WeakHashMap<>();
    // endregion

    // region Multimedia
    protected VideoPanel mVideoPanel;
    // endregion

    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    protected int showYesNoDialog(String title, String message) {
        return JOptionPane.showConfirmDialog(this, message,
                title, JOptionPane.YES_NO_OPTION);
    }

    private void addInterfaceTranslations() {
        InterfaceTranslationManager translationManager = new InterfaceTranslationManager(this, getSettings());
        translationManager.addTranslationsFromFile();
    }

    protected void updateRightPanelOnTreeNodeSelectionChange() {
        updateRightPanelOnTreeNodeSelectionChange(getSelectedTreeNode());
    }

    protected void updateRightPanelOnTreeNodeSelectionChange(AppBuilderTreeNode treeNode) {
        // Get the selected tree node object information.
        Object nodeInfo = getNodeInfo(treeNode);

        // The root is checked first because it may carry no user object, and its page does not
        // depend on nodeInfo.
        if (treeNode == getTreeRoot()) {
            showAppsOverviewPage();
        }
        else if (nodeInfo != null) {

            // Determine what kind of object the node is and create the page accordingly.
            if (nodeInfo instanceof AppNode) {
                AppNode an = (AppNode) nodeInfo;
                showAppSummaryPage(an);
            } else if (isTreeParentCardsNode(nodeInfo)) {
                showTreeParentCardsPage(treeNode);
            } else if (nodeInfo instanceof AppSettingsNode) {
                BaseNode node = (BaseNode) nodeInfo;
                showAppNamePackagePage(node.getAppDefinition(), null);
            } else if (nodeInfo instanceof AppNamePackageNode) {
                BaseNode node = (BaseNode) nodeInfo;
                showAppNamePackagePage(node.getAppDefinition(), null);
            } else if (nodeInfo instanceof AppAndroidNode) {
                BaseNode node = (BaseNode) nodeInfo;
                showAppAndroidPage(node.getAppDefinition(), null);
            } else if (nodeInfo instanceof AppIosNode) {
                BaseNode node = (BaseNode) nodeInfo;
                showAppIosPage(node.getAppDefinition(), null);
            } else if (nodeInfo instanceof AppSecurityNode) {
                BaseNode node = (BaseNode) nodeInfo;
                showAppSecurityPage(node.getAppDefinition(), null);
            } else if (nodeInfo instanceof AboutNode) {
                showAbout(treeNode);
            } else if (nodeInfo instanceof AnalyticsNode) {
                showAnalytics(treeNode);
            } else if (nodeInfo instanceof AudioNode) {
                showAudio(treeNode);
            } else if (nodeInfo instanceof FirebaseNode) {
                showDatabasePage(treeNode);
            } else if (nodeInfo instanceof IllustrationsNode) {
                showIllustrations(treeNode);
            } else if (nodeInfo instanceof IconsNode) {
                showIconsPage(treeNode);
            } else if (nodeInfo instanceof GraphicsNode) {
                showGraphicsPage(treeNode);
            } else if (nodeInfo instanceof NavigationDrawerNode) {
                showNavigationDrawerPage(treeNode);
            } else if (nodeInfo instanceof OnboardingNode) {
                showOnboardingPage(treeNode);
            } else if (nodeInfo instanceof PublishingAppStoreNode) {
                showPublishPage(treeNode);
            } else if (nodeInfo instanceof InterfaceNode) {
                showInterfacePage(treeNode);
            } else if (nodeInfo instanceof UserAccountsNode) {
                showUserAccountsPage(treeNode);
            } else if (nodeInfo instanceof VideoNode) {
                showVideoPage(treeNode);
            }
        }
    }

    protected void showAppsOverviewPage() {
        // With no apps the overview has nothing to show, so the welcome page appears instead and
        // the current app is left unchanged.
        if (getApps().isEmpty()) {
            showWelcomePage();
        } else {
            // The overview belongs to no single app, so the current app is cleared before the page
            // is shown.
            setCurrentApp(null);
            showCard("Apps_Overview");
            updateTitle(getString("Tree_Apps"));
            mAppsOverviewPanel.update(getApps(), this::getAppNode);
            loadAppsOverviewBuildStatuses();
        }
    }

    /**
     * Cancels every worker from the previous load before starting new ones, so a slow result from
     * an earlier overview can never overwrite a status set by the current one. A cancelled
     * worker's done() still runs, but it skips the update through its isCancelled() check.
     */
    private void loadAppsOverviewBuildStatuses() {
        for (SwingWorker<Boolean, Void> worker : mAppsOverviewStatusWorkers) {
            worker.cancel(true);
        }

        mAppsOverviewStatusWorkers.clear();

        for (AppDefinition app : getApps()) {
            // A cached status is reused only while the app has no unsaved changes; a modified app
            // is always checked again in the background, because edits can change its build
            // warnings.
            TreeParentCardsPanel.CardCornerStatus cachedStatus = mAppsOverviewStatusCache.get(app);
            if (cachedStatus != null && !app.isModified()) {
                mAppsOverviewPanel.setCardCornerStatus(getAppNode(app), cachedStatus);
                continue;
            }

            // getBuildWarnings runs off the event thread in doInBackground, and done() runs back
            // on the event thread, so the cache and the panel are only touched from the UI thread.
            SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
                @Override
                protected Boolean doInBackground() {
                    return getBuildWarnings(app).isEmpty();
                }

                @Override
                protected void done() {
                    try {
                        // get() on a cancelled worker throws CancellationException; the check
                        // avoids that path and leaves the card as it was.
                        if (!isCancelled()) {
                            TreeParentCardsPanel.CardCornerStatus status =
                                    get() ? TreeParentCardsPanel.CardCornerStatus.READY : TreeParentCardsPanel.CardCornerStatus.NOT_READY;
                            // The status is stored under the AppDefinition in a WeakHashMap, so an
                            // entry vanishes once the app is no longer referenced elsewhere.
                            mAppsOverviewStatusCache.put(app, status);
                            mAppsOverviewPanel.setCardCornerStatus(getAppNode(app), status);
                        }
                    } catch (CancellationException e) {
                        // The worker was cancelled by a newer status load.
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag rather than swallowing it, so code further
                        // up the thread can still see it.
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            };
            mAppsOverviewStatusWorkers.add(worker);
            worker.execute();
        }
    }

    protected boolean isTreeParentCardsNode(Object nodeInfo) {
        return nodeInfo instanceof AppSettingsNode ||
                nodeInfo instanceof AppearanceNode ||
                nodeInfo instanceof DataAnalyticsNode ||
                nodeInfo instanceof EngagementNode ||
                nodeInfo instanceof PublishingNode ||
                nodeInfo instanceof NavigationNode ||
                nodeInfo instanceof MediaNode;
    }

    protected void showTreeParentCardsPage(AppBuilderTreeNode treeNode) {
        if (treeNode != null && treeNode.getUserObject() instanceof BaseNode) {
            BaseNode node = (BaseNode) treeNode.getUserObject();
            mTreeParentCardsPanel.update(
                    getTreeParentPageDescription(node),
                    getTreeParentCards(treeNode));
            showPage(node, "Tree_Parent_Cards", treeNode.toString());
        }
    }

    private String getTreeParentPageDescription(BaseNode node) {
        String descriptionId = node.getCardsPageDescriptionStringId();
        String result = "";
        if (StringUtils.isNotBlank(descriptionId) && StringManager.INSTANCE.hasString(descriptionId)) {
            result = getString(descriptionId);
        }

        return cleanTreeParentCardDescription(result);
    }

    private List<TreeParentCardsPanel.TreeParentCard> getTreeParentCards(AppBuilderTreeNode parentNode) {
        List<TreeParentCardsPanel.TreeParentCard> cards = new ArrayList<>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            AppBuilderTreeNode childNode = (AppBuilderTreeNode) parentNode.getChildAt(i);
            // Only children that are visible in the tree model become cards, so hidden nodes never
            // show up on a parent's cards page.
            if (getTreeModel().isNodeVisible(childNode) && childNode.getUserObject() instanceof BaseNode) {
                cards.add(new TreeParentCardsPanel.TreeParentCard(
                        childNode.toString(),
                        getTreeParentCardDescription(childNode),
                        childNode));
            }
        }

        return cards;
    }

    private String getTreeParentCardDescription(AppBuilderTreeNode node) {
        String descriptionId = node.getCardDescriptionStringId();
        String result;
        // Falls back to a shared default text when the node has no id or the id has no
        // translation, so a card never shows a raw id or an empty description.
        if (StringUtils.isNotBlank(descriptionId) && StringManager.INSTANCE.hasString(descriptionId)) {
            result = getString(descriptionId);
        } else {
            result = getString("Tree_Parent_Card_Default_Description");
        }

        return cleanTreeParentCardDescription(result);
    }

    private String cleanTreeParentCardDescription(String description) {
        // First turns a literal backslash-n, as it may appear in translation files, into a space,
        // then real newlines, then squeezes any run of whitespace into one space. For example "Set
        // up\\nyour  app\n" becomes "Set up your app". A null input gives "".
        return StringUtils.nullToEmpty(description)
                .replace("\\n", " ")
                .replace("\n", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The base class returns null, so a caller must handle null unless a subclass overrides this.
     */
    protected BaseFormattingPanel createFormattingPanel(Settings settings) {
        // Returns an instance of BaseFormattingPanel. This will be overridden with the specific
        // derived class that is needed for the corresponding component.
        return null;
    }

    /**
     * The base class returns null, so a caller must handle null unless a subclass overrides this.
     */
    protected BaseNavigationDrawerPanel createNavigationDrawerPanel(Settings settings) {
        // Returns an instance of BaseNavigationDrawerPanel. This will be overridden with the specific
        // derived class that is needed for the corresponding component.
        return null;
    }

    @Override
    public void onAppNeedsLoading(AppDefinition app) {
    }

    private void showFinderDialog() {
        FinderDialog dlg;

        // The wait cursor is restored in finally, so an exception while the list is being built
        // cannot leave the frame stuck showing it.
        Cursor oldCursor = this.getCursor();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        FinderItems finderItems;
        try {
            finderItems = buildListOfFinderItems();
        } finally {
            this.setCursor(oldCursor);
        }

        dlg = new FinderDialog(
                getRootWindow(),
                getSettings(),
                finderItems);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            // The user selected an item in the list, so move to it.
            FinderItem selectedComponent = dlg.getSelectedComponent();
            moveToPageAndTab(selectedComponent);
        }
    }

    private void showSupportDataCollector() {
        showSupportDataCollector(null);
    }

    private void showSupportDataCollector(String projectPath) {
        String sdcLocation = getSettings().getBuildEnv().getSupportDataCollectorLocation();
        // Without a configured location the collector cannot be started, so the call does nothing.
        if (StringUtils.isBlank(sdcLocation)) {
            return;
        }

        try {
            List<String> command = new ArrayList<>();
            command.add(sdcLocation);
            if (!StringUtils.isBlank(projectPath)) {
                command.add("-project");
                command.add(projectPath);
            }

            String language = getSettings().getTranslationMappings().getLanguage();
            if (!StringUtils.isBlank(language)) {
                command.add("-lang");
                command.add(language);
            }

            command.add("-theme");
            command.add(isDarkLookAndFeel() ? "dark" : "light");

            ProcessBuilder pb = new ProcessBuilder(command);
            // The child process shares this process's standard streams, so its output shows up in
            // the same console.
            pb.inheritIO();
            Process process = pb.start();
            // On macOS the new process may open behind this window. After a one second delay,
            // AppleScript brings the process with that pid to the front.
            if (OsUtils.isMac()) {
                long pid = process.pid();
                new ProcessBuilder(
                        "osascript", "-e", "delay 1",
                        "-e", "tell application \"System Events\" to set frontmost of first process whose unix id is " + pid + " to true").start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NotNull
    protected FinderItems buildListOfFinderItems() {
        Settings settings = getSettings();

        // Temporarily force advanced mode while enumerating all available finder destinations.
        setSimpleViewOnBaseAppPanels(false);
        doBeforeBuildingListOfFinderItems();

        FinderItems finderItems = new FinderItems();
        FinderItemsBuilder finderItemsBuilder = new FinderItemsBuilder(finderItems, getCurrentApp());

        finderItemsBuilder.addCards(mCards, settings.getPanelToPageIdMappings(), getApps().size());
        finderItemsBuilder.addMenu(getJMenuBar(), "Main_Menu");

        finderItemsBuilder.addToolbar(mToolbar, "Toolbar");
        // A settings dialog and a copy dialog are built here only so that their components can be
        // listed; they are not shown.
        SettingsDialog settingsDialog = getSettings().getObjectBuilder().buildSettingsDialog(getRootWindow(), settings);
        finderItemsBuilder.addDialog(settingsDialog, "Settings_Title");

        CopyProjectDialog copyDialog = new CopyProjectDialog(getRootWindow(), getCurrentApp(), settings);
        finderItemsBuilder.addDialog(copyDialog, "App_Copy_Project");

        // Restore the user-selected mode after the search enumeration finishes.
        setSimpleViewOnBaseAppPanels(mSimpleView);
        doAfterBuildingListOfFinderItems();
        return finderItems;
    }

    private void setSimpleViewOnBaseAppPanels(boolean simpleView) {
        if (mAppAndroidPanel != null) {
            mAppAndroidPanel.setSimpleView(simpleView);
        }
        if (mVideoPanel != null) {
            mVideoPanel.setSimpleView(simpleView);
        }
    }

    private void syncPanelsToCurrentViewMode() {
        setSimpleViewOnBaseAppPanels(mSimpleView);
        onViewModeChanged(mSimpleView);
    }

    protected void doBeforeBuildingListOfFinderItems() {
        // Let the derived class do anything it needs to do before the list of Finder items is built.
    }

    protected void doAfterBuildingListOfFinderItems() {
        // Let the derived class do anything it needs to do after the list of Finder items is built.
    }

    private void moveToPageAndTab(FinderItem selectedItem) {
        if (selectedItem != null) {
            // Navigate to the selected page.
            if (selectedItem.hasTreeNode()) {
                AppBuilderTreeNode node = selectedItem.getTreeNode();
                switchToAdvancedViewIfNeeded(node);
                selectNode(node);
            } else {
                String pageId = selectedItem.getPageId();
                AppBuilderTreeNode appNode = getNodeForFinderPageId(pageId);
                if (appNode != null) {
                    switchToAdvancedViewIfNeeded(appNode);
                    selectNode(appNode);

                    // Select the tab for the panel.
                    if (selectedItem.hasTabTitle()) {
                        JPanel page = (JPanel) getSettings().getPageIdToPanelMappings().get(selectedItem.getPageId());
                        if (page instanceof BasePanel) {
                            BasePanel basePanel = (BasePanel)page;
                            // A tab that cannot be found may be hidden in simple view. Only in
                            // that case is advanced view turned on and the move tried once more; a
                            // second failure is ignored.
                            if (!basePanel.moveToTabWithTitle(selectedItem.getTabTitle())) {
                                if (isSimpleView()) {
                                    setSimpleView(false);
                                    basePanel.moveToTabWithTitle(selectedItem.getTabTitle());
                                }
                            }
                        }
                    }
                } else {
                    // Items with no tree node that still map to a page are handled above. These
                    // fixed ids name the sources added in buildListOfFinderItems, and each one
                    // fires the matching menu item, toolbar button or dialog.
                    if (pageId.equals("Main_Menu")) {
                        if (selectedItem.getComponent() instanceof JMenuItem) {
                            JMenuItem menuItem = (JMenuItem) selectedItem.getComponent();
                            menuItem.doClick();
                        }
                    } else if (pageId.equals("Toolbar")) {
                        if (selectedItem.getComponent() instanceof JButton) {
                            JButton button = (JButton) selectedItem.getComponent();
                            button.doClick();
                        }
                    } else if (pageId.equals("Settings_Title")) {
                        showSettingsDialog(selectedItem.getTabTitle());
                    } else if (pageId.equals("App_Copy_Project")) {
                        copyApp();
                    }
                }
            }
        }
    }

    private void switchToAdvancedViewIfNeeded(AppBuilderTreeNode node) {
        // Only ever switches from simple to advanced view, never back, and only when the target
        // node would be hidden in simple view.
        if (isSimpleView() && !isNodeVisibleInSimpleView(node)) {
            setSimpleView(false);
        }
    }

    protected String getCustomerSupportAgentUrl() {
        return getSettings().getWebsiteUrl() + "/agent";
    }


    protected abstract void initPanelPages(JPanel panels);


    // region Tree
    // region Add to Tree
    protected abstract void addAppToTree(AppDefinition app, AppBuilderTreeNode parentNode);
    protected abstract void newApp(String appName);
    // endregion

    protected abstract String getCommunitySiteUrl();

    /**
     * Wraps a page so that it fills the viewport width and scrolls only vertically once the page
     * is taller than the viewport.
     */
    static class ScrollablePagePanel extends JPanel implements Scrollable {
        ScrollablePagePanel(Component page) {
            super(new BorderLayout());
            add(page, BorderLayout.CENTER);
            // The page is made visible here because it may arrive hidden, as pages kept as cards
            // can be.
            page.setVisible(true);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page scroll moves one viewport height less 16 pixels, so a strip of the previous
            // view stays visible. It never drops below 16, even for a very short viewport; a 400
            // pixel view scrolls by 384.
            return Math.max(16, visibleRect.height - 16);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            Container parent = getParent();
            // Stretches to the viewport height only while the content fits. Once the content is
            // taller, it keeps its preferred height, and that is what makes a vertical scrollbar
            // appear. Without a parent this returns false.
            return parent != null && getPreferredSize().height <= parent.getHeight();
        }
    }
}

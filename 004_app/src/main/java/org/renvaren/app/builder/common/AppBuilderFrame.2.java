package org.renvaren.app.builder.common;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.components.LogoPanel;
import org.renvaren.app.builder.common.components.ViewportFillingComponent;
import org.renvaren.app.builder.common.node.AboutNode;
import org.renvaren.app.builder.common.node.AppAndroidNode;
import org.renvaren.app.builder.common.node.AppIosNode;
import org.renvaren.app.builder.common.node.AppNamePackageNode;
import org.renvaren.app.builder.common.node.AppSecurityNode;
import org.renvaren.app.builder.common.node.AppSettingsNode;
import org.renvaren.app.builder.common.panel.AppAndroidPanel;
import org.renvaren.app.builder.common.panel.AppExpirySecurityPanel;
import org.renvaren.app.builder.common.panel.AppIosPanel;
import org.renvaren.app.builder.common.panel.AppNamePackagePanel;
import org.renvaren.app.builder.common.panel.AppsOverviewPanel;
import org.renvaren.app.builder.common.panel.TreeParentCardsPanel;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.builder.common.writer.AppWriterProgressDialog;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class AppBuilderFrame extends JFrame 
    implements AppChangeListener, AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback, AppWriterCallback, CommonGoToPageListener {

    private JPanel mCards;
    private JSplitPane mSplitPane;
    
    protected AppNamePackagePanel mAppNamePackagePanel;
    protected AppAndroidPanel mAppAndroidPanel;
    protected AppIosPanel mAppIosPanel;
    protected AppExpirySecurityPanel mAppSecurityPanel;
    private TreeParentCardsPanel mTreeParentCardsPanel;
    private AppsOverviewPanel mAppsOverviewPanel;
    private JPanel mWelcomePanel;

    private Dimension mScreenDimensions;
    private Font mDefaultTreeFont;
    private final List<Font> mTreeFonts;
    private Action mActionBuildAndroidBundle;

    /**
     * Holds a single page in the centre of a BorderLayout and makes it visible, so it can sit as
     * the viewport view of a vertical-only scroll pane.
     */
    static class ScrollablePagePanel extends JPanel implements Scrollable {
        ScrollablePagePanel(Component page) {
            super(new BorderLayout());
            add(page, BorderLayout.CENTER);
            page.setVisible(true);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16; // Scrolling speed - low is slower, high is faster
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One page step is the visible height less one 16 pixel unit, so a line of context
            // stays on screen; the floor of 16 keeps the step positive when the view is very
            // short, e.g. height 10 gives 16 rather than -6.
            return Math.max(16, visibleRect.height - 16); // Paging speed - low is slower, high is faster
        }

        /**
         * Always tracks viewport width, which is why form pages never get a horizontal scroll bar
         * and must reflow to the visible width.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Tracks viewport height only while the content fits, so short pages stretch to fill
            // the view and taller pages keep their preferred height and scroll vertically.
            Container parent = getParent();
            return parent != null && getPreferredSize().height <= parent.getHeight();
        }
    }

    /**
     * Width is the sum of every screen device's display mode width, for example 1920 + 1280 = 3200
     * across two monitors. Height comes from the default toolkit, which is the primary screen
     * only.
     */
    protected void initScreenDimensions() {
        // Total width across all screen devices
        int screenWidth = 0;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (GraphicsDevice gd : gs) {
            DisplayMode dm = gd.getDisplayMode();
            screenWidth += dm.getWidth();
        }
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenHeight = screenSize.height;
        mScreenDimensions = new Dimension(screenWidth, screenHeight);
    }

    /**
     * A switch to or from the "OS" theme on Windows only shows a restart message and changes
     * nothing live. Any other change to the light or dark theme is applied at once.
     */
    protected void onCheckThemeChanged(String previousTheme, String previousDarkTheme, String theme, String darkTheme) {
        // The XOR is true only when exactly one of the old and new themes is "OS".
        boolean isSwitchingClassic = "OS".equals(previousTheme) ^ "OS".equals(theme);
        if (isSwitchingClassic && OsUtils.isWindows()) {
            String message = getString("Theme_Changed_Requires_Restart_App");
            message = message.replace("%program-name%", getSettings().getProgramName());
            JOptionPane.showMessageDialog(this, message);
            return;
        }
        
        if (!Objects.equals(previousDarkTheme, darkTheme) || !Objects.equals(previousTheme, theme)) {
            resetTheme();
            SwingUtilities.updateComponentTreeUI(this);
        }
    }

    /**
     * Restores the saved video state and then deletes any file in an app's video directory that is
     * not in its used list. The order matters: the used list must reflect the restored state, or
     * files still kept on disk could be removed.
     */
    private void onExitWithoutSavingApps() {
        for (AppDefinition app : getApps()) {
            app.getVideos().restoreState();
            // Delete video files not marked as in-use
            List<String> usedFilenames = app.getVideos().getUsedFilenames();
            String videoDir = FileManager.getDataVideoDir(app);
            if (FileUtils.directoryExists(videoDir)) {
                List<String> foundFilenames = FileUtils.getFilenameList(videoDir);
                for (String foundFilename : foundFilenames) {
                    if (!usedFilenames.contains(foundFilename)) {
                        String fullFilename = FileUtils.fileSep(videoDir, foundFilename);
                        FileUtils.deleteFile(fullFilename);
                    }
                }
            }
        }
    }
    
    /**
     * Deferred so the divider is set after the split pane has been laid out. A stored width of
     * zero or less keeps the default location.
     */
    private void initPaneSizes() {
        SwingUtilities.invokeLater(() -> {
            int leftPaneWidth = getSettings().getLeftPaneWidth();
            if (leftPaneWidth > 0) {
                mSplitPane.setDividerLocation(leftPaneWidth);
            }
        });
    }

    /**
     * The page is registered in the settings under the same id as its card, while the card may be
     * a scroll wrapper; lookups through the mapping therefore get the unwrapped page.
     */
    protected void addPage(JPanel page, String pageId) {
        Component pageComponent = preparePageComponent(page);
        mCards.add(pageComponent, pageId);
        getSettings().addPageMapping(page, pageId);
    }

    /**
     * A page gets a scroll pane of its own only if none of its tabs were wrapped and it is
     * form-only; this way a page whose tabs already scroll is not nested inside a second scroll
     * pane.
     */
    private Component preparePageComponent(JPanel page) {
        JTabbedPane tabs = findDirectTabbedPane(page);
        boolean wrappedTab = tabs != null && wrapFormTabs(tabs);
        return !wrappedTab && isFormOnlyPage(page) ? buildFormPageScrollPane(page) : page;
    }

    /**
     * Looks at direct children only and returns the first JTabbedPane found, or null; tabbed panes
     * nested deeper are not wrapped here.
     */
    private JTabbedPane findDirectTabbedPane(JPanel page) {
        JTabbedPane result = null;
        for (Component child : page.getComponents()) {
            if (child instanceof JTabbedPane) {
                result = (JTabbedPane) child;
                break;
            }
        }
        return result;
    }

    /**
     * Wraps each form-only tab of a tabbed pane in a vertical scroll pane, in place. Tabs already
     * wrapped are marked with a client property and skipped, so calling this again on the same
     * pane is harmless. Returns true only if at least one tab was wrapped on this call.
     */
    static boolean wrapFormTabs(JTabbedPane tabs) {
        installFormTabScrollWatcher(tabs);
        boolean result = false;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Component tabComponent = tabs.getComponentAt(i);
            // The wrapper check must come first; without it a tab wrapped earlier would be wrapped
            // a second time, because its inner page still contains a FormLayout.
            if (!isFormTabScrollWrapper(tabComponent) && isFormOnlyPage(tabComponent)) {
                JScrollPane scrollPane = buildFormPageScrollPane(tabComponent.getBackground());
                scrollPane.putClientProperty("form-tab-scroll-wrapper", true);
                // The scroll pane replaces the tab before the page becomes its viewport view, so
                // the page is never a child of two containers at once.
                tabs.setComponentAt(i, scrollPane);
                scrollPane.setViewportView(new ScrollablePagePanel(tabComponent));
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds at most one container listener per tabbed pane, guarded by a client property, so tabs
     * added later are also wrapped. The rewrap is deferred with invokeLater because the tab set is
     * being changed while the event is delivered.
     */
    private static void installFormTabScrollWatcher(JTabbedPane tabs) {
        if (!Boolean.TRUE.equals(tabs.getClientProperty("form-tab-scroll-watcher"))) {
            tabs.putClientProperty("form-tab-scroll-watcher", true);
            tabs.addContainerListener(new ContainerAdapter() {
                @Override
                public void componentAdded(ContainerEvent event) {
                    SwingUtilities.invokeLater(() -> wrapFormTabs(tabs));
                }
            });
        }
    }

    private static boolean isFormTabScrollWrapper(Component component) {
        return component instanceof JComponent
                && Boolean.TRUE.equals(((JComponent) component).getClientProperty("form-tab-scroll-wrapper"));
    }

    /**
     * Form-only means some FormLayout appears in the subtree and no table, list, tree, split pane
     * or viewport-filling component does; those views handle their own scrolling and size.
     */
    private static boolean isFormOnlyPage(Component component) {
        return containsFormLayout(component) && !containsDataView(component);
    }

    /**
     * Depth-first search that stops at the first match. Components that are not containers end the
     * search and give false.
     */
    private static boolean containsFormLayout(Component component) {
        boolean result = component instanceof Container
                && ((Container) component).getLayout() instanceof FormLayout;
        if (!result && component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                if (containsFormLayout(child)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private static boolean containsDataView(Component component) {
        boolean result = component instanceof ViewportFillingComponent
                || component instanceof JTable
                || component instanceof JList
                || component instanceof JTree
                || component instanceof JSplitPane;
        if (!result && component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                if (containsDataView(child)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private static JScrollPane buildFormPageScrollPane(Component page) {
        JScrollPane scrollPane = buildFormPageScrollPane(page.getBackground());
        scrollPane.setViewportView(new ScrollablePagePanel(page));
        return scrollPane;
    }

    /**
     * The vertical unit increment of 16 matches ScrollablePagePanel. The viewport takes the page
     * background so no other colour shows below a short page.
     */
    private static JScrollPane buildFormPageScrollPane(Color background) {
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getViewport().setBackground(background);
        return scrollPane;
    }
    
    protected void initAppPanels(Settings settings) {
        mTreeParentCardsPanel = new TreeParentCardsPanel(settings);
        mTreeParentCardsPanel.setNavigationListener(this::selectNode);
        mAppsOverviewPanel = new AppsOverviewPanel(settings);
        mAppsOverviewPanel.setNavigationListener(this::selectNode);
        mAppNamePackagePanel = new AppNamePackagePanel(settings);
        mAppAndroidPanel = new AppAndroidPanel(settings);
        mAppAndroidPanel.setBuildAppBundleAction(mActionBuildAndroidBundle);
        mAppIosPanel = new AppIosPanel(settings);
        mAppSecurityPanel = new AppExpirySecurityPanel(settings);
    }

    protected void addAppPanelPages() {
        addPage(mTreeParentCardsPanel, "Tree_Parent_Cards");
        addPage(mAppsOverviewPanel, "Apps_Overview");
        addPage(mAppNamePackagePanel, "App_Name_Package");
        addPage(mAppAndroidPanel, "App_Android");
        addPage(mAppIosPanel, "App_iOS");
        addPage(mAppSecurityPanel, "App_Security");
    }

    protected void addAppSettingsNodesToTree(AppBuilderTreeNode appNode, AppDefinition app) {
        AppBuilderTreeNode appSettingsNode = addNodeToTree(appNode, new AppSettingsNode(app));
        addNodeToTree(appSettingsNode, new AppNamePackageNode(app));
        addNodeToTree(appSettingsNode, new AppAndroidNode(app));
        addNodeToTree(appSettingsNode, new AppIosNode(app));
        addNodeToTree(appSettingsNode, new AboutNode(app));
        addNodeToTree(appSettingsNode, new AppSecurityNode(app));
    }
    
    /**
     * Clears the existing cards and page mappings before rebuilding, so a rebuild after a language
     * change does not leave duplicate ids behind. The welcome page is always added first under the
     * id "-".
     */
    private void initPages() {
        mCards.removeAll();
        getSettings().clearPageMappings();
        
        buildWelcomePanel();
        addPage(mWelcomePanel, "-");
        
        initPanelPages(mCards);
    }
    
    private void buildWelcomePanel() {
        if (mWelcomePanel == null) {
            mWelcomePanel = new JPanel();
            mWelcomePanel.setLayout(new BorderLayout());
        }
        initWelcomePanel();
    }
    
    /**
     * Rebuilt from scratch on each call. JDK and Android SDK notices appear only when their checks
     * fail. Vertical glue at the top and bottom keeps the content centred.
     */
    private void initWelcomePanel() {
        
        mWelcomePanel.removeAll();
        
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.PAGE_AXIS));
        mWelcomePanel.add(innerPanel, BorderLayout.CENTER);

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        BuildEnvironment build = getSettings().getBuildEnv();
        
        JPanel logoPanel = LogoPanel.build(getSettings(), 400);
        logoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        innerPanel.add(Box.createVerticalGlue());
        innerPanel.add(logoPanel);

        if (!build.isJdkDirValid() || !build.isJdkVersionValid()) {
            innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(20, this), unitConverter.dialogUnitYAsPixel(20, this))));
            
            // The upgrade message is used only when the directory is valid and the version is not;
            // a missing directory always gets the install message.
            String msgId = (build.isJdkDirValid() && !build.isJdkVersionValid()) ? "Welcome_Upgrade_JDK" : "Welcome_Install_JDK";
            JLabel lblJdk = new JLabel("<html><div align='center'>" + getString(msgId) + "</div></html>");
            lblJdk.setHorizontalAlignment(SwingConstants.CENTER);
            lblJdk.setAlignmentX(Component.CENTER_ALIGNMENT);
            innerPanel.add(lblJdk);
            
            innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(8, this), unitConverter.dialogUnitYAsPixel(6, this))));
            JButton btnInstallJdk = new JButton(getString("Menu_Tools_Install_JDK"));
            btnInstallJdk.setAlignmentX(Component.CENTER_ALIGNMENT);
            btnInstallJdk.addActionListener((ActionEvent e) -> {
                installJdk();
            });
            innerPanel.add(btnInstallJdk);
        }

        // Refreshes the target API before isValidTargetApi is read below.
        build.updateTargetApi();
        if (!build.isAndroidSdkDirValid() || !build.isValidTargetApi()) {
            innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(20, this), unitConverter.dialogUnitYAsPixel(20, this))));
            
            String msgId = (build.isAndroidSdkDirValid() && !build.isValidTargetApi()) ? "Welcome_Upgrade_Android_SDK" : "Welcome_Install_Android_SDK";
            JLabel lblAndroidSdk = new JLabel("<html><div align='center'>" + getString(msgId) + "</div></html>");
            lblAndroidSdk.setHorizontalAlignment(SwingConstants.CENTER);
            lblAndroidSdk.setAlignmentX(Component.CENTER_ALIGNMENT);
            innerPanel.add(lblAndroidSdk);
            
            innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(8, this), unitConverter.dialogUnitYAsPixel(6, this))));
            JButton btnInstallAndroidSdk = new JButton(getString("Menu_Tools_Install_Android_SDK"));
            btnInstallAndroidSdk.setAlignmentX(Component.CENTER_ALIGNMENT);
            btnInstallAndroidSdk.addActionListener((ActionEvent e) -> {
                installAndroidSdk(false);
            });
            innerPanel.add(btnInstallAndroidSdk);
        }
        
        innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(20, this), unitConverter.dialogUnitYAsPixel(20, this))));
        
        JLabel lblWelcome = new JLabel(getString("Welcome_Message"));
        lblWelcome.setAlignmentX(Component.CENTER_ALIGNMENT);
        innerPanel.add(lblWelcome);
        
        innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(8, this), unitConverter.dialogUnitYAsPixel(6, this))));
        JButton btnNewApp = new JButton(getString("Toolbar_New_App"));
        btnNewApp.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnNewApp.addActionListener((ActionEvent e) -> {
            newApp("");
        });
        innerPanel.add(btnNewApp);
        
        innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(20, this), unitConverter.dialogUnitYAsPixel(20, this))));
        
        innerPanel.add(Box.createVerticalGlue());
        innerPanel.revalidate();
    }
    
    /**
     * Scales a point size by screen DPI relative to 96. For example, 12 pt at 144 DPI gives 18,
     * and the result is truncated toward zero.
     */
    protected int getFontSize(int pt) {
        int pixelPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
        // 96 pixelPerInch is the default
        return (int) (pt * (pixelPerInch / 96.0));
    }
    
    protected void addIcons() {
    }
    
    protected Image getImageFromResources(String filename) {
        URL url = getClass().getResource("/res/images/" + filename);
        // Returns null when the resource is absent, so callers must handle a missing image.
        return url != null ? getToolkit().getImage(url) : null;
    }
    
    protected void rebuildInterfaceOnLanguageChange() {
        resetTheme();
        SwingUtilities.updateComponentTreeUI(this);
        mDefaultTreeFont = null;
        mTreeFonts.clear();
        initPages();
        syncPanelsToCurrentViewMode();
        buildMenu();
        buildToolbar();
        getTreeRoot().setUserObject(getString("Tree_Apps"));
        getTreeModel().reload(getTreeRoot());
        selectAppInTree(getCurrentApp());
    }

    /**
     * Runs the rebuild one step per 50 ms timer tick on the event thread, so the progress dialog
     * can paint between steps. The opaque glass pane hides the half-rebuilt frame while this
     * happens.
     */
    private void rebuildInterfaceOnLanguageChangeWithProgress(Runnable afterRebuild) {
        Cursor oldCursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Component oldGlassPane = getGlassPane();
        boolean oldGlassPaneVisible = oldGlassPane.isVisible();
        JComponent languageChangeGlassPane = buildInterfaceLanguageGlassPane();
        setGlassPane(languageChangeGlassPane);
        languageChangeGlassPane.setVisible(true);
        languageChangeGlassPane.revalidate();
        languageChangeGlassPane.repaint();

        List<Runnable> steps = Arrays.asList(
                this::resetTheme,
                () -> SwingUtilities.updateComponentTreeUI(this),
                () -> {
                    mDefaultTreeFont = null;
                    mTreeFonts.clear();
                },
                () -> {
                    initPages();
                    syncPanelsToCurrentViewMode();
                },
                this::buildMenu,
                this::buildToolbar,
                () -> {
                    getTreeRoot().setUserObject(getString("Tree_Apps"));
                    getTreeModel().reload(getTreeRoot());
                },
                () -> selectAppInTree(getCurrentApp()));
        SwingUtilities.invokeLater(() -> {
            AppWriterProgressDialog progressDialog = new AppWriterProgressDialog(this, getSettings().getProgramName(), getSettings());
            progressDialog.setIndeterminateProgress(getString("Message_Changing_Interface_Language"));
            runInterfaceLanguageChangeStep(steps, 0, afterRebuild, progressDialog, oldCursor, oldGlassPane, oldGlassPaneVisible);
            // setVisible comes after the first step is scheduled, because a modal dialog would
            // block here and the timer still has to fire.
            progressDialog.setVisible(true);
        });
    }

    /**
     * Each step schedules the next one only after it completes. Once the list is exhausted
     * afterRebuild runs, then the cursor and glass pane are restored. If a step fails, the dialog
     * is closed and everything restored before the exception is rethrown, so the frame is never
     * left blocked.
     */
    private void runInterfaceLanguageChangeStep(List<Runnable> steps, int index, Runnable afterRebuild,
            AppWriterProgressDialog progressDialog, Cursor oldCursor, Component oldGlassPane,
            boolean oldGlassPaneVisible) {
        Timer timer = new Timer(50, (ActionEvent event) -> {
            ((Timer) event.getSource()).stop();
            try {
                if (index < steps.size()) {
                    steps.get(index).run();
                    runInterfaceLanguageChangeStep(steps, index + 1, afterRebuild, progressDialog, oldCursor, oldGlassPane, oldGlassPaneVisible);
                } else {
                    if (afterRebuild != null) {
                        afterRebuild.run();
                    }
                    closeInterfaceLanguageProgressDialog(progressDialog, oldCursor, oldGlassPane, oldGlassPaneVisible);
                }
            } catch (RuntimeException | Error ex) {
                closeInterfaceLanguageProgressDialog(progressDialog, oldCursor, oldGlassPane, oldGlassPaneVisible);
                throw ex;
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    private JComponent buildInterfaceLanguageGlassPane() {
        JPanel panel = new JPanel();
        Color background = UIManager.getColor("Panel.background");
        panel.setBackground(background != null ? background : getBackground());
        panel.setOpaque(true);
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        return panel;
    }

    private void closeInterfaceLanguageProgressDialog(AppWriterProgressDialog progressDialog, Cursor oldCursor,
            Component oldGlassPane, boolean oldGlassPaneVisible) {
        progressDialog.setVisible(false);
        progressDialog.dispose();
        oldGlassPane.setVisible(oldGlassPaneVisible);
        setGlassPane(oldGlassPane);
        setCursor(oldCursor);
    }

    /**
     * Does nothing when the label font already renders the sample text, when there is no sample
     * text, or when the fallback cannot render it either. Otherwise every FontUIResource in the
     * look-and-feel defaults is swapped for the fallback face, keeping each entry's style and
     * size.
     */
    private void applyInterfaceLanguageFontOverride() {
        Font labelFont = UIManager.getFont("Label.font");
        String sampleText = getSampleTextForInterfaceLanguage();
        if (labelFont == null || StringUtils.isBlank(sampleText) || FontUtils.canDisplay(labelFont, sampleText)) {
            return;
        }
        Font fallbackFont = new FontFileManager(null, getSettings()).getCustomFontForText(sampleText, labelFont.getSize());
        if (!FontUtils.canDisplay(fallbackFont, sampleText)) {
            return;
        }
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        Enumeration<Object> keys = defaults.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = defaults.get(key);
            if (value instanceof FontUIResource) {
                FontUIResource uiFont = (FontUIResource) value;
                Font derivedFont = fallbackFont.deriveFont(uiFont.getStyle(), uiFont.getSize2D());
                defaults.put(key, new FontUIResource(derivedFont));
            }
        }
    }

    /**
     * Keys are collected first and cleared afterwards, so the defaults table is not changed while
     * it is being enumerated. Putting null removes any value set at the UIManager level, and the
     * look-and-feel fonts show again.
     */
    private void clearInterfaceLanguageFontOverride() {
        UIDefaults defaults = UIManager.getDefaults();
        Enumeration<Object> keys = defaults.keys();
        List<Object> fontKeys = new ArrayList<>();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = defaults.get(key);
            if (value instanceof FontUIResource) {
                fontKeys.add(key);
            }
        }
        for (Object key : fontKeys) {
            UIManager.put(key, null);
        }
    }

}

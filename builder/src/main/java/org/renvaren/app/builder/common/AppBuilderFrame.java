package org.renvaren.app.builder.common;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.IntelliJTheme;
import com.jgoodies.forms.util.DefaultUnitConverter;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.components.icons.IconColors;
import org.renvaren.app.builder.common.dialog.LogcatDialog;
import org.renvaren.app.builder.common.feed.FeedsPanel;
import org.renvaren.app.builder.common.panel.AnalyticsPanel;
import org.renvaren.app.builder.common.panel.AppAndroidPanel;
import org.renvaren.app.builder.common.panel.AppExpirySecurityPanel;
import org.renvaren.app.builder.common.panel.AppIosPanel;
import org.renvaren.app.builder.common.panel.AppNamePackagePanel;
import org.renvaren.app.builder.common.panel.AppSummaryPanel;
import org.renvaren.app.builder.common.panel.AppsOverviewPanel;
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
import org.renvaren.app.builder.common.panel.TreeParentCardsPanel;
import org.renvaren.app.builder.common.panel.UserAccountsPanel;
import org.renvaren.app.builder.common.panel.VideoPanel;
import org.renvaren.app.builder.common.publish.PublishingAppStorePanel;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.UiBridge;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.builder.common.writer.AppWriterProgressDialog;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Main application builder window: it sets up the window's look and theme,
 * builds the title bar, tree, and panes, and handles closing and saving.
 */
public abstract class AppBuilderFrame extends JFrame implements AppChangeListener, AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback, AppWriterCallback, CommonGoToPageListener {

    private static class StorePublishStatus {
        private final boolean playStorePublished;
        private final String appStoreUrl;

        private StorePublishStatus(boolean playStorePublished, String appStoreUrl) {
            this.playStorePublished = playStorePublished;
            this.appStoreUrl = appStoreUrl;
        }
    }

    private static final int DEFAULT_WINDOW_WIDTH = 800;
    private static final int DEFAULT_WINDOW_HEIGHT = 550;
    private static final int CENTER_WINDOW = -9999;
    private static final String PREF_VIEW_APPS_IN_GROUPS = "view-apps-in-groups";
    private static final String FORM_TAB_SCROLL_WATCHER = "form-tab-scroll-watcher";
    private static final String FORM_TAB_SCROLL_WRAPPER = "form-tab-scroll-wrapper";

    /**
     * Creates new form AppBuilderFrame
     */
    public AppBuilderFrame(AppBuilderCore core) {
        mCore = core;
        mSettings = mCore.getSettings();
        mSimpleView = mSettings.isSimpleViewPreferred();
        mTreeFonts = new ArrayList<>();
    }

    @Override
    public void printMessage(String output) {
        System.out.println(output);
    }

    /**
     * The dialog title is the trimmed project name when the current app has a non-blank one,
     * otherwise the program name.
     */
    @Override
    public void showMessage(String output) {
        String title = getSettings().getProgramName();
        AppDefinition app = getCurrentApp();
        String projectName = (app != null) ? app.getProjectName() : null;
        if (StringUtils.isNotBlank(projectName)) {
            title = projectName.trim();
        }
        JOptionPane.showMessageDialog(this, output, title, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void displayWarnings(String output, AppChecker appChecker, BuildWarnings warnings, AppDefinition app) {
        appChecker.showMessage(this, output);
        moveToPageOnBuildWarning(app, warnings);
    }

    /**
     * Returning false for every IP check failure; subclasses may override.
     */
    @Override
    public boolean onIPCheckFailure(AppDefinition app, IPCheckerInfo info) {
        return false;
    }

    private final Settings mSettings;
    private final AppBuilderCore mCore;

    private JPanel contentPane;
    private JPanel mCards;
    protected JTree mTree;
    private JSplitPane mSplitPane;
    private JScrollPane mLeftPane;
    private ViewModeSelector mViewModeSelector;
    private static class DropdownArrowIcon implements Icon {
        private static final int WIDTH = 8;
        private static final int HEIGHT = 5;

        @Override
        public void paintIcon(Component component, Graphics g, int x, int y) {
            // A copy of the Graphics is used so the antialias hint and colour do not leak to the
            // caller, and it is disposed in finally even if painting throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(IconColors.getIconColor(component));
                // Draws a downward triangle 8 by 5 pixels: top-left, bottom centre at x+4,
                // top-right.
                g2.fillPolygon(
                        new int[] { x, x + (WIDTH / 2), x + WIDTH },
                        new int[] { y, y + HEIGHT, y },
                        3
                );
            } finally {
                g2.dispose();
            }
        }

        @Override public int getIconWidth() { return WIDTH; }
        @Override public int getIconHeight() { return HEIGHT; }
    }

    private boolean mSimpleView = true;
    private final Set<AppBuilderTreeNode> mExpandedTreeNodes = Collections.newSetFromMap(new IdentityHashMap<>());
    private AppBuilderTreeNode mSelectionHiddenBySimpleView;
    private boolean mChangingViewMode;
    private JLabel lblAppTitle;
    private JLabel lblPageTitle;
    private JLabel lblPageTitle2;
    private JToolBar mToolbar;
    private JPopupMenu mPopupMenu;
    protected AppNamePackagePanel mAppNamePackagePanel;
    protected AppAndroidPanel mAppAndroidPanel;
    protected AppIosPanel mAppIosPanel;
    protected AppExpirySecurityPanel mAppSecurityPanel;
    protected AppSummaryPanel mAppSummaryPanel;
    private TreeParentCardsPanel mTreeParentCardsPanel;
    private AppsOverviewPanel mAppsOverviewPanel;
    private final List<SwingWorker<Boolean, Void>> mAppsOverviewStatusWorkers = new ArrayList<>();
    private final Map<AppDefinition, TreeParentCardsPanel.CardCornerStatus> mAppsOverviewStatusCache = new WeakHashMap<>();
    private SwingWorker<BuildWarnings, Void> mAppSummaryWarningsWorker;
    private SwingWorker<StorePublishStatus, Void> mAppSummaryPlayStoreWorker;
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
    private JPanel mWelcomePanel;
    private JPanel mWelcomeInnerPanel;
    protected AnalyticsPanel mAnalyticsPanel;
    private JMenu mniTools;
    private LogcatDialog mLogcatDialog;
    private AppWriterProgressDialog mWriterProgressDialog;
    private boolean mWriterCancelled = false;

    private Icon mFolderIcon = null;
    private Icon mLeafIcon = null;

    private Rectangle mFileOpenWindowPosition;
    private Dimension mScreenDimensions;
    private DefaultUnitConverter mUnitConverter;
    private Font mDefaultAppTitleFont;
    private Font mDefaultPageTitleFont;
    private Font mDefaultTreeFont;
    private final List<Font> mTreeFonts;

    private Action mActionNewApp;
    private Action mActionCloseApp;
    private Action mActionSaveCurrentApp;      // Save current app only
    private Action mActionSaveAllApps;         // Save all apps
    private Action mActionReloadApp;
    private Action mActionCopyApp;             // Copy the current app
    private Action mActionViewProjectFolder;   // Open project folder in file manager
    private Action mActionOpenApkOutputFolder; // Open APK output folder in file manager
    private Action mActionOpenIpaOutputFolder; // Open IPA output folder in file manager
    private Action mActionOpenSimOutputFolder; // Open SIM output folder in file manager
    private Action mActionOpenPwaOutputFolder; // Open PWA output folder in file manager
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
     * Converts horizontal dialog units to pixels for this frame, so spacing follows the current
     * font rather than fixed pixels.
     */
    protected int dialogUnitXToPixels(int dluX) {
        return getUnitConverter().dialogUnitXAsPixel(dluX, this);
    }

    protected int dialogUnitYToPixels(int dluY) {
        return getUnitConverter().dialogUnitYAsPixel(dluY, this);
    }

    /**
     * The converter is fetched lazily so dialog-unit sizes are computed only when first needed.
     */
    private DefaultUnitConverter getUnitConverter() {
        if (mUnitConverter == null) {
            mUnitConverter = DefaultUnitConverter.getInstance();
        }
        return mUnitConverter;
    }

    /**
     * Icons are loaded once and cached; a missing image yields null, and since the field stays
     * null the lookup is retried on each call.
     */
    protected Icon getFolderIcon() {
        if (mFolderIcon == null) {
            URL url = getClass().getResource("/res/images/gray_folder.png");
            mFolderIcon = (url != null) ? new ImageIcon(url) : null;
        }
        return mFolderIcon;
    }

    protected Icon getLeafIcon() {
        if (mLeafIcon == null) {
            URL url = getClass().getResource("/res/images/gray_dot.png");
            mLeafIcon = (url != null) ? new ImageIcon(url) : null;
        }
        return mLeafIcon;
    }

    protected Icon getBookCollectionIcon() {
        return getFolderIcon();
    }

    protected Icon getBookIcon() {
        if (mBookIcon == null) {
            URL url = getClass().getResource("/res/images/gray_book.png");
            mBookIcon = (url != null) ? new ImageIcon(url) : null;
        }
        return mBookIcon;
    }

    private Icon mBookIcon = null;

    /**
     * Unknown or null theme names, and resource themes whose JSON is missing, all end with
     * FlatLightLaf, so this never returns null.
     */
    protected FlatLaf getDefaultTheme(String theme) {
        FlatLaf laf = null;
        if (theme != null) {
            switch (theme) {
                case "FlatLightLaf":
                    laf = new FlatLightLaf();
                    break;
                case "FlatIntelliJLaf":
                    laf = new FlatIntelliJLaf();
                    break;
                case "FlatDarkLaf":
                    laf = new FlatDarkLaf();
                    break;
                case "FlatDarculaLaf":
                    laf = new FlatDarculaLaf();
                    break;
                case "FlatLightFlatIJTheme":
                case "FlatMaterialLighterIJTheme":
                case "FlatDarkFlatIJTheme":
                case "FlatOneDarkIJTheme":
                    laf = loadThemeFromResource(theme);
                    break;
            }
        }
        if (laf == null) {
            laf = new FlatLightLaf();
        }
        return laf;
    }

    /**
     * Returns null when the resource is absent or cannot be read; callers must handle that.
     */
    protected FlatLaf loadThemeFromResource(String theme) {
        FlatLaf result = null;
        // Theme resources are looked up as "/res/themes/<name>.json" on the class path, so the
        // name must match the file name exactly.
        try (InputStream is = getClass().getResourceAsStream("/res/themes/" + theme + ".json")) {
            if (is != null) {
                result = IntelliJTheme.createLaf(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean useDarkTheme() {
        // The dark theme setting is used only when the OS is in dark mode and the setting is not
        // "USE_MAIN" in any letter case; a null dark theme setting would throw here.
        return OsUtils.isDarkMode() && (getSettings().getDarkTheme().compareToIgnoreCase("USE_MAIN") != 0);
    }

    public void resetTheme() {
        try {
            FlatLaf laf = null;
            Settings settings = getSettings();
            String theme = useDarkTheme() ? settings.getDarkTheme() : settings.getTheme();
            // The interface-language font override is cleared before the look and feel changes and
            // reapplied at the end, so the new defaults do not overwrite it or get mixed with a
            // stale one.
            clearInterfaceLanguageFontOverride();
            // The literal "OS" selects the platform look and feel; a name ending in ".json" is a
            // user theme file; anything else is matched against the built-in names.
            if (theme.compareTo("OS") == 0) {
                resetSystemTheme();
            } else if (theme.endsWith(".json")) {
                String themeFilePath = FileManager.getFullThemeFilename(theme, settings);
                if (themeFilePath != null) {
                    File themeFile = new File(themeFilePath);
                    try (InputStream is = new FileInputStream(themeFile)) {
                        laf = IntelliJTheme.createLaf(is);
                    }
                }
            } else {
                laf = getDefaultTheme(theme);
            }
            if (laf != null) {
                UIManager.setLookAndFeel(laf);
                // Only applied when a FlatLaf theme loaded; the system look and feel keeps native
                // window decoration.
                useJavaWindowDecoration();
            } else {
                // A JSON theme that is missing or returns null falls back to the system look and
                // feel rather than leaving the previous one half applied.
                resetSystemTheme();
            }
            // These UIManager keys are set after the look and feel is installed, because
            // installing it replaces the defaults and would discard earlier values.
            UIManager.put("Tree.selectionBackground", settings.getSelectionBackgroundColor());
            Color inactiveBackgroundColor = settings.getSelectionInactiveBackgroundColor();
            UIManager.put("Tree.selectionInactiveBackground", inactiveBackgroundColor);
            UIManager.put("Tree.selectionForeground", Color.WHITE);
            UIManager.put("Tree.selectionBorderColor", Color.GRAY);
            UIManager.put("Tree.openIcon", getFolderIcon());
            UIManager.put("Tree.closedIcon", getFolderIcon());
            UIManager.put("Tree.leafIcon", getLeafIcon());
            UIManager.put("TabbedPane.underlineColor", settings.getSelectionBackgroundColor());
            UIManager.put("TabbedPane.showTabSeparators", true);
            UIManager.put("Tree.paintLines", true);
            UIManager.put("List.selectionBackground", settings.getSelectionBackgroundColor());
            UIManager.put("List.selectionInactiveBackground", inactiveBackgroundColor);
            // Table stripes take the theme's stripe colour, which may be null when the current
            // look and feel does not define it.
            UIManager.put("Table.alternateRowColor", UIManager.getColor("Table.stripeColor"));
            applyInterfaceLanguageFontOverride();
        } catch (UnsupportedLookAndFeelException | IOException e) {
            e.printStackTrace();
        }
    }

    public void useJavaWindowDecoration() {
        if (OsUtils.isWindows()) {
            // Undecorated mode and the root pane decoration style can only be changed before the
            // frame is displayable, so later theme resets on Windows leave the decoration as it
            // is.
            if (!isDisplayable()) {
                setUndecorated(true);
                getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
            }
        }
    }

    public void resetSystemTheme() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    private void captureOutput() {
        Settings settings = getSettings();
        AppBuilderLogs logs = new AppBuilderLogs(settings.getAppDataDir(), settings.getProgramAbbrev().toLowerCase(), settings.getKeepLogs());
        Date start = new Date();
        System.out.println("Output Log Start: " + start);
        System.err.println("Error Log Start: " + start);
        settings.setLogs(logs);
    }

    /**
     * Initialise the form.
     */
    public void initialiseUserInterface() {
        // Log capture starts first so that output from theme loading and app loading lands in the
        // log.
        captureOutput();

        // The look and feel must be set before any Swing component of the frame is created, or
        // those components keep the old UI.
        resetTheme();

        SwingUtils.installGtkPopupBugWorkaround();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        if (OsUtils.isMac()) {
            setupMac();
        }
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                // Reset to exit on every close attempt, because a previous Cancel left the
                // operation as do-nothing and it would otherwise stick.
                setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // Settings are saved before the save prompt, so window state is kept even if the
                // user then cancels the close.
                saveSettings();
                if (areAnyAppsModified()) {
                    int result = JOptionPane.showConfirmDialog(AppBuilderFrame.this, getString("Message_Save_Changes"), getSettings().getProgramName(), JOptionPane.YES_NO_CANCEL_OPTION);
                    switch (result) {
                        case JOptionPane.YES_OPTION:
                            saveAllApps();
                            break;
                        case JOptionPane.NO_OPTION:
                            onExitWithoutSavingApps();
                            break;
                        case JOptionPane.CANCEL_OPTION:
                            // Keep the window open
                            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                            break;
                    }
                }
            }
        });

        addIcons();
        initScreenDimensions();
        Rectangle screenPos = getSettings().getProgramWindowPosition();
        int width = (screenPos.width > 0) ? screenPos.width : DEFAULT_WINDOW_WIDTH;
        int height = (screenPos.height > 0) ? screenPos.height : DEFAULT_WINDOW_HEIGHT;
        // Clamp the saved or default size to the screen so a size saved on a larger display cannot
        // open off screen; e.g. a saved 2560 width on a 1920 screen becomes 1920.
        width = Math.min(width, mScreenDimensions.width);
        height = Math.min(height, mScreenDimensions.height);
        setSize(width, height);
        // The saved position is reused only when the saved width is positive and the window fits
        // wholly on screen from that corner; e.g. screen 1920 wide, width 800, x must be under
        // 1120. Otherwise the window is centred.
        if (screenPos.width > 0 && screenPos.x >= 0 && screenPos.y >= 0 && screenPos.x < (mScreenDimensions.width - width) && screenPos.y < (mScreenDimensions.height - height)) {
            setLocation(screenPos.x, screenPos.y);
        } else {
            setLocationRelativeTo(null);
        }

        // The app list is rebuilt from the saved file names; files that no longer exist are
        // skipped silently.
        getApps().clear();
        for (String filename : getSettings().getAppFilenames()) {
            if (FileUtils.fileExists(filename)) {
                AppDefinition app = mCore.loadApp(filename);
                getApps().add(app);
            }
        }

        setTitle(getSettings().getProgramName());
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(dialogUnitYToPixels(2), dialogUnitXToPixels(2), dialogUnitYToPixels(2), dialogUnitXToPixels(2)));
        contentPane.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPane);

        initSharedActions();
        buildMenu();
        buildToolbar();

        mTree = buildTree();
        mLeftPane = new JScrollPane(mTree);
        JPanel leftPane = buildLeftPane();

        mCards = new JPanel(new CardLayout());
        // Pages go into the card panel before the view mode sync, which hides or shows them by the
        // simple-view setting.
        initPages();
        syncPanelsToCurrentViewMode();

        JPanel rightPane = new JPanel();
        rightPane.setLayout(new BorderLayout());
        JPanel mTitleBar = new JPanel();
        mTitleBar.setForeground(Color.WHITE);
        mTitleBar.setBackground(getSettings().getTitleBarColor());
        mTitleBar.setBorder(new EmptyBorder(dialogUnitYToPixels(2), dialogUnitXToPixels(2), dialogUnitYToPixels(2), 0));

        FlowLayout flowLayout = (FlowLayout) mTitleBar.getLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);

        rightPane.add(mTitleBar, BorderLayout.PAGE_START);

        lblAppTitle = new JLabel("App Name");
        lblAppTitle.setForeground(Color.WHITE);
        lblAppTitle.setHorizontalAlignment(SwingConstants.LEFT);
        Font titleBarFont = UIManager.getFont("Label.font");
        if (titleBarFont == null) {
            titleBarFont = lblAppTitle.getFont();
        }
        // Both title fonts derive from the look and feel label font, falling back to the label's
        // own font when the key is absent.
        mDefaultAppTitleFont = titleBarFont.deriveFont(Font.PLAIN, getFontSize(14));
        lblAppTitle.setFont(mDefaultAppTitleFont);
        mTitleBar.add(lblAppTitle);

        lblPageTitle = new JLabel("Title");
        lblPageTitle.setForeground(Color.WHITE);
        lblPageTitle.setHorizontalAlignment(SwingConstants.LEFT);
        mDefaultPageTitleFont = titleBarFont.deriveFont(Font.BOLD, getFontSize(14));
        lblPageTitle.setFont(mDefaultPageTitleFont);
        mTitleBar.add(lblPageTitle);

        lblPageTitle2 = new JLabel("");
        lblPageTitle2.setForeground(new Color(255, 255, 255));
        lblPageTitle2.setHorizontalAlignment(SwingConstants.LEFT);
        lblPageTitle2.setFont(mDefaultPageTitleFont);
        mTitleBar.add(lblPageTitle2);

        rightPane.add(mCards, BorderLayout.CENTER);
        // Both sides of the split get a 220 by 220 minimum so the divider cannot collapse either
        // pane.
        Dimension minimumSize = new Dimension(220, 220);
        mLeftPane.setMinimumSize(minimumSize);
        rightPane.setMinimumSize(minimumSize);

        mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);
        contentPane.add(mSplitPane, BorderLayout.CENTER);
        updateTitle("");

        // With exactly one app, its node is partly expanded so its pages show at once; with
        // several, the tree stays collapsed.
        if(getApps().size() == 1) {
            AppBuilderTreeNode appNode = getAppNode(getApps().get(0));
            if(appNode != null) {
                expandAppNodePartially(appNode);
            }
        }
        selectNode(getTreeRoot());
        initPaneSizes();
    }

    private void startUiBridge() {
        // The bridge starts on its own named thread so it does not block the event dispatch
        // thread; failures are only printed.
        new Thread(() -> {
            try {
                UiBridge.startBridgeFor(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, "UiBridge").start();
    }

}

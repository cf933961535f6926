/*
 * Runs the builder's main window: it applies the look and feel, builds menus, toolbar, app tree
 * and a CardLayout of pages, and forwards user actions to AppBuilderCore, which owns the app list
 * and current app. Tree selection drives the right side: updateRightPanelOnTreeNodeSelectionChange
 * picks a page by node type, sets the current app, shows that card and refreshes its panel. Menu,
 * toolbar and popup items share one set of Action objects, so updateAppActionStates enables them
 * together. A simple/advanced switch filters the tree while keeping expansion and selection, and
 * SwingWorkers compute build warnings in the background. initialiseUserInterface must run after
 * construction; subclasses supply pages, app nodes and new-app creation.
 */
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
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.builder.common.writer.AppWriterProgressDialog;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

import com.jgoodies.forms.layout.FormLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Objects;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.plaf.FontUIResource;
import org.renvaren.app.builder.common.components.LogoPanel;
import org.renvaren.app.builder.common.components.ViewportFillingComponent;
import org.renvaren.app.builder.common.node.AboutNode;
import org.renvaren.app.builder.common.node.AppAndroidNode;
import org.renvaren.app.builder.common.node.AppIosNode;
import org.renvaren.app.builder.common.node.AppNamePackageNode;
import org.renvaren.app.builder.common.node.AppSecurityNode;
import org.renvaren.app.builder.common.node.AppSettingsNode;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.utils.FontUtils;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.net.URI;
import javax.swing.AbstractAction;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import org.renvaren.app.builder.common.dialog.EncryptTextDialog;
import org.renvaren.app.builder.common.dialog.androidsdk.AndroidSdkInstallWizard;
import org.renvaren.app.builder.common.dialog.androidsdk.AndroidSdkStatusHelper;
import org.renvaren.app.builder.common.dialog.jdk.JdkInstallWizard;
import org.renvaren.app.lib.common.utils.AppBuildType;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import org.renvaren.app.builder.common.components.AppBuilderTreeModel;
import org.renvaren.app.builder.common.components.icons.SearchIcon;
import org.renvaren.app.builder.common.components.icons.TranslateIcon;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.config.Images;
import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.tree.TreePath;
import org.renvaren.app.builder.common.dialog.AboutBoxDialog;
import org.renvaren.app.builder.common.dialog.LogsDialog;
import org.renvaren.app.builder.common.dialog.NewKeyStoreDialog;
import org.renvaren.app.builder.common.node.AppGroupNode;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.utils.AppCompare;
import java.awt.Window;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.renvaren.app.builder.common.dialog.BuildAppDialog;
import org.renvaren.app.builder.common.dialog.CopyProjectDialog;
import org.renvaren.app.builder.common.dialog.InstallApkDialog;
import org.renvaren.app.builder.common.dialog.OpenAppFromScriptoriaDialog;
import org.renvaren.app.builder.common.dialog.OpenMultipleAppsDialog;
import org.renvaren.app.builder.common.dialog.RunSimulatorDialog;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.utils.AndroidVersions;
import org.renvaren.app.lib.common.utils.AppPlatform;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import org.renvaren.app.builder.common.dialog.SettingsDialog;
import org.renvaren.app.builder.common.panel.AppAndroidApkPanel;
import org.renvaren.app.builder.common.panel.AppAndroidPermissionsPanel;
import org.renvaren.app.builder.common.panel.AppAndroidRegistrationPanel;
import org.renvaren.app.builder.common.panel.AppAndroidSigningPanel;
import org.renvaren.app.builder.common.panel.AppIosAssetPackagePanel;
import org.renvaren.app.builder.common.panel.AppIosIpaPanel;
import org.renvaren.app.builder.common.panel.AppIosSigningPanel;
import org.renvaren.app.builder.common.panel.AppNamePanel;
import org.renvaren.app.builder.common.panel.AppPackagePanel;
import org.renvaren.app.builder.common.panel.AppProjectPanel;
import org.renvaren.app.builder.common.panel.AppSecurityPanel;
import org.renvaren.app.builder.common.panel.DeepLinkingPanel;
import org.renvaren.app.builder.common.publish.PublishDetailsPanel;
import org.renvaren.app.builder.common.publish.PublishFeatureGraphicPanel;
import org.renvaren.app.builder.common.publish.PublishIconPanel;
import org.renvaren.app.builder.common.publish.PublishScreenshotsPanel;
import org.renvaren.app.builder.common.settings.BuildWarning;
import org.renvaren.app.builder.common.settings.SettingsWriter;
import org.renvaren.app.builder.common.utils.AppleAppStoreUtils;
import org.renvaren.app.builder.common.utils.GooglePlayUtils;
import java.util.LinkedHashSet;
import javax.swing.tree.TreeNode;
import org.renvaren.app.builder.common.dialog.BuildMultipleAppsDialog;
import org.renvaren.app.builder.common.node.AnalyticsNode;
import org.renvaren.app.builder.common.node.AudioNode;
import org.renvaren.app.builder.common.node.FeedsNode;
import org.renvaren.app.builder.common.node.FontsNode;
import org.renvaren.app.builder.common.node.IconsNode;
import org.renvaren.app.builder.common.node.InterfaceNode;
import org.renvaren.app.builder.common.node.NavigationDrawerNode;
import org.renvaren.app.builder.common.node.OnboardingNode;
import org.renvaren.app.builder.common.panel.AppExpiryPanel;
import org.renvaren.app.builder.common.panel.AppIosTypePanel;
import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.dialog.FinderDialog;
import org.renvaren.app.builder.common.node.AppearanceNode;
import org.renvaren.app.builder.common.node.DataAnalyticsNode;
import org.renvaren.app.builder.common.node.EngagementNode;
import org.renvaren.app.builder.common.node.FirebaseNode;
import org.renvaren.app.builder.common.node.GraphicsNode;
import org.renvaren.app.builder.common.node.IllustrationsNode;
import org.renvaren.app.builder.common.node.MediaNode;
import org.renvaren.app.builder.common.node.NavigationNode;
import org.renvaren.app.builder.common.node.PublishingAppStoreNode;
import org.renvaren.app.builder.common.node.PublishingNode;
import org.renvaren.app.builder.common.node.UserAccountsNode;
import org.renvaren.app.builder.common.node.VideoNode;
import org.renvaren.app.builder.common.panel.BaseFormattingPanel;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.utils.FinderItem;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.FinderItemsBuilder;
import org.renvaren.app.lib.common.utils.StringManager;
/**
 * Main application builder window: it sets up the window's look and theme,
 * builds the title bar, tree, and panes, and handles closing and saving.
 */
public abstract class AppBuilderFrame extends JFrame implements AppChangeListener, AppCheckerCallback, AppNeedsLoadingListener, AppBuilderCallback, AppWriterCallback, CommonGoToPageListener {

    /**
     * Immutable pair of store lookup results, used to carry both answers from the summary worker's
     * background thread to its done() on the event thread in one object.
     */
    private static class StorePublishStatus {
        private final boolean playStorePublished;
        private final String appStoreUrl;

        private StorePublishStatus(boolean playStorePublished, String appStoreUrl) {
            this.playStorePublished = playStorePublished;
            this.appStoreUrl = appStoreUrl;
        }
    }

    /**
     * Fallback window size, used when the saved window rectangle has no positive width or height;
     * the result is still clamped to the screen area afterwards.
     */
    private static final int DEFAULT_WINDOW_WIDTH = 800;
    private static final int DEFAULT_WINDOW_HEIGHT = 550;
    private static final int CENTER_WINDOW = -9999;
    /**
     * Preference key for showing apps under project-group nodes; every place that reads it
     * defaults to true when the preference is absent.
     */
    private static final String PREF_VIEW_APPS_IN_GROUPS = "view-apps-in-groups";
    private static final String FORM_TAB_SCROLL_WATCHER = "form-tab-scroll-watcher";
    private static final String FORM_TAB_SCROLL_WRAPPER = "form-tab-scroll-wrapper";

    /**
     * Creates new form AppBuilderFrame
     */
    public AppBuilderFrame(AppBuilderCore core) {
        // The constructor only records the core and settings and reads the stored view mode; no
        // Swing component exists until initialiseUserInterface runs, so no other method may be
        // called before that.
        mCore = core;
        mSettings = mCore.getSettings();
        // The stored view-mode preference decides whether the tree starts filtered to simple view.
        mSimpleView = mSettings.isSimpleViewPreferred();
        mTreeFonts = new ArrayList<>();
    }

    @Override
    public void printMessage(String output) {
        // Writes the message to standard output only; nothing is shown to the user.
        System.out.println(output);
    }

    @Override
    public void showMessage(String output) {
        // The dialog title prefers the current app's trimmed project name and falls back to the
        // program name when there is no current app or its name is blank.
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
        // Shows the checker's message first, then jumps to the page for the highest-priority
        // warning found in the set.
        appChecker.showMessage(this, output);
        moveToPageOnBuildWarning(app, warnings);
    }

    @Override
    public boolean onIPCheckFailure(AppDefinition app, IPCheckerInfo info) {
        // Returns false for every IP check failure, without showing anything.
        return false;
    }

    private final Settings mSettings;
    private final AppBuilderCore mCore;

    /**
     * Root panel of the frame: the toolbar sits in its NORTH slot and the split pane in its CENTER
     * slot, and buildToolbar swaps the toolbar in place.
     */
    private JPanel contentPane;
    /**
     * CardLayout container; every page is added under the page id given to addPage, and showCard
     * switches between them by that id.
     */
    private JPanel mCards;
    protected JTree mTree;
    private JSplitPane mSplitPane;
    private JScrollPane mLeftPane;
    private ViewModeSelector mViewModeSelector;
    /**
     * Small downward triangle drawn next to the text of the web-app toolbar toggle, coloured to
     * match the other toolbar icons.
     */
    private static class DropdownArrowIcon implements Icon {
        private static final int WIDTH = 8;
        private static final int HEIGHT = 5;

        @Override
        public void paintIcon(Component component, Graphics g, int x, int y) {
            // Drawing happens on a copy of the Graphics so the antialias hint and colour do not
            // leak back to the caller; the copy is disposed in the finally block even if painting
            // throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(IconColors.getIconColor(component));
                // The three points (x, y), (x + 4, y + 5) and (x + 8, y) form a triangle pointing
                // down inside the 8 by 5 icon box.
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

    /**
     * True while the tree is filtered to simple view; setSimpleView is the only method that
     * changes it after construction.
     */
    private boolean mSimpleView = true;
    /**
     * Identity-based set, so nodes are matched by instance rather than equals; it keeps expansion
     * state across view switches, including for nodes the current view hides.
     */
    private final Set<AppBuilderTreeNode> mExpandedTreeNodes = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Node that was selected when simple view hid it, kept so switching back to advanced view can
     * reselect it.
     */
    private AppBuilderTreeNode mSelectionHiddenBySimpleView;
    /**
     * Set while setSimpleView runs so the tree selection listener does not clear
     * mSelectionHiddenBySimpleView during the programmatic reselection.
     */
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
    /**
     * One worker per app whose overview status was not cached; the whole list is cancelled and
     * cleared on each reload.
     */
    private final List<SwingWorker<Boolean, Void>> mAppsOverviewStatusWorkers = new ArrayList<>();
    /**
     * Last computed ready/not-ready status per app; the WeakHashMap drops an entry once its app is
     * no longer referenced elsewhere.
     */
    private final Map<AppDefinition, TreeParentCardsPanel.CardCornerStatus> mAppsOverviewStatusCache = new WeakHashMap<>();
    /**
     * Only the most recent warnings worker is kept; its done() compares itself with this field to
     * discard results from superseded runs.
     */
    private SwingWorker<BuildWarnings, Void> mAppSummaryWarningsWorker;
    /**
     * Latest store-status worker, handled the same way as the warnings worker above.
     */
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
    /**
     * Width summed over all screen devices and height of the primary screen; used to clamp the
     * main window and file chooser sizes.
     */
    private Dimension mScreenDimensions;
    private DefaultUnitConverter mUnitConverter;
    /**
     * Title bar fonts captured at start-up; getFontToDisplayText returns to them whenever they can
     * render the text.
     */
    private Font mDefaultAppTitleFont;
    private Font mDefaultPageTitleFont;
    private Font mDefaultTreeFont;
    /**
     * Fallback fonts found for tree labels the default tree font cannot render; reused by later
     * labels and cleared when the interface language changes.
     */
    private final List<Font> mTreeFonts;

    /**
     * Shared actions, created once in initSharedActions; every menu item, toolbar button and popup
     * item for the same command wraps the same Action, so one setEnabled call updates all of them.
     */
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
     * Converts JGoodies dialog units to pixels for this frame, so borders scale with the frame's
     * font.
     */
    protected int dialogUnitXToPixels(int dluX) {
        return getUnitConverter().dialogUnitXAsPixel(dluX, this);
    }

    protected int dialogUnitYToPixels(int dluY) {
        return getUnitConverter().dialogUnitYAsPixel(dluY, this);
    }

    /**
     * The JGoodies converter is fetched on first use and reused afterwards.
     */
    private DefaultUnitConverter getUnitConverter() {
        if (mUnitConverter == null) {
            mUnitConverter = DefaultUnitConverter.getInstance();
        }
        return mUnitConverter;
    }

    /**
     * Loaded lazily from the classpath; when the resource is missing the field stays null and the
     * lookup is retried on the next call.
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

    /**
     * Book collections reuse the folder icon rather than having their own image.
     */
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
     * Maps a theme name to a FlatLaf instance: four names map to FlatLaf classes, four more are
     * IntelliJ theme JSON files loaded from resources, and null, any other name or a failed
     * resource load fall back to FlatLightLaf.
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

    protected FlatLaf loadThemeFromResource(String theme) {
        FlatLaf result = null;
        // Reads /res/themes/<theme>.json from the classpath; a missing resource returns null and a
        // read error is printed and also returns null, both of which the caller turns into
        // FlatLightLaf.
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
        // The dark theme setting applies only when the OS reports dark mode and that setting is
        // not USE_MAIN (compared ignoring case); with USE_MAIN the main theme is used even in dark
        // mode.
        return OsUtils.isDarkMode() && (getSettings().getDarkTheme().compareToIgnoreCase("USE_MAIN") != 0);
    }

    /**
     * Picks the dark or main theme name and installs it by one of three routes: OS gives the
     * system look and feel, a .json name loads a user theme file, and any other name goes through
     * getDefaultTheme. Builder-specific colours and icons are then put into UIManager, and finally
     * a fallback font is applied if the interface language needs one.
     */
    public void resetTheme() {
        try {
            FlatLaf laf = null;
            Settings settings = getSettings();
            String theme = useDarkTheme() ? settings.getDarkTheme() : settings.getTheme();
            // Earlier font overrides are removed first so the new look and feel's own fonts are
            // what the language font check tests.
            clearInterfaceLanguageFontOverride();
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
            // A null laf covers both the OS route and a missing theme file, so the system look and
            // feel is installed in both cases.
            if (laf != null) {
                UIManager.setLookAndFeel(laf);
                useJavaWindowDecoration();
            } else {
                resetSystemTheme();
            }
            // These builder-specific selection colours, tree icons and tab settings are put after
            // the look and feel is chosen, so they sit on top of whatever theme was installed.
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
            // Alternate table rows use the look and feel's stripe colour; if the theme defines
            // none, the value put is null.
            UIManager.put("Table.alternateRowColor", UIManager.getColor("Table.stripeColor"));
            // Runs last so it tests the final Label.font of the newly installed theme.
            applyInterfaceLanguageFontOverride();
        } catch (UnsupportedLookAndFeelException | IOException e) {
            e.printStackTrace();
        }
    }

    public void useJavaWindowDecoration() {
        // On Windows the frame gives up its native border and lets the look and feel draw the
        // title bar; JFrame.setUndecorated throws once the frame is displayable, so this only
        // takes effect before the window is first shown.
        if (OsUtils.isWindows()) {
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
        // Creates the log holder from the app data folder, the lower-cased program abbreviation
        // and the keep-logs setting, and stores it in settings for later use.
        AppBuilderLogs logs = new AppBuilderLogs(settings.getAppDataDir(), settings.getProgramAbbrev().toLowerCase(), settings.getKeepLogs());
        // The same start time is printed to both standard output and standard error, marking where
        // this session's output begins in each stream.
        Date start = new Date();
        System.out.println("Output Log Start: " + start);
        System.err.println("Error Log Start: " + start);
        settings.setLogs(logs);
    }

    /**
     * Initialise the form.
     */
    public void initialiseUserInterface() {
        // Order matters here: logging comes first, the theme is installed before any component
        // exists so components pick it up, actions exist before the menus and toolbar that wrap
        // them, apps are loaded before the tree is built from them, and mCards exists before pages
        // are added.
        captureOutput();

        resetTheme();

        SwingUtils.installGtkPopupBugWorkaround();
        // Default close behaviour; the closing listener below may switch it to DO_NOTHING_ON_CLOSE
        // when the user cancels.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        if (OsUtils.isMac()) {
            setupMac();
        }
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
            }

            // JFrame runs window listeners before it applies the default close operation, so the
            // value set in this handler decides whether the window actually closes.
            public void windowClosing(WindowEvent e) {
                // Reset on every close attempt so a Cancel from an earlier attempt does not keep
                // the window open forever.
                setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // Window position and app list are written even if the user goes on to cancel the
                // close.
                saveSettings();
                if (areAnyAppsModified()) {
                    int result = JOptionPane.showConfirmDialog(AppBuilderFrame.this, getString("Message_Save_Changes"), getSettings().getProgramName(), JOptionPane.YES_NO_CANCEL_OPTION);
                    switch (result) {
                        case JOptionPane.YES_OPTION:
                            saveAllApps();
                            break;
                        case JOptionPane.NO_OPTION:
                            // Answering No discards unsaved changes, which includes deleting video
                            // files the apps no longer use, before the frame exits.
                            onExitWithoutSavingApps();
                            break;
                        case JOptionPane.CANCEL_OPTION:
                            // Keep the window open
                            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                            // Cancel is the only answer that leaves the window open, because the
                            // close operation is now DO_NOTHING_ON_CLOSE.
                            break;
                    }
                }
            }
        });

        addIcons();
        initScreenDimensions();
        // Saved size is taken when positive, otherwise the 800 by 550 default, then clamped to the
        // screen area; for example a saved 3000 by 2000 window on a 1920 by 1080 screen becomes
        // 1920 by 1080.
        Rectangle screenPos = getSettings().getProgramWindowPosition();
        int width = (screenPos.width > 0) ? screenPos.width : DEFAULT_WINDOW_WIDTH;
        int height = (screenPos.height > 0) ? screenPos.height : DEFAULT_WINDOW_HEIGHT;
        width = Math.min(width, mScreenDimensions.width);
        height = Math.min(height, mScreenDimensions.height);
        setSize(width, height);
        // The saved position is reused only when the window starts inside the screen area with
        // room for its full size; in the 1920 by 1080 example the x limit is 1920 - 1920 = 0, so
        // the test fails and the window is centred.
        if (screenPos.width > 0 && screenPos.x >= 0 && screenPos.y >= 0 && screenPos.x < (mScreenDimensions.width - width) && screenPos.y < (mScreenDimensions.height - height)) {
            setLocation(screenPos.x, screenPos.y);
        } else {
            setLocationRelativeTo(null);
        }

        // Rebuilds the core's app list from the saved filenames; files that no longer exist and
        // loads that return null are skipped without a message.
        getApps().clear();
        for (String filename : getSettings().getAppFilenames()) {
            if (FileUtils.fileExists(filename)) {
                AppDefinition app = mCore.loadApp(filename);
                if (app != null) {
                    getApps().add(app);
                }
            }
        }

        setTitle(getSettings().getProgramName());
        contentPane = new JPanel();
        // Two dialog units of padding around the whole window content.
        contentPane.setBorder(new EmptyBorder(dialogUnitYToPixels(2), dialogUnitXToPixels(2), dialogUnitYToPixels(2), dialogUnitXToPixels(2)));
        contentPane.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPane);

        initSharedActions();
        buildMenu();
        buildToolbar();

        // buildTree adds the loaded apps to the tree, so the app list above must be filled first.
        mTree = buildTree();
        mLeftPane = new JScrollPane(mTree);
        // buildLeftPane places mLeftPane, so the tree's scroll pane has to be created on the line
        // before it.
        JPanel leftPane = buildLeftPane();

        mCards = new JPanel(new CardLayout());
        // initPages fills mCards, including the subclass pages from initPanelPages, so mCards must
        // exist before this call.
        initPages();
        // Pushes the stored view mode to the panels that support it before any page is shown.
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
        // Title fonts are derived from Label.font at 14 points, scaled for screen DPI by
        // getFontSize.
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
        // Both sides of the split pane get a 220 by 220 minimum, which limits how far the divider
        // can be dragged either way.
        Dimension minimumSize = new Dimension(220, 220);
        mLeftPane.setMinimumSize(minimumSize);
        rightPane.setMinimumSize(minimumSize);

        mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);
        contentPane.add(mSplitPane, BorderLayout.CENTER);
        // Needs the title labels created above; with no current app it shows the program name.
        updateTitle("");

        // With exactly one app open, its node is expanded at start so its sections are visible
        // straight away.
        if(getApps().size() == 1) {
            AppBuilderTreeNode appNode = getAppNode(getApps().get(0));
            if(appNode != null) {
                expandAppNodePartially(appNode);
            }
        }
        // Selecting the root fires the selection listener, which shows the apps overview, or the
        // welcome page when no apps are open.
        selectNode(getTreeRoot());
        // The divider is positioned later, in initPaneSizes, once the split pane has been laid
        // out.
        initPaneSizes();
    }


    /**
     * Wrapper that lets a form page scroll vertically only: it always follows the viewport width,
     * so there is no horizontal scroll, and follows its height only while the page fits, so short
     * pages stretch and tall pages scroll.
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
            // Each arrow or wheel step scrolls 16 pixels.
            return 16; // Scrolling speed - low is slower, high is faster
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step scrolls the visible height minus 16 pixels, but at least 16; for a
            // 400-pixel view that is 384, leaving one 16-pixel strip visible from the previous
            // page.
            return Math.max(16, visibleRect.height - 16); // Paging speed - low is slower, high is faster
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The parent is the viewport; for example a page 300 pixels tall in a 500-pixel
            // viewport returns true and is stretched, while an 800-pixel page returns false and
            // gets a scrollbar.
            Container parent = getParent();
            return parent != null && getPreferredSize().height <= parent.getHeight();
        }
    }

    protected void initScreenDimensions() {
        // Total width across all screen devices
        int screenWidth = 0;
        // Adds up the display-mode width of every screen device, treating monitors as placed side
        // by side; two 1920 by 1080 monitors give a width of 3840.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (GraphicsDevice gd : gs) {
            DisplayMode dm = gd.getDisplayMode();
            screenWidth += dm.getWidth();
        }
        // Height is taken from the default toolkit's screen size, which is the primary screen
        // only.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenHeight = screenSize.height;
        mScreenDimensions = new Dimension(screenWidth, screenHeight);
    }

    protected void onCheckThemeChanged(String previousTheme, String previousDarkTheme, String theme, String darkTheme) {
        // True when exactly one of the old and new theme is OS; for example OS to FlatDarkLaf
        // gives true, FlatDarkLaf to FlatLightLaf gives false.
        boolean isSwitchingClassic = "OS".equals(previousTheme) ^ "OS".equals(theme);
        if (isSwitchingClassic && OsUtils.isWindows()) {
            String message = getString("Theme_Changed_Requires_Restart_App");
            message = message.replace("%program-name%", getSettings().getProgramName());
            JOptionPane.showMessageDialog(this, message);
            return;
        }
        
        // In every other case the theme is reapplied and the whole component tree updated, but
        // only if the main or dark theme name actually changed.
        if (!Objects.equals(previousDarkTheme, darkTheme) || !Objects.equals(previousTheme, theme)) {
            resetTheme();
            SwingUtilities.updateComponentTreeUI(this);
        }
    }

    private void onExitWithoutSavingApps() {
        for (AppDefinition app : getApps()) {
            // Puts the video list back to its last saved state before deciding which files are
            // still in use.
            app.getVideos().restoreState();
            // Delete video files not marked as in-use
            List<String> usedFilenames = app.getVideos().getUsedFilenames();
            // Every file in the app's data video folder that the restored list does not use is
            // deleted; the folder is skipped when it does not exist.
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
    
    private void initPaneSizes() {
        SwingUtilities.invokeLater(() -> {
            // A saved width of zero or less leaves the split pane's own default divider position.
            int leftPaneWidth = getSettings().getLeftPaneWidth();
            if (leftPaneWidth > 0) {
                mSplitPane.setDividerLocation(leftPaneWidth);
            }
        });
    }

    protected void addPage(JPanel page, String pageId) {
        // The page may be wrapped in a scroll pane before it goes into the card deck.
        Component pageComponent = preparePageComponent(page);
        mCards.add(pageComponent, pageId);
        // The mapping records the page panel itself, not its wrapper; the Finder and
        // moveToPageAndTab look pages up through these mappings.
        getSettings().addPageMapping(page, pageId);
    }

    private Component preparePageComponent(JPanel page) {
        JTabbedPane tabs = findDirectTabbedPane(page);
        // Tabbed pages have their form tabs wrapped one by one; if any tab was wrapped, the page
        // as a whole is not wrapped, which avoids a scroll pane inside another.
        boolean wrappedTab = tabs != null && wrapFormTabs(tabs);
        // Otherwise only form-only pages get a scroll pane; pages holding tables, lists, trees or
        // split panes are added as they are.
        return !wrappedTab && isFormOnlyPage(page) ? buildFormPageScrollPane(page) : page;
    }

    /**
     * Checks the direct children only, so a tabbed pane nested deeper is not found.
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

    static boolean wrapFormTabs(JTabbedPane tabs) {
        // The watcher is installed first so tabs added later are wrapped as well.
        installFormTabScrollWatcher(tabs);
        boolean result = false;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Component tabComponent = tabs.getComponentAt(i);
            // Tabs that are already wrappers are skipped, which keeps repeat scans from wrapping a
            // tab twice.
            if (!isFormTabScrollWrapper(tabComponent) && isFormOnlyPage(tabComponent)) {
                JScrollPane scrollPane = buildFormPageScrollPane(tabComponent.getBackground());
                scrollPane.putClientProperty("form-tab-scroll-wrapper", true);
                // The scroll pane replaces the tab before the page is put into it; adding the page
                // elsewhere first would remove it from the tabbed pane and shift the tab indexes.
                tabs.setComponentAt(i, scrollPane);
                scrollPane.setViewportView(new ScrollablePagePanel(tabComponent));
                result = true;
            }
        }
        return result;
    }

    private static void installFormTabScrollWatcher(JTabbedPane tabs) {
        // The client property marks the tabbed pane as watched, so the listener is added at most
        // once per pane.
        if (!Boolean.TRUE.equals(tabs.getClientProperty("form-tab-scroll-watcher"))) {
            tabs.putClientProperty("form-tab-scroll-watcher", true);
            tabs.addContainerListener(new ContainerAdapter() {
                @Override
                public void componentAdded(ContainerEvent event) {
                    // Every added tab triggers a rescan on the next event-loop pass; the wrapper's
                    // own addition by setComponentAt also triggers one, and the wrapper check
                    // stops it from being rewrapped.
                    SwingUtilities.invokeLater(() -> wrapFormTabs(tabs));
                }
            });
        }
    }

    private static boolean isFormTabScrollWrapper(Component component) {
        return component instanceof JComponent
                && Boolean.TRUE.equals(((JComponent) component).getClientProperty("form-tab-scroll-wrapper"));
    }

    private static boolean isFormOnlyPage(Component component) {
        // A page counts as form-only when some container in it uses FormLayout and nothing in it
        // is a table, list, tree, split pane or viewport-filling component, since those handle
        // their own scrolling.
        return containsFormLayout(component) && !containsDataView(component);
    }

    private static boolean containsFormLayout(Component component) {
        // Depth-first search of the component tree that stops at the first FormLayout it finds.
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
        // Same depth-first search, looking for any component that manages its own scrolling or
        // fills the viewport.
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

    private static JScrollPane buildFormPageScrollPane(Color background) {
        JScrollPane scrollPane = new JScrollPane();
        // No border, no horizontal scrollbar, and 16-pixel wheel steps to match
        // ScrollablePagePanel.
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        // The viewport takes the page's background colour so no band of a different colour shows
        // below a short page.
        scrollPane.getViewport().setBackground(background);
        return scrollPane;
    }
    
    protected void initAppPanels(Settings settings) {
        mTreeParentCardsPanel = new TreeParentCardsPanel(settings);
        // The parent-cards and overview panels navigate by calling selectNode, so clicking a card
        // behaves like clicking that node in the tree.
        mTreeParentCardsPanel.setNavigationListener(this::selectNode);
        mAppsOverviewPanel = new AppsOverviewPanel(settings);
        mAppsOverviewPanel.setNavigationListener(this::selectNode);
        mAppNamePackagePanel = new AppNamePackagePanel(settings);
        mAppAndroidPanel = new AppAndroidPanel(settings);
        // The Android panel wraps the shared bundle action, so its button follows the same enabled
        // state as the menu item; initSharedActions must therefore run before this.
        mAppAndroidPanel.setBuildAppBundleAction(mActionBuildAndroidBundle);
        mAppIosPanel = new AppIosPanel(settings);
        mAppSecurityPanel = new AppExpirySecurityPanel(settings);
    }

    protected void addAppPanelPages() {
        // These page ids are the ones the showAppNamePackagePage, showAppAndroidPage,
        // showAppIosPage and showAppSecurityPage methods pass to showCard.
        addPage(mTreeParentCardsPanel, "Tree_Parent_Cards");
        addPage(mAppsOverviewPanel, "Apps_Overview");
        addPage(mAppNamePackagePanel, "App_Name_Package");
        addPage(mAppAndroidPanel, "App_Android");
        addPage(mAppIosPanel, "App_iOS");
        addPage(mAppSecurityPanel, "App_Security");
    }

    protected void addAppSettingsNodesToTree(AppBuilderTreeNode appNode, AppDefinition app) {
        // Builds an app-settings node with five children; each tree node wraps a BaseNode tied to
        // this app.
        AppBuilderTreeNode appSettingsNode = addNodeToTree(appNode, new AppSettingsNode(app));
        addNodeToTree(appSettingsNode, new AppNamePackageNode(app));
        addNodeToTree(appSettingsNode, new AppAndroidNode(app));
        addNodeToTree(appSettingsNode, new AppIosNode(app));
        addNodeToTree(appSettingsNode, new AboutNode(app));
        addNodeToTree(appSettingsNode, new AppSecurityNode(app));
    }
    
    private void initPages() {
        // Cards and page mappings are cleared first, so rebuilding after a language change does
        // not leave duplicate pages.
        mCards.removeAll();
        getSettings().clearPageMappings();
        
        // The welcome page uses the id "-", which showWelcomePage selects.
        buildWelcomePanel();
        addPage(mWelcomePanel, "-");
        
        // Subclass pages are added after the welcome page.
        initPanelPages(mCards);
    }
    
    private void buildWelcomePanel() {
        // The welcome panel object is created once and kept; only its contents are rebuilt on each
        // call.
        if (mWelcomePanel == null) {
            mWelcomePanel = new JPanel();
            mWelcomePanel.setLayout(new BorderLayout());
        }
        initWelcomePanel();
    }
    
    private void initWelcomePanel() {
        
        // Rebuilt from scratch each time, so prompts for a JDK or Android SDK disappear once
        // initWelcomePanel runs again after an install.
        mWelcomePanel.removeAll();
        
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.PAGE_AXIS));
        mWelcomePanel.add(innerPanel, BorderLayout.CENTER);

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        BuildEnvironment build = getSettings().getBuildEnv();
        
        // Vertical glue at the top and bottom keeps the logo, prompts and New App button centred
        // vertically.
        JPanel logoPanel = LogoPanel.build(getSettings(), 400);
        logoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        innerPanel.add(Box.createVerticalGlue());
        innerPanel.add(logoPanel);

        // The JDK prompt appears when either the JDK folder or its version fails validation.
        if (!build.isJdkDirValid() || !build.isJdkVersionValid()) {
            innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(20, this), unitConverter.dialogUnitYAsPixel(20, this))));
            
            // A valid folder with a bad version asks for an upgrade; an invalid folder asks for an
            // install.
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

        // The target API is refreshed before it is checked, so a newly installed SDK is seen.
        build.updateTargetApi();
        if (!build.isAndroidSdkDirValid() || !build.isValidTargetApi()) {
            innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(20, this), unitConverter.dialogUnitYAsPixel(20, this))));
            
            // Same choice as for the JDK: a valid SDK folder with an invalid target API asks for
            // an upgrade, otherwise for an install.
            String msgId = (build.isAndroidSdkDirValid() && !build.isValidTargetApi()) ? "Welcome_Upgrade_Android_SDK" : "Welcome_Install_Android_SDK";
            JLabel lblAndroidSdk = new JLabel("<html><div align='center'>" + getString(msgId) + "</div></html>");
            lblAndroidSdk.setHorizontalAlignment(SwingConstants.CENTER);
            lblAndroidSdk.setAlignmentX(Component.CENTER_ALIGNMENT);
            innerPanel.add(lblAndroidSdk);
            
            innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(8, this), unitConverter.dialogUnitYAsPixel(6, this))));
            JButton btnInstallAndroidSdk = new JButton(getString("Menu_Tools_Install_Android_SDK"));
            btnInstallAndroidSdk.setAlignmentX(Component.CENTER_ALIGNMENT);
            btnInstallAndroidSdk.addActionListener((ActionEvent e) -> {
                // false means the wizard is not asked to force a download, unlike the call made
                // from a failed build.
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
            // An empty string means the new app goes into no project group.
            newApp("");
        });
        innerPanel.add(btnNewApp);
        
        innerPanel.add(Box.createRigidArea(new Dimension(unitConverter.dialogUnitXAsPixel(20, this), unitConverter.dialogUnitYAsPixel(20, this))));
        
        innerPanel.add(Box.createVerticalGlue());
        innerPanel.revalidate();
    }
    
    protected int getFontSize(int pt) {
        // Scales points by screen DPI against a 96 DPI baseline and truncates: 14 points gives 14
        // at 96 DPI, 21 at 144 DPI and 17 at 120 DPI (17.5 cut down).
        int pixelPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
        // 96 pixelPerInch is the default
        return (int) (pt * (pixelPerInch / 96.0));
    }
    
    /**
     * Empty hook for subclasses to set the window icons; called before the window is sized.
     */
    protected void addIcons() {
    }
    
    /**
     * Returns null when the image is not on the classpath.
     */
    protected Image getImageFromResources(String filename) {
        URL url = getClass().getResource("/res/images/" + filename);
        return url != null ? getToolkit().getImage(url) : null;
    }
    
    /**
     * Applies a language change synchronously, running the same steps as the progress version
     * below in the same order.
     */
    protected void rebuildInterfaceOnLanguageChange() {
        resetTheme();
        SwingUtilities.updateComponentTreeUI(this);
        // Cached tree fonts are dropped because the new theme may change the default font they
        // were chosen against.
        mDefaultTreeFont = null;
        mTreeFonts.clear();
        initPages();
        syncPanelsToCurrentViewMode();
        buildMenu();
        buildToolbar();
        // The root label is translated again and the whole model reloaded so every node label
        // picks up the new language.
        getTreeRoot().setUserObject(getString("Tree_Apps"));
        getTreeModel().reload(getTreeRoot());
        // Reselects the current app, since reloading the model clears the selection.
        selectAppInTree(getCurrentApp());
    }

    private void rebuildInterfaceOnLanguageChangeWithProgress(Runnable afterRebuild) {
        Cursor oldCursor = getCursor();
        // A wait cursor and an opaque glass pane hide the half-rebuilt window while the steps run.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Component oldGlassPane = getGlassPane();
        boolean oldGlassPaneVisible = oldGlassPane.isVisible();
        JComponent languageChangeGlassPane = buildInterfaceLanguageGlassPane();
        setGlassPane(languageChangeGlassPane);
        languageChangeGlassPane.setVisible(true);
        languageChangeGlassPane.revalidate();
        languageChangeGlassPane.repaint();

        // The rebuild is split into small steps so each runs in its own timer tick, letting the
        // progress dialog repaint between them.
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
        // The first step's timer is started before the progress dialog is made visible, so the
        // chain proceeds whether or not setVisible returns before it finishes.
        SwingUtilities.invokeLater(() -> {
            AppWriterProgressDialog progressDialog = new AppWriterProgressDialog(this, getSettings().getProgramName(), getSettings());
            progressDialog.setIndeterminateProgress(getString("Message_Changing_Interface_Language"));
            runInterfaceLanguageChangeStep(steps, 0, afterRebuild, progressDialog, oldCursor, oldGlassPane, oldGlassPaneVisible);
            progressDialog.setVisible(true);
        });
    }

    private void runInterfaceLanguageChangeStep(List<Runnable> steps, int index, Runnable afterRebuild,
            AppWriterProgressDialog progressDialog, Cursor oldCursor, Component oldGlassPane,
            boolean oldGlassPaneVisible) {
        // Each step runs from a one-shot 50 ms timer that then schedules the next step; eight
        // steps therefore take at least 450 ms including the final tick.
        Timer timer = new Timer(50, (ActionEvent event) -> {
            ((Timer) event.getSource()).stop();
            try {
                // After the last step, afterRebuild runs and then the dialog, glass pane and
                // cursor are restored.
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
                // On any failure the window is restored before the exception is rethrown, and the
                // remaining steps never run.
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
        // The glass pane shows the wait cursor too, since it covers the whole frame while it is
        // visible.
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        return panel;
    }

    private void closeInterfaceLanguageProgressDialog(AppWriterProgressDialog progressDialog, Cursor oldCursor,
            Component oldGlassPane, boolean oldGlassPaneVisible) {
        progressDialog.setVisible(false);
        progressDialog.dispose();
        // The old glass pane's visibility is restored before it is reinstalled.
        oldGlassPane.setVisible(oldGlassPaneVisible);
        setGlassPane(oldGlassPane);
        setCursor(oldCursor);
    }

    private void applyInterfaceLanguageFontOverride() {
        Font labelFont = UIManager.getFont("Label.font");
        String sampleText = getSampleTextForInterfaceLanguage();
        // Nothing is changed when there is no label font, no sample text for the current language,
        // or the label font can already render that text.
        if (labelFont == null || StringUtils.isBlank(sampleText) || FontUtils.canDisplay(labelFont, sampleText)) {
            return;
        }
        // Asks FontFileManager, without an app, for a font that can render the sample text at the
        // label font's size.
        Font fallbackFont = new FontFileManager(null, getSettings()).getCustomFontForText(sampleText, labelFont.getSize());
        if (!FontUtils.canDisplay(fallbackFont, sampleText)) {
            return;
        }
        // Every font entry in the look-and-feel defaults is replaced by the fallback font with the
        // same style and size, so all components can render the language.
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
        // Font keys are collected first and then cleared with UIManager.put(key, null), so the
        // defaults are not changed while they are being enumerated.
        for (Object key : fontKeys) {
            UIManager.put(key, null);
        }
    }

  private String getSampleTextForInterfaceLanguage() {
    String langCode = getSettings().getInterfaceLanguage();
    String result = "";
    // Only three language codes have sample text; every other code returns an empty string, which
    // skips the font override.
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

  public void setupMac() {
    // Routes the macOS application menu's About, Settings and Quit to the same handlers the menus
    // use; quitApp goes through the normal window-closing path, so the save prompt still appears.
    Desktop desktop = Desktop.getDesktop();
    desktop.setAboutHandler(e -> { displayAboutBox(); });
    desktop.setPreferencesHandler(e -> { showSettingsDialog(); });
    desktop.setQuitHandler((e, r) -> { quitApp(); });
  }

  private void initSharedActions() {
    // Actions are created without names; each menu item or button sets its own translated text.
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
    // The enabled state is set straight away, before any menu or button is built from these
    // actions.
    mActionShowSupportDataCollector = createAction(this::showSupportDataCollector);

    // Now disable/enable shared actions...
    updateAppActionStates();
  }

  // Helper method to create an AbstractAction from a handler
  private Action createAction(Runnable handler) {
    // Wraps the handler in an Action so it can be shared by several controls.
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        handler.run();
      }
    };
  }

  private JMenuItem createMenuItem(Action action, String text) {
    JMenuItem menuItem = new JMenuItem(action);
    // The translated text is set on the item, since the shared action carries no name.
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
    // Replaces the whole menu bar; called again after a language change so every item picks up the
    // new strings.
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
    // Ctrl+F on most systems and Command+F on macOS, through the platform's menu shortcut mask.
    mniHelpFinder.setAccelerator(
      KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx())
    );
    mniHelp.add(mniHelpFinder);
    mniHelp.addSeparator();

    // Hook where subclasses add their own help items between the two separators.
    addHelpMenuItems(mniHelp);

    mniHelp.addSeparator();
    // The support data item appears only when settings report this key.
    if (getSettings().hasKey("789A-5678-1234-5678")) {
      JMenuItem mniHelpDataCollector = createMenuItem(mActionShowSupportDataCollector,
                                                      getString("Menu_Help_Send_Data_To_Support"));
      mniHelpDataCollector.setMnemonic('D');
      mniHelp.add(mniHelpDataCollector);
    }
    addLinkToMenu(mniHelp, getString("Help_Community_Website"), getCommunitySiteUrl());
    addLinkToMenu(mniHelp, getString("Help_Customer_Support_Agent_Website"), getCustomerSupportAgentUrl());

    // Off macOS, About gets a Help menu item; on macOS it is reached from the application menu set
    // up in setupMac.
    if (!OsUtils.isMac()) {
      if (mniHelp.getItemCount() > 0) {
        mniHelp.addSeparator();
      }
      JMenuItem mniHelpAbout = new JMenuItem(getString("Menu_Help_About"));
      mniHelpAbout.setMnemonic('A');
      mniHelp.add(mniHelpAbout);
      mniHelpAbout.addActionListener(e -> displayAboutBox());
    }
  }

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
    // Ctrl+N or Command+N, using the platform's menu shortcut mask.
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

    // The simulator output folder is listed only on macOS and only when the core reports both iOS
    // support and a simulator.
    if (OsUtils.isMac() && mCore.hasiOSApp() && mCore.hasSimulator()) {
      JMenuItem mniFileOpenSimFolder = createMenuItem(mActionOpenSimOutputFolder,
                                                      getString("Menu_File_View_Sim_Output_Folder"));
      mniFile.add(mniFileOpenSimFolder);
    }

    // The PWA output folder is listed only when settings report isSab or isDab.
    if (getSettings().isSab() || getSettings().isDab()) {
      JMenuItem mniFileOpenPwaFolder =
          createMenuItem(mActionOpenPwaOutputFolder, getString("Menu_File_View_Pwa_Output_Folder"));
      mniFile.add(mniFileOpenPwaFolder);
    }

    // Exit appears only off macOS, where quitting goes through the application menu instead.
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

    // Building app assets is offered only when settings report this key.
    if (getSettings().hasKey("A4E9-93BB-17AE-08FE")) {
      JMenuItem mniBuildAndroidAppAssets =
          createMenuItem(mActionBuildAndroidAssets, getString("Menu_Build_Android_App_Assets"));
      mniBuild.add(mniBuildAndroidAppAssets);
    }

    // Web-app builds appear as a submenu, filled by the same method that fills the toolbar's
    // popup.
    if (getSettings().isSab() || getSettings().isDab()) {
      mniBuild.addSeparator();
      JMenu mniBuildWebApp = new JMenu(getString("Menu_Build_PWA"));
      addBuildWebAppMenuItems(mniBuildWebApp);
      mniBuild.add(mniBuildWebApp);
    }

    mniBuild.addSeparator();
    // Building an iOS app is offered only on macOS, while the asset package item below is offered
    // on any system when the core has iOS support.
    if (OsUtils.isMac() && mCore.hasiOSApp()) {
      JMenuItem mniBuildiOSApp = createMenuItem(mActionBuildiOSApp, getString("Menu_Build_iOS_App"));
      mniBuild.add(mniBuildiOSApp);
    }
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

  private void exportDataSafety() {
    AppDefinition app = getCurrentApp();
    if (app == null) {
      return;
    }
    AppBuilderCore.ExportDataSafetyResult result = mCore.exportDataSafety(app);
    // On success the folder holding the exported file is opened; any failure shows one generic
    // warning.
    if (result.success) {
      openOutputFolder(result.folder);
    } else {
      String msg = getString("Message_Error_Saving_Data_Safety_File");
      JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
    }
  }

  private String getBuilderName() {
    // Returns the first match in the order sab, rab, dab, kab, or an empty string when none
    // applies; the value names the command-line link and appears in the menu label.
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
    // Settings gets a Tools entry unless the program runs from a macOS bundle, where the
    // application menu's Settings handler is used instead.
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

    // Only macOS offers installing a command-line launcher.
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

  private void installJdk() {
    JdkInstallWizard wiz = new JdkInstallWizard(getRootWindow(), getSettings());
    wiz.setVisible(true);
    // On success the chosen folder is stored under the jdk key, and the welcome page is rebuilt
    // when no apps are open so the JDK prompt reflects the new state.
    if (wiz.isSuccessful()) {
      String jdkFolder = wiz.getJdkFolder();
      getSettings().getBuildEnv().setFolder("jdk", jdkFolder);
      if (getApps().isEmpty()) {
        initWelcomePanel();
      }
    }
  }

  private void installAndroidSdk(boolean forceDownload) {
    AndroidSdkInstallWizard wiz = new AndroidSdkInstallWizard(getRootWindow(), getSettings(), forceDownload);
    wiz.setVisible(true);
    if (wiz.isSuccessful()) {
      String sdkFolder = wiz.getAndroidSdkFolder();
      // The SDK folder is stored under the android.sdk key; forceDownload is simply passed on to
      // the wizard.
      getSettings().getBuildEnv().setFolder("android.sdk", sdkFolder);
      if (getApps().isEmpty()) {
        initWelcomePanel();
      }
    }
  }

  private void checkAndroidSdk() {
    String sdkDir = getSettings().getBuildEnv().getFolder("android.sdk");

    // An existing SDK folder is checked in place; otherwise the user is offered the install
    // wizard.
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
    // Starts from the location of this class's code source, converted to a file path.
    URI uri = getClass()
        .getProtectionDomain()
        .getCodeSource()
        .getLocation()
        .toURI();
    File path = new File(uri);

    // If running from jar, use parent
    if (path.isFile()) {
      // When running from a jar the search starts from the folder that contains the jar.
      path = path.getParentFile();
    }

    // Walk up until we find "Contents"
    while (path != null && !path.getName().equals("Contents")) {
      // Walks up parent folders until one is named exactly Contents; for example
      // .../X.app/Contents/app/lib.jar stops at .../X.app/Contents.
      path = path.getParentFile();
    }

    // Reaching the filesystem root without a match means the program is not inside an app bundle.
    if (path == null) {
      throw new IllegalStateException("Could not locate app Contents directory");
    }

    return path;
  }

  private String getCliPath(String cliName) throws Exception {
    File contentsDir = getContentsDir();
    // The launcher is expected at Contents/Resources/<name>; a missing file raises an exception
    // instead of returning a path.
    File cli = new File(contentsDir, "Resources/" + cliName);

    if (!cli.exists()) {
      throw new IllegalStateException("CLI not found at: " + cli.getAbsolutePath());
    }

    return cli.getAbsolutePath();
  }

  private void addCommandLineStart() {
    try {
      String cliPath = getCliPath("run-app-builder");
      // The link is created as /usr/local/bin/<builder name>, for example /usr/local/bin/sab.
      String target = String.format("/usr/local/bin/%s", getBuilderName());

      // Both paths are wrapped in single quotes because the whole command is placed inside a
      // double-quoted AppleScript string.
      String command = String.format("ln -sf '%s' '%s'", cliPath, target);

      // VERY IMPORTANT: use single quotes only
      String script = "do shell script \"" + command + "\" with administrator privileges";

      // osascript runs the shell command with administrator privileges, so macOS asks the user for
      // a password.
      ProcessBuilder pb = new ProcessBuilder("osascript", "-e", script);
      pb.redirectErrorStream(true);

      Process process = pb.start();
      int exitCode = process.waitFor();

      // The outcome is only printed to standard output; any exception is printed as a stack trace.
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

  // Help menu
  protected void addDocumentToHelpMenu(final JMenu mniHelp, String menuItemTitle, final String docFilename) {
    // Each document item opens its file from the builder's docs folder when clicked.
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
    // The old toolbar is removed first so repeated calls, such as after a language change, do not
    // stack toolbars.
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

  private void addButtonsToToolbar() {
    // Which buttons appear depends on the number of open apps: with none only New, Find and the
    // language button, with one or more Save, Android build, Install APK and platform extras, and
    // with two or more also Save All.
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
      
      if (getSettings().isSab() || getSettings().isDab()) {
        // Build Web App button with dropdown
        JToggleButton btnBuildWebApp = new JToggleButton(getString("Toolbar_Build_Web_App"));
        // The web-app button is a toggle: selecting it opens the popup menu, and the popup's
        // listener deselects it when it closes so the next click fires again.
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
      if (OsUtils.isMac() && mCore.hasiOSApp()) {
        JButton btnBuildIOsApp = createToolbarButton(mActionBuildiOSApp, getString("Toolbar_Build_iOS_App"), "buildIosButton");
        toolBar.add(btnBuildIOsApp);
        toolBar.addSeparator();

        if (mCore.hasSimulator()) {
          JButton btnRunIOsApp = new JButton(getString("Toolbar_Run_iOS_App"));
          btnRunIOsApp.setName("runIosButton");
          toolBar.add(btnRunIOsApp);
          // The iOS run button reads the current app when clicked, not when the toolbar is built.
          btnRunIOsApp.addActionListener(e -> runiOSApp(getCurrentApp()));
          toolBar.addSeparator();
        }
      }
    }

    // Right-most toolbar items (search and interface language)
    toolBar.add(Box.createHorizontalGlue());
    // The glue added just before this line pushes Find and the language button to the right-hand
    // end of the toolbar.
    toolBar.addSeparator();
    
    JButton btnFind = createToolbarButton(mActionShowFinder, getString("Toolbar_Find"), "findButton");
    toolBar.add(btnFind);
    Color toolbarIconTint = getToolbarIconTint();
    btnFind.setIcon(new SearchIcon(18, toolbarIconTint));
    toolBar.addSeparator();
    
    // The button shows the interface language code in upper case, or no text when no language is
    // set.
    String interfaceLanguage = getSettings().getTranslationMappings().getLanguage();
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

    // Closing or cancelling the popup deselects the toggle, so it can be selected again to reopen
    // the menu.
    menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
      @Override public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) { }
      @Override public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
        button.setSelected(false);
      }
      @Override public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
        button.setSelected(false);
      }
    });

    // The popup opens directly under the button.
    menu.show(button, 0, button.getHeight());
  }

  private void addBuildWebAppMenuItems(JComponent menu) {
    // Takes a JComponent so the same items can fill both the Build menu's submenu and the toolbar
    // popup.
    menu.add(createMenuItem(mActionBuildPWAApp, getString("Toolbar_Build_Web_App_For_Website")));
    JMenuItem previewItem = createMenuItem(mActionBuildPWAPreview, getString("Toolbar_Build_Web_App_Locally"));
    menu.add(previewItem);
    // The PWA data build item is added only when settings report a PWA developer.
    if (getSettings().isPWADeveloper()) {
      menu.add(createMenuItem(mActionBuildPWAData, getString("Toolbar_Build_PWA_Data")));
    }
  }

	// Determines the icon tint color for toolbar icons
  private Color getToolbarIconTint() {
    return IconColors.getIconColor();
  }
  private boolean isDarkLookAndFeel() {
    // Judged by the panel background colour; returns false when the theme defines none.
    Color bg = UIManager.getColor("Panel.background"); // common background key
    return bg != null && ColorStringUtils.isDark(bg);
  }
  static public void tint(BufferedImage img, Color tintColor) {
      for (int x = 0; x < img.getWidth(); x++) {
          for (int y = 0; y < img.getHeight(); y++) {
              // Get the pixel color
              Color pixel = new Color(img.getRGB(x, y), true);

              // Each colour channel becomes the average of the pixel and the tint, and alpha is
              // kept; for example pixel (200, 100, 0) with tint (0, 0, 255) becomes (100, 50,
              // 127).
              int r = (pixel.getRed() + tintColor.getRed()) / 2;
              int g = (pixel.getGreen() + tintColor.getGreen()) / 2;
              int b = (pixel.getBlue() + tintColor.getBlue()) / 2;
              int a = pixel.getAlpha();

              // Set the tinted pixel
              int rgba = (a << 24) | (r << 16) | (g << 8) | b;
              // The image is changed in place; nothing is returned.
              img.setRGB(x, y, rgba);
          }
      }
  }
	// Initializes the menu bar for AppBuilder
	public static void initScreenMenuBar() {
		// Must run before any Swing menu is created, as the apple.laf.useScreenMenuBar property is
		// read when menus are first set up.
		if (OsUtils.isMac()) {
      String version = OsUtils.getVersion();
      // True for macOS versions from 14.0 up to but not including 14.2; for example 14.1 turns the
      // screen menu bar off, while 13.6 or 14.2 keeps it on.
      final boolean menubarIntegrationBroken = StringUtils.compareVersions(version, "14.0") >= 0
        && StringUtils.compareVersions(version, "14.2") < 0;
      String useScreenMenuBar = menubarIntegrationBroken ? "false" : "true";
			System.setProperty("apple.laf.useScreenMenuBar", useScreenMenuBar);
		}
	}


  private void showInterfaceLanguageMenu(JComponent component, JToggleButton moreButton) {
      JPopupMenu menu = new JPopupMenu();
      String currentInterfaceLanguage = getSettings().getInterfaceLanguage();
    
      Font menuFont = UIManager.getFont("MenuItem.font");
      // One radio item per supported interface language; each label is built with the menu font,
      // so labels in other scripts can be checked against it.
      for (String langCode : getSettings().getAppBuilderInterfaceLanguages()) {
          String itemName = getSettings().getInterfaceLanguageItemName(langCode, menuFont);
          JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(itemName);
          if (menuFont != null) {
              menuItem.setFont(menuFont);
          }
          menu.add(menuItem);
          // The current language is marked, compared ignoring case.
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
  // The new language is stored first, then the whole window is rebuilt behind a progress dialog
  // with no follow-up action.
  getSettings().getTranslationMappings().setLanguage(langCode);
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
      // The toolbar is rebuilt rather than toggled, so buttons that need a given number of apps
      // appear or disappear.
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
    // Actions for a single app need a current app; Save All and Build Multiple only need at least
    // one open app.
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
    // Does nothing for an action that has not been created.
    if (action != null) {
      action.setEnabled(enabled);
    }
  }

  /**
   * Draws each BaseNode by its icon name: bc uses the folder icon, bk the book icon and app the
   * app's launcher thumbnail; each label also gets a font that can render its text.
   */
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
            // For book nodes, text from the first parenthesis on is left out of the font check
            // only; the label shown is unchanged. For example "Name (ABC)" is checked as "Name ".
            if (text != null && text.indexOf('(') > 0)
              text = text.substring(0, text.indexOf('('));
          } else if (iconName.compareTo("app") == 0) {
            setAppIcon((AppNode)userObject);
          }
        }

        // Tree labels in scripts the default font cannot render get a fallback font.
        Font font = getFontForThisNode(text, bn);

        setFont(font);
      }

      return comp;
    }
    private Font getFontForThisNode(String text, BaseNode bn) {
      // The renderer's first font becomes the default tree font; it stays until a language change
      // clears it.
      if (mDefaultTreeFont == null)
        mDefaultTreeFont = getFont();

      Font font = mDefaultTreeFont;
      // Cached fallback fonts are tried in the order they were found, and only when none can
      // render the text is a new one fetched and cached.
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

    private String getCachedImageFilename(AppDefinition app, String imgFilename, int width) {
      String suffix = "w"+width;
      // Thumbnails go into the package's temporary thumbnails folder as
      // tree-<name>-w<width>.<ext>; for example icon.png at width 16 becomes tree-icon-w16.png.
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
      // Launcher thumbnails appear only when a tree.txt file exists in the app's images folder or
      // in the app projects folder.
      if (FileUtils.fileExists(FileUtils.fileSep(imagesDir, "tree.txt")) || 
        FileUtils.fileExists(FileUtils.fileSep(appProjectsDir, "tree.txt"))) {
        Images images = appNode.getAppDefinition().getAppConfig().getImageCollections().getImages("launcher");
        // The smallest launcher image is scaled to 16 pixels once and the cached file is reused
        // after that.
        String filename = images.getSmallestImage().getFilename();
        final String fullFilename = FileUtils.fileSep(imagesDir, filename);
        final String cachedFilename = getCachedImageFilename(appNode.getAppDefinition(), fullFilename, 16);
        if (!FileUtils.fileExists(cachedFilename))
          generateCachedImage(fullFilename, cachedFilename, 16);
        try {
          // A read failure is printed and the renderer keeps the icon it already had.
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
    /**
     * A 16 by 16 icon holding a 10-pixel circle, inset (16 - 10) / 2 = 3 pixels on every side.
     */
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
        // The circle's grey depends on whether settings report a dark theme.
        g2d.fill(new Ellipse2D.Double(x + offset, y + offset, DIAMETER, DIAMETER));
      } finally {
        g2d.dispose();
      }
    }
  }

  private JTree buildTree() {
    mTree = new JTree();

    mTree.setCellRenderer(new AppBuilderTreeCellRenderer());

    // The root node holds the translated Tree_Apps label; all app and group nodes go under it.
    mTree.setModel(new AppBuilderTreeModel(new AppBuilderTreeNode(getString("Tree_Apps")) {
		}));
    // A row height of zero makes JTree ask the renderer for each row's height, so rows sized for
    // fallback fonts and icons fit.
    mTree.setRowHeight(0);
    addAppsToTree();
    
    // The view mode is applied to the model before the tree is first shown.
    getTreeModel().setSimpleView(mSimpleView);
    // A selection made by the user in simple view drops the remembered hidden node; during a view
    // switch the flag keeps it.
    mTree.addTreeSelectionListener(e -> {
      if (!mChangingViewMode && mSimpleView)
        mSelectionHiddenBySimpleView = null;
      updateRightPanelOnTreeNodeSelectionChange();
    });
    int inputMapCondition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
    InputMap inputMap = mTree.getInputMap(inputMapCondition);
    ActionMap actionMap = mTree.getActionMap();
    // The delete keys only act on app nodes; deleteSelectedTreeNode closes that app.
    actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        deleteSelectedTreeNode();
      }
    });
    
    this.mTree.addMouseListener(new MouseListener() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only right clicks are handled; the nearest row is selected first so the popup acts on
        // the node under the pointer.
        if(!SwingUtilities.isRightMouseButton(e))
          return;

        // select the clicked item
        int row = mTree.getClosestRowForLocation(e.getX(), e.getY());
        mTree.setSelectionRow(row);
        
        updatePopupMenuItems();

        // Show popup menu only if it has any visible items
        boolean hasVisibleMenuItems = false;
        // The popup is shown only if it has a visible item, which leaves out nodes that have no
        // popup actions.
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



    private JPanel buildLeftPane()
    {
        JPanel pnlLeft = new JPanel(new BorderLayout());
        // The view-mode switch sits above the tree's scroll pane.
        mViewModeSelector = new ViewModeSelector();
        JPanel pnlModeChooser = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

        pnlModeChooser.setBorder(new EmptyBorder(5, 8, 5, 8));
        pnlModeChooser.add(mViewModeSelector);
        pnlLeft.add(pnlModeChooser, BorderLayout.PAGE_START);

        pnlLeft.add(mLeftPane, BorderLayout.CENTER);

        return pnlLeft;
    }

    /**
     * Hand-painted two-part switch: the left half means simple view and the right half advanced
     * view. It responds to mouse presses, Left, Right and Space, and draws a focus ring only after
     * keyboard use.
     */
    private class ViewModeSelector extends JComponent
    {
        private static final int CORNER_RADIUS = 7;
        private static final int SELECTOR_WIDTH = 200;
        private static final int SELECTOR_HEIGHT = 28;
        private static final int TRACK_INSET = 2;
        private int mHoveredSegment = -1;
        private boolean mShowFocusHalo;

        ViewModeSelector()
        {
            setFocusable(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // A non-null tooltip text registers the component with ToolTipManager, so
            // getToolTipText(MouseEvent) is asked for a tip that depends on the half under the
            // pointer.
            setToolTipText(" ");

            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent event)
                {
                    mShowFocusHalo = false;
                    // The left half selects simple view; at the preferred width of 200, x = 99
                    // picks simple and x = 100 picks advanced.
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
                    // Tracks which half the pointer is over (0 left, 1 right) and repaints only
                    // when that changes.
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

                // The track is inset 2 pixels and shrunk by one more so its outline fits; at 200
                // by 28 this gives width 195, height 23, a left half of 97 and a right half of 98.
                int x = TRACK_INSET;
                int y = TRACK_INSET;
                int trackOutlineWidth = getWidth() - TRACK_INSET * 2;
                int width = trackOutlineWidth - 1;
                int height = getHeight() - TRACK_INSET * 2 - 1;
                int segmentWidth = width / 2;
                Color outlineColor = getBorderColor();
                Color selectedColor = getSelectedColor();

                g.setColor(getTrackColor());
                g.fillRoundRect(x, y, width, height, CORNER_RADIUS, CORNER_RADIUS);

                int selectedSegment = mSimpleView ? 0 : 1;
                // The hover shade is drawn only on the half that is not selected.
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
                // The label on the selected half is white and the other uses the theme's label
                // colour.
                drawLabel(g, getString("View_Mode_Simple"), x, segmentWidth,
                    mSimpleView ? Color.WHITE : getTextColor());
                drawLabel(g, getString("View_Mode_Advanced"), x + segmentWidth,
                    width - segmentWidth, mSimpleView ? getTextColor() : Color.WHITE);

                // The focus ring is drawn just outside the track in the selected colour at alpha
                // 100.
                if (isFocusOwner() && mShowFocusHalo)
                {
                    Color halo = new Color(selectedColor.getRed(), selectedColor.getGreen(),
                        selectedColor.getBlue(), 100);
                    g.setColor(halo);
                    g.setStroke(new BasicStroke(1f));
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
            // The selected colour is 88% program colour and 12% of a fixed grey chosen by theme.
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
            return font.deriveFont(Font.BOLD, font.getSize2D());
        }

        private void drawLabel(Graphics2D g, String label, int x, int width, Color color)
        {
            FontMetrics fm = g.getFontMetrics();
            int labelWidth = fm.stringWidth(label);
            // Centres the label across its half; the baseline is placed so the text's full height
            // is centred vertically.
            int labelX = x + (width - labelWidth) / 2;
            int labelY = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g.setColor(color);
            g.drawString(label, labelX, labelY);
        }

        private void fillSegment(Graphics2D g, int segment, int x, int y, int width, int height,
            Color color)
        {
            int segmentWidth = width / 2;
            int segmentX = x + (segment == 0 ? 0 : segmentWidth);
            int actualSegmentWidth = segment == 0 ? segmentWidth : width - segmentWidth;

            Graphics2D gFill = (Graphics2D)g.create();
            try
            {
                // The whole rounded track is filled but clipped to one half, so the outer corners
                // stay round and the middle edge is straight; the extra pixel includes the
                // outline.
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
            // Linear blend per channel, rounded; for example base 200 and overlay 65 at 0.12 give
            // 176 + 7.8 = 183.8, rounded to 184.
            int red = Math.round(base.getRed() * (1 - amount) + overlay.getRed() * amount);
            int green = Math.round(base.getGreen() * (1 - amount) + overlay.getGreen() * amount);
            int blue = Math.round(base.getBlue() * (1 - amount) + overlay.getBlue() * amount);
            return new Color(red, green, blue);
        }
    }

    private void setSimpleView(boolean simpleView)
    {
        // Choosing the current mode again changes nothing.
        if (mSimpleView == simpleView)
        {
            return;
        }

        AppBuilderTreeNode selectedNode = getSelectedTreeNode();
        // When entering simple view, a selected node that simple view would hide is remembered for
        // the way back.
        if (simpleView)
        {
            mSelectionHiddenBySimpleView = isNodeVisibleInSimpleView(selectedNode)
                ? null : selectedNode;
        }

        // Set before the model reload so the selection listener leaves the remembered node alone.
        mChangingViewMode = true;
        try
        {
            // Expansion is recorded before the model changes, because reloading the model
            // collapses the tree.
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
            // When returning to advanced view, the node hidden earlier is preferred over the
            // current selection if it is visible again.
            if (!simpleView && isVisibleInCurrentView(mSelectionHiddenBySimpleView))
            {
                selectionToRestore = mSelectionHiddenBySimpleView;
                mSelectionHiddenBySimpleView = null;
            }
            // If the target itself is hidden, its nearest visible ancestor is selected instead, or
            // nothing when none is visible.
            selectionToRestore = getNearestVisibleTreeNode(selectionToRestore);
            restoreTreeSelection(selectionToRestore);
        }
        finally
        {
            // Cleared in finally so a failure during the switch does not leave the listener
            // disabled.
            mChangingViewMode = false;
        }
    }

    private boolean isNodeVisibleInSimpleView(AppBuilderTreeNode node)
    {
        boolean visible = node != null && node.isVisible(true);
        // A node counts as visible in simple view only when it and each ancestor report
        // isVisible(true); a null node gives false.
        while (visible && node.getParent() instanceof AppBuilderTreeNode)
        {
            node = (AppBuilderTreeNode)node.getParent();
            visible = node.isVisible(true);
        }
        return visible;
    }

    private AppBuilderTreeNode getNearestVisibleTreeNode(AppBuilderTreeNode node)
    {
        // Walks up the parent chain until a node is visible in the current view; returns null if
        // none is.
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
        // A null node clears the selection.
        if (node != null)
        {
            mTree.setSelectionPath(new TreePath(node.getPath()));
        }
        else
        {
            mTree.clearSelection();
        }
    }

    private void rememberExpandedTreeNodes()
    {
        // Only nodes visible in the current view update the set, so expansion recorded for nodes
        // hidden now is kept for later.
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
        // Nodes no longer in the tree, such as those of closed apps, are dropped; the identity set
        // compares by instance.
        mExpandedTreeNodes.retainAll(currentNodes);
    }

    private void restoreExpandedTreeNodes()
    {
        Enumeration<?> nodes = getTreeRoot().breadthFirstEnumeration();
        while (nodes.hasMoreElements())
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode)nodes.nextElement();
            // Expands every remembered node that is visible in the new view.
            if (mExpandedTreeNodes.contains(node) && isVisibleInCurrentView(node))
            {
                mTree.expandPath(new TreePath(node.getPath()));
            }
        }
    }

    /**
     * Empty hook, called after the tree and panels switch view mode and once after the pages are
     * first built.
     */
    protected void onViewModeChanged(boolean simpleView)
    {
    }

    protected boolean isSimpleView()
    {
        return mSimpleView;
    }

    private boolean isVisibleInCurrentView(AppBuilderTreeNode node)
    {
        // The node must belong to the current tree, and it and every ancestor must be visible in
        // the model; the loop ends after the root, whose parent is null.
        boolean visible = node != null && node.getRoot() == getTreeRoot();
        while (visible && node != null)
        {
            visible = getTreeModel().isNodeVisible(node);
            node = (AppBuilderTreeNode)node.getParent();
        }
        return visible;
    }

    /**
     * Reuses one popup, emptied and refilled for the selected node: the root gets New, Sort and
     * the group toggle; a group node gets New in that group; an app node gets expand, build,
     * install, folder, support and close items; other nodes get nothing, so no popup is shown.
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

                // The check box shows the stored grouping preference, defaulting to true.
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

                if (OsUtils.isMac() && mCore.hasiOSApp())
                {
                    mPopupMenu.addSeparator();

                    mniBuildiOSApp = createMenuItem(mActionBuildiOSApp, getString("Menu_Build_iOS_App"));
                    mPopupMenu.add(mniBuildiOSApp);
                }

                // The iOS asset package item appears only off macOS, only when the core has iOS
                // support, and only for apps whose container type is ASSETS.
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
        // Sorts the core's app list with AppCompare, which is told whether groups are shown, then
        // rebuilds the tree and saves the new order.
        boolean viewAppsInGroups = mSettings.getBooleanPreference("view-apps-in-groups", true);

        getApps().sort(new AppCompare(viewAppsInGroups));
        refreshApps();
        saveSettings();
    }

    private void changeGroupApps()
    {
        // Flips the stored preference; the tree rebuild below reads it again in getAppParentNode.
        boolean viewAppsInGroups = mSettings.getBooleanPreference("view-apps-in-groups", true);
        mSettings.setPreference("view-apps-in-groups", !viewAppsInGroups);
        refreshApps();
    }
    
    private void refreshApps()
    {
        // All app and group nodes are removed and re-added from the app list; addAppsToTree
        // reloads the model.
        getTreeRoot().removeAllChildren();
        addAppsToTree();
    }

    protected void addExpandAllItemToPopupMenu()
    {
        final JMenuItem mniExpandNode = new JMenuItem(getString("Tree_Popup_Expand_All"));
        getPopupMenu().add(mniExpandNode);
        mniExpandNode.addActionListener((evt) -> expandNodeCompletely(getSelectedTreeNode()));

        Font f = mniExpandNode.getFont();
        // The expand item is shown in bold.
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
        // The current app's filename is passed as the project path, or null when no app is
        // current.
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

        // Opens the folder containing the app's project file, if that folder exists.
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

    /**
     * The experimental mode is compared before and after the About box; on a change the tree is
     * rebuilt and the experimental Tools items appended.
     */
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
        // One Logcat window is reused; a new one is made only if none exists or the last one was
        // disposed.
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

	/**
	 * Opens a file chooser for selecting and loading an app project file.
	 */
	protected void openApp() {
		// The chooser starts in the app projects folder, filters for .appDef files but still
		// allows all files.
		JFileChooser fileChooser = new JFileChooser();
		String appDefDir = getSettings().getDefaultFolder("app.def");
		fileChooser.setCurrentDirectory(new java.io.File(appDefDir));
		fileChooser.setDialogTitle(getString("App_Select_App_Project"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		Dimension dim = getSettings().getFileOpenWindowDimension();
		dim.width = Math.min(dim.width, mScreenDimensions.width);
		dim.height = Math.min(dim.height, mScreenDimensions.height);
		// A preferred size is set only when both dimensions, after clamping to the screen, are
		// positive.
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
			// openAppProject reuses an app that is already open instead of loading it twice.
			AppDefinition app = openAppProject(filename);
			selectAppInTree(app);
		}
		// The chooser's final size is written back into dim, whatever button closed it.
		dim.setSize(fileChooser.getSize());
	}
	
	private AppDefinition openAppProject(String filename)
	{
		// Filenames are compared ignoring case; only files not already open are loaded and added
		// to the tree.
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
		// Splits the request into already-open apps and files to load, listing each file to load
		// once, so all loads share one progress dialog.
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

		Map<String, AppDefinition> loadedByFilename =
			filenamesToLoad.isEmpty() ? Collections.emptyMap() : loadAppsWithProgress(filenamesToLoad);
		List<AppDefinition> result = new ArrayList<>();
		// Results keep the requested order; for example with [a.appDef, b.appDef] and b already
		// open, only a is loaded and the result is [a, b].
		for (String filename : filenames)
		{
			AppDefinition app = alreadyOpenByFilename.containsKey(filename)
				? alreadyOpenByFilename.get(filename)
				: loadedByFilename.get(filename);
			if (app != null)
			{
				// Only newly loaded apps are added to the tree; a load that returned null is left
				// out of the result.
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
		// The load runs through the dialog's runInBackground, and its result is returned.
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
				// The name label is updated through invokeLater, because this loop runs inside
				// runInBackground, so each file's name is shown while it loads.
				SwingUtilities.invokeLater(() -> progressDialog.setAppName(getProjectNameForFilename(filename)));
				results.put(filename, mCore.loadApp(filename));
			}
			return results;
		});
	}

	private String getProjectNameForFilename(String filename)
	{
		// The project name shown is the filename without folder and extension.
		return FileUtils.filenameWithoutPathAndExt(filename);
	}
	
	private AppDefinition findAlreadyOpenApp(String filename)
	{
		for (AppDefinition appln : getApps())
		{
			// Apps without a filename are skipped; the comparison ignores case.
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
				// The first app in the result is selected, in the order the dialog returned the
				// filenames.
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
			if (StringUtils.isNotBlank(projectLocation))
			{
				String projectName = dlg.getProjectName();
				// The core saves the project the dialog fetched, and the resulting app is added to
				// the tree and selected.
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
		// Does nothing without a current app.
		if (getCurrentApp() == null)
		{
			return;
		}
		BuildEnvironment build = getSettings().getBuildEnv();
		build.updateTargetApi();
		// The JDK is checked before the Android SDK, so a missing JDK is reported first even if
		// the SDK is missing too.
		if (build.isJdkDirValid() && build.isJdkVersionValid())
		{
			if (build.isAndroidSdkDirValid() && build.isValidTargetApi())
			{
				mCore.buildAndroidApp(getCurrentApp(), buildType);
			}
			else
			{
				// The message is formatted with the Android version for API 36 and the number 36.
				String msg = StringUtils.format(
					getString("Build_Need_Install_Android_SDK_Before_Building_App"),
					AndroidVersions.getAndroidVersionFromApi(36),
						36);
				int result = showYesNoDialog(getString("Toolbar_Build_Android_App"), msg);
				if (result == JOptionPane.YES_OPTION)
				{
					// Unlike the Tools menu, a build passes true so the SDK wizard is asked to
					// force a download.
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
		// Single build: the writer's multiple-build flag is cleared and the dialog title comes
		// from platform and build type, for example the APK menu text followed by " - " and the
		// project name.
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
		String dialogTitle = title + " - " + app.getProjectName();
		BuildAppDialog dlg = new BuildAppDialog(getRootWindow(), getSettings(),
				dialogTitle, writer, platform, buildType,
				callback -> writer.writeFilesForAppBuild(app, platform, buildType, index));
		// Build messages are filtered by the build environment's list, and the dialog closes on
		// success only when the after-build-close-window feature is set.
		dlg.filterMessages(getSettings().getBuildEnv().getFilteredBuildMessages());
		dlg.closeOnSuccess(getSettings().getBuildEnv().getFeatures().hasFeature("after-build-close-window"));
		// Only APK builds get a success button that installs the newly built APK.
		if (platform == AppPlatform.ANDROID && buildType == AppBuildType.ANDROID_APK)
		{
			String installButtonText = getString("Toolbar_Install_APK");
			dlg.setSuccessAction(installButtonText, () -> installApk(app, writer));
		}
		dlg.setVisible(true);
		// Returns 0 in every case; the build result is handled by the dialog.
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
		// The target device architecture comes from a feature value and selects which APK file is
		// installed.
		String arch = mSettings.getBuildEnv().getFeatures().getValue(
			"after-build-device-architecture");
		String targetApkFilename = writer.getTargetApkFilenameToInstall(arch);
		// If the APK exists the install dialog shows its name, modification time and size;
		// otherwise the user is offered a build.
		if (FileUtils.fileExists(targetApkFilename))
		{
			String lastModified = getFileLastModifiedString(FileUtils.getFileLastModified(targetApkFilename));
			InstallApkDialog dlg = new InstallApkDialog(this, mSettings, dialogTitle,
				FileUtils.filenameWithoutPath(targetApkFilename), lastModified,
				FileUtils.getFileSizeAsString(targetApkFilename));
			dlg.setVisible(true);
			if (dlg.isSuccessful())
			{
				// The app's position in the list is passed to the script writer; it is -1 when the
				// app is not in the list.
				int index = (getApps() != null) ? getApps().indexOf(app) : 0;
				// The install script targets the serial of the device picked in the dialog.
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
				buildAndroidApp(AppBuildType.ANDROID_APK);
			}
		}
	}

	private String getFileLastModifiedString(long value)
	{
		String result = "";
		// Zero or negative times give an empty string; others are formatted as day, short month,
		// year and time.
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
		// Returns the writer-cancelled flag, which this class initialises to false.
		return mWriterCancelled;
	}

	/**
	 * Updates the progress text.
	 */
	@Override
	public void updateProgress(String text) {
		// Progress updates are ignored when no writer progress dialog is set.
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
	
	/**
	 * Selecting the settings node goes to its name and package child node.
	 */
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
		// Expands the app, then selects its node of exactly the given class.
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
	
	/**
	 * Expands the app's node first, so the found node's ancestors are already expanded when it is
	 * selected.
	 */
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
	
	private void openOutputFolder(String folder) {
		// A non-blank folder is created first, so opening an output folder works before any build
		// has produced it.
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
				// Copies the .appDef file into the new project folder and the data folder to <new
				// name>_data, then loads the copy so it reads the copied file.
				if (FileUtils.fileExists(filename))
				{
					String projsDir = mCore.makeAppDirectory(newName);
					String newAppFilename = mCore.fileSep(projsDir,
							newName + BuildEnvironment.APP_PROJECT_EXT);
					FileUtils.copy(filename, newAppFilename);
					// Copy the project's data folder.
					String sourceDir = getCurrentApp().getDataDir();
					String destDir = mCore.fileSep(projsDir, newName + "_data");
					FileUtils.copyFolders(sourceDir, destDir);
					AppDefinition app = mCore.loadApp(newAppFilename);
					// The copy gets the new project name and an empty publishing URL before it is
					// saved.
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
			// The tree node is removed together with the app from the list.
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
	
	protected void saveAllApps()
	{
		for (AppDefinition app : getApps())
		{
			// Every open app is saved, then the settings including the app list.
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
			// The core reloads the app, then the tree is rebuilt from the app list.
			mCore.reloadApp(getCurrentApp());
			refreshApps();
		}
	}

	private void runiOSApp(AppDefinition app)
	{
		// The simulator dialog's build step is supplied here, packaging the app for the iOS
		// simulator through the core.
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
		// The writer is put into multiple-build mode when more than one app or more than one
		// platform is built.
		writer.setMultipleBuilds(apps.size() > 1 || platforms.size() > 1);
		List<String> buildTargetNames = new ArrayList<>();
		// Target names are listed in the same order the callback builds them; for example two apps
		// with Android and iOS give app1 Android, app1 iOS, app2 Android, app2 iOS.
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
		// The dialog gets a platform only when exactly one was chosen; for iOS the build type
		// shown is DEFAULT, matching what the iOS scripts are written with.
		AppPlatform progressPlatform = (platforms.size() == 1) ? platforms.iterator().next() : null;
		AppBuildType progressBuildType = (progressPlatform == AppPlatform.IOS)
			? AppBuildType.DEFAULT : buildType;
		BuildAppDialog dlg = new BuildAppDialog(getRootWindow(), getSettings(), dialogTitle, writer,
			progressPlatform, progressBuildType, buildTargetNames,
			callback -> {
				// The combined script starts with command echo off and MULTI_BUILD_STATUS set to
				// 0.
				String buildDir = writer.createBuildDir();
				ScriptWriter s = writer.getScriptWriter();
				s.beginScript();
				s.add(s.hideCommands());
				s.add(s.setLocalVariable("MULTI_BUILD_STATUS", 0));

				int appIndex = 0;
				int targetIndex = 0;
				int generatedScriptCount = 0;
				for (AppDefinition app : apps)
				{
					// Cancellation is checked before each app; returning null means no script is
					// run.
					if (callback.isCancelled())
					{
						return null;
					}
					if (platforms.contains(AppPlatform.ANDROID))
					{
						callback.beginBuildTarget(targetIndex);
						String scriptFilename = writer.writeFilesForAppBuild(app,
							AppPlatform.ANDROID, buildType, appIndex);
						// A blank script name means that target produced no script; the target
						// index still advances so numbering matches the target list.
						if (StringUtils.isNotBlank(scriptFilename))
						{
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
				// When no target produced a script, null is returned and nothing is run.
				if (generatedScriptCount == 0)
				{
					return null;
				}
				s.add("");
				// The combined script exits with MULTI_BUILD_STATUS, which is 0 only if every
				// called script returned 0.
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

	// Adds a call to one target's build script and records its exit status in the multi-build status.
	private void addMultipleBuildScriptCall(ScriptWriter script, String scriptFilename, int targetNumber) {
		// Changes into the target script's folder, runs it there, stores its exit code, prints a
		// result line with the target number and code, and sets MULTI_BUILD_STATUS to 1 on a
		// non-zero code.
		script.add("");
		script.addHeaderMessage("App Builder Target " + targetNumber);
		script.add(script.chdir(FileUtils.filePath(scriptFilename)));
		script.add(script.callCommandInCurrentDir(FileUtils.filenameWithoutPath(scriptFilename)));
		String targetStatusVariable = "BUILD_TARGET_STATUS";
		// Windows scripts read %ERRORLEVEL% and use batch syntax; other systems read $? and use
		// shell syntax.
		if (OsUtils.isWindows()) {
			script.add(script.setLocalVariable(targetStatusVariable, "%ERRORLEVEL%"));
			script.add("@echo App Builder Target Result: " + targetNumber + ":%" + targetStatusVariable + "%");
			script.add("if not \"%" + targetStatusVariable + "%\"==\"0\" set MULTI_BUILD_STATUS=1");
		} else {
			script.add(script.setLocalVariable(targetStatusVariable, "$?"));
			script.add("echo \"App Builder Target Result: " + targetNumber + ":${" + targetStatusVariable + "}\"");
			script.add("if [ \"${" + targetStatusVariable + "}\" != \"0\" ]; then MULTI_BUILD_STATUS=1; fi");
		}
	}

	/**
	 * The app is saved before the publish check reads it.
	 */
	@Override
	public void onSaveBeforePublish(AppDefinition app) {
		mCore.saveApp(app);
	}

	@Override
	public boolean onCheckBeforePublish(AppDefinition app, AppCheckerOptions options) {
		// The publish check uses PUBLISH mode for Android, passing the given options and true.
		return mCore.isReadyToBuildApp(AppCheckerMode.PUBLISH, AppPlatform.ANDROID, app, options, true);
	}

	protected boolean moveToPageOnBuildWarning(AppDefinition app, BuildWarnings warnings) {
		boolean moved = false;
		// Warning ids are tested in a fixed order and only the first match navigates; for example
		// a set holding both 2 and 4 goes to the package tab, since 2 is tested before 4. Returns
		// false when no id matches.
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
			// The database page is shown without selecting its tree node.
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
			// On macOS the IPA tab is shown; elsewhere the asset package tab.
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
			// Some warnings open the settings dialog at a tab instead of an app page.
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
		// Each app in the core's list is placed under the root or its group node by the subclass,
		// then the model is reloaded once and the toolbar rebuilt.
		for (AppDefinition app : mCore.getApps()) {
			AppBuilderTreeNode parentNode = getAppParentNode(app);
			addAppToTree(app, parentNode);
		}
		getTreeModel().reload(root);
		updateToolbarButtons();
	}

	protected void addAppToTreeAndRefresh(AppDefinition app) {
		// The app is added to the list only if absent, then to the tree; saving settings records
		// the updated app list.
		if (!getApps().contains(app)) {
			getApps().add(app);
		}
		AppBuilderTreeNode parentNode = getAppParentNode(app);
		addAppToTree(app, parentNode);
		getTreeModel().reload(getTreeRoot());
		saveSettings();
		updateToolbarButtons();
	}

	private AppBuilderTreeNode getAppParentNode(AppDefinition app) {
		AppBuilderTreeNode parentNode = getTreeRoot();
		boolean viewAppsInGroups = mSettings.getBooleanPreference("view-apps-in-groups", true);
		// Apps go under a group node only when they have a project group and grouping is switched
		// on.
		if (app.hasProjectGroup() && viewAppsInGroups) {
			AppBuilderTreeNode groupNode = getAppGroupNode(app.getProjectGroup());
			// The first app of a group creates the group node; later apps of that group find and
			// reuse it.
			if (groupNode == null) {
				// The group doesn't exist, so add the group node first.
				groupNode = addNodeToTree(parentNode, new AppGroupNode(app.getProjectGroup()));
			}
			parentNode = groupNode;
		}
		return parentNode;
	}

	protected void removeAppFromTree(AppBuilderTreeNode node, AppDefinition app) {
		// The index is read before removal so the app that moves into its place can be selected
		// next.
		int appIndex = getApps().indexOf(app);
		getApps().remove(app);
		if (node != null && node.getParent() != null) {
			getTreeModel().removeNodeFromParent(node);
		}
		saveSettings();
		if (!getApps().isEmpty()) {
			// Select the next project in the list. If that's past the bottom project, select the last project.
			appIndex = (appIndex >= 0) ? Math.min(appIndex, getApps().size() - 1) : getApps().size() - 1;
			// Selects the app now at the old index, or the last app when the closed app was last;
			// closing index 2 of 3 leaves 2 apps and selects min(2, 1) = 1.
			AppBuilderTreeNode appNode = getAppNode(getApps().get(appIndex));
			if (appNode != null) {
				selectNode(appNode);
			}
		} else {
			// With no apps left, there is no current app and the welcome page is shown.
			setCurrentApp(null);
			showWelcomePage();
		}
		// Group nodes left without children are removed after the app has gone.
		removeEmptyAppGroupNodesFromTree();
		updateToolbarButtons();
	}

	protected AppBuilderTreeNode addNodeToTree(AppBuilderTreeNode parent, BaseNode node) {
		// Adds the child directly without model events; callers reload the model afterwards so the
		// tree shows it.
		AppBuilderTreeNode newNode = new AppBuilderTreeNode(node);
		parent.add(newNode);
		return newNode;
	}

	protected void saveSettings() {
		// Writes the window's current bounds and the left pane width into settings, then writes
		// settings with the app list.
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
		// The language and both themes are captured before the dialog opens, so changes can be
		// detected after it closes.
		String savedLanguage = getSettings().getTranslationMappings().getLanguage();
		String savedTheme = getSettings().getTheme();
		String savedDarkTheme = getSettings().getDarkTheme();
		SettingsDialog dlg = getSettings().getObjectBuilder().buildSettingsDialog(getRootWindow(), getSettings());
		dlg.moveToTabWithTitle(tabTitle);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			saveSettings();
			mCore.loadFontSettings();
			// Runs after any language rebuild: reapplies the theme if it changed and refreshes the
			// welcome page when no apps are open.
			Runnable afterLanguageChange = () -> {
				onCheckThemeChanged(savedTheme, savedDarkTheme, getSettings().getTheme(), getSettings().getDarkTheme());
				if (getApps().isEmpty()) {
					initWelcomePanel();
				}
			};
			// With the same language the follow-up runs at once; otherwise it runs after the
			// progress rebuild completes.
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
		// Sends a window-closing event so the same listener runs the save prompt and decides
		// whether the frame closes.
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private boolean areAnyAppsModified() {
		boolean result = false;
		// True as soon as one app reports it is modified.
		for (AppDefinition app : getApps()) {
			if (app.isModified()) {
				result = true;
				break;
			}
		}
		return result;
	}

	protected void showPage(BaseNode node, String pageId, String title) {
		// A null node means the page is shown with no current app.
		AppDefinition app = (node != null) ? node.getAppDefinition() : null;
		showPage(app, pageId, title);
	}

	protected void showPage(AppBuilderTreeNode treeNode, String pageId) {
		if (treeNode != null) {
			BaseNode node = (BaseNode) treeNode.getUserObject();
			AppBuilderTreeNode parentTreeNode = (AppBuilderTreeNode) treeNode.getParent();
			String title;
			// Under a non-app parent the title is "Parent › Child"; directly under an app node, or
			// at the root, it is the node label alone.
			if (parentTreeNode != null && !(parentTreeNode.getUserObject() instanceof AppNode)) {
				title = treeNode.getParent().toString() + " \u203a " + treeNode.toString();
			} else {
				title = treeNode.toString();
			}
			showPage(node, pageId, title);
		}
	}

	protected void showPage(AppDefinition app, String pageId, String title) {
		// The current app is set before the title is updated, since updateTitle reads it.
		setCurrentApp(app);
		showCard(pageId);
		updateTitle(title);
	}

	protected void showAppSummaryPage(AppNode an) {
		showPage(an, "App_Summary", getString("App_Summary_Title"));
		AppDefinition app = getCurrentApp();
		// The summary is filled straight away, then warnings and store status arrive later from
		// background workers.
		mAppSummaryPanel.update(app);
		mAppSummaryPanel.updateBuildOutputFiles(mCore.getAppWriter().getExistingAppBuildOutputFilenames());
		loadAppSummaryWarnings(app);
		loadAppSummaryStorePublishStatus(app);
	}

	private void loadAppSummaryStorePublishStatus(final AppDefinition app) {
		// A running lookup is cancelled and the panel reset to not published with no URL until the
		// new result arrives.
		if (mAppSummaryPlayStoreWorker != null) {
			mAppSummaryPlayStoreWorker.cancel(true);
		}
		mAppSummaryPanel.updateStorePublishStatus(false, null);
		mAppSummaryPlayStoreWorker = new SwingWorker<StorePublishStatus, Void>() {
			@Override
			protected StorePublishStatus doInBackground() {
				// Both store lookups run in the background, by package name and by iOS bundle id.
				boolean playStorePublished = GooglePlayUtils.isPublishedOnPlayStore(app.getPackageName());
				String appStoreUrl = AppleAppStoreUtils.getAppStoreUrl(app.getIpaBundleId());
				return new StorePublishStatus(playStorePublished, appStoreUrl);
			}

			@Override
			protected void done() {
				try {
					// Applied only if not cancelled, still the latest worker, and the panel still
					// shows this same app instance.
					if (!isCancelled() && mAppSummaryPlayStoreWorker == this
							&& mAppSummaryPanel.getAppDefinition() == app) {
						StorePublishStatus status = get();
						mAppSummaryPanel.updateStorePublishStatus(status.playStorePublished, status.appStoreUrl);
					}
				} catch (CancellationException e) {
				} catch (InterruptedException e) {
					// Interruption is re-flagged on the thread; cancellation is ignored and other
					// failures are printed.
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		};
		mAppSummaryPlayStoreWorker.execute();
	}

	private void loadAppSummaryWarnings(final AppDefinition app) {
		if (mAppSummaryWarningsWorker != null) {
			// Same pattern as the store lookup: cancel the running run, compute in the background,
			// and apply only if still current.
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
		// Links from the summary navigate both the page and the matching tree node where a method
		// for that exists.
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
				// A single warning is wrapped in a new BuildWarnings so moveToPageOnBuildWarning
				// can route it.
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

	private BuildWarnings getBuildWarnings(AppDefinition app) {
		BuildWarnings warnings = new BuildWarnings();
		// A null app gives an empty warning set.
		if (app != null) {
			AppChecker checker = mCore.getAppChecker();
			// Uses the core's shared checker, set to this app and BUILD mode, collecting the
			// actions Android builds require.
			checker.setAppDefinition(app);
			checker.setMode(AppCheckerMode.BUILD);
			checker.buildActionsRequiredList(AppPlatform.ANDROID, warnings);
		}
		return warnings;
	}

	protected void showAppPage(AppDefinition app, String panelClassName) {
		// Routes a panel class name to the page that holds it; an unknown or null name falls back
		// to the name and package page.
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
		// The panel reports name and group edits back through this frame's change listener
		// methods.
		mAppNamePackagePanel.setAppChangeListener(this);
		mAppNamePackagePanel.update(getCurrentApp());
		// The tab is moved only when a panel class name is given.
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
		// Builds "App › title" using the translated App string.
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

    private boolean isIosAppPanel(String panelClassName)
    {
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
        // Opens the Interface page at its languages tab and selects the matching tree node.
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
        // Selects the drawer node after showing the page; a null node leaves the selection
        // unchanged.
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
        // The publish page gets this frame as both checker callback and change listener.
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
        showPage(app, "Pwa", getString(""));
    }

    private void showCard(String pageId)
    {
        // Switches the card deck to the page with this id.
        CardLayout cl = (CardLayout) (mCards.getLayout());
        cl.show(mCards, pageId);
    }

    private void showWelcomePage()
    {
        // The welcome page id is "-" and the title is cleared.
        showCard("-");
        updateTitle("");
    }

    private void buildMultipleApps()
    {
        BuildMultipleAppsDialog dlg = new BuildMultipleAppsDialog(getRootWindow(), getApps(),
                mCore.getAppChecker(), getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful())
        {
            List<AppDefinition> appsToBuild = dlg.getAppsToBuild();
            EnumSet<AppPlatform> platforms = dlg.getSelectedPlatforms();
            AppBuildType buildType = dlg.getSelectedBuildType();

            // Nothing is built when the dialog returns an empty app list.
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
        // The app title is the project name followed by a colon, or the program name when no app
        // is current.
        AppDefinition app = getCurrentApp();
        String appTitle = (app != null) ? app.getProjectName() + ":" :
                getSettings().getProgramName();
        // The font chosen is one that can render the title text.
        Font font = getFontToDisplayText(app, mDefaultAppTitleFont, lblAppTitle.getFont(),
                appTitle);
        lblAppTitle.setFont(font);
        lblAppTitle.setText(appTitle);

        setTitles(title, "");
    }

    protected void setTitles(String bookTitle1, String bookTitle2)
    {
        AppDefinition app = getCurrentApp();
        Font font = getFontToDisplayText(app, mDefaultPageTitleFont, lblPageTitle.getFont(),
                bookTitle1);
        lblPageTitle.setFont(font);
        // Null titles are shown as empty text.
        lblPageTitle.setText(StringUtils.nullToEmpty(bookTitle1));

        font = getFontToDisplayText(app, mDefaultPageTitleFont, lblPageTitle2.getFont(),
                bookTitle2);
        lblPageTitle2.setFont(font);
        lblPageTitle2.setText(StringUtils.nullToEmpty(bookTitle2));
    }

    private Font getFontToDisplayText(AppDefinition app, Font defaultFont, Font currentFont,
                                      String text)
    {
        Font font = defaultFont;
        // Keeps the default font when it can render the text, then tries the current font, and
        // only with an app asks FontFileManager for a custom font; a null result or no app keeps
        // the default.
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

    protected FontFileManager getFontFileManager()
    {
        // A new manager bound to the current app is created on each call.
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
        return (AppBuilderTreeNode) mTree.getLastSelectedPathComponent();
    }

    protected AppBuilderTreeNode getNodeForPageId(AppDefinition app, String pageId)
    {
        AppBuilderTreeNode result = null;
        Enumeration<?> e = getTreeRoot().breadthFirstEnumeration();
        while (e.hasMoreElements())
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode) e.nextElement();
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
            // Expands the app node and every descendant.
            expandNodeCompletely(appNode);
        }
    }

    protected void expandNodeCompletely(TreeNode node)
    {
        expandNode(node);
        // Depth-first: each node is expanded before its children.
        for (int i = 0; i < node.getChildCount(); i++)
        {
            expandNodeCompletely(node.getChildAt(i));
        }
    }

    protected void expandAppNodePartially(TreeNode node)
    {
        // Expands only the node and its ancestors, not its children.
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

    protected void expandNode(TreeNode node)
    {
        if (node != null)
        {
            // Recurses to the root first so the parent rows exist before this node's row is looked
            // up.
            expandNode(node.getParent());
            TreeNode[] pathNodes = getTreeModel().getPathToRoot(node);
            TreePath path = new TreePath(pathNodes);
            // A hidden path gives row -1, and JTree.expandRow ignores rows out of range.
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
        // Breadth-first; the class must be exactly nodeClass, so a subclass does not match, and
        // the app is compared by identity.
        while (e.hasMoreElements() && result == null)
        {
            AppBuilderTreeNode node = (AppBuilderTreeNode) e.nextElement();
            if (node.getUserObject() instanceof BaseNode)
            {
                BaseNode bn = (BaseNode) node.getUserObject();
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
                // Group names are compared exactly, including case.
                if (gn.getGroup().equals(group))
                {
                    result = node;
                }
            }
        }
        return result;
    }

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

        // Empty group nodes are collected first and removed afterwards, so the tree is not changed
        // during enumeration.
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
            // Only app nodes can be deleted; other nodes are ignored.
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
            // Repaints the app node with its new name and resets the title.
            getTreeModel().nodeChanged(appNode);
            updateTitle("App");
        }
    }

    @Override
    public void onAppProjectGroupChanged(AppDefinition app)
    {
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null)
        {
            // The app is removed and re-added so its node moves under the new group, then the
            // group is expanded and the app selected.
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
        // Expands the group node holding the app, if it has a group and the node exists.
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

    public static List<String> getListOfProjectGroups(List<AppDefinition> apps)
    {
        // Keeps the first-seen order and drops duplicates; for example groups [A, B, A] give [A,
        // B].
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

    protected void showSummaryFontsPage(AppDefinition app, String tabTitleId)
    {
        showPage(app, "Fonts", getString("Fonts"));
        selectNodeInTree(app, FontsNode.class);
    }

    protected void showSummaryEngagementPage(AppDefinition app, String pageId)
    {
        // Only the Feeds and Onboarding page ids are handled; any other id is ignored.
        if ("Feeds".equals(pageId))
            showFeedsPage(app);
        else if ("Onboarding".equals(pageId))
            showOnboardingPage(app);
    }

    @Override
    public void onChangesEdited(AppDefinition app)
    {
    }

    @Override
    public AppDefinition onAppProjectUpdated(AppDefinition app)
    {
        // get info, remove current node, remove app from list
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null)
        {
            removeAppFromTree(appNode, app);
        }
        // The app is taken out of the tree and list before its files are renamed and thumbnails
        // cleared.
        mCore.getApps().remove(app);

        // rename project folders and files if the project file name changed
        // and clear the thumbnail cache
        mCore.renameFilesAndFoldersIfProjectFilenameChanged(app);
        mCore.clearThumbnailCache(app);

        // reload
        AppDefinition updatedApp = mCore.loadApp(app.getFilename());

        // add the app back and reselect it in the tree
        addAppToTreeAndRefresh(updatedApp);
        // The reloaded app is a new instance, so callers must use the returned value rather than
        // the app they passed in.
        expandTreeToGroup(updatedApp);
        selectAppInTree(updatedApp);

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
        // Changing the current app also updates which actions are enabled.
        mCore.setCurrentApp(app);
        updateAppActionStates();
    }

    protected List<AppDefinition> getApps()
    {
        return mCore.getApps();
    }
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

        // Root shows the overview, app nodes the summary, parent nodes the cards page, and other
        // node types their own pages; any other node type leaves the current card shown.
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
        // With no apps the welcome page is shown; otherwise there is no current app while the
        // overview is shown.
        if (getApps().isEmpty()) {
            showWelcomePage();
        } else {
            setCurrentApp(null);
            showCard("Apps_Overview");
            updateTitle(getString("Tree_Apps"));
            mAppsOverviewPanel.update(getApps(), this::getAppNode);
            loadAppsOverviewBuildStatuses();
        }
    }

    private void loadAppsOverviewBuildStatuses() {
        // Every status worker from the previous load is cancelled before new ones start.
        for (SwingWorker<Boolean, Void> worker : mAppsOverviewStatusWorkers) {
            worker.cancel(true);
        }

        mAppsOverviewStatusWorkers.clear();

        for (AppDefinition app : getApps()) {
            TreeParentCardsPanel.CardCornerStatus cachedStatus = mAppsOverviewStatusCache.get(app);
            // A cached status is reused only for unmodified apps; modified apps are always checked
            // again.
            if (cachedStatus != null && !app.isModified()) {
                mAppsOverviewPanel.setCardCornerStatus(getAppNode(app), cachedStatus);
                continue;
            }

            SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
                @Override
                protected Boolean doInBackground() {
                    // An app is READY when its Android build check returns no warnings, otherwise
                    // NOT_READY.
                    return getBuildWarnings(app).isEmpty();
                }

                @Override
                protected void done() {
                    try {
                        if (!isCancelled()) {
                            TreeParentCardsPanel.CardCornerStatus status =
                                    get() ? TreeParentCardsPanel.CardCornerStatus.READY : TreeParentCardsPanel.CardCornerStatus.NOT_READY;
                            mAppsOverviewStatusCache.put(app, status);
                            mAppsOverviewPanel.setCardCornerStatus(getAppNode(app), status);
                        }
                    } catch (CancellationException e) {
                        // The worker was cancelled by a newer status load.
                    } catch (InterruptedException e) {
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
        // Nodes whose page is a grid of cards for their children.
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
            // The page description and one card per visible child are set before the card page is
            // shown.
            mTreeParentCardsPanel.update(
                    getTreeParentPageDescription(node),
                    getTreeParentCards(treeNode));
            showPage(node, "Tree_Parent_Cards", treeNode.toString());
        }
    }

    private String getTreeParentPageDescription(BaseNode node) {
        String descriptionId = node.getCardsPageDescriptionStringId();
        String result = "";
        // Empty when the id is blank or missing from the string table.
        if (StringUtils.isNotBlank(descriptionId) && StringManager.INSTANCE.hasString(descriptionId)) {
            result = getString(descriptionId);
        }

        return cleanTreeParentCardDescription(result);
    }

    private List<TreeParentCardsPanel.TreeParentCard> getTreeParentCards(AppBuilderTreeNode parentNode) {
        List<TreeParentCardsPanel.TreeParentCard> cards = new ArrayList<>();
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            AppBuilderTreeNode childNode = (AppBuilderTreeNode) parentNode.getChildAt(i);
            // Only children visible in the current view mode become cards; each card keeps its
            // tree node for navigation.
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
        // A child without its own description gets the default card description.
        if (StringUtils.isNotBlank(descriptionId) && StringManager.INSTANCE.hasString(descriptionId)) {
            result = getString(descriptionId);
        } else {
            result = getString("Tree_Parent_Card_Default_Description");
        }

        return cleanTreeParentCardDescription(result);
    }

    private String cleanTreeParentCardDescription(String description) {
        // Turns literal backslash-n sequences and real newlines into spaces, collapses whitespace
        // and trims; for example "A\\nB  C" becomes "A B C".
        return StringUtils.nullToEmpty(description)
                .replace("\\n", " ")
                .replace("\n", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Hook returning null here; subclasses return their own formatting panel.
     */
    protected BaseFormattingPanel createFormattingPanel(Settings settings) {
        // Returns an instance of BaseFormattingPanel. This will be overridden with the specific
        // derived class that is needed for the corresponding component.
        return null;
    }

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

        Cursor oldCursor = this.getCursor();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        FinderItems finderItems;
        // The wait cursor is restored in finally even if building the list fails.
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
            // The chosen item is opened through moveToPageAndTab.
            moveToPageAndTab(selectedComponent);
        }
    }

    private void showSupportDataCollector() {
        showSupportDataCollector(null);
    }

    private void showSupportDataCollector(String projectPath) {
        String sdcLocation = getSettings().getBuildEnv().getSupportDataCollectorLocation();
        // Does nothing when no data collector location is configured.
        if (StringUtils.isBlank(sdcLocation)) {
            return;
        }

        try {
            List<String> command = new ArrayList<>();
            command.add(sdcLocation);
            // Adds -project with the path, -lang with the interface language, and -theme dark or
            // light from the panel background colour.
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
            pb.inheritIO();
            Process process = pb.start();
            // On macOS, after a one-second delay, System Events brings the started process to the
            // front by its process id.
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

    /**
     * Panels are forced to advanced view first so tabs hidden in simple view are indexed, then set
     * back to the user's mode.
     */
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
        // The settings and copy dialogs are built only to index their components; they are not
        // shown here.
        SettingsDialog settingsDialog = getSettings().getObjectBuilder().buildSettingsDialog(getRootWindow(), settings);
        finderItemsBuilder.addDialog(settingsDialog, "Settings_Title");

        CopyProjectDialog copyDialog = new CopyProjectDialog(getRootWindow(), getCurrentApp(), settings);
        finderItemsBuilder.addDialog(copyDialog, "App_Copy_Project");

        // Restore the user-selected mode after the search enumeration finishes.
        setSimpleViewOnBaseAppPanels(mSimpleView);
        // Hook for subclasses, run after the view mode has been restored.
        doAfterBuildingListOfFinderItems();
        return finderItems;
    }

    private void setSimpleViewOnBaseAppPanels(boolean simpleView) {
        // Only the Android and video panels follow the view mode; either is skipped if it has not
        // been created.
        if (mAppAndroidPanel != null) {
            mAppAndroidPanel.setSimpleView(simpleView);
        }
        if (mVideoPanel != null) {
            mVideoPanel.setSimpleView(simpleView);
        }
    }

    private void syncPanelsToCurrentViewMode() {
        // Pushes the current mode to those panels and calls the subclass hook.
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
                // An item with a tree node switches to advanced view if simple view hides that
                // node, then selects it.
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
                        JPanel page = getSettings().getPageIdToPanelMappings().get(selectedItem.getPageId());
                        if (page instanceof BasePanel) {
                            BasePanel basePanel = (BasePanel)page;
                            // If the tab is not found while in simple view, advanced view is
                            // switched on and the tab looked up again.
                            if (!basePanel.moveToTabWithTitle(selectedItem.getTabTitle())) {
                                if (isSimpleView()) {
                                    setSimpleView(false);
                                    basePanel.moveToTabWithTitle(selectedItem.getTabTitle());
                                }
                            }
                        }
                    }
                } else {
                    // Items without a tree node act directly: menu items and toolbar buttons are
                    // clicked, settings opens at the item's tab, and copy runs copyApp.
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
        // Switches to advanced view only when simple view would hide the node.
        if (isSimpleView() && !isNodeVisibleInSimpleView(node)) {
            setSimpleView(false);
        }
    }

    protected String getCustomerSupportAgentUrl() {
        // The agent address is the website address followed by /agent.
        return getSettings().getWebsiteUrl() + "/agent";
    }


    /**
     * Subclasses add their pages to the card deck here, normally through addPage so they are
     * wrapped and mapped.
     */
    protected abstract void initPanelPages(JPanel panels);


    // region Tree
    // region Add to Tree
    protected abstract void addAppToTree(AppDefinition app, AppBuilderTreeNode parentNode);
    /**
     * Receives "" from the toolbar, menu and welcome page, and a group node's group from the tree
     * popup.
     */
    protected abstract void newApp(String appName);
    // endregion

    protected abstract String getCommunitySiteUrl();
}

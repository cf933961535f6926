/*
 * Builds the main builder window for reader apps and keeps it in step with the app data. For each
 * app library it fills a navigation tree: settings groups, media, and then book collections with
 * their books and book tabs. Selecting a tree node shows the matching panel page. Popup menus and
 * keyboard shortcuts act on the selected node for copy, paste, export, timing and removal. Panels
 * report book and collection edits back through the listener interfaces, and the handlers patch
 * the tree model in place. The panel fields are filled in initPanelPages and used by every show
 * method afterwards.
 */
package org.renvaren.app.builder.common.reader;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.renvaren.app.builder.common.AppBuilderFrame;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.components.FontChangeListener;
import org.renvaren.app.builder.common.components.KeyboardChangeListener;
import org.renvaren.app.builder.common.feed.FeedsPanel;
import org.renvaren.app.builder.common.node.AnalyticsNode;
import org.renvaren.app.builder.common.node.AppNode;
import org.renvaren.app.builder.common.node.AppearanceFormattingNode;
import org.renvaren.app.builder.common.node.AppearanceNode;
import org.renvaren.app.builder.common.node.AudioNode;
import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.builder.common.node.BottomNavigationNode;
import org.renvaren.app.builder.common.node.ChangesNode;
import org.renvaren.app.builder.common.node.ColorsNode;
import org.renvaren.app.builder.common.node.DataAnalyticsNode;
import org.renvaren.app.builder.common.node.DeepLinkingNode;
import org.renvaren.app.builder.common.node.DocumentsNode;
import org.renvaren.app.builder.common.node.EngagementNode;
import org.renvaren.app.builder.common.node.FeedsNode;
import org.renvaren.app.builder.common.node.FirebaseNode;
import org.renvaren.app.builder.common.node.FontsNode;
import org.renvaren.app.builder.common.node.GraphicsNode;
import org.renvaren.app.builder.common.node.IconsNode;
import org.renvaren.app.builder.common.node.IllustrationsNode;
import org.renvaren.app.builder.common.node.InterfaceNode;
import org.renvaren.app.builder.common.node.MediaNode;
import org.renvaren.app.builder.common.node.NavigationDrawerNode;
import org.renvaren.app.builder.common.node.NavigationNode;
import org.renvaren.app.builder.common.node.NotificationsNode;
import org.renvaren.app.builder.common.node.OnboardingNode;
import org.renvaren.app.builder.common.node.PublishingAppStoreNode;
import org.renvaren.app.builder.common.node.PublishingEpubNode;
import org.renvaren.app.builder.common.node.PublishingNode;
import org.renvaren.app.builder.common.node.PublishingPwaNode;
import org.renvaren.app.builder.common.node.StylesNode;
import org.renvaren.app.builder.common.node.UserAccountsNode;
import org.renvaren.app.builder.common.node.VideoNode;
import org.renvaren.app.builder.common.panel.AnalyticsPanel;
import org.renvaren.app.builder.common.panel.BaseFormattingPanel;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.panel.BottomNavigationPanel;
import org.renvaren.app.builder.common.panel.ChangesPanel;
import org.renvaren.app.builder.common.panel.DeepLinkingPanel;
import org.renvaren.app.builder.common.panel.DocumentsPanel;
import org.renvaren.app.builder.common.panel.FirebasePanel;
import org.renvaren.app.builder.common.panel.GraphicsPanel;
import org.renvaren.app.builder.common.panel.IconsPanel;
import org.renvaren.app.builder.common.panel.IllustrationsPanel;
import org.renvaren.app.builder.common.panel.OnboardingPanel;
import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.PwaPanel;
import org.renvaren.app.builder.common.panel.UserAccountsPanel;
import org.renvaren.app.builder.common.panel.VideoPanel;
import org.renvaren.app.builder.common.publish.PublishingAppStorePanel;
import org.renvaren.app.builder.common.reader.assistant.AssistantPanel;
import org.renvaren.app.builder.common.reader.books.BiblesManager;
import org.renvaren.app.builder.common.reader.books.BookClipboard;
import org.renvaren.app.builder.common.reader.books.BookCollectionClipboard;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.components.BookCopiedMessage;
import org.renvaren.app.builder.common.reader.components.GoToPageListener;
import org.renvaren.app.builder.common.reader.contents.ContentsPanel;
import org.renvaren.app.builder.common.reader.dialog.ExportSettingsDialog;
import org.renvaren.app.builder.common.reader.dialog.aeneas.AeneasInstallWizard;
import org.renvaren.app.builder.common.reader.dialog.books.PasteBookAudioSourcesDialog;
import org.renvaren.app.builder.common.reader.dialog.books.PasteBooksProgressDialog;
import org.renvaren.app.builder.common.reader.dialog.books.PasteBooksWarningDialog;
import org.renvaren.app.builder.common.reader.dialog.finetuning.FineTuningDialog;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppDialog;
import org.renvaren.app.builder.common.reader.dialog.phrases.PhraseListsDialog;
import org.renvaren.app.builder.common.reader.dialog.slideshow.SlideshowDialog;
import org.renvaren.app.builder.common.reader.node.AppLaunchNode;
import org.renvaren.app.builder.common.reader.node.BookCollectionNode;
import org.renvaren.app.builder.common.reader.node.BookNavigationNode;
import org.renvaren.app.builder.common.reader.node.BookNode;
import org.renvaren.app.builder.common.reader.node.BooksNode;
import org.renvaren.app.builder.common.reader.node.ContentsNode;
import org.renvaren.app.builder.common.reader.node.EngagementAnnotationsNode;
import org.renvaren.app.builder.common.reader.node.EngagementAssistantNode;
import org.renvaren.app.builder.common.reader.node.EngagementPlansNode;
import org.renvaren.app.builder.common.reader.node.KeyboardsNode;
import org.renvaren.app.builder.common.reader.node.RadioNode;
import org.renvaren.app.builder.common.reader.node.ResourceCollectionsNode;
import org.renvaren.app.builder.common.reader.node.TabTypesNode;
import org.renvaren.app.builder.common.reader.node.TextOnImageNode;
import org.renvaren.app.builder.common.reader.panel.AboutPanel;
import org.renvaren.app.builder.common.reader.panel.AnnotationsPanel;
import org.renvaren.app.builder.common.reader.panel.AppLaunchPanel;
import org.renvaren.app.builder.common.reader.panel.AudioPanel;
import org.renvaren.app.builder.common.reader.panel.BaseBookNavigationPanel;
import org.renvaren.app.builder.common.reader.panel.BookCollectionPanel;
import org.renvaren.app.builder.common.reader.panel.BookCollectionsPanel;
import org.renvaren.app.builder.common.reader.panel.BookPanel;
import org.renvaren.app.builder.common.reader.panel.TabTypesFeaturesPanel;
import org.renvaren.app.builder.common.reader.panel.ColorsPanel;
import org.renvaren.app.builder.common.reader.panel.CommonReaderAppSummaryPanel;
import org.renvaren.app.builder.common.reader.panel.CommonReaderNotificationsPanel;
import org.renvaren.app.builder.common.reader.panel.CommonReaderStylesPanel;
import org.renvaren.app.builder.common.reader.panel.EpubPanel;
import org.renvaren.app.builder.common.reader.panel.FontsPanel;
import org.renvaren.app.builder.common.reader.panel.InterfacePanel;
import org.renvaren.app.builder.common.reader.panel.KeyboardsPanel;
import org.renvaren.app.builder.common.reader.panel.ResourceCollectionsPanel;
import org.renvaren.app.builder.common.reader.panel.TextOnImagePanel;
import org.renvaren.app.builder.common.reader.plans.PlansPanel;
import org.renvaren.app.builder.common.reader.radio.RadioPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookTabs;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

/**
 * Abstract frame that subclasses finish by supplying the collection, collections, notifications
 * and book-navigation panels. It implements the book, font, keyboard and go-to-page listener
 * interfaces, so panels that are handed `this` call straight back into the tree-sync handlers
 * further down.
 */
public abstract class CommonReaderAppBuilderFrame extends AppBuilderFrame implements
        BookChangeListener, FontChangeListener, KeyboardChangeListener, GoToPageListener {
    /**
     * Reader-specific core, kept typed so the frame can reach reader settings, the current
     * library, saving, export and the last error message without casting what the superclass
     * holds.
     */
    private final CommonReaderAppBuilderCore mCore;
    /**
     * Set only when settings.isSab() is true. That is why preparePreviewPages, the contents wiring
     * and showSummaryEngagementPage test it for null before use.
     */
    private AssistantPanel mAssistantPanel;
    private BookPanel mBookPanel;
    private BookCollectionPanel mBookCollectionPanel;
    private BookCollectionsPanel mBookCollectionsPanel;
    private BottomNavigationPanel mBottomNavigationPanel;
    private ColorsPanel mColorsPanel;
    private ContentsPanel mContentsPanel;
    private AppLaunchPanel mAppLaunchPanel;
    private DeepLinkingPanel mDeepLinkingPanel;
    private EpubPanel mEpubPanel;
    private PlansPanel mPlansPanel;
    private RadioPanel mRadioPanel;
    private BaseBookNavigationPanel mBookNavigationPanel;
    private FontsPanel mFontsPanel;
    private KeyboardsPanel mKeyboardsPanel;
    private CommonReaderStylesPanel mStylesPanel;
    private ChangesPanel mChangesPanel;
    private CommonReaderNotificationsPanel mNotificationsPanel;
    /**
     * Comes from createFormattingPanel and is tested for null before its page is added, so a null
     * result just means the Appearance_Formatting page is never registered.
     */
    private BaseFormattingPanel mStylingFormattingPanel;
    private TabTypesFeaturesPanel mTabTypesPanel;
    /**
     * Like the assistant and resource-collections panels, this one is built only under isSab().
     * setSimpleViewOnBookAndAudioPanels therefore checks it for null.
     */
    private TextOnImagePanel mTextOnImagePanel;
    private AnnotationsPanel mEngagementAnnotationsPanel;
    private ResourceCollectionsPanel mResourceCollectionsPanel;
    /**
     * Popup actions, rebuilt by initPopupActions each time the popup menu is refreshed. Each one
     * runs a private handler that reads the tree selection at click time, not at creation time.
     */
    private Action mActionUpdateAllBooksFromSource;
    private Action mActionExportSelectedBookCollectionToHtml;
    private Action mActionModifyExportToHtmlSettings;
    private Action mActionCreatePhraseFilesForBooks;
    private Action mActionLaunchSyncAudioWizardForBooks;
    private Action mActionFineTuneTimingsForBookCollection;
    private Action mActionLaunchSlideshowWizardForSelectedBookCollection;
    private Action mActionExportSelectedBookToHtml;
    private Action mActionExportSelectedBookToEpub;
    private Action mActionCreatePhraseFilesForBook;
    private Action mActionLaunchSyncAudioWizardForBook;
    private Action mActionFineTuneTimingsForBook;
    private Action mActionUpdateSelectedBookFilesFromSource;
    private Action mActionCopySelectedBook;
    private Action mActionPasteBook;
    private Action mActionCopySelectedBookCollection;
    private Action mActionPasteBookCollection;
    private Action mActionRemoveSelectedBook;

    /**
     * mCore is assigned only after the superclass constructor returns, so it is still null during
     * super(core).
     */
    public CommonReaderAppBuilderFrame(CommonReaderAppBuilderCore core) {
        super(core);
        mCore = core;
    }

    /**
     * The clipboard shortcuts go into mTree's input and action maps, so they are installed after
     * the superclass has set up the user interface.
     */
    @Override
    public void initialiseUserInterface() {
        super.initialiseUserInterface();
        installBookClipboardShortcuts();
    }

    /**
     * Pairs a key with the platform's menu-shortcut modifier from the AWT toolkit. For example,
     * VK_C becomes Cmd+C on macOS and Ctrl+C on Windows and Linux, and the same stroke is shown as
     * the popup item's accelerator.
     */
    private static KeyStroke getMenuShortcut(int keyCode) {
        return KeyStroke.getKeyStroke(keyCode,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    }

    /**
     * The bindings use WHEN_FOCUSED, so they fire only while the tree has keyboard focus and do
     * not capture copy and paste in text fields on the panels.
     */
    private void installBookClipboardShortcuts() {
        InputMap inputMap = mTree.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = mTree.getActionMap();

        inputMap.put(getMenuShortcut(KeyEvent.VK_C), "copyBook");
        actionMap.put("copyBook", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copying a book wins over copying a collection. A collection is copied only under
                // isSab() with a BookCollectionNode selected. Any other selection makes the
                // shortcut do nothing.
                if (isSelectedBookCopyable()) {
                    copySelectedBook();
                } else if (getSettings().isSab()
                        && getSelectedNodeInfo() instanceof BookCollectionNode) {
                    copySelectedBookCollection();
                }
            }
        });

        inputMap.put(getMenuShortcut(KeyEvent.VK_V), "pasteBook");
        actionMap.put("pasteBook", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The paste target follows the selection. A collection node takes a book from
                // BookClipboard, and the Books node takes a whole collection from
                // BookCollectionClipboard. An empty clipboard or any other node leaves the
                // keystroke with no effect.
                if ((getSelectedNodeInfo() instanceof BookCollectionNode)
                        && BookClipboard.hasBook()) {
                    pasteBook();
                } else if ((getSelectedNodeInfo() instanceof BooksNode)
                        && BookCollectionClipboard.hasBookCollection()) {
                    pasteBookCollection();
                }
            }
        });
    }

    /**
     * Only the book, collection, styles, audio and text-on-image panels react to the simple/full
     * view switch here.
     */
    @Override
    protected void onViewModeChanged(boolean simpleView) {
        setSimpleViewOnBookAndAudioPanels(simpleView);
    }

    /**
     * Restores the user's view mode after doBeforeBuildingListOfFinderItems forced full view, so
     * the finder can list every item but the user keeps the mode they chose.
     */
    @Override
    protected void doAfterBuildingListOfFinderItems() {
        setSimpleViewOnBookAndAudioPanels(isSimpleView());
    }

    /**
     * Each panel is null-checked because this can run before initPanelPages has built the panels,
     * and because the text-on-image panel exists only under isSab().
     */
    private void setSimpleViewOnBookAndAudioPanels(boolean simpleView) {
        if (mBookPanel != null) {
            mBookPanel.setSimpleView(simpleView);
        }
        if (mBookCollectionPanel != null) {
            mBookCollectionPanel.setSimpleView(simpleView);
        }
        if (mStylesPanel != null) {
            mStylesPanel.setSimpleView(simpleView);
        }
        if (mAudioPanel != null) mAudioPanel.setSimpleView(simpleView);
        if (mTextOnImagePanel != null) mTextOnImagePanel.setSimpleView(simpleView);
    }

    /**
     * Makes a new set of actions each time the popup is rebuilt. Every action delegates to one
     * handler method, and that handler checks the current selection before acting.
     */
    private void initPopupActions() {
        mActionUpdateAllBooksFromSource = createPopupAction(this::updateAllBooksFromSource);
        mActionExportSelectedBookCollectionToHtml = createPopupAction(this::exportSelectedBookCollectionToHtml);
        mActionModifyExportToHtmlSettings = createPopupAction(this::modifyExportToHtmlSettings);
        mActionCreatePhraseFilesForBooks = createPopupAction(this::createPhraseFilesForBooks);
        mActionLaunchSyncAudioWizardForBooks = createPopupAction(this::launchSyncAudioWizardForBooks);
        mActionFineTuneTimingsForBookCollection = createPopupAction(this::fineTuneTimingsForBookCollection);
        mActionLaunchSlideshowWizardForSelectedBookCollection = createPopupAction(this::launchSlideshowWizardForSelectedBookCollection);
        mActionExportSelectedBookToHtml = createPopupAction(this::exportSelectedBookToHtml);
        mActionExportSelectedBookToEpub = createPopupAction(this::exportSelectedBookToEpub);
        mActionCreatePhraseFilesForBook = createPopupAction(this::createPhraseFilesForBook);
        mActionLaunchSyncAudioWizardForBook = createPopupAction(this::launchSyncAudioWizardForBook);
        mActionFineTuneTimingsForBook = createPopupAction(this::fineTuneTimingsForBook);
        mActionUpdateSelectedBookFilesFromSource = createPopupAction(this::updateSelectedBookFilesFromSource);
        mActionCopySelectedBook = createPopupAction(this::copySelectedBook);
        mActionPasteBook = createPopupAction(this::pasteBook);
        mActionCopySelectedBookCollection = createPopupAction(this::copySelectedBookCollection);
        mActionPasteBookCollection = createPopupAction(this::pasteBookCollection);
        mActionRemoveSelectedBook = createPopupAction(this::deleteSelectedTreeNode);
    }

    /**
     * Wraps a handler in an action with no name or icon. The caller must set the menu text, which
     * createPopupMenuItem does.
     */
    private Action createPopupAction(Runnable handler) {
        return new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handler.run();
            }
        };
    }

    /**
     * Sets the text after building from the action, because the actions from createPopupAction
     * carry no name and the item label would otherwise be empty.
     */
    private JMenuItem createPopupMenuItem(Action action, String text) {
        JMenuItem menuItem = new JMenuItem(action);
        menuItem.setText(text);
        return menuItem;
    }

    /**
     * A new app's first font is registered so the tree can show its book names in that font.
     */
    @Override
    public void onNewApp(AppDefinition appDefinition) {
        refreshDisplayFonts(appDefinition);
    }
    /**
     * Builds every panel first and then registers each one under a page key. The keys, such as
     * "Book" or "Plans", are the ones the show methods pass to showPage, so a page key and its
     * panel must be changed together. Panels that exist only under isSab() are left null
     * otherwise.
     */
    @Override
    protected void initPanelPages(JPanel pages)
    {
        CommonReaderSettings settings = mCore.getCommonReaderSettings();

        CommonReaderAppSummaryPanel appSummaryPanel = new CommonReaderAppSummaryPanel(settings);
        appSummaryPanel.setBookCollectionNavigationListener(this::showSummaryBookCollectionPage);
        mAppSummaryPanel = appSummaryPanel;
        configureAppSummaryPanel(mAppSummaryPanel);

        initAppPanels(settings);
        mAboutPanel = new AboutPanel(settings);
        mAnalyticsPanel = new AnalyticsPanel(settings);
        mVideoPanel = new VideoPanel(settings, this);
        mIllustrationsPanel = new IllustrationsPanel(settings);
        // Only isSab() builds get the extra "more info" text on the changes page; other builds
        // pass an empty string.
        String moreInfo = getSettings().isSab()
                ? getString("Changes_More_Info") : "";
        mChangesPanel = new ChangesPanel(settings, true, moreInfo);
        mAudioPanel = new AudioPanel(settings);
        mColorsPanel = new ColorsPanel(settings);
        mContentsPanel = new ContentsPanel(settings);
        mAppLaunchPanel = new AppLaunchPanel(settings);
        mDeepLinkingPanel = new DeepLinkingPanel(settings);
        mDocumentsPanel = new DocumentsPanel(settings);
        mFeedsPanel = new FeedsPanel(settings);
        mFirebasePanel = new FirebasePanel(settings);
        mUserAccountsPanel = new UserAccountsPanel(settings);
        mEpubPanel = new EpubPanel(settings);
        // The PWA panel is built only under isSab(). PublishingPwaNode is added to the tree only
        // under the same check, so showPublishingPwa is never reached with a null panel.
        if (settings.isSab())
            mPwaPanel = new PwaPanel(settings);
        mBookNavigationPanel = createBookNavigationPanel(settings);
        mNavigationMenuPanel = createNavigationDrawerPanel(settings);
        mBottomNavigationPanel = createBottomNavigationPanel(settings);
        mTabTypesPanel = new TabTypesFeaturesPanel(settings);
        mFontsPanel = new FontsPanel(settings);
        mKeyboardsPanel = new KeyboardsPanel(settings);
        mStylesPanel = new CommonReaderStylesPanel(settings);
        mStylingFormattingPanel = createFormattingPanel(settings);
        mIconsPanel = new IconsPanel(settings);
        mInterfacePanel = new InterfacePanel(settings);
        mGraphicsPanel = new GraphicsPanel(settings);
        mNotificationsPanel = createNotificationsPanel(settings);
        mAppStorePanel = new PublishingAppStorePanel(settings);
        mEngagementAnnotationsPanel = new AnnotationsPanel(settings);
        mOnboardingPanel = new OnboardingPanel(settings);
        mBookCollectionsPanel = createBookCollectionsPanel(settings);
        mBookCollectionPanel = createBookCollectionPanel(settings);
        mBookPanel = new BookPanel(settings);
        mRadioPanel = new RadioPanel(settings);

        // The summary page is registered first; the app-specific panels from addAppPanelPages come
        // right after it.
        addPage(mAppSummaryPanel, "App_Summary");

        addAppPanelPages();

        addPage(mAboutPanel, "About");
        addPage(mAnalyticsPanel, "Analytics");
        addPage(mFirebasePanel, "Firebase");
        addPage(mUserAccountsPanel, "User_Accounts");
        addPage(mAudioPanel, "Audio");
        addPage(mIllustrationsPanel, "Illustrations");
        addPage(mVideoPanel, "Video");
        addPage(mRadioPanel, "Radio");
        addPage(mDocumentsPanel, "Documents");
        addPage(mAppStorePanel, "Publish");
        addPage(mEpubPanel, "Epub");
        if (settings.isSab())
            addPage(mPwaPanel, "Pwa");
        addPage(mContentsPanel, "Contents_Menu");
        addPage(mAppLaunchPanel, "App_Launch");
        addPage(mNavigationMenuPanel, "Navigation_Drawer");
        addPage(mBottomNavigationPanel, "Bottom_Navigation");
        addPage(mBookNavigationPanel, "Book_Navigation");
        addPage(mDeepLinkingPanel, "Deep_Linking");
        addPage(mTabTypesPanel, "Tab_Types");
        addPage(mKeyboardsPanel, "Keyboards");
        addPage(mIconsPanel, "Icons");
        addPage(mGraphicsPanel, "Graphics");
        addPage(mFontsPanel, "Fonts");
        addPage(mColorsPanel, "Colors");
        addPage(mInterfacePanel, "Interface");
        addPage(mStylesPanel, "Styles");
        addPage(mChangesPanel, "Changes");
        if (mStylingFormattingPanel != null)
            addPage(mStylingFormattingPanel, "Appearance_Formatting");
        addPage(mOnboardingPanel, "Onboarding");
        if (settings.isSab())
            addPage(mEngagementAnnotationsPanel, "Annotations");

        // The assistant links back into the tree: its listener selects the library's contents-menu
        // or bottom-navigation node, which in turn shows that page through the selection handler.
        if (settings.isSab()) {
            mAssistantPanel = new AssistantPanel(settings);
            mAssistantPanel
                    .setNavigationListener(new AssistantPanel.NavigationListener() {
                        @Override
                        public void showContentsMenuPage(AppLibrary library) {
                            selectNodeInTree(library, ContentsNode.class);
                        }

                        @Override
                        public void showBottomNavigationPage(AppLibrary library) {
                            selectNodeInTree(library, BottomNavigationNode.class);
                        }
                    });
            addPage(mAssistantPanel, "Assistant");
        }

        addPage(mFeedsPanel, "Feeds");
        addPage(mNotificationsPanel, "Notifications");
        // The plans panel is created after the contents panel so its preview export can be handed
        // to the contents panel as a provider. The radio, document, about, feed and chat providers
        // follow the same pattern.
        mPlansPanel = new PlansPanel(settings);
        mContentsPanel.setPlanPreviewProvider(mPlansPanel::exportPlanPreviewForContents);
        mContentsPanel.setLinkPreviewProvider(LinkLocation.RADIO,
                mRadioPanel::exportRadioPreviewForContents);
        // Adapts the document panel to the provider signature by adding the fixed "CONTENTS-BACK"
        // key. The about provider also ignores its target argument and renders the single about
        // page.
        mContentsPanel.setLinkPreviewProvider(LinkLocation.DOCUMENT,
                (filename, width,
                height) -> mDocumentsPanel.exportDocumentPreviewForContents(filename,
                        "CONTENTS-BACK", width, height));
        mContentsPanel.setLinkPreviewProvider(LinkLocation.ABOUT, (target, width,
                height) -> mAboutPanel.exportAboutPreviewForContents("CONTENTS-BACK", width, height));
        mContentsPanel.setFeedPreviewProvider((feedId, width, height,
                onWritten) -> mFeedsPanel.exportFeedPreviewForContents(feedId, "CONTENTS-BACK",
                width, height, onWritten));
        // Chat links get a preview provider and a viewer handler only when the assistant panel
        // exists, that is, under isSab().
        if (mAssistantPanel != null) {
            mContentsPanel.setLinkPreviewProvider(LinkLocation.CHAT,
                    mAssistantPanel::exportChatPreviewForContents);
            mContentsPanel.setChatLinkHandler(mAssistantPanel::onChatLinkInViewer);
        }
        addPage(mPlansPanel, "Plans");
        // One navigation factory from the contents panel is shared by the book, radio, plans,
        // summary, about, feed and assistant previews, so moving between preview pages goes
        // through the same phone-preview navigation.
        PhonePreviewNavigation.Factory previewNavigation
                = mContentsPanel.getPreviewNavigationFactory();
        // Before any preview is built, preparePreviewPages brings the linked panels up to date
        // with the app being previewed.
        mContentsPanel.setPreviewPagesPreparer(this::preparePreviewPages);
        mBookPanel.setPreviewNavigation(previewNavigation);
        mRadioPanel.setPreviewNavigation(previewNavigation);
        mPlansPanel.setPreviewNavigation(previewNavigation);
        mAppSummaryPanel.setPreviewNavigation(previewNavigation);
        mAboutPanel.setPreviewNavigation(previewNavigation);
        mFeedsPanel.setPreviewNavigation(previewNavigation);
        if (mAssistantPanel != null) {
            mAssistantPanel.setPreviewNavigation(previewNavigation);
        }
        // Resource collections and text-on-image pages exist only under isSab(). Their panel
        // fields stay null otherwise, and callers check for that.
        if (settings.isSab()) {
            mResourceCollectionsPanel = new ResourceCollectionsPanel(settings);
            addPage(mResourceCollectionsPanel, "Resource_Collections");
        }
        if (settings.isSab()) {
            mTextOnImagePanel = new TextOnImagePanel(settings);
            addPage(mTextOnImagePanel, "Text_On_Image");
        }
        // The collection, collections and book pages are registered last. Their panels were
        // created earlier so that the preview navigation could already be set on the book panel.
        addPage(mBookCollectionPanel, "Book_Collection");
        addPage(mBookCollectionsPanel, "Book_Collections");
        addPage(mBookPanel, "Book");
    }

    /**
     * Subclass hook for the panel used to edit one book collection. It is shown by
     * showBookCollection and drives the collection-level sync wizard.
     */
    protected abstract BookCollectionPanel createBookCollectionPanel(CommonReaderSettings settings);

    /**
     * Subclass hook for the panel that lists all collections when the Books node is selected.
     */
    protected abstract BookCollectionsPanel createBookCollectionsPanel(CommonReaderSettings settings);

    /**
     * Subclass hook for the notifications page shown from the tree and from the summary engagement
     * links.
     */
    protected abstract CommonReaderNotificationsPanel createNotificationsPanel(CommonReaderSettings settings);

    /**
     * Subclass hook for the book-navigation page.
     */
    protected abstract BaseBookNavigationPanel createBookNavigationPanel(CommonReaderSettings settings);

    /**
     * A plain BottomNavigationPanel by default; subclasses may override it to supply their own.
     */
    protected BottomNavigationPanel createBottomNavigationPanel(CommonReaderSettings settings) {
        return new BottomNavigationPanel(settings);
    }

    /**
     * Adds the install and check items after a separator to the tools menu built by the
     * superclass.
     */
    @Override
    protected JMenu buildToolsMenu(JMenuBar menuBar) {
        JMenu mniTools = super.buildToolsMenu(menuBar);
        mniTools.addSeparator();
        // Installing Aeneas is offered on arm64 Macs, Windows and Linux
        // (for a Flatpak install only when the settings have the key below)
        Boolean showForLinux = OsUtils.isLinux()
                && (OsUtils.isLinuxFlatpak() && getSettings().hasKey("2402-4537-40F6-BFF6")
                || !OsUtils.isLinuxFlatpak());
        // For example, an Intel Mac gets no install item, an arm64 Mac does, and a Flatpak Linux
        // install gets it only when the settings contain the key. The check item below is added on
        // every platform.
        if ((OsUtils.isMac() && OsUtils.getArchitecture() == OsUtils.Architecture.arm64)
                || OsUtils.isWindows() || showForLinux) {
            JMenuItem mniToolsInstallAeneas = new JMenuItem(
                    getString("Menu_Tools_Install_Aeneas"));
            mniTools.add(mniToolsInstallAeneas);
            mniToolsInstallAeneas.addActionListener(e -> installAeneas());
        }
        JMenuItem mniToolsCheckAeneas = new JMenuItem(
                getString("Menu_Tools_Check_Aeneas_Install"));
        mniTools.add(mniToolsCheckAeneas);
        mniToolsCheckAeneas.addActionListener(e -> checkAeneasInstall());
        return mniTools;
    }

    /**
     * Changes nothing unless the wizard reports success. On success it stores the install folder
     * under a key chosen by the mode, records the mode's text as the "aeneas-mode" preference, and
     * generates the voices JSON in that folder.
     */
    private void installAeneas() {
        AeneasInstallWizard wiz = new AeneasInstallWizard(getRootWindow(),
                getSettings());
        wiz.setVisible(true);
        if (wiz.isSuccessful()) {
            AeneasProgramMode mode = wiz.getMode();
            String folder = wiz.getInstallFolder();
            // The DIDO mode keeps its folder under the "dido" key, and every other mode uses
            // "aeneas". This lets the two installs sit side by side.
            if (mode == AeneasProgramMode.DIDO) {
                getSettings().setDefaultFolder("dido", folder);
            } else {
                getSettings().setDefaultFolder("aeneas", folder);
            }
            getSettings().setPreference("aeneas-mode", mode.getText());
            CommonReaderFileManager.generateEspeakVoicesJson(folder);
        }
    }

    /**
     * Reads only the "aeneas" default folder and passes it with the settings to the file manager's
     * check, which reports to the user from the root window.
     */
    private void checkAeneasInstall() {
        String aeneasDir = getSettings().getDefaultFolder("aeneas");
        CommonReaderFileManager.checkAeneasInstallation(getRootWindow(), aeneasDir,
                getSettings());
    }

    /**
     * Appends the encryption item to the tools menu after the superclass's experimental items.
     */
    @Override
    protected void addExperimentalMenuItems() {
        super.addExperimentalMenuItems();
        JMenuItem mniToolsEncryptFiles = new JMenuItem("Encrypt Bible Books...");
        getToolsMenu().add(mniToolsEncryptFiles);
        mniToolsEncryptFiles.addActionListener(e -> encryptBibleBooks());
    }

    /**
     * Lets the user pick several book files, starting in the Bible data folder when that folder
     * exists. If the user approves and agrees to overwrite existing outputs, it encrypts the files
     * and reports the counts in a message box.
     */
    private void encryptBibleBooks() {
        BiblesManager biblesManager = new BiblesManager(getSettings());

        // Let user select the Bible books to encrypt
        JFileChooser fileChooser = new JFileChooser();
        String bibleDataDir = biblesManager.getBibleDataDir();
        if (FileUtils.directoryExists(bibleDataDir)) {
            fileChooser.setCurrentDirectory(new File(bibleDataDir));
        }
        fileChooser.setDialogTitle("Select Bible books to encrypt");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(true);
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File[] selectedFiles = fileChooser.getSelectedFiles();
            if (confirmOverwriteEncryptedFiles(biblesManager, selectedFiles)) {
                BiblesManager.EncryptBibleBooksResult encryptResult
                        = biblesManager.encryptBibleBooks(selectedFiles);
                JOptionPane.showMessageDialog(this, getEncryptBibleBooksMessage(encryptResult),
                        "Encrypt Files", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Returns true straight away when no output file exists yet. Otherwise it asks, and Yes gives
     * true while No or closing the dialog gives false, so nothing is encrypted.
     */
    private boolean confirmOverwriteEncryptedFiles(BiblesManager biblesManager, File[] selectedFiles) {
        boolean overwrite = true;
        if (biblesManager.hasEncryptedOutputFiles(selectedFiles)) {
            // There are files that have already been encrypted,
            // confirm that the user will overwrite them
            int result = JOptionPane.showConfirmDialog(this,
                    "One or more encrypted output files already exist. Overwrite them?",
                    "Encrypt Files", JOptionPane.YES_NO_OPTION);
            overwrite = result == JOptionPane.YES_OPTION;
        }
        return overwrite;
    }

    /**
     * Builds the result text. For example, 3 encrypted files and 1 failed file give "Encrypted 3
     * file(s)." followed by a new line and "Failed to encrypt 1 file(s).". The failure line is
     * left out when nothing failed.
     */
    private String getEncryptBibleBooksMessage(BiblesManager.EncryptBibleBooksResult result) {
        String message;
        if (!result.isPasswordFound()) {
            // If we can't find the !books.xml file, display message
            message = "Unable to find !books.xml file for these Bible books";
        } else {
            message = String.format("Encrypted %d file(s).", result.getNumEncrypted());
            if (result.getNumFailed() > 0) {
                message += String.format("\nFailed to encrypt %d file(s).", result.getNumFailed());
            }
        }
        return message;
    }

    /**
     * After a successful dialog the new library is saved through the core first. Only if the save
     * succeeds is it added to the app list, the tree, the display fonts and the saved settings,
     * and then selected and expanded. A failed save shows the core's error message and changes
     * nothing else.
     */
    @Override
    protected void newApp(String projectGroup) {
        // Create new app
        NewAppDialog dlg = createNewAppDialog(projectGroup);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            AppLibrary library = dlg.getLibrary();
            boolean success = mCore.saveNewApp(library, dlg.getImageManager());
            if (success) {
                getApps().add(library);
                addAppToTreeAndRefresh(library);
                refreshDisplayFonts(library);
                saveSettings();
                selectAndExpandAppNode(library);
            } else {
                String message = "Failed to save new app\n\n" + mCore.getErrorMessage();
                JOptionPane.showMessageDialog(this, message);
            }
        }
        // The dialog is disposed on every path, including cancel and a failed save.
        dlg.dispose();
    }

    /**
     * Subclasses can override this to supply their own new-app dialog; it receives the current app
     * list and the chosen project group.
     */
    protected NewAppDialog createNewAppDialog(String projectGroup) {
        return new NewAppDialog(this, getApps(), getSettings(), projectGroup);
    }

    /**
     * Rebuilds the actions and lets the superclass fill the menu, then appends items that depend
     * on the selected node type: the Books node, a collection, or a book or book tab. With no
     * selection nothing is added.
     */
    @Override
    protected void updatePopupMenuItems() {
        initPopupActions();
        super.updatePopupMenuItems();
        AppBuilderTreeNode node = getSelectedTreeNode();
        if (node != null) {
            Object nodeInfo = node.getUserObject();
            JPopupMenu menu = getPopupMenu();

            // Both the Books node and collection nodes get the expand-all item because they have
            // nested children.
            if (nodeInfo instanceof BooksNode || nodeInfo instanceof BookCollectionNode) {
                addExpandAllItemToPopupMenu();
            }

            // The Books node offers paste-collection only while the collection clipboard holds
            // something. Update-from-source is always offered and covers every book and tab in the
            // library.
            if (nodeInfo instanceof BooksNode) {
                if (BookCollectionClipboard.hasBookCollection()) {
                    menu.addSeparator();
                    JMenuItem mniPasteCollection = createPopupMenuItem(
                            mActionPasteBookCollection,
                            getString("Book_Collection_Paste_Collection"));
                    mniPasteCollection.setAccelerator(getMenuShortcut(KeyEvent.VK_V));
                    menu.add(mniPasteCollection);
                }
                menu.addSeparator();
                JMenuItem mniUpdateAllFromSource = createPopupMenuItem(
                        mActionUpdateAllBooksFromSource,
                        getString("Book_Collection_Update_From_Source"));
                menu.add(mniUpdateAllFromSource);
            }

            // Copy-collection and slideshow appear only under isSab(), and paste-book only while
            // the book clipboard holds a book. Export, phrase lists, sync and fine-tuning are
            // listed for every collection.
            if (nodeInfo instanceof BookCollectionNode) {
                if (getSettings().isSab()) {
                    JMenuItem mniCopyCollection = createPopupMenuItem(
                            mActionCopySelectedBookCollection,
                            getString("Book_Collection_Copy_Collection"));
                    mniCopyCollection.setAccelerator(getMenuShortcut(KeyEvent.VK_C));
                    menu.add(mniCopyCollection);
                }
                if (BookClipboard.hasBook()) {
                    menu.addSeparator();
                    JMenuItem mniPasteBook = createPopupMenuItem(
                            mActionPasteBook,
                            getString("Book_Collection_Paste_Book"));
                    mniPasteBook.setAccelerator(getMenuShortcut(KeyEvent.VK_V));
                    menu.add(mniPasteBook);
                }
                menu.addSeparator();
                JMenuItem mniExportToHtml = createPopupMenuItem(mActionExportSelectedBookCollectionToHtml,
                        getString("Book_Collection_Export_Html"));
                menu.add(mniExportToHtml);
                JMenuItem mniExportToHtmlSettings = createPopupMenuItem(mActionModifyExportToHtmlSettings,
                        getString("Book_Collection_Export_Html_Settings"));
                menu.add(mniExportToHtmlSettings);
                menu.addSeparator();
                JMenuItem mniPhrases = createPopupMenuItem(mActionCreatePhraseFilesForBooks, getString("Audio_Timing_Phrase_Lists_Button"));
                menu.add(mniPhrases);
                JMenuItem mniSyncAuto = createPopupMenuItem(mActionLaunchSyncAudioWizardForBooks, getString("Audio_Timing_Synchronize_Audio_And_Text"));
                menu.add(mniSyncAuto);
                JMenuItem mniFineTune = createPopupMenuItem(mActionFineTuneTimingsForBookCollection, getString("Book_Collection_Fine_Tune_Timings"));
                menu.add(mniFineTune);
                if (getSettings().isSab()) {
                    menu.addSeparator();
                    JMenuItem mniSlideshow = createPopupMenuItem(
                            mActionLaunchSlideshowWizardForSelectedBookCollection,
                            getString("Book_Collection_Create_Slideshow_Videos"));
                    menu.add(mniSlideshow);
                }
            }

            // Copy appears only for main books, not tabs. HTML export and remove are always
            // listed. EPUB export also needs full view, and the timing and update-from-source
            // items are left out for audio-only books.
            if (nodeInfo instanceof BookNode) {
                BookNode bn = (BookNode)nodeInfo;
                Book book = bn.getBook();
                // A node without a book counts as not audio-only, so it still gets the
                // text-related items even though their handlers do nothing without a book.
                boolean isAudioOnly = book != null && book.isAudioOnly();
                if (book != null && !book.isBookTab()) {
                    JMenuItem mniCopyBook = createPopupMenuItem(
                            mActionCopySelectedBook,
                            getString("Book_Collection_Copy_Book"));
                    mniCopyBook.setAccelerator(getMenuShortcut(KeyEvent.VK_C));
                    menu.add(mniCopyBook);
                    menu.addSeparator();
                }
                JMenuItem mniExportToHtml = createPopupMenuItem(mActionExportSelectedBookToHtml,
                        getString("Book_Collection_Export_Html"));
                menu.add(mniExportToHtml);
                JMenuItem mniExportToHtmlSettings = createPopupMenuItem(mActionModifyExportToHtmlSettings,
                        getString("Book_Collection_Export_Html_Settings"));
                menu.add(mniExportToHtmlSettings);
                if (!isAudioOnly) {
                    if (!isSimpleView()) {
                        menu.addSeparator();
                        JMenuItem mniExportToEpub = createPopupMenuItem(
                                mActionExportSelectedBookToEpub,
                                getString("Book_Collection_Export_Epub"));
                        menu.add(mniExportToEpub);
                    }
                    menu.addSeparator();
                    JMenuItem mniPhrases = createPopupMenuItem(mActionCreatePhraseFilesForBook,
                            getString("Audio_Timing_Phrase_Lists_Button"));
                    menu.add(mniPhrases);
                    JMenuItem mniSyncAuto = createPopupMenuItem(mActionLaunchSyncAudioWizardForBook,
                            getString("Audio_Timing_Synchronize_Audio_And_Text"));
                    menu.add(mniSyncAuto);
                    JMenuItem mniFineTune = createPopupMenuItem(mActionFineTuneTimingsForBook,
                            getString("Book_Collection_Fine_Tune_Timings"));
                    menu.add(mniFineTune);
                    menu.addSeparator();
                    JMenuItem mniUpdateFromSource = createPopupMenuItem(
                            mActionUpdateSelectedBookFilesFromSource,
                            getString("Book_Collection_Update_From_Source"));
                    menu.add(mniUpdateFromSource);
                }
                menu.addSeparator();
                JMenuItem mniRemoveBook = createPopupMenuItem(mActionRemoveSelectedBook,
                        getString("Tree_Popup_Remove_Book"));
                menu.add(mniRemoveBook);
            }
        }
    }

    /**
     * Walks every collection, and every book and book tab within it, in the selected app. Updated
     * file names are collected in one list, so the user sees a single message, and only if at
     * least one file changed.
     */
    private void updateAllBooksFromSource() {
        Object nodeInfo = getSelectedNodeInfo();
        if (nodeInfo instanceof BaseNode) {
            BaseNode baseNode = (BaseNode)nodeInfo;
            AppLibrary library = (AppLibrary)baseNode.getAppDefinition();
            BookManager bkMgr = new BookManager(library, getSettings());
            List<String> updatedFiles = new ArrayList<>();
            for (BookCollection bc : library.getBookCollections()) {
                for (Book book : bc.getBooks()) {
                    bkMgr.updateBookFromSource(bc, book, updatedFiles);
                    BookTabs bookTabs = bc.getBookTabs(book);
                    if (bookTabs != null) {
                        for (Book bookTab : bookTabs) {
                            bkMgr.updateBookFromSource(bc, bookTab, updatedFiles);
                        }
                    }
                }
            }
            if (!updatedFiles.isEmpty()) {
                bkMgr.showUpdatedBookFilesMessage(this, updatedFiles);
            }
        }
    }

    /**
     * Updates one book. The book page is reloaded only when files actually changed, so an
     * unchanged book keeps its current editor state.
     */
    private void updateSelectedBookFilesFromSource() {
        BookNode bookNode = getSelectedBookNode();
        if (bookNode != null) {
            BookManager bkMgr = new BookManager(bookNode.getLibrary(), getSettings());
            Book book = bookNode.getBook();
            if (book != null) {
                List<String> updatedFiles = new ArrayList<>();
                bkMgr.updateBookFromSource(bookNode.getBookCollection(), book, updatedFiles);
                if (!updatedFiles.isEmpty()) {
                    bkMgr.showUpdatedBookFilesMessage(this, updatedFiles);
                    showBook(bookNode);
                }
            }
        }
    }

    /**
     * Used by both the shortcut and the copy handler, so both apply the same rule.
     */
    private boolean isSelectedBookCopyable() {
        BookNode bookNode = getSelectedBookNode();
        // Main books only, not book tabs
        return bookNode != null && bookNode.getBook() != null
                && !bookNode.getBook().isBookTab();
    }

    /**
     * Checks again because the popup action runs this directly. Copies the library, collection and
     * book together so a later paste can resolve files, then shows a short confirmation.
     */
    private void copySelectedBook() {
        if (isSelectedBookCopyable()) {
            BookNode bookNode = getSelectedBookNode();
            BookClipboard.copy(bookNode.getLibrary(), bookNode.getBookCollection(), bookNode.getBook(),
                    getSettings());
            BookCopiedMessage.show(this);
        }
    }

    /**
     * Copies the selected collection with its library and settings; any other selection does
     * nothing.
     */
    private void copySelectedBookCollection() {
        Object nodeInfo = getSelectedNodeInfo();
        if (nodeInfo instanceof BookCollectionNode) {
            BookCollectionNode collectionNode = (BookCollectionNode)nodeInfo;
            BookCollectionClipboard.copy(collectionNode.getLibrary(),
                    collectionNode.getBookCollection(), getSettings());
            BookCopiedMessage.show(this, getString("Book_Collection_Copied_Collection"));
        }
    }

    /**
     * Resolves the target library from the selected Books node; any other selection does nothing.
     */
    private void pasteBookCollection() {
        Object nodeInfo = getSelectedNodeInfo();
        if (nodeInfo instanceof BooksNode) {
            BooksNode booksNode = (BooksNode)nodeInfo;
            pasteBookCollection(booksNode.getLibrary());
        }
    }

    /**
     * Callback from the collections panel, which supplies the library directly instead of a tree
     * selection.
     */
    @Override
    public void onPasteBookCollection(AppLibrary library) {
        pasteBookCollection(library);
    }

    /**
     * Paste steps: prepare a plan, confirm any new audio sources, copy files with a progress
     * dialog when there are books, then complete the paste. A null plan or a declined confirmation
     * stops before any file is copied. The tree gains the new collection only if the result is not
     * cancelled.
     */
    private void pasteBookCollection(AppLibrary library) {
        BookCollectionClipboard.PastePlan plan = BookCollectionClipboard.preparePaste(library);
        if (plan != null && confirmNewAudioSources(plan)) {
            if (plan.hasBooksToPaste()) {
                PasteBooksProgressDialog dlg = new PasteBooksProgressDialog(getRootWindow(), plan);
                dlg.copyFiles();
                dlg.dispose();
            }
            BookClipboard.PasteResult result = BookCollectionClipboard.completePaste(plan);
            if (!result.isCancelled()) {
                onBookCollectionAdded(library, plan.getTargetCollection());
                showPasteBookProblems(result);
            }
        }
    }

    private void pasteBook() {
        Object nodeInfo = getSelectedNodeInfo();
        if (nodeInfo instanceof BookCollectionNode) {
            pasteBooks((BookCollectionNode)nodeInfo);
        }
    }

    /**
     * Callback from panels. The collection is found through its tree node, so a collection with no
     * node in the tree, such as a non-first collection outside isSab(), receives no paste.
     */
    @Override
    public void onPasteBooks(AppLibrary library, BookCollection bc) {
        AppBuilderTreeNode node = getBookCollectionNode(bc);
        Object nodeInfo = (node != null) ? getNodeInfo(node) : null;
        if (nodeInfo instanceof BookCollectionNode) {
            pasteBooks((BookCollectionNode)nodeInfo);
        }
    }

    /**
     * Same flow for books into one collection. Audio sources are confirmed only when the plan has
     * books, and tree nodes are added for every book that was pasted, even when the result is also
     * marked cancelled.
     */
    private void pasteBooks(BookCollectionNode collectionNode) {
        BookClipboard.PastePlan plan = BookClipboard.preparePaste(
                collectionNode.getLibrary(), collectionNode.getBookCollection());
        if (plan != null) {
            boolean proceed = !plan.hasBooksToPaste() || confirmNewAudioSources(plan);
            if (proceed) {
                if (plan.hasBooksToPaste()) {
                    PasteBooksProgressDialog dlg = new PasteBooksProgressDialog(getRootWindow(), plan);
                    dlg.copyFiles();
                    dlg.dispose();
                }
                BookClipboard.PasteResult result = BookClipboard.completePaste(plan);
                // Each pasted book gets a tree node at its list index, followed by a node for each
                // of its tabs. For example, pasting two books with one tab each fires four inserts
                // before the collection page is shown.
                if (!result.getPastedBooks().isEmpty()) {
                    BookCollection bc = collectionNode.getBookCollection();
                    for (Book book : result.getPastedBooks()) {
                        onBookAdded(book, bc);
                        BookTabs bookTabs = bc.getBookTabs(book);
                        if (bookTabs != null) {
                            for (Book bookTab : bookTabs) {
                                onBookTabAdded(bc, book, bookTab);
                            }
                        }
                    }
                    showBookCollection(collectionNode);
                }
                if (!result.isCancelled()) {
                    showPasteBookProblems(result);
                }
            }
        }
    }

    /**
     * Returns true without a dialog when the plan brings no new audio sources. Otherwise OK
     * records whether the user chose to add the sources, and cancel returns false so the paste
     * stops.
     */
    private boolean confirmNewAudioSources(BookClipboard.PastePlan plan) {
        boolean result = true;
        List<AudioSource> newSources = plan.getNewAudioSources();
        if (!newSources.isEmpty()) {
            PasteBookAudioSourcesDialog dlg = new PasteBookAudioSourcesDialog(getRootWindow(),
                    newSources);
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                plan.setAddNewAudioSources(dlg.isAddSourcesSelected());
            } else {
                result = false;
            }
            dlg.dispose();
        }
        return result;
    }

    /**
     * Same rules as the book-plan overload, applied to a whole-collection plan.
     */
    private boolean confirmNewAudioSources(BookCollectionClipboard.PastePlan plan) {
        boolean result = true;
        List<AudioSource> newSources = plan.getNewAudioSources();
        if (!newSources.isEmpty()) {
            PasteBookAudioSourcesDialog dlg = new PasteBookAudioSourcesDialog(getRootWindow(),
                    newSources);
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                plan.setAddNewAudioSources(dlg.isAddSourcesSelected());
            } else {
                result = false;
            }
            dlg.dispose();
        }
        return result;
    }

    /**
     * Collects duplicate, audio-conflict, failed and audio-not-pasted books into sections, in that
     * order, separated by a blank line. The warning dialog opens only if at least one section is
     * non-empty.
     */
    private void showPasteBookProblems(BookClipboard.PasteResult result) {
        List<String> messages = new ArrayList<>();
        if (!result.getDuplicateBooks().isEmpty()) {
            messages.add(getString("Book_Collection_Paste_Book_Duplicate") + "\n"
                    + formatBulletList(result.getDuplicateBooks()));
        }
        if (!result.getAudioConflictBooks().isEmpty()) {
            messages.add(getString("Book_Collection_Paste_Book_Audio_Conflict") + "\n"
                    + formatBulletList(result.getAudioConflictBooks()));
        }
        if (!result.getFailedBooks().isEmpty()) {
            messages.add(getString("Book_Collection_Paste_Book_Failed") + "\n"
                    + formatBulletList(result.getFailedBooks()));
        }
        if (!result.getAudioNotPastedBooks().isEmpty()) {
            messages.add(getString("Book_Collection_Paste_Book_Audio_Not_Pasted") + "\n"
                    + formatBulletList(result.getAudioNotPastedBooks()));
        }
        if (!messages.isEmpty()) {
            PasteBooksWarningDialog dlg = new PasteBooksWarningDialog(getRootWindow(),
                    StringUtils.joinStrings(messages, "\n\n"));
            dlg.setVisible(true);
            dlg.dispose();
        }
    }

    /**
     * Prefixes each item with a bullet and joins them with new lines. For example, ["Mark",
     * "Luke"] gives "• Mark", a new line, then "• Luke".
     */
    private static String formatBulletList(List<String> items) {
        List<String> lines = new ArrayList<>();
        for (String item : items) {
            lines.add("\u2022 " + item);
        }
        return StringUtils.joinStrings(lines, "\n");
    }

    /**
     * Runs the superclass's page handling first, then picks the reader page by the type of the
     * node's user object. Types not listed leave whatever the superclass showed.
     */
    @Override
    protected void updateRightPanelOnTreeNodeSelectionChange(AppBuilderTreeNode treeNode)
    {
        super.updateRightPanelOnTreeNodeSelectionChange(treeNode);

        Object nodeInfo = getNodeInfo(treeNode);
        if (nodeInfo != null) {
            if (nodeInfo instanceof BooksNode) {
                BooksNode bn = (BooksNode)nodeInfo;
                showBookCollections(bn);
            } else if (nodeInfo instanceof BookCollectionNode) {
                BookCollectionNode bn = (BookCollectionNode)nodeInfo;
                showBookCollection(bn);
            } else if (nodeInfo instanceof BookNode) {
                BookNode bn = (BookNode)nodeInfo;
                showBook(bn);
            } else if (nodeInfo instanceof ChangesNode) {
                showChanges(treeNode);
            } else if (nodeInfo instanceof ColorsNode) {
                showColors(treeNode);
            } else if (nodeInfo instanceof ContentsNode) {
                showContentsMenuPage(treeNode);
            } else if (nodeInfo instanceof AppLaunchNode) {
                showAppLaunchPage(treeNode);
            } else if (nodeInfo instanceof PublishingEpubNode) {
                showPublishingEpub(treeNode);
            } else if (nodeInfo instanceof PublishingPwaNode) {
                showPublishingPwa(treeNode);
            } else if (nodeInfo instanceof FontsNode) {
                showFonts(treeNode);
            } else if (nodeInfo instanceof KeyboardsNode) {
                showKeyboards(treeNode);
            } else if (nodeInfo instanceof BookNavigationNode) {
                showBookNavigationPage(treeNode);
            } else if (nodeInfo instanceof BottomNavigationNode) {
                showBottomNavigationPage(treeNode);
            } else if (nodeInfo instanceof DeepLinkingNode) {
                showDeepLinkingPage(treeNode);
            } else if (nodeInfo instanceof TabTypesNode) {
                showTabTypes(treeNode);
            } else if (nodeInfo instanceof StylesNode) {
                showStyles(treeNode);
            } else if (nodeInfo instanceof AppearanceFormattingNode) {
                showAppearanceFormatting(treeNode);
            } else if (nodeInfo instanceof EngagementAnnotationsNode) {
                showAnnotations(treeNode);
            } else if (nodeInfo instanceof TextOnImageNode) {
                showTextOnImage(treeNode);
            } else if (nodeInfo instanceof FeedsNode) {
                showFeedsPage(treeNode);
            } else if (nodeInfo instanceof NotificationsNode) {
                showNotificationsPage(treeNode);
            } else if (nodeInfo instanceof EngagementPlansNode) {
                showPlansPage(treeNode);
            } else if (nodeInfo instanceof ResourceCollectionsNode) {
                showResourceCollectionsPage(treeNode);
            } else if (nodeInfo instanceof EngagementAssistantNode) {
                showAssistantPage(treeNode);
            } else if (nodeInfo instanceof RadioNode) {
                showRadioPage(treeNode);
            } else if (nodeInfo instanceof DocumentsNode) {
                showDocumentsPage(treeNode);
            }

        }
    }

    /**
     * After the superclass's delete handling, the selection is read again. A book node is removed
     * as a tab or as a main book, and other nodes are left to the superclass.
     */
    @Override
    protected void deleteSelectedTreeNode() {
        super.deleteSelectedTreeNode();
        Book book = getSelectedBook();
        if (book != null) {
            if (book.isBookTab()) {
                removeBookTabFromAppAndTree(getSelectedTreeNode(), book);
            } else {
                removeBookFromAppAndTree(getSelectedTreeNode(), book);
            }
        }
    }

    /**
     * Returns null when no book node is selected or the node holds no book.
     */
    private Book getSelectedBook() {
        Book result = null;
        BookNode bookNode = getSelectedBookNode();
        if (bookNode != null) {
            result = bookNode.getBook();
        }
        return result;
    }

    private BookNode getSelectedBookNode() {
        BookNode bookNode = null;
        Object nodeInfo = getSelectedNodeInfo();
        if (nodeInfo instanceof BookNode) {
            bookNode = (BookNode)nodeInfo;
        }
        return bookNode;
    }

    /**
     * Reads the user object of the selected tree node; it is non-null only for a collection node.
     */
    private BookCollection getSelectedBookCollection() {
        BookCollection result = null;
        AppBuilderTreeNode node = getSelectedTreeNode();
        if (node != null) {
            Object nodeInfo = node.getUserObject();
            if (nodeInfo instanceof BookCollectionNode) {
                BookCollectionNode bn = (BookCollectionNode)nodeInfo;
                result = bn.getBookCollection();
            }
        }
        return result;
    }

    /**
     * Exports through the static book manager using the current app library and reader settings.
     * With no selected book it does nothing.
     */
    private void exportSelectedBookToEpub() {
        Book book  = getSelectedBook();
        if (book != null) {
            BookManager.exportBookToEpub(getCurrentAppLibrary(), book,
                    mCore.getCommonReaderSettings());
        }
    }

    /**
     * The writer gets the root window so any dialogs it opens are parented to this frame.
     */
    private void exportSelectedBookToHtml() {
        Book book  = getSelectedBook();
        if (book != null) {
            HtmlFileWriter htmlWriter
                    = new HtmlFileWriter(getCurrentAppLibrary(),
                            mCore.getCommonReaderSettings());
            htmlWriter.setRootWindow(getRootWindow());
            htmlWriter.exportBookToHtml(book);
        }
    }

    /**
     * The core checks the collection's books for encryption before the HTML export runs.
     */
    private void exportSelectedBookCollectionToHtml() {
        BookCollection bc = getSelectedBookCollection();
        mCore.failIfHasEncryptedBooks(bc.getBooks());
        mCore.exportToHtml(bc);
    }

    /**
     * Edits the export settings used by both the book and the collection HTML exports; the same
     * dialog is reached from both popup menus.
     */
    private void modifyExportToHtmlSettings() {
        ExportSettingsDialog dlg = new ExportSettingsDialog(
                getRootWindow(), getCurrentAppLibrary(), mCore.getCommonReaderSettings());
        dlg.setVisible(true);
    }

    /**
     * The collection is looked up from the book through the library, not the tree. The null book
     * argument in createPhraseFilesForBooks is what makes the dialog cover the whole collection.
     */
    private void createPhraseFilesForBook() {
        Book book = getSelectedBook();
        if (book != null) {
            BookCollection bc = getCurrentAppLibrary().getBookCollectionFromBook(book);
            PhraseListsDialog dlg = new PhraseListsDialog(
                    getRootWindow(), mCore.getCommonReaderSettings(), getCurrentAppLibrary(), bc, book,
                    null);
            dlg.setVisible(true);
        }
    }

    private void createPhraseFilesForBooks() {
        BookCollection bc = getSelectedBookCollection();
        if (bc != null) {
            PhraseListsDialog dlg = new PhraseListsDialog(
                    getRootWindow(), mCore.getCommonReaderSettings(), getCurrentAppLibrary(), bc, null,
                    null);
            dlg.setVisible(true);
        }
    }

    /**
     * A single-book sync goes through the book panel; the collection variant below passes a null
     * book to the collection panel.
     */
    private void launchSyncAudioWizardForBook() {
        Book book = getSelectedBook();
        if (book != null) {
            BookCollection bc = getCurrentAppLibrary().getBookCollectionFromBook(book);
            mBookPanel.launchSyncAudioWizard(getCurrentAppLibrary(), bc, book, null);
        }
    }

    private void launchSyncAudioWizardForBooks() {
        BookCollection bc = getSelectedBookCollection();
        if (bc != null) {
            mBookCollectionPanel.launchSyncAudioWizard(getCurrentAppLibrary(), bc, null, null);
        }
    }

    /**
     * Wraps the one book in a list because the fine-tuning dialog always takes a list of books.
     */
    private void fineTuneTimingsForBook() {
        Book book = getSelectedBook();
        if (book != null) {
            List<Book> books = new ArrayList<>();
            books.add(book);
            BookCollection bc = getCurrentAppLibrary().getBookCollectionFromBook(book);
            FineTuningDialog dlg = new FineTuningDialog(
                    getRootWindow(), getSettings(), getCurrentAppLibrary(), bc, books, null);
            dlg.setVisible(true);
        }
    }

    /**
     * Passes the collection's own book list, covering every main book in it.
     */
    private void fineTuneTimingsForBookCollection() {
        BookCollection bc = getSelectedBookCollection();
        if (bc != null) {
            List<Book> books = bc.getBooks();
            FineTuningDialog dlg = new FineTuningDialog(
                    getRootWindow(), getSettings(), getCurrentAppLibrary(), bc, books, null);
            dlg.setVisible(true);
        }
    }

    /**
     * Opens the slideshow wizard for the selected collection; with no collection selected it does
     * nothing.
     */
    private void launchSlideshowWizardForSelectedBookCollection() {
        BookCollection bc = getSelectedBookCollection();
        if (bc != null) {
            SlideshowDialog dlg = new SlideshowDialog(
                    getRootWindow(), getSettings(), getCurrentAppLibrary(), bc, null);
            dlg.setVisible(true);
        }
    }

    /**
     * Removes the book from its parent collection and the library contents, removes its node, and
     * refreshes visibility. The book's files are then marked for deletion. If the removed node was
     * selected, the selection moves to a nearby book, or to the collection when none remain.
     */
    private void removeBookFromAppAndTree(AppBuilderTreeNode node, Book book) {
        AppLibrary library = getCurrentAppLibrary();
        BookCollection bc = null;
        int bookIndex = 0;
        AppBuilderTreeNode selectedNode = getSelectedTreeNode();
        AppBuilderTreeNode parentNode = (AppBuilderTreeNode)node.getParent();
        if (parentNode != null) {
            Object nodeInfo = parentNode.getUserObject();
            if (nodeInfo instanceof BookCollectionNode) {
                BookCollectionNode bn = (BookCollectionNode)nodeInfo;
                bc = bn.getBookCollection();
            }
        }
        // These steps need the parent node to be a collection node; without one the collection and
        // tree are left unchanged.
        if (bc != null) {
            bookIndex = bc.getBooks().indexOf(book);
            bc.removeBook(book);
            library.setModified(true);
            library.removeContentsItemsWithLinkToBook(bc, book);
            getTreeModel().removeNodeFromParent(node);
            updateNodeVisibility(getCurrentApp());
        }
        CommonReaderFileManager.markBookForDeletion(getCurrentAppLibrary(), bc, book);
        if (selectedNode != null) {
            if (bc != null) {
                Object nodeInfo = selectedNode.getUserObject();
                if (nodeInfo instanceof BookNode) {
                    BookNode bn = (BookNode)nodeInfo;
                    if (bn.getBook() == book) {
                        // Selected node was removed, select another book
                        if (!bc.getBooks().isEmpty()) {
                            // Other books remain, select the one now at the same position
                            bookIndex = Math.min(bookIndex, bc.getBooks().size() - 1);
                            // Keeps the position. For books [A, B, C], removing C (index 2) leaves
                            // size 2, so min(2, 1) selects B. Removing B (index 1) selects C,
                            // which has moved into index 1.
                            Book bookToSelect = bc.getBooks().get(bookIndex);
                            selectBook(bookToSelect);
                        } else {
                            // Last book in collection was removed, select collection
                            selectBookCollection(bc);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as book removal, but for a tab. It expects the tab node's parent to be the main book
     * node and the grandparent to be the collection node, as addBooksToBookCollectionNode builds
     * them.
     */
    private void removeBookTabFromAppAndTree(AppBuilderTreeNode node, Book bookTab) {
        AppLibrary library = getCurrentAppLibrary();
        Book book = null;
        BookCollection bc = null;
        BookTabs bookTabs = null;
        int bookTabIndex = 0;
        AppBuilderTreeNode selectedNode = getSelectedTreeNode();
        AppBuilderTreeNode parentNode = (AppBuilderTreeNode)node.getParent();
        if (parentNode != null) {
            Object nodeInfo = parentNode.getUserObject();
            if (nodeInfo instanceof BookNode) {
                BookNode bn = (BookNode)nodeInfo;
                book = bn.getBook();
            }
            AppBuilderTreeNode bcNode = (AppBuilderTreeNode)parentNode.getParent();
            nodeInfo = bcNode.getUserObject();
            if (nodeInfo instanceof BookCollectionNode) {
                BookCollectionNode bcn = (BookCollectionNode)nodeInfo;
                bc = bcn.getBookCollection();
            }
        }
        if (book != null && bc != null) {
            bookTabs = bc.getBookTabs(book);
            // The index is taken before removal so the selection can fall back to the tab that
            // moves into this slot.
            bookTabIndex = bookTabs.indexOf(bookTab);
            bookTabs.remove(bookTab);
            library.setModified();
            getTreeModel().removeNodeFromParent(node);
            updateNodeVisibility(getCurrentApp());
        }
        CommonReaderFileManager.markBookForDeletion(getCurrentAppLibrary(), bc, bookTab);
        if (selectedNode != null) {
            if (bookTabs != null) {
                Object nodeInfo = selectedNode.getUserObject();
                if (nodeInfo instanceof BookNode) {
                    BookNode bn = (BookNode)nodeInfo;
                    if (bn.getBook() == bookTab) {
                        // Selected node was removed, select another book tab
                        if (!bookTabs.isEmpty()) {
                            // Other book tabs remain, select the one now at the same position
                            bookTabIndex = Math.min(bookTabIndex, bookTabs.size() - 1);
                            // For tabs [T1, T2], removing T2 at index 1 selects T1 at min(1, 0) =
                            // 0. Removing the only tab selects the main book.
                            Book bookTabToSelect = bookTabs.get(bookTabIndex);
                            selectBook(bookTabToSelect);
                        } else {
                            // Last book tab in book was removed, select book
                            selectBook(book);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the app node with its settings groups in a fixed order, then the collection nodes, then
     * applies visibility. Nodes for annotations, assistant, plans, resources, text-on-image,
     * formatting, user accounts and PWA are added only under isSab().
     */
    @Override
    protected void addAppToTree(AppDefinition app, AppBuilderTreeNode root)
    {
        AppLibrary library = (AppLibrary)app;

        AppBuilderTreeNode appNode = addNodeToTree(root, new AppNode(library));
        addAppSettingsNodesToTree(appNode, library);

        AppBuilderTreeNode appearanceNode = addNodeToTree(appNode, new AppearanceNode(library));
        addNodeToTree(appearanceNode, new IconsNode(library));
        addNodeToTree(appearanceNode, new GraphicsNode(library));
        addNodeToTree(appearanceNode, new InterfaceNode(library));
        addNodeToTree(appearanceNode, new ColorsNode(library));
        addNodeToTree(appearanceNode, new FontsNode(library));
        addNodeToTree(appearanceNode, new KeyboardsNode(library));
        addNodeToTree(appearanceNode, new StylesNode(library));
        if (getSettings().isSab())
            addNodeToTree(appearanceNode, new AppearanceFormattingNode(library));
        addNodeToTree(appearanceNode, new ChangesNode(library));
        AppBuilderTreeNode dataNode = addNodeToTree(appNode, new DataAnalyticsNode(library));
        addNodeToTree(dataNode, new AnalyticsNode(library));
        addNodeToTree(dataNode, new FirebaseNode(library));
        if (getSettings().isSab())
            addNodeToTree(dataNode, new UserAccountsNode(library));
        AppBuilderTreeNode publishingNode = addNodeToTree(appNode, new PublishingNode(library));
        addNodeToTree(publishingNode, new PublishingAppStoreNode(library));
        if (getSettings().isSab())
            addNodeToTree(publishingNode, new PublishingPwaNode(library));
        addNodeToTree(publishingNode, new PublishingEpubNode(library));
        AppBuilderTreeNode navigationNode = addNodeToTree(appNode, new NavigationNode(library));
        addNodeToTree(navigationNode, new ContentsNode(library));
        addNodeToTree(navigationNode, new AppLaunchNode(library));
        addNodeToTree(navigationNode, new NavigationDrawerNode(library));
        addNodeToTree(navigationNode, new BottomNavigationNode(library));
        addNodeToTree(navigationNode, new BookNavigationNode(library));
        addNodeToTree(navigationNode, new DeepLinkingNode(library));
        addNodeToTree(navigationNode, new TabTypesNode(library));
        AppBuilderTreeNode engagementNode = addNodeToTree(appNode, new EngagementNode(library));
        addNodeToTree(engagementNode, new OnboardingNode(library));
        if (getSettings().isSab()) {
            addNodeToTree(engagementNode, new EngagementAnnotationsNode(library));
            addNodeToTree(engagementNode, new EngagementAssistantNode(library));
        }
        addNodeToTree(engagementNode, new FeedsNode(library));
        if (getSettings().isSab()) {
            addNodeToTree(engagementNode, new EngagementPlansNode(library));
            addNodeToTree(engagementNode, new ResourceCollectionsNode(library));
        }
        addNodeToTree(engagementNode, new NotificationsNode(library, getSettings()));
        if (getSettings().isSab()) {
            addNodeToTree(engagementNode, new TextOnImageNode(library));
        }
        AppBuilderTreeNode mediaNode = addNodeToTree(appNode, new MediaNode(library));
        addNodeToTree(mediaNode, new AudioNode(library));
        addNodeToTree(mediaNode, new VideoNode(library));
        addNodeToTree(mediaNode, new IllustrationsNode(library));
        addNodeToTree(mediaNode, new DocumentsNode(library));
        addNodeToTree(mediaNode, new RadioNode(library));
        // Collections are added after the settings groups so they appear below them under the app
        // node.
        addBookCollectionsToTree(library, appNode);
        updateNodeVisibility(library);
    }

    /**
     * Shows or hides nodes that do not apply to apps with only Bloom Player books,
     * keeping expanded nodes expanded after the tree is reloaded.
     */
    protected void updateNodeVisibility(AppDefinition app) {
        // A null app node, for an app not in the tree, makes this a no-op.
        AppBuilderTreeNode appNode = getAppNode(app);
        if (appNode != null) {
            boolean hasOnlyBloomPlayerBooks = ((AppLibrary)app).hasOnlyBloomPlayerBooks();
            List<AppBuilderTreeNode> expandedNodes = new ArrayList<>();
            for (int i = 0; i < appNode.getChildCount(); i++) {
                AppBuilderTreeNode node = (AppBuilderTreeNode)appNode.getChildAt(i);
                // Starting at -1 lets one loop test the group node itself (c = -1) and then each
                // of its children. So a direct child of the app node and its own children are both
                // checked, two levels in all.
                for (int c = -1; c < node.getChildCount(); c++) {
                    AppBuilderTreeNode child = (c < 0) ? node : (AppBuilderTreeNode)node.getChildAt(c);
                    if (child.getUserObject() instanceof BaseNode) {
                        BaseNode bn = (BaseNode)child.getUserObject();
                        // These five node types are hidden when the app has only Bloom Player books;
                        // all other nodes keep their visibility. Direct children of the app node and
                        // their children are tested here.
                        if (bn instanceof ChangesNode) {
                            child.setVisible(!hasOnlyBloomPlayerBooks);
                        } else if (bn instanceof KeyboardsNode) {
                            child.setVisible(!hasOnlyBloomPlayerBooks);
                        } else if (bn instanceof PublishingEpubNode) {
                            child.setVisible(!hasOnlyBloomPlayerBooks);
                        } else if (bn instanceof AudioNode) {
                            child.setVisible(!hasOnlyBloomPlayerBooks);
                        } else if (bn instanceof VideoNode) {
                            child.setVisible(!hasOnlyBloomPlayerBooks);
                        }
                    }
                }
                // Expanded paths are recorded before the reload because reloading the app node
                // collapses its subtree. Below the Books node, expanded collections and books are
                // recorded as well, three levels deep.
                TreePath path = new TreePath(node.getPath());
                if (mTree.isExpanded(path)) {
                    expandedNodes.add(node);
                    if (node.getUserObject() instanceof BooksNode) {
                        for (int j = 0; j < node.getChildCount(); j++) {
                            AppBuilderTreeNode bcNode = (AppBuilderTreeNode)node.getChildAt(j);
                            path = new TreePath(bcNode.getPath());
                            if (mTree.isExpanded(path)) {
                                expandedNodes.add(bcNode);
                                for (int k = 0; k < bcNode.getChildCount(); k++) {
                                    AppBuilderTreeNode bookNode = (AppBuilderTreeNode)bcNode.getChildAt(k);
                                    path = new TreePath(bookNode.getPath());
                                    if (mTree.isExpanded(path)) {
                                        expandedNodes.add(bookNode);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Turns on the model's visibility filter, reloads the app node so the hidden nodes
            // drop out, and re-expands each recorded node.
            getTreeModel().activateFilter(true);
            getTreeModel().reload(appNode);
            for (AppBuilderTreeNode node : expandedNodes) {
                TreePath path = new TreePath(node.getPath());
                mTree.expandPath(path);
            }
        }
    }

    /**
     * Under isSab(), collections sit under the Books node, so that node is expanded to show them
     * on top of the superclass's partial expansion.
     */
    @Override
    protected void expandAppNodePartially(TreeNode node) {
        super.expandAppNodePartially(node);
        if (getSettings().isSab()) {
            // Expand all book collections
            for (int i = 0; i < node.getChildCount(); i++) {
                AppBuilderTreeNode childNode = (AppBuilderTreeNode)node.getChildAt(i);
                Object nodeInfo = childNode.getUserObject();
                if (nodeInfo instanceof BooksNode) {
                    expandNode(childNode);
                }
            }
        }
    }

    /**
     * Under isSab(), every collection goes under a Books node. Otherwise only the first collection
     * is added, directly under the app node, and getBooksNode then finds nothing for that library.
     */
    protected void addBookCollectionsToTree(AppLibrary library, AppBuilderTreeNode appNode)
    {
        if (getSettings().isSab()) {
            AppBuilderTreeNode booksNode = addNodeToTree(appNode, new BooksNode(library));
            for (BookCollection bc : library.getBookCollections()) {
                AppBuilderTreeNode bcNode = addNodeToTree(booksNode,
                        new BookCollectionNode(library, bc, getSettings()));
                addBooksToBookCollectionNode(library, bc, bcNode);
            }
        } else {
            BookCollection bc = library.getFirstBookCollection();
            if (bc != null) {
                AppBuilderTreeNode bcNode = addNodeToTree(appNode,
                        new BookCollectionNode(library, bc, getSettings()));
                addBooksToBookCollectionNode(library, bc, bcNode);
            }
        }
    }

    /**
     * Main books become children of the collection node, and each book's tabs become children of
     * that book node. Both tab removal and getBookNode rely on this two-level layout.
     */
    protected void addBooksToBookCollectionNode(AppLibrary library, BookCollection bc,
            AppBuilderTreeNode bcNode) {
        if (bc != null) {
            updateBookCollectionFont(bc);
            for (Book book : bc.getBooks()) {
                AppBuilderTreeNode bookNode = addNodeToTree(bcNode, new BookNode(library,  book, bc));
                BookTabs bookTabs = bc.getBookTabs(book);
                if (bookTabs != null && !bookTabs.isEmpty()) {
                    for (Book bookTab : bookTabs) {
                        addNodeToTree(bookNode, new BookNode(library,  bookTab, bc));
                    }
                }
            }
        }
    }

    /**
     * Records whether the tree's current font can display this collection's book names, so the
     * tree can choose a font for them.
     */
    private void updateBookCollectionFont(BookCollection bc) {
        if (bc != null) {
            boolean canDisplay = BookManager.canDisplayBookNamesWithFont(bc, mTree.getFont());
            bc.setDisplayBookNamesInSystemFont(canDisplay);
        }
    }

    /**
     * Uses only the library's first font. The font file is copied once into a temporary fonts
     * folder, loaded as TrueType at getFontSize(14), and its family set as the first collection's
     * display font. It is registered with the local graphics environment unless a family of that
     * name is already installed.
     */
    private void refreshDisplayFonts(AppDefinition app) {
        if (app != null) {
            AppLibrary library = (AppLibrary)app;
            Font font = library.getConfig().getFonts().getFirst();
            if (font != null) {
                String fontFilename = CommonReaderFileManager.getFullFontFilename(font, library.getDataDir());
                if (FileUtils.fileExists(fontFilename)) {
                    try {
                        String tempFontsDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "fonts");
                        FileUtils.makeDirectories(tempFontsDir);
                        String destFilename = FileUtils.fileSep(tempFontsDir, FileUtils.filenameWithoutPath(fontFilename));
                        // A copy already in the temporary folder is reused as-is, even if the
                        // app's font file has changed since.
                        if (!FileUtils.fileExists(destFilename)) {
                            FileUtils.copy(fontFilename, destFilename);
                        }
                        int fontSize = getFontSize(14);
                        java.awt.Font customFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(destFilename)).deriveFont((float)fontSize);
                        BookCollection bc = library.getFirstBookCollection();
                        if (bc != null) {
                            bc.setDisplayFontName(customFont.getFamily());
                        }
                        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                        boolean isAlreadyKnown = false;
                        // The family name is compared without regard to case, so an installed font
                        // with the same family is not registered a second time.
                        String[] fonts = ge.getAvailableFontFamilyNames();
                        for (String fontName : fonts) {
                            if (fontName.equalsIgnoreCase(customFont.getFamily())) {
                                isAlreadyKnown = true;
                            }
                        }
                        if (!isAlreadyKnown) {
                            ge.registerFont(customFont);
                        }
                    } catch (Exception e) {
                        // A bad or unreadable font file only prints a stack trace; the tree keeps
                        // its current font.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Attaches this frame as the audio panel's book listener each time the page is shown, so
     * timing and audio edits come back to the tree handlers.
     */
    @Override
    protected void showAudio(AppBuilderTreeNode treeNode) {
        super.showAudio(treeNode);
        getAudioPanel().setBookChangeListener(this);
    }

    /**
     * Attaches the frame as the panel's book, app, app-loading and go-to-page listener, then
     * refreshes the panel from the current app. The listeners are set again on every show because
     * the panel instance is shared across apps.
     */
    private void showBookCollection(BookCollectionNode bn) {
        BookCollection bc = bn.getBookCollection();
        showPage(bn, "Book_Collection", bc.getName().getFirstText());
        mBookCollectionPanel.setBookCollection(bc);
        mBookCollectionPanel.setBookChangeListener(this);
        mBookCollectionPanel.setAppChangeListener(this);
        mBookCollectionPanel.setAppNeedsLoadingListener(this);
        mBookCollectionPanel.setGoToPageListener(this);
        mBookCollectionPanel.update(getCurrentApp());
    }

    /**
     * Same as the node version, but the page is opened through the app and then switched to a
     * named tab. A null tab id is passed when no tab change is wanted.
     */
    private void showBookCollection(BookCollection bc, AppDefinition app, String tabTitleId) {
        showPage(app, "Book_Collection", bc.getName().getFirstText());
        mBookCollectionPanel.setBookCollection(bc);
        mBookCollectionPanel.setBookChangeListener(this);
        mBookCollectionPanel.setAppChangeListener(this);
        mBookCollectionPanel.setAppNeedsLoadingListener(this);
        mBookCollectionPanel.setGoToPageListener(this);
        mBookCollectionPanel.update(getCurrentApp());
        mBookCollectionPanel.moveToTab(tabTitleId);
    }

    /**
     * Shows the page and then selects the tree node, so the summary link and the tree agree.
     */
    private void showSummaryBookCollectionPage(AppDefinition app, BookCollection bc) {
        showBookCollection(bc, app, null);
        selectNode(getBookCollectionNode(bc));
    }

    private void showBookCollections(BooksNode bn) {
        showPage(bn, "Book_Collections", getString("Books"));
        mBookCollectionsPanel.setBookChangeListener(this);
        mBookCollectionsPanel.update(getCurrentApp());
    }

    /**
     * Sets the current app to the book's library before updating the page. The window titles are
     * built from the main book, even when a tab is shown.
     */
    private void showBook(BookNode bn) {
        Book book = bn.getBook();
        AppLibrary library = bn.getLibrary();
        setCurrentApp(library);
        String title = book.getName();
        showPage(bn, "Book", title);
        mBookPanel.setBook(book);
        mBookPanel.setBookCollection(bn.getBookCollection());
        mBookPanel.setBookChangeListener(this);
        mBookPanel.setAppChangeListener(this);
        mBookPanel.setAppNeedsLoadingListener(this);
        mBookPanel.update(getCurrentApp());
        Book mainBook;
        if (book.isBookTab()) {
            mainBook = library.getCorrespondingMainTabBook(book);
        } else {
            mainBook = book;
        }
        String bookTitle1, bookTitle2;
        // Books with right-to-left names use the book id as the title with no suffix. Otherwise
        // the name is used, plus " (ID)" under isSab(). For example, name "Mark", id "MRK" and tab
        // "Notes" give "Mark" and " (MRK) › Notes".
        if (mBookPanel.isRtlBookName()) {
            bookTitle1 = mainBook.getBookId();
            bookTitle2 = "";
        } else {
            bookTitle1 = mainBook.getName();
            bookTitle2 = getSettings().isSab() ? " (" + mainBook.getBookId() + ")" : "";
        }
        if (book.isBookTab()) {
            TabType tabType = library.getConfig().getTabTypes().getFromId(book.getTabTypeId());
            String tabTitle = (tabType != null) ? tabType.getName().getFirstText() : "Unknown";
            bookTitle2 += " \u203A " + tabTitle;
        }
        setTitles(bookTitle1, bookTitle2);
    }

    private void showAnnotations(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Annotations");
        mEngagementAnnotationsPanel.update(getCurrentApp());
    }

    protected void showAssistantPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Assistant");
        mAssistantPanel.update(getCurrentApp());
    }

    /**
     * The tab is chosen by its localised title, so the id passed in is a string key, such as
     * "Assistant_Tab_AI_Provider", that is looked up first.
     */
    protected void showAssistantPage(AppDefinition app, String tabTitleId) {
        showPage(app, "Assistant", getString("Assistant"));
        mAssistantPanel.update(app);
        mAssistantPanel.moveToTabWithTitle(getString(tabTitleId));
    }

    private void showChanges(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Changes");
        mChangesPanel.setAppChangeListener(this);
        mChangesPanel.update(getCurrentApp());
    }

    private void showColors(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Colors");
        mColorsPanel.update(getCurrentApp());
    }

    private void showContentsMenuPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Contents_Menu");
        mContentsPanel.update(getCurrentApp());
    }

    /**
     * Used by the go-to callback: it shows the page for the given app and then selects that app's
     * contents node.
     */
    private void showContentsMenuPage(AppDefinition app) {
        showPage(app, "Contents_Menu", ContentsNode.getTitle());
        mContentsPanel.update(app);
        AppBuilderTreeNode node = getContentsNode(app);
        selectNode(node);
    }

    private void showAppLaunchPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "App_Launch");
        mAppLaunchPanel.update(getCurrentApp());
    }

    private void showPublishingEpub(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Epub");
        mEpubPanel.update(getCurrentApp());
    }

    private void showPublishingPwa(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Pwa");
        mPwaPanel.update(getCurrentApp());
    }

    private void showBookNavigationPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Book_Navigation");
        mBookNavigationPanel.update(getCurrentApp());
    }

    private void showBottomNavigationPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Bottom_Navigation");
        mBottomNavigationPanel.update(getCurrentApp());
    }

    private void showDeepLinkingPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Deep_Linking");
        mDeepLinkingPanel.update(getCurrentApp());
    }

    private void showFonts(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Fonts");
        mFontsPanel.setFontChangeListener(this);
        mFontsPanel.update(getCurrentApp());
    }

    /**
     * Opens the fonts page at a named tab without touching the tree; callers select the fonts node
     * themselves.
     */
    private void showFontsPage(AppDefinition app, String tabTitleId) {
        showPage(app, "Fonts", getString("Fonts"));
        mFontsPanel.setFontChangeListener(this);
        mFontsPanel.update(app);
        mFontsPanel.moveToTab(tabTitleId);
    }

    /**
     * Same steps as showFontsPage, followed by selecting the app's fonts node so the summary link
     * also moves the tree.
     */
    @Override
    protected void showSummaryFontsPage(AppDefinition app, String tabTitleId) {
        showPage(app, "Fonts", getString("Fonts"));
        mFontsPanel.setFontChangeListener(this);
        mFontsPanel.update(app);
        mFontsPanel.moveToTab(tabTitleId);
        selectNodeInTree(app, FontsNode.class);
    }

    private void showKeyboards(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Keyboards");
        mKeyboardsPanel.setKeyboardChangeListener(this);
        mKeyboardsPanel.update(getCurrentApp());
    }

    /**
     * Used by build warnings to open either the keyboards tab or the lexical models tab.
     */
    private void showKeyboardsPage(AppDefinition app, String tabTitleId) {
        showPage(app, "Keyboards", getString("Keyboards"));
        mKeyboardsPanel.setKeyboardChangeListener(this);
        mKeyboardsPanel.update(app);
        mKeyboardsPanel.moveToTab(tabTitleId);
    }

    private void showNotificationsPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Notifications");
        mNotificationsPanel.update(getCurrentApp());
    }

    /**
     * Brings each preview-related panel up to date with the given app, skipping panels that are
     * null, such as the assistant outside isSab(), and panels already showing that app. Nothing
     * happens for a null app.
     */
    private void preparePreviewPages(AppDefinition app) {
        BasePanel[] panels = new BasePanel[] {mContentsPanel, mRadioPanel, mPlansPanel, mAboutPanel, mFeedsPanel, mAssistantPanel, mDocumentsPanel};
        for (BasePanel panel : panels) {
            if (panel != null && app != null && panel.getAppDefinition() != app) {
                panel.update(app);
            }
        }
    }

    protected void showPlansPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Plans");
        mPlansPanel.update(getCurrentApp());
    }

    protected void showRadioPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Radio");
        mRadioPanel.update(getCurrentApp());
    }

    protected void showResourceCollectionsPage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Resource_Collections");
        mResourceCollectionsPanel.update(getCurrentApp());
    }

    protected void showResourceCollectionsPage(AppLibrary library) {
        showPage(library, "Resource_Collections", ResourceCollectionsNode.getTitle());
        mResourceCollectionsPanel.update(library);
    }

    /**
     * Sends the summary page ids to reader pages and selects the matching tree node. Ids whose
     * panel is null, or that are not listed, go to the superclass.
     */
    @Override
    protected void showSummaryEngagementPage(AppDefinition app, String pageId) {
        if ("Assistant".equals(pageId) && (mAssistantPanel != null)) {
            showPage(app, "Assistant", getString("Assistant"));
            mAssistantPanel.update(getCurrentApp());
            selectNodeInTree(app, EngagementAssistantNode.class);
        } else if ("Notifications".equals(pageId)) {
            // Under isSab() the notifications page title is the verse-of-the-day wording.
            String title = getSettings().isSab()
                    ? getString("Notifications_Verse_Of_The_Day")
                    : getString("Notifications");
            showPage(app, "Notifications", title);
            mNotificationsPanel.update(getCurrentApp());
            selectNodeInTree(app, NotificationsNode.class);
        } else if ("Plans".equals(pageId)) {
            showPage(app, "Plans", getString("Node_Engagement_Plans"));
            mPlansPanel.update(getCurrentApp());
            selectNodeInTree(app, EngagementPlansNode.class);
        } else if ("Resource_Collections".equals(pageId) && (mResourceCollectionsPanel != null)) {
            showResourceCollectionsPage((AppLibrary)app);
            selectNodeInTree(app, ResourceCollectionsNode.class);
        } else if ("Text_On_Image".equals(pageId) && (mTextOnImagePanel != null)) {
            showPage(app, "Text_On_Image", getString("Text_On_Image"));
            mTextOnImagePanel.update(getCurrentApp());
            mTextOnImagePanel.setGoToPageListener(this);
            selectNodeInTree(app, TextOnImageNode.class);
        } else {
            super.showSummaryEngagementPage(app, pageId);
        }
    }

    private void showStyles(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Styles");
        mStylesPanel.update(getCurrentApp());
    }

    private void showTabTypes(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Tab_Types");
        mTabTypesPanel.update(getCurrentApp());
    }

    private void showAppearanceFormatting(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Appearance_Formatting");
        mStylingFormattingPanel.update(getCurrentApp());
    }

    private void showTextOnImage(AppBuilderTreeNode treeNode) {
        showPage(treeNode, "Text_On_Image");
        mTextOnImagePanel.update(getCurrentApp());
        mTextOnImagePanel.setGoToPageListener(this);
    }

    /**
     * Runs only if the superclass did not already move. The warning codes are checked in the order
     * written and the first match wins, so a build with both 200 and 92 opens the first
     * collection, not the fonts page.
     */
    @Override
    protected boolean moveToPageOnBuildWarning(AppDefinition app, BuildWarnings warnings)
    {
        boolean moved = super.moveToPageOnBuildWarning(app, warnings);
        if (!moved) {
            AppLibrary library = (AppLibrary)app;
            if (warnings.hasWarning(200)) {
                // Move to the first book collection
                BookCollection bc = library.getFirstBookCollection();
                showBookCollection(bc, app, null);
                selectNode(getBookCollectionNode(bc));
                moved = true;
            } else if (warnings.hasWarning(208)) {
                String warningMsg = warnings.getWarningMessage(208);
                findAndMoveToBookCollection(app, warningMsg, "Book_Collection");
                moved = true;
            }
            else if (warnings.hasWarning(201) ||
                    warnings.hasWarning(203)) {
                // 201 and 203 share a branch. The collection number comes from the 201 message, or
                // from the 203 message when that one is blank.
                String warningMsg = warnings.getWarningMessage(201);
                if (StringUtils.isBlank(warningMsg)) {
                    warningMsg = warnings.getWarningMessage(203);
                }
                findAndMoveToBookCollection(app, warningMsg, "Book_Collection");
                moved = true;
            }
            else if (warnings.hasWarning(202)) {
                String warningMsg = warnings.getWarningMessage(202);
                findAndMoveToBookCollection(app, warningMsg, "Book_Collection_Details");
                moved = true;
            }
            else if (warnings.hasWarning(92)) {
                // Move to fonts page
                showFontsPage(app, "Fonts_Font_Handling");
                selectNodeInTree(app, FontsNode.class);
                moved = true;
            }
            else if (warnings.hasWarning(74) ||
                    warnings.hasWarning(75) ||
                    warnings.hasWarning(79)) {
                // Move to keyboards page
                showKeyboardsPage(app, "Keyboards");
                selectNodeInTree(app, KeyboardsNode.class);
                moved = true;
            }
            else if (warnings.hasWarning(76) ||
                    warnings.hasWarning(77) ||
                    warnings.hasWarning(83) ||
                    warnings.hasWarning(78)) {
                // Move to lexical models page
                showKeyboardsPage(app, "Lexical_Models");
                selectNodeInTree(app, KeyboardsNode.class);
                moved = true;
            }
            else if (warnings.hasWarning(206) ||
                    warnings.hasWarning(207)) {
                // Move to the audio page
                showAudioPage(app);
                selectNodeInTree(app, AudioNode.class);
                moved = true;
            }
            else if (warnings.hasWarning(209))
            {
                // Warning 209 counts as handled only if a story book with a missing image is found
                // and has a tree node; otherwise moved stays false.
                Book book = CommonReaderFileManager.findFirstStoryBookWithMissingImage(library);
                AppBuilderTreeNode treeNode = (book != null) ? getBookNode(book) : null;
                if (treeNode != null)
                {
                    showBook((BookNode)treeNode.getUserObject());
                    selectNode(treeNode);
                    mBookPanel.moveToTabWithTitle(getString("Book_Tab_Story_Pages"));
                    moved = true;
                }
            }
            else if (warnings.hasWarning(210)) {
                showAssistantPage(app, "Assistant_Tab_Assistant_Tasks");
                selectNodeInTree(app, EngagementAssistantNode.class);
                moved = true;
            }
            else if (warnings.hasWarning(211)) {
                showAssistantPage(app, "Assistant_Tab_AI_Provider");
                selectNodeInTree(app, EngagementAssistantNode.class);
                moved = true;
            }
            else if (warnings.hasWarning(212)) {
                showAssistantPage(app, "Assistant_Tab_AI_Provider");
                selectNodeInTree(app, EngagementAssistantNode.class);
                moved = true;
            }
            else if (warnings.hasWarning(213)) {
                // Reuses the summary-engagement routing to open the plans page and select its
                // node.
                showSummaryEngagementPage(app, "Plans");
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Reads the first digits of the warning message as a 1-based collection number. For example,
     * "3" with three collections gives index 2. With two collections, a number above the count
     * falls back to index 0. A blank message also uses the first collection.
     */
    private void findAndMoveToBookCollection(AppDefinition app, String warningMsg, String tabTitleId) {
        AppLibrary library = (AppLibrary)app;
        int bcIndex = 0;
        if (StringUtils.isNotBlank(warningMsg)) {
            bcIndex = StringUtils.getFirstDigitsAsInt(warningMsg);
            if (bcIndex > library.getBookCollections().size()) {
                // Number is not a valid collection number, use the first collection
                bcIndex = 0;
            } else {
                bcIndex--;
            }
        }
        BookCollection bc = library.getBookCollections().get(bcIndex);
        showBookCollection(bc, app, tabTitleId);
        selectNode(getBookCollectionNode(bc));
    }

    private AppLibrary getCurrentAppLibrary() {
        return mCore.getCurrentAppLibrary();
    }

    /**
     * Breadth-first search from the tree root that matches by identity (==), so an equal but
     * distinct book object is not found. Returns null when no node holds the book.
     */
    private AppBuilderTreeNode getBookNode(Book book) {
        AppBuilderTreeNode result = null;
        @SuppressWarnings("rawtypes")
        Enumeration e = getTreeRoot().breadthFirstEnumeration();
        while (e.hasMoreElements() && result == null) {
            AppBuilderTreeNode node = (AppBuilderTreeNode)e.nextElement();
            if (node.getUserObject() instanceof BookNode) {
                BookNode bn = (BookNode)node.getUserObject();
                if (bn.getBook() == book) {
                    result = node;
                }
            }
        }
        return result;
    }

    /**
     * Same identity search for the collection's node. It covers every app in the tree, not just
     * the current one.
     */
    private AppBuilderTreeNode getBookCollectionNode(BookCollection bc) {
        AppBuilderTreeNode result = null;
        @SuppressWarnings("rawtypes")
        Enumeration e = getTreeRoot().breadthFirstEnumeration();
        while (e.hasMoreElements() && result == null) {
            AppBuilderTreeNode node = (AppBuilderTreeNode)e.nextElement();
            if (node.getUserObject() instanceof BookCollectionNode) {
                BookCollectionNode bn = (BookCollectionNode)node.getUserObject();
                if (bn.getBookCollection() == bc) {
                    result = node;
                }
            }
        }
        return result;
    }

    /**
     * Finds the Books grouping node of a library; it exists only under isSab().
     */
    private AppBuilderTreeNode getBooksNode(AppLibrary library) {
        AppBuilderTreeNode result = null;
        @SuppressWarnings("rawtypes")
        Enumeration e = getTreeRoot().breadthFirstEnumeration();
        while (e.hasMoreElements() && result == null) {
            AppBuilderTreeNode node = (AppBuilderTreeNode)e.nextElement();
            if (node.getUserObject() instanceof BooksNode) {
                BooksNode bn = (BooksNode)node.getUserObject();
                if (bn.getLibrary() == library) {
                    result = node;
                }
            }
        }
        return result;
    }

    /**
     * Inserts the node at the book's index in the collection, so the tree order matches the list.
     * nodesWereInserted is needed because inserting directly on the node sends no model event.
     */
    @Override
    public void onBookAdded(Book book, BookCollection bc) {
        AppBuilderTreeNode node = getBookCollectionNode(bc);
        if (node != null) {
            int index = bc.getBooks().indexOf(book);
            node.insert(new AppBuilderTreeNode(new BookNode(getCurrentApp(), book, bc)), index);
            int[] indices = new int[1];
            indices[0] = index;
            getTreeModel().nodesWereInserted(node, indices);
            updateNodeVisibility(getCurrentApp());
        }
        mBookPanel.onBooksOrAudioChanged();
    }

    /**
     * The removal helpers already refresh visibility when the parent collection is found; the call
     * here runs after either branch in every case.
     */
    @Override
    public void onBookDeleted(Book book) {
        AppBuilderTreeNode node = getBookNode(book);
        if (node != null) {
            if (book.isBookTab()) {
                removeBookTabFromAppAndTree(node, book);
            } else {
                removeBookFromAppAndTree(node, book);
            }
            updateNodeVisibility(getCurrentApp());
        }
        mBookPanel.onBooksOrAudioChanged();
    }

    /**
     * Removes the node and re-adds it at the book's new list index. Tab children are not rebuilt
     * by onBookAdded.
     */
    @Override
    public void onBookReordered(Book book, BookCollection bc) {
        AppBuilderTreeNode bookNode = getBookNode(book);
        if (bookNode != null) {
            getTreeModel().removeNodeFromParent(bookNode);
            onBookAdded(book, bc);
        }
    }

    /**
     * Inserts the tab under its main book at the tab's position in that book's tab list. A main
     * book missing from the tree gets no node, but the book panel is still told of the change.
     */
    @Override
    public void onBookTabAdded(BookCollection bc, Book mainBook, Book bookTab) {
        AppBuilderTreeNode node = getBookNode(mainBook);
        if (node != null) {
            int index = bc.getBookTabs(mainBook).indexOf(bookTab);
            node.insert(new AppBuilderTreeNode(new BookNode(getCurrentApp(), bookTab, bc)), index);
            int[] indices = new int[1];
            indices[0] = index;
            getTreeModel().nodesWereInserted(node, indices);
        }
        mBookPanel.onBooksOrAudioChanged();
    }

    @Override
    public void onBookSelected(Book book) {
        selectBook(book);
    }

    private void selectBook(Book book) {
        AppBuilderTreeNode node = getBookNode(book);
        if (node != null) {
            selectNode(node);
        }
    }

    private void selectBookCollection(BookCollection bc) {
        AppBuilderTreeNode node = getBookCollectionNode(bc);
        if (node != null) {
            selectNode(node);
        }
    }

    /**
     * Recomputes the collection's display font, since a new name may need different glyphs, and
     * repaints the node. The title changes only while the book page is visible.
     */
    @Override
    public void onBookNameEdited(Book book) {
        AppBuilderTreeNode node = getBookNode(book);
        if (node != null) {
            BookNode bookNode = (BookNode)node.getUserObject();
            updateBookCollectionFont(bookNode.getBookCollection());
            getTreeModel().nodeChanged(node);
            if (mBookPanel.isVisible()) {
                updateTitle(book.getName());
            }
        }
    }

    /**
     * Rebuilds all book nodes from the collection's list and reloads the node before adding them
     * back. Every child index is then reported as inserted, and the node is fully expanded.
     */
    @Override
    public void onBookCollectionBooksChanged(AppLibrary library, BookCollection bc) {
        AppBuilderTreeNode bcNode = getBookCollectionNode(bc);
        if (bcNode != null) {
            int count = bcNode.getChildCount();
            if (count > 0) {
                bcNode.removeAllChildren();
                getTreeModel().reload(bcNode);
            }
            addBooksToBookCollectionNode(library, bc, bcNode);
            updateNodeVisibility(library);
            // One index for each main book. For example, three books give {0, 1, 2}.
            int[] indices = new int[bc.getBooks().size()];
            for (int i = 0; i < bc.getBooks().size(); i++) {
                indices[i] = i;
            }
            getTreeModel().nodesWereInserted(bcNode, indices);
            expandNodeCompletely(bcNode);
        }
        mBookPanel.onBooksOrAudioChanged();
    }

    @Override
    public void onBookCollectionSelected(BookCollection bc) {
        selectBookCollection(bc);
    }

    /**
     * The page title is taken from the node's text, so it matches the renamed label in the tree.
     */
    @Override
    public void onBookCollectionNameEdited(BookCollection bc) {
        AppBuilderTreeNode bcNode = getBookCollectionNode(bc);
        if (bcNode != null) {
            getTreeModel().nodeChanged(bcNode);
            updateTitle(bcNode.toString());
        }
    }

    /**
     * A collection id change is saved right away through the core.
     */
    @Override
    public void onBookCollectionIdChanged(AppLibrary library, BookCollection bc) {
        mCore.saveApp(library);
    }

    /**
     * Inserts the new collection node at the collection's index in the library, with its books,
     * under the Books node. Outside isSab() there is no Books node, so only the book panel is
     * notified.
     */
    @Override
    public void onBookCollectionAdded(AppLibrary library, BookCollection bc) {
        AppBuilderTreeNode node = getBooksNode(library);
        if (node != null) {
            int index = library.getBookCollections().indexOf(bc);
            AppBuilderTreeNode bcNode = new AppBuilderTreeNode(new BookCollectionNode(getCurrentApp(), bc, getSettings()));
            node.insert(bcNode, index);
            addBooksToBookCollectionNode(library, bc, bcNode);
            int[] indices = new int[1];
            indices[0] = index;
            getTreeModel().nodesWereInserted(node, indices);
        }
        mBookPanel.onBooksOrAudioChanged();
    }

    /**
     * Like book reordering, this removes the node and re-inserts it at the new index, rebuilding
     * its book children.
     */
    @Override
    public void onBookCollectionReordered(AppLibrary library, BookCollection bc) {
        AppBuilderTreeNode bcNode = getBookCollectionNode(bc);
        if (bcNode != null) {
            getTreeModel().removeNodeFromParent(bcNode);
            onBookCollectionAdded(library, bc);
        }
    }

    /**
     * Removes the node and marks each book's file in the current app's data folder for deletion.
     */
    @Override
    public void onBookCollectionDeleted(AppLibrary library, BookCollection bc) {
        AppBuilderTreeNode bcNode = getBookCollectionNode(bc);
        if (bcNode != null) {
            getTreeModel().removeNodeFromParent(bcNode);
        }
        for (Book book : bc.getBooks()) {
            String filename = CommonReaderFileManager.getFullBookFilename(bc, book,
                    getCurrentApp().getDataDir());
            FileManager.markFileForDeletion(filename);
        }
        mBookPanel.onBooksOrAudioChanged();
    }

    /**
     * Re-attaches this frame as listener before watching, so timing files that arrive are reported
     * to onTimingFileAdded.
     */
    @Override
    public void onWatchForTimingFiles(AppLibrary library, BookCollection bc, Book book, SyncTasks tasks) {
        mBookCollectionPanel.setBookChangeListener(this);
        mBookCollectionPanel.watchForTimingFiles(library, bc, book, tasks);
    }

    /**
     * The cast holds because initPanelPages assigns an AudioPanel to mAudioPanel.
     */
    private AudioPanel getAudioPanel() {
        return (AudioPanel)mAudioPanel;
    }

    /**
     * Both the book panel and the audio panel show timing data, so each one receives the new file.
     */
    @Override
    public void onTimingFileAdded(Book book, AudioInfo info) {
        mBookPanel.updateTimingFile(book, info);
        getAudioPanel().updateTimingFile(book, info);
        mBookPanel.onBooksOrAudioChanged();
    }

    /**
     * Chapters of audio-only books are recomputed before the story page tab is refreshed, because
     * that tab depends on them.
     */
    @Override
    public void onAudioFilesChanged(AppLibrary library, Book book) {
        BookManager.updateChaptersForAudioOnlyBooks(library, book);
        mBookPanel.updateStoryPageTab();
        mBookPanel.onBooksOrAudioChanged();
    }

    /**
     * Re-registers the display font before refreshing the fonts page, so the tree shows book names
     * in the new font.
     */
    @Override
    public void onFontChanged(AppDefinition app) {
        refreshDisplayFonts(app);
        mFontsPanel.updateOnFontChange(app);
    }

    /**
     * A keyboard change can affect the font and collection pages, so both are refreshed for the
     * app.
     */
    @Override
    public void onKeyboardChanged(AppDefinition app) {
        mFontsPanel.updateOnKeyboardChange(app);
        mBookCollectionPanel.update(app);
    }

    /**
     * Clears every book in every collection so each one reloads and picks up the edited changes.
     */
    @Override
    public void onChangesEdited(AppDefinition app) {
        AppLibrary library = (AppLibrary)app;
        for (BookCollection bc : library.getBookCollections()) {
            for (Book book : bc.getBooks()) {
                // Make the book reload with the edited changes
                book.clearForReload();
            }
        }
    }

    @Override
    public void onLaunchSyncAudioWizard(AppLibrary library, BookCollection bc, Book book) {
        onLaunchSyncAudioWizard(library, bc, book, null);
    }

    /**
     * A null book starts the collection-wide wizard on the collection panel; otherwise the book
     * panel runs it for that one book. The listeners are attached to the chosen panel first.
     */
    @Override
    public void onLaunchSyncAudioWizard(AppLibrary library, BookCollection bc, Book book, List<AudioInfo> audioList) {
        if (book != null) {
            mBookPanel.setAppDefinition(library);
            mBookPanel.setBookChangeListener(this);
            mBookPanel.setAppNeedsLoadingListener(this);
            mBookPanel.launchSyncAudioWizard(library, bc, book, audioList);
        } else {
            mBookCollectionPanel.setAppDefinition(library);
            mBookCollectionPanel.setBookChangeListener(this);
            mBookCollectionPanel.setAppNeedsLoadingListener(this);
            mBookCollectionPanel.launchSyncAudioWizard(library, bc, null, audioList);
        }
    }

    /**
     * Loads every book in the library through a new book manager.
     */
    @Override
    public void onAppNeedsLoading(AppDefinition app) {
        AppLibrary library = (AppLibrary)app;
        BookManager bm = new BookManager(library, getSettings());
        bm.loadAllBooksInLibrary();
    }

    /**
     * Shows the audio page for the library and selects its audio node.
     */
    @Override
    public void onGotoFileSourcePage(AppLibrary library) {
        showAudioPage(library);
        AppBuilderTreeNode node = getAudioNode(library);
        selectNode(node);
    }

    /**
     * Opens the fonts page at the font-files tab and selects the fonts node.
     */
    @Override
    public void onGoToFontFilesPage(AppDefinition app) {
        showFontsPage(app, "Fonts_Font_Files");
        AppBuilderTreeNode node = getFontsNode(app);
        selectNode(node);
    }

    /**
     * Opens the collection page at its sharing tab and selects the collection's node.
     */
    @Override
    public void onGoToBookCollectionSharingPage(AppDefinition app, BookCollection bc) {
        showBookCollection(bc, app, "Book_Collection_Sharing");
        AppBuilderTreeNode node = getBookCollectionNode(bc);
        selectNode(node);
    }

    /**
     * Shows the resources page for the library and selects its node.
     */
    @Override
    public void onGoToResourcesPage(AppLibrary library) {
        showResourceCollectionsPage(library);
        AppBuilderTreeNode node = getResourceCollectionsNode(library);
        selectNode(node);
    }

    protected AppBuilderTreeNode getResourceCollectionsNode(AppDefinition app) {
        return getNode(app, ResourceCollectionsNode.class);
    }

    @Override
    public void onGoToContentsMenuPage(AppDefinition app) {
        showContentsMenuPage(app);
    }

    protected AppBuilderTreeNode getContentsNode(AppDefinition app) {
        return getNode(app, ContentsNode.class);
    }

    /**
     * Before the finder lists items, the collection and book pages are filled with the first
     * collection and first book if they are empty. Full view is forced so that every field is
     * listed.
     */
    @Override
    protected void doBeforeBuildingListOfFinderItems()
    {
        AppLibrary library = getCurrentAppLibrary();

        // Make sure the book collection and book panels have something to show
        // before the finder lists their items
        if (!mBookCollectionPanel.hasBookCollection()) {
            BookCollection bc = library.getFirstBookCollection();
            mBookCollectionPanel.setBookCollection(bc);
            mBookCollectionPanel.update(library);
        }
        if (!mBookPanel.hasBook()) {
            Book book = library.getFirstBook();
            mBookPanel.setBook(book);
            mBookPanel.update(library);
        }
        setSimpleViewOnBookAndAudioPanels(false);
    }

    /**
     * The Book and Book_Collection ids map to the node for whatever the panel currently holds.
     * Other ids, or an empty panel, fall back to the superclass's lookup.
     */
    @Override
    protected AppBuilderTreeNode getNodeForFinderPageId(String pageId) {
        AppBuilderTreeNode node = null;
        // Handle nodes that need additional book collection info
        if ("Book".equals(pageId) && mBookPanel.hasBook()) {
            node = getBookNode(mBookPanel.getBook());
        } else if ("Book_Collection".equals(pageId) && mBookCollectionPanel.hasBookCollection()) {
            node = getBookCollectionNode(mBookCollectionPanel.getBookCollection());
        }
        return (node != null) ? node : super.getNodeForFinderPageId(pageId);
    }
}

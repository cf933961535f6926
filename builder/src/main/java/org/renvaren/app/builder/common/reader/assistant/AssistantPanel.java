/*
 * Builds a Swing settings panel for the library's AI assistant, with tabs for features, tasks,
 * task settings, chat settings, AI provider and role, plus optional phone-preview viewer tabs.
 * Edits to fields reach save() through document and action listeners, and save() copies every
 * field into the library's Assistant model; update() does the reverse. While update() runs, the
 * shared mPauseListeners flag is set so that filling the fields does not write back half-loaded
 * values. The viewer tabs write HTML pages into the build output's "plans" folder and load them.
 * Clicks in those pages come back as element IDs that start AI requests through a manager picked
 * from the first enabled provider. Streamed reply chunks are stored in per-conversation histories
 * and pushed into the viewer as JavaScript on the JavaFX thread.
 */
package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.components.TabTypeComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneAssistantHtml;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.gloo.GlooManager;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Implements ViewerPanelListener so that the tasks viewer can call back into this panel to write
 * its HTML and to report link clicks; the chat viewer gets its own anonymous listener instead.
 */
public class AssistantPanel extends BaseCommonReaderPanel implements ViewerPanel.ViewerPanelListener {

    private TabTypeComboBox cbxTabType;
    private JTextField txtHeading;
    private JTextArea txtFooter;
    private JTextArea txtChatFooter;
    // fields used in Role tab
    private JTextArea txtRole;
    private JCheckBox chkEnabled;
    private JCheckBox chkChatEnabled;
    private JCheckBox chkFooterEnabled;
    private JCheckBox chkChatFooterEnabled;
    // fields used in Role tab
    private JCheckBox chkDefaultRole;
    // Main tabs
    private final JTabbedPane mTabs;
    private final JPanel mFeaturesTab;
    private final JPanel mTasksTab;
    private final JPanel mTaskSettingsTab;
    private final JPanel mChatTab;
    private final JPanel mRoleTab;
    private final JPanel mProviderTab;
    /**
     * Both viewer tabs stay null when the settings disable the viewer, and every viewer-related
     * method checks for that before using them.
     */
    private JPanel mTasksViewerTab;
    private JPanel mChatViewerTab;
    // Viewers
    private ViewerPanel mViewer;
    private ViewerPanel mChatViewer;
    /**
     * Viewer that receives standalone-chat output; it is set by whichever viewer reported the last
     * chat link, and falls back to mChatViewer when unset.
     */
    private ViewerPanel mChatResponseViewer;
    private PhonePreviewNavigation mPreviewNavigation;
    private PhonePreviewPanel mTasksPreview;
    private PhonePreviewPanel mChatPreview;
    /**
     * Cached manager, rebuilt by getAIManager when the first enabled provider changes; other
     * methods read it directly only to stop threads or clear history.
     */
    private AIManager mAIManager;
    private JComboBox<String> cbxViewerBook;
    private JComboBox<String> cbxViewerChapter;
    private JComboBox<String> cbxViewerLanguage;
    private JComboBox<String> cbxChatViewerLanguage;
    private AssistantProviderTablePane mProviderTablePane;
    /**
     * True while the tasks viewer shows a chat page rather than the task list or a task response;
     * it decides whether a new question is appended to the open page or loads a fresh chat page.
     */
    private boolean mChatVisible = false;
    private JPanel mTaskChatSettingsPanel;
    private JCheckBox chkAddChatToTasks;
    private JCheckBox chkTaskFollowUpChat;
    private JTextField txtChatStandaloneTitle;
    private JTextField txtChatStandaloneMessage;
    private JTextField txtChatHint;
    private JTextField txtChatTaskTitle;
    private NavigationListener mNavigationListener;
    /**
     * Cap passed to the manager each time a streamed reply is finalized, for both the task chat
     * and the standalone chat.
     */
    private static final int MAX_CHAT_MESSAGES = 20;
    /**
     * The two conversation IDs keep the task chat and the standalone chat as separate histories
     * inside the same manager, so clearing one leaves the other intact.
     */
    private static final String TASK_CHAT_CONVERSATION_ID = "assistant-task-chat";
    private static final String STANDALONE_CHAT_CONVERSATION_ID = "assistant-chat";
    /**
     * No prefix here begins with another, so getPreviewHtmlFilename can delete old files of one
     * preview kind without touching the files of the other kinds.
     */
    private static final String TASKS_PREVIEW_PREFIX = "assistant-preview-";
    private static final String TASK_PREVIEW_PREFIX = "assistant-task-preview-";
    private static final String CHAT_PREVIEW_PREFIX = "assistant-chat-preview-";
    private static final String STANDALONE_CHAT_PREVIEW_PREFIX = "assistant-standalone-chat-preview-";
    private static final String CONTENTS_CHAT_PREVIEW_PREFIX = "assistant-contents-chat-preview-";
    private AssistantTaskTablePane mTaskTablePane;

    /**
     * Builds every tab panel up front and keeps them in fields; updateVisibleTabs later decides
     * which of them are attached to the tabbed pane.
     */
    public AssistantPanel(CommonReaderSettings settings) {
        super(settings);
        // prepare to use BorderLayout
        setLayout(new BorderLayout());
        // create tabbed pane
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(new EmptyBorder(3,0,0,0));
        // Assistant Features tab
        mFeaturesTab = buildAssistantFeaturesTab();
        tabbedPane.addTab(getString("Assistant_Tab_Options"), mFeaturesTab);
        // Task settings tab
        mTasksTab = buildAssistantTasksTab();
        // The features tab must be built first, because building the task settings tab reads
        // chkChatEnabled to set the initial visibility of the task chat panel.
        mTaskSettingsTab = buildAssistantTaskSettingsTab();
        mChatTab = buildAssistantChatSettingsTab();
        mRoleTab = buildAssistantRoleTab();
        // Build tab for AI providers
        mProviderTab = buildAIProviderTab();
        // Build tabs for viewers
        if (settings.isViewerEnabled()) {
            // The viewer tabs are built only when the settings enable the viewer, leaving mViewer,
            // mChatViewer and their preview panels null otherwise.
            mTasksViewerTab = buildTasksViewerTab();
            mChatViewerTab = buildChatViewerTab();
        }
        // mTabs is assigned only after all build methods have run, so updateVisibleTabs, which
        // returns early on a null mTabs, is harmless if reached during building.
        mTabs = tabbedPane;
        mTabs.addChangeListener(e -> initSelectedViewerTab());
        // Both feature checkboxes start unselected, so this first rebuild leaves only the features
        // tab; it replaces the tab added above under the options title.
        updateVisibleTabs();
        // add tabbed pane
        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Delegates to the base class helper on this panel's tabbed pane and reports true when a
     * matching tab was found.
     */
    @Override
    public boolean moveToTabWithTitle(String tabTitleOrId) {
        return moveToTabWithTitle(mTabs, tabTitleOrId) != null;
    }

    /**
     * Receives the contents-menu and bottom-navigation requests from the link labels on the chat
     * settings tab; with no listener set, those links do nothing.
     */
    public void setNavigationListener(NavigationListener listener) {
        mNavigationListener = listener;
    }

    /**
     * Rebuilds the tab set from the two feature checkboxes: the tasks tabs need tasks enabled, the
     * chat tab needs chat enabled, and the provider and role tabs need either one.
     */
    private void updateVisibleTabs() {
        if (mTabs == null) {
            return;
        }

        // The selection is captured before removeAll, because removing the tabs loses it.
        Component selected = mTabs.getSelectedComponent();
        boolean showTasks = chkEnabled != null && chkEnabled.isSelected();
        boolean showChat = chkChatEnabled != null && chkChatEnabled.isSelected();
        boolean showShared = showTasks || showChat;

        // Removing and re-adding tabs can change the selected tab, which fires the change listener
        // that initializes a viewer tab.
        mTabs.removeAll();

        addTab(getString("Assistant_Tab_Assistant_Features"), mFeaturesTab);
        if (showTasks) {
            addTab(getString("Assistant_Tab_Assistant_Tasks"), mTasksTab);
            addTab(getString("Assistant_Tab_Tasks_Settings"), mTaskSettingsTab);
        }
        if (showChat) {
            addTab(getString("Assistant_Tab_Assistant_Chat"), mChatTab);
        }
        // Tasks and chat both use the provider and role settings, so these tabs appear if either
        // feature is on.
        if (showShared) {
            addTab(getString("Assistant_Tab_AI_Provider"), mProviderTab);
            addTab(getString("Assistant_Tab_Role"), mRoleTab);
        }
        // A viewer tab appears only for an enabled feature and only if it was built, so with the
        // viewer disabled these stay hidden.
        if (showTasks && mTasksViewerTab != null) {
            addPreviewTab(mTabs, getString("Assistant_Tab_Tasks_Viewer"), mTasksViewerTab);
        }
        if (showChat && mChatViewerTab != null) {
            addPreviewTab(mTabs, getString("Assistant_Tab_Chat_Viewer"), mChatViewerTab);
        }

        // Keeps the user on the same tab across a rebuild; if that tab was just hidden, for
        // example by unticking tasks while on the tasks tab, the features tab is selected instead.
        if (isTabVisible(selected)) {
            mTabs.setSelectedComponent(selected);
        } else {
            mTabs.setSelectedComponent(mFeaturesTab);
        }
    }

    /**
     * Skips null panels so that a tab whose panel was never built cannot be added.
     */
    private void addTab(String title, JPanel panel) {
        if (panel != null) {
            mTabs.addTab(title, panel);
        }
    }

    /**
     * Compares by identity with each tab's component, so it tells whether that exact panel is
     * still attached after a rebuild.
     */
    private boolean isTabVisible(Component component) {
        boolean result = false;
        if (component != null) {
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                if (mTabs.getComponentAt(i) == component) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The two checkboxes on this tab switch the tasks and chat features on and off, and they drive
     * both the model and which other tabs are shown.
     */
    private JPanel buildAssistantFeaturesTab() {
        JPanel panel = new JPanel();
        // construct panel to hold fields for writing
        FormLayout layout = new FormLayout("6dlu, 12dlu, 20dlu, 10dlu:grow, 12dlu",
                // 1   2     3   4     5   6     7   8     9   10    11  12
                "12dlu, pref, 6dlu, pref, 8dlu, 15dlu, 1dlu, pref, 14dlu, 15dlu, 1dlu, pref");
        panel.setLayout(layout);
        // Toggling a feature must save first and then rebuild the tabs, because updateVisibleTabs
        // reads the checkboxes and save() also refreshes which controls are enabled.
        ActionListener al = e -> saveAndUpdateVisibleTabs();
        JLabel lbl = buildMultiLineLabel(getString("Assistant_Features_Info_1"));
        panel.add(lbl, "2, 2, 3, 1");
        lbl = buildMultiLineLabel(getString("Assistant_Features_Info_2"));
        panel.add(lbl, "2, 4, 3, 1");
        chkEnabled = new JCheckBox(getString("Assistant_Tasks_Enabled"), false);
        chkEnabled.setFont(chkEnabled.getFont().deriveFont(java.awt.Font.BOLD));
        chkEnabled.setName("useAssistantCheckBox");
        panel.add(chkEnabled, "3, 6, 2, 1");
        chkEnabled.addActionListener(al);
        lbl = buildMultiLineLabel(getString("Assistant_Tasks_Enabled_Info"));
        panel.add(lbl, "4, 8, 1, 1");
        chkChatEnabled = new JCheckBox(getString("Assistant_Chat_Enabled"), false);
        chkChatEnabled.setFont(chkChatEnabled.getFont().deriveFont(java.awt.Font.BOLD));
        panel.add(chkChatEnabled, "3, 10, 2, 1");
        chkChatEnabled.addActionListener(al);
        lbl = buildMultiLineLabel(getString("Assistant_Chat_Enabled_Info"));
        panel.add(lbl, "4, 12, 1, 1");
        return panel;
    }

    /**
     * The top part holds the heading field and the add buttons; the task table pane fills the rest
     * and is refreshed from the model in update().
     */
    private JPanel buildAssistantTasksTab() {
        JPanel panel = new JPanel();
        // get BorderLayout for main panel
        panel.setLayout(new BorderLayout());
        JPanel topPanel = new JPanel(new BorderLayout());
        // construct panel for top part to hold heading info
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
                "12dlu, pref, 8dlu, pref, 4dlu, 15dlu");
        infoPanel.setLayout(layout);
        // Every keystroke in the heading field calls save(), unless listeners are paused.
        DocumentListener dl = createDocumentListener();
        JLabel lblInfo = buildMultiLineLabel(getString("Assistant_Info"));
        infoPanel.add(lblInfo, "2, 2, 6, 1");
        JLabel lbl = buildMultiLineLabel(getString("Assistant_Heading_Info"));
        infoPanel.add(lbl, "2, 4, 6, 1");
        txtHeading = new JTextField();
        infoPanel.add(txtHeading, "3, 6, 3, 1");
        txtHeading.getDocument().addDocumentListener(dl);
        JButton btnHeadingTranslations = new JButton(getString("Button_Translations"));
        infoPanel.add(btnHeadingTranslations, "7, 6, 1, 1");
        btnHeadingTranslations.addActionListener(e -> showHeadingTranslations());
        topPanel.add(infoPanel, BorderLayout.CENTER);
        JPanel buttonsPanel = buildButtonPanel();
        JButton btnAdd = new JButton();
        btnAdd.setName("addTaskButton");
        btnAdd.setText(getString("Assistant_Add_Task_Button"));
        btnAdd.addActionListener(e -> addTask());
        buttonsPanel.add(btnAdd);
        JButton btnAddFromGallery = new JButton();
        btnAddFromGallery.setName("addTaskFromGalleryButton");
        btnAddFromGallery.setText(getString("Assistant_Add_Task_From_Gallery_Button"));
        btnAddFromGallery.addActionListener(e -> addTaskFromGallery());
        buttonsPanel.add(btnAddFromGallery);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        panel.add(topPanel, BorderLayout.PAGE_START);

        // Task table pane
        mTaskTablePane = new AssistantTaskTablePane(getSettings());
        // The table pane gets its app definition and assistant later, in update(), so it stays
        // empty until the first update() call.
        panel.add(mTaskTablePane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Lays out three sections: links to where the standalone chat can be placed, the chat
     * interface texts with their translation buttons, and the chat footer.
     */
    private JPanel buildAssistantChatSettingsTab() {
        JPanel panel = new JPanel();
        // construct panel to hold fields for writing
        FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
                "12dlu, 12dlu, 1dlu, pref, 4dlu, pref, 4dlu, pref, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu, 4dlu, 15dlu, 4dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu");
        panel.setLayout(layout);
        DocumentListener dl = createDocumentListener();
        // Checkboxes on this tab save immediately; text fields save through the shared document
        // listener.
        ActionListener al = e -> save();
        JLabel lbl = buildBoldLabel(getString("Assistant_Chat_Standalone"));
        panel.add(lbl, "2, 2, 6, 1");
        lbl = buildMultiLineLabel(getString("Assistant_Chat_Standalone_Info"));
        panel.add(lbl, "2, 4, 6, 1");
        // These links go nowhere unless a NavigationListener is set and a library is loaded.
        LinkLabel lblContentsMenuLink = new LinkLabel("•  "+getString("Assistant_Chat_Standalone_Contents_Menu_Link"));
        lblContentsMenuLink.setListener(link -> showContentsMenuPage());
        panel.add(lblContentsMenuLink, "3, 6, 5, 1");
        LinkLabel lblBottomNavigationLink = new LinkLabel("•  "+getString("Assistant_Chat_Standalone_Bottom_Navigation_Link"));
        lblBottomNavigationLink.setListener(link -> showBottomNavigationPage());
        panel.add(lblBottomNavigationLink, "3, 8, 5, 1");

        lbl = buildBoldLabel(getString("Assistant_Chat_Interface"));
        panel.add(lbl, "2, 10, 6, 1");
        lbl = buildMultiLineLabel(getString("Assistant_Chat_Interface_Info"));
        panel.add(lbl, "2, 12, 6, 1");
        lbl = buildLabel(getString("Assistant_Chat_Standalone_App_Bar_Title"));
        panel.add(lbl, "3, 14, 1, 1");
        txtChatStandaloneTitle = new JTextField();
        panel.add(txtChatStandaloneTitle, "4, 14, 2, 1");
        txtChatStandaloneTitle.getDocument().addDocumentListener(dl);
        JButton btnChatStandaloneTitleTranslations = new JButton(getString("Button_Translations"));
        panel.add(btnChatStandaloneTitleTranslations, "7, 14, 1, 1");
        btnChatStandaloneTitleTranslations.addActionListener(e -> showChatStandaloneTitleTranslations());
        lbl = buildLabel(getString("Assistant_Chat_Standalone_Heading"));
        panel.add(lbl, "3, 16, 1, 1");
        txtChatStandaloneMessage = new JTextField();
        panel.add(txtChatStandaloneMessage, "4, 16, 2, 1");
        txtChatStandaloneMessage.getDocument().addDocumentListener(dl);
        JButton btnChatStandaloneHeadingTranslations = new JButton(getString("Button_Translations"));
        panel.add(btnChatStandaloneHeadingTranslations, "7, 16, 1, 1");
        btnChatStandaloneHeadingTranslations.addActionListener(e -> showChatStandaloneHeadingTranslations());
        lbl = buildLabel(getString("Assistant_Chat_Standalone_Hint"));
        panel.add(lbl, "3, 18, 1, 1");
        txtChatHint = new JTextField();
        panel.add(txtChatHint, "4, 18, 2, 1");
        txtChatHint.getDocument().addDocumentListener(dl);
        JButton btnChatHintTranslations = new JButton(getString("Button_Translations"));
        panel.add(btnChatHintTranslations, "7, 18, 1, 1");
        btnChatHintTranslations.addActionListener(e -> showChatHintTranslations());
        lbl = buildLabel(getString("Assistant_Chat_Task_Title"));
        panel.add(lbl, "3, 20, 1, 1");
        txtChatTaskTitle = new JTextField();
        panel.add(txtChatTaskTitle, "4, 20, 2, 1");
        txtChatTaskTitle.getDocument().addDocumentListener(dl);
        JButton btnChatTaskTitleTranslations = new JButton(getString("Button_Translations"));
        panel.add(btnChatTaskTitleTranslations, "7, 20, 1, 1");
        btnChatTaskTitleTranslations.addActionListener(e -> showChatTaskTitleTranslations());

        lbl = buildBoldLabel(getString("Assistant_Chat_Footer"));
        panel.add(lbl, "2, 22, 6, 1");
        lbl = buildMultiLineLabel(getString("Assistant_Chat_Footer_Info"));
        panel.add(lbl, "2, 24, 6, 1");
        // Its enabled state follows the chat feature, and the footer text area is editable only
        // when both the chat feature and this box are on; see enableDisableControls.
        chkChatFooterEnabled = new JCheckBox(getString("Assistant_Chat_Footer_Enabled"), false);
        panel.add(chkChatFooterEnabled, "3, 26, 4, 1");
        chkChatFooterEnabled.addActionListener(al);
        txtChatFooter = buildTextArea(dl);
        JScrollPane scrollPane = new JScrollPane(txtChatFooter);
        panel.add(scrollPane, "3, 28, 3, 1");
        JButton btnChatFooterTranslations = new JButton(getString("Button_Translations"));
        panel.add(btnChatFooterTranslations, "7, 28, 1, 1");
        btnChatFooterTranslations.addActionListener(e -> showChatFooterTranslations());

        return panel;
    }

    /**
     * Passes the current library to the navigation listener and does nothing if either the
     * listener or the library is missing.
     */
    private void showContentsMenuPage() {
        if (mNavigationListener != null && hasLibrary()) {
            mNavigationListener.showContentsMenuPage(getLibrary());
        }
    }

    private void showBottomNavigationPage() {
        if (mNavigationListener != null && hasLibrary()) {
            mNavigationListener.showBottomNavigationPage(getLibrary());
        }
    }

    /**
     * The settings sit at the page start and the task chat panel fills the centre; the task chat
     * panel is shown only while chat is enabled.
     */
    private JPanel buildAssistantTaskSettingsTab() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel settingsPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
                // 1   2     3    4      5   6     7   8     9   10  11  12  13  14  15
                "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu, 15dlu");
        settingsPanel.setLayout(layout);
        DocumentListener dl = createDocumentListener();
        ActionListener al = e -> save();
        JLabel lbl = buildBoldLabel(getString("Assistant_Tab_Type"));
        settingsPanel.add(lbl, "2, 2, 6, 1");
        lbl = buildMultiLineLabel(getString("Assistant_Tab_Type_Info"));
        settingsPanel.add(lbl, "2, 4, 6, 1");
        cbxTabType = new TabTypeComboBox();
        settingsPanel.add(cbxTabType, "3, 6, 1, 1");
        cbxTabType.addActionListener(al);
        lbl = buildBoldLabel(getString("Assistant_Footer"));
        settingsPanel.add(lbl, "2, 8, 6, 1");
        lbl = buildMultiLineLabel(getString("Assistant_Footer_Info"));
        settingsPanel.add(lbl, "2, 10, 6, 1");
        chkFooterEnabled = new JCheckBox(getString("Assistant_Footer_Enabled"), false);
        settingsPanel.add(chkFooterEnabled, "3, 12, 4, 1");
        chkFooterEnabled.addActionListener(al);
        txtFooter = buildTextArea(dl);
        JScrollPane scrollPane = new JScrollPane(txtFooter);
        settingsPanel.add(scrollPane, "3, 14, 3, 2");
        JButton btnFooterTranslations = new JButton(getString("Button_Translations"));
        settingsPanel.add(btnFooterTranslations, "7, 14, 1, 1");
        btnFooterTranslations.addActionListener(e -> showFooterTranslations());
        panel.add(settingsPanel, BorderLayout.PAGE_START);

        // Shares the save-on-action listener so that the task chat checkboxes write to the model
        // as soon as they change.
        mTaskChatSettingsPanel = buildTaskChatSettingsPanel(al);
        panel.add(mTaskChatSettingsPanel, BorderLayout.CENTER);
        // Sets the initial visibility from chkChatEnabled, which is why the features tab has to
        // exist before this tab is built.
        updateTaskChatSettingsVisibility();

        return panel;
    }

    /**
     * Holds the two options that link chat to tasks; enableDisableControls enables them only when
     * the chat feature is on.
     */
    private JPanel buildTaskChatSettingsPanel(ActionListener al) {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
                // 1   2     3    4   5     6   7   8
                "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu");
        panel.setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("Assistant_Chat_Tasks"));
        panel.add(lbl, "2, 2, 6, 1");
        lbl = buildMultiLineLabel(getString("Assistant_Chat_Tasks_Info"));
        panel.add(lbl, "2, 4, 6, 1");
        chkAddChatToTasks = new JCheckBox(getString("Assistant_Chat_Task_Enabled"), false);
        panel.add(chkAddChatToTasks, "3, 6, 4, 1");
        chkAddChatToTasks.addActionListener(al);
        chkTaskFollowUpChat = new JCheckBox(getString("Assistant_Task_Follow_Up_Chat_Enabled"), false);
        panel.add(chkTaskFollowUpChat, "3, 8, 5, 1");
        chkTaskFollowUpChat.addActionListener(al);

        return panel;
    }

    /**
     * Each of these handlers opens the translations dialog on one Translations object of the
     * assistant; the footer ones pass true to edit in a multi-line text area, while the
     * single-line texts pass false.
     */
    private void showFooterTranslations() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            showTranslations(assistant.getFooter(), "Assistant_Footer", true);
        }
    }

    private void showChatFooterTranslations() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            showTranslations(assistant.getChatFooter(), "Assistant_Chat_Footer", true);
        }
    }

    /**
     * Does nothing when no library is loaded, since getAssistant then returns null.
     */
    private void showChatStandaloneTitleTranslations() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            showTranslations(assistant.getChatStandaloneAppBarTitle(), "Assistant_Chat_Standalone_App_Bar_Title", false);
        }
    }

    private void showChatStandaloneHeadingTranslations() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            showTranslations(assistant.getChatStandaloneHeading(), "Assistant_Chat_Standalone_Heading", false);
        }
    }

    private void showChatHintTranslations() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            showTranslations(assistant.getChatHint(), "Assistant_Chat_Standalone_Hint", false);
        }
    }

    private void showChatTaskTitleTranslations() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            showTranslations(assistant.getChatTaskTitle(), "Assistant_Chat_Task_Title", false);
        }
    }

    private void showHeadingTranslations() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            showTranslations(assistant.getHeading(), "Assistant_Heading", false);
        }
    }

    /**
     * The dialog edits the passed Translations object in place, so a snapshot is taken first and
     * copied back when the dialog is cancelled.
     */
    private void showTranslations(Translations translations, String prefix, boolean useTextArea) {
        // display Translations Dialog
        Translations saved = new Translations(translations);
        // The prefix is the key of the field being edited, passed on to the dialog together with
        // the settings.
        TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), translations,
                prefix, getSettings(), useTextArea);
        dlg.setVisible(true);
        // On success, update() reloads every field, so the text box shows the entry for the
        // interface language after the dialog's edits.
        if (dlg.isSuccessful()) {
            // update info in right pane
            update();
        }
        else {
            // Without this restore, edits made in a cancelled dialog would stay in the model.
            translations.copyFrom(saved); // restore to original values
        }
    }

    /**
     * The role text area is shared by the default-role and custom-role modes; the checkbox decides
     * which text it shows and whether it can be edited.
     */
    private JPanel buildAssistantRoleTab() {
        JPanel panel = new JPanel();
        // construct panel to hold fields for writing
        FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
                "12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 8dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu");
        panel.setLayout(layout);
        // add components
        DocumentListener dl = createDocumentListener();
        // The checkbox uses its own handler instead of plain save(), because the text area has to
        // be refilled before saving.
        ActionListener al = e -> changeDefaultRoleCheckbox();
        JLabel lbl = buildBoldLabel(getString("Assistant_Role"));
        panel.add(lbl, "2, 2, 6, 1");
        lbl = buildMultiLineLabel(getString("Assistant_Role_Info"));
        panel.add(lbl, "2, 4, 6, 1");
        chkDefaultRole = new JCheckBox(getString("Assistant_Role_Default"), false);
        panel.add(chkDefaultRole, "3, 6, 4, 1");
        chkDefaultRole.addActionListener(al);
        txtRole = buildTextArea(dl);
        JScrollPane scrollPane = new JScrollPane(txtRole);
        panel.add(scrollPane, "3, 8, 5, 6");
        return panel;
    }

    /**
     * Swaps the role text area between the default instructions and the custom instructions, then
     * saves; the pause guard makes it a no-op while update() is setting the checkbox.
     */
    private void changeDefaultRoleCheckbox() {
        if (!mPauseListeners) {
            // When user selects default role in checkbox, replace role text with default information
            if (chkDefaultRole.isSelected()) {
                // Listeners are paused around the text change, so the document listener does not
                // save the default text as custom instructions before the checkbox state is
                // stored.
                mPauseListeners = true;
                setTextInTextArea(txtRole, getLibrary().getAssistant().getDefaultRoleInstructions());
                mPauseListeners = false;
            }
            else {
                // When the default role is turned off, the custom role text is shown again before saving.
                Assistant assistant = getLibrary().getAssistant();
                // The default-role flag is cleared on the model before the role text is read back,
                // so the text is read with the default turned off.
                assistant.setDefaultRole(false);
                mPauseListeners = true;
                setTextInTextArea(txtRole, assistant.getRoleInstructions());
                mPauseListeners = false;
            }
            // save() then calls saveRoleTab: with the box ticked it only sets the default flag,
            // and with it unticked it stores the text area as the custom instructions.
            save();
        }
    }

    /**
     * The provider table pane does the editing of providers; this tab adds an info label and an
     * add button above it.
     */
    private JPanel buildAIProviderTab() {
        JPanel panel = new JPanel();
        // get BorderLayout for main panel
        panel.setLayout(new BorderLayout());
        JPanel topPanel = new JPanel(new BorderLayout());
        // construct panel for top part to hold provider information
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 12dlu, 60dlu, 70dlu, 60dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 4dlu");
        infoPanel.setLayout(layout);
        JLabel lblInfo = buildMultiLineLabel(getString("Assistant_Provider_Info"));
        infoPanel.add(lblInfo, "2, 2, 5, 1");
        topPanel.add(infoPanel, BorderLayout.CENTER);
        JPanel buttonsPanel = buildButtonPanel();
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Assistant_Add_Provider_Button"));
        btnAdd.addActionListener(e -> addProvider());
        buttonsPanel.add(btnAdd);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        panel.add(topPanel, BorderLayout.PAGE_START);

        mProviderTablePane = new AssistantProviderTablePane(getSettings());
        panel.add(mProviderTablePane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * After the table pane adds a provider, update() reloads all tabs from the model, including
     * the provider table.
     */
    private void addProvider() {
        mProviderTablePane.addProvider();
        update();
    }

    /**
     * The book, chapter and language combos decide what the tasks page shows; exportTasksAsHtml
     * reads them each time the viewer asks for its HTML.
     */
    private JPanel buildTasksViewerTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());
        // This panel is the viewer's listener, so refreshing mViewer calls
        // onWriteHtmlFilesForViewer here and clicks arrive in onLinkClickInViewer.
        mViewer = new ViewerPanel(getSettings(), this);
        mViewer.setHandleClicks(true);
        mTasksPreview = new PhonePreviewPanel(getSettings(), mViewer);

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, pref, 6dlu, 100dlu, 6dlu, 30dlu, 6dlu, 80dlu, 6dlu:grow, pref, 3dlu, pref, 6dlu",
                "12dlu, pref, 6dlu, 15dlu, 3dlu");
        infoPanel.setLayout(layout);

        ActionListener bookListener = e -> onBookComboChanged();
        ActionListener chapterListener = e -> onChapterComboChanged();
        ActionListener langListener = e -> onLanguageComboChanged();
        JLabel lbl = buildMultiLineLabel(getString("Assistant_Viewer_Info"));
        infoPanel.add(lbl, "2, 2, 11, 1");

        infoPanel.add(mTasksPreview.getWidthButtonsForToolbar(), "2, 4, 1, 1");

        cbxViewerBook = new JComboBox<>();
        infoPanel.add(cbxViewerBook, "4, 4, 1, 1");
        cbxViewerBook.addActionListener(bookListener);

        cbxViewerChapter = new JComboBox<>();
        infoPanel.add(cbxViewerChapter, "6, 4, 1, 1");
        cbxViewerChapter.addActionListener(chapterListener);

        cbxViewerLanguage = new JComboBox<>();
        infoPanel.add(cbxViewerLanguage, "8, 4, 1, 1");
        cbxViewerLanguage.addActionListener(langListener);

        // The refresh button goes through refreshViewer, so any streaming reply is stopped before
        // the page reloads.
        JButton btnRefresh = mTasksPreview.buildRefreshButton(this::refreshViewer);
        infoPanel.add(btnRefresh, "10, 4, 1, 1");

        infoPanel.add(mTasksPreview.buildFullScreenButton(), "12, 4, 1, 1");

        pnlTop.add(infoPanel, BorderLayout.NORTH);
        panel.add(pnlTop, BorderLayout.NORTH);
        panel.add(mTasksPreview, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Builds the standalone chat preview; unlike the tasks viewer it has only a language combo,
     * and its page carries no book or chapter reference.
     */
    private JPanel buildChatViewerTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());
        // Loading, app links and page-loaded events are forwarded to the preview navigation when
        // it has been set by setPreviewNavigation.
        mChatViewer = new ViewerPanel(getSettings(), new ViewerPanel.ViewerPanelListener() {
            @Override
            public String onWriteHtmlFilesForViewer() {
                if (mPreviewNavigation != null) {
                    mPreviewNavigation.reset();
                }
                return exportStandaloneChatAsHtml();
            }

            @Override
            public void onAppLinkInViewer(String link) {
                if (mPreviewNavigation != null) {
                    mPreviewNavigation.onAppLink(link);
                }
            }

            @Override
            public void onPageLoadedInViewer() {
                if (mPreviewNavigation != null) {
                    mPreviewNavigation.onPageLoaded();
                }
            }

            @Override
            public void onLinkClickInViewer(String elementId) {
                // Points chat output back at this viewer, so a reply goes here even if another
                // viewer reported the previous chat link.
                mChatResponseViewer = mChatViewer;
                onLinkClickInChatViewer(elementId);
            }
        });
        mChatViewer.setHandleClicks(true);
        mChatPreview = new PhonePreviewPanel(getSettings(), mChatViewer);

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, pref, 6dlu, 80dlu, 6dlu:grow, pref, 3dlu, pref, 6dlu",
                "12dlu, pref, 6dlu, 15dlu, 3dlu");
        infoPanel.setLayout(layout);

        ActionListener langListener = e -> onChatViewerLanguageChanged();
        JLabel lbl = buildMultiLineLabel(getString("Assistant_Chat_Viewer_Info"));
        infoPanel.add(lbl, "2, 2, 7, 1");

        infoPanel.add(mChatPreview.getWidthButtonsForToolbar(), "2, 4, 1, 1");

        cbxChatViewerLanguage = new JComboBox<>();
        infoPanel.add(cbxChatViewerLanguage, "4, 4, 1, 1");
        cbxChatViewerLanguage.addActionListener(langListener);

        JButton btnRefresh = mChatPreview.buildRefreshButton(this::refreshChatViewer);
        infoPanel.add(btnRefresh, "6, 4, 1, 1");

        infoPanel.add(mChatPreview.buildFullScreenButton(), "8, 4, 1, 1");

        pnlTop.add(infoPanel, BorderLayout.NORTH);
        panel.add(pnlTop, BorderLayout.NORTH);
        panel.add(mChatPreview, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Stops any running request before reloading, so chunks of an old reply are not written into
     * the newly loaded page.
     */
    private void refreshViewer() {
        if (mAIManager != null) {
            mAIManager.stopThreads();
        }
        if (mViewer != null) {
            mViewer.refreshViewer();
        }
    }

    /**
     * Besides stopping threads, clears the standalone history, so the reloaded empty chat page and
     * the manager's history both start empty.
     */
    private void refreshChatViewer() {
        if (mAIManager != null) {
            mAIManager.stopThreads();
            mAIManager.clearChatHistory(STANDALONE_CHAT_CONVERSATION_ID);
        }
        if (mChatViewer != null) {
            mChatViewer.refreshViewer();
        }
    }

    /**
     * Changing the book refills the chapter combo before the refresh, so the page is written with
     * a chapter of the new book.
     */
    private void onBookComboChanged() {
        if (!mPauseListeners) {
            populateChapterCombo();
            if (isTasksViewerTabSelected()) {
                mViewer.refreshViewer();
            }
        }
    }

    /**
     * Saves the previous pause state and restores it in the finally block, so a call from
     * update(), where listeners are already paused, does not resume them early.
     */
    private void populateBookCombo() {
        boolean wasPaused = mPauseListeners;
        mPauseListeners = true; // pause listeners
        try {
            BookCollection bc = getLibrary().getFirstBookCollection();
            cbxViewerBook.removeAllItems();
            for (Book book : bc.getBooks()) {
                // Only Bible books are listed, each as the book ID, " - ", and the name; the ID is
                // cut back out at the first space by populateChapterCombo and
                // getReferenceFromCombos.
                if (book.isBibleBook()) {
                    cbxViewerBook.addItem(book.getBookId() + " - " + book.getName());
                }
            }
        } finally {
            mPauseListeners = wasPaused; // resume listeners (if they weren't paused)
        }
    }

    /**
     * Fills the chapter combo for the book now selected; with no book selected, or an ID not found
     * in the first collection, the combo is left empty.
     */
    private void populateChapterCombo() {
        boolean wasPaused = mPauseListeners;
        mPauseListeners = true; // pause listeners
        try {
            cbxViewerChapter.removeAllItems();
            String bookId = (String)cbxViewerBook.getSelectedItem();
            if (bookId != null) {
                // For an item such as "GEN - Genesis" the space is at 3, giving "GEN"; if there is
                // no space, or one at position 0, the whole item is used as the ID.
                int spPos = bookId.indexOf(' ');
                if (spPos > 0) {
                    bookId = bookId.substring(0, spPos);
                }
                BookCollection bc = getLibrary().getFirstBookCollection();
                Book book = bc.getBook(bookId);
                if (book != null) {
                    BookManager bm = new BookManager(getLibrary());
                    // The book is loaded first, so its chapter list is available before being
                    // read.
                    bm.loadBookIfNotAlready(bc, book);
                    for (Chapter chapter : book.getChapters()) {
                        cbxViewerChapter.addItem(chapter.getChapterNumberAsString());
                    }
                }
            }
        } finally {
            mPauseListeners = wasPaused; // resume listeners (if they weren't paused)
        }
    }

    /**
     * The chapter and language combos refresh the tasks viewer only while its tab is selected and
     * listeners are not paused.
     */
    private void onChapterComboChanged() {
        if (!mPauseListeners && isTasksViewerTabSelected()) {
            mViewer.refreshViewer();
        }
    }

    private void onLanguageComboChanged() {
        if (!mPauseListeners && isTasksViewerTabSelected()) {
            mViewer.refreshViewer();
        }
    }

    /**
     * Goes through refreshChatViewer, so changing the language also stops the current reply and
     * clears the standalone history.
     */
    private void onChatViewerLanguageChanged() {
        if (!mPauseListeners && isChatViewerTabSelected()) {
            refreshChatViewer();
        }
    }

    private void populateLanguageCombo() {
        populateLanguageCombo(cbxViewerLanguage);
    }

    private void populateChatViewerLanguageCombo() {
        populateLanguageCombo(cbxChatViewerLanguage);
    }

    /**
     * Lists only the enabled interface languages, each as its first name with its code;
     * getLanguageFromCombo later pulls the code out of the square brackets.
     */
    private void populateLanguageCombo(JComboBox<String> combo) {
        boolean wasPaused = mPauseListeners;
        mPauseListeners = true; // pause listeners
        try {
            combo.removeAllItems();
            // An empty combo gives a null selection, which getLanguageFromCombo turns into an
            // empty code.
            for (WritingSystem ws : getLibrary().getConfig().getInterfaceLanguages()) {
                if (ws.isEnabled()) {
                    combo.addItem(ws.getFirstNameAndCode());
                }
            }
        } finally {
            mPauseListeners = wasPaused; // resume listeners (if they weren't paused)
        }
    }

    private String getLanguageFromCombo() {
        return getLanguageFromCombo(cbxViewerLanguage);
    }

    private String getChatViewerLanguageFromCombo() {
        return getLanguageFromCombo(cbxChatViewerLanguage);
    }

    /**
     * Returns the text in the first pair of square brackets of the selected item, or an empty
     * string when nothing is selected or there are no brackets.
     */
    private String getLanguageFromCombo(JComboBox<String> combo) {
        String result = "";
        String langItem = (String) combo.getSelectedItem();
        if (langItem != null) {
            // The lazy group stops at the first closing bracket: for "English [en]" the result is
            // "en", and for "A [x] [y]" it is "x".
            String pattern = "\\[(.*?)]";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(langItem);
            result = m.find() ? m.group(1) : "";
        }
        return result;
    }

    /**
     * Builds a reference from the combos; an empty book or chapter combo leaves that part as the
     * Reference("") constructor set it.
     */
    private Reference getReferenceFromCombos() {
        // The empty starting reference covers the case where the combos have not been filled yet.
        Reference ref = new Reference("");
        String bookId = (String)cbxViewerBook.getSelectedItem();
        if (bookId != null) {
            int spPos = bookId.indexOf(' ');
            if (spPos > 0) {
                bookId = bookId.substring(0, spPos);
            }
            ref.setBookId(bookId);
        }
        String chapterNumber = (String)cbxViewerChapter.getSelectedItem();
        if (chapterNumber != null) {
            // The chapter combo holds chapter numbers as text, converted here with
            // StringUtils.getIntFromString.
            int num = StringUtils.getIntFromString(chapterNumber);
            ref.setFromChapter(num);
        }
        return ref;
    }

    /**
     * Keeps the controls in step with the checkboxes; it runs at the end of save() and of
     * update(), so the state holds after both user edits and reloads.
     */
    private void enableDisableControls() {
        // In default-role mode the text area shows the default instructions, and editing it is
        // blocked because saveRoleTab would not store it.
        txtRole.setEditable(!chkDefaultRole.isSelected());
        boolean chatEnabled = chkChatEnabled != null && chkChatEnabled.isSelected();
        updateTaskChatSettingsVisibility();
        if (chkAddChatToTasks != null) {
            chkAddChatToTasks.setEnabled(chatEnabled);
        }
        if (chkTaskFollowUpChat != null) {
            chkTaskFollowUpChat.setEnabled(chatEnabled);
        }
        if (txtFooter != null) {
            txtFooter.setEnabled(chkFooterEnabled != null && chkFooterEnabled.isSelected());
        }
        if (txtChatTaskTitle != null) {
            txtChatTaskTitle.setEnabled(chatEnabled);
        }
        if (txtChatStandaloneTitle != null) {
            txtChatStandaloneTitle.setEnabled(chatEnabled);
        }
        if (txtChatStandaloneMessage != null) {
            txtChatStandaloneMessage.setEnabled(chatEnabled);
        }
        if (txtChatHint != null) {
            txtChatHint.setEnabled(chatEnabled);
        }
        if (chkChatFooterEnabled != null) {
            chkChatFooterEnabled.setEnabled(chatEnabled);
        }
        if (txtChatFooter != null) {
            // The chat footer text is editable only when both the chat feature and its own footer
            // checkbox are on.
            txtChatFooter.setEnabled(chatEnabled && chkChatFooterEnabled.isSelected());
        }
    }

    /**
     * Shows the task chat panel only while the chat feature is on.
     */
    private void updateTaskChatSettingsVisibility() {
        if (mTaskChatSettingsPanel != null) {
            boolean chatEnabled = chkChatEnabled != null && chkChatEnabled.isSelected();
            mTaskChatSettingsPanel.setVisible(chatEnabled);
            // The parent is revalidated and repainted, because a visibility change on its own does
            // not re-lay out the surrounding panel.
            Container parent = mTaskChatSettingsPanel.getParent();
            if (parent != null) {
                parent.revalidate();
                parent.repaint();
            }
        }
    }

    /**
     * Each document change, which means every keystroke or text replacement, calls save(); during
     * update() the pause flag turns these calls into no-ops.
     */
    @NotNull
    private DocumentListener createDocumentListener() {
        return (SimpleDocumentListener) e -> save();
    }

    /**
     * Writes the state of every tab into the model in one pass instead of per field, so each text
     * or checkbox change rewrites the whole assistant configuration.
     */
    private void save() {
        Assistant assistant = getAssistant();
        // Skipped while listeners are paused, so filling the fields in update() cannot write
        // partly loaded values back into the model.
        if (!mPauseListeners && assistant != null) {
            assistant.setEnabled(chkEnabled.isSelected());
            assistant.setChatEnabled(chkChatEnabled.isSelected());
            saveSettingsTab(assistant);
            saveChatTab(assistant);
            saveChatFooter(assistant);
            saveRoleTab(assistant);

            // The enable states are refreshed after saving, because they depend on the checkbox
            // values just written.
            enableDisableControls();
        }
    }

    /**
     * Used only by the two feature checkboxes, since those are the only controls that change which
     * tabs exist.
     */
    private void saveAndUpdateVisibleTabs() {
        save();
        updateVisibleTabs();
    }

    /**
     * With the default role selected, the text area is not stored, so the default text shown there
     * cannot overwrite the custom instructions.
     */
    private void saveRoleTab(Assistant assistant) {
        if (chkDefaultRole.isSelected()) {
            assistant.setDefaultRole(true);
        }
        else {
            assistant.setDefaultRole(false);
            String role = getTextFromTextArea(txtRole);
            assistant.setRoleInstructions(role);
        }
    }

    /**
     * Reads the text fields in the current interface language; see updateTranslations for where
     * each value is written.
     */
    private void saveSettingsTab(Assistant assistant) {
        // The interface language is read on each save, so the text fields always edit the entry
        // for the language in use at that moment.
        String lang = getSettings().getInterfaceLanguage();
        assistant.setTabTypeId(cbxTabType.getSelectedTabTypeId());
        String headingText = txtHeading.getText().trim();
        updateTranslations(assistant.getHeading(), lang, headingText);
        String footerText = getTextFromTextArea(txtFooter);
        updateTranslations(assistant.getFooter(), lang, footerText);
        assistant.setTaskResponseDisclaimerEnabled(chkFooterEnabled.isSelected());
        assistant.setChatTaskEnabled(chkAddChatToTasks.isSelected());
        assistant.setTaskFollowUpChatEnabled(chkTaskFollowUpChat.isSelected());
    }

    private void saveChatTab(Assistant assistant) {
        String lang = getSettings().getInterfaceLanguage();
        updateTranslations(assistant.getChatStandaloneAppBarTitle(), lang, txtChatStandaloneTitle.getText().trim());
        updateTranslations(assistant.getChatStandaloneHeading(), lang, txtChatStandaloneMessage.getText().trim());
        updateTranslations(assistant.getChatHint(), lang, txtChatHint.getText().trim());
        updateTranslations(assistant.getChatTaskTitle(), lang, txtChatTaskTitle.getText().trim());
    }

    private void saveChatFooter(Assistant assistant) {
        String lang = getSettings().getInterfaceLanguage();
        String chatFooterText = getTextFromTextArea(txtChatFooter);
        updateTranslations(assistant.getChatFooter(), lang, chatFooterText);
        assistant.setChatFooterEnabled(chkChatFooterEnabled.isSelected());
    }

    /**
     * Writes to the entry for the language if one exists, otherwise to the default entry: with
     * interface language "fr" and no French entry, typing in the field edits the default text.
     */
    private void updateTranslations(Translations translations, String lang, String text) {
        if (translations.hasTranslation(lang)) {
            translations.addOrModify(lang, text);
        } else {
            translations.addOrModify(Translations.DEFAULT, text);
        }
    }

    /**
     * The task count is recorded before the dialog opens, so a gallery that adds tasks to an empty
     * list can turn the feature on.
     */
    private void addTaskFromGallery() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            int initialTaskCount = assistant.getTasks().size();
            AssistantTaskGalleryDialog dlg = new AssistantTaskGalleryDialog(getRootWindow(), assistant, getSettings());
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                // The feature is switched on only when the list went from empty to non-empty:
                // going from 0 to 2 tasks enables it, going from 1 to 3 leaves the flag as it was.
                if (initialTaskCount == 0 && !assistant.getTasks().isEmpty()) {
                    assistant.setEnabled(true);
                }
                update();
            }
        }
    }

    /**
     * After the table pane adds the task, update() reloads all fields and tables from the model.
     */
    private void addTask() {
        mTaskTablePane.addTask();
        update();
    }

    /**
     * Returns null when no library is loaded; most callers use this as their guard before touching
     * the model.
     */
    private Assistant getAssistant() {
        AppLibrary library = getLibrary();
        return (library != null ? library.getAssistant() : null);
    }

    /**
     * Loads every field from the model with listeners paused, then refreshes enable states,
     * visible tabs and any selected viewer tab before resuming listeners.
     */
    @Override
    public void update() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            // Pausing here also stops the combo and checkbox listeners from reacting to the values
            // being set.
            mPauseListeners = true; // pause listeners

            // Updates for Task tab
            if (mTaskTablePane != null) {
                // The task table pane is refreshed only if it was built.
                mTaskTablePane.setAppDefinition(getAppDefinition());
                mTaskTablePane.setAssistant(assistant);
                mTaskTablePane.updateTable();
            }

            chkEnabled.setSelected(assistant.isEnabled());
            chkChatEnabled.setSelected(assistant.isChatEnabled());
            TabTypes tabTypes = getLibrary().getConfig().getTabTypes();
            String tabTypeId = assistant.getTabTypeId();
            // A blank tab type ID is resolved to a tab type named "Assistant", so the combo has
            // something to show.
            if (StringUtils.isBlank(tabTypeId)) {
                TabType tabType = tabTypes.getFromName("Assistant");
                if (tabType == null) {
                    // If no such tab type exists one is created, named "Assistant" in the default
                    // translation and given a gallery image; the config's tab types therefore
                    // change as a side effect of update().
                    tabType = tabTypes.add("A");
                    tabType.getName().addOrModify(Translations.DEFAULT, "Assistant");
                    CommonReaderFileManager.addImagesFromGalleryToTabType(getLibrary(), tabType, "ic_contact_support_black", getSettings());
                }
                // The resolved ID is only selected in the combo; it is written to the assistant
                // the next time save() runs.
                tabTypeId = tabType.getId();
            }
            cbxTabType.updateItems(tabTypes);
            cbxTabType.setSelectedTabType(tabTypeId);
            // Each text field shows the translation for the interface language, falling back as
            // the getter's name describes.
            String heading = assistant.getHeading().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
            txtHeading.setText(heading);
            String footer = assistant.getFooter().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
            setTextInTextArea(txtFooter, footer);
            chkFooterEnabled.setSelected(assistant.isTaskResponseDisclaimerEnabled());
            String chatFooter = assistant.getChatFooter().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
            setTextInTextArea(txtChatFooter, chatFooter);
            chkChatFooterEnabled.setSelected(assistant.isChatFooterEnabled());
            String chatStandaloneTitle = assistant.getChatStandaloneAppBarTitle().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
            txtChatStandaloneTitle.setText(chatStandaloneTitle);
            String chatStandaloneMessage = assistant.getChatStandaloneHeading().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
            txtChatStandaloneMessage.setText(chatStandaloneMessage);
            String chatHint = assistant.getChatHint().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
            txtChatHint.setText(chatHint);
            String chatTasksTitle = assistant.getChatTaskTitle().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
            txtChatTaskTitle.setText(chatTasksTitle);
            chkAddChatToTasks.setSelected(assistant.isChatTaskEnabled());
            chkTaskFollowUpChat.setSelected(assistant.isTaskFollowUpChatEnabled());

            // Updates for Role tab
            chkDefaultRole.setSelected(assistant.isDefaultRole());
            // The role text area is loaded from the role instructions, whatever the default-role
            // flag.
            setTextInTextArea(txtRole, assistant.getRoleInstructions());

            // Updates for Provider tab
            mProviderTablePane.setAppDefinition(getAppDefinition());
            // The provider table gets the app definition, the assistant and a fresh table on every
            // update().
            mProviderTablePane.setAssistant(assistant);
            mProviderTablePane.updateTable();

            // Updates for selected viewer tab.
            initViewerTabs();

            // Enable states and visible tabs are set while listeners are still paused, so the tab
            // rebuild cannot trigger a save.
            enableDisableControls();
            // Runs after the checkboxes are loaded, so the tasks and chat tabs match the model's
            // enabled flags.
            updateVisibleTabs();
            // There is no finally block here: listeners resume only if every step above completes.
            mPauseListeners = false; // resume listeners
        }
    }

// Update Viewer combos
    private void initViewerTabs() {
        // Only the selected viewer tab is initialized; a viewer tab selected later is set up by
        // the tab change listener.
        initSelectedViewerTab();
    }

    /**
     * Called from the tab change listener and from update(); when neither viewer tab is selected
     * it does nothing.
     */
    private void initSelectedViewerTab() {
        if (isTasksViewerTabSelected()) {
            initTasksViewerTab();
        } else if (isChatViewerTabSelected()) {
            initChatViewerTab();
        }
    }

    /**
     * The order matters: chapters depend on the selected book, and the refresh writes HTML from
     * all three combos.
     */
    private void initTasksViewerTab() {
        if (mViewer != null) {
            populateBookCombo();
            populateChapterCombo();
            populateLanguageCombo();
            // The refresh calls back into onWriteHtmlFilesForViewer, which reads the combos just
            // filled.
            mViewer.refreshViewer();
        }
    }

    /**
     * Skipped when the viewer is disabled; the refresh also clears the standalone chat history.
     */
    private void initChatViewerTab() {
        if (mChatViewer != null) {
            populateChatViewerLanguageCombo();
            refreshChatViewer();
        }
    }

    /**
     * Compares the selected component by identity; with viewer tabs disabled the field is null and
     * the selection is never null once the features tab exists, so this is false.
     */
    private boolean isTasksViewerTabSelected() {
        return mTabs != null && mTabs.getSelectedComponent() == mTasksViewerTab;
    }

    private boolean isChatViewerTabSelected() {
        return mTabs != null && mTabs.getSelectedComponent() == mChatViewerTab;
    }

    /**
     * Called by mViewer when it loads or refreshes; returns the path of the page to show.
     */
    @Override
    public String onWriteHtmlFilesForViewer() {
        return exportTasksAsHtml();
    }

    /**
     * Writes the tasks list page for the selected book, chapter and language, wrapped in the phone
     * frame, and returns the new file's path.
     */
    public String exportTasksAsHtml() {
        // The output goes to the HTML output directory, under the package name, in a "plans"
        // folder shared by every preview this panel writes.
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(), "plans");
        FileUtils.makeDirectories(destDir);
        exportFontsForHtml(destDir);
        AssistantDisplayWriter writer = getAssistantDisplayWriter();
        Reference ref = getReferenceFromCombos();
        // The writer's page is placed inside a book page of the phone frame for the same
        // reference, sized from the tasks preview's width and screen height.
        String html = getTasksPhone().insertIntoBookPageHtml(writer.getHtmlForAssistantTasksPage(ref), ref);
        // Each export replaces the previous tasks preview file instead of adding to it.
        String htmlFilename = getPreviewHtmlFilename(destDir, TASKS_PREVIEW_PREFIX);
        FileUtils.writeToFile(html, htmlFilename);
        return htmlFilename;
    }

    /**
     * Writes the response page for one task, which is then filled by the streamed reply from
     * onAssistantTaskSelected.
     */
    private String exportTaskAsHtml(AssistantTask task) {
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(), "plans");
        FileUtils.makeDirectories(destDir);
        exportFontsForHtml(destDir);
        AssistantDisplayWriter writer = getAssistantDisplayWriter();
        Reference ref = getReferenceFromCombos();
        String html = getTasksPhone().insertIntoBookPageHtml(
            writer.getHtmlForAssistantResponsePage(task, ref, ""), ref);
        String htmlFilename = getPreviewHtmlFilename(destDir, TASK_PREVIEW_PREFIX);
        FileUtils.writeToFile(html, htmlFilename);
        return htmlFilename;
    }

    /**
     * Each call makes a new writer for the current library and assistant.
     */
    @NotNull
    private AssistantDisplayWriter getAssistantDisplayWriter() {
        AssistantDisplayWriter writer = new AssistantDisplayWriter(getLibrary(), getAssistant());
        // Uses the tasks viewer's language combo; the standalone chat export sets its own language
        // afterwards.
        writer.setLangCode(getLanguageFromCombo());
        return writer;
    }

    /**
     * Copies each configured font into a fonts folder next to the preview pages, through
     * FileUtils.copyFileWithRetryIfDifferent with the arguments given here.
     */
    private void exportFontsForHtml(String destDir) {
        String fontsDir = FileUtils.fileSep(destDir, "fonts");
        FileUtils.makeDirectories(fontsDir);
        for (Font font : getLibrary().getAppConfig().getFonts()) {
            String srcFilename = FileManager.getFullFontFilename(font, getLibrary().getDataDir());
            String destFilename = FileUtils.fileSep(fontsDir, FileUtils.filenameWithoutPath(srcFilename));
            // The destination keeps only the file name of the source font, so fonts are placed
            // flat in the fonts folder.
            FileUtils.copyFileWithRetryIfDifferent(srcFilename, destFilename, 3, 200L);
        }
    }

    /**
     * Dispatches on the element ID from a click in the tasks viewer; the specific IDs and the
     * "ASK" and "STOP" prefixes are tested before the general "ASSISTANT-" prefix, which would
     * also match them.
     */
    @Override
    public void onLinkClickInViewer(String elementId) {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            // "AT-" is three characters, so for "AT-2" the index is 2 and the third task in the
            // list is run.
            if (elementId.startsWith("AT-")) {
                int index = StringUtils.getIntFromString(elementId.substring(3));
                AssistantTask task = assistant.getTasks().get(index);
                onAssistantTaskSelected(task);
            } else if (elementId.equals("ASSISTANT-CHAT")) {
                // Starting a task chat clears the task conversation, so an earlier chat or task
                // reply is not carried into it.
                AIManager manager = getAIManager();
                if (manager != null) {
                    manager.clearChatHistory(TASK_CHAT_CONVERSATION_ID);
                }
                // Show empty chat so that user doesn't see results from previous chat
                String htmlFilename = exportChatAsHtml("");
                // An empty query gives an empty chat page, which is then marked as the open chat.
                mViewer.loadHtmlFilename(htmlFilename);
                mChatVisible = true;
            } else if (elementId.startsWith("ASSISTANT-ASK-")) {
                // "ASSISTANT-ASK-" is fourteen characters, so the rest of the ID is the
                // URL-encoded question; a question that is blank after decoding is ignored.
                String encodedQuery = elementId.substring(14);
                String query = decodeUrlPath(encodedQuery);
                if (StringUtils.isNotBlank(query)) {
                    onAssistantQuerySubmitted(query);
                }
            } else if (elementId.equals("ASSISTANT-STOP")) {
                // Stops the stream, then hides the page's typing cursor on the JavaFX thread.
                stopAIManager();
                writeJavaScriptToUiThread("hideCursor();");
            } else if (elementId.startsWith("ASSISTANT-")) {
                // After the ten-character "ASSISTANT-" prefix, "ASSISTANT-button-back" gives
                // "button-back", which reloads the task list, and "button-ask" keeps the page and
                // shows the chat controls.
                String buttonType = elementId.substring(10);
                if (buttonType.equals("button-back")) {
                    mViewer.refreshViewer();
                    mChatVisible = false;
                } else if (buttonType.equals("button-ask")) {
                    mChatVisible = true;
                    writeJavaScriptToUiThread("showTaskChatControls();");
                }
            }
        }
    }

    /**
     * Handles chat clicks from the chat viewer and from outside viewers; only ask and stop IDs are
     * acted on, with output sent to getChatResponseViewer.
     */
    private void onLinkClickInChatViewer(String elementId) {
        if (elementId.startsWith("ASSISTANT-ASK-")) {
            String encodedQuery = elementId.substring(14);
            String query = decodeUrlPath(encodedQuery);
            if (StringUtils.isNotBlank(query)) {
                onAssistantChatQuerySubmitted(query);
            }
        } else if (elementId.equals("ASSISTANT-STOP")) {
            stopAIManager();
            writeJavaScriptToUiThread(getChatResponseViewer(), "hideCursor();");
        }
    }

    /**
     * Has effect only when the chat viewer exists; the navigation gets the chat viewer, live size
     * suppliers from the chat preview, the chat menu type and refreshChatViewer as its refresh
     * action.
     */
    public void setPreviewNavigation(PhonePreviewNavigation.Factory factory) {
        if (mChatViewer != null) {
            // Width and height are passed as method references, so the navigation reads the
            // current preview size each time instead of the size at this call.
            mPreviewNavigation = factory.create(mChatViewer, mChatPreview::getContentMaxWidth,
                mChatPreview::getScreenHeight, NavigationMenuItemType.CHAT, this::refreshChatViewer);
        }
    }

    /**
     * Returns the viewer that last reported a chat link, or the chat viewer if none has.
     */
    private ViewerPanel getChatResponseViewer() {
        return mChatResponseViewer != null ? mChatResponseViewer : mChatViewer;
    }

    /**
     * Lets an outside viewer route its chat clicks here; recording that viewer first means the
     * replies are written back into it.
     */
    public void onChatLinkInViewer(ViewerPanel viewer, String elementId) {
        mChatResponseViewer = viewer;
        onLinkClickInChatViewer(elementId);
    }

    /**
     * Writes a compact standalone chat preview for the Contents page phone card.
     */
    public String exportChatPreviewForContents(String linkTarget, int contentMaxWidth, int screenHeight) {
        // Returns null when there is no library or assistant; otherwise it writes a fresh file and
        // returns its path.
        String result = null;
        if (getLibrary() != null && getAssistant() != null) {
            // Stopping threads and clearing the standalone history makes the new empty preview
            // start from an empty conversation.
            if (mAIManager != null) {
                mAIManager.stopThreads();
                mAIManager.clearChatHistory(STANDALONE_CHAT_CONVERSATION_ID);
            }
            String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(), "plans");
            FileUtils.makeDirectories(destDir);
            exportFontsForHtml(destDir);
            AssistantDisplayWriter writer = new AssistantDisplayWriter(getLibrary(), getAssistant());
            // Uses an empty language code when the chat viewer combo was never built, as happens
            // when the viewer is disabled.
            writer.setLangCode(cbxChatViewerLanguage != null ? getChatViewerLanguageFromCombo() : "");
            String html = insertStandaloneChatPhone(writer.getHtmlForAssistantChatPage("", ""), contentMaxWidth, screenHeight);
            result = getPreviewHtmlFilename(destDir, CONTENTS_CHAT_PREVIEW_PREFIX);
            FileUtils.writeToFile(html, result);
        }
        return result;
    }

    /**
     * Shows the task's response page and then streams the AI reply into it; if follow-up chat is
     * on, the prompt and reply are also kept as the start of the task conversation.
     */
    private void onAssistantTaskSelected(AssistantTask task) {
        // The page is loaded before the request starts, so chunks arriving later have a page to
        // write into.
        String htmlFilename = exportTaskAsHtml(task);
        mViewer.loadHtmlFilename(htmlFilename);
        mChatVisible = false;
        Assistant assistant = getLibrary().getAssistant();
        Reference selectedReference = getReferenceFromCombos();
        String lang = getLanguageFromCombo();
        // The prompt messages come from the library, built from the task, the selected reference
        // and the selected language.
        Messages promptMessages = getLibrary().buildAssistantPromptMessages(task, selectedReference, lang);
        AIManager manager = getAIManager();
        AIProvider provider = assistant.getFirstEnabledProvider();
        // Follow-up needs both the setting and a manager; the flag is final, so the listener below
        // sees the same value for the whole stream.
        final boolean saveForFollowUp = assistant.isTaskFollowUpChatEnabled() && manager != null;
        if (saveForFollowUp) {
            manager.setChatHistory(TASK_CHAT_CONVERSATION_ID, promptMessages);
        }
        // Callbacks may arrive off the JavaFX thread, so every write to the viewer goes through
        // Platform.runLater.
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                if (saveForFollowUp) {
                    // "[DONE]" marks the end of the stream: it finalizes the pending reply in the
                    // history with the message cap, while other chunks are appended to it; every
                    // chunk, "[DONE]" included, is also sent to the viewer.
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse(TASK_CHAT_CONVERSATION_ID, MAX_CHAT_MESSAGES);
                    } else {
                        manager.appendAssistantResponse(TASK_CHAT_CONVERSATION_ID, response);
                    }
                }
                writeResponseToUiThread(response);
            }

            @Override
            public void onResponseError(String error) {
                // On error or failure the pending reply is dropped from the history, the message
                // is shown and the cursor hidden.
                if (saveForFollowUp) {
                    manager.resetPendingAssistantResponse(TASK_CHAT_CONVERSATION_ID);
                }
                writeResponseToUiThread("Error: " + error);
                writeJavaScriptToUiThread("hideCursor();");
            }

            @Override
            public void onFailure(String message) {
                if (saveForFollowUp) {
                    manager.resetPendingAssistantResponse(TASK_CHAT_CONVERSATION_ID);
                }
                writeResponseToUiThread(message);
                writeJavaScriptToUiThread("hideCursor();");
            }
        };
        // Without a manager or an enabled provider no request is sent, and the response page stays
        // as written.
        if (manager != null && provider != null) {
            manager.sendMessages(promptMessages, listener, task.getTemperature());
        }
    }

    /**
     * Sends a question typed in the tasks viewer, continuing the task conversation when a manager
     * exists.
     */
    private void onAssistantQuerySubmitted(String query) {
        stopAIManager();
        // When a chat page is already open, the question is added to it by JavaScript; otherwise a
        // chat page holding the question is written and loaded.
        if (mChatVisible && mViewer != null) {
            writeJavaScriptToUiThread("addChatQuestion(\"" + encodeForJavaScript(query) + "\");");
        } else {
            String htmlFilename = exportChatAsHtml(query);
            mViewer.loadHtmlFilename(htmlFilename);
            mChatVisible = true;
        }
        Assistant assistant = getLibrary().getAssistant();
        Reference selectedReference = getReferenceFromCombos();
        String lang = getLanguageFromCombo();
        AIManager manager = getAIManager();
        AIProvider provider = (assistant != null ? assistant.getFirstEnabledProvider() : null);
        // The role instructions are sent as the system role only when the provider has no
        // assistant ID.
        String systemRole = (assistant != null && provider != null && !provider.hasAssistantId()
            ? assistant.getRoleInstructions() : "");
        // With a manager, the question and reference go into the task conversation and the whole
        // history comes back; without one, the library builds single-question messages, which are
        // not sent because the send below needs a manager.
        Messages promptMessages = (manager != null
            ? manager.addUserMessageToHistory(TASK_CHAT_CONVERSATION_ID, buildAssistantChatPrompt(query, selectedReference, lang), systemRole)
            : getLibrary().buildAssistantPromptMessagesForQuery(query, selectedReference, lang));
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                if (manager != null) {
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse(TASK_CHAT_CONVERSATION_ID, MAX_CHAT_MESSAGES);
                    } else {
                        manager.appendAssistantResponse(TASK_CHAT_CONVERSATION_ID, response);
                    }
                }
                writeResponseToUiThread(response);
            }

            @Override
            public void onResponseError(String error) {
                if (manager != null) {
                    manager.resetPendingAssistantResponse(TASK_CHAT_CONVERSATION_ID);
                }
                writeResponseToUiThread("Error: " + error);
                writeJavaScriptToUiThread("hideCursor();");
            }

            @Override
            public void onFailure(String message) {
                if (manager != null) {
                    manager.resetPendingAssistantResponse(TASK_CHAT_CONVERSATION_ID);
                }
                writeResponseToUiThread(message);
                writeJavaScriptToUiThread("hideCursor();");
            }
        };
        // The default temperature is used here, since the question is not tied to a task.
        if (manager != null && provider != null) {
            manager.sendMessages(promptMessages, listener, AssistantTask.getDefaultTemperature());
        }
    }

    /**
     * Wraps the question with the assistant's prompt for the language and, when the current
     * collection gives a non-blank display string, appends " Reference: " plus that string and a
     * full stop.
     */
    private String buildAssistantChatPrompt(String query, Reference selectedReference, String lang) {
        Assistant assistant = getLibrary().getAssistant();
        String prompt = (assistant != null ? assistant.getPromptForUserQuery(query, lang) : query);
        // A blank display string, or a missing current collection, leaves the prompt without any
        // reference text.
        if (selectedReference != null) {
            BookCollection bc = getLibrary().getCurrentBookCollection();
            String refDisplay = (bc != null ? getLibrary().getReferenceDisplayString(bc, selectedReference, true, false) : "");
            if (StringUtils.isNotBlank(refDisplay)) {
                prompt += " Reference: " + refDisplay + ".";
            }
        }
        return prompt;
    }

    /**
     * Answers the standalone chat page with the configured AI provider using the global chat history.
     */
    private void onAssistantChatQuerySubmitted(String query) {
        // Any running reply is stopped first, so two streams never write into the same page.
        stopAIManager();
        // The viewer is taken once into a local, so this reply keeps going to the same viewer even
        // if another viewer reports a chat link while it streams.
        ViewerPanel viewer = getChatResponseViewer();
        if (viewer != null) {
            writeJavaScriptToUiThread(viewer, "addChatQuestion(\"" + encodeForJavaScript(query) + "\");");
        }
        Assistant assistant = getLibrary().getAssistant();
        AIManager manager = getAIManager();
        AIProvider provider = (assistant != null ? assistant.getFirstEnabledProvider() : null);
        // Missing configuration is reported inside the page instead of silently sending nothing.
        if (assistant == null || manager == null || provider == null) {
            writeResponseToUiThread(viewer, "Error: No AI provider has been configured.");
            writeJavaScriptToUiThread(viewer, "hideCursor();");
        } else {
            String lang = getChatViewerLanguageFromCombo();
            String prompt = assistant.getPromptForUserQuery(query, lang);
            // As in the task chat, the role instructions go in only when the provider has no
            // assistant ID.
            String systemRole = provider.hasAssistantId() ? "" : assistant.getRoleInstructions();
            Messages promptMessages = manager.addUserMessageToHistory(STANDALONE_CHAT_CONVERSATION_ID, prompt, systemRole);
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onResponseSuccess(String response) {
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse(STANDALONE_CHAT_CONVERSATION_ID, MAX_CHAT_MESSAGES);
                    } else {
                        manager.appendAssistantResponse(STANDALONE_CHAT_CONVERSATION_ID, response);
                    }
                    writeResponseToUiThread(viewer, response);
                }

                @Override
                public void onResponseError(String error) {
                    manager.resetPendingAssistantResponse(STANDALONE_CHAT_CONVERSATION_ID);
                    writeResponseToUiThread(viewer, "Error: " + error);
                    writeJavaScriptToUiThread(viewer, "hideCursor();");
                }

                @Override
                public void onFailure(String message) {
                    manager.resetPendingAssistantResponse(STANDALONE_CHAT_CONVERSATION_ID);
                    writeResponseToUiThread(viewer, message);
                    writeJavaScriptToUiThread(viewer, "hideCursor();");
                }
            };
            manager.sendMessages(promptMessages, listener, AssistantTask.getDefaultTemperature());
        }
    }

    /**
     * The one-argument forms of the writers always target the tasks viewer.
     */
    private void writeResponseToUiThread(String response) {
        writeResponseToUiThread(mViewer, response);
    }

    private void writeResponseToUiThread(ViewerPanel viewer, String response) {
        // Queued on the JavaFX thread, so chunks are written to the viewer in the order they are
        // queued.
        Platform.runLater(() -> writeChunkReceivedToViewer(viewer, response));
    }

    /**
     * Writes a task-viewer chat page for the selected reference, pre-filled with the given
     * question; an empty query gives an empty chat.
     */
    private String exportChatAsHtml(String query) {
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(), "plans");
        FileUtils.makeDirectories(destDir);
        exportFontsForHtml(destDir);
        AssistantDisplayWriter writer = getAssistantDisplayWriter();
        Reference ref = getReferenceFromCombos();
        // The chat page is wrapped in the same book-page phone frame as the tasks list.
        String html = getTasksPhone().insertIntoBookPageHtml(
                writer.getHtmlForAssistantChatPage(ref, query, "", false), ref);
        String htmlFilename = getPreviewHtmlFilename(destDir, CHAT_PREVIEW_PREFIX);
        FileUtils.writeToFile(html, htmlFilename);
        return htmlFilename;
    }

    /**
     * Exports the standalone (non-task) chat page HTML for the Chat Preview tab.
     */
    private String exportStandaloneChatAsHtml() {
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(), "plans");
        FileUtils.makeDirectories(destDir);
        exportFontsForHtml(destDir);
        AssistantDisplayWriter writer = getAssistantDisplayWriter();
        // Replaces the tasks viewer language set by getAssistantDisplayWriter with the chat
        // viewer's language.
        writer.setLangCode(getChatViewerLanguageFromCombo());
        String html = insertStandaloneChatPhone(writer.getHtmlForAssistantChatPage("", ""));
        String htmlFilename = getPreviewHtmlFilename(destDir, STANDALONE_CHAT_PREVIEW_PREFIX);
        FileUtils.writeToFile(html, htmlFilename);
        return htmlFilename;
    }

    /**
     * A new frame is built on each call from the tasks preview's current width and screen height.
     */
    private PhoneAssistantHtml getTasksPhone() {
        return new PhoneAssistantHtml(getLibrary(), getSettings(),
                mTasksPreview.getContentMaxWidth(), mTasksPreview.getScreenHeight());
    }

    /**
     * Wraps the standalone chat inside the phone preview frame of the chat viewer.
     */
    private String insertStandaloneChatPhone(String html) {
        return insertStandaloneChatPhone(html, mChatPreview.getContentMaxWidth(), mChatPreview.getScreenHeight());
    }

    /**
     * Frames the chat page with an app bar title taken from the standalone title translations in
     * the chat viewer's language, or an empty title when there is no assistant.
     */
    private String insertStandaloneChatPhone(String html, int contentMaxWidth, int screenHeight) {
        Assistant assistant = getAssistant();
        // Falls back to an empty language code when the chat viewer combo was never built.
        String title = assistant != null
                ? assistant.getChatStandaloneAppBarTitle().getStringForLanguageOrDefaultOrFirst(cbxChatViewerLanguage != null ? getChatViewerLanguageFromCombo() : "")
                : "";
        PhoneAssistantHtml phone = new PhoneAssistantHtml(getLibrary(), getSettings(),
                contentMaxWidth, screenHeight);
        return phone.insertIntoChatPageHtml(html, title);
    }

    /**
     * Deletes older previews with the same prefix and returns a unique preview filename.
     */
    private static String getPreviewHtmlFilename(String destDir, String prefix) {
        // Older previews of the same kind are deleted first, so each prefix leaves at most the
        // newly named file.
        FileUtils.deleteFilesStartingWith(destDir, prefix);
        // The name joins the prefix, the current milliseconds and the nano time as unsigned, as in
        // "assistant-preview-<millis>-<nanos>.html", so each call gets a new path.
        String filename = prefix + System.currentTimeMillis() + "-" + Long.toUnsignedString(System.nanoTime()) + ".html";
        return FileUtils.fileSep(destDir, filename);
    }

    /**
     * Turns the encoded question from an element ID back into text, and returns the input
     * unchanged if decoding throws.
     */
    private String decodeUrlPath(String encodedPath) {
        try {
            // URLDecoder turns "%20" and "+" into spaces, so "what%20is+love" becomes "what is
            // love".
            return URLDecoder.decode(encodedPath, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return encodedPath;
        }
    }

    /**
     * Targets the tasks viewer; the two-argument form lets chat code pick its viewer.
     */
    private void writeJavaScriptToUiThread(String js) {
        writeJavaScriptToUiThread(mViewer, js);
    }

    /**
     * Queues JavaScript to run on the JavaFX application thread.
     */
    private void writeJavaScriptToUiThread(ViewerPanel viewer, String js) {
        // Callbacks and Swing handlers are not on the JavaFX thread, so script calls into the
        // viewer are queued with Platform.runLater.
        Platform.runLater(() -> runJavaScript(viewer, js));
    }

    /**
     * Turns one streamed chunk into JavaScript and runs it in the given viewer.
     */
    private void writeChunkReceivedToViewer(ViewerPanel viewer, String response) {
        // Let the manager build the JavaScript for the response when one is available
        AIManager manager = getAIManager();
        // With a manager, the manager builds the script; without one, the chunk is formatted from
        // Markdown to HTML and passed to setResponseHtml in the page.
        String javaScript = manager != null
                ? manager.getJavaScriptToRunInViewer(response)
                : "setResponseHtml(\"" + encodeForJavaScript(BaseAIManager.formatMarkdownAsHtml(response)) + "\");";
        // A blank script is not run, so chunks for which the manager returns nothing leave the
        // page unchanged.
        if (StringUtils.isNotBlank(javaScript)) {
            runJavaScript(viewer, javaScript);
        }
    }

    /**
     * A null viewer, as when viewers are disabled, makes this a no-op.
     */
    private void runJavaScript(ViewerPanel viewer, String js) {
        if (viewer != null) {
            viewer.runJavaScript(js);
        }
    }

    /**
     * Prepares text for a double-quoted JavaScript string, returning an empty string for null.
     */
    private static String encodeForJavaScript(String input) {
        if (input == null) {
            return "";
        }
        // Backslashes are escaped first so the ones added for quotes are not doubled; carriage
        // returns are dropped and line feeds become \n, so "say \"hi\"" plus a line break stays
        // one valid string literal.
        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "")
                .replace("\n", "\\n");
    }

    /**
     * Keeps one manager, rebuilt only when the first enabled provider is a different object from
     * the one the current manager holds.
     */
    private AIManager getAIManager() {
        Assistant assistant = getAssistant();
        if (assistant != null) {
            AIProvider provider = assistant.getFirstEnabledProvider();
            // When there is no enabled provider, the manager from earlier is returned unchanged,
            // and it stays null if none was ever made.
            if (provider != null && (mAIManager == null || mAIManager.getProvider() != provider)) {
                if (provider.getProviderService() == AIProviderService.ANTHROPIC) {
                    mAIManager = new AnthropicManager(provider);
                } else if (provider.getProviderService() == AIProviderService.GLOO) {
                    mAIManager = new GlooManager(provider);
                } else {
                    // The provider's service type picks the manager class; any service other than
                    // the two checked above gets this third class.
                    mAIManager = new OpenAIManager(provider);
                }
            }
        }
        return mAIManager;
    }

    /**
     * Stops the cached manager's threads without creating a manager when none exists.
     */
    private void stopAIManager() {
        if (mAIManager != null) {
            mAIManager.stopThreads();
        }
    }

    /**
     * Implemented by the host so that the chat settings links can open the contents menu or bottom
     * navigation page for the given library.
     */
    public interface NavigationListener {
        void showContentsMenuPage(AppLibrary library);
        void showBottomNavigationPage(AppLibrary library);
    }
}

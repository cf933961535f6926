/*
 * A Swing settings panel that edits the assistant settings of the current library and previews
 * them in optional viewer tabs. update() copies the assistant's values into the controls while the
 * inherited mPauseListeners flag is set. Later edits run save(), which writes every control back
 * into the same Assistant object. The viewer tabs load HTML pages written into a "plans" folder
 * under the build's HTML output directory. Link clicks in those pages send prompts through an
 * AIManager chosen from the first enabled provider, and streamed reply chunks are pushed back as
 * JavaScript on the JavaFX application thread. Two conversation ids keep the in-viewer task chat
 * history apart from the standalone chat history.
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
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.components.TabTypeComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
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
 * Implements ViewerPanelListener so the tasks viewer (mViewer) can call back into this panel to
 * write its HTML page and to handle link clicks. The chat viewer uses its own anonymous listener
 * instead.
 */
public class AssistantPanel extends BaseCommonReaderPanel
    implements ViewerPanel.ViewerPanelListener {

  /**
   * Passed to finalizeAssistantResponse each time a streamed reply ends, for both conversation
   * histories.
   */
  private static final int MAX_CHAT_MESSAGES = 20;
  /**
   * History key for questions asked in the tasks viewer, either after a task response or from its
   * chat page; refreshChatViewer never clears it.
   */
  private static final String TASK_CHAT_CONVERSATION_ID = "assistant-task-chat";
  /**
   * History key for the chat viewer tab; refreshChatViewer clears it, so reloading that tab starts
   * a new conversation.
   */
  private static final String STANDALONE_CHAT_CONVERSATION_ID = "assistant-chat";

  /**
   * No prefix here is the start of another one, so deleting the old files of one preview kind in
   * getPreviewHtmlFilename never removes files of another kind.
   */
  private static final String TASKS_PREVIEW_PREFIX = "assistant-preview-";
  private static final String TASK_PREVIEW_PREFIX = "assistant-task-preview-";
  private static final String CHAT_PREVIEW_PREFIX = "assistant-chat-preview-";
  private static final String STANDALONE_CHAT_PREVIEW_PREFIX =
      "assistant-standalone-chat-preview-";

  private AssistantTaskTablePane mTaskTablePane;
  private TabTypeComboBox cbxTabType;
  private JTextField txtHeading;
  private JTextArea txtFooter;
  private JTextArea txtChatFooter;
  private JTextArea txtRole;
  private JCheckBox chkEnabled;
  private JCheckBox chkChatEnabled;
  private JCheckBox chkFooterEnabled;
  private JCheckBox chkChatFooterEnabled;
  private JCheckBox chkDefaultRole;

  /**
   * Assigned only after every tab builder has run, which is why updateVisibleTabs and the
   * selection checks test it for null.
   */
  private final JTabbedPane mTabs;

  private final JPanel mFeaturesTab;
  private final JPanel mTasksTab;
  private final JPanel mTaskSettingsTab;
  private final JPanel mChatTab;
  private final JPanel mRoleTab;
  private final JPanel mProviderTab;
  /**
   * Stays null when the settings disable the viewer; addTab and the selection checks then never
   * match it.
   */
  private JPanel mTasksViewerTab;
  private JPanel mChatViewerTab;

  /**
   * Serves the tasks viewer tab; writeResponseToUiThread(String) and
   * writeJavaScriptToUiThread(String) target this viewer.
   */
  private ViewerPanel mViewer;
  private ViewerPanel mChatViewer;
  /**
   * Cached manager that getAIManager replaces only when the first enabled provider is a different
   * instance; stopAIManager and refreshViewer act on whatever is cached.
   */
  private AIManager mAIManager;
  private JComboBox<String> cbxViewerBook;
  private JComboBox<String> cbxViewerChapter;
  private JComboBox<String> cbxViewerLanguage;
  private JComboBox<String> cbxChatViewerLanguage;
  private AssistantProviderTablePane mProviderTablePane;
  /**
   * True when the tasks viewer shows a chat page. onAssistantQuerySubmitted then appends a
   * question through JavaScript instead of writing and loading a new chat page.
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
   * Builds every tab panel once and keeps them in fields. updateVisibleTabs then decides which of
   * them are attached to the tabbed pane.
   */
  public AssistantPanel(CommonReaderSettings settings) {
    super(settings);

    this.setLayout(new BorderLayout());

    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));

    // The features tab must be built first, because later builders such as
    // buildAssistantTaskSettingsTab read chkChatEnabled, which is created here.
    mFeaturesTab = buildAssistantFeaturesTab();
    // updateVisibleTabs later clears the pane and adds this same panel again under the
    // Assistant_Tab_Assistant_Features title.
    tabbedPane.addTab(getString("Assistant_Tab_Options"), mFeaturesTab);
    mTasksTab = buildAssistantTasksTab();
    mTaskSettingsTab = buildAssistantTaskSettingsTab();
    mChatTab = buildAssistantChatSettingsTab();
    mRoleTab = buildAssistantRoleTab();
    mProviderTab = buildAIProviderTab();

    // Both viewer tabs exist only when the viewer is enabled; otherwise mViewer and mChatViewer
    // stay null and the viewer code paths check for that.
    if (settings.isViewerEnabled()) {
      mTasksViewerTab = buildTasksViewerTab();
      mChatViewerTab = buildChatViewerTab();
    }

    mTabs = tabbedPane;
    // Every change of the selected tab re-initializes the tasks or chat viewer when one of them
    // becomes the selected tab.
    mTabs.addChangeListener(e -> initSelectedViewerTab());
    // Both feature checkboxes start unselected, so only the features tab is attached until
    // update() loads the assistant's values.
    updateVisibleTabs();
    this.add(tabbedPane, BorderLayout.CENTER);
  }

  /**
   * Delegates to the inherited overload that takes the tabbed pane; a non-null result means a
   * matching tab was found.
   */
  @Override
  public boolean moveToTabWithTitle(String tabTitleOrId) {
    return moveToTabWithTitle(mTabs, tabTitleOrId) != null;
  }

  public void setNavigationListener(NavigationListener listener) {
    mNavigationListener = listener;
  }

  /**
   * Rebuilds the tab list from the two feature checkboxes instead of inserting and removing single
   * tabs. The provider and role tabs appear when either feature is on. The previously selected
   * panel is reselected if it is still attached; otherwise the features tab is selected. For
   * example, if the chat viewer is selected and chat is switched off, that tab is not re-added, so
   * the selection falls back to the features tab.
   */
  private void updateVisibleTabs() {
    if (mTabs == null) {
      return;
    }

    // Read before removeAll, because clearing the pane loses the selection.
    Component selected = mTabs.getSelectedComponent();
    boolean showTasks = chkEnabled != null && chkEnabled.isSelected();
    boolean showChat = chkChatEnabled != null && chkChatEnabled.isSelected();
    boolean showShared = showTasks || showChat;

    mTabs.removeAll();
    addTab(getString("Assistant_Tab_Assistant_Features"), mFeaturesTab);
    if (showTasks) {
      addTab(getString("Assistant_Tab_Assistant_Tasks"), mTasksTab);
      addTab(getString("Assistant_Tab_Tasks_Settings"), mTaskSettingsTab);
    }
    if (showChat) {
      addTab(getString("Assistant_Tab_Assistant_Chat"), mChatTab);
    }
    if (showShared) {
      addTab(getString("Assistant_Tab_AI_Provider"), mProviderTab);
      addTab(getString("Assistant_Tab_Role"), mRoleTab);
    }
    if (showTasks && mTasksViewerTab != null) {
      addTab(getString("Assistant_Tab_Tasks_Viewer"), mTasksViewerTab);
    }
    if (showChat && mChatViewerTab != null) {
      addTab(getString("Assistant_Tab_Chat_Viewer"), mChatViewerTab);
    }

    if (isTabVisible(selected)) {
      mTabs.setSelectedComponent(selected);
    }
    else {
      mTabs.setSelectedComponent(mFeaturesTab);
    }
  }

  /**
   * Null panels are skipped, so callers can pass tabs that were never built.
   */
  private void addTab(String title, JPanel panel) {
    if (panel != null) {
      mTabs.addTab(title, panel);
    }
  }

  /**
   * Matches by component identity against the tabs currently attached.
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
   * Holds the two feature switches; toggling either one saves and rebuilds the visible tabs at
   * once.
   */
  private JPanel buildAssistantFeaturesTab() {
    JPanel panel = new JPanel();
    FormLayout layout = new FormLayout("6dlu, 12dlu, 20dlu, 10dlu:grow, 12dlu",
        "12dlu, pref, 6dlu, pref, 8dlu, 15dlu, 1dlu, pref, 14dlu, 15dlu, 1dlu, pref");
    panel.setLayout(layout);

    ActionListener actionListener = e -> saveAndUpdateVisibleTabs();

    JLabel lbl = buildMultiLineLabel(getString("Assistant_Features_Info_1"));
    // The JGoodies constraint strings give column, row, column span and row span; "2, 2, 3, 1"
    // spans columns 2 to 4 of row 2.
    panel.add(lbl, "2, 2, 3, 1");

    lbl = buildMultiLineLabel(getString("Assistant_Features_Info_2"));
    panel.add(lbl, "2, 4, 3, 1");

    chkEnabled = new JCheckBox(getString("Assistant_Tasks_Enabled"), false);
    chkEnabled.setFont(chkEnabled.getFont().deriveFont(java.awt.Font.BOLD));
    chkEnabled.setName("useAssistantCheckBox");
    panel.add(chkEnabled, "3, 6, 2, 1");
    chkEnabled.addActionListener(actionListener);

    lbl = buildMultiLineLabel(getString("Assistant_Tasks_Enabled_Info"));
    panel.add(lbl, "4, 8, 1, 1");

    chkChatEnabled = new JCheckBox(getString("Assistant_Chat_Enabled"), false);
    chkChatEnabled.setFont(chkChatEnabled.getFont().deriveFont(java.awt.Font.BOLD));
    panel.add(chkChatEnabled, "3, 10, 2, 1");
    chkChatEnabled.addActionListener(actionListener);

    lbl = buildMultiLineLabel(getString("Assistant_Chat_Enabled_Info"));
    panel.add(lbl, "4, 12, 1, 1");

    return panel;
  }

  /**
   * Edits the tasks heading, with buttons that add a blank task or a task from the gallery above
   * the task table.
   */
  private JPanel buildAssistantTasksTab() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    JPanel topPanel = new JPanel(new BorderLayout());

    JPanel infoPanel = new JPanel();
    FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
        "12dlu, pref, 8dlu, pref, 4dlu, 15dlu");
    infoPanel.setLayout(layout);

    // Every keystroke in the heading field runs save(), which writes the whole panel back into the
    // assistant.
    DocumentListener listener = createDocumentListener();

    JLabel lblInfo = buildMultiLineLabel(getString("Assistant_Info"));
    infoPanel.add(lblInfo, "2, 2, 6, 1");

    JLabel lbl = buildMultiLineLabel(getString("Assistant_Heading_Info"));
    infoPanel.add(lbl, "2, 4, 6, 1");

    txtHeading = new JTextField();
    infoPanel.add(txtHeading, "3, 6, 3, 1");
    txtHeading.getDocument().addDocumentListener(listener);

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

    // Created without an assistant; update() passes it the app definition and the assistant and
    // refreshes the table.
    mTaskTablePane = new AssistantTaskTablePane(getSettings());
    panel.add(mTaskTablePane, BorderLayout.CENTER);

    return panel;
  }

  /**
   * Chat settings: links to the standalone chat's navigation pages, four translatable interface
   * texts and the chat footer. Text fields save on each edit and the checkbox saves on click.
   */
  private JPanel buildAssistantChatSettingsTab() {
    JPanel panel = new JPanel();
    FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
        "12dlu, 12dlu, 1dlu, pref, 4dlu, pref, 4dlu, pref, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu, 4dlu, 15dlu, 4dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu");
    panel.setLayout(layout);

    DocumentListener listener = createDocumentListener();

    ActionListener actionListener = e -> this.save();

    JLabel lbl = buildBoldLabel(getString("Assistant_Chat_Standalone"));
    panel.add(lbl, "2, 2, 6, 1");

    lbl = buildMultiLineLabel(getString("Assistant_Chat_Standalone_Info"));
    panel.add(lbl, "2, 4, 6, 1");

    // The link reaches the host only through mNavigationListener; clicking does nothing when no
    // listener is set.
    LinkLabel lblContentsMenuLink = new LinkLabel(
        "•  " + getString("Assistant_Chat_Standalone_Contents_Menu_Link"));
    lblContentsMenuLink.setListener(link -> showContentsMenuPage());
    panel.add(lblContentsMenuLink, "3, 6, 5, 1");

    LinkLabel lblBottomNavigationLink = new LinkLabel(
        "•  " + getString("Assistant_Chat_Standalone_Bottom_Navigation_Link"));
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
    txtChatStandaloneTitle.getDocument().addDocumentListener(listener);

    JButton btnChatStandaloneTitleTranslations = new JButton(getString("Button_Translations"));
    panel.add(btnChatStandaloneTitleTranslations, "7, 14, 1, 1");
    btnChatStandaloneTitleTranslations.addActionListener(e -> showChatStandaloneTitleTranslations());

    lbl = buildLabel(getString("Assistant_Chat_Standalone_Heading"));
    panel.add(lbl, "3, 16, 1, 1");

    txtChatStandaloneMessage = new JTextField();
    panel.add(txtChatStandaloneMessage, "4, 16, 2, 1");
    txtChatStandaloneMessage.getDocument().addDocumentListener(listener);

    JButton btnChatStandaloneHeadingTranslations = new JButton(getString("Button_Translations"));
    panel.add(btnChatStandaloneHeadingTranslations, "7, 16, 1, 1");
    btnChatStandaloneHeadingTranslations.addActionListener(e -> showChatStandaloneHeadingTranslations());

    lbl = buildLabel(getString("Assistant_Chat_Standalone_Hint"));
    panel.add(lbl, "3, 18, 1, 1");

    txtChatHint = new JTextField();
    panel.add(txtChatHint, "4, 18, 2, 1");
    txtChatHint.getDocument().addDocumentListener(listener);

    JButton btnChatHintTranslations = new JButton(getString("Button_Translations"));
    panel.add(btnChatHintTranslations, "7, 18, 1, 1");
    btnChatHintTranslations.addActionListener(e -> showChatHintTranslations());

    lbl = buildLabel(getString("Assistant_Chat_Task_Title"));
    panel.add(lbl, "3, 20, 1, 1");

    txtChatTaskTitle = new JTextField();
    panel.add(txtChatTaskTitle, "4, 20, 2, 1");
    txtChatTaskTitle.getDocument().addDocumentListener(listener);

    JButton btnChatTaskTitleTranslations = new JButton(getString("Button_Translations"));
    panel.add(btnChatTaskTitleTranslations, "7, 20, 1, 1");
    btnChatTaskTitleTranslations.addActionListener(e -> showChatTaskTitleTranslations());

    lbl = buildBoldLabel(getString("Assistant_Chat_Footer"));
    panel.add(lbl, "2, 22, 6, 1");

    lbl = buildMultiLineLabel(getString("Assistant_Chat_Footer_Info"));
    panel.add(lbl, "2, 24, 6, 1");

    chkChatFooterEnabled = new JCheckBox(getString("Assistant_Chat_Footer_Enabled"), false);
    panel.add(chkChatFooterEnabled, "3, 26, 4, 1");
    chkChatFooterEnabled.addActionListener(actionListener);

    txtChatFooter = buildTextArea(listener);
    JScrollPane scrollPane = new JScrollPane(txtChatFooter);
    panel.add(scrollPane, "3, 28, 3, 1");

    JButton btnChatFooterTranslations = new JButton(getString("Button_Translations"));
    panel.add(btnChatFooterTranslations, "7, 28, 1, 1");
    btnChatFooterTranslations.addActionListener(e -> showChatFooterTranslations());

    return panel;
  }

  /**
   * Needs both a registered listener and a loaded library; otherwise the click is ignored.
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
   * The tab type and task footer sit at the top, with the task chat options panel below them. That
   * lower panel is hidden unless chat is enabled.
   */
  private JPanel buildAssistantTaskSettingsTab() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel settingsPanel = new JPanel();
    FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
        "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu, 15dlu");
    settingsPanel.setLayout(layout);

    DocumentListener listener = createDocumentListener();

    ActionListener actionListener = e -> this.save();

    JLabel lbl = buildBoldLabel(getString("Assistant_Tab_Type"));
    settingsPanel.add(lbl, "2, 2, 6, 1");

    lbl = buildMultiLineLabel(getString("Assistant_Tab_Type_Info"));
    settingsPanel.add(lbl, "2, 4, 6, 1");

    cbxTabType = new TabTypeComboBox();
    settingsPanel.add(cbxTabType, "3, 6, 1, 1");
    cbxTabType.addActionListener(actionListener);

    lbl = buildBoldLabel(getString("Assistant_Footer"));
    settingsPanel.add(lbl, "2, 8, 6, 1");

    lbl = buildMultiLineLabel(getString("Assistant_Footer_Info"));
    settingsPanel.add(lbl, "2, 10, 6, 1");

    chkFooterEnabled = new JCheckBox(getString("Assistant_Footer_Enabled"), false);
    settingsPanel.add(chkFooterEnabled, "3, 12, 4, 1");
    chkFooterEnabled.addActionListener(actionListener);

    txtFooter = buildTextArea(listener);
    JScrollPane scrollPane = new JScrollPane(txtFooter);
    // Spans rows 14 and 15, so the footer area takes two 15dlu rows beside a one-row translations
    // button.
    settingsPanel.add(scrollPane, "3, 14, 3, 2");

    JButton btnFooterTranslations = new JButton(getString("Button_Translations"));
    settingsPanel.add(btnFooterTranslations, "7, 14, 1, 1");
    btnFooterTranslations.addActionListener(e -> showFooterTranslations());

    panel.add(settingsPanel, BorderLayout.PAGE_START);
    // Shares the same save listener, so the two task chat checkboxes write through save() as well.
    mTaskChatSettingsPanel = buildTaskChatSettingsPanel(actionListener);
    panel.add(mTaskChatSettingsPanel, BorderLayout.CENTER);
    // chkChatEnabled already exists at this point and is unselected, so the task chat panel starts
    // hidden.
    updateTaskChatSettingsVisibility();

    return panel;
  }

  /**
   * The two checkboxes built here control adding chat to tasks and a follow-up chat after a task
   * response. enableDisableControls enables them only while chat is on.
   */
  private JPanel buildTaskChatSettingsPanel(ActionListener actionListener) {
    JPanel panel = new JPanel();
    FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
        "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu");
    panel.setLayout(layout);

    JLabel lbl = buildBoldLabel(getString("Assistant_Chat_Tasks"));
    panel.add(lbl, "2, 2, 6, 1");

    lbl = buildMultiLineLabel(getString("Assistant_Chat_Tasks_Info"));
    panel.add(lbl, "2, 4, 6, 1");

    chkAddChatToTasks = new JCheckBox(getString("Assistant_Chat_Task_Enabled"), false);
    panel.add(chkAddChatToTasks, "3, 6, 4, 1");
    chkAddChatToTasks.addActionListener(actionListener);

    chkTaskFollowUpChat = new JCheckBox(getString("Assistant_Task_Follow_Up_Chat_Enabled"), false);
    panel.add(chkTaskFollowUpChat, "3, 8, 5, 1");
    chkTaskFollowUpChat.addActionListener(actionListener);

    return panel;
  }

  /**
   * Each show-translations helper does nothing without an assistant. Otherwise it opens the dialog
   * on one Translations object of the assistant; only the footers use a text area.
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
   * The dialog gets the assistant's own Translations object. A copy is taken first, and when the
   * dialog is not successful the copy is written back, so edits to that object are undone. On
   * success update() reloads the fields so they show the edited text.
   */
  private void showTranslations(Translations translations, String prefix, boolean useTextArea) {
    Translations saved = new Translations(translations);
    TranslationsDialog dlg =
        new TranslationsDialog(getRootWindow(), translations, prefix, getSettings(), useTextArea);
    dlg.setVisible(true);
    if (dlg.isSuccessful()) {
      update();
    } else {
      translations.copyFrom(saved);
    }
  }

  /**
   * The default-role checkbox goes through changeDefaultRoleCheckbox instead of save(), so the
   * text area can be switched between default and custom text first.
   */
  private JPanel buildAssistantRoleTab() {
    JPanel panel = new JPanel();
    FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
        "12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 8dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu");
    panel.setLayout(layout);

    DocumentListener listener = createDocumentListener();

    ActionListener actionListener = e -> this.changeDefaultRoleCheckbox();

    JLabel lbl = buildBoldLabel(getString("Assistant_Role"));
    panel.add(lbl, "2, 2, 6, 1");

    lbl = buildMultiLineLabel(getString("Assistant_Role_Info"));
    panel.add(lbl, "2, 4, 6, 1");

    chkDefaultRole = new JCheckBox(getString("Assistant_Role_Default"), false);
    panel.add(chkDefaultRole, "3, 6, 4, 1");
    chkDefaultRole.addActionListener(actionListener);

    txtRole = buildTextArea(listener);
    JScrollPane scrollPane = new JScrollPane(txtRole);
    panel.add(scrollPane, "3, 8, 5, 6");

    return panel;
  }

  /**
   * Listeners are paused around each setTextInTextArea call, so the document listener does not
   * save the displayed text as custom instructions halfway through. When the box is checked, the
   * default instructions are shown. save() then marks the role as default and leaves the stored
   * custom text alone.
   */
  private void changeDefaultRoleCheckbox() {
    if (!mPauseListeners) {
      if (chkDefaultRole.isSelected()) {
        mPauseListeners = true;
        setTextInTextArea(txtRole, getLibrary().getAssistant().getDefaultRoleInstructions());
        mPauseListeners = false;
      }
      else {
        // When the default role is turned off, the custom role text is shown again before saving.
        Assistant assistant = getLibrary().getAssistant();
        // The flag is cleared before getRoleInstructions is read, so the read happens with the
        // assistant already in custom-role mode.
        assistant.setDefaultRole(false);
        mPauseListeners = true;
        setTextInTextArea(txtRole, assistant.getRoleInstructions());
        mPauseListeners = false;
      }
      // Runs after listeners resume; saveRoleTab then stores the text area as custom instructions,
      // or only the default flag.
      save();
    }
  }

  /**
   * Holds an info label, an add button and the provider table; update() gives the table its
   * assistant.
   */
  private JPanel buildAIProviderTab() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    JPanel topPanel = new JPanel(new BorderLayout());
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
   * update() follows the insert so the table and the provider-dependent state are reloaded from
   * the assistant.
   */
  private void addProvider() {
    mProviderTablePane.addProvider();
    update();
  }

  /**
   * The viewer pane shows the tasks page for the book, chapter and language picked in the combos.
   * Each combo change refreshes it only while this tab is selected.
   */
  private JPanel buildTasksViewerTab() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    JPanel pnlTop = new JPanel();
    pnlTop.setLayout(new BorderLayout());

    JPanel infoPanel = new JPanel();
    // Columns: book, chapter and language combo boxes, then the refresh button
    FormLayout layout = new FormLayout("6dlu, 100dlu, 6dlu, 30dlu, 6dlu, 80dlu, 10dlu:grow, 90dlu, 6dlu",
        "12dlu, pref, 6dlu, 15dlu, 3dlu");
    infoPanel.setLayout(layout);

    ActionListener bookActionListener = e -> onBookComboChanged();
    ActionListener chapterActionListener = e -> onChapterComboChanged();
    ActionListener langActionListener = e -> onLanguageComboChanged();

    JLabel lbl = buildMultiLineLabel(getString("Assistant_Viewer_Info"));
    infoPanel.add(lbl, "2, 2, 7, 1");

    cbxViewerBook = new JComboBox<>();
    infoPanel.add(cbxViewerBook, "2, 4, 1, 1");
    cbxViewerBook.addActionListener(bookActionListener);

    cbxViewerChapter = new JComboBox<>();
    infoPanel.add(cbxViewerChapter, "4, 4, 1, 1");
    cbxViewerChapter.addActionListener(chapterActionListener);

    cbxViewerLanguage = new JComboBox<>();
    infoPanel.add(cbxViewerLanguage, "6, 4, 1, 1");
    cbxViewerLanguage.addActionListener(langActionListener);

    JButton btnRefresh = new JButton();
    btnRefresh.setText(getString("Button_Refresh"));
    btnRefresh.addActionListener(e -> refreshViewer());
    infoPanel.add(btnRefresh, "8, 4, 1, 1");
    pnlTop.add(infoPanel, BorderLayout.NORTH);

    panel.add(pnlTop, BorderLayout.NORTH);
    // Passing this panel as listener routes page writing to exportTasksAsHtml and clicks to
    // onLinkClickInViewer.
    mViewer = new ViewerPanel(getSettings(), this);
    mViewer.setHandleClicks(true);
    panel.add(mViewer, BorderLayout.CENTER);

    return panel;
  }

  private JPanel buildChatViewerTab() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    JPanel pnlTop = new JPanel();
    pnlTop.setLayout(new BorderLayout());

    JPanel infoPanel = new JPanel();
    // Columns: language combo box, then the refresh button
    FormLayout layout = new FormLayout("6dlu, 80dlu, 10dlu:grow, 90dlu, 6dlu",
        "12dlu, pref, 6dlu, 15dlu, 3dlu");
    infoPanel.setLayout(layout);

    ActionListener langActionListener = e -> onChatViewerLanguageChanged();

    JLabel lbl = buildMultiLineLabel(getString("Assistant_Chat_Viewer_Info"));
    infoPanel.add(lbl, "2, 2, 3, 1");

    cbxChatViewerLanguage = new JComboBox<>();
    infoPanel.add(cbxChatViewerLanguage, "2, 4, 1, 1");
    cbxChatViewerLanguage.addActionListener(langActionListener);

    JButton btnRefresh = new JButton();
    btnRefresh.setText(getString("Button_Refresh"));
    btnRefresh.addActionListener(e -> refreshChatViewer());
    infoPanel.add(btnRefresh, "4, 4, 1, 1");
    pnlTop.add(infoPanel, BorderLayout.NORTH);

    panel.add(pnlTop, BorderLayout.NORTH);
    // The standalone chat viewer writes its page through exportStandaloneChatAsHtml and sends
    // clicks to onLinkClickInChatViewer instead of this panel's own listener methods.
    mChatViewer = new ViewerPanel(getSettings(), new ViewerPanel.ViewerPanelListener() {
      @Override
      public String onWriteHtmlFilesForViewer() {
        return exportStandaloneChatAsHtml();
      }

      @Override
      public void onLinkClickInViewer(String elementId) {
        onLinkClickInChatViewer(elementId);
      }
    });
    mChatViewer.setHandleClicks(true);
    panel.add(mChatViewer, BorderLayout.CENTER);

    return panel;
  }

  /**
   * Stops any requests the cached manager is running before the tasks page is reloaded. The task
   * chat history is kept.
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
   * Clears the standalone history together with the reload, so the empty chat page and the history
   * sent with the next question both start fresh.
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
   * Changing the book rebuilds the chapter list first, so the refresh reads a chapter that belongs
   * to the new book.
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
   * Saves and restores the previous pause state instead of forcing it to false. For example,
   * update() sets the flag to true and then reaches this method through initViewerTabs; here
   * wasPaused is true, so update stays paused after the finally block.
   */
  private void populateBookCombo() {
    boolean wasPaused = mPauseListeners;
    mPauseListeners = true;
    try {
      BookCollection bc = getLibrary().getFirstBookCollection();
      cbxViewerBook.removeAllItems();
      // Only books from the first book collection that report isBibleBook are listed, each as the
      // book id, " - " and the name.
      for (Book book : bc.getBooks()) {
        if (book.isBibleBook()) {
          cbxViewerBook.addItem(book.getBookId() + " - " + book.getName());
        }
      }
    } finally {
      mPauseListeners = wasPaused;
    }
  }

  /**
   * Rebuilds the chapter list for the selected book; an empty book combo leaves it empty.
   */
  private void populateChapterCombo() {
    boolean wasPaused = mPauseListeners;
    mPauseListeners = true;
    try {
      cbxViewerChapter.removeAllItems();
      String bookId = (String) cbxViewerBook.getSelectedItem();
      if (bookId != null) {
        // Recovers the id from the "id - name" item; for "XYZ - Title" the first space is at 3,
        // giving "XYZ". A space at position 0 or no space keeps the whole text.
        int spPos = bookId.indexOf(' ');
        if (spPos > 0) {
          bookId = bookId.substring(0, spPos);
        }
        BookCollection bc = getLibrary().getFirstBookCollection();
        Book book = bc.getBook(bookId);
        if (book != null) {
          // The book is loaded, if it is not already, before its chapters are listed.
          BookManager bm = new BookManager(getLibrary());
          bm.loadBookIfNotAlready(bc, book);
          for (Chapter chapter : book.getChapters()) {
            cbxViewerChapter.addItem(chapter.getChapterNumberAsString());
          }
        }
      }
    } finally {
      mPauseListeners = wasPaused;
    }
  }

  /**
   * The pause check stops the clear-and-refill in populateChapterCombo from triggering refreshes.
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
   * Goes through refreshChatViewer, so a language change also ends the current standalone
   * conversation.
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
   * Lists only enabled interface languages; getLanguageFromCombo later reads the code back out of
   * the displayed text.
   */
  private void populateLanguageCombo(JComboBox<String> combo) {
    boolean wasPaused = mPauseListeners;
    mPauseListeners = true;
    try {
      combo.removeAllItems();
      for (WritingSystem ws : getLibrary().getConfig().getInterfaceLanguages()) {
        if (ws.isEnabled()) {
          combo.addItem(ws.getFirstNameAndCode());
        }
      }
    } finally {
      mPauseListeners = wasPaused;
    }
  }

  private String getLanguageFromCombo() {
    return getLanguageFromCombo(cbxViewerLanguage);
  }

  private String getChatViewerLanguageFromCombo() {
    return getLanguageFromCombo(cbxChatViewerLanguage);
  }

  /**
   * The non-greedy group takes the first bracketed text: "Name [ab]" gives "ab". Text without
   * brackets, or an empty combo, gives "".
   */
  private String getLanguageFromCombo(JComboBox<String> combo) {
    String result = "";
    String langItem = (String) combo.getSelectedItem();
    if (langItem != null) {
      // The language code is the text between square brackets
      String pattern = "\\[(.*?)]";
      Pattern r = Pattern.compile(pattern);
      Matcher m = r.matcher(langItem);
      result = m.find() ? m.group(1) : "";
    }

    return result;
  }

  /**
   * Starts from Reference("") and sets the book and chapter only when the combos have selections.
   * Every export and prompt in the tasks viewer uses this reference.
   */
  private Reference getReferenceFromCombos() {
    Reference ref = new Reference("");

    String bookId = (String) cbxViewerBook.getSelectedItem();
    if (bookId != null) {
      int spPos = bookId.indexOf(' ');
      if (spPos > 0) {
        bookId = bookId.substring(0, spPos);
      }

      ref.setBookId(bookId);
    }

    String chapterNumber = (String) cbxViewerChapter.getSelectedItem();
    if (chapterNumber != null) {
      // The chapter item is parsed with getIntFromString before it becomes the reference's
      // starting chapter.
      int num = StringUtils.getIntFromString(chapterNumber);

      ref.setFromChapter(num);
    }

    return ref;
  }

  /**
   * Keeps control states in line with the checkboxes. Role text is editable only for a custom
   * role. Every chat control follows chkChatEnabled, and the task footer follows its own checkbox.
   */
  private void enableDisableControls() {
    txtRole.setEditable(!chkDefaultRole.isSelected());

    boolean chatEnabled = (chkChatEnabled != null) && chkChatEnabled.isSelected();
    updateTaskChatSettingsVisibility();
    if (chkAddChatToTasks != null) {
      chkAddChatToTasks.setEnabled(chatEnabled);
    }
    if (chkTaskFollowUpChat != null) {
      chkTaskFollowUpChat.setEnabled(chatEnabled);
    }
    if (txtFooter != null) {
      txtFooter.setEnabled((chkFooterEnabled != null) && chkFooterEnabled.isSelected());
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
      // txtChatFooter and chkChatFooterEnabled are created in the same builder, so when the area
      // exists the checkbox does too. The chat footer needs both chat and its own checkbox to be
      // on.
      txtChatFooter.setEnabled(chatEnabled && chkChatFooterEnabled.isSelected());
    }
  }

  /**
   * The parent is revalidated and repainted so its BorderLayout gives the hidden or shown panel's
   * space back, or takes it again.
   */
  private void updateTaskChatSettingsVisibility() {
    if (mTaskChatSettingsPanel != null) {
      boolean chatEnabled = (chkChatEnabled != null) && chkChatEnabled.isSelected();
      mTaskChatSettingsPanel.setVisible(chatEnabled);
      Container parent = mTaskChatSettingsPanel.getParent();
      if (parent != null) {
        parent.revalidate();
        parent.repaint();
      }
    }
  }

  /**
   * SimpleDocumentListener serves as the lambda target, so each insert, remove or change in a text
   * field runs save().
   */
  @NotNull
  private DocumentListener createDocumentListener() {
    return (SimpleDocumentListener) e -> this.save();
  }

  /**
   * Writes back every control, not only the one that changed, so all controls must be built before
   * any listener fires. It does nothing while listeners are paused or when there is no library or
   * assistant.
   */
  private void save() {
    Assistant assistant = getAssistant();
    if (!this.mPauseListeners && assistant != null) {
      assistant.setEnabled(chkEnabled.isSelected());
      assistant.setChatEnabled(chkChatEnabled.isSelected());
      saveSettingsTab(assistant);
      saveChatTab(assistant);
      saveChatFooter(assistant);
      saveRoleTab(assistant);
      // Runs last, so the enabled state of controls follows the values just saved.
      enableDisableControls();
    }
  }

  /**
   * The tabs are rebuilt even when save() was skipped because listeners were paused.
   */
  private void saveAndUpdateVisibleTabs() {
    save();
    updateVisibleTabs();
  }

  /**
   * With the default role selected, the text area holds the default instructions, so it is not
   * written and the stored custom instructions stay unchanged.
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
   * The tab type comes from the combo. The heading and footer are stored in the interface
   * language's translation, or in the default one.
   */
  private void saveSettingsTab(Assistant assistant) {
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
   * Overwrites the interface language's entry only if it already exists; otherwise the default
   * entry is edited. For example, with interface language "fr" and no "fr" translation, typing
   * changes the DEFAULT text.
   */
  private void updateTranslations(Translations translations, String lang, String text) {
    if (translations.hasTranslation(lang)) {
      translations.addOrModify(lang, text);
    }
    else {
      translations.addOrModify(Translations.DEFAULT, text);
    }
  }

  /**
   * The task count is taken before the dialog opens. If a successful dialog takes the list from
   * zero tasks to some, the assistant is switched on, and update() then ticks the checkbox and
   * shows the task tabs.
   */
  private void addTaskFromGallery() {
    Assistant assistant = getAssistant();
    if (assistant != null) {
      int initialTaskCount = assistant.getTasks().size();
      AssistantTaskGalleryDialog dlg =
          new AssistantTaskGalleryDialog(this.getRootWindow(), assistant, getSettings());
      dlg.setVisible(true);
      if (dlg.isSuccessful()) {
        if ((initialTaskCount == 0) && !assistant.getTasks().isEmpty()) {
          assistant.setEnabled(true);
        }
        update();
      }
    }
  }

  /**
   * The table pane performs the insert; update() then reloads the whole panel.
   */
  private void addTask() {
    mTaskTablePane.addTask();
    update();
  }

  /**
   * Null when no library is loaded; most handlers check this before touching controls.
   */
  private Assistant getAssistant() {
    AppLibrary library = getLibrary();
    return (library != null) ? library.getAssistant() : null;
  }

  /**
   * Every control is set while listeners are paused, so setText and setSelected cannot run save()
   * with half-loaded values. The flag is set to false at the end, not restored to its earlier
   * value. With no assistant the panel is left as it is.
   */
  @Override
  public void update() {
    Assistant assistant = getAssistant();
    if (assistant != null) {
      mPauseListeners = true;
      if (mTaskTablePane != null) {
        mTaskTablePane.setAppDefinition(getAppDefinition());
        mTaskTablePane.setAssistant(assistant);
        mTaskTablePane.updateTable();
      }
      chkEnabled.setSelected(assistant.isEnabled());
      chkChatEnabled.setSelected(assistant.isChatEnabled());

      TabTypes tabTypes = getLibrary().getConfig().getTabTypes();
      String tabTypeId = assistant.getTabTypeId();
      if (StringUtils.isBlank(tabTypeId)) {
        // Load default tab type for Assistant features.
        TabType tabType = tabTypes.getFromName("Assistant");
        if (tabType == null) {
          // Runs only when no tab type is named "Assistant". It adds one with the DEFAULT name
          // "Assistant" and gallery images.
          tabType = tabTypes.add("A");
          tabType.getName().addOrModify(Translations.DEFAULT, "Assistant");
          CommonReaderFileManager.addImagesFromGalleryToTabType(
              getLibrary(),
              tabType,
              "ic_contact_support_black",
              getSettings()
          );
        }
        // This id is only selected in the combo here; it reaches the assistant when the next
        // save() reads the combo.
        tabTypeId = tabType.getId();
      }
      cbxTabType.updateItems(tabTypes);
      cbxTabType.setSelectedTabType(tabTypeId);
      // Each text field shows the interface language's text, falling back to the default text or
      // the first one, the same lookup used for each text below.
      String heading = assistant.getHeading()
          .getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      txtHeading.setText(heading);
      String footer = assistant.getFooter()
          .getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      setTextInTextArea(txtFooter, footer);
      chkFooterEnabled.setSelected(assistant.isTaskResponseDisclaimerEnabled());
      String chatFooter = assistant.getChatFooter()
          .getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      setTextInTextArea(txtChatFooter, chatFooter);
      chkChatFooterEnabled.setSelected(assistant.isChatFooterEnabled());
      String chatStandaloneTitle = assistant.getChatStandaloneAppBarTitle()
          .getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      txtChatStandaloneTitle.setText(chatStandaloneTitle);
      String chatStandaloneMessage = assistant.getChatStandaloneHeading()
          .getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      txtChatStandaloneMessage.setText(chatStandaloneMessage);
      String chatHint = assistant.getChatHint()
          .getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      txtChatHint.setText(chatHint);
      String chatTasksTitle = assistant.getChatTaskTitle()
          .getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      txtChatTaskTitle.setText(chatTasksTitle);
      chkAddChatToTasks.setSelected(assistant.isChatTaskEnabled());
      chkTaskFollowUpChat.setSelected(assistant.isTaskFollowUpChatEnabled());

      chkDefaultRole.setSelected(assistant.isDefaultRole());
      setTextInTextArea(txtRole, assistant.getRoleInstructions());

      // Refreshed each time, so providers added with addProvider appear in the table.
      mProviderTablePane.setAppDefinition(getAppDefinition());
      mProviderTablePane.setAssistant(assistant);
      mProviderTablePane.updateTable();

      // Only the viewer tab that is currently selected is filled and refreshed; the other is
      // filled when it is next selected.
      initViewerTabs();
      enableDisableControls();
      updateVisibleTabs();
      mPauseListeners = false;
    }
  }

  private void initViewerTabs() {
    initSelectedViewerTab();
  }

  /**
   * Runs for every tab selection change and from update(); it does nothing unless a viewer tab is
   * selected.
   */
  private void initSelectedViewerTab() {
    if (isTasksViewerTabSelected()) {
      initTasksViewerTab();
    }
    else if (isChatViewerTabSelected()) {
      initChatViewerTab();
    }
  }

  /**
   * Books are filled before chapters because populateChapterCombo reads the selected book. All
   * three combos are filled before the viewer refresh.
   */
  private void initTasksViewerTab() {
    if (mViewer != null) {
      populateBookCombo();
      populateChapterCombo();
      populateLanguageCombo();
      mViewer.refreshViewer();
    }
  }

  /**
   * The language combo is filled first, and refreshChatViewer also clears the standalone
   * conversation.
   */
  private void initChatViewerTab() {
    if (mChatViewer != null) {
      populateChatViewerLanguageCombo();
      refreshChatViewer();
    }
  }

  private boolean isTasksViewerTabSelected() {
    return (mTabs != null) && (mTabs.getSelectedComponent() == mTasksViewerTab);
  }

  private boolean isChatViewerTabSelected() {
    return (mTabs != null) && (mTabs.getSelectedComponent() == mChatViewerTab);
  }

  /**
   * Callback for the tasks viewer: returns the path of the tasks page just written.
   */
  @Override
  public String onWriteHtmlFilesForViewer() {
    return exportTasksAsHtml();
  }

  /**
   * Writes into <HTML output dir>/<package name>/plans, copies the fonts next to the page, and
   * builds the tasks page for the combo reference and language. The page goes to a freshly named
   * file, and its path is returned.
   */
  public String exportTasksAsHtml() {
    String destDir =
        FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(),
            "plans");
    FileUtils.makeDirectories(destDir);
    exportFontsForHtml(destDir);
    AssistantDisplayWriter writer = getAssistantDisplayWriter();
    Reference ref = getReferenceFromCombos();
    String html = writer.getHtmlForAssistantTasksPage(ref);
    String htmlFilename = getPreviewHtmlFilename(destDir, TASKS_PREVIEW_PREFIX);
    FileUtils.writeToFile(html, htmlFilename);

    return htmlFilename;
  }

  /**
   * Writes the response page for one task using the tasks viewer's reference and language;
   * onAssistantTaskSelected loads it before streaming starts.
   */
  private String exportTaskAsHtml(AssistantTask task) {
    String destDir =
        FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(),
            "plans");
    FileUtils.makeDirectories(destDir);
    exportFontsForHtml(destDir);
    AssistantDisplayWriter writer = getAssistantDisplayWriter();
    Reference ref = getReferenceFromCombos();
    String html = writer.getHtmlForAssistantResponsePage(task, ref, "");
    String htmlFilename = getPreviewHtmlFilename(destDir, TASK_PREVIEW_PREFIX);
    FileUtils.writeToFile(html, htmlFilename);

    return htmlFilename;
  }

  /**
   * The language code comes from the tasks viewer combo; exportStandaloneChatAsHtml overrides it
   * with the chat viewer's language.
   */
  @NotNull
  private AssistantDisplayWriter getAssistantDisplayWriter() {
    AssistantDisplayWriter writer = new AssistantDisplayWriter(getLibrary(), getAssistant());
    writer.setLangCode(getLanguageFromCombo());
    return writer;
  }

  /**
   * Each font in the app config is copied into plans/fonts under its own file name, next to the
   * pages that use it.
   */
  private void exportFontsForHtml(String destDir) {
    String fontsDir = FileUtils.fileSep(destDir, "fonts");
    FileUtils.makeDirectories(fontsDir);
    for (Font font : getLibrary().getAppConfig().getFonts()) {
      String srcFilename = FileManager.getFullFontFilename(font, getLibrary().getDataDir());
      String destFilename = FileUtils.fileSep(fontsDir, FileUtils.filenameWithoutPath(srcFilename));
      FileUtils.copyFileWithRetryIfDifferent(srcFilename, destFilename, 3, 200L);
    }
  }

  /**
   * Sends viewer link ids to their actions. The exact ids and the "ASSISTANT-ASK-" and
   * "ASSISTANT-STOP" cases are tested before the general "ASSISTANT-" prefix, because they share
   * it.
   */
  @Override
  public void onLinkClickInViewer(String elementId) {
    Assistant assistant = getAssistant();
    if (assistant != null) {
      if (elementId.startsWith("AT-")) {
        // "AT-" is three characters, so "AT-2" gives index 2 in the assistant's task list.
        int index = StringUtils.getIntFromString(elementId.substring(3));
        AssistantTask task = assistant.getTasks().get(index);

        onAssistantTaskSelected(task);
      }
      else if (elementId.equals("ASSISTANT-CHAT")) {
        // Clears the task chat history, then shows a chat page with an empty query and marks it as
        // visible.
        AIManager manager = getAIManager();
        if (manager != null) {
          manager.clearChatHistory(TASK_CHAT_CONVERSATION_ID);
        }
        String htmlFilename = exportChatAsHtml("");
        mViewer.loadHtmlFilename(htmlFilename);
        mChatVisible = true;
      }
      else if (elementId.startsWith("ASSISTANT-ASK-")) {
        // "ASSISTANT-ASK-" is 14 characters. "ASSISTANT-ASK-what%20is" decodes to "what is", and
        // blank queries are ignored.
        String encodedQuery = elementId.substring(14);
        String query = decodeUrlPath(encodedQuery);
        if (StringUtils.isNotBlank(query)) {
          onAssistantQuerySubmitted(query);
        }
      }
      else if (elementId.equals("ASSISTANT-STOP")) {
        this.stopAIManager();
        writeJavaScriptToUiThread("hideCursor();");
      }
      else if (elementId.startsWith("ASSISTANT-")) {
        // "ASSISTANT-" is 10 characters, so "ASSISTANT-button-back" gives "button-back"; any other
        // suffix is ignored.
        String buttonType = elementId.substring(10);
        if (buttonType.equals("button-back")) {
          mViewer.refreshViewer();
          mChatVisible = false;
        }
        else if (buttonType.equals("button-ask")) {
          // Shows the chat controls in the page already loaded instead of reloading, and marks
          // chat as visible so the next question is appended.
          mChatVisible = true;
          writeJavaScriptToUiThread("showTaskChatControls();");
        }
      }
    }
  }

  /**
   * Only asking and stopping exist in the standalone chat page; both act on mChatViewer.
   */
  private void onLinkClickInChatViewer(String elementId) {
    if (elementId.startsWith("ASSISTANT-ASK-")) {
      String encodedQuery = elementId.substring(14);
      String query = decodeUrlPath(encodedQuery);
      if (StringUtils.isNotBlank(query)) {
        onAssistantChatQuerySubmitted(query);
      }
    }
    else if (elementId.equals("ASSISTANT-STOP")) {
      this.stopAIManager();
      writeJavaScriptToUiThread(mChatViewer, "hideCursor();");
    }
  }

  /**
   * Loads the task's response page, then streams the reply into it. When follow-up chat is
   * enabled, the prompt messages become the task chat history first, so a later question continues
   * the same conversation.
   */
  private void onAssistantTaskSelected(AssistantTask task) {
    String htmlFilename = exportTaskAsHtml(task);
    mViewer.loadHtmlFilename(htmlFilename);
    mChatVisible = false;
    Assistant assistant = getLibrary().getAssistant();
    Reference selectedReference = this.getReferenceFromCombos();
    String lang = getLanguageFromCombo();
    Messages promptMessages = getLibrary().buildAssistantPromptMessages(task, selectedReference,
        lang);

    AIManager manager = getAIManager();
    AIProvider provider = assistant.getFirstEnabledProvider();
    // Final local, so the anonymous listener below sees the decision made when the request
    // started.
    boolean saveForFollowUp = assistant.isTaskFollowUpChatEnabled() && (manager != null);
    if (saveForFollowUp) {
      manager.setChatHistory(TASK_CHAT_CONVERSATION_ID, promptMessages);
    }
    ResponseListener listener = new ResponseListener() {
      @Override
      public void onResponseSuccess(String response) {
        if (saveForFollowUp) {
          // The "[DONE]" chunk closes the pending reply in the history. Every other chunk is
          // appended to it, and each chunk, "[DONE]" included, is still forwarded to the viewer.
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
        if (saveForFollowUp) {
          // The unfinished reply is discarded from the history, and the cursor is hidden because
          // no "[DONE]" chunk will follow.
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

    // Nothing is sent without both a manager and an enabled provider; the page then stays without
    // a response.
    if ((manager != null) && (provider != null)) {
      manager.sendMessages(promptMessages, listener, task.getTemperature());
    }
  }

  /**
   * Stops any running reply, then appends the question to the open chat page or writes a new chat
   * page with the question filled in. The question is then sent with the task chat history.
   */
  private void onAssistantQuerySubmitted(String query) {
    this.stopAIManager();
    if (mChatVisible && (mViewer != null)) {
      writeJavaScriptToUiThread("addChatQuestion(\"" + encodeForJavaScript(query) + "\");");
    }
    else {
      String htmlFilename = exportChatAsHtml(query);
      mViewer.loadHtmlFilename(htmlFilename);
      mChatVisible = true;
    }
    Assistant assistant = getLibrary().getAssistant();
    Reference selectedReference = this.getReferenceFromCombos();
    String lang = getLanguageFromCombo();

    AIManager manager = getAIManager();
    AIProvider provider = (assistant != null) ? assistant.getFirstEnabledProvider() : null;
    String systemRole = "";
    // Provider and assistant must both exist to read role instructions; otherwise the system role
    // stays "".
    if ((assistant != null) && (provider != null) && !provider.hasAssistantId()) {
      // Without an assistant id, the role instructions are sent as the system role.
      systemRole = assistant.getRoleInstructions();
    }

    // With a manager, the prompt carrying the reference joins the task chat history, and the
    // returned messages include that history. The library-built messages are used only when there
    // is no manager, and the send below needs one anyway.
    Messages promptMessages = (manager != null)
        ? manager.addUserMessageToHistory(TASK_CHAT_CONVERSATION_ID,
            buildAssistantChatPrompt(query, selectedReference,
            lang), systemRole)
        : getLibrary().buildAssistantPromptMessagesForQuery(query, selectedReference,
            lang);

    ResponseListener listener = new ResponseListener() {
      @Override
      public void onResponseSuccess(String response) {
        if (manager != null) {
          if ("[DONE]".equals(response)) {
            manager.finalizeAssistantResponse(TASK_CHAT_CONVERSATION_ID, MAX_CHAT_MESSAGES);
          }
          else {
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

    // Chat questions use the default temperature, while task responses use each task's own
    // temperature.
    if ((manager != null) && (provider != null)) {
      manager.sendMessages(promptMessages, listener, AssistantTask.getDefaultTemperature());
    }
  }

  /**
   * Adds the reference to the assistant's prompt when a display string exists. A prompt "P" with
   * display "Book 3" becomes "P Reference: Book 3."; a blank display adds nothing.
   */
  private String buildAssistantChatPrompt(String query, Reference selectedReference, String lang) {
    Assistant assistant = getLibrary().getAssistant();
    String prompt = (assistant != null) ? assistant.getPromptForUserQuery(query, lang) : query;

    if (selectedReference != null) {
      BookCollection bc = getLibrary().getCurrentBookCollection();
      String refDisplay =
          (bc != null) ? getLibrary().getReferenceDisplayString(bc, selectedReference,
              true, false) : "";
      if (StringUtils.isNotBlank(refDisplay)) {
        prompt = prompt + " Reference: " + refDisplay + ".";
      }
    }

    return prompt;
  }

  /**
   * Echoes the question in the chat viewer, then sends it with the standalone history. When the
   * assistant, manager or enabled provider is missing, an error text is written instead.
   */
  private void onAssistantChatQuerySubmitted(String query) {
    this.stopAIManager();
    if (mChatViewer != null) {
      writeJavaScriptToUiThread(mChatViewer, "addChatQuestion(\"" + encodeForJavaScript(query)
          + "\");");
    }

    Assistant assistant = getLibrary().getAssistant();
    AIManager manager = getAIManager();
    AIProvider provider = (assistant != null) ? assistant.getFirstEnabledProvider() : null;
    if ((assistant != null) && (manager != null) && (provider != null)) {
      String lang = getChatViewerLanguageFromCombo();
      String prompt = assistant.getPromptForUserQuery(query, lang);
      // Only providers without an assistant id get the role instructions as the system role.
      String systemRole = provider.hasAssistantId() ? "" : assistant.getRoleInstructions();
      Messages promptMessages =
          manager.addUserMessageToHistory(STANDALONE_CHAT_CONVERSATION_ID, prompt, systemRole);

      ResponseListener listener = new ResponseListener() {
        @Override
        public void onResponseSuccess(String response) {
          // Same streaming rule as in the tasks viewer, but kept under the standalone conversation
          // id and written to mChatViewer.
          if ("[DONE]".equals(response)) {
            manager.finalizeAssistantResponse(STANDALONE_CHAT_CONVERSATION_ID, MAX_CHAT_MESSAGES);
          }
          else {
            manager.appendAssistantResponse(STANDALONE_CHAT_CONVERSATION_ID, response);
          }
          writeResponseToUiThread(mChatViewer, response);
        }

        @Override
        public void onResponseError(String error) {
          manager.resetPendingAssistantResponse(STANDALONE_CHAT_CONVERSATION_ID);
          writeResponseToUiThread(mChatViewer, "Error: " + error);
          writeJavaScriptToUiThread(mChatViewer, "hideCursor();");
        }

        @Override
        public void onFailure(String message) {
          manager.resetPendingAssistantResponse(STANDALONE_CHAT_CONVERSATION_ID);
          writeResponseToUiThread(mChatViewer, message);
          writeJavaScriptToUiThread(mChatViewer, "hideCursor();");
        }
      };

      manager.sendMessages(promptMessages, listener, AssistantTask.getDefaultTemperature());
    }
    else {
      // Hides the cursor as well, as the error paths of a real request do.
      writeResponseToUiThread(mChatViewer, "Error: No AI provider has been configured.");
      writeJavaScriptToUiThread(mChatViewer, "hideCursor();");
    }
  }

  /**
   * The single-argument write helpers always target the tasks viewer.
   */
  private void writeResponseToUiThread(String response) {
    writeResponseToUiThread(mViewer, response);
  }

  /**
   * Platform.runLater runs the write on the JavaFX application thread, whichever thread delivers
   * the chunk.
   */
  private void writeResponseToUiThread(ViewerPanel viewer, String response) {
    Platform.runLater(() ->
        writeChunkReceivedToViewer(viewer, response));
  }

  /**
   * Builds the chat page for the tasks viewer with the combo reference and the first question,
   * using the tasks viewer language.
   */
  private String exportChatAsHtml(String query) {
    String destDir =
        FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(),
            "plans");
    FileUtils.makeDirectories(destDir);
    exportFontsForHtml(destDir);
    AssistantDisplayWriter writer = getAssistantDisplayWriter();
    Reference ref = getReferenceFromCombos();
    String html = writer.getHtmlForAssistantChatPage(ref, query, "", false);
    String htmlFilename = getPreviewHtmlFilename(destDir, CHAT_PREVIEW_PREFIX);
    FileUtils.writeToFile(html, htmlFilename);

    return htmlFilename;
  }

  private String exportStandaloneChatAsHtml() {
    String destDir =
        FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(),
            "plans");
    FileUtils.makeDirectories(destDir);
    exportFontsForHtml(destDir);
    AssistantDisplayWriter writer = getAssistantDisplayWriter();
    // Overrides the tasks language set in getAssistantDisplayWriter, so the standalone page
    // follows the chat viewer's own combo.
    writer.setLangCode(this.getChatViewerLanguageFromCombo());
    String html = writer.getHtmlForAssistantChatPage("", "");
    String htmlFilename = getPreviewHtmlFilename(destDir, STANDALONE_CHAT_PREVIEW_PREFIX);
    FileUtils.writeToFile(html, htmlFilename);

    return htmlFilename;
  }

  /**
   * Deletes older files with the same prefix, then makes a new name from the current millis and
   * nanoTime. The result looks like "assistant-chat-preview-<millis>-<nanos>.html".
   * Long.toUnsignedString keeps the name free of a minus sign, since nanoTime can be negative.
   */
  private static String getPreviewHtmlFilename(String destDir, String prefix) {
    FileUtils.deleteFilesStartingWith(destDir, prefix);
    String filename =
        prefix + System.currentTimeMillis() + "-" + Long.toUnsignedString(System.nanoTime()) +
            ".html";
    return FileUtils.fileSep(destDir, filename);
  }

  /**
   * URLDecoder also turns "+" into a space. Malformed input such as "%zz" throws, and then the raw
   * text is returned.
   */
  private String decodeUrlPath(String encodedPath) {
    try {
      return URLDecoder.decode(encodedPath, StandardCharsets.UTF_8.name());
    }
    catch (Exception e) {
      return encodedPath;
    }
  }

  private void writeJavaScriptToUiThread(String js) {
    writeJavaScriptToUiThread(mViewer, js);
  }

  private void writeJavaScriptToUiThread(ViewerPanel viewer, String js) {
    Platform.runLater(
        () -> runJavaScript(viewer, js)
    );
  }

  /**
   * Runs on the JavaFX thread. The manager converts the chunk into JavaScript. Without a manager,
   * the chunk is rendered from markdown to HTML and wrapped in a setResponseHtml call. Blank
   * scripts are skipped.
   */
  private void writeChunkReceivedToViewer(ViewerPanel viewer, String response) {
    AIManager manager = getAIManager();
    String javaScript = (manager != null) ? manager.getJavaScriptToRunInViewer(response) :
        "setResponseHtml(\"" + encodeForJavaScript(
        BaseAIManager.formatMarkdownAsHtml(response)) + "\");";
    if (StringUtils.isNotBlank(javaScript)) {
      runJavaScript(viewer, javaScript);
    }
  }

  /**
   * Null viewers are skipped, which covers the viewer-disabled case where mViewer and mChatViewer
   * are never built.
   */
  private void runJavaScript(ViewerPanel viewer, String js) {
    if (viewer != null) {
      viewer.runJavaScript(js);
    }
  }

  /**
   * Prepares text for a double-quoted JavaScript string literal, as used by addChatQuestion and
   * setResponseHtml. Backslashes are doubled first, so the escapes added after them are not
   * doubled again. CR is dropped and LF becomes \n, so a CRLF line ending becomes one \n. For
   * example, say "hi" becomes say \"hi\". Null gives "".
   */
  private static String encodeForJavaScript(String input) {
    if (input == null) {
      return "";
    }

    return input
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r", "")
        .replace("\n", "\\n");
  }

  /**
   * Returns the cached manager when the first enabled provider is the same instance. Otherwise it
   * creates one for that provider's service: Anthropic, Gloo, or OpenAIManager for any other
   * service. With no assistant or no enabled provider, the cached value, possibly null, is
   * returned unchanged.
   */
  private AIManager getAIManager() {
    Assistant assistant = getAssistant();
    if (assistant != null) {
      AIProvider provider = assistant.getFirstEnabledProvider();
      if (provider != null) {
        if ((mAIManager == null) || (mAIManager.getProvider() != provider)) {
          if (provider.getProviderService() == AIProviderService.ANTHROPIC) {
            mAIManager = new AnthropicManager(provider);
          }
          else if (provider.getProviderService() == AIProviderService.GLOO) {
            mAIManager = new GlooManager(provider);
          }
          else {
            mAIManager = new OpenAIManager(provider);
          }
        }
      }
    }

    return mAIManager;
  }

  /**
   * Never creates a manager; it only stops threads on one that already exists.
   */
  private void stopAIManager() {
    if (mAIManager != null) {
      mAIManager.stopThreads();
    }
  }

  /**
   * Implemented by the host window; the two links on the chat settings tab call it with the
   * current library.
   */
  public interface NavigationListener {
    void showContentsMenuPage(AppLibrary library);
    void showBottomNavigationPage(AppLibrary library);
  }
}

/*
 * Edits an assistant task in a dialog with four tabs: name, title and prompt; the verse contexts;
 * Old and New Testament groups with include and exclude lists of book ids; and book collections.
 * If no task is passed in, the constructor adds a new one to the assistant right away and flags
 * it, so cancelling removes it again. updateFields copies the task into the controls once, after
 * the tabs are built. saveTask copies the controls back only on confirm. Each text field's
 * document listener calls updateButtons, so OK is enabled only while name, title and prompt are
 * all non-blank.
 */
package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.reader.table.BookCollectionSelectionTablePane;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.assistant.AssistantTaskContext;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AssistantTaskDialog extends BaseDialog {
   private final Assistant mAssistant;
   private final JTabbedPane mTabs;
   private final AppLibrary mLibrary;
   /**
    * Set once in the constructor, either to the task passed in or to a freshly added one.
    */
   private AssistantTask mTask;
   private JTextField txtName;
   private JTextField txtTitle;
   private JTextArea txtPrompt;
   /**
    * True only when the constructor created the task; cancel() checks it to undo that addition.
    */
   private boolean mNewTask = false;
   private JCheckBox chkContextChapter;
   private JCheckBox chkContextVerse;
   private JCheckBox chkContextVerses;
   private JCheckBox chkBooksOT;
   private JCheckBox chkBooksNT;
   private JTextField txtBooksInclude;
   private JTextField txtBooksExclude;
   private JRadioButton radBookCollectionsSelected;
   private JRadioButton radBookCollectionsAll;
   private BookCollectionSelectionTablePane mBookCollectionsTable;

   public AssistantTaskDialog(Window window, AppLibrary library, Assistant assistant, AssistantTask task, Settings settings) {
      // getTitle is static because it runs before super() finishes. A null task gives the "add"
      // title and any other task the "edit" title.
      super(window, getTitle(task));

      mLibrary = library;
      mAssistant = assistant;
      mTask = task;
      if(mTask == null) {
         // The new task joins the assistant's task list before the user confirms anything.
         mTask = assistant.getTasks().add();
         mNewTask = true;
      }

      // Must come before buildTabs, because buildBookCollectionsTab passes getSettings() to the
      // collection table.
      setSettings(settings);
      
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout());
      setContentPane(mainPanel);
      mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
      
      mTabs = new JTabbedPane();
      buildTabs();
      mainPanel.add(mTabs, BorderLayout.CENTER);
      
      JPanel buttonPanel = buildOkCancelButtonPanel();
      setOkButtonAsDefault(true);
      mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

      int usedWidth = dialogUnitXToPixels(380);
      // The height is 280 dialog units plus another 50, which leaves room below the tabs for the
      // button panel.
      int usedHeight = dialogUnitYToPixels(280) + dialogUnitYToPixels(50);
      setSize(usedWidth, usedHeight);
      setLocationRelativeTo(window);

      // The order matters. updateFields writes into controls that exist only after buildTabs, and
      // updateButtons then sets OK from the loaded text.
      updateFields();
      updateButtons();
   }

   private void buildTabs() {
      JPanel tabTask = buildTaskTab();
      mTabs.addTab(getString("Assistant_Task"), tabTask);

      JPanel tabContext = buildContextTab();
      mTabs.addTab(getString("Assistant_Task_Context"), tabContext);

      JPanel tabBooks = buildBooksTab();
      mTabs.addTab(getString("Books"), tabBooks);

      JPanel tabBookCollections = buildBookCollectionsTab();
      mTabs.addTab(getString("Book_Collections"), tabBookCollections);
   }

   private JPanel buildTaskTab() {
      JPanel formPanel = new JPanel();
      
      // Cell constraints read "column, row, column span, row span". For example, "3, 20, 5, 5"
      // puts the prompt across columns 3–7 (80, 60, grow, 6 and 70 dlu) and rows 20–24, which are
      // five rows of 15 dlu each.
      FormLayout layout = new FormLayout(
         "12dlu, 10dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu", 
         "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 4dlu, pref, 4dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu");
      formPanel.setLayout(layout);
      // One listener serves all the text fields on this tab, and each edit re-runs updateButtons.
      DocumentListener listener = createDocumentListener();

      JLabel lbl = buildBoldLabel(getString("Assistant_Task_Name"));
      formPanel.add(lbl, "2, 2, 6, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Name_Info"));
      formPanel.add(lbl, "2, 4, 6, 1");
      txtName = new JTextField();
      formPanel.add(txtName, "3, 6, 3, 1");
      txtName.getDocument().addDocumentListener(listener);


      lbl = buildBoldLabel(getString("Assistant_Task_Title"));
      formPanel.add(lbl, "2, 8, 6, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Title_Info"));
      formPanel.add(lbl, "2, 10, 6, 1");
      txtTitle = new JTextField();
      formPanel.add(txtTitle, "3, 12, 3, 1");
      txtTitle.getDocument().addDocumentListener(listener);
      JButton btnTitleTranslations = new JButton(getString("Button_Translations"));
      formPanel.add(btnTitleTranslations, "7, 12, 1, 1");
      // Opens the translations editor on the task's live title object; see showTitleTranslations.
      btnTitleTranslations.addActionListener(e -> showTitleTranslations());

      lbl = buildBoldLabel(getString("Assistant_Task_Prompt"));
      formPanel.add(lbl, "2, 14, 6, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Prompt_Info_1"));
      formPanel.add(lbl, "2, 16, 6, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Prompt_Info_2"));
      formPanel.add(lbl, "2, 18, 6, 1");
      txtPrompt = buildTextArea(listener);
      JScrollPane scrollPane = new JScrollPane(txtPrompt);
      formPanel.add(scrollPane, "3, 20, 5, 5");

      return formPanel;
   }

   private JPanel buildContextTab() {
      JPanel formPanel = new JPanel();

      FormLayout layout = new FormLayout(
         "12dlu, 10dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu, 12dlu",
         "12dlu, 12dlu, 1dlu, pref, 4dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu");
      formPanel.setLayout(layout);

      JLabel lbl = buildBoldLabel(getString("Assistant_Task_Context"));
      formPanel.add(lbl, "2, 2, 6, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Context_Info_1"));
      formPanel.add(lbl, "2, 4, 6, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Context_Info_2"));
      formPanel.add(lbl, "2, 6, 6, 1");
      // These default to checked, but updateFields later sets each one from the task's contexts.
      chkContextChapter = new JCheckBox(getString("Assistant_Task_Context_Chapter"), true);
      formPanel.add(chkContextChapter, "3, 8, 6, 1");
      chkContextVerse = new JCheckBox(getString("Assistant_Task_Context_Verse"), true);
      formPanel.add(chkContextVerse, "3, 10, 6, 1");
      chkContextVerses = new JCheckBox(getString("Assistant_Task_Context_Verses"), true);
      formPanel.add(chkContextVerses, "3, 12, 6, 1");

      return formPanel;
   }

   private JPanel buildBooksTab() {
      JPanel formPanel = new JPanel();

      FormLayout layout = new FormLayout(
         "12dlu, 10dlu, 80dlu, 60dlu, 10dlu:grow, 6dlu, 80dlu, 12dlu",
         "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu, 12dlu, pref, 6dlu, pref, 2dlu, 15dlu, 8dlu, pref, 2dlu, 15dlu");
      formPanel.setLayout(layout);
      DocumentListener listener = createDocumentListener();

      JLabel lbl = buildBoldLabel(getString("Books"));
      formPanel.add(lbl, "2, 2, 6, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Books_Info"));
      formPanel.add(lbl, "2, 4, 6, 1");
      // The initial checked state is also replaced by updateFields, which reads the task's book
      // groups.
      chkBooksOT = new JCheckBox(getString("Assistant_Task_OT_Books"), true);
      formPanel.add(chkBooksOT, "3, 6, 6, 1");
      chkBooksNT = new JCheckBox(getString("Assistant_Task_NT_Books"), true);
      formPanel.add(chkBooksNT, "3, 8, 6, 1");

      lbl = buildMultiLineLabel(getString("Assistant_Task_Books_Include_Info"));
      formPanel.add(lbl, "2, 10, 6, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Books_Include"));
      formPanel.add(lbl, "3, 12, 5, 1");
      txtBooksInclude = new JTextField();
      formPanel.add(txtBooksInclude, "3, 14, 3, 1");
      txtBooksInclude.getDocument().addDocumentListener(listener);
      JButton btnSelectBooksToInclude = new JButton(getString("Assistant_Task_Books_Select"));
      formPanel.add(btnSelectBooksToInclude, "7, 14, 1, 1");
      btnSelectBooksToInclude.addActionListener(e -> selectBooksToInclude());


      lbl = buildMultiLineLabel(getString("Assistant_Task_Books_Exclude"));
      formPanel.add(lbl, "3, 16, 5, 1");
      txtBooksExclude = new JTextField();

      formPanel.add(txtBooksExclude, "3, 18, 3, 1");
      txtBooksExclude.getDocument().addDocumentListener(listener);
      JButton btnSelectBooksToExclude = new JButton(getString("Assistant_Task_Books_Select"));
      formPanel.add(btnSelectBooksToExclude, "7, 18, 1, 1");
      btnSelectBooksToExclude.addActionListener(e -> selectBooksToExclude());

      return formPanel;
   }

    private void selectBooksToInclude() {
      selectBooks(txtBooksInclude);
    }


    private void selectBooksToExclude() {
      selectBooks(txtBooksExclude);
    }

    /**
     * Parses the field's current text into book ids and pre-checks them in the book picker. If the
     * picker succeeds, the chosen ids are joined back into the field. Setting the text fires the
     * field's document listener, which re-runs updateButtons. If the picker is cancelled, the
     * field is left as it was.
     */
    private void selectBooks(JTextField txtBooks) {
        List<String> bookIds = AssistantTask.getItemsListFromString(txtBooks.getText());
         AssistantTaskSelectBooksDialog dlg = new AssistantTaskSelectBooksDialog(getRootWindow(), getSettings());
         dlg.setSelectedBookIds(bookIds);
         dlg.setVisible(true);
         if(dlg.isSuccessful()) {
            List<String> selectedBookIds = dlg.getSelectedBookIds();
            String listStr = AssistantTask.getStringFromList(selectedBookIds);
            txtBooks.setText(listStr);
         }
   }

    /**
     * Five columns, with the table placed in column 4, row 10. Both of those are the growing
     * tracks, so the table takes the remaining width and height.
     */
    private JPanel buildBookCollectionsTab() {
      JPanel formPanel = new JPanel();

      FormLayout layout = new FormLayout(
         "12dlu, 12dlu,     12dlu,  10dlu:grow,       12dlu",
         "12dlu, 12dlu,    1dlu,   pref,   4dlu,     15dlu,   1dlu, 15dlu,        6dlu,    12dlu:grow,   6dlu");
      formPanel.setLayout(layout);
      createDocumentListener();
      // Both radio buttons share this listener, so switching between them runs
      // updateBookCollectionTableState.
      ActionListener actionListener = e -> updateBookCollectionTableState();

      JLabel lbl = buildBoldLabel(getString("Book_Collections"));
      formPanel.add(lbl, "2, 2, 3, 1");
      lbl = buildMultiLineLabel(getString("Assistant_Task_Book_Collections_Info"));
      formPanel.add(lbl, "2, 4, 3, 1");

      // The button group keeps exactly one of "all" and "selected" chosen.
      ButtonGroup buttonGroup = new ButtonGroup();
      radBookCollectionsAll = new JRadioButton(getString("Assistant_Task_Book_Collections_All"), true);
      formPanel.add(radBookCollectionsAll, "3, 6, 2, 1");
      buttonGroup.add(radBookCollectionsAll);
      radBookCollectionsAll.addActionListener(actionListener);

      radBookCollectionsSelected = new JRadioButton(getString("Assistant_Task_Book_Collections_Selected"), false);
      formPanel.add(radBookCollectionsSelected, "3, 8, 2, 1");
      buttonGroup.add(radBookCollectionsSelected);
      radBookCollectionsSelected.addActionListener(actionListener);

      mBookCollectionsTable = new BookCollectionSelectionTablePane(getSettings());
      formPanel.add(mBookCollectionsTable, "4, 10, 1, 1");

      return formPanel;
   }

   private void updateBookCollectionTableState() {
      radBookCollectionsSelected.isSelected();
   }

   @NotNull
   private DocumentListener createDocumentListener() {
      // The cast turns the lambda into a DocumentListener; each document change re-evaluates the
      // OK button.
      return (SimpleDocumentListener) e -> updateButtons();
   }

   private void updateFields() {
      // Name and title are shown in the interface language, as returned by
      // getStringForLanguageOrDefaultOrFirst on the task's translations.
      String name = mTask.getName().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      txtName.setText(name);
      String title = mTask.getTitle().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage());
      txtTitle.setText(title);
      setTextInTextArea(txtPrompt, mTask.getPrompt());

      // Each box shows whether its context is in the task's set. saveTask rebuilds the set from
      // these same three boxes.
      chkContextChapter.setSelected(mTask.getContexts().contains(AssistantTaskContext.CHAPTER));
      chkContextVerses.setSelected(mTask.getContexts().contains(AssistantTaskContext.VERSES));
      chkContextVerse.setSelected(mTask.getContexts().contains(AssistantTaskContext.VERSE));

      // "OT" and "NT" must be the same literals that saveTask writes into the include groups.
      chkBooksOT.setSelected(mTask.getIncludeBookGroups().contains("OT"));
      chkBooksNT.setSelected(mTask.getIncludeBookGroups().contains("NT"));
      txtBooksInclude.setText(mTask.getIncludeBooksAsString());
      txtBooksExclude.setText(mTask.getExcludeBooksAsString());

      // Both radio buttons are set explicitly from the single include-all flag.
      radBookCollectionsAll.setSelected(mTask.isIncludeAllBookCollections());
      radBookCollectionsSelected.setSelected(!mTask.isIncludeAllBookCollections());

      // Fills the collection table from the library and marks the task's included collections.
      mBookCollectionsTable.update(mLibrary, mTask.getIncludedBookCollections());
      updateBookCollectionTableState();

   }

   private void showTitleTranslations() {
      // TranslationsDialog receives the task's live title object, so a copy is taken first. If the
      // user cancels, copyFrom restores the title from this copy.
      Translations saved = new Translations(mTask.getTitle());
      TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), mTask.getTitle(),"Assistant_Task_Title", getSettings());
      dlg.setVisible(true);
      if(dlg.isSuccessful()) {
         // Refreshes only the title field. Unsaved edits in other fields are kept.
         txtTitle.setText(mTask.getTitle().getStringForLanguageOrDefaultOrFirst(getSettings().getInterfaceLanguage()));
      } else {
         mTask.getTitle().copyFrom(saved);
      }
   }

   private static String getTitle(AssistantTask task) {
      String stringId = task == null ? "Assistant_Task_Dialog_Add_Task" : "Assistant_Task_Dialog_Edit_Task";
      return StringManager.INSTANCE.getString(stringId);
   }

   /**
    * Nothing typed into the fields reaches the task, since only confirm calls saveTask. Title
    * translations accepted in the sub-dialog were already written to the task, and they are not
    * undone here.
    */
   @Override
   protected void cancel() {
      super.cancel();

      if(mNewTask) {
         mAssistant.getTasks().remove(mTask);
      }
   }

   @Override
   protected void confirm() {
      // Saves before hiding and flags success, so the caller can check isSuccessful once
      // setVisible returns.
      saveTask();
      setSuccessful(true);
      setVisible(false);
   }

   private void saveTask() {

      AssistantTask task = mTask;

      String name = txtName.getText();
      String title = txtTitle.getText();
      String lang = getSettings().getInterfaceLanguage();

      // If the name already has an entry for the interface language, only that entry is replaced.
      // Otherwise the single-argument setter is used. For example, with interface language "de"
      // and a name holding only "en", setName(name) is called.
      if (task.getName().hasTranslation(lang)) {
         task.setName(lang, name);
      } else {
         task.setName(name);
      }

      if (task.getTitle().hasTranslation(lang)) {
         task.setTitle(lang, title);
      } else {
         task.setTitle(title);
      }

      String prompt = getTextFromTextArea(txtPrompt);
      // The prompt is stored trimmed, but the text area itself is left as is.
      task.setPrompt(prompt.trim());

      // Contexts are cleared and re-added in the order CHAPTER, VERSE, VERSES, one for each
      // checked box.
      task.getContexts().clear();
      if(chkContextChapter.isSelected()) {
         task.getContexts().add(AssistantTaskContext.CHAPTER);
      }
      if(chkContextVerse.isSelected()) {
         task.getContexts().add(AssistantTaskContext.VERSE);
      }
      if(chkContextVerses.isSelected()) {
         task.getContexts().add(AssistantTaskContext.VERSES);
      }

      // Book groups are rebuilt from the two checkboxes, so unchecking both leaves the set empty.
      task.getIncludeBookGroups().clear();
      if(chkBooksOT.isSelected()) {
         task.getIncludeBookGroups().add("OT");
      }
      if(chkBooksNT.isSelected()) {
         task.getIncludeBookGroups().add("NT");
      }
      // The include and exclude lists are stored as trimmed text; AssistantTask handles splitting
      // them into ids.
      task.setIncludeBooks(txtBooksInclude.getText().trim());
      task.setExcludeBooks(txtBooksExclude.getText().trim());

      List<BookCollection> selectedBookCollections = mBookCollectionsTable.getSelectedBookCollections();

      // The included list is always cleared. It is refilled only when "selected" is chosen, so
      // choosing "all" drops any earlier picks.
      task.getIncludedBookCollections().clear();
      if(radBookCollectionsAll.isSelected()) {
         task.setIncludeAllBookCollections(true);
      } else {
         task.setIncludeAllBookCollections(false);
         task.getIncludedBookCollections().addAll(selectedBookCollections);
      }
   }

   /**
    * Runs once from the constructor and then after every document change in the text fields. Name
    * and title are trimmed before the blank check.
    */
   private void updateButtons() {
      String name = txtName.getText().trim();
      String title = txtTitle.getText().trim();
      String prompt = getTextFromTextArea(txtPrompt);
      getOkButton().setEnabled(StringUtils.isNotBlank(name) &&
         StringUtils.isNotBlank(title) &&
         StringUtils.isNotBlank(prompt));
   }

}

/*
 * Swing panel that edits a book quiz's display options: whether progress is shown, whether an
 * introduction page is used, and that page's text. Every edit calls save(), which writes all three
 * values to the quiz and then refreshes the enabled state. update() loads the values with
 * mPauseListeners set, so the document events fired by setting the text don't save back. The text
 * area is enabled only while the introduction page is checked. With no book or quiz nothing is
 * loaded or saved, but the enabled state is still refreshed.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.quiz.Quiz;

public class BookQuizDisplayPanel extends BaseCommonReaderPanel {

  public BookQuizDisplayPanel(CommonReaderSettings settings) {
    super(settings);

    buildPanel();
  }

  private void buildPanel() {
    FormLayout layout = new FormLayout(
            "6dlu, 12dlu, 20dlu, 40dlu, 40dlu, 3dlu, 90dlu:grow, 30dlu", 
            "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 10dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 6dlu, pref"
    );
    setLayout(layout);

    ActionListener actionListener = e -> { save(); };
    SimpleDocumentListener documentListener = e -> { save(); };

    JLabel lbl = buildBoldLabel(getString("Quiz_Progress"));
    add(lbl, "2, 2, 6, 1");
    lbl = buildMultiLineLabel(getString("Quiz_Display_Show_Progress_Info"));
    add(lbl, "2, 4, 6, 1");
    chkShowProgress = new JCheckBox(getString("Quiz_Display_Show_Progress"));
    chkShowProgress.addActionListener(actionListener);
    add(chkShowProgress, "3, 6, 5, 1");

    lbl = buildBoldLabel(getString("Quiz_Introduction_Page_Title"));
    add(lbl, "2, 8, 6, 1");
    lbl = buildMultiLineLabel(getString("Quiz_Introduction_Page_Info"));
    add(lbl, "2, 10, 6, 1");
    chkIntroPageEnabled = new JCheckBox(getString("Quiz_Intro_Enable"));
    chkIntroPageEnabled.addActionListener(actionListener);
    add(chkIntroPageEnabled, "3, 12, 5, 1");

    // The document listener makes each keystroke save the whole text.
    txtIntroPageText = buildTextArea(documentListener);
    txtIntroPageText.setRows(8);
    JScrollPane scrollPane = new JScrollPane(txtIntroPageText);
    // The "fill, fill" alignment lets the scroll pane take up the full cell of the last,
    // preferred-height row.
    add(scrollPane, "3, 14, 5, 1, fill, fill");
  }

  private void save() {
    if (!mPauseListeners) {
      Quiz quiz = getQuiz();
      if (quiz != null) {
        quiz.setShowQuizProgress(chkShowProgress.isSelected());
        quiz.setIntroductionPage(chkIntroPageEnabled.isSelected());
        // The text is saved even when the introduction page is disabled, so it is kept if the page
        // is turned back on.
        quiz.setIntroductionPageText(getTextFromTextArea(txtIntroPageText));
        enableDisableControls();
      }
    }
  }

  private Quiz getQuiz() {
    return mBook != null ? mBook.getQuiz() : null;
  }

  @Override
  public void update() {
    mPauseListeners = true;
    Quiz quiz = getQuiz();
    if (quiz != null) {
      chkShowProgress.setSelected(quiz.showsQuizProgress());
      chkIntroPageEnabled.setSelected(quiz.hasIntroductionPage());
      // Setting the text fires document events, which save() ignores because mPauseListeners is
      // set.
      setTextInTextArea(txtIntroPageText, quiz.getIntroductionPageText());
    }
    enableDisableControls();
    mPauseListeners = false;
  }

  private void enableDisableControls() {
    // Disabling the text area leaves its stored text unchanged.
    txtIntroPageText.setEnabled(chkIntroPageEnabled.isSelected());
  }

  public void setBook(Book book) {
    mBook = book;
  }

  private Book mBook;

  private JCheckBox chkShowProgress;
  
  private JCheckBox chkIntroPageEnabled;
  private JTextArea txtIntroPageText;
}

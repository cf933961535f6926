/*
 * Swing panel that edits a book quiz's pass mark and its access rule. The pass mark is stored as a
 * string, a percentage such as "80%" or a plain number of questions such as "7", and the spinner's
 * upper limit follows the chosen type. The access type is DEFAULT, AFTER, which stores the id of
 * another quiz book in the same collection, or CODE, which stores an access code, all kept in the
 * quiz's Features. update() fills every control with mPauseListeners set, so the events those
 * changes fire do not call save(). Any user edit then makes save() rewrite the whole state.
 * enableDisableControls keeps AFTER usable only while another quiz book is listed and selected.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.quiz.QuizAccessType;

public class BookQuizAccessPanel extends BaseCommonReaderPanel {

  public BookQuizAccessPanel(CommonReaderSettings settings) {
    super(settings);

    buildPanel();
  }

  private void buildPanel() {
    FormLayout layout = new FormLayout(
            "6dlu, 12dlu, 20dlu, 40dlu, 40dlu, 3dlu, 90dlu:grow, 30dlu", 
            "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 10dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 3dlu, 15dlu, 10dlu, 15dlu, 3dlu, 15dlu"
    );
    setLayout(layout);

    // Every control shares save(), which rewrites the pass mark and access settings together.
    ActionListener actionListener = e -> { save(); };
    ChangeListener changeListener = e -> { save(); };
    SimpleDocumentListener listener = e -> { save(); };

    JLabel lbl = buildBoldLabel(getString("Quiz_Pass_Mark_Title"));
    add(lbl, "2, 2, 6, 1");
    lbl = buildMultiLineLabel(getString("Quiz_Pass_Mark_Info"));
    add(lbl, "2, 4, 6, 1");
    lbl = buildLabel(getString("Quiz_Pass_Mark"));
    add(lbl, "4, 6, 1, 1");
    spnPassmark = new JSpinner(new SpinnerNumberModel(50, 0, 100, 1));
    add(spnPassmark, "5, 6, 1, 1");
    spnPassmark.addChangeListener(changeListener);
    cbxPassmarkType = new JComboBox<>();
    cbxPassmarkType.addItem(getString("Quiz_Pass_Mark_Percentage"));
    cbxPassmarkType.addItem(getString("Quiz_Pass_Mark_Number"));
    add(cbxPassmarkType, "7, 6, 1, 1");
    // Changing the type first rebuilds the spinner model, so the saved value is already clamped to
    // the new maximum.
    cbxPassmarkType.addActionListener((ActionEvent e) -> {
      updatePassmarkSpinnerModel();
      save();
    });

    lbl = buildBoldLabel(getString("Quiz_Access"));
    add(lbl, "2, 8, 6, 1");
    lbl = buildMultiLineLabel(getString("Quiz_Access_Info"));
    add(lbl, "2, 10, 6, 1");

    ButtonGroup buttonGroup = new ButtonGroup();
    radDefault = new JRadioButton(getString("Quiz_Access_Default"), true);
    radDefault.addActionListener(actionListener);
    add(radDefault, "3, 12, 5, 1");
    buttonGroup.add(radDefault);

    radAfter = new JRadioButton(getString("Quiz_Access_After"));
    radAfter.addActionListener(actionListener);
    add(radAfter, "3, 14, 5, 1");
    buttonGroup.add(radAfter);
    lbl = buildLabel(getString("Quiz_Access_After_Quiz"));
    add(lbl, "4, 16, 1, 1");
    cbxAfterQuiz = new JComboBox<>();
    cbxAfterQuiz.setEditable(false);
    add(cbxAfterQuiz, "5, 16, 3, 1");
    cbxAfterQuiz.addActionListener(actionListener);

    radCode = new JRadioButton(getString("Quiz_Access_Code"));
    radCode.addActionListener(actionListener);
    add(radCode, "3, 18, 5, 1");
    buttonGroup.add(radCode);

    lbl = buildLabel(getString("Quiz_Access_Code_Label"));
    add(lbl, "4, 20, 1, 1");
    txtCode = new JTextField();
    add(txtCode, "5, 20, 3, 1");
    txtCode.getDocument().addDocumentListener(listener);
  }

  /**
   * No-op while update() is loading controls or when the book has no quiz.
   */
  private void save() {
    if (!mPauseListeners) {
      Quiz quiz = getQuiz();
      if (quiz != null) {
        Features features = quiz.getFeatures();
        quiz.setPassMark(getPassmarkValueForSave());
        QuizAccessType accessType;
        // AFTER is chosen only with a real combo selection; a selected After radio with an empty
        // list falls through to DEFAULT because the code radio is not selected, and
        // enableDisableControls then moves the selection to Default.
        if (radAfter.isSelected() && hasAccessAfterQuizSelection()) {
          accessType = QuizAccessType.AFTER;
        } else if (radCode.isSelected()) {
          accessType = QuizAccessType.CODE;
        } else {
          accessType = QuizAccessType.DEFAULT;
        }
        features.setValue("access-type", accessType.getText());
        switch (accessType) {
          case AFTER:
            features.removeFeature("access-code");
            saveAccessAfterQuiz(features);
            break;
          case CODE:
            String code = txtCode.getText().trim();
            features.setValue("access-code", code);
            break;
          case DEFAULT:
            features.removeFeature("access-after");
            features.removeFeature("access-code");
            break;
          default:
            break;
        }
        enableDisableControls();
      }
    }
  }

  /**
   * The combo index maps straight into mQuizBookIds because updateQuizList fills both in the same
   * order; an index of -1 or out of range removes the key instead.
   */
  private void saveAccessAfterQuiz(Features features) {
    int index = cbxAfterQuiz.getSelectedIndex();
    if (mQuizBookIds != null && index >= 0 && index < mQuizBookIds.size()) {
      String quizId = mQuizBookIds.get(index);
      features.setValue("access-after", quizId);
    } else {
      features.removeFeature("access-after");
    }
  }

  private Quiz getQuiz() {
    return mBook != null ? mBook.getQuiz() : null;
  }

  /**
   * Needs mBookCollection set; the result includes the current book, which updateQuizList filters
   * out.
   */
  private Books getQuizBooks() {
    Books books = new Books();
    for (Book book : mBookCollection.getBooks()) {
      if (book.isQuizBook()) {
        books.add(book);
      }
    }
    return books;
  }

  @Override
  public void update() {
    // Items added to the combo and the type index set below fire action listeners; the flag makes
    // those calls to save() return at once.
    mPauseListeners = true;
    Quiz quiz = getQuiz();
    if (quiz != null) {
      getBookManager().loadBookIfNotAlready(mBookCollection, mBook);
      Features features = quiz.getFeatures();
      updatePassmarkControls(quiz);
      updateQuizList();
      QuizAccessType accessType = quiz.getAccessType();
      switch (accessType) {
        case AFTER:
          radAfter.setSelected(true);
          String quizId = features.getValueOrDefault("access-after", "");
          // If the stored id is no longer among the listed quiz books, the combo keeps whatever
          // selection updateQuizList left.
          int quizIndex = mQuizBookIds.indexOf(quizId);
          if (quizIndex >= 0) {
            cbxAfterQuiz.setSelectedIndex(quizIndex);
          }
          txtCode.setText("");
          break;
        case CODE:
          radCode.setSelected(true);
          txtCode.setText(features.getValueOrDefault("access-code", ""));
          break;
        case DEFAULT:
        default:
          radDefault.setSelected(true);
          txtCode.setText("");
          break;
      }
    }
    // Runs even without a quiz so the enabled state still matches the radios.
    enableDisableControls();
    mPauseListeners = false;
  }

  private void enableDisableControls() {
    boolean hasAfterQuizSelection = hasAccessAfterQuizSelection();
    // The After radio can't stay selected when nothing can be picked from the combo, so the
    // selection moves to Default.
    if (radAfter.isSelected() && !hasAfterQuizSelection) {
      radDefault.setSelected(true);
    }
    radAfter.setEnabled(hasAfterQuizSelection);
    cbxAfterQuiz.setEnabled(radAfter.isSelected() && hasAfterQuizSelection);
    txtCode.setEnabled(radCode.isSelected());
  }

  private boolean hasAccessAfterQuizSelection() {
    // mQuizBookIds is null until the first update(), so this is false before then.
    return mQuizBookIds != null && !mQuizBookIds.isEmpty() && cbxAfterQuiz.getSelectedIndex() >= 0;
  }

  private void updatePassmarkControls(Quiz quiz) {
    String passmark = quiz.getPassMark();
    // A blank pass mark is shown as "80%".
    if (StringUtils.isBlank(passmark)) {
      passmark = "80%";
    }
    boolean isPercentage = passmark.endsWith("%");
    int value = StringUtils.getFirstDigitsAsInt(passmark);
    // The type is set before the spinner because getPassmarkMaximum depends on it; e.g. "12" on a
    // quiz with 10 questions selects the number type, max 10, and shows 10.
    cbxPassmarkType.setSelectedIndex(isPercentage ? 0 : 1);
    updatePassmarkSpinnerModel();
    spnPassmark.setValue(getClampedPassmarkValue(value));
  }

  /**
   * The model is replaced because its maximum changes with the type, keeping the current value
   * clamped: switching an 80 percentage to number type on a 10-question quiz gives 10.
   */
  private void updatePassmarkSpinnerModel() {
    int value = getClampedPassmarkValue(getCurrentSpinnerValue());
    int max = getPassmarkMaximum();
    spnPassmark.setModel(new SpinnerNumberModel(value, 0, max, 1));
  }

  /**
   * E.g. 75 as a percentage saves "75%", 7 as a number saves "7".
   */
  private String getPassmarkValueForSave() {
    String result = Integer.toString(getCurrentSpinnerValue());
    if (isPercentagePassmark()) {
      result += '%';
    }
    return result;
  }

  private boolean isPercentagePassmark() {
    return cbxPassmarkType.getSelectedIndex() == 0;
  }

  private int getPassmarkMaximum() {
    int max;
    if (isPercentagePassmark()) {
      max = 100;
    } else {
      Quiz quiz = getQuiz();
      // With no quiz, or a quiz with no questions, the maximum is 0, so any number pass mark
      // clamps to 0.
      max = quiz != null ? quiz.getQuestions().size() : 0;
    }
    return max;
  }

  /**
   * Limits to 0..maximum, e.g. -5 becomes 0 and 150 as a percentage becomes 100.
   */
  private int getClampedPassmarkValue(int value) {
    int result = value;
    int max = getPassmarkMaximum();
    if (result < 0) {
      result = 0;
    } else if (result > max) {
      result = max;
    }
    return result;
  }

  private int getCurrentSpinnerValue() {
    int value = 0;
    Object spinnerValue = spnPassmark.getValue();
    // A non-Integer spinner value counts as 0.
    if (spinnerValue instanceof Integer) {
      value = ((Integer)spinnerValue).intValue();
    }
    return value;
  }

  /**
   * Rebuilds the combo and the id list together so their indexes line up; the current book is
   * skipped so a quiz can't require itself.
   */
  private void updateQuizList() {
    Books quizBooks = getQuizBooks();
    cbxAfterQuiz.removeAllItems();
    mQuizBookIds = new ArrayList<String>();
    for (Book book : quizBooks) {
      if (book != mBook) {
        String quizName = book.getName() + " (" + book.getBookId() + ")";
        cbxAfterQuiz.addItem(quizName);
        mQuizBookIds.add(book.getBookId());
      }
    }
  }

  public void setBookCollection(BookCollection bc) {
    this.mBookCollection = bc;
  }

  public void setBook(Book book) {
    mBook = book;
  }

  private BookCollection mBookCollection;
  private Book mBook;

  private JRadioButton radDefault;
  private JRadioButton radAfter;
  private JRadioButton radCode;

  private JComboBox<String> cbxAfterQuiz;
  private List<String> mQuizBookIds;

  private JTextField txtCode;
  private JSpinner spnPassmark;
  private JComboBox<String> cbxPassmarkType;
}

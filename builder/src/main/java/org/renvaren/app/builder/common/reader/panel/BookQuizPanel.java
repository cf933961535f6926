/*
 * Swing form that edits the quiz settings of one book: shuffling, pass mark and access rule.
 * setBookCollection and setBook must be called before update(). update() copies the quiz's
 * Features into the controls while mPauseListeners is set, so the events those changes fire do not
 * write back. After that, each user change runs save(), which writes every setting back into the
 * same Features object. The pass mark is stored as text, either a percentage such as "80%" or a
 * bare question count. The spinner's maximum follows the chosen type.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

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

public class BookQuizPanel extends BaseCommonReaderPanel {

  /*----------------------------------------------------------------------------------------------
      Member variables
    ----------------------------------------------------------------------------------------------*/

    private BookCollection mBookCollection;
    /**
     * The book whose quiz is edited. While it is null, or has no quiz, save() does nothing and
     * update() leaves the controls as they are.
     */
    private Book mBook;
    private JRadioButton radDefault;
    private JRadioButton radAfter;
    private JRadioButton radCode;
    private JComboBox<String> cbxAfterQuiz;
    /**
     * Parallel to the cbxAfterQuiz items: item i shows the book whose ID is at index i. Both are
     * rebuilt together by updateQuizList.
     */
    private List<String> mQuizBookIds;
    private JTextField txtCode;
    private JRadioButton radShuffleYes;
    private JRadioButton radShuffleNo;
    private JSpinner spnPassmark;
    /**
     * Index 0 means a percentage pass mark and index 1 means a number of questions.
     * isPercentagePassmark relies on this order.
     */
    private JComboBox<String> cbxPassmarkType;

  /*----------------------------------------------------------------------------------------------
      Constructors
    ----------------------------------------------------------------------------------------------*/

    public BookQuizPanel(CommonReaderSettings settings) {
        super(settings);
        buildPanel();
    }

  /*----------------------------------------------------------------------------------------------
      Methods
    ----------------------------------------------------------------------------------------------*/

    private void buildPanel() {
        // Constraint strings passed to add are "column, row, column span, row span" in this grid.
        // Column 7 is the only growing column.
        FormLayout layout = new FormLayout(
            "6dlu, 12dlu, 20dlu, 40dlu, 40dlu, 3dlu, 90dlu:grow, 30dlu",
            "12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu, " +
                    "10dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, " +
                    "10dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, " +
                    "6dlu, 15dlu, 3dlu, 15dlu, 10dlu, 15dlu, 3dlu, 15dlu");
        setLayout(layout);

        // All listeners end in save(), which returns at once while update() has listeners paused.
        ActionListener actionListener = e -> {
            save();
        };

        ChangeListener changeListener = e -> {
            save();
        };

        SimpleDocumentListener listener = e -> save();

        JLabel lbl;
        lbl = buildBoldLabel(getString("Quiz_Questions"));
        add(lbl, "2, 2, 6, 1");

        lbl = buildMultiLineLabel(getString("Quiz_Questions_Shuffle"));
        add(lbl, "2, 4, 6, 1");

        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        radShuffleNo = new JRadioButton(getString("Quiz_Questions_Shuffle_No"), true);
        radShuffleNo.addActionListener(actionListener);
        add(radShuffleNo, "3, 6, 5, 1");
        buttonGroup.add(radShuffleNo);
        radShuffleYes = new JRadioButton(getString("Quiz_Questions_Shuffle_Yes"));
        radShuffleYes.addActionListener(actionListener);
        add(radShuffleYes, "3, 8, 5, 1");
        buttonGroup.add(radShuffleYes);

        lbl = buildBoldLabel(getString("Quiz_Pass_Mark_Title"));
        add(lbl, "2, 10, 6, 1");

        lbl = buildMultiLineLabel(getString("Quiz_Pass_Mark_Info"));
        add(lbl, "2, 12, 6, 1");

        lbl = buildLabel(getString("Quiz_Pass_Mark"));
        add(lbl, "4, 14, 1, 1");
        // This initial 0–100 model is replaced by updatePassmarkSpinnerModel whenever the type
        // changes or update() runs.
        spnPassmark = new JSpinner(new SpinnerNumberModel(50, 0, 100, 1));
        add(spnPassmark, "5, 14, 1, 1");
        spnPassmark.addChangeListener(changeListener);

        cbxPassmarkType = new JComboBox<String>();
        cbxPassmarkType.addItem(getString("Quiz_Pass_Mark_Percentage"));
        cbxPassmarkType.addItem(getString("Quiz_Pass_Mark_Number"));
        add(cbxPassmarkType, "7, 14, 1, 1");
        // The model is rebuilt before saving so the value is clamped to the new maximum first. For
        // example, switching 90% to Number on a 10-question quiz saves "10".
        cbxPassmarkType.addActionListener(e -> {
            updatePassmarkSpinnerModel();
            save();
        });

        lbl = buildBoldLabel(getString("Quiz_Access"));
        add(lbl, "2, 16, 6, 1");

        lbl = buildMultiLineLabel(getString("Quiz_Access_Info"));
        add(lbl, "2, 18, 6, 1");

        buttonGroup = new ButtonGroup();
        radDefault = new JRadioButton(getString("Quiz_Access_Default"), true);
        radDefault.addActionListener(actionListener);
        add(radDefault, "3, 20, 5, 1");
        buttonGroup.add(radDefault);
        radAfter = new JRadioButton(getString("Quiz_Access_After"));
        radAfter.addActionListener(actionListener);
        add(radAfter, "3, 22, 5, 1");
        buttonGroup.add(radAfter);
        lbl = buildLabel(getString("Quiz_Access_After_Quiz"));
        add(lbl, "4, 24, 1, 1");
        cbxAfterQuiz = new JComboBox<String>();
        cbxAfterQuiz.setEditable(false);
        add(cbxAfterQuiz, "5, 24, 3, 1");
        cbxAfterQuiz.addActionListener(actionListener);

        radCode = new JRadioButton(getString("Quiz_Access_Code"));
        radCode.addActionListener(actionListener);
        add(radCode, "3, 26, 5, 1");
        buttonGroup.add(radCode);
        lbl = buildLabel(getString("Quiz_Access_Code_Label"));
        add(lbl, "4, 28, 1, 1");
        txtCode = new JTextField();
        add(txtCode, "5, 28, 3, 1");
        txtCode.getDocument().addDocumentListener(listener);
    }

    /**
     * We save the settings for the currently selected book quiz
     * each time something is changed/selected on the panel.
     */
    private void save() {
        // update() sets this flag while it fills the controls. Without it, setText and
        // setSelectedIndex events would save half-loaded values over the quiz.
        if (mPauseListeners) return;

        Quiz quiz = getQuiz();
        if (quiz == null)
            return;

        Features features = quiz.getFeatures();
        // Stored as a boolean feature; update() treats the feature's mere presence as shuffle on.
        features.setBooleanValue("shuffle-questions", radShuffleYes.isSelected());
        // A spinner value of 75 is saved as "75%" under Percentage and as "75" under Number.
        quiz.setPassMark(getPassmarkValueForSave());

        QuizAccessType accessType;
        if (radAfter.isSelected()) {
            accessType = QuizAccessType.AFTER;
        } else if (radCode.isSelected()) {
            accessType = QuizAccessType.CODE;
        } else {
            accessType = QuizAccessType.DEFAULT;
        }
        // The access type is written for every choice, including the default.
        features.setValue("access-type", accessType.getText());

        switch (accessType) {
            case AFTER:
                // Only access-code is removed; no branch removes an existing access-after value.
                features.removeFeature("access-code");

                // -1 means nothing is selected, for example when there are no other quiz books. In
                // that case the earlier access-after value is kept.
                int index = cbxAfterQuiz.getSelectedIndex();
                if (index >= 0) {
                    String quizId = mQuizBookIds.get(index);
                    features.setValue("access-after", quizId);
                }
                break;
            case CODE:
                // An empty field is still saved, as an empty access code.
                String code = txtCode.getText().trim();
                features.setValue("access-code", code);
                break;
            case DEFAULT:
                features.removeFeature("access-code");
                break;
        }

        // Keeps the quiz combo and code field enabled only for their own radio button.
        enableDisableControls();
    }

    private Quiz getQuiz() {
        return (mBook != null) ? mBook.getQuiz() : null;
    }

    /**
     * Get a list of the quiz books in the book collection.
     */
    private Books getQuizBooks() {
        Books books = new Books();
        // Requires setBookCollection to have been called first.
        for (Book book : mBookCollection.getBooks()) {
            if (book.isQuizBook())
                books.add(book);
        }
        return books;
    }

    @Override
    public void update() {
        // Reset at the end so later user edits are saved again.
        mPauseListeners = true;
        Quiz quiz = getQuiz();
        if (quiz != null) {
            // The book manager is asked to load the book, if it is not already loaded, before the
            // quiz's settings are read.
            getBookManager().loadBookIfNotAlready(mBookCollection, mBook);
            Features features = quiz.getFeatures();
            boolean shuffle = features.hasFeature("shuffle-questions");
            radShuffleYes.setSelected(shuffle);
            radShuffleNo.setSelected(!shuffle);

            updatePassmarkControls(quiz);

            QuizAccessType accessType = quiz.getAccessType();
            // The list is rebuilt before selecting, so indexOf refers to the current items. An ID
            // that is no longer listed gives -1, which clears the selection.
            updateQuizList();
            switch (accessType) {
                case AFTER:
                    radAfter.setSelected(true);
                    String quizId = features.getValueOrDefault("access-after", "");
                    if (StringUtils.isNotBlank(quizId))
                        cbxAfterQuiz.setSelectedIndex(mQuizBookIds.indexOf(quizId));
                    // Clears any code left from an earlier book so it isn't shown under a
                    // different access type.
                    txtCode.setText("");
                    break;
                case CODE:
                    radCode.setSelected(true);
                    txtCode.setText(features.getValueOrDefault("access-code", ""));
                    break;
                default:
                    radDefault.setSelected(true);
                    txtCode.setText("");
                    break;
            }

        }
        // Runs even without a quiz so the enabled state matches the radio buttons.
        enableDisableControls();
        mPauseListeners = false;
    }

    private void enableDisableControls() {
        cbxAfterQuiz.setEnabled(radAfter.isSelected());
        txtCode.setEnabled(radCode.isSelected());
    }

    private void updatePassmarkControls(Quiz quiz) {
        String passmark = quiz.getPassMark();
        if (StringUtils.isBlank(passmark)) {
            // A blank pass mark is shown as 80 percent.
            passmark = "80%";
        }
        // A trailing "%" selects Percentage; anything else selects Number.
        boolean isPercentage = passmark.endsWith("%");
        int value = StringUtils.getFirstDigitsAsInt(passmark);

        // The type is set before the model is rebuilt so the maximum is correct when the value is
        // set. A stored 15 on a 12-question quiz is shown as 12.
        cbxPassmarkType.setSelectedIndex(isPercentage ? 0 : 1);
        updatePassmarkSpinnerModel();
        spnPassmark.setValue(getClampedPassmarkValue(value));
    }

    private void updatePassmarkSpinnerModel() {
        // Keeps the current value within the new bounds; SpinnerNumberModel needs a starting value
        // inside its minimum and maximum.
        int value = getClampedPassmarkValue(getCurrentSpinnerValue());

        int max = getPassmarkMaximum();
        spnPassmark.setModel(new SpinnerNumberModel(value, 0, max, 1));
    }

    private String getPassmarkValueForSave() {
        String result = Integer.toString(getCurrentSpinnerValue());
        if (isPercentagePassmark()) {
            result += "%";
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
            // Under Number the maximum is the question count; with no quiz it is 0, so only 0 can
            // be chosen.
            max = (quiz != null) ? quiz.getQuestions().size() : 0;
        }
        return max;
    }

    private int getClampedPassmarkValue(int value) {
        int result = value;
        int max = getPassmarkMaximum();
        // For example, 120 under Percentage becomes 100 and -5 becomes 0.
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
        // Any value that isn't an Integer is read as 0.
        if (spinnerValue instanceof Integer) {
            value = (int)spinnerValue;
        }
        return value;
    }

    /**
     * Update the drop-down (combo box) list of quizes it pre_requisites can be.
     * We don't allow the current book to be made a prereq itself.
     * The current book and maybe other books may not be quiz books.
     */
    private void updateQuizList() {
        Books quizBooks = getQuizBooks();
        cbxAfterQuiz.removeAllItems();
        mQuizBookIds = new ArrayList<>();
        String quizId;
        for (Book book : quizBooks) {
            // Compared by reference, so the book being edited cannot become its own prerequisite.
            if (book == mBook)
                continue;
            // Shown as "Name (ID)", while only the ID is kept for saving.
            String quizName = book.getName() + " (" + book.getBookId() + ")";
            cbxAfterQuiz.addItem(quizName);
            // Build a parallel list of quiz IDs for saving the selection.
            quizId = book.getBookId();
            mQuizBookIds.add(quizId);
        }
    }

    /**
     * Does not refresh the controls; call update() afterwards.
     */
    public void setBookCollection(BookCollection bc) {
        mBookCollection = bc;
    }

    /**
     * Does not refresh the controls; call update() afterwards.
     */
    public void setBook(Book book) {
        mBook = book;
    }
}

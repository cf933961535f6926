/*
 * Lets the user edit a book's quiz settings: whether questions are shuffled, whether each question
 * has a time limit, and how many seconds that limit is. Every click or spinner change calls
 * save(), which writes all three values straight into the Quiz of the book given to setBook().
 * update() does the reverse, copying the quiz's values into the controls while mPauseListeners is
 * raised so those changes are not written back. setBook() must be called before update(); with no
 * book or quiz, the controls keep their defaults and save() writes nothing.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.quiz.Quiz;

public class BookQuizQuestionsPanel extends BaseCommonReaderPanel {

    // settings
    private Book mBook;

    // GUI controls
    private JRadioButton radShuffleYes;
    /**
     * The two shuffle radios share a ButtonGroup, so save() only needs to read radShuffleYes.
     */
    private JRadioButton radShuffleNo;
    private JCheckBox chkQuestionTimingEnabled;
    private JSpinner spnQuestionTimingSeconds;

    /**
     * constructor
     * @param settings
     */
    public BookQuizQuestionsPanel(CommonReaderSettings settings) {
        super(settings);
        buildPanel();
    }

    private void buildPanel() {
        // layout
        FormLayout formLayout = new FormLayout(
            "6dlu, 12dlu, 20dlu, 40dlu, 40dlu, 3dlu, 90dlu:grow, 30dlu",
            "12dlu,  12dlu, 1dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu, 10dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 6dlu, 15dlu");
        // The column spec lists eight columns and the row spec sixteen rows. Each constraint
        // string reads "column, row, column span, row span", so "2, 2, 6, 1" covers columns 2 to 7
        // of row 2.
        setLayout(formLayout);

        // listeners
        ActionListener actionListener = e -> {
            // Both listeners send every user edit straight to save(), so there is no separate
            // apply step.
            save();
        };

        ChangeListener changeListener = e -> {
            save();
        };

        // label
        JLabel lbl = buildBoldLabel(getString("Quiz_Shuffle_Questions"));
        add(lbl, "2, 2, 6, 1");

        lbl = buildMultiLineLabel(getString("Quiz_Questions_Shuffle"));
        add(lbl, "2, 4, 6, 1");

        // The group keeps the two radios exclusive, and No starts selected, so a fresh panel shows
        // unshuffled questions.
        ButtonGroup btnGroup = new ButtonGroup();

        radShuffleNo = new JRadioButton(getString("Quiz_Questions_Shuffle_No"), true);
        radShuffleNo.addActionListener(actionListener);
        add(radShuffleNo, "3, 6, 5, 1");
        btnGroup.add(radShuffleNo);

        radShuffleYes = new JRadioButton(getString("Quiz_Questions_Shuffle_Yes"));
        radShuffleYes.addActionListener(actionListener);
        add(radShuffleYes, "3, 8, 5, 1");
        btnGroup.add(radShuffleYes);

        // time limit
        lbl = buildBoldLabel(getString("Quiz_Question_Time_Limit_Title"));
        add(lbl, "2, 10, 6, 1");

        lbl = buildMultiLineLabel(getString("Quiz_Question_Time_Limit_Info"));
        add(lbl, "2, 12, 6, 1");

        chkQuestionTimingEnabled = new JCheckBox(getString("Quiz_Question_Time_Limit_Checkbox"));
        chkQuestionTimingEnabled.addActionListener(actionListener);
        add(chkQuestionTimingEnabled, "3, 14, 5, 1");

        lbl = buildLabel(getString("Quiz_Question_Timing_Seconds"));
        add(lbl, "4, 16, 1, 1");

        // question timing seconds
        spnQuestionTimingSeconds = new JSpinner(new SpinnerNumberModel(30, 1, 3600, 1));
        // The model starts at 30 and allows 1 to 3600 in steps of 1. Each change event calls
        // save() in the same way a click does.
        spnQuestionTimingSeconds.addChangeListener(changeListener);
        add(spnQuestionTimingSeconds, "5, 16, 1, 1");
    }

    private void save() {
        // update() raises this flag while it loads the controls. The spinner's setValue fires a
        // change event, and without the flag that event would write the values back mid-load.
        if (!mPauseListeners) {
            // save the settings to the loaded quiz's features
            Quiz quiz = getQuiz();

            // With no book, or a book whose getQuiz() returns null, edits stay only in the
            // controls.
            if (quiz != null) {
                Features features = quiz.getFeatures();
                // Shuffle is stored as a named feature flag, which update() reads back with
                // hasFeature.
                features.setBooleanValue("shuffle-questions", radShuffleYes.isSelected());
                quiz.setQuestionTimeLimit(chkQuestionTimingEnabled.isSelected());
                quiz.setQuestionTimeLimitSeconds(getQuestionTimeLimitSeconds());
                // This runs after every save, so ticking the checkbox enables the spinner at once.
                enableDisableControls();
            }
        }
    }

    private Quiz getQuiz() {
        return (mBook != null ? mBook.getQuiz() : null);
    }

    @Override
    public void update() {
        mPauseListeners = true;

        Quiz quiz = getQuiz();

        if (quiz != null) {
            Features features = quiz.getFeatures();
            boolean shuffle = features.hasFeature("shuffle-questions");
            radShuffleYes.setSelected(shuffle);
            radShuffleNo.setSelected(!shuffle);
            chkQuestionTimingEnabled.setSelected(quiz.hasQuestionTimeLimit());
            spnQuestionTimingSeconds.setValue(quiz.getQuestionTimeLimitSeconds());
        }

        // This runs even when there is no quiz, so the spinner's enabled state always follows the
        // checkbox.
        enableDisableControls();

        mPauseListeners = false;
    }

    private void enableDisableControls() {
        spnQuestionTimingSeconds.setEnabled(chkQuestionTimingEnabled.isSelected());
    }

    private int getQuestionTimeLimitSeconds() {
        // The fallback of 30 matches the spinner's starting value and is used when getValue() does
        // not return an Integer.
        int val = 30;
        Object obj = spnQuestionTimingSeconds.getValue();

        if (obj instanceof Integer) {
            val = (Integer)obj;
        }

        return val;
    }

    public void setBook(Book book) {
        // This only stores the book. The controls show its quiz after the next update().
        mBook = book;
    }
}

/*
 * Panel that edits the quiz settings of one book, writing them directly into the Features of that
 * book's Quiz. The caller sets the collection and the book, then calls update. update loads
 * shuffle and access settings into the controls and rebuilds the list of other quiz books. It
 * keeps mPauseListeners set while doing so, so that control events during loading do not save.
 * After loading, every radio click, combo change or code edit calls save. save turns the controls
 * back into features and enables only the input that belongs to the chosen access type.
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
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.quiz.QuizAccessType;

public class BookQuizPanel extends BaseCommonReaderPanel {
	private BookCollection mBookCollection;
	private Book mBook;
	private JRadioButton radDefault;
	private JRadioButton radAfter;
	private JRadioButton radCode;
	private JComboBox<String> cbxAfterQuiz;
	/**
	 * Holds book ids in the same order as the cbxAfterQuiz entries, so a combo index picks the
	 * matching id here.
	 */
	private List<String> mQuizBookIds;
	private JTextField txtCode;
	private JRadioButton radShuffleYes;
	private JRadioButton radShuffleNo;
	
	public BookQuizPanel(CommonReaderSettings settings) {
		super(settings);
		buildPanel();
	}
	
	private void buildPanel() {
		FormLayout layout = new FormLayout("6dlu, 12dlu, 24dlu, 50dlu, 90dlu, 10dlu:grow, 12dlu",
											"12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 10dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 3dlu, 15dlu, 10dlu, 15dlu, 3dlu, 15dlu");
		setLayout(layout);
		
		// Radio buttons and the combo share this listener, so each selection is written to the
		// quiz at once. There is no separate apply step.
		ActionListener actionListener = e -> save();
		
		DocumentListener listener = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				save();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				save();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				save();
			}
		};

		JLabel lbl;
		
		// Quiz questions
		lbl = buildBoldLabel(getString("Quiz_Questions"));
		add(lbl, "2, 2, 5, 1");
		lbl = buildMultiLineLabel(getString("Quiz_Questions_Shuffle"));
		add(lbl, "2, 4, 5, 1");
		ButtonGroup buttonGroup1 = new ButtonGroup();
		radShuffleNo = new JRadioButton(getString("Quiz_Questions_Shuffle_No"), true);
		radShuffleNo.addActionListener(actionListener);
		add(radShuffleNo, "3, 6, 4, 1");
		buttonGroup1.add(radShuffleNo);
		radShuffleYes = new JRadioButton(getString("Quiz_Questions_Shuffle_Yes"));
		radShuffleYes.addActionListener(actionListener);
		add(radShuffleYes, "3, 8, 4, 1");
		buttonGroup1.add(radShuffleYes);
		
		// Quiz access
		lbl = buildBoldLabel(getString("Quiz_Access"));
		add(lbl, "2, 10, 5, 1");
		lbl = buildMultiLineLabel(getString("Quiz_Access_Info"));
		add(lbl, "2, 12, 5, 1");
		ButtonGroup buttonGroup2 = new ButtonGroup();
		radDefault = new JRadioButton(getString("Quiz_Access_Default"), true);
		radDefault.addActionListener(actionListener);
		add(radDefault, "3, 14, 4, 1");
		buttonGroup2.add(radDefault);
		radAfter = new JRadioButton(getString("Quiz_Access_After"));
		radAfter.addActionListener(actionListener);
		add(radAfter, "3, 16, 4, 1");
		buttonGroup2.add(radAfter);
		lbl = buildLabel(getString("Quiz_Access_After_Quiz"));
		add(lbl, "4, 18, 1, 1");
		cbxAfterQuiz = new JComboBox<>();
		cbxAfterQuiz.setEditable(false);
		add(cbxAfterQuiz, "5, 18, 1, 1");
		cbxAfterQuiz.addActionListener(actionListener);
		radCode = new JRadioButton(getString("Quiz_Access_Code"));
		radCode.addActionListener(actionListener);
		add(radCode, "3, 20, 4, 1");
		buttonGroup2.add(radCode);
		lbl = buildLabel(getString("Quiz_Access_Code_Label"));
		add(lbl, "4, 22, 1, 1");
		txtCode = new JTextField();
		add(txtCode, "5, 22, 1, 1");
		txtCode.getDocument().addDocumentListener(listener);		
	}
	
	private void save() {
		// The flag is set for the whole of update, so controls changed by code are not written
		// back while only half of them are loaded.
		if (!mPauseListeners) {
			Features features = getQuiz().getFeatures();
			features.setBooleanValue("shuffle-questions", radShuffleYes.isSelected());
			QuizAccessType accessType;
			if (radAfter.isSelected())
				accessType = QuizAccessType.AFTER;
			else if (radCode.isSelected())
				accessType = QuizAccessType.CODE;
			else
				accessType = QuizAccessType.DEFAULT;
			// The access type is stored as its text key, then the switch adjusts the features that
			// depend on it.
			features.setValue("access-type", accessType.getText());
			String quizId;
			switch (accessType) {
			case AFTER:
				// The AFTER case drops any stored access code. If no combo entry is selected
				// (index -1), the previously stored access-after value is left as it was.
				features.removeFeature("access-code");
				int index = cbxAfterQuiz.getSelectedIndex();
				if (index >= 0) {
					quizId = mQuizBookIds.get(index);
					features.setValue("access-after", quizId);
				}
				break;
			case CODE:
				String code = txtCode.getText().trim();
				// The CODE case stores the trimmed code, even when it is empty, and leaves
				// access-after untouched.
				features.setValue("access-code", code);
				break;
			default:
				// The default case clears only access-code. Any access-after value stays in the
				// features.
				features.removeFeature("access-code");
				break;
			}
			enableDisableControls();
		}
	}

	private Quiz getQuiz() {
		return mBook != null ? mBook.getQuiz() : null;
	}
	
	/**
	 * Builds a new Books holding just the quiz books of the collection, in collection order. This
	 * needs setBookCollection to have been called first.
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
		mPauseListeners = true;
		Quiz quiz = getQuiz();
		if (quiz != null) {
			Features features = quiz.getFeatures();
			// Shuffle is read from whether the feature is present, while save writes it with
			// setBooleanValue.
			boolean shuffle = features.hasFeature("shuffle-questions");
			radShuffleYes.setSelected(shuffle);
			radShuffleNo.setSelected(!shuffle);
			QuizAccessType accessType = quiz.getAccessType();
			String quizId;
			// The list is rebuilt before an entry is selected, so the indexOf below searches the
			// current ids. The removeAllItems and addItem calls fire combo events, which the pause
			// flag keeps from saving.
			updateQuizList();
			switch (accessType) {
			case AFTER:
				radAfter.setSelected(true);
				quizId = features.getValueOrDefault("access-after", "");
				if (StringUtils.isNotBlank(quizId))
					cbxAfterQuiz.setSelectedIndex(mQuizBookIds.indexOf(quizId));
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
		// This runs even when there is no quiz, so the combo and code field still match the
		// selected radio button.
		enableDisableControls();
		mPauseListeners = false;
	}
	
	private void enableDisableControls() {
		cbxAfterQuiz.setEnabled(radAfter.isSelected());
		txtCode.setEnabled(radCode.isSelected());
	}
	
	private void updateQuizList() {
		Books quizBooks = getQuizBooks();
		cbxAfterQuiz.removeAllItems();
		mQuizBookIds = new ArrayList<String>();
		for (Book book : quizBooks) {
			// The edited book is left out, so a quiz cannot require itself. For example, with quiz
			// books A, B and C and B being edited, the combo shows A and C and mQuizBookIds is [A,
			// C].
			if (book != mBook) {
				String quizName = book.getName() + " (" + book.getBookId() + ")";
				cbxAfterQuiz.addItem(quizName);
				mQuizBookIds.add(book.getBookId());
			}
		}
	}
	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
	}
	
	public void setBook(Book book) {
		mBook = book;
	}
}

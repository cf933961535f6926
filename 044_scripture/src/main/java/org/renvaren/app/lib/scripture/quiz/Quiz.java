/*
 * Models one quiz: its questions, the commentaries shown for score ranges, feature settings, a
 * pass mark, past scores and the sounds played after right or wrong answers. Call initialize()
 * before each run. It may shuffle the questions, then numbers them from 1, clears their answered
 * flags and shuffles each question's answers, so getQuestion() and isLastQuestion() follow the
 * run's order. getCurrentScore() and isCompleted() read those flags during the run. Scores stored
 * through addScore() drive getHighestScore() and isPassed().
 */
package org.renvaren.app.lib.scripture.quiz;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Only clear() and initialize() change the question list after construction, apart from direct use
 * of getQuestions().
 */
public class Quiz {
	private final QuizQuestions mQuestions;
	private final QuizCommentaries mCommentaries;
	private final Features mFeatures;
	/**
	 * Zero or less means no pass mark is set; see hasPassMark().
	 */
	private int mPassMark = 0;
	private final QuizScores mScores;
	private boolean mUnlocked = false;
	private final List<String> mRightAnswerAudioFilenames;
	private final List<String> mWrongAnswerAudioFilenames;
	
	public static final String FEATURE_AUTO_ADVANCE = "auto-advance"; // boolean
	public static final String FEATURE_AUTO_ADVANCE_DELAY = "auto-advance-delay"; // integer
	
	// features/restrictions
	public static final String FEATURE_QUIZ_ACCESS_TYPE = "access-type"; // quiz-access-type enum
	public static final String FEATURE_QUIZ_ACCESS_CODE = "access-code"; // if quiz-access-type is "code"
	public static final String FEATURE_QUIZ_ACCESS_AFTER = "access-after"; // if quiz-access-type is "after" (bookId)
	
	public static final String FEATURE_SHUFFLE_QUESTIONS = "shuffle-questions"; // boolean
	public static final String FEATURE_SCORE_PAGE_MESSAGE_BEFORE = "score-page-message-before"; // string
	public static final String FEATURE_SCORE_PAGE_MESSAGE_AFTER = "score-page-message-after"; // string
	
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final int DEFAULT_AUTO_ADVANCE_DELAY = 2000;
	
	public Quiz() {
		super();
		mQuestions = new QuizQuestions();
		mCommentaries = new QuizCommentaries();
		mFeatures = new Features();
		mRightAnswerAudioFilenames = new ArrayList<>();
		mWrongAnswerAudioFilenames = new ArrayList<>();
		mScores = new QuizScores();
		// Gives every quiz the shuffle, auto-advance and delay defaults before any loader
		// overrides them.
		initFeatures();
	}
	
	/**
	 * Empties only questions and commentaries; features, pass mark, unlock state, scores and sound
	 * lists are kept.
	 */
	public void clear() {
		mQuestions.clear();
		mCommentaries.clear();
	}
	
	private void initFeatures() {
		mFeatures.setBooleanValue(FEATURE_SHUFFLE_QUESTIONS, false);
		mFeatures.setBooleanValue(FEATURE_AUTO_ADVANCE, false);
		mFeatures.setIntegerValue(FEATURE_AUTO_ADVANCE_DELAY, DEFAULT_AUTO_ADVANCE_DELAY);	
	}
	
	public QuizQuestion addQuestion(String text) {
		return mQuestions.addQuestion(text);
	}
	
	public QuizQuestions getQuestions() {
		return mQuestions;
	}

	public boolean hasQuestion() {
		return !mQuestions.isEmpty();
	}

	/**
	 * Looks up by the number assigned in initialize(), not by list position.
	 */
	public QuizQuestion getQuestion(int questionNumber) {
		return mQuestions.getFromNumber(questionNumber);
	}

	public Features getFeatures() {
		return mFeatures;
	}
	
	public QuizCommentaries getCommentaries() {
		return mCommentaries;
	}
	
	public boolean isUnlocked() {
		return mUnlocked;
	}
	
	public void setUnlocked(boolean value) {
		mUnlocked = value;
	}
	
	public void initialize() {
		// Shuffles only when the feature's value is true.
		if(Boolean.parseBoolean(getFeatures().getValueOrDefault(FEATURE_SHUFFLE_QUESTIONS, "false")))
			Collections.shuffle(getQuestions());
		// Numbers start at 1 and follow the order after any shuffle, so question 1 is whichever
		// came first.
		int index = 1;
		for(QuizQuestion question : getQuestions()) {
			question.setNumber(index);
			question.setAnswered(false);
			question.setAnsweredCorrectly(false);
			// Answers are shuffled on every run, whatever the shuffle-questions feature says.
			Collections.shuffle(question.getAnswers());
			index++;
		}
	}
	
	/**
	 * Counts questions flagged as answered correctly, so it is only meaningful after initialize()
	 * has reset the flags.
	 */
	public int getCurrentScore() {
		int result = 0;
		for(QuizQuestion question : getQuestions()) {
			if(question.isAnsweredCorrectly())
				result++;
		}
		return result;
	}
	
	public boolean hasAudio() {
		boolean result = false;
		for(QuizQuestion question : getQuestions()) {
			if(question.hasAudio()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public boolean isCompleted() {
		int questionsAnswered = 0;
		for(QuizQuestion question : getQuestions())
			if(question.isAnswered()) {
				questionsAnswered++;
			}
		// An empty quiz counts as completed, because 0 answered equals a size of 0.
		return questionsAnswered == getQuestions().size();
	}
	
	public void addCharsToCharacterInventory(CharacterInventory inventory) {
		// Removes backslash markers such as "\wj" or "\+nd*" before characters are collected. For
		// "\wj Lord\wj*" only " Lord" is added.
		Pattern SFM_MARKER_PATTERN = Pattern.compile("\\\\(\\+?)([a-z]+)\\*?");	
		for(QuizQuestion question : getQuestions()) {
			if(question.hasText()) {
				String content = question.getText();
				Matcher matcher = SFM_MARKER_PATTERN.matcher(content);
				content = matcher.replaceAll("");
				inventory.addCharsFromString(content);
			}
			for(QuizAnswer answer : question.getAnswers()) {
				if(answer.hasText()) {
					String content = answer.getText();
					Matcher matcher = SFM_MARKER_PATTERN.matcher(content);
					content = matcher.replaceAll("");
					inventory.addCharsFromString(content);
				}
			}
		}
		for(QuizCommentary commentary : getCommentaries()) {
			String content = commentary.getText();
			if(StringUtils.isNotBlank(content)) {
				Matcher matcher = SFM_MARKER_PATTERN.matcher(content);
				content = matcher.replaceAll("");
				inventory.addCharsFromString(content);
			}
		}
		// The two score page messages are added as they are, with no marker removal, and default
		// to an empty string when unset.
		String message = getFeatures().getValueOrDefault(FEATURE_SCORE_PAGE_MESSAGE_BEFORE, "");
		inventory.addCharsFromString(message);
		message = getFeatures().getValueOrDefault(FEATURE_SCORE_PAGE_MESSAGE_AFTER, "");	
		inventory.addCharsFromString(message);
	}

	// score related functions
	
	public int getPassMark() {
		return mPassMark;
	}

	public boolean hasPassMark() {
		return mPassMark > 0;
	}
	
	public void setPassMark(int value) {
		mPassMark = value;
	}
	
	public int getHighestScore() {
		return mScores.getHighestScore();
	}
	
	public void addScore(int score, Date date) {
		QuizScore newScore = new QuizScore(score, date);
		mScores.add(newScore);
	}
	
	public boolean hasScore() {
		return !mScores.isEmpty();
	}
	
	public boolean isPassed() {
		boolean passed = false;
		if(hasScore()) {
			// With a pass mark of 7, a highest score of 7 passes and 6 fails.
			if(hasPassMark())
				passed = (getHighestScore() >= getPassMark());		
			else
				passed = (getHighestScore() >= (getQuestions().size() / 2));
		}
		return passed;
	}
	
	public String getAudioFilenameForQuizAnswerSound(boolean isRightAnswer) {
		List<String> filenames;
		// Falls back to a single built-in filename when no custom sounds are set, so the list is
		// never empty and nextInt() gets a positive bound.
		if(isRightAnswer) {
			if(hasRightAnswerAudioFilename())
				filenames = getRightAnswerAudioFilenames();
			else {
				filenames = new ArrayList<>();
				filenames.add("quiz-right-answer.mp3");
			}
		} else {
			if(hasWrongAnswerAudioFilename())
				filenames = getWrongAnswerAudioFilenames();
			else {
				filenames = new ArrayList<>();
				filenames.add("quiz-wrong-answer.mp3");
			}
		}
		Random rand = new Random();
		// When several filenames are configured, each call may pick a different one.
		int randIndex = rand.nextInt(filenames.size()); // 0 inclusive to size exclusive
		return filenames.get(randIndex);
	}

	public List<String> getRightAnswerAudioFilenames() {
		return mRightAnswerAudioFilenames;
	}
	
	public boolean hasRightAnswerAudioFilename() {
		return !mRightAnswerAudioFilenames.isEmpty();
	} 

	public List<String> getWrongAnswerAudioFilenames() {
		return mWrongAnswerAudioFilenames;
	}

	
	public boolean hasWrongAnswerAudioFilename() {
		return !mWrongAnswerAudioFilenames.isEmpty();
	}

	public QuizAccessType getAccessType() {
		// Returns null when the stored text matches no access type.
		return QuizAccessType.fromString(mFeatures.getValueOrDefault(FEATURE_QUIZ_ACCESS_TYPE, QuizAccessType.DEFAULT.getText()));
	}
	
	public String getAccessAfterBookId() {
		return mFeatures.getValueOrDefault(FEATURE_QUIZ_ACCESS_AFTER, "");
	}
	
	public static Date dateFromString(String value) {
		Date result = null;
		try {
			// Unparseable text yields null rather than an exception. Locale.US keeps parsing of
			// "yyyy-MM-dd HH:mm:ss" independent of the device locale.
			result = getDateTimeFormat().parse(value);
		} catch (ParseException e) {
			// ignore
		}
		return result;
	}
	
	public static SimpleDateFormat getDateTimeFormat() {
		// A new formatter is made on each call, so callers never share one instance.
		return new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
	}
	
	public boolean isLastQuestion(QuizQuestion question) {
		// Compares list positions found with equals(). With an empty list any question gives -1 ==
		// -1 and counts as last.
		return getQuestions().indexOf(question) == getQuestions().size() - 1;
	}
}

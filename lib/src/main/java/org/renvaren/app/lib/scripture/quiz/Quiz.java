/*
 * Holds one quiz: its questions, commentaries, feature settings, a history of scores and the
 * filenames of sounds played for right and wrong answers. The constructor seeds feature defaults,
 * and initialize() prepares an attempt by numbering the questions, shuffling them if the shuffle
 * feature is reported, shuffling each question's answers and clearing each question's answered
 * flags and time used. The scoring methods then count correctly answered questions and compare the
 * count with a pass mark that is either a plain number of questions or a percentage. It also
 * gathers all displayed text into a character inventory and parses score dates with a fixed
 * pattern in the US locale.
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
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;

/*
 * Class that holds a Quiz
 */
public class Quiz {
    /**
     * The question list; its order is the display order after initialize() has shuffled it.
     */
    private final QuizQuestions mQuestions;
    private final QuizCommentaries mCommentaries;
    private final Features mFeatures;
    /**
     * Stored scores from past attempts; isPassed() judges only the highest of them.
     */
    private final QuizScores mScores;
    /**
     * Starts locked; only setUnlocked changes it.
     */
    private boolean mUnlocked = false;
    /**
     * When this list is empty a built-in right-answer sound filename is used instead.
     */
    private final List<String> mRightAnswerAudioFilenames;
    /**
     * When this list is empty a built-in wrong-answer sound filename is used instead.
     */
    private final List<String> mWrongAnswerAudioFilenames;

    public static final String FEATURE_AUTO_ADVANCE = "auto-advance";
    public static final String FEATURE_AUTO_ADVANCE_DELAY = "auto-advance-delay";
    public static final String FEATURE_QUIZ_ACCESS_TYPE = "access-type";
    public static final String FEATURE_QUIZ_ACCESS_CODE = "access-code";
    public static final String FEATURE_QUIZ_ACCESS_AFTER = "access-after";
    public static final String FEATURE_PASS_MARK = "pass-mark";
    public static final String FEATURE_SHUFFLE_QUESTIONS = "shuffle-questions";
    public static final String FEATURE_INTRODUCTION_PAGE = "introduction-page";
    public static final String FEATURE_INTRODUCTION_PAGE_TEXT = "introduction-page-text";
    public static final String FEATURE_QUESTION_TIME_LIMIT = "question-time-limit";
    public static final String FEATURE_QUESTION_TIME_LIMIT_SECONDS = "question-time-limit-seconds";
    public static final String FEATURE_SHOW_PROGRESS = "show-progress";
    public static final String FEATURE_SCORE_PAGE_MESSAGE_BEFORE = "score-page-message-before";
    public static final String FEATURE_SCORE_PAGE_MESSAGE_AFTER = "score-page-message-after";
    public static final int DEFAULT_AUTO_ADVANCE_DELAY = 2000;
    public static final int DEFAULT_QUESTION_TIMING_SECONDS = 30; // in seconds
    /**
     * Pattern shared by getDateTimeFormat and dateFromString; 24-hour clock, no time zone.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /*-----------------------------------------------------------------------------------------------------------
        Constructors
    -----------------------------------------------------------------------------------------------------------*/

    public Quiz() {
        mQuestions = new QuizQuestions();
        mCommentaries = new QuizCommentaries();
        mFeatures = new Features();
        mRightAnswerAudioFilenames = new ArrayList<>();
        mWrongAnswerAudioFilenames = new ArrayList<>();
        mScores = new QuizScores();
        // Features are seeded last, after mFeatures exists; pass mark, access type, access-after
        // and the score page messages are not seeded, so their getters fall back to their
        // defaults.
        initFeatures();
    }

    /*-----------------------------------------------------------------------------------------------------------
	    Public and Semi-Public Methods
    -----------------------------------------------------------------------------------------------------------*/

    public void clear() {
        // Only questions and commentaries are emptied; features, scores, unlocked state and sound
        // lists stay as they were.
        mQuestions.clear();
        mCommentaries.clear();
    }

    private void initFeatures() {
        mFeatures.setBooleanValue(Quiz.FEATURE_SHUFFLE_QUESTIONS, false);
        mFeatures.setBooleanValue(Quiz.FEATURE_AUTO_ADVANCE, false);
        mFeatures.setIntegerValue(Quiz.FEATURE_AUTO_ADVANCE_DELAY, Quiz.DEFAULT_AUTO_ADVANCE_DELAY);
        mFeatures.setBooleanValue(Quiz.FEATURE_INTRODUCTION_PAGE, false);
        mFeatures.setValue(Quiz.FEATURE_INTRODUCTION_PAGE_TEXT, "");
        mFeatures.setBooleanValue(Quiz.FEATURE_QUESTION_TIME_LIMIT, false);
        mFeatures.setIntegerValue(Quiz.FEATURE_QUESTION_TIME_LIMIT_SECONDS, Quiz.DEFAULT_QUESTION_TIMING_SECONDS);
        mFeatures.setBooleanValue(Quiz.FEATURE_SHOW_PROGRESS, true);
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

    public QuizQuestion getQuestion(int index) {
        return mQuestions.getFromNumber(index);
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
        if (hasQuestion()) {
            // Original numbers are given only when the first question has none, so a second call
            // keeps the numbers from the first load even though the list may since have been
            // shuffled.
            if (!getQuestions().get(0).hasOriginalNumber()) {
                int index = 1;
                for (QuizQuestion question : getQuestions()) {
                    question.setOriginalNumber(index);
                    ++index;
                }
            }
            // Shuffles the question list in place, which changes the order that getQuestion and
            // isLastQuestion see.
            if (getFeatures().hasFeature(FEATURE_SHUFFLE_QUESTIONS)) {
                Collections.shuffle(getQuestions());
            }
            // Renumbers 1..n after any shuffle so each number matches the question's current
            // position, and wipes per-question state so the current score, time used and
            // completion start from zero.
            int index = 1;
            for (QuizQuestion question : getQuestions()) {
                question.setNumber(index);
                question.setAnswered(false);
                question.setAnsweredCorrectly(false);
                question.setTimeUsedMs(0);
                // Answers are shuffled on every call regardless of the shuffle feature, so
                // getRightAnswerIndex can differ between attempts.
                Collections.shuffle(question.getAnswers());
                index++;
            }
        }
    }

    /**
     * Counts questions marked correct in the current attempt; e.g. 3 of 5 correct gives 3.
     */
    public int getCurrentScore() {
        int result = 0;
        for (QuizQuestion question : getQuestions()) {
            if (question.isAnsweredCorrectly()) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Sum of the time recorded on each question; unanswered questions add 0 after initialize().
     */
    public long getTimeUsedMs() {
        long result = 0;
        for (QuizQuestion question : getQuestions()) {
            result += question.getTimeUsedMs();
        }
        return result;
    }

    public void recordQuestionTimeUsed(QuizQuestion question, long milliseconds) {
        // A null question is ignored; negative times are stored as 0 by setTimeUsedMs.
        if (question != null) {
            question.setTimeUsedMs(milliseconds);
        }
    }

    public boolean hasAudio() {
        boolean result = false;
        for (QuizQuestion question : getQuestions()) {
            if (question.hasAudio()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A quiz with no questions counts as completed, because 0 answered equals a size of 0.
     */
    public boolean isCompleted() {
        int numDone = 0;
        for (QuizQuestion question : getQuestions()) {
            if (question.isAnswered()) {
                ++numDone;
            }
        }
        return (numDone == getQuestions().size());
    }

    public void addCharsToCharacterInventory(CharacterInventory inventory) {
        // Matches SFM markers such as "\bd", "\bd*" or "\+it": a backslash, an optional '+',
        // lowercase letters and an optional '*'. Only the marker is removed; the space after it
        // stays. The pattern is compiled again on every call.
        Pattern SFM_MARKER_PATTERN = Pattern.compile("\\\\(\\+?)([a-z]+)\\*?");

        for (QuizQuestion question : getQuestions()) {
            if (question.hasText()) {
                String content = question.getText();
                content = SFM_MARKER_PATTERN.matcher(content).replaceAll("");
                inventory.addCharsFromString(content);
            }
            for (QuizAnswer answer : question.getAnswers()) {
                if (answer.hasText()) {
                    String content = answer.getText();
                    content = SFM_MARKER_PATTERN.matcher(content).replaceAll("");
                    inventory.addCharsFromString(content);
                }
            }
        }
        // Commentary text is checked for blank before stripping, so null commentary text is
        // skipped.
        for (QuizCommentary commentary : getCommentaries()) {
            String content = commentary.getText();
            if (StringUtils.isNotBlank(content)) {
                content = SFM_MARKER_PATTERN.matcher(content).replaceAll("");
                inventory.addCharsFromString(content);
            }
        }
        // The score page messages and the introduction text are added as they are, with no marker
        // stripping; unset values add an empty string.
        String message = getFeatures().getValueOrDefault(Quiz.FEATURE_SCORE_PAGE_MESSAGE_BEFORE, "");
        inventory.addCharsFromString(message);
        message = getFeatures().getValueOrDefault(Quiz.FEATURE_SCORE_PAGE_MESSAGE_AFTER, "");
        inventory.addCharsFromString(message);
        message = getIntroductionPageText();
        inventory.addCharsFromString(message);
    }

    public String getPassMark() {
        // Returns the raw feature text, such as "7" or "70%"; an empty string means no pass mark.
        return getFeatures().getValueOrDefault(Quiz.FEATURE_PASS_MARK, "");
    }

    public boolean hasPassMark() {
        return StringUtils.isNotBlank(getPassMark());
    }

    public void setPassMark(String value) {
        getFeatures().setValue(Quiz.FEATURE_PASS_MARK, value);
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

    /**
     * Uses the highest stored score, not the current attempt; with no stored scores it is never
     * passed.
     */
    public boolean isPassed() {
        boolean passed = false;
        if (hasScore()) {
            passed = isScorePassed(getHighestScore());
        }
        return passed;
    }

    public boolean isCurrentScorePassed() {
        return isScorePassed(getCurrentScore());
    }

    /*
    isScorePassed - pass mark may be a number of questions or a percentage ending in '%';
    without a pass mark, half of the questions are needed
     */
    private boolean isScorePassed(int score) {
        // Integer division truncates: pass mark "75%" with 10 questions gives 10*75/100 = 7, so 7
        // correct passes; with no pass mark and 5 questions, 5/2 = 2 correct is enough.
        boolean passed;
        if (hasPassMark()) {
            String passmark = getPassMark();
            int passmarkNum = StringUtils.getFirstDigitsAsInt(passmark);
            // Only a trailing '%' makes it a percentage; any other text is read through its first
            // digits as an absolute count.
            if (passmark.endsWith("%")) {
                passed = (score >= (getQuestions().size() * passmarkNum / 100));
            } else {
                passed = (score >= passmarkNum);
            }
        } else {
            passed = (score >= (getQuestions().size() / 2));
        }
        return passed;
    }

    /**
     * Picks one filename at random from the quiz's configured list for the given outcome, or
     * returns the built-in default when that list is empty.
     */
    public String getAudioFilenameForQuizAnswerSound(boolean isRightAnswer) {
        List<String> filenames;

        if (isRightAnswer) {
            if (hasRightAnswerAudioFilename()) {
                filenames = getRightAnswerAudioFilenames();
            } else {
                filenames = new ArrayList<>();
                filenames.add("quiz-right-answer.mp3");
            }
        }
        else {
            if (hasWrongAnswerAudioFilename()) {
                filenames = getWrongAnswerAudioFilenames();
            } else {
                filenames = new ArrayList<>();
                filenames.add("quiz-wrong-answer.mp3");
            }
        }
        // The list always has at least one entry here, so nextInt never gets a bound of 0; each
        // filename is equally likely.
        Random rand = new Random();
        int randIndex = rand.nextInt(filenames.size());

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
        // Reads the access type text from the features, using the default type's text when the
        // feature is unset.
        return QuizAccessType.fromString(mFeatures.getValueOrDefault(Quiz.FEATURE_QUIZ_ACCESS_TYPE, QuizAccessType.DEFAULT.getText()));
    }

    public String getAccessAfterBookId() {
        return mFeatures.getValueOrDefault(Quiz.FEATURE_QUIZ_ACCESS_AFTER, "");
    }

    /**
     * Returns null when the text does not match DATETIME_FORMAT, so callers must be ready for a
     * null date.
     */
    public static Date dateFromString(String dateStr) {
        Date date = null;
        try {
            date = getDateTimeFormat().parse(dateStr);
        } catch (ParseException e) {
            // do nothing
        }
        return date;
    }

    public static SimpleDateFormat getDateTimeFormat() {
        // A new formatter is built on each call, so no formatter instance is shared between
        // callers or threads.
        return new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
    }

    public boolean isLastQuestion(QuizQuestion question) {
        // indexOf matches by equals; a question not in the list gives -1, which counts as last
        // only when the list is empty.
        return getQuestions().indexOf(question) == getQuestions().size()-1;
    }

    public boolean hasQuestionTimeLimit() {
        return mFeatures.hasFeature(Quiz.FEATURE_QUESTION_TIME_LIMIT);
    }

    public void setQuestionTimeLimit(boolean value) {
        mFeatures.setBooleanValue(Quiz.FEATURE_QUESTION_TIME_LIMIT, value);
    }

    public int getQuestionTimeLimitSeconds() {
        // Zero or negative settings fall back to 30 seconds as well as a missing one.
        int seconds = mFeatures.getIntegerValue(Quiz.FEATURE_QUESTION_TIME_LIMIT_SECONDS, Quiz.DEFAULT_QUESTION_TIMING_SECONDS);
        if (seconds <= 0) {
            seconds = DEFAULT_QUESTION_TIMING_SECONDS;
        }
        return seconds;
    }

    public void setQuestionTimeLimitSeconds(int value) {
        mFeatures.setIntegerValue(Quiz.FEATURE_QUESTION_TIME_LIMIT_SECONDS, value);
    }

    public boolean hasIntroductionPage() {
        return mFeatures.hasFeature(Quiz.FEATURE_INTRODUCTION_PAGE);
    }

    public void setIntroductionPage(boolean value) {
        mFeatures.setBooleanValue(Quiz.FEATURE_INTRODUCTION_PAGE, value);
    }

    public String getIntroductionPageText() {
        return mFeatures.getValueOrDefault(Quiz.FEATURE_INTRODUCTION_PAGE_TEXT, "");
    }

    public void setIntroductionPageText(String value) {
        mFeatures.setValue(Quiz.FEATURE_INTRODUCTION_PAGE_TEXT, value);
    }

    /**
     * Seeded as on by initFeatures, unlike the other boolean features.
     */
    public boolean showsQuizProgress() {
        return mFeatures.hasFeature(Quiz.FEATURE_SHOW_PROGRESS);
    }

    public void setShowQuizProgress(boolean value) {
        mFeatures.setBooleanValue(Quiz.FEATURE_SHOW_PROGRESS, value);
    }
}

/*
 * Holds one quiz's questions, commentaries, feature settings and recorded scores, and tracks the
 * current attempt through each question's answered flags. initialize should run before an attempt:
 * it can shuffle the question order, numbers the questions from 1 and clears their answered state,
 * so getCurrentScore and isCompleted start from zero. Scores added with addScore feed isPassed,
 * which compares the highest score with the pass-mark feature. The features also hold access
 * settings and score-page messages, and addCharsToCharacterInventory gathers those messages
 * together with question, answer and commentary text after removing backslash markers.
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

// This class has the definition for a quiz and informaton about the status of the
// current quiz attempt.
public class Quiz {

    private final QuizQuestions mQuestions;
    private final QuizCommentaries mCommentaries;
    private final Features mFeatures;
    private final QuizScores mScores;
    /**
     * Starts false on every new instance and changes only through setUnlocked.
     */
    private boolean mUnlocked = false;
    /**
     * Pool of clips to pick from at random; while it is empty, getAudioFilenameForQuizAnswerSound
     * uses a single built-in default name instead.
     */
    private final List<String> mRightAnswerAudioFilenames;
    private final List<String> mWrongAnswerAudioFilenames;

    public final static String FEATURE_AUTO_ADVANCE = "auto-advance";
    public final static String FEATURE_AUTO_ADVANCE_DELAY = "auto-advance-delay";
    public final static String FEATURE_QUIZ_ACCESS_TYPE = "access-type";
    public final static String FEATURE_QUIZ_ACCESS_CODE = "access-code";
    public final static String FEATURE_QUIZ_ACCESS_AFTER = "access-after";
    public final static String FEATURE_PASS_MARK = "pass-mark";
    public final static String FEATURE_SHUFFLE_QUESTIONS = "shuffle-questions";
    public final static String FEATURE_SCORE_PAGE_MESSAGE_BEFORE = "score-page-message-before";
    public final static String FEATURE_SCORE_PAGE_MESSAGE_AFTER = "score-page-message-after";

    /**
     * Stored under FEATURE_AUTO_ADVANCE_DELAY by initFeatures; the unit is not fixed here.
     */
    public final static int DEFAULT_AUTO_ADVANCE_DELAY = 2000;
    /**
     * Parsed with Locale.US in getDateTimeFormat, so the digits and fields do not vary with the
     * device locale.
     */
    public final static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public Quiz() {
        mQuestions = new QuizQuestions();
        mCommentaries = new QuizCommentaries();
        mFeatures = new Features();
        mRightAnswerAudioFilenames = new ArrayList<>();
        mWrongAnswerAudioFilenames = new ArrayList<>();
        mScores = new QuizScores();
        initFeatures();
    }

    /**
     * Only questions and commentaries are emptied; features, scores, audio lists and the unlocked
     * flag keep their values.
     */
    public void clear() {
        mQuestions.clear();
        mCommentaries.clear();
    }

    private void initFeatures() {
        // Defaults set at construction; values loaded later through getFeatures overwrite them.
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
     * This will get the question that has the question number passed in.
     * @param questionNumber This is the question number. Do NOT confuse the index in the list
     *                       with this question.
     * @return The question found, or null if not found.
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
        if (getFeatures().hasFeature(FEATURE_SHUFFLE_QUESTIONS)) {
            // The shuffle happens before numbering, so question numbers follow the new order and
            // getQuestion(1) returns whichever question now comes first.
            Collections.shuffle(getQuestions());
        }
        int index = 1;
        for (QuizQuestion question : getQuestions()) {
            question.setNumber(index);
            question.setAnswered(false);
            question.setAnsweredCorrectly(false);
            // Answer order is shuffled again on every initialize, so each attempt can show the
            // choices in a different order.
            Collections.shuffle(question.getAnswers());
            index++;
        }
    }

    /**
     * Counts only the per-question correct flags, so the result is correct only after initialize
     * has reset them for the current attempt.
     */
    public int getCurrentScore() {
        int result = 0;
        for (QuizQuestion question : getQuestions()) {
            if (question.isAnsweredCorrectly()) {
                result++;
            }
        }
        return result;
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

    public boolean isCompleted() {
        int questionsAnswered = 0;
        for (QuizQuestion question : getQuestions()) {
            if (question.isAnswered()) {
                questionsAnswered++;
            }
        }
        // With no questions, 0 equals 0, so an empty quiz counts as completed.
        return questionsAnswered == getQuestions().size();
    }

    public void addCharsToCharacterInventory(CharacterInventory inventory) {
        // Matches a backslash, an optional '+', lowercase letters and an optional '*': in "\bd
        // Grace\bd*" both markers are removed, leaving " Grace". The pattern is compiled again on
        // every call.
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
        for (QuizCommentary commentary : getCommentaries()) {
            String content = commentary.getText();
            if (StringUtils.isNotBlank(content)) {
                content = SFM_MARKER_PATTERN.matcher(content).replaceAll("");
                inventory.addCharsFromString(content);
            }
        }
        // Both messages fall back to "" when unset, so adding them to the inventory is harmless
        // when they are absent.
        String message = getFeatures().getValueOrDefault(FEATURE_SCORE_PAGE_MESSAGE_BEFORE, "");
        inventory.addCharsFromString(message);

        message = getFeatures().getValueOrDefault(FEATURE_SCORE_PAGE_MESSAGE_AFTER, "");
        inventory.addCharsFromString(message);
    }


    public String getPassMark () {
        return getFeatures().getValueOrDefault(FEATURE_PASS_MARK, "");
    }


    public boolean hasPassMark() {
        return StringUtils.isNotBlank(getPassMark());
    }
    public void setPassMark(String value) {
        getFeatures().setValue(FEATURE_PASS_MARK, value);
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
     * Returns false until at least one score has been added, and is judged on the best score, not
     * the latest.
     */
    public boolean isPassed() {
        boolean passed = false;
        if (hasScore()) {
            if (hasPassMark()) {
                String passmark = getPassMark();
                // A pass mark ending in '%' is a share of the question count; otherwise the number
                // is the required count of correct answers.
                int passmarkNum = StringUtils.getFirstDigitsAsInt(passmark);
                if (passmark.endsWith("%")) {
                    // Uses integer division: for "70%" on 12 questions, 12*70/100 = 840/100 = 8,
                    // so a best score of 8 passes.
                    passed = getHighestScore() >= (getQuestions().size() * passmarkNum / 100);
                } else {

                    passed = getHighestScore() >= passmarkNum;
                }
            } else {
                // Without a pass mark the bar is half the questions, rounded down: 5 questions
                // need 2.
                passed = getHighestScore() >= getQuestions().size() / 2;
            }
        }
        return passed;
    }

    public String getAudioFilenameForQuizAnswerSound(boolean isRightAnswer) {
        List<String> filenames;
        if (isRightAnswer) {
            if (hasRightAnswerAudioFilename()) {
                filenames = getRightAnswerAudioFilenames();
            } else {
                filenames = new ArrayList<>();
                filenames.add("quiz-right-answer.mp3");
            }
        } else {
            if (hasWrongAnswerAudioFilename()) {
                filenames = getWrongAnswerAudioFilenames();
            } else {
                filenames = new ArrayList<>();
                filenames.add("quiz-wrong-answer.mp3");
            }
        }
        // Select one at random.
        Random rand = new Random();
        // The fallback lists always hold one name, so the bound is never zero on those paths.
        int randIndex = rand.nextInt(filenames.size());
        return filenames.get(randIndex);
    }

    /**
     * Returns the live list, so callers fill the pool by adding to it directly.
     */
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
        // An unset feature falls back to the default type's own text, which fromString turns back
        // into that type.
        return QuizAccessType.fromString(mFeatures.getValueOrDefault(
                Quiz.FEATURE_QUIZ_ACCESS_TYPE, QuizAccessType.DEFAULT.getText()));
    }


    public String getAccessAfterBookId() {
        return mFeatures.getValueOrDefault(Quiz.FEATURE_QUIZ_ACCESS_AFTER, "");
    }

    public static Date dateFromString(String dateStr) {
        Date date = null;
        try {
            // On unparseable text the exception is swallowed and null is returned, so callers must
            // check for null.
            date = getDateTimeFormat().parse(dateStr);
        } catch (ParseException e) {
        }
        return date;
    }

    public static SimpleDateFormat getDateTimeFormat() {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which keeps
        // mutable state, is ever shared between callers.
        return new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
    }

    public boolean isLastQuestion(QuizQuestion question) {
        // indexOf compares with equals; on an empty list any question gives -1, which equals size
        // minus 1, so the result there is true.
        return getQuestions().indexOf(question) == (getQuestions().size() - 1);
    }
}

/*
 * Holds one quiz question: its content, which becomes text, an image filename or an audio filename
 * depending on what FileType recognizes, its list of answers, an explanation and a layout column
 * count. It also carries per-attempt state (number in the current order, answered, answered
 * correctly, time used) that Quiz sets and resets. Explanations given per answer fall back to the
 * question-level explanation and explanation audio when the answer has none.
 */
package org.renvaren.app.lib.scripture.quiz;

import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.utils.StringUtils;

/*
 * Class to hold a single Quiz Question
 */
public class QuizQuestion {
    /**
     * Position in the current, possibly shuffled, order, counted from 1.
     */
    private int mNumber; // number in the quiz
    /**
     * Position when first loaded; 0 means not yet assigned, as hasOriginalNumber() checks.
     */
    private int mOriginalNumber; // original question number
    private String mText;
    private String mAudioFilename;
    private String mImageFilename;
    private final QuizAnswers mAnswers;
    private String mExplanation;
    private String mExplanationAudioFilename;
    /**
     * 0 means not set, so getColumnCount() works out a layout instead.
     */
    private int mColumnCount = 0;
    private boolean mAnswered = false;
    private boolean mAnsweredCorrectly = false;
    private long mTimeUsedMs = 0;

    /*-----------------------------------------------------------------------------------------------------------
        Constructors
    -----------------------------------------------------------------------------------------------------------*/

    public QuizQuestion(String questionContent) {
        // A null content leaves text, image and audio all null.
        setQuestionContent(questionContent);
        mAnswers = new QuizAnswers();
    }

    /*-----------------------------------------------------------------------------------------------------------
	    Public and Semi-Public Methods
    -----------------------------------------------------------------------------------------------------------*/

    public void setQuestionContent(String questionContent) {
        if (questionContent != null) {
            // Content is trimmed before its type is checked, and the trimmed string is what gets
            // stored.
            String content = questionContent.trim();
            if (FileType.isImage(content)) {
                setImageFilename(content);
            } else if (FileType.isAudio(content)) {
                setAudioFilename(content);
            } else {
                setText(content);
            }
        }
    }

    /*
    addAnswer - Add an answer to this question. Handle adding an answer that is an image/audio here.
     */

    public QuizAnswer addAnswer(String content, boolean isRightAnswer) {
        QuizAnswer answer;
        // A file answer is stored with empty text and the filename in its image or audio field;
        // answer content, unlike question content, is not trimmed.
        if (FileType.isImage(content)) {
            answer = mAnswers.addAnswer("", isRightAnswer);
            answer.setImageFilename(content);
        }
        else if (FileType.isAudio(content)) {
            answer = mAnswers.addAnswer("", isRightAnswer);
            answer.setAudioFilename(content);
        }
        else {
            answer = mAnswers.addAnswer(content, isRightAnswer);
        }
        return answer;
    }

    public QuizAnswers getAnswers() {
        return mAnswers;
    }

    public boolean hasAnswer() {
        return !mAnswers.isEmpty();
    }

    public String getText() {
        return mText;
    }

    public boolean hasText() {
        return StringUtils.isNotBlank(mText);
    }
    /*
    setText - sets the text portion of this question
     */

    public void setText(String text) {
        mText = text;
    }

    public String getAudioFilename() {
        return mAudioFilename;
    }

    public boolean hasAudioFilename() {
        return StringUtils.isNotBlank(mAudioFilename);
    }
    /*
    setAudioFilename - sets the audio filename associated with this question
     */

    public void setAudioFilename(String filename) {
        mAudioFilename = filename;
    }

    public String getImageFilename() {
        return mImageFilename;
    }

    public void setImageFilename(String filename) {
        mImageFilename = filename;
    }

    public boolean hasImage() {
        return StringUtils.isNotBlank(mImageFilename);
    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public int getOriginalNumber() {
        return mOriginalNumber;
    }

    public boolean hasOriginalNumber() {
        return mOriginalNumber > 0;
    }

    public void setOriginalNumber(int number) {
        mOriginalNumber = number;
    }

    public int getColumnCount() {
        int numCols = mColumnCount;
        if (numCols == 0) {
            // Two columns when the question has an image and more than two answers, or any answer
            // has an image; otherwise one. E.g. image plus 3 text answers gives 2; no image with 4
            // text answers gives 1.
            numCols = (hasImage() && getAnswers().size() > 2) || getAnswers().hasImage() ? 2 : 1;
        }
        return numCols;
    }

    public void setColumnCount(int value) {
        mColumnCount = value;
    }

    public String getExplanation() {
        return mExplanation;
    }

    public String getExplanation(QuizAnswer answer) {
        // A null answer, or an answer with a blank explanation, falls back to the question's own
        // explanation, which may itself be null.
        String explanation = (answer != null) ? answer.getExplanation() : null;
        if (StringUtils.isBlank(explanation)) {
            explanation = getExplanation();
        }
        return explanation;
    }

    public boolean hasExplanation() {
        return StringUtils.isNotBlank(mExplanation);
    }

    public void setExplanation(String explanation) {
        // An audio filename goes only to the explanation audio field and leaves the text
        // explanation unchanged.
        if (FileType.isAudio(explanation)) {
            setExplanationAudioFilename(explanation);
        }
        else {
            mExplanation = explanation;
        }
    }

    public String getExplanationAudioFilename() {
        return mExplanationAudioFilename;
    }

    public String getExplanationAudioFilename(QuizAnswer answer) {
        // The answer is dereferenced directly here, so it must be non-null, unlike in
        // getExplanation(answer).
        String audioFilename = answer.getExplanationAudioFilename();
        if (StringUtils.isBlank(audioFilename)) {
            audioFilename = getExplanationAudioFilename();
        }
        return audioFilename;
    }

    public boolean hasExplanationAudio() {
        return StringUtils.isNotBlank(mExplanationAudioFilename);
    }

    public void setExplanationAudioFilename(String filename) {
        mExplanationAudioFilename = filename;
    }

    public boolean isAnswered() {
        return mAnswered;
    }

    public void setAnswered(boolean value) {
        mAnswered = value;
    }

    public boolean isAnsweredCorrectly() {
        return mAnsweredCorrectly;
    }

    public void setAnsweredCorrectly(boolean value) {
        mAnsweredCorrectly = value;
    }

    public long getTimeUsedMs() {
        return mTimeUsedMs;
    }

    public void setTimeUsedMs(long milliseconds) {
        // Negative times are stored as 0.
        mTimeUsedMs = Math.max(0, milliseconds);
    }

    /**
     * Returns the first answer flagged right, or null when none is flagged.
     */
    public QuizAnswer getRightAnswer() {
        QuizAnswer result = null;
        for (QuizAnswer answer : mAnswers) {
            if (answer.isRightAnswer()) {
                result = answer;
                break;
            }
        }
        return result;
    }

    public int getRightAnswerIndex() {
        QuizAnswer rightAnswer = getRightAnswer();
        // The index is in the current answer order, which Quiz.initialize() shuffles; -1 means no
        // right answer.
        return (rightAnswer != null) ? mAnswers.indexOf(rightAnswer) : -1;
    }

    public boolean hasAudio() {
        // True when the question itself or any of its answers has audio; explanation audio is not
        // counted.
        boolean result = hasAudioFilename();
        if (!result) {
            for (QuizAnswer answer : getAnswers()) {
                if (answer.hasAudio()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}

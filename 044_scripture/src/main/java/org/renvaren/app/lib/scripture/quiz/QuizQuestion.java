/*
 * Models one quiz question: its content (text, an image or an audio file, chosen by the content's
 * file type), its answers, an optional explanation and its answered state. Callers pass content to
 * the constructor and add answers one at a time. Display code then reads the answers, the right
 * answer and a column count derived from where images appear. Explanations and explanation audio
 * are looked up on the answer first and fall back to the question's own values.
 */
package org.renvaren.app.lib.scripture.quiz;

import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.utils.StringUtils;

public class QuizQuestion {
    private int mNumber;
    private String mText;
    private String mAudioFilename;
    private String mImageFilename;
    /**
     * Created once in the constructor and never replaced; getAnswers returns this same list, so
     * answers added through it are seen by every method here.
     */
    private final QuizAnswers mAnswers;
    private String mExplanation;
    private String mExplanationAudioFilename;
    private int mColumnCount = 0; // 0 means automatically determined based on number of answers.
    /**
     * Plain flags kept for callers; nothing in this class sets them from the answers.
     */
    private boolean mAnswered = false;
    private boolean mAnsweredCorrectly = false;

    /* ----------------------------------------------------------------------------------------------- */

    public QuizQuestion(String content) {
        // Runs before mAnswers is assigned, so setQuestionContent must not touch the answer list.
        setQuestionContent(content);
        mAnswers = new QuizAnswers();
    }

    public void setQuestionContent(String questionContent) {
        // Null content leaves every field unchanged. Each call sets only one of text, image or
        // audio, and a value already in another field stays, so setting text after an image keeps
        // both.
        if (questionContent != null) {
            String content = questionContent.trim();
            // The image test comes first, so content that matches both types is stored as an
            // image.
            if (FileType.isImage(content)) {
                setImageFilename(content);
            } else if (FileType.isAudio(content)) {
                setAudioFilename(content);
            } else {
                setText(content);
            }

        }
    }

    /**
     * Answer content is not trimmed, unlike question content. Image and audio answers get empty
     * text and the filename in their media field. The new answer is returned so callers can set
     * more on it.
     */
    public QuizAnswer addAnswer(String content, boolean isRightAnswer) {
        QuizAnswer answer;
        if (FileType.isImage(content)) {
            answer = mAnswers.addAnswer("", isRightAnswer);
            answer.setImageFilename(content);
        } else if (FileType.isAudio(content)) {
            answer = mAnswers.addAnswer("", isRightAnswer);
            answer.setAudioFilename(content);
        } else {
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

    public void setText(String text) {
        mText = text;
    }

    public String getAudioFilename() {
        return mAudioFilename;
    }

    public boolean hasAudioFilename() {
        return StringUtils.isNotBlank(mAudioFilename);
    }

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

    public int getColumnCount() {
        // Example: with no explicit count, a question image and 3 answers give 2 columns, a
        // question image with 2 text answers gives 1, and an image on any answer gives 2.
        int numCols = mColumnCount;
        if (numCols == 0) {
            numCols = (
                    (hasImage() && getAnswers().size() > 2) // image and 3+ answers; or
                            ||
                            getAnswers().hasImage()) // any answer has an image
                    ? 2
                    : 1;
        }
        return numCols;
    }

    public void setColumnCount(int value) {
        mColumnCount = value;
    }

    public String getExplanation() {
        return mExplanation;
    }

    /**
     * Returns the answer's own explanation unless it is blank or the answer is null; otherwise
     * returns the question-wide one, which may itself be null.
     */
    public String getExplanation(QuizAnswer answer) {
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
        // An audio filename goes to the explanation audio field and leaves any text explanation as
        // it was.
        if (FileType.isAudio(explanation)) {
            setExplanationAudioFilename(explanation);
        } else {
            mExplanation = explanation;
        }
    }

    public String getExplanationAudioFilename() {
        return mExplanationAudioFilename;
    }

    public String getExplanationAudioFilename(QuizAnswer answer) {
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

    /* ----------------------------------------------------------------------------------------------- */

    public QuizAnswer getRightAnswer() {
        // Returns the first answer flagged right, or null when none is; any later right answers
        // are ignored.
        QuizAnswer result = null;
        for (QuizAnswer answer: mAnswers) {
            if (answer.isRightAnswer()) {
                result = answer;
                break;
            }
        }
        return result;
    }

    public int getRightAnswerIndex() {
        QuizAnswer rightAnswer = getRightAnswer();
        // Example: answers [wrong, right, right] give index 1; with no right answer the result is
        // -1.
        return (rightAnswer != null) ? mAnswers.indexOf(rightAnswer) : -1;
    }

    /* ----------------------------------------------------------------------------------------------- */

    public boolean hasAudio() {
        // True when the question or any answer has audio; explanation audio is not counted.
        boolean result = hasAudioFilename();
        if (!result) {
            for (QuizAnswer answer: getAnswers()) {
                if (answer.hasAudio()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}

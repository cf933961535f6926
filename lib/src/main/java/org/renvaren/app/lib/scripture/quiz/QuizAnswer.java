/*
 * Holds one answer choice: its text and whether it is right, both fixed at construction, plus
 * optional audio, image and explanation. Each has-check treats null or blank as absent.
 */
package org.renvaren.app.lib.scripture.quiz;

import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.utils.StringUtils;

public class QuizAnswer {
	private final String mText;
	private final boolean mRightAnswer;
	private String mAudioFilename;
	private String mImageFilename;
	private String mExplanation;
	private String mExplanationAudioFilename;

	public QuizAnswer(String text, boolean isRightAnswer) {
		mText = text;
		mRightAnswer = isRightAnswer;
	}
	
	public String getText() {
		return mText;
	}

	public boolean hasText() {
		return StringUtils.isNotBlank(mText);
	}
	
	public boolean isRightAnswer() {
		return mRightAnswer;
	}

	public String getAudioFilename() {
		return mAudioFilename;
	}

	public void setAudioFilename(String filename) {
		mAudioFilename = filename;
	}

	public boolean hasAudio() {
		return StringUtils.isNotBlank(mAudioFilename);
	}

	public String getExplanation() {
		return mExplanation;
	}
	
	public boolean hasExplanation() {
		return StringUtils.isNotBlank(mExplanation);
	}

	/**
	 * An audio filename, as judged by FileType, is stored as the explanation audio instead, and
	 * the text explanation keeps its earlier value. Any other value replaces the text explanation.
	 */
	public void setExplanation(String explanation) {
		if(FileType.isAudio(explanation))
			setExplanationAudioFilename(explanation);
		else
			mExplanation = explanation;
	}

	public String getExplanationAudioFilename() {
		return mExplanationAudioFilename;
	}

	

	public boolean hasExplanationAudio() {
		return StringUtils.isNotBlank(mExplanationAudioFilename);
	}

	public void setExplanationAudioFilename(String filename) {
		mExplanationAudioFilename = filename;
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
}

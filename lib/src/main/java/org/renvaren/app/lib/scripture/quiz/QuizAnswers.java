package org.renvaren.app.lib.scripture.quiz;

import java.util.ArrayList;

/**
 * A list of answers that also creates answers and reports on them as a group.
 */
public class QuizAnswers extends ArrayList<QuizAnswer> {
	/**
	 * Returns the new answer so the caller can still set its audio, image or explanation.
	 */
	public QuizAnswer addAnswer(String text, boolean isRightAnswer) {
		QuizAnswer answer = new QuizAnswer(text, isRightAnswer);
		this.add(answer);
		return answer;
	}

	/**
	 * True if at least one answer has a non-blank explanation. The search stops at the first
	 * match, and an empty list gives false.
	 */
	public boolean hasExplanation() {
		boolean result = false;
		for(QuizAnswer answer : this) {
			if(answer.hasExplanation()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public boolean hasExplanationAudio() {
		boolean result = false;
		for(QuizAnswer answer : this) {
			if(answer.hasExplanationAudio()) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean hasImage() {
		boolean result = false;
		for(QuizAnswer answer : this) {
			if(answer.hasImage()) {
				result = true;
				break;
			}
		}
		return result;
	}
}

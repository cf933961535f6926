package org.renvaren.app.lib.scripture.quiz;

import java.util.ArrayList;

/**
 * A list of commentaries, each tied to a score range, that picks one for a final score.
 */
public class QuizCommentaries extends ArrayList<QuizCommentary> {

	public void add(String text, int from, int to) {
		QuizCommentary commentary = new QuizCommentary(text, from, to);
		this.add(commentary);
	}

	/**
	 * Returns the text of the first commentary whose range contains the score, so list order
	 * decides overlaps; null when none matches.
	 */
	public String getCommentaryForScore(int score) {
		String result = null;
		for(QuizCommentary commentary: this) {
			if(commentary.isScoreInRange(score)) {
				result = commentary.getText();
				break;
			}
		}
		return result;
	}
}

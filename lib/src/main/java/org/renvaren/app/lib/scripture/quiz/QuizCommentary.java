package org.renvaren.app.lib.scripture.quiz;

/**
 * A commentary text shown for scores from mFromScore to mToScore, both ends included.
 */
public class QuizCommentary {
	private String mText;
	private final int mFromScore;
	private final int mToScore;
	
	public QuizCommentary(String text, int from, int to) {
		mText = text;
		mFromScore = from;
		mToScore = to;
	}
	
	public boolean isScoreInRange(int score) {
		// From 3 to 5 accepts 3, 4 and 5. If from is greater than to, no score matches.
		return score >= mFromScore && score <= mToScore;
	}
	
	public String getText() {
		return mText;
	}
	
	public void setText(String text) {
		mText = text;
	}
}

/*
 * List of recorded quiz scores, with a scan for the best one.
 */
package org.renvaren.app.lib.scripture.quiz;

import java.util.ArrayList;

public class QuizScores extends ArrayList<QuizScore> {

    public int getHighestScore() {
        // Starting at 0 means an empty list, or one with only negative scores, returns 0.
        int result = 0;
        for (QuizScore score : this) {
            if (score.getScore() > result) {
                result = score.getScore();
            }
        }
        return result;
    }
}

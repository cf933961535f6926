/*
 * Holds one quiz result: a score and its Date, both in final fields set only by the constructor.
 */
package org.renvaren.app.lib.scripture.quiz;

import java.util.Date;

public class QuizScore {
    private final int mScore;
    private final Date mDate;

    public QuizScore(int score, Date date) {
        mScore = score;
        mDate = date;
    }

    public int getScore() {
        return mScore;
    }

    public Date getDate() {
        return mDate;
    }

}

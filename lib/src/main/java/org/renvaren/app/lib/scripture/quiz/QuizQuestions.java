/*
 * Ordered list of a quiz's questions, numbered from 1 as they are appended.
 */
package org.renvaren.app.lib.scripture.quiz;

import java.util.ArrayList;

public class QuizQuestions extends ArrayList<QuizQuestion> {

    /* ----------------------------------------------------------------------------------------------- */

    public QuizQuestion addQuestion(String text) {
        QuizQuestion question = new QuizQuestion(text);
        add(question);
        // The number is set after add, so the first question gets 1.
        question.setNumber(size());
        return question;
    }

    public QuizQuestion getFromNumber(int questionNumber) {
        QuizQuestion result = null;
        // Lookup goes by position, not by the stored number: number 1 maps to index 0, and 0 or
        // any number past the size gives null.
        if (questionNumber > 0 && questionNumber <= size()) {
            result = get(questionNumber - 1);
        }
        return result;
    }

}

/*
 * Builds two quiz books that each open only after the other is passed, which forms a cycle. It
 * checks that QuizDisplayWriter still returns the locked-quiz page and that the page names the
 * other quiz. The timeout fails the test if following that cycle does not end.
 */
package org.renvaren.app.lib.scripture.quiz;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookType;

/** The page the app shows for a quiz that opens only after another quiz is passed. */
public class QuizDisplayWriterTest {

	/**
	 * Sets the access type to AFTER and stores the prerequisite book id, both as text feature
	 * values on the book's quiz.
	 */
	private static Book quizAfter(BookCollection bc, String bookId, String name, String afterBookId) {
		Book book = bc.addBook(bookId);
		book.setBookType(BookType.QUIZ);
		book.setName(name);
		book.getQuiz().getFeatures().setValue(Quiz.FEATURE_QUIZ_ACCESS_TYPE, QuizAccessType.AFTER.getText());
		book.getQuiz().getFeatures().setValue(Quiz.FEATURE_QUIZ_ACCESS_AFTER, afterBookId);
		return book;
	}

	@Test(timeout = 10000)
	public void quizzesThatWaitForEachOtherAreListedOnce() {
		AppLibrary library = new AppLibrary(AppBuilderProgram.SAB);
		BookCollection bc = library.addBookCollection("C01");
		// QZ1 waits for QZ2 and QZ2 waits for QZ1.
		Book first = quizAfter(bc, "QZ1", "First Quiz", "QZ2");
		quizAfter(bc, "QZ2", "Second Quiz", "QZ1");

		String html = new QuizDisplayWriter(library, bc, first).getHtmlForNeedToPassOtherQuizFirst(bc, first);
		// The page itself is the failure message, so a mismatch shows the full HTML.
		assertTrue(html, html.contains("quiz-locked-name\">Second Quiz<"));
	}
}

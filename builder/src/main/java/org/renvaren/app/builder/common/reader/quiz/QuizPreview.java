/*
 * Drives an interactive preview of a quiz book: it keeps the current question number and a record
 * of answers, tells the host which page (intro, question or score) to render, and reacts to "Q-"
 * links clicked in that page. Answer, timeout and audio flows run as chains of callbacks from
 * audio playback and Swing timers. Each step re-checks that the question it began with is still
 * current before touching the page, so a late callback after navigation does nothing. The host
 * renders pages and receives JavaScript calls that recolor answers, show explanations and update
 * the score and countdown. start must be called before links or page loads are handled, and stop
 * clears all state.
 */
package org.renvaren.app.builder.common.reader.quiz;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.Timer;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.quiz.QuizAnswer;
import org.renvaren.app.lib.scripture.quiz.QuizDisplayWriter;
import org.renvaren.app.lib.scripture.quiz.QuizQuestion;

/**
 * Manages preview state and behavior for quiz books.
 */
public class QuizPreview {
	/**
	 * Tick period of the question countdown; every tick pushes one progress update to the page.
	 */
	private static final int TIMER_INTERVAL_MS = 100;
	/**
	 * Pause before revealing the right answer after a wrong one, used only when audio is off.
	 */
	private static final int SHOW_RIGHT_ANSWER_DELAY = 1000;

	public enum Page {
		INTRO,
		QUESTION,
		SCORE
	};

	public enum AppOnlyAction {
		NEXT_QUIZ,
		CONTENTS
	};

	public interface Host {
		void runJavaScript(String javascript);
		void showQuizPage();
		void onAppOnlyAction(AppOnlyAction action);
	}

	private final AppLibrary mLibrary;
	private final Host mHost;
	private final QuizPreviewAudio mAudio;

	private BookCollection mBookCollection;
	private Book mBook;
	private int mCurrentQuestionNumber = 0;
	/**
	 * Keyed by question identity, with the value recording whether the answer was right; presence
	 * alone marks a question answered, and the map size compared with the question count decides
	 * when the score page shows.
	 */
	private final Map<QuizQuestion, Boolean> mAnswers = new IdentityHashMap<QuizQuestion, Boolean>();
	/**
	 * Listeners compare their own timer with this field, so a tick from a timer that has been
	 * replaced or stopped is ignored.
	 */
	private Timer mQuestionTimer;
	/**
	 * One-shot timer for the single pending delayed step; scheduling a new step cancels the old
	 * one.
	 */
	private Timer mDelayTimer;
	/**
	 * Countdown start time; together with the duration it yields elapsed and remaining time on
	 * each tick.
	 */
	private long mTimingStartMs;
	private long mTimingDurationMs;
	private boolean mTimingActive = false;

	public QuizPreview(AppLibrary library, Settings settings, Host host) {
		mLibrary = library;
		mHost = host;
		mAudio = new QuizPreviewAudio(library, settings);
	}

	/**
	 * Number 0 means before the first question, which is the intro page when the quiz has one;
	 * negative values are clamped to 0.
	 */
	public void start(BookCollection bc, Book book, int lastQuestionNumber) {
		stopTimersAndAudio();
		mAnswers.clear();
		mBookCollection = bc;
		mBook = book;
		mCurrentQuestionNumber = Math.max(0, lastQuestionNumber);
	}

	public void stop() {
		stopTimersAndAudio();
		mAnswers.clear();
		mBook = null;
		mBookCollection = null;
	}

	/**
	 * The score page wins once every question has an entry in mAnswers; otherwise the intro shows
	 * only at number 0 when the quiz has an intro, and everything else, including a book with no
	 * quiz, is the question page.
	 */
	public Page getPage() {
		Page page = Page.QUESTION;
		Quiz quiz = getQuiz();
		if (quiz != null) {
			if (mAnswers.size() >= quiz.getQuestions().size()) {
				page = Page.SCORE;
			} else if (isShowingIntroPage(quiz)) {
				page = Page.INTRO;
			}
		}
		return page;
	}

	/**
	 * Number 0 maps to question 1, so a quiz without an intro page shows its first question before
	 * any Q-START link.
	 */
	public QuizQuestion getCurrentQuestion() {
		QuizQuestion question = null;
		Quiz quiz = getQuiz();
		if (quiz != null)
			question = quiz.getQuestion(Math.max(1, mCurrentQuestionNumber));
		return question;
	}

	public int getCurrentQuestionNumber() {
		return mCurrentQuestionNumber;
	}

	public AppLibrary getLibrary() {
		return mLibrary;
	}

	public Book getBook() {
		return mBook;
	}

	private boolean isShowingIntroPage(Quiz quiz) {
		return quiz.hasIntroductionPage() && mCurrentQuestionNumber == 0;
	}

	private Quiz getQuiz() {
		return Book.isQuizBook(mBook) ? mBook.getQuiz() : null;
	}

	private boolean isAudioOn() {
		return mLibrary.getConfig().isQuizAudioOn();
	}

	private boolean isAnswered(QuizQuestion question) {
		return mAnswers.containsKey(question);
	}

	private void setAnswered(QuizQuestion question, boolean answeredCorrectly) {
		mAnswers.put(question, answeredCorrectly);
	}

	private int getCurrentScore() {
		int score = 0;
		for (boolean answeredCorrectly : mAnswers.values()) {
			if (answeredCorrectly)
				score++;
		}
		return score;
	}

	/**
	 * Copies the answered flags onto the shared question objects only for the duration of the
	 * writer call, then resets them all to false in finally, even if the writer throws.
	 */
	public <T> T writeWithAnswersApplied(Supplier<T> writer) {
		Quiz quiz = getQuiz();
		try {
			if (quiz != null) {
				for (QuizQuestion question : quiz.getQuestions()) {
					question.setAnswered(isAnswered(question));
					question.setAnsweredCorrectly(Boolean.TRUE.equals(mAnswers.get(question)));
				}
			}
			return writer.get();
		} finally {
			if (quiz != null) {
				for (QuizQuestion question : quiz.getQuestions()) {
					question.setAnswered(false);
					question.setAnsweredCorrectly(false);
				}
			}
		}
	}

	/**
	 * Audio and the countdown start only on the question page; the intro and score pages get
	 * neither.
	 */
	public void onPageLoaded() {
		if (getQuiz() != null && getPage() == Page.QUESTION) {
			playAudioForQuestion();
			startQuestionTimerIfRequired();
		}
	}

	/**
	 * Prefix order matters: "Q-NEXT-QUIZ" must be tested before "Q-NEXT", which also matches it.
	 * For "Q-ANSWER-3", substring(9) yields "3". Unknown Q- links return false so the host can
	 * deal with them.
	 */
	public boolean handleLink(String link) {
		boolean handled = getQuiz() != null && link != null && link.startsWith("Q-");
		if (handled) {
			if (link.startsWith("Q-ANSWER-"))
				onAnswerSelected(StringUtils.getIntFromString(link.substring(9)));
			else if (link.startsWith("Q-NEXT-QUIZ"))
				mHost.onAppOnlyAction(AppOnlyAction.NEXT_QUIZ);
			else if (link.startsWith("Q-CONTENTS"))
				mHost.onAppOnlyAction(AppOnlyAction.CONTENTS);
			else if (link.startsWith("Q-TRY-AGAIN"))
				onTryAgain();
			else if (link.startsWith("Q-START"))
				onStart();
			else if (link.startsWith("Q-NEXT"))
				onNextQuestion();
			else
				handled = false;
		}
		return handled;
	}

	private void onStart() {
		stopTimersAndAudio();
		mCurrentQuestionNumber = 1;
		mHost.showQuizPage();
	}

	private void onTryAgain() {
		stopTimersAndAudio();
		mAnswers.clear();
		mCurrentQuestionNumber = 0;
		mHost.showQuizPage();
	}

	/**
	 * With 5 questions, number 0 moves to 1 and 5 stays at 5; once all are answered the re-render
	 * shows the score page.
	 */
	private void onNextQuestion() {
		stopTimersAndAudio();
		if (mCurrentQuestionNumber < getQuiz().getQuestions().size()) {
			mCurrentQuestionNumber = Math.max(1, mCurrentQuestionNumber + 1);
		}
		mHost.showQuizPage();
	}

	/**
	 * Plays the question audio, then each answer's audio in turn; an answered question is skipped
	 * so re-rendering doesn't replay it.
	 */
	private void playAudioForQuestion() {
		QuizQuestion question = getCurrentQuestion();
		if (isAudioOn() && question != null && !isAnswered(question) && question.hasAudio()) {
			if (question.hasAudioFilename())
				playAudio(question.getAudioFilename(), () -> playAnswerAudio(question, 0));
			else
				playAnswerAudio(question, 0);
		}
	}

	/**
	 * Each step restores the previous answer's normal colors and highlights the current one; for
	 * index 2 it resets answer 1 and highlights answer 2. The chain ends at the first answer
	 * without audio, past the last answer, or when the question changes.
	 */
	private void playAnswerAudio(QuizQuestion question, int answerIndex) {
		if (question == getCurrentQuestion()) {
			if (answerIndex > 0)
				changeAnswerColor(answerIndex - 1, getColor("QuizAnswerTextColor", "white"), getColor("QuizAnswerBackgroundColor", "silver"));

			if (answerIndex < question.getAnswers().size()) {
				QuizAnswer answer = question.getAnswers().get(answerIndex);
				if (answer.hasAudio()) {
					changeAnswerColor(answerIndex, getColor("QuizAnswerTextColor", "white"), getColor("QuizAnswerHighlightBackgroundColor", "grey"));
					playAudio(answer.getAudioFilename(), () -> playAnswerAudio(question, answerIndex + 1));
				}
			}
		}
	}

	/**
	 * Repeat selections and out-of-range indexes are ignored. A right answer shows its explanation
	 * at once, with a Next button only when auto-advance is off; the rest continues after the
	 * right or wrong sound, or immediately when audio is off.
	 */
	private void onAnswerSelected(int answerIndex) {
		Quiz quiz = getQuiz();
		QuizQuestion question = getCurrentQuestion();
		if (question != null && !isAnswered(question) && answerIndex >= 0 && answerIndex < question.getAnswers().size()) {
			stopQuestionTimer();
			QuizAnswer answer = question.getAnswers().get(answerIndex);
			boolean isRightAnswer = answer.isRightAnswer();
			setAnswered(question, isRightAnswer);
			updateQuestionStatus(question, isRightAnswer);
			changeAnswerColor(answerIndex, isRightAnswer);
			if (isRightAnswer)
				showExplanation(question, answer, !isAutoAdvance());
			if (isAudioOn())
				playAudio(quiz.getAudioFilenameForQuizAnswerSound(isRightAnswer), () -> doAfterPlayingAnswerSound(question, answer));
			else
				doAfterPlayingAnswerSound(question, answer);
		}
	}

	/**
	 * For a wrong answer the right one is revealed straight away when audio is on, since the sound
	 * already gave a pause, and after SHOW_RIGHT_ANSWER_DELAY otherwise; with a negative
	 * right-answer index nothing further happens.
	 */
	private void doAfterPlayingAnswerSound(QuizQuestion question, QuizAnswer answer) {
		if (question == getCurrentQuestion()) {
			if (answer.isRightAnswer())
				doAfterShowingRightAnswer(question, answer);
			else {
				int rightAnswerIndex = question.getRightAnswerIndex();
				if (rightAnswerIndex >= 0) {
					if (isAudioOn()) {
						changeAnswerColor(rightAnswerIndex, true);
						doAfterShowingRightAnswer(question, answer);
					} else {
						runAfterDelay(SHOW_RIGHT_ANSWER_DELAY, () -> {
							if (question == getCurrentQuestion()) {
								changeAnswerColor(rightAnswerIndex, true);
								doAfterShowingRightAnswer(question, answer);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Three outcomes: explanation audio, then a Next button or auto-advance; auto-advance with no
	 * button; or the explanation with a Next button.
	 */
	private void doAfterShowingRightAnswer(QuizQuestion question, QuizAnswer answer) {
		if (question == getCurrentQuestion()) {
			String explanationAudioFilename = question.getExplanationAudioFilename(answer);
			if (isAudioOn() && StringUtils.isNotBlank(explanationAudioFilename)) {
				showExplanation(question, answer, false);
				playAudio(explanationAudioFilename, this::showNextButtonOrAutoAdvance);
			} else if (isAutoAdvance()) {
				showExplanation(question, answer, false);
				doAutoAdvance();
			} else
				showExplanation(question, answer, true);
		}
	}

	/**
	 * The text is formatted, then escaped to sit inside a single-quoted JavaScript literal. A
	 * blank explanation still shows the Next button when one is requested.
	 */
	private void showExplanation(QuizQuestion question, QuizAnswer answer, boolean nextButton) {
		String explanation = question.getExplanation(answer);
		if (StringUtils.isNotBlank(explanation)) {
			QuizDisplayWriter quizWriter = new QuizDisplayWriter(mLibrary, mBookCollection, mBook);
			explanation = escapeJavaScriptString(quizWriter.formatText(explanation));
			if (nextButton)
				mHost.runJavaScript("showExplanationAndNextButton('" + explanation + "')");
			else
				mHost.runJavaScript("showExplanation('" + explanation + "')");
		} else if (nextButton)
			mHost.runJavaScript("showNextButton()");
	}

	private void showNextButtonOrAutoAdvance() {
		if (isAutoAdvance())
			doAutoAdvance();
		else
			mHost.runJavaScript("showNextButton()");
	}

	private boolean isAutoAdvance() {
		return getQuiz().getFeatures().hasFeature("auto-advance");
	}

	private void doAutoAdvance() {
		// Falls back to 2000 ms when the feature supplies no delay.
		int delayMs = getQuiz().getFeatures().getIntegerValue("auto-advance-delay", 2000);
		runAfterDelay(delayMs, this::onNextQuestion);
	}

	/**
	 * The header score is refreshed only on right answers, because wrong ones leave the count
	 * unchanged.
	 */
	private void updateQuestionStatus(QuizQuestion question, boolean isRightAnswer) {
		String status = (isRightAnswer) ? "correct" : "incorrect";
		mHost.runJavaScript("setQuizQuestionStatus(" + question.getNumber() + ", '" + status + "')");
		if (isRightAnswer)
			mHost.runJavaScript("setQuizHeaderScore(" + getCurrentScore() + ")");
	}

	private void changeAnswerColor(int answerIndex, boolean isRightAnswer) {
		if (isRightAnswer)
			changeAnswerColor(answerIndex, getColor("QuizRightAnswerTextColor", "white"), getColor("QuizRightAnswerBackgroundColor", "green"));
		else
			changeAnswerColor(answerIndex, getColor("QuizWrongAnswerTextColor", "white"), getColor("QuizWrongAnswerBackgroundColor", "red"));
	}

	private void changeAnswerColor(int answerIndex, String textColor, String backgroundColor) {
		mHost.runJavaScript("changeAnswerColor('answer-" + answerIndex + "', '" + textColor + "', '" + backgroundColor + "')");
	}

	/**
	 * Looks the name up in the current color theme and falls back to the given default when the
	 * result is blank.
	 */
	private String getColor(String colorName, String defaultColor) {
		Config config = mLibrary.getConfig();
		String colorStr = config.getColorDefs().getColorStringFromName(colorName, config.getCurrentColorTheme());
		return StringUtils.isNotBlank(colorStr) ? colorStr : defaultColor;
	}

	private void playAudio(String audioFilename, Runnable onComplete) {
		mAudio.play(mBook, audioFilename, onComplete);
	}

	/**
	 * The listener captures the question it was started for, so a tick arriving after the question
	 * changes stops the timer instead of updating it.
	 */
	private void startQuestionTimerIfRequired() {
		stopQuestionTimer();
		Quiz quiz = getQuiz();
		QuizQuestion question = getCurrentQuestion();
		if (question != null && !isAnswered(question) && quiz.hasQuestionTimeLimit()) {
			mTimingStartMs = System.currentTimeMillis();
			// A 30-second limit gives 30000 ms.
			mTimingDurationMs = quiz.getQuestionTimeLimitSeconds() * 1000L;
			mTimingActive = true;
			mHost.runJavaScript("setQuizTimingProgress(0, " + quiz.getQuestionTimeLimitSeconds() + ")");
			Timer timer = new Timer(TIMER_INTERVAL_MS, null);
			timer.addActionListener(e -> {
				if (mQuestionTimer == timer)
					updateQuestionTimer(question);
			});
			mQuestionTimer = timer;
			timer.start();
		}
	}

	/**
	 * With 30000 ms and 7500 ms elapsed, percent is 25 and 22.5 seconds remain. The tick that
	 * reaches the limit sends 100 and 0.0 before the timeout runs.
	 */
	private void updateQuestionTimer(QuizQuestion timedQuestion) {
		QuizQuestion question = getCurrentQuestion();
		if (mTimingActive && question != null && question == timedQuestion && !isAnswered(question) && mTimingDurationMs > 0) {
			long elapsedMs = System.currentTimeMillis() - mTimingStartMs;
			long remainingMs = Math.max(0, mTimingDurationMs - elapsedMs);
			int percent = (int)Math.min(100, elapsedMs * 100 / mTimingDurationMs);
			double secondsRemaining = remainingMs / 1000.0;
			mHost.runJavaScript("setQuizTimingProgress(" + percent + ", " + secondsRemaining + ")");
			if (elapsedMs >= mTimingDurationMs) {
				onQuestionTimedOut();
				stopQuestionTimer();
			}
		} else
			stopQuestionTimer();
	}

	/**
	 * A timeout is recorded as a wrong answer, so it counts toward reaching the score page.
	 */
	private void onQuestionTimedOut() {
		QuizQuestion question = getCurrentQuestion();
		if (question != null && !isAnswered(question)) {
			setAnswered(question, false);
			updateQuestionStatus(question, false);
			if (isAudioOn())
				playAudio(getQuiz().getAudioFilenameForQuizAnswerSound(false), () -> doAfterQuestionTimedOut(question));
			else
				doAfterQuestionTimedOut(question);
		}
	}

	private void doAfterQuestionTimedOut(QuizQuestion question) {
		if (question == getCurrentQuestion()) {
			int rightAnswerIndex = question.getRightAnswerIndex();
			if (rightAnswerIndex >= 0)
				changeAnswerColor(rightAnswerIndex, true);
			showNextButtonOrAutoAdvance();
		}
	}

	/**
	 * The page is told to stop its countdown only when one was running, so repeated calls send
	 * nothing more.
	 */
	private void stopQuestionTimer() {
		boolean wasActive = mTimingActive;
		mTimingActive = false;
		if (mQuestionTimer != null) {
			mQuestionTimer.stop();
			mQuestionTimer = null;
		}
		if (wasActive)
			mHost.runJavaScript("stopQuizQuestionTimer()");
	}

	/**
	 * Any pending step is replaced, and the identity check stops an already-queued event of a
	 * cancelled timer from running. The timer clears itself before running, so the runnable can
	 * schedule another delay.
	 */
	private void runAfterDelay(int delayMs, Runnable runnable) {
		stopDelayTimer();
		Timer timer = new Timer(delayMs, null);
		timer.addActionListener(e -> {
			if (mDelayTimer == timer) {
				stopDelayTimer();
				runnable.run();
			}
		});
		timer.setRepeats(false);
		mDelayTimer = timer;
		timer.start();
	}

	private void stopDelayTimer() {
		if (mDelayTimer != null) {
			mDelayTimer.stop();
			mDelayTimer = null;
		}
	}

	/**
	 * Runs before every navigation and reset so the old question's timers and audio end before
	 * state changes.
	 */
	private void stopTimersAndAudio() {
		stopQuestionTimer();
		stopDelayTimer();
		mAudio.stop();
	}

	/**
	 * Backslashes are doubled first so those added for quotes and newlines aren't doubled again;
	 * CR is dropped and LF becomes a \n escape.
	 */
	private static String escapeJavaScriptString(String text) {
		return text.replace("\\", "\\\\")
			.replace("'", "\\'")
			.replace("\r", "")
			.replace("\n", "\\n");
	}
}

/*
 * Builds whole HTML pages for a quiz: the intro page, each question page, the score page, an
 * access-code keypad and a list of quizzes that must be passed first. Each page method drives the
 * inherited TextWriter buffer in order: startHtml, writeHead, the body content, endBody, endHtml,
 * then getHtml returns the text. writeHead puts the same CSS and JavaScript into every page. Taps
 * are reported by navigating to pseudo URLs such as Q-START, Q-ANSWER-n, Q-NEXT and Q-UNLOCK-code.
 * Illustration filenames must be supplied through setIllustrationFilenames or
 * updateAvailableIllustrations before any image can resolve.
 */
package org.renvaren.app.lib.scripture.quiz;

import java.util.List;

import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;
import org.renvaren.app.lib.scripture.writer.TextWriter;

public class QuizDisplayWriter extends TextWriter {
    private final AppLibrary mLibrary;
    private final BookCollection mBookCollection;
    private final Book mBook;
    /**
     * Candidate illustration files that getIllustrationFilename matches against; while this is
     * null, no image resolves.
     */
    private List<String> mIllustrationFilenames;

    /* ---------------------------------------------------------------------------------------------- */

    public QuizDisplayWriter(AppLibrary library, BookCollection bc, Book book) {
        mLibrary = library;
        mBookCollection = bc;
        mBook = book;
    }

    /* ---------------------------------------------------------------------------------------------- */

    public String getHtmlForQuizQuestion(QuizQuestion question) {
        startHtml();
        // A null question yields a page with only what startHtml and endHtml write, and no head or
        // body.
        if (question != null) {
            // add html head
            writeHead("Quiz Question " + question.getNumber());
            startBody("quiz");
            addLine("<div id=\"content\">");

            // add question number
            String questionNumberStr = mBookCollection.convertNumerals(mBook,
                    Integer.toString(question.getNumber()));
            // The shown number goes through convertNumerals for the book, so it may use the book's
            // own digits; the head title keeps the plain number.
            addLine(div("quiz-question-number", questionNumberStr));

            // add the question text and/or image
            addLine(startDiv("quiz-question-block"));
            if (question.hasImage()) {
                String imgFilename = getIllustrationFilename(question.getImageFilename());
                // Every question image gets the same fixed height of 160px.
                addLine("<img class=\"quiz-question-image\" src=\"" + imgFilename + "\" height=\"160px\"/>");
            }
            if (question.hasText()) {
                addLine(div("quiz-question", formatText(question.getText())));
            }
            addLine(endDiv());

            addLine("<table class=\"quiz-answer-block\" width=\"100%\">");
            // add the answer buttons
            int index = 0;
            // When no explicit count is set, getColumnCount gives 1 or 2.
            int numCols = question.getColumnCount();
            for (QuizAnswer answer: question.getAnswers()) {
                // A row opens at each multiple of numCols, and the row before it is closed first.
                // With 2 columns, answers 0 and 2 start rows, and the first row closes just before
                // answer 2.
                if (index % numCols == 0) {
                    // We are in the first column...
                    if (index > 0) {
                        // We are at the end of a row. Close the current row.
                        addLine("</tr>");
                    }
                    // Start a new row
                    addLine("<tr>");
                }
                // Image answers carry the id on the cell and the click handler on the image. Text
                // answers carry both on an inner div. Both use the answer's index in the list.
                if (answer.hasImage()) {
                    writeAnswerButtonAsImage(index, answer, numCols);
                } else {
                    writeAnswerButtonAsText(index, answer, numCols);
                }
                index += 1;
            }

            // Before ending the table, make sure last row is full.
            if (index > 0) {
                // We have at least 1 cell that's been written.

                // See if last row has enough cells written.
                while (index % numCols != 0) {
                    // There is an empty cell in the table. Add a blank cell.
                    addLine("<td></td>");
                    // Example: 3 answers in 2 columns leave index at 3, so one blank cell is
                    // added, index reaches 4 and the row closes. With no answers, no row is
                    // written at all.
                    index += 1;
                }
                // We have enough cells. Close the row.
                addLine("</tr>");
            }
            addLine("</table>");

            // add div where formatted explanation will go once an answer has been chosen
            if (question.hasExplanation() || question.getAnswers().hasExplanation()) {
                // Written hidden and empty only when the question or some answer has an
                // explanation; showExplanation fills the element with id explanation and shows it.
                addLine(div("quiz-answer-explanation hidden",
                        "explanation", ""));
            }

            // Add "next" button. Only show it after an answer has been selected
            boolean isRtl = mBookCollection.isTextDirectionRTL(mBook);
            // Right-to-left books get the left-pointing arrow image through the arrow-rtl class
            // defined in writeCssElements.
            String arrowDirection = (isRtl) ? "arrow-rtl" : "arrow-ltr";
            // Once showNextButton reveals the button, tapping it navigates to Q-NEXT.
            String onClick = "onClick=\"window.location.href = 'Q-NEXT'\"";
            addLine(
                    "<div class=\"quiz-next-button " + arrowDirection + " hidden\" id='next-button' " + onClick + "></div>");

            addLine(endDiv());
            endBody();
        }
        endHtml();
        return getHtml();
    }

    public String formatText(String text) {
        // Replace tildes and no-break spaces with nbsp, and keep guillemets, '?' and '!'
        // attached to the adjacent word with an nbsp.
        String result = text;
        // Tildes are replaced first, then real no-break spaces, then the plain space before or
        // after each punctuation mark. The contains checks only avoid needless replaceAll calls.
        if (result.contains("~")) {
            result = result.replaceAll("~", mNbsp);
        }
        if (result.contains("\u00A0")) { // unicode NO-BREAK SPACE
            result = result.replaceAll("\u00A0", mNbsp);
        }
        if (result.contains("\u00AB ")) {
            result = result.replaceAll("\u00AB ", "\u00AB" + mNbsp);
        }
        if (result.contains(" \u00BB")) {
            result = result.replaceAll(" \u00BB", mNbsp + "\u00BB");
        }
        if (result.contains(" ?")) {
            // replaceAll takes a regular expression, so the question mark must be escaped here;
            // "!" needs no escape.
            result = result.replaceAll(" \\?", mNbsp + "?");
        }
        if (result.contains(" !")) {
            result = result.replaceAll(" !", mNbsp + "!");
        }
        return result;
    }

    private void writeAnswerButtonAsText(int index, QuizAnswer answer, int numCols) {
        // Integer division: 3 columns give 33% cells, so the widths can add up to less than 100%.
        int cellWidth = 100 / numCols;
        addLine("<td width=\"" + cellWidth + "%\">");
        String idAttr = " id=\"answer-" + index + "\"";
        String onClick = getOnClickAttr(index);
        addLine("<div class=\"quiz-answer\"" + idAttr + onClick + ">" + formatText(answer.getText()) +
                "</div>");
        addLine("</td>");
    }

    private void writeAnswerButtonAsImage(int index, QuizAnswer answer, int numCols) {
        int cellWidth = 100 / numCols;
        String idAttr = " id=\"answer-" + index + "\"";
        addLine(
                "<td" + idAttr + " width=\"" + cellWidth + "%\" style=\"padding:2%;\">");
        String imgFilename = getIllustrationFilename(answer.getImageFilename());
        String onClick = getOnClickAttr(index);
        addLine("<img style=\"display:block;\" width=\"100%\"" + onClick +
                " src=\"" + imgFilename + "\"/>");
        addLine("</td>");
    }

    /* ----------------------------------------------------------------------------------------------- */

    private String getOnClickAttr(int index) {
        // Example: index 2 gives a handler that navigates to Q-ANSWER-2; the index is the answer's
        // position in the question's list.
        return " onClick=\"window.location.href = 'Q-ANSWER-" + index + "'\"";
    }

    public String getHtmlForScorePage() {
        Quiz quiz = mBook.getQuiz();
        startHtml();
        // add html head
        writeHead("Score Page");
        startBody("quiz");
        addLine("<div id=\"content\">");

        // add the first message
        String messageBefore = quiz.getFeatures().getValue("score-page-message-before");
        // A non-blank score-page-message-before feature overrides the localized default string.
        if (StringUtils.isBlank(messageBefore)) {
            messageBefore = getString("Quiz_Score_Page_Message_Before");
        }
        addLine(div("quiz-score-before", formatText(messageBefore)));

        // add score
        int score = quiz.getCurrentScore();
        // The score is shown in the book's numerals.
        String scoreStr = mBookCollection.convertNumerals(mBook, Integer.toString(score));
        addLine(div("quiz-score-block", span("quiz-score", scoreStr)));

        // add the second message
        String messageAfter = quiz.getFeatures().getValue("score-page-message-after");
        if (StringUtils.isBlank(messageAfter)) {
            messageAfter = getString("Quiz_Score_Page_Message_After");
        }
        // %n% stands for the question count, so with 10 questions "out of %n%" reads "out of 10".
        // This count is inserted as plain digits, not through convertNumerals.
        messageAfter = messageAfter.replace("%n%", Integer.toString(quiz.getQuestions().size()));
        addLine(div("quiz-score-after", formatText(messageAfter)));

        // add commentary about the score
        String commentary = quiz.getCommentaries().getCommentaryForScore(score);
        // The commentary for the score is optional; a blank one adds nothing.
        if (StringUtils.isNotBlank(commentary)) {
            addLine(div("quiz-score-commentary", formatText(commentary)));
        }

        addLine(endDiv());
        endBody();
        endHtml();
        return getHtml();
    }

    /**
     * Shown before the first question: the quiz name, its introduction text and a Start button,
     * which is reported through the Q-START pseudo URL.
     */
    public String getHtmlForQuizIntroPage() {
        Quiz quiz = mBook.getQuiz();
        startHtml();
        writeHead("Introduction Page");
        startBody("quiz");
        addLine("<div id=\"content\">");
        addLine(div("quiz-intro-title", mBook.getName()));
        String text = quiz.getIntroductionPageText();
        if (StringUtils.isNotBlank(text)) {
            addLine(div("quiz-intro-text", formatText(text)));
        }
        // The start button's label is the localized Quiz_Button_Start string.
        addLine("<div class=\"quiz-start-button\" onClick=\"window.location.href = 'Q-START'\">"
                + getString("Quiz_Button_Start") + "</div>");
        addLine(endDiv());
        endBody();
        endHtml();
        return getHtml();
    }

    public String getHtmlForKeypadWhenLocked() {
        mBook.getQuiz();
        startHtml();
        // add html head
        writeHead("Quiz Locked");
        // add the body
        startBody("quiz-keypad");
        addLine(startDiv("", "quiz-keypad-container"));
        // add the quiz name
        addLine(div("quiz-keypad-title", mBook.getName()));
        // add the message
        addLine(div("quiz-keypad-message", getString("Quiz_Access_Code_Message")));

        // Read-only, so digits enter only through the keypad buttons, which append them via
        // addNumber.
        addLine("<input id=\"input-box\" readonly/>");

        // add the keypad
        addLine(startDiv("quiz-keypad", "keypad"));
        // Digits 1 to 9 come first, then backspace, 0 and unlock. Each button is 30% wide with 1%
        // side margins, so they lay out three per row.
        for (int i = 1; i < 10; i++) {
            addLine("<button class=\"quiz-keypad-button\" onclick=\"addNumber(" + i + ")\">" + i + "</button>");
        }
        addLine("<button class=\"quiz-keypad-button\" onclick=\"backspaceInput()\"><img src=\"ic_backspace_black_24.png\"></button>");
        addLine("<button class=\"quiz-keypad-button\" onclick=\"addNumber(0)\">0</button>");
        addLine("<button class=\"quiz-keypad-button\" onclick=\"unlock()\"><img src=\"ic_lock_open_black_24.png\"></button>");
        addLine(endDiv()); // end keypad
        addLine(endDiv()); // end keypad-container
        endBody();
        endHtml();
        return getHtml();
    }

    public String getHtmlForNeedToPassOtherQuizFirst(BookCollection bc, Book quizBook) {
        startHtml();
        // add html head
        writeHead("Quiz Locked");
        // add the body
        startBody("quiz-locked");

        // add the quiz name
        addLine(div("quiz-locked-title", quizBook.getName()));
        // add the message
        addLine(div("quiz-locked-message", getString("Quiz_Access_After_Message")));

        // Walks the chain of access-after prerequisites from quizBook and puts each unpassed quiz
        // at the front of the list. Example: C needs B, B needs A, and neither A nor B is passed.
        // B is added, then A at index 0, giving A, B. The walk ends at a book that is not an
        // access-after quiz, or at a quiz already passed.
        Books quizzesToPass = new Books();
        for (Book book = quizBook;
             Book.isQuizBook(book) && (book.getQuiz().getAccessType() == QuizAccessType.AFTER);) {
            book = bc.getBook(book.getQuiz().getAccessAfterBookId());
            if (book == null) {
                continue;
            }
            if (book.getQuiz().isPassed()) {
                // This quiz is passed, so we can stop looking.
                break;
            }
            // The contains check keeps the list free of duplicates and ends the walk when the
            // chain revisits a book.
            if (!quizzesToPass.contains(book)) {
                // Add this book to the list at the top.
                quizzesToPass.add(0, book);
            } else {
                break;
            }
        }
        // Names are listed with the earliest prerequisite first.
        for (Book bk : quizzesToPass) {
            // add the quiz name
            addLine(div("quiz-locked-name", bk.getName()));
        }

        endBody();
        endHtml();
        return getHtml();
    }

    /* ---------------------------------------------------------------------------------------------- */

    private void writeHead(String title) {
        startHead();
        addMetaCharsetUtf8();

        // prevent zoom
        addMetaTurnOffZoom();
        addLine("<title>" + title + "</title>");
        // Styles and scripts go into every page's head, so the keypad CSS and JavaScript are
        // present even on question pages.
        writeStyles();
        writeJavaScript();
        endHead();
        addLine("");
    }

    private void writeStyles() {
        addLine("<style type=\"text/css\">");
        writeCssElements();
        addLine("</style>");
    }

    private void writeCssElements() {
        Config config = mLibrary.getConfig();
        writeFontsToCss(config.getFonts(), getFontDir(), mHtml);
        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();
        // HTML export gets multi-line CSS rules; every other export type gets single-line rules.
        CssRuleStyle cssStyle = (mExportType == ExportType.HTML) ? CssRuleStyle.MULTI_LINE
                : CssRuleStyle.SINGLE_LINE;
        // Styles with blank names and user interface styles are skipped.
        for (Style style: config.getStyles()) {
            // Do not write CSS out for user interface styles.
            if (!StyleName.isUserInterfaceStyle(style.getName()) &&
                    StringUtils.isNotBlank(style.getName())) {
                String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle,
                        getStringBuilder());
                addLine(cssRule);
            }
        }
        addLine("#content {");
        // HTML export limits the content width to 500px. Other export types instead clear the tap
        // highlight, writing both declarations.
        if (getExportType() == ExportType.HTML) {
            // For HTML export, limit the width.
            addLine("    max-width: 500px;");
        } else {
            // Otherwise, make taps not highlight touched areas.
            addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            addLine("    -webkit-tap-highlight-color: transparent;");
        }
        addLine("}");
        // .hidden keeps the explanation and the next button invisible until the scripts set their
        // display to block.
        addLine("    .hidden { display: none; }");
        addLine("    .arrow-ltr { background-image: url('arrow_right_48_black.png'); }");
        addLine("    .arrow-rtl { background-image: url('arrow_left_48_black.png'); }");
        addLine("    div.quiz-start-button { text-align: center; width: fit-content; margin: auto; margin-top: 30px; padding: 12px 24px; border-radius:10px; background-color:white; }");
        addLine("    div.quiz-next-button { text-align: center; width: 60px; height: 50px; margin: auto; margin-top: 30px; padding-left:16px; padding-right:16px; border:1px; border-radius:10px; background-color:white; background-position: center; background-repeat: no-repeat; }");

        // styles specifically for keypad
        addLine("body.quiz-keypad, html { height:100%; margin:0; padding:0; font-family:Arial, sans-serif; position:relative; }");
        addLine("#quiz-keypad-container { height:100%; position:relative; }");
        addLine("#input-box { display: block; width:90%; font-size:30px; text-align:center; padding:10px; border:1px; background-color:white; margin: 0 auto; }");
        addLine("#keypad { position:absolute; bottom:0; left:0; right:0; padding:10px; box-sizing:border-box; }");
        addLine(".quiz-keypad-button { width:30%; height:60px; margin:5px 1%; padding:15px 0; font-size:30px; border:none; background-color:white; display:inline-block; transition: background-color 0.2s; }");
        addLine(".quiz-keypad-button:active { background-color:#dddddd; }");
    }

    private void writeJavaScript() {
        addLine("<script>");
        // These functions look up the ids answer-N, explanation and next-button that
        // getHtmlForQuizQuestion writes. Each does nothing when its element is absent.
        addLine("function changeAnswerColor(id, textColor, backgroundColor) {");
        addLine("    var el = document.getElementById(id);");
        addLine("    if (el) {");
        addLine("        el.style.color = textColor;");
        addLine("        el.style.backgroundColor = backgroundColor;");
        addLine("    }");
        addLine("}");
        addLine("");
        addLine("function showNextButton() {");
        addLine("    var el = document.getElementById('next-button');");
        addLine("    if (el) {");
        addLine("        el.style.display = 'block';");
        addLine("    }");
        addLine("}");
        addLine("");
        addLine("function showExplanation(text) {");
        addLine("    var el = document.getElementById('explanation');");
        addLine("    if (el) {");
        addLine("        el.style.display = 'block';");
        addLine("        el.innerHTML = text;");
        addLine("    }");
        addLine("}");
        addLine("function showExplanationAndNextButton(text) {");
        addLine("    showExplanation(text);");
        addLine("    showNextButton();");
        addLine("}");

        // keypad functions
        addLine("function addNumber(num) {");
        addLine("const inputBox = document.getElementById(\"input-box\");");
        addLine("    inputBox.value += num;");
        addLine("}");
        addLine("function backspaceInput() {");
        addLine("    var el = document.getElementById(\"input-box\");");
        addLine("    var inputValue = el.value;");
        addLine("    var newValue = inputValue.slice(0, -1);");
        addLine("    el.value = newValue;");
        addLine("}");
        addLine("function unlock() {");
        // Example: typing 1, 2, 3 and tapping unlock navigates to Q-UNLOCK-123; an empty box gives
        // just Q-UNLOCK-.
        addLine("    window.location.href = \"Q-UNLOCK-\" + document.getElementById(\"input-box\").value");
        addLine("}");

        addLine("</script>");
    }

    /* ----------------------------------------------------------------------------------------------- */

    public void setIllustrationFilenames(List<String> illustrationFilenames) {
        mIllustrationFilenames = illustrationFilenames;
    }

    public void updateAvailableIllustrations(BookCollection bc, Book book) {
        // Replaces the candidate list with every illustration filename the library reports for
        // this collection and book.
        List<String> illustrations = mLibrary.getAllIllustrationFilenames(bc, book);
        setIllustrationFilenames(illustrations);
    }

    /* ----------------------------------------------------------------------------------------------- */

    public String getIllustrationFilename(String filename) {
        String result = null;
        // A blank filename or an unset candidate list leaves the result null.
        if (mIllustrationFilenames != null && StringUtils.isNotBlank(filename)) {
            // Look for a matching illustration, with or without the image filename prefix.
            String prefix = AppLibrary.getImageFilenamePrefix(mBookCollection, mBook);
            // Matching ignores case and tries both the prefixed and the bare name; the first match
            // in list order wins. Example: for q1.png, a candidate equal to the prefix plus q1.png
            // matches, and so does Q1.PNG.
            String prefixFname = prefix + filename;
            for (String imageFilename : mIllustrationFilenames) {
                if (imageFilename.equalsIgnoreCase(prefixFname) ||
                        imageFilename.equalsIgnoreCase(filename)) {
                    result = getIllustrationFullPathAndFilename(imageFilename);
                    break;
                }
            }
        }
        // The match, or null, is passed through addBaseUrl.
        return addBaseUrl(result);
    }
}

/*
 * Evaluates by recursive descent: evaluateExpression normalises the text, then a Parser walks it
 * with one shared cursor, sum calling product calling factor, so precedence follows from call
 * depth; the other public methods inspect raw display text.
 */
package org.renvaren.app.lib.common.utils;

/**
 * Evaluates calculator expressions with +, -, *, / (or the display signs ×, ÷ and −),
 * brackets and unary minus, with * and / binding more tightly than + and -.
 */
public class ArithmeticUtils {

    /**
     * Holds both the ASCII and the display signs, so the checks below work on text before it is
     * converted.
     */
    private static final String OPERATORS = "+-*/\u00D7\u00F7\u2212";

    /** Replaces the display signs ×, ÷ and − by *, / and -. */
    public static String convertDisplayOperators(String expression) {
        return StringUtils.nullToEmpty(expression).replace('\u00D7', '*').replace('\u00F7', '/').replace('\u2212', '-');
    }

    public static boolean isMinusOperator(String s) {
        return "-".equals(s) || "\u2212".equals(s);
    }

    public static boolean containsOperator(String text) {
        if (text != null) {
            // a leading minus is a sign, not an operator
            for (int i = 1; i < text.length(); i++) {
                if (OPERATORS.indexOf(text.charAt(i)) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean endsWithOperator(String text) {
        return text != null && !text.isEmpty() && OPERATORS.indexOf(text.charAt(text.length() - 1)) >= 0;
    }

    /**
     * @throws IllegalArgumentException if the expression is not well formed
     * @throws ArithmeticException on division by zero
     */
    public static double evaluateExpression(String expression) {
        // Spaces are removed first, so "2 + 3" parses; a null expression becomes "" and fails with
        // "Number expected".
        Parser parser = new Parser(convertDisplayOperators(expression).replace(" ", ""));
        double result = parser.parseSum();
        // Text the grammar cannot use, as in "2)3", ends the parse early; this check turns that
        // into an error instead of returning 2.
        if (parser.mPos != parser.mText.length()) {
            throw new IllegalArgumentException("Unexpected '" + parser.mText.charAt(parser.mPos) + "' in " + expression);
        }
        return result;
    }

    private static class Parser {
        private final String mText;
        private int mPos = 0;

        Parser(String text) {
            mText = text;
        }

        private boolean accept(char c) {
            if (mPos < mText.length() && mText.charAt(mPos) == c) {
                mPos++;
                return true;
            }
            return false;
        }

        /**
         * Loops instead of recursing on the right, so operators of equal rank group left: "8-3-2"
         * gives (8-3)-2 = 3.
         */
        double parseSum() {
            double value = parseProduct();
            while (true) {
                if (accept('+')) {
                    value += parseProduct();
                } else if (accept('-')) {
                    value -= parseProduct();
                } else {
                    return value;
                }
            }
        }

        /**
         * Binds tighter than parseSum because parseSum gets each operand from here: "2+3*4" reads
         * 2, then 3*4 = 12, giving 14.
         */
        double parseProduct() {
            double value = parseFactor();
            while (true) {
                if (accept('*')) {
                    value *= parseFactor();
                } else if (accept('/')) {
                    double divisor = parseFactor();
                    // Only an exact zero divisor is rejected, so "1/0" throws instead of giving
                    // Infinity.
                    if (divisor == 0) {
                        throw new ArithmeticException("Division by zero");
                    }
                    value /= divisor;
                } else {
                    return value;
                }
            }
        }

        double parseFactor() {
            // Signs recurse, so "--2" gives 2 and "-(1+2)" gives -3.
            if (accept('-')) {
                return -parseFactor();
            }
            if (accept('+')) {
                return parseFactor();
            }
            if (accept('(')) {
                double value = parseSum();
                if (!accept(')')) {
                    throw new IllegalArgumentException("Missing ')' in " + mText);
                }
                return value;
            }
            int start = mPos;
            // Digits and dots are taken greedily; "1.2.3" or "." reaches parseDouble, whose
            // NumberFormatException is an IllegalArgumentException.
            while (mPos < mText.length() && (Character.isDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '.')) {
                mPos++;
            }
            if (start == mPos) {
                throw new IllegalArgumentException("Number expected at position " + start + " in " + mText);
            }
            return Double.parseDouble(mText.substring(start, mPos));
        }
    }
}

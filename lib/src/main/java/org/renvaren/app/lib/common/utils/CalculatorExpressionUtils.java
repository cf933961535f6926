/*
 * Edits and evaluates a calculator expression kept as display text, using its own glyphs for
 * multiply, divide and minus. The editing methods each take the current expression and return a
 * new string, and treat a null expression as empty. They depend on findCurrentOperandStart, which
 * scans backwards for the last binary operator. A leading sign, or a minus right after another
 * operator, counts as part of the operand. The evaluation helpers convert the decimal separator to
 * '.' and pass the text to ArithmeticUtils.
 */
package org.renvaren.app.lib.common.utils;

/**
 * Calculator expression logic that does not require Android APIs.
 */
public final class CalculatorExpressionUtils
{
	/**
	 * Display glyphs. normaliseOperator maps each one to its ASCII form, so the scanning code
	 * treats both forms alike.
	 */
	public static final String MULTIPLY = "\u00D7";
	public static final String DIVIDE = "\u00F7";
	public static final String MINUS = "\u2212";

	private CalculatorExpressionUtils()
	{
	}

	/**
	 * Adds the separator only if the current operand has none. A blank operand or a lone minus
	 * first gets a zero, so with ',' the text "12×" becomes "12×0," and "−" becomes "−0,".
	 */
	public static String appendDecimal(String expression, char decimalSeparator)
	{
		String result = (expression == null) ? "" : expression;
		int operandStart = findCurrentOperandStart(result);
		String operand = result.substring(operandStart);
		if (!containsDecimalSeparator(operand, decimalSeparator))
		{
			if (StringUtils.isBlank(operand) || MINUS.equals(operand))
			{
				result = result + "0";
			}
			result = result + decimalSeparator;
		}
		return result;
	}

	/**
	 * On a blank expression only a minus is accepted, as a sign. After a trailing operator, a
	 * minus is added as a sign unless one is already there, so "5×" becomes "5×−". Otherwise every
	 * trailing operator is stripped and replaced, so "5×−" plus "+" gives "5+". If stripping
	 * leaves nothing, only a minus survives, and "−" plus "×" gives "".
	 */
	public static String appendOperator(String expression, String operator)
	{
		String result = (expression == null) ? "" : expression;
		if (StringUtils.isBlank(result))
		{
			if (MINUS.equals(operator))
			{
				result = MINUS;
			}
		}
		else if (endsWithOperator(result))
		{
			if (MINUS.equals(operator) && !result.endsWith(MINUS))
			{
				result = result + operator;
			}
			else
			{
				while (endsWithOperator(result))
				{
					result = result.substring(0, result.length() - 1);
				}
				if (StringUtils.isNotBlank(result))
				{
					result = result + operator;
				}
				else if (MINUS.equals(operator))
				{
					result = MINUS;
				}
			}
		}
		else
		{
			result = result + operator;
		}
		return result;
	}

	/**
	 * Flips the sign of the current operand only. "5+3" becomes "5+−3", and toggling again finds
	 * the unary minus at the operand start and restores "5+3". An empty expression becomes "−".
	 */
	public static String toggleSign(String expression)
	{
		String result = (expression == null) ? "" : expression;
		int operandStart = findCurrentOperandStart(result);
		if (operandStart < result.length() && result.substring(operandStart).startsWith(MINUS))
		{
			result = result.substring(0, operandStart) + result.substring(operandStart + 1);
		}
		else
		{
			result = result.substring(0, operandStart) + MINUS + result.substring(operandStart);
		}
		return result;
	}

	/**
	 * Keeps everything up to and including the last binary operator, so "12+34" becomes "12+". A
	 * blank expression, or one ending in an operator such as "12+", clears completely.
	 */
	public static String clearEntry(String expression)
	{
		String result = (expression == null) ? "" : expression;
		if (StringUtils.isNotBlank(result) && !endsWithOperator(result))
		{
			int operandStart = findCurrentOperandStart(result);
			if (operandStart > 0)
			{
				result = result.substring(0, operandStart);
			}
			else
			{
				result = "";
			}
		}
		else
		{
			result = "";
		}
		return result;
	}

	/**
	 * Returns the index just after the last binary operator, or 0 if there is none. For "−5" this
	 * is 0 because the leading minus is unary. The expression must not be null.
	 */
	public static int findCurrentOperandStart(String expression)
	{
		int operator = findLastBinaryOperator(expression, expression.length() - 1);
		return (operator < 0) ? 0 : operator + 1;
	}

	/**
	 * Scans left from fromIndex, clamped to the last character, and returns -1 when nothing
	 * matches or when fromIndex is negative. In "3×−2" the minus at index 2 follows '×' and is
	 * skipped, so 1 is returned.
	 */
	public static int findLastBinaryOperator(String expression, int fromIndex)
	{
		int result = -1;
		for (int index = Math.min(fromIndex, expression.length() - 1); index >= 0; index--)
		{
			if (isOperator(expression.charAt(index)) && !isUnaryOperator(expression, index))
			{
				result = index;
				break;
			}
		}
		return result;
	}

	public static boolean hasBinaryOperator(String expression)
	{
		return StringUtils.isNotBlank(expression) && findLastBinaryOperator(expression, expression.length() - 1) >= 0;
	}

	public static boolean endsWithOperator(String expression)
	{
		return StringUtils.isNotBlank(expression) && isOperator(expression.charAt(expression.length() - 1));
	}

	public static String trimTrailingOperators(String expression)
	{
		String result = (expression == null) ? "" : expression;
		while (endsWithOperator(result))
		{
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static String normaliseForEvaluation(String expression, char decimalSeparator)
	{
		String result = (expression == null) ? "" : expression;
		// Replacing with '.' is skipped when the separator is already '.'.
		if (decimalSeparator != '.')
		{
			result = result.replace(decimalSeparator, '.');
		}
		return ArithmeticUtils.convertDisplayOperators(result);
	}

	/**
	 * With '.', "200+10" gives 10% of 200 = 20.0, while "50×10" and a plain "10" both give 0.1.
	 * Blank input, or input ending in an operator, throws IllegalArgumentException.
	 */
	public static double calculatePercentage(String expression, char decimalSeparator)
	{
		if (StringUtils.isBlank(expression) || endsWithOperator(expression))
		{
			throw new IllegalArgumentException("Expression has no percentage operand");
		}

		int operandStart = findCurrentOperandStart(expression);
		String operand = expression.substring(operandStart);
		double percentage = ArithmeticUtils.evaluateExpression(normaliseForEvaluation(operand, decimalSeparator));
		// Searching from operandStart - 1 finds the operator that ends the base expression. When
		// the operand starts at 0, fromIndex is -1 and no operator is found.
		int binaryOperator = findLastBinaryOperator(expression, operandStart - 1);
		if (binaryOperator >= 0)
		{
			char operator = normaliseOperator(expression.charAt(binaryOperator));
			if (operator == '+' || operator == '-')
			{
				// For addition and subtraction the percentage is taken of the preceding expression
				String baseExpression = expression.substring(0, binaryOperator);
				double base = ArithmeticUtils.evaluateExpression(normaliseForEvaluation(baseExpression, decimalSeparator));
				percentage = (base * percentage) / 100.0;
			}
			else
			{
				percentage = percentage / 100.0;
			}
		}
		else
		{
			percentage = percentage / 100.0;
		}
		return percentage;
	}

	/**
	 * Returns the last binary operator and the text after it, so "4+5×2" yields "×" and "2". It
	 * returns null when the expression is blank, ends in an operator or has no binary operator.
	 */
	public static RepeatOperation getRepeatOperation(String expression)
	{
		RepeatOperation result = null;
		if (StringUtils.isNotBlank(expression) && !endsWithOperator(expression))
		{
			int operatorIndex = findLastBinaryOperator(expression, expression.length() - 1);
			if (operatorIndex >= 0 && operatorIndex < expression.length() - 1)
			{
				result = new RepeatOperation(expression.substring(operatorIndex, operatorIndex + 1),
					expression.substring(operatorIndex + 1));
			}
		}
		return result;
	}

	public static String normalisePastedExpression(String text, char decimalSeparator)
	{
		String result = null;
		if (StringUtils.isNotBlank(text))
		{
			StringBuilder expression = new StringBuilder();
			boolean valid = true;
			for (int index = 0; index < text.length(); index++)
			{
				char character = text.charAt(index);
				if (Character.isWhitespace(character))
				{
					continue;
				}
				else if (character >= '0' && character <= '9')
				{
					expression.append(character);
				}
				else if (character == '.' || character == ',' || character == '\u066B')
				{
					expression.append(decimalSeparator);
				}
				else if (character == '+')
				{
					expression.append(character);
				}
				else if (character == '-' || character == MINUS.charAt(0))
				{
					expression.append(MINUS);
				}
				else if (character == '*' || character == MULTIPLY.charAt(0))
				{
					expression.append(MULTIPLY);
				}
				else if (character == '/' || character == DIVIDE.charAt(0))
				{
					expression.append(DIVIDE);
				}
				else
				{
					valid = false;
					break;
				}
			}
			String candidate = expression.toString();
			if (valid && StringUtils.isNotBlank(candidate) && !endsWithOperator(candidate))
			{
				try
				{
					// The value is discarded. A RuntimeException here only marks the candidate as
					// not evaluable, so null is returned.
					ArithmeticUtils.evaluateExpression(normaliseForEvaluation(candidate, decimalSeparator));
					result = candidate;
				}
				catch (RuntimeException error)
				{
					result = null;
				}
			}
		}
		return result;
	}

	private static boolean containsDecimalSeparator(String operand, char decimalSeparator)
	{
		// Checking '.' as well means an operand pasted or typed with '.' still blocks a second
		// separator under a comma locale.
		return operand.indexOf(decimalSeparator) >= 0 || operand.indexOf('.') >= 0;
	}

	// An operator at the start, or a minus following another operator, is a sign rather than a binary operator
	private static boolean isUnaryOperator(String expression, int index)
	{
		boolean unary = index == 0;
		if (!unary && normaliseOperator(expression.charAt(index)) == '-')
		{
			// Reading index - 1 is in range because index 0 is already unary. So in "5×−3" the
			// minus is a sign, while in "5−3" it is binary.
			unary = isOperator(expression.charAt(index - 1));
		}
		return unary;
	}

	private static boolean isOperator(char character)
	{
		char normalised = normaliseOperator(character);
		return normalised == '+' || normalised == '-' || normalised == '*' || normalised == '/';
	}

	/**
	 * Characters that are not display glyphs come back unchanged, so ASCII operators and digits
	 * pass through.
	 */
	private static char normaliseOperator(char character)
	{
		char result = character;
		if (character == MULTIPLY.charAt(0))
		{
			result = '*';
		}
		else if (character == DIVIDE.charAt(0))
		{
			result = '/';
		}
		else if (character == MINUS.charAt(0))
		{
			result = '-';
		}
		return result;
	}

	/**
	 * Immutable pair of the operator glyph and the operand text that follows it.
	 */
	public static class RepeatOperation
	{
		private final String mOperator;
		private final String mOperand;

		public RepeatOperation(String operator, String operand)
		{
			mOperator = operator;
			mOperand = operand;
		}

		public String getOperator()
		{
			return mOperator;
		}

		public String getOperand()
		{
			return mOperand;
		}
	}
}

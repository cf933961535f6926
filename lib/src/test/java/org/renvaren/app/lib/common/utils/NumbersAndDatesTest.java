/*
 * Checks NumeralUtils conversion between digit systems, DateUtils and YearMonthDay calendar
 * arithmetic, and ArithmeticUtils evaluation of calculator strings written with display symbols
 * for multiply, divide and minus.
 */
package org.renvaren.app.lib.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Numeral systems of verse numbers, calendar rules of the verse of the day, and the calculator.
 */
public class NumbersAndDatesTest {

    @Test
    public void convertsNumeralsBothWays() {
        String arabic = NumeralUtils.convertNumerals("3:16", NumeralSystem.EASTERN_ARABIC);
        // Only the digits are mapped, and the colon stays as it is.
        assertEquals("\u0663:\u0661\u0666", arabic);
        assertEquals("3:16", NumeralUtils.convertDigitsInStringToDefaultNumeralSystem(arabic));
        assertEquals(16, NumeralUtils.getIntFromNumberString("\u0967\u096C"));
        assertEquals("12", NumeralUtils.convertNumerals("12", NumeralSystem.DEFAULT));
    }

    @Test
    public void followsTheCalendar() {
        // 2000 is a leap year because it divides by 400, while 2023 does not divide by 4.
        assertEquals(29, DateUtils.getDaysInMonth(2, 2000));
        assertEquals(28, DateUtils.getDaysInMonth(2, 2023));
        YearMonthDay easter = new YearMonthDay(2024, 3, 31);
        // 31 March plus 30 days is 30 April, and 19 more days give 19 May.
        assertEquals("2024-05-19", easter.addDays(49).toString());
        assertEquals("2024-03-29", easter.minusDays(2).toString());
        assertTrue(DateUtils.isToday(DateUtils.getCurrentDate()));
    }

    @Test
    public void evaluatesCalculatorExpressions() {
        // Multiplication binds tighter than addition: 3 times 4 is 12, plus 2 gives 14.
        assertEquals(14.0, ArithmeticUtils.evaluateExpression("2+3\u00D74"), 0);
        assertEquals(-15.0, ArithmeticUtils.evaluateExpression("5\u00D7\u22123"), 0);
        assertEquals(2.5, ArithmeticUtils.evaluateExpression("10\u00F7(2+2)"), 0);
        assertTrue(ArithmeticUtils.endsWithOperator("12+"));
        try {
            ArithmeticUtils.evaluateExpression("1\u00F70");
            throw new AssertionError("division by zero accepted");
        } catch (ArithmeticException expected) {
            // the calculator shows no result
        }
    }
}

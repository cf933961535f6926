package org.renvaren.app.lib.common.utils;

/**
 * Converts digits between the default (0-9) numeral system and others.
 */
public class NumeralUtils {

    /** The character for zero in the numeral system; the other digits follow it. */
    private static char getZeroDigit(NumeralSystem numeralSystem) {
        // In each of these systems, digits 1 to 9 follow zero in Unicode order, so zero + n is
        // digit n.
        switch (numeralSystem) {
        case BENGALI: return '\u09E6';
        case DEVANAGARI: return '\u0966';
        case EASTERN_ARABIC: return '\u0660';
        case GUJARARTI: return '\u0AE6';
        case GURMUKHI: return '\u0A66';
        case KANNADA: return '\u0CE6';
        case KHMER: return '\u17E0';
        case LAO: return '\u0ED0';
        case LIMBU: return '\u1946';
        case MALAYALAM: return '\u0D66';
        case MONGOLIAN: return '\u1810';
        case MYANMAR: return '\u1040';
        case NKO: return '\u07C0';
        case ORIYA: return '\u0B66';
        case PERSIAN: return '\u06F0';
        case TAMIL: return '\u0BE6';
        case TELUGU: return '\u0C66';
        case THAI: return '\u0E50';
        case TIBETAN: return '\u0F20';
        // DEFAULT and any unlisted system use ASCII '0', leaving digits as they are.
        default: return '0';
        }
    }

    /** Writes the digits 0-9 of the string in the given numeral system. */
    public static String convertNumerals(String numStr, NumeralSystem numeralSystem) {
        if (numStr == null || numeralSystem == null || numeralSystem == NumeralSystem.DEFAULT) {
            return numStr;
        }
        char zero = getZeroDigit(numeralSystem);
        StringBuilder sb = new StringBuilder(numStr.length());
        for (char c : numStr.toCharArray()) {
            // Only ASCII digits are converted. Other characters, including digits of other
            // systems, are kept.
            sb.append((c >= '0' && c <= '9') ? (char) (zero + (c - '0')) : c);
        }
        return sb.toString();
    }

    /** Writes digits of any numeral system as 0-9. */
    public static String convertDigitsInStringToDefaultNumeralSystem(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // The c > '9' test skips ASCII digits. Character.digit gives the value of any Unicode
            // decimal digit char.
            if (c > '9' && Character.isDigit(c)) {
                sb.append((char) ('0' + Character.digit(c, 10)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The integer value of a number written in any numeral system; 0 if there is none. */
    public static int getIntFromNumberString(String s) {
        // Digits are made ASCII first, so getIntFromString sees numbers from any numeral system.
        return StringUtils.getIntFromString(convertDigitsInStringToDefaultNumeralSystem(s));
    }
}

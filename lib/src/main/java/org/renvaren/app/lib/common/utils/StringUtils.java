/*
 * Static helpers for handling strings without failing on null: blank tests, number, time and size
 * formatting, lenient number parsing, splitting and joining, substrings, filename and URL parts,
 * escaping for XML, JSON and SQL, text cleaning, and case and script tests. The only shared state
 * is a set of precompiled regex patterns, which hold no per-call state, so the methods are
 * independent of one another. Most methods pass null through nullToEmpty and return "" or an empty
 * list, but removeUTF8BOM, stripAccents and unescapeJavaString return null for null. Lenient
 * integer parsing runs through a chain: getIntFromString calls getLongFromString, which falls back
 * to getFirstDigits and then nextDigits.
 */
package org.renvaren.app.lib.common.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers used throughout the libraries, builders and apps.
 */
public class StringUtils {

    /**
     * Group 1 captures the src value inside single or double quotes; the lazy [^>]*? lets other
     * attributes come before src but stops the match crossing the tag's closing '>', and
     * CASE_INSENSITIVE lets IMG and SRC match too.
     */
    private static final Pattern IMG_SRC_PATTERN = Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 takes the whole run of backslashes before the 'u' so that convertCharCodesToString
     * can count them; group 2 takes the four hex digits.
     */
    private static final Pattern CHAR_CODE_PATTERN = Pattern.compile("(\\\\+)u([0-9A-Fa-f]{4})");
    /**
     * An optional minus, then digits with an optional fraction, or a bare fraction such as ".5";
     * there is no exponent form, so "1e5" yields 1 and 5 as two numbers.
     */
    private static final Pattern FLOAT_PATTERN = Pattern.compile("-?\\d+(?:\\.\\d+)?|-?\\.\\d+");
    /**
     * Matches from a '<' to the next '>' with no nesting; a '<' with no later '>' is not matched
     * and stays in the text.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");
    /**
     * Straight double and single quotes, curly quotes and single and double guillemets.
     */
    private static final String SPEECH_MARKS = "\"'\u2018\u2019\u201C\u201D\u00AB\u00BB\u2039\u203A";

    /* ---------- blank / null ---------- */

    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        // An empty string never enters the loop and counts as blank; Character.isWhitespace does
        // not count the no-break space U+00A0, so a string made only of those is not blank.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }

    public static String defaultString(String s, String defaultStr) {
        return (s == null) ? defaultStr : s;
    }

    public static boolean isWhiteSpace(String s) {
        // Unlike isBlank, null and "" give false here, and trim only strips characters up to
        // U+0020, so a string made only of a Unicode space such as U+2003 is blank but not white
        // space.
        return s != null && s.length() > 0 && s.trim().isEmpty();
    }

    /* ---------- formatting ---------- */

    /**
     * Formats with %s / %1$d style placeholders. A format that does not match its arguments
     * is returned unformatted.
     */
    public static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        // String.format throws an IllegalFormatException subclass when the placeholders do not fit
        // the arguments, e.g. format("%d items", "x") or a missing argument; catching it returns
        // "%d items" unchanged instead of failing.
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    public static String format(Locale locale, String format, Object... args) {
        if (format == null) {
            return "";
        }
        try {
            // The locale sets the decimal separator and digits, e.g. "%.1f" with 1.5 gives "1,5"
            // under Locale.GERMANY.
            return String.format(locale, format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    public static String formatDouble(double value, int decimalPlaces) {
        // The pattern is "0" plus a dot and one zero per decimal place, so 2 places gives "0.00":
        // 3.14159 becomes "3.14" and 2 becomes "2.00". Locale.ROOT keeps '.' as the separator
        // whatever the device locale, and DecimalFormat rounds half-even by default, so 2.5 with 0
        // places gives "2".
        StringBuilder pattern = new StringBuilder("0");
        if (decimalPlaces > 0) {
            pattern.append('.');
            for (int i = 0; i < decimalPlaces; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    public static String padWithInitialZeros(int number, int length) {
        return padWithInitialZeros(String.valueOf(number), length);
    }

    /**
     * Strings already at or over the length come back unchanged, not cut; null is padded as "".
     */
    public static String padWithInitialZeros(String s, int length) {
        StringBuilder sb = new StringBuilder(nullToEmpty(s));
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static String padWithTrailingSpaces(String s, int length) {
        StringBuilder sb = new StringBuilder(nullToEmpty(s));
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static String spaces(int count) {
        return padWithTrailingSpaces("", count);
    }

    /**
     * Inserts a space after every groupSize characters, e.g. ("ABCDEF", 2) gives "AB CD EF".
     */
    public static String spaceOutCharacters(String s, int groupSize) {
        StringBuilder sb = new StringBuilder();
        String str = nullToEmpty(s);
        for (int i = 0; i < str.length(); i++) {
            // A group size of zero or less adds no spaces; ("ABCDE", 2) gives "AB CD E", since a
            // space goes before index 2 and index 4.
            if (i > 0 && groupSize > 0 && (i % groupSize) == 0) {
                sb.append(' ');
            }
            sb.append(str.charAt(i));
        }
        return sb.toString();
    }

    /** "m:ss", or "h:mm:ss" from an hour up. */
    public static String formatMillisecondsAsMinutesSeconds(long milliseconds) {
        // Integer division drops partial seconds, so 61999 ms gives 61 s and "1:01"; 3723000 ms
        // has hours and gives "1:02:03".
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return hours + ":" + padWithInitialZeros(String.valueOf(minutes), 2) + ":" + padWithInitialZeros(String.valueOf(seconds), 2);
        }
        return minutes + ":" + padWithInitialZeros(String.valueOf(seconds), 2);
    }

    /** "h:mm:ss" */
    public static String formatMillisecondsAsHoursMinutesSeconds(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        // Hours are not wrapped at 24, so 90000000 ms gives "25:00:00".
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return hours + ":" + padWithInitialZeros(String.valueOf(minutes), 2) + ":" + padWithInitialZeros(String.valueOf(seconds), 2);
    }

    /** Size in bytes as "512 bytes", "1.5 KB", "2.3 MB" or "1.1 GB". */
    public static String getFileSizeAsString(long size) {
        // The "0.#" pattern keeps at most one decimal and drops a trailing .0, so 1536 gives "1.5
        // KB" and 2048 gives "2 KB". Units step by 1024, and GB is the top unit, so 2 TB shows as
        // "2048 GB".
        DecimalFormat df = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        if (size < 1024) {
            return size + " bytes";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + " KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + " MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + " GB";
    }

    /** Size in bytes as whole kilobytes, e.g. "1,234 KB". */
    public static String getFileSizeAsStringInKb(long size) {
        // Adding 1023 before dividing rounds up to whole kilobytes: 1 byte gives "1 KB", 1025
        // gives "2 KB" and 0 gives "0 KB". Locale.ROOT keeps the comma as the grouping mark.
        long kb = (size + 1023) / 1024;
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(kb) + " KB";
    }

    public static String quoteString(String s) {
        return "\"" + nullToEmpty(s) + "\"";
    }

    /* ---------- parsing numbers ---------- */

    public static int parseToInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // Trimming lets " 42 " parse; a value outside the int range, such as "3000000000",
            // throws NumberFormatException and returns the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float parseToFloat(String s, float defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // Float.parseFloat also takes forms such as "NaN", "Infinity" and "1.5f", which
            // therefore do not fall back to the default.
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The integer value of a string: the whole (trimmed) string if it is an integer,
     * else its first run of digits, e.g. "ITEM-3" gives 3; 0 if there are no digits.
     */
    public static int getIntFromString(String s) {
        // The narrowing cast keeps the low 32 bits, so a value outside the int range wraps:
        // "5000000000" gives 705032704.
        return (int) getLongFromString(s);
    }

    public static long getLongFromString(String s) {
        if (s == null) {
            return 0;
        }
        String str = s.trim();
        // The whole trimmed string is tried first so that a sign is kept, e.g. "-12" gives -12.
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            // The fallback reads only the first run of digits and so drops any sign: "ITEM-3"
            // gives 3 and "x-12" gives 12. Long.parseLong reads any Unicode decimal digits through
            // Character.digit, so non-ASCII digits collected here also parse; a run too long for a
            // long throws again and gives 0.
            String digits = getFirstDigits(str);
            try {
                return digits.isEmpty() ? 0 : Long.parseLong(digits);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    public static boolean getBooleanFromString(String s, boolean defaultValue) {
        if (isBlank(s)) {
            return defaultValue;
        }
        // The words are matched after trimming and lower-casing, so " YES " is true; any other
        // text, such as "maybe", returns the default, as does a blank string.
        String str = s.trim().toLowerCase(Locale.ROOT);
        if (str.equals("true") || str.equals("yes") || str.equals("1") || str.equals("on")) {
            return true;
        }
        if (str.equals("false") || str.equals("no") || str.equals("0") || str.equals("off")) {
            return false;
        }
        return defaultValue;
    }

    public static boolean isPositiveInteger(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        // At least one character, all digits: "0" and "007" pass, while "-1", "+1", "1.0" and " 1"
        // fail; Character.isDigit also accepts non-ASCII digits.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean startsWithDigit(String s) {
        return s != null && !s.isEmpty() && Character.isDigit(s.charAt(0));
    }

    public static boolean endsWithDigit(String s) {
        return s != null && !s.isEmpty() && Character.isDigit(s.charAt(s.length() - 1));
    }

    /** The digits found from position start on, up to the first non-digit after them. */
    public static String nextDigits(String s, int start) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            // A negative start is clamped to 0 and a start past the end gives ""; the first loop
            // skips non-digits and the second collects one run, so ("A12B34", 3) skips 'B' and
            // gives "34".
            int i = Math.max(start, 0);
            while (i < s.length() && !Character.isDigit(s.charAt(i))) {
                i++;
            }
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /** The first run of digits, e.g. "G-2-15" gives "2"; "" if none. */
    public static String getFirstDigits(String s) {
        return nextDigits(s, 0);
    }

    public static int getFirstDigitsAsInt(String s) {
        return parseToInt(getFirstDigits(s), 0);
    }

    /** The last run of digits, e.g. "G-2-15" gives "15"; "" if none. */
    public static String getLastDigits(String s) {
        if (s == null) {
            return "";
        }
        int end = s.length();
        // end moves back over trailing non-digits, then start moves back over the digits before
        // it: for "G-2-15", end stays 6 and start stops at 4, giving "15". With no digits both
        // reach 0 and the result is "".
        while (end > 0 && !Character.isDigit(s.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > 0 && Character.isDigit(s.charAt(start - 1))) {
            start--;
        }
        return s.substring(start, end);
    }

    public static int getLastDigitsAsInt(String s) {
        // A run of digits too long for an int makes parseToInt fail, giving 0.
        return parseToInt(getLastDigits(s), 0);
    }

    public static String stripNonDigits(String s) {
        // In Java regex \D means anything except ASCII 0-9, so non-ASCII digits are removed here
        // even though the isDigit-based helpers treat them as digits.
        return nullToEmpty(s).replaceAll("\\D", "");
    }

    public static String stripAllExceptDigitsAndHyphens(String s) {
        // Hyphens are kept wherever they are, so "(01) 234-567" gives "01234-567".
        return nullToEmpty(s).replaceAll("[^0-9\\-]", "");
    }

    public static String removeDigits(String s) {
        return nullToEmpty(s).replaceAll("\\d", "");
    }

    /** Integers separated by the given character, e.g. ("640x480", 'x'). */
    public static List<Integer> getIntegersFromString(String s, char separator) {
        List<Integer> result = new ArrayList<>();
        // Parts are trimmed and only all-digit parts are kept, so "640x480" gives [640, 480], "640
        // x abc" gives [640], and "-5" is skipped; an all-digit part too large for an int is added
        // as 0.
        for (String part : split(s, separator, true)) {
            if (isPositiveInteger(part)) {
                result.add(parseToInt(part, 0));
            }
        }
        return result;
    }

    public static List<Float> getFloatNumbersFromString(String s) {
        List<Float> result = new ArrayList<>();
        // Each match is parsed on its own, so "v1.2.3" gives [1.2, 0.3], since ".3" matches the
        // bare-fraction form, and "10-20" gives [10, -20] because the hyphen is read as a minus
        // sign.
        Matcher m = FLOAT_PATTERN.matcher(nullToEmpty(s));
        while (m.find()) {
            result.add(Float.parseFloat(m.group()));
        }
        return result;
    }

    /** Seconds such as "12.345" as milliseconds (12345). */
    public static int getMillisecondsFromSecondsString(String seconds) {
        if (isBlank(seconds)) {
            return 0;
        }
        try {
            // "12.345" gives 12345 after rounding to the nearest millisecond; Double.parseDouble
            // also takes exponents, so "1e3" gives 1000000.
            return (int) Math.round(Double.parseDouble(seconds.trim()) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Compares dotted version numbers numerically part by part ("1.10" > "1.9");
     * a missing part counts as 0.
     */
    public static int compareVersions(String v1, String v2) {
        // Splitting "" gives [""], whose part reads as 0, so null, "0" and "0.0" are all equal.
        // Each part is read by its first digits, so "2b" counts as 2 and "rc1" as 1.
        String[] p1 = nullToEmpty(v1).trim().split("\\.");
        String[] p2 = nullToEmpty(v2).trim().split("\\.");
        int n = Math.max(p1.length, p2.length);
        // Trace of "1.10" against "1.9": the first parts are 1 and 1, then 10 beats 9 and the
        // result is positive; "1.0" against "1" compares 0 with a missing part, also 0, and gives
        // equal.
        for (int i = 0; i < n; i++) {
            int a = (i < p1.length) ? getFirstDigitsAsInt(p1[i]) : 0;
            int b = (i < p2.length) ? getFirstDigitsAsInt(p2[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    /**
     * Compares versions whose numeric parts are the groups of the given pattern.
     */
    public static int compareVersions(String v1, String v2, Pattern pattern) {
        Matcher m1 = pattern.matcher(nullToEmpty(v1).trim());
        Matcher m2 = pattern.matcher(nullToEmpty(v2).trim());
        // lookingAt anchors only at the start, so text after the matched version is allowed; if
        // either string does not match, both are compared as dotted versions instead.
        if (!m1.lookingAt() || !m2.lookingAt()) {
            return compareVersions(v1, v2);
        }
        int n = Math.max(m1.groupCount(), m2.groupCount());
        for (int i = 1; i <= n; i++) {
            // A group that took no part in the match returns null, which parseToInt turns into 0.
            int a = (i <= m1.groupCount()) ? parseToInt(m1.group(i), 0) : 0;
            int b = (i <= m2.groupCount()) ? parseToInt(m2.group(i), 0) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    /* ---------- splitting and joining ---------- */

    public static List<String> split(String s, char separator) {
        return split(s, separator, false);
    }

    /**
     * Splits at every separator, keeping empty items; with trim set each item is trimmed.
     * A null or empty string gives an empty list.
     */
    public static List<String> split(String s, char separator, boolean trim) {
        // Empty items are kept: "a,,b" gives [a, "", b], "," gives ["", ""], and a trailing
        // separator gives a trailing "".
        List<String> result = new ArrayList<>();
        if (s == null || s.isEmpty()) {
            return result;
        }
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) >= 0) {
            String item = s.substring(start, pos);
            result.add(trim ? item.trim() : item);
            start = pos + 1;
        }
        String item = s.substring(start);
        result.add(trim ? item.trim() : item);
        return result;
    }

    public static List<String> splitByNewLine(String s) {
        List<String> result = new ArrayList<>();
        if (s != null) {
            // The -1 limit keeps trailing empty lines, so "a\r\nb\n" gives [a, b, ""]; \r\n is
            // tried first so the pair counts as one break. Unlike split, an empty string gives
            // [""] rather than an empty list.
            result.addAll(Arrays.asList(s.split("\\r\\n|\\r|\\n", -1)));
        }
        return result;
    }

    /**
     * Splits a command line into arguments at white space; double-quoted parts may hold spaces.
     */
    public static List<String> getArgsFromString(String line) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        boolean hasArg = false;
        for (char c : nullToEmpty(line).toCharArray()) {
            // Quotes are dropped, not kept, and only switch the meaning of white space, so 'say
            // "hi there" x' gives [say, hi there, x], and a"b c"d gives the single argument "ab
            // cd". Setting hasArg on a quote lets "" yield an empty argument. There is no
            // backslash escaping, and an unclosed quote runs to the end.
            if (c == '"') {
                inQuotes = !inQuotes;
                hasArg = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasArg) {
                    result.add(sb.toString());
                    sb.setLength(0);
                    hasArg = false;
                }
            } else {
                sb.append(c);
                hasArg = true;
            }
        }
        if (hasArg) {
            result.add(sb.toString());
        }
        return result;
    }

    public static String joinStrings(Collection<String> items, String separator) {
        // String.join writes null elements as the text "null".
        return (items == null) ? "" : String.join(separator, items);
    }

    public static String joinStrings(String[] items, String separator) {
        return (items == null) ? "" : String.join(separator, items);
    }

    /** The lines joined with new lines. */
    public static String concatStringList(List<String> lines) {
        return joinStrings(lines, "\n");
    }

    public static void removeDuplicatesFromStringList(List<String> list) {
        if (list != null) {
            // LinkedHashSet keeps the first copy of each string in its original order, matching
            // case-sensitively; the caller's list is changed in place, so it must support clear
            // and addAll.
            LinkedHashSet<String> set = new LinkedHashSet<>(list);
            list.clear();
            list.addAll(set);
        }
    }

    public static boolean containsCaseInsensitive(Collection<String> list, String s) {
        if (list != null) {
            for (String item : list) {
                // equalsIgnoreCase(null) is false, so a null s never matches.
                if (item != null && item.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /* ---------- substrings ---------- */

    public static String left(String s, int length) {
        if (s == null) {
            return "";
        }
        // The length is clamped to between 0 and the string length: left("abc", 5) gives "abc" and
        // left("abc", -1) gives "".
        return s.substring(0, Math.max(0, Math.min(length, s.length())));
    }

    public static String right(String s, int length) {
        if (s == null) {
            return "";
        }
        // right("abcdef", 2) starts at 6 - 2 = 4 and gives "ef"; lengths past either end are
        // clamped as in left.
        return s.substring(s.length() - Math.max(0, Math.min(length, s.length())));
    }

    public static String reverse(String s) {
        return new StringBuilder(nullToEmpty(s)).reverse().toString();
    }

    public static int countMatches(String s, String sub) {
        if (isEmpty(s) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int pos = 0;
        // Moving past the whole match counts only non-overlapping matches, so ("aaaa", "aa") gives
        // 2, not 3.
        while ((pos = s.indexOf(sub, pos)) >= 0) {
            count++;
            pos += sub.length();
        }
        return count;
    }

    public static int countMatches(String s, char c) {
        return countMatches(s, String.valueOf(c));
    }

    public static boolean isRepeatedChar(String s, char c) {
        // An empty string is false rather than counting as a run of c; ("aaa", 'a') is true.
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String recursiveReplaceAll(String s, String regex, String replacement) {
        String result = s;
        String previous;
        // Replacing until nothing changes also removes matches that earlier replacements create:
        // removing "ab" from "aabb" gives "ab" on the first pass and "" on the second, and the
        // third pass changes nothing. s must not be null, and the replacement must stop producing
        // changes, or the loop does not end.
        do {
            previous = result;
            result = previous.replaceAll(regex, replacement);
        } while (!result.equals(previous));
        return result;
    }

    public static String removeDoubleSpaces(String s) {
        // Only runs of the ASCII space are collapsed; tabs and other white space are left.
        return nullToEmpty(s).replaceAll(" {2,}", " ");
    }

    /** Inserts a zero-width space after each separator so long text can wrap there. */
    public static String addWordBreaksAtSeparators(String s, String separator) {
        return nullToEmpty(s).replace(separator, separator + "\u200B");
    }

    /* ---------- filenames and URLs ---------- */

    public static String filenameWithoutPath(String filename) {
        if (filename == null) {
            return "";
        }
        // Whichever of '/' or '\\' comes last ends the path; with neither, lastIndexOf gives -1
        // and the whole name is returned.
        int pos = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        return filename.substring(pos + 1);
    }

    public static String filenameWithoutExt(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        // Requiring the dot to come after the last separator keeps a dot in a folder name from
        // being taken: "dir.v2/file" is unchanged while "a/b.txt" gives "a/b".
        return (dot > sep) ? filename.substring(0, dot) : filename;
    }

    public static String filenameWithoutPathAndExt(String filename) {
        return filenameWithoutExt(filenameWithoutPath(filename));
    }

    /** The extension without its dot, or "" if there is none. */
    public static String getFilenameExt(String filename) {
        String name = filenameWithoutPath(filename);
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, so "archive.tar.gz" gives "gz", "name." gives "" and ".bashrc"
        // gives "bashrc".
        return (dot >= 0) ? name.substring(dot + 1) : "";
    }

    public static boolean hasFilenameExt(String filename, String ext) {
        // The extension is given without its dot and compared ignoring case, so ("photo.PNG",
        // "png") is true.
        return getFilenameExt(filename).equalsIgnoreCase(ext);
    }

    /** Uses forward slashes and removes "./" steps and repeated slashes. */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        // Backslashes become slashes first so the later steps also apply to Windows-style paths.
        String result = path.replace('\\', '/');
        while (result.startsWith("./")) {
            result = result.substring(2);
        }
        result = result.replace("/./", "/").replaceAll("(?<!:)/{2,}", "/");
        return result;
    }

    /** The part after the last '/', e.g. "file:///android_asset/ITEM-3" gives "ITEM-3". */
    public static String removePathFromUrl(String url) {
        if (url == null) {
            return "";
        }
        // With no '/' the whole string is returned; with a trailing '/' the result is "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static String removePathAndQueryFromUrl(String url) {
        String s = nullToEmpty(url);
        int pos = s.indexOf('?');
        if (pos >= 0) {
            s = s.substring(0, pos);
        }
        pos = s.indexOf('#');
        if (pos >= 0) {
            s = s.substring(0, pos);
        }
        return removePathFromUrl(s);
    }

    /** The host of a web address, e.g. "https://www.example.org/a/b" gives "www.example.org". */
    public static String getDomainFromWebAddress(String address) {
        String s = nullToEmpty(address).trim();
        int pos = s.indexOf("://");
        if (pos >= 0) {
            s = s.substring(pos + 3);
        }
        for (char c : new char[] { '/', '?', '#' }) {
            pos = s.indexOf(c);
            if (pos >= 0) {
                s = s.substring(0, pos);
            }
        }
        pos = s.indexOf('@');
        if (pos >= 0) {
            s = s.substring(pos + 1);
        }
        pos = s.indexOf(':');
        if (pos >= 0) {
            s = s.substring(0, pos);
        }
        return s;
    }

    /** The src filenames (without path) of the img tags in the text. */
    public static List<String> getImageFilenamesFromText(String text) {
        List<String> result = new ArrayList<>();
        Matcher m = IMG_SRC_PATTERN.matcher(nullToEmpty(text));
        while (m.find()) {
            // Folders are stripped from each src value, so "images/a.png" gives "a.png"; any query
            // part of the value is kept.
            result.add(filenameWithoutPath(m.group(1)));
        }
        return result;
    }

    /* ---------- encoding ---------- */

    public static String encodeForXml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only these five characters are escaped; all other characters, including non-ASCII,
            // are copied as they are.
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String encodeForJson(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    public static String encodeForSql(String s) {
        // Doubling each single quote follows SQL literal rules, so "O'Brien" gives "O''Brien"; the
        // caller adds the surrounding quotes.
        return nullToEmpty(s).replace("'", "''");
    }

    public static String convertLtGtToAngleBrackets(String s) {
        return nullToEmpty(s).replace("&lt;", "<").replace("&gt;", ">");
    }

    /**
     * Converts '<' and '>' to entities except where they open or close one of the
     * allowable tags (or form one of the empty tags), so the text stays valid XML.
     */
    public static String convertAngleBracketsForXml(String text, String[] allowableTags, String[] emptyTags) {
        if (text == null) {
            return "";
        }
        // The text is copied from left to right; at each '<' the next '>' decides whether the
        // bracketed part is an allowed tag, which is copied whole. Otherwise the '<' is escaped
        // and scanning goes on from the next character, so a later stray '>' is escaped as well.
        // With allowable {"b"} and empty {"br"}, "a<b>x</b><br>1<2" gives "a<b>x</b><br/>1&lt;2".
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<') {
                // indexOf gives -1 when no '>' follows, which fails end > i, so the '<' is
                // escaped.
                int end = text.indexOf('>', i);
                if (end > i && isAllowedTag(text.substring(i + 1, end), allowableTags, emptyTags)) {
                    String tag = text.substring(i, end + 1);
                    // An empty tag that is not already self-closing and is not a closing form is
                    // rewritten: "<br >" becomes "<br/>", keeping any attributes, while "</br>" is
                    // left as it is.
                    if (isTagIn(tagName(text.substring(i + 1, end)), emptyTags) && !tag.endsWith("/>")
                            && !text.substring(i + 1, end).trim().startsWith("/")) {
                        tag = tag.substring(0, tag.length() - 1).trim() + "/>";
                    }
                    sb.append(tag);
                    i = end + 1;
                    continue;
                }
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else {
                sb.append(c);
            }
            i++;
        }
        return sb.toString();
    }

    private static String tagName(String inner) {
        // The name is the run of letters and digits after an optional '/', so "/ b class=x" gives
        // "b" and "h1" gives "h1"; a comment such as "!--" gives "", which is never allowed, and
        // "my-tag" gives "my".
        String s = inner.trim();
        if (s.startsWith("/")) {
            s = s.substring(1).trim();
        }
        int j = 0;
        while (j < s.length() && Character.isLetterOrDigit(s.charAt(j))) {
            j++;
        }
        return s.substring(0, j);
    }

    private static boolean isAllowedTag(String inner, String[] allowableTags, String[] emptyTags) {
        String name = tagName(inner);
        return !name.isEmpty() && (isTagIn(name, allowableTags) || isTagIn(name, emptyTags));
    }

    private static boolean isTagIn(String name, String[] tags) {
        if (tags != null) {
            for (String tag : tags) {
                // Names are compared ignoring case, so "<B>" matches "b"; a null list allows
                // nothing, and its entries must not be null.
                if (tag.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Converts each \\uXXXX code to its character; an escaped backslash (\\\\u) is kept. */
    public static String convertCharCodesToString(String s) {
        if (s == null) {
            return "";
        }
        Matcher m = CHAR_CODE_PATTERN.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String slashes = m.group(1);
            String replacement;
            // An odd run means the last backslash starts the escape and the ones before it are
            // kept: one backslash before u0041 gives "A", two leave the text unchanged, three give
            // two backslashes then "A".
            if (slashes.length() % 2 == 1) {
                replacement = slashes.substring(1) + (char) Integer.parseInt(m.group(2), 16);
            } else {
                replacement = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Resolves Java escapes: \n, \t, \r, \b, \f, \\, \", \', \\uXXXX. */
    public static String unescapeJavaString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the very end takes the else branch and is kept.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case '\\': sb.append('\\'); break;
                case '"': sb.append('"'); break;
                case '\'': sb.append('\''); break;
                case 'u':
                    if (i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9A-Fa-f]{4}")) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append('\\').append(n);
                    }
                    break;
                // Unknown escapes such as \x keep their backslash; octal escapes are not read.
                default: sb.append('\\').append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking with 0xFF turns the signed byte into 0-255 so -1 gives "FF" rather than
                // a sign-extended value; each byte gives exactly two upper-case digits.
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /* ---------- text cleaning ---------- */

    public static String stripTags(String s) {
        // Everything from a '<' to the next '>' goes, even when it is not a tag, so "a < b > c"
        // gives "a  c"; entities are left encoded.
        return TAG_PATTERN.matcher(nullToEmpty(s)).replaceAll("");
    }

    public static String removeUTF8BOM(String s) {
        // Only one leading U+FEFF is removed.
        if (s != null && s.startsWith("\uFEFF")) {
            return s.substring(1);
        }
        return s;
    }

    /** Removes characters that XML 1.0 does not allow. */
    public static String removeInvalidXmlChars(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            // The ranges are those of the XML 1.0 Char rule; reading whole code points keeps valid
            // surrogate pairs (0x10000 and up), while a lone surrogate, U+FFFE and U+FFFF fall
            // outside every range and are dropped.
            if (cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
                    || (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF)) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    public static String removeRTLMarkers(String s) {
        // Removes the left-to-right and right-to-left marks, the embedding and override controls
        // U+202A to U+202E, and the isolate controls U+2066 to U+2069.
        return nullToEmpty(s).replaceAll("[\u200E\u200F\u202A-\u202E\u2066-\u2069]", "");
    }

    public static String toNfd(String s) {
        return Normalizer.normalize(nullToEmpty(s), Normalizer.Form.NFD);
    }

    public static String stripAccents(String s) {
        if (s == null) {
            return null;
        }
        // NFD splits an accented letter into its base letter and combining marks, and \p{M} then
        // removes the marks, so "café" gives "cafe"; letters that do not decompose, such as "ø",
        // are kept.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static boolean isPunctuation(char c) {
        // These are the Unicode punctuation categories; symbols such as '$' or '+' are in symbol
        // categories and do not count.
        switch (Character.getType(c)) {
        case Character.CONNECTOR_PUNCTUATION:
        case Character.DASH_PUNCTUATION:
        case Character.START_PUNCTUATION:
        case Character.END_PUNCTUATION:
        case Character.INITIAL_QUOTE_PUNCTUATION:
        case Character.FINAL_QUOTE_PUNCTUATION:
        case Character.OTHER_PUNCTUATION:
            return true;
        default:
            return false;
        }
    }

    /** True if the string is a single punctuation character. */
    public static boolean isPunctuation(String s) {
        // A character outside the Basic Multilingual Plane takes two chars and so never passes.
        return s != null && s.length() == 1 && isPunctuation(s.charAt(0));
    }

    public static boolean isCombiningMark(char c) {
        int type = Character.getType(c);
        return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    public static String removeEndPunctuation(String s) {
        String str = nullToEmpty(s);
        int end = str.length();
        while (end > 0 && isPunctuation(str.charAt(end - 1))) {
            end--;
        }
        return str.substring(0, end);
    }

    public static String removePunctuationBeforeAndAfter(String s) {
        // Trailing punctuation is removed first, then leading, so "«Hello!»" gives "Hello"; white
        // space is not punctuation, so in "Hi! " the trailing space keeps the "!".
        String str = removeEndPunctuation(s);
        int start = 0;
        while (start < str.length() && isPunctuation(str.charAt(start))) {
            start++;
        }
        return str.substring(start);
    }

    /** Removes speech marks that both open and close the string, e.g. "\"Name\"" gives "Name". */
    public static String removeMatchingStartAndEndSpeechMarks(String s) {
        if (s != null && s.length() >= 2) {
            char first = s.charAt(0);
            char last = s.charAt(s.length() - 1);
            // Each end is tested on its own, so any two marks from the set are removed, e.g. « at
            // the start with " at the end, and only one layer is removed; a string that is just
            // "''" gives "".
            if (SPEECH_MARKS.indexOf(first) >= 0 && SPEECH_MARKS.indexOf(last) >= 0) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /* ---------- case and script ---------- */

    /** "GOOD NEWS" gives "Good News". */
    public static String toMixedCase(String s) {
        StringBuilder sb = new StringBuilder();
        boolean startOfWord = true;
        for (char c : nullToEmpty(s).toCharArray()) {
            if (Character.isLetter(c)) {
                sb.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
                startOfWord = false;
            } else {
                sb.append(c);
                // A new word starts after any non-letter except a digit or an apostrophe, so
                // "DON'T" gives "Don't", "3RD" gives "3rd" and "JEAN-LUC" gives "Jean-Luc".
                startOfWord = !Character.isDigit(c) && c != '\'' && c != '\u2019';
            }
        }
        return sb.toString();
    }

    /** "Date of birth" gives "dateOfBirth". */
    public static String toCamelCase(String s) {
        StringBuilder sb = new StringBuilder();
        boolean upperNext = false;
        for (char c : nullToEmpty(s).trim().toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                // Only the first kept character is lower-cased and later ones keep their case
                // unless a separator came before them, so "XML file" gives "xMLFile"; leading
                // separators do not capitalise the first character.
                if (sb.length() == 0) {
                    sb.append(Character.toLowerCase(c));
                } else {
                    sb.append(upperNext ? Character.toUpperCase(c) : c);
                }
                upperNext = false;
            } else {
                upperNext = true;
            }
        }
        return sb.toString();
    }

    public static boolean isAllCaps(String s) {
        // At least one letter is needed, so "123" is false; letters that have no case, such as
        // Chinese characters, are not lower-case and so count as capitals.
        boolean hasLetter = false;
        for (char c : nullToEmpty(s).toCharArray()) {
            if (Character.isLetter(c)) {
                hasLetter = true;
                if (Character.isLowerCase(c)) {
                    return false;
                }
            }
        }
        return hasLetter;
    }

    public static boolean containsLowerCase(String s) {
        for (char c : nullToEmpty(s).toCharArray()) {
            if (Character.isLowerCase(c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsNonAsciiCharacter(String s) {
        for (char c : nullToEmpty(s).toCharArray()) {
            // Each char is tested, so both halves of a surrogate pair count as non-ASCII.
            if (c > 0x7F) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsRomanScriptLetter(String s) {
        String str = nullToEmpty(s);
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            // Reading whole code points checks letters outside the Basic Multilingual Plane
            // correctly; the LATIN script includes accented letters such as "é".
            if (Character.isLetter(cp) && Character.UnicodeScript.of(cp) == Character.UnicodeScript.LATIN) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /** True if the first strongly directional character is right-to-left. */
    public static boolean isRtl(String s) {
        String str = nullToEmpty(s);
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            // Digits, spaces and punctuation are weak and are skipped, so "123 שלום" is true while
            // "abc שלום" is false; a leading right-to-left mark U+200F has right-to-left direction
            // and also gives true, and a string with no strong character gives false.
            byte dir = Character.getDirectionality(cp);
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}

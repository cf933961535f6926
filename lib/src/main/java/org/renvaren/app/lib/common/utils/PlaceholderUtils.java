package org.renvaren.app.lib.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for handling format placeholders (such as %s, %1$d or %name%)
 * in translated strings.
 */
public class PlaceholderUtils {
    
    public static final String RLM = "\u200F"; // right-to-left mark
    
    // constants
    private static final String PLACEHOLDER_REGEX = "%(?:\\d+\\$)?,?[sd](?![A-Za-z])|%[A-Za-z][A-Za-z-]*%?"; // %s or %d (optionally indexed) not followed by a letter, or a named designator
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile(PLACEHOLDER_REGEX);
    /**
     * The RLMs on either side are optional and only the placeholder itself is captured as group 1,
     * so replacing with "$1" strips adjacent marks and RLM + "$1" + RLM never doubles existing
     * ones.
     */
    private static final Pattern MARKED_PLACEHOLDER_PATTERN = Pattern.compile("\u200F?(" + PLACEHOLDER_REGEX + ")\u200F?");
    private static final Pattern ARGUMENT_INDEX_PATTERN = Pattern.compile("^%\\d+\\$");
    // Percent sign and its Arabic, full-width and small variants
    private static final String PERCENT_SIGN = "[%\u066A\uFF05\uFE6A]";
    
    /*----------------------------------------------------------
        Public API
      ----------------------------------------------------------*/
    
    /**
     * Finds and returns a list of placeholders, such as %s, %1$d or %name%.
     * The return value will have duplicates if there were duplicates in the text.
     * @param text the parent string
     * @return a list of placeholders
     */
    public static List<String> getPlaceholders(String text) {
        List<String> list = new ArrayList<String>();
        if (text != null) {
            Matcher matcher = PlaceholderUtils.PLACEHOLDER_PATTERN.matcher(text);
            while (matcher.find()) {
                list.add(matcher.group());
            }
        }
        return list;
    }
    
    /**
     * Surrounds all placeholders with RLMs.
     * @param text the parent string
     * @return a new string
     */
    public static String addBidiMarks(String text) {
        if (StringUtils.isNotBlank(text)) {
            // Blank or null text is returned unchanged.
            text = MARKED_PLACEHOLDER_PATTERN.matcher(text).replaceAll(RLM + "$1" + RLM);
        }
        return text;
    }
    
    /**
     * Finds placeholder boundaries where it would be appropriate to place RLMs.
     * Boundaries that already have an adjacent RLM are skipped.
     * @param text the parent string
     * @param placeholders a list of placeholder options, or null to include all
     * @return a sorted list of positions
     */
    public static List<Integer> getBidiMarkPositions(String text, Collection<String> placeholders) {
        Set<Integer> set = new TreeSet<Integer>();
        if (StringUtils.isNotBlank(text)) {
            Matcher matcher = PlaceholderUtils.PLACEHOLDER_PATTERN.matcher(text);
            while (matcher.find()) {
                String matchedText = matcher.group();
                if (placeholders == null || placeholders.contains(matchedText)) {
                    int startPos = matcher.start();
                    int endPos = matcher.end();
                    // A boundary is recorded only when no RLM sits next to it; the TreeSet drops
                    // duplicates where two placeholders touch and keeps the positions ascending.
                    if (startPos == 0 || !text.startsWith(RLM, startPos - 1)) {
                        set.add(startPos);
                    }
                    if (endPos == text.length() || !text.startsWith(RLM, endPos)) {
                        set.add(endPos);
                    }
                }
            }
        }
        return new ArrayList<Integer>(set);
    }
    
    /**
     * Finds and returns a list of distinct placeholders, in order of appearance.
     * @param text the parent string
     * @return a list of placeholders
     */
    public static List<String> getDistinctPlaceholders(String text) {
        // LinkedHashSet keeps the first occurrence of each placeholder in text order.
        return new ArrayList<String>(new LinkedHashSet<String>(getPlaceholders(text)));
    }
    
    /**
     * Checks to see if the text placeholders match the reference placeholders,
     * ignoring order, argument indexes and RLMs. Blank text always matches.
     * @param text text whose placeholders are checked
     * @param reference reference string containing the expected placeholders
     * @return true if placeholders match
     */
    public static boolean hasMatchingPlaceholders(String text, String reference) {
        boolean result = true;

        if (StringUtils.isNotBlank(text)) { // No text means no problem
            // RLMs are removed only from the text, not from the reference; the placeholder pattern
            // does not include RLMs, so they do not alter the comparison.
            text = removeBidiMarks(text, true);
            List<String> textPlaceholders = getComparablePlaceholders(text);
            List<String> referencePlaceholders = getComparablePlaceholders(reference);
            result = textPlaceholders.equals(referencePlaceholders);
        }
        return result;
    }
    
    private static List<String> getComparablePlaceholders(String text) {
        List<String> list = new ArrayList<String>();
        for (String placeholder : getPlaceholders(text)) {
            // Turns "%2$s" into "%s" so that reordered indexed arguments compare equal to plain
            // ones; "%,d" keeps its comma.
            String noIndexPlaceholder = ARGUMENT_INDEX_PATTERN.matcher(placeholder).replaceFirst("%"); // Argument indexes are ignored
            list.add(noIndexPlaceholder);
        }
        // Sorting makes the comparison ignore order while still counting duplicates, so "%s %s"
        // does not match "%s".
        Collections.sort(list);
        return list;
    }
    
    /**
     * Removes right-to-left marks (RLMs) from a string.
     * @param text raw string that may contain RLMs
     * @param removeAll if true, removes all RLMs; if false, only removes those
     * adjacent to placeholders
     * @return string with the RLM characters removed
     */
    public static String removeBidiMarks(String text, boolean removeAll) {
        String result = text;
        if (StringUtils.isNotBlank(result)) {
            if (removeAll) {
                result = text.replace(RLM, "");
            } else {
                result = MARKED_PLACEHOLDER_PATTERN.matcher(text).replaceAll("$1");
            }
        }
        return result;
    }
    
    /**
     * Corrects malformed placeholders. For each placeholder that occurs fewer
     * times in the text than in the reference, malformed versions of it are
     * replaced by the correct placeholder. For instance, "123 % s 789"
     * will change to "123 %s 789", and "456 s% 012" will change to "456 %s 012".
     * @param text possibly broken string
     * @param reference reference string that should contain text's placeholders
     * @return fixed text, if necessary
     */
    public static String correctPlaceholders(String text, String reference) {
        if (StringUtils.isNotBlank(text) && StringUtils.isNotBlank(reference)) { // No use checking if either is blank
            List<String> referencePlaceholders = getPlaceholders(reference);
            for (String placeholder : new LinkedHashSet<String>(referencePlaceholders)) { // Distinct placeholders in order of appearance
                int desiredCount = Collections.frequency(referencePlaceholders, placeholder);
                // Recounted for every distinct placeholder because earlier rounds may already have
                // rewritten the text.
                List<String> actualPlaceholders = getPlaceholders(text);
                int actualCount = Collections.frequency(actualPlaceholders, placeholder);
                int missingCount = desiredCount - actualCount;
                
                // Build a regex pattern for malformed versions of the placeholder
                Pattern designatorPattern = buildMalformedPattern(placeholder);

                boolean foundMatch = true;
                // Each round rescans the updated text from the start, because the splice shifts
                // every later position; the loop ends when nothing malformed is left even if some
                // are still missing.
                while (missingCount > 0 && foundMatch) { // While there may be more missing and matches are being found...
                    Matcher matcher = designatorPattern.matcher(text);
                    foundMatch = findMalformed(matcher, placeholder);
                    if (foundMatch) {
                        int startOfExisting = matcher.start();
                        int endOfExisting = matcher.end();
                        String prefix = text.substring(0, startOfExisting);
                        String suffix = text.substring(endOfExisting);
                        text = prefix + placeholder + suffix;
                        missingCount--;
                    }
                }
            }
        }
        return text;
    }
    
    // Finds the next match that is not already the correct placeholder
    private static boolean findMalformed(Matcher matcher, String placeholder) {
        boolean result = matcher.find();
        // Skips matches that are already correct, since the case-insensitive pattern with an
        // optional space also matches the well-formed placeholder.
        while (result && matcher.group().equals(placeholder)) {
            result = matcher.find();
        }
        return result;
    }
    
    private static Pattern buildMalformedPattern(String placeholder) {
        String designatorRegex; // Matches the placeholder with a misplaced, spaced or variant percent sign
        // Two-character placeholders such as "%s" and any without a trailing percent sign take the
        // first branch; only named forms like "%abc%" take the second.
        if (placeholder.length() <= 2 || !placeholder.endsWith("%")) {
            String letters = Pattern.quote(placeholder.substring(1)); // Remove starting % and quote the rest
            String badOne = PERCENT_SIGN + "\\s*" + letters + "(?![A-Za-z])";
            // The lookbehind stops letters inside a word from matching, so "has%" is not read as
            // "s%"; the lookahead rejects a percent sign that begins another placeholder, as in
            // "s%1$d".
            String badTwo = "(?<![A-Za-z0-9%])" + letters + PERCENT_SIGN + "(?!(?:\\d+\\$)?,?[A-Za-z])";
            designatorRegex = badOne + "|" + badTwo;
        } else { //uncommon case of %abc%
            String letters = Pattern.quote(placeholder.substring(1,placeholder.length() - 1));
            String badOne = PERCENT_SIGN + "\\s*" + letters + "\\s*" + PERCENT_SIGN + "?";
            String badTwo = letters + "\\s*" + PERCENT_SIGN;
            designatorRegex = "(?<![A-Za-z0-9-])(?:" + badOne + "|" + badTwo + ")(?![A-Za-z0-9-])";
        }
        return Pattern.compile(designatorRegex, Pattern.CASE_INSENSITIVE);
    }
}

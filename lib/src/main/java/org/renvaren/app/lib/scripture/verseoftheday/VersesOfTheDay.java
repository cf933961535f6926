package org.renvaren.app.lib.scripture.verseoftheday;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.YearMonthDay;

public class VersesOfTheDay {

    /**
     * Verses whose year is 2000 or earlier (0 when no year is given) go into this list; later
     * years go into mSpecialDateVerses.
     */
    private final Verses mYearVerses = new Verses();
    private final Verses mSpecialDateVerses = new Verses();

    public VersesOfTheDay() {
        // Includes verses for each day of the year
    }

    public void clear() {
        mYearVerses.clear();
        mSpecialDateVerses.clear();
    }

    /**
     * Gets the verses from the Verses of the Day which are typical to use on any day of the year.
     * 
     * @return List of verses to read from any day of the year.
     */
    public Verses getYearVerses() {
        return mYearVerses;
    }

    /**
     * Gets the verses from the Verses of the Day which are reserved for special days like Christmas. These have a the date and the verse reference.
     * 
     * @return List of verses to read on special days like Christmas
     */
    public Verses getSpecialDateVerses() {
        return mSpecialDateVerses;
    }

    /**
     * Generates a list of Verse references formatted for storing in a text file. This includes a dash-separated month and day, plus the special verse reference. Year is prepended only if the date has one.
     * 
     * @return List of verse references for storing in the verse of the day file.
     */
    public List<String> toStringList() {
        List<String> lines = new ArrayList<String>();

        // Year verses are written before special-date verses, so reading the lines back keeps the
        // same split and order.
        addToStringList(lines, mYearVerses);
        addToStringList(lines, mSpecialDateVerses);

        return lines;
    }

    private void addToStringList(List<String> lines, Verses verses) {
        if (verses != null) {
            StringBuilder sb = new StringBuilder();
            String dateStr;

            for (Verse verse : verses) {
                sb.setLength(0);

                // Every verse must have a date here. Month and day are written without zero
                // padding, for example "12-25", and the pattern in readFromStringList accepts
                // that.
                dateStr = verse.getDate().getMonth() + "-" + verse.getDate().getDay();
                if (verse.getDate().hasYear()) {
                    dateStr = verse.getDate().getYear() + "-" + dateStr;
                }
                sb.append(dateStr);
                sb.append(" ").append(verse.getReference());

                // Categories are only written when they are not the default any-day category
                if (!VerseCategory.isAnyDayCategory(verse.getCategory())) {
                    sb.append(" ");
                    // The letters are written in declaration order, for example "CE", which
                    // getSetFromString reads back to the same set.
                    for (VerseCategory category : verse.getCategory()) {
                        sb.append(category.getText());
                    }
                }

                lines.add(sb.toString());
            }
        }
    }

    /**
     * Loads the verse of the day into a Verse array list based on a string array read from a verse-of-the-day text file (either the default set or the custom set). This will first clear the previous verse list.
     * 
     * @param lines Array of reference strings from the verse-of-the-day file (format [YYYY-]MM-DD Ref +Category).
     */
    public void readFromStringList(List<String> lines) {

        if (lines != null) {
            // The old lists are cleared only when a list is given; a null argument keeps the
            // current verses.
            clear();

            // The groups are: optional year, month, day (which may be empty), the reference (word
            // characters, dots and dashes), and the rest as category text. Because of find(), a
            // match can start partway into the line.
            Pattern pattern = Pattern.compile("(?:(\\d+)-)?(\\d+)-(\\d*) ([\\w\\d.-]+)([+ \\w]*)");

            for (String line : lines) {
                if (StringUtils.isNotBlank(line)) {
                    Matcher m = pattern.matcher(line);
                    if (m.find()) {
                        // When there is no year it is 0, which keeps the verse in the year list.
                        int year = (StringUtils.isNotBlank(m.group(1)) ? StringUtils.getIntFromString(m.group(1)) : 0);
                        int month = StringUtils.getIntFromString(m.group(2));
                        // The day group may be empty, as in "12- Mat 1.1"; what it parses to then
                        // depends on getIntFromString.
                        int day = StringUtils.getIntFromString(m.group(3));
                        YearMonthDay date = new YearMonthDay(year, month, day);
                        String ref = m.group(4);
                        // The category text includes the leading space and "+", so "12-25 Luk 2.10
                        // +" gives the ANY_DAY set, and "12-25 Luk 2.10" with no category also
                        // gives ANY_DAY.
                        EnumSet<VerseCategory> category = VerseCategory.getSetFromString(m.group(5));

                        // Only a year after 2000 marks a special-date verse; for example
                        // "2024-3-31 Mat 28.1 E" goes to the special list, while "3-31 Mat 28.1 E"
                        // stays with the year verses.
                        if (year > 2000) {
                            mSpecialDateVerses.add(date, ref, category);
                        } else {
                            mYearVerses.add(date, ref, category);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if the verse-of-the-day file has no verse of the day entries
     * 
     * @return true/false for empty
     */
    public boolean isEmpty() {
        return (mYearVerses.isEmpty() && mSpecialDateVerses.isEmpty());
    }

}

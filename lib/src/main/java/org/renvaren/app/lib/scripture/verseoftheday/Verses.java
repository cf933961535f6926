package org.renvaren.app.lib.scripture.verseoftheday;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.YearMonthDay;

/**
 * A Verses is a list of verses including references, and possibly associated dates and categories.
 *
 */
public class Verses extends ArrayList<Verse> {

    /**
     * Initializes the verses list.
     */
    public Verses() {
        super();
    }

    /**
     * Initializes the verses list based on strings from a line with the format "Ref +Category" or just "Ref"
     * 
     * @param lines A list of verse reference strings
     */
    public Verses(List<String> lines) {
        super();
        if (lines != null) {

            for (String line : lines) {
                // Blank lines and lines starting with "#" are skipped as comments.
                if (StringUtils.isNotBlank(line) && !line.startsWith("#")) {
                    int spPos = line.indexOf(" ");
                    // The reference is everything before the first space, for example "Mat" in
                    // "Mat 28.1 C". A line with a leading space has spPos 0, so the whole line is
                    // kept as the reference.
                    String ref = (spPos > 0 ? line.substring(0, spPos) : line);
                    String category = (spPos > 0 ? line.substring(spPos + 1).trim() : "");
                    // These verses have no date, so writing them with VersesOfTheDay.toStringList
                    // would fail when it reads the date.
                    Verse verse = new Verse(null, ref, category);
                    this.add(verse);
                }
            }
        }
    }

    public void add(YearMonthDay date, String reference) {
        // Passes the ANY_DAY category when no category is given.
        add(date, reference, EnumSet.of(VerseCategory.ANY_DAY));
    }

    public void add(YearMonthDay date, String reference, EnumSet<VerseCategory> category) {
        Verse verse = new Verse(date, reference, category);
        this.add(verse);
    }

}

package org.renvaren.app.lib.scripture.verseoftheday;

import java.util.EnumSet;

import org.renvaren.app.lib.common.utils.YearMonthDay;

/**
 * A Verse consists of a reference, such as Mat 28.1, and possibly, a category or a date (Year-Month-Day).
 *
 */
public class Verse {

    // A verse reference such as Mat 28.1
    private String mReference;
    // A Date is included if it is a special verse like the Christmas Verse
    private YearMonthDay mDate;
    // A category is a set of values describing the Date or for when the verse is suitable
    private EnumSet<VerseCategory> mCategory;

    /**
     * Constructs a verse object which makes it easier to deal with a verse reference.
     * 
     * @param date
     * @param ref
     * @param category
     */
    public Verse(YearMonthDay date, String ref, EnumSet<VerseCategory> category) {
        // The set is stored as given, not copied, so later changes by the caller show through
        // here; a null set stays null and is not replaced by ANY_DAY.
        mDate = date;
        mReference = ref;
        mCategory = category;
    }

    /**
     * Constructs a verse object which makes it easier to deal with a verse reference.
     * 
     * @param date
     * @param ref
     * @param category
     */
    public Verse(YearMonthDay date, String ref, String category) {
        mDate = date;
        mReference = ref;
        // A null or blank string becomes the ANY_DAY set, and letters with no matching category
        // are dropped, so the stored set is never null.
        mCategory = VerseCategory.getSetFromString(category);
    }

    /**
     * Gets verse reference such as 'Mat 28.1'.
     * 
     * @return verse reference string
     */
    public String getReference() {
        return mReference;
    }

    /**
     * Sets the verse reference string such as 'LUK 2.10'
     * 
     * @param reference Reference value to set
     */
    public void setReference(String reference) {
        mReference = reference;
    }

    /**
     * Gets the category flag set. The flags are ANY_DAY, CHRISTMAS_DAY, EASTER_SUNDAY, GOOD_FRIDAY, and PENTECOST_SUNDAY.
     * 
     * @return category set
     */
    public EnumSet<VerseCategory> getCategory() {
        // This returns the stored set itself, so adding to it changes this verse's category.
        return mCategory;
    }

    /**
     * Gets the date for the special verse used which includes the year, month and day.
     * 
     * @return Date of special verse
     */
    public YearMonthDay getDate() {
        return mDate;
    }

    /**
     * Sets the date for the special verse used
     * 
     * @param date Date of a special verse
     */
    public void setDate(YearMonthDay date) {
        // The date may be null, as for verses built from plain reference lines.
        mDate = date;
    }
}

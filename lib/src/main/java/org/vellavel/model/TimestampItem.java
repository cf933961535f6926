/*
 * Record of a verse's start timestamp, with book, chapter and verse as strings.
 */
package org.vellavel.model;

public class TimestampItem {

    public String book;
    public String chapter;
    public String verse_start;
    public double timestamp;
}

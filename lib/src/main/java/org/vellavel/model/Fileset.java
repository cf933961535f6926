/*
 * Public-field record of a book's audio path, starting chapter and duration.
 */
package org.vellavel.model;

public class Fileset {

    public String book_id;
    public String book_name;

    public String path;
    public int chapter_start;
    public int duration;

}

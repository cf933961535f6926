/*
 * Public-field record for one audio entry: book, chapter and verse range, path, file size,
 * duration.
 */
package org.vellavel.model;

public class AudioItem {
    public String book_id;
    public String book_name;

    public int chapter_start;
    public int chapter_end;
    public String path;
    public int verse_start;
    public int verse_end;
    public int filesize_in_bytes;
    public int duration;
}

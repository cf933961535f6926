/*
 * Public-field holder describing one audio file: its book, chapter and verse range, path, duration
 * and size in bytes.
 */
package org.vellavel.model;

public class AudioItem {
    public String           book_name;
    public String           book_id;
    public String           path;
    public int              chapter_start;
    public int              chapter_end;
    public int              duration;
    public int              filesize_in_bytes;
    public int              verse_start;
    public int              verse_end;
}

package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class represents a note that has a caller and text.
 */
public class Note {
    /**
     * Caller, category and text all start null until set; hasCategory treats null and blank the
     * same.
     */
    private String mCaller;
    private String mCategory;
    private String mText;
    private Book mBook;

    /**
     * Get the caller for the note.
     *
     * @return the caller as a string.
     */
    public String getCaller() {
        return mCaller;
    }

    /**
     * Set the caller for the note.
     *
     * @param caller is a string containing the caller. It can be more than one letter
     *               if necessary.
     */
    public void setCaller(String caller) {
        mCaller = caller;
    }

    /**
     * Get the category for the note.
     *
     * @return the category.
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * A blank category, such as whitespace only, counts as absent.
     */
    public boolean hasCategory() {
        return StringUtils.isNotBlank(mCategory);
    }

    /**
     * Set the category for the note.
     */
    public void setCategory(String category) {
        mCategory = category;
    }

    /**
     * Get the text for the note.
     *
     * @return the text of the note as a string.
     */
    public String getText() {
        return mText;
    }

    /**
     * Set the text for the note.
     *
     * @param note is a string containing the text of the note.
     */
    public void setText(String note) {
        mText = note;
    }

    public Book getBook() {
        return mBook;
    }

    public void setBook(Book book) {
        mBook = book;
    }
}

/*
 * Holds a table cell's style, alignment and text. The text starts empty, and UsxHandler sets it
 * when the cell closes.
 */
package org.renvaren.app.lib.scripture.parser.usx;

public class UsxTableCell {

    private final String mStyle;
    private final String mAlign;
    private String mText;

    public UsxTableCell(String style, String align) {
        mStyle = style;
        mAlign = align;
        // Empty rather than null, so a cell that never closes still yields a string.
        mText = "";
    }

    public String getAlign() {
        return mAlign;
    }

    public String getStyle() {
        return mStyle;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

}

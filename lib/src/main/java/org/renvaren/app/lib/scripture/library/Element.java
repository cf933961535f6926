/*
 * Holds one SFM element as a marker, an optional index such as a verse or chapter number, and
 * content, and formats it back into a single SFM line with getAsString.
 */
package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Element {
    private String mMarker;
    private String mIndex;
    private String mContent;

    public Element(String marker, String index, String content) {
        mMarker = marker;
        mIndex = index;
        mContent = content;
    }

    public Element(String marker, int index, String content) {
        mMarker = marker;
        mIndex = Integer.toString(index);
        mContent = content;
    }

    public Element(String marker, String content) {
        mMarker = marker;
        mIndex = "";
        mContent = content;
    }

    /**
     * Splits at the first space only, so "q1 Hello world" gives marker "q1" and content "Hello
     * world". The marker keeps any leading backslash, and the index is left null.
     */
    public Element(String line) {
        // Split the line into marker and content
        String parts[] = line.split(" ", 2);
        mMarker = parts[0];
        mContent = (parts.length > 1 ? parts[1] : "");
    }

    /**
     * Copies the three String references; Strings are immutable and the setters replace them, so
     * the copy is independent.
     */
    public Element(Element el) {
        mMarker = el.getMarker();
        mIndex = el.getIndex();
        mContent = el.getContent();
    }

    public Element() {
        mMarker = "";
        mIndex = "";
        mContent = "";
    }

    public String getMarker() {
        return mMarker;
    }
    public boolean hasMarker() {
        return StringUtils.isNotBlank(mMarker);
    }

    public void setMarker(String marker) {
        mMarker = marker;
    }

    public String getIndex() {
        return mIndex;
    }

    public boolean hasIndex() {
        return StringUtils.isNotBlank(mIndex);
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    /**
     * Joins with one space when the existing content is non-blank; otherwise the new content
     * replaces it.
     */
    public void appendContent(String content) {
        if (StringUtils.isNotBlank(mContent))
            mContent += (" " + content);
        else
            mContent = content;
    }

    public boolean hasContent() {
        return StringUtils.isNotBlank(mContent);
    }

    /**
     * Writes a backslash and the marker, then the index and content each only when non-blank, as
     * in "\v 3 In the beginning".
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        sb.append("\\").append(getMarker());
        if (hasIndex()) {
            sb.append(" ").append(getIndex());
        }
        if (hasContent()) {
            sb.append(" ").append(getContent());
        }
        return sb.toString();
    }
}

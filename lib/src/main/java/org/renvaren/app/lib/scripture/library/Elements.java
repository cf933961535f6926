/*
 * An ArrayList of Element with a type label. It can deep-copy another list and turn its elements
 * back into SFM lines, adding blank separator lines before chapter, page and section markers.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Elements extends ArrayList<Element> {
    private String mType;
    public Elements() {
    }


    /**
     * Replaces this list's contents with new Element copies, so edits to the copies never touch
     * the source.
     */
    public void copyFrom(Elements elements) {
        clear();
        for (Element element : elements) {
            Element newElement = new Element(element);
            add(newElement);
        }
    }

    public boolean hasVerses() {
        boolean result = false;
        for (Element el : this) {
            if (el.getMarker().equals("v")) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void addToLinesAsSfm(List<String> lines) {
        for (Element el : this) {
            addElementToLinesAsSfm(el, lines);
        }
    }

    /**
     * Indexed elements are written as marker, index and content, with a blank line before \c or
     * \page unless it would be the first line. Other elements are written as marker and content,
     * with a blank line before \s or \s1 even at the start. Content is appended even when empty,
     * which gives lines such as "\c 2 ".
     */
    public void addElementToLinesAsSfm(Element el, List<String> lines) {
        if (el.hasIndex()) {
            if ((el.getMarker().equals("c") || el.getMarker().equals("page")) && !lines.isEmpty()) {
                lines.add("");
            }
            lines.add("\\" + el.getMarker() + " " + el.getIndex() + " " + el.getContent());
        } else {
            if (el.getMarker().equals("s") || el.getMarker().equals("s1"))
                lines.add("");
            lines.add("\\" + el.getMarker() + " " + el.getContent());
        }
    }

    public List<String> getLines() {
        List<String> lines = new ArrayList<>();
        addToLinesAsSfm(lines);
        return lines;
    }

    public Element addElement(String marker, String contents) {
        Element el = new Element(marker, contents);
        add(el);
        return el;
    }

    public Element addElement(String line) {
        Element el = new Element(line);
        add(el);
        return el;
    }

    /**
     * Case-insensitive; elements with a blank marker never match.
     */
    public boolean hasMarker(String marker) {
        boolean result = false;
        for (Element el : this) {
            if (el.hasMarker() && el.getMarker().equalsIgnoreCase(marker)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public Element getLastElement() {
        return (size() > 0 ? get(size() - 1) : null);
    }

    public String getType() {
        return mType;
    }
    public boolean hasType() {
        return StringUtils.isNotBlank(mType);
    }
    /**
     * An unset type never matches.
     */
    public boolean isType(String type) {
        return (mType != null && mType.equals(type));
    }
    public void setType(String type) {
        mType = type;
    }
}

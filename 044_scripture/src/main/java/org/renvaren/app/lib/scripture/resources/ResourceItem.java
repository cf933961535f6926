/*
 * Holds one entry of a resource collection: its own id, a separate id used for reference linkage,
 * a name, a scripture reference, and its text as an Elements list. The content can be read as one
 * string of marker-prefixed lines, or replaced from a multi-line string.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Reference;

public class ResourceItem {
    private int mId; // the id used by this collection structure
    private int mReferenceId; // the id used for reference linkage -- can be different than id
    private String mName;
    private Reference mReference;
    private Elements mElements;

    public final static String RESOURCE_ELEMENTS = "Resource";

    public int getId() {
        return mId;
    }

    public boolean hasId() {
        // An id counts as set only when positive; zero, the parse fallback, means no id.
        return (mId > 0);
    }

    public void setId(int id) {
        mId = id;
    }

    public void setId(String id) {
        // Text that does not parse as an integer becomes 0, so hasId then reports false.
        mId = StringUtils.parseToInt(id, 0);
    }

    public int getReferenceId() {
        return mReferenceId;
    }

    public boolean hasReferenceId() {
        return (mReferenceId > 0);
    }

    protected void setReferenceId(int id) {
        mReferenceId = id;
    }

    protected void setReferenceId(String id) {
        mReferenceId = StringUtils.parseToInt(id, 0);
    }

    public String getName() {
        return mName;
    }

    public boolean hasName() {
        return StringUtils.isNotBlank(mName);
    }

    public void setName(String name) {
        mName = name;
    }

    public Reference getReference() {
        return mReference;
    }

    public boolean hasReference() {
        return mReference != null;
    }

    public void setReference(Reference reference) {
        mReference = reference;
    }

    public Elements getElements() {
        // Created on first access and tagged with the Resource type, so callers always get a list
        // to add to.
        if (mElements == null) {
            mElements = new Elements();
            mElements.setType(RESOURCE_ELEMENTS);
        }
        return mElements;
    }

    public boolean hasContent() {
        return (mElements != null && !mElements.isEmpty());
    }

    public String getContent() {
        StringBuilder sb = new StringBuilder();
        // Reads the field directly, so elements must already exist; check hasContent first. Lines
        // are joined with CRLF and a marker becomes a backslash prefix: marker p with Hello, then
        // World with no marker, gives \p Hello\r\nWorld.
        for (Element element : mElements) {
            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            if (element.hasMarker()) {
                sb.append("\\").append(element.getMarker()).append(" ");
            }
            sb.append(element.getContent());
        }
        return sb.toString();
    }

    public void setContent(String content) {
        getElements().clear();
        List<String> lines = StringUtils.splitByNewLine(content);
        for (String line : lines) {
            getElements().addElement(line);
        }
    }
}

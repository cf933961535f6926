/*
 * Holds one resource entry: numeric IDs, a name, a scripture reference and a list of content
 * elements. The element list is created lazily on first access and tagged with the
 * RESOURCE_ELEMENTS type. getContent and setContent convert between that list and text, one
 * element per line, with a marker written as a backslash prefix.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Reference;

public class ResourceItem
{
    private int mId;
    private int mReferenceId;
    private String mName;
    private Reference mReference;
    private Elements mElements;

    public static final String RESOURCE_ELEMENTS = "Resource";

    public ResourceItem()
    {
    }

    public int getId()
    {
        return mId;
    }

    /**
     * IDs of zero or below count as unset; the String setter stores the default 0 when the text
     * does not parse, which hasId then reports as absent.
     */
    public boolean hasId()
    {
        return mId > 0;
    }

    public void setId(int value)
    {
        mId = value;
    }

    public void setId(String value)
    {
        mId = StringUtils.parseToInt(value, 0);
    }

    public int getReferenceId()
    {
        return mReferenceId;
    }

    public boolean hasReferenceId()
    {
        return mReferenceId > 0;
    }

    /**
     * Protected, so only this package and subclasses can change the reference ID; like setId, it
     * stores 0 for unparseable text.
     */
    protected void setReferenceId(int value)
    {
        mReferenceId = value;
    }

    protected void setReferenceId(String value)
    {
        mReferenceId = StringUtils.parseToInt(value, 0);
    }

    public String getName()
    {
        return mName;
    }

    public boolean hasName()
    {
        return StringUtils.isNotBlank(mName);
    }

    public void setName(String name)
    {
        mName = name;
    }

    public Reference getReference()
    {
        return mReference;
    }

    public boolean hasReference()
    {
        return mReference != null;
    }

    public void setReference(Reference value)
    {
        mReference = value;
    }

    /**
     * Created on first call, so this never returns null; hasContent reads the field directly so
     * that checking for content does not create the list.
     */
    public Elements getElements()
    {
        if (mElements == null)
        {
            mElements = new Elements();
            mElements.setType(RESOURCE_ELEMENTS);
        }

        return mElements;
    }

    public boolean hasContent()
    {
        return mElements != null && !mElements.isEmpty();
    }

    /**
     * Joins elements with CRLF, writing a marked element as a backslash, the marker and a space
     * before its content; e.g. marker "p" with content "Text" gives "\p Text". Calling this
     * creates the element list if it is absent.
     */
    public String getContent()
    {
        StringBuilder topicContent = new StringBuilder();
        for (Element element : getElements())
        {
            if (topicContent.length() > 0)
                topicContent.append("\r\n");
            if (element.hasMarker())
                topicContent.append("\\").append(element.getMarker()).append(" ");
            topicContent.append(element.getContent());
        }

        return topicContent.toString();
    }

    /**
     * Clears the existing elements first so content is replaced, not appended, then passes each
     * line of the split text to addElement whole.
     */
    public void setContent(String topicContent)
    {
        getElements().clear();
        List<String> lines = StringUtils.splitByNewLine(topicContent);
        for (String line : lines)
        {
            getElements().addElement(line);
        }
    }
}

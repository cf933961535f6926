package org.renvaren.app.lib.common.xml;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that keeps a stack of open element names so subclasses can ask for the current tag
 * and up to three ancestors, and collects each element's text between its start and end events.
 */
abstract public class XmlHandler extends DefaultHandler
{
	private StringBuilder mElementValue = new StringBuilder();
	private List<String> mTags = new ArrayList<String>();
	/**
	 * Index of the innermost open tag, always mTags.size() - 1; -1 outside any element.
	 */
	private int mTagIndex = -1;
	
	/**
	 * Called at the start of parsing
	 */
	@Override
	public void startDocument()
	{
	}
	
	/**
	 * Called at the end of parsing
	 */
	@Override
	public void endDocument()
	{
	}

	/**
	 * Called when the start of an element is hit
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The tag is pushed before onStartElement runs, so getCurrentTag() inside that callback
		// already returns this element and getParentTag() its enclosing one.
		mTags.add(qName);
		mTagIndex++;
		// call client start element handler
		onStartElement(qName, attributes);
		// clear out the element's text-value
		mElementValue.setLength(0);
	}
	
	/**
	 * Called when the end of an element is hit
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// call client end element handler
		onEndElement(mTags.get(mTagIndex), mElementValue.toString());
		// clear out the element's text-value
		mElementValue.setLength(0);
		// Popped only after onEndElement, so ancestor lookups still see this element as current
		// during the callback.
		mTags.remove(mTagIndex);
		mTagIndex--;
	}
	
	/**
	 * Called on start of an element. Useful for clients to distinguish the
	 * elements. (Uses qName).
	 * 
	 * @param qName
	 *            Qualified name of the element
	 * @param attributes
	 *            Attributes of the element, if any
	 */
	abstract protected void onStartElement(String qName, Attributes attributes);
	
	/**
	 * Clients must override In order to get the data at the end of the element.
	 * 
	 * @param qName
	 *            qualified name of the element
	 * @param elemValue
	 *            value of element
	 */
	abstract protected void onEndElement(String qName, String elemValue);

	protected String getCurrentTag()
	{
		// Returns an empty string rather than failing when no element is open, as do the ancestor
		// getters below.
		return (mTagIndex >= 0 ? mTags.get(mTagIndex) : "");
	}

	protected String getParentTag()
	{
		return (mTagIndex >= 1 ? mTags.get(mTagIndex - 1) : "");
	}

	protected String getGrandparentTag()
		{
			return (mTagIndex >= 2 ? mTags.get(mTagIndex - 2) : "");
		}

	protected String getGreatGrandparentTag()
		{
			return (mTagIndex >= 3 ? mTags.get(mTagIndex - 3) : "");
		}

	/**
	 * Receives notification of character data within an element.
	 * 
	 * @exception SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may split one text run over several calls, so chunks are appended and read in full
		// at endElement. Text of a child resets the buffer at the child's start and end, so a
		// parent sees only text after its last child.
		mElementValue.append(ch, start, length);
	}

	/**
	 * @return string value of the element
	 */
	public String getElementValue()
	{
		return mElementValue.toString();
	}
	
	/**
	 * Clears out the element value
	 */
	public void clearElementValue()
	{
		mElementValue.setLength(0);
	}
	
	/**
	 * @param qName qualified name
	 * @param attributes collection of attributes
	 * @return The opening element tag
	 */
	protected String getStartElement(String qName, Attributes attributes)
	{
		String element;
		
		// convert attributes to string
		String attrs = getAttributesString(attributes);
		// With no attributes the tag has no trailing space, e.g. <p> rather than <p >.
		if (StringUtils.isNotBlank(attrs))
			element = "<" + qName + " " + attrs + ">";
		else
			element = "<" + qName + ">";
		
		return element;	
	}
	
	/**
	 * @param attributes all the attributes for an element
	 * @return Returns a string of attribute names and values
	 */
	protected String getAttributesString(Attributes attributes)
	{
		StringBuilder sb = new StringBuilder();
		// Builds name="value" pairs separated by single spaces, e.g. a="1" b="2". Values are not
		// escaped, and local names are used, so namespace prefixes are dropped.
		for (int i = 0; i < attributes.getLength(); i++)
		{
			String strName = attributes.getLocalName(i);
			String strValue = attributes.getValue(i);
			if (i > 0)
				sb.append(" ");
			sb.append(strName).append("=\"").append(strValue).append("\"");
		}
		
		return (sb.toString());
	}
}

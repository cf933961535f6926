/*
 * Gets the document title from the core properties XML. Only the end of a dc:title element
 * matters, and its text, trimmed, is stored in the DocxProps given by setData.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxProps;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * Reads the docProps/core.xml file and retrieves the title
 */
public class DocxPropsHandler extends XmlHandler {
    private DocxProps mProps;

    @Override
    protected void onStartElement(String elementName, Attributes attribs) {
    }

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        // The match ignores case but includes the dc prefix, so a title element under any other
        // prefix is not picked up. Start events need no handling.
        if (elementName.equalsIgnoreCase("dc:title")) {
            mProps.setTitle(elementValue.trim());
        }
    }

    public void setData(DocxProps props) {
        mProps = props;
    }
}

/*
 * Builds the SAX handler for numbering.xml and passes it the definitions object set through
 * setData, so the handler fills the caller's object. setData has to come before createHandler,
 * because the handler gets whatever mData holds at that moment.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinitions;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * Parses the docx numbering.xml file.
 */
public class DocxNumberingParser extends XmlParser {
    private DocxNumberingDefinitions mData;

    @Override
    protected XmlHandler createHandler() {
        DocxNumberingHandler handler = new DocxNumberingHandler();
        handler.setData(mData);
        return handler;
    }

    public void setData(DocxNumberingDefinitions numberingDefs) {
        mData = numberingDefs;
    }
}

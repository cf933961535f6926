/*
 * Supplies a DocxStylesHandler, wired to the DocxStyles set through setData, as the handler for
 * styles.xml. setData has to come before createHandler.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxStyles;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class DocxStylesParser extends XmlParser {
    private DocxStyles mData;

    @Override
    protected XmlHandler createHandler() {
        DocxStylesHandler handler = new DocxStylesHandler();
        handler.setData(mData);
        return handler;
    }

    public void setData(DocxStyles styles) {
        mData = styles;
    }
}

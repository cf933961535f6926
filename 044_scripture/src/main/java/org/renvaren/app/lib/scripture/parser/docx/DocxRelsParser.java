/*
 * Creates a DocxRelsHandler for a relationships part and gives it the DocxRelationships from
 * setData, so the handler works on the caller's object. setData has to be called before
 * createHandler.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxRelationships;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class DocxRelsParser extends XmlParser {
    private DocxRelationships mData;

    @Override
    protected XmlHandler createHandler() {
        DocxRelsHandler handler = new DocxRelsHandler();
        handler.setData(mData);
        return handler;
    }

    public void setData(DocxRelationships rels) {
        mData = rels;
    }
}

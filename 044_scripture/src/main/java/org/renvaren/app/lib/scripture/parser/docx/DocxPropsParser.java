/*
 * Creates a DocxPropsHandler for reading core.xml and gives it the DocxProps set through setData,
 * so the title the handler finds goes into the caller's object.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.writer.docx.DocxProps;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * Parses the docx docProps/core.xml file.
 */
public class DocxPropsParser extends XmlParser {
    private DocxProps mData;

    @Override
    protected XmlHandler createHandler() {
        DocxPropsHandler handler = new DocxPropsHandler();
        // mData is read when the handler is made, so setData has to be called first.
        handler.setData(mData);
        return handler;
    }

    public void setData(DocxProps props) {
        mData = props;
    }
}

/*
 * XmlParser subclass whose createHandler builds an EpubContentHandler that writes into the
 * EpubContent held here.
 */
package org.renvaren.app.lib.common.writer.epub;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class EpubContentParser extends XmlParser {
    public EpubContentParser(EpubContent content) {
        mContent = content;
    }

    @Override
    protected XmlHandler createHandler() {
        EpubContentHandler handler = new EpubContentHandler();
        handler.setData(mContent);
        return handler;
    }

    /**
     * Affects only handlers created after this call, since createHandler passes along the
     * reference held at that moment.
     */
    public void setData(EpubContent content) {
        mContent = content;
    }
    private EpubContent mContent;
}

/*
 * SAX callbacks that fill an EpubContent from a package document. Items inside manifest become
 * EpubContentItem objects in document order. Each itemref inside spine is resolved against the
 * items already read, so the spine only links up when its manifest comes first, and idrefs with no
 * matching item are dropped. The text of the dc:title element becomes the title. setData must
 * supply the target object before parsing starts.
 */
package org.renvaren.app.lib.common.writer.epub;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class EpubContentHandler extends XmlHandler {
    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equalsIgnoreCase("manifest")) {
            mInManifest = true;
        } else if (mInManifest && tag.equalsIgnoreCase("item")) {
            String id = attributes.getValue("id");
            String href = attributes.getValue("href");
            String mtype = attributes.getValue("media-type");
            String props = attributes.getValue("properties");
            EpubContentItem item = new EpubContentItem();
            item.setId(id);
            item.setFilename(href);
            item.setMediaType(EpubMediaType.fromString(mtype));
            // Items with no properties attribute keep the empty-string default.
            if (props != null) {
                item.setProperties(props);
            }
            mContent.getContentItems().add(item);
        } else if (mInSpine && tag.equalsIgnoreCase("itemref")) {
            String idref = attributes.getValue("idref");
            EpubContentItem item = mContent.getContentItem(idref);
            if (item != null) {
                mContent.getSpineItems().add(item);
            }
        } else if (tag.equalsIgnoreCase("spine")) {
            mInSpine = true;
        }
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
        if (tag.equalsIgnoreCase("manifest")) {
            mInManifest = false;
        } else if (tag.equalsIgnoreCase("dc:title")) {
            mContent.setTitle(elementValue);
        } else if (tag.equalsIgnoreCase("spine")) {
            mInSpine = false;
        }
    }

    public void setData(EpubContent data) {
        mContent = data;
    }
    private EpubContent mContent;
    private boolean mInManifest = false;
    private boolean mInSpine = false;
}

/*
 * Builds Change entries from SAX events: a change element starts a new entry in the shared
 * Changes, and its nested name, find and replace elements fill that entry when they close. The
 * lang attribute of a name start tag is held until that element ends, so its text is stored under
 * that language.
 */
package org.renvaren.app.lib.common.parser;

import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class ChangesXmlHandler extends XmlHandler {

    private Changes mChanges;
    private Change mCurrentChange;
    private String mCurrentLang;

    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equals("change")) {
            String name = attributes.getValue("name");
            // The name attribute is passed as given; when it is absent, SAX Attributes returns
            // null.
            mCurrentChange = mChanges.add(name);
            
        } else if (tag.equals("name")) {
            mCurrentLang = attributes.getValue("lang");
        }
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
        String currentTag = tag;
        if (currentTag.equals("change")) {
            // Clearing the current entry ends the change, so name, find and replace are only
            // applied between its start and end tags.
            mCurrentChange = null;
        } else if (currentTag.equals("name")) {
            mCurrentChange.setName(mCurrentLang, elementValue);
        } else if (currentTag.equals("find")) {
            mCurrentChange.setFind(elementValue);
        } else if (currentTag.equals("replace")) {
            mCurrentChange.setReplace(elementValue);
        }
    }

    public void setChanges(Changes changes) {
        mChanges = changes;
    }

    @Override
    public void endDocument() {
        super.endDocument();
    }

}

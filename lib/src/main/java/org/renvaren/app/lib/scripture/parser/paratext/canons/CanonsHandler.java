/*
 * Builds Canon entries inside a Canons collection while canon XML is parsed. Opening a Canon
 * element adds a new canon and makes it current, and closing its child elements copies their
 * non-blank text into it; closing the Canon clears it again. setCanons must be called before the
 * first Canon element.
 */
package org.renvaren.app.lib.scripture.parser.paratext.canons;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.library.Canon;
import org.renvaren.app.lib.scripture.library.Canons;
import org.xml.sax.Attributes;

public class CanonsHandler extends XmlHandler {
    private Canons mCanons;

    /**
     * Null outside a Canon element, so child values found there are dropped.
     */
    private Canon mCurrentCanon = null;

    @Override
    protected void onStartElement(String elementName, Attributes attributes) {
        // Start tags match case-sensitively, but end tags are lowercased before they are matched.
        if (elementName.equals("Canon")) {
            mCurrentCanon = mCanons.addCanon();
            String id = attributes.getValue("Id");
            // A blank or missing Id leaves the canon's id unset.
            if (StringUtils.isNotBlank(id)) {
                mCurrentCanon.setId(id);
            }
        }
    }

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        // Lowercasing lets "Book", "BOOK" and "book" all reach the same branch.
        String currentTag = elementName.toLowerCase();

        if (currentTag.equals("book")) {
            if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue)) {
                // Books are appended in document order, one for each non-blank Book element.
                mCurrentCanon.getBooks().add(elementValue);
            }
        } else if (currentTag.equals("canon")) {
            mCurrentCanon = null;
        } else if (currentTag.equals("abbreviation")) {
            if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue)) {
                mCurrentCanon.setAbbreviation(elementValue);
            }
        } else if (currentTag.equals("description")) {
            if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue)) {
                mCurrentCanon.setDescription(elementValue);
            }
        } else if (currentTag.equals("name")) {
            if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue)) {
                mCurrentCanon.setName(elementValue);
            }
        } else if (currentTag.equals("range")) {
            if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue)) {
                mCurrentCanon.setRange(elementValue);
            }
        } else if (currentTag.equals("tradition")) {
            if (mCurrentCanon != null && StringUtils.isNotBlank(elementValue)) {
                mCurrentCanon.setTradition(elementValue);
            }
        }
    }

    public void setCanons(Canons canons) {
        mCanons = canons;
    }
}

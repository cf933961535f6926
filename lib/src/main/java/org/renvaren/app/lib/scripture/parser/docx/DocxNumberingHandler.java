/*
 * Fills a DocxNumberingDefinitions from numbering.xml SAX events. Inside a w:abstractNum it adds a
 * definition, and for each w:lvl a level whose numFmt and start values are copied in. The end
 * events clear these, so later elements do not attach to a closed definition or level. Each w:num
 * remembers its numId, and the w:abstractNumId child that follows maps that numId to an abstract
 * definition id.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinition;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinitions;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingLevelDefinition;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * Reads the numbering.xml and the abstractNum and num tags in particular.
 */
public class DocxNumberingHandler extends XmlHandler {
    private DocxNumberingDefinitions mNumDefs;
    private DocxNumberingDefinition mCurrentDef = null;
    private DocxNumberingLevelDefinition mCurrentLevel = null;
    /**
     * The last w:num id seen. It is never cleared, so each w:abstractNumId is paired with the most
     * recent num.
     */
    private String mCurrentNumId = null;

    @Override
    protected void onStartElement(String elementName, Attributes attribs) {
        if (elementName.equalsIgnoreCase("w:abstractNum")) {
            String id = attribs.getValue("w:abstractNumId");
            if (StringUtils.isNotBlank(id)) {
                mCurrentDef = mNumDefs.addAbstractNumDef(id);
            }
        } else if (elementName.equalsIgnoreCase("w:lvl")) {
            String id = attribs.getValue("w:ilvl");
            // Level elements outside an abstractNum (e.g. in a level override) have no definition
            if (StringUtils.isNotBlank(id) && mCurrentDef != null) {
                // The level index is parsed from the ilvl string; for example, ilvl="2" adds level
                // 2 to the current definition.
                mCurrentLevel = mCurrentDef.addLevelDefinition(StringUtils.getIntFromString(id));
            }
        } else if (mCurrentLevel != null) {
            if (elementName.equalsIgnoreCase("w:numFmt")) {
                String format = attribs.getValue("w:val");
                if (StringUtils.isNotBlank(format)) {
                    mCurrentLevel.setNumFormat(format);
                }
            } else if (elementName.equalsIgnoreCase("w:start")) {
                String start = attribs.getValue("w:val");
                if (StringUtils.isNotBlank(start)) {
                    mCurrentLevel.setStart(StringUtils.getIntFromString(start));
                }
            }
        } else if (elementName.equalsIgnoreCase("w:num")) {
            String id = attribs.getValue("w:numId");
            if (StringUtils.isNotBlank(id)) {
                mCurrentNumId = id;
            }
        } else if (elementName.equalsIgnoreCase("w:abstractNumId")) {
            String id = attribs.getValue("w:val");
            // For example, <w:num w:numId="3"><w:abstractNumId w:val="1"/> maps numId 3 to
            // abstract 1. A blank id on either side records nothing.
            if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(mCurrentNumId)) {
                mNumDefs.addNumMapping(mCurrentNumId, id);
            }
        }
    }

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        if (elementName.equalsIgnoreCase("w:abstractNum")) {
            mCurrentDef = null;
        } else if (elementName.equalsIgnoreCase("w:lvl")) {
            mCurrentLevel = null;
        }
    }

    public void setData(DocxNumberingDefinitions numDefs) {
        mNumDefs = numDefs;
    }
}

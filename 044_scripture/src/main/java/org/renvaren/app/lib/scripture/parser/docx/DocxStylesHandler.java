/*
 * Reads styles.xml events into a DocxStyles collection. Each w:style start adds a style through
 * mData.add and makes it current. Later formatting and name elements write onto that style's run
 * or paragraph properties, and the matching end event clears it. Children are matched to the right
 * style only because SAX delivers their start events between the style's start and end. setData
 * must supply the collection before the first event.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.docx.DocxStyle;
import org.renvaren.app.lib.common.writer.docx.DocxStyleType;
import org.renvaren.app.lib.common.writer.docx.DocxStyles;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class DocxStylesHandler extends XmlHandler {
    private DocxStyles mData;
    /**
     * The style being filled. It is null between styles, and the null check below uses that to
     * skip formatting outside any style.
     */
    private DocxStyle mCurrentStyle;

    @Override
    protected void onStartElement(String elementName, Attributes attribs) {
        if (elementName.equalsIgnoreCase("w:style")) {
            String type = attribs.getValue("w:type");
            String id = attribs.getValue("w:styleId");
            // Whatever mData.add returns becomes the target of every child element that follows
            // until the w:style end.
            mCurrentStyle = mData.add(DocxStyleType.fromString(type), id);
            String defaultVal = attribs.getValue("w:default");
            // A missing or blank attribute leaves the flag untouched. Any value other than "1",
            // such as "0" or "true", sets it false.
            if (StringUtils.isNotBlank(defaultVal)) {
                mCurrentStyle.setDefault(defaultVal.equals("1"));
            }
            String customVal = attribs.getValue("w:customStyle");
            if (StringUtils.isNotBlank(customVal)) {
                mCurrentStyle.setCustom(customVal.equals("1"));
            }
        } else if (mCurrentStyle == null) {
            // Outside a w:style there is no current style, so formatting elements such as those
            // in docDefaults, which come before the styles, are skipped.
        } else if (elementName.equalsIgnoreCase("w:b")) {
            // Formatting elements are applied to whatever style is current.
            mCurrentStyle.getRunProperties().setBold(true);
        } else if (elementName.equalsIgnoreCase("w:i")) {
            mCurrentStyle.getRunProperties().setItalic(true);
        } else if (elementName.equalsIgnoreCase("w:strike")) {
            mCurrentStyle.getRunProperties().setStrikethrough(true);
        } else if (elementName.equalsIgnoreCase("w:u")) {
            mCurrentStyle.getRunProperties().setUnderline(true);
        } else if (elementName.equalsIgnoreCase("w:color")) {
            String color = attribs.getValue("w:val");
            if (StringUtils.isNotBlank(color)) {
                mCurrentStyle.getRunProperties().setColor(color);
            }
        } else if (elementName.equalsIgnoreCase("w:ind")) {
            // Only the first-line indent is read from w:ind, passed on as the raw attribute
            // string. Other indent attributes are ignored.
            String firstLine = attribs.getValue("w:firstLine");
            if (StringUtils.isNotBlank(firstLine)) {
                mCurrentStyle.getParaProperties().getIndent().setFirstLineIndent(firstLine);
            }
        } else if (elementName.equalsIgnoreCase("w:keepNext")) {
            mCurrentStyle.getParaProperties().setKeepWithNext(true);
        } else if (elementName.equalsIgnoreCase("w:keepLines")) {
            mCurrentStyle.getParaProperties().setKeepLinesTogether(true);
        } else if (elementName.equalsIgnoreCase("w:name")) {
            String name = attribs.getValue("w:val");
            if (StringUtils.isNotBlank(name)) {
                mCurrentStyle.setName(name);
            }
        }
    }

    @Override
    protected void onEndElement(String elementName, String elementValue) {
        if (elementName.equalsIgnoreCase("w:style")) {
            // With the current style cleared, elements between styles fall into the null branch
            // and are skipped.
            mCurrentStyle = null;
        }
    }

    public void setData(DocxStyles styles) {
        mData = styles;
    }
}

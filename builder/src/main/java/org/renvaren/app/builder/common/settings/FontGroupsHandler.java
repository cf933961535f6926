/*
 * SAX-style callbacks that fill a FontGroups from font XML. A font-family element opens a group,
 * and font elements inside it add fonts. Style-decl elements set declarations on the current font,
 * and script elements record script names on the current family. The current family and font live
 * in two fields that are cleared when their end tags close, so child tags outside an open family
 * or font are ignored. setFontGroups must be called before parsing, because a font-family start
 * tag adds to that collection.
 */
package org.renvaren.app.builder.common.settings;

import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.FontGroups;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class FontGroupsHandler extends XmlHandler {

    private FontGroups mFontGroups;
    private FontGroup mCurrentFontFamily = null;
    private Font mCurrentFont = null;


    public FontGroupsHandler(){

    }

    /**
     * Callback for when a tag is encountered.
     * @param tag The name of the element tag.
     * @param attributes The list of tag attributes.
     */
    @Override
    protected void onStartElement(String tag, Attributes attributes){
        if(tag.equals("font-family")){
            String name = attributes.getValue("name");
            mCurrentFontFamily = mFontGroups.add(name);
        }
        else if(tag.equals("font") && mCurrentFontFamily != null){
            // Each font starts with font-weight and font-style declared as normal, and any later
            // style-decl for those properties is applied to the same font after these defaults.
            mCurrentFont = mCurrentFontFamily.getFonts().add("");
            mCurrentFont.addOrModifyDeclaration("font-weight", "normal");
            mCurrentFont.addOrModifyDeclaration("font-style", "normal");
        }
        else if(tag.equals("style-decl") && mCurrentFont != null){
            String prop = attributes.getValue("property");
            String value = attributes.getValue("value");
            if(prop != null && value != null){
                mCurrentFont.addOrModifyDeclaration(prop, value);
            }
        }
        else if(tag.equals("script") && mCurrentFontFamily != null){
            String scriptName = attributes.getValue("name");
            // Script names are stored in upper case, so "abc" becomes "ABC", and the name
            // attribute must be present or toUpperCase throws.
            mCurrentFontFamily.getScripts().add(scriptName.toUpperCase());
        }
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
        // Filename and display-name text only count when the direct parent tag is font or
        // font-family respectively.
        String parentTag = this.getParentTag();

        if(tag.equals("filename") && parentTag.equals("font")){
            if (mCurrentFont != null) {
                mCurrentFont.setFilename(elementValue);
            }
        }
        else if(tag.equals("display-name") && parentTag.equals("font-family")){
            if (mCurrentFontFamily != null) {
                mCurrentFontFamily.setDisplayName(elementValue);
            }
        }
        else if(tag.equals("font-family")){
            mCurrentFontFamily = null;
        }
        else if(tag.equals("font")){
            mCurrentFont = null;
        }

    }

    public void setFontGroups(FontGroups fontGroups){
        mFontGroups = fontGroups;
    }
}

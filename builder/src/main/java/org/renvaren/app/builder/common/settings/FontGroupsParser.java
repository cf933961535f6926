package org.renvaren.app.builder.common.settings;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.lib.common.config.font.FontGroups;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * Parses a font groups XML file into a caller-owned FontGroups; each handler writes into that same
 * instance.
 */
public class FontGroupsParser extends XmlParser {

    private FontGroups mFontGroups;

    public FontGroupsParser(FontGroups fontGroups){
        setFontGroups(fontGroups);
    }

    public void setFontGroups(FontGroups fontGroups){
        mFontGroups = fontGroups;
    }

    /**
     * Create a properly configured xml handler.
     * @return XmlHandler The handler is used to process each tag.
     */
    @Override
    protected XmlHandler createHandler(){
        // Each handler gets the parser's current FontGroups, so call setFontGroups before parsing
        // to redirect output.
        FontGroupsHandler handler = new FontGroupsHandler();
        handler.setFontGroups(mFontGroups);
        return handler;
    }

    /**
     * Reads from an xml file.
     * @param filename The name of the xml file.
     * @return True if successful, false otherwise.
     */
    public boolean readFromFile(String filename){
        return FileManager.parseFile(this, filename);
    }
}

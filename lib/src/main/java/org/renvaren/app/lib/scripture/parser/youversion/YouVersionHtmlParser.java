/*
 * Parses one chapter of YouVersion HTML with a new handler built for the chapter number set
 * beforehand.
 */
package org.renvaren.app.lib.scripture.parser.youversion;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.scripture.parser.usx.UsxChapter;

public class YouVersionHtmlParser extends XmlParser {

    private YouVersionHtmlHandler mHandler;
    private int mChapterNumber;

    @Override
    protected XmlHandler createHandler() {
        mHandler = new YouVersionHtmlHandler(mChapterNumber);
        return mHandler;
    }

    // Setting Methods
    
    public void setChapterNumber(int chapterNumber) {
        mChapterNumber = chapterNumber;
    }
    
    // Getting Methods
    
    public UsxChapter getChapter() {
        // Valid only after a parse, since the handler is created in createHandler; it returns the
        // chapter from the latest parse.
        return mHandler.getChapter();
    }

}

/*
 * Supplies the XmlParser base with a USX handler that is handed the book to fill and the marker
 * definitions.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;

public class UsxParser extends XmlParser {
    
    private UsxBook mUsxBook;
    private Markers mMarkers = null;

    @Override
    protected XmlHandler createHandler() {
        
        // The book and markers are read when the handler is created, so set them before parsing.
        UsxHandler usxHandler = new UsxHandler();
        usxHandler.setBook(mUsxBook);
        usxHandler.setMarkers(mMarkers);
        return usxHandler;
    }

    // Setting Methods
    
    public void setBook(UsxBook book) {
        mUsxBook = book;
    }

    public void setMarkers(Markers markers) {
        mMarkers = markers;
    }
    
}

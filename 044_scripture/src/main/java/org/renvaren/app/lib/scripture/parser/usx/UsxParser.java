/*
 * Parses USX with a UsxHandler that it builds from the book and markers set here. The handler
 * receives them when it is created, so setBook and setMarkers must be called first; the handler
 * then fills that same book.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;

public class UsxParser extends XmlParser {

    private UsxBook     mUsxBook;
    private Markers     mMarkers = null;

    @Override
    protected XmlHandler createHandler() {
        UsxHandler usxHandler = new UsxHandler();
        usxHandler.setBook(mUsxBook);
        usxHandler.setMarkers(mMarkers);
        return usxHandler;
    }

    public void setBook(UsxBook book) { mUsxBook = book; }

    public void setMarkers(Markers markers) { mMarkers = markers; }
}

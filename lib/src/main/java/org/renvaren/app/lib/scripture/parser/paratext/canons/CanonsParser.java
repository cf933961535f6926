/*
 * Parses canon XML into the Canons collection given by setCanons, which each created CanonsHandler
 * fills.
 */
package org.renvaren.app.lib.scripture.parser.paratext.canons;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.scripture.library.Canons;

public class CanonsParser extends XmlParser {
    private Canons mCanons;

    public CanonsParser() {

    }

    @Override
    protected XmlHandler createHandler() {
        CanonsHandler handler = new CanonsHandler();
        // The handler gets the collection held now, so setCanons must come before the handler is
        // created.
        handler.setCanons(mCanons);
        return handler;
    }

    public void setCanons(Canons canons) {
        mCanons = canons;
    }
}

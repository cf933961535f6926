/*
 * Connects the generic XmlParser to LDML by supplying a handler that writes into this parser's
 * Ldml object.
 */
package org.renvaren.app.lib.common.ldml;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class LdmlParser extends XmlParser {
    private Ldml mLdml;

    public LdmlParser(Ldml ldml) {
        super();
        mLdml = ldml;
    }

    public Ldml getLdml() { return mLdml; }
    public void setLdml(Ldml ldml) { mLdml = ldml; }

    @Override
    protected XmlHandler createHandler() {
        LdmlHandler ldmlHandler = new LdmlHandler();
        ldmlHandler.setLdml(mLdml);
        return ldmlHandler;
    }
}

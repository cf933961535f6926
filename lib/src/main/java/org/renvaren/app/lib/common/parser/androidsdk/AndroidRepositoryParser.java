/*
 * Parses a repository XML listing into the AndroidRepository given by setRepository. That
 * repository must be set before the handler is created, because the handler writes into that same
 * object.
 */
package org.renvaren.app.lib.common.parser.androidsdk;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class AndroidRepositoryParser extends XmlParser {

    private AndroidRepository mRepository;

    @Override
    protected XmlHandler createHandler() {
        AndroidRepositoryXmlHandler handler = new AndroidRepositoryXmlHandler();
        handler.setRepository(mRepository);
        return handler;
    }

    public AndroidRepository getRepository() {
        return mRepository;
    }

    public void setRepository(AndroidRepository repository) {
        this.mRepository = repository;
    }

}

/*
 * Parses annotation XML with an AnnotationsHandler that adds to the list given through
 * setAnnotations, which must be set before parsing; getAnnotations returns that same list.
 */
package org.renvaren.app.lib.scripture.annotations;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class AnnotationsParser extends XmlParser {

    private Annotations mAnnotations;

    protected XmlHandler createHandler() {
        AnnotationsHandler handler = new AnnotationsHandler();
        handler.setAnnotations(mAnnotations);
        return handler;
    }

    public Annotations getAnnotations() {
        return mAnnotations;
    }

    public void setAnnotations(Annotations annotations) {
        mAnnotations = annotations;
    }
}

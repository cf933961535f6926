/*
 * Gives XmlParser an AnnotationsHandler that adds into the Annotations set here, so setAnnotations
 * must be called before the handler is created. getAnnotations then returns that same collection,
 * now filled.
 */
package org.renvaren.app.lib.scripture.annotations;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class AnnotationsParser extends XmlParser {
	private Annotations mAnnotations;

	@Override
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

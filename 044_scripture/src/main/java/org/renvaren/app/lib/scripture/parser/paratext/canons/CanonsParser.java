/*
 * Gives the XML parser a CanonsHandler bound to the Canons passed to setCanons, which must be
 * called before createHandler runs.
 */
package org.renvaren.app.lib.scripture.parser.paratext.canons;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.scripture.library.Canons;

public class CanonsParser extends XmlParser {

	private Canons mCanons;

	protected XmlHandler createHandler() {
		CanonsHandler handler = new CanonsHandler();
		handler.setCanons(mCanons);

		return handler;
	}

	public void setCanons(Canons canons) {
		mCanons = canons;
	}

}

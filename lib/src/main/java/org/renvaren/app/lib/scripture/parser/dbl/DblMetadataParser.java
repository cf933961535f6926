package org.renvaren.app.lib.scripture.parser.dbl;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * Parses a DBL metadata file into the DblMetadata set with setMetadata.
 */
public class DblMetadataParser extends XmlParser {
	private DblMetadata mMetadata;

	@Override
	protected XmlHandler createHandler() {
		DblMetadataHandler handler = new DblMetadataHandler();
		handler.setMetadata(mMetadata);
		return handler;
	}
	
	/**
	 * Set the parent Metadata object.
	 * @param metadata The Metadata object to set as the parent.
	 */
	public void setMetadata(DblMetadata metadata) {
		mMetadata = metadata;
	}
}

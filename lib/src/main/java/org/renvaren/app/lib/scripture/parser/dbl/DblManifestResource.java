package org.renvaren.app.lib.scripture.parser.dbl;

/**
 * One file listed in the manifest of DBL metadata.
 */
public class DblManifestResource {
	private final String mMimeType;
	private final String mUri;

	public DblManifestResource(String mimeType, String uri) {
		mMimeType = mimeType;
		// The URI may be null; getVersificationResource skips such resources.
		mUri = uri;
	}

	public String getUri() {
		return mUri;
	}
}

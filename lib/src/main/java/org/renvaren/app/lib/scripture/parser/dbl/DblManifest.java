package org.renvaren.app.lib.scripture.parser.dbl;

import java.util.ArrayList;

/**
 * The manifest section of DBL metadata: the files of the bundle.
 */
public class DblManifest extends ArrayList<DblManifestResource> {

	/**
	 * Creates the resource, appends it in manifest order and returns it.
	 */
	public DblManifestResource addResource(String mimeType, String uri) {
		DblManifestResource resource = new DblManifestResource(mimeType, uri);
		add(resource);
		return resource;
	}

	/**
	 * @return the bundle's versification file (.vrs), or null if the manifest lists none
	 */
	public DblManifestResource getVersificationResource() {
		DblManifestResource result = null;
		for (DblManifestResource resource : this) {
			// The extension match ignores case, so a name ending in ".VRS" counts. With several
			// such files, the first one listed is used.
			if (resource.getUri() != null && resource.getUri().toLowerCase().endsWith(".vrs")) {
				result = resource;
				break;
			}
		}
		return result;
	}
}

/*
 * Tree node for the resource collections page, with fixed ids for page, image and card description
 * and a label from getTitle. Its card status is on only when a library is present and reports
 * resource collections.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("javadoc")
public class ResourceCollectionsNode extends BaseNode {
	public ResourceCollectionsNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Resource_Collections";
	}

	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * Static so the localized title is available without a node; toString delegates here so both
	 * always match.
	 */
	public static String getTitle() {
		return BaseNode.getString("Resource_Collections");
	}

	@Override
	public String getImageType() {
		return "collections";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Resource_Collections_Description";
	}

	@Override
	public boolean hasCardStatus() {
		return true;
	}

	@Override
	public boolean isCardStatusOn() {
		AppLibrary lib = getLibrary();
		return lib != null && lib.hasResourceCollections();
	}
}

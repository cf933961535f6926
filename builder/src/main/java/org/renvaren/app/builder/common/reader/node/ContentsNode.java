/*
 * Tree node for the contents menu page, giving fixed ids for the page, image and card description
 * and a label taken from getTitle.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("javadoc")
public class ContentsNode extends BaseNode {
	public ContentsNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Contents_Menu";
	}

	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * Static so the same localized title can be read without a node instance; toString delegates
	 * here so both stay the same.
	 */
	public static String getTitle() {
		return BaseNode.getString("Contents_Menu");
	}

	@Override
	public String getImageType() {
		return "contents";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Contents_Description";
	}

	@Override
	public boolean hasCardStatus() {
		return true;
	}

	@Override
	public boolean isCardStatusOn() {
		AppLibrary lib = getLibrary();
		// A null library counts as off; otherwise the status follows whether the library has a
		// contents screen.
		return lib != null && lib.hasContentsScreen();
	}
}

/*
 * Tree node for the tab types page, hidden in the simple view, with fixed ids for page and card
 * description and a localized label. Its image type is "styles" rather than a name matching the
 * page, and it shows no card status.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("javadoc")
public class TabTypesNode extends BaseNode {
	public TabTypesNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Tab_Types";
	}

	@Override
	public boolean isVisibleInSimpleView() {
		return false;
	}

	@Override
	public String toString() {
		return BaseNode.getString("Tab_Types");
	}

	@Override
	public String getImageType() {
		return "styles";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Tab_Types_Description";
	}
}

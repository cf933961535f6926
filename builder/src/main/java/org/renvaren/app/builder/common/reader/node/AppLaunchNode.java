/*
 * Tree node for the app launch page, giving a fixed page id, a localized label, an image type and
 * the string id of its card description, with no state of its own.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;

public class AppLaunchNode extends BaseNode {
	public AppLaunchNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	@Override
	public String getPageId() {
		return "App_Launch";
	}

	@Override
	public String toString() {
		return BaseNode.getString("App_Launch");
	}

	@Override
	public String getImageType() {
		return "app_launch";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_App_Launch_Description";
	}
}

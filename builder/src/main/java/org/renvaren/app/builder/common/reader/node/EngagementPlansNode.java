/*
 * Tree node for the plans page, supplying fixed ids for page, image and card description and a
 * localized label. The card status is on only when a library is present and it reports having a
 * plan.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("javadoc")
public class EngagementPlansNode extends BaseNode {
	public EngagementPlansNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Plans";
	}

	@Override
	public String toString() {
		return BaseNode.getString("Node_Engagement_Plans");
	}

	@Override
	public String getImageType() {
		return "plans";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Plans_Description";
	}

	@Override
	public boolean hasCardStatus() {
		return true;
	}

	@Override
	public boolean isCardStatusOn() {
		AppLibrary lib = getLibrary();
		return lib != null && lib.hasPlan();
	}
}

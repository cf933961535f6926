/*
 * Styles tree node: maps to the "Styles" page, takes its label from the Styles string, uses the
 * styles image type and names its card description string id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class StylesNode extends BaseNode {

	public StylesNode(AppDefinition app) {
		super(app);
	}

	@Override
	public String getPageId() {
		return "Styles";
	}

	@Override
	public String toString() {
		return getString("Styles");
	}

	@Override
	public String getImageType() {
		return TopicImageTypes.TOPIC_STYLES;
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Styles_Description";
	}
}

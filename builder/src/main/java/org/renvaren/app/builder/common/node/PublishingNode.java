/*
 * Publishing tree node: hidden in simple view, labelled from the Node_Publishing string, drawn
 * with the publishing image, and giving a cards-page description id while keeping BaseNode's page
 * id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class PublishingNode extends BaseNode {

	public PublishingNode(AppDefinition app) {
		super(app);
	}

	@Override
	public boolean isVisibleInSimpleView() {
		return false;
	}

	@Override
	public String toString() {
		return getString("Node_Publishing");
	}

	@Override
	public String getImageType() {
		return TopicImageTypes.TOPIC_PUBLISHING;
	}

	@Override
	public String getCardsPageDescriptionStringId() {
		return "Tree_Parent_Page_Publishing_Description";
	}
	
}

/*
 * Publishing PWA tree node mapped to the "Pwa" page; it is hidden in simple view, labelled from
 * Node_Publishing_PWA, uses the pwa image type and names the string id for its card description.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class PublishingPwaNode extends BaseNode {

	public PublishingPwaNode(AppDefinition app) {
		super(app);
	}
	
	@Override
	public String getPageId() {
		return "Pwa";
	}

	@Override
	public boolean isVisibleInSimpleView() {
		return false;
	}
	
	@Override
	public String toString() {
		return getString("Node_Publishing_PWA");
	}
	
	@Override
	public String getImageType() {
		return TopicImageTypes.TOPIC_PWA;
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Pwa_Description";
	}
}

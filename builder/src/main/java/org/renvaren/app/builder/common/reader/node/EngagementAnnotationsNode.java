/*
 * Tree node for the annotations page, with fixed ids for page, image and card description and a
 * localized label. Its card shows a status that is on when the library's config enables at least
 * one of five annotation-related features.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("javadoc")
public class EngagementAnnotationsNode extends BaseNode {
	public EngagementAnnotationsNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Annotations";
	}

	@Override
	public String toString() {
		return BaseNode.getString("Node_Engagement_Annotations");
	}

	@Override
	public String getImageType() {
		return "annotations";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Annotations_Description";
	}

	@Override
	public boolean hasCardStatus() {
		return true;
	}

	@Override
	public boolean isCardStatusOn() {
		final AppLibrary lib = getLibrary();
		if (lib == null)
			return false;

		final Features ftrs = lib.getConfig().getFeatures();
		// Any single feature in this list turns the status on, and the checks stop at the first
		// match; a null library has already returned false before the config is read.
		return ftrs.hasFeature("annotation-highlights") ||
				ftrs.hasFeature("annotation-notes") ||
				ftrs.hasFeature("annotation-bookmarks") ||
				ftrs.hasFeature("text-select-play-audio") ||
				ftrs.hasFeature("annotation-share");
	}
}

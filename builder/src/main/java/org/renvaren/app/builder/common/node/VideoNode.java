/*
 * Video tree node mapped to the "Video" page, labelled from the Video string, with a card status
 * that reports whether the current app has video.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class VideoNode extends BaseNode {

	public VideoNode(AppDefinition app) {
		super(app);
	}

	@Override
	public String getPageId() {
		return "Video";
	}

	@Override
	public String toString() {
		return getString("Video");
	}

	@Override
	public String getImageType() {
		return TopicImageTypes.TOPIC_VIDEO;
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Video_Description";
	}

	@Override
	public boolean hasCardStatus() {
		return true;
	}
	
	@Override
	public boolean isCardStatusOn() {
		AppDefinition app = getAppDefinition();
		// Returns false when no app definition is loaded; otherwise the status mirrors
		// app.hasVideo() each time it is asked.
		return (app != null) && app.hasVideo();
	}
}

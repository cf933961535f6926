/*
 * Tree node for the assistant page, hidden in the simple view, with fixed ids for page, image and
 * card description and a localized label. Its card status reflects whether the library has an
 * assistant that is turned on.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("javadoc")
public class EngagementAssistantNode extends BaseNode {
	public EngagementAssistantNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Assistant";
	}

	@Override
	public boolean isVisibleInSimpleView() {
		return false;
	}

	@Override
	public String toString() {
		return BaseNode.getString("Node_Engagement_Assistant");
	}

	@Override
	public String getImageType() {
		return "assistant";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Assistant_Description";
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

		final Assistant asst = lib.getAssistant();
		// Either the assistant itself or its chat being enabled turns the status on; a missing
		// library or a missing assistant gives false.
		return asst != null && (asst.isEnabled() || asst.isChatEnabled());
	}
}

/*
 * Describes the sharing node of the builder tree: it returns a fixed page id, image type key and
 * card description string id, and gets its label from getString.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;

public class EngagementSharingNode extends BaseNode
{
	public EngagementSharingNode(AppDefinition defn)
	{
		super(defn);
	}

	@Override
	public String getPageId()
	{
		return "Sharing";
	}

	@Override
	public String toString()
	{
		return getString("Node_Engagement_Sharing");
	}

	@Override
	public String getImageType()
	{
		return "share";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Engagement_Sharing_Card_Info";
	}
}

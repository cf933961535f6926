/*
 * Describes the contributions node of the builder tree through fixed values: a page id, an image
 * type key and a card description string id, with the label taken from getString.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;

public class EngagementContributionsNode extends BaseNode
{
	public EngagementContributionsNode(AppDefinition defn)
	{
		super(defn);
	}

	@Override
	public String getPageId()
	{
		return "Contributions";
	}

	@Override
	public String toString()
	{
		return getString("Contributions");
	}

	@Override
	public String getImageType()
	{
		return "user";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Features_Contributions_Card_Info";
	}

	/**
	 * Returning false keeps this node out of the simple view; the other nodes here do not override
	 * this method.
	 */
	@Override
	public boolean isVisibleInSimpleView()
	{
		return false;
	}
}

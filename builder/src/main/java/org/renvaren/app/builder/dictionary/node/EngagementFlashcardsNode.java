/*
 * Describes the flashcards node of the builder tree through a fixed page id, image type key and
 * card description string id.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;

public class EngagementFlashcardsNode extends BaseNode
{
	public EngagementFlashcardsNode(AppDefinition defn)
	{
		super(defn);
	}

	@Override
	public String getPageId()
	{
		return "Flashcards";
	}

	@Override
	public String toString()
	{
		// The label uses the Features_Word_Games string id, not one named after the page id.
		return getString("Features_Word_Games");
	}

	@Override
	public String getImageType()
	{
		return "flashcards";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Engagement_Flashcards_Card_Info";
	}
}

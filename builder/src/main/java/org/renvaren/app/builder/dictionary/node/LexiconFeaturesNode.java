/*
 * Describes the lexicon display features node with a fixed page id, image key, label string id and
 * card description id, and also hands back its definition cast to Lexicon.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconFeaturesNode extends BaseNode
{
	public LexiconFeaturesNode(AppDefinition defn)
	{
		super(defn);
	}

	/**
	 * A definition that is not a Lexicon makes this cast throw ClassCastException.
	 */
	public Lexicon getlexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		return "Features";
	}

	@Override
	public String toString()
	{
		return getString("Node_Lexicon_Display");
	}

	@Override
	public String getImageType()
	{
		return "styles";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Lexicon_Display_Card_Info";
	}
}

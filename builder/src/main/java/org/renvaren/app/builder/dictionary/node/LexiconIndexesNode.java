/*
 * Describes the indexes node of the lexicon tree through a fixed page id, image type key, label
 * string id and card description id, and exposes the definition as a Lexicon.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconIndexesNode extends BaseNode
{
	public LexiconIndexesNode(AppDefinition defn)
	{
		super(defn);
	}

	/**
	 * A non-Lexicon definition makes this cast throw ClassCastException.
	 */
	public Lexicon getLexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		return "Indexes";
	}

	@Override
	public String toString()
	{
		return getString("Indexes");
	}

	@Override
	public String getImageType()
	{
		return "indexes";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Lexicon_Indexes_Info";
	}
}

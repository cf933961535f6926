/*
 * Describes the top lexicon node with a fixed page id, image type key and label string id; unlike
 * the sibling nodes it does not override getCardDescriptionStringId.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconNode extends BaseNode
{
	public LexiconNode(AppDefinition defn)
	{
		super(defn);
	}

	/**
	 * Throws ClassCastException unless the definition is a Lexicon.
	 */
	public Lexicon getlexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		return "Lexicon";
	}

	@Override
	public String toString()
	{
		return getString("Lexicon");
	}

	@Override
	public String getImageType()
	{
		return "lexicon";
	}
}

/*
 * Describes the lexicon source node, which shows a database image and takes its card text from a
 * New_App string id, and returns its definition cast to Lexicon.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconSourceNode extends BaseNode
{
	public LexiconSourceNode(AppDefinition defn)
	{
		super(defn);
	}

	public Lexicon getlexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		// The page id is the same value, Lexicon, that LexiconNode returns.
		return "Lexicon";
	}

	@Override
	public String toString()
	{
		return getString("Node_Lexicon_Source");
	}

	@Override
	public String getImageType()
	{
		return "database";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "New_App_Lexicon_Database_Info_1";
	}
}

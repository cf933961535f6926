/*
 * Describes the lexicon entries node through a fixed page id, image type key, label string id and
 * card description string id, and exposes the node's definition as a Lexicon.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconEntriesNode extends BaseNode
{
	public LexiconEntriesNode(AppDefinition defn)
	{
		super(defn);
	}

	/**
	 * The cast throws ClassCastException when the definition is not a Lexicon; a null definition
	 * comes back as null.
	 */
	public Lexicon getLexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		return "Entries";
	}

	@Override
	public String toString()
	{
		return getString("Node_Lexicon_Entries");
	}

	@Override
	public String getImageType()
	{
		return "entries";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Lexicon_Entries_Info";
	}
}

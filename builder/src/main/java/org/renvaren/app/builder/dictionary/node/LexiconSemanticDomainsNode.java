/*
 * Describes the semantic domains node of the lexicon tree: a fixed page id, image type key, label
 * and card description string ids, and the definition exposed as a Lexicon.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconSemanticDomainsNode extends BaseNode
{
	public LexiconSemanticDomainsNode(AppDefinition defn)
	{
		super(defn);
	}

	/**
	 * The cast throws ClassCastException when the definition is some other AppDefinition type.
	 */
	public Lexicon getLexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		return "SemanticDomains";
	}

	@Override
	public String toString()
	{
		return getString("Features_Semantic_Domains");
	}

	@Override
	public String getImageType()
	{
		return "semantic_domains";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Lexicon_Semantic_Domains_Info";
	}
}

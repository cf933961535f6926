/*
 * Describes the fields node of the lexicon tree: fixed page id, image type, label and card
 * description string ids, plus the node's definition cast to Lexicon.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconFieldsNode extends BaseNode
{
	public LexiconFieldsNode(AppDefinition defn)
	{
		super(defn);
	}

	/**
	 * Throws ClassCastException if the definition is not a Lexicon; null passes through.
	 */
	public Lexicon getlexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		return "Fields";
	}

	@Override
	public String toString()
	{
		return getString("Fields");
	}

	@Override
	public String getImageType()
	{
		return "fields";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Field_Config_Info";
	}
}

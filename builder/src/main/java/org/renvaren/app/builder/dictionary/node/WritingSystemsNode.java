/*
 * Describes the node that groups the writing systems, using the Languages string id as its label,
 * and returns its definition cast to Lexicon.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class WritingSystemsNode extends BaseNode
{
	public WritingSystemsNode(AppDefinition defn)
	{
		super(defn);
	}

	/**
	 * Throws ClassCastException when the definition is not a Lexicon.
	 */
	public Lexicon getlexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		return "WritingSystems";
	}

	@Override
	public String toString()
	{
		return getString("Languages");
	}

	@Override
	public String getImageType()
	{
		return "writing_system";
	}
}

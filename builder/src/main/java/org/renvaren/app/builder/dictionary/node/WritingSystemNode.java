/*
 * Describes one writing system in the builder tree: it keeps the writing system passed in and
 * labels the node with that system's name and code, not a looked-up string.
 */
package org.renvaren.app.builder.dictionary.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class WritingSystemNode extends BaseNode
{
	/**
	 * Set once in the constructor; the label depends on it, so it must not be null.
	 */
	private final WritingSystem mWritingSystem;

	public WritingSystemNode(AppDefinition defn, WritingSystem writingSystem)
	{
		super(defn);

		mWritingSystem = writingSystem;
	}

	public WritingSystem getWritingSystem()
	{
		return mWritingSystem;
	}

	public Lexicon getlexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	@Override
	public String getPageId()
	{
		return "WritingSystem";
	}

	@Override
	public String toString()
	{
		// A null writing system from the constructor makes this throw NullPointerException.
		return mWritingSystem.getFirstNameAndCode();
	}

	@Override
	public String getImageType()
	{
		return "writing_system";
	}

	@Override
	public String getCardDescriptionStringId()
	{
		return "Tree_Parent_Card_Default_Description";
	}
}

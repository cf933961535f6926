/*
 * A field holding variant text per writing system plus its traits. Both are created eagerly and
 * final, so their getters never return null.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class Variant extends Field
{
	private final MultiText mText = new MultiText();
	public MultiText getText()
	{
		return mText;
	}
	/**
	 * Delegates to MultiText.add for the given writing system.
	 */
	public void setText(WritingSystem ws, String txt)
	{
		mText.add(ws, txt);
	}
	
	private final Traits mTraits = new Traits();
	public Traits getTraits()
	{
		return mTraits;
	}
}

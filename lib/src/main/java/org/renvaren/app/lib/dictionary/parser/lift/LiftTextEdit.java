package org.renvaren.app.lib.dictionary.parser.lift;

import org.w3c.dom.Element;

/**
 * One undoable step of a LIFT edit session: the entry element before and after the edit, and
 * optionally a chain of edits of linked entries made in the same step.
 */
class LiftTextEdit
{
	private final LiftTextPath mPath;
	private final Element mBefore;
	private final Element mAfter;
	/**
	 * Null when the step changed one entry. Otherwise each link holds one more linked entry's
	 * edit.
	 */
	private final LiftTextEdit mLinkedEdit;

	/**
	 * A step without linked edits.
	 */
	LiftTextEdit(LiftTextPath path, Element before, Element after)
	{
		this(path, before, after, null);
	}

	LiftTextEdit(LiftTextPath path, Element before, Element after, LiftTextEdit linkedEdit)
	{
		mPath = path;
		mBefore = before;
		mAfter = after;
		mLinkedEdit = linkedEdit;
	}

	LiftTextPath getPath()
	{
		return mPath;
	}

	Element getBefore()
	{
		return mBefore;
	}

	Element getAfter()
	{
		return mAfter;
	}

	LiftTextEdit getLinkedEdit()
	{
		return mLinkedEdit;
	}
}

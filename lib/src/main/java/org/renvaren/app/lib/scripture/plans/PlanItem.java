/*
 * Holds one entry of a plan day: a Scripture reference, a block of note elements with a title, or
 * a heading title, plus a completion flag. The type field decides which of these parts is
 * meaningful. The setters switch the type as they store data. Title and notes are created on first
 * access, and the copy constructor rebuilds only the parts the type uses.
 */
package org.renvaren.app.lib.scripture.plans;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Reference;

public class PlanItem
{
	private PlanItemType mItemType;
	private Reference mReference;
	private Translations mTitle;
	private Elements mNotes;
	private boolean mCompleted;
	
	//region Constructors
	public PlanItem()
	{
	}
	
	public PlanItem(PlanItem item)
	{
		copyFrom(item);
	}
	
	private void copyFrom(PlanItem item)
	{
		mItemType = item.getItemType();
		
		switch (mItemType)
		{
			case REFERENCE:
				// Convert the reference to a usfm reference string and recreate
				//  the reference from that string.
				mReference = new Reference(item.getReference().getUsfmReferenceString());
				mTitle = null;
				mNotes = null;
				break;
			case NOTES:
				mNotes = new Elements();
				mNotes.copyFrom(item.getNotes());
				mTitle = new Translations();
				mTitle.copyFrom(item.getTitle());
				mReference = null;
				break;
			case HEADING:
				mTitle = new Translations();
				mTitle.copyFrom(item.getTitle());
				mReference = null;
				mNotes = null;
				break;
		}
		mCompleted = item.isCompleted();
	}
	//endregion
	
	//region Accessors
	public boolean isCompleted()
	{
		// Headings count as completed whatever the stored flag says.
		return mCompleted || (mItemType == PlanItemType.HEADING);
	}
	
	public void setCompleted(boolean value)
	{
		mCompleted = value;
	}
	
	public PlanItemType getItemType()
	{
		return mItemType;
	}
	
	public void setItemType(PlanItemType type)
	{
		mItemType = type;
	}
	
	public Reference getReference()
	{
		return mReference;
	}
	
	public boolean hasReference()
	{
		return (mReference != null);
	}
	
	public void setReference(Reference reference)
	{
		mItemType = PlanItemType.REFERENCE;
		mReference = reference;
	}
	
	public boolean hasNotes()
	{
		return ((mNotes != null) && !mNotes.isEmpty());
	}
	
	public Elements getNotes()
	{
		if (mNotes == null)
		{
			mNotes = new Elements();
		}
		return mNotes;
	}
	
	public Element addNotesElement(String marker, String content)
	{
		mItemType = PlanItemType.NOTES;
		// Adding a note element makes this a notes item even if it held a reference or heading
		// before; the old reference or title is left in place.
		return getNotes().addElement(marker, content);
	}
	
	public Translations getTitle()
	{
		if (mTitle == null)
		{
			mTitle = new Translations();
		}
		return mTitle;
	}
	
	public void setTitle(String title)
	{
		getTitle().addOrModify(Translations.DEFAULT, title);
	}
	
	public boolean isHeadingItem()
	{
		return mItemType == PlanItemType.HEADING;
	}
	
	public void setHeading(String text)
	{
		mItemType = PlanItemType.HEADING;
		getTitle().addOrModify(Translations.DEFAULT, text);
	}
	
	public void setHeading(String lang, String text)
	{
		mItemType = PlanItemType.HEADING;
		getTitle().addOrModify(lang, text);
	}
	//endregion
}

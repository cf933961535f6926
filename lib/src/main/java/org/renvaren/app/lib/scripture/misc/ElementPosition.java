/*
 * Pairs an element id with an integer position, both set at construction and replaceable through
 * setters without checks.
 */
package org.renvaren.app.lib.scripture.misc;

public class ElementPosition
{
	private String mId;
	private int mPos;
	
	public ElementPosition(String id, int pos)
	{
		mId = id;
		mPos = pos;
	}
	
	public String getId()
	{
		return mId;
	}
	
	public void setId(String id)
	{
		mId = id;
	}
	
	public int getPos()
	{
		return mPos;
	}
	
	public void setPos(int pos)
	{
		mPos = pos;
	}
}

/*
 * A list of element ids with positions, searched front to back; both Y lookups stop at the first
 * position past the given Y, so they need entries added in ascending position order.
 */
package org.renvaren.app.lib.scripture.misc;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class ElementPositions extends ArrayList<ElementPosition>
{

	public static final boolean ALL_ELEMENTS = false;
	public static final boolean VERSES_ONLY = true;
	
	public void add(String id, int pos)
	{
		ElementPosition ep = new ElementPosition(id, pos);
		this.add(ep);
	}

	/**
	 * Returns the last position not above yTopInt, or 0 if none: with positions 0, 50, 120 and
	 * yTopInt 100 it returns 50.
	 */
	public int getPreviousPos(int yTopInt)
	{
		int result = 0;
		
		for (ElementPosition ep : this)
		{
			if (ep.getPos() > yTopInt)
				break;
			
			result = ep.getPos();
 		}
		
		return result;
	}
	
	public String getNearestElementId(int yTopInt, boolean versesOnly)
	{
		String result = null;
		
		for (ElementPosition ep : this)
		{
			if (ep.getPos() > yTopInt &&
				(!versesOnly || StringUtils.startsWithDigit(ep.getId())))
			{
				result = ep.getId();
				break;
			}
 		}
		
		return result;
	}
	
	/**
	 * Case-insensitive; the scan keeps going, so with duplicate ids the last position wins, and -1
	 * means absent.
	 */
	public int getPositionOfElement(String id)
	{
		int result = -1;
		
		for (ElementPosition ep : this)
		{
			if (ep.getId().equalsIgnoreCase(id))
			{
				result = ep.getPos();
			}
 		}
		
		return result;
	}

	public boolean hasElementId(String element)
	{
		boolean result = false;
		
		for (ElementPosition ep : this)
		{
			if (ep.getId().equalsIgnoreCase(element))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
}

/*
 * Holds one scroll state: the first visible element id, the id of the element before it with its
 * showing percent, current and previous Y scroll offsets, and an at-top flag. The no-argument
 * constructor leaves both ids null and the flag true; the id constructor sets an empty previous
 * id, zero percent and the flag false.
 */
package org.renvaren.app.lib.scripture.misc;

public class ScrollPosition
{
	private String mFirstVisibleElementId;
	private String mPrevElementId;
	private int mPrevShowingPercent;
	private int mScrollYPosition;
	private int mPrevScrollYPosition;
	private boolean mIsAtTop = true;
	
	public ScrollPosition()
	{
	}

	public ScrollPosition(String elementId)
	{
		mPrevElementId = "";
		mFirstVisibleElementId = elementId;
		mPrevShowingPercent = 0;
		mIsAtTop = false;
	}
	
	public String getFirstVisiblElementId()
	{
		return mFirstVisibleElementId;
	}

	public void setFirstVisibleElementId(String value)
	{
		mFirstVisibleElementId = value;
	}

	public String getPrevElementId()
	{
		return mPrevElementId;
	}

	public void setPrevElementId(String value)
	{
		mPrevElementId = value;
	}

	public int getPrevShowingPercent()
	{
		return mPrevShowingPercent;
	}

	public void setPrevShowingPercent(int value)
	{
		mPrevShowingPercent = value;
	}

	/**
	 * Compares the percent first, then each id only when this object's id is non-null, so a null
	 * id here matches any id in other; the Y offsets and the at-top flag are ignored, and other
	 * must not be null.
	 */
	public boolean equals(ScrollPosition other)
	{
		boolean result = (mPrevShowingPercent == other.getPrevShowingPercent());
		
		if (result && mFirstVisibleElementId != null)
		{
			result = mFirstVisibleElementId.equals(other.getFirstVisiblElementId());
		}
		
		if (result && mPrevElementId != null)
		{
			result = mPrevElementId.equals(other.getPrevElementId());
		}
		
		return result;
	}

	@Override
	public String toString()
	{
		String result = "";
		
		if (mFirstVisibleElementId != null) result += mFirstVisibleElementId + ", ";
		if (mPrevElementId != null) result += mPrevElementId + ", ";
		result += Integer.toString(mPrevShowingPercent) + "%";
		
		return result;
	}

	public boolean isAtTop()
	{
		return mIsAtTop;
	}
	
	public void setIsAtTop(boolean value)
	{
		mIsAtTop = value;
	}

	public int getScrollYPosition()
	{
		return mScrollYPosition;
	}
	
	public void setScrollYPosition(int value)
	{
		mScrollYPosition = value;
	}

	public int getPrevScrollYPosition()
	{
		return mPrevScrollYPosition;
	}
	
	public void setPrevScrollYPosition(int value)
	{
		mPrevScrollYPosition = value;
	}
}

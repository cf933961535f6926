package org.renvaren.app.lib.scripture.misc;

/**
 * This class represents the current position that the screen is scrolled.
 */
public class ScrollPosition {


	/** Id of first visible element when scroll position stopped */
	private String mFirstVisibleElementId;

	/** Id of first element just prior to where the scroll position stopped */
	private String mPrevElementId;

	/** The percent of the screen that the previous element was visible when the scroll position stopped */
	private int mPrevShowingPercent;

	/** y scroll position */
	private int mScrollYPosition;

	/** Previous y scroll position */
	private int mPrevScrollYPosition;

	/** True when the scroll position is showing the top */
	private boolean mIsAtTop = true;

	/** True when the scroll position is showing the bottom */
	private boolean mIsAtBottom = false;

	/**
	 * Default constructor.
	 */
	public ScrollPosition()
	{
	}

	/**
	 * Secondary constructor.
	 */
	public ScrollPosition(final String firstElementId)
	{
		// Unlike the default constructor, this starts with an empty previous id and not at the
		// top.
		mPrevElementId = "";
		mFirstVisibleElementId = firstElementId;
		mPrevShowingPercent = 0;
		mIsAtTop = false;
	}

	/**
	 * Returns the first visible element id.
	 */
	public String getFirstVisiblElementId()
	{
		return mFirstVisibleElementId;
	}

	/**
	 * Sets the first visible element id.
	 */
	public void setFirstVisibleElementId(final String value)
	{
		mFirstVisibleElementId = value;
	}

	/**
	 * Returns the previous element id.
	 */
	public String getPrevElementId()
	{
		return mPrevElementId;
	}

	/**
	 * Sets the previous element id.
	 */
	public void setPrevElementId(final String value)
	{
		mPrevElementId = value;
	}

	/**
	 * Returns the previous showing percent.
	 */
	public int getPrevShowingPercent()
	{
		return mPrevShowingPercent;
	}

	/**
	 * Sets the previous showing percent.
	 */
	public void setPrevShowingPercent(final int value)
	{
		mPrevShowingPercent = value;
	}

	/**
	 * Overload, not an override of Object.equals. Only the showing percent and the two ids are
	 * compared; the y positions and top or bottom flags are ignored. A null id on this side skips
	 * that check, so it matches any value in the other position.
	 */
	public boolean equals(ScrollPosition sp)
	{
		boolean isEqual = (this.mPrevShowingPercent == sp.getPrevShowingPercent());
		if (isEqual && this.mFirstVisibleElementId != null)
		{
			isEqual = this.mFirstVisibleElementId.equals(sp.getFirstVisiblElementId());
		}
		if (isEqual && this.mPrevElementId != null)
		{
			isEqual = this.mPrevElementId.equals(sp.getPrevElementId());
		}
		return isEqual;
	}

	@Override
	public String toString()
	{
		// Null ids are left out, e.g. first "v3", previous "v2", 25 gives "v3, v2, 25%"; an empty
		// previous id still adds its separator.
		String s = "";
		if (this.mFirstVisibleElementId != null)
			s += this.mFirstVisibleElementId + ", ";
		if (this.mPrevElementId != null)
			s += this.mPrevElementId + ", ";
		s += Integer.toString(this.mPrevShowingPercent) + "%";
		return s;
	}

	/**
	 * Returns true if the last scroll stopped at the top.
	 */
	public boolean isAtTop()
	{
		return mIsAtTop;
	}

	/**
	 * Sets whether the last scroll stopped at the top.
	 */
	public void setIsAtTop(final boolean value)
	{
		mIsAtTop = value;
	}

	/**
	 * Returns true if the last scroll stopped at the bottom.
	 */
	public boolean isAtBottom()
	{
		return mIsAtBottom;
	}

	/**
	 * Sets whether the last scroll stopped at the bottom.
	 */
	public void setIsAtBottom(final boolean value)
	{
		mIsAtBottom = value;
	}

	/**
	 * Returns the y scrolling position.
	 */
	public int getScrollYPosition()
	{
		return mScrollYPosition;
	}
	/**
	 * Sets the y scrolling position.
	 */
	public void setScrollYPosition(final int value)
	{
		mScrollYPosition = value;
	}

	/**
	 * Returns the previous y scrolling position.
	 */
	public int getPrevScrollYPosition()
	{
		return mPrevScrollYPosition;
	}
	/**
	 * Sets the previous y scrolling position.
	 */
	public void setPrevScrollYPosition(final int value)
	{
		mPrevScrollYPosition = value;
	}

}

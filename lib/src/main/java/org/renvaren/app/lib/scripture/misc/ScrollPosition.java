/*
 * Holds one reading position in a scrolling text view. It keeps the first visible element id, the
 * previous element and how much of it was showing, plus pixel values for scroll offset, range,
 * viewer height and top or bottom state. Only the element ids and the percent take part in equals
 * and toString.
 */
package org.renvaren.app.lib.scripture.misc;

public class ScrollPosition {
	private String mFirstVisibleElementId;
	private String mPrevElementId;
	private int mPrevShowingPercent;
	private int mScrollYPosition;
	private int mPrevScrollYPosition;
	private int mVerticalScrollRange;
	private int mViewerHeight;
	/**
	 * Starts true for the no-arg constructor. The element-id constructor clears it.
	 */
	private boolean mIsAtTop = true;
	private boolean mIsAtBottom = false;

	public ScrollPosition() {
	}

	/**
	 * Makes a position anchored on one element, with an empty previous id and 0 percent.
	 */
	public ScrollPosition(String elementId) {
		mPrevElementId = "";
		mFirstVisibleElementId = elementId;
		mPrevShowingPercent = 0;
		mIsAtTop = false;
	}

	public String getFirstVisiblElementId() {
		return mFirstVisibleElementId;
	}

	public void setFirstVisibleElementId(String value) {
		mFirstVisibleElementId = value;
	}

	public String getPrevElementId() {
		return mPrevElementId;
	}

	public void setPrevElementId(String value) {
		mPrevElementId = value;
	}

	public int getPrevShowingPercent() {
		return mPrevShowingPercent;
	}

	public void setPrevShowingPercent(int value) {
		mPrevShowingPercent = value;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and Objects.equals won't call
	 * it. The percent must match. Each id is compared only when this object's id is non-null, so a
	 * null id here matches any id on sp. A null sp throws NullPointerException.
	 */
	public boolean equals(ScrollPosition sp) {
		boolean result = (mPrevShowingPercent == sp.getPrevShowingPercent());
		if (result && mFirstVisibleElementId != null) {
			result = mFirstVisibleElementId.equals(sp.getFirstVisiblElementId());
		}
		if (result && mPrevElementId != null) {
			result = mPrevElementId.equals(sp.getPrevElementId());
		}
		return result;
	}

	/**
	 * Skips null ids. For example, ids "v3" and "v2" at 40 give "v3, v2, 40%".
	 */
	@Override
	public String toString() {
		String result = "";

		if (mFirstVisibleElementId != null) {
			result += mFirstVisibleElementId + ", ";
		}
		if (mPrevElementId != null) {
			result += mPrevElementId + ", ";
		}
		result += Integer.toString(mPrevShowingPercent) + "%";

		return result;
	}

	public boolean isAtTop() {
		return mIsAtTop;
	}

	public void setIsAtTop(boolean value) {
		mIsAtTop = value;
	}

	public boolean isAtBottom() {
		return mIsAtBottom;
	}

	public void setIsAtBottom(boolean value) {
		mIsAtBottom = value;
	}

	public int getScrollYPosition() {
		return mScrollYPosition;
	}

	public void setScrollYPosition(int value) {
		mScrollYPosition = value;
	}

	public int getPrevScrollYPosition() {
		return mPrevScrollYPosition;
	}

	public void setPrevScrollYPosition(int value) {
		mPrevScrollYPosition = value;
	}

	public int getVerticalScrollRange() {
		return mVerticalScrollRange;
	}

	public void setVerticalScrollRange(int value) {
		mVerticalScrollRange = value;
	}

	public int getViewerHeight() {
		return mViewerHeight;
	}

	public void setViewerHeight(int value) {
		mViewerHeight = value;
	}
}

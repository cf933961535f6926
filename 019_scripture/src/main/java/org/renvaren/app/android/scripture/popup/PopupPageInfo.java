/*
 * Holds the views and layout bookkeeping for one page of a popup: its scroll view, the
 * LinearLayout that holds its rows, its buttons, and a Rect recorded for each button. The getters
 * hand back the live list and map, so callers fill them in place, and the used width and height
 * are plain counters that callers set. clearPage resets all of this so the page can be built again
 * from empty.
 */
package org.renvaren.app.android.scripture.popup;

import android.graphics.Rect;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.ObservableScrollView;

/*
 * Contains information about a particular page in the popup 
 */
public class PopupPageInfo {

	private final String mTabTitleId;
	private final ObservableScrollView mScrollView;
	private final LinearLayout mRowsView;
	private final List<ButtonView> mButtons;
	/**
	 * Kept alongside mButtons; clearPage empties both together so no Rect outlives its button.
	 */
	private final Map<ButtonView, Rect> mButtonPositions;
	private int mUsedWidth = 0; 
	private int mUsedHeight = 0; 

	public PopupPageInfo(String tabTitleId, ObservableScrollView scrollView, LinearLayout rowsView) {
		mTabTitleId = tabTitleId;
		mScrollView = scrollView;
		mRowsView = rowsView;
		mButtons = new ArrayList<ButtonView>();
		mButtonPositions = new HashMap<ButtonView, Rect>();
	}
	

	/**
	 * Removes the row views as well as the bookkeeping, so the on-screen page and the stored lists
	 * stay in step and both used sizes return to zero.
	 */
	public void clearPage() {
		mRowsView.removeAllViews();
		mButtons.clear();
		mButtonPositions.clear();
		mUsedWidth = 0; 
		mUsedHeight = 0; 
	}

	public List<ButtonView> getButtons() {
		return mButtons;
	}

	public Map<ButtonView, Rect> getButtonPositions() {
		return mButtonPositions;
	}

	public ObservableScrollView getScrollView() {
		return mScrollView;
	}

	public LinearLayout getRowsView() {
		return mRowsView;
	}


	public String getTabTitleId() {
		return mTabTitleId;
	}


	public int getUsedWidth() {
		return mUsedWidth;
	}


	public void setUsedWidth(int usedWidth) {
		this.mUsedWidth = usedWidth;
	}


	public int getUsedHeight() {
		return mUsedHeight;
	}


	public void setUsedHeight(int usedHeight) {
		this.mUsedHeight = usedHeight;
	}
	

}

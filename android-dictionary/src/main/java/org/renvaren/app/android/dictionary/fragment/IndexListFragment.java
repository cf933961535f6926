/*
 * A filterable list of the items of one index, chosen by the position in the fragment arguments.
 * When the lexicon is loaded, onLexiconLoaded either shows the items at once or, if the index is
 * not sorted, starts SortIndexTask. That task loads the index through the data manager in the
 * background and then calls displayItems. filterItems rebuilds the adapter, either from all items
 * or from those whose name, with the writing system's ignore characters removed, starts with the
 * typed text regardless of case. A tap is mapped back to its position among all items and reported
 * to the host activity, which must implement OnIndexSelectedListener.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.dictionary.LexiconDataManager;
import org.renvaren.app.android.dictionary.MainActivity;
import org.renvaren.app.android.common.components.ProgressWheel;
import org.renvaren.app.android.dictionary.adapter.IndexListAdapter;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;

public class IndexListFragment extends BaseListFragment {

	/**
	 * All items of the index, re-read on each filterItems call and used to turn a filtered row
	 * back into a full-list position.
	 */
	private List<IndexItem> mItems;
	/**
	 * Items that match a non-empty filter; it is cleared on every filter call, so it is empty
	 * while the full list is shown.
	 */
	private List<IndexItem> mFilteredItems;
	private OnIndexSelectedListener mCallback;
	private ProgressWheel mProgress;

	public interface OnIndexSelectedListener {
		void onIndexSelected(Index index, int selectedPosition);
	}

	public static IndexListFragment newInstance(int position) {
		IndexListFragment fragment = new IndexListFragment();
		Bundle args = new Bundle();
		// Read back by getIndexPosition, with 0 if missing.
		args.putInt("index-position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected String getListId() {
		// One id per index, for example 'index2' for position 2.
		return "index" + getIndexPosition();
	}

	@Override
	public void onLexiconLoaded() {
		// A fresh list on each load, which filterItems then clears and refills.
		mFilteredItems = new ArrayList<>();
		if (isLexiconLoaded()) {
			addListenerToEditText();
			Index index = getIndex();
			// If the index items are not sorted yet, sort them in the background,
			// then display the items.
			if (index != null && !index.isSorted()) {
				mProgress = null;
				// The items are shown from onPostExecute, on the main thread, once loading has
				// finished.
				new SortIndexTask().execute(index);
			} else {
				displayItems();
			}
		}
	}

	private void displayItems() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		buildAlphabetButtons();
		filterItems("");
	}

	@Override
	protected String getButtonStyleName() {
		return "ui.alphabet-button-" + getWritingSystem().getCode();
	}

	@Override
	protected String getItemTitleStyleName() {
		return "ui.list-item-title-" + getWritingSystem().getCode();
	}

	@Override
	protected String getItemSubtitleStyleName() {
		return "ui.list-item-subtitle-" + getLexicon().getMainWritingSystem().getCode();
	}

	@Override
	protected WritingSystem getWritingSystem() {
		return getIndex().getWritingSystem();
	}

	@Override
	protected WritingSystem getSubtitleWritingSystem() {
		return getLexicon().getMainWritingSystem();
	}

	@Override
	protected void filterItems(String startsWith) {
		// When the edit text exists its text is used, and startsWith is used only without one.
		String filter = (mEditText != null) ? mEditText.getText().toString() : startsWith;
		if (filter != null) {
			int textLength = filter.length();
			String lookupText = filter;
			Index index = getIndex();
			mFilteredItems.clear();
			// Re-read each time so mItems matches the index the rows are built from.
			mItems = index.getItems();
			if (textLength == 0) {
				initialiseListViewAdapter(mItems, "");
			} else {
				for (IndexItem item : mItems) {
					String itemName = item.getName();
					// Ignore characters are removed before comparing, and names shorter than the
					// filter are skipped; for example, filter 'ab' matches 'Abc' but not 'a'.
					itemName = index.getWritingSystem().removeIgnoreChars(itemName);
					if (textLength <= itemName.length()) {
						if (filter.equalsIgnoreCase((String) itemName.subSequence(0, textLength))) {
							mFilteredItems.add(item);
						}
					}
				}
				initialiseListViewAdapter(mFilteredItems, lookupText);
			}
			// If a list position is set, scroll to it once and then clear it.
			if (mListPosition >= 0) {
				mListView.setSelection(mListPosition);
				mListPosition = -1;
			}
		}
	}

	@SuppressLint("NewApi")
	private void initialiseListViewAdapter(List<IndexItem> items, String lookupText) {
		MainActivity activity = (MainActivity) getActivity();
		IndexListAdapter listAdapter = new IndexListAdapter(activity, getLexicon(),
			getIndex(), items, lookupText);
		setListAdapter(listAdapter);
		Typeface titleTypeface = FontManager.INSTANCE.loadFontTypeface(getActivity(), getLexicon(),
			getItemTitleStyleName());
		Typeface subtitleTypeface = FontManager.INSTANCE.loadFontTypeface(getActivity(), getLexicon(),
			getItemSubtitleStyleName());
		listAdapter.setTitleFont(titleTypeface);
		listAdapter.setSubtitleFont(subtitleTypeface);
		updateListItemColors();

		mListView.setFastScrollEnabled(false);
		mListView.setAdapter(listAdapter);
		mListView.setFastScrollEnabled(true);
		// Use setFastScrollAlwaysVisible so that we can default the scrollbar to the left if the
		// language is right to left.
		mListView.setFastScrollAlwaysVisible(true);
		// Right-to-left writing systems put the always-visible scrollbar on the left.
		boolean isRTL = getIndex().getWritingSystem().getTextDirection().isRTL();
		int scrollbarPosition = isRTL ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT;
		mListView.setVerticalScrollbarPosition(scrollbarPosition);

		// The click listener is set again with each new adapter.
		addListenerToListView();
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time if the host activity cannot receive selections.
			mCallback = (OnIndexSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement OnIndexSelectedListener");
		}
	}

	private void addListenerToListView() {
		if (mListView != null) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					hideKeyboard();
					Index index = mLexicon.getIndexToDisplay(getIndexPosition());
					if (index != null) {
						// Get the position within the index items, not the filtered ones.
						int itemIndex = position;
						// An empty filtered list means the full list is shown, so the row is
						// already the item position. Otherwise, for example, row 0 of filtered [C]
						// with mItems [A, B, C] becomes 2.
						if (!mFilteredItems.isEmpty()) {
							itemIndex = mItems.indexOf(mFilteredItems.get(position));
						}
						mCallback.onIndexSelected(index, itemIndex);
					}
				}
			});
		}
	}

	private Index getIndex() {
		// Null until the lexicon has been set.
		return (mLexicon != null) ? mLexicon.getIndexToDisplay(getIndexPosition()) : null;
	}

	public int getIndexPosition() {
		return getArguments().getInt("index-position", 0);
	}

	/**
	 * Runs loadIndex off the main thread, after pointing the data manager at this fragment's
	 * lexicon so it loads from the right one.
	 */
	private class SortIndexTask extends AsyncTask<Index, Void, Void> {

		@Override
		protected Void doInBackground(Index... index) {
			Index thisIndex = index[0];
			LexiconDataManager dataManager = getDataManager();
			dataManager.setLexicon(getLexicon());
			dataManager.loadIndex(thisIndex);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Skips the display if the fragment has been detached while the task ran.
			if (getActivity() != null) {
				displayItems();
			}
		}

	}
}

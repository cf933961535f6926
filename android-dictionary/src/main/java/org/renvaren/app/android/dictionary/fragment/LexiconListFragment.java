/*
 * A filterable list of the lexicon's main entries. newInstance hands the lexicon to the fragment
 * directly instead of through arguments. onLexiconLoaded builds the alphabet buttons, shows the
 * full list and then attaches the edit text listener. filterItems keeps entries whose first
 * lexical name text, with the main writing system's ignore characters removed, starts with the
 * typed text regardless of case. Titles use the main writing system and subtitles use the first
 * summary gloss writing system, or the main one if there is none. A tap becomes a main entry
 * index, which is sent to the host activity; the activity must implement OnEntrySelectedListener.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.dictionary.MainActivity;
import org.renvaren.app.android.dictionary.adapter.LexiconListAdapter;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class LexiconListFragment extends BaseListFragment {

	/**
	 * Non-empty only while a filter with matches is active, which tells the click listener whether
	 * a row needs mapping to an entry.
	 */
	private List<Entry> mFilteredEntries;
	private OnEntrySelectedListener mCallback;

	public interface OnEntrySelectedListener {
		void onEntrySelected(int entryIndex);
	}

	/**
	 * The lexicon is set on the instance rather than stored in the arguments bundle.
	 */
	public static LexiconListFragment newInstance(Lexicon lexicon) {
		LexiconListFragment fragment = new LexiconListFragment();
		fragment.setLexicon(lexicon);
		return fragment;
	}

	@Override
	protected String getListId() {
		return "lexicon";
	}

	@Override
	public void onLexiconLoaded() {
		if (isLexiconLoaded()) {
			// Created before filterItems, which clears and refills it.
			mFilteredEntries = new ArrayList<>();
			buildAlphabetButtons();
			filterItems("");
			addListenerToEditText();
		}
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
		return "ui.list-item-subtitle-" + getSubtitleWritingSystem().getCode();
	}

	@Override
	protected WritingSystem getWritingSystem() {
		return mLexicon.getMainWritingSystem();
	}

	@Override
	protected WritingSystem getSubtitleWritingSystem() {
		// Falls back to the main writing system when the lexicon has no summary gloss writing
		// system.
		WritingSystem ws = getLexicon().getFirstSummaryGlossWritingSystem();
		if (ws == null) {
			ws = getLexicon().getMainWritingSystem();
		}
		return ws;
	}

	@Override
	protected void filterItems(String startsWith) {
		// When the edit text exists its text is used, and startsWith is used only without one.
		String filter = (mEditText != null) ? mEditText.getText().toString() : startsWith;
		if (filter != null) {
			int textLength = filter.length();
			List<Entry> entries = getLexicon().getMainEntries();
			mFilteredEntries.clear();
			if (textLength == 0) {
				initialiseListViewAdapter(entries, "");
			} else {
				String text = filter;
				for (Entry entry : entries) {
					String entryName = entry.getLexicalName().getFirstText();
					entryName = getLexicon().getMainWritingSystem().removeIgnoreChars(entryName);
					if (textLength <= entryName.length()) {
						// Compares the leading characters regardless of case; for example, filter
						// 'ka' matches 'Kala' but not 'k' or 'Aka'.
						if (text.equalsIgnoreCase((String) entryName.subSequence(0, textLength))) {
							mFilteredEntries.add(entry);
						}
					}
				}
				initialiseListViewAdapter(mFilteredEntries, text);
			}
			// A pending position is applied once and then reset to -1, so later filters do not
			// jump back to it.
			if (mListPosition >= 0) {
				mListView.setSelection(mListPosition);
				mListPosition = -1;
			}
		}
	}

	@SuppressLint("NewApi")
	private void initialiseListViewAdapter(List<Entry> entries, String lookupText) {
		MainActivity activity = (MainActivity) getActivity();
		LexiconListAdapter listAdapter = new LexiconListAdapter(activity, getLexicon(),
			getLexicon().getMainWritingSystem(), getSubtitleWritingSystem(), entries, lookupText);
		setListAdapter(listAdapter);
		Typeface titleTypeface = getFontManager().loadFontTypeface(getActivity(), getLexicon(),
			getItemTitleStyleName());
		Typeface subtitleTypeface = getFontManager().loadFontTypeface(getActivity(), getLexicon(),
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
		// Right-to-left main writing systems put the always-visible scrollbar on the left.
		boolean isRTL = getLexicon().getMainWritingSystem().getTextDirection().isRTL();
		int scrollbarPosition = isRTL ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT;
		mListView.setVerticalScrollbarPosition(scrollbarPosition);

		// The click listener is set again with each new adapter.
		addListenerToListView();
		listAdapter.notifyDataSetChanged();
	}

	private void addListenerToListView() {
		if (mListView != null) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					hideKeyboard();
					final Activity activity = LexiconListFragment.this.getActivity();
					// Ignores taps that arrive after the fragment is detached.
					if (activity != null) {
						// With a filter active, the tapped entry's own main entry index is sent;
						// otherwise the row position itself is sent, so row 5 of the full list
						// reports 5.
						int entryIndex = (mFilteredEntries.size() > 0) ?
							mFilteredEntries.get(position).getMainEntryIndex() : position;
						mCallback.onEntrySelected(entryIndex);
					}
				}
			});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time if the host activity cannot receive selections.
			mCallback = (OnEntrySelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnEntrySelectedListener");
		}
	}

}

/*
 * Shows the entries of one item of one index in a web viewer, with the index id and item position
 * carried in the fragment arguments. onCreateView inflates the viewer layout, adds the web viewer
 * and then calls onLexiconLoaded at once, which leads to displayEntries. displayEntries resolves
 * the index and item from the arguments and has the data manager load that item's entries. It then
 * turns them into HTML with an EntryHtmlWriter and loads the page into the viewer. The web viewer
 * has to be added before onLexiconLoaded runs, since displayEntries draws into it.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.writer.EntryHtmlWriter;

public class IndexViewerFragment extends BaseViewerFragment {

	/**
	 * Both ints are read back by getIndexPos and getIndexItemPos, which fall back to 0 when a key
	 * is missing.
	 */
	public static IndexViewerFragment newInstance(int indexPos, int indexItemPos) {
		IndexViewerFragment fragment = new IndexViewerFragment();
		Bundle args = new Bundle();
		args.putInt("index-pos", indexPos);
		args.putInt("index-item-pos", indexItemPos);
		fragment.setArguments(args);
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout containing the viewer.
		View view = inflater.inflate(R.layout.viewer, container, false);
		setLayout(view);
		initLeftAndRightInsets(view);

		LinearLayout viewContainer = (LinearLayout) view.findViewById(R.id.viewerContainer);
		addWebViewer(viewContainer);
		// Draws the entries straight away, now that the web viewer exists in the container.
		onLexiconLoaded();
		return view;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLexiconLoaded() {
		updateDisplay();
	}

	private void updateDisplay() {
		displayEntries();
	}

	private void displayEntries() {
		IndexItem indexItem = getIndexItem();
		if (indexItem != null) {
			// Loads the item's entries before the writer turns them into HTML.
			getDataManager().loadEntriesForIndexItemIfNotAlready(getIndex(), indexItem);
			EntryHtmlWriter writer = getDataManager().getEntryHtmlWriter(mLexicon, getLanguage());
			String html = writer.getHtmlForIndexItem(indexItem);
			getViewer().loadHtml(html);
		}
	}

	public Index getIndex() {
		int indexPos = getIndexPos();
		return getLexicon().getIndexById(indexPos);
	}

	private IndexItem getIndexItem() {
		IndexItem result = null;
		Index index = getIndex();
		int indexItemPos = getIndexItemPos();
		// A null index or a position at or past the end yields null, and displayEntries then draws
		// nothing; for example, with 10 items, position 10 gives null.
		if (index != null && indexItemPos < index.size()) {
			result = index.get(indexItemPos);
		}
		return result;
	}

	private int getIndexPos() {
		return getArguments().getInt("index-pos", 0);
	}

	private int getIndexItemPos() {
		return getArguments().getInt("index-item-pos", 0);
	}

}

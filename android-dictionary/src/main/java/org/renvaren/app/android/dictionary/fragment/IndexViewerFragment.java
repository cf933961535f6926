/*
 * Shows, in a web viewer, the entries linked to one item of one index, both chosen by numbers
 * stored in the fragment's arguments. onCreateView builds the view and renders straight away.
 * Rendering loads the item's entries through the data manager if they are not loaded yet, then
 * turns them into HTML with the entry writer.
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
     * Keeping both numbers in the arguments bundle lets them survive when the system recreates the
     * fragment.
     */
    public static IndexViewerFragment newInstance(int indexPos, int indexItemPos) {
        IndexViewerFragment fragment = new IndexViewerFragment();
        Bundle args = new Bundle();
        args.putInt("index-pos", indexPos);
        args.putInt("index-item-pos", indexItemPos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.viewer, container, false);
        setLayout(layout);
        initLeftAndRightInsets(layout);
        LinearLayout viewContainer = (LinearLayout)layout.findViewById(R.id.viewerContainer);
        addWebViewer(viewContainer);
        // Runs after the web viewer is added, since rendering loads HTML into it.
        onLexiconLoaded();
        return layout;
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
        // When no item is found, nothing is loaded and the viewer is left as it was.
        if (indexItem != null) {
            getDataManager().loadEntriesForIndexItemIfNotAlready(getIndex(), indexItem);
            EntryHtmlWriter writer = getDataManager().getEntryHtmlWriter(mLexicon, getLanguage());
            String html = writer.getHtmlForIndexItem(indexItem);
            getViewer().loadHtml(html);
        }
    }

    public Index getIndex() {
        // The argument is the index id: the position among all lexicon indexes, or the semantic
        // domain index's id.
        return getLexicon().getIndexById(getIndexPos());
    }

    private IndexItem getIndexItem() {
        int indexItemPos = getIndexItemPos();
        return getIndex().get(indexItemPos);
    }

    /**
     * A missing key reads as 0, and getIndexItemPos below does the same.
     */
    private int getIndexPos() {
        return getArguments().getInt("index-pos", 0);
    }

    private int getIndexItemPos() {
        return getArguments().getInt("index-item-pos", 0);
    }
}

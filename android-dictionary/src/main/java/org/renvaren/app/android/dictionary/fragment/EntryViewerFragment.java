/*
 * Shows one dictionary entry in the web viewer. newInstance stores the entry index in the
 * arguments, and onCreateView reads it, inflates the viewer layout, registers it with the base
 * class, adds the web viewer and renders. Rendering resolves the entry lazily once the lexicon is
 * loaded, loads its data and passes the writer's HTML to the viewer.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.writer.EntryHtmlWriter;

public class EntryViewerFragment extends BaseViewerFragment {
    /**
     * Stays -1 until onCreateView; missing arguments give 0.
     */
    private int mEntryIndex = -1;
    private Entry mEntry;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static EntryViewerFragment newInstance(int position) {
        final EntryViewerFragment fragment = new EntryViewerFragment();
        Bundle args = new Bundle();
        args.putInt("entry-index", position);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        mEntryIndex = (arguments != null) ? arguments.getInt("entry-index", 0) : 0;

        View layout = inflater.inflate(R.layout.viewer, container, false);
        // setLayout must come before addWebViewer, because viewer setup colours this layout.
        setLayout(layout);
        initLeftAndRightInsets(layout);

        LinearLayout viewContainer = layout.findViewById(R.id.viewerContainer);
        addWebViewer(viewContainer);

        // If the lexicon is not loaded yet, getEntry returns null and nothing is shown until
        // onLexiconLoaded runs again.
        onLexiconLoaded();

        return layout;
    }
    @Override
    public void onLexiconLoaded() {
        updateDisplay();
    }

    public void updateDisplay() {
        displayEntry();
    }

    private void displayEntry() {
        Entry entry = getEntry();
        if (entry != null) {
            getDataManager().loadEntryIfNotAlready(entry);
            EntryHtmlWriter writer = getDataManager().getEntryHtmlWriter(getLexicon(), getLanguage());
            String html = writer.getHtmlForEntry(entry);
            if (hasViewer()) {
                getViewer().loadHtml(html);
            }
        }
    }

    /**
     * Looks up by main-entry index, trying again on each call while the entry is null, then caches
     * the result.
     */
    private Entry getEntry() {
        if ((mEntry == null) && isLexiconLoaded())
            mEntry = getLexicon().getEntryByMainEntryIndex(getEntryIndex());
        return mEntry;
    }

    public int getEntryIndex() {
        return mEntryIndex;
    }
}

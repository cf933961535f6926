/*
 * Shows an HTML information page for one book collection, identified by an id passed in the
 * fragment arguments. displayContent resolves the collection, asks the layout display writer for
 * its HTML and loads that into the viewer.
 */
package org.renvaren.app.android.scripture.layout;

import android.os.Bundle;

import org.renvaren.app.android.scripture.fragment.BaseViewerFragment;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;

public class LayoutInfoFragment extends BaseViewerFragment {
	private BookCollection mBookCollection;

	private static final String ARG_BOOK_COLLECTION_ID = "bookCollectionId";

	public static LayoutInfoFragment newInstance(String bookCollectionId) {
		LayoutInfoFragment fragment = new LayoutInfoFragment();
		Bundle args = new Bundle();
		args.putString(ARG_BOOK_COLLECTION_ID, bookCollectionId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getPageMode() {
		return 52;
	}

	@Override
	protected void displayContent() {
		mBookCollection = getBookCollection();
		LayoutDisplayWriter writer = getReaderDataManager().getLayoutDisplayWriter();
		String html = writer.getHtmlForInfoPage(mBookCollection);
		getViewer().loadHtml(html);
	}

	private BookCollection getBookCollection() {
		// Reuses a collection already resolved; otherwise looks it up in the library by the
		// argument id, and returns null when there are no arguments.
		BookCollection bc = mBookCollection;
		if (bc == null) {
			if (getArguments() != null) {
				String bcId = getArguments().getString(ARG_BOOK_COLLECTION_ID);
				bc = getLibrary().getBookCollection(bcId);
			}
		}
		return bc;
	}
}

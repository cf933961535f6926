/*
 * Backs a web-view page where the user picks up to three book collections for one layout mode,
 * then writes those picks back into that mode's layout config. The slots are first filled from the
 * saved layout items. A link press in the page asks the host activity, through OnLayoutListener,
 * to open a selector for one slot, and the result comes back through onBookCollectionSelected.
 * After any slot changes, the library may adjust the other slots before the page is rendered
 * again. Subclasses supply the layout mode and the HTML, and the host activity must implement
 * OnLayoutListener.
 */
package org.renvaren.app.android.scripture.layout;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.scripture.fragment.BaseViewerFragment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.config.LayoutItems;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

@SuppressWarnings({"CheckStyle"})
public abstract class LayoutConfigFragment extends BaseViewerFragment {
	//region Declarations
	protected BookCollection mSelectedBookCollection1;
	// Slots 1 to 3 match layout item indexes 0, 1 and 2 in every switch below; a null slot means
	// nothing is chosen, and save and the change count skip it.
	protected BookCollection mSelectedBookCollection2;
	protected BookCollection mSelectedBookCollection3;
	// Set in onAttach only when the context is an Activity; otherwise it stays null.
	private LayoutFragment.OnLayoutListener mListener;
	//endregion

	//region Configuration
	protected abstract LayoutMode getLayoutMode();
	protected LayoutConfig getLayoutConfig() {
		// Looked up again from the library config on every call, using the subclass's mode.
		return getLibrary().getConfig().getLayoutsConfig().getLayoutConfig(getLayoutMode());
	}
	//endregion

	//region Show Content
	protected void displayContent() {
		WebViewer viewer = getViewer();
		viewer.enableJavaScript();
		viewer.disableLongClickTextSelection();
		// Fills the slots from the saved config before the writer and HTML are built, so the first
		// render shows the stored choices.
		initSelectedBookCollections();
		LayoutDisplayWriter writer = createWriter();
		String html = getHtml(writer);
		getViewer().loadHtml(html);
	}

	protected abstract String getHtml(LayoutDisplayWriter writer);

	private LayoutDisplayWriter createWriter() {
		// The callback lets the writer ask whether a named file exists in the app's assets.
		LayoutDisplayWriter writer = getReaderDataManager().getLayoutDisplayWriter();
		LayoutDisplayWriter.LayoutDisplayCallback callback = new LayoutDisplayWriter.LayoutDisplayCallback() {
			@Override
			public boolean fileExists(String filename) {
				return getAppApplication().isFileInAssets(filename);
			}
		};
		writer.setCallback(callback);
		return writer;
	}
	//endregion

	//region Handle Events
	protected void handleLinkPressed(String url) {
		String linkText = StringUtils.removePathFromUrl(url);
		// Links of the form I-n pick slot n, so a path ending in I-2 gives index 2, which is slot
		// 3.
		if (linkText.startsWith("I-")) {
			String id = linkText.substring(2);
			int index = StringUtils.getIntFromString(id);
			// Any index outside 0 to 2 gives a null collection, which is passed on to the selector
			// as is.
			BookCollection selectedBookCollection = getSelectedBookCollection(index);
			getListener().showLayoutBookCollectionSelector(getLayoutMode(), index, selectedBookCollection);
		}
	}

	private BookCollection getSelectedBookCollection(int index) {
		BookCollection bc = null;
		switch (index) {
			case 0:
				bc = mSelectedBookCollection1;
				break;
			case 1:
				bc = mSelectedBookCollection2;
				break;
			case 2:
				bc = mSelectedBookCollection3;
				break;
		}
		return bc;
	}

	// Indexes 0 and 1 set slots 1 and 2; every other index goes to slot 3. The other slots are
	// then adjusted, the page is rendered again and the listener is told.
	public void onBookCollectionSelected(int layoutItemIndex, BookCollection bc) {
		if (layoutItemIndex == 0) {
			mSelectedBookCollection1 = bc;
			updateOtherSelectors(0);
		} else if (layoutItemIndex == 1) {
			mSelectedBookCollection2 = bc;
			updateOtherSelectors(1);
		} else {
			mSelectedBookCollection3 = bc;
			updateOtherSelectors(2);
		}
		displayContent();
		getListener().onLayoutChangesUpdated();
	}
	//endregion

	//region Updates
	protected void initSelectedBookCollections() {
		LayoutItems layoutItems = getLayoutConfig().getItems();
		// Loads only while slot 1 is still empty, so once the user has chosen, saved config no
		// longer overwrites the slots. For example, two saved items fill slots 1 and 2 and leave
		// slot 3 unchanged.
		if (mSelectedBookCollection1 == null) {
			if (!layoutItems.isEmpty()) {
				LayoutItem layoutItem = layoutItems.get(0);
				mSelectedBookCollection1 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
			}
			if (layoutItems.size() > 1) {
				LayoutItem layoutItem = layoutItems.get(1);
				mSelectedBookCollection2 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
			}
			if (layoutItems.size() > 2) {
				LayoutItem layoutItem = layoutItems.get(2);
				mSelectedBookCollection3 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
			}
		}
	}

	public void onBookCollectionsChanged() {
		refreshSelectedBookCollections();
		// The slots are refreshed even without a viewer; only the re-render needs one.
		if (hasViewer()) {
			displayContent();
		}
	}

	protected void refreshSelectedBookCollections() {
		mSelectedBookCollection1 = getUpdatedBookCollection(mSelectedBookCollection1);
		mSelectedBookCollection2 = getUpdatedBookCollection(mSelectedBookCollection2);
		mSelectedBookCollection3 = getUpdatedBookCollection(mSelectedBookCollection3);
	}

	// Swaps in the library's current object for the same id; a null slot or one without an id is
	// kept as it is.
	private BookCollection getUpdatedBookCollection(BookCollection bc) {
		BookCollection result = bc;
		if ((bc != null) && (bc.hasId())) {
			result = getLibrary().getBookCollection(bc.getId());
		}
		return result;
	}

	public void selectAddedBookCollection(BookCollection bc) {
		if (bc != null) {
			// The base class always targets slot 1, and subclasses can override this to pick
			// another slot.
			int layoutItemIndex = getLayoutItemIndexForAddedBookCollection();
			if (layoutItemIndex == 0) {
				mSelectedBookCollection1 = bc;
			} else if (layoutItemIndex == 1) {
				mSelectedBookCollection2 = bc;
			} else {
				mSelectedBookCollection3 = bc;
			}
			updateOtherSelectors(layoutItemIndex);
			displayContent();
		}
	}

	protected int getLayoutItemIndexForAddedBookCollection() {
		return 0;
	}
	protected void updateOtherSelectors(int collectionChanged) {
		BookCollection[] bookCollections = new BookCollection[3];
		bookCollections[0] = mSelectedBookCollection1;
		bookCollections[1] = mSelectedBookCollection2;
		bookCollections[2] = mSelectedBookCollection3;
		// The library gets a copy of all three slots and the index the user changed; when it
		// reports true, only the other slots are copied back, and only non-null entries, so the
		// user's pick is never replaced and no slot is cleared.
		if (getLibrary().updateOtherBookCollectionsForLayout(bookCollections, collectionChanged)) {
			if ((collectionChanged != 0) && (bookCollections[0] != null)) {
				mSelectedBookCollection1 = bookCollections[0];
			}
			if ((collectionChanged != 1) && (bookCollections[1] != null)) {
				mSelectedBookCollection2 = bookCollections[1];
			}
			if ((collectionChanged != 2) && (bookCollections[2] != null)) {
				mSelectedBookCollection3 = bookCollections[2];
			}
		}
	}
	//endregion

	//region Handle Interaction
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				mListener = (LayoutFragment.OnLayoutListener) activity;
			} catch (ClassCastException e) {
				// Rethrown with a message naming the activity, so a host that forgets the
				// interface fails here at attach time.
				throw new ClassCastException(activity + " must implement OnLayoutListener");
			}
		}
	}

	protected LayoutFragment.OnLayoutListener getListener() {
		return mListener;
	}
	//endregion

	public void save() {
		LayoutConfig lc = getLayoutConfig();
		// Rebuilds the item list in slot order and skips null slots: slots A, null, C are saved as
		// [A, C].
		lc.getItems().clear();
		if (mSelectedBookCollection1 != null) {
			lc.getItems().add(mSelectedBookCollection1.getId());
		}
		if (mSelectedBookCollection2 != null) {
			lc.getItems().add(mSelectedBookCollection2.getId());
		}
		if (mSelectedBookCollection3 != null) {
			lc.getItems().add(mSelectedBookCollection3.getId());
		}
	}

	public boolean hasSelectedBookCollectionChanges() {
		// Fills the slots first, so a page that was never shown compares the saved config with
		// itself and reports no change.
		initSelectedBookCollections();
		LayoutItems items = getLayoutConfig().getItems();
		int selectedCount = getSelectedBookCollectionCount();
		// A different count already means a change; only equal counts are compared id by id in
		// slot order.
		boolean result = items.size() != selectedCount;
		if (!result) {
			for (int i = 0; i < selectedCount; i++) {
				LayoutItem item = items.get(i);
				String selectedId = getSelectedBookCollectionId(i);
				if (!item.getBookCollectionId().equals(selectedId)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private int getSelectedBookCollectionCount() {
		int count = 0;
		if (mSelectedBookCollection1 != null) {
			count++;
		}
		if (mSelectedBookCollection2 != null) {
			count++;
		}
		if (mSelectedBookCollection3 != null) {
			count++;
		}
		return count;
	}

	private String getSelectedBookCollectionId(int index) {
		BookCollection bookCollection;
		if (index == 0) {
			bookCollection = mSelectedBookCollection1;
		} else if (index == 1) {
			bookCollection = mSelectedBookCollection2;
		} else {
			bookCollection = mSelectedBookCollection3;
		}
		// A null slot yields an empty id instead of null, so the equals check above reports a
		// mismatch.
		return bookCollection != null ? bookCollection.getId() : "";
	}
}

/*
 * Shows an HTML page for one layout mode, in which the user picks up to three book collections,
 * one for each slot. displayContent fills any empty slots from the layout config, then has the
 * subclass write the page with a LayoutDisplayWriter and loads it into the web viewer. Tapping an
 * "I-<n>" link asks the host's OnLayoutListener to show a collection selector for slot n. The
 * choice comes back through onBookCollectionSelected, which stores it, lets the library adjust the
 * other slots, and redraws the page. save writes the chosen collection ids back into the layout
 * config, and the host activity must implement OnLayoutListener.
 */
package org.renvaren.app.android.scripture.layout;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.scripture.fragment.BaseViewerFragment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.config.LayoutItems;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public abstract class LayoutConfigFragment extends BaseViewerFragment
{
	/**
	 * Slots 0, 1 and 2 in the order the layout lists them; null means no collection has been
	 * chosen for that slot.
	 */
	protected BookCollection mSelectedBookCollection1;
	protected BookCollection mSelectedBookCollection2;
	protected BookCollection mSelectedBookCollection3;
	private LayoutFragment.OnLayoutListener mListener;

	protected LayoutConfig getLayoutConfig()
	{
		return getLibrary().getConfig().getLayoutsConfig().getLayoutConfig(getLayoutMode());
	}

	protected abstract LayoutMode getLayoutMode();

	protected abstract String getHtml(LayoutDisplayWriter writer);

	@Override
	protected void displayContent()
	{
		WebViewer viewer = getViewer();
		viewer.enableJavaScript();
		viewer.disableLongClickTextSelection();

		// Slots must be filled before the writer runs, since getHtml builds the page from them.
		initSelectedBookCollections();
		LayoutDisplayWriter writer = createWriter();
		String html = getHtml(writer);
		getViewer().loadHtml(html);
	}

	private LayoutDisplayWriter createWriter()
	{
		LayoutDisplayWriter writer = new LayoutDisplayWriter(getLibrary(), ExportType.APP);
		LayoutDisplayWriter.LayoutDisplayCallback callback = new LayoutDisplayWriter.LayoutDisplayCallback()
		{
			public boolean fileExists(String filename)
			{
				// The writer asks whether a file exists, and the answer comes from the app's
				// assets.
				return getAppApplication().isFileInAssets(filename);
			}
		};

		writer.setCallback(callback);
		return writer;
	}

	@Override
	protected void handleLinkPressed(String url)
	{
		String linkText = StringUtils.removePathFromUrl(url);
		// For example, a link that reduces to "I-1" gives id "1" and index 1, which opens the
		// selector for the second slot; an index outside 0 to 2 passes a null collection.
		if (linkText.startsWith("I-"))
		{
			String id = linkText.substring(2);
			int index = StringUtils.getIntFromString(id);
			BookCollection selectedBookCollection = getSelectedBookCollection(index);
			getListener().showLayoutBookCollectionSelector(getLayoutMode(), index, selectedBookCollection);
		}
	}

	private BookCollection getSelectedBookCollection(int index)
	{
		BookCollection bc = null;
		switch (index)
		{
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

	@Override
	public void onBookCollectionSelected(int layoutItemIndex, BookCollection bc)
	{
		// Any index other than 0 or 1 goes to the third slot.
		if (layoutItemIndex == 0)
		{
			mSelectedBookCollection1 = bc;
			updateOtherSelectors(0);
		}
		else if (layoutItemIndex == 1)
		{
			mSelectedBookCollection2 = bc;
			updateOtherSelectors(1);
		}
		else
		{
			mSelectedBookCollection3 = bc;
			updateOtherSelectors(2);
		}

		// Redraws the page so that it shows the new choice and any slots the library changed.
		displayContent();
	}

	protected void initSelectedBookCollections()
	{
		LayoutItems layoutItems = getLayoutConfig().getItems();
		LayoutItem layoutItem;

		// Runs only while the first slot is empty, so earlier choices are not overwritten each
		// time the page is redrawn; config items past the third are ignored.
		if (mSelectedBookCollection1 == null)
		{
			if (layoutItems.size() > 0)
			{
				layoutItem = layoutItems.get(0);
				mSelectedBookCollection1 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
			}
			if (layoutItems.size() > 1)
			{
				layoutItem = layoutItems.get(1);
				mSelectedBookCollection2 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
			}
			if (layoutItems.size() > 2)
			{
				layoutItem = layoutItems.get(2);
				mSelectedBookCollection3 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
			}
		}
	}

	protected void updateOtherSelectors(int collectionChanged)
	{
		// The array lets the library change the slots in place, and its boolean result says
		// whether to apply those changes.
		BookCollection[] bookCollections = new BookCollection[3];
		bookCollections[0] = mSelectedBookCollection1;
		bookCollections[1] = mSelectedBookCollection2;
		bookCollections[2] = mSelectedBookCollection3;

		if (getLibrary().updateOtherBookCollectionsForLayout(bookCollections, collectionChanged))
		{
			// The slot the user just changed keeps its value, and a null from the library never
			// clears a slot; for example, with collectionChanged 1, only slots 0 and 2 may take
			// new values.
			if (collectionChanged != 0 && bookCollections[0] != null)
			{
				mSelectedBookCollection1 = bookCollections[0];
			}
			if (collectionChanged != 1 && bookCollections[1] != null)
			{
				mSelectedBookCollection2 = bookCollections[1];
			}
			if (collectionChanged != 2 && bookCollections[2] != null)
			{
				mSelectedBookCollection3 = bookCollections[2];
			}
		}
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		if (context instanceof Activity)
		{
			Activity activity = (Activity)context;

			try
			{
				mListener = (LayoutFragment.OnLayoutListener) activity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(activity.toString()
						+ " must implement OnLayoutListener");
			}
		}
	}

	protected LayoutFragment.OnLayoutListener getListener()
	{
		return mListener;
	}

	public void save()
	{
		LayoutConfig lc = getLayoutConfig();
		// Clears the list and adds back the ids in slot order, skipping empty slots, so later ids
		// move up; with only slots 1 and 3 set, the list becomes [id1, id3].
		lc.getItems().clear();
		if (mSelectedBookCollection1 != null)
		{
			lc.getItems().add(mSelectedBookCollection1.getId());
		}
		if (mSelectedBookCollection2 != null)
		{
			lc.getItems().add(mSelectedBookCollection2.getId());
		}
		if (mSelectedBookCollection3 != null)
		{
			lc.getItems().add(mSelectedBookCollection3.getId());
		}
	}
}

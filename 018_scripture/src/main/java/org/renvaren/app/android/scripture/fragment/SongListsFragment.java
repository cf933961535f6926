/*
 * Shows one book's song lists as swipeable pages under a scrollable tab strip. newInstance stores
 * the book id in the arguments, and onCreateView reads it back, loads that book from the current
 * book collection, and gives the library and book to the pager adapter, whose pages the tabs then
 * mirror. Tab colours come from the style config, and updateColorTheme applies them again and
 * tells each page fragment to refresh. The host activity must implement OnPageLoadedListener;
 * onAttach keeps it and onCreateView calls it once the view is built.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.SongListsPagerAdaptor;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class SongListsFragment extends BaseFragment
{
	private ViewPager mPager;
	private SongListsPagerAdaptor mAdaptor;
	private ChapterFragment.OnPageLoadedListener mPageLoadedCallback = null;

	public static SongListsFragment newInstance(String bookId)
	{
		SongListsFragment f = new SongListsFragment();
		Bundle args = new Bundle();
		args.putString("book-id", bookId);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_song_list, container, false);

		mPager = view.findViewById(R.id.pager);

		// Relies on the arguments set by newInstance; a fragment created any other way has no
		// "book-id" to read.
		String bookId = getArguments().getString("book-id");
		// May be null when there is no current collection or no book with this id, and that null
		// is still handed to the adapter.
		Book book = loadBook(bookId);

		TabLayout tabs = getTabs(view);

		initTabs(tabs);
		mAdaptor = new SongListsPagerAdaptor(getChildFragmentManager());
		mAdaptor.setLibrary(getLibrary());
		mAdaptor.setBook(book);
		mPager.setAdapter(mAdaptor);
		// Runs after setAdapter so that the tab strip is built from the adapter's pages.
		tabs.setupWithViewPager(mPager);

		// The listener is normally set by onAttach, which runs before the view is created.
		if (mPageLoadedCallback != null)
			mPageLoadedCallback.onPageLoaded();

		return view;
	}

	@Override
	public int getPageMode()
	{
		return 53;
	}

	private Book loadBook(String bookId)
	{
		Book book = null;
		BookCollection bc = getLibrary().getCurrentBookCollection();
		if (bc != null)
		{
			book = bc.getBook(bookId);

			if (book != null)
			{
				// make sure the book is loaded
				if (!book.isLoaded())
				{
					// Only unloaded books go through the data manager, so showing the same book
					// again does not reload it.
					getDataManager().loadBook(bc, book);
				}
			}
		}

		return book;
	}

	private TabLayout getTabs()
	{
		return getTabs(getView());
	}

	/**
	 * A null view yields null tabs, which initTabs and updateTabsColor both skip.
	 */
	private TabLayout getTabs(View view)
	{
		return view != null ? view.findViewById(R.id.tabs): null;
	}

	private void initTabs(TabLayout tabs)
	{
		if (tabs != null)
		{
			tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

			updateTabsColor(tabs);
		}
	}

	private void updateTabsColor(TabLayout tabs)
	{
		if (tabs != null)
		{
			String colorDef = getConfig().getStylePropertyColorValue("ui.selector.tabs",
					"background-color");
			// Color.BLACK is the default passed in for the tab background and Color.WHITE for the
			// selected text below.
			int color = GraphicsUtils.parseColor(colorDef, Color.BLACK);
			tabs.setBackgroundColor(color);

			colorDef = getConfig().getStylePropertyColorValue("ui.selector.tabs",
					"color");
			color = GraphicsUtils.parseColor(colorDef, Color.WHITE);

			// Unselected tab titles are always light grey; the selected title and the indicator
			// share the configured colour.
			tabs.setTabTextColors(Color.LTGRAY, color);
			tabs.setSelectedTabIndicatorColor(color);
		}
	}

	public void updateColorTheme()
	{
		// Unlike the tab colours, this has no default, so the configured viewer colour must be a
		// string Color.parseColor accepts.
		int bgColor = Color.parseColor(getConfig().getViewerBackgroundColor());

		View view = getView();
		if (view != null)
		{
			view.setBackgroundColor(bgColor);
		}

		if (mPager != null)
		{
			mPager.setBackgroundColor(bgColor);
		}

		updateTabsColor(getTabs());

		if (mAdaptor != null && mPager != null)
		{
			for (int i = 0; i < mAdaptor.getCount(); i++)
			{
				// Each position's page comes from the adapter and is cast to SongListFragment, so
				// every page the adapter makes must be of that type.
				Object item = mAdaptor.instantiateItem(mPager, i);
				if (item != null)
				{
					SongListFragment fragment = (SongListFragment) item;

					fragment.updateColorTheme();
				}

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
				mPageLoadedCallback = (ChapterFragment.OnPageLoadedListener) activity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(activity.toString()
						+ " must implement OnPageLoadedListener");
			}

		}
	}
}

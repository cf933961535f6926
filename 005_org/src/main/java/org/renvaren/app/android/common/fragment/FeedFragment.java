/*
 * Shows one feed in the shared viewer. A feed id passed through the fragment arguments is looked
 * up in the app definition and gets a bottom navigation toolbar. The feed is then read through a
 * callback whose success handler renders it to HTML and loads it into the viewer. Attaching needs
 * the host activity to be the bottom navigation listener.
 */
package org.renvaren.app.android.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.feed.FeedManager;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedDisplayWriter;
import org.renvaren.app.lib.common.feed.FeedListener;

public class FeedFragment extends CommonViewerFragment
{
	private Feed mFeed;

	public FeedFragment()
	{}

	/**
	 * Stores the id under the "id" key that displayFeed reads back.
	 */
	public static FeedFragment newInstance(String feedId)
	{
		FeedFragment f = new FeedFragment();

		Bundle args = new Bundle();
		args.putString("id", feedId);
		f.setArguments(args);

		return f;
	}

	@Override
	public int getPageMode()
	{
		return 9;
	}

	@Override
	protected void displayContent()
	{
		displayFeed();
	}

	private void displayFeed()
	{
		Bundle args = getArguments();
		// Without arguments mFeed keeps its earlier value; the block below runs only when a feed
		// was found.
		if (args != null)
		{
			String feedId = args.getString("id");

			mFeed = getAppDefinition().getFeeds().getFromId(feedId);
		}

		if (mFeed != null)
		{
			addBottomNavigationToolbar(NavigationMenuItemType.FEED, mFeed.getId());

			FeedManager feedManager = new FeedManager();
			FeedListener callback = new FeedListener()
			{
				@Override
				public void onSuccess(Feed feed)
				{
					FeedDisplayWriter writer = new FeedDisplayWriter(getAppDefinition());
					String html = writer.getHtmlForFeed(feed);

					getViewer().loadHtml(html);
				}

				public void onError(String error)
				{}

				@Override
				public void onFailure(String message)
				{}

				@Override
				public void log(String message)
				{}
			};

			feedManager.readFeed(mFeed, callback);
		}
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;

			// Contexts that are not activities leave the listener unset; a non-implementing
			// activity fails with its name in the message.
			try
			{
				mBottomNavigationListener = (OnBottomNavigationMenuListener) activity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(activity + " must implement OnBottomNavigationMenuListener");
			}
		}
	}

	@Override
	protected void handleLinkPressed(String url)
	{
		showWebPageOrComposeEmail(url);
	}

}

/*
 * Shows the game menu as a web page from WordGamesWriter and passes a chosen game to the activity
 * through OnWordGameListener. Links whose action names no game go to the base viewer's link
 * handling. The menu is redrawn when the color theme changes.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.writer.WordGamesWriter;

/**
 * Lists the vocabulary games drawn from the lexicon's dictionary entries.  Selecting a game
 * notifies the listener.
 */
public class WordGamesFragment extends BaseViewerFragment
{
	/**
	 * The activity must implement this interface.
	 */
	public interface OnWordGameListener
	{
		/**
		 * Called when the user selects the named game.
		 */
		void onWordGameSelected(String game);

		/**
		 * Called when a game is closed.
		 */
		void onWordGameClosed();
	}

	private OnWordGameListener mWordGameListener;

	public static WordGamesFragment newInstance()
	{
		return new WordGamesFragment();
	}

	public int getPageMode()
	{
		return 121;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		// Throws at attach time if the context lacks the listener, so handleLinkPressed can call
		// it without checking.
		if (context instanceof OnWordGameListener)
			mWordGameListener = (OnWordGameListener)context;
		else
			throw new ClassCastException(context + " must implement OnWordGameListener");
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.viewer, container, false);

		setLayout(result);
		initLeftAndRightInsets(result);

		LinearLayout viewContainer = result.findViewById(R.id.viewerContainer);
		addWebViewer(viewContainer);

		// The menu is drawn as soon as the viewer is added; displayMenu does nothing if there is
		// no viewer.
		displayMenu();

		return result;
	}

	private void displayMenu()
	{
		if (hasViewer())
		{
			WordGamesWriter writer = getDataManager().getWordGamesWriter();
			getViewer().loadHtml(writer.getHtmlForMenu());
		}
	}

	@Override
	protected void handleLinkPressed(String url)
	{
		// A blank game name means the link is not a game choice.
		String game = WordGamesWriter.getGameFromAction(StringUtils.removePathFromUrl(url));
		if (StringUtils.isNotBlank(game))
			mWordGameListener.onWordGameSelected(game);
		else
			super.handleLinkPressed(url);
	}

	/**
	 * Only the navigation bar is counted for the bottom inset.
	 */
	protected int getBottomInset(View view, WindowInsetsCompat insets)
	{
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
		return bars.bottom;
	}

	@Override protected boolean isPinchZoomEnabled() { return false; }

	@Override
	public void updateColorTheme()
	{
		super.updateColorTheme();
		// The menu HTML is regenerated so the page uses the new theme colors.
		displayMenu();
	}
}

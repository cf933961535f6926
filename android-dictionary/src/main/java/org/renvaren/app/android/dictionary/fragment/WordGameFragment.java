/*
 * Builds a game session from a random sample of lexicon entries on a background thread, then
 * renders it in the web viewer through WordGamesWriter. The items, the chosen gloss code, the list
 * of available gloss codes and the page's reported game state are kept in fields and saved in the
 * instance state, so a recreated view redraws the same session. mLoadGeneration is raised on each
 * load and when the view is destroyed, so results from an outdated load are dropped. Choosing a
 * different gloss language saves it as a preference and starts a new load. Page links either
 * report game state or close the game.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.renvaren.app.android.dictionary.LexiconDataManager;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.flashcard.FlashcardDeck;
import org.renvaren.app.lib.dictionary.flashcard.FlashcardGlosses;
import org.renvaren.app.lib.dictionary.flashcard.WordGameItem;
import org.renvaren.app.lib.dictionary.flashcard.WordGames;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.writer.WordGamesWriter;

/**
 * Displays one of the vocabulary games: quiz, pairs, letters, word search, or spelling.
 * The session is generated from the lexicon's dictionary entries and rendered as an
 * interactive page in the web view.
 */
public class WordGameFragment extends BaseViewerFragment implements FlashcardLanguagesDialogFragment.OnGlossLanguagesChosenListener
{
	/**
	 * An unknown or missing value leaves mGame at "quiz".
	 */
	private static final String ARG_GAME = "game";

	// Saved-state keys; the generated items survive configuration changes.
	private static final String STATE_ITEMS = "word-game-items";
	private static final String STATE_GLOSS_CODE = "word-game-gloss-code";
	private static final String STATE_LANGUAGE_CODES = "word-game-language-codes";
	/**
	 * An opaque string reported by the page through games-state links and handed back to the
	 * writer on redraw.
	 */
	private static final String STATE_GAME = "word-game-state";

	/**
	 * Preference holding the user's chosen gloss language; loadGame reads it before each load.
	 */
	private static final String PREF_GLOSS_LANGUAGE = "word-games-gloss-language";

	private static final String TAG_LANGUAGE_DIALOG = "word-game-language";

	private String mGame = "quiz";
	private List<WordGameItem> mItems;
	private String mGlossCode = "";
	private String mGameState = "";
	/**
	 * Codes of every gloss writing system found in the sample; more than one enables the language
	 * chooser.
	 */
	private ArrayList<String> mLanguageCodes = new ArrayList<>();

	/**
	 * Each loadGame increments this value and captures it; a result is applied only if the value
	 * has not changed, so a newer load or onDestroyView makes older results stale.
	 */
	private int mLoadGeneration = 0;
	/**
	 * Results are posted to the main looper, so fields and views are only changed on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private WordGamesFragment.OnWordGameListener mWordGameListener;

	public static WordGameFragment newInstance(String game)
	{
		WordGameFragment fragment = new WordGameFragment();
		Bundle args = new Bundle();
		args.putString(ARG_GAME, game);
		fragment.setArguments(args);
		return fragment;
	}

	public int getPageMode()
	{
		return 122;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		// Fails fast at attach time so later calls through mWordGameListener need no check.
		if (context instanceof WordGamesFragment.OnWordGameListener)
			mWordGameListener = (WordGamesFragment.OnWordGameListener)context;
		else
			throw new ClassCastException(context + " must implement OnWordGameListener");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null && WordGames.isGame(args.getString(ARG_GAME)))
			mGame = args.getString(ARG_GAME);

		// onSaveInstanceState writes these keys only when items exist, so the presence of
		// STATE_ITEMS means the others were written too.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ITEMS))
		{
			List<String> lines = savedInstanceState.getStringArrayList(STATE_ITEMS);
			mItems = (lines != null) ? WordGames.fromLines(lines) : null;
			mGlossCode = savedInstanceState.getString(STATE_GLOSS_CODE, "");
			mGameState = savedInstanceState.getString(STATE_GAME, "");
			ArrayList<String> codes = savedInstanceState.getStringArrayList(STATE_LANGUAGE_CODES);
			mLanguageCodes = (codes != null) ? codes : new ArrayList<>();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mItems != null)
		{
			outState.putStringArrayList(STATE_ITEMS, WordGames.toLines(mItems));
			outState.putString(STATE_GLOSS_CODE, mGlossCode);
			outState.putString(STATE_GAME, mGameState);
			outState.putStringArrayList(STATE_LANGUAGE_CODES, mLanguageCodes);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.viewer, container, false);

		setLayout(result);
		initLeftAndRightInsets(result);

		LinearLayout viewContainer = result.findViewById(R.id.viewerContainer);
		addWebViewer(viewContainer);

		// Restored items are redrawn with their saved state; only a fresh fragment builds a new
		// sample.
		if (mItems != null)
			showGame();
		else
			loadGame();

		return result;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Raising the generation and dropping queued posts keeps a running load from touching the
		// destroyed view.
		mLoadGeneration++;
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The StringResources id of the title of this game.
	 */
	public String getTitleStringId()
	{
		// Unknown names fall back to the quiz title, matching the default game.
		switch (mGame)
		{
		case "pairs":
			return "Games_Pairs";
		case "letters":
			return "Games_Letters";
		case "wordsearch":
			return "Games_Word_Search";
		case "spell":
			return "Games_Spell";
		default:
			return "Games_Quiz";
		}
	}

	private void loadGame()
	{
		// Lexicon, data manager and preference are read on the UI thread; the worker thread uses
		// only these captured values.
		int generation = ++mLoadGeneration;
		Lexicon lexicon = getLexicon();
		LexiconDataManager dataManager = getDataManager();
		SharedPreferences prefs = getPreferences();
		String chosenCode = (prefs != null) ? prefs.getString(PREF_GLOSS_LANGUAGE, "") : "";

		new Thread(() -> {
			// The domain map is built once and used both to sample entries and to supply each
			// item's domains.
			Map<Entry, List<String>> domains = WordGames.getDomainsByEntry(lexicon);
			// An unseeded Random gives a different sample of up to 400 main entries on each load.
			List<Entry> entries = WordGames.sampleEntries(lexicon.getMainEntries(), 400,
				new Random(), domains);

			// Load summaries and glosses for the sampled entries only.
			if (dataManager != null)
			{
				dataManager.loadEntrySummariesForListView(entries);
				dataManager.loadEntryGlossesForFlashcards(entries);
			}

			List<WritingSystem> available = FlashcardGlosses.getAvailableWritingSystems(lexicon, entries);
			String code = WordGames.getGameLanguageCode(available, chosenCode);
			// An empty code gives an empty code list, which getGlossWritingSystem turns into no
			// gloss writing system.
			List<String> codes = code.isEmpty() ? new ArrayList<>() : Collections.singletonList(code);

			// Each item's gloss comes from WordGames.getGloss with the chosen codes and the
			// entry's summary gloss; part of speech is taken from the summary gloss and domains
			// from the precomputed map.
			List<WordGameItem> items = WordGames.buildItems(entries, lexicon.getMainWritingSystem(),
				e -> WordGames.getGloss(e, codes, getSummaryGloss(lexicon, e)),
				new WordGames.DetailsProvider() {
					@Override public String getPartOfSpeech(Entry entry) { return FlashcardDeck.getPartOfSpeech(getSummaryGloss(lexicon, entry)); }
					@Override public List<String> getDomains(Entry entry) { return domains.get(entry); }
				},
				200);

			WritingSystem glossWs = getGlossWritingSystem(available, codes);
			ArrayList<String> languageCodes = new ArrayList<>();
			for (WritingSystem ws : available)
				languageCodes.add(ws.getCode());

			mHandler.post(() -> {
				// A stale generation or a missing viewer discards the result silently.
				if (generation == mLoadGeneration && hasViewer())
				{
					mItems = items;
					mGlossCode = (glossWs != null) ? glossWs.getCode() : "";
					mLanguageCodes = languageCodes;
					// A new session starts with no saved page state.
					mGameState = "";
					showGame();
					// Rebuilds the options menu now that the items and language codes are set.
					requireActivity().invalidateOptionsMenu();
				}
			});
		}, "WordGames").start();
	}

	private void showGame()
	{
		LexiconDataManager dataManager = getDataManager();
		// Nothing is shown without a viewer or a data manager.
		if (hasViewer() && dataManager != null)
		{
			Lexicon lexicon = getLexicon();
			WritingSystem glossWs = StringUtils.isNotBlank(mGlossCode) ?
				lexicon.getWritingSystems().getWritingSystem(mGlossCode) : null;
			WordGamesWriter writer = dataManager.getWordGamesWriter();
			// The page is asked to report its state and is given the last saved state, so a
			// redraw, for example after rotation, resumes where the user left off.
			writer.setReportsState(true);
			writer.setSavedState(mGameState);
			getViewer().loadHtml(writer.getHtmlForGame(mGame, mItems, lexicon.getMainWritingSystem(),
				glossWs));
		}
	}

	/**
	 * Whether several gloss languages are available, in which case a language chooser can be
	 * offered.
	 */
	public boolean hasMultipleGlossLanguages()
	{
		// For example, codes ["en", "fr"] give true; before any items are loaded the result is
		// false.
		return mItems != null && mLanguageCodes.size() > 1;
	}

	/**
	 * Opens the gloss-language chooser so the user can pick the definition language.
	 */
	public void showLanguageChooser()
	{
		// The tag lookup stops a second dialog from opening while one is already shown.
		if (hasMultipleGlossLanguages() && getChildFragmentManager().findFragmentByTag(TAG_LANGUAGE_DIALOG) == null)
		{
			FlashcardLanguagesDialogFragment dialog = FlashcardLanguagesDialogFragment.newInstance(mLanguageCodes,
				Collections.singletonList(mGlossCode), true);
			dialog.show(getChildFragmentManager(), TAG_LANGUAGE_DIALOG);
		}
	}

	@Override
	public void onGlossLanguagesChosen(List<String> codes)
	{
		// Only the first chosen code is used.
		String code = codes.isEmpty() ? "" : codes.get(0);
		// A blank choice, an unchanged choice, or a fragment without a view is ignored; otherwise
		// the choice is saved and a new sample is built, clearing items and state first.
		if (StringUtils.isNotBlank(code) && !code.equals(mGlossCode) && getView() != null)
		{
			SharedPreferences prefs = getPreferences();
			if (prefs != null)
				prefs.edit().putString(PREF_GLOSS_LANGUAGE, code).apply();

			mItems = null;
			mGameState = "";
			loadGame();
		}
	}

	private static String getSummaryGloss(Lexicon lexicon, Entry entry)
	{
		return entry.getSummaryGloss(lexicon.getWritingSystems(), false);
	}

	private static WritingSystem getGlossWritingSystem(List<WritingSystem> available, List<String> codes)
	{
		WritingSystem result = null;
		if (!codes.isEmpty())
		{
			for (WritingSystem ws : available)
			{
				// The loop does not break, so the last match wins; no match leaves the result
				// null.
				if (ws.getCode().equals(codes.get(0)))
					result = ws;
			}
		}
		return result;
	}

	@Override
	protected void handleLinkPressed(String url)
	{
		String action = StringUtils.removePathFromUrl(url);
		// A state report only updates the field and does not redraw the page.
		if (action.startsWith("games-state?"))
			mGameState = WordGamesWriter.getStateFromAction(action);
		else if ("games-close".equals(action))
			mWordGameListener.onWordGameClosed();
		else
			super.handleLinkPressed(url);
	}

	protected int getBottomInset(View view, WindowInsetsCompat insets)
	{
		// Only the navigation bar is counted for the bottom inset.
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
		return bars.bottom;
	}

	@Override protected boolean isFullScreenToggleEnabled() { return false; }
	@Override protected boolean isPinchZoomEnabled() { return false; }
}

package org.renvaren.app.builder.dictionary.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.SemanticDomainManager;
import org.renvaren.app.builder.dictionary.writer.HtmlFileWriter;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.flashcard.FlashcardGlosses;
import org.renvaren.app.lib.dictionary.flashcard.WordGameItem;
import org.renvaren.app.lib.dictionary.flashcard.WordGames;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Renders the word-games preview: the chosen game applied to entries from the
 * loaded dictionary, exported to HTML in a temp folder.
 */
public class WordGamesPreviewManager
{
	/** Temp-dir sub-folder that holds the preview pages. */
	private static final String FOLDER_PREVIEW = "games-preview";
	/** Folder name used when the dictionary doesn't name its app package. */
	private static final String DEFAULT_FOLDER_NAME = "app";

	private final Lexicon mLexicon;
	private final Settings mSettings;

	/** True once the fonts have been copied to the preview folder. */
	private boolean mFontsCopied = false;
	/** Maximum preview content width. */
	private int mContentMaxWidth = 0;
	/** Screen height used to size the preview content. */
	private int mScreenHeight = 0;
	/** Lazily computed semantic domains per entry, cached until settings refresh. */
	private Map<Entry, List<String>> mDomainsByEntry;
	/** Back link to add to the preview menus. */
	private String mMenuBackLink = null;

	/** The chosen flashcard languages as a joined code list. */
	private String mFlashcardCodes = "";
	/** The chosen single-language game's code. */
	private String mGameCode = "";

	public WordGamesPreviewManager(Lexicon lexicon, Settings settings)
	{
		mLexicon = lexicon;
		mSettings = settings;
	}

	/** The lexicon being previewed. */
	public Lexicon getLexicon()
	{
		return mLexicon;
	}

	/** Sets the maximum preview content width. */
	public void setContentMaxWidth(int width)
	{
		mContentMaxWidth = width;
	}

	/** Sets the screen height used to size the preview content. */
	public void setScreenHeight(int height)
	{
		mScreenHeight = height;
	}

	/** Sets the back link to add to the preview pages' menus. */
	public void setMenuBackLink(String link)
	{
		mMenuBackLink = link;
	}

	/**
	 * Writes the preview page for the given game (an unrecognised value previews
	 * no game) and returns the exporter's result.
	 */
	public String writePreviewHtml(String game)
	{
		// Flashcards are a preview choice that WordGames does not list as a game, so it is
		// accepted explicitly.
		boolean isGame = (WordGames.isGame(game) || "flashcards".equals(game));
		WritingSystem glossWs = null;
		List<WordGameItem> items = null;
		List<WritingSystem> glossLanguages = new ArrayList<>();
		List<String> chosenCodes = new ArrayList<>();
		if (isGame)
		{
			// Build items from sampled entries, using only the gloss languages
			// still valid for the chosen languages.
			List<Entry> entries = getEntries();
			// Gloss languages are taken from the same entries that will be sampled, so the offered
			// languages match the preview content.
			glossLanguages = WordGames.getGlossWritingSystemsUsed(mLexicon, entries);
			chosenCodes = getChosenCodes(game, glossLanguages);
			List<WritingSystem> chosenLanguages = getWritingSystems(
					glossLanguages, chosenCodes);
			// The first chosen language is passed as the gloss writing system; with none chosen it
			// is null and the items carry empty glosses.
			glossWs = chosenLanguages.isEmpty() ? null : chosenLanguages.get(0);
			items = buildItems(entries, chosenLanguages);
		}
		HtmlFileWriter writer = new HtmlFileWriter(mLexicon, mSettings);
		writer.setLaunchViewer(false);
		// A non-game value is exported as "" with null items, giving a page without a game.
		String result = writer.exportWordGamesPreviewToHtml(isGame ? game : "",
				items, glossWs, mContentMaxWidth, mScreenHeight, glossLanguages,
				chosenCodes, mMenuBackLink, getPreviewDir(), !mFontsCopied);
		// Set after the export is requested, so the next preview reuses the copied fonts.
		mFontsCopied = true;
		return result;
	}

	/** Records the chosen languages so later previews keep them. */
	public void setChosenLanguages(String game, List<String> codes)
	{
		if ("flashcards".equals(game))
			mFlashcardCodes = FlashcardGlosses.joinCodes(codes);
		else
			mGameCode = codes.isEmpty() ? "" : codes.get(0);
	}

	/** The chosen language codes to preview. */
	private List<String> getChosenCodes(String game, List<WritingSystem> glossLanguages)
	{
		List<String> result;
		if ("flashcards".equals(game))
		{
			result = FlashcardGlosses.getSelectedCodes(mLexicon,
					glossLanguages, mFlashcardCodes);
		}
		else
		{
			String code = WordGames.getGameLanguageCode(glossLanguages, mGameCode);
			// An empty code means no usable language, giving an empty list rather than a list
			// holding "".
			result = code.isEmpty() ? new ArrayList<>()
					: Collections.singletonList(code);
		}
		return result;
	}

	/** The writing systems matching the chosen codes. */
	private static List<WritingSystem> getWritingSystems(
			List<WritingSystem> languages, List<String> codes)
	{
		List<WritingSystem> result = new ArrayList<>();
		for (WritingSystem ws : languages)
		{
			if (codes.contains(ws.getCode()))
				result.add(ws);
		}
		return result;
	}

	/**
	 * Called when the settings change: the preview fonts are copied again and
	 * the cached semantic domains are discarded.
	 */
	public void refreshSettings()
	{
		mFontsCopied = false;
		mDomainsByEntry = null;
	}

	/** The main entries (or all entries if there are none), loading the lexicon if needed. */
	private List<Entry> getEntries()
	{
		if (!mLexicon.isLoaded())
			new DabFileManager().loadLexicon(mLexicon);
		// Falls back to all entries when the dictionary has no main entries, so the preview is not
		// empty.
		return mLexicon.getMainEntries().isEmpty()
				? mLexicon.getEntries() : mLexicon.getMainEntries();
	}

	/** Builds the preview items from a random sample of the entries. */
	private List<WordGameItem> buildItems(List<Entry> entries, List<WritingSystem> glossLanguages)
	{
		Map<Entry, List<String>> domains = getDomainsByEntry(entries);
		List<Entry> sample = WordGames.sampleEntries(entries,
				400, new Random(), domains);
		return WordGames.buildItems(sample, mLexicon.getMainWritingSystem(),
				entry -> getGlosses(entry, glossLanguages),
				new WordGames.DetailsProvider()
				{
					@Override
					public String getPartOfSpeech(Entry entry)
					{
						return WordGames.getFirstSensePartOfSpeech(entry);
					}
					@Override
					public List<String> getDomains(Entry entry)
					{
						// Entries without domains were left out of the map, so this returns null
						// for them.
						return domains.get(entry);
					}
				}, 200);
	}

	/**
	 * The first sense glosses of every gloss language, newline-separated;
	 * blank where none of the languages has one.
	 */
	private static String getGlosses(Entry entry, List<WritingSystem> glossLanguages)
	{
		StringBuilder sb = new StringBuilder();
		boolean hasGloss = false;
		for (int i = 0; i < glossLanguages.size(); i++)
		{
			String gloss = WordGames.getFirstSenseGloss(entry, glossLanguages.get(i))
					.replace('\n', ' ').trim();
			hasGloss |= StringUtils.isNotBlank(gloss);
			// Languages with no gloss still get a line, so line N always belongs to the Nth gloss
			// language.
			if (i > 0)
				sb.append('\n');
			sb.append(gloss);
		}
		// With glosses in no language, returns "" rather than a string of bare newlines.
		return hasGloss ? sb.toString() : "";
	}

	/** Computes (once per settings refresh) the semantic domains of each entry. */
	private Map<Entry, List<String>> getDomainsByEntry(List<Entry> entries)
	{
		// The cache ignores the entries argument once filled, so it stays valid only while the
		// entry list does; refreshSettings clears it.
		if (mDomainsByEntry == null)
		{
			String traitName = SemanticDomainManager.getTraitName(mLexicon);
			mDomainsByEntry = new HashMap<>();
			for (Entry entry : entries)
			{
				List<String> domains = WordGames.getSenseDomains(entry, traitName);
				if (!domains.isEmpty())
					mDomainsByEntry.put(entry, domains);
			}
		}
		return mDomainsByEntry;
	}

	/** The temp folder the preview page is exported into, named by the app package. */
	private String getPreviewDir()
	{
		// A blank package name would give an unnamed folder, so the default name is used instead.
		String name = StringUtils.isNotBlank(mLexicon.getPackageName())
				? mLexicon.getPackageName() : DEFAULT_FOLDER_NAME;
		return FileUtils.fileSep(FileManager.getTempAppBuilderDir(),
				FOLDER_PREVIEW, name);
	}
}

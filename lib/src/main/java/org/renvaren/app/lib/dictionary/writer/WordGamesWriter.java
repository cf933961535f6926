/*
 * Generates complete HTML pages, each with its own CSS and JavaScript, for a word game menu and
 * for six vocabulary games that run entirely in the browser view. getHtmlForMenu and
 * getHtmlForGame follow the same order: startDocument writes the head, the style sheet and the
 * optional phone frame, then the body content or game script follows, and endDocument closes the
 * frame and the page before the text is read from the HTML builder inherited from BaseWriter. A
 * game page embeds the vocabulary as a JSON array and runs everything else in script, talking back
 * to the host only through goToLink() actions that begin with ACTION_PREFIX. The static
 * getGameFromAction, getStateFromAction and getLanguagesFromAction decode those actions on the
 * host side. The setters must be called before a page is written, because their values are read
 * while it is generated.
 */
package org.renvaren.app.lib.dictionary.writer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.flashcard.WordGameItem;
import org.renvaren.app.lib.dictionary.flashcard.WordGames;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Besides the setters, getHtmlForGame changes the writing systems kept from the constructor when
 * it is given non-null ones, and those replacements stay in effect for later pages written by the
 * same instance, including the fonts chosen in writeCss.
 */
public class WordGamesWriter extends BaseWriter {
	/**
	 * Every action this writer emits starts with this prefix. getAction appends a game name to it,
	 * and getGameFromAction strips it again, so a game name must not equal "close" or begin with
	 * "state?" or "languages?codes=", or it would be read as one of the control actions below.
	 */
	public static final String ACTION_PREFIX = "games-";
	public static final String ACTION_CLOSE = ACTION_PREFIX + "close";
	/**
	 * The page appends a URI-encoded JSON text of the game state to this prefix, for example
	 * "games-state?%7B%22game%22...", and getStateFromAction decodes everything after the question
	 * mark.
	 */
	public static final String ACTION_STATE = ACTION_PREFIX + "state?";
	/**
	 * Followed by comma-separated language codes from the embedded chooser, URI-encoded by the
	 * page, so "en,fr" arrives as "games-languages?codes=en%2Cfr".
	 */
	public static final String ACTION_LANGUAGES = ACTION_PREFIX + "languages?codes=";

	// Colors of additional gloss languages on flashcards, for light backgrounds.
	private static final String[] GLOSS_COLORS_LIGHT = new String[] {
		"#00796B", "#8E24AA", "#D84315", "#1565C0"
	};
	// Lighter versions of the same colors, for dark backgrounds.
	private static final String[] GLOSS_COLORS_DARK = new String[] {
		"#4DB6AC", "#CE93D8", "#FFAB91", "#90CAF9"
	};
	/**
	 * These counts reach the script through the ROUNDS object. For the quiz, letters and spelling
	 * games the script lowers the count to the size of the word pool, while pairs and word search
	 * use them as fixed round counts.
	 */
	private static final int QUIZ_QUESTIONS = 10;
	private static final int PAIRS_ROUNDS = 5;
	private static final int LETTERS_WORDS = 10;
	private static final int WORD_SEARCH_PUZZLES = 3;
	private static final int SPELL_WORDS = 10;
	/**
	 * In the spelling game, getPool drops words with more than this many letter graphemes, so that
	 * all tiles fit in one tray; the letters game only has the lower limit of three.
	 */
	private static final int SPELL_MAX_LETTERS = 8;
	// Minimum contrast between the accent color and the page background,
	// below which the accent is blended towards the text color.
	private static final double MIN_ACCENT_CONTRAST = 1.6;
	/**
	 * Used for correct answers, progress cells and feedback; CSS forces white text on these
	 * backgrounds.
	 */
	private static final String CORRECT_COLOR = "#2E7D32";
	private static final String INCORRECT_COLOR = "#C62828";
	// Colors of paired terms and words highlighted in a word search.
	private static final String[] PAIR_COLORS = new String[] {
		"#00796B", "#8E24AA", "#D84315", "#1565C0"
	};

	/**
	 * The menu icons are placed into the HTML without escaping; like all icons here they quote
	 * their attributes with double quotes, which also lets the ones embedded in script sit inside
	 * single-quoted strings after escapeJs.
	 */
	private static final String ICON_FLASHCARDS =
		"<svg viewBox=\"0 0 960 960\" aria-hidden=\"true\">" +
		"<path d=\"M130 771 81 414q-5-32 15.5-58t52.5-31l61 435 283-40h267q-8 21-24.5 35.5T695 773l-477 66q-33 5-58-15t-30-53Zm190-127q-33 0-56.5-23.5T240 564V200q0-33 23.5-56.5T320 120h480q33 0 56.5 23.5T880 200v364q0 33-23.5 56.5T800 644H320Zm0-80h480V200H320v364Zm80-204h320v-80H400v80Zm0 120h200v-80H400v80Z\"/></svg>";

	private static final String ICON_QUIZ =
		"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<path d=\"M4 6H2v14c0 1.1.9 2 2 2h14v-2H4V6zm16-4H8c-1.1 0-2 .9-2 2v12c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zm-5.99 13c-.59 0-1.05-.47-1.05-1.05 0-.59.47-1.04 1.05-1.04.59 0 1.04.45 1.04 1.04 0 .58-.45 1.05-1.04 1.05zm2.5-6.17c-.63.93-1.230 1.21-1.56 1.81-.13.24-.18.4-.18 1.18h-1.52c0-.41-.06-1.08.26-1.65.41-.73 1.18-1.16 1.63-1.8.48-.68.21-1.94-1.14-1.94-.88 0-1.32.67-1.5 1.23l-1.37-.57C11.51 5.96 12.52 5 13.99 5c1.23 0 2.08.56 2.51 1.26.37.61.58 1.73.01 2.57z\"/></svg>";

	private static final String ICON_PAIRS =
		"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<g stroke=\"currentColor\" stroke-width=\"1.8\" stroke-linejoin=\"round\">" +
		"<rect x=\"2.5\" y=\"4.5\" width=\"7.5\" height=\"6\" rx=\"1.5\" fill=\"currentColor\"/>" +
		"<rect x=\"14\" y=\"4.5\" width=\"7.5\" height=\"6\" rx=\"1.5\" fill=\"none\"/>" +
		"<rect x=\"2.5\" y=\"13.5\" width=\"7.5\" height=\"6\" rx=\"1.5\" fill=\"none\"/>" +
		"<rect x=\"14\" y=\"13.5\" width=\"7.5\" height=\"6\" rx=\"1.5\" fill=\"currentColor\"/></g></svg>";

	private static final String ICON_LETTERS =
		"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<g fill=\"currentColor\">" +
		"<rect x=\"1\" y=\"14\" width=\"6.5\" height=\"6.5\" rx=\"1.4\"/>" +
		"<rect x=\"16.5\" y=\"14\" width=\"6.5\" height=\"6.5\" rx=\"1.4\"/></g>" +
		"<g fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.8\" stroke-linecap=\"round\">" +
		"<rect x=\"8.75\" y=\"3.5\" width=\"6.5\" height=\"6.5\" rx=\"1.4\"/>" +
		"<path d=\"M9.5 20.5h5\"/></g></svg>";

	// A grid of dots with one diagonal line circled.
	private static final String ICON_WORD_SEARCH =
		"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<g fill=\"currentColor\">" +
		"<circle cx=\"6\" cy=\"6\" r=\"1.7\"/><circle cx=\"12\" cy=\"6\" r=\"1.7\"/><circle cx=\"18\" cy=\"6\" r=\"1.7\"/>" +
		"<circle cx=\"6\" cy=\"12\" r=\"1.7\"/><circle cx=\"12\" cy=\"12\" r=\"1.7\"/><circle cx=\"18\" cy=\"12\" r=\"1.7\"/>" +
		"<circle cx=\"6\" cy=\"18\" r=\"1.7\"/><circle cx=\"12\" cy=\"18\" r=\"1.7\"/><circle cx=\"18\" cy=\"18\" r=\"1.7\"/></g>" +
		"<rect x=\"1\" y=\"8.25\" width=\"22\" height=\"7.5\" rx=\"3.75\" transform=\"rotate(45 12 12)\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.7\"/></svg>";

	private static final String ICON_SPELL =
		"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<g fill=\"currentColor\">" +
		"<rect x=\"1.5\" y=\"15\" width=\"6\" height=\"6\" rx=\"1.3\"/>" +
		"<rect x=\"9\" y=\"15\" width=\"6\" height=\"6\" rx=\"1.3\"/></g>" +
		"<g fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.7\" stroke-linejoin=\"round\">" +
		"<rect x=\"17.25\" y=\"15.75\" width=\"4.5\" height=\"4.5\" rx=\"1\"/>" +
		"<rect x=\"4.5\" y=\"3.5\" width=\"6\" height=\"6\" rx=\"1.3\" transform=\"rotate(-12 7.5 6.5)\"/>" +
		"<rect x=\"13.5\" y=\"3.5\" width=\"6\" height=\"6\" rx=\"1.3\" transform=\"rotate(12 16.5 6.5)\"/></g></svg>";

	// Instruction marker shown before a prompt telling the learner to do
	// something (as opposed to answering a question): a finger tapping.
	private static final String ICON_TAP =
		"<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<path d=\"M9 11.24V7.5a2.5 2.5 0 0 1 5 0v3.74c1.21-.81 2-2.18 2-3.74C16 5.01 13.99 3 11.5 3S7 5.01 7 7.5c0 1.56.79 2.93 2 3.74zm9.84 4.63-4.54-2.26c-.17-.07-.35-.11-.54-.11H13v-6c0-.83-.67-1.5-1.5-1.5S10 6.67 10 7.5v10.74l-3.43-.72c-.08-.01-.15-.03-.24-.03-.31 0-.59.13-.79.33l-.79.8 4.94 4.94c.27.27.65.44 1.06.44h6.79c.75 0 1.33-.55 1.44-1.28l.75-5.27c.01-.07.02-.14.02-.2 0-.62-.38-1.16-.91-1.38z\"/></svg>";

	// Crossing shuffle arrows.
	private static final String ICON_SHUFFLE =
		"<svg class=\"icon\" viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<path d=\"M10.59 9.17 5.41 4 4 5.41l5.17 5.17 1.42-1.41zM14.5 4l2.04 2.04L4 18.59 5.41 20 17.96 7.46 20 9.5V4h-5.5zm.33 9.41-1.41 1.41 3.13 3.13L14.5 20H20v-5.5l-2.04 2.04-3.13-3.13z\"/></svg>";

	// Two arrows pointing in opposite directions: swap the sides of the cards.
	private static final String ICON_SWAP_SIDES =
		"<svg viewBox=\"0 0 960 960\" aria-hidden=\"true\">" +
		"<path d=\"M280 840 80 640l200-200 57 56-104 104h607v80H233l104 104-57 56Zm400-320-57-56 104-104H120v-80h607L623 176l57-56 200 200-200 200Z\"/></svg>";

	// Points forward; mirrored for right-to-left text.
	private static final String ICON_CHEVRON =
		"<svg class=\"chevron\" viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
		"<path d=\"M10 6 8.59 7.41 13.17 12l-4.58 4.59L10 18l6-6z\"/></svg>";

	/**
	 * Source of the configuration, the styles and the interface strings for every page this writer
	 * produces.
	 */
	private final Lexicon mLexicon;
	/**
	 * Starts as the lexicon's main writing system and sets the direction and fonts of the words;
	 * getDirection, getLanguageName and getFontFamily all accept null here.
	 */
	private WritingSystem mWordWs;
	/**
	 * Starts as the lexicon's first summary gloss writing system and sets the direction and fonts
	 * of the glosses.
	 */
	private WritingSystem mGlossWs;
	/**
	 * Zero, the default, writes a plain page; any value above zero turns on the phone screen frame
	 * with its action bar, back link and optional language button (see hasPhoneScreen).
	 */
	private int mViewerContentMaxWidth = 0;
	/**
	 * Passed with the content width to the phone preview's sizing script; it has no effect without
	 * the phone screen.
	 */
	private int mViewerScreenHeight = 0;
	/**
	 * An empty string means no language chooser; otherwise it is the iframe source opened by
	 * showLanguageChooser().
	 */
	private String mLanguageChooserFilename = "";
	/**
	 * An empty string means the menu gets no back button; game pages use ACTION_CLOSE regardless
	 * of this value.
	 */
	private String mMenuBackLink = "";
	/**
	 * Written into the page as REPORTS_STATE; when false, the script's reportState() sends
	 * nothing.
	 */
	private boolean mReportsState = false;
	/**
	 * JSON text from an earlier state action; the page parses it and ignores it when it is
	 * malformed or belongs to another game.
	 */
	private String mSavedState = "";

	/**
	 * The lexicon must not be null, since the writing systems and the configuration are read from
	 * it here and later.
	 */
	public WordGamesWriter(Lexicon lexicon) {
		super(lexicon, ExportType.APP);
		mLexicon = lexicon;
		mWordWs = lexicon.getMainWritingSystem();
		mGlossWs = lexicon.getFirstSummaryGlossWritingSystem();
	}

	public void setViewerContentMaxWidth(int viewerContentMaxWidth) {
		mViewerContentMaxWidth = viewerContentMaxWidth;
	}

	public void setViewerScreenHeight(int viewerScreenHeight) {
		mViewerScreenHeight = viewerScreenHeight;
	}

	/**
	 * Sets the filename of the embedded language chooser, or an empty string
	 * to not show a language button.
	 */
	public void setLanguageChooserFilename(String filename) {
		// Null is stored as an empty string so that hasLanguageChooser can test for blank text and
		// escapeJs receives a value.
		mLanguageChooserFilename = (filename != null) ? filename : "";
	}

	/**
	 * Sets the action opened when the menu's back button is pressed, or an
	 * empty string to hide the button.
	 */
	public void setMenuBackLink(String menuBackLink) {
		// Null becomes an empty string, which startDocument treats as no back link.
		mMenuBackLink = (menuBackLink != null) ? menuBackLink : "";
	}

	/**
	 * No check is made on the name, so getAction("quiz") gives "games-quiz".
	 */
	public static String getAction(String game) {
		return ACTION_PREFIX + game;
	}

	/**
	 * Inverse of getAction for game actions only.
	 */
	public static String getGameFromAction(String action) {
		String result = "";
		// The exclusions keep control actions from being read as games: "games-close",
		// "games-state?..." and "games-languages?codes=..." all give an empty result, while
		// "games-pairs" gives "pairs"; a null action, one without the prefix, or the bare prefix
		// also gives an empty string.
		if (action != null && action.startsWith(ACTION_PREFIX) &&
				!action.equals(ACTION_CLOSE) &&
				!action.startsWith(ACTION_STATE) &&
				!action.startsWith(ACTION_LANGUAGES))
			result = action.substring(ACTION_PREFIX.length());
		return result;
	}

	/**
	 * Gets the saved game state received with an action, or an empty string
	 * if there is none.
	 */
	public static String getStateFromAction(String action) {
		String result = "";
		// Only actions that start with the exact "games-state?" text carry a state; anything else
		// returns an empty string.
		if (action != null && action.startsWith(ACTION_STATE)) {
			try {
				// This URLDecoder.decode overload declares UnsupportedEncodingException, so it has
				// to be caught even with a standard charset. IllegalArgumentException comes from a
				// malformed escape such as a lone "%", and then no state is returned. The page
				// encodes with encodeURIComponent, which writes "+" as "%2B", so URLDecoder's
				// turning of "+" into a space leaves the JSON unchanged.
				result = URLDecoder.decode(
					action.substring(ACTION_STATE.length()),
					StandardCharsets.UTF_8.name());
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e) {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Gets the language codes selected in a language chooser, received with
	 * an action.
	 */
	public static List<String> getLanguagesFromAction(String action) {
		List<String> result = new ArrayList<String>();
		// Anything that does not start with "games-languages?codes=" yields an empty list.
		if (action != null && action.startsWith(ACTION_LANGUAGES)) {
			try {
				// The codes are decoded as a whole before splitting, because the comma arrives as
				// "%2C".
				String codes = URLDecoder.decode(
					action.substring(ACTION_LANGUAGES.length()),
					StandardCharsets.UTF_8.name());
				// Empty and blank segments are skipped and the rest trimmed, so "en,, fr " gives
				// ["en", "fr"]; duplicates are kept as they arrive.
				for (String code: codes.split(",")) {
					if (StringUtils.isNotBlank(code))
						result.add(code.trim());
				}
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// A malformed escape makes decode throw before anything is added, so the caller
				// receives an empty list.
				result.clear();
			}
		}
		return result;
	}

	/**
	 * Sets whether the game reports its internal state with each state change.
	 */
	public void setReportsState(boolean reportsState) {
		mReportsState = reportsState;
	}

	/**
	 * Sets the saved game state to restore when the game is started.
	 */
	public void setSavedState(String savedState) {
		mSavedState = (savedState != null) ? savedState : "";
	}

	/**
	 * Gets the HTML for the game menu: a list of the word games enabled in
	 * the configuration.
	 */
	public String getHtmlForMenu() {
		// The menu order is fixed by the checks below, not by the order of the returned list, and
		// names in the list that match none of the six games are ignored.
		List<String> games = WordGames.getMenuItems(getConfig().getFeatures());
		// Passing false makes this a menu page: no swap or language button, and the back link
		// comes from mMenuBackLink.
		startDocument("Menu_Word_Games", false);
		addLine("<div class=\"menu\">");
		if (games.contains("flashcards"))
			writeMenuItem("flashcards", ICON_FLASHCARDS, "Menu_Flashcards", "Games_Flashcards_Info");
		if (games.contains("quiz"))
			writeMenuItem("quiz", ICON_QUIZ, "Games_Quiz", "Games_Quiz_Info");
		if (games.contains("pairs"))
			writeMenuItem("pairs", ICON_PAIRS, "Games_Pairs", "Games_Pairs_Info");
		if (games.contains("letters"))
			writeMenuItem("letters", ICON_LETTERS, "Games_Letters", "Games_Letters_Info");
		if (games.contains("spell"))
			writeMenuItem("spell", ICON_SPELL, "Games_Spell", "Games_Spell_Info");
		if (games.contains("wordsearch"))
			writeMenuItem("wordsearch", ICON_WORD_SEARCH, "Games_Word_Search", "Games_Word_Search_Info");
		addLine("</div>");
		// Each menu item's onclick calls goToLink, so the function is written into the menu page
		// too.
		addLine("<script type=\"text/javascript\">");
		writeGoToLinkFunction();
		addLine("</script>");
		endDocument();
		return getHtml();
	}

	/**
	 * The link works both ways: an app viewer receives the action through goToLink(), and "return
	 * false" stops the browser from following the href; without a script the href itself carries
	 * the action. The action is inserted unescaped, which holds for the fixed game names passed by
	 * getHtmlForMenu.
	 */
	private void writeMenuItem(String game, String icon, String titleId, String infoId) {
		String action = getAction(game);
		addLine("<a class=\"menu-item\" href=\"" + action + "\" onclick=\"goToLink('" + action + "'); return false;\">");
		addLine("<span class=\"menu-icon\">" + icon + "</span>");
		addLine("<span class=\"menu-text\">");
		// Titles and descriptions come from the interface strings and are XML-escaped because they
		// go into HTML text.
		addLine("<span class=\"menu-title\">" + escape(text(titleId)) + "</span>");
		addLine("<span class=\"menu-info\">" + escape(text(infoId)) + "</span>");
		addLine("</span>");
		addLine(ICON_CHEVRON);
		addLine("</a>");
	}

	/**
	 * Gets the HTML for one of the word games.
	 *
	 * @param game  Name of the game (flashcards, quiz, pairs, letters, spell or wordsearch).
	 * @param items The vocabulary the game uses.
	 */
	public String getHtmlForGame(String game, List<WordGameItem> items,
			WritingSystem wordWs, WritingSystem glossWs) {
		// Non-null writing systems replace the stored ones for this page and for any later page
		// from this writer; null keeps the previous choice.
		if (wordWs != null)
			mWordWs = wordWs;
		if (glossWs != null)
			mGlossWs = glossWs;
		// The game name must not be null, because getTitleStringId switches on it. Passing true
		// makes the phone frame's back button send ACTION_CLOSE.
		startDocument(getTitleStringId(game), true);
		// The header starts hidden; writeHeader shows it by clearing its class, while flashcards
		// and the not-enough-words message keep it hidden.
		addLine("<div id=\"header\" class=\"hidden\"></div>");
		addLine("<div id=\"content\"></div>");
		addLine("<script type=\"text/javascript\">");
		addLine("var GAME = '" + escapeJs(game) + "';");
		// When the state is saved, each word is stored by its index in ITEMS, so a saved state
		// restores correctly only if the page is rebuilt with the same items in the same order; an
		// index that no longer exists makes itemAtIndex throw, and startGame then starts afresh.
		addLine("var ITEMS = " + getItemsJson(items) + ";");
		addLine("var WORD_DIR = '" + getDirection(mWordWs) + "';");
		addLine("var GLOSS_DIR = '" + getDirection(mGlossWs) + "';");
		// Builds a JavaScript object such as "{ quiz: 10, pairs: 5, ... }" from the round
		// constants; the script reads it with ROUNDS[GAME].
		addLine("var ROUNDS = { quiz: " + QUIZ_QUESTIONS + ", pairs: " + PAIRS_ROUNDS +
			", letters: " + LETTERS_WORDS + ", wordsearch: " + WORD_SEARCH_PUZZLES + ", spell: " + SPELL_WORDS + " };");
		addLine("var SPELL_MAX_LETTERS = " + SPELL_MAX_LETTERS + ";");
		addLine("var PAIR_COLORS = " + getJsArray(PAIR_COLORS) + ";");
		addLine("var CHEVRON = '" + escapeJs(ICON_CHEVRON) + "';");
		addLine("var TAP_ICON = '" + escapeJs(ICON_TAP) + "';");
		// Empty names are allowed; showPairsRound adds the column labels only when both names are
		// non-empty.
		addLine("var WORD_LANGUAGE = '" + escapeJs(getLanguageName(mWordWs)) + "';");
		addLine("var GLOSS_LANGUAGE = '" + escapeJs(getLanguageName(mGlossWs)) + "';");
		addLine("var CLOSE_ACTION = '" + ACTION_CLOSE + "';");
		addLine("var STATE_ACTION = '" + ACTION_STATE + "';");
		addLine("var REPORTS_STATE = " + mReportsState + ";");
		// readSavedState is declared further down in this script, in writeStateJavaScript;
		// JavaScript hoists function declarations, so the call works here. escapeJs turns the JSON
		// into a single-quoted string literal, and an empty mSavedState gives null.
		addLine("var SAVED_STATE = readSavedState('" + escapeJs(mSavedState) + "');");
		// The order of these parts matters only for their var initializers, such as fc, VOWELS and
		// SEARCH_DIRECTIONS, which take effect when their statements run; the functions themselves
		// are hoisted.
		writeStringsJs();
		writeGoToLinkFunction();
		writeGameJavaScript();
		writeWordSearchJavaScript();
		writeStateJavaScript();
		writeFlashcardsJavaScript();
		// startGame is written after every script part, so all the var initializers above have
		// already run when the game starts; calling it earlier would find them undefined.
		addLine("startGame(SAVED_STATE);");
		addLine("</script>");
		endDocument();
		return getHtml();
	}

	/**
	 * The interface language sets the page direction and font; a null interface language gives a
	 * left-to-right page with the sans-serif default.
	 */
	private void startDocument(String titleId, boolean canGoBack) {
		WritingSystem interfaceLang = getConfig().getCurrentInterfaceLanguage();
		boolean isRtl = (interfaceLang != null) && interfaceLang.getTextDirection().isRTL();
		startHtml();
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		startStyle();
		// Writes the configured web fonts into the style sheet before the game styles, so that
		// font-family names used by writeCss can resolve to them.
		writeFontsToCss(getConfig().getFonts(), getFontDir(), getHtmlStringBuilder());
		writeCss(interfaceLang);
		endStyle();
		endHead();
		addLine("<body dir=\"" + (isRtl ? "rtl" : "ltr") + "\">");
		// The phone frame is only written when a viewer content width has been set; without it the
		// page has no action bar, back button or language chooser.
		if (hasPhoneScreen()) {
			PhonePreviewHtml phone = getPhonePreview();
			// The flashcards deck swaps all cards' sides at once through this button.
			boolean flashcards = canGoBack && "Menu_Flashcards".equals(titleId);
			if (flashcards) {
				phone.addAction(ICON_SWAP_SIDES, text("Flashcards_Swap_Sides"),
					"swapCardSides()");
			}
			// The language button appears only on game pages, never on the menu, and only when a
			// chooser filename has been set.
			boolean hasLanguageButton = canGoBack && hasLanguageChooser();
			if (hasLanguageButton) {
				// The button's label differs for flashcards ("Flashcards_Languages") and the other
				// games ("Games_Language"); pressing it calls showLanguageChooser(), written
				// further below.
				phone.addAction("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
					"<path d=\"M11.99 2C6.47 2 2 6.48 2 12s4.47 10 9.99 10C17.52 22 22 17.52 22 12S17.52 2 11.99 2zm6.93 6h-2.95c-.32-1.25-.78-2.45-1.38-3.56 1.84.63 3.37 1.91 4.33 3.56zM12 4.04c.83 1.2 1.48 2.53 1.91 3.96h-3.82c.43-1.43 1.08-2.76 1.91-3.96zM4.26 14C4.1 13.36 4 12.69 4 12s.1-1.36.26-2h3.38c-.08.66-.14 1.32-.14 2 0 .68.06 1.34.14 2H4.26zm.82 2h2.95c.32 1.25.78 2.45 1.38 3.56-1.84-.63-3.37-1.9-4.33-3.56zm2.95-8H5.08c.96-1.66 2.49-2.93 4.33-3.56C8.81 5.55 8.35 6.75 8.03 8zM12 19.96c-.83-1.2-1.48-2.53-1.91-3.96h3.82c-.43 1.43-1.08 2.76-1.91 3.96zM14.34 14H9.66c-.09-.66-.16-1.32-.16-2 0-.68.07-1.35.16-2h4.68c.09.65.16 1.32.16 2 0 .68-.07 1.34-.16 2zm.25 5.56c.6-1.11 1.06-2.31 1.38-3.56h2.95c-.96 1.65-2.49 2.93-4.33 3.56zM16.36 14c.08-.66.14-1.32.14-2 0-.68-.06-1.34-.14-2h3.38c.16.64.26 1.31.26 2s-.1 1.36-.26 2h-3.38z\"/></svg>",
					text(flashcards ? "Flashcards_Languages" : "Games_Language"),
					"showLanguageChooser()");
			}
			// The preview's sizing script uses the width and height set through the setters.
			addLine(phone.getContentWidthJavaScript(mViewerContentMaxWidth, mViewerScreenHeight));
			// A game goes back to the menu; the menu uses its own back link, if any.
			String backLink = (canGoBack ? ACTION_CLOSE :
				(StringUtils.isNotBlank(mMenuBackLink) ? mMenuBackLink : null));
			// The action bar buttons were added to this same PhonePreviewHtml object before its
			// screen start HTML is requested here.
			addLine(phone.getScreenStartHtml(text(titleId), backLink));
			// The chooser script is written inside the body, right after the screen start, and
			// only when the button that calls it exists.
			if (hasLanguageButton)
				writeLanguageChooserJavaScript();
		}
	}

	/**
	 * Checks whether the embedded language chooser, and the language button
	 * which opens it, should be offered.
	 */
	private boolean hasLanguageChooser() {
		return hasPhoneScreen() && StringUtils.isNotBlank(mLanguageChooserFilename);
	}

	/**
	 * Writes the JavaScript which opens the embedded language chooser in a
	 * dialog, and relays its confirmation to the app as a goToLink() action.
	 * The greyed-out backdrop closes the dialog on a tap.
	 */
	private void writeLanguageChooserJavaScript() {
		// The chooser page talks to this page through window messages: "languages-height:N"
		// resizes the iframe, "languages-ok:codes" closes the dialog and sends the codes to the
		// host, and "languages-cancel" just closes it.
		addLine("<script type=\"text/javascript\">");
		addLine("function showLanguageChooser() {");
		// The overlay is created only when none exists, so a second press while the dialog is open
		// does nothing.
		addLine("  if (!document.getElementById('language-overlay')) {");
		addLine("    var overlay = document.createElement('div');");
		addLine("    overlay.id = 'language-overlay';");
		addLine("    var dialog = document.createElement('div');");
		addLine("    dialog.className = 'language-dialog';");
		addLine("    var frame = document.createElement('iframe');");
		addLine("    frame.src = '" + escapeJs(mLanguageChooserFilename) + "';");
		addLine("    dialog.appendChild(frame);");
		addLine("    overlay.appendChild(dialog);");
		// Clicks inside the iframe belong to the framed document and do not reach this listener;
		// clicks on the grey backdrop do.
		addLine("    overlay.addEventListener('click', closeLanguageChooser);");
		addLine("    document.body.appendChild(overlay);");
		addLine("  }");
		addLine("}");
		addLine("function closeLanguageChooser() {");
		addLine("  var overlay = document.getElementById('language-overlay');");
		addLine("  if (overlay) { overlay.parentNode.removeChild(overlay); }");
		addLine("}");
		addLine("window.addEventListener('message', function(e) {");
		addLine("  var data = String(e.data);");
		addLine("  var frame = document.querySelector('.language-dialog iframe');");
		addLine("  if ((data.indexOf('languages-height:') === 0) && frame) {");
		// The Java length call writes the prefix length as a number into the script, so
		// "languages-height:240" sets the iframe to "240px".
		addLine("    frame.style.height = data.substring(" + "languages-height:".length() + ") + 'px';");
		addLine("  }");
		addLine("  else if (data.indexOf('languages-ok:') === 0) {");
		addLine("    closeLanguageChooser();");
		// For example "languages-ok:en,fr" closes the dialog and calls
		// goToLink('games-languages?codes=en%2Cfr'), which getLanguagesFromAction turns back into
		// ["en", "fr"].
		addLine("    goToLink('" + ACTION_LANGUAGES + "' + encodeURIComponent(data.substring(" +
			"languages-ok:".length() + ")));");
		addLine("  }");
		addLine("  else if (data === 'languages-cancel') {");
		addLine("    closeLanguageChooser();");
		addLine("  }");
		addLine("});");
		addLine("</script>");
	}

	/**
	 * getPhonePreview builds a new object on each call; the end HTML here comes from a fresh
	 * instance made with the same colors as in startDocument.
	 */
	private void endDocument() {
		if (hasPhoneScreen())
			addLine(getPhonePreview().getScreenEndHtml());
		endBody();
		endHtml();
	}

	/**
	 * The action bar colors come from the "ui.bar.action" style: the background falls back to the
	 * default text color and the foreground to white. Unlike writeCss, no contrast adjustment is
	 * applied here.
	 */
	private PhonePreviewHtml getPhonePreview() {
		String foreground = getConfig().getDefaultTextColor();
		PhonePreviewHtml result = new PhonePreviewHtml(
			getColor("ui.bar.action", "background-color", foreground),
			getColor("ui.bar.action", "color", "#FFFFFF"));
		result.setTitleStyle(getConfig(), PhonePreviewHtml.getScreenTitleStyle(getConfig()));
		return result;
	}

	/**
	 * A content width above zero is the only switch between the phone frame and the plain page.
	 */
	private boolean hasPhoneScreen() {
		return mViewerContentMaxWidth > 0;
	}

	/**
	 * Maps a game name to its title string; the default branch serves "flashcards" and any
	 * unrecognized name. A null name throws NullPointerException, as a Java switch on a null
	 * String does.
	 */
	private static String getTitleStringId(String game) {
		String result;
		switch (game) {
			case "quiz": result = "Games_Quiz"; break;
			case "pairs": result = "Games_Pairs"; break;
			case "letters": result = "Games_Letters"; break;
			case "wordsearch": result = "Games_Word_Search"; break;
			case "spell": result = "Games_Spell"; break;
			default: result = "Menu_Flashcards"; break;
		}
		return result;
	}

	/**
	 * Gets a JSON array of the items needed by the game: {w, g, p, d}, where
	 * p and d are omitted when empty.
	 */
	private String getItemsJson(List<WordGameItem> items) {
		// Builds JSON such as [{"w":"casa","g":"house","d":["1.2"]}], and an empty list gives
		// "[]". A comma is added before every element but the first, detected by the builder
		// holding more than the opening bracket.
		StringBuilder sb = new StringBuilder("[");
		for (WordGameItem item: items) {
			if (sb.length() > 1)
				sb.append(",");
			sb.append("{\"w\":\"").append(StringUtils.encodeForJson(item.getWord())).append("\"");
			sb.append(",\"g\":\"").append(StringUtils.encodeForJson(item.getGloss())).append("\"");
			// The key is left out when the part of speech is blank; the script's
			// getPartOfSpeechScore then scores the pair as 0.
			if (StringUtils.isNotBlank(item.getPartOfSpeech()))
				sb.append(",\"p\":\"").append(StringUtils.encodeForJson(item.getPartOfSpeech())).append("\"");
			// The key is left out when there are no domains; the script reads a missing value
			// through "a.d || []".
			if (!item.getDomains().isEmpty())
				sb.append(",\"d\":").append(getJsonArray(item.getDomains()));
			sb.append("}");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Same comma rule as getItemsJson, giving for example ["1.2","5.3.1"].
	 */
	private String getJsonArray(List<String> values) {
		StringBuilder sb = new StringBuilder("[");
		for (String value: values) {
			if (sb.length() > 1)
				sb.append(",");
			sb.append("\"").append(StringUtils.encodeForJson(value)).append("\"");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Gets a JavaScript array literal of string literals.
	 */
	private String getJsArray(String[] values) {
		// Produces single-quoted literals separated by ", ", for example ['a', 'b'], with each
		// value passed through escapeJs.
		StringBuilder sb = new StringBuilder("[");
		for (String value: values) {
			if (sb.length() > 1)
				sb.append(", ");
			sb.append("'").append(escapeJs(value)).append("'");
		}
		sb.append("]");
		return sb.toString();
	}

	private void writeStringsJs() {
		// Each entry is an interface string escaped for a single-quoted literal. Entries with "%s"
		// placeholders are filled by format() or setRoundText() in the game script.
		addLine("var T = {");
		addLine("  score: '" + jsString("Games_Score") + "',");
		addLine("  round: '" + jsString("Games_Round") + "',");
		addLine("  roundQuestion: '" + jsString("Games_Round_Question") + "',");
		addLine("  roundWord: '" + jsString("Games_Round_Word") + "',");
		addLine("  chooseMeaning: '" + jsString("Games_Quiz_Choose_Meaning") + "',");
		addLine("  chooseWord: '" + jsString("Games_Quiz_Choose_Word") + "',");
		addLine("  pairsInstructions: '" + jsString("Games_Pairs_Instructions") + "',");
		addLine("  lettersInstructions: '" + jsString("Games_Letters_Instructions") + "',");
		addLine("  wordSearchInstructions: '" + jsString("Games_Word_Search_Instructions") + "',");
		addLine("  wordSearchHint: '" + jsString("Games_Word_Search_Hint") + "',");
		addLine("  spellInstructions: '" + jsString("Games_Spell_Instructions") + "',");
		addLine("  correct: '" + jsString("Games_Correct") + "',");
		addLine("  tryAgain: '" + jsString("Games_Try_Again") + "',");
		addLine("  result: '" + jsString("Games_Result") + "',");
		addLine("  playAgain: '" + jsString("Games_Play_Again") + "',");
		addLine("  notEnough: '" + jsString("Games_Not_Enough_Words") + "',");
		addLine("  next: '" + jsString("Flashcards_Next") + "',");
		addLine("  previous: '" + jsString("Flashcards_Previous") + "',");
		addLine("  shuffle: '" + jsString("Flashcards_Shuffle") + "',");
		addLine("  tapToTurn: '" + jsString("Flashcards_Tap_To_Turn") + "',");
		addLine("  noCards: '" + jsString("Flashcards_None") + "',");
		addLine("  skip: '" + jsString("Button_Skip") + "',");
		addLine("  close: '" + jsString("Button_Close") + "'");
		addLine("};");
	}

	private void writeGoToLinkFunction() {
		// Inside the app, links go to the viewer's appBuilderViewer.onAppLink bridge; in a plain
		// browser the page navigates to the action URL instead.
		addLine("function goToLink(url) {");
		addLine("  if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink(url); }");
		addLine("  else { window.location.href = url; }");
		addLine("}");
	}

	/**
	 * Writes the JavaScript which runs the games: round management, the quiz,
	 * pairs, letters and spelling games, and the result screen.
	 */
	private void writeGameJavaScript() {
		// state holds the current game other than flashcards, drag the letter tile being dragged,
		// and segmenter the lazily created grapheme splitter.
		addLine("var state = null;");
		addLine("var drag = null;");
		addLine("var segmenter = null;");
		// Unicode property escapes need the 'u' flag, and engines without them throw when the
		// RegExp is built, so makePattern falls back to a class that counts everything except
		// whitespace, digits and common punctuation as a letter. The Java text is escaped twice so
		// that the script receives the string "\\p{L}". The pattern has no 'g' flag, so test()
		// keeps no lastIndex between calls.
		addLine("var letterPattern = makePattern('\\\\p{L}', 'u', /[^\\s0-9.,;:!?\"()\\[\\]\\-]/);");
		// Matches whole characters which may include combining marks.
		addLine("var graphemePattern = makePattern('\\\\P{M}\\\\p{M}*', 'gu', /[\\s\\S]/g);");
		// Returns the compiled pattern, or the given fallback when the engine rejects the source
		// or flags.
		addLine("function makePattern(source, flags, fallback) {");
		addLine("  try { return new RegExp(source, flags); } catch (e) { return fallback; }");
		addLine("}");
		// Fisher-Yates shuffle on a copy; the list passed in is not reordered, and an empty list
		// comes back empty.
		addLine("function shuffle(list) {");
		addLine("  var a = list.slice();");
		addLine("  for (var i = a.length - 1; i > 0; i--) {");
		addLine("    var j = Math.floor(Math.random() * (i + 1));");
		addLine("    var t = a[i]; a[i] = a[j]; a[j] = t;");
		addLine("  }");
		addLine("  return a;");
		addLine("}");
		addLine("function make(tag, cls, text) {");
		addLine("  var e = document.createElement(tag);");
		addLine("  if (cls) { e.className = cls; }");
		// Only null or undefined leaves the element empty, so a text of "0" or "" is still set.
		addLine("  if ((text !== undefined) && (text !== null)) { e.textContent = text; }");
		addLine("  return e;");
		addLine("}");
		addLine("function makeText(tag, cls, text, isWord) {");
		addLine("  if (isWord && (typeof text === 'string')) {");
		// Inserts a word joiner (U+2060) between a leading hyphen and the letter after it, and
		// between the last letter and a trailing hyphen, so that an affix such as "-ing" or "pre-"
		// cannot break at the hyphen.
		addLine("    text = text.replace(/^([-\\u2010\\u2011])(?=\\S)/, '$1\\u2060').replace(/(\\S)([-\\u2010\\u2011])$/, '$1\\u2060$2');");
		addLine("  }");
		// The " w" or " g" class chooses the word or gloss font from the style sheet, and the
		// direction follows the matching writing system.
		addLine("  var e = make(tag, cls + (isWord ? ' w' : ' g'), text);");
		addLine("  e.dir = isWord ? WORD_DIR : GLOSS_DIR;");
		addLine("  return e;");
		addLine("}");
		addLine("function makeButton(cls, text, onClick) {");
		addLine("  var b = make('button', cls, text);");
		addLine("  b.type = 'button';");
		addLine("  b.onclick = onClick;");
		addLine("  return b;");
		addLine("}");
		addLine("function format(text, a, b) {");
		addLine("  var values = [a, b];");
		addLine("  var i = 0;");
		// Each "%s" is replaced in turn by a and then b, so a text such as "%s / %s" with 7 and 10
		// gives "7 / 10"; a third placeholder would give "undefined".
		addLine("  return text.replace(/%s/g, function() { return String(values[i++]); });");
		addLine("}");
		addLine("function clearContent() {");
		addLine("  var c = document.getElementById('content');");
		addLine("  c.innerHTML = '';");
		// Both the window and the phone frame's scrolling ".screen" element are reset, because
		// either may be the one that scrolls.
		addLine("  window.scrollTo(0, 0);");
		addLine("  var screen = document.querySelector('.screen');");
		addLine("  if (screen) { screen.scrollTop = 0; }");
		addLine("  return c;");
		addLine("}");
		addLine("function itemAt(index) {");
		// Wraps around the pool, so with 6 words index 8 gives pool[2]; pairs rounds can therefore
		// pass the end of the pool.
		addLine("  return state.pool[index % state.pool.length];");
		addLine("}");
		addLine("function makePrompt(text, isInstruction) {");
		addLine("  var e = make('div', 'prompt');");
		addLine("  if (isInstruction) { e.insertAdjacentHTML('beforeend', TAP_ICON); }");
		// The prompt text is added as a text node, so markup in an interface string is shown
		// literally.
		addLine("  e.appendChild(document.createTextNode(text));");
		addLine("  return e;");
		addLine("}");
		addLine("function addFeedback(c) {");
		addLine("  var f = make('div', 'feedback');");
		addLine("  f.id = 'feedback';");
		addLine("  c.appendChild(f);");
		addLine("}");
		addLine("function setFeedback(good, text) {");
		addLine("  var f = document.getElementById('feedback');");
		addLine("  if (f) {");
		// An empty text drops the good and bad classes, which hides the colored pill.
		addLine("    f.className = 'feedback' + (text ? (good ? ' good' : ' bad') : '');");
		addLine("    f.textContent = text;");
		addLine("  }");
		addLine("}");
		addLine("function startGame(saved) {");
		addLine("  var pool = getPool();");
		// fc is cleared first so that getGameState reports the new game and not a previous
		// flashcard deck.
		addLine("  fc = null;");
		addLine("  if (GAME === 'flashcards') {");
		addLine("    startFlashcards(pool, saved);");
		addLine("  }");
		// The letters games need at least one usable word; quiz, pairs and word search need four,
		// one right answer and three others.
		addLine("  else if (pool.length < (isLettersGame() ? 1 : 4)) {");
		addLine("    showMessage(T.notEnough);");
		addLine("  }");
		addLine("  else {");
		addLine("    var fixedRounds = (GAME === 'pairs') || (GAME === 'wordsearch');");
		// Pairs and word search reuse words when the pool is small; the other games ask each word
		// at most once, so a quiz with 6 usable words has 6 questions.
		addLine("    var total = fixedRounds ? ROUNDS[GAME] : Math.min(ROUNDS[GAME], pool.length);");
		// used lists the words already shown, cells the status of each round's progress cell,
		// setup the data that reproduces the current round, and progress the moves made in it so
		// far.
		addLine("    state = { pool: shuffle(pool), round: 0, score: 0, total: total, used: [], cells: [], finished: false, setup: null, progress: {} };");
		addLine("    try {");
		addLine("      var setup = saved ? restoreState(saved) : null;");
		addLine("      writeHeader();");
		// A restored game whose last round was finished goes straight to the result screen.
		addLine("      if (state.round >= state.total) { showResult(); }");
		addLine("      else { showRound(setup); }");
		addLine("    }");
		// A saved state which cannot be restored restarts the game.
		addLine("    catch (e) {");
		// A saved state that throws while restoring starts one fresh game; an error in a fresh
		// game is not retried, which also stops the recursion.
		addLine("      if (saved) { startGame(null); }");
		addLine("    }");
		addLine("  }");
		addLine("}");
		addLine("function getPool() {");
		addLine("  var result = [];");
		addLine("  for (var i = 0; i < ITEMS.length; i++) {");
		addLine("    var item = ITEMS[i];");
		// Flashcards use every item, while the other games skip words whose gloss contains the
		// word itself, since the answer would be given away.
		addLine("    var usable = (GAME === 'flashcards') || !isWordItsOwnMeaning(item);");
		addLine("    if (usable && isLettersGame()) {");
		addLine("      var count = getLetterIndexes(splitGraphemes(item.w)).length;");
		// For example, a two-letter word is dropped from both letters games, and a nine-letter
		// word is dropped from spelling but kept for the letters game.
		addLine("      usable = (count >= 3) && ((GAME === 'letters') || (count <= SPELL_MAX_LETTERS));");
		addLine("    }");
		addLine("    if (usable && (GAME === 'wordsearch')) { usable = isSearchWord(item); }");
		addLine("    if (usable) { result.push(item); }");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		addLine("function isLettersGame() {");
		addLine("  return (GAME === 'letters') || (GAME === 'spell');");
		addLine("}");
		addLine("function isWordItsOwnMeaning(item) {");
		addLine("  var word = simplify(item.w);");
		// The gloss is split at semicolons and commas and each part is compared after simplify(),
		// so the word "café" with the gloss "cafe, coffee" counts as its own meaning.
		addLine("  return item.g.split(/[;,]/).some(function(part) { return simplify(part) === word; });");
		addLine("}");
		// Rebuilds the header from state, so a restored game shows the saved score and the colors
		// of rounds already played.
		addLine("function writeHeader() {");
		addLine("  var header = document.getElementById('header');");
		addLine("  header.innerHTML = '';");
		addLine("  header.className = '';");
		addLine("  var main = make('div', 'header-main');");
		addLine("  var round = make('div', 'round');");
		addLine("  round.id = 'round';");
		addLine("  main.appendChild(round);");
		addLine("  var score = make('div', 'score-pill', '\\u2605\\u00A0');");
		addLine("  score.title = T.score;");
		addLine("  var value = make('span', 'score-value', '0');");
		addLine("  value.id = 'score-value';");
		addLine("  score.appendChild(value);");
		addLine("  main.appendChild(score);");
		addLine("  header.appendChild(main);");
		addLine("  var row = make('div', 'status-row');");
		// One equal-width cell per round, e.g. 10 columns for a 10-question quiz.
		addLine("  row.style.gridTemplateColumns = 'repeat(' + state.total + ', 1fr)';");
		addLine("  for (var i = 0; i < state.total; i++) {");
		// state.cells keeps the class of each played cell ("current", "correct" or "incorrect")
		// for redrawing.
		addLine("    var cell = make('div', 'cell' + (state.cells[i] ? ' ' + state.cells[i] : ''));");
		addLine("    cell.id = 'cell-' + i;");
		addLine("    row.appendChild(cell);");
		addLine("  }");
		addLine("  header.appendChild(row);");
		addLine("  value.textContent = state.score;");
		addLine("  setRoundText();");
		addLine("}");
		addLine("function setRoundText() {");
		addLine("  var el = document.getElementById('round');");
		addLine("  if (el) {");
		addLine("    el.innerHTML = '';");
		// The numbers are wrapped in bold elements between text nodes taken from the interface
		// string, so "%s of %s" with round index 2 of 5 shows "3 of 5" with both numbers bold.
		// Math.min keeps the display at the last round after the game ends.
		addLine("    var values = [String(Math.min(state.round + 1, state.total)), String(state.total)];");
		// The quiz counts questions, the letters games count words, and pairs and word search
		// count rounds.
		addLine("    var text = (GAME === 'quiz') ? T.roundQuestion : (isLettersGame() ? T.roundWord : T.round);");
		addLine("    var parts = text.split('%s');");
		addLine("    parts.forEach(function(part, i) {");
		addLine("      el.appendChild(document.createTextNode(part));");
		addLine("      if ((i < parts.length - 1) && (i < values.length)) { el.appendChild(make('b', '', values[i])); }");
		addLine("    });");
		addLine("  }");
		addLine("}");
		addLine("function setCell(status) {");
		addLine("  var cell = document.getElementById('cell-' + state.round);");
		addLine("  if (cell) { cell.className = 'cell ' + status; }");
		// The status is also stored so that writeHeader can redraw it after a restore.
		addLine("  state.cells[state.round] = status;");
		addLine("}");
		addLine("function scoreRound(correct) {");
		addLine("  if (correct) { state.score++; }");
		addLine("  setCell(correct ? 'correct' : 'incorrect');");
		addLine("  document.getElementById('score-value').textContent = state.score;");
		// finished is set before reportState so that a saved state records a completed round,
		// which restoreState skips on the next start.
		addLine("  state.finished = true;");
		addLine("  addNextButton();");
		addLine("  reportState();");
		addLine("}");
		// A new round (setup null) clears the progress; a restored round keeps the progress read
		// from the saved state so that its moves can be replayed.
		addLine("function showRound(setup) {");
		addLine("  setCell('current');");
		addLine("  setRoundText();");
		addLine("  state.finished = false;");
		addLine("  if (!setup) { state.progress = {}; }");
		addLine("  if (GAME === 'quiz') { showQuizQuestion(setup); }");
		addLine("  else if (GAME === 'pairs') { showPairsRound(setup); }");
		addLine("  else if (isLettersGame()) { showLettersWord(setup); }");
		addLine("  else { showWordSearch(setup); }");
		// Reported after drawing so that the saved state contains the setup the round has just
		// made.
		addLine("  reportState();");
		addLine("}");
		addLine("function nextRound() {");
		addLine("  state.round++;");
		addLine("  if (state.round < state.total) { showRound(null); }");
		addLine("  else { showResult(); }");
		addLine("}");
		addLine("function addNextButton() {");
		addLine("  var actions = make('div', 'actions');");
		addLine("  var button = makeButton('action primary', null, nextRound);");
		addLine("  button.appendChild(make('span', '', T.next));");
		addLine("  button.insertAdjacentHTML('beforeend', CHEVRON);");
		addLine("  actions.appendChild(button);");
		addLine("  document.getElementById('content').appendChild(actions);");
		// The short delay lets the button be laid out before it is scrolled into view.
		addLine("  setTimeout(function() { button.scrollIntoView({ block: 'nearest', behavior: 'smooth' }); }, 50);");
		addLine("}");
		// The question asks for the word or the gloss at random; the setup is
		// kept so that a restored game shows the same question.
		addLine("function showQuizQuestion(setup) {");
		// The setup stores indexes into ITEMS rather than positions in the shuffled pool, so a
		// restored game can rebuild the same question from a new page.
		addLine("  var c = clearContent();");
		addLine("  if (!setup) {");
		addLine("    var newItem = itemAt(state.round);");
		// askWord true shows the word and asks for its gloss; false shows the gloss and offers
		// words.
		addLine("    var newAskWord = (Math.random() < 0.5);");
		addLine("    var newOptions = shuffle([newItem].concat(chooseWrongAnswers(newItem, newAskWord, 3)));");
		addLine("    setup = { item: indexOfItem(newItem), askWord: newAskWord, options: newOptions.map(indexOfItem) };");
		addLine("  }");
		addLine("  state.setup = setup;");
		addLine("  var item = itemAtIndex(setup.item);");
		addLine("  var askWord = setup.askWord;");
		addLine("  var options = itemsAtIndexes(setup.options);");
		addLine("  c.appendChild(makePrompt(askWord ? T.chooseMeaning : T.chooseWord, false));");
		addLine("  c.appendChild(makeText('div', 'question', askWord ? item.w : item.g, askWord));");
		// Word answers are laid out in two columns; gloss answers, which tend to be longer, use
		// one.
		addLine("  var answers = make('div', askWord ? 'answers' : 'answers cols-2');");
		addLine("  options.forEach(function(option) {");
		addLine("    var button = makeText('button', 'answer', askWord ? option.g : option.w, !askWord);");
		addLine("    button.type = 'button';");
		// Options and item both come from ITEMS through itemAtIndex, so the correct option is the
		// same object and identity comparison works.
		addLine("    button.isCorrect = (option === item);");
		addLine("    button.onclick = function() { answerQuiz(answers, button); };");
		addLine("    answers.appendChild(button);");
		addLine("  });");
		addLine("  c.appendChild(answers);");
		addLine("  addFeedback(c);");
		addLine("}");
		addLine("function answerQuiz(answers, button) {");
		// The 'answered' class makes any later tap on the answers do nothing.
		addLine("  if (!answers.classList.contains('answered')) {");
		addLine("    answers.classList.add('answered');");
		addLine("    for (var i = 0; i < answers.children.length; i++) {");
		addLine("      if (answers.children[i].isCorrect) { answers.children[i].classList.add('correct'); }");
		addLine("    }");
		addLine("    if (!button.isCorrect) { button.classList.add('incorrect', 'shake'); }");
		// A wrong answer shows no message; the red shaking button and the highlighted correct
		// answer give the feedback.
		addLine("    setFeedback(true, button.isCorrect ? T.correct : '');");
		addLine("    scoreRound(button.isCorrect);");
		addLine("  }");
		addLine("}");
		// Without Unicode property escapes, only the common combining diacritics block is
		// stripped.
		addLine("var markPattern = makePattern('\\\\p{M}', 'gu', /[\\u0300-\\u036f]/g);");
		// Wrong answers are scored by shared semantic domains, part of speech
		// and similar spelling; words already used score lower.
		addLine("function chooseWrongAnswers(item, answersAreGlosses, count) {");
		// Candidates are compared in the same form as the answers shown: glosses when the question
		// shows the word, words otherwise.
		addLine("  var right = simplify(answersAreGlosses ? item.g : item.w);");
		addLine("  var candidates = [];");
		addLine("  state.pool.forEach(function(other) {");
		addLine("    var text = simplify(answersAreGlosses ? other.g : other.w);");
		// The item itself, answers whose text equals the right answer, and items with a similar
		// meaning are left out, so no second option can also be correct.
		addLine("    if ((other !== item) && (text !== right) && !isSimilarMeaning(item, other)) {");
		// A shared domain weighs up to 3, the same part of speech adds 1.5 (a different one
		// subtracts 1.5), spelling similarity adds up to 1.5 for glosses or 3 for words, a random
		// 0 to 1 breaks ties, and a word already used loses 3. For example, two nouns in the same
		// domain whose words are 75% alike score about 3 + 1.5 + 2.25 + random.
		addLine("      var score = getDomainScore(item, other) * 3 + getPartOfSpeechScore(item, other) +");
		addLine("                  getSpellingScore(right, text) * (answersAreGlosses ? 1.5 : 3) + Math.random() -");
		addLine("                  ((state.used.indexOf(other) >= 0) ? 3 : 0);");
		addLine("      candidates.push({ item: other, score: score });");
		addLine("    }");
		addLine("  });");
		// When too few candidates remain, similar meanings are let back in with a low score of -10
		// so that they are chosen last.
		addLine("  if (candidates.length < count) {");
		addLine("    state.pool.forEach(function(other) {");
		addLine("      if ((other !== item) && isSimilarMeaning(item, other)) { candidates.push({ item: other, score: -10 }); }");
		addLine("    });");
		addLine("  }");
		addLine("  candidates.sort(function(a, b) { return b.score - a.score; });");
		addLine("  var result = [];");
		// Starting with the right answer keeps any option from showing the same text as the
		// correct one.
		addLine("  var shown = [right];");
		addLine("  for (var i = 0; (i < candidates.length) && (result.length < count); i++) {");
		addLine("    var other = candidates[i].item;");
		addLine("    var text = simplify(answersAreGlosses ? other.g : other.w);");
		addLine("    var clash = result.some(function(chosen) { return isSimilarMeaning(chosen, other); });");
		addLine("    if ((shown.indexOf(text) < 0) && !clash) {");
		addLine("      result.push(other);");
		addLine("      shown.push(text);");
		addLine("    }");
		addLine("  }");
		// If the filters leave fewer than count, remaining candidates are added regardless of
		// repeated text or meaning; with a small pool the result can still be shorter than count.
		addLine("  for (var k = 0; (k < candidates.length) && (result.length < count); k++) {");
		addLine("    if (result.indexOf(candidates[k].item) < 0) { result.push(candidates[k].item); }");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		// Reduces a text to the form used for comparisons: lowercase and
		// without combining marks.
		addLine("function simplify(text) {");
		addLine("  var result = text.toLowerCase();");
		// NFD separates marks from their base letters so that markPattern can remove them, e.g.
		// "Café" becomes "cafe"; engines without normalize() only lowercase and trim.
		addLine("  if (result.normalize) { result = result.normalize('NFD').replace(markPattern, ''); }");
		addLine("  return result.trim();");
		addLine("}");
		addLine("function getDomainScore(a, b) {");
		addLine("  var best = 0;");
		// The best score over all pairs of the two items' domains; items without domains score 0.
		addLine("  (a.d || []).forEach(function(x) {");
		addLine("    (b.d || []).forEach(function(y) { best = Math.max(best, compareDomains(x, y)); });");
		addLine("  });");
		addLine("  return best;");
		addLine("}");
		// Numbered domains are related when they share a direct parent, when
		// one lies below the other, or, less so, when their top number is the same.
		addLine("function compareDomains(x, y) {");
		addLine("  var result = 0;");
		// Domain names that do not begin with a digit count only when they are exactly equal.
		addLine("  var numbered = /^\\d/.test(x) && /^\\d/.test(y);");
		addLine("  if (x === y) { result = 1; }");
		addLine("  else if (numbered) {");
		addLine("    var xs = x.split('.');");
		addLine("    var ys = y.split('.');");
		// For example "1.2.3" and "1.2.4" score 0.7, "1.2" and "1.2.3" score 0.6, "1.2" and
		// "1.5.1" score 0.25, and "1" and "2" score 0. Top-level codes such as "1" and "2" never
		// reach 0.7 because they have no parent.
		addLine("    if ((xs.length > 1) && (xs.length === ys.length) && (xs.slice(0, -1).join('.') === ys.slice(0, -1).join('.'))) { result = 0.7; }");
		addLine("    else if ((x.indexOf(y + '.') === 0) || (y.indexOf(x + '.') === 0)) { result = 0.6; }");
		addLine("    else if (xs[0] === ys[0]) { result = 0.25; }");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		addLine("function getPartOfSpeechScore(a, b) {");
		addLine("  var result = 0;");
		// Missing parts of speech on either side score 0 rather than the -1.5 for a mismatch.
		addLine("  if (a.p && b.p) { result = (simplifyPartOfSpeech(a.p) === simplifyPartOfSpeech(b.p)) ? 1.5 : -1.5; }");
		addLine("  return result;");
		addLine("}");
		addLine("function simplifyPartOfSpeech(p) {");
		// Trailing dots are removed after simplifying, so "N." and "n" count as the same part of
		// speech.
		addLine("  return simplify(p).replace(/[.]+$/, '');");
		addLine("}");
		addLine("function getSpellingScore(a, b) {");
		// Truncating to 40 characters bounds the edit distance, which costs the product of both
		// lengths.
		addLine("  a = a.substring(0, 40);");
		addLine("  b = b.substring(0, 40);");
		addLine("  var longest = Math.max(a.length, b.length);");
		// Similarity from 0 to 1: "casa" and "cosa" have distance 1 over length 4, giving 0.75.
		// Two empty texts give 0.
		addLine("  return (longest > 0) ? 1 - getEditDistance(a, b) / longest : 0;");
		addLine("}");
		// Levenshtein distance kept in two rows: previous holds the last row, current the row for
		// a's character i; insert, delete and substitute each cost 1.
		addLine("function getEditDistance(a, b) {");
		addLine("  var previous = [];");
		addLine("  for (var j = 0; j <= b.length; j++) { previous.push(j); }");
		addLine("  for (var i = 1; i <= a.length; i++) {");
		addLine("    var current = [i];");
		addLine("    for (var k = 1; k <= b.length; k++) {");
		addLine("      var cost = (a.charAt(i - 1) === b.charAt(k - 1)) ? 0 : 1;");
		addLine("      current.push(Math.min(previous[k] + 1, current[k - 1] + 1, previous[k - 1] + cost));");
		addLine("    }");
		addLine("    previous = current;");
		addLine("  }");
		addLine("  return previous[b.length];");
		addLine("}");
		// Glosses sharing at least half of their significant words count as
		// similar meanings.
		addLine("function getMeaningWords(gloss) {");
		// Words of one or two characters are ignored, so short function words do not make glosses
		// look alike.
		addLine("  return simplify(gloss).split(/[\\s,;:.()\\/!?]+/).filter(function(w) { return w.length > 2; });");
		addLine("}");
		addLine("function isSimilarMeaning(a, b) {");
		addLine("  var x = getMeaningWords(a.g);");
		addLine("  var y = getMeaningWords(b.g);");
		addLine("  var shared = x.filter(function(w) { return y.indexOf(w) >= 0; }).length;");
		// "big house" and "large house" share one word out of two each, and 1 × 2 ≥ 2 makes them
		// similar. Two glosses with no word of three or more characters are not similar, because
		// nothing is shared.
		addLine("  return (shared > 0) && (shared * 2 >= Math.min(x.length, y.length));");
		addLine("}");
		addLine("function showPairsRound(setup) {");
		addLine("  var c = clearContent();");
		addLine("  c.appendChild(makePrompt(T.pairsInstructions, true));");
		addLine("  if (!setup) {");
		addLine("    var item = itemAt(state.round);");
		// Looks forward through the pool for a word not yet used; if every word has been used, the
		// last one tried is kept.
		addLine("    for (var i = 0; (i < state.pool.length) && (state.used.indexOf(item) >= 0); i++) {");
		addLine("      item = itemAt(state.round + i);");
		addLine("    }");
		// chooseWrongAnswers supplies the other three so that no two pairs have the same text or a
		// similar meaning; the coin toss decides whether glosses or words are compared for that.
		addLine("    var items = [item].concat(chooseWrongAnswers(item, Math.random() < 0.5, 3));");
		// These words lose points in later selections, which spreads rounds over the pool.
		addLine("    state.used = state.used.concat(items);");
		// The word and gloss columns are shuffled separately, so matching pairs do not sit on the
		// same row.
		addLine("    setup = { words: shuffle(items).map(indexOfItem), glosses: shuffle(items).map(indexOfItem) };");
		addLine("  }");
		addLine("  state.setup = setup;");
		// Mistakes are kept from a restored progress so that a round with a wrong match stays
		// incorrect after reloading.
		addLine("  var mistakes = state.progress.mistakes || 0;");
		addLine("  state.pairs = { selected: null, matched: 0, mistakes: mistakes, count: setup.words.length };");
		addLine("  var grid = make('div', 'pairs');");
		addLine("  var words = make('div', 'pairs-column');");
		addLine("  var glosses = make('div', 'pairs-column');");
		addLine("  if (WORD_LANGUAGE && GLOSS_LANGUAGE) {");
		addLine("    words.appendChild(make('div', 'pairs-label word-label', WORD_LANGUAGE));");
		addLine("    glosses.appendChild(make('div', 'pairs-label gloss-label', GLOSS_LANGUAGE));");
		addLine("  }");
		addLine("  itemsAtIndexes(setup.words).forEach(function(item) { words.appendChild(makePair(item, true)); });");
		addLine("  itemsAtIndexes(setup.glosses).forEach(function(item) { glosses.appendChild(makePair(item, false)); });");
		addLine("  grid.appendChild(words);");
		addLine("  grid.appendChild(glosses);");
		addLine("  c.appendChild(grid);");
		addLine("  addFeedback(c);");
		addLine("  var matched = state.progress.matched || [];");
		// progress is emptied before the replay, because matchPair pushes each replayed match into
		// it again.
		addLine("  state.progress = { matched: [], mistakes: mistakes };");
		addLine("  matched.forEach(function(index) {");
		addLine("    var pair = [words, glosses].map(function(column) {");
		// Finds in each column the button whose item is ITEMS[index]; a pair is replayed only when
		// both buttons exist.
		addLine("      return [].filter.call(column.children, function(b) { return b.pairItem === ITEMS[index]; })[0];");
		addLine("    });");
		addLine("    if (pair[0] && pair[1]) { matchPair(pair[0], pair[1]); }");
		addLine("  });");
		addLine("}");
		addLine("function matchPair(s, b) {");
		addLine("  var p = state.pairs;");
		// Colors are taken in turn by match order, so a replayed round gets its colors from the
		// order of the saved matches.
		addLine("  var color = PAIR_COLORS[p.matched % PAIR_COLORS.length];");
		addLine("  [s, b].forEach(function(x) {");
		addLine("    x.classList.remove('incorrect', 'shake');");
		addLine("    x.classList.add('matched', 'pop');");
		addLine("    x.style.backgroundColor = color;");
		addLine("    x.style.borderColor = color;");
		addLine("  });");
		addLine("  p.matched++;");
		// The index in ITEMS is stored, which is what the replay in showPairsRound looks up.
		addLine("  state.progress.matched.push(indexOfItem(s.pairItem));");
		addLine("}");
		addLine("function makePair(item, isWord) {");
		addLine("  var b = makeText('button', 'pair', isWord ? item.w : item.g, isWord);");
		addLine("  b.type = 'button';");
		addLine("  b.pairItem = item;");
		addLine("  b.isWord = isWord;");
		addLine("  b.onclick = function() { selectPair(b); };");
		addLine("  return b;");
		addLine("}");
		addLine("function selectPair(b) {");
		addLine("  var p = state.pairs;");
		addLine("  var s = p.selected;");
		// Matched buttons and a finished round ignore taps.
		addLine("  if (b.classList.contains('matched') || (p.matched === p.count)) { return; }");
		// Three cases: a second tap on the selected button deselects it; a tap in the same column,
		// or with nothing selected, moves the selection there; a tap in the other column tests the
		// pair.
		addLine("  if (s === b) {");
		addLine("    b.classList.remove('selected');");
		addLine("    p.selected = null;");
		addLine("  }");
		addLine("  else if (!s || (s.isWord === b.isWord)) {");
		addLine("    if (s) { s.classList.remove('selected'); }");
		addLine("    b.classList.add('selected');");
		addLine("    p.selected = b;");
		addLine("  }");
		addLine("  else {");
		addLine("    s.classList.remove('selected');");
		addLine("    p.selected = null;");
		addLine("    if (s.pairItem === b.pairItem) {");
		addLine("      matchPair(s, b);");
		addLine("      setFeedback(true, '');");
		addLine("      if (p.matched === p.count) {");
		addLine("        setFeedback(true, (p.mistakes === 0) ? T.correct : '');");
		// A single wrong pairing during the round makes it score as incorrect, although it can
		// still be completed.
		addLine("        scoreRound(p.mistakes === 0);");
		addLine("      }");
		addLine("      else {");
		addLine("        reportState();");
		addLine("      }");
		addLine("    }");
		addLine("    else {");
		addLine("      p.mistakes++;");
		// Stored in progress as well so that a restored round keeps the mistake.
		addLine("      state.progress.mistakes = p.mistakes;");
		addLine("      reportState();");
		addLine("      setFeedback(false, T.tryAgain);");
		addLine("      [s, b].forEach(function(x) {");
		addLine("        x.classList.add('incorrect', 'shake');");
		addLine("        setTimeout(function() { x.classList.remove('incorrect', 'shake'); }, 600);");
		addLine("      });");
		addLine("    }");
		addLine("  }");
		addLine("}");
		// Splits a word into user-perceived characters, keeping combining marks
		// with their base letters.
		addLine("function splitGraphemes(text) {");
		addLine("  var result = [];");
		addLine("  if (window.Intl && Intl.Segmenter) {");
		// The segmenter is created once and reused; undefined uses the default locale.
		addLine("    if (!segmenter) { segmenter = new Intl.Segmenter(undefined, { granularity: 'grapheme' }); }");
		addLine("    var it = segmenter.segment(text)[Symbol.iterator]();");
		addLine("    for (var s = it.next(); !s.done; s = it.next()) { result.push(s.value.segment); }");
		addLine("  }");
		addLine("  else {");
		// match() with the global pattern returns null for an empty string, hence the empty array.
		addLine("    result = text.match(graphemePattern) || [];");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		addLine("function getLetterIndexes(graphemes) {");
		addLine("  var result = [];");
		addLine("  for (var i = 0; i < graphemes.length; i++) {");
		// Collects the positions of graphemes that are letters, so "o'clock" gives every position
		// except the apostrophe.
		addLine("    if (letterPattern.test(graphemes[i])) { result.push(i); }");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		addLine("function showLettersWord(setup) {");
		addLine("  var c = clearContent();");
		addLine("  if (!setup) {");
		addLine("    var newItem = itemAt(state.round);");
		addLine("    var newGraphemes = splitGraphemes(newItem.w);");
		addLine("    var indexes = shuffle(getLetterIndexes(newGraphemes));");
		// The letters game hides about a third of the letters, from 1 to 4: 3 letters hide 1, 7
		// hide 2, 10 hide 3 and 13 or more hide 4. The spelling game hides all of them.
		addLine("    var count = (GAME === 'spell') ? indexes.length : Math.max(1, Math.min(4, Math.round(indexes.length / 3)));");
		// Sorting puts the slots in word order after the random choice.
		addLine("    var newMissing = indexes.slice(0, count).sort(function(a, b) { return a - b; });");
		addLine("    var newLetters = newMissing.map(function(i) { return newGraphemes[i]; });");
		// Tiles are the missing letters plus decoy letters, shuffled together.
		addLine("    var newOrder = shuffle(newLetters.concat(chooseExtraLetters(newGraphemes, newLetters, getExtraLetterCount(newLetters))));");
		// In the spelling game, avoid a tile order which already spells the word.
		addLine("    if (GAME === 'spell') { newOrder = scrambleSpellLetters(newOrder, newLetters); }");
		// Unlike the item, the tile order is stored as the letters themselves, so a restore shows
		// the same tray.
		addLine("    setup = { item: indexOfItem(newItem), missing: newMissing, order: newOrder };");
		addLine("  }");
		addLine("  state.setup = setup;");
		addLine("  var item = itemAtIndex(setup.item);");
		addLine("  var graphemes = splitGraphemes(item.w);");
		addLine("  var missing = setup.missing;");
		// target is the slot the next tapped tile goes into; mistake comes from the saved progress
		// so that a restored word that had a wrong try still scores incorrect.
		addLine("  var L = { slots: [], tiles: [], target: null, mistake: !!state.progress.mistake, done: false };");
		addLine("  state.letters = L;");
		addLine("  c.appendChild(makePrompt((GAME === 'spell') ? T.spellInstructions : T.lettersInstructions, true));");
		addLine("  c.appendChild(makeText('div', 'clue', item.g, false));");
		addLine("  var row = makeText('div', 'word-row', null, true);");
		// Words over six graphemes get a smaller font in the spelling game, where every letter is
		// a slot.
		addLine("  if ((GAME === 'spell') && (graphemes.length > 6)) { row.style.fontSize = '1.7em'; }");
		addLine("  graphemes.forEach(function(g, i) {");
		addLine("    if (missing.indexOf(i) >= 0) {");
		addLine("      var slot = make('span', 'slot');");
		// Each slot keeps its expected grapheme for checkLetters and skipLetters.
		addLine("      slot.answer = g;");
		addLine("      slot.tile = null;");
		addLine("      slot.onclick = function() { tapSlot(slot); };");
		addLine("      L.slots.push(slot);");
		addLine("      row.appendChild(slot);");
		addLine("    }");
		addLine("    else {");
		addLine("      row.appendChild(make('span', 'letter', g));");
		addLine("    }");
		addLine("  });");
		addLine("  c.appendChild(row);");
		addLine("  var tray = makeText('div', 'tray', null, true);");
		addLine("  setup.order.forEach(function(g) {");
		addLine("    var tile = makeButton('tile w', g, function() { tapTile(tile); });");
		addLine("    tile.letter = g;");
		addLine("    tile.placedIn = null;");
		// A press only records the start; pointermove turns it into a drag once the finger has
		// moved, and a plain tap reaches the click handler instead.
		addLine("    tile.addEventListener('pointerdown', function(e) { startDrag(tile, e); });");
		addLine("    L.tiles.push(tile);");
		addLine("    tray.appendChild(tile);");
		addLine("  });");
		addLine("  c.appendChild(tray);");
		addLine("  addFeedback(c);");
		addLine("  var actions = make('div', 'actions');");
		addLine("  var skip = makeButton('action', T.skip, skipLetters);");
		addLine("  skip.id = 'skip';");
		addLine("  actions.appendChild(skip);");
		addLine("  c.appendChild(actions);");
		// Picks the first empty slot as the initial target.
		addLine("  updateTarget();");
		addLine("}");
		// In the spelling game, the first half of the words gets no extra letters.
		addLine("function getExtraLetterCount(letters) {");
		// For example, a round in the second half of a 10-word spelling game gets 3 extra letters
		// for a 5-letter word, since Math.round(2.5) is 3, and 4 for a 9-letter word.
		addLine("  var result = (letters.length <= 2) ? 2 : 3;");
		addLine("  if (GAME === 'spell') {");
		addLine("    result = (state.round < Math.ceil(state.total / 2)) ? 0 : Math.min(4, Math.max(2, Math.round(letters.length / 2)));");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		addLine("function scrambleSpellLetters(order, letters) {");
		addLine("  var result = order;");
		// Reshuffles up to ten times while the first tiles, in order, spell the hidden letters; a
		// word whose tiles all match, such as a repeated letter, stops after ten tries.
		addLine("  for (var i = 0; (i < 10) && (result.slice(0, letters.length).join('') === letters.join('')); i++) {");
		addLine("    result = shuffle(order);");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		// Extra letters prefer the same kind (vowel or consonant) as the
		// missing letters, so that they cannot be ruled out at a glance.
		addLine("function chooseExtraLetters(graphemes, letters, count) {");
		addLine("  var candidates = getExtraLetterCandidates(graphemes);");
		addLine("  var result = [];");
		// The kinds of the missing letters are used in turn. Taken candidates are removed, so no
		// decoy appears twice, and the loop stops early when the candidates run out.
		addLine("  for (var i = 0; (i < count) && (candidates.length > 0); i++) {");
		addLine("    var kind = getLetterKind(letters[i % letters.length]);");
		addLine("    var index = 0;");
		addLine("    for (var j = 0; j < candidates.length; j++) {");
		// When no candidate of the wanted kind remains, index stays 0 and the first candidate is
		// taken.
		addLine("      if ((kind === 'other') || (getLetterKind(candidates[j]) === kind)) { index = j; break; }");
		addLine("    }");
		addLine("    result.push(candidates.splice(index, 1)[0]);");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		// The kind of a simplified letter is decided by whether it occurs in this string.
		addLine("var VOWELS = 'aeiou\\u00E6\\u00F8\\u0153\\u0250\\u0251\\u0252\\u0254\\u0259\\u025B\\u025C\\u0264\\u0268\\u026A\\u026F\\u0275\\u0289\\u028A\\u028C' +");
		addLine("             '\\u0430\\u0435\\u0438\\u043E\\u0443\\u044B\\u044D\\u044E\\u044F';");
		// Letters outside this range count as 'other', which in chooseExtraLetters accepts any
		// candidate.
		addLine("var CLASSIFIED_LETTER = makePattern('^[a-z\\\\u00DF-\\\\u02AF\\\\u0430-\\\\u044F]$', 'u', /^[a-z]$/);");
		addLine("function getLetterKind(g) {");
		// Simplifying first classifies an accented letter by its base letter, so "é" counts like
		// "e".
		addLine("  var base = simplify(g);");
		addLine("  var result = 'other';");
		addLine("  if (CLASSIFIED_LETTER.test(base)) { result = (VOWELS.indexOf(base) >= 0) ? 'vowel' : 'consonant'; }");
		addLine("  return result;");
		addLine("}");
		// Candidates are lowercase letters from the pool which do not occur in the word.
		addLine("function getExtraLetterCandidates(graphemes) {");
		// Letters are compared in simplified form, so a word with "e" gets no "é" as a decoy,
		// which would otherwise look like a right answer.
		addLine("  var inWord = graphemes.map(function(g) { return simplify(g); });");
		addLine("  var candidates = [];");
		addLine("  var keys = [];");
		addLine("  state.pool.forEach(function(other) {");
		addLine("    splitGraphemes(other.w).forEach(function(g) {");
		addLine("      var key = simplify(g);");
		addLine("      var isCapital = (g !== g.toLowerCase());");
		// Capital letters are skipped, and each simplified letter is taken once, however often it
		// occurs in the pool.
		addLine("      if (letterPattern.test(g) && !isCapital && (inWord.indexOf(key) < 0) && (keys.indexOf(key) < 0)) {");
		addLine("        candidates.push(g);");
		addLine("        keys.push(key);");
		addLine("      }");
		addLine("    });");
		addLine("  });");
		addLine("  return shuffle(candidates);");
		addLine("}");
		addLine("function updateTarget() {");
		addLine("  var L = state.letters;");
		// A target that has been filled is dropped; the loop then picks the first empty slot, and
		// once every slot is filled there is no target.
		addLine("  if (L.target && L.target.tile) { L.target = null; }");
		addLine("  for (var i = 0; (i < L.slots.length) && !L.target; i++) {");
		addLine("    if (!L.slots[i].tile) { L.target = L.slots[i]; }");
		addLine("  }");
		// The highlight is removed from all slots once the word is done.
		addLine("  L.slots.forEach(function(s) { s.classList.toggle('target', (s === L.target) && !L.done); });");
		addLine("}");
		addLine("function tapSlot(slot) {");
		addLine("  var L = state.letters;");
		addLine("  if (!L.done) {");
		// Tapping a filled slot sends its tile back to the tray and makes that slot the target for
		// the next tile.
		addLine("    if (slot.tile) { returnTile(slot.tile); }");
		addLine("    L.target = slot;");
		addLine("    updateTarget();");
		addLine("  }");
		addLine("}");
		addLine("function tapTile(tile) {");
		// A finished drag is followed by a click on the same tile; ignoring clicks within 400 ms
		// of a drag end keeps the tile from also being placed in the target slot.
		addLine("  if (tile.dragEnded && (Date.now() - tile.dragEnded < 400)) { return; }");
		addLine("  if (!tile.classList.contains('used')) { placeTile(tile, state.letters.target); }");
		addLine("}");
		addLine("function placeTile(tile, slot) {");
		addLine("  var L = state.letters;");
		// A tap with no empty target slot does nothing.
		addLine("  if (L.done || !slot) { return; }");
		addLine("  if (slot.tile) { returnTile(slot.tile); }");
		addLine("  slot.tile = tile;");
		addLine("  tile.placedIn = slot;");
		addLine("  slot.textContent = tile.letter;");
		addLine("  slot.classList.remove('pop');");
		// Reading offsetWidth forces a layout between removing and adding 'pop', so the animation
		// restarts on each placement.
		addLine("  void slot.offsetWidth;");
		addLine("  slot.classList.add('filled', 'pop');");
		addLine("  tile.classList.add('used');");
		addLine("  L.target = null;");
		addLine("  updateTarget();");
		addLine("  checkLetters();");
		addLine("}");
		addLine("function returnTile(tile) {");
		addLine("  var slot = tile.placedIn;");
		addLine("  if (slot) {");
		addLine("    slot.tile = null;");
		addLine("    slot.textContent = '';");
		addLine("    slot.classList.remove('filled', 'incorrect', 'pop');");
		addLine("  }");
		addLine("  tile.placedIn = null;");
		addLine("  tile.classList.remove('used');");
		addLine("}");
		addLine("function checkLetters() {");
		addLine("  var L = state.letters;");
		addLine("  var wrong = [];");
		addLine("  for (var i = 0; i < L.slots.length; i++) {");
		// Nothing is checked until every slot holds a tile.
		addLine("    if (!L.slots[i].tile) { return; }");
		// Tiles are compared by letter, so when a word contains the same letter twice, either tile
		// fits either slot.
		addLine("    if (L.slots[i].tile.letter !== L.slots[i].answer) { wrong.push(L.slots[i]); }");
		addLine("  }");
		addLine("  if (wrong.length === 0) {");
		addLine("    L.slots.forEach(function(s) { s.classList.add('correct'); });");
		addLine("    setFeedback(true, T.correct);");
		// Scores as correct only if no earlier try in this word was wrong.
		addLine("    finishLetters(!L.mistake);");
		addLine("  }");
		addLine("  else {");
		addLine("    L.mistake = true;");
		addLine("    state.progress.mistake = true;");
		addLine("    reportState();");
		addLine("    setFeedback(false, T.tryAgain);");
		addLine("    wrong.forEach(function(s) { s.classList.add('incorrect', 'shake'); });");
		addLine("    var wrongTiles = wrong.map(function(s) { return s.tile; });");
		addLine("    setTimeout(function() {");
		addLine("      wrong.forEach(function(s, i) {");
		addLine("        s.classList.remove('incorrect', 'shake');");
		// Wrong tiles go back to the tray after the shake, but only if the player has not replaced
		// them meanwhile and the word is not finished.
		addLine("        if ((s.tile === wrongTiles[i]) && !L.done) { returnTile(s.tile); }");
		addLine("      });");
		addLine("      updateTarget();");
		addLine("    }, 800);");
		addLine("  }");
		addLine("}");
		addLine("function finishLetters(correct) {");
		addLine("  var L = state.letters;");
		addLine("  L.done = true;");
		// The skip button is hidden so that a finished word cannot be skipped.
		addLine("  document.getElementById('skip').classList.add('hidden');");
		addLine("  L.tiles.forEach(function(t) { t.classList.add('used'); });");
		addLine("  updateTarget();");
		addLine("  scoreRound(correct);");
		addLine("}");
		addLine("function skipLetters() {");
		addLine("  var L = state.letters;");
		addLine("  if (!L.done) {");
		// Shows the expected letters in the slots; tiles already placed are overwritten by the
		// answer text.
		addLine("    L.slots.forEach(function(s) {");
		addLine("      s.textContent = s.answer;");
		addLine("      s.classList.remove('incorrect', 'shake');");
		addLine("      s.classList.add('revealed');");
		addLine("    });");
		addLine("    L.tiles.forEach(function(t) { t.classList.add('used'); });");
		addLine("    setFeedback(false, '');");
		addLine("    finishLetters(false);");
		addLine("  }");
		addLine("}");
		addLine("function startDrag(tile, e) {");
		addLine("  if (!state.letters.done && !tile.classList.contains('used')) {");
		// Starting a drag is refused when the word is finished or the tile is already placed.
		addLine("    drag = { tile: tile, x: e.clientX, y: e.clientY, ghost: null, over: null };");
		addLine("  }");
		addLine("}");
		addLine("function getSlotAt(x, y) {");
		addLine("  var el = document.elementFromPoint(x, y);");
		addLine("  while (el && !(el.classList && el.classList.contains('slot'))) { el = el.parentNode; }");
		addLine("  return el;");
		addLine("}");
		addLine("document.addEventListener('pointermove', function(e) {");
		addLine("  if (drag) {");
		// The ghost appears only after a move of more than 8 pixels in x plus y, e.g. 5 across and
		// 4 down; smaller moves leave a tap to the click handler.
		addLine("    if (!drag.ghost && (Math.abs(e.clientX - drag.x) + Math.abs(e.clientY - drag.y) > 8)) {");
		addLine("      var r = drag.tile.getBoundingClientRect();");
		addLine("      drag.offsetX = drag.x - r.left;");
		addLine("      drag.offsetY = drag.y - r.top;");
		// The ghost is cloned before 'used' is added to the original, and the tile stays hidden in
		// the tray while it is dragged.
		addLine("      drag.ghost = drag.tile.cloneNode(true);");
		addLine("      drag.ghost.classList.add('dragging');");
		addLine("      drag.ghost.style.width = r.width + 'px';");
		addLine("      drag.ghost.style.height = r.height + 'px';");
		addLine("      document.body.appendChild(drag.ghost);");
		addLine("      drag.tile.classList.add('used');");
		addLine("    }");
		addLine("    if (drag.ghost) {");
		// Once dragging, default touch handling such as scrolling is stopped.
		addLine("      e.preventDefault();");
		addLine("      drag.ghost.style.left = (e.clientX - drag.offsetX) + 'px';");
		addLine("      drag.ghost.style.top = (e.clientY - drag.offsetY) + 'px';");
		// The ghost has pointer-events: none in the style sheet, so elementFromPoint finds the
		// slot beneath it.
		addLine("      var slot = getSlotAt(e.clientX, e.clientY);");
		addLine("      if (drag.over !== slot) {");
		addLine("        if (drag.over) { drag.over.classList.remove('over'); }");
		addLine("        if (slot) { slot.classList.add('over'); }");
		addLine("        drag.over = slot;");
		addLine("      }");
		addLine("    }");
		addLine("  }");
		addLine("});");
		addLine("function endDrag(e) {");
		addLine("  var d = drag;");
		// drag is cleared first so that later pointer moves are ignored.
		addLine("  drag = null;");
		addLine("  if (d && d.ghost) {");
		addLine("    d.ghost.parentNode.removeChild(d.ghost);");
		addLine("    d.tile.classList.remove('used');");
		addLine("    d.tile.dragEnded = Date.now();");
		addLine("    if (d.over) { d.over.classList.remove('over'); }");
		// The tile is placed only when the pointer is released over a slot; a cancel or a release
		// elsewhere returns it to the tray. A press without a ghost changes nothing here and is
		// handled as a tap.
		addLine("    if ((e.type === 'pointerup') && d.over) { placeTile(d.tile, d.over); }");
		addLine("  }");
		addLine("}");
		addLine("document.addEventListener('pointerup', endDrag);");
		addLine("document.addEventListener('pointercancel', endDrag);");
		addLine("function showResult() {");
		addLine("  var c = clearContent();");
		addLine("  var result = make('div', 'result');");
		addLine("  result.appendChild(make('div', 'result-score', String(state.score)));");
		addLine("  result.appendChild(make('div', 'result-text', format(T.result, state.score, state.total)));");
		addLine("  c.appendChild(result);");
		addLine("  var actions = make('div', 'actions');");
		addLine("  actions.appendChild(makeButton('action', T.close, function() { goToLink(CLOSE_ACTION); }));");
		addLine("  actions.appendChild(makeButton('action primary', T.playAgain, function() { startGame(null); }));");
		addLine("  c.appendChild(actions);");
		// Reporting the result lets a reloaded game show the result screen rather than replay.
		addLine("  reportState();");
		addLine("}");
		addLine("function showMessage(text) {");
		// The header is hidden because a message replaces the game entirely.
		addLine("  document.getElementById('header').className = 'hidden';");
		addLine("  var c = clearContent();");
		addLine("  c.appendChild(make('div', 'message', text));");
		addLine("  var actions = make('div', 'actions');");
		addLine("  actions.appendChild(makeButton('action', T.close, function() { goToLink(CLOSE_ACTION); }));");
		addLine("  c.appendChild(actions);");
		addLine("}");
	}

	/**
	 * Writes the JavaScript for the word search game. Each puzzle places
	 * words from the vocabulary in a square grid, using more directions in
	 * later rounds. Words are selected by dragging across the grid or by
	 * tapping their first and last cells.
	 */
	private void writeWordSearchJavaScript() {
		// Each direction is a [row step, column step] pair. The first round places words only
		// rightwards and downwards, the second adds the two downward-right and upward-right
		// diagonals, and the third and later rounds use all eight, including reversed words.
		addLine("var SEARCH_DIRECTIONS = [[[0, 1], [1, 0]],");
		addLine("                         [[0, 1], [1, 0], [1, 1], [-1, 1]],");
		addLine("                         [[0, 1], [1, 0], [1, 1], [-1, 1], [0, -1], [-1, 0], [-1, -1], [1, -1]]];");
		// At most six words per puzzle, in a square grid from 7 to 10 cells wide.
		addLine("var SEARCH_WORDS = 6;");
		addLine("var SEARCH_MIN_SIZE = 7;");
		addLine("var SEARCH_MAX_SIZE = 10;");
		addLine("var search = null;");
		addLine("var searchDrag = null;");
		addLine("function getSearchLetters(word) {");
		// Lowercasing lets grid cells and typed words compare equal regardless of capitals.
		addLine("  return splitGraphemes(word.toLowerCase());");
		addLine("}");
		addLine("function isSearchWord(item) {");
		addLine("  var letters = getSearchLetters(item.w);");
		// A word must have 3 to 10 graphemes, all letters, so words with spaces, hyphens or digits
		// are left out; the upper limit is the largest grid size.
		addLine("  return (letters.length >= 3) && (letters.length <= SEARCH_MAX_SIZE) &&");
		addLine("         (getLetterIndexes(letters).length === letters.length);");
		addLine("}");
		// Unused words are preferred. Words sharing a meaning and words whose
		// spellings contain one another are not chosen together.
		addLine("function chooseSearchWords() {");
		// The pool is already shuffled, so unused words come in random order, followed by used
		// ones in new random order.
		addLine("  var unused = state.pool.filter(function(item) { return state.used.indexOf(item) < 0; });");
		addLine("  var used = state.pool.filter(function(item) { return state.used.indexOf(item) >= 0; });");
		addLine("  var candidates = unused.concat(shuffle(used));");
		addLine("  var result = [];");
		addLine("  for (var i = 0; (i < candidates.length) && (result.length < SEARCH_WORDS); i++) {");
		addLine("    var item = candidates[i];");
		addLine("    var text = getSearchLetters(item.w).join('');");
		addLine("    var clash = result.some(function(chosen) {");
		addLine("      var other = chosen.letters.join('');");
		// "cat" and "cats" clash because one contains the other, as the shorter could be found
		// inside the longer in the grid.
		addLine("      return (other.indexOf(text) >= 0) || (text.indexOf(other) >= 0) || isSimilarMeaning(chosen.item, item);");
		addLine("    });");
		addLine("    if (!clash) { result.push({ item: item, letters: getSearchLetters(item.w) }); }");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		// Larger grids are tried until every chosen word fits, up to the maximum size.
		addLine("function makeWordSearch() {");
		// Rounds beyond the last entry of SEARCH_DIRECTIONS keep using all eight directions.
		addLine("  var directions = SEARCH_DIRECTIONS[Math.min(state.round, SEARCH_DIRECTIONS.length - 1)];");
		addLine("  var chosen = chooseSearchWords();");
		// Longer words are placed first, while the grid still has room.
		addLine("  chosen.sort(function(a, b) { return b.letters.length - a.letters.length; });");
		addLine("  var longest = chosen.length ? chosen[0].letters.length : 0;");
		addLine("  var best = null;");
		// Grid sizes run from the larger of 7 and the longest word up to 10, stopping as soon as
		// every chosen word fits; a longest word of 8 tries sizes 8, 9 and 10.
		addLine("  for (var size = Math.max(SEARCH_MIN_SIZE, longest); (size <= SEARCH_MAX_SIZE) && !(best && (best.words.length === chosen.length)); size++) {");
		addLine("    var grid = [];");
		addLine("    for (var r = 0; r < size; r++) {");
		addLine("      var row = [];");
		addLine("      for (var c = 0; c < size; c++) { row.push(null); }");
		addLine("      grid.push(row);");
		addLine("    }");
		addLine("    var words = [];");
		addLine("    var counts = directions.map(function() { return 0; });");
		addLine("    chosen.forEach(function(w) {");
		addLine("      var place = placeSearchWord(grid, w.letters, directions, counts);");
		// Stores the word's index in ITEMS with its starting cell and direction; skipWordSearch
		// uses these to outline the word.
		addLine("      if (place) { words.push({ i: indexOfItem(w.item), r: place[0], c: place[1], dr: place[2], dc: place[3] }); }");
		addLine("    });");
		// The grid with the most placed words is kept; words that fit in no size are left out of
		// the puzzle and not marked used.
		addLine("    if (!best || (words.length > best.words.length)) { best = { grid: grid, words: words }; }");
		addLine("  }");
		addLine("  fillSearchGrid(best.grid);");
		addLine("  best.words = shuffle(best.words);");
		// Only the words actually placed are marked used.
		addLine("  state.used = state.used.concat(best.words.map(function(w) { return itemAtIndex(w.i); }));");
		addLine("  return best;");
		addLine("}");
		// Directions used less often are tried first; cells may only be shared
		// where the letters agree.
		addLine("function placeSearchWord(grid, letters, directions, counts) {");
		addLine("  var size = grid.length;");
		addLine("  var result = null;");
		// Directions are shuffled and then ordered by how often this puzzle has used them, so
		// rarely used directions are tried first.
		addLine("  var order = shuffle(directions.map(function(d, i) { return i; }));");
		addLine("  order.sort(function(a, b) { return counts[a] - counts[b]; });");
		addLine("  for (var attempt = 0; (attempt < 240) && !result; attempt++) {");
		// Each direction gets 30 random starts in turn, cycling through the list within 240
		// attempts: two directions get four turns each, eight directions one each.
		addLine("    var index = order[Math.floor(attempt / 30) % order.length];");
		addLine("    var d = directions[index];");
		addLine("    var span = letters.length - 1;");
		// The start range keeps the whole word inside the grid: in a 7-wide grid a 5-letter word
		// (span 4) going right may start in columns 0 to 2, and one going up-right in rows 4 to 6
		// and columns 0 to 2.
		addLine("    var minR = (d[0] < 0) ? span : 0;");
		addLine("    var maxR = (d[0] > 0) ? size - 1 - span : size - 1;");
		addLine("    var minC = (d[1] < 0) ? span : 0;");
		addLine("    var maxC = (d[1] > 0) ? size - 1 - span : size - 1;");
		addLine("    if ((maxR >= minR) && (maxC >= minC)) {");
		addLine("      var r = minR + Math.floor(Math.random() * (maxR - minR + 1));");
		addLine("      var c = minC + Math.floor(Math.random() * (maxC - minC + 1));");
		addLine("      var fits = true;");
		addLine("      for (var i = 0; (i < letters.length) && fits; i++) {");
		addLine("        var cell = grid[r + d[0] * i][c + d[1] * i];");
		// Words may cross only where they need the same letter.
		addLine("        fits = (cell === null) || (cell === letters[i]);");
		addLine("      }");
		addLine("      if (fits) {");
		addLine("        for (var k = 0; k < letters.length; k++) { grid[r + d[0] * k][c + d[1] * k] = letters[k]; }");
		addLine("        result = [r, c, d[0], d[1]];");
		// Counting placed directions spreads later words over directions not yet used.
		addLine("        counts[index]++;");
		addLine("      }");
		addLine("    }");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		// Leftover cells are filled with letters from the vocabulary.
		addLine("function fillSearchGrid(grid) {");
		addLine("  var letters = [];");
		// Letters are drawn with their frequency in the whole pool, so common letters fill more
		// cells and the filler looks like the words.
		addLine("  state.pool.forEach(function(item) { letters = letters.concat(getSearchLetters(item.w)); });");
		addLine("  grid.forEach(function(row) {");
		addLine("    for (var c = 0; c < row.length; c++) {");
		addLine("      if (row[c] === null) { row[c] = letters[Math.floor(Math.random() * letters.length)]; }");
		addLine("    }");
		addLine("  });");
		addLine("}");
		addLine("function showWordSearch(setup) {");
		addLine("  var c = clearContent();");
		// A new puzzle is generated only when no restored setup is given.
		addLine("  if (!setup) { setup = makeWordSearch(); }");
		addLine("  state.setup = setup;");
		addLine("  var found = state.progress.found || [];");
		addLine("  var hints = state.progress.hints || [];");
		// progress is reset before the replay below, because showSearchHint and markSearchFound
		// record everything again.
		addLine("  state.progress = { found: [], hints: [] };");
		// Holds the cells by row and column, the clue entries, skip outlines, a pending tap start,
		// the next color, and whether a hint was used or the puzzle is done.
		addLine("  search = { size: setup.grid.length, cells: [], words: [], outlines: [], start: null, colors: 0, hinted: false, done: false };");
		addLine("  c.appendChild(makePrompt(T.wordSearchInstructions, true));");
		addLine("  var grid = make('div', 'search-grid w');");
		addLine("  grid.dir = WORD_DIR;");
		addLine("  grid.style.gridTemplateColumns = 'repeat(' + search.size + ', 1fr)';");
		addLine("  setup.grid.forEach(function(row, r) {");
		addLine("    search.cells.push([]);");
		addLine("    row.forEach(function(letter, col) {");
		// Each cell shows one grapheme and remembers its position for getSearchLine.
		addLine("      var cell = make('div', 'search-cell', letter);");
		addLine("      cell.searchRow = r;");
		addLine("      cell.searchCol = col;");
		addLine("      search.cells[r].push(cell);");
		addLine("      grid.appendChild(cell);");
		addLine("    });");
		addLine("  });");
		addLine("  grid.addEventListener('pointerdown', startSearchDrag);");
		addLine("  search.grid = grid;");
		addLine("  c.appendChild(grid);");
		addLine("  var clues = make('div', 'search-clues');");
		addLine("  setup.words.forEach(function(placed) {");
		addLine("    var item = itemAtIndex(placed.i);");
		// The clue shows the gloss and letter count; the word itself is hidden by CSS until it is
		// hinted or found.
		addLine("    var w = { placed: placed, item: item, letters: getSearchLetters(item.w), found: false };");
		addLine("    w.clue = makeButton('search-clue', null, function() { showSearchHint(w); });");
		addLine("    w.clue.appendChild(makeText('span', 'search-word', item.w, true));");
		addLine("    w.clue.appendChild(makeText('span', 'search-gloss', item.g, false));");
		addLine("    w.clue.appendChild(make('span', 'search-length', '(' + w.letters.length + ')'));");
		addLine("    search.words.push(w);");
		addLine("    clues.appendChild(w.clue);");
		addLine("  });");
		addLine("  search.clues = clues;");
		addLine("  c.appendChild(clues);");
		addLine("  search.hint = make('div', 'hint', T.wordSearchHint);");
		addLine("  c.appendChild(search.hint);");
		addLine("  addFeedback(c);");
		addLine("  var actions = make('div', 'actions');");
		addLine("  var skip = makeButton('action', T.skip, skipWordSearch);");
		addLine("  skip.id = 'skip';");
		addLine("  actions.appendChild(skip);");
		addLine("  c.appendChild(actions);");
		// Sizing runs after the grid is in the page, because it needs the grid's rendered width.
		addLine("  sizeSearchGrid();");
		addLine("  hints.forEach(function(index) { if (search.words[index]) { showSearchHint(search.words[index]); } });");
		addLine("  found.forEach(function(f) {");
		addLine("    var w = search.words[f.w];");
		// Found words are replayed from their stored end cells, so the same line and a fresh color
		// sequence are shown.
		addLine("    var line = getSearchLine(search.cells[f.a[0]][f.a[1]], search.cells[f.b[0]][f.b[1]]);");
		addLine("    if (w) { markSearchFound(w, line); }");
		addLine("  });");
		addLine("}");
		addLine("function sizeSearchGrid() {");
		addLine("  if (search && search.grid) {");
		// The 12 pixels are the grid's padding on both sides, and the gaps are 3 pixels. A
		// 412-pixel grid with 10 columns gives (400 - 27) / 10, about 37.3 pixels per cell and a
		// 21-pixel font; cells do not shrink below 10 pixels.
		addLine("    var width = search.grid.clientWidth - 12;");
		addLine("    var cell = Math.max(10, (width - 3 * (search.size - 1)) / search.size);");
		addLine("    search.grid.style.gridAutoRows = cell + 'px';");
		addLine("    search.grid.style.fontSize = Math.round(cell * 0.55) + 'px';");
		// Outlines are positioned from cell offsets, so they are recomputed whenever the cells
		// change size.
		addLine("    search.outlines.forEach(placeSearchOutline);");
		addLine("  }");
		addLine("}");
		addLine("window.addEventListener('resize', sizeSearchGrid);");
		addLine("function showSearchHint(w) {");
		// Taps on a found or already hinted clue, or after the puzzle ends, do nothing.
		addLine("  if (!w.found && !search.done && !w.clue.classList.contains('hinted')) {");
		addLine("    w.clue.classList.add('hinted');");
		// Any hint makes the puzzle score as incorrect when finished.
		addLine("    search.hinted = true;");
		addLine("    state.progress.hints.push(search.words.indexOf(w));");
		addLine("    reportState();");
		addLine("  }");
		addLine("}");
		// A selection snaps to the nearest of the eight directions.
		addLine("function getSearchLine(start, end) {");
		addLine("  var dr = end.searchRow - start.searchRow;");
		addLine("  var dc = end.searchCol - start.searchCol;");
		// The line is as long as the larger of the row and column distances.
		addLine("  var length = Math.max(Math.abs(dr), Math.abs(dc));");
		addLine("  var result = [start];");
		addLine("  if (length > 0) {");
		// From (2,2) to (5,4): atan2(3, 2) is about 0.98 radians, which rounds to one eighth-turn,
		// so the steps are +1 row and +1 column, giving (3,3), (4,4) and (5,5).
		addLine("    var angle = Math.round(Math.atan2(dr, dc) / (Math.PI / 4)) * (Math.PI / 4);");
		addLine("    var sr = Math.round(Math.sin(angle));");
		addLine("    var sc = Math.round(Math.cos(angle));");
		addLine("    for (var i = 1; i <= length; i++) {");
		addLine("      var r = start.searchRow + sr * i;");
		addLine("      var c = start.searchCol + sc * i;");
		// The line stops at the grid edge, so it can be shorter than the distance.
		addLine("      if ((r < 0) || (c < 0) || (r >= search.size) || (c >= search.size)) { break; }");
		addLine("      result.push(search.cells[r][c]);");
		addLine("    }");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
		addLine("function getSearchCellAt(x, y) {");
		addLine("  var el = document.elementFromPoint(x, y);");
		// Climbs from the element under the pointer to the cell that carries a row number; outside
		// the grid this gives null.
		addLine("  while (el && (el.searchRow === undefined)) { el = el.parentNode; }");
		addLine("  return el;");
		addLine("}");
		addLine("function showSearchSelection(line) {");
		addLine("  search.cells.forEach(function(row) {");
		addLine("    row.forEach(function(cell) { cell.classList.toggle('selecting', line.indexOf(cell) >= 0); });");
		addLine("  });");
		addLine("}");
		// Dragging selects a line; a tap marks a start cell, and a second tap on
		// another cell selects the line between the two.
		addLine("function startSearchDrag(e) {");
		addLine("  var cell = getSearchCellAt(e.clientX, e.clientY);");
		addLine("  if (search && !search.done && cell) {");
		// Stops the browser from scrolling or selecting text while a line is drawn.
		addLine("    e.preventDefault();");
		addLine("    searchDrag = { start: cell, end: cell };");
		// With a pending tap start, the line from it to the pressed cell is previewed.
		addLine("    showSearchSelection(search.start ? getSearchLine(search.start, cell) : [cell]);");
		addLine("  }");
		addLine("}");
		addLine("document.addEventListener('pointermove', function(e) {");
		addLine("  if (searchDrag) {");
		addLine("    e.preventDefault();");
		addLine("    var cell = getSearchCellAt(e.clientX, e.clientY);");
		// The selection is redrawn only when the pointer reaches a different cell.
		addLine("    if (cell && (cell !== searchDrag.end)) {");
		addLine("      searchDrag.end = cell;");
		addLine("      showSearchSelection(getSearchLine(searchDrag.start, cell));");
		addLine("    }");
		addLine("  }");
		addLine("});");
		addLine("function endSearchDrag(e) {");
		addLine("  var d = searchDrag;");
		addLine("  searchDrag = null;");
		addLine("  if (d) {");
		// A cancelled pointer clears both the drag and any pending start.
		addLine("    if (e.type !== 'pointerup') {");
		addLine("      search.start = null;");
		addLine("      showSearchSelection([]);");
		addLine("    }");
		// A drag across cells checks the line from its first to its last cell.
		addLine("    else if (d.end !== d.start) {");
		addLine("      search.start = null;");
		addLine("      checkSearchLine(getSearchLine(d.start, d.end));");
		addLine("    }");
		// A tap on another cell while a start is pending checks the line between the two.
		addLine("    else if (search.start && (search.start !== d.start)) {");
		addLine("      var line = getSearchLine(search.start, d.start);");
		addLine("      search.start = null;");
		addLine("      checkSearchLine(line);");
		addLine("    }");
		addLine("    else {");
		// A tap on the pending start cancels it; otherwise the tapped cell becomes the start.
		addLine("      search.start = (search.start === d.start) ? null : d.start;");
		addLine("      showSearchSelection(search.start ? [search.start] : []);");
		addLine("    }");
		addLine("  }");
		addLine("}");
		addLine("document.addEventListener('pointerup', endSearchDrag);");
		addLine("document.addEventListener('pointercancel', endSearchDrag);");
		addLine("function checkSearchLine(line) {");
		addLine("  showSearchSelection([]);");
		// The line is read in both directions, so a word can be selected from either end.
		addLine("  var text = line.map(function(cell) { return cell.textContent; }).join('');");
		addLine("  var back = line.slice().reverse().map(function(cell) { return cell.textContent; }).join('');");
		addLine("  var match = null;");
		addLine("  search.words.forEach(function(w) {");
		addLine("    var word = w.letters.join('');");
		// Lengths must match as well as text, and the first unfound word that matches is taken; a
		// line spelling a listed word also counts when it is not where the word was placed.
		addLine("    if (!w.found && !match && (line.length === w.letters.length) && ((word === text) || (word === back))) { match = w; }");
		addLine("  });");
		addLine("  if (match) {");
		addLine("    markSearchFound(match, line);");
		addLine("    var left = search.words.filter(function(w) { return !w.found; }).length;");
		addLine("    if (left === 0) {");
		addLine("      search.clues.classList.add('hidden');");
		// The congratulation appears only when no hint was used.
		addLine("      setFeedback(true, search.hinted ? '' : T.correct);");
		addLine("      finishWordSearch(!search.hinted);");
		addLine("    }");
		addLine("    else {");
		addLine("      setFeedback(true, '');");
		addLine("      reportState();");
		addLine("    }");
		addLine("  }");
		addLine("  else {");
		addLine("    line.forEach(function(cell) {");
		addLine("      cell.classList.add('wrong');");
		// A wrong line flashes red for half a second.
		addLine("      setTimeout(function() { cell.classList.remove('wrong'); }, 500);");
		addLine("    });");
		addLine("  }");
		addLine("}");
		addLine("function markSearchFound(w, line) {");
		// Colors go round the PAIR_COLORS list in the order words are found.
		addLine("  var color = PAIR_COLORS[search.colors % PAIR_COLORS.length];");
		addLine("  search.colors++;");
		addLine("  w.found = true;");
		addLine("  line.forEach(function(cell) {");
		addLine("    cell.classList.add('found');");
		addLine("    cell.style.backgroundColor = color;");
		addLine("  });");
		addLine("  w.clue.classList.add('found', 'pop');");
		addLine("  w.clue.style.backgroundColor = color;");
		addLine("  w.clue.style.borderColor = color;");
		addLine("  var last = line[line.length - 1];");
		// Saves the clue index and the two end cells, which is what the replay in showWordSearch
		// reads back.
		addLine("  state.progress.found.push({ w: search.words.indexOf(w), a: [line[0].searchRow, line[0].searchCol],");
		addLine("                              b: [last.searchRow, last.searchCol] });");
		addLine("}");
		addLine("function finishWordSearch(correct) {");
		addLine("  search.done = true;");
		addLine("  search.start = null;");
		addLine("  showSearchSelection([]);");
		addLine("  search.hint.classList.add('hidden');");
		// Hides the whole actions row that contains the skip button.
		addLine("  document.getElementById('skip').parentNode.classList.add('hidden');");
		addLine("  scoreRound(correct);");
		addLine("}");
		// Skipping outlines the words not yet found.
		addLine("function skipWordSearch() {");
		addLine("  if (!search.done) {");
		addLine("    search.words.forEach(function(w) {");
		addLine("      if (!w.found) {");
		// Outlines are drawn from the placed start and direction, not from a selected line.
		addLine("        var outline = { w: w, el: make('div', 'search-outline') };");
		addLine("        search.grid.appendChild(outline.el);");
		addLine("        search.outlines.push(outline);");
		addLine("        placeSearchOutline(outline);");
		addLine("        w.clue.classList.add('hinted');");
		addLine("      }");
		addLine("    });");
		addLine("    setFeedback(false, '');");
		// Skipping scores the puzzle as incorrect.
		addLine("    finishWordSearch(false);");
		addLine("  }");
		addLine("}");
		addLine("function placeSearchOutline(outline) {");
		addLine("  var p = outline.w.placed;");
		addLine("  var n = outline.w.letters.length - 1;");
		addLine("  var a = search.cells[p.r][p.c];");
		addLine("  var b = search.cells[p.r + p.dr * n][p.c + p.dc * n];");
		addLine("  var ax = a.offsetLeft + a.offsetWidth / 2;");
		addLine("  var ay = a.offsetTop + a.offsetHeight / 2;");
		addLine("  var bx = b.offsetLeft + b.offsetWidth / 2;");
		addLine("  var by = b.offsetTop + b.offsetHeight / 2;");
		addLine("  var height = a.offsetHeight * 0.92;");
		// The width is the distance between the end cells' centers plus one cell height, so the
		// rounded ends cover the first and last cells.
		addLine("  var width = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay)) + height;");
		addLine("  var s = outline.el.style;");
		addLine("  s.width = width + 'px';");
		addLine("  s.height = height + 'px';");
		// The box is centered on the midpoint of the two centers before the rotation, so rotating
		// about its center lays it along the line.
		addLine("  s.left = ((ax + bx - width) / 2) + 'px';");
		addLine("  s.top = ((ay + by - height) / 2) + 'px';");
		addLine("  s.borderRadius = (height * 0.3) + 'px';");
		// atan2 gives the angle of the line in radians; for a downward diagonal it is a quarter of
		// pi.
		addLine("  s.transform = 'rotate(' + Math.atan2(by - ay, bx - ax) + 'rad)';");
		addLine("}");
	}

	/**
	 * Writes the JavaScript which reports the game state through goToLink()
	 * and restores it, storing each word by its index in the vocabulary.
	 */
	private void writeStateJavaScript() {
		addLine("function readSavedState(text) {");
		addLine("  var result = null;");
		addLine("  try {");
		// Malformed JSON is treated like no saved state.
		addLine("    result = text ? JSON.parse(text) : null;");
		addLine("  }");
		addLine("  catch (e) {");
		addLine("    result = null;");
		addLine("  }");
		// A state saved by another game is ignored.
		addLine("  return (result && (result.game === GAME)) ? result : null;");
		addLine("}");
		addLine("function indexOfItem(item) {");
		// Returns -1 for an object not in ITEMS; every item used by the games comes from ITEMS, so
		// this holds for the stored words.
		addLine("  return ITEMS.indexOf(item);");
		addLine("}");
		addLine("function itemAtIndex(index) {");
		addLine("  var item = ITEMS[index];");
		// A missing index throws, which makes startGame or startFlashcards abandon the restore.
		addLine("  if (!item) { throw new Error('No word ' + index); }");
		addLine("  return item;");
		addLine("}");
		addLine("function itemsAtIndexes(indexes) {");
		addLine("  return indexes.map(itemAtIndex);");
		addLine("}");
		addLine("function getGameState() {");
		addLine("  var result = null;");
		// A flashcard deck is reported in preference to a game state; startGame clears fc for
		// other games.
		addLine("  if (fc) {");
		addLine("    result = { game: GAME, cards: fc.cards.map(indexOfItem), position: fc.position, front: fc.front,");
		addLine("               glossFirst: fc.glossFirst };");
		addLine("  }");
		addLine("  else if (state) {");
		addLine("    result = { game: GAME, pool: state.pool.map(indexOfItem), round: state.round, score: state.score,");
		addLine("               used: state.used.map(indexOfItem), cells: state.cells, finished: state.finished,");
		// setup and progress are saved as they are; they already hold item indexes rather than
		// objects.
		addLine("               setup: state.setup, progress: state.progress };");
		addLine("  }");
		addLine("  return result ? JSON.stringify(result) : '';");
		addLine("}");
		addLine("function reportState() {");
		addLine("  var text = REPORTS_STATE ? getGameState() : '';");
		// The JSON is URI-encoded after the state prefix, which getStateFromAction decodes on the
		// host.
		addLine("  if (text) { goToLink(STATE_ACTION + encodeURIComponent(text)); }");
		addLine("}");
		// A finished round continues with the next one.
		addLine("function restoreState(saved) {");
		// Words are resolved through itemAtIndex, so a state saved with another vocabulary throws
		// here.
		addLine("  state.pool = itemsAtIndexes(saved.pool);");
		addLine("  state.round = saved.round;");
		addLine("  state.score = saved.score;");
		addLine("  state.used = itemsAtIndexes(saved.used);");
		addLine("  state.cells = saved.cells || [];");
		addLine("  state.progress = saved.progress || {};");
		// An unfinished round returns its setup so that showRound rebuilds the same round; a
		// finished one returns null.
		addLine("  var result = saved.finished ? null : saved.setup;");
		addLine("  if (saved.finished) {");
		// For example, a state saved after round index 3 was scored resumes at round index 4, with
		// its progress cleared; if that equals the total, startGame shows the result.
		addLine("    state.round++;");
		addLine("    state.progress = {};");
		addLine("  }");
		addLine("  return result;");
		addLine("}");
	}

	/**
	 * Writes the JavaScript for the flashcards: a card deck which flips at a
	 * tap and moves to another card with a swipe or the buttons.
	 */
	private void writeFlashcardsJavaScript() {
		// The flashcard deck: the card order, position, side shown, whether glosses come first, an
		// animation lock and the time of the last drag.
		addLine("var fc = null;");
		// In right-to-left words, the next card comes from the other side and swipes work in
		// reverse.
		addLine("var CARDS_RTL = (WORD_DIR === 'rtl');");
		addLine("var SHUFFLE_ICON = '" + escapeJs(ICON_SHUFFLE) + "';");
		// A saved deck is used only if its position is valid.
		addLine("function startFlashcards(cards, saved) {");
		addLine("  document.getElementById('header').className = 'hidden';");
		addLine("  document.body.classList.add('cards');");
		addLine("  var c = clearContent();");
		// An empty deck shows a message and leaves fc null, so no state is reported.
		addLine("  if (cards.length === 0) {");
		addLine("    c.appendChild(make('div', 'message', T.noCards));");
		addLine("    return;");
		addLine("  }");
		// The deck starts shuffled with the side choice from local storage; a valid saved deck
		// replaces this below.
		addLine("  fc = { cards: shuffle(cards), position: 0, front: true, glossFirst: loadGlossFirst(), busy: false, dragEnded: 0 };");
		addLine("  if (saved) {");
		addLine("    try {");
		addLine("      var savedCards = itemsAtIndexes(saved.cards);");
		addLine("      if ((savedCards.length > 0) && (saved.position >= 0) && (saved.position < savedCards.length)) {");
		addLine("        fc.cards = savedCards;");
		addLine("        fc.position = saved.position;");
		addLine("        fc.front = !!saved.front;");
		// A saved side choice overrides the one in local storage only when it is a boolean.
		addLine("        if (typeof saved.glossFirst === 'boolean') { fc.glossFirst = saved.glossFirst; }");
		addLine("      }");
		addLine("    }");
		addLine("    catch (e) {");
		// itemsAtIndexes throws before anything is assigned, so the fresh shuffled deck remains.
		addLine("      fc.position = 0;");
		addLine("    }");
		addLine("  }");
		addLine("  var area = make('div', 'card-area');");
		addLine("  var card = make('div', 'card');");
		addLine("  card.id = 'card';");
		addLine("  card.tabIndex = 0;");
		addLine("  card.setAttribute('role', 'button');");
		addLine("  area.appendChild(card);");
		addLine("  c.appendChild(area);");
		addLine("  c.appendChild(make('div', 'hint', T.tapToTurn));");
		addLine("  var actions = make('div', 'actions card-actions');");
		// Previous leaves the card to the right in left-to-right words and to the left in
		// right-to-left ones; next does the opposite.
		addLine("  var previous = makeButton('action', null, function() { moveCard(false, CARDS_RTL); });");
		// The back chevron gets an extra class so that CSS can mirror it.
		addLine("  previous.insertAdjacentHTML('beforeend', CHEVRON.replace('class=\"chevron\"', 'class=\"chevron back\"'));");
		addLine("  previous.appendChild(make('span', '', T.previous));");
		addLine("  var shuffleButton = makeButton('action', null, shuffleCards);");
		addLine("  shuffleButton.insertAdjacentHTML('beforeend', SHUFFLE_ICON);");
		addLine("  shuffleButton.appendChild(make('span', '', T.shuffle));");
		addLine("  var next = makeButton('action primary', null, function() { moveCard(true, !CARDS_RTL); });");
		addLine("  next.appendChild(make('span', '', T.next));");
		addLine("  next.insertAdjacentHTML('beforeend', CHEVRON);");
		addLine("  [previous, shuffleButton, next].forEach(function(b) { actions.appendChild(b); });");
		addLine("  c.appendChild(actions);");
		addLine("  addCardGestures(card);");
		addLine("  showCard();");
		addLine("}");
		addLine("function showCard() {");
		addLine("  var card = document.getElementById('card');");
		addLine("  var item = fc.cards[fc.position];");
		// The word shows when the front is up and glosses are not first, or when the back is up
		// and glosses are first.
		addLine("  var showWord = (fc.front !== fc.glossFirst);");
		addLine("  card.className = 'card ' + (fc.front ? 'front' : 'back');");
		addLine("  card.innerHTML = '';");
		addLine("  var lines = make('div', 'card-lines');");
		addLine("  if (showWord) {");
		addLine("    lines.appendChild(makeText('div', 'card-word', item.w, true));");
		addLine("  }");
		addLine("  else {");
		// Glosses may hold several lines, one per gloss language; empty lines are skipped but
		// still count for the color class.
		addLine("    var glosses = item.g.split('\\n');");
		addLine("    var count = glosses.filter(function(g) { return g; }).length;");
		// Two lines get the "two" class and more get "many", which shrink the text.
		addLine("    if (count > 1) { lines.className += (count === 2) ? ' two' : ' many'; }");
		addLine("    glosses.forEach(function(gloss, i) {");
		addLine("      if (gloss) {");
		// A single gloss over 40 characters uses a smaller font.
		addLine("        var className = ((count === 1) && (gloss.length > 40)) ? 'card-gloss long' : 'card-gloss';");
		// Lines after the first cycle through the gloss color classes: the Java array length
		// writes 4 into the script, so the sixth line (index 5) gets lang-1. The dark color list
		// has the same length, so the classes match the CSS rules.
		addLine("        if (i > 0) { className += ' lang-' + (((i - 1) % " + GLOSS_COLORS_LIGHT.length + ") + 1); }");
		addLine("        lines.appendChild(makeText('div', className, gloss, false));");
		addLine("      }");
		addLine("    });");
		addLine("  }");
		addLine("  card.appendChild(lines);");
		// The part of speech appears only on the gloss side.
		addLine("  if (!showWord && item.p) { card.appendChild(makeText('div', 'card-pos', item.p, false)); }");
		addLine("  reportState();");
		addLine("}");
		// Word and gloss may swap sides for the whole deck; the choice is kept in local storage.
		addLine("function swapCardSides() {");
		addLine("  if (fc && !fc.busy) {");
		addLine("    fc.glossFirst = !fc.glossFirst;");
		// An empty string reads as false when loaded; storage errors, such as disabled storage,
		// are ignored and the choice lasts only for this page.
		addLine("    try { localStorage.setItem('flashcards-gloss-first', fc.glossFirst ? '1' : ''); } catch (e) { }");
		addLine("    fc.front = true;");
		addLine("    showCard();");
		// Hiding the card without a transition and then fading it in over 200 ms shows the change.
		addLine("    setCardTransform('', 0, 0);");
		addLine("    setCardTransform('', 1, 200);");
		addLine("  }");
		addLine("}");
		addLine("function loadGlossFirst() {");
		addLine("  var result = false;");
		addLine("  try { result = !!localStorage.getItem('flashcards-gloss-first'); } catch (e) { }");
		addLine("  return result;");
		addLine("}");
		addLine("function setCardTransform(transform, opacity, ms) {");
		addLine("  var card = document.getElementById('card');");
		// A duration of 0 disables the transition so that the card jumps to the given state.
		addLine("  card.style.transition = ms ? ('transform ' + ms + 'ms ease-out, opacity ' + ms + 'ms') : 'none';");
		addLine("  card.style.transform = transform;");
		addLine("  card.style.opacity = opacity;");
		// Forces a layout so that a following call animates from this state rather than merging
		// with it.
		addLine("  void card.offsetWidth;");
		addLine("}");
		addLine("function flipCard() {");
		addLine("  if (!fc.busy) {");
		// busy blocks flips, moves and swaps until the whole animation has finished.
		addLine("    fc.busy = true;");
		addLine("    setCardTransform('rotateY(90deg)', 1, 150);");
		addLine("    setTimeout(function() {");
		addLine("      fc.front = !fc.front;");
		addLine("      showCard();");
		// The new side jumps to the opposite edge-on angle and then turns back to flat, so the
		// flip looks continuous.
		addLine("      setCardTransform('rotateY(-90deg)', 1, 0);");
		addLine("      setCardTransform('', 1, 150);");
		addLine("      setTimeout(function() { fc.busy = false; }, 160);");
		addLine("    }, 150);");
		addLine("  }");
		addLine("}");
		addLine("function moveCard(forward, exitToLeft) {");
		addLine("  if (!fc.busy) {");
		addLine("    fc.busy = true;");
		addLine("    var side = exitToLeft ? -1 : 1;");
		addLine("    setCardTransform('translateX(' + (side * 120) + '%) rotate(' + (side * 8) + 'deg)', 0, 180);");
		addLine("    setTimeout(function() {");
		addLine("      var count = fc.cards.length;");
		// Wraps around the deck: with 5 cards, going back from position 0 gives (0 - 1 + 5) % 5 =
		// 4.
		addLine("      fc.position = (fc.position + (forward ? 1 : -1) + count) % count;");
		addLine("      fc.front = true;");
		addLine("      showCard();");
		// The new card starts off-screen on the opposite side and slides in.
		addLine("      setCardTransform('translateX(' + (-side * 100) + '%) rotate(' + (-side * 8) + 'deg)', 0, 0);");
		addLine("      setCardTransform('', 1, 250);");
		addLine("      setTimeout(function() { fc.busy = false; }, 260);");
		addLine("    }, 180);");
		addLine("  }");
		addLine("}");
		addLine("function shuffleCards() {");
		addLine("  if (!fc.busy) {");
		addLine("    fc.cards = shuffle(fc.cards);");
		// Shuffling starts again at the first card, front side up.
		addLine("    fc.position = 0;");
		addLine("    fc.front = true;");
		addLine("    showCard();");
		addLine("    setCardTransform('', 0, 0);");
		addLine("    setCardTransform('', 1, 200);");
		addLine("  }");
		addLine("}");
		// A drag follows the finger and a long enough swipe moves to another
		// card, in the reading direction of the words. dragEnded keeps the
		// click which follows a drag from flipping the card.
		addLine("function addCardGestures(card) {");
		addLine("  var down = null;");
		addLine("  card.addEventListener('pointerdown', function(e) {");
		addLine("    if (!fc.busy) {");
		addLine("      down = { x: e.clientX, dragging: false };");
		// Pointer capture keeps later moves on the card even when the finger leaves it; a failing
		// call is ignored.
		addLine("      try { card.setPointerCapture(e.pointerId); } catch (ex) { }");
		addLine("    }");
		addLine("  });");
		addLine("  card.addEventListener('pointermove', function(e) {");
		addLine("    if (down) {");
		addLine("      var dx = e.clientX - down.x;");
		// Movement of up to 10 pixels still counts as a tap.
		addLine("      if (!down.dragging && (Math.abs(dx) > 10)) { down.dragging = true; }");
		addLine("      if (down.dragging) {");
		// The tilt grows with the distance, reaching 8 degrees when dragged a full card width.
		addLine("        setCardTransform('translateX(' + dx + 'px) rotate(' + (8 * dx / Math.max(1, card.offsetWidth)) + 'deg)', 1, 0);");
		addLine("      }");
		addLine("    }");
		addLine("  });");
		addLine("  function endDrag(e) {");
		addLine("    var d = down;");
		addLine("    down = null;");
		addLine("    if (d && d.dragging) {");
		addLine("      var dx = e.clientX - d.x;");
		addLine("      fc.dragEnded = Date.now();");
		// A release more than a quarter of the card width away, e.g. 81 pixels on a 320-pixel
		// card, moves to another card; a shorter drag or a cancel slides the card back.
		addLine("      if ((e.type === 'pointerup') && (Math.abs(dx) > card.offsetWidth / 4)) {");
		addLine("        var swipedLeft = (dx < 0);");
		// Swiping left moves forward in left-to-right words and backward in right-to-left ones,
		// and the card leaves on the swiped side.
		addLine("        moveCard(swipedLeft !== CARDS_RTL, swipedLeft);");
		addLine("      }");
		addLine("      else {");
		addLine("        setCardTransform('', 1, 250);");
		addLine("      }");
		addLine("    }");
		addLine("  }");
		addLine("  card.addEventListener('pointerup', endDrag);");
		addLine("  card.addEventListener('pointercancel', endDrag);");
		addLine("  card.addEventListener('click', function() {");
		// The click that follows a drag's release is ignored within 400 ms, so a swipe does not
		// flip the card.
		addLine("    if (Date.now() - fc.dragEnded > 400) { flipCard(); }");
		addLine("  });");
		addLine("  card.addEventListener('keydown', function(e) {");
		// Enter and Space flip the focused card; preventDefault stops Space from scrolling the
		// page.
		addLine("    if ((e.key === 'Enter') || (e.key === ' ')) {");
		addLine("      e.preventDefault();");
		addLine("      flipCard();");
		addLine("    }");
		addLine("  });");
		addLine("}");
	}

	/**
	 * All colors are derived from the viewer background, the default text color and the
	 * "ui.bar.action" style, so the games follow the configured theme.
	 */
	private void writeCss(WritingSystem interfaceLang) {
		String background = getConfig().getViewerBackgroundColor();
		String foreground = getConfig().getDefaultTextColor();
		// The accent comes from the action bar style. With too little
		// contrast against the background, it is blended from the text color.
		String accent = getColor("ui.bar.action", "background-color", foreground);
		String onAccent = getColor("ui.bar.action", "color", "#FFFFFF");
		// For example, an action bar color close to the background is replaced by a blend of
		// background and text color with ratio 0.3; if blending yields nothing, the original
		// accent is kept.
		if (ColorUtils.getContrastRatio(accent, background) < MIN_ACCENT_CONTRAST)
			accent = getBlendedColor(background, foreground, 0.3, accent);
		// A dark background switches surfaces from lighter tints with shadows to tinted fills with
		// borders.
		boolean isDark = ColorUtils.isDarkColor(background);
		// On light backgrounds the page has a faint tint of the accent and
		// surfaces are lighter; on dark backgrounds, borders mark the surfaces.
		String page = isDark ? background : getBlendedColor(background, accent, 0.06, background);
		String surface = isDark ? getBlendedColor(background, foreground, 0.10, "rgba(128,128,128,.12)") :
			getBlendedColor(background, "#FFFFFF", 0.75, "#FFFFFF");
		String surfaceBorder = isDark ? getBlendedColor(background, foreground, 0.20, "rgba(128,128,128,.3)") : "transparent";
		String shadow = isDark ? "none" : "0 1px 3px rgba(0,0,0,.10)";
		String raisedShadow = isDark ? "none" : "0 4px 10px rgba(0,0,0,.16)";
		String hoverFilter = isDark ? "brightness(1.2)" : "brightness(.95)";
		// Accent-colored text needs enough contrast with the page.
		String accentText = (ColorUtils.getContrastRatio(accent, page) >= 3) ? accent : foreground;
		String interfaceFont = "sans-serif";
		// A custom interface font is quoted when needed and backed by sans-serif.
		if (interfaceLang != null && !interfaceLang.usesSystemFont()) {
			interfaceFont = quoteFontFamily(interfaceLang.getFontFamily()) + ", sans-serif";
		}
		addLine("* { box-sizing: border-box; -webkit-tap-highlight-color: transparent; }");
		addLine("html, body { margin: 0; padding: 0; }");
		// Text cannot be selected while playing.
		addLine("body { color: " + foreground + "; background: " + page + "; font-family: " + interfaceFont + "; font-size: 17px; " +
			"-webkit-user-select: none; user-select: none; -webkit-touch-callout: none; }");
		// Words and glosses use the fonts of their writing systems.
		addLine(".w { font-family: " + getFontFamily("ui.list-item-title-", mWordWs) + "sans-serif; }");
		addLine(".g { font-family: " + getFontFamily("ui.list-item-subtitle-", mGlossWs) + "sans-serif; }");
		addLine(".hidden { display: none !important; }");
		if (hasPhoneScreen()) {
			// The phone frame's styles get the page color as their background.
			addLine(getPhonePreview().getCss(page));
			// Flashcards use the plain background.
			addLine("html.phone-frame body.cards .screen { background: " + background + "; }");
			// The language chooser covers the whole phone screen.
			addLine("#language-overlay { position: fixed; left: 0; top: 0; right: 0; bottom: 0; z-index: 1000; " +
				"display: flex; align-items: center; justify-content: center; background: rgba(0,0,0,.4); }");
			// Inside the phone frame, the overlay is positioned within the frame instead of the
			// whole window.
			addLine("html.phone-frame #language-overlay { position: absolute; }");
			addLine(".language-dialog { width: 88%; max-width: 420px; max-height: 85%; overflow-y: auto; " +
				"border-radius: 8px; box-shadow: 0 8px 24px rgba(0,0,0,.3); }");
			addLine(".language-dialog iframe { display: block; width: 100%; height: 300px; border: 0; }");
		}
		addLine("button { font-size: inherit; }");
		// Chevrons are mirrored for right-to-left text.
		addLine("svg.chevron { flex: 0 0 auto; width: 24px; height: 24px; fill: currentColor; }");
		// The back chevron rules further down undo this mirroring so that it points the other way.
		addLine("[dir=rtl] svg.chevron { transform: scaleX(-1); }");
		// The menu.
		addLine(".menu { display: flex; flex-direction: column; gap: 12px; max-width: 640px; margin: 0 auto; padding: 16px; }");
		addLine(".menu-item { display: flex; align-items: center; gap: 16px; padding: 14px 16px; " +
			"border: 1px solid " + surfaceBorder + "; border-radius: 14px; color: inherit; background: " + surface + "; " +
			"box-shadow: " + shadow + "; text-decoration: none; " +
			"transition: filter .15s, transform .15s; }");
		addLine(".menu-item:active { transform: scale(.98); }");
		addLine(".menu-icon { flex: 0 0 auto; display: flex; align-items: center; justify-content: center; " +
			"width: 52px; height: 52px; border-radius: 12px; background: " + accent + "; }");
		addLine(".menu-icon svg { width: 30px; height: 30px; fill: " + onAccent + "; color: " + onAccent + "; }");
		addLine(".menu-text { flex: 1; min-width: 0; }");
		addLine(".menu-title { display: block; font-size: 1.15em; font-weight: bold; }");
		addLine(".menu-info { display: block; margin-top: 3px; font-size: .92em; line-height: 1.35; opacity: .72; }");
		addLine(".menu-item svg.chevron { opacity: .45; }");
		// The header border is only visible on dark backgrounds.
		addLine("#header { position: sticky; top: 0; z-index: 10; padding: 10px 16px 12px; " +
			"background: " + surface + "; " +
			"border-bottom: 1px solid " + surfaceBorder + "; " +
			"box-shadow: 0 1px 4px rgba(0,0,0,.08); }");
		addLine(".header-main { display: flex; align-items: center; justify-content: space-between; gap: 10px; }");
		addLine(".round { font-size: .9em; opacity: .85; }");
		addLine(".round b { color: " + accentText + "; }");
		addLine(".score-pill { flex: 0 0 auto; padding: 3px 11px; border-radius: 13px; color: " + onAccent + "; " +
			"background: " + accent + "; font-size: .9em; font-weight: bold; white-space: nowrap; }");
		addLine(".status-row { display: grid; gap: 4px; margin-top: 8px; }");
		addLine(".cell { height: 6px; border-radius: 3px; background: rgba(128,128,128,.22); transition: background-color .2s; }");
		addLine(".cell.current { background: " + accent + "; }");
		addLine(".cell.correct { background: " + CORRECT_COLOR + "; }");
		addLine(".cell.incorrect { background: " + INCORRECT_COLOR + "; }");
		addLine("#content { max-width: 640px; margin: 0 auto; padding: 16px 16px 32px; }");
		addLine(".prompt { display: table; margin: 4px auto 14px; padding: 6px 14px; border-radius: 16px; " +
			"background: " + surface + "; " +
			"border: 1px solid " + surfaceBorder + "; " +
			"box-shadow: " + shadow + "; font-size: .9em; text-align: center; }");
		addLine(".prompt svg { width: 17px; height: 17px; margin-inline-end: 6px; vertical-align: -3px; fill: currentColor; opacity: .7; }");
		addLine(".question { margin: 8px 0 24px; font-size: 2em; font-weight: bold; text-align: center; overflow-wrap: anywhere; }");
		addLine(".question.g { font-size: 1.5em; font-weight: normal; }");
		addLine(".answers { display: grid; grid-template-columns: 1fr; gap: 10px; }");
		addLine(".answers.cols-2 { grid-template-columns: 1fr 1fr; }");
		// Answers, pairs and tiles share one raised button look; later rules refine each.
		addLine(".answer, .pair, .tile { min-height: 52px; padding: 12px 14px; border: 1px solid " + surfaceBorder + "; border-radius: 12px; " +
			"color: inherit; background: " + surface + "; box-shadow: " + shadow + "; " +
			"text-align: center; overflow-wrap: anywhere; cursor: pointer; " +
			"transition: background-color .15s, border-color .15s, opacity .2s, transform .15s, box-shadow .15s, filter .15s; }");
		addLine(".answer.w, .pair.w { font-size: 1.3em; }");
		addLine(".answer:active, .pair:active, .tile:active { transform: scale(.98); }");
		addLine(".answers { gap: 12px; }");
		addLine(".answer { min-height: 64px; }");
		addLine(".answer.g { font-size: 1.2em; }");
		addLine(".answer.w { font-size: 1.45em; }");
		addLine(".answered .answer { cursor: default; }");
		// After answering, options that are neither right nor chosen fade.
		addLine(".answered .answer:not(.correct):not(.incorrect) { opacity: .5; }");
		// The fixed game colors carry white text, which user styles must not override.
		addLine(".correct, .incorrect { color: #FFFFFF !important; }");
		addLine(".answer.correct, .slot.correct { background: " + CORRECT_COLOR + "; border-color: " + CORRECT_COLOR + "; }");
		addLine(".answer.incorrect, .pair.incorrect, .slot.incorrect { background: " + INCORRECT_COLOR + "; border-color: " + INCORRECT_COLOR + "; }");
		addLine(".feedback { min-height: 34px; margin-top: 16px; text-align: center; }");
		addLine(".feedback.good, .feedback.bad { display: table; margin-left: auto; margin-right: auto; padding: 6px 14px; " +
			"border-radius: 17px; color: #FFFFFF; font-weight: bold; }");
		addLine(".feedback.good { background: " + CORRECT_COLOR + "; }");
		addLine(".feedback.bad { background: " + INCORRECT_COLOR + "; }");
		addLine(".actions { display: flex; flex-wrap: wrap; justify-content: center; gap: 10px; margin-top: 18px; }");
		addLine(".action { display: inline-flex; align-items: center; justify-content: center; gap: 7px; min-width: 96px; min-height: 44px; padding: 9px 18px; " +
			"border: 0; border-radius: 8px; color: inherit; background: rgba(128,128,128,.16); font: inherit; cursor: pointer; }");
		addLine(".action.primary { color: " + onAccent + "; background: " + accent + "; font-weight: bold; }");
		addLine(".action svg.chevron { width: 21px; height: 21px; }");
		addLine("@keyframes shake { 0%, 100% { transform: translateX(0); } 20%, 60% { transform: translateX(-6px); } 40%, 80% { transform: translateX(6px); } }");
		addLine(".shake { animation: shake .35s; }");
		addLine("@keyframes pop { 0%, 100% { transform: scale(1); } 50% { transform: scale(1.08); } }");
		addLine(".pop { animation: pop .3s; }");
		// Pairs: a column of words beside a column of glosses.
		addLine(".pairs { display: grid; grid-template-columns: 1fr 1fr; gap: 10px; }");
		addLine(".pairs-column { display: flex; flex-direction: column; gap: 10px; }");
		addLine(".pair { position: relative; flex: 1; display: flex; align-items: center; justify-content: center; }");
		// Word buttons in pairs get an accent bar at the start edge, which follows the text
		// direction.
		addLine(".pair.w { font-weight: bold; border-inline-start: 4px solid " + accent + "; }");
		addLine(".pairs-label { text-align: center; font-size: .68em; font-weight: bold; letter-spacing: .06em; text-transform: uppercase; overflow-wrap: anywhere; }");
		addLine(".word-label { color: " + accentText + "; }");
		addLine(".gloss-label { opacity: .6; }");
		addLine(".answers:not(.cols-2) .answer { min-height: 52px; padding-top: 8px; padding-bottom: 8px; }");
		// In portrait, pairs and two-column answers grow with the screen height, within limits.
		addLine("@media (orientation: portrait) {");
		addLine("  .pairs { margin-top: 26px; }");
		addLine("  .pair { min-height: max(52px, min(110px, calc((100vh - 330px) / 4))); }");
		addLine("  .answers.cols-2 .answer { min-height: max(64px, min(96px, calc((100vh - 360px) / 4))); }");
		addLine("}");
		addLine(".pair.selected { color: " + onAccent + "; background: " + accent + "; border-color: " + accent + "; transform: translateY(-2px); box-shadow: " + raisedShadow + "; }");
		addLine(".pair.matched { color: #FFFFFF; cursor: default; opacity: .92; box-shadow: none; }");
		// Matched pairs show a check mark in the start corner.
		addLine(".pair.matched::before { content: '\\2713'; position: absolute; top: 3px; inset-inline-start: 7px; font-size: 14px; font-weight: bold; line-height: 1; }");
		// Letters game: the word with slots for missing letters, and letter tiles in a tray.
		addLine(".clue { margin: 6px 0 22px; font-size: 1.35em; text-align: center; overflow-wrap: anywhere; }");
		addLine(".word-row { margin: 0 0 28px; font-size: 2.2em; line-height: 1.6; text-align: center; overflow-wrap: anywhere; }");
		// The zero width space gives empty slots their text height.
		addLine(".slot { display: inline-block; min-width: 1.15em; height: 1.4em; margin: 0 2px; padding: 0 3px; line-height: 1.3em; vertical-align: baseline; " +
			"border-bottom: 3px solid currentColor; border-radius: 6px 6px 0 0; background: rgba(128,128,128,.12); text-align: center; cursor: pointer; transition: background-color .15s; }");
		// The zero-width space gives an empty slot the height of a line of text.
		addLine(".slot::before { content: '\\200B'; }");
		addLine(".slot.target { background: rgba(128,128,128,.30); }");
		addLine(".slot.over { background: rgba(128,128,128,.45); }");
		addLine(".slot.revealed { opacity: .65; }");
		addLine(".tray { display: flex; flex-wrap: wrap; justify-content: center; gap: 10px; min-height: 62px; }");
		addLine(".tile { min-width: 58px; min-height: 58px; padding: 4px 12px; font-size: 1.6em; touch-action: none; box-shadow: 0 2px 4px rgba(0,0,0,.15); }");
		// visibility keeps the tile's space in the tray, so the remaining tiles do not move.
		addLine(".tile.used { visibility: hidden; }");
		// The ghost clone must stay visible although it is a copy of a tray tile, and
		// pointer-events: none lets elementFromPoint see the slot under it.
		addLine(".tile.dragging { position: fixed; z-index: 100; visibility: visible; pointer-events: none; opacity: .9; transform: scale(1.1); box-shadow: 0 6px 14px rgba(0,0,0,.3); }");
		// Word search: a square grid of letter cells in the word writing system.
		// Selection colors are fixed, so user styles must not recolor them.
		addLine(".search-grid { display: grid; gap: 3px; width: 100%; max-width: 460px; margin: 0 auto; padding: 6px; " +
			"border: 1px solid " + surfaceBorder + "; border-radius: 12px; background: " + surface + "; " +
			"box-shadow: " + shadow + "; touch-action: none; position: relative; }");
		addLine(".search-cell { display: flex; align-items: center; justify-content: center; border-radius: 6px; line-height: 1; cursor: pointer; transition: background-color .15s; }");
		addLine(".search-cell.found { color: #FFFFFF; }");
		// pointer-events: none lets taps pass through outlines to the cells.
		addLine(".search-outline { position: absolute; border: 2px solid currentColor; opacity: .7; pointer-events: none; }");
		addLine(".search-cell.selecting { color: " + onAccent + " !important; background-color: " + accent + " !important; }");
		addLine(".search-cell.wrong { color: #FFFFFF !important; background-color: " + INCORRECT_COLOR + " !important; }");
		addLine(".search-clues { display: flex; flex-wrap: wrap; justify-content: center; gap: 8px; margin: 16px 0 8px; }");
		addLine(".search-clue { display: inline-flex; flex-wrap: wrap; align-items: baseline; justify-content: center; gap: 6px; padding: 7px 13px; " +
			"border: 1px solid " + surfaceBorder + "; border-radius: 17px; color: inherit; background: " + surface + "; box-shadow: " + shadow + "; " +
			"font-size: .95em; overflow-wrap: anywhere; cursor: pointer; }");
		// The word stays hidden in its clue until it is hinted or found.
		addLine(".search-word { display: none; font-weight: bold; }");
		addLine(".search-clue.hinted .search-word, .search-clue.found .search-word { display: inline; }");
		addLine(".search-clue.hinted:not(.found) .search-word { opacity: .7; }");
		addLine(".search-length { font-size: .85em; opacity: .6; }");
		addLine(".search-clue.found { color: #FFFFFF; cursor: default; box-shadow: none; }");
		addLine(".search-clue.found::before { content: '\\2713'; font-weight: bold; }");
		addLine(".search-clue.found .search-length { display: none; }");
		// Flashcards: the back of a card is tinted more strongly than the front.
		String tint = isDark ? foreground : accent;
		String cardFront = getBlendedColor(background, tint, isDark ? 0.10 : 0.08, "rgba(128,128,128,.08)");
		String cardBack = getBlendedColor(background, tint, isDark ? 0.18 : 0.16, "rgba(128,128,128,.16)");
		String cardBorder = getBlendedColor(background, tint, 0.35, "rgba(128,128,128,.35)");
		addLine("body.cards { overflow-x: hidden; background: " + background + "; }");
		addLine(".card-area { margin: 10px 0 14px; perspective: 1200px; }");
		addLine(".card { position: relative; display: flex; flex-direction: column; " +
			"align-items: center; justify-content: center; height: 55vh; max-height: 380px; min-height: 200px; padding: 20px 18px 44px; " +
			"border: 1px solid " + cardBorder + "; border-radius: 16px; " +
			"background: " + cardFront + "; " +
			"box-shadow: 0 4px 10px rgba(0,0,0,.12), 0 1px 3px rgba(0,0,0,.08); text-align: center; " +
			"overflow-wrap: anywhere; cursor: pointer; touch-action: pan-y; outline: none; }");
		addLine(".card.back { background: " + cardBack + "; }");
		// The hidden overflow keeps very long entries on the card.
		addLine(".card-lines { max-height: 100%; overflow: hidden; }");
		addLine(".card-word { font-size: 2.2em; font-weight: bold; }");
		addLine(".card-gloss { font-size: 2em; font-weight: normal; }");
		addLine(".card-gloss.long { font-size: 1.35em; }");
		// Dark backgrounds use the lighter set so that the gloss languages stay readable.
		String[] glossColors = isDark ? GLOSS_COLORS_DARK : GLOSS_COLORS_LIGHT;
		// Two or more gloss languages use smaller text so that all fit on the card.
		addLine(".card-lines.two .card-gloss { font-size: 1.65em; }");
		addLine(".card-lines.many .card-gloss { font-size: 1.4em; }");
		addLine(".card-lines.two .card-gloss + .card-gloss, .card-lines.many .card-gloss + .card-gloss { margin-top: 12px; }");
		// Writes lang-1 to lang-4, the classes showCard assigns to the second and later gloss
		// lines.
		for (int i = 0; i < glossColors.length; i++) {
			addLine(".card-gloss.lang-" + (i + 1) + " { color: " + glossColors[i] + "; }");
		}
		addLine(".card-pos { position: absolute; left: 0; right: 0; bottom: 16px; font-size: 1.05em; font-style: italic; opacity: .7; }");
		addLine(".hint { text-align: center; font-size: .95em; opacity: .62; }");
		addLine(".card-actions { gap: 8px; margin-top: 14px; }");
		addLine(".card-actions .action { min-width: 0; padding: 9px 12px; }");
		addLine(".action svg.icon { width: 21px; height: 21px; fill: currentColor; }");
		addLine("svg.chevron.back { transform: scaleX(-1); }");
		// In right-to-left pages the back chevron is left unmirrored, since the forward chevron is
		// mirrored there.
		addLine("[dir=rtl] svg.chevron.back { transform: none; }");
		// Hover effects only on devices which support hovering.
		addLine("@media (hover: hover) {");
		addLine(".menu-item:hover { filter: " + hoverFilter + "; }");
		addLine(".answers:not(.answered) .answer:hover, .pair:not(.matched):not(.selected):not(.incorrect):hover, .tile:not(.used):hover { filter: " + hoverFilter + "; }");
		addLine(".slot:not(.filled):not(.revealed):hover { background: rgba(128,128,128,.24); }");
		addLine(".search-cell:not(.found):hover { background: rgba(128,128,128,.20); }");
		addLine(".search-clue:not(.found):not(.hinted):hover { filter: " + hoverFilter + "; }");
		addLine(".action:not(.primary):hover { background: rgba(128,128,128,.26); }");
		addLine(".action.primary:hover { filter: brightness(.9); }");
		addLine("}");
		addLine(".result { padding-top: 30px; text-align: center; }");
		addLine(".result-score { font-size: 4em; font-weight: bold; }");
		addLine(".result-text { margin-top: 6px; font-size: 1.2em; }");
		addLine(".message { margin: 24px 0; line-height: 1.45; text-align: center; }");
	}

	/**
	 * Gets the CSS font declaration for an element of a writing system in the
	 * style sheet.
	 */
	private String getFontFamily(String baseStyleName, WritingSystem ws) {
		// Looks up the style named by the prefix plus the writing system's code, e.g.
		// "ui.list-item-title-" plus the code; a missing style, a blank family or "system" gives
		// an empty string, and the CSS falls back to sans-serif.
		String result = "";
		if (ws != null) {
			Style style = getConfig().getStyles().getStyle(baseStyleName + ws.getCode());
			String family = (style != null) ? style.getPropertyValue("font-family") : "";
			if (StringUtils.isNotBlank(family) && !family.equalsIgnoreCase("system"))
				result = quoteFontFamily(family) + ", ";
		}
		return result;
	}

	private static String quoteFontFamily(String family) {
		// Families containing a space are quoted, so "My Font" becomes 'My Font'; other names are
		// left as they are.
		return family.contains(" ") ? "'" + family + "'" : family;
	}

	/**
	 * Gets the name of a writing system in the interface language.
	 */
	private String getLanguageName(WritingSystem ws) {
		String result = "";
		if (ws != null) {
			WritingSystem interfaceLang = getConfig().getCurrentInterfaceLanguage();
			// Without an interface language, the name is requested with an empty code, and a null
			// name becomes an empty string.
			result = ws.getNameToDisplay((interfaceLang != null) ? interfaceLang.getCode() : "");
		}
		return (result != null) ? result : "";
	}

	private static String getDirection(WritingSystem ws) {
		// A null writing system counts as left-to-right.
		return ((ws != null) && ws.getTextDirection().isRTL()) ? "rtl" : "ltr";
	}

	private String getColor(String styleName, String property, String defaultColor) {
		String color = getConfig().getStylePropertyColorValue(styleName, property);
		// Blank or missing style values give the default color.
		return StringUtils.isNotBlank(color) ? color : defaultColor;
	}

	private static String getBlendedColor(String color1, String color2, double ratio, String fallback) {
		// A blank blend result, for instance from a color the blending cannot read, gives the
		// fallback.
		String result = ColorUtils.blendColors(color1, color2, ratio);
		return StringUtils.isNotBlank(result) ? result : fallback;
	}

	private Config getConfig() {
		// Read on each call, so the writer follows the lexicon's current configuration.
		return mLexicon.getConfig();
	}

	private String jsString(String id) {
		// Interface strings for single-quoted JavaScript literals.
		return escapeJs(text(id));
	}

	private String text(String id) {
		// App builder lexicons, and strings StringManager does not have, use the app strings;
		// otherwise the general string table is used.
		boolean useAppStrings = mLexicon.isAppBuilder() || !StringManager.INSTANCE.hasString(id);
		return useAppStrings ? getAppString(id) : getString(id);
	}

	private static String escapeJs(String value) {
		String result = (value != null) ? value : "";
		// Backslashes are doubled first so that the backslashes added afterwards are not doubled
		// again; "it's" becomes "it\'s", line feeds become "\n", carriage returns are dropped, and
		// "</" becomes "<\/" so that text cannot end the script element early. Null becomes an
		// empty string.
		return result.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
			.replace("\r", "").replace("</", "<\\/");
	}

	private String escape(String value) {
		// Blank values are written as an empty string before XML encoding.
		return StringUtils.encodeForXml(StringUtils.isNotBlank(value) ? value : "");
	}
}

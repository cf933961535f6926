package org.renvaren.app.builder.dictionary.editor;

import java.util.List;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.phone.PhoneNavigationDrawerHtml;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.writer.HtmlFileWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.flashcard.WordGames;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.writer.WordGamesWriter;

/**
 * Controller for the DAB start screen (the word list) when previewed in the
 * app builder's phone simulator.
 */
public class DabStartScreenPreview implements PhonePreviewNavigation {
    /** App link for the full word list. */
    private static final String LINK_LIST = "DAB-LIST";
    /** App link for an entry by its entry index (E-1, E-2, etc). */
    private static final Pattern ENTRY_LINK = Pattern.compile("^E-(\\d+)$");
    /** App link for the "propose a change" form for an entry. */
    private static final String LINK_COMMENT_PREFIX = "DAB-COMMENT-";
    /** Folder for the start screen files in the preview output folder. */
    private static final String FOLDER_START_SCREEN = "start-screen";

    private final Settings mSettings;
    private final ViewerPanel mViewer;
    private final IntSupplier mContentMaxWidth;
    private final IntSupplier mScreenHeight;

    private EntryPreviewManager mPreviewManager;

    /** Tab selected in the word list view. */
    private int mSelectedTab = 0;
    /** Position in the word list to start showing from. */
    private int mStartPosition = 0;

    /** Entries shown in the word list, sorted as they appear in it. */
    private List<Entry> mEntries = null;

    private WordGamesPreviewManager mGamesManager;
    /** Name of the game being played (or empty for the game menu). */
    private String mGame = "";

    public DabStartScreenPreview(Settings settings, ViewerPanel viewer,
            IntSupplier contentMaxWidth, IntSupplier screenHeight) {
        mSettings = settings;
        mViewer = viewer;
        mContentMaxWidth = contentMaxWidth;
        mScreenHeight = screenHeight;

        // This list has to cover every link that onAppLink handles by its exact form, or the
        // viewer will not pass those links on. DRAWER-, games- and DAB-GAMES links are not listed
        // here.
        mViewer.addAppLinkPattern(
                "^(" + LINK_LIST + "|DAB-ENTRY-\\d+|DAB-ITEM-\\d+"
                        + "|DAB-TAB-\\d+|DAB-FROM-\\d+|DAB-PROPOSE|"
                        + LINK_COMMENT_PREFIX + "\\d+|E-\\d+)$");
    }

    /**
     * Generate the HTML files for the start screen and return the start file
     * (the word list).
     */
    @Override
    public String writeStartScreen() {
        String result = null;
        Lexicon lexicon = getLexicon();
        if (lexicon != null) {
            // The lexicon is loaded lazily on the first visit, before the index counts and entries
            // are read from it.
            if (!lexicon.isLoaded()) {
                // load the lexicon
                new DabFileManager().loadLexicon(lexicon);
            }
            // make sure selected tab is in range
            if (mSelectedTab < 0
                    || mSelectedTab > lexicon.getNumberOfIndexesToDisplay()) {
                // Tab 0 is the main list, and tab n is display index n-1, so n may equal the
                // number of indexes. Any other value falls back to the main list.
                mSelectedTab = 0;
            }
            Index index = getSelectedIndex(lexicon);
            if (index != null) {
                // Only the index of the chosen tab is sorted, so that DAB-ITEM positions line up
                // with the order it is shown in.
                IndexBrowseManager.sortIndex(index);
            }
            // This rebuilds the cached entries on each list write, so DAB-ENTRY positions match
            // the list as shown.
            mEntries = new IndexBrowseManager(lexicon).getSortedMainEntries();
            result = getPreviewManager(lexicon).writeLexiconListPreviewHtml(
                    mEntries, mSelectedTab, mStartPosition);
        }
        return result;
    }

    /**
     * The index selected in the word list (or null for the main list tab).
     */
    private Index getSelectedIndex(Lexicon lexicon) {
        // For example, tab 2 selects display index 1.
        return mSelectedTab > 0 ? lexicon.getIndexToDisplay(mSelectedTab - 1)
                : null;
    }

    /**
     * Navigate within the preview.
     *
     * @return true if the link is used by the preview
     */
    @Override
    public boolean onAppLink(String link) {
        boolean result = true;
        Lexicon lexicon = getLexicon();
        String htmlFilename = null;
        // The null link becomes empty here for the regex, but the startsWith checks below still
        // expect a non-null link once a lexicon is present.
        Matcher entryLink = ENTRY_LINK.matcher(StringUtils.nullToEmpty(link));
        if (lexicon == null) {
            // Returning false with no lexicon leaves the link to the viewer's default handling.
            result = false;
        } else if (LINK_LIST.equals(link)) {
            // show the word list
            htmlFilename = writeStartScreen();
        } else if ("DRAWER-HOME".equals(link)) {
            // start a fresh word list, at the top
            mStartPosition = 0;
            htmlFilename = writeStartScreen();
        } else if ("DRAWER-SETTINGS".equals(link)) {
            htmlFilename = writeSettings(lexicon);
        } else if ("DRAWER-SHARE-APP".equals(link)) {
            htmlFilename = writeShareApp(lexicon);
        } else if (link.startsWith("DRAWER-ITEM-")) {
            // a drawer menu item
            openDrawerMenuItem(lexicon, link);
        } else if ("DAB-GAMES".equals(link)) {
            // the game menu (or the only game, straight to playing)
            htmlFilename = writeWordGames(lexicon, "");
        } else if ("DAB-PROPOSE".equals(link)) {
            // suggest a new entry for the lexicon
            htmlFilename = getPreviewManager(lexicon)
                    .writeContributionFormPreviewHtml(null, LINK_LIST);
        } else if (link.startsWith(LINK_COMMENT_PREFIX)) {
            // propose a change to the entry being viewed
            int entryIndex = StringUtils.parseToInt(
                    link.substring(LINK_COMMENT_PREFIX.length()), -1);
            Entry entry = lexicon.getEntryByEntryIndex(entryIndex);
            htmlFilename = entry != null ? getPreviewManager(lexicon)
                    .writeContributionFormPreviewHtml(entry,
                            "E-" + entryIndex)
                    : null;
        } else if (link.startsWith("games-")) {
            // navigating within the word games
            htmlFilename = onWordGamesLink(lexicon, link);
        } else if (link.startsWith("DAB-TAB-")) {
            // choosing a tab to view the words from it
            mSelectedTab = StringUtils.parseToInt(
                    link.substring("DAB-TAB-".length()), 0);
            mStartPosition = 0;
            htmlFilename = writeStartScreen();
        } else if (link.startsWith("DAB-FROM-")) {
            // show the word list from the given position
            mStartPosition = StringUtils.parseToInt(
                    link.substring("DAB-FROM-".length()), 0);
            htmlFilename = writeStartScreen();
        } else if (link.startsWith("DAB-ENTRY-")) {
            // show the entry in the word list that was clicked (or stepped to
            // with the arrows)
            int position = StringUtils.parseToInt(
                    link.substring("DAB-ENTRY-".length()), -1);
            List<Entry> entries = getEntries(lexicon);
            // Positions index the cached sorted main entries. Any position out of range leaves the
            // page unchanged, but the link still counts as handled.
            htmlFilename = position >= 0 && position < entries.size()
                    ? writeEntry(lexicon, entries.get(position))
                    : null;
        } else if (link.startsWith("DAB-ITEM-")) {
            // show the words from the index item that was clicked (or stepped
            // to with the arrows)
            int position = StringUtils.parseToInt(
                    link.substring("DAB-ITEM-".length()), -1);
            htmlFilename = writeIndexItem(lexicon, position);
        } else if (entryLink.matches()) {
            // show the entry that the link points at
            Entry entry = lexicon.getEntryByEntryIndex(StringUtils.parseToInt(
                    entryLink.group(1), -1));
            htmlFilename = entry != null ? writeEntry(lexicon, entry) : null;
        } else {
            result = false;
        }
        // A null or blank name means nothing to show, so the current page stays loaded.
        if (StringUtils.isNotBlank(htmlFilename)) {
            mViewer.loadHtmlFilename(htmlFilename);
        }
        return result;
    }

    /**
     * Write the settings page (the drawer menu's Settings item), as it would
     * appear on the user's device.
     */
    private String writeSettings(Lexicon lexicon) {
        HtmlFileWriter writer = new HtmlFileWriter(lexicon, mSettings);
        writer.setLaunchViewer(false);
        writer.setPreviewSize(mContentMaxWidth.getAsInt(),
                mScreenHeight.getAsInt());
        // The title falls back to the English text when there is no translation.
        String title = lexicon.getConfig().getTranslationMappings()
                .getTranslatedString("Menu_Settings");
        return writer.exportSettingsPreviewAsHtml(
                StringUtils.isNotBlank(title) ? title : "Settings", LINK_LIST);
    }

    /**
     * Write the share app page (the drawer menu's Share App item), as it
     * would appear on the user's device.
     */
    private String writeShareApp(Lexicon lexicon) {
        HtmlFileWriter writer = new HtmlFileWriter(lexicon, mSettings);
        writer.setLaunchViewer(false);
        writer.setPreviewSize(mContentMaxWidth.getAsInt(),
                mScreenHeight.getAsInt());
        String title = lexicon.getConfig().getTranslationMappings()
                .getTranslatedString("Menu_Share_App");
        return writer.exportShareAppPreviewAsHtml(
                StringUtils.isNotBlank(title) ? title : "Share App", LINK_LIST);
    }

    /**
     * Open the website of the drawer menu item that was clicked in the
     * default browser, or show a message that it has no preview.
     */
    private void openDrawerMenuItem(Lexicon lexicon, String linkType) {
        NavigationMenuItem item =
                PhoneNavigationDrawerHtml.getMenuItem(lexicon.getConfig(),
                        linkType);
        String website = item != null
                ? PhoneNavigationDrawerHtml.getWebsiteAddress(item,
                        lexicon.getConfig().getTranslationMappings()
                                .getLanguage())
                : "";
        if (!website.isEmpty()) {
            try {
                OsUtils.viewWebsite(website);
            } catch (IllegalArgumentException e) {
                // the website could not be opened
            }
        } else {
            // no website to open
            mViewer.showNoPreviewMessage();
        }
    }

    /**
     * Write the word games pages (the games menu, and each game's own page).
     *
     * @param game name of the game, or empty for the games menu
     */
    private String writeWordGames(Lexicon lexicon, String game) {
        List<String> items = WordGames.getMenuItems(
                lexicon.getConfig().getFeatures());
        String result = null;
        if (!items.isEmpty()) {
            // reuse the manager while the lexicon stays the same
            if (mGamesManager == null
                    || mGamesManager.getLexicon() != lexicon) {
                mGamesManager = new WordGamesPreviewManager(lexicon, mSettings);
                mGamesManager.setMenuBackLink(LINK_LIST);
            } else if (game.isEmpty()) {
                // returning to the game menu
                mGamesManager.refreshSettings();
            }
            mGamesManager.setContentMaxWidth(mContentMaxWidth.getAsInt());
            mGamesManager.setScreenHeight(mScreenHeight.getAsInt());
            // only one game is configured - go straight to it
            mGame = game.isEmpty() && items.size() == 1 ? items.get(0) : game;
            result = mGamesManager.writePreviewHtml(mGame);
        }
        return result;
    }

    /**
     * Navigate within the word games (choosing a game, closing it, or a
     * language selection).
     */
    private String onWordGamesLink(Lexicon lexicon, String link) {
        String result = null;
        String game = WordGamesWriter.getGameFromAction(link);
        List<String> languages = WordGamesWriter.getLanguagesFromAction(link);
        // A games link can name a game, close it, or carry languages. It is checked in that order,
        // and a link that matches none returns null.
        if (WordGames.isGame(game) || "flashcards".equals(game)) {
            // a new game (or flashcards)
            result = writeWordGames(lexicon, game);
        } else if ("games-close".equals(link)) {
            // back to the game menu if there is more than one game, otherwise
            // to the word list
            boolean hasMenu = WordGames.getMenuItems(
                    lexicon.getConfig().getFeatures()).size() > 1;
            result = hasMenu ? writeWordGames(lexicon, "") : writeStartScreen();
        } else if (!languages.isEmpty() && mGamesManager != null
                && !mGame.isEmpty()) {
            // languages chosen for the current game
            mGamesManager.setChosenLanguages(mGame, languages);
            result = writeWordGames(lexicon, mGame);
        }
        return result;
    }

    /**
     * The entries are built on demand when an entry link comes before any list write, for example
     * after a lexicon switch cleared them.
     */
    private List<Entry> getEntries(Lexicon lexicon) {
        if (mEntries == null) {
            mEntries = new IndexBrowseManager(lexicon).getSortedMainEntries();
        }
        return mEntries;
    }

    private String writeEntry(Lexicon lexicon, Entry entry) {
        return getPreviewManager(lexicon).writePreviewHtml(entry);
    }

    private String writeIndexItem(Lexicon lexicon, int position) {
        String result = null;
        Index index = getSelectedIndex(lexicon);
        if (index != null && position >= 0 && position < index.size()) {
            IndexItem item = index.get(position);
            List<Entry> entries =
                    new IndexBrowseManager(lexicon).getEntries(index, item);
            result = getPreviewManager(lexicon).writePreviewHtml(index, item,
                    entries);
        }
        return result;
    }

    /**
     * Get the manager that writes the entry and index item pages, recreating
     * it when switching to a different lexicon.
     */
    private EntryPreviewManager getPreviewManager(Lexicon lexicon) {
        if (mPreviewManager == null
                || mPreviewManager.getLexicon() != lexicon) {
            mPreviewManager = new EntryPreviewManager(lexicon, mSettings,
                    FOLDER_START_SCREEN);
            // links back to the word list and to the comment form
            mPreviewManager.setPhoneBackLink(LINK_LIST);
            mPreviewManager.setPhoneCommentLinkPrefix(LINK_COMMENT_PREFIX);
        }
        mPreviewManager.setPhoneSize(mContentMaxWidth.getAsInt(),
                mScreenHeight.getAsInt());
        // The arrow links are set on every call, so stepping follows the current entries and the
        // current tab.
        mPreviewManager.setPhoneArrowLinks(getEntries(lexicon),
                "DAB-ENTRY-", "DAB-ITEM-");
        return mPreviewManager;
    }

    private Lexicon getLexicon() {
        AppDefinition app = mViewer.getAppDefinition();
        Lexicon result = app instanceof Lexicon ? (Lexicon) app : null;
        // The cached state is reset when the previewed lexicon changes, detected against the
        // lexicon the preview manager was made for. The manager itself is replaced later, in
        // getPreviewManager.
        if (mPreviewManager != null
                && mPreviewManager.getLexicon() != result) {
            // switched to a different lexicon - the cached state no longer
            // applies
            mSelectedTab = 0;
            mStartPosition = 0;
            mEntries = null;
        }
        return result;
    }

    // -- PhonePreviewNavigation --

    @Override
    public boolean onClick(String elementId) {
        // handled entirely through the app links above
        return false;
    }

    @Override
    public void onPageLoaded() {
        // nothing to do once a page is shown
    }

    @Override
    public void reset() {
        // nothing to reset
    }
}

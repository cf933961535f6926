package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.PreviewBesideSettings;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.dictionary.editor.WordGamesPreviewManager;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.dictionary.flashcard.WordGames;
import org.renvaren.app.lib.dictionary.writer.WordGamesWriter;

/**
 * Settings tab for choosing which word games the app includes, with an optional phone preview
 * beside it when the viewer is enabled.
 */
public class FlashcardsPanel extends BaseDabPanel {
    
    private JCheckBox chkFlashcards;
    private JCheckBox chkQuiz; 
    private JCheckBox chkPairs;
    private JCheckBox chkMissingLetters;
    private JCheckBox chkSpellWord;
    private JCheckBox chkWordSearch;
    /**
     * Must match the number of addGameCheckBox calls, since the form's rows are built by repeating
     * one group per game.
     */
    private static final int GAME_CHECKBOX_COUNT = 6;
    /**
     * Set while update() copies config into the checkboxes, so the setSelected calls do not
     * trigger save and write the same values back.
     */
    private boolean mPauseListeners = false;
    private final ActionListener mActionListener;
    private final JTabbedPane mTabs;
    private ViewerPanel mPreview;
    private PhonePreviewPanel mPreviewTab;
    private PreviewBesideSettings mPreviewPlacement;
    private JButton mBtnMenu;
    /** The word games preview manager, created when the preview menu is first shown
     *  and reused while the lexicon stays the same. */
    private WordGamesPreviewManager mPreviewManager;
    /** The game currently being previewed, or empty for the menu. */
    private String mPreviewGame = "";

    public FlashcardsPanel(DabSettings settings)
    {
        super(settings);
        setLayout(new BorderLayout()); // Main container
        // Every game checkbox shares this listener, so any toggle rewrites all six feature flags
        // at once.
        mActionListener = e -> {
            save();
        };

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        JPanel panelFlashcards = buildFlashcardsPanel();
        mTabs.addTab(getString("Features_Word_Games"), panelFlashcards);
        add(mTabs, BorderLayout.CENTER);

        // Build the Preview UI (app viewer + Preview tab + Preview button)
        // only when the viewer is available.
        if (settings.isViewerEnabled()) {
            // Create ViewerPanel with a listener for writing pages and handling links.
            mPreview = new ViewerPanel(settings, new ViewerPanel.ViewerPanelListener() {
                @Override
                public String onWriteHtmlFilesForViewer() {
                    return writePreviewHtml();
                }

                @Override
                public void onAppLinkInViewer(String link) {
                    onPreviewLink(link);
                }
            });

            // Place the preview next to the settings tabs.
            mPreviewPlacement = new PreviewBesideSettings(this, mTabs,
                    buildPreviewPanel(), mPreview, this::showPreviewMenu, shown -> { });

        }
    }

    /**
     * Builds the phone preview tab with its "Menu" control button.
     *
     * @return The preview tab panel.
     */
    private JPanel buildPreviewPanel() {
        mPreviewTab = new PhonePreviewPanel(getSettings(), mPreview);
        mBtnMenu = new JButton(getString("Features_Flashcards_Preview_Menu"));
        mBtnMenu.addActionListener(e -> showPreview(""));
        // Stays disabled until showPreview displays a game screen while more than one game is
        // enabled.
        mBtnMenu.setEnabled(false);
        mPreviewTab.addToButtons(mBtnMenu);
        // A phone width change resizes the manager's screens; before the first menu is shown there
        // is no manager and the call does nothing.
        mPreviewTab.setWidthChangeListener(this::updatePreviewManagerWidth);
        return mPreviewTab;
    }
    
    /**
     * Copies the phone's content-area dimensions into the preview manager so its
     * screens are sized to the current phone.
     */
    private void updatePreviewManagerWidth() {
        if (mPreviewManager != null) {
            mPreviewManager.setContentMaxWidth(mPreviewTab.getContentMaxWidth());
            mPreviewManager.setScreenHeight(mPreviewTab.getScreenHeight());
        }
    }
    
    private JPanel buildFlashcardsPanel() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 30dlu:grow, 6dlu",
                "12dlu, pref, 8dlu" + ", pref, 2dlu, pref, 8dlu".repeat(GAME_CHECKBOX_COUNT));
        panel.setLayout(layout);
        
        JLabel lbl = buildMultiLineLabel(getString("Features_Word_Games_Info"));
        panel.add(lbl, "2, 2, 2, 1");
        
        chkFlashcards = addGameCheckBox(panel, 0, "Features_Flashcards", "Features_Flashcards_Info");
        chkQuiz = addGameCheckBox(panel, 1, "Features_Flashcards_Quiz", "Features_Flashcards_Quiz_Info");
        chkPairs = addGameCheckBox(panel, 2, "Features_Flashcards_Pairs", "Features_Flashcards_Pairs_Info");
        chkMissingLetters = addGameCheckBox(panel, 3, "Features_Flashcards_Missing_Letters", "Features_Flashcards_Missing_Letters_Info");
        chkSpellWord = addGameCheckBox(panel, 4, "Features_Flashcards_Spell_Word", "Features_Flashcards_Spell_Word_Info");
        chkWordSearch = addGameCheckBox(panel, 5, "Features_Flashcards_Word_Search", "Features_Flashcards_Word_Search_Info");
        
        return panel;
    }
    
    /**
     * Builds one game checkbox (bound to the shared save handler) with its
     * info label below, and lays them into the panel form.
     *
     * @param panel      The panel being built.
     * @param position   The zero-based position of the checkbox among the games.
     * @param captionId  The string id for the checkbox's caption.
     * @param infoId     The string id for the info label's text.
     * @return The new checkbox.
     */
    private JCheckBox addGameCheckBox(JPanel panel, int position, String captionId, String infoId) {
        // Rows 1 to 3 hold the top gap, the intro label and its gap, so game 0 starts at row 4 and
        // each game takes four rows. Game 5 starts at row 24 and its info label is at row 26.
        int row = 4 + 4 * position;
        JCheckBox result = new JCheckBox(getString(captionId));
        result.setFont(result.getFont().deriveFont(Font.BOLD));
        result.addActionListener(mActionListener);
        panel.add(result, "3, " + row + ", 1, 1");
        // The info label goes two rows below the checkbox, skipping the 2dlu spacer row.
        panel.add(buildCheckBoxInfoLabel(result, getString(infoId)), "3, "+ (row+2) + ", 1, 1");
        return result;
    }
    
    /**
     * Re-shows the preview menu after the settings change, but only if the preview is
     * currently displayed. Does nothing while the preview is hidden.
     */
    private void showPreviewMenuIfShown() {
        if (mPreviewPlacement != null && mPreviewPlacement.isPreviewShown()) {
            showPreviewMenu();
        }
    }

    /** Shows the games menu in the preview, creating or refreshing the preview manager
     *  so menu and screens reflect the current settings and the content area's
     *  dimensions. */
    private void showPreviewMenu() {
        // Without a viewer or a lexicon there is nothing to preview, so the existing manager is
        // left as it is.
        if (mPreview == null || !hasLexicon()) {
            return;
        }
        // The manager is tied to one lexicon by identity; a different lexicon object gets a new
        // manager, and the same one only reloads settings.
        if (mPreviewManager == null || mPreviewManager.getLexicon() != getLexicon()) {
            mPreviewManager = new WordGamesPreviewManager(getLexicon(), getSettings());
        } else {
            mPreviewManager.refreshSettings();
        }
        // Runs after the manager may have been replaced, so a new manager gets the current phone
        // dimensions too.
        updatePreviewManagerWidth();
        mPreview.setAppDefinition(getAppDefinition());
        showPreview("");
    }

    /**
     * Shows the preview page: the games menu when {@code game} is empty and more than
     * one game is enabled, otherwise that game's screen (or the only enabled game's).
     *
     * @param game The game whose screen to show, or empty for the menu.
     */
    private void showPreview(String game) {
        List<String> items = WordGames.getMenuItems(getAppDefinition().getAppConfig().getFeatures());
        // A menu only makes sense with two or more enabled games.
        boolean hasMenu = items.size() > 1;
        // Remember the chosen game before updating the viewer, which renders it.
        if (!game.isEmpty() || hasMenu) {
            mPreviewGame = game;
        } else {
            // With no menu and no game requested, the only enabled game is shown directly. If no
            // game is enabled, flashcards is shown so the preview still has a page.
            mPreviewGame = items.isEmpty() ? "flashcards" : items.get(0);
        }
        // "Menu" is enabled only when there is a menu to go back to and a game screen is showing.
        mBtnMenu.setEnabled(hasMenu && !mPreviewGame.isEmpty());
        mPreview.update();
    }

    /**
     * Writes the preview page for {@link #mPreviewGame}, or the menu when it is empty.
     *
     * @return The result of the preview manager, or null if there is no preview manager.
     */
    private String writePreviewHtml() {
        String result = null;
        if (mPreviewManager != null) {
            // Writing the preview can take a while, so a wait cursor is shown; finally restores
            // the normal cursor even if writing throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                result = mPreviewManager.writePreviewHtml(mPreviewGame);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
        return result;
    }

    /**
     * A link from the preview HTML. A game link shows that game, "games-close"
     * returns to the menu, and a link carrying languages applies them to the game
     * being previewed.
     *
     * @param link The action id from the rendered page.
     */
    private void onPreviewLink(String link) {
        String game = WordGamesWriter.getGameFromAction(link);
        List<String> languages = WordGamesWriter.getLanguagesFromAction(link);
        // Flashcards is checked by name as well as through isGame, so its link also opens a game
        // screen.
        if (WordGames.isGame(game) || "flashcards".equals(game)) {
            showPreview(game);
        } else if ("games-close".equals(link)) {
            showPreview("");
        } else if (!languages.isEmpty() && mPreviewManager != null && !mPreviewGame.isEmpty()) {
            mPreviewManager.setChosenLanguages(mPreviewGame, languages);
            showPreview(mPreviewGame);
        }
    }

	private void save() {
        if(getAppDefinition() == null || mPauseListeners)
            return;
        
        Features features = getAppDefinition().getAppConfig().getFeatures();
        // A snapshot taken before the edits, so the comparison below can tell whether any flag
        // really changed.
        Features savedFeatures = new Features(features);
        
        // Write selections back to config
        features.setBooleanValue("flashcards", chkFlashcards.isSelected());
        features.setBooleanValue("word-games-quiz", chkQuiz.isSelected());
        features.setBooleanValue("word-games-pairs", chkPairs.isSelected());
        features.setBooleanValue("word-games-missing-letters", chkMissingLetters.isSelected());
        features.setBooleanValue("word-games-spell-word", chkSpellWord.isSelected());
        features.setBooleanValue("word-games-word-search", chkWordSearch.isSelected());
        
        // Mark as modified only when something actually changed.
        if (!features.equals(savedFeatures)) {
            getAppDefinition().setModified();
            // Refresh the preview so it reflects the new selections.
            if (mPreviewPlacement != null) {
                mPreviewPlacement.scheduleUpdate();
            }
        }
    }
    
    @Override
    public void update() {
    	// Listeners stay paused until all six checkboxes are set. Otherwise save would run with a
    	// mix of old and new selections and write that mix back.
    	mPauseListeners = true;
    	Features features = getAppDefinition().getAppConfig().getFeatures();
        chkFlashcards.setSelected(features.hasFeature("flashcards"));
        chkQuiz.setSelected(features.hasFeature("word-games-quiz"));
        chkPairs.setSelected(features.hasFeature("word-games-pairs"));
        chkMissingLetters.setSelected(features.hasFeature("word-games-missing-letters"));
        chkSpellWord.setSelected(features.hasFeature("word-games-spell-word"));
        chkWordSearch.setSelected(features.hasFeature("word-games-word-search"));
        mPauseListeners = false;
        // Only after the checkboxes are set, so a visible preview shows the reloaded features.
        showPreviewMenuIfShown();
    }
}

/*
 * Builds the font settings screen as five tabs: main font selection, font handling, font files,
 * keyboards and lexical models. The constructor adds the tabs in that order, and each build method
 * keeps its child panel in a field so that update() can later pass the current lexicon to each
 * one. The font and keyboard change listeners are only stored by their setters. They reach the
 * child panels during update(), so a setter must run before update() for its listener to take
 * effect. updateOnFontChange and updateOnKeyboardChange both rerun the full update(), whatever
 * definition is passed in.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.FontChangeListener;
import org.renvaren.app.builder.common.components.KeyboardChangeListener;
import org.renvaren.app.builder.common.panel.FontHandlingTabPanel;
import org.renvaren.app.builder.common.table.FontFilesTablePanel;
import org.renvaren.app.builder.common.table.KeyboardsTablePanel;
import org.renvaren.app.builder.common.table.LexicalModelsTablePanel;
import org.renvaren.app.builder.dictionary.components.FontSelectionPanel;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class FontsPanel extends BaseDabPanel {

    /**
     * Kept as a field so moveToTab can select a tab by its title after construction.
     */
    private final JTabbedPane mTabs;
    private FontSelectionPanel mFontsPanel;
    private FontFilesTablePanel mFontFilesPanel;
    private FontHandlingTabPanel mFontHandlingPanel;
    private FontChangeListener mFontChangeListener;
    private KeyboardChangeListener mKeyboardChangeListener;
    private KeyboardsTablePanel mKeyboardsPanel;
    private LexicalModelsTablePanel mLexicalModelsPanel;

    public FontsPanel(DabSettings settings) {
        super(settings);

        setLayout(new BorderLayout());

        // Create the tabbed pane
        mTabs = new JTabbedPane();

        // Small gap above the tabs.
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));

        // Create tab panels in the order they should appear
        JPanel pnlMain = buildMainPanel();
        // This title is a literal rather than a string id, which is why moveToTab maps
        // "Fonts_Main_Font" onto it.
        mTabs.addTab("Main Fonts", pnlMain);

        JPanel pnlHandling = buildFontHandlingPanel();
        mTabs.addTab(getString("Fonts_Font_Handling"), pnlHandling);

        JPanel pnlFiles = buildFontFilesPanel();
        mTabs.addTab(getString("Fonts_Font_Files"), pnlFiles);

        JPanel pnlKeyboards = buildKeyboardsPanel();
        mTabs.addTab(getString("Keyboards"), pnlKeyboards);

        JPanel pnlLexicalModels = buildLexicalModelsPanel();
        mTabs.addTab(getString("Lexical_Models"), pnlLexicalModels);

        add(mTabs, BorderLayout.CENTER);
    }

    /**
     * Move to a specific tab by id text. "Fonts_Main_Font" selects the
     * Main Fonts tab.
     */
    public void moveToTab(String tabTitleId) {
        // Any other value is used unchanged as the tab title to look for. For example,
        // "Fonts_Main_Font" becomes "Main Fonts", while any other id is searched for exactly as
        // given.
        String title = "Fonts_Main_Font".equals(tabTitleId) ? "Main Fonts" : tabTitleId;
        moveToTabWithTitle(mTabs, title);
    }

    private JPanel buildMainPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Add info label
        JPanel infoPanel = new JPanel();
        // Three columns: a 6dlu left margin, a growing label column at least 80dlu wide, and a
        // 12dlu right margin. The rows are a 12dlu top gap, the label's preferred height and a
        // 10dlu gap below it. The label goes in column 2, row 2.
        FormLayout layout = new FormLayout(
                "6dlu, 80dlu:grow, 12dlu",  // columns
                "12dlu, pref, 10dlu");       // rows

        infoPanel.setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Fonts_Wizard_Page_Info"));
        infoPanel.add(lbl, "2, 2, 1, 1");
        // Placing the info panel at the top leaves the centre, and all extra height, to the font
        // selection panel.
        panel.add(infoPanel, BorderLayout.PAGE_START);

        // Add font selection panel
        mFontsPanel = new FontSelectionPanel(getSettings(), 20, -1);
        panel.add(mFontsPanel, BorderLayout.CENTER);

        return panel;
    }

    private JPanel buildFontFilesPanel() {
        mFontFilesPanel = new FontFilesTablePanel(getSettings());
        return mFontFilesPanel;
    }

    private JPanel buildFontHandlingPanel() {
        mFontHandlingPanel = new FontHandlingTabPanel(getSettings());
        return mFontHandlingPanel;
    }

    private JPanel buildKeyboardsPanel() {
        mKeyboardsPanel = new KeyboardsTablePanel(getSettings(), "Keyboards_Info");
        return mKeyboardsPanel;
    }

    private JPanel buildLexicalModelsPanel() {
        mLexicalModelsPanel = new LexicalModelsTablePanel(getSettings(), "Lexical_Models_Info");
        return mLexicalModelsPanel;
    }

    private void enableOrDisableControls() {
        // Nothing for now.
    }

    @Override
    public void update() {
        // Without an app definition no child panel is refreshed, but enableOrDisableControls still
        // runs.
        if (getAppDefinition() != null) {
            Lexicon lexicon = getLexicon();
            // The listener is set before update(lexicon) so the refreshed panel reports changes to
            // whichever listener is current.
            mFontsPanel.setFontChangeListener(mFontChangeListener);
            mFontsPanel.update(lexicon);
            mFontHandlingPanel.update(lexicon);
            mFontFilesPanel.update(lexicon, mFontChangeListener);
            mKeyboardsPanel.update(lexicon, mKeyboardChangeListener);
            if (null != mLexicalModelsPanel) {
                mLexicalModelsPanel.update(lexicon);
            }
        }

        enableOrDisableControls();
    }

    // Sets the listener passed on for font changes
    public void setFontChangeListener(FontChangeListener listener) {
        // Takes effect on the next update(), which hands the listener to the main font and font
        // files panels.
        mFontChangeListener = listener;
    }

    // Sets the listener passed on for keyboard changes
    public void setKeyboardChangeListener(KeyboardChangeListener listener) {
        // Like the font listener, this reaches the keyboards panel only on the next update().
        mKeyboardChangeListener = listener;
    }

    // Refreshes the display after a font change.
    public void updateOnFontChange(AppDefinition app) {
        update(); // Just call general update method
    }

    // Refreshes the display after a keyboard change.
    public void updateOnKeyboardChange(AppDefinition app) {
        update(); // Just call general update method
    }
}

/*
 * Swing panel that shows every index of a lexicon on its own tab, with a searchable item table on
 * the left and, when the viewer is enabled, an HTML phone preview on the right. update() creates
 * new managers when the lexicon object changes, reloads the indexes and rebuilds the tabs,
 * restoring the previous tab by language code and the previous item by name. Selecting a tab or
 * item clears any linked entry and refreshes the edit button and preview. Viewer links either
 * select an index item or show an entry; the entry is kept in mLinkedEntry, which then takes
 * precedence for both editing and preview. mPauseListeners stops selection events fired during the
 * tab rebuild from refreshing the preview.
 */
package org.renvaren.app.builder.dictionary.panel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.dictionary.editor.EntryBrowseManager;
import org.renvaren.app.builder.dictionary.editor.EntryPreviewManager;
import org.renvaren.app.builder.dictionary.editor.IndexBrowseManager;
import org.renvaren.app.builder.dictionary.editor.IndexItemTablePane;
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditorFrame;
import org.renvaren.app.builder.dictionary.editor.SearchField;
import org.renvaren.app.builder.dictionary.editor.WritingSystemFonts;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 Shows each lexicon index on its own tab, with a list of the index items and a preview of their entries.
 */
public class IndexesPanel extends BaseDabPanel
{
    /**
     * Passed as the folder argument to every EntryPreviewManager this panel creates.
     */
    private static final String PREVIEW_FOLDER = "indexes-page";
    /**
     * Initial pixel position of the split pane divider, which sets the starting width of the item
     * list side.
     */
    private static final int DEFAULT_DIVIDER = 380;
    private static final int PADDING = 8;
    /**
     * Vertical dialog units, converted to pixels for the top padding of each IndexTab, and only
     * when the viewer is enabled.
     */
    private static final int VIEWER_PADDING_DLU = 3;

    private final JLabel mLblMessage;
    private final JButton mBtnEdit;
    /**
     * Holds the tab strip and split pane, and is hidden when the lexicon has no indexes.
     */
    private final JPanel mContent;
    /**
     * Each tab holds only an empty zero-size placeholder; the strip is used for selection, and the
     * matching list is shown in mListCards.
     */
    private final JTabbedPane mTabs;
    /**
     * CardLayout whose cards are IndexTabs named by their position ("0", "1", ...), so tab index i
     * always shows card i.
     */
    private final JPanel mListCards;
    /**
     * Kept in the same order as the tabs and the cards, so a tab index can be used directly as a
     * list index.
     */
    private final List<IndexTab> mIndexTabs = new ArrayList<IndexTab>();
    /**
     * Null when the viewer is disabled, and every use checks for that.
     */
    private final ViewerPanel mPreview;
    /**
     * Assigned only when the viewer is enabled; otherwise it stays null and writePreviewHtml skips
     * setting the phone size.
     */
    private PhonePreviewPanel mPhonePreview;
    /**
     * Zero when the viewer is disabled.
     */
    private final int mPreviewTopPadding;

    private LexiconEditListener mLexiconEditListener;
     // index data
    private Lexicon mLexicon;
    /**
     * Together with the next two managers, replaced in update whenever a different lexicon object
     * arrives; null until the first update that has a lexicon.
     */
    private IndexBrowseManager mIndexManager;
    private EntryBrowseManager mBrowseManager;
    private EntryPreviewManager mPreviewManager;
    /**
     * Whether mBrowseManager has loaded entry summaries since the last update; goToLinkedEntry
     * loads them lazily, once.
     */
    private boolean mEntriesListed;

     // interaction state
    private boolean mPauseListeners;
    /**
     * Entry reached through a viewer link; while non-null it replaces the selected index item as
     * the target of the edit button and the preview, and any new tab or item selection clears it.
     */
    private Entry mLinkedEntry;

    public IndexesPanel(DabSettings settings)
    {
        super(settings);

        setLayout(new BorderLayout());

        mPreviewTopPadding = (settings.isViewerEnabled() ? dialogUnitYToPixels(VIEWER_PADDING_DLU) : 0);

        // top
        JPanel top = new JPanel(new BorderLayout(PADDING, 0));
        top.setBorder(new EmptyBorder(16, PADDING, PADDING, PADDING));
        top.add(buildMultiLineLabel(getString("Lexicon_Indexes_Info")), BorderLayout.CENTER);
        mBtnEdit = new JButton(getString("Lexicon_Entries_Edit_Entry"));
        mBtnEdit.addActionListener(e -> editEntry());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        buttons.add(mBtnEdit);
        top.add(buttons, BorderLayout.EAST);
        mLblMessage = buildMultiLineLabel("");
        mLblMessage.setBorder(new EmptyBorder(PADDING, 0, 0, 0));
        mLblMessage.setVisible(false);
        top.add(mLblMessage, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);

        // tabs
        mTabs = new JTabbedPane();
        // The card switch always runs so the visible list follows the tab even during a rebuild;
        // only the preview refresh is suppressed while paused.
        mTabs.addChangeListener(e -> {
            showSelectedTabList();
            if (!mPauseListeners)
                showSelectedItem();
        });

        // left container
        mListCards = new JPanel(new CardLayout());

        // preview
        JComponent preview;
        if (settings.isViewerEnabled())
        {
            // The viewer asks this listener for HTML and passes app links back; links are routed
            // by prefix, so "DAB-ITEM-3" calls goToIndexItem(3), and an unparsable number becomes
            // -1, which both targets reject.
            mPreview = new ViewerPanel(settings, new ViewerPanel.ViewerPanelListener() {
                @Override public String onWriteHtmlFilesForViewer() { return writePreviewHtml(); }

                @Override public void onAppLinkInViewer(String link) {
                    if (link.startsWith("DAB-ITEM-"))
                        goToIndexItem(StringUtils.parseToInt(link.substring("DAB-ITEM-".length()), -1));
                    else if (link.startsWith("DAB-ENTRY-"))
                        goToMainEntry(StringUtils.parseToInt(link.substring("DAB-ENTRY-".length()), -1));
                    else
                        goToLinkedEntry(link);
                }
            });
            mPreview.setAppLinkPattern("^([ES]-\\d+|#[\\w-]+)$");
            mPhonePreview = new PhonePreviewPanel(settings, mPreview);
            preview = mPhonePreview;
        }
        else
        {
            mPreview = null;
            JLabel lbl = new JLabel(getString("Lexicon_Entries_No_Viewer"), SwingConstants.CENTER);
            lbl.setForeground(Color.GRAY);
            preview = lbl;
        }

        // The left side is the card stack of item lists; the right side is either the phone
        // preview or a gray notice label.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mListCards, preview);
        splitPane.setDividerLocation(DEFAULT_DIVIDER);
        splitPane.setBorder(new EmptyBorder(PADDING, 0, 0, 0));

        mContent = new JPanel(new BorderLayout());
        mContent.setBorder(new EmptyBorder(0, PADDING, PADDING, PADDING));
        mContent.add(mTabs, BorderLayout.NORTH);
        mContent.add(splitPane, BorderLayout.CENTER);
        add(mContent, BorderLayout.CENTER);
    }

    // public methods

    public void setLexiconEditListener(LexiconEditListener listener) {
        mLexiconEditListener = listener;
    }

    // base DAB panel methods

    @Override
    public void update()
    {
        // Without a lexicon nothing changes, so the existing tabs stay as they are.
        if (!hasLexicon())
            return;

        Lexicon lexicon = getLexicon();
        // Compared by identity: any different Lexicon object, even with equal content, resets the
        // managers and drops the saved selection.
        boolean isSameLexicon = (lexicon == mLexicon);

        // save selection
        IndexTab selectedTab = (isSameLexicon ? getSelectedTab() : null);
        String selectedCode = (selectedTab != null ? selectedTab.getLanguageCode() : null);
        IndexItem selectedItem = (selectedTab != null ? selectedTab.getSelectedItem() : null);
        String selectedName = (selectedItem != null ? selectedItem.getName() : null);

        // recreate the managers when the lexicon changes
        if (!isSameLexicon)
        {
            mLexicon = lexicon;
            mIndexManager = new IndexBrowseManager(lexicon);
            mBrowseManager = new EntryBrowseManager(lexicon);
            mPreviewManager = new EntryPreviewManager(lexicon, getSettings(), PREVIEW_FOLDER);
            if (mPreview != null)
                mPreview.setAppDefinition(lexicon);
        }
        else
            mPreviewManager.refreshSettings();

        // forget prior navigation
        mEntriesListed = false;
        mLinkedEntry = null;

        // load indexes
        List<Index> indexes;
        // Wait cursor during the load; the finally block restores the default cursor even if
        // loadIndexes throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            indexes = mIndexManager.loadIndexes();
        }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }

        // show a tab per index
        buildTabs(lexicon, indexes, selectedCode, selectedName);

        // show message when no indexes exist
        String message = (indexes.isEmpty() ? getString("Lexicon_Indexes_None") : "");
        updateMultiLineLabel(mLblMessage, message);
        mLblMessage.setVisible(!message.isEmpty());
        mContent.setVisible(!indexes.isEmpty());
        // Editing is offered only for an editable lexicon that has at least one index.
        mBtnEdit.setVisible(LexiconEditManager.canEdit(lexicon) && !indexes.isEmpty());

        updateControls();
        // Preview refresh is queued to run on the event thread after this call returns.
        SwingUtilities.invokeLater(this::refreshPreview);
    }

    // private methods

    private void buildTabs(Lexicon lexicon, List<Index> indexes, String selectedCode, String selectedName)
    {
        // Cleared again at the end of this method.
        mPauseListeners = true;

        WritingSystemFonts fonts = new WritingSystemFonts(lexicon, getSettings());
        WritingSystem mainWs = lexicon.getMainWritingSystem();
        // Empty string when the lexicon has no main writing system; each IndexTab passes it on to
        // its item table.
        String entriesLang = (mainWs != null ? mainWs.getCode() : "");

        mTabs.removeAll();
        mListCards.removeAll();
        mIndexTabs.clear();

        // show a tab per index
        int selectedTab = 0;
        for (Index index : indexes)
        {
            IndexTab tab = new IndexTab(index, fonts, entriesLang);
            String code = tab.getLanguageCode();
            String name = fonts.getLanguageName(code);

            // The card name is the position before adding, so the third index gets card "2",
            // matching its tab index.
            mListCards.add(tab, String.valueOf(mIndexTabs.size()));
            mIndexTabs.add(tab);

            JPanel placeholder = new JPanel();
            placeholder.setPreferredSize(new Dimension(0, 0));
            // Tab title is the language name from the fonts, or the raw code when that name is
            // blank.
            mTabs.addTab(StringUtils.isNotBlank(name) ? name : code, placeholder);

            // selectedCode may be null, which never matches; if two indexes share a code, the
            // later one becomes selected.
            if (code.equals(selectedCode))
            {
                selectedTab = mIndexTabs.size() - 1;
                // Restores the saved item by name, falling back to the first item when no name was
                // saved or it is no longer present.
                if ((selectedName == null) || (! tab.selectItem(selectedName)))
                    tab.selectFirstItem();
            }
            else
                tab.selectFirstItem();
        }
        // With no tabs nothing is selected, and getSelectedIndex stays -1.
        if (mTabs.getTabCount() > 0)
            mTabs.setSelectedIndex(selectedTab);

        // Called directly because setSelectedIndex fires no change event when the index is already
        // selected, which would leave the card unswitched.
        showSelectedTabList();
        mListCards.revalidate();
        mListCards.repaint();
        mPauseListeners = false;
    }

    private void showSelectedTabList()
    {
        int index = mTabs.getSelectedIndex();
        // The range check handles -1 (no tabs) and any index without a matching card.
        if ((index >= 0) && (index < mIndexTabs.size()))
            ((CardLayout)mListCards.getLayout()).show(mListCards, String.valueOf(index));
    }

    private IndexTab getSelectedTab()
    {
        int index = mTabs.getSelectedIndex();
        return ((index >= 0) && (index < mIndexTabs.size()) ? mIndexTabs.get(index) : null);
    }

    private void showSelectedItem()
    {
        mLinkedEntry = null;
        updateControls();
        refreshPreview();
    }

    private void updateControls()
    {
        // Enabled when at least one entry can be edited: the linked entry, or the entries of the
        // selected item.
        mBtnEdit.setEnabled(!getEntriesToEdit().isEmpty());
    }

    private List<Entry> getEntriesToEdit()
    {
        // Immutable empty list when nothing is selected.
        List<Entry> result = List.of();
        if (mLinkedEntry != null)
            result = List.of(mLinkedEntry);
        else
        {
            IndexTab tab = getSelectedTab();
            IndexItem item = (tab != null ? tab.getSelectedItem() : null);
            if (item != null)
                result = mIndexManager.getEntries(tab.getIndex(), item);
        }
        return result;
    }

    private void editEntry()
    {
        List<Entry> entries = getEntriesToEdit();
        // One entry opens the editor directly, several show a popup menu to choose from, and none
        // does nothing.
        if (entries.size() == 1)
            editEntry(entries.get(0));
        else if (entries.size() > 1)
        {
            JPopupMenu menu = new JPopupMenu();
            for (Entry entry : entries)
            {
                // Empty homonym text for entries without a homonym index.
                String homonym = (entry.hasHomonymIndex() ? String.valueOf(entry.getHomonymIndex()) : "");
                JMenuItem item = new JMenuItem(LexiconEditManager.formatHeadword(entry.getName(), homonym));
                item.addActionListener(e -> editEntry(entry));
                menu.add(item);
            }
            // Popup opens just below the edit button.
            menu.show(mBtnEdit, 0, mBtnEdit.getHeight());
        }
    }

    private void editEntry(Entry entry)
    {
        if (hasLexicon())
        {
            // entryId is null when no browse manager exists yet, and is passed to the editor as
            // null in that case.
            String entryId = (mBrowseManager != null ? mBrowseManager.getEditableEntryId(entry.getId()) : null);
            LexiconEditorFrame.open(SwingUtilities.getWindowAncestor(this), getLexicon(), getSettings(), mLexiconEditListener, entryId);
        }
    }

    private void refreshPreview()
    {
        // Skipped when there is no viewer or it is not on screen.
        if ((mPreview != null) && mPreview.isShowing())
            mPreview.update();
    }

    private String writePreviewHtml()
    {
        String result = null;

        // set current phone size
        if ((mPreviewManager != null) && (mPhonePreview != null))
        {
            // Phone size is read from the phone preview each time HTML is written; the arrow link
            // prefixes match the ones onAppLinkInViewer routes.
            mPreviewManager.setPhoneSize(mPhonePreview.getContentMaxWidth(), mPhonePreview.getScreenHeight());
            mPreviewManager.setPhoneArrowLinks(null, "DAB-ENTRY-", "DAB-ITEM-");
        }

        // preview a linked entry
        if (mLinkedEntry != null)
            result = mPreviewManager.writePreviewHtml(mLinkedEntry);
        else
        {
            // preview the selected index item
            IndexTab tab = getSelectedTab();
            IndexItem item = (tab != null ? tab.getSelectedItem() : null);
            if (item != null)
            {
                List<Entry> entries = mIndexManager.getEntries(tab.getIndex(), item);
                if (!entries.isEmpty())
                    result = mPreviewManager.writePreviewHtml(tab.getIndex(), item, entries);
            }
        }

        return result;
    }

    private void goToLinkedEntry(String link)
    {
        // Before the first update there is nothing to resolve against.
        if (mBrowseManager == null)
            return;

        // resolve the entry from the link
        if (!mEntriesListed)
        {
            // Summaries are loaded once per update and reused by later links.
            mBrowseManager.loadEntrySummaries();
            mEntriesListed = true;
        }
        // A link that resolves to no entry leaves the current state untouched.
        Entry entry = mBrowseManager.getEntry(mBrowseManager.getEntryIdForLink(link));
        if (entry != null)
        {
            mLinkedEntry = entry;
            updateControls();
            refreshPreview();
        }
    }

    private void goToIndexItem(int position)
    {
        IndexTab tab = getSelectedTab();
        // Position must fall within the current index, so an index of 5 items accepts 0 to 4.
        if ((tab != null) && (position >= 0) && (position < tab.getIndex().size()))
            tab.selectItem(tab.getIndex().getItems().get(position));
    }

    private void goToMainEntry(int position)
    {
        // Empty list before any lexicon is loaded, so every position is rejected.
        List<Entry> entries = (mLexicon != null ? mLexicon.getMainEntries() : List.of());
        if ((position >= 0) && (position < entries.size()))
        {
            mLinkedEntry = entries.get(position);
            updateControls();
            refreshPreview();
        }
    }

    // inner classes

    /** panel holding a search field and an index item table for a single index */
    private class IndexTab extends JPanel
    {
        private final Index mIndex;
        private final JTextField mTxtSearch;
        private final IndexItemTablePane mItemTable;
        private final JLabel mLblCount;

        /**
         * Builds the search field, the item table and the count label for one index; the table
         * uses the outer mIndexManager, so tabs must be built after update has set it.
         */
        IndexTab(Index index, WritingSystemFonts fonts, final String entriesLang)
        {
            super(new BorderLayout());
            mIndex = index;
            // mPreviewTopPadding is nonzero only when the viewer is enabled.
            setBorder(new EmptyBorder(mPreviewTopPadding, 0, 0, 0));

            // search field
            SearchField searchField = new SearchField(getString("Lexicon_Editor_Search_Placeholder"), getString("Lexicon_Editor_Clear_Search"));
            mTxtSearch = searchField.getTextField();
            // Font and text direction follow the index's own writing system.
            mTxtSearch.setFont(fonts.getFont(getLanguageCode()));
            mTxtSearch.setComponentOrientation(fonts.getOrientation(getLanguageCode()));
            // Every insert, removal or attribute change in the search text refilters the table.
            mTxtSearch.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { applySearch(); }
                @Override public void removeUpdate(DocumentEvent e) { applySearch(); }
                @Override public void changedUpdate(DocumentEvent e) { applySearch(); }
            });
            JPanel searchPanel = new JPanel(new BorderLayout());
            searchPanel.setBorder(new EmptyBorder(0, 0, PADDING, 0));
            searchPanel.add(searchField, BorderLayout.CENTER);
            add(searchPanel, BorderLayout.NORTH);

            // item table
            mItemTable = new IndexItemTablePane(getSettings(), index, mIndexManager, fonts, entriesLang);
            mItemTable.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            mItemTable.setItems(index.getItems());
            mItemTable.addSelectionListener(item -> {
                // Ignores events during a rebuild and from tables on tabs that are not selected.
                if (!mPauseListeners && (getSelectedTab() == this))
                    showSelectedItem();
            });
            add(mItemTable, BorderLayout.CENTER);

            mLblCount = new JLabel(" ");
            mLblCount.setBorder(new EmptyBorder(4, 0, 0, 0));
            add(mLblCount, BorderLayout.SOUTH);
            // Sets the initial count before any search is applied.
            updateCount();
        }

        Index getIndex() {
            return mIndex;
        }

        String getLanguageCode() {
            // The writing system code also serves as the key for restoring the selected tab in
            // update.
            return mIndex.getWritingSystem().getCode();
        }

        IndexItem getSelectedItem() {
            return mItemTable.getSelectedItem();
        }

        /**
         * Returns whether an item with that name was found and selected.
         */
        boolean selectItem(String name) {
            return mItemTable.selectItem(name);
        }

        void selectItem(IndexItem item)
        {
            // If the item cannot be selected, for example because the filter hides it, clearing
            // the search removes the filter through applySearch before trying again.
            if (!mItemTable.selectItem(item))
            {
                mTxtSearch.setText("");
                mItemTable.selectItem(item);
            }
        }

        void selectFirstItem() {
            mItemTable.selectFirstItem();
        }

        private void applySearch()
        {
            String search = mTxtSearch.getText();
            // A blank or whitespace-only search removes the filter; otherwise items are matched
            // with the untrimmed search text.
            mItemTable.setFilter(search.trim().isEmpty() ? null : item -> IndexBrowseManager.matchesSearch(mIndex, item, search));
            // When the filter hides the selected item, the first visible item is selected instead.
            if (mItemTable.getSelectedItem() == null)
                mItemTable.selectFirstItem();
            updateCount();
        }

        private void updateCount()
        {
            // Shows visible items against the total, such as 12 of 340 while a search is active.
            mLblCount.setText(getStringFormat("Lexicon_Indexes_Status", 
                LexiconEditManager.formatCount(mItemTable.getVisibleCount()), 
                LexiconEditManager.formatCount(mItemTable.getItemCount())));
        }
    }
}

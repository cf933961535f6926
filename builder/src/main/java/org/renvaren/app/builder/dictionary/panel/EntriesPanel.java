package org.renvaren.app.builder.dictionary.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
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
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditorFrame;
import org.renvaren.app.builder.dictionary.editor.LexiconEntryTablePane;
import org.renvaren.app.builder.dictionary.editor.SearchField;
import org.renvaren.app.builder.dictionary.editor.WritingSystemFonts;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;

/**
 * Panel for viewing dictionary entries. The top area describes what this view
 * is used for and provides an edit entry action. The lower left lists
 * the loaded entries and allows filtering by headword or gloss. The lower right
 * shows the web preview of the selected entry.
 */
public class EntriesPanel extends BaseDabPanel {
    /** Folder where the entry preview HTML files are written. */
    private static final String PREVIEW_FOLDER = "entries-page";

    /** Default location of the divider between the list and preview. */
    private static final int DEFAULT_DIVIDER = 320;

    /** Pixel padding to add around controls. */
    private static final int PADDING = 8;

    /**
     * Extra padding around the preview, in dialog units.
     */
    private static final int VIEWER_PADDING_DLU = 3;

    /** Label that shows a message about how the lexicon has been edited. */
    private final JLabel mLblMessage;

    /** Text field for filtering entries. */
    private final JTextField mTxtSearch;

    /** Count label for the filtered entry list. */
    private final JLabel mLblCount;

    /** Button for editing the current entry. */
    private final JButton mBtnEdit;

    /** Panel that holds the lexicon table. */
    private final JPanel mListArea;

    /** Split pane between the list/search and preview. */
    private final JSplitPane mSplitPane;

    /** Preview viewer panel. */
    private final ViewerPanel mPreview;

    /** Phone-frame container that holds the preview. */
    private PhonePreviewPanel mPhonePreview;

    /** Listener passed to the lexicon editor. */
    private LexiconEditListener mLexiconEditListener;

    /** Lexicon currently represented by the viewer controls (not filtered). */
    private Lexicon mLexicon;

    /** Manager for loading lexicon entries for the viewer controls. */
    private EntryBrowseManager mBrowseManager;

    /** Manager for preview page generation. */
    private EntryPreviewManager mPreviewManager;

    /** Table of lexicon entries (filtered for display). */
    private LexiconEntryTablePane mEntryTable;

    /** Number of entries loaded. */
    private int mEntryCount;

    /**
     * Constructs a new <code>EntriesPanel</code> object.
     */
    public EntriesPanel(DabSettings settings) {
        super(settings);
        setLayout(new BorderLayout());

        // Preview padding applies only when the viewer is shown; otherwise both paddings are 0 and
        // the insets use plain PADDING.
        int verticalPadding = settings.isViewerEnabled() ? dialogUnitYToPixels(VIEWER_PADDING_DLU) : 0;
        int horizontalPadding = settings.isViewerEnabled() ? dialogUnitXToPixels(VIEWER_PADDING_DLU) : 0;
        JPanel pnlTop = new JPanel(new BorderLayout(PADDING, 0));
        // The bottom inset shrinks by the preview padding, never below 0, and the right inset
        // grows by it. For example, if 3 DLU were 5 pixels, the insets would be 16, 8, 3 and 13.
        pnlTop.setBorder(new EmptyBorder((2 * PADDING), PADDING,
                Math.max(0, PADDING - verticalPadding), (PADDING + horizontalPadding)));

        pnlTop.add(buildMultiLineLabel(getString("Lexicon_Entries_Info")), BorderLayout.CENTER);

        mBtnEdit = new JButton(getString("Lexicon_Entries_Edit_Entry"));
        mBtnEdit.addActionListener(e -> editEntry());

        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        pnlButtons.add(mBtnEdit);

        pnlTop.add(pnlButtons, BorderLayout.EAST);

        mLblMessage = buildMultiLineLabel("");
        mLblMessage.setBorder(new EmptyBorder(PADDING, 0, 0, 0));
        pnlTop.add(mLblMessage, BorderLayout.SOUTH);

        add(pnlTop, BorderLayout.NORTH);

        // Build the left area (search field + lexicon table).
        SearchField txtSearchField = new SearchField(
                getString("Lexicon_Editor_Search_Placeholder"),
                getString("Lexicon_Editor_Clear_Search"));
        mTxtSearch = txtSearchField.getTextField();
        // All three document events refilter, so typing, deleting and attribute changes all update
        // the list and count.
        mTxtSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applySearch();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applySearch();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applySearch();
            }
        });

        JPanel pnlSearch = new JPanel(new BorderLayout(PADDING, 0));
        pnlSearch.setBorder(new EmptyBorder(0, 0, PADDING, 0));
        pnlSearch.add(txtSearchField, BorderLayout.CENTER);

        mLblCount = new JLabel(" ");
        mLblCount.setBorder(new EmptyBorder(PADDING / 2, 0, 0, 0));

        mListArea = new JPanel(new BorderLayout());

        JPanel pnlLeft = new JPanel(new BorderLayout());
        pnlLeft.setBorder(new EmptyBorder(verticalPadding, PADDING, PADDING, 0));
        pnlLeft.add(pnlSearch, BorderLayout.NORTH);
        pnlLeft.add(mListArea, BorderLayout.CENTER);
        pnlLeft.add(mLblCount, BorderLayout.SOUTH);

        // Build the right area (the preview).
        JComponent pnlRight;
        if (settings.isViewerEnabled()) {
            mPreview = new ViewerPanel(settings, new ViewerPanel.ViewerPanelListener() {
                @Override
                public String onWriteHtmlFilesForViewer() {
                    return writePreviewHtml();
                }

                @Override
                public void onAppLinkInViewer(String linkId) {
                    // Previous/next arrow links carry the index into the visible list after this
                    // prefix. A non-numeric suffix parses to -1, which goToListedEntry ignores.
                    if (linkId.startsWith("DAB-ENTRY-")) {
                        goToListedEntry(StringUtils.parseToInt(
                                linkId.substring("DAB-ENTRY-".length()), -1));
                    } else {
                        goToLinkedEntry(linkId);
                    }
                }
            });
            // Only links matching this pattern reach onAppLinkInViewer: "E-", "S-" or "DAB-ENTRY-"
            // followed by digits, or "#" followed by word characters or hyphens.
            mPreview.setAppLinkPattern("^([ES]-\\d+|DAB-ENTRY-\\d+|#[\\w-]+)$");
            mPhonePreview = new PhonePreviewPanel(settings, mPreview);
            // The phone content width feeds setPhoneSize in writePreviewHtml, so a width change
            // must rewrite the preview.
            mPhonePreview.setWidthChangeListener(this::refreshPreview);
            pnlRight = mPhonePreview;
        } else {
            // mPreview stays null without a viewer, and every use of it checks for null.
            mPreview = null;
            JLabel lblNoViewer = new JLabel(getString("Lexicon_Entries_No_Viewer"),
                    SwingConstants.CENTER);
            lblNoViewer.setForeground(Color.GRAY);
            pnlRight = lblNoViewer;
        }

        mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlLeft, pnlRight);
        mSplitPane.setDividerLocation(DEFAULT_DIVIDER);
        mSplitPane.setBorder(new EmptyBorder(0, 0, 0, PADDING));

        add(mSplitPane, BorderLayout.CENTER);
    }

    /**************************************************************************
     * Class sub-routines
     **************************************************************************/

    /**
     * Sets the listener passed to the lexicon editor.
     *
     * @param listener Listener for lexicon edits.
     */
    public void setLexiconEditListener(LexiconEditListener listener) {
        mLexiconEditListener = listener;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.renvaren.app.builder.dictionary.panel.BaseDabPanel#update()
     */
    @Override
    public void update() {
        // Without a lexicon the panel keeps its previous state.
        if (hasLexicon()) {
            Lexicon lexicon = getLexicon();
            boolean canEdit = LexiconEditManager.canEdit(lexicon);
            String info = "";

            if (lexicon.isLift() && LexiconEditManager.isEditedInBuilder(lexicon)
                    && lexicon.hasLexiconSourcePath()) {
                info = getStringFormat("Lexicon_Entries_Edited_Info",
                        getSettings().getProgramName());
            }
            updateMultiLineLabel(mLblMessage, info);
            mLblMessage.setVisible(!info.isEmpty());
            mBtnEdit.setVisible(canEdit);

            loadEntries(lexicon);
            updateControls();
            // This is deferred until after the current event. refreshPreview does nothing while
            // the preview is not showing.
            SwingUtilities.invokeLater(this::refreshPreview);
        }
    }

    /**
     * Loads the lexicon's entries into the entry table.
     *
     * @param lexicon Lexicon to load.
     */
    private void loadEntries(Lexicon lexicon) {
        // The same lexicon instance keeps its managers and table, and the current selection is
        // remembered so it can be restored.
        boolean sameLexicon = (lexicon == mLexicon) && (mEntryTable != null);
        String selectedId = sameLexicon ? mEntryTable.getSelectedEntryId() : null;

        // A different lexicon rebuilds both managers and the table. Rebuilding also clears the
        // search text.
        if (!sameLexicon) {
            mLexicon = lexicon;
            mBrowseManager = new EntryBrowseManager(lexicon);
            mPreviewManager = new EntryPreviewManager(lexicon, getSettings(),
                    PREVIEW_FOLDER);
            if (mPreview != null) {
                mPreview.setAppDefinition(lexicon);
            }
            createEntryTable(lexicon);
        } else {
            // For the same lexicon only the preview settings are reloaded.
            mPreviewManager.refreshSettings();
        }

        // The finally block restores the default cursor even if loading throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            List<LiftEntrySummary> entries = mBrowseManager.loadEntrySummaries();
            mEntryCount = entries.size();
            mEntryTable.setEntries(entries);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }

        // The filter is reapplied to the newly loaded entries before a selection is chosen.
        applySearch();

        // The earlier selection is kept if it still exists; otherwise the first entry is selected.
        if ((selectedId != null) && mEntryTable.hasEntry(selectedId)) {
            mEntryTable.selectEntry(selectedId);
        } else {
            mEntryTable.selectFirstEntry();
        }
    }

    /**
     * Creates the table used to display the lexicon entries.
     *
     * @param lexicon Lexicon being browsed.
     */
    private void createEntryTable(Lexicon lexicon) {
        LexiconEditManager manager = new LexiconEditManager(lexicon);
        WritingSystemFonts fonts = new WritingSystemFonts(lexicon, getSettings());
        mEntryTable = new LexiconEntryTablePane(getSettings(), fonts,
                manager.getHeadwordLanguage(), manager.getGlossLanguage());
        mEntryTable.hideMarkerColumn();
        mEntryTable.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        mEntryTable.addSelectionListener(entryId -> {
            updateControls();
            refreshPreview();
        });
        // The previous table, if any, is removed before the new one is added.
        mListArea.removeAll();
        mListArea.add(mEntryTable, BorderLayout.CENTER);
        mListArea.revalidate();
        // This fires the document listener, so applySearch runs against the new table.
        mTxtSearch.setText("");
    }

    /**
     * Sets the entry filter from the search field.
     */
    private void applySearch() {
        if (mEntryTable != null) {
            String terms = mTxtSearch.getText();
            // Blank or whitespace-only text removes the filter. Matching uses the untrimmed text.
            mEntryTable.setFilter(terms.trim().isEmpty() ? null :
                    (entry) -> LexiconEditManager.matchesHeadwordOrGloss(entry, terms));

            // If the filter hid the selected entry, the first visible one is selected instead.
            if (mEntryTable.getSelectedEntryId() == null) {
                mEntryTable.selectFirstEntry();
            }
            updateControls();
        }
    }

    /**
     * Updates the buttons and status controls.
     */
    private void updateControls() {
        // Editing is enabled once any lexicon has been loaded.
        mBtnEdit.setEnabled(mBrowseManager != null);
        String status = (mEntryTable != null) ?
                getStringFormat("Lexicon_Editor_Status",
                        LexiconEditManager.formatCount(mEntryTable.getVisibleCount()),
                        LexiconEditManager.formatCount(mEntryCount)) :
                " ";
        mLblCount.setText(status);
    }

    /**
     * Refreshes the preview for the selected entry.
     */
    private void refreshPreview() {
        // Skipped when there is no viewer or it is hidden; a width change or selection refreshes
        // it later.
        if ((mPreview != null) && mPreview.isShowing()) {
            mPreview.update();
        }
    }

    /**
     * Writes the preview HTML for the selected entry.
     *
     * @return Path to the written preview file.
     */
    private String writePreviewHtml() {
        String htmlPath = null;
        // With no selected entry the method returns null and no page is written.
        Entry entry = (mEntryTable != null) ?
                mBrowseManager.getEntry(mEntryTable.getSelectedEntryId()) : null;

        // Phone size and arrow links must be set before writing, so the page matches the current
        // width and the filtered list.
        if ((mPreviewManager != null) && (mPhonePreview != null)) {
            mPreviewManager.setPhoneSize(mPhonePreview.getContentMaxWidth(),
                    mPhonePreview.getScreenHeight());
            mPreviewManager.setPhoneArrowLinks(getListedEntries(),
                    "DAB-ENTRY-", null);
        }
        if (entry != null) {
            htmlPath = mPreviewManager.writePreviewHtml(entry);
        }
        return htmlPath;
    }

    /**
     * Gets the entries shown below the search controls, in displayed order.
     *
     * @return Entries shown in the entry table.
     */
    private List<Entry> getListedEntries() {
        List<Entry> entries = new ArrayList<>();
        if ((mEntryTable != null) && (mBrowseManager != null)) {
            for (String entryId : mEntryTable.getVisibleEntryIds()) {
                Entry entry = mBrowseManager.getEntry(entryId);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Selects an entry from the searched list from clicking a previous/next link.
     *
     * @param index Position of the entry within the searched list.
     */
    private void goToListedEntry(int index) {
        if (mEntryTable != null) {
            List<String> entryIds = mEntryTable.getVisibleEntryIds();
            // Out-of-range indexes, including -1, are ignored.
            if ((index >= 0) && (index < entryIds.size())) {
                mEntryTable.selectEntry(entryIds.get(index));
            }
        }
    }

    /**
     * Selects an entry from an entry or sense link.
     *
     * @param linkId Link to go to.
     */
    private void goToLinkedEntry(String linkId) {
        String entryId = (mBrowseManager != null) && (mEntryTable != null) ?
                mBrowseManager.getEntryIdForLink(linkId) : null;

        if (entryId != null) {
            // An entry hidden by the filter cannot be selected, so the search is cleared first.
            if (!mEntryTable.isEntryShown(entryId)) {
                mTxtSearch.setText("");
            }
            mEntryTable.selectEntry(entryId);
        }
    }

    /**
     * Opens the current entry in the lexicon editor.
     */
    private void editEntry() {
        if (hasLexicon()) {
            String selectedId = (mEntryTable != null) ? mEntryTable.getSelectedEntryId() : null;
            // initialEntryId may be null when nothing is selected or no lexicon is loaded yet.
            String initialEntryId = (mBrowseManager != null) ?
                    mBrowseManager.getEditableEntryId(selectedId) : null;
            LexiconEditorFrame.open(SwingUtilities.getWindowAncestor(this), getLexicon(),
                    getSettings(), mLexiconEditListener, initialEntryId);
        }
    }
}

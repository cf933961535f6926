/*
 * Lets the user choose which Toolbox markers map to which import classes and preview the converted
 * entries before accepting. The markers panel writes its choices into the shared
 * ToolboxImportOptions when it saves. Opening the preview tab saves those choices and checks that
 * a lexeme marker is set. It then reconverts the lexicon through ToolboxConversionPreview, but
 * only when the choices differ from those last converted. The entry table, search field and count
 * label feed the optional viewer, which renders the selected entry and follows entry links back
 * into the table.
 */
package org.renvaren.app.builder.dictionary.dialog;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEntryTablePane;
import org.renvaren.app.builder.dictionary.editor.SearchField;
import org.renvaren.app.builder.dictionary.editor.ToolboxConversionPreview;
import org.renvaren.app.builder.dictionary.editor.WritingSystemFonts;
import org.renvaren.app.builder.dictionary.panel.NewAppToolboxMarkersPanel;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;

/**
 * Dialog for choosing and saving the toolbox import classes, and for previewing
 * what the import would produce before saving.
 */
public class ToolboxMarkersDialog extends BaseDialog {
    /** Index of the markers (class choosers) tab. */
    private static final int TAB_MARKERS = 0;
    /** Index of the preview tab. */
    private static final int TAB_PREVIEW = 1;
    /** Padding around content. */
    private static final int PADDING = 8;
    /** Default position of the split divider. */
    private static final int DEFAULT_DIVIDER = 260;

    /**
     * The same object is handed to the markers panel, so the panel's save() updates it and both
     * convert() and getChoicesSignature() read the user's latest choices from it.
     */
    private final ToolboxImportOptions mOptions;
    private final NewAppToolboxMarkersPanel mMarkersPanel;
    private final ToolboxConversionPreview mConversionPreview;

    private final JTabbedPane mTabs;
    private final LexiconEntryTablePane mEntryTable;
    private final JTextField mTxtSearch;
    private final JLabel mLblCount;
    /**
     * Assigned only in buildPreviewTab, and only when the viewer is enabled in the settings;
     * otherwise it stays null, and refreshViewer tests for that.
     */
    private ViewerPanel mViewer;

    /** Choices for which the tab is currently showing a preview. */
    private String mPreviewedChoices = null;
    /**
     * Total entries from the last successful conversion, shown as the total beside the filtered
     * visible count.
     */
    private int mEntryCount = 0;

    /**
     * Initialise the dialog.
     */
    public ToolboxMarkersDialog(Window parent, Settings settings,
            Lexicon lexicon, ToolboxImportOptions options) {
        super(parent, getString("New_App_Toolbox_Markers_Page_Title"));
        setSettings(settings);
        mOptions = options;

        // Created before the entry table because the table's headword and gloss languages are
        // taken from it.
        mConversionPreview = new ToolboxConversionPreview(lexicon, settings);

        JPanel mainPanel = new JPanel(new BorderLayout());
        setContentPane(mainPanel);

        JPanel buttonPanel = buildOkCancelButtonPanel();
        setOkButtonAsDefault(true);
        getOkButton().setText(
                getString("Lexicon_Toolbox_Markers_Update_Button"));
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        JLabel lbl = buildMultiLineLabel(
                getString("Lexicon_Toolbox_Markers_Update_Info"));
        lbl.setBorder(new EmptyBorder(12, PADDING + 10, PADDING - 2,
                PADDING + 10));
        mainPanel.add(lbl, BorderLayout.NORTH);

        // the markers (class choosers) tab
        mMarkersPanel = new NewAppToolboxMarkersPanel(settings, lexicon,
                () -> true, lexicon::getLexiconSourcePath, options);
        mMarkersPanel.initialise();

        // the converted-entries preview tab
        WritingSystemFonts fonts = new WritingSystemFonts(lexicon, settings);
        mEntryTable = new LexiconEntryTablePane(settings, fonts,
                mConversionPreview.getHeadwordLanguage(),
                mConversionPreview.getGlossLanguage());
        mEntryTable.hideMarkerColumn();
        mEntryTable.setBorder(BorderFactory.createLineBorder(
                Color.LIGHT_GRAY));
        // Each selection change re-renders the viewer, so the details pane follows the highlighted
        // row.
        mEntryTable.addSelectionListener(id -> refreshViewer());

        SearchField searchField = new SearchField(
                getString("Lexicon_Editor_Search_Placeholder"),
                getString("Lexicon_Editor_Clear_Search"));
        mTxtSearch = searchField.getTextField();
        // Every edit to the search text refilters the table and refreshes the count. This includes
        // the clears done by showPreview and goToLinkedEntry.
        mTxtSearch.getDocument().addDocumentListener((SimpleDocumentListener) e -> applySearch());

        mLblCount = new JLabel(" ");
        mLblCount.setBorder(new EmptyBorder(4, 0, 0, 0));

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        mTabs.addTab(getString("Lexicon_Toolbox_Markers_Tab"),
                mMarkersPanel);
        mTabs.addTab(getString("Lexicon_Toolbox_Preview_Tab"),
                buildPreviewTab(lexicon, searchField));
        // Conversion is deferred until the preview tab is selected, rather than running on every
        // marker change.
        mTabs.addChangeListener(e -> {
            if (mTabs.getSelectedIndex() == TAB_PREVIEW) {
                showPreview();
            }
        });
        mainPanel.add(mTabs, BorderLayout.CENTER);

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // The width is 420 dialog units converted for the current font, but never less than 700
        // pixels. The height is 320 dialog units.
        int width = Math.max(700, unitConverter.dialogUnitXAsPixel(420, this));
        int height = unitConverter.dialogUnitYAsPixel(320, this);
        setSize(width, height);

        setLocationRelativeTo(parent);
    }

    /**
     * Build the preview tab: the search field and the converted entries (like
     * the normal lexicon editor) on the left, the entry details on the right.
     */
    private JComponent buildPreviewTab(Lexicon lexicon,
            SearchField searchField) {
        JPanel searchPanel = new JPanel(new BorderLayout());
        searchPanel.setBorder(new EmptyBorder(0, 0, PADDING, 0));
        searchPanel.add(searchField, BorderLayout.CENTER);

        JPanel left = new JPanel(new BorderLayout());
        left.setBorder(new EmptyBorder(PADDING, PADDING, PADDING, 0));
        left.add(searchPanel, BorderLayout.NORTH);
        left.add(mEntryTable, BorderLayout.CENTER);
        left.add(mLblCount, BorderLayout.SOUTH);

        JComponent right;
        // When the viewer is disabled, mViewer is left null and a grey message takes its place.
        if (getSettings().isViewerEnabled()) {
            mViewer = new ViewerPanel(getSettings(),
                    new ViewerPanel.ViewerPanelListener() {
                @Override
                public String onWriteHtmlFilesForViewer() {
                    // The viewer calls back for HTML on each update, so it always renders
                    // whichever entry is selected at that moment.
                    return mConversionPreview.writePreviewHtml(
                            mEntryTable.getSelectedEntryId());
                }

                @Override
                public void onAppLinkInViewer(String linkType) {
                    goToLinkedEntry(linkType);
                }
            });
            mViewer.setAppDefinition(lexicon);
            // Only links of the form E- plus digits, such as "E-12", are passed to
            // onAppLinkInViewer, which resolves them through the conversion preview.
            mViewer.setAppLinkPattern("^E-\\d+$");
            right = mViewer;
        } else {
            // no viewer on this system - fall back to a message
            JLabel lbl = new JLabel(getString("Lexicon_Entries_No_Viewer"),
                    SwingConstants.CENTER);
            lbl.setForeground(Color.GRAY);
            right = lbl;
        }

        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBorder(new EmptyBorder(PADDING, 0, PADDING, 0));
        rightPanel.add(right, BorderLayout.CENTER);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                left, rightPanel);
        splitPane.setDividerLocation(DEFAULT_DIVIDER);
        splitPane.setBorder(new EmptyBorder(0, 0, 0, PADDING));
        return splitPane;
    }

    /**
     * Show a preview of the import for the currently chosen markers, switching
     * back to the markers tab instead if no lexeme marker has been chosen.
     */
    private void showPreview() {
        // The panel must save first so that mOptions holds the current choices before canNext()
        // and the signature read them.
        mMarkersPanel.save();
        if (!mMarkersPanel.canNext()) {
            JOptionPane.showMessageDialog(this,
                    getString("New_App_Toolbox_Markers_Need_Lexeme"),
                    getSettings().getProgramName(),
                    JOptionPane.WARNING_MESSAGE);
            // The switch back is queued rather than made directly, so it happens after the current
            // tab change has been handled.
            SwingUtilities.invokeLater(() -> mTabs.setSelectedIndex(TAB_MARKERS));
            return;
        }

        // Only rebuild the preview if the choices have changed since it was
        // last built.
        String choices = getChoicesSignature();
        // mPreviewedChoices starts as null, so the first visit always converts. Later visits reuse
        // the table while the signature is unchanged.
        if (!choices.equals(mPreviewedChoices)) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                List<LiftEntrySummary> entries =
                        mConversionPreview.convert(mOptions);
                // The signature is recorded only after a successful conversion. After an
                // IOException the old table stays and the next visit tries again.
                mPreviewedChoices = choices;
                mEntryCount = entries.size();
                mEntryTable.setEntries(entries);
                // Clearing the search shows every newly converted entry. The document listener
                // then reapplies an empty filter.
                mTxtSearch.setText("");
                mEntryTable.selectFirstEntry();
            } catch (IOException e) {
                String message = getString("New_App_Toolbox_Preview_Error")
                        + "\n" + e.getMessage();
                JOptionPane.showMessageDialog(this, message,
                        getSettings().getProgramName(),
                        JOptionPane.WARNING_MESSAGE);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
        // These run even when the cached preview is reused. refreshViewer skipped updates while
        // the markers tab was showing, and the search may have changed the visible count.
        updateCount();
        refreshViewer();
    }

    /** A summary of the currently chosen classes for the given options. */
    private String getChoicesSignature() {
        StringBuilder sb = new StringBuilder();
        // Builds one "marker=field/glossLanguage;" part for each marker in key-set order. Changing
        // any marker's field or gloss language therefore changes the string and forces a new
        // conversion.
        for (String marker : mOptions.getMarkerFields().keySet()) {
            sb.append(marker).append('=')
                    .append(mOptions.getMarkerFields().get(marker))
                    .append('/')
                    .append(mOptions.getMarkerGlossLanguage(marker))
                    .append(';');
        }
        return sb.toString();
    }

    /** Apply the search box text to the entry table. */
    private void applySearch() {
        String search = mTxtSearch.getText();
        // Text that is empty or only spaces clears the filter (null). Otherwise entries are
        // matched on headword or gloss against the untrimmed text.
        mEntryTable.setFilter(search.trim().isEmpty() ? null
                : summary -> LexiconEditManager.matchesHeadwordOrGloss(
                        summary, search));
        // If the filter hid the selected entry, the first visible one is selected so the viewer
        // still has something to show.
        if (mEntryTable.getSelectedEntryId() == null) {
            mEntryTable.selectFirstEntry();
        }
        updateCount();
    }

    /** Update the label with the visible and total entry counts. */
    private void updateCount() {
        // The status text gets the visible count first and the total conversion count second.
        mLblCount.setText(getStringFormat("Lexicon_Editor_Status",
                LexiconEditManager.formatCount(mEntryTable.getVisibleCount()),
                LexiconEditManager.formatCount(mEntryCount)));
    }

    /** Re-render the viewer for the current selection (if it is being shown). */
    private void refreshViewer() {
        // The viewer is skipped while the preview tab is hidden. showPreview re-renders it once
        // the tab is shown.
        if (mViewer != null && mViewer.isShowing()) {
            mViewer.update();
        }
    }

    /**
     * Move the selection to the entry a clicked cross-reference link is for.
     * Such entries may be hidden by the current search, so clear this as well
     * if the entry is not visible.
     */
    private void goToLinkedEntry(String linkType) {
        // A link that maps to no converted entry is ignored.
        String id = mConversionPreview.getEntryIdForLink(linkType);
        if (id != null) {
            mEntryTable.selectEntry(id);
            // If the selection did not take because the search filter hides the entry, the search
            // is cleared. The listener then removes the filter, and the entry is selected again.
            if (!id.equals(mEntryTable.getSelectedEntryId())) {
                mTxtSearch.setText("");
                mEntryTable.selectEntry(id);
            }
        }
    }

    @Override
    protected void confirm() {
        // As in showPreview, the panel saves before canNext() so the check sees the current
        // choices.
        mMarkersPanel.save();
        if (mMarkersPanel.canNext()) {
            // mSuccess tells the caller the choices were accepted. The dialog is hidden, not
            // disposed, so the caller can still read the options.
            mSuccess = true;
            setVisible(false);
        } else {
            // Without a lexeme marker the dialog stays open for the user to pick one.
            JOptionPane.showMessageDialog(this,
                    getString("New_App_Toolbox_Markers_Need_Lexeme"),
                    getSettings().getProgramName(),
                    JOptionPane.WARNING_MESSAGE);
        }
    }
}

/*
 * Shows a lexicon's details page: a card with its name, entry count, file summary and language
 * lists, and, outside new-app mode, a second card with its source file, a tinted status strip and
 * the actions that re-import, replace or send the lexicon's data. The constructor builds every
 * control once, and `update()` fills them from the current lexicon and shows or hides them. The
 * button handlers open chooser, confirm and progress dialogs, then refresh the page through the
 * edit listener when one is set, or through `update()` otherwise. Every path that replaces lexicon
 * data first goes through `confirmReplaceEditedLexicon`.
 */
package org.renvaren.app.builder.dictionary.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.CardPanel;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.LexiconSourceManager;
import org.renvaren.app.builder.dictionary.dialog.FieldWorksProjectChooserDialog;
import org.renvaren.app.builder.dictionary.dialog.TaskProgressDialog;
import org.renvaren.app.builder.dictionary.dialog.ToolboxMarkersDialog;
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.builder.dictionary.editor.LexiconEditorFrame;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;

/**
 * Shows the lexicon's name, entry count and languages on one card, with the
 * Edit and Export LIFT actions, and its source file, source status and
 * update actions on a second card.
 */
public class LexiconDetailsPanel extends BasePanel {
    /**
     * Joins the parts of the summary and source-path lines: a middle dot with two spaces on each
     * side.
     */
    private static final String SEPARATOR = "  " + '\u00b7' + "  ";
    /**
     * The three symbol constants prefix the status strip message, one for each grade the strip
     * shows (info, warning, all-clear), each with a trailing space.
     */
    private static final String SYMBOL_INFO = "\u24d8 ";
    private static final String SYMBOL_WARNING = "\u26a0 ";
    private static final String SYMBOL_OK = "\u2713 ";

    /** Page margins: enough to sit off the window edges, none wasted. */
    private static final int PAGE_PADDING = 12;
    /** Inner padding of the lexicon card. */
    private static final int LEXICON_CARD_PADDING = 24;
    /**
     * Inner padding of the source card, smaller than the lexicon card's 24.
     */
    private static final int SOURCE_CARD_PADDING = 16;
    /** Vertical padding inside the status strip. */
    private static final int STATUS_PADDING = 8;
    /**
     * Vertical gap added above every card except the first (see `addCard`).
     */
    private static final int CARD_GAP = 12;

    /**
     * Heading label: set by `update()` to the first vernacular writing system's name and code, and
     * shown 1.6 times the normal font size.
     */
    private JLabel mLblLexiconName;
    /**
     * Hidden by `update()` whenever `buildEntryCountText` returns an empty string.
     */
    private JLabel mLblEntryCount;
    /**
     * Grey line holding the file name, source type and modified time, joined by `SEPARATOR`.
     */
    private JLabel mLblSummary;
    /**
     * A plain multi-line label in new-app mode, or a `LinkLabel` otherwise; `updateLanguageLabel`
     * picks the setter to use by checking the runtime type.
     */
    private JComponent mLblLexiconLanguages;
    private JComponent mLblGlossLanguages;

    /**
     * This and every source-card field below are created only when `mNewApp` is false, so they
     * stay null in new-app mode and only `updateSource` uses them.
     */
    private JLabel mLblSourcePath;
    private JLabel mLblSourceFolder;
    private JLabel mLblSourceStatus;
    /**
     * Tinted band behind `mLblSourceStatus`; `updateSource` recolours it for each status.
     */
    private CardPanel mStatusBanner;
    /**
     * Shown only when a source path is set and the source isn't reported missing.
     */
    private JButton btnUpdateFromSource;
    /**
     * Its text switches between choosing a source and choosing another one, depending on whether a
     * source path is set.
     */
    private JButton btnChooseSource;
    /** Edits the Toolbox import markers for this lexicon. */
    private JButton btnToolboxMarkers;
    /** Exports a FieldWorks test backup. */
    private JButton btnExportFieldWorksTestBackup;
    /** Sends pending editor edits into the FieldWorks project. */
    private JButton btnSendToFieldWorks;
    /** Visibility-linked to btnToolboxMarkers so its gap only shows with it. */
    private Component mToolboxMarkersGap;
    /** Visibility-linked to btnExportFieldWorksTestBackup so its gap only shows with it. */
    private Component mFieldWorksBackupGap;
    /** Visibility-linked to btnSendToFieldWorks so its gap only shows with it. */
    private Component mSendToFieldWorksGap;
    /**
     * Each gap strut below is shown or hidden together with the button placed after it, so the
     * hidden buttons leave no stray 8-pixel space in the flow row.
     */
    private Component mExportLiftForFieldWorksGap;
    private Component mUseFieldWorksProjectGap;
    /**
     * Sits between the update and choose buttons and follows the update button's visibility.
     */
    private Component mSourceButtonsGap;
    /**
     * Flow row holding all the source buttons; hidden as a whole when nothing in it can show.
     */
    private JPanel mSourceButtons;

    /**
     * The lexicon card's two action buttons exist only outside new-app mode; `showHideControls`
     * checks `btnEditEntries` for null before it touches either one.
     */
    private JButton btnEditEntries;
    private JButton btnExportLift;
    private JButton btnExportLiftForFieldWorks;
    private JButton btnUseFieldWorksProject;

    /**
     * Decides once, at construction, whether the source card and the action buttons are built and
     * whether the language lists are links.
     */
    private final boolean mNewApp;
    /**
     * When set, refreshes after a save or a replace go through `onLexiconSaved` rather than a
     * direct `update()`.
     */
    private LexiconEditListener mLexiconEditListener;
    /**
     * Receives the writing system whose link was clicked; when it is null, link clicks do nothing.
     */
    private Consumer<WritingSystem> mWritingSystemNavigationListener;

    /**
     * The mode must be stored before `addFieldsToPanel` runs, since that method reads it to decide
     * which controls to build.
     */
    public LexiconDetailsPanel(Settings settings, boolean isNewApp) {
        super(settings);
        mNewApp = isNewApp;
        addFieldsToPanel();
    }

    /**
     * Builds the controls in a page-level GridBag layout: lexicon card in row 0, source card in
     * row 1 (only outside new-app mode), and a vertical glue in row 2.
     */
    private void addFieldsToPanel() {
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(PAGE_PADDING, PAGE_PADDING, PAGE_PADDING, PAGE_PADDING));

        /* Top card: the lexicon name, headline stats, its languages, and the
           Edit / Export LIFT actions. */
        CardPanel lexiconCard = new CardPanel(CardPanel.BACKGROUND_1, CardPanel.BACKGROUND_1_DARK);
        // Column 0 holds captions, column 1 holds values, and column 2 holds the button stack,
        // which spans all five rows.
        lexiconCard.setLayout(new GridBagLayout());
        lexiconCard.setBorder(new EmptyBorder(LEXICON_CARD_PADDING, LEXICON_CARD_PADDING,
                LEXICON_CARD_PADDING, LEXICON_CARD_PADDING));

        // The heading starts with a generic caption; `update()` replaces it with the language
        // name.
        mLblLexiconName = buildBoldLabel(getString("Lexicon_Details"));
        mLblLexiconName.setFont(mLblLexiconName.getFont().deriveFont(
                mLblLexiconName.getFont().getSize2D() * 1.6f));
        // Spans both columns so the large heading isn't squeezed into the caption column.
        lexiconCard.add(mLblLexiconName, constraints(0, 0, 2, 1, 0));

        mLblEntryCount = buildLabel("");
        mLblEntryCount.setFont(mLblEntryCount.getFont().deriveFont(
                mLblEntryCount.getFont().getSize2D() * 1.15f));
        lexiconCard.add(mLblEntryCount, constraints(0, 1, 2, 1, 10));

        mLblSummary = buildLabel("");
        mLblSummary.setForeground(Color.GRAY);
        lexiconCard.add(mLblSummary, constraints(0, 2, 2, 1, 6));

        // Caption cells use weight 0 and value cells weight 1, so extra width goes to the language
        // values; the 20-pixel top inset separates the languages from the stats above.
        lexiconCard.add(buildLabel(getString("Lexicon_Lexicon_Languages")), constraints(0, 3, 1, 0, 20));
        mLblLexiconLanguages = buildLanguageLabel();
        lexiconCard.add(mLblLexiconLanguages, constraints(1, 3, 1, 1, 20));

        lexiconCard.add(buildLabel(getString("Lexicon_Gloss_Languages")), constraints(0, 4, 1, 0, 8));
        mLblGlossLanguages = buildLanguageLabel();
        lexiconCard.add(mLblGlossLanguages, constraints(1, 4, 1, 1, 8));

        // Row 0 gets no top inset from `addCard`.
        addCard(lexiconCard, 0);

        if (!mNewApp) {
            btnEditEntries = new JButton(getString("Lexicon_Edit_Entries"));
            btnEditEntries.setFont(btnEditEntries.getFont().deriveFont(Font.BOLD));
            btnEditEntries.setBackground(getSettings().getProgramColor());
            btnEditEntries.setForeground(Color.WHITE);
            btnEditEntries.addActionListener(e -> editEntries());
            btnExportLift = new JButton(getString("Lexicon_Export_Lift"));
            btnExportLift.addActionListener(e -> exportLift());
            // Two rows with a 6-pixel gap stack Edit above Export; the panel is transparent so the
            // card colour shows through.
            JPanel lexiconButtons = new JPanel(new GridLayout(2, 1, 0, 6));
            lexiconButtons.setOpaque(false);
            lexiconButtons.add(btnEditEntries);
            lexiconButtons.add(btnExportLift);
            // `constraints` gives a HORIZONTAL fill and NORTHWEST anchor, and the lines below
            // override both: NONE keeps the buttons at their preferred width, and NORTHEAST pins
            // them to the card's top right corner, 18 pixels from the text.
            GridBagConstraints c = constraints(2, 0, 1, 0, 0);
            c.gridheight = 5;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTHEAST;
            c.insets = new Insets(0, 18, 0, 0);
            lexiconCard.add(lexiconButtons, c);

            /* Second card: where the lexicon came from and its update buttons. */
            CardPanel sourceCard = new CardPanel(CardPanel.BACKGROUND_2, CardPanel.BACKGROUND_2_DARK);
            // A single column: heading, file name, folder, status strip, then the button row.
            sourceCard.setLayout(new GridBagLayout());
            sourceCard.setBorder(new EmptyBorder(SOURCE_CARD_PADDING, SOURCE_CARD_PADDING,
                    SOURCE_CARD_PADDING, SOURCE_CARD_PADDING));
            sourceCard.add(buildBoldLabel(getString("Lexicon_Source_Heading")), constraints(0, 0, 1, 1, 0));

            mLblSourcePath = buildLabel("");
            sourceCard.add(mLblSourcePath, constraints(0, 1, 1, 1, 8));
            mLblSourceFolder = buildLabel("");
            mLblSourceFolder.setForeground(Color.GRAY);
            sourceCard.add(mLblSourceFolder, constraints(0, 2, 1, 1, 2));

            /* Status strip: a tinted band whose color grades the state -
               information, warning, all-clear. */
            mLblSourceStatus = buildMultiLineLabel("");
            // Starts with the info colours; `updateSource` sets the real colour for each status.
            mStatusBanner = new CardPanel(CardPanel.INFO_BACKGROUND, CardPanel.INFO_BACKGROUND_DARK);
            mStatusBanner.setLayout(new BorderLayout());
            mStatusBanner.setBorder(new EmptyBorder(STATUS_PADDING, 12,
                    STATUS_PADDING, 12));
            mStatusBanner.add(mLblSourceStatus, BorderLayout.CENTER);
            sourceCard.add(mStatusBanner, constraints(0, 3, 1, 1, 10));

            btnUpdateFromSource = new JButton(getString("Lexicon_Update_From_Source"));
            btnUpdateFromSource.addActionListener(e -> updateFromSource());
            btnChooseSource = new JButton(getString("Lexicon_Choose_Another_Source_File"));
            btnChooseSource.addActionListener(e -> updateFromOther());
            // A leading-aligned flow with zero gaps, so the 8-pixel struts are the only spacing
            // between buttons.
            mSourceButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            mSourceButtons.setOpaque(false);
            mSourceButtons.add(btnUpdateFromSource);
            mSourceButtonsGap = Box.createHorizontalStrut(8);
            mSourceButtons.add(mSourceButtonsGap);
            mSourceButtons.add(btnChooseSource);
            // Every button below is added in every mode that builds this card; `updateSource`
            // decides at refresh time which ones show.
            btnExportLiftForFieldWorks = new JButton(getString("Lexicon_Export_Lift_For_FieldWorks"));
            btnExportLiftForFieldWorks.addActionListener(e -> exportLiftForFieldWorks());
            mExportLiftForFieldWorksGap = Box.createHorizontalStrut(8);
            mSourceButtons.add(mExportLiftForFieldWorksGap);
            mSourceButtons.add(btnExportLiftForFieldWorks);
            btnUseFieldWorksProject = new JButton(getString("Lexicon_Use_FieldWorks_Project"));
            btnUseFieldWorksProject.addActionListener(e -> useFieldWorksProject());
            mUseFieldWorksProjectGap = Box.createHorizontalStrut(8);
            mSourceButtons.add(mUseFieldWorksProjectGap);
            mSourceButtons.add(btnUseFieldWorksProject);
            btnToolboxMarkers = new JButton(getString("Lexicon_Toolbox_Markers"));
            btnToolboxMarkers.addActionListener(e -> editToolboxMarkers());
            mToolboxMarkersGap = Box.createHorizontalStrut(8);
            mSourceButtons.add(mToolboxMarkersGap);
            mSourceButtons.add(btnToolboxMarkers);
            /* FieldWorks sources: send edits back to the project, or export a test backup. */
            btnSendToFieldWorks = new JButton(getString("FieldWorks_Send_Button"));
            btnSendToFieldWorks.setToolTipText(getString("FieldWorks_Send_Tip"));
            btnSendToFieldWorks.addActionListener(e -> sendEditsToFieldWorks());
            mSendToFieldWorksGap = Box.createHorizontalStrut(8);
            mSourceButtons.add(mSendToFieldWorksGap);
            mSourceButtons.add(btnSendToFieldWorks);

            btnExportFieldWorksTestBackup = new JButton(getString("Lexicon_Editor_FieldWorks_Test_Backup"));
            btnExportFieldWorksTestBackup.setToolTipText(getString("Lexicon_Editor_FieldWorks_Test_Backup_Tip"));
            btnExportFieldWorksTestBackup.addActionListener(e -> exportFieldWorksTestBackup());
            mFieldWorksBackupGap = Box.createHorizontalStrut(8);
            mSourceButtons.add(mFieldWorksBackupGap);
            mSourceButtons.add(btnExportFieldWorksTestBackup);
            // Row 4 with a 12-pixel top inset below the status strip.
            sourceCard.add(mSourceButtons, constraints(0, 4, 1, 1, 12));

            addCard(sourceCard, 1);
        }

        // Row 2 takes all extra vertical space (weighty 1), so the cards stay at the top instead
        // of spreading out when the window is tall.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridy = 2;
        filler.weighty = 1;
        add(Box.createVerticalGlue(), filler);
    }

    /**
     * Places a card full width in column 0 at the given row. Row 0 gets no top inset and every
     * later row gets `CARD_GAP`: for row 1 the inset is 12.
     */
    private void addCard(JComponent card, int row) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(row == 0 ? 0 : CARD_GAP, 0, 0, 0);
        add(card, c);
    }

    /**
     * Builds constraints for one cell inside a card, with a HORIZONTAL fill and NORTHWEST anchor.
     * A right inset of 12 is added only to a single-width cell in column 0, which is a caption, to
     * keep it off its value. For example, `constraints(0, 3, 1, 0, 20)` gives insets (20, 0, 0,
     * 12), while `constraints(0, 0, 2, 1, 0)` spans two columns and gets no right inset.
     */
    private static GridBagConstraints constraints(int x, int y, int width, double weightX,
                                                  int topInset) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = width;
        c.weightx = weightX;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(topInset, 0, 0, x == 0 && width == 1 ? 12 : 0);
        return c;
    }

    /**
     * Must be set before the handlers run for their refreshes to go through the listener; when it
     * is null they call `update()` directly.
     */
    public void setLexiconEditListener(LexiconEditListener listener) {
        mLexiconEditListener = listener;
    }

    public void setWritingSystemNavigationListener(Consumer<WritingSystem> listener) {
        mWritingSystemNavigationListener = listener;
    }

    /** New-app mode keeps plain text; existing apps use navigable language links. */
    private JComponent buildLanguageLabel() {
        JComponent result;
        if (mNewApp) {
            result = buildMultiLineLabel("");
        } else {
            LinkLabel label = new LinkLabel("");
            label.setListener(this::selectWritingSystem);
            result = label;
        }
        return result;
    }

    /**
     * Handles a click on a language link, which passes in a writing system code. It looks the code
     * up in the current lexicon and forwards a match to the navigation listener; a null lexicon,
     * an unknown code or an unset listener makes it do nothing.
     */
    private void selectWritingSystem(String code) {
        Lexicon lexicon = (Lexicon)getAppDefinition();
        WritingSystem ws = lexicon != null ? lexicon.getWritingSystems().getWritingSystem(code) : null;
        if ((mWritingSystemNavigationListener != null) && (ws != null)) {
            mWritingSystemNavigationListener.accept(ws);
        }
    }

    /**
     * Link labels get HTML anchor text and plain labels get comma-joined names. Both forms fall
     * back to "-" when the list is empty.
     */
    private void updateLanguageLabel(JComponent label, List<WritingSystem> writingSystems) {
        String text = buildLanguageLabelText(writingSystems);
        if (label instanceof LinkLabel) {
            ((LinkLabel)label).setText(buildLanguageLinkText(writingSystems));
        } else {
            updateMultiLineLabel((JLabel)label, text);
        }
    }

    /**
     * Comma-joined name-and-code strings in list order, or "-" for an empty list.
     */
    private String buildLanguageLabelText(List<WritingSystem> writingSystems) {
        List<String> names = new ArrayList<>();
        for (WritingSystem ws : writingSystems) {
            names.add(ws.getFirstNameAndCode());
        }
        return names.isEmpty() ? "-" : String.join(", ", names);
    }

    /**
     * Each writing system becomes an anchor whose href is its escaped code and whose text is its
     * escaped name and code, with square brackets also turned into numeric entities. The anchors
     * are comma-joined inside `<html>` tags; an empty list gives a bare "-", not HTML.
     */
    private String buildLanguageLinkText(List<WritingSystem> writingSystems) {
        List<String> links = new ArrayList<>();
        for (WritingSystem ws : writingSystems) {
            String code = escapeHtml(ws.getCode());
            String name = escapeHtml(ws.getFirstNameAndCode())
                            .replace("[", "&#91;")
                            .replace("]", "&#93;");
            links.add("<a href=\"" + code + "\">" + name + "</a>");
        }
        return links.isEmpty() ? "-" : "<html>" + String.join(", ", links) + "</html>";
    }

    /**
     * Turns null into an empty string, then escapes the HTML special characters. The ampersand
     * goes first so the entities added by later replacements aren't escaped again: "A&<B" becomes
     * "A&amp;&lt;B", not "A&amp;amp;...".
     */
    private String escapeHtml(String text) {
        return StringUtils.nullToEmpty(text)
                    .replace("&", "&amp;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;");
    }

    /**
     * The edit listener is handed to the editor frame so it can report saves back to this page.
     */
    private void editEntries() {
        LexiconEditorFrame.open(SwingUtilities.getWindowAncestor(this), (Lexicon)getAppDefinition(), getSettings(), mLexiconEditListener);
    }

    private void exportLift() {
        LexiconEditorFrame.exportLift(SwingUtilities.getWindowAncestor(this), (Lexicon)getAppDefinition(), getSettings());
    }

    private void exportLiftForFieldWorks() {
        LexiconEditorFrame.exportLiftForFieldWorks(SwingUtilities.getWindowAncestor(this), (Lexicon)getAppDefinition(), getSettings());
    }

    /**
     * Replaces the lexicon with a chosen FieldWorks project. It goes ahead only if the chooser
     * reports success and `confirmReplaceEditedLexicon` agrees, which may close the editor, export
     * and back up builder edits. After the edited flag is cleared, the file manager does the
     * replacement: on success the page is refreshed, and on failure its error message is added to
     * a warning.
     */
    private void useFieldWorksProject() {
        FieldWorksProjectChooserDialog dialog = new FieldWorksProjectChooserDialog(SwingUtilities.getWindowAncestor(this), getSettings());
        dialog.setVisible(true);
        if (dialog.isSuccessful() && confirmReplaceEditedLexicon((Lexicon)getAppDefinition())) {
            Lexicon lexicon = (Lexicon)getAppDefinition();
            LexiconEditManager.clearEditedFlag(lexicon);
            DabFileManager fileManager = new DabFileManager();
            if (fileManager.replaceWithFieldWorksProject(lexicon, dialog.getSelectedProject())) {
                if (mLexiconEditListener != null) {
                    mLexiconEditListener.onLexiconSaved(lexicon);
                } else {
                    update();
                }
            } else {
                String message = getString("Message_Failed_Load_Lexicon") + "\n" + fileManager.getErrorMessage();
                JOptionPane.showMessageDialog(this, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Sends saved editor edits into the FieldWorks project. The steps run in this order, and each
     * early return ends it silently: the editor must close, there must be unsent edits, and
     * FieldWorks must not be running (that case shows a notice). The user must then confirm with
     * the unsent count and project name. The send runs behind a progress dialog, and the refresh
     * after it runs on both success and failure.
     */
    private void sendEditsToFieldWorks() {
        Lexicon lexicon = (Lexicon)getAppDefinition();
        String programName = getSettings().getProgramName();
        LexiconEditManager manager = new LexiconEditManager(lexicon);
        /* Close any open editor first; declining to close aborts the send. */
        if (!LexiconEditorFrame.closeEditor(lexicon)) {
            return;
        }
        // An editor save may have just added edits, so the count is checked after the editor
        // closes.
        if (!manager.hasUnsentFieldWorksEdits()) {
            return;
        }
        /* FieldWorks must be closed before the edits can be sent. */
        if (manager.isFieldWorksRunning()) {
            JOptionPane.showMessageDialog(this, getString("FieldWorks_Send_Close_Flex"),
                    programName, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(this,
                getStringFormat("FieldWorks_Send_Confirm",
                        LexiconEditManager.formatCount(manager.getUnsentFieldWorksSaveCount()),
                        manager.getFieldWorksProjectName()),
                programName, JOptionPane.OK_CANCEL_OPTION);
        if (confirm != JOptionPane.OK_OPTION) {
            return;
        }
        // Any exception from the send is shown as an error with its message; the page refresh
        // below still runs afterwards.
        try {
            /* Run the send behind a progress dialog. */
            File backup = TaskProgressDialog.run(SwingUtilities.getWindowAncestor(this), getString("FieldWorks_Send_Title"),
                    getString("FieldWorks_Send_Step_Start"), manager::sendEditsToFieldWorks);
            // The backup file returned by the send is shown in the done message; when it is null,
            // an empty path is passed instead.
            JOptionPane.showMessageDialog(this, getStringFormat("FieldWorks_Send_Done",
                    backup != null ? backup.getPath() : ""), programName, JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, getStringFormat("FieldWorks_Send_Failed",
                    e.getMessage()), programName, JOptionPane.ERROR_MESSAGE);
        }
        if (mLexiconEditListener != null) {
            mLexiconEditListener.onLexiconSaved(lexicon); //refresh the status strip
        } else {
            update();
        }
    }

    private void exportFieldWorksTestBackup() {
        LexiconEditorFrame.exportFieldWorksTestBackup(SwingUtilities.getWindowAncestor(this), (Lexicon)getAppDefinition(), getSettings());
    }

    /**
     * Decides whether a replace may discard the current lexicon data. It returns false if the open
     * editor won't close. If there are no builder edits, it returns the close result. With builder
     * edits it asks Yes/No/Cancel: Yes exports LIFT and goes on only if the export succeeds, No
     * goes on, and Cancel or closing the dialog stops. Before returning true for edited data it
     * makes a backup, and a backup IOException turns the result into false.
     */
    private boolean confirmReplaceEditedLexicon(Lexicon lexicon) {
        /* Close any open editor first. */
        boolean proceed = LexiconEditorFrame.closeEditor(lexicon);
        /* Edits made in the builder are replaced by the update: offer to
           export them first, then back them up. */
        if (proceed && LexiconEditManager.isEditedInBuilder(lexicon)) {
            String programName = getSettings().getProgramName();
            int answer = JOptionPane.showConfirmDialog(this,
                    getStringFormat("Lexicon_Update_Discards_Edits_Query", programName),
                    programName, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                /* Cancelling the export aborts the update. */
                proceed = LexiconEditorFrame.exportLift(SwingUtilities.getWindowAncestor(this), lexicon, getSettings());
            } else {
                proceed = (answer == JOptionPane.NO_OPTION); /* No = knowing discard */
            }
            if (proceed) {
                try {
                    LexiconEditManager.backupEditedLexicon(lexicon);
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(this, getStringFormat("Lexicon_Backup_Failed", e.getMessage()),
                            programName, JOptionPane.ERROR_MESSAGE);
                    proceed = false; //backup failed - don't discard the edits
                }
            }
        }
        return proceed;
    }

    /**
     * Re-imports the lexicon from its recorded source. A FieldWorks data source is handed to the
     * editor frame's own update routine. Any other source must exist as a file, after which a
     * Yes/No question and `confirmReplaceEditedLexicon` both have to pass. A missing file only
     * shows a warning with its path. The dialogs here have no parent component.
     */
    private void updateFromSource() {
        Lexicon lexicon = (Lexicon)getAppDefinition();
        String sourceDbFilename = lexicon.getLexiconSourcePath();

        if (DabFileManager.isFwDataSource(lexicon)) {
            LexiconEditorFrame.updateFromFieldWorks(SwingUtilities.getWindowAncestor(this),
                                                    lexicon, getSettings(), mLexiconEditListener);
            // Refreshes after the FieldWorks update whether or not it changed anything; the
            // listener is also passed on to that routine.
            update();
        } else if (FileUtils.fileExists(sourceDbFilename)) {
            int result = JOptionPane.showConfirmDialog(null, getString("Lexicon_Update_From_Source_Query"),
                        getSettings().getProgramName(), JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION && confirmReplaceEditedLexicon(lexicon)) {
                updateLexicon(lexicon, sourceDbFilename);
                update();
            }
        } else {
            String message = StringUtils.format(getString("Lexicon_Source_Database_Not_Found"), sourceDbFilename);
            JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Lets the user pick a different source file and import from it. A cancelled chooser returns
     * null and nothing happens. Toolbox sources take their own route, which restores the old path
     * on failure. Other sources are copied in through `updateLexicon`, and the new path is
     * recorded afterwards.
     */
    private void updateFromOther() {
        Lexicon lexicon = (Lexicon)getAppDefinition();
        String selectedFilename = chooseOtherSource(lexicon);

        if (selectedFilename != null && confirmReplaceEditedLexicon(lexicon)) {
            if (DabFileManager.isToolboxSource(lexicon)) {
                updateFromOtherToolboxSource(lexicon, selectedFilename);
            } else {
                updateLexicon(lexicon, selectedFilename);
                lexicon.setLexiconSourcePath(selectedFilename);
            }
            update();
        }
    }

    /**
     * The new path is set before the import and put back to the original if the import fails, so a
     * failed attempt leaves the recorded source unchanged. On success the edited flag is cleared.
     */
    private void updateFromOtherToolboxSource(Lexicon lexicon, String selectedFilename) {
        String originalFilename = lexicon.getLexiconSourcePath();
        DabFileManager fileManager;
        boolean updated;

        lexicon.setLexiconSourcePath(selectedFilename);
        fileManager = new DabFileManager();
        updated = fileManager.updateToolboxLexicon(lexicon); // Use stored markers

        if (updated) {
            LexiconEditManager.clearEditedFlag(lexicon); // Toolbox re-import: we are back in sync.
            String message = getString("Lexicon_Update_Status_Database") + " " + getString("Lexicon_Update_Status_Updated");
            JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            lexicon.setLexiconSourcePath(originalFilename);
            String message = getString("Message_Failed_Load_Lexicon") + "\n" + fileManager.getErrorMessage();
            JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Shows a single-file open dialog that starts in the stored "lexicon" folder, or in the
     * default folder when that directory no longer exists (an empty path). The only filter follows
     * the source type: Toolbox accepts db, sfm and txt, LIFT accepts lift, and anything else
     * accepts xhtml. On approval it stores the chosen folder for next time and returns the full
     * path; otherwise it returns null.
     */
    private String chooseOtherSource(Lexicon lexicon) {
        String result = null;
        String startDir = getSettings().getDefaultFolder("lexicon");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("New_App_Lexicon_Database_Select_File"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileNameExtensionFilter filter;
        if (DabFileManager.isToolboxSource(lexicon)) {
            filter = new FileNameExtensionFilter(getString("Toolbox_Files") + " (*.db, *.sfm, *.txt)",
                        "db", "sfm", "txt");
        } else if (lexicon.isLift()) {
            filter = new FileNameExtensionFilter(getString("LIFT_Files") + " (*.lift)",
                        "lift");
        } else {
            filter = new FileNameExtensionFilter(getString("FLEx_XHTML_Files") + " (*.xhtml)",
                        "xhtml");
        }
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setMultiSelectionEnabled(false);

        int returnVal = fileChooser.showOpenDialog(this); // Show open dialog; this method does not return until the dialog is closed
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            getSettings().setDefaultFolder("lexicon", fileChooser.getCurrentDirectory().getPath());
            result = fileChooser.getSelectedFile().getPath();
        }
        return result;
    }

    /**
     * Toolbox sources are re-imported from their stored markers, so they ignore the file name
     * passed in; other sources are copied from that file.
     */
    private void updateLexicon(Lexicon lexicon, String sourceDbFilename) {
        if (DabFileManager.isToolboxSource(lexicon)) {
            updateToolboxLexicon(lexicon);
        } else {
            updateLexiconFromSourceFiles(lexicon, sourceDbFilename);
        }
    }

    /**
     * Brings the lexicon's copied files up to date with a source folder, deciding what changed by
     * MD5 checksum. The main file is copied only when its checksum differs. For XHTML lexicons,
     * stylesheets are reinstalled when their list differs, and changed reversal index files are
     * replaced. The edited flag is cleared in every case, and a status dialog lists one line per
     * part, with "updated" or "unchanged".
     */
    private void updateLexiconFromSourceFiles(Lexicon lexicon, String sourceDbFilename) {
        StringBuilder sb = new StringBuilder();
        DabFileManager fileManager = new DabFileManager();
        String sourcePathDir = FileUtils.filePath(sourceDbFilename);
        String currentDbFilename = DabFileManager.getFullLexiconDbFilename(lexicon);
        String sourceDbChecksum = FileUtils.generateMD5ChecksumForFile(sourceDbFilename);
        String currentDbChecksum = FileUtils.generateMD5ChecksumForFile(currentDbFilename);
        // Differing checksums mean the source has changed since it was last copied; equal
        // checksums skip the copy.
        boolean hasDbChanged = !currentDbChecksum.equals(sourceDbChecksum);
        boolean styleSheetsChanged = false;
        FileInfoList sourceStylesheets = null;
        WritingSystems reversalsChanged = new WritingSystems();
        String status;

        if (lexicon.isXhtml()) {
            // Find source stylesheets
            sourceStylesheets = fileManager.findStylesheetsForXhtmlLexicon(sourceDbFilename);

            // Stylesheets count as changed if the counts differ. When the counts match and are
            // non-zero, they are compared in pairs by index, first by file name ignoring case and
            // then by checksum. A current sheet with no stored checksum also counts as changed.
            // For example, two sheets on each side with matching names, where the first sheet
            // lacks a checksum, count as changed; zero on both sides counts as unchanged.
            if (lexicon.getStyleSheets().size() != sourceStylesheets.size()) {
                styleSheetsChanged = true;
            } else if (!lexicon.getStyleSheets().isEmpty()) {
                for (int i = 0; i < sourceStylesheets.size(); i++) {
                    FileInfo ss1 = lexicon.getStyleSheets().get(i);
                    FileInfo ss2 = sourceStylesheets.get(i);
                    if (!(ss1.getFilenameWithoutPath().equalsIgnoreCase(ss2.getFilenameWithoutPath()))) {
                        styleSheetsChanged = true;
                        break;
                    } else if (!(ss1.hasChecksum()) || !(ss1.getChecksum().equalsIgnoreCase(ss2.getChecksum()))) {
                        styleSheetsChanged = true;
                        break;
                    }
                }
            }
            // Find out which reversal index files changed
            for (WritingSystem ws : lexicon.getWritingSystems()) {
                if (ws.hasReversalFilename()) {
                    String currentRevFilename = DabFileManager.getFullReversalIndexFilename(lexicon, ws);
                    String currentRevChecksum = FileUtils.generateMD5ChecksumForFile(currentRevFilename);
                    String sourceRevFilename = FileUtils.fileSep(sourcePathDir,
                                        FileUtils.filenameWithoutPath(ws.getReversalFilename()));

                    if (FileUtils.fileExists(sourceRevFilename)) {
                        String sourceRevChecksum = FileUtils.generateMD5ChecksumForFile(sourceRevFilename);

                        if (!currentRevChecksum.equals(sourceRevChecksum)) {
                            reversalsChanged.add(ws);
                        }
                    }
                }
            }
        }

        // Start reporting status
        String statusUpdated = getString("Lexicon_Update_Status_Updated");
        String statusUnchanged = getString("Lexicon_Update_Status_Unchanged");
        if (hasDbChanged) {
            // After the copy, the in-memory entries are cleared so the lexicon doesn't keep the
            // ones read from the replaced file.
            FileUtils.copy(sourceDbFilename, currentDbFilename);
            lexicon.clearEntries();
            status = statusUpdated;
        } else {
            status = statusUnchanged;
        }
        LexiconEditManager.clearEditedFlag(lexicon); // Source update (or confirmed no change): we are back in sync.
        sb.append(getString("Lexicon_Update_Status_Database")).append(" ").append(status).append("\n");

        // Stylesheets are reinstalled in three steps: the old ones are removed from the data
        // folder, the source ones are copied in, and they are parsed for imported styles, using
        // the list found earlier.
        if (lexicon.isXhtml()) {
            // Start updating stylesheets; remove old stylesheets and styles and install current ones
            if (styleSheetsChanged) {
                DabFileManager fm = new DabFileManager();
                fm.removeStyleSheetsFromDataFolder(lexicon);
                fm.copyStyleSheetsIntoDataFolder(lexicon, sourcePathDir);
                fm.parseStyleSheetsForImportedStyles(lexicon, sourcePathDir, sourceStylesheets);
                status = statusUpdated;
            } else {
                status = statusUnchanged;
            }
            sb.append(getString("Lexicon_Update_Status_StyleSheets")).append(" ").append(status).append("\n");

            // Reversal indexes; replace reversal index files that changed
            if (!reversalsChanged.isEmpty()) {
                for (WritingSystem ws : reversalsChanged) {
                    String currentRevFilename = DabFileManager.getFullReversalIndexFilename(lexicon, ws);
                    String sourceRevFilename = FileUtils.fileSep(sourcePathDir,
                                        FileUtils.filenameWithoutPath(ws.getReversalFilename()));

                    // The existence check is repeated here because the file could have gone since
                    // the changes were collected.
                    if (FileUtils.fileExists(sourceRevFilename)) {
                        FileUtils.copy(sourceRevFilename, currentRevFilename);
                    }
                }
                status = statusUpdated;
            } else {
                status = statusUnchanged;
            }
            // The reversal line is reported only for lexicons that have reversal index files, even
            // when none changed.
            if (lexicon.hasReversalIndexFiles()) {
                sb.append(getString("Lexicon_Update_Status_Reversal_Indexes")).append(" ").append(status).append("\n");
            }
        }

        // End update process; report status
        String message = sb.toString();
        JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Edits the Toolbox import markers, then re-imports. If the stored options can't be read, it
     * shows a warning and stops. The re-import runs with the edited options only if the dialog
     * reports success and `confirmReplaceEditedLexicon` agrees; the result is then shown and the
     * page refreshed.
     */
    private void editToolboxMarkers() {
        Lexicon lexicon = (Lexicon)getAppDefinition();
        DabFileManager fileManager = new DabFileManager();
        ToolboxImportOptions options = null;

        try {
            options = fileManager.readToolboxImportOptions(lexicon);
        } catch (IOException e) {
            String message = getString("Message_Failed_Load_Lexicon") + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
        }
        if (options != null) {
            ToolboxMarkersDialog dialog = new ToolboxMarkersDialog(SwingUtilities.getWindowAncestor(this), getSettings(), lexicon, options);
            dialog.setVisible(true);
            if (dialog.isSuccessful() && confirmReplaceEditedLexicon(lexicon)) {
                showToolboxUpdateResult(lexicon, fileManager, fileManager.updateToolboxLexicon(lexicon, options));
                update();
            }
        }
    }

    /**
     * Re-imports with the markers already stored for the lexicon and reports the result.
     */
    private void updateToolboxLexicon(Lexicon lexicon) {
        DabFileManager fileManager = new DabFileManager();
        showToolboxUpdateResult(lexicon, fileManager, fileManager.updateToolboxLexicon(lexicon)); // Use stored markers
    }

    /**
     * On success the edited flag is cleared and an "updated" notice is shown; on failure the file
     * manager's error message is added to a warning.
     */
    private void showToolboxUpdateResult(Lexicon lexicon, DabFileManager fileManager, boolean updated) {
        if (updated) {
            LexiconEditManager.clearEditedFlag(lexicon); // Toolbox re-import: we are back in sync.
            String message = getString("Lexicon_Update_Status_Database") + " " + getString("Lexicon_Update_Status_Updated");
            JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            String message = getString("Message_Failed_Load_Lexicon") + "\n" + fileManager.getErrorMessage();
            JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Sets the state of the lexicon card's buttons. Edit shows only for LIFT lexicons and is
     * enabled only when `LexiconEditManager.canEdit` allows it. Export LIFT shows for LIFT
     * lexicons that aren't FieldWorks data sources and is enabled when a LIFT file exists. A null
     * lexicon hides Edit. New-app mode skips all of this because the buttons don't exist.
     */
    private void showHideControls() {
        Lexicon lexicon = (Lexicon)getAppDefinition();
        if (btnEditEntries != null) {
            boolean isLift = (lexicon != null && lexicon.isLift());
            boolean canEdit = (isLift && LexiconEditManager.canEdit(lexicon));

            btnEditEntries.setVisible(isLift);
            btnExportLift.setVisible(isLift && !DabFileManager.isFwDataSource(lexicon));
            btnEditEntries.setEnabled(canEdit);
            btnExportLift.setEnabled(LexiconEditManager.hasLiftFile(lexicon));
        }
    }

    /**
     * Refreshes every label from the current lexicon, and in normal mode the source card too.
     * Blank writing system names are filled in first, so the heading and language lists have names
     * to show. A null lexicon leaves the labels as they are but still updates the buttons.
     */
    @Override
    public void update() {
        Lexicon lexicon = (Lexicon)getAppDefinition();
        if (lexicon != null) {
            lexicon.getWritingSystems().assignDefaultNamesIfBlank(getSettings().getLangCodes());
            // The heading uses the first vernacular writing system, or the generic "Lexicon" text
            // when there is none.
            WritingSystem vws = lexicon.getWritingSystems().getFirstVernacularWritingSystem();
            String wsName = (vws != null ? vws.getFirstNameAndCode() : getString("Lexicon"));
            mLblLexiconName.setText(wsName);
            mLblEntryCount.setText(buildEntryCountText(lexicon));
            mLblEntryCount.setVisible(!mLblEntryCount.getText().isEmpty());
            mLblSummary.setText(buildSummary(lexicon));

            List<WritingSystem> lexiconLanguages = new ArrayList<>();
            List<WritingSystem> glossLanguages = new ArrayList<>();
            // A writing system flagged as both vernacular and gloss appears in both lists.
            for (WritingSystem ws : lexicon.getWritingSystems()) {
                if (ws.isVernacular()) {
                    lexiconLanguages.add(ws);
                }
                if (ws.isGloss()) {
                    glossLanguages.add(ws);
                }
            }
            updateLanguageLabel(mLblLexiconLanguages, lexiconLanguages);
            updateLanguageLabel(mLblGlossLanguages, glossLanguages);
            // The source card's controls are null in new-app mode, so it is refreshed only when
            // they exist.
            if (!mNewApp) {
                updateSource(lexicon);
            }
        }
        showHideControls();
    }

    /**
     * Builds the entry count text. A count of 1 uses the single-entry text, and any other count of
     * zero or more uses the formatted plural text, so 0 gives the plural form. A negative count
     * returns an empty string, which `update()` uses to hide the label.
     */
    private String buildEntryCountText(Lexicon lexicon) {
        String result = "";
        int count = LexiconSourceManager.countEntries(lexicon);

        if (count == 1) {
            result = getString("Lexicon_Summary_One_Entry");
        } else if (count >= 0) {
            result = getStringFormat("Lexicon_Summary_Entries", LexiconEditManager.formatCount(count));
        }
        return result;
    }

    /**
     * Joins the file name, the source type and, when the file has a positive modified time, its
     * modified text, using `SEPARATOR`. For a FieldWorks data source both the name and the time
     * come from the source path; otherwise the name comes from the lexicon DB setting and the time
     * from the full DB file path.
     */
    private String buildSummary(Lexicon lexicon) {
        List<String> parts = new ArrayList<>();
        boolean isFwDataSource = DabFileManager.isFwDataSource(lexicon);
        String sourceFilename = (isFwDataSource ? lexicon.getLexiconSourcePath() : lexicon.getLexiconDb());

        parts.add(FileUtils.filenameWithoutPath(sourceFilename));
        parts.add(getSourceTypeDisplayName(lexicon));
        String lexFilename = (isFwDataSource ? sourceFilename : DabFileManager.getFullLexiconDbFilename(lexicon));
        if (FileUtils.getFileLastModified(lexFilename) > 0) {
            parts.add(getStringFormat("Lexicon_Summary_Modified", getLastModifiedDisplayText(lexFilename)));
        }
        return String.join(SEPARATOR, parts);
    }

    /**
     * Refreshes the source card. It shows the source file name (with its modified time when
     * positive) and folder, each with the full path as tooltip. It sets the status strip's message
     * and colour from the source status. It then sets each source button's visibility from that
     * status and the source type. The FieldWorks unsent-save count is worked out once here and
     * used for both the status text and the send button.
     */
    private void updateSource(Lexicon lexicon) {
        String programName = getSettings().getProgramName();
        LexiconSourceManager.SourceStatus status = LexiconSourceManager.getSourceStatus(lexicon, programName);
        boolean hasSource = lexicon.hasLexiconSourcePath();
        boolean sourceExists;
        boolean canUpdateFromSource;
        boolean canChooseSource;
        boolean canEditMarkers;
        boolean canExportFieldWorksBackup;
        String message;

        if (hasSource) {
            String sourcePath = lexicon.getLexiconSourcePath();
            String text = FileUtils.filenameWithoutPath(sourcePath);

            if (FileUtils.getFileLastModified(sourcePath) > 0) {
                text += SEPARATOR + getStringFormat("Lexicon_Summary_Modified",
                                getLastModifiedDisplayText(sourcePath));
            }
            mLblSourcePath.setText(text);
            mLblSourceFolder.setText(FileUtils.filePath(sourcePath));
            mLblSourcePath.setToolTipText(sourcePath);
            mLblSourceFolder.setToolTipText(sourcePath);
        }
        mLblSourcePath.setVisible(hasSource);
        mLblSourceFolder.setVisible(hasSource);

        /* For a FieldWorks source, count the saved edits not yet sent to the project. */
        int unsentSaveCount = DabFileManager.isFwDataSource(lexicon)
                            ? new LexiconEditManager(lexicon).getUnsentFieldWorksSaveCount() : 0;
        boolean hasUnsentEdits = (unsentSaveCount > 0);

        // Each case gives a symbol, a message and a colour: info for no source or a lexicon
        // created in the builder, warning for a missing or changed source, and all-clear for the
        // default case, which takes every status not listed.
        switch (status) {
            case NO_SOURCE:
                message = SYMBOL_INFO + getString("Lexicon_Source_Status_None");
                mStatusBanner.setBackgroundColor(CardPanel.INFO_BACKGROUND, CardPanel.INFO_BACKGROUND_DARK);
                break;
            case SOURCE_MISSING:
                message = SYMBOL_WARNING + getString("Lexicon_Source_Status_Missing");
                mStatusBanner.setBackgroundColor(CardPanel.WARNING_BACKGROUND, CardPanel.WARNING_BACKGROUND_DARK);
                break;
            case CREATED_IN_BUILDER:
                message = SYMBOL_INFO + getStringFormat("Lexicon_Source_Status_Created", programName);
                mStatusBanner.setBackgroundColor(CardPanel.INFO_BACKGROUND, CardPanel.INFO_BACKGROUND_DARK);
                break;
            case EDITED_IN_BUILDER:
                /* A FieldWorks source has three states here: edits waiting to
                   be sent (info), the project changed since import (warning),
                   or all edits sent (ok). */
                if (!DabFileManager.isFwDataSource(lexicon)) {
                    message = SYMBOL_INFO + getStringFormat("Lexicon_Source_Status_Edited", programName);
                    mStatusBanner.setBackgroundColor(CardPanel.INFO_BACKGROUND, CardPanel.INFO_BACKGROUND_DARK);
                } else if (hasUnsentEdits) {
                    message = SYMBOL_INFO + getStringFormat(
                            "Lexicon_Source_Status_Edited_FieldWorks", programName);
                    mStatusBanner.setBackgroundColor(CardPanel.INFO_BACKGROUND, CardPanel.INFO_BACKGROUND_DARK);
                } else if (new LexiconEditManager(lexicon).isFieldWorksSourceChanged()) {
                    message = SYMBOL_WARNING + getString("Lexicon_Source_Status_Changed_FieldWorks");
                    mStatusBanner.setBackgroundColor(CardPanel.WARNING_BACKGROUND, CardPanel.WARNING_BACKGROUND_DARK);
                } else {
                    message = SYMBOL_OK + getStringFormat(
                            "Lexicon_Source_Status_Sent_FieldWorks", programName);
                    mStatusBanner.setBackgroundColor(CardPanel.OK_BACKGROUND, CardPanel.OK_BACKGROUND_DARK);
                }
                break;
            case SOURCE_CHANGED:
                message = SYMBOL_WARNING + getString("Lexicon_Source_Status_Changed");
                mStatusBanner.setBackgroundColor(CardPanel.WARNING_BACKGROUND, CardPanel.WARNING_BACKGROUND_DARK);
                break;
            default:
                message = SYMBOL_OK + getString("Lexicon_Source_Status_Up_To_Date");
                mStatusBanner.setBackgroundColor(CardPanel.OK_BACKGROUND, CardPanel.OK_BACKGROUND_DARK);
                break;
        }
        updateMultiLineLabel(mLblSourceStatus, message);

        // A source counts as present only when a path is set and the status isn't SOURCE_MISSING;
        // the update, markers, send and backup buttons all depend on this.
        sourceExists = hasSource && status != LexiconSourceManager.SourceStatus.SOURCE_MISSING;
        canUpdateFromSource = sourceExists;
        btnUpdateFromSource.setVisible(canUpdateFromSource);
        mSourceButtonsGap.setVisible(canUpdateFromSource);
        btnChooseSource.setText(getString(hasSource ? "Lexicon_Choose_Another_Source_File"
                    : "Lexicon_Choose_Source_File"));
        // Choosing a file is offered except for lexicons created in the builder and for FieldWorks
        // data sources. A non-FieldWorks lexicon with no source path, for example, gets the button
        // with the first-time text.
        canChooseSource = status != LexiconSourceManager.SourceStatus.CREATED_IN_BUILDER
                            && !DabFileManager.isFwDataSource(lexicon);
        btnChooseSource.setVisible(canChooseSource);
        // Exporting LIFT for FieldWorks and adopting a FieldWorks project share one condition: a
        // lexicon created in the builder, in LIFT form and editable. Both buttons and their gaps
        // follow it.
        boolean canExportLiftForFieldWorks = status == LexiconSourceManager.SourceStatus.CREATED_IN_BUILDER
                                                        && lexicon.isLift()
                                                        && LexiconEditManager.canEdit(lexicon);
        btnExportLiftForFieldWorks.setVisible(canExportLiftForFieldWorks);
        btnExportLiftForFieldWorks.setEnabled(canExportLiftForFieldWorks);
        mExportLiftForFieldWorksGap.setVisible(canExportLiftForFieldWorks);
        btnUseFieldWorksProject.setVisible(canExportLiftForFieldWorks);
        btnUseFieldWorksProject.setEnabled(canExportLiftForFieldWorks);
        mUseFieldWorksProjectGap.setVisible(canExportLiftForFieldWorks);
        canEditMarkers = sourceExists && DabFileManager.isToolboxSource(lexicon);
        btnToolboxMarkers.setVisible(canEditMarkers);
        mToolboxMarkersGap.setVisible(canEditMarkers);
        // The send and test-backup buttons show only for a FieldWorks data source that is present.
        canExportFieldWorksBackup = sourceExists && DabFileManager.isFwDataSource(lexicon);
        btnSendToFieldWorks.setVisible(canExportFieldWorksBackup);
        mSendToFieldWorksGap.setVisible(canExportFieldWorksBackup);

        /* The send offer is live only when there is something to send. */
        btnSendToFieldWorks.setEnabled(canExportFieldWorksBackup && hasUnsentEdits);
        // Puts the current count into the send button's text and tooltip; this also runs when the
        // button is hidden.
        updateSendToFieldWorksButton(unsentSaveCount);
        btnExportFieldWorksTestBackup.setVisible(canExportFieldWorksBackup);
        mFieldWorksBackupGap.setVisible(canExportFieldWorksBackup);
        /* The strip shows whenever anything inside it does, and collapses to
           its status message otherwise. */
        mSourceButtons.setVisible(sourceExists || canChooseSource || canExportLiftForFieldWorks);
    }

    /**
     * Shows the number of unsent saves in the send button's text and tooltip
     * when there are any.
     */
    private void updateSendToFieldWorksButton(int unsentSaveCount) {
        // A positive count is formatted into the text and tooltip, for example 3 becomes
        // `formatCount(3)`. Zero sets back the plain text and tooltip set at construction.
        if (unsentSaveCount > 0) {
            String count = LexiconEditManager.formatCount(unsentSaveCount);
            btnSendToFieldWorks.setText(getStringFormat("FieldWorks_Send_Button_Count", count));
            btnSendToFieldWorks.setToolTipText(getStringFormat("FieldWorks_Send_Tip_Count", count));
        } else {
            btnSendToFieldWorks.setText(getString("FieldWorks_Send_Button"));
            btnSendToFieldWorks.setToolTipText(getString("FieldWorks_Send_Tip"));
        }
    }

    /**
     * A FieldWorks data source takes priority and uses a translated name. Otherwise FLEx XHTML and
     * LIFT get fixed labels, and any other source type gives an empty string.
     */
    private String getSourceTypeDisplayName(Lexicon lexicon) {
        String result = "";

        if (DabFileManager.isFwDataSource(lexicon)) {
            result = getString("Lexicon_Source_Type_FieldWorks");
        } else {
            switch (lexicon.getSourceType()) {
                case FLEX_XHTML:
                    result = "XHTML"; // Not translated
                    break;
                case LIFT:
                    result = "LIFT"; // Not translated
                    break;
                default:
                    break;
           }
       }
       return result;
    }

    /**
     * Formats the file's modified time as day, short month name, four-digit year and 24-hour time,
     * using the default locale and time zone. A time of zero or less gives the fixed "(not found)"
     * text; the callers here check for a positive time before calling.
     */
    private String getLastModifiedDisplayText(String filename) {
        long lastModified = FileUtils.getFileLastModified(filename);
        String lastModifiedStr;

        if (lastModified > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
            lastModifiedStr = sdf.format(lastModified);
        } else {
            // Not translated
            lastModifiedStr = "(not found)";
        }
        return lastModifiedStr;
    }
}

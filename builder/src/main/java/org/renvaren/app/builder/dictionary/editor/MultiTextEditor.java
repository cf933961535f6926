package org.renvaren.app.builder.dictionary.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextPath;

//-----------------------------------------------------------------------------
// MultiTextEditor
//-----------------------------------------------------------------------------

/**
 * Small embedded multi-text editor for a LIFT element.
 *
 * <p>Pure UI-side Swing: all data interrogation and mutation is delegated to
 * the {@link LiftTextHost}. Text containing a line break, or any text when
 * the editor is multi-line, is edited in a wrapping text area, otherwise in
 * a single-line field; the language code, as a grey heading, sits to the
 * left.</p>
 *
 * <p>Each row shows a "formatted" marker beside the field when the host
 * reports formatting for its path. Source-text edits fire the registered
 * change listener on every keystroke; they are not committed to the host
 * until the field loses focus (or Enter is pressed).</p>
 */
public class MultiTextEditor extends JPanel
{
    /** Action key used for in-field commit-on-Enter. */
    private static final String ACTION_COMMIT = "commit";
    /** Template for computing the language-heading minimum width. */
    private static final String LANG_LABEL_MIN_WIDTH_TEXT = "wwww";
    /** Vertical gap above and below each row. */
    private static final int ROW_GAP = 1;
    /** Standard horizontal gap between adjacent cells in each row. */
    private static final int FIELD_GAP = 4;

    /** Contract for data interrogation and mutation. */
    private final LiftTextHost mHost;
    /** Font/orientation helper for the writing systems in use. */
    private final WritingSystemFonts mFonts;
    /** Whether multi-line controls are used for all fields. */
    private final boolean mMultiLine;
    /** Text fields for each language. */
    private final List<Row> mRows = new ArrayList<>();
    /** Language labels across all rows. These labels need to be the same width
     * plus eventually minimum width in order to line up. */
    private final List<JLabel> mLanguageLabels = new ArrayList<>();
    /** Once the owner stops using this panel it is detached, so that stale
     * focus/document events become harmless no-ops. */
    private boolean mDetached;
    /** Set while committing, guarding against re-entrant commits. */
    private boolean mCommitting;
    /** Listener for source-text edits (see setTextChangeListener). */
    private BiConsumer<LiftTextPath, String> mTextChangeListener;
    /** Listener invoked whenever the user types anything in any row. */
    private Runnable mTypingListener;
    /** Text stored in the host for a row that is excluded. */
    private String mExcludedText;
    /** When true, document events are programmatic rather than typing. */
    private boolean mUpdatingField;

    /**
     * Creates a multi-text editor for the given paths.
     */
    public MultiTextEditor(LiftTextHost host, WritingSystemFonts fonts,
        boolean multiLine, List<LiftTextPath> paths)
    {
        super(new GridBagLayout());
        mHost = host;
        mFonts = fonts;
        mMultiLine = multiLine;
        setOpaque(false);
        for (LiftTextPath path : paths)
            addRow(path);
    }

    /**
     * Commits any pending uncommitted text from all fields.
     */
    public void commitAll()
    {
        for (Row row : mRows)
            commit(row);
    }

    /** Sets the listener for source-text edits (committed or not). */
    public void setTextChangeListener(BiConsumer<LiftTextPath, String> listener)
    {
        mTextChangeListener = listener;
    }

    /**
     * Sets a listener to be notified whenever the user edits the text of any
     * row.
     */
    public void setTypingListener(Runnable listener)
    {
        mTypingListener = listener;
    }

    /** Whether any field holds edits not yet committed to the host. */
    public boolean hasPendingText()
    {
        boolean result = false;
        // A detached panel reports no pending text, so an owner that has stopped using it will not
        // try to save from it.
        for (int i = 0; !mDetached && !result && i < mRows.size(); i++)
        {
            Row row = mRows.get(i);
            // Excluded rows show empty text while the host holds the excluded text, so they are
            // skipped rather than reported as pending.
            result = !row.mExcluded
                && !row.mField.getText().equals(mHost.getText(row.mPath));
        }
        return result;
    }

    /**
     * After the owner stops using this panel, listeners are silenced so that
     * stale focus/document events become harmless no-ops.
     */
    public void detach()
    {
        mDetached = true;
    }

    /**
     * The current text of the field for the given path (null if absent).
     */
    public String getFieldText(LiftTextPath path)
    {
        String result = null;
        for (Row row : mRows)
        {
            if (row.mPath.equals(path))
            {
                result = row.mField.getText();
                break;
            }
        }
        return result;
    }

    /**
     * Scrolls the field for the given path into view and gives it the input
     * focus. Returns false if no row has the given path.
     */
    public boolean focusPath(LiftTextPath path)
    {
        boolean result = false;
        for (Row row : mRows)
        {
            if (!row.mPath.equals(path))
                continue;
            row.mField.requestFocusInWindow();
            row.mField.scrollRectToVisible(
                new java.awt.Rectangle(row.mField.getSize()));
            result = true;
            break;
        }
        return result;
    }

    /**
     * Adds an "included" check box to each row. Unchecking it stores the
     * given excluded text in the host and clears the field; checking it again
     * restores the text the field held before.
     */
    public void addIndexCheckboxes(String excludedText, String checkboxLabel,
        Function<LiftTextPath, String> toolTip,
        Function<LiftTextPath, String> includedHint,
        Function<LiftTextPath, String> excludedHint)
    {
        mExcludedText = excludedText;
        for (int i = 0; i < mRows.size(); i++)
        {
            Row row = mRows.get(i);
            JCheckBox chk = new JCheckBox(checkboxLabel);
            chk.setOpaque(false);
            chk.setToolTipText(toolTip.apply(row.mPath));
            row.mChkIncluded = chk;
            if (row.mField instanceof HintTextArea)
            {
                ((HintTextArea)row.mField).setHint(() -> row.mExcluded
                    ? excludedHint.apply(row.mPath)
                    : includedHint.apply(row.mPath));
            }
            // The initial state comes from the host: a row whose stored text, trimmed, equals the
            // excluded text starts unchecked and empty.
            showIncluded(row, !isExcludedText(mHost.getText(row.mPath)));
            chk.addActionListener(e -> setIncluded(row, chk.isSelected()));
            // The check box goes in column 3, after the formatted marker, centred on the field's
            // first line rather than on the whole row.
            int lineHeight = getFirstLineHeight(row.mField);
            add(chk, constraints(3, i, 0, 0,
                getCentringOffset(chk, lineHeight)));
        }
        revalidate();
    }

    /**
     * Returns true if the given text, trimmed, is the excluded text.
     */
    private boolean isExcludedText(String excluded)
    {
        // Trimming only the given text means host text with surrounding spaces still counts as
        // excluded; a null excluded text means no text is ever excluded.
        return mExcludedText != null && mExcludedText.equals(excluded.trim());
    }

    /**
     * Sets the editor of the given row to included or excluded state, saving
     * the field text when excluding, restoring it when including, and
     * storing the resulting text in the host.
     */
    private void setIncluded(Row row, boolean included)
    {
        // The check box fires after its selection has already changed, so a click that matches the
        // current state (or one arriving after detach) is ignored; only a real toggle proceeds.
        if (mDetached || included != row.mExcluded)
            return;
        String text;
        if (included)
        {
            // We are including, so restore what the user had typed before
            // excluding.
            text = row.mTextBeforeExcluded;
        }
        else
        {
            // We are excluding, so save the field text and store the
            // excluded text instead.
            row.mTextBeforeExcluded = row.mField.getText();
            text = mExcludedText;
        }
        // Skipping the host call when the text is unchanged avoids a redundant commit; a host that
        // rejects the new text leaves stored false, and stored == included then shows the old
        // state again.
        boolean stored = text.equals(mHost.getText(row.mPath))
            || mHost.commitText(row.mPath, text);
        if (!mDetached)
        {
            // If the host rejected the change, the row keeps its old state.
            showIncluded(row, stored == included);
            updateFormattedLabel(row);
        }
    }

    /**
     * An included row shows the host's text; an excluded row shows no text
     * and is disabled. Also checks (or unchecks) the row's check box.
     */
    private void showIncluded(Row row, boolean included)
    {
        row.mExcluded = !included;
        row.mChkIncluded.setSelected(included);
        // The flag marks the setText below as programmatic, so onTextChanged does not report it to
        // the change or typing listeners as user input.
        mUpdatingField = true;
        try
        {
            // setText with an empty string followed by a caret at 0 is always valid; the caret is
            // reset so long text is shown from its start.
            row.mField.setText(included ? mHost.getText(row.mPath) : "");
            row.mField.setCaretPosition(0);
        }
        finally
        {
            mUpdatingField = false;
        }
        row.mField.setEnabled(included);
        row.mField.repaint();
    }

    /** Adds a language row for the given path. */
    private void addRow(LiftTextPath path)
    {
        String lang = path.getLanguage();
        // The language code is shown, with its display name as a tooltip.
        JLabel lblLang = new JLabel(lang);
        lblLang.setForeground(Color.GRAY);
        String tooltip = mFonts.getLanguageName(lang);
        if (!tooltip.isEmpty())
            lblLang.setToolTipText(tooltip);
        Dimension langSize = lblLang.getPreferredSize();
        int minSize = lblLang.getFontMetrics(lblLang.getFont())
            .stringWidth(LANG_LABEL_MIN_WIDTH_TEXT);
        // The heading is at least as wide as the template text, so short codes keep a common
        // column width across rows.
        setLabelWidth(lblLang, Math.max(langSize.width, minSize));
        mLanguageLabels.add(lblLang);
        String text = mHost.getText(path);
        // Text that already contains a line break needs a text area, since a single-line field
        // would not show the break.
        boolean multi = mMultiLine
            || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0;
        JTextComponent field = multi ? createTextArea() : new JTextField();
        field.setFont(mFonts.getFont(lang, text));
        field.setComponentOrientation(mFonts.getOrientation(lang));
        field.setText(text);
        field.setCaretPosition(0);
        // Grey italic marker beside the field, visible only when the host
        // has formatting for this path.
        JLabel lblFormatted = new JLabel(StringManager.INSTANCE.getString(
            "Lexicon_Editor_Formatted"));
        lblFormatted.setForeground(Color.GRAY);
        lblFormatted.setFont(
            lblFormatted.getFont().deriveFont(java.awt.Font.ITALIC));
        Row row = new Row(path, field, lblFormatted);
        mRows.add(row);
        updateFormattedLabel(row);
        field.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                onTextChanged(row);
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                onTextChanged(row);
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                onTextChanged(row);
            }
        });
        field.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // Temporary focus loss does not commit.
                if (!e.isTemporary())
                    commit(row);
            }
        });
        // Binding Enter to commit replaces the text area's newline insertion, so Enter commits in
        // both kinds of field.
        field.getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ACTION_COMMIT);
        field.getActionMap().put(ACTION_COMMIT, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                commit(row);
            }
        });
        int lineHeight = getFirstLineHeight(field);
        // The row was just added, so its grid row equals its index in mRows, which
        // addIndexCheckboxes relies on when placing check boxes.
        int gridY = mRows.size() - 1;
        add(lblLang, constraints(0, gridY, 0, 0,
            getCentringOffset(lblLang, lineHeight)));
        add(field, constraints(1, gridY, 1, GridBagConstraints.HORIZONTAL, 0));
        add(lblFormatted, constraints(2, gridY, 0, 0,
            getCentringOffset(lblFormatted, lineHeight)));
    }

    /**
     * Creates a multi-line text area styled like a single-line text field.
     */
    private static JTextArea createTextArea()
    {
        JTextArea area = new HintTextArea();
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(UIManager.getBorder("TextField.border"));
        // Tab and shift-tab move between fields rather than inserting text.
        java.util.Set<java.awt.AWTKeyStroke> forward = Collections.singleton(
            java.awt.AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
        java.util.Set<java.awt.AWTKeyStroke> backward = Collections.singleton(
            java.awt.AWTKeyStroke.getAWTKeyStroke(
                KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK));
        // Replacing the traversal keys with plain Tab and Shift+Tab stops the text area from
        // inserting a tab character.
        area.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
            forward);
        area.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
            backward);
        return area;
    }

    /** Gets the constraints for the given column and row. */
    private static GridBagConstraints constraints(int x, int y, double weight,
        int fill, int top)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.weightx = weight;
        c.fill = fill;
        c.anchor = GridBagConstraints.NORTHWEST;
        // Column 0 has no left inset so the language heading sits flush with the panel edge; every
        // other cell is separated by FIELD_GAP.
        c.insets = new Insets(ROW_GAP + top, x == 0 ? 0 : FIELD_GAP, ROW_GAP, 0);
        return c;
    }

    /**
     * The line height of the first row's editor (zero when there are no
     * rows).
     */
    public int getFirstLineHeight()
    {
        return mRows.isEmpty() ? 0 : getFirstLineHeight(mRows.get(0).mField);
    }

    /**
     * The widest preferred language-heading label width among the rows.
     */
    public int getLanguageLabelWidth()
    {
        int result = 0;
        for (JLabel lbl : mLanguageLabels)
            result = Math.max(result, lbl.getPreferredSize().width);
        return result;
    }

    /**
     * Sets all language-heading labels to the given width, so that the rows
     * of several fields line up their text cells.
     */
    public void setLanguageLabelWidth(int width)
    {
        for (JLabel lbl : mLanguageLabels)
            setLabelWidth(lbl, width);
        revalidate();
    }

    /** Sets the given label to a new width. */
    private static void setLabelWidth(JLabel lbl, int width)
    {
        Dimension size = new Dimension(width, lbl.getPreferredSize().height);
        lbl.setPreferredSize(size);
        lbl.setMinimumSize(size);
    }

    /** The horizontal gap between adjacent cells within a row. */
    public static int getFieldGap()
    {
        return FIELD_GAP;
    }

    /** The width of a standard field indent: the minimum language-heading
     * width plus the field gap. */
    public static int getFieldIndent()
    {
        JLabel lbl = new JLabel();
        // This matches the minimum heading width set in addRow, using the default label font, so
        // callers can indent other content to line up with the fields.
        return lbl.getFontMetrics(lbl.getFont())
            .stringWidth(LANG_LABEL_MIN_WIDTH_TEXT) + FIELD_GAP;
    }

    /** The empty top space between the top of each row and its text. */
    public int getTopGap()
    {
        return ROW_GAP;
    }

    /**
     * The height of the given editor's first line, including its insets
     * (for a single-line field, at least its preferred height).
     */
    private static int getFirstLineHeight(JTextComponent field)
    {
        Insets insets = field.getInsets();
        int lineHeight = field.getFontMetrics(field.getFont()).getHeight()
            + insets.top + insets.bottom;
        // A text area's preferred height grows with its wrapped lines, so only a single-line field
        // uses its preferred height as a lower bound.
        return (field instanceof JTextArea) ? lineHeight
            : Math.max(lineHeight, field.getPreferredSize().height);
    }

    /**
     * Computes the top inset needed to center the label in the line.
     */
    static int getCentringOffset(JComponent label, int lineHeight)
    {
        // For example, a line height of 24 and a label height of 16 give a top offset of 4; a
        // label taller than the line gets 0, never a negative inset.
        return Math.max(0, (lineHeight - label.getPreferredSize().height) / 2);
    }

    /** Handles a source-text edit (every keystroke; no commit). Swaps to a
     * capable font if needed, and notifies the listeners. */
    private void onTextChanged(Row row)
    {
        String text = row.mField.getText();
        if (!org.renvaren.app.builder.common.utils.FontUtils.canDisplay(
            row.mField.getFont(), text))
        {
            // The field is being edited, so here swapping in a font which can
            // display everything is acceptable.
            row.mField.setFont(mFonts.getFont(
                row.mPath.getLanguage(), text));
        }
        // The font swap above still happens while detached or during programmatic updates, since
        // the field must always be able to display its text; only the listeners are suppressed.
        if (!mDetached && !mUpdatingField && mTextChangeListener != null)
            mTextChangeListener.accept(row.mPath, text);
        if (!mDetached && !mUpdatingField && mTypingListener != null)
            mTypingListener.run();
    }

    /**
     * Commits the row's text to the host, if it has changed. Guarded by the
     * committing flag and the detached flag so that re-entrant calls and
     * stale fields are harmless. A rejected commit restores the field to what
     * the host already holds, so the UI never shows text the host did not
     * accept.
     */
    private void commit(Row row)
    {
        String text = row.mField.getText();
        // An excluded row's field is cleared and disabled, so its empty text must never overwrite
        // the excluded text the host holds; an unchanged field is not committed either.
        if (mDetached || mCommitting || row.mExcluded
            || text.equals(mHost.getText(row.mPath)))
        {
            return;
        }
        // Setting the field text on rejection, or calling showIncluded, fires document events and
        // may move focus, which would otherwise call commit again while this one is still running.
        mCommitting = true;
        try
        {
            if (!mHost.commitText(row.mPath, text))
            {
                // Restoring the host's text keeps hasPendingText false for this row after a
                // rejected edit.
                row.mField.setText(mHost.getText(row.mPath));
            }
            else if (row.mChkIncluded != null && !mDetached
                && isExcludedText(text))
            {
                // The user typed the excluded text, so switch to the excluded
                // state; including the row again starts from empty text.
                row.mTextBeforeExcluded = "";
                showIncluded(row, false);
            }
            updateFormattedLabel(row);
        }
        finally
        {
            mCommitting = false;
        }
    }

    /** Shows this row's formatted marker only when the host reports
     * formatting for its path. */
    private void updateFormattedLabel(Row row)
    {
        row.mLblFormatted.setVisible(mHost.hasFormatting(row.mPath));
    }

    //-------------------------------------------------------------------------
    // Row
    //-------------------------------------------------------------------------

    /**
     * One language row: its field, the formatted marker shown beside it, and
     * its included/excluded state.
     */
    private static class Row
    {
        // The language path for this row.
        final LiftTextPath mPath;
        // The text field for editing in the current language.
        final JTextComponent mField;
        // Marker shown when the host has formatting for this path.
        final JLabel mLblFormatted;
        // The included check box, if index check boxes were added.
        JCheckBox mChkIncluded;
        // If the text has been checked as excluded.
        boolean mExcluded;
        // The field text saved when the row was excluded.
        String mTextBeforeExcluded = "";

        Row(LiftTextPath path, JTextComponent field, JLabel lblFormatted)
        {
            mPath = path;
            mField = field;
            mLblFormatted = lblFormatted;
        }
    }

    //-------------------------------------------------------------------------
    // HintTextArea
    //-------------------------------------------------------------------------

    /**
     * A text area with a grey placeholder hint painted when the field is
     * empty. The hint is supplied lazily, so its state is read at paint time
     * and reacts to live toggles.
     */
    private static class HintTextArea extends JTextArea
    {
        private Supplier<String> mHint;

        HintTextArea()
        {
            super(1, 20);
        }

        void setHint(Supplier<String> hint)
        {
            mHint = hint;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // The hint is read on every paint, so toggling the row's excluded state changes the
            // hint without resetting it.
            String hint = (mHint != null && getDocument().getLength() == 0)
                ? mHint.get() : null;
            if (hint == null || hint.isEmpty())
                return;
            // Painting uses a copy of the graphics so the changed colour, font and rendering hint
            // do not leak to later painting.
            Graphics2D g2 = (Graphics2D)g.create();
            try
            {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(Color.GRAY);
                g2.setFont(getFont());
                Insets insets = getInsets();
                int baseline = insets.top + g2.getFontMetrics().getAscent();
                int x = insets.left;
                // In right-to-left orientation the hint is right-aligned inside the insets,
                // matching where typed text would start.
                if (!getComponentOrientation().isLeftToRight())
                {
                    x = getWidth() - insets.right
                        - g2.getFontMetrics().stringWidth(hint);
                }
                g2.drawString(hint, x, baseline);
            }
            finally
            {
                g2.dispose();
            }
        }
    }
}

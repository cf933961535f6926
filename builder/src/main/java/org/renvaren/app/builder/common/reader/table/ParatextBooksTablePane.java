/*
 * Shows Paratext book entries in a Swing table with a checkbox column. The user can tick books one
 * at a time, with Space, or in groups by testament, and each change is reported through an
 * optional selection-changed callback. updateBooks copies the full list into mBooks, and
 * filterTable derives mBooksFiltered from it. updateTable then rebuilds every model row from
 * mBooksFiltered, so model row i is mBooksFiltered entry i. Checkbox edits flow from the model
 * through tableChanged into the book's own selected flag, while group operations write the flags
 * on mBooks directly and then rebuild the rows. Double-click, Enter and the popup menu find the
 * book for a row and either pass it to the progress consumer or open its file.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.reader.importing.ParatextBookInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;

/** This scroll pane will contain the table of Paratext books to import. */
@SuppressWarnings({"checkstyle:ClassFanOutComplexity", "checkstyle:ClassDataAbstractionCoupling"})
public class ParatextBooksTablePane extends BaseScrollPane implements TableModelListener {
    // region Member Variables
    private final DefaultTableModel mModel;
    private final AppBuilderTable mTable;
    // Full, unfiltered list. The reference never changes: updateBooks clears and refills it, and
    // every group select or deselect and every getSelectedBooks call works on it, so books hidden
    // by the filter are included.
    private final List<ParatextBookInfo> mBooks;
    // Books currently shown, in row order. updateBooks and filterTable replace this list rather
    // than mutate it, and every row-to-book lookup indexes into it.
    private List<ParatextBookInfo> mBooksFiltered = new ArrayList<>();
    private JPopupMenu mPopupMenu;
    // Set only by setDoubleClickListener. While it is null, double-click, Enter and the popup's
    // progress item do nothing.
    private Consumer<ParatextBookInfo> mBookProgressListener;
    // Optional callback, run after every selection flag change made through this pane. It is null
    // until setSelectionChangedListener is called.
    private Runnable mSelectionChangedListener;
    // endregion

    // region Constants
    private static final int COL_SELECT = 0;
    private static final int COL_BOOK_ID = 1;
    private static final int COL_BOOK_NAME = 2;
    private static final int COL_FILENAME = 3;
    private static final int COL_LAST_MODIFIED = 4;
    private static final int COL_CONTENT_PROGRESS = 5;
    // endregion

    // region Constructor
    /**
     * Construct the ParatextBooksTablePane
     * @param settings The application settings
     */
    public ParatextBooksTablePane(Settings settings) {
        super(settings);

        mBooks = new ArrayList<>();

        // The model has to exist before the table, because AppBuilderTable is built on it and
        // initTable reads its six columns.
        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(0, 0, dialogUnitYToPixels(3), 0, Color.LIGHT_GRAY));
        initTable();
    }
    // endregion

    // region Private Methods
    /** Build a table model
     * @return a new TableModel
     */
    private DefaultTableModel buildTableModel() {
        // The model has six headers and zero starting rows. It is subclassed so that only the
        // select column is a Boolean and editable.
        DefaultTableModel model = new DefaultTableModel(new Object[] { getString("App_New_App_Additional_Versions_Page_Select"),
                getString("App_New_App_Paratext_Books_Page_Book"), getString("Book_Name"), getString("Filename"),
                getString("Last_Modified"), getString("App_Paratext_Book_Content_Column_Content") }, 0) {
            // Reporting Boolean for the select column lets JTable supply a checkbox editor. The
            // content column reports String even when its value is an Integer, so it gets its
            // renderer explicitly in initTable.
            @Override public Class<?> getColumnClass(int column) {
                Class<?> result = String.class;
                if (column == COL_SELECT)
                    result = Boolean.class;
                return result;
            }

            @Override public boolean isCellEditable(int row, int column) {
                return (column == COL_SELECT); // ONLY select column is editable...
            }
        };

        // Row adds and clears also reach tableChanged, but those events carry no single column, so
        // only checkbox edits pass its column test.
        model.addTableModelListener(this); // To handle updating of the select column (save value / refresh)...

        return model;
    }

    /**
     * Initialize the table by setting column specific information such as preferred widths, rendering types, etc.
     */
    private void initTable() {
        // The last column (content) takes up any extra width when the table is resized.
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // Set column widths...
        TableColumnModel colModel = mTable.getColumnModel();
        // The checkbox column is kept between 30 and 40 dialog units wide, so it never grows when
        // other columns shrink.
        colModel.getColumn(COL_SELECT).setPreferredWidth(dialogUnitXToPixels(40));
        colModel.getColumn(COL_SELECT).setMinWidth(dialogUnitXToPixels(30));
        colModel.getColumn(COL_SELECT).setMaxWidth(dialogUnitXToPixels(40));
        colModel.getColumn(COL_SELECT).setCellRenderer(new TableCheckBoxCellRenderer());
        colModel.getColumn(COL_BOOK_ID).setPreferredWidth(dialogUnitXToPixels(40));
        colModel.getColumn(COL_BOOK_NAME).setPreferredWidth(dialogUnitXToPixels(90));
        colModel.getColumn(COL_FILENAME).setPreferredWidth(dialogUnitXToPixels(130));
        colModel.getColumn(COL_LAST_MODIFIED).setPreferredWidth(dialogUnitXToPixels(100));
        colModel.getColumn(COL_CONTENT_PROGRESS).setPreferredWidth(dialogUnitXToPixels(80));
        // This renderer shows an Integer percent as a bar and any other value, such as the
        // word-count text, as a centred label.
        colModel.getColumn(COL_CONTENT_PROGRESS).setCellRenderer(new ProgressBarCellRenderer());

        // Space is bound at the ancestor-of-focused level, so it fires while the table or its cell
        // editor has focus. Putting it here replaces whatever this map held for Space.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        actionMap.put("toggle",
                new AbstractAction() {
                    @Override public void actionPerformed(ActionEvent e) {
                        toggleSelectedRows();
                    }
                });

        // The popup check runs on both press and release because platforms differ on which of the
        // two events reports isPopupTrigger.
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopupMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopupMenu(e);
            }
        });
    }
    // endregion

    // region Public Interface
    /**
     * Update the books list
     * @param books The new books list.
     */
    public void updateBooks(List<ParatextBookInfo> books) {
        mBooks.clear();
        // The list is copied, so later changes to the caller's list do not alter mBooks. The book
        // objects themselves are shared, so selection flags written here are visible to the
        // caller.
        mBooks.addAll(books);

        // Resets the view to all books; any earlier filter text is not reapplied.
        mBooksFiltered = new ArrayList<>(mBooks);
        updateTable();
    }

    /**
     * Filter the table by the entered filter text.
     * @param find The filter text
     */
    public void filterTable(String find) {
        List<ParatextBookInfo> filtered = new ArrayList<>();
        // find must not be null. Each book's id, name, filename and project name must also be
        // non-null, and getProjectInfo must return an object.
        String findLower = find.toLowerCase(Locale.ROOT);

        for (ParatextBookInfo info : mBooks) {
            String bookId = info.getBookId().toLowerCase(Locale.ROOT);
            String bookName = info.getBookName().toLowerCase(Locale.ROOT);
            String filename = info.getFilename().toLowerCase(Locale.ROOT);
            String projectName = info.getProjectInfo().getProjectName().toLowerCase(Locale.ROOT);

            // A blank find keeps every book. Otherwise matching is a case-insensitive substring
            // test, so "gen" matches a book id "GEN" or a filename containing "Gen".
            if (StringUtils.isBlank(find) || bookId.contains(findLower) || bookName.contains(findLower) ||
                    filename.contains(findLower) || projectName.contains(findLower)) {
                filtered.add(info);
            }
        }

        // Selection flags are untouched, so ticked books hidden by the filter stay ticked and are
        // still returned by getSelectedBooks.
        mBooksFiltered = filtered;
        updateTable();
    }

    /**
     * Get the selected book(s).
     * @return The list of selected books.
     */
    public List<ParatextBookInfo> getSelectedBooks() {
        List<ParatextBookInfo> selected = new ArrayList<>();

        // Scans mBooks rather than the filtered list, so the result follows full-list order and
        // includes hidden books.
        for (ParatextBookInfo info : mBooks) {
            if (info.isSelected())
                selected.add(info);
        }
        return selected;
    }

    /**
     * Select all books
     */
    public void selectAllBooks() {
        for (ParatextBookInfo info : mBooks) {
            info.setSelected(true);
        }

        // The flags were changed outside the model, so the rows must be rebuilt before the
        // checkboxes show the new state.
        updateTable();
        notifySelectionChanged();
    }

    /**
     * Deselect all books
     */
    public void selectNoBooks() {
        for (ParatextBookInfo info : mBooks) {
            info.setSelected(false);
        }

        updateTable();
        notifySelectionChanged();
    }

    /**
     * Select all old testament books
     * @param selected True to check the old testament books otherwise false
     */
    public void setOldTestamentBooksSelected(boolean selected) {
        setBooksSelectedByTestament(true, selected);
    }

    /**
     * Select all new testament books
     * @param selected True to check the new testament books otherwise false
     */
    public void setNewTestamentBooksSelected(boolean selected) {
        setBooksSelectedByTestament(false, selected);
    }

    /**
     * Select all deuterocanonical books
     * @param selected True to check the deuterocanonical books otherwise false
     */
    public void setDeuterocanonicalBooksSelected(boolean selected) {
        for (ParatextBookInfo info : mBooks) {
            // Only books that BookCodes classes as deuterocanonical are changed; all other flags
            // keep their values.
            if (BookCodes.isDeuterocanonicalBook(info.getBookId()))
                info.setSelected(selected);
        }

        updateTable();
        notifySelectionChanged();
    }

    /**
     * Return true if old testament books are selected.
     * @return True if all old testament books are selected.
     */
    public boolean areOldTestamentBooksSelected() {
        return areTestamentBooksSelected(true);
    }

    /**
     * Return true if New testament books are selected.
     * @return True if all New testament books are selected.
     */
    public boolean areNewTestamentBooksSelected() {
        return areTestamentBooksSelected(false);
    }

    /**
     * Return true if Deuterocanonical books are selected.
     * @return True if all Deuterocanonical books are selected.
     */
    public boolean areDeuterocanonicalBooksSelected() {
        boolean result = true;
        // Tracks whether any deuterocanonical book exists. A list holding only GEN and EXO
        // therefore returns false, not a vacuous true.
        boolean foundBook = false;

        for (ParatextBookInfo info : mBooks) {
            if (BookCodes.isDeuterocanonicalBook(info.getBookId())) {
                foundBook = true;
                if (!info.isSelected()) {
                    result = false;
                    break;
                }
            }
        }
        return foundBook && result;
    }

    /**
     * Set the Selection Changed Listener
     * @param listener The new Selection Changed Listener
     */
    public void setSelectionChangedListener(Runnable listener) {
        mSelectionChangedListener = listener;
    }

    /**
     * Set the Double-Click Listener
     * @param listener The new Double-Click/Open Row Listener
     */
    public void setDoubleClickListener(Consumer<ParatextBookInfo> listener) {
        // Each call adds another mouse listener and rebinds Enter, but the field keeps only the
        // last consumer.
        mBookProgressListener = listener;
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // rowAtPoint returns -1 below the last row; viewBookProgress ignores that
                    // through getBookInfoForRow.
                    int row = mTable.rowAtPoint(e.getPoint());
                    viewBookProgress(row);
                }
            }
        });

        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // Binding Enter at this level replaces the table's own Enter handling in this map with
        // opening the selected row's progress.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openBook" );
        actionMap.put("openBook",
                new AbstractAction() {
                    @Override public void actionPerformed(ActionEvent e) {
                        viewSelectedBookProgress();
                    }
                });
    }

    /**
     * Give the table focus and give the first row focus.
     */
    public void focusFirstRow() {
        // Does nothing on an empty table. Otherwise it keeps an existing selection and selects row
        // 0 only when nothing is selected.
        if (mTable.getRowCount() > 0) {
            int row = mTable.getSelectedRow();

            if (row < 0) {
                row = 0;
                mTable.getSelectionModel().setSelectionInterval(row, row);
            }
            mTable.requestFocusInWindow();

            // Scroll at least the row header into view...
            Rectangle rect = mTable.getCellRect(row, 0, true);
            mTable.scrollRectToVisible(rect);
        }
    }
    // endregion

    @Override
    public void tableChanged(TableModelEvent e) {
        // Model rows map one-to-one onto mBooksFiltered, so the event's first row indexes that
        // list directly.
        int row = e.getFirstRow();
        int column = e.getColumn();

        // Only single-cell edits of the checkbox column get through. Inserts from addRow and the
        // clear from setNumRows carry the all-columns marker (-1) and are skipped.
        if (row >= 0 && column == COL_SELECT && row < mBooksFiltered.size()) {
            Object value = mTable.getModel().getValueAt(row, column);
            // A null value counts as unticked. The flag is written on the shared book object, so
            // mBooks sees it too.
            mBooksFiltered.get(row).setSelected(Boolean.TRUE.equals(value));
            notifySelectionChanged();
        }
    }

    // region Private Methods
    private void setBooksSelectedByTestament(boolean oldTestament, boolean selected) {
        // oldTestament chooses which BookCodes test is used. Books that pass neither test, such as
        // deuterocanonical or non-Bible books, keep their flags.
        for (ParatextBookInfo info : mBooks) {
            boolean bookInTestament = (oldTestament ? BookCodes.isOldTestamentBook(info.getBookId()) :
                    BookCodes.isNewTestamentBook(info.getBookId()));
            if (bookInTestament)
                info.setSelected(selected);
        }

        updateTable();
        notifySelectionChanged();
    }

    // Uses the same rule as areDeuterocanonicalBooksSelected: the result is false when no book of
    // that testament is loaded, and the loop stops at the first unticked one.
    private boolean areTestamentBooksSelected(boolean oldTestament) {
        boolean result = true;
        boolean foundBook = false;

        for (ParatextBookInfo info : mBooks) {
            boolean bookInTestament = (oldTestament ? BookCodes.isOldTestamentBook(info.getBookId()) :
                    BookCodes.isNewTestamentBook(info.getBookId()));
            if (bookInTestament) {
                foundBook = true;
                if (!info.isSelected()) {
                    result = false;
                    break;
                }
            }
        }

        return foundBook && result;
    }

    private void notifySelectionChanged() {
        if (mSelectionChangedListener != null) {
            mSelectionChangedListener.run();
        }
    }

    // Each selected row is flipped on its own. With two rows, one ticked and one not, the result
    // is one unticked and one ticked, not a uniform state.
    private void toggleSelectedRows() {
        int[] rows = mTable.getSelectedRows();
        for (int row : rows) {
            if (row >= 0 && row < mBooksFiltered.size()) {
                boolean selected = mBooksFiltered.get(row).isSelected();
                // Writing through the table, not the book, fires tableChanged, which stores the
                // flag and notifies the listener once per row.
                mTable.setValueAt(!selected, row, 0); // updates the flag
            }
        }
    }

    private void maybeShowPopupMenu(MouseEvent e) {
        // The menu appears only when the pointer is over a book row. That row is selected first,
        // so menu actions working on the selected row act on the clicked one.
        if (e.isPopupTrigger() && selectRowAtPoint(e)) {
            updatePopupMenu();
            SwingUtils.showPopupMenu(mPopupMenu, e);
        }
    }

    private boolean selectRowAtPoint(MouseEvent e) {
        boolean result = false;
        int row = mTable.rowAtPoint(e.getPoint());
        if (row >= 0 && row < mBooksFiltered.size()) {
            mTable.getSelectionModel().setSelectionInterval(row, row);
            result = true;
        }
        return result;
    }

    private void updatePopupMenu() {
        // The menu is created on first use and emptied on later uses, so items from the previous
        // book never remain.
        if (mPopupMenu == null)
            mPopupMenu = new JPopupMenu();
        else
            mPopupMenu.removeAll();

        ParatextBookInfo bookInfo = getSelectedBookInfo();
        if (bookInfo != null) {
            // The progress item is offered only for Bible books. It is bolded and runs the same
            // action as Enter.
            if (bookInfo.isBibleBook()) {
                JMenuItem mniViewProgress = new JMenuItem(getString("App_Paratext_Books_View_Progress"));
                mPopupMenu.add(mniViewProgress);
                mniViewProgress.addActionListener(e -> viewSelectedBookProgress());

                Font font = mniViewProgress.getFont();
                mniViewProgress.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
            }

            // Every book, Bible or not, gets a View File item.
            JMenuItem mniViewFile = new JMenuItem(getString("View_File"));
            mPopupMenu.add(mniViewFile);
            mniViewFile.addActionListener(e -> viewSelectedBookFile());
        }
    }

    private void viewSelectedBookProgress() {
        viewBookProgress(mTable.getSelectedRow());
    }

    private void viewBookProgress(int row) {
        ParatextBookInfo bookInfo = getBookInfoForRow(row);
        // Non-Bible books never reach the consumer, and nothing happens while no consumer is set.
        if (bookInfo != null && bookInfo.isBibleBook() && mBookProgressListener != null) {
            mBookProgressListener.accept(bookInfo);
        }
    }

    private void viewSelectedBookFile() {
        ParatextBookInfo bookInfo = getSelectedBookInfo();
        if (bookInfo != null) {
            FileUtils.viewTextFile(bookInfo.getBookFile().getPath());
        }
    }

    private ParatextBookInfo getSelectedBookInfo() {
        return getBookInfoForRow(mTable.getSelectedRow());
    }

    // Returns null for -1 (no selection or no row at the point) or for any index beyond the
    // filtered list.
    private ParatextBookInfo getBookInfoForRow(int row) {
        ParatextBookInfo result = null;
        if (row >= 0 && row < mBooksFiltered.size()) {
            result = mBooksFiltered.get(row);
        }
        return result;
    }

    private void updateTable() {
        // Clears all rows, then adds one per filtered book in list order. This keeps model row i
        // equal to mBooksFiltered index i.
        mModel.setNumRows(0); // Clear.

        for (ParatextBookInfo info : mBooksFiltered) {
            mModel.addRow(new Object[] { info.isSelected(), info.getBookId(), info.getBookName(), info.getFilename(),
                    getLastModifiedText(info), getContentColumnValue(info) });
        }

        // Row heights are recomputed after every rebuild because all rows are new.
        TableUtils.updateRowHeights(mTable);
    }

    // The value's type picks the renderer card: an Integer shows a progress bar, and a String
    // shows a label.
    private Object getContentColumnValue(ParatextBookInfo info) {
        Object result;
        // Content column value is either the progress percent (Integer) for Bible books or the word count text otherwise...
        if (info.isBibleBook()) {
            result = info.getVerseContentProgressPercent();
        } else {
            int wordCount = info.getWordCount();
            // A count of 1 uses the singular text and any other count, including 0, uses the
            // plural. %d is replaced by the count in default-locale integer format, so 1234
            // becomes "1,234" in a US English locale.
            String key = (wordCount == 1 ?
                    "App_Paratext_Book_Content_Word_Count_Singular" :
                    "App_Paratext_Book_Content_Word_Count_Plural" );
            result = getString(key).replace("%d", NumberFormat.getIntegerInstance().format(wordCount));
        }
        return result;
    }

    private String getLastModifiedText(ParatextBookInfo info) {
        String result = "";
        long lastModified = info.getLastModified();
        // A zero or negative timestamp is shown as an empty cell. Otherwise the millisecond value
        // is formatted as day, abbreviated month, four-digit year and 24-hour time, in the default
        // locale and time zone.
        if (lastModified > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            result = sdf.format(lastModified);
        }
        return result;
    }
    // endregion

    // region Inner Classes
    private static class ProgressBarCellRenderer extends JPanel implements TableCellRenderer {
        private static final String CARD_PROGRESS = "progress";
        private static final String CARD_WORD_COUNT = "word-count";
        private static final Color PROGRESS_BAR_COLOR = new Color(80, 140, 80);

        private final CardLayout mCardLayout;
        private final JProgressBar mProgressBar;
        private final JLabel mWordCountLabel;

        ProgressBarCellRenderer() {
            super(new CardLayout());
            // The CardLayout is read back from getLayout so that show can be called on it for each
            // cell.
            mCardLayout = (CardLayout) getLayout();

            setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5)); // top, left, bottom, right.

            // The range is 0 to 100, matching the percent values from
            // getVerseContentProgressPercent.
            mProgressBar = new JProgressBar(0, 100);
            mProgressBar.setStringPainted(true);
            mProgressBar.setBorderPainted(false);
            add(mProgressBar, CARD_PROGRESS);

            mWordCountLabel = new JLabel();
            mWordCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
            add(mWordCountLabel, CARD_WORD_COUNT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {

            // Any non-Integer value, whether word-count text or null, goes to the label card. For
            // example, 75 sets the bar to 75 with the text "75%".
            boolean hasProgress = (value instanceof Integer);
            int percent = (hasProgress ? ((Integer) value) : 0);

            if (hasProgress) {
                mProgressBar.setValue(percent);
                mProgressBar.setString(percent + "%");
                mCardLayout.show(this, CARD_PROGRESS);

            } else {
                mWordCountLabel.setText(value != null ? value.toString() : "");
                mCardLayout.show(this, CARD_WORD_COUNT);
            }

            // Configure component...
            mProgressBar.setForeground(PROGRESS_BAR_COLOR);
            mProgressBar.setBackground(table.getBackground());

            mWordCountLabel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

            return this;
        }
    }
    // endregion
}

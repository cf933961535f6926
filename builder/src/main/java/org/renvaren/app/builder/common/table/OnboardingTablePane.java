/*
 * Shows an app definition's onboarding screens as a one-column Swing table and lets the user add,
 * edit, delete, copy, paste and drag-reorder them. Each table row index is used directly as an
 * index into getOnboardingScreens(), so updateTable and the model's reorder must keep the rows in
 * the same order as that list. Edits go through dialogs that change the screen object; afterwards
 * the image is copied into the data directory, the table is rebuilt, the listener is told and the
 * definition is marked modified. A custom renderer draws each row with a thumbnail that is cached
 * in memory by path and height and on disk in a temp thumbnails folder. Copied screens live in a
 * static list, so any instance of this pane can paste them.
 */
package org.renvaren.app.builder.common.table;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.dialog.onboarding.AddOnboardingScreenWizard;
import org.renvaren.app.builder.common.dialog.onboarding.OnboardingScreenDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreenImage;
import org.renvaren.app.lib.common.onboarding.OnboardingScreens;
import org.renvaren.app.lib.common.utils.StringUtils;

//Displays the table of OnboardingScreens and handles drag & drop, etc.
public class OnboardingTablePane extends BaseScrollPane {

    /**
     * Holds one row per onboarding screen and is rebuilt wholesale by updateTable; the cell value
     * is the screen, though the renderer looks the screen up in the list by row instead.
     */
    private DefaultTableModel mModel;
    private JTable mTable;

    /**
     * Created lazily on the first right-click and refilled by updatePopupMenu before each showing,
     * so its items match the current selection and clipboard.
     */
    private JPopupMenu mPopupMenu;
    /**
     * May be null; callChangedListener checks for that before calling.
     */
    private final OnboardingListener mListener;
    /**
     * Pixel height of every row, taken from 60 vertical dialog units; thumbnail sizes derive from
     * it. The cache maps "path|height" to icons; being a WeakHashMap, an entry can vanish once its
     * key string is no longer referenced elsewhere, and the icon is then rebuilt on the next
     * paint.
     */
    private final int mRowHeight;    private final Map<String, javax.swing.ImageIcon> mThumbnailCache = new java.util.WeakHashMap<>();


    //////////// STATIC VARIABLES
    private static List<CopiedOnboardingScreen> mCopiedScreens = new ArrayList<>();

    //////////// METHODS
    public OnboardingTablePane(Settings settings, OnboardingListener listener) {
        super(settings);
        mListener = listener;
        // Must be set before buildTable, because the renderer created there reads it in its
        // constructor.
        mRowHeight=dialogUnitYToPixels(60);
        buildTable();
    }

    /**
     * Reads the live list from the current app definition on every call, so it reflects changes
     * made elsewhere.
     */
    private OnboardingScreens getOnboardingScreens() {
        return getAppDefinition().getOnboardingScreens();
    }

    private void buildTable() {
        // A single untitled column; the header is removed below, so the name is never shown.
        String[] columnNames = new String[]{""};
        mModel = new ReorderableTableModel(columnNames, 0) {
        };
        mTable = new JTable(mModel);
        setViewportView(mTable);
        mTable.setFillsViewportHeight(true);
        mTable.setTableHeader(null);
        // turn off the grid so that I can draw my own custom one
        mTable.setShowGrid(false);
        mTable.getColumnModel().getColumn(0).setCellRenderer(new OnboardingTableCellRenderer());

        mTable.setSelectionBackground(getSettings().getSelectionBackgroundColor());
        mTable.setGridColor(Color.LIGHT_GRAY);
        mTable.setRowHeight(mRowHeight);
        mTable.setIntercellSpacing(new Dimension(0, 0));
        mTable.setRowMargin(0);

        // make the table support drag & drop
        mTable.setDragEnabled(true);
        // INSERT_ROWS makes drop locations fall between rows, which reorderRows treats as an
        // insertion index from 0 up to the row count.
        mTable.setDropMode(DropMode.INSERT_ROWS);
        mTable.setTransferHandler(new OnboardingTableRowTransferHandler(mTable));

        // Double-click editing is detected on press, the popup menu on click.
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                onTableMousePressed(me);
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                onTableMouseClicked(me);
            }
        });

        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // Delete keys remove every selected screen without asking; the value returned by
        // SwingUtils.addDeleteKeyStrokes is the action-map key the strokes were bound to.
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getSelectedScreens();
                deleteSelectedScreens();
            }
        };
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), action);

        // Enter edits the first selected row; with no selection it does nothing.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JTable table = (JTable) e.getSource();
                int row = table.getSelectedRow();
                if (row < 0) {
                    return;
                }
                OnboardingScreen screen = getOnboardingScreens().get(row);
                editScreen(screen);
            }
        });

        // Uses the platform's menu shortcut modifier (Command on macOS, Ctrl elsewhere) for copy
        // and paste.
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask), "copyOnboardingScreens");
        actionMap.put("copyOnboardingScreens", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copySelectedScreens();
            }
        });

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask), "pasteOnboardingScreens");
        actionMap.put("pasteOnboardingScreens", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pasteScreens();
            }
        });
    }

    /**
     * Right-click first moves the selection to the clicked row unless that row is already part of
     * the selection, so the menu acts on what was clicked; a click below the last row leaves the
     * selection alone. The menu is shown only if it has at least one visible item, so with nothing
     * selected and an empty clipboard no menu appears.
     */
    private void onTableMouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            // select row clicked on if the row isn't already selected
            int clickedRow = mTable.rowAtPoint(e.getPoint());
            if (clickedRow >= 0 && !mTable.isRowSelected(clickedRow)) {
                mTable.setRowSelectionInterval(clickedRow, clickedRow);
            }
            updatePopupMenu();
            boolean visible = false;
            for (int i = 0; i < mPopupMenu.getComponentCount(); i++) {
                if (mPopupMenu.getComponent(i).isVisible()) {
                    visible = true;
                    break;
                }
            }
            if (visible) {
                mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Double left-click on a row opens its editor; presses on empty space (row -1) are ignored.
     */
    private void onTableMousePressed(MouseEvent me) {
        JTable table = (JTable) me.getSource();
        int row = table.rowAtPoint(me.getPoint());
        if (row >= 0) {
            if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                OnboardingScreen screen = getOnboardingScreens().get(row);
                editScreen(screen);
            }
        }
    }

    /**
     * Clears and refills the model from the current screen list, then reapplies the row height;
     * call it after any change to the list so row indexes keep matching list indexes.
     */
    public void updateTable() {
        mModel.setNumRows(0);
        for (OnboardingScreen screen : getOnboardingScreens()) {
            mModel.addRow(new Object[]{screen});
        }
        updateRowHeights();
    }

    /**
     * Sets the per-row height only where it differs, which restores heights after the table
     * forgets them, for example after the full data change fired while reordering.
     */
    private void updateRowHeights() {
        // give every row the fixed row height
        for (int row = 0; row < mTable.getRowCount(); row++) {
            int height = mRowHeight;
            if (mTable.getRowHeight(row) != height) {
                mTable.setRowHeight(row, height);
            }
        }
    }


    /**
     * Builds the menu from the selection and the shared clipboard: Edit only for exactly one
     * selected screen, Copy and Delete for any selection, Paste whenever screens have been copied.
     * Separators go between Copy and Paste only when both appear, before Delete when anything
     * precedes it, and before the HTML export item.
     */
    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        }
        else {
            mPopupMenu.removeAll();
        }

        OnboardingScreens selectedScreens = getSelectedScreens();

        if (selectedScreens.size() == 1) {
            JMenuItem mniEditItem = new JMenuItem(getString("Contents_Items_Popup_Menu_Edit"));
            mPopupMenu.add(mniEditItem);
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> {
                editSelectedScreen();
            });
        }

        if (!selectedScreens.isEmpty()) {
            JMenuItem mniCopyItem = new JMenuItem(getString("Onboarding_Screens_Copy"));
            mniCopyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            mPopupMenu.add(mniCopyItem);
            mniCopyItem.addActionListener(e -> {
                copySelectedScreens();
            });
        }

        if (!selectedScreens.isEmpty() && !mCopiedScreens.isEmpty()) {
            mPopupMenu.addSeparator();
        }

        if (!mCopiedScreens.isEmpty()) {
            JMenuItem mniPasteItem = new JMenuItem(getString("Onboarding_Screens_Paste"));
            mniPasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            mPopupMenu.add(mniPasteItem);
            mniPasteItem.addActionListener(e -> {
                pasteScreens();
            });
        }

        if (!selectedScreens.isEmpty()) {
            if (mPopupMenu.getComponentCount() > 0) {
                mPopupMenu.addSeparator();
            }
            JMenuItem mniDeleteItem = new JMenuItem(getString("Contents_Items_Popup_Menu_Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener(e -> {
                deleteSelectedScreens();
            });
        }

        if (!selectedScreens.isEmpty()) {
            mPopupMenu.addSeparator();
            JMenuItem mniExportToHtml = new JMenuItem(getString("Contents_Screens_Popup_Menu_Export_Html"));
            mPopupMenu.add(mniExportToHtml);
        }
    }

    /**
     * Lets the owner react after screens are added, edited, pasted or removed.
     */
    private void callChangedListener() {
        if (mListener != null) {
            mListener.onOnboardingScreensChanged();
        }
    }

    /**
     * Edits the first selected row, matching the Edit item that appears only for a single
     * selection.
     */
    private void editSelectedScreen() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            OnboardingScreen screen = getOnboardingScreens().get(row);
            editScreen(screen);
        }
    }

    /**
     * Collects the screens behind the selected rows in ascending row order, relying on rows
     * matching list indexes; with nothing selected the result is empty.
     */
    private OnboardingScreens getSelectedScreens() {
        OnboardingScreens screens = new OnboardingScreens();
        for (int row : mTable.getSelectedRows()) {
            OnboardingScreen screen = getOnboardingScreens().get(row);
            screens.add(screen);
        }
        return screens;
    }

    /**
     * Checks isSuccessful right after setVisible; on success the chosen screen's image is brought
     * into the data directory, the table is refreshed and the listener told.
     */
    public void addScreen() {
        AddOnboardingScreenWizard wiz = new AddOnboardingScreenWizard(getRootWindow(), getAppDefinition(), getSettings());
        wiz.setVisible(true);
        if (wiz.isSuccessful()) {
            updateAfterEditScreenDialog(wiz.getScreen());
            callChangedListener();
        }
    }

    /**
     * A copy taken before the dialog serves as a snapshot: the dialog is given the screen itself,
     * and comparing afterwards tells whether anything changed. A real change drops the disk
     * thumbnails for the screen's image and the whole memory cache, since cache keys are paths and
     * an edited image can keep the same path.
     */
    public void editScreen(OnboardingScreen screen) {
        OnboardingScreen savedItem = new OnboardingScreen(screen);
        OnboardingScreenDialog dlg = new OnboardingScreenDialog(getRootWindow(), getAppDefinition(), getSettings(), screen);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            if (!savedItem.equals(screen)) {
                // something was changed
                getAppDefinition().setModified();
                deleteThumbnailImage(screen);

                // Clear all cached thumbnails
                clearThumbnailCache();
            }
            updateAfterEditScreenDialog(screen);
        }
    }

    /**
     * Shared tail of adding and editing: import the image file, rebuild the rows, notify the
     * listener, mark the definition modified.
     */
    private void updateAfterEditScreenDialog(OnboardingScreen screen) {
        copyImageToContentsIfNotAlready(screen);
        updateTable();
        callChangedListener();
        getAppDefinition().setModified();
    }

    /**
     * Asks yes/no with the screen's top title in the message and removes the screen only on YES;
     * any other answer, including closing the dialog, leaves it in place.
     */
    private void deleteScreen(OnboardingScreen screen) {
        if (screen != null) {
            String message = StringUtils.format(getString("Contents_Delete_Screen_Confirm"),
                    screen.getTopTitle().getFirstText());
            int result = showYesNoDialog(getSettings().getProgramName(), message);
            switch (result) {
                case JOptionPane.YES_OPTION:
                    getOnboardingScreens().remove(screen);
                    updateTable();
                    getAppDefinition().setModified();
                    break;
            }
        }
    }

    private void exportScreenAsHtml(OnboardingScreen screen) {

    }

    /**
     * Resolves the screen's image to a full path under the data directory; the renderer uses it to
     * find the source for thumbnails.
     */
    private String getFullImageFilename(OnboardingScreen screen) {
        return FileManager.getFullOnboardingImageFilename(screen.getImage(), getAppDefinition().getDataDir());
    }

    /**
     * Runs only when getImageFilename names a file that exists as given; that file is copied into
     * the onboarding images folder under a free name, and the screen is pointed at the bare name.
     */
    private void copyImageToContentsIfNotAlready(OnboardingScreen screen) {
        if (FileUtils.fileExists(screen.getImageFilename())) {
            String destDir = FileManager.getDataOnboardingImagesDir(getAppDefinition());
            FileUtils.makeDirectories(destDir);
            String filenameNoPath = getAvailableOnboardingImageFilename(destDir, screen.getImageFilename());
            String destFilename = FileUtils.fileSep(destDir, filenameNoPath);
            FileUtils.copy(screen.getImageFilename(), destFilename);
            screen.setImageFilename(filenameNoPath);
        }
    }

    /**
     * Remembers the first selected row before removal, then selects whatever row now sits there,
     * clamped to the last row. Example: five rows with rows 3 and 4 selected leave three rows, so
     * row min(3, 2) = 2 is selected; when every row is deleted nothing is selected.
     */
    private void deleteSelectedScreens() {
        int row = mTable.getSelectedRow();
        OnboardingScreens screensToDelete = getSelectedScreens();
        for (OnboardingScreen screen : screensToDelete) {
            getOnboardingScreens().remove(screen);
            deleteThumbnailImage(screen);
        }
        updateTable();
        callChangedListener();
        getAppDefinition().setModified();

        if (row >= 0 && mTable.getRowCount() > 0) {
            // select the row now at the position of the first deleted row
            row = Math.min(row, mTable.getRowCount() - 1);
            mTable.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Snapshots each selected screen together with the full paths of its images in this
     * definition's data directory, so a later paste can copy the files even into another
     * definition. An empty selection leaves the previous clipboard untouched; the clipboard is
     * static and so shared by every pane.
     */
    private void copySelectedScreens() {
        java.util.List<CopiedOnboardingScreen> copiedScreens = new ArrayList<>();
        for (OnboardingScreen screen : getSelectedScreens()) {
            copiedScreens.add(new CopiedOnboardingScreen(screen, getAppDefinition().getDataDir()));
        }
        if (!copiedScreens.isEmpty()) {
            mCopiedScreens = copiedScreens;
        }
    }

    /**
     * Appends a copy of each clipboard screen at the end of the list. Images are matched by index
     * to the paths captured at copy time; each existing source file is copied into this
     * definition's onboarding images folder under a free name, and the pasted screen's image is
     * renamed to it. Missing files and null images keep their stored names. The clipboard stays
     * filled, so pasting again adds further copies.
     */
    private void pasteScreens() {
        if (!mCopiedScreens.isEmpty()) {
            String destDir = FileManager.getDataOnboardingImagesDir(getAppDefinition());
            FileUtils.makeDirectories(destDir);
            for (CopiedOnboardingScreen copiedScreen : mCopiedScreens) {
                OnboardingScreen screen = new OnboardingScreen(copiedScreen.getScreen());

                java.util.List<OnboardingScreenImage> images = screen.getImages();
                for (int i = 0; i < images.size(); i++) {
                    String srcFilename = copiedScreen.getImageFilename(i);
                    if (images.get(i) != null && FileUtils.fileExists(srcFilename)) {
                        String destFilename = getAvailableOnboardingImageFilename(destDir, images.get(i).getImage().getFilename());
                        FileUtils.copy(srcFilename, FileUtils.fileSep(destDir, destFilename));
                        images.get(i).getImage().setFilename(destFilename);
                    }
                }

                getOnboardingScreens().add(screen);
            }
            updateTable();
            clearThumbnailCache();
            callChangedListener();
            getAppDefinition().setModified();
        }
    }

    /**
     * Returns a bare filename not yet present in destDir, numbering from 2. Example: with
     * photo.jpg and photo-2.jpg present, photo.jpg is tried, then photo-2.jpg, then photo-3.jpg,
     * which is returned. A name without an extension gets no dot.
     */
    private String getAvailableOnboardingImageFilename(String destDir, String filename) {
        String filenameWithoutExt = FileUtils.filenameWithoutPathAndExt(filename);
        String ext = FileUtils.getFilenameExt(filename);
        String result = FileUtils.filenameWithoutPath(filename);
        int number = 2;
        while (FileUtils.fileExists(FileUtils.fileSep(destDir, result))) {
            result = filenameWithoutExt + "-" + number + (StringUtils.isNotBlank(ext) ? "." + ext : "");
            number++;
        }
        return result;
    }

    //////////// HELPER CLASS
    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
        ReorderableTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        /**
         * Moves a row in both the screen list and the model data so the two stay aligned. A drop
         * index counts positions before removal, so moving down lowers it by one: from 1 to 4
         * becomes remove index 1, insert at 3. fireTableDataChanged makes JTable drop its
         * selection and per-row heights, which reorderRows then restores.
         */
        @Override
        public void reorder(int from, int to) {
            OnboardingScreens screens = getOnboardingScreens();
            // when dragging data within the table, when we move the data to a later position, we need
            // to reduce the "to" value by 1
            if (from < to) {
                to--;
            }
            screens.reorder(from, to);
            Vector dataVector = getDataVector();
            Object o = dataVector.remove(from);
            dataVector.add(to, o);
            fireTableDataChanged();
            getAppDefinition().setModified();
        }

        /**
         * No in-place editing, so a double-click reaches the edit dialog instead of a cell editor.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    //////////// Inner class
    protected class OnboardingTableRowTransferHandler extends TransferHandler {
        /**
         * A JVM-local object flavor carrying the dragged row index as an Integer, so only drags
         * within this program's process are accepted.
         */
        private final DataFlavor localObjectFlavor = new ActivationDataFlavor(
                Integer.class, "application/x-java-jvm-local-objectref", "Integer Row Index");
        private final JTable mTable;

        OnboardingTableRowTransferHandler(JTable table) {
            mTable = table;
        }

        /**
         * Transfers only the first selected row index; reorderRows reads the full selection from
         * the table itself.
         */
        @Override
        protected Transferable createTransferable(JComponent c) {
            assert (c == mTable);
            return new DataHandler(mTable.getSelectedRow(), localObjectFlavor.getMimeType());
        }

        protected DataFlavor getLocalObjectFlavor() {
            return localObjectFlavor;
        }

        /**
         * Accepts only drops onto this same table in the row flavor, and switches to the move or
         * no-drop cursor to match while dragging.
         */
        @Override
        public boolean canImport(TransferHandler.TransferSupport info) {
            boolean b = info.getComponent() == mTable && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
            mTable.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
            return b;
        }

        /**
         * Offering copy as well as move lets the drag start under either gesture; importData
         * treats both as a move.
         */
        @Override
        public int getSourceActions(JComponent c) {
            return COPY_OR_MOVE;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport info) {
            return reorderRows(info);
        }

        /**
         * Moves each selected row, in ascending order, to the drop index, clamping an out-of-range
         * index to the end. Rows above the drop point shift up after each move, so offset corrects
         * their index, while a move upward pushes the next target down by one. Example: A B C D E
         * with B and C selected, dropped at 4: moving 1 to 4 gives A C D B E, then 2-1 = 1 to 4
         * gives A D B C E, and rows 4-2 = 2 to 3 get selected.
         */
        private boolean reorderRows(TransferHandler.TransferSupport info) {
            boolean result = false;
            JTable target = (JTable) info.getComponent();
            JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
            int index = dl.getRow();
            int max = mTable.getModel().getRowCount();
            if (index < 0 || index > max)
                index = max;
            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            try {
                // A drop at the first selected row's own index changes nothing; any failure
                // reading the transfer data is printed and reported as a failed import.
                int rowFrom = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
                if (rowFrom != -1 && rowFrom != index) {
                    int[] selectedRows = mTable.getSelectedRows();
                    int dropTo = index;
                    int offset = 0;
                    for (int selectedRow : selectedRows) {
                        int from = selectedRow < index ? selectedRow - offset : selectedRow;
                        ((Reorderable) mTable.getModel()).reorder(from, dropTo);
                        if (dropTo > from) {
                            offset++;
                        }
                        else {
                            dropTo++;
                        }
                    }
                    updateRowHeights();
                    target.getSelectionModel().addSelectionInterval(index - offset, index - offset + selectedRows.length - 1);
                    result = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Resets the cursor that canImport changed, whether or not the drop succeeded.
         */
        @Override
        protected void exportDone(JComponent c, Transferable t, int act) {
            mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Implemented by the owner to hear about changes to the screen list.
     */
    public interface OnboardingListener {
        void onOnboardingScreensChanged();
    }

    /**
     * Renders a row as a thumbnail on the left and, stacked beside it, a bold numbered title over
     * the screen's top title text. One instance is reused for every row, so each call resets
     * colors, border, text and icon.
     */
    private class OnboardingTableCellRenderer extends JPanel implements TableCellRenderer {
        private final JLabel mIconLabel;

        private final JLabel mTitleLabel;
        private final JLabel mSubtitleLabel;

        public OnboardingTableCellRenderer() {
            super(new BorderLayout(12, 0));
            setOpaque(true);

            mIconLabel = new JLabel();

            mTitleLabel = new JLabel();
            mSubtitleLabel = new JLabel();

            JPanel textPanel = new JPanel();
            textPanel.setOpaque(false);
            textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
            textPanel.add(mTitleLabel);
            textPanel.add(mSubtitleLabel);

            add(mIconLabel, BorderLayout.WEST);
            add(textPanel, BorderLayout.CENTER);

            // The thumbnail box is 1.5 times the row height wide; a 90 px row gives a 135 px wide
            // box.
            int thumbWidth = (int) (mRowHeight * 1.5);
            int thumbHeight = getThumbHeight();

            Dimension iconSize = new Dimension(thumbWidth, thumbHeight);
            mIconLabel.setPreferredSize(iconSize);
            mIconLabel.setMinimumSize(iconSize);
            mIconLabel.setMaximumSize(iconSize);

            mIconLabel.setHorizontalAlignment(SwingConstants.LEFT);
            mIconLabel.setVerticalAlignment(SwingConstants.CENTER);

            mTitleLabel.setOpaque(false);
            mSubtitleLabel.setOpaque(false);
            mIconLabel.setOpaque(false);
        }

        /**
         * Example: with a 90 px row and 6 vertical dialog units equal to 12 px, thumbnails are 90
         * - 12 - 2 = 76 px high.
         */
        private int getThumbHeight() {
            // row height less the vertical padding and a small margin
            return mRowHeight - dialogUnitYToPixels(6) - 2;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // Reads the screen by row index rather than from value, relying on rows matching the
            // list order.
            OnboardingScreen screen = getOnboardingScreens().get(row);

            // Resolve colors
            Color bg = isSelected ? table.getSelectionBackground() : table.getBackground();
            Color fg = isSelected ? table.getSelectionForeground() : table.getForeground();

            setBackground(bg);
            mTitleLabel.setForeground(fg);
            mSubtitleLabel.setForeground(fg.darker());

            // System UI font
            Font baseFont = UIManager.getFont("Label.font");
            mTitleLabel.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize() + 1));
            mSubtitleLabel.setFont(baseFont);

            // Padding (DLU-based)
            int pad = dialogUnitYToPixels(3);
            int leftPad = dialogUnitXToPixels(6);
            Border innerPad = BorderFactory.createEmptyBorder(pad, leftPad, pad, leftPad);

            // Border logic
            if (hasFocus) {
                Border focusLine = BorderFactory.createLineBorder(
                        UIManager.getColor("Table.focusCellHighlightBorder"), 1);
                setBorder(BorderFactory.createCompoundBorder(focusLine, innerPad));
            } else {
                Border bottomLine = BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(192, 192, 192));
                Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 0, 1);
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createCompoundBorder(bottomLine, emptyBorder),
                        innerPad));
            }

            int thumbW = (int) (mRowHeight * 1.5);
            int thumbH = getThumbHeight();

            // Numbers rows from 1 by position, so the number follows a screen's place after
            // reordering.
            mTitleLabel.setText(getStringFormat("Onboarding_Screen_N", row + 1));
            mSubtitleLabel.setText(safeText(screen.getTopTitle().getFirstText()));

            String imagePath = getFullImageFilename(screen);
            mIconLabel.setIcon(loadCachedThumbnail(imagePath, screen, thumbH));

            setIconBoxSize(thumbW, thumbH);

            setOpaque(true);
            return this;
        }

        private void setIconBoxSize(int w, int h) {
            Dimension d = new Dimension(w, h);
            mIconLabel.setPreferredSize(d);
            mIconLabel.setMinimumSize(d);
            mIconLabel.setMaximumSize(d);
        }

        /**
         * Null becomes empty text, and each '~' in the title is shown as a space.
         */
        private String safeText(String s) {
            if (s == null) {
                return "";
            }
            return s.replace("~", " ");
        }

        /**
         * Blank paths give no icon. Keys join path and height, so a different row height builds a
         * separate thumbnail. computeIfAbsent stores nothing when creation returns null, so a
         * failed load is tried again on the next paint.
         */
        private javax.swing.ImageIcon loadCachedThumbnail(String imagePath, org.renvaren.app.lib.common.onboarding.OnboardingScreen screen, int maxHeight) {
            if (StringUtils.isBlank(imagePath)) {
                return null;
            }

            String cacheKey = imagePath + "|" + maxHeight;
            return mThumbnailCache.computeIfAbsent(cacheKey, key -> createThumbnailIcon(imagePath, screen, maxHeight));
        }

        /**
         * Reuses the thumbnail file on disk when FileUtils reports it up to date and it decodes;
         * otherwise it reads the source, scales it, creates the thumbnail folder if needed and
         * writes the result, always PNG-encoded. ImageIO.read returns null for formats it cannot
         * read, which yields no icon; I/O errors are printed and also yield none.
         */
        private javax.swing.ImageIcon createThumbnailIcon(String imagePath, org.renvaren.app.lib.common.onboarding.OnboardingScreen screen, int maxHeight) {
            try {
                String thumbFilename = getThumbnailImageFilename(imagePath, screen, "-" + maxHeight);
                File thumbFile = new File(thumbFilename);

                if (FileUtils.isThumbnailUpToDate(imagePath, thumbFilename, true)) {
                    BufferedImage thumbImg = javax.imageio.ImageIO.read(thumbFile);
                    if (thumbImg != null) {
                        return new javax.swing.ImageIcon(thumbImg);
                    }
                }

                BufferedImage srcImg = javax.imageio.ImageIO.read(new File(imagePath));
                if (srcImg == null) {
                    return null;
                }

                BufferedImage thumbImg = scaleImage(srcImg, maxHeight);

                File thumbDir = new File(getThumbnailFolder());
                if (!thumbDir.exists()) {
                    thumbDir.mkdirs();
                }

                javax.imageio.ImageIO.write(thumbImg, "png", thumbFile);
                return new javax.swing.ImageIcon(thumbImg);

            } catch (java.io.IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Never enlarges: the height is the smaller of maxHeight and the source height, and the
         * width keeps the aspect ratio. Example: 1200x800 with maxHeight 76 gives 76 high and
         * 1200/800*76 = 114 wide. ARGB keeps transparency, and bilinear interpolation smooths the
         * downscale.
         */
        private java.awt.image.BufferedImage scaleImage(java.awt.image.BufferedImage src, int maxHeight) {
            int newHeight = Math.min(maxHeight, src.getHeight());
            int newWidth = (int) ((double) src.getWidth() / src.getHeight() * newHeight);

            java.awt.image.BufferedImage result = new java.awt.image.BufferedImage(
                    newWidth, newHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB);

            java.awt.Graphics2D g = result.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, newWidth, newHeight, null);
            g.dispose();
            return result;
        }
    }


    /**
     * Clipboard entry: a copy of the screen plus, in image order, the full source path of each
     * image at copy time, or an empty string for a null image.
     */
    private static class CopiedOnboardingScreen {
        private final OnboardingScreen mScreen;
        private final java.util.List<String> mImageFilenames;

        CopiedOnboardingScreen(OnboardingScreen screen, String dataDir) {
            mScreen = new OnboardingScreen(screen);
            mImageFilenames = new ArrayList<>();

            for (OnboardingScreenImage image : screen.getImages()) {
                String filename = image != null ? FileManager.getFullOnboardingImageFilename(image.getImage(), dataDir) : "";
                mImageFilenames.add(filename);
            }
        }

        OnboardingScreen getScreen() {
            return mScreen;
        }

        /**
         * Out-of-range indexes give an empty string instead of an exception.
         */
        String getImageFilename(int index) {
            return index >= 0 && index < mImageFilenames.size() ? mImageFilenames.get(index) : "";
        }
    }

    /**
     * Thumbnail names are 'onboarding-' plus the image's base name, a dash, the suffix and an
     * extension: png, gif and webp sources get png, others keep their lowercased extension.
     * Example: intro.PNG with suffix -76 gives onboarding-intro--76.png.
     */
    private String getThumbnailImageFilename(String imageFilename, OnboardingScreen screen, String suffix) {
        String thumbnailDir = getThumbnailFolder();

        String srcExt = FileUtils.getFilenameExt(imageFilename).toLowerCase();
        String outExt = (!srcExt.equals("png") && !srcExt.equals("gif") && !srcExt.equals("webp")) ? srcExt : "png";

        String name = "onboarding-" + FileUtils.filenameWithoutPathAndExt(imageFilename) + "-" + suffix + "." + outExt;
        return FileUtils.fileSep(thumbnailDir, name);
    }

    /**
     * Per-package temp folder for thumbnails, shared by the renderer and deleteThumbnailImage.
     */
    private String getThumbnailFolder() {
        return FileManager.getTempThumbnailsDir(getAppDefinition().getPackageName());
    }

    /**
     * Deletes every thumbnail whose name begins with the image's prefix, which covers all heights
     * at once.
     */
    private void deleteThumbnailImage(OnboardingScreen screen) {
        FileUtils.deleteFilesStartingWith(getThumbnailFolder(),
                "onboarding-" + FileUtils.filenameWithoutPathAndExt(screen.getImageFilename()));
    }

    /**
     * Empties the memory cache so the next paint reloads or regenerates each thumbnail.
     */
    private void clearThumbnailCache() {
        mThumbnailCache.clear();
    }
}

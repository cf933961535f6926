/*
 * Shows a library's reading plans in a Swing table inside a scroll pane, with one row per plan in
 * the same order as the plan list. The pane has two modes. In gallery mode a leading check box
 * column lets the user pick plans, collected in a separate list. In library mode the user can
 * copy, paste and delete plans and drag rows to reorder them, and each move is applied to the plan
 * list and the table rows together. In both modes a plan can be opened in a dialog or exported to
 * HTML and opened in a browser, and its image is drawn as a cached thumbnail.
 */
package org.renvaren.app.builder.common.reader.plans;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.components.Snackbar;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanParser;
import org.renvaren.app.lib.scripture.plans.Plans;

public class PlansTablePane extends BaseScrollPane implements TableModelListener {
    private final AppBuilderTable mTable;
    private final DefaultTableModel mModel;
    private DefaultTableCellRenderer mCenterRenderer;
    private PlanImageRenderer mPlanImageRenderer;
    private JPopupMenu mPopupMenu;
    private Plans mPlans;
    /**
     * Plans whose gallery check box is ticked; it survives updateTable, which uses it to restore
     * the ticks on the rebuilt rows.
     */
    private final Plans mPlansToAdd;
    /**
     * Fixed at construction; it decides the column count, whether the check box column exists, and
     * whether the copy, paste and delete actions are installed.
     */
    private final boolean mGallery;
    private PlanSelectionListener mPlanSelectionListener;
    /**
     * Run after a successful paste so the owner can react to the changed plan list.
     */
    private Runnable mPlansChangedListener;

    public PlansTablePane(AppLibrary library, Settings settings, boolean gallery) {
        setSettings(settings);
        setAppDefinition(library);
        // mGallery must be set before buildTableModel, because getColumnNames and getColumnCount
        // read it to lay out three or four columns.
        mGallery = gallery;
        mPlansToAdd = new Plans();
        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        initTable(mTable);
    }

    private void initTable(final JTable table) {
        mCenterRenderer = new DefaultTableCellRenderer();
        mCenterRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        mPlanImageRenderer = new PlanImageRenderer();
        table.setDragEnabled(true);
        table.setDropMode(DropMode.INSERT_ROWS);
        // The handler moves dragged rows through the model's reorder method, so a drag changes the
        // plan order as well as the rows.
        table.setTransferHandler(new PlansTablePane.PlansTableRowTransferHandler(table));
        table.setRowHeight(getTableRowHeight());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                onTableMousePressed(me);
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                onTableMouseClicked(me);
            }
        });

        final InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap actionMap = table.getActionMap();
        // Delete, copy and paste change the plan list, so they are bound only outside the gallery;
        // Enter and Space below are bound in both modes.
        if (!isGallery()) {
            actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteSelectedPlans();
                }
            });
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "copyPlan");
            actionMap.put("copyPlan", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    copySelectedPlan();
                }
            });
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "pastePlan");
            actionMap.put("pastePlan", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    pastePlan();
                }
            });
        }
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewSelectedPlan();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        actionMap.put("toggle", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSelectedRows();
            }
        });

        // The listener is added last, so the table setup above fires no selection callbacks.
        mModel.addTableModelListener(this);
    }

    private void onTableMouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            updatePopupMenu();

            // The menu can end up empty when no row is selected and there is nothing to paste, or
            // in the gallery; it is shown only if it has at least one visible item.
            boolean hasVisibleMenuItems = false;
            for (int i = 0; i < mPopupMenu.getComponentCount(); i++) {
                if (mPopupMenu.getComponent(i).isVisible()) {
                    hasVisibleMenuItems = true;
                    break;
                }
            }
            if (hasVisibleMenuItems) {
                mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private void onTableMousePressed(MouseEvent me) {
        JTable table = (JTable) me.getSource();
        Point p = me.getPoint();
        int row = table.rowAtPoint(p);
        // A double click with the left button on a real row opens the plan; clicks below the last
        // row give row -1 and are ignored.
        if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
            viewSelectedPlan();
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        int column = e.getColumn();
        TableModel model = mTable.getModel();
        if (model != null) {
            // Only single cell edits get here. Row inserts and deletes from updateTable report
            // column -1, and header changes report row -1, so rebuilding the table never changes
            // mPlansToAdd.
            if (column >= 0 && row >= 0) {
                Object data = model.getValueAt(row, column);
                if (column == 0) {
                    // check box column
                    if (row < getPlans().size()) {
                        Plan plan = getPlans().get(row);
                        boolean selected = (Boolean) data;
                        if (selected) {
                            // The contains check stops a plan from being added twice when a cell
                            // is set to true again.
                            if (!mPlansToAdd.contains(plan)) {
                                mPlansToAdd.add(plan);
                            }
                        }
                        else {
                            mPlansToAdd.remove(plan);
                        }
                    }
                    // The listener is told even when the row is outside the plan list.
                    if (mPlanSelectionListener != null) {
                        mPlanSelectionListener.onPlanSelectionChanged();
                    }
                }
            }
        }
    }

    public Plans getPlansToAdd() {
        return mPlansToAdd;
    }

    private void toggleSelectedRows() {
        int firstSelectedRow = mTable.getSelectedRow();
        // only the gallery table has a check box column
        if (firstSelectedRow >= 0 && isGallery()) {
            // Each setValueAt fires tableChanged, so mPlansToAdd is updated and the listener is
            // notified once per toggled row, then once more below.
            for (int row : mTable.getSelectedRows()) {
                boolean currentValue = (boolean) mTable.getModel().getValueAt(row, 0);
                mTable.getModel().setValueAt(!currentValue, row, 0);
            }
        }
        if (mPlanSelectionListener != null) {
            mPlanSelectionListener.onPlanSelectionChanged();
        }
    }

    /**
     * The menu is rebuilt on every right click, so its items always match the current selection,
     * the mode and the clipboard.
     */
    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        }
        else {
            mPopupMenu.removeAll();
        }
        final int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniViewItem = new JMenuItem(getString("Plans_View_Plan"));
            mPopupMenu.add(mniViewItem);
            mniViewItem.addActionListener(e -> viewSelectedPlan());
            Font font = mniViewItem.getFont();
            // The View item is bold to mark it as the default action, the same one that double
            // click and Enter trigger.
            mniViewItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

            if (!isGallery()) {
                JMenuItem mniCopy = new JMenuItem(getString("Plans_Copy_Plan"));
                mniCopy.setAccelerator(
                    KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                mPopupMenu.add(mniCopy);
                mniCopy.addActionListener(e -> copySelectedPlan());

                JMenuItem mniDelete = new JMenuItem(getString("Plans_Delete_Plan"));
                mPopupMenu.add(mniDelete);
                mniDelete.addActionListener(e -> deleteSelectedPlans());
            }

            mPopupMenu.addSeparator();
            JMenuItem mniViewInBrowser = new JMenuItem(getString("Button_View_In_Browser"));
            mPopupMenu.add(mniViewInBrowser);
            mniViewInBrowser.addActionListener(e -> viewPlanInBrowser());
        }

        if (!isGallery() && PlanClipboard.hasPlan()) {
            // The separator is added only when items come before Paste, so a menu with nothing but
            // Paste does not start with a separator.
            if (mPopupMenu.getComponentCount() > 0) {
                mPopupMenu.addSeparator();
            }
            JMenuItem mniPaste = new JMenuItem(getString("Plans_Paste_Plan"));
            mniPaste.setAccelerator(
                KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            mPopupMenu.add(mniPaste);
            mniPaste.addActionListener(e -> pastePlan());
        }
    }

    private String[] getColumnNames() {
        // Columns are check box (gallery only), image, title and day count; index i moves past the
        // optional first column, so the last three keep their order in both modes.
        String[] columnNames = new String[getColumnCount()];
        int i = 0;
        if (isGallery()) {
            columnNames[i++] = getString("Select");
        }
        columnNames[i++] = getString("Image");
        columnNames[i++] = getString("Plans_Plan_Title");
        columnNames[i] = getString("Plans_Number_Of_Days");
        return columnNames;
    }

    private int getColumnCount() {
        return isGallery() ? 4 : 3;
    }

    private Plans getPlans() {
        // Falls back to the library's plans when no list was set, so every row index, deletion and
        // reorder applies to whichever list this returns.
        return (mPlans != null) ? mPlans : getLibrary().getPlans();
    }

    public void setPlans(Plans plans) {
        mPlans = plans;
    }

    /**
     * All rows are cleared and rebuilt from getPlans(). This keeps row indices equal to plan
     * indices. Check boxes are ticked for plans already chosen to add.
     */
    public void updateTable() {
        // Clearing the rows first means every row comes from the current plan list, so a row index
        // always equals its plan index afterward.
        mModel.setNumRows(0);
        // setColumnIdentifiers fires a structure change; in a JTable that builds its columns from
        // the model this replaces the columns, so renderers and widths are applied again on each
        // rebuild.
        updateTableColumns();
        for (Plan plan : getPlans()) {
            Object[] obj = new Object[getColumnCount()];
            int i = 0;
            if (isGallery()) {
                obj[i++] = mPlansToAdd.contains(plan);
            }
            obj[i++] = plan.getImage();
            obj[i++] = getPlanTitle(plan);
            obj[i] = plan.getDayCount();
            mModel.addRow(obj);
        }
        // Row heights are recomputed after all rows are in place, because the fixed height set in
        // initTable may not fit every row's content.
        TableUtils.updateRowHeights(mTable);
    }

    private String getPlanTitle(Plan plan) {
        String lang = getSettings().getInterfaceLanguage();
        // Picks the title in the interface language, falling back to a default or the first
        // available title.
        return plan.getTitle().getStringForLanguageOrDefaultOrFirst(lang);
    }

    private void viewSelectedPlan() {
        Plan plan = getSelectedPlan();
        if (plan == null) {
            return;
        }
        // Plans are loaded on demand, so the days are parsed from the plan file before the dialog
        // shows them.
        loadPlanIfNotAlready(plan);
        PlanDialog dlg = new PlanDialog(getRootWindow(), getLibrary(), getSettings(), plan, isGallery());
        dlg.setVisible(true);
        // isSuccessful is read once setVisible returns; the table is rebuilt only then, so a
        // cancelled dialog leaves the rows as they are.
        if (dlg.isSuccessful()) {
            updateTable();
        }
    }

    private void deleteSelectedPlans() {
        Plans plans = getSelectedPlans();
        if (!plans.isEmpty()) {
            // Selected titles are quoted and joined with commas for the confirmation text; two
            // plans titled Lent and Advent give 'Lent', 'Advent'.
            StringBuilder sb = new StringBuilder();
            for (Plan plan : plans) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                String planTitle = getPlanTitle(plan);
                sb.append("'").append(planTitle).append("'");
            }
            String planNames = sb.toString();

            String msg = StringUtils.format(getString("Plans_Delete_Plan_Confirm"), planNames);
            int result = showYesNoDialog(msg);
            if (result == JOptionPane.YES_OPTION) {
                for (Plan plan : plans) {
                    // Plans are removed by object, not by row, so deleting earlier plans does not
                    // shift which plans the later removals hit.
                    getPlans().remove(plan);
                }
                // The library is marked modified before the rebuild so the removal is saved with
                // it.
                getLibrary().setModified(true);
                updateTable();
            }
        }
    }

    private void copySelectedPlan() {
        Plan plan = getSelectedPlan();
        if (plan != null) {
            // The plan is fully loaded first, so the clipboard gets its parsed days and not only
            // the summary shown in the table.
            loadPlanIfNotAlready(plan);
            PlanClipboard.copy(getLibrary(), plan);

            Snackbar.show(this, getString("Plans_Copied_Plan"));
        }
    }

    private void pastePlan() {
        // The table is rebuilt and the listener run only when paste reports that it added
        // something.
        if (PlanClipboard.paste(getLibrary())) {
            updateTable();

            if (mPlansChangedListener != null) {
                mPlansChangedListener.run();
            }
        }
    }

    private Plan getSelectedPlan() {
        Plan plan = null;
        Plans plans = getSelectedPlans();
        if (!plans.isEmpty()) {
            // With several rows selected, this is the plan of the lowest selected row, since
            // getSelectedRows lists rows in ascending order.
            plan = plans.get(0);
        }
        return plan;
    }

    private void viewPlanInBrowser() {
        Plan plan = getSelectedPlan();
        if (plan != null) {
            String filename = exportPlanAsHtml(plan);
            FileUtils.viewHtmlFile(filename);
        }
    }

    private String getPlansDataFolder() {
        // Plan files and their images for a library live in a plans folder inside the library's
        // data directory.
        return FileUtils.fileSep(getAppDefinition().getDataDir(), "plans");
    }

    private void loadPlanIfNotAlready(Plan plan) {
        if (!plan.isLoaded()) {
            PlanParser parser = new PlanParser(getLibrary());
            String fullPlanFilename = FileUtils.fileSep(getPlansDataFolder(), plan.getPlanFilename());
            List<String> lines = FileUtils.readFileToStringList(fullPlanFilename);
            // If the file cannot be read, nothing is parsed and the plan stays unloaded, so the
            // next call tries again.
            if (lines != null) {
                parser.loadPlanFromStringList(plan, lines);
            }
        }
    }

    private Plans getSelectedPlans() {
        Plans plans = new Plans();
        int[] selectedRows = mTable.getSelectedRows();
        for (int row : selectedRows) {
            // View rows are used as list indices directly, which depends on the table having no
            // sorting or filtering.
            Plan plan = getPlans().get(row);
            plans.add(plan);
        }
        return plans;
    }

    private DefaultTableModel buildTableModel() {
        return new PlansTablePane.ReorderableTableModel(getColumnNames(), 0);
    }

    private void updateTableColumns() {
        String[] columnNames = getColumnNames();
        mModel.setColumnIdentifiers(columnNames);

        TableColumnModel colModel = mTable.getColumnModel();
        int i = 0;
        if (isGallery()) {
            // Widths are in dialog units and turned into pixels, so the columns scale with the
            // font; the check box column is held between 30 and 40 units.
            colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));// checkbox
            colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
            colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
            colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
            i++;
        }
        colModel.getColumn(i).setCellRenderer(mPlanImageRenderer);
        colModel.getColumn(i).setPreferredWidth(dialogUnitXToPixels(50));// image
        i++;
        colModel.getColumn(i).setPreferredWidth(dialogUnitXToPixels(200));// plan title
        i++;
        colModel.getColumn(i).setCellRenderer(mCenterRenderer);
        colModel.getColumn(i).setPreferredWidth(dialogUnitXToPixels(50));// num of days
    }

    public boolean isGallery() {
        return mGallery;
    }

    public void setPlanSelectionListener(PlanSelectionListener listener) {
        mPlanSelectionListener = listener;
    }

    public void setPlansChangedListener(Runnable listener) {
        mPlansChangedListener = listener;
    }

    public interface PlanSelectionListener {
        void onPlanSelectionChanged();
    }

    /**
     * Keeps the table rows and the plan list in step: every reorder moves the same index in both,
     * so row n always shows plan n.
     */
    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
        ReorderableTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        @Override
        public void reorder(int from, int to) {
            Plans plans = getPlans();
            Plan plan = plans.get(from);
            plans.remove(from);
            // to is an insert position counted before the removal. In plans A, B, C, D, moving 0
            // to 3 removes A to give B, C, D, lowers to to 2, and inserts A to give B, C, A, D,
            // just above D where it was dropped.
            if (from < to) {
                to--;
            }
            plans.add(to, plan);
            // remove from the from row and put into the to row
            Vector dataVector = getDataVector();
            // The row's data is moved the same way as the plan, so no rebuild is needed;
            // fireTableDataChanged then repaints every row.
            Object o1 = dataVector.remove(from);
            dataVector.add(to, o1);
            fireTableDataChanged();
            getLibrary().setModified(true);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the gallery's check box column is editable; all other cells are read-only.
            return isEnabledColumn(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            if (isEnabledColumn(column)) {
                // Reporting Boolean for that column makes the table use its check box renderer and
                // editor there; other columns are treated as text.
                return Boolean.class;
            }
            else {
                return String.class;
            }
        }

        private boolean isEnabledColumn(int column) {
            return (isGallery() && column == 0);
        }
    }

    private AppLibrary getLibrary() {
        return (AppLibrary) getAppDefinition();
    }

    public String exportPlanAsHtml(Plan plan) {
        // Export needs the plan's days, so the plan is loaded first.
        loadPlanIfNotAlready(plan);

        // Output goes to plans under the library's package folder in the HTML output directory,
        // with images and fonts subfolders that the pages name as relative paths.
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
            getLibrary().getPackageName(), "plans");
        FileUtils.makeDirectories(destDir);
        String imgDir = FileUtils.fileSep(destDir, "images");
        FileUtils.makeDirectories(imgDir);
        // The plan image is copied only if the source file exists; a missing image does not stop
        // the export.
        if (plan.hasImage()) {
            String imgFilename = FileUtils.fileSep(getPlansDataFolder(), plan.getImage().getFilename());
            if (FileUtils.fileExists(imgFilename)) {
                String destFilename = FileUtils.filenameWithoutPath(imgFilename);
                String destFilenameWithPath = FileUtils.fileSep(imgDir, destFilename);
                FileUtils.copy(imgFilename, destFilenameWithPath);
            }
        }
        String htmlImagesDir = FileUtils.fileSep(getSettings().getImagesDir(), "html");
        // These two check box icons are copied into every export's images folder.
        FileUtils.copy(FileUtils.fileSep(htmlImagesDir, "ic_checkbox_24_black.png"),
            FileUtils.fileSep(imgDir, "ic_checkbox_24_black.png"));
        FileUtils.copy(FileUtils.fileSep(htmlImagesDir, "ic_checkbox_outline_24_black.png"),
            FileUtils.fileSep(imgDir, "ic_checkbox_outline_24_black.png"));

        String fontsDir = FileUtils.fileSep(destDir, "fonts");
        FileUtils.makeDirectories(fontsDir);
        // Every font in the app configuration is copied so the pages can use the same fonts
        // through the relative fonts folder.
        for (org.renvaren.app.lib.common.config.font.Font font : getLibrary().getAppConfig().getFonts()) {
            String srcFilename = FileManager.getFullFontFilename(font, getLibrary().getDataDir());
            String destFilename = FileUtils.fileSep(fontsDir, FileUtils.filenameWithoutPath(srcFilename));
            FileUtils.copy(srcFilename, destFilename);
        }

        PlanDisplayWriter writer = new PlanDisplayWriter(getLibrary());
        writer.setExportType(ExportType.HTML);
        writer.setFontDir("fonts");
        writer.setImagesDir("images");
        String html = writer.getHtmlForPlanDetails(plan);
        // Files are named plan-<id>.html for the details page and plan-<id>-<day>.html for each
        // day page, so a plan with id lent and days 1 to 40 gives 41 files.
        String filename = "plan-" + plan.getId() + ".html";
        String htmlFilename = FileUtils.fileSep(destDir, filename);
        FileUtils.writeToFile(html, htmlFilename);
        for (PlanDay planDay : plan.getDays()) {
            html = writer.getHtmlForPlanDayPage(plan, planDay.getDay());
            filename = "plan-" + plan.getId() + "-" + planDay.getDay() + ".html";
            htmlFilename = FileUtils.fileSep(destDir, filename);
            FileUtils.writeToFile(html, htmlFilename);
        }
        // The path returned is the first day's page, such as plan-lent-1.html; for a plan with no
        // days it remains the details page written above.
        if (plan.getDayCount() > 0) {
            filename = "plan-" + plan.getId() + "-" + plan.getDays().get(0).getDay() + ".html";
            htmlFilename = FileUtils.fileSep(destDir, filename);
        }
        return htmlFilename;
    }

    protected static class PlansTableRowTransferHandler extends TransferHandler {
        /**
         * The drag carries only the row index as an Integer, in a JVM-local flavor, so rows can be
         * dragged within the running application but not to other programs.
         */
        private final DataFlavor localObjectFlavor = new ActivationDataFlavor(Integer.class,
            "application/x-java-jvm-local-objectref", "Integer Row Index");
        private final JTable mTable;

        PlansTableRowTransferHandler(JTable table) {
            mTable = table;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            assert (c == mTable);
            // Only the first selected row is carried; reorderRows reads the whole selection from
            // the table when the drop arrives.
            return new DataHandler(mTable.getSelectedRow(), localObjectFlavor.getMimeType());
        }

        protected DataFlavor getLocalObjectFlavor() {
            return localObjectFlavor;
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport info) {
            // A drop is accepted if it lands on this table with the row flavor, or carries a file
            // list in any flavor; the cursor shows which case applies.
            boolean b = info.getComponent() == mTable && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);

            Transferable transferable = info.getTransferable();

            // dropped file lists are accepted as well
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            for (DataFlavor flavor : flavors) {
                if (flavor.isFlavorJavaFileListType()) {
                    b = true;
                }
            }

            mTable.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
            return b;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport info) {
            boolean result = false;
            Transferable transferable = info.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            for (DataFlavor flavor : flavors) {
                if (flavor.isFlavorJavaFileListType()) {
                    // File lists go to importFiles and every other flavor to reorderRows; the
                    // result of the last flavor handled is returned.
                    result = importFiles(transferable, flavor);
                }
                else {
                    result = reorderRows(info);
                }
            }
            return result;
        }

        private boolean importFiles(Transferable transferable, DataFlavor flavor) {
            return false;
        }

        private boolean reorderRows(TransferHandler.TransferSupport info) {
            boolean result = false;

            JTable target = (JTable) info.getComponent();
            JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
            int index = dl.getRow();
            int max = mTable.getModel().getRowCount();
            // A drop outside the rows, either negative or past the end, is treated as a drop after
            // the last row.
            if (index < 0 || index > max) {
                index = max;
            }
            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            try {
                int rowFrom = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
                // Dropping onto the row the drag started from is a no-op and returns false.
                if (rowFrom != -1 && rowFrom != index) {
                    int[] selectedRows = mTable.getSelectedRows();
                    int dropTo = index;
                    int offset = 0;
                    for (int selectedRow : selectedRows) {
                        // Selected rows are processed in ascending order. For A to E with rows 1
                        // and 2 dropped at 4: B moves from 1, giving A, C, D, B, E, and offset
                        // becomes 1; C has shifted to 2 - 1 = 1 and moves, giving A, D, B, C, E.
                        // Rows at or below the drop point never shift, so they keep their index.
                        int from = selectedRow < index ? selectedRow - offset : selectedRow;
                        ((Reorderable) mTable.getModel()).reorder(from, dropTo);
                        if (dropTo > from) {
                            offset++;
                        }
                        else {
                            // Moving a row upward pushes the insert point down by one, so the next
                            // moved row lands after it. For rows 3 and 4 dropped at 1, D goes to
                            // 1, then E goes to 2.
                            dropTo++;
                        }
                    }

                    // select the moved rows
                    target.getSelectionModel().addSelectionInterval(index - offset, index - offset + selectedRows.length - 1);

                    result = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void exportDone(JComponent c, Transferable t, int act) {
            // Row heights are recomputed after a drag, since rows may have moved to positions with
            // different heights.
            TableUtils.updateRowHeights(mTable);
            mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private int getTableRowHeight() {
        // Used both as the table row height and, less a 10 pixel margin, as the thumbnail height,
        // so the two stay in step.
        return 90;
    }

    private class PlanImageRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            // Color cells when not selected
            if (isSelected) {
                setBackground(table.getSelectionBackground());
            }
            else {
                setBackground(TableUtils.getNonSelectedBackgroundColor(table, row));
            }
            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else {
                setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }
            // Image cells have no text; they show only a centred icon built from the plan image.
            setHorizontalAlignment(CENTER);
            Image image = (Image) value;
            String imageFilename = (image != null) ? image.getFilename() : null;
            if (StringUtils.isNotBlank(imageFilename)) {
                TableColumn tblColumn = table.getColumnModel().getColumn(column);
                int columnWidth = tblColumn.getWidth();
                try {
                    String fullFilename = getFullImageFilename(imageFilename);
                    if (FileUtils.fileExists(fullFilename)) {
                        // Dimensions missing from the image are read from the file once and stored
                        // on the image, so later renders skip that read.
                        if (!image.hasDimensions()) {
                            Dimension dim = ImageUtils.getImageDimension(fullFilename);
                            if (dim != null) {
                                image.setWidth(dim.width);
                                image.setHeight(dim.height);
                            }
                        }
                        // The thumbnail fits the row height less a margin; a missing size ratio
                        // defaults to 0.5. With height 90 and ratio 1.5 the thumbnail is 80 by
                        // 120; in a 100 pixel column the width is capped at 90 and the height
                        // becomes 60.
                        int thumbnailHeight = getTableRowHeight() - 10;
                        float whRatio = image.hasDimensions() ? image.getWidthHeightRatio() : 0.5f;
                        int thumbnailWidth = (int) (thumbnailHeight * whRatio);
                        if (thumbnailWidth > columnWidth - 10) {
                            thumbnailWidth = columnWidth - 10;
                            thumbnailHeight = (int) (thumbnailWidth / whRatio);
                        }
                        // The height goes into the thumbnail name, so each size is cached as its
                        // own file: cover.jpg at height 60 becomes cover-60.jpg.
                        String thumbFilename = getThumbnailImageFilename(imageFilename,
                            Integer.toString(thumbnailHeight));
                        String fullThumbnailFilename = null;
                        List<String> thumbnailReadFolders = getThumbnailReadFolders();
                        for (String folder : thumbnailReadFolders) {
                            String tnFilename = FileUtils.fileSep(folder, thumbFilename);
                            if (FileUtils.fileExists(tnFilename)) {
                                fullThumbnailFilename = tnFilename;
                                break;
                            }
                        }
                        // A thumbnail that is missing or not current for its source is regenerated
                        // in the write folder, and the new path is used below.
                        if (!FileUtils.isThumbnailUpToDate(fullFilename, fullThumbnailFilename, true)) {
                            fullThumbnailFilename = FileUtils.fileSep(getThumbnailWriteFolder(), thumbFilename);
                            generateThumbnail(imageFilename, fullThumbnailFilename, thumbnailHeight);
                        }
                        if (FileUtils.fileExists(fullThumbnailFilename)) {
                            BufferedImage pic = ImageIO.read(new File(fullThumbnailFilename));
                            ImageIcon icon = new ImageIcon(pic);
                            setIcon(icon);
                        }
                        // Returns here after a file exists, so the setIcon(null) below runs only
                        // when the source image is missing.
                        return this;
                    }
                    setIcon(null);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                setIcon(null);
            }
            return this;
        }

        private String getThumbnailImageFilename(String imageFilename, String suffix) {
            String ext = FileUtils.getFilenameExt(imageFilename);
            return FileUtils.filenameWithoutPathAndExt(imageFilename) + "-" + suffix + "." + ext;
        }

        /**
         * The width comes from the source image's proportions at the fixed height, so the
         * thumbnail keeps its aspect ratio; an unreadable source means no file is written.
         */
        private void generateThumbnail(String imageFilename, String thumbFilename, int height) {
            String srcFilename = getFullImageFilename(imageFilename);
            if (!(new File(srcFilename).canRead())) {
                return;
            }
            int width = ImageUtils.getScaledWidthFromFixedHeight(srcFilename, height);
            ImageUtils.resizeImageFile(srcFilename, thumbFilename, width, height);
        }

        private String getFullImageFilename(String imageFilename) {
            // Gallery images come from the reader settings' plans directory, while library images
            // come from the library's own plans data folder.
            String imagesDir = isGallery() ? ((CommonReaderSettings) getSettings()).getPlansDir()
                : getPlansDataFolder();
            return FileUtils.fileSep(imagesDir, imageFilename);
        }

        private List<String> getThumbnailReadFolders() {
            // Thumbnails are looked up only in the write folder, so what is generated there is
            // found on the next render.
            List<String> folders = new ArrayList<>();
            folders.add(getThumbnailWriteFolder());
            return folders;
        }

        private String getThumbnailWriteFolder() {
            // Thumbnails are kept in a temporary folder tied to the library's package name.
            return FileManager.getTempThumbnailsDir(getAppDefinition().getPackageName());
        }
    }

    private static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {
        TableCheckBoxCellRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setBorder(null);
            }
            else {
                setBackground(table.getBackground());
                setBorder(null);
            }
            // The component returned is the table's default renderer for the column class, Boolean
            // for the check box column, so the cell is drawn as a check box.
            return table.getDefaultRenderer(table.getColumnClass(column)).getTableCellRendererComponent(table,
                value, isSelected, hasFocus, row, column);
        }
    }
}

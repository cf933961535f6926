/*
 * Shows a read-only, five-column history of FieldWorks edits for one lexicon, loaded off the event
 * thread. Each call to update cancels any loader still running, clears the table, shows a loading
 * message, then starts a SwingWorker that calls getFieldWorksEditHistory in the background. When
 * the worker finishes and was not cancelled, showRows puts the rows into EditsTableModel and sets
 * the label to a count, a "none" message or the failure's cause message. The model formats the
 * three time columns through the shared TIME_FORMAT and leaves the other two as plain text.
 */
package org.renvaren.app.builder.dictionary.panel;

import java.awt.BorderLayout;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

import org.renvaren.app.builder.dictionary.editor.FieldWorksEditHistory;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Read-only table that shows the history of FieldWorks edits made
 * from the lexicon editor.
 */
public class FieldWorksEditsPanel extends JPanel {
    /** Formats edit times for the current locale and time zone. */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                    .withZone(ZoneId.systemDefault());

    /** Information about the current load result. */
    private final JLabel mLblInfo;

    /** Table data. */
    private final EditsTableModel mModel;

    /** Background loader for the selected lexicon. */
    private SwingWorker<List<FieldWorksEditHistory.Row>, Void> mLoader;

    /**
     * Creates the edits panel.
     */
    public FieldWorksEditsPanel() {
        super(new BorderLayout());

        mLblInfo = new JLabel();
        mLblInfo.setBorder(new EmptyBorder(12, 6, 10, 6));
        add(mLblInfo, BorderLayout.NORTH);

        mModel = new EditsTableModel();
        JTable table = new JTable(mModel);
        table.setFillsViewportHeight(true);
        // Indexes 0 to 4 match the five columns reported by EditsTableModel.getColumnCount, so
        // both must change together.
        table.getColumnModel().getColumn(0).setPreferredWidth(160);
        table.getColumnModel().getColumn(1).setPreferredWidth(160);
        table.getColumnModel().getColumn(2).setPreferredWidth(480);
        table.getColumnModel().getColumn(3).setPreferredWidth(160);
        table.getColumnModel().getColumn(4).setPreferredWidth(160);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Loads edit records for the supplied lexicon.
     *
     * @param lexicon Selected lexicon.
     */
    public void update(Lexicon lexicon) {
        if (mLoader != null) {
            // A cancelled worker's done() sees isCancelled() and skips showRows, so a slower load
            // for an earlier lexicon cannot overwrite the rows of the newer one.
            mLoader.cancel(true);
        }
        mModel.setRows(new ArrayList<>());
        mLblInfo.setText(getString("FieldWorks_Edits_Loading"));
        // The manager is built on the calling thread and captured by the worker, so only
        // getFieldWorksEditHistory runs in the background.
        LexiconEditManager manager = new LexiconEditManager(lexicon);
        mLoader = new SwingWorker<List<FieldWorksEditHistory.Row>, Void>() {
            @Override
            protected List<FieldWorksEditHistory.Row> doInBackground() throws Exception {
                return manager.getFieldWorksEditHistory();
            }

            @Override
            protected void done() {
                // SwingWorker runs done() on the event dispatch thread, so updating the model and
                // label from showRows needs no extra hand-off.
                if (!isCancelled()) {
                    showRows(this);
                }
            }
        };
        mLoader.execute();
    }

    /**
     * Shows records from a completed loader.
     */
    private void showRows(SwingWorker<List<FieldWorksEditHistory.Row>, Void> loader) {
        try {
            // get() returns at once here because done() only runs after the work has finished; any
            // exception thrown by doInBackground arrives wrapped in ExecutionException.
            List<FieldWorksEditHistory.Row> rows = loader.get();
            mModel.setRows(rows);
            mLblInfo.setText(rows.isEmpty() ? getString("FieldWorks_Edits_None") :
                    String.format(getString("FieldWorks_Edits_Info"),
                            LexiconEditManager.formatCount(rows.size())));
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the label keeps its loading text.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            mLblInfo.setText(String.format(getString("FieldWorks_Edits_Read_Error"),
                    e.getCause().getMessage()));
        }
    }

    /**
     * Table model for FieldWorks edit rows.
     */
    private static final class EditsTableModel extends AbstractTableModel {
        private List<FieldWorksEditHistory.Row> mRows = new ArrayList<>();

        void setRows(List<FieldWorksEditHistory.Row> rows) {
            // The list is stored as given, not copied, and fireTableDataChanged makes the JTable
            // re-read the row count and every cell.
            mRows = rows;
            fireTableDataChanged();
        }

        public int getRowCount() {
            return mRows.size();
        }

        public int getColumnCount() {
            // Must equal the length of the keys array in getColumnName, since a column index is
            // used directly as an array index there.
            return 5;
        }

        public String getColumnName(int column) {
            String[] keys = {
                    "FieldWorks_Edits_Column_Time",
                    "FieldWorks_Edits_Column_Entry",
                    "FieldWorks_Edits_Column_Change",
                    "FieldWorks_Edits_Column_Sent",
                    "FieldWorks_Edits_Column_Exported",
            };
            return getString(keys[column]);
        }

        public Object getValueAt(int row, int column) {
            FieldWorksEditHistory.Row rowData = mRows.get(row);
            String value;
            // Columns 0, 3 and 4 are times; the sent and exported times may be null and then show
            // as an empty cell, while columns 1 and 2 fall through to the entry and change text.
            if (column == 0) {
                value = TIME_FORMAT.format(rowData.getTime());
            } else if (column == 3) {
                value = (rowData.getSent() != null) ?
                        TIME_FORMAT.format(rowData.getSent()) : "";
            } else if (column == 4) {
                value = (rowData.getExported() != null) ?
                        TIME_FORMAT.format(rowData.getExported()) : "";
            } else {
                value = (column == 1) ? rowData.getEntry() : rowData.getChange();
            }
            return value;
        }
    }

    /**
     * Gets the localized string for the supplied identifier.
     *
     * @param id String identifier.
     * @return Localized string.
     */
    private static String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}

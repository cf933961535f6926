/*
 * Shows the current app definition's audio sources in a read-only four-column table and lets the
 * user add, edit, delete, or set a default source through a dialog, a right-click menu, a
 * double-click, and the Enter and delete keys. Each action changes the AudioSources collection or
 * the source itself, marks the app definition modified, and then calls updateTable, which rebuilds
 * every row from the collection. Row indexes map straight to collection indexes, so a selection is
 * saved as a number before a rebuild and restored afterwards. An optional AppNeedsLoadingListener
 * is called before the delete in-use check and before ids are remapped after a type change.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.dialog.AudioSourceDialog;
import org.renvaren.app.builder.common.settings.ObjectBuilder;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSources;

/**
 * Table pane listing the app's audio sources in AudioSources order. Row indexes are used directly
 * as indexes into that collection.
 */
public class AudioSourceTablePane extends BaseScrollPane {

    /**
     * The model is created first and shared with the table; its rows are always rebuilt from the
     * collection rather than edited one by one.
     */
    private final AppBuilderTable                  mTable;
    private final DefaultTableModel                mModel;
    /**
     * Created on the first right-click and reused after that; its items are cleared and rebuilt
     * each time it is shown.
     */
    private JPopupMenu                             mPopupMenu;
    /**
     * May stay null; every use checks for null before calling it.
     */
    private AppNeedsLoadingListener                mListener;
    /**
     * When true, only double-click editing is turned off; Enter and the Edit menu item still open
     * the editor.
     */
    private boolean                                mChooserDialog = false;

    public AudioSourceTablePane(Settings settings) {
        super(settings);

        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);

        setViewportView(mTable);

        // initialize table column widths, editors, and listeners
        initTable();
    }

    public DefaultTableModel buildTableModel() {
        // The first column is untitled; updateTable puts "*" there for the default source.
        String[] columnNames = { getString(""), getString("Name"),
                getString("Type"), getString("Description") };
        // Starts with zero rows, and the subclass blocks in-cell editing, so every change goes
        // through AudioSourceDialog and then updateTable.
        DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // no cells are editable
                return false;
            }
        };

        return model;
    }

    private void initTable() {
        //  ------+------------+------------+-----------------
        //  *     | Name       | Type       | Description
        //  ------+------------+------------+-----------------
        mTable.getColumnModel().getColumn(0).setMinWidth(dialogUnitXToPixels(10));
        // Setting the maximum equal to the minimum pins the marker column at 10 dialog units; the
        // other three columns get only preferred widths, so they absorb any resizing.
        mTable.getColumnModel().getColumn(0).setMaxWidth(dialogUnitXToPixels(10));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(45));
        mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(250));

        // A double-click is handled on press and uses the row under the pointer, while a
        // right-click is handled on click and uses the table's selected row.
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                // rowAtPoint returns -1 below the last row, which the guard below rejects.
                int row = table.rowAtPoint(p);
                // Double-click editing is turned off when this pane is used inside a chooser
                // dialog, where a double-click is presumably meant for choosing.
                if (row >= 0 && me.getClickCount() == 2
                        && me.getButton() == MouseEvent.BUTTON1
                        && !isChooserDialog()) {
                    // The row index doubles as the collection index, since updateTable adds rows
                    // in the collection's iteration order.
                    AudioSource as = getAudioSources().get(row);
                    editAudioSource(as);
                }
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                if (SwingUtilities.isRightMouseButton(me)) {
                    // The menu is rebuilt from the current selection each time, so with no
                    // selected row an empty menu is shown.
                    updatePopupMenu(table);
                    showPopupMenu(mPopupMenu, me);
                }
            } // mouseClicked
        });

        // This map makes the keys work while focus is anywhere inside the table, and binding Enter
        // here replaces JTable's usual move-to-next-row action.
        InputMap inputMap = mTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedAudioSource();
            }
        });
        // The value returned by addDeleteKeyStrokes serves as the action-map key, which links the
        // keystrokes it placed in inputMap to deletion.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedAudioSource();
            }
        });
    }

    /**
     * Clears all rows and refills them from the collection, so any selection is lost and callers
     * that want it back must call selectRow afterwards.
     */
    public void updateTable() {
        DefaultTableModel model = mModel;
        // If there is no app definition, the table is left empty.
        model.setNumRows(0);

        // Null when there is no app definition; the table then stays empty and row heights are
        // left alone.
        AudioSources sources = getAudioSources();
        if (sources != null) {
            for (AudioSource as : getAudioSources()) {
                // Only the default source gets the marker, which appears in the narrow first
                // column.
                String def = (as.isDefault() ? "*" : "");
                String name = as.getName();
                String type = getTypeDisplayName(as);
                String description = getDescription(as);

                model.addRow(new Object[] { def, name, type, description });
            }

            // now make all the rows the "correct" height
            TableUtils.updateRowHeights(mTable);
        }
    }

    private void updatePopupMenu(JTable table) {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        }
        else {
            mPopupMenu.removeAll();
        }

        // Returns -1 with no selection, and then no items are added.
        int row = table.getSelectedRow();

        // only enable if a audio source is selected
        if (row >= 0) {
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            // The bold item is the one that matches the Enter key and double-click.
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener((ActionEvent e) -> {
                editSelectedAudioSource();
            });

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener((ActionEvent e) -> {
                deleteSelectedAudioSource();
            });

            mPopupMenu.addSeparator();

            JMenuItem mniSetAsDefaultItem = new JMenuItem(getString("File_Source_Set_As_Default"));
            mPopupMenu.add(mniSetAsDefaultItem);
            mniSetAsDefaultItem.addActionListener((ActionEvent e) -> {
                setSelectedAudioSourceAsDefault();
            });
        }
    }

    /**
     * Passes null where editAudioSource passes the existing source; the table is rebuilt and the
     * app marked modified only when the dialog reports success.
     */
    public void addAudioSource() {
        ObjectBuilder objBuilder = getSettings().getObjectBuilder();
        AudioSourceDialog dlg = objBuilder.buildFileSourceDialog(
                getRootWindow(), getAppDefinition(), null, getSettings());
        dlg.setVisible(true);

        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified(true);
        }
    }

    /**
     * The selected row is read before the dialog opens and restored after updateTable, because the
     * rebuild clears the selection; for example, editing the source in row 2 leaves row 2 selected
     * again.
     */
    private void editAudioSource(AudioSource audioSource) {
        int selectedRow = mTable.getSelectedRow();
        // A copy is taken before the dialog edits the source in place, so the edit can be compared
        // against the previous state.
        AudioSource saved = new AudioSource(audioSource);
        ObjectBuilder objBuilder = getSettings().getObjectBuilder();
        AudioSourceDialog dlg = objBuilder.buildFileSourceDialog(
                getRootWindow(), getAppDefinition(), audioSource, getSettings());
        dlg.setVisible(true);

        if (dlg.isSuccessful()) {
            updateTable();

            selectRow(selectedRow);

            // An edit that leaves the source equal to its copy does not mark the app modified.
            if (!audioSource.equals(saved)) {
                // A type change also gives the source a new id. Every reference to the old id is
                // then moved to the new one, so clips stay linked to this source.
                if (audioSource.getType() != saved.getType()) {
                    // The new id is set before the listener runs, and the remap uses the copy's
                    // old id; for example, if the source's id was A and the type change gives it
                    // B, every reference to A becomes B.
                    audioSource.setId(getAudioSources().getIdForType(audioSource.getType()));
                    if (getListener() != null) {
                        getListener().onAppNeedsLoading(getAppDefinition());
                    }
                    getAppDefinition().updateAudioSourceId(
                            saved.getId(), audioSource.getId());
                }

                getAppDefinition().setModified(true);
            }
        }
    }

    /**
     * Does nothing when no row is selected.
     */
    private void editSelectedAudioSource() {
        AudioSource as = getSelectedAudioSource();
        if (as != null) {
            editAudioSource(as);
        }
    }

    private void deleteSelectedAudioSource() {
        AudioSource as = getSelectedAudioSource();
        if (as != null) {
            // The app is loaded first so that the in-use check below sees complete data.
            if (getListener() != null) {
                getListener().onAppNeedsLoading(getAppDefinition());
            }

            // make sure it is not in use anywhere before doing anything else!
            if (getAppDefinition().isAudioSourceUsed(as.getId())) {
                String message = String.format(getString("File_Source_In_Use_Cannot_Delete"), as.getName());
                JOptionPane.showMessageDialog(this, message,
                        getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            }
            else {
                // ask for confirmation before deleting it...
                String message = String.format(getString("File_Source_Confirm_Delete"), as.getName());
                // Only YES removes the source; NO or closing the dialog leaves everything
                // unchanged.
                int result = showYesNoDialog(message);

                switch (result) {
                    case JOptionPane.YES_OPTION :
                        // Removal happens before the rebuild so the new rows leave it out; no row
                        // is reselected after a delete.
                        getAudioSources().remove(as);
                        getAppDefinition().setModified(true);
                        updateTable();
                        break;
                    default :
                        // nothing to do here
                        break;
                }
            }
        }
    }

    /**
     * changeDefault moves the default marker to the chosen source, and the rebuild then shows the
     * asterisk on that source's row.
     */
    private void setSelectedAudioSourceAsDefault() {
        AudioSource as = getSelectedAudioSource();
        if (as != null) {
            int selectedRow = mTable.getSelectedRow();

            // Selection is kept by row index. This works because updateTable keeps the collection
            // order.
            getAudioSources().changeDefault(as);
            getAppDefinition().setModified(true);
            getAppDefinition().setModified(true);

            updateTable();

            // now reselect the row that was selected at first!
            selectRow(selectedRow);
        }
    }

    /**
     * Returns null when no app definition is loaded; updateTable is the caller that checks for
     * this.
     */
    private AudioSources getAudioSources() {
        return getAppDefinition() != null ?
                getAppDefinition().getAppConfig().getAudioSources() : null;
    }

    /**
     * Builds the localized text for the type and, for three types, appends that type's detail
     * after a space: the HTTP address for DOWNLOAD, the DAM id for FCBH, and the folder name for
     * FOLDER. Any other type, ASSETS aside, gets the None text.
     */
    public static String getDescription(AudioSource as) {
        String result;

        switch (as.getType()) {
            case ASSETS:
                result = getString("File_Source_Description_Assets");
                break;
            case DOWNLOAD:
                result = getString("File_Source_Description_Download") + " " +
                        as.getHttpAddress();
                break;
            case FCBH:
                result = getString("File_Source_Description_FCBH") + " " +
                        as.getDamId();
                break;
            case FOLDER:
                result = getString("File_Source_Description_Folder") + " " +
                        as.getFolderName();
                break;
            default:
                result = getString("File_Source_Description_None");
                break;
        }

        return result;
    }

    /**
     * Mirrors getDescription's switch but returns only the localized type label, with the None
     * label for any type not listed.
     */
    private String getTypeDisplayName(AudioSource as) {
        String result;

        switch (as.getType()) {
            case ASSETS:
                result = getString("File_Source_Type_Assets");
                break;
            case DOWNLOAD:
                result = getString("File_Source_Type_Download");
                break;
            case FCBH:
                result = getString("File_Source_Type_FCBH");
                break;
            case FOLDER:
                result = getString("File_Source_Type_Folder");
                break;
            default:
                result = getString("File_Source_Type_None");
                break;
        }

        return result;
    }

    /**
     * Returns null with no selection; otherwise the selected row index is used as an index into
     * the collection.
     */
    public AudioSource getSelectedAudioSource() {
        AudioSource result = null;
        int row = mTable.getSelectedRow();

        if (row >= 0) {
            result = getAudioSources().get(row);
        }

        return result;
    }

    public void selectRow(int row) {
        // Out-of-range rows are ignored, so callers may pass a stale or -1 index.
        if (row >= 0 && row < mModel.getRowCount()) {
            // A one-row interval replaces any earlier selection.
            mTable.setRowSelectionInterval(row, row);
        }
    }

    public AppNeedsLoadingListener getListener() {
        return mListener;
    }
    public void setListener(AppNeedsLoadingListener listener) {
        mListener = listener;
    }

    public boolean isChooserDialog() {
        return mChooserDialog;
    }
    /**
     * Set by the code that places this pane in a chooser dialog; it is read only when a
     * double-click is handled.
     */
    public void setChooserDialog(boolean value) {
        mChooserDialog = value;
    }
}

/*
 * Shows the app definition's audio sources in a read-only four-column table and lets the user add,
 * edit, delete or mark one as the default. updateTable rebuilds the rows from the AudioSources
 * list in list order, and every handler uses a table row index directly as an index into that
 * list, so the two must stay in step. Double-click, Enter, the delete keys and a right-click menu
 * all lead to the same edit, delete and set-default methods. These open dialogs, change the list,
 * mark the definition modified and refresh the table. When a listener is set, it is told before a
 * delete and when an edit changes a source's type.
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
import javax.swing.JComponent;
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
import org.renvaren.app.lib.common.utils.StringUtils;

public class AudioSourceTablePane extends BaseScrollPane
{
    private final AppBuilderTable mTable;
    private final DefaultTableModel mModel;
    /**
     * Created on the first right-click and refilled each time after that, so its items match the
     * selection at the moment of the click.
     */
    private JPopupMenu mPopupMenu;
    /**
     * Optional; when null, nobody is told that the application definition needs loading.
     */
    private AppNeedsLoadingListener mListener;
    /**
     * When true, a double-click no longer opens the edit dialog, while Enter and the Edit menu
     * item still do.
     */
    private boolean mChooserDialog = false;

    /**
     * The model must exist before the table is built on it, and initTable needs the table's
     * columns, so these steps keep this order.
     */
    public AudioSourceTablePane(Settings settings) {
        super(settings);

        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        initTable();
    }

    /**
     * Column 0 has an empty header and holds "*" for the default source. isCellEditable returns
     * false for every cell, so all changes go through the dialogs.
     */
    public DefaultTableModel buildTableModel() {
        String[] columnNames = new String[] {
            getString(""), getString("Name"), getString("Type"), getString("Description") };
        DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        return model;
    }

    private void initTable() {
        // Equal minimum and maximum widths fix the marker column at 10 dialog units; the other
        // columns only get preferred widths.
        mTable.getColumnModel().getColumn(0).setMinWidth(dialogUnitXToPixels(10));
        mTable.getColumnModel().getColumn(0).setMaxWidth(dialogUnitXToPixels(10));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(45));
        mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(250));

        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Only a left-button double press over a real row counts; rowAtPoint gives -1
                // below the last row, and that case is skipped.
                JTable table =(JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                if (row >= 0 && me.getClickCount() == 2 && me.getButton() == 1) {
                    if (!isChooserDialog()) {
                        // Double-click happened
                        AudioSource as = getAudioSources().get(row);
                        editAudioSource(as);
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                JTable table =(JTable) me.getSource();
                if (SwingUtilities.isRightMouseButton(me)) {
                    updatePopupMenu(table);
                    showPopupMenu(mPopupMenu, me);
                }
            }
        });

        // This input map lets Enter and the delete keys work while focus is on the table or on a
        // component inside it.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedAudioSource();
            }
        });

        // The value returned by addDeleteKeyStrokes is used as the action key, so the keys it
        // binds in the input map run deleteSelectedAudioSource.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedAudioSource();
            }
        });
    }

    /**
     * Clears all rows and rebuilds them from the list. With no app definition, the table is left
     * empty and row heights are not recalculated.
     */
    public void updateTable() {
        DefaultTableModel model = mModel;
        model.setNumRows(0);

        AudioSources sources = getAudioSources();

        if (sources != null) {
            for (AudioSource as : getAudioSources()) {
                // For example, a default source of type FOLDER gives the row "*", its name, the
                // folder type name, and the folder text followed by the folder name.
                String def = (as.isDefault()) ? "*" : "";
                String name = as.getName();
                String type = getTypeDisplayName(as);
                String description = getDescription(as);
                model.addRow(new Object[] { def, name, type, description });
            }

            // Update the row heights to accomodate the content of the cells.
            TableUtils.updateRowHeights(mTable);
        }
    }

    /**
     * With no row selected, the menu is left with no items.
     */
    private void updatePopupMenu(JTable table) {
        if (mPopupMenu == null)
            mPopupMenu = new JPopupMenu();
        else
            mPopupMenu.removeAll();

        int row = table.getSelectedRow();
        if (row >= 0) {
            // Edit is shown in bold because it is the same action a double-click or Enter
            // performs.
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedAudioSource());

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener(e -> deleteSelectedAudioSource());

            mPopupMenu.addSeparator();

            JMenuItem mniSetAsDefaultItem = new JMenuItem(getString("File_Source_Set_As_Default"));
            mPopupMenu.add(mniSetAsDefaultItem);
            mniSetAsDefaultItem.addActionListener(e -> setSelectedAudioSourceAsDefault());
        }
    }

    /**
     * Passing null as the source asks the dialog for a new one. The table and the modified flag
     * change only when the dialog reports success.
     */
    public void addAudioSource() {
        ObjectBuilder objBuilder = getSettings().getObjectBuilder();
        AudioSourceDialog dlg = objBuilder.buildFileSourceDialog(getRootWindow(), getAppDefinition(), null, getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified(true);
        }
    }

    /**
     * The selected row is read before updateTable clears and refills the rows. The source is
     * copied before the dialog edits it in place, so the copy can be compared with the edited
     * source afterwards.
     */
    private void editAudioSource(AudioSource audioSource) {
        int selectedRow = mTable.getSelectedRow();
        AudioSource saved = new AudioSource(audioSource);
        ObjectBuilder objBuilder = getSettings().getObjectBuilder();
        AudioSourceDialog dlg = objBuilder.buildFileSourceDialog(getRootWindow(), getAppDefinition(), audioSource, getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            selectRow(selectedRow);
            if (!audioSource.equals(saved)) {
                // Only a type change gets a new Id from getIdForType. The listener is then called,
                // and the old Id from the copy is passed to updateAudioSourceId to rewrite
                // references in the project. Other changes only mark the definition modified.
                if (audioSource.getType() != saved.getType()) {
                    // AudioSource type changed, so change the Id
                    audioSource.setId(getAudioSources().getIdForType(audioSource.getType()));

                    if (getListener() != null) {
                        getListener().onAppNeedsLoading(getAppDefinition());
                    }

                    // Update the audio source Ids for the displayed application project file.
                    getAppDefinition().updateAudioSourceId(saved.getId(), audioSource.getId());
                }
                getAppDefinition().setModified(true);
            }
        }
    }

    private void editSelectedAudioSource() {
        AudioSource as = getSelectedAudioSource();;
        if (as != null) {
            editAudioSource(as);
        }
    }

    private void deleteSelectedAudioSource() {
        AudioSource as = getSelectedAudioSource();;
        if (as != null) {
            // The listener is called before isAudioSourceUsed checks whether the definition refers
            // to this Id. A source that is in use triggers a warning and is kept.
            if (getListener() != null) {
                getListener().onAppNeedsLoading(getAppDefinition());
            }

            if (getAppDefinition().isAudioSourceUsed(as.getId())) {
                String message = StringUtils.format(getString("File_Source_In_Use_Cannot_Delete"), as.getName());
                JOptionPane.showMessageDialog(this, message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            }
            else {
                String message = StringUtils.format(getString("File_Source_Confirm_Delete"), as.getName());
                int result = showYesNoDialog(message);
                // Any answer other than Yes, including closing the dialog, leaves the list
                // unchanged.
                switch (result) {
                    case JOptionPane.YES_OPTION:
                        getAudioSources().remove(as);
                        getAppDefinition().setModified(true);
                        updateTable();
                        break;
                }
            }
        }
    }

    /**
     * changeDefault moves the default mark to this source. The row index is saved and reselected
     * because updateTable rebuilds every row.
     */
    private void setSelectedAudioSourceAsDefault() {
        AudioSource as = getSelectedAudioSource();
        if (as != null) {
            int selectedRow = mTable.getSelectedRow();
            getAudioSources().changeDefault(as);
            getAppDefinition().setModified(true);
            updateTable();
            selectRow(selectedRow);
        }
    }

    /**
     * Null when no app definition is set.
     */
    private AudioSources getAudioSources() {
        return (getAppDefinition() != null) ? getAppDefinition().getAppConfig().getAudioSources() : null;
    }

    /**
     * Joins a localized label with the value that locates the files for each type, for example the
     * DOWNLOAD text plus a space and the HTTP address. Any other type gives the "none" text.
     */
    public static String getDescription(AudioSource as) {
        String result;
        switch (as.getType()) {
            case ASSETS:
                result = getString("File_Source_Description_Assets");
                break;
            case DOWNLOAD:
                result = getString("File_Source_Description_Download") + " " + as.getHttpAddress();
                break;
            case FCBH:
                result = getString("File_Source_Description_FCBH") + " " + as.getDamId();
                break;
            case FOLDER:
                result = getString("File_Source_Description_Folder") + " " + as.getFolderName();
                break;
            default:
                result = getString("File_Source_Description_None");
                break;
        }
        return result;
    }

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
     * Maps the selected row to the list entry at the same index; null when no row is selected.
     */
    public AudioSource getSelectedAudioSource() {
        AudioSource result = null;
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            result = getAudioSources().get(row);
        }
        return result;
    }

    /**
     * Rows outside the current range are ignored, so a saved index that no longer exists after a
     * delete or refresh does nothing.
     */
    public void selectRow(int row) {
        if (row >= 0 && row < mModel.getRowCount()) {
            mTable.setRowSelectionInterval(row, row);
        }
    }

    public AppNeedsLoadingListener getListener() {
        return mListener;
    }

    public void setListener(AppNeedsLoadingListener listener) {
        mListener = listener;
    }
    /**
     * Read by the double-click handler, which skips editing while this is true.
     */
    public boolean isChooserDialog() {
        return mChooserDialog;
    }
    public void setChooserDialog(boolean value) {
        mChooserDialog = value;
    }
}

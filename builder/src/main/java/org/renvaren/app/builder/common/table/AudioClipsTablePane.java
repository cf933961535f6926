/*
 * Shows the audio clips of an app definition in a read-only table with one row per clip: file
 * name, audio source name, duration and file size. Files come in through a file chooser or by
 * dropping them on the pane, and both paths go through addAudioFiles and then updateTable.
 * addAudioFiles updates the clip list. updateTable rebuilds every row from that list. A table row
 * index is used directly as a position in the clip list, so after each change the list is changed
 * first and the table is rebuilt after it. setAudioClips must be called before the menu, delete or
 * update code runs, because mAudioClips is used without a null check.
 */
package org.renvaren.app.builder.common.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.dialog.AudioSourceChooserDialog;
import org.renvaren.app.builder.common.settings.FileIncludeMode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.AudioClips;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AudioClipsTablePane extends BaseScrollPane {
    private final AppBuilderTable     mTable;
    private final DefaultTableModel   mModel;

    /**
     * The list shown in the table; updateTable puts mAudioClips.get(i) in row i, and the menu,
     * delete and source actions read clips back by that same index.
     */
    private AudioClips                mAudioClips;

    private JPopupMenu                mPopupMenu;
    private AppNeedsLoadingListener   mAppNeedsLoadingListener;

    /**
     * Path of the ffmpeg executable, resolved on first use by getFFmpegCommand and reused for
     * every later duration probe.
     */
    private String             mFFmpegCommand;

    public AudioClipsTablePane(Settings settings) {
        super(settings);

        // The column order must match the order of the values in the array built by addRow.
        String[] columnNames = { getString("Audio_File"), getString("File_Source_Source"), getString("Duration"), getString("File_Size") };
        // No cell is editable, so the model changes only when updateTable rebuilds it.
        mModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                //all cells false
                return false;
            }
        };

        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment( JLabel.CENTER );
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment( JLabel.RIGHT );

        // Widths are given in dialog units and converted to pixels. Source, duration and size get
        // min and max bounds, while the file name column gets only a preferred width.
        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(100));
        mTable.getColumnModel().getColumn(1).setMinWidth(dialogUnitXToPixels(30));
        mTable.getColumnModel().getColumn(1).setMaxWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(2).setMinWidth(dialogUnitXToPixels(30));
        mTable.getColumnModel().getColumn(2).setMaxWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(2).setCellRenderer( centerRenderer );
        mTable.getColumnModel().getColumn(3).setMinWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(3).setMaxWidth(dialogUnitXToPixels(60));
        mTable.getColumnModel().getColumn(3).setCellRenderer( rightRenderer );

        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The menu is rebuilt on every right-click so its items match the current
                // selection. It acts on whatever rows are already selected.
                if (SwingUtilities.isRightMouseButton(e)) {
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });

        InputMap inputMap = mTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();

        // The key returned by addDeleteKeyStrokes is used as the action map key, so the delete
        // keystrokes in this input map run deleteSelectedAudio.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedAudio();
            }
        });

        // create the drag and drop listener
        AudioPanelDragDropListener dragDropListener = new AudioPanelDragDropListener();
        // connect the drop target listener to this panel
        new DropTarget(this, dragDropListener);
    }

    /**
     * Reads the path once from the build environment for the name "ffmpeg" and caches it in
     * mFFmpegCommand.
     */
    private String getFFmpegCommand() {
        if (mFFmpegCommand == null) {
            mFFmpegCommand = getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg");
        }
        return mFFmpegCommand;
    }

    public void setAudioClips(AudioClips audioClips) {
        mAudioClips = audioClips;
    }

    /**
     * Reuses one popup instance and empties it before each rebuild. With no selected row the menu
     * ends up empty.
     */
    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        }
        else {
            mPopupMenu.removeAll();
        }

        // getSelectedRow gives the first selected row, or -1 when nothing is selected; only that
        // row decides whether the folder item appears.
        int row = mTable.getSelectedRow();

        boolean hasAudioFile = false;
        if (row >= 0){
            AudioFileInfo info = mAudioClips.get(row);
            if (info != null && info.hasFilename()) {
                hasAudioFile = true;
            }
        }

        if (row >= 0){
            JMenuItem mniDeleteAudio = new JMenuItem(getString("Audio_Menu_Delete_Audio"));
            mPopupMenu.add(mniDeleteAudio);
            mniDeleteAudio.addActionListener((ActionEvent e) -> {
                deleteSelectedAudio();
            });

            JMenuItem mniChangeFileSource = new JMenuItem(getString("Audio_Menu_Change_File_Source"));
            mPopupMenu.add(mniChangeFileSource);
            mniChangeFileSource.addActionListener((ActionEvent e) -> {
                changeFileSourceForSelectedFiles();
            });
        }

        // The folder item appears only when the first selected clip has a file name, since
        // viewSelectedAudioFolder needs a path to open.
        if ((row >= 0) && hasAudioFile) {
            mPopupMenu.addSeparator();

            JMenuItem mniViewAudioFolder = new JMenuItem(getString("Audio_Menu_View_Audio_Folder"));
            mPopupMenu.add(mniViewAudioFolder);
            mniViewAudioFolder.addActionListener((ActionEvent e) -> {
                viewSelectedAudioFolder();
            });
        }
    }

    private void viewSelectedAudioFolder() {
        int row = mTable.getSelectedRow();

        // an audio file must be selected to have this menu option active
        AudioFileInfo info = mAudioClips.get(row);
        // The stored name is resolved against the data dir. The folder opens only if both the file
        // and its directory exist, otherwise nothing happens.
        if (info != null && info.hasFilename()) {
            // only open the folder of an existing file
            String filename = FileManager.getFullAudioFilename(info, getAppDefinition().getDataDir());
            if (FileUtils.fileExists(filename)) {
                String folder = FileUtils.filePath(filename);
                if (FileUtils.directoryExists(folder)) {
                    FileUtils.viewFolder(folder);
                }
            }
        }
    }

    /**
     * The dialog opens preset to the source of the first selected clip. On success with a source
     * chosen, every selected clip gets that source id and the definition is marked modified.
     */
    private void changeFileSourceForSelectedFiles() {
        List<AudioFileInfo> audioList = getSelectedAudioInfoList();
        if (!audioList.isEmpty()) {
            String firstAudioSourceId = audioList.get(0).getAudioSourceId();
            AudioSourceChooserDialog dlg = new AudioSourceChooserDialog(getRootWindow(),
                    getSettings(), getAppDefinition(), firstAudioSourceId, mAppNeedsLoadingListener);
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                AudioSource as = dlg.getSelectedAudioSource();
                if (as != null) {
                    for (AudioFileInfo audioInfo : audioList) {
                        audioInfo.setAudioSourceId(as.getId());
                    }
                    getAppDefinition().setModified(true);
                }
                // Runs on any successful close, even when no source came back, so the source
                // column is refreshed from the source list.
                updateTable();
            }
        }
    }

    public AppNeedsLoadingListener getAppNeedsLoadingListener() {
        return mAppNeedsLoadingListener;
    }
    public void setAppNeedsLoadingListener(AppNeedsLoadingListener listener) {
        mAppNeedsLoadingListener = listener;
    }

    /**
     * Turns each selected row index into the clip at the same position, in selection order. With
     * no selection the list is empty.
     */
    private List<AudioFileInfo> getSelectedAudioInfoList() {
        List<AudioFileInfo> audioList = new ArrayList<>();
        int[] selectedRows = mTable.getSelectedRows();
        for (int row : selectedRows) {
            AudioFileInfo info = mAudioClips.get(row);
            audioList.add(info);
        }
        return audioList;
    }

    //--------------------------------------------------------------------------
    // Methods for adding audio tracks
    //--------------------------------------------------------------------------

    public void selectAudioFilesToAdd() {
        // A remembered folder that no longer exists is replaced by an empty path before the
        // chooser opens.
        String startDir = getSettings().getDefaultFolder("audio");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getString("Audio_Select_Audio_Files"));

        // addAudioFiles runs its own extension check, so a file allowed by this filter or by the
        // accept-all filter can still be skipped.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                getString("Audio_Files") + " (*.mp3, *.wav, *.3gp, *.webm)", "mp3", "wav", "3gp", "webm");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(true);

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Remembers the folder the chooser ended in so the next call starts there.
            getSettings().setDefaultFolder("audio", fileChooser.getCurrentDirectory().getPath());
            File[] files = fileChooser.getSelectedFiles();

            addAudioFiles(Arrays.asList(files));
            updateTable();
        }
    }

    /**
     * Clears all rows and adds one per clip in list order, which keeps row index and list position
     * equal.
     */
    public void updateTable() {
        mModel.setNumRows(0);

        for (AudioFileInfo audio : mAudioClips) {
            addRow(audio);
        }

        TableUtils.updateRowHeights(mTable);
    }
    /**
     * Builds one row. Duration and size stay blank unless the clip has a file name and the
     * resolved file exists.
     */
    private void addRow(AudioFileInfo audio) {
        String audioFilename = FileUtils.filenameWithoutPath(audio.getFilename());
        String audioSource = getAudioSources().getNameFromId(audio.getAudioSourceId());
        String duration = "";
        String fileSize = "";
        if (StringUtils.isNotBlank(audioFilename)) {
            String fullAudioFilename = FileManager.getFullAudioFilename(audio, getAppDefinition().getDataDir());
            if (FileUtils.fileExists(fullAudioFilename)) {
                // A stored duration of 0 means not yet measured. Then ffmpeg is asked once and the
                // result is saved on the clip, so later rebuilds skip the probe.
                long durationMs = audio.getDuration();
                if (durationMs == 0) {
                    durationMs = AudioUtils.getAudioFileDurationInMilliseconds(
                            fullAudioFilename, getFFmpegCommand());
                    audio.setDuration(durationMs);
                }
                // Only a positive duration is shown. For example, 0 or a negative probe result
                // leaves the cell blank. The value is cast to int before formatting.
                duration = (durationMs > 0) ? StringUtils.formatMillisecondsAsMinutesSeconds((int)durationMs) : "";
                // The trailing space keeps the size text off the edge of its right-aligned column.
                fileSize = FileUtils.getFileSizeAsString(fullAudioFilename) + " ";
            }
        }

        mModel.addRow(new Object[] { audioFilename, audioSource, duration, fileSize });
    }

    /**
     * Collects the selected clips before removing any, because each removal shifts the positions
     * that the row indexes point to.
     */
    protected void deleteSelectedAudio() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            List<AudioFileInfo> selectedRows = getSelectedAudioInfoList();
            for (AudioFileInfo afi : selectedRows) {
                mAudioClips.remove(afi);

                // When files are copied into the data dir, only a file that lies inside that dir
                // is marked for deletion. A file referenced from elsewhere is left alone.
                if (getSettings().getAudioFileIncludeMode() == FileIncludeMode.COPY_FILE_TO_APPDEF_DATA){
                    // only delete files that were copied into the data dir
                    String dataDir = getAppDefinition().getDataDir();
                    String filename = FileManager.getFullAudioFilename(afi, dataDir);
                    if (FileManager.isFileInDataDir(filename, dataDir)){
                        FileManager.markFileForDeletion(filename);
                    }
                }
            }
            updateTable();
            // Reselects the old first index, clamped to the new last row. For example, deleting
            // rows 3 and 4 of five leaves three rows, and min(3, 2) selects row 2. An empty table
            // gives -1, so nothing is selected.
            firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
            if (firstSelectedRow >= 0) {
                mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
            }
            getAppDefinition().setModified(true);
        }
    }

    /**
     * A null list is ignored. Each file with an accepted extension is matched to an existing clip
     * by its given path, or a new clip is added. Its stored file name becomes the copied path or
     * the original path, depending on the include mode. The table is not rebuilt here, so callers
     * call updateTable.
     */
    public void addAudioFiles(List<File> files) {
        if (files != null) {
            for (File file : files) {
                String filename = file.getPath();
                if (isSupportedAudioFile(filename)) {
                    AudioFileInfo audio = mAudioClips.getAudioClipForFilename(filename);
                    if (audio == null) {
                        audio = mAudioClips.addAudioClip(filename);
                    }

                    String destFilename;
                    switch (getSettings().getAudioFileIncludeMode()) {
                        case COPY_FILE_TO_APPDEF_DATA:
                            destFilename = FileManager.copyFileIntoAppDataDir(filename,
                                    getAppDefinition().getDataDir(), "audio");
                            break;
                        default:
                            destFilename = filename;
                            break;
                    }
                    audio.setFilename(destFilename);

                    // A source must exist before the default id is read, so one is created first
                    // if needed. A clip keeps any source id it already has.
                    getAppDefinition().getAppConfig().getAudioSources().ensureAtLeastOneAudioSource();
                    if (!audio.hasAudioSourceId()) {
                        audio.setAudioSourceId(getAudioSources().getDefaultId());
                    }

                    getAppDefinition().setModified(true);
                }
            }
        }
    }

    private AudioSources getAudioSources() {
        return getAppDefinition().getAppConfig().getAudioSources();
    }

    /**
     * The extension is lowercased before the check, so "Song.MP3" is accepted. Only mp3, webm and
     * wav pass.
     */
    private boolean isSupportedAudioFile(String filename) {
        String fileExt = FileUtils.getFilenameExt(filename).toLowerCase();
        return fileExt.equals("mp3") || fileExt.equals("webm") || fileExt.equals("wav");
    }

    /**
     * Handles files dropped on the scroll pane, sending them through the same add-then-update path
     * as the file chooser.
     */
    class AudioPanelDragDropListener implements DropTargetListener {

        @Override
        public void drop(DropTargetDropEvent event) {
            // The drop is accepted as a copy before its data is read.
            event.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = event.getTransferable();

            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            for (DataFlavor flavor : flavors) {
                try {
                    if (flavor.isFlavorJavaFileListType()) {
                        Object obj = transferable.getTransferData(flavor);
                        // Data that is not a List becomes null, which addAudioFiles ignores.
                        // updateTable still runs after it.
                        List<File> files = (obj instanceof List) ? (List<File>)obj : null;

                        addAudioFiles(files);
                        updateTable();
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            // The drop is reported as complete whether or not any file was added.
            event.dropComplete(true);
        }

        /**
         * The drag callbacks are empty, so no drag is rejected early and all handling happens in
         * drop.
         */
        @Override
        public void dragEnter(DropTargetDragEvent event) {
        }

        @Override
        public void dragExit(DropTargetEvent event) {
        }

        @Override
        public void dragOver(DropTargetDragEvent event) {
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent event) {
        }
    }
}

/*
 * Shows the audio files attached to one contents item, one per language, in a read-only table of
 * language, file name, size and duration. The user can add files through a file chooser or by drag
 * and drop, and can remove them with the Delete key. The item's audio list is the only source of
 * rows: every add or delete edits that list and then rebuilds the whole table from it with
 * updateTable, so row i always stands for audio entry i. setLibrary and setContentsItem must be
 * called first, because adding and deleting use the item without a null check and file paths are
 * resolved through the library.
 */
package org.renvaren.app.builder.common.reader.contents;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.table.ColumnTableCellRenderer;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsAudioTablePane extends BaseScrollPane {

    // Components
    private final AppBuilderTable mTable;
    /**
     * Rows are rebuilt from the contents item's audio list on every update, and no cell can be
     * edited.
     */
    private DefaultTableModel mModel;
    private JPopupMenu mPopupMenu;
    
    // Listeners
    private ListSelectionListener mListSelectionListener;
    
    // Data
    private ContentsItem mContentsItem;
    /**
     * Cached path of the tool used to measure durations, filled on first use by getFFmpegCommand.
     */
    private String mFFmpegCommand;


    public ContentsAudioTablePane(CommonReaderSettings settings) {
        setSettings(settings);
        // The model must exist before the table is constructed on it.
        buildTableModel();

        this.mTable = new AppBuilderTable(mModel, settings);

        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(0, dialogUnitXToPixels(6), 
                dialogUnitYToPixels(3), dialogUnitXToPixels(6), 
                Color.LIGHT_GRAY));

        // Runs after the table exists because it sets widths and renderers on the table's column
        // model.
        updateColumnWidths();

		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();

        // The delete keystrokes go into the table's input map for the state where focus is on the
        // table or a component inside it, and the key that call returns is bound to an action that
        // deletes the selected rows.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                deleteSelectedAudio();
            }
        });

        AudioPanelDragDropListener dragDropListener = new AudioPanelDragDropListener();
        // The drop target is attached to the scroll pane itself, and its listener adds any dropped
        // files.
        new DropTarget(this, dragDropListener);
    }
    
    /**
     * The four column titles fix the column order that updateTable fills: language, file name,
     * size, duration. Overriding isCellEditable to return false makes every cell read-only, so the
     * table only changes through updateTable.
     */
    private void buildTableModel() {
        String[] columnNames = new String[] { 
            getString("Language"), 
            getString("Audio_File"), 
            getString("Audio_File_Size_Column"), 
            getString("Duration"), 
        };
        
        this.mModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
	}
    
    /**
     * Columns 0, 2 and 3 are held between fixed dialog-unit bounds and get their own renderers,
     * which take precedence over the default renderer. So the ColumnTableCellRenderer registered
     * for Object draws only the file name column, which has no width bounds.
     */
    private void updateColumnWidths() {
        TableColumn tc;
        TableColumnModel cm = mTable.getColumnModel();
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment( SwingConstants.CENTER );
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment( SwingConstants.RIGHT );
        DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
        
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        ColumnTableCellRenderer cellRenderer = new ColumnTableCellRenderer();
        mTable.setDefaultRenderer(Object.class, cellRenderer);
        
        tc = cm.getColumn(0);
        tc.setMinWidth(dialogUnitXToPixels(30));
        tc.setMaxWidth(dialogUnitXToPixels(50));
        tc.setCellRenderer(centerRenderer);

        tc = cm.getColumn(2);
        tc.setMinWidth(dialogUnitXToPixels(35));
        tc.setMaxWidth(dialogUnitXToPixels(60));
        tc.setCellRenderer(rightRenderer);

        tc = cm.getColumn(3);
        tc.setMinWidth(dialogUnitXToPixels(25));
        tc.setMaxWidth(dialogUnitXToPixels(40));
        tc.setCellRenderer(centerRenderer);
    }
    
    /**
     * Reuses a single popup menu, emptying it before refilling; the delete entry is added only
     * when at least one row is selected.
     */
    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        }
        else {
            mPopupMenu.removeAll();
        }

        int row = mTable.getSelectedRow();
        int numSelectedRows = mTable.getSelectedRows().length;
        boolean hasAudioFile = false;
        boolean hasMultipleAudioFilesPerPage = false;
        boolean hasTimingFile = false;
        
        if (row >= 0) {
            JMenuItem mniDeleteAudio = new JMenuItem(getString("Audio_Menu_Delete_Audio"));
            
            mPopupMenu.add(mniDeleteAudio);
            mniDeleteAudio.addActionListener((ActionEvent ae) -> {
                deleteSelectedAudio();
            });
       }
    }
    
    // Actions to be initiated

    public void selectAudioFilesToAdd() {
        // Starts in the last folder used for audio, falling back to an empty path when that folder
        // no longer exists.
        String startDir = getSettings().getDefaultFolder("audio");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        // Open file dialog at selected folder
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getString("Audio_Select_Audio_Files"));

        // Set up filters for audio file types
        FileNameExtensionFilter filter = 
                new FileNameExtensionFilter("Audio Files (*.mp3, *.3gp, *.webm)", 
                "mp3", "3gp", "webm"); 
        // The audio filter is preselected but the all-files filter stays available; files
        // FileManager does not recognise as audio are dropped later in addAudioFiles.
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(true);

        int returnVal = fileChooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {  
            // The folder the user ended in is remembered for the next call.
            getSettings().setDefaultFolder("audio", fileChooser.getCurrentDirectory().getPath());
            File[] files = fileChooser.getSelectedFiles();
            addAudioFiles(Arrays.asList(files));
            updateTable();
        }
    }
    
    /**
     * Only empties the table; the item's audio list is left unchanged, so the next updateTable
     * brings the rows back.
     */
    public void clearTable() {
        this.mModel.setNumRows(0);
    }

    /**
     * A stored audio text that is an existing path is used as it is; otherwise only its file name
     * is looked up in the library's contents audio location. Size and duration are filled only
     * when the resolved file exists. Otherwise the size cell shows the not-found text in
     * parentheses and the duration stays blank.
     */
    public void updateTable() {
        String audioFilename, fullAudioFilename;
        String audioFileSize = "", duration = "";
        
        this.mModel.setNumRows(0);
        if (mContentsItem != null) {
            for (Translation audio : mContentsItem.getAudio()) {
                Object[] obj = new Object[4];
                audioFilename = FileUtils.filenameWithoutPath(audio.getText());
                // Reset for each row so a missing file never shows the previous row's values.
                audioFileSize = "";
                duration = "";
                if (FileUtils.fileExists(audio.getText())) {
                    fullAudioFilename = audio.getText();
                } else {
                    fullAudioFilename = CommonReaderFileManager.getFullContentsAudioFilename(audioFilename, this.getLibrary());
                }
                if (FileUtils.fileExists(fullAudioFilename)) {
                    long fileSize = FileUtils.getFileSize(fullAudioFilename);
                    audioFileSize = StringUtils.getFileSizeAsStringInKb(fileSize) + " ";
                    int durationMs = AudioUtils.getAudioFileDurationInMilliseconds(fullAudioFilename, getFFmpegCommand());
                    // Only a positive duration is formatted; zero or a negative result leaves the
                    // cell blank.
                    duration = (durationMs > 0) ? StringUtils.formatMillisecondsAsMinutesSeconds(durationMs) : "";
                }
                else {
                    audioFileSize = "(" + getString("Not_Found") + ") ";
                }
                obj[0] = audio.getLanguage();
                obj[1] = audioFilename;
                obj[2] = audioFileSize;
                obj[3] = duration;
                mModel.addRow(obj);
            }
        }
    }

    /**
     * Prefers the ffprobe path from the build environment and falls back to the ffmpeg path when
     * that is blank. The result is cached once it is non-null; if both lookups give null, the
     * lookup runs again on the next call.
     */
    private String getFFmpegCommand() {
        if (mFFmpegCommand == null) {
            mFFmpegCommand = getSettings().getBuildEnv().getFfmpegCommandPath("ffprobe");
            
            if (StringUtils.isBlank(mFFmpegCommand)) {
                mFFmpegCommand = getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg");
            }
        }
        return mFFmpegCommand;
    }
	
    /**
     * Works from the table selection, which maps directly onto the audio list because updateTable
     * adds one row per entry in list order. Entries are gathered first and removed together
     * afterwards, so removing one does not shift the indexes of the others still to be read.
     */
    private void deleteSelectedAudio() {
        String filename;
        
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            Translations audioToRemove = new Translations();
            for (int rowToRemove : mTable.getSelectedRows()) {
                Translation audio = mContentsItem.getAudio().get(rowToRemove);
                audioToRemove.add(audio);
            }
            for (Translation audio : audioToRemove) {
                // Only mark the file for deletion if the file is copied inside the app folder
                filename = CommonReaderFileManager.getFullContentsAudioFilename(audio.getText(), this.getLibrary());
                if (FileUtils.fileExists(filename)) {
                    FileManager.markFileForDeletion(filename);
                }
            }
            mContentsItem.getAudio().removeAll(audioToRemove);
            updateTable();
            // Keeps the selection near where it was. With five rows, deleting rows 3 and 4 leaves
            // three rows, so min(3, 2) selects row 2; deleting every row gives -1 and nothing is
            // selected.
            firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
            if (firstSelectedRow >= 0) {
                mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
            }
            // Reached only when something was deleted, because an empty selection skips the whole
            // block.
            getLibrary().setModified(true);
        }
	}
    
    // Private class: AudioPanelDragDropListener
    
    private class AudioPanelDragDropListener implements DropTargetListener {
        
        // DropTargetListener methods
        
        public void drop(DropTargetDropEvent event) {
            // The drop is accepted as a copy before the data is read, and only Java file-list
            // flavors are used. An exception for one flavor is printed, and the remaining flavors
            // are still tried.
            event.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = event.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            for (DataFlavor flavor : flavors) {
                try {
                    if (flavor.isFlavorJavaFileListType()) {
                        Object obj = transferable.getTransferData(flavor);
                        // A payload that is not a List yields null and is skipped.
                        List<File> files = (obj instanceof List) ? 
                                (List)obj
                                : null;
                        if (files != null) {
                            addAudioFiles(files);
                            updateTable();
                        }
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            event.dropComplete(true);
        }
        
        /**
         * The drag callbacks do nothing, so no drag is rejected before the drop.
         */
        public void dragEnter(DropTargetDragEvent event) { }
        
        public void dragExit(DropTargetEvent event) { }
        
        public void dragOver(DropTargetDragEvent event) { }
        
        public void dropActionChanged(DropTargetDragEvent event) { }
    }
    
    /**
     * Keeps only paths that FileManager recognises as audio. If the item has no audio yet and
     * exactly one file remains, it becomes the default-language entry. Otherwise each file is
     * matched by suffix against the library's interface languages: with language code en,
     * story_en.mp3 ends in en.mp3 and is added under en. A file that matches no code is not added,
     * and one that matches several codes is added once per match.
     */
    private void addAudioFiles(List<File> files) {
        String filename;
        List<String> filenames = new ArrayList<>();
        for (File file : files) {
            filename = file.getPath();
            if (FileManager.isAudioFile(filename)) {
                filenames.add(filename);
            }
        }
        if (mContentsItem.getAudio().isEmpty() && (filenames.size() == 1)) {
            Translation audio = new Translation(Translations.DEFAULT, filenames.get(0));
            mContentsItem.getAudio().add(audio);
        }
        else {
            for (String filename2 : filenames) {
                for (WritingSystem lang : this.getLibrary().getConfig().getInterfaceLanguages()) {
                    if (filename2.toLowerCase().endsWith(lang.getCode() + ".mp3")) {
                        Translation audio = new Translation(lang.getCode(), filename2);
                        mContentsItem.getAudio().add(audio);
                    }
                }
            }
        }
        updateTable();
	}
    
    // Private methods
	
	private AppLibrary getLibrary() { return (AppLibrary)this.getAppDefinition(); }
    
    /**
     * The library is kept as the pane's app definition, and getLibrary casts it back, so the
     * stored value must be an AppLibrary.
     */
    public void setLibrary(AppLibrary library) {
        this.setAppDefinition(library);
    }

    /**
     * Only stores the item; the table shows its audio after the next updateTable.
     */
    public void setContentsItem(ContentsItem contentsItem) {
        mContentsItem = contentsItem;
    }

}

/*
 * Shows one read-only row per lexicon writing system that has a reversal file name, with its
 * language, bare file name and the file's modification time. updateTable builds a new model and
 * fills it through updateIndexesShown, which keeps mIndexesShown in the same order as the rows, so
 * a selected row number indexes straight into that list. addReversalFiles lets the user pick
 * files, parses them into the lexicon, copies them into the data folder, marks the lexicon
 * modified and refreshes. The delete keys drop the selected indexes by clearing each writing
 * system's reversal file name.
 */
package org.renvaren.app.builder.dictionary.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.table.ColumnTableCellRenderer;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class ReversalIndexTablePane extends BaseScrollPane {

	
	// fields
	// --------------------------------------------
	private Lexicon mLexicon;
	private final JTable mTable;
	private JPopupMenu mPopupMenu;
	private boolean mIsNewAppWizard = false;
	/**
	 * Writing systems backing the current rows, in row order; rebuilt on each table refresh and
	 * read by getSelectedIndexes.
	 */
	private final WritingSystems mIndexesShown;
	
	// ctor
	// --------------------------------------------
	public ReversalIndexTablePane(Lexicon lexicon, Settings settings) {
		super(settings);
		mLexicon = lexicon;
		mIndexesShown = new WritingSystems();
		
		mTable = new JTable();
		setViewportView(mTable);
		this.setBorder(this.createLineBorderWithPadding(0, 6, 3, 6, Color.LIGHT_GRAY));

		mTable.setFillsViewportHeight(true);
		mTable.setGridColor(Color.LIGHT_GRAY);
		mTable.setDefaultRenderer(Object.class, new ColumnTableCellRenderer());
		mTable.setSelectionBackground(settings.getSelectionBackgroundColor());
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		mTable.getTableHeader().setReorderingAllowed(false);
		mTable.getTableHeader().setResizingAllowed(true);
		
		// Binding at WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the delete keys fire while focus is
		// on the table or on any component inside it.
		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();
		// addDeleteKeyStrokes registers the keystrokes in the input map and returns the action key
		// under which the delete action is stored.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), 
				new AbstractAction() {
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent evt) {
						deleteSelectedRows();
					}
				});
		
		updatePopupMenu();
	}
	
	// methods
	// --------------------------------------------
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
	}

	protected boolean isNewAppWizard() {
		return mIsNewAppWizard;
	}
	public void setIsNewAppWizard(boolean value) {
		mIsNewAppWizard = value;
	}
	
	// --------------------------------------------
	public void updateTable() {
		String[] columnNames = new String[] {getString("Language"), // "Language",
				getString("Filename"),  // Filename
				getString("Last_Modified") // Last Modified
		};
		
		// isCellEditable returns false for every cell, so no row can be edited in place.
		DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// A new model replaces the old one on each refresh, so the rows start empty.
		mTable.setModel(model);
		updateTableRows(columnNames, model);
	}
	private void updateTableRows(String[] columnNames, DefaultTableModel model) {
		model.setNumRows(0);
		// Must run before the loop so mIndexesShown holds exactly the writing systems for the rows
		// about to be added.
		updateIndexesShown();
		for (WritingSystem ws : mIndexesShown) {
			Object[] columns = new Object[3];
			columns[0] = ws.getFirstNameAndCode();
			columns[1] = FileUtils.filenameWithoutPath(ws.getReversalFilename());
			String fullFilename = DabFileManager.getFullReversalIndexFilename(getLexicon(), ws);
			long lastModified = FileUtils.getFileLastModified(fullFilename);
			// A value of zero or less counts as a missing file; otherwise the time is shown as
			// day, abbreviated month, year and 24-hour time.
			if (lastModified > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				columns[2] = sdf.format(lastModified);
			}
			else
				columns[2] = "(not found)"; // TODO: localize
			model.addRow(columns);
		}
		
		TableUtils.updateRowHeights(mTable);
	}
	private Lexicon getLexicon() {
		return mLexicon;
	}
	private void updateIndexesShown() {
		mIndexesShown.clear();
		// With no lexicon the list stays empty and the table shows no rows.
		if (mLexicon != null) {
			for (WritingSystem ws : mLexicon.getWritingSystems()) {
				if (ws.hasReversalFilename()) {
					mIndexesShown.add(ws);
				}
			}
		}
	}

	public void addReversalFiles() {
		// user chooses files to add...
		// default dir: get from settings
		String startDir = getSettings().getDefaultFolder("lexicon");
		// An empty path is used when the stored folder is missing, so the chooser opens at its own
		// default location.
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(getString("Indexes_Reversal_Indexes_Add_Dialog_Title")); // "Find Reversal Indexes to Add"
		initFileTypeFilters(fileChooser);
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// store new settings...
			getSettings().setDefaultFolder("books", fileChooser.getCurrentDirectory().getPath());
			
			// Process files...
			File[] files = fileChooser.getSelectedFiles();
			addReversalFiles(Arrays.asList(files));
		}

	}
	private void initFileTypeFilters(JFileChooser fileChooser) {
		// add a filter for xhtml...
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				getString("Indexes_Reversal_Index_Files_XHTML") + " (*.xhtml)", "xhtml");
		fileChooser.addChoosableFileFilter(filter);
		// The xhtml filter is preselected, while the accept-all filter stays available.
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
	}
	private void addReversalFiles(List<File> files) {
		// set long time operation cursor
		Cursor sCursor;
	    sCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	    this.setCursor(sCursor);
	    // The cast requires the top-level ancestor to be a RootPaneContainer; showing its glass
	    // pane with a wait cursor signals the long operation across the whole window.
	    Component gPane = ((RootPaneContainer)this.getTopLevelAncestor()).getGlassPane();
		gPane.setCursor(sCursor);
		gPane.setVisible(true);
		// The finally block restores the cursors and hides the glass pane even if parsing or
		// copying throws.
		try {
			DabFileManager fm = new DabFileManager();
			fm.parseReversalFiles(getLexicon(), files);
			// Copy all files into Dictionary's Data subfolder
			DabFileManager.copyReversalXhtmlFilesIntoDataFolder(getLexicon());
			mLexicon.setModified(true);
			updateTable();
		}
		finally {
			// restore cursor
			gPane.setCursor(Cursor.getDefaultCursor());
			gPane.setVisible(false);
			this.setCursor(Cursor.getDefaultCursor());
			
		}

	}
	private void deleteSelectedRows() {
		// Remembered before the refresh so the selection can be restored near the same place
		// afterwards.
		int firstSelectedRow = mTable.getSelectedRow();
		WritingSystems indexes = getSelectedIndexes();
		if (!indexes.isEmpty()) {
			for (WritingSystem ws : indexes) {
				// The file is only marked for later deletion, and only when the lexicon has a data
				// directory.
				if (getLexicon().hasDataDir()) {
					// mark source file for later deletion
					String fullFilename = DabFileManager.getFullReversalIndexFilename(getLexicon(), ws);
					DabFileManager.markFileForDeletion(fullFilename);
				}
				// Clearing the file name is what removes the row, since updateIndexesShown keeps
				// only writing systems with a reversal file name.
				ws.setReversalFilename("");
			}
			updateTable();
			// Clamps to the last remaining row: deleting row 2 of 3 leaves 2 rows, so row 1 is
			// selected; with no rows left the result is -1 and nothing is selected.
			firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
			if (firstSelectedRow >= 0) {
				mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
			}
			mLexicon.setModified(true);
		}
	}
	private WritingSystems getSelectedIndexes() {
		WritingSystems indexes = new WritingSystems();
		WritingSystem book; 
		int firstSelectedRow = mTable.getSelectedRow();
		// getSelectedRow returns -1 when nothing is selected, which yields an empty set.
		if (firstSelectedRow >= 0) {
			int[] rows = mTable.getSelectedRows();
			for(int row : rows) {
				// Row numbers index mIndexesShown directly because the rows were added in that
				// list's order.
				book = mIndexesShown.get(row);
				indexes.add(book);
			}
		}
		return indexes;
	}
	// --------------------------------------------
	public void setLexicon(Lexicon lexicon) {
		// The table is not refreshed here; updateTable must be called to show the new lexicon's
		// indexes.
		mLexicon = lexicon;
	}
}

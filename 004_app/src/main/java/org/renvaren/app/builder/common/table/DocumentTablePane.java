/*
 * Shows the app definition's documents in a read-only three-column table of title, filename and
 * file size, and lets the user edit, view, delete, add and link them. Rows are rebuilt from the
 * document collection by updateTable, and each row index maps back to a collection index through
 * getDocumentFromRowIndex. Dropped files are copied into the app's data directory and recorded as
 * new documents. Actions on selected rows fan out to the object builder: deleting references,
 * adding to the contents menu, and adding navigation drawer items. Adding to the contents menu
 * runs on a SwingWorker behind a progress dialog.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.DocumentDialog;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemBuilder;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.writer.AppWriterProgressDialog;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.media.Documents;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Document table pane allows all Documents in the app definition to be listed in a table.
 */
public class DocumentTablePane extends BaseScrollPane {

	private final AppBuilderTable mTable;
	/**
	 * Collection the table rows mirror, in order. setAppDefinition points it at the app
	 * definition's documents, so row N of the model is element N here.
	 */
	private Documents mDocuments;
	/**
	 * Built on the first right-click and then cleared and refilled on each later one, so its items
	 * always match the current selection.
	 */
	private JPopupMenu mPopupMenu;	// cache to use for table popup menu

	/**
	 * Creates a document table pane.
	 * @param settings the application settings
	 */
	public DocumentTablePane(Settings settings) {
		super(settings);

		// Cells are never editable, so a double-click or Enter opens the document dialog instead
		// of starting an in-place edit.
		DefaultTableModel model = new DefaultTableModel(new String[] { getString("Title"), getString("Filename"),
				getString("File_Size") }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		mTable = new AppBuilderTable(model, settings);
		setViewportView(mTable);

		// Allow user to delete documents using the delete key strokes.
		InputMap inputMap = mTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();
		// The returned key binds every delete keystroke registered in the input map to the single
		// delete action below.
		Object comboKey = SwingUtils.addDeleteKeyStrokes(inputMap);
		actionMap.put(comboKey, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedDocuments();
			}
		});

		// Keep the file size column compact and right-aligned.
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
		rightRenderer.setHorizontalAlignment(JLabel.RIGHT);
		TableColumnModel tcm = mTable.getColumnModel();
		// Column 2 is the file size column, bounded to 40–60 dialog units and right-aligned.
		tcm.getColumn(2).setMinWidth(dialogUnitXToPixels(40));
		tcm.getColumn(2).setMaxWidth(dialogUnitXToPixels(60));
		tcm.getColumn(2).setCellRenderer(rightRenderer);

		// Allow user to edit document by hitting enter key.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedDocument();
			}
		});

		// A double left-press on a real row edits the document, since the press has already
		// selected that row. A right-click rebuilds the popup before showing it.
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table =(JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
					editSelectedDocument();
				}
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// Dynamically update the popup menu so we have the latest for the selected document.
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});
		
		// The drop target is the scroll pane itself, so files can be dropped anywhere in the pane,
		// including empty space below the rows.
		DocumentTableDragDropListener dragDropListener = new DocumentTableDragDropListener();
		new DropTarget(this, dragDropListener);
	}

	/**
	 * Converts a view row to a model row, which is also the index into mDocuments because
	 * updateTable adds rows in collection order. Returns null only when the converted index is
	 * negative.
	 */
	private Document getDocumentFromRowIndex(int rowIndex) {
		Document document = null;
		rowIndex = mTable.convertRowIndexToModel(rowIndex);
		if (rowIndex >= 0) {
			document = mDocuments.get(rowIndex);
		}
		return document;
	}

	/**
	 * For each file, reads its PDF title, copies the file into the app's "documents" data folder,
	 * and appends a Document holding the bare filename and that title. The table is not refreshed
	 * here, so callers must call updateTable.
	 */
	public void addDocuments(List<File> files) {
		List<String> titles = new ArrayList<>();
		for (File file : files) {
			String filename = file.getPath();
			// The title is read from the source path before the copy, so it reflects the file the
			// user dropped.
			String title = getPDFTitle(filename);
	
			FileManager.copyFileIntoAppDataDir(filename, getAppDefinition().getDataDir(),
				"documents");

			// Update the documents collection.
			Document document = new Document();
			document.setFilename(FileUtils.filenameWithoutPath(filename));
			document.setTitle(title);
			getAppDefinition().getDocuments().add(document);

			// Mark the app as modified (since something has changed).
			getAppDefinition().setModified();
		}
	}

	/**
	 * Uses the PDF's metadata title when it is present and non-empty. Otherwise it falls back to
	 * the filename without path and extension. Any IOException while loading yields a fixed error
	 * string in place of a title.
	 */
	public String getPDFTitle(String pdfFilename) {
        try (PDDocument document = PDDocument.load(new File(pdfFilename))) {
            PDDocumentInformation info = document.getDocumentInformation();
            String title = info.getTitle();
            if (title == null || title.isEmpty()) {
                return FileUtils.filenameWithoutPathAndExt(pdfFilename);
            }
            else {
            	return title;
            }
        } catch (IOException e) {
        }
        return "Error reading PDF file";
    }

	private void editSelectedDocument() {
		Document document = getSelectedDocument();
		if (document != null) {
			editDocument(document);
		}
	}

	/**
	 * The table is rebuilt only when the dialog reports success, so a cancelled edit leaves the
	 * rows untouched.
	 */
	private void editDocument(Document document) {
		DocumentDialog dlg = new DocumentDialog(getRootWindow(), getAppDefinition(), document,
				getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			updateTable();
		}
	}

	/**
	 * Clears every row and re-adds one per document. A null collection leaves the table empty.
	 */
	public void updateTable() {

		DefaultTableModel model = (DefaultTableModel) mTable.getModel();
		model.setNumRows(0);
		if (mDocuments != null) {
			for (Document document : mDocuments) {
				Object[] obj = new Object[3];
				String filename = document.getFilename();
				String fileSize = "";
				if (StringUtils.isNotBlank(filename)) {
					String fullFilename = getFullDocumentFilename(document);
					if (FileUtils.fileExists(fullFilename)) {
						// Size is shown only for a non-blank filename whose file exists under the
						// data directory, otherwise the cell stays empty. The trailing space pads
						// the right-aligned text off the column edge.
						fileSize = FileUtils.getFileSizeAsString(fullFilename) + " ";
					}
				}
				obj[0] = document.getTitle();
				obj[1] = filename;
				obj[2] = fileSize;
				model.addRow(obj);
			}
		}
	}

	/**
	 * Builds dataDir/documents/filename, the same location addDocuments copies files into.
	 */
	@NotNull
	private String getFullDocumentFilename(Document document) {
		return FileUtils.fileSep(getAppDefinition().getDataDir(), "documents",
				document.getFilename());
	}

	private void updatePopupMenu() {

		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		}
		else {
			mPopupMenu.removeAll();
		}

		// Items are added only when a row is selected, so with no selection the popup is empty.
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			// Edit Document
			JMenuItem mniEditItem = new JMenuItem(getString("Documents_Edit_Title"));
			mPopupMenu.add(mniEditItem);
			mniEditItem.addActionListener(e -> {
				editSelectedDocument();
			});
			// Make this menu item bold.
			Font font = mniEditItem.getFont();
			mniEditItem.setFont(font.deriveFont(Font.BOLD));

			// View Document.
			JMenuItem mniViewDocument = new JMenuItem(getString("Documents_View_Document"));
			mPopupMenu.add(mniViewDocument);
			mniViewDocument.addActionListener(e -> {
				viewSelectedDocument();
			});

			mPopupMenu.addSeparator();
			// Delete Document
			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> {
				deleteSelectedDocuments();
			});
			mPopupMenu.addSeparator();
			// Add Document to Contents Menu
			if (getSettings().isSab() || getSettings().isRab()) {
				// Maps screen id to display name. With more than one screen, a submenu lets the
				// user pick the target screen by id. Otherwise a single item passes a null screen
				// id.
				Map<String,String> screens = getSettings().getObjectBuilder().getContentsMenuScreens(getAppDefinition());
				if (screens.size() > 1) {
					// Create a sub-menu to select which screen to add it to.
					JMenu mniAddToContentsMenu = new JMenu(getString("Documents_Add_To_Contents_Menu"));
					mPopupMenu.add(mniAddToContentsMenu);

					for (Map.Entry<String, String> screen: screens.entrySet()) {
						JMenuItem mniAddToScreen = new JMenuItem(StringUtils.format(
								getString("Documents_Add_To_Contents_Menu_Screen"), screen.getValue()));
						mniAddToContentsMenu.add(mniAddToScreen);
						mniAddToScreen.addActionListener(e -> {
							addToContentsMenu(screen.getKey());
						});
					}
				}
				else {
					// Create a single menu item to add it directly to the CM.
					JMenuItem mniAddToContentsMenu = new JMenuItem(getString("Documents_Add_To_Contents_Menu"));
					mPopupMenu.add(mniAddToContentsMenu);
					mniAddToContentsMenu.addActionListener(e -> {
						addToContentsMenu();
					});
				}
			}
			// Add Document to Navigation Drawer
			JMenuItem mniAddToNavigationDrawer = new JMenuItem(getString("Documents_Add_To_Navigation_Drawer"));
			// Offered regardless of the settings mode, unlike the contents menu item above.
			mPopupMenu.add(mniAddToNavigationDrawer);
			mniAddToNavigationDrawer.addActionListener(e -> {
				addToNavigationDrawer();
			});
		}
	}

	/**
	 * Opens the stored copy in the data directory, not the file originally dropped.
	 */
	private void viewSelectedDocument() {
		Document document = getSelectedDocument();
		if (document != null) {
			String filename = getFullDocumentFilename(document);
			FileUtils.openFile(filename);
		}
	}

	private void addToNavigationDrawer() {
		// Add the selected Document(s) to the Navigation Drawer.
		Documents documents = getSelectedDocuments();
		NavigationMenuItems menuItems = getAppDefinition().getAppConfig().getMenuItems();
		MenuItemBuilder builder = new MenuItemBuilder(getSettings(), getAppDefinition(), true);
		for (Document document : documents) {
			// Each selected document becomes a DOCUMENT-type item. The builder's default title is
			// cleared and replaced with the document title, and the link is the bare filename,
			// which is resolved against the documents folder.
			NavigationMenuItem item = new NavigationMenuItem();
			item.setType(NavigationMenuItemType.DOCUMENT);
			builder.initialiseMenuItem(item);
			item.getTitle().clear();
			item.setTitle(document.getTitle());
			item.setLink(document.getFilename());
			menuItems.add(item);
		}
	}

	private void addToContentsMenu() {
		addToContentsMenu(null);
	}

	/**
	 * Does nothing when no rows are selected. Otherwise it seeds the dialog with the first
	 * document's message at 0%, starts the worker, and then shows the dialog. The worker's done()
	 * hides and disposes it.
	 */
	private void addToContentsMenu(String screenId) {
		// Add the selected Document(s) to the Contents Menu.
		Documents documents = getSelectedDocuments();
		if (!documents.isEmpty()) {
			AppWriterProgressDialog dlg = new AppWriterProgressDialog(SwingUtilities.getWindowAncestor(this),
					getString("Documents_Add_To_Contents_Menu"), getSettings());
			dlg.updateProgress(getDocumentAddProgressMessage(documents.get(0), 1, documents.size()), 0);	// initial progress message
			AddDocumentsToContentsMenuWorker worker = new AddDocumentsToContentsMenuWorker(dlg, documents, screenId);
			worker.execute();
			dlg.setVisible(true);
		}
	}

	/**
	 * Adds each document to the contents menu off the event thread, publishing progress before and
	 * after each add. Dialog updates happen in process and done, which Swing runs on the event
	 * thread.
	 */
	private class AddDocumentsToContentsMenuWorker extends SwingWorker<Void, DocumentAddProgress> {
		private final AppWriterProgressDialog mProgressDialog;
		private final Documents mDocumentsToAdd;
		private final String mScreenId;

		public AddDocumentsToContentsMenuWorker(AppWriterProgressDialog progressDialog, Documents documents, String screenId) {
			mProgressDialog = progressDialog;
			mDocumentsToAdd = documents;
			mScreenId = screenId;
		}

		@Override
		protected Void doInBackground() {
			int count = mDocumentsToAdd.size();
			for (int i = 0; i < count; i++) {
				final Document document = mDocumentsToAdd.get(i);

				// Integer division. With count 4 and i = 1 this gives 25 before the add and 50
				// after it. The last document always reaches (count*100)/count = 100.
				int percent = (i *  100) / count;
				publish(new DocumentAddProgress(getDocumentAddProgressMessage(document, i + 1, count),	percent));

				// Add the document to the contents menu.
				getSettings().getObjectBuilder().addToContentsMenu(getAppDefinition(), document, mScreenId);

				percent = ((i + 1) * 100) / count;
				publish(new DocumentAddProgress(getDocumentAddProgressMessage(document, i + 1, count),	percent));
			}
			return null;
		}

		@Override
		protected void process(List<DocumentAddProgress> updates) {
			if (!updates.isEmpty()) {
				// Swing may merge several publish calls into one batch, so only the newest update
				// is applied and earlier ones are skipped.
				DocumentAddProgress update = updates.get(updates.size() - 1);	// get last progress
				mProgressDialog.updateProgress(update.getMessage(), update.getPercent());
			}
		}

		@Override
		protected void done() {
			// Runs once after doInBackground returns, closing the dialog that addToContentsMenu
			// displayed.
			mProgressDialog.setVisible(false);
			mProgressDialog.dispose();
		}
	}

	/**
	 * Falls back to the filename when the title is blank. The index and count parameters do not
	 * appear in the message.
	 */
	private String getDocumentAddProgressMessage(Document document, int index, int count) {
		String title = document.getTitle();
		if (StringUtils.isBlank(title)) {
			title = document.getFilename();
		}
		return "Adding \"" + title + "\"...";
	}

	/**
	 * Immutable message-and-percent pair passed from doInBackground to process.
	 */
	private static class DocumentAddProgress {
		private final String mMessage;
		private final int mPercent;
		
		public DocumentAddProgress(String message, int percent) {
			mMessage = message;
			mPercent = percent;
		}
		
		public String getMessage() {
			return mMessage;
		}
		
		public int getPercent() {
			return mPercent;
		}
	}

	/**
	 * Uses the first selected row. Returns null when nothing is selected.
	 */
	private Document getSelectedDocument() {
		Document document = null;
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			document = getDocumentFromRowIndex(row);
		}
		return document;
	}

	/**
	 * Returns an empty string, not null, when no row is selected.
	 */
	public String getSelectedDocumentFilename() {
		String result = "";
		Document selectedDocument = getSelectedDocument();
		if (selectedDocument != null) {
			result = selectedDocument.getFilename();
		}
		return result;
	}

	/**
	 * Keeps the selection order of getSelectedRows. The result is a new collection, so adding to
	 * it does not change mDocuments.
	 */
	private Documents getSelectedDocuments() {
		Documents documents = new Documents();
		int[] selectedRows = mTable.getSelectedRows();
		for (int row : selectedRows) {
			Document document = getDocumentFromRowIndex(row);
			documents.add(document);
		}
		return documents;
	}

	private void deleteSelectedDocuments() {

		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0) {
			// All documents are resolved before any removal, because removing from mDocuments
			// would shift the indices of the remaining selected rows.
			List<Document> toRemove = new ArrayList<>();
			for (int rowToRemove : mTable.getSelectedRows()) {
				toRemove.add(getDocumentFromRowIndex(rowToRemove));
			}
			for (Document document : toRemove) {
				// Remove all references to this document in the various other parts of the app.
				getSettings().getObjectBuilder().deleteDocumentReferences(getAppDefinition(), document);

				// Remove the document from the document list and mark the file for deletion.
				mDocuments.remove(document);
				// The stored copy is only marked for deletion here. FileManager decides when it is
				// actually removed.
				String fullFilename = getFullDocumentFilename(document);
				FileManager.markFileForDeletion(fullFilename);
			}

			updateTable();
			
			// Select the previous row selected.
			firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
			// Reselects at the old first position, clamped to the new last row. For example, with
			// rows 3–4 selected out of 5, three rows remain and row 2 is selected. If the table is
			// empty the result is -1 and nothing is selected.
			if (firstSelectedRow >= 0) {
				mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
			}
			
			// Mark the app as modified (since something has changed).
			getAppDefinition().setModified();
		}
	}

	// /////////////////////////////
	// Properties
	// /////////////////////////////

	@Override
	public void setAppDefinition(AppDefinition app) {
		super.setAppDefinition(app);
		// Keeps mDocuments aliased to the app definition's collection, so addDocuments (which adds
		// to the app definition) and updateTable (which reads mDocuments) see the same list.
		mDocuments = app.getDocuments();
	}

	public Documents getDocuments() {
		return mDocuments;
	}
	
	/**
	 * Replaces the collection the table and row mapping use. Call updateTable afterwards to show
	 * it.
	 */
	public void setDocuments(Documents documents) {
		mDocuments = documents;
	}

	/**
	 * Provides DnD functionality for document list:
	 * - Support dropping PDF files onto the document list.
 	 */
	class DocumentTableDragDropListener implements DropTargetListener {

		/**
		 * Accepts the drop as a copy before reading the data. Every file-list flavor offered is
		 * passed to addDocuments and the table is refreshed. An exception for one flavor is
		 * printed, and the loop moves on to the next flavor.
		 */
		@Override
		public void drop(DropTargetDropEvent event) {

			// Accept copy drops.
			event.acceptDrop(DnDConstants.ACTION_COPY);

			// Get the transfer which can provide the dropped item data.
			Transferable transferable = event.getTransferable();

			// Get the data formats of the dropped item.
			DataFlavor[] flavors = transferable.getTransferDataFlavors();

			// Check the data formats of the dropped item.
			for (DataFlavor flavor : flavors) {
				try {

					// If files have been dropped...
					if (flavor.isFlavorJavaFileListType()) {

						// Get the file(s).
						Object obj = transferable.getTransferData(flavor);
						@SuppressWarnings("unchecked")
						List<File> files = obj instanceof List ? (List<File>) obj : null;

						// Add those document(s) to those we have.
						if (files != null) {
							addDocuments(files);
						}

						// Update the document list to show these.
						updateTable();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Always reported as successful, even if reading a flavor threw.
			event.dropComplete(true);
		}

		/**
		 * The drag-feedback callbacks are empty, so the default drop target behaviour applies
		 * during the drag.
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

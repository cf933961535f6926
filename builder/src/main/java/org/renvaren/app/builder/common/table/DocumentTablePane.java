/*
 * Shows the app's documents in a read-only three-column table (title, filename, size) inside a
 * scroll pane and lets the user add, edit, view and delete them. The document list comes from
 * setAppDefinition or setDocuments and is redrawn by updateTable. Row indexes map back to that
 * list through the table's row-to-model conversion. Files dropped on the pane are copied into the
 * app's data directory under "documents", given a title from their PDF metadata and added to the
 * app definition. The right-click menu is rebuilt from the current selection each time; it can add
 * the selected documents to the navigation drawer, or to a contents menu through a background
 * worker with a progress dialog.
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

public class DocumentTablePane extends BaseScrollPane {

    private final AppBuilderTable mTable;
    /**
     * List the rows are built from and row indexes are mapped into; while it is null, updateTable
     * shows no rows.
     */
    private Documents mDocuments;
	/**
	 * Created on the first right-click, then emptied and refilled on each later one.
	 */
	private JPopupMenu mPopupMenu;

	public DocumentTablePane(Settings settings) {
		super(settings);
		
		String[] columnNames = new String[] { getString("Title"), getString("Filename"), getString("File_Size") };
		Object[][] data = new Object[0][];
        // Cells are read-only; editing happens in DocumentDialog, opened by Enter, a double-click
        // or the popup's Edit item.
        DefaultTableModel model = new javax.swing.table.DefaultTableModel(data, columnNames) {
			public boolean isCellEditable(int row, int column){
		        return false; // This causes all cells to be not editable
		    }
		};
		mTable = new AppBuilderTable(model, settings);
        setViewportView(mTable);
        
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment( DefaultTableCellRenderer.RIGHT );

        TableColumnModel tcm = mTable.getColumnModel();
        // The size column is kept narrow, between 40 and 60 dialog units wide, and right-aligned
        // so that sizes line up.
        tcm.getColumn(2).setMinWidth(dialogUnitXToPixels(40)); //Size column
        tcm.getColumn(2).setMaxWidth(dialogUnitXToPixels(60)); //Size column
        tcm.getColumn(2).setCellRenderer(rightRenderer);
        
        // The ancestor-of-focused-component map makes these keys work whenever focus is inside the
        // table.
        final InputMap inputMap = mTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap actionMap = mTable.getActionMap();
        // addDeleteKeyStrokes adds the delete keystrokes to inputMap, and its returned value is
        // the action-map key they are bound to.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedDocuments();
			}
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
			public void actionPerformed(ActionEvent e) {
                editSelectedDocument();
            }
        });
        // A left double-click on a row edits the selected document, and a right-click rebuilds and
        // shows the popup menu.
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table =(JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                // Presses on empty space below the last row return -1 and are ignored.
                if (row >= 0) {
	                if (me.getClickCount() == 2) {
	                	if (me.getButton() == MouseEvent.BUTTON1) {
		                	editSelectedDocument();
	                	}
                	}
                }
            }
            
        	@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// The menu is rebuilt before it is shown because its items depend on whether a
					// row is selected and on the app's contents-menu screens.
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
        });

        // Constructing the DropTarget registers it on this pane, so the reference is not kept.
        DocumentTableDragDropListener dragDropListener = new DocumentTableDragDropListener();
        @SuppressWarnings("unused")
        DropTarget dropTarget = new DropTarget(this, dragDropListener);
	}
	
    /**
     * Converts a view row to a model row, so the right Document is found even when the table is
     * sorted; a negative model index gives null.
     */
    private Document getDocumentFromRowIndex(int rowIndex) {
    	int index = mTable.convertRowIndexToModel(rowIndex);
    	return index >= 0 ? mDocuments.get(index) : null;
    }

    /**
     * For each file, reads its title, copies the file into the documents folder of the app's data
     * directory and appends a Document holding the bare filename and that title to the app
     * definition's list. The table is not refreshed here; the drop handler calls updateTable
     * afterwards. An empty list changes nothing and leaves the app unmodified.
     */
    public void addDocuments(List<File> files) {
        List<Document> documents = new ArrayList<>();
        for (File file: files) {
            String filename = file.getPath();
            String title = getPDFTitle(filename);
            FileManager.copyFileIntoAppDataDir(filename, getAppDefinition().getDataDir(), "documents");
            Document doc = new Document();
            doc.setFilename(FileUtils.filenameWithoutPath(filename));
            doc.setTitle(title);
            getAppDefinition().getDocuments().add(doc);

            // Mark the app as modified (since something has changed).
            getAppDefinition().setModified();
        }
    }

    /**
     * Opens the file with PDFBox and returns its metadata title. A missing or empty title falls
     * back to the filename without path or extension, so "/tmp/guide.pdf" gives "guide". If
     * loading fails, the fixed message text is returned and becomes the document's title. The
     * try-with-resources closes the document either way.
     */
    public String getPDFTitle(String pdfFilename) {
		String result;
    	try (PDDocument document = PDDocument.load(new File(pdfFilename))) {
            PDDocumentInformation info = document.getDocumentInformation();
    		String title = info.getTitle();
            if (title == null || title.isEmpty()) {
    			title = FileUtils.filenameWithoutPathAndExt(pdfFilename);
            }
        	result = title;
        } catch (IOException e) {
        	result = "Error reading PDF file";
        }
    	return result;
    }

    private void editSelectedDocument() {
    	Document document = getSelectedDocument();
    	if (document != null) {
    		editDocument(document);
    	}
    }
    
    /**
     * The table is rebuilt only when the dialog reports success, so a cancelled edit leaves the
     * rows as they were.
     */
    private void editDocument(Document document) {
    	DocumentDialog dlg = new DocumentDialog(getRootWindow(), getAppDefinition(), document, getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
        	updateTable();
        }
    }
    
    /**
     * Clears all rows and adds one per document in list order, so model row i is
     * mDocuments.get(i).
     */
    public void updateTable() {
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		model.setNumRows(0);
		if (mDocuments != null) {
			for (Document document: mDocuments) {
                Object[] obj = new Object[3];
                String filename = document.getFilename();
                String fileSize = "";
                // The size stays blank when the document has no filename or its file is missing
                // from the documents folder. The trailing space keeps right-aligned sizes off the
                // cell edge.
                if (StringUtils.isNotBlank(filename)) {
                	String fullFilename = getFullDocumentFilename(document);
					if (FileUtils.fileExists(fullFilename)) {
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

	@NotNull
	private String getFullDocumentFilename(Document document) {
		return FileUtils.fileSep(getAppDefinition().getDataDir(), "documents", document.getFilename());
	}

    /**
     * With no selected row the menu is left empty. Otherwise Edit comes first, in bold as the
     * default action, followed by View, Delete and the add-to items.
     */
    private void updatePopupMenu() {
    	if (mPopupMenu == null) {
    		mPopupMenu = new JPopupMenu();
    	} else {
    		mPopupMenu.removeAll();
    	}
    	int row = mTable.getSelectedRow();
        if (row >= 0) {
	    	JMenuItem mniEditItem = new JMenuItem(getString("Documents_Edit_Title"));
			mPopupMenu.add(mniEditItem);
			mniEditItem.addActionListener(e -> editSelectedDocument());
			Font font = mniEditItem.getFont();
			mniEditItem.setFont(font.deriveFont(Font.BOLD));

			JMenuItem mniViewDocument = new JMenuItem(getString("Documents_View_Document"));
			mPopupMenu.add(mniViewDocument);
			mniViewDocument.addActionListener(e -> viewSelectedDocument());

	        mPopupMenu.addSeparator();
	        
	    	JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedDocuments());
	        mPopupMenu.addSeparator();

	        // Contents-menu items are offered only when isSab or isRab is true.
	        if (getSettings().isSab() || getSettings().isRab()) {
	        	Map<String,String> screens = getSettings().getObjectBuilder().getContentsMenuScreens(getAppDefinition());
	        	// With two or more screens, a submenu holds one item per screen, labelled with its
	        	// value and passing its key as the screen id. With zero or one screen, a single
	        	// item passes a null screen id.
	        	if (screens.size() > 1) { //Could be 0 or 1 screen.
					JMenu mniAddToContentsMenu = new JMenu(getString("Documents_Add_To_Contents_Menu"));
					mPopupMenu.add(mniAddToContentsMenu);
					for (Map.Entry<String,String> screen: screens.entrySet()) {
						JMenuItem mniAddToScreen = new JMenuItem(String.format(getString("Documents_Add_To_Contents_Menu_Screen"), screen.getValue()));
						mniAddToContentsMenu.add(mniAddToScreen);
						mniAddToScreen.addActionListener(e -> addToContentsMenu(screen.getKey()));
					}
	        	} else {
					JMenuItem mniAddToContentsMenu = new JMenuItem(getString("Documents_Add_To_Contents_Menu"));
					mPopupMenu.add(mniAddToContentsMenu);
					mniAddToContentsMenu.addActionListener(e -> addToContentsMenu());
	        	}
	        }
        	JMenuItem mniAddToNavigationDrawer = new JMenuItem(getString("Documents_Add_To_Navigation_Drawer"));
			mPopupMenu.add(mniAddToNavigationDrawer);
			mniAddToNavigationDrawer.addActionListener(e -> addToNavigationDrawer());
        }
	}

	private void viewSelectedDocument() {
		Document document = getSelectedDocument();
		if (document != null) {
			String filename = getFullDocumentFilename(document);
			FileUtils.openFile(filename);
		}
	}

	/**
	 * Appends one DOCUMENT-type navigation item per selected document, in selection order. The
	 * title the builder sets up is cleared before the document's title is set, and the link is the
	 * document's bare filename.
	 */
	private void addToNavigationDrawer() {
		Documents documents = getSelectedDocuments();
		NavigationMenuItems menuItems = getAppDefinition().getAppConfig().getMenuItems();
		MenuItemBuilder builder = new MenuItemBuilder(getSettings(), getAppDefinition(), true);
		for (Document document: documents) {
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
	 * Does nothing when no row is selected. The dialog is primed with the first document's message
	 * at 0% before the worker starts, and the worker closes it in done().
	 */
	private void addToContentsMenu(String screenId) {
		Documents documents = getSelectedDocuments();
		if (!documents.isEmpty()) {
			AppWriterProgressDialog dlg = new AppWriterProgressDialog(SwingUtilities.getWindowAncestor(this), getString("Documents_Add_To_Contents_Menu"), getSettings());
			dlg.updateProgress(getDocumentAddProgressMessage(documents.get(0), 1, documents.size()), 0);

			AddDocumentsToContentsMenuWorker worker = new AddDocumentsToContentsMenuWorker(dlg, documents, screenId);
			worker.execute();
			dlg.setVisible(true);
		}
	}

	/**
	 * Runs the additions off the event thread and reports progress through publish and process.
	 * The dialog is touched only in process and done, which SwingWorker runs on the event thread.
	 */
	private class AddDocumentsToContentsMenuWorker extends SwingWorker<Void, DocumentAddProgress>
	{
		private final AppWriterProgressDialog mProgressDialog;
		private final Documents mDocumentsToAdd;
		private final String mScreenId;

		public AddDocumentsToContentsMenuWorker(AppWriterProgressDialog progressDialog, Documents documents, final String screenId)
		{
			mProgressDialog = progressDialog;
			mDocumentsToAdd = documents;
			mScreenId = screenId;
		}

		protected Void doInBackground() {
			int count = mDocumentsToAdd.size();
			for (int i = 0; i < count; i++) {
				Document document = mDocumentsToAdd.get(i);
				// There are two updates per document, one before and one after it is added. With 3
				// documents and integer division, the percents go 0, 33, 33, 66, 66, 100.
				int percent = i * 100 / count;
				publish(new DocumentAddProgress(getDocumentAddProgressMessage(document, i+1, count), percent));
				getSettings().getObjectBuilder().addToContentsMenu(getAppDefinition(), document, mScreenId);
				percent = ((i+1) * 100 / count);
				publish(new DocumentAddProgress(getDocumentAddProgressMessage(document, i+1, count), percent));
			}
			return null;
		}

		@Override
		protected void process(final List<DocumentAddProgress> updates)
		{
			// Published updates can arrive in one batch, so only the newest is shown.
			if (!updates.isEmpty()) {
				DocumentAddProgress update = updates.get(updates.size()-1);
				mProgressDialog.updateProgress(update.getMessage(), update.getPercent());
			}
		}

		@Override
		protected void done()
		{
			// done runs once doInBackground ends, whether normally or by an exception, so the
			// dialog closes either way.
			mProgressDialog.setVisible(false);
			mProgressDialog.dispose();
		}
	}

	/**
	 * Uses the title, or the filename when the title is blank; index and count do not appear in
	 * the text.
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

		public String getMessage() { return mMessage; }
		public int getPercent() { return mPercent; }
	}

	/**
	 * Uses the first selected row only and returns null when nothing is selected.
	 */
	private Document getSelectedDocument() {
		int row = mTable.getSelectedRow();
		return row >= 0 ? getDocumentFromRowIndex(row) : null;
	}

    /**
     * Returns an empty string, not null, when nothing is selected.
     */
    public String getSelectedDocumentFilename() {
        String result = "";
        Document document = getSelectedDocument();
        if (document != null) {
            result = document.getFilename();
        }
        return result;
    }

    /**
     * Maps every selected row to its model document in a new list, which is empty when nothing is
     * selected.
     */
    private Documents getSelectedDocuments() {
    	Documents documents = new Documents();
    	int[] selectedRows = mTable.getSelectedRows();
    	for (int row: selectedRows) {
    		Document document = getDocumentFromRowIndex(row);
    		documents.add(document);
    	}
    	return documents;
    }

    /**
     * Documents are collected before any is removed, because each removal shifts the indexes that
     * later rows map to. For each one, the object builder deletes its references, the document is
     * taken out of the list and its file is marked for deletion. After the rebuild, the selection
     * moves to the old first selected row, clamped to the last row. Deleting rows 3 and 4 of 5
     * leaves 3 rows, so min(3, 2) selects row 2; an empty table gets no selection.
     */
    private void deleteSelectedDocuments() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            List<Document> toRemove = new ArrayList<>();
            for (int rowToRemove: mTable.getSelectedRows()) {
                toRemove.add(getDocumentFromRowIndex(rowToRemove));
            }
            for (Document document: toRemove) {
            	getSettings().getObjectBuilder().deleteDocumentReferences(getAppDefinition(), document);
                mDocuments.remove(document);
				String fullFilename = getFullDocumentFilename(document);
                FileManager.markFileForDeletion(fullFilename);
            }
            updateTable();
            firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount()-1);
            if (firstSelectedRow >= 0) {
                mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
            }
            getAppDefinition().setModified();
        }
    }

    /**
     * Keeps mDocuments pointing at the app definition's own list, which addDocuments also appends
     * to.
     */
    @Override
    public void setAppDefinition(AppDefinition app) {
        super.setAppDefinition(app);
        mDocuments = app.getDocuments();
    }

    public Documents getDocuments() {
        return mDocuments;
    }

    /**
     * Replaces the list shown; the rows change only after updateTable is called.
     */
    public void setDocuments(Documents documents) {
        mDocuments = documents;
    }

    class DocumentTableDragDropListener implements DropTargetListener {
        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
        }

        /**
         * Accepts the drop as a copy. For every file-list flavour offered, it adds the files and
         * rebuilds the table. Errors are printed, and the drop is still reported complete.
         */
        @Override
        public void drop(DropTargetDropEvent dtde) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = dtde.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            for (DataFlavor flavor:flavors) {
                try {
                    if (flavor.isFlavorJavaFileListType()) {
                        Object obj = transferable.getTransferData(flavor);
                        List<File> files = (obj instanceof List) ? (List<File>)obj : null; 
                        if (files != null) {
                            addDocuments(files);
                        }
                        updateTable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dtde.dropComplete(true);
        }

    }

}

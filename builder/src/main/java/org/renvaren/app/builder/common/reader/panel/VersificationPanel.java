/*
 * Swing panel that lets the user fill or clear the verse mappings of one book collection: infer
 * them from the collection's own chapters, import them from a .vrs file, or clear them all. Each
 * action works on the collection passed to setBookCollection, marks the library modified where it
 * changes data, and ends with update(), which hands the library and collection to the mappings
 * table and redraws it. The button actions use mBookCollection with no null check, so
 * setBookCollection must be called before the user can press them.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.reader.books.BookCollectionVersificationInferrer;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.VersificationMappingsTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.parser.paratext.versification.Versification;

public class VersificationPanel extends BaseCommonReaderPanel {
	private final VersificationMappingsTablePane mMappingsTablePane;
	/**
	 * Null until setBookCollection is called; this is the collection every action reads and
	 * changes.
	 */
	private BookCollection mBookCollection;

	public VersificationPanel(CommonReaderSettings settings) {
		super(settings);
		setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel infoPanel = new JPanel();
		// Three columns: 6dlu margins around a growable text column at least 100dlu wide. Three
		// rows: a 12dlu top gap, a preferred-height row for the label, and a 3dlu bottom gap. The
		// constraint "2, 2, 1, 1" puts the label in the middle cell, spanning one column and one
		// row.
		FormLayout infoLayout = new FormLayout("6dlu, 100dlu:grow, 6dlu", "12dlu, pref, 3dlu");
		infoPanel.setLayout(infoLayout);
		JLabel lbl = buildMultiLineLabel(getString("Book_Versification_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");

		JPanel buttonPanel = buildButtonPanel();
		JButton btnInfer = new JButton(getString("Book_Versification_Infer"));
		buttonPanel.add(btnInfer);
		btnInfer.addActionListener(e -> inferVersification());

		JButton btnAdd = new JButton(getString("Book_Versification_Import_File"));
		buttonPanel.add(btnAdd);
		btnAdd.addActionListener(e -> selectVersificationFile());

		JButton btnClear = new JButton(getString("Book_Versification_Clear_All"));
		buttonPanel.add(btnClear);
		btnClear.addActionListener(e -> clearAllMappings());

		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(buttonPanel, BorderLayout.SOUTH);
		add(topPanel, BorderLayout.NORTH);

		mMappingsTablePane = new VersificationMappingsTablePane(getSabSettings());
		add(mMappingsTablePane, BorderLayout.CENTER);
	}

	/**
	 * If the collection already has mappings, nothing is inferred and only a message is shown.
	 * Otherwise the collection is first handed to the shared book manager, because the inference
	 * call takes no argument and acts on the manager's current collection.
	 */
	private void inferVersification() {
		String msg;
		if (mBookCollection.hasVersificationMappings()) {
			msg = getString("Book_Versification_Already_Set");
		} else {
			getBookManager().setBookCollection(mBookCollection);
			BookCollectionVersificationInferrer.InferenceResult result = getBookManager().inferVersificationForBookCollectionIfMissingWithResult();
			if (result.hasMappings()) {
				// The library is flagged modified only when inference produced mappings; every
				// status branch below changes no data.
				getLibrary().setModified(true);
				msg = getString("Book_Versification_Inferred");
			} else if (result.getStatus() == BookCollectionVersificationInferrer.InferenceStatus.DEFAULT) {
				msg = getString("Book_Versification_Default");
			} else if (result.getStatus() == BookCollectionVersificationInferrer.InferenceStatus.NO_COMPARABLE_CHAPTERS) {
				msg = getString("Book_Versification_No_Comparable_Chapters");
			} else if (result.getStatus() == BookCollectionVersificationInferrer.InferenceStatus.NO_PROFILES) {
				msg = getString("Book_Versification_No_Profiles");
			} else if (result.getStatus() == BookCollectionVersificationInferrer.InferenceStatus.NEW_TESTAMENT_NOT_INFERRED) {
				msg = getString("Book_Versification_New_Testament_Not_Inferred");
			} else {
				// Any status not tested above falls through to this generic message.
				msg = getString("Book_Versification_Not_Inferred");
			}
		}
		// The table is refreshed before the modal dialog opens, so it already shows the result
		// while the message is up.
		update();

		JOptionPane.showMessageDialog(this, msg, getString("Book_Versification"),
			JOptionPane.INFORMATION_MESSAGE);
	}

	private void clearAllMappings() {
		// The library is marked modified even if the collection had no mappings to clear.
		mBookCollection.clearVersification();
		getLibrary().setModified(true);
		update();
	}

	public void selectVersificationFile() {
		// The start folder is read from, and later saved under, the "audio" key. If that folder no
		// longer exists, the empty path is used instead.
		String startDir = getSettings().getDefaultFolder("audio");
		if (!FileUtils.directoryExists(startDir))
			startDir = "";

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(getString("Book_Versification_Select"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Versification Files (*.vrs)", "vrs");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// The .vrs filter is preselected, but the accept-all filter stays available so files with
		// another extension can still be picked.
		fileChooser.setAcceptAllFileFilterUsed(true);

		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The chosen directory is remembered even if the selected file turns out not to exist.
			getSettings().setDefaultFolder("audio", fileChooser.getCurrentDirectory().getPath());
			File selectedFile = fileChooser.getSelectedFile();
			String filename = selectedFile.getAbsolutePath();
			if (FileUtils.fileExists(filename)) {
				// The library is marked modified whether or not the file gave any mappings.
				Versification versification = BookManager.addVersificationToBookCollection(mBookCollection, filename);
				getLibrary().setModified(true);
				if (!versification.hasMappings()) {
					String msg = getString("Book_Versification_No_Mappings_In_File");
					JOptionPane.showMessageDialog(this, msg, getString("Book_Versification"),
						JOptionPane.INFORMATION_MESSAGE);
				} else if (!mBookCollection.hasVersificationMappings()) {
					// The file had mappings, but none apply to the books in this collection
					String msg = getString("Book_Versification_No_Relevant_Mappings_In_File");
					JOptionPane.showMessageDialog(this, msg, getString("Book_Versification"),
						JOptionPane.INFORMATION_MESSAGE);
				}
			}

			// Runs on every approved selection, including when the file did not exist and nothing
			// was added.
			update();
		}
	}

	@Override
	public void update() {
		mMappingsTablePane.setAppDefinition(getLibrary());
		mMappingsTablePane.setBookCollection(getBookCollection());
		mMappingsTablePane.updateTable();
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}

	public void setBookCollection(BookCollection bc) {
		// The table is not refreshed here; the caller must call update() to show the new
		// collection.
		mBookCollection = bc;
	}
}

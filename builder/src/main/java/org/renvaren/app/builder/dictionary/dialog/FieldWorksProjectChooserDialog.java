/*
 * Shows the FieldWorks data files found by FieldWorksProjectDiscovery in a read-only,
 * single-selection table and records the one the user confirms. The constructor fills one row per
 * file, or shows a notice instead of the table when none are found. The selection listener enables
 * OK only while a row is selected. confirm turns the path in column 1 back into a File, sets
 * mSuccess and hides the dialog, after which getSelectedProject returns that file.
 */
package org.renvaren.app.builder.dictionary.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.FieldWorksProjectDiscovery;

/** Dialog that lets the user choose among the
 * FieldWorks projects installed on this machine, discovered via
 * {@link FieldWorksProjectDiscovery}. */
public class FieldWorksProjectChooserDialog extends BaseDialog {

	/**
	 * Column 0 holds the display name and column 1 the absolute path that confirm reads back.
	 */
	private final JTable mProjectsTable;

	/**
	 * Stays null until confirm runs with a row selected.
	 */
	private File mSelectedProject;

	public FieldWorksProjectChooserDialog(Window parent, Settings settings) {
		super(parent, getString("Lexicon_Use_FieldWorks_Project_Title"));

		setSettings(settings);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 8));
		mainPanel.setBorder(new EmptyBorder(12, 18, 0, 18));
		setContentPane(mainPanel);

		JLabel instructions = buildMultiLineLabel(getString("Lexicon_Use_FieldWorks_Project_Info"));
		mainPanel.add(instructions, BorderLayout.NORTH);

		DefaultTableModel model = new DefaultTableModel(
				new Object[] { getString("New_App_FieldWorks_Project"),
						getString("New_App_FieldWorks_File") }, 0) {
			// Cells are read-only, so the path in column 1 cannot be edited before confirm parses
			// it.
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		mProjectsTable = new JTable(model);
		mProjectsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mProjectsTable.getColumnModel().getColumn(0).setPreferredWidth(150);
		mProjectsTable.getColumnModel().getColumn(0).setMaxWidth(180);
		// Keeps the enabled state of the OK button in step with the table selection.
		mProjectsTable.getSelectionModel().addListSelectionListener(this::onProjectSelected);

		List<File> projects = FieldWorksProjectDiscovery.findKnownDataFiles();
		for (File project : projects) {
			// The parent folder's name is shown, so /data/Sena/Sena.fwdata is listed as "Sena"; a
			// file without a parent falls back to its own name.
			String name = project.getParentFile() != null ? project.getParentFile().getName()
					: project.getName();
			model.addRow(new Object[] {name, project.getAbsolutePath()});
		}
		// With no files the table is never added, so no row can be selected and OK stays disabled.
		if (projects.isEmpty()) {
			JLabel noProjects = buildLabel(getString("New_App_FieldWorks_No_Known_Files"));
			noProjects.setBorder(new EmptyBorder(6, 0, 0, 0));
			mainPanel.add(noProjects, BorderLayout.CENTER);
		} else {
			mainPanel.add(new JScrollPane(mProjectsTable), BorderLayout.CENTER);
		}

		JPanel buttonPanel = buildOkCancelButtonPanel();
		// No row is selected at first, so OK starts disabled.
		getOkButton().setEnabled(false);
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		setPreferredSize(new Dimension(640, 300));
		pack();
		setLocationRelativeTo(parent);
	}

	/** The project chosen by the user, or {@code null} when none was
	 * selected (call only after the dialog was confirmed). */
	public File getSelectedProject() {
		return mSelectedProject;
	}

	@Override
	protected void confirm() {
		int row = mProjectsTable.getSelectedRow();
		// getSelectedRow returns -1 when nothing is selected; confirm then does nothing and the
		// dialog stays open.
		if (row >= 0) {
			mSelectedProject = new File((String) mProjectsTable.getValueAt(row, 1));
			mSuccess = true;
			setVisible(false);
		}
	}

	private void onProjectSelected(ListSelectionEvent event) {
		// Ignores the intermediate events fired while a selection change is still in progress.
		if (!event.getValueIsAdjusting()) {
			getOkButton().setEnabled(mProjectsTable.getSelectedRow() >= 0);
		}
	}
}

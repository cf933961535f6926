/*
 * Shows a one-column, read-only list of organization names, loaded once at construction from the
 * file named in the settings. filterTable narrows the list to names that contain a search text,
 * ignoring case, by rebuilding mOrgsFiltered and then refilling the table model from it. Row i of
 * the table is always element i of mOrgsFiltered, and getSelectedOrganization relies on that. The
 * rows are filled only when updateTable or filterTable runs.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class OrganizationsTablePane extends BaseScrollPane
{
	private final AppBuilderTable mTable;
	private final List<String> mOrgs;
	/**
	 * Names that pass the current filter, kept in the same order as mOrgs; this list, not mOrgs,
	 * maps table rows back to names.
	 */
	private final List<String> mOrgsFiltered;

	public OrganizationsTablePane(Settings settings, ListSelectionListener selectionListener)
	{
		super(settings);

		JPanel panelColors = new JPanel();
		panelColors.setLayout(new BoxLayout(panelColors, BoxLayout.Y_AXIS));

		DefaultTableModel model = new DefaultTableModel(new String[] { "Name" }, 0) {
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};

		mTable = new AppBuilderTable(model, settings);
		setViewportView(mTable);

		setBorder(createLineBorderWithPadding(6, 3, 0, 3, Color.LIGHT_GRAY));

		// With no header, only the names are visible, and single selection keeps
		// getSelectedOrganization to one row.
		mTable.setTableHeader(null);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		if (selectionListener != null)
			mTable.getSelectionModel().addListSelectionListener(selectionListener);

		mOrgs = loadOrganizations();
		mOrgsFiltered = new ArrayList<String>();
		// An empty search matches every name, so the filtered list starts as a full copy of mOrgs.
		filterOrgs("");
	}

	public void updateTable()
	{
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		// Clearing the rows first means repeated calls replace the contents instead of appending
		// duplicates.
		model.setNumRows(0);

		for (String org : mOrgsFiltered)
			model.addRow(new Object[] { org });

		TableUtils.updateRowHeights(mTable);
	}

	private List<String> loadOrganizations()
	{
		List<String> orgs = new ArrayList<String>();

		String orgsFilename = getSettings().getOrganizationsFilename();
		List<String> lines = FileUtils.readFileToStringList(orgsFilename);
		// When the file can't be read, the list of lines is null and the pane shows no
		// organizations.
		if (lines != null)
		{
			for (String line : lines)
			{
				// Lines starting with "#" are skipped; every other line, blank lines included,
				// becomes one entry.
				if (!line.startsWith("#"))
					orgs.add(line);
			}
		}

		return orgs;
	}

	public String getSelectedOrganization()
	{
		String result = "";
		int row = mTable.getSelectedRow();
		// A row of -1 means nothing is selected, so the method returns the empty string.
		if (row >= 0)
			result = mOrgsFiltered.get(row);

		return result;
	}

	private void filterOrgs(String find)
	{
		mOrgsFiltered.clear();
		String findLower = find.toLowerCase();
		for (String org : mOrgs)
		{
			// A blank search keeps everything; otherwise both sides are lowercased, so "MISS"
			// keeps "River Mission" because "river mission" contains "miss".
			if (StringUtils.isBlank(find) || org.toLowerCase().contains(findLower))
			{
				mOrgsFiltered.add(org);
			}
		}
	}

	public void filterTable(String find)
	{
		filterOrgs(find);
		updateTable();
	}
}

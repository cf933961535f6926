/*
 * Shows search results as a read-only table with four columns: language name, alternate names, ISO
 * code and country. The caller passes in results with setSearchResult and then calls updateTable,
 * which rebuilds the rows in the order the results iterate. getSelectedResult maps the selected
 * row back to the same index in those results, so the table must be rebuilt after every new
 * setSearchResult for the two to match.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.publish.ScriptureEarthSearchResult;
import org.renvaren.app.builder.common.publish.ScriptureEarthSearchResults;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.TableUtils;

public class ScriptureEarthSearchResultsTablePane extends BaseScrollPane
{
	public ScriptureEarthSearchResultsTablePane(Settings settings)
	{
		super(settings);
		// mModel is already built at this point: field initializers run after super(settings) and
		// before this line, so getString inside buildTableModel can use what the base class has
		// set up.
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));
		initTable(mTable);
	}

	private final AppBuilderTable mTable;
	/**
	 * buildTableModel assigns mModel itself and also returns it, so the field ends up holding that
	 * same model.
	 */
	private RecordTableModel mModel = buildTableModel();

	private ScriptureEarthSearchResults mResults;

	private DefaultTableCellRenderer mCenterRenderer;

	private void initTable(JTable table)
	{
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		mCenterRenderer = new DefaultTableCellRenderer();
		mCenterRenderer.setHorizontalAlignment(SwingConstants.CENTER);

		table.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(90));
		table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(150));
		// The ISO code column is kept narrow and its text is centered.
		table.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(10));
		table.getColumnModel().getColumn(2).setCellRenderer(mCenterRenderer);
	}

	public RecordTableModel buildTableModel()
	{
		mModel = new RecordTableModel(new String[] {
			getString("Publish_ScriptureEarth_Language_Name"),
			getString("Publish_ScriptureEarth_Alternate_Names"),
			getString("Publish_ScriptureEarth_ISO_Code"),
			getString("Publish_ScriptureEarth_Country") }, 0);
		return mModel;
	}

	private static class RecordTableModel extends DefaultTableModel
	{
		RecordTableModel(String[] columnNames, int rows)
		{
			super(columnNames, rows);
		}

		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	}

	public void setSearchResult(ScriptureEarthSearchResults results)
	{
		mResults = results;
	}

	public void updateTable()
	{
		// Old rows are removed first, so a null result set leaves the table empty.
		mModel.setNumRows(0);

		if (mResults != null)
		{
			for (ScriptureEarthSearchResult result : mResults)
			{
				Object[] obj = new Object[] {
					result.LanguageName,
					result.AlternateLanguageNames,
					result.Iso,
					result.Country,
				};
				mModel.addRow(obj);
			}
		}

		TableUtils.updateRowHeights(mTable);
	}

	public ScriptureEarthSearchResult getSelectedResult()
	{
		int row = mTable.getSelectedRow();
		// Row i corresponds to mResults.get(i) only after updateTable has run for the current
		// results; with no selection the method returns null.
		if (row >= 0)
			return mResults.get(row);
		else
			return null;
	}
}

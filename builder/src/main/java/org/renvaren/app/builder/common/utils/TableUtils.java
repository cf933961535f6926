package org.renvaren.app.builder.common.utils;

import java.awt.Color;
import java.awt.Component;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Helpers for tables: rows as tall as their tallest cell, and the background of rows that are not
 * selected.
 */
public class TableUtils {

	/**
	 * Sets each row's height to the preferred height of its tallest cell.
	 */
	public static void updateRowHeights(JTable table) {
		for (int row = 0; row < table.getRowCount(); row++) {
			int rowHeight = table.getRowHeight();
			boolean found = false;
			for (int column = 0; column < table.getColumnCount(); column++) {
				TableCellRenderer renderer = table.getCellRenderer(row, column);
				Component comp = table.prepareRenderer(renderer, row, column);
				int width = table.getColumnModel().getColumn(column).getWidth();
				// Giving the column's width and a very large height lets wrapping components
				// report the height they need at that width.
				comp.setSize(width, Short.MAX_VALUE);
				int height = comp.getPreferredSize().height;
				// The first column's height replaces the table default, so a row can end up
				// shorter than getRowHeight().
				rowHeight = found ? Math.max(rowHeight, height) : height;
				found = true;
			}
			// A table with no columns leaves its rows alone. Setting only changed heights avoids
			// needless relayout.
			if (found && rowHeight > 0 && table.getRowHeight(row) != rowHeight) {
				table.setRowHeight(row, rowHeight);
			}
		}
	}

	/**
	 * The table's background, or the alternate row colour of the look and feel for odd rows.
	 */
	public static Color getNonSelectedBackgroundColor(JTable table, int row) {
		Color alternate = UIManager.getColor("Table.alternateRowColor");
		// Only odd rows (1, 3, ...) get the alternate colour, and only when the look and feel
		// defines one.
		if (alternate != null && row % 2 == 1) {
			return alternate;
		}
		return table.getBackground();
	}
}

package org.renvaren.app.builder.common.table;

import java.util.ArrayList;

/**
 * A set of table cells, each held once, in the order they were added.
 */
public class TableCells extends ArrayList<TableCell> {

	/**
	 * Only this overload skips duplicates; the inherited add(TableCell) does not check.
	 */
	public void add(int row, int column) {
		if (!contains(row, column)) {
			add(new TableCell(row, column));
		}
	}

	public boolean contains(int row, int column) {
		return indexOf(row, column) >= 0;
	}

	public void remove(int row, int column) {
		int index = indexOf(row, column);
		if (index >= 0) {
			// The int argument selects ArrayList's remove-by-index.
			remove(index);
		}
	}

	private int indexOf(int row, int column) {
		for (int i = 0; i < size(); i++) {
			TableCell cell = get(i);
			if (cell.getRow() == row && cell.getColumn() == column) {
				return i;
			}
		}
		return -1;
	}
}

package org.renvaren.app.builder.common.table;

/**
 * A cell of a table, by row and column.
 */
public class TableCell {
	/**
	 * TableCell has no equals, so TableCells matches cells by row and column.
	 */
	private final int mRow;
	private final int mColumn;

	public TableCell(int row, int column) {
		mRow = row;
		mColumn = column;
	}

	public int getRow() { return mRow; }
	public int getColumn() { return mColumn; }
}

package org.renvaren.app.builder.common.components;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Drag and drop support for a row from a JTable. The rows that are dropped will
 * be inserted at the location in the table where they were dropped. This keeps
 * the group of rows that were dropped intact and doesn't just simply insert
 * them.
 */
public class TableRowTransferHandler extends TransferHandler
{
	/**
	 * The drag carries a row index as an Integer, usable only within the same JVM.
	 */
	private final DataFlavor localObjectFlavor = new ActivationDataFlavor(
			Integer.class,
			"application/x-java-jvm-local-objectref",
			"Integer Row Index");
	private final JTable mTable;

	/**
	 * Instantiates a new instance.
	 * 
	 * @param table
	 *            table to handle dragging rows for
	 */
	public TableRowTransferHandler(JTable table)
	{
		mTable = table;
	}

	@Override
	protected Transferable createTransferable(JComponent c)
	{
		assert (c == mTable);
		// Only the lead selected row is carried; the full selection is read again from the table
		// on drop.
		return new DataHandler(mTable.getSelectedRow(), localObjectFlavor.getMimeType());
	}

	protected DataFlavor getLocalObjectFlavor()
	{
		return localObjectFlavor;
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport info)
	{
		// Only drops onto this same table are accepted, so rows are reordered within it.
		return info.getComponent() == mTable && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		return TransferHandler.COPY_OR_MOVE;
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport info)
	{
		JTable target = (JTable)info.getComponent();
		JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
		int index = dl.getRow();
		int max = mTable.getModel().getRowCount();
		// A drop with no row, or past the end, becomes an append. For example, with 5 rows the
		// index becomes 5.
		if ((index < 0) || (index > max))
		{
			index = max;
		}
		target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		try
		{
			int rowFrom = (Integer)info.getTransferable().getTransferData(localObjectFlavor);
			// Dropping onto the dragged row does nothing and reports failure.
			if ((rowFrom != -1) && (rowFrom != index))
			{
				int[] selectedRows = mTable.getSelectedRows();
				int indexFrom;
				int indexTo = index;
				int indexOffset = 0;
				// Selected rows are moved in ascending order. A downward move shifts later rows up
				// by one, hence indexOffset; an upward move places the next row after the previous
				// one, hence indexTo++. For example, rows 1 and 2 dropped at 5 call reorder(1,5)
				// twice and then select rows 3 to 4.
				for (int toRow : selectedRows)
				{
					indexFrom = toRow - indexOffset;
					((Reorderable)mTable.getModel()).reorder(indexFrom, indexTo);
					if (indexTo > indexFrom)
					{
						indexOffset++;
					}
					else
					{
						indexTo++;
					}
				}
				target.getSelectionModel().addSelectionInterval(
						index - indexOffset,
						index - indexOffset + selectedRows.length - 1);
				return true;
			}
		}
		catch (Exception e)
		{
			// A model that is not Reorderable, or any failure reading the data, ends up here and
			// the import reports failure.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void exportDone(JComponent c, Transferable t, int act)
	{
		if (act == TransferHandler.MOVE)
		{
			mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
}

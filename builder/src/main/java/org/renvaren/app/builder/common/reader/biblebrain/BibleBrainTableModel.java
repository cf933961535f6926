/*
 * Swing table model base that maps between row indexes, row objects and fileset ids, with an
 * overridable hook that marks preferred rows.
 */
package org.renvaren.app.builder.common.reader.biblebrain;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public abstract class BibleBrainTableModel<R extends BibleBrainRow> extends AbstractTableModel {
	public abstract R getRow(int rowIndex);
	public abstract int getRowIndex(String filesetId);
	public abstract void clear();
	public boolean isPreferredRow(int rowIndex) {
		return false;
	}
}

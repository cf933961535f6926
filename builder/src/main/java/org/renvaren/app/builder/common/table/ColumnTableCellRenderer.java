/*
 * Renders table cells as an opaque label that takes the table's selection or normal colors and
 * pads its text with a fixed empty border.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class ColumnTableCellRenderer extends JLabel implements TableCellRenderer {

    //region TableCellRenderer methods
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        javax.swing.JLabel cellSpacingLabel = this;
        if (isSelected) {
            // draw selected cell
            cellSpacingLabel.setForeground(table.getSelectionForeground());
            cellSpacingLabel.setBackground(table.getSelectionBackground());
            cellSpacingLabel.setBorder(null);
        } else {
            // draw unselected cell
            cellSpacingLabel.setForeground(table.getForeground());
            cellSpacingLabel.setBackground(table.getBackground());
            cellSpacingLabel.setBorder(null);
        }
        // Both branches clear the border first, so padding never nests across calls; the result is
        // 3 px top, 4 left, 1 bottom and 4 right.
        cellSpacingLabel.setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 4, 1, 4)), cellSpacingLabel.getBorder()));
        // Needed for the background color to be painted, since a JLabel is transparent by default.
        cellSpacingLabel.setOpaque(true);
        // add value to cell
        cellSpacingLabel.setText((String) value);
        return this;
    }
    //endregion
}

/*
 * A JTable preset for the builder: it fills the viewport height, uses a light-grey grid and the
 * selection background from settings, renders all Object cells with a plain default renderer,
 * keeps columns in a fixed order but resizable, and lets the last column absorb resizing.
 */
package org.renvaren.app.builder.common.components;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.renvaren.app.builder.common.settings.Settings;

public class AppBuilderTable extends JTable {
    public AppBuilderTable(DefaultTableModel model, Settings settings) {
        super(model);

        setFillsViewportHeight(true);
        setGridColor(Color.LIGHT_GRAY);
        setSelectionBackground(settings.getSelectionBackgroundColor());
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer());
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        JTableHeader header = getTableHeader();
        header.setReorderingAllowed(false);
        header.setResizingAllowed(true);
        Font font = getFont();
        // Gives the header the table's font, bold only if the table font is bold, otherwise plain,
        // so an italic style is dropped. This step is skipped when the table has no font.
        if (font != null)
            header.setFont(font.deriveFont(font.isBold() ? Font.BOLD : Font.PLAIN));
    }
}

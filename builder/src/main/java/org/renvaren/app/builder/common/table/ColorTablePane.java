/*
 * Shows color definitions in a read-only table with a name column and one column per available
 * color theme, where each theme cell draws a color swatch beside its text. updateTable stores the
 * full ColorDefs and rebuilds both the columns and the rows. Each definition that passes the
 * current filter is copied into mFilteredColorDefs in row order, so a table row index is also an
 * index into that list. Double-click, Enter and the popup's Edit item open ColorDialog for the
 * row's definition. The popup's reset item copies default color strings onto the selected
 * definitions, and both paths rebuild the table and mark the app definition modified.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.ColorDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ColorTablePane extends BaseScrollPane {
    private final AppBuilderTable mTable;
    /**
     * Full, unfiltered definitions last passed to updateTable; editing, resetting and filtering
     * all rebuild the table from this, so updateTable must have run before filterTable.
     */
    private ColorDefs mColorDefs;
    private JPopupMenu mPopupMenu;
    /**
     * Lowercase filter set by filterTable; null or blank shows every definition.
     */
    private String mFilterText;
    /**
     * Definitions currently shown, in table-row order; every updateTable clears and refills it, so
     * row n maps to get(n).
     */
    private final ColorDefs mFilteredColorDefs;

    public ColorTablePane(Settings settings) {
        super(settings);
        JPanel panelColors = new JPanel();
        panelColors.setLayout(new BoxLayout(panelColors, BoxLayout.Y_AXIS));
        mFilteredColorDefs = new ColorDefs("");

        String[] columnNames = {getString("Color_Name")};
        // No cell is edited in place; changes go through ColorDialog instead.
        DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        mTable = new AppBuilderTable(model, settings);
        setViewportView(mTable);
        setBorder(this.createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));

        // When mouse double-click in table, then edit the color
        mTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                // rowAtPoint returns -1 below the last row, so a double-click on empty space does
                // nothing; only the second press of a left-button double-click opens the dialog.
                if ((row >= 0) && (me.getClickCount() == 2) && (me.getButton() == MouseEvent.BUTTON1)) {
                    ColorDef color = mFilteredColorDefs.get(row);
                    editColor(color);
                }
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e))
                {
                    // Rebuilt before each display because its items depend on whether a row is
                    // selected at that moment.
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });

        // Capture enter key to edit the color
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // Binding Enter in this map replaces JTable's default Enter action of moving to the next
        // row, so Enter opens the editor for the selected row instead.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editSelectedColor();
            }
        });
    }

    private void editSelectedColor() {
        // With several rows selected, getSelectedRow gives the lowest one, so only that definition
        // is edited.
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            ColorDef color = mFilteredColorDefs.get(row);
            editColor(color);
        }
    }

    private void editColor(ColorDef color) {
        ColorDialog dlg = new ColorDialog(getRootWindow(), color, getAppDefinition());
        dlg.setVisible(true);
        // Only a confirmed dialog rebuilds the table from mColorDefs, reapplying the filter, and
        // flags the app definition as modified; a cancelled one leaves both alone.
        if (dlg.isSuccessful())
        {
            updateTable(mColorDefs);
            getAppDefinition().setModified(true);
        }
    }

    private void updatePopupMenu() {
        // Created once and emptied on later calls so items never pile up across displays.
        if (mPopupMenu == null)
            mPopupMenu = new JPopupMenu();
        else
            mPopupMenu.removeAll();

        // If a color is selected in the table, add the Edit and Reset menu items
        int row = mTable.getSelectedRow();
        // With nothing selected the menu stays empty.
        if (row >= 0)
        {
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedColor());
            mPopupMenu.addSeparator();

            JMenuItem mniColorReset = new JMenuItem(getString("Color_Reset"));
            mPopupMenu.add(mniColorReset);
            mniColorReset.addActionListener(e -> resetSelectedColors());
        }
    }

    private void resetSelectedColors() {
        // Fresh holder filled with the app config's default colors, used only as a lookup by name.
        ColorDefs defaultColors = new ColorDefs("");
        getAppDefinition().getAppConfig().addDefaultColors(defaultColors);

        List<Integer> selectedRows = new ArrayList<>();
        for (int row: mTable.getSelectedRows()) {
            ColorDef colorDef = mFilteredColorDefs.get(row);
            ColorDef defColorDef = defaultColors.getFromName(colorDef.getName());
            // A selected definition with no default of the same name keeps its values but is still
            // reselected afterwards.
            if (defColorDef != null)
            {
                for (ColorMapping mapping: colorDef.getColorMappings()) {
                    // Each mapping takes the default's string for that mapping's own theme, so a
                    // definition with two theme mappings gets two lookups.
                    mapping.setColorString(defColorDef.getColorString(mapping.getColorTheme()));
                }
            }
            // Indices are kept because updateTable removes all rows, which drops the selection;
            // with the filter unchanged the rebuilt rows come back in the same order, so these
            // indices point at the same definitions.
            selectedRows.add(row);
        }
        updateTable(mColorDefs);
        getAppDefinition().setModified(true);
        for (Integer i: selectedRows) {
            mTable.getSelectionModel().addSelectionInterval(i, i);
        }
    }

    public void updateTable(ColorDefs colorDefs) {
        mColorDefs = colorDefs;

        mFilteredColorDefs.clear();
        DefaultTableModel model = (DefaultTableModel)mTable.getModel();
        // Columns are rebuilt on every call from the themes available now, so a change in the
        // theme list reshapes the table.
        List<ColorTheme> colorThemes = getAppDefinition().getAppConfig().getAvailableColorThemes();
        updateColumns(model, colorThemes);
        Object[] objs;
        model.setNumRows(0);
        for (ColorDef color: mColorDefs) {
            // Names are lowercased and compared with the trimmed filter, which filterTable already
            // lowercased, so matching ignores case.
            if (StringUtils.isBlank(mFilterText) || color.getName().toLowerCase().contains(mFilterText.trim()))
            {
                objs = new Object[colorThemes.size()+1];
                objs[0] = color.getName();
                int col = 1;
                for (ColorTheme theme : colorThemes) {
                    String clr = color.getColorString(theme.getName());
                    // A literal hex value is shown uppercased; anything else is resolved for this
                    // theme, and a non-blank result makes the cell "text,code", e.g. "accent"
                    // resolving to "#FF8800" is stored as "accent,#FF8800", which
                    // ColorCellRenderer splits again.
                    if (clr.startsWith("#")) {
                        clr = clr.toUpperCase();
                    } else {
                        String hexCode = getAppDefinition().getAppConfig().replaceColorVarsByHexCode(clr, theme.getName());
                        if (StringUtils.isNotBlank(hexCode))
                            clr = clr + "," + hexCode;
                    }
                    objs[col] = clr;
                    col++;
                }
                model.addRow(objs);
                // Added right after its row so list index and row index stay equal.
                mFilteredColorDefs.add(color);
            }
        }
        TableUtils.updateRowHeights(mTable);
    }

    private void updateColumns(DefaultTableModel model, List<ColorTheme> colorThemes) {
        String[] columnNames = new String[colorThemes.size()+1];
        columnNames[0] = getString("Color_Name");
        for (int i=0; i < colorThemes.size(); i++) {
            columnNames[i+1] = getString("Color_Theme_" + colorThemes.get(i).getName());
        }
        // Replacing the identifiers replaces the table columns, so widths and renderers have to be
        // set again after it, as the lines below do.
        model.setColumnIdentifiers(columnNames);

        TableColumnModel columnModel = mTable.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(75));
        // Column 0 keeps the default renderer; every theme column gets its own ColorCellRenderer.
        for (int i=1; i < columnModel.getColumnCount(); i++) {
            columnModel.getColumn(i).setPreferredWidth(dialogUnitXToPixels(50));
            columnModel.getColumn(i).setCellRenderer(new ColorCellRenderer());
        }
    }

    public void filterTable(String find) {
        // find must be non-null; it is stored lowercase so updateTable's match only needs to trim
        // it.
        mFilterText = find.toLowerCase();
        updateTable(mColorDefs);
    }

    /**
     * Serves as its own icon: setValue stores the parsed color in mColor, and the label paints
     * that color through paintIcon as a swatch left of the text.
     */
    private static class ColorCellRenderer extends DefaultTableCellRenderer implements Icon {
        private Color mColor;

        ColorCellRenderer() {
            super();
            setIcon(this);
            setHorizontalAlignment(LEFT);
        }

        @Override
        protected void setValue(Object value) {
            String colorStr;
            if (value != null)
            {
                colorStr = (String)value;
                // A comma marks the "text,code" form built by updateTable: the first part is
                // shown, the second gives the swatch color.
                if (colorStr.contains(","))
                {
                    List<String> colorStrs = StringUtils.split(colorStr, ',');
                    setText(colorStrs.get(0));
                    mColor = ColorStringUtils.getColorFromString(colorStrs.get(1), Color.WHITE);
                }
                else
                {
                    setText(colorStr);
                    // Plain values, such as uppercased hex strings, serve as both the text and the
                    // swatch source.
                    mColor = ColorStringUtils.getColorFromString(colorStr, Color.WHITE);
                }
            }
            else
            {
                setText("");
                // A null cell clears the swatch color along with the text.
                mColor = null;
            }
        }

        // ============================= Icon Implementation =============================
        @Override
        public int getIconHeight() { return 12; }

        @Override
        public int getIconWidth() { return 30; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.setColor(mColor);
            // The 26 by 10 rectangle starting at (4, 2) reaches x 30 and y 12, the width and
            // height the icon reports.
            g2d.fillRect(4, 2, 26, 10);
            g2d.setColor(Color.LIGHT_GRAY);
            g2d.drawRect(4, 2, 26, 10);
        }
    }
}

/*
 * Shows a list of styles in a read-only Swing table inside a scroll pane, and lets the user
 * filter, edit, add, delete and reset them. The caller supplies the list through setStyles or
 * updateTable(app, styles); updateTable then rebuilds the table rows and mFilteredStyles together,
 * so row i of the table is always element i of mFilteredStyles. Mouse, Enter, Delete and popup
 * actions all map table rows back to styles through getFilteredStyle. Changes are reported to the
 * optional StyleChangeListener and mark the AppDefinition as modified. A style list must be set
 * before updateTable or filterTable runs, because updateTable iterates over it.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.StyleDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Scroll pane holding one styles table; a style that is no longer default is drawn in a separate
 * colour.
 */
public class StylesTablePane extends BaseScrollPane {

    private AppBuilderTable mTable;
    private JPopupMenu mPopupMenu;
    private DefaultTableModel mModel;
    private Styles mStyles;
    /**
     * Holds the styles shown after filtering, in the same order as the table rows; it is cleared
     * and refilled on every updateTable.
     */
    private final Styles mFilteredStyles;
    private final boolean mShowDescription;
    private StyleChangeListener mListener;
    private boolean mShowModifiedStylesInDifferentColor = true;
    /**
     * Off by default, so the Delete key and the Delete menu item do nothing until
     * setAllowDeleteStyle(true) is called.
     */
    private boolean mAllowDeleteStyle = false;
    /**
     * Lower-cased filter text; it stays null until filterTable is called, and updateTable treats a
     * blank value as "show everything".
     */
    private String mFilterText;
    
    /**
     * mShowDescription must be assigned before buildTable, because the column count and column
     * widths depend on it.
     */
    public StylesTablePane(Settings settings, boolean showDescription) {
        super(settings);
        mShowDescription = showDescription;
        mFilteredStyles = new Styles();
        buildTable();
    }

    private void buildTable() {
        mModel = buildTableModel();
        AppBuilderTable table = new AppBuilderTable(mModel, getSettings());
        mTable = table;
        setViewportView(table);
        setBorder(createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));
        
        // Widths are in dialog units: 50/75/150 with the description column, or 50/150 without it.
        table.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
        if (mShowDescription) {
            table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(75));
            table.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(150));
        } else {
            table.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(150));
        }
        
        // DefaultTableModel reports Object as the class of every column, so this one renderer
        // draws all cells.
        table.setDefaultRenderer(Object.class, new StylesTableCellRenderer());
        
        table.addMouseListener(new MouseAdapter() {
            
            // A left double-click on a row opens the edit dialog; rowAtPoint gives -1 below the
            // last row, which getFilteredStyle turns into null.
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable)me.getSource();

                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                    Style style = getFilteredStyle(row);
                    editStyle(style);
                }
            }
            
            // The popup is rebuilt on each right-click, so its items match the rows selected at
            // that moment.
            @Override
            public void mouseClicked(MouseEvent me) {
                // If right mouse button, show popup menu for specific selected value
                JTable table = (JTable) me.getSource();

                if (SwingUtilities.isRightMouseButton(me)) {
                    updatePopupMenu(table);
                    showPopupMenu(mPopupMenu, me);
                }
            }
        });
        
        // Setup the edit operation for when the "Enter" key is pressed.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();
        // This replaces whatever Enter was bound to in this input map, so Enter edits the selected
        // style instead.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JTable table = (JTable)e.getSource();
                // With no selection the row is -1, getFilteredStyle returns null and editStyle
                // ignores it.
                int row = table.getSelectedRow();
                Style style = getFilteredStyle(row);
                editStyle(style);
            }
        });
        // Setup the delete operation for when the "Delete" key is pressed.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedStyles();
            }
        });
    }

    /**
     * Returns null for any row outside the filtered list; for example, row 5 with 3 filtered
     * styles, or row -1, gives null.
     */
    private Style getFilteredStyle(int row) {
        return row >= 0 && row < getFilteredStyles().size() ? getFilteredStyles().get(row) : null;
    }

    /**
     * One popup is reused and emptied on each call. With nothing selected it stays empty. Edit is
     * bold as the main choice, Delete appears only when deletion is allowed, and Reset appears
     * after a separator only when canResetSelectedStyles is true.
     */
    private void updatePopupMenu(JTable table) {
        // Update Popup Menu
        JMenuItem mniEditItem;
        JMenuItem mniDeleteItem;
        JMenuItem mniResetItem;

        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }
        
        int row = table.getSelectedRow();
        if (row >= 0) {
            mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedStyle());
            
            if (isAllowDeleteStyle()) {
                mniDeleteItem = new JMenuItem(getString("Delete"));
                mPopupMenu.add(mniDeleteItem);
                mniDeleteItem.addActionListener(e -> deleteSelectedStyles());
            }
        
            if (canResetSelectedStyles()) {
                mniResetItem = new JMenuItem(getString("Style_Reset_To_Default"));
                mPopupMenu.addSeparator();
                mPopupMenu.add(mniResetItem);
                mniResetItem.addActionListener(e -> resetSelectedStyles());
            }
        }
    }

    /**
     * True as soon as one selected style is not a custom style, since only those have a default to
     * go back to.
     */
    private boolean canResetSelectedStyles() {
        boolean result = false;
        Styles styles = getSelectedStyles();
        for (Style style : styles) {
            if (!style.isCustomStyle()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Checks the first selected row against the filtered list, then collects the style for every
     * selected row; with no selection it returns an empty Styles.
     */
    private Styles getSelectedStyles() {
        Styles styles = new Styles();
        int row = mTable.getSelectedRow();
        if (row >= 0 && row < getFilteredStyles().size()) {
            for (int r : mTable.getSelectedRows()) {
                styles.add(getFilteredStyle(r));
            }
        }
        return styles;
    }

    /**
     * Removes the styles from the full list mStyles, not only from the filtered view, and notifies
     * the listener once per style. updateTable then rebuilds the rows and the filtered list.
     */
    private void deleteSelectedStyles() {
        if (isAllowDeleteStyle()) {
            Styles selectedStyles = getSelectedStyles();
            if (!selectedStyles.isEmpty()) {
                mStyles.removeAll(selectedStyles);
                if (mListener != null) {
                    for (Style style : selectedStyles) {
                        mListener.onStyleDeleted(style);
                    }
                }
                getAppDefinition().setModified();
                updateTable();
            }
        }
    }

    /**
     * The pane changes no style here; the listener performs the reset, and the table is then
     * refreshed to show the result.
     */
    private void resetSelectedStyles() {
        Styles selectedStyles = getSelectedStyles();
        if (!selectedStyles.isEmpty()) {
            for (Style style : selectedStyles) {
                if (mListener != null) {
                    mListener.onStyleResetToDefault(style);
                }
            }
            getAppDefinition().setModified();
            updateTable();
        }
    }

    /**
     * The column titles are filled in by index: with a description the titles are Style,
     * Description, Style_Declarations; otherwise they are Style, Style_Declarations.
     */
    private DefaultTableModel buildTableModel() {
        int col = 0;
        int numCols = mShowDescription ? 3 : 2;
        String[] columnNames = new String[numCols];
        columnNames[col] = getString("Style");
        col++;
        if (mShowDescription) {
            columnNames[col] = getString("Description");
            col++;
        }
        columnNames[col] = getString("Style_Declarations");

        return new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // No cell is edited in place; all edits go through StyleDialog.
                return false;
            }
        };
    }

    /**
     * Section heading rows cannot be edited. A copy taken before the dialog is compared with the
     * style afterwards, because the dialog edits the passed style in place. Only a real change
     * clears the default flag, which makes the renderer draw the row in the modified colour, marks
     * the app modified and notifies the listener.
     */
    private void editStyle(Style style) {
        if (style != null && !style.isStylesSectionHeading()) {
            Style savedStyle = new Style(style);
            StyleDialog dlg = new StyleDialog(getRootWindow(), getAppDefinition(), style);
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                updateTable();
                if (!style.equals(savedStyle)) {
                    style.setIsDefault(false);
                    getAppDefinition().setModified(true);
                    if (mListener != null) {
                        mListener.onStyleChanged(style);
                    }
                }
            }
        }
    }

    /**
     * Passing null to StyleDialog asks for a new style. The result is tagged with the "custom"
     * category and added to both this pane's list and the app config's styles.
     */
    public void addCustomStyle() {
        StyleDialog dlg = new StyleDialog(getRootWindow(), getAppDefinition(), null);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            Style style = dlg.getStyle();
            style.setCategory("custom");
            getStyles().add(style);
            getAppDefinition().getAppConfig().getStyles().add(style);
            updateTable();
            getAppDefinition().setModified(true);
        }
    }

    private void editSelectedStyle() {
        int row = mTable.getSelectedRow();
        Style style = getFilteredStyle(row);
        editStyle(style);
    }

    public void filterTable(String find) {
        // Lower-casing here and in updateTable makes the match case-insensitive; a null argument
        // throws at toLowerCase.
        mFilterText = find.toLowerCase();
        updateTable();
    }

    public void updateTable(AppDefinition app, Styles styles) {
        setAppDefinition(app);
        setStyles(styles);

        updateTable();
    }

    /**
     * A style matches when its name, description or single-line declarations contain the filter
     * text. For example, the filter "bold" matches a declaration "font-weight: bold". The name is
     * used without a null check, unlike description and declarations.
     */
    public void updateTable() {
        mModel.setNumRows(0);
        getFilteredStyles().clear();
        for (Style style : getStyles()) {
            String name = style.getName();
            String description = style.getDescription();
            String declarations = style.getDeclarationsString(CssRuleStyle.SINGLE_LINE);
            
            if (StringUtils.isBlank(mFilterText)
                || (name.toLowerCase().contains(mFilterText)
                || (description != null && description.toLowerCase().contains(mFilterText))
                || (declarations != null && declarations.toLowerCase().contains(mFilterText)))) {
                
                // A heading row shows its description in the first column and leaves the
                // description column blank.
                if (style.isStylesSectionHeading()) {
                    name = description;
                    description = "";
                }
                if (mShowDescription) {
                    mModel.addRow(new Object[] { name, description, declarations });
                } else {
                    mModel.addRow(new Object[] { name, declarations });
                }
                getFilteredStyles().add(style);
            }
        }
        // Row heights are recomputed after the rows are replaced.
        TableUtils.updateRowHeights(mTable);
    }

    public Styles getStyles() {
        return mStyles;
    }

    public void setStyles(Styles styles) {
        this.mStyles = styles;
    }

    private Styles getFilteredStyles() {
        return mFilteredStyles;
    }

    public void setStyleChangeListener(StyleChangeListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks for edits, deletions and resets; the pane calls them only after the change or
     * request has been made.
     */
    public static interface StyleChangeListener {
        void onStyleChanged(Style style);
        void onStyleDeleted(Style style);
        void onStyleResetToDefault(Style style);
    }

    /**
     * A single JLabel is reused for every cell, so each call must set colours, border, font,
     * opacity and text again.
     */
    public class StylesTableCellRenderer extends JLabel implements TableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            // For controlling the spacing between rows of styles
            JLabel cellSpacingLabel = this;

            Style style = getFilteredStyle(row);
            if (style != null) {
                if (isSelected) {
                    // Default styles use the table's own colours; modified ones use the colours
                    // from getModifiedSelectionStyleColor or getModifiedStyleColor.
                    Color fontColor = style.isDefault() ?
                            table.getSelectionForeground() : getModifiedSelectionStyleColor();
                    setForeground(fontColor);
                    setBackground(table.getSelectionBackground());
                } else {
                    Color fontColor = style.isDefault() ?
                            table.getForeground() : getModifiedStyleColor();
                    setForeground(fontColor);
                    setBackground(table.getBackground());
                }
            }
            // Clearing the border first stops the padding from stacking up on every call, so the
            // result is only an empty border of 3, 4, 1 and 4 pixels (top, left, bottom, right).
            setBorder(null);
            // For controlling the spacing of text from top/bottom edges of cell
            cellSpacingLabel.setBorder(
                    new CompoundBorder(
                            new EmptyBorder(
                                    new Insets(3, 4, 1, 4)
                            ),
                            cellSpacingLabel.getBorder()
                    )
            );
            // Every model value is the String name, description or declarations set in
            // updateTable.
            String text = (String) value;
            // Heading rows are bold and, when not selected, get a heading tint derived from the
            // table background.
            if (style != null && style.isStylesSectionHeading()) {
                setFont(getFont().deriveFont(Font.BOLD));
                if (!isSelected) {
                    setBackground(ColorStringUtils.headingColor(table.getBackground()));
                }
            } else {
                setFont(getFont().deriveFont(Font.PLAIN));
            }
            // A JLabel paints its background only when it is opaque.
            setOpaque(true);
            setText(text);

            return this;
        }
    }

    private Color getModifiedStyleColor() {
        // Yellow is used on a dark theme and blue otherwise; if the option is off, modified rows
        // look like default ones.
        Color modifiedColor = getSettings().isThemeDark() ? Color.YELLOW : Color.BLUE;
        return isShowModifiedStylesInDifferentColor() ? modifiedColor : mTable.getForeground();
    }

    private Color getModifiedSelectionStyleColor() {
        // Selected modified rows use cyan when the option is on, and the normal selection
        // foreground when it is off.
        return isShowModifiedStylesInDifferentColor() ? Color.CYAN : mTable.getSelectionForeground();
    }

    private boolean isShowModifiedStylesInDifferentColor() {
        return mShowModifiedStylesInDifferentColor;
    }

    public void setShowModifiedStylesInDifferentColor(boolean value) {
        mShowModifiedStylesInDifferentColor = value;
    }

    private boolean isAllowDeleteStyle() {
        return mAllowDeleteStyle;
    }

    public void setAllowDeleteStyle(boolean value) {
        mAllowDeleteStyle = value;
    }
}

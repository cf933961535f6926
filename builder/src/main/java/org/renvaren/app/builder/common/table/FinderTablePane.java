/*
 * Shows a read-only, single-selection table of finder items (page, tab, item text) narrowed by a
 * search string. The chosen item is reported to a FinderListener on a left double-click or Enter.
 * The full item list is kept unchanged, and filterTable rebuilds a filtered copy and then the rows
 * from it. Row indexes are used directly as indexes into that filtered copy, which updateTable
 * walks in the same order.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FinderItem;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FinderTablePane extends BaseScrollPane {

    /**
     * Full list given at construction; filtering reads it but never changes it.
     */
    private final FinderItems mList;
    /**
     * Items currently shown, in row order.
     */
    private final FinderItems mListFiltered;
	private final AppBuilderTable mTable;
    private final FinderListener mListener;
    
	public FinderTablePane(Settings settings, FinderItems finderItems, FinderListener listener) {
		super(settings);
        mListener = listener;
		
    	JPanel panelColors = new JPanel();
    	panelColors.setLayout(new BoxLayout(panelColors, BoxLayout.Y_AXIS));

		String[] columnNames = new String[] { getString("Finder_Table_Page"), getString("Finder_Table_Tab"), getString("Finder_Table_Item") };
		Object[][] data = new Object[0][];
        DefaultTableModel model = new javax.swing.table.DefaultTableModel(data, columnNames) {
			public boolean isCellEditable(int row, int column){
		        return false; // This causes all cells to be not editable
		    }
		};
		mTable = new AppBuilderTable(model, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(6, 3, 0, 3, Color.LIGHT_GRAY));

        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(30)); //Page column
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(60)); //Tab column
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(250)); //Item column

        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table =(JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                if (row >= 0) {
                    if (me.getClickCount() == 2) {
                        if (me.getButton() == MouseEvent.BUTTON1) {
                            // The row index is used directly on the filtered list.
                            FinderItem item = mListFiltered.get(row);
                            mListener.onFinderItemSelected(item);
                        }
                    }
                }
            }
        });
        final InputMap inputMap = mTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap actionMap = mTable.getActionMap();
    	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "view");
        actionMap.put("view", new AbstractAction() {
            @Override
			public void actionPerformed(ActionEvent e) {
				goToSelectedItem();
			}
        });

        // The constructor only fills the filtered list with every item; the table stays empty
        // until updateTable or filterTable is called.
        mList = finderItems;
		mListFiltered = new FinderItems();
		filterItems("");
	}

    private void goToSelectedItem() {
    	int row = mTable.getSelectedRow();
    	// Both bounds are checked, so a selected row with no matching filtered item is ignored.
    	if (row >= 0 && row < mListFiltered.size()) {
            FinderItem item = mListFiltered.get(row);
            mListener.onFinderItemSelected(item);
    	}
    }

    /**
     * The page title comes from the item's tree node when it has one, otherwise from the localised
     * string for its page id. Page and tab cells get a leading space, with null shown as empty.
     * Row heights are recomputed after the rows are replaced.
     */
    public void updateTable() {
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		model.setNumRows(0);
    	String lang = getSettings().getInterfaceLanguage();
		for (FinderItem item: mListFiltered) {
            Object[] objs = new Object[3];
            String pageTitle = item.hasTreeNode() ? item.getPageTitle() : getString(item.getPageId());
            objs[0] = " " + StringUtils.nullToEmpty(pageTitle);
            objs[1] = " " + StringUtils.nullToEmpty(item.getTabTitle());
            objs[2] = item.getText();
            model.addRow(objs);
		}
        TableUtils.updateRowHeights(mTable);
    }

    
    /**
     * Returns null when no row is selected.
     */
    public FinderItem getSelectedItem() {
    	FinderItem result = null;
    	int row = mTable.getSelectedRow();
    	if (row >= 0) {
    		result = mListFiltered.get(row);
    	}
    	return result;
    }

    /**
     * A blank search keeps every item. Otherwise an item stays if its text, or its tab title when
     * it has one, contains the search ignoring case, so "col" keeps an item whose text is
     * "Colour". find must not be null, and with a non-blank search each item's text must be
     * non-null.
     */
    private void filterItems(String find) {
		mListFiltered.clear();
		String findLower = find.toLowerCase();
		for (FinderItem item: mList) {
			if (!StringUtils.isBlank(find)) {
				if (!item.getText().toLowerCase().contains(findLower) &&
						(!item.hasTabTitle() || !item.getTabTitle().toLowerCase().contains(findLower))) {
					continue;
                }
			}
			mListFiltered.add(item);
		}
    }

	/**
	 * Use this rather than filterItems, so that the rows follow the new filter.
	 */
	public void filterTable(String find) {
		filterItems(find);
		updateTable();
    }
	
	public JTable getTable() {return mTable;}

    /**
     * Receives the item the user picks.
     */
    public interface FinderListener {
    	void onFinderItemSelected(FinderItem item);
    }

}

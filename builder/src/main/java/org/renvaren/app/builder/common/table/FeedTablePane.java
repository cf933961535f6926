/*
 * Lists the current app definition's feeds in a read-only table with id, title and URL columns and
 * lets the user edit or delete them. updateTable rebuilds every row from mFeeds in iteration
 * order, so model row i is mFeeds entry i, which getFeedFromRowIndex relies on when mapping a
 * selection back to a feed. Enter, a left double-click or the right-click menu open a FeedDialog
 * on the selected feed. The delete key strokes or the menu remove the selected feeds and mark the
 * app definition modified. mFeeds stays null until setAppDefinition or setFeeds is called.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.FeedDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.Feeds;

@SuppressWarnings("serial")
public class FeedTablePane extends BaseScrollPane
{
	private final AppBuilderTable mTable;
	private Feeds mFeeds;
	private JPopupMenu mPopupMenu;
	
	public FeedTablePane(Settings settings)
	{
		super(settings);
		
		String[] columnNames = { getString("ID"),
								 getString("Title"),
								 getString("Feed URL") };
		
		// Blocking cell editing keeps a double-click from starting an editor, so the mouse handler
		// below can open the dialog instead.
		DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            // Override method in Table Model to prevent editing of cells
            @Override  
            public boolean isCellEditable(int row, int column) {   
                return false;  
            }  
        };  
		mTable = new AppBuilderTable(model, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(0, 6, 3, 6, Color.LIGHT_GRAY));
		
        TableColumnModel colModel = mTable.getColumnModel();
        // Preferred widths of 50, 100 and 150 dialog units give a 1:2:3 ratio for id, title and
        // URL.
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
        colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
        colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(150));
		
		// This map fires while the table or one of its descendants has focus.
		InputMap inputMap = mTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        
        // addDeleteKeyStrokes registers the delete key strokes in inputMap, and its return value
        // is used as the action-map key for the delete action.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction()
        {
             public void actionPerformed(ActionEvent e)
             {
            	 deleteSelectedFeeds();
             }
        });

        // Overrides the table's default Enter binding, which moves the selection to the next row.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction()
        {
             public void actionPerformed(ActionEvent e)
             {
            	 editSelectedFeed();
             }
        });

		mTable.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent me)
			{
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				// rowAtPoint returns -1 below the last row, so a double-click on empty space does
				// nothing; the first click of a pair has already selected the clicked row, which
				// editSelectedFeed then uses.
				int row = table.rowAtPoint(p);
				if ((row >= 0) && (me.getClickCount() == 2) && 
					(me.getButton() == MouseEvent.BUTTON1))
				{
					editSelectedFeed();
				}
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if ( SwingUtilities.isRightMouseButton( e ) ) { 
					// The menu is rebuilt from the current selection on every right-click, so with
					// nothing selected it has no items.
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}});
	}
	
	private Feed getFeedFromRowIndex(int rowIndex)
	{
		// Maps the view row to its model row, which equals its index in mFeeds because updateTable
		// adds rows in list order.
		int feedIndex = mTable.convertRowIndexToModel(rowIndex);
		return (feedIndex >= 0) ? mFeeds.get(feedIndex) : null;
	}
	
	private void editSelectedFeed()
	{
		int row = mTable.getSelectedRow();
	
		if (row >= 0)
		{
			Feed feed = getFeedFromRowIndex(row);
			if (feed != null)
				editFeed(feed);
		}
	}
	
	private void editFeed(Feed feed)
	{
		// In edit mode the dialog changes this feed in place and never adds to the list.
		FeedDialog dlg = new FeedDialog(getRootWindow(), getSettings(), getAppDefinition().getFeeds(), feed);
		dlg.setVisible(true);
		if (dlg.isSuccessful())
			updateTable();
	}
	
	public void updateTable()
	{
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		// Clears all rows, then adds one per feed; a null mFeeds leaves the table empty.
		model.setNumRows(0);

		if (mFeeds != null)
		{			
			for (Feed feed : mFeeds)
			{		
			    Object[] obj = new Object[3];
			    obj[0] = feed.getId();
			    obj[1] = feed.getTitle();
			    obj[2] = feed.getFeedUrl();

			    model.addRow(obj);
			}
		}			
	}
	
	private void updatePopupMenu()
	{
		// The menu is created on first use and then reused, with removeAll dropping the items of
		// the previous opening.
		if (mPopupMenu == null)
			mPopupMenu = new JPopupMenu();
		else
			mPopupMenu.removeAll();
		
		int row = mTable.getSelectedRow();
		if (row >= 0)
		{
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			mniEditItem.addActionListener(e -> editSelectedFeed());
			// Make Edit item bold
			Font font = mniEditItem.getFont();
			// Bold marks Edit as the default action, the same one a double-click triggers.
			mniEditItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
			
			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedFeeds());

		}
	}

	
	private Feeds getSelectedFeeds()
	{
		// One entry is added per selected row, in selection order, into a new list that does not
		// change mFeeds.
		Feeds feeds = new Feeds();
		int[] selectedRows = mTable.getSelectedRows();
		for (int row : selectedRows)
		{
			Feed feed = getFeedFromRowIndex(row);
			feeds.add(feed);
		}
		
		return feeds;
	}
	
	private void deleteSelectedFeeds()
	{
		int firstSelectedRow = mTable.getSelectedRow();
		if (firstSelectedRow >= 0)
		{
			// Remove the selected rows.
			List<Feed> toRemove = new ArrayList<Feed>();
			int[] rowsToRemove = mTable.getSelectedRows();
			for (int rowToRemove : rowsToRemove)
			{
				Feed feed = getFeedFromRowIndex(rowToRemove);
				toRemove.add(feed);
			}
			// Let's do the remove feed by feed
			for (Feed feed : toRemove)
			{
				mFeeds.remove(feed);
			}
			updateTable();
			// Keeps the selection near the deleted rows, e.g. 5 rows with rows 3 and 4 selected
			// leave 3 rows, and min(3, 2) selects the new last row; if every row was deleted the
			// result is -1 and nothing is selected.
			firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
			if (firstSelectedRow >= 0)
				mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
			getAppDefinition().setModified(true);
		}
	}
	
	@Override
	public void setAppDefinition(AppDefinition app)
	{
		super.setAppDefinition(app);
		// The table now shares the app's Feeds list; updateTable must still be called to show it.
		mFeeds = app.getFeeds();
	}

	public Feeds getFeeds()
	{
		return mFeeds;
	}
	
	public void setFeeds(Feeds feeds)
	{
		// Replaces the list without refreshing the rows; call updateTable afterwards.
		mFeeds = feeds;
	}
}

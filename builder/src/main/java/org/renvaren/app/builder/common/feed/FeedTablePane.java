/*
 * Shows the app's feeds in a read-only two-column Swing table and lets the user edit, delete, open
 * or link them through keys, double-clicks and a right-click menu. Rows are filled from the Feeds
 * list in mFeeds, which setAppDefinition or setFeeds must supply before updateTable runs, and each
 * selected view row is converted to a model index to find its feed in that list. Edits and
 * additions change the app definition and call setModified on it. Deleting also marks the feed's
 * data file and image folder for deletion and then tells the registered listener which feeds went.
 */
package org.renvaren.app.builder.common.feed;

import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemBuilder;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.Feeds;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FeedTablePane extends BaseScrollPane {

	/**
	 * Called only after the removed feeds have left mFeeds, the table has been refreshed and the
	 * app has been marked modified.
	 */
	public interface FeedTableListener {
		public void onFeedsDeleted(Feeds feeds);
	}

	/**
	 * Table rows follow this list's order; while it is null, updateTable shows no rows and any
	 * action that reads a feed has nothing to find.
	 */
	private Feeds mFeeds;
	private final AppBuilderTable mTable;
	/**
	 * Created on the first right-click and then emptied and refilled on each later one, so its
	 * items always match the current selection.
	 */
	private JPopupMenu mPopupMenu;
    private FeedTableListener mListener;

    public FeedTablePane(Settings settings) {
		super(settings);

		String[] columnNames = new String[] { getString("Feeds_Table_Title"),
                                              getString("Feeds_Table_Feed_URL") };
		// No cell can be edited in place; every change goes through FeedDialog instead.
		DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		mTable = new AppBuilderTable(model, settings);
		setViewportView(mTable);

		TableColumnModel colModel = mTable.getColumnModel();
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(100));
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(200));

        // This map's keys work while focus is anywhere inside the table.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // addDeleteKeyStrokes binds the delete keys in the input map and returns the action key
        // they are bound to, so one action handles all of them.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedFeeds();
            }
        });
        // Binding Enter here replaces the table's usual move-to-next-row behaviour for Enter with
        // editing the selected feed.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedFeed();
            }
        });

		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				onTableMousePressed(me);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				onTableMouseClicked(e);
			}
		});
	}

	private void onTableMouseClicked(MouseEvent e) {
		// The menu is rebuilt before it is shown, so its items reflect whatever rows are selected
		// at that moment.
		if (SwingUtilities.isRightMouseButton(e)) {
			updatePopupMenu();
			showPopupMenu(mPopupMenu, e);
		}
	}

	private void onTableMousePressed(MouseEvent me) {
		JTable table = (JTable) me.getSource();
		Point p = me.getPoint();
		int row = table.rowAtPoint(p);
		// The row check ignores double-clicks on empty space below the last row; the edit then
		// acts on the current selection rather than on the clicked row.
		if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
			editSelectedFeed();
		}
	}

	private Feed getFeedFromRowIndex(int rowIndex) {
		// View and model indexes differ when the table is sorted, for example view row 0 could be
		// model row 2, which gives mFeeds.get(2). Model rows match mFeeds positions because
		// updateTable adds them in list order.
		int feedIndex = mTable.convertRowIndexToModel(rowIndex);
		return (feedIndex >= 0) ? mFeeds.get(feedIndex) : null;
	}

	private void editSelectedFeed() {
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			Feed feed = getFeedFromRowIndex(row);
			if (feed != null) {
				editFeed(feed);
			}
		}
	}

	private void editFeed(Feed feed) {
        // FeedDialog changes the feed it is given, so this copy is the only way to tell afterwards
        // whether anything actually changed.
        Feed savedFeed = new Feed(feed);
		FeedDialog dlg = new FeedDialog(getRootWindow(), getSettings(), getAppDefinition(),
                                        getAppDefinition().getFeeds(), feed);
		dlg.setVisible(true);
		// A cancelled dialog leaves the table and the modified flag alone. A dialog that succeeds
		// without a real change still refreshes the table but does not mark the app modified.
		if (dlg.isSuccessful()) {
			updateTable();
			if (!feed.equals(savedFeed)) {
				getAppDefinition().setModified();
			}
		}
	}

	private void viewSelectedFeedData() {
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			Feed feed = getFeedFromRowIndex(row);
			if (feed != null) {
				String url = feed.getFeedUrl();
				FileUtils.viewWebsite(url);
			}
		}
	}

	public void updateTable() {
		DefaultTableModel model = (DefaultTableModel) mTable.getModel();
		// All rows are cleared before refilling, so repeated calls never duplicate rows.
		model.setNumRows(0);
		if (mFeeds != null) {
			for (Feed feed : mFeeds) {
                Object[] obj = new Object[] { feed.getTitle(), feed.getFeedUrl() };
				model.addRow(obj);
			}
		}
	}

    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }

        int row = mTable.getSelectedRow();
        // With no row selected the menu stays empty.
        if (row >= 0) {
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedFeed());

            Font font = mniEditItem.getFont();
            // Bold marks Edit as the default action, the same one that Enter and a double-click
            // perform.
            mniEditItem.setFont(font.deriveFont(Font.BOLD));

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener(e -> deleteSelectedFeeds());

			mPopupMenu.addSeparator();

			JMenuItem mniViewFeedData = new JMenuItem(getString("Feeds_View_Feed_Data"));
			mPopupMenu.add(mniViewFeedData);
			mniViewFeedData.addActionListener(e -> viewSelectedFeedData());

			mPopupMenu.addSeparator();

            // The contents menu options, and the bottom navigation option below, appear only when
            // the settings report isSab or isRab.
            if (isCommonReaderBuilder()) {
                addContentsMenuItemToPopup();
            }

            JMenuItem mniAddToNavigationDrawer = new JMenuItem(getString("Feeds_Add_To_Navigation_Drawer"));
            mPopupMenu.add(mniAddToNavigationDrawer);
            mniAddToNavigationDrawer.addActionListener(e -> addToNavigationDrawer());

            if (isCommonReaderBuilder()) {
                JMenuItem mniAddAsBottomNavigationButton = new JMenuItem(
                        getString("Feeds_Add_To_Bottom_Navigation"));
                mPopupMenu.add(mniAddAsBottomNavigationButton);
                mniAddAsBottomNavigationButton.addActionListener(e -> addAsBottomNavigationButton());
            }
        }
    }

    private boolean isCommonReaderBuilder() {
        return (getSettings().isSab() || getSettings().isRab());
    }

    private void addContentsMenuItemToPopup() {
        JMenu mniAddToContentsMenu = new JMenu(getString("Feeds_Add_To_Contents_Menu"));
        mPopupMenu.add(mniAddToContentsMenu);

        Map<String, String> screens = getSettings().getObjectBuilder().getContentsMenuScreens(getAppDefinition());
        // With more than one screen, each action gets a submenu listing every screen by its
        // display value and passing that screen's key. For example, screens
        // {"a":"Home","b":"Extra"} give two items under each submenu. With one screen or none,
        // plain items pass a null screen id.
        if (screens.size() > 1) {
            JMenu mniAddLinkToFeed = new JMenu(getString("Feeds_Add_Link_To_Feed"));
            mniAddToContentsMenu.add(mniAddLinkToFeed);
            for (Map.Entry<String, String> screen : screens.entrySet()) {
                JMenuItem mniAddToScreen = new JMenuItem(
                        StringUtils.format(getString("Feeds_Add_To_Contents_Menu_Screen"), screen.getValue()));
                mniAddLinkToFeed.add(mniAddToScreen);
                // Each lambda captures its own map entry, so each item targets its own screen.
                mniAddToScreen.addActionListener(e -> addFeedLinkToContentsMenu(screen.getKey()));
            }

            JMenu mniAddFeedItems = new JMenu(getString("Feeds_Add_Feed_Items"));
            mniAddToContentsMenu.add(mniAddFeedItems);
            for (Map.Entry<String, String> screen : screens.entrySet()) {
                JMenuItem mniAddToScreen = new JMenuItem(
                        StringUtils.format(getString("Feeds_Add_To_Contents_Menu_Screen"), screen.getValue()));
                mniAddFeedItems.add(mniAddToScreen);
                mniAddToScreen.addActionListener(e -> addFeedItemsToContentsMenu(screen.getKey()));
            }
        } else {
            JMenuItem mniAddLinkToFeed = new JMenuItem(getString("Feeds_Add_Link_To_Feed"));
            mniAddToContentsMenu.add(mniAddLinkToFeed);
            mniAddLinkToFeed.addActionListener(e -> addFeedLinkToContentsMenu());

            JMenuItem mniAddFeedItems = new JMenuItem(getString("Feeds_Add_Feed_Items"));
            mniAddToContentsMenu.add(mniAddFeedItems);
            mniAddFeedItems.addActionListener(e -> addFeedItemsToContentsMenu());
        }
    }

    private void addFeedLinkToContentsMenu() {
        // A null screen id leaves the choice of screen to the object builder.
        addFeedLinkToContentsMenu(null);
    }

    private void addFeedLinkToContentsMenu(String screenId) {
        Feeds feeds = getSelectedFeeds();
        // With no feeds selected nothing is added and the app is not marked modified.
        if (!feeds.isEmpty()) {
            for (Feed feed : feeds) {
                getSettings().getObjectBuilder().addToContentsMenu(getAppDefinition(), feed, screenId);
            }
            getAppDefinition().setModified();
        }
    }

    private void addFeedItemsToContentsMenu() {
        addFeedItemsToContentsMenu(null);
    }

    private void addFeedItemsToContentsMenu(String screenId) {
        Feeds feeds = getSelectedFeeds();
        if (!feeds.isEmpty()) {
            for (Feed feed : feeds) {
                getSettings().getObjectBuilder().addFeedItemsToContentsMenu(getAppDefinition(), feed, screenId);
            }
            getAppDefinition().setModified();
        }
    }

    private void addToNavigationDrawer() {
        NavigationMenuItems menuItems = getAppDefinition().getAppConfig().getMenuItems();
        addSelectedFeedsToMenuItems(menuItems, true);
    }

    private void addAsBottomNavigationButton() {
        Feeds feeds = getSelectedFeeds();
        if (!feeds.isEmpty()) {
            NavigationMenuItems bottomButtons = getAppDefinition().getAppConfig().getBottomNavigationItems();
            // The check is all-or-nothing: with 3 existing buttons and 3 selected feeds, 6 > 5, so
            // the warning is shown and none are added, even though 2 would fit.
            int maxButtons = 5;
            if (bottomButtons.size() + feeds.size() > maxButtons) {
                showBottomNavigationMaximumWarning(maxButtons);
            } else {
                // false marks these items as bottom navigation buttons rather than drawer entries.
                addFeedsToMenuItems(feeds, bottomButtons, false);
            }
        }
    }

    private void addSelectedFeedsToMenuItems(NavigationMenuItems menuItems, boolean drawer) {
        Feeds feeds = getSelectedFeeds();
        addFeedsToMenuItems(feeds, menuItems, drawer);
    }

    private void addFeedsToMenuItems(Feeds feeds, NavigationMenuItems menuItems, boolean drawer) {
        if (!feeds.isEmpty()) {
            // One builder is shared by all the new items and is told whether they are for the
            // drawer.
            MenuItemBuilder builder = new MenuItemBuilder(getSettings(), getAppDefinition(), drawer);
            for (Feed feed : feeds) {
                NavigationMenuItem item = new NavigationMenuItem();
                item.setType(NavigationMenuItemType.FEED);
                builder.initialiseMenuItem(item);
                // Clears whatever title initialiseMenuItem set, so only the feed's title or id is
                // kept.
                item.getTitle().clear();
                item.setTitle(getFeedTitle(feed));
                // The item points at the feed by its id, not by its URL.
                item.setLink(feed.getId());
                menuItems.add(item);
            }
            getAppDefinition().setModified();
        }
    }

    private String getFeedTitle(Feed feed) {
        String title = feed.getTitle();
        // A blank title falls back to the feed id, so the menu item never gets an empty label.
        if (StringUtils.isBlank(title)) {
            title = feed.getId();
        }
        return title;
    }

    private void showBottomNavigationMaximumWarning(int maxButtons) {
        String message = StringUtils.format(
                getString("Bottom_Navigation_Maximum_Number_Of_Buttons"), maxButtons);
        // The program name is used as the dialog's title.
        JOptionPane.showMessageDialog(getRootPane(), message, getSettings().getProgramName(),
                JOptionPane.WARNING_MESSAGE);
    }

    private Feeds getSelectedFeeds() {
        Feeds feeds = new Feeds();
        int[] selectedRows = mTable.getSelectedRows();
        // Rows come in view order, and any row that maps to no feed is skipped, so the result can
        // be empty but never holds null.
        for (int row : selectedRows) {
            Feed feed = getFeedFromRowIndex(row);
            if (feed != null) {
                feeds.add(feed);
            }
        }
        return feeds;
    }

    private void deleteSelectedFeeds() {
        // getSelectedRow gives the lowest selected view row, which is kept so the selection can be
        // restored near where the deleted rows were.
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            Feeds toRemove = getSelectedFeeds();
            for (Feed feed : toRemove) {
                // Each feed leaves the list even when it has no data file.
                mFeeds.remove(feed);
                String fullFeedFilename = FileManager.getFullFeedFilename(feed,
                        getAppDefinition().getDataDir());
                // The image folder is marked for deletion only when the feed's data file exists.
                if (FileUtils.fileExists(fullFeedFilename)) {
                    FileManager.markFileForDeletion(fullFeedFilename);
                    String folderName = FileManager.getFullFeedImagesFolder(feed,
                            getAppDefinition().getDataDir());
                    FileManager.markFolderForDeletion(folderName);
                }
            }
            // The table must be refreshed first, because the clamp below uses the new row count.
            // For example, deleting rows 3 and 4 of 5 leaves 3 rows, and min(3, 2) selects row 2.
            updateTable();
            // Select the next row after the deleted items
            firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
            // When every row was deleted the clamp gives -1, and nothing is selected.
            if (firstSelectedRow >= 0) {
                mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
            }
            getAppDefinition().setModified();
            // The listener is optional; when none is set, deletion still completes.
            if (mListener != null) {
                mListener.onFeedsDeleted(toRemove);
            }
        }
    }

	@Override
	public void setAppDefinition(AppDefinition app) {
		super.setAppDefinition(app);
		// Replaces any list set through setFeeds, but does not refresh the rows; call updateTable
		// afterwards.
		mFeeds = app.getFeeds();
	}

	public Feeds getFeeds() {
		return mFeeds;
	}

	public void setFeeds(Feeds feeds) {
		// Does not refresh the rows either; call updateTable to show the new list.
		mFeeds = feeds;
	}

	public void setFeedTableListener(FeedTableListener listener) {
	    mListener = listener;
    }
}

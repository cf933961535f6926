/*
 * Provides a JScrollPane base with helpers shared by the builder's table panes. It holds the app
 * definition and settings, localized string lookup, dialog-unit to pixel conversion, padded line
 * borders, mouse-button checks, popups and yes/no dialogs. It also offers reusable table parts:
 * renderers for file sizes, for text with a fallback font and for checkboxes, plus a transfer
 * handler that reorders rows by drag and drop through the Reorderable model interface. The unit
 * converter and the font file manager are created on first use and cached in fields.
 */
package org.renvaren.app.builder.common.table;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BaseScrollPane extends JScrollPane {

	public BaseScrollPane() {
		setDefaultBorder();
	}
	
	public BaseScrollPane(Settings settings) {
		setSettings(settings);
		setDefaultBorder();
	}
	
	protected static String getString(String id) {
		// Looks the id up in the shared StringManager instance; being static, it also serves
		// static nested classes.
		return StringManager.INSTANCE.getString(id);
	}
	
	protected String getStringFormat(String id, Object... args) {
		return StringManager.INSTANCE.getStringFormat(id, args);
	}

	protected void makeMenuItemBold(JMenuItem menuItem) {
		Font font = menuItem.getFont();
		menuItem.setFont(font.deriveFont(Font.BOLD));
	}
	
	protected CompoundBorder createLineBorderWithPadding(int paddingTop,
			int paddingLeft, int paddingBottom, int paddingRight,
			Color lineColor) {
		return SwingUtils.createLineBorderWithPadding(paddingTop, paddingLeft, paddingBottom, paddingRight, lineColor);
	}
	
	protected void setDefaultBorder() {
		// Padding is 4 dialog units on top, 3 at each side and 1 at the bottom, converted against
		// this component's font, inside a light gray line.
		setBorder(createLineBorderWithPadding(dialogUnitYToPixels(4), dialogUnitXToPixels(3), 
				dialogUnitYToPixels(1), dialogUnitXToPixels(3), Color.LIGHT_GRAY));		
	}

	protected void showPopupMenu(JPopupMenu popupMenu, MouseEvent e) {
		SwingUtils.showPopupMenu(popupMenu, e);
	}
	
	public AppDefinition getAppDefinition() {
		return mApp;
	}

	public void setAppDefinition(AppDefinition app) {
		mApp = app;
	}

	public Settings getSettings() {
		return mSettings;
	}

	public void setSettings(Settings settings) {
		this.mSettings = settings;
	}

	protected int dialogUnitXToPixels(int dluX) {
		// Converts with JGoodies' DefaultUnitConverter, measured against this component, so the
		// pixel result scales with its font.
		return getUnitConverter().dialogUnitXAsPixel(dluX, this);
	}

	protected int dialogUnitYToPixels(int dluY) {
		return getUnitConverter().dialogUnitYAsPixel(dluY, this);
	}

	private DefaultUnitConverter getUnitConverter() {
		// The converter singleton is fetched once and kept for later conversions.
		if (mUnitConverter == null) {
			mUnitConverter = DefaultUnitConverter.getInstance();
		}
		return mUnitConverter;
	}

	protected String getFileLastModifiedString(long value) {
		// The value is a millisecond timestamp, formatted as day, short month name, four-digit
		// year and 24-hour time in the default locale and time zone. Zero or negative values give
		// an empty string.
		String result = "";
        if (value > 0) {
        	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	        result = sdf.format (value);
        }
        return result;
	}
	
	protected int showYesNoDialog(String title, String message) {
		// Returns JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION; the dialog is parented to
		// this pane's root pane.
		return JOptionPane.showConfirmDialog(getRootPane(), message, title, JOptionPane.YES_NO_OPTION);
	}
	
	protected int showYesNoDialog(String message) {
		// The title is the program name from settings, so settings must be set.
		return JOptionPane.showConfirmDialog(getRootPane(), message, getSettings().getProgramName(), JOptionPane.YES_NO_OPTION);
	}
	
	protected boolean isDoubleClick(MouseEvent me) {
		// Exactly two clicks count; a triple click does not.
		return me.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(me);
	}
	
	protected boolean isRightMouseButton(MouseEvent me) {
		return SwingUtilities.isRightMouseButton(me);
	}

	/**
	 * The cell value is cast to Integer without a check and shown as text from
	 * StringUtils.getFileSizeAsString. Unselected rows take a per-row background from TableUtils.
	 */
	public static class FileSizeCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = this;
		    if (isSelected)
		    {
		      label.setForeground(table.getSelectionForeground());
		      label.setBackground(table.getSelectionBackground());
		    }
		    else
		    {
		      label.setForeground(table.getForeground());
		      label.setBackground(TableUtils.getNonSelectedBackgroundColor(table, row));
		    }
		    
		    // The border is cleared first, so the compound border holds only padding: 3, 4, 1 and
		    // 4 pixels for top, left, bottom and right.
		    label.setBorder(null);
		    label.setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 4, 1, 4)), label.getBorder()));
		    Integer val = (Integer) value;
	        String sizeStr = StringUtils.getFileSizeAsString(val);
	        label.setText(sizeStr);
	        return label;
		}
	}

	/**
	 * Non-static so it can reach the enclosing pane's font file manager. Colors and padding match
	 * FileSizeCellRenderer, and a null value shows as empty text.
	 */
	public class TextTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = this;
		    if (isSelected)
		    {
		      label.setForeground(table.getSelectionForeground());
		      label.setBackground(table.getSelectionBackground());
		    }
		    else
		    {
		      label.setForeground(table.getForeground());
		      label.setBackground(TableUtils.getNonSelectedBackgroundColor(table, row));
		    }
		    
		    label.setBorder(null);
		    label.setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 4, 1, 4)), label.getBorder()));
	        String text = (value != null) ? value.toString() : "";
	        
	        // handle custom fonts for display only
			if (!FontUtils.canDisplay(table.getFont(), text)) {
				// When the table font lacks glyphs for the text, a custom font of the same size is
				// requested; if none is found, the label keeps its current font.
				Font font = getFontFileManager().getCustomFontForText(text, table.getFont().getSize());
				if (font != null) {
					label.setFont(font);
				}
	        }
	        
	        label.setText(text);
	        return label;
		}
	}
	protected FontFileManager getFontFileManager() {
		// Built on first use from the app definition and settings present at that moment and
		// reused afterwards, so a later setAppDefinition does not reach it.
		if (mFontFileManager == null) {
			mFontFileManager = new FontFileManager(mApp, getSettings());
		}
		return mFontFileManager;
	}

	/**
	 * Lets rows of one JTable be dragged to a new position; the table's model must implement
	 * Reorderable, which does the actual moves. The payload is just a row index in a JVM-local
	 * flavor, and canImport refuses drops onto any other component.
	 */
	public static class TableRowTransferHandler extends TransferHandler {
	    private final DataFlavor localObjectFlavor = new ActivationDataFlavor(
	      Integer.class, DataFlavor.javaJVMLocalObjectMimeType, "Integer Row Index");
	    private final JTable mTable;

	    public TableRowTransferHandler(JTable table) {
	        mTable = table;
	    }

	    @Override
	    protected Transferable createTransferable(JComponent c) {
	        assert (c == mTable);
	        // Only the first selected row index travels; reorderRows reads the rest of the
	        // selection from the table itself.
	        return new DataHandler(mTable.getSelectedRow(), localObjectFlavor.getMimeType());
	    }

	    protected DataFlavor getLocalObjectFlavor() { return localObjectFlavor; }
	    
	    @Override
	    public boolean canImport(TransferHandler.TransferSupport info) {
	    		boolean b = info.getComponent() == mTable && info.isDrop()
	                  && info.isDataFlavorSupported(localObjectFlavor);
	    		// Shows the move or no-drop cursor while dragging; reorderRows and exportDone set
	    		// it back to default.
	    		mTable.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
	        return b;
	    }
	    @Override
	    public int getSourceActions(JComponent c) { return COPY_OR_MOVE; }
	    @Override
	    public boolean importData(TransferHandler.TransferSupport info) {
	        return reorderRows (info);
	    }
	    
	    // re-orders the rows in the table and returns true if a new order resulted.
	    private boolean reorderRows(TransferHandler.TransferSupport info) {
	    		boolean result = false;
	    	JTable target = (JTable) info.getComponent();
		JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
		int index = dl.getRow();
		int max = mTable.getModel().getRowCount();
		// A drop with no row, or past the end, becomes index rowCount, which appends.
		if (index < 0 || index > max) {
		    index = max;
		}

 		// reset the mouse cursor
		target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		try {
		    int rowFrom = (int)info.getTransferable().getTransferData(localObjectFlavor);
	
		    // Dropping the first selected row at its own index does nothing and reports false.
		    if (rowFrom != -1 && rowFrom != index) {
		    		// support dragging multiple rows
		    		int[] selectedRows = mTable.getSelectedRows();
		    		int dropTo = index;
		    		int offset = 0;
		    		// Rows move one at a time. Example with five rows, rows 1 and 2 selected and a
		    		// drop at 4: row 1 goes from 1 to 4 and lands at 3, and offset becomes 1. Row
		    		// 2, now at index 1, goes from 1 to 4 and also lands at 3, pushing row 1 to 2.
		    		// The selection then covers 4 - 2 = 2 through 3. Moving up, rows 3 and 4
		    		// dropped at 1 go to 1 and then 2, because dropTo rises after each move.
		    		for (int selectedRow : selectedRows) {	// we'll assume these are in ascending order
		    			// adjust for removal of lower row indices
		    			int from = selectedRow < index ? selectedRow - offset : selectedRow;
		    			
		    			((Reorderable)mTable.getModel()).reorder(from, dropTo);
		    			
		    			if (dropTo > from) {	// row is being dropped lower so, we removed below
		    				// next row will also keep it's position in order
		    				offset++;
		    			} else {	// row is being dropped higher so, we added above
		    				// increase drop index so next gets put in the same place
		    				dropTo++;
		    			}
		    		}
		    		// adjust the selection
		    		target.getSelectionModel().addSelectionInterval(index - offset, index - offset + selectedRows.length - 1);
		        result = true;
		    }
		} catch (Exception e) {
			// Any failure while reading the transfer or moving rows is printed, and the drop
			// reports false.
			e.printStackTrace();
		}

		return result;
	    }
	    
	    @Override
	    protected void exportDone(JComponent c, Transferable t, int act) {
    		// reset the mouse cursor
		mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    }
	}
	
	/**
	 * Shared checkbox renderer: it sets its own background and clears its border, then delegates
	 * to the table's default renderer for the column class, so a Boolean column shows a checkbox.
	 */
	public static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {
	    public TableCheckBoxCellRenderer() {
	        setHorizontalAlignment(SwingConstants.CENTER);
	    }

	    @Override
	    public Component getTableCellRendererComponent(JTable table, Object value,
	            boolean isSelected, boolean hasFocus, int row, int column) {
	    		if (isSelected) {
	    			setBackground(table.getSelectionBackground());
	    			setBorder(null);
	        } else {
	            setBackground(table.getBackground());
	            setBorder(null);
	        }

	        return table.getDefaultRenderer(table.getColumnClass(column))
                    .getTableCellRendererComponent(table, value, isSelected,
                            hasFocus, row, column);
	    }
	}
	
	
	/**
	 * Set through setAppDefinition; read by getAppDefinition and used once to build the font file
	 * manager.
	 */
	private AppDefinition mApp;
	private Settings mSettings;
	private DefaultUnitConverter mUnitConverter;
	private FontFileManager mFontFileManager;

	public void addFinderItems(AppDefinition app, FinderItems components,
			String pageId, String tabTitle) {
	}

	protected Window getRootWindow() {
		// The window containing this pane, which subclasses pass as owner to the dialogs they
		// open.
		return SwingUtils.getRootWindow(this);
	}
}

/*
 * Shows colour scheme names in a headerless grid, two per row, where each cell is drawn as a
 * swatch in the scheme's primary colour with its name in the control colour. updateTable fills the
 * grid once from the app definition's schemes and selects the first cell. Selection is limited to
 * a single cell, and a change in either the row or the column selection notifies the one
 * registered ActionListener. getSelectedColorScheme and setSelectedColorScheme translate between
 * cells and scheme names. The renderer looks names up in mColorSchemes, which updateTable loads
 * before any name reaches the model.
 */
package org.renvaren.app.builder.common.table;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.lib.common.config.color.ColorScheme;
import org.renvaren.app.lib.common.config.color.ColorSchemes;
import org.renvaren.app.lib.common.utils.MaterialDesignColors;
import org.renvaren.app.lib.common.utils.StringUtils;

@SuppressWarnings("serial")
public class ColorSchemesTablePane extends BaseScrollPane {
	private final AppBuilderTable mTable;
	/**
	 * Loaded on the first getColorSchemes call and never reloaded afterwards.
	 */
	private ColorSchemes mColorSchemes = null;
	private JPopupMenu mPopupMenu;
	private ActionListener mActionListener;
	/**
	 * Fills the unused trailing cells of the last row. getColorSchemeFromTable maps it to null,
	 * and the renderer draws an empty icon for it.
	 */
	private static final String BLANK_CELL = "<blank>";

	public ColorSchemesTablePane(Settings settings) {
		super(settings);
		DefaultTableModel model = buildTableModel();
		mTable = new AppBuilderTable(model, settings);
		setViewportView(mTable);
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		initTable(mTable);
	}

	private void initTable(JTable table) {
		// Remove the header so the names aren't displayed at the top
		table.setTableHeader(null);
		// The model declares no column classes, so this Object renderer draws every cell.
		table.setDefaultRenderer(Object.class, new ImageRenderer());
		// Row and column selection together, under SINGLE_SELECTION, give selection of one cell at
		// a time.
		table.setColumnSelectionAllowed(true);
		table.setRowSelectionAllowed(true);
		// Fixed at 48 px; the swatch image is 10 px shorter, at 38 px.
		table.setRowHeight(getRowHeight());
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final ListSelectionModel rowSM = table.getSelectionModel();
		// Moving within a row changes only the column selection model, so both models are watched.
		// A move to another row and column can therefore notify twice. Adjusting and
		// empty-selection events are skipped.
		rowSM.addListSelectionListener((e) -> {
			if (e.getValueIsAdjusting())
				return;
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (!lsm.isSelectionEmpty()) {
				onSelectionChanged();
			}
		});

		final ListSelectionModel colSM = table.getColumnModel().getSelectionModel();
		colSM.addListSelectionListener((e) -> {
			if (e.getValueIsAdjusting())
				return;
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (!lsm.isSelectionEmpty()) {
				onSelectionChanged();
			}
		});
	}

	private void onSelectionChanged() {
		if (mActionListener != null) {
			// The event passed is null, so the listener has to call getSelectedColorScheme to
			// learn what was chosen.
			mActionListener.actionPerformed(null);
		}
	}

	private int getRowHeight() {
        return 48;
    }

	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
	}

	public DefaultTableModel buildTableModel() {
		final int maxCols = getMaxColumns();
		// An array of nulls: only its length matters, because the header is removed.
		final String[] columnNames = new String[maxCols];
		
		DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		return model;
	}

	public void updateTable() {
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		// The guard stops a repeated call from appending duplicate rows.
		if (model.getRowCount() == 0) { // only intended for when table is empty
			model.setNumRows(0);
			
			final int maxCols = getMaxColumns();
			final ColorSchemes colorSchemes = getColorSchemes();
			
			String[] rowSchemes = new String[maxCols];
			for (int i = 0; i < maxCols; i++) {
				rowSchemes[i] = BLANK_CELL;
			}
			
			// Fills row by row. With three schemes A, B and C, the first row is [A, B], and C is
			// left in a final row [C, <blank>] that the col > 0 check adds.
			int col = 0;
			for (ColorScheme colorScheme : colorSchemes) {
				rowSchemes[col] = colorScheme.getName();
				col++;
				if (col == maxCols) {
					model.addRow(rowSchemes);
					rowSchemes = new String[maxCols];
					for (int i = 0; i < maxCols; i++) {
						rowSchemes[i] = BLANK_CELL;
					}
					col = 0;
				}
			}
			
			if (col > 0) {
				model.addRow(rowSchemes);
			}
			
			// The selection change also fires the listeners, so an already registered
			// ActionListener hears about the first scheme.
			if (!colorSchemes.isEmpty()) {
				// selects the first item in the table
				mTable.changeSelection(0, 0, false, false);
			}
		}
	}

	private ColorSchemes getColorSchemes() {
		if (mColorSchemes == null) {
			mColorSchemes = getAppDefinition().getColorSchemes();
		}
		return mColorSchemes;
	}

	private int getMaxColumns() {
        return 2;
	}

	public void addActionListener(ActionListener actionListener) {
		mActionListener = actionListener;
	}
	
	public String getSelectedColorScheme()
	{
		int row = mTable.getSelectedRow();
		int col = mTable.getSelectedColumn();
		// Returns "" when no cell is selected and null when a blank cell is selected.
		return row >= 0 && col >= 0 ? getColorSchemeFromTable(row, col) : "";
	}

	private String getColorSchemeFromTable(int row, int col) {
		String result = null;
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		Object obj = model.getValueAt(row, col);
		if (obj != null) {
			result = (String)obj;
			if (obj.equals(BLANK_CELL)) {
				result = null;
			}
		}
		return result;
	}
	
	public void setSelectedColorScheme(String colorScheme)
	{
		// Scans row by row. The break leaves only the column loop, so the remaining rows are still
		// scanned.
		for (int row = 0; row < mTable.getRowCount(); row++) {
			for (int col = 0; col < mTable.getColumnCount(); col++) {
				String cs = getColorSchemeFromTable(row, col);
				if (cs != null && cs.equals(colorScheme)) {
					mTable.changeSelection(row, col, false, false);
					break;
				}
			}
		}
	}

    private class ImageRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
    			Object value, boolean isSelected, boolean hasFocus,
    			int row, int column) {

            // Set background color
            if (isSelected) {
                // super is never called, so the background, border and alignment are all set by
                // hand here. The label's text is never set, and the name shows only inside the
                // image.
                setBackground(table.getSelectionBackground());
            } else {
                setBackground(table.getBackground());
            }

            // Set border
            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }
            
            setHorizontalAlignment(SwingConstants.CENTER);
            
            if (value != null) {
    			String colorSchemeName = (String)value;
                if (StringUtils.isNotBlank(colorSchemeName) && !colorSchemeName.equals(BLANK_CELL))
                {
    				ColorScheme colorScheme = mColorSchemes.getFromName(colorSchemeName);
    		        // The string must be in a form Color.decode can parse, otherwise it throws
    		        // NumberFormatException.
    		        String colorStr = MaterialDesignColors.getColor(colorScheme.getPrimaryColor(), colorScheme.getPrimaryColorNumber());
    		        Color backColor = Color.decode(colorStr);
    		        
    		        // 40% of the table's current width; for a 500 px table the image is 200 x 38.
    		        int imgWidth = (int)(table.getWidth() * 0.4);
    		        int imgHeight = getRowHeight() - 10;
    				final BufferedImage img = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
    				// The key replaces spaces with underscores, so "Deep Orange" becomes
    				// "Color_Scheme_Deep_Orange". A result that still starts with the prefix is
    				// taken to mean no translation exists, and the raw name is shown instead.
    				String localizedName = getString("Color_Scheme_" + colorSchemeName.replace(' ', '_'));
    				if (localizedName.startsWith("Color_Scheme_"))
    				{
    					localizedName = colorSchemeName;
    				}
    				
    				drawTableCellColorImage(colorScheme, img, localizedName, backColor);
    				ImageIcon icon = new ImageIcon(img);
    				setIcon(icon);
                }
                else
                {
                	// The renderer is one shared component, so blank cells must reset the icon or
                	// they would show the previous cell's swatch.
                	ImageIcon icon = new ImageIcon();
                	setIcon(icon);
                }
            }
            
            return this;
        }
    }
    
	/***********************************************************************************************
	 * Draw the colour scheme's swatch with its name
	 **********************************************************************************************/
	protected void drawTableCellColorImage(ColorScheme colorScheme,
			BufferedImage image, String text, Color backColor)
	{
		Graphics2D g = image.createGraphics();
		
		g.setColor(backColor);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		
		// All channels at 245 or above, for example (250, 250, 250), gets a 1 px light-gray
		// outline so the swatch stays visible.
		if (isNearWhite(backColor)) {
			g.setColor(Color.LIGHT_GRAY);
			g.setStroke(new BasicStroke(1));
			// Width and height are reduced by 1 because drawRect covers one pixel beyond its given
			// size.
			g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
		}

		try
		{
			// Color.WHITE is passed as the default text colour.
			Color textColor = ColorStringUtils.getColorFromString(colorScheme.getControlColor(), Color.WHITE);

			g.setColor(textColor);

			Font font = getFontForText(g, text);
			g.setFont(font);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
			FontMetrics m = g.getFontMetrics();
			int lineHeight = m.getAscent() + m.getDescent();
			// This is the baseline. With height 38, ascent 13 and descent 3, lineHeight is 16 and
			// y = 16 + 11 = 27; x is a fixed 15 px inset.
			int y = lineHeight + (image.getHeight() - lineHeight) / 2;
			g.drawString(text, 15, y);
		}
		finally
		{
			// Runs even if drawing throws, so the Graphics2D is always released.
			g.dispose();
		}
	}

	private Font getFontForText(Graphics2D g, String text) {
		// Starts from the look-and-feel label font, or the graphics font if there is none, made
		// bold. A fallback from the font file manager is used only if it can display the text, and
		// it keeps the base point size.
		Font baseFont = UIManager.getFont("Label.font");
		if (baseFont == null) {
			baseFont = g.getFont();
		}
		Font font = baseFont.deriveFont(Font.BOLD);
		if (!FontUtils.canDisplay(font, text)) {
			Font fallbackFont = getFontFileManager().getCustomFontForText(text, baseFont.getSize());
			if (FontUtils.canDisplay(fallbackFont, text)) {
			    font = fallbackFont.deriveFont(Font.BOLD, baseFont.getSize2D()); 
			}
		}
		return font;
	}

	private static boolean isNearWhite(Color c) {
		return c.getRed() >= 245 &&
				c.getGreen() >= 245 &&
				c.getBlue() >= 245;
	}
}

/*
 * Shows slideshows in a three-column table: a checkbox, the title and a formatted scripture
 * reference. The caller first calls setSlideshows and then updateTable to fill one row per
 * slideshow, in list order. Row index is also the slideshow's index, and tableChanged relies on
 * that. Ticking a checkbox, pressing space on selected rows, or calling selectAll changes column 0
 * through the model. The resulting cell-update event is what copies the value back into the
 * matching Slideshow's selected flag.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.parser.slideshow.Slideshow;
import org.renvaren.app.lib.scripture.parser.slideshow.Slideshows;

public class SlideshowProjectsTablePane extends BaseScrollPane implements TableModelListener {
	//region constants
	private static final int CHECKBOX_COLUMN_WIDTH_DLU = 30;
	//endregion
	private final AppBuilderTable mTable;
	private DefaultTableModel mModel;
	private Slideshows mSlideshows;
	//region Constructor(s)
	public SlideshowProjectsTablePane(Settings settings) {
		super(settings);
		mModel = buildTableModel();

		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));

		initTable(mTable);

	}
	//endregion

	//region private methods
	private void initTable(JTable table) {
		TableColumnModel colModel = table.getColumnModel();
		// Preferred, minimum and maximum are all set to the same width, so the checkbox column
		// keeps a fixed 30 DLU width when the table is resized.
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(CHECKBOX_COLUMN_WIDTH_DLU));
		colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(CHECKBOX_COLUMN_WIDTH_DLU));
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(CHECKBOX_COLUMN_WIDTH_DLU));
		colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(150));
		colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(100));

		// Set up spacebar to toggle on/off the slideshows in the selected rows
		// Get the input map and action map for the table
		javax.swing.InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		javax.swing.ActionMap actionMap = table.getActionMap();

		// Bind the SPACE key to an action
		inputMap.put(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");

		// Define what the action should do
		actionMap.put("toggle", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggle all selected rows
				toggleSelectedRows();
			}
		});
	}

	private DefaultTableModel buildTableModel() {
		String[] columnNames = new String[]{
				getString(""),
				getString("Title"),
				getString("Reference")
		};

		// The model is stored in the field here as well as returned, so the constructor's
		// assignment and this one refer to the same object.
		mModel = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}

			@Override
			public Class<?> getColumnClass(int column) {
				// Declaring column 0 as Boolean makes JTable use its checkbox editor and renderer
				// for that column.
				if (column == 0)
					return Boolean.class;
				else
					return String.class;
			}
		};

		mModel.addTableModelListener(this);

		return mModel;
	}

	/**
	 * Only single-cell updates get past the guard: the row-insert and row-delete events from
	 * updateTable carry column -1 and return early. For a checkbox change in row 2, the new
	 * Boolean is read from the model and set on the slideshow at index 2. The size check skips
	 * rows with no matching slideshow.
	 */
	public void tableChanged(TableModelEvent e) {
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();
		if (model == null || column < 0 || row < 0)
			return;
		Object data = model.getValueAt(row, column);
		if (column == 0 && row < mSlideshows.size()) {
			Slideshow slideshow = mSlideshows.get(row);
			boolean selected = (Boolean) data;
			if (slideshow.isSelected() != selected) {
				slideshow.setSelected(selected);
			}
		}
	}

	/**
	 * Each selected row is flipped on its own, so a mix of ticked and unticked rows is inverted
	 * rather than set to one value. Writing through setValueAt fires tableChanged, which updates
	 * the slideshow itself.
	 */
	private void toggleSelectedRows() {
		int firstSelected = mTable.getSelectedRow();
		if (firstSelected >= 0) {
			boolean value;
			for (int row : mTable.getSelectedRows()) {
				Slideshow slideshow = mSlideshows.get(row);
				value = !slideshow.isSelected();
				mTable.setValueAt(value, row, 0);
			}
		}
	}
	//endregion

	//region public methods
	public void setSlideshows(Slideshows slideshows) {
		this.mSlideshows = slideshows;
	}
	public void updateTable() {
		// Clearing the rows first means repeated calls rebuild the table rather than append to it.
		mModel.setNumRows(0);
		if (mSlideshows != null) {
			for (Slideshow slideshow : mSlideshows) {
				boolean selected = slideshow.isSelected();
				String title = slideshow.getTitle().getFirstText();
				String reference = formatReference(slideshow.getReferenceRange());
				Object[] obj = new Object[]{
						selected,
						title,
						reference
				};
				mModel.addRow(obj);
			}
		}
		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Builds book chapter:verse, then the end of the range. For book JHN, chapter 3, verses 16 to
	 * 18 it gives "JHN 3:16-18". When the range spans chapters, say 1:1 to 2:3, an en dash and the
	 * end chapter are added: "JHN 1:1–2:3".
	 */
	private String formatReference(Reference ref) {
		StringBuilder sb = new StringBuilder();
		sb.append(ref.getBookId());
		sb.append(" ");
		sb.append(ref.getChapterNumber());
		sb.append(":");
		sb.append(ref.getFromVerse());
		if (ref.isMultipleChapters()) {
			sb.append("\u2013");
			sb.append(ref.getToChapter());
			sb.append(":");
		} else {
			sb.append("-");
		}
		sb.append(ref.getToVerse());
		return sb.toString();
	}

	/**
	 * Check all slideshows
	 */
	public void selectAll() {
		// Row number goes up in step with the iteration, so this assumes the table rows match
		// mSlideshows one for one, as updateTable builds them.
		int row = 0;
		for (Slideshow slideshow : mSlideshows) {
			slideshow.setSelected(true);
			// The slideshow is already true here, so the tableChanged event this fires finds no
			// difference and changes nothing more.
			mTable.setValueAt(slideshow.isSelected(), row, 0);
			row++;
		}
	}
	//endregion
	//region Inner Classes
	private static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {
		TableCheckBoxCellRenderer() {
			this.setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
													   boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				setBackground(table.getSelectionBackground());
			} else {
				setBackground(table.getBackground());
			}

			this.setBorder(null);

			// Drawing is handed to the table's default renderer for the column class, which for
			// column 0 is Boolean, so the cell is drawn as a checkbox.
			return table.getDefaultRenderer(table.getColumnClass(column))
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);
		}
	}
	//endregion
}

/*
 * Shows a lexicon's field configurations in a four-column table (Show, Name, Type, Label), grouped
 * by field type with a bold heading row before each group that has fields. updateTable rebuilds
 * mFieldConfigRows and the table model together, so model row i always describes
 * mFieldConfigRows.get(i); the renderers, mouse and key handlers and tableChanged all index the
 * list this way. Rows exist only after updateTable has been called. Only the Show checkbox can be
 * edited, and tableChanged writes a toggle back to the FieldConfig and marks the lexicon modified.
 * Double-click, Enter or the popup menu open EditFieldDialog, and a successful edit rebuilds the
 * table.
 */
package org.renvaren.app.builder.dictionary.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.builder.dictionary.dialog.EditFieldDialog;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldConfigCompare;
import org.renvaren.app.lib.dictionary.config.FieldConfigList;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class FieldConfigTablePane extends BaseScrollPane implements TableModelListener {
	private Lexicon mLexicon; // this is the Lexicon that has the FieldConfig
	private final JTable mTable;
	/**
	 * Heading rows are also FieldConfig objects here, recognised everywhere by a null
	 * getFieldType(), so this list and the model rows must always be rebuilt together.
	 */
	private List<FieldConfig> mFieldConfigRows; // every row in the table corresponds to an element in this list
	private JPopupMenu mPopupMenu;
	private final Color mHeadingColor;

	public FieldConfigTablePane(Lexicon lexicon, Settings settings) {
		super(settings);
		mLexicon = lexicon;
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// Column order matters: index 0 is the checkbox column that tableChanged, the checkbox
		// renderer and isCellEditable all refer to by number.
		final String [] columnNames = { "Show", getString("Name"), "Type", "Label"};
		
		final DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// Only the "Show" field can be edited.
				return columnIndex == 0;
			}
			
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				// Reporting Boolean for column 0 makes JTable use its checkbox editor and its
				// default Boolean renderer, which FieldsTableCheckBoxCellRenderer delegates to for
				// non-heading rows.
				switch (columnIndex) {
				case 0: return Boolean.class;
				default: return String.class;
				}
			}
		};
		
		mTable = new JTable(model);
		setViewportView(mTable);
		
		// updateTable's setNumRows and addRow also notify this listener, with column set to all
		// columns (-1), which tableChanged ignores.
		model.addTableModelListener(this);
		
		setBorder(createLineBorderWithPadding(8, 3, 6, 3, Color.LIGHT_GRAY));
		
		mTable.setFillsViewportHeight(true);
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		
		// Widths are given in dialog units and converted to pixels, and the Show column is capped
		// so that the last-column auto-resize gives spare width to Label.
		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(25));
		mTable.getColumnModel().getColumn(0).setMaxWidth(dialogUnitXToPixels(25));
		mTable.getColumnModel().getColumn(0).setCellRenderer(new FieldsTableCheckBoxCellRenderer());
		mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(80));
		mTable.getColumnModel().getColumn(1).setCellRenderer(new FieldsTableCellRenderer());
		mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(50));
		mTable.getColumnModel().getColumn(2).setCellRenderer(new FieldsTableCellRenderer());
		mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(200));
		mTable.getColumnModel().getColumn(3).setCellRenderer(new FieldsTableCellRenderer());
		
		mTable.setGridColor(Color.LIGHT_GRAY);
		
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
			    JTable table =(JTable) me.getSource();
			    Point p = me.getPoint();
			    int row = table.rowAtPoint(p);
			    
			    // Only a left-button double-click on an actual row opens the editor; editField
			    // itself ignores heading rows.
			    if ((row >= 0) && (me.getClickCount() == 2) && (me.getButton() == MouseEvent.BUTTON1)) {
			        FieldConfig field = mFieldConfigRows.get(row);
			        editField(field);
			    }
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// The menu is rebuilt on each right-click, so its items reflect the selection at
				// that moment.
				if (SwingUtilities.isRightMouseButton(e)) {
					updatePopupMenu();
				}
				else {
					return;
				}

				// updatePopupMenu adds no item when no row is selected, so this check keeps an
				// empty menu from appearing.
				boolean hasVisibleMenuItems = false;
				for (int i = 0; i < mPopupMenu.getComponentCount(); i++) {
					if (mPopupMenu.getComponent(i).isVisible()) {
						hasVisibleMenuItems = true;
						break;
					}
				}
				if (hasVisibleMenuItems) {
					mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		// Binding Enter in the table's own ancestor map takes precedence over the default Enter
		// action from the look and feel, so Enter edits the selected field.
		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				JTable table = (JTable) e.getSource();
				int row = table.getSelectedRow();
				if (row >= 0) {
					FieldConfig field = mFieldConfigRows.get(row);
					editField(field);
				}
			}
		});
		
		// Background for heading rows, used by both renderers.
		mHeadingColor = new Color(0xe6, 0xe6, 0xe6);
	}

	/**
	 * Reuses one popup menu, clearing its items each time; the edit item is bold to mark it as the
	 * same action a double-click performs.
	 */
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		}
		else {
			mPopupMenu.removeAll();
		}
		
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			JMenuItem mniEditField = new JMenuItem(getString("Fields_Edit"));
			mPopupMenu.add(mniEditField);
			mniEditField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The selection is read again when the item is chosen rather than captured
					// when the menu was built.
					int row = mTable.getSelectedRow();
					if (row >= 0) {
				        FieldConfig field = mFieldConfigRows.get(row);
				        editField(field);
					}
				}
			});
	
			Font font = mniEditField.getFont();
			mniEditField.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
		}
	}

	/**
	 * Sorts the lexicon's field list, then emits, for each FieldType in enum declaration order
	 * that has fields, a heading row followed by that type's fields in sorted order. For example,
	 * two fields of one type and one of another give five rows: heading, field, field, heading,
	 * field. Types with no fields get no heading.
	 */
	public void updateTable(Lexicon lexicon) {
		mLexicon = lexicon;
		
		FieldConfigList fields = lexicon.getConfig().getFieldConfigList();
		mFieldConfigRows = new ArrayList<>(); // every row in the table corresponds to an element in this field
		FieldConfigCompare comparator = new FieldConfigCompare();
		// The sort works in place on the lexicon's own list, and it must come before grouping so
		// that fields keep the comparator's order inside each group.
		Collections.sort(fields, comparator);
		
		for (FieldType type: FieldType.values()) {
			if (!fields.hasFieldType(type)) {
				continue;
			}
			
			// The heading's display name becomes its Name cell; its null getFieldType() is what
			// marks it as a heading.
			FieldConfig heading = new FieldConfig(null, getFieldTypeDisplayName(type));
			mFieldConfigRows.add(heading);
			
			// Find and add each matching field in order...
			for (FieldConfig fc: fields) {
				if (fc.getFieldType() == type) {
					mFieldConfigRows.add(fc);
				}
			}
		}
	
		DefaultTableModel model = (DefaultTableModel) mTable.getModel();
		// Clearing and re-adding rows keeps the model aligned index for index with the newly built
		// mFieldConfigRows.
		model.setNumRows(0);
		
		for (FieldConfig fc: mFieldConfigRows) {
			Object[] objs = new Object[4];
			
			if (fc.getFieldType() != null) {
				String fieldType = getFieldTypeDisplayName(fc.getFieldType());
				// A field with a blank name is listed under its type's display name.
				String name = StringUtils.isNotBlank(fc.getName()) ? fc.getName() : fieldType; 
				objs[0] = fc.isShown();
				objs[1] = name;
				objs[2] =  fieldType;
				String labelText = "";
				
				// Label translations are joined with " | ", so texts "tree" and "arbre" give "tree
				// | arbre"; a separator is added only after non-blank text, so texts "" and
				// "arbre" give just "arbre".
				if (fc.isLabelShown()) {
					for (Translation tr: fc.getLabelTranslations()) {
						if (StringUtils.isNotBlank(labelText)) {
							labelText += " | ";
						}
						labelText += tr.getText();
					}
				}
				else {
					labelText = FieldConfigTablePane.getString("Fields_Label_None");
				}
				objs[3] = labelText;
			}
			else {
				// A null Show value on heading rows is blanked by the checkbox renderer and gives
				// no checkbox.
				objs[0] = null;
				objs[1] = fc.getName();
				objs[2] = "";
				objs[3] = "";
			}
						
			model.addRow(objs);
		}
		
		TableUtils.updateRowHeights(mTable);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		// Reacts only to single-cell changes in the Show column of a real field row, and marks the
		// lexicon modified only when the stored value actually changes, so re-setting the same
		// value leaves it unmodified.
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = mTable.getModel();
		if (model == null) {
			return;
		}
		
		// Row insert and delete events from updateTable arrive with column -1 and stop here.
		if ((column < 0) || (row < 0)) {
			return;
		}
		
        Object data = model.getValueAt(row, column);
        if ((column == 0) && (row < mFieldConfigRows.size())) {
        	FieldConfig uf = mFieldConfigRows.get(row);
        	// A null or non-Boolean value counts as not shown.
        	boolean shown = Boolean.TRUE.equals(data);
        	if ((uf.getFieldType() != null) && (uf.isShown() != shown)) {
        		uf.setShown(shown);
        		mLexicon.setModified();
        	}
        }
	}
	
	/**
	 * Heading rows have no field type, so they open no dialog; isSuccessful is read as soon as
	 * setVisible returns, and the table is rebuilt only after a successful edit.
	 */
	private void editField(FieldConfig field) {
		if (field.getFieldType() != null) {
			EditFieldDialog dlg = new EditFieldDialog((Window) SwingUtilities.getRoot(this), mLexicon, field, getSettings());
			dlg.setVisible(true);
			
			if (dlg.isSuccessful()) {
				updateTable(mLexicon);
			}
		}
	}
	
	/**
	 * Maps each field type to its localised display name; a type not listed yields an empty
	 * string.
	 */
	private String getFieldTypeDisplayName(FieldType type) {
		String result = "";
		
		switch (type) {
		case COMPLEX: result = getString("Field_Type_Complex_Form"); break;
		case CUSTOM_FIELD: result = getString("Field_Type_Custom_Field"); break;
		case EXAMPLE: result = getString("Field_Type_Example"); break;
		case NOTE: result = getString("Field_Type_Note"); break;
		case PRONUNCIATION: result = getString("Field_Type_Pronunciation"); break;
		case RELATION: result = getString("Field_Type_Relation"); break;
		case TRAIT: result = getString("Field_Type_Trait"); break;
		case VARIANT: result = getString("Field_Type_Variant"); break;
		default: break;
		}
		
		return result;
	}
	
	/**
	 * One JLabel instance paints every cell in columns 1 to 3, so font, colours and border are
	 * reset on every call. modelRow indexes mFieldConfigRows directly because this table has no
	 * row sorter.
	 */
	private class FieldsTableCellRenderer extends JLabel implements TableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object aValue, boolean selected, boolean focus, int modelRow, int modelColumn)	{
			boolean isHeading = (mFieldConfigRows.get(modelRow).getFieldType() == null);
			JLabel cellSpacingLabel = this;
			
			if (selected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
				setBorder(null);
			}
			else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
				setBorder(null);
			}
			
			if (cellSpacingLabel != null) {
				// Because the border was just set to null, this wraps nothing and gives 3/4/1/4
				// padding without stacking borders from earlier calls.
				cellSpacingLabel.setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 4, 1, 4)), cellSpacingLabel.getBorder()));
			}
						
			if (isHeading) {
				// The font is derived from the label's current font, which the previous cell may
				// have made bold, so the plain branch is needed to reset it.
				setFont(getFont().deriveFont(Font.BOLD));
				setBackground(mHeadingColor);
			}
			else {
				setFont(getFont().deriveFont(Font.PLAIN));
			}

			// JLabel is transparent by default; without this the selection and heading backgrounds
			// would not be painted.
			setOpaque(true);

			String text = (String) aValue;
			setText(text);
			return this;
		}
	}
	
	/**
	 * Heading rows show an empty cell in the heading colour; field rows get the table's default
	 * Boolean renderer, which draws a checkbox.
	 */
	private class FieldsTableCheckBoxCellRenderer extends DefaultTableCellRenderer	{
		private static final long serialVersionUID = 1L;

		FieldsTableCheckBoxCellRenderer() {
			super();
			
			setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			final boolean isHeading = (mFieldConfigRows.get(row).getFieldType() == null);
			
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setBorder(null);
			}
			else {
				setBackground(table.getBackground());
				setBorder(null);
			}
			
			if (isHeading) {
				JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				comp.setText(null);
				comp.setBackground(mHeadingColor);
				return comp;
			}
			else {
				// Column 0's class is Boolean, so this fetches the standard checkbox renderer.
				return table.getDefaultRenderer(table.getColumnClass(column)).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		}
	}
}

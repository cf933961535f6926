package org.renvaren.app.builder.dictionary.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.builder.dictionary.SemanticDomainManager;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;

/**
 * Editable table of one Semantic Domain per row, showing the domain, its
 * display name, and, if a language has been selected, that language's name
 * for the domain. The table state is reflected into the lexicon as edits are
 * made.
 */
public class SemanticDomainNamesTablePane extends BaseScrollPane {

	// fields
	// --------------------------------------------
	private final JTable mTable;
	private final NamesTableModel mModel;
	private Runnable mChangeListener;
	private Lexicon mLexicon;
	private WritingSystem mLanguage = null;
	
	private static final int COL_DOMAIN = 0;
	private static final int COL_DISPLAY_NAME = 1;
	private static final int COL_LANGUAGE = 2;
	
	// ctor
	// --------------------------------------------
	public SemanticDomainNamesTablePane(Settings settings) {
		super(settings);
		mModel = new NamesTableModel();
		mTable = new JTable(mModel);
		mTable.setFillsViewportHeight(true);
		mTable.setGridColor(Color.LIGHT_GRAY);
		mTable.setSelectionBackground(settings.getSelectionBackgroundColor());
		mTable.getTableHeader().setReorderingAllowed(false);
		// Commit a pending cell edit when the table loses focus, so that typed text is not
		// dropped.
		mTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		mTable.setDefaultRenderer(Object.class, new FallbackNameRenderer());
		setViewportView(mTable);
		this.setBorder(createLineBorderWithPadding(0, 0, 0, 0, Color.LIGHT_GRAY));
	}

	// public methods
	// --------------------------------------------
	public void setChangeListener(Runnable listener) {
		mChangeListener = listener;
	}
	/**
	 * Display the names of the given domains of the given lexicon.
	 */
	public void setDomains(Lexicon lexicon, List<SemanticDomain> domains) {
		// A pending edit is committed before the rows change, so that it is applied to the domain
		// it was started on.
		stopEditing();
		mLexicon = lexicon;
		mModel.setDomains(domains);
		TableUtils.updateRowHeights(mTable);
	}

	/**
	 * Set the language to display in the right-hand column of the table. If the
	 * parameter is null, that column is not shown.
	 */
	public void setLanguage(WritingSystem language) {
		// The comparison is by reference; passing the same language again leaves the columns and
		// any edit unchanged.
		if (language != mLanguage) {
			stopEditing();
			mLanguage = language;
			// The column count depends on mLanguage, so a structure change is fired, not a data
			// change.
			mModel.fireTableStructureChanged();
			TableUtils.updateRowHeights(mTable);
		}
	}
	private void stopEditing() {
		if (mTable.isEditing()) {
			mTable.getCellEditor().stopCellEditing();
		}
	}
	private void onNameChanged() {
		// This is reached only from setValueAt after it has checked that mLexicon is non-null.
		mLexicon.setModified();
		if (mChangeListener != null) {
			mChangeListener.run();
		}
	}
	
	private class NamesTableModel extends AbstractTableModel {
		
		private final List<SemanticDomain> mDomains = new ArrayList<SemanticDomain>();

		void setDomains(List<SemanticDomain> domains) {
			mDomains.clear();
			mDomains.addAll(domains);
			fireTableStructureChanged();
		}

		@Override
		public int getRowCount() {
			return mDomains.size();
		}

		@Override
		public int getColumnCount() {
			// The third column exists only while a language is set; COL_LANGUAGE code paths depend
			// on this and dereference mLanguage.
			return (mLanguage != null) ? 3 : 2;
		}

		@Override
		public String getColumnName(int column) {
			String result;
			if (column == COL_DOMAIN) {
				result = getString("Semantic_Domains_Column_Domain");
			}
			else if (column == COL_DISPLAY_NAME) {
				result = getString("Semantic_Domains_Column_Display_Name");
			}
			else { // COL_LANGUAGE
				result = mLanguage.getFirstNameAndCode();
			}
			return result;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column != COL_DOMAIN;
		}

		@Override
		public Object getValueAt(int row, int column) {
			Object result;
			SemanticDomain domain = mDomains.get(row);
			if (column == COL_DOMAIN) {
				result = domain.getDisplayName();
			}
			else if (column == COL_DISPLAY_NAME) {
				result = SemanticDomainManager.getDisplayName(mLexicon, domain);
			}
			else { // COL_LANGUAGE
				result = SemanticDomainManager.getLanguageName(mLexicon, domain, mLanguage.getCode());
			}
			return result;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Edits made before a lexicon is set are ignored.
			if ((column != COL_DOMAIN) && (mLexicon != null)) {
				SemanticDomain domain = mDomains.get(row);
				// A null value is stored as an empty name, which the renderer then shows as a
				// fallback.
				String name = (value != null) ? value.toString() : "";
				boolean changed;
				if (column == COL_DISPLAY_NAME) {
					changed = SemanticDomainManager.setDisplayName(mLexicon, domain, name);
				}
				else { // column is COL_LANGUAGE
					changed = SemanticDomainManager.setLanguageName(mLexicon, domain,
							mLanguage.getCode(), name);
				}
				// Listeners and the lexicon's modified flag are touched only when the name
				// actually changed.
				if (changed) {
					fireTableCellUpdated(row, column);
					onNameChanged();
				}
			}
		}

		/**
		 * Get the name to display when the actual name for the specified domain
		 * (in the specified column) is empty. For the language column, the
		 * domain's display name is used if it is not empty. Otherwise the
		 * domain's name is used.
		 */
		String getFallbackName(int row, int column) {
			SemanticDomain domain = mDomains.get(row);
			String result = domain.getName();
			if (column == COL_LANGUAGE) {
				String displayName = SemanticDomainManager.getDisplayName(mLexicon, domain);
				if (!displayName.isEmpty()) {
					result = displayName;
				}
			}
			return result;
		}
		
	}
	
	/**
	 * Renderer that uses fallback names, in a distinctive style, for empty name
	 * table cells.
	 */
	private class FallbackNameRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// View indexes are converted to model indexes so that the fallback lookup and the
			// COL_DOMAIN test refer to the model.
			int modelColumn = table.convertColumnIndexToModel(column);
			int modelRow = table.convertRowIndexToModel(row);
			// The domain column never gets a fallback, since it is read-only.
			boolean isEmpty = (modelColumn != COL_DOMAIN) &&
					((value == null) || value.toString().isEmpty());
			Object shown = isEmpty ?
					mModel.getFallbackName(modelRow, modelColumn) : value;
			Component component = super.getTableCellRendererComponent(table,
					shown, isSelected, hasFocus, row, column);
			Font font = table.getFont();
			// Fallback text appears in italics, and in gray when the row is not selected, so it is
			// not mistaken for a stored name.
			component.setFont(isEmpty ? font.deriveFont(Font.ITALIC) : font);
			if (isEmpty && !isSelected) {
				component.setForeground(Color.GRAY);
			}
			else if (!isSelected) {
				// The foreground is reset explicitly because the renderer component is reused, and
				// otherwise gray would carry over to other cells.
				component.setForeground(table.getForeground());
			}
			return component;
		}
		
	}
	
}

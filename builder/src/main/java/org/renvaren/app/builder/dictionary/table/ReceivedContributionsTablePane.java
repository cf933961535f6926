/*
 * Shows received contributions in a six-column read-only table: date, type, word, text,
 * contributor and media markers. The inner model keeps its own list of contributions. A
 * TableRowSorter is attached only for filtering, with sorting turned off on every column, so view
 * rows can differ from model rows and are converted back before lookup. setFonts picks the word
 * column's font and may raise the row height, setFilter narrows the visible rows, and selection
 * listeners receive the selected contribution or null.
 */
package org.renvaren.app.builder.dictionary.table;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.dictionary.contribution.ReceivedContribution;
import org.renvaren.app.builder.dictionary.editor.WritingSystemFonts;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.ContributionJson;

public class ReceivedContributionsTablePane extends BaseScrollPane {
	private static final int COL_DATE = 0;
	private static final int COL_TYPE = 1;
	private static final int COL_WORD = 2;
	private static final int COL_TEXT = 3;
	private static final int COL_FROM = 4;
	private static final int COL_MEDIA = 5;
	/**
	 * These markers serve both as the media column header and as its cell content.
	 */
	private static final String MARKER_AUDIO = "\u266A";
	private static final String MARKER_PHOTO = "\u25A3";

	private final ContributionTableModel mModel;
	private final JTable mTable;
	private final TableRowSorter<ContributionTableModel> mSorter;
	private WritingSystemFonts mFonts;
	/**
	 * Starts empty rather than null so the word renderer always passes a string language key to
	 * the fonts.
	 */
	private String mWordLang = "";

	/**
	 * Creates a table to display the received contributions.
	 */
	public ReceivedContributionsTablePane(Settings settings) {
		super(settings);

		mModel = new ContributionTableModel();
		mTable = new JTable(mModel);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.setFillsViewportHeight(true);
		mTable.setShowGrid(false);

		mSorter = new TableRowSorter<>(mModel);
		mTable.setRowSorter(mSorter);
		// Disabling sorting makes header clicks do nothing, while the sorter still applies row
		// filters.
		for (int c = 0; c < mModel.getColumnCount(); c++) {
			mSorter.setSortable(c, false);	// the user cannot sort the columns
		}

		// Widths are in pixels; only the word column gets the font-aware renderer.
		configureColumn(COL_DATE, 110, false);
		configureColumn(COL_TYPE, 90, false);
		configureColumn(COL_WORD, 120, true);
		configureColumn(COL_TEXT, 220, false);
		configureColumn(COL_FROM, 110, false);
		configureColumn(COL_MEDIA, 50, false);

		setViewportView(mTable);
	}

	/**
	 * Sets the writing system fonts used to render words.
	 */
	public void setFonts(WritingSystemFonts fonts, String wordLang) {
		mFonts = fonts;
		mWordLang = StringUtils.nullToEmpty(wordLang);
		if (mFonts != null) {
			// Row height only grows: with a current height of 16 and a font height of 20 it
			// becomes 24, and a later, smaller font leaves it at 24.
			int height = mTable.getFontMetrics(mFonts.getFont(mWordLang)).getHeight();
			mTable.setRowHeight(Math.max(mTable.getRowHeight(), height + 4));
		}
	}

	/**
	 * Sets the contributions to display in the table.
	 */
	public void setContributions(List<ReceivedContribution> contributions) {
		mModel.setContributions(contributions);
	}

	/**
	 * Filters visible rows by the supplied predicate (null clears the filter).
	 */
	public void setFilter(Predicate<ReceivedContribution> filter) {
		if (filter == null) {
			mSorter.setRowFilter(null);
		} else {
			// The entry identifier is the model row index, so the predicate is tested against the
			// underlying contribution.
			mSorter.setRowFilter(new RowFilter<ContributionTableModel, Integer>() {
				@Override
				public boolean include(Entry<? extends ContributionTableModel, ? extends Integer> entry) {
					return filter.test(mModel.getContribution(entry.getIdentifier()));
				}
			});
		}
	}

	/**
	 * Gets the number of rows that pass the current filter.
	 */
	public int getVisibleCount() {
		// This is the view row count, which already excludes rows the filter hides.
		return mTable.getRowCount();
	}

	/**
	 * Gets the contribution selected in the table (null if none).
	 */
	public ReceivedContribution getSelectedContribution() {
		int viewRow = mTable.getSelectedRow();
		// The selected row is a view index and must be converted before reading the model.
		if ((viewRow >= 0) && (viewRow < mTable.getRowCount())) {
			return mModel.getContribution(mTable.convertRowIndexToModel(viewRow));
		}
		return null;
	}

	/**
	 * Selects the first visible row, if any rows exist.
	 */
	public void selectFirst() {
		if (mTable.getRowCount() > 0) {
			// Row 0 is a view index, the first row that passes the filter.
			mTable.setRowSelectionInterval(0, 0);
		}
	}

	/**
	 * Adds a listener notified when the selected contribution changes.
	 */
	public void addSelectionListener(Consumer<ReceivedContribution> listener) {
		mTable.getSelectionModel().addListSelectionListener(e -> {
			// Adjusting events are skipped, and the listener receives null when the selection is
			// cleared, for example after the model reports its data changed.
			if (!e.getValueIsAdjusting()) {
				listener.accept(getSelectedContribution());
			}
		});
	}

	private void configureColumn(int index, int preferredWidth, boolean isWord) {
		TableColumn column = mTable.getColumnModel().getColumn(index);
		column.setPreferredWidth(preferredWidth);
		if (isWord) {
			// Render the word in the font for the word language.
			column.setCellRenderer(new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					// Passing false for hasFocus keeps the focus border off word cells.
					Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
					if (mFonts != null) {
						// The word text is passed as well, so the font can vary with the word
						// itself.
						c.setFont(mFonts.getFont(mWordLang, value != null ? value.toString() : ""));
					}
					return c;
				}
			});
		}
	}

	/**
	 * Formats a contribution timestamp for compact display.
	 */
	public static String formatTimestamp(String timestamp) {
		// An unparsable timestamp is shown as it is, and null becomes an empty string; month names
		// follow the default locale.
		Date date = ContributionJson.parseTimestamp(timestamp);
		return (date != null) ? new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault())
				.format(date) : StringUtils.nullToEmpty(timestamp);
	}

	/**
	 * Uses the first non-blank contributor detail value in the map's iteration order, or an empty
	 * string if every value is blank.
	 */
	private static String getContributorName(ReceivedContribution item) {
		String result = "";
		for (Map.Entry<String, String> detail : item.getEnvelope().getContributorDetails().entrySet()) {
			if (StringUtils.isNotBlank(detail.getValue())) {
				result = detail.getValue();
				break;
			}
		}
		return result;
	}

	/**
	 * Table model backing the received contributions table.
	 */
	private class ContributionTableModel extends AbstractTableModel {
		private final List<ReceivedContribution> mContributions = new ArrayList<>();

		void setContributions(List<ReceivedContribution> contributions) {
			// The incoming elements are copied into the model's own list, so the caller's list may
			// change later without affecting the table.
			mContributions.clear();
			mContributions.addAll(contributions);
			fireTableDataChanged();
		}

		ReceivedContribution getContribution(int row) {
			return mContributions.get(row);
		}

		@Override
		public int getRowCount() {
			return mContributions.size();
		}

		@Override
		public int getColumnCount() {
			// Six columns, matching COL_DATE through COL_MEDIA.
			return 6;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case COL_DATE:
				return getString("Contributions_Received_Column_Date");
			case COL_TYPE:
				return getString("Contributions_Received_Column_Type");
			case COL_WORD:
				return getString("Contributions_Received_Column_Word");
			case COL_TEXT:
				return getString("Contributions_Received_Column_Text");
			case COL_FROM:
				return getString("Contributions_Received_Column_From");
			default:
				// This default case supplies the COL_MEDIA header.
				return MARKER_AUDIO + " " + MARKER_PHOTO;
			}
		}

		@Override
		public Object getValueAt(int row, int column) {
			ReceivedContribution item = mContributions.get(row);
			Contribution contribution = item.getContribution();
			switch (column) {
			case COL_DATE:
				return formatTimestamp(item.getCreatedAt());
			case COL_TYPE:
				return getString(contribution.isNewWord() ? "Contributions_Received_Type_New_Word"
						: "Contributions_Received_Type_Comment");
			case COL_WORD:
				return contribution.getWord();
			case COL_TEXT:
				// Any run of whitespace, line breaks included, becomes one space, so "a\n\n b"
				// shows as "a b" on a single line.
				return StringUtils.nullToEmpty(contribution.getText()).replaceAll("\\s+", " ");
			case COL_FROM:
				return getContributorName(item);
			default:
				// With both audio and photo the cell is MARKER_AUDIO, a space, then MARKER_PHOTO;
				// with only a photo it is MARKER_PHOTO; with neither it is empty.
				return (contribution.hasAudio() ? (MARKER_AUDIO + " ") : "")
						+ (contribution.hasPhoto() ? MARKER_PHOTO : "");
			}
		}
	}
}

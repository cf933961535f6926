/*
 * Shows a Verses list in a read-only table and lets a double click edit one entry. setLibrary and
 * setVerses supply the data. updateTable rebuilds every row from mVerses in list order, so row i
 * is always verse i, and editVerse relies on this to find the verse for a clicked row. When
 * VerseDialog reports success and the reference changed, the library is marked modified and the
 * table is rebuilt.
 */
package org.renvaren.app.builder.scripture.table;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.builder.scripture.dialog.VerseDialog;
import org.renvaren.app.lib.common.utils.YearMonthDay;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.verseoftheday.Verse;
import org.renvaren.app.lib.scripture.verseoftheday.Verses;

/**
 * Table of verse-of-the-day entries: the date (with its category for special dates) and the
 * reference. A double click opens VerseDialog to change the reference of that entry.
 */
public class VerseTablePane extends BaseScrollPane {
	private final AppBuilderTable mTable;
	/**
	 * Fixed at construction. It decides whether the Category column exists, both in the column
	 * names and in every row updateTable writes.
	 */
	private final boolean mSpecialDates;
	private final DefaultTableModel mModel;
	private AppLibrary mLibrary;
	private Verses mVerses;

	public VerseTablePane(Settings settings, boolean specialDates) {
		super(settings);
		mSpecialDates = specialDates;
		String[] columnNames = mSpecialDates
				? new String[] { getString("Date"), getString("Category"), getString("Verse") }
				: new String[] { getString("Date"), getString("Verse") };
		mModel = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Cells are never edited in place; changes go through VerseDialog instead.
				return false;
			}
		};
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				// rowAtPoint gives -1 for a point below the last row, so a double click on empty
				// space does nothing.
				if (row >= 0 && isDoubleClick(me))
					editVerse(row);
			}
		});
	}

	public void setLibrary(AppLibrary library) {
		mLibrary = library;
		setAppDefinition(library);
	}

	public void setVerses(Verses verses) {
		mVerses = verses;
	}

	public void updateTable() {
		// Clearing first means repeated calls replace the rows rather than add to them. With no
		// verses set, the table stays empty.
		mModel.setNumRows(0);
		if (mVerses != null) {
			for (Verse verse : mVerses) {
				String date = getDateString(verse.getDate());
				String reference = getReferenceString(verse.getReference());
				if (mSpecialDates)
					mModel.addRow(new Object[] { date, VerseDialog.getCategoryString(verse.getCategory()), reference });
				else
					mModel.addRow(new Object[] { date, reference });
			}
		}
		TableUtils.updateRowHeights(mTable);
	}

	private void editVerse(int row) {
		// Ignores a row beyond the verse list, for example when setVerses replaced the list after
		// the last updateTable.
		if (mVerses == null || row >= mVerses.size())
			return;
		Verse verse = mVerses.get(row);
		// The reference is kept before the dialog opens and compared afterwards, so a dialog that
		// ends without changing it leaves the library unmodified.
		String before = verse.getReference();
		VerseDialog dlg = new VerseDialog(getRootWindow(), mLibrary, verse, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful() && !before.equals(verse.getReference())) {
			mLibrary.setModified(true);
			updateTable();
			// The rebuild removes every row, and with them the selection, so the edited row is
			// selected again.
			mTable.setRowSelectionInterval(row, row);
		}
	}

	private static String getDateString(YearMonthDay date) {
		Calendar cal = GregorianCalendar.getInstance();
		// Only the month and day of this date are formatted, as "dd MMMM".
		cal.set(Calendar.YEAR, 2000);	// a leap year, so 29 February can be shown
		cal.set(Calendar.MONTH, date.getMonth() - 1);
		cal.set(Calendar.DAY_OF_MONTH, date.getDay());
		String result = new SimpleDateFormat("dd MMMM").format(cal.getTime());
		// A year of 1000 or less is not shown, so such a date reads as day and month only. Year
		// 2024 is appended, as in "25 December 2024".
		if (date.getYear() > 1000)
			result += " " + date.getYear();
		return result;
	}

	private static String getReferenceString(String ref) {
		Reference reference = new Reference(ref);
		return reference.getBookId() + " " + reference.getChapterNumberAsString() + ":" + reference.getVerseRange();
	}
}

/*
 * Lets the user view the date of a verse-of-the-day entry and pick a new book, chapter and verse
 * range for it, then writes the chosen reference back into the Verse. The constructor builds the
 * form and fills the book combo from the library's first book collection. It then selects the
 * verse's current reference. Choosing a book refills the chapter combo, and choosing a chapter
 * refills the verse combo, so the three combos form a chain. confirm checks the choice against the
 * loaded book before storing it; if the check fails, it shows a warning and leaves the dialog
 * open.
 */
package org.renvaren.app.builder.scripture.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.components.BookCodeComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.utils.YearMonthDay;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.verseoftheday.Verse;
import org.renvaren.app.lib.scripture.verseoftheday.VerseCategory;

public class VerseDialog extends BaseDialog
{
	/**
	 * Library whose first book collection supplies the books, chapters and verses offered and
	 * checked.
	 */
	private final AppLibrary mLibrary;
	/**
	 * Verse being edited; confirm overwrites its reference in place.
	 */
	private final Verse mVerse;
	private final BookCodeComboBox cbxBook;
	private final JComboBox<String> cbxChapter;
	private final JComboBox<String> cbxVerse;

	public VerseDialog(Window owner, AppLibrary library, Verse verse, Settings settings)
	{
		super(owner, getDialogTitle());

		mLibrary = library;
		mVerse = verse;
		setSettings(settings);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JPanel flPanel = new JPanel();
		FormLayout layout = new FormLayout("12dlu, 40dlu, 90dlu, 6dlu, 30dlu, 6dlu, 45dlu, 12dlu", "16dlu, 15dlu, 6dlu, 15dlu");

		flPanel.setLayout(layout);

		// Height in dialog units: 22, 20 and 20 for the form rows plus 50 for the button panel,
		// each converted to pixels.
		int usedHeight = dialogUnitYToPixels(22 + 20 + 20) + dialogUnitYToPixels(50);
		int usedWidth = dialogUnitXToPixels(242);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(owner);

		JLabel lbl = buildLabel(getString("Date"));
		flPanel.add(lbl, "2, 2, 1, 1");

		JLabel dateLabel = buildBoldLabel(getDateAsString(mVerse.getDate()));
		flPanel.add(dateLabel, "3, 2, 5, 1");
		
		lbl = buildLabel(getString("Verse"));
		flPanel.add(lbl, "2, 4, 1, 1");

		cbxBook = new BookCodeComboBox();
		flPanel.add(cbxBook, "3, 4, 1, 1");
 		// The books are added before the listener is attached, so filling the list does not run
 		// updateBookComboBox.
 		cbxBook.addBooks(mLibrary.getFirstBookCollection());
 		ActionListener bookListener = e -> updateBookComboBox();
		cbxBook.addActionListener(bookListener);

		cbxChapter = new JComboBox<String>();
		// Editable, so a chapter not in the list can be typed; confirm rejects it if the book
		// lacks that chapter.
		cbxChapter.setEditable(true);
		flPanel.add(cbxChapter, "5, 4, 1, 1");

		ActionListener chapterListener = e -> updateChapterComboBox();
		cbxChapter.addActionListener(chapterListener);
		
		lbl = buildLabel(getString(" :"));
		flPanel.add(lbl, "6, 4, 1, 1");
		
		cbxVerse = new JComboBox<String>();
		cbxVerse.setEditable(true);
		flPanel.add(cbxVerse, "7, 4, 1, 1");
		
		mainPanel.add(flPanel, BorderLayout.CENTER);
		
		// The current reference is parsed so its parts can preselect the combos. They are set in
		// book, chapter, verse order, the same order in which each combo fills the next.
		Reference ref = new Reference(mVerse.getReference());
		cbxBook.setSelectedBookId(ref.getBookId());
		cbxChapter.setSelectedItem(ref.getChapterNumberAsString());
		cbxVerse.setSelectedItem(ref.getVerseRange());
	}

	/**
	 * Rebuilds the chapter list for the selected book each time the book selection changes.
	 */
	private void updateBookComboBox()
	{
		BaseCommonReaderPanel.updateChapterNumbersInCombo(mLibrary, mLibrary.getFirstBookCollection(),
				cbxChapter, cbxBook.getSelectedBookId(), false);
	}
	
	/**
	 * Rebuilds the verse list for the selected book and the chapter text, which may have been
	 * typed rather than picked.
	 */
	private void updateChapterComboBox()
	{
		String chapterNum = (String)cbxChapter.getSelectedItem();
		BaseCommonReaderPanel.updateVerseNumbersInCombo(mLibrary, mLibrary.getFirstBookCollection(),
				cbxVerse, cbxBook.getSelectedBookId(), chapterNum);
	}
	
	private static String getDialogTitle()
	{
		return StringManager.INSTANCE.getString("Notifications_Verse_Of_The_Day");
	}

	/**
	 * Validates book, then chapter, then verse range. Each step runs only if the one before
	 * passed, so a missing book or chapter skips the later lookups.
	 */
	@Override
	protected void confirm()
	{
		boolean isValidReference = false;

		String bookId = cbxBook.getSelectedBookId();
		String chapterNumber = (String)cbxChapter.getSelectedItem();
		String verseRange = (String)cbxVerse.getSelectedItem();
		
		BookCollection bc = mLibrary.getFirstBookCollection();
		Book book = bc.getBook(bookId);
		if (book != null)
		{
			BookManager bm = new BookManager(mLibrary, getSettings());
			// The book is loaded first so the chapter and verse checks run against its actual
			// content.
			bm.loadBookIfNotAlready(bc, book);
			// The chapter text is converted to a number for this check; getChapter is reached only
			// when the book has that chapter with content.
			if (book.hasNonEmptyChapterNumber(StringUtils.getIntFromString(chapterNumber)))
			{
				Chapter chapter = book.getChapter(chapterNumber);
				if (chapter.hasVerse(verseRange))
				{
					isValidReference = true;
					// Stored as dot-separated parts: book id "JHN", chapter "3" and verses "16-17"
					// give "JHN.3.16-17".
					String refStr = bookId + "." + chapterNumber + "." + verseRange;
					mVerse.setReference(refStr);
					setVisible(false);
				}
			}
		}
		if (!isValidReference)
		{
			String msg = getString("Notifications_Verse_Of_The_Day_Invalid_Reference");
			JOptionPane.showMessageDialog(this.getParent(), msg,
					getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
		}
		
		mSuccess = true;
	}

	/**
	 * Formats the day and full month name for the default locale, adds the year only when it is
	 * above 1000, and appends any categories in parentheses.
	 */
	private String getDateAsString(YearMonthDay date)
	{
		SimpleDateFormat dmFormat = new SimpleDateFormat("dd MMMM");
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, date.getDay());
		// Calendar months are zero-based, so month 12 becomes index 11 (December).
		cal.set(Calendar.MONTH, date.getMonth() - 1);
		cal.set(Calendar.YEAR, 2000);	// Just choosing a leap year
		String dateStr = dmFormat.format(cal.getTime());
		// Years of 1000 or less are left out, so day 25, month 12, year 0 shows only "25
		// December".
		if (date.getYear() > 1000)
			dateStr += " " + date.getYear();
		
		String categoryStr = getCategoryString(mVerse.getCategory());
		if (StringUtils.isNotBlank(categoryStr))
			dateStr += " (" + categoryStr + ")";
		
		return dateStr;
	}

	/**
	 * Joins the localized names of the categories with ", " in the set's iteration order; a null
	 * or empty set gives an empty string.
	 */
	public static String getCategoryString(EnumSet<VerseCategory> category)
	{
		StringBuilder sb = new StringBuilder();
		if (category != null)
		{
			for (VerseCategory c : category)
			{
				if (sb.length() > 0)
					sb.append(", ");
				
				switch (c)
				{
				case CHRISTMAS_DAY:
					sb.append(getString("Christmas_Day")); break;
				case EASTER_SUNDAY:
					sb.append(getString("Easter_Sunday")); break;
				case GOOD_FRIDAY:
					sb.append(getString("Good_Friday")); break;
				case PENTECOST_SUNDAY:
					sb.append(getString("Pentecost_Sunday")); break;
				}
			}
		}
		return sb.toString();
	}
}

/*
 * Wizard page of the new-app dialog where the user picks the canon that orders the Bible books of
 * a book collection. A canon combo box drives the range and tradition labels and writes the chosen
 * canon to the collection on every change. Leaving the page saves and sorts the books. On the
 * first Next after a canon choice, Bible books outside that canon are listed in a yes/no dialog
 * that can remove them, and the page holds the user there once so they can see the result before
 * moving on.
 */
package org.renvaren.app.builder.scripture.dialog.newapp;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.scripture.panel.CanonComboBox;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Canon;

public class NewAppBookOrderPanel extends BaseWizardPage
{
	// Data Members
	//-------------

	private final CanonComboBox cbxCanon;
	private final JLabel mLabelRange;
	private final JLabel mLabelTradition;
	/**
	 * Result of the current Next click; set to false when books outside the canon were found, so
	 * the wizard stays on this page to show the outcome.
	 */
	private boolean mCanMoveToNextPage = true;
	/**
	 * True once the current canon has been checked for books outside it; any canon change resets
	 * it so the next Next checks again.
	 */
	private boolean mCheckedBooksInCanon = false;
	/**
	 * Collection being edited; while null, getBookCollection falls back to the library's first
	 * collection.
	 */
	private BookCollection mBookCollection;
	/**
	 * Makes the default-canon selection in initialise run only on the first initialise, so a later
	 * visit keeps the user's choice.
	 */
	private boolean isInitialised = false;

	// Constructor
	//------------

	public NewAppBookOrderPanel(Settings settings)
    {
		super(settings);

		// Each add constraint below is column, row, column span, row span, so the controls sit in
		// columns 3 and 4 on rows 4, 6 and 8.
		FormLayout layout = new FormLayout(
			"12dlu, 12dlu, 60dlu, 100dlu:grow, 20dlu",
			"20dlu, pref, 16dlu, 15dlu, 8dlu, 12dlu, 8dlu, 12dlu");
		setLayout(layout);

		// A new canon invalidates any earlier books-outside-canon check, refreshes the labels and
		// writes the canon to the collection at once.
		ActionListener actionListener = e ->
		{
			mCheckedBooksInCanon = false;
			updateLabels();
			save();
		};

		JLabel lbl;

		lbl = buildMultiLineLabel(getString("App_New_App_Book_Order_Info"));
		add(lbl, "2, 2, 3, 1");

		lbl = buildBoldLabel(getString("Book_Order_Canon"));
		add(lbl, "3, 4, 1, 1");
		cbxCanon = new CanonComboBox((SabSettings)settings);
		add(cbxCanon, "4, 4, 1, 1");
		cbxCanon.addActionListener(actionListener);

		lbl = buildBoldLabel(getString("Book_Order_Range"));
		add(lbl, "3, 6, 1, 1");
		mLabelRange = buildLabel("");
		add(mLabelRange, "4, 6, 1, 1");

		lbl = buildBoldLabel(getString("Book_Order_Tradition"));
		add(lbl, "3, 8, 1, 1");
		mLabelTradition = buildLabel("");
		add(mLabelTradition, "4, 8, 1, 1");

		mCheckedBooksInCanon = false;
	}

	@Override
	public void initialise()
	{
		super.initialise();

		if (!isInitialised)
		{
			// By default select the canon that the previous BookCollection used.
			int bcCount = getLibrary().getBookCollections().size();
			// The last collection is treated as the new one, so the default comes from the one
			// before it: with three collections, index 1 is used. With one collection or none, the
			// combo keeps its current selection.
			if (bcCount > 1)
			{
				Canon canon = getLibrary().getBookCollections().get(bcCount - 2).getCanon();
				cbxCanon.setSelectedCanon(canon);
			}

			isInitialised = true;
		}

		// Runs on every initialise, not only the first, so the labels always match the combo's
		// current selection.
		updateLabels();
	}

	@Override
	public String getPageTitle()
	{
		return getString("App_New_App_Book_Order_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("App_New_App_Book_Order_Page_Subtitle");
	}

	@Override
	public boolean isPageShown()
	{
		// The page is skipped when the collection holds no Bible book.
		return getBookCollection().hasBibleBook();
	}

	private void updateLabels()
	{
		Canon canon = cbxCanon.getSelectedCanon();
		if (canon != null)
		{
			mLabelRange.setText(canon.getRange());
			mLabelTradition.setText(canon.getTradition());
		}
		else
		{
			mLabelRange.setText("");
			mLabelTradition.setText("");
		}
	}

	@Override
	public void save()
	{
		// save the book order data
		Canon canon = cbxCanon.getSelectedCanon();
		// A null selection (empty combo, or a name appended that is not in the settings' canon
		// list) is passed on as is.
		getBookCollection().setCanon(canon);
	}

	private BookCollection getBookCollection()
	{
		return (mBookCollection != null)? mBookCollection : getLibrary().getFirstBookCollection();
	}

	public void setBookCollection(BookCollection bc)
	{
		mBookCollection = bc;
	}

	private AppLibrary getLibrary()
	{
		return (AppLibrary) getAppDefinition();
	}

	@Override
	protected boolean onBackButtonClick()
	{
		// Going back saves and sorts but never blocks; the books-outside-canon check runs only on
		// Next.
		save();
		reorderBooks();
		return true;
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// Reset on each click so a block from an earlier click does not carry over once the check
		// has already run.
		mCanMoveToNextPage = true;
		save();
		reorderBooks();

		// Tell the user that some books will be excluded, based on the canon they chose.
		if (!mCheckedBooksInCanon)
		{
			// The check runs once per canon choice, so a second Next moves on even if the user
			// kept the books.
			Canon canon = cbxCanon.getSelectedCanon();
			identifyBibleBooksNotInCanon(canon);
		}

		return mCanMoveToNextPage;
	}

	/**
	 * Collects the Bible books of the collection that the canon does not include and, when there
	 * are any, asks the user whether to remove them. Non-Bible books are never listed. The page is
	 * held back whenever the list is non-empty, whatever the answer, and the check is marked done
	 * even for a null canon or an empty list.
	 */
	private void identifyBibleBooksNotInCanon(Canon canon)
	{
		// At most 10 lines of 4 names, so 40 names are shown; with 45 books outside the canon, 40
		// are listed, followed by "and 5 more."
		final int MAX_BOOK_LINES = 10;
		final int BOOKS_PER_LINE = 4;
		if (canon != null)
		{
			// See which books will be removed, based on the canon chosen.
			// But don't let the long list of books run off the end of the screen.
			List<Book> booksNotInCanon = new ArrayList<>();
			for (Book book : getBookCollection().getBooks())
			{
				if (book.isBibleBook() && !book.isInCanon(canon))
				{
					booksNotInCanon.add(book);
				}
			}
			if (!booksNotInCanon.isEmpty())
			{
				mCanMoveToNextPage = false;

				StringBuilder sb = new StringBuilder();
				sb.append("\n");

				int lineCount = 0;
				int bookCountOnLine = 0;
				int listedCount = 0;

				for (Book book : booksNotInCanon)
				{
					// Reached only when an 11th line would start: lineCount is 10 after the 40th
					// name, and listedCount gives how many remain.
					if (lineCount >= MAX_BOOK_LINES)
					{
						int moreCount = booksNotInCanon.size() - listedCount;
						sb.append("\n   and ").append(moreCount).append(" more.");
						break;
					}

					if (lineCount == 0 || bookCountOnLine >= BOOKS_PER_LINE)
					{
						sb.append("\n").append("    ");
						lineCount++;
						bookCountOnLine = 0;
					}
					else
					{
						sb.append(", ");
					}

					sb.append(book.getName());
					bookCountOnLine++;
					listedCount++;
				}

				// Ask the user if they want to exclude these books, based on the canon chosen.
				String msg = StringUtils.format(
					getString("App_New_App_Book_Order_Not_In_Canon_1"), canon.getName()) +
					sb + "\n\n" +
					getString("App_New_App_Book_Order_Not_In_Canon_2") + "\n";

				int result = showYesNoDialog(msg);

				switch (result)
				{
					// Answer 0 removes every listed book, including any cut from the message by
					// the line limit; any other answer keeps them all.
					case 0:
						// exclude books based on canon
						for (Book book : booksNotInCanon)
						{
							getBookCollection().removeBook(book);
						}
						break;
				}
			}
		}

		mCheckedBooksInCanon = true;
	}

	private void reorderBooks()
	{
		getBookCollection().sort();
	}

}

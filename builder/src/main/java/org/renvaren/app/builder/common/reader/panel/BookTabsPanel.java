/*
 * A settings panel for the tabs of one book in a book collection, where the user picks the book's
 * main tab type and adds new tabs. setBook and setBookCollection must be called before update().
 * update() reads the book's tabs by book id, passes the collection, library and tabs to the table
 * pane, then refills the tab-type combo. While it does this the mPauseListeners flag is raised, so
 * that setting the combo's selection does not write back to the book. Adding a tab runs a wizard;
 * on success the last tab in the book's list is reported to the change listener and the table is
 * redrawn.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.reader.components.TabTypeComboBox;
import org.renvaren.app.builder.common.reader.dialog.booktab.addtab.AddBookTabWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.reader.table.BookTablePane;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookTabs;

public class BookTabsPanel extends BaseCommonReaderPanel
{
	// CONSTRUCTOR /////////////////////////////////////////////////////////////////////////////////

	public BookTabsPanel(CommonReaderSettings settings)
	{
		super(settings);

		setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		// top panel contains info at top and buttons at bottom
		JPanel infoPanel = new JPanel();
		// The info area has two 80dlu columns for the label and the combo, a growing filler
		// column, and 6dlu gaps at both edges; its rows are a top gap, the info text, a gap, and
		// the tab-type row.
		FormLayout layout = new FormLayout( // layout columns
			"6dlu, " +		// 1 - gap
			"80dlu, " +		// 2
			"80dlu, " +		// 3
			"10dlu:grow, " +// 4

			"6dlu" +		// 5 - gap
			"",
			// layout rows
			"12dlu, " +	// 1 - gap
			"pref, " +		// 2
			"6dlu, " +		// 3
			"15dlu" +		// 4
			"");
        infoPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Book_Tabs_Info"));
		// A column span of 3 starting at column 2 runs through the growing column 4, so the
		// multi-line text can widen with the panel.
		infoPanel.add(lbl, "2, 2, 3, 1");

		lbl = buildLabel(getString("Book_Tabs_Main_Tab_Type"));
		infoPanel.add(lbl, "2, 4, 1, 1");

		cbxTabType = new TabTypeComboBox();
		infoPanel.add(cbxTabType, "3, 4, 1, 1");
		// Any selection in the combo fires this listener, including selections made by update();
		// changeMainTabType filters those out.
		ActionListener changeTabTypeListener = (ActionEvent e) -> changeMainTabType();
		cbxTabType.addActionListener(changeTabTypeListener);

		JPanel btnPanel = buildButtonPanel();
		JButton btnAdd = new JButton(getString("Book_Tabs_Add_Tab"));
		btnAdd.addActionListener((ActionEvent e) -> addTab());
		btnPanel.add(btnAdd);

		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.SOUTH);

		add(topPanel, BorderLayout.NORTH);

		// The null arguments are not used for display; update() supplies the collection, library
		// and tabs before the table is first drawn.
		mBooksTablePane = new BookTablePane(null, null, getSettings());
		add(mBooksTablePane, BorderLayout.CENTER);
	}

	// PRIVATE METHODS /////////////////////////////////////////////////////////////////////////////

	private void changeMainTabType()
	{
		// update() raises mPauseListeners while it refills and reselects the combo, so only a
		// choice the user makes reaches the book.
		if (!mPauseListeners)
		{
			String tabTypeId = cbxTabType.getSelectedTabTypeId();
			getBook().setTabTypeId(tabTypeId);
		}
	}

	private void addTab()
	{
		// isSuccessful is read as soon as setVisible returns, so the wizard's outcome must already
		// be settled by then.
		AddBookTabWizard dlg = new AddBookTabWizard(this.getRootWindow(), getLibrary(), mBookCollection, mBook, this.getSabSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			BookTabs bookTabs = mBookCollection.getBookTabs(mBook);
			// The new tab is taken to be the last entry in the book's tabs; if the list is empty
			// there is nothing to report or redraw.
			if (!bookTabs.isEmpty())
			{
				// With three tabs, for example, size() - 1 = 2 selects the third tab, and that tab
				// is what the listener receives.
				Book bookTab = mBookCollection.getBookTabs(mBook).get(bookTabs.size() - 1);
				mBookChangeListener.onBookTabAdded(mBookCollection, mBook, bookTab);
				mBooksTablePane.updateTable();
			}
		}
	}

	// PUBLIC METHODS //////////////////////////////////////////////////////////////////////////////

    @Override
    public void update()
    {
		super.update();
        mPauseListeners = true;
		// Tabs are looked up through mBook's book id on mBookCollection, so both must be set
		// before update() runs.
		BookTabs bookTabs = mBookCollection.getOrAddBookTabs(mBook.getBookId());
		mBooksTablePane.setBookCollection(mBookCollection);
		mBooksTablePane.setLibrary(getLibrary());
		mBooksTablePane.setBookTabs(bookTabs);
		mBooksTablePane.updateTable();

		// The combo items are reloaded from the library config on each update, and then the book's
		// stored id is selected, both while listeners are paused.
		cbxTabType.updateItems(getLibrary().getConfig().getTabTypes());
		cbxTabType.setSelectedTabType(mBook.getTabTypeId());

        mPauseListeners = false;
    }

    public Book getBook()
    {
        return mBook;
    }

    public void setBook(Book book)
    {
        mBook = book;
    }

	public BookCollection getBookCollection()
	{
		return mBookCollection;
	}

	public void setBookCollection(BookCollection bc)
	{
		mBookCollection = bc;
	}

	public void setBookChangeListener(BookChangeListener listener)
	{
		mBookChangeListener = listener;
		// The same listener is passed to the table pane, so tabs added here and changes made in
		// the table reach one receiver.
		mBooksTablePane.setBookChangeListener(listener);
	}

	// DATA MEMBERS ////////////////////////////////////////////////////////////////////////////////

    private Book mBook;
	private BookCollection mBookCollection;
	private final BookTablePane mBooksTablePane;
	private final TabTypeComboBox cbxTabType;
	private BookChangeListener mBookChangeListener;
}

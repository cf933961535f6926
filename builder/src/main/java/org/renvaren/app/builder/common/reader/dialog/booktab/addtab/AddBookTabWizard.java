package org.renvaren.app.builder.common.reader.dialog.booktab.addtab;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Two-page wizard: the tab type page, then the book file page. On the final page's Next it adds
 * the tab through BookManager and closes.
 */
public class AddBookTabWizard extends BaseWizardDialog {

    /** Tab type page name */
    private static final String PAGE_TAB_TYPE = "Page-Tab-Type";
    /** Book page name */
    private static final String PAGE_BOOK = "Page-Book";

    private final AddBookTabInfo mInfo;

    /**
     * Create a new instance
     * @param window - parent window
     * @param library - application library
     * @param bc - current book collection
     * @param book - current book
     * @param settings - application settings
     */
    public AddBookTabWizard(Window window, AppLibrary library,
            BookCollection bc, Book book, Settings settings) {

        super(window, StringManager.INSTANCE.getString("Add_Book_Tab_Wizard_Title"), settings);
        // Settings are passed to super and then also set here; the pages read them through
        // getSettings in addPages.
        setSettings(settings);

        // Setup the info object
        mInfo = new AddBookTabInfo();
        // The info object must be filled before addPages, because the type page constructor reads
        // the library from it.
        mInfo.setLibrary(library);
        mInfo.setBookCollection(bc);
        mInfo.setBook(book);

        // Setup the size of the dialog
        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // Size scales with dialog units for the current font, with a floor of 650 by 400 pixels.
        int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
        int width = Math.max(650, unitConverter.dialogUnitXAsPixel(380, this));
        setSize(width, height);

        // Position relative to the parent window
        setLocationRelativeTo(window);

        // Add the pages
        addPages();
        showFirstPage();
    }

    /**
     * Add wizard pages
     */
    private void addPages() {
        // Tab type page
        AddBookTabTypePage pageTabType = new AddBookTabTypePage(getSettings(), mInfo);
        // Pages are shown in the order added, so the tab type is chosen before the book file.
        addPage(pageTabType, PAGE_TAB_TYPE);

        // Book page
        AddBookTabBookPage pageBook = new AddBookTabBookPage(getSettings(), mInfo);
        addPage(pageBook, PAGE_BOOK);
    }

    /**
     * Go to the next step
     */
    @Override
    protected void goNext() {
        // The page's onNextButtonClick has already saved the filename, so the info object is
        // complete here.
        if (isFinalPage()) {
            // Perform the manager operation
            BookManager bookManager = new BookManager(mInfo.getLibrary(),
                    mInfo.getBookCollection(), null, getSettings());
            bookManager.addBookTab(mInfo.getBook(),
                    mInfo.getBookFilename(), mInfo.getTabTypeId());

            // Indicate success and close
            setSuccessful(true);
            // Hides the dialog instead of disposing it, so callers can still check whether it
            // succeeded.
            setVisible(false);
        } else {
            showNextPage();
        }
    }

}

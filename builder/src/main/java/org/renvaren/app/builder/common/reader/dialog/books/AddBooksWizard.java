/*
 * Wizard dialog for adding books to an existing book collection; its pages share one AddBooksInfo
 * holding the library, the collection, the chosen type and the books added. The constructor fills
 * that info before addPages, since each page is updated with the library read from it as soon as
 * it is added. Finishing on the last page adds the audio book images and marks the wizard
 * successful. Cancelling deletes the files of every added book, removes those books from the
 * collection and deletes the contents items recorded in the info.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppBooksPanel;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddBooksWizard extends BaseWizardDialog {
    
    private static final String PANEL_BOOKS_TYPE = "Books-Type";
    private static final String PANEL_BOOKS = "Books";
    private static final String PANEL_BOOKS_AUDIO_ONLY = "Books-Audio-Only";
    private static final String PANEL_BOOKS_AUDIO_SELECT = "Books-Audio-Only-Select-Books";
    private static final String PANEL_BOOKS_AUDIO_NAME = "Books-Audio-Only-Name";
    private static final String PANEL_BOOKS_AUDIO_IMAGE = "Books-Audio-Only-Image";
    private static final String PANEL_BOOKS_AUDIO_FILES = "Books-Audio-Only-Audio-Files";
    private static final String PANEL_BOOKS_CONTENTS = "Books-Contents";
    private static final String PANEL_BOOKS_STORY_IMAGES = "Books-Story-Images";
    
    private final AddBooksInfo mAddBooksInfo;
    private final ImageManager mImageManager;
    
    // Constructors.
    
    public AddBooksWizard(Window window, AppLibrary library, BookCollection bc, Settings settings)
    {
        super(window, StringManager.INSTANCE.getString("Add_Books_Wizard_Title"), settings);

        setSettings(settings);
        
        mAddBooksInfo = new AddBooksInfo();
        // The context, library and collection are set before any page is built, so every page
        // created in addPages sees them.
        mAddBooksInfo.setContext(AddBooksContext.ADD_BOOKS);
        mAddBooksInfo.setLibrary(library);
        mAddBooksInfo.setBookCollection(bc);
        // One ImageManager is built per wizard and passed to the books page.
        mImageManager = new ImageManager(library);
        
        // size the dialog appropriately for this platform
        final DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // The dialog is at least 650 by 400 pixels, or larger when 290 and 380 dialog units
        // convert to more pixels on this platform.
        int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
        int width = Math.max(650, unitConverter.dialogUnitXAsPixel(380, this));
        setSize(width, height);
        setLocationRelativeTo(window);

        // Pages are added only after mAddBooksInfo is filled, because addPage calls page.update
        // with getLibrary, which reads from it.
        addPages();
        
        showFirstPage();
    }
    
    // Methods.
    
    private void addPages()
    {
        // Types.
        AddBooksTypePage pageBooksType = new AddBooksTypePage(getSettings(), mAddBooksInfo);
        addPage(pageBooksType, PANEL_BOOKS_TYPE);
        
        // Books.
        NewAppBooksPanel pageBooks = new NewAppBooksPanel(getSettings(), mAddBooksInfo, 
                getLibrary(), getBookCollection(), mImageManager);
        addPage(pageBooks, PANEL_BOOKS);

        // Paratext project, audio-only book and YouVersion platform pages.
        NewAppDialog.addParatextProjectPages(this, mAddBooksInfo, getSettings());
        NewAppDialog.addAudioOnlyBookPages(this, mAddBooksInfo, getSettings());
        NewAppDialog.addYouVersionPlatformPages(this, mAddBooksInfo, getSettings());
        
        // Download story images
	AddBooksStoryImageDownloadPage pageStoryImages = 
		       new AddBooksStoryImageDownloadPage(getSettings(), mAddBooksInfo);
		addPage(pageStoryImages, PANEL_BOOKS_STORY_IMAGES);

        // Contents.
        AddBooksContentsPage pageContents = new AddBooksContentsPage(getSettings(), mAddBooksInfo);
        addPage(pageContents, PANEL_BOOKS_CONTENTS);
    }
    
    @Override
    public void addPage(BaseWizardPage page, String pageName) {
        super.addPage(page, pageName);
        // The page is updated with the library right after it is registered, so it has the library
        // before it is first shown.
        page.update(getLibrary());
    }

    @Override
    protected void goNext()
    {
        if (isFinalPage()) {
            // Audio book images are added only when the wizard finishes, not as each page is left.
            mAddBooksInfo.addAudioBookImages();
            // Set the result.
            setSuccessful(true);
            setVisible(false);
        }
        else
            showNextPage();
    }

    @Override
    protected void cancel()
    {
        // super.cancel runs first; the clean-up then uses the books and contents items recorded in
        // mAddBooksInfo.
        super.cancel();
        
        // Remove all the books.
        List<Book> booksAdded = mAddBooksInfo.getBooksAdded();
        for (Book book : booksAdded) {
            // Each book's files are deleted before the book is removed from the collection.
            CommonReaderFileManager.deleteBookFiles(getLibrary(), getBookCollection(), book);
            getBookCollection().removeBook(book);
        }
        
        // Remove any contents.
        for (ContentsItem item : mAddBooksInfo.getContentsItems())
            getLibrary().getContents().deleteItem(item);
    }
    
    public AppLibrary getLibrary()
    {
        // Read from mAddBooksInfo, which holds the library passed to the constructor.
        return mAddBooksInfo.getLibrary();
    }
    
    public BookCollection getBookCollection()
    {
        // Read from mAddBooksInfo, which holds the book collection passed to the constructor.
        return mAddBooksInfo.getBookCollection();
    }
}

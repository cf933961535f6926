/*
 * Runs a multi-page wizard that adds one book collection to an app library. The constructor adds a
 * placeholder collection to the library at once and starts loading the available Bible versions in
 * the background. It then builds the pages, which share the collection and an AddBooksInfo, and
 * shows the first page. On the final page, goNext imports any chosen additional Bible versions. It
 * then either drops the placeholder (common-Bibles type) or keeps it, updating the about text and
 * recording it. Cancelling also removes the placeholder, and callers read the result through
 * getAddedBookCollections.
 */
package org.renvaren.app.builder.common.reader.dialog.bookcollection;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.panel.LanguagePanel;
import org.renvaren.app.builder.common.reader.books.BiblesManager;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksContext;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksStoryImageDownloadPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksTypePage;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppBookNamesPanel;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppBooksAdditionalVersionsPage;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppBooksPanel;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppCopyrightTextPanel;
import org.renvaren.app.builder.common.reader.dialog.newapp.NewAppDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddBookCollectionWizard extends BaseWizardDialog {
	
	/**
	 * Keys under which each page is registered through addPage.
	 */
	private static final String PANEL_NAME = "Name";
	private static final String PANEL_BOOKS_TYPE = "Books-Type";
	private static final String PANEL_BOOKS = "Books";
	private static final String PANEL_BOOKS_STORY_IMAGES = "Books-Story-Images";
	private static final String PANEL_BOOK_NAMES = "Books-Names";
	private static final String PANEL_BOOKS_ADDITIONAL = "Books-Additional";
	private static final String PANEL_COPYRIGHT = "Copyright";
	private static final String PANEL_RESTRICTIONS = "Restrictions";
	private static final String PANEL_FOOTER = "Footer";
	private static final String PANEL_LANGUAGE = "Language";
	
	private final AppLibrary mLibrary;
	private final AddBooksInfo mAddBooksInfo;
	private final BookCollection mBookCollection;
	private final ImageManager mImageManager;
	/**
	 * Started in the constructor and handed to the additional-versions page, so the version list
	 * can load while the user works through the earlier pages.
	 */
	private final CompletableFuture<List<BiblesManager.BookCollectionInfo>> mAvailableBibleVersionsFuture;
	/**
	 * Filled only on finish: the placeholder collection (unless the type is COMMON_BIBLES) plus
	 * every collection imported as an additional version.
	 */
	private final List<BookCollection> mAddedBookCollections;
	/**
	 * Kept as a field so onBeforeFinish can save it; null until addPages runs.
	 */
	private NewAppBooksAdditionalVersionsPage mAdditionalVersionsPage;

	public AddBookCollectionWizard(Window owner, AppLibrary library, Settings settings) {
		super(owner, StringManager.INSTANCE.getString("Book_Collection_Wizard_Title"), settings);
		setSettings(settings);
		mLibrary = library;
		// The collection is part of the library from here on, so cancel and the common-Bibles
		// finish path must remove it again.
		mBookCollection = mLibrary.addBookCollection();
		mAddBooksInfo = new AddBooksInfo();
		mAddBooksInfo.setContext(AddBooksContext.ADD_BOOK_COLLECTION);
		mAddBooksInfo.setBookCollection(mBookCollection);
		mAddBooksInfo.setLibrary(mLibrary);
		mImageManager = new ImageManager(mLibrary);
		
		// Loading starts before the pages are built, so the result may already be available when
		// the additional-versions page is reached.
		mAvailableBibleVersionsFuture = BiblesManager.loadAvailableBibleVersionsInBackground(getSettings());
		mAddedBookCollections = new ArrayList<>();

		DefaultUnitConverter dc = DefaultUnitConverter.getInstance();
		// Sizes are given in dialog units and converted to pixels for the current font, with
		// floors of 650 x 400; e.g. if 380 horizontal units come to 600 pixels, the width is still
		// 650.
		int h = Math.max(400, dc.dialogUnitYAsPixel(290, this));
		int w = Math.max(650, dc.dialogUnitXAsPixel(380, this));
		setSize(w, h);
		setLocationRelativeTo(owner);

		// Must run after all fields are set, because the pages take these fields in their
		// constructors and addPage calls update(mLibrary) on each page.
		addPages();
		showFirstPage();
	}
	
	protected void addPages() {
		// The type is reset before the type page is built; isAdditionalBiblesType later reads
		// whatever the user chose here.
		mAddBooksInfo.setType(AddBooksType.DEFAULT);
		AddBooksTypePage booksTypePage = new AddBooksTypePage(getSettings(), mAddBooksInfo);
		addPage(booksTypePage, PANEL_BOOKS_TYPE);

		NewAppBooksPanel panelBooks = new NewAppBooksPanel(getSettings(), mAddBooksInfo, mLibrary, mBookCollection, mImageManager);
		addPage(panelBooks, PANEL_BOOKS);

		mAdditionalVersionsPage = new NewAppBooksAdditionalVersionsPage(getSettings(), mAddBooksInfo, mAvailableBibleVersionsFuture);
		addPage(mAdditionalVersionsPage, PANEL_BOOKS_ADDITIONAL);
		
		NewAppDialog.addParatextProjectPages(this, mAddBooksInfo, getSettings());
		NewAppDialog.addAudioOnlyBookPages(this, mAddBooksInfo, getSettings());
		
		NewAppDialog.addYouVersionPlatformPages(this, mAddBooksInfo, getSettings());

		AddBooksStoryImageDownloadPage storyImagesPage = new AddBooksStoryImageDownloadPage(getSettings(), mAddBooksInfo);
		addPage(storyImagesPage, PANEL_BOOKS_STORY_IMAGES);

		// Pages added by a subclass land between the story-images page and the book-names page.
		addPagesAfterBooksPage();

		NewAppBookNamesPanel panelBookNames = new NewAppBookNamesPanel(getSettings(), mLibrary, mBookCollection);
		addPage(panelBookNames, PANEL_BOOK_NAMES);

		// Language page. Hidden for additional bible book collection.
		LanguagePanel languagePage = new LanguagePanel(getSettings(), mLibrary, true, "Language_Info_Book_Collection") {
			@Override
			public boolean isPageShown() {
				return !isAdditionalBiblesType();
			}
			
			@Override
			protected boolean onNextButtonClick() {
				// The collection name is derived only when the base page accepts the Next click.
				boolean result = super.onNextButtonClick();
				if (result) {
					updateBookCollectionNameFromLanguagePage();
				}
				return result;
			}
		};
		// The page is seeded with the collection's own writing system, which
		// updateBookCollectionNameFromLanguagePage then reads the name from.
		languagePage.setWritingSystem(mBookCollection.getWritingSystem());
		addPage(languagePage, PANEL_LANGUAGE);

		AddBookCollectionNamePage bookCollectionNamePage = new AddBookCollectionNamePage(getSettings(), mAddBooksInfo, mBookCollection);
		addPage(bookCollectionNamePage, PANEL_NAME);

		NewAppCopyrightTextPanel copyrightPanel = new NewAppCopyrightTextPanel(getSettings(), mLibrary, mAddBooksInfo, mBookCollection);
		addPage(copyrightPanel, PANEL_COPYRIGHT);
		
		AddBookCollectionFooterPage aboutPage = new AddBookCollectionFooterPage(getSettings(), mAddBooksInfo, mBookCollection);
		addPage(aboutPage, PANEL_FOOTER);

		AddBookCollectionRestrictionsPage restrictionsPage = new AddBookCollectionRestrictionsPage(getSettings(), mAddBooksInfo, mBookCollection);
		addPage(restrictionsPage, PANEL_RESTRICTIONS);
	}
	
	protected void addPagesAfterBooksPage() {
		// For subclass implementation.
	}

	private boolean isAdditionalBiblesType() {
		return mAddBooksInfo.getType() == AddBooksType.COMMON_BIBLES;
	}

	/**
	 * Takes the writing system's name for Translations.DEFAULT; a blank name leaves both the
	 * collection name and its abbreviation unchanged.
	 */
	private void updateBookCollectionNameFromLanguagePage() {
		WritingSystem writingSystem = mBookCollection.getWritingSystem();
		String name = writingSystem.getNames().getStringForLanguageOrDefaultOrFirst(Translations.DEFAULT);
		if (StringUtils.isNotBlank(name)) {
			mBookCollection.setName(name);
			// Abbreviations need to be less than 10 characters.
			mBookCollection.setAbbrev(getBookCollectionAbbrevFromLanguage(writingSystem, name));
		}
	}
	
	private String getBookCollectionAbbrevFromLanguage(WritingSystem writingSystem, String name) {
		// E.g. "Tok Pisin" (9 characters) is used as is, while a 10-character name such as
		// "Portuguese" becomes its upper-cased primary language code; a blank code falls back to
		// the full name.
		if (name.length() < 10) {
			return name;
		}
		// Abbreviations need to be less than 10 characters.
		String languageCode = writingSystem.getLanguageTag().getPrimaryLanguage();
		return StringUtils.isNotBlank(languageCode) ? languageCode.toUpperCase(Locale.ROOT) : name;
	}
	
	/**
	 * Every page registered through this method is updated with the library as soon as it is
	 * added.
	 */
	@Override
	public void addPage(BaseWizardPage panel, String key) {
		super.addPage(panel, key);
		panel.update(mLibrary);
	}

	@Override
	protected void goNext() {
		// On the final page Next acts as Finish; on any other page it just advances.
		boolean finish = isFinalPage();
		if (finish) {
			// When the import fails the method returns early, leaving the wizard open on the final
			// page with nothing recorded.
			if (!onBeforeFinish()) {
				return;
			}
			// For the common-Bibles type only the imported collections are kept, so the
			// placeholder is dropped.
			if (isAdditionalBiblesType()) {
				removePlaceholderBookCollection();
			} else {
				updateAboutBox();
				mAddedBookCollections.add(mBookCollection);
				// Audio book images are added only for the kept collection.
				mAddBooksInfo.addAudioBookImages();
			}
			// Hides rather than disposes, so the caller can still read the success flag and the
			// added collections.
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}

	/**
	 * Saves the additional-versions page first so that hasAdditionalBibleVersions reflects the
	 * user's choice. A failed import shows a warning naming the collection and returns false,
	 * which keeps the wizard open.
	 */
	protected boolean onBeforeFinish() {
		if (mAdditionalVersionsPage != null) {
			mAdditionalVersionsPage.save();

			if (mAddBooksInfo.hasAdditionalBibleVersions()) {
				BiblesManager.ImportBookCollectionsResult result = importAdditionalBibleVersionsWithWaitCursor();
				if (!result.isSuccess()) {
					JOptionPane.showMessageDialog(this,
							getStringFormat("App_New_App_Additional_Versions_Page_Import_Failed", result.getFailedCollectionName()),
							getString("App_New_App_Additional_Versions_Page_Title"),
							JOptionPane.WARNING_MESSAGE);
					return false;
				}
				mAddedBookCollections.addAll(result.getImportedBookCollections());
			}
		}
		return true;
	}
	
	/**
	 * The import runs on the calling thread, so the dialog and its glass pane show a wait cursor
	 * meanwhile. The finally block restores the original cursors and the glass-pane visibility
	 * even if the import throws.
	 */
	private BiblesManager.ImportBookCollectionsResult importAdditionalBibleVersionsWithWaitCursor() {
		Cursor originalCursor = getCursor();
		Component glassPane = getGlassPane();
		Cursor originalGlassPaneCursor = glassPane.getCursor();
		boolean originalGlassPaneVisible = glassPane.isVisible();
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		setCursor(waitCursor);
		glassPane.setCursor(waitCursor);
		glassPane.setVisible(true);
		try {
			BiblesManager biblesManager = new BiblesManager(getSettings());
			return biblesManager.importAvailableBibleVersions(mLibrary, mAddBooksInfo);
		} finally {
			glassPane.setCursor(originalGlassPaneCursor);
			glassPane.setVisible(originalGlassPaneVisible);
			setCursor(originalCursor);
		}
	}

	private void updateAboutBox() {
		About about = mLibrary.getAbout();

		// If the about-info does not yet contain the special link for linking copyright codes to book collections,
		// then add the link to the end of the about box.
		String linkCode = "%copyright-all%";
		if (!about.getText().contains(linkCode)) {
			String append = "%copyright-all:" + mBookCollection.getId() + "%";
			about.setText(about.getText() + "\n\n" + append);
		}
	}

	private void removePlaceholderBookCollection() {
		mLibrary.getBookCollections().remove(mBookCollection);
	}

	@Override
	protected void cancel() {
		// Since a BookCollection was added to the library upon opening this dialog,
		// remove it from the library if the wizard dialog is canceled.
		mLibrary.getBookCollections().remove(mBookCollection);
		// The placeholder is removed before the base class handles the cancel.
		super.cancel();
	}

	public AppLibrary getLibrary() {
		return mLibrary;
	}
	
	public ImageManager getImageManager() {
		return mImageManager;
	}
	
	public BookCollection getBookCollection() {
		return mBookCollection;
	}
	
	/**
	 * Returns the live list rather than a copy; it stays empty unless the wizard finished.
	 */
	public List<BookCollection> getAddedBookCollections() {
		return mAddedBookCollections;
	}
	
	protected AddBooksInfo getAddBooksInfo() {
		return mAddBooksInfo;
	}
}

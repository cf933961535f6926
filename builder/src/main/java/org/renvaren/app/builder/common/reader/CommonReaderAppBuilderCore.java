/*
 * Creates, loads and saves reader projects as AppLibrary objects and exports their books to HTML.
 * A new project starts with one book collection named from the settings, and gets RTL style
 * changes and default tab types before its first save. Contents menu items are normalised before
 * every save. loadApp reads the project configuration and, only when that succeeds, loads
 * passwords, messages, contents, publishing files and subclass details, then clears the modified
 * flag. The command line reaches export through failIfHasEncryptedBooks and the exportToHtml
 * overloads.
 */
package org.renvaren.app.builder.common.reader;

import java.util.List;

import org.renvaren.app.builder.common.AppBuilderCore;
import org.renvaren.app.builder.common.AppChecker;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.publish.PublishFilesManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.AppLaunchSettings;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.CommonReaderAppWriter;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;

public abstract class CommonReaderAppBuilderCore extends AppBuilderCore {

	private static final String DEFAULT_FONT_NAME = "Charis SIL Compact";
	
	public CommonReaderAppBuilderCore(Settings settings, boolean hasUserInterface) {
		super(settings, hasUserInterface);
	}

	@Override
	protected AppDefinition createAppDefinition() {
		// Each new project gets exactly one book collection here, and code that calls
		// getFirstBookCollection, such as the command-line options, depends on it existing.
		AppLibrary app = new AppLibrary(getSettings().getProgram());
		
		// Create default book collection for the app
		BookCollection bc = app.addBookCollection();
		bc.setName(getCommonReaderSettings().getDefaultBookCollectionName());
		
		return app;
	}

	@Override
	public boolean hasiOSApp() {
		return true;
	}

	@Override
	protected String getDefaultFontName() {
		return DEFAULT_FONT_NAME;
	}

	@Override
	protected void doBeforeSavingNewApp(AppDefinition app, ImageManager imgManager) {
		AppLibrary library = (AppLibrary) app;
		// check if RTL
		if (library.getFirstBookCollection().isTextDirectionRTL()) {
			Styles styles = library.getConfig().getStyles();
			styles.getStyle("body").addOrModifyDeclaration("direction", "RTL");
			styles.swapLeftAndRightStyles();
		}
		BookManager.addDefaultTabTypes(library, getSettings());
	}

	@Override
	protected void doBeforeSavingApp(AppDefinition app) {
		// The base save steps run first, and then the contents menu items are normalised, so the
		// saved project holds the normalised form.
		super.doBeforeSavingApp(app);
		// Normalise the Contents menu items before saving.
		AppLaunchSettings.normalizeForContentsMenu((AppLibrary)app);
	}

	public AppLibrary getCurrentAppLibrary() {
		// The cast holds because both createAppDefinition and loadApp produce AppLibrary objects.
		return (AppLibrary)getCurrentApp();
	}

	@Override
	protected AppChecker getAppChecker() {
		return new CommonReaderAppChecker(getSettings());
	}

	@Override
	protected AppWriter getAppWriter() {
		return new CommonReaderAppWriter(getCurrentAppLibrary(), getSettings());
	}
	
	@Override
	protected AppDefinition loadApp(String appDefFilename) {
		AppLibrary library = new AppLibrary(getSettings().getProgram());
		// The filename and the app-builder flag are set, and interface translations are
		// initialised, before the configuration is read.
		library.setFilename(appDefFilename);
		library.setIsAppBuilder(true);

		initAppInterfaceTranslations(library);

		// If the configuration fails to load, the library is returned with only those early
		// settings; none of the steps below run and the modified flag is not cleared.
		if (BookManager.loadConfig(appDefFilename, library, getSettings())) {
			
			// The writer is built from getCurrentAppLibrary, but the library being loaded is
			// passed explicitly to each call.
			CommonReaderAppWriter writer = (CommonReaderAppWriter) getAppWriter();
			writer.decryptSigningPasswords(library);
			writer.loadMessages(library);
			
			loadContents(library);

			// Normalise the Contents menu items of the loaded project.
			AppLaunchSettings.normalizeForContentsMenu(library);

			// Load project's publishing files
			PublishFilesManager pm = new PublishFilesManager(library);
			pm.readAppPublishingFiles();
			
			loadProgramSpecificAppDetails(library);
			
			// restore any files that have been marked for deletion
			FileManager.restoreFilesMarkedForDeletion(library.getDataDir());
			
			// Upgrading runs after contents, publishing files and restored files are in place, and
			// before the UI callback, so the UI receives the upgraded project.
			upgradeFromOlderConfigurations(library);
			
			// mCallback is used only when there is a user interface; command-line runs skip it.
			if (hasUserInterface())
				mCallback.onNewApp(library);
			library.setModified(false);	// reset modified flag (since new project loaded)
			library.getVideos().saveState();	// record the saved state of all videos
		}

		return library;
	}
	
	protected void loadProgramSpecificAppDetails(AppLibrary library) {
		// override if needed
	}
	
	private void loadContents(AppLibrary library) {
		// Contents always come from contents.xml in the library's data contents folder, and
		// loadContentsFromFile fills library.getContents() in place.
		String contentsFilename = 
				FileUtils.fileSep(CommonReaderFileManager.getDataContentsDir(library), "contents.xml");

		// load contents.xml
		CommonReaderFileManager.loadContentsFromFile(contentsFilename, library.getContents());
	}

	protected void failIfHasEncryptedBooks(Books books) {
		// A new BookManager bound to the current library does the check, and hasUserInterface is
		// passed through to it.
		BookManager bkMgr = new BookManager(getCurrentAppLibrary(), getSettings());
		bkMgr.failIfHasEncryptedBooks(books, hasUserInterface());
	}
	
	public void exportToHtml(BookCollection bc) {
		// A null collection is ignored; otherwise its books are checked for encryption before they
		// are passed to the list export.
		if (bc != null) {
			failIfHasEncryptedBooks(bc.getBooks());
			exportToHtml(bc.getBooks());
		}
	}

	public void exportToHtml(List<Book> books) {
		// A null or empty list returns without creating a writer; the viewer is launched only when
		// there is a user interface.
		if (books != null && !books.isEmpty()) {
			HtmlFileWriter htmlWriter = new HtmlFileWriter(getCurrentAppLibrary(), getCommonReaderSettings());
			htmlWriter.setLaunchViewer(hasUserInterface());
			htmlWriter.setHasUserInterface(hasUserInterface());
			htmlWriter.exportBooksToHtml(books);
		}
	}

	public CommonReaderSettings getCommonReaderSettings() {
		// The cast assumes the settings given to the constructor are CommonReaderSettings.
		return (CommonReaderSettings)getSettings();
	}
}

/*
 * Runs the EPUB creation wizard. The constructor creates one CreateEpubInfo, stores the library in
 * it, and passes that same object to all five pages, so choices saved on one page are seen by
 * later ones. The pages are registered in a fixed order and the first is shown at once. goNext
 * then steps forward until the final page, where it marks the dialog successful and hides it.
 */
package org.renvaren.app.builder.common.reader.dialog.epub;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * This class manages the EPUB creation wizard.
 */
public class CreateEpubWizard extends BaseWizardDialog
{
	/**
	 * Shared by every page, and created before addPages so that no page receives null.
	 */
	private final CreateEpubInfo mInfo;

	private static final String PAGE_BOOK_COLLECTION = "Book-Collection";
	private static final String PAGE_BOOKS = "Books";
	private static final String PAGE_TYPE = "Type";
	private static final String PAGE_PROGRESS = "Progress";
	private static final String PAGE_RESULTS = "Results";

	/**
	 * Initializes a new instance of the <see cref="CreateEpubWizard" /> class.
	 */
	public CreateEpubWizard(Window owner, AppLibrary library,
		CommonReaderSettings settings)
	{
		super(owner, StringManager.INSTANCE.getString("Epub_Wizard_Title"), settings);
		mInfo = new CreateEpubInfo();
		mInfo.setLibrary(library);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

		// Set initial size for the dialog box.
		int height = Math.max(430, unitConverter.dialogUnitYAsPixel(300, this));
		// Each side is the larger of a pixel floor and a dialog-unit size. The dialog is therefore
		// at least 650x430 pixels, yet grows when the font makes 420x300 dialog units larger.
		int width = Math.max(650, unitConverter.dialogUnitXAsPixel(420, this));
		this.setSize(width, height);
		this.setLocationRelativeTo(owner);

		// Register our wizard pages.
		addPages();
		// Must follow addPages, since there is no first page to show until the pages are
		// registered.
		showFirstPage();
	}

	private void addPages()
	{
		// Create pages.
		addPage(new CreateEpubBookCollectionPage(getSettings(), mInfo), PAGE_BOOK_COLLECTION);
		addPage(new CreateEpubBooksPage(getSettings(), mInfo), PAGE_BOOKS);
		addPage(new CreateEpubTypePage(getSettings(), mInfo), PAGE_TYPE);
		addPage(new CreateEpubProgressPage(getSettings(), mInfo), PAGE_PROGRESS);
		addPage(new CreateEpubResultsPage(getSettings(), mInfo), PAGE_RESULTS);
	}

	@Override
	protected void goNext()
	{
		if (this.isFinalPage()) {
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}
}

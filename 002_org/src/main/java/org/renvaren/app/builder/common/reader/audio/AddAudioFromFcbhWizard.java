/*
 * Runs a wizard dialog whose five pages all share one AddAudioFromFcbhInfo. The constructor first
 * puts the library, collection and book into the info. It then sizes and centres the dialog,
 * registers the pages in order (API key, language, files, distribution, progress) and shows the
 * first page. Pages save their choices into the shared info as the user moves on. goNext either
 * advances or, on the last page, marks the wizard successful and hides it.
 */
package org.renvaren.app.builder.common.reader.audio;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddAudioFromFcbhWizard extends BaseWizardDialog
{
	/**
	 * Names under which addPage registers each page; each must be distinct.
	 */
	private static final String PAGE_API_KEY = "Api-Key";
	private static final String PAGE_LANGUAGE = "Language";
	private static final String PAGE_FILES = "Files";
	private static final String PAGE_DISTRIBUTION = "Distribution";
	private static final String PAGE_PROGRESS = "Progress";

	/**
	 * Created once and handed to every page, so values saved by earlier pages are what later pages
	 * read.
	 */
	private final AddAudioFromFcbhInfo mInfo;

	public AddAudioFromFcbhWizard(Window ownerWindow, AppLibrary library,
		BookCollection bookCollection, Book book, Settings settings)
	{
		super(ownerWindow, StringManager.INSTANCE.getString("Add_Audio_From_FCBH_Wizard_Title"), settings);
		setSettings(settings);

		mInfo = new AddAudioFromFcbhInfo();
		mInfo.setLibrary(library);
		mInfo.setBookCollection(bookCollection);
		mInfo.setBook(book);

		// Make sure the dialog is large enough.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units scale with the font, and Math.max sets a pixel minimum. For example, if 290
		// units convert to 370 pixels, the height is still 400.
		int iHeight = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
		int iWidth = Math.max(650, unitConverter.dialogUnitXAsPixel(380, this));
		this.setSize(iWidth, iHeight);

		// Center the dialog relative to the parent.
		this.setLocationRelativeTo(ownerWindow);

		// Pages must exist before showFirstPage. The order of the addPage calls is the order in
		// which pages are shown.
		addPages();
		showFirstPage();
	}

	private void addPages()
	{
		AddAudioFromFcbhWizardApiKeyPage pageApiKey = new AddAudioFromFcbhWizardApiKeyPage(getSettings(), mInfo);
		addPage(pageApiKey, PAGE_API_KEY);

		AddAudioFromFcbhWizardLanguagePage pageLanguage = new AddAudioFromFcbhWizardLanguagePage(getSettings(), mInfo);
		addPage(pageLanguage, PAGE_LANGUAGE);

		AddAudioFromFcbhWizardFilesPage pageFiles = new AddAudioFromFcbhWizardFilesPage(getSettings(), mInfo);
		addPage(pageFiles, PAGE_FILES);

		// The isPageShown method of this page returns the info's download-audio flag, so it
		// reports false when only timing files are chosen.
		AddAudioFromFcbhWizardDistributionPage pageDistribution = new AddAudioFromFcbhWizardDistributionPage(getSettings(), mInfo);
		addPage(pageDistribution, PAGE_DISTRIBUTION);

		AddAudioFromFcbhWizardProgressPage pageProgress = new AddAudioFromFcbhWizardProgressPage(getSettings(), mInfo);
		addPage(pageProgress, PAGE_PROGRESS);
	}

	/**
	 * Called when the user clicks the Next button.
	 */
	@Override
	protected void goNext()
	{
		// On the last page Next acts as Finish: the result is flagged successful and the dialog is
		// hidden instead of advancing.
		if (isFinalPage())
		{
			setSuccessful(true);
			setVisible(false);
		}
		else
			showNextPage();
	}
}

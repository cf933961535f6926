/*
 * Dialog that builds one AddAudioFromFcbhInfo from the library, collection and book it is given,
 * and hands that same object to five pages: API key, language, files, distribution and progress.
 * Each page reads and writes the shared info. On the final page, goNext marks the wizard
 * successful and hides it; otherwise it moves to the next page.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddAudioFromFcbhWizard extends BaseWizardDialog {
	private static final String PAGE_API_KEY = "Api-Key";
	private static final String PAGE_LANGUAGE = "Language";
	private static final String PAGE_FILES = "Files";
	private static final String PAGE_DISTRIBUTION = "Distribution";
	private static final String PAGE_PROGRESS = "Progress";
	private final AddAudioFromFcbhInfo mInfo;

	public AddAudioFromFcbhWizard(Window parent, AppLibrary Library, BookCollection BookCollection, Book book,
			Settings settings) {
		super(parent, StringManager.INSTANCE.getString("Add_Audio_From_FCBH_Wizard_Title"), settings);
		setSettings(settings);
		mInfo = new AddAudioFromFcbhInfo();
		mInfo.setLibrary(Library);
		mInfo.setBookCollection(BookCollection);
		mInfo.setBook(book);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		final int DIALOG_HEIGHT = 290;
		final int DIALOG_WIDTH = 380;
		// The size is converted from dialog units to pixels, with a floor of 650 by 400. If 380
		// dlu converts to 570 px, for example, the width becomes 650.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(DIALOG_HEIGHT, this));
		int width = Math.max(650, unitConverter.dialogUnitXAsPixel(DIALOG_WIDTH, this));
		setSize(width, height);
		setLocationRelativeTo(parent);
		// The pages must be added before showFirstPage, which needs something to show.
		addPages();
		showFirstPage();
	}

	private void addPages() {
		// The pages are built without an AddBooksInfo, so pages that check it take their no-books
		// branch; the API key page, for instance, is then always shown.
		AddAudioFromFcbhWizardApiKeyPage pageApiKey = new AddAudioFromFcbhWizardApiKeyPage(getSettings(), mInfo);
		addPage(pageApiKey, PAGE_API_KEY);
		AddAudioFromFcbhWizardLanguagePage pageLanguage = new AddAudioFromFcbhWizardLanguagePage(getSettings(), mInfo);
		addPage(pageLanguage, PAGE_LANGUAGE);
		AddAudioFromFcbhWizardFilesPage pageFiles = new AddAudioFromFcbhWizardFilesPage(getSettings(), mInfo);
		addPage(pageFiles, PAGE_FILES);
		AddAudioFromFcbhWizardDistributionPage pageDistribution = new AddAudioFromFcbhWizardDistributionPage(getSettings(), mInfo);
		addPage(pageDistribution, PAGE_DISTRIBUTION);
		AddAudioFromFcbhWizardProgressPage pageProgress = new AddAudioFromFcbhWizardProgressPage(getSettings(), mInfo);
		addPage(pageProgress, PAGE_PROGRESS);
	}

	@Override
	protected void goNext() {
		// On the last page, Next finishes the wizard by hiding the dialog instead of disposing it.
		if (isFinalPage()) {
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}
}

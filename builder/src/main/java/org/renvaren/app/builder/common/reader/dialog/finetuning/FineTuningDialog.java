/*
 * Drives the fine tuning wizard, in which four pages (user, audio, zip, output) edit one shared
 * FineTuningInfo. The constructor first fills that object from saved preferences and a default
 * output folder. When Next is pressed on the final page, goNext writes the files through
 * FineTuningFileWriter, stores the choices back as preferences and closes the dialog as
 * successful. Files are written for the book list when it is non-null, otherwise for the audio
 * list, and not at all when both are null.
 */
package org.renvaren.app.builder.common.reader.dialog.finetuning;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Cursor;
import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.FineTuningFileWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * This class is used to manage the creation of fine tuning files.
 */
public class FineTuningDialog extends BaseWizardDialog implements WizardPageChangeListener
{
	private static final String PANEL_USER = "User";
	private static final String PANEL_AUDIO = "Audio";
	private static final String PANEL_ZIP = "Zip";
	private static final String PANEL_OUTPUT = "Output";

	/**
	 * Preference keys shared by loadPreferences and savePreferences, so the dialog reopens with
	 * the last saved choices.
	 */
	private static final String FINE_TUNING_USER = "fine-tuning-user";
	private static final String FINE_TUNING_OUTPUT_FOLDER = "fine-tuning-output-folder";
	private static final String FINE_TUNING_COPY_AUDIO = "fine-tuning-copy-audio";
	private static final String FINE_TUNING_ZIP_FILES = "fine-tuning-zip-files";


	private final AppLibrary mApp;
	private final BookCollection mBookCollection;
	private final List<Book> mBooks;
	private final List<AudioInfo> mAudioList;

	private final FineTuningInfo mInfo;

	/**
	 * Initializes a new instance of the <see cref="FineTuningDialog">FineTuningDialog</see> class.
	 */
	public FineTuningDialog(Window owner, Settings settings, AppLibrary app, BookCollection bc,
		List<Book> books, List<AudioInfo> audioList)
	{
		super(owner, getDialogTitle(), settings);
		mApp = app;
		mBookCollection = bc;
		mBooks = books;
		mAudioList = audioList;
		mInfo = new FineTuningInfo();
		// Must run before initOutputFolderIfBlank. When no folder was saved, this call leaves the
		// output folder null, and the next step replaces it with the default.
		loadPreferences();

		initOutputFolderIfBlank();

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

		// Set initial size for the dialog box.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(220, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
		this.setSize(width, height);
		this.setLocationRelativeTo(owner);

		// Register our wizard pages.
		addPages();
		showFirstPage();
	}

	private static String getDialogTitle()
	{
		return StringManager.INSTANCE.getString("Fine_Tuning_File_Manager");
	}

	protected void addPages()
	{
		// Create pages.
		FineTuningUserPage pagePurpose = new FineTuningUserPage(getSettings(), mInfo);
		addPage(pagePurpose, PANEL_USER);

		FineTuningAudioPage pageAudio = new FineTuningAudioPage(getSettings(), mInfo);
		addPage(pageAudio, PANEL_AUDIO);

		FineTuningZipPage pageZip = new FineTuningZipPage(getSettings(), mInfo);
		addPage(pageZip, PANEL_ZIP);

		FineTuningOutputPage pageOutput = new FineTuningOutputPage(getSettings(), mInfo);
		addPage(pageOutput, PANEL_OUTPUT);
	}

	@Override
	protected void goNext()
	{
		if (isFinalPage()) {
			// Show the busy cursor
			Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			setCursor(waitCursor);

			// Create the files
			createFineTuningFiles();
			// Runs after createFineTuningFiles, so for a local user the copy-audio and zip flags
			// that call has just cleared are the values saved.
			savePreferences();

			// Stop showing busy cursor
			setCursor(Cursor.getDefaultCursor());

			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}

	/**
	 * Creates the fine tuning files.
	 */
	public void createFineTuningFiles()
	{
		// If the user is on this computer, no audio copy or zip is needed
		if (mInfo.isLocal())
		{	mInfo.setCopyAudio(false);
			// The audio and zip pages are hidden for a local user, so flags loaded from
			// preferences could still be true here. Clearing them ensures the writer receives both
			// as false.
			mInfo.setZip(false);
		}

		// Create the files
		FineTuningFileWriter writer = new FineTuningFileWriter(getLibrary(), getSettings());
		// A non-null book list takes precedence, and the audio list is used only when the book
		// list is null.
		if (mBooks != null)
			writer.writeAudioTimingFineTuningFilesForBooks(mBookCollection, mBooks, mInfo);
		else if (mAudioList != null)
			writer.writeAudioTimingFineTuningFiles(mBookCollection, mAudioList, mInfo);
	}

	/** Initializes the output folder name if blank
	 */
	private void initOutputFolderIfBlank()
	{
		if (StringUtils.isBlank(mInfo.getOutputFolder()))
		{
			String outputDir = getDefaultOutputFolder();
			mInfo.setOutputFolder(outputDir);
		}
	}

	/** Gets the default output folder for the files
	 */
	private String getDefaultOutputFolder()
	{
		// The default is a "fine-tuning" folder combined with the build environment's HTML output
		// directory.
		return FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), "fine-tuning");
	}

	private AppLibrary getLibrary()
	{
		return mApp;
	}

	/**
	 * Saves the values in the fine tuning information
	 */
	private void savePreferences()
	{
		getSettings().setPreference(FINE_TUNING_USER, mInfo.isLocal() ? "local" : "remote");
		getSettings().setPreference(FINE_TUNING_OUTPUT_FOLDER, mInfo.getOutputFolder());
		getSettings().setPreference(FINE_TUNING_COPY_AUDIO, mInfo.isCopyAudio());
		getSettings().setPreference(FINE_TUNING_ZIP_FILES, mInfo.isZip());
	}

	/**
	 * Loads the preferences
	 */
	private void loadPreferences()
	{
		String user = getSettings().getPreference(FINE_TUNING_USER);
		// Only the exact value "remote" turns local off. A missing or different value keeps
		// FineTuningInfo's default of local.
		if (user != null && user.equals("remote"))
			mInfo.setLocal(false);
		mInfo.setCopyAudio(getSettings().getBooleanPreference(FINE_TUNING_COPY_AUDIO, false));
		// Without saved values, copy-audio defaults to false and zip to true. For a local user
		// these can stand until createFineTuningFiles clears them.
		mInfo.setZip(getSettings().getBooleanPreference(FINE_TUNING_ZIP_FILES, true));
		mInfo.setOutputFolder(getSettings().getPreference(FINE_TUNING_OUTPUT_FOLDER));
	}

	/**
	 * Get the settings, casting it as the reader settings
	 */
	protected CommonReaderSettings getSabSettings()
	{
		// Throws ClassCastException if the settings passed to the constructor are not
		// CommonReaderSettings.
		return (CommonReaderSettings)getSettings();
	}

	/**
	 * Gets the fine tuning information
	 */
	public FineTuningInfo getFineTuningInfo()
	{
		return mInfo;
	}
}

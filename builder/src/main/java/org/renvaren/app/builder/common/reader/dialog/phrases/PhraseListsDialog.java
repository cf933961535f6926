/*
 * Builds and runs the phrase-list wizard. The constructor creates one PhrasesInfo shared by every
 * page, fills it from the book, collection, audio list and library, reads the phrase-ending
 * characters feature, restores saved preferences, sets the output folder, sizes the window and
 * adds the pages. The pages are type, timing (only for SAB settings), phrases, headings and
 * output. Pressing Next on the final page saves preferences, writes the phrase files into a
 * per-package folder, and opens that folder. At phrase timing level, changed phrase-ending
 * characters are also stored back into the library.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Cursor;
import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.PhraseFileWriter;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.FeatureLevel;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.phrases.PhrasesExportType;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class PhraseListsDialog extends BaseWizardDialog implements WizardPageChangeListener
{
	/**
	 * Keys under which the pages are registered with addPage.
	 */
	protected static final String PANEL_TYPE = "Type";
	protected static final String PANEL_TIMING = "Timing";
	protected static final String PANEL_PHRASES = "Phrases";
	protected static final String PANEL_HEADINGS = "Headings";
	protected static final String PANEL_OUTPUT = "Output";

	/**
	 * Declared here but not read by any code in this class.
	 */
	protected static final boolean CLEAN_FOLDER = false;

	/**
	 * Preference keys used by savePreferences and loadPreferences to carry choices between runs of
	 * the wizard.
	 */
	private static final String PHRASES_EXPORT_TYPE = "phrases-export-type";
	private static final String PHRASES_SECTION_HEADINGS = "phrases-section-headings";
	private static final String PHRASES_INCLUDE_ABC = "phrases-include-abc";
	private static final String PHRASES_TIMING_LEVEL = "phrases-timing-level";

	private final PhrasesInfo mPhrasesInfo;
	private final AppLibrary mApp;
	/**
	 * Created anew by each writePhraseLists call, so getPhraseWriter returns null until the first
	 * write.
	 */
	private PhraseFileWriter mPhraseWriter;

	public PhraseListsDialog(Window window, CommonReaderSettings settings, AppLibrary app, BookCollection bc,
			Book book, List<AudioInfo> audioList)
	{
		this(window, settings, app, bc, book, audioList, getDialogTitle());
	}

	public PhraseListsDialog(Window window, CommonReaderSettings settings, AppLibrary app, BookCollection bc,
			Book book, List<AudioInfo> audioList, String title)
	{
		super(window, title, settings);
		mApp = app;
		mPhrasesInfo = new PhrasesInfo();
		mPhrasesInfo.setBook(book);
		mPhrasesInfo.setBookCollection(bc);
		mPhrasesInfo.setAudioList(audioList);
		mPhrasesInfo.setLibrary(app);
		// The order matters: feature defaults go in first, saved preferences then override them,
		// and addPages later forces the timing level for non-SAB settings over anything restored.
		initPhrasesInfo();

		loadPreferences();

		initOutputFolderIfBlank();

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units are converted to pixels but the size never drops below 700 by 400; for
		// example, if 320 units convert to 640 pixels, the width is still 700.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(260, this));
		int width = Math.max(700, unitConverter.dialogUnitXAsPixel(320, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		addPages();
		showFirstPage();
	}

	protected void initPhrasesInfo()
	{
		// The value read here becomes the starting value that writePhraseLists later compares
		// against to detect an edit.
		String phraseEndChars = mApp.getFeatureValue(mPhrasesInfo.getBookCollection(), mPhrasesInfo.getBook(),
				"audio-phrase-end-chars");
		mPhrasesInfo.setPhraseEndingChars(phraseEndChars);
	}

	private static String getDialogTitle()
	{
		return StringManager.INSTANCE.getString("Audio_Phrase_Lists_Wizard");
	}

	protected void addPages()
	{
		PhraseListsTypePage pageType = new PhraseListsTypePage(getSettings(), mPhrasesInfo);
		addPage(pageType, PANEL_TYPE);

		// Without SAB settings there is no timing page and the level is fixed at PHRASE_LEVEL,
		// replacing any level restored by loadPreferences.
		if (getSettings().isSab())
		{
			PhraseListsTimingLevelPage pageTimingLevel = new PhraseListsTimingLevelPage(getSettings(), mPhrasesInfo);
			addPage(pageTimingLevel, PANEL_TIMING);
		}
		else
		{
			mPhrasesInfo.setTimingLevel(TimingLevel.PHRASE_LEVEL);
		}

		PhraseListsPhrasesPage pagePhrases = new PhraseListsPhrasesPage(getSettings(), mPhrasesInfo);
		addPage(pagePhrases, PANEL_PHRASES);

		PhraseListsHeadingsPage pageHeadings = new PhraseListsHeadingsPage(getSettings(), mPhrasesInfo);
		addPage(pageHeadings, PANEL_HEADINGS);

		PhraseListsOutputPage pageOutput = new PhraseListsOutputPage(getSettings(), mPhrasesInfo);
		addPage(pageOutput, PANEL_OUTPUT);
	}

	@Override
	protected void goNext()
	{
		// Only the final page writes; the dialog is hidden, not disposed, and is marked successful
		// afterwards.
		if (isFinalPage())
		{
			writeOutput();
			setSuccessful(true);
			this.setVisible(false);
		}
		else
			showNextPage();
	}

	protected void writeOutput()
	{
		// Preferences are saved before writing, so they are kept even if writing fails later.
		savePreferences();
		writePhraseLists();
		FileUtils.viewFolder(getPhrasesDestDir());
	}

	protected void writePhraseLists()
	{
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		setCursor(waitCursor);

		// Re-reads the "phrases" default folder into PhrasesInfo before the destination path is
		// built from it.
		initOutputFolderIfBlank();
		String destDir = getPhrasesDestDir();
		mPhraseWriter = new PhraseFileWriter(mApp, getSettings());

		mPhraseWriter.writeTimingPhraseFiles(mPhrasesInfo, mPhrasesInfo.getBookCollection(), mPhrasesInfo.getBook(),
				mPhrasesInfo.getAudioList(), destDir);

		// Only phrase-level output uses the phrase-ending characters, so only then is an edited
		// value written back.
		if (mPhrasesInfo.getTimingLevel() == TimingLevel.PHRASE_LEVEL)
		{
			String prevPhraseEndChars = mApp.getFeatureValue(mPhrasesInfo.getBookCollection(), mPhrasesInfo.getBook(),
					"audio-phrase-end-chars");
			if (!prevPhraseEndChars.equals(mPhrasesInfo.getPhraseEndingChars()))
			{
				// The feature is stored at the narrowest scope in use: a book gives BOOK_LEVEL,
				// else a collection gives BOOK_COLLECTION_LEVEL, else APP_LEVEL.
				FeatureLevel level = FeatureLevel.APP_LEVEL;
				if (mPhrasesInfo.getBook() != null)
					level = FeatureLevel.BOOK_LEVEL;
				else if (mPhrasesInfo.getBookCollection() != null)
					level = FeatureLevel.BOOK_COLLECTION_LEVEL;

				mApp.setFeatureValue(mPhrasesInfo.getBookCollection(), mPhrasesInfo.getBook(), level,
						"audio-phrase-end-chars", mPhrasesInfo.getPhraseEndingChars());
				// Marks the library as modified so the new feature value counts as an unsaved
				// change.
				mApp.setModified(true);
			}
		}

		setCursor(Cursor.getDefaultCursor());
	}

	protected PhraseFileWriter getPhraseWriter()
	{
		return mPhraseWriter;
	}

	protected String getPhrasesDestDir()
	{
		// Files go into a subfolder named after the package; for example, output folder
		// /out/Phrases and package org.example.app give /out/Phrases/org.example.app.
		return FileUtils.fileSep(mPhrasesInfo.getOutputFolder(), mApp.getPackageName());
	}

	protected PhrasesInfo getPhrasesInfo()
	{
		return mPhrasesInfo;
	}

	protected void savePreferences()
	{
		// The export type is saved only for Aeneas output; loadPreferences never restores an
		// AENEAS export type.
		if (mPhrasesInfo.isAeneas())
			getSettings().setPreference(PHRASES_EXPORT_TYPE, mPhrasesInfo.getExportType().getText());
		getSettings().setPreference(PHRASES_TIMING_LEVEL, mPhrasesInfo.getTimingLevel().getText());
		getSettings().setPreference(PHRASES_SECTION_HEADINGS, mPhrasesInfo.isIncludeSectionHeadings());
		getSettings().setPreference(PHRASES_INCLUDE_ABC, mPhrasesInfo.isIncludeAbcInPhraseMarkers());
	}

	protected void loadPreferences()
	{
		String exportType = getSettings().getPreference(PHRASES_EXPORT_TYPE);
		if (exportType != null)
		{
			PhrasesExportType type = PhrasesExportType.fromString(exportType);
			// The AENEAS export type is not restored.
			if (type != PhrasesExportType.AENEAS)
				mPhrasesInfo.setExportType(type);
		}

		String timingLevel = getSettings().getPreference(PHRASES_TIMING_LEVEL);
		if (timingLevel != null)
		{
			TimingLevel level = TimingLevel.fromString(timingLevel);
			// A saved NONE level is ignored, leaving the level already in PhrasesInfo.
			if (level != TimingLevel.NONE)
				mPhrasesInfo.setTimingLevel(level);
		}

		// The current PhrasesInfo values are the defaults, so a missing preference leaves them
		// unchanged.
		boolean value = getSettings().getBooleanPreference(PHRASES_INCLUDE_ABC,
				mPhrasesInfo.isIncludeAbcInPhraseMarkers());
		mPhrasesInfo.setIncludeAbcInPhraseMarkers(value);

		value = getSettings().getBooleanPreference(PHRASES_SECTION_HEADINGS, mPhrasesInfo.isIncludeSectionHeadings());
		mPhrasesInfo.setIncludeSectionHeadings(value);
	}

	protected void initOutputFolderIfBlank()
	{
		// Always replaces the output folder with the remembered "phrases" folder; the default is
		// used only when that setting is blank.
		mPhrasesInfo.setOutputFolder(getSettings().getDefaultFolder("phrases"));
		if (StringUtils.isBlank(mPhrasesInfo.getOutputFolder()))
		{
			String outputDir = getDefaultOutputFolder();
			mPhrasesInfo.setOutputFolder(outputDir);
		}
	}

	private String getDefaultOutputFolder()
	{
		// A "Phrases" folder beside the app.def folder; for example, an app.def folder of
		// /work/app gives /work/Phrases.
		return FileUtils.fileSep(FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")), "Phrases");
	}

	protected CommonReaderSettings getSabSettings()
	{
		return (CommonReaderSettings) getSettings();
	}
}

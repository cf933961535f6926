/*
 * Runs a four-page wizard that cuts one chapter's audio file into smaller files, either by verse
 * ranges the user types or by the chapter's sections. All pages edit the same ExtractAudioInfo, so
 * what one page sets is seen by the later pages and by the extraction step. When Next is pressed
 * on the final page, goNext builds one media task per range. Each task takes its start and end
 * times from the chapter's verse timings. The tasks are written into a script, the script is run
 * against the output folder, and that folder is then opened.
 */
package org.renvaren.app.builder.common.reader.audio.extract;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.audio.convert.ConvertAudioOptionsPage;
import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.media.MediaProcessingTasks;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Section;
import org.renvaren.app.lib.scripture.library.Sections;
import org.renvaren.app.lib.scripture.library.Timings;

public class ExtractAudioDialog extends BaseWizardDialog implements WizardPageChangeListener
{
	private static final String PANEL_VERSES = "Verses";
	private static final String PANEL_PREFIX = "Prefix";
	private static final String PANEL_OPTIONS = "Options";
	private static final String PANEL_OUTPUT = "Output";

	/**
	 * The library and the item's collection and book are kept so the book and its timings can be
	 * loaded again at extraction time.
	 */
	private final AppLibrary mApp;
	private final Book mBook;
	private final BookCollection mBookCollection;
	private final ExtractAudioInfo mInfo;

	public ExtractAudioDialog(Window parent, Settings settings, AppLibrary app, AudioTableItem item)
	{
		super(parent, getDialogTitle(), settings);

		mApp = app;
		mBook = item.getBook();
		mBookCollection = item.getBookCollection();

		// Output names start with collection id, book id and the chapter number zero-padded to
		// three digits. For example, collection C01, book JHN and chapter 3 give the prefix
		// C01-JHN-003_.
		String prefix = item.getBookCollection().getId() + "-" + item.getBook().getBookId() + "-" +
			StringUtils.padWithInitialZeros(item.getAudioInfo().getChapterNumber(), 3) + "_";

		mInfo = new ExtractAudioInfo();
		mInfo.setAudioInfo(item.getAudioInfo());
		mInfo.setOutputFilePrefix(prefix);

		initOutputFolderIfBlank();
		loadPreferences();

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// The size grows with the dialog font through dialog units, but is never below 600 by 400
		// pixels.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(260, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
		setSize(width, height);
		setLocationRelativeTo(parent);

		// Pages must be added before showFirstPage, and the order of addPage calls is the order
		// the user steps through.
		addPages();
		showFirstPage();
	}

	private static String getDialogTitle()
	{
		return StringManager.INSTANCE.getString("Extract_Audio_Wizard");
	}

	protected void addPages()
	{
		ExtractAudioVersesPage pageVerses = new ExtractAudioVersesPage(getSettings(), mInfo);
		addPage(pageVerses, PANEL_VERSES);

		ExtractAudioFilePrefixPage pagePrefix = new ExtractAudioFilePrefixPage(getSettings(), mInfo);
		addPage(pagePrefix, PANEL_PREFIX);

		// The options page is given only the media options object, which later becomes each task's
		// media options.
		ConvertAudioOptionsPage pageOptions = new ConvertAudioOptionsPage(getSettings(), mInfo.getMediaOptions());
		addPage(pageOptions, PANEL_OPTIONS);

		ExtractAudioOutputPage pageOutput = new ExtractAudioOutputPage(getSettings(), mInfo);
		addPage(pageOutput, PANEL_OUTPUT);
	}

	@Override
	protected void goNext()
	{
		// Extraction runs before the dialog is hidden and marked successful, so a caller that
		// checks success sees it only after the script has been written and run.
		if (isFinalPage())
		{
			extractFiles();
			setSuccessful(true);
			setVisible(false);
		}
		else
		{
			showNextPage();
		}
	}

	/**
	 * Fills a blank output folder first from the stored default folder for convert.audio. If that
	 * is blank too, it uses an Audio folder beside the app.def default folder.
	 */
	private void initOutputFolderIfBlank()
	{
		if (StringUtils.isBlank(mInfo.getOutputFolder()))
		{
			mInfo.setOutputFolder(getSettings().getDefaultFolder("convert.audio"));
		}
		if (StringUtils.isBlank(mInfo.getOutputFolder()))
		{
			String outputDir = getDefaultOutputFolder();
			mInfo.setOutputFolder(outputDir);
		}
	}

	private String getDefaultOutputFolder()
	{
		// For example, if the app.def folder is /work/Apps/Defs, its parent is /work/Apps and the
		// result is /work/Apps/Audio.
		return FileUtils.fileSep(FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")),
			"Audio");
	}

	private void extractFiles()
	{
		savePreferences();
		// Called again here so that a folder cleared on the output page still gets a default
		// before the script uses it.
		initOutputFolderIfBlank();
		String outputDir = mInfo.getOutputFolder();
		ScriptWriter scriptWriter = AppWriter.createScriptWriter();
		String scriptFilename = scriptWriter.getScriptFileName("extract-audio");

		MediaProcessingTasks tasks = buildTasks();

		ExtractAudioScriptWriter extractWriter = new ExtractAudioScriptWriter(getSettings());
		// The script must be written to scriptFilename before runScript is called with the same
		// name.
		extractWriter.writeScript(tasks, scriptFilename, outputDir, getDialogTitle());
		extractWriter.runScript(scriptFilename, outputDir);
		FileUtils.viewFolder(outputDir);
	}

	private MediaProcessingTasks buildTasks()
	{
		MediaProcessingTasks tasks = new MediaProcessingTasks();
		AudioInfo info = mInfo.getAudioInfo();

		// The input is the chapter's first audio file, resolved against the library data folder.
		// Every task cuts from this one file.
		String inputFilename = CommonReaderFileManager.getFullAudioFilename(info.getFirstAudioFile(),
			getLibrary().getDataDir());

		BookManager bm = new BookManager(getLibrary(), getSettings());
		// The book is loaded so its chapters and sections exist, and the chapter timings are
		// loaded so that getTimings has data when the tasks are built.
		bm.loadBookIfNotAlready(mBookCollection, mBook);
		BookManager.loadAudioTimingsForChapter(getLibrary(), null, info);

		switch (mInfo.getType())
		{
			case VERSES:
				addTasksForVerses(tasks, inputFilename, info);
				break;
			case SECTIONS:
				addTasksForSections(tasks, inputFilename, info);
				break;
			// Any other type leaves the task list empty, so an empty script is written.
			default:
				break;
		}

		return tasks;
	}

	private void addTasksForVerses(MediaProcessingTasks tasks, String inputFilename, AudioInfo info)
	{
		String outputExt = getOutputExt(inputFilename);
		// The verse text is split on commas and each piece is trimmed. For example, "1-3, 5" gives
		// the ranges "1-3" and "5".
		List<String> ranges = StringUtils.split(mInfo.getVersesToExtract(), ',');

		for (String range : ranges)
		{
			addTaskForVerseRange(tasks, inputFilename, info, outputExt, range.trim());
		}
	}

	private String getOutputExt(String inputFilename)
	{
		String inputExt = FileUtils.getFilenameExt(inputFilename).toLowerCase();
		// A format chosen in the media options wins. Otherwise the input extension is used in
		// lower case, so Chapter.MP3 gives mp3.
		return (mInfo.getMediaOptions().hasFileFormat() ? mInfo.getMediaOptions().getFileFormat() : inputExt);
	}

	private void addTaskForVerseRange(MediaProcessingTasks tasks, String inputFilename, AudioInfo info,
		String ext, String verseRange)
	{
		MediaProcessingTask task = new MediaProcessingTask();

		Timings timings = info.getTimings();

		Timings startTimings = null;
		Timings endTimings = null;

		// One part means a single verse, so start and end use the same timings. Two parts mean
		// first verse to last verse. Any other count, such as "1-2-3", leaves both timings null.
		List<String> vs = StringUtils.split(verseRange, '-');
		if (vs.size() == 1)
		{
			String verse = vs.get(0).trim();
			startTimings = timings.getTimingsForVerse(verse);
			endTimings = startTimings;
		}
		else if (vs.size() == 2)
		{
			String verseStart = vs.get(0).trim();
			String verseEnd = vs.get(1).trim();
			startTimings = timings.getTimingsForVerse(verseStart);
			endTimings = timings.getTimingsForVerse(verseEnd);
		}

		// A range whose start or end verse has no timings adds no task, so it is skipped without
		// any message.
		if (startTimings != null && endTimings != null &&
			!startTimings.isEmpty() && !endTimings.isEmpty() )
		{
			// Example: chapter 3, range "16-18", prefix C01-JHN-003_ and ext mp3 give the
			// description 3:16-18. The cut runs from the start of verse 16's first timing to the
			// end of verse 18's last timing, and the output file is C01-JHN-003_16-18.mp3.
			task.setDescription(info.getChapterNumber() + ":" + verseRange);
			task.setStartTimeMs(startTimings.getFirstTiming().getStart());
			task.setEndTimeMs(endTimings.getLastTiming().getEnd());
			task.setInputFilename(inputFilename);
			String outputFilename = mInfo.getOutputFilePrefix() + verseRange + "." + ext;
			task.setOutputFilename(outputFilename);
			task.setMediaOptions(mInfo.getMediaOptions());
			tasks.add(task);
		}
	}

	private void addTasksForSections(MediaProcessingTasks tasks, String inputFilename, AudioInfo info)
	{
		String outputExt = getOutputExt(inputFilename);
		Chapter chapter = mBook.getChapter(mInfo.getAudioInfo().getChapterNumber());
		// A chapter number the book does not contain gives no tasks.
		if (chapter != null)
		{
			Sections sections = new Sections();
			mBook.addSectionsFromChapter(sections, chapter, true);
			for (Section section : sections)
			{
				String verseRange = section.getReference().getVerseRange();
				// Each section becomes a verse range and goes through the same path as typed
				// ranges, so section files are also named by their verse range.
				addTaskForVerseRange(tasks, inputFilename, info, outputExt, verseRange);
			}
		}
	}

	private AppLibrary getLibrary()
	{
		return mApp;
	}

	private void savePreferences()
	{	
	}

	private void loadPreferences()
	{
	}

	protected CommonReaderSettings getSabSettings()
	{
		// Throws ClassCastException if the dialog was given a Settings that is not a
		// CommonReaderSettings.
		return (CommonReaderSettings)getSettings();
	}
}

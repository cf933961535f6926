/*
 * Configures and runs a multi-page wizard that turns phrase lists into Aeneas forced-alignment
 * jobs for a book or a whole book collection. When the phrase data is set up, the shared sync
 * character changes are loaded and cut down to characters the text actually uses. Pages are then
 * added, with the eSpeak data folder detected first. Preferences are read into the shared
 * PhrasesInfo and written back under matching keys. On finish, the phrase lists are written and
 * then either the generated script is run, keeping its tasks for getTasks, or the output folder is
 * opened.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import java.awt.Window;
import java.io.File;
import java.util.List;

import org.renvaren.app.builder.common.dialog.ExecuteCommandDialog;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.phrases.PhrasesExportType;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.SyncTaskAdjustBoundaryAlgorithm;
import org.renvaren.app.lib.scripture.phrases.SyncTaskDetect;
import org.renvaren.app.lib.scripture.phrases.SyncTaskDetectMode;
import org.renvaren.app.lib.scripture.phrases.SyncTaskProcessingMode;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;
import org.renvaren.app.lib.scripture.phrases.TimingFolderType;

public class AeneasSyncDialog extends PhraseListsDialog
{
	/**
	 * Panel identifiers passed to addPage, one for each Aeneas settings page added in addPages.
	 */
	private static final String PANEL_AENEAS_PROGRAMS = "Aeneas-Programs";
	private static final String PANEL_AENEAS_VOICE = "Aeneas-Voice";
	private static final String PANEL_AENEAS_CHARS = "Aeneas-Chars";
	private static final String PANEL_AENEAS_HEAD = "Aeneas-Head";
	private static final String PANEL_AENEAS_TAIL = "Aeneas-Tail";
	private static final String PANEL_AENEAS_BOUNDARY = "Aeneas-Boundary";
	
	/**
	 * Preference keys; savePreferences and loadPreferences must use the same key for each value so
	 * a saved setting is found again.
	 */
	private static final String PHRASES_LANGUAGE_CODE = "phrases-language-code";
	private static final String PHRASES_HEAD_DETECT_MODE = "phrases-head-detect-mode";
	private static final String PHRASES_HEAD_DETECT_MAX_CHAPTER_1 = "phrases-head-detect-max-chapter-1";
	private static final String PHRASES_HEAD_DETECT_MIN_CHAPTER_1 = "phrases-head-detect-min-chapter-1";
	private static final String PHRASES_HEAD_DETECT_MAX_CHAPTER_2 = "phrases-head-detect-max-chapter-2";
	private static final String PHRASES_HEAD_DETECT_MIN_CHAPTER_2 = "phrases-head-detect-min-chapter-2";
	private static final String PHRASES_HEAD_FIXED_CHAPTER_1 = "phrases-head-fixed-chapter-1";
	private static final String PHRASES_HEAD_FIXED_CHAPTER_2 = "phrases-head-fixed-chapter-2";
	private static final String PHRASES_TAIL_DETECT_MODE = "phrases-tail-detect-mode";
	private static final String PHRASES_TAIL_DETECT_MAX_CHAPTER_1 = "phrases-tail-detect-max-chapter-1";
	private static final String PHRASES_TAIL_DETECT_MIN_CHAPTER_1 = "phrases-tail-detect-min-chapter-1";
	private static final String PHRASES_TAIL_DETECT_MAX_CHAPTER_2 = "phrases-tail-detect-max-chapter-2";
	private static final String PHRASES_TAIL_DETECT_MIN_CHAPTER_2 = "phrases-tail-detect-min-chapter-2";
	private static final String PHRASES_TAIL_FIXED_CHAPTER_1 = "phrases-tail-fixed-chapter-1";
	private static final String PHRASES_TAIL_FIXED_CHAPTER_2 = "phrases-tail-fixed-chapter-2";
	private static final String PHRASES_BOUNDARY_ALGORITHM = "phrases-boundary-algorithm";
	private static final String PHRASES_BOUNDARY_ALGORITHM_VALUE = "phrases-boundary-algorithm-value";
	private static final String PHRASES_TIMINGS_FOLDER_TYPE = "phrases-timing-folder-type";
	private static final String PHRASES_PROCESSING_MODE = "phrases-processing-mode";
	
	/**
	 * Set only after a MULTIPLE_TASKS run in writeOutput; stays null otherwise, so getTasks can
	 * return null.
	 */
	private SyncTasks mTasks;
	
	public AeneasSyncDialog(Window parent, CommonReaderSettings settings, AppLibrary app,
		BookCollection bc, Book book, List<AudioInfo> listAudioInfo)
	{
		super(parent, settings, app, bc, book, listAudioInfo, getDialogTitle());
	}
	
	/**
	 * Static because it is called inside the super constructor call, where instance methods cannot
	 * be used; it also titles the command dialog in runAeneasSync.
	 */
	private static String getDialogTitle()
	{
		return StringManager.INSTANCE.getString("Audio_Aeneas_Sync_Wizard");
	}

	@Override
	protected void initPhrasesInfo()
	{
		super.initPhrasesInfo();
		
		// Runs after the base setup, using the phrases info that setup provides.
		prepareSyncChanges(getPhrasesInfo(), getSabSettings());
	}

	/**
	 * Usable without a dialog. The library's sync changes are reloaded from the settings file
	 * whenever they are empty or still flagged as defaults. User-edited, non-default changes are
	 * left as they are apart from the pruning below. Each run can still remove entries from the
	 * shared Changes object.
	 */
	public static void prepareSyncChanges(PhrasesInfo info, CommonReaderSettings settings)
	{
		AppLibrary library = info.getLibrary();
		BookCollection bc = info.getBookCollection();
		Book book = info.getBook();
		Changes changes = library.getConfig().getSyncChanges();
		// Marking the reloaded list as default means the next call reloads it from the file again,
		// undoing earlier pruning for a different scope.
		if (changes.isEmpty() || changes.isDefault())
		{
			changes.clear();
			List<String> strs = FileUtils.readFileToStringList(settings.getSyncChangesFilename());
			changes.loadFromStrings(strs);
			changes.setDefault(true);
		}
		// Books are loaded before their character inventories are queried below; a collection
		// takes precedence over a single book.
		BookManager bm = new BookManager(library);
		if (bc != null)
			bm.loadAllBooksInCollection(bc);
		else if (book != null)
			bm.loadBookIfNotAlready(bc, book);
		
		// Removals are gathered separately so the collection is not changed while it is being
		// iterated.
		Changes changesToRemove = new Changes();
		// Remove any changes for characters which aren't used in the current scope.
		for (Change change : changes)
		{
			String find = change.getFind();
			// Finds may be written as character codes, so they are converted before measuring;
			// only finds that become exactly one character are tested, and longer finds are always
			// kept.
			find = StringUtils.convertCharCodesToString(find);
			if (find.length() == 1)
			{
				// Using the code point keeps a supplementary character, stored as two chars, from
				// being split.
				int codePoint = find.codePointAt(0);
				// If both the collection and the book are null this stays false, so every
				// single-character change is removed.
				boolean isUsed = false;
				if (bc != null)
					isUsed = bc.getCharacterInventory().hasCharacter(codePoint);
				else if (book != null)
					isUsed = book.getCharacterInventory().hasCharacter(codePoint);
				if (!isUsed)
					changesToRemove.add(change);
			}
		}
		changes.removeAll(changesToRemove);
	}

	@Override
	protected void addPages()
	{
		// Detected before the pages are built so they all see the same PhrasesInfo with the folder
		// already set.
		initEspeakFolder();

		PhraseListsAeneasProgramsPage aeneasProgramsPage = new PhraseListsAeneasProgramsPage(getSettings(), getPhrasesInfo());
		addPage(aeneasProgramsPage, PANEL_AENEAS_PROGRAMS);
		PhraseListsAeneasVoicePage aeneasVoicePage = new PhraseListsAeneasVoicePage(getSettings(), getPhrasesInfo());
		addPage(aeneasVoicePage, PANEL_AENEAS_VOICE);
		PhraseListsAeneasCharsPage aeneasCharsPage = new PhraseListsAeneasCharsPage(getSettings(), getPhrasesInfo());
		addPage(aeneasCharsPage, PANEL_AENEAS_CHARS);
		PhraseListsAeneasHeadPage aeneasHeadPage = new PhraseListsAeneasHeadPage(getSettings(), getPhrasesInfo());
		addPage(aeneasHeadPage, PANEL_AENEAS_HEAD);
		PhraseListsAeneasTailPage aeneasTailPage = new PhraseListsAeneasTailPage(getSettings(), getPhrasesInfo());
		addPage(aeneasTailPage, PANEL_AENEAS_TAIL);
		PhraseListsAeneasBoundaryPage aeneasBoundaryPage = new PhraseListsAeneasBoundaryPage(getSettings(), getPhrasesInfo());
		addPage(aeneasBoundaryPage, PANEL_AENEAS_BOUNDARY);

		// The timing level page is shown only for SAB settings.
		if (getSettings().isSab())
		{
			PhraseListsTimingLevelPage timingLevelPage = new PhraseListsTimingLevelPage(getSettings(), getPhrasesInfo());
			addPage(timingLevelPage, "Timing");
		}
		else
		{
			// Without the timing level page, use phrase level.
			getPhrasesInfo().setTimingLevel(TimingLevel.PHRASE_LEVEL);
		}
		PhraseListsPhrasesPage phrasesPage = new PhraseListsPhrasesPage(getSettings(), getPhrasesInfo());
		addPage(phrasesPage, "Phrases");
		PhraseListsHeadingsPage headingsPage = new PhraseListsHeadingsPage(getSettings(), getPhrasesInfo());
		addPage(headingsPage, "Headings");
		PhraseListsOutputPage outputPage = new PhraseListsOutputPage(getSettings(), getPhrasesInfo());
		addPage(outputPage, "Output");
	}

	@Override
	protected void writeOutput()
	{
		// Writes the phrase lists and script first; both branches below rely on those files being
		// in the destination folder.
		writePhraseLists();
		// Any other processing mode does nothing after writing.
		switch (getPhrasesInfo().getProcessingMode())
		{
		case MULTIPLE_TASKS:
			// Runs the generated script from the destination folder, then keeps the writer's task
			// list for callers of getTasks.
			runAeneasSync(getPhraseWriter().getScriptFilename(), getPhrasesDestDir());
			mTasks = getPhraseWriter().getTasks();
			break;
		case SINGLE_JOB:
			FileUtils.viewFolder(getPhrasesDestDir());
			break;
		}
	}

	@Override
	protected void savePreferences()
	{
		super.savePreferences();

		PhrasesInfo info = getPhrasesInfo();
		Settings settings = getSettings();

		settings.setPreference(PHRASES_LANGUAGE_CODE, info.getLanguageCode());
		SyncTaskDetect detectHeadChapter1 = info.getDetectHeadChapter1();
		SyncTaskDetect detectHeadChapter2 = info.getDetectHeadChapter2();
		// One detect mode is saved for each of head and tail, taken from chapter 1;
		// loadPreferences applies it to both chapters.
		settings.setPreference(PHRASES_HEAD_DETECT_MODE, detectHeadChapter1.getDetectMode().getText());
		settings.setPreference(PHRASES_HEAD_DETECT_MAX_CHAPTER_1, detectHeadChapter1.getAutoDetectMaxSeconds());
		settings.setPreference(PHRASES_HEAD_DETECT_MIN_CHAPTER_1, detectHeadChapter1.getAutoDetectMinSeconds());
		settings.setPreference(PHRASES_HEAD_DETECT_MAX_CHAPTER_2, detectHeadChapter2.getAutoDetectMaxSeconds());
		settings.setPreference(PHRASES_HEAD_DETECT_MIN_CHAPTER_2, detectHeadChapter2.getAutoDetectMinSeconds());
		settings.setPreference(PHRASES_HEAD_FIXED_CHAPTER_1, detectHeadChapter1.getFixedSeconds());
		settings.setPreference(PHRASES_HEAD_FIXED_CHAPTER_2, detectHeadChapter2.getFixedSeconds());
		SyncTaskDetect detectTailChapter1 = info.getDetectTailChapter1();
		SyncTaskDetect detectTailChapter2 = info.getDetectTailChapter2();
		settings.setPreference(PHRASES_TAIL_DETECT_MODE, detectTailChapter1.getDetectMode().getText());
		settings.setPreference(PHRASES_TAIL_DETECT_MAX_CHAPTER_1, detectTailChapter1.getAutoDetectMaxSeconds());
		settings.setPreference(PHRASES_TAIL_DETECT_MIN_CHAPTER_1, detectTailChapter1.getAutoDetectMinSeconds());
		settings.setPreference(PHRASES_TAIL_DETECT_MAX_CHAPTER_2, detectTailChapter2.getAutoDetectMaxSeconds());
		settings.setPreference(PHRASES_TAIL_DETECT_MIN_CHAPTER_2, detectTailChapter2.getAutoDetectMinSeconds());
		settings.setPreference(PHRASES_TAIL_FIXED_CHAPTER_1, detectTailChapter1.getFixedSeconds());
		settings.setPreference(PHRASES_TAIL_FIXED_CHAPTER_2, detectTailChapter2.getFixedSeconds());
		settings.setPreference(PHRASES_BOUNDARY_ALGORITHM, info.getAdjustBoundaryAlgorithm().getText());
		settings.setPreference(PHRASES_BOUNDARY_ALGORITHM_VALUE, info.getAdjustBoundaryValue());
		settings.setPreference(PHRASES_TIMINGS_FOLDER_TYPE, info.getTimingsOutputFolderType().getText());
		// Enum values are stored by their text so that fromString can turn them back when loading.
		settings.setPreference(PHRASES_PROCESSING_MODE, info.getProcessingMode().getText());
	}

	@Override
	protected void loadPreferences()
	{
		super.loadPreferences();

		PhrasesInfo info = getPhrasesInfo();
		Settings settings = getSettings();

		// Export type is always forced to Aeneas, whatever the base preferences set.
		info.setExportType(PhrasesExportType.AENEAS);
		String langCode = settings.getPreference(PHRASES_LANGUAGE_CODE);
		if (langCode != null)
			info.setLanguageCode(langCode);
		SyncTaskDetect detectHeadChapter1 = info.getDetectHeadChapter1();
		SyncTaskDetect detectHeadChapter2 = info.getDetectHeadChapter2();
		String mode = settings.getPreference(PHRASES_HEAD_DETECT_MODE);
		if (mode != null)
		{
			detectHeadChapter1.setDetectMode(SyncTaskDetectMode.fromString(mode));
			detectHeadChapter2.setDetectMode(SyncTaskDetectMode.fromString(mode));
		}
		// -1 is the sentinel for a missing value, and any negative value is ignored so the current
		// setting stays. For example, a stored 12.5 is applied, while an absent key gives -1 and
		// leaves the default.
		double seconds = settings.getDoublePreference(PHRASES_HEAD_DETECT_MAX_CHAPTER_1, -1);
		if (seconds >= 0)
			detectHeadChapter1.setAutoDetectMaxSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_HEAD_DETECT_MIN_CHAPTER_1, -1);
		if (seconds >= 0)
			detectHeadChapter1.setAutoDetectMinSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_HEAD_DETECT_MAX_CHAPTER_2, -1);
		if (seconds >= 0)
			detectHeadChapter2.setAutoDetectMaxSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_HEAD_DETECT_MIN_CHAPTER_2, -1);
		if (seconds >= 0)
			detectHeadChapter2.setAutoDetectMinSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_HEAD_FIXED_CHAPTER_1, -1);
		if (seconds >= 0)
			detectHeadChapter1.setFixedSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_HEAD_FIXED_CHAPTER_2, -1);
		if (seconds >= 0)
			detectHeadChapter2.setFixedSeconds(seconds);
		SyncTaskDetect detectTailChapter1 = info.getDetectTailChapter1();
		SyncTaskDetect detectTailChapter2 = info.getDetectTailChapter2();
		mode = settings.getPreference(PHRASES_TAIL_DETECT_MODE);
		if (mode != null)
		{
			detectTailChapter1.setDetectMode(SyncTaskDetectMode.fromString(mode));
			detectTailChapter2.setDetectMode(SyncTaskDetectMode.fromString(mode));
		}
		seconds = settings.getDoublePreference(PHRASES_TAIL_DETECT_MAX_CHAPTER_1, -1);
		if (seconds >= 0)
			detectTailChapter1.setAutoDetectMaxSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_TAIL_DETECT_MIN_CHAPTER_1, -1);
		if (seconds >= 0)
			detectTailChapter1.setAutoDetectMinSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_TAIL_DETECT_MAX_CHAPTER_2, -1);
		if (seconds >= 0)
			detectTailChapter2.setAutoDetectMaxSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_TAIL_DETECT_MIN_CHAPTER_2, -1);
		if (seconds >= 0)
			detectTailChapter2.setAutoDetectMinSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_TAIL_FIXED_CHAPTER_1, -1);
		if (seconds >= 0)
			detectTailChapter1.setFixedSeconds(seconds);
		seconds = settings.getDoublePreference(PHRASES_TAIL_FIXED_CHAPTER_2, -1);
		if (seconds >= 0)
			detectTailChapter2.setFixedSeconds(seconds);
		String algName = settings.getPreference(PHRASES_BOUNDARY_ALGORITHM);
		if (algName != null)
			info.setAdjustBoundaryAlgorithm(SyncTaskAdjustBoundaryAlgorithm.fromString(algName));
		// The boundary value uses the same -1 sentinel, so a stored value of 0 is still applied.
		double dbl = settings.getDoublePreference(PHRASES_BOUNDARY_ALGORITHM_VALUE, -1);
		if (dbl >= 0)
			info.setAdjustBoundaryValue(dbl);
		String type = settings.getPreference(PHRASES_TIMINGS_FOLDER_TYPE);
		if (type != null)
			info.setTimingsOutputFolderType(TimingFolderType.fromString(type));
		mode = settings.getPreference(PHRASES_PROCESSING_MODE);
		if (mode != null)
			info.setProcessingMode(SyncTaskProcessingMode.fromString(mode));
	}

	/**
	 * Builds the platform command that runs the script and shows it in a command dialog with no
	 * parent window, using the destination folder as the working directory.
	 */
	private void runAeneasSync(String scriptFilename, String destDir)
	{
		File dir = new File(destDir);
		String[] cmdArgs = OsUtils.getCommandArrayForRunScript(scriptFilename);
		ExecuteCommandDialog dlg = new ExecuteCommandDialog(null, getSettings(), getDialogTitle(),
			cmdArgs, dir);

		dlg.setVisible(true);
	}

	@Override
	protected void initOutputFolderIfBlank()
	{
		super.initOutputFolderIfBlank();
		
		// The timings folder is always replaced by the stored timings default folder; the fallback
		// below applies only when that is blank.
		getPhrasesInfo().setTimingsOutputFolder(getSettings().getDefaultFolder("timings"));
		if (StringUtils.isBlank(getPhrasesInfo().getTimingsOutputFolder()))
		{
			// The fallback joins Timings onto the folder that FileUtils.getParentDir returns for
			// the app.def default folder.
			String outputDir = getDefaultTimingsOutputFolder();
			getPhrasesInfo().setTimingsOutputFolder(outputDir);
		}
	}

	/**
	 * Fills in the eSpeak data folder from platform-specific locations. If no location matches,
	 * the value already in PhrasesInfo stays as it was. Only Windows, Linux and Mac are handled.
	 */
	private void initEspeakFolder()
	{
		if (OsUtils.isWindows())
		{
			String path = System.getenv("PATH");
			if (StringUtils.isNotBlank(path))
			{
				// PATH is split on semicolons, the Windows separator.
				List<String> paths = StringUtils.split(path, ';');
				for (String p : paths)
				{
					// An entry such as C:\Program Files\eSpeak\command_line becomes C:\Program
					// Files\eSpeak\ with espeak-data appended. The loop does not stop at a match,
					// so the last matching entry whose folder exists wins.
					if (p.contains("eSpeak") && p.contains("command_line"))
					{
						String espeakPath = p.replace("command_line", "");
						String espeakDataPath = FileUtils.fileSep(espeakPath, "espeak-data");
						if (FileUtils.directoryExists(espeakDataPath))
							getPhrasesInfo().setEspeakDataFolder(espeakDataPath);
					}
				}
			}
			// Falls back to the default install folder only when PATH gave nothing; on 64-bit
			// Windows the 32-bit Program Files (x86) folder is checked.
			if (!getPhrasesInfo().hasEspeakDataFolder())
			{
				String programFilesDir = (OsUtils.is64Bit() ? "C:\\Program Files (x86)" :
					"C:\\Program Files");
				String espeakDataPath = FileUtils.fileSep(programFilesDir, "eSpeak",
					"espeak-data");
				if (FileUtils.directoryExists(espeakDataPath))
					getPhrasesInfo().setEspeakDataFolder(espeakDataPath);
			}
		}
		else if (OsUtils.isLinux())
		{
			// The 64-bit multiarch library folder is checked first, then the i386 folder.
			String libPath = "/usr/lib/x86_64-linux-gnu";
			String espeakDataPath = FileUtils.fileSep(libPath, "espeak-data");
			if (!FileUtils.directoryExists(espeakDataPath))
			{
				// Alternative to 64-bit.
				libPath = "/usr/lib/i386-linux-gnu";
				espeakDataPath = FileUtils.fileSep(libPath, "espeak-data");
			}
			// Set only if the chosen folder exists; if neither exists, the field is left
			// unchanged.
			if (FileUtils.directoryExists(espeakDataPath))
				getPhrasesInfo().setEspeakDataFolder(espeakDataPath);
		}
		else if (OsUtils.isMac())
		{
		 	// Unlike the other platforms, this path is set without checking that the folder
		 	// exists.
		 	String espeakDataPath = "/usr/local/share/espeak-data";
			getPhrasesInfo().setEspeakDataFolder(espeakDataPath);
		}
	}
	
	private String getDefaultTimingsOutputFolder()
	{
		return FileUtils.fileSep(FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")),
			"Timings");
	}

	/**
	 * Returns null unless writeOutput ran in MULTIPLE_TASKS mode.
	 */
	public SyncTasks getTasks()
	{
		return mTasks;
	}
}

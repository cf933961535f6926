/*
 * Runs a multi-page wizard that gathers options for synchronizing audio with text, saves them as
 * preferences and, for the Aeneas tool, writes phrase lists and may run the generated sync script.
 * Before any page is built, prepareSyncChanges fills the library config's sync changes from the
 * default file and drops single-character changes whose character never appears in the text.
 * addPages first probes for an eSpeak data folder and then fixes the page sequence.
 * loadPreferences and savePreferences carry the sync choices through Settings under the phrases-*
 * keys. writeOutput stores the resulting tasks, which callers read through getTasks or hasTask.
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
import org.renvaren.app.lib.scripture.phrases.SyncTool;
import org.renvaren.app.lib.scripture.phrases.TimingFolderType;

public class SyncAudioWizard extends PhraseListsDialog {

	/**
	 * Each PANEL_* value is the key a page is registered under with addPage; the last four pages
	 * in addPages use literal keys instead.
	 */
	private static final String PANEL_SYNC_TOOL = "Sync-Tool";
	private static final String PANEL_SYNC_LANGUAGE = "Sync-Language";
	private static final String PANEL_AENEAS_PROGRAMS = "Sync-Aeneas-Programs";
	private static final String PANEL_AENEAS_VOICE = "Sync-Aeneas-Voice";
	private static final String PANEL_AENEAS_CHARS = "Sync-Aeneas-Chars";
	private static final String PANEL_AENEAS_HEAD = "Sync-Aeneas-Head";
	private static final String PANEL_AENEAS_TAIL = "Sync-Aeneas-Tail";
	private static final String PANEL_AENEAS_BOUNDARY = "Sync-Aeneas-Boundary";
	private static final String PANEL_SYNC_PROGRESS = "Sync-Progress";

	/**
	 * Preference keys read by loadPreferences and written by savePreferences; the two methods must
	 * use the same key for a value to survive between sessions.
	 */
	private static final String PHRASES_SYNC_TOOL = "phrases-sync-tool";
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
	 * Filled by writeOutput only on the Aeneas multiple-task path, so it stays null for a single
	 * job, for other sync tools, or if writeOutput never ran.
	 */
	private SyncTasks mTasks;

	/**
	 * The title comes from a static helper because the superclass constructor must run first, and
	 * no instance method can be called before it.
	 */
	public SyncAudioWizard(Window parentWindow, CommonReaderSettings settings, AppLibrary library,
			BookCollection bookCollection, Book book, List<AudioInfo> audioList) {
		super(parentWindow, settings, library, bookCollection, book, audioList, getDialogTitle());
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Audio_Sync_Wizard_Title");
	}

	@Override
	protected void initPhrasesInfo() {
		super.initPhrasesInfo();
		// Runs after the superclass has built the PhrasesInfo, because prepareSyncChanges reads
		// its library, collection and book.
		SyncAudioWizard.prepareSyncChanges(this.getPhrasesInfo(), this.getSabSettings());
	}

	/**
	 * Public and static so that a PhrasesInfo can be prepared without opening the wizard. It edits
	 * the library config's Changes object in place. After the call that object holds only
	 * multi-character changes and single-character changes whose character appears in the
	 * collection, or in the book when there is no collection.
	 */
	public static void prepareSyncChanges(PhrasesInfo info, CommonReaderSettings settings) {
		AppLibrary library = info.getLibrary();
		BookCollection bc = info.getBookCollection();
		Book book = info.getBook();

		// if no changes were loaded or if the ones loaded were the default (as opposed to being saved from
		// a project), then load the changes from the default sync changes file.
		Changes changes = library.getConfig().getSyncChanges();
		if (changes.isEmpty() || changes.isDefault()) {
			// Only a default set is cleared and reloaded from the settings file on each call; a
			// non-empty set saved with a project is left as it is and only filtered below.
			changes.clear(); // make sure changes is empty in case it had default changes
			List<String> strs = FileUtils.readFileToStringList(settings.getSyncChangesFilename());
			changes.loadFromStrings(strs);

			// by marking the changes as default, default Sync changes will be loaded again
			// the next time this runs.
			changes.setDefault(true);
		}

		// Books are loaded before the character check so that the inventories read below reflect
		// their text. A collection takes precedence over a single book.
		BookManager bm = new BookManager(library);
		if (bc != null) {
			bm.loadAllBooksInCollection(bc);
		}
		else if (book != null) {
			bm.loadBookIfNotAlready(bc, book);
		}

		// drop single-character changes for characters that do not occur in the text
		Changes changesToRemove = new Changes();
		for (Change change : changes) {
			String find = change.getFind();
			// The find text may hold character codes, so it is converted before its length is
			// measured. Only a result of one UTF-16 unit is tested: a character outside the Basic
			// Multilingual Plane has length 2 and is always kept.
			find = StringUtils.convertCharCodesToString(find);
			if (find.length() == 1) {
				int codePoint = find.codePointAt(0);
				boolean isUsed = false;
				// Example: a change whose find converts to "é" gives code point 233; if the
				// collection's inventory lacks it, the change is dropped. With neither a
				// collection nor a book, isUsed stays false, so every single-character change is
				// removed.
				if (bc != null) {
					isUsed = bc.getCharacterInventory().hasCharacter(codePoint);
				}
				else if (book != null) {
					isUsed = book.getCharacterInventory().hasCharacter(codePoint);
				}
				if (!isUsed) {
					changesToRemove.add(change);
				}
			}
		}
		// Removals are collected during the loop and applied afterwards, so the set is not changed
		// while it is being iterated.
		changes.removeAll(changesToRemove);
	}

	@Override
	protected void addPages() {
		// The eSpeak folder is resolved before any page is constructed, so the pages can read the
		// detected value from the shared PhrasesInfo.
		initEspeakFolder();

		// All pages share the same Settings and PhrasesInfo, so a choice made on one page is
		// visible on the pages after it. The order of the addPage calls is the order of the pages.
		PhraseListsSyncToolPage syncToolPage = new PhraseListsSyncToolPage(this.getSettings(), this.getPhrasesInfo());
		addPage(syncToolPage, PANEL_SYNC_TOOL);

		PhraseListsAeneasProgramsPage aeneasProgramsPage = new PhraseListsAeneasProgramsPage(this.getSettings(),
				this.getPhrasesInfo());
		addPage(aeneasProgramsPage, PANEL_AENEAS_PROGRAMS);

		PhraseListsAeneasVoicePage aeneasVoicePage = new PhraseListsAeneasVoicePage(this.getSettings(),
				this.getPhrasesInfo());
		addPage(aeneasVoicePage, PANEL_AENEAS_VOICE);

		PhraseListsSyncLanguagePage syncLanguagePage = new PhraseListsSyncLanguagePage(this.getSettings(),
				this.getPhrasesInfo());
		addPage(syncLanguagePage, PANEL_SYNC_LANGUAGE);

		PhraseListsAeneasCharsPage aeneasCharsPage = new PhraseListsAeneasCharsPage(this.getSettings(),
				this.getPhrasesInfo());
		addPage(aeneasCharsPage, PANEL_AENEAS_CHARS);

		PhraseListsAeneasHeadPage aeneasHeadPage = new PhraseListsAeneasHeadPage(this.getSettings(),
				this.getPhrasesInfo());
		addPage(aeneasHeadPage, PANEL_AENEAS_HEAD);

		PhraseListsAeneasTailPage aeneasTailPage = new PhraseListsAeneasTailPage(this.getSettings(),
				this.getPhrasesInfo());
		addPage(aeneasTailPage, PANEL_AENEAS_TAIL);

		PhraseListsAeneasBoundaryPage aeneasBoundaryPage = new PhraseListsAeneasBoundaryPage(this.getSettings(),
				this.getPhrasesInfo());
		addPage(aeneasBoundaryPage, PANEL_AENEAS_BOUNDARY);

		// include timing level page only in SAB mode; otherwise use phrase-level timing
		if (this.getSettings().isSab()) {
			PhraseListsTimingLevelPage timingLevelPage = new PhraseListsTimingLevelPage(this.getSettings(),
					this.getPhrasesInfo());
			addPage(timingLevelPage, "Timing");
		}
		else {
			// Without a timing-level page the user cannot choose, so the level is forced here to
			// keep PhrasesInfo consistent for the later pages.
			this.getPhrasesInfo().setTimingLevel(TimingLevel.PHRASE_LEVEL);
		}

		PhraseListsPhrasesPage phrasesPage = new PhraseListsPhrasesPage(this.getSettings(), this.getPhrasesInfo());
		addPage(phrasesPage, "Phrases");

		PhraseListsHeadingsPage headingsPage = new PhraseListsHeadingsPage(this.getSettings(), this.getPhrasesInfo());
		addPage(headingsPage, "Headings");

		PhraseListsOutputPage outputPage = new PhraseListsOutputPage(this.getSettings(), this.getPhrasesInfo());
		addPage(outputPage, "Output");

		// The progress page is added last.
		PhraseListsSyncProgressPage progressPage = new PhraseListsSyncProgressPage(this.getSettings(),
				this.getPhrasesInfo());
		addPage(progressPage, PANEL_SYNC_PROGRESS);
	}

	@Override
	protected void writeOutput() {
		// Preferences are saved first, so the choices persist even when no Aeneas output is
		// written or the sync run fails.
		this.savePreferences();

		if (this.getPhrasesInfo().getSyncTool().isAeneas()) {
			// Phrase lists must be written before the switch, because the script filename and the
			// tasks are read back from the phrase writer that this step fills.
			this.writePhraseLists();

			switch (this.getPhrasesInfo().getProcessingMode()) {
				case MULTIPLE_TASKS:
					// The command dialog runs the generated script in the destination folder. The
					// tasks are read from the writer only after setVisible returns.
					runAeneasSync(this.getPhraseWriter().getScriptFilename(), this.getPhrasesDestDir());
					mTasks = this.getPhraseWriter().getTasks();
					break;
				case SINGLE_JOB:
					// A single job is not run here; the folder holding the generated files is
					// opened instead, and mTasks keeps its previous value.
					FileUtils.viewFolder(this.getPhrasesDestDir());
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void savePreferences() {
		super.savePreferences();

		PhrasesInfo info = this.getPhrasesInfo();
		Settings settings = this.getSettings();

		settings.setPreference(PHRASES_SYNC_TOOL, info.getSyncTool().getText());
		settings.setPreference(PHRASES_LANGUAGE_CODE, info.getLanguageCode());

		SyncTaskDetect detectHeadChapter1 = info.getDetectHeadChapter1();
		SyncTaskDetect detectHeadChapter2 = info.getDetectHeadChapter2();
		// One head detect mode is stored, taken from chapter 1 only. loadPreferences applies it to
		// both chapters, so a different mode on chapter 2 is not kept.
		settings.setPreference(PHRASES_HEAD_DETECT_MODE, detectHeadChapter1.getDetectMode().getText());
		settings.setPreference(PHRASES_HEAD_DETECT_MAX_CHAPTER_1, detectHeadChapter1.getAutoDetectMaxSeconds());
		settings.setPreference(PHRASES_HEAD_DETECT_MIN_CHAPTER_1, detectHeadChapter1.getAutoDetectMinSeconds());
		settings.setPreference(PHRASES_HEAD_DETECT_MAX_CHAPTER_2, detectHeadChapter2.getAutoDetectMaxSeconds());
		settings.setPreference(PHRASES_HEAD_DETECT_MIN_CHAPTER_2, detectHeadChapter2.getAutoDetectMinSeconds());
		settings.setPreference(PHRASES_HEAD_FIXED_CHAPTER_1, detectHeadChapter1.getFixedSeconds());
		settings.setPreference(PHRASES_HEAD_FIXED_CHAPTER_2, detectHeadChapter2.getFixedSeconds());

		SyncTaskDetect detectTailChapter1 = info.getDetectTailChapter1();
		SyncTaskDetect detectTailChapter2 = info.getDetectTailChapter2();
		// As with the head, only chapter 1's tail detect mode is stored, and it is reapplied to
		// both chapters on load.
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

		settings.setPreference(PHRASES_PROCESSING_MODE, info.getProcessingMode().getText());
	}

	@Override
	protected void loadPreferences() {
		super.loadPreferences();

		PhrasesInfo info = this.getPhrasesInfo();
		Settings settings = this.getSettings();

		// The export type is forced to Aeneas on every load, whatever the superclass restored.
		info.setExportType(PhrasesExportType.AENEAS);

		// Every setting below is applied only when its preference exists; otherwise the value
		// already in PhrasesInfo stays. A sync tool name that SyncTool cannot resolve is also
		// ignored.
		String syncTool = settings.getPreference(PHRASES_SYNC_TOOL);
		if (syncTool != null) {
			SyncTool tool = SyncTool.fromString(syncTool);
			if (tool != null) {
				info.setSyncTool(tool);
			}
		}

		String langCode = settings.getPreference(PHRASES_LANGUAGE_CODE);
		if (langCode != null) {
			info.setLanguageCode(langCode);
		}

		SyncTaskDetect detectHeadChapter1 = info.getDetectHeadChapter1();
		SyncTaskDetect detectHeadChapter2 = info.getDetectHeadChapter2();
		String detectMode = settings.getPreference(PHRASES_HEAD_DETECT_MODE);
		if (detectMode != null) {
			detectHeadChapter1.setDetectMode(SyncTaskDetectMode.fromString(detectMode));
			detectHeadChapter2.setDetectMode(SyncTaskDetectMode.fromString(detectMode));
		}
		// -1 is passed as the fallback, and only values of zero or more are applied. A missing
		// key, or a stored negative number, therefore leaves the current seconds unchanged; a
		// stored 2.5 sets 2.5.
		double detectSeconds = settings.getDoublePreference(PHRASES_HEAD_DETECT_MAX_CHAPTER_1, -1);
		if (detectSeconds >= 0) {
			detectHeadChapter1.setAutoDetectMaxSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_HEAD_DETECT_MIN_CHAPTER_1, -1);
		if (detectSeconds >= 0) {
			detectHeadChapter1.setAutoDetectMinSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_HEAD_DETECT_MAX_CHAPTER_2, -1);
		if (detectSeconds >= 0) {
			detectHeadChapter2.setAutoDetectMaxSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_HEAD_DETECT_MIN_CHAPTER_2, -1);
		if (detectSeconds >= 0) {
			detectHeadChapter2.setAutoDetectMinSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_HEAD_FIXED_CHAPTER_1, -1);
		if (detectSeconds >= 0) {
			detectHeadChapter1.setFixedSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_HEAD_FIXED_CHAPTER_2, -1);
		if (detectSeconds >= 0) {
			detectHeadChapter2.setFixedSeconds(detectSeconds);
		}

		SyncTaskDetect detectTailChapter1 = info.getDetectTailChapter1();
		SyncTaskDetect detectTailChapter2 = info.getDetectTailChapter2();
		detectMode = settings.getPreference(PHRASES_TAIL_DETECT_MODE);
		if (detectMode != null) {
			detectTailChapter1.setDetectMode(SyncTaskDetectMode.fromString(detectMode));
			detectTailChapter2.setDetectMode(SyncTaskDetectMode.fromString(detectMode));
		}
		detectSeconds = settings.getDoublePreference(PHRASES_TAIL_DETECT_MAX_CHAPTER_1, -1);
		if (detectSeconds >= 0) {
			detectTailChapter1.setAutoDetectMaxSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_TAIL_DETECT_MIN_CHAPTER_1, -1);
		if (detectSeconds >= 0) {
			detectTailChapter1.setAutoDetectMinSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_TAIL_DETECT_MAX_CHAPTER_2, -1);
		if (detectSeconds >= 0) {
			detectTailChapter2.setAutoDetectMaxSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_TAIL_DETECT_MIN_CHAPTER_2, -1);
		if (detectSeconds >= 0) {
			detectTailChapter2.setAutoDetectMinSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_TAIL_FIXED_CHAPTER_1, -1);
		if (detectSeconds >= 0) {
			detectTailChapter1.setFixedSeconds(detectSeconds);
		}
		detectSeconds = settings.getDoublePreference(PHRASES_TAIL_FIXED_CHAPTER_2, -1);
		if (detectSeconds >= 0) {
			detectTailChapter2.setFixedSeconds(detectSeconds);
		}

		String boundaryAlgorithm = settings.getPreference(PHRASES_BOUNDARY_ALGORITHM);
		if (boundaryAlgorithm != null) {
			info.setAdjustBoundaryAlgorithm(SyncTaskAdjustBoundaryAlgorithm.fromString(boundaryAlgorithm));
		}
		// The same -1 fallback rule applies here: a boundary value is applied only when it is zero
		// or greater.
		double boundaryValue = settings.getDoublePreference(PHRASES_BOUNDARY_ALGORITHM_VALUE, -1);
		if (boundaryValue >= 0) {
			info.setAdjustBoundaryValue(boundaryValue);
		}

		String timingFolderType = settings.getPreference(PHRASES_TIMINGS_FOLDER_TYPE);
		if (timingFolderType != null) {
			info.setTimingsOutputFolderType(TimingFolderType.fromString(timingFolderType));
		}

		String processingMode = settings.getPreference(PHRASES_PROCESSING_MODE);
		if (processingMode != null) {
			info.setProcessingMode(SyncTaskProcessingMode.fromString(processingMode));
		}
	}

	/**
	 * The script is run through the platform's script launcher, with destDir as the working
	 * folder. The dialog gets no parent window.
	 */
	private void runAeneasSync(String scriptFilename, String destDir) {
		File dir = new File(destDir);
		String[] cmdArgs = OsUtils.getCommandArrayForRunScript(scriptFilename);
		ExecuteCommandDialog dlg = new ExecuteCommandDialog(null, this.getSettings(), getDialogTitle(), cmdArgs, dir);
		dlg.setVisible(true);
	}

	@Override
	protected void initOutputFolderIfBlank() {
		super.initOutputFolderIfBlank();

		// Despite the method name, the timings folder is always overwritten here with the settings
		// default for "timings". The fallback below applies only when that default is blank.
		this.getPhrasesInfo().setTimingsOutputFolder(this.getSettings().getDefaultFolder("timings"));

		if (StringUtils.isBlank(this.getPhrasesInfo().getTimingsOutputFolder())) {
			// Example: if the "app.def" default folder is /data/Builder/Apps, the timings folder
			// becomes /data/Builder/Timings.
			String outputDir = getDefaultTimingsOutputFolder();
			this.getPhrasesInfo().setTimingsOutputFolder(outputDir);
		}
	}

	private void initEspeakFolder() {
		// On Windows the PATH is searched first, then the standard install folder. On Linux and
		// Mac, fixed folders are used, and on any other system nothing is set.
		if (OsUtils.isWindows()) {
			// look for eSpeak's command_line folder on the PATH
			String path = System.getenv("PATH");
			if (StringUtils.isNotBlank(path)) {
				// PATH entries are split on ';', the Windows separator. Example:
				// C:\Tools\eSpeak\command_line loses "command_line" and gives
				// C:\Tools\eSpeak\espeak-data, which is used only if that folder exists. The loop
				// does not stop at a match, so when several entries qualify, the last one with an
				// existing data folder wins.
				List<String> paths = StringUtils.split(path, ';');
				for (String p : paths) {
					if (p.contains("eSpeak") && p.contains("command_line")) {
						String espeakPath = p.replace("command_line", "");
						String espeakDataPath = FileUtils.fileSep(espeakPath, "espeak-data");
						if (FileUtils.directoryExists(espeakDataPath)) {
							this.getPhrasesInfo().setEspeakDataFolder(espeakDataPath);
						}
					}
				}
			}
			// The install-folder fallback is tried only if the PATH search found nothing, and it
			// too requires the folder to exist.
			if (!this.getPhrasesInfo().hasEspeakDataFolder()) {
				// fall back to the default install location
				String programFilesDir = OsUtils.is64Bit() ? "C:\\Program Files (x86)" : "C:\\Program Files";
				String espeakDataPath = FileUtils.fileSep(programFilesDir, "eSpeak", "espeak-data");
				if (FileUtils.directoryExists(espeakDataPath)) {
					this.getPhrasesInfo().setEspeakDataFolder(espeakDataPath);
				}
			}
		}
		else if (OsUtils.isLinux()) {
			String libPath;
			// A Flatpak build looks under /app/share; other Linux systems use the fixed library
			// path.
			if (OsUtils.isLinuxFlatpak()) {
				libPath = "/app/share";
			}
			else {
				libPath = "/usr/lib/x86_64-linux-gnu";
			}
			String espeakDataPath = FileUtils.fileSep(libPath, "espeak-data");
			if (FileUtils.directoryExists(espeakDataPath)) {
				this.getPhrasesInfo().setEspeakDataFolder(espeakDataPath);
			}
		}
		else if (OsUtils.isMac()) {
			// On Mac the path is set without checking that the folder exists.
			String espeakDataPath = "/usr/local/share/espeak-data";
			this.getPhrasesInfo().setEspeakDataFolder(espeakDataPath);
		}
	}

	/**
	 * Takes the parent of the "app.def" default folder and appends "Timings"; used only when no
	 * "timings" default is configured.
	 */
	private String getDefaultTimingsOutputFolder() {
		return FileUtils.fileSep(FileUtils.getParentDir(this.getSettings().getDefaultFolder("app.def")), "Timings");
	}

	public SyncTasks getTasks() {
		return mTasks;
	}

	/**
	 * True only after a multiple-task Aeneas run whose writer returned at least one task; it also
	 * guards callers against the null that getTasks returns otherwise.
	 */
	public boolean hasTask() {
		return mTasks != null && !mTasks.isEmpty();
	}
}

/*
 * Writes the per-chapter phrase files used to align scripture text with audio, as CSV,
 * tab-delimited, .docx, or aeneas input text. For aeneas it also builds a list of sync tasks.
 * Those tasks become a shell script that runs aeneas-cli or the Python module, a Dido batch JSON
 * plus script, or a zipped job with a config.xml and copied audio. writeTimingPhraseFiles is the
 * entry point and clears the task list on each call. Phrase files are then written chapter by
 * chapter, and each aeneas chapter that has audio adds one task. The script or config writer
 * consumes the finished list last.
 */
package org.renvaren.app.builder.common.reader.writer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.espeak.EspeakVoice;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.docx.DocxStyle;
import org.renvaren.app.lib.common.writer.docx.DocxWriter;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Introduction;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.phrases.PhrasesExportType;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.SyncTask;
import org.renvaren.app.lib.scripture.phrases.SyncTaskDetect;
import org.renvaren.app.lib.scripture.phrases.SyncTaskProcessingMode;
import org.renvaren.app.lib.scripture.phrases.SyncTaskWriter;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

public class PhraseFileWriter
{
	/**
	 * Source of the data directory, config markers, fonts and package name, and the library that
	 * BookManager loads books into.
	 */
	private final AppLibrary mApp;
	private final SyncTasks mTasks;
	/**
	 * Stays empty until an aeneas script has been written; getScriptFilename returns it.
	 */
	private String mScriptFilename;
	/**
	 * Refreshed from the app config at the start of every writeTimingPhraseFiles call, before the
	 * phrase list writer can be created.
	 */
	private Markers mMarkers;
	private Settings mSettings;
	/**
	 * Created lazily by getPhraseListWriter and kept for the life of this object, so it keeps the
	 * PhrasesInfo and markers it was first built with.
	 */
	private PhraseListWriter mPhraseListwriter;

	/**
	 * Selects which program the generated script invokes for each task, and so which command line
	 * and path setup are written.
	 */
	private enum AeneasRunner
	{
		AENEAS_CLI,
		DIDO_CLI,
		PYTHON
	}

	/**
	 * The defaults, Python with an empty path, are what resolveAeneasRuntime returns when no
	 * aeneas-cli executable is found and Dido is not preferred.
	 */
	private static class AeneasRuntime
	{
		private AeneasRunner runner = AeneasRunner.PYTHON;
		private String commandPath = "";
	}

	public PhraseFileWriter(AppLibrary app, Settings settings)
	{
		mApp = app;
		mScriptFilename = "";
		mTasks = new SyncTasks();	// this holds the sync tasks to be written to either a script or a config file
		mSettings = settings;
	}

	/**
	 * A non-null audioList takes priority over book. Otherwise a non-null book limits output to
	 * that book, and a null book writes every book in the collection. In that last case
	 * bookCollection must be non-null, since the collection is then taken from it alone.
	 */
	public void writeTimingPhraseFiles(PhrasesInfo info, BookCollection bookCollection, Book book,
		List<AudioInfo> audioList, String destDir)
	{
		mTasks.clear();
		mTasks.setPhrasesInfo(info);
		mMarkers = mApp.getConfig().getMarkers();
		String tempZipDir = "";
		// The collection is needed for file prefixes and book positions, so when it is not
		// supplied it is looked up from the book.
		BookCollection bc = (bookCollection != null) ? bookCollection : mApp.getBookCollectionFromBook(book);
		String phrasesDir = destDir;
		// A single aeneas job redirects the phrase files into a temp assets folder, so they can be
		// zipped together with the audio and config.xml. Cleaning that folder first stops files
		// from an earlier job being packed into this one.
		if (info.getExportType() == PhrasesExportType.AENEAS && info.getProcessingMode() == SyncTaskProcessingMode.SINGLE_JOB)
		{
			tempZipDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "zip", "aeneas-job");
			FileUtils.makeDirectories(tempZipDir);
			FileUtils.cleanDirectory(tempZipDir);
			phrasesDir = FileUtils.fileSep(tempZipDir, "assets");
		}
		if (audioList != null)
		{
			writeTimingPhraseFilesForAudioInfo(info, bc, audioList, phrasesDir);
		}
		else
		{
			List<Book> books;
			// bookIndex is the book's 1-based position in the collection and is used as a
			// two-digit prefix. For example, a book at index 2 gives 3, which becomes "03" in file
			// names. When all books are written it counts up from 1 in collection order.
			int bookIndex = 1;
			if (book != null)
			{
				books = new ArrayList<>();
				books.add(book);
				bookIndex = (bc != null) ? bc.getBookIndex(book) + 1 : 1;
			}
			else
			{
				books = bc.getBooks();
			}
			for (Book b : books)
			{
				// Export types other than these four write no phrase files, but the aeneas step
				// below still runs when the type is AENEAS.
				switch (info.getExportType())
				{
					case DOCX:
						writeTimingDocxForBook(info, bc, b, phrasesDir, bookIndex);
						break;
					case CSV:
					case TAB:
					case AENEAS:
						writeTimingPhraseFilesForBook(info, bc, b, phrasesDir, bookIndex);
						break;
					default:
						break;
				}
				bookIndex++;
			}
		}

		// Next, write the scripts that call aeneas for alignment.
		if (info.getExportType() == PhrasesExportType.AENEAS)
		{
			// Write a script to generate the timing files
			String scriptName = getAeneasScriptName(book, audioList, bc);
			// The tasks in mTasks were filled in by addTask during the phrase file writing above,
			// so this step must come after it.
			switch (info.getProcessingMode())
			{
				case SINGLE_JOB:
				{
					// in this case, I am writing the config.xml as well as copying all of the audio files
					// over to a temp folder, so they can be zipped up.
					writeAeneasTasksAsConfigXml(tempZipDir, scriptName + "-timing-files");
					// Audio is copied only now, because the task list is what names the audio
					// files to include.
					copyAudioFilesForAeneasJob(FileUtils.fileSep(tempZipDir, "assets"));
					// now zip up the entire directory to the destination directory.
					FileUtils.makeDirectories(destDir);
					try
					{
						// A zip failure is only printed; the temp folder is still cleaned up, so
						// nothing is left to retry from.
						ZipUtils.zip(tempZipDir, FileUtils.fileSep(destDir, scriptName + "-aeneas-job.zip"));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					// clean-up temp directory
					FileUtils.cleanDirectory(tempZipDir);
					FileUtils.deleteEmptyFolder(tempZipDir);
				}
				break;
				default:
					writeAeneasTasksAsScript(info, destDir, scriptName);
					break;
			}
		}
	}

	/**
	 * Each file is copied under its base name only, so two tasks whose audio files share a base
	 * name end up as one file in the assets folder.
	 */
	private void copyAudioFilesForAeneasJob(String audioDir)
	{
		for (SyncTask task: mTasks)
		{
			String audioFilename = task.getAudioFilename();
			String srcFilename = FileManager.getFullFilename(audioFilename, mApp.getDataDir(), "audio");
			String destFilename = FileUtils.fileSep(audioDir, FileUtils.filenameWithoutPath(audioFilename));
			FileUtils.copy(srcFilename, destFilename);
		}
	}

	/**
	 * The name follows the same choice as writeTimingPhraseFiles. An audio list gives
	 * "sync-audio", and all books give "sync-books". A single book at index 2 with id LUK gives
	 * "sync-03-LUK".
	 */
	private String getAeneasScriptName(Book book, List<AudioInfo> audioList, BookCollection bc)
	{
		String scriptName;
		if (audioList != null)
			scriptName = "sync-" + "audio";
		else if (book != null)
		{
			int bookIndex = (bc != null) ? bc.getBookIndex(book) + 1 : 1;
			scriptName = "sync-" + StringUtils.padWithInitialZeros(bookIndex, 2) + "-" + book.getBookId();
		}
		else
			scriptName = "sync-" + "books";
		return scriptName;
	}

	/**
	 * Produces one .docx per chapter by reusing a single temp folder. Fonts and styles are set up
	 * once per book, then each chapter overwrites the document part and is zipped. Story books
	 * write only their first chapter, and an introduction, if present, is written before the
	 * chapters.
	 */
	private void writeTimingDocxForBook(PhrasesInfo info, BookCollection bc, Book book, String destDir,
		int bookIndex)
	{
		loadBookIfNotAlready(bc, book);
		String tempDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "docx");
		FileUtils.makeDirectories(tempDir);
		FileUtils.makeDirectories(destDir);
		DocxWriter docxWriter = new DocxWriter();
		// assemble the fonts to be used in the app's document
		String fontFilename = FileManager.getFullFontFilename(mApp.getConfig().getFonts().getFirst(), mApp.getDataDir());
		String fontName = FontUtils.getFontNameFromTtfFile(fontFilename);
		docxWriter.addFont(fontName);
		// assemble the styles to be used in the app's document
		DocxStyle style = docxWriter.addStyle("style0");
		style.setName("Base Style");
		style.getRunProperties().setFontName(fontName);
		style.setNoProof(true);	// this prevents spell-checking

		PhraseListWriter writer = getPhraseListWriter(info);

		if (book.hasIntroduction())
		{
			writeTimingDocxForChapter(book, book.getIntroduction(), destDir, bookIndex,
				tempDir, docxWriter, writer);
		}
		for (Chapter chapter : book.getChapters())
		{
			// Write the main body text of the book for the specified book.
			if (book.isStoryBook() && chapter != book.getFirstChapter())
				continue;

			writeTimingDocxForChapter(book, chapter, destDir, bookIndex,
				tempDir, docxWriter, writer);
		}
	}

	/**
	 * Writes the Open XML parts of a .docx into tempDir and zips that folder into the destination.
	 * The output name is the two-digit book index, the book id and the chapter string, for example
	 * "03 LUK " followed by the chapter number string and ".docx".
	 */
	private void writeTimingDocxForChapter(Book book, Chapter chapter, String destDir,
		int bookIndex, String tempDir, DocxWriter docx, PhraseListWriter writer)
	{
		List<String> xml = writer.getPhraseListForDocx(book, chapter);
		Object old = null;
		Properties props = System.getProperties();
		try
		{
			// The system line separator is switched to CRLF while the XML parts are written, so
			// the file writers use CRLF line endings. setProperty returns the earlier value, and
			// the finally block restores it.
			old = props.setProperty("line.separator", "\r\n");
			FileUtils.writeToFile(xml, FileUtils.fileSep(tempDir, "word\\document.xml"));
			writeFile(docx.getFontTableXml(), tempDir, "word\\fontTable.xml");
			writeFile(docx.getStylesXml(), tempDir, "word\\styles.xml");
			writeFile(docx.getContentTypesXml(), tempDir, "[Content_Types].xml");
			writeFile(docx.getDocPropsAppXml(), tempDir, "docProps\\app.xml");
			writeFile(docx.getDocPropsCoreXml(), tempDir, "docProps\\core.xml");
			writeFile(docx.getRelsXml(), tempDir, "_rels\\.rels");
			writeFile(docx.getDocumentRelsXml(), tempDir, "word\\_rels\\document.xml.rels");

			String filename = StringUtils.padWithInitialZeros(bookIndex, 2) + " " + book.getBookId() + " " + chapter.getChapterNumberAsString(2) + ".docx";
			try
			{
				ZipUtils.zip(tempDir, FileUtils.fileSep(destDir, filename));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// The earlier value is put back only when there was one; if the property had been
			// unset, CRLF stays in effect after this method.
			if (old != null)
				props.put("line.separator", old);
		}
	}

	/**
	 * All books are loaded up front because audio entries can point to any book. Each entry is
	 * mapped to its book, and chapter number 0 selects the introduction. Entries whose book,
	 * introduction or chapter cannot be found are skipped without a message.
	 */
	private void writeTimingPhraseFilesForAudioInfo(PhrasesInfo info, BookCollection bc, List<AudioInfo> audioList, String destDir)
	{
		BookManager bm = new BookManager(getLibrary(), getSettings());
		bm.loadAllBooksInCollection(bc);
		for (AudioInfo audioInfo : audioList)
		{
			Book book = bc.getBookFromAudioInfo(audioInfo);
			if (book != null)
			{
				int bookIndex = bc.getBookIndex(book) + 1;
				int chapterNum = audioInfo.getChapterNumber();
				if (chapterNum == 0)
				{
					Introduction intro = book.getIntroduction();
					if (intro != null)
						writeTimingFileForChapter(info, bc, book, intro, bookIndex, destDir);
				}
				else
				{
					Chapter chapter = book.getChapter(chapterNum);
					if (chapter != null)
						writeTimingFileForChapter(info, bc, book, chapter, bookIndex, destDir);
				}
			}
		}
	}

	/**
	 * Mirrors the docx path for the text formats: introduction first, then chapters, with story
	 * books limited to their first chapter.
	 */
	private void writeTimingPhraseFilesForBook(PhrasesInfo info, BookCollection bc, Book book, String destDir,
		int bookIndex)
	{
		loadBookIfNotAlready(bc, book);
		if (book.hasIntroduction())
			writeTimingFileForChapter(info, bc, book, book.getIntroduction(), bookIndex, destDir);
		for (Chapter chapter : book.getChapters())
		{
			// Write the main body text of the book for the specified book.
			if (book.isStoryBook() && chapter != book.getFirstChapter())
				continue;

			writeTimingFileForChapter(info, bc, book, chapter, bookIndex, destDir);
		}
	}

	/**
	 * Returns the same writer on every call after the first, whatever info is passed later.
	 */
	private PhraseListWriter getPhraseListWriter(PhrasesInfo info)
	{
		if (mPhraseListwriter == null)
			mPhraseListwriter = new PhraseListWriter(info, mMarkers);
		return mPhraseListwriter;
	}

	/**
	 * Builds the shared prefix from the collection id, two-digit book index, book id and chapter
	 * string. For example, collection C01 with LUK at position 3 gives "C01-03-LUK-" plus the
	 * chapter. Only the AENEAS case also adds a sync task; the other types just write the file.
	 */
	private void writeTimingFileForChapter(PhrasesInfo info, BookCollection bc, Book book, Chapter chapter, int bookIndex,
		String destDir)
	{
		PhraseListWriter writer = getPhraseListWriter(info);
		loadBookIfNotAlready(bc, book);

		FileUtils.makeDirectories(destDir);
		String filePrefix = bc.getId() + "-" + StringUtils.padWithInitialZeros(bookIndex, 2) + "-" + book.getBookId() + "-" + chapter.getChapterNumberAsString(2);
		switch (info.getExportType())
		{
			case CSV:
			{
				// CSV is the only format written with an explicit UTF-8 encoding; the other
				// formats use the default writeToFile.
				List<String> list = writer.getPhraseListCsv(book, chapter);
				String filename = filePrefix + ".csv";
				FileUtils.writeToFileWithEncoding(list, FileUtils.fileSep(destDir, filename), "UTF-8", true);
			}
			break;
			case TAB:
			{
				List<String> list = writer.getPhraseListForTabDelimited(book, chapter);
				String filename = filePrefix + ".phrases";	// TODO is this a good extension for a tab-delimited file?
				FileUtils.writeToFile(list, FileUtils.fileSep(destDir, filename));
			}
			break;
			case AENEAS:
			{
				List<String> list = writer.getPhraseListForAeneas(book, chapter);
				String filename = filePrefix + "-aeneas.txt";
				String phrasesFilename = FileUtils.fileSep(destDir, filename);
				FileUtils.writeToFile(list, phrasesFilename);
				addTask(info, bc, book, chapter, bookIndex, phrasesFilename);
			}
			break;
		}
	}

	/**
	 * Adds one sync task only when the chapter has a non-blank audio file; chapters without audio
	 * get a phrase file but no task. The output name appends a tab suffix for book tabs. For
	 * example, "C01-03-LUK-05" on tab 2 becomes "C01-03-LUK-05-tab2-timing.txt". It is only a file
	 * name here, and writeAeneasScript later prefixes the output folder.
	 */
	private void addTask(PhrasesInfo info, BookCollection bc, Book book, Chapter chapter, int bookIndex, String phrasesFilename)
	{
		// If there is an audio file in the supplied chapter, create one task per chapter for the
		// tasks file.
		String audioFilename = getAudioFilename(chapter);
		if (StringUtils.isNotBlank(audioFilename))
		{
			SyncTask task = new SyncTask();
			String filePrefix = bc.getId() + "-" + StringUtils.padWithInitialZeros(bookIndex, 2) + "-" + book.getBookId() + "-" + chapter.getChapterNumberAsString(2);
			String tabPrefix = "";
			if (book.isBookTab())
				tabPrefix = "-tab" + bc.getTabIndexFromBookTab(book);
			task.setBookId(book.getBookId());
			task.setChapterNumber(chapter.getChapterNumber());
			task.setTaskDescription(book.getBookId() + " " + chapter.getChapterNumberAsString(2));
			task.setPhrasesFilename(phrasesFilename);
			task.setAudioFilename(audioFilename);
			task.setOutputFilename(filePrefix + tabPrefix + "-timing.txt");
			// This copies whatever version info holds now; writeAeneasScript may look up and store
			// the version in info only after all tasks have been built.
			task.setAeneasVersion(info.getAeneasVersion());
			task.setLangCode(resolveTaskLangCode(info));
			// The duration comes back in milliseconds and is stored in seconds, so 83500 ms
			// becomes 83.5.
			int durationMs = AudioUtils.getAudioFileDurationInMilliseconds(audioFilename, null);
			task.setAudioDuration((double) durationMs / 1000.0);

			// Head and tail are set the same way, each from its own pair of chapter-1 and
			// later-chapter settings in info.
			SyncTaskDetect taskDetect = task.getDetectHead();
			SyncTaskDetect ch1Detect = info.getDetectHeadChapter1();
			SyncTaskDetect ch2Detect = info.getDetectHeadChapter2();

			setDetectSettingsInTask(chapter, taskDetect, ch1Detect, ch2Detect);

			taskDetect = task.getDetectTail();
			ch1Detect = info.getDetectTailChapter1();
			ch2Detect = info.getDetectTailChapter2();

			setDetectSettingsInTask(chapter, taskDetect, ch1Detect, ch2Detect);

			task.setAdjustBoundaryAlgorithm(info.getAdjustBoundaryAlgorithm());
			task.setAdjustBoundaryValue(info.getAdjustBoundaryValue());

			mTasks.add(task);
		}
	}

	/**
	 * The detect mode always comes from the chapter-1 settings. Chapter 1 takes its seconds from
	 * ch1Detect, and every other chapter number takes them from ch2Detect. Fields not used by the
	 * chosen mode are left as they were in the task. NONE sets fixed seconds to zero.
	 */
	private void setDetectSettingsInTask(Chapter chapter, SyncTaskDetect taskDetect, SyncTaskDetect ch1Detect,
		SyncTaskDetect ch2Detect)
	{
		taskDetect.setDetectMode(ch1Detect.getDetectMode());
		switch (ch1Detect.getDetectMode())
		{
			case AUTO_DETECT:
				if (chapter.getChapterNumber() == 1)
				{
					taskDetect.setAutoDetectMinSeconds(ch1Detect.getAutoDetectMinSeconds());
					taskDetect.setAutoDetectMaxSeconds(ch1Detect.getAutoDetectMaxSeconds());
				}
				else
				{
					taskDetect.setAutoDetectMinSeconds(ch2Detect.getAutoDetectMinSeconds());
					taskDetect.setAutoDetectMaxSeconds(ch2Detect.getAutoDetectMaxSeconds());
				}
				break;
			case FIXED_LENGTH:
				if (chapter.getChapterNumber() == 1)
				{
					taskDetect.setFixedSeconds(ch1Detect.getFixedSeconds());
				}
				else
				{
					taskDetect.setFixedSeconds(ch2Detect.getFixedSeconds());
				}
				break;
			case NONE:
				taskDetect.setFixedSeconds(0.0);
				break;
		}
	}

	public SyncTasks getTasks()
	{
		return mTasks;
	}

	/**
	 * Returns null when the chapter has no audio or no file name, which addTask treats as "no
	 * task".
	 */
	private String getAudioFilename(Chapter chapter)
	{
		String result = null;
		if (chapter.hasAudio())
		{
			AudioInfo info = chapter.getAudioInfo();
			if (info.hasAudioFilename())
				result = CommonReaderFileManager.getFullAudioFilename(info.getAudioFile(), mApp.getDataDir());
		}
		return result;
	}

	private void writeAeneasTasksAsScript(PhrasesInfo info, String destDir, String scriptName)
	{
		// Write a Script that tells Aeneas to sync the specified audio/phrase files
		writeAeneasScript(info, destDir, scriptName);
	}

	/**
	 * Used only for single-job output, where config.xml replaces the script as the job
	 * description.
	 */
	private void writeAeneasTasksAsConfigXml(String destDir, String jobResultsFilename)
	{
		String configFilename = FileUtils.fileSep(destDir, "config.xml");
		if (!mTasks.isEmpty())
		{
			SyncTaskWriter writer = new SyncTaskWriter(mTasks);
			String xml = writer.getConfigXml(jobResultsFilename);
			FileUtils.writeToFile(xml, configFilename);
		}
		else
		{
			// Make sure any existing config file is deleted. There are no more aeneas tasks
			// to be processed, so the config file is no longer valid.
			if (FileUtils.fileExists(configFilename))
				FileUtils.deleteFile(configFilename);
		}
	}

	/**
	 * Builds a platform script that sets PATH for ffmpeg and the chosen CLI, then prints a header.
	 * With tasks, it emits one command per task, or for Dido one batch call over a JSON file. It
	 * closes with elapsed time and where the timing files went, and the script is written as UTF-8
	 * next to the phrase files. With no tasks, the script only explains that and pauses.
	 */
	private void writeAeneasScript(PhrasesInfo info, String destDir, String scriptName)
	{
		ScriptWriter s = AppWriter.createScriptWriter();
		AeneasRuntime runtime = resolveAeneasRuntime(info);
		String outputDir;
		// OTHER output goes to a per-package subfolder of the user's chosen folder; every other
		// folder type uses the library's audio timings folder.
		switch (info.getTimingsOutputFolderType())
		{
			case OTHER:
				outputDir = FileUtils.fileSep(info.getTimingsOutputFolder(), mApp.getPackageName());
				break;
			default:
				outputDir = CommonReaderFileManager.getDataAudioTimingsDir(info.getLibrary());
				break;
		}

		FileUtils.makeDirectories(outputDir);

		s.beginScript();
		s.add(s.hideCommands());
		s.addUtf8CodePage();
		s.startTimer();

		// ffmpeg's folder is put on PATH so the aligner can find it; prependPathIfExists adds
		// nothing when the folder is missing.
		String ffmpegPath = FileUtils.getParentDirOfFile(getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg"));
		prependPathIfExists(s, ffmpegPath);
		if (StringUtils.isNotBlank(runtime.commandPath)
			&& (runtime.runner == AeneasRunner.AENEAS_CLI || runtime.runner == AeneasRunner.DIDO_CLI))
		{
			String cliBinDir = FileUtils.getParentDirOfFile(runtime.commandPath);
			prependPathIfExists(s, cliBinDir);
			// On macOS the CLI folder is also set as DYLD_LIBRARY_PATH, so the executable can load
			// libraries stored beside it.
			if (OsUtils.isMac() && FileUtils.directoryExists(cliBinDir))
				s.add(s.setEnvironment("DYLD_LIBRARY_PATH", cliBinDir));
		}

		s.addBlankMessage();
		s.addHeaderMessage("Audio-Text Synchronization with aeneas");
		s.add("");
		if (mTasks.isEmpty())
		{
			s.addBlankMessage();
			s.addMessage("No tasks were created.");
			s.addMessage("This might be because you have not specified any audio files.");
			s.addBlankMessage();
			s.add("");
			s.add(s.pause());
		}
		else
		{
			s.addBlankMessage();
			// A missing version is looked up once and stored back into info, so later calls reuse
			// it. For aeneas-cli the settings folder is tried before asking the executable itself.
			if (StringUtils.isBlank(info.getAeneasVersion()))
			{
				if (runtime.runner == AeneasRunner.AENEAS_CLI)
				{
					info.setAeneasVersion(CommonReaderSettings.getAeneasVersion(info.getAeneasFolder()));
					if (StringUtils.isBlank(info.getAeneasVersion()) && StringUtils.isNotBlank(runtime.commandPath))
						info.setAeneasVersion(CommonReaderFileManager.getCliAeneasVersion(runtime.commandPath));
				}
				else
				{
					info.setAeneasVersion(CommonReaderFileManager.getPythonModuleVersion(
						CommonReaderFileManager.getPythonInterpreterForAeneas(getSettings()), "aeneas"));
				}
			}
			if (runtime.runner != AeneasRunner.DIDO_CLI)
			{
				s.addMessage("Aeneas     : " +
					(runtime.runner == AeneasRunner.AENEAS_CLI ? "ReadBeyond Aeneas CLI" : "ReadBeyond Aeneas Tools with Python"));
				s.addMessage("Version    : " + info.getAeneasVersion());
				s.addMessage("Runtime    : " +
					(runtime.runner == AeneasRunner.AENEAS_CLI ? "aeneas-cli executable" : "Python module (python -m aeneas.tools.execute_task)"));
				s.addMessage("File Count : " + mTasks.size());
				s.add("");
				// When the aeneas package is not installed, the script changes into the aeneas
				// folder. Running python -m from there lets Python find the module in the current
				// directory.
				if (runtime.runner == AeneasRunner.PYTHON && !CommonReaderSettings.isAeneasPackageInstalled())
				{
					String aeneasFolder = info.getAeneasFolder();
					s.add(s.chdir(aeneasFolder));
					s.add("");
				}

				// These track the last HEAD_LENGTH written, so the variable is only set again when
				// it would change.
				String currentHeadLen = "";
				String currentBookId = "";

				if (runtime.runner == AeneasRunner.PYTHON)
				{
					// Forces UTF-8 for Python's standard streams, matching the UTF-8 code page set
					// at the top of the script.
					s.add(s.setEnvironment("PYTHONIOENCODING", "UTF-8"));
					s.add("");
				}

				for (SyncTask task : mTasks)
				{
					String outputFilename = FileUtils.fileSep(outputDir, task.getOutputFilename());
					// The task keeps the full output path from here on, so callers of getTasks see
					// where each timing file goes.
					task.setOutputFilename(outputFilename);
					String headLenStr = SyncTaskWriter.getHeadSecondsString(task);
					String configStr = SyncTaskWriter.getTaskConfigString(task, s.variableReference("HEAD_LENGTH"));

					s.addBlankMessage();
					s.addHeaderMessage(task.getTaskDescription());
					s.addBlankMessage();

					// HEAD_LENGTH is set for fixed or no-head tasks whenever the value or the book
					// changes. For example, consecutive LUK chapters all using "2.50" emit the
					// assignment once, and the first task of the next book emits it again.
					if (!task.getDetectHead().isAutoDetect())
					{
						if (!currentHeadLen.equals(headLenStr) || !currentBookId.equals(task.getBookId()))
						{
							s.add("");
							s.add(s.setEnvironment("HEAD_LENGTH", headLenStr));
							currentHeadLen = headLenStr;
							currentBookId = task.getBookId();
						}
					}
					s.add("");
					s.addMessage("Audio   : " + FileUtils.filenameWithoutPath(task.getAudioFilename()));
					s.addMessage("Phrases : " + FileUtils.filenameWithoutPath(task.getPhrasesFilename()));
					s.addMessage("Output  : " + FileUtils.filenameWithoutPath(outputFilename));
					String head = getHeadSettingToDisplay(task, s);
					s.addMessage("Head    : " + head);
					String tail = getTailSettingToDisplay(task);
					s.addMessage("Tail    : " + tail);
					if (!OsUtils.isWindows())
						s.addBlankMessage();
					s.add("");
					s.add(s.showCommands());
					// Arguments are audio, phrases, the task config string (which may refer to
					// HEAD_LENGTH), and output, each quoted, followed by the skip-validator flag.
					String cmd = getAeneasExecuteTaskCommand(runtime);
					s.add(cmd + " \"" + task.getAudioFilename() + "\" \"" + task.getPhrasesFilename() + "\" \"" +
						configStr + "\" \"" + outputFilename + "\"" + getSkipValidatorOption());
					s.add(s.hideCommands());
					s.add("");
				}
			}
			else
			{
				// Dido takes every task in one batch. The config string is built with no
				// HEAD_LENGTH reference, and the JSON is written beside the script, named after
				// it.
				String didoProgramPath = runtime.commandPath;
				s.addMessage("Aeneas     : Digital Bible Society Dido");
				s.addMessage("Version    : " + CommonReaderFileManager.getCliAeneasVersion(didoProgramPath));
				s.addMessage("Runtime    : dido executable");
				s.addMessage("File Count : " + mTasks.size());
				s.add("");

				List<AeneasTask> aeneasTasks = new ArrayList<>();
				for (SyncTask task : mTasks)
				{
					AeneasTask aeneasTask = new AeneasTask();
					aeneasTask.description = task.getTaskDescription();
					aeneasTask.audioFilename = task.getAudioFilename();
					aeneasTask.phraseFilename = task.getPhrasesFilename();
					String outputFilename = FileUtils.fileSep(outputDir, task.getOutputFilename());
					aeneasTask.outputFilename = outputFilename;
					task.setOutputFilename(outputFilename);
					aeneasTask.parameters = SyncTaskWriter.getTaskConfigString(task, null);
					aeneasTasks.add(aeneasTask);
				}

				//create a single json object of the aeneasTasks list and write to a file
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				String json = gson.toJson(aeneasTasks);
				String jsonFilename = FileUtils.fileSep(destDir, scriptName + ".json");
				FileUtils.writeToFile(json, jsonFilename);

				s.add(s.showCommands());
				String cmd = StringUtils.quoteString(didoProgramPath);
				s.add(cmd + " --batch " + s.quote(jsonFilename));
				s.add(s.hideCommands());
				s.add("");
			}

			s.addBlankMessage();
			s.addTimeElapsed();
			s.addBlankMessage();
			s.addMessage("----------");
			s.addMessage("Please find the generated timing files in the following folder:");
			s.addMessage(outputDir);
			s.addBlankMessage();
			s.addMessage("To test the synchronization before building an app, right-click on a row in the Audio Files table and select 'Export to HTML'.");
			s.addBlankMessage();
			s.addMessage("To fine tune the timing files, right-click on a row in the Audio Files table and select 'Fine Tune Timings'.");
			s.addBlankMessage();
			s.add("");
		}
		s.endScript(true);
		// The extension comes from the platform's script writer, for example "sync-03-LUK" plus
		// the script suffix.
		mScriptFilename = s.getScriptFileName(scriptName);
		String filename = FileUtils.fileSep(destDir, mScriptFilename);
		s.writeToFile(filename, "UTF-8");
	}

	/**
	 * Falls back to ReadBeyond both when the preference is unset and when its stored text does not
	 * map to a known mode.
	 */
	private AeneasProgramMode getPreferredAeneasMode()
	{
		AeneasProgramMode mode = AeneasProgramMode.fromString(getSettings().getPreference(
			"aeneas-mode", AeneasProgramMode.READ_BEYOND.getText()));
		return (mode != null) ? mode : AeneasProgramMode.READ_BEYOND;
	}

	/**
	 * Order of choice: if Dido is preferred, its executable must exist, or this throws and no
	 * script is written. Otherwise aeneas-cli is used when found, and Python when not.
	 */
	private AeneasRuntime resolveAeneasRuntime(PhrasesInfo info)
	{
		AeneasRuntime runtime = new AeneasRuntime();
		AeneasProgramMode preferredMode = getPreferredAeneasMode();
		String aeneasCliPath = getAeneasCliPath(info);
		String didoCliPath = getDidoCliPath();

		if (preferredMode == AeneasProgramMode.DIDO)
		{
			if (StringUtils.isNotBlank(didoCliPath))
			{
				runtime.runner = AeneasRunner.DIDO_CLI;
				runtime.commandPath = didoCliPath;
				return runtime;
			}

			throw new RuntimeException("Digital Bible Society Dido is selected but not installed. "
				+ "Please use Tools > Install Aeneas to install Dido, or select ReadBeyond Aeneas instead.");
		}

		if (StringUtils.isNotBlank(aeneasCliPath))
		{
			runtime.runner = AeneasRunner.AENEAS_CLI;
			runtime.commandPath = aeneasCliPath;
			return runtime;
		}

		runtime.runner = AeneasRunner.PYTHON;
		return runtime;
	}

	/**
	 * The Python command uses the configured interpreter unquoted, while the CLI path is quoted.
	 */
	private String getAeneasExecuteTaskCommand(AeneasRuntime runtime)
	{
		String aeneasCmd;
		if (runtime.runner == AeneasRunner.AENEAS_CLI && StringUtils.isNotBlank(runtime.commandPath))
		{
			aeneasCmd = StringUtils.quoteString(runtime.commandPath) + " --execute-task";
		}
		else
		{
			String pythonInterpreter = CommonReaderFileManager.getPythonInterpreterForAeneas(getSettings());
			aeneasCmd = pythonInterpreter + " -m aeneas.tools.execute_task";
		}
		return aeneasCmd;
	}

	private String resolveTaskLangCode(PhrasesInfo info)
	{
		// When phrases info provides an eSpeak voice file, derive the code from it; otherwise fall back to the language code.
		String voiceFile = info.getEspeakNgVoiceFile();
		if (voiceFile != null && !voiceFile.isEmpty())
		{
			EspeakVoice voice = new EspeakVoice("", info.getLanguageCode(), voiceFile);
			return voice.getVoiceId();
		}
		return info.getLanguageCode();
	}

	/**
	 * Looks first in the aeneas folder from info, then in the settings default aeneas folder, and
	 * returns an empty string when neither holds the executable.
	 */
	private String getAeneasCliPath(PhrasesInfo info)
	{
		String executableName = OsUtils.getExecutableName("aeneas-cli");
		String aeneasFolder = info.getAeneasFolder();
		if (FileUtils.directoryExists(aeneasFolder))
		{
			String cliPath = FileUtils.fileSep(aeneasFolder, executableName);
			if (FileUtils.fileExists(cliPath))
				return cliPath;
		}

		String defaultFolder = getSettings().getDefaultFolder("aeneas");
		if (FileUtils.directoryExists(defaultFolder))
		{
			String cliPath = FileUtils.fileSep(defaultFolder, executableName);
			if (FileUtils.fileExists(cliPath))
				return cliPath;
		}

		return "";
	}

	/**
	 * Dido is only looked for in the settings default folder, under the platform's executable
	 * name.
	 */
	private String getDidoCliPath()
	{
		String didoDir = getSettings().getDefaultFolder("dido");
		String didoName = OsUtils.getExecutableName("dido");
		String didoPath = FileUtils.fileSep(didoDir, didoName);
		return FileUtils.fileExists(didoPath) ? didoPath : "";
	}

	private void prependPathIfExists(ScriptWriter s, String folder)
	{
		if (FileUtils.directoryExists(folder))
			s.add(s.prependEnvironment("PATH", folder));
	}

	private String getSkipValidatorOption()
	{
		// Tells aeneas to skip validation of the input text
		return " --skip-validator";
	}

	/**
	 * For fixed length the script variable reference is shown rather than a number, so the message
	 * prints whatever HEAD_LENGTH was last set to when the script runs.
	 */
	private String getHeadSettingToDisplay(SyncTask task, ScriptWriter s)
	{
		String head;
		SyncTaskDetect detectHead = task.getDetectHead();
		switch (detectHead.getDetectMode())
		{
			case AUTO_DETECT:
			{
				String min = String.format("%.2f", detectHead.getAutoDetectMinSeconds());
				String max = String.format("%.2f", detectHead.getAutoDetectMaxSeconds());
				head = "Detect between " + min + " and " + max + " seconds";
				break;
			}
			case FIXED_LENGTH:
			{
				head = s.variableReference("HEAD_LENGTH") + " seconds";
				break;
			}
			default:
				head = "None";
				break;
		}
		return head;
	}

	/**
	 * Unlike the head, a fixed tail is shown as a formatted number, because the tail has no script
	 * variable.
	 */
	private String getTailSettingToDisplay(SyncTask task)
	{
		String tail;
		SyncTaskDetect detectTail = task.getDetectTail();
		switch (detectTail.getDetectMode())
		{
			case AUTO_DETECT:
			{
				String min = String.format("%.2f", detectTail.getAutoDetectMinSeconds());
				String max = String.format("%.2f", detectTail.getAutoDetectMaxSeconds());
				tail = "Detect between " + min + " and " + max + " seconds";
				break;
			}
			case FIXED_LENGTH:
				tail = String.format("%.2f seconds", detectTail.getFixedSeconds());
				break;
			default:
				tail = "None";
				break;
		}
		return tail;
	}

	private void writeFile(List<String> xml, String rootDir, String filename)
	{
		FileUtils.writeToFile(xml, FileUtils.fileSep(rootDir, filename));
	}

	public String getScriptFilename()
	{
		return mScriptFilename;
	}

	/**
	 * A new BookManager is made on each call; whether loading is skipped depends on the state of
	 * the book, not on this class.
	 */
	private void loadBookIfNotAlready(BookCollection bc, Book book)
	{
		BookManager bm = new BookManager(getLibrary(), getSettings());
		bm.loadBookIfNotAlready(bc, book);
	}

	private AppLibrary getLibrary()
	{
		return mApp;
	}

	public Settings getSettings()
	{
		return mSettings;
	}

	/**
	 * Replacing settings affects later lookups of the aeneas mode, the CLI folders, ffmpeg and the
	 * Python interpreter, but not the books already loaded.
	 */
	public void setSettings(Settings settings)
	{
		mSettings = settings;
	}
}

/*
 * A two-page wizard that converts the chosen audio files. The options page and the output-folder
 * page both write into one shared ConvertAudioInfo. When Next is pressed on the final page, the
 * dialog builds one ffmpeg task per item and writes them all into a shell script inside the output
 * folder. It then runs that script in an ExecuteCommandDialog and opens the folder. The script
 * file name is held in mScriptFilename, so the script must be written before it can be run.
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.io.File;
import java.util.List;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.ExecuteCommandDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.media.MediaProcessingTasks;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ConvertAudioDialog extends BaseWizardDialog implements WizardPageChangeListener {

	private static final String PANEL_OPTIONS = "Options";
	private static final String PANEL_OUTPUT = "Output";

	private final AppLibrary mApp;
	/**
	 * Shared with both pages; the pages' save methods write into it before goNext reads it.
	 */
	private final ConvertAudioInfo mInfo;
	/**
	 * Set only by writeScript and read by runConvertAudio.
	 */
	private String mScriptFilename;

	public ConvertAudioDialog(Window window, Settings settings, AppLibrary app,
			List<AudioTableItem> items) {
		super(window, getDialogTitle(), settings);
		mApp = app;

		mInfo = new ConvertAudioInfo();
		mInfo.setItems(items);
		// The output folder must be set before the pages are built, because the output page shows
		// it in initialise.
		initOutputFolderIfBlank();
		loadPreferences();

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Takes whichever is larger, the pixel floor or the size in dialog units, so the dialog is
		// at least 600x400 pixels.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(260, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		addPages();
		showFirstPage();
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Convert_Audio_Wizard");
	}

	protected void addPages() {
		// This page gets the MediaOptions object itself, not a copy, so its save changes the
		// options that buildTasks later reads.
		ConvertAudioOptionsPage pageOptions = new ConvertAudioOptionsPage(getSettings(),
				mInfo.getAudioOptions());
		addPage(pageOptions, PANEL_OPTIONS);

		ConvertAudioOutputPage pageOutput = new ConvertAudioOutputPage(getSettings(), mInfo);
		addPage(pageOutput, PANEL_OUTPUT);
	}

	@Override
	protected void goNext() {
		// On the last page Next means "convert": the script runs (a modal dialog) before this
		// wizard is marked successful and hidden.
		if (isFinalPage()) {
			convertFiles();
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}

	private void initOutputFolderIfBlank() {
		// The folder last chosen in the Browse dialog, stored under "convert.audio", takes
		// priority over the default.
		mInfo.setOutputFolder(getSettings().getDefaultFolder("convert.audio"));
		if (StringUtils.isBlank(mInfo.getOutputFolder())) {
			String outputDir = getDefaultOutputFolder();
			mInfo.setOutputFolder(outputDir);
		}
	}

	private String getDefaultOutputFolder() {
		// For example, if the "app.def" folder is ".../MyApp/def", the default output is
		// ".../MyApp/Audio".
		return FileUtils.fileSep(FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")), "Audio");
	}

	private void convertFiles() {
		savePreferences();

		// The order is fixed: the script name is stored while writing, and running needs it.
		MediaProcessingTasks tasks = buildTasks();
		writeScript(tasks);
		runConvertAudio(mScriptFilename, mInfo.getOutputFolder());

		FileUtils.viewFolder(mInfo.getOutputFolder());
	}

	private AppLibrary getLibrary() {
		return mApp;
	}

	private void savePreferences() {
	}

	private void loadPreferences() {
	}

	protected CommonReaderSettings getSabSettings() {
		return (CommonReaderSettings)getSettings();
	}

	private MediaProcessingTasks buildTasks() {
		// Each task resolves its input against the library's data folder. All tasks share the same
		// MediaOptions object.
		MediaProcessingTasks tasks = new MediaProcessingTasks();
		String outputDir = mInfo.getOutputFolder();
		for (AudioTableItem item : mInfo.getItems()) {
			String inputFilename = CommonReaderFileManager.getFullAudioFilename(item.getFileInfo().getFilename(), getLibrary().getDataDir());
			String outputFilename = FileUtils.fileSep(outputDir, getOutputFilename(item));

			MediaProcessingTask task = new MediaProcessingTask();
			task.setDescription(inputFilename);
			task.setInputFilename(inputFilename);
			task.setOutputFilename(outputFilename);
			task.setMediaOptions(mInfo.getAudioOptions());
			tasks.add(task);
		}
		return tasks;
	}

	private void writeScript(List<MediaProcessingTask> tasks) {
		ScriptWriter s = AppWriter.createScriptWriter();
		String outputDir = mInfo.getOutputFolder();

		// The folder is created first, because the script file is written into it.
		FileUtils.makeDirectories(outputDir);

		// start script
		s.beginScript();
		s.add(s.hideCommands());
		s.addUtf8CodePage();
		s.startTimer();

		s.addBlankMessage();
		s.addHeaderMessage("Convert Audio Files");
		s.add("");

		for (MediaProcessingTask task : tasks) {
			s.addBlankMessage();
			s.addBlankMessage();
			s.addHeaderMessage(task.getDescription());
			s.addBlankMessage();
			s.add("");

			// Command echo is turned on only around the ffmpeg line, so the console shows each
			// command but none of the message lines.
			s.add(s.showCommands());

			String ffmpegCommandPath = getSettings().getBuildEnv().getFfmpegCommandPath(task.getFfmpegCommand());
			s.add(s.quote(ffmpegCommandPath) + " " + task.buildFfmpegCommandOptions());

			s.add(s.hideCommands());
			s.add("");

			s.addBlankMessage();
			s.addTimeElapsed();
		}
		s.addBlankMessage();

		s.endScript(true);

		// The script is written into the output folder. runConvertAudio starts the command with
		// that same folder as its working directory.
		mScriptFilename = s.getScriptFileName("convert-audio");
		String filename = FileUtils.fileSep(mInfo.getOutputFolder(), mScriptFilename);
		s.writeToFile(filename, "UTF-8");
	}

	private String getOutputFilename(AudioTableItem item) {
		// if specific output file format was specified use it;
		// otherwise use the existing file extension
		String inputExt = FileUtils.getFilenameExt(item.getFileInfo().getFilename()).toLowerCase();
		// For example, "track01.MP3" with no format chosen gives "track01.mp3" (the extension is
		// lower-cased), and with "webm" chosen it gives "track01.webm".
		String outputExt = mInfo.getAudioOptions().hasFileFormat() ? mInfo.getAudioOptions()
				.getFileFormat() : inputExt;
		return FileUtils.filenameWithoutPathAndExt(item.getFileInfo().getFilename()) + "." + outputExt;
	}

	private void runConvertAudio(String scriptFilename, String destDir) {
		File dir = new File(destDir);
		String[] cmdArgs = OsUtils.getCommandArrayForRunScript(scriptFilename);
		// The window is modal, so this call returns only after the script's run window is closed.
		ExecuteCommandDialog dlg = new ExecuteCommandDialog(null, getSettings(),
				getDialogTitle(), cmdArgs, dir);
		dlg.setVisible(true);
	}

}

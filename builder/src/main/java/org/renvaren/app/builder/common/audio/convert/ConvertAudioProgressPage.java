/*
 * Converts each input file with an external ffmpeg process on a background SwingWorker, and shows
 * progress in a label and a bar. When processing is configured, files can be prepared first; after
 * a successful conversion, the matching app audio file can be backed up and replaced. initialise
 * starts an AudioConverter. For each file it builds a MediaProcessingTask, runs it through runTask
 * and records a ConvertAudioResult, publishing ProgressUpdate objects that process applies on the
 * event thread. done stores the results in the shared ConvertAudioInfo and sets
 * mConversionComplete, which is what enables Next. Cancel stops both the worker and the running
 * process.
 */
package org.renvaren.app.builder.common.audio.convert;

import com.jgoodies.forms.layout.FormLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.media.MediaOptions;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ConvertAudioProgressPage extends BaseWizardPage {
	/**
	 * Cap on captured ffmpeg output; appendProcessOutputLine drops the oldest characters beyond
	 * this.
	 */
	private static final int MAX_FAILURE_OUTPUT_CHARS = 4000;

	private final ConvertAudioInfo mInfo;
	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;
	private AudioConverter mConverter;
	/**
	 * Written by the worker thread in runTask and read by onCancelButtonClick on the event thread;
	 * it is cleared once each process has been waited for.
	 */
	private Process mCurrentProcess;
	/**
	 * Set only in done; once true, initialise no longer restarts conversion, so coming back to
	 * this page does not convert the files again.
	 */
	private boolean mConversionComplete;

	public ConvertAudioProgressPage(Settings settings, ConvertAudioInfo info) {
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu", "30dlu, 12dlu, 4dlu, 20dlu");
		setLayout(layout);

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 2, 1, 1");

		// The 0..1 range is a placeholder; initialise and updateProgress replace the maximum with
		// at least 1, so an empty file list never gives the bar a zero range.
		mProgressBar = new JProgressBar(0, 1);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());
		// Changes the look-and-feel default for progress bars created later, not just this bar.
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 4, 1, 1");
	}

	@Override
	public void initialise() {
		// A run starts only when no completed run exists and no worker is still busy: on first
		// entry mConverter is null, so conversion starts; after done has run, mConversionComplete
		// is true, so it is skipped.
		if (!mConversionComplete && (mConverter == null || mConverter.isDone())) {
			mConversionComplete = false;
			// Clears old results up front, because done leaves them untouched when the worker is
			// cancelled; a cancelled run therefore shows an empty list.
			mInfo.setResults(new ArrayList<ConvertAudioResult>());
			mProgressBar.setMaximum(Math.max(mInfo.getInputFiles().size(), 1));
			mProgressBar.setValue(0);
			mProgressLabel.setText(getString("Convert_Audio_Add_Files_Progress_Starting"));
			mConverter = new AudioConverter();
			mConverter.execute();
		}

		notifyPageContentsChanged();
	}

	@Override
	public String getPageTitle() {
		return getString("Convert_Audio_Add_Files_Progress_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Convert_Audio_Add_Files_Progress_Subtitle");
	}

	@Override
	public boolean canBack() {
		return false;
	}

	@Override
	public boolean canNext() {
		return mConversionComplete;
	}

	@Override
	protected boolean onCancelButtonClick() {
		// cancel(true) interrupts the worker thread, which runTask checks between output lines;
		// destroying the process ends its output stream, so a blocked readLine returns.
		if (mConverter != null) {
			mConverter.cancel(true);
		}
		if (mCurrentProcess != null) {
			mCurrentProcess.destroy();
		}
		return true;
	}

	private void updateProgress(ProgressUpdate update) {
		mProgressBar.setMaximum(Math.max(update.totalCount, 1));
		mProgressBar.setValue(update.completedCount);
		mProgressLabel.setText(update.message);
	}

	/**
	 * With a prepared file, ffmpeg reads the prepared audio but still takes metadata from the
	 * original file. With processing, the options are rebuilt from the input file and the chosen
	 * output extension.
	 */
	private MediaProcessingTask buildTask(File inputFile, String preparedFile) {
		MediaProcessingTask task = new MediaProcessingTask();
		task.setDescription(inputFile.getName());
		task.setInputFilename(inputFile.getPath());
		if (preparedFile != null) {
			task.setInputFilename(preparedFile);
			task.setMetadataInputFilename(inputFile.getPath());
		}
		task.setOutputFilename(getOutputFilename(inputFile));
		task.setMediaOptions(mInfo.getAudioOptions());
		if (mInfo.hasProcessing()) {
			String outputExt = FileUtils.getFilenameExt(task.getOutputFilename());
			task.setMediaOptions(mInfo.getProcessing().buildOutputOptions(inputFile, outputExt, mInfo.getAudioOptions()));
			task.setAudioFilter(mInfo.getProcessing().getAudioFilter());
		}
		task.setCodecByFilenames();
		// This sets the codec on the options object held by mInfo, not on a copy made for this
		// task.
		if (mInfo.getAudioOptions().hasFileFormat()) {
			mInfo.getAudioOptions()
					.setAudioCodec(MediaOptions.getAudioCodecByExtension(mInfo.getAudioOptions().getFileFormat()));
		}
		return task;
	}

	/**
	 * Example: input "song.MP3", no file format chosen, source folder used: the input extension
	 * becomes "mp3" and the output extension matches it, giving "song-cbr.mp3" beside the source.
	 * If that file exists and unique names are on, the result is "song-cbr-1.mp3", then "-2", and
	 * so on. Writing to a separate output folder adds no suffix.
	 */
	private String getOutputFilename(File inputFile) {
		String inputExt = FileUtils.getFilenameExt(inputFile.getName()).toLowerCase();
		String outputExt = mInfo.getAudioOptions().hasFileFormat() ? mInfo.getAudioOptions().getFileFormat() : inputExt;
		String baseName = FileUtils.filenameWithoutPathAndExt(inputFile.getName());
		String suffix = inputExt.equals(outputExt) && mInfo.isUseSourceFolderForOutput() ? "-cbr" : "";
		File outputFolder = mInfo.isUseSourceFolderForOutput() ? inputFile.getParentFile()
				: new File(mInfo.getOutputFolder());
		File outputFile = new File(outputFolder, baseName + suffix + "." + outputExt);

		int number = 1;
		if (mInfo.isUniqueOutputFilenames()) {
			while (outputFile.exists()) {
				outputFile = new File(outputFolder, baseName + suffix + "-" + number + "." + outputExt);
				number++;
			}
		}
		return outputFile.getPath();
	}

	/**
	 * Runs one ffmpeg task and blocks until it exits. It returns the exit code together with the
	 * trimmed tail of the process's combined output.
	 */
	private ConvertProcessResult runTask(MediaProcessingTask task) throws Exception {
		// Make Directories
		String outputDir = FileUtils.filePath(task.getOutputFilename());
		if (StringUtils.isNotBlank(outputDir)) {
			FileUtils.makeDirectories(outputDir);
		}
		// Build ffmpeg media process command
		String ffmpegCommandPath = getSettings().getBuildEnv().getFfmpegCommandPath(task.getFfmpegCommand());
		List<String> command = new ArrayList<String>();
		// ProcessBuilder passes arguments without a shell, so quotes around a configured path
		// would otherwise become part of the executable name.
		command.add(stripSurroundingQuotes(ffmpegCommandPath));
		command.addAll(task.buildFfmpegCommandOptionList());

		// Build media processor process.
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		// Merging stderr into stdout lets one reader drain all output, so the process cannot stall
		// on a full error pipe.
		processBuilder.redirectErrorStream(true);
		mCurrentProcess = processBuilder.start();
		StringBuilder processOutput = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(mCurrentProcess.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				appendProcessOutputLine(processOutput, line);

				// Interruption is noticed only after a line arrives, so a silent process is
				// stopped by onCancelButtonClick's destroy instead.
				if (Thread.currentThread().isInterrupted()) {
					mCurrentProcess.destroy();
					break;
				}
			}
		}

		// Wait for media process to finish.
		int exitCode = mCurrentProcess.waitFor();
		mCurrentProcess = null;
		return new ConvertProcessResult(exitCode, processOutput.toString().trim());
	}

	/**
	 * Example: "\"C:\\ffmpeg\\ffmpeg.exe\"" loses both quotes; a lone "\"" is left as is because
	 * the length must be at least 2.
	 */
	private String stripSurroundingQuotes(String value) {
		String result = value;
		if (result != null && result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
			result = result.substring(1, result.length() - 1);
		}
		return result;
	}

	/**
	 * Keeps only the most recent ffmpeg output.
	 */
	private void appendProcessOutputLine(StringBuilder processOutput, String line) {
		if (processOutput.length() > 0) {
			processOutput.append("\n");
		}
		processOutput.append(line);
		// Example: if the text reaches 4010 chars, the first 10 are deleted, which may cut the
		// oldest kept line in half.
		if (processOutput.length() > MAX_FAILURE_OUTPUT_CHARS) {
			processOutput.delete(0, processOutput.length() - MAX_FAILURE_OUTPUT_CHARS);
		}
	}

	/**
	 * Builds a failure message from ffmpeg's exit code and output.
	 */
	private String buildFailureMessage(ConvertProcessResult processResult, File outputFile) {
		StringBuilder sb = new StringBuilder();
		// A non-zero exit code takes priority; the missing-output message is used only when ffmpeg
		// reported success.
		if (processResult.getExitCode() != 0) {
			sb.append(getString("Convert_Audio_Result_Ffmpeg_Exit_Code")).append(" ")
					.append(processResult.getExitCode());
		} else if (!outputFile.exists()) {
			sb.append(getString("Convert_Audio_Result_Output_File_Not_Created"));
		}
		if (StringUtils.isNotBlank(processResult.getOutput())) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(processResult.getOutput());
		}
		if (sb.length() == 0) {
			sb.append(getString("Convert_Audio_Result_No_Failure_Details"));
		}
		return sb.toString();
	}

	/**
	 * Backup-and-replace happens after a successful conversion. If copying the
	 * backup or converted file fails, the original file is left in place.
	 */
	private String replaceExistingAudioFile(int fileIndex, File inputFile, File convertedFile) {
		String message;
		if (!canReplaceExistingAudioFile(fileIndex)) {
			message = getString("Convert_Audio_Result_Replacement_Not_Available");
		} else {
			File backupFile = getUniqueFile(new File(mInfo.getBackupFolder()), inputFile.getName());
			File targetFile = getReplacementTargetFile(inputFile, convertedFile);
			FileUtils.makeDirectories(backupFile.getParent());
			FileUtils.makeDirectories(targetFile.getParent());

			if (!FileUtils.copy(inputFile.getPath(), backupFile.getPath())) {
				message = getString("Convert_Audio_Result_Backup_Failed") + "\n" + backupFile.getPath();
			} else if (!FileUtils.copy(convertedFile.getPath(), targetFile.getPath())) {
				message = getString("Convert_Audio_Result_Replacement_Failed") + "\n" + targetFile.getPath();
			} else {
				deleteOriginalAppAudioFileIfReplaced(fileIndex, inputFile, targetFile);
				updateAppFilename(fileIndex, targetFile);
				message = getString("Convert_Audio_Result_Replaced_Existing_File") + "\n"
						+ getString("Convert_Audio_Result_Backup_File") + " " + backupFile.getPath();
			}
		}
		return message;
	}

	private boolean canReplaceExistingAudioFile(int fileIndex) {
		// The same fileIndex is used for both input files and app files, so the two lists must
		// line up by position.
		return mInfo.isReplaceExistingFiles() && mInfo.hasAppFiles() && fileIndex >= 0
				&& fileIndex < mInfo.getAppFiles().size() && StringUtils.isNotBlank(mInfo.getBackupFolder());
	}

	/**
	 * Same-extension replacement keeps the existing filename. Changing extensions
	 * writes the new file beside the original, with a unique name if needed.
	 */
	private File getReplacementTargetFile(File inputFile, File convertedFile) {
		File targetFile;
		String inputExt = FileUtils.getFilenameExt(inputFile.getName());
		String outputExt = FileUtils.getFilenameExt(convertedFile.getName());
		// Example: input "a.wav" converted to "a.mp3" gives "a.mp3" in the input's folder, or
		// "a-1.mp3" if that exists. "a.WAV" to "a.wav" overwrites the input itself.
		if (inputExt.equalsIgnoreCase(outputExt)) {
			targetFile = inputFile;
		} else {
			File proposedTargetFile = new File(inputFile.getParentFile(), convertedFile.getName());
			if (proposedTargetFile.exists()) {
				targetFile = getUniqueFile(inputFile.getParentFile(), convertedFile.getName());
			} else {
				targetFile = proposedTargetFile;
			}
		}
		return targetFile;
	}

	/**
	 * When the configured filename is relative and the replacement has a
	 * different path, the original input file is deleted.
	 */
	private void deleteOriginalAppAudioFileIfReplaced(int fileIndex, File inputFile, File targetFile) {
		AudioFileInfo fileInfo = mInfo.getAppFiles().get(fileIndex).getFileInfo();
		File currentFile = new File(fileInfo.getFilename());
		// Absolute configured paths are never deleted here. When target and input are the same
		// path (ignoring case), the target already holds the new audio, so nothing is removed.
		if (!currentFile.isAbsolute() && !inputFile.getPath().equalsIgnoreCase(targetFile.getPath())) {
			FileUtils.deleteFile(inputFile.getPath());
		}
	}

	/**
	 * Example: if "x.mp3" and "x-1.mp3" exist in the folder, the result is "x-2.mp3"; a free name
	 * is returned unchanged.
	 */
	private File getUniqueFile(File folder, String filename) {
		File file = new File(folder, filename);
		String baseName = FileUtils.filenameWithoutPathAndExt(filename);
		String ext = FileUtils.getFilenameExt(filename);
		int number = 1;
		while (file.exists()) {
			file = new File(folder, baseName + "-" + number + "." + ext);
			number++;
		}
		return file;
	}

	private void updateAppFilename(int fileIndex, File targetFile) {
		AudioFileInfo fileInfo = mInfo.getAppFiles().get(fileIndex).getFileInfo();
		String currentFilename = fileInfo.getFilename();
		File currentFile = new File(currentFilename);
		// Keeps the stored form: absolute names get the full target path, relative ones only the
		// file name.
		String newFilename = currentFile.isAbsolute() ? targetFile.getPath()
				: FileUtils.filenameWithoutPath(targetFile.getPath());
		fileInfo.setFilename(newFilename);
		// Resets the stored size, which described the replaced file, then tells listeners the app
		// files changed.
		fileInfo.setAudioFileSize(0L);
		mInfo.notifyFilesReplaced();
	}

	/**
	 * doInBackground runs on a worker thread, while process and done run on the Swing event
	 * thread.
	 */
	private class AudioConverter extends SwingWorker<List<ConvertAudioResult>, ProgressUpdate> {
		@Override
		protected List<ConvertAudioResult> doInBackground() {
			List<ConvertAudioResult> results = new ArrayList<ConvertAudioResult>();
			List<File> inputFiles = mInfo.getInputFiles();
			int total = inputFiles.size();
			int completed = 0;
			// Prepare input files for conversion if applicable.
			Map<File, String> preparedFiles = new HashMap<File, String>();
			Map<File, String> preparationErrors = new HashMap<File, String>();
			// Files that fail preparation are recorded in preparationErrors and are not converted;
			// their error becomes the result message.
			if (mInfo.hasProcessing()) {
				preparedFiles = prepareFiles(inputFiles, preparationErrors);
			}

			for (int fileIndex = 0; fileIndex < inputFiles.size(); fileIndex++) {
				File inputFile = inputFiles.get(fileIndex);
				// Checked before each file, so a cancel takes effect between files; the partial
				// list is dropped because done skips get() when cancelled.
				if (isCancelled()) {
					break;
				}
				publish(new ProgressUpdate(completed, total,
						getString("Convert_Audio_Add_Files_Progress_Converting") + " " + inputFile.getName()));

				// buildTask runs outside the try, so an exception here ends doInBackground and
				// surfaces in done as a single failed result.
				MediaProcessingTask task = buildTask(inputFile, preparedFiles.get(inputFile));
				File outputFile = new File(task.getOutputFilename());
				boolean success = false;
				String message = "";
				try {
					if (preparationErrors.containsKey(inputFile)) {
						message = preparationErrors.get(inputFile);
					} else {
						ConvertProcessResult processResult = runTask(task);
						// Both checks are needed, because ffmpeg can exit with 0 without writing
						// the output file.
						success = processResult.getExitCode() == 0 && outputFile.exists();
						if (!success) {
							message = buildFailureMessage(processResult, outputFile);
						}
					}
				} catch (Exception e) {
					message = e.getMessage();
				}

				ConvertAudioResult result = new ConvertAudioResult(inputFile, outputFile, success, message);
				// Replacement is attempted only for successful conversions, and only when
				// replacing is switched on.
				if (success && mInfo.isReplaceExistingFiles()) {
					result.setReplacementMessage(replaceExistingAudioFile(fileIndex, inputFile, outputFile));
				}
				results.add(result);
				completed++;
				publish(new ProgressUpdate(completed, total,
						getString("Convert_Audio_Add_Files_Progress_Converted") + " " + completed + " / " + total));
			}

			// Runs after the loop, including after a cancel break, but not when an exception
			// escapes the loop.
			if (mInfo.hasProcessing()) {
				mInfo.getProcessing().cleanUp();
			}
			return results;
		}

		private Map<File, String> prepareFiles(List<File> inputFiles, Map<File, String> errors) {
			Map<File, String> result = new HashMap<File, String>();
			try {
				result = mInfo.getProcessing().prepareFiles(inputFiles, errors,
						(completedCount, totalCount, message) -> publish(
								new ProgressUpdate(completedCount, totalCount, message)));
			} catch (InterruptedException e) {
				// Restoring the interrupt flag lets later checks see it; the map returned is
				// empty, so no prepared files are used.
				Thread.currentThread().interrupt();
			}
			return result;
		}

		@Override
		protected void process(List<ProgressUpdate> updates) {
			// Swing may batch several publish calls, so only the newest update is shown.
			if (!updates.isEmpty()) {
				updateProgress(updates.get(updates.size() - 1));
			}
		}

		@Override
		protected void done() {
			try {
				if (!isCancelled()) {
					mInfo.setResults(get());
				}
			} catch (Exception e) {
				List<ConvertAudioResult> results = new ArrayList<ConvertAudioResult>();
				results.add(new ConvertAudioResult(null, null, false, e.getMessage()));
				mInfo.setResults(results);
			}
			mConversionComplete = true;
			// The bar is filled even after cancel or error, so the page always ends in a finished
			// state.
			mProgressBar.setValue(mProgressBar.getMaximum());
			mProgressLabel.setText(getString("Convert_Audio_Add_Files_Progress_Complete"));
			notifyPageContentsChanged();
		}
	}

	/**
	 * Immutable snapshot passed from the worker to the event thread through publish.
	 */
	private static class ProgressUpdate {
		final int completedCount;
		final int totalCount;
		final String message;

		ProgressUpdate(int completedCount, int totalCount, String message) {
			this.completedCount = completedCount;
			this.totalCount = totalCount;
			this.message = message;
		}
	}

	/**
	 * The exit code plus the trimmed tail of ffmpeg output, used to judge success and to build
	 * failure messages.
	 */
	private static class ConvertProcessResult {
		private final int mExitCode;
		private final String mOutput;

		ConvertProcessResult(int exitCode, String output) {
			mExitCode = exitCode;
			mOutput = output;
		}

		int getExitCode() {
			return mExitCode;
		}

		String getOutput() {
			return mOutput;
		}
	}
}

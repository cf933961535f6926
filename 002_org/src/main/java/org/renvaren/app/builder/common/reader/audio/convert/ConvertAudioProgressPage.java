/*
 * Converts a list of audio files with an external ffmpeg process on a background SwingWorker and
 * shows the progress on a label and a bar. initialise starts an AudioConverter only when no run
 * has finished and none is running. For each file the worker builds a MediaProcessingTask, runs it
 * through ProcessBuilder and records a ConvertAudioResult. When replacement is on and the
 * conversion succeeded, it also backs up the original and swaps the new file into the audio table.
 * done stores the results in the shared ConvertAudioInfo and sets mConversionComplete, which is
 * what enables Next. Cancel stops both the worker and the running process.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

import com.jgoodies.forms.layout.FormLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.media.MediaOptions;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ConvertAudioProgressPage extends BaseWizardPage {
    /**
     * Limits the captured process output: appendProcessOutputLine trims from the front, so only
     * the last 4000 characters are kept for failure messages.
     */
    private static final int MAX_FAILURE_OUTPUT_CHARS = 4000;

    private final ConvertAudioInfo mInfo;
    private final JLabel mProgressLabel;
    private final JProgressBar mProgressBar;
    private AudioConverter mConverter;
    /**
     * Set on the worker thread while a task runs and read by onCancelButtonClick on the event
     * thread. It is null between tasks.
     */
    private Process mCurrentProcess;
    /**
     * Once true, initialise never starts another run, so coming back to this page shows the
     * finished state instead of converting again.
     */
    private boolean mConversionComplete;

    public ConvertAudioProgressPage(Settings settings, ConvertAudioInfo info) {
        super(settings);
        mInfo = info;

        FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu",
                "30dlu, 12dlu, 4dlu, 20dlu");
        setLayout(layout);

        mProgressLabel = buildLabel("");
        add(mProgressLabel, "2, 2, 1, 1");

        // The maximum of 1 is replaced by initialise and updateProgress with the real file count.
        mProgressBar = new JProgressBar(0, 1);
        mProgressBar.setStringPainted(true);
        mProgressBar.setForeground(settings.getProgramColor());
        // Also changes the global UIManager default, which affects progress bars created after
        // this page.
        UIManager.put("ProgressBar.foreground", settings.getProgramColor());
        add(mProgressBar, "2, 4, 1, 1");
    }

    @Override
    public void initialise() {
        // A new worker starts only if the run is not complete and there is no worker yet or the
        // previous one has finished. While a worker is still running, re-entering the page only
        // refreshes the wizard.
        if (!mConversionComplete && (mConverter == null || mConverter.isDone())) {
            mConversionComplete = false;
            // Clears old results so nothing stale is read before done stores the new list.
            mInfo.setResults(new ArrayList<ConvertAudioResult>());
            // Math.max keeps the maximum positive. With zero input files the bar runs 0 of 1.
            mProgressBar.setMaximum(Math.max(mInfo.getInputFiles().size(), 1));
            mProgressBar.setValue(0);
            mProgressLabel.setText(getString("Convert_Audio_Add_Files_Progress_Starting"));

            mConverter = new AudioConverter();
            mConverter.execute();
        }
        // Called even when no worker is started, so the wizard re-reads canNext.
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
        if (mConverter != null) {
            // cancel(true) interrupts the worker thread. runTask checks that interrupt only after
            // each output line it reads.
            mConverter.cancel(true);
        }
        if (mCurrentProcess != null) {
            // Ends the external process directly, because the worker might be blocked waiting for
            // output and never reach its interrupt check.
            mCurrentProcess.destroy();
        }
        return true;
    }

    /**
     * Runs on the event thread through AudioConverter.process, so Swing components are only
     * touched there.
     */
    private void updateProgress(ProgressUpdate update) {
        mProgressBar.setMaximum(Math.max(update.totalCount, 1));
        mProgressBar.setValue(update.completedCount);
        mProgressLabel.setText(update.message);
    }

    private MediaProcessingTask buildTask(File inputFile) {
        MediaProcessingTask task = new MediaProcessingTask();
        task.setDescription(inputFile.getName());
        task.setInputFilename(inputFile.getPath());
        task.setOutputFilename(getOutputFilename(inputFile));
        task.setMediaOptions(mInfo.getAudioOptions());
        task.setCodecByFilenames();

        // Writes a codec derived from the chosen file format into the shared options object after
        // setCodecByFilenames has run.
        if (mInfo.getAudioOptions().hasFileFormat()) {
            mInfo.getAudioOptions().setAudioCodec(MediaOptions.getAudioCodecByExtension(
                    mInfo.getAudioOptions().getFileFormat()));
        }

        return task;
    }

    /**
     * Example: input /music/Track.MP3, no file format, output to the source folder gives
     * /music/Track-cbr.mp3. If that file exists and unique names are on, it becomes
     * /music/Track-cbr-1.mp3, then -2, and so on. With file format wav it is /music/Track.wav.
     */
    private String getOutputFilename(File inputFile) {
        String inputExt = FileUtils.getFilenameExt(inputFile.getName()).toLowerCase();
        String outputExt = mInfo.getAudioOptions().hasFileFormat()
                ? mInfo.getAudioOptions().getFileFormat()
                : inputExt;
        String baseName = FileUtils.filenameWithoutPathAndExt(inputFile.getName());
        // The suffix is added only when the output goes beside the source with the same extension,
        // so the output does not take the input's own path.
        String suffix = (inputExt.equals(outputExt) && mInfo.isUseSourceFolderForOutput())
                ? "-cbr" : "";
        File outputFolder = mInfo.isUseSourceFolderForOutput()
                ? inputFile.getParentFile()
                : new File(mInfo.getOutputFolder());
        File outputFile = new File(outputFolder, baseName + suffix + "." + outputExt);

        int number = 1;
        // Without this option an existing file with the same name is used as the target as it is.
        if (mInfo.isUniqueOutputFilenames()) {
            while (outputFile.exists()) {
                outputFile = new File(outputFolder,
                        baseName + suffix + "-" + number + "." + outputExt);
                number++;
            }
        }
        return outputFile.getPath();
    }

    /**
     * Creates the output folder, starts ffmpeg, reads all of its output until the stream ends,
     * then waits for the exit code.
     */
    private ConvertProcessResult runTask(MediaProcessingTask task) throws Exception {
        String outputDir = FileUtils.filePath(task.getOutputFilename());
        if (StringUtils.isNotBlank(outputDir)) {
            FileUtils.makeDirectories(outputDir);
        }

        String ffmpegCommandPath = getSettings().getBuildEnv().getFfmpegCommandPath(
                task.getFfmpegCommand());
        List<String> command = new ArrayList<>();
        // ProcessBuilder passes each argument literally, so a configured path wrapped in quotes
        // would be treated as a file name that includes the quote characters.
        command.add(stripSurroundingQuotes(ffmpegCommandPath));
        command.addAll(task.buildFfmpegCommandOptionList());

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Merging stderr into stdout lets a single reader drain both streams. ffmpeg writes to
        // stderr, and a pipe that is never read can stall the process.
        processBuilder.redirectErrorStream(true);
        mCurrentProcess = processBuilder.start();
        StringBuilder processOutput = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(mCurrentProcess.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                appendProcessOutputLine(processOutput, line);
                // Stop the process if the worker has been cancelled
                if (Thread.currentThread().isInterrupted()) {
                    mCurrentProcess.destroy();
                    break;
                }
            }
        }
        // waitFor is reached after the output stream has ended or the loop has broken off after a
        // cancel.
        int exitCode = mCurrentProcess.waitFor();
        mCurrentProcess = null;
        return new ConvertProcessResult(exitCode, processOutput.toString().trim());
    }

    /**
     * Removes one pair of quotes only when the value both starts and ends with one. A single quote
     * character or a null value is returned unchanged.
     */
    private String stripSurroundingQuotes(String value) {
        String result = value;
        if (result != null && result.length() >= 2
                && result.startsWith("\"") && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1);
        }
        return result;
    }

    /**
     * Example: a 3990-character buffer plus a newline and a 20-character line gives 4011
     * characters, so the first 11 are deleted.
     */
    private void appendProcessOutputLine(StringBuilder processOutput, String line) {
        if (processOutput.length() > 0) {
            processOutput.append("\n");
        }
        processOutput.append(line);
        if (processOutput.length() > MAX_FAILURE_OUTPUT_CHARS) {
            processOutput.delete(0, processOutput.length() - MAX_FAILURE_OUTPUT_CHARS);
        }
    }

    /**
     * A non-zero exit code takes priority. The missing-output message is used only when the exit
     * code was 0. The captured output follows on its own line.
     */
    private String buildFailureMessage(ConvertProcessResult processResult, File outputFile) {
        StringBuilder sb = new StringBuilder();
        if (processResult.getExitCode() != 0) {
            sb.append(getString("Convert_Audio_Result_Ffmpeg_Exit_Code"))
                    .append(" ")
                    .append(processResult.getExitCode());
        }
        else if (!outputFile.exists()) {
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
     * The original is copied to the backup folder before the converted file is copied onto the
     * target. If the backup fails, the original is left untouched. Every branch returns a message
     * for the results page.
     */
    private String replaceExistingAudioFile(int fileIndex, File inputFile, File convertedFile) {
        String message;
        if (!canReplaceExistingAudioFile(fileIndex)) {
            message = getString("Convert_Audio_Result_Replacement_Not_Available");
        }
        else {
            // The backup keeps the input's name and gets a number only if that name is already
            // taken in the backup folder.
            File backupFile = getUniqueFile(new File(mInfo.getBackupFolder()), inputFile.getName());
            File targetFile = getReplacementTargetFile(inputFile, convertedFile);
            FileUtils.makeDirectories(backupFile.getParent());
            FileUtils.makeDirectories(targetFile.getParent());

            if (!FileUtils.copy(inputFile.getPath(), backupFile.getPath())) {
                message = getString("Convert_Audio_Result_Backup_Failed")
                        + "\n" + backupFile.getPath();
            }
            else if (!FileUtils.copy(convertedFile.getPath(), targetFile.getPath())) {
                message = getString("Convert_Audio_Result_Replacement_Failed")
                        + "\n" + targetFile.getPath();
            }
            else {
                deleteOriginalAppAudioFileIfReplaced(fileIndex, inputFile, targetFile);
                updateAudioTableItemFilename(fileIndex, targetFile);
                message = getString("Convert_Audio_Result_Replaced_Existing_File")
                        + "\n" + getString("Convert_Audio_Result_Backup_File")
                        + " " + backupFile.getPath();
            }
        }
        return message;
    }

    /**
     * fileIndex indexes both the input file list and mInfo's items, so the range check guards the
     * item lookups in the methods that follow.
     */
    private boolean canReplaceExistingAudioFile(int fileIndex) {
        return mInfo.isReplaceExistingFiles()
                && mInfo.hasItems()
                && fileIndex >= 0
                && fileIndex < mInfo.getItems().size()
                && StringUtils.isNotBlank(mInfo.getBackupFolder());
    }

    /**
     * Example: input a/song.wav and converted out/song.mp3 give a/song.mp3, or a/song-1.mp3 if
     * that exists. If the extensions match, ignoring case, the input is overwritten in place.
     */
    private File getReplacementTargetFile(File inputFile, File convertedFile) {
        String inputExt = FileUtils.getFilenameExt(inputFile.getName());
        String outputExt = FileUtils.getFilenameExt(convertedFile.getName());
        File targetFile;

        if (inputExt.equalsIgnoreCase(outputExt)) {
            targetFile = inputFile;
        }
        else {
            File proposedTargetFile = new File(inputFile.getParentFile(), convertedFile.getName());
            if (proposedTargetFile.exists()) {
                targetFile = getUniqueFile(inputFile.getParentFile(), convertedFile.getName());
            }
            else {
                targetFile = proposedTargetFile;
            }
        }

        return targetFile;
    }

    private void deleteOriginalAppAudioFileIfReplaced(int fileIndex, File inputFile, File targetFile) {
        AudioTableItem item = (AudioTableItem) mInfo.getItems().get(fileIndex);
        File currentFile = new File(item.getFileInfo().getFilename());

        // The original is deleted only when the item's stored name is relative and the target path
        // differs from the input, for example after an extension change. Items stored with
        // absolute paths keep the original file.
        if (!currentFile.isAbsolute() && !inputFile.getPath().equalsIgnoreCase(targetFile.getPath())) {
            FileUtils.deleteFile(inputFile.getPath());
        }
    }

    /**
     * Example: song.mp3 in a folder that already holds song.mp3 and song-1.mp3 returns song-2.mp3.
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

    private void updateAudioTableItemFilename(int fileIndex, File targetFile) {
        AudioTableItem item = (AudioTableItem) mInfo.getItems().get(fileIndex);
        String currentFilename = item.getFileInfo().getFilename();
        File currentFile = new File(currentFilename);
        // Keeps the stored name in its existing form: an absolute path is kept as a full path, a
        // relative name becomes just the file name.
        String newFilename = currentFile.isAbsolute()
                ? targetFile.getPath()
                : FileUtils.filenameWithoutPath(targetFile.getPath());

        item.getFileInfo().setFilename(newFilename);
        // The size is reset to 0 so the old file's size is not kept for the new file.
        item.getFileInfo().setAudioFileSize(0L);

        if (mInfo.getLibrary() != null) {
            mInfo.getLibrary().setModified();
        }
    }

    /**
     * doInBackground runs on a worker thread. process and done run on the event thread.
     */
    private class AudioConverter extends SwingWorker<List<ConvertAudioResult>, ProgressUpdate> {
        @Override
        protected List<ConvertAudioResult> doInBackground() {
            List<ConvertAudioResult> results = new ArrayList<>();
            List<File> inputFiles = mInfo.getInputFiles();
            int total = inputFiles.size();
            int completed = 0;

            for (int fileIndex = 0; fileIndex < inputFiles.size(); fileIndex++) {
                File inputFile = inputFiles.get(fileIndex);
                // Cancellation is checked once before each file. A file already being converted is
                // stopped by the interrupt and destroy in onCancelButtonClick.
                if (isCancelled()) {
                    break;
                }
                // Published before the conversion, with the completed count not yet increased, so
                // the label names the file now being worked on.
                publish(new ProgressUpdate(completed, total,
                        getString("Convert_Audio_Add_Files_Progress_Converting")
                                + " " + inputFile.getName()));

                MediaProcessingTask task = buildTask(inputFile);
                File outputFile = new File(task.getOutputFilename());
                boolean success = false;
                String message = "";
                try {
                    ConvertProcessResult processResult = runTask(task);
                    // Success needs both a zero exit code and an output file that exists.
                    success = processResult.getExitCode() == 0 && outputFile.exists();
                    if (!success) {
                        message = buildFailureMessage(processResult, outputFile);
                    }
                }
                catch (Exception e) {
                    // The message may be null. The results page skips blank messages.
                    message = e.getMessage();
                }
                ConvertAudioResult result = new ConvertAudioResult(inputFile, outputFile, success,
                        message);
                // The replacement outcome goes in its own field, so a conversion that succeeded
                // but whose replacement failed still counts as a success.
                if (success && mInfo.isReplaceExistingFiles()) {
                    result.setReplacementMessage(replaceExistingAudioFile(fileIndex, inputFile,
                            outputFile));
                }
                results.add(result);

                completed++;
                publish(new ProgressUpdate(completed, total,
                        getString("Convert_Audio_Add_Files_Progress_Converted")
                                + " " + completed + " / " + total));
            }
            return results;
        }

        @Override
        protected void process(List<ProgressUpdate> updates) {
            if (!updates.isEmpty()) {
                updateProgress(updates.get(updates.size() - 1));
            }
        }

        @Override
        protected void done() {
            // If the worker was cancelled, the results stay as the empty list set in initialise.
            try {
                if (!isCancelled()) {
                    mInfo.setResults(get());
                }
            }
            catch (Exception e) {
                // An exception from get becomes a single failed result with null files. The
                // results page prints it without file names.
                List<ConvertAudioResult> results = new ArrayList<>();
                results.add(new ConvertAudioResult(null, null, false, e.getMessage()));
                mInfo.setResults(results);
            }
            // Set even after a cancel or a failure, so the wizard can always move on to the
            // results page.
            mConversionComplete = true;
            mProgressBar.setValue(mProgressBar.getMaximum());
            mProgressLabel.setText(getString("Convert_Audio_Add_Files_Progress_Complete"));
            notifyPageContentsChanged();
        }
    }

    /**
     * An immutable snapshot passed from the worker thread to the event thread through publish.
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
     * Holds the exit code and the trimmed tail of the captured output, which buildFailureMessage
     * uses.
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

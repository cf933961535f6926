/*
 * Turns a list of clip tasks into a script with one ffmpeg call per task, writes it as UTF-8 into
 * the output folder, and runs it in a command dialog. writeScript must run before runScript,
 * because it stores the dialog title that runScript shows.
 */
package org.renvaren.app.builder.common.reader.audio.extract;

import java.io.File;

import org.renvaren.app.builder.common.dialog.ExecuteCommandDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.media.MediaProcessingTask;
import org.renvaren.app.lib.common.media.MediaProcessingTasks;

public class ExtractAudioScriptWriter {
    Settings mSettings;
    String mDialogTitle;

    public ExtractAudioScriptWriter(Settings settings) {
        mSettings = settings;
    }

    public void writeScript(
            MediaProcessingTasks tasks,
            String scriptFilename,
            String outputDir,
            String dialogTitle) {
        // Kept for runScript, which shows it as the title of the command dialog.
        mDialogTitle = dialogTitle;

        // Create the output script to match the list
        ScriptWriter s = AppWriter.createScriptWriter();
        // The output folder is created first, so the script file and the clips have somewhere to
        // go.
        FileUtils.makeDirectories(outputDir);
        s.beginScript();
        // Command echo is off by default; it is switched on only around each ffmpeg line below.
        s.add(s.hideCommands());
        s.addUtf8CodePage();
        s.startTimer();
        s.addBlankMessage();
        s.addHeaderMessage("Extract Audio Files");
        s.add("");

        for (MediaProcessingTask task: tasks) {
            // Each task's output name is replaced with its full path inside outputDir. Passing the
            // same tasks in again would therefore prefix the folder a second time.
            String outputFilename = FileUtils.fileSep(outputDir, task.getOutputFilename());
            task.setOutputFilename(outputFilename);
            s.addBlankMessage();
            s.addBlankMessage();

            if (task.hasDescription()) {
                s.addHeaderMessage(task.getDescription());
                s.addBlankMessage();
            }

            s.add("");
            // The start and end times are echoed before each command so the log shows which span
            // is being cut.
            String startTime = task.getStartTimeAsString();
            String endTime = task.getEndTimeAsString();
            s.addMessage("Start: " + startTime);
            s.addMessage("End:   " + endTime);
            s.addBlankMessage();
            s.add("");
            s.add(s.showCommands());

            // The build environment resolves the full path of the ffmpeg tool that this task asks
            // for, and the path is quoted in case it contains spaces.
            String ffmpegCommandPath = mSettings.getBuildEnv().getFfmpegCommandPath(task.getFfmpegCommand());
            s.add(s.quote(ffmpegCommandPath) + " "  + task.buildFfmpegCommandOptions());
            s.add(s.hideCommands());
            s.add("");
            s.addBlankMessage();
            s.addTimeElapsed();
        }
        s.addBlankMessage();
        s.endScript(true);

        // The script goes inside outputDir, the same folder that runScript uses as the working
        // directory.
        String fullScriptFilename = FileUtils.fileSep(outputDir, scriptFilename);
        s.writeToFile(fullScriptFilename, "UTF-8");
    }

    public void runScript(String scriptFilename, String destDir)
    {
        File dir = new File(destDir);
        // The command array comes from the script's bare file name, and the working directory is
        // set to destDir, where writeScript placed the file.
        String[] cmdArgs = OsUtils.getCommandArrayForRunScript(scriptFilename);
        ExecuteCommandDialog dlg = new ExecuteCommandDialog(null, mSettings, mDialogTitle, cmdArgs, dir);
        dlg.setVisible(true);
    }
}

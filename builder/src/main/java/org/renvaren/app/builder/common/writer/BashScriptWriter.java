/*
 * Supplies the bash form of each script command that ScriptWriter assembles. Most methods return
 * one line or snippet of shell text, while writeCompleteFile, startTimer and addTimeElapsed add
 * lines to mLines directly. Path arguments mostly pass through quote, and the copydir rewrite
 * treats its result as a double-quoted string. getBeginScript and getEndScript wrap the script
 * body in a main function, the footer runs it under time, and written files are marked executable.
 */
package org.renvaren.app.builder.common.writer;

import org.renvaren.app.builder.common.utils.FileUtils;

/**
 * Writes build scripts for bash.
 */
public class BashScriptWriter extends ScriptWriter {

    @Override
    protected String getFileHeader() {
        // env looks bash up on PATH, so the script also runs where bash is not installed at
        // /bin/bash.
        return "#!/usr/bin/env bash";
    }

    @Override
    public String getCommentPrefix() {
        return "#";
    }

    @Override
    public String getMessage(String message, String prefix, String suffix) {
        return String.format("echo \"%s%s%s\"", notNull(prefix), message, notNull(suffix));
    }

    @Override
    public String getBlankMessage() {
        return "echo \"\"";
    }

    @Override
    public String showCommands() {
        return "set -x";
    }

    @Override
    public String hideCommands() {
        // The braces group set +x so that 2>/dev/null also hides the trace line bash prints for
        // set +x itself.
        return "{ set +x; } 2>/dev/null";
    }

    @Override
    public String stopOnError() {
        // With set -e, the script stops at the first failing command, apart from tests on the left
        // of && or inside if conditions.
        return "set -e";
    }

    @Override
    public String beginLocalEnvironment() {
        // No scope is opened, so exported variables stay in effect until the script ends.
        return "";
    }

    @Override
    public String setEnvironment(String name, String value) {
        return String.format("export %s=%s", name, quote(value));
    }

    @Override
    public String prependEnvironment(String name, String value) {
        // For PATH and /opt/bin this puts /opt/bin before the existing entries; appendEnvironment
        // puts it after them.
        return String.format("export %s=%s:%s", name, quote(value), variableReference(name));
    }

    @Override
    public String appendEnvironment(String name, String value) {
        return String.format("export %s=%s:%s", name, variableReference(name), quote(value));
    }

    @Override
    public String printEnvironment(String name) {
        return "echo " + name + "=" + variableReference(name);
    }

    @Override
    public String variableReference(String name) {
        return "$" + name;
    }

    @Override
    public String endLocalEnvironment() {
        return "";
    }

    @Override
    public String printAllEnvironment() {
        return "env";
    }

    @Override
    public String getScriptFileName(String base) {
        return String.format("%s.sh", base);
    }

    @Override
    public String chdir(String dirName) {
        return "cd " + quote(dirName);
    }

    @Override
    public String dir(String dirName) {
        return "ls -l " + quote(dirName);
    }

    @Override
    public String copy(String source, String destDir) {
        return String.format("cp %s %s", quote(source), quote(destDir));
    }

    @Override
    public String copydir(String source, String destDir) {
        // Source ends in "/." so that cp copies the folder's contents rather than the folder itself.
        String quotedSrc = quote(source);
        // Traced: source /a/b becomes "/a/b/." and /a/b/ also becomes "/a/b/.", because the
        // stripped last character is the closing quote. The destination /x becomes "/x/".
        if (!quotedSrc.endsWith("/\"")) {
            quotedSrc = quotedSrc.substring(0, quotedSrc.length() - 1) + "/.\"";
        } else {
            quotedSrc = quotedSrc.substring(0, quotedSrc.length() - 1) + ".\"";
        }
        String quotedDst = quote(destDir);
        if (!quotedDst.endsWith("/\"")) {
            quotedDst = quotedDst.substring(0, quotedDst.length() - 1) + "/\"";
        }
        return String.format("cp -R %s %s", quotedSrc, quotedDst);
    }

    @Override
    public String copydirIncludingFolder(String source, String destDir) {
        // Without "/." the folder itself is copied into destDir; for example, /a/b copied into an
        // existing /x gives /x/b.
        return String.format("cp -r %s %s", quote(source), quote(destDir));
    }

    @Override
    public String rmIfExists(String filename) {
        // When the file is absent, the test on the left of && fails, so the line ends with a
        // non-zero status; under set -e this does not stop the script.
        return String.format("[[ -f %s ]] && rm -f %s", quote(filename), quote(filename));
    }

    @Override
    public String rm(String filename) {
        return String.format("rm -f %s", quote(filename));
    }

    @Override
    public String rmdir(String dirName) {
        return String.format("rm -rf %s", quote(dirName));
    }

    @Override
    public String rmdirIfExists(String dirName) {
        return String.format("[[ -d %s ]] && rm -rf %s", quote(dirName), quote(dirName));
    }

    @Override
    public String rmSubDirs(String dirName, String subDirNameMask) {
        // -print0 and xargs -0 pass names containing spaces through intact. The quoted mask
        // reaches find unexpanded, so a pattern like build* matches at any depth.
        return String.format("find %s -type d -name %s -print0 | xargs -0 rm -rf", quote(dirName), quote(subDirNameMask));
    }

    @Override
    public String which(String program) {
        return "which " + program;
    }

    @Override
    public String mkdir(String dirName) {
        return String.format("mkdir -p %s", quote(dirName));
    }

    @Override
    public String mv(String source, String destination) {
        return String.format("mv %s %s", quote(source), quote(destination));
    }

    @Override
    public String tee(String logFilename) {
        // exec with process substitution sends all later stdout and stderr of the script into tee,
        // which appends to the log and still prints to the console.
        return String.format("exec &> >(tee -a %s)", quote(logFilename));
    }

    @Override
    public String call(String command) {
        return command;
    }

    @Override
    public String callCommandInCurrentDir(String command) {
        // Joins "." and the command with FileUtils.fileSep, so the shell runs the program from the
        // current directory instead of searching PATH.
        return FileUtils.fileSep(".", command);
    }

    @Override
    public String exitIfError() {
        // $? is saved first because the [ ] test would replace it with its own status before exit
        // could use it.
        return "COMMAND_STATUS=$?; if [ $COMMAND_STATUS -ne 0 ]; then exit $COMMAND_STATUS; fi";
    }

    @Override
    public String captureExitCode(String variable) {
        // Must come right after the command, since any later command resets $?;
        // exitIfSavedErrorCode then needs the variable to hold an integer for -ne.
        return String.format("%s=$?", variable);
    }
    @Override
    public String exitIfSavedErrorCode(String variable) {
        return String.format("if [ \"$%s\" -ne 0 ]; then exit $%s; fi", variable, variable);
    }

    @Override
    public String conditionFileExists(String filename) {
        return "-f " + quote(filename);
    }

    @Override
    public String conditionVariableEqualsValue(String variable, String value) {
        // Returns only the test expression for ifConditionDo's brackets, for example "${MODE}" ==
        // "release"; quoting the reference keeps the test valid when the variable is empty.
        return String.format("%s == %s", quote(localVariableReference(variable)), quote(value));
    }

    @Override
    public String conditionVariableNotEqualsValue(String variable, String value) {
        return String.format("%s != %s", quote(localVariableReference(variable)), quote(value));
    }

    @Override
    public String ifConditionDo(String condition, String doSub) {
        return String.format("if [ %s ]%nthen%n  %s%nfi", condition, doSub);
    }

    @Override
    public String ifConditionDoElse(String condition, String doSub, String elseSub) {
        // %n inserts the platform line separator; unlike ifConditionDo, this form also ends with
        // one.
        return String.format("if [ %s ]%nthen%n  %s%nelse%n  %s%nfi%n", condition, doSub, elseSub);
    }

    @Override
    public String beginSub(String name) {
        return String.format("function %s {", name);
    }

    @Override
    public String endSub(String name) {
        return "}";
    }

    @Override
    public String exit() {
        return exit("0");
    }

    @Override
    public String exit(String exitCode) {
        return String.format("exit %s", exitCode);
    }

    @Override
    public String setLocalVariable(String variable, String value) {
        // The value is written exactly as given, so a value with spaces or shell characters must
        // arrive already quoted.
        return String.format("%s=%s", variable, value);
    }

    @Override
    public String setLocalVariable(String variable, int value) {
        return String.format("%s=%d", variable, value);
    }

    @Override
    public String localVariableReference(String variable) {
        return "${" + variable + "}";
    }

    @Override
    public String setLocalVariableToCountOfFilesInDir(String variable, String dirName) {
        return String.format("%s=$(find %s -type f -not -path '*/\\.*' 2>/dev/null | wc -l|xargs)",  // xargs to trim result
                variable, quote(dirName));
    }

    @Override
    public String writeCompleteFile(String filename) {
        // The line is added directly; the empty string returned adds nothing more.
        mLines.add("date > " + quote(filename));
        return "";
    }

    //region Write Script

    @Override
    protected String getFileFooter() {
        // Runs main once under time, which prints the real, user and system times afterwards; main
        // has to be defined above this line.
        return "time { main; }";
    }

    @Override
    public String getBeginScript() {
        return "main() {";
    }

    @Override
    public String getEndScript(boolean isEndOfFile) {
        return "}";
    }

    @Override
    public String pause() {
        // Returns nothing, so a bash script never waits for a key press.
        return "";
    }

    @Override
    public String sleep(int seconds) {
        return "sleep " + seconds;
    }

    @Override
    public void startTimer() {
        // Stores seconds since the epoch; addTimeElapsed reads STARTTIME, so this line must come
        // first.
        mLines.add("STARTTIME=$(date +%s)");
    }

    @Override
    public void addTimeElapsed() {
        // Example: DIFF 125 gives MM 2 and SS 5, printed as "Time elapsed: 02:05"; minutes are
        // never carried over into hours.
        mLines.add("");
        mLines.add("CURRENTTIME=$(date +%s)");
        mLines.add("DIFF=$(($CURRENTTIME - $STARTTIME))");
        mLines.add("MM=$(($DIFF / 60))");
        mLines.add("SS=$(($DIFF % 60))");
        mLines.add("printf \"Time elapsed: %02d:%02d\n\" $MM $SS");
        mLines.add("");
    }

    // Overrides to ensure file is executable on Linux/Mac builds

    @Override
    public void writeToFile(String filename) {
        super.writeToFile(filename);
        FileUtils.setFileExecutable(filename, true);
    }

    @Override
    public void writeToFile(String filename, String charSet) {
        super.writeToFile(filename, charSet);
        FileUtils.setFileExecutable(filename, true);
    }

    //endregion
}

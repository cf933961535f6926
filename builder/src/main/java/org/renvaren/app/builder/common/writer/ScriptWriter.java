package org.renvaren.app.builder.common.writer;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Collects the lines of one script in order and writes them to disk; each subclass supplies the
 * commands for its shell.
 */
public abstract class ScriptWriter
{
	/**
	 * Subclasses may add several lines at once and return an empty string to the caller.
	 */
	protected List<String> mLines;
	private boolean mHeaderAdded = false;
	private boolean mFooterAdded = false;

	public ScriptWriter()
	{
		mLines = new ArrayList<String>();
		// The header goes in at construction, so it is always the first line.
		addFileHeader();
	}

	public List<String> getLines()
	{
		// The live list is returned, so the caller's changes go into the written file.
		return mLines;
	}

	protected String notNull(String str)
	{
		return (str == null) ? "" : str;
	}

	/**
	 * Add quotes around each string. Note that if the string contains a
	 * wildcard (*), then a quote is placed before the wildcard so that the
	 * wildcard stays outside the quotes.
	 *
	 * @param str The string to quote.
	 * @return The quoted string.
	 */
	public String quote(String str)
	{
		String result;
		if (str == null)
		{
			// A null becomes an empty quoted argument rather than the text "null".
			result = "\"\"";
		}
		else if (!str.contains("*"))
		{
			if (str.startsWith("\"") && str.endsWith("\""))
			{
				// Text that is already wrapped in quotes is left alone so quotes are never
				// doubled.
				result = str;
			}
			else
			{
				result = String.format("\"%s\"", str);
			}
		}
		else
		{
			if (str.startsWith("\"") && str.contains("\"*"))
			{
				result = str;
			}
			else
			{
				// The opening quote stays before the path and a closing quote goes before the first
				// "*", so C:\a\*.txt becomes "C:\a\"*.txt with the wildcard outside the quotes.
				int wildcardIndex = str.indexOf('*');
				result = String.format("\"%s\"%s", str.substring(0, wildcardIndex),
					str.substring(wildcardIndex));
			}
		}
		return result;
	}

	/**
	 * Get the file name for the script/batch file (includes the file extension).
	 *
	 * @param base The base name for the script.
	 * @return The file name.
	 */
	public abstract String getScriptFileName(String base);

	/**
	 * Get the command(s) that should be at the beginning of each script.
	 *
	 * @return The commands to add.
	 */
	public abstract String getBeginScript();

	/**
	 * Get the command(s) that should be at the end of each script.
	 *
	 * @param isEndOfFile true if at the end of the file; false if not.
	 * @return The commands to add.
	 */
	public abstract String getEndScript(boolean isEndOfFile);

	/**
	 * Get the header for the script, which is usually added at the top of the file.
	 *
	 * @return The file header.
	 */
	protected abstract String getFileHeader();

	/**
	 * Get the footer for the script, which is added at the bottom of the file.
	 *
	 * @return The file footer.
	 */
	protected abstract String getFileFooter();

	/**
	 * Get the prefix for a comment.
	 *
	 * @return The prefix for comments.
	 */
	public abstract String getCommentPrefix();

	/**
	 * Get the prefix, message and suffix message commands.
	 *
	 * @param str The message.
	 * @param prefix The prefix for the message.
	 * @param suffix The suffix for the message.
	 * @return The full message command.
	 */
	public abstract String getMessage(String str, String prefix, String suffix);

	/**
	 * Writes a blank line to the screen.
	 * @return The command to echo a blank line.
	 */
	public abstract String getBlankMessage();

	/**
	 * Sleep for specified number of seconds.
	 *
	 * @param seconds The number of seconds for which to pause.
	 * @return The command to sleep.
	 */
	public abstract String sleep(int seconds);
	
	/**
	 * Get the command or commands to turn on show commands (echo).
	 *
	 * @return The command to show commands.
	 */
	public abstract String showCommands();
	
	/**
	 * Get the command or commands to turn off show commands (echo).
	 *
	 * @return The command to hide commands.
	 */
	public abstract String hideCommands();
	
	/**
	 * Get the command or commands to set the script to stop when an error
	 * occurs.
	 *
	 * @return The commands to add to set the "Stop On Error" flag.
	 */
	public abstract String stopOnError();

	/**
	 * Get the command or commands to begin a local environment.
	 * For Windows, the setlocal command is returned.
	 *
	 * @return The command to begin a local environment.
	 */
	public abstract String beginLocalEnvironment();

	/**
	 * Get the command for setting an environment variable.
	 *
	 * @param name The name of the environment variable to set.
	 * @param value The value of the environment variable to set.
	 * @return The command to set the environment variable.
	 */
	public abstract String setEnvironment(String name, String value);

	/**
	 * Get the command for adding to the beginning of an environment variable.
	 * In Windows, the variable is set to the new value followed by ";" and
	 * %variableName%.
	 *
	 * @param name The name of the environment variable to set.
	 * @param value The value of the environment variable to set.
	 * @return The command to set the environment variable.
	 */
	public abstract String prependEnvironment(String name, String value);

	/**
	 * Get the command for adding to the end of an environment variable.
	 * In Windows, the variable is set to %variableName% followed by ";" and
	 * the new value.
	 *
	 * @param name The name of the environment variable to set.
	 * @param value The value of the environment variable to set.
	 * @return The command to set the environment variable.
	 */
	public abstract String appendEnvironment(String name, String value);

	/**
	 * Get the command to view a particular environment variable.
	 *
	 * @param name The name of the environment variable to view.
	 * @return The command to print a system variable.
	 */
	public abstract String printEnvironment(String name);

	/**
	 * Get the "%VARIABLE%" text for the variable(s) name passed in.
	 * In Windows, a variable is referenced at the line where it is called using 
	 * the %.
	 *
	 * @param name The name for the variable reference.
	 * @return The create variable reference.
	 */
	public abstract String variableReference(String name);

	/**
	 * Get the command to end a local environment.
	 * For Windows, the endlocal command is returned.
	 *
	 * @return The command to end the local environment.
	 */
	public abstract String endLocalEnvironment();

	/**
	 * Get the command to print all environment variables.
	 *
	 * @return The command to print all environment variables.
	 */
	public abstract String printAllEnvironment();

	/**
	 * Get the command for changing to the provided directory.
	 *
	 * @return The command to change directories.
	 * @param dir The name of the directory to change to.
	 */
	public abstract String chdir(String dir);

	/**
	 * Get the command for listing the files in the provided directory.
	 *
	 * @param dir The directory to list.
	 * @return The command to list the directory.
	 */
	public abstract String dir(String dir);

	/**
	 * Get the command for copying the contents of a file to a different file.
	 *
	 * @param src The name of the source file.
	 * @param dst The name of the destination file.
	 * @return The command to copy the file.
	 */
	public abstract String copy(String src, String dst);

	/**
	 * Get the command for copying the files in a directory to another directory.
	 * This includes all files in subdirectories, but not the container folder.
	 *
	 * @param src The name of the source folder.
	 * @param dst The name of the destination folder, which should already be created.
	 * @return The command to copy the files.
	 */
	public abstract String copydir(String src, String dst);

	/**
	 * Get the command for copying the files in a directory to another directory.
	 * This includes all files in subdirectories, and the container folder.
	 *
	 * @param src The name of the source folder.
	 * @param dst The name of the destination folder, which should already be created.
	 * @return The command to copy the files and folders.
	 */
	public abstract String copydirIncludingFolder(String src, String dst);
	
	/**
	 * Get the command to pause the script.
	 *
	 * @return The command to pause the script.
	 */
	public abstract String pause();	

	/**
	 * Get the command for removing a file if it exists.
	 *
	 * @param file The name of the file to remove.
	 * @return The command to remove the file.
	 */
	public abstract String rmIfExists(String file);

	/**
	 * Get the command for removing a file.
	 *
	 * @param file The name of the file to remove.
	 * @return The command to remove the file.
	 */
	public abstract String rm(String file);

	/**
	 * Get the command for removing a folder. This removes
	 * all files and subfolders as well.
	 *
	 * @param dir The name of the directory to remove.
	 * @return The command to remove the folder.
	 */
	public abstract String rmdir(String dir);

	/**
	 * Get the command for removing a folder. This removes
	 * all files and subfolders as well if the directory exists,
	 * otherwise it skips the call.
	 *
	 * @param dir The name of the directory to remove.
	 * @return The command to remove the folder.
	 */
	public abstract String rmdirIfExists(String dir);
	
	/**
	 * Get the command for removing a sub folder or folders. This removes
	 * all files and subfolders as well.
	 *
	 * @param dir The name of the directory to look for.
	 * @param subDir The name of the sub directory to remove.
	 * @return The command to remove the folder.
	 */
	public abstract String rmSubDirs(String dir, String subDir);

	/**
	 * Get the command for finding a command's file path.
	 *
	 * @param command The name of the command whose path is sought.
	 * @return The command to locate the command file path.
	 */
	public abstract String which(String command);

	/**
	 * Get the command for creating a directory.
	 *
	 * @param dir The name of the directory to create.
	 * @return The command to create the new directory.
	 */
	public abstract String mkdir(String dir);

	/**
	 * Get the command for moving/renaming a file or directory.
	 *
	 * @param src The name of the source file or directory.
	 * @param dst The name of the new location where the file or directory is to go.
	 * @return The command to move the file or directory.
	 */
	public abstract String mv(String src, String dst);

	/**
	 * Get the command to tee the output (direct the output of the previous command
	 * to a file).
	 * Use this if you want to save the results to a file, but also display them.
	 *
	 * @param dst The file where it should save data.
	 * @return The command to tee output to a file.
	 */
	public abstract String tee(String dst);
	
	/**
	 * Get the command for calling a script, command, batch file or shell script.
	 *
	 * @param command The name of the script, command, batch file or shell script to call.
	 * @return The command to call it.
	 */
	public abstract String call(String command);

	/**
	 * Get the command for calling a script, command, batch file or shell script in
	 * the current directory.
	 *
	 * @param command The name of the script, command, batch file or shell script to call.
	 * @return The command to call it.
	 */
	public abstract String callCommandInCurrentDir(String command);

	/**
	 * Get the command for exiting the script based on the exit code
	 * from the last script/app run.
	 *
	 * @return The command to exit if the last completed command finished with an
	 * error (exit code != 0).
	 */
	public abstract String exitIfError();
	
	/**
	 * Add the exit code from the previous command into a variable.
	 *
	 * @param variable The variable name for the exit code.
	 * @return The command to set the variable with the exit code of the previous command.
	 */
	public abstract String captureExitCode(String variable);
	
	/**
	 * Exit the script if the exit code saved in the variable is an error
	 * (exit code != 0).
	 *
	 * @param variable The variable name for the exit code.
	 * @return The command to exit if the value of the variable is an error.
	 */
	public abstract String exitIfSavedErrorCode(String variable);

	/**
	 * Get the condition for whether or not a file exists.
	 *
	 * @param file The file to check.
	 * @return The condition for the if statement.
	 */
	public abstract String conditionFileExists(String file);

	/**
	 * Get the condition for the variable (environment variable) equal to the value.
	 *
	 * @param variable The name of the variable that will be set.
	 * @param value The value to which the variable is being set.
	 * @return The condition for the if statement.
	 */
	public abstract String conditionVariableEqualsValue(String variable, String value);
	
	/**
	 * Get the condition for the variable (environment variable) NOT equal to the value.
	 *
	 * @param variable The name of the variable that will be set.
	 * @param value The value to which the variable will not be equal.
	 * @return The condition for the if statement.
	 */
	public abstract String conditionVariableNotEqualsValue(String variable, String value);

	/**
	 * Get the command for executing the do sub if the condition is true.
	 *
	 * @param condition The condition for the if statement.
	 * @param doSub The sub method to call if the condition is true.
	 * @return The command to add to do this task.
	 */
	public abstract String ifConditionDo(String condition, String doSub);

	/**
	 * Get the command for executing the do sub if the condition is true or
	 * the else sub if the condition is false.
	 *
	 * @param condition The condition for the if statement.
	 * @param doSub The sub method to call if the condition is true.
	 * @param elseSub The sub method to call if the condition is false.
	 * @return The command to add to do this task.
	 */
	public abstract String ifConditionDoElse(String condition, String doSub, String elseSub);

	/**
	 * Get the command to mark the start of a sub method.
	 *
	 * @param sub The name of the method.
	 * @return The command to start a method with the provided name.
	 */
	public abstract String beginSub(String sub);

	/**
	 * Get the command to mark the end of a sub method.
	 *
	 * @param sub The name of the method.
	 * @return The command to end a method with the provided name.
	 */
	public abstract String endSub(String sub);

	/**
	 * Get the command to exit the current script.
	 *
	 * @return The command to exit the script.
	 */
	public abstract String exit();
	
	/**
	 * Get the command to exit the current script with exit code (errorlevel).
	 *
	 * @param exitCode The exit code for the errorLevel.
	 * @return The command to exit the script.
	 */
	public abstract String exit(String exitCode);
	
	/**
	 * Get the command to set a variable name to a provided value.
	 * In Windows, this sets a local variable.
	 *
	 * @param variable The name of the variable that will be set.
	 * @param value The value to which the variable is being set.
	 * @return The command to set the environment variable.
	 */
	public abstract String setLocalVariable(String variable, String value);

	/**
	 * Get the command to set a variable name to a provided value.
	 * In Windows, this sets a local variable.
	 *
	 * @param variable The name of the variable that will be set.
	 * @param value The value to which the variable is being set.
	 * @return The command to set the environment variable.
	 */
	public abstract String setLocalVariable(String variable, int value);


	/**
	 * Get the "%VARIABLE%" text for the variable provided.
	 * In Windows, a variable is referenced at the line where it is called.
	 *
	 * @param variable The variable for which to receive the reference.
	 * @return The created variable reference.
	 */
	public abstract String localVariableReference(String variable);
	
	/**
	 * Get the command for counting the number of files in a directory and setting
	 * a local variable to the count. The count will include files
	 * in subdirectories.
	 *
	 * @param variable The local variable name to create that will have the count.
	 * @param directory The directory to count the files.
	 * @return The command to count files in a directory.
	 */
	public abstract String setLocalVariableToCountOfFilesInDir(String variable, 
		String directory);
	
	/**
	 * Get the command for creating a simple file containing the date and time of its creation.
	 *
	 * @param file The name of the file to create.
	 * @return The command to create the file.
	 */
	public abstract String writeCompleteFile(String file);
	
	
	/**
	 * Get the prefix, message and suffix message commands.
	 *
	 * @param str The message.
	 * @return The full message command.
	 */
	public String getMessage(String str)
	{
		return getMessage(str, null, null);
	}

	/**
	 * Get the comment with a prefix based on file type.
	 *
	 * @param str The comment text.
	 * @return The full comment command.
	 */
	public String comment(String str)
	{
		// One space separates the prefix from the text, e.g. ":: note" for batch files.
		return getCommentPrefix() + " " + str;
	}

	/**
	 * Add a line to the file.
	 *
	 * @param line The text to add to the file.
	 */
	public void add(String line)
	{
		mLines.add(line);
	}

	/**
	 * Add a line with the message text based on file style.
	 *
	 * @param msg The message text to add to the file.
	 */
	public void addMessage(String msg)
	{
		mLines.add(getMessage(msg));
	}

	/**
	 * Add a line with the message header text based on file style.
	 *
	 * @param msg The message text to add to the file.
	 */
	public void addHeaderMessage(String msg)
	{
		mLines.add(getHeaderMessage(msg));
	}

	/**
	 * Add a line to the file for a blank message.
	 */
	public void addBlankMessage()
	{
		mLines.add(getBlankMessage());
	}

	protected void addFileHeader()
	{
		// The flag makes the header be added at most once even if this is called again.
		if (!mHeaderAdded)
		{
			String fileHeader = getFileHeader();
			// A blank header adds no line, so an empty string never becomes an empty first line.
			if (StringUtils.isNotBlank(fileHeader))
			{
				mLines.add(fileHeader);
			}
			mHeaderAdded = true;
		}
	}

	protected void addFileFooter()
	{
		// The flag keeps the footer from being added twice when writeToFile is called more than
		// once.
		if (!mFooterAdded)
		{
			String fileFooter = getFileFooter();
			// As with the header, a blank footer adds nothing.
			if (StringUtils.isNotBlank(fileFooter))
			{
				mLines.add(fileFooter);
			}
			mFooterAdded = true;
		}
	}

	protected void addSleep(int seconds)
	{
		String sleepCommand = sleep(seconds);
		// A blank sleep command adds no empty line.
		if (StringUtils.isNotBlank(sleepCommand))
		{
			mLines.add(sleepCommand);
		}
	}
	
	public void beginScript()
	{
		String beginStr = getBeginScript();
		// Only a non-blank begin command adds a line.
		if (StringUtils.isNotBlank(beginStr))
		{
			mLines.add(beginStr);
		}
	}

	/**
	 * Add the EndScript command(s) or comments.
	 *
	 * @param isEndOfFile true if writing to the end of the file.
	 */
	public void endScript(boolean isEndOfFile)
	{
		String endStr = getEndScript(isEndOfFile);
		// Only a non-blank end command adds a line, so the last script adds nothing in batch
		// files.
		if (StringUtils.isNotBlank(endStr))
		{
			mLines.add(endStr);
		}
	}

	/**
	 * Get the prefix, message header and suffix message commands.
	 *
	 * @param str The message.
	 * @return The full message command.
	 */
	protected String getHeaderMessage(String str)
	{
		// The message is framed by stars, e.g. "*** Build ***".
		return getMessage(str, "*** ", " ***");
	}

	/**
	 * Start the timer. In Windows this sets STARTTIME.
	 */
	public void startTimer()
	{
		// do nothing
	}
	
	/**
	 * Adds the commands that print the elapsed time to the screen.
	 */	
	public void addTimeElapsed()
	{
		// do nothing
	}
	
	/**
	 * Writes the content as a file on the disk.
	 *
	 * @param filename the complete path to the file location.
	 */
	public void writeToFile(String filename)
	{
		writeToFile(filename, null);
	}

	/**
	 * Adds the Windows command for setting the code page to UTF8 (65001).
	 * It is only added when running on Windows.
	 */
	public void addUtf8CodePage()
	{
		// The check is on the machine running the builder, not on where the script will later run.
		if (OsUtils.isWindows())
		{
			add("chcp 65001");
		}
	}

	/**
	 * Writes the content as a file on the disk using the given character set.
	 * If no character set is given, the file is written without one.
	 *
	 * @param filename the complete path to the file location.
	 * @param charsetName the character set name.
	 */
	public void writeToFile(String filename, String charsetName)
	{
		// add footer
		addFileFooter();

		// A null or blank charset name writes with the FileUtils default.
		if (StringUtils.isBlank(charsetName))
		{
			FileUtils.writeToFile(getLines(), filename);
		}
		else
		{
			FileUtils.writeToFileWithEncoding(getLines(),
				filename, charsetName);
		}
	}
}

/*
 * Generates Windows batch script text. Most overrides return one command string for an operation
 * declared in ScriptWriter, with paths wrapped by the inherited quote helper and variables written
 * as %NAME%. rmdirIfExists, rmSubDirs, writeCompleteFile, startTimer and addTimeElapsed instead
 * append several lines straight to the inherited mLines list. The "goto End" from getEndScript
 * jumps to the ":End" label that getFileFooter supplies. The base class appends that label once,
 * when writeToFile runs, and this class writes the file in the CP850 character set.
 */
package org.renvaren.app.builder.common.writer;

import java.io.File;

/**
 * Writes a script in the format of a Windows Batch file (.bat).
 */

public class BatchFileWriter extends ScriptWriter
{
	@Override
	public String getScriptFileName(String base)
	{
		// For example, base "build" gives "build.bat".
		return String.format("%s.bat", base);
	}

	@Override
	protected String getFileHeader()
	{
		return "";
	}

	@Override
	protected String getFileFooter()
	{
		// Label that each mid-file "goto End" from getEndScript jumps to, so a script can skip the
		// rest of the file.
		return ":End";
	}

	@Override
	public String getBeginScript()
	{
		return "";
	}

	@Override
	public String getEndScript(boolean isEndOfFile)
	{
		return isEndOfFile ? "" : "goto End";
	}

	@Override
	public String getCommentPrefix()
	{
		return "::";
	}

	@Override
	public String getMessage(String str, String prefix, String suffix)
	{
		String message = notNull(prefix) + str + notNull(suffix);
		// The leading @ stops cmd from echoing the echo command itself. Prefix and suffix are
		// joined before escaping, so header text such as "*** Build ***" is escaped as a whole.
		return "@echo " + escapeForEcho(message);
	}

	/**
	 * Escape special characters in text for use with "echo". Escaping prevents
	 * special characters from being interpreted when echo is executed.
	 *
	 * @param input the text to escape
	 * @return the escaped text
	 */
	private String escapeForEcho(String input)
	{
		if (input == null)
		{
			return "";
		}
		// The caret is doubled first so the carets added by the later replacements are not doubled
		// again; for example "a&b 50%" becomes "a^&b 50%%".
		return input.replace("^", "^^")
			.replace("&", "^&")
			.replace("|", "^|")
			.replace(">", "^>")
			.replace("<", "^<")
			.replace("(", "^(")
			.replace(")", "^)")
			.replace("%", "%%");
	}

	@Override
	public String getBlankMessage()
	{
		return "@echo.";
	}

	@Override
	public String showCommands()
	{
		return "@echo on";
	}

	@Override
	public String hideCommands()
	{
		return "@echo off";
	}

	@Override
	public String stopOnError()
	{
		return "";
	}

	@Override
	public String beginLocalEnvironment()
	{
		return "setlocal";
	}

	@Override
	public String setEnvironment(String name, String value)
	{
		return String.format("set %s=%s", name, value);
	}

	@Override
	public String prependEnvironment(String name, String value)
	{
		// For example, name PATH and value C:\tools give "set PATH=C:\tools;%PATH%", and the old
		// value is expanded when the line runs.
		return String.format("set %s=%s;%s", name, value,
			variableReference(name));
	}

	@Override
	public String appendEnvironment(String name, String value)
	{
		return String.format("set %s=%s;%s", name, variableReference(name),
			value);
	}

	@Override
	public String printEnvironment(String name)
	{
		return "set " + name;
	}

	@Override
	public String variableReference(String name)
	{
		// In a format string %% yields one percent sign, so "PATH" becomes "%PATH%".
		return String.format("%%%s%%", name);
	}

	@Override
	public String endLocalEnvironment()
	{
		return "endlocal";
	}

	@Override
	public String printAllEnvironment()
	{
		return "set";
	}

	@Override
	public String chdir(String dir)
	{
		// /D also switches the drive when the target is on another drive.
		return String.format("cd /D %s", quote(dir));
	}

	@Override
	public String dir(String dir)
	{
		return String.format("dir %s", quote(dir));
	}

	@Override
	public String copy(String src, String dst)
	{
		return String.format("copy %s %s", quote(src), quote(dst));
	}

	@Override
	public String copydir(String src, String dst)
	{
		// /copy:DAT = copy Data, Attributes and Timestamps
		// /r:0 = 0 retries
		// /dcopy:T = copy timestamps of folders
		return String.format("robocopy %s %s /copy:DAT /e /r:0 /dcopy:T /NFL",
			quote(src), quote(dst));
	}

	@Override
	public String copydirIncludingFolder(String src, String dst)
	{
		String srcFixed = src;
		if (srcFixed.endsWith("\""))
		{
			// Appending \. makes robocopy copy the source folder's contents into a destination
			// subfolder named after the source's last path element. For example, src C:\a\lib and
			// dst C:\out give robocopy "C:\a\lib\." "C:\out"\"lib". If src already ends in a
			// quote, \. goes before that quote so the path stays one quoted string.
			srcFixed = srcFixed.substring(0, srcFixed.length() - 1) + "\\.\"";
		}
		else
		{
			srcFixed += "\\.";
		}

		return String.format("robocopy %s %s\\%s /copy:DAT /e /r:0 /dcopy:T /NFL",
			quote(srcFixed), quote(dst), quote(new File(src).getName()));
	}
	
	@Override
	public String rmIfExists(String file)
	{
		return String.format("if exist %s del %s",  quote(file), quote(file));
	}

	@Override
	public String rm(String file)
	{
		return String.format("del %s", quote(file));
	}

	@Override
	public String rmdir(String dir)
	{
		return String.format("rmdir /S /Q %s", quote(dir));
	}
	
	@Override
	public String rmdirIfExists(String dir)
	{
		// These lines go straight into mLines and an empty string is returned. pushd succeeds only
		// for an existing directory, and popd restores the current directory, so error level 0
		// here means the directory exists.
		mLines.add(String.format("pushd %s 2>NUL && popd", quote(dir)));
		mLines.add(String.format("if not errorlevel 1 rmdir /s/q %s", quote(dir)));
		// Runs a command that succeeds, so the error level from a failed pushd is not left for a
		// later errorlevel check.
		mLines.add("type NUL>NUL");
		return "";
	}

	@Override
	public String rmSubDirs(String dir, String subDir)
	{
		// should remove any dir of the subDir name at any level down - not just the first level
		mLines.add(String.format("pushd %s", quote(dir)));
		// 2>NUL directs stderr to nul so messages will not be written to the console.
		// The > is escaped with ^ because it is inside the for command.
		mLines.add(String.format("@for /f \"delims=\" %%%%f in ('dir /b/s/ad %s 2^>NUL') do @rmdir /s/q \"%%%%f\"",
			quote(subDir)));
		// Returns to the directory that was current before the pushd above.
		mLines.add("popd");
		return "";
	}

	@Override
	public String which(String command)
	{
		return "where " + command;
	}
	
	@Override
	public String mkdir(String dir)
	{
		return String.format("mkdir %s", quote(dir));
	}

	@Override
	public String mv(String src, String dst)
	{
		return String.format("move /Y  %s %s", quote(src), quote(dst));
	}

	@Override
	public String tee(String dst)
	{
		return "";
	}

	@Override
	public String call(String command)
	{
		return "call " + command;
	}

	@Override
	public String callCommandInCurrentDir(String command)
	{
		return call(command);
	}

	@Override
	public String exitIfError()
	{
		// "if errorlevel 1" is true for any error level of 1 or more, and /B leaves only this
		// script, passing the code on.
		return "if errorlevel 1 exit /B %errorlevel%";
	}

	@Override
	public String captureExitCode(String variable)
	{
		// %%errorlevel%% formats to %errorlevel%, which is expanded when the line runs.
		return String.format("set %s=%%errorlevel%%", variable);
	}
	
	@Override
	public String exitIfSavedErrorCode(String variable)
	{
		String ref = variableReference(variable);
		// Both sides are quoted so an empty or unset variable still parses; for example RC gives
		// if not "%RC%"=="0" exit /B %RC%.
		return String.format("if not \"%s\"==\"0\" exit /B %s", ref, ref);
	}

	@Override
	public String conditionFileExists(String file)
	{
		return String.format("exist %s", quote(file));
	}

	@Override
	public String conditionVariableEqualsValue(String variable, String value)
	{
		// Quoting both operands keeps the comparison valid when either value is empty, as in
		// "%MODE%"=="release".
		return String.format("%s==%s", quote(localVariableReference(variable)),
			quote(value));
	}

	@Override
	public String conditionVariableNotEqualsValue(String variable, String value)
	{
		return String.format("NOT %s==%s",
			quote(localVariableReference(variable)), quote(value));
	}

	@Override
	public String ifConditionDo(String condition, String doSub)
	{
		// call :label runs the subroutine started by beginSub and returns at the goto :EOF from
		// endSub.
		return String.format("if %s (call :%s)", condition, doSub);
	}

	@Override
	public String ifConditionDoElse(String condition, String doSub, String elseSub)
	{
		return String.format("if %s (call :%s) else (call :%s)", condition,
			doSub, elseSub);
	}

	@Override
	public String beginSub(String sub)
	{
		return ":" + sub;
	}

	@Override
	public String endSub(String sub)
	{
		return "goto :EOF";
	}

	@Override
	public String exit()
	{
		return "exit";
	}
		
	@Override
	public String exit(String exitCode)
	{
		return String.format("exit /B %s", exitCode);
	}

	@Override
	public String setLocalVariable(String variable, String value)
	{
		return String.format("set %s=%s", variable, value);
	}

	@Override
	public String setLocalVariable(String variable, int value)
	{
		return String.format("set %s=%d", variable, value);
	}

	@Override
	public String localVariableReference(String variable)
	{
		return "%" + variable + "%";
	}

	@Override
	public String setLocalVariableToCountOfFilesInDir(String variable,
		String dir)
	{
		// %%%% formats to the %% a batch file needs for a for variable. Each line of the recursive
		// bare file listing adds one through set /a, which reads the named variable without
		// percent signs. An unset variable therefore starts from 0, and a variable that is already
		// set is added to.
		return String.format("@for /f \"delims=\" %%%%f in ('dir /s/b/a-d %s 2^>NUL') "
			+ "do @set /a %s=%s+1", quote(dir), variable,
			variable);
	}
	
	@Override
	public String writeCompleteFile(String file)
	{
		// These literals are not formatted, so %%a reaches the batch file as written. Tokens 2 to
		// 4 of date /t, split on slash and space, are reordered as c-a-b into mydate. The first
		// two tokens of time /t, split on slash and colon, are joined into mytime.
		mLines.add("For /f \"tokens=2-4 delims=/ \" %%a in ('date /t') do (set mydate=%%c-%%a-%%b)");
		mLines.add("For /f \"tokens=1-2 delims=/:\" %%a in ('time /t') do (set mytime=%%a%%b)");
		mLines.add("echo %mydate%_%mytime% > " + quote(file));
		
		return "";
	}

	@Override
	public String pause()
	{
		return "@pause";
	}

	@Override
	public String sleep(int seconds)
	{
		// ping waits about one second between requests, so seconds + 1 requests take the given seconds
		return "ping 127.0.0.1 -n " + (seconds + 1) + " > nul";
	}
	
	
	@Override
	public void startTimer()
	{
		mLines.add("set STARTTIME=%TIME%");
		mLines.add("for /F \"tokens=1-4 delims=:.,\" %%a in (\"%STARTTIME%\") do (");
		// Minutes, seconds and hundredths are each prefixed with 1 and reduced mod 100, so a field
		// such as 08 is not read as octal. For example, 9:05:07.42 gives start =
		// ((9*60+5)*60+7)*100+42 = 3270742 hundredths of a second.
		mLines.add("   set /A \"start=(((%%a*60)+1%%b %% 100)*60+1%%c %% 100)*100+1%%d %% 100\"");
		mLines.add(")");
		mLines.add("");
	}
	@Override
	public void addTimeElapsed()
	{
		mLines.add("");
		mLines.add("set CURRENTTIME=%TIME%");
		mLines.add("for /F \"tokens=1-4 delims=:.,\" %%a in (\"%CURRENTTIME%\") do (");
		mLines.add("   set /A \"current=(((%%a*60)+1%%b %% 100)*60+1%%c %% 100)*100+1%%d %% 100\"");
		mLines.add(")");
		// Needs start from startTimer. The elapsed hundredths are split into hours, minutes and
		// seconds, each padded to two digits; for example, 372500 gives hh 1, rest 12500, mm 2,
		// rest 500, ss 5, shown as 01:02:05.
		mLines.add("set /A elapsed=current-start");
		mLines.add("set /A hh=elapsed/(60*60*100), rest=elapsed%%(60*60*100), mm=rest/(60*100), rest%%=60*100, ss=rest/100");
		mLines.add("if %hh% lss 10 set hh=0%hh%");
		mLines.add("if %mm% lss 10 set mm=0%mm%");
		mLines.add("if %ss% lss 10 set ss=0%ss%");
		mLines.add("set DURATION=%hh%:%mm%:%ss%");
		mLines.add("");
		mLines.add("echo Time Elapsed: %DURATION%");
		mLines.add("");
	}
	
	@Override
	public void writeToFile(String filename)
	{
		// Uses the CP850 character set rather than the null charset the base class passes.
		writeToFile(filename, "CP850");
	}
}

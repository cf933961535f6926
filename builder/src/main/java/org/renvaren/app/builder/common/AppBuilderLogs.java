/*
 * Sets up numbered output and error log files in one directory, rotates older logs, redirects
 * System.out and System.err into the newest pair, and reads those files back as strings. The
 * constructor does all the setup: it creates the folder, rotates when an error log from an earlier
 * run exists, then opens fresh files.
 */
package org.renvaren.app.builder.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.utils.FileUtils;

public class AppBuilderLogs {

	private final String mOutputDir;
	private final int mKeepLogs;
	private final String mOutputLog;
	private final String mErrorLog;

	public AppBuilderLogs(String outputDir, String programAbbrev, int keepLogs) {
		mOutputDir = outputDir;
		mKeepLogs = keepLogs;
		FileUtils.makeDirectories(mOutputDir);
		mOutputLog = FileUtils.fileSep(mOutputDir, programAbbrev + "-out-1.log");
		mErrorLog = FileUtils.fileSep(mOutputDir, programAbbrev + "-err-1.log");
		// Rotation has to happen before the streams open, because opening a FileOutputStream
		// truncates the -1 files.
		if (FileUtils.fileExists(mErrorLog))
			rotateLogs();
		try {
			// With keepLogs of zero or less the standard streams are left alone.
			if (keepLogs > 0) {
				System.setOut(new PrintStream(new FileOutputStream(mOutputLog), false, StandardCharsets.UTF_8)); // no autoflush
				System.setErr(new PrintStream(new FileOutputStream(mErrorLog), false, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void rotateLogs() {
		// A log file with no -N.log suffix gets index 0.
		Pattern pattern = Pattern.compile("-([0-9]+)\\.log");
		TreeMap<Integer, String> errLogs = new TreeMap<>();
		TreeMap<Integer, String> outLogs = new TreeMap<>();
		List<String> filenames = FileUtils.getFilenameList(mOutputDir);
		for (String filename: filenames) {
			if (filename.endsWith(".log")) {
				int index = 0;
				Matcher m = pattern.matcher(filename);
				if (m.find()) {
					index = Integer.parseInt(m.group(1));
				}
				if (filename.contains("-err"))
					errLogs.put(index, filename);
				else
					outLogs.put(index, filename);
			}
		}
		moveLogs(errLogs);
		moveLogs(outLogs);
	}

	private void moveLogs(TreeMap<Integer, String> logs) {
		// Keys are walked from the highest index down, so each rename targets a name that is
		// already free. With keepLogs 3: -3 is deleted, -2 becomes -3, -1 becomes -2, and an
		// unnumbered file gets -1.
		for (Integer key: logs.descendingKeySet()) {
			int newKey = key + 1;
			String curFilename = logs.get(key);
			String newFilename;

			if (key != 0)
				newFilename = curFilename.replace(key + ".log", newKey + ".log");
			else
				newFilename = curFilename.replace(".log", "-" + newKey + ".log");

			File curFile = new File(FileUtils.fileSep(mOutputDir, curFilename));
			if (newKey > mKeepLogs) {
				curFile.delete();
			} else {
				File newFile = new File(FileUtils.fileSep(mOutputDir, newFilename));
				curFile.lastModified();
				curFile.renameTo(newFile);
			}
		}
	}

	/**
	 * Returns an empty string when the file cannot be read.
	 */
	public String getOutput() {
		StringBuilder sb = FileUtils.readFileToStringBuilder(mOutputLog);
		if (sb != null)
			return sb.toString();
		return "";
	}

	public String getError() {
		StringBuilder sb = FileUtils.readFileToStringBuilder(mErrorLog);
		if (sb != null)
			return sb.toString();
		return "";
	}
}

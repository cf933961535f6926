/*
 * Holds the outcome of converting one input file: the input and output files, the success flag and
 * a message. The replacement message is set afterwards, and only when a successful conversion
 * triggers replacement; otherwise it stays null. An error in the worker itself produces a result
 * with null files.
 */
package org.renvaren.app.builder.common.audio.convert;

import java.io.File;

public class ConvertAudioResult {
	private final File mInputFile;
	private final File mOutputFile;
	private final boolean mSuccess;
	private final String mMessage;
	private String mReplacementMessage;

	public ConvertAudioResult(File inputFile, File outputFile, boolean success, String message) {
		mInputFile = inputFile;
		mOutputFile = outputFile;
		mSuccess = success;
		mMessage = message;
	}

	public File getInputFile() {
		return mInputFile;
	}

	public File getOutputFile() {
		return mOutputFile;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getReplacementMessage() {
		return mReplacementMessage;
	}

	public void setReplacementMessage(String message) {
		mReplacementMessage = message;
	}
}

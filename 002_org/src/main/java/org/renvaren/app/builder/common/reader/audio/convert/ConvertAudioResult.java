/*
 * Holds the outcome of converting one input file: its input and output files, the success flag, a
 * failure message and a separately set replacement message. Both files are null when the record
 * stands for an error in the worker itself. Only the replacement message can change after the
 * record is built.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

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

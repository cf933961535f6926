/*
 * Gson model of one aligned segment, with start and end times, a filename, texts and a score.
 * getLineForTimingFile turns it into a tab-separated line of start, end and label. Both times are
 * formatted by StringUtils.formatDouble with 3, and the label is derived from the filename.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AeroAlignmentResultItem {

    @SerializedName("filename")
    private String mFilename;

    @SerializedName("text")
    private String mText;

    @SerializedName("source_file")
    private String mSourceFile;

    /**
     * Numeric keys missing from the JSON default to 0, not null.
     */
    @SerializedName("start")
    private double mStart;

    @SerializedName("end")
    private double mEnd;

    @SerializedName("asr_transcription")
    private String mAsrTranscription;

    @SerializedName("match_score")
    private int mMatchScore;

    public String getFilename() {
        return mFilename;
    }
    public String getText() {
        return mText;
    }
    public String getSourceFile() {
        return mSourceFile;
    }
    public double getStart() {
        return mStart;
    }
    public double getEnd() {
        return mEnd;
    }
    public String getAsrTranscription() {
        return mAsrTranscription;
    }
    public int getMatchScore() {
        return mMatchScore;
    }
    public String getLabel() {
        return StringUtils.filenameWithoutPathAndExt(mFilename);
    }
    public String getLineForTimingFile() {
        return StringUtils.formatDouble(getStart(), 3) + "\t" +
                StringUtils.formatDouble(getEnd(), 3) + "\t" +
                getLabel();
    }
}

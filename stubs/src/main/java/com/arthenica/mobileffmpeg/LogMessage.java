// Stand-in for com.arthenica.mobileffmpeg.LogMessage (mobile-ffmpeg; not served by Maven Central):
// one line of FFmpeg's output.
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final long executionId;
    private final int level;
    private final String text;

    public LogMessage(long executionId, int level, String text) {
        this.executionId = executionId;
        this.level = level;
        this.text = text;
    }

    /**
     * Only the text is readable here, unlike the library's class.
     */
    public String getText() {
        return text;
    }
}

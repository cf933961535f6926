/*
 * Splits one line of logcat threadtime output into timestamp, process and thread IDs, priority
 * letter, tag and message. A line that does not fit keeps its raw text, has every field empty and
 * reports isParsed false; parse is the only way to create one.
 */
package org.renvaren.app.builder.common.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatLine {
    /**
     * Matches a month-day date with an optional four-digit year, a time with milliseconds, then
     * PID, TID, one priority letter and the tag up to the first colon. For example, "<date>
     * 03:04:05.678  1234  5678 I ActivityManager: Start proc" gives PID 1234, TID 5678, priority
     * I, tag ActivityManager and message "Start proc".
     */
    private static final Pattern THREADTIME_PATTERN = Pattern.compile(
        "^((?:\\d{4}-)?\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\s+" +
        "(\\d+)\\s+(\\d+)\\s+([VDIWEAF])\\s+([^:]+?):\\s?(.*)$");

    private final String mRawLine;
    private final String mTimestamp;
    private final String mProcessId;
    private final String mThreadId;
    private final String mPriority;
    private final String mTag;
    private final String mMessage;
    private final boolean mParsed;

    private LogcatLine(String rawLine, Matcher matcher) {
        mRawLine = rawLine != null ? rawLine : "";
        mParsed = matcher != null;
        mTimestamp = mParsed ? matcher.group(1) : "";
        mProcessId = mParsed ? matcher.group(2) : "";
        mThreadId = mParsed ? matcher.group(3) : "";
        mPriority = mParsed ? matcher.group(4) : "";
        // The tag group can end in spaces before the colon, and trimming removes them.
        mTag = mParsed ? matcher.group(5).trim() : "";
        mMessage = mParsed ? matcher.group(6) : "";
    }

    public static LogcatLine parse(String line) {
        // Null becomes "", which fails the pattern and yields an unparsed line with empty raw
        // text.
        String source = line != null ? line : "";
        Matcher matcher = THREADTIME_PATTERN.matcher(source);
        return new LogcatLine(source, matcher.matches() ? matcher : null);
    }

    public boolean isParsed() {
        return mParsed;
    }

    public String getRawLine() {
        return mRawLine;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getProcessId() {
        return mProcessId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public String getPriority() {
        return mPriority;
    }

    public String getTag() {
        return mTag;
    }

    public String getMessage() {
        return mMessage;
    }
}

/*
 * Keeps the most recent log lines up to a fixed count, evicting the oldest first, and answers
 * case-insensitive substring queries over them. A line is returned only if it passes both the
 * given filter and an optional required filter. The static matches methods apply the same test to
 * a single line.
 */
package org.renvaren.app.builder.common.android;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class LogcatBuffer {
    private final int mMaximumLines;
    private final Deque<String> mLines;

    public LogcatBuffer(int maximumLines) {
        mMaximumLines = maximumLines;
        mLines = new ArrayDeque<>();
    }

    public String addLine(String line) {
        String removedLine = null;
        // Eviction happens before the add, so the size stays at the maximum once reached. For
        // example, with a maximum of 3 holding a, b and c, adding d drops and returns a.
        if (mLines.size() >= mMaximumLines) {
            removedLine = mLines.removeFirst();
        }
        // A null line is stored as an empty string, so matching and joining never see null.
        mLines.addLast(line != null ? line : "");
        // Returns the evicted line, or null if there was still room.
        return removedLine;
    }

    public void clear() {
        mLines.clear();
    }

    public String getFilteredText(String filter) {
        StringBuilder text = new StringBuilder();
        for (String line : getFilteredLines(filter)) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    public List<String> getFilteredLines(String filter) {
        return getFilteredLines(filter, "");
    }

    public List<String> getFilteredLines(String filter, String requiredFilter) {
        List<String> filteredLines = new ArrayList<>();
        for (String line : mLines) {
            if (matches(line, filter, requiredFilter)) {
                filteredLines.add(line);
            }
        }
        return filteredLines;
    }

    public static boolean matches(String line, String filter) {
        return matches(line, filter, "");
    }

    public static boolean matches(String line, String filter, String requiredFilter) {
        return matchesFilter(line, filter) && matchesFilter(line, requiredFilter);
    }

    private static boolean matchesFilter(String line, String filter) {
        String query = filter != null ? filter.trim() : "";
        // A null or blank filter matches every line. Otherwise both sides are lower-cased in
        // Locale.ROOT, so filter " ERROR " matches a line containing "error".
        return query.isEmpty() || (line != null && line.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)));
    }
}

package org.renvaren.app.builder.common.writer;

/**
 * Passed to an AppWriter via setCallback; the writer polls isCancelled to stop.
 */
public interface AppWriterCallback {
    public boolean isCancelled();
    public void updateProgress(String message);
    /**
     * The dialog's progress bar runs from 0 to 100.
     */
    public void updateProgress(String message, int percentCurrent);
    public void updateProgress(int percentCurrent);

    /**
     * This is an optional call back with a default empty implementation.
     */
    default public void beginBuildTarget(int targetIndex) {
        // intentionally left blank
    }
}

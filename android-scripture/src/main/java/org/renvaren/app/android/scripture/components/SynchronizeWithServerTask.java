package org.renvaren.app.android.scripture.components;

import org.renvaren.app.android.scripture.AnnotationsManager;

/**
 * Runs one annotation synchronization with the server, passing the callback through.
 */
public class SynchronizeWithServerTask implements Runnable {

    private final AnnotationsManager mAnnotationsManager;
    private final AnnotationsManager.SynchronizeWithServerCallback mCallback;

    public SynchronizeWithServerTask(AnnotationsManager annotationsManager, AnnotationsManager.SynchronizeWithServerCallback callback) {
        mAnnotationsManager = annotationsManager;
        mCallback = callback;
    }

    @Override
    public void run() {
        mAnnotationsManager.synchronizeAnnotationsWithServerDatabase(mCallback);
    }
}

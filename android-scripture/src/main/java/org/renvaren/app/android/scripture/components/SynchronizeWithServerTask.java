/*
 * Binds an annotation manager and a callback at construction into a Runnable, so the server
 * synchronization happens on whichever thread later calls run.
 */
package org.renvaren.app.android.scripture.components;

import org.renvaren.app.android.scripture.AnnotationDataManager;

/**
 * Runs one annotation synchronization with the server, passing the callback through.
 */
public class SynchronizeWithServerTask implements Runnable {

    private final AnnotationDataManager mAnnotationsManager;
    private final AnnotationDataManager.SynchronizeWithServerCallback mCallback;

    /**
     * Neither argument is checked here, so a null manager fails only when run is called.
     */
    public SynchronizeWithServerTask(AnnotationDataManager annotationsManager, AnnotationDataManager.SynchronizeWithServerCallback callback) {
        mAnnotationsManager = annotationsManager;
        mCallback = callback;
    }

    @Override
    public void run() {
        // The call runs on the calling thread, and each further call to run starts another
        // synchronization with the same callback.
        mAnnotationsManager.synchronizeAnnotationsWithServerDatabase(mCallback);
    }
}

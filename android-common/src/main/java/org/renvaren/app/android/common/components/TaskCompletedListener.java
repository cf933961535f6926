/*
 * Callback with one no-argument method signalling that a task has finished.
 */
package org.renvaren.app.android.common.components;

public interface TaskCompletedListener  {
        void onTaskCompleted();
}

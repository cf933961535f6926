/*
 * When the download task completes, this listener passes its stored file to the search listener's
 * onFileFound, so the fragment extracts the audio and runs the pending action.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.FileToFind;

 class BookFragmentTaskCompletedListener implements TaskCompletedListener {
	final FileToFind fileToFind;
	final BookFragmentSearchListener outer;
	
	BookFragmentTaskCompletedListener(final BookFragmentSearchListener outer, final FileToFind fileToFind) {
		this.outer = outer;
		this.fileToFind = fileToFind;
	}
	
	@Override
	public void onTaskCompleted() {
		outer.onFileFound(fileToFind);
	}
}

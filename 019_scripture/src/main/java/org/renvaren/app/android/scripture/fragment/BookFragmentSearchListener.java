/*
 * Routes the outcome of an audio file search back to the book fragment that started it, keeping
 * the reference and action to perform. A found file is extracted before the action runs. A missing
 * file closes the progress dialog and shows its filename. A file that needs downloading or
 * streaming starts a download, and its completion later re-enters onFileFound.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.scripture.library.Reference;

 class BookFragmentSearchListener implements SearchForFileListener {
	final Reference reference;
	final int action;
	final BookFragment bookFragment;
	
	BookFragmentSearchListener(final BookFragment bookFragment, final Reference reference, final int action) {
		this.bookFragment = bookFragment;
		this.reference = reference;
		this.action = action;
	}
	
	@Override
	public void onFileFound(FileToFind f) {
		String srcFilename;
		srcFilename = f.getAudioFileInfo().getExternalFilePath();
		bookFragment.extractAudioFileBeforeAction(reference, srcFilename, action);
	}	
	
	
	public void onFileNotFound(FileToFind f) {
		bookFragment.removeProgressDialog();
		bookFragment.showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
	}
	
	public void onFileNeedsToBeDownloaded(FileToFind f) {
		bookFragment.removeProgressDialog();
		TaskCompletedListener taskCompletedListener = new BookFragmentTaskCompletedListener(this, f);
		// The listener is attached before the download begins, so completion calls onFileFound
		// with this same file, reference and action.
		f.setTaskCompletedListener(taskCompletedListener);
		bookFragment.downloadAudioFileIfConnected((ReaderFileToFind)f);
	}
	
	public void onFileNeedsToBeStreamed(FileToFind f) {
		// Streaming is not handled separately; it goes through the same download path.
		onFileNeedsToBeDownloaded(f);
	}
}

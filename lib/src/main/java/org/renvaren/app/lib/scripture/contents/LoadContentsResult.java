package org.renvaren.app.lib.scripture.contents;

/**
 * The outcome of loading the contents file: whether it succeeded and, if not, why.
 */
public class LoadContentsResult {
	private final boolean mSuccess;
	private final String mErrorMessage;

	/**
	 * The message is stored as given and may be null, even when success is false.
	 */
	public LoadContentsResult(boolean success, String errorMessage) {
		mSuccess = success;
		mErrorMessage = errorMessage;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}

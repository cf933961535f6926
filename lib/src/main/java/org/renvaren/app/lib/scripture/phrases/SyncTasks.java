package org.renvaren.app.lib.scripture.phrases;

import java.util.ArrayList;

/**
 * The sync tasks of one synchronisation run, with the phrase settings they were made with.
 */
public class SyncTasks extends ArrayList<SyncTask> {
	/**
	 * Null until setPhrasesInfo is called. Clearing or changing the list leaves it as it is.
	 */
	private PhrasesInfo mPhrasesInfo;

	public PhrasesInfo getPhrasesInfo() {
		return mPhrasesInfo;
	}

	public void setPhrasesInfo(PhrasesInfo info) {
		mPhrasesInfo = info;
	}
}

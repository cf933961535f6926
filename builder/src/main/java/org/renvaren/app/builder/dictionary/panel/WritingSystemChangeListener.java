package org.renvaren.app.builder.dictionary.panel;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Callback contract between the writing systems panel and its owner; add, remove and reorder pass
 * the lexicon so the owner can act on the changed list.
 */
public interface WritingSystemChangeListener {
	
	/**
	 * Fired when the user selects a writing system from the list.
	 * @param writingSystem
	 */
	void onWritingSystemSelected(WritingSystem writingSystem);

	/**
	 * Fired when a writing system's name has been modified.
	 * @param writingSystem
	 */
	void onWritingSystemNameEdited(WritingSystem writingSystem);
	
	/**
	 * Fired when a writing system is reordered within the list.
	 * @param writingSystem
	 * @param lexicon
	 */
	void onWritingSystemReordered(WritingSystem writingSystem, Lexicon lexicon);
	
	/**
	 * Fired when a new writing system is added to the list.
	 * @param writingSystem
	 * @param lexicon
	 */
	void onWritingSystemAdded(WritingSystem writingSystem, Lexicon lexicon);
	
	/**
	 * Fired when a writing system is removed from the list.
	 * @param writingSystem
	 * @param lexicon
	 */
	void onWritingSystemRemoved(WritingSystem writingSystem, Lexicon lexicon);
	
	/**
	 * Fired when the user chooses to go to the reversal indexes.
	 */
	void onGoToReversalIndexes(Lexicon lexicon);
}

/*
 * Declares the callbacks an entry editor makes on its host to change an entry. Each edit names the
 * entry by its id string, and the nested item by its position within that entry (sense, example,
 * variant, picture, relation, component or trait). The host therefore has to resolve both against
 * its own copy of the entry.
 */
package org.renvaren.app.builder.dictionary.editor;

import java.io.File;
import java.util.List;

public interface EntryEditHost extends LiftTextHost {
	List<String> getPartsOfSpeech();
	void setPartOfSpeech(String entryId, int senseIndex, String partOfSpeech);
	void addSense(String entryId);
	void removeSense(String entryId, int senseIndex);
	/**
	 * The direction argument sets which way the sense moves among its siblings.
	 */
	void moveSense(String entryId, int senseIndex, int direction);
	void addExample(String entryId, int senseIndex);
	void removeExample(String entryId, int senseIndex, int exampleIndex);
	void moveExample(String entryId, int senseIndex, int exampleIndex, int direction);
	void addVariant(String entryId);
	void removeVariant(String entryId, int variantIndex);
	void addEntryField(String entryId);
	void choosePronunciationAudio(String entryId);
	void removePronunciationAudio(String entryId);
	void playAudio(String audioFilename);
	void addPicture(String entryId, int senseIndex);
	void removePicture(String entryId, int senseIndex, int pictureIndex);
	void addRelation(String entryId, int senseIndex);
	void editRelation(String entryId, int senseIndex, int relationIndex);
	void removeRelation(String entryId, int senseIndex, int relationIndex);
	/**
	 * Carries no id, so it only signals that text changed and does not itself edit anything.
	 */
	void onTextTyped();
	void addComponent(String entryId, boolean leftColumn);
	void removeComponent(String entryId, int componentIndex);
	void viewPicture(File pictureFile);
	/**
	 * A note is picked by its type string within the sense, not by position.
	 */
	void removeNote(String entryId, int senseIndex, String type);
	void addTrait(String entryId, int senseIndex);
	void setTraitValue(String entryId, int senseIndex, int traitIndex, String value);
	void removeTrait(String entryId, int senseIndex, int traitIndex);
	void goToEntry(String entryId);
}

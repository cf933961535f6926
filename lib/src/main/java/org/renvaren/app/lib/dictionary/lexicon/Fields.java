package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;

/**
 * The fields class is a collection class for holding all the fields (notes, exemplars, etc.).
 *
 */
public class Fields extends ArrayList<Field>
{
    /**
     * Gets a value indicating whether this instance has an example field.
     *
     * @return Sets true if there is at least one example value.
     */
	public boolean hasExamples()
	{
		// True as soon as any field is an Example. An empty list gives false.
		boolean result = false;
		for (Field field : this) {
			if (field instanceof Example) {
				result = true;
				break;
			}
		}
		return result;
	}
	
    /**
     * Gets a reference to the first pronunciation object found.
     *
     * @return The pronunciation.
     */
	public Pronunciation getFirstPronunciation()
	{
		// Returns the first Pronunciation in list order, or null when there is none.
		Pronunciation p = null;
		for (Field field : this) {
			if (field instanceof Pronunciation) {
				p = (Pronunciation) field;
				break;
			}
		}
		return p;
	}
    /**
     * Gets a value indicating whether this Fields instance has a pronunciation.
     *
     * @return
     * Sets true if one of the fields is a pronunciation.
     */
	public boolean hasPronunciation()
	{
		boolean result = false;
		for (Field field : this) {
			if (field instanceof Pronunciation) {
				result = true;
				break;
			}
		}
		return result;
	}
	
    /**
     * Adds a field, placing it before sub-entry relation fields.
     * @param fieldToAdd The field to add.
     */
	public void addBeforeSubEntries(Field fieldToAdd) {
		// The new field goes just before the first SubEntryRelation, so sub-entry relations stay
		// after all other fields. For example, [Note, Pron, SubEntry, SubEntry] inserts at index
		// 2. With no relation present, the field is appended at the end.
		int firstSubEntryIndex = -1;
		int index = 0;
		for (Field field : this) {
			if (field instanceof SubEntryRelation) {
				firstSubEntryIndex = index;
				break;
			}
			index++;
		}
		if (firstSubEntryIndex >= 0) {
			this.add(firstSubEntryIndex, fieldToAdd);
		} else {
			this.add(fieldToAdd);
		}
	}
}

package org.renvaren.app.builder.common.components;

/**
 * Interface to reorder an item, generally used with a table model.
 */
public interface Reorderable
{
	/**
	 * Reorders an item.
	 *
	 * @param indexFrom starting index
	 * @param indexTo target index
	 */
	void reorder(int indexFrom, int indexTo);
}

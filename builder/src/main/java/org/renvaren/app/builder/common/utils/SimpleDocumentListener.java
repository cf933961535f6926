package org.renvaren.app.builder.common.utils;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener with one method for every kind of change: insert, remove or attribute
 * change all call update.
 */
@FunctionalInterface
public interface SimpleDocumentListener extends DocumentListener {
	/**
	 * Called alike for insert, remove and attribute change; the event's type tells them apart.
	 */
	void update(DocumentEvent e);

	@Override
	default void insertUpdate(DocumentEvent e) {
		update(e);
	}

	@Override
	default void removeUpdate(DocumentEvent e) {
		update(e);
	}

	@Override
	default void changedUpdate(DocumentEvent e) {
		update(e);
	}
}

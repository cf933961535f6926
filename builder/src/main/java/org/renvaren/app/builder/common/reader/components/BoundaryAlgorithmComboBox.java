package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.phrases.SyncTaskAdjustBoundaryAlgorithm;

/**
 * This class represents the combo box for selecting a boundary-adjustment
 * algorithm.
 *
 */
public class BoundaryAlgorithmComboBox extends JComboBox<String> {
	/**
	 * Creates a new instance of <code>BoundaryAlgorithmComboBox</code>.
	 */
	public BoundaryAlgorithmComboBox() {
		// The item order must match the indexes used in both switch statements below.
		addItem(getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Algorithm_None")); // none
		addItem(getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Algorithm_Percent_50")); // 50%
		addItem(getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Algorithm_Percent")); // percent
		addItem(getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Algorithm_After_Current")); // after current
		addItem(getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Algorithm_Before_Next")); // before next
		addItem(getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Algorithm_Rate"));  // rate
	}

	/**
	 * Set the selected Boundary-adjustment algorithm to match the passed in type
	 *
	 * @param type	This is the BoundaryAlgorithm type to match with the combo box selected
	 *              item.
	 */
	public void setSelectedBoundaryAlgorithm(SyncTaskAdjustBoundaryAlgorithm type) {
		// A null type throws here, because switching on a null enum throws.
		switch (type) {
			case PERCENT_50:
				setSelectedIndex(1);
				break;
			case PERCENT:
				setSelectedIndex(2);
				break;
			case AFTER_CURRENT:
				setSelectedIndex(3);
				break;
			case BEFORE_NEXT:
				setSelectedIndex(4);
				break;
			case RATE:
				setSelectedIndex(5);
				break;
			case NONE:
			default:
				// Any value not listed above, including NONE, selects the first item.
				setSelectedIndex(0);
				break;
		} // end switch()
	}

	/**
	 * Return the Boundary-adjustment algorithm of the selected item
	 *
	 * @return	Return the boundary algorithm selected by the user
	 */
	public SyncTaskAdjustBoundaryAlgorithm getSelectedBoundaryAlgorithm() {
		SyncTaskAdjustBoundaryAlgorithm result = SyncTaskAdjustBoundaryAlgorithm.NONE;
		int selIndex = getSelectedIndex();
		// With nothing selected (-1), or any unknown index, the result is NONE.
		switch (selIndex) {
			case 1:
				result = SyncTaskAdjustBoundaryAlgorithm.PERCENT_50;
				break;
			case 2:
				result = SyncTaskAdjustBoundaryAlgorithm.PERCENT;
				break;
			case 3:
				result = SyncTaskAdjustBoundaryAlgorithm.AFTER_CURRENT;
				break;
			case 4:
				result = SyncTaskAdjustBoundaryAlgorithm.BEFORE_NEXT;
				break;
			case 5:
				result = SyncTaskAdjustBoundaryAlgorithm.RATE;
				break;
			case 0:
			default:
				result = SyncTaskAdjustBoundaryAlgorithm.NONE;
				break;
		}
		return result;
	}

	/**
	 * Get a localized string for the given ID
	 *
	 * @param id	The identifier used for the string
	 * @return		The string for the language in which the application is running
	 */
	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}

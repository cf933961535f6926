/*
 * Wizard page where the user picks which gloss-language indexes of the lexicon are displayed, with
 * one pre-ticked checkbox for each gloss writing system whose index has items. The checkboxes are
 * built in the constructor and rebuilt in initialise once an app definition exists, and each
 * rebuild first removes the previous boxes from the form. Every checkbox click, and the Next
 * button, calls save. save maps each box back to its writing system through the code stored as the
 * component name and copies the tick state into that index's displayed flag.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class NewAppIndexesPanel extends BaseWizardPage {

	private final JPanel mPanel;
	/**
	 * Stays null until the first build and is then reused, so a rebuild can take the old boxes off
	 * mPanel before adding new ones.
	 */
	private List<JCheckBox> mCheckBoxes = null;

	public NewAppIndexesPanel(Settings settings, Lexicon lexicon) {
		super(settings);

		setAppDefinition(lexicon);

		// setup the panel
		setLayout(new javax.swing.BoxLayout(this, BoxLayout.Y_AXIS));

		mPanel = new JPanel();
		// Row 2 holds the info label and rows 4 to 15 are the twelve fixed-height rows used for
		// the checkboxes.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu",
				"20dlu, pref, 8dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu, 12dlu");
		mPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Indexes_Wizard_Page_Info"));
		// Column 2, row 2, spanning two columns and one row.
		mPanel.add(lbl, "2, 2, 2, 1");

		buildIndexCheckboxes();

		add(mPanel, BorderLayout.NORTH);
	}

	private void buildIndexCheckboxes() {
		// Without removing the old boxes, calling initialise after construction would leave
		// duplicate checkboxes stacked in the form.
		if (mCheckBoxes != null) {
			for (JCheckBox chkBox : mCheckBoxes)
				mPanel.remove(chkBox);
			mCheckBoxes.clear();
		} else
			mCheckBoxes = new ArrayList<JCheckBox>();
		
		ActionListener actionListener = e -> save();
		// Row 4 is the first checkbox row, so two qualifying indexes land in rows 4 and 5.
		int row = 4;
		for (WritingSystem ws : getLexicon().getWritingSystems()) {
			Index index = getLexicon().getIndexes().getIndex(ws);
			boolean hasIndexItems = (index != null && !index.isEmpty());
			// Only gloss writing systems with a non-empty index get a box. Any other writing
			// system that has an index is forced to not displayed, and one with no index is left
			// untouched.
			if (hasIndexItems && ws.isGloss()) {
				String name = ws.getFirstNameAndCode();
				JCheckBox chkBox = new JCheckBox(name);
				chkBox.setSelected(true);
				// The code is stored as the component name so save can find the writing system
				// again from the checkbox alone.
				chkBox.setName(ws.getCode());
				chkBox.addActionListener(actionListener);
				// The checkbox sits in column 3 of the current row and spans columns 3 and 4.
				mPanel.add(chkBox, "3, " + row + ", 2, 1");
				mCheckBoxes.add(chkBox);
				row++;
				
			} else if (index != null)
				index.setDisplayed(false);
		}
	}

	@Override
	public void initialise() {
		if (getAppDefinition() != null) {
			buildIndexCheckboxes();
		}
	}

	@Override
	public void save() {
		// Boxes whose writing system or index can no longer be found are skipped rather than
		// failing.
		if (mCheckBoxes != null) {
			for (JCheckBox chkBox : mCheckBoxes) {
				String code = chkBox.getName();
				WritingSystem ws = getLexicon().getWritingSystem(code);
				if (ws != null) {
					Index index = getLexicon().getIndexes().getIndex(ws);
					if (index != null)
						index.setDisplayed(chkBox.isSelected());
				}
			}
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Indexes");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("Indexes_Wizard_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		// page only shown for LIFT dictionaries with at least one non-empty index
		return (getLexicon().getSourceType() == SourceType.LIFT && getLexicon().getIndexes().hasNonEmptyIndex());
	}

	/**
	 * Persists the tick states and never blocks moving to the next page.
	 */
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	private Lexicon getLexicon() {
		return (Lexicon) getAppDefinition();
	}
}

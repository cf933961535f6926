/*
 * Wizard page that lets the user pick the export format, DOCX, CSV or tab, for the PhrasesInfo
 * passed to the constructor. Three radio buttons share one group, so only one stays selected.
 * initialise shows the info's current export type, and save writes the selected button's type
 * back. Both each radio click and the Next button call save, so the info already holds the choice
 * when the wizard advances.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.phrases.PhrasesExportType;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class PhraseListsTypePage extends BaseWizardPage {
	private final PhrasesInfo mInfo;

	private final JRadioButton radDocx;
	private final JRadioButton radTab;
	private final JRadioButton radCsv;

	public PhraseListsTypePage(Settings settings, PhrasesInfo info) {
		super(settings);

		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 12dlu, 50dlu:grow, 12dlu", //$NON-NLS-1$
				"18dlu, pref, 10dlu, 15dlu, 8dlu, 15dlu, 8dlu, 15dlu, 8dlu"); //$NON-NLS-1$

		setLayout(layout);

		// Only saves, because this page has no other controls whose state depends on the
		// selection.
		ActionListener radListener = e -> {
			save();
		};

		JLabel lbl1 = buildLabel(getString("Audio_Phrase_Lists_Wizard_Type_Info"));

		// The label spans columns 2 and 3 in row 2, and each button sits in column 3 on rows 4, 6
		// and 8, with 8dlu spacer rows between them.
		add(lbl1, "2, 2, 2, 1"); //$NON-NLS-1$

		ButtonGroup typeGroup = new ButtonGroup();

		radDocx = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Type_Docx"), true); //$NON-NLS-1$
		radDocx.addActionListener(radListener);
		typeGroup.add(radDocx);

		add(radDocx, "3, 4, 1, 1"); //$NON-NLS-1$

		radCsv = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Type_Csv"), true); //$NON-NLS-1$
		radCsv.addActionListener(radListener);
		typeGroup.add(radCsv);

		add(radCsv, "3, 6, 1, 1"); //$NON-NLS-1$

		radTab = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Type_Phrases"), false); //$NON-NLS-1$
		radTab.addActionListener(radListener);
		typeGroup.add(radTab);

		add(radTab, "3, 8, 1, 1"); //$NON-NLS-1$
	}

	@Override
	public void initialise() {

		// An export type outside these three leaves the current selection unchanged.
		switch (mInfo.getExportType()) {
		case TAB:
			radTab.setSelected(true);
			break;
		case CSV:
			radCsv.setSelected(true);
			break;
		case DOCX:
			radDocx.setSelected(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void save() {
		// Checked in display order; when no button is selected, the info keeps its previous export
		// type.
		if (radDocx.isSelected()) {
			mInfo.setExportType(PhrasesExportType.DOCX);
		} else if (radCsv.isSelected()) {
			mInfo.setExportType(PhrasesExportType.CSV);
		} else if (radTab.isSelected()) {
			mInfo.setExportType(PhrasesExportType.TAB);
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Audio_Phrase_Lists_Wizard_Type_Title"); //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return getString("Audio_Phrase_Lists_Wizard_Type_Subtitle"); //$NON-NLS-1$
	}

	@Override
	public boolean canBack() {
		return false;
	}

	@Override
	protected boolean onNextButtonClick() {
		save();

		return true;
	}
}

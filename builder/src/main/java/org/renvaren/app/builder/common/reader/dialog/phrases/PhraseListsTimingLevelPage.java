/*
 * Wizard page that lets the user choose phrase-level or verse-level timing for the PhrasesInfo
 * passed to the constructor. The constructor lays out an info label and two radio buttons in one
 * group. initialise copies the info's current timing level into the buttons, and save copies the
 * selection back into the info. Each radio click and the Next button both call save, so the info
 * holds the choice before the wizard moves on.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class PhraseListsTimingLevelPage extends BaseWizardPage {
	private final PhrasesInfo mInfo;

	private final JRadioButton radPhrase;
	private final JRadioButton radVerse;

	public PhraseListsTimingLevelPage(Settings settings, PhrasesInfo info) {
		super(settings);

		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 12dlu, 20dlu, 90dlu, 50dlu:grow, 20dlu, 20dlu", //$NON-NLS-1$
				"18dlu, pref, 10dlu, 15dlu, 6dlu, 15dlu"); //$NON-NLS-1$

		setLayout(layout);

		// Saving on every click keeps the info in step with the selection without waiting for
		// Next.
		ActionListener radListener = e -> {
			save();
			updateControls();
		};

		JLabel lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Timing_Level_Info"));

		// JGoodies constraints read column, row, column span, row span, so the label sits in row 2
		// and spans columns 2 to 5, and the buttons below start one column further in.
		add(lbl, "2, 2, 4, 1"); //$NON-NLS-1$

		ButtonGroup typeGroup = new ButtonGroup();

		radPhrase = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Timing_Level_Phrase"), true); //$NON-NLS-1$
		radPhrase.addActionListener(radListener);
		typeGroup.add(radPhrase);

		add(radPhrase, "3, 4, 3, 1"); //$NON-NLS-1$

		radVerse = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Timing_Level_Verse"), true); //$NON-NLS-1$
		radVerse.addActionListener(radListener);
		typeGroup.add(radVerse);

		add(radVerse, "3, 6, 3, 1"); //$NON-NLS-1$
	}

	@Override
	public void initialise() {

		// Any level other than these two leaves the buttons as they are.
		switch (mInfo.getTimingLevel()) {
		case PHRASE_LEVEL:
			radPhrase.setSelected(true);
			break;
		case VERSE_LEVEL:
			radVerse.setSelected(true);
			break;
		default:
			break;
		}

		updateControls();
	}

	@Override
	public void save() {
		if (radPhrase.isSelected()) {
			mInfo.setTimingLevel(TimingLevel.PHRASE_LEVEL);
		} else if (radVerse.isSelected()) {
			mInfo.setTimingLevel(TimingLevel.VERSE_LEVEL);
		}
	}

	private void updateControls() {

	}

	@Override
	public String getPageTitle() {
		return getString("Audio_Phrase_Lists_Wizard_Timing_Level_Title"); //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return getString("Audio_Phrase_Lists_Wizard_Timing_Level_Subtitle"); //$NON-NLS-1$
	}

	@Override
	protected boolean onNextButtonClick() {
		// Saves again so the current selection is stored even if no button was clicked, then
		// returns true unconditionally.
		save();

		return true;
	}
}

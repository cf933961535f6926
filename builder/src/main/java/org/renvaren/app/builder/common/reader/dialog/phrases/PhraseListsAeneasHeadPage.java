/*
 * Wizard page, shown only for the Aeneas sync tool, that sets how a head section is detected for
 * chapter 1 and chapter 2. The options are not at all, auto-detected between a minimum and maximum
 * of seconds, or cut at a fixed length. Three grouped radio buttons pick the mode, and
 * updateControls enables only the spinners belonging to it. initialise loads the mode and six
 * spinner values from the two SyncTaskDetect objects, and save writes them back, applying one mode
 * to both chapters. The info string id and the two detect getters are protected hooks, so a
 * subclass can reuse the page for other detect settings.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.SyncTaskDetect;
import org.renvaren.app.lib.scripture.phrases.SyncTaskDetectMode;

public class PhraseListsAeneasHeadPage extends BaseWizardPage
{
	/**
	 * Protected rather than private so subclasses that override the detect getters can reach the
	 * PhrasesInfo.
	 */
	protected PhrasesInfo mInfo;
	private final JSpinner spnAutoMinChapter1;
	private final JSpinner spnAutoMaxChapter1;
	private final JSpinner spnAutoMinChapter2;
	private final JSpinner spnAutoMaxChapter2;
	private final JSpinner spnFixedChapter1;
	private final JSpinner spnFixedChapter2;
	private final JRadioButton radNone;
	private final JRadioButton raddAuto;
	private final JRadioButton radFixed;

	public PhraseListsAeneasHeadPage(Settings settings, PhrasesInfo info)
	{
		super(settings);
		mInfo=info;

		// Create the panel.
		FormLayout layout = new FormLayout(
			"12dlu, " +		// left margin
			"12dlu, " +	// indent radio buttons
			"30dlu, " +	// indent labels
			"65dlu, 40dlu," +	// space after label
			"40dlu, 30dlu," +	// space after label
			"40dlu, 40dlu, " +	// max label and spinner
			"1dlu:grow, " +
			"12dlu", // right margin/indent
			// rows
			"18dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 10dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu");
		setLayout(layout);

		// Create components.
		ActionListener actionListener = e -> updateControls();

		// The text comes from getInfoStringId, so a subclass can change the explanation without
		// rebuilding the layout.
		JLabel lbl = buildMultiLineLabel(getString(getInfoStringId()));
		add(lbl, "2, 2, 9, 1");

		// NONE
		ButtonGroup btnGroup = new ButtonGroup();
		radNone = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_None"), false);
		// All three radio buttons share one listener that reruns updateControls, so the enabled
		// spinners follow the selection.
		radNone.addActionListener(actionListener);
		btnGroup.add(radNone);
		add(radNone, "3, 4, 8, 1");

		// AUTO DETECT
		raddAuto = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Auto"), false);
		raddAuto.addActionListener(actionListener);
		btnGroup.add(raddAuto);
		add(raddAuto, "3, 6, 8, 1");

		// Add labels and spinners for the min/max values
		lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Chapter_1"));
		add(lbl, "4, 8, 1, 1");

		lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Auto_Min"));
		add(lbl, "5, 8, 1, 1");

		SpinnerModel modelCode = new SpinnerNumberModel(2.0, 0.0, 180.0, 0.1);
		// Auto-detect spinners allow 0.0 to 180.0 seconds in 0.1 steps, defaulting to 2.0 minimum
		// and 12.0 maximum for each chapter.
		spnAutoMinChapter1 = new JSpinner(modelCode);
		add(spnAutoMinChapter1,"6, 8, 1, 1");

		lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Auto_Max"));
		add(lbl, "8, 8, 1, 1");

		modelCode = new SpinnerNumberModel(12.0, 0.0, 180.0, 0.1);
		spnAutoMaxChapter1 = new JSpinner(modelCode);
		add(spnAutoMaxChapter1,"9, 8, 1, 1");


		lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Chapter_2"));
		add(lbl, "4, 10, 1, 1");

		lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Auto_Min"));
		add(lbl, "5, 10, 1, 1");

		modelCode = new SpinnerNumberModel(2.0, 0.0, 180.0, 0.1);
		spnAutoMinChapter2 = new JSpinner(modelCode);
		add(spnAutoMinChapter2,"6, 10, 1, 1");

		lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Auto_Max"));
		add(lbl, "8, 10, 1, 1");

		modelCode = new SpinnerNumberModel(12.0, 0.0, 180.0, 0.1);
		spnAutoMaxChapter2 = new JSpinner(modelCode);
		add(spnAutoMaxChapter2,"9, 10, 1, 1");

		// FIXED
		radFixed = new JRadioButton(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Fixed"), true);
		// Fixed is selected at construction, so it stays the choice if initialise meets a detect
		// mode outside the three cases.
		radFixed.addActionListener(actionListener);
		btnGroup.add(radFixed);
		add(radFixed, "3, 12, 8, 1");

		lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Chapter_1"));
		add(lbl, "4, 14, 1, 1");
		modelCode = new SpinnerNumberModel(6.0, 0.0, 60.0, 0.1);
		// Fixed-length spinners allow 0.0 to 60.0 in 0.1 steps, defaulting to 6.0 for chapter 1
		// and 3.0 for chapter 2.
		spnFixedChapter1 = new JSpinner(modelCode);
		add(spnFixedChapter1,"6, 14, 1, 1");

		lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Chapter_2"));
		add(lbl, "4, 16, 1, 1");
		modelCode = new SpinnerNumberModel(3.0, 0.0, 60.0, 0.1);
		spnFixedChapter2 = new JSpinner(modelCode);
		add(spnFixedChapter2,"6, 16, 1, 1");
	}

	protected void updateControls()
	{
		// Spinners are disabled rather than hidden, so values for the inactive mode stay visible
		// and are still saved.
		spnAutoMinChapter1.setEnabled(raddAuto.isSelected());
		spnAutoMaxChapter1.setEnabled(raddAuto.isSelected());
		spnAutoMinChapter2.setEnabled(raddAuto.isSelected());
		spnAutoMaxChapter2.setEnabled(raddAuto.isSelected());
		spnFixedChapter1.setEnabled(radFixed.isSelected());
		spnFixedChapter2.setEnabled(radFixed.isSelected());
	}

	@Override
	public void save()
	{
		SyncTaskDetect detectChapter1 = getDetectForChapter1();
		SyncTaskDetect detectChapter2 = getDetectForChapter2();

		// NONE is the fallback if no radio is selected. The same mode goes to both chapters, so
		// the two cannot be given different modes through this page.
		SyncTaskDetectMode mode = SyncTaskDetectMode.NONE;
		if (radNone.isSelected())
			mode = SyncTaskDetectMode.NONE;
		else if (radFixed.isSelected())
			mode = SyncTaskDetectMode.FIXED_LENGTH;
		else if (raddAuto.isSelected())
			mode = SyncTaskDetectMode.AUTO_DETECT;

		detectChapter1.setDetectMode(mode);
		detectChapter2.setDetectMode(mode);

		// All six values are written whatever the mode, so values for an unused mode are kept and
		// are loaded again by initialise if the user switches back.
		double headMin1 = (double)spnAutoMinChapter1.getValue();
		detectChapter1.setAutoDetectMinSeconds(headMin1);

		double headMax1 = (double)spnAutoMaxChapter1.getValue();
		detectChapter1.setAutoDetectMaxSeconds(headMax1);

		double headMin2 = (double)spnAutoMinChapter2.getValue();
		detectChapter2.setAutoDetectMinSeconds(headMin2);

		double headMax2 = (double)spnAutoMaxChapter2.getValue();
		detectChapter2.setAutoDetectMaxSeconds(headMax2);

		double headChapter1 = (double)spnFixedChapter1.getValue();
		detectChapter1.setFixedSeconds(headChapter1);

		double headChapter2 = (double)spnFixedChapter2.getValue();
		detectChapter2.setFixedSeconds(headChapter2);
	}

	protected String getInfoStringId()
	{
		return "Audio_Phrase_Lists_Wizard_Aeneas_Head_Info";
	}

	protected SyncTaskDetect getDetectForChapter1()
	{
		return mInfo.getDetectHeadChapter1();
	}

	protected SyncTaskDetect getDetectForChapter2()
	{
		return mInfo.getDetectHeadChapter2();
	}

	@Override
	public void initialise()
	{
		SyncTaskDetect detectChapter1 = getDetectForChapter1();
		SyncTaskDetect detectChapter2 = getDetectForChapter2();
		// Only chapter 1's mode sets the radios; chapter 2's mode is not read, which matches save
		// writing one mode to both.
		switch (detectChapter1.getDetectMode())
		{
			case AUTO_DETECT:
				raddAuto.setSelected(true);
				break;

			case FIXED_LENGTH:
				radFixed.setSelected(true);
				break;

			case NONE:
				radNone.setSelected(true);
				break;

			default:
				break;
		}

		// Initialize the spinner values after the mode is set.
		spnAutoMinChapter1.setValue(detectChapter1.getAutoDetectMinSeconds());
		spnAutoMaxChapter1.setValue(detectChapter1.getAutoDetectMaxSeconds());
		spnAutoMinChapter2.setValue(detectChapter2.getAutoDetectMinSeconds());
		spnAutoMaxChapter2.setValue(detectChapter2.getAutoDetectMaxSeconds());
		spnFixedChapter1.setValue(detectChapter1.getFixedSeconds());
		spnFixedChapter2.setValue(detectChapter2.getFixedSeconds());

		// setSelected on a radio button fires no ActionEvent, so the listener has not run and the
		// spinners' enabled state must be refreshed here.
		updateControls();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Head_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// Saving on Next stores the settings in the detect objects before the wizard moves on;
		// returning true allows the move.
		save();
		return true;
	}

	@Override
	public boolean isPageShown()
	{
		return mInfo.getSyncTool().isAeneas();
	}
}

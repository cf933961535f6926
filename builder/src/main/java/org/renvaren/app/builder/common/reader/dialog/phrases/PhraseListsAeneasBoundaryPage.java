/*
 * Wizard page, shown only when the phrase info's sync tool is Aeneas, that lets the user pick a
 * boundary-adjust algorithm and, for algorithms that take one, a numeric value. initialise copies
 * the algorithm and value out of the PhrasesInfo into the combo and spinner. updateControls hides
 * the spinner when SyncTask says the algorithm needs no value. save writes the choices back when
 * Next is pressed. The combo's listener resets the spinner to the algorithm's default whenever the
 * selection moves to a different algorithm.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.components.BoundaryAlgorithmComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.SyncTask;
import org.renvaren.app.lib.scripture.phrases.SyncTaskAdjustBoundaryAlgorithm;

public class PhraseListsAeneasBoundaryPage extends BaseWizardPage
{
	private final PhrasesInfo mInfo;
	private final BoundaryAlgorithmComboBox cbxBoundaryAlgorithm;
	private final JSpinner spnAlgorithmValue;
	/**
	 * Last algorithm the spinner was set up for. Comparing against it keeps a user-entered value
	 * when the same algorithm is picked again, so only a real change loads that algorithm's
	 * default.
	 */
	private SyncTaskAdjustBoundaryAlgorithm mSavedBoundaryAlgorithm;

	public PhraseListsAeneasBoundaryPage(Settings settings, PhrasesInfo info)
	{
		super(settings);
		mInfo=info;

		// Create the panel.
		FormLayout layout = new FormLayout(
			"12dlu, " +		// left margin
			"12dlu, " +		// indent controls
			"20dlu:grow, " +	// Combo boxes
			"6dlu, " +		// gap between combo and spinner
			"40dlu,"+
			"12dlu", // right margin
			// rows
			"18dlu, pref, 4dlu, 15dlu");
		setLayout(layout);

		// Create components.
		ActionListener actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateControls();

				// If algorithm changed, set default value for it.
				SyncTaskAdjustBoundaryAlgorithm algorithm = cbxBoundaryAlgorithm.getSelectedBoundaryAlgorithm();
				if (algorithm != mSavedBoundaryAlgorithm)
				{
					spnAlgorithmValue.setValue(SyncTask.getDefaultAdjustBoundaryValue(algorithm));
					mSavedBoundaryAlgorithm = algorithm;
				}
			}
		};

		JLabel lbl = buildMultiLineLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Algorithm_Info"));
		add(lbl, "2, 2, 4, 1");

		cbxBoundaryAlgorithm = new BoundaryAlgorithmComboBox();
		add(cbxBoundaryAlgorithm,"3, 4, 1, 1");
		cbxBoundaryAlgorithm.addActionListener(actionListener);

		// Create spinner for the algorithm value
		SpinnerModel modelCode = new SpinnerNumberModel(50.0, 0.0, 100.0, 0.1);
		// The model starts at 50.0 within 0.0 to 100.0 in steps of 0.1, so getValue returns a
		// Double, which save unboxes with its cast.
		spnAlgorithmValue = new JSpinner(modelCode);
		add(spnAlgorithmValue,"5, 4, 1, 1");
	}

	protected void updateControls()
	{
		boolean isVisible = SyncTask.needsAdjustBoundaryValue(cbxBoundaryAlgorithm.getSelectedBoundaryAlgorithm());
		spnAlgorithmValue.setVisible(isVisible);
	}

	@Override
	public void save()
	{
		SyncTaskAdjustBoundaryAlgorithm algorithm = cbxBoundaryAlgorithm.getSelectedBoundaryAlgorithm();
		mInfo.setAdjustBoundaryAlgorithm(algorithm);

		// The value is written only for algorithms that use one; otherwise the value already
		// stored in the PhrasesInfo is left as it was.
		if (SyncTask.needsAdjustBoundaryValue(algorithm))
		{
			double value = (double)spnAlgorithmValue.getValue();
			mInfo.setAdjustBoundaryValue(value);
		}
	}

	@Override
	public void initialise()
	{
		cbxBoundaryAlgorithm.setSelectedBoundaryAlgorithm(mInfo.getAdjustBoundaryAlgorithm());
		// Set after the combo, so the stored value ends up in the spinner rather than any default
		// the combo's listener might apply. mSavedBoundaryAlgorithm is then synced so later
		// listener calls compare against the loaded algorithm.
		spnAlgorithmValue.setValue(mInfo.getAdjustBoundaryValue());
		mSavedBoundaryAlgorithm = mInfo.getAdjustBoundaryAlgorithm();
		updateControls();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Boundary_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// Saving here and returning true lets the wizard advance with the choices already stored
		// in the PhrasesInfo.
		save();
		return true;
	}

	@Override
	public boolean isPageShown()
	{
		return mInfo.getSyncTool().isAeneas();
	}
}

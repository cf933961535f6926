package org.renvaren.app.builder.common.reader.audio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.AudioSourceType;

/**
 * This class defines the behaviour of the Distribution page of the Add Audio
 * from FCBH wizard.
 */
class AddAudioFromFcbhWizardDistributionPage extends BaseWizardPage
{
	private final AddAudioFromFcbhInfo mInfo;
	private final JRadioButton radAssets;
	private final JRadioButton radFcbh;

	public AddAudioFromFcbhWizardDistributionPage(Settings settings,
		AddAudioFromFcbhInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 6dlu, 260dlu, 20dlu:grow, 20dlu", // Columns // $NON-NLS-1$
			"18dlu, pref, 8dlu, 15dlu, 2dlu, 15dlu"); // Rows  // $NON-NLS-1$
		setLayout(layout);

		// Each click saves at once, so mInfo reflects the selection before Next is pressed.
		ActionListener actionListener = (e) ->
		{
			updateSelection();
		};

		JLabel lblPageInfo = buildMultiLineLabel(getString("Add_Audio_From_FCBH_Wizard_Distribution_Page_Info")); // $NON-NLS-1$
		add(lblPageInfo, "2, 2, 3, 1"); // $NON-NLS-1$

		radAssets = new JRadioButton(getString("Add_Audio_From_FCBH_Wizard_Distribution_Assets")); // $NON-NLS-1$
		add(radAssets, "3, 4, 1, 1"); // $NON-NLS-1$
		radAssets.addActionListener(actionListener);

		radFcbh = new JRadioButton(getString("Add_Audio_From_FCBH_Wizard_Distribution_FCBH")); // $NON-NLS-1$
		add(radFcbh, "3, 6, 1, 1"); // $NON-NLS-1$
		radFcbh.addActionListener(actionListener);

		// Add the two radio buttons to their group.
		ButtonGroup group = new ButtonGroup();
		group.add(radAssets);
		group.add(radFcbh);
	}

	/**
	 * Returns whether the page should be shown.
	 */
	@Override
	public boolean isPageShown()
	{
		// The source choice only matters for audio files, so the page is skipped when only timing
		// files are requested.
		return mInfo.isDownloadAudioFiles();
	}

	/**
	 * Prepares the page before it is shown.
	 */
	@Override
	public void initialise()
	{
		// Re-read from mInfo each time the page is shown; because mInfo only ever holds ASSETS or
		// FCBH, exactly one button ends up selected.
		radFcbh.setSelected(mInfo.isAudioDownloadedFromFcbh());
		radAssets.setSelected(!mInfo.isAudioDownloadedFromFcbh());

		notifyPageContentsChanged();
	}

	private void updateSelection()
	{
		save();
		notifyPageContentsChanged();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Distribution_Page_Title"); // $NON-NLS-1$
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Distribution_Page_Subtitle"); // $NON-NLS-1$
	}

	/**
	 * Called when the Next button is clicked. Saves the selected audio source.
	 */
	@Override
	protected boolean onNextButtonClick()
	{
		save();

		return true;
	}

	@Override
	public void save()
	{
		// Anything other than FCBH selected, including neither button, saves ASSETS.
		AudioSourceType audioSourceType =
			(radFcbh.isSelected()) ? AudioSourceType.FCBH : AudioSourceType.ASSETS;
		mInfo.setAudioSourceType(audioSourceType);
	}
}

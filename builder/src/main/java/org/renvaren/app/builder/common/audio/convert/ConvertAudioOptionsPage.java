/*
 * Wizard page that edits the MediaOptions given at construction: format (with keep-the-same),
 * bitrate, an optional sampling frequency, and the channel count. initialise loads the combos from
 * the options, and save, called on Next, writes them back. Choosing 3gp forces 12.2 kbps mono,
 * plus 8000 Hz when the sampling combo exists, and disables those controls. mPauseListeners makes
 * the listener ignore events fired while updateControls changes selections.
 */
package org.renvaren.app.builder.common.audio.convert;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.media.MediaOptions;

public class ConvertAudioOptionsPage extends BaseWizardPage
{
	private final MediaOptions mMediaOptions;
	private final AudioFileFormatComboBox cbxFormat;
	private final BitrateComboBox cbxBitrate;
	/**
	 * Stays null while the sampling row is hidden, and every use checks for null.
	 */
	private SamplingFrequencyComboBox cbxSampling;
	private final AudioNumChannelsComboBox cbxNumChannels;
	private boolean mPauseListeners;
	/**
	 * Captured at construction so save can restore it when no sampling combo is shown and the
	 * format is not 3gp.
	 */
	private final Integer mInitialSamplingFrequency;

	public ConvertAudioOptionsPage(Settings settings, MediaOptions audioOptions)
	{
		super(settings);
		mPauseListeners = false;
		mMediaOptions = audioOptions;
		mInitialSamplingFrequency = audioOptions.getSamplingFrequency();

		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 90dlu, 100dlu, 20dlu:grow, 20dlu",  // columns
				"18dlu, pref, 12dlu, 15dlu, 4dlu, 15dlu");  // rows
		setLayout(layout);

		ItemListener itemChangeListener = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Only cbxFormat registers this listener. Events are also dropped while
				// mPauseListeners is set.
				if (e.getStateChange() == ItemEvent.SELECTED && !mPauseListeners)
				{
					updateControls();
					notifyPageContentsChanged();
				}
			}
		};

		JLabel lbl;

		lbl = buildMultiLineLabel(getString("Convert_Audio_Wizard_Options_Info"));
		this.add(lbl, "2, 2, 4, 1");

		lbl = buildLabel(getString("Convert_Audio_Wizard_File_Format"));
		this.add(lbl, "3, 4, 1, 1");
		cbxFormat = new AudioFileFormatComboBox(true);
		this.add(cbxFormat, "4, 4, 1, 1");
		cbxFormat.addItemListener(itemChangeListener);

		lbl = buildLabel(getString("Convert_Audio_Wizard_Bitrate"));
		this.add(lbl, "3, 6, 1, 1");
		cbxBitrate = new BitrateComboBox(true);
		this.add(cbxBitrate, "4, 6, 1, 1");

		// isSamplingFrequencyDisplayed currently returns false, so the else branch is the one
		// taken.
		if (isSamplingFrequencyDisplayed())
		{
			layout.appendRow(RowSpec.decode("4dlu"));
			layout.appendRow(RowSpec.decode("15dlu"));
			lbl = buildLabel(getString("Convert_Audio_Wizard_Sampling_Frequency"));
			this.add(lbl, "3, 8, 1, 1");
			cbxSampling = new SamplingFrequencyComboBox(true);
			this.add(cbxSampling, "4, 8, 1, 1");
		}
		else
		{
			// Zero-height rows fill rows 7 and 8, so the channel controls sit at row 10 in both
			// branches.
			layout.appendRow(RowSpec.decode("0dlu"));
			layout.appendRow(RowSpec.decode("0dlu"));
		}

		// These appended rows become rows 9 and 10.
		layout.appendRow(RowSpec.decode("4dlu"));
		layout.appendRow(RowSpec.decode("15dlu"));
		lbl = buildLabel(getString("Convert_Audio_Wizard_Number_Channels"));
		this.add(lbl, "3, 10, 1, 1");
		cbxNumChannels = new AudioNumChannelsComboBox(true);
		this.add(cbxNumChannels, "4, 10, 1, 1");
	}

	private boolean isSamplingFrequencyDisplayed()
	{
		return false;
	}

	@Override
	public void initialise()
	{
		// A blank format or a value of 0 selects the keep-the-same entry.
		cbxFormat.setSelectedValue(mMediaOptions.getFileFormat());
		cbxBitrate.setSelectedValue(mMediaOptions.getBitrate());
		cbxNumChannels.setSelectedValue(mMediaOptions.getNumChannels());
		if (cbxSampling != null)
			cbxSampling.setSelectedValue(mMediaOptions.getSamplingFrequency());
		// Applied explicitly because selecting an item that is already selected fires no item
		// event, so the listener alone might not apply the 3gp rules.
		updateControls();
	}

	@Override
	public void save()
	{
		mMediaOptions.setFileFormat(cbxFormat.getSelectedValue());
		mMediaOptions.setBitrate(cbxBitrate.getSelectedValue());
		mMediaOptions.setNumChannels(cbxNumChannels.getSelectedValue());
		if (cbxSampling != null)
			mMediaOptions.setSamplingFrequency(cbxSampling.getSelectedValue());
		else if (mMediaOptions.getFileFormat().equals("3gp"))
			mMediaOptions.setSamplingFrequency(8000);
		else
			mMediaOptions.setSamplingFrequency(mInitialSamplingFrequency);
	}

	private void updateControls()
	{
		mPauseListeners = true;
		// The keep-the-same value is "", so it never counts as 3gp.
		boolean is3gp = cbxFormat.getSelectedValue().equals("3gp");
		if (is3gp)
		{
			if (cbxSampling != null)
				cbxSampling.setSelectedValue(8000);
			// 12200 matches the 12.2 kbps entry in BitrateComboBox.
			cbxBitrate.setSelectedValue(12200);
			cbxNumChannels.setSelectedValue(1);
		}

		// Leaving 3gp re-enables the controls but keeps the values that were forced.
		cbxBitrate.setEnabled(!is3gp);
		if (cbxSampling != null)
			cbxSampling.setEnabled(!is3gp);
		cbxNumChannels.setEnabled(!is3gp);
		mPauseListeners = false;
	}

	@Override
	public String getPageTitle()
	{
		return getString("Convert_Audio_Wizard_Options_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Convert_Audio_Wizard_Options_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// Saving first means later pages see the updated options.
		save();
		return true;
	}


}

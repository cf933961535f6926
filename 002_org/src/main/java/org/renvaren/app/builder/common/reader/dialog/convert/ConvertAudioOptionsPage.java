/*
 * The wizard page for the format, bitrate, channel and optional sampling-frequency settings. Its
 * combo boxes are loaded from a shared MediaOptions in initialise and written back in save, which
 * runs when Next is pressed. Choosing 3gp locks the other boxes to fixed values through
 * updateControls. That method changes selections itself, so it sets mPauseListeners to stop its
 * own changes from re-entering the listener.
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.media.MediaOptions;

public class ConvertAudioOptionsPage extends BaseWizardPage {

	private final MediaOptions mMediaOptions;
	private final AudioFileFormatComboBox cbxFormat;
	private final BitrateComboBox cbxBitrate;
	/**
	 * Stays null whenever isSamplingFrequencyDisplayed returns false, so every use checks for null
	 * first.
	 */
	private SamplingFrequencyComboBox cbxSampling;
	private final AudioNumChannelsComboBox cbxNumChannels;

	/**
	 * True while updateControls is changing selections, so those changes do not call
	 * updateControls again.
	 */
	private boolean mPauseListeners = false;

	public ConvertAudioOptionsPage(Settings settings, MediaOptions audioOptions) {
		super(settings);

		mMediaOptions = audioOptions;

		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 90dlu, 100dlu, 20dlu:grow, 20dlu",
				"18dlu, pref, 12dlu, 15dlu, 4dlu, 15dlu");
		setLayout(layout);

		// Added only to the format box, because only the format decides whether the other boxes
		// are locked.
		ItemListener itemChangeListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					if (!mPauseListeners) {
						updateControls();
						notifyPageContentsChanged();
					}
				}
			}
		};

		JLabel lbl = buildMultiLineLabel(getString("Convert_Audio_Wizard_Options_Info"));
		add(lbl, "2, 2, 4, 1");

		lbl = buildLabel(getString("Convert_Audio_Wizard_File_Format"));
		add(lbl, "3, 4, 1, 1");
		cbxFormat = new AudioFileFormatComboBox(true);
		add(cbxFormat, "4, 4, 1, 1");
		cbxFormat.addItemListener(itemChangeListener);

		lbl = buildLabel(getString("Convert_Audio_Wizard_Bitrate"));
		add(lbl, "3, 6, 1, 1");
		cbxBitrate = new BitrateComboBox(true);
		add(cbxBitrate, "4, 6, 1, 1");

		if (isSamplingFrequencyDisplayed()) {
			// Rows 7 and 8 are always appended, using zero height when the box is hidden, so the
			// channel controls always land on row 10.
			layout.appendRow(RowSpec.decode("4dlu"));
			layout.appendRow(RowSpec.decode("15dlu"));
			lbl = buildLabel(getString("Convert_Audio_Wizard_Sampling_Frequency"));
			add(lbl, "3, 8, 1, 1");
			cbxSampling = new SamplingFrequencyComboBox(true);
			add(cbxSampling, "4, 8, 1, 1");
		} else {
			layout.appendRow(RowSpec.decode("0dlu"));
			layout.appendRow(RowSpec.decode("0dlu"));
		}

		layout.appendRow(RowSpec.decode("4dlu"));
		layout.appendRow(RowSpec.decode("15dlu"));
		lbl = buildLabel(getString("Convert_Audio_Wizard_Number_Channels"));
		add(lbl, "3, 10, 1, 1");
		cbxNumChannels = new AudioNumChannelsComboBox(true);
		add(cbxNumChannels, "4, 10, 1, 1");

	}

	private boolean isSamplingFrequencyDisplayed() {
		return false;
	}

	@Override
	public void initialise() {
		// Selecting the format can itself fire the listener; updateControls then runs again
		// explicitly so the locks are applied even if no event fired.
		cbxFormat.setSelectedValue(mMediaOptions.getFileFormat());
		cbxBitrate.setSelectedValue(mMediaOptions.getBitrate());
		cbxNumChannels.setSelectedValue(mMediaOptions.getNumChannels());
		if (cbxSampling != null) cbxSampling.setSelectedValue(mMediaOptions.getSamplingFrequency());
		updateControls();
	}

	@Override
	public void save() {
		mMediaOptions.setFileFormat(cbxFormat.getSelectedValue());
		mMediaOptions.setBitrate(cbxBitrate.getSelectedValue());
		mMediaOptions.setNumChannels(cbxNumChannels.getSelectedValue());
		if (cbxSampling != null)
			mMediaOptions.setSamplingFrequency(cbxSampling.getSelectedValue());
		else {
			// if sampling is not set by user, and 3gp format is selected
			// ensure the valid sampling frequency of 8000
			if (mMediaOptions.getFileFormat().equals("3gp"))
				mMediaOptions.setSamplingFrequency(8000);
		}
	}

	private void updateControls() {
		mPauseListeners = true;

		// With 3gp the boxes are forced to 12.2 kbps, one channel and, if shown, 8000 Hz, and they
		// cannot be edited.
		boolean is3gp = cbxFormat.getSelectedValue().equals("3gp");
		if (is3gp) {
			if (cbxSampling != null) cbxSampling.setSelectedValue(8000);
			cbxBitrate.setSelectedValue(12200);
			cbxNumChannels.setSelectedValue(1);
		}
		cbxBitrate.setEnabled(!is3gp);
		if (cbxSampling != null)
			cbxSampling.setEnabled(!is3gp);
		cbxNumChannels.setEnabled(!is3gp);

		mPauseListeners = false;
	}

	@Override
	public String getPageTitle() {
		return getString("Convert_Audio_Wizard_Options_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Convert_Audio_Wizard_Options_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

}

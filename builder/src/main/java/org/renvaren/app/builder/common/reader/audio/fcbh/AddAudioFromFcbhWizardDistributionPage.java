/*
 * Wizard page with two radio buttons that choose whether the audio source type is ASSETS or FCBH.
 * initialise sets the buttons from the shared info, each click saves straight back to it, and Next
 * saves once more. The page is shown only while audio files are set to be downloaded, and also
 * requires the audio-only FCBH flow when an AddBooksInfo is given.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.AudioSourceType;

public class AddAudioFromFcbhWizardDistributionPage extends BaseWizardPage {
	private final AddAudioFromFcbhInfo mInfo;
	private final AddBooksInfo mBooksInfo;
	private final JRadioButton radAssets;
	private final JRadioButton radFcbh;

	public AddAudioFromFcbhWizardDistributionPage(Settings settings, AddAudioFromFcbhInfo info) {
		this(settings, info, null);
	}

	public AddAudioFromFcbhWizardDistributionPage(Settings settings, AddAudioFromFcbhInfo info, AddBooksInfo booksInfo) {
		super(settings);
		mInfo = info;
		mBooksInfo = booksInfo;

		final int GAP_BETWEEN_COLUMNS = 6;
		final int COLUMN1_WIDTH = 12;
		final int COLUMN2_WIDTH = 260;
		final int COLUMN3_WIDTH = 20;
		final int RADIO_HEIGHT = 15;
		final int GAP = 8;
		// The page info spans columns 2 to 4, and the two radio buttons sit in column 3 on rows 4
		// and 6.
		FormLayout layout = new FormLayout(COLUMN1_WIDTH + "dlu," + GAP_BETWEEN_COLUMNS + "dlu," + COLUMN2_WIDTH + "dlu," + COLUMN3_WIDTH + "dlu:grow," + "20dlu",
				"18dlu," + // row 1
						"pref," + // row 2 Page info
						GAP + "dlu," + // row 3 Gap
						RADIO_HEIGHT + "dlu," + // row 4 Use app assets
						"2dlu," + // row 5 Gap
						RADIO_HEIGHT + "dlu"); // row 6 Download from FCBH
		setLayout(layout);

		// Both buttons share one listener, and each click saves and refreshes the wizard at once.
		ActionListener actionListener = e -> updateSelection();
		JLabel lblPageInfo = buildMultiLineLabel(getString("Add_Audio_From_FCBH_Wizard_Distribution_Page_Info"));
		add(lblPageInfo, "2, 2, 3, 1");

		radAssets = new JRadioButton(getString("Add_Audio_From_FCBH_Wizard_Distribution_Assets"));
		add(radAssets, "3, 4, 1, 1");
		radAssets.addActionListener(actionListener);

		radFcbh = new JRadioButton(getString("Add_Audio_From_FCBH_Wizard_Distribution_FCBH"));
		add(radFcbh, "3, 6, 1, 1");
		radFcbh.addActionListener(actionListener);

		// The group makes the two choices mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(radAssets);
		group.add(radFcbh);
	}

	@Override
	public boolean isPageShown() {
		if (mBooksInfo != null) {
			return mBooksInfo.getType() == AddBooksType.AUDIO_ONLY &&
					mBooksInfo.isDownloadFromFcbh() && mInfo.isDownloadAudioFiles();
		} else {
			return mInfo.isDownloadAudioFiles();
		}
	}

	@Override
	public void initialise() {
		// The info setter only stores ASSETS or FCBH, so exactly one button ends up selected. With
		// the default ASSETS, the assets button is chosen.
		radFcbh.setSelected(mInfo.isAudioDownloadedFromFcbh());
		radAssets.setSelected(!mInfo.isAudioDownloadedFromFcbh());
		notifyPageContentsChanged();
	}

	private void updateSelection() {
		save();
		notifyPageContentsChanged();
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Distribution_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Distribution_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public void save() {
		// Any state other than the FCBH button being selected, including neither button selected,
		// saves ASSETS.
		AudioSourceType audioSourceType = radFcbh.isSelected() ? AudioSourceType.FCBH : AudioSourceType.ASSETS;
		mInfo.setAudioSourceType(audioSourceType);
	}
}

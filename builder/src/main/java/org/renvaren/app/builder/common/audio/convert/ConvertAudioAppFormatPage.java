/*
 * Wizard page that restricts the output to mp3 or webm plus a bitrate, with no keep-the-same
 * choices. It loads its selections from the shared ConvertAudioInfo options in initialise. When
 * Next is clicked it writes back the format, a codec derived from that format's extension, and the
 * bitrate. Format changes call notifyPageContentsChanged.
 */
package org.renvaren.app.builder.common.audio.convert;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.media.MediaOptions;

public class ConvertAudioAppFormatPage extends BaseWizardPage
{
	private final ConvertAudioInfo mInfo;
	private final JComboBox<String> cbxFormat;
	private final BitrateComboBox cbxBitrate;

	public ConvertAudioAppFormatPage(Settings settings, ConvertAudioInfo info)
	{
		super(settings);
		mInfo = info;

		// The "column, row, width, height" constraints below refer to these specs. Row 2 holds the
		// info label, and rows 4 and 6 hold the format and bitrate rows.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 90dlu, 100dlu, 20dlu:grow, 20dlu",  // columns
				"18dlu, pref, 12dlu, 15dlu, 4dlu, 15dlu");  // rows
		setLayout(layout);

		// Swing also fires DESELECTED for the item being replaced, so filtering on SELECTED gives
		// one notification per change.
		ItemListener itemChangeListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                notifyPageContentsChanged();
        };

		JLabel lbl;

		lbl = buildMultiLineLabel(getString("Convert_Audio_Add_Files_Format_Info"));
		this.add(lbl, "2, 2, 4, 1");

		lbl = buildLabel(getString("Convert_Audio_Wizard_File_Format"));
		this.add(lbl, "3, 4, 1, 1");
		// A plain combo box, so each displayed string is also the stored format value.
		cbxFormat = new JComboBox<String>();
		cbxFormat.addItem("mp3");
		cbxFormat.addItem("webm");
		cbxFormat.addItemListener(itemChangeListener);
		this.add(cbxFormat, "4, 4, 1, 1");

		lbl = buildLabel(getString("Convert_Audio_Wizard_Bitrate"));
		this.add(lbl, "3, 6, 1, 1");
		// false means there is no 0 keep-the-same entry. If the stored bitrate is not listed, the
		// first item added, 128 kbps, stays selected.
		cbxBitrate = new BitrateComboBox(false);
		cbxBitrate.setSelectedValue(mInfo.getAudioOptions().getBitrate());
		this.add(cbxBitrate, "4, 6, 1, 1");
	}

	@Override
	public void initialise()
	{
		// On a non-editable combo, setSelectedItem ignores a format that is not listed, so any
		// format other than mp3 or webm leaves the previous choice in place.
		cbxFormat.setSelectedItem(mInfo.getAudioOptions().getFileFormat());
		cbxBitrate.setSelectedValue(mInfo.getAudioOptions().getBitrate());
	}

	@Override
	public String getPageTitle()
	{
		return getString("Convert_Audio_Add_Files_Format_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Convert_Audio_Add_Files_Format_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		String format = (String)cbxFormat.getSelectedItem();
		mInfo.getAudioOptions().setFileFormat(format);
		// The codec is derived from the chosen extension so the two stay consistent.
		mInfo.getAudioOptions().setAudioCodec(MediaOptions.getAudioCodecByExtension(format));
		mInfo.getAudioOptions().setBitrate(cbxBitrate.getSelectedValue());
		// There is no validation, so true is always returned.
		return true;
	}


}

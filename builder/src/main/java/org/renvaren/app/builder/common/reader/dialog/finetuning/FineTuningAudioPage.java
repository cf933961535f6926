package org.renvaren.app.builder.common.reader.dialog.finetuning;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * This class is used to ask the user if they want the audio files included in the fine tuning set.
 */
public class FineTuningAudioPage extends BaseWizardPage
{
	/**
	 * The info object is shared with the other fine tuning pages and is changed in place.
	 */
	private final FineTuningInfo mInfo;
	private final JRadioButton radYes;
	private final JRadioButton radNo;

	/**
	 * Initializes a new instance of the <see cref="FineTuningAudioPage">FineTuningAudioPage</see> class.
	 */
	public FineTuningAudioPage(Settings settings, final FineTuningInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout(
			"12dlu, 12dlu, 50dlu:grow, 12dlu",
			"18dlu, pref, 10dlu, 15dlu, 6dlu, 15dlu");
		setLayout(layout);

		// Each radio click saves at once, so the shared info object stays current even before Next
		// is pressed.
		final ActionListener radListener = e -> save();

		// Row 2
		JLabel lbl1 = buildLabel(getString("Fine_Tuning_Audio_Info"));
		this.add(lbl1, "2, 2, 2, 1");

		// Row 4
		
		ButtonGroup btnGroup = new ButtonGroup();
		
		// Yes starts selected, but initialise replaces that with the value held in the info
		// object.
		radYes = new JRadioButton(getString("Fine_Tuning_Audio_Yes"), true);
		radYes.addActionListener(radListener);
		btnGroup.add(radYes);
		this.add(radYes, "3, 4, 1, 1");

		// Row 6
		radNo = new JRadioButton(getString("Fine_Tuning_Audio_No"), false);
		radNo.addActionListener(radListener);
		btnGroup.add(radNo);
		this.add(radNo, "3, 6, 1, 1");
	}

	/**
	 * Initializes the dialog
	 */
	@Override
	public void initialise()
	{
		radYes.setSelected(mInfo.isCopyAudio());
		// Both buttons are set explicitly, so the pair always matches the flag.
		radNo.setSelected(!mInfo.isCopyAudio());
	}

	/**
	 * Save the information
	 */
	@Override
	public void save()
	{
		mInfo.setCopyAudio(radYes.isSelected());
	}

	/**
	 * Gets the page title.
	 */
	@Override
	public String getPageTitle()
	{
        return getString("Fine_Tuning_Audio_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Fine_Tuning_Audio_Page_Subtitle");
	}

	@Override
	public boolean isPageShown()
	{
		// This page is skipped for local users, because setLocal(true) has already cleared the
		// copy audio flag.
		return !mInfo.isLocal();
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// Saving again on Next covers the case where the user never clicked a radio button.
		save();
		return true;
	}
}

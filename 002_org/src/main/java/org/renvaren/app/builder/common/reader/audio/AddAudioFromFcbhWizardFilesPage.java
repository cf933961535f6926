package org.renvaren.app.builder.common.reader.audio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * This class defines the behaviour of the Files page of the Add Audio
 * from FCBH wizard.
 */
class AddAudioFromFcbhWizardFilesPage extends BaseWizardPage
{
	private final AddAudioFromFcbhInfo mInfo;
	private final JCheckBox chkAudioFiles;
	private final JCheckBox chkTimingFiles;


	public AddAudioFromFcbhWizardFilesPage(Settings settings,
		AddAudioFromFcbhInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 6dlu, 240dlu, 20dlu:grow, 20dlu", // Columns // $NON-NLS-1$
			"18dlu, pref, 8dlu, 15dlu, 2dlu, 15dlu"); // Rows  // $NON-NLS-1$
		setLayout(layout);

		ActionListener actionListener = (e) ->
		{
			updateSelection();
		};

		JLabel lblPageInfo = buildMultiLineLabel(getString("Add_Audio_From_FCBH_Wizard_Files_Page_Info")); // $NON-NLS-1$
		add(lblPageInfo, "2, 2, 3, 1"); // $NON-NLS-1$

		// The initial states come from mInfo, which defaults both to true.
		chkAudioFiles = new JCheckBox(getString("Add_Audio_From_FCBH_Wizard_Audio_Files"), // $NON-NLS-1$
			mInfo.isDownloadAudioFiles());
		add(chkAudioFiles, "3, 4, 1, 1"); // $NON-NLS-1$
		chkAudioFiles.addActionListener(actionListener);

		chkTimingFiles = new JCheckBox(getString("Add_Audio_From_FCBH_Wizard_Timing_Files"), // $NON-NLS-1$
			mInfo.isDownloadTimingFiles());
		add(chkTimingFiles, "3, 6, 1, 1"); // $NON-NLS-1$
		chkTimingFiles.addActionListener(actionListener);
	}

	/**
	 * Prepares the page before it is shown.
	 */
	@Override
	public void initialise()
	{
		// Re-synchronised from mInfo each time the page is shown, in case it was changed after
		// construction.
		chkAudioFiles.setSelected(mInfo.isDownloadAudioFiles());
		chkTimingFiles.setSelected(mInfo.isDownloadTimingFiles());
		notifyPageContentsChanged();
	}

	private void updateSelection()
	{
		// Saving on each click updates isDownloadAudioFiles at once, which decides whether the
		// Distribution page is shown next.
		save();
		notifyPageContentsChanged();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Files_Page_Title"); // $NON-NLS-1$
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Files_Page_Subtitle"); // $NON-NLS-1$
	}

	/**
	 * Called when the Next button is clicked. Saves the selections and only
	 * moves on if at least one kind of file is selected.
	 */
	@Override
	protected boolean onNextButtonClick()
	{
		// The selections are saved even when moving on is refused, so unchecking both boxes still
		// reaches mInfo.
		save();

		return canNext();
	}

	/**
	 * Returns whether the Next button is enabled (true), or not.
	 */
	@Override
	public boolean canNext()
	{
		// At least one kind of file must be selected; with both unchecked there would be nothing
		// to download.
		return chkAudioFiles.isSelected() || chkTimingFiles.isSelected();
	}

	@Override
	public void save()
	{
		mInfo.setDownloadAudioFiles(chkAudioFiles.isSelected());
		mInfo.setDownloadTimingFiles(chkTimingFiles.isSelected());
	}
}

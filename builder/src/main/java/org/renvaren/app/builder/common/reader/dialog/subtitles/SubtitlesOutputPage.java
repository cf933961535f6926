/*
 * Last wizard page, where the user chooses to write subtitles beside the audio files or into
 * another folder. Choosing another folder enables a folder text field with a browse button and two
 * checkboxes for the package subfolder and folder cleaning. initialise copies the SubtitlesInfo
 * into the controls, and save, called on Next, copies them back. The Next caption marks this step
 * as the one that creates the files.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;

public class SubtitlesOutputPage extends BaseWizardPage
{
	private final SubtitlesInfo mInfo;
	private final JTextField txtOutputFolder;
	private final JButton btnBrowseFolder;
	private final JRadioButton radAudio;
	private final JRadioButton radOther;
	private final JCheckBox chkPackageSubFolder;
	private final JCheckBox chkCleanFolder;
	
	public SubtitlesOutputPage(Settings settings, SubtitlesInfo info)
	{
		super(settings);
		mInfo = info;
		
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 16dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",		// cols
				"18dlu, pref, 8dlu, 15dlu, 10dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu, 1dlu, 15dlu, "); // rows
		
		setLayout(layout);

		// Clicks only change which controls are enabled; nothing is stored in mInfo until save
		// runs.
		ActionListener actionListener = e -> { updateControls(); };

		JLabel lbl = buildMultiLineLabel(getString("Subtitles_Output_Info"));
		add(lbl, "2, 2, 5, 1");	// col, row, colSpan, rowSpan
		
		ButtonGroup btnGroup = new ButtonGroup();
		
		radAudio = new JRadioButton(getString("Subtitles_Output_Audio"), true);
		radAudio.addActionListener(actionListener);
		btnGroup.add(radAudio);
		add(radAudio, "3, 4, 3, 1");	// col, row, colSpan, rowSpan

		radOther = new JRadioButton(getString("Subtitles_Output_Other"), false);
		radOther.addActionListener(actionListener);
		btnGroup.add(radOther);
		add(radOther, "3, 6, 3, 1");	// col, row, colSpan, rowSpan
		
		txtOutputFolder = new JTextField();
		add(txtOutputFolder, "4, 8, 1, 1"); // col, row, colSpan, rowSpan
		
		btnBrowseFolder = new JButton();
		btnBrowseFolder.setText(getString("Button_Browse"));
		btnBrowseFolder.addActionListener(e -> {
			String title = getString("Subtitles_Output_Select_Folder");
			// Starts browsing in the remembered "timings" folder, or in the parent of the
			// "app.def" default folder if that directory does not exist.
			String startDir = getSettings().getDefaultFolder("timings");
			if (FileUtils.directoryExists(startDir) == false)
				startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def"));
			// A null result leaves the text field and the remembered folder unchanged.
			String dir = DialogUtils.directoryChooser(startDir, title, this);
			if (dir != null)
			{
				txtOutputFolder.setText(dir);
				// Remembers the chosen folder so the next browse starts there.
				getSettings().setDefaultFolder("timings", dir);
			}
		});
		add(btnBrowseFolder, "6, 8, 1, 1");	// col, row, colSpan, rowSpan

		chkPackageSubFolder = new JCheckBox(getString("Subtitles_Output_Package_SubFolder"));
		chkPackageSubFolder.addActionListener(actionListener);
		add(chkPackageSubFolder, "4, 10, 3, 1");	// col, row, colSpan, rowSpan
		
		chkCleanFolder = new JCheckBox(getString("Subtitles_Output_Clean"));
		chkCleanFolder.addActionListener(actionListener);
		add(chkCleanFolder, "4, 12, 3, 1");	// col, row, colSpan, rowSpan
		
		updateControls();
	}
	
	/**
	 * The folder field, browse button and both checkboxes are enabled only while "other" is
	 * selected. This runs after every radio or checkbox click and at the end of both the
	 * constructor and initialise.
	 */
	private void updateControls()
	{
		txtOutputFolder.setEnabled(radOther.isSelected());
		btnBrowseFolder.setEnabled(radOther.isSelected());
		chkPackageSubFolder.setEnabled(radOther.isSelected());
		chkCleanFolder.setEnabled(radOther.isSelected());
}

	@Override
	public void initialise()
	{
		txtOutputFolder.setText(mInfo.getOutputFolder());
		switch (mInfo.getFolderType())
		{
		case AUDIO:
			radAudio.setSelected(true);
			break;
		case OTHER:
			radOther.setSelected(true);
			break;
		default:
			break;
		}	
		txtOutputFolder.setText(mInfo.getOutputFolder());
		chkPackageSubFolder.setSelected(mInfo.isPackageSubFolder());
		chkCleanFolder.setSelected(mInfo.isCleanFolder());
		updateControls();
	}
	
	@Override
	public void save()
	{
		// The folder text is stored even in AUDIO mode. The writer's AUDIO branch uses it as its
		// last fallback base folder. The checkbox values are stored only in OTHER mode, so in
		// AUDIO mode mInfo keeps its earlier flags.
		mInfo.setOutputFolder(txtOutputFolder.getText());
		if (radAudio.isSelected())
		{
			mInfo.setFolderType(SubtitlesOutputFolderType.AUDIO);
		}
		else
		{
			mInfo.setFolderType(SubtitlesOutputFolderType.OTHER);
			mInfo.setOutputFolder(txtOutputFolder.getText());
			mInfo.setCleanFolder(chkCleanFolder.isSelected());
			mInfo.setPackageSubFolder(chkPackageSubFolder.isSelected());
		}
	}

	@Override
	public String getPageTitle()
	{
		return getString("Subtitles_Output_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Subtitles_Output_Page_Subtitle");
	}

	/**
	 * Next is labelled as the step that creates the files.
	 */
	@Override
	public String getNextCaption()
	{
		return getString("Subtitles_Output_Create_Files");
	}

	@Override
	public boolean isNextButtonDefault()
	{
		return true;
	}

	@Override
	public boolean canBack()
	{
		return true;
	}

	@Override
	protected boolean onNextButtonClick()
	{
		save();
		return true;
	}
}

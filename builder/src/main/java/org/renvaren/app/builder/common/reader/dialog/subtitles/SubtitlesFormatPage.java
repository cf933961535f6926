/*
 * First wizard page, where the user picks one of four subtitle formats with radio buttons. The
 * page writes the choice into the shared SubtitlesInfo, which the writer reads later. initialise
 * copies the stored format into the buttons. Each button click, and Next, saves the selection back
 * into the info object.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class SubtitlesFormatPage extends BaseWizardPage
{
	private final SubtitlesInfo mInfo;
	private final JRadioButton radSrt;
	private final JRadioButton radEncore;
	private final JRadioButton radSmi;
	private final JRadioButton radWebVtt;
	
	public SubtitlesFormatPage(Settings settings, SubtitlesInfo info)
	{
		super(settings);
		mInfo = info;
		
		// The radio buttons sit in rows 4, 6, 8 and 10, with 8dlu spacer rows between them and the
		// label in row 2.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 50dlu:grow, 12dlu",		// cols
				"18dlu, pref, 10dlu, 15dlu, 8dlu, 15dlu, 8dlu, 15dlu, 8dlu, 15dlu"); // rows
		
		setLayout(layout);

		// Saving on every click keeps mInfo in step with the visible choice before Next is
		// pressed.
		ActionListener radListener = e -> { save(); };

		JLabel lbl1 = buildLabel(getString("Subtitles_Format_Info"));
		add(lbl1, "2, 2, 2, 1");	// col, row, colSpan, rowSpan

		ButtonGroup typeGroup = new ButtonGroup();
		
		radSrt = new JRadioButton(getString("Subtitles_Format_SRT"), true);
		radSrt.addActionListener(radListener);
		typeGroup.add(radSrt);
		add(radSrt, "3, 4, 1, 1");	// col, row, colSpan, rowSpan

		radSmi = new JRadioButton(getString("Subtitles_Format_SAMI"), false);
		radSmi.addActionListener(radListener);
		typeGroup.add(radSmi);
		add(radSmi, "3, 6, 1, 1");	// col, row, colSpan, rowSpan
		
		radWebVtt = new JRadioButton(getString("Subtitles_Format_WEBVTT"), false);
		radWebVtt.addActionListener(radListener);
		typeGroup.add(radWebVtt);
		add(radWebVtt, "3, 8, 1, 1");	// col, row, colSpan, rowSpan
		
		radEncore = new JRadioButton(getString("Subtitles_Format_Encore"), false);
		radEncore.addActionListener(radListener);
		typeGroup.add(radEncore);
		add(radEncore, "3, 10, 1, 1");	// col, row, colSpan, rowSpan
	}

	@Override
	public void initialise()
	{
		// setSelected inside the ButtonGroup clears the other buttons. It fires no ActionEvent, so
		// initialise does not trigger save.
		switch (mInfo.getFormat())
		{
		case SRT:
			radSrt.setSelected(true);
			break;
		case ENCORE:
			radEncore.setSelected(true);
			break;
		case SAMI:
			radSmi.setSelected(true);
			break;
		case WEBVTT:
			radWebVtt.setSelected(true);
			break;
		default:
			break;
		}	
	}
	
	@Override
	public void save()
	{
		// The group allows only one button to be selected. If none is selected, no branch runs and
		// mInfo keeps its previous format.
		if (radSrt.isSelected())
		{
			mInfo.setFormat(SubtitlesFormat.SRT);
		}
		else if (radSmi.isSelected())
		{
			mInfo.setFormat(SubtitlesFormat.SAMI);
		}
		else if (radEncore.isSelected())
		{
			mInfo.setFormat(SubtitlesFormat.ENCORE);
		}
		else if (radWebVtt.isSelected())
		{
			mInfo.setFormat(SubtitlesFormat.WEBVTT);
		}
	}

	@Override
	public String getPageTitle()
	{
		return getString("Subtitles_Format_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Subtitles_Format_Page_Subtitle");
	}

	/**
	 * There is no page before this one, so Back is disabled.
	 */
	@Override
	public boolean canBack()
	{
		return false;
	}

	@Override
	protected boolean onNextButtonClick()
	{
		save();
		return true;
	}
}

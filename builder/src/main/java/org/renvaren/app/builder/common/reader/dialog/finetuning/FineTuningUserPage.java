/*
 * Asks whether the fine tuning files stay on this computer or go elsewhere, using two grouped
 * radio buttons bound to the shared FineTuningInfo. Each button click saves at once. This keeps
 * the local flag current before the audio and zip pages check isLocal to decide whether they are
 * shown.
 */
package org.renvaren.app.builder.common.reader.dialog.finetuning;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * This class is used to ask the user where the files will be stored.
 */
public class FineTuningUserPage extends BaseWizardPage
{
	private final FineTuningInfo mInfo;
	private final JRadioButton radLocal;
	private final JRadioButton radRemote;

	/**
	 * Initializes a new instance of the <see cref="FineTuningUserPage">FineTuningUserPage</see> class.
	 */
	public FineTuningUserPage(Settings settings, final FineTuningInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout(
			"12dlu, 12dlu, 50dlu:grow, 12dlu",
			"18dlu, pref, 10dlu, 15dlu, 6dlu, 15dlu");
		setLayout(layout);

		// Saving through setLocal also clears copy-audio and zip whenever Local is chosen.
		final ActionListener radListener = e -> save();

		// Row 2
		JLabel lbl1 = buildLabel(getString("Fine_Tuning_User_Info"));
		this.add(lbl1, "2, 2, 2, 1");

		// Row 4
		
		ButtonGroup btnGroup = new ButtonGroup();
		
		radLocal = new JRadioButton(getString("Fine_Tuning_User_Local"), true);
		radLocal.addActionListener(radListener);
		btnGroup.add(radLocal);
		this.add(radLocal, "3, 4, 1, 1");

		// Row 6
		radRemote = new JRadioButton(getString("Fine_Tuning_User_Remote"), false);
		radRemote.addActionListener(radListener);
		btnGroup.add(radRemote);
		this.add(radRemote, "3, 6, 1, 1");
	}

	/**
	 * Initializes the dialog
	 */
	@Override
	public void initialise()
	{
		radLocal.setSelected(mInfo.isLocal());
		// Both buttons are set explicitly so the page matches the info, which may have come from
		// saved preferences.
		radRemote.setSelected(!mInfo.isLocal());
	}

	/**
	 * Save the information
	 */
	@Override
	public void save()
	{
		// Only the Local button is read, because in the group a selected Remote means not local.
		mInfo.setLocal(radLocal.isSelected());
	}

	/**
	 * Gets the page title.
	 */
	@Override
	public String getPageTitle()
	{
        return getString("Fine_Tuning_User_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Fine_Tuning_User_Page_Subtitle");
	}

	@Override
	public boolean canBack()
	{
		// Disabled because the dialog adds this page first, so there is no earlier page.
		return false;
	}

	@Override
	protected boolean onNextButtonClick()
	{
		save();
		return true;
	}
}

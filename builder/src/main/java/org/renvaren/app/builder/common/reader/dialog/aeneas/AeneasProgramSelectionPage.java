/*
 * Wizard page offering a choice between READ_BEYOND and DIDO modes with two radio buttons in one
 * group. initialise selects the button for the mode already in the shared info. onNextButtonClick
 * writes the selection back, so the download later uses the matching repository. Under Flatpak on
 * Linux only DIDO can be chosen. The page is shown only when the settings contain the same key
 * that the wizard checks before it loads the stored mode.
 */
package org.renvaren.app.builder.common.reader.dialog.aeneas;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;

public class AeneasProgramSelectionPage extends BaseWizardPage
{
	// Fields
	private final AeneasInstallInfo mInfo;

	private final JRadioButton mRadReadBeyond;
	private final JRadioButton mRadDido;

	// Constructors

	/**
	 * Creates a new program selection page for Aeneas/Dido.
	 *
	 * @param settings The settings for the page
	 * @param info Install state information
	 */
	public AeneasProgramSelectionPage(Settings settings, AeneasInstallInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
			"18dlu, pref, 8dlu, 15dlu, 4dlu, 15dlu");
		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Aeneas_Install_Wizard_Program_Select_Info"));
		add(lbl, "2, 2, 4, 1");

		ButtonGroup group = new ButtonGroup();
		// These starting selections are replaced by initialise before the page is displayed.
		mRadReadBeyond = new JRadioButton(getString("Aeneas_Install_Wizard_Program_ReadBeyond"), true);
		mRadDido = new JRadioButton(getString("Aeneas_Install_Wizard_Program_Dido"), false);
		group.add(mRadReadBeyond);
		group.add(mRadDido);

		add(mRadReadBeyond, "3, 4, 3, 1");
		add(mRadDido, "3, 6, 3, 1");
	}

	// Methods

	@Override
	public String getPageTitle()
	{
		return getString("Aeneas_Install_Wizard_Program_Select_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Aeneas_Install_Wizard_Program_Select_Page_Subtitle");
	}

	@Override
	public void initialise()
	{
		AeneasProgramMode mode = mInfo.getMode();

		// Under Flatpak, DIDO is forced and READ_BEYOND disabled, whatever mode was stored.
		if (OsUtils.isLinuxFlatpak())
		{
			mRadReadBeyond.setEnabled(false);
			mRadReadBeyond.setSelected(false);
			mRadDido.setSelected(true);
		}
		else
		{
			// Any mode other than DIDO, such as the default, selects READ_BEYOND.
			mRadReadBeyond.setSelected(mode != AeneasProgramMode.DIDO);
			mRadDido.setSelected(mode == AeneasProgramMode.DIDO);
		}
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// The mode changes only when Next is clicked; leaving the page another way keeps the
		// earlier mode.
		mInfo.setMode(mRadDido.isSelected() ? AeneasProgramMode.DIDO : AeneasProgramMode.READ_BEYOND);
		return true;
	}

	@Override
	public boolean isPageShown()
	{
		return (getSettings().hasKey("2402-4537-40F6-BFF6"));
	}
}

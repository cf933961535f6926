package org.renvaren.app.builder.common.reader.dialog.aeneas;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Final wizard page, reporting the install folder and version after a successful install.
 */
public class AeneasStatusPage extends BaseWizardPage
{
	// Fields
	private final AeneasInstallInfo mInfo;
	private final JLabel mLblInfo;

	// Constructors

	/**
	 * Creates a new status page for the Aeneas install wizard.
	 * @param settings The settings for the page
	 * @param info Install state information
	 */
	public AeneasStatusPage(Settings settings, AeneasInstallInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu",
			"18dlu, pref, 8dlu, pref, 8dlu, pref");
		setLayout(layout);

		mLblInfo = buildMultiLineLabel("");
		add(mLblInfo, "2, 2, 1, 1");
	}

	// Methods

	/**
	 * Creates the page display.
	 */
	public void initialise()
	{
		// Built in initialise() rather than the constructor, because the folder and version are
		// only set by earlier pages.
		String msg = getString("Aeneas_Install_Wizard_Status_Success") + "\n\n" +
			getString("Aeneas_Install_Wizard_Status_Folder") + " " + mInfo.getInstallFolder() + "\n" +
			getString("Aeneas_Install_Wizard_Status_Version") + " " + mInfo.getVersion();

		// JLabel renders HTML text, where plain newlines are ignored, so each one is turned into a
		// break.
		mLblInfo.setText("<html>" + msg.replace("\n", "<br>") + "</html>");
	}

	/**
	 * Gets the page title.
	 * @return The title
	 */
	public String getPageTitle()
	{
		return getString("Aeneas_Install_Wizard_Status_Page_Title");
	}

	/**
	 * Gets the page subtitle.
	 * @return The subtitle
	 */
	public String getPageSubtitle()
	{
		return getString("Aeneas_Install_Wizard_Status_Page_Subtitle");
	}

	/**
	 * Gets whether the back button can be clicked to go back from this page.
	 * @return false as backing up is not allowed
	 */
	public boolean canBack()
	{
		// The install has already happened by this point, so there is nothing to go back to.
		return false;
	}

	/**
	 * Gets whether the cancel button can be clicked.
	 * @return false
	 */
	public boolean canCancel()
	{
		return false;
	}

	/**
	 * Indicates whether the next button should be the default push button.
	 * @return true to make the next button the default
	 */
	public boolean isNextButtonDefault()
	{
		return true;
	}
}

/*
 * Install wizard dialog that creates one AeneasInstallInfo and hands it to its four pages in
 * order: program choice, location, download and status. When the settings contain a certain key,
 * the starting mode is read from the "aeneas-mode" preference. The dialog is sized from dialog
 * units with a minimum pixel size. On the final page goNext marks the wizard successful and hides
 * it, after which callers read the chosen mode and folder.
 */
package org.renvaren.app.builder.common.reader.dialog.aeneas;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;

public class AeneasInstallWizard extends BaseWizardDialog
{
	// Fields
	private static final String PANEL_PROGRAM = "Page.Program";
	private static final String PANEL_LOCATION = "Page.Location";
	private static final String PANEL_DOWNLOAD = "Page.Download";
	private static final String PANEL_STATUS = "Page.Status";

	private final AeneasInstallInfo mInfo;

	public AeneasInstallWizard(Window window, Settings settings)
	{
		super(window, StringManager.INSTANCE.getString("Aeneas_Install_Wizard"), settings);

		setSettings(settings);
		mInfo = new AeneasInstallInfo();
		// The program selection page uses the same key to decide whether it is shown, so without
		// it the mode stays READ_BEYOND.
		if (settings.hasKey("2402-4537-40F6-BFF6"))
		{
			AeneasProgramMode mode = AeneasProgramMode.fromString(
				settings.getPreference("aeneas-mode", AeneasProgramMode.READ_BEYOND.getText()));
			// fromString may return null for text it does not recognise, which falls back to
			// READ_BEYOND here.
			mInfo.setMode((mode != null) ? mode : AeneasProgramMode.READ_BEYOND);
		}

		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units scale with the font, so a larger font can make the dialog bigger than the
		// 620 by 320 pixel minimum.
		int height = Math.max(320,
			unitConverter.dialogUnitYAsPixel(260, this));
		int width = Math.max(620,
			unitConverter.dialogUnitXAsPixel(390, this));
		setSize(width, height);
		setLocationRelativeTo(window);

		addPages();
		showFirstPage();
	}

	/**
	 * Adds the pages to be shown for the wizard dialog.
	 */
	private void addPages()
	{
		// The order of these calls sets the order of the pages.
		addPage(new AeneasProgramSelectionPage(getSettings(), mInfo), PANEL_PROGRAM);
		addPage(new AeneasTargetLocationPage(getSettings(), mInfo), PANEL_LOCATION);
		addPage(new AeneasDownloadProgressPage(getSettings(), mInfo), PANEL_DOWNLOAD);
		addPage(new AeneasStatusPage(getSettings(), mInfo), PANEL_STATUS);
	}

	// Methods
	protected void goNext()
	{
		// The dialog is hidden rather than disposed, so getMode and getInstallFolder still work
		// afterwards.
		if (isFinalPage())
		{
			setSuccessful(true);
			setVisible(false);
		}
		else
			showNextPage();
	}

	/**
	 * Returns the selected Aeneas mode.
	 * @return The selected mode
	 */
	public AeneasProgramMode getMode()
	{
		return mInfo.getMode();
	}

	/**
	 * Returns the install folder.
	 * @return The install folder
	 */
	public String getInstallFolder()
	{
		return mInfo.getInstallFolder();
	}
}

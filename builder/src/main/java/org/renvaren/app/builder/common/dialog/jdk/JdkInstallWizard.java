/*
 * Wizard dialog that lets the user choose a folder, downloads and unzips a JDK into it, and then
 * confirms the result. It creates one JdkInstallInfo and gives it to the location, progress and
 * status pages, which read and update it in turn. After the wizard closes, getJdkFolder returns
 * whatever folder those pages left there.
 */
package org.renvaren.app.builder.common.dialog.jdk;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;

public class JdkInstallWizard extends BaseWizardDialog {
	
	private final JdkInstallInfo mJdkInstallInfo;

	private static final String PANEL_LOCATION = "Page.Location"; //$NON-NLS-1$
	private static final String PANEL_DOWNLOAD_INFO = "Page.Download.Info"; //$NON-NLS-1$
	private static final String PANEL_DOWNLOAD_PROGRESS = "Page.Download.Progress"; //$NON-NLS-1$
	private static final String PANEL_STATUS = "Page.Status"; //$NON-NLS-1$
	
	/**
	 * Custom JDK Install Wizard
	 */
	public JdkInstallWizard(Window window, Settings settings) {
		
		super(window, StringManager.INSTANCE.getString("JDK_Install_Wizard"), settings);

		setSettings(settings);

		mJdkInstallInfo = new JdkInstallInfo();

		// size the dialog appropriately for the platform in use
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units scale with the platform font, and the pixel floors keep the dialog at least
		// 600 by 300. For example, if 250 vertical units convert to 420 pixels the height is 420,
		// and if they convert to 260 the height is 300.
		int height = Math.max(300, unitConverter.dialogUnitYAsPixel(250, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(380, this));
		
		setSize(width, height);
		setLocationRelativeTo(window);
		addPages();
		
		showFirstPage();
	}
	
	protected void addPages() {
		
        JdkTargetLocationPage pageLocation = new JdkTargetLocationPage(getSettings(), mJdkInstallInfo);
        addPage(pageLocation, PANEL_LOCATION);
        
       	// The info page is the only page without the shared JdkInstallInfo, because it only
       	// displays text.
       	JdkDownloadInfoPage pageInfo = new JdkDownloadInfoPage(getSettings());
        addPage(pageInfo, PANEL_DOWNLOAD_INFO);

        JdkDownloadProgressPage pageDownload = new JdkDownloadProgressPage(getSettings(), mJdkInstallInfo);
        addPage(pageDownload, PANEL_DOWNLOAD_PROGRESS);
       
        JdkStatusPage pageStatus = new JdkStatusPage(getSettings(), mJdkInstallInfo);
        addPage(pageStatus, PANEL_STATUS);
     }

    @Override
	protected void goNext() {
		// On the last page Next ends the wizard: it is marked successful and hidden, so the caller
		// can still read getJdkFolder.
		if (isFinalPage()) {
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}
	
	@Override
	protected void cancel() {
		super.cancel();
	}
	
	public String getJdkFolder() {
		return mJdkInstallInfo.getJdkFolder();
	}
	
}

/*
 * Wizard page that only informs the user. It lays out two labels in one growing column: a
 * multi-line label with the JDK download size formatted into a localised message, and a label with
 * the number 17 formatted into a localised version message.
 */
package org.renvaren.app.builder.common.dialog.jdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;

public class JdkDownloadInfoPage extends BaseWizardPage {
 	
    public JdkDownloadInfoPage(Settings settings) {
        super(settings);

		FormLayout layout = new FormLayout(
			    "12dlu, 10dlu:grow, 12dlu", // columns
			    "18dlu, pref, 8dlu, pref"); // rows
		
		setLayout(layout);

        // The size is read from BuildEnvironment once, when the page is built, so this text does
        // not change afterwards.
        String downloadMessage = String.format(getString("JDK_Install_Wizard_Download_Progress_Info"), BuildEnvironment.getJdkDownloadZipFileSize());
		JLabel lblDownloadInfo = buildMultiLineLabel(downloadMessage);
		add(lblDownloadInfo, "2, 2, 1, 1");
		
		JLabel lblVersionInfo = buildLabel(String.format(getString("JDK_Install_Wizard_Version_Info"), 17));
		add(lblVersionInfo, "2, 4, 1, 1");
   }
    
	@Override
	public String getPageTitle() {
		return getString("JDK_Install_Wizard_Download_Progress_Page_Title"); //$NON-NLS-1$
	}
	@Override
	public String getPageSubtitle() {
		return getString("JDK_Install_Wizard_Download_Progress_Page_Subtitle"); //$NON-NLS-1$
	}
	
}

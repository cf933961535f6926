/*
 * Shows an informational JDK install wizard page with no controls: the constructor lays out two
 * labels, one giving the download size from BuildEnvironment and one giving the version.
 */
package org.renvaren.app.builder.common.dialog.jdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class JdkDownloadInfoPage extends BaseWizardPage {
    public JdkDownloadInfoPage(Settings settings) {
        super(settings);

        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",
                "18dlu, pref, 8dlu, pref");

        setLayout(layout);

        String downloadMessage = StringUtils.format(getString("JDK_Install_Wizard_Download_Progress_Info"), BuildEnvironment.getJdkDownloadZipFileSize());
        JLabel lblDownloadInfo = buildMultiLineLabel(downloadMessage);
        add(lblDownloadInfo, "2, 2, 1, 1");

        // The version is the fixed number 17 formatted into the localized message, not a value
        // read from BuildEnvironment.
        JLabel lblVersionInfo = buildLabel(StringUtils.format(getString("JDK_Install_Wizard_Version_Info"), 17));
        add(lblVersionInfo, "2, 4, 1, 1");
    }

    @Override
    public String getPageTitle() {
        return getString("JDK_Install_Wizard_Download_Progress_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("JDK_Install_Wizard_Download_Progress_Page_Subtitle");
    }
}

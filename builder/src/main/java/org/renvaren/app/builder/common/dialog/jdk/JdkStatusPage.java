/*
 * Final wizard page that checks the installed JDK and shows its folder and version. initialise
 * resolves the folder from the shared JdkInstallInfo and validates it through BuildEnvironment. If
 * the folder is valid, it writes it back, so the wizard reports the checked location. Cancel is
 * disabled here and Next is always accepted, which finishes the wizard.
 */
package org.renvaren.app.builder.common.dialog.jdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;

public class JdkStatusPage extends BaseWizardPage {

	private final JdkInstallInfo mJdkInstallInfo;
	private final JLabel mJdkFolder;
	private final JLabel mJdkVersion;
	
    public JdkStatusPage(Settings settings, JdkInstallInfo jdkInstallInfo) {
        super(settings);

		mJdkInstallInfo = jdkInstallInfo;
		
		FormLayout layout = new FormLayout(
			    "12dlu, 12dlu, 80dlu, 90dlu, 0dlu:grow, 12dlu", // columns
			    "18dlu, pref, 8dlu, 12dlu, 3dlu, 12dlu"); // rows
		setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("JDK_Install_Wizard_Status_Info"));
		add(lbl, "2, 2, 4, 1");
		
		lbl = buildLabel(getString("JDK_Install_Wizard_Status_Folder"));
		add(lbl, "3, 4, 1, 1");
		mJdkFolder = buildLabel("");
		add(mJdkFolder, "4, 4, 2, 1");
		
		lbl = buildLabel(getString("JDK_Install_Wizard_Status_Version"));
		add(lbl, "3, 6, 1, 1");
		mJdkVersion = buildLabel("");
		add(mJdkVersion, "4, 6, 2, 1");
	}
    
	@Override
	public void initialise() {
		// Uses the BuildEnvironment held by the settings, while the installer creates its own
		// instance.
		BuildEnvironment build = getSettings().getBuildEnv();
	    String jdkFolder = mJdkInstallInfo.getJdkFolder();
	    // The installer may already have stored a nested folder. The Mac lookup is repeated here
	    // on whatever folder is currently stored.
	    if (OsUtils.isMac()) {
	    	// on the Mac the folder can be many levels below the folder that was specified
	    	jdkFolder = build.getMacJdkFolder(jdkFolder);
	    }
	    
	    // validateJdkFolder receives this page as its parent and returns null when no valid JDK is
	    // found. In that case the stored folder is left as it is and both labels stay empty.
	    jdkFolder = build.validateJdkFolder(this, jdkFolder);
	    if (jdkFolder != null) {
	    	// A JDK is available and valid at the given folder location, so display the folder for the user to see.
	    	mJdkInstallInfo.setJdkFolder(jdkFolder);
	    	mJdkFolder.setText(jdkFolder);
	    	mJdkVersion.setText(build.getJdkVersionString(jdkFolder));
	   }
	}

	@Override
	public String getPageTitle() {
		return getString("JDK_Install_Wizard_Status_Page_Title"); //$NON-NLS-1$
	}
	@Override
	public String getPageSubtitle() {
		return getString("JDK_Install_Wizard_Status_Page_Subtitle"); //$NON-NLS-1$
	}

	@Override
	protected boolean onNextButtonClick() {
		return true;
	}
	
	/**
	 * Cancel is refused because the JDK is already downloaded and unzipped when this page appears.
	 */
	@Override
	public boolean canCancel() {
		return false;
	}
}

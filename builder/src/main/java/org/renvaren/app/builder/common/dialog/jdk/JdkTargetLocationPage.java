/*
 * First wizard page, where the user chooses the folder to install the JDK into. initialise
 * proposes a folder name that does not exist yet: under the parent of ProgramFiles on Windows, or
 * under the user documents folder on Linux and Mac. The user can type another path or browse for
 * one. Each text edit notifies the wizard, canNext allows Next only for non-blank text, and Next
 * stores the trimmed path in the shared JdkInstallInfo.
 */
package org.renvaren.app.builder.common.dialog.jdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class JdkTargetLocationPage extends BaseWizardPage {
	private final JdkInstallInfo mJdkInstallInfo;
	
 	private final JTextField txtLocation;

    public JdkTargetLocationPage(Settings settings, JdkInstallInfo jdkInstallInfo) {
        super(settings);

		mJdkInstallInfo = jdkInstallInfo;
		
		FormLayout layout = new FormLayout(
			    "12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu", // columns
			    "18dlu, pref, 8dlu, 15dlu"); // rows
		
		setLayout(layout);
		
		// Each document change notifies the wizard, so canNext can be checked again as the user
		// types.
		SimpleDocumentListener listener = e -> {
			notifyPageContentsChanged();
		};

		JLabel lbl = buildMultiLineLabel(getString("JDK_Install_Wizard_Location_Info"));
		add(lbl, "2, 2, 5, 1");
		
 		txtLocation = new JTextField();
		add(txtLocation, "4, 4, 1, 1");
		// A preferred width of one column stops the field's own width from deciding the size of
		// the growing column.
		txtLocation.setColumns(1);
 		txtLocation.getDocument().addDocumentListener(listener);
    	JButton btnBrowse = new JButton();
    	btnBrowse.setText(getString("Button_Browse"));
    	btnBrowse.addActionListener(e -> {
 			selectFolder();
		});
    	add(btnBrowse, "6, 4, 1, 1");

    }
    
    private void selectFolder() {
		String title = getString("Select_Folder");
		String startDir = "";
		if (! FileUtils.directoryExists(startDir)) {
			startDir = OsUtils.isWindows() ?
					FileUtils.getParentDir(System.getenv("ProgramFiles"))
				:
					"";
		}
		// A null result, as from a cancelled chooser, keeps the current text. The wizard is
		// notified in either case.
		String dir = DialogUtils.directoryChooser(startDir, title, this);
		if (dir != null) {
			txtLocation.setText(dir);
		}
		notifyPageContentsChanged();
    }

	@Override
	public void save() {
		// Trimming here matches canNext and hasJdkFolder, so a path made only of spaces is stored
		// as blank and refused.
		mJdkInstallInfo.setJdkFolder(txtLocation.getText().trim());
	}
	
	@Override
	public void initialise() {
		String baseFolder = "";
		// Operating systems not listed here leave baseFolder blank, so no folder is proposed and
		// Next stays disabled until the user enters one.
		switch (OsUtils.getOS()) {
		case Windows:
			String rootDir = FileUtils.getParentDir(System.getenv("ProgramFiles"));
			baseFolder = FileUtils.fileSep(rootDir, "jdk");
			break;
		case Linux:
		case Mac:
			String usersDir = getSettings().getUserDocumentsFolder();
			baseFolder = FileUtils.fileSep(usersDir, "JDK");
			break;
		default:
			break;
		}
		if (StringUtils.isNotBlank(baseFolder)) {
			// find a folder name that does not exist yet
			String sdkFolder = baseFolder;
			// i starts at 1 and is incremented before it is used, so suffixes begin at 2. If jdk
			// and jdk2 both exist, jdk3 is proposed.
			int i = 1;
			while(FileUtils.directoryExists(sdkFolder)) {
				i++;
				sdkFolder = baseFolder + i;
			}
			
			txtLocation.setText(sdkFolder);
		}
	}

	@Override
	public String getPageTitle() {
		return getString("JDK_Install_Wizard_Location_Page_Title"); //$NON-NLS-1$
	}
	@Override
	public String getPageSubtitle() {
		return getString("JDK_Install_Wizard_Location_Page_Subtitle"); //$NON-NLS-1$
	}

	@Override
	protected boolean onNextButtonClick() {
		// Saves first, so hasJdkFolder checks the text that was just entered.
		save();
		return mJdkInstallInfo.hasJdkFolder();
	}
	
	@Override
	public boolean canNext() {
		
		// next only allowed if a filename has been specified
		String filename = txtLocation.getText().trim();
		return StringUtils.isNotBlank(filename);
	}

}

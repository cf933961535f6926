/*
 * Wizard page that asks where the downloaded Android command-line tools zip is and records that
 * path in the shared AndroidSdkInfo. initialise pre-fills the field with the highest-numbered
 * matching zip in a Downloads folder, and Browse lets the user pick another zip. Each edit
 * notifies the wizard, canNext allows moving on once the field is not blank, and the Next handler
 * calls save to copy the trimmed path into AndroidSdkInfo. The page appears only while the SDK is
 * downloaded but not yet unzipped.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.layout.FormLayout;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AndroidSdkZipFileLocationPage extends BaseWizardPage {

	private final JTextField txtLocation;
	private final AndroidSdkInfo mAndroidSdkInfo;

	/**
	 * Create the panel.
	 */
	public AndroidSdkZipFileLocationPage(Settings settings, AndroidSdkInfo info) {
		super(settings);
		mAndroidSdkInfo = info;
		
		// The constraint strings below read as column, row, column span, row span, so the info
		// labels span columns 2 to 6 while the field sits in the growing column 4 with the button
		// in column 6.
		FormLayout formLayout = new FormLayout(
				"12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
				"18dlu, pref, 8dlu, 15dlu, 15dlu, pref, 6dlu, pref");
		setLayout(formLayout);

		// Every change to the location text notifies the wizard, so the Next state follows what is
		// typed.
		SimpleDocumentListener listener = e -> notifyPageContentsChanged();

		JLabel lbl;
		lbl = buildMultiLineLabel(getString("Android_SDK_Install_Wizard_ZipFile_Location_Info"));
		this.add(lbl, "2, 2, 5, 1");

		txtLocation = new JTextField();
		this.add(txtLocation, "4, 4, 1, 1");
		txtLocation.setColumns(1);
		txtLocation.getDocument().addDocumentListener(listener);
		
		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(e -> selectFile());
		this.add(btnBrowse, "6, 4, 1, 1");

		getSettings().getBuildEnv();
		// The expected tools zip filename is put into both hint labels so the user knows which
		// file to look for.
		String sampleFilename = BuildEnvironment.getAndroidCommandLineToolsFilename();
		
		lbl = buildMultiLineLabel(String.format(
				getString("Android_SDK_Install_Wizard_ZipFile_Location_Info_Filename_1"), sampleFilename));
		this.add(lbl, "2, 6, 5, 1");

		lbl = buildMultiLineLabel(String.format(
				getString("Android_SDK_Install_Wizard_ZipFile_Location_Info_Filename_2"), sampleFilename));
		this.add(lbl, "2, 8, 5, 1");

	}

	private void selectFile() {
		String startDir = "";
		
		if (!FileUtils.directoryExists(startDir)) {
			startDir = getDefaultFolder();
		}
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(getString("Select_File"));
		
		FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Zip_Files") + " (*.zip)", "zip");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		
	     int returnVal = fileChooser.showOpenDialog(this);
	     if(returnVal == JFileChooser.APPROVE_OPTION) {
	    	 String filename = fileChooser.getSelectedFile().getPath();
	        txtLocation.setText(filename);
	        notifyPageContentsChanged();
	     }
	}

	private String getDefaultFolder() {
		// Places a Downloads folder beside the documents folder: a documents folder of
		// /home/u/Documents gives /home/u/Downloads, and if that folder does not exist startDir is
		// cleared.
		String startDir = FileUtils.fileSep(FileUtils.getParentDir(getSettings().getUserDocumentsFolder()), "Downloads");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		return startDir;
	}
	
	@Override
	public void save() {
		mAndroidSdkInfo.setToolsZipFilename(txtLocation.getText().trim());
	}

	@Override
	public void initialise() {
		String defaultFolder = getDefaultFolder();
		if (FileUtils.directoryExists(defaultFolder)) {
			String latestCommandLineZipFilename = null;
			// Only names that start with "commandlinetools" (case-sensitive) and end in a zip
			// extension (any case) count. Because the running maximum starts at 0, a file whose
			// number is 0 or less is never picked, and when two numbers are equal the first file
			// listed is kept.
			int latestCommandLineZipNumber = 0;
			List<String> filenames = FileUtils.getFilenameList(defaultFolder);
			for (String filename : filenames) {
				String ext = FileUtils.getFilenameExt(filename);
				if (filename.startsWith("commandlinetools") && "zip".equalsIgnoreCase(ext)) {
					int number = StringUtils.getFirstDigitsAsInt(filename);
					if (number > latestCommandLineZipNumber) {
						latestCommandLineZipFilename = filename;
						latestCommandLineZipNumber = number;
					}
				}
			}
			if (StringUtils.isNotBlank(latestCommandLineZipFilename)) {
				txtLocation.setText(FileUtils.fileSep(defaultFolder, latestCommandLineZipFilename));
			}
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Android_SDK_Install_Wizard_ZipFile_Location_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Android_SDK_Install_Wizard_ZipFile_Location_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		// store the selected zip file location
		save();
		return true;
	}

	@Override
	public boolean canNext() {
		// Only checks that the text is not blank; whether the file exists is not tested here.
		String filename = txtLocation.getText().trim();
		return StringUtils.isNotBlank(filename);
	}

	@Override
	public boolean isPageShown() {
		// Only show this page when the SDK is downloaded but not yet unzipped
		return (mAndroidSdkInfo.isDownloaded() && !mAndroidSdkInfo.isUnzipped());
	}

}

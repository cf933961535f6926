/*
 * A wizard page where the user types the path of an image placements text file, or picks one with
 * a file chooser. Each edit to the text field, and each file picked, calls
 * notifyPageContentsChanged. canNext() allows Next only when the trimmed path is not blank. On
 * Next, save() copies the field text into the shared ImagePlacementInfo. The chooser opens in a
 * remembered "placements" folder, and that folder is updated after each file is picked.
 */
package org.renvaren.app.builder.common.reader.dialog.images;

import com.jgoodies.forms.layout.FormLayout;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ImagePlacementFilePage extends BaseWizardPage {
	private final ImagePlacementInfo mInfo;
	private final JTextField txtInputFile;
	
	public ImagePlacementFilePage(Settings settings, ImagePlacementInfo info) {
		super(settings);
		mInfo = info;
		
		// Fires on every document change, whether the user types or selectFile() sets the text.
		SimpleDocumentListener listener = e -> notifyPageContentsChanged();
		
		// formatting details use on the page
		FormLayout layout = new FormLayout("12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
								"18dlu, pref, 6dlu, 15dlu");
		setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("Image_Placement_Wizard_File_Info"));
		add(lbl, "2, 2, 5, 1");

		txtInputFile = new JTextField();
		add(txtInputFile, "4, 4, 1, 1");
		// Keeps the field's preferred width tiny, so the growing layout column sets its width
		// instead of its contents.
		txtInputFile.setColumns(1);
		txtInputFile.getDocument().addDocumentListener(listener);

		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(e -> selectFile());
		add(btnBrowse, "6, 4, 1, 1");
		
		updateControls();
	}
	
	/**
	 * Display a dialog box allowing the user to select the input file.
	 */
	private void selectFile() {
		JFileChooser dlg = new JFileChooser();
		String startDir = getDefaultPlacementsFolder();
		dlg.setCurrentDirectory(new File(startDir));
		dlg.setDialogTitle(getString("Image_Placement_Wizard_Select_File"));
		dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The text file filter is picked at first, but the accept-all filter stays on so other
		// file types can still be chosen.
		FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Text_File") + " (*.txt)", "txt");
		dlg.addChoosableFileFilter(filter);
		dlg.setFileFilter(filter);
		dlg.setAcceptAllFileFilterUsed(true);

		int result = dlg.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			String filename = dlg.getSelectedFile().getPath();
			// Stores the chosen file's folder as the "placements" default, so the next browse,
			// here or later, opens there.
			getSettings().setDefaultFolder("placements", FileUtils.filePath(filename));
			txtInputFile.setText(filename);
			notifyPageContentsChanged();
		}
	}

	/**
	 * Get the default folder the user has been using to store placement files
	 * 
	 * @return The path of the default placements folder
	 */
	private String getDefaultPlacementsFolder() {
		String startDir;
		startDir = getSettings().getDefaultFolder("placements");
		// When the saved folder is missing, the code falls back to a Placements folder under the
		// apps folder and creates it so the chooser has a real directory to open.
		if (!FileUtils.directoryExists(startDir)) {
			// Application Folder (User's Documents Folder)
			startDir = FileUtils.fileSep(getSettings().getAppsFolderInMyDocuments(), "Placements");
			FileUtils.makeDirectories(startDir);
		}
		return startDir;
	}
	
	private void updateControls() {
		
	}
	
	@Override
	public void initialise() {
	}

	@Override
	public void save() {
		// Stores the text untrimmed. canNext() trims only for its check, so " a.txt " passes and
		// is saved with its spaces.
		mInfo.setInputFilename(txtInputFile.getText());
	}

	@Override
	public String getPageTitle() {
		return getString("Image_Placement_Wizard_File_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Image_Placement_Wizard_File_Page_Subtitle");
	}
	
	@Override
	public boolean canNext() {
		// A field holding only spaces counts as empty, so Next stays blocked.
		String filename = txtInputFile.getText().trim();
		return StringUtils.isNotBlank(filename);
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}
}

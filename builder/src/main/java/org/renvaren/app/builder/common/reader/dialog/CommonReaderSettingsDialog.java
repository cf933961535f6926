package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.SettingsDialog;
import org.renvaren.app.builder.common.dialog.storybuilder.StoryBuilderDownloadWizard;
import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainApiKey;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.FileIncludeMode;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class provides an interactive dialog for changing settings for the app.
 */
public class CommonReaderSettingsDialog extends SettingsDialog
{
	private JRadioButton radAudioLink;
	private JTextField txtDownloadsFolder;
	private JTextField txtSlideshowsDir;
	private JTextField txtLibreOfficeProgramDir;
	private JRadioButton radAeneasInstaller;
	private JRadioButton radAeneasDido;
	private JTextField txtBibleBrainApiKey;

	/**
	 * Create the dialog.
	 */
	public CommonReaderSettingsDialog(Window window, CommonReaderSettings settings)
	{
		super(window, settings);
	}
	
	/**
	 * Save settings from the UI when the user 'OKs' the dialog.
	 */
	@Override
	protected void saveSettings()
	{
		// The base class saves its own tabs before the reader-specific values below.
		super.saveSettings();
		
		CommonReaderSettings settings = getSabSettings();
		
		// Save the audio file path mode setting.
		if (radAudioLink.isSelected())
			settings.setAudioFileIncludeMode(FileIncludeMode.LINK_TO_EXISTING_FILE);
		else
			settings.setAudioFileIncludeMode(FileIncludeMode.COPY_FILE_TO_APPDEF_DATA);
		
		// Save the downloads folder
		String downloadsFolder = txtDownloadsFolder.getText().trim();
		// An empty or nonexistent downloads path is ignored, so the previously saved folder
		// survives; the slideshow and LibreOffice folders below are saved without this check, even
		// when blank.
		if (FileUtils.directoryExists(downloadsFolder))
			settings.setDefaultFolder("downloads", downloadsFolder);
		
		// Save the slideshow templates folder
		if (txtSlideshowsDir != null)
		{
			String slideshowsFolder = txtSlideshowsDir.getText().trim();
			settings.setDefaultFolder("slideshows", slideshowsFolder);
		}
		
		// Save the LibreOffice program files folder
		if (txtLibreOfficeProgramDir != null)
		{
			String libreOfficeFolder = txtLibreOfficeProgramDir.getText().trim();
			settings.setDefaultFolder("libreoffice", libreOfficeFolder);
		}
		// Save the FCBH API KEY
		if (txtBibleBrainApiKey != null)
		{
			// Called only when the FCBH tab was built, so an SAB-only key is never overwritten
			// from a dialog that did not show it. The raw text is passed untrimmed, unlike the
			// folder fields.
			BibleBrainApiKey.save(settings, txtBibleBrainApiKey.getText());
		}
		// The Aeneas tab is optional, so a null button means the preference is not changed. If
		// neither radio is selected, the stored mode is kept as it was.
		if (radAeneasInstaller != null)
		{
			if (radAeneasInstaller.isSelected())
				settings.setPreference("aeneas-mode",
					AeneasProgramMode.READ_BEYOND.getText());
			else if (radAeneasDido.isSelected())
				settings.setPreference("aeneas-mode",
					AeneasProgramMode.DIDO.getText());
		}
	}
	
	// Convenient type conversion.
	private CommonReaderSettings getSabSettings()
	{
		return (CommonReaderSettings)getSettings();
	}

	//*****************************************************************************************************************
	// Build the UI.
	//*****************************************************************************************************************

	/**
	 * Add the tab items for Files, Slideshows, FCBH and Aeneas.
	 */
	@Override
	protected void buildTabs(JTabbedPane tabbedPane)
	{
		// Base tabs come first, so these tabs are appended after them.
		super.buildTabs(tabbedPane);
		
		JPanel pnlFiles = buildFilesPanel();
		tabbedPane.addTab(getString("Files"), pnlFiles);

		// The Slideshows and FCBH tabs, and therefore their fields, exist only for SAB settings;
		// saveSettings relies on the null fields to skip them.
		if (getSettings().isSab()) {
			JPanel pnlSlideshows = buildSlideshowsPanel();
			tabbedPane.addTab(getString("Slideshows"), pnlSlideshows);

			JPanel pnlFcbh = buildFcbhPanel();
			tabbedPane.addTab(getString("Settings_Tab_FCBH"), pnlFcbh);
		}
		// The Aeneas tab is shown only when this key is present; otherwise its radio buttons stay
		// null.
		if (getSettings().hasKey("2402-4537-40F6-BFF6"))
		{
			JPanel pnlAeneas = buildAeneasPanel();
			tabbedPane.addTab("Aeneas", pnlAeneas);
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Files tab
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Build the Files tab panel.
	 */
	private JPanel buildFilesPanel()
	{
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 100dlu:grow, 6dlu, 90dlu, 6dlu", 
				"10dlu, 12dlu, pref, 8dlu, 15dlu, 4dlu, 15dlu, 15dlu, 12dlu, 1dlu, pref, 2dlu, 15dlu");
		panel.setLayout(layout);
        
        JLabel lbl;
		
        // Audio file setting section title.
        lbl = buildBoldLabel(getString("Settings_Files_Audio_Files"));
        panel.add(lbl, "2, 2, 3, 1");

        // Audio file setting section explanation.
        lbl = buildMultiLineLabel(getString("Settings_Files_Audio_Files_Info"));
        panel.add(lbl, "2, 3, 3, 1");
        
        // If the stored mode matches neither constant, both radios start unselected and saving
        // records COPY_FILE_TO_APPDEF_DATA.
        FileIncludeMode includeMode = getSabSettings().getAudioFileIncludeMode();
        
        // Button for including audio path.
        radAudioLink = new JRadioButton(getString("Settings_Files_Link"), (includeMode == FileIncludeMode.LINK_TO_EXISTING_FILE));
        panel.add(radAudioLink, "3, 5, 3, 1");
        
        // Button for including audio file.
        JRadioButton radAudioCopy = new JRadioButton(getString("Settings_Files_Copy"), (includeMode == FileIncludeMode.COPY_FILE_TO_APPDEF_DATA));
        panel.add(radAudioCopy, "3, 7, 3, 1");
        
        // Create button group for the two radio buttons.
		ButtonGroup audioGroup = new ButtonGroup();
		
		// Add the two radio buttons.
		audioGroup.add(radAudioLink);
		// Grouping makes the choice exclusive, so saveSettings only needs to test the link button.
		audioGroup.add(radAudioCopy);
		
		// Fine-Tune Timing section.
        lbl = buildBoldLabel(getString("Settings_Fine_Tune_Timings"));
        panel.add(lbl, "2, 9, 4 1");
        
        // Download folder setting section explanation.
        lbl = buildMultiLineLabel(getString("Settings_Fine_Tune_Timings_Info"));
        panel.add(lbl, "2, 11, 4, 1");
        
        // Text box for specifying the downloads folder.
        txtDownloadsFolder = new JTextField();
        panel.add(txtDownloadsFolder, "2, 13, 2, 1");
        // A single column keeps the preferred width small so the form column, not the text,
        // decides the width.
        txtDownloadsFolder.setColumns(1);
        txtDownloadsFolder.setText(getSettings().getDefaultFolder("downloads"));
        
        // Button for browsing for the downloads folder.
        JButton btnDownloadsBrowse = new JButton();
        btnDownloadsBrowse.setText(getString("Button_Browse"));
        btnDownloadsBrowse.addActionListener(e -> selectDownloadsFolder());
        panel.add(btnDownloadsBrowse, "5, 13, 1, 1");
        
        return panel;
	}

	//---------------------------------------------------------------------------------------------------------------
	// FCBH Panel
	//---------------------------------------------------------------------------------------------------------------
	
	private JPanel buildFcbhPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 70dlu, 180dlu, 10dlu:grow, 6dlu",
				"10dlu, 12dlu, pref, pref, 8dlu, 15dlu");
		panel.setLayout(layout);

		// Title
		JLabel lbl;
		lbl = buildBoldLabel(getString("Add_Video_Wizard_Api_Key_Page_Title"));
		panel.add(lbl, "2, 2, 4, 1");

		lbl = buildMultiLineLabel(getString("Settings_FCBH_Api_Key_Info"));
		panel.add(lbl, "2, 3, 4, 1");

		LinkLabel lnkRequest = new LinkLabel(getString("Settings_FCBH_Api_Key_Request"));
		lnkRequest.setListener(link -> FileUtils.viewWebsite("https://4.dbt.io/api_key/request"));
		panel.add(lnkRequest, "2, 4, 4, 1");

		lbl = buildLabel(getString("Add_Video_Wizard_Api_Key"));
		panel.add(lbl, "3, 6, 1, 1");
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
		// Presentation mode masks the key in a password field; both field types extend JTextField,
		// so the save path is the same.
		txtBibleBrainApiKey = (presentationMode) ? new JPasswordField() : new JTextField();
		txtBibleBrainApiKey.setText(BibleBrainApiKey.get(getSettings()));
		panel.add(txtBibleBrainApiKey, "4, 6, 1, 1");
		return panel;
	}

	/**
	 * Let the user choose the downloads folder.
	 */
	private void selectDownloadsFolder()
	{
        // Get the starting directory.
		String title = getString("Settings_Select_Downloads_Folder");
		String startDir = getSettings().getDefaultFolder("downloads");
		// A missing or deleted saved folder falls back to the user's home directory.
		if (!FileUtils.directoryExists(startDir))
			startDir = System.getProperty("user.home");

		// Show the folder chooser dialog.
		String dir = DialogUtils.directoryChooser(startDir, title, this);
		// Null means the chooser was cancelled, so the field keeps its current text.
		if (dir != null)
			txtDownloadsFolder.setText(dir);
	}
	
	/**
	 * Launch the 'Download a Slideshow Template' Wizard and link in the newly downloaded templates.
	 */
	private void launchStoryBuilderDownloadWizard()
	{
        // Launch the 'Download a Slideshow Template' wizard.
		StoryBuilderDownloadWizard wiz = new StoryBuilderDownloadWizard(getRootWindow(), getSettings());
		wiz.setVisible(true);

        // Did the wizard download and extract the templates?
		if (wiz.isSuccessful())
		{
			// Set the templates directory name.
			txtSlideshowsDir.setText(wiz.getTemplateFolder());
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Slideshows tab
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Build the Slideshows tab panel.
	 */
	private JPanel buildSlideshowsPanel()
	{
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 100dlu:grow, 6dlu, 90dlu, 6dlu, 90dlu, 6dlu", 
				"10dlu, 12dlu, pref, 3dlu, 15dlu, 20dlu, 12dlu, pref, 3dlu, 15dlu, 2dlu, 15dlu");
		panel.setLayout(layout);
        
        JLabel lbl;
		
		//*********************************************************************************************************
        // Slideshow templates section
        //*********************************************************************************************************
		
        // Slideshow setting section title.
        lbl = buildBoldLabel(getString("Slideshow_Settings_Templates"));
        panel.add(lbl, "2, 2, left, center");
        
        // Resources section.
        LinkLabel lblSlideshowInfo = new LinkLabel(getString("Slideshow_Settings_Templates_Info"));
        lblSlideshowInfo.setListener(link -> viewWebsiteResourcesPage());
        panel.add(lblSlideshowInfo, "2, 3, 5, 1");
        
        // Text box for specifying the slideshow templates directory.
        txtSlideshowsDir = new JTextField();
        panel.add(txtSlideshowsDir, "2, 5, 1, 1");
        txtSlideshowsDir.setColumns(1);
        txtSlideshowsDir.setText(getSettings().getDefaultFolder("slideshows"));
        
        // Button for browsing for the slideshow templates folder.
        JButton btnSlideshowsBrowse = new JButton();
        btnSlideshowsBrowse.setText(getString("Button_Browse"));
        btnSlideshowsBrowse.addActionListener(e -> selectSlideshowTemplatesFolder());
        panel.add(btnSlideshowsBrowse, "4, 5, 1, 1");
        
        // Button for starting the 'Download a Slideshow Template' Wizard.
        JButton btnDownloadTemplates = new JButton();
        btnDownloadTemplates.setText(getString("StoryBuilder_Download_Wizard_Button"));
        btnDownloadTemplates.addActionListener(e -> launchStoryBuilderDownloadWizard());
        panel.add(btnDownloadTemplates, "6, 5, 1, 1");

		//*********************************************************************************************************
		// LibreOffice section
		//*********************************************************************************************************

		// LibreOffice location section title.
        JLabel lblAdkLocation = buildBoldLabel(getString("Slideshow_Settings_LibreOffice"));
        panel.add(lblAdkLocation, "2, 7, left, center");
        
        // Explanation and text box for specifying the LibreOffice program files directory.
        lbl = buildMultiLineLabel(getString("Slideshow_Settings_LibreOffice_Info"));
        panel.add(lbl, "2, 8, 5, 1");
        txtLibreOfficeProgramDir = new JTextField();
        panel.add(txtLibreOfficeProgramDir, "2, 10, 3, 1");
        txtLibreOfficeProgramDir.setColumns(1);

		String programsDir = "";
		String defaultProgramDir = "";
		// For an unrecognised OS both strings stay "", so no default is applied and the browse
		// button starts from whatever the chooser does with "".
		switch (OsUtils.getOS())
		{
			case Windows:
				// ProgramFiles normally holds e.g. "C:\Program Files", giving "C:\Program
				// Files\LibreOffice\program".
				programsDir = System.getenv("ProgramFiles");
				defaultProgramDir = FileUtils.fileSep(programsDir, "LibreOffice", "program");
				break;
			case Mac:
				programsDir = "/Applications";
				defaultProgramDir = "/Applications/LibreOffice.app/Contents/MacOS";
				break;
			case Linux:
				programsDir = "/usr/lib";
				defaultProgramDir = "/usr/lib/libreoffice/program";
				break;
			default:
				break;
		}

		// Fills in the platform's usual LibreOffice location only when the saved folder is missing
		// and that default exists; this writes straight into the settings while the dialog is
		// being built, before the user presses OK.
		if (!FileUtils.directoryExists(getSettings().getDefaultFolder("libreoffice")) &&
			FileUtils.directoryExists(defaultProgramDir))
			getSettings().setDefaultFolder("libreoffice", defaultProgramDir);
        txtLibreOfficeProgramDir.setText(getSettings().getDefaultFolder("libreoffice"));
        
        // Button for browsing for the LibreOffice program files folder.
        JButton btnLOBrowse = new JButton();
        btnLOBrowse.setText(getString("Button_Browse"));
		// The lambda needs an effectively final copy, since programsDir is reassigned in the
		// switch.
		String selectProgramsDir = programsDir;
		btnLOBrowse.addActionListener(e -> selectLibreOfficeProgramFolder(selectProgramsDir));
        panel.add(btnLOBrowse, "6, 10, 1, 1");

		return panel;
	}

	/**
	 * Let the user choose the LibreOffice program files folder.
	 */
	private void selectLibreOfficeProgramFolder(String programsDir)
	{
        // Get the starting directory.
		String title = getString("Slideshow_Settings_LibreOffice_Select_Folder");
		String startDir = getSettings().getDefaultFolder("libreoffice");
		// Falls back to the platform programs folder computed when the panel was built.
		if (!FileUtils.directoryExists(startDir))
			startDir = programsDir;

		// Show the folder chooser dialog.
		String dir = DialogUtils.directoryChooser(startDir, title, this);
		if (dir != null)
			txtLibreOfficeProgramDir.setText(dir);
	}
	
	/**
	 * Let the user choose the slideshow templates folder.
	 */
	private void selectSlideshowTemplatesFolder()
	{
        // Get the starting directory.
		String title = getString("Slideshow_Settings_Templates_Select_Folder");
		String startDir = getSettings().getDefaultFolder("slideshows");
		// Starts in the user's documents folder when no valid templates folder is saved yet.
		if (!FileUtils.directoryExists(startDir))
			startDir = getSettings().getUserDocumentsFolder();

		// Show the folder chooser dialog.
		String dir = DialogUtils.directoryChooser(startDir, title, this);
		if (dir != null)
			txtSlideshowsDir.setText(dir);
	}
	
	/**
	 * View the resources page of the app website.
	 */
	private void viewWebsiteResourcesPage()
	{
		FileUtils.viewWebsite(getSettings().getWebsiteUrl() + "/resources");
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Aeneas tab
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Build the Aeneas tab panel.
	 */
	private JPanel buildAeneasPanel()
	{
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 100dlu:grow, 6dlu, 90dlu, 6dlu", 
				"10dlu, 12dlu, pref, 8dlu, 15dlu, 4dlu, 15dlu, 4dlu, 15dlu, 15dlu, 12dlu, 1dlu, pref, 2dlu, 15dlu");
		panel.setLayout(layout);
        
		// Title for Aeneas
        JLabel lbl;
        lbl = buildBoldLabel(getString("Settings_Aeneas_Program"));
        panel.add(lbl, "2, 2, 3, 1");
        
		lbl = buildMultiLineLabel(getString("Settings_Aeneas_Program_Info"));
		panel.add(lbl, "2, 3, 3, 1");

        // Fall back to the installer when Dido is not available.
		String didoPath = getDidoCliPath();
		AeneasProgramMode aeneasMode = AeneasProgramMode.fromString( getSabSettings().getPreference(
			"aeneas-mode", AeneasProgramMode.READ_BEYOND.getText()));
		// An unknown stored mode or a missing Dido executable forces the installer option, so the
		// Dido radio is never shown selected while disabled.
		if (aeneasMode == null || StringUtils.isBlank(didoPath))
			aeneasMode = AeneasProgramMode.READ_BEYOND;
		
		// Button for using the installed Aeneas program.
		ButtonGroup aeneasGroup = new ButtonGroup();
		radAeneasInstaller = new JRadioButton(getString("Settings_Aeneas_Program_Installer"),
			aeneasMode == AeneasProgramMode.READ_BEYOND);
		aeneasGroup.add(radAeneasInstaller);
		panel.add(radAeneasInstaller, "3, 5, 3, 1");
		// The constructor already sets this state; the explicit calls repeat it after the buttons
		// are added to the group.
		radAeneasInstaller.setSelected(aeneasMode == AeneasProgramMode.READ_BEYOND);
        
        // Button for using Dido.
		radAeneasDido = new JRadioButton(getString("Settings_Aeneas_Program_Dido"),
			aeneasMode == AeneasProgramMode.DIDO);
		aeneasGroup.add(radAeneasDido);
		panel.add(radAeneasDido, "3, 7, 3, 1");
		// Dido can only be chosen when its executable was found in the configured "dido" folder.
		radAeneasDido.setEnabled(StringUtils.isNotBlank(didoPath));
		radAeneasDido.setSelected(aeneasMode == AeneasProgramMode.DIDO);

		return panel;
	}
	
	/**
	 * Returns the full path of the Dido executable, or "" when it does not exist, so callers test
	 * for blank rather than null.
	 */
	private String getDidoCliPath()
	{
		String didoDir = getSettings().getDefaultFolder("dido");
		String didoName = OsUtils.getExecutableName("dido");
		String didoPath = FileUtils.fileSep(didoDir, didoName);
		// Only a file that exists is reported; a configured folder without the executable counts
		// as unavailable.
		return (FileUtils.fileExists(didoPath)) ? didoPath : "";
	}
}

/*
 * Wizard page for the SERVICE source, where the user names the JSON key file for the Google Play
 * API. Each edit of the field or browse result runs saveKeyFilePath. That keeps the trimmed path
 * in the shared settings only while it names an existing file, and otherwise clears it to an empty
 * string. Next is enabled only when the stored path exists. A link label above the field points to
 * a guide on creating the key.
 */
package org.renvaren.app.builder.common.dialog.publish;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.publish.ImportGooglePlayListing;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;

public class ImportGooglePlayListingJsonKeyPage extends BaseWizardPage {
	/**
	 * Text field holding the key path; the shared settings receive only an existing file's path
	 * from it.
	 */
	private final JTextField txtJsonKeyFilepath;
	private final ImportGooglePlayListing mImportGooglePlayListing;
	/**
	 * Address opened from the info label's link.
	 */
	private static final String CREATING_GOOGLE_PLAY_API_PDF = "https://publishing.example/docs/Creating+a+Google+Play+API+Key.pdf";
	
    @Override
    public boolean isPageShown() {
        // The page shows only when the source is SERVICE, the opposite of the zip-input page.
        return mImportGooglePlayListing != null && mImportGooglePlayListing.getSource() == ImportGooglePlayListing.Source.SERVICE;
    }

	public ImportGooglePlayListingJsonKeyPage(AppDefinition app, Settings settings,
			ImportGooglePlayListing importGooglePlayListing) {
		super(settings);
		mImportGooglePlayListing = importGooglePlayListing;
	
        FormLayout layout = new FormLayout(
                "12dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu", //$NON-NLS-1$
                "20dlu, pref, 6dlu, 15dlu, 15dlu, pref"); //$NON-NLS-1$
        setLayout(layout);
		
        // Saves on every document change, so typing a valid path enables Next without leaving the
        // field.
        SimpleDocumentListener listener = (DocumentEvent e) -> saveKeyFilePath();
        
        LinkLabel lblInfo1 = new LinkLabel(getString("Import_GooglePlay_Listing_Json_Key_Info"));
		lblInfo1.setWebsiteLink(CREATING_GOOGLE_PLAY_API_PDF);
        add(lblInfo1, "2, 2, 4, 1");
	
        txtJsonKeyFilepath = new JTextField();
        add(txtJsonKeyFilepath, "2, 4, 1, 1");
		
        txtJsonKeyFilepath.getDocument().addDocumentListener(listener);
	
        JButton btnBrowse = new JButton();
        btnBrowse.setText(getString("Button_Browse"));
        btnBrowse.addActionListener((ActionEvent e) -> selectJsonFile());
        add(btnBrowse, "4, 4, 1, 1");
    }

	private void selectJsonFile() {
	    String title = getString("Import_GooglePlay_Listing_Select_Json_Key");
	
	    JFileChooser fileChooser = new JFileChooser();
	    fileChooser.setDialogTitle(title);
	    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    // Defaults the chooser to .json files while still allowing all files.
	    FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Import_Json_File") + " (*.json)",
	            "json");
	    fileChooser.addChoosableFileFilter(filter);
	    fileChooser.setFileFilter(filter);
	    fileChooser.setAcceptAllFileFilterUsed(true);
	    fileChooser.setMultiSelectionEnabled(false);
	
	    int returnVal = fileChooser.showOpenDialog(this);
	
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	        File selectedFile = fileChooser.getSelectedFile();
	        // setText triggers the listener, and the direct call after it ensures the chosen path
	        // is stored and the wizard notified.
	        txtJsonKeyFilepath.setText(selectedFile.getAbsolutePath());
	        saveKeyFilePath();
	    }
	}

	/**
	 * Stores the trimmed path when the file exists, else an empty string, then asks the wizard to
	 * refresh its buttons.
	 */
	public void saveKeyFilePath() {
	    String filepath = txtJsonKeyFilepath.getText().trim();
	    if (FileUtils.fileExists(filepath)) {
	        mImportGooglePlayListing.setJsonKeyFilepath(filepath);
	    } else {
	        mImportGooglePlayListing.setJsonKeyFilepath("");
	    }
	    notifyPageContentsChanged();
	}

	@Override
	public String getPageTitle() {
	    return getString("Import_GooglePlay_Listing_Json_Key_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
	    return getString("Import_GooglePlay_Listing_Json_Key_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
	    // Re-saves on Next so the settings hold the field's current value.
	    saveKeyFilePath();
	    return true;
	}

	@Override
	public boolean isNextButtonDefault() {
	    return true;
	}

	@Override
	public boolean canNext() {
	    // Checks existence again at the time of asking, so a key file deleted after selection
	    // disables Next.
	    return FileUtils.fileExists(mImportGooglePlayListing.getJsonKeyFilepath());
	}

	@Override
	public void update() {
	    // In case we went Previous in the wizard, this page will need updated controls.
	    txtJsonKeyFilepath.setText(mImportGooglePlayListing.getJsonKeyFilepath());
	}
}

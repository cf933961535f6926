/*
 * Shows the source-choice page of a wizard that imports a store listing. Two grouped radio buttons
 * let the user pick a download import or a service import. The page reads and writes that choice
 * through a shared ImportGooglePlayListing object: initialise and update copy its source onto the
 * buttons, and onNextButtonClick writes the selected button back through saveSource. Leaving the
 * page with the service source is refused, with a warning dialog, when the build environment
 * reports that fastlane is not installed.
 */
package org.renvaren.app.builder.common.dialog.publish;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.publish.ImportGooglePlayListing;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;

/**
 * The <code>ImportGooglePlayListingSourcePage</code> class implements the Source
 * wizard page of the "Import Google Play Listing" wizard.
 */
public class ImportGooglePlayListingSourcePage extends BaseWizardPage {

	/**
	 * Passed in rather than created here, so a source written by this page is seen by any other
	 * holder of the same object.
	 */
	private final ImportGooglePlayListing		mImportGooglePlayListing;

	private JRadioButton						radService;
	private JRadioButton						radDownload;	
	
	/**
	 * Install instructions page, opened both from the info label link and from the warning shown
	 * when fastlane is missing.
	 */
	private static final String		FASTLANE_TOOLS_INSTALL = "https://docs.fastlane.tools/getting-started/android/setup/";	
	
	/**
	 * Creates a new instance of <code>ImportGooglePlayListingSourcePage</code>.
	 * 
	 * @param app The AppDefinition
	 * @param settings The settings
	 * @param importGooglePlayListing The ImportGooglePlayListing
	 */
	public ImportGooglePlayListingSourcePage(AppDefinition app, Settings settings, ImportGooglePlayListing importGooglePlayListing) {
		super(settings);
		
		mImportGooglePlayListing = importGooglePlayListing;
		
		// Column 2 is a fixed indent, so the radio buttons in column 3 sit to the right of the
		// info label, which spans columns 2 and 3; the even rows hold components and the odd rows
		// are spacing.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 50dlu:grow, 12dlu",	// columns
				"18dlu, pref, 10dlu, 15dlu, 8dlu, 15dlu, 8dlu, 15dlu, 8dlu");	// rows			
		setLayout(layout);

		LinkLabel lbl1 = new LinkLabel(getString("Import_GooglePlay_Listing_Source_Info"));
		lbl1.setWebsiteLink(FASTLANE_TOOLS_INSTALL);

		add(lbl1, "2, 2, 2, 1");
		
		
		// The group keeps the two buttons mutually exclusive; both start unselected until
		// initialise or update picks one from the stored source.
		ButtonGroup btnGroup = new ButtonGroup();
		
		radDownload = new JRadioButton(getString("Import_GooglePlay_Listing_Source_Download"), false);
		btnGroup.add(radDownload);
		add(radDownload, "3, 4, 1, 1");
		
		radService = new JRadioButton(getString("Import_GooglePlay_Listing_Source_Service"), false);
		btnGroup.add(radService);
		add(radService, "3, 6, 1, 1");	
	}
	
	@Override
	public void initialise() {
		// A source that is neither SERVICE nor DOWNLOAD matches no case and leaves both buttons as
		// they were.
		switch (mImportGooglePlayListing.getSource()) {
			case SERVICE:
				radService.setSelected(true);
				break;
			case DOWNLOAD:
				radDownload.setSelected(true);
				break;
		}
	}
		
	@Override
	protected boolean onNextButtonClick() {
		// The check reads the source stored on the shared object, and saveSource runs only after
		// the check passes; returning false keeps the wizard on this page.
		if (mImportGooglePlayListing.getSource() == ImportGooglePlayListing.Source.SERVICE) {
			if (!getSettings().getBuildEnv().isFastlaneInstalled()) {
				LinkLabel lbl = new LinkLabel(getString("Import_GooglePlay_Listing_Fastlane_Required"));
				// Clicking the link inside the warning opens the install instructions page.
				lbl.setListener((l) -> FileUtils.viewWebsite(FASTLANE_TOOLS_INSTALL));
				String title = getString("Publish_App_Publishing");
				JOptionPane.showMessageDialog(this, lbl, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}						
		}
		
		saveSource();
		
		return true;
	}

	/**
	 * Any state where the service button is not selected, including neither button being selected,
	 * is saved as DOWNLOAD.
	 */
	private void saveSource() {
		mImportGooglePlayListing.setSource(radService.isSelected() ? ImportGooglePlayListing.Source.SERVICE : ImportGooglePlayListing.Source.DOWNLOAD);		
	}	
	
	@Override
	public String getPageTitle() {
		return getString("Import_GooglePlay_Listing_Source_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Import_GooglePlay_Listing_Source_Page_Subtitle");		
	}

	@Override
	public boolean isNextButtonDefault() {
		return true;
	}

	@Override
	public boolean canNext() {
		return true;
	}

	@Override
	public void update() {
		// Sets both buttons by comparing each one against the stored source, so every call
		// reflects the object's current value.
		radService.setSelected(mImportGooglePlayListing.getSource() == ImportGooglePlayListing.Source.SERVICE);
		radDownload.setSelected(mImportGooglePlayListing.getSource() == ImportGooglePlayListing.Source.DOWNLOAD);		
	}

}

/*
 * Final wizard page, choosing where the imported listing goes: the project's own play-listing
 * folder (the default) or a custom path. Every radio click and every edit of the path field calls
 * save, then notifies the wizard. save writes the chosen dir into the shared settings and enables
 * the field and Browse button only for the custom choice. Next, captioned as the import action,
 * needs only the parent of the chosen dir to exist, because the import itself creates the final
 * folder.
 */
package org.renvaren.app.builder.common.dialog.publish;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.publish.ImportGooglePlayListing;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;

public class ImportGooglePlayListingOutputPage extends BaseWizardPage {
	private final ImportGooglePlayListing mImportGooglePlayListing;
	private final AppDefinition mApp;

    /**
     * Two radio buttons in one group, so exactly one of the project-folder and custom-folder
     * choices is selected.
     */
    private final JRadioButton radPublish;
    private final JRadioButton radCustom;

	private final JTextField txtOutputDir;
	private final JButton btnBrowse;

	public ImportGooglePlayListingOutputPage(AppDefinition app, Settings settings,
			ImportGooglePlayListing importGooglePlayListing) {
		super(settings);

		this.mApp = app;
		this.mImportGooglePlayListing = importGooglePlayListing;

        // Seven columns indent the radio buttons and put the growing path field beside the Browse
        // button; row 9 holds the tips label.
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 20dlu, 80dlu:grow, 6dlu, 60dlu, 12dlu", //$NON-NLS-1$
                "20dlu, pref, 6dlu, 15dlu, 12dlu, 15dlu, 15dlu, 12dlu, pref"); //$NON-NLS-1$
        setLayout(layout);

        // Radio clicks and text edits both run save and then notify, so the enabled state and Next
        // stay in step with the choice.
        ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
				notifyPageContentsChanged();
			}
		};
        SimpleDocumentListener listener = (DocumentEvent e) -> {
                save();
                notifyPageContentsChanged();
            };

        // Main folder options
        JLabel lblInfo1 = buildMultiLineLabel(getString("Import_GooglePlay_Listing_Output_Folder_Info"));
        add(lblInfo1, "2, 2, 6, 1");

	    // Created selected, making the project folder the starting choice.
	    radPublish = new JRadioButton(getString("Import_GooglePlay_Listing_Project_Folder"), true);
	    radPublish.addActionListener(actionListener);
	    add(radPublish, "3, 4, 4, 1");

	    radCustom = new JRadioButton(getString("Import_GooglePlay_Listing_Custom_Folder"));
	    radCustom.addActionListener(actionListener);
	    add(radCustom, "3, 6, 4, 1");

	    ButtonGroup folderGroup = new ButtonGroup();
	    folderGroup.add(radPublish);
	    folderGroup.add(radCustom);

	    // Enable/disable depending on whether custom or publish folder is used.
	    txtOutputDir = new JTextField();
	    add(txtOutputDir, "4, 7, 1, 1");
	    // One column keeps the field's preferred width minimal, so the growing layout column sets
	    // its real width.
	    txtOutputDir.setColumns(1);
	    txtOutputDir.getDocument().addDocumentListener(listener);

	    btnBrowse = new JButton();
	    btnBrowse.setText(getString("Button_Browse"));
	    btnBrowse.addActionListener((ActionEvent e) -> selectOutputFolder());
	    add(btnBrowse, "6, 7, 1, 1");

        JLabel lbl = buildMultiLineLabel(getString("Import_GooglePlay_Listing_Output_Folder_Tips"));
        add(lbl, "2, 9, 5, 1");

	    // The first save stores the project output dir and disables the custom controls, since the
	    // publish radio starts selected.
	    save();
	    notifyPageContentsChanged();
	}

	private void selectOutputFolder() {
		String title = getString("Import_GooglePlay_Listing_Select_Output_Folder");
		// Browsing starts in the parent of the default folder stored for the "app.def" key.
		String startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def"));
        String dir = DialogUtils.directoryChooser(startDir, title, this);
        // A null result leaves the field as it was. A chosen dir is set as text, which runs save
        // through the document listener.
        if (dir != null) {
    	    txtOutputDir.setText(dir);
        }
	}

    private void enableOrDisableControls() {
    	// The field and Browse button are usable only while the custom radio is selected.
    	txtOutputDir.setEnabled(radCustom.isSelected());
    	btnBrowse.setEnabled(radCustom.isSelected());
    }

    @Override
    public void save() {
    	// With the project choice the typed text is ignored. A custom path is kept only if its
    	// parent dir exists: /home/u/listing is accepted when /home/u exists, even if listing does
    	// not. Otherwise an empty string is stored.
    	String filepath = txtOutputDir.getText().trim();
    	String parentpath = FileUtils.filePath(filepath);
    	if (radPublish.isSelected()) {
            mImportGooglePlayListing.setOutputDir(mImportGooglePlayListing.getProjectOutputDir());
    	} else if (FileUtils.directoryExists(parentpath)) {
            mImportGooglePlayListing.setOutputDir(filepath);
    	} else {
            mImportGooglePlayListing.setOutputDir("");
        }

    	enableOrDisableControls();
    }

    @Override
    public String getPageTitle() {
        return getString("Import_GooglePlay_Listing_Output_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Import_GooglePlay_Listing_Output_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
    	save();
        return true;
    }

    @Override
    public boolean isNextButtonDefault() {
        return true;
    }

    @Override
    public boolean canNext() {
    	// Next is allowed when the parent of the stored output dir exists; the output folder
    	// itself need not exist yet.
    	String parentpath = FileUtils.filePath(mImportGooglePlayListing.getOutputDir());
        return FileUtils.directoryExists(parentpath);
    }

    @Override
    public String getNextCaption() {
        // Relabels Next, since pressing it here starts the import.
        return getString("Import_GooglePlay_Listing_Output_Import");
    }
}

/*
 * Wizard page for the DOWNLOAD source, where the user picks the listing zip by typing a path or
 * browsing. Every edit of the text field runs saveFilePath. That stores the trimmed path in the
 * shared settings only if the file exists, and otherwise stores an empty string, then asks the
 * wizard to re-check its buttons. So canNext is true only while an existing file is named.
 */
package org.renvaren.app.builder.common.dialog.publish;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.publish.ImportGooglePlayListing;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;

public class ImportGooglePlayListingInputPage extends BaseWizardPage {
    private final JTextField txtPlayListingFilepath;
    private final ImportGooglePlayListing mImportGooglePlayListing;

    @Override
    public boolean isPageShown() {
        // The page shows only when the source is DOWNLOAD, so it is passed over for the SERVICE
        // source.
        return mImportGooglePlayListing != null && mImportGooglePlayListing.getSource() == ImportGooglePlayListing.Source.DOWNLOAD;
    }

    public ImportGooglePlayListingInputPage(AppDefinition app, Settings settings, ImportGooglePlayListing importGooglePlayListing) {
        super(settings);
        mImportGooglePlayListing = importGooglePlayListing;

        // Five columns: margin, growing field, gap, button, margin. Rows give an info area at row
        // 2 and the field at row 4.
        FormLayout layout = new FormLayout(
                "12dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu", //$NON-NLS-1$
                "20dlu, pref, 6dlu, 15dlu, 15dlu, pref"); //$NON-NLS-1$
        setLayout(layout);

        // Each insert, remove or change in the field saves the path at once, so the shared
        // settings follow what the user types.
        SimpleDocumentListener listener = (DocumentEvent e) -> saveFilePath();

        JLabel lblInfo1 = buildMultiLineLabel(getString("Import_GooglePlay_Listing_Play_Listing_Info"));
        add(lblInfo1, "2, 2, 4, 1");

        txtPlayListingFilepath = new JTextField();
        add(txtPlayListingFilepath, "2, 4, 1, 1");

        txtPlayListingFilepath.getDocument().addDocumentListener(listener);

        JButton btnBrowse = new JButton();
        btnBrowse.setText(getString("Button_Browse"));
        btnBrowse.addActionListener((ActionEvent e) -> selectZipFile());
        add(btnBrowse, "4, 4, 1, 1");
    }

    private void selectZipFile() {
        String title = getString("Import_GooglePlay_Listing_Select_Play_Listing");

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(title);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Offers a zip filter and selects it by default, but the all-files filter stays available.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Import_Archive") + " (*.zip)", "zip");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.setMultiSelectionEnabled(false);

        int returnVal = fileChooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // Setting the text already fires the document listener; the explicit save that follows
            // stores the path either way.
            txtPlayListingFilepath.setText(selectedFile.getAbsolutePath());
            saveFilePath();
        }
    }

    /**
     * A path naming a missing file is stored as an empty string, never as the typed text.
     */
    private void saveFilePath() {
        String filepath = txtPlayListingFilepath.getText().trim();
        if (FileUtils.fileExists(filepath)) {
            mImportGooglePlayListing.setPlayListingZipFilepath(filepath);
        } else {
            mImportGooglePlayListing.setPlayListingZipFilepath("");
        }
        notifyPageContentsChanged();
    }

    @Override
    public String getPageTitle() {
        return getString("Import_GooglePlay_Listing_Play_Listing_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Import_GooglePlay_Listing_Play_Listing_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        // Saves again on Next so the stored value matches the field even if no edit event came.
        saveFilePath();
        return true;
    }

    @Override
    public boolean isNextButtonDefault() {
        return true;
    }

    @Override
    public boolean canNext() {
        // Rechecks that the file exists now, not just when it was typed.
        return FileUtils.fileExists(mImportGooglePlayListing.getPlayListingZipFilepath());
    }

    @Override
    public void update() {
        // In case we went Previous in the wizard, this page will need updated controls.
        txtPlayListingFilepath.setText(mImportGooglePlayListing.getPlayListingZipFilepath());
    }
}

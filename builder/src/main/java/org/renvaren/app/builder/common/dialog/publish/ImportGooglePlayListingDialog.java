/*
 * Runs a four-page wizard that fills in one shared ImportGooglePlayListing object and then imports
 * a Play Store listing into the app's data folder. The constructor seeds the object before any
 * page exists: the source defaults to DOWNLOAD, the package name comes from the app, and the
 * project output folder is set to publish/play-listing under the app's data dir. Each page
 * receives that same object and writes its field into it. On the final Next, importFromGooglePlay
 * reads the object. It either unzips a downloaded archive into the output folder, first backing up
 * any existing non-empty folder, or builds an import script and runs it in a command dialog.
 */
package org.renvaren.app.builder.common.dialog.publish;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.dialog.ExecuteCommandDialog;
import org.renvaren.app.builder.common.dialog.WizardPageChangeListener;
import org.renvaren.app.builder.common.publish.ImportGooglePlayListing;
import org.renvaren.app.builder.common.publish.PublishFilesManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * The wizard dialog; it implements WizardPageChangeListener so it can be notified when pages
 * change.
 */
public class ImportGooglePlayListingDialog extends BaseWizardDialog implements WizardPageChangeListener {

    /**
     * Keys under which addPages registers the four pages, in wizard order.
     */
    protected static final String PANEL_SOURCE = "Source";
    protected static final String PANEL_INPUT = "Input";
    protected static final String PANEL_KEY = "Key";
    protected static final String PANEL_OUTPUT = "Output";

    /**
     * The app being published; it gives the package name and data dir, and is passed on to every
     * page and to PublishFilesManager.
     */
    protected final AppDefinition mApp;

    /**
     * The single import-settings object shared by every page and read when the wizard finishes.
     */
    protected final ImportGooglePlayListing mImportGooglePlayListing;

    public ImportGooglePlayListingDialog(Window parent, AppDefinition app, Settings settings) {
        super(parent, getDialogTitle(), settings);
        this.mApp = app;

        mImportGooglePlayListing = new ImportGooglePlayListing();
        mImportGooglePlayListing.setSource(ImportGooglePlayListing.Source.DOWNLOAD);
        mImportGooglePlayListing.setPackageName(app.getPackageName());
        // The project output dir must be set before addPages, because the output page's
        // constructor reads it when it calls save.
        String projectDir = FileUtils.fileSep(app.getDataDir(), "publish", "play-listing");
        mImportGooglePlayListing.setProjectOutputDir(projectDir);

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // The size is at least 700x400 pixels and grows when 320x260 dialog units convert to more
        // pixels on the current font.
        int height = Math.max(400, unitConverter.dialogUnitYAsPixel(260, this));
        int width = Math.max(700, unitConverter.dialogUnitXAsPixel(320, this));
        setSize(width, height);
        setLocationRelativeTo(parent);

        // Pages are added in the order source, input, key, output; showFirstPage needs them all to
        // exist.
        addPages();
        showFirstPage();
    }

    /**
     * Gives callers the settings gathered by the wizard after it closes.
     */
    public ImportGooglePlayListing getImportGooglePlayListing() {
        return mImportGooglePlayListing;
    }

    // Private methods.
    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("Publish_App_Publishing_Import_From_Google_Play_Title");
    }

    /**
     * All pages are always added; the input and key pages each report themselves as shown only for
     * their own source value.
     */
    private void addPages() {
        ImportGooglePlayListingSourcePage pageSource = new ImportGooglePlayListingSourcePage(
                mApp, getSettings(), mImportGooglePlayListing);
        addPage(pageSource, PANEL_SOURCE);

        ImportGooglePlayListingInputPage pageInput = new ImportGooglePlayListingInputPage(
                mApp, getSettings(), mImportGooglePlayListing);
        addPage(pageInput, PANEL_INPUT);

        ImportGooglePlayListingJsonKeyPage pageJsonKey = new ImportGooglePlayListingJsonKeyPage(mApp,
        		getSettings(), mImportGooglePlayListing);
        addPage(pageJsonKey, PANEL_KEY);

        ImportGooglePlayListingOutputPage pageOutput = new ImportGooglePlayListingOutputPage(mApp, getSettings(),
                mImportGooglePlayListing);
        addPage(pageOutput, PANEL_OUTPUT);
    }

    @Override
    protected void goNext() {
        // On the last page, Next runs the import. After importFromGooglePlay returns, the dialog
        // is marked successful and hidden, whichever message the import showed.
        if (isFinalPage()) {
            importFromGooglePlay();

    		// Final page.
    		setSuccessful(true);
    		this.setVisible(false);
        } else {
    		showNextPage();
    	}
    }

    private void importFromGooglePlay() {
        // If it's the "download the zip file" option, unzip it to the play-listing folder in the project.
        if (mImportGooglePlayListing.getSource() == ImportGooglePlayListing.Source.DOWNLOAD) {
            String zipPath = mImportGooglePlayListing.getPlayListingZipFilepath();
            // The zip must be a non-blank path to an existing file; otherwise the user only gets a
            // warning and no folders are touched.
            if (zipPath == null || zipPath.trim().isEmpty() || !FileUtils.fileExists(zipPath)) {
                String msg = getString("Import_GooglePlay_Listing_Play_Listing_File_Not_Found");
                JOptionPane.showMessageDialog(this, msg, getString("Publish_App_Publishing"), JOptionPane.WARNING_MESSAGE);
            } else {
                String outputDir = mImportGooglePlayListing.getOutputDir();
                // A blank output dir falls back to the project's publish/play-listing folder.
                if (outputDir == null || outputDir.trim().isEmpty()) {
                    outputDir = mImportGooglePlayListing.getProjectOutputDir();
                }
                // Splits the output path into its parent and its last name. For example,
                // /data/publish/play-listing gives parent /data/publish, name play-listing, and
                // backup /data/publish/play-listing.bak.
                String parentDir = FileUtils.filePath(outputDir);
                String outputDirName = FileUtils.filenameWithoutPath(outputDir); // called play-listing by default
                String backupDirName = outputDirName + ".bak";
                String backupDir = FileUtils.fileSep(parentDir, backupDirName);
                String folderMessage = null;

                // Delete the old backup dir if any exists.
                if (FileUtils.directoryExists(backupDir)) {
                    FileUtils.deleteFolder(backupDir);
                }

                // Check if there is an existing output directory -- rename or delete that.
                if (FileUtils.directoryExists(outputDir)) {
                    // A non-empty folder is moved to the .bak name and the user is told later. An
                    // empty one is just removed, so no message is set.
                    if (FileUtils.isNonEmptyDirectory(outputDir)) {
                        FileUtils.moveFolders(outputDir, FileUtils.fileSep(parentDir, backupDirName));
                        folderMessage = String.format("Renamed existing output folder (%s to %s). Delete backup folder upon successful import.", outputDirName, backupDirName);
                    } else {
                        FileUtils.deleteEmptyFolder(outputDir);
                    }
                }

                // Try extracting the ZIP archive in a temp directory, since we may
                // replace the play-listing directory contents with this one.
                String tempDir = FileUtils.fileSep(FileUtils.getTempDir(), "play-listing-unzip-" + System.currentTimeMillis());
                FileUtils.makeDirectories(tempDir);
                FileUtils.cleanDirectory(tempDir);

                // If extraction fails, only the temp folder is removed. The previous listing, if
                // any, remains in the .bak folder.
                boolean extracted = ZipUtils.extractFileToDir(zipPath, tempDir);
                if (!extracted) {
                    // Tell user error and then finish this method.
                    FileUtils.deleteFolder(tempDir); // delete partially extracted results.
                    JOptionPane.showMessageDialog(this, getString("Import_GooglePlay_Listing_Import_Zip_Failed"), getString("Publish_App_Publishing"), JOptionPane.WARNING_MESSAGE);
                } else {
                    // Move the temp folder results into the output folder.
                    String targetDir = FileUtils.fileSep(parentDir, outputDirName);
                    try {
                        FileUtils.moveFolders(tempDir, targetDir);
                        FileUtils.deleteFolder(tempDir);

                        // Write an import complete file to the play-listing dir.
                        String importCompleteFile = FileUtils.fileSep(targetDir, "import.txt");
                        // Writes an empty import.txt into the imported folder as the
                        // import-complete marker.
                        FileUtils.writeToFile("", importCompleteFile);

                        // Tell user success info
                        if (folderMessage != null) {
                            JOptionPane.showMessageDialog(this, folderMessage, getString("Publish_App_Publishing"), JOptionPane.INFORMATION_MESSAGE);
                        }

                        JOptionPane.showMessageDialog(this, getString("Import_GooglePlay_Listing_Imported_From_Zip"), getString("Publish_App_Publishing"), JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch(Exception ex) {
                        try {
                            // Delete the possibly problematic extracted results.
                            FileUtils.deleteFolder(tempDir);
                        }
                        catch(Exception e) {
                            // The temp folder could not be deleted; it is left for the system's temp clean-up.
                            ;
                        }
                        JOptionPane.showMessageDialog(this, getString("Import_GooglePlay_Listing_Import_Zip_Failed"), getString("Publish_App_Publishing"), JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        } else {    // Using the Google Play Service, generate and run the import script
            // SERVICE branch: PublishFilesManager writes the import script from the shared
            // settings and returns its full path.
            PublishFilesManager manager = new PublishFilesManager(mApp);
            String fullScriptFilename = manager.getImportFromGooglePlayScript(mImportGooglePlayListing);
            
            String scriptDir = FileUtils.filePath(fullScriptFilename);
            String scriptFilename = FileUtils.filenameWithoutPath(fullScriptFilename);
            // The script's own folder becomes the working directory, and only the bare filename
            // goes into the command array.
            File dir = new File(scriptDir);
            
            String[] cmdArgs = OsUtils.getCommandArrayForRunScript(scriptFilename, true);
            
            // A null parent is passed, so this command dialog is not attached to the wizard
            // window.
            ExecuteCommandDialog dlg = new ExecuteCommandDialog(null, getSettings(), getString("Publish_App_Publishing_Import_From_Google_Play"), cmdArgs, dir);
			dlg.setVisible(true);
        }
    }
}

/*
 * Shows a wizard page that asks where the downloaded Android command-line tools zip is, by typing
 * a path or picking one in a chooser limited to .zip files. initialise pre-fills the field with
 * the highest-numbered commandlinetools zip found in the Downloads folder beside the user's
 * documents folder. Typing and choosing a file both call notifyPageContentsChanged, and canNext
 * allows Next only for non-blank text. onNextButtonClick calls save, which writes the trimmed path
 * into the shared AndroidSdkInfo. isPageShown reports the page as needed only while that info is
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
    private final AndroidSdkInfo mAndroidSdkInfo;
    private final JTextField txtLocation;

    public AndroidSdkZipFileLocationPage(Settings settings, AndroidSdkInfo androidSdkInfo) {
        super(settings);

        mAndroidSdkInfo = androidSdkInfo;

        // Constraint strings read as column, row, column span, row span. The columns are a margin,
        // two indents, a growing text column of at least 100dlu, a gap, a 60dlu button column and
        // a right margin. The info label sits on row 2, the field and Browse button on row 4, and
        // the two filename hints on rows 6 and 8.
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
                "18dlu, pref, 8dlu, 15dlu, 15dlu, pref, 6dlu, pref");

        setLayout(layout);

        SimpleDocumentListener listener = e -> notifyPageContentsChanged();

        JLabel lbl = buildMultiLineLabel(getString("Android_SDK_Install_Wizard_ZipFile_Location_Info"));
        add(lbl, "2, 2, 5, 1");

        txtLocation = new JTextField();
        add(txtLocation, "4, 4, 1, 1");
        // With one column the field's preferred width stays tiny, so the growing layout column
        // sets its width instead of the text length.
        txtLocation.setColumns(1);
        txtLocation.getDocument().addDocumentListener(listener);

        JButton btnBrowse = new JButton();
        {
            btnBrowse.setText(getString("Button_Browse"));
            btnBrowse.addActionListener(e -> selectFile());
        }
        add(btnBrowse, "6, 4, 1, 1");

        getSettings().getBuildEnv();
        String sampleFilename = BuildEnvironment.getAndroidCommandLineToolsFilename();

        lbl = buildMultiLineLabel(StringUtils.format(getString("Android_SDK_Install_Wizard_ZipFile_Location_Info_Filename_1"), sampleFilename));
        add(lbl, "2, 6, 5, 1");

        lbl = buildMultiLineLabel(StringUtils.format(getString("Android_SDK_Install_Wizard_ZipFile_Location_Info_Filename_2"), sampleFilename));
        add(lbl, "2, 8, 5, 1");
    }

    private void selectFile() {
        String startDir = "";
        if (!FileUtils.directoryExists(startDir))
            startDir = getDefaultFolder();

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getString("Select_File"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Zip_Files") + " (*.zip)", "zip");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        // Only an approved selection changes the field; cancelling the chooser leaves the current
        // text as it was.
        int returnVal = fileChooser.showOpenDialog(AndroidSdkZipFileLocationPage.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String filename = fileChooser.getSelectedFile().getPath();

            txtLocation.setText(filename);
            notifyPageContentsChanged();
        }
    }

    private String getDefaultFolder() {
        String startDir;
        // Downloads is taken as a sibling of the documents folder, e.g. /home/user/Documents gives
        // /home/user/Downloads; if that directory does not exist, an empty string is returned.
        startDir = FileUtils.fileSep(FileUtils.getParentDir(getSettings().getUserDocumentsFolder()), "Downloads");
        if (!FileUtils.directoryExists(startDir))
            startDir = "";
        return startDir;
    }

    @Override
    public void save() {
        mAndroidSdkInfo.setToolsZipFilename(txtLocation.getText().trim());
    }

    @Override
    public void initialise() {
        String defaultFolder = getDefaultFolder();
        // The scan runs only when directoryExists accepts the folder; otherwise the field keeps
        // its current text.
        if (FileUtils.directoryExists(defaultFolder)) {
            String ext;
            String latestCommandLineZipFilename = null;
            int latestCommandLineZipNumber = 0;

            List<String> filenames = FileUtils.getFilenameList(defaultFolder);
            for (String file : filenames) {
                ext = FileUtils.getFilenameExt(file);
                // The prefix test is case-sensitive but the extension test is not, so
                // commandlinetools-x.ZIP matches while CommandLineTools-x.zip does not.
                if (file.startsWith("commandlinetools") && "zip".equalsIgnoreCase(ext)) {
                    // this is a command line tools zip
                    int number = StringUtils.getFirstDigitsAsInt(file);
                    // The comparison is strict and starts from 0, so a name whose number is 0 or
                    // less is never picked, and among equal numbers the first file listed wins.
                    if (number > latestCommandLineZipNumber) {
                        latestCommandLineZipFilename = file;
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
        save();
        return true;
    }

    @Override
    public boolean canNext() {
        String filename = txtLocation.getText().trim();
        // Whitespace-only text keeps Next unavailable; the file's existence is not checked here.
        return StringUtils.isNotBlank(filename);
    }

    @Override
    public boolean isPageShown() {
        return mAndroidSdkInfo.isDownloaded() && !mAndroidSdkInfo.isUnzipped();
    }
}

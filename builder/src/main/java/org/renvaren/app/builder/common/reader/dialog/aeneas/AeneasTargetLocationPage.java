/*
 * Lets the user choose the folder for an install and stores the trimmed path in the shared
 * AeneasInstallInfo. initialise fills the text field from the info's saved folder, or from a
 * default that depends on the info's mode when the saved folder is blank. Each change to the field
 * notifies the wizard, which re-checks canNext. onNextButtonClick writes the path back into the
 * info and advances only when the info then reports that it has a folder.
 */
package org.renvaren.app.builder.common.reader.dialog.aeneas;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AeneasTargetLocationPage extends BaseWizardPage {
    private final AeneasInstallInfo mInfo;
    private final JTextField mTxtLocation;

    public AeneasTargetLocationPage(Settings settings, AeneasInstallInfo info) {
        super(settings);
        mInfo = info;
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
                "18dlu, pref, 8dlu, 15dlu");
        setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Aeneas_Install_Wizard_Location_Info"));
        add(lbl, "2, 2, 5, 1");

        mTxtLocation = new JTextField();
        // Fires on every text change, whether typed or set by selectFolder, so that Next is
        // enabled or disabled as soon as the text changes.
        mTxtLocation.getDocument().addDocumentListener(
                (SimpleDocumentListener) e -> notifyPageContentsChanged());
        add(mTxtLocation, "4, 4, 1, 1");

        JButton btnBrowse = new JButton(getString("Button_Browse"));
        btnBrowse.addActionListener(e -> selectFolder());

        add(btnBrowse, "6, 4, 1, 1");
    }

    @Override
    public void initialise() {
        String current = mInfo.getInstallFolder();
        // A blank saved folder falls back to the mode-dependent default from
        // getDefaultInstallFolder.
        if (StringUtils.isBlank(current)) {
            current = getDefaultInstallFolder();
        }
        mTxtLocation.setText(current);
    }

    @Override
    protected boolean onNextButtonClick() {
        // The trimmed path is stored before checking, so the page advances only if the info
        // accepts what it was just given.
        mInfo.setInstallFolder(mTxtLocation.getText().trim());
        return mInfo.hasInstallFolder();
    }

    @Override
    public String getPageTitle() {
        return getString("Aeneas_Install_Wizard_Location_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Aeneas_Install_Wizard_Location_Page_Subtitle");
    }

    @Override
    public boolean canNext() {
        // Because the text is trimmed, whitespace-only input such as "   " counts as blank and
        // keeps Next disabled.
        return StringUtils.isNotBlank(mTxtLocation.getText().trim());
    }

    private void selectFolder() {
        String title = getString("Select_Folder");
        String startDir = mTxtLocation.getText().trim();
        // If the typed text is not an existing directory, the chooser starts in the parent of the
        // ProgramFiles environment folder on Windows, and in the user's home directory elsewhere.
        if ( !FileUtils.directoryExists(startDir)) {
            startDir = OsUtils.isWindows() ? FileUtils.getParentDir(System.getenv("ProgramFiles")) :
                    System.getProperty("user.home");
        }

        String dir = DialogUtils.directoryChooser(startDir, title, this);
        // A blank result from the chooser leaves the current text unchanged.
        if (StringUtils.isNotBlank(dir)) {
            mTxtLocation.setText(dir);
            notifyPageContentsChanged();
        }
    }

    private String getDefaultInstallFolder() {
        // Only the DIDO mode gets the DIDO default; every other mode gets the Aeneas default.
        return (mInfo.getMode() == AeneasProgramMode.DIDO) ? CommonReaderSettings.getDefaultDidoInstallerFolder() :
                CommonReaderSettings.getDefaultAeneasInstallerFolder();
    }
}

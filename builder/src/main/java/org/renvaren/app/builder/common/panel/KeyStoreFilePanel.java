/*
 * Wizard page that collects a new keystore's file name, folder and password, and writes them into
 * a KeyStoreInfo shared with the rest of the wizard. Each edit in the name field or either
 * password field calls save(). save() builds the full path, falls back to the default folder when
 * the chosen one is missing, stores the filename and password, and notifies the wizard. canNext
 * only checks that a name is present and that both trimmed passwords reach the minimum length.
 * onNextButtonClick also requires the two passwords to match; on a mismatch it warns and clears
 * the confirmation. The folder starts as the remembered "keystore" folder from settings, or a
 * fallback under the platform's default chooser directory.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.KeyStoreInfo;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class KeyStoreFilePanel extends BaseWizardPage
{
    /**
     * Checked against the trimmed password and confirmation, e.g. "abc12 " trims to 5 characters
     * and fails.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private final JTextField txtKeystore;
    private final JTextField txtFolder;
    private final JPasswordField txtPassword;
    /**
     * This page only writes into it: filename and password are set on every save().
     */
    private final KeyStoreInfo mKsInfo;
    private final JPasswordField txtPasswordConfirm;
    /**
     * Folder that save() joins with the typed name; set from getDefaultFolder at construction and
     * replaced only by a successful Browse.
     */
    private String mFolder;

    public KeyStoreFilePanel(Settings settings, KeyStoreInfo ksInfo)
    {
        super(settings);
        mKsInfo = ksInfo;
        FormLayout layout = new FormLayout(
            "12dlu, 12dlu, 86dlu, 85dlu, 10dlu, 30dlu:grow, 6dlu, 60dlu, 12dlu",
            "18dlu, pref, 4dlu, 12dlu, 10dlu, 15dlu, 3dlu, 12dlu, 15dlu, 15dlu, 4dlu, 15dlu, 6dlu, 15dlu, 6dlu, 6dlu");
        setLayout(layout);

        // One listener serves the name and both password fields, so every keystroke re-saves and
        // re-evaluates the Next button.
        SimpleDocumentListener listener = (e) -> save();

        // Create the UI elements.
        JLabel lblInfo1 = buildMultiLineLabel(getString("Keystore_Create_New_Keystore_Info"));
        add(lblInfo1, "2, 2, 7, 1");
        JLabel lblInfo2 = buildLabel(getString("Keystore_Choose_Filename_Info"));
        add(lblInfo2, "2, 4, 5, 1");

        JLabel lblKeystore = buildLabel(getString("Filename"));
        add(lblKeystore, "3, 6, 1, 1");
        txtKeystore = new JTextField();
        add(txtKeystore, "4, 6, 3, 1");
        // The default name is set before the listener is attached, so filling it in does not
        // trigger save().
        txtKeystore.setText(getDefaultKeystoreName());
        txtKeystore.getDocument().addDocumentListener(listener);

        JLabel lblFolder = buildLabel(getString("Folder"));
        add(lblFolder, "3, 8, 1, 1");
        txtFolder = new JTextField();
        // Read-only, so the folder can change only through Browse, which keeps mFolder and the
        // field in step.
        txtFolder.setEditable(false);
        add(txtFolder, "4, 8, 3, 1");
        mFolder = getDefaultFolder();
        updateFolderField();
        JButton btnBrowse = new JButton(getString("Button_Browse"));
        add(btnBrowse, "8, 8, 1, 1");
        btnBrowse.addActionListener((e) -> {
            selectFolder();
        });

        JLabel lblPassword;
        lblPassword = buildLabel(getString("Password"));
        add(lblPassword, "3, 10, left, center");
        txtPassword = new JPasswordField();
        add(txtPassword, "4, 10, 1, 1");
        txtPassword.getDocument().addDocumentListener(listener);
        JLabel lblNote = buildLabel(getString("Keystore_Password_Info"));
        add(lblNote, "6, 10, 3, 1");

        JLabel lblConfirm;
        lblConfirm = buildLabel(getString("Keystore_Confirm_Password"));
        add(lblConfirm, "3, 12, left, center");
        txtPasswordConfirm = new JPasswordField();
        add(txtPasswordConfirm, "4, 12, 1, 1");
        txtPasswordConfirm.getDocument().addDocumentListener(listener);
    }

    private void selectFolder()
    {
        String title = getString("Keystore_Select_Folder");
        // The chooser opens at the remembered folder (or the documents fallback), which after a
        // Browse equals mFolder.
        String startDir = getDefaultFolder();
        String dir = DialogUtils.directoryChooser(startDir, title, this);
        // A null result leaves mFolder and the settings unchanged. A new folder is not saved here;
        // it reaches KeyStoreInfo on the next edit or Next click.
        if (dir != null)
        {
            // Remembering the choice makes later getDefaultFolder and getDefaultKeystoreName calls
            // use this folder.
            getSettings().setDefaultFolder("keystore", dir);
            mFolder = dir;
            updateFolderField();
        }
    }

    private void updateFolderField()
    {
        txtFolder.setText(mFolder);
    }

    private String getDefaultKeystoreName()
    {
        // Find the first numbered keystore name not already used in the default folder.
        int index = 1;
        // Example: if keystore1.keystore and keystore2.keystore already exist, the loop below
        // settles on keystore3.
        String keystoreName = "keystore" + index;
        String folder = getDefaultFolder();
        // If the folder does not exist yet, no file can clash, so keystore1 is returned.
        if (FileUtils.directoryExists(folder))
        {
            while (FileUtils.fileExists(FileUtils.fileSep(folder, keystoreName + ".keystore")))
            {
                index++;
                keystoreName = "keystore" + index;
            }
        }
        return keystoreName;
    }

    private String getDefaultFolder()
    {
        String folder = getSettings().getDefaultFolder("keystore");
        // When the remembered folder is not an existing directory, a path under the default
        // chooser directory is built instead; it is not created here.
        if (!FileUtils.directoryExists(folder))
        {
            String mydocsDir = new JFileChooser().getFileSystemView().getDefaultDirectory().toString();
            folder = FileUtils.fileSep(mydocsDir, "App Builder");
            folder = FileUtils.fileSep(folder, "keystore");
        }
        return folder;
    }

    private String getPassword()
    {
        // Trimmed, so leading and trailing spaces are neither stored nor compared.
        return new String(txtPassword.getPassword()).trim();
    }

    private String getPasswordConfirm()
    {
        return new String(txtPasswordConfirm.getPassword()).trim();
    }

    @Override
    public void save()
    {
        String filename = txtKeystore.getText().trim();
        // Adds the extension unless the name already ends in keystore in any letter case, e.g.
        // "mykeys" becomes "mykeys.keystore" and "a.KEYSTORE" is kept.
        if (!FileUtils.getFilenameExt(filename).equalsIgnoreCase("keystore"))
        {
            filename += ".keystore";
        }
        filename = FileUtils.fileSep(mFolder, filename);
        String path = FileUtils.filePath(filename);
        // If the joined path has no existing parent directory, for example when the typed name
        // includes a missing subfolder, only the bare file name is kept and placed in the default
        // folder.
        if (StringUtils.isBlank(path) || !FileUtils.directoryExists(path))
        {
            String folder = getDefaultFolder();
            filename = FileUtils.fileSep(folder, FileUtils.filenameWithoutPath(filename));
        }
        // Save the filename.
        mKsInfo.setFilename(filename);
        // The password is stored even before it is confirmed; only onNextButtonClick compares it
        // with the confirmation, then saves again.
        mKsInfo.setPassword(getPassword());
        // Lets the wizard call canNext again, so the Next button follows each keystroke.
        notifyPageContentsChanged();
    }

    @Override
    public String getPageTitle()
    {
        return getString("KeyStore");
    }

    @Override
    public String getPageSubtitle()
    {
        return getString("Keystore_Filename_Page_Subtitle");
    }

    /**
     * Determine whether it is valid to go back to the previous page.
     */
    @Override
    public boolean canBack()
    {
        // Can't go back to the Create New Keystore info page.
        return false;
    }

    /**
     * Determine whether it is valid to go to the next page.
     */
    @Override
    public boolean canNext()
    {
        // This test is necessary to fully enable/disable the Next button.
        boolean cn = false;
        // Only the lengths are checked here; a mismatch is detected only when Next is clicked.
        boolean hasPasswordAndConfirm = getPassword().length() >= MIN_PASSWORD_LENGTH
            && getPasswordConfirm().length() >= MIN_PASSWORD_LENGTH;
        if (hasKeystoreName() && hasPasswordAndConfirm)
        {
            cn = true;
        }
        return cn;
    }

    private boolean hasKeystoreName()
    {
        return StringUtils.isNotBlank(txtKeystore.getText().trim());
    }

    /**
     * Some special processing for the page.
     *
     * @return true if it is valid to move to the next page.
     */
    @Override
    protected boolean onNextButtonClick()
    {
        boolean canNext = false;
        boolean hasPasswordAndConfirm = getPassword().length() >= MIN_PASSWORD_LENGTH
            && getPasswordConfirm().length() >= MIN_PASSWORD_LENGTH;
        if (hasKeystoreName() && hasPasswordAndConfirm)
        {
            // Compares the trimmed texts, so "secret1" and "secret1 " count as equal.
            if (getPassword().equals(getPasswordConfirm()))
            {
                canNext = true;
                // Save the keystore info. if the user did everything correctly.
                save();
            }
            else
            {
                String msg = getString("Keystore_Confirm_Password_Fail");
                JOptionPane.showMessageDialog(this, msg, getString("Keystore_Create_New_Keystore"),
                    JOptionPane.WARNING_MESSAGE);
                // Clearing the field fires its document listener, so save() runs and canNext sees
                // an empty confirmation, disabling Next until it is re-entered.
                txtPasswordConfirm.setText("");
                txtPasswordConfirm.requestFocus();
            }
        }
        // False keeps the wizard on this page, both when the basic checks fail and after a
        // mismatch.
        return canNext;
    }
}

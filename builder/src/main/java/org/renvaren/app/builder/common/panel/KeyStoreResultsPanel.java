/*
 * Last page of the keystore wizard; it reports whether the file named in the shared KeyStoreInfo
 * exists. The labels are filled only when initialise() calls updateFields. On success it shows the
 * file name, the folder and an important notice; on failure it shows only the failure message. The
 * same result drives navigation: Back is allowed only when no file was found, Next is never
 * allowed, and the cancel button is captioned Close.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.KeyStoreInfo;

public class KeyStoreResultsPanel extends BaseWizardPage
{
    private final KeyStoreInfo mKsInfo;
    private final JLabel lblResult;
    private final JLabel lblFilename;
    private final JLabel lblFilenameCaption;
    private final JLabel lblFolder;
    private final JLabel lblFolderCaption;
    private final JLabel lblImportant1;
    private final JLabel lblImportant2;
    /**
     * Result of the last file check; false until initialise() runs, so canBack returns true before
     * then.
     */
    private boolean mKeyStoreCreated = false;

    public KeyStoreResultsPanel(Settings settings, KeyStoreInfo ksInfo)
    {
        super(settings);
        mKsInfo = ksInfo;
        FormLayout layout = new FormLayout(
            "12dlu, 10dlu, 60dlu, 200dlu:grow, 60dlu",
            "18dlu, pref, 10dlu, 15dlu, 3dlu, 15dlu, 20dlu, 12dlu, pref, 15dlu");
        setLayout(layout);

        // Create the UI elements.
        lblResult = buildMultiLineLabel("");
        add(lblResult, "2, 2, 3, 1");

        lblFilenameCaption = buildBoldLabel(getString("Filename"));
        add(lblFilenameCaption, "3, 4, 1, 1");
        lblFilename = buildLabel("");
        add(lblFilename, "4, 4, 1, 1");

        lblFolderCaption = buildBoldLabel(getString("Folder"));
        add(lblFolderCaption, "3, 6, 1, 1");
        lblFolder = buildLabel("");
        add(lblFolder, "4, 6, 1, 1");

        lblImportant1 = buildBoldLabel(getString("Keystore_Results_Important"));
        add(lblImportant1, "2, 8, 2, 1");
        lblImportant2 = buildMultiLineLabel(getString("Keystore_Results_Important_Info"));
        add(lblImportant2, "2, 9, 3, 1");
    }

    private void updateFields()
    {
        // Success means only that a file exists at the stored filename.
        mKeyStoreCreated = FileUtils.fileExists(mKsInfo.getFilename());
        if (mKeyStoreCreated)
        {
            lblResult.setText(getString("Keystore_Results_Success_Info"));
            // The name and folder are split from the one stored path. On failure these labels keep
            // their earlier text but are hidden below.
            lblFilename.setText(FileUtils.filenameWithoutPath(mKsInfo.getFilename()));
            lblFolder.setText(FileUtils.filePath(mKsInfo.getFilename()));
        }
        else
        {
            lblResult.setText(getString("Keystore_Results_Fail_Info"));
        }
        // On failure all six detail labels are hidden, leaving only the result message. On success
        // setVisible(true) restores them if an earlier check had failed.
        lblFilename.setVisible(mKeyStoreCreated);
        lblFilenameCaption.setVisible(mKeyStoreCreated);
        lblFolder.setVisible(mKeyStoreCreated);
        lblFolderCaption.setVisible(mKeyStoreCreated);
        lblImportant1.setVisible(mKeyStoreCreated);
        lblImportant2.setVisible(mKeyStoreCreated);
    }

    private boolean isKeystoreCreated()
    {
        return mKeyStoreCreated;
    }

    @Override
    public String getPageTitle()
    {
        return getString("Keystore_Results_Page_Title");
    }

    @Override
    public String getPageSubtitle()
    {
        return getString("Keystore_Results_Page_Subtitle");
    }

    @Override
    public String getCancelCaption()
    {
        return getString("Button_Close");
    }

    /**
     * Determine whether it is valid to go back to the previous page.
     */
    @Override
    public boolean canBack()
    {
        // Can't go back if the KeyStore was successfully created.
        return !isKeystoreCreated();
    }

    /**
     * Determine whether it is valid to go to the next page.
     */
    @Override
    public boolean canNext()
    {
        // Can't go to any page
        return false;
    }

    @Override
    public void initialise()
    {
        // The file is checked again each time the page is initialised, so the page reflects the
        // current state of the disk.
        updateFields();
    }
}

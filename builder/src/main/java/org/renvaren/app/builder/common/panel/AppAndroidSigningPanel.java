/*
 * Form for choosing the keystore, keystore password, key alias and alias password used to sign
 * Android output; it can serve as a wizard page or as a standalone panel. Edits to the keystore
 * path or password quietly reload the keystore and rebuild the alias list. Changing the alias
 * recomputes the certificate SHA-256 and the key type, and every edit ends in saveAppInfo(), which
 * copies the fields into the app's Signing settings. mPauseListeners stops saving while update()
 * fills the form from the app and while updateAliasList() repopulates the combo box.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.security.KeyStore;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.NewKeyStoreDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.KeyStoreUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AppAndroidSigningPanel extends BaseWizardPage {
    private final JTextField txtKeystore;
    /**
     * Cached SHA-256 of the selected alias's certificate; it is cleared to empty whenever no
     * keystore or alias is loaded, and the Show SHA-256 button needs it to be non-blank.
     */
    private String mSha256 = "";
    private final JComboBox<String> cbxAlias;
    private final JPasswordField txtPassword;
    private final JPasswordField txtAliasPassword;
    private final JButton btnUpdateAlias;
    private final JCheckBox chkSamePassword;
    private final JButton btnShowSha256;
    private final JLabel lblKeyType;
    private final JTextField txtKeyType;
    private final JTextComponent lblKeyTypeWarning;
    private final JLabel lblAlias;
    private final JLabel lblAliasPassword;
    /**
     * Set during update() and updateAliasList(); saveAppInfo(), onSamePasswordChange() and the
     * alias listener's hash refresh all check it and do nothing while it is set.
     */
    private boolean mPauseListeners = false;

    public AppAndroidSigningPanel(Settings settings, boolean isWizardPage) {
        super(settings);

        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 70dlu, 100dlu, 10dlu:grow, 60dlu, 6dlu, max(70dlu;pref), 12dlu",
                "" +
                        "16dlu, " +
                        "pref, 6dlu, 12dlu, " +
                        "0dlu, 15dlu, 10dlu, " +
                        "12dlu, 0dlu, pref, 6dlu, " +
                        "15dlu, 3dlu, 15dlu, " +
                        "10dlu, 15dlu, " +
                        "3dlu, 15dlu, " +
                        "2dlu, pref, " +
                        "3dlu, 15dlu, " +
                        "6dlu, 15dlu, " +
                        "3dlu, 15dlu"
        );
        // As a standalone panel, the first column shrinks from 12dlu to 6dlu and the first row
        // from 16dlu to 12dlu.
        if (!isWizardPage) {
            layout.setColumnSpec(1, ColumnSpec.decode("6dlu")); // left side spacing
            layout.setRowSpec(1, RowSpec.decode("12dlu")); // header (top) spacing
        }
        setLayout(layout);

        SimpleDocumentListener listener = e -> saveAppInfo();
        // Each keystroke in the path triggers a load without warnings; a failed load already
        // clears the alias data inside loadKeyStore, and the save still runs.
        SimpleDocumentListener keystoreListener = e -> {
            KeyStore keyStore = loadKeyStore(false);
            if (keyStore != null) {
                updateAliasList(keyStore);
            }
            saveAppInfo();
        };
        // Behaves the same as keystoreListener: each password keystroke retries the load, so
        // aliases appear as soon as the password is correct.
        SimpleDocumentListener passwordListener = e -> {
            KeyStore keyStore = loadKeyStore(false);
            if (keyStore != null) {
                updateAliasList(keyStore);
            }
            saveAppInfo();
        };

        JTextComponent lblArea;
        JLabel lbl;

        // Signing info
        lblArea = buildTextAreaLabel(getString("Signing_Info"));
        this.add(lblArea, "2, 2, 7, 1");

        // Create Keystore
        lbl = buildBoldLabel(getString("Signing_Create_Keystore"));
        this.add(lbl, "2, 4, 7, 1");
        // Button to create a keystore
        lbl = buildLabel(getString("Signing_Create_Keystore_Info"));
        this.add(lbl, "2, 6, 4, 1");
        final JButton btnCreate = new JButton(getString("Signing_Create_Keystore_Button"));
        this.add(btnCreate, "6, 6, 3, 1");
        btnCreate.addActionListener(e -> createNewKeystore());

        // Select Keystore
        lbl = buildBoldLabel(getString("Signing_Select_Keystore"));
        this.add(lbl, "2, 8, 7, 1");
        lblArea = buildTextAreaLabel(getString("Signing_Select_Keystore_Info"));
        this.add(lblArea, "2, 10, 7, 1");

        JLabel lblKeystore = buildLabel(getString("KeyStore"));
        this.add(lblKeystore, "3, 12, left, center");
        txtKeystore = new JTextField();
        this.add(txtKeystore, "4, 12, 3, 1");
        txtKeystore.getDocument().addDocumentListener(keystoreListener);
        final JButton btnBrowse = new JButton(getString("Button_Browse"));
        this.add(btnBrowse, "8, 12, 1, 1");
        btnBrowse.addActionListener(e -> selectKeystoreFile());

        // Password
        JLabel lblPassword = buildLabel(getString("Password"));
        this.add(lblPassword, "3, 14, left, center");
        txtPassword = new JPasswordField();
        this.add(txtPassword, "4, 14, 3, 1");
        txtPassword.getDocument().addDocumentListener(passwordListener);
        btnUpdateAlias = new JButton(getString("Signing_Get_Alias_List_Button"));
        this.add(btnUpdateAlias, "4, 16, 1, 1");
        // The explicit button loads with warnings on, so a missing file or wrong password shows a
        // dialog; it saves only after a successful load.
        btnUpdateAlias.addActionListener(e -> {
            KeyStore keyStore = loadKeyStore(true);
            if (keyStore != null) {
                updateAliasList(keyStore);
                saveAppInfo();
            }
        });

        // Key info
        lblKeyType = buildLabel(getString("Signing_Key_Type"));
        this.add(lblKeyType, "3, 18, 1, 1");
        txtKeyType = new JTextField();
        txtKeyType.setEditable(false);
        this.add(txtKeyType, "4, 18, 1, 1");
        btnShowSha256 = new JButton(getString("Signing_Show_SHA_256_Button"));
        this.add(btnShowSha256, "8, 18, 1, 1");
        btnShowSha256.addActionListener(e -> showSha256());
        lblKeyTypeWarning = buildTextAreaLabel(getString("Signing_Key_Not_RSA"));
        // Falls back to a darker red when the look and feel defines no colour for this key.
        Color warningColor = UIManager.getColor("Actions.Red");
        lblKeyTypeWarning.setForeground(warningColor != null ? warningColor : Color.RED.darker());
        lblKeyTypeWarning.setVisible(false);
        this.add(lblKeyTypeWarning, "4, 20, 5, 1");

        // Alias
        lblAlias = buildLabel(getString("Alias"));
        this.add(lblAlias, "3, 22, 1, 1");
        cbxAlias = new JComboBox<>();
        this.add(cbxAlias, "4, 22, 1, 1");
        // While paused, the caller recomputes the hash itself, so it is skipped here;
        // saveAppInfo() also returns early in that state.
        cbxAlias.addActionListener(e -> {
            if (!mPauseListeners) {
                updateSha256Value();
            }
            saveAppInfo();
        });

        // Alias password
        lblAliasPassword = buildLabel(getString("Password"));
        this.add(lblAliasPassword, "3, 24, 1, 1");
        // Checked by default, which means the alias password equals the keystore password and its
        // own field stays hidden.
        chkSamePassword = new JCheckBox(getString("Signing_Same_Password"), true);
        this.add(chkSamePassword, "4, 24, 5, 1");
        chkSamePassword.addActionListener(e -> onSamePasswordChange());

        txtAliasPassword = new JPasswordField();
        this.add(txtAliasPassword, "4, 26, 1, 1");
        txtAliasPassword.getDocument().addDocumentListener(listener);
    }

    private void onSamePasswordChange() {
        if (!mPauseListeners) {
            saveAppInfo();
            if (!chkSamePassword.isSelected()) {
                txtAliasPassword.requestFocus();
            }
        }
    }

    @Override
    public String getPageTitle() {
        return getString("App_New_App_Signing_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("App_New_App_Signing_Page_Subtitle");
    }

    protected void createNewKeystore() {
        NewKeyStoreDialog dlg = new NewKeyStoreDialog(getRootWindow(), getSettings());
        dlg.setVisible(true);
        // Setting the path fires the keystore listener; the password and alias data are then
        // cleared so the user types the new keystore's password.
        if (dlg.isSuccessful()) {
            txtKeystore.setText(dlg.getKeyStoreInfo().getFilename());
            txtPassword.setText("");
            cbxAlias.removeAllItems();
            txtAliasPassword.setText("");
            txtPassword.requestFocus();
        }
    }

    private void selectKeystoreFile() {
        String ks = txtKeystore.getText();
        JFileChooser fileChooser;
        // An existing keystore file opens the chooser in that file's folder; otherwise the
        // remembered keystore folder is used.
        if (FileUtils.fileExists(ks)) {
            fileChooser = new JFileChooser(new File(ks));
        }
        else {
            String startDir = getSettings().getDefaultFolder("keystore");
            // A remembered folder that no longer exists is replaced by an empty path.
            if (!FileUtils.directoryExists(startDir)) {
                startDir = "";
            }
            fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(new File(startDir));
        }

        fileChooser.setDialogTitle(getString("Signing_Select_Keystore"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("KeyStore (*.keystore, *.jks)", "keystore", "jks");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(true);

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String filename = fileChooser.getSelectedFile().getPath();
            // Remembers the chosen file's folder so the next browse starts there.
            getSettings().setDefaultFolder("keystore", FileUtils.filePath(filename));

            txtKeystore.setText(filename);
            txtPassword.setText("");
            txtPassword.requestFocus();
        }
    }

    /**
     * Returns null when the file does not exist or cannot be loaded with the typed password; both
     * cases clear the aliases, hash and key type, and warn only decides whether a dialog appears.
     */
    private KeyStore loadKeyStore(boolean warn) {
        KeyStore result = null;
        String keystore = txtKeystore.getText().trim();
        if (FileUtils.fileExists(keystore)) {
            String password = new String(txtPassword.getPassword());
            result = KeyStoreUtils.loadKeyStore(keystore, password);
            if (result == null) {
                if (warn) {
                    JOptionPane.showMessageDialog(this, getString("Signing_Keystore_Fail_Check_Password"),
                            getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
                }

                clearLoadedKeyStoreInfo();
            }
        }
        else {
            if (warn) {
                JOptionPane.showMessageDialog(this, getString("Signing_Keystore_Fail_File_Not_Found"),
                        getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
            }
            clearLoadedKeyStoreInfo();
        }
        return result;
    }

    /**
     * Runs only when an app is loaded and listeners are not paused. It marks the app modified if
     * any of the four values differs from the stored Signing values, then writes all four. With an
     * empty alias list the selected item is null, which compares as different.
     */
    public void saveAppInfo() {
        if (getAppDefinition() != null && !mPauseListeners) {
            String keystore = txtKeystore.getText();
            String password = new String(txtPassword.getPassword());
            String alias = (String) cbxAlias.getSelectedItem();
            String aliaspwd;
            // In same-password mode the stored alias password simply follows the keystore
            // password.
            if (chkSamePassword.isSelected()) {
                aliaspwd = password;
            } else {
                aliaspwd = new String(txtAliasPassword.getPassword());
            }

            Signing signing = getAppDefinition().getSigning();
            if (!signing.getKeystoreFilename().equals(keystore) ||
                    !signing.getKeystorePassword().equals(password) ||
                    !signing.getAlias().equals(alias) ||
                    !signing.getAliasPassword().equals(aliaspwd)) {
                getAppDefinition().setModified(true);
            }

            signing.setKeystoreFilename(keystore);
            signing.setKeystorePassword(password);
            signing.setAlias(alias);
            signing.setAliasPassword(aliaspwd);

            enableOrDisableControls();
        }
    }

    private void enableOrDisableControls() {
        String password = new String(txtPassword.getPassword()).trim();
        // The path and password are trimmed first; for example, path "a.jks" with password
        // "secret" (6 characters) enables the controls, but "12345" (5 characters) does not.
        boolean hasKeyStore = StringUtils.isNotBlank(txtKeystore.getText().trim()) && password.length() > 5;
        btnUpdateAlias.setEnabled(hasKeyStore);
        // Needs both a usable keystore and a cached certificate hash.
        btnShowSha256.setEnabled(hasKeyStore && StringUtils.isNotBlank(mSha256));
        lblKeyType.setEnabled(hasKeyStore);
        txtKeyType.setEnabled(hasKeyStore);
        lblAlias.setEnabled(hasKeyStore);
        cbxAlias.setEnabled(hasKeyStore);
        chkSamePassword.setEnabled(hasKeyStore);
        lblAliasPassword.setEnabled(hasKeyStore);
        // Uses visibility rather than enabled state: the alias password field is hidden whenever
        // the same-password box is checked.
        txtAliasPassword.setVisible(!chkSamePassword.isSelected());
    }

    @Override
    public void update() {
        // Set before the null check so that it is always cleared at the end, even when no app is
        // loaded.
        mPauseListeners = true;
        if (getAppDefinition() != null) {
            Signing signing = getAppDefinition().getSigning();
            // Setting these texts fires the document listeners, which load the keystore but skip
            // saving because of the pause.
            txtKeystore.setText(signing.getKeystoreFilename().trim());
            txtPassword.setText(signing.getKeystorePassword());
            if (StringUtils.isNotBlank(signing.getKeystoreFilename()) &&
                    StringUtils.isNotBlank(signing.getKeystorePassword())) {
                KeyStore keyStore = loadKeyStore(false);
                List<String> aliasList = updateAliasList(keyStore);

                // Select alias
                if (!aliasList.isEmpty()) {
                    // Selects the stored alias, or the first one if it is missing; for example,
                    // list [upload, release] with stored "release" gives index 1, and a stored
                    // name absent from the list gives 0.
                    int index = 0;
                    for (int i = 0; i < aliasList.size(); i++) {
                        if (aliasList.get(i).equals(signing.getAlias())) {
                            index = i;
                            break;
                        }
                    }
                    cbxAlias.setSelectedIndex(index);
                    // An alias password equal to the keystore password checks the box; a different
                    // one is shown in its own field; no alias password leaves the box unchecked
                    // and the field empty.
                    if (signing.hasAliasPassword()) {
                        if (signing.getAliasPassword().equals(signing.getKeystorePassword())) {
                            chkSamePassword.setSelected(true);
                        } else {
                            chkSamePassword.setSelected(false);
                            txtAliasPassword.setText(signing.getAliasPassword());
                        }
                    } else {
                        chkSamePassword.setSelected(false);
                        txtAliasPassword.setText("");
                    }
                }

                updateSha256Value(keyStore);
            } else {
                // Without both a stored path and a password, nothing is loaded and the form falls
                // back to same-password mode.
                clearLoadedKeyStoreInfo();
                chkSamePassword.setSelected(true);
            }

            enableOrDisableControls();
        }
        mPauseListeners = false;
    }

    private List<String> updateAliasList(KeyStore keyStore) {
        // The previous flag is restored at the end rather than reset to false, so a call made from
        // update() leaves the pause in force until update() finishes.
        boolean savedPauseListeners = mPauseListeners;
        mPauseListeners = true;
        List<String> aliasList = KeyStoreUtils.getAliasList(keyStore);

        String selectedAlias = (String) cbxAlias.getSelectedItem();
        cbxAlias.removeAllItems();
        for (String alias : aliasList) {
            cbxAlias.addItem(alias);
        }
        if (!aliasList.isEmpty()) {
            // Keeps the previous selection if it is still in the list, otherwise picks the first
            // entry; for example, "release" with new list [a, release] stays "release", while new
            // list [a, b] selects "a".
            if (StringUtils.isNotBlank(selectedAlias) && aliasList.contains(selectedAlias)) {
                cbxAlias.setSelectedItem(selectedAlias);
            } else {
                cbxAlias.setSelectedIndex(0);
            }
        }
        // An empty list clears the alias password, the cached hash and the key type.
        if (aliasList.isEmpty()) {
            txtAliasPassword.setText("");
            mSha256 = "";
            clearKeyType();
        }
        else if (!chkSamePassword.isSelected()) {
            txtAliasPassword.requestFocus();
        }
        // Recomputes the hash and key type for whichever alias is now selected.
        updateSha256Value(keyStore);
        enableOrDisableControls();

        mPauseListeners = savedPauseListeners;
        return aliasList;
    }

    private void clearLoadedKeyStoreInfo() {
        cbxAlias.removeAllItems();
        mSha256 = "";
        clearKeyType();
        txtAliasPassword.setText("");
        enableOrDisableControls();
    }

    private void clearKeyType()
    {
        txtKeyType.setText("");
        lblKeyTypeWarning.setVisible(false);
    }

    private void updateKeyType(KeyStore keyStore, String alias)
    {
        String algorithm = KeyStoreUtils.getKeyAlgorithm(keyStore, alias);
        if (StringUtils.isBlank(algorithm)) {
            clearKeyType();
        }
        else {
            int keySize = KeyStoreUtils.getKeySize(keyStore, alias);
            // A positive key size is formatted together with the algorithm into the localized
            // text; otherwise only the algorithm name is shown.
            String keyType = (keySize > 0) ? StringUtils.format(getString("Signing_Key_Type_Value"),
                    algorithm, Integer.toString(keySize)) : algorithm;

            txtKeyType.setText(keyType);
            // Moves the caret to the start so the beginning of a long value stays visible in the
            // narrow field.
            txtKeyType.setCaretPosition(0);
            // The warning is shown only when the key is not RSA.
            lblKeyTypeWarning.setVisible(!KeyStoreUtils.isRsaKey(keyStore, alias));
        }
    }

    /**
     * Reloads the keystore from the current fields without warnings before recomputing, and is
     * used by the alias combo listener.
     */
    private void updateSha256Value() {
        KeyStore keyStore = loadKeyStore(false);
        updateSha256Value(keyStore);
    }

    private void updateSha256Value(KeyStore keyStore) {
        String alias = (String) cbxAlias.getSelectedItem();
        String sha256 = KeyStoreUtils.getCertificateSha256(keyStore, alias);
        mSha256 = sha256;
        updateKeyType(keyStore, alias);
    }

    private void showSha256() {
        if (StringUtils.isNotBlank(mSha256)) {
            JTextField txtSha256 = new JTextField(mSha256);
            txtSha256.setEditable(false);
            txtSha256.setCaretPosition(0);

            JPanel panel = new JPanel(new BorderLayout(0, dialogUnitYToPixels(3)));
            panel.add(buildLabel(StringUtils.format(getString("Signing_SHA_256_Alias"),
                    cbxAlias.getSelectedItem())), BorderLayout.PAGE_START);
            panel.add(txtSha256, BorderLayout.CENTER);

            // Index 0 is Copy; Close or dismissing the dialog returns another value, so only Copy
            // puts the hash on the clipboard.
            String[] options = new String[] {getString("Copy"), getString("Button_Close")};
            int choice = JOptionPane.showOptionDialog(this, panel, getString("Signing_SHA_256"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (choice == 0) {
                copyToClipboard(mSha256);
            }
        }
    }
}

/*
 * Collects the Android signing details (keystore path, keystore password, alias and alias
 * password) and writes them into the app definition's Signing object. Edits to the keystore path
 * or password reload the keystore without dialogs and refill the alias combo box, and alias
 * selection in turn refreshes the read-only SHA-256 field. Every change ends in saveAppInfo, which
 * marks the definition modified when a value differs and re-evaluates which controls are enabled.
 * The mPauseListeners flag is shared by all handlers: update() sets it while copying the model
 * into the controls so those programmatic edits are not written back, and updateAliasList saves
 * and restores it around its own combo edits.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionEvent;
import java.io.File;
import java.security.KeyStore;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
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

/**
 * This panel is used when signing Android APKs.
 *
 */
public class AppAndroidSigningPanel extends BaseWizardPage {
	private final JTextField txtKeystore;
	/**
	 * Read-only field showing the SHA-256 value that KeyStoreUtils computes for the selected
	 * alias's certificate.
	 */
	private final JTextField txtSha256;
	private final JComboBox<String> cbxAlias;
	private final JPasswordField txtPassword;
	private final JPasswordField txtAliasPassword;
	private final JButton btnUpdateAlias;
	/**
	 * When checked, the keystore password doubles as the alias password and the alias password
	 * field is hidden.
	 */
	private final JCheckBox chkSamePassword;
	private final JLabel lblSha256;
	private final JLabel lblAlias;
	private final JLabel lblAliasPassword;

	// These variables help keep track of mini-state changes.
	private boolean mPauseListeners = false;

	/**
	 * Initializes a new instance of the <see cref="AppAndroidSigningPanel"/> class.
	 * 
	 * @param settings       the settings
	 * @param isWizardPage   <c>true</c> if this is in a wizard page
	 */
	public AppAndroidSigningPanel(Settings settings, boolean isWizardPage) {
		super(settings);

		// Nine columns and twenty-four rows; controls sit on even rows with odd rows as gaps, and
		// constraints read "column, row, colspan, rowspan", so "4, 12, 3, 1" puts the keystore
		// field across columns 4 to 6 of row 12.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 70dlu, 100dlu, 10dlu:grow, 60dlu, 6dlu, 60dlu, 12dlu",
				"16dlu, pref, 6dlu, 12dlu, 0dlu, 15dlu, 10dlu, 12dlu, 0dlu, pref, "
				+ "6dlu, 15dlu, 3dlu, 15dlu, 10dlu, 15dlu, 3dlu, 15dlu, 3dlu, "
				+ "15dlu, 6dlu, 15dlu, 3dlu, 15dlu"); //$NON-NLS-1$

		// Outside a wizard the first column narrows from 12dlu to 6dlu and the first row from
		// 16dlu to 12dlu, shrinking the left and top margins.
		if (!isWizardPage) {
			layout.setColumnSpec(1, ColumnSpec.decode("6dlu"));
			layout.setRowSpec(1, RowSpec.decode("12dlu"));
		}
		setLayout(layout);

		// Used only for the alias password field, which affects nothing but the saved values.
		SimpleDocumentListener listener = (DocumentEvent e) -> {
			saveAppInfo();
		};

		// Fires on every keystroke in the path field, so the load passes false to suppress warning
		// dialogs; on failure loadKeyStore has already cleared the alias info, so only success
		// needs the refill.
		SimpleDocumentListener keystoreListener = (DocumentEvent e) -> {
			KeyStore keyStore = loadKeyStore(false);
			if (keyStore != null) {
				updateAliasList(keyStore);
			}
			saveAppInfo();
		};

		// The keystore password is needed to open the keystore, so password edits run the same
		// reload as path edits.
		SimpleDocumentListener passwordListener = (DocumentEvent e) -> {
			KeyStore keyStore = loadKeyStore(false);
			if (keyStore != null) {
				updateAliasList(keyStore);
			}
			saveAppInfo();
		};

		JTextComponent lblArea = buildTextAreaLabel(getString("Signing_Info"));
		add(lblArea, "2, 2, 7, 1"); //$NON-NLS-1$

		JLabel lbl = buildBoldLabel(getString("Signing_Create_Keystore"));
		add(lbl, "2, 4, 7, 1"); //$NON-NLS-1$

		lbl = buildLabel(getString("Signing_Create_Keystore_Info"));
		add(lbl, "2, 6, 4, 1"); //$NON-NLS-1$

		JButton btnCreate = new JButton(getString("Signing_Create_Keystore_Button"));
		add(btnCreate, "6, 6, 3, 1"); //$NON-NLS-1$
		btnCreate.addActionListener((ActionEvent e) -> {
			createNewKeystore();
		});

		lbl = buildBoldLabel(getString("Signing_Select_Keystore"));
		add(lbl, "2, 8, 7, 1"); //$NON-NLS-1$

		lblArea = buildTextAreaLabel(getString("Signing_Select_Keystore_Info"));
		add(lblArea, "2, 10, 7, 1"); //$NON-NLS-1$

		JLabel lblKeystore = buildLabel(getString("KeyStore"));
		add(lblKeystore, "3, 12, left, center"); //$NON-NLS-1$

		txtKeystore = new JTextField();
		add(txtKeystore, "4, 12, 3, 1"); //$NON-NLS-1$
		txtKeystore.getDocument().addDocumentListener(keystoreListener);

		JButton btnBrowse = new JButton(getString("Button_Browse"));
		add(btnBrowse, "8, 12, 1, 1"); //$NON-NLS-1$
		btnBrowse.addActionListener((ActionEvent e) -> {
			selectKeystoreFile();
		});

		JLabel lblPassword = buildLabel(getString("Password")); //$NON-NLS-1$
		add(lblPassword, "3, 14, left, center"); //$NON-NLS-1$

		txtPassword = new JPasswordField();
		add(txtPassword, "4, 14, 3, 1"); //$NON-NLS-1$
		txtPassword.getDocument().addDocumentListener(passwordListener);

		btnUpdateAlias = new JButton(getString("Signing_Get_Alias_List_Button"));
		add(btnUpdateAlias, "4, 16, 1, 1");
		btnUpdateAlias.addActionListener((ActionEvent e) -> {
			// The explicit button passes true so the user is told why a load failed, and saves
			// only when the load succeeds.
			KeyStore keyStore = loadKeyStore(true);
			if (keyStore != null) {
				updateAliasList(keyStore);
				saveAppInfo();
			}
		});

		lblSha256 = buildLabel(getString("Signing_SHA_256"));
		add(lblSha256, "3, 18, 1, 1");

		txtSha256 = new JTextField();
		txtSha256.setEditable(false);
		add(txtSha256, "4, 18, 3, 1");

		lblAlias = buildLabel(getString("Alias"));
		add(lblAlias, "3, 20, 1, 1");

		cbxAlias = new JComboBox<String>();
		add(cbxAlias, "4, 20, 3, 1");
		// Combo action events also fire on programmatic changes; while paused, updateAliasList
		// refreshes the SHA-256 value itself, so the reload here is skipped, and saveAppInfo
		// checks the flag on its own.
		cbxAlias.addActionListener((ActionEvent e) -> {
			if (!mPauseListeners) {
				updateSha256Value();
			}
			saveAppInfo();
		});

		lblAliasPassword = buildLabel(getString("Password"));
		add(lblAliasPassword, "3, 22, 1, 1");

		chkSamePassword = new JCheckBox(getString("Signing_Same_Password"), true);
		add(chkSamePassword, "4, 22, 5, 1");
		chkSamePassword.addActionListener((ActionEvent e) -> {
			onSamePasswordChange();
		});

		txtAliasPassword = new JPasswordField();
		add(txtAliasPassword, "4, 24, 3, 1");
		txtAliasPassword.getDocument().addDocumentListener(listener);
	}

	// ===================================================================
	// Event Handlers
	// =============================================================

	//-------------------------------------------------------------------
	//	onSamePasswordChange
	//-------------------------------------------------------------------

	/**
	 * Saves data after "Same Password" checkbox is clicked
	 */
	private void onSamePasswordChange() {
		// Unchecking makes saveAppInfo show the alias password field through
		// enableOrDisableControls, and focus then moves into it.
		if (!mPauseListeners) {
			saveAppInfo();
			if (!chkSamePassword.isSelected()) {
				txtAliasPassword.requestFocus();
			}
		}
	}

	// ===================================================================
	// PANEL METHODS
	// =============================================================

	//-------------------------------------------------------------------
	//	getPageTitle
	//-------------------------------------------------------------------

	@Override
	public String getPageTitle() {
		return getString("App_New_App_Signing_Page_Title");
	}

	//-------------------------------------------------------------------
	//	getPageSubtitle
	//-------------------------------------------------------------------

	@Override
	public String getPageSubtitle() {
		return getString("App_New_App_Signing_Page_Subtitle");
	}

	// ===================================================================
	// Protected Methods
	// =============================================================

	//-------------------------------------------------------------------
	//	createNewKeystore
	//-------------------------------------------------------------------

	/**
	 * Creates a new KeyStore
	 */
	protected void createNewKeystore() {
		NewKeyStoreDialog dlg = new NewKeyStoreDialog(getRootWindow(), getSettings());
		dlg.setVisible(true);
		// Success is read right after setVisible returns; only then are the fields reset for the
		// new keystore.
		if (dlg.isSuccessful()) {
			// Setting the path fires the keystore listener, and the password reset below fires the
			// password listener, so both try a silent reload before the explicit clears that
			// follow.
			txtKeystore.setText(dlg.getKeyStoreInfo().getFilename());
			txtPassword.setText(""); //$NON-NLS-1$
			cbxAlias.removeAllItems();
			txtAliasPassword.setText(""); //$NON-NLS-1$
			// The new keystore's password must be typed before any alias can be listed.
			txtPassword.requestFocus();
		}
	}

	// ===================================================================
	// Private Methods
	// =============================================================

	//-------------------------------------------------------------------
	//	selectKeystoreFile
	//-------------------------------------------------------------------

	/**
	 * Method that lets the user select a Keystore file
	 */
	private void selectKeystoreFile() {
		JFileChooser fileChooser;
		String ks = txtKeystore.getText();
		// When the current text names an existing file, JFileChooser opens in that file's parent
		// directory.
		if (FileUtils.fileExists(ks)) {
			fileChooser = new JFileChooser(new File(ks));
		} else {
			// Otherwise the folder remembered under the "keystore" key is used, falling back to an
			// empty path when that folder no longer exists.
			String startDir = getSettings().getDefaultFolder("keystore"); //$NON-NLS-1$
			if (!FileUtils.directoryExists(startDir)) {
				startDir = ""; //$NON-NLS-1$
			}
			fileChooser = new JFileChooser();
			fileChooser.setCurrentDirectory(new File(startDir));
		}
		fileChooser.setDialogTitle(getString("Signing_Select_Keystore"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"KeyStore (*.keystore, *.jks)", //$NON-NLS-1$
				"keystore", //$NON-NLS-1$
				"jks"); //$NON-NLS-1$
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// The keystore filter is preselected, but the all-files filter stays available for other
		// extensions.
		fileChooser.setAcceptAllFileFilterUsed(true);

		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String filename = fileChooser.getSelectedFile().getPath();
			// Remembers the chosen file's folder so the next browse starts there.
			getSettings().setDefaultFolder("keystore", FileUtils.filePath(filename)); //$NON-NLS-1$
			txtKeystore.setText(filename);
			// The password belonged to the previous keystore, so it is cleared and the user is
			// sent to retype it.
			txtPassword.setText(""); //$NON-NLS-1$
			txtPassword.requestFocus();
		}
	}

	//-------------------------------------------------------------------
	//	loadKeyStore
	//-------------------------------------------------------------------

	private KeyStore loadKeyStore(boolean warn) {
		// Returns null when the trimmed path is not an existing file or KeyStoreUtils cannot load
		// it with the current password; both failures clear the alias list, SHA-256 and alias
		// password, and only warn shows a dialog naming the cause.
		KeyStore result = null;
		String keystore = txtKeystore.getText().trim();
		if (FileUtils.fileExists(keystore)) {
			String password = new String(txtPassword.getPassword());
			result = KeyStoreUtils.loadKeyStore(keystore, password);
			if (result == null) {
				if (warn) {
					JOptionPane.showMessageDialog(this,
							getString("Signing_Keystore_Fail_Check_Password"),
							getSettings().getProgramName(),
							JOptionPane.WARNING_MESSAGE);
				}
				clearLoadedKeyStoreInfo();
			}
		} else {
			if (warn) {
				JOptionPane.showMessageDialog(this,
						getString("Signing_Keystore_Fail_File_Not_Found"),
						getSettings().getProgramName(),
						JOptionPane.WARNING_MESSAGE);
			}
			clearLoadedKeyStoreInfo();
		}
		return result;
	}

	//-------------------------------------------------------------------
	//	saveAppInfo
	//-------------------------------------------------------------------

	/**
	 * Saves the app info into the in-memory app definition.
	 */
	public void saveAppInfo() {
		// Does nothing without an app definition or while listeners are paused, so update() can
		// fill the controls without saving.
		if (getAppDefinition() != null && !mPauseListeners) {
			String keystore = txtKeystore.getText();
			String password = new String(txtPassword.getPassword());
			String alias = (String) cbxAlias.getSelectedItem();
			String aliaspwd;
			if (chkSamePassword.isSelected()) {
				// With the checkbox set, any text left in the alias password field is ignored and
				// the keystore password is stored instead.
				aliaspwd = password;
			} else {
				aliaspwd = new String(txtAliasPassword.getPassword());
			}

			Signing signing = getAppDefinition().getSigning();

			// The modified flag is raised only when at least one of the four values differs from
			// the stored one; the setters then run unconditionally.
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

	/**
	 * Enable or disable controls based on current state.
	 */
	private void enableOrDisableControls() {
		// Everything from the alias button down is enabled only with a non-blank path and a
		// trimmed password longer than 5 characters, e.g. "abcdef" (6) enables and "abcde" (5)
		// disables; the file itself is not checked here.
		String password = new String(txtPassword.getPassword()).trim();
		boolean hasKeyStore = StringUtils.isNotBlank(txtKeystore.getText().trim())
		        && password.length() > 5;
		btnUpdateAlias.setEnabled(hasKeyStore);
		lblSha256.setEnabled(hasKeyStore);
		txtSha256.setEnabled(hasKeyStore);
		lblAlias.setEnabled(hasKeyStore);
		cbxAlias.setEnabled(hasKeyStore);
		chkSamePassword.setEnabled(hasKeyStore);
		lblAliasPassword.setEnabled(hasKeyStore);
		// Visibility follows the checkbox alone, regardless of whether a keystore is available.
		txtAliasPassword.setVisible(!chkSamePassword.isSelected());
	}

	//-------------------------------------------------------------------
	//	update
	//-------------------------------------------------------------------

	/**
	 * Updates the user interface with the data from the app definition.
	 */
	@Override
	public void update() {
		// Set before any control is touched so the document and combo events raised by setText and
		// setSelectedIndex neither reload nor save; cleared at the end even when there is no app
		// definition.
		mPauseListeners = true;
		if (getAppDefinition() != null) {
			Signing signing = getAppDefinition().getSigning();

			// Update the UI from the initialized model.
			txtKeystore.setText(signing.getKeystoreFilename().trim());
			txtPassword.setText(signing.getKeystorePassword());

			// A load is attempted only when both the stored filename and password are non-blank.
			if (StringUtils.isNotBlank(signing.getKeystoreFilename()) &&
					StringUtils.isNotBlank(signing.getKeystorePassword())) {

				KeyStore keyStore = loadKeyStore(false);

				// updateAliasList restores the flag to true on return, so the selection below
				// stays unsaved.
				List<String> aliasList = updateAliasList(keyStore);
				if (!aliasList.isEmpty()) {
					// Select the saved alias, or the first one if it is not in the list
					int index = 0;
					// Picks the index of the saved alias, or 0 when it is absent; for aliases [a,
					// b, c] and saved "b" the index is 1.
					for (int i = 0; i < aliasList.size(); i++) {
						if (aliasList.get(i).equals(signing.getAlias())) {
							index = i;
							break;
						}
					}
					cbxAlias.setSelectedIndex(index);

					// A stored alias password equal to the keystore password maps to the checkbox;
					// a different one unchecks it and fills the field; none at all unchecks it,
					// leaving the empty field visible.
					if (signing.hasAliasPassword()) {
						if (signing.getAliasPassword().equals(signing.getKeystorePassword())) {
							chkSamePassword.setSelected(true);
						} else {
							chkSamePassword.setSelected(false);
							txtAliasPassword.setText(signing.getAliasPassword());
						}
					} else {
						chkSamePassword.setSelected(false);
					}
				}
				updateSha256Value(keyStore);

			} else {
				// Without a stored path and password there is nothing to load, so the alias info
				// is cleared and the checkbox returns to its default checked state.
				clearLoadedKeyStoreInfo();
				chkSamePassword.setSelected(true);
			}
			// saveAppInfo is skipped while paused, so control enabling is applied here directly.
			enableOrDisableControls();
		}
		mPauseListeners = false;
	}

	/**
	 * Update the alias drop-down list based on data from the specified keystore
	 * 
	 * @param keyStore   the keystore
	 * @return   list of aliases
	 */
	private List<String> updateAliasList(KeyStore keyStore) {
		// Saving and restoring the flag keeps an enclosing update() paused after this returns;
		// without the pause, each removeAllItems and addItem event would reload the keystore and
		// save mid-edit.
		boolean savedPauseListeners = mPauseListeners;
		mPauseListeners = true;

		List<String> aliasList = KeyStoreUtils.getAliasList(keyStore);

		// Captured before the list is cleared so the same alias can be reselected if the keystore
		// still contains it.
		String selectedAlias = (String) cbxAlias.getSelectedItem();

		cbxAlias.removeAllItems();
		for (String alias : aliasList) {
			cbxAlias.addItem(alias);
		}
		 
		if (!aliasList.isEmpty()) {
			// Falls back to the first alias when the previous one is blank or no longer present.
			if (StringUtils.isNotBlank(selectedAlias) && aliasList.contains(selectedAlias)) {
				cbxAlias.setSelectedItem(selectedAlias);
			} else {
				cbxAlias.setSelectedIndex(0);
			}
		}
		// With no aliases there is no certificate, so the alias password and SHA-256 are cleared.
		if (aliasList.isEmpty()) {
			txtAliasPassword.setText(""); //$NON-NLS-1$
			txtSha256.setText(""); //$NON-NLS-1$
		} else if (!chkSamePassword.isSelected()) {
			txtAliasPassword.requestFocus();
		}

		// The combo listener skipped the SHA-256 refresh while paused, so it is done here for the
		// final selection.
		updateSha256Value(keyStore);
		enableOrDisableControls();
		mPauseListeners = savedPauseListeners;

		// Returned so update() can choose the saved alias from the same list.
		return aliasList;
	}

	/**
	 * Clear loaded keystore info
	 */
	private void clearLoadedKeyStoreInfo() {
		// Runs on every failed load, leaving the combo, SHA-256 and alias password empty and
		// re-applying the enable rules.
		cbxAlias.removeAllItems();
		txtSha256.setText(""); //$NON-NLS-1$
		txtAliasPassword.setText(""); //$NON-NLS-1$
		enableOrDisableControls();
	}

	/**
	 * Reload the keystore and update the SHA256 value from the selected alias
	 */
	private void updateSha256Value() {
		// Reloads from disk using the current path and password, without warnings, before reading
		// the certificate.
		KeyStore keyStore = loadKeyStore(false);
		updateSha256Value(keyStore);
	}

	/**
	 * Update the SHA256 value from the selected alias for the specified keystore
	 * 
	 * @param keyStore   the keystore
	 */
	private void updateSha256Value(KeyStore keyStore) {
		String alias = (String) cbxAlias.getSelectedItem();
		String sha256 = KeyStoreUtils.getCertificateSha256(keyStore, alias);
		txtSha256.setText(sha256);
		// Moves the caret to the start so the beginning of a long value is what shows in the
		// field.
		txtSha256.setCaretPosition(0);
	}
}

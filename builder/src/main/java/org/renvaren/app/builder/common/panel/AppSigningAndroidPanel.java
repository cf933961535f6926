/*
 * A Swing wizard page for choosing an Android signing keystore, its password, an alias and the
 * alias password, with each edit written straight into the app definition's Signing object. Edits
 * to the keystore path and alias password call saveAppInfo. Edits to the keystore password first
 * try to open the keystore and refill the alias combo box, then save. update() copies the stored
 * Signing values back into the controls with mPauseListeners set, so the events fired by those
 * programmatic changes do not write half-filled values back. enableOrDisableControls runs after
 * each save or load and decides which alias controls are usable.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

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
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.NewKeyStoreDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.KeyStoreUtils;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AppSigningAndroidPanel extends BaseWizardPage {

	private final JTextField txtKeystore;
	private final JComboBox<String> cbxAlias;
	private final JPasswordField txtPassword;
	private final JPasswordField txtAliasPassword;
	private final JButton btnUpdateAlias;
	private final JCheckBox chkSamePassword;
	private final JLabel lblAlias;
	private final JLabel lblAliasPassword;
	/**
	 * While true, saveAppInfo and onSamePasswordChange do nothing. update and updateAliasList set
	 * it so that setText, removeAllItems and addItem calls made by code are not saved as user
	 * edits.
	 */
	private boolean mPauseListeners = false;

	/**
	 * Create the panel.
	 */
	public AppSigningAndroidPanel(Settings settings, boolean isWizardPage) {
		super(settings);

		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 70dlu, 100dlu, 10dlu:grow, 60dlu, 6dlu, 60dlu, 12dlu",
				"16dlu, pref, 6dlu, 12dlu, 0dlu, 15dlu, 10dlu, 12dlu, 0dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 10dlu, 15dlu, 3dlu, 15dlu, 6dlu, 15dlu, 3dlu, 15dlu");

		if (!isWizardPage) {
			// Narrower margins when not shown as a wizard page
			layout.setColumnSpec(1, ColumnSpec.decode("6dlu"));
			// FormLayout indices start at 1, so this shrinks the top margin row from 16dlu to
			// 12dlu, just as the line above shrinks the left margin column from 12dlu to 6dlu.
			layout.setRowSpec(1, RowSpec.decode("12dlu"));
		}

		setLayout(layout);

		DocumentListener listener = new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				saveAppInfo();
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				saveAppInfo();
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				saveAppInfo();
			}
		};

		// Each keystore password keystroke tries to open the keystore without any warning dialog.
		// On success the alias list is refilled; on failure canLoadKeyStore clears the aliases.
		// The save happens in both cases.
		DocumentListener passwordListener = new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateAliasListAndSave();
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				updateAliasListAndSave();
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateAliasListAndSave();
			}

			private void updateAliasListAndSave() {
				if (canLoadKeyStore(false)) {
					updateAliasList();
				}
				saveAppInfo();
			}
		};

		JLabel lbl = buildMultiLineLabel(
				getString("Signing_Info"));
		// Constraints read "column, row, column span, row span", so "2, 2, 7, 1" covers columns 2
		// through 8 of row 2.
		add(lbl, "2, 2, 7, 1");

		lbl = buildBoldLabel(getString("Signing_Create_Keystore"));
		add(lbl, "2, 4, 7, 1");

		lbl = buildLabel(getString("Signing_Create_Keystore_Info"));
		this.add(lbl, "2, 6, 4, 1");

		JButton btnCreate = new JButton(getString("Signing_Create_Keystore_Button"));
		this.add(btnCreate, "6, 6, 3, 1");
		btnCreate.addActionListener((e) -> {
			createNewKeystore();
		});

		lbl = buildBoldLabel(
				getString("Signing_Select_Keystore"));
		add(lbl, "2, 8, 7, 1");

		lbl = buildMultiLineLabel(
				getString("Signing_Select_Keystore_Info"));
		add(lbl, "2, 10, 7, 1");

		JLabel lblKeystore = buildLabel(getString("KeyStore"));
		this.add(lblKeystore, "3, 12, left, center");

		txtKeystore = new JTextField();
		this.add(txtKeystore, "4, 12, 3, 1");

		txtKeystore.getDocument().addDocumentListener(listener);

		JButton btnBrowse = new JButton(getString("Button_Browse"));
		this.add(btnBrowse, "8, 12, 1, 1");

		btnBrowse.addActionListener((e) -> {
			selectKeystoreFile();
		});

		JLabel lblPassword = buildLabel(getString("Password"));
		this.add(lblPassword, "3, 14, left, center");

		txtPassword = new JPasswordField();
		this.add(txtPassword, "4, 14, 3, 1");

		txtPassword.getDocument().addDocumentListener(passwordListener);

		btnUpdateAlias = new JButton(getString("Signing_Get_Alias_List_Button"));
		this.add(btnUpdateAlias, "4, 16, 1, 1");

		// Passing warn=true means a dialog explains a missing file or a wrong password. The alias
		// list is refreshed and saved only when the keystore opens.
		btnUpdateAlias.addActionListener((e) -> {
			if (canLoadKeyStore(true)) {
				updateAliasList();
				saveAppInfo();
			}
		});

		lblAlias = buildLabel(getString("Alias"));
		this.add(lblAlias, "3, 18, 1, 1");

		cbxAlias = new JComboBox<>();
		this.add(cbxAlias, "4, 18, 3, 1");

		// Refilling the list in updateAliasList also changes the selection. mPauseListeners is set
		// there, so those changes are not saved from this listener.
		cbxAlias.addActionListener((e) -> {
			saveAppInfo();
		});

		lblAliasPassword = buildLabel(getString("Password"));
		this.add(lblAliasPassword, "3, 20, 1, 1");

		// The box starts checked, so the alias password defaults to the keystore password and
		// enableOrDisableControls keeps txtAliasPassword hidden.
		chkSamePassword = new JCheckBox(getString("Signing_Same_Password"), true);
		this.add(chkSamePassword, "4, 20, 5, 1");

		chkSamePassword.addActionListener((e) -> {
			onSamePasswordChange();
		});

		txtAliasPassword = new JPasswordField();
		this.add(txtAliasPassword, "4, 22, 3, 1");

		txtAliasPassword.getDocument().addDocumentListener(listener);
	}

	/**
	 * Saving here makes saveAppInfo copy the keystore password into the alias password when the
	 * box is checked. It also reruns enableOrDisableControls, which shows or hides the separate
	 * password field.
	 */
	private void onSamePasswordChange() {
		if (!mPauseListeners) {
			saveAppInfo();

			if (!chkSamePassword.isSelected()) {
				// give the individual password field the focus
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

	/**
	 * After a successful dialog, setting the path fires a save through the path listener. The
	 * password and alias fields are then cleared, so the alias list only loads once the user types
	 * the new password into the password listener's field.
	 */
	protected void createNewKeystore() {
		NewKeyStoreDialog dlg = new NewKeyStoreDialog(getRootWindow(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			txtKeystore.setText(dlg.getKeyStoreInfo().getFilename());
			txtPassword.setText("");
			cbxAlias.removeAllItems();
			txtAliasPassword.setText("");
			txtPassword.requestFocus();
		}
	}

	private void selectKeystoreFile() {
		JFileChooser fileChooser;
		String ks = txtKeystore.getText();
		if (FileUtils.fileExists(ks)) {
			// default to the current keystore
			fileChooser = new JFileChooser(new File(ks));
		} else {
			// default to the default keystore folder
			String startDir = getSettings().getDefaultFolder("keystore");
			// A saved default folder that no longer exists is replaced by an empty path rather
			// than passed to the chooser.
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

			// save the default keystore folder
			getSettings().setDefaultFolder("keystore", FileUtils.filePath(filename));

			// Setting the path fires a save. Clearing the password then fires the password
			// listener, which retries the keystore with the empty password.
			txtKeystore.setText(filename);
			txtPassword.setText("");
			txtPassword.requestFocus();
		}
	}

	/**
	 * Returns true only when the trimmed path names an existing file and
	 * KeyStoreUtils.loadKeyStore returns non-null for the typed password. Any failure clears the
	 * alias list and alias password. A warning dialog appears only when warn is true.
	 */
	private boolean canLoadKeyStore(boolean warn) {
		// Return true if able to open the keystore
		boolean success = false;
		String keystore = txtKeystore.getText().trim();
		if (FileUtils.fileExists(keystore)) {
			String password = new String(txtPassword.getPassword());
			KeyStore keyStore = KeyStoreUtils.loadKeyStore(keystore, password);
			success = (keyStore != null);
			if (!success) {
				if (warn) {
					JOptionPane.showMessageDialog(this,
							getString("Signing_Keystore_Fail_Check_Password"),
							getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
				}
				cbxAlias.removeAllItems();
				txtAliasPassword.setText("");
			}
		} else {
			if (warn) {
				JOptionPane.showMessageDialog(this,
						getString("Signing_Keystore_Fail_File_Not_Found"),
						getSettings().getProgramName(),
						JOptionPane.WARNING_MESSAGE);
			}
			cbxAlias.removeAllItems();
			txtAliasPassword.setText("");
		}
		return success;
	}

	/**
	 * Does nothing when there is no app definition or while listeners are paused.
	 */
	public void saveAppInfo() {
		if (getAppDefinition() != null) {
			if (!mPauseListeners) {
				String keystore = txtKeystore.getText();
				String password = new String(txtPassword.getPassword());
				String alias = (String)cbxAlias.getSelectedItem();
				String aliaspwd;
				if (chkSamePassword.isSelected()) {
					aliaspwd = password;
				} else {
					aliaspwd = new String(txtAliasPassword.getPassword());
				}

				Signing signing = getAppDefinition().getSigning();
				// The stored getters are dereferenced, so they must not return null. The combo's
				// selected alias may be null when the list is empty, and that then counts as a
				// change.
				if (!signing.getKeystoreFilename().equals(keystore)
						|| !signing.getKeystorePassword().equals(password)
						|| !signing.getAlias().equals(alias)
						|| !signing.getAliasPassword().equals(aliaspwd)) {
					getAppDefinition().setModified(true);
				}
				// The values are always written back; only the modified flag depends on the
				// comparison above.
				signing.setKeystoreFilename(keystore);
				signing.setKeystorePassword(password);
				signing.setAlias(alias);
				signing.setAliasPassword(aliaspwd);

				enableOrDisableControls();
			}
		}
	}

	/**
	 * Alias controls become usable only when the path is non-blank and the trimmed password has
	 * six or more characters. For example, "abc123" enables them and "abc12" does not. The alias
	 * password field's visibility depends only on the checkbox.
	 */
	private void enableOrDisableControls() {
		String password = new String(txtPassword.getPassword()).trim();
		boolean hasKeyStore = StringUtils.isNotBlank(txtKeystore.getText().trim())
				&& password.length() > 5;
		btnUpdateAlias.setEnabled(hasKeyStore);
		lblAlias.setEnabled(hasKeyStore);
		cbxAlias.setEnabled(hasKeyStore);
		chkSamePassword.setEnabled(hasKeyStore);
		lblAliasPassword.setEnabled(hasKeyStore);
		txtAliasPassword.setVisible(!chkSamePassword.isSelected());
	}

	@Override
	public void update() {
		// Paused for the whole refresh, so none of the setText or selection changes below reach
		// saveAppInfo.
		mPauseListeners = true;
		if (getAppDefinition() != null) {
			Signing signing = getAppDefinition().getSigning();
			txtKeystore.setText(signing.getKeystoreFilename().trim());
			txtPassword.setText(signing.getKeystorePassword());

			if (StringUtils.isNotBlank(signing.getKeystoreFilename())
					&& StringUtils.isNotBlank(signing.getKeystorePassword())) {
				// The stored alias is matched against the loaded list, with index 0 as the
				// fallback. For example, with [a, b, c] a stored "b" selects index 1, and a stored
				// "z" selects index 0.
				List<String> aliasList = updateAliasList();
				if (aliasList.size() > 0) {
					int index = 0;
					for (int i = 0; i < aliasList.size(); i++) {
						if (aliasList.get(i).equals(signing.getAlias())) {
							index = i;
							break;
						}
					}
					cbxAlias.setSelectedIndex(index);
					// An alias password equal to the keystore password checks the box. A different
					// one unchecks it and fills the separate field. No stored alias password also
					// unchecks it and leaves the field as it was.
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
			} else {
				// Without both a file name and a password, the alias controls reset and the
				// checkbox returns to its checked default.
				cbxAlias.removeAllItems();
				txtAliasPassword.setText("");
				chkSamePassword.setSelected(true);
			}

			enableOrDisableControls();
		}
		// Cleared even when there is no app definition, so saving resumes after every call.
		mPauseListeners = false;
	}

	/**
	 * The previous flag value is restored rather than false. When called from update, saving
	 * therefore stays paused until update itself finishes. The returned list is the one update
	 * uses for preselection, and it is iterated, so KeyStoreUtils.getAliasList must not return
	 * null.
	 */
	private List<String> updateAliasList() {
		boolean savedPauseListeners = mPauseListeners;
		mPauseListeners = true;

		List<String> aliasList = KeyStoreUtils.getAliasList(txtKeystore.getText(),
				new String(txtPassword.getPassword()));
		cbxAlias.removeAllItems();
		for (String alias : aliasList) {
			cbxAlias.addItem(alias);
		}
		if (aliasList.isEmpty()) {
			txtAliasPassword.setText("");
		} else {
			if (!chkSamePassword.isSelected()) {
				// Focus moves to the separate alias password only when aliases were found and that
				// field is in use.
				txtAliasPassword.requestFocus();
			}
		}

		enableOrDisableControls();

		mPauseListeners = savedPauseListeners;
		return aliasList;
	}
}

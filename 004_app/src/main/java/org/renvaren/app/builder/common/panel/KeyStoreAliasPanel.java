/*
 * Collects the key alias name, its validity period and its password for a keystore being created,
 * and writes them into the shared KeyStoreInfo. Each edit to the alias or either password field
 * calls save(), so the KeyStoreInfo follows the fields as the user types. When the same-password
 * checkbox is selected, the alias password is copied from the KeyStoreInfo's own password and the
 * password fields are disabled. canNext() decides whether Next is enabled. onNextButtonClick()
 * then also requires the two passwords to match, and saves once more before letting the wizard
 * move on.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.KeyStoreInfo;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class KeyStoreAliasPanel extends BaseWizardPage {

	private final static String DEFAULT_ALIAS_NAME = "key1";	//$NON-NLS-1$
	/**
	 * Both trimmed password fields must reach this length, so " abcdef " counts as six characters.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;
	private final JTextField			txtAlias;
	private final JPasswordField		txtPassword;
	private final JPasswordField		txtPasswordConfirm;
	private final JComboBox<String>		cbxValidity;
	private final KeyStoreInfo mKsInfo;
	private final JCheckBox chkSamePassword;

	public KeyStoreAliasPanel(Settings settings, KeyStoreInfo ksInfo) {
		super(settings);
		mKsInfo = ksInfo;
		
		FormLayout layout = new FormLayout("12dlu, 12dlu, 86dlu, 40dlu:grow, 10dlu, 70dlu, 50dlu:grow, 10dlu",  //$NON-NLS-1$
				"18dlu, " + //spacer //$NON-NLS-1$
				"pref, " + //info //$NON-NLS-1$
				"10dlu, " + //spacer //$NON-NLS-1$
				"15dlu, " + //alias //$NON-NLS-1$
				"4dlu, " + //spacer //$NON-NLS-1$
				"15dlu, " + //validity //$NON-NLS-1$
				"16dlu, " + //spacer //$NON-NLS-1$
				"15dlu, " + //same password //$NON-NLS-1$
				"6dlu, " + //spacer //$NON-NLS-1$
				"15dlu, " + //pwd //$NON-NLS-1$
				"4dlu, " + //spacer //$NON-NLS-1$
				"15dlu"); //pwd confirm //$NON-NLS-1$
		setLayout(layout);

		// Toggling the checkbox only re-enables fields and notifies the wizard; the stored alias
		// password changes at the next save().
		ActionListener actionListener = e -> {
			this.enableDisableControls();
			this.notifyPageContentsChanged();
		};

		// Shared by all three text fields, so any insert or remove rewrites every value in
		// mKsInfo.
		SimpleDocumentListener listener = e -> save();
		
		JLabel lblInfo = buildMultiLineLabel(getString("Keystore_Key_Alias_Info")); //$NON-NLS-1$
		add(lblInfo, "2, 2, 6, 1"); //$NON-NLS-1$

		JLabel lblKeystore = buildLabel(getString("Keystore_Key_Alias")); //$NON-NLS-1$
		add(lblKeystore, "3, 4, 1, 1"); //$NON-NLS-1$
		txtAlias = new JTextField();
		add(txtAlias, "4, 4, 1, 1"); //$NON-NLS-1$
		txtAlias.setText(DEFAULT_ALIAS_NAME);
		txtAlias.getDocument().addDocumentListener(listener);
		JLabel lblNote1 = buildLabel(getString("Keystore_Key_Alias_Name_Info")); //$NON-NLS-1$
		add(lblNote1, "6, 4, 2, 1"); //$NON-NLS-1$

		JLabel lblValidity = buildLabel(getString("Keystore_Key_Alias_Validity")); //$NON-NLS-1$
		add(lblValidity, "3, 6, 1, 1"); //$NON-NLS-1$
		cbxValidity = new JComboBox<>();
		add(cbxValidity, "4, 6, 1, 1"); //$NON-NLS-1$
		cbxValidity.addItem(StringUtils.format(getString("Keystore_Years"), 25)); //$NON-NLS-1$
		cbxValidity.addItem(StringUtils.format(getString("Keystore_Years"), 30)); //$NON-NLS-1$
		cbxValidity.addItem(StringUtils.format(getString("Keystore_Years"), 35)); //$NON-NLS-1$
		cbxValidity.addItem(StringUtils.format(getString("Keystore_Years"), 40)); //$NON-NLS-1$
		cbxValidity.addItem(StringUtils.format(getString("Keystore_Years"), 50)); //$NON-NLS-1$
		// Index 0 is the 25-year entry, so the default validity is 25 * 365 = 9125 days.
		cbxValidity.setSelectedIndex(0);

		// Starts selected, so the password fields begin disabled once enableDisableControls() runs
		// at the end of the constructor.
		chkSamePassword = new JCheckBox(getString("Keystore_Key_Alias_Same_Password"), true); //$NON-NLS-1$
		add(chkSamePassword, "2, 8, 6, 1"); //$NON-NLS-1$
		chkSamePassword.addActionListener(actionListener);

		JLabel lblPassword = buildLabel(getString("Password")); //$NON-NLS-1$
		add(lblPassword, "3, 10, 1, 1"); //$NON-NLS-1$
		txtPassword = new JPasswordField();
		add(txtPassword, "4, 10, 1, 1"); //$NON-NLS-1$
		txtPassword.getDocument().addDocumentListener(listener);
		JLabel lblNote2 = buildLabel(getString("Keystore_Key_Alias_Password_Info")); //$NON-NLS-1$
		add(lblNote2, "6, 10, 2, 1"); //$NON-NLS-1$

		JLabel lblPasswordConfirm = buildLabel(getString("Keystore_Confirm_Password")); //$NON-NLS-1$
		add(lblPasswordConfirm, "3, 12, 1, 1"); //$NON-NLS-1$
		txtPasswordConfirm = new JPasswordField();
		add(txtPasswordConfirm, "4, 12, 1, 1"); //$NON-NLS-1$
		txtPasswordConfirm.getDocument().addDocumentListener(listener);

		// Needed so the enabled state of the password fields matches the checkbox's initial value
		// before any click.
		enableDisableControls();
	}

	@Override
	public void save() {
		mKsInfo.setAlias(txtAlias.getText().trim());
		// Copies whatever keystore password mKsInfo holds at the moment save() runs.
		if (chkSamePassword.isSelected())
			mKsInfo.setAliasPassword(mKsInfo.getPassword());
		else
			mKsInfo.setAliasPassword(getPassword());
		String validity = (String)cbxValidity.getSelectedItem();
		// Keeps only the digits of the shown label, so a label such as "30 years" gives "30" and
		// 30 * 365 = 10950 days, with no leap days.
		String validityYears = StringUtils.stripNonDigits(validity);
		int validityDays = StringUtils.getIntFromString(validityYears) * 365;
		mKsInfo.setValidityDays(validityDays);
		notifyPageContentsChanged();
	}

	private void enableDisableControls() {
		txtPassword.setEnabled(!chkSamePassword.isSelected());
		txtPasswordConfirm.setEnabled(!chkSamePassword.isSelected());
	}
	
	private String getPassword() {
		return (new String(txtPassword.getPassword())).trim();
	}

	private String getPasswordConfirm() {
		return (new String(txtPasswordConfirm.getPassword())).trim();
	}
	
	@Override
	public String getPageTitle() {
		return getString("Keystore_Key_Alias_Title"); //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return getString("Keystore_Key_Alias_Subtitle"); //$NON-NLS-1$
	}

	@Override
	public boolean canNext() {
		// Checks only the length of each password field, not whether they match; the match is
		// checked in onNextButtonClick. With the checkbox selected, only a non-blank alias is
		// needed.
		return StringUtils.isNotBlank(txtAlias.getText().trim()) && (isPasswordLengthOK() || chkSamePassword.isSelected());
	}

	private boolean isPasswordLengthOK() {
		return (getPassword().length() >= MIN_PASSWORD_LENGTH && getPasswordConfirm().length() >= MIN_PASSWORD_LENGTH);
	}
	
	@Override
	protected boolean onNextButtonClick() {
		boolean canNext = false;
		// Repeats the canNext() test, because this method can be reached without the button state
		// being current.
		boolean hasPasswordAndConfirm = (isPasswordLengthOK() || chkSamePassword.isSelected());
		if (StringUtils.isNotBlank(txtAlias.getText().trim()) && hasPasswordAndConfirm) {
			// On a mismatch the confirm field is cleared and focused, and false keeps the wizard
			// on this page.
			if (!chkSamePassword.isSelected() && !getPassword().equals(getPasswordConfirm())) {
				JOptionPane.showMessageDialog(this, getString("Keystore_Confirm_Password_Fail"), //$NON-NLS-1$
						getString("Keystore_Create_New_Keystore"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				txtPasswordConfirm.setText("");	//$NON-NLS-1$
				txtPasswordConfirm.requestFocus();
			} else {
				canNext = true;
				// The final save() writes the checked values into mKsInfo before the wizard
				// advances.
				save();
			}
		}
		return canNext;
	}
	
}

/*
 * Wizard page that collects the key alias, the key validity period and the alias password into the
 * KeyStoreInfo supplied by the caller. Every edit in the alias or password fields calls save,
 * which copies all values into that object and notifies the wizard that the page changed; canNext
 * then decides whether Next is enabled. When the same-password checkbox is ticked, the password
 * fields are disabled and the keystore password already held in the object is reused.
 * onNextButtonClick repeats the checks, requires the two typed passwords to match, and saves once
 * more before allowing the move on.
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

public class KeyStoreAliasPanel extends BaseWizardPage
{
	// Default values
	private static final String DEFAULT_ALIAS_NAME = "key1";

	// Minimum password length
	private static final int MIN_PASSWORD_LENGTH = 6;

	// Controls
	private final JTextField txtAlias;
	private final JPasswordField txtPassword;
	private final JPasswordField txtPasswordConfirm;
	private final JComboBox<String> cbxValidity;
	/**
	 * Supplied by the caller; save writes the alias, the alias password and the validity in days
	 * into it.
	 */
	private final KeyStoreInfo mKsInfo;
	
	private final JCheckBox chkSamePassword;

	
	// ------------------------------------------------
	//  Main GUI User Interface for the panel
	// ------------------------------------------------
	
	public KeyStoreAliasPanel(Settings settings, KeyStoreInfo ksInfo) 
	{
		super(settings);

		// Initialisation
		mKsInfo = ksInfo;
		
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 86dlu, 40dlu:grow, 10dlu, 70dlu, 50dlu:grow, 10dlu",
				"18dlu, pref, 10dlu, 15dlu, 4dlu, 15dlu, 16dlu, 15dlu, 6dlu, 15dlu, 4dlu, 15dlu");
		this.setLayout(layout);

		// Define listeners
		ActionListener actionListener = e -> 
		{ 
			enableDisableControls(); 
			notifyPageContentsChanged();
		};
		SimpleDocumentListener listener = e -> save();
		
		// Label, line 1
		JLabel lblInfo = buildMultiLineLabel(getString("Keystore_Key_Alias_Info"));
		add(lblInfo, "2, 2, 6, 1");
		
		// Text box: keystore alias
		JLabel lblKeystore = buildLabel(getString("Keystore_Key_Alias"));
		add(lblKeystore, "3, 4, 1, 1");

		txtAlias = new JTextField();
		add(txtAlias, "4, 4, 1, 1");
		// The default alias is set before the listener is attached, so setting it does not trigger
		// save during construction.
		txtAlias.setText(DEFAULT_ALIAS_NAME);
		txtAlias.getDocument().addDocumentListener(listener);
		
		// Label: alias name note
		JLabel lblNote1 = buildLabel(getString("Keystore_Key_Alias_Name_Info"));
		add(lblNote1, "6, 4, 2, 1");
		
		// Combo List: key validity period
		JLabel lblValidity = buildLabel(getString("Keystore_Key_Alias_Validity"));
		add(lblValidity, "3, 6, 1, 1");

		cbxValidity = new JComboBox<String>();
		add(cbxValidity, "4, 6, 1, 1");
		cbxValidity.addItem(String.format(getString("Keystore_Years"), 25));
		cbxValidity.addItem(String.format(getString("Keystore_Years"), 30));
		cbxValidity.addItem(String.format(getString("Keystore_Years"), 35));
		cbxValidity.addItem(String.format(getString("Keystore_Years"), 40));
		cbxValidity.addItem(String.format(getString("Keystore_Years"), 50));
		cbxValidity.setSelectedIndex(0);

		// Checkbox: same password
		chkSamePassword = new JCheckBox(getString("Keystore_Key_Alias_Same_Password"), true);
		add(chkSamePassword, "2, 8, 6, 1");
		chkSamePassword.addActionListener(actionListener);

		// Password text box
		JLabel lblPassword = buildLabel(getString("Password"));
		add(lblPassword, "3, 10, 1, 1");

		txtPassword = new JPasswordField();
		add(txtPassword, "4, 10, 1, 1");
		txtPassword.getDocument().addDocumentListener(listener);
		
		// Label
		JLabel lblNote2 = buildLabel(getString("Keystore_Key_Alias_Password_Info"));
		add(lblNote2, "6, 10, 2, 1");

		// Confirm Password text box
		JLabel lblPasswordConfirm = buildLabel(getString("Keystore_Confirm_Password"));
		add(lblPasswordConfirm, "3, 12, 1, 1");

		txtPasswordConfirm = new JPasswordField();
		add(txtPasswordConfirm, "4, 12, 1, 1");
		txtPasswordConfirm.getDocument().addDocumentListener(listener);
		
		// Runs once at the end so the password fields start disabled, matching the checkbox's
		// initial checked state.
		enableDisableControls();
	}
	

	// ------------------------------------------------
	//  Other GUI methods
	// ------------------------------------------------
	
	@Override
	public void save()
	{
		mKsInfo.setAlias(txtAlias.getText().trim());
		
		if (chkSamePassword.isSelected())
		{
			// When the checkbox is ticked, the alias password is whatever keystore password
			// mKsInfo already holds.
			mKsInfo.setAliasPassword(mKsInfo.getPassword());
		}
		else
		{
			mKsInfo.setAliasPassword(getPassword());
		}
		
		String validity = (String)cbxValidity.getSelectedItem();
		// The year count is read back from the displayed text by keeping only its digits; for the
		// 25-year item this gives 25 * 365 = 9125 days.
		String validityYears = StringUtils.stripNonDigits(validity);
		int validityDays = (StringUtils.getIntFromString(validityYears) * 365);
		mKsInfo.setValidityDays(validityDays);
		
		notifyPageContentsChanged();
	}
	
	
	private void enableDisableControls()
	{
		// Password controls
		txtPassword.setEnabled(!chkSamePassword.isSelected());
		txtPasswordConfirm.setEnabled(!chkSamePassword.isSelected());
	}
	
	private String getPassword()
	{
		// Trimmed, so leading or trailing spaces count neither toward the length check nor in the
		// stored password.
		return new String(txtPassword.getPassword()).trim();
	}
	
	private String getPasswordConfirm()
	{
		return new String(txtPasswordConfirm.getPassword()).trim();
	}
	
	
	// ------------------------------------------------
	//  Wizard Page methods (overrides and implementation)
	// ------------------------------------------------

	@Override
	public String getPageTitle()
	{
		return getString("Keystore_Key_Alias_Title");
	}

	
	@Override
	public String getPageSubtitle()
	{
		return getString("Keystore_Key_Alias_Subtitle");
	}

	
	@Override
	public boolean canNext()
	{
		// alias and password are required
		return (StringUtils.isNotBlank((txtAlias.getText().trim())) && (isPasswordLengthOK() || chkSamePassword.isSelected()));
	}
	
	
	private boolean isPasswordLengthOK()
	{
		return (getPassword().length() >= MIN_PASSWORD_LENGTH) && (getPasswordConfirm().length() >= MIN_PASSWORD_LENGTH);
	}


	@Override
	protected boolean onNextButtonClick()
	{
		boolean canNext = false;
		
		boolean hasPasswordAndConfirm = (isPasswordLengthOK() || chkSamePassword.isSelected());
		
		// alias and password is required
		if (StringUtils.isNotBlank((txtAlias.getText().trim())) && hasPasswordAndConfirm)
		{
			// passwords are required and must match
			if (!chkSamePassword.isSelected() && !getPassword().equals(getPasswordConfirm()))
			{
				// Show a message.
				JOptionPane.showMessageDialog(this, 
						getString("Keystore_Confirm_Password_Fail"),
						getString("Keystore_Create_New_Keystore"),
						JOptionPane.WARNING_MESSAGE);
				
				// The confirm field is cleared and focused so the user retypes it, and canNext
				// stays false, which refuses Next.
				txtPasswordConfirm.setText("");
				txtPasswordConfirm.requestFocus();
			}
			else
			{
				canNext = true;
				save();
			}
		}
		
		return canNext;
	}
}

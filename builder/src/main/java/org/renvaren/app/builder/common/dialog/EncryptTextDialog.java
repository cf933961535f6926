/*
 * Encrypts text the user types and shows the result in a second field. The dialog has only a Close
 * button. Pressing Encrypt calls encryptText, which builds an Encryption instance from a constant
 * key string on each press. It then encrypts the trimmed input and writes the output into the
 * result field, where it can be copied. All labels are fixed English text rather than localized
 * strings.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;

public class EncryptTextDialog extends BaseDialog {
	private final JTextField mTxtEncrypted;
	private final JTextField mTxtName;
	
	public EncryptTextDialog(Window window, Settings settings) {
		super(window, "Encrypt Text");
		
		setSettings(settings);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// The only button here is Close. Confirm is still overridden to hide the dialog and set
		// the success flag.
		JPanel buttonPanel = buildCloseButtonPanel();
    	mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 60dlu, 140dlu, 6dlu, 50dlu, 12dlu",
				"20dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu, 8dlu,");
		formPanel.setLayout(layout);
		
		int usedHeight = dialogUnitYToPixels(100) + dialogUnitXToPixels(50);
		int usedWidth = dialogUnitXToPixels(280);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		
		JLabel lbl = buildMultiLineLabel("Please enter the text to encrypt.");
		formPanel.add(lbl, "2, 2, 3, 1");
		
		lbl = buildLabel("Text to encrypt");
		formPanel.add(lbl, "2, 4, 1, 1");
		mTxtName = new JTextField();
		formPanel.add(mTxtName, "3, 4, 1, 1");
		// Encryption runs only when this button is pressed, not as the text changes. Editing the
		// input afterwards leaves the old result in place until the next press.
		JButton btnEncrypt = new JButton("Encrypt");
		formPanel.add(btnEncrypt, "5, 4, 1, 1");
		btnEncrypt.addActionListener((ActionEvent e) -> {
			 encryptText();
		});
		
		lbl = buildLabel("Encrypted");
		formPanel.add(lbl, "2, 6, 1, 1");
		mTxtEncrypted = new JTextField();
		formPanel.add(mTxtEncrypted, "3, 6, 1, 1");
		
		mainPanel.add(formPanel, BorderLayout.CENTER);
	}
	
	private void encryptText() {
		Encryption encrypter = new Encryption("ENCRYPTION_KEY_PLACEHOLDER");
		// Input is trimmed first, so "  abc " and "abc" are encrypted identically.
		String text = mTxtName.getText().trim();
		String encrypted = encrypter.encrypt(text);
		mTxtEncrypted.setText(encrypted);
	}

	@Override
	protected void confirm() {
		setVisible(false);
		mSuccess = true;
	}
}

/*
 * Lets the user rename a font family in a Fonts collection. The dialog opens with the old name
 * filled in, and OK runs confirm. confirm rejects a blank or already-used name with a warning and
 * leaves the dialog open; otherwise it renames the family, records the new name and closes.
 * Callers read getNewFamily after the dialog closes.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class RenameFontFamilyDialog extends BaseDialog
{
	private final JTextField txtFamily;
	private final Fonts mFonts;
	private final String mOldFamily;
	private String mNewFamily;

	public RenameFontFamilyDialog(Window window, Fonts fonts,
			String family, Settings settings)
	{
		super(window, getDialogTitle());
		mFonts = fonts;
		mOldFamily = family;
		setSettings(settings);

		// Set layout manager and create button panel.
		// Put this dialog's button panel in the
		// south region of the dialog panel's layout.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		FormLayout layout;
		
		// Create form panel
		JPanel formPanel = new JPanel();
		
		// Create the grid/overall panel where the widgets will reside.
		layout = new FormLayout("12dlu, 60dlu, 100dlu, 12dlu",
								"20dlu, 15dlu, 8dlu");
		formPanel.setLayout(layout);
		
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

		// The 43 dialog units equal the row heights 20 + 15 + 8, with 50 more for the button
		// panel.
		int usedHeight = unitConverter.dialogUnitYAsPixel(43, this) +
							unitConverter.dialogUnitYAsPixel(50, this);
		int usedWidth = unitConverter.dialogUnitXAsPixel(220, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		
		JLabel lblFamily = buildLabel(getString("Fonts_Font_Family"));
		formPanel.add(lblFamily, "2, 2, 1, 1");
		
		txtFamily = new JTextField();
		formPanel.add(txtFamily, "3, 2, 1, 1");

		mainPanel.add(formPanel, BorderLayout.CENTER);

		txtFamily.setText(family);
		
		// Makes Enter in the text field trigger confirm.
		getRootPane().setDefaultButton(getOkButton());
	}
	

	private static String getDialogTitle()
	{
		return StringManager.INSTANCE.getString("Fonts_Rename_Font_Family");
	}
	
	public String getNewFamily()
	{
		// Stays null if the dialog was cancelled or the name was confirmed unchanged.
		return mNewFamily;
	}

	/** Validates the dialog contents and closes it if they are valid. */
	@Override
	protected void confirm()
	{
		// Success is assumed and cleared by a failing check, which keeps the dialog open.
		mSuccess = true;
		String newFamily = txtFamily.getText().trim();
		if (StringUtils.isBlank(newFamily))
		{
			String msg = getString("Fonts_Font_Family_Blank");
			JOptionPane.showMessageDialog(this, msg,
					getDialogTitle(),
					JOptionPane.WARNING_MESSAGE);
			mSuccess = false;
		}
		else if (!newFamily.equalsIgnoreCase(mOldFamily) && mFonts.hasFontFamily(newFamily))
		{
			String msg = getString("Fonts_Font_Family_Not_Unique");
			JOptionPane.showMessageDialog(this, msg,
					getDialogTitle(),
					JOptionPane.WARNING_MESSAGE);
			mSuccess = false;
		}
		else if (!newFamily.equals(mOldFamily))
		{
			mFonts.renameFamily(mOldFamily, newFamily);
			mNewFamily = newFamily;
		}
		if (mSuccess)
			setVisible(false);	// Close the dialog.
	}
}

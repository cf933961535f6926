/*
 * Edits one security list item through two text fields, a display name and a stored value. The
 * constructor builds the form and fills the fields from the item, or leaves them empty when the
 * item is null. confirm trims both fields, writes them back onto the same item object, hides the
 * dialog and marks it successful. Only confirm writes to the item in this class.
 */
package org.renvaren.app.builder.common.dialog.security;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * The <code>SecurityListItemDialog</code> class implements a "Security List Item" dialog.
 */
public class SecurityListItemDialog extends BaseDialog {

	private final JTextField		txtDisplayName;
	private final JTextField		txtValue;
	/**
	 * Edited in place and may be null; with null the dialog still opens with empty fields, and
	 * confirm writes nothing but still reports success.
	 */
	private final UserDetailListItem	mItem;
	
	/**
	 * Creates a new instance of a <code>SecurityListItemDialog</code>.
	 * 
	 * @param window The parent window
	 * @param settings The settings
	 * @param item The list item to edit
	 */
	public SecurityListItemDialog(Window window, Settings settings, UserDetailListItem item) {
		super(window, getDialogTitle());
		mItem = item;
		setSettings(settings);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 70dlu, 140dlu, 30dlu, 12dlu",	// columns
				"20dlu, pref, 3dlu, 15dlu, 12dlu, pref, 3dlu, 15dlu, 8dlu,");	// rows			
		panel.setLayout(layout);
		
		int usedHeight = dialogUnitYToPixels(120) + dialogUnitXToPixels(50);
		int usedWidth = dialogUnitXToPixels(270);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		
		JLabel lbl = buildMultiLineLabel(getString("App_Security_List_Item_Info"));
		panel.add(lbl, "2, 2, 4, 1");	
		
		lbl = buildLabel(getString("App_Security_List_Item_Display_Name"));
		panel.add(lbl, "3, 4, 1, 1");
		
		txtDisplayName = new JTextField();		
		panel.add(txtDisplayName, "4, 4, 1, 1");
		
		lbl = buildMultiLineLabel(getString("App_Security_Database_Value_Info"));
		panel.add(lbl, "2, 6, 4, 1");	

		lbl = buildLabel(getString("App_Security_List_Item_Database_Value"));
		panel.add(lbl, "3, 8, 1, 1");
		
		txtValue = new JTextField();		
		panel.add(txtValue, "4, 8, 1, 1");		
		
		mainPanel.add(panel, BorderLayout.CENTER);
		
		// Shows getFirstText of the display name, while confirm writes back a single plain string
		// through setDisplayName.
		String displayName = (mItem != null ? mItem.getDisplayName().getFirstText() : "");
		txtDisplayName.setText(displayName);
		
		String value = (mItem != null ? mItem.getValue() : "");
		txtValue.setText(value);
		
		setOkButtonAsDefault(true);		
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("App_Security_List_Item");
	}	
	/**
	 * Confirm the dialog
	 */
	@Override
	protected void confirm() {
		// Trimming turns a field of only spaces into an empty string; for example "  Admin " is
		// saved as "Admin".
		String displayName = txtDisplayName.getText().trim();
		// Each write is guarded separately, so a null item skips both writes without stopping the
		// dialog from closing.
		if (mItem != null) {
			mItem.setDisplayName(displayName);
		}
	
		String value = txtValue.getText().trim();
		if (mItem != null) {
			mItem.setValue(value);
		}
		
		setVisible(false);
		// mSuccess is set only in this method here, so it is true only after the user confirms.
		mSuccess = true;
	}
}

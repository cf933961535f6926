/*
 * Edits one list item's display name and stored database value in a small two-field form. The
 * constructor fills both boxes from the item, or leaves them empty when no item is given.
 * Confirming trims both entries, writes them directly into that same item object and closes with
 * success set. The item is changed only in confirm, so cancelling leaves it as it was.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.utils.StringManager;

public class SecurityListItemDialog extends BaseDialog {

    private final UserDetailListItem mItem;
    private final JTextField txtDisplayName;
    private final JTextField txtValue;

    public SecurityListItemDialog(Window parent,
                                      Settings settings,
                                      UserDetailListItem item) {
        super(parent, SecurityListItemDialog.getDialogTitle());

        mItem = item;
        setSettings(settings);

        // Settings Panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        // Button Panel
        JPanel buttonPanel = buildOkCancelButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        // Form Panel
        JPanel formPanel = new JPanel();
        // Rows 2 and 6 hold pref-height info labels spanning columns 2 to 5; rows 4 and 8 each
        // hold a caption in column 3 and its text box in column 4.
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 70dlu, 140dlu, 30dlu, 12dlu", // columns
                "20dlu, pref, 3dlu, 15dlu, 12dlu, pref, 3dlu, 15dlu, 8dlu,"); // rows
        formPanel.setLayout(layout);

        int usedHeight = dialogUnitYToPixels(120) + (dialogUnitXToPixels(50)); // Buttons Panel
        int usedWidth = dialogUnitXToPixels(270); // Form Panel

        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(parent);

        JLabel lbl = buildMultiLineLabel(getString("App_Security_List_Item_Info"));
        formPanel.add(lbl, "2, 2, 4, 1");

        lbl = buildLabel(getString("App_Security_List_Item_Display_Name"));
        formPanel.add(lbl, "3, 4, 1, 1");

        txtDisplayName = new JTextField();
        formPanel.add(txtDisplayName, "4, 4, 1, 1");

        lbl = buildMultiLineLabel(getString("App_Security_Database_Value_Info"));
        formPanel.add(lbl, "2, 6, 4, 1");

        lbl = buildLabel(getString("App_Security_List_Item_Database_Value"));
        formPanel.add(lbl, "3, 8, 1, 1");

        txtValue = new JTextField();
        formPanel.add(txtValue, "4, 8, 1, 1");

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // Only the first text of the display name is shown for editing, and confirm replaces the
        // display name with the single trimmed string typed here.
        String displayName = (mItem != null) ? mItem.getDisplayName().getFirstText() : "";
        txtDisplayName.setText(displayName);

        String value = (mItem != null) ? mItem.getValue() : "";
        txtValue.setText(value);
    }

    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("App_Security_List_Item");
    }

    @Override
    protected void confirm() {
        // Both values are trimmed before storing, so surrounding spaces never reach the item.
        String displayName = txtDisplayName.getText().trim();
        mItem.setDisplayName(displayName);

        String value = txtValue.getText().trim();
        mItem.setValue(value);

        setVisible(false);
        mSuccess = true;
    }
}

/*
 * Adds or edits one user detail field: its title, description, field code, input type, required
 * flag and, for dropdown inputs, its list items. While the field code is in auto mode, typing a
 * title regenerates the code from it. Typing in the code box itself ends auto mode for the rest of
 * the dialog. updateButtons keeps OK enabled only when title and code are both filled, and shows
 * the list-items button only for dropdowns. Confirm writes the form into the field and makes sure
 * the field sits in the security config's user details; cancel restores the field from a copy made
 * at construction.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.InputTypeComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.users.InputType;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SecurityUserDetailDialog extends BaseDialog {

    private UserDetailField mDetailField;
    private final UserDetailField mSavedDetailField;
    private final AppDefinition mApp;
    private final JTextField txtTitle;
    private final JTextField txtDescription;
    private final JTextField txtFieldCode;
    private final InputTypeComboBox cbxInputType;
    private final JCheckBox chkRequired;
    private final JButton btnListItems;
    /**
     * True for a new field or one with a blank code; while true, title edits overwrite the code
     * box.
     */
    private boolean mAutoFieldCode;
    /**
     * Set while onDisplayNameChanged writes the generated code, so that write is not taken as a
     * user edit that would end auto mode.
     */
    private boolean mPauseListeners = false;

    public SecurityUserDetailDialog(Window parent,
                                    AppDefinition app,
                                    UserDetailField detail,
                                    Settings settings) {
        super(parent, SecurityUserDetailDialog.getTitle(detail));

        // initialize data
        mApp = app;
        mDetailField = detail;
        // Snapshot that cancel uses to roll back changes, including list items edited through the
        // nested dialog, which changes this field's list in place.
        mSavedDetailField = new UserDetailField(detail);
        mAutoFieldCode = (mDetailField == null) || StringUtils.isBlank(mDetailField.getFieldCode());
        setSettings(settings);

        // Settings Panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        // Button Panel
        JPanel buttonPanel = buildOkCancelButtonPanel();
        setOkButtonAsDefault(true);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        // Form Panel
        JPanel formPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 70dlu, 120dlu, 8dlu, 80dlu, 10dlu:grow, 20dlu", // columns
                "20dlu, pref, 5dlu, 15dlu, 2dlu, 15dlu, 16dlu, pref, 5dlu, 15dlu, 16dlu, pref, 5dlu, 15dlu, 14dlu, 15dlu"); // rows
        formPanel.setLayout(layout);

        SimpleDocumentListener displayNameListener = e -> onDisplayNameChanged();
        SimpleDocumentListener fieldCodeListener = e -> onFieldCodeChanged();
        ActionListener changeInputTypeListener = e -> changeInputType();

        int usedWidth = dialogUnitXToPixels(400);
        int usedHeight = dialogUnitYToPixels(210) + (dialogUnitYToPixels(50)); // Buttons Panel
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(parent);

        JLabel lbl = buildMultiLineLabel(getString("App_Security_User_Detail_Title_Info"));
        formPanel.add(lbl, "2, 2, 6, 1");

        lbl = buildLabel(getString("App_Security_User_Detail_Title"));
        formPanel.add(lbl, "3, 4, 2, 1");

        txtTitle = new JTextField();
        txtTitle.getDocument().addDocumentListener(displayNameListener);
        formPanel.add(txtTitle, "4, 4, 1, 1");

        lbl = buildLabel(getString("App_Security_User_Detail_Description"));
        formPanel.add(lbl, "3, 6, 2, 1");

        txtDescription = new JTextField();
        formPanel.add(txtDescription, "4, 6, 4, 1");

        lbl = buildMultiLineLabel(getString("App_Security_User_Detail_Field_Code_Info"));
        formPanel.add(lbl, "2, 8, 6, 1");

        lbl = buildLabel(getString("App_Security_User_Detail_Field_Code"));
        formPanel.add(lbl, "3, 10, 2, 1");

        txtFieldCode = new JTextField();
        txtFieldCode.getDocument().addDocumentListener(fieldCodeListener);
        formPanel.add(txtFieldCode, "4, 10, 1, 1");

        lbl = buildMultiLineLabel(getString("App_Security_User_Detail_Input_Type_Info"));
        formPanel.add(lbl, "2, 12, 6, 1");

        lbl = buildLabel(getString("App_Security_User_Detail_Input_Type"));
        formPanel.add(lbl, "3, 14, 2, 1");

        cbxInputType = new InputTypeComboBox();
        cbxInputType.addActionListener(changeInputTypeListener);
        formPanel.add(cbxInputType, "4, 14, 1, 1");

        btnListItems = new JButton();
        btnListItems.setText(getString("App_Security_User_Detail_List_Items"));
        btnListItems.addActionListener(e -> editListItems());
        formPanel.add(btnListItems, "6, 14, 1, 1");

        chkRequired = new JCheckBox(getString("App_Security_User_Detail_Required"), true);
        formPanel.add(chkRequired, "2, 16, 6, 1");

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // Setting these texts fires the document listeners: in auto mode the title generates a
        // code, and any event from loading the stored code runs onFieldCodeChanged, which turns
        // auto mode off.
        if (mDetailField != null) {
            txtTitle.setText(mDetailField.getTitle().getFirstText());
            txtDescription.setText(mDetailField.getDescription().getFirstText());
            txtFieldCode.setText(mDetailField.getFieldCode());
            cbxInputType.setSelectedFieldType(mDetailField.getInputType());
            chkRequired.setSelected(mDetailField.isRequired());
        }

        // Sets the starting state of OK and the list-items button, since for a new field no
        // listener has fired yet.
        updateButtons();
    }

    private void changeInputType() {
        updateButtons();
    }

    /**
     * A field is created here if none exists, so the nested dialog has a list to edit; it joins
     * the user details only in confirm.
     */
    private void editListItems() {
        if (mDetailField == null) {
            mDetailField = new UserDetailField();
        }

        SecurityListItemsDialog dlg = new SecurityListItemsDialog(getRootWindow(), mApp, mDetailField.getListItems(), getSettings());
        dlg.setVisible(true);
    }

    private void onDisplayNameChanged() {
        if (!mPauseListeners) {
            String name = txtTitle.getText().trim();

            if (mAutoFieldCode) {
                mPauseListeners = true; // don't respond to changes we are making
                String fieldCode = StringUtils.toCamelCase(name);
                fieldCode = removeInvalidCharactersFromFieldCode(fieldCode);
                txtFieldCode.setText(fieldCode);
                mPauseListeners = false;
            }

            updateButtons();
        }
    }

    /**
     * Keeps only ASCII letters and digits, drops leading digits and lowercases the first letter:
     * "1First-Name" becomes "1FirstName", then "FirstName", then "firstName". Input made only of
     * digits or symbols yields an empty string, which leaves OK disabled.
     */
    private String removeInvalidCharactersFromFieldCode(String fieldCode) {
        // first, remove everything not a letter or number
        String result = fieldCode.replaceAll("[^A-Za-z0-9]", "");

        // next, remove leading numbers
        result = result.replaceAll("^[0-9]*", "");

        // next, make sure the first letter is lowercase
        if (!result.isEmpty()) {
            result = result.substring(0,1).toLowerCase() + result.substring(1);
        }

        return result;
    }

    private void onFieldCodeChanged() {
        if (!mPauseListeners) {
            // Any real edit to the code box, even clearing it, stops the title from driving the
            // code again.
            mAutoFieldCode = false;
            updateButtons();
        }
    }

    private void updateButtons() {
        String name = txtTitle.getText().trim();
        String fieldCode = txtFieldCode.getText().trim();

        // Both checks use trimmed text, so whitespace-only input keeps OK disabled.
        getOkButton().setEnabled(
                StringUtils.isNotBlank(name) &&
                StringUtils.isNotBlank(fieldCode));

        // Runs on every type change through changeInputType, so switching away from a dropdown
        // hides the button without clearing the list.
        btnListItems.setVisible(cbxInputType.getSelectedFieldType() == InputType.DROPDOWN_LIST);
    }

    private static String getTitle(UserDetailField detail) {
        String stringId = (detail == null) ? "App_Security_Add_User_Detail" : "App_Security_Edit_User_Detail";
        return StringManager.INSTANCE.getString(stringId);
    }

    @Override
    protected void cancel() {
        // Only a field that exists, whether passed in or created by editListItems, is restored.
        super.cancel();
        if (mDetailField != null) {
            mDetailField.copyFrom(mSavedDetailField);
        }
    }

    @Override
    protected void confirm() {
        Security security = mApp.getAppConfig().getSecurity();

        String title = txtTitle.getText().trim();
        String description = txtDescription.getText().trim();
        String fieldCode = txtFieldCode.getText().trim();
        InputType type = cbxInputType.getSelectedFieldType();

        // add a new field, or update the existing one and make sure it is in the list
        if (mDetailField == null) {
            mDetailField = security.getUserDetails().add(title, fieldCode);
        } else {
            if (!security.getUserDetails().contains(mDetailField)) {
                security.getUserDetails().add(mDetailField);
            }
            mDetailField.setTitle(title);
            mDetailField.setFieldCode(fieldCode);
        }

        // Applied on both branches, so a newly created field also gets these values.
        mDetailField.setDescription(description);
        mDetailField.setInputType(type);
        mDetailField.setRequired(chkRequired.isSelected());

        // flag app as modified
        mApp.setModified(true);

        setSuccessful(true);
        setVisible(false);
    }
}

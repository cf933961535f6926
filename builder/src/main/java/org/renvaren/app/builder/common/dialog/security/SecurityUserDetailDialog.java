/*
 * Creates or edits one user detail field of the app's security config: its title, description,
 * field code, input type and required flag, and for dropdown lists its items and initial
 * selection. While the user has not typed a field code, each title change regenerates the field
 * code from the title. List items are edited in a nested SecurityListItemsDialog that receives the
 * field's own item list, and a snapshot taken on open is copied back on cancel. updateButtons runs
 * after most changes to keep the OK button, the list controls and the dialog height in step with
 * the form. confirm writes every value into the field, adds it to the user details when it is not
 * there yet, and marks the app modified.
 */
package org.renvaren.app.builder.common.dialog.security;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.InputTypeComboBox;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.users.InputType;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SecurityUserDetailDialog extends BaseDialog {
    /**
     * Null while adding a new field until editListItems or confirm creates one.
     */
    private UserDetailField mDetailField;
    /**
     * Copy of the field as it was when the dialog opened, used by cancel to restore it.
     */
    private final UserDetailField mSavedDetailField;
    private final AppDefinition mApp;
    private final JTextField txtTitle;
    private final JTextField txtDescription;
    private final JTextField txtFieldCode;
    private final InputTypeComboBox cbxInputType;
    private final JCheckBox chkRequired;
    private final JButton btnListItems;
    private final JPanel listOptionsPanel;
    private final JRadioButton radDefaultValue;
    private final JComboBox<String> cbxDefaultValue;
    private final JRadioButton radPlaceholder;
    private final JTextField txtPlaceholder;
    /**
     * Parallel to cbxDefaultValue: the combo shows each item's display name, and this list holds
     * the value stored for the same index.
     */
    private final List<String> mDefaultValues = new ArrayList<>();
    /**
     * True while the field code should follow the title; it starts true only when there is no
     * field code yet.
     */
    private boolean mAutoFieldCode;
    /**
     * Raised while the field code is changed from code, so onFieldCodeChanged does not treat that
     * change as a manual edit.
     */
    private boolean mPauseListeners = false;
    private static final String PLACEHOLDER_TEXT = "JTextField.placeholderText";
    /**
     * Heights in dialog units: the form without and with the list options, plus the button row.
     */
    private static final int FORM_HEIGHT = 180;
    private static final int FORM_HEIGHT_LIST = 250;
    private static final int BUTTONS_HEIGHT = 50;

    public SecurityUserDetailDialog(Window window, AppDefinition app, UserDetailField detail, Settings settings) {
        super(window, getTitle(detail));

        mApp = app;
        mDetailField = detail;
        mSavedDetailField = new UserDetailField(detail);
        mAutoFieldCode = mDetailField == null || StringUtils.isBlank(mDetailField.getFieldCode());
        setSettings(settings);

        // Main panel - BorderLayout so buttons always at the bottom
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);
        JPanel buttonPanel = buildOkCancelButtonPanel();
        setOkButtonAsDefault(true);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
        JPanel formPanel = new JPanel();
        FormLayout layout = new FormLayout(
                // 1    2    3     4     5     6     7     8
                "12dlu, 12dlu, 70dlu, 120dlu, 8dlu, 80dlu, 10dlu:grow, 20dlu",
                "10dlu," + // 1 - space
                        " pref," + // 2 - title info
                        " 5dlu," + // 3 - space
                        " 15dlu," + // 4 - title + txtTitle
                        " 2dlu," + // 5 - space
                        " 15dlu," + // 6 - txtDescription
                        " 12dlu," + // 7 - space
                        " pref," + // 8 - field code info
                        " 5dlu," + // 9 - space
                        " 15dlu," + // 10 field code + txtFieldCode
                        " 12dlu," + // 11 - space
                        " pref," + // 12 - input type info (multi-line)
                        " 5dlu," + // 13 - space
                        " 15dlu," + // 14 - input type + cbxInputType
                        " pref," + // 15 - listOptionsPanel
                        " 10dlu," + // 16 - space
                        " 15dlu"); // 17 - chkRequired
        formPanel.setLayout(layout);

        // Listeners
        SimpleDocumentListener displayNameListener = e -> onDisplayNameChanged();
        SimpleDocumentListener fieldCodeListener = e -> onFieldCodeChanged();
        ActionListener changeInputTypeListener = e -> changeInputType();

        int usedWidth = dialogUnitXToPixels(400);
        // Starts at the list height; because the list panel starts visible, the first
        // updateButtons call shrinks the dialog to 180 + 50 dialog units when the type is not a
        // dropdown list.
        int usedHeight = dialogUnitYToPixels(FORM_HEIGHT_LIST) + dialogUnitYToPixels(BUTTONS_HEIGHT);
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(window);

        // "App_Security_User_Detail_Title_Info"
        JLabel lbl = buildMultiLineLabel(getString("App_Security_User_Detail_Title_Info"));
        formPanel.add(lbl, "2, 2, 6, 1");

        // "App_Security_User_Detail_Title"
        lbl = buildLabel(getString("App_Security_User_Detail_Title"));
        formPanel.add(lbl, "3, 4, 2, 1");
        txtTitle = new JTextField();
        txtTitle.getDocument().addDocumentListener(displayNameListener);
        formPanel.add(txtTitle, "4, 4, 1, 1");

        // "App_Security_User_Detail_Description"
        lbl = buildLabel(getString("App_Security_User_Detail_Description"));
        formPanel.add(lbl, "3, 6, 2, 1");
        txtDescription = new JTextField();
        formPanel.add(txtDescription, "4, 6, 4, 1");

        // "App_Security_User_Detail_Field_Code_Info"
        lbl = buildMultiLineLabel(getString("App_Security_User_Detail_Field_Code_Info"));
        formPanel.add(lbl, "2, 8, 6, 1");

        // "App_Security_User_Detail_Field_Code"
        lbl = buildLabel(getString("App_Security_User_Detail_Field_Code"));
        formPanel.add(lbl, "3, 10, 2, 1");
        txtFieldCode = new JTextField();
        txtFieldCode.getDocument().addDocumentListener(fieldCodeListener);
        formPanel.add(txtFieldCode, "4, 10, 1, 1");

        // "App_Security_User_Detail_Input_Type_Info"
        lbl = buildMultiLineLabel(getString("App_Security_User_Detail_Input_Type_Info"));
        formPanel.add(lbl, "2, 12, 6, 1");

        // "App_Security_User_Detail_Input_Type"
        lbl = buildLabel(getString("App_Security_User_Detail_Input_Type"));
        formPanel.add(lbl, "3, 14, 2, 1");
        cbxInputType = new InputTypeComboBox();
        cbxInputType.addActionListener(changeInputTypeListener);

        formPanel.add(cbxInputType, "4, 14, 1, 1");
        btnListItems = new JButton(); // Initially hidden below
        btnListItems.setText(getString("App_Security_User_Detail_List_Items"));
        btnListItems.addActionListener(e -> editListItems());
        formPanel.add(btnListItems, "6, 14, 1, 1");

        listOptionsPanel = new JPanel(new FormLayout(
                "70dlu, 120dlu, 8dlu, 80dlu, 10dlu:grow",
                "6dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu"));
        listOptionsPanel.setOpaque(false);
        formPanel.add(listOptionsPanel, "3, 15, 5, 1"); // Initially hidden below

            // "App_Security_User_Detail_Initial_Selection_Info"
            lbl = buildMultiLineLabel(getString("App_Security_User_Detail_Initial_Selection_Info"));
            listOptionsPanel.add(lbl, "1, 2, 5, 1");

            ButtonGroup initialSelectionGroup = new ButtonGroup();
            radDefaultValue = new JRadioButton(getString("App_Security_User_Detail_Default_Value"));
            radDefaultValue.addActionListener(e -> updateButtons());
            initialSelectionGroup.add(radDefaultValue);
            listOptionsPanel.add(radDefaultValue, "1, 4, 1, 1");
            cbxDefaultValue = new JComboBox<>();
            listOptionsPanel.add(cbxDefaultValue, "2, 4, 3, 1");

            radPlaceholder = new JRadioButton(getString("App_Security_User_Detail_Placeholder"));
            radPlaceholder.addActionListener(e -> updateButtons());
            initialSelectionGroup.add(radPlaceholder);
            listOptionsPanel.add(radPlaceholder, "1, 6, 1, 1");
            txtPlaceholder = new JTextField();
            // getDefaultPlaceholder reads mApp, so this must run after mApp is assigned.
            txtPlaceholder.putClientProperty(PLACEHOLDER_TEXT, getDefaultPlaceholder());
            listOptionsPanel.add(txtPlaceholder, "2, 6, 3, 1");

        // "App_Security_User_Detail_Required"
        chkRequired = new JCheckBox(getString("App_Security_User_Detail_Required"), true);
        formPanel.add(chkRequired, "2, 17, 6, 1");

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // If we're editing an existing field, fill in the settings
        if (mDetailField != null) {
            txtTitle.setText(mDetailField.getTitle().getFirstText());
            txtDescription.setText(mDetailField.getDescription().getFirstText());
            txtFieldCode.setText(mDetailField.getFieldCode());
            cbxInputType.setSelectedFieldType(mDetailField.getInputType());
            chkRequired.setSelected(mDetailField.isRequired());
            txtPlaceholder.setText(mDetailField.getPlaceholder().getFirstText());
        }
        // A new field starts with the placeholder option; an existing one keeps its stored choice,
        // and the two radio buttons are set as opposites.
        boolean showPlaceholder = mDetailField == null || mDetailField.isShowPlaceholder();
        radPlaceholder.setSelected(showPlaceholder);
        radDefaultValue.setSelected(!showPlaceholder);
        String defaultValue = mDetailField != null ? mDetailField.getDefaultValue() : null;
        // Loads the list items into the combo and selects the stored default when it still matches
        // an item value.
        updateDefaultValues(defaultValue);
        // Called explicitly so the list controls and the size match the input type even when no
        // listener fired, as when adding a new field.
        updateButtons();

        setLocationRelativeTo(window);
    }

    /**
     * Prefers the app's translation of User_Select_Option for its current language, falling back
     * to the default or first translation, and then to the builder's own string when no
     * translation exists or it is blank.
     */
    private String getDefaultPlaceholder() {
        String result = "";
        TranslationMappings mappings = mApp.getAppConfig().getTranslationMappings();
        Translations translations = mappings.getTranslations("User_Select_Option");
        if (translations != null) {
            result = translations.getStringForLanguageOrDefaultOrFirst(mappings.getLanguage());
        }
        if (StringUtils.isBlank(result)) {
            result = getString("User_Select_Option");
        }
        return result;
    }

    private void changeInputType() {
        updateButtons();
    }

    /**
     * The nested dialog is given the field's item list. The current default is read before the
     * combo is rebuilt, because removeAllItems would drop the selection.
     */
    private void editListItems() {
        if (mDetailField == null) {
            // First time editing items, create the field so we can add the items to it.
            mDetailField = new UserDetailField();
        }
        SecurityListItemsDialog dlg = new SecurityListItemsDialog(getRootWindow(), mApp, mDetailField.getListItems(), getSettings());
        dlg.setVisible(true);
        updateDefaultValues(getSelectedDefaultValue());
    }

    /**
     * Rebuilds the combo and mDefaultValues together so their indexes keep matching. The selection
     * is restored by value, not by index, so it survives items being reordered; if the value is
     * null or no longer present, no index is set here.
     */
    private void updateDefaultValues(String selectedValue) {
        cbxDefaultValue.removeAllItems();
        mDefaultValues.clear();
        if (mDetailField != null) {
            for (UserDetailListItem item: mDetailField.getListItems()) {
                cbxDefaultValue.addItem(item.getDisplayName().getFirstText());
                mDefaultValues.add(item.getValueOrDisplayName());
            }
        }
        int index = selectedValue != null ? mDefaultValues.indexOf(selectedValue) : -1;
        if (index >= 0) {
            cbxDefaultValue.setSelectedIndex(index);
        }
    }

    /**
     * Returns null when the combo has no selection, for example when the field has no list items.
     */
    private String getSelectedDefaultValue() {
        int index = cbxDefaultValue.getSelectedIndex();
        return index >= 0 ? mDefaultValues.get(index) : null;
    }

    /**
     * While mAutoFieldCode is true, every change to the title regenerates the field code; once the
     * user edits the field code directly, later title changes leave it alone. mPauseListeners is
     * raised around setText so the generated code is not seen as a manual edit.
     */
    private void onDisplayNameChanged() {
        if (!mPauseListeners) {
            String name = txtTitle.getText().trim();

            // If the user hasn't manually set the field code, then generate the field code based on the display name.
            if (mAutoFieldCode) {
                mPauseListeners = true;
                String fieldCode = StringUtils.toCamelCase(name);
                fieldCode = removeInvalidCharactersFromFieldCode(fieldCode);
                txtFieldCode.setText(fieldCode);
                mPauseListeners = false;
            }

            updateButtons();
        }
    }

    /**
     * Example: 'Email-Address1' loses the dash to give 'EmailAddress1', has no leading digits to
     * strip, and ends as 'emailAddress1'; '2ndPhone' becomes 'ndPhone'. Input of only digits and
     * symbols ends empty, which leaves the OK button disabled.
     */
    private String removeInvalidCharactersFromFieldCode(String fieldCode) {
        String result = fieldCode.replaceAll("[^A-Za-z0-9]", "");
        result = result.replaceAll("^[0-9]*", ""); // The field code must start with a character

        // If there is at least one character, we need the first one to be lowercase
        if (!result.isEmpty()) {
            result = result.substring(0, 1).toLowerCase() + result.substring(1);
        }
        return result;
    }

    /**
     * Any edit, including clearing the field, stops automatic updates for the rest of the dialog.
     */
    private void onFieldCodeChanged() {
        if (!mPauseListeners) {
            mAutoFieldCode = false; // As soon as the field code is changed, switch to manual mode.
            updateButtons();
        }
    }

    private void updateButtons() {
        // If we still don't have a field code, we cannot save.
        String name = txtTitle.getText().trim();
        String fieldCode = txtFieldCode.getText().trim();
        // OK needs both a title and a field code after trimming; the description is optional.
        getOkButton().setEnabled(StringUtils.isNotBlank(name) && StringUtils.isNotBlank(fieldCode));

        // The list items button and the list options panel appear only for DROPDOWN_LIST, and each
        // initial-selection control is enabled only while its radio button is selected.
        boolean isList = cbxInputType.getSelectedFieldType() == InputType.DROPDOWN_LIST;
        btnListItems.setVisible(isList);
        cbxDefaultValue.setEnabled(radDefaultValue.isSelected());
        txtPlaceholder.setEnabled(radPlaceholder.isSelected());

        // Resizing only when the panel's visibility flips keeps the current width and avoids
        // resetting the height on every keystroke: 180 + 50 dialog units without the list options,
        // 250 + 50 with them.
        if (listOptionsPanel.isVisible() != isList) {
            listOptionsPanel.setVisible(isList);
            int formHeight = isList ? FORM_HEIGHT_LIST : FORM_HEIGHT;
            setSize(getWidth(), dialogUnitYToPixels(formHeight) + dialogUnitYToPixels(BUTTONS_HEIGHT));
        }
    }

    /**
     * Chooses the add or the edit title by whether a field was passed in.
     */
    private static String getTitle(UserDetailField detail) {
        String stringId = (detail == null) ? "App_Security_Add_User_Detail" : "App_Security_Edit_User_Detail";
        return StringManager.INSTANCE.getString(stringId);
    }

    @Override
    protected void cancel() {
        super.cancel();

        // Undo changes made to list items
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

        // A new field is created through the user details list. A field created earlier by
        // editListItems is not yet in that list and is added here before its title and code are
        // set.
        if (mDetailField == null) {
            mDetailField = security.getUserDetails().add(title, fieldCode);
        } else {
            if (!security.getUserDetails().contains(mDetailField)) {
                security.getUserDetails().add(mDetailField);
            }
            mDetailField.setTitle(title);
            mDetailField.setFieldCode(fieldCode);
        }
        mDetailField.setDescription(description);
        mDetailField.setInputType(type);
        mDetailField.setRequired(chkRequired.isSelected());
        mDetailField.setShowPlaceholder(radPlaceholder.isSelected());
        // Stores the combo's current value even when the placeholder option is selected;
        // setShowPlaceholder records which of the two applies.
        mDetailField.setDefaultValue(getSelectedDefaultValue());

        // A blank placeholder clears the stored placeholder texts instead of saving an empty
        // string.
        String placeholder = txtPlaceholder.getText().trim();
        if (StringUtils.isNotBlank(placeholder)) {
            mDetailField.setPlaceholder(placeholder);
        } else {
            mDetailField.getPlaceholder().clear();
        }

        // Mark the application as modified
        mApp.setModified(true);

        // Close the dialog
        setSuccessful(true);
        setVisible(false);
    }
}

/*
 * Lets the user choose between the default Google account and a specific email address. The choice
 * is preloaded from the "google-account" preference and saved back on OK. Two grouped radio
 * buttons pick the mode, and typing in the email field selects the specify option. confirm()
 * stores the trimmed address, or an empty string for the default, both in the preference and in
 * the value returned by getEmailAddress().
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class GoogleAccountDialog extends BaseDialog {
    /**
     * The preference key is read in the constructor and written in confirm(); an empty value
     * stands for the default account.
     */
    private static final String GOOGLE_ACCOUNT = "google-account";
    private final JRadioButton radSpecify;
    private final JTextField txtEmailAddress;

    /**
     * Null until confirm() runs; after that it holds the trimmed address or an empty string.
     */
    private String mEmailAddress;

    public GoogleAccountDialog(Window parent, Settings settings) {
        super(parent, StringManager.INSTANCE.getString("Google_Account_Dialog_Title"));
        setSettings(settings);

        // Build the dialog box
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        JPanel buttonPanel = buildOkCancelButtonPanel();
        setOkButtonAsDefault(true);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        JPanel formPanel = new JPanel();
        FormLayout layout = new FormLayout("12dlu, 20dlu, 60dlu, 10dlu:grow, 20dlu",
            "12dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 3dlu, 15dlu");
        formPanel.setLayout(layout);
        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        int usedHeight = unitConverter.dialogUnitYAsPixel(100, this) +
            unitConverter.dialogUnitYAsPixel(50, this);
        // The width is 300 dialog units in pixels but never less than 400 pixels.
        int width = Math.max(400, unitConverter.dialogUnitXAsPixel(300, this));
        setSize(width, usedHeight);
        setLocationRelativeTo(parent);

        ItemListener itemListener = e -> { enableDisableControls(); };

        JLabel lbl = buildMultiLineLabel(getString("Google_Account_Info"));
        formPanel.add(lbl, "2, 2, 3, 1");

        JRadioButton radDefault = new JRadioButton(getString("Google_Account_Default"), true);
        radDefault.addItemListener(itemListener);
        formPanel.add(radDefault, "2, 4, 3, 1");

        radSpecify = new JRadioButton(getString("Google_Account_Specify"), false);
        radSpecify.addItemListener(itemListener);
        formPanel.add(radSpecify, "2, 6, 3, 1");

        // Add the radio buttons to the same group.
        ButtonGroup btnGroup = new ButtonGroup();
        btnGroup.add(radDefault);
        btnGroup.add(radSpecify);

        lbl = buildLabel(getString("Email_Address"));
        formPanel.add(lbl, "3, 8, 1, 1");

        txtEmailAddress = new JTextField();
        formPanel.add(txtEmailAddress, "4, 8, 1, 1");

        // Any edit to the field selects the specify option, including the preloaded text set
        // below, so typing an address switches away from the default without a separate click.
        SimpleDocumentListener listener = e -> { radSpecify.setSelected(true); };
        txtEmailAddress.getDocument().addDocumentListener(listener);

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // A blank preference leaves the default option selected and the field empty; a saved
        // address selects the specify option and fills the field.
        String email = getSettings().getPreference(GOOGLE_ACCOUNT);
        if(StringUtils.isNotBlank(email)) {
            radSpecify.setSelected(true);
            txtEmailAddress.setText(email);
        }

        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                super.windowOpened(e);
                // Focus goes to OK once the window opens, and since OK is the default button,
                // Enter accepts the loaded choice right away.
                getOkButton().requestFocus();
            }
        });
    }

    protected void enableDisableControls() {
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    protected void confirm() {
        mSuccess = true;

        // With the default option selected, any text in the field is discarded and an empty
        // preference is saved.
        if(radSpecify.isSelected()) {
            mEmailAddress = txtEmailAddress.getText().trim();
        } else {
            mEmailAddress = "";
        }

        getSettings().setPreference(GOOGLE_ACCOUNT, mEmailAddress);

        this.setVisible(false);
    }
}

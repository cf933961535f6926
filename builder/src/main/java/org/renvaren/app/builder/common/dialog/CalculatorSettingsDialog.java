/*
 * Shows a one-field dialog for the calculator code kept in the app's security config. The
 * constructor builds the form and fills the text box with the stored code. When the stored code is
 * blank, it fills the box with a newly generated random code instead. Confirming trims the box,
 * writes the text back to the security config, flags the app as modified and closes the dialog
 * with success set.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.security.SecureRandom;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class CalculatorSettingsDialog extends BaseDialog {

    private final JTextField mTxtCode;
    private final AppDefinition mApp;
    /**
     * Created only when the stored code is blank, just before getRandomCode runs, so both
     * generator methods depend on that constructor path having set it.
     */
    private Random mRandom;

    public CalculatorSettingsDialog(Window parent,
                                    AppDefinition app,
                                    Settings settings) {
        super(parent, CalculatorSettingsDialog.getDialogTitle());

        // initialize data
        mApp = app;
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
        // JGoodies column and row specs; the cell constraints below read column, row, column span,
        // row span, so "2, 2, 3, 1" stretches the info label across columns 2 to 4 of row 2.
        FormLayout layout = new FormLayout(
                "12dlu, 50dlu, 70dlu, 120dlu, 12dlu", // columns
                "20dlu, pref, 12dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu, 8dlu,"); // rows
        formPanel.setLayout(layout);

        // Height is 80 dlu of form plus 50 dlu for the button panel, each converted to pixels.
        int usedHeight = dialogUnitYToPixels(80) + (dialogUnitYToPixels(50)); // Buttons Panel
        int usedWidth = dialogUnitXToPixels(264); // Form Panel

        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(parent);

        JLabel lbl = buildMultiLineLabel(getString("App_Security_Calculator_Code_Info"));
        formPanel.add(lbl, "2, 2, 3, 1");

        lbl = buildLabel(getString("App_Security_Calculator_Code"));
        formPanel.add(lbl, "2, 4, 1, 1");

        mTxtCode = new JTextField();
        formPanel.add(mTxtCode, "3, 4, 1, 1");

        mainPanel.add(formPanel, BorderLayout.CENTER);

        String code = mApp.getAppConfig().getSecurity().getCalculatorCode();
        if (StringUtils.isBlank(code)) {
            mRandom = new SecureRandom();
            code = getRandomCode();
        }

        mTxtCode.setText(code);
    }

    /**
     * Joins two four-digit groups with a dot, giving a code such as 3071.5208.
     */
    private String getRandomCode() {
        return getRandomCode(4) + "." + getRandomCode(4);
    }

    /**
     * Builds len digits: the first and last come from 1-9 and the len-2 in between from 0-9, so
     * with len 4 a group like 3071 never starts or ends with zero.
     */
    private String getRandomCode(int len) {
        char[] digitsWithZero = "0123456789".toCharArray();
        char[] digitsWithoutZero = "123456789".toCharArray();

        StringBuilder sb = new StringBuilder();

        // first digit cannot be a zero
        char c = digitsWithoutZero[mRandom.nextInt(digitsWithoutZero.length)];
        sb.append(c);

        // build the middle string
        for (int i = 1; i < len - 1; i++) {
            c = digitsWithZero[mRandom.nextInt(digitsWithZero.length)];
            sb.append(c);
        }

        // last digit cannot be a zero
        c = digitsWithoutZero[mRandom.nextInt(digitsWithoutZero.length)];
        sb.append(c);

        return sb.toString();
    }

    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("App_Security_Calculator_Settings_Dialog_Title");
    }

    @Override
    protected void confirm() {
        // No validation happens here, so whatever is typed is stored after trimming, even an empty
        // string.
        String code = mTxtCode.getText().trim();

        // save changes to code value
        mApp.getAppConfig().getSecurity().setCalculatorCode(code);

        // flag app as modified
        mApp.setModified(true);

        setVisible(false);
        mSuccess = true;
    }
}

/*
 * Edits the app's start screen security: the user picks one of three start screen modes, enters
 * the access code for that mode, and toggles relocking on background. The calculator mode keeps
 * its own code, while both game modes share one access sequence, and blank stored values are
 * replaced by random ones when the dialog opens. Radio buttons call changeMode, which first saves
 * the code tab's text under the mode that was showing and then displays the value for the new
 * mode. confirm saves the displayed text once more and validates only the selected mode's value.
 * On success it writes the mode, both codes and the checkbox into the app's Security config and
 * marks the app modified.
 */
package org.renvaren.app.builder.common.dialog.security;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SecurityStartScreenSettingsDialog extends BaseDialog {
    /**
     * Number of letters in a generated game sequence; 8 lies within the 4 to 20 letters that
     * confirm accepts.
     */
    private static final int DEFAULT_SEQUENCE_LENGTH = 8;

    private final AppDefinition mApp;
    /**
     * Supplies every randomly generated code and sequence in the dialog.
     */
    private final Random mRandom = new SecureRandom();
    /**
     * The code tab's explanation, label and text field are shared by all modes; updateCodeTab
     * swaps their content when the mode changes.
     */
    private final JTextComponent lblCodeInfo;
    private final JLabel lblCode;
    private final JTextField txtCode;
    private final JCheckBox chkRelockOnBackground;
    /**
     * Mode whose code is currently shown in txtCode; saveDisplayedCode relies on it to know where
     * the typed text belongs.
     */
    private SecurityMode mSelectedMode;
    /**
     * Working copies edited in the dialog and written to Security only by a successful confirm;
     * mGameSequence serves both game modes.
     */
    private String mCalculatorCode;
    private String mGameSequence;

    public SecurityStartScreenSettingsDialog(Window window, AppDefinition app, Settings settings) {
        super(window, getDialogTitle());

        mApp = app;
        setSettings(settings);

        JPanel mainPanel = new JPanel(new BorderLayout());
        setContentPane(mainPanel);
        mainPanel.add(buildOkCancelButtonPanel(), BorderLayout.PAGE_END);

        JTabbedPane tabs = new JTabbedPane();
        mainPanel.add(tabs, BorderLayout.CENTER);

        JPanel choicePanel = new JPanel();
        choicePanel.setLayout(new FormLayout(
                "12dlu, 6dlu, 20dlu, 100dlu:grow, 12dlu",
                "15dlu, pref, 8dlu, 15dlu, 1dlu, pref, 10dlu, 15dlu, 1dlu, pref, 10dlu, 15dlu, 1dlu, pref, 15dlu"));
        JLabel lblChoiceInfo = buildMultiLineLabel(getString("App_Security_Start_Screen_Choice_Info"));
        choicePanel.add(lblChoiceInfo, "2, 2, 3, 1");

        ButtonGroup choices = new ButtonGroup();
        JRadioButton radCalculator = new JRadioButton(getString("App_Security_Start_Screen_Calculator"));
        radCalculator.setFont(radCalculator.getFont().deriveFont(Font.BOLD));
        choices.add(radCalculator);
        choicePanel.add(radCalculator, "3, 4, 2, 1");
        JLabel lblCalculatorInfo = buildMultiLineLabel(getString("App_Security_Start_Screen_Calculator_Info"));
        choicePanel.add(lblCalculatorInfo, "4, 6, 1, 1");

        JRadioButton radFallingBlocks = new JRadioButton(getString("App_Security_Start_Screen_Falling_Blocks"));
        radFallingBlocks.setFont(radFallingBlocks.getFont().deriveFont(Font.BOLD));
        choices.add(radFallingBlocks);
        choicePanel.add(radFallingBlocks, "3, 8, 2, 1");
        JLabel lblFallingBlocksInfo = buildMultiLineLabel(getString("App_Security_Start_Screen_Falling_Blocks_Info"));
        choicePanel.add(lblFallingBlocksInfo, "4, 10, 1, 1");

        JRadioButton radSnake = new JRadioButton(getString("App_Security_Start_Screen_Snake"));
        radSnake.setFont(radSnake.getFont().deriveFont(Font.BOLD));
        choices.add(radSnake);
        choicePanel.add(radSnake, "3, 12, 2, 1");
        JLabel lblSnakeInfo = buildMultiLineLabel(getString("App_Security_Start_Screen_Snake_Info"));
        choicePanel.add(lblSnakeInfo, "4, 14, 1, 1");

        tabs.addTab(getString("App_Security_Start_Screen_Tab_Choice"), choicePanel);

        JPanel codePanel = new JPanel();
        codePanel.setLayout(new FormLayout(
                "12dlu, 70dlu, 100dlu, 100dlu, 10dlu:grow, 12dlu",
                "18dlu, pref, 15dlu, 15dlu, 18dlu"));
        lblCodeInfo = buildTextAreaLabel("");
        codePanel.add(lblCodeInfo, "2, 2, 4, 1");

        lblCode = buildLabel("");
        codePanel.add(lblCode, "2, 4, 1, 1");
        txtCode = new JTextField();
        codePanel.add(txtCode, "3, 4, 1, 1");

        tabs.addTab(getString("App_Security_Start_Screen_Tab_Access_Code"), codePanel);

        Security security = mApp.getAppConfig().getSecurity();
        JPanel backgroundLockPanel = new JPanel();
        backgroundLockPanel.setLayout(new FormLayout(
                "12dlu, 6dlu, 20dlu, 180dlu:grow, 12dlu",
                "18dlu, pref, 8dlu, pref, 18dlu"));

        JLabel lblBackgroundLockInfo = buildMultiLineLabel(getString("App_Security_Start_Screen_Background_Lock_Info"));
        backgroundLockPanel.add(lblBackgroundLockInfo, "2, 2, 3, 1");

        chkRelockOnBackground = new JCheckBox(getString("App_Security_Start_Screen_Background_Lock"));
        chkRelockOnBackground.setSelected(security.isRelockOnBackgroundEnabled());
        backgroundLockPanel.add(chkRelockOnBackground, "3, 4, 2, 1");

        tabs.addTab(getString("App_Security_Start_Screen_Tab_Background_Lock"), backgroundLockPanel);

        // A blank stored code is replaced by a fresh random one, so the code tab does not open
        // empty for a new setup.
        mCalculatorCode = security.getCalculatorCode();
        if (StringUtils.isBlank(mCalculatorCode)) {
            mCalculatorCode = getRandomCalculatorCode();
        }

        mGameSequence = security.getGameAccessSequence();
        if (StringUtils.isBlank(mGameSequence)) {
            mGameSequence = getRandomGameSequence();
        }

        // Any stored mode other than the three start screen modes falls back to CALCULATOR, and
        // confirm then stores whatever mode is selected.
        SecurityMode mode = security.getMode();
        mSelectedMode = isStartScreenMode(mode) ? mode : SecurityMode.CALCULATOR;
        radCalculator.setSelected(mSelectedMode == SecurityMode.CALCULATOR);
        radFallingBlocks.setSelected(mSelectedMode == SecurityMode.FALLING_BLOCKS);
        radSnake.setSelected(mSelectedMode == SecurityMode.SNAKE);
        // Must run after mSelectedMode is set, because updateCodeTab picks the text to show from
        // it.
        updateCodeTab();

        radCalculator.addActionListener(e -> changeMode(SecurityMode.CALCULATOR));
        radFallingBlocks.addActionListener(e -> changeMode(SecurityMode.FALLING_BLOCKS));
        radSnake.addActionListener(e -> changeMode(SecurityMode.SNAKE));

        // Fixed size of 320 by 270 dialog units, converted to pixels for the current font.
        int usedHeight = dialogUnitYToPixels(220) + dialogUnitYToPixels(50);
        int usedWidth = dialogUnitXToPixels(320);
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(window);
    }

    /**
     * Order matters: saving first files the shown text under the old mode, while switching first
     * would store a calculator code as a game sequence or the reverse. Switching between the two
     * games keeps the same sequence, now normalized.
     */
    private void changeMode(SecurityMode mode) {
        saveDisplayedCode();
        mSelectedMode = mode;
        updateCodeTab();
    }

    /**
     * Calculator text is only trimmed, while game text is normalized; for example ' udlr ud '
     * becomes 'UDLRUD'.
     */
    private void saveDisplayedCode() {
        if (mSelectedMode == SecurityMode.CALCULATOR) {
            mCalculatorCode = txtCode.getText().trim();
        } else {
            mGameSequence = normalizeGameSequence(txtCode.getText());
        }
    }

    private void updateCodeTab() {
        if (mSelectedMode == SecurityMode.CALCULATOR) {
            lblCodeInfo.setText(getString("App_Security_Calculator_Code_Info"));
            txtCode.setText(mCalculatorCode);
        } else {
            lblCodeInfo.setText(getString("App_Security_Game_Access_Sequence_Info"));
            txtCode.setText(mGameSequence);
        }
        lblCode.setText(getString("App_Security_Start_Screen_Tab_Access_Code"));
    }

    /**
     * Produces two four digit groups joined by a dot, e.g. '3075.2918'; through getRandomDigits
     * each group starts and ends with a digit from 1 to 9.
     */
    private String getRandomCalculatorCode() {
        return getRandomDigits(4) + "." + getRandomDigits(4);
    }

    /**
     * The first and last digits come from 1 to 9 and the middle length minus 2 digits from 0 to 9;
     * with length 4 that is one nonzero digit, two free digits and one nonzero digit.
     */
    private String getRandomDigits(int length) {
        char[] digitsWithZero = "0123456789".toCharArray();
        char[] digitsWithoutZero = "123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        sb.append(digitsWithoutZero[mRandom.nextInt(digitsWithoutZero.length)]);
        for (int i = 1; i < length - 1; i++) {
            sb.append(digitsWithZero[mRandom.nextInt(digitsWithZero.length)]);
        }
        sb.append(digitsWithoutZero[mRandom.nextInt(digitsWithoutZero.length)]);
        return sb.toString();
    }

    /**
     * Draws DEFAULT_SEQUENCE_LENGTH letters uniformly from U, D, L and R, e.g. 'LLRUDRUL'.
     */
    private String getRandomGameSequence() {
        char[] directions = "UDLR".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DEFAULT_SEQUENCE_LENGTH; i++) {
            sb.append(directions[mRandom.nextInt(directions.length)]);
        }
        return sb.toString();
    }

    /**
     * Removes every whitespace character and upper-cases with Locale.ROOT so the result does not
     * depend on the user's locale, e.g. 'l r u' becomes 'LRU'.
     */
    private static String normalizeGameSequence(String sequence) {
        return sequence.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
    }

    private static boolean isStartScreenMode(SecurityMode mode) {
        return mode == SecurityMode.CALCULATOR
                || mode == SecurityMode.FALLING_BLOCKS
                || mode == SecurityMode.SNAKE;
    }

    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("App_Security_Start_Screen_Settings_Dialog_Title");
    }

    /**
     * Saving the shown text first makes edits typed since the last mode switch count. Only the
     * selected mode's value is checked: a calculator code just has to be non-blank, while a game
     * sequence must be 4 to 20 of U, D, L and R after normalization, so 'UD' fails and 'uuddlr'
     * passes as 'UUDDLR'. When a check fails a warning is shown and the dialog stays open.
     */
    @Override
    protected void confirm() {
        saveDisplayedCode();
        boolean valid = true;
        if (mSelectedMode == SecurityMode.CALCULATOR) {
            if (StringUtils.isBlank(mCalculatorCode)) {
                JOptionPane.showMessageDialog(this,
                        getString("App_Security_Calculator_Code_Invalid"),
                        getTitle(), JOptionPane.WARNING_MESSAGE);
                valid = false;
            }
        } else if (!mGameSequence.matches("[UDLR]{4,20}")) {
            JOptionPane.showMessageDialog(this,
                    getString("App_Security_Game_Access_Sequence_Invalid"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            valid = false;
        }

        // Both codes are stored even though the selected mode uses only one, so the other value is
        // kept for a later switch of mode.
        if (valid) {
            Security security = mApp.getAppConfig().getSecurity();
            security.setMode(mSelectedMode);
            security.setCalculatorCode(mCalculatorCode);
            security.setGameAccessSequence(mGameSequence);
            security.setRelockOnBackgroundEnabled(chkRelockOnBackground.isSelected());
            mApp.setModified(true);
            setVisible(false);
            mSuccess = true;
        }
    }
}

/*
 * Edits an app's expiry settings: whether it expires never, on a chosen date or after a number of
 * days, whether it then stops or only warns, and the message shown. Radio, date picker, spinner
 * and message edits all call saveChanges, which writes the selected state into the app config's
 * Expiry object; radio clicks also re-apply which controls are enabled. update() copies the Expiry
 * object back into the controls with mPauseListeners set, so the change events those writes cause
 * do not save back. The nested formatter converts between Calendar values and yyyy-MM-dd text for
 * the date picker.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JFormattedTextField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.jdatepicker.impl.JDatePanelImpl;
import org.jdatepicker.impl.JDatePickerImpl;
import org.jdatepicker.impl.UtilCalendarModel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.config.ExpiryType;

/**
 * This class keeps track of the app expiry details.
 *
 */
public class AppExpiryPanel extends BasePanel {
    // These variables help keep track of mini-state changes.
    private boolean            mPauseListeners = false;

    /**
     * radNone, radDate and radDays share one button group; radStop and radWarn form a second
     * group, so the expiry kind and the expiry action are chosen independently.
     */
    private final JRadioButton radNone;
    private final JRadioButton radDate;
    private final JRadioButton radDays;
    private final JRadioButton radStop;
    private final JRadioButton radWarn;
    private final JTextArea    txtMessage;
    private final JDatePickerImpl       datePicker;
    private final JSpinner     spnNumDays;
    /**
     * The action and message prompts, greyed out along with their controls when no expiry is
     * chosen.
     */
    private final JTextComponent            lblQuestion2;
    private final JTextComponent            lblQuestion3;

    /**
     * Initializes a new instance of the <see cref="AppExpiryPanel"/> class.
     * 
     * @param settings the settings
     */
    public AppExpiryPanel(Settings settings) {
        super(settings);

        // Seven columns and twenty-four rows; the message area spans rows 22 and 23, and row 23 is
        // the growing row, so extra height goes to the message.
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 30dlu, 80dlu, 20dlu:grow, 40dlu, 6dlu", //$NON-NLS-1$
                "12dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 2dlu, pref, 6dlu, 15dlu, 2dlu, " //$NON-NLS-1$
                + "15dlu, 14dlu, 12dlu, 4dlu, 15dlu, 3dlu, 15dlu, 14dlu, 12dlu, 4dlu, " //$NON-NLS-1$
                + "12dlu, 2dlu:grow, 6dlu"); //$NON-NLS-1$
        setLayout(layout);

        // Radio clicks change which controls apply, so enabling is re-evaluated after the save.
        ActionListener radListener = (ActionEvent e) -> {
            saveChanges();
            enableOrDisableControls();
        };

        SimpleDocumentListener listener = (DocumentEvent e) -> {
            saveChanges();
        };

        // Shared by the date model and the day spinner, both of which only need a save.
        ChangeListener changeListener = (ChangeEvent e) -> {
            saveChanges();
        };

        JTextComponent lbl1 = buildTextAreaLabel(getString("Expiry_Info")); //$NON-NLS-1$
        add(lbl1, "2, 2, 5, 1"); //$NON-NLS-1$

        ButtonGroup buttonGroup = new ButtonGroup();

        radNone = new JRadioButton(getString("Expiry_None"), true); //$NON-NLS-1$
        radNone.addActionListener(radListener);
        buttonGroup.add(radNone);
        add(radNone, "3, 4, 4, 1"); //$NON-NLS-1$

        radDate = new JRadioButton(getString("Expiry_Date"), false); //$NON-NLS-1$
        radDate.addActionListener(radListener);
        buttonGroup.add(radDate);
        add(radDate, "3, 6, 4, 1"); //$NON-NLS-1$

        UtilCalendarModel model = new UtilCalendarModel();
        Properties properties = new Properties();
        // These property keys supply the date picker's localized captions.
        properties.put("text.today", getString("Today")); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("text.month", getString("Month")); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("text.year", getString("Year")); //$NON-NLS-1$ //$NON-NLS-2$
        JDatePanelImpl datePanel = new JDatePanelImpl(model, properties);
        datePicker = new JDatePickerImpl(datePanel, new DateLabelFormatter());
        // Listening on the model rather than the picker component makes every date choice trigger
        // a save.
        datePicker.getModel().addChangeListener(changeListener);
        add(datePicker, "4, 8, 1, 1"); //$NON-NLS-1$

        radDays = new JRadioButton(getString("Expiry_Days"), false); //$NON-NLS-1$
        radDays.addActionListener(radListener);
        buttonGroup.add(radDays);
        add(radDays, "3, 10, 4, 1"); //$NON-NLS-1$

        // Starts at 30 days and allows 1 to 1000 in steps of 1.
        SpinnerModel modelCode = new SpinnerNumberModel(30, 1, 1000, 1);
        spnNumDays = new JSpinner(modelCode);
        add(spnNumDays, "4, 12, 1, 1"); //$NON-NLS-1$
        spnNumDays.addChangeListener(changeListener);

        lblQuestion2 = buildTextAreaLabel(getString("Expiry_Action")); //$NON-NLS-1$
        add(lblQuestion2, "2, 14, 4, 1"); //$NON-NLS-1$

        ButtonGroup buttonGroup2 = new ButtonGroup();

        radStop = new JRadioButton(getString("Expiry_Show_Message_And_Exit"), true); //$NON-NLS-1$
        radStop.addActionListener(radListener);
        buttonGroup2.add(radStop);
        add(radStop, "3, 16, 4, 1"); //$NON-NLS-1$

        radWarn = new JRadioButton(getString("Expiry_Show_Message_But_Allow_App_Use"), false); //$NON-NLS-1$
        radWarn.addActionListener(radListener);
        buttonGroup2.add(radWarn);
        add(radWarn, "3, 18, 4, 1"); //$NON-NLS-1$

        lblQuestion3 = buildTextAreaLabel(getString("Expiry_Message")); //$NON-NLS-1$
        add(lblQuestion3, "2, 20, 4, 1"); //$NON-NLS-1$

        txtMessage = buildTextArea(listener);
        JScrollPane scrollPane = new JScrollPane(txtMessage);
        add(scrollPane, "3, 22, 4, 2"); //$NON-NLS-1$
    }

    // ===================================================================
    // Public Methods
    // =============================================================

    //-------------------------------------------------------------------
    //	saveChanges
    //-------------------------------------------------------------------

    /** Saves the user interface information back into the app definition object. */
    public void saveChanges() {
        AppDefinition app = getAppDefinition();

        // Skipped while update() is filling the controls, since the Expiry object already holds
        // those values.
        if (app != null && !mPauseListeners) {
            Expiry exp = app.getAppConfig()
                    .getExpiry();

            // Update the model from the user interface.
            if (radDate.isSelected()) {
                exp.setExpiryType(ExpiryType.EXPIRY_DATE);
                // Only the value for the selected type is written; the stored date or day count of
                // the other type is left as it was.
                Calendar date = (Calendar) datePicker.getModel().getValue();
                exp.setDate(date);
            } else if (radDays.isSelected()) {
                exp.setExpiryType(ExpiryType.TIME_LIMIT_DAYS);
                // The cast unboxes the Integer that the SpinnerNumberModel built from int
                // arguments holds.
                int days = (int) spnNumDays.getValue();
                exp.setNumDays(days);
            } else {
                exp.setExpiryType(ExpiryType.NONE);
            }

            // Written for every type, including none; the warn radio is implied by this flag being
            // false.
            exp.setStopOnExpiry(radStop.isSelected());
            exp.setMessage(SwingUtils.getTextFromTextArea(txtMessage));
        }
    }

    //-------------------------------------------------------------------
    //	update
    //-------------------------------------------------------------------

    /** Updates the user interface with the data from the app definition. */
    @Override
    public void update() {
        if (getAppDefinition() != null) {
            // Set only inside the null check, and cleared once every control has been filled.
            mPauseListeners = true;
            updateTextFont(txtMessage);
            Expiry exp = getAppDefinition().getAppConfig()
                    .getExpiry();

            // Update the UI from the initialized model.
            switch (exp.getExpiryType()) {
                case EXPIRY_DATE:
                    radDate.setSelected(true);
                    ((UtilCalendarModel) datePicker.getModel()).setValue(exp.getDate());
                    break;
                case TIME_LIMIT_DAYS:
                    radDays.setSelected(true);
                    spnNumDays.setValue(exp.getNumDays());
                    break;
                // Any other type value falls through without changing the radios.
                case NONE:
                    radNone.setSelected(true);
                    break;
            }

            radStop.setSelected(exp.isStopOnExpiry());
            // Both radios are set explicitly from the single stored flag.
            radWarn.setSelected(!(exp.isStopOnExpiry()));
            setTextInTextArea(txtMessage, exp.getMessage());

            // Setting radios in code does not run their action listeners, so the enable rules are
            // applied directly.
            enableOrDisableControls();
            mPauseListeners = false;
        }
    }

    //-------------------------------------------------------------------
    //	enableOrDisableControls
    //-------------------------------------------------------------------

    private void enableOrDisableControls() {
        // The date picker and spinner follow their own radio; the action prompt, both action
        // radios and the message are enabled for any choice except none.
        datePicker.setEnabled(radDate.isSelected());
        spnNumDays.setEnabled(radDays.isSelected());
        boolean enabled = !radNone.isSelected();
        lblQuestion2.setEnabled(enabled);
        radStop.setEnabled(enabled);
        radWarn.setEnabled(enabled);
        lblQuestion3.setEnabled(enabled);
        txtMessage.setEnabled(enabled);
    }

    /**
     * Formats the picker's text field as yyyy-MM-dd, zero-padded, so the 5th of March shows its
     * month and day as 03 and 05.
     */
    public static class DateLabelFormatter extends JFormattedTextField.AbstractFormatter {
        private final String       datePattern = "yyyy-MM-dd"; //$NON-NLS-1$
        private final SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern);

        @Override
        public Object stringToValue(String text) throws ParseException {
            // Text that does not match the pattern raises ParseException.
            return dateFormatter.parseObject(text);
        }

        @Override
        public String valueToString(Object value) {
            // A null value, as when no date is chosen, shows as an empty field; any other value is
            // expected to be a Calendar.
            if (value != null) {
                Calendar cal = (Calendar) value;
                return dateFormatter.format(cal.getTime());
            }

            return ""; //$NON-NLS-1$
        }
    }
}

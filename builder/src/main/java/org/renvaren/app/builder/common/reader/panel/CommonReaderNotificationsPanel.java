/*
 * Builds the daily reminder tab and keeps its controls in two-way sync with the library
 * configuration. update() copies the reminder feature flags, the time, and the translated title
 * and message into the controls. save() writes every control back whenever a checkbox, the time
 * combo or a text field changes. Both directions share the inherited mPauseListeners flag, which
 * update() raises while it fills the controls so that listener-driven saves do not write
 * half-loaded values. The translation buttons open a dialog that edits stored translations in
 * place, then either refreshes the tab or restores a snapshot.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.panel.BaseNotificationsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class CommonReaderNotificationsPanel extends BaseNotificationsPanel {

	private JCheckBox chkReminderInclude;
	private JCheckBox chkReminderDefault;
	private JComboBox<String> cbxReminderTime;
	private JTextField txtReminderTitle;
	private JTextField txtReminderMessage;

	public CommonReaderNotificationsPanel(Settings settings) {
		super(settings);
	}

	/**
	 * Constraints use the JGoodies form "column, row, column span, row span". Info text spans
	 * columns 2 to 8, labels sit in column 3, inputs start in column 4, and the text fields span
	 * columns 4 to 6. The translation buttons use column 8. The 0dlu row 5 places the checkboxes
	 * in rows 4 and 6 with no gap between them.
	 */
	protected JPanel buildDailyReminderTab() {
		JPanel tab = new JPanel();
		tab.setLayout(new BorderLayout());
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 60dlu, 50dlu, 10dlu, 10dlu:grow, 6dlu, 80dlu, 12dlu", //$NON-NLS-1$
				"12dlu, pref, 4dlu, 15dlu, 0dlu, 15dlu, 12dlu, pref, 6dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu"); //$NON-NLS-1$
		formPanel.setLayout(layout);
		
		// Checkboxes and the combo share one action listener, and both text fields share one
		// document listener. Any click, selection or keystroke therefore saves every value on the
		// tab, not only the one that changed.
		final ActionListener actionListener = e -> save();
		final SimpleDocumentListener listener = (e) -> save();

		JTextComponent lblArea = buildTextAreaLabel(getString("Notifications_Daily_Reminder_Info")); //$NON-NLS-1$
		formPanel.add(lblArea, "2, 2, 7, 1"); //$NON-NLS-1$

		chkReminderInclude = new JCheckBox(getString("Notifications_Daily_Reminder_Include"), true); //$NON-NLS-1$
		chkReminderInclude.addActionListener(actionListener);
		formPanel.add(chkReminderInclude, "3, 4, 6, 1"); //$NON-NLS-1$
		
		chkReminderDefault = new JCheckBox(getString("Notifications_Daily_Reminder_Default"), false); //$NON-NLS-1$
		chkReminderDefault.addActionListener(actionListener);
		formPanel.add(chkReminderDefault, "3, 6, 6, 1"); //$NON-NLS-1$
		
		lblArea = buildTextAreaLabel(getString("Notifications_Time_Info")); //$NON-NLS-1$
		formPanel.add(lblArea, "2, 8, 7, 1"); //$NON-NLS-1$
		
		JLabel lbl = buildLabel(getString("Notifications_Time"));  //$NON-NLS-1$
		formPanel.add(lbl, "3, 10, 1, 1"); //$NON-NLS-1$

		cbxReminderTime = new JComboBox<String>();
		// The combo is filled before its listener is attached, so adding the items does not call
		// save().
		fillTimeCombo(cbxReminderTime);
		formPanel.add(cbxReminderTime, "4, 10, 1, 1"); //$NON-NLS-1$
		cbxReminderTime.addActionListener(actionListener);
		
		lblArea = buildTextAreaLabel(getString("Notifications_Daily_Reminder_Message_Info")); //$NON-NLS-1$
		formPanel.add(lblArea, "2, 12, 7, 1"); //$NON-NLS-1$

		lbl = buildLabel(getString("Notifications_Daily_Reminder_Title_Field"));  //$NON-NLS-1$
		formPanel.add(lbl, "3, 14, 1, 1"); //$NON-NLS-1$
		
		txtReminderTitle = new JTextField();
		formPanel.add(txtReminderTitle, "4, 14, 3, 1"); //$NON-NLS-1$
		txtReminderTitle.getDocument().addDocumentListener(listener);
		JButton btnReminderTitleTranslations = new JButton(getString("Button_Translations")); //$NON-NLS-1$
		formPanel.add(btnReminderTitleTranslations, "8, 14, 1, 1"); //$NON-NLS-1$
		btnReminderTitleTranslations.addActionListener(e -> showReminderTitleTranslations());
		
		lbl = buildLabel(getString("Notifications_Daily_Reminder_Message_Field"));  //$NON-NLS-1$
		formPanel.add(lbl, "3, 16, 1, 1"); //$NON-NLS-1$
		
		txtReminderMessage = new JTextField();
		formPanel.add(txtReminderMessage, "4, 16, 3, 1"); //$NON-NLS-1$
		txtReminderMessage.getDocument().addDocumentListener(listener);
		JButton btnReminderTextTranslations = new JButton(getString("Button_Translations")); //$NON-NLS-1$
		formPanel.add(btnReminderTextTranslations, "8, 16, 1, 1"); //$NON-NLS-1$
		btnReminderTextTranslations.addActionListener(e -> showReminderTextTranslations());
		
		tab.add(formPanel, BorderLayout.NORTH);
		return tab;
	}

	private void showReminderTitleTranslations() {
		Translations translations = getMappings().getTranslations("Notification_Daily_Reminder_Title");  //$NON-NLS-1$
		showTranslations(translations, "Notifications_Daily_Reminder_Title");  //$NON-NLS-1$
	}

	private void showReminderTextTranslations() {
		Translations translations = getMappings().getTranslations("Notification_Daily_Reminder_Message");  //$NON-NLS-1$
		showTranslations(translations, "Notifications_Daily_Reminder_Message");  //$NON-NLS-1$
	}

	/**
	 * The check right after setVisible assumes the dialog blocks until it is closed. The dialog
	 * edits the live Translations object, so a copy is taken first. On success, update() reloads
	 * the fields from the mappings. Otherwise the live object is cleared and refilled from the
	 * copy, discarding the edits.
	 */
	private void showTranslations(Translations translations, String stringId) {
		Translations saved = new Translations(translations);
		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), translations, stringId, getSettings());
		dlg.setVisible(true);
		
		if (dlg.isSuccessful()) {
			update();
		} else {
			// undo any work they did
			translations.clear();
			translations.copyFrom(saved);
		}
	}

	/**
	 * Writes the checkboxes and time into the library features, and the two texts into the
	 * mappings under the current interface language. The fields may show a fallback from another
	 * language (see update()). Any save, even one from a checkbox click, stores that shown text as
	 * the interface language's translation.
	 */
	protected void save() {
		if (!mPauseListeners) {
			Features features = getLibrary().getConfig().getFeatures();
			features.setBooleanValue("daily-reminder", chkReminderInclude.isSelected());  //$NON-NLS-1$
			features.setBooleanValue("daily-reminder-default", chkReminderDefault.isSelected());  //$NON-NLS-1$
			features.setValue("daily-reminder-time", (String)cbxReminderTime.getSelectedItem());  //$NON-NLS-1$
			String lang = getSettings().getInterfaceLanguage();
			String title = txtReminderTitle.getText();
			String message = txtReminderMessage.getText();
			getMappings().addOrModifyTranslation(lang, "Notification_Daily_Reminder_Title", title);  //$NON-NLS-1$
			getMappings().addOrModifyTranslation(lang, "Notification_Daily_Reminder_Message", message);  //$NON-NLS-1$
			features.setBooleanValue("settings-daily-reminder", chkReminderInclude.isSelected());  //$NON-NLS-1$
			features.setBooleanValue("settings-daily-reminder-time", chkReminderInclude.isSelected());  //$NON-NLS-1$
		}
	}

	@Override
	public void update() {
		super.update();
		
		// setText and combo selection fire the listeners. Without this flag each intermediate
		// change would call save() with other fields still holding old values, for example saving
		// the old message after the title has already been replaced.
		mPauseListeners = true;
		
		Features features = getLibrary().getConfig().getFeatures();
		chkReminderInclude.setSelected(features.hasFeature("daily-reminder"));  //$NON-NLS-1$
		chkReminderDefault.setSelected(features.hasFeature("daily-reminder-default"));  //$NON-NLS-1$
		setTimeinCombo(cbxReminderTime, features.getValue("daily-reminder-time"));  //$NON-NLS-1$
		String lang = getSettings().getInterfaceLanguage();
		String title = getMappings().getTranslatedString("Notification_Daily_Reminder_Title", lang);  //$NON-NLS-1$
		// A blank translation in the interface language falls back to the key's first available
		// translation, so the field is not shown empty when only another language has text.
		if (StringUtils.isBlank(title)) {
			title = getMappings().getFirstTranslatedString("Notification_Daily_Reminder_Title");  //$NON-NLS-1$
		}
		String message = getMappings().getTranslatedString("Notification_Daily_Reminder_Message", lang);  //$NON-NLS-1$
		if (StringUtils.isBlank(message)) {
			message = getMappings().getFirstTranslatedString("Notification_Daily_Reminder_Message");  //$NON-NLS-1$
		}
		txtReminderTitle.setText(title);
		txtReminderMessage.setText(message);
		
		mPauseListeners = false;
	}
	
	/**
	 * Assumes the app definition is an AppLibrary; any other type makes this cast throw
	 * ClassCastException.
	 */
	protected AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}
	
	protected TranslationMappings getMappings() {
		return getAppDefinition().getAppConfig().getTranslationMappings();
	}
	
	/**
	 * Adds two entries per hour, on the hour and at half past, for hours 4 through 22. That gives
	 * 19 × 2 = 38 entries in ascending order, the first built from hour 4 and the last, the ":30"
	 * entry, from hour 22.
	 */
	protected void fillTimeCombo(JComboBox<String> combo) {
		for (int i = 4; i <= 22; i++) {
			String hour = StringUtils.padWithInitialZeros(i, 2);
			combo.addItem(hour + ":00"); //$NON-NLS-1$
			combo.addItem(hour + ":30"); //$NON-NLS-1$
		}
	}
	
	/**
	 * A blank stored time selects index 0, the earliest entry. A non-blank time that is not one of
	 * the entries leaves the selection unchanged, because a non-editable JComboBox only selects
	 * items present in its list.
	 */
	protected void setTimeinCombo(JComboBox<String> comboBox, String time) {
		if (StringUtils.isNotBlank(time)) {
			comboBox.setSelectedItem(time);
		} else {
			comboBox.setSelectedIndex(0);
		}

	}
}

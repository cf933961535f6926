/*
 * Extends the shared settings dialog with one extra lexicon tab holding two editing checkboxes,
 * shown only when the DabSettings object reports having a particular key. buildTabs creates the
 * checkboxes and saveSettings reads them back, both guarded by the same key test, so the controls
 * exist exactly when they are read. Ticking either checkbox opens a confirmation whose text is
 * built as escaped HTML. Declining or closing that confirmation unticks the box, so only a
 * confirmed tick reaches saveSettings.
 */
package org.renvaren.app.builder.dictionary.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.dialog.SettingsDialog;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.utils.HtmlUtils;

/**
 * Derived settings dialog to handle one more tab.
 */
public class DabSettingsDialog extends SettingsDialog
{
	/**
	 * Both checkboxes are created only in buildLexiconPanel, so they stay null unless the key test
	 * passed when the tabs were built.
	 */
	private JCheckBox chkFieldWorksEditing;
	private JCheckBox chkLiftEditing;

	public DabSettingsDialog(Window parent, DabSettings settings)
	{
		super(parent, settings);
	}

	/**
	 * The base class tabs are added first, so the lexicon tab, when present, is always the last
	 * tab.
	 */
	@Override
	protected void buildTabs(JTabbedPane tabbedPane)
	{
		super.buildTabs(tabbedPane);
		if (getDabSettings().hasKey("088E-1DDF-46A3-8D49"))
		{
			JPanel pnlLexicon = buildLexiconPanel();
			tabbedPane.addTab(getString("Settings_Tab_Edit_Lexicon"), pnlLexicon);
		}
	}

	@Override
	protected void saveSettings()
	{
		super.saveSettings();
		// Repeats the key test from buildTabs; without it the checkboxes would still be null here
		// when the tab was never built.
		if (getDabSettings().hasKey("088E-1DDF-46A3-8D49"))
		{
			getDabSettings().setFieldWorksEditingEnabled(chkFieldWorksEditing.isSelected());
			getDabSettings().setLiftEditingEnabled(chkLiftEditing.isSelected());
		}
	}

	private DabSettings getDabSettings()
	{
		// Assumes getSettings returns the DabSettings given to the constructor; any other type
		// would throw ClassCastException.
		return (DabSettings)getSettings();
	}

	private JPanel buildLexiconPanel()
	{
		JPanel panel = new JPanel();
		// Columns are a 12dlu indent, a 6dlu gap, a growing content column and a 6dlu margin. Rows
		// give each group a heading, wrapped info text and a checkbox, with a 20dlu spacer between
		// the two groups. Constraints read "column, row, width, height", so the labels span
		// columns 2 to 3 while the checkboxes sit indented in column 3.
		FormLayout layout = new FormLayout("12dlu, 6dlu, 100dlu:grow, 6dlu",
			"10dlu, 12dlu, pref, 8dlu, pref, 20dlu, 12dlu, pref, 8dlu, pref");
		panel.setLayout(layout);
		JLabel lbl = buildBoldLabel(getString("Settings_Lexicon_Lift"));
		panel.add(lbl, "2, 2, 2, 1");
		// The program name is supplied as both format arguments.
		lbl = buildMultiLineLabel(getStringFormat("Settings_Lexicon_Lift_Info", getSettings().getProgramName(), getSettings().getProgramName()));
		panel.add(lbl, "2, 3, 2, 1");
		this.chkLiftEditing = new JCheckBox(getString("Settings_Lexicon_Lift_Editing"));
		this.chkLiftEditing.setSelected(getDabSettings().isLiftEditingEnabled());
		// The action fires after the selection has already changed, so confirmEditingTurnedOn sees
		// the new state; the message is rebuilt on every click.
		this.chkLiftEditing.addActionListener(e -> confirmEditingTurnedOn(this.chkLiftEditing, buildLiftConfirmMessage()));
		panel.add(this.chkLiftEditing, "3, 5, 1, 1");

		lbl = buildBoldLabel(getString("Settings_Lexicon_FieldWorks"));
		panel.add(lbl, "2, 7, 2, 1");
		lbl = buildMultiLineLabel(getStringFormat("Settings_Lexicon_FieldWorks_Info", getSettings().getProgramName()));
		panel.add(lbl, "2, 8, 2, 1");
		this.chkFieldWorksEditing = new JCheckBox(getString("Settings_Lexicon_FieldWorks_Editing"));
		this.chkFieldWorksEditing.setSelected(getDabSettings().isFieldWorksEditingEnabled());
		this.chkFieldWorksEditing.addActionListener(e -> confirmEditingTurnedOn(this.chkFieldWorksEditing, buildFieldWorksConfirmMessage()));
		panel.add(this.chkFieldWorksEditing, "3, 10, 1, 1");

		return panel;
	}

	private void confirmEditingTurnedOn(JCheckBox checkBox, String message)
	{
		// Only a change to ticked needs confirming; unticking is accepted without a prompt.
		if (!checkBox.isSelected())
			return;

		Object[] options = {
			getString("Settings_Lexicon_Turn_On_Editing"),
			getString("Button_Cancel"),
		};
		int answer = JOptionPane.showOptionDialog(this,
			message,
			getSettings().getProgramName(),
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.INFORMATION_MESSAGE,
			null,
			options,
			options[0]);
		// With a custom options array showOptionDialog returns the index of the chosen button, or
		// CLOSED_OPTION (-1) if the window is closed. OK_OPTION is 0, so only the first button
		// keeps the tick; Cancel (index 1) or closing clears it.
		if (answer != JOptionPane.OK_OPTION)
			checkBox.setSelected(false);
	}

	private String buildLiftConfirmMessage()
	{
		String programName = getSettings().getProgramName();
		return buildConfirmHtml(
			getStringFormat("Settings_Lexicon_Lift_Confirm_Title", programName),
			getString("Settings_Lexicon_Lift_Confirm"),
			null,
			getString("Settings_Lexicon_Lift_Confirm_Export"),
			getString("Settings_Lexicon_Lift_Confirm_Update"));
	}

	private String buildFieldWorksConfirmMessage()
	{
		String programName = getSettings().getProgramName();
		return buildConfirmHtml(
			getStringFormat("Settings_Lexicon_FieldWorks_Confirm_Title", programName),
			getString("Settings_Lexicon_FieldWorks_Confirm"),
			getString("Settings_Lexicon_FieldWorks_Confirm_Avoid"),
			getString("Settings_Lexicon_FieldWorks_Confirm_Close"),
			getString("Settings_Lexicon_FieldWorks_Confirm_Send"));
	}

	/**
	 * Produces a 320px-wide HTML body: a bold title, the text paragraph, an intro paragraph only
	 * when listIntro is non-null, then one list item per point. Each piece passes through
	 * HtmlUtils.escapeHtml before being placed between tags. With no points an empty list is still
	 * emitted.
	 */
	private static String buildConfirmHtml(String title, String text, String listIntro, String... points)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body style='width: 320px'>");
		sb.append("<p><b>").append(HtmlUtils.escapeHtml(title)).append("</b></p>");
		sb.append("<p style='margin-top: 8px'>").append(HtmlUtils.escapeHtml(text)).append("</p>");
		if (listIntro != null)
			sb.append("<p style='margin-top: 8px'>").append(HtmlUtils.escapeHtml(listIntro)).append("</p>");
		sb.append("<ul style='margin-top: 4px; margin-left: 16px'>");
		for (String point : points)
			sb.append("<li>").append(HtmlUtils.escapeHtml(point)).append("</li>");
		sb.append("</ul></body></html>");
		return sb.toString();
	}
}

/*
 * Edits an app's HTML export settings: where exported audio is found, and whether a PWA is
 * included along with its full and short names. Controls on two tabs take their starting values
 * from the app's Features in initialiseDialogContents; after that every keystroke and click calls
 * saveDialogContents, which writes straight back into the same Features. mPauseListeners stops
 * those writes while the controls are being filled, and enableOrDisableControls keeps each text
 * field enabled only when its radio button or check box applies.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringManager;

/** This class displays a dialog for editing the HTML export settings
 *
 */
public class ExportSettingsDialog extends BaseDialog {

	/**
	 * Its Features object is both the source of the starting values and the target of every save.
	 */
	private final AppDefinition mApp;

	// Initialized when dialog is constructed:
	private JTextField txtPath;
	private JRadioButton radLocalPath;
	private JRadioButton radSpecifyPath;
	private JCheckBox chkIncludePWA;
	private JTextField txtPwaName;
	private JTextField txtPwaShortName;

	/**
	 * True only during initialiseDialogContents, so the setText and setSelected calls made there
	 * do not write partly loaded values back to Features.
	 */
	private boolean	mPauseListeners;

	public ExportSettingsDialog(Window window, AppDefinition app, Settings settings) {
		super(window, getDialogTitle());
		mApp = app;
		setSettings(settings);

		// Setup the dialog size using DLUs (logical dialog pixels) since that is what
		// the layout depends on.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// 370 by 270 DLUs, converted with this dialog's font metrics, so the pixel size follows
		// the font.
		int usedHeight = unitConverter.dialogUnitYAsPixel(270, this);
		int usedWidth = unitConverter.dialogUnitXAsPixel(370, this);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Create a tabbed pane to display the export settings
		final JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		final JPanel audioTab = buildAudioTab();
		tabs.addTab(getString("Export_Html_Settings_Audio_Tab"), audioTab);
		final JPanel pwaTab = buildPWATab();
		tabs.addTab(getString("Export_Html_Settings_Pwa_Tab"), pwaTab);
		add(tabs);
		mainPanel.add(tabs, BorderLayout.CENTER);

		// Build the OK/Cancel buttons.
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);

		// Populate the controls with the current export settings
		initialiseDialogContents();
	}

	private JPanel buildAudioTab() {
		final var panel = new JPanel();
		// Constraints below are column, row, column span, row span: txtPath at "4, 8, 2, 1" starts
		// one column right of the radio buttons in column 3, indenting it by 20dlu under the
		// Specify option.
		final var layout = new FormLayout("12dlu, 12dlu, 20dlu, 100dlu, 20dlu:grow, 12dlu",
			"16dlu, pref, 8dlu, 15dlu, 8dlu, 15dlu, 1dlu, 15dlu, 4dlu, pref");
		panel.setLayout(layout);

		// Text edits only save; radio and check box clicks also update which fields are enabled.
		final var docListener = (SimpleDocumentListener) e -> saveDialogContents();

		final var actionListener = (ActionListener) e -> {
			saveDialogContents();
			enableOrDisableControls();
		};

		var lbl = buildMultiLineLabel(this.getString("Export_Html_Settings_Audio_Path_Info"));
		panel.add(lbl, "2, 2, 4, 1");

		final var btnGroup = new ButtonGroup();
		// Local starts selected, and both radios share btnGroup, so selecting one deselects the
		// other.
		radLocalPath = new JRadioButton(getString("Export_Html_Settings_Audio_Path_Local"), true);
		radLocalPath.addActionListener(actionListener);
		btnGroup.add(radLocalPath);
		panel.add(radLocalPath, "3, 4, 3, 1");

		radSpecifyPath = new JRadioButton(getString("Export_Html_Settings_Audio_Path_Specify"));
		radSpecifyPath.addActionListener(actionListener);
		btnGroup.add(radSpecifyPath);
		panel.add(radSpecifyPath, "3, 6, 3, 1");

		txtPath = new JTextField();
		txtPath.getDocument().addDocumentListener(docListener);
		panel.add(txtPath, "4, 8, 2, 1");

		lbl = buildLabel("  " + getString("Export_Html_Settings_Audio_Path_Specify_Example"));
		panel.add(lbl, "4, 10, 2, 1");
		return panel;
	}

	private JPanel buildPWATab() {
		final var panel = new JPanel();
		final var layout = new FormLayout("12dlu, 12dlu, 32dlu, 80dlu, 80dlu, 20dlu:grow, 12dlu",
			"16dlu, pref, 8dlu, 12dlu, pref, 4dlu, 15dlu, 8dlu, 12dlu, pref, 4dlu, 15dlu, 16dlu"
		);
		panel.setLayout(layout);

		final var docListener = (SimpleDocumentListener) e -> saveDialogContents();

		final var actionListener = (ActionListener) e -> {
			saveDialogContents();
			enableOrDisableControls();
		};

		chkIncludePWA = new JCheckBox(getString("Export_Html_Settings_Pwa"));
		chkIncludePWA.addActionListener(actionListener);
		// Toggling this saves at once and enables or disables both name fields.
		panel.add(chkIncludePWA, "2, 2, 5, 1");

		JLabel lbl = buildBoldLabel(getString("Export_Html_Settings_Pwa_Name"));
		panel.add(lbl, "2, 4, 5, 1");
		lbl = buildMultiLineLabel(getString("Export_Html_Settings_Pwa_Name_Info"));
		panel.add(lbl, "2, 5, 5, 1");
		lbl = buildLabel(getString("Export_Html_Settings_Pwa_Name"));
		panel.add(lbl, "2, 7, 2, 1");
		txtPwaName = new JTextField();
		txtPwaName.getDocument().addDocumentListener(docListener);
		panel.add(txtPwaName, "4, 7, 2, 1");

		lbl = buildBoldLabel(getString("Export_Html_Settings_Pwa_Short_Name"));
		panel.add(lbl, "2, 9, 5, 1");
		lbl = buildMultiLineLabel(getString("Export_Html_Settings_Pwa_Short_Name_Info"));
		panel.add(lbl, "2, 10, 5, 1");
		lbl = buildLabel(getString("Export_Html_Settings_Pwa_Short_Name"));
		panel.add(lbl, "2, 12, 2, 1");
		txtPwaShortName = new JTextField();
		txtPwaShortName.getDocument().addDocumentListener(docListener);
		panel.add(txtPwaShortName, "4, 12, 1, 1");
		return panel;
	}

	private void enableOrDisableControls() {
		txtPath.setEnabled(radSpecifyPath.isSelected());
		txtPwaName.setEnabled(chkIncludePWA.isSelected());
		txtPwaShortName.setEnabled(chkIncludePWA.isSelected());
	}

	/** This method extracts data from the app's features */
	private void initialiseDialogContents() {
		mPauseListeners = true;
		final Features features = mApp.getAppConfig().getFeatures();
		final var audioPathType = features.getValue("export-html-audio-path-type");
		// Any stored type other than "path" selects the local option, and the stored path is
		// loaded into txtPath only in the "path" case.
		if (audioPathType.equals("path")) {
			radSpecifyPath.setSelected(true);
			final var audioPath = features.getValue("export-html-audio-path");
			txtPath.setText(audioPath);
		} else {
			radLocalPath.setSelected(true);
		}
		chkIncludePWA.setSelected(features.getBooleanValue("export-html-pwa"));
		// Names are loaded even when PWA is off, so they are already in the fields, though
		// disabled, if the user turns it on.
		final var pwaName = features.getValue("export-html-pwa-name");
		txtPwaName.setText(pwaName);
		final var pwaShortName = features.getValue("export-html-pwa-short-name");
		txtPwaShortName.setText(pwaShortName);

		// Make sure we enable or disable the appropriate controls
		enableOrDisableControls();
		mPauseListeners = false;
	}

	private void saveDialogContents() {
		if (!mPauseListeners) {
			final Features features = mApp.getAppConfig().getFeatures();
			// Choosing local rewrites only the type, so a path saved earlier stays in Features.
			if (radLocalPath.isSelected()) {
				features.setValue("export-html-audio-path-type", "local");
			} else if (radSpecifyPath.isSelected()) {
				features.setValue("export-html-audio-path-type", "path");
				features.setValue("export-html-audio-path", txtPath.getText());
			}
			features.setBooleanValue("export-html-pwa", chkIncludePWA.isSelected());
			// Names are written only while PWA is checked; unchecking leaves the stored names as
			// they were.
			if (chkIncludePWA.isSelected()) {
				features.setValue("export-html-pwa-name", txtPwaName.getText());
				features.setValue("export-html-pwa-short-name", txtPwaShortName.getText());
			}
		}
	}

	/** Get the title for the dialog.
	 *
	 */
	private static String getDialogTitle() {
		// Static because it is evaluated as an argument to super, before the instance exists.
		return StringManager.INSTANCE.getString("Export_Html_Settings_Dialog_Title");
	}

	/** Save the entries and close the dialog.
	 *
	 */
	@Override
	protected void confirm() {
		mSuccess = true;
		// Saves once more even though the listeners already wrote each change, so the final state
		// of every control is stored.
		saveDialogContents();
		setVisible(false);
	}
}

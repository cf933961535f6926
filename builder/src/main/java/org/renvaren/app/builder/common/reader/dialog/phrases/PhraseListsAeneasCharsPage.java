/*
 * Wizard page, shown only for the Aeneas sync tool, for editing the list of sync changes kept in
 * the library's config. initialise points the ChangesTablePane at that list and fills the table.
 * The Add, Edit and Remove buttons hand straight to the pane. Reset asks for confirmation, then
 * clears the list and rebuilds it through SyncAudioWizard.prepareSyncChanges, and Test Voice opens
 * a TestEspeakVoiceDialog on the same PhrasesInfo. The layout puts an info label across the top,
 * the table in the centre and a column of buttons on the east side.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ChangesTablePane;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class PhraseListsAeneasCharsPage extends BaseWizardPage
{
	private final PhrasesInfo mInfo;
	private final ChangesTablePane mChangesPane;

	public PhraseListsAeneasCharsPage(Settings settings, PhrasesInfo info)
	{
		super(settings);
		mInfo=info;

		setLayout(new BorderLayout());

		// Top panel for info
		JPanel topPanel = new JPanel();
		// Create the panel.
		FormLayout layout = new FormLayout(
				"12dlu, " +		// left margin
				"12dlu, " +		// indent controls
				"80dlu, " +
				"40dlu,"+		// gap between list and buttons
				"80dlu, " +
				"6dlu, " +
				"50dlu, " +
				"10dlu:grow, " +
				"12dlu", // right margin
				// rows
				"18dlu, pref, ");
		topPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Voice_Characters_Info"));
		topPanel.add(lbl, "2, 2, 7, 1");

		add(topPanel, BorderLayout.PAGE_START);

		// Middle panel for list/buttons
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BorderLayout());

		// Left side of middle panel
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		// Indents the table 24 pixels from the left edge only, leaving the other sides flush.
		tablePanel.setBorder(new EmptyBorder(0, 24, 0, 0));
		mChangesPane = new ChangesTablePane(getSettings(), 2);
		tablePanel.add(mChangesPane, BorderLayout.CENTER);
		middlePanel.add(tablePanel, BorderLayout.CENTER);

		// Right side of middle panel (for buttons)
		JPanel rightPanel = new JPanel();
		middlePanel.add(rightPanel, BorderLayout.EAST);

		// Buttons sit in rows 2, 4, 6, 8 and 10. The 16dlu rows after Edit and after Reset set
		// Add/Edit, Remove/Reset and Test Voice apart as three groups.
		FormLayout rightLayout = new FormLayout(
				"12dlu, " +
				"70dlu, " +
				"12dlu", 
				// rows
				"12dlu, 15dlu, 4dlu, 15dlu, 16dlu, 15dlu, 6dlu, 15dlu, 16dlu, 15dlu");
		rightPanel.setLayout(rightLayout);

		JButton btnAdd= new JButton(getString("Button_Add"));
		rightPanel.add(btnAdd, "2, 2, 1, 1");
		btnAdd.addActionListener((ActionEvent e) ->
		{
			// Show dialog, update/save, and refresh list
			mChangesPane.addChange();
		});

		JButton btnEdit = new JButton(getString("Button_Edit"));
		rightPanel.add(btnEdit, "2, 4, 1, 1");
		btnEdit.addActionListener((ActionEvent e) ->
		{
			// Show dialog, update/save, and refresh list
			mChangesPane.editSelectedChange();
		});

		JButton btnRemove = new JButton(getString("Button_Remove"));
		rightPanel.add(btnRemove,"2, 6, 1, 1");
		btnRemove.addActionListener((ActionEvent e) ->
		{
			mChangesPane.deleteSelectedChange();
		});

		JButton btnReset = new JButton();
		btnReset.setText(getString("Audio_Phrase_Lists_Wizard_Aeneas_Chars_Button_Reset"));
		btnReset.addActionListener(e -> resetSyncChanges());
		rightPanel.add(btnReset, "2, 8, 1, 1");

		JButton btnTestVoice = new JButton();
		btnTestVoice.setText(getString("Audio_Phrase_Lists_Wizard_Aeneas_Voice_Test"));
		btnTestVoice.addActionListener(e -> testEspeakVoice());
		rightPanel.add(btnTestVoice, "2, 10, 1, 1");

		add(middlePanel, BorderLayout.CENTER);
	}

	private void resetSyncChanges()
	{
		String message = getString("Audio_Phrase_Lists_Wizard_Aeneas_Chars_Confirm_Reset");
		int result = showYesNoDialog(getSettings().getProgramName(), message);
		// Only YES changes anything; NO, CANCEL and any other returned value fall through to do
		// nothing.
		switch (result)
		{
			case JOptionPane.YES_OPTION:
				// Delete all existing sync changes, and rebuild the default list
				getLibrary().getConfig().getSyncChanges().clear();
				SyncAudioWizard.prepareSyncChanges(mInfo, getSabSettings());
				mChangesPane.updateTable();
				break;
			case JOptionPane.NO_OPTION:
			case JOptionPane.CANCEL_OPTION:
			default:
				// Do nothing
				break;
		}
	}

	private void testEspeakVoice()
	{
		// Show the voice test dialog
		TestEspeakVoiceDialog dlg = new TestEspeakVoiceDialog(getRootWindow(), mInfo);
		dlg.setVisible(true);
	}

	protected void updateControls()
	{
	}

	@Override
	public void initialise()
	{
		// The pane is given the library before it receives the changes list and redraws its rows.
		mChangesPane.setAppDefinition(getLibrary());
		mChangesPane.setChanges(getLibrary().getConfig().getSyncChanges());
		mChangesPane.updateTable();
		updateControls();
	}

	private AppLibrary getLibrary()
	{
		return mInfo.getLibrary();
	}

	private CommonReaderSettings getSabSettings()
	{
		// The cast assumes the wizard was built with CommonReaderSettings; any other Settings type
		// makes this throw ClassCastException.
		return (CommonReaderSettings)getSettings();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Chars_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Chars_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// save is the inherited version, as this page defines none; returning true lets the wizard
		// advance.
		save();
		return true;
	}

	@Override
	public boolean isPageShown()
	{
		return mInfo.getSyncTool().isAeneas();
	}
}

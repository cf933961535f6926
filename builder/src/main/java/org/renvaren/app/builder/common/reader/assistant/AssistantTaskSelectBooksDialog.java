/*
 * Dialog that wraps an AssistantSelectBooksTablePane for choosing book IDs. setSelectedBookIds
 * passes a preset selection into the table. On OK, confirm reads the table's current selection
 * into mSelectedBookIds, which getSelectedBookIds returns. That field is assigned only in confirm,
 * so it stays null unless OK was used.
 */
package org.renvaren.app.builder.common.reader.assistant;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;

public class AssistantTaskSelectBooksDialog extends BaseDialog
{
	private final AssistantSelectBooksTablePane mTable;
	/**
	 * Set only in confirm. Until then it is null.
	 */
	private List<String> mSelectedBookIds;

	public AssistantTaskSelectBooksDialog(Window window, Settings settings)
	{
		super(window, getString("Assistant_Task_Select_Books_Dialog_Title"));
		setSettings(settings);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		mTable = new AssistantSelectBooksTablePane(settings);
		mTable.updateTable();
		Dimension minimumSize = new Dimension(dialogUnitXToPixels(180), dialogUnitYToPixels(200));
		mTable.setMinimumSize(minimumSize);
		mainPanel.add(mTable, BorderLayout.CENTER);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		int usedWidth = dialogUnitXToPixels(250);
		// Height is 200 dialog units for the table plus 50 for the button panel.
		int usedHeight = dialogUnitYToPixels(200) + dialogUnitYToPixels(50); // 50 for buttonPanel
		setSize(usedWidth, usedHeight);

		setLocationRelativeTo(window);
	}

	@Override
	protected void confirm()
	{
		// Captured at confirmation so later table changes do not affect the returned result.
		mSelectedBookIds = mTable.getSelectedBookIds();

		setSuccessful(true);
		setVisible(false);
	}

	public List<String> getSelectedBookIds()
	{
		return mSelectedBookIds;
	}

	/**
	 * Passed straight to the table without being stored. getSelectedBookIds reflects this preset
	 * only after confirm runs.
	 */
	public void setSelectedBookIds(List<String> selectedBookIds)
	{
		mTable.setSelectedBookIds(selectedBookIds);
	}

}

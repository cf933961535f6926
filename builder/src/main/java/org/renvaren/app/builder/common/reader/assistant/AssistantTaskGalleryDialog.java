/*
 * Dialog for choosing tasks from a gallery and copying them into an assistant. The left side is an
 * AssistantTaskGalleryTablePane that lists the gallery tasks with checkboxes. The right side is a
 * read-only form that TaskSelectedListener fills with the name, title and prompt of the last
 * selected row. On OK, confirm copies every checked gallery task into the assistant.
 */
package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.assistant.AssistantTasks;

public class AssistantTaskGalleryDialog extends BaseDialog
{
	private JTextField txtName;
	private JTextField txtTitle;
	private JTextArea txtPrompt;

	private final Assistant mAssistant;
	/**
	 * This is the same list object the table pane edits, so checkbox changes made in the table are
	 * visible here when confirm runs.
	 */
	private final AssistantTasks mGalleryTasks;

	public AssistantTaskGalleryDialog(Window window, Assistant assistant, Settings settings)
	{
		super(window, getString("Assistant_Task_Gallery_Dialog_Title"));
		mAssistant = assistant;
		setSettings(settings);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Reads the text fields only when it is called. Those fields are assigned later, in
		// buildViewerPanel.
		TaskSelectedListener listener = (AssistantTask task) ->
		{
			if (task != null)
			{
				// Name and title are shown in the user's interface language.
				String lang = getSettings().getInterfaceLanguage();
				txtName.setText(task.getName().getStringForLanguageOrDefaultOrFirst(lang));
				txtTitle.setText(task.getTitle().getStringForLanguageOrDefaultOrFirst(lang));
				txtPrompt.setText(task.getPrompt());
			}
		};
		AssistantTaskGalleryTablePane table = new AssistantTaskGalleryTablePane(settings, listener);
		table.updateTable();
		mGalleryTasks = table.getTasks();
		JPanel viewerPanel = buildViewerPanel();

		// Both sides of the split get the same minimum size, so the divider cannot squeeze either
		// side below it.
		Dimension minimumSize = new Dimension(dialogUnitXToPixels(180), dialogUnitYToPixels(200));
		table.setMinimumSize(minimumSize);
		viewerPanel.setMinimumSize(minimumSize);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, table, viewerPanel);
		mainPanel.add(splitPane, BorderLayout.CENTER);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		int usedWidth = dialogUnitXToPixels(450);
		int usedHeight = dialogUnitYToPixels(240) + dialogUnitYToPixels(50); // 50 for buttonPanel
		setSize(usedWidth, usedHeight);

		setLocationRelativeTo(window);
	}

	private JPanel buildViewerPanel()
	{
		JPanel formPanel = new JPanel();
		// Labels span columns 2 to 5, and fields start at column 3 and span columns 3 to 5. The
		// prompt area takes rows 18 to 22, and row 22 is the one that grows with the dialog's
		// height.
		FormLayout layout = new FormLayout(
				"6dlu, 0dlu, 80dlu, 60dlu, 10dlu:grow, 12dlu",
				"6dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 12dlu, 12dlu, 1dlu, pref, 4dlu, 15dlu, 15dlu, 15dlu, 15dlu, 1dlu:grow, 2dlu");
		formPanel.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Assistant_Task_Name"));
		formPanel.add(lbl, "2, 2, 4, 1");

		lbl = buildMultiLineLabel(getString("Assistant_Task_Name_Info"));
		formPanel.add(lbl, "2, 4, 4, 1");

		txtName = new JTextField();
		txtName.setEditable(false);
		formPanel.add(txtName, "3, 6, 3, 1");

		lbl = buildBoldLabel(getString("Assistant_Task_Title"));
		formPanel.add(lbl, "2, 8, 4, 1");

		lbl = buildMultiLineLabel(getString("Assistant_Task_Title_Info"));
		formPanel.add(lbl, "2, 10, 4, 1");

		txtTitle = new JTextField();
		txtTitle.setEditable(false);
		formPanel.add(txtTitle, "3, 12, 3, 1");

		lbl = buildBoldLabel(getString("Assistant_Task_Prompt"));
		formPanel.add(lbl, "2, 14, 4, 1");

		lbl = buildMultiLineLabel(getString("Assistant_Task_Prompt_Info_1"));
		formPanel.add(lbl, "2, 16, 4, 1");

		txtPrompt = buildTextArea(null);
		txtPrompt.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(txtPrompt);
		formPanel.add(scrollPane, "3, 18, 3, 5");

		return formPanel;
	}

	@Override
	protected void confirm()
	{
		for (AssistantTask task : mGalleryTasks)
		{
			if (task.isEnabled())
			{
				// Each checked task is added as a new AssistantTask built from the gallery task,
				// so the assistant never holds the gallery's own objects.
				AssistantTask newTask = new AssistantTask(task);
				mAssistant.addTask(newTask);
			}
		}
		setSuccessful(true);
		setVisible(false);
	}


	/**
	 * Callback through which the gallery table reports the task in its newly selected row.
	 */
	public interface TaskSelectedListener
	{
		void taskSelected(AssistantTask task);
	}

}

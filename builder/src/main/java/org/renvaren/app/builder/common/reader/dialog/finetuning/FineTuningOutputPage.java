/*
 * Lets the user choose the folder for the fine tuning files, either by typing it or by picking it
 * with a Browse button. initialise copies the folder from the shared FineTuningInfo into the text
 * field, and save writes it back trimmed. Every edit or browse calls notifyPageContentsChanged,
 * and canNext allows moving on only while the trimmed text is non-blank. The Next button carries a
 * create-files caption and is the default button.
 */
package org.renvaren.app.builder.common.reader.dialog.finetuning;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class is used to select the output folder for the fine tuning files.
 */
public class FineTuningOutputPage extends BaseWizardPage
{
	private final FineTuningInfo mInfo;
	private final JTextField txtOutputFolder;

	/**
	 * Initializes a new instance of the <see cref="FineTuningOutputPage">FineTuningOutputPage</see> class.
	 */
	public FineTuningOutputPage(Settings settings, final FineTuningInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout(
			"12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
			"18dlu, pref, 6dlu, 15dlu");
		this.setLayout(layout);

        final SimpleDocumentListener listener = e -> notifyPageContentsChanged();

		// Row 2
        JLabel lbl = buildMultiLineLabel(getString("Fine_Tuning_Output_Folder_Info"));
		this.add(lbl, "2, 2, 5, 1");

		// Row 4
		txtOutputFolder = new JTextField();
		this.add(txtOutputFolder, "4, 4, 1, 1");
		// A one-column preferred width lets the growing layout column, not the text, decide the
		// field's width.
		txtOutputFolder.setColumns(1);
		txtOutputFolder.getDocument().addDocumentListener(listener);

		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String title = getString("Audio_Phrase_Lists_Wizard_Output_Select_Folder");
                // Starts in the folder remembered under "convert.audio", falling back to the
                // parent of the "app.def" folder when that one does not exist.
                String startDir = getSettings().getDefaultFolder("convert.audio");
				if (!FileUtils.directoryExists(startDir))
					startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def"));
				String dir = DialogUtils.directoryChooser(startDir, title, FineTuningOutputPage.this);
				// A null result means the chooser closed without a choice, so the text and the
				// remembered folder stay unchanged.
				if (dir != null) {
					txtOutputFolder.setText(dir);
                    getSettings().setDefaultFolder("convert.audio", dir);
				}
				notifyPageContentsChanged();
			}
		});
		this.add(btnBrowse, "6, 4, 1, 1");

		updateControls();
	}

	private void updateControls()
	{
	}

	/**
	 * Initializes the information on this page
	 */
	@Override
	public void initialise()
	{
		txtOutputFolder.setText(mInfo.getOutputFolder());
	}

	@Override
	public void save()
	{
		// Trimming here matches canNext, so the stored folder is the same text that passed the
		// blank check.
		mInfo.setOutputFolder(txtOutputFolder.getText().trim());
	}

	/**
	 * Gets the page title.
	 */
	@Override
	public String getPageTitle()
	{
		return getString("Fine_Tuning_Output_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Fine_Tuning_Output_Page_Subtitle");
	}

	@Override
	public String getNextCaption()
	{
		return getString("Fine_Tuning_Output_Create_Files");
	}

	@Override
	public boolean isNextButtonDefault()
	{
		return true;
	}

	@Override
	public boolean canBack()
	{
		return true;
	}

	@Override
	public boolean canNext()
	{
		boolean result = true;
		// Trimmed so that, for example, a field holding only spaces still disables Next.
		String outputDir = txtOutputFolder.getText().trim();
		if (StringUtils.isBlank(outputDir))
			result = false;
		return result;
	}

	@Override
	protected boolean onNextButtonClick()
	{
		save();
		return true;
	}
}

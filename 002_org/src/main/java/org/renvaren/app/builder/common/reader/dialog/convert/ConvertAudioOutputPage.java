/*
 * The wizard page where the output folder is chosen, by typing it in or by using Browse. It reads
 * its initial text from the shared ConvertAudioInfo and writes the trimmed text back in save.
 * Every edit calls notifyPageContentsChanged, which makes canNext run again; canNext rejects a
 * blank folder and any folder that holds one of the input files.
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ConvertAudioOutputPage extends BaseWizardPage {

	private final ConvertAudioInfo mInfo;
	private final JTextField txtOutputFolder;

	public ConvertAudioOutputPage(Settings settings, ConvertAudioInfo info) {
		super(settings);

		mInfo = info;

		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu", "18dlu, pref, 6dlu, 15dlu");
		setLayout(layout);

		// Every edit to the text calls notifyPageContentsChanged.
		SimpleDocumentListener listener = e -> notifyPageContentsChanged();

		JLabel lbl = buildMultiLineLabel(getString("Extract_Audio_Wizard_Output_Folder_Info"));
		add(lbl, "2, 2, 5, 1");

		txtOutputFolder = new JTextField();
		add(txtOutputFolder, "4, 4, 1, 1");
		// A preferred width of one column lets the 100dlu:grow layout column decide the field's
		// width.
		txtOutputFolder.setColumns(1);
		txtOutputFolder.getDocument().addDocumentListener(listener);
		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String title = getString("Audio_Phrase_Lists_Wizard_Output_Select_Folder");
				String startDir = getSettings().getDefaultFolder("convert.audio");
				// Falls back to the parent of the "app.def" folder if the saved folder is missing.
				if (!FileUtils.directoryExists(startDir)) {
					startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def"));
				}
				String dir = DialogUtils.directoryChooser(startDir, title, ConvertAudioOutputPage.this);
				if (dir != null) {
					txtOutputFolder.setText(dir);
					// Saving the choice under "convert.audio" lets the dialog constructor pick it
					// up as the starting folder the next time.
					getSettings().setDefaultFolder("convert.audio", dir);
				}
				notifyPageContentsChanged();
			}
		});
		add(btnBrowse, "6, 4, 1, 1");

		updateControls();
	}

	private void updateControls() {
	}

	@Override
	public void initialise() {
		txtOutputFolder.setText(mInfo.getOutputFolder());
	}

	@Override
	public void save() {
		mInfo.setOutputFolder(txtOutputFolder.getText().trim());
	}

	@Override
	public String getPageTitle() {
		return getString("Extract_Audio_Wizard_Output_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Extract_Audio_Wizard_Output_Subtitle");
	}

	@Override
	public String getNextCaption() {
		return getString("Audio_Phrase_Lists_Wizard_Output_Create_Files");
	}

	@Override
	public boolean isNextButtonDefault() {
		return true;
	}

	@Override
	public boolean canBack() {
		return true;
	}

	@Override
	public boolean canNext() {
		boolean result = true;
		String outputDir = txtOutputFolder.getText().trim();
		if (StringUtils.isBlank(outputDir))
			result = false;
		else {
			for (AudioTableItem item : mInfo.getItems()) {
				String inputDir = FileUtils.filePath(item.getFileInfo().getFilename());
				// The check ignores case, so "C:\Audio" matches "c:\audio". The folder strings are
				// compared as they are, without being normalised.
				if (inputDir.equalsIgnoreCase(outputDir)) {
					String title = getString("Audio_Phrase_Lists_Wizard_Output_Select_Folder");
					String msg = getString("Convert_Audio_Input_Output_Folders_Must_Be_Different");
					// canNext runs again on every edit, so this warning can appear repeatedly.
					JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
					result = false;
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

}

/*
 * Wizard page that asks for the folder where converted audio is written. Each edit of the text
 * field and each browse click calls notifyPageContentsChanged, so the wizard asks canNext again.
 * initialise copies the folder from the shared ConvertAudioInfo into the field. save writes the
 * trimmed text back, and onNextButtonClick calls save before the wizard moves on. canNext refuses
 * a blank folder, or one that matches the folder of any input item when case is ignored.
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ConvertAudioOutputPage extends BaseWizardPage {
	private final ConvertAudioInfo mInfo;
	private final JTextField txtOutputFolder;

	public ConvertAudioOutputPage(Settings settings, ConvertAudioInfo info) {
		super(settings);
		mInfo = info;
		
		FormLayout layout = new FormLayout("12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
											"18dlu, pref, 6dlu, 15dlu");
		setLayout(layout);
		
		// A single listener covers typing, pasting and deleting, so the Next button's state
		// follows every edit to the folder text.
		DocumentListener listener = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				notifyPageContentsChanged();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyPageContentsChanged();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyPageContentsChanged();
			}
		};

		JLabel lbl = buildMultiLineLabel(getString("Extract_Audio_Wizard_Output_Folder_Info"));
		add(lbl, "2, 2, 5, 1");
		
		txtOutputFolder = new JTextField();
		add(txtOutputFolder, "4, 4, 1, 1");
		txtOutputFolder.setColumns(1);
		txtOutputFolder.getDocument().addDocumentListener(listener);
		
		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String title = getString("Audio_Phrase_Lists_Wizard_Output_Select_Folder");
				// The last folder used for conversion is offered first. If that folder no longer
				// exists, the dialog starts in the parent of the application's default folder
				// instead.
				String startDir = getSettings().getDefaultFolder("convert.audio");
				if (!FileUtils.directoryExists(startDir))
					startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def"));
				String dir = DialogUtils.directoryChooser(startDir, title, ConvertAudioOutputPage.this);
				if (dir != null) {
					txtOutputFolder.setText(dir);
					// The choice is stored under the same key that was read above, so the next
					// browse starts in this folder.
					getSettings().setDefaultFolder("convert.audio", dir);
				}
				// This runs even when the chooser is cancelled, which leaves the field unchanged.
				notifyPageContentsChanged();
			}
		});
		add(btnBrowse, "6, 4, 1, 1");
		
		updateControls();
	}
	
	private void updateControls() {
		// nothing here yet...
	}
	
	@Override
	public void initialise() {
		// The field is filled from the shared info each time the page is shown, so anything typed
		// earlier and not saved is replaced.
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
		// A field holding only spaces counts as blank, which matches the trimming done by save.
		if (StringUtils.isBlank(outputDir))
			result = false;
		else {
			// The warning dialog opens once, at the first input file in the chosen folder, and this
			// check runs whenever the wizard polls canNext.
			for (AudioTableItem item : mInfo.getItems()) {
				// Only the folder part of each input filename is compared. Comparing without case
				// means folders whose names differ only in letter case still count as the same
				// folder.
				String inputDir = FileUtils.filePath(item.getFileInfo().getFilename());
				if (inputDir.equalsIgnoreCase(outputDir)) {
					String title = getString("Audio_Phrase_Lists_Wizard_Output_Select_Folder");
					String msg = getString("Convert_Audio_Input_Output_Folders_Must_Be_Different");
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
		// save must run here, before the page returns true, because the conversion reads the
		// output folder from mInfo, not from this field.
		save();
		return true;
	}
}

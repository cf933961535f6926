/*
 * Wizard page that chooses where converted audio goes: either replace the source files while
 * keeping copies in a backup folder, or write to a separate output folder. The constructor builds
 * the form and sets the radio state from the shared ConvertAudioInfo. initialise reloads every
 * field from that object, canNext validates the current entries, and a Next click runs save, which
 * writes the trimmed values back into the same object. Typing, radio clicks and browse results all
 * call notifyPageContentsChanged so the wizard can ask canNext again. updateControls keeps only
 * the selected option's folder controls enabled.
 */
package org.renvaren.app.builder.common.audio.convert;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Wizard page that asks whether converted files should replace the existing
 * files (keeping a backup folder) or be saved to a separate output folder.
 */
public class ConvertAudioOutputPage extends BaseWizardPage {

	/**
	 * Shared convert state: the constructor and initialise read it, save is its only writer, and
	 * canNext reads its input file list to check for folder clashes.
	 */
	private final ConvertAudioInfo mInfo;

	private final JRadioButton rdoReplaceExistingFiles;
	private final JRadioButton rdoSaveToOutputFolder;
	private final JLabel lblOutputFolder;
	private final JTextField txtOutputFolder;
	private final JButton btnOutputBrowse;
	private final JLabel lblBackupFolder;
	private final JTextField txtBackupFolder;
	private final JButton btnBackupBrowse;

	/***************************************************************************
	 * Initializes the page.
	 * 
	 * @param settings    application settings
	 * @param info        convert input/output info
	 **************************************************************************/
	public ConvertAudioOutputPage(Settings settings, ConvertAudioInfo info) {
		super(settings);

		mInfo = info;

		// Build the page controls and layout using Form Layout.
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu", // columns
				"18dlu, pref, 6dlu, pref, 2dlu, pref, 6dlu, pref, 2dlu, 15dlu, 18dlu, pref, 2dlu, pref, 6dlu, pref, 2dlu, 15dlu"); // rows
		// Column 4 is the only growing column and holds the text fields; column 6 holds the browse
		// buttons. Constraint strings below read "column, row, column span, row span", so "2, 2,
		// 5, 1" spans columns 2 through 6.
		setLayout(layout);

		// One listener serves both text fields, so every character inserted or removed in either
		// folder field re-triggers the wizard's page-state check.
		SimpleDocumentListener listener = e -> notifyPageContentsChanged();

		JLabel lbl = buildMultiLineLabel(getString("Convert_Audio_Wizard_Save_Info"));
		add(lbl, "2, 2, 5, 1"); //$NON-NLS-1$

		rdoReplaceExistingFiles = new JRadioButton(getString("Convert_Audio_Wizard_Replace_Existing_Files")); //$NON-NLS-1$
		rdoReplaceExistingFiles.setFont(rdoReplaceExistingFiles.getFont().deriveFont(Font.BOLD));
		// Controls are re-enabled before the change notice so that the wizard sees the new
		// option's state when it queries the page.
		rdoReplaceExistingFiles.addActionListener(e -> {
			updateControls();
			notifyPageContentsChanged();
		});
		add(rdoReplaceExistingFiles, "2, 4, 5, 1"); //$NON-NLS-1$
		add(buildOptionInfoLabel(getString("Convert_Audio_Wizard_Replace_Existing_Files_Info")), "4, 6, 3, 1"); //$NON-NLS-1$

		lblBackupFolder = buildLabel(getString("Convert_Audio_Wizard_Backup_Folder")); //$NON-NLS-1$
		add(lblBackupFolder, "4, 8, 3, 1"); //$NON-NLS-1$

		txtBackupFolder = new JTextField();
		// One column keeps the field's preferred width tiny, so the growing layout column sets its
		// width instead of the path length.
		txtBackupFolder.setColumns(1);
		txtBackupFolder.getDocument().addDocumentListener(listener);
		add(txtBackupFolder, "4, 10, 1, 1"); //$NON-NLS-1$

		btnBackupBrowse = new JButton();
		btnBackupBrowse.setText(getString("Button_Browse")); //$NON-NLS-1$
		btnBackupBrowse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String title = getString("Convert_Audio_Wizard_Backup_Select_Folder");
				// The chooser starts from the first existing folder in this order: the backup
				// field, then the output field, then the parent of the "app.def" default folder.
				// For example, with a blank backup field and an output field holding an existing
				// folder, the dialog opens in that output folder.
				String startDir = txtBackupFolder.getText().trim();
				if (!FileUtils.directoryExists(startDir)) {
					startDir = txtOutputFolder.getText().trim();
				}
				if (!FileUtils.directoryExists(startDir)) {
					startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")); //$NON-NLS-1$
				}

				String dir = DialogUtils.directoryChooser(startDir, title, ConvertAudioOutputPage.this);
				// A null result means the chooser was cancelled, so the field keeps its old text.
				if (dir != null) {
					txtBackupFolder.setText(dir);
				}

				notifyPageContentsChanged();
			}
		});
		add(btnBackupBrowse, "6, 10, 1, 1"); //$NON-NLS-1$

		rdoSaveToOutputFolder = new JRadioButton(getString("Convert_Audio_Wizard_Save_To_Output_Folder")); //$NON-NLS-1$
		rdoSaveToOutputFolder.setFont(rdoSaveToOutputFolder.getFont().deriveFont(Font.BOLD));
		rdoSaveToOutputFolder.addActionListener(e -> {
			updateControls();
			notifyPageContentsChanged();
		});
		add(rdoSaveToOutputFolder, "2, 12, 5, 1"); //$NON-NLS-1$
		add(buildOptionInfoLabel(getString("Convert_Audio_Wizard_Save_To_Output_Folder_Info")), "4, 14, 3, 1"); //$NON-NLS-1$

		lblOutputFolder = buildLabel(getString("Convert_Audio_Wizard_Output_Folder")); //$NON-NLS-1$
		add(lblOutputFolder, "4, 16, 3, 1"); //$NON-NLS-1$

		txtOutputFolder = new JTextField();
		add(txtOutputFolder, "4, 18, 1, 1"); //$NON-NLS-1$
		txtOutputFolder.setColumns(1);
		txtOutputFolder.getDocument().addDocumentListener(listener);

		btnOutputBrowse = new JButton();
		btnOutputBrowse.setText(getString("Button_Browse")); //$NON-NLS-1$
		btnOutputBrowse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String title = getString("Audio_Phrase_Lists_Wizard_Output_Select_Folder");
				// Unlike the backup browse, this ignores the field's current text and starts from
				// the remembered "convert.audio" folder, falling back to the parent of "app.def".
				String startDir = getSettings().getDefaultFolder("convert.audio");
				if (!FileUtils.directoryExists(startDir)) {
					startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def")); //$NON-NLS-1$
				}

				String dir = DialogUtils.directoryChooser(startDir, title, ConvertAudioOutputPage.this);
				if (dir != null) {
					txtOutputFolder.setText(dir);
					// Storing the choice means the next output browse, in this or a later session,
					// starts in the same folder; the typed field text is never stored here.
					getSettings().setDefaultFolder("convert.audio", dir);
				}

				notifyPageContentsChanged();
			}
		});
		add(btnOutputBrowse, "6, 18, 1, 1"); //$NON-NLS-1$

		// The group makes the two options mutually exclusive; both are still set explicitly from
		// the info so neither starts unselected.
		ButtonGroup group = new ButtonGroup();
		group.add(rdoReplaceExistingFiles);
		group.add(rdoSaveToOutputFolder);
		rdoReplaceExistingFiles.setSelected(mInfo.isReplaceExistingFiles());
		rdoSaveToOutputFolder.setSelected(!mInfo.isReplaceExistingFiles());
		// Programmatic setSelected does not fire ActionListeners, so the enabled state must be
		// applied by hand here.
		updateControls();
	}

	/***************************************************************************
	 * Create the informational text under a convert-audio save option.
	 **************************************************************************/
	private JTextComponent buildOptionInfoLabel(String text) {
		JTextComponent label = buildTextAreaLabel(text);
		Font font = label.getFont();
		if (font != null) {
			// Shrinks the info text to 90% of the label font, e.g. 12pt becomes 10.8pt; without a
			// font the text keeps its default size.
			label.setFont(font.deriveFont(font.getSize2D() * 0.9f));
		}

		return label;
	}

	/***************************************************************************
	 * Update controls based on current values.
	 **************************************************************************/
	private void updateControls() {
		// Disabled fields keep their text, and save still stores both folders whatever option is
		// chosen.
		boolean replaceExistingFiles = rdoReplaceExistingFiles.isSelected();

		lblOutputFolder.setEnabled(!replaceExistingFiles);
		txtOutputFolder.setEnabled(!replaceExistingFiles);
		btnOutputBrowse.setEnabled(!replaceExistingFiles);

		lblBackupFolder.setEnabled(replaceExistingFiles);
		txtBackupFolder.setEnabled(replaceExistingFiles);
		btnBackupBrowse.setEnabled(replaceExistingFiles);

		// Forces layout and painting to reflect the changed enabled states right away.
		revalidate();
		repaint();
	}

	/***************************************************************************
	 * Do work to initialize the page.
	 * 
	 * @see org.renvaren.app.builder.common.dialog.BaseWizardPage#initialise()
	 **************************************************************************/
	@Override
	public void initialise() {
		// Setting the text fires the document listener, so each initialise also notifies the
		// wizard of changed contents.
		txtOutputFolder.setText(mInfo.getOutputFolder());
		rdoReplaceExistingFiles.setSelected(mInfo.isReplaceExistingFiles());
		rdoSaveToOutputFolder.setSelected(!mInfo.isReplaceExistingFiles());
		txtBackupFolder.setText(mInfo.getBackupFolder());
		// Needed because the setSelected calls above do not run the radio buttons' action
		// handlers.
		updateControls();

		// Once the page is shown, clear any text selection and focus the
		// selected save option.
		SwingUtilities.invokeLater(this::focusSelectedOption);
	}

	/***************************************************************************
	 * Restore focus to the selected save option and clear any browse-field
	 * selection.
	 **************************************************************************/
	private void focusSelectedOption() {
		// Collapses any text selection in both folder fields to the start before focus moves to a
		// radio button.
		txtBackupFolder.select(0, 0);
		txtOutputFolder.select(0, 0);
		if (rdoReplaceExistingFiles.isSelected()) {
			rdoReplaceExistingFiles.requestFocusInWindow();
		} else {
			rdoSaveToOutputFolder.requestFocusInWindow();
		}
	}

	/***************************************************************************
	 * Do work to save the state of the page.
	 * 
	 * @see org.renvaren.app.builder.common.dialog.BaseWizardPage#save()
	 **************************************************************************/
	@Override
	public void save() {
		// All three values are written on every save, trimmed of surrounding spaces, so a folder
		// for the unchosen option is kept as well.
		mInfo.setOutputFolder(txtOutputFolder.getText().trim());
		mInfo.setReplaceExistingFiles(rdoReplaceExistingFiles.isSelected());
		mInfo.setBackupFolder(txtBackupFolder.getText().trim());
	}

	/***************************************************************************
	 * Returns the title of the page.
	 * 
	 * @see org.renvaren.app.builder.common.dialog.BaseWizardPage#getPageTitle()
	 **************************************************************************/
	@Override
	public String getPageTitle() {
		return getString("Convert_Audio_Wizard_Save_Title"); //$NON-NLS-1$
	}

	/***************************************************************************
	 * Returns the sub-title of the page.
	 * 
	 * @see org.renvaren.app.builder.common.dialog.BaseWizardPage#getPageSubtitle()
	 **************************************************************************/
	@Override
	public String getPageSubtitle() {
		return getString("Convert_Audio_Wizard_Save_Subtitle"); //$NON-NLS-1$
	}

	/***************************************************************************
	 * Returns the caption of the Next button.
	 * 
	 * @see org.renvaren.app.builder.common.dialog.BaseWizardPage#getNextCaption()
	 **************************************************************************/
	@Override
	public String getNextCaption() {
		return getString("Audio_Phrase_Lists_Wizard_Output_Create_Files"); //$NON-NLS-1$
	}

	/***************************************************************************
	 * Returns whether the Next button is the default button.
	 * 
	 * @see org.renvaren.app.builder.common.dialog.BaseWizardPage#isNextButtonDefault()
	 **************************************************************************/
	@Override
	public boolean isNextButtonDefault() {
		return true;
	}

	/***************************************************************************
	 * Returns whether the wizard can continue to the next page.
	 * 
	 * @see org.renvaren.app.builder.common.dialog.BaseWizardPage#canNext()
	 **************************************************************************/
	@Override
	public boolean canNext() {
		boolean result = true;
		// Trimmed once here and reused for both the blank check and the input-folder comparison.
		String outputDir = txtOutputFolder.getText().trim();

		// Rules: replace mode needs a non-blank backup folder; output mode needs a non-blank
		// output folder that differs from every input file's folder. The branches are exclusive,
		// so only the selected option's field is checked.
		if (rdoReplaceExistingFiles.isSelected() && StringUtils.isBlank(txtBackupFolder.getText().trim())) {
			result = false;
		} else if (rdoSaveToOutputFolder.isSelected() && StringUtils.isBlank(outputDir)) {
			result = false;
		} else if (rdoSaveToOutputFolder.isSelected()) {
			// Compares each input's folder path with the output text ignoring case; for instance
			// an input "D:\Audio\a.wav" with output "d:\audio" matches. The first match shows a
			// warning and stops the loop, so at most one dialog appears per call.
			for (File file : mInfo.getInputFiles()) {
				String inputDir = FileUtils.filePath(file.getPath());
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

	/***************************************************************************
	 * Saves the page when the user clicks the Next button.
	 * 
	 * @return <code>true</code> if okay to move to next page; otherwise,
	 *         <code>false</code>
	 **************************************************************************/
	@Override
	protected boolean onNextButtonClick() {
		// Validation lives in canNext, so this only copies the page into the shared info and
		// always lets the wizard advance.
		save();
		return true;
	}
}

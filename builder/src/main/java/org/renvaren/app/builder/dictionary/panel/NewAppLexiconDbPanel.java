/*
 * Wizard page where the user either names an existing lexicon database file or chooses to create a
 * new lexicon, using two grouped radio buttons; the filename field and Browse button are enabled
 * only in existing mode. Typing a filename, switching option and picking a file all end in save,
 * which writes the trimmed filename to the lexicon in existing mode and notifies the wizard that
 * the page changed. On Next, create-new mode and Toolbox source files pass straight through; any
 * other existing file is loaded at once, and a failed load keeps the wizard on this page. update
 * sets the radio choice and filename from the lexicon's stored database value.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;

public class NewAppLexiconDbPanel extends BaseWizardPage {
	
	private final JRadioButton rbExisting;
	private final JRadioButton rbCreateNew;
	private final JTextField txtFilename;
	private final JButton btnBrowse;

	/**
	 * Create the panel.
	 */
	public NewAppLexiconDbPanel(Settings settings, Lexicon lexicon) {
		super(settings);
		
		setAppDefinition(lexicon);

		// setup the panel
		setLayout(new javax.swing.BoxLayout(this, BoxLayout.Y_AXIS));
		
		JPanel panel = new JPanel();
		// Rows 2 to 10 hold the existing-file option, its three info blocks and the filename row,
		// and rows 12 and 14 hold the create-new option and its info.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu",
				"16dlu, pref, 4dlu, pref, 6dlu, pref, 6dlu, pref, 6dlu, pref, 14dlu, pref, 4dlu, pref");
		panel.setLayout(layout);
		
		// Every edit to the filename text calls save, so the lexicon follows the field as the user
		// types.
		SimpleDocumentListener docListener = e -> save();

		rbExisting = new JRadioButton(getString("New_App_Lexicon_Use_Existing"));
		rbExisting.setFont(rbExisting.getFont().deriveFont(Font.BOLD));
		panel.add(rbExisting, "2, 2, 4, 1");
		
		panel.add(buildMultiLineLabel(getString("New_App_Lexicon_Database_Info_1")), "3, 4, 3, 1");

		panel.add(buildLiftProgramLinks(), "3, 6, 3, 1");
		
		panel.add(buildMultiLineLabel(getString("New_App_Lexicon_Database_Info_3")), "3, 8, 3, 1");

		txtFilename = new JTextField();
		panel.add(txtFilename, "3, 10, 1, 1");
		txtFilename.getDocument().addDocumentListener(docListener);
		
		btnBrowse = new JButton(getString("Button_Browse"));
		panel.add(btnBrowse, "5, 10, 1, 1");
		btnBrowse.addActionListener(e -> selectFile());
				
		rbCreateNew = new JRadioButton(getString("New_App_Lexicon_Create_New"));
		rbCreateNew.setFont(rbCreateNew.getFont().deriveFont(Font.BOLD));
		panel.add(rbCreateNew, "2, 12, 4, 1");
		
		panel.add(buildMultiLineLabel(getString("New_App_Lexicon_Create_New_Info")), "3, 14, 3, 1");
		
		ButtonGroup group = new ButtonGroup();
		group.add(rbExisting);
		group.add(rbCreateNew);
		rbExisting.setSelected(true);
		
		rbExisting.addActionListener(e -> onOptionChanged());
		rbCreateNew.addActionListener(e -> onOptionChanged());
		
		// Matches the enabled state to the default existing-mode selection, because setSelected
		// does not fire the action listeners.
		updateEnabledControls();
		
		add(panel, BorderLayout.NORTH);
	}

	@Override
	public String getPageTitle() {
		return getString("New_App_Lexicon_Database_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("New_App_Lexicon_Database_Page_Subtitle");
	}

	@Override
	public void save() {
		// In create-new mode the stored database value is left unchanged and only the change
		// notification is sent.
		if (rbExisting.isSelected())
			getLexicon().setLexiconDb(getFilename());
		
		notifyPageContentsChanged();
	}
	
	private void onOptionChanged() {
		updateEnabledControls();
		save();
	}
	
	private LinkLabel buildLiftProgramLinks() {
		return new LiftProgramLinkLabel(getString("New_App_Lexicon_Database_Info_2"),
				getString("New_App_Lexicon_Database_Info_2_Or"), getString("New_App_Lexicon_Database_Info_2_Export"));
	}

	private void updateEnabledControls() {
		boolean existing = rbExisting.isSelected();
		txtFilename.setEnabled(existing);
		btnBrowse.setEnabled(existing);
	}
	
	private void selectFile() {
		String startDir = getSettings().getDefaultFolder("lexicon");
		// Falls back to an empty path when the remembered folder no longer exists.
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("New_App_Lexicon_Database_Select_File"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The combined filter covers every supported format and is made the default at the
		// setFileFilter call. Single-format filters and the all-files filter are also offered.
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				getString("Lexicon_Databases") + " (*.lift, *.fwdata, *.xhtml, *.db, *.sfm, *.txt)",
				new String[] { "lift", "fwdata", "xhtml", "db", "sfm", "txt" });
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
				getString("LIFT_Files") + " (*.lift)", new String[] { "lift" }));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
				getString("FLEx_XHTML_Files") + " (*.xhtml)", new String[] { "xhtml" }));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
				getString("Toolbox_Files") + " (*.db, *.sfm, *.txt)", new String[] { "db", "sfm", "txt" }));
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setMultiSelectionEnabled(false);
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Remembers the folder under the same "lexicon" key read when the chooser opens.
			getSettings().setDefaultFolder("lexicon", fileChooser.getCurrentDirectory().getPath());
			String selectedFilename = fileChooser.getSelectedFile().getPath();
			getLexicon().setLexiconDb(selectedFilename);
			// re-update panel with possibly new filename
			txtFilename.setText(selectedFilename);
		}
	}
	
	@Override
	public void update() {
		if (hasAppDefinition()) {
			String lexiconDb = getLexicon().getLexiconDb();
			// The Toolbox test reads the text field, not lexiconDb, so a Toolbox file already
			// typed keeps existing mode and leaves the field alone.
			if (isToolboxLexiconSelected()) {
				rbExisting.setSelected(true);
			} else if (DabFileManager.isNewLexiconFile(lexiconDb)) {
				rbCreateNew.setSelected(true);
			} else {
				rbExisting.setSelected(true);
				txtFilename.setText(lexiconDb);
			}
			// Needed because the setSelected calls above do not trigger onOptionChanged.
			updateEnabledControls();
		}
	}
	
	private String getFilename() {
		return txtFilename.getText().trim();
	}

	private Lexicon getLexicon() {
		return (Lexicon) getAppDefinition();
	}

	public boolean isCreatingNewLexicon() {
		return rbCreateNew.isSelected();
	}

	public boolean isToolboxLexiconSelected() {
		// True only in existing mode when the trimmed field text is accepted as a Toolbox source
		// filename.
		return rbExisting.isSelected() && ToolboxImportOptions.isToolboxSourceFilename(getFilename());
	}

	public String getToolboxSourceFilename() {
		return isToolboxLexiconSelected() ? getFilename() : "";
	}
	
	@Override
	public boolean canNext() {
		// Create mode can always advance, while existing mode needs a non-blank trimmed filename.
		return isCreatingNewLexicon() || StringUtils.isNotBlank(getFilename());
	}
	
	@Override
	protected boolean onNextButtonClick() {
		boolean isToolbox = isToolboxLexiconSelected();
		if (!isToolbox) {
			// ensure any previous Toolbox import set-up is cleared
			clearToolboxImport();
		}
		// Because of short-circuiting, loadLexicon runs only when neither create mode nor a
		// Toolbox file applies, and its result decides whether the wizard moves on.
		return isCreatingNewLexicon() || isToolbox || loadLexicon();
	}

	private void clearToolboxImport() {
		getLexicon().setLexiconSourcePath("");
		getLexicon().setToolboxImportOptions(null);
	}
	
	private boolean loadLexicon() {
		// remove any loaded/created lexicon info
		getLexicon().clearEntriesAndWritingSystems();

		DabFileManager fm = new DabFileManager();
		boolean success = fm.loadLexicon(getLexicon(), DabFileManager.NEW_APP);

		if (!success) {
			// nullToEmpty keeps the word "null" out of the dialog when the manager gives no error
			// text.
			String msg = getString("Message_Failed_Load_Lexicon") + "\n" + StringUtils.nullToEmpty(fm.getErrorMessage()); //$NON-NLS-1$
			JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
		}

		return success;
	}
}

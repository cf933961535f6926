/*
 * Asks for the folder that holds the Aeneas programs, shows the version found there and offers a
 * button to check the installation. Every change to the folder text goes through
 * onAeneasFolderChange, which tells the wizard the contents changed, toggles the check button and
 * refreshes the version label. initialise fills an empty field from the remembered default, save
 * copies the folder and its version into the shared PhrasesInfo, and onNextButtonClick saves first
 * and then refuses to advance on an invalid or outdated folder. The page appears only when Aeneas
 * is the sync tool, no Aeneas package, Aeneas command line or Dido install is found, and the
 * preferred mode is READ_BEYOND.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.SyncTaskProcessingMode;

public class PhraseListsAeneasProgramsPage extends BaseWizardPage
{
	private final PhrasesInfo mInfo;
	private final JTextField txtAeneasDir;
	private final JButton btnCheckAeneas;
	private final JLabel lblVersion;

	public PhraseListsAeneasProgramsPage(final Settings settings, final PhrasesInfo info)
	{
		super(settings);
		mInfo = info;

		// Content sits in the even rows 2 to 12 with gaps between them; the folder field spans
		// columns 2 and 3 and the Browse button sits in column 5 beside it.
		FormLayout layout = new FormLayout(
				"12dlu, 100dlu, 100dlu:grow, 6dlu, 60dlu, 12dlu",
				"18dlu, pref, 8dlu, pref, 4dlu, 15dlu, 2dlu, 12dlu, 8dlu, pref, 4dlu, 15dlu");
		setLayout(layout);

		// Attached only to the folder field, so typed edits and the setText calls in selectFolder
		// and initialise all trigger the refresh.
		SimpleDocumentListener listener = e -> onAeneasFolderChange();

		LinkLabel lblInstallInfo = new LinkLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Programs_Info"));
		lblInstallInfo.setListener(link -> {
			// Opens the Aeneas documentation file named by the reader settings, whatever link in
			// the label was clicked.
			FileUtils.openFile(getSabSettings().getAeneasDocFilenameWithPath());
		});
		add(lblInstallInfo, "2, 2, 4, 1");

		JLabel lblAeneasDir = buildMultiLineLabel(
				getString("Audio_Phrase_Lists_Wizard_Aeneas_Programs_Aeneas_Folder_Info"));
		add(lblAeneasDir, "2, 4, 4, 1");

		txtAeneasDir = new JTextField();
		add(txtAeneasDir, "2, 6, 2, 1");
		txtAeneasDir.setText(info.getAeneasFolder());
		txtAeneasDir.getDocument().addDocumentListener(listener);

		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(e -> {
			selectFolder("aeneas", txtAeneasDir, "Audio_Phrase_Lists_Wizard_Output_Select_Aeneas_Folder");
			// Runs whether or not a folder was picked, so a cancelled dialog still refreshes the
			// label from the current text.
			updateVersion();
		});
		add(btnBrowse, "5, 6, 1, 1");

		lblVersion = buildMultiLineLabel("");
		add(lblVersion, "2, 8, 4, 1");

		JLabel lblCheckInstall = buildMultiLineLabel(
				getString("Audio_Phrase_Lists_Wizard_Aeneas_Check_Info"));
		add(lblCheckInstall, "2, 10, 4, 1");

		btnCheckAeneas = new JButton();
		btnCheckAeneas.setText(getString("Audio_Phrase_Lists_Wizard_Aeneas_Check"));
		btnCheckAeneas.addActionListener(e -> {
			String aeneasDir = txtAeneasDir.getText().trim();
			// The check uses the trimmed field text, not the value saved in PhrasesInfo, and
			// parents its dialogs on the root window.
			CommonReaderFileManager.checkAeneasInstallation(getRootWindow(), aeneasDir, getSettings());
		});
		add(btnCheckAeneas, "2, 12, 1, 1");
	}

	protected CommonReaderSettings getSabSettings()
	{
		// Holds only when the page was built with CommonReaderSettings; any other Settings makes
		// this cast throw ClassCastException.
		return (CommonReaderSettings) getSettings();
	}

	private void onAeneasFolderChange()
	{
		// The wizard is told first so it can re-query canNext, which reads the same field.
		notifyPageContentsChanged();
		enableDisableControls();
		updateVersion();
	}

	private void enableDisableControls()
	{
		String dir = getAeneasFolderFromTextField();
		// Blank or whitespace-only text disables the check, matching the rule in canNext.
		btnCheckAeneas.setEnabled(StringUtils.isNotBlank(dir));
	}

	/**
	 * Starts the chooser at the folder last remembered for folderType, or at the default Aeneas
	 * folder when that one no longer exists. Cancelling leaves both the field and the remembered
	 * folder unchanged.
	 */
	private void selectFolder(String folderType, JTextField txtField, String stringId)
	{
		String title = getString(stringId);

		String startDir = getSettings().getDefaultFolder(folderType);
		if (!FileUtils.directoryExists(startDir))
			startDir = CommonReaderSettings.getDefaultAeneasFolder();

		String dir = DialogUtils.directoryChooser(startDir, title, this);
		if (dir != null)
		{
			// A chosen folder that is not itself valid but holds a valid "aeneas-master" folder is
			// replaced by that inner folder; for example, picking /tools gives
			// /tools/aeneas-master.
			if (!CommonReaderSettings.isAeneasFolderValid(dir))
			{
				String subDir = FileUtils.fileSep(dir, "aeneas-master");
				if (CommonReaderSettings.isAeneasFolderValid(subDir))
				{
					dir = subDir;
				}
			}

			txtField.setText(dir);
			// The folder is remembered even when neither it nor its inner folder is valid, so the
			// next browse starts there.
			getSettings().setDefaultFolder(folderType, dir);
		}
	}

	@Override
	public boolean isPageShown()
	{
		// Each check below can hide the page on its own; the mode preference is read only when no
		// installed Aeneas or Dido solution was found.
		if (!mInfo.getSyncTool().isAeneas())
			return false;

		if (CommonReaderSettings.isAeneasPackageInstalled())
			return false;

		// If we have a cli solution for Aeneas, don't bother asking the user about
		// installation of Aeneas.
		if (getSabSettings().isAeneasCliInstalled() || getSabSettings().isDidoInstalled())
			return false;

		// A missing "aeneas-mode" preference defaults to READ_BEYOND, and an unrecognised value
		// (fromString gives null) is treated the same.
		AeneasProgramMode aeneasMode = AeneasProgramMode.fromString(getSettings().getPreference("aeneas-mode",
				AeneasProgramMode.READ_BEYOND.getText()));
		if (aeneasMode == null)
			aeneasMode = AeneasProgramMode.READ_BEYOND;

		return (aeneasMode == AeneasProgramMode.READ_BEYOND);
	}

	@Override
	public void initialise()
	{
		// Only an empty field is filled, so a folder typed earlier or set from PhrasesInfo in the
		// constructor survives a return to this page.
		if (txtAeneasDir.getText().isEmpty())
		{
			String dir = getSettings().getDefaultFolder("aeneas");
			if (!FileUtils.directoryExists(dir))
				dir = CommonReaderSettings.getDefaultAeneasFolder();
			txtAeneasDir.setText(dir);
			updateVersion();
		}

		enableDisableControls();
	}

	private void updateVersion()
	{
		String dir = getAeneasFolderFromTextField();
		// The label always shows the caption followed by whatever text getAeneasVersion returns
		// for the trimmed folder.
		String version = CommonReaderSettings.getAeneasVersion(dir);
		lblVersion.setText(getString("Audio_Phrase_Lists_Wizard_Aeneas_Version") + " " + version);
	}

	private String getAeneasFolderFromTextField()
	{
		return txtAeneasDir.getText().trim();
	}

	@Override
	public void save()
	{
		// Aeneas folder
		String dir = getAeneasFolderFromTextField();
		// The folder is stored even when blank or invalid; only a folder that exists becomes the
		// remembered default.
		mInfo.setAeneasFolder(dir);

		if (FileUtils.directoryExists(dir))
			getSettings().setDefaultFolder("aeneas", dir);

		mInfo.setAeneasVersion(CommonReaderSettings.getAeneasVersion(dir));

		// Every save of this page sets the processing mode to MULTIPLE_TASKS.
		mInfo.setProcessingMode(SyncTaskProcessingMode.MULTIPLE_TASKS);
	}

	@Override
	public String getPageTitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Programs_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Programs_Subtitle");
	}

	@Override
	public boolean canBack()
	{
		return false;
	}

	@Override
	public boolean canNext()
	{
		String aeneasFolder = getAeneasFolderFromTextField();
		// Only blankness is checked here; validity and version are checked when Next is pressed.
		return StringUtils.isNotBlank(aeneasFolder);
	}

	@Override
	protected boolean onNextButtonClick()
	{
		boolean canNext = true;
		// Saving comes before validation, so PhrasesInfo holds the typed folder even when the page
		// refuses to advance.
		save();

		String aeneasFolder = getAeneasFolderFromTextField();
		// The version check runs only for a valid folder; each failure shows a warning and keeps
		// the user on this page.
		if (!CommonReaderSettings.isAeneasFolderValid(aeneasFolder))
		{
			String message = getString("Audio_Phrase_Lists_Wizard_Aeneas_Programs_Folder_Invalid");
			String title = getString("Audio_Phrase_Lists_Wizard_Aeneas_Programs_Title");
			JOptionPane.showMessageDialog(this, message, title, JOptionPane.WARNING_MESSAGE);
			canNext = false;
		}
		else if (!CommonReaderSettings.checkMinimumAeneasVersion(aeneasFolder))
		{
			String message = getString("Audio_Phrase_Lists_Wizard_Aeneas_Programs_Update_Version");
			String title = getString("Audio_Phrase_Lists_Wizard_Aeneas_Programs_Title");
			JOptionPane.showMessageDialog(this, message, title, JOptionPane.WARNING_MESSAGE);
			canNext = false;
		}
		return canNext;
	}
}

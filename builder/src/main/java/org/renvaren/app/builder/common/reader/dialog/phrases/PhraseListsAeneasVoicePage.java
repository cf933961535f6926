/*
 * Asks for the language or voice code that Aeneas uses. The page starts with a free-text field
 * and, on initialise, tries to load eSpeak voices, first from the Dido or Aeneas command line
 * chosen by the preferred mode and then from the eSpeak data folder. When voices are found, a
 * combo box replaces the text field in the same cell. From then on, the combo box's visibility
 * decides which control save reads from and which one initialise fills from PhrasesInfo. The page
 * is shown whenever the sync tool is Aeneas.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.EspeakVoiceComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.espeak.EspeakVoicesReader;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.espeak.EspeakVoice;
import org.renvaren.app.lib.common.espeak.EspeakVoices;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class PhraseListsAeneasVoicePage extends BaseWizardPage
{
	private final PhrasesInfo mInfo;
	/**
	 * Stays null until a load succeeds; once it holds voices, later calls to initialise skip the
	 * loading.
	 */
	private EspeakVoices mVoices;
	private final EspeakVoiceComboBox cbxVoiceCode;
	private final JTextField txtVoiceCode;

	public PhraseListsAeneasVoicePage(final Settings settings, final PhrasesInfo info)
	{
		super(settings);
		mInfo = info;

		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 80dlu, 40dlu, 80dlu, 6dlu, 50dlu, 10dlu:grow, 12dlu",
				"18dlu, pref, 20dlu, 15dlu, 30dlu, pref, ");
		setLayout(layout);

		JLabel lbl1 = buildMultiLineLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Language_Info_1"));
		add(lbl1, "2, 2, 7, 1");

		JLabel lbl = buildLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Language_Code"));
		add(lbl, "3, 4, 1, 1");

		cbxVoiceCode = new EspeakVoiceComboBox();
		// The combo box and the text field share cell 4,4 over two columns; one of them is visible
		// at a time, so the cell shows a single control.
		add(cbxVoiceCode, "4, 4, 2, 1");
		cbxVoiceCode.setVisible(false);

		txtVoiceCode = new JTextField();
		add(txtVoiceCode, "4, 4, 2, 1");
		txtVoiceCode.setVisible(true);

		lbl = buildMultiLineLabel(getString("Audio_Phrase_Lists_Wizard_Aeneas_Language_Info_2"));
		add(lbl, "2, 6, 7, 1");
	}

	protected void updateControls()
	{
	}

	@Override
	public void save()
	{
		// With the combo box, both the code and the voice file come from the selected voice; with
		// the text field, the untrimmed text becomes the code and the voice file is cleared to an
		// empty string.
		if (cbxVoiceCode.isVisible())
		{
			EspeakVoice voice = cbxVoiceCode.getSelectedVoice();
			mInfo.setLanguageCode(voice.getCode());
			mInfo.setEspeakNgVoiceFile(voice.getFile());
		}
		else
		{
			mInfo.setLanguageCode(txtVoiceCode.getText());
			mInfo.setEspeakNgVoiceFile("");
		}
	}

	@Override
	public void initialise()
	{
		// Loading is retried on each visit until a non-empty voice list has been found.
		if (mVoices == null || mVoices.isEmpty())
		{
			EspeakVoices cliVoices = loadVoicesFromCli();
			// A null or empty result from the command line falls through to the eSpeak data
			// folder.
			if (cliVoices != null && !cliVoices.isEmpty())
			{
				mVoices = cliVoices;
				cbxVoiceCode.setVoices(mVoices);
				cbxVoiceCode.setVisible(true);
				txtVoiceCode.setVisible(false);
			}
			else
			{
				// Falls back to the eSpeak data folder when the Dido or Aeneas command line gives
				// no voices; if that folder is missing or has no voices too, the text field stays.
				String eSpeakFolder = mInfo.getEspeakDataFolder();
				if (FileUtils.directoryExists(eSpeakFolder))
				{
					mVoices = FileManager.getAvailableEspeakVoices(eSpeakFolder);
					if (mVoices != null && !mVoices.isEmpty())
					{
						cbxVoiceCode.setVoices(mVoices);
						cbxVoiceCode.setVisible(true);
						txtVoiceCode.setVisible(false);
					}
				}
			}
		}

		// Runs on every visit, so the control shows the code now held in PhrasesInfo, including
		// one set on an earlier page.
		if (cbxVoiceCode.isVisible())
			cbxVoiceCode.setSelectedVoice(mInfo.getLanguageCode());
		else
			txtVoiceCode.setText(mInfo.getLanguageCode());

		updateControls();
	}

	protected CommonReaderSettings getSabSettings()
	{
		return (CommonReaderSettings) getSettings();
	}

	private EspeakVoices loadVoicesFromCli()
	{
		CommonReaderSettings sabSettings = getSabSettings();
		// DIDO mode reads Dido's voice list; any other mode, including a null one, reads the
		// Aeneas command line's list.
		AeneasProgramMode mode = sabSettings.getPreferredAeneasProgramMode();
		if (mode == AeneasProgramMode.DIDO)
			return readVoicesFromDido(sabSettings);
		else
			return readVoicesFromAeneasCli(sabSettings);
	}

	private EspeakVoices readVoicesFromAeneasCli(CommonReaderSettings settings)
	{
		// Returns null both when the tool is not installed and when its list is empty, so the
		// caller treats the two cases alike.
		if (settings.isAeneasCliInstalled())
		{
			// Voices are read from the remembered "aeneas" default folder, not from the text typed
			// on the programs page.
			EspeakVoices voices = EspeakVoicesReader.readVoicesJson(settings.getDefaultFolder("aeneas"));
			if (!voices.isEmpty())
				return voices;
		}
		return null;
	}

	private EspeakVoices readVoicesFromDido(CommonReaderSettings settings)
	{
		if (settings.isDidoInstalled())
		{
			EspeakVoices voices = EspeakVoicesReader.readVoicesJson(settings.getDefaultFolder("dido"));
			if (!voices.isEmpty())
				return voices;
		}
		return null;
	}

	@Override
	public String getPageTitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Voice_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Audio_Phrase_Lists_Wizard_Aeneas_Voice_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// This page has no validation, so Next always advances after saving.
		save();
		return true;
	}

	@Override
	public boolean isPageShown()
	{
		return mInfo.getSyncTool().isAeneas();
	}
}

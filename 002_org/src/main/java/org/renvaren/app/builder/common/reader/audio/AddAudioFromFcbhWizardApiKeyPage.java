/*
 * Collects the API key for the wizard. A link label opens the key-request site in a browser, and a
 * text field starts with the key stored in preferences. Each edit to the field notifies the wizard
 * and saves the trimmed key into the shared info and into two preferences. Next stays disabled
 * while the field is blank.
 */
package org.renvaren.app.builder.common.reader.audio;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;

/**
 * This class defines the behaviour of the Api Key page of the Add Audio
 * from FCBH wizard.
 */
class AddAudioFromFcbhWizardApiKeyPage extends BaseWizardPage
{
	/**
	 * save writes the same value to both preference keys. getSavedApiKey prefers this one and
	 * falls back to the other.
	 */
	private static final String PREF_BIBLE_BRAIN_API_KEY = "bible-brain-api-key";
	private static final String PREF_GOSPEL_FILMS_API_KEY = "gospel-films-api-key";

	private final AddAudioFromFcbhInfo mInfo;

	private final JTextField txtApiKey;

	public AddAudioFromFcbhWizardApiKeyPage(Settings settings,
		AddAudioFromFcbhInfo info)
	{
		super(settings);
		mInfo = info;

		// The link spans columns 2 to 5 of row 2; the label sits in column 3 and the field in
		// column 4 of row 4.
		FormLayout layout = new FormLayout("12dlu, 6dlu, 70dlu, 180dlu, 10dlu:grow, 20dlu", // Columns // $NON-NLS-1$
			"18dlu, pref, 12dlu, 15dlu"); // Rows  // $NON-NLS-1$
		setLayout(layout);

		LinkLabel lnkLabel = new LinkLabel(getString("Add_Video_Wizard_Api_Key_Page_Info")); // $NON-NLS-1$
		lnkLabel.setListener(new LinkClickListener()
		{
			@Override
			public void onLinkClicked(String link)
			{
				FileUtils.viewWebsite("https://4.dbt.io/api_key/request"); // $NON-NLS-1$
			}
		});
		add(lnkLabel, "2, 2, 4, 1"); // $NON-NLS-1$

		JLabel lbl = buildLabel(getString("Add_Video_Wizard_Api_Key")); // $NON-NLS-1$
		add(lbl, "3, 4, 1, 1"); // $NON-NLS-1$

		// In presentation mode the key is masked.
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6"); // $NON-NLS-1$
		// The choice changes only how the text is displayed; JPasswordField extends JTextField, so
		// the field's type and getText work the same either way.
		txtApiKey = presentationMode ? new JPasswordField() : new JTextField();
		// The text is set before the listener is attached, so the prefill does not trigger
		// apiChanged or save.
		txtApiKey.setText(getSavedApiKey());
		add(txtApiKey, "4, 4, 1, 1"); // $NON-NLS-1$
		txtApiKey.getDocument().addDocumentListener((SimpleDocumentListener)(e) ->
		{
			apiChanged();
		});
	}

	private String getSavedApiKey()
	{
		String apiKey = getSettings().getPreference(PREF_BIBLE_BRAIN_API_KEY, ""); // $NON-NLS-1$
		// If the first preference is empty and the second holds "abc", "abc" is returned; if both
		// are empty, "" is returned.
		if (apiKey.isEmpty())
			apiKey = getSettings().getPreference(PREF_GOSPEL_FILMS_API_KEY, "");

		return apiKey;
	}

	private void apiChanged()
	{
		// Lets the wizard re-check canNext as the text changes.
		notifyPageContentsChanged();
		save();
	}

	@Override
	public String getPageTitle()
	{
		return getString("Add_Video_Wizard_Api_Key_Page_Title"); // $NON-NLS-1$
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Api_Key_Page_Subtitle"); // $NON-NLS-1$
	}

	/**
	 * Called when the Next button is clicked. Saves the API key.
	 */
	@Override
	protected boolean onNextButtonClick()
	{
		// Needed even though edits already save: a prefilled key that was never edited has not yet
		// reached the info.
		save();

		return true;
	}

	@Override
	public void save()
	{
		// Trimming stores "  k1 " as "k1". A cleared field overwrites both preferences with "".
		String apiKey = txtApiKey.getText().trim();
		mInfo.setApiKey(apiKey);
		getSettings().setPreference(PREF_BIBLE_BRAIN_API_KEY, apiKey);
		getSettings().setPreference(PREF_GOSPEL_FILMS_API_KEY, apiKey);
	}

	/**
	 * Returns whether the Next button is enabled (true), or not.
	 */
	@Override
	public boolean canNext()
	{
		// A whitespace-only key counts as empty, matching the trim in save.
		return !txtApiKey.getText().trim().isEmpty();
	}

}

/*
 * Wizard page that collects the API key for the audio service. The field is prefilled from saved
 * preferences, and each edit is trimmed and written both to the shared info and to two preference
 * keys. Next is allowed only when the trimmed text is non-empty. With an AddBooksInfo, the page is
 * shown only for audio-only FCBH downloads; without one, it is always shown.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;

public class AddAudioFromFcbhWizardApiKeyPage extends BaseWizardPage {
	/**
	 * Both keys receive the same value on every save, so either preference can supply the key next
	 * time.
	 */
	private static final String PREF_BIBLE_BRAIN_API_KEY = "bible-brain-api-key";
	private static final String PREF_GOSPEL_FILMS_API_KEY = "gospel-films-api-key";
	private final AddAudioFromFcbhInfo mInfo;
	private final AddBooksInfo mBooksInfo;
	private final JTextField txtApiKey;

	public AddAudioFromFcbhWizardApiKeyPage(Settings settings, AddAudioFromFcbhInfo info) {
		// Passing a null AddBooksInfo makes isPageShown always return true.
		this(settings, info, null);
	}

	public AddAudioFromFcbhWizardApiKeyPage(Settings settings, AddAudioFromFcbhInfo info, AddBooksInfo booksInfo) {
		super(settings);
		mInfo = info;
		mBooksInfo = booksInfo;
		final int GAP_BETWEEN_COLUMNS = 6;
		final int GAP_TO_FILL = 10;
		final int COLUMN1_WIDTH = 12;
		final int COLUMN2_WIDTH = 70;
		final int COLUMN3_WIDTH = 180;
		final int COLUMN4_WIDTH = 20;
		final int ROW_HEIGHT = 15;
		final int GAP_BETWEEN_ROWS = 12;
		final int FIRST_ROW_HEIGHT = 18;
		FormLayout layout = new FormLayout(COLUMN1_WIDTH + "dlu," + GAP_BETWEEN_COLUMNS + "dlu," + COLUMN2_WIDTH +
				"dlu," + COLUMN3_WIDTH + "dlu," + GAP_TO_FILL + "dlu:grow," + COLUMN4_WIDTH + "dlu",
				FIRST_ROW_HEIGHT + "dlu, pref," + GAP_BETWEEN_ROWS + "dlu," + ROW_HEIGHT + "dlu");
		setLayout(layout);

		LinkLabel lnkLabel = new LinkLabel(getString("Add_Video_Wizard_Api_Key_Page_Info"));
		// The clicked link's text is ignored; any link in the label opens the key request website.
		lnkLabel.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				FileUtils.viewWebsite("https://4.dbt.io/api_key/request");
			}
		});
		add(lnkLabel, "2, 2, 4, 1");

		JLabel lbl = buildLabel(getString("Add_Video_Wizard_Api_Key"));
		add(lbl, "3, 4, 1, 1");
		// When the settings contain this fixed key, a password field replaces the plain field; the
		// text is read and saved the same way in both cases.
		final String HARD_KEY = "2427-4C4B-4CBA-AEC6";
		// In presentation mode the API key is masked
		boolean presentationMode = getSettings().hasKey(HARD_KEY);
		txtApiKey = presentationMode ? new JPasswordField() : new JTextField();
		// The saved key is set before the listener is attached at the next step, so prefilling
		// does not trigger a save.
		txtApiKey.setText(getSavedApiKey());
		add(txtApiKey, "4, 4, 1, 1");
		// Every keystroke saves at once, so the key is stored even if the user leaves the wizard
		// without clicking Next.
		txtApiKey.getDocument().addDocumentListener((SimpleDocumentListener) e -> apiChanged());
	}

	/**
	 * Falls back only when the first preference is empty. For example, an empty first key and a
	 * second key of "K" return "K", and two empty keys return "".
	 */
	private String getSavedApiKey() {
		String apiKey = getSettings().getPreference(PREF_BIBLE_BRAIN_API_KEY, "");
		// Fall back to the Gospel Films key
		if (apiKey.isEmpty()) {
			apiKey = getSettings().getPreference(PREF_GOSPEL_FILMS_API_KEY, "");
		}
		return apiKey;
	}

	private void apiChanged() {
		notifyPageContentsChanged();
		save();
	}

	@Override
	public boolean isPageShown() {
		if (mBooksInfo != null) {
			return mBooksInfo.getType() == AddBooksType.AUDIO_ONLY &&
					mBooksInfo.isDownloadFromFcbh();
		} else {
			return true;
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Add_Video_Wizard_Api_Key_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Audio_From_FCBH_Wizard_Api_Key_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public void save() {
		// Surrounding spaces are dropped before storing. An empty key is still saved, which clears
		// both preferences.
		String apiKey = txtApiKey.getText().trim();
		mInfo.setApiKey(apiKey);
		getSettings().setPreference(PREF_BIBLE_BRAIN_API_KEY, apiKey);
		getSettings().setPreference(PREF_GOSPEL_FILMS_API_KEY, apiKey);
	}

	@Override
	public boolean canNext() {
		// A field containing only spaces counts as empty and blocks Next.
		return !txtApiKey.getText().trim().isEmpty();
	}
}

/*
 * Shows a wizard page that collects the Bible Brain API key needed to download audio from FCBH.
 * The page appears only when no key is saved yet. When it is built with add-books info, it also
 * needs an audio-only, download-from-FCBH choice. Each edit copies the trimmed key into the shared
 * info and tells the wizard to recheck canNext, so Next is enabled once the field is not blank.
 * Next stores the key in settings when the checkbox is ticked. A key that was already saved is
 * copied into the info when the page is built.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainApiKey;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;

public class AddAudioFromFcbhWizardApiKeyPage extends BaseWizardPage
{
	private final AddAudioFromFcbhInfo mInfo;
	private final AddBooksInfo mBooksInfo;
	private final JTextField txtApiKey;
	private final JCheckBox chkSaveInSettings;

	/**
	 * Read once at construction, so a key saved later by this page does not change whether the
	 * page is shown or whether save writes the field.
	 */
	private final boolean mApiKeySaved;

	public AddAudioFromFcbhWizardApiKeyPage(Settings settings, AddAudioFromFcbhInfo info)
	{
		this(settings, info, null);
	}

	public AddAudioFromFcbhWizardApiKeyPage(Settings settings, AddAudioFromFcbhInfo info,
		AddBooksInfo booksInfo)
	{
		super(settings);

		mInfo = info;
		mBooksInfo = booksInfo;
		mApiKeySaved = BibleBrainApiKey.isSaved(settings);
		if (mApiKeySaved)
		{
			mInfo.setApiKey(BibleBrainApiKey.get(settings));
		}

		FormLayout layout = new FormLayout(
			"12dlu, 6dlu, 70dlu, 180dlu, 10dlu:grow, 20dlu", // columns
			"18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu"); // rows
		setLayout(layout);

		LinkLabel lnkLabel = new LinkLabel(getString("Add_Video_Wizard_Api_Key_Page_Info"));
		lnkLabel.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				FileUtils.viewWebsite("https://4.dbt.io/api_key/request");			}
		});
		add(lnkLabel, "2, 2, 4, 1");

		JLabel lbl;
		lbl = buildLabel(getString("Add_Video_Wizard_Api_Key")); // Field Label
		add(lbl, "3, 4, 1, 1");

		// When the settings hold this key, typed text is masked by a password field instead of a
		// plain text field.
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6"); // TODO: Perform smarter logic here
		txtApiKey = (presentationMode ? new JPasswordField() : new JTextField());
		add(txtApiKey, "4, 4, 1, 1");
		// Every insert or removal runs apiChanged, so the info and the Next button follow the
		// field on each keystroke.
		txtApiKey.getDocument().addDocumentListener((SimpleDocumentListener) e -> apiChanged() );

		chkSaveInSettings = new JCheckBox(getString("Add_Video_Wizard_Api_Key_Save_In_Settings"));
		// Ticked by default, so the key is stored in settings unless the user unticks the box.
		chkSaveInSettings.setSelected(true);
		add(chkSaveInSettings, "4, 6, 1, 1");
	}

	private void apiChanged()
	{
		notifyPageContentsChanged();
		save();
	}

	@Override
	public boolean isPageShown()
	{
		boolean result = !mApiKeySaved; // Only show this page if the API key hasn't already been saved
		// With the one-argument constructor mBooksInfo is null, and only the saved-key flag
		// decides.
		if (result && mBooksInfo != null)
		{
			result = (mBooksInfo.getType() == AddBooksType.AUDIO_ONLY &&
				mBooksInfo.isDownloadFromFcbh());
		}
		return result;
	}

	@Override
	public String getPageTitle()
	{
		return getString("Add_Video_Wizard_Api_Key_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Api_Key_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		save();
		if (chkSaveInSettings.isSelected())
		{
			// The key is saved trimmed, matching what save put into the info. Returning true lets
			// the wizard move on whatever the checkbox state.
			BibleBrainApiKey.save(getSettings(), txtApiKey.getText().trim());
		}

		return true;
	}

	@Override
	public void save()
	{
		// When a key was already saved, the info keeps that key and the text field is ignored.
		if (!mApiKeySaved)
		{
			mInfo.setApiKey(txtApiKey.getText().trim());
		}
	}

	@Override
	public boolean canNext()
	{
		// Whitespace alone counts as empty, so Next stays disabled.
		return !txtApiKey.getText().trim().isEmpty();
	}
}

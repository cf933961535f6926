/*
 * Collects the API key needed for gospel film clips, on a wizard page shown only when no key is
 * stored in settings. The typed key goes into AddVideoInfo on every edit. On Next it is also
 * written to settings if the checkbox stays ticked. When a key was already saved, the constructor
 * copies it into the info instead and the page stays hidden.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.video.AddVideoInfo;
import org.renvaren.app.builder.common.dialog.video.AddVideoType;
import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainApiKey;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;

public class AddVideoWizardApiKeyPage extends BaseWizardPage
{
	private final AddVideoInfo mInfo;
	private final JTextField txtApiKey;
	private final JCheckBox chkSaveInSettings;
	private final boolean mApiKeySaved;

	public AddVideoWizardApiKeyPage(Settings settings, AddVideoInfo info)
	{
		super(settings);
		
		mInfo = info;
		// isPageShown and save both read this flag, which is fixed at construction, so a key
		// stored in settings later does not change them.
		mApiKeySaved = BibleBrainApiKey.isSaved(settings);
		// Copying the stored key here gives later pages a key even though this page is skipped.
		if (mApiKeySaved)
			mInfo.setDBP4ApiKey(BibleBrainApiKey.get(settings));
		
		FormLayout layout = new FormLayout(
			"12dlu, 6dlu, 70dlu, 180dlu, 10dlu:grow, 20dlu",
			"18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu");
		setLayout(layout);
		
		LinkLabel lnkLabel = new LinkLabel(getString("Add_Video_Wizard_Api_Key_Page_Info"));
		lnkLabel.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				FileUtils.viewWebsite("https://4.dbt.io/api_key/request");
			}
		});
		add(lnkLabel, "2, 2, 4, 1");
		JLabel lbl = buildLabel(getString("Add_Video_Wizard_Api_Key"));
		add(lbl, "3, 4, 1, 1");
		// When the settings hold this key, a JPasswordField masks the typed key. Since it is also
		// a JTextField, the rest of the page treats both the same way.
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
		txtApiKey = presentationMode ? new JPasswordField() : new JTextField();
		add(txtApiKey, "4, 4, 1, 1");
		// Every keystroke re-checks canNext through notifyPageContentsChanged and pushes the
		// trimmed key into the info.
		txtApiKey.getDocument().addDocumentListener((SimpleDocumentListener)e -> apiChanged());

		chkSaveInSettings = new JCheckBox(getString("Add_Video_Wizard_Api_Key_Save_In_Settings"));
		// Ticked by default, so Next stores the key in settings unless the user clears it.
		chkSaveInSettings.setSelected(true);
		add(chkSaveInSettings, "4, 6, 1, 1");
	}
	
	private void apiChanged() {
		notifyPageContentsChanged();
		save();
	}
	
	@Override
	public String getPageTitle() {
		return getString("Add_Video_Wizard_Api_Key_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Video_Wizard_Api_Key_Page_Subtitle");
	}
	
	@Override
	protected boolean onNextButtonClick() {
		save();
		// The settings copy stores the same trimmed key as the info.
		if (chkSaveInSettings.isSelected())
			BibleBrainApiKey.save(getSettings(), txtApiKey.getText().trim());
		return true;
	}

	@Override
	public boolean isPageShown() {
		return (mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS) &&
			!mApiKeySaved;
	}

	@Override
	public void save() {
		if (!mApiKeySaved)
			mInfo.setDBP4ApiKey(txtApiKey.getText().trim());
	}
	
	@Override
	public boolean canNext() {
		// Whitespace-only input counts as empty, matching the trim that save applies.
		return (!txtApiKey.getText().trim().isEmpty());
	}
}

/*
 * Shows a wizard page that collects the API key used to fetch gospel film clips. The page appears
 * only when the chosen video type is gospel film clips. The key field starts with the value stored
 * in preferences. Each edit trims the key, writes it both to the shared AddVideoInfo and to
 * preferences, and re-checks whether Next is allowed. Next is enabled only while the trimmed key
 * is not empty.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.video.AddVideoInfo;
import org.renvaren.app.builder.common.dialog.video.AddVideoType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;

public class AddVideoWizardApiKeyPage extends BaseWizardPage {
	/**
	 * Preference name under which the last entered key is remembered between sessions.
	 */
	private static final String PREF_GOSPEL_FILMS_API_KEY = "gospel-films-api-key";
	private final AddVideoInfo mInfo;
	private final JTextField txtApiKey;
	public AddVideoWizardApiKeyPage(Settings settings, AddVideoInfo info) {
		super(settings);
		mInfo = info;
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 70dlu, 180dlu, 10dlu:grow, 20dlu",
				"18dlu, pref, 12dlu, 15dlu"
		);
		setLayout(layout);
		
		LinkLabel lnkLabel = new LinkLabel(getString("Add_Video_Wizard_Api_Key_Page_Info"));
		// Clicking any link in the info text opens the key-request website in the browser,
		// whatever link text was clicked.
		lnkLabel.setListener(new LinkClickListener() {
			@Override
			public void onLinkClicked(String link) {
				FileUtils.viewWebsite("https://4.dbt.io/api_key/request");
			}
		});
		add(lnkLabel, "2, 2, 4, 1");

		JLabel lbl = buildLabel(getString("Add_Video_Wizard_Api_Key"));
		add(lbl, "3, 4, 1, 1");
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
		// When settings contain this key, a password field is used so the key is masked on screen;
		// otherwise the key is shown as plain text.
		txtApiKey = presentationMode ? new JPasswordField() : new JTextField();
		txtApiKey.setText(getSettings().getPreference(PREF_GOSPEL_FILMS_API_KEY, ""));
		add(txtApiKey, "4, 4, 1, 1");
		
		// Every insert or remove in the field triggers apiChanged, so the key is saved on each
		// keystroke, not only when Next is pressed.
		txtApiKey.getDocument().addDocumentListener((SimpleDocumentListener) e -> apiChanged());

	}
	
	private void apiChanged() {
		// Lets the wizard re-query canNext so the Next button follows the field's contents.
		notifyPageContentsChanged();
		this.save();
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
		return true;
	}
	
	@Override
	public boolean isPageShown() {
		return mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS;
	}
	
	@Override
	public void save() {
		// Trimming here and in canNext keeps both in step, so a key of only spaces is saved as
		// empty and also blocks Next.
		String apiKey = txtApiKey.getText().trim();
		mInfo.setDBP4ApiKey(apiKey);
		getSettings().setPreference(PREF_GOSPEL_FILMS_API_KEY, apiKey);
	}
	
	@Override
	public boolean canNext() {
		return !txtApiKey.getText().trim().isEmpty();
	}
}

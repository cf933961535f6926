/*
 * Wizard page that collects the provider's API key and, for the CUSTOM service, an authorization
 * header type, reading and writing the AIProvider passed in. updatePage loads the fields from the
 * provider when the page is built and again in initialise, and save writes them back. The Next
 * button saves and always lets the wizard move on. isPageShown limits the page to CUSTOM
 * providers.
 */
package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.AIAuthHeaderTypeComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AssistantProviderCustomApiKeyPage extends BaseWizardPage {

	private final JTextField txtProviderApiKey;
	private final AIAuthHeaderTypeComboBox cbxAuthHeaderType;
	private final JLabel lblAuthorization;

	private final AIProvider mProvider;

	public AssistantProviderCustomApiKeyPage(Settings settings, AIProvider provider) {
		super(settings);
		mProvider = provider;

		// Rows 2, 4, 6 and 8 hold the prompt, the key field, the header label and the header
		// combo, with spacing rows between them.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu:grow, 12dlu",
		// @formatter:off
		//         1        2        3       4         5        6       7       8
				"18dlu, pref, 6dlu, 15dlu, 12dlu, pref, 4dlu, 15dlu");
		// @formatter:on
		setLayout(layout);

		AIProviderService providerService = mProvider.getProviderService();
		// A null service gives an empty name in the prompt instead of failing.
		String providerName = (providerService != null) ? providerService.getDisplayName() : "";
		JLabel lbl = buildMultiLineLabel(StringUtils.format(getString("AI_Provider_Specify_API_Key"), providerName));
		add(lbl, "2, 2, 6, 1");

		// Hide the API key when in presentation mode
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
		// In presentation mode a JPasswordField masks the key; both field types are JTextField, so
		// the getText and setText calls work on either.
		txtProviderApiKey = presentationMode ? new JPasswordField() : new JTextField();
		add(txtProviderApiKey, "3, 4, 5, 1");

		lblAuthorization = buildLabel(getString("AI_Provider_Authorization_Header_Info"));
		add(lblAuthorization, "2, 6, 6, 1");

		cbxAuthHeaderType = new AIAuthHeaderTypeComboBox();
		add(cbxAuthHeaderType, "3, 8, 5, 1");

		updatePage();
	}

	@Override
	public void save() {
		// The key is trimmed, so leading and trailing spaces in the field are not stored.
		mProvider.setApiKey(txtProviderApiKey.getText().trim());
		// The header type is written only for CUSTOM, the same case in which updatePage shows the
		// combo.
		if (mProvider.getProviderService() == AIProviderService.CUSTOM) {
			mProvider.setAuthHeaderType(cbxAuthHeaderType.getSelectedAuthHeaderType());
		}
	}

	@Override
	public void initialise() {
		updatePage();
	}

	private void updatePage() {
		txtProviderApiKey.setText(mProvider.getApiKey());
		boolean isCustom = (mProvider.getProviderService() == AIProviderService.CUSTOM);
		lblAuthorization.setVisible(isCustom);
		cbxAuthHeaderType.setVisible(isCustom);
		if (isCustom) {
			cbxAuthHeaderType.setSelectedAuthHeaderType(mProvider.getAuthHeaderType());
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Assistant_Provider_API_Key_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Assistant_Provider_API_Key_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		return (mProvider.getProviderService() == AIProviderService.CUSTOM);
	}

	@Override
	protected boolean onNextButtonClick() {
		save();

		// There is no validation, so an empty key is accepted.
		return true;
	}
}

/*
 * A wizard page for entering the API key of a provider whose service is CUSTOM, together with the
 * type of authorization header it sends. The constructor builds the form and calls updatePage,
 * which copies the provider's current values into the controls. initialise repeats that copy.
 * save, which onNextButtonClick calls, writes the trimmed key back and also writes the header type
 * for CUSTOM. isPageShown limits the page to CUSTOM providers.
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

public class AssistantProviderCustomApiKeyPage extends BaseWizardPage {
	private final AIProvider mProvider;
	private final JTextField txtProviderApiKey;
	private final AIAuthHeaderTypeComboBox cbxAuthHeaderType;
	private final JLabel lblAuthorization;
	
	public AssistantProviderCustomApiKeyPage(Settings settings, AIProvider provider) {
		super(settings);
		mProvider = provider;
		
		// Content uses columns 2 to 7, between 12dlu margins. Rows 4 and 8 are fixed at 15dlu to
		// hold the key field and the combo box.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu:grow, 12dlu", 
				"18dlu,pref,6dlu,15dlu,12dlu,pref,4dlu,15dlu");
		setLayout(layout);
		
		AIProviderService providerService = mProvider.getProviderService();
		// A provider with no service yet gets an empty name, so the format below still has an
		// argument.
		String providerName = (providerService != null) ? providerService.getDisplayName() : "";
		
		// The localised text is used as a format string, with the provider's display name as its
		// only argument.
		JLabel lbl = buildMultiLineLabel(String.format(getString("AI_Provider_Specify_API_Key"), providerName));
		add(lbl, "2, 2, 6, 1");
		
		// If in presentation mode, then show dots instead of text (i.e. no accidents)
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
		// JPasswordField extends JTextField, so the field's type and the getText/setText calls
		// below work in either mode.
		txtProviderApiKey = presentationMode ? new JPasswordField() : new JTextField();
		add(txtProviderApiKey, "3, 4, 5, 1");

		lblAuthorization = buildLabel(getString("AI_Provider_Authorization_Header_Info"));
		add(lblAuthorization, "2, 6, 6, 1");
		
		cbxAuthHeaderType = new AIAuthHeaderTypeComboBox();
		add(cbxAuthHeaderType, "3, 8, 5, 1");

		// All controls must be assigned before this call, because updatePage writes into each of
		// them.
		updatePage();
	}
	@Override
	public void save() {
		// Trimming drops pasted whitespace, so "  abc\n" is stored as "abc".
		mProvider.setApiKey(txtProviderApiKey.getText().trim());
		// For any other service the stored header type is left untouched, even though the combo
		// box exists.
		if (mProvider.getProviderService() == AIProviderService.CUSTOM) {
			mProvider.setAuthHeaderType(cbxAuthHeaderType.getSelectedAuthHeaderType());
		}
	}
	@Override
	public void initialise() {
		updatePage();
	}
	private void updatePage() {
		// Update the current api key
		txtProviderApiKey.setText(mProvider.getApiKey());
		
		// Update the display of the authorization controls
		boolean isCustom = (mProvider.getProviderService() == AIProviderService.CUSTOM);
		// The label and combo box are hidden rather than removed, so their layout rows stay
		// reserved.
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
		// Store the information as the user changes it.
		save();
	
		// No validation is done, so the result is always true once the values are saved.
		return true;
	}
}

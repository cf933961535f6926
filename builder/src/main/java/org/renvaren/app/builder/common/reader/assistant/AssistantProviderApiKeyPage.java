/*
 * A wizard page for providers whose service is neither CUSTOM nor GLOO, showing three
 * service-specific links and a single API-key field. The constructor builds the form and calls
 * updatePage, which points the links at AIUrls addresses for the current service and loads the
 * stored key. initialise refreshes the links and key the same way. save, which onNextButtonClick
 * calls, writes back only the trimmed key.
 */
package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.AIUrls;

public class AssistantProviderApiKeyPage extends BaseWizardPage {
	private final AIProvider mProvider;
	private final JTextField txtProviderApiKey;
	private final LinkLabel lblLinkAccount;
	private final LinkLabel lblLinkBilling;
	private final LinkLabel lblLinkApiKey;
	
	public AssistantProviderApiKeyPage(Settings settings, AIProvider provider) {
		super(settings);
		mProvider = provider;
		
		// Rows 4, 6 and 8 hold the links, row 10 the instruction text, and the fixed 15dlu row 12
		// the key field.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu:grow, 12dlu", 
				"18dlu,pref,6dlu,pref,6dlu,pref,6dlu,pref,16dlu,pref,4dlu,15dlu");
		setLayout(layout);
		
		AIProviderService providerService = mProvider.getProviderService();
		String providerName = (providerService != null) ? providerService.getDisplayName() : "";
		
		JLabel lbl = buildMultiLineLabel(getString("AI_Provider_Settings_Info"));
		add(lbl, "2, 2, 6, 1");
		
		lblLinkAccount = new LinkLabel(getString("AI_Provider_Settings_Info_1"));
		add(lblLinkAccount, "3, 4, 5, 1");
		
		lblLinkBilling = new LinkLabel(getString("AI_Provider_Settings_Info_2"));
		add(lblLinkBilling, "3, 6, 5, 1");
		
		lblLinkApiKey = new LinkLabel(getString("AI_Provider_Settings_Info_3"));
		add(lblLinkApiKey, "3, 8, 5, 1");
		
		lbl = buildMultiLineLabel(getString("AI_Provider_Specify_API_Key"));
		add(lbl, "2, 10, 6, 1");
		
		// If in presentation mode, then show dots instead of text (i.e. no accidents)
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
		// Both field types share the JTextField API used by save and updatePage.
		txtProviderApiKey = presentationMode ? new JPasswordField() : new JTextField();
		add(txtProviderApiKey, "3, 12, 5, 1");

		updatePage();
	}
	@Override
	public void save() {
		// Only the key is written; other provider settings are left alone.
		mProvider.setApiKey(txtProviderApiKey.getText().trim());
	}
	@Override
	public void initialise() {
		updatePage();
	}
	private void updatePage() {
		// Update the link labels
		AIProviderService service = mProvider.getProviderService();
		// The links are recomputed on each update, so a change of service between calls shows the
		// right URLs.
		lblLinkAccount.setWebsiteLink(AIUrls.getSignInWebsite(service));
		lblLinkBilling.setWebsiteLink(AIUrls.getBillingWebsite(service));
		lblLinkApiKey.setWebsiteLink(AIUrls.getApiKeysWebsite(service));
				
		// Update the current api key
		txtProviderApiKey.setText(mProvider.getApiKey());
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
		AIProviderService service = mProvider.getProviderService();
		// This is the complement of the CUSTOM and GLOO pages' conditions, so exactly one of the
		// three key pages applies to any service. A null service also shows this page.
		return (service != AIProviderService.CUSTOM && service != AIProviderService.GLOO);
	}
	@Override
	protected boolean onNextButtonClick() {
		// Store the information as the user changes it.
		save();
	
		return true;
	}
}

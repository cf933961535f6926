/*
 * A wizard page for GLOO providers, letting the user choose between a plain API key and OAuth
 * client credentials. Three link labels point to service-specific sign-in, billing and API-key
 * pages taken from AIUrls. Clicking either radio button runs updateControls, which enables only
 * the inputs of the chosen method. updatePage loads the provider's method and all three stored
 * values into the controls, then calls updateControls. save, also run by onNextButtonClick, writes
 * the selected method and only that method's fields.
 */
package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.AIUrls;
import org.renvaren.app.lib.common.ai.AuthenticationMethod;

public class AssistantProviderApiCredentialsPage extends BaseWizardPage {
	private final AIProvider mProvider;
	private final JRadioButton radApiKey;
	private final JRadioButton radClientCredentials;
	private final JTextField txtApiKey;
	private final JLabel lblClientId;
	private final JTextField txtClientId;
	private final JLabel lblClientSecret;
	private final JTextField txtClientSecret;
	private final LinkLabel lblLinkAccount;
	private final LinkLabel lblLinkBilling;
	private final LinkLabel lblLinkApiKey;
	
	public AssistantProviderApiCredentialsPage(Settings settings, AIProvider provider) {
		super(settings);
		mProvider = provider;
		
		// Rows 4, 6 and 8 hold the links and row 10 holds the method text. Rows 12, 14, 16 and 18
		// hold the key, the client-credentials option, the client ID and the secret.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 84dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu:grow, 12dlu", 
				"18dlu,pref,6dlu,pref,6dlu,pref,6dlu,pref,16dlu,pref,6dlu,pref,12dlu,pref,6dlu,pref,6dlu,pref,12dlu");
		setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("AI_Provider_Settings_Info"));
		add(lbl, "2, 2, 6, 1");
		
		lblLinkAccount = new LinkLabel(getString("AI_Provider_Settings_Info_1"));
		add(lblLinkAccount, "3, 4, 5, 1");
		
		lblLinkBilling = new LinkLabel(getString("AI_Provider_Settings_Info_2"));
		add(lblLinkBilling, "3, 6, 5, 1");
		
		lblLinkApiKey = new LinkLabel(getString("AI_Provider_Settings_Info_3"));
		add(lblLinkApiKey, "3, 8, 5, 1");
		
		JLabel lblAuthMethodInfo = buildMultiLineLabel(getString("AI_Provider_Authentication_Method_Info"));
		add(lblAuthMethodInfo, "2, 10, 6, 1");
		
		// If in presentation mode, then show dots instead of text (i.e. no accidents)
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
		
		radApiKey = new JRadioButton(getString("AI_Provider_Authentication_Method_API_Key"));
		radApiKey.addActionListener((ActionEvent e) -> updateControls());
		add(radApiKey, "3, 12, 2, 1");
		
		txtApiKey = presentationMode ? new JPasswordField() : new JTextField();
		add(txtApiKey, "4, 12, 4, 1");

		radClientCredentials = new JRadioButton(getString("AI_Provider_Authentication_Method_Client_Credentials"));
		radClientCredentials.addActionListener((ActionEvent e) -> updateControls());
		add(radClientCredentials, "3, 14, 5, 1");
		
		// The group keeps the two buttons mutually exclusive, so selecting one clears the other.
		ButtonGroup btnAuthMethodGroup = new ButtonGroup();
		btnAuthMethodGroup.add(radApiKey);
		btnAuthMethodGroup.add(radClientCredentials);

		lblClientId = buildLabel(getString("AI_Provider_Client_ID"));
		add(lblClientId, "3, 16, 2, 1");
		
		// Only the API key and the secret are masked in presentation mode; the client ID always
		// shows its text.
		txtClientId = new JTextField();
		add(txtClientId, "4, 16, 4, 1");
		
		lblClientSecret = buildLabel(getString("AI_Provider_Client_Secret_Key"));
		add(lblClientSecret, "3, 18, 2, 1");
		
		txtClientSecret = presentationMode ? new JPasswordField() : new JTextField();
		add(txtClientSecret, "4, 18, 4, 1");
	
		// Indent some labels
		Border labelIndent = new EmptyBorder(0, 20, 0, 0);
		lblClientId.setBorder(labelIndent);
		lblClientSecret.setBorder(labelIndent);
		
		updatePage();
	}
	@Override
	public void save() {
		// Any state other than the client-credentials button being selected is saved as API_KEY.
		AuthenticationMethod method = radClientCredentials.isSelected() ? 
				AuthenticationMethod.OAUTH_CLIENT_CREDENTIALS : AuthenticationMethod.API_KEY;
		mProvider.setAuthenticationMethod(method);
		// The inputs of the method not chosen are not written, so the provider keeps its earlier
		// values for them.
		if (method == AuthenticationMethod.OAUTH_CLIENT_CREDENTIALS) {
			mProvider.setClientId(txtClientId.getText().trim());
			mProvider.setClientSecret(txtClientSecret.getText().trim());
		} else {
			mProvider.setApiKey(txtApiKey.getText().trim());
		}
	}
	@Override
	public void initialise() {
		updatePage();
	}
	
	private void updatePage() {
		// Update the link labels
		AIProviderService service = mProvider.getProviderService();
		// The links are recomputed on each update because the provider's service can change
		// between calls.
		lblLinkAccount.setWebsiteLink(AIUrls.getSignInWebsite(service));
		lblLinkBilling.setWebsiteLink(AIUrls.getBillingWebsite(service));
		lblLinkApiKey.setWebsiteLink(AIUrls.getApiKeysWebsite(service));

		// Update the current controls
		boolean useClientCredentials = mProvider.getAuthenticationMethod() == 
				AuthenticationMethod.OAUTH_CLIENT_CREDENTIALS;
		// A method other than OAUTH_CLIENT_CREDENTIALS, including null, selects the API-key
		// button.
		radApiKey.setSelected(!useClientCredentials);
		radClientCredentials.setSelected(useClientCredentials);
		// All three fields are filled whatever the method, so switching buttons shows the values
		// already stored.
		txtApiKey.setText(mProvider.getApiKey());
		txtClientId.setText(mProvider.getClientId());
		txtClientSecret.setText(mProvider.getClientSecret());
		
		// setSelected does not fire ActionEvents, so the radio listeners do not run here and the
		// enabled states must be set explicitly.
		updateControls();
	}
	private void updateControls() {
		boolean useClientCredentials = radClientCredentials.isSelected();
		// Disabled fields keep their text; save simply ignores them.
		txtApiKey.setEnabled(!useClientCredentials);
		lblClientId.setEnabled(useClientCredentials);
		txtClientId.setEnabled(useClientCredentials);
		lblClientSecret.setEnabled(useClientCredentials);
		txtClientSecret.setEnabled(useClientCredentials);
	}
	@Override
	public String getPageTitle() {
		return getString("Assistant_Provider_API_Credentials_Page_Title");
	}
	@Override
	public String getPageSubtitle() {
		return getString("Assistant_Provider_API_Credentials_Page_Subtitle");
	}
	@Override
	public boolean isPageShown() {
		// Only GLOO providers see this page.
		return mProvider.getProviderService() == AIProviderService.GLOO;
	}
	@Override
	protected boolean onNextButtonClick() {
		// Store the information as the user changes it.
		save();
	
		return true;
	}
}

/*
 * Lets the user edit one AI provider's base URL, API key, authorization header type and model,
 * using one of two layouts chosen by whether the provider service is CUSTOM. Every text edit and
 * combo selection calls save(), which copies the current field values into the provider object,
 * and update() copies the provider's values back into the fields. While update() runs,
 * mPauseListeners is set so that the document events caused by its own setText calls don't trigger
 * save() and write half-filled values back. Controls that exist in only one layout stay null in
 * the other, and save(), update() and enableDisableControls() check for that.
 */
package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.components.AIAuthHeaderTypeComboBox;
import org.renvaren.app.builder.common.components.AIModelComboBox;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.AIUrls;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AssistantProviderSettingsPanel extends BasePanel {
	
	//region Constructor
	
	public AssistantProviderSettingsPanel(Settings settings, AIProvider provider) {
		super(settings);
		// The provider must be set before a form is built, because both builders read
		// getProviderService() from it.
		mProvider = provider;
		
		// The custom layout adds base URL and authorization header fields and takes the model only
		// as free text; the other layout offers a model combo with an "other" text box beside it.
		if (provider.getProviderService() == AIProviderService.CUSTOM) {
			buildFormForCustomProvider();
		} else {
			buildForm();
		}
		// Fills the freshly built controls from the provider; listeners are paused during this.
		update();
	}
	//endregion
	
	//region Member variables
	
	private AIProvider mProvider;
	private JTextField txtProviderApiKey;
	/**
	 * Created only by buildForm(); it stays null for a custom provider.
	 */
	private AIModelComboBox cbxProviderModel;
	/**
	 * True only while update() is writing into the controls, so save() ignores the resulting
	 * events.
	 */
	private boolean mPauseListeners = false;
	private JTextField txtProviderModel;
	/**
	 * Created only by buildFormForCustomProvider(); it stays null otherwise.
	 */
	private JTextField txtCustomProviderBaseUrl;
	private AIAuthHeaderTypeComboBox cbxAuthHeaderType;
	
	//endregion
	
	private void buildForm() {
		// Constraints such as "2, 2, 6, 1" give column, row, column span and row span in this
		// grid, and the row numbers in the comments match those rows.
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, " +					// left/top margins, 1, 2
				"60dlu, 60dlu, " +					// ai api key, model label
				"10dlu:grow, 6dlu, 70dlu:grow, " +	// models provider, other, model
				"12dlu",							// right margin, 8
				"12dlu, " +							// top margin, 1
				"12dlu, 2dlu, pref, " +				// ai api key title, 2-4
				"4dlu, pref, " +					// sign in text, 5-6
				"4dlu, pref, " +					// billing, 7-8
				"4dlu, pref, " +					// api keys text, 9-10
				"16dlu, pref, " +					// specify api key, 11-12
				"4dlu, 15dlu, " +					// api key, 13-14
				"12dlu, 12dlu, " +					// model title, blank line 15-16
				"2dlu, pref, " +					// models link text, 17-18
				"4dlu, 15dlu, " +					// models text, model, 19-20
				"12dlu, pref");						// usage info, 21-22
		setLayout(layout);
		DocumentListener listener = createDocumentListener();
		
		AIProviderService providerService = getProviderService();
		// A null service gives an empty name, so the format strings and the resource key below can
		// still be built.
		String providerName = providerService != null ? providerService.getDisplayName() : "";

		// title - AI API Key
		JLabel lbl = buildBoldLabel(getString("AI_API_Key"));
		add(lbl, "2, 2, 6, 1");

		// info text
		lbl = buildMultiLineLabel(String.format(getString("AI_Provider_Settings_Info"), providerName));
		add(lbl, "2, 4, 6, 1");

		// add paragraphs of links
		LinkLabel lblLink = new LinkLabel(getString("AI_Provider_Settings_Info_1"));
		lblLink.setListener(createWebsiteListener(AIUrls.getSignInWebsite(providerService)));
		add(lblLink, "3, 6, 5, 1");	
		
		lblLink = new LinkLabel(getString("AI_Provider_Settings_Info_2"));
		lblLink.setListener(createWebsiteListener(AIUrls.getBillingWebsite(providerService)));
		add(lblLink, "3, 8, 5, 1");
		
		lblLink = new LinkLabel(getString("AI_Provider_Settings_Info_3"));
		lblLink.setListener(createWebsiteListener(AIUrls.getApiKeysWebsite(providerService)));
		add(lblLink, "3, 10, 5, 1");
		
		// Ai API Key
		lbl = buildMultiLineLabel(String.format(getString("AI_Provider_Specify_API_Key"), providerName));
		add(lbl, "2, 12, 6, 1");
		lbl = buildMultiLineLabel(getString("AI_API_Key"));
		add(lbl, "3, 14, 5, 1");
		// When the settings contain this key, the API key is entered in a password field that
		// masks its characters; both are JTextFields, so the rest of the code works the same.
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6"); 
		txtProviderApiKey = (presentationMode) ? new JPasswordField() : new JTextField();
		add(txtProviderApiKey, "4, 14, 4, 1");
		txtProviderApiKey.getDocument().addDocumentListener(listener);
		
		// AI Model
		lbl = buildBoldLabel(getString("AI_Model"));
		add(lbl, "2, 16, 6, 1");
		// The resource key comes from the display name with spaces replaced by underscores; for
		// example, a name "Foo Bar" gives "AI_Foo_Bar_Model_Info".
		lblLink = new LinkLabel(getString("AI_" + providerName.replace(' ', '_') + "_Model_Info"));
		lblLink.setListener(createWebsiteListener(AIUrls.getModelsWebsite(providerService)));
		add(lblLink, "2, 18, 6, 1");
		lbl = buildMultiLineLabel(getString("AI_Model"));
		add(lbl, "3, 20, 5, 1");
		cbxProviderModel = new AIModelComboBox();
		add(cbxProviderModel, "4, 20, 2, 1");
		// The combo is given the provider so it can list that provider's models.
		cbxProviderModel.setProvider(getProvider());
		cbxProviderModel.addActionListener(e -> {
			// A new selection is saved at once, which also shows or hides the "other" text box.
			save();
		});
		// text box for other model name
		txtProviderModel = new JTextField();
		// It shares row 20 with the combo and is visible only while "other" is selected.
		add(txtProviderModel, "7, 20, 1, 1");
		txtProviderModel.getDocument().addDocumentListener(listener);
		
		// Information about API usage
		String usageWebsite = AIUrls.getUsageWebsite(providerService);
		// The usage link is added only when the service has a non-blank usage website; otherwise
		// row 22 stays empty.
		if (StringUtils.isNotBlank(usageWebsite)) {
			lblLink = new LinkLabel(String.format(getString("AI_Provider_Usage_Info"), providerName));
			lblLink.setListener(createWebsiteListener(usageWebsite));
			add(lblLink, "2, 22, 6, 1");
		}
	}

	/**
	 * Build the form when the AI provider is custom.
	 */
	private void buildFormForCustomProvider() {
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, " +					// left/top margins, 1, 2
				"60dlu, 60dlu, " +					// ai api key, model label
				"10dlu:grow, 6dlu, 70dlu:grow, " +	// models provider, other, model
				"12dlu",							// right margin
				"12dlu, " +							// 1. top margin
				"12dlu, 2dlu, pref, " +				// 2-4, custom provider title
				"4dlu, 15dlu, " +					// 5-6, baseUrl info
				"12dlu, 12dlu, " +					// 7-8, AI API Key title
				"2dlu, pref, " +					// 9-10, specify API key info
				"4dlu, 15dlu, " +					// 11-12, api key
				"3dlu, 15dlu, " +					// 13-14, auth header type
				"12dlu, 12dlu, " +					// 15-16, Ai Model title
				"2dlu, pref, " +					// 17-18, model website info
				"4dlu, 15dlu");						// 19-20 model and text box
		setLayout(layout);
		DocumentListener listener = createDocumentListener();
		// Attached to the authorization header type combo box.
		ActionListener actionListener = e -> {
			// Changing the header type saves immediately, just as the text fields do.
			save();
		};
		
		AIProviderService providerService = getProviderService();
		String providerName = providerService != null ? providerService.getDisplayName() : "";

		// title - custom provider
		JLabel lbl = buildBoldLabel(getString("AI_Provider_Custom_Provider"));
		add(lbl, "2, 2, 6, 1");
		
		// baseUrl
		lbl = buildMultiLineLabel(getString("AI_Provider_Custom_Provider_Base_URL_Info"));
		add(lbl, "2, 4, 6, 1");
		lbl = buildMultiLineLabel(getString("AI_Provider_Custom_Provider_Base_URL"));
		add(lbl, "3, 6, 1, 1");
		txtCustomProviderBaseUrl = new JTextField();
		add(txtCustomProviderBaseUrl, "4, 6, 4, 1");
		txtCustomProviderBaseUrl.getDocument().addDocumentListener(listener);
		
		// Ai API Key
		lbl = buildBoldLabel(getString("AI_API_Key"));
		add(lbl, "2, 8, 6, 1");
		lbl = buildMultiLineLabel(String.format(getString("AI_Provider_Specify_API_Key"), providerName));
		add(lbl, "2, 10, 6, 1");
		lbl = buildLabel(getString("AI_API_Key"));
		add(lbl, "3, 12, 5, 1");
		boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6"); 
		txtProviderApiKey = (presentationMode) ? new JPasswordField() : new JTextField();
		add(txtProviderApiKey, "4, 12, 4, 1");
		txtProviderApiKey.getDocument().addDocumentListener(listener);

		// authorization header type
		lbl = buildLabel(getString("AI_Provider_Authorization_Header"));
		add(lbl, "3, 14, 5, 1");
		cbxAuthHeaderType = new AIAuthHeaderTypeComboBox();
		add(cbxAuthHeaderType, "4, 14, 2, 1");
		cbxAuthHeaderType.addActionListener(actionListener);
		
		// AI Model
		lbl = buildBoldLabel(getString("AI_Model"));
		add(lbl, "2, 16, 6, 1");
		LinkLabel lblLink = new LinkLabel(getString("AI_" + providerName.replace(' ', '_') + "_Model_Info"));
		lblLink.setListener(createWebsiteListener(AIUrls.getModelsWebsite(providerService)));
		add(lblLink, "2, 18, 6, 1");
		lbl = buildMultiLineLabel(getString("AI_Model"));
		add(lbl, "3, 20, 5, 1");
		// text box for custom model name
		txtProviderModel = new JTextField();
		// With no model combo in this layout, the text box takes the combo's cell and is the only
		// source of the model name.
		add(txtProviderModel, "4, 20, 2, 1");
		txtProviderModel.getDocument().addDocumentListener(listener);
	}

	@NotNull
	private DocumentListener createDocumentListener() {
		// All three document events save, so each keystroke updates the provider.
		return new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				save();
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				save();
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				save();
			}
		};
	}
	
	//region private methods
	
	private void enableDisableControls() {
		
		// if the selected model is "other" then make sure the text field is visible
		// otherwise, hide the text field
		if (cbxProviderModel != null) {
			String model = StringUtils.nullToEmpty(cbxProviderModel.getSelectedModel());
			// In the custom layout there is no combo, so the model text box is never hidden.
			txtProviderModel.setVisible(model.equals("other"));
		}
	}
	
	public void save() {
		// Skipped while update() is repopulating the controls.
		if (!mPauseListeners) {
			AIProvider provider = getProvider();
			if (provider != null) {
				if (txtCustomProviderBaseUrl != null) {
					String baseUrl = txtCustomProviderBaseUrl.getText().trim();
					provider.setCustomBaseUrl(baseUrl);
				}
				// Values are trimmed before they are stored.
				provider.setApiKey(txtProviderApiKey.getText().trim());
				if (cbxAuthHeaderType != null) {
					provider.setAuthHeaderType(cbxAuthHeaderType.getSelectedAuthHeaderType());
				}
				// The model is null when there is no combo (custom layout), and then, as when
				// "other" is chosen, the text box supplies it; otherwise the combo's selection is
				// used.
				String model = (cbxProviderModel != null ?
						StringUtils.nullToEmpty(cbxProviderModel.getSelectedModel()) : null);
				if (model == null || model.equals("other")) {
					model = txtProviderModel.getText().trim();
				}
				provider.setModel(model);
			}
			enableDisableControls();
		}
	}

	@Override
	public void update() {
		// Prevents save() from running on the document events that the setText calls below fire.
		mPauseListeners = true;
		
		AIProvider provider = getProvider();
		if (provider != null) {
			if (txtCustomProviderBaseUrl != null) {
				txtCustomProviderBaseUrl.setText(provider.getCustomBaseUrl());
			}
			txtProviderApiKey.setText(provider.getApiKey());
			if (cbxAuthHeaderType != null) {
				cbxAuthHeaderType.setSelectedAuthHeaderType(provider.getAuthHeaderType());
			}
			if (cbxProviderModel != null) {
				// Refreshes the combo's list for this provider before a model is selected in it.
				cbxProviderModel.setProvider(provider);
			}
			// There are three cases: no model selects the first entry and clears the text; a model
			// the combo knows is selected directly; any other model name selects "other" and goes
			// into the text box.
			if (!provider.hasModel()) {
				if (cbxProviderModel != null) {
					cbxProviderModel.setSelectedIndex(0);
				}
				txtProviderModel.setText("");
			} else if (cbxProviderModel != null && cbxProviderModel.hasModel(provider.getModel())) {
				cbxProviderModel.setSelectedModel(provider.getModel());
				txtProviderModel.setText("");
			} else {
				if (cbxProviderModel != null) {
					cbxProviderModel.setSelectedModel("other");
				}
				txtProviderModel.setText(provider.getModel());
			}
		}
		enableDisableControls();
		
		// update() never calls save(), so filling the controls leaves the provider unchanged.
		mPauseListeners = false;
	}
	
	public AIProviderService getProviderService() {
		// Requires a non-null provider; the constructor calls this through the builders.
		return mProvider.getProviderService();
	}

	public AIProvider getProvider() {
		return mProvider;
	}
	
	public void setProvider(AIProvider provider) {
		// Only the reference changes; the controls keep their old values until update() is called.
		mProvider = provider;
	}

	private static LinkClickListener createWebsiteListener(String website) {
		// Each link opens the given website through FileUtils when clicked.
		return link -> FileUtils.viewWebsite(website);
	}
	
	//endregion
}

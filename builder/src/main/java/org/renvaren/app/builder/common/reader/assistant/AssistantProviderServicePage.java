package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.AIUrls;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This displays the AI provider service configuration page within the AI
 * provider configuration wizard.
 *
 */
public class AssistantProviderServicePage extends BaseWizardPage {
	
	private final AIProvider mProvider;
	private final AssistantProviderServiceComboBox cbxService;
	private final JLabel lblServiceInfo;
	private final LinkLabel lblProviderWebsite;
	private final JLabel lblCustomProviderInfo;
	private final JTextField txtCustomProviderBaseUrl;
	private final AssistantProviderChangeListener mListener;
	private boolean mPauseListeners;

	/**
	 * This constructor builds the AI provider service configuration page.
	 * 
	 * @param settings - Application settings
	 * @param provider - The AI provider configuration this page is modifying
	 * @param listener - An listener that will receive callbacks to know which
	 *     service the user has selected (may be null)
	 */
	public AssistantProviderServicePage(Settings settings,
								AIProvider provider, AssistantProviderChangeListener listener) {
		super(settings);
		mProvider = provider;
		mListener = listener;
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 120dlu, 30dlu:grow, 12dlu",
				"18dlu, pref, 6dlu, 15dlu, 12dlu, pref, 4dlu, pref, 12dlu, pref, 3dlu, 15dlu");
		setLayout(layout);

		// Fires both for user choices and for programmatic setSelectedService calls;
		// onServiceChanged filters the latter through mPauseListeners.
		ActionListener actionListener = e -> {
			onServiceChanged();
		};

		JLabel lbl = buildMultiLineLabel(getString("Assistant_Provider_Service_Info"));
		add(lbl, "2, 2, 3, 1");

		cbxService = new AssistantProviderServiceComboBox();
		add(cbxService, "3, 4, 1, 1");
		cbxService.addActionListener(actionListener);
		
		lblServiceInfo = new JLabel("");
		add(lblServiceInfo, "2, 6, 3, 1");
		
		lblProviderWebsite = new LinkLabel("");
		add(lblProviderWebsite, "2, 8, 3, 1");
		
		lblCustomProviderInfo = buildMultiLineLabel(getString("AI_Provider_Custom_Provider_Base_URL_Info"));
		add(lblCustomProviderInfo, "2, 10, 3, 1");
		
		txtCustomProviderBaseUrl = new JTextField();
		add(txtCustomProviderBaseUrl, "3, 12, 2, 1");
		
		// Must run after all controls exist, since updateServiceInfo and enableDisableControls
		// touch the labels and text field.
		updatePage();
	}
	
	/**
	 * The user has picked a different AI provider service, so save their
	 * selection to the AI provider configuration and update the display to match
	 * any service-specific details.
	 * 
	 * The listener, if any, is notified of the change.
	 */
	private void onServiceChanged() {
		// While updatePage is loading values into the controls, the listener must not write them
		// back or notify the listener, otherwise loading would look like a user change.
		if (!mPauseListeners) {
			save();
			updateServiceInfo();
			if (mListener != null) {
				mListener.onProviderServiceChanged(mProvider);
			}
		}
	}

	/**
	 * Save the user's current choice of AI provider service.
	 */
	@Override
	public void save() {
		// Skipped while the page is being filled, so the provider is not overwritten with a
		// partial selection.
		if (!mPauseListeners) {
			AIProviderService service = cbxService.getSelectedService();
			mProvider.setProviderService(service);
			if (service == AIProviderService.CUSTOM) {
				mProvider.setCustomBaseUrl(txtCustomProviderBaseUrl.getText());
			}
			// Visibility follows the combo box, so the custom URL controls appear as soon as
			// CUSTOM is saved.
			enableDisableControls();
		}
	}
	
	/**
	 * Show or hide controls based on the currently-selected item.
	 * 
	 * For a Custom provider service, extra controls are shown so they
	 * can enter the base URL.
	 */
	private void enableDisableControls() {
		AIProviderService service = cbxService.getSelectedService();
		
		// For a custom provider, we need to have the user enter an extra
		// base URL (endpoint) value for API calls.
		boolean isCustom = (service == AIProviderService.CUSTOM);
		lblCustomProviderInfo.setVisible(isCustom);
		txtCustomProviderBaseUrl.setVisible(isCustom);
	}
	

	/**
	 * We can initialise a newly-created UI page by updating the
	 * controls to match any current settings from the AI provider
	 * configuration.
	 */
	@Override
	public void initialise() {
		updatePage();
	}
	
	/**
	 * Update controls to match settings in the AI provider configuration.
	 */
	private void updatePage() {
		// Set before changing the combo box so the resulting action event is ignored; it must be
		// reset at the end or later user changes would never be saved.
		mPauseListeners = true;
		AIProviderService service = mProvider.getProviderService();
		cbxService.setSelectedService(service);
		updateServiceInfo();
		if (service == AIProviderService.CUSTOM) {
			if (mProvider.hasCustomBaseUrl()) {
				txtCustomProviderBaseUrl.setText(mProvider.getCustomBaseUrl());
			} else {
				txtCustomProviderBaseUrl.setText("https://");
			}
		}
		enableDisableControls();
		mPauseListeners = false;
	}
	
	/**
	 * This updates the labels with information about the currently-
	 * selected AI provider service.
	 */
	private void updateServiceInfo() {
		AIProviderService service = cbxService.getSelectedService();
		lblServiceInfo.setText("<html>" + AIUrls.getProviderServiceInfo(service) + "</html>");
		String website = AIUrls.getProviderWebsite(service);
		// The website label is wrapped in brackets and hidden entirely when the website is blank,
		// so no empty link shows.
		lblProviderWebsite.setText(StringUtils.isNotBlank(website) ? "[" + website + "]" : "");
		lblProviderWebsite.setWebsiteLink(website);
		lblProviderWebsite.setVisible(StringUtils.isNotBlank(website));
	}

	/**
	 * Return this page's title text that this wizard will automatically display
	 * on our behalf in the dialog's title.
	 */
	@Override
	public String getPageTitle() {
		return getString("Assistant_Provider_Service_Page_Title");
	}

	/**
	 * Return this page's subtitle text that this wizard will automatically
	 * display on our behalf in the dialog's title.
	 */
	@Override
	public String getPageSubtitle() {
		return getString("Assistant_Provider_Service_Page_Subtitle");
	}

	/**
	 * Proceed to the next page in the wizard, after making sure the user's
	 * current service selection is saved.
	 */
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}
}

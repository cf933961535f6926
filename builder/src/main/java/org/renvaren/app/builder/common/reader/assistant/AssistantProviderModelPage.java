package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.AIModelComboBox;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.AIUrls;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class is the wizard page to define an AI Provider's model.
 * 
 */
public class AssistantProviderModelPage extends BaseWizardPage {
	private final AIProvider mProvider;
	private final LinkLabel lblLink;
	private final AIModelComboBox cbxProviderModel;
	private final JTextField txtProviderModel;

	/**
	 * Constructor.
	 * @param settings app settings
	 * @param provider AI provider
	 */
	public AssistantProviderModelPage(Settings settings, AIProvider provider) {
		super(settings);
		mProvider = provider;
		FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 60dlu, 10dlu:grow, 6dlu, 70dlu:grow, 12dlu",
				"18dlu, pref, 4dlu, pref, 8dlu, 15dlu");
		//// -----------------------------------------------------
		// 0: top offset
		// 1: title
		// 2: provider model prompt
		// 3: provider model link
		// 4: provider model
		// 5: provider model (other)
		//// -----------------------------------------------------
		setLayout(layout);
		
		// Showing or hiding the free-text field follows every change of the combo selection.
		ActionListener actionListener = (e -> { onModelChanged(); });
		
		JLabel lbl = buildMultiLineLabel(getString("AI_Provider_Model_Info"));
		add(lbl, "2, 2, 6, 1");
		lblLink = new LinkLabel(getModelInfoText());
		add(lblLink, "2, 4, 6, 1");
		
		lbl = buildMultiLineLabel(getString("AI_Model"));
		add(lbl, "3, 6, 5, 1");
		cbxProviderModel = new AIModelComboBox();
		// The combo and the label both start in column 4 of row 6. The text field sits in column 7
		// and is visible only when "other" is chosen.
		add(cbxProviderModel,  "4, 6, 2, 1");
		cbxProviderModel.addActionListener(actionListener);
		txtProviderModel = new JTextField();
		add(txtProviderModel, "7, 6, 1, 1");
		
		updatePage();
	}
	
	/**
	 * Handle the AI model changed event.
	 */
	private void onModelChanged() {
		enableDisableControls();
	}
	
	/**
	 * Get the model provider information.
	 * @return model provider info
	 */
	private String getModelInfoText() {
		return getString(AIUrls.getProviderModelInfo(mProvider.getProviderService()));
	}
	
	/**
	 * Enable or disable the page controls, depending on the selection.
	 */
	private void enableDisableControls() {
		String model = StringUtils.nullToEmpty(cbxProviderModel.getSelectedModel());
		txtProviderModel.setVisible(model.equals("other"));
	}

	/**
	 * Save the page details.
	 */
	@Override
	public void save() {
		String model = StringUtils.nullToEmpty(cbxProviderModel.getSelectedModel());
		// "other" is a sentinel entry in the combo. Choosing it stores the trimmed free text
		// instead, which may be empty.
		if (model.equals("other")) {
			// get text typed into text field
			model = txtProviderModel.getText().trim();
		}
		mProvider.setModel(model);	
	}

	/**
	 * Initialise the page controls using any existing details.
	 */
	@Override
	public void initialise() {
		updatePage();
	}

	/**
	 * Update the page controls.
	 */
	private void updatePage() {
		lblLink.setText(getModelInfoText());
		lblLink.setWebsiteLink(AIUrls.getModelsWebsite(mProvider.getProviderService()));
		// The provider must be set before hasModel() is called, since the list of known models
		// depends on it.
		cbxProviderModel.setProvider(mProvider);
		if (mProvider.hasModel()) {
			String model = mProvider.getModel();
			// A stored model that is not in the list is shown as "other" with its id placed in the
			// text field, so it survives a save.
			if (cbxProviderModel.hasModel(model)) {
				cbxProviderModel.setSelectedModel(model);
			} else {
				cbxProviderModel.setSelectedModel("other");
				// set text into text field
				txtProviderModel.setText(model);
			}
		}
		// Runs even when no model is stored, so the text field's visibility matches the combo's
		// initial selection.
		enableDisableControls();
	}
	
	/**
	 * Get the title of the wizard page.
	 * @return page title
	 */
	@Override
	public String getPageTitle() {
		return getString("Assistant_Provider_Model_Page_Title");
	}

	/**
	 * Get the subtitle of the wizard page.
	 * @return page subtitle
	 */
	@Override
	public String getPageSubtitle() {
		return getString("Assistant_Provider_Model_Page_Subtitle");
	}
	
	/**
	 * Get whether a page should be shown or not.
	 * @return true if page is shown; false is page is not shown
	 */
	@Override
	public boolean isPageShown() {
		return (mProvider.getProviderService() != AIProviderService.GLOO);
	}

	/**
	 * Handle the Next button click.
	 * @return true if allow next page; false if prevent next page
	 */
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}
}

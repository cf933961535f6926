package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.gloo.GlooManager;
import org.renvaren.app.lib.common.ai.gloo.GlooModel;
import org.renvaren.app.lib.common.ai.gloo.GlooModelFamily;
import org.renvaren.app.lib.common.ai.gloo.GlooModelsListener;
import org.renvaren.app.lib.common.ai.gloo.GlooRoutingMethod;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class is the wizard page to select the Gloo AI routing method.
 * 
 */
public class AssistantProviderGlooRoutingPage extends BaseWizardPage {
	private final AIProvider mProvider;
	private final JRadioButton radAutoRouting;
	private final JRadioButton radModelProvider;
	private final JRadioButton radModelChoice;
	private final JComboBox<GlooModelFamily> cbxModelFamily;
	private final JComboBox<String> cbxGlooModel;
	private final JLabel lblModelFamilyTitle;
	private final JLabel lblModelDescriptionTitle;
	private final JLabel lblModelPricingTitle;
	private final JTextComponent lblModelFamily;
	private final JTextComponent lblModelDescription;
	private final JTextComponent lblModelPricing;
	/**
	 * Holds the fetched models in the same order as the items of cbxGlooModel, so a combo index is
	 * also an index into this list. While loading or after an error the combo holds one message
	 * item and this list is empty.
	 */
	private List<GlooModel> mGlooModels = new ArrayList<GlooModel>();
	/**
	 * True only after a successful fetch. It stays false after an error, so the next updatePage()
	 * tries the fetch again.
	 */
	private boolean mGlooModelsLoaded = false;

	/**
	 * Constructor.
	 * @param settings app settings
	 * @param provider AI provider
	 */
	public AssistantProviderGlooRoutingPage(Settings settings, AIProvider provider) {
		super(settings);
		mProvider = provider;
		// Rows are addressed by 1-based number in the add() calls below, so inserting a row spec
		// shifts every later "col, row" constraint.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 24dlu, 45dlu, 135dlu, 10dlu:grow, 12dlu",
				"18dlu, pref, 8dlu, 15dlu, 8dlu, 15dlu, 2dlu, 15dlu, 12dlu, 15dlu, 2dlu, 15dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref");
		//// -----------------------------------------------------
		// 0: top offset
		// 1: title
		// 2: routing prompt
		// 3+0: radio #1
		// 3+2: radio #2
		// 3+4: drop down #2
		// 3+6: radio #3
		// 3+8: drop down #3
		// 3+10: description
		//// -----------------------------------------------------
		setLayout(layout);
		////
		// set up routing prompt
		JLabel lbl = buildMultiLineLabel(getString("AI_Provider_Gloo_Routing_Info"));
		add(lbl, "2, 2, 5, 1");
		
		//// 
		// set up gloo routing options
		// (1) Auto Routing
		radAutoRouting = new JRadioButton(getString("AI_Provider_Gloo_Routing_Auto"));
		radAutoRouting.addActionListener(e -> updateControls());
		add(radAutoRouting, "3, 4, 4, 1");
		// (2) Model Family
		radModelProvider = new JRadioButton(getString("AI_Provider_Gloo_Routing_Model_Family"));
		radModelProvider.addActionListener(e -> updateControls());
		add(radModelProvider, "3, 6, 4, 1");
		cbxModelFamily = new JComboBox<>(GlooModelFamily.values());
		cbxModelFamily.setRenderer(new GlooModelFamilyRenderer());
		add(cbxModelFamily, "4, 8, 2, 1");
		// (3) Model Choice
		radModelChoice = new JRadioButton(getString("AI_Provider_Gloo_Routing_Model"));
		radModelChoice.addActionListener(e -> updateControls());
		add(radModelChoice, "3, 10, 4, 1");
		cbxGlooModel = new JComboBox<>();
		// Fires on every selection change, including those caused by removeAllItems() and
		// addItem() during loading, so the details panel is refreshed each time the list is
		// rebuilt.
		cbxGlooModel.addActionListener(e -> updateModelDetails());
		add(cbxGlooModel, "4, 12, 2, 1");
		////
		// set up model details
		lblModelFamilyTitle = buildLabel(getString("AI_Provider_Gloo_Routing_Model_Details_Family"));
		add(lblModelFamilyTitle, "4, 14, 1, 1");
		lblModelFamily = buildTextAreaLabel("");
		add(lblModelFamily, "5, 14, 2, 1");
		lblModelDescriptionTitle = buildLabel(getString("AI_Provider_Gloo_Routing_Model_Details_Description"));
		add(lblModelDescriptionTitle, "4, 16, 1, 1");
		lblModelDescription = buildTextAreaLabel("");
		add(lblModelDescription, "5, 16, 2, 1");
		lblModelPricingTitle = buildLabel(getString("AI_Provider_Gloo_Routing_Model_Details_Pricing"));
		add(lblModelPricingTitle, "4, 18, 1, 1");
		lblModelPricing = buildTextAreaLabel("");
		add(lblModelPricing, "5, 18, 2, 1");
		
		////
		// set up button group
		ButtonGroup btnRoutingMethodGroup = new ButtonGroup();
		btnRoutingMethodGroup.add(radAutoRouting);
		btnRoutingMethodGroup.add(radModelProvider);
		btnRoutingMethodGroup.add(radModelChoice);
		
		////
		// initialize page
		updatePage();
	}

	/**
	 * Save the page details.
	 */
	@Override
	public void save() {
		// The family and the model are saved whatever routing method is chosen, so switching back
		// to another option later restores the earlier choice.
		GlooRoutingMethod routingMethod = getSelectedRoutingMethod();
		mProvider.getFeatures().setValue("gloo-routing-mode", routingMethod.getText());
		GlooModelFamily modelFamily = (GlooModelFamily)cbxModelFamily.getSelectedItem();
		if (modelFamily != null) {
			mProvider.getFeatures().setValue("gloo-model-family", modelFamily.getText());
		}
		// Null while the models are loading or after a failed fetch, so the stored model is left
		// as it was rather than cleared.
		GlooModel model = getSelectedGlooModel();
		if (model != null) {
			mProvider.setModel(model.getId());
		}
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
		restoreRoutingMethodSelection();
		restoreModelFamilySelection();
		// The fetch happens only once per page. Later visits just reselect the stored model in the
		// list that has already been loaded.
		if (!mGlooModelsLoaded) {
			loadGlooModels();
		} else {
			restoreGlooModelSelection();
		}
		// Always runs, even while the fetch is still pending, so that the combo stays disabled and
		// the details stay hidden until models arrive.
		updateControls();
	}

	/**
	 * Restore the routing method selection from saved settings.
	 */
	private void restoreRoutingMethodSelection() {
		// A missing or unrecognised stored value falls back to auto routing.
		GlooRoutingMethod routingMethod = GlooRoutingMethod.fromString(mProvider.getFeatures().getValue("gloo-routing-mode"));
		if (routingMethod == null) {
			routingMethod = GlooRoutingMethod.AUTO_ROUTING;
		}
		switch (routingMethod) {
		case MODEL_FAMILY:
			radModelProvider.setSelected(true);
			break;
		case MODEL_CHOICE:
			radModelChoice.setSelected(true);
			break;
		default:
			radAutoRouting.setSelected(true);
			break;
		}
	}

	/**
	 * Restore the model family selection from saved settings.
	 */
	private void restoreModelFamilySelection() {
		// A missing or unrecognised stored value falls back to OPENAI.
		GlooModelFamily modelFamily = GlooModelFamily.fromString(mProvider.getFeatures().getValue("gloo-model-family"));
		if (modelFamily == null) {
			modelFamily = GlooModelFamily.OPENAI;
		}
		cbxModelFamily.setSelectedItem(modelFamily);
	}

	/**
	 * Load the list of Gloo models from the API.
	 */
	private void loadGlooModels() {
		// Shows a single placeholder item and disables the combo until the fetch completes.
		// mGlooModels is still empty here, so getSelectedGlooModel() returns null for the
		// placeholder.
		cbxGlooModel.removeAllItems();
		cbxGlooModel.addItem(getString("AI_Models_Loading"));
		cbxGlooModel.setEnabled(false);

		GlooManager manager = new GlooManager(mProvider);
		manager.getModels(new GlooModelsListener() {
			@Override
			public void onModelsSuccess(List<GlooModel> models) {
				// Listener callbacks may arrive off the Swing event thread, so every UI update is
				// posted to the event dispatch thread.
				SwingUtilities.invokeLater(() -> onGlooModelsLoaded(models));
			}

			@Override
			public void onModelsError(String error) {
				// API errors and transport failures are handled the same way, and the message text
				// is dropped.
				SwingUtilities.invokeLater(() -> onGlooModelsError());
			}

			@Override
			public void onModelsFailure(String message) {
				SwingUtilities.invokeLater(() -> onGlooModelsError());
			}
		});
	}

	/**
	 * Handle the successful loading of Gloo models.
	 * @param models list of Gloo models
	 */
	private void onGlooModelsLoaded(List<GlooModel> models) {
		// Must be assigned before the items are added, because each addItem() fires
		// updateModelDetails(), which reads mGlooModels by index.
		mGlooModels = models;
		mGlooModelsLoaded = true;
		cbxGlooModel.removeAllItems();
		for (GlooModel model : models) {
			cbxGlooModel.addItem(model.getName());
		}
		restoreGlooModelSelection();
		updateControls();
	}

	/**
	 * Handle a failure when loading Gloo models.
	 */
	private void onGlooModelsError() {
		cbxGlooModel.removeAllItems();
		cbxGlooModel.addItem(getString("AI_Models_Error"));
		// Clearing the list keeps the error item from being mapped to a model, and resetting the
		// flag lets a later updatePage() retry the fetch.
		mGlooModels = new ArrayList<GlooModel>();
		mGlooModelsLoaded = false;
		updateControls();
	}

	/**
	 * Restore Gloo AI Model Selection from settings.
	 */
	private void restoreGlooModelSelection() {
		// If the stored id is not found, the combo keeps its current selection. After a fresh load
		// that is the first model, which save() will then store.
		if (!mGlooModels.isEmpty() && mProvider.hasModel()) {
			String currentModelId = mProvider.getModel();
			for (int i = 0; i < mGlooModels.size(); i++) {
				if (mGlooModels.get(i).getId().equals(currentModelId)) {
					cbxGlooModel.setSelectedIndex(i);
					return;
				}
			}
		}
	}

	/**
	 * Update the enable state of the drop down lists.
	 */
	private void updateControls() {
		cbxModelFamily.setEnabled(radModelProvider.isSelected());
		// Enabled only for "model choice" with a non-empty loaded list. A successful fetch that
		// returns no models leaves the combo disabled.
		cbxGlooModel.setEnabled(radModelChoice.isSelected() && mGlooModelsLoaded && !mGlooModels.isEmpty());
		updateModelDetails();
	}

	/**
	 * Update the model details.
	 */
	private void updateModelDetails() {
		GlooModel model = getSelectedGlooModel();
		// A null model, whether loading, failed or out of range, hides all the detail rows instead
		// of showing stale text.
		boolean showModelDetails = radModelChoice.isSelected() && (model != null);

		if (showModelDetails) {
			lblModelFamily.setText(getModelFamilyText(model));
			lblModelDescription.setText(getDetailText(model.getDescription()));
			lblModelPricing.setText(getDetailText(model.getPricing()));
		}

		lblModelFamilyTitle.setVisible(showModelDetails);
		lblModelDescriptionTitle.setVisible(showModelDetails);
		lblModelPricingTitle.setVisible(showModelDetails);
		lblModelFamily.setVisible(showModelDetails);
		lblModelDescription.setVisible(showModelDetails);
		lblModelPricing.setVisible(showModelDetails);

		// Changing visibility changes the layout of the form, so the page is laid out again and
		// redrawn.
		revalidate();
		repaint();
	}

	/**
	 * Get the model family text.
	 * @param model Gloo model
	 * @return model family display text
	 */
	private String getModelFamilyText(GlooModel model) {
		String family = model.getFamily();
		GlooModelFamily modelFamily = GlooModelFamily.fromString(family);
		if (modelFamily != null) {
			// A family string that is not a known enum value is shown as it is. A blank family
			// gets the not-available text.
			family = GlooModelFamilyRenderer.getDisplayText(modelFamily);
		}
		return getDetailText(family);
	}

	/**
	 * Get the detail text, providing a not available message if needed.
	 * @param text detail text
	 * @return detail text if not empty; otherwise, a not available message
	 */
	private String getDetailText(String text) {
		return StringUtils.isNotBlank(text) ? text : getString("AI_Provider_Gloo_Routing_Model_Details_Not_Available");
	}

	/**
	 * Get the selected Gloo AI routing method.
	 * @return routing method
	 */
	private GlooRoutingMethod getSelectedRoutingMethod() {
		GlooRoutingMethod routingMethod = GlooRoutingMethod.AUTO_ROUTING;
		if (radModelProvider.isSelected()) {
			routingMethod = GlooRoutingMethod.MODEL_FAMILY;
		} else if (radModelChoice.isSelected()) {
			routingMethod = GlooRoutingMethod.MODEL_CHOICE;
		}
		return routingMethod;
	}

	/**
	 * Get the selected Gloo model.
	 * @return Gloo model
	 */
	private GlooModel getSelectedGlooModel() {
		GlooModel model = null;
		int index = cbxGlooModel.getSelectedIndex();
		// The index is checked against mGlooModels rather than the item count, so placeholder and
		// error items map to null.
		if (index >= 0 && index < mGlooModels.size()) {
			model = mGlooModels.get(index);
		}
		return model;
	}

	/**
	 * Get the title of the wizard page.
	 * @return page title
	 */
	@Override
	public String getPageTitle() {
		return getString("Assistant_Provider_Gloo_Routing_Page_Title");
	}

	/**
	 * Get the subtitle of the wizard page.
	 * @return page subtitle
	 */
	@Override
	public String getPageSubtitle() {
		return getString("Assistant_Provider_Gloo_Routing_Page_Subtitle");
	}

	/**
	 * Get whether a page should be shown or not.
	 * @return true if page is shown; false is page is not shown
	 */
	@Override
	public boolean isPageShown() {
		return (mProvider.getProviderService() == AIProviderService.GLOO);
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

	/////////////////////////////////////////////////////////////
	// Inner Classes
	/////////////////////////////////////////////////////////////

	/**
	 * Renderer for GlooModelFamily enum values to display proper vendor names.
	 */
	private static class GlooModelFamilyRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass sets up colours and borders. Only the text is replaced afterwards,
			// for enum values.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof GlooModelFamily) {
				setText(getDisplayText((GlooModelFamily)value));
			}
			return this;
		}

		/**
		 * Get the proper display text for a model family.
		 * @param family model family
		 * @return display text
		 */
		private static String getDisplayText(GlooModelFamily family) {
			String text;
			switch (family) {
			case ANTHROPIC:
				text = "Anthropic";
				break;
			case GOOGLE:
				text = "Google";
				break;
			case OPEN_SOURCE:
				text = "Open Source";
				break;
			// Any family not listed, OPENAI included, is shown as "OpenAI".
			default:
				text = "OpenAI";
				break;
			}
			return text;
		}
	}
}

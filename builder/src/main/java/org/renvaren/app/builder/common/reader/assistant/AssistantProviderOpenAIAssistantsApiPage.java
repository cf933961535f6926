package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

/**
 * This class is the wizard page to define an AI Provider's Assistant API details.
 * 
 */
public class AssistantProviderOpenAIAssistantsApiPage extends BaseWizardPage {
	private final AIProvider mProvider;
	private final JTextField txtAssistantId;
	private final JRadioButton radDefault;
	private final JRadioButton radCustom;

	/**
	 * Constructor.
	 * @param settings app settings
	 * @param provider AI provider
	 */
	public AssistantProviderOpenAIAssistantsApiPage(Settings settings, AIProvider provider) {
		super(settings);
		mProvider = provider;
		FormLayout layout = new FormLayout("12dlu, 12dlu, 12dlu, 80dlu, 60dlu, 10dlu:grow, 12dlu", 
				"18dlu, pref, 8dlu, pref, 6dlu, 15dlu, 5dlu, 15dlu, 4dlu, pref, 4dlu, 15dlu");
		//// -----------------------------------------------------
		// 0: top offset
		// 1: title
		// 2: prompt
		// 3: prompt question
		// 4+0: radio #1
		// 4+2: radio #2
		// 4+4: link
		// 4+6: assistant ID
		//// -----------------------------------------------------
		setLayout(layout);

		// Saves on every radio change, so the provider holds the current choice at once and not
		// only when Next is clicked.
		ActionListener actionListener = (e -> { save(); enableDisableControls(); });
		
		JLabel lbl = buildMultiLineLabel(getString("AI_Assistants_API_Info"));
		add(lbl, "2, 2, 5, 1");
		
		lbl = buildMultiLineLabel(getString("AI_Assistants_API_Question"));
		add(lbl, "2, 4, 5, 1");

		ButtonGroup buttongGroup = new ButtonGroup();
		// The default option starts selected. updatePage() then replaces that with the state
		// stored in the provider.
		radDefault = new JRadioButton(getString("AI_Assistants_API_Default"), true);
		add(radDefault, "3, 6, 4, 1");
		radDefault.addActionListener(actionListener);
		buttongGroup.add(radDefault);
		
		radCustom = new JRadioButton(getString("AI_Assistants_API_Custom"));
		add(radCustom, "3, 8, 4, 1");
		radCustom.addActionListener(actionListener);
		buttongGroup.add(radCustom);
		
		LinkLabel lblLink = new LinkLabel(getString("AI_Assistants_API_Assistant_Id_Info"));
		lblLink.setWebsiteLink("https://platform.openai.com/assistants");
		add(lblLink, "4, 10, 3, 1");
		
		txtAssistantId = new JTextField();
		add(txtAssistantId, "4, 12, 3, 1");

		updatePage();
	}
	
	/**
	 * Save the page details.
	 */
	@Override
	public void save() {
		if (radDefault.isSelected()) {
			// An empty id means the default assistant, so any typed id is discarded but remains in
			// the text field.
			mProvider.setAssistantId("");
		} else {
			mProvider.setAssistantId(txtAssistantId.getText().trim());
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
		// Both buttons are set explicitly from the same hasAssistantId() result, so exactly one of
		// them ends up selected.
		radDefault.setSelected(!mProvider.hasAssistantId());
		radCustom.setSelected(mProvider.hasAssistantId());
		txtAssistantId.setText(mProvider.getAssistantId());
		enableDisableControls();
	}
	
	/**
	 * Enable or disable the page controls, depending on the selection.
	 */
	private void enableDisableControls() {
		// This guards against being called before the text field has been created.
		if (txtAssistantId != null) {
			txtAssistantId.setEnabled(radCustom.isSelected());
		}
	}

	/**
	 * Get the title of the wizard page.
	 * @return page title
	 */
	@Override
	public String getPageTitle() {
		return getString("Assistant_Provider_OpenAI_Assistants_API_Page_Title");
	}

	/**
	 * Get the subtitle of the wizard page.
	 * @return page subtitle
	 */
	@Override
	public String getPageSubtitle() {
		return getString("Assistant_Provider_OpenAI_Assistants_API_Page_Subtitle");
	}

	/**
	 * Get whether a page should be shown or not.
	 * @return true if page is shown; false is page is not shown
	 */
	@Override
	public boolean isPageShown() {
		return (mProvider.getProviderService() == AIProviderService.OPENAI);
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

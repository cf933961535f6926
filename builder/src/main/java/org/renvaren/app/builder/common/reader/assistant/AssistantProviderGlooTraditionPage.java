package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.layout.FormLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.gloo.GlooTradition;

/**
 * This class is the wizard page to select the Gloo AI Christian Tradition.
 * 
 */
public class AssistantProviderGlooTraditionPage extends BaseWizardPage {
	private static final GlooTradition DEFAULT_TRADITION = GlooTradition.EVANGELICAL;
	/**
	 * Array order sets the on-screen order of the buttons, one every two layout rows starting at
	 * row 4.
	 */
	private static final GlooTradition[] TRADITIONS = new GlooTradition[] {
		GlooTradition.EVANGELICAL,
		GlooTradition.CATHOLIC,
		GlooTradition.MAINLINE,
		GlooTradition.GENERAL_CHRISTIAN
	};
	private final AIProvider mProvider;
	/**
	 * LinkedHashMap keeps insertion order, so the lookup loops below walk the buttons in the same
	 * order as they are displayed.
	 */
	private final Map<JRadioButton, GlooTradition> mTraditionButtons = new LinkedHashMap<JRadioButton, GlooTradition>();

	/**
	 * Constructor.
	 * @param settings app settings
	 * @param provider AI provider
	 */
	public AssistantProviderGlooTraditionPage(Settings settings, AIProvider provider) {
		super(settings);
		mProvider = provider;
		FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 70dlu, 10dlu:grow, 6dlu, 70dlu:grow, 12dlu",
				"18dlu, pref, 8dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref");
		//// -----------------------------------------------------
		// 0: top offset
		// 1: title
		// 2: tradition prompt
		// 3+0: radio #1
		// 3+2: radio #2
		// 3+4: radio #3
		// 3+6: radio #4
		//// -----------------------------------------------------
		setLayout(layout);
		
		////
		// set up tradition prompt
		JLabel lbl = buildMultiLineLabel(getString("AI_Provider_Gloo_Tradition_Info"));
		add(lbl, "2, 2, 6, 1");
		
		//// 
		// set up radio options
		ButtonGroup btnTraditionGroup = new ButtonGroup();
		// Rows 4, 6, 8 and 10 hold the buttons. A fifth tradition would need two more row specs in
		// the layout.
		int row = 4;
		for (GlooTradition tradition : TRADITIONS) {
			JRadioButton button = new JRadioButton(getTraditionLabel(tradition));
			btnTraditionGroup.add(button);
			mTraditionButtons.put(button, tradition);
			add(button, "3, " + row + ", 5, 1");
			row += 2;
		}
		
		////
		// initialize page
		updatePage();
	}

	/**
	 * Save the page details.
	 */
	@Override
	public void save() {
		mProvider.getFeatures().setValue("gloo-tradition", getSelectedTradition().getText());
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
		// A missing or unrecognised stored value selects DEFAULT_TRADITION.
		GlooTradition tradition = GlooTradition.fromString(mProvider.getFeatures().getValue("gloo-tradition"));
		if (tradition == null) {
			tradition = DEFAULT_TRADITION;
		}
		for (Map.Entry<JRadioButton, GlooTradition> entry : mTraditionButtons.entrySet()) {
			// If the stored tradition has no button in TRADITIONS, nothing is selected, and save()
			// will then write DEFAULT_TRADITION.
			if (entry.getValue() == tradition) {
				entry.getKey().setSelected(true);
				break;
			}
		}
	}
	
	/**
	 * Get the selected tradition.
	 * @return selected tradition
	 */
	private GlooTradition getSelectedTradition() {
		// This is returned when no button is selected.
		GlooTradition tradition = DEFAULT_TRADITION;
		for (Map.Entry<JRadioButton, GlooTradition> entry : mTraditionButtons.entrySet()) {
			if (entry.getKey().isSelected()) {
				tradition = entry.getValue();
				break;
			}
		}
		return tradition;
	}
	
	/**
	 * Get the label for the Gloo tradition.
	 * @param tradition Gloo tradition
	 * @return tradition label
	 */
	private String getTraditionLabel(GlooTradition tradition) {
		String stringId;
		switch (tradition) {
		case CATHOLIC:
			stringId = "AI_Provider_Gloo_Tradition_Catholic";
			break;
		case MAINLINE:
			stringId = "AI_Provider_Gloo_Tradition_Mainline";
			break;
		case GENERAL_CHRISTIAN:
			stringId = "AI_Provider_Gloo_Tradition_General_Christian";
			break;
		// Any tradition not listed, EVANGELICAL included, uses the Evangelical label.
		default:
			stringId = "AI_Provider_Gloo_Tradition_Evangelical";
			break;
		}
		return getString(stringId);
	}

	/**
	 * Get the title of the wizard page.
	 * @return page title
	 */
	@Override
	public String getPageTitle() {
		return getString("Assistant_Provider_Gloo_Tradition_Page_Title");
	}

	/**
	 * Get the subtitle of the wizard page.
	 * @return page subtitle
	 */
	@Override
	public String getPageSubtitle() {
		return getString("Assistant_Provider_Gloo_Tradition_Page_Subtitle");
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
}

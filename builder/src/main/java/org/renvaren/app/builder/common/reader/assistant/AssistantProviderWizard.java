package org.renvaren.app.builder.common.reader.assistant;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Class for a wizard dialog allowing the user to configure an AI provider.
 */
public class AssistantProviderWizard extends BaseWizardDialog {
	
	private final AIProvider mProvider;
	private final AppLibrary mLibrary;

	private static final String PAGE_SERVICE = "Page-Service";
	private static final String PAGE_API_KEY = "Page-API-Key";
	private static final String PAGE_CUSTOM_API_KEY = "Page-Custom-API-Key";
	private static final String PAGE_API_CREDENTIALS = "Page-API-Credentials";
	private static final String PAGE_MODEL = "Page-Model";
	private static final String PAGE_GLOO_ROUTING = "Page-Gloo-Routing";
	private static final String PAGE_GLOO_TRADITION = "Page-Gloo-Tradition";
	private static final String PAGE_ASSISTANTS_API = "Page-Assistants-Api";
	
	/**
	 * Constructor
	 * @param window - Parent window
	 * @param library - The app the new AI provider is added to
	 * @param settings - Application settings
	 */
	public AssistantProviderWizard(Window window, AppLibrary library, Settings settings) {
		super(window, StringManager.INSTANCE.getString("Assistant_Provider_Wizard_Title"), settings);
		
		setSettings(settings);
		mLibrary = library;
		// A new provider starts as GLOO, so that is what the service page shows first until the
		// user picks another.
		mProvider = new AIProvider(AIProviderService.GLOO);

		// Size the dialog using dialog units, with a minimum size.
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units scale with the font; the pixel minimums keep the wizard usable where the
		// scaled size is smaller.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
		int width = Math.max(650, unitConverter.dialogUnitXAsPixel(380, this));
		setSize(width, height);
		setLocationRelativeTo(window);
		
		addPages();
		showFirstPage();
	}
	
	/**
	 * Add pages to wizard for setting up AI provider configuration.
	 */
	private void addPages() {
		
		AssistantProviderServicePage pageService = new AssistantProviderServicePage(
				getSettings(), mProvider, null);
		// Pages all share and edit the one mProvider, so a value set on an earlier page is seen by
		// the later pages.
		addPage(pageService, PAGE_SERVICE);
		
		AssistantProviderApiKeyPage pageApiKey = new AssistantProviderApiKeyPage(
				getSettings(), mProvider);
		addPage(pageApiKey, PAGE_API_KEY);
		
		AssistantProviderCustomApiKeyPage pageCustomApiKey = new AssistantProviderCustomApiKeyPage(
				getSettings(), mProvider);
		addPage(pageCustomApiKey, PAGE_CUSTOM_API_KEY);
		
		AssistantProviderApiCredentialsPage pageClientCredentials = new AssistantProviderApiCredentialsPage(
				getSettings(), mProvider);
		addPage(pageClientCredentials, PAGE_API_CREDENTIALS);
		
		AssistantProviderModelPage pageModel = new AssistantProviderModelPage(
				getSettings(), mProvider);
		addPage(pageModel, PAGE_MODEL);
		
		AssistantProviderGlooRoutingPage pageGlooRouting = new AssistantProviderGlooRoutingPage(
				getSettings(), mProvider);
		addPage(pageGlooRouting, PAGE_GLOO_ROUTING);
		
		AssistantProviderGlooTraditionPage pageGlooTradition = new AssistantProviderGlooTraditionPage(
				getSettings(), mProvider);
		addPage(pageGlooTradition, PAGE_GLOO_TRADITION);
		
		AssistantProviderOpenAIAssistantsApiPage pageAssistant = new AssistantProviderOpenAIAssistantsApiPage(
				getSettings(), mProvider);
		addPage(pageAssistant, PAGE_ASSISTANTS_API);
	}

	/**
	 * If the current page is the last page, add the configuration
	 * to the library/app.  Otherwise, if there is a next page, 
	 * display it.
	 */
	@Override
	protected void goNext() {
		if (isFinalPage()) {
			// The provider is added to the app only on the final page; cancelling earlier leaves
			// the app unchanged and isSuccessful false.
			mLibrary.getAssistant().getProviders().add(mProvider); 
			mLibrary.setModified();
			setSuccessful(true);
			setVisible(false);
		} else {
			showNextPage();
		}
	}
}

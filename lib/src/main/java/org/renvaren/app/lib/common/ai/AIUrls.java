/*
 * Resolves per-service addresses and texts through switch statements over AIProviderService: each
 * lookup starts from "" and keeps it for a null service or a service without a case. getBaseUrl
 * alone takes the provider object, so it can return the user's own URL for CUSTOM and apply the
 * ai.api.url system property to the built-in services. The two info lookups return localized text
 * from StringManager by resource id instead of a URL.
 */
package org.renvaren.app.lib.common.ai;

import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Maps each AIProviderService to its API base URL, console pages and localized info strings.
 * Lookups other than getBaseUrl and getProviderServiceInfo have no CUSTOM case, so they return ""
 * for it.
 */
public class AIUrls {
	// URLs for text-related functions
	private static final String OPENAI_BASE_URL = "https://api.openai.com/v1/";
	private static final String OPENAI_PLATFORM_WEBSITE = "https://platform.openai.com/";
	private static final String OPENAI_BILLING_WEBSITE = "https://platform.openai.com/account/billing/";
	private static final String OPENAI_API_KEYS_WEBSITE = "https://platform.openai.com/api-keys";
	private static final String OPENAI_MODELS_WEBSITE = "https://platform.openai.com/docs/models";
	/**
	 * Public, unlike the other page constants, so other classes can refer to it directly.
	 */
	public static final String OPENAI_ASSISTANTS_WEBSITE = "https://platform.openai.com/assistants";
	
	/**
	 * Like every base URL here, it ends with a slash.
	 */
	private static final String ANTHROPIC_BASE_URL = "https://api.anthropic.com/v1/";
	private static final String ANTHROPIC_CONSOLE_WEBSITE = "https://console.anthropic.com/";
	private static final String ANTHROPIC_BILLING_WEBSITE = "https://console.anthropic.com/settings/plans";
	private static final String ANTHROPIC_API_KEYS_WEBSITE = "https://console.anthropic.com/settings/keys";
	private static final String ANTHROPIC_MODELS_WEBSITE = "https://docs.anthropic.com/en/docs/models-overview";
	private static final String OPENAI_USAGE_WEBSITE = "https://platform.openai.com/usage";
	private static final String ANTHROPIC_USAGE_WEBSITE = "https://console.anthropic.com/usage";
	
	private static final String FIREWORKS_BASE_URL = "https://api.fireworks.ai/inference/v1/";
	private static final String FIREWORKS_WEBSITE = "https://fireworks.ai/";
	private static final String FIREWORKS_API_KEYS_WEBSITE = "https://fireworks.ai/api-keys";
	private static final String FIREWORKS_BILLING_WEBSITE = "https://fireworks.ai/billing";
	private static final String FIREWORKS_MODELS_WEBSITE = "https://fireworks.ai/models";

	/**
	 * Gemini is reached through its OpenAI-compatible path rather than its native API root.
	 */
	private static final String GEMINI_BASE_URL = "https://generativelanguage.googleapis.com/v1beta/openai/";
	private static final String GEMINI_WEBSITE = "https://ai.google.dev/";
	private static final String GEMINI_API_KEYS_WEBSITE = "https://ai.google.dev/gemini-api/docs/api-key";
	private static final String GEMINI_BILLING_WEBSITE = "https://ai.google.dev/gemini-api/docs/billing";
	private static final String GEMINI_MODELS_WEBSITE = "https://ai.google.dev/gemini-api/docs/models/gemini";
	
	private static final String GROQ_BASE_URL = "https://api.groq.com/openai/v1/";
	private static final String GROQ_CONSOLE_WEBSITE = "https://console.groq.com/";
	private static final String GROQ_API_KEYS_WEBSITE = "https://console.groq.com/keys";
	private static final String GROQ_BILLING_WEBSITE = "https://console.groq.com/settings/billing";
	private static final String GROQ_MODELS_WEBSITE = "https://console.groq.com/docs/models";

	private static final String TOGETHER_BASE_URL = "https://api.together.xyz/v1/";
	private static final String TOGETHER_WEBSITE = "https://api.together.ai/";
	private static final String TOGETHER_API_KEYS_WEBSITE = "https://api.together.ai/settings/api-keys";
	private static final String TOGETHER_MODELS_WEBSITE = "https://api.together.ai/models";
	private static final String TOGETHER_BILLING_WEBSITE = "https://api.together.ai/settings/billing";
	
	private static final String XAI_BASE_URL = "https://api.x.ai/v1/";
	private static final String XAI_WEBSITE = "https://x.ai/api";
	/**
	 * The key and billing pages for this service are the same console address.
	 */
	private static final String XAI_API_KEYS_WEBSITE = "https://console.x.ai/";
	private static final String XAI_MODELS_WEBSITE = "https://docs.x.ai/docs#models";
	private static final String XAI_BILLING_WEBSITE = "https://console.x.ai/";

	/**
	 * Returns "" when the provider has no service set; for CUSTOM it returns whatever base URL the
	 * user entered. The system property ai.api.url, when set, replaces the built-in providers' URL.
	 */
	public static String getBaseUrl(AIProvider aiProvider)
	{
		// Stays "" only when the provider has no service; each enum case replaces it.
		String url = "";
		final AIProviderService service = aiProvider.getProviderService();
		if (service != null) {
			switch (service)
			{
			case OPENAI:
				url = OPENAI_BASE_URL;	
				break;
			case ANTHROPIC:
				url = ANTHROPIC_BASE_URL;	
				break;
			case FIREWORKS:
				url = FIREWORKS_BASE_URL;	
				break;
			case GEMINI:
				url = GEMINI_BASE_URL;	
				break;
			case GROQ:
				url = GROQ_BASE_URL;	
				break;
			case TOGETHER:
				url = TOGETHER_BASE_URL;	
				break;
			case XAI:
				url = XAI_BASE_URL;				
				break;
			case CUSTOM:
				// Returned as stored on the provider, null included, and never replaced by the
				// system property.
				url = aiProvider.getCustomBaseUrl();
				break;
			default:
				// this should never happen
				url = "";
				break;
			}
			// CUSTOM is excluded, so the property never overrides an address the user typed.
			if (service != AIProviderService.CUSTOM) {
				// a setting for the built-in providers' address (a stand-in server on this machine)
				url = System.getProperty("ai.api.url", url);
			}
		}
		return url;
	}

	/**
	 * Returns "" for a null service and for CUSTOM, since CUSTOM has no case here.
	 */
	public static String getSignInWebsite(AIProviderService service) {
		// Seven services have cases; CUSTOM and null keep "".
		String url = "";
		if (service != null) {
			switch (service)
			{
			case OPENAI:
				url = OPENAI_PLATFORM_WEBSITE;
				break;
			case ANTHROPIC:
				url = ANTHROPIC_CONSOLE_WEBSITE;
				break;
			case FIREWORKS:
				url = FIREWORKS_WEBSITE;
				break;
			case GEMINI:
				url = GEMINI_WEBSITE;
				break;
			case GROQ:
				url = GROQ_CONSOLE_WEBSITE;
				break;
			case TOGETHER:
				url = TOGETHER_WEBSITE;
				break;
			case XAI:
				url = XAI_WEBSITE;
				break;
			}
		}
		return url;
	}

	/**
	 * The provider's own website, the same page as for signing in; "" when there is none.
	 */
	public static String getProviderWebsite(AIProviderService service) {
		// Delegates, so the provider and sign-in pages cannot differ.
		return getSignInWebsite(service);
	}

	/**
	 * The page showing the account's API usage; "" for providers without one.
	 */
	public static String getUsageWebsite(AIProviderService service) {
		// Two services have a usage page; every other service, CUSTOM and null get "".
		String url = "";
		if (service == AIProviderService.OPENAI)
			url = OPENAI_USAGE_WEBSITE;
		else if (service == AIProviderService.ANTHROPIC)
			url = ANTHROPIC_USAGE_WEBSITE;
		return url;
	}

	/**
	 * The page where keys are created; "" for CUSTOM and for a null service.
	 */
	public static String getApiKeysWebsite(AIProviderService service) {
		String url = "";
		if (service != null) {
			switch (service)
			{
			case OPENAI:
				url = OPENAI_API_KEYS_WEBSITE;
				break;
			case ANTHROPIC:
				url = ANTHROPIC_API_KEYS_WEBSITE;
				break;
			case FIREWORKS:
				url = FIREWORKS_API_KEYS_WEBSITE;
				break;
			case GEMINI:
				url = GEMINI_API_KEYS_WEBSITE;
				break;
			case GROQ:
				url = GROQ_API_KEYS_WEBSITE;
				break;
			case TOGETHER:
				url = TOGETHER_API_KEYS_WEBSITE;
				break;
			case XAI:
				url = XAI_API_KEYS_WEBSITE;
				break;
			}
		}
		return url;
	}

	/**
	 * "" for CUSTOM and for a null service, as in the other page lookups.
	 */
	public static String getBillingWebsite(AIProviderService service) {
		String url = "";
		if (service != null) {
			switch (service)
			{
			case OPENAI:
				url = OPENAI_BILLING_WEBSITE;
				break;
			case ANTHROPIC:
				url = ANTHROPIC_BILLING_WEBSITE;
				break;
			case FIREWORKS:
				url = FIREWORKS_BILLING_WEBSITE;
				break;
			case GEMINI:
				url = GEMINI_BILLING_WEBSITE;
				break;
			case GROQ:
				url = GROQ_BILLING_WEBSITE;
				break;
			case TOGETHER:
				url = TOGETHER_BILLING_WEBSITE;
				break;
			case XAI:
				url = XAI_BILLING_WEBSITE;
				break;
			}
		}
		return url;
	}

	/**
	 * "" for CUSTOM and for a null service.
	 */
	public static String getModelsWebsite(AIProviderService service) {
		String url = "";
		if (service != null) {
			switch (service)
			{
			case OPENAI:
				url = OPENAI_MODELS_WEBSITE;
				break;
			case ANTHROPIC:
				url = ANTHROPIC_MODELS_WEBSITE;
				break;
			case FIREWORKS:
				url = FIREWORKS_MODELS_WEBSITE;
				break;
			case GEMINI:
				url = GEMINI_MODELS_WEBSITE;
				break;
			case GROQ:
				url = GROQ_MODELS_WEBSITE;
				break;
			case TOGETHER:
				url = TOGETHER_MODELS_WEBSITE;
				break;
			case XAI:
				url = XAI_MODELS_WEBSITE;
				break;
			}
		}
		return url;
	}

	
	/**
	 * With a null service the empty id is still passed to StringManager.
	 */
	public static String getProviderServiceInfo(AIProviderService service) {
		// Unlike the page lookups this switch has a CUSTOM case, so all eight services map to a
		// resource id.
		String id = "";
		if (service != null) {
			switch (service)
			{
			case OPENAI:
				id = "AI_Provider_OpenAI_Info";
				break;
			case ANTHROPIC:
				id = "AI_Provider_Anthropic_Info";
				break;
			case FIREWORKS:
				id = "AI_Provider_Fireworks_AI_Info";
				break;
			case GEMINI:
				id = "AI_Provider_Google_Gemini_Info";
				break;
			case GROQ:
				id = "AI_Provider_Groq_Info";
				break;
			case TOGETHER:
				id = "AI_Provider_Together_AI_Info";
				break;
			case XAI:
				id = "AI_Provider_xAI_Info";
				break;
			case CUSTOM:
				id = "AI_Provider_Custom_Provider_Info";
				break;
			}
		}
		// The lookup runs for every input; only the id passed changes.
		return StringManager.INSTANCE.getString(id);
	}

	/**
	 * CUSTOM has no case here, so it falls through to the same empty-id lookup as a null service.
	 */
	public static String getProviderModelInfo(AIProviderService service) {
		// Seven services map to model-info ids; CUSTOM and null both keep "".
		String id = "";
		if (service != null) {
			switch (service)
			{
			case OPENAI:
				id = "AI_Provider_OpenAI_Model_Info";
				break;
			case ANTHROPIC:
				id = "AI_Provider_Anthropic_Model_Info";
				break;
			case FIREWORKS:
				id = "AI_Provider_Fireworks_AI_Model_Info";
				break;
			case GEMINI:
				id = "AI_Provider_Google_Gemini_Model_Info";
				break;
			case GROQ:
				id = "AI_Provider_Groq_Model_Info";
				break;
			case TOGETHER:
				id = "AI_Provider_Together_AI_Model_Info";
				break;
			case XAI:
				id = "AI_Provider_xAI_Model_Info";
				break;
			}
		}
		// The id, empty or not, is always looked up in StringManager's shared instance.
		return StringManager.INSTANCE.getString(id);
	}

}

package org.renvaren.app.lib.common.ai;

/**
 * AI API Type
 */
public enum AIApiType {
	/**
	 * The enum declares three API types for a provider; getAvailableApiTypes in AIUrls offers all
	 * three only for OPENAI and only CHAT_COMPLETIONS_API for every other service.
	 */
	CHAT_COMPLETIONS_API,
	RESPONSES_API,
	ASSISTANTS_API
}

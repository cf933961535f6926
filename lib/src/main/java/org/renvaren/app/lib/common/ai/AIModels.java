/*
 * Holds a fixed table of chat models for each provider, plus two speech model ids, and answers
 * lookups over them. A row belongs to a provider when its first column equals that provider's
 * getText value. A provider with no rows, such as CUSTOM, gets an empty list and no default model.
 * Table order matters, because a provider's first row is its default.
 */
package org.renvaren.app.lib.common.ai;

import java.util.ArrayList;
import java.util.List;

public class AIModels {
    // Each entry: provider service text, model id, display name
    public static final String[][] MODEL_NAMES = new String[][] {
            // OpenAI models
            {"openai", "gpt-4.1-mini", "GPT-4.1 mini"},
            {"openai", "gpt-4.1", "GPT-4.1"},
            {"openai", "gpt-4o-mini", "GPT-4o mini"},
            {"openai", "gpt-4o", "GPT-4o"},
            {"openai", "gpt-4-turbo", "GPT-4 Turbo"},
            {"openai", "gpt-3.5-turbo", "GPT-3.5 Turbo"},

            // Anthropic models
            {"anthropic", "claude-3-7-sonnet-latest", "Claude 3.7 Sonnet"},
            {"anthropic", "claude-3-5-sonnet-latest", "Claude 3.5 Sonnet"},
            {"anthropic", "claude-3-5-haiku-latest", "Claude 3.5 Haiku"},
            {"anthropic", "claude-3-haiku-20240307", "Claude 3 Haiku"},
            {"anthropic", "claude-3-sonnet-20240229", "Claude 3 Sonnet"},

            // xAI models
            {"xai", "grok-2-1212", "Grok-2 (grok-2-1212)"},

            // Gemini models
            {"gemini", "gemini-1.5-pro", "Gemini 1.5 Pro"},
            {"gemini", "gemini-1.5-flash", "Gemini 1.5 Flash"},
            {"gemini", "gemini-2.0-flash-exp", "Gemini 2.0 Flash"},

            // Groq
            {"groq", "llama-3.3-70b-versatile", "Meta Llama 3.3 70B"},
            {"groq", "llama-3.1-70b-versatile", "Meta Llama 3.1 70B"},
            {"groq", "llama3-70b-8192", "Meta Llama 3 70B"},
            {"groq", "mixtral-8x7b-32768", "Mixtral 8x7B (Mistral AI)"},

            // Together AI
            {"together", "meta-llama/Llama-3.3-70B-Instruct-Turbo-Free", "Meta Llama 3.3 70B Instruct Turbo Free"},
            {"together", "meta-llama/Meta-Llama-3.1-70B-Instruct-Turbo", "Meta Llama 3.1 70B Instruct Turbo"},
            {"together", "meta-llama/Meta-Llama-3.1-405B-Instruct-Turbo", "Meta Llama 3.1 405B Instruct Turbo"},
            {"together", "meta-llama/Meta-Llama-3-70B-Instruct-Turbo", "Meta Llama 3 70B Instruct Turbo"},
            {"together", "mistralai/Mixtral-8x22B-Instruct-v0.1", "Mixtral 8x22B (Mistral AI)"},
            {"together", "google/gemma-2-27b-it", "Gemma-2 Instruct (27B) (Google)"},

            // Fireworks AI
            {"fireworks", "accounts/fireworks/models/llama-v3p3-70b-instruct", "Meta Llama 3.3 70B Instruct"},
            {"fireworks", "accounts/fireworks/models/llama4-maverick-instruct-basic", "Meta Llama 4 Maverick Instruct (Basic)"},
            {"fireworks", "accounts/fireworks/models/deepseek-v3", "DeepSeek V3"},
            {"fireworks", "accounts/fireworks/models/llama-v3p1-70b-instruct", "Meta Llama 3.1 70B Instruct"},
            {"fireworks", "accounts/fireworks/models/llama-v3p1-405b-instruct", "Meta Llama 3.1 405B Instruct Long"},
            {"fireworks", "accounts/fireworks/models/llama-v3-70b-instruct", "Meta Llama 3 70B Instruct"},
            {"fireworks", "accounts/fireworks/models/mixtral-8x7b-instruct", "Mixtral MoE 8x7B"},
            {"fireworks", "accounts/fireworks/models/mixtral-8x22b-instruct", "Mixtral MoE 8x22B"},
    };

    /**
     * The speech model ids are kept outside the table, so getAvailableTextModels never returns
     * them.
     */
    public static final String TTS_1 = "tts-1";
    public static final String TTS_1_HD = "tts-1-hd";

    /**
     * Walks the table in order and collects column 1 wherever column 0 equals the provider key,
     * ignoring case. For example, GEMINI gives gemini-1.5-pro, gemini-1.5-flash,
     * gemini-2.0-flash-exp. A null provider throws a NullPointerException, and each call returns a
     * new list.
     */
    public static List<String> getAvailableTextModels(final AIProviderService providerService) {
        List<String> models = new ArrayList<>();
        for (String[] m : AIModels.MODEL_NAMES) {
            if (m[0].equalsIgnoreCase(providerService.getText())) {
                models.add(m[1]);
            }
        }

        return models;
    }

    /**
     * Returns the display name from the first row whose id matches, ignoring case, so "GPT-4O"
     * gives "GPT-4o". An unknown id or null gives null.
     */
    public static String getModelDisplayName(final String model) {
        String result = null;
        for (String[] names : AIModels.MODEL_NAMES) {
            String m = names[1];
            if (m.equalsIgnoreCase(model)) {
                result = names[2];
                break;
            }
        }
        return result;
    }

    /**
     * Builds a new two-entry list on each call, with tts-1 before tts-1-hd, so a caller's changes
     * do not affect later calls.
     */
    public static List<String> getAvailableTTSModels() {
        List<String> models = new ArrayList<>();
        models.add(TTS_1);
        models.add(TTS_1_HD);

        return models;
    }

    /**
     * Follows table order, so OPENAI gives "gpt-4.1-mini" and GROQ gives
     * "llama-3.3-70b-versatile", and reordering rows changes the default. CUSTOM has no rows and
     * gives null.
     */
    public static String getFirstAvailableTextModel(final AIProviderService providerService) {
        List<String> models = AIModels.getAvailableTextModels(providerService);
        return models.isEmpty() ? null : models.get(0);
    }
}

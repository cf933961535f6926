/*
 * Gson-mapped entry from the Gloo model catalogue, with a getter that turns free-form pricing JSON
 * into one display string. The walk recurses through arrays and objects and drops keys mentioning
 * a per-thousand price. It keeps primitives only under per-million keys or without a key, and
 * joins items as "Label: $value" separated by commas. Labels come from the enclosing key with unit
 * words stripped and each word capitalised.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class GlooModel {
    @SerializedName("id")
    private String mId;
    @SerializedName("provider_id")
    private String mProviderId;
    @SerializedName("name")
    private String mName;
    @SerializedName("family")
    private String mFamily;
    @SerializedName("description")
    private String mDescription;
    /**
     * Held as a raw JsonElement so that any JSON shape can be walked by getPricingText.
     */
    @SerializedName("pricing")
    private JsonElement mPricing;
    @SerializedName("price")
    private JsonElement mPrice;
    @SerializedName("is_deprecated")
    private boolean mIsDeprecated;
    @SerializedName("deprecation_note")
    private String mDeprecationNote;
    @SerializedName("supports_tools")
    private boolean mSupportsTools;
    @SerializedName("supports_vision")
    private boolean mSupportsVision;

    public String getId() {
        return mId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public String getName() {
        return mName;
    }

    public String getFamily() {
        return mFamily;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Example: pricing {"input_per_1m": 0.50, "output_per_1m": "2"} gives "Input: $0.5, Output:
     * $2".
     */
    public String getPricing() {
        String pricingText = getPricingText(mPricing);
        // Falls back to the price field only when pricing yields blank text, for example when it
        // holds only per-thousand keys.
        if (StringUtils.isBlank(pricingText)) {
            pricingText = getPricingText(mPrice);
        }
        return pricingText;
    }

    public boolean isDeprecated() {
        return mIsDeprecated;
    }

    public String getDeprecationNote() {
        return mDeprecationNote;
    }

    public boolean isSupportsTools() {
        return mSupportsTools;
    }

    public boolean isSupportsVision() {
        return mSupportsVision;
    }

    private static String getPricingText(JsonElement pricing) {
        StringBuilder pricingText = new StringBuilder();
        appendPricingText(pricingText, "", "", pricing);
        return pricingText.toString();
    }

    private static void appendPricingText(StringBuilder pricingText, String parentLabel, String key, JsonElement pricing) {
        if (pricing == null || pricing.isJsonNull() || isThousandPriceKey(key)) {
            return;
        }
        if (pricing.isJsonPrimitive()) {
            // Primitives survive only under a million key or with no key at all. A bare top-level
            // number such as 5 becomes "$5", while one under a key like "input" is dropped.
            if (isMillionPriceKey(key) || StringUtils.isBlank(key)) {
                appendPricingItem(pricingText, getPricingLabel(parentLabel, key), pricing);
            }
        } else if (pricing.isJsonArray()) {
            JsonArray pricingArray = pricing.getAsJsonArray();
            // Array items inherit the array's key and label, so each item is judged by that same
            // key.
            for (JsonElement pricingItem : pricingArray) {
                appendPricingText(pricingText, parentLabel, key, pricingItem);
            }
        } else if (pricing.isJsonObject()) {
            if (isMillionPriceKey(key)) {
                // Under a million key, nested objects are flattened and each primitive is labelled
                // by its own key alone. For example, {"per_1m": {"input": 1, "output": 3}} gives
                // "Input: $1, Output: $3".
                appendMillionPricingObjectText(pricingText, pricing.getAsJsonObject());
            } else {
                // Other objects pass their label down, and a non-blank parent label beats the
                // child key. For example, {"input": {"per_1m": 2}} gives "Input: $2".
                appendPricingObjectText(pricingText, getPricingLabel(parentLabel, key), pricing.getAsJsonObject());
            }
        }
    }

    private static void appendPricingObjectText(StringBuilder pricingText, String label, JsonObject pricingObject) {
        for (Map.Entry<String, JsonElement> entry : pricingObject.entrySet()) {
            appendPricingText(pricingText, label, entry.getKey(), entry.getValue());
        }
    }

    private static void appendMillionPricingObjectText(StringBuilder pricingText, JsonObject pricingObject) {
        for (Map.Entry<String, JsonElement> entry : pricingObject.entrySet()) {
            JsonElement value = entry.getValue();
            // Thousand keys are not filtered at this depth, and arrays and JSON null values are
            // skipped.
            if (value != null && value.isJsonPrimitive()) {
                appendPricingItem(pricingText, getPricingLabel("", entry.getKey()), value);
            } else if (value != null && value.isJsonObject()) {
                appendMillionPricingObjectText(pricingText, value.getAsJsonObject());
            }
        }
    }

    private static void appendPricingItem(StringBuilder pricingText, String label, JsonElement value) {
        String pricingValue = getPricingValue(value);
        if (StringUtils.isNotBlank(pricingValue)) {
            // Comma separators go only between items that actually produced a value.
            if (pricingText.length() > 0) {
                pricingText.append(", ");
            }
            // A blank label leaves the bare amount, as with a top-level number.
            if (StringUtils.isNotBlank(label)) {
                pricingText.append(label).append(": ");
            }
            pricingText.append(pricingValue);
        }
    }

    private static String getPricingValue(JsonElement value) {
        String pricingValue = "";
        if (value != null && value.isJsonPrimitive()) {
            JsonPrimitive pricingPrimitive = value.getAsJsonPrimitive();
            // JSON numbers and numeric strings both get a dollar sign; other strings such as
            // "free" pass through unchanged.
            if (pricingPrimitive.isNumber()) {
                pricingValue = "$" + formatPriceNumber(pricingPrimitive.getAsString());
            } else {
                pricingValue = pricingPrimitive.getAsString();
                if (isNumber(pricingValue)) {
                    pricingValue = "$" + formatPriceNumber(pricingValue);
                }
            }
        }
        return pricingValue;
    }

    private static String formatPriceNumber(String priceValue) {
        String formattedValue = priceValue;
        try {
            // stripTrailingZeros turns "2.50" into 2.5, and toPlainString keeps "100" from
            // becoming 1E+2.
            formattedValue = new BigDecimal(priceValue).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            // ignore, use original value
        }
        return formattedValue;
    }

    private static boolean isNumber(String value) {
        // Only plain decimals count: "1.5" and "-3" match, while "1e-3", ".5" or "$2" do not and
        // are shown as written.
        return StringUtils.isNotBlank(value) && value.trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static boolean isMillionPriceKey(String pricingKey) {
        String key = normalizePricingKey(pricingKey);
        // Keys are compared after lowercasing and removing underscores, hyphens and spaces, so
        // "Per 1M" and "per_1m" both match.
        return key.contains("1m") || key.contains("million") || key.contains("1000000");
    }

    private static boolean isThousandPriceKey(String pricingKey) {
        String key = normalizePricingKey(pricingKey);
        return key.contains("1k") || key.contains("thousand") || key.contains("1000");
    }

    private static String normalizePricingKey(String pricingKey) {
        return StringUtils.nullToEmpty(pricingKey).toLowerCase()
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }

    private static String getPricingLabel(String parentLabel, String pricingKey) {
        String pricingLabel = StringUtils.isNotBlank(parentLabel) ? parentLabel : pricingKey;
        pricingLabel = StringUtils.nullToEmpty(pricingLabel).replace('_', ' ').replace('-', ' ');
        // Unit words are stripped in steps. For "output_cost_per_1m_tokens", the text becomes
        // "output cost per 1m tokens" and ends as "output".
        pricingLabel = pricingLabel.replaceAll("(?i)\\b(per\\s*)?1\\s*m\\b", "");
        pricingLabel = pricingLabel.replaceAll("(?i)\\bper\\s*million\\b", "");
        pricingLabel = pricingLabel.replaceAll("(?i)\\bmillion\\b", "");
        pricingLabel = pricingLabel.replaceAll("(?i)\\btokens?\\b", "");
        pricingLabel = pricingLabel.replaceAll("(?i)\\bprice\\b", "");
        pricingLabel = pricingLabel.replaceAll("(?i)\\bcost\\b", "");
        pricingLabel = pricingLabel.replaceAll("(?i)\\busd\\b", "");
        pricingLabel = pricingLabel.trim().replaceAll("\\s+", " ");
        // A key made only of unit words, such as "per_1m", would otherwise lose its whole label,
        // so {"per_1m": 2} shows as "1M: $2".
        if (StringUtils.isBlank(pricingLabel) && isMillionPriceKey(pricingKey)) {
            pricingLabel = "1M";
        }
        return toTitleCase(pricingLabel);
    }

    private static String toTitleCase(String value) {
        StringBuilder titleCase = new StringBuilder();
        // Only each word's first letter is raised and the rest keep their case. Runs of spaces
        // collapse because blank pieces are skipped.
        String[] words = StringUtils.nullToEmpty(value).split(" ");
        for (String word : words) {
            if (StringUtils.isNotBlank(word)) {
                if (titleCase.length() > 0) {
                    titleCase.append(" ");
                }
                titleCase.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    titleCase.append(word.substring(1));
                }
            }
        }
        return titleCase.toString();
    }
}

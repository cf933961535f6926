package org.renvaren.app.builder.common.publish;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The sign-in token of the publishing service: the ID token (a JWT) from the response of the
 * sign-in, and the claims it carries (email, name, expiry).
 */
public class ScriptoriaToken {

    public enum TokenVersion {
        /** From the OAuth token endpoint of the sign-in service. */
        V1,
        /** From the publishing service's own code exchange. */
        V2
    }

    public String IdToken;
    public TokenVersion Version;
    private JsonObject mClaims = new JsonObject();

    /**
     * Reads the ID token from the JSON answer ("id_token", or "idToken"/"token" in the newer
     * exchange) and decodes its claims.
     */
    public void parse(TokenVersion version, String json) {
        Version = version;
        // Throws when the answer is not a JSON object; Version is already set by then.
        JsonObject response = JsonParser.parseString(json).getAsJsonObject();
        // The keys are tried in this order and the first one with a plain value wins; a nested
        // value counts as absent.
        IdToken = getString(response, "id_token");
        if (IdToken == null) {
            IdToken = getString(response, "idToken");
        }
        if (IdToken == null) {
            IdToken = getString(response, "token");
        }
        // No ID token gives empty claims, so every claim then reads as "".
        mClaims = decodeClaims(IdToken);
    }

    private static String getString(JsonObject obj, String name) {
        JsonElement e = obj.get(name);
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
    }

    private static JsonObject decodeClaims(String jwt) {
        if (jwt != null) {
            // Only the payload, the second of the dot-separated parts, is read; the header and any
            // later part are ignored.
            String[] parts = jwt.split("\\.");
            if (parts.length >= 2) {
                try {
                    // The URL decoder does not require '=' padding, which JWT parts leave out.
                    String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                    return JsonParser.parseString(payload).getAsJsonObject();
                } catch (RuntimeException e) {
                    // not a readable JWT
                }
            }
        }
        return new JsonObject();
    }

    /**
     * A claim of the token as text, or "" when it has none.
     */
    public String getTokenValue(String name) {
        // A claim holding an array or object also gives "".
        String value = getString(mClaims, name);
        return (value != null) ? value : "";
    }

    /**
     * Every claim as a "name: value" line (each ending with a line break).
     */
    public String[] getTokenValues() {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : mClaims.entrySet()) {
            JsonElement e = entry.getValue();
            // Nested values are written as JSON, e.g. "aud: [\"a\",\"b\"]\n".
            values.add(entry.getKey() + ": " + (e.isJsonPrimitive() ? e.getAsString() : e.toString()) + "\n");
        }
        return values.toArray(new String[0]);
    }

    /**
     * True when the token has no ID token or its expiry time has passed.
     */
    public boolean isExpired() {
        if (IdToken == null) {
            return true;
        }
        JsonElement exp = mClaims.get("exp");
        if (exp == null || !exp.isJsonPrimitive()) {
            // A token with no usable expiry is treated as never expiring.
            return false;
        }
        try {
            // exp is in seconds and the clock in milliseconds, e.g. exp 1700000000 becomes
            // 1700000000000 ms. Reaching that time counts as expired; a non-numeric exp gives
            // false.
            return exp.getAsLong() * 1000L <= System.currentTimeMillis();
        } catch (RuntimeException e) {
            return false;
        }
    }
}

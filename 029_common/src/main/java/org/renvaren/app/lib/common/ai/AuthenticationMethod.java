/*
 * Maps each authentication method to a text token and resolves tokens back to constants through a
 * lookup map filled once at class load.
 */
package org.renvaren.app.lib.common.ai;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AuthenticationMethod {
	API_KEY ("api-key"), // Default
	OAUTH_CLIENT_CREDENTIALS ("oauth-client-credentials");

	private final String mText;

	private static final Map<String, AuthenticationMethod> mlookup =
		new HashMap<>();
	static {
		for (AuthenticationMethod t : EnumSet.allOf(AuthenticationMethod.class))
			mlookup.put(t.getText(), t);
	}

	private AuthenticationMethod(final String Text) {
		mText = Text;
	}

	public String getText() {
		return mText;
	}

	public static AuthenticationMethod fromString(String text) {
		// Matching is exact and case-sensitive: "api-key" gives API_KEY, while null or unknown
		// text gives null.
		return text != null ? mlookup.get(text) : null;
	}
}

/*
 * Lists the two ways a caller can authenticate, each tied to a hyphenated key. A static map built
 * from all constants turns a key back into its constant.
 */
package org.renvaren.app.lib.common.ai;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AuthenticationMethod
{
    API_KEY  ("api-key"),
    OAUTH_CLIENT_CREDENTIALS ("oauth-client-credentials"),
    ;

    private final String mText;
    private AuthenticationMethod(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * Needs an exact, case-sensitive key such as "api-key". Any other text, including "API_KEY",
     * and null both give null rather than an exception.
     */
    public static AuthenticationMethod fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }

    private static final Map<String, AuthenticationMethod> mlookup = new HashMap<String, AuthenticationMethod>();
    static {
        // populate hashmap
        for (AuthenticationMethod t : EnumSet.allOf(AuthenticationMethod.class))
            mlookup.put(t.getText(), t);
    }
}

package org.renvaren.app.builder.common.publish;

/**
 * The publishing service the builder sends projects to, as named in the settings file. Each
 * server's address can be changed with the system property "scriptoria.<name>.url".
 */
public enum AppPublishingServer {
    PRODUCTION("production", "https://scriptoria.example"),
    STAGING("staging", "https://staging.scriptoria.example"),
    DEVELOPMENT("development", "http://localhost:3000");

    private final String mText;
    private final String mDefaultUrl;

    AppPublishingServer(String text, String defaultUrl) {
        mText = text;
        mDefaultUrl = defaultUrl;
    }

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return System.getProperty("scriptoria." + mText + ".url", mDefaultUrl);
    }

    /**
     * The server with this name (ignoring case), or null.
     */
    public static AppPublishingServer fromString(String text) {
        for (AppPublishingServer server : values()) {
            if (server.mText.equalsIgnoreCase(text)) {
                return server;
            }
        }
        return null;
    }
}

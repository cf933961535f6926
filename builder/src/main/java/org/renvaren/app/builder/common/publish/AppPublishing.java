package org.renvaren.app.builder.common.publish;

/**
 * Where projects are published: the chosen server and the addresses derived from it. The sign-in
 * service is given by the system properties "scriptoria.auth0.url", "scriptoria.audience" and
 * "scriptoria.client.id".
 */
public class AppPublishing {
    private AppPublishingServer mServer = AppPublishingServer.PRODUCTION;

    public AppPublishingServer getServer() {
        return mServer;
    }

    public void setServer(AppPublishingServer server) {
        mServer = server;
    }

    public String getScriptoriaWebsite() {
        return mServer.getUrl();
    }

    public String getScriptoriaProjects() {
        return getScriptoriaWebsite() + "/projects";
    }

    public String getScriptoriaOrganizationSignup() {
        return getScriptoriaWebsite() + "/organization-membership-invites";
    }

    public String getScriptoriaAuth0Url() {
        return System.getProperty("scriptoria.auth0.url", getScriptoriaWebsite() + "/auth");
    }

    public String getScriptoriaAudience() {
        return System.getProperty("scriptoria.audience", getScriptoriaWebsite());
    }

    public String getScriptoriaClientId() {
        return System.getProperty("scriptoria.client.id", "");
    }
}

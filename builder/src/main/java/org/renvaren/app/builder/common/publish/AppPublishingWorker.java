package org.renvaren.app.builder.common.publish;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;

/**
 * Does the publishing service's work for the builder: signing in, and sending, receiving, checking
 * and downloading a project through the project repository.
 */
public class AppPublishingWorker {

    private static final String S3_REGION = "us-east-1";

    private final Settings mSettings;
    private ScriptoriaEndpoint mEndpoint;
    private String mIdToken;

    public AppPublishingWorker(Settings settings) {
        mSettings = settings;
    }

    private AppPublishing getAppPublishing() {
        return mSettings.getAppPublishing();
    }

    /**
     * Signs in through the browser; the callback runs when the sign-in has ended.
     */
    public void requestToken(Runnable callback) {
        mEndpoint = new ScriptoriaEndpoint(getAppPublishing());
        mEndpoint.requestToken(() -> {
            ScriptoriaToken token = mEndpoint.getToken();
            mIdToken = (token != null) ? token.IdToken : null;
            callback.run();
        });
    }

    public ScriptoriaToken getToken() {
        return (mEndpoint != null) ? mEndpoint.getToken() : null;
    }

    public void resetToken() {
        mEndpoint = null;
        mIdToken = null;
    }

    public void setIdToken(String idToken) {
        mIdToken = idToken;
    }

    /**
     * The start of every project address, e.g. "https://host/projects".
     */
    public String getProjectUrlPrefix() {
        return getAppPublishing().getScriptoriaWebsite() + "/projects";
    }

    /**
     * The project number of an address "<prefix>/<number>", or null when it has another form.
     */
    public String verifyUrlAndGetProjectNumber(String projectUrl) {
        if (projectUrl == null) {
            return null;
        }
        Matcher m = Pattern.compile("^" + Pattern.quote(getProjectUrlPrefix()) + "/(\\d+)/?$").matcher(projectUrl.trim());
        return m.find() ? m.group(1) : null;
    }

    private static String getLocalRepoPath(AppDefinition app) {
        return FileUtils.getParentDirOfFile(app.getFilename());
    }

    private AppRepository createRepository(String localPath, String projectUrl, AppRepositoryCallback callback) {
        return new AppRepository(localPath, projectUrl, mIdToken, S3_REGION, callback);
    }

    public void sendApp(AppDefinition app, boolean rebuild, AppRepositoryCallback callback) {
        AppRepository repo = createRepository(getLocalRepoPath(app), app.getPublishing().getProjectUrl(), callback);
        if (rebuild) {
            repo.sendAndBuild();
        } else {
            repo.send();
        }
    }

    public void receiveApp(AppDefinition app, AppRepositoryCallback callback) {
        createRepository(getLocalRepoPath(app), app.getPublishing().getProjectUrl(), callback).receive();
    }

    public void getStatus(AppDefinition app, AppRepositoryCallback callback) {
        createRepository(getLocalRepoPath(app), app.getPublishing().getProjectUrl(), callback).status();
    }

    /**
     * Downloads the project at the address into the local folder.
     */
    public void getApp(String projectUrl, String localPath, AppRepositoryCallback callback) {
        FileUtils.makeDirectories(localPath);
        createRepository(localPath, projectUrl, callback).receive();
    }

    public boolean getCanRebuild(AppDefinition app) {
        return createRepository(getLocalRepoPath(app), app.getPublishing().getProjectUrl(), null).getCanRebuild();
    }

    /**
     * The name of the project downloaded into the folder: the name of its project file.
     */
    public String getProjectName(String localPath) {
        List<String> files = FileUtils.getFilenameListWithExt(localPath, BuildEnvironment.APP_PROJECT_EXT);
        return files.isEmpty() ? null : FileUtils.filenameWithoutExt(files.get(0));
    }
}

/*
 * Renders the contributor-details form as a preview page inside a phone frame, saves it under the
 * builder's temporary folder and returns the saved path. The form HTML comes from
 * UsersDisplayWriter with list popups simulated. PhonePreviewHtml then wraps it using the app's
 * config, and the result is written to a folder named after the app's package.
 */
package org.renvaren.app.builder.dictionary;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.users.UsersDisplayWriter;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.dictionary.config.Config;

public class ContributorDetailsPreviewWriter {
    private static final String FOLDER_PREVIEW = "contributions-preview";
    private static final String DEFAULT_FOLDER_NAME = "app";
    private static final String PREVIEW_FILENAME = "your-details.html";
    private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";

    private final AppDefinition mApp;

    public ContributorDetailsPreviewWriter(AppDefinition app) {
        mApp = app;
    }

    public String writePreviewHtml(String title, String intro, String submitCaption, int contentMaxWidth, int screenHeight) {
        UsersDisplayWriter writer = new UsersDisplayWriter(mApp);
        writer.setSimulateListPopups(true);
        String html = writer.getHtmlForUserDetailsScreen(title, intro, submitCaption, "contributor-details", null);
        AppConfig config = mApp.getAppConfig();
        PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
        // Only a dictionary Config supplies a viewer background colour; any other config type
        // falls back to white.
        String background = config instanceof Config ? ((Config)config).getViewerBackgroundColor() : DEFAULT_BACKGROUND_COLOR;
        html = phone.insertIntoHtml(html, title, null, contentMaxWidth, screenHeight, background, null);
        String filename = FileUtils.fileSep(getPreviewDir(), PREVIEW_FILENAME);
        FileUtils.writeToFile(html, filename);
        return filename;
    }

    private String getPreviewDir() {
        // A blank package name falls back to the folder name "app", so the file lands at <temp
        // builder dir>/contributions-preview/app/your-details.html and such apps share one preview
        // file.
        String name = StringUtils.isNotBlank(mApp.getPackageName()) ? mApp.getPackageName() : DEFAULT_FOLDER_NAME;
        return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), FOLDER_PREVIEW, name);
    }
}

/*
 * Prepares a browsable preview of one of an app's PDF documents in a temp folder for each app
 * package: it syncs the pdf.js files, copies the PDF and writes an HTML page that opens it. The
 * instance remembers which preview folder last received pdf.js and which PDF was last copied, with
 * its size and modification time, so repeated previews skip unchanged copies. writePreview runs
 * the steps in order, pdf.js first, then the PDF, then the page, because the phone page reads
 * viewer.html from the copied pdf.js folder.
 */
package org.renvaren.app.builder.common.writer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DocumentPreviewWriter {
    private final Settings mSettings;
    /**
     * The preview folder that pdf.js was last synced into; empty until the first sync.
     */
    private String mPdfJsPreviewDir = "";
    /**
     * Together with the three fields below, this identifies the single PDF copied most recently.
     */
    private String mPreviewPdfFilename = "";
    private String mPreviewSourcePdfFilename = "";
    private long mPreviewSourcePdfLastModified = 0;
    private long mPreviewSourcePdfLength = 0;

    public DocumentPreviewWriter(Settings settings) {
        mSettings = settings;
    }

    /**
     * Returns the written page path, or "" when app or document is null, when the source PDF is
     * missing, or when a copy step fails. A backLink of "Home" gives the page document-home.html,
     * and a blank backLink gives index.html.
     */
    public String writePreview(AppDefinition app, Document document, int contentMaxWidth, int screenHeight,
        String backLink) {
        String htmlFilename = "";
        if (app != null && document != null) {
            String pdfFilename = FileUtils.fileSep(app.getDataDir(), "documents", document.getFilename());
            if (FileUtils.fileExists(pdfFilename)) {
                String previewDir = getPreviewDir(app);
                String previewPdfFilename = FileUtils.fileSep(previewDir, "documents", document.getFilename());
                String pageName = StringUtils.isNotBlank(backLink)
                    ? "document-" + backLink.toLowerCase() + ".html" : "index.html";
                String pageFilename = FileUtils.fileSep(previewDir, pageName);
                // Resolved relative to pdfjs/web/viewer.html: from previewDir/pdfjs/web,
                // ../../documents/x.pdf leads to previewDir/documents/x.pdf, which is where the
                // PDF is copied.
                String relativePdfFilename = "../../documents/" + encodeFilenameForUrl(document.getFilename());

                // && short-circuits, so the PDF is not copied when the pdf.js sources are missing.
                if (copyPdfJsToPreviewFolder(previewDir) &&
                        copyPdfToPreviewFolder(pdfFilename, previewPdfFilename)) {
                    writePageFile(app, pageFilename, relativePdfFilename, document, contentMaxWidth, screenHeight,
                            backLink);
                    htmlFilename = pageFilename;
                }
            }
        }
        return htmlFilename;
    }

    /**
     * Returns true whenever the source pdf.js folder exists, whether or not a sync ran. The sync
     * is skipped when this instance already synced into previewDir and the copy is still there.
     */
    private boolean copyPdfJsToPreviewFolder(String previewDir) {
        boolean result = false;
        String srcDir = FileUtils.fileSep(mSettings.getBuildEnv().getAdkHtmlDir(), "pdfjs");
        String destDir = FileUtils.fileSep(previewDir, "pdfjs");
        if (FileUtils.directoryExists(srcDir)) {
            if (!previewDir.equals(mPdfJsPreviewDir) || !FileUtils.directoryExists(destDir)) {
                FileUtils.syncFolders(srcDir, destDir);
                mPdfJsPreviewDir = previewDir;
            }
            result = true;
        }
        return result;
    }

    /**
     * Copies when the destination is missing, or when the source path, destination path,
     * modification time or length differs from the last successful copy. Only one PDF is
     * remembered, so previewing A, then B, then A again copies A twice. A failed copy leaves the
     * remembered state untouched and returns false.
     */
    private boolean copyPdfToPreviewFolder(String pdfFilename, String previewPdfFilename) {
        boolean result = FileUtils.fileExists(previewPdfFilename);
        File pdfFile = new File(pdfFilename);
        long pdfLastModified = pdfFile.lastModified();
        long pdfLength = pdfFile.length();
        boolean needsCopy = !result || !pdfFilename.equals(mPreviewSourcePdfFilename) ||
                !previewPdfFilename.equals(mPreviewPdfFilename) ||
                pdfLastModified != mPreviewSourcePdfLastModified || pdfLength != mPreviewSourcePdfLength;
        if (needsCopy) {
            File previewPdfFile = new File(previewPdfFilename);
            FileUtils.makeDirectories(previewPdfFile.getParent());
            if (FileUtils.copy(pdfFilename, previewPdfFilename)) {
                mPreviewPdfFilename = previewPdfFilename;
                mPreviewSourcePdfFilename = pdfFilename;
                mPreviewSourcePdfLastModified = pdfLastModified;
                mPreviewSourcePdfLength = pdfLength;
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private static void writePageFile(AppDefinition app, String htmlFilename, String relativePdfFilename,
        Document document, int contentMaxWidth, int screenHeight, String backLink) {
        String viewerDirUrl = "pdfjs/web/";
        String html;
        // A positive screenHeight selects the phone frame built from viewer.html; zero or less
        // selects the plain iframe page.
        if (screenHeight > 0) {
            // Falls back to the filename without its extension when the document has no title.
            String title = document.hasTitle() ? document.getTitle()
                : FileUtils.filenameWithoutExt(document.getFilename());
            String viewerHtml = FileUtils.readFileToString(
                FileUtils.fileSep(FileUtils.getParentDirOfFile(htmlFilename), "pdfjs", "web", "viewer.html"));
            html = DocumentPreviewHtml.getPhoneViewerHtml(viewerHtml, viewerDirUrl, relativePdfFilename,
                contentMaxWidth, screenHeight, app.getAppConfig(), title, backLink);
        } else {
            // The viewer receives the PDF through its file query parameter, which is already
            // URL-encoded.
            html = DocumentPreviewHtml.getHtml(viewerDirUrl + "viewer.html?file=" + relativePdfFilename,
                    contentMaxWidth);
        }
        FileUtils.writeToFile(html, htmlFilename);
    }

    private static String getPreviewDir(AppDefinition app) {
        // All apps with a blank package name share the "default" folder.
        String previewDirName = StringUtils.isNotBlank(app.getPackageName()) ? app.getPackageName() : "default";
        return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "pdf-viewer", previewDirName);
    }

    private static String encodeFilenameForUrl(String filename) {
        // URLEncoder uses form encoding, where a space becomes "+", and replacing that gives %20,
        // so "My File.pdf" becomes "My%20File.pdf". A literal plus in the name has already been
        // encoded as %2B, so the replacement does not affect it.
        return URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

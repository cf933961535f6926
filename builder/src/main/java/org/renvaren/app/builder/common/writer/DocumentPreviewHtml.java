/*
 * Builds the HTML that shows a PDF in the pdf.js viewer, in one of two ways. getHtml produces a
 * standalone page whose iframe loads the viewer; once the frame loads, the page injects PDFJS_CSS
 * into it, and it narrows the content with grey side margins on wide windows. getPhoneViewerHtml
 * instead edits the viewer's own HTML: it adds a base URL and a default document after <head> and
 * a double-click handler before </body>. It then hands the result to PhonePreviewHtml with a
 * full-screen toggle action and both CSS blocks.
 */
package org.renvaren.app.builder.common.writer;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

public class DocumentPreviewHtml {
    private static final String PAGE_BACKGROUND_COLOR = "#FFFFFF";
    private static final String SIDE_BACKGROUND_COLOR = "#E6E6E6";
    /**
     * Hides the sidebar whenever it is not open. Because getFrameLoadScript embeds this text
     * inside a single-quoted JavaScript string, it must not contain single quotes or line breaks.
     */
    private static final String PDFJS_CSS = "#outerContainer:not(.sidebarOpen) #sidebarContainer { display: none; }";
    /**
     * The rules under html.phone-frame make the viewer fill the screen area. The remaining rules
     * thin the scrollbars, lay the toolbar out as a flex row with the middle group centred, hide
     * the scale selector and the size-dependent buttons, and keep the pages full width when the
     * sidebar is open.
     */
    private static final String PDFJS_PHONE_CSS = "html.phone-frame .screen { position: relative; overflow: hidden; }\n"
            + "html.phone-frame #outerContainer { position: absolute; top: 0; right: 0; bottom: 0; left: 0; width: auto; height: auto; }\n"
            + "::-webkit-scrollbar { width: 4px; height: 4px; }\n"
            + "::-webkit-scrollbar-thumb { border-radius: 2px; background: rgba(128,128,128,.5); }\n"
            + "#toolbarViewer { display: flex; }\n"
            + "#toolbarViewerLeft { order: 0; flex: 0 1 auto; min-width: 0; overflow: hidden; }\n"
            + "#toolbarViewerMiddle { order: 1; flex: 0 0 auto; display: flex; position: static; left: auto; transform: none; margin: 0 auto; }\n"
            + "#toolbarViewerRight { order: 2; flex: 0 0 auto; }\n"
            + "#scaleSelectContainer, #outerContainer .hiddenSmallView, #outerContainer .hiddenMediumView, #outerContainer .hiddenLargeView { display: none; }\n"
            + ".toolbarButtonSpacer { width: 0; }\n"
            + "#sidebarContainer { background-color: var(--sidebar-narrow-bg-color); }\n"
            + "#outerContainer.sidebarOpen #viewerContainer { left: 0 !important; right: 0 !important; }\n"
            + ".findbar { left: 34px; }\n"
            + "#mainContainer { min-width: 0; }";

    private DocumentPreviewHtml() {
    }

    public static String getHtml(String pdfViewerUrl, int contentMaxWidth) {
        return getPageHtml(pdfViewerUrl, getLimitedWidthCss(contentMaxWidth), getFrameLoadScript(PDFJS_CSS));
    }

    /**
     * Convenience overload that passes a null backLink.
     */
    public static String getPhoneViewerHtml(String viewerHtml, String viewerDirUrl, String pdfUrl,
        int contentMaxWidth, int screenHeight, AppConfig config, String title) {
        return getPhoneViewerHtml(viewerHtml, viewerDirUrl, pdfUrl, contentMaxWidth, screenHeight, config, title,
            null);
    }

    public static String getPhoneViewerHtml(String viewerHtml, String viewerDirUrl, String pdfUrl,
        int contentMaxWidth, int screenHeight, AppConfig config, String title, String backLink) {
        String html = viewerHtml;
        // Only the first literal "<head>" and the last "</body>" are used as anchors, and if
        // either is missing that insertion is skipped while the rest still runs. The base element
        // makes the viewer's relative resources resolve against viewerDirUrl. pdfUrl has its
        // single quotes escaped so that it stays inside the JavaScript string.
        int headStart = html.indexOf("<head>");
        if (headStart >= 0) {
            int headTagEnd = headStart + "<head>".length();
            String script = "\n<base href=\"" + viewerDirUrl + "\">\n"
                + "<script type=\"text/javascript\">\n"
                + "document.addEventListener('webviewerloaded', function() {\n"
                + "  PDFViewerApplicationOptions.set('defaultUrl', '" + pdfUrl.replace("'", "\\'") + "');\n"
                + "});\n"
                + "</script>";
            html = html.substring(0, headTagEnd) + script + html.substring(headTagEnd);
        }
        int bodyEnd = html.lastIndexOf("</body>");
        if (bodyEnd >= 0) {
            // doubleTap is concatenated as the literal true or false. With the feature off, a
            // double-click can only leave full-screen mode, never enter it; with the feature on,
            // each double-click toggles the mode.
            boolean doubleTap = config.hasFeature("full-screen-double-tap");
            String script = "<script type=\"text/javascript\">\n"
                + "document.getElementById('viewerContainer').addEventListener('dblclick', function() {\n"
                + "  if (" + doubleTap + " || document.documentElement.classList.contains('phone-full-screen')) {\n"
                + "    document.documentElement.classList.toggle('phone-full-screen');\n"
                + "  }\n"
                + "});\n"
                + "</script>\n";
            html = html.substring(0, bodyEnd) + script + html.substring(bodyEnd);
        }
        // Add a button that toggles full-screen mode in the phone frame
        PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
        // The action toggles the same phone-full-screen class that the double-click handler
        // checks, so both controls stay in step.
        phone.addAction("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M7 14H5v5h5v-2H7v-3zm-2-4h2V7h3V5H5v5zm12 7h-3v2h5v-5h-2v3zM14 5v2h3v3h2V5h-5z\"/></svg>",
            "", "document.documentElement.classList.toggle('phone-full-screen')", 4);
        // In this path PDFJS_CSS reaches the viewer through the phone frame's styles, not through
        // the frame-load script.
        return phone.insertIntoHtml(html, title, backLink, contentMaxWidth, screenHeight, PAGE_BACKGROUND_COLOR,
            PDFJS_CSS + "\n" + PDFJS_PHONE_CSS);
    }

    /**
     * The script must come after the iframe in the page, because it looks the frame up by id when
     * it runs. The frame stays hidden until it loads, so its unstyled state is not shown. If
     * reading contentDocument fails, for example for a cross-origin viewer, the style is skipped
     * but the frame is still made visible.
     */
    private static String getFrameLoadScript(String frameCss) {
        return "<script type=\"text/javascript\">\n" +
                "var frame = document.getElementById('viewer-frame');\n" +
                "frame.style.visibility = 'hidden';\n" +
                "frame.addEventListener('load', function() {\n" +
                "  try {\n" +
                "    var frameDocument = frame.contentDocument;\n" +
                "    var style = frameDocument.createElement('style');\n" +
                "    style.textContent = '" + frameCss + "';\n" +
                "    frameDocument.head.appendChild(style);\n" +
                "  }\n" +
                "  catch (e) { }\n" +
                "  setTimeout(function() { frame.style.visibility = ''; }, 0);\n" +
                "});\n" +
                "</script>\n";
    }

    /**
     * Centres #content at contentMaxWidth and, once the viewport is at least that wide, fills the
     * gutters with two fixed pseudo-elements placed behind the content. For example, with
     * contentMaxWidth 800 in a 1000px window, each gutter is (1000 - 800) / 2 = 100px of
     * SIDE_BACKGROUND_COLOR.
     */
    private static String getLimitedWidthCss(int contentMaxWidth) {
        return "        #content {\n"
                + "            max-width: " + contentMaxWidth + "px;\n"
                + "            margin: 0 auto;\n"
                + "            position: relative;\n"
                + "            z-index: 1;\n"
                + "        }\n"
                + "        @media (min-width: " + contentMaxWidth + "px) {\n"
                + "        body::before,\n"
                + "        body::after {\n"
                + "            content: \"\";\n"
                + "            position: fixed;\n"
                + "            top: 0;\n"
                + "            bottom: 0;\n"
                + "            width: calc((100% - " + contentMaxWidth + "px) / 2);\n"
                + "            background: " + SIDE_BACKGROUND_COLOR + ";\n"
                + "            pointer-events: none;\n"
                + "            z-index: 0;\n"
                + "        }\n"
                + "        body::before {\n"
                + "            left: 0;\n"
                + "        }\n"
                + "        body::after {\n"
                + "            right: 0;\n"
                + "        }\n"
                + "        }\n";
    }

    /**
     * extraCss follows the base #content rules, so its max-width and margin add to them.
     * pdfViewerUrl goes into the src attribute as given. script comes after the iframe so that the
     * element exists when the script runs.
     */
    private static String getPageHtml(String pdfViewerUrl, String extraCss, String script) {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta http-equiv=\"Cache-Control\" content=\"no-cache, no-store, must-revalidate\">\n" +
                "    <style type=\"text/css\">\n" +
                "        html, body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "            overflow: hidden;\n" +
                "        }\n" +
                "        body {\n" +
                "            background: " + PAGE_BACKGROUND_COLOR + ";\n" +
                "            position: relative;\n" +
                "        }\n" +
                "        #content {\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "            box-sizing: border-box;\n" +
                "        }\n" +
                extraCss +
                "        #viewer-frame {\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "            border: 0;\n" +
                "            display: block;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div id=\"content\">\n" +
                "<iframe id=\"viewer-frame\" src=\"" + pdfViewerUrl + "\"></iframe>\n" +
                "</div>\n" +
                script +
                "</body>\n" +
                "</html>\n";
    }
}

/*
 * Displays a PDF from the app assets inside the bundled pdf.js viewer page. The document is found
 * by the file name stored in the arguments, and the viewer is loaded with a query that points back
 * to the assets root. Double taps reach the activity along two routes: a JavaScript bridge object,
 * and the listener's interface callback when its call text starts with "onScreenDoubleTap(". Both
 * routes end in notifyScreenDoubleTap.
 */
package org.renvaren.app.android.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.lib.common.media.Document;

public class PdfViewerFragment extends CommonViewerFragment {
    private static final String PDF_VIEWER_HTML = "file:///android_asset/pdfjs/web/viewer.html";
    private static final String PDF_VIEWER_BRIDGE = "PdfViewerBridge";

    public static PdfViewerFragment newInstance(String pdfFilename) {
        PdfViewerFragment f = new PdfViewerFragment();
        Bundle args = new Bundle();
        args.putString("pdf-filename", pdfFilename);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getPageMode() {
        return 8;
    }

    @Override
    protected void displayContent() {
        Bundle args = getArguments();
        if (args != null) {
            String pdfFilename = args.getString("pdf-filename");
            Document document = getAppDefinition().getDocuments().getFromFilename(pdfFilename);
            // An unknown file name loads nothing, leaving the viewer as it was.
            if (document != null) {
                String assetsFilename = document.getFilename(true);
                // Spaces are written as %20 so that the file name stays valid inside the URL.
                assetsFilename = assetsFilename.replaceAll(" ", "%20");
                WebViewer viewer = getViewer();
                // The bridge must be registered before the page loads so its script can reach it.
                initPdfViewerBridge(viewer);
                // The "../../" prefix climbs from pdfjs/web back up to the assets root.
                viewer.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=../../" + assetsFilename);
            }
        }
    }

    private void initPdfViewerBridge(WebViewer viewer) {
        Activity activity = getActivity();
        if (activity != null) {
            viewer.addListenerAndJavaScript(new PdfViewerListener(), activity, new PdfViewerBridge(), PDF_VIEWER_BRIDGE);
        }
    }

    private void handleJavaScriptCallback(String jsCode) {
        // A null call is treated as empty text, which matches no command.
        String call = jsCode != null ? jsCode.trim() : "";

        if (call.startsWith("onScreenDoubleTap(")) {
            notifyScreenDoubleTap();
        }
    }

    private void notifyScreenDoubleTap() {
        Activity activity = getActivity();
        // Activities that don't implement OnScreenTapListener ignore double taps.
        if (activity instanceof OnScreenTapListener) {
            ((OnScreenTapListener)activity).onScreenDoubleTap();
        }
    }

    private class PdfViewerListener extends WebViewerListener {

        @Override
        public void onLinkPressed(String url) {
            handleLinkPressed(url);
        }

        @Override
        public void onCallJavaScriptInterface(String jsCode) {
            handleJavaScriptCallback(jsCode);
        }
    }

    private class PdfViewerBridge {
        /**
         * WebView calls interface methods off the UI thread, so the notice is posted to the UI
         * thread before the activity is touched.
         */
        @JavascriptInterface
        public void onScreenDoubleTap() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> notifyScreenDoubleTap());
            }
        }
    }
}

/*
 * Shows generated HTML inside a Swing panel by hosting a JavaFX WebView in a JFXPanel, with an
 * indeterminate busy bar above it. A refresh asks the ViewerPanelListener to write the HTML files,
 * either returning the filename at once or later through an HtmlWriteCallback. The file is then
 * loaded on the JavaFX thread, through a LocalWebServer when the app definition has video and as a
 * file URL otherwise. After each successful page load, load-state listeners put Java bridge
 * objects on the page's window so page scripts can report app-link clicks and element clicks back
 * to the listener. WebView work is queued onto the JavaFX thread, while page-load and app-link
 * notifications and dialogs are handed to the Swing event thread.
 */
package org.renvaren.app.builder.common.panel;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import netscape.javascript.JSObject;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ViewportFillingComponent;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.LocalWebServer;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class provides support for viewing the HTML by using JavaFX.
 */
public class ViewerPanel extends BasePanel implements ViewportFillingComponent {

   /**
    * Created in buildPanel; it gets its Scene only on the first load, in createWebViewerForJavaFx.
    */
   private JFXPanel mJavaFxPanel;
   /**
    * Null until the first loadHtmlFilename task runs on the JavaFX thread; several methods check
    * for null before using it.
    */
   private WebView mWebViewer;
   private JProgressBar mBusyBar;
   /**
    * A new server is made for each server-backed load and stopped before the next load and on
    * removeNotify, so at most one is held at a time.
    */
   private LocalWebServer mLocalWebServer;
   /**
    * Set by update from whether the app definition has video, and read when a page is loaded.
    */
   private boolean mUsingLocalWebServer = false;
   private final ViewerPanelListener mListener;
   /**
    * Read only when the WebView is first created, so changing it after the first load neither adds
    * nor removes the element-click bridge.
    */
   private boolean mHandleClicks = false;
   /**
    * Selects which onWriteHtmlFilesForViewer overload update and viewInBrowser call: the callback
    * one when true, the one returning a filename when false.
    */
   private boolean mAsyncWrite = false;
   /**
    * Last filename passed to loadHtmlFilename, possibly null or blank; used by the developer
    * source view and to place the current-HTML copy.
    */
   private String mHtmlFilename;
   private AppLinkBridge mAppLinkBridge;
   /**
    * Read on each successful page load, so a new pattern takes effect from the next page loaded.
    */
   private String mAppLinkPattern = null;

   // Script injected into the viewer's WebView. It listens for clicks on <a> whose href matches the
   // public app-link pattern and forwards the href to the listener via the appBuilderViewer bridge.
   private static final String APP_LINK_CLICK_SCRIPT =
      "(function(pattern) {" +
      "  if (window.appBuilderAppLinksHandled) { return; }" +
      "  window.appBuilderAppLinksHandled = true;" +
      "  document.addEventListener('click', function(e) {" +
      "    var a = (e.target && e.target.closest) ? e.target.closest('a') : null;" +
      "    var href = a ? a.getAttribute('href') : null;" +
      "    if (href && new RegExp(pattern).test(href) && window.appBuilderViewer) {" +
      "      e.preventDefault();" +
      "      window.appBuilderViewer.onAppLink(href);" +
      "    }" +
      "  }, true);" +
      "})('%PATTERN%');";


   public ViewerPanel(Settings settings, ViewerPanelListener listener) {
      super(settings);
      mListener = listener;
      buildPanel();
   }

   /**
    * Runs when the panel leaves its container hierarchy; stopping the server here keeps it from
    * outliving the viewer.
    */
   @Override
   public void removeNotify() {
      super.removeNotify();
      stopLocalWebServer();
   }

   public void refreshViewer() {
      update();
   }

   public boolean isHandleClicks() {
      return mHandleClicks;
   }

   public void setHandleClicks(boolean value) {
      mHandleClicks = value;
   }

   /***
    * Set a regex for public-facing app links. A click on an <a> whose href matches
    * this pattern is forwarded to the ViewerPanelListener via onAppLinkInViewer(href). Applied to pages
    * as they load. Independent of the internal JS-bridge click handling (setHandleClicks).
    ***/
   public void setAppLinkPattern(String regex) {
      mAppLinkPattern = regex;
   }

   /**
    * Nests the busy bar at the top, padded by three dialog units on each side, over the JFXPanel
    * inside a light gray line border with padding. Only the JFXPanel is created here; the WebView
    * and its Scene come later on the JavaFX thread.
    */
   private void buildPanel() {
      setLayout(new BorderLayout());
      int topPadding = dialogUnitYToPixels(3);
      int sidePadding = dialogUnitXToPixels(3);
      JFXPanel panel = null;

      // isUsingJavaFX returns true, so this branch and the next one run on every construction.
      if (isUsingJavaFX()) {
         mJavaFxPanel = new JFXPanel();
         panel = mJavaFxPanel;
      }

      if (panel != null) {
         mBusyBar = new JProgressBar();
         mBusyBar.setIndeterminate(true);
         // Stays hidden until setBusy(true) shows it.
         mBusyBar.setVisible(false);
         mBusyBar.setForeground(getSettings().getProgramColor());
         JPanel progressContainer = new JPanel(new BorderLayout());
         progressContainer.setBorder(new EmptyBorder(0, sidePadding, 0, sidePadding));
         progressContainer.add(mBusyBar, BorderLayout.CENTER);

         JPanel browserContainer = new JPanel(new BorderLayout());
         browserContainer.setBorder(SwingUtils.createLineBorderWithPadding(topPadding,
            sidePadding, 3, sidePadding, java.awt.Color.LIGHT_GRAY));
         browserContainer.add(panel, BorderLayout.CENTER);

         JPanel viewerContainer = new JPanel(new BorderLayout());
         viewerContainer.add(progressContainer, BorderLayout.NORTH);
         viewerContainer.add(browserContainer, BorderLayout.CENTER);
         add(viewerContainer, BorderLayout.CENTER);
      }
   }

   public static boolean isUsingJavaFX() {
      return true;
   }

   /***
    * Updates the viewer's contents
    ***/
   @Override
   public void update() {
      // A null app definition counts as no video. For example, an app with video sets the flag to
      // true, so the next load goes through a local web server instead of a file URL.
      boolean hasVideo = (getAppDefinition() != null && getAppDefinition().hasVideo());
      setUsingLocalWebServer(hasVideo);

      // In async mode the page is loaded later from the callback's onSuccess, and a failure shows
      // a warning dialog instead.
      if (isAsyncWrite()) {
         asyncWriteHtmlFilesForViewer();
      } else {
         // With the listener's default implementation this is null, which loadHtmlFilename turns
         // into a blank page.
         String htmlFilename = writeHtmlFilesForViewer();
         loadHtmlFilename(htmlFilename);
      }
   }

   private void asyncWriteHtmlFilesForViewer() {
      HtmlWriteCallback callback = new HtmlWriteCallback() {
         @Override
         public void onSuccess(String htmlFilename) {
            loadHtmlFilename(htmlFilename);
         }

         @Override
         public void onFailure(String error) {
            showErrorDialog(error);
         }
      };
      // The listener performs the write and decides when and on which thread the callback runs;
      // the callback only loads the file or shows the error.
      mListener.onWriteHtmlFilesForViewer(callback);
   }

   /**
    * Opens the generated HTML in the external browser, with the same sync or async choice as
    * update, but always by filename and never through the local web server.
    */
   public void viewInBrowser() {
      if (isAsyncWrite()) {
         asyncWriteHtmlFilesForBrowser();
      } else {
         String htmlFilename = writeHtmlFilesForViewer();
         FileUtils.viewHtmlFile(htmlFilename);
      }
   }

   private void asyncWriteHtmlFilesForBrowser() {
      HtmlWriteCallback callback = new HtmlWriteCallback() {
         @Override
         public void onSuccess(String htmlFilename) {
            FileUtils.viewHtmlFile(htmlFilename);
         }

         @Override
         public void onFailure(String error) {
            showErrorDialog(error);
         }
      };
      mListener.onWriteHtmlFilesForViewer(callback);
   }

   /**
    * JOptionPane blocks until dismissed and titles the warning with the program name.
    */
   private void showErrorDialog(String error) {
      JOptionPane.showMessageDialog(this,
         error, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
   }

   /**
    * The filename is stored at once on the calling thread, while all WebView work is queued with
    * Platform.runLater, so the page changes some time after this returns.
    */
   public void loadHtmlFilename(String htmlFilename) {
      mHtmlFilename = htmlFilename;

      if (isUsingJavaFX()) {
         // Keeps the JavaFX runtime running when its last JavaFX window, such as a popup stage,
         // closes, since the viewer itself lives in a Swing window.
         Platform.setImplicitExit(false);
         Platform.runLater(() -> {
            // This needs to be done before the web viewer is created
            loadFontsForJavaFx();

            // Create the web viewer on first use
            if (mWebViewer == null) {
               createWebViewerForJavaFx();
            }

            // Each server-backed load starts a fresh server, so the previous one is stopped first,
            // even when this load uses a file URL.
            stopLocalWebServer();

            if (StringUtils.isNotBlank(htmlFilename)) {
               if (isUsingLocalWebServer()) {
                  loadHtmlUsingLocalWebServer(htmlFilename);
               } else {
                  String url = "file://" + htmlFilename + "?t=" + System.currentTimeMillis();
                  // Replaces the current document with empty content before the file load starts.
                  mWebViewer.getEngine().loadContent("");
                  mWebViewer.getEngine().load(url);
               }
            } else {
               // A null or blank filename leaves the viewer empty.
               mWebViewer.getEngine().loadContent("");
            }
         });
      }
   }

   private void loadHtmlUsingLocalWebServer(String htmlFilename) {
      // The server's root is the HTML file's directory, so files beside it are reachable under the
      // server URL.
      String rootDir = FileUtils.getParentDirOfFile(htmlFilename);
      mLocalWebServer = new LocalWebServer(rootDir);
      // If start throws IOException it is rethrown unchecked inside the JavaFX task and no page is
      // loaded; the server object stays in mLocalWebServer until the next stop.
      try {
         // Port 0 is passed here, and the address is read back from the server in buildLocalUrl
         // rather than built from a fixed port.
         mLocalWebServer.start(0);
         String filename = FileUtils.filenameWithoutPath(htmlFilename);
         String url = buildLocalUrl(filename);
         mWebViewer.getEngine().load(url);
      } catch (IOException e) {
         // Local web server failed to start
         throw new RuntimeException(e);
      }
   }

   /**
    * For "index.html" the result is the server URL, a slash, "index.html?t=" and the current
    * milliseconds.
    */
   private String buildLocalUrl(String filename) {
      // Append a timestamp query to force the page to be reloaded
      return mLocalWebServer.getServerUrl() + "/" + filename  + "?t=" + System.currentTimeMillis();
   }

   private boolean isUsingLocalWebServer() {
      return mUsingLocalWebServer;
   }

   public void setUsingLocalWebServer(boolean value) {
      mUsingLocalWebServer = value;
   }

   private void stopLocalWebServer() {
      if (mLocalWebServer != null) {
         mLocalWebServer.stop();
         mLocalWebServer = null;
      }
   }

   /**
    * WebEngine must be used on the JavaFX thread and this method does not switch threads, so
    * callers elsewhere should use runJavaScriptLater; before the first load it does nothing.
    */
   public void runJavaScript(String js) {
      if (mWebViewer != null) {
         mWebViewer.getEngine().executeScript(js);
      }
   }

   /**
    * Script errors, including JavaScript exceptions, are swallowed so a failing script ends
    * quietly inside the queued task.
    */
   public void runJavaScriptLater(String js) {
      Platform.runLater(() -> {
         try {
            runJavaScript(js);
         } catch (Exception ex) {
            // Ignore
         }
      });
   }

   public void goBack() {
      Platform.runLater(() -> {
         if (mWebViewer != null) {
            WebHistory history = mWebViewer.getEngine().getHistory();
            // WebHistory.go throws when the offset leaves the history range, so going back is
            // skipped on the first entry.
            if (history.getCurrentIndex() > 0) {
               history.go(-1);
            }
         }
      });
   }

   /**
    * Blocks on the listener; the default implementation returns null.
    */
   private String writeHtmlFilesForViewer() {
      return mListener.onWriteHtmlFilesForViewer();
   }

   /**
    * Called once, on the JavaFX thread, from the first loadHtmlFilename; builds a Scene around the
    * WebView and installs it in the JFXPanel.
    */
   private void createWebViewerForJavaFx() {
      AnchorPane anchorPane = new AnchorPane();
      final WebView webViewer = new WebView();
      setupDeveloperContextMenu(webViewer);

      // Open popups in a new web viewer in a separate stage
      webViewer.getEngine().setCreatePopupHandler(new Callback<PopupFeatures, WebEngine>() {
         @Override
         public WebEngine call(PopupFeatures p) {
            // Each popup request gets its own utility-style Stage, and returning its engine makes
            // the page open there; the panel keeps no reference to these stages.
            Stage stage = new Stage(StageStyle.UTILITY);
            WebView wv2 = new WebView();
            stage.setScene(new Scene(wv2));
            stage.show();
            return wv2.getEngine();
         }
      });

      // Stretch the web viewer to fill the anchor pane
      AnchorPane.setTopAnchor(webViewer, 0.0);
      AnchorPane.setBottomAnchor(webViewer, 0.0);
      AnchorPane.setLeftAnchor(webViewer, 0.0);
      AnchorPane.setRightAnchor(webViewer, 0.0);
      anchorPane.getChildren().add(webViewer);
      Scene scene = new Scene(anchorPane);
      // Clears any Swing children before the JavaFX Scene is set.
      mJavaFxPanel.removeAll();
      mJavaFxPanel.setScene(scene);
      mWebViewer = webViewer;

      // Install the bridges onto the viewer's window whenever a page loads. The appBuilderViewer
      // bridge is always present (public app links); the javaBridge only when handleClicks is set.
      setupAppLinkBridge();
      // Because handleClicks is checked only here, it must be set before the first load for
      // element clicks to be reported.
      if (isHandleClicks()) {
         setupJavaBridge();
      }
   }

   /***
    * Installs the public app-link bridge (window.appBuilderViewer.onAppLink(href)) on every loaded
    * page, and, if an app-link pattern has been set, injects a click script that forwards matching
    * <a> clicks to it.
    ***/
   private void setupAppLinkBridge() {
      // One AppLinkBridge is reused for every page; each successful load brings a new window
      // object, so the member is set again each time.
      WebEngine webEngine = mWebViewer.getEngine();
      mAppLinkBridge = new AppLinkBridge();

      webEngine.getLoadWorker().stateProperty().addListener(
         (ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
               JSObject window = (JSObject) webEngine.executeScript("window");
               window.setMember("appBuilderViewer", mAppLinkBridge);

               // Optional public app-link detection for the current page.
               if (StringUtils.isNotBlank(mAppLinkPattern)) {
                  // pattern may contain backslashes (regex escapes); keep it inside a single-quoted JS string
                  String pattern = mAppLinkPattern.replace("\\", "\\\\").replace("'", "\\'");
                  // For example the pattern \d+\.html is written as \\d+\\.html inside the quotes,
                  // which JavaScript reads back as \d+\.html; a quote becomes \' so it cannot end
                  // the string early.
                  webEngine.executeScript(APP_LINK_CLICK_SCRIPT.replace("%PATTERN%", pattern));
               }

               // Page-finished notification for the listener. Skip blank and about:blank pages.
               boolean isBlankPage = StringUtils.isBlank(webEngine.getLocation()) || webEngine.getLocation().equals("about:blank");
               // Treating blank locations as not loaded keeps the empty content set before each
               // file load from producing a notification.
               if (mListener != null && !isBlankPage) {
                  // Be sure to call listeners from the swing event thread
                  SwingUtilities.invokeLater(mListener::onPageLoadedInViewer);
               }
            }
         });
   }

   private void setupDeveloperContextMenu(final WebView webViewer) {
      // Only attached in developer mode
      if (isDeveloperMode()) {
         // Turns off the WebView's built-in menu so only this one appears on right-click.
         webViewer.setContextMenuEnabled(false);

         final ContextMenu contextMenu = new ContextMenu();
         MenuItem viewSourceItem = new MenuItem(getString("Button_View_HTML_Source"));
         viewSourceItem.setOnAction(event -> showHtmlSource());
         contextMenu.getItems().add(viewSourceItem);
         MenuItem viewCurrentHtmlItem = new MenuItem(getString("Button_View_Current_HTML"));
         viewCurrentHtmlItem.setOnAction(event -> showCurrentHtml());
         contextMenu.getItems().add(viewCurrentHtmlItem);

         // Enabled states are computed on each right-click, since the stored file or the WebView
         // may have changed since the menu was built; any other button press hides the menu.
         webViewer.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
               viewSourceItem.setDisable(!canShowHtmlSource());
               viewCurrentHtmlItem.setDisable(!canShowCurrentHtml());
               contextMenu.show(webViewer, event.getScreenX(), event.getScreenY());
               // Consumed so the right-click does not go on to the page.
               event.consume();
            } else {
               contextMenu.hide();
            }
         });
      }
   }

   private boolean canShowHtmlSource() {
      // False when the stored file does not exist on disk.
      return isDeveloperMode() && FileUtils.fileExists(mHtmlFilename);
   }

   private boolean canShowCurrentHtml() {
      return isDeveloperMode() && (mWebViewer != null);
   }

   private boolean isDeveloperMode() {
      // Developer mode is on when the settings hold that specific key or the PWA developer flag is
      // set, and it is checked on each call rather than cached.
      return getSettings().hasKey("A4E9-93BB-17AE-08FE") || getSettings().isPWADeveloper();
   }

   private void showHtmlSource() {
      if (canShowHtmlSource()) {
         // Shows the file as written on disk, not the live document that page scripts may have
         // changed.
         String htmlSource = FileUtils.readFileToString(mHtmlFilename);
         showHtmlSourceDialog(htmlSource, getString("Viewer_HTML_Source"), false);
      }
   }

   private void showCurrentHtml() {
      if (canShowCurrentHtml()) {
         Runnable reader = () -> {
            // executeScript needs the JavaFX thread, so this read runs there, directly or queued;
            // an empty string is used when there is no document element.
            Object result = mWebViewer.getEngine().executeScript("document.documentElement ? document.documentElement.outerHTML : ''");
            String currentHtml = (result != null) ? result.toString() : "";
            showHtmlSourceDialog(currentHtml, getString("Viewer_Current_HTML"), true);
         };

         if (Platform.isFxApplicationThread()) {
            reader.run();
         } else {
            Platform.runLater(reader);
         }
      }
   }

   /**
    * Built on the Swing event thread because callers may be on the JavaFX thread; the dialog is
    * application-modal and shows read-only monospaced text.
    */
   private void showHtmlSourceDialog(String htmlSource, String title, boolean showViewInBrowserButton) {
      SwingUtilities.invokeLater(() -> {
         JTextArea textArea = new JTextArea(StringUtils.nullToEmpty(htmlSource));
         textArea.setEditable(false);
         textArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
         // Caret at 0 keeps the scroll position at the start of the text rather than the end.
         textArea.setCaretPosition(0);

         JScrollPane scrollPane = new JScrollPane(textArea);
         scrollPane.setPreferredSize(new java.awt.Dimension(900, 650));

         JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
         dialog.setLayout(new BorderLayout());
         dialog.add(scrollPane, BorderLayout.CENTER);
         dialog.add(buildHtmlSourceDialogButtons(dialog, htmlSource, showViewInBrowserButton), BorderLayout.SOUTH);
         dialog.pack();
         dialog.setLocationRelativeTo(this);
         dialog.setVisible(true);
      });
   }

   /**
    * The View in Browser button, used only for the live HTML, goes on the left and Close on the
    * right.
    */
   private JPanel buildHtmlSourceDialogButtons(final JDialog dialog, final String htmlSource, boolean showViewInBrowserButton) {
      JPanel buttonsPanel = new JPanel(new BorderLayout());
      buttonsPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(6), dialogUnitXToPixels(6),
         dialogUnitYToPixels(6), dialogUnitXToPixels(6)));

      if (showViewInBrowserButton) {
         JButton btnViewInBrowser = new JButton(getString("Button_View_In_Browser"));
         btnViewInBrowser.addActionListener(e -> viewCurrentHtmlInBrowser(htmlSource));
         buttonsPanel.add(btnViewInBrowser, BorderLayout.WEST);
      }

      JButton btnClose = new JButton(getString("Button_Close"));
      btnClose.addActionListener(e -> dialog.dispose());
      buttonsPanel.add(btnClose, BorderLayout.EAST);

      return buttonsPanel;
   }

   /**
    * The same filename is overwritten on every use.
    */
   private void viewCurrentHtmlInBrowser(String htmlSource) {
      String filename = getCurrentHtmlBrowserFilename();
      FileUtils.writeToFile(StringUtils.nullToEmpty(htmlSource), filename);
      FileUtils.viewHtmlFile(filename);
   }

   private String getCurrentHtmlBrowserFilename() {
      // The copy goes in the viewer HTML's directory, so relative paths in it resolve against that
      // directory; without one, a current-html folder under the app builder temp directory is
      // created and used.
      String dir = FileUtils.getParentDirOfFile(mHtmlFilename);
      if (StringUtils.isBlank(dir)) {
         dir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "current-html");
         FileUtils.makeDirectories(dir);
      }

      return FileUtils.fileSep(dir, "current-html.html");
   }

   /**
    * Two load-state listeners work together: one defines window.java and a document click handler
    * that calls javaBridge.onClick, the other sets javaBridge itself; the call happens only on a
    * later click, after both have run for that load.
    */
   private void setupJavaBridge() {
      WebEngine webEngine = mWebViewer.getEngine();
      JSBridge jsBridge = new JSBridge();

      // Define window.java in js
      webEngine.getLoadWorker().stateProperty().addListener(
         (ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
               // Repeated on each successful load, since a new page has a new window and document
               // without these definitions.
               webEngine.executeScript("window.java = new Object();");
               // The click handler passes element.id, which is an empty string for elements
               // without an id.
               webEngine.executeScript("window.java.onClick = function(elementId) { javaBridge.onClick(elementId); };");

               // Forward the id of every clicked element to Java
               webEngine.executeScript("document.addEventListener('click', function(event) {" +
                  "   var element = event.target;" +
                  "   window.java.onClick(element.id);" +
                  "});");
            }
         });

      // Set the java member. This will be called every time the page loads.
      webEngine.getLoadWorker().stateProperty().addListener(
         (ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
               JSObject window = (JSObject) webEngine.executeScript("window");
               window.setMember("javaBridge", jsBridge);
            }
         });
   }

   public boolean isAsyncWrite() {
      return mAsyncWrite;
   }

   public void setAsyncWrite(boolean asyncWrite) {
      mAsyncWrite = asyncWrite;
   }

   /**
    * Can be called from any thread: the update runs directly on the Swing event thread or is
    * queued there.
    */
   public void setBusy(final boolean busy) {
      Runnable updater = () -> {
         if (mBusyBar != null) {
            mBusyBar.setVisible(busy);
         }

         // Set the cursor over the entire panel with the wait cursor
         java.awt.Cursor cursor = busy ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR) :
            java.awt.Cursor.getDefaultCursor();
         setCursor(cursor);
      };

      if (SwingUtilities.isEventDispatchThread()) {
         updater.run();
      } else {
         SwingUtilities.invokeLater(updater);
      }
   }

   public interface ViewerPanelListener {
      /**
       * With these defaults, a listener implementing neither write method gets a blank viewer in
       * sync mode and no load at all in async mode.
       */
      default String onWriteHtmlFilesForViewer() { return null; };
      default void onWriteHtmlFilesForViewer(HtmlWriteCallback callback) { }
      default void onLinkClickInViewer(String elementId) { }
      /***
       * Notified when a public app link is clicked in the viewer, with the href of the clicked link.
       * Called from the Swing event thread.
       ***/
      default void onAppLinkInViewer(String link) { }
      /***
       * Notified when the viewer's WebView finishes loading a page (other than a blank page).
       * Called from the Swing event thread.
       ***/
      default void onPageLoadedInViewer() { }
   }

   public interface HtmlWriteCallback {
      void onSuccess(String filename);
      void onFailure(String error);
   }

   @SuppressWarnings("unused") // This is used by the web viewer when handleClicks is set to true
   public class JSBridge {
      /**
       * Called from page JavaScript on the JavaFX thread, and the listener is invoked there
       * directly, without switching threads.
       */
      public void onClick(String elementId) {
         if (mListener != null) {
            mListener.onLinkClickInViewer(elementId);
         }
      }
   }

   @SuppressWarnings("unused") // called from JS on the viewer page (appBuilderViewer.onAppLink)
   public class AppLinkBridge {
      public void onAppLink(String link) {
         if (mListener != null) {
            // Handed to the Swing event thread, since the call arrives from page JavaScript on the
            // JavaFX thread.
            SwingUtilities.invokeLater(() -> mListener.onAppLinkInViewer(link));
         }
      }
   }
}

package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Transform;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import netscape.javascript.JSObject;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.audio.PlayableAudioCache;
import org.renvaren.app.builder.common.components.ViewportFillingComponent;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FirefoxLauncher;
import org.renvaren.app.builder.common.utils.LocalWebServer;
import org.renvaren.app.builder.common.utils.ScriptUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontHandling;
import org.renvaren.app.lib.common.config.font.GraphiteFontChecker;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ViewerPanel extends BasePanel implements ViewportFillingComponent {

	private JFXPanel mJavaFxPanel;
	private WebView mWebViewer;
	private AnchorPane mWebViewerPane;
	private ImageView mPageSnapshot;
	/** How long (ms) to wait after page load before assuming the browser has painted. */
	private static final double PAGE_DRAW_DELAY_MS = 80.0;
	/** Shown until the first page is painted: JavaFX's default white scene is otherwise visible at app launch and
	 *  during startup layout. */
	private StackPane mLoadingPane;
	private JProgressBar mBusyBar;
	private LocalWebServer mLocalWebServer;
	private boolean mUsingLocalWebServer = false;
	private final ViewerPanelListener mListener;
	private boolean mHandleClicks = false;
	private BooleanSupplier mPhoneShown = null;
	private boolean mJavaBridgeSetUp = false;
	private boolean mAsyncWrite = false;
	private String mHtmlFilename;
	private AppLinkBridge mAppLinkBridge;
	/** Set up in setupAppLinkBridge(); kept so the page's audio can be stopped and freed. */
	private ViewerAudioBridge mAudioBridge;
	private PlayableAudioCache mAudioCache;
	private volatile String mPageLocation = "";
	private String mAppLinkPattern = null;
	private double mZoom = 1.0;
	private boolean mMoving = false;
	private JPanel mBrowserContainer;
	private Border mBrowserBorder;
	private JPanel mGraphiteNotePanel;
	private JLabel mLblGraphiteNote;
	private JButton mBtnOpenInFirefox;
	private volatile boolean mAppHasGraphiteFont = false;
	private volatile boolean mAppUsesGeckoView = false;
	// Threshold so that a page with a few stray characters from some other script doesn't trigger the note.
	private static final int MIN_GECKOVIEW_SCRIPT_CHARS = 20;
	// Caps how much text is scanned for scripts. Page text is only inspected when the app has Graphite fonts.
	private static final String PAGE_TEXT_SCRIPT = "(document.body && document.body.innerText) ? document.body.innerText.substring(0, 50000) : ''";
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
	// Pauses audio/video elements on the page and in its iframes.
	private static final String PAUSE_MEDIA_SCRIPT =
			"(function pauseIn(doc) {" +
			"  var media = doc.querySelectorAll('audio, video');" +
			"  for (var i = 0; i < media.length; i++) { media[i].pause(); }" +
			"  var frames = doc.querySelectorAll('iframe');" +
			"  for (var f = 0; f < frames.length; f++) {" +
			"    try { if (frames[f].contentDocument) { pauseIn(frames[f].contentDocument); } } catch (e) { }" +
			"  }" +
			"})(document);";

	public interface ViewerPanelListener {
		default String onWriteHtmlFilesForViewer() {
			return null;
		}
		default void onWriteHtmlFilesForViewer(HtmlWriteCallback callback) {
			// Default: do nothing.
		}
		default void onLinkClickInViewer(String elementId) {}
		default void onAppLinkInViewer(String link) {}
		/** Called (on the EDT) each time a page finishes loading in this viewer. */
		default void onPageLoadedInViewer() {}
	}

	public interface HtmlWriteCallback {
		void onSuccess(String htmlFilename);
		void onFailure(String errorMessage);
	}

	public ViewerPanel(Settings settings, ViewerPanelListener listener) {
		super(settings);
		mListener = listener;
		
		buildPanel();
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		// Dragging or floating the panel also calls removeNotify; mMoving keeps the server and
		// audio running across such a move.
		if (!mMoving)
		{
			stopLocalWebServer(); // don't shut down if just dragging or floating
			if (mAudioBridge != null)
				Platform.runLater(mAudioBridge::dispose); // stop and free audio the page left behind
		}
	}

	public String getPageLocation() {
		return mPageLocation;
	}

	public boolean isMoving() {
		return mMoving;
	}

	public void setMoving(boolean moving) {
		mMoving = moving;
	}

	/**
	 * Shows or hides the line border around the browser area.
	 */
	public void setBorderShown(boolean show) {
		if (mBrowserContainer != null)
		{
			mBrowserContainer.setBorder(show ? mBrowserBorder : null);
			mBrowserContainer.revalidate();
		}
	}

	/**
	 * Pauses any audio/video playing on the current page (and in its iframes).
	 */
	public void pauseMedia() {
		runJavaScriptLater(PAUSE_MEDIA_SCRIPT);
	}

	/**
	 * Blanks the viewer's page.
	 */
	public void clearPage() {
		Platform.runLater(() ->
		{
			if (mWebViewer != null)
				mWebViewer.getEngine().loadContent("");
		});
	}

	public void refreshViewer() {
		update();
	}

	public boolean isHandleClicks() {
		return mHandleClicks;
	}

	public void setHandleClicks(boolean handleClicks) {
		mHandleClicks = handleClicks;
		// If handling clicks after the viewer was already loaded, ensure the Java bridge is set up.
		if (handleClicks && !mJavaBridgeSetUp)
		{
			Platform.runLater(() ->
			{
				// Checked again on the FX thread because createWebViewerForJavaFx may have set up
				// the bridge between scheduling and running.
				if (mWebViewer != null && !mJavaBridgeSetUp)
					setupJavaBridge();
			});
		}
	}

	public void setAppLinkPattern(String pattern) {
		mAppLinkPattern = pattern;
	}

	public void addAppLinkPattern(String pattern) {
		// Each pattern is wrapped in a non-capturing group so alternation can't bind across their
		// edges. For example "a" then "b" gives "(?:a)|(?:b)".
		mAppLinkPattern = StringUtils.isBlank(mAppLinkPattern) ? pattern : "(?:" + mAppLinkPattern + ")|(?:" + pattern + ")";
	}

	private void buildPanel() {
		setLayout(new BorderLayout());
		int topMarginPixels = this.dialogUnitYToPixels(3);
		int rightMarginPixels = this.dialogUnitXToPixels(3);
		JFXPanel browser = null;
		if (isUsingJavaFX())
		{
			mJavaFxPanel = new JFXPanel();
			browser = mJavaFxPanel;
			// Show a spinner over the panel until the viewer's first page paints, so the startup loading doesn't show
			// a blank white JavaFX scene. Capture the colors here (on the EDT); they can't be read from the FX thread.
			String spinnerBackgroundColor = toCssColor(UIManager.getColor("Panel.background"));
			// Colors are turned into CSS strings on the EDT and only the strings are passed to the
			// FX thread.
			String spinnerProgressColor = toCssColor(getSettings().getProgramColor());
			Platform.runLater(() -> showLoadingSpinner(spinnerBackgroundColor, spinnerProgressColor));
		}
		if (browser != null) {
			mBusyBar = new JProgressBar();
			mBusyBar.setIndeterminate(true);
			mBusyBar.setVisible(false);
			mBusyBar.setForeground(getSettings().getProgramColor());
			JPanel busyBarContainer = new JPanel(new BorderLayout());
			busyBarContainer.setBorder(new EmptyBorder(0, rightMarginPixels, 0, rightMarginPixels));
			busyBarContainer.add(mBusyBar, BorderLayout.CENTER);
			mBrowserContainer = new JPanel(new BorderLayout());
			mBrowserBorder = SwingUtils.createLineBorderWithPadding(topMarginPixels, rightMarginPixels, 3, rightMarginPixels, Color.LIGHT_GRAY);
			mBrowserContainer.setBorder(mBrowserBorder);
			mBrowserContainer.add(browser, BorderLayout.CENTER);
			JPanel topRegion = new JPanel(new BorderLayout());
			topRegion.add(busyBarContainer, BorderLayout.NORTH);
			topRegion.add(buildGraphiteNotePanel(rightMarginPixels), BorderLayout.CENTER);
			JPanel mainContainer = new JPanel(new BorderLayout());
			mainContainer.add(topRegion, BorderLayout.NORTH);
			mainContainer.add(mBrowserContainer, BorderLayout.CENTER);
			add(mainContainer, BorderLayout.CENTER);
		}
	}

	/** Graphite fonts require GeckoView, which the JavaFX viewer doesn't use. Builds the slim, initially-hidden note
	 *  panel shown above a page that likely needs a Graphite font to render correctly. */
	private JPanel buildGraphiteNotePanel(int horizontalMarginPixels) {
		mLblGraphiteNote = buildMultiLineLabel(getString("Viewer_Graphite_Font_Note"));
		mBtnOpenInFirefox = new JButton(getString("Button_Open_In_Firefox"));
		mBtnOpenInFirefox.addActionListener((ActionEvent e) -> viewInFirefox());
		mBtnOpenInFirefox.setVisible(false); // shown only once Firefox is confirmed to be installed
		JPanel openInFirefoxPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		openInFirefoxPanel.setBorder(new EmptyBorder(0, horizontalMarginPixels * 2, 0, 0));
		openInFirefoxPanel.add(mBtnOpenInFirefox);
		mGraphiteNotePanel = new JPanel(new BorderLayout());
		mGraphiteNotePanel.setBorder(new EmptyBorder(dialogUnitYToPixels(2), horizontalMarginPixels,
				dialogUnitYToPixels(2), horizontalMarginPixels));
		mGraphiteNotePanel.add(mLblGraphiteNote, BorderLayout.CENTER);
		mGraphiteNotePanel.add(openInFirefoxPanel, BorderLayout.LINE_END);
		mGraphiteNotePanel.setVisible(false);
		return mGraphiteNotePanel;
	}

	private void checkForGraphiteFonts(List<Map.Entry<Font, String>> fonts) {
		boolean hasGraphiteFont = false;
		for (Map.Entry<Font, String> fontEntry : fonts)
		{
			// After the first Graphite font is found, the short-circuit skips checking the
			// remaining font files.
			if (!hasGraphiteFont && GraphiteFontChecker.isGraphiteFont(getFontFilePath(fontEntry.getKey(), fontEntry.getValue())))
				hasGraphiteFont = true;
		}
		mAppHasGraphiteFont = hasGraphiteFont;
		mAppUsesGeckoView = getAppDefinition() != null && getAppDefinition().getAppConfig().getFonts().getFontHandling().isGeckoViewUsed();
	}

	/** Returns true if the app has a Graphite font and the current page text has enough characters in a script
	 *  that GeckoView will likely be needed for. */
	private boolean isPageTextNeedingGeckoView(WebEngine webEngine) {
		boolean needsGeckoView = false;
		if (mAppHasGraphiteFont) // only scan the page when the app has a Graphite font
		{
			try
			{
				Object pageText = webEngine.executeScript(PAGE_TEXT_SCRIPT);
				CharacterInventory charInventory = new CharacterInventory();
				charInventory.addCharsFromString((pageText != null) ? pageText.toString() : "");
				for (Map.Entry<Character.UnicodeScript, Integer> scriptCount : ScriptUtils.getScripts(charInventory).entrySet())
				{
					// Only the first qualifying script decides; once the result is true, later
					// scripts are not checked.
					if (!needsGeckoView && FontHandling.isGeckoViewLikelyNeededForScript(scriptCount.getKey()))
						needsGeckoView = scriptCount.getValue() >= MIN_GECKOVIEW_SCRIPT_CHARS;
				}
			}
			catch (Exception e)
			{
				// Scanning the page is only to decide whether to show the note, so never let it abort showing a page.
			}
		}
		return needsGeckoView;
	}

	private void showGraphiteNote(boolean visible) {
		if (mGraphiteNotePanel != null)
		{
			if (visible)
			{
				// pick the message that matches what the app actually does (the app config may have loaded or changed since this note panel was created)
				updateMultiLineLabel(mLblGraphiteNote, getString(mAppUsesGeckoView ? "Viewer_Graphite_Font_Note" : "Viewer_Graphite_Font_Note_No_GeckoView"));
				// only offer to open in Firefox if Firefox is actually installed
				mBtnOpenInFirefox.setVisible(FirefoxLauncher.isFirefoxInstalled());
			}
			// Hiding an already hidden panel is skipped, so no layout pass runs on every page
			// load.
			if (visible || mGraphiteNotePanel.isVisible())
			{
				mGraphiteNotePanel.setVisible(visible);
				revalidate();
				repaint();
			}
		}
	}

	private static String getFontFilePath(Font font, String fontsDir) {
		String fontFilepath = font.getFilename();
		if (!FileUtils.fileExists(fontFilepath))
			fontFilepath = FileUtils.fileSep(fontsDir, font.getFilename());
		return fontFilepath;
	}

	public static boolean isUsingJavaFX() {
		return true;
	}

	@Override
	public void update() {
		// Pages with video go through a local web server; every other page is loaded as a file
		// URL.
		setUsingLocalWebServer(getAppDefinition() != null && getAppDefinition().hasVideo());
		if (isAsyncWrite())
			asyncWriteHtmlFilesForViewer();
		else
		{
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
			public void onFailure(String errorMessage) {
				showErrorDialog(errorMessage);
			}
		};
		// The write result comes back through the callback; a failure shows a warning and leaves
		// the current page as it was.
		mListener.onWriteHtmlFilesForViewer(callback);
	}

	public void viewInBrowser() {
		writeHtmlFilesAndOpen(ViewerPanel::openInDefaultBrowser);
	}

	public void viewInFirefox() {
		writeHtmlFilesAndOpen(htmlFilename ->
		{
			if (!FirefoxLauncher.open(htmlFilename))
				SwingUtilities.invokeLater(() -> showErrorDialog(getString("Viewer_Firefox_Not_Opened")));
		});
	}

	/**
	 * Writes the HTML files for the viewer and hands the resulting file (or web address) to {@code fileOpener}.
	 */
	private void writeHtmlFilesAndOpen(Consumer<String> fileOpener) {
		if (isAsyncWrite())
			asyncWriteHtmlFilesForBrowser(fileOpener);
		else
			fileOpener.accept(writeHtmlFilesForViewer());
	}

	private static void openInDefaultBrowser(String htmlFilename) {
		if (isWebAddress(htmlFilename))
			FileUtils.viewWebsite(htmlFilename);
		else
			FileUtils.viewHtmlFile(htmlFilename);
	}

	private static boolean isWebAddress(String htmlFilename) {
		return (htmlFilename != null) && (htmlFilename.startsWith("http://") || htmlFilename.startsWith("https://"));
	}

	private void asyncWriteHtmlFilesForBrowser(Consumer<String> fileOpener) {
		HtmlWriteCallback callback = new HtmlWriteCallback() {
			@Override
			public void onSuccess(String htmlFilename) {
				fileOpener.accept(htmlFilename);
			}

			@Override
			public void onFailure(String errorMessage) {
				showErrorDialog(errorMessage);
			}
		};
		mListener.onWriteHtmlFilesForViewer(callback);
	}

	private void showErrorDialog(String errorMessage) {
		JOptionPane.showMessageDialog(ViewerPanel.this, errorMessage, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
	}

	/** loadHtmlFilename can be called from any thread, but it switches to the FX thread when doing actual work.
	 * If setZoom needs to happen before the page is loaded, it uses Platform.runLater so it happens on the FX thread.
	 */
	public void loadHtmlFilename(String htmlFilename) {
		mHtmlFilename = htmlFilename;
		if (isUsingJavaFX())
		{
			// Without this, the FX runtime shuts down after its last window closes, and later
			// runLater calls would never run.
			Platform.setImplicitExit(false);
			// Fonts are gathered and checked on the caller's thread before the FX task, so
			// mAppHasGraphiteFont is set before the page's load listener reads it.
			List<Map.Entry<Font, String>> fonts = getFontsForJavaFx();
			checkForGraphiteFonts(fonts);
			Platform.runLater(() -> {
				loadFontsForJavaFx(fonts);
				if (mWebViewer == null)
					createWebViewerForJavaFx();
				// Any server from the previous page is stopped before the next load, which may
				// start a new one.
				stopLocalWebServer();
				// Skip for a blank name, which just clears the page.
				if (StringUtils.isNotBlank(htmlFilename)) {
					// Only a non-blank name gets a snapshot, since a blank name just clears the
					// page and nothing new will be drawn over it.
					coverWithPageSnapshot();
				}
				if (isWebAddress(htmlFilename))
					mWebViewer.getEngine().load(htmlFilename);
				else if (StringUtils.isNotBlank(htmlFilename)) {
					if (isUsingLocalWebServer())
						loadHtmlUsingLocalWebServer(htmlFilename);
					else {
						// A new query string on every load makes each URL unique, so WebView
						// fetches the freshly written file instead of a cached copy.
						String location = "file://" + htmlFilename + "?t=" + System.currentTimeMillis(); // ensure a fresh URL so the page is not loaded from cache
						mWebViewer.getEngine().load(location);
					}
				}
				else
					mWebViewer.getEngine().loadContent("");
			});
		}
	}

	private void loadHtmlUsingLocalWebServer(String htmlFilename) {
		String pageBaseDir = FileUtils.getParentDirOfFile(htmlFilename);
		mLocalWebServer = new LocalWebServer(pageBaseDir);
		try
		{
			// Port 0 lets the system pick a free port; the real address comes from getServerUrl.
			mLocalWebServer.start(0);
			String filename = FileUtils.filenameWithoutPath(htmlFilename);
			String location = buildLocalUrl(filename);
			mWebViewer.getEngine().load(location);
		}
		catch (IOException e)
		{
			// Thrown on the FX thread inside runLater, so the caller of loadHtmlFilename never
			// sees it.
			throw new RuntimeException(e);
		}
	}

	private String buildLocalUrl(String filename) {
		return mLocalWebServer.getServerUrl() + "/" + filename + "?t=" + System.currentTimeMillis(); // ensure a fresh URL so the page is not loaded from cache
	}

	private boolean isUsingLocalWebServer() {
		return mUsingLocalWebServer;
	}

	public void setUsingLocalWebServer(boolean usingLocalWebServer) {
		mUsingLocalWebServer = usingLocalWebServer;
	}

	private void stopLocalWebServer() {
		if (mLocalWebServer != null) {
			mLocalWebServer.stop();
			mLocalWebServer = null;
		}
	}

	/** Executes the given JavaScript.  If running on another thread, you need to switch to FX with Platform.runLater
	 * before calling this. */
	public void runJavaScript(String script) {
		if (mWebViewer != null) {
			WebEngine engine = mWebViewer.getEngine();
			engine.executeScript(script);
		}
	}

	/** Runs the given JavaScript on the FX thread.  This method wraps the call in Platform.runLater. */
	public void runJavaScriptLater(String script) {
		Platform.runLater(() -> {
			try
			{
				runJavaScript(script);
			}
			catch (Exception e)
			{
				// Ignore if the page is not ready to receive javascript
			}
		});
	}

	public void setZoom(double zoom) {
		mZoom = zoom;
		Platform.runLater(() -> {
			if (mWebViewer != null)
				mWebViewer.setZoom(zoom);
		});
	}

	public int getViewerHeight() {
		return (mJavaFxPanel != null) ? mJavaFxPanel.getHeight() : 0;
	}

	public int getViewerWidth() {
		return (mJavaFxPanel != null) ? mJavaFxPanel.getWidth() : 0;
	}

	public void goBack() {
		Platform.runLater(() -> {
			if (mWebViewer != null) {
				WebHistory history = mWebViewer.getEngine().getHistory();
				// Index 0 is the first entry in the history, so going back from it is skipped.
				if (history.getCurrentIndex() > 0) {
					history.go(-1);
				}
			}
		});
	}

	private String writeHtmlFilesForViewer() {
		// When the phone is shown, theme the app with the phone colors while writing the HTML.
		return withPhoneColorTheme(mListener::onWriteHtmlFilesForViewer);
	}

	/** Sets whether this single-theme viewer is showing the phone. When it is, the app gets the phone colors. */
	public void setPhoneShown(BooleanSupplier phoneShown) {
		mPhoneShown = phoneShown;
	}

	public boolean isPhoneShown() {
		return (mPhoneShown != null) && mPhoneShown.getAsBoolean();
	}

	/** Applies the phone colors (if a phone is shown) while running the given action. */
	private <T> T withPhoneColorTheme(Supplier<T> action) {
		AppDefinition app = isPhoneShown() ? getViewerAppDefinition() : null;
		// With no phone shown, a null config is passed, and the action runs with the app's own
		// colors.
		return PhoneColorTheme.applyTo((app != null) ? app.getAppConfig() : null, action);
	}

	/** This viewer's app's definition, falling back to the listener's when the listener is a BasePanel. */
	private AppDefinition getViewerAppDefinition() {
		AppDefinition appDefinition = getAppDefinition();
		// A viewer with no app definition of its own can borrow the listener's, when that listener
		// is a BasePanel.
		if ((appDefinition == null) && (mListener instanceof BasePanel))
			appDefinition = ((BasePanel)mListener).getAppDefinition();
		return appDefinition;
	}

	/** Shows an indeterminate loading spinner on the viewer's panel until the first page is painted (see PAGE_DRAW_DELAY_MS).
	 * Covers JavaFX's default white scene so the loading period shows a spinner on the program's background color
	 * rather than a white flash. */
	private void showLoadingSpinner(String backgroundColor, String progressColor) {
		ProgressIndicator spinner = new ProgressIndicator(); // indeterminate by default
		spinner.setMaxSize(40, 40);
		if (progressColor != null)
			spinner.setStyle("-fx-progress-color: " + progressColor + ";");
		mLoadingPane = new StackPane(spinner);
		mLoadingPane.setMouseTransparent(true);
		if (backgroundColor != null)
			mLoadingPane.setStyle("-fx-background-color: " + backgroundColor + ";");
		// Only when no WebView exists yet; otherwise createWebViewerForJavaFx has already built
		// the real scene, and this would replace it.
		if (mWebViewer == null)
			mJavaFxPanel.setScene(new Scene(mLoadingPane));
	}

	/** Once the first page has painted, remove the loading spinner. Called whenever a page load finishes;
	 * the delay lets the page render before the spinner is removed (as in removePageSnapshotWhenDrawn).
	 * Once the spinner is removed it stays removed. */
	private void removeLoadingSpinnerWhenDrawn() {
		if (mLoadingPane != null)
		{
			PauseTransition pause = new PauseTransition(Duration.millis(PAGE_DRAW_DELAY_MS));
			pause.setOnFinished(e -> {
				// The load state is checked again once the delay ends: if another load started in
				// the meantime, the spinner stays until that load finishes and calls this again.
				Worker.State stateOfWorker = mWebViewer.getEngine().getLoadWorker().getState();
				boolean isRunning = stateOfWorker == Worker.State.SCHEDULED || stateOfWorker == Worker.State.RUNNING;
				if (mLoadingPane != null && !isRunning)
				{
					if (mLoadingPane.getParent() instanceof Pane)
						((Pane)mLoadingPane.getParent()).getChildren().remove(mLoadingPane);
					mLoadingPane = null;
				}
			});
			pause.play();
		}
	}

	/** Formats a Java Swing color as a CSS color string for JavaFX styles, or null for a null color. */
	private static String toCssColor(Color color) {
		// Alpha is dropped. For example, Color(255, 128, 0) gives "#ff8000".
		return (color != null) ? String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()) : null;
	}

	private void createWebViewerForJavaFx() {
		AnchorPane pane = new AnchorPane();
		WebView webViewer = new WebView();
		webViewer.setZoom(mZoom);
		setupDeveloperContextMenu(webViewer);
		webViewer.getEngine().setCreatePopupHandler(new Callback<PopupFeatures, WebEngine>() {

			@Override
			public WebEngine call(PopupFeatures p) {
				// Pages that open a new window get their own utility Stage with a WebView;
				// returning its engine lets the page load into it.
				Stage stage = new Stage(StageStyle.UTILITY);
				WebView wv2 = new WebView();
				stage.setScene(new Scene(wv2));
				stage.show();
				return wv2.getEngine();
			}
		});
		AnchorPane.setTopAnchor(webViewer, 0.0);
		AnchorPane.setBottomAnchor(webViewer, 0.0);
		AnchorPane.setLeftAnchor(webViewer, 0.0);
		AnchorPane.setRightAnchor(webViewer, 0.0);
		pane.getChildren().add(webViewer);
		mWebViewerPane = pane;
		webViewer.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
			// Once a page looks drawn, remove the pieces covering the viewer (see removePageSnapshotWhenDrawn /
			// removeLoadingSpinnerWhenDrawn). A failed or cancelled load (e.g. a missing HTML file) must not leave
			// the cover stuck over the viewer.
			if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED)
			{
				removePageSnapshotWhenDrawn();
				removeLoadingSpinnerWhenDrawn();
			}
		});
		StackPane root = new StackPane(pane);
		// Carry over the loading spinner (shown since the viewer panel was created) so it stays in place until the
		// first page is painted. It's re-parented from its temp scene onto the new root; clear the temp scene's root
		// first so the spinner isn't left with a stale parent.
		if (mLoadingPane != null)
		{
			Scene tempScene = mLoadingPane.getScene();
			if (tempScene != null && tempScene.getRoot() == mLoadingPane)
				tempScene.setRoot(new Pane());
			root.getChildren().add(mLoadingPane);
		}
		Scene scene = new Scene(root);
		// The new Scene replaces the temporary spinner-only scene set by showLoadingSpinner.
		mJavaFxPanel.removeAll();
		mJavaFxPanel.setScene(scene);
		mWebViewer = webViewer;
		// The app-link bridge is always installed; the click bridge only when clicks are handled,
		// or later through setHandleClicks.
		setupAppLinkBridge();
		if (isHandleClicks())
			setupJavaBridge();
	}

	/** Covers the viewer with a snapshot of the previous page until the new page is drawn, so the user doesn't see
	 * the viewer flash while the new page loads. */
	private void coverWithPageSnapshot() {
		String currentLocation = mWebViewer.getEngine().getLocation();
		boolean hasPreviousPage = StringUtils.isNotBlank(currentLocation) && !currentLocation.equals("about:blank");
		double viewerWidth = mWebViewer.getWidth();
		double viewerHeight = mWebViewer.getHeight();
		// Skip if a snapshot is already on, the viewer hasn't been laid out yet, or there was no previous page.
		if (mPageSnapshot == null && hasPreviousPage && viewerWidth > 0 && viewerHeight > 0 && mWebViewer.getScene() != null)
		{
			// Capture at native resolution so the cover looks crisp instead of getting blurry when scaled up.
			double outputScale = (mWebViewer.getScene().getWindow() != null) ? mWebViewer.getScene().getWindow().getOutputScaleX() : 1;
			SnapshotParameters snapshotParameters = new SnapshotParameters();
			snapshotParameters.setTransform(Transform.scale(outputScale, outputScale));
			WritableImage pageImage = mWebViewer.snapshot(snapshotParameters, null);
			// Shown over the viewer screen, fit to it exactly.
			mPageSnapshot = new ImageView(pageImage);
			mPageSnapshot.setFitWidth(viewerWidth);
			mPageSnapshot.setFitHeight(viewerHeight);
			AnchorPane.setTopAnchor(mPageSnapshot, 0.0);
			AnchorPane.setLeftAnchor(mPageSnapshot, 0.0);
			mWebViewerPane.getChildren().add(mPageSnapshot);
		}
	}

	/** Once the new page seems drawn, removes the page snapshot covering the viewer. Called whenever a page load
	 * finishes; does nothing if there is no snapshot. */
	private void removePageSnapshotWhenDrawn() {
		if (mPageSnapshot != null)
		{
			// Keep showing the snapshot for a moment to give the new page time to be drawn.
			PauseTransition pause = new PauseTransition(Duration.millis(PAGE_DRAW_DELAY_MS));
			pause.setOnFinished(e -> {
				// Same re-check as the spinner: a load started during the delay keeps the snapshot
				// on until its own finish event removes it.
				Worker.State stateOfWorker = mWebViewer.getEngine().getLoadWorker().getState();
				boolean isRunning = stateOfWorker == Worker.State.SCHEDULED || stateOfWorker == Worker.State.RUNNING;
				if (mPageSnapshot != null && !isRunning)
				{
					mWebViewerPane.getChildren().remove(mPageSnapshot);
					mPageSnapshot = null;
				}
			});
			pause.play();
		}
	}

	private void setupAppLinkBridge() {
		WebEngine webEngine = mWebViewer.getEngine();
		mAppLinkBridge = new AppLinkBridge();
		// Plays the page's audio; ffmpeg converts what the embedded JavaFX player can't handle.
		mAudioCache = new PlayableAudioCache(getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg"));
		mAudioBridge = new ViewerAudioBridge(mAudioCache,
				(filename, error) -> SwingUtilities.invokeLater(() -> showCannotPlayAudioMessage(filename, error)));
		webEngine.getLoadWorker().stateProperty().addListener(
				(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) ->
				{
					// Stop the page's audio before anything referenced by its code is gone.
					if (newValue == Worker.State.SCHEDULED)
					{
						mAudioBridge.dispose();
					}
					else if (newValue == Worker.State.SUCCEEDED)
					{
						// The bridges have to be set again after every successful load, because
						// each new page starts with a fresh window object.
						JSObject window = (JSObject)webEngine.executeScript("window");
						window.setMember("appBuilderViewer", mAppLinkBridge);
						window.setMember("appBuilderAudio", mAudioBridge);
						if (StringUtils.isNotBlank(mAppLinkPattern)) {
							// Backslashes are doubled before quotes are escaped; the other order
							// would double the backslash added in front of each quote. The pattern
							// lands inside a single-quoted JavaScript string.
							String escapedPattern = mAppLinkPattern.replace("\\", "\\\\").replace("'", "\\'");
							// The injected script sets window.appBuilderAppLinksHandled, so
							// running it again on the same page adds no second click listener.
							webEngine.executeScript(APP_LINK_CLICK_SCRIPT.replace("%PATTERN%", escapedPattern));
						}
						// A blank or about:blank location comes from clearPage or a blank file
						// name, so the listener and the Graphite note are not updated for it.
						boolean isBlank = StringUtils.isBlank(webEngine.getLocation()) || webEngine.getLocation().equals("about:blank");
						mPageLocation = StringUtils.nullToEmpty(webEngine.getLocation());
						// Leave the Graphite note as it is for blank pages, so it doesn't flicker while pages change.
						if (!isBlank) {
							// This runs on the FX thread inside the load listener; the page text
							// can only be read there, and only the boolean result is passed to the
							// EDT.
							boolean pageNeedsGeckoView = isPageTextNeedingGeckoView(webEngine); // scan page text off the EDT
							SwingUtilities.invokeLater(() -> showGraphiteNote(pageNeedsGeckoView));
						}
						if (mListener != null && !isBlank) {
							SwingUtilities.invokeLater(mListener::onPageLoadedInViewer);
						}
					}
				});
	}

	private void setupDeveloperContextMenu(WebView webViewer) {
		if (isDeveloperMode()) {
			// The built-in menu is turned off so only this developer menu shows on a right-click.
			webViewer.setContextMenuEnabled(false);
			ContextMenu contextMenu = new ContextMenu();
			MenuItem viewHtmlSourceItem = new MenuItem(getString("Button_View_HTML_Source"));
			viewHtmlSourceItem.setOnAction(e -> showHtmlSource());
			contextMenu.getItems().add(viewHtmlSourceItem);
			MenuItem viewCurrentHtmlItem = new MenuItem(getString("Button_View_Current_HTML"));
			viewCurrentHtmlItem.setOnAction(e -> showCurrentHtml());
			contextMenu.getItems().add(viewCurrentHtmlItem);
			webViewer.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
				if (event.getButton() == MouseButton.SECONDARY) {
					// Enablement is checked on every right-click, since the HTML file or viewer
					// may have changed since the last one.
					viewHtmlSourceItem.setDisable(!canShowHtmlSource());
					viewCurrentHtmlItem.setDisable(!canShowCurrentHtml());
					contextMenu.show(webViewer, event.getScreenX(), event.getScreenY());
					event.consume();
				}
				else {
					contextMenu.hide();
				}
			});
		}
	}

	private boolean canShowHtmlSource() {
		return isDeveloperMode() && FileUtils.fileExists(mHtmlFilename);
	}

	private boolean canShowCurrentHtml() {
		return isDeveloperMode() && (mWebViewer != null);
	}

	private boolean isDeveloperMode() {
		return getSettings().hasKey("A4E9-93BB-17AE-08FE") || getSettings().isPWADeveloper();
	}

	private void showHtmlSource() {
		if (canShowHtmlSource()) {
			String htmlSource = FileUtils.readFileToString(mHtmlFilename);
			showHtmlSourceDialog(htmlSource, getString("Viewer_HTML_Source"), false);
		}
	}

	private void showCurrentHtml() {
		if (canShowCurrentHtml()) {
			// Read the page's live DOM from the FX thread (the page may have been changed in place).
			Runnable readCurrentHtml = () -> {
				Object currentHtml = mWebViewer.getEngine().executeScript("document.documentElement ? document.documentElement.outerHTML : ''");
				String htmlSource = (currentHtml != null) ? currentHtml.toString() : "";
				showHtmlSourceDialog(htmlSource, getString("Viewer_Current_HTML"), true);
			};
			// executeScript must run on the FX thread; the menu action is already there, while
			// other callers are sent there.
			if (Platform.isFxApplicationThread())
				readCurrentHtml.run();
			else
				Platform.runLater(readCurrentHtml);
		}
	}

	/** Shows the given HTML source in a modal dialog, optionally with a "View in Browser" button (for the live DOM). */
	private void showHtmlSourceDialog(String htmlSource, String title, boolean hasViewInBrowserButton) {
		// The dialog is Swing, so it is built on the EDT whichever thread read the HTML.
		SwingUtilities.invokeLater(() -> {
			JTextArea txtSource = new JTextArea(StringUtils.nullToEmpty(htmlSource));
			txtSource.setEditable(false); // read-only
			txtSource.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12)); // easier to read than the default
			txtSource.setCaretPosition(0); // shows the start of the source rather than the end
			JScrollPane scrollPane = new JScrollPane(txtSource);
			scrollPane.setPreferredSize(new Dimension(900, 650)); // larger for easier reading, sized by pixel
			JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(ViewerPanel.this), title, Dialog.ModalityType.APPLICATION_MODAL);
			dialog.setLayout(new BorderLayout());
			dialog.add(scrollPane, BorderLayout.CENTER);
			dialog.add(buildHtmlSourceDialogButtons(dialog, htmlSource, hasViewInBrowserButton), BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(ViewerPanel.this);
			dialog.setVisible(true);
		});
	}

	/** The buttons for the HTML source dialog: "View in Browser" (only when requested) and "Close". */
	private JPanel buildHtmlSourceDialogButtons(JDialog dialog, String htmlSource, boolean hasViewInBrowserButton) {
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(6), dialogUnitXToPixels(6), dialogUnitYToPixels(6), dialogUnitXToPixels(6)));
		if (hasViewInBrowserButton)
		{
			JButton btnViewInBrowser = new JButton(getString("Button_View_In_Browser"));
			btnViewInBrowser.addActionListener((ActionEvent e) -> viewCurrentHtmlInBrowser(htmlSource));
			buttonsPanel.add(btnViewInBrowser, BorderLayout.WEST);
		}
		JButton btnClose = new JButton(getString("Button_Close"));
		btnClose.addActionListener((ActionEvent e) -> dialog.dispose());
		buttonsPanel.add(btnClose, BorderLayout.EAST);
		return buttonsPanel;
	}

	/** Saves the Current HTML to a file (in the html file's folder, so relative resources still resolve) and
	 * opens it in the browser. */
	private void viewCurrentHtmlInBrowser(String htmlSource) {
		String tempFilename = getCurrentHtmlBrowserFilename();
		FileUtils.writeToFile(StringUtils.nullToEmpty(htmlSource), tempFilename);
		FileUtils.viewHtmlFile(tempFilename);
	}

	private String getCurrentHtmlBrowserFilename() {
		String htmlDir = FileUtils.getParentDirOfFile(mHtmlFilename);
		// With no folder for the HTML file, a fixed temp folder is used, so relative resources
		// will not resolve there.
		if (StringUtils.isBlank(htmlDir))
		{
			htmlDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "current-html");
			FileUtils.makeDirectories(htmlDir);
		}
		return FileUtils.fileSep(htmlDir, "current-html.html");
	}

	private void setupJavaBridge() {
		mJavaBridgeSetUp = true;
		WebEngine webEngine = mWebViewer.getEngine();
		JSBridge javaBridge = new JSBridge();
		webEngine.getLoadWorker().stateProperty().addListener(
				(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
					if (newValue == Worker.State.SUCCEEDED) {
						// The click hook reaches Java through window.javaBridge, which the second
						// listener sets on the same SUCCEEDED event; it is looked up only when a
						// click happens, so the order of the two listeners doesn't matter.
						webEngine.executeScript("window.java = new Object();");
						webEngine.executeScript("window.java.onClick = function(elementId) {"
								+ " javaBridge.onClick(elementId); };");
						webEngine.executeScript("document.addEventListener('click', function(event) {"
								+  "   var element = event.target;"
								+  "   window.java.onClick(element.id);"
								+ "});");
					}
				});
		webEngine.getLoadWorker().stateProperty().addListener(
				(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
					if (newValue == Worker.State.SUCCEEDED) {
						JSObject win = (JSObject)webEngine.executeScript("window");
						win.setMember("javaBridge", javaBridge);
					}
				});
	}

	public void showNoPreviewMessage() {
		JOptionPane.showMessageDialog(getRootPane(), getString("Viewer_No_Preview_Available"),
				getSettings().getProgramName(), JOptionPane.INFORMATION_MESSAGE);
	}

	/** Reports audio the viewer's embedded player couldn't play: either ffmpeg couldn't convert the file, or
	 * ffmpeg isn't available. */
	private void showCannotPlayAudioMessage(String filename, String error) {
		// The message depends on whether ffmpeg exists: with it, the conversion error is shown;
		// without it, ffmpeg is named as the missing need.
		String message = mAudioCache.hasFfmpeg()
				? getStringFormat("Viewer_Audio_Convert_Failed", filename, StringUtils.nullToEmpty(error))
				: getStringFormat("Viewer_Audio_Needs_FFmpeg", filename);
		JOptionPane.showMessageDialog(getRootPane(), message.trim(), getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
	}

	public boolean isAsyncWrite() {
		return mAsyncWrite;
	}

	public void setAsyncWrite(boolean asyncWrite) {
		mAsyncWrite = asyncWrite;
	}

	public void setBusy(boolean isBusy) {
		Runnable r = () -> {
			if (mBusyBar != null) {
				mBusyBar.setVisible(isBusy);
			}
			Cursor cursor = isBusy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor();
			setCursor(cursor);
		};
		// Runs right away on the EDT so the busy state shows without delay; from other threads it
		// is queued.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public class JSBridge {
		public void onClick(String elementId) {
			if (mListener != null)
				mListener.onLinkClickInViewer(elementId);
		}
	}

	public class AppLinkBridge {
		public void onAppLink(String link) {
			// This link value is handled here as a request for the no-preview message rather than
			// passed to the listener.
			if ("APP-BUILDER-NO-PREVIEW".equals(link)) {
				SwingUtilities.invokeLater(ViewerPanel.this::showNoPreviewMessage);
			} else if (mListener != null) {
				// The listener runs on the EDT with the phone colors applied, as for writes made
				// while the phone is shown.
				SwingUtilities.invokeLater(() -> withPhoneColorTheme(() -> {
					mListener.onAppLinkInViewer(link);
					return null;
				}));
			}
		}
	}
}

package org.renvaren.app.builder.common.reader.writer.phone;

import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.phone.PhoneBottomNavigationHtml;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/*******************************************************************************
 * Virtual frame content writer for one radio station. The page shows the
 * station image (if any), a play/pause button with an animated ring and an
 * equalizer visualizer, plus a dialog shown when the stream cannot be played.
 ******************************************************************************/
public class PhoneRadioHtml
{
	/***************************************************************************
	 * Constructor
	 * 
	 * @param library app library
	 * @param station radio station
	 * @param errorMessage message shown when the stream cannot be played
	 **************************************************************************/
	public PhoneRadioHtml(AppLibrary library, RadioStation station, String errorMessage)
	{
		mLibrary = library;
		mStation = station;
		mErrorMessage = errorMessage;
	}
	
	/***************************************************************************
	 * Set a back link; otherwise no back button will be shown
	 * 
	 * @param backLink link for back button
	 **************************************************************************/
	public void setBackLink(String backLink)
	{
		mBackLink = backLink;
	}
	
	/***************************************************************************
	 * Create the HTML file for this station
	 * 
	 * @param destDir destination directory
	 * @param contentMaxWidth maximum width of content or -1 for full width
	 * @param screenHeight scrreen height
	 **************************************************************************/
	public String writeHtmlFile(String destDir, int contentMaxWidth, int screenHeight)
	{
		FileUtils.makeDirectories(destDir);
		
		// Copy the station image to a folder "images/" in the destination.
		mImageSrc = "";
		// mImageSrc is reset first so a later call without an image does not keep the previous
		// station's path; it stays empty when the file is missing.
		if (mStation.hasImageFilename())
		{
			String srcFilename = FileUtils.fileSep(CommonReaderFileManager.getDataRadioImagesDir(mLibrary), mStation.getImageFilename(false));
			if (FileUtils.fileExists(srcFilename))
			{
				String imagesDir = FileUtils.fileSep(destDir, "images");
				FileUtils.makeDirectories(imagesDir);
				String filename = FileUtils.filenameWithoutPath(srcFilename);
				FileUtils.copy(srcFilename, FileUtils.fileSep(imagesDir, filename));
				mImageSrc = "images/" + filename;
			}
		}
		
		// The file name depends on the back link so previews with and without a back button are
		// written side by side in the same directory.
		String filename = (StringUtils.isNotBlank(mBackLink) ? "radio-preview-back.html" : "radio-preview.html");
		String htmlFilename = FileUtils.fileSep(destDir, filename);
		FileUtils.writeToFile(getHtml(contentMaxWidth, screenHeight), htmlFilename);
		return htmlFilename;
	}
	
	/***************************************************************************
	 * Get the HTML
	 * 
	 * @param contentMaxWidth maximum width of content or -1 for full width
	 * @param screenHeight scrreen height
	 * 
	 * @return HTML
	 **************************************************************************/
	public String getHtml(int contentMaxWidth, int screenHeight)
	{
		String html = getPageHtml();
		
		// If there is a maximum width, insert the page into a phone device
		// frame.
		if (contentMaxWidth > 0)
		{
			Config config = mLibrary.getConfig();
			PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
			
			// Add the navigation bar.
			PhoneBottomNavigationHtml.addTo(phone, mLibrary, NavigationMenuItemType.DEFAULT, "");
			
			// Create the outer HTML.
			html = phone.insertIntoHtml(html, getTitle(), mBackLink, contentMaxWidth, screenHeight, getBackgroundColor(), "");
		}
		
		return html;
	}
	
	// PRIVATE data members
	
	private final AppLibrary	mLibrary;
	private final RadioStation	mStation;
	private final String		mErrorMessage;
	
	private String				mImageSrc = "";
	private String				mBackLink = null;
	
	// PRIVATE methods
	
	/***************************************************************************
	 * Get the string for the station title
	 **************************************************************************/
	private String getTitle()
	{
		return (mStation.hasName() ? mStation.getName() : getAppString("Radio", "Radio"));
	}
	
	/***************************************************************************
	 * Get the background color
	 **************************************************************************/
	private String getBackgroundColor()
	{
		String color = mLibrary.getConfig().getViewerBackgroundColor();
		// A blank configured color falls back to white.
		return (StringUtils.isNotBlank(color) ? color : "#FFFFFF");
	}
	
	/***************************************************************************
	 * Get the page HTML
	 **************************************************************************/
	private String getPageHtml()
	{
		Config config = mLibrary.getConfig();
		String dialogBackground = PhonePreviewHtml.getColor(config,
				"ui.dialog",
				"background-color",
				"#FFFFFF");
		String dialogText = PhonePreviewHtml.getColor(config,
				"ui.dialog",
				"color",
				"#000000");
		String dialogButton = PhonePreviewHtml.getColor(config,
				"ui.dialog.button",
				"color",
				"#3F51B5");
		String okText = getAppString("Button_OK", "OK");
		
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<!DOCTYPE html>");
		addLine(sb, "<html>");
		addLine(sb, "<head>");
		addLine(sb, "<meta charset=\"UTF-8\">");
		addLine(sb, "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
		addLine(sb, "<title>" + encodeForHtml(getTitle()) + "</title>");
		
		addLine(sb, "<style type=\"text/css\">");
		addLine(sb, "html, body { margin: 0; padding: 0; }");
		addLine(sb, "body { background: " + getBackgroundColor() + "; font-family: sans-serif; }");
		addLine(sb, "#radio { display: flex; flex-direction: column; box-sizing: border-box; overflow: hidden; }");
		addLine(sb, "#radio-image { display: block; flex: 0 0 auto; margin: 16px 2px 8px; }");
		addLine(sb, "#radio-button-area { display: flex; flex: 1 1 auto; min-height: " + BUTTON_SIZE + "px; align-items: center; justify-content: center; }");
		addLine(sb, "#radio-button { position: relative; width: " + BUTTON_SIZE + "px; height: " + BUTTON_SIZE + "px; padding: 0; border: none; border-radius: 50%; background: transparent; cursor: pointer; outline: none; }");
		addLine(sb, "#radio-button:active { background: rgba(0,0,0,.12); }");
		addLine(sb, "#radio-button svg { position: absolute; left: 0; top: 0; }");
		// Centers the icon inside the button: (112 - 72) / 2 = 20 px from left and top.
		addLine(sb, "#radio-icon { left: " + ((BUTTON_SIZE - ICON_SIZE) / 2) + "px !important; top: " + ((BUTTON_SIZE - ICON_SIZE) / 2) + "px !important; fill: " + GRAY + "; }");
		addLine(sb, "#radio-visualizer { display: block; flex: 0 0 auto; width: 100%; height: " + VISUALIZER_HEIGHT + "px; }");
		addLine(sb, "#radio-dialog { display: none; position: absolute; left: 0; top: 0; right: 0; bottom: 0; z-index: 100; align-items: center; justify-content: center; background: rgba(0,0,0,.32); }");
		addLine(sb, "#radio-dialog.shown { display: flex; }");
		addLine(sb, "#radio-dialog-box { box-sizing: border-box; width: calc(100% - 48px); max-width: 320px; padding: 24px 24px 8px; border-radius: 4px; background: " + dialogBackground + "; color: " + dialogText + "; box-shadow: 0 8px 24px rgba(0,0,0,.3); font-size: 16px; line-height: 1.4; }");
		addLine(sb, "#radio-dialog-buttons { display: flex; justify-content: flex-end; margin-top: 16px; }");
		addLine(sb, "#radio-dialog-ok { padding: 10px 8px; border: none; background: transparent; color: " + dialogButton + "; font-size: 14px; font-weight: 500; text-transform: uppercase; cursor: pointer; }");
		addLine(sb, "</style>");
		
		addLine(sb, "</head>");
		addLine(sb, "<body>");
		addLine(sb, "<div id=\"radio\">");
		
		// The image from the radio station info.
		if (StringUtils.isNotBlank(mImageSrc))
			addLine(sb, "<img id=\"radio-image\" src=\"" + encodeForHtml(mImageSrc) + "\" alt=\"\">");
		
		// The play/pause button: a background ring, an animated arc while
		// playing, a spinning arc while preparing, and a gray play or pause
		// icon.
		addLine(sb, "<div id=\"radio-button-area\">");
		addLine(sb, "<button id=\"radio-button\" type=\"button\" title=\"" + encodeForHtml(getTitle()) + "\">");
		addLine(sb, "<svg width=\"" + BUTTON_SIZE + "\" height=\"" + BUTTON_SIZE + "\" viewBox=\"0 0 " + BUTTON_SIZE + " " + BUTTON_SIZE + "\" aria-hidden=\"true\">");
		addLine(sb, "<circle id=\"radio-ring-back\" cx=\"" + (BUTTON_SIZE / 2) + "\" cy=\"" + (BUTTON_SIZE / 2) + "\" r=\"" + RING_RADIUS + "\" fill=\"none\" stroke=\"" + LIGHT_GRAY + "\" stroke-width=\"" + RING_WIDTH + "\"/>");
		addLine(sb, "<circle id=\"radio-ring-arc\" cx=\"" + (BUTTON_SIZE / 2) + "\" cy=\"" + (BUTTON_SIZE / 2) + "\" r=\"" + RING_RADIUS + "\" fill=\"none\" stroke=\"" + GRAY + "\" stroke-width=\"" + RING_WIDTH + "\" style=\"display: none\"/>");
		addLine(sb, "<circle id=\"radio-preparing\" cx=\"" + (BUTTON_SIZE / 2) + "\" cy=\"" + (BUTTON_SIZE / 2) + "\" r=\"" + RING_RADIUS + "\" fill=\"none\" stroke=\"" + GRAY + "\" stroke-width=\"" + PREPARING_WIDTH + "\" style=\"display: none\"/>");
		addLine(sb, "</svg>");
		addLine(sb, "<svg id=\"radio-icon\" width=\"" + ICON_SIZE + "\" height=\"" + ICON_SIZE + "\" viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path id=\"radio-icon-path\" d=\"" + PATH_PLAY + "\"/></svg>");
		addLine(sb, "</button>");
		addLine(sb, "</div>");
		
		// The graphic equalizer drawn (Javascript) while playing.
		addLine(sb, "<canvas id=\"radio-visualizer\"></canvas>");
		
		addLine(sb, "</div>");
		
		// The audio element playing the station's stream URL.
		addLine(sb, "<audio id=\"radio-audio\" preload=\"none\"></audio>");
		
		// The hidden error message dialog with its "OK" button.
		addLine(sb, "<div id=\"radio-dialog\"><div id=\"radio-dialog-box\"><div id=\"radio-dialog-message\"></div>"
			+ "<div id=\"radio-dialog-buttons\"><button id=\"radio-dialog-ok\" type=\"button\">" + encodeForHtml(okText) + "</button></div></div></div>");
		
		// The Javascript.
		sb.append(getScript());
		
		addLine(sb, "</body>");
		addLine(sb, "</html>");
		return sb.toString();
	}
	
	/***************************************************************************
	 * SVG path for the play triangle icon
	 **************************************************************************/
	private static final String PATH_PLAY = "M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm-2 14.5v-9l6 4.5-6 4.5z";
	
	/***************************************************************************
	 * SVG path for the pause bars icon
	 **************************************************************************/
	private static final String PATH_PAUSE = "M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm-1 14H9V8h2v8zm4 0h-2V8h2v8z";
	
	/***************************************************************************
	 * Get the Javascript. States:
	 * 
	 * state = "paused" (initially): The play icon is shown and nothing is
	 * animated. Click = "preparing".
	 * 
	 * state = "preparing": The icon is hidden and an arc spins to show the
	 * stream is loading. Click does nothing. Errors = "paused" with the error
	 * dialog.
	 * 
	 * state = "playing": The pause icon is shown, the ring arc animates and
	 * the visualizer moves. Click = "paused".
	 **************************************************************************/
	private String getScript()
	{
		StringBuilder sb = new StringBuilder();
		addLine(sb, "<script type=\"text/javascript\">");
		addLine(sb, "(function() {");
		// Both strings go into single-quoted literals, so encodeForJs escapes quotes, backslashes
		// and newlines and breaks any "</" so a value cannot close the script element.
		addLine(sb, "  var STREAM_URL = '" + encodeForJs(mStation.getStreamUrl()) + "';");
		addLine(sb, "  var ERROR_MESSAGE = '" + encodeForJs(mErrorMessage) + "';");
		addLine(sb, "  var PATH_PLAY = '" + PATH_PLAY + "';");
		addLine(sb, "  var PATH_PAUSE = '" + PATH_PAUSE + "';");
		addLine(sb, "  var GRAY = '" + GRAY + "', LIGHT_GRAY = '" + LIGHT_GRAY + "';");
		addLine(sb, "  var BAR_COUNT = " + BAR_COUNT + ";");
		addLine(sb, "  var CIRCUMFERENCE = 2 * Math.PI * " + RING_RADIUS + ";");
		addLine(sb, "  var CENTER = " + (BUTTON_SIZE / 2) + ";");

		addLine(sb, "  var radio = document.getElementById('radio');");
		addLine(sb, "  var image = document.getElementById('radio-image');");
		addLine(sb, "  var button = document.getElementById('radio-button');");
		addLine(sb, "  var iconPath = document.getElementById('radio-icon-path');");
		addLine(sb, "  var icon = document.getElementById('radio-icon');");
		addLine(sb, "  var ringBack = document.getElementById('radio-ring-back');");
		addLine(sb, "  var ringArc = document.getElementById('radio-ring-arc');");
		addLine(sb, "  var preparing = document.getElementById('radio-preparing');");
		addLine(sb, "  var canvas = document.getElementById('radio-visualizer');");
		addLine(sb, "  var audio = document.getElementById('radio-audio');");
		addLine(sb, "  var dialog = document.getElementById('radio-dialog');");
		addLine(sb, "  var state = 'paused';");
		// Saved before audio.pause is replaced further down; stopAudio and the override call this
		// copy so they do not recurse into the override.
		addLine(sb, "  var nativePause = audio.pause;");
		addLine(sb, "  var usingBridge = false;");
		addLine(sb, "  function bridge() { return window.appBuilderAudio || null; }");
		addLine(sb, "  var timer = null;");
		addLine(sb, "  var sweepAngle = 5, sweepIncrease = true, startAngle = 270, outerAngle = 0, outerFill = true;");
		addLine(sb, "  var bars = [];");
		// Initial heights are a random walk from 0 in steps under 30, clamped to 0..100.
		addLine(sb, "  for (var i = 0; i < BAR_COUNT; i++) {");
		addLine(sb, "    var prev = (i > 0) ? bars[i - 1] : 0;");
		addLine(sb, "    var dir = Math.floor(Math.random() * 3);");
		addLine(sb, "    bars[i] = (dir === 1) ? Math.min(100, prev + Math.floor(Math.random() * 30)) :");
		addLine(sb, "              (dir === 2) ? Math.max(0, prev - Math.floor(Math.random() * 30)) : prev;");
		addLine(sb, "  }");
		addLine(sb, "");

		// Set a SVG ring arc from a start angle sweeping an angle.
		addLine(sb, "  function setArc(circle, start, sweep) {");
		// Sweep is clamped to 0..360 degrees and turned into a dash length. Example: with
		// RING_RADIUS 53 the circumference is about 333, so a 90 degree sweep draws a dash of
		// about 83 followed by a full-circumference gap.
		addLine(sb, "    var length = CIRCUMFERENCE * Math.max(0, Math.min(360, sweep)) / 360;");
		addLine(sb, "    circle.setAttribute('stroke-dasharray', length + ' ' + CIRCUMFERENCE);");
		// The dash starts at the circle's 3 o'clock point; rotating by start moves it, and 270
		// puts the start at 12 o'clock.
		addLine(sb, "    circle.setAttribute('transform', 'rotate(' + start + ' ' + CENTER + ' ' + CENTER + ')');");
		addLine(sb, "  }");
		addLine(sb, "");

		// Draw the button graphics for the current state.
		addLine(sb, "  function drawButton() {");
		addLine(sb, "    var isPlaying = (state === 'playing');");
		addLine(sb, "    var isPreparing = (state === 'preparing');");
		addLine(sb, "    icon.style.display = isPreparing ? 'none' : '';");
		addLine(sb, "    iconPath.setAttribute('d', isPlaying ? PATH_PAUSE : PATH_PLAY);");
		// When outerFill is false the back ring turns gray and the arc draws light gray, so each
		// full turn alternates between filling and emptying the ring.
		addLine(sb, "    ringBack.setAttribute('stroke', (isPlaying && !outerFill) ? GRAY : LIGHT_GRAY);");
		addLine(sb, "    ringArc.style.display = isPlaying ? '' : 'none';");
		addLine(sb, "    if (isPlaying) {");
		addLine(sb, "      ringArc.setAttribute('stroke', outerFill ? GRAY : LIGHT_GRAY);");
		addLine(sb, "      setArc(ringArc, 270, outerAngle);");
		addLine(sb, "    }");
		addLine(sb, "    preparing.style.display = isPreparing ? '' : 'none';");
		addLine(sb, "    if (isPreparing) {");
		addLine(sb, "      setArc(preparing, startAngle, sweepAngle);");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "");

		// Draw the equalizer bars on the canvas.
		addLine(sb, "  function drawBars() {");
		addLine(sb, "    var width = canvas.clientWidth, height = canvas.clientHeight;");
		// The canvas buffer is resized only when its CSS size changes, since assigning width or
		// height clears the canvas and costs a reallocation.
		addLine(sb, "    if ((canvas.width !== width) || (canvas.height !== height)) {");
		addLine(sb, "      canvas.width = width;");
		addLine(sb, "      canvas.height = height;");
		addLine(sb, "    }");
		addLine(sb, "    var ctx = canvas.getContext('2d');");
		addLine(sb, "    ctx.clearRect(0, 0, width, height);");
		addLine(sb, "    ctx.fillStyle = GRAY;");
		// Example: a 400 px wide canvas with 40 bars gives spacing 10 and bar width 8, leaving a 2
		// px gap.
		addLine(sb, "    var spacing = Math.floor(width / BAR_COUNT);");
		addLine(sb, "    var barWidth = Math.floor(spacing * 0.8);");
		addLine(sb, "    for (var i = 0; i < BAR_COUNT; i++) {");
		addLine(sb, "      var barHeight = Math.floor(bars[i] * height / 100);");
		// The first and last tenth of the bars are scaled down by their distance from the edge so
		// the equalizer tapers; with 40 bars bar 0 is cut to 1/10 of its height and bar 39
		// likewise.
		addLine(sb, "      if (i <= BAR_COUNT / 10) {");
		addLine(sb, "        barHeight = Math.floor(barHeight * (i + 1) / 10);");
		addLine(sb, "      }");
		addLine(sb, "      else if (i >= BAR_COUNT * 0.9) {");
		addLine(sb, "        barHeight = Math.floor(barHeight * (BAR_COUNT - i) / 10);");
		addLine(sb, "      }");
		addLine(sb, "      ctx.fillRect(i * spacing, height - barHeight, barWidth, barHeight);");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "");

		// Move the equalizer bars randomly.
		addLine(sb, "  function moveBars() {");
		addLine(sb, "    for (var i = 0; i < BAR_COUNT; i++) {");
		addLine(sb, "      var dir = Math.floor(Math.random() * 3);");
		addLine(sb, "      var prev = (i > 0) ? bars[i - 1] : 0;");
		addLine(sb, "      if (dir === 1) { bars[i] += Math.floor(Math.random() * 10); }");
		addLine(sb, "      else if (dir === 2) { bars[i] -= Math.floor(Math.random() * 10); }");
		// Each bar is kept within 30 of its left neighbor, then clamped to 0..100 percent, so the
		// row stays a smooth shape; bar 0 is compared with 0.
		addLine(sb, "      if (Math.abs(prev - bars[i]) > 30) { bars[i] = (prev > bars[i]) ? prev - 30 : prev + 30; }");
		addLine(sb, "      bars[i] = Math.min(100, Math.max(0, bars[i]));");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "");

		// The animation timer tick while playing or preparing.
		addLine(sb, "  function tick() {");
		addLine(sb, "    if (state === 'preparing') {");
		// The spinner arc grows to just over 300 degrees and shrinks to under 10 in steps of 5,
		// while its start advances 5 or 10 degrees per tick, faster while shrinking.
		addLine(sb, "      if (sweepIncrease) { sweepAngle += 5; if (sweepAngle > 300) { sweepIncrease = false; } }");
		addLine(sb, "      else { sweepAngle -= 5; if (sweepAngle < 10) { sweepIncrease = true; } }");
		addLine(sb, "      startAngle += sweepIncrease ? 5 : 10;");
		addLine(sb, "      if (startAngle > 360) { startAngle -= 360; }");
		addLine(sb, "    }");
		// The bridge reports no events, so while not paused it is polled on every tick: a missing
		// player or a reported error ends playback with the dialog, and a playing player moves
		// preparing to playing. The audio element path needs no polling because it uses the
		// 'playing' and 'error' events instead.
		addLine(sb, "    if (usingBridge && (state !== 'paused')) {");
		addLine(sb, "      var player = bridge();");
		// Return right after onError because stopAudio has already set the state to paused and
		// stopped the timer; the rest of this tick would only draw a stale frame.
		addLine(sb, "      if (!player || player.getError()) { onError(); return; }");
		addLine(sb, "      if ((state === 'preparing') && player.isPlaying()) { setState('playing'); }");
		addLine(sb, "    }");
		addLine(sb, "    if (state === 'playing') {");
		addLine(sb, "      outerAngle += 5;");
		// Past a full turn the arc restarts at 0 and the fill colors swap.
		addLine(sb, "      if (outerAngle > 360) { outerAngle = 0; outerFill = !outerFill; }");
		addLine(sb, "      moveBars();");
		addLine(sb, "      drawBars();");
		addLine(sb, "    }");
		addLine(sb, "    drawButton();");
		addLine(sb, "  }");
		addLine(sb, "");

		// Set the overall play/pause state, starting or stopping the timer.
		addLine(sb, "  function setState(newState) {");
		// The spinner and ring angles are reset only on entering preparing from another state, so
		// a repeated preparing call does not restart the animation midway.
		addLine(sb, "    if ((newState === 'preparing') && (state !== 'preparing')) {");
		addLine(sb, "      sweepAngle = 5; sweepIncrease = true; startAngle = 270; outerAngle = 0;");
		addLine(sb, "    }");
		addLine(sb, "    state = newState;");
		// At most one interval runs: it is cleared on paused and created only when none exists, so
		// repeated setState calls never stack timers. A tick every 50 ms with 5 degree steps gives
		// 360 / 5 * 50 = 3.6 s for each ring sweep.
		addLine(sb, "    if ((state === 'paused') && timer) { clearInterval(timer); timer = null; }");
		addLine(sb, "    if ((state !== 'paused') && !timer) { timer = setInterval(tick, 50); }");
		addLine(sb, "    drawButton();");
		addLine(sb, "  }");
		addLine(sb, "");

		// Stop the audio stream and be in an initial state.
		addLine(sb, "  function stopAudio() {");
		// The state is set to paused first so the 'pause' event raised by nativePause below finds
		// state === 'paused' and does not call stopAudio again.
		addLine(sb, "    setState('paused');");
		addLine(sb, "    if (usingBridge) {");
		addLine(sb, "      usingBridge = false;");
		addLine(sb, "      var player = bridge();");
		addLine(sb, "      if (player) { player.dispose(); }");
		addLine(sb, "    }");
		addLine(sb, "    else {");
		addLine(sb, "      nativePause.call(audio);");
		// Removing src and calling load() drops the stream connection; pausing alone would leave a
		// live stream buffering in the background. load() is wrapped in try because it may throw
		// once there is no source.
		addLine(sb, "      audio.removeAttribute('src');");
		addLine(sb, "      try { audio.load(); } catch (e) { }");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "");

		// Show the error dialog.
		addLine(sb, "  function showError() {");
		addLine(sb, "    document.getElementById('radio-dialog-message').textContent = ERROR_MESSAGE;");
		addLine(sb, "    dialog.classList.add('shown');");
		addLine(sb, "  }");
		addLine(sb, "");

		// Respond to error while playing or preparing: stop the audio and show
		// the error dialog; does nothing while paused.
		addLine(sb, "  function onError() {");
		addLine(sb, "    if (state !== 'paused') {");
		addLine(sb, "      stopAudio();");
		addLine(sb, "      showError();");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "");

		// Play: switch to preparing and start loading the stream, through the
		// app's audio bridge if present or else the audio element.
		addLine(sb, "  function playAudio() {");
		// Preparing is entered before the URL check so that onError, which ignores the paused
		// state, still stops and shows the dialog when the URL is empty.
		addLine(sb, "    setState('preparing');");
		addLine(sb, "    if (!STREAM_URL) {");
		addLine(sb, "      onError();");
		addLine(sb, "      return;");
		addLine(sb, "    }");
		addLine(sb, "    var player = bridge();");
		addLine(sb, "    if (player) {");
		addLine(sb, "      usingBridge = true;");
		addLine(sb, "      player.load(STREAM_URL);");
		// If the bridge cannot load the URL the error is reported at once instead of waiting for
		// the tick poll.
		addLine(sb, "      if (!player.isLoaded()) { onError(); return; }");
		addLine(sb, "      player.play();");
		addLine(sb, "      return;");
		addLine(sb, "    }");
		addLine(sb, "    audio.src = STREAM_URL;");
		addLine(sb, "    var playing = audio.play();");
		// Older browsers return undefined from play(); a rejected promise, for example from
		// autoplay rules, is routed to the same error path.
		addLine(sb, "    if (playing && playing.catch) {");
		addLine(sb, "      playing.catch(function() { onError(); });");
		addLine(sb, "    }");
		addLine(sb, "  }");
		addLine(sb, "");

		// The audio element events; pausing the audio element also stops the
		// bridge player.
		addLine(sb, "  audio.addEventListener('playing', function() {");
		// Only a preparing state moves to playing, so a late 'playing' event after the user paused
		// does not restart the animation.
		addLine(sb, "    if (state === 'preparing') { setState('playing'); }");
		addLine(sb, "  });");
		addLine(sb, "  audio.addEventListener('error', onError);");
		// The element's own pause() is replaced so that a pause request from outside this script
		// also reaches the bridge player; while the bridge is in use the element never holds the
		// stream, so pausing it alone would leave the bridge playing. The original is kept in
		// nativePause because stopAudio must still call it without re-entering this override.
		addLine(sb, "  audio.pause = function() {");
		addLine(sb, "    if (usingBridge) { if (state !== 'paused') { stopAudio(); } }");
		addLine(sb, "    else { nativePause.call(audio); }");
		addLine(sb, "  };");
		// A pause from outside (media keys, the frame) while playing or preparing runs the full
		// stop so the UI returns to paused; after stopAudio the state is already paused so this
		// does nothing.
		addLine(sb, "  audio.addEventListener('pause', function() {");
		addLine(sb, "    if (state !== 'paused') { stopAudio(); }");
		addLine(sb, "  });");

		// The center click responds based on the state; the dialog OK button
		// hides the dialog.
		addLine(sb, "  button.addEventListener('click', function() {");
		// Clicks during preparing are ignored, so repeated taps cannot start several loads.
		addLine(sb, "    if (state === 'playing') { stopAudio(); }");
		addLine(sb, "    else if (state === 'paused') { playAudio(); }");
		addLine(sb, "  });");
		addLine(sb, "  document.getElementById('radio-dialog-ok').addEventListener('click', function() {");
		addLine(sb, "    dialog.classList.remove('shown');");
		addLine(sb, "  });");
		addLine(sb, "");

		// Size the panel to the screen height and size the station image so
		// that no more than 45% of the height goes to it; otherwise it fills
		// the width.
		addLine(sb, "  function layout() {");
		// Inside the phone preview frame the screen element sets the height; on its own the page
		// uses the window height.
		addLine(sb, "    var screen = document.querySelector('html.phone-frame .screen');");
		addLine(sb, "    var height = screen ? screen.clientHeight : window.innerHeight;");
		addLine(sb, "    radio.style.height = height + 'px';");
		// naturalWidth is 0 until the image has loaded, so sizing waits for the load event, which
		// calls layout again.
		addLine(sb, "    if (image && image.naturalWidth > 0) {");
		addLine(sb, "      var width = radio.clientWidth;");
		addLine(sb, "      var ratio = image.naturalHeight / image.naturalWidth;");
		// Example: a 600 px screen allows 270 px for the image; a 2:1 tall image in a 200 px wide
		// panel needs 400 px, so it becomes 270 high and 135 wide, centered.
		addLine(sb, "      var allowable = Math.floor(height * 45 / 100);");
		addLine(sb, "      if (width * ratio > allowable) {");
		addLine(sb, "        image.style.height = allowable + 'px';");
		addLine(sb, "        image.style.width = Math.floor(allowable / ratio) + 'px';");
		addLine(sb, "        image.style.marginLeft = image.style.marginRight = 'auto';");
		addLine(sb, "      }");
		addLine(sb, "      else {");
		addLine(sb, "        image.style.height = 'auto';");
		addLine(sb, "        image.style.width = 'calc(100% - 4px)';");
		addLine(sb, "        image.style.marginLeft = image.style.marginRight = '';");
		addLine(sb, "      }");
		addLine(sb, "    }");
		addLine(sb, "    drawBars();");
		addLine(sb, "  }");
		addLine(sb, "");
		addLine(sb, "  if (image) { image.addEventListener('load', layout); }");
		addLine(sb, "  window.addEventListener('resize', layout);");
		addLine(sb, "  layout();");
		addLine(sb, "  drawButton();");
		addLine(sb, "})();");
		addLine(sb, "</script>");
		return sb.toString();
	}
	
	/***************************************************************************
	 * Get the translation for the given id
	 **************************************************************************/
	private String getAppString(String id, String defaultText)
	{
		String text = mLibrary.getConfig().getTranslationMappings().getTranslatedString(id);
		// A missing or blank translation falls back to the given default text.
		return (StringUtils.isNotBlank(text) ? text : defaultText);
	}
	
	/***************************************************************************
	 * Get the text encoded for HTML
	 **************************************************************************/
	private static String encodeForHtml(String text)
	{
		// Null becomes an empty string; "&" is replaced first so the entities added by the later
		// replacements are not escaped again.
		return StringUtils.nullToEmpty(text)
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}
	
	/***************************************************************************
	 * Get the text encoded for a JavaScript string literal
	 **************************************************************************/
	private static String encodeForJs(String text)
	{
		return StringUtils.nullToEmpty(text)
			.replace("\\", "\\\\")
			.replace("'", "\\'")
			.replace("\n", "\\n")
			.replace("\r", "")
			.replace("</", "<\\/");
	}
	
	/***************************************************************************
	 * Add a line to the string buffer
	 **************************************************************************/
	private static void addLine(StringBuilder sb, String line)
	{
		sb.append(line).append("\n");
	}
	
	private static final String	GRAY = "#888888";
	private static final String	LIGHT_GRAY = "#CCCCCC";
	private static final int	BUTTON_SIZE = 112;
	private static final int	ICON_SIZE = 72;
	private static final int	RING_RADIUS = 53;
	private static final int	RING_WIDTH = 6;
	private static final int	PREPARING_WIDTH = 5;
	private static final int	VISUALIZER_HEIGHT = 120;
	private static final int	BAR_COUNT = 40;	// number of equalizer bars

}

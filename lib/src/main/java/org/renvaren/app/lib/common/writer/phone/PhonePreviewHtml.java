package org.renvaren.app.lib.common.writer.phone;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.BorderPosition;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;

/* This class builds the HTML, CSS and JavaScript that make a page in a web viewer
 * look like a phone screen.  This includes a status bar, an app bar and an optional
 * side navigation drawer.
 */
public class PhonePreviewHtml {

    private static final String VIEWER_SIDE_BACKGROUND_COLOR = "#E6E6E6";
    private static final int FRAME_BORDER = 10;
    private static final int FRAME_BORDER_ENDS = 18;
    private static final int FRAME_MARGIN = 12;
    private static final String FRAME_COLOR = "#2B2B2B";
    public static final int SCREEN_RADIUS = 14;
    private static final int APP_BAR_HEIGHT = 56;
    public static final int STATUS_BAR_HEIGHT = 24;
    private static final String ICON_SIGNAL = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M2 22h20V2z\"/></svg>";
    private static final String ICON_WIFI = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M1 9l2 2c4.97-4.97 13.03-4.97 18 0l2-2C16.93 2.93 7.08 2.93 1 9zm8 8l3 3 "
            + "3-3c-1.65-1.66-4.34-1.66-6 0zm-4-4l2 2c2.76-2.76 7.24-2.76 10 0l2-2C15.14 9.14 "
            + "8.87 9.14 5 13z\"/></svg>";
    private static final String ICON_BATTERY = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M15.67 4H14V2h-4v2H8.33C7.6 4 7 4.6 7 5.33v15.33C7 21.4 7.6 22 8.33 "
            + "22h7.33c.74 0 1.34-.6 1.34-1.33V5.33C17 4.6 16.4 4 15.67 4z\"/></svg>";
    private static final String ICON_ARROW_BACK = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M20 11H7.83l5.59-5.59L12 4l-8 8 8 8 1.41-1.41L7.83 13H20v-2z\"/></svg>";
    private static final String DEFAULT_APP_BAR_COLOR = "#3F51B5";
    private static final String DEFAULT_APP_BAR_TEXT_COLOR = "#FFFFFF";
    private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
    public static final String ICON_LANGUAGE = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M11.99 2C6.47 2 2 6.48 2 12s4.47 10 9.99 10C17.52 22 22 17.52 22 12S17.52 2 "
            + "11.99 2zm6.93 6h-2.95c-.32-1.25-.78-2.45-1.38-3.56 1.84.63 3.37 1.91 4.33 3.56zM12 "
            + "4.04c.83 1.2 1.48 2.53 1.91 3.96h-3.82c.43-1.43 1.08-2.76 1.91-3.96zM4.26 14C4.1 13.36 "
            + "4 12.69 4 12s.1-1.36.26-2h3.38c-.08.66-.14 1.32-.14 2 0 .68.06 1.34.14 2H4.26zm.82 "
            + "2h2.95c.32 1.25.78 2.45 1.38 3.56-1.84-.63-3.37-1.9-4.33-3.56zm2.95-8H5.08c.96-1.66 "
            + "2.49-2.93 4.33-3.56C8.81 5.55 8.35 6.75 8.03 8zM12 19.96c-.83-1.2-1.48-2.53-1.91-3.96h3.82"
            + "c-.43 1.43-1.08 2.76-1.91 3.96zM14.34 14H9.66c-.09-.66-.16-1.32-.16-2 0-.68.07-1.35.16-2"
            + "h4.68c.09.65.16 1.32.16 2 0 .68-.07 1.34-.16 2zm.25 5.56c.6-1.11 1.06-2.31 1.38-3.56h2.95"
            + "c-.96 1.65-2.49 2.93-4.33 3.56zM16.36 14c.08-.66.14-1.32.14-2 0-.68-.06-1.34-.14-2h3.38c"
            + ".16.64.26 1.31.26 2s-.1 1.36-.26 2h-3.38z\"/></svg>";

    // Link reported to the viewer for actions that have no preview
    public static final String LINK_NO_PREVIEW = "APP-BUILDER-NO-PREVIEW";
    // JavaScript that reports the no-preview link to the viewer
    public static final String NO_PREVIEW_SCRIPT =
            "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('"
                    + LINK_NO_PREVIEW + "'); }";

    // Navigation drawer (side menu)
    private static final String ICON_MENU = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M3 18h18v-2H3v2zm0-5h18v-2H3v2zm0-7v2h18V6H3z\"/></svg>";
    private static final int DRAWER_MAX_WIDTH = 280;
    private static final int DRAWER_END_MARGIN = 56;
    private static final int DRAWER_Z_INDEX = 4000;
    private static final int DRAWER_ANIMATION_MS = 250;
    public static final String CLOSE_DRAWER_SCRIPT = "phoneCloseDrawer()";
    /**
     * It is public so other code can wait for the drawer to finish closing before acting. It must
     * stay equal to the CSS transition time.
     */
    public static final int DRAWER_CLOSE_DELAY_MS = DRAWER_ANIMATION_MS;
    private String mDrawerHtml = "";
    private String mDrawerCss = "";

    private final String mAppBarBackground;
    private final String mAppBarText;
    private boolean mShowBars = true;
    private boolean mShowMenuButton = false;
    private boolean mShowAppBar = true;

    // JavaScript that toggles full screen mode (hides the top bars)
    public static final String TOGGLE_FULL_SCREEN_SCRIPT =
            "document.documentElement.classList.toggle('phone-full-screen')";
    public static final String ICON_FULL_SCREEN = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M7 14H5v5h5v-2H7v-3zm-2-4h2V7h3V5H5v5zm12 7h-3v2h5v-5h-2v3zM14 5v2h3v3h2V5h-5z\"/>"
            + "</svg>";
    private static final String ICON_ARROW_DROP_DOWN = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M7 10l5 5 5-5z\"/></svg>";
    private String mTitleFontCss = "";

    public static final int ACTION_PRIORITY_AUDIO = 1;
    public static final int ACTION_PRIORITY_SONG_FAVORITE = 2;
    public static final int ACTION_PRIORITY_FULL_SCREEN = 4;
    public static final int ACTION_PRIORITY_LAYOUT = 5;
    public static final int ACTION_PRIORITY_TEXT_APPEARANCE = 6;
    public static final int ACTION_PRIORITY_SEARCH = 10;
    public static final int ACTION_PRIORITY_DEFAULT = 100;
    private static final String ICON_MORE_VERT = "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">"
            + "<path d=\"M12 8c1.1 0 2-.9 2-2s-.9-2-2-2-2 .9-2 2 .9 2 2 2zm0 2c-1.1 0-2 .9-2 2s.9 2 "
            + "2 2 2-.9 2-2-.9-2-2-2zm0 6c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2z\"/></svg>";
    private final StringBuilder mActions = new StringBuilder();
    private final StringBuilder mTitleSelectors = new StringBuilder();
    private boolean mHideActionsWithoutRoom = false;
    private String mTitleAbbreviation = "";

    private final StringBuilder mAppBarHtml = new StringBuilder();
    private String mScreenHeaderHtml = "";
    private String mBottomBarHtml = "";
    private String mBottomBarCss = "";

    // border around the screen
    private final Map<BorderPosition, String> mBorderImages = new EnumMap<BorderPosition, String>(
            BorderPosition.class);
    private final Map<BorderPosition, Double> mBorderWidths = new EnumMap<BorderPosition, Double>
            (BorderPosition.class);

    public PhonePreviewHtml(String appBarBackground, String appBarText) {
        mAppBarBackground = appBarBackground;
        mAppBarText = appBarText;
    }

    /* Creates a preview object with colors taken from the app's app bar. */
    public static PhonePreviewHtml forApp(AppConfig config) {
        PhonePreviewHtml result = new PhonePreviewHtml(
                getColor(config, "ui.bar.action", "background-color",
                        DEFAULT_APP_BAR_COLOR),
                getColor(config, "ui.bar.action", "color",
                        DEFAULT_APP_BAR_TEXT_COLOR));
        result.setTitleStyle(config, getScreenTitleStyle(config));
        return result;
    }

    /* Returns the style used for the screen title: ui.screen-title if
       it exists (with the interface font applied), otherwise ui.bar.action.title. */
    public static Style getScreenTitleStyle(AppConfig config) {
        Style result;
        if (config.getStyles().getStyle("ui.screen-title") != null) {
            result = config.getCopyOfStyleWithInterfaceFont("ui.screen-title");
        } else {
            result = config.getStyles().getStyle("ui.bar.action.title");
        }
        return result;
    }

    /* Sets the font and color of the app bar title from the given style
       (no title font CSS if the style is null). */
    public void setTitleStyle(AppConfig config, Style style) {
        mTitleFontCss = getFontCss(config, style);
    }

    /* Returns CSS font and color rules for the given style
       (empty if the style is null). */
    public static String getFontCss(AppConfig config, Style style) {
        StringBuilder sb = new StringBuilder();
        if (style != null) {
            String family = style.getPropertyValue("font-family");
            // The value "system" is treated as "use the default font", so no family is written.
            // Single quotes are removed so the family can't end the quoted name early.
            if (StringUtils.isNotBlank(family) && !family.equalsIgnoreCase("system")) {
                sb.append("font-family: '").append(family.replace("'", "")).append("', sans-serif; ");
            }
            int fontSize = style.getPropertyIntegerValue("font-size");
            // A size of 0 or below, which is presumably what is returned when the size is missing,
            // writes no font-size.
            if (fontSize > 0) {
                sb.append("font-size: ").append(fontSize).append("px; ");
            }
            String weight = style.getPropertyValue("font-weight");
            if (StringUtils.isNotBlank(weight)) {
                sb.append("font-weight: ").append(weight).append("; ");
            }
            String color = config.getStylePropertyColorValue(style, "color",
                    config.getCurrentColorTheme());
            if (StringUtils.isNotBlank(color)) {
                sb.append("color: ").append(color).append("; ");
            }
        }
        return sb.toString().trim();
    }

    public void setShowBars(boolean value) {
        mShowBars = value;
    }

    public void setShowAppBar(boolean value) {
        mShowAppBar = value;
    }

    public void setShowMenuButton(boolean value) {
        mShowMenuButton = value;
    }

    /* Adds an icon action to the app bar. The script should be JavaScript meant to
       be run in response to a click on the app icon. If the script is empty a script
       will be used showing that the action has no preview. */
    public void addAction(String icon, String tooltip, String script) {
        addAction(icon, tooltip, script, ACTION_PRIORITY_DEFAULT);
    }

    /* Adds an icon action to the app bar with a priority that is used to choose which
       buttons to hide when the screen width is limited. */
    public void addAction(String icon, String tooltip, String script, int priority) {
        String title = " title=\"" + encodeForHtmlAttribute(tooltip) + "\"";
        // The script goes into a double-quoted onclick attribute without encoding, so it must use
        // single quotes. "; return false;" is added so the link's "#" href never changes the page.
        String onClick = (script != null) && !script.isEmpty()
                ? script : NO_PREVIEW_SCRIPT;
        // The data-priority value is what the layout script sorts by to choose which actions to
        // hide when space is limited.
        mActions.append("<a class=\"app-bar-action\"").append(title)
                .append(" data-priority=\"").append(priority).append("\"")
                .append(" href=\"#\" onclick=\"").append(onClick)
                .append("; return false;\">").append(icon).append("</a>\n");
    }

    /* app bar actions won't be shown if there isn't space after the title and the
       selectors */
    public void setHideActionsWithoutRoom(boolean value) {
        mHideActionsWithoutRoom = value;
    }

    /* Sets the abbreviation used to shorten the book name in the title when the name
       needs to fit with the chapter number on a limited screen width. */
    public void setTitleAbbreviation(String abbreviation) {
        mTitleAbbreviation = (abbreviation != null) ? abbreviation : "";
    }

    /* Adds a selector element with an optional dropdown icon to the app bar title.
       If the script is empty, a selector with an arrow uses the no-preview script
       and one without an arrow is shown as plain text. */
    public void addTitleSelector(String text, boolean showArrow, String script) {
        addTitleSelector(text, showArrow, script, "");
    }

    /* Adds a selector using the font of the given style. */
    public void addTitleSelector(String text, boolean showArrow, String script,
            AppConfig config, Style style) {
        String fontCss = getFontCss(config, style);
        // Without a family the text would use whatever font the page sets, and the JavaScript
        // measuring the book name could then get a width that doesn't match.
        if (!fontCss.contains("font-family")) {
            // Always include a font family so the width measured in JavaScript matches
            // the fonts actually used for display.
            fontCss = ("font-family: sans-serif; " + fontCss).trim();
        }
        addTitleSelector(text, showArrow, script, fontCss);
    }

    private void addTitleSelector(String text, boolean showArrow, String script, String fontCss) {
        String styleAttr = fontCss.isEmpty() ? ""
                : " style=\"" + fontCss.replace("\"", "") + "\"";
        String content = "<span class=\"app-bar-selector-text\">" + encodeForHtml(text)
                + "</span>" + (showArrow ? ICON_ARROW_DROP_DOWN : "");
        // An empty script makes the selector plain text when it has no arrow. An arrow suggests a
        // dropdown, so a selector with an arrow stays clickable and reports that there is no
        // preview.
        String onClick = ((script != null) && !script.isEmpty())
                ? script : (showArrow ? NO_PREVIEW_SCRIPT : "");
        if (!onClick.isEmpty()) {
            mTitleSelectors.append("<a class=\"app-bar-selector\"").append(styleAttr)
                    .append(" href=\"#\" onclick=\"").append(onClick)
                    .append("; return false;\">").append(content).append("</a>");
        } else {
            mTitleSelectors.append("<span class=\"app-bar-selector\"").append(styleAttr)
                    .append(">").append(content).append("</span>");
        }
    }

    /* Appends HTML to the app bar after the actions. */
    public void addAppBarHtml(String html) {
        mAppBarHtml.append(html);
    }

    /* Sets HTML placed in the screen under the top bars, but not scrolled with
       the screen content (e.g. a search box above a scrolling list). */
    public void setScreenHeaderHtml(String html) {
        mScreenHeaderHtml = (html != null) ? html : "";
    }

    /* Sets HTML placed at the bottom of the screen (e.g. a navigation bar),
       along with the CSS needed to style it. */
    public void setBottomBar(String html, String css) {
        mBottomBarHtml = (html != null) ? html : "";
        mBottomBarCss = (css != null) ? css : "";
    }

    public boolean hasBottomBar() {
        return !mBottomBarHtml.isEmpty();
    }

    /* Adds an image drawn around the screen at the given position. Corner images are
       shown at their width, and the images between them and on the sides are stretched.
       The width is a percent of the screen width. The images are arranged on the screen
       assuming left-to-right screen layout. */
    public void addScreenBorderImage(BorderPosition position, String imageUri, double widthPercent) {
        mBorderImages.put(position, imageUri);
        mBorderWidths.put(position, widthPercent);
    }

    private boolean hasScreenBorder() {
        return !mBorderImages.isEmpty();
    }

    /* Sets the content and styles for the navigation drawer (side menu). */
    public void setNavigationDrawer(String html, String css) {
        mDrawerHtml = (html != null) ? html : "";
        mDrawerCss = (css != null) ? css : "";
    }

    /* Indicates whether the navigation drawer is displayed: only when the bars, the app bar
       and the menu button are shown and there is drawer content. */
    private boolean isNavigationDrawerShown() {
        // All four conditions are needed because the drawer's HTML, CSS and the phoneOpenDrawer
        // link are written only when the bars, the app bar and the menu button are all present.
        return mShowBars && mShowAppBar && mShowMenuButton && !mDrawerHtml.isEmpty();
    }

    /* Gets the page background color from the background of the given body style, and
       falls back to the given named color, or a default color if that isn't defined. */
    public static String getPageBackgroundColor(AppConfig config, String bodyStyleName,
            String colorName) {
        String color = config.getColorDefs().getColorStringFromName(colorName,
                config.getCurrentColorTheme());
        return getColor(config, bodyStyleName, "background-color",
                StringUtils.isNotBlank(color) ? color : DEFAULT_BACKGROUND_COLOR);
    }

    /* Gets a property value from the given style, using a default value if not found. */
    public static String getColor(AppConfig config, String styleName, String property,
            String defaultColor) {
        String color = config.getStylePropertyColorValue(styleName, property);
        return (StringUtils.isNotBlank(color)) ? color : defaultColor;
    }

    public static int getFrameHeight(int screenHeight) {
        // The frame height adds an 18px border and a 12px margin at both ends, so the height plus
        // 60. Example: 640 gives 700.
        return screenHeight + 2 * (FRAME_BORDER_ENDS + FRAME_MARGIN);
    }

    /**
     * In landscape the long frame ends lie horizontally, so the width is the same as the portrait
     * frame height.
     */
    public static int getLandscapeFrameWidth(int screenHeight) {
        return getFrameHeight(screenHeight);
    }

    public static int getLandscapeFrameHeight(int screenWidth) {
        // Uses the portrait width plus the status bar and both 10px side borders. Example: 360
        // gives 360 + 24 + 20 = 404.
        return screenWidth + STATUS_BAR_HEIGHT + (2 * FRAME_BORDER);
    }

    /* Gets the total height occupied by the bars on the preview screen. */
    public int getBarsHeight() {
        int result = 0;
        if (mShowBars) {
            // In full screen mode, which is switched by script, the bars are hidden, but this
            // height doesn't change.
            result = STATUS_BAR_HEIGHT + (mShowAppBar ? APP_BAR_HEIGHT : 0);
        }
        return result;
    }

    /* Get the CSS used to display the page in a phone frame. The rules only
       apply when the html element has the "limited-width" or "phone-frame"
       class, which is set by the content width JavaScript. */
    public String getCss(String screenBackground) {
        // frame border plus frame margin on each side
        int frameWidth = FRAME_BORDER + FRAME_MARGIN;
        StringBuilder sb = new StringBuilder();

        // CSS classes specifying limited-width.
        addLine(sb, "html.limited-width { background: "
                + VIEWER_SIDE_BACKGROUND_COLOR + "; overflow-x: hidden; }");
        // body fits full screen or a phone width within the viewer
        addLine(sb, "html.limited-width body { min-height: 100vh; "
                + "margin: var(--app-body-margin-top, 0) var(--app-body-margin-right, 0) "
                + "var(--app-body-margin-bottom, 0) var(--app-body-margin-left, 0); "
                + "padding: var(--app-body-padding-top, 0) var(--app-body-padding-right, 0) "
                + "var(--app-body-padding-bottom, 0) var(--app-body-padding-left, 0); }");

        // the frame's outer radii are the screen radius plus the frame border
        int sideRadius = SCREEN_RADIUS + FRAME_BORDER;
        int endRadius = SCREEN_RADIUS + FRAME_BORDER_ENDS;
        // Content-box sizing with a width of 100% minus 2 x (10 + 12) = 44px lets the 10px side
        // borders and 12px margins fit inside the viewer width. The radii are 24px across and 32px
        // down, so the screen's 14px curve matches the inside of the frame.
        addLine(sb, "html.phone-frame body { position: relative; box-sizing: content-box; "
                + "display: flex; flex-direction: column; "
                + "width: calc(100% - " + 2 * frameWidth + "px); min-height: 0; padding: 0; "
                + "margin: " + FRAME_MARGIN + "px auto; overflow: hidden; "
                + "background: " + FRAME_COLOR + "; "
                + "border: solid " + FRAME_COLOR + "; "
                + "border-width: " + FRAME_BORDER_ENDS + "px " + FRAME_BORDER + "px; "
                + "border-radius: " + sideRadius + "px / " + endRadius + "px; "
                + "box-shadow: 0 4px 16px rgba(0,0,0,.25); }");

        // In landscape the long ends become the left and right sides, so the horizontal frame
        // space is 18 + 12 = 30px on each side, and the border widths and radii are swapped.
        int landscapeFrameWidth = FRAME_BORDER_ENDS + FRAME_MARGIN;
        addLine(sb, "html.phone-frame.landscape body { "
                + "width: calc(100% - " + 2 * landscapeFrameWidth + "px); "
                + "border-width: " + FRAME_BORDER + "px " + FRAME_BORDER_ENDS + "px; "
                + "border-radius: " + endRadius + "px / " + sideRadius + "px; }");

        addLine(sb, ".status-bar, .app-bar { display: none; }");

        addLine(sb, "html.phone-frame .status-bar { display: flex; flex: 0 0 auto; "
                + "align-items: center; justify-content: space-between; "
                + "box-sizing: border-box; height: " + STATUS_BAR_HEIGHT + "px; padding: 0 16px; "
                + "border-radius: " + SCREEN_RADIUS + "px " + SCREEN_RADIUS + "px 0 0; "
                + "color: " + mAppBarText + "; "
                + "background: " + mAppBarBackground + "; "
                + "font-family: sans-serif; font-size: 13px; }");
        addLine(sb, ".status-icons { display: flex; align-items: center; gap: 4px; }");
        addLine(sb, ".status-icons svg { width: 15px; height: 15px; fill: currentColor; }");

        addLine(sb, "html.phone-frame .app-bar { display: flex; flex: 0 0 auto; "
                + "align-items: center; box-sizing: border-box; "
                + "height: " + APP_BAR_HEIGHT + "px; padding: 0 16px; "
                + "color: " + mAppBarText + "; "
                + "background: " + mAppBarBackground + "; "
                + "box-shadow: 0 2px 4px rgba(0,0,0,.2); position: relative; "
                + "z-index: 20; font-family: sans-serif; font-style: normal; "
                + "line-height: normal; }");
        // - avoid conflict with defaults for anchors
        addLine(sb, "html.phone-frame .app-bar"
                + " a, html.phone-frame .app-bar a:link, html.phone-frame .app-bar a:visited"
                + ", html.phone-frame .app-bar a:hover, html.phone-frame .app-bar a:active"
                + " { color: inherit; text-decoration: none; }");
        addLine(sb, ".app-bar-back { display: flex; color: inherit; }");
        addLine(sb, "a.app-bar-back { cursor: pointer; }");
        addLine(sb, ".app-bar-back svg { width: 24px; height: 24px; fill: currentColor; }");
        addLine(sb, "[dir=rtl] .app-bar-back svg, .app-bar-rtl .app-bar-back svg"
                + " { transform: scaleX(-1); }");
        addLine(sb, ".app-bar-title { flex: 1; min-width: 0; margin-inline-start: 16px; "
                + "text-align: start; font-size: 20px; font-weight: 500; "
                + "white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }");
        if (!mTitleFontCss.isEmpty()) {
            addLine(sb, "html.phone-frame .app-bar-title { " + mTitleFontCss + " }");
        }
        addLine(sb, ".app-bar-selector { display: inline-flex; align-items: center; "
                + "margin-inline-end: 8px; color: inherit; "
                + "text-decoration: none; }");
        addLine(sb, "a.app-bar-selector { cursor: pointer; }");
        addLine(sb, ".app-bar-selector svg { width: 24px; height: 24px; fill: currentColor; "
                + "flex: 0 0 auto; }");
        addLine(sb, ".app-bar-title.app-bar-selectors { display: flex; align-items: center; }");
        addLine(sb, ".app-bar-selectors .app-bar-selector { min-width: 0; flex: 0 0 auto; }");
        addLine(sb, ".app-bar-selectors .app-bar-selector:first-child { flex: 0 1 auto; }");
        addLine(sb, ".app-bar-selector-text { min-width: 0; overflow: hidden; "
                + "text-overflow: ellipsis; white-space: nowrap; }");
        addLine(sb, ".app-bar-action { display: flex; margin-inline-start: 24px; color: inherit; }");
        addLine(sb, "a.app-bar-action { cursor: pointer; }");
        addLine(sb, ".app-bar-action svg { width: 24px; height: 24px; fill: currentColor; }");
        addLine(sb, ".app-bar-overflow { display: flex; margin-inline-start: 18px; "
                + "margin-inline-end: -10px; "
                + "color: inherit; cursor: pointer; }");
        addLine(sb, ".app-bar-overflow svg { width: 24px; height: 24px; fill: currentColor; }");
        addLine(sb, ".app-bar-overflow-menu { display: none; position: absolute; "
                + "top: 4px; right: 4px; z-index: 30; min-width: 112px; max-width: 280px; "
                + "padding: 8px 0; border-radius: 2px; background: #FFFFFF; "
                + "box-shadow: 0 2px 4px -1px rgba(0,0,0,.2), 0 4px 5px 0 rgba(0,0,0,.14), "
                + "0 1px 10px 0 rgba(0,0,0,.12); "
                + "font-family: sans-serif; font-size: 16px; text-align: start; }");
        addLine(sb, ".app-bar-rtl .app-bar-overflow-menu { right: auto; left: 4px; }");
        addLine(sb, ".app-bar-overflow-menu.open { display: block; }");
        addLine(sb, "html.phone-frame .app-bar .app-bar-overflow-item { display: flex; "
                + "align-items: center; box-sizing: border-box; height: 48px; padding: 0 16px; "
                + "white-space: nowrap; overflow: hidden; text-overflow: ellipsis; "
                + "color: rgba(0,0,0,.87); cursor: pointer; }");
        addLine(sb, "html.phone-frame .app-bar .app-bar-overflow-item:hover"
                + " { background: rgba(0,0,0,.08); }");

        // The screen's corners follow the frame. With the bars shown, only the bottom corners are
        // rounded, because the status bar's top corners are rounded. With a bottom bar the screen
        // sits above it, so its bottom corners are left square.
        String screenRadius = (mShowBars)
                ? ("0 0 " + SCREEN_RADIUS + "px " + SCREEN_RADIUS + "px") : (SCREEN_RADIUS + "px");
        String screenRadiusAboveBar = (mShowBars)
                ? ("0") : (SCREEN_RADIUS + "px " + SCREEN_RADIUS + "px 0 0");
        addLine(sb, "html.phone-frame .screen { "
                + "flex: 1 1 auto; min-height: 0; box-sizing: border-box; "
                + "padding: calc(var(--app-body-margin-top, 0px) + var(--app-body-padding-top, 0px)) "
                + "calc(var(--app-body-margin-right, 0px) + var(--app-body-padding-right, 0px)) "
                + "calc(var(--app-body-margin-bottom, 0px) + var(--app-body-padding-bottom, 0px)) "
                + "calc(var(--app-body-margin-left, 0px) + var(--app-body-padding-left, 0px)); "
                + "overflow-x: hidden; overflow-y: auto; "
                + "border-radius: " + ((hasBottomBar()) ? screenRadiusAboveBar : screenRadius) + "; "
                + "background: " + screenBackground + "; }");
        addLine(sb, ".screen-header { display: none; }");
        addLine(sb, "html.phone-frame .screen-header { display: block; "
                + "flex: 0 0 auto; position: relative; z-index: 10; }");

        if (hasBottomBar()) {
            // In landscape the screen keeps its rounded bottom corners even when there is a bottom
            // bar. The bottom bar CSS is expected to place the bar elsewhere in that orientation.
            addLine(sb, "html.phone-frame.landscape .screen { border-radius: "
                    + screenRadius + "; }");
            // The bottom bar CSS is appended as it is, with no line break added, so it must end
            // with its own newline if more rules follow.
            sb.append(mBottomBarCss);
        }

        addLine(sb, "html.phone-full-screen .status-bar, "
                + "html.phone-full-screen .app-bar { display: none; }");
        // Full screen hides both top bars, so the screen is rounded on all four corners.
        addLine(sb, "html.phone-frame.phone-full-screen .screen { border-radius: " + SCREEN_RADIUS + "px; }");
        addLine(sb, "html.phone-frame .screen::-webkit-scrollbar { width: 4px; }");
        addLine(sb, "html.phone-frame .screen::-webkit-scrollbar-thumb { border-radius: 2px; "
                + "background: rgba(128,128,128,.5); }");
        if (hasScreenBorder()) {
            addScreenBorderCss(sb, screenBackground, hasBottomBar() ? screenRadiusAboveBar : screenRadius,
                    screenRadius);
        }
        if (isNavigationDrawerShown()) {
            addDrawerCss(sb);
        }
        return sb.toString();
    }

    /* Appends CSS for the screen border: rows of images above and below the screen
       and side images positioned along its left and right edges. */
    private void addScreenBorderCss(StringBuilder sb, String screenBackground, String radius,
            String fullScreenRadius) {
        addLine(sb, ".screen-border-row, .screen-border-side { display: none; }");
        addLine(sb, "html.phone-frame .screen-border { flex: 1 1 auto; min-height: 0; "
                + "display: flex; flex-direction: column; overflow: hidden; "
                + "border-radius: " + radius + "; "
                + "background: " + screenBackground + "; }");
        if (hasBottomBar()) {
            addLine(sb, "html.phone-frame.landscape .screen-border { "
                    + "border-radius: " + fullScreenRadius + "; }");
        }
        addLine(sb, "html.phone-frame.phone-full-screen .screen-border { "
                + "border-radius: " + SCREEN_RADIUS + "px; }");
        // rows hold the corner images with a stretched image between them
        addLine(sb, "html.phone-frame .screen-border-row { display: flex; "
                + "flex: 0 0 auto; align-items: flex-start; direction: ltr; }");
        addLine(sb, "html.phone-frame .screen-border-corner { display: block; "
                + "flex: 0 0 auto; height: auto; }");
        addLine(sb, "html.phone-frame .screen-border-fill { flex: 1 1 auto; align-self: stretch; "
                + "background-size: 100% 100%; background-repeat: no-repeat; }");
        addLine(sb, "html.phone-frame .screen-border-middle { position: relative; "
                + "flex: 1 1 auto; min-height: 0; display: flex; "
                + "flex-direction: column; }");
        addLine(sb, "html.phone-frame .screen-border-side { display: block; "
                + "position: absolute; top: 0; bottom: 0; "
                + "background-size: 100% 100%; background-repeat: no-repeat; }");
        // keep the screen clear of the side images
        addLine(sb, "html.phone-frame .screen-border .screen, "
                + "html.phone-frame.phone-full-screen .screen-border .screen, "
                + "html.phone-frame.landscape .screen-border .screen { "
                + "border-radius: 0; "
                + "margin: 0 " + formatPercent(mBorderWidths.get(BorderPosition.RIGHT))
                + " 0 " + formatPercent(mBorderWidths.get(BorderPosition.LEFT)) + "; }");
    }

    /* Gets the HTML for a row of border images - the image for each corner at its width,
       with the middle image stretched between them. Empty if none of the positions
       has an image. */
    private String getScreenBorderRowHtml(BorderPosition left, BorderPosition middle,
            BorderPosition right) {
        StringBuilder sb = new StringBuilder();
        if (mBorderImages.containsKey(left) || mBorderImages.containsKey(middle)
                || mBorderImages.containsKey(right)) {
            sb.append("<div class=\"screen-border-row\">");
            sb.append(getScreenBorderCornerHtml(left));
            String middleImage = mBorderImages.get(middle);
            sb.append("<div class=\"screen-border-fill\"")
                    .append((middleImage != null) ? (" style=\"background-image: url('"
                                    + middleImage + "');\"") : "")
                    .append("></div>");
            sb.append(getScreenBorderCornerHtml(right));
            sb.append("</div>\n");
        }
        return sb.toString();
    }

    /* Gets an image displayed sized to the width percentage set for its position. */
    private String getScreenBorderCornerHtml(BorderPosition position) {
        String image = mBorderImages.get(position);
        return (image != null)
                ? "<img class=\"screen-border-corner\" alt=\"\" src=\"" + image + "\""
                + " style=\"width: " + formatPercent(mBorderWidths.get(position)) + ";\">"
                : "";
    }

    /* Gets the HTML for a side image - an absolutely positioned element sized to its width
       percentage, with the image stretched down its side. */
    private String getScreenBorderSideHtml(BorderPosition position, String side) {
        String image = mBorderImages.get(position);
        return (image != null)
                ? "<div class=\"screen-border-side\" style=\"" + side + ": 0; width: "
                + formatPercent(mBorderWidths.get(position)) + "; "
                + "background-image: url('" + image + "');\"></div>\n"
                : "";
    }

    /* Gets the HTML for a JavaScript method that sets the CSS variables for the heights
       of the top and bottom border image rows and the widths of the sides. */
    private String getScreenBorderSizeJavaScript() {
        StringBuilder sb = new StringBuilder();
        addLine(sb, "<script type=\"text/javascript\">");
        addLine(sb, "function phoneBorderSize() {");
        addLine(sb, "  var border = document.querySelector('.screen-border');");
        addLine(sb, "  if (!border) { return; }");
        addLine(sb, "  var rowHeight = function(row) {");
        addLine(sb, "    return (row && row.classList.contains('screen-border-row'))"
                + " ? row.offsetHeight : 0;");
        addLine(sb, "  };");
        addLine(sb, "  var root = document.documentElement;");
        // The height of a row counts only when it is actually a border row. If the top or bottom
        // has no image, the first or last child is the middle div and gives 0.
        addLine(sb, "  root.style.setProperty('--phone-border-top',"
                + " rowHeight(border.firstElementChild) + 'px');");
        addLine(sb, "  root.style.setProperty('--phone-border-bottom',"
                + " rowHeight(border.lastElementChild) + 'px');");
        // the side widths are the percentages set for them
        addLine(sb, "  root.style.setProperty('--phone-border-left',"
                + " '" + formatPercent(mBorderWidths.get(BorderPosition.LEFT)) + "');");
        addLine(sb, "  root.style.setProperty('--phone-border-right',"
                + " '" + formatPercent(mBorderWidths.get(BorderPosition.RIGHT)) + "');");
        addLine(sb, "}");
        addLine(sb, "phoneBorderSize();");
        // The corner images set the heights of the rows, so the sizes are measured again as each
        // image loads and not only when the window loads.
        addLine(sb, "document.querySelectorAll('.screen-border-corner').forEach(function(img) {");
        addLine(sb, "  img.addEventListener('load', phoneBorderSize);");
        addLine(sb, "});");
        addLine(sb, "window.addEventListener('load', phoneBorderSize);");
        addLine(sb, "window.addEventListener('resize', phoneBorderSize);");
        addLine(sb, "</script>");
        return sb.toString();
    }

    private static String formatPercent(Double value) {
        // Locale.ROOT keeps a "." as the decimal separator no matter what the default locale is. A
        // missing width gives "0.000%". Example: 12.5 gives "12.500%".
        return String.format(Locale.ROOT, "%.3f%%",
                (value != null) ? value : 0.0);
    }

    /* Appends CSS for the navigation drawer (side menu): a scrim covering the
       screen and a panel which slides in from the left (right for RTL) edge
       when the drawer is opened. */
    private void addDrawerCss(StringBuilder sb) {
        String radius = SCREEN_RADIUS + "px";
        String transition = DRAWER_ANIMATION_MS + "ms";
        addLine(sb, ".phone-drawer { display: none; }");
        addLine(sb, "html.phone-frame .phone-drawer { display: block; "
                + "position: absolute; top: 0; left: 0; right: 0; bottom: 0; "
                + "z-index: " + DRAWER_Z_INDEX + "; pointer-events: none; "
                + "font-style: normal; line-height: normal; text-align: start; }");
        // The drawer covers the whole screen. It catches clicks only while open, so the page can
        // be used while it is closed.
        addLine(sb, "html.phone-frame .phone-drawer.open { pointer-events: auto; }");
        addLine(sb, ".phone-drawer-scrim { position: absolute; top: 0; left: 0; right: 0; bottom: 0; "
                + "border-radius: " + radius + "; "
                + "background: rgba(0,0,0,.6); opacity: 0; transition: opacity " + transition + "; }");
        addLine(sb, ".phone-drawer.open .phone-drawer-scrim { opacity: 1; }");
        addLine(sb, ".phone-drawer-panel { position: absolute; top: 0; bottom: 0; left: 0; "
                + "box-sizing: border-box; width: calc(100% - " + DRAWER_END_MARGIN + "px); "
                + "max-width: " + DRAWER_MAX_WIDTH + "px; "
                + "overflow-x: hidden; overflow-y: auto; "
                + "border-radius: " + radius + " 0 0 " + radius + "; "
                + "box-shadow: 0 8px 10px -5px rgba(0,0,0,.2), 0 16px 24px 2px rgba(0,0,0,.14), "
                + "0 6px 30px 5px rgba(0,0,0,.12); "
                + "transform: translateX(-100%); visibility: hidden; "
                + "transition: transform " + transition + " ease-out, "
                + "visibility 0s " + transition + "; }");
        addLine(sb, ".phone-drawer.rtl .phone-drawer-panel { left: auto; right: 0; "
                + "border-radius: 0 " + radius + " " + radius + " 0; "
                + "transform: translateX(100%); }");
        addLine(sb, ".phone-drawer.open .phone-drawer-panel { transform: none; visibility: visible; "
                + "transition: transform " + transition + " ease-out; }");
        addLine(sb, ".phone-drawer-panel::-webkit-scrollbar { width: 4px; }");
        addLine(sb, ".phone-drawer-panel::-webkit-scrollbar-thumb { border-radius: 2px; "
                + "background: rgba(128,128,128,.5); }");
        sb.append(mDrawerCss);
    }

    /* Gets the JavaScript that dynamically sets the frame style.
       This JavaScript gets inserted at the start of the body, and its
       function can be called again when the size or orientation changes. */
    public String getContentWidthJavaScript(int width, int screenHeight) {
        StringBuilder sb = new StringBuilder();
        addLine(sb, "<script type=\"text/javascript\">");
        addLine(sb, "var phoneSize = { width: 0, screenHeight: 0 };");
        addLine(sb, "function setContentMaxWidth(width, screenHeight) {");
        addLine(sb, "  phoneSize = { width: width, screenHeight: screenHeight };");
        addLine(sb, "  var isPhone = (width > 0) && (screenHeight > 0);");
        // In landscape the width and height are swapped. The frame width becomes screenHeight and
        // the frame height becomes width.
        addLine(sb, "  var landscape = isPhone && document.documentElement.classList.contains('landscape');");
        addLine(sb, "  var root = document.documentElement;");
        // The frame classes are removed before the body's computed margins are read. That way the
        // values come from the page's own CSS and not from the frame rules, which set margin and
        // padding themselves.
        addLine(sb, "  root.classList.remove('limited-width', 'phone-frame');");
        // The root width is set to the phone width for a moment so that percentage body margins
        // and padding are resolved against the phone, then it is put back. Margins in percent are
        // kept as percentages, and other values are converted to px, with 0px used for auto or an
        // empty value.
        addLine(sb, "  var rootWidth = root.style.width;");
        addLine(sb, "  if (width > 0) { root.style.width = (landscape ? screenHeight : width) + 'px'; }");
        addLine(sb, "  var bodyStyle = window.getComputedStyle(document.body);");
        addLine(sb, "  ['margin', 'padding'].forEach(function(property) {");
        addLine(sb, "    ['top', 'right', 'bottom', 'left'].forEach(function(side) {");
        addLine(sb, "      var value = bodyStyle.getPropertyValue(property + '-' + side).trim();");
        addLine(sb, "      if (!/%$/.test(value)) { value = (parseFloat(value) || 0) + 'px'; }");
        addLine(sb, "      root.style.setProperty('--app-body-' + property + '-' + side, value);");
        addLine(sb, "    });");
        addLine(sb, "  });");
        addLine(sb, "  root.style.width = rootWidth;");
        addLine(sb, "  document.documentElement.classList.toggle('limited-width', width > 0);");
        addLine(sb, "  document.documentElement.classList.toggle('phone-frame', isPhone);");
        addLine(sb, "  document.body.style.maxWidth = (width > 0) ? ((landscape ? screenHeight : width) + 'px') : '';");
        addLine(sb, "  document.body.style.height = isPhone ? ((landscape ? width : screenHeight) + 'px') : '';");
        // re-flow the app bar actions since the screen width changed
        addLine(sb, "  window.dispatchEvent(new Event('resize'));");
        addLine(sb, "}");
        addLine(sb, "function setPhoneLandscape(landscape) {");
        addLine(sb, "  document.documentElement.classList.toggle('landscape', landscape);");
        // Uses the last size passed to setContentMaxWidth, so rotating keeps the size that was
        // set. Before any call the size is 0x0, and then no frame is shown.
        addLine(sb, "  setContentMaxWidth(phoneSize.width, phoneSize.screenHeight);");
        addLine(sb, "}");
        addLine(sb, "setContentMaxWidth(" + width + ", " + screenHeight + ");");
        addLine(sb, "</script>");
        return sb.toString();
    }

    /* Gets the HTML for the start of the screen: status bar, optional app bar, screen
       header, border and the opening tag of the screen div. The back link is the "back"
       link destination (null or empty if there should be none). */
    public String getScreenStartHtml(String title, String backLink) {
        StringBuilder sb = new StringBuilder();
        if (mShowBars) {
            writeBars(sb, title, backLink);
        }
        if (!mScreenHeaderHtml.isEmpty()) {
            addLine(sb, "<div class=\"screen-header\">"
                    + mScreenHeaderHtml + "</div>");
        }
        if (hasScreenBorder()) {
            addLine(sb, "<div class=\"screen-border\">");
            sb.append(getScreenBorderRowHtml(BorderPosition.TOP_LEFT, BorderPosition.TOP,
                    BorderPosition.TOP_RIGHT));
            addLine(sb, "<div class=\"screen-border-middle\">");
            sb.append(getScreenBorderSideHtml(BorderPosition.LEFT, "left"));
            sb.append(getScreenBorderSideHtml(BorderPosition.RIGHT, "right"));
        }
        addLine(sb, "<div class=\"screen\">");
        return sb.toString();
    }

    private void writeBars(StringBuilder sb, String title, String backLink) {
        addLine(sb, "<div class=\"status-bar\">");
        addLine(sb, "<span id=\"status-time\"></span>");
        addLine(sb, "<span class=\"status-icons\">" + ICON_SIGNAL + ICON_WIFI + ICON_BATTERY + "</span>");
        addLine(sb, "</div>");
        // fill in the current time, and keep it updated
        addLine(sb, "<script type=\"text/javascript\">");
        addLine(sb, "function updateStatusTime() {");
        addLine(sb, "  var now = new Date();");
        // Hours are not padded and minutes always have two digits. Example: 9:05. Updating every
        // 15 seconds keeps the shown minute at most that far behind.
        addLine(sb, "  document.getElementById('status-time').textContent = "
                + "now.getHours() + ':' + ('0' + now.getMinutes()).slice(-2);");
        addLine(sb, "}");
        addLine(sb, "updateStatusTime();");
        addLine(sb, "setInterval(updateStatusTime, 15000);");
        addLine(sb, "</script>");

        if (mShowAppBar) {
            writeAppBar(sb, title, backLink);
        }
    }

    private void writeAppBar(StringBuilder sb, String title, String backLink) {
        addLine(sb, "<div class=\"app-bar\""
                + (mHideActionsWithoutRoom ? " data-fit-actions=\"true\"" : "") + ">");
        if (mShowMenuButton) {
            // Open the drawer if it is shown; otherwise report that there is no preview.
            String onClick = isNavigationDrawerShown()
                    ? "phoneOpenDrawer()" : NO_PREVIEW_SCRIPT;
            addLine(sb, "<a class=\"app-bar-back\" href=\"#\" onclick=\"" + onClick
                    + "; return false;\">" + ICON_MENU + "</a>");
        } else if ((backLink != null) && !backLink.isEmpty()) {
            // In the viewer the link is passed to onAppLink and navigation is cancelled. Without
            // the viewer the href is followed. The back link is written into both attributes
            // without encoding.
            addLine(sb, "<a class=\"app-bar-back\" href=\"" + backLink
                    + "\" onclick=\"if (window.appBuilderViewer) { window.appBuilderViewer"
                    + ".onAppLink('" + backLink + "'); return false; }\">"
                    + ICON_ARROW_BACK + "</a>");
        } else {
            // With no back link the back arrow is still drawn but can't be clicked.
            addLine(sb, "<span class=\"app-bar-back\">" + ICON_ARROW_BACK + "</span>");
        }
        // selectors (e.g. book/chapter) replace the title
        boolean hasSelectors = mTitleSelectors.length() > 0;
        String titleHtml = hasSelectors ? mTitleSelectors.toString() : encodeForHtml(title);
        String abbrevAttr = (hasSelectors && !mTitleAbbreviation.isEmpty())
                ? " data-abbrev=\"" + encodeForHtmlAttribute(mTitleAbbreviation) + "\"" : "";
        addLine(sb, "<span class=\"app-bar-title" + (hasSelectors ? " app-bar-selectors" : "") + "\""
                + abbrevAttr + ">"
                + titleHtml + "</span>");
        sb.append(mActions);
        boolean hasActions = mActions.length() > 0;
        if (hasActions) {
            // the overflow menu shows actions that don't fit, when space is limited
            addLine(sb, "<a class=\"app-bar-overflow\" href=\"#\" style=\"display: none;\""
                    + " onclick=\"phoneToggleOverflowMenu(this); return false;\">"
                    + ICON_MORE_VERT + "</a>");
            addLine(sb, "<div class=\"app-bar-overflow-menu\"></div>");
        }
        sb.append(mAppBarHtml);
        addLine(sb, "</div>");
        // fit actions and selectors to the screen width
        if (hasActions || hasSelectors) {
            sb.append(getAppBarLayoutJavaScript());
        }
        // mark RTL app bars so the Back icon flips and the overflow menu moves to the left
        addLine(sb, "<script type=\"text/javascript\">");
        addLine(sb, "(function() {");
        addLine(sb, "  var bars = document.querySelectorAll('.app-bar');");
        // The script runs while the page is loading, so the last app bar found is the one just
        // written. Direction comes from computed style, so a dir attribute or CSS direction on any
        // ancestor counts.
        addLine(sb, "  var bar = bars[bars.length - 1];");
        addLine(sb, "  if (bar && (window.getComputedStyle(bar).direction === 'rtl'))"
                + " { bar.classList.add('app-bar-rtl'); }");
        addLine(sb, "})();");
        addLine(sb, "</script>");
    }

    /* Gets the JavaScript that moves app bar actions that don't fit to an overflow menu
       and adjusts the length of long selectors (e.g. book name) based on the screen
       width, which changes with the orientation. */
    private static String getAppBarLayoutJavaScript() {
        StringBuilder sb = new StringBuilder();
        addLine(sb, "<script type=\"text/javascript\">");
        // Returns the visible app bar actions that fit; the rest are hidden.
        // Used when the bar has the data-fit-actions attribute.
        addLine(sb, "function phoneFitAppBarActions(bar, actions, width) {");
        addLine(sb, "  var hamburgerWidth = 60, buttonWidth = 56, selectorsWidth = 0;");
        // measure the title selectors and shorten the book name
        addLine(sb, "  var title = bar.querySelector('.app-bar-title.app-bar-selectors');");
        addLine(sb, "  var selectors = title ? title.querySelectorAll('.app-bar-selector') : [];");
        addLine(sb, "  if (selectors.length > 0) {");
        addLine(sb, "    var chapterWidth = 0;");
        // Each selector after the first, which is the book, takes its width plus 8px for its
        // margin-inline-end. These selectors are never shortened, and only the book selector's
        // width is limited.
        addLine(sb, "    for (var i = 1; i < selectors.length; i++)"
                + " { chapterWidth += selectors[i].offsetWidth + 8; }");
        addLine(sb, "    var book = selectors[0];");
        addLine(sb, "    var text = book.querySelector('.app-bar-selector-text');");
        // The full name is saved the first time so that every later layout starts again from the
        // full name, not from an abbreviation set earlier. Without it, a screen that grows wider
        // would never show the full name again.
        addLine(sb, "    if (!text.hasAttribute('data-name'))"
                + " { text.setAttribute('data-name', text.textContent); }");
        addLine(sb, "    text.textContent = text.getAttribute('data-name');");
        addLine(sb, "    book.style.maxWidth = '';");
        addLine(sb, "    var arrowWidth = book.querySelector('svg') ? 24 : 0;");
        addLine(sb, "    var audioButtons = bar.querySelectorAll("
                + "'.app-bar-action[data-priority=\"" + ACTION_PRIORITY_AUDIO + "\"]').length;");
        // Space for the book is the width less 60px for the menu or back button, the chapter
        // selectors, and 56px for each audio action, which is priority 1. Audio actions are sorted
        // first, so they are the last to be hidden. Example: width 360, chapter 40, one audio
        // button: 360 - 60 - 40 - 56 = 204px.
        addLine(sb, "    var available = width - hamburgerWidth - chapterWidth"
                + " - (buttonWidth * audioButtons);");
        addLine(sb, "    var needed = text.scrollWidth + arrowWidth;");
        addLine(sb, "    var abbrev = title.getAttribute('data-abbrev');");
        // The abbreviation is used only when the full name doesn't fit and an abbreviation was
        // set. Even then the abbreviation may be too wide, and the max-width limit with ellipsis
        // truncates it.
        addLine(sb, "    if ((needed > available) && abbrev) {");
        addLine(sb, "      text.textContent = abbrev;");
        addLine(sb, "      needed = text.scrollWidth + arrowWidth;");
        addLine(sb, "    }");
        addLine(sb, "    var bookWidth = Math.max(0, Math.min(needed, available));");
        addLine(sb, "    book.style.maxWidth = Math.max(0, available) + 'px';");
        addLine(sb, "    selectorsWidth = bookWidth + 8 + chapterWidth;");
        addLine(sb, "  }");
        // The number of 56px action buttons that fit after the selectors. It is limited to 0, so a
        // negative space hides every action.
        addLine(sb, "  var count = Math.max(0, Math.floor("
                + "(width - hamburgerWidth - selectorsWidth) / buttonWidth));");
        // hide the lowest priority (highest number) actions, keeping document
        // order within a priority
        addLine(sb, "  var byPriority = actions.map(function(a, index)"
                + " { return { action: a, index: index }; });");
        // Sorts ascending by priority, so a lower number means more important. Ties are broken by
        // the saved index because older engines don't guarantee a stable Array.sort. A missing or
        // non-numeric data-priority gives NaN, which makes the order undefined.
        addLine(sb, "  byPriority.sort(function(a, b) {");
        addLine(sb, "    var p = parseInt(a.action.getAttribute('data-priority'), 10)"
                + " - parseInt(b.action.getAttribute('data-priority'), 10);");
        addLine(sb, "    return (p !== 0) ? p : (a.index - b.index);");
        addLine(sb, "  });");
        addLine(sb, "  for (var j = count; j < byPriority.length; j++) "
                + "{ byPriority[j].action.style.display = 'none'; }");
        addLine(sb, "  return actions.filter(function(a)"
                + " { return a.style.display !== 'none'; });");
        addLine(sb, "}");
        // Gets the maximum number of action buttons for the screen size.
        addLine(sb, "function phoneMaxActionButtons(width, height) {");
        addLine(sb, "  var smallest = Math.min(width, height);");
        addLine(sb, "  var result = 2;"); // value when width < 360
        // Example: 400x800 gives 3 because smallest is 400 and width is below 500. 800x400 gives 5
        // because width is over 600. The height passed in is the body's clientHeight, so it is the
        // frame height and not the window height.
        addLine(sb, "  if ((smallest > 600) || (width > 600)"
                + " || ((width > 960) && (height > 720)) || ((width > 720) && (height > 960)))"
                + " { result = 5; }");
        addLine(sb, "  else if ((width >= 500) || ((width > 640) && (height > 480))"
                + " || ((width > 480) && (height > 640))) { result = 4; }");
        addLine(sb, "  else if (width >= 360) { result = 3; }");
        addLine(sb, "  return result;");
        addLine(sb, "}");
        addLine(sb, "function phoneLayoutAppBar(bar) {");
        addLine(sb, "  var width = bar.clientWidth;");
        // A width of 0 means the bar isn't laid out yet, for example while the phone-frame class
        // is missing. Laying out at 0 would move every action to the overflow menu.
        addLine(sb, "  if (width === 0) { return; }");
        addLine(sb, "  var actions = [];");
        addLine(sb, "  for (var i = 0; i < bar.children.length; i++) {");
        addLine(sb, "    if (bar.children[i].classList.contains('app-bar-action'))"
                + " { actions.push(bar.children[i]); }");
        addLine(sb, "  }");
        addLine(sb, "  var overflow = bar.querySelector('.app-bar-overflow');");
        addLine(sb, "  var menu = bar.querySelector('.app-bar-overflow-menu');");
        // reset from any previous layout
        addLine(sb, "  actions.forEach(function(a) { a.style.display = ''; });");
        addLine(sb, "  if (overflow) { overflow.style.display = 'none'; }");
        addLine(sb, "  if (menu) { menu.innerHTML = ''; menu.classList.remove('open'); }");
        // if the bar asks for it, fit the actions to the remaining horizontal space
        addLine(sb, "  var visible = bar.hasAttribute('data-fit-actions')"
                + " ? phoneFitAppBarActions(bar, actions, width) : actions;");
        // then, limit the number of actions based on the screen size
        addLine(sb, "  var maxActions = phoneMaxActionButtons(width, document.body.clientHeight);");
        // When more actions are visible than the limit allows, one slot is given to the overflow
        // button. For example, a limit of 3 with 4 visible actions shows 2 actions and the
        // overflow button.
        addLine(sb, "  if (visible.length > maxActions) { maxActions--; }");
        // actions may use only about half the bar width
        addLine(sb, "  var widthLimit = (width / 2) - 36, firstWidth = 0;");
        addLine(sb, "  var moved = [];");
        addLine(sb, "  visible.forEach(function(a) {");
        addLine(sb, "    var isAction = (maxActions > 0);");
        addLine(sb, "    if (isAction) {");
        addLine(sb, "      widthLimit -= 48;");
        addLine(sb, "      if (firstWidth === 0) { firstWidth = 48; }");
        // Once an action is moved, maxActions stops decreasing and widthLimit keeps going down, so
        // every action after it is moved too. The overflow menu therefore lists a run of actions
        // taken from the end, in document order.
        addLine(sb, "      isAction = ((widthLimit + firstWidth) > 0);");
        addLine(sb, "    }");
        addLine(sb, "    if (isAction) { maxActions--; } else { moved.push(a); }");
        addLine(sb, "  });");
        addLine(sb, "  if ((moved.length > 0) && overflow && menu) {");
        addLine(sb, "    overflow.style.display = '';");
        addLine(sb, "    moved.forEach(function(a) {");
        addLine(sb, "      a.style.display = 'none';");
        addLine(sb, "      var item = document.createElement('div');");
        addLine(sb, "      item.className = 'app-bar-overflow-item';");
        addLine(sb, "      item.textContent = a.getAttribute('title') || '';");
        addLine(sb, "      item.addEventListener('click', function(e) {");
        // Stops the click from reaching the document so the click that chose the item doesn't go
        // through the close handler. The menu is closed here on purpose before the action is
        // clicked.
        addLine(sb, "        e.stopPropagation();");
        addLine(sb, "        menu.classList.remove('open');");
        addLine(sb, "        a.click();");
        addLine(sb, "      });");
        addLine(sb, "      menu.appendChild(item);");
        addLine(sb, "    });");
        addLine(sb, "  }");
        addLine(sb, "}");
        addLine(sb, "function phoneLayoutAppBars() {");
        addLine(sb, "  var bars = document.querySelectorAll('.app-bar');");
        addLine(sb, "  for (var i = 0; i < bars.length; i++) { phoneLayoutAppBar(bars[i]); }");
        addLine(sb, "}");
        addLine(sb, "function phoneToggleOverflowMenu(button) {");
        addLine(sb, "  var menu = button.parentNode.querySelector('.app-bar-overflow-menu');");
        addLine(sb, "  if (menu) { menu.classList.toggle('open'); }");
        addLine(sb, "}");
        // The listeners are registered only once per window, even when this script appears in
        // several app bars or is inserted again. Without the flag each copy would add listeners
        // again and lay out the bars once more for each copy.
        addLine(sb, "if (!window.phoneAppBarLayoutListening) {");
        addLine(sb, "  window.phoneAppBarLayoutListening = true;");
        addLine(sb, "  window.addEventListener('resize', phoneLayoutAppBars);");
        // re-flow once the page has loaded
        addLine(sb, "  window.addEventListener('load', phoneLayoutAppBars);");
        // selector text can change size once custom fonts load
        addLine(sb, "  if (document.fonts && document.fonts.ready)"
                + " { document.fonts.ready.then(phoneLayoutAppBars); }");
        addLine(sb, "  if (document.fonts && document.fonts.addEventListener)"
                + " { document.fonts.addEventListener('loadingdone', phoneLayoutAppBars); }");
        // This runs in the capture phase, so a click anywhere outside an open menu and its button
        // closes the menu before other handlers run. Clicking the button itself is left to
        // phoneToggleOverflowMenu; otherwise the menu would close and then open again.
        addLine(sb, "  document.addEventListener('click', function(e) {");
        addLine(sb, "    var menus = document.querySelectorAll('.app-bar-overflow-menu.open');");
        addLine(sb, "    for (var i = 0; i < menus.length; i++) {");
        addLine(sb, "      var button = menus[i].parentNode.querySelector('.app-bar-overflow');");
        addLine(sb, "      if (!menus[i].contains(e.target) && !(button && button.contains(e.target)))"
                + " { menus[i].classList.remove('open'); }");
        addLine(sb, "    }");
        addLine(sb, "  }, true);");
        addLine(sb, "}");
        addLine(sb, "phoneLayoutAppBars();");
        addLine(sb, "</script>");
        return sb.toString();
    }

    /* Gets the HTML for the end of the screen: closes the screen div (and any border
       divs) and appends the optional bottom bar and navigation drawer. */
    public String getScreenEndHtml() {
        String borderEnd = "";
        if (hasScreenBorder()) {
            borderEnd = "</div>\n"
                    + getScreenBorderRowHtml(BorderPosition.BOTTOM_LEFT,
                            BorderPosition.BOTTOM, BorderPosition.BOTTOM_RIGHT)
                    + "</div>\n" + getScreenBorderSizeJavaScript();
        }
        // Closes the screen div. With a border it also closes the middle div, then writes the
        // bottom row, then closes the border div, matching the opening order in
        // getScreenStartHtml.
        return "</div>\n" + borderEnd + mBottomBarHtml
                + (isNavigationDrawerShown() ? getDrawerHtml() : "");
    }

    /* Gets the HTML for the navigation drawer: a scrim (closing the drawer when clicked)
       and the content panel, along with the script to open and close it. */
    private String getDrawerHtml() {
        StringBuilder sb = new StringBuilder();
        addLine(sb, "<div class=\"phone-drawer\" id=\"phone-drawer\">");
        addLine(sb, "<div class=\"phone-drawer-scrim\" onclick=\"phoneCloseDrawer()\"></div>");
        addLine(sb, "<div class=\"phone-drawer-panel\">");
        sb.append(mDrawerHtml);
        addLine(sb, "</div>");
        addLine(sb, "</div>");
        addLine(sb, "<script type=\"text/javascript\">");
        addLine(sb, "function phoneOpenDrawer() {");
        addLine(sb, "  var drawer = document.getElementById('phone-drawer');");
        addLine(sb, "  var bar = document.querySelector('.app-bar');");
        // appear from the right edge when the app bar is RTL
        addLine(sb, "  drawer.classList.toggle('rtl', !!bar && bar.classList.contains('app-bar-rtl'));");
        // The panel scroll is reset on every open so the menu starts at its top and not where it
        // was last left.
        addLine(sb, "  drawer.querySelector('.phone-drawer-panel').scrollTop = 0;");
        addLine(sb, "  drawer.classList.add('open');");
        addLine(sb, "}");
        addLine(sb, "function phoneCloseDrawer() {");
        addLine(sb, "  document.getElementById('phone-drawer').classList.remove('open');");
        addLine(sb, "}");
        // Navigate after the panel has slid closed.
        addLine(sb, "function phoneDrawerItem(link) {");
        addLine(sb, "  phoneCloseDrawer();");
        // Waits as long as the close animation, so the panel has slid away before the viewer
        // navigates. The delay matches DRAWER_ANIMATION_MS.
        addLine(sb, "  setTimeout(function() {");
        addLine(sb, "    if (window.appBuilderViewer) { window.appBuilderViewer"
                + ".onAppLink(link); }");
        addLine(sb, "  }, " + DRAWER_CLOSE_DELAY_MS + ");");
        addLine(sb, "}");
        addLine(sb, "document.addEventListener('keydown', function(e) {");
        addLine(sb, "  if (e.key === 'Escape') { phoneCloseDrawer(); }");
        addLine(sb, "});");
        addLine(sb, "</script>");
        return sb.toString();
    }

    /* Returns HTML with the CSS, JavaScript, and markup inserted into it needed
    * to display the content in a web viewer as an app would (in a limited width).
    * The HTML is returned with only the charset added if it has no head and body.
    */
    public String insertIntoHtml(String html, String title, String backLink,
                                 int width, int screenHeight, String screenBackground,
                                 String extraCss) {
        // The charset is added first, and the later indices are found in the returned string.
        // Searching the original html would put every splice off by the length of the meta
        // element.
        String result = ensureCharset(html);

        // Only the first "</head>" and "<body" count, but the last "</body>", so a "</body>"
        // string inside the content doesn't cut the page short. The search is case-sensitive, so
        // "<BODY>" isn't found.
        int headEnd = result.indexOf("</head>");
        int bodyStart = result.indexOf("<body");
        int bodyTagEnd = (bodyStart >= 0) ? result.indexOf('>', bodyStart) : -1;
        int bodyEnd = result.lastIndexOf("</body>");

        // Ensure there is a head and body to update
        if ((headEnd >= 0) && (bodyTagEnd > headEnd) && (bodyEnd > bodyTagEnd)) {
            String css = "<style type=\"text/css\">\n" +
                    getCss(screenBackground) +
                    ((extraCss != null) ? (extraCss + "\n") : "") +
                    "</style>\n";

            // Splices in four places while keeping the rest of the page unchanged: the style block
            // goes just before "</head>", the width script and screen start go right after the
            // body tag's ">", and the screen end goes before the last "</body>". Every index is
            // taken from the same string, so nothing may be inserted earlier in the string before
            // these substrings are cut.
            result = result.substring(0, headEnd)
                    + css
                    + result.substring(headEnd, bodyTagEnd + 1)
                    + "\n"
                    + getContentWidthJavaScript(width, screenHeight)
                    + getScreenStartHtml(title, backLink)
                    + result.substring(bodyTagEnd + 1, bodyEnd)
                    + getScreenEndHtml()
                    + result.substring(bodyEnd);
        }

        return result;
    }

    /* Returns the HTML with a UTF-8 charset meta element added at the start of
       the head, if there is a head and it doesn't already specify a charset. */
    private static String ensureCharset(String html) {
        String result = html;

        // determine if there is an existing head and if it has a charset
        int headStart = result.indexOf("<head");
        int headTagEnd = (headStart >= 0) ? result.indexOf('>', headStart) : -1;
        int headEnd = result.indexOf("</head>");
        // The head needs both a closed "<head" tag and a "</head>" after it. The "<head" search
        // also matches "<header", and in that case the meta element goes inside that tag's
        // content.
        boolean hasHead = (headTagEnd >= 0) && (headEnd > headTagEnd);
        // Any "charset" text inside the head counts, including one in a script or comment.
        // Searching from the "<head" position also includes the head tag's own attributes.
        boolean hasCharset = hasHead
                && result.substring(headStart, headEnd).toLowerCase().contains("charset");

        if (hasHead && !hasCharset) {
            // Example: "<head><title>" becomes "<head>\n<meta charset="UTF-8"><title>". Putting
            // the meta element first keeps it ahead of any other content in the head.
            result = result.substring(0, headTagEnd + 1)
                + "\n<meta charset=\"UTF-8\">" + result.substring(headTagEnd + 1);
        }

        return result;
    }

    private static String encodeForHtml(String text) {
        // Only &, < and > are encoded, which is enough for element text. Attributes also need
        // quotes encoded, which encodeForHtmlAttribute adds.
        return (text != null)
                ? text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                : "";
    }

    private static String encodeForHtmlAttribute(String text) {
        return encodeForHtml(text).replace("\"", "&quot;");
    }

    private static void addLine(StringBuilder sb, String line) {
        sb.append(line).append("\n");
    }
}

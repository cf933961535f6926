/*
 * Builds app-page, EPUB XHTML or standalone HTML markup as text through helpers that a subclass
 * calls in document order: startHtml resets the main buffer, then the head, style, body and div
 * helpers append tags to it. The export type is set at construction or by setExportType. It
 * decides the opening lines, the non-breaking-space entity, whether styles go in the head, CDATA
 * wrapping of scripts, regex flags and the illustrations folder. Markdown-style links in text
 * become anchors, audio players or image blocks, and audio clips found in non-app exports are
 * collected for the caller. The class also writes @font-face rules and per-theme colour variables
 * into a CSS buffer, and rescales font-size values.
 */
package org.renvaren.app.lib.common.writer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontSizeUnits;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleDeclarations;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BaseWriter {
    /**
     * Main document buffer: startHtml clears it, addLine and addSpan append to it, and getHtml
     * returns its text.
     */
    protected StringBuilder mHtml;
    /**
     * Scratch buffer shared by div, startDiv and span; getStringBuilder empties it on every call,
     * so a result must be turned into a String before any of those helpers is called again.
     */
    private StringBuilder mStringBuilder;

    protected ExportType mExportType;
    private String mFontDir = "";
    private boolean mStylesInHead = true;
    protected String mNbsp = "&nbsp;";
    /**
     * Class of the most recently opened div, set by div and both startDiv forms; neither endDiv
     * form changes it.
     */
    protected String mPreviousDivStyle = "";

    private boolean mShowMarkdownLinks = true;
    /**
     * Compiled on first use and then kept, so its regex flags follow the export type in force at
     * that moment, not later changes.
     */
    private Pattern mMarkdownLinkPattern = null;
    /**
     * Bare audio file names found in links during non-app exports, in order of appearance; each
     * name's position sets the id of its audio element.
     */
    private List<String> mAudioClipFilenames = null;
    private boolean mCssCalcSupport = true;
    /**
     * Taken from the default locale at construction and used for month names and times in
     * formatDateAndTime.
     */
    private Locale mLocale;

    /**
     * Platform line separator, so line endings in the output differ between systems.
     */
    protected static String NEWLINE = System.getProperty("line.separator");
    protected static final String RTL_MARKER = "&#x200f;";
    protected static final String END_OF_AYAH = "&#x06dd;";

    public BaseWriter() {
        init(ExportType.APP);
    }

    public BaseWriter(ExportType exportType) {
        init(exportType);
    }

    private void init(ExportType exportType) {
        mHtml = new StringBuilder();
        mHtml.setLength(0);
        mLocale = Locale.getDefault();
        mStringBuilder = new StringBuilder();
        // Besides storing the type, this sets mNbsp and mStylesInHead for it.
        setExportType(exportType);
        mAudioClipFilenames = new ArrayList<String>();
    }

    protected void addLine(String str) {
        mHtml.append(str).append(NEWLINE);
    }

    protected void addLine(StringBuilder sb, String str) {
        sb.append(str).append(NEWLINE);
    }

    protected String getHtml() {
        return mHtml.toString();
    }

    protected static String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    protected static String getStringFormat(String id, Object... args) {
        return StringManager.INSTANCE.getStringFormat(id, args);
    }

    protected StringBuilder getHtmlStringBuilder() {
        return mHtml;
    }

    protected StringBuilder getStringBuilder() {
        mStringBuilder.delete(0, mStringBuilder.length());
        return mStringBuilder;
    }

    protected void startHtml() {
        mHtml.setLength(0);
        // Clearing here restarts audio element numbering for each document.
        mAudioClipFilenames.clear();
        // PARTIAL_HTML has no case, so that type writes no opening lines; EPUB gets an XML
        // declaration and XHTML namespaces because its pages are parsed as XML.
        switch (mExportType) {
            case APP:
                addLine("<html>");
                break;
            case EPUB:
                addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                addLine("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"en\" lang=\"en\">");
                break;
            case HTML:
                addLine("<!DOCTYPE html>");
                addLine("<html>");
                break;
        }
    }

    protected void endHtml() {
        addLine("</html>");
    }

    protected void startHead() {
        addLine("<head>");
    }

    protected void endHead() {
        addLine("</head>");
    }

    protected void addMetaCharsetUtf8() {
        if (mExportType == ExportType.EPUB) {
            addLine("<meta charset=\"utf-8\" />");  // note closing "/" for EPUB document
        } else {
            addLine("<meta charset=\"utf-8\">");
        }
    }

    protected void addMetaTurnOffZoom() {
        addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1.0, user-scalable=0\">");
    }

    protected void startBody() {
        addLine("<body>");
    }

    protected void startStyle() {
        addLine("<style type=\"text/css\">");
    }

    protected void endStyle() {
        addLine("</style>");
    }

    protected void startBody(String cssClasses) {
        addLine("<body class=\"" + cssClasses + "\">");
    }

    protected void endBody() {
        addLine("</body>");
    }

    /**
     * For EPUB the script body is wrapped in CDATA so characters such as < and & are not parsed as
     * XML markup; endJavaScript must be called on the same builder to close that section.
     */
    protected void startJavaScript(StringBuilder html) {
        addLine(html, "<script type='text/javascript'>");
        if (getExportType() == ExportType.EPUB) {
            addLine(html, "<![CDATA[");
        }
    }

    protected void endJavaScript(StringBuilder html) {
        if (getExportType() == ExportType.EPUB) {
            addLine(html, "]]>");
        }
        addLine(html, "</script>");
    }

    protected String div(String divStyle, String str) {
        return div(divStyle, null, str);
    }

    protected String div(String divStyle, String id, String str) {
        StringBuilder sb = getStringBuilder();
        // Unlike the String form of startDiv, this result begins with a line break.
        sb.append(NEWLINE);
        sb.append("<div class=\"").append(divStyle).append("\"");
        // A null or blank id leaves out the id attribute.
        if (StringUtils.isNotBlank(id)) {
            sb.append(" id=\"").append(id).append("\"");
        }
        sb.append(">");
        sb.append(str).append("</div>");
        mPreviousDivStyle = divStyle;
        return sb.toString();
    }

    protected void startDiv(StringBuilder html, String divStyle) {
        html.append(NEWLINE).append("<div class=\"").append(divStyle).append("\">");
        mPreviousDivStyle = divStyle;
    }

    protected String startDiv(String divStyle) {
        return startDiv(divStyle, null);
    }

    protected String startDiv(String divStyle, String id) {
        StringBuilder sb = getStringBuilder();
        sb.append("<div class=\"").append(divStyle).append("\"");
        if (StringUtils.isNotBlank(id)) {
            sb.append(" id=\"").append(id).append("\"");
        }
        sb.append(">");
        mPreviousDivStyle = divStyle;
        return sb.toString();
    }

    protected void endDiv(StringBuilder html) {
        html.append("</div>");
    }

    protected String endDiv() {
        return "</div>";
    }

    protected String span(String className, String text) {
        StringBuilder sb = getStringBuilder();
        addSpan(sb, className, text);
        return sb.toString();
    }

    protected void addSpan(String className, String text) {
        mHtml.append("<span class=\"").append(className).append("\">").append(text).append("</span>");
    }

    protected static void addSpan(StringBuilder sb, String className, String text) {
        sb.append("<span class=\"").append(className).append("\">").append(text).append("</span>");
    }

    protected Pattern createPattern(String regex) {
        // APP patterns are compiled without UNICODE_CHARACTER_CLASS, so classes such as \w and \d
        // match ASCII only there; the other types match Unicode letters and digits.
        int flags = (isApp()) ? 0 : Pattern.UNICODE_CHARACTER_CLASS;
        return Pattern.compile(regex, flags);
    }

    protected boolean isApp() {
        return mExportType == ExportType.APP;
    }

    protected boolean isEpub() {
        return mExportType == ExportType.EPUB;
    }

    public ExportType getExportType() {
        return mExportType;
    }

    /**
     * EPUB uses the numeric &#160; because XHTML does not define the &nbsp; entity. Calling this
     * resets mStylesInHead, so setStylesInHead must come after it. PARTIAL_HTML leaves both fields
     * as they were.
     */
    public void setExportType(ExportType exportType) {
        mExportType = exportType;

        switch (exportType) {
            case APP:
                mNbsp = "&nbsp;";
                mStylesInHead = true;
                break;
            case EPUB:
                mNbsp = "&#160;";
                mStylesInHead = false;
                break;
            case HTML:
                mNbsp = "&nbsp;";
                mStylesInHead = false;
                break;
        }
    }

    protected boolean isIncludeStylesInHead() {
        return mStylesInHead;
    }

    public void setStylesInHead(boolean value) {
        mStylesInHead = value;
    }

    public void writeFontsToCss(Fonts fonts, String relPath, StringBuilder sb) {
        writeFontsToCss(fonts, relPath, sb, false);
    }

    public void writeFontsToCss(Fonts fonts, String relPath, StringBuilder sb, boolean isPrinting) {
        for (Font font : fonts) {
            addLine(sb, "@font-face {");
            String familyName = font.getFamily();
            if (familyName.contains(" ")) {
                familyName = "'" + familyName + "'";
            }
            addLine(sb, "    font-family: " + familyName + ";");
            String filename;
            // When printing, the print file from getFilename(true) is preferred, and the regular
            // file is used when that is blank.
            if (isPrinting) {
                filename = font.getFilename(true);
                if (StringUtils.isBlank(filename)) {
                    filename = font.getFilename();
                }
            } else {
                filename = font.getFilename();
            }
            // Example: relPath "fonts" and file "a.ttf" give url('fonts/a.ttf'); a blank relPath
            // leaves the bare file name.
            if (StringUtils.isNotBlank(relPath)) {
                filename = relPath + "/" + filename;
            }
            String format = "";
            if (font.hasFormat()) {
                format = "  format('" + font.getFormat() + "')";
            }
            addLine(sb, "    src: url('" + filename + "')" + format + ";");
            StyleDeclarations decls = new StyleDeclarations(font.getDeclarations());
            // These two are dropped from the copied declarations so they are not written into the
            // rule.
            decls.removeDeclaration("font-language");
            decls.removeDeclaration("font-features");
            String declsStr = decls.getDeclarationsString(CssRuleStyle.SINGLE_LINE);
            if (StringUtils.isNotBlank(declsStr)) {
                addLine(sb, "    " + declsStr);
            }
            addLine(sb, "}");
        }
        // The trailing blank line is written even when fonts is empty.
        addLine(sb, "");
    }

    public void writeThemesToCss(AppConfig config, StringBuilder sb) {
        // place themes in reverse order so that themes at the top of the list override the ones lower down
        List<ColorTheme> colorThemes = config.getColorThemes().stream().filter(x -> x.isEnabled()).collect(Collectors.toList());
        for (int i = colorThemes.size() - 1; i >= 0; i--) {
            ColorTheme theme = colorThemes.get(i);

            // Scoped to body elements whose data-color-theme attribute equals the theme name, with
            // one custom property per colour definition.
            addLine(sb,"body[data-color-theme=\"" + theme.getName() + "\"] {");

            config.getColorDefs().forEach(item -> {
                String name = item.getName();
                String fillColor = item.getColorString(theme.getName());

                // Example: a definition named "text" gives "--text: " followed by that
                // definition's colour for this theme.
                addLine(sb,"--" + name + ": " + fillColor + ";");
            });

            addLine(sb,"}");
        }
    }

    public String getFontDir() {
        return mFontDir;
    }

    public void setFontDir(String fontDir) {
        mFontDir = fontDir;
    }

    /**
     * When links are hidden, each link collapses to its bracket text. Otherwise each match is
     * replaced by the first case that applies: a blank target gives plain text, then local audio,
     * an image with a leading "!", http, mailto:, tel:, the subclass hook, and finally a generic
     * anchor.
     */
    protected String processMarkdownLinks(String line, String imageClassPrefix) {
        String result;
        if (!mShowMarkdownLinks) {
            result = removeMarkdownLinks(line);
        } else {
            Matcher m = getMarkdownLinkPattern().matcher(line);
            StringBuffer sb = new StringBuffer(line.length());
            while (m.find()) {
                // Group 1 is part of the match, so a leading "!" disappears from the output in
                // every branch, including non-image targets.
                String excl = m.group(1);
                String text = m.group(2);
                String ref = m.group(3);
                String link = ref;
                String replace;
                if (StringUtils.isBlank(ref)) {
                    replace = text;
                } else {
                    String audio = "";
                    String onClick = "";
                    if (isLocalAudioFile(ref)) {
                        String className = " class=\"audio-link\"";
                        // In the app the target becomes "A-" plus the bare file name, so
                        // "sounds/clip.mp3" becomes "A-clip.mp3", and no audio element is written.
                        if (mExportType == ExportType.APP) {
                            link = "A-" + StringUtils.filenameWithoutPath(ref);
                        } else {
                            // Other exports record the clip and emit an audio element whose id is
                            // "audio" plus the list size padded by padWithInitialZeros, with its
                            // source under "audio/"; the anchor points to "#" and plays that
                            // element on click.
                            mAudioClipFilenames.add(StringUtils.filenameWithoutPath(ref));
                            String audioId = "audio" + StringUtils.padWithInitialZeros(mAudioClipFilenames.size(), 3);
                            String src = "audio/" + StringUtils.filenameWithoutPath(ref);
                            audio = "<audio id=\"" + audioId + "\"" + " src=\"" + src + "\" preload=\"auto\"></audio>";
                            link = "#";
                            onClick = " onClick=\"document.getElementById('" + audioId + "').play();\"";
                        }
                        replace = audio + "<a href=\"" + link + "\"" + onClick + className + ">" + text + "</a>";
                    } else if (FileType.isImage(ref) && excl != null && excl.equals("!")) {
                        String filename = ref;
                        if (!filename.contains("/")) {
                            filename = getIllustrationFullPathAndFilename(filename);
                        }
                        String divClassName = imageClassPrefix + "image-block";
                        String className = imageClassPrefix + "image";
                        replace = "<div class=\"" + divClassName + "\"><img class=\"" + className + "\" src=\"" + filename + "\"/></div>";
                    } else if (isWebLink(ref)) {
                        String className = " class=\"web-link\"";
                        replace = "<a href=\"" + link + "\"" + className + ">" + text + "</a>";
                    } else if (isEmailLink(ref)) {
                        String className = " class=\"email-link\"";
                        replace = "<a href=\"" + link + "\"" + className + ">" + text + "</a>";
                    } else if (isTelephoneNumberLink(ref)) {
                        String className = " class=\"tel-link\"";
                        replace = "<a href=\"" + link + "\"" + className + ">" + text + "</a>";
                    } else {
                        // The subclass hook sees only targets that no earlier branch claimed; when
                        // it returns null, a plain anchor with class "link" is used.
                        replace = getLinkHtmlFromMarkdownLink(text, link);
                        if (replace == null) {
                            String className = " class=\"link\"";
                            replace = "<a href=\"" + link + "\"" + className + ">" + text + "</a>";
                        }
                    }
                }
                // quoteReplacement stops $ and \ in the generated HTML from being read as group
                // references.
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
            }
            m.appendTail(sb);
            result = sb.toString();
        }
        return result;
    }

    protected String getLinkHtmlFromMarkdownLink(String text, String link) {
        String replace = null;

        // this method can be overridden to handle custom markdown links; return null if the markdown link doesn't match the supplied criteria

        return replace;
    }

    protected boolean containsMarkdownLinks(String line) {
        boolean contains = false;
        // Lines without '[' skip the regex, and a null line gives false.
        if (line != null && line.contains("[")) {
            Matcher m = getMarkdownLinkPattern().matcher(line);
            contains = m.find();
        }
        return contains;
    }

    /**
     * Keeps only the bracket text: "see [docs](a.html)" becomes "see docs", and any leading "!" is
     * dropped.
     */
    protected String removeMarkdownLinks(String line) {
        Matcher m = getMarkdownLinkPattern().matcher(line);
        StringBuffer sb = new StringBuffer(line.length());
        while (m.find()) {
            String replace = m.group(2);
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        String result = sb.toString();
        return result;
    }

    protected Pattern getMarkdownLinkPattern() {
        // Bracket text cannot contain '[', and the lazy target group ends at the first ')' after
        // the opening parenthesis.
        if (mMarkdownLinkPattern == null) {
            // ![Date and Time (<audio clip, 40 KB>)](clip40kb.mp3)
            // 1 = empty or "!"
            // 2 = link text within []
            // 3 = link target within ()
            mMarkdownLinkPattern = createPattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
        }
        return mMarkdownLinkPattern;
    }

    protected boolean isWebLink(String ref) {
        String refLower = ref.toLowerCase();
        return refLower.startsWith("http");
    }

    protected boolean isEmailLink(String ref) {
        String refLower = ref.toLowerCase();
        return refLower.startsWith("mailto:");
    }

    protected boolean isTelephoneNumberLink(String ref) {
        String refLower = ref.toLowerCase();
        return refLower.startsWith("tel:");
    }

    /**
     * The check ignores case, so "Clip.MP3" counts; any target starting with "http" is treated as
     * remote whatever its extension.
     */
    protected boolean isLocalAudioFile(String ref) {
        boolean result = false;
        String refLower = ref.toLowerCase();
        if (!refLower.startsWith("http")) {
            String ext = StringUtils.getFilenameExt(refLower);
            if (ext != null) {
                result = ext.equals("mp3") || ext.equals("ogg") || ext.equals("wav");
            }
        }
        return result;
    }

    public List<String> getAudioClipFilenames() {
        return mAudioClipFilenames;
    }

    public boolean hasAudioClipFilenames() {
        return (mAudioClipFilenames != null && !mAudioClipFilenames.isEmpty());
    }

    protected String getIllustrationFullPathAndFilename(String filename) {
        String folder = getIllustrationsFolderName();
        // Example: EPUB and "map.png" give "../Images/map.png"; a blank folder leaves the name
        // unchanged.
        return (StringUtils.isNotBlank(folder)) ? folder + "/" + filename : filename;
    }

    protected String getIllustrationsFolderName() {
        String result;
        switch (mExportType) {
            case APP:
            case PARTIAL_HTML:
                result = AppDefinition.getIllustrationsFolderNameInAssets();
                break;
            case EPUB:
                result = "../Images";  // for references in HTML/XHTML files
                break;
            case HTML:
                result = "images";  // for references in HTML/XHTML files
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * A percentage of 100 or a missing font-size leaves the style untouched.
     */
    protected void adjustFontSize(Style style, int percentage) {
        if (percentage != 100) {
            String fontSizeStr = style.getPropertyValue("font-size");
            if (StringUtils.isNotBlank(fontSizeStr)) {
                String sizeStr = getModifiedFontSize(fontSizeStr, percentage);
                style.addOrModifyDeclaration("font-size", sizeStr);
            }
        }
    }

    /**
     * The number comes from getFloatFromString and the unit from the text with digits and dots
     * removed. Example: "12px" at 150 percent gives 18, rounded to a whole number for px, pt and
     * %; "1.2em" at 125 gives 1.5, with up to two decimals kept. Units outside the switch return
     * the input unchanged.
     */
    protected String getModifiedFontSize(String fontSizeStr, int percentage) {
        String result = fontSizeStr;
        float fontSize = getFloatFromString(fontSizeStr);
        String unitsStr = StringUtils.removeDigits(fontSizeStr);
        unitsStr = unitsStr.replace(".", "").trim();
        FontSizeUnits units = FontSizeUnits.fromString(unitsStr);
        float newSize = fontSize * percentage / 100;
        switch (units) {
            case PIXELS:
            case POINTS:
            case PERCENT:
                int sizeInt = Math.round(newSize);
                result = sizeInt + units.getText();
                break;
            case RELATIVE_EM:
            case RELATIVE_REM:
            case RELATIVE_VW:
            case RELATIVE_VH:
                // Locale.ROOT keeps '.' as the decimal separator whatever the default locale, as
                // CSS requires.
                DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
                result = decimalFormat.format(newSize) + units.getText();
                break;
        }
        return result;
    }

    /**
     * Only digits and dots are kept, so "-1.5em" reads as 1.5; input with no digits or with two
     * dots, such as "1.2.3", fails to parse and gives 0.
     */
    private float getFloatFromString(String str) {
        float result = 0f;
        if (str != null) {
            StringBuilder sb = new StringBuilder(str.length());
            char c;
            for (int i = 0; i < str.length(); i++) {
                c = str.charAt(i);
                if (Character.isDigit(c) || c == '.') {
                    sb.append(c);
                }
            }
            try {
                result = Float.parseFloat(sb.toString());
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    protected String formatDateAndTime(Date date) {
        String result;
        // Today and yesterday show a localized word plus the time only; older dates add day,
        // abbreviated month name and year.
        if (DateUtils.isToday(date)) {
            SimpleDateFormat dest = new SimpleDateFormat("HH:mm", mLocale);
            result = getString("Date_Today") + " | " + dest.format(date);
        } else if (DateUtils.isYesterday(date)) {
            SimpleDateFormat dest = new SimpleDateFormat("HH:mm", mLocale);
            result = getString("Date_Yesterday") + " | " + dest.format(date);
        } else {
            SimpleDateFormat dest = new SimpleDateFormat("dd MMM yyyy | HH:mm", mLocale);
            result = dest.format(date);
        }
        return result;
    }

    public boolean hasCssCalcSupport() {
        return mCssCalcSupport;
    }

    public void setCssCalcSupport(boolean value) {
        mCssCalcSupport = value;
    }

    public void setShowMarkdownLinks(boolean value) {
        mShowMarkdownLinks = value;
    }

}

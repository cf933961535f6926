/*
 * Builds HTML, XHTML and CSS text for export types such as APP, EPUB and HTML, and setExportType
 * uses that type to pick the non-breaking-space entity and whether styles go in the head.
 * Page-level methods append to the protected mHtml buffer. startHtml clears that buffer and the
 * audio clip list, so a page is written by calling startHtml first and then the head, body and end
 * methods in document order. Fragment helpers such as div, startDiv and span return strings built
 * in one shared scratch builder, so each result must be used before the next helper call. Markdown
 * links in text become anchors, audio players or image blocks, and video blocks come from the app
 * definition's video list; base URL, font directory and export type shape the generated paths.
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
import org.renvaren.app.lib.common.config.CommonLinks;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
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
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.VideoType;

public class BaseWriter {

	/**
	 * Set only by the two-argument constructor; methods that read app config (getAppString,
	 * hasFeature, getFeatureValue, getFeatureValueOrDefault, writeVideo) need it present.
	 */
	private AppDefinition mApp;
	protected StringBuilder mHtml;
	/**
	 * Scratch buffer handed out by getStringBuilder; div, startDiv and span clear it on every
	 * call, so a returned string stays valid but the builder's content does not.
	 */
	private StringBuilder mStringBuilder;
	/**
	 * Either empty or ending in "/", because setBaseUrl passes every value through prepareBaseUrl.
	 */
	private String mBaseUrl = "";
	protected ExportType mExportType;
	private String mFontDir = "";
	private boolean mStylesInHead = true; // Write styles directly in <head> element instead of separate CSS file. 
	/**
	 * Entity written for a non-breaking space; setExportType switches it to the numeric form for
	 * EPUB.
	 */
	protected String mNbsp = "&nbsp;";
	/**
	 * Updated by every div and startDiv variant with the class just written, so it names the last
	 * div opened through these helpers.
	 */
	protected String mPreviousDivStyle = "";
	/**
	 * When false, processMarkdownLinks strips each link down to its text instead of writing
	 * anchors.
	 */
	private boolean mShowMarkdownLinks = true;
	/**
	 * Compiled lazily by getMarkdownLinkPattern; its flags come from the export type at first use
	 * and are not recomputed if the export type changes later.
	 */
	private Pattern mMarkdownLinkPattern = null;
	/**
	 * Filenames of local audio clips found in non-app exports, in the order met; a clip's position
	 * in the list gives its element id, and startHtml clears the list for each page.
	 */
	private List<String> mAudioClipFilenames = null;
	private boolean mCssCalcSupport = true;
	/**
	 * Captured from the JVM default at construction and used by the date formats.
	 */
	private Locale mLocale;
	
	/**
	 * Platform line separator, so output line endings follow the machine running the writer.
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
	
	public BaseWriter(AppDefinition app, ExportType exportType) {
		mApp = app;
		init(exportType);
	}
	
	/**
	 * Shared setup for all constructors; setExportType runs here so the entity and styles-in-head
	 * defaults match the export type from the start.
	 */
	private void init(ExportType exportType) {
		mHtml = new StringBuilder();
		mHtml.setLength(0);
		mLocale = Locale.getDefault();
		mStringBuilder = new StringBuilder();
		setExportType(exportType);
		mAudioClipFilenames = new ArrayList<>();
	}

	protected AppDefinition getAppDefinition() {
		return mApp;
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

	/**
	 * Looks up id in the app's translation mappings for the configured language, letting the
	 * mapping fall back to its default or first entry. It falls back to the global StringManager
	 * string when there are no mappings, no entry for id, or a blank result.
	 */
	protected String getAppString(String id) {
		String result = "";
		TranslationMappings mappings = getAppDefinition().getAppConfig().getTranslationMappings();
		if (mappings != null) {
			Translations translations = mappings.getTranslations(id);
			if (translations != null) {
				result = translations.getStringForLanguageOrDefaultOrFirst(mappings.getLanguage());
			}
		}

		if (StringUtils.isBlank(result)) {
			result = BaseWriter.getString(id);
		}
		
		return result;
	}
	
	protected static String getStringFormat(String id, Object... args) {
		return StringManager.INSTANCE.getStringFormat(id, args);
	}

	protected StringBuilder getHtmlStringBuilder() {
		return mHtml;
	}
	
	/**
	 * Returns the same builder each time, emptied; callers must finish with it (toString) before
	 * any other helper that calls this runs, or its content is wiped.
	 */
	protected StringBuilder getStringBuilder() {
		mStringBuilder.delete(0, mStringBuilder.length());
		return mStringBuilder;
	}

	/**
	 * Clears both the page buffer and the audio clip list, so audio ids restart with the first
	 * clip on each page; call it before writing content. Export types without a case here write no
	 * opening tag.
	 */
	protected void startHtml() {
		mHtml.setLength(0);
		mAudioClipFilenames.clear();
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
			// For ePub this tag must be terminated with a slash (xhtml).
			addLine("<meta charset=\"utf-8\" />");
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
	
	protected void startBody(String style) {
		addLine("<body class=\"" + style + "\">");
	}

	protected void endBody() {
		addLine("</body>");
	}
	
	/**
	 * Writes into the given builder rather than mHtml; pair it with endJavaScript under the same
	 * export type so the CDATA section opened for EPUB is closed.
	 */
	protected void startJavaScript(StringBuilder sb) {
		addLine(sb, "<script type='text/javascript'>");
		if (getExportType() == ExportType.EPUB) {
			addLine(sb, "<![CDATA["); // needed for ePub validation
		}
	}
	
	protected void endJavaScript(StringBuilder sb) {
		if (getExportType() == ExportType.EPUB) {
			addLine(sb, "]]>"); // needed for ePub validation
		}
		addLine(sb, "</script>");
	}
	
	
	/**
	 * Returns a complete div starting on a new line. Nesting works when the inner call is an
	 * argument, because it is evaluated and turned into a string before this call clears the
	 * shared builder.
	 */
	protected String div(String style, String content) {
		return div(style, null, content);
	}
	
	protected String div(String style, String id, String content) {
		StringBuilder sb = getStringBuilder();
		sb.append(NEWLINE);
		sb.append("<div class=\"").append(style).append("\"");
		if (StringUtils.isNotBlank(id)) {
			sb.append(" id=\"").append(id).append("\"");
		}
		sb.append(">");
		sb.append(content).append("</div>");
		mPreviousDivStyle = style;
		return sb.toString();
	}

	/**
	 * Appends straight into the caller's builder, so unlike the string-returning variants it
	 * leaves the shared scratch builder alone.
	 */
	protected void startDiv(StringBuilder html, String style) {
		html.append(NEWLINE).append("<div class=\"").append(style).append("\">");
		mPreviousDivStyle = style;
	}

	protected String startDiv(String style) {
		return startDiv(style, null);
	}
	
	/**
	 * Only the opening tag is returned; the caller closes it with endDiv. A blank id omits the id
	 * attribute, e.g. startDiv("video-title") gives <div class="video-title">.
	 */
	protected String startDiv(String style, String id) {
		StringBuilder sb = getStringBuilder();
		sb.append("<div class=\"").append(style).append("\"");
		if (StringUtils.isNotBlank(id)) {
			sb.append(" id=\"").append(id).append("\"");
		}
		sb.append(">");
		mPreviousDivStyle = style;
		return sb.toString();
	}
	
	protected void endDiv(StringBuilder html) {
		html.append("</div>");
	}

	protected String endDiv() {
		return "</div>";
	}

	
	/**
	 * Builds the span in the shared scratch builder through the static addSpan and returns it as a
	 * string.
	 */
	protected String span(String style, String content) {
		StringBuilder sb = getStringBuilder();
		addSpan(sb, style, content);
		return sb.toString();
	}

	/**
	 * Appends to the page buffer mHtml directly, unlike span, which returns a string.
	 */
	protected void addSpan(String style, String content) {
		mHtml.append("<span class=\"").append(style).append("\">").append(content).append("</span>");
	}

	static protected void addSpan(StringBuilder sb, String style, String content) {
		sb.append("<span class=\"").append(style).append("\">").append(content).append("</span>");
	}
	
	/**
	 * Non-app exports compile with UNICODE_CHARACTER_CLASS, which makes predefined classes such as
	 * \w and \d Unicode-aware; the app export uses default flags.
	 */
	protected Pattern createPattern(String regex) {
		int flags = isApp() ? 0 : Pattern.UNICODE_CHARACTER_CLASS;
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
	 * Sets the space entity and the styles-in-head flag together. A later setStylesInHead call
	 * overrides the flag, but calling this again resets it. Export types without a case here, such
	 * as PARTIAL_HTML, leave both fields as they were.
	 */
	public void setExportType(ExportType exportType) {
		mExportType = exportType;
		switch (exportType) {
		case APP:
			mNbsp = "&nbsp;";
			mStylesInHead = true;
			break;
		case EPUB:
			// EPUB uses the numeric entity because XHTML has no named &nbsp; entity.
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

	public void writeFontsToCss(Fonts fonts, String fontDir, StringBuilder html) {
		writeFontsToCss(fonts, fontDir, html, false);
	}
	
	public void writeFontsToCss(Fonts fonts, String fontDir, StringBuilder html, boolean useObfuscatedFilenames) {
		
		for (Font font : fonts) {
    		addLine(html, "@font-face {");
			
			// Families containing a space are quoted for CSS, e.g. My Font becomes 'My Font'.
			String family = font.getFamily();
			if (family.contains(" ")) {
				family = "'" + family + "'";
			}
			addLine(html, "    font-family: " + family + ";");
			
			String fontFilename;
			if (useObfuscatedFilenames) {
				fontFilename = font.getFilename(true);
				if (StringUtils.isBlank(fontFilename)) {
					fontFilename = font.getFilename();
				}
			} else {
				fontFilename = font.getFilename();
			}
			
			if (StringUtils.isNotBlank(fontDir)) {
				fontFilename = fontDir + "/" + fontFilename;
			}
			fontFilename = mBaseUrl + fontFilename;
			String format = "";
			if (font.hasFormat()) {
				format = "  format('" + font.getFormat() + "')";
			}
			addLine(html, "    src: url('" + fontFilename + "')" + format + ";");
			
			StyleDeclarations decls = new StyleDeclarations(font.getDeclarations());
			decls.removeDeclaration("font-language"); // Since this supports app only
			decls.removeDeclaration("font-features"); // Since this supports app only
			// The declarations left after the two removals are written on one line inside the
			// rule; if none remain, the line is skipped.
			String declStr = decls.getDeclarationsString(CssRuleStyle.SINGLE_LINE);
			if (StringUtils.isNotBlank(declStr)) {
				addLine(html, "    " + declStr);
			}
			
			addLine(html, "}");
		}

		// One blank line follows all the rules, and it is written even when fonts is empty.
		addLine(html, "");
	}
	
    /**
     * Only enabled themes are written, walked from last to first, so the first enabled theme's
     * rule ends up last in the CSS. Each rule targets body[data-color-theme="name"] and defines
     * one --name property per color definition, holding that theme's color string.
     */
    public void writeThemesToCss(AppConfig config, StringBuilder html) {

        // Create a custom property for each color definition (with the initial color value)
        
		List<ColorTheme> themes = config.getColorThemes().stream().filter(theme -> theme.isEnabled()).collect(Collectors.toList());

        for (int i = themes.size() - 1; i >= 0; i--) {
            
            ColorTheme theme = themes.get(i);
            
            addLine(html, "body[data-color-theme=\"" + theme.getName() + "\"] {");

            config.getColorDefs().forEach(colorDef -> {
                String name = colorDef.getName();
                String value = colorDef.getColorString(theme.getName());
                addLine(html, "--" + name + ": " + value + ";");
            });
            
            addLine(html, "}");
        }
    }

	public String getFontDir() {
		return mFontDir;
	}

	public void setFontDir(String fontDir) {
		mFontDir = fontDir;
	}


	/**
	 * Rewrites every Markdown link match, trying the branches below in order. A ref ending in mp3,
	 * ogg or wav becomes an audio link even when written with a leading "!", and an http audio ref
	 * falls through to the web link case. stylePrefix is prepended to the image-block and image
	 * class names.
	 */
	protected String processMarkdownLinks(String input, String stylePrefix) {
		String result;
		
		if (!mShowMarkdownLinks) {
			result = removeMarkdownLinks(input);
		} else {
			Matcher m = getMarkdownLinkPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			while (m.find()) {
				// Group 1 is either empty or "!", because (!?) always takes part in the match;
				// only "!" combined with an image ref yields an img block.
				String excl = m.group(1);
				String text = m.group(2);
				String ref = m.group(3);
				String link = ref;
				String replace;
				String audio = "";
				String onClick = "";
				
				if (StringUtils.isBlank(ref)) {
					// There is no ref so just keep the link text
					replace = text;
				} else if (isLocalAudioFile(ref)) {
					String className = " class=\"audio-link\"";
					
					// In the app the anchor href is "A-" plus the bare filename and no audio
					// element is written; other exports embed an audio element and play it from
					// the anchor's onClick.
					if (mExportType == ExportType.APP) {
						// HTML element IDs must not start with a digit
						link = "A-" + StringUtils.filenameWithoutPath(ref);
					} else {
						// The id is built from the list size after adding, so the first clip on a
						// page gets number 1, padded; startHtml resets the count.
						mAudioClipFilenames.add(StringUtils.filenameWithoutPath(ref));
						// HTML element IDs must not start with a digit
						String audioId = "audio" + StringUtils.padWithInitialZeros(mAudioClipFilenames.size(), 3);
						
						String filename = "audio/" + StringUtils.filenameWithoutPath(ref);
						audio = "<audio id=\"" + audioId + "\" src=\"" + filename + "\" preload=\"auto\"></audio>";  
						link = "#";
						onClick = " onClick=\"document.getElementById('" + audioId + "').play();\"";
					}
					replace = audio + "<a href=\"" + link + "\"" + onClick + className + ">" + text + "</a>";
				} else if (FileType.isImage(ref) && excl != null && excl.equals("!")) {
					String imgFilename = ref;
					// A bare image name gets the export's illustrations folder and the base URL; a
					// ref that already contains a slash is used as written.
					if (!imgFilename.contains("/")) {
						imgFilename = getIllustrationFullPathAndFilename(imgFilename);
					}
					String divStyle = stylePrefix + "image-block";
					String imgStyle = stylePrefix + "image";
					replace = "<div class=\"" + divStyle + "\"><img class=\"" + imgStyle + "\" src=\"" + imgFilename + "\"/></div>";  
				} else if (isWebLink(ref)) {
					String className = " class=\"web-link\"";
					replace = "<a href=\"" + link + "\"" + className + ">" + text + "</a>";;
				} else if (isEmailLink(ref)) {
					String className = " class=\"email-link\"";
					replace = "<a href=\"" + link + "\"" + className + ">" + text + "</a>";;
				} else if (isTelephoneNumberLink(ref)) {
					String className = " class=\"tel-link\"";
					replace = "<a href=\"" + link + "\"" + className + ">" + text + "</a>";;
				} else {
					// The subclass hook decides first for any other ref; the base version always
					// returns null, and null means a plain anchor with class link is written.
					replace = getLinkHtmlFromMarkdownLink(text, link);
					if (replace == null) {
						String className = " class=\"link\"";
						replace = "<a href=\"" + link + "\"" + className + ">" + text + "</a>";
					}
				}
				// quoteReplacement is needed because the HTML may contain $ or \, which
				// appendReplacement would otherwise read as group references or escapes.
				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		
		return result;
	}
	
	protected String getLinkHtmlFromMarkdownLink(String text, String link) {
		return null; // Return null if link did not result in a local link.
	}

	/**
	 * The check for "[" skips the regex for text that cannot hold a link; null input gives false.
	 */
	protected boolean containsMarkdownLinks(String input) {
		boolean result = false;
		if (input != null && input.contains("[")) {
			Matcher m = getMarkdownLinkPattern().matcher(input);
			result = m.find();
		}
		return result;
	}
	
	/**
	 * Keeps only the bracketed text, so "see ![pic](a.png) here" becomes "see pic here"; the
	 * leading "!" is part of the match and is dropped too.
	 */
	protected String removeMarkdownLinks(String input) {
		Matcher m = getMarkdownLinkPattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		
		while (m.find()) {
			String replace = m.group(2); // keep just the link text
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Example: "Go [home](index.html)." gives group 2 "home" and group 3 "index.html". The text
	 * group cannot contain "[", and the lazy ref group stops at the first ")", so a ref containing
	 * a closing parenthesis is cut short.
	 */
	protected Pattern getMarkdownLinkPattern() {
		if (mMarkdownLinkPattern == null) {
			// Matches a Markdown link of the format [text](ref) and breaks it into
			// groups: excl, text, and ref. Ex.: ![text](ref). excl is an optional
			// exclamation point (!) before the brackets to indicate an image.
			mMarkdownLinkPattern = createPattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
		}
		return mMarkdownLinkPattern;
	}
	
	/**
	 * Prefix test only, after lowercasing, so any ref beginning with http in any letter case
	 * counts, with no further URL check.
	 */
	protected boolean isWebLink(String ref) {
		String refLower = ref.toLowerCase();
		return refLower.startsWith("http"); // test for http, https, etc.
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
	 * True only for refs not starting with http whose lowercased extension is mp3, ogg or wav;
	 * e.g. "clips/Hello.MP3" is local audio, but an http ref ending in .mp3 is not.
	 */
	protected boolean isLocalAudioFile(String ref) {
		boolean result = false;
		String refLower = ref.toLowerCase();
		
		if (!refLower.startsWith("http")) {
			String ext = StringUtils.getFilenameExt(refLower);
			if (ext != null) {
				result = (ext.equals("mp3") || ext.equals("ogg") || ext.equals("wav"));
			}
		}
		
		return result;
	}

	/**
	 * Returns the live list, not a snapshot, so callers see later additions and the clearing done
	 * by startHtml.
	 */
	public List<String> getAudioClipFilenames() {
		return mAudioClipFilenames;
	}
	
	public boolean hasAudioClipFilenames() {
		return mAudioClipFilenames != null && !mAudioClipFilenames.isEmpty();
	}
	
	/**
	 * Joins folder and name with "/" when a folder is set, then prefixes the base URL; e.g. an
	 * HTML export with base "site/" and "map.png" gives "site/images/map.png".
	 */
	protected String getIllustrationFullPathAndFilename(String filename) {
		
		String folder = getIllustrationsFolderName();
		String fullFilename = StringUtils.isNotBlank(folder) ? folder + "/" + filename : filename;
		return mBaseUrl + fullFilename;
	}
	
	/**
	 * APP and PARTIAL_HTML use the app's assets folder name, EPUB goes up one level to Images,
	 * HTML uses images, and any other type uses no folder.
	 */
	protected String getIllustrationsFolderName() {
		String result;
		
		switch (mExportType) {
		case APP:
		case PARTIAL_HTML:
			result = AppDefinition.getIllustrationsFolderNameInAssets();
			break;
		case EPUB:
			result = "../Images"; // this is the standard folder for ePub illustrations
			break;
		case HTML:
			result = "images";
			break;
		default:
			result = ""; // no folder needed
			break;
		}
		
		return result;
	}
	
	/**
	 * Only HTML export adds the illustrations folder. addBaseUrl then leaves the name alone if it
	 * already starts with the base URL, so the base is not added twice.
	 */
	protected String getFullVideoThumbnailFilename(Video video) {

		String filename = video.getThumbnailFilename();

		if (StringUtils.isNotBlank(filename) && mExportType == ExportType.HTML) {
			filename = getIllustrationFullPathAndFilename(filename);
		}
			
		return addBaseUrl(filename);
	}
	
	protected String getPlayImageFilename() {

		String filename = "video_play_01.png";
		
		if (mExportType == ExportType.HTML) {
			filename = getIllustrationFullPathAndFilename(filename);
		}
			
		return addBaseUrl(filename);
	}
	
	/**
	 * A name that is not a configured video is treated as a URL and written as a 16:9 iframe;
	 * otherwise the full block comes from the Video overload. Each startDiv string is appended
	 * before the next call reuses the shared builder.
	 */
	protected void writeVideo(StringBuilder html, CommonLinks links, String videoName) {

		Video video = getAppDefinition().getVideos().getVideo(videoName);
		if (video != null) {
			writeVideo(html, video, links);
		} else {
			// Assume video is a URL
			String videoUrl = Video.getEmbeddedVideoUrl(videoName, false, getAppDefinition().getAppConfig().getFeatures());
			html.append(NEWLINE).append(NEWLINE);
			html.append(startDiv("video-block")).append(startDiv("video-container video-16-9")).append(NEWLINE);
			html.append("  <iframe width=\"420\" src=\"").append(videoUrl).append("\" ");
			html.append("frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
			html.append("</iframe>").append(NEWLINE);
			html.append(endDiv()).append(endDiv()).append(NEWLINE);
			
		}
	}

	/**
	 * The index from links.addVideo drives both ids: the container is VIDEO<n> and, in the app,
	 * the play link href is VIDEO-<n>. An outer video-block div holds the thumbnail container with
	 * its play anchor, plus a title div when the video has a title and the video-show-titles
	 * feature is set. A null video writes nothing.
	 */
	protected void writeVideo(StringBuilder html, Video video, CommonLinks links) {

		if (video != null) {
			int videoIndex = links.addVideo(video);

			String elementId = "VIDEO" + videoIndex; // ID must always begin with a letter (a-z or A-Z)
			
			String imageFilename = getFullVideoThumbnailFilename(video);
			String playImageFilename = getPlayImageFilename();
			html.append(NEWLINE).append(NEWLINE);
			html.append(startDiv("video-block")).append(NEWLINE);
			String styleName = "video-container";

			VideoType videoType = video.getOnlineVideoType();
			// Example: a YOUTUBE video gives "video-container video-" plus the type's text plus "
			// video-16-9"; JESUS gets only video-jesus, without the 16:9 class.
			switch(videoType) {
			case MP4:
			case YOUTUBE:
			case VIMEO:
			case DAILY_MOTION:
			case HLS_PLAYLIST:
			case GOSPEL_FILM:
			case OTHER:
				styleName += " video-" + videoType.getText();
				styleName += " video-16-9";
				break;
			case JESUS:
				styleName += " video-jesus";
				break;
			case NONE:
				styleName += " video-16-9"; // the play button, title, and description will not be shown so treat it like a standard video that is aligned to the width
				break;
			}

			String idAttr = " id=\"" + elementId + "\"";
			String styleAttr = " style=\"background-image:url('" + imageFilename + "');\"";
			String classAttr = " class=\"" + styleName + "\"";
			
			html.append("<div").append(classAttr).append(idAttr).append(styleAttr).append(">").append(NEWLINE);

			if (isApp()) {
				// In the app the anchor only carries the link ID, not a full URL.
				String linkId = "VIDEO-" + videoIndex;
				String aAttrs = "href=\"" + linkId + "\"";
				String imageHtml = "<a " + aAttrs + "><img src=\"" + playImageFilename + "\"/></a>";
				html.append(imageHtml).append(NEWLINE);
			} else {
				// Outside the app the anchor calls a page script. Online MP4 URLs go to
				// playVideoFile as they are, other online URLs go to playOnlineVideo after
				// conversion to an embedded URL, and a local file is played from the video folder.
				// With neither a URL nor a file, no play anchor is written.
				if (video.hasOnlineVideoUrl()) {
					String url = video.getOnlineVideoUrl();
					String aAttrs;
					if (video.isOnlineMp4Video()) {
						aAttrs = "href=\"#\" onClick=\"playVideoFile('" + elementId + "', '" + url + "'); return false;\"";
					} else {
						String embeddedUrl = Video.getEmbeddedVideoUrl(video.getOnlineVideoUrl(), true, getAppDefinition().getAppConfig().getFeatures());
						aAttrs = "href=\"#\" onClick=\"playOnlineVideo('" + elementId + "', '" + embeddedUrl + "'); return false;\"";				
					}
					String imageHtml = "<a " + aAttrs + "><img src=\"" + playImageFilename + "\"/></a>";
					html.append(imageHtml).append(NEWLINE);
				} else if (video.hasVideoFilename()) {
					String videoFilename = "video/" + video.getVideoFilename();
					String aAttrs = "href=\"#\" onClick=\"playVideoFile('" + elementId + "', '" + videoFilename + "'); return false;\"";				
					String imageHtml = "<a " + aAttrs + "><img src=\"" + playImageFilename + "\"/></a>";
					html.append(imageHtml).append(NEWLINE);
				}
			}
			
			html.append(endDiv()).append(NEWLINE);
			
			if (video.hasTitle() && hasFeature("video-show-titles")) {
				html.append(startDiv("video-title"));
				html.append(span("video-title", video.getTitle()));
				html.append(endDiv()).append(NEWLINE);
			}

			html.append(endDiv()).append(NEWLINE);
		}
	}
	
	protected String getFeatureValue(String featureName) {
		return getAppDefinition().getAppConfig().getFeatures().getValue(featureName);
	}

	protected String getFeatureValueOrDefault(String featureName, String defaultValue) {
		return getAppDefinition().getAppConfig().getFeatures().getValueOrDefault(featureName, defaultValue);
	}

	protected boolean hasFeature(String featureName) {
		return getAppDefinition().getAppConfig().getFeatures().hasFeature(featureName);
	}

	/**
	 * A relativeSize of 100 means no change, so the style is left alone; a style without a
	 * font-size is also left alone.
	 */
	protected void adjustFontSize(Style style, int relativeSize) {
		
		if (relativeSize != 100) {
			String fontSizeStr = style.getPropertyValue("font-size");

			// This might not work well for styles which use relative font-size.
			if (StringUtils.isNotBlank(fontSizeStr)) {
				String modifiedSizeStr = getModifiedFontSize(fontSizeStr, relativeSize);
				style.addOrModifyDeclaration("font-size", modifiedSizeStr);
			}
		}
	}
	
	/**
	 * Splits the size into number and unit, scales by relativeSize percent and rebuilds it. Pixel,
	 * point and percent sizes are rounded to whole numbers, e.g. "16px" at 150 gives 24 plus the
	 * unit text. Em, rem, vw and vh keep up to two decimals with a dot separator in any locale,
	 * e.g. "2em" at 75 gives 1.5. Units the switch does not list return the input unchanged.
	 */
	protected String getModifiedFontSize(String fontSizeStr, int relativeSize) {
		String result = fontSizeStr;
		
		float fontSize = getFloatFromString(fontSizeStr);
		// Stripping digits, then dots and surrounding spaces, leaves the unit, e.g. "1.5 em" gives
		// "em".
		String unitsStr = StringUtils.removeDigits(fontSizeStr);
		unitsStr = unitsStr.replace(".",  "").trim();
		FontSizeUnits units = FontSizeUnits.fromString(unitsStr);
		float modifiedSize = (fontSize * relativeSize) / 100f;
		
		switch (units) {
		case PIXELS:
		case POINTS:
		case PERCENT:
			int sizeInt = Math.round(modifiedSize);
			result = sizeInt + units.getText();
			break;

		case RELATIVE_EM:
		case RELATIVE_REM:
		case RELATIVE_VW:
		case RELATIVE_VH:
			DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
			result = decimalFormat.format(modifiedSize) + units.getText();
			break;
		}		
		
		return result;
	}

	/**
	 * Keeps only digits and dots, then parses: "12.5px" gives 12.5, and "-2em" gives 2 since the
	 * sign is dropped. Both "" and "1.2.3" fail to parse and give 0.
	 */
	private float getFloatFromString(String input) {
		float result = 0f;
		if (input != null) {
			StringBuilder sb = new StringBuilder(input.length());
			for (int i = 0; i < input.length(); i++) {
				char c = input.charAt(i);
				if (Character.isDigit(c) || c == '.') {
					sb.append(c);
				}
			}
			try {
				result = Float.parseFloat(sb.toString());
			} catch (NumberFormatException ex) {
				// Ignore; the result stays 0.
			}
		}
		return result;
	}

	/**
	 * Dates from today or yesterday show the localized word and the time; other dates show day,
	 * month name and year with the time, all in the locale captured at construction. A new
	 * formatter is created on each call, so no SimpleDateFormat is shared between calls.
	 */
	protected String formatDateAndTime(Date date) {
		String result;
		
		if (DateUtils.isToday(date)) {
			SimpleDateFormat dest = new SimpleDateFormat("HH:mm", mLocale);
			result = getString("Date_Today") + " | " + dest.format(date); // "Today | 15:22"
		} else if (DateUtils.isYesterday(date)) {
			SimpleDateFormat dest = new SimpleDateFormat("HH:mm", mLocale);
			result = getString("Date_Yesterday") + " | " + dest.format(date); // "Yesterday | 10:03"
		} else {
			SimpleDateFormat dest = new SimpleDateFormat("dd MMM yyyy | HH:mm", mLocale);
			result = dest.format(date);
		}
		
		return result; 
	}

	public void setShowMarkdownLinks(boolean value) {
		mShowMarkdownLinks = value;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void setBaseUrl(String url) {
		mBaseUrl = prepareBaseUrl(url);
	}

	/**
	 * A blank url becomes "", and a missing trailing slash is added: "media" becomes "media/",
	 * while "media/" stays as it is.
	 */
	private static String prepareBaseUrl(String url) {
		String result;
		if (StringUtils.isBlank(url)) {
			result = "";
		} else if (!url.endsWith("/")) {
			result = url + "/";
		} else {
			result = url;
		}
		return result;
	}

	/**
	 * A non-blank name not already starting with the base URL gets it prepended: with base
	 * "media/", "a.png" becomes "media/a.png", and "media/a.png" is returned unchanged. With an
	 * empty base every name starts with it and is returned as is.
	 */
	public String addBaseUrl(String filename) {
		String result = filename;
		if (StringUtils.isNotBlank(filename)) {
			result = filename.startsWith(mBaseUrl) ? filename : mBaseUrl + filename;
		}
		return result;
	}

	/**
	 * Same rule with an explicit base, normalised by prepareBaseUrl first, so "media" and "media/"
	 * behave the same.
	 */
	public static String addBaseUrl(String filename, String baseUrl) {
		String result = filename;
		if (StringUtils.isNotBlank(filename)) {
			String base = prepareBaseUrl(baseUrl);
			result = filename.startsWith(base) ? filename : base + filename;
		}
		return result;
	}

	/**
	 * Writes two script functions into mHtml itself, so a script element must already be open
	 * there, e.g. by passing getHtmlStringBuilder() to startJavaScript. darkenColor expands
	 * three-digit hex, scales each channel by factor and clamps it to 0..255; e.g. "#ffffff" at
	 * 0.92 gives 235 per channel, "#ebebeb".
	 */
	protected void addDarkenColorForHoverFunction() {
		addLine("function darkenColor(hex, factor) {");
		addLine("    hex = hex.replace('#', '');");
		addLine("    if (hex.length === 3) {");
		addLine("        hex = hex.split('').map(function(c){ return c + c; }).join('');");
		addLine("    }");
		addLine("");
		addLine("    var r = parseInt(hex.substring(0,2), 16);");
		addLine("    var g = parseInt(hex.substring(2,4), 16);");
		addLine("    var b = parseInt(hex.substring(4,6), 16);");
		addLine("");
		addLine("    r = Math.round(r * factor);");
		addLine("    g = Math.round(g * factor);");
		addLine("    b = Math.round(b * factor);");
		addLine("");
		addLine("    r = Math.max(0, Math.min(255, r));");
		addLine("    g = Math.max(0, Math.min(255, g));");
		addLine("    b = Math.max(0, Math.min(255, b));");
		addLine("");
		addLine("    return '#' + ('0' + r.toString(16)).slice(-2)");
		addLine("               + ('0' + g.toString(16)).slice(-2)");
		addLine("               + ('0' + b.toString(16)).slice(-2);");
		addLine("}");
		addLine("");
		// setupHoverBlocks reads each element's computed background. A value that does not match
		// rgb( with three numbers, such as an rgba value, and pure black are both treated as
		// transparent, with #EEEEEE on hover. Otherwise the hover colour is the base darkened by
		// 0.92, e.g. rgb(200,100,50) is #c86432 and hovers as #b85c2e.
		addLine("function setupHoverBlocks(selector) {");
		addLine("    var blocks = document.querySelectorAll(selector);");
		addLine("");
		addLine("    blocks.forEach(function(el) {");
		addLine("        var bg = window.getComputedStyle(el).backgroundColor;");
		addLine("        var m = bg.match(/rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)/);");
		addLine("");
		addLine("        var baseHex = null;");
		addLine("        var hoverHex = null;");
		addLine("");
		addLine("        if (!m) {");
		addLine("            baseHex = 'transparent';");
		addLine("            hoverHex = '#EEEEEE';");
		addLine("        } else {");
		addLine("            var r = parseInt(m[1]);");
		addLine("            var g = parseInt(m[2]);");
		addLine("            var b = parseInt(m[3]);");
		addLine("");
		addLine("            if (r === 0 && g === 0 && b === 0 && bg.indexOf('rgba') === -1) {");
		addLine("                baseHex = 'transparent';");
		addLine("                hoverHex = '#EEEEEE';");
		addLine("            } else {");
		addLine("                baseHex = '#' +");
		addLine("                    ('0' + r.toString(16)).slice(-2) +");
		addLine("                    ('0' + g.toString(16)).slice(-2) +");
		addLine("                    ('0' + b.toString(16)).slice(-2);");
		addLine("                hoverHex = darkenColor(baseHex, 0.92);");
		addLine("            }");
		addLine("        }");
		addLine("");
		addLine("        el.dataset.baseBg = baseHex;");
		addLine("        el.dataset.hoverBg = hoverHex;");
		addLine("");
		addLine("        el.addEventListener('mouseenter', function() {");
		addLine("            el.style.backgroundColor = el.dataset.hoverBg;");
		addLine("        });");
		addLine("");
		addLine("        el.addEventListener('mouseleave', function() {");
		addLine("            if (el.dataset.baseBg === 'transparent')");
		addLine("                el.style.backgroundColor = 'transparent';");
		addLine("            else");
		addLine("                el.style.backgroundColor = el.dataset.baseBg;");
		addLine("        });");
		addLine("    });");
		addLine("}");
	}

	public boolean hasCssCalcSupport() {
		return mCssCalcSupport;
	}

	public void setCssCalcSupport(boolean value) {
		mCssCalcSupport = value;
	}

}

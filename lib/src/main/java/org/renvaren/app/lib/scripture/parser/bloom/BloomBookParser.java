/*
 * Turns an HTML book document into chapters, one for each included page div, and rewrites the
 * book's CSS for display. addChaptersFromBloomBook scans div, span and img tags with a regex and
 * collects the image, motion rectangles, duration, narration span ids and background audio of the
 * current page. When the next page div opens, it flushes the previous page: the page HTML is
 * wrapped with the document's head, stripped of hidden elements and unwanted attributes and class
 * names, and stored as the next chapter along with its image and audio. All results go into the
 * shared Book in mBook. processCss works on its own, dropping comments, page-size rules,
 * font-family and certain layout declarations.
 */
package org.renvaren.app.lib.scripture.parser.bloom;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.config.style.StyleDeclarations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.BackgroundAudioMode;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.xml.sax.Attributes;

public class BloomBookParser {
	
	/**
	 * Target that receives chapters, audio entries and the book type; setBook redirects every
	 * later call to another Book.
	 */
	private Book mBook;
	
	public BloomBookParser(Book book) {
		mBook = book;
	}

	public Book getBook() {
		return mBook;
	}

	public void setBook(Book book) {
		mBook = book;
	}

	/**
	 * A plain substring test over the whole text, so the marker counts wherever it appears.
	 */
	public static boolean isBloomBook(String html) {
		return html.contains("BloomFormatVersion");
	}

	/**
	 * Pages are found only at opening divs whose class contains "bloom-page", and each page runs
	 * up to the next such div. chapterIndex advances only for included pages, so a cover, story
	 * pages A and B, and back matter yield chapters 1 and 2.
	 */
	public void addChaptersFromBloomBook(String html, AudioSource audioSource) {
		String head = getHtmlHead(html);
		int chapterIndex = 1;
		String imgFilename = null;
		ImageMotion imgMotion = null;
		String backgroundAudio = null;
		String backgroundVolume = null;
		String pageDuration = null;
		List<String> audioNarrationIds = new ArrayList<String>();
		
		// Group 1 is the closing slash, group 2 the tag name, and group 3 the raw attribute text;
		// closing tags also reach the branches below but carry no attributes.
		Pattern p = Pattern.compile("<(/?)(div|span|img)(.*?)>");
		Matcher m = p.matcher(html);
		// -1 means no page div has been seen yet, so the "> 0" checks never flush content from
		// before the first page.
		int prevStartPos = -1;
		
		// Applies to the page that started at prevStartPos, decided from that page div's own
		// classes.
		boolean includeNextPage = true;
		while (m.find()) {
			String tagStr = m.group(2);
			boolean isDiv = tagStr.equalsIgnoreCase("div");
			boolean isSpan = tagStr.equalsIgnoreCase("span");
			boolean isImg = tagStr.equalsIgnoreCase("img");
			
			String attrsStr = m.group(3);
			Attributes attrs = XmlUtils.getXmlAttributesFromString(attrsStr);
			String classAttr = attrs.getValue("class");
			if (classAttr == null) {
				classAttr = "";
			}
			
			if (isDiv && classAttr.contains("bloom-page")) {
				int startPos = m.start();
				// Flush the previous page with the values gathered since it opened, before they
				// are reset for the new page.
				if (includeNextPage && prevStartPos > 0) {
					String page = html.substring(prevStartPos, startPos-1);
					Chapter chapter = addPageFromBloomBook(head, page, chapterIndex);
					addImageAndMotionIfAny(chapter, imgFilename, imgMotion);
					addAudioIfAny(chapter, backgroundAudio, backgroundVolume, pageDuration, audioNarrationIds, audioSource);
					chapterIndex++;
				}
				// Reset the per-page state; background audio and volume come from the page div
				// itself, so they are read here rather than from nested tags.
				prevStartPos = startPos;
				includeNextPage = isPageIncluded(classAttr);
				imgFilename = null;
				imgMotion = null;
				pageDuration = null;
				audioNarrationIds.clear();
				backgroundAudio = decodeFilename(attrs.getValue("data-backgroundaudio"));
				backgroundVolume = attrs.getValue("data-backgroundaudiovolume");
			} else if (isDiv && classAttr.contains("bloom-backgroundImage")) {
				String styleValue = attrs.getValue("style");
				// Convert HTML-escaped quotes to single quotes.
				String styleValMod = styleValue.replaceAll("&quot;", "'");
				StyleDeclarations decls = new StyleDeclarations(styleValMod);
				String img = decls.getPropertyValue("background-image");
				if (StringUtils.isNotBlank(img)) {
					// Reassigning p does not disturb the outer loop, because m already holds its
					// own compiled pattern. For url(&quot;a%20b.jpg&quot;), the step above makes
					// it url('a%20b.jpg'), group 1 is a%20b.jpg, and decoding gives "a b.jpg".
					p = Pattern.compile("url\\('(.*?)'\\)");
					Matcher m2 = p.matcher(img);
					if (m2.find()) {
						imgFilename = decodeFilename(m2.group(1));
					}
				}
				String startRect = attrs.getValue("data-initialrect");
				// Motion exists only when a start rectangle is given; an end rectangle without one
				// is ignored.
				if (StringUtils.isNotBlank(startRect)) {
					imgMotion = new ImageMotion();
					imgMotion.setStartRect(startRect);
				}
				String endRect = attrs.getValue("data-finalrect");
				if (StringUtils.isNotBlank(endRect) && imgMotion !=  null) {
					imgMotion.setEndRect(endRect);
				}
				pageDuration = attrs.getValue("data-duration");
				getBook().setBookType(BookType.PICTURE_STORY);
			} else if (isImg) {
				String src = attrs.getValue("src");
				// An img src fills the filename only if none is set for this page, while a
				// background-image div always overwrites it.
				if (StringUtils.isNotBlank(src) && imgFilename == null) {
					imgFilename = decodeFilename(src);
				}
			} else if (isSpan && classAttr.contains("audio-sentence")) {
				String id = attrs.getValue("id");
				// Ids are kept in document order, blank ones included; those later map to an empty
				// filename.
				audioNarrationIds.add(id);
			}
		}
		// The last page runs to the end of the text; the closing document tags are removed because
		// the page is re-wrapped in its own html and body.
		if (includeNextPage && prevStartPos > 0) {
			String page = html.substring(prevStartPos);
			page = page.replace("</html>", "");
			page = page.replace("</body>", "");
			Chapter chapter = addPageFromBloomBook(head, page, chapterIndex);
			addImageAndMotionIfAny(chapter, imgFilename, imgMotion);
			addAudioIfAny(chapter, backgroundAudio, backgroundVolume, pageDuration, audioNarrationIds, audioSource);
		}
	}

	/**
	 * Null passes through unchanged; URL decoding turns %20 and '+' into spaces.
	 */
	private String decodeFilename(String filename) {
		String result = filename;
		try {
			if (filename != null) {
				result = URLDecoder.decode(filename, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			// shouldn't happen
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Class tests are substrings, so a class such as "coverColor" also excludes a page.
	 */
	private boolean isPageIncluded(String pageClasses) {
		boolean isCoverPage = pageClasses.contains("cover");
		boolean isTitlePage = pageClasses.contains("titlePage");
		boolean isFrontMatter = pageClasses.contains("bloom-frontMatter");
		boolean isBackMatter = pageClasses.contains("bloom-backMatter");
		return !isCoverPage && !isTitlePage && !isFrontMatter && !isBackMatter;
	}

	/**
	 * Values already on the chapter are kept; otherwise motion is set even when it is null.
	 */
	private void addImageAndMotionIfAny(Chapter chapter, String imgFilename, ImageMotion imgMotion) {
		if (!chapter.hasImage() && StringUtils.isNotBlank(imgFilename)) {
			chapter.setImageFilename(imgFilename);
		}
		if (!chapter.hasImageMotion()) {
			chapter.setImageMotion(imgMotion);
		}
	}

	/**
	 * Does nothing if the chapter already has AudioInfo. Narration files named id + ".mp3" are
	 * added only when the book's associated files list that name. A volume of "0.5" becomes 50,
	 * and a value of 0 or less leaves the volume unset. A page without its own background audio
	 * continues the previous one if the book has any background audio files.
	 */
	private void addAudioIfAny(Chapter chapter, String backgroundAudio, String backgroundVolume,
			String pageDuration, List<String> audioNarrationIds, AudioSource audioSource) {
		AudioInfo audioInfo = chapter.getAudioInfo();
		if (audioInfo == null) {
			audioInfo = getBook().addAudio(chapter.getChapterNumber());
			if (StringUtils.isNotBlank(pageDuration)) {
				audioInfo.setDurationSeconds(pageDuration);
			}
			for (String id : audioNarrationIds) {
				String audioFilename = getAudioFilenameFromNarrationId(id);
				if (mBook.getAssociatedHtmlFiles().hasFilename(audioFilename) && StringUtils.isNotBlank(audioFilename)) {
					AudioFileInfo info = audioInfo.addAudioFile(audioFilename);
					info.setId(id);
					if (audioSource != null) {
						info.setAudioSourceId(audioSource.getId());
					}
				}
			}
			if (StringUtils.isNotBlank(backgroundAudio)) {
				audioInfo.getBackgroundAudioFile().setFilename(StringUtils.filenameWithoutPath(backgroundAudio));
				if (audioSource != null) {
					audioInfo.getBackgroundAudioFile().setAudioSourceId(audioSource.getId());
				}
				audioInfo.setBackgroundAudioMode(BackgroundAudioMode.PLAY_FILE);
				if (StringUtils.isNotBlank(backgroundVolume)) {
					double vol = audioInfo.getDoubleFromString(backgroundVolume);
					if (vol > 0d) {
						audioInfo.getBackgroundAudioFile().setVolume((int) (vol * 100));
					}
				}
			} else if (getBook().hasBackgroundAudioFiles()) {
				audioInfo.setBackgroundAudioMode(BackgroundAudioMode.CONTINUE_FROM_PREVIOUS);
			}
		}
	}

	private String getAudioFilenameFromNarrationId(String narrationId) {
		// "i12" gives "i12.mp3"; a blank id gives "".
		return StringUtils.isNotBlank(narrationId) ? narrationId + ".mp3" : "";
	}

	/**
	 * Every chapter reuses the same head, so its stylesheet links apply to each page. Hidden
	 * elements are removed before class names are stripped, because that removal depends on
	 * classes such as bloom-editable which the second pass deletes.
	 */
	private Chapter addPageFromBloomBook(String head, String page, int chapterIndex) {
		String NEWLINE = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("<html>").append(NEWLINE);
        sb.append(head).append(NEWLINE);
        sb.append("<body class=\"story\">").append(NEWLINE);
        String pageToUse = removeHiddenElements(page);
        pageToUse = removeUnwantedAttributesAndClassNames(pageToUse);
        sb.append(pageToUse).append(NEWLINE);
        sb.append("</body>").append(NEWLINE);
        sb.append("</html>");
        
        Chapter chapter = getBook().getOrAddChapter(chapterIndex);
        chapter.setContentHtml(sb.toString());
        return chapter;
	}

	/**
	 * DOTALL lets the head span lines; only a bare lowercase <head> tag matches, otherwise the
	 * result is "".
	 */
	private String getHtmlHead(String html) {
		String result = "";
		Pattern p = Pattern.compile("<head>.*?</head>", Pattern.DOTALL);
		Matcher m = p.matcher(html);
		if (m.find()) {
			result = m.group(0);
		}
		return result;
	}
	public String processCss(String cssFilename, String input) {
		String filename = StringUtils.filenameWithoutPath(cssFilename);
		String css = removeComments(input);
		Pattern p = Pattern.compile("(.*?)\\s?\\{(.*?)}(\\s*})?", Pattern.DOTALL);
		Matcher m = p.matcher(css);
		StringBuffer sb = new StringBuffer(css.length());
		while (m.find()) {
			String style = m.group(1).trim();
			if (isIncludeStyle(style)) {
				String defs = m.group(2);
				defs = processCssDefinitions(filename, style, defs);
				String replace = "\n" + style + " { " + defs + "}";
				if (StringUtils.isNotBlank(m.group(3))) {
					replace += "\n}";
				}
				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			} else {
				m.appendReplacement(sb, "");
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Runs first so that braces, colons or semicolons inside comments cannot split rules or
	 * declarations.
	 */
	private String removeComments(String input) {
		Pattern p = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
		Matcher m = p.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(""));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * Selectors containing any of these names as a substring are dropped whole from the CSS.
	 */
	private static final String[] OMIT_STYLES = {
		"A5Portrait",
		"A5Landscape",
		"B5Portrait",
		"A4Landscape",
		"A4Portrait",
		"A6Portrait",
		"A6Landscape",
		"QuarterLetterPortrait",
		"QuarterLetterLandscape",
		"HalfLetterPortrait",
		"HalfLetterLandscape",
		"LetterPortrait",
		"LetterLandscape",
		"HalfLegalPortrait",
		"HalfLegalLandscape",
		"LegalPortrait",
		"LegalLandscape",
	};
	private boolean isIncludeStyle(String style) {
		boolean result = true;
		for (String omit : OMIT_STYLES) {
			if (style.contains(omit)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Text between declarations, such as a nested "body {", is kept by appendReplacement;
	 * font-family is always removed, and every other declaration is filtered by
	 * processBloomStyles.
	 */
	private String processCssDefinitions(String cssFilename, String style, String input) {
		Pattern p = Pattern.compile("([-\\w]*)\\s*:\\s*(.*?)\\s*;");
		Matcher m = p.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			String param = m.group(1);
			String replace = "";
			if (param.equalsIgnoreCase("font-family")) {
				replace = "";
			} else {
				replace = m.group(0);
				replace = processBloomStyles(cssFilename, style, param, replace);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Matches exact selectors, except that the left offset is dropped for any selector containing
	 * .marginBox.
	 */
	private String processBloomStyles(String cssFilename, String style, String param, String defaultValue) {
		String replace = defaultValue;
		if (style.equals("div.bloom-page") && param.equals("display")) {
			replace = "";
		} else if (style.equals("div.bloom-page") && param.equals("border-bottom")) {
			replace = "";
		} else if (style.equals("@media screen") && param.equals("background-color")) {
			replace = "";
		} else if (style.equals(".marginBox") && param.equals("position")) {
			replace = "";
		} else if (style.contains(".marginBox") && param.equals("left")) {
			replace = "";
		} else if (style.equals("*") && param.equals("font-size")) {
			replace = "";
		}
		return replace;
	}
	
	/**
	 * Half-open range [start, end) of character offsets in the string being edited.
	 */
	private class Section {
		private int mStart;
		private int mEnd;
		public Section(int start, int end) {
			mStart = start;
			mEnd = end;
		}
		public int getStart() {
			return mStart;
		}
		public int getEnd() {
			return mEnd;
		}
	}

	/**
	 * Tracks div and span depth. A hidden div records its depth and start offset, and the closing
	 * tag that brings depth back to that value ends the section, nested content included. For div,
	 * bloom-editable div, div, and then three closes, the marked depth is 2: the first close, at
	 * depth 3, is skipped, and the second one ends the section. While a removal is pending, no new
	 * one starts, so sections never overlap.
	 */
	private String removeHiddenElements(String html) {
		List<Section> toRemove = new ArrayList<Section>();
		int divLevel = 0;
		int spanLevel = 0;
		Pattern p = Pattern.compile("<(/?)(div|span|img)(.*?)>");
		Matcher m = p.matcher(html);
		int divLevelToRemove = 0;
		int divLevelToRemoveStartPos = 0;
		int spanLevelToRemove = 0;
		int spanLevelToRemoveStartPos = 0;
		while (m.find()) {
			String closeStr = m.group(1);
			boolean isClosing = StringUtils.isNotBlank(closeStr);
			String tagStr = m.group(2);
			boolean isDiv = tagStr.equalsIgnoreCase("div");
			boolean isSpan = tagStr.equalsIgnoreCase("span");
			if (!isClosing) {
				if (isDiv) {
					divLevel++;
				} else if (isSpan) {
					spanLevel++;
				}
				String attrsStr = m.group(3);
				Attributes attrs = XmlUtils.getXmlAttributesFromString(attrsStr);
				String classAttr = attrs.getValue("class");
				if (classAttr == null) {
					classAttr = "";
				}
				String langAttr = attrs.getValue("lang");
				if (langAttr == null) {
					langAttr = "";
				}
				
				if (isDiv && divLevelToRemove == 0 && isDivHidden(classAttr, langAttr)) {
					divLevelToRemove = divLevel;
					divLevelToRemoveStartPos = m.start();
				} else if (isSpan && spanLevelToRemove == 0 && isSpanHidden(classAttr, langAttr)) {
					spanLevelToRemove = spanLevel;
					spanLevelToRemoveStartPos = m.start();
				}
			} else {
				if (isDiv) {
					if (divLevelToRemove == divLevel) {
						int divLevelToRemoveEndPos = m.end();
						toRemove.add(new Section(divLevelToRemoveStartPos, divLevelToRemoveEndPos));
						divLevelToRemove = 0;
					}
					divLevel--;
				} else if (isSpan) {
					if (spanLevelToRemove == spanLevel) {
						int spanLevelToRemoveEndPos = m.end();
						toRemove.add(new Section(spanLevelToRemoveStartPos, spanLevelToRemoveEndPos));
						spanLevelToRemove = 0;
					}
					spanLevel--;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		int fromPos = 0;
		for (Section section : toRemove) {
			// Sections are in document order and do not overlap, so copying the gaps between them
			// rebuilds the text.
			sb.append(html.substring(fromPos, section.getStart()));
			fromPos = section.getEnd();
		}
		sb.append(html.substring(fromPos));
		String modifiedHtml = sb.toString();
		// (?m) makes ^ match at each line start, so lines left blank by the removals disappear.
		modifiedHtml = modifiedHtml.replaceAll("(?m)^[ \t]*\r?\n", "");
		return modifiedHtml;
	}

	/**
	 * A bloom-editable div stays only when it also carries bloom-visibility-code-on; the other
	 * listed classes hide a div unconditionally.
	 */
	private boolean isDivHidden(String classAttr, String langAttr) {
		boolean remove = classAttr.contains("bloom-editable") &&
				!classAttr.contains("bloom-visibility-code-on");
		if (!remove) {
			remove = classAttr.contains("box-header-off");
		}
		if (!remove) {
			remove = classAttr.contains("pageLabel") ||
					classAttr.contains("pageDescription");
		}
		if (!remove) {
			remove = classAttr.contains("split-pane-divider");
		}
		if (!remove) {
			remove = classAttr.contains("bloom-imageContainer");
		}
		return remove;
	}
	
	private boolean isSpanHidden(String classAttr, String langAttr) {
		return false;
	}
	
	/**
	 * Only name="value" attributes with double quotes and leading whitespace match. A hidden
	 * attribute is cut together with that leading space, and a hidden class name together with one
	 * following space. Match offsets are made absolute by adding m.start(3) and m2.start(2). The
	 * class "bloom-page numberedPage A5Portrait" empties to class="", which is then removed;
	 * "bloom-page side-right" keeps "side-right".
	 */
	private String removeUnwantedAttributesAndClassNames(String html) {
		List<Section> toRemove = new ArrayList<Section>();
		Pattern p = Pattern.compile("<(/?)(div|span|img)(.*?)>");
		Matcher m = p.matcher(html);
		while (m.find()) {
			String closeStr = m.group(1);
			boolean isClosing = StringUtils.isNotBlank(closeStr);
			if (!isClosing) {
				String attrsStr = m.group(3);
				if (StringUtils.isNotBlank(attrsStr)) {
					Pattern p2 = Pattern.compile("\\s(\\S+)=\\\"(.*?)\\\"");
					Matcher m2 = p2.matcher(attrsStr);
					while (m2.find()) {
						String attrName = m2.group(1);
						if (isAttrHidden(attrName)) {
							int startPos = m.start(3);
							toRemove.add(new Section(startPos + m2.start(), startPos + m2.end()));
						} else if (attrName.equalsIgnoreCase("class")) {
							Pattern p3 = Pattern.compile("(\\S+)(\\s?)");
							Matcher m3 = p3.matcher(m2.group(2));
							while (m3.find()) {
								String className = m3.group(1);
								if (isClassNameHidden(className)) {
									int startPos = m.start(3) + m2.start(2);
									toRemove.add(new Section(startPos + m3.start(), startPos + m3.end()));
								}
							}
						}
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		int fromPos = 0;
		for (Section section : toRemove) {
			String nextBlock = html.substring(fromPos, section.getStart());
			sb.append(nextBlock);
			fromPos = section.getEnd();
		}
		sb.append(html.substring(fromPos));
		String modifiedHtml = sb.toString();
		modifiedHtml = modifiedHtml.replaceAll(" class=\"\"", "");
		modifiedHtml = StringUtils.recursiveReplaceAll(modifiedHtml, "<div>\\s*</div>", "");
		return modifiedHtml;
	}
	
	/**
	 * Whole class names compared case-insensitively, unlike the substring test used for
	 * OMIT_STYLES.
	 */
	private static final String[] HIDDEN_CLASS_NAMES = {
		"bloom-editable",
		"bloom-page",
		"cke_contents_ltr",
		"cke_editable_inline",
		"cke_editable",
		"cke_focus",
		"marginBox",
		"numberedPage",
		"position-top",
		"position-bottom",
		"split-pane-component-inner",
		"split-pane-component",
		"split-pane-resize-shim",
		"split-pane",
		"horizontal-percent",
		"bloom-translationGroup",
		"A5Portrait",
		"A5Landscape",
		"B5Portrait",
		"A4Landscape",
		"A4Portrait",
		"A6Portrait",
		"A6Landscape",
		"QuarterLetterPortrait",
		"QuarterLetterLandscape",
		"HalfLetterPortrait",
		"HalfLetterLandscape",
		"LetterPortrait",
		"LetterLandscape",
		"HalfLegalPortrait",
		"HalfLegalLandscape",
		"LegalPortrait",
		"LegalLandscape",
		"Device16x9Landscape",
		"Device16x9Portrait"
	};
	private boolean isClassNameHidden(String className) {
		boolean result = false;
		for (String omit : HIDDEN_CLASS_NAMES) {
			if (className.equalsIgnoreCase(omit)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Attribute names compared case-insensitively; dropping style also removes every inline style
	 * from the page content.
	 */
	private static final String[] HIDDEN_ATTRIBUTES = {
		"aria-label",
		"aria-describedby",
		"data-hasqtip",
		"data-hint",
		"data-default-languages",
		"data-languagetipcontent",
		"data-pagelineage",
		"data-page",
		"contenteditable",
		"recordingmd5",
		"spellcheck",
		"min-height",
		"min-width",
		"role",
		"style",
		"tabindex"
	};
	private boolean isAttrHidden(String attrName) {
		boolean result = false;
		for (String omit : HIDDEN_ATTRIBUTES) {
			if (attrName.equalsIgnoreCase(omit)) {
				result = true;
				break;
			}
		}
		return result;
	}
}

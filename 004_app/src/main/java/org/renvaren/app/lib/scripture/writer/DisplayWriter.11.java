package org.renvaren.app.lib.scripture.writer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageZoomType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlUtils;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.config.CallerType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.CrossRef;
import org.renvaren.app.lib.scripture.library.Footnote;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Note;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttributes;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;

/**
 * Generates the HTML used to display books and other text.
 */
public class DisplayWriter extends TextWriter {
	private AppLibrary mLibrary;
	private Book mCurrentBook = null;
	private BookCollection mCurrentBookCollection = null;
	private Config mConfig;
	private boolean mShowIllustrations = false;
	private boolean mZoomIllustrations = false;
	private boolean mShowCrossRefs;
	private boolean mShowScriptureLinks;
	private CallerType mCrossRefCallerType;
	private List<String> mIllustrationFilenames = null;

	private String mSepChapterVerse;
	private String mVerseRangeSep;

	private final String mWordMedialPunctuation;
	private final String mNumberMedialPunctuation;
	private boolean mFootnoteScriptureRefsProcessed;

	private boolean mIsScriptureText = false;

	private String processCrossRefs(String input, Book book, Links links) {
		if (!mShowCrossRefs)
			return removeCrossRefs(input);

		// first, find all the xref text
		Matcher m = getCrossRefPattern().matcher(input);
		StringBuffer sb = new StringBuffer((int)(input.length()));
		while (m.find()) {
			// Group 3 holds the caller style. "-" means no caller is shown and "+" means an
			// automatically generated caller.
			String callerStyle = (m.group(3) != null) ? m.group(3).trim() :	"";
			// if we are in "no-caller-to-auto" mode, then set the callerStyle
			// to be auto-generated
			if (callerStyle.equals("-") &&
					mCurrentBookCollection != null &&
					mCurrentBookCollection.getFeatures().hasFeature(
					"crossref-caller-no-caller-to-auto")) {
				callerStyle = "+";
			}
			String replace;
			// cross references with callerStyle "-" are not shown
			// when the caller type is the default one
			if (callerStyle.equals("-") &&
					mCrossRefCallerType == CallerType.DEFAULT) {
				replace = "";
			} else {
				String text = m.group(4);
				// The cross reference is registered in links before the export type is checked.
				// This happens even for EPUB, where nothing is output.
				int crossRefIndex = links.addCrossReference(text, book);
				String caller = getCrossRefCaller(callerStyle);
				switch (mExportType) {
					case APP:
						String link = "<a href=\"X-" + crossRefIndex +
								"\"><sup>" + caller +
								"</sup></a>";
						replace = span("footnote", link);
						break;
					case HTML:
						replace = "<span class=\"footnote selectable\" id=\"X-" + crossRefIndex +
								"\"><sup>" + caller + "</sup></span>";
						break;
					case EPUB:
					default:
						// no cross references in an epub
						replace = "";
						break;
				}
			}
			// quoteReplacement keeps any '$' or '\' in the generated HTML from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String processReferences(String input, Links links,
			BookCollection bc, Book book) {

		if (!mShowScriptureLinks) {
			// remove formatting for scripture links, but don't make links
			return removeReferences(input);
		}

		// Note: We keep the original vs. the adjusted chapterVerseSeparator
		// so that we can tell what was in the original text, in case it differs
		// from the adjusted one.
		String originalSepChapterVerse = mSepChapterVerse;
		// The separator is first adjusted for the whole input. Each match then saves it, adjusts
		// it for its own reference, and restores it.
		setSepChapterVerse(getChapterVerseSeparatorFromReferenceText(input,
			originalSepChapterVerse));

		Matcher m = getReferencePattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());

		// Process each reference
		while (m.find()) {
			String ref = m.group(2);
			String attrStr = m.group(3);

			// Process the attribute part of the reference
			SfmAttributes sfmAttributes = new SfmAttributes(attrStr, "link-href");

			// if the reference has a link-href attribute, then
			// the text of the reference should be displayed
			// as the link text, and the "link-href" attribute value is the
			// reference that will be looked up to create the link.
			String linkRef = sfmAttributes.getAttributeValue("link-href");

			// If there was a link-href, then use that as target reference.
			// Otherwise, use the reference string found in the text.
			String targetRef = (StringUtils.isNotBlank(linkRef)) ? linkRef : ref;

			// If there was a link-href, we'll want to keep the original reference string
			// as the display text.
			String displayText = (StringUtils.isNotBlank(linkRef)) ? ref : null;

			// Save off the existing chapterVerse and verseRange separators,
			// since we want to substitute in the new ones before we process the reference,
			// but then we want to set back to the original ones afterwards.
			String savedSepChapterVerse = mSepChapterVerse;
			String savedVerseRangeSep = mVerseRangeSep;

			// If we are processing a link-href, use a chapter-verse separator of ":"
			// and a verse range separator "-".
			if (StringUtils.isNotBlank(linkRef)) {
				// link-href values always use ":" and "-", whatever separators the displayed text
				// uses.
				setSepChapterVerse(":");
				setVerseRangeSep("-");
			} else {
				// Otherwise, re-adjust the chapter-verse separator based on the input
				// reference text.
				setSepChapterVerse(getChapterVerseSeparatorFromReferenceText(targetRef,
					savedSepChapterVerse));
			}

			// Turn the scripture reference into a hyperlink.
			String replace = processScriptureRefLinks(targetRef, links, 
				bc, book, displayText);

			m.appendReplacement(sb, Matcher.quoteReplacement(replace));

			// Restore original chapter-verse and verse range separators
			setSepChapterVerse(savedSepChapterVerse);
			setVerseRangeSep(savedVerseRangeSep);
		}

		m.appendTail(sb);
		String result = sb.toString();
		// put back the original chapter:verse separator
		setSepChapterVerse(originalSepChapterVerse);
		return result;
	}

	private String formatFootnote(Footnote footnote, Links links, BookCollection bc, DisplayWriterInfo info) {
		return formatNote(footnote, links, bc, getFootnoteFormatPattern(), "ft", info);
	}

	private String formatCrossRef(CrossRef crossRef, Links links, BookCollection bc, DisplayWriterInfo info) {
		return formatNote(crossRef, links, bc, getCrossRefFormatPattern(), "xt", info);
	}

	private String formatNote(Note note, Links links, BookCollection bc, Pattern pattern, String defaultMarker,
			DisplayWriterInfo info) {
		String noteText = note.getText();
		Matcher m = pattern.matcher(noteText);
		StringBuffer sb = new StringBuffer(noteText.length());
		// The flag is reset for each note and set only once an xt section has been turned into
		// links.
		mFootnoteScriptureRefsProcessed = false;
		String prevMarker = "";
		// Feature lookups made while formatting this note use the note's collection. The previous
		// one is restored at the end.
		BookCollection savedBc = mCurrentBookCollection;
		mCurrentBookCollection = bc;
		readBookCollectionFeatures(bc, null);
		// The whole note is wrapped in a footnote-p div. Each fp marker closes it and opens a new
		// one, and the last one is closed after the loop.
		sb.append(startDiv("footnote-p"));
		while (m.find()) {
			String marker = m.group(1);
			String content = m.group(2);
			// A closing marker such as "\fq*" switches the following text back to the default
			// marker, "ft" or "xt".
			if (marker.endsWith("*")) {
				// closing marker: use the default marker for the following text
				marker = defaultMarker;
			} else {
				// Only the single space or no-break space separating the marker from its text is
				// dropped.
				if (content.startsWith(" ") || content.startsWith("\u00a0")) {
					content = content.substring(1);
				}
				if (!marker.equals("xt") && !marker.equals("+xt")) {
					content = processContentForLinksAndFormatting(bc, mCurrentBook, content, links, info);
				} else {
					// cross reference target text: turn each reference into a link
					String contentToMatch = "\\xt " + content + "\\xt*";
					String savedSepChapterVerseForMatch = mSepChapterVerse;
					setSepChapterVerse(getChapterVerseSeparatorFromReferenceText(contentToMatch,
							savedSepChapterVerseForMatch));
					Matcher m2 = getReferencePattern().matcher(contentToMatch);
					StringBuffer sb2 = new StringBuffer(content.length());
					while (m2.find()) {
						String ref = m2.group(2);
						String attrStr = m2.group(3);
						SfmAttributes sfmAttributes = new SfmAttributes(attrStr, "link-href");
						String linkRef = sfmAttributes.getAttributeValue("link-href");
						String targetRef = (StringUtils.isNotBlank(linkRef)) ? linkRef : ref;
						String displayText = (StringUtils.isNotBlank(linkRef)) ? ref : null;
						String savedSepChapterVerse = mSepChapterVerse;
						String savedVerseRangeSep = mVerseRangeSep;
						if (StringUtils.isNotBlank(linkRef)) {
							setSepChapterVerse(":");
							setVerseRangeSep("-");
						} else {
							setSepChapterVerse(getChapterVerseSeparatorFromReferenceText(targetRef,
									savedSepChapterVerse));
						}
						String replace = processScriptureRefLinks(targetRef, links, bc, note.getBook(), displayText);
						m2.appendReplacement(sb2, Matcher.quoteReplacement(replace));
						setSepChapterVerse(savedSepChapterVerse);
						setVerseRangeSep(savedVerseRangeSep);
					}
					m2.appendTail(sb2);
					content = sb2.toString();
					mFootnoteScriptureRefsProcessed = true;
					setSepChapterVerse(savedSepChapterVerseForMatch);
				}
			}
			String replace;
			if (marker.equals("fp")) {
				// new paragraph inside the note, continuing the previous style
				replace = endDiv() + startDiv("footnote-p") + span(prevMarker, content);
			} else {
				replace = span(marker, content);
				prevMarker = marker;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		sb.append(endDiv());
		mCurrentBookCollection = savedBc;
		return sb.toString();
	}

	private String processIllustrations(String input, Links links, DisplayWriterInfo info) {
		String result = input;
		if (mShowIllustrations && isImageDisplayedInBook(mCurrentBook)) {
			// first, find all the illustration markers
			Matcher m = getIllustrationPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			// prevEnd marks the end of the previous figure, so prevText is only the input between
			// figures. It is used to detect an audio link just before an image.
			int prevEnd = 0;
			while (m.find()) {
				String replace = "";
				String fig = m.group(1);
				String prevText = input.substring(prevEnd, m.start());
				String filename = "";
				String caption= "";
				String reference = "";
				List<String> sections = StringUtils.split(fig, '|');
				if (sections != null) {
					// if there are two sections and the second one contains "=",
					// then the first section is the caption and the second one holds
					// attributes: the filename in src= and the reference in ref=
					if (sections.size() == 2 && sections.get(1).contains("=")) {
						caption = sections.get(0); 
						String srcSection = sections.get(1);
						SfmAttributes attrs = new SfmAttributes(srcSection, null);
						filename = attrs.hasAttribute("src") ? attrs.getAttributeValue("src") : "";
						reference = attrs.hasAttribute("ref") ? attrs.getAttributeValue("ref") : "";
					} else {
						// the filename is expected to have its extension, but
						// the user may not have provided a filename. If
						// necessary, search for an item in the sections list
						// with an image type extension.

						if (sections.size() > 1) {
							// filename is expected to be second section
							filename = sections.get(1).trim();
							if (!FileType.isImage(filename))
								filename = "";
						}
						if (StringUtils.isBlank(filename)) {
							for (String section : sections) {
								String sectionTrimmed = section.trim();
								if (FileType.isImage(sectionTrimmed)) {
									filename = sectionTrimmed;
									break;
								}
							}
						}
						
						if (sections.size() > 5)
							caption = sections.get(5).trim();
						if (sections.size() > 6)
							reference = sections.get(6).trim();
					}
				}

				replace = replace + getHtmlForIllustrationInText(links, prevText, filename, caption, reference, info);

				m.appendReplacement(sb, Matcher.quoteReplacement(replace));

				prevEnd = m.end();
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		// remove any illustration markers that are left
		result = removeIllustrations(result);
		return result;
	}

	private String getHtmlForIllustrationInText(Links links, String prevText, String filename, String caption, String reference, DisplayWriterInfo info) {
		String result = "";
		String imageFilename = getIllustrationFilenameIgnoringExt(filename);
		// If no available file matches, the figure produces no HTML at all.
		if (imageFilename != null) {
			int imageIndex = links.addImage(imageFilename);
			String imageHtml;
			switch (mExportType) {
				case APP:
					// image preceded by an audio link - don't make it
					// a clickable image
					if (prevText.contains("audio-link")) {
						imageHtml = "<img src=\"" + imageFilename + "\" />";
					} else {
						Image image = mConfig.getIllustrations().getImageFromFilename(
								StringUtils.filenameWithoutPath(imageFilename));
						// An image's own zoom setting takes precedence. DEFAULT falls back to the
						// global zoom flag.
						ImageZoomType zoomType = (image != null) ?
								image.getZoomType() : ImageZoomType.DEFAULT;
						if (zoomType == ImageZoomType.ALLOW_ZOOM ||
								(zoomType == ImageZoomType.DEFAULT && mZoomIllustrations)) {
							imageHtml = "<a href=\"I-" + imageIndex + "\"><img src=\"" + imageFilename + "\" /></a>";
						} else {
							imageHtml = "<img src=\"" + imageFilename + "\" />";
						}
					}
					break;
				case HTML:
				case EPUB:
				default:
					imageHtml = "<img src=\"" + imageFilename + "\" />";
					break;
			}
			boolean isBlock = StringUtils.isNotBlank(caption) || isScriptureText();
			if (isBlock) {
				// A block div cannot sit inside an open paragraph div, so the paragraph is closed
				// and info is updated. It is not reopened here.
				if (info.isInParagraph()) {
					result += "</div>";
					info.setInParagraph(false);
				}
				result += startDiv("image-block");
				result += span("image", imageHtml);
				if (StringUtils.isNotBlank(caption)) {
					String captionToDisplay = caption;
					if (StringUtils.isNotBlank(reference)) {
						captionToDisplay += " (" + reference + ")";
					}
					result += div("caption", span("caption", captionToDisplay));
				}
				result += endDiv();
			} else {
				result += span("image", imageHtml);
			}
		}
		return result;
	}

	private boolean isScriptureText() {
		return mIsScriptureText;
	}

	public List<String> getIllustrationFilenames() {
		return mIllustrationFilenames;
	}

	public void setIllustrationFilenames(List<String> illustrationFilenames) {
		mIllustrationFilenames = illustrationFilenames;
	}

	public void updateAvailableIllustrations(BookCollection bc, Book book) {
		List<String> illustrations = mLibrary.getAllIllustrationFilenames(bc, book);
		setIllustrationFilenames(illustrations);
	}

	/**
	 * Gets the full path and filename of an available illustration for the
	 * current book collection and book, ignoring extension and case.
	 *
	 * @param filename the image filename
	 * @return null if no image found
	 */
	public String getIllustrationFilenameIgnoringExt(String filename) {
		return getIllustrationFilenameIgnoringExt(filename, mCurrentBookCollection, mCurrentBook);
	}

	/**
	 * Gets the full path and filename of an available illustration whose name,
	 * ignoring extension and case, matches the given filename either with
	 * the book collection/book prefix or without it.
	 *
	 * @param filename the image filename
	 * @return null if no image found
	 */
	public String getIllustrationFilenameIgnoringExt(String filename,
			BookCollection bc, Book book) {
		String result = null;
		// A null file list or a blank filename returns null.
		if (mIllustrationFilenames != null && StringUtils.isNotBlank(filename)) {
			String fnameWithoutExt = StringUtils.filenameWithoutExt(filename);
			String prefix = AppLibrary.getImageFilenamePrefix(bc, book);
			// Both the prefixed and the bare name are compared in one pass, so the first entry in
			// list order that matches either one wins. For example, "map.jpg" matches "MAP.png".
			String prefixFnameWithoutExt = prefix + fnameWithoutExt;
			for (String imageFilename : mIllustrationFilenames) {
				String imageFilenameWithoutExt = StringUtils.filenameWithoutExt(imageFilename);
				if (imageFilenameWithoutExt.equalsIgnoreCase(prefixFnameWithoutExt) ||
						imageFilenameWithoutExt.equalsIgnoreCase(fnameWithoutExt)) {
					result = getIllustrationFullPathAndFilename(imageFilename);
					break;
				}
			}
		}
		return result;
	}
	
	private String getFullImageFilename(String imgFilename, BookCollection bc, Book book) {
		String filename = imgFilename;
		if (bc != null && book != null && mIllustrationFilenames != null) {
			String imgPrefix = AppLibrary.getImageFilenamePrefix(bc, book);
			// This check is exact and case sensitive, unlike the lookup that ignores extension and
			// case.
			if (mIllustrationFilenames.contains(imgPrefix + imgFilename)) {
				filename = imgPrefix + imgFilename;
			}
		}
		return getIllustrationFullPathAndFilename(filename);
	}
	
	private String processContentForPhraseLevelAudioHighlighting(String input,
			String verseOrPageNumber, Annotation highlighting,
			DisplayWriterInfo info) {
		// Splits the text into sections at phrase ends and at word breaks
		// given by the timings, so that each section can be highlighted
		// during audio playback.
		int len = input.length();
		StringBuilder sb = new StringBuilder(len);
		Timings timings = info.getTimings();
		String extraPhraseEndChars = info.getExtraPhraseEndChars();

		int wordIndex = 0; // counts words inside a verse, starting at 1 for the first word inside the verse
		boolean isInWord = false;
		boolean inTag = false;
		String currentSpan = "";
		int timingIndex = timings.getTimingIndex(verseOrPageNumber, info.getCurrentPhraseTimingChar(),
				info.getTimingIndexToSearchFrom());
		// The index is stored so the next call searches forward from here rather than from the
		// start.
		info.setTimingIndexToSearchFrom(timingIndex);

		Timing nextTiming = timings.getNextTiming(timingIndex);
		for (int pos = 0; pos < len; pos++) {
			char c = input.charAt(pos);
			sb.append(c);
			// Splitting only happens while the next timing belongs to this verse or page. Once
			// those timings run out, the rest of the input stays in the current section.
			boolean hasMorePhraseTimings = nextTiming != null && 
				nextTiming.getVerse().equals(verseOrPageNumber);

			if (c == '<' && !inTag) {
				// check next char to see if this looks like a tag
				// (a letter or possibly "/")
				if (pos < len - 1) {
					char nextC = input.charAt(pos + 1);
					if (Character.isLetter(nextC) || nextC == '/') {
						// read the whole XML tag.
						String tag = XmlUtils.readXmlTag(input, pos);
						// A '<' that does not start a valid tag is treated as text. The '>' branch
						// only ends a tag when inTag was set.
						inTag = isValidXmlTag(tag);
						if (inTag) {
							if (tag.startsWith("<span")) {
								currentSpan = tag;
							} else if (tag.startsWith("</span>")) {
								currentSpan = "";
							}
						}
					}
				}
			} else if (c == '>' && inTag) {
				// end the tag (any other '<' and '>' characters will be part of the text)
				inTag = false;
			} else if (!inTag && pos == 0) {
				// first character of input
				if (PhraseListWriter.isCharInWord(input, 0, mWordMedialPunctuation,
						mNumberMedialPunctuation)) {
					wordIndex++;
					isInWord = true;
				}
			} else if (!inTag && pos > 0 && pos < len - 4 && hasMorePhraseTimings) {
				// Check for phrase end, or word break location

				// If we found an audio phrase end char,
				// we want the timingIndex to advance.
				boolean foundPhraseEndChar = nextTiming.hasPhraseIndex() &&
					isPhraseEndChar(c, extraPhraseEndChars);
				boolean foundWordBreak = false;

				if (foundPhraseEndChar) {
					if (mNumberMedialPunctuation.indexOf(c) >= 0) {
						// check followed character - if digit or space followed by digit
						// then not a sentence end
						// (e.g. 325,678.34 or Section 3.2.1)
						char prevC = input.charAt(pos - 1);
						if (Character.isDigit(prevC)) {
							char nextC = input.charAt(pos + 1);
							char nextPlus1C = input.charAt(pos + 2);
							if (Character.isDigit(nextC) ||
									(nextC == ' ' && Character.isDigit(nextPlus1C))) {
								foundPhraseEndChar = false;
							}
						}
					}
					if (c == '!' || c == '?') {
						// check followed character - if letter
						// then not a sentence end
						char nextC = input.charAt(pos + 1);
						if (Character.isLetter(nextC)) {
							foundPhraseEndChar = false;
						}
					}
					if (c == ';') {
						// if ';' is really an end-phrase char (not a semicolon when part of a html
						// entity specification), then we won't have one of the following before
						// the ';':
						// "&nbsp;" "&lt;" "&gt;"

						int ampPos = sb.lastIndexOf("&");
						if (ampPos >= 0) {
							int sbLen = sb.length();
							// The entities checked are at most 6 characters long and c is already
							// in sb. Looking back fewer than 8 characters therefore only catches
							// an "&" that belongs to this ';'.
							if ((sbLen - ampPos) < 8) {
								String seq =
									sb.subSequence(ampPos, sbLen).toString();
								if (seq.equals("&nbsp;") ||
										seq.equals("&lt;") || 
										seq.equals("&gt;")) {
									foundPhraseEndChar = false;
								}
							}
						}
					}
				}
				
				if (foundPhraseEndChar) {
					// Word counting restarts at every phrase end, so word indices in the timings
					// are relative to the current phrase.
					wordIndex = 0;
				}
			
				// If we didn't have a phrase break, check to see if this is now
				// a word break.
				if (!foundPhraseEndChar && nextTiming != null &&
						nextTiming.hasWordIndex()) {

					boolean isEndOfWord = false;
					if (PhraseListWriter.isCharInWord(input, pos + 1,
							mWordMedialPunctuation, mNumberMedialPunctuation)) {
						// encountered a character that is part of the word
						if (!isInWord) {
							isInWord = true;
							wordIndex++;
						}
					} else if (isInWord) {
						isEndOfWord = true;
						isInWord = false;
					}
					if (isEndOfWord) {
						// A break is made after the word before the timed word, so the new section
						// starts with that word. For example, a timing with word index 3 splits
						// when word 2 ends.
						if (wordIndex == nextTiming.getWordIndex().intValue() - 1) {
							foundWordBreak = true;
						}
					}
				}
				
				if (foundPhraseEndChar || foundWordBreak) {
					if (c == ' ' && foundPhraseEndChar) {
						// delete that trailing space character
						sb.setLength(sb.length() - 1);
						pos--;
					} else if (c == '\u0591') {
						// after this accent, keep the letters that follow it
						// in the current section
						for (; pos < len - 1; pos++) {
							if (Character.isAlphabetic(input.charAt(pos + 1))) {
								char nextC = input.charAt(pos + 1);
								sb.append(nextC);
							} else {
								break;
							}
						 }
					}

					// Don't let a <div> start with a space character (so that there
					// won't be a space at the beginning of the line when we're highlighting)
					// Check for any trailing quotation marks, parentheses, etc.
					if (pos < len - 1) {
						// 0 marks the end of the input for the checks in the loop below.
						char nextChar1 = (pos < len-1) ? input.charAt(pos + 1) : 0;
						char nextChar2 = (pos < len-2) ? input.charAt(pos + 2) : 0;
						while (isClosingSpeechChar(nextChar1) ||
								isClosingParenthesisChar(nextChar1) ||
								(nextChar1 != ' ' && isPhraseEndChar(nextChar1, extraPhraseEndChars)) ||
								nextChar1 == '>' ||
								(nextChar1 == ' ' && (isClosingSpeechCharAfterSpace(nextChar2) ||
									isClosingParenthesisChar(nextChar2) || nextChar2 == '>')) ||
								(nextChar1 == '<' && nextChar2 == '/' &&
									XmlUtils.readXmlTag(input, pos + 1).equals("</span>")) ||
								(nextChar1 == ' ' && nextChar2 == '<' &&
									XmlUtils.readXmlTag(input, pos + 2).equals("</span>"))
								) {
							if (nextChar1 == '<') {
								// must be a </span> (from above)
								sb.append("</span>");
								// pos + 1 is the '<' of "</span>", so adding 7 leaves pos on its
								// '>'. The next branch adds 8 to also cover the leading space.
								pos += 7;
								currentSpan = "";
							} else if (nextChar1 == ' ' && nextChar2 == '<') {
								// *must* be a </span> (from above)
								sb.append("</span>");
								pos += 8;
								currentSpan = "";
							} else if (nextChar1 == ' ') {
								sb.append(nextChar1).append(nextChar2);
								pos += 2;
							} else {
								sb.append(nextChar1);
								pos++;
							}
							if (pos < len - 1) {
								nextChar1 = input.charAt(pos + 1);
								nextChar2 = (pos < len-2) ? input.charAt(pos + 2) : 0;
							} else {
								break;
							}
						}
					}

					// keep going, and append any footnote links and punctuation
					// spans that follow this text
					String remaining = input.substring(pos + 1);
					while (remaining.startsWith("<span class=\"footnote") ||
							remaining.startsWith("<span class=\"punct")) {
						int endPos = remaining.indexOf("</span>");
						if (endPos <= 0) {
							break;
						}
						String footnoteLink = remaining.substring(0, endPos + 7);
						sb.append(footnoteLink);
						// pos now rests on the last character of the copied span, and "remaining"
						// starts just after it. Only text up to the first "</span>" is copied.
						pos += footnoteLink.length();
						remaining = input.substring(pos + 1);
					}

					// With fewer than 4 characters left, they are kept in the current section.
					// Setting pos to len - 1 ends the loop, and no new div is opened below.
					if (len - pos < 4) {
						// less than 4 characters left. Just add remaining input.
						sb.append(input.substring(pos + 1));
						pos = len - 1;
					}

					// Preserve the following spaces, which will be added *after*
					// the </div>, so they won't show up in highlighting.
					StringBuilder endSpaces = new StringBuilder();
					while (pos < len - 1 && input.charAt(pos + 1) == ' ') {
						endSpaces.append(' ');
						pos++;
					}

					// A new section is only started when input remains, so no empty div is emitted
					// at the end.
					if (pos < len - 1) {
						// we know that there is at least one char left in the input
						// close the previous div.
						// If we were in a span, we need to close span before ending
						// the div.
						if (StringUtils.isNotBlank(currentSpan)) {
							// The open span is closed before the div ends so the tags nest. The
							// same span tag is reopened at the start of the next section.
							sb.append("</span>");
						}
						sb.append("</div>");
						sb.append(endSpaces);

						String audioIdTag;
						if (foundPhraseEndChar) {
							String phraseIndexChar = info.getNextPhraseTimingChar();
							audioIdTag = Timing.buildLabel(verseOrPageNumber, phraseIndexChar);
							// point timingIndex to this new timing.
							timingIndex = timings.getTimingIndex(verseOrPageNumber, phraseIndexChar, timingIndex);
						} else {
							// must be a wordIndex
							audioIdTag = nextTiming.getLabel();
							// Word timings are assumed to follow each other directly in the
							// timings list.
							timingIndex++;
						}

						// start the new div, and begin with the span if there is one.
						startTextSection(sb, audioIdTag, highlighting, info);
						if (StringUtils.isNotBlank(currentSpan)) {
							sb.append(currentSpan);
						}

						// figure out what the next timing is if there is one.
						nextTiming = timings.getNextTiming(timingIndex);
						// The new section begins at a word boundary, so the next word character
						// counts as a new word.
						isInWord = false;
					} else {
						sb.append(endSpaces);
					}
				}
			}
		}

		return sb.toString();
	}

}

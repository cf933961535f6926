/*
 * Splits chapter text into labelled phrases and turns them into phrase lists in several text
 * layouts or a DOCX table, or writes them into a chapter's audio timings. Each list output and the
 * timing update go through getLabeledPhrases, which walks chapter elements, flushes buffered
 * phrases at each verse marker and at selected section headings, and splits content with
 * processContentForPhrases. addPhrasesToWordList then labels each phrase with the verse, the verse
 * plus a letter, or "." for invisible content, using mPhraseCharIndex, shared state reset per
 * chapter and per verse. PhrasesInfo flags are read at call time, so flags set on it after
 * construction still apply.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.media.LabeledPhrase;
import org.renvaren.app.lib.common.media.LabeledPhrases;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.docx.DocxWriter;
import org.renvaren.app.lib.common.xml.XmlUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.writer.TextWriter;

public class PhraseListWriter extends TextWriter {

	private final PhrasesInfo mPhrasesInfo;
	private final Markers mMarkers;
	private String mPhraseEndChars;
	private String mClosingSpeechChars;
	private String mClosingSpeechCharsAfterSpace;
	private String mClosingSpeechCharsRtl;
	private String mClosingSpeechCharsAfterSpaceRtl;
	private String mClosingParenthesisChars;
	/**
	 * Position of the next phrase letter within the current verse; reset at chapter start and at
	 * each verse marker but not at section headings, so phrases after a heading in the same verse
	 * continue the letter sequence.
	 */
	private int mPhraseCharIndex = 0;
	private String mWordMedialPunctuation;
	private String mNumberMedialPunctuation;

	public PhraseListWriter(PhrasesInfo info, Markers markers) {
		mPhrasesInfo = info;
		mMarkers = markers;
		init();
	}

	/**
	 * Phrase letters are always on here, and section headings become their own phrases only when
	 * the chapter's timings include heading-level timings; a null book gives no audio info, so the
	 * heading flag keeps the PhrasesInfo default.
	 */
	public PhraseListWriter(AppLibrary library, BookCollection bc, Book book, Chapter chapter) {
		AudioInfo audioInfo = book != null ? book.getAudioInfo(chapter) : null;
		PhrasesInfo phrasesInfo = new PhrasesInfo();
		String phraseEndChars = library.getFeatureValue(bc, book, "audio-phrase-end-chars");
		phrasesInfo.setPhraseEndingChars(phraseEndChars);
		phrasesInfo.setBook(book);
		phrasesInfo.setLibrary(library);
		phrasesInfo.setIncludeAbcInPhraseMarkers(true);
		if (audioInfo != null && audioInfo.hasTimings()) {
			phrasesInfo.setIncludeSectionHeadings(audioInfo.getTimings().hasHeadingLevelTimings());
		}
		mPhrasesInfo = phrasesInfo;
		mMarkers = library.getConfig().getMarkers();
		init();
	}

	/**
	 * The phrase end set is copied from PhrasesInfo once, so later changes to those characters on
	 * that object are not seen, unlike its other flags; the after-space sets differ from the plain
	 * ones by lacking the straight double quote.
	 */
	private void init() {
		mPhraseEndChars = prepareAudioPhraseEndChars(mPhrasesInfo.getPhraseEndingChars());
		mClosingSpeechChars = "\u2019\u201d\u00bb\u203a\"";
		mClosingSpeechCharsAfterSpace = "\u2019\u201d\u00bb\u203a";
		mClosingParenthesisChars = ")]";
		mClosingSpeechCharsRtl = "\u2018\u201c\u00ab\u2039\"";
		mClosingSpeechCharsAfterSpaceRtl = "\u2018\u201c\u00ab\u2039";
		mWordMedialPunctuation = ".-'\u2019";
		mNumberMedialPunctuation = ".,:-;";
	}

	public static String prepareAudioPhraseEndChars(String inputChars) {
		// Input must not be null; spaces are removed before the escape is expanded, otherwise the
		// spaces it produces would be removed too, e.g. ". ! \s" becomes ".! " before character
		// codes are converted.
		String chars = inputChars;
		chars = chars.replace(" ", "");
		// \s in the input stands for a space character
		chars = chars.replace("\\s", " ");
		chars = StringUtils.convertCharCodesToString(chars);
		return chars;
	}

	public List<String> getPhraseListForTabDelimited(Book book, Chapter chapter) {
		LabeledPhrases lps = getLabeledPhrases(book, chapter);
		List<String> list = new ArrayList<>();
		for (LabeledPhrase lp : lps) {
			list.add(lp.getLabel() + "\t" + lp.getPhrase());
		}
		return list;
	}

	public List<String> getPhraseListCsv(Book book, Chapter chapter) {
		LabeledPhrases lps = getLabeledPhrases(book, chapter);
		List<String> list = new ArrayList<>();
		for (LabeledPhrase lp : lps) {
			// Quotes inside a phrase are doubled, as CSV requires inside quoted fields.
			list.add("\"" + lp.getLabel() + "\",\"" + lp.getPhrase().replace("\"", "\"\"") + "\"");
		}
		return list;
	}

	public List<String> getPhraseListForAeneas(Book book, Chapter chapter) {
		LabeledPhrases lps = getLabeledPhrases(book, chapter);
		List<String> list = new ArrayList<>();
		for (LabeledPhrase lp : lps) {
			list.add(lp.getLabel() + "|" + lp.getPhrase());
		}
		return list;
	}

	/**
	 * Builds a bold title of book name and chapter number (no number for single-audio-file story
	 * books), the English book name in parentheses when known, an empty paragraph, then one
	 * two-cell table row per phrase; each start call must be closed by its end call in nesting
	 * order.
	 */
	public List<String> getPhraseListForDocx(Book book, Chapter chapter) {
		LabeledPhrases lps = getLabeledPhrases(book, chapter);

		String styleId = "style0";
		String chapterNum;
		if (book.isSingleAudioFileStoryBook()) {
			chapterNum = "";
		} else {
			chapterNum = " " + chapter.getChapterNumberAsString();
		}

		DocxWriter docx = new DocxWriter();
		docx.startDocument();
		docx.startPara(styleId);
		docx.startTextRun(true);
		docx.addText(book.getName() + chapterNum);
		docx.endTextRun();
		docx.endPara();

		String englishBookName = BookCodes.getEnglishBookNameFromBookCode(book.getBookId());
		if (StringUtils.isNotBlank(englishBookName)) {
			docx.startPara(styleId);
			docx.startTextRun();
			docx.addText("(" + englishBookName + chapterNum +")");
			docx.endTextRun();
			docx.endPara();
		}

		docx.startPara(styleId);
		docx.startTextRun();
		docx.addText("");
		docx.endTextRun();
		docx.endPara();

		docx.startTable();
		docx.addTableGrid(600, 8500);

		// write content
		for (LabeledPhrase lp : lps) {
			docx.startTableRow();
				docx.startTableCell(600);
					docx.startPara(styleId);
						docx.startTextRun();
						docx.addText(lp.getLabel());
						docx.endTextRun();
					docx.endPara();
				docx.endTableCell();
				docx.startTableCell(8500);
					docx.startPara(styleId);
						docx.startTextRun();
						String phrase = lp.getPhrase();
						// Angle brackets in the phrase are replaced by entity references before
						// the text is added; labels are added unchanged.
						phrase = phrase.replaceAll("<", "&lt;");
						phrase = phrase.replaceAll(">", "&gt;");
						docx.addText(phrase);
						docx.endTextRun();
					docx.endPara();
				docx.endTableCell();
			docx.endTableRow();
		}

		docx.endTable();
		docx.endSection();
		docx.endDocument();

		return docx.getDocumentXml();
	}


	/**
	 * Does nothing without timings; existing text is cleared first, so in the word-level branch
	 * only timings already filled earlier in this same loop are non-blank.
	 */
	public void addPhraseTextToTimings(Book book, Chapter chapter) {
		AudioInfo audioInfo = book.getAudioInfo(chapter);
		if (audioInfo != null && audioInfo.hasTimings()) {
			LabeledPhrases lps = getLabeledPhrases(book, chapter);
			audioInfo.getTimings().removeText();
			for (Timing timing : audioInfo.getTimings()) {
				String text = "";
				switch (timing.getLevel()) {
					case VERSE_LEVEL: {
						StringBuilder sb = new StringBuilder();
						// concatenate all phrases with this verse number
						for (LabeledPhrase lp : lps) {
							if (StringUtils.startsWithDigit(lp.getLabel())) {
								// Non-digit characters are stripped before comparing, so labels 4a
								// and 4b both match verse 4 and 4-5a matches 4-5; labels not
								// starting with a digit, such as headings and ".", are skipped.
								String verse = StringUtils.stripAllExceptDigitsAndHyphens(lp.getLabel());
								if (timing.getVerse().equals(verse)) {
									if (sb.length() > 0) {
										sb.append(" ");
									}
									sb.append(lp.getPhrase());
								}
							}
						}
						text = sb.toString();
						timing.setText(text);
						break;
					}
					case HEADING_LEVEL: {
						LabeledPhrase lp = lps.getFromLabel(timing.getLabel());
						if (lp != null) {
							text = lp.getPhrase();
						}
						timing.setText(text);
						break;
					}
					case PHRASE_LEVEL:
						if (!timing.hasWordIndex()) {
							LabeledPhrase lp = lps.getFromLabel(timing.getLabel());
							if (lp != null) {
								text = lp.getPhrase();
							}
							timing.setText(text);
						} else {
							// One call fills every word-level timing of the phrase, so the other
							// timings of that phrase are skipped on later iterations.
							if (StringUtils.isBlank(timing.getText())) {
								String label = timing.getVerse() + timing.getPhraseIndex();
								LabeledPhrase lp = lps.getFromLabel(label);
								if (lp != null) {
									getWordLevelTextForTimings(audioInfo, timing, lp.getPhrase());
								}
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Text accumulates until a word ends whose count is one less than the next timing's word
	 * index, then goes to the current timing. E.g. "In the beginning" with timings at words 1 and
	 * 3: when "the" ends the count is 2, which equals 3-1, so the first timing gets "In the" and
	 * the second gets "beginning" after the loop. At least one matching timing must exist, as the
	 * first is taken unchecked.
	 */
	private void getWordLevelTextForTimings(AudioInfo audioInfo, Timing timing, String phrase) {
		Timings timings = audioInfo.getTimings().getMatchingTimings(timing.getVerse(), timing.getPhraseIndex());
		int timingIndex = 0;
		// The count starts at 1 when the phrase opens inside a word, because that first word has
		// no transition into it.
		boolean isInWord = !phrase.isEmpty() && isCharInWord(phrase, 0, mWordMedialPunctuation, mNumberMedialPunctuation);
		int wordIndex = isInWord ? 1 : 0;
		StringBuilder sb = new StringBuilder();
		Timing currentTiming = timings.get(0);
		Timing nextTiming = timings.getNextTiming(timingIndex);
		timingIndex++;
		for (int pos=0; pos < phrase.length(); pos++) {
			sb.append(phrase.charAt(pos));
			// With no timing left to switch to, the rest of the phrase is only collected.
			if (nextTiming == null) {
				continue;
			}

			boolean isEndOfWord = false;

			// Looks at the next character to tell whether the current one ends a word; the last
			// character of the phrase always ends a word.
			if (pos+1 < phrase.length() && isCharInWord(phrase, pos+1, mWordMedialPunctuation, mNumberMedialPunctuation)) {
				if (!isInWord) {
					wordIndex++;
					isInWord = true;
				}
			}
			else if (isInWord) {
				isInWord = false;
				isEndOfWord = true;
			}

			if (isEndOfWord) {
				if (wordIndex == nextTiming.getWordIndex() - 1) {
					currentTiming.setText(sb.toString().trim());
					sb.setLength(0);
					currentTiming = nextTiming;
					nextTiming = timings.getNextTiming(timingIndex);
					timingIndex++;
				}
			}
		}
		if (currentTiming != null) {
			currentTiming.setText(sb.toString().trim());
		}
	}

	/**
	 * Letters, digits and combining marks are in a word; word-medial punctuation only between two
	 * letters and number-medial punctuation only between two digits, so neither counts at either
	 * end of the input. The branches are exclusive, so a character in both lists follows the word
	 * rule: the comma in 3,5 is in a word, the period in 3.5 is not, the apostrophe in don't is.
	 */
	public static boolean isCharInWord(String input, int pos,
									   String wordMedialPunctuation, String numberMedialPunctuation) {
		boolean isInWord = false;
		char c = input.charAt(pos);
		if (Character.isLetterOrDigit(c)) {
			isInWord = true;
		} else if (StringUtils.isCombiningMark(c)) {
			isInWord = true;
		} else if (wordMedialPunctuation.indexOf(c) >= 0) {
			if (pos > 0 && pos < input.length() - 1) {
				char cBefore = input.charAt(pos - 1);
				char cAfter = input.charAt(pos + 1);
				if (Character.isLetter(cBefore) && Character.isLetter(cAfter)) {
					isInWord = true;
				}
			}
		} else if (numberMedialPunctuation.indexOf(c) >= 0) {
			if (pos > 0 && pos < input.length() - 1) {
				char cBefore = input.charAt(pos - 1);
				char cAfter = input.charAt(pos + 1);
				if (Character.isDigit(cBefore) && Character.isDigit(cAfter)) {
					isInWord = true;
				}
			}
		}
		return isInWord;
	}

	/**
	 * Single-audio-file story books are labelled across all their chapters; sync changes are
	 * applied only in Aeneas mode.
	 */
	public LabeledPhrases getLabeledPhrases(Book book, Chapter chapter) {
		LabeledPhrases lps;
		if (book.isSingleAudioFileStoryBook()) {
			lps = getLabeledPhrasesForStoryBook(book);
		} else {
			lps = getLabeledPhrasesForChapter(chapter);
		}
		if (mPhrasesInfo.isAeneas()) {
			applySyncChanges(lps);
		}
		return lps;
	}

	private LabeledPhrases getLabeledPhrasesForChapter(Chapter chapter) {
		LabeledPhrases lps = new LabeledPhrases();
		addLabeledPhrasesForChapter(lps, chapter, "");
		return lps;
	}

	private LabeledPhrases getLabeledPhrasesForStoryBook(Book book) {
		LabeledPhrases lps = new LabeledPhrases();
		for (Chapter chapter : book.getChapters()) {
			addLabeledPhrasesForChapter(lps, chapter, chapter.getChapterNumberAsString());
		}
		return lps;
	}

	/**
	 * The prefix labels content before the first verse and starts heading labels, e.g. s1, is2, or
	 * 3s1 with prefix 3; verse labels are the element index alone. Each verse marker flushes the
	 * gathered phrases under the previous label. Heading content is never split: an s or is
	 * heading (digits stripped from the marker) becomes one phrase when headings are enabled, and
	 * other headings are dropped.
	 */
	private void addLabeledPhrasesForChapter(LabeledPhrases lps, Chapter chapter, String prefix) {
		String verseNumber = prefix;
		List<String> phrases = new ArrayList<>();
		int sectionHeadingIndex = 1;
		mPhraseCharIndex = 0;
		for (Element el : chapter.getElements()) {
			String marker = el.getMarker();
			String content = el.getContent();

			Marker markerDef = getMarkers().get(marker);
			EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
			// Phrases from invisible markers carry this suffix until labelling, where it is
			// removed.
			String suffix = markerTypes.contains(SfmMarkerType.INVISIBLE) ? "#.#" : "";
			boolean processContent;

			if (markerTypes.contains(SfmMarkerType.VERSE_NUMBER)) {
				addPhrasesToWordList(lps, verseNumber, phrases);
				verseNumber = el.getIndex();
				phrases.clear();
				mPhraseCharIndex = 0;
				processContent = true;
			} else if (markerTypes.contains(SfmMarkerType.SECTION_HEADING)) {
				String mrk = StringUtils.removeDigits(marker);
				if (mPhrasesInfo.isIncludeSectionHeadings() && (mrk.equals("s") || mrk.equals("is"))) {
					// Flushing first keeps phrases before and after the heading in separate
					// entries, while the verse label and letter count carry on.
					addPhrasesToWordList(lps, verseNumber, phrases);
					phrases.clear();
					String label = prefix + mrk + sectionHeadingIndex;
					lps.add(label, content.trim());
					sectionHeadingIndex++;
				}
				processContent = false;
			} else {
				processContent = true;
			}

			if (processContent && StringUtils.isNotBlank(content)) {
				// process all the content string building an array of phrases
				content = removeAllInlineMarkup(content);
				processContentForPhrases(content.trim(), phrases, suffix);
			}
		}
		addPhrasesToWordList(lps, verseNumber, phrases);
	}

	// apply the configured sync changes to each phrase
	private void applySyncChanges(LabeledPhrases lps) {
		Changes syncChanges = mPhrasesInfo.getSyncChanges();
		if (syncChanges != null) {
			for (LabeledPhrase lp : lps) {
				String repl = syncChanges.findAndReplace(lp.getPhrase(), 0);
				lp.setPhrase(repl);
			}
		}
	}

	/**
	 * One phrase gets the bare verse; at verse-level timing all phrases are joined by spaces under
	 * the verse; otherwise each gets a letter from mPhraseCharIndex via Timing.buildLabel, or,
	 * with letters off and a non-blank verse, only the first gets the verse and the rest an empty
	 * label. Invisible phrases are labelled "." except in the joined case, and the single case
	 * does not advance mPhraseCharIndex.
	 */
	private void addPhrasesToWordList(LabeledPhrases lps, String verse, List<String> phrases) {
		if (!phrases.isEmpty()) {
			if (phrases.size() == 1) {
				String phr = phrases.get(0);
				String label;
				if (phr.endsWith("#.#")) {
					phr = StringUtils.left(phr, phr.length() - 3);
					label = ".";
				} else {
					label = verse;
				}
				lps.add(label, phr.trim());
			} else if (mPhrasesInfo.getTimingLevel() == TimingLevel.VERSE_LEVEL) {
				StringBuilder sb = new StringBuilder();
				for (String phrase : phrases) {
					String phr = phrase.trim();
					if (phr.endsWith("#.#")) {
						phr = StringUtils.left(phr, phr.length() - 3);
					}
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(phr);
				}
				lps.add(verse, sb.toString());
			} else {
				for (String phrase : phrases) {
					String phr = phrase;
					String label;
					if (phr.endsWith("#.#")) {
						label = ".";
						phr = StringUtils.left(phr, phr.length() - 3);
					} else if (!mPhrasesInfo.isIncludeAbcInPhraseMarkers() && !StringUtils.isBlank(verse)) {
						label = mPhraseCharIndex == 0 ? verse : "";
						mPhraseCharIndex++;
					} else {
						String ch = getPhraseTimingChar(mPhraseCharIndex);
						label = Timing.buildLabel(verse, ch);
						mPhraseCharIndex++;
					}
					lps.add(label, phr.trim());
				}
			}
		}
	}

	private String getPhraseTimingChar(int index) {
		return Timings.getAlphaStringForIndex(index);
	}

	/**
	 * Splits at phrase-end characters outside tags, a tag starting at < followed by a letter and
	 * judged valid. A split is tried only after the first character and with at least four
	 * characters following, so short tails stay in the phrase. Closing quotes, closing brackets,
	 * further end characters and > are absorbed, as is a space before an after-space closer;
	 * following spaces are skipped.
	 */
	private void processContentForPhrases(String content, List<String> phrases, String suffix) {
		boolean inTag = false;
		int len = content.length();
		StringBuilder sb = new StringBuilder(content.length());
		boolean isRtl = StringUtils.isRtl(content);
		for (int pos = 0; pos < len; pos++) {
			char c = content.charAt(pos);
			sb.append(c);
			boolean foundPhraseEndChar = false;
			if (c == '<' && !inTag) {
				if (pos < len - 1) {
					char nextC = content.charAt(pos + 1);
					if (Character.isLetter(nextC)) {
						String tag = XmlUtils.readXmlTag(content, pos);
						inTag = XmlUtils.isValidXmlTag(tag);
					}
				}
			} else if (c == '>' && inTag) {
				inTag = false;
			} else if (!inTag && pos > 0 && pos < len - 4) {
				foundPhraseEndChar = isPhraseEndChar(c);
				if (foundPhraseEndChar) {
					if (c == ',' || c == ':' || c == ';' || c == '.') {
						// could be part of a number (e.g. 7.14)
						char prevC = content.charAt(pos - 1);
						if (Character.isDigit(prevC)) {
							char nextC = content.charAt(pos + 1);
							char nextPlus1C = content.charAt(pos + 2);
							// E.g. 7.14 and 7, 8 keep their separator inside one phrase; the pos <
							// len - 4 guard keeps pos + 2 in range.
							if (Character.isDigit(nextC) || (nextC == ' ' && Character.isDigit(nextPlus1C))) {
								foundPhraseEndChar = false;
							}
						}
					}
					if (c == '!' || c == '?') {
						char nextC = content.charAt(pos + 1);
						if (Character.isLetter(nextC)) {
							// this exclamation or question mark is followed by a letter, so it is inside a word
							foundPhraseEndChar = false;
						}
					}
				}
				if (foundPhraseEndChar) {
					if (c == ' ') {
						// if it's one or more spaces, get them all in one grab
						sb.setLength(sb.length() - 1);
						// Dropping the space and stepping back lets the closer loop and the
						// space-skipping loop see it as the next character, so the phrase ends
						// without trailing spaces.
						pos--;
					} else if (c == '\u0591') {
						// glom on alpha chars that follow
						while (pos < len - 1 && Character.isAlphabetic(content.charAt(pos + 1))) {
							char nextC = content.charAt(pos + 1);
							sb.append(nextC);
							pos += 1;
						}
					}

					if (pos >= len - 1) {
						// at end of content
					} else {
						// examine following characters to see if there are closing quote characters or parentheses and more phrase ending characters (e.g. !, ? or ...)
						char nextChar1 = (pos < len - 1 ? content.charAt(pos + 1) : 0);
						char nextChar2 = (pos < len - 2 ? content.charAt(pos + 2) : 0);
						while (isClosingSpeechChar(isRtl, nextChar1) ||
							isClosingParenthesisChar(nextChar1) ||
							(nextChar1 != ' ' && isPhraseEndChar(nextChar1)) ||
							nextChar1 == '>' ||
							(nextChar1 == ' ' && (isClosingSpeechCharAfterSpace(isRtl, nextChar2) || isClosingParenthesisChar(nextChar2) || nextChar2 == '>'))) {
							if (nextChar1 == ' ') {
								sb.append(nextChar1).append(nextChar2);
								pos += 2;
							} else {
								sb.append(nextChar1);
								pos += 1;
							}
							if (pos >= len - 1) {
								break;
							}
							nextChar1 = (pos < len - 1 ? content.charAt(pos + 1) : 0);
							nextChar2 = (pos < len - 2 ? content.charAt(pos + 2) : 0);
						}
					}

					// pick up any extra spaces
					while (pos < len - 1 && content.charAt(pos + 1) == ' ') {
						pos += 1;
					}

					if (sb.length() > 0) {
						sb.append(suffix);
						phrases.add(sb.toString());
						sb.setLength(0);
					}
				}
			}
		}
		// The remainder, including any end character within the last four positions, becomes the
		// final phrase.
		if (sb.length() > 0) {
			sb.append(suffix);
			phrases.add(sb.toString());
		}
	}

	private boolean isClosingSpeechChar(boolean isRtl, char c) {
		String chars = isRtl ? mClosingSpeechCharsRtl : mClosingSpeechChars;
		return chars.indexOf(c) >= 0;
	}

	private boolean isClosingSpeechCharAfterSpace(boolean isRtl, char c) {
		String chars = isRtl ? mClosingSpeechCharsAfterSpaceRtl : mClosingSpeechCharsAfterSpace;
		return chars.indexOf(c) >= 0;
	}

	private boolean isClosingParenthesisChar(char c) {
		return mClosingParenthesisChars.indexOf(c) >= 0;
	}

	private boolean isPhraseEndChar(char c) {
		return mPhraseEndChars.indexOf(c) >= 0;
	}

	private Markers getMarkers() {
		return mMarkers;
	}
}

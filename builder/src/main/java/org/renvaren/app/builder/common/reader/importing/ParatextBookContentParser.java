/*
 * Scans a USFM-style book file line by line to find which verses hold any letters, and also counts
 * words and pulls out one chapter's raw lines. parseBookContent walks \c and \v markers, keeping
 * the open chapter, the open verse range and a text buffer. parseVerseMarkers shares that buffer,
 * and saveVerse turns it into a has-content flag in ChapterInfo whenever a new marker closes the
 * verse. getVerseContentProgress totals those flags against verse counts from the versification,
 * or against the highest verses seen when none is known. Every reader stops quietly on IOException
 * and returns what it gathered so far.
 */
package org.renvaren.app.builder.common.reader.importing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.parser.paratext.versification.Versification;

public class ParatextBookContentParser {

	/**
	 * Takes the leading start and optional end of a verse number such as "3-4"; group 2 is null
	 * for a single verse.
	 */
	private static final Pattern VERSE_RANGE_PATTERN = Pattern.compile("^(\\d+)(?:-(\\d+))?");

	/**
	 * Finds \c anywhere in a line, with an optional number. The lookahead stops longer markers
	 * that begin with \c from matching, and a bare \c leaves group 1 null, which later becomes
	 * chapter 0.
	 */
	private static final Pattern CHAPTER_MARKER_PATTERN = Pattern.compile("\\\\c(?:\\s+(\\d+))?(?=\\s|\\\\|$)");

	/**
	 * Needs whitespace and at least one digit after \v; the captured text may be a range such as
	 * "12-14".
	 */
	private static final Pattern VERSE_MARKER_PATTERN = Pattern.compile("\\\\v\\s+(\\d+(?:-\\d+)?)");

	/**
	 * Any backslash marker name, including closing forms that end in a star; stripped before
	 * checking for letters or counting words.
	 */
	private static final Pattern MARKER_PATTERN = Pattern.compile("\\\\[a-zA-Z][a-zA-Z0-9]*\\*?");

	private static final Pattern INT_PATTERN = Pattern.compile("\\d+");

	/**
	 * A word starts with a letter and may go on with letters, combining marks, apostrophes and
	 * dash punctuation, so "don't" and "well-known" each count once and bare numbers count as
	 * none.
	 */
	private static final Pattern WORD_PATTERN = Pattern
			.compile("\\p{L}[\\p{L}\\p{M}'\\p{Pd}]*");

	private ParatextBookContentParser() {
	}

	// convenience overload without book id or versification
	public static List<ChapterInfo> parseBookContent(File bookFile) {
		// With an empty book id and no versification every chapter's expected maximum verse is 0,
		// so only verses seen in the file are known.
		return parseBookContent(bookFile, "", null);
	}

	public static List<ChapterInfo> parseBookContent(File bookFile, String bookId, Versification versification) {
		List<ChapterInfo> chapters = new ArrayList<>();

		// State carried across lines: the open chapter (null until a numbered \c), the open verse
		// range (-1 while no verse is open) and the text gathered for that verse so far.
		ChapterInfo currentChapter = null;
		int currentVerseStart = -1;
		int currentVerseEnd = -1;
		StringBuilder verseText = new StringBuilder();

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(bookFile), StandardCharsets.UTF_8))) {
			String line;

			while ((line = reader.readLine()) != null) {
				// The BOM is removed first because trim would not strip it.
				line = StringUtils.removeUTF8BOM(line).trim();

				// Chapter markers are checked first, so a line holding both \c and \v goes through
				// the chapter branch, which then handles its verse markers. Any other line without
				// \v joins the open verse, so text from headings or paragraph lines between verses
				// counts toward the previous verse.
				Matcher chapterMatcher = CHAPTER_MARKER_PATTERN.matcher(line);
				if (chapterMatcher.find()) {
					// Text before the \c on the same line still belongs to the verse that is open.
					String textBeforeChapter = line.substring(0, chapterMatcher.start()).trim();

					if (currentVerseStart > 0 && StringUtils.isNotBlank(textBeforeChapter)) {
						verseText.append(' ').append(textBeforeChapter);
					}
					// The pending verse must be saved before currentChapter is replaced, or the
					// previous chapter's last verse would be recorded under the new chapter.
					saveVerse(currentChapter, currentVerseStart, currentVerseEnd, verseText);

					// A \c without a usable number gives a null chapter, and saveVerse then
					// ignores verses until the next numbered chapter.
					currentChapter = addChapter(chapterMatcher.group(1), chapters, bookId, versification);
					currentVerseStart = -1;
					currentVerseEnd = -1;
					verseText.setLength(0);

					// chapter and verse 1 marker may be on the same line
					String textAfterChapter = line.substring(chapterMatcher.end()).trim();
					// Only trailing text that holds a verse marker is parsed; other text after the
					// chapter marker is not added to any verse.
					if (textAfterChapter.contains("\\v ")) {
						int[] currentVerseRange = parseVerseMarkers(textAfterChapter, currentChapter, currentVerseStart,
								currentVerseEnd, verseText);
						currentVerseStart = currentVerseRange[0];
						currentVerseEnd = currentVerseRange[1];
					}
				} else if (line.contains("\\v ")) {
					// this line has one or more verse markers
					int[] currentVerseRange = parseVerseMarkers(line, currentChapter, currentVerseStart, currentVerseEnd,
							verseText);
					currentVerseStart = currentVerseRange[0];
					currentVerseEnd = currentVerseRange[1];
				} else if (currentVerseStart > 0 && !line.isEmpty()) {
					// no markers in line so just add text
					verseText.append(' ').append(line);
				}
			}

			// last verse
			saveVerse(currentChapter, currentVerseStart, currentVerseEnd, verseText);
		} catch (IOException ignored) {
			// ignore and return what has been parsed so far
		}
		// A missing or unreadable file yields an empty or partial list, since
		// FileNotFoundException is an IOException.
		return chapters;
	}

	public static VerseContentProgress getVerseContentProgress(File bookFile, String bookId,
			Versification versification) {
		List<ChapterInfo> chapters = parseBookContent(bookFile, bookId, versification);
		int versesWithContent = 0;
		// Example: a versification giving three chapters of 10, 12 and 8 verses makes 30. When
		// this is 0 (no versification or unknown book), the total becomes the sum of each parsed
		// chapter's getMaxVerse instead.
		int totalVerses = getExpectedVerseCount(bookId, versification);
		boolean useSeenVerseCount = totalVerses == 0;
		for (ChapterInfo chapter : chapters) {
			// Verses beyond the expected count still add here, so versesWithContent can exceed
			// totalVerses.
			versesWithContent += chapter.getVerseCountWithContent();
			if (useSeenVerseCount) {
				// if we can't find the number of verses in this book then go with what we've seen
				totalVerses += chapter.getMaxVerse();
			}
		}
		return new VerseContentProgress(versesWithContent, totalVerses);
	}

	public static int countBookWords(File bookFile) {
		int result = 0;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(bookFile), StandardCharsets.UTF_8))) {
			String line;

			while ((line = reader.readLine()) != null) {
				line = StringUtils.removeUTF8BOM(line).trim();
				// skip the id marker line
				if (line.startsWith("\\id ") || line.equals("\\id")) {
					continue;
				}
				// Marker names become spaces and verse numbers hold no letter, so neither is
				// counted.
				result += countWords(line);
			}
		} catch (IOException ignored) {
			// ignore and return what has been parsed up to the problem point
		}
		return result;
	}

	public static String getChapterContent(File bookFile, int chapterNumber) {
		StringBuilder result = new StringBuilder();
		boolean inChapter = false;

		try {
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(bookFile), StandardCharsets.UTF_8))) {
				String line;

				while ((line = reader.readLine()) != null) {
					// Lines are kept untrimmed apart from the BOM, and each is ended with the
					// platform line separator.
					String lineWithoutBom = StringUtils.removeUTF8BOM(line);
					Matcher chapterMatcher = CHAPTER_MARKER_PATTERN.matcher(lineWithoutBom);

					if (chapterMatcher.find()) {
						// Once the wanted chapter is open, the next \c of any number ends it.
						int currentChapter = parseIntSafely(chapterMatcher.group(1));
						if (inChapter) {
							// Include any text before the next chapter marker on the current line
							String textBeforeNextChapter = lineWithoutBom.substring(0, chapterMatcher.start()).trim();
							if (StringUtils.isNotBlank(textBeforeNextChapter)) {
								result.append(textBeforeNextChapter).append(System.lineSeparator());
							}
							break;
						}
						inChapter = currentChapter == chapterNumber;
						if (inChapter) {
							// Include the chapter marker and any text after it
							result.append(lineWithoutBom.substring(chapterMatcher.start())).append(System.lineSeparator());
						}
					} else if (inChapter) {
						result.append(lineWithoutBom).append(System.lineSeparator());
					}
				}
			}
		} catch (IOException ignored) {
			// ignore and return what has been parsed up to the problem point
		}
		// An empty string means the chapter was not found or the file could not be read.
		return result.toString();
	}

	// sum of the versification's verse counts over all chapters of the book
	private static int getExpectedVerseCount(String bookId, Versification versification) {
		int result = 0;
		// A non-positive chapter count or a null versification leaves the total at 0, which makes
		// getVerseContentProgress fall back on the verses seen.
		int chapterCount = BookCodes.getNumChaptersFromBookCode(bookId);
		if (versification != null && chapterCount > 0) {
			for (int chapterNumber = 1; chapterNumber <= chapterCount; chapterNumber++) {
				result += versification.getMaxVerseNumber(bookId, chapterNumber);
			}
		}
		return result;
	}

	private static ChapterInfo addChapter(String chapterNumber, List<ChapterInfo> chapters, String bookId,
			Versification versification) {
		ChapterInfo result = null;
		int num = parseIntSafely(chapterNumber);
		// Numbers of 0 or below, including a bare \c, add no chapter and return null.
		if (num > 0) {
			result = new ChapterInfo(num, getMaxVerseNumber(bookId, num, versification));
			chapters.add(result);
		}
		return result;
	}

	private static int getMaxVerseNumber(String bookId, int chapterNumber, Versification versification) {
		int result = 0;
		// Without a book id or versification the expected maximum is 0, so getMaxVerse relies on
		// the verses seen.
		if (versification != null && StringUtils.isNotBlank(bookId)) {
			result = versification.getMaxVerseNumber(bookId, chapterNumber);
		}
		return result;
	}

	/**
	 * Splits a line at each \v marker. Text before a marker finishes the open verse, which is
	 * saved, and the marker's range becomes the open verse; text after the last marker starts the
	 * new buffer. verseText is changed in place and the new range is returned, so the caller must
	 * keep both. Example: with verse 2 open, "end. \v 3 Next \v 4" saves verse 2 with "end.",
	 * saves verse 3 with "Next" and leaves verse 4 open and empty. With no numbered marker the
	 * range comes back unchanged and the line's text is not added.
	 */
	private static int[] parseVerseMarkers(String line, ChapterInfo chapter, int currentVerseStart, int currentVerseEnd, StringBuilder verseText) {
		Matcher matcher = VERSE_MARKER_PATTERN.matcher(line);
		int[] currentVerseRange = new int[]{currentVerseStart, currentVerseEnd};
		int previousEnd = 0;
		boolean foundVerseMarker = false;

		while (matcher.find()) {
			String textBeforeMarker = line.substring(previousEnd, matcher.start()).trim();
			if (StringUtils.isNotBlank(textBeforeMarker)) {
				verseText.append(' ').append(textBeforeMarker);
			}
			saveVerse(chapter, currentVerseRange[0], currentVerseRange[1], verseText);
			currentVerseRange = parseVerseRange(matcher.group(1));
			verseText.setLength(0);
			previousEnd = matcher.end();
			foundVerseMarker = true;
		}
		if (foundVerseMarker) {
			String textAfterMarker = line.substring(previousEnd).trim();
			if (StringUtils.isNotBlank(textAfterMarker)) {
				// No leading space is needed because the buffer was just cleared.
				verseText.append(textAfterMarker);
			}
		}
		return currentVerseRange;
	}

	private static void saveVerse(ChapterInfo chapter, int startVerse, int endVerse, StringBuilder text) {
		if (chapter != null && startVerse > 0) {
			boolean hasContent = hasTextContent(text.toString());
			// The end is raised to the start, so a reversed range such as 5-3 records only verse
			// 5. A verse seen twice keeps the flag from its last occurrence.
			chapter.setVerseContent(startVerse, Math.max(startVerse, endVerse), hasContent);
		}
	}

	private static int[] parseVerseRange(String s) {
		// A {0, 0} result is never recorded, since saveVerse skips a start of 0.
		int[] result = new int[]{0, 0};
		Matcher matcher = VERSE_RANGE_PATTERN.matcher(s);
		if (matcher.find()) {
			int start = Integer.parseInt(matcher.group(1));
			int end = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : start;
			result = new int[] {start, end};
		}
		return result;
	}

	private static boolean hasTextContent(String text) {
		boolean result = false;
		// Markers become spaces so the letters in their names, as in "\p", are not taken as
		// content. The loop steps by code point so letters outside the Basic Multilingual Plane
		// are seen. Example: "\p \q1" gives false, "\p In" gives true.
		String textWithoutMarkers = MARKER_PATTERN.matcher(text).replaceAll(" ");
		for (int i = 0; i < textWithoutMarkers.length(); i += Character.charCount(Character.codePointAt(textWithoutMarkers, i))) {
			if (Character.isLetter(Character.codePointAt(textWithoutMarkers, i))) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static int countWords(String text) {
		int result = 0;
		String textWithoutMarkers = MARKER_PATTERN.matcher(text).replaceAll(" ");
		Matcher matcher = WORD_PATTERN.matcher(textWithoutMarkers);
		while (matcher.find()) {
			result++;
		}
		return result;
	}

	private static int parseIntSafely(String s) {
		int result = 0;
		if (s != null) {
			// Uses the first run of digits; null or digit-free input gives 0.
			Matcher matcher = INT_PATTERN.matcher(s);
			if (matcher.find()) {
				// A run of digits too large for an int makes Integer.parseInt throw
				// NumberFormatException.
				result = Integer.parseInt(matcher.group());
			}
		}
		return result;
	}

	/**
	 * Records which verses of one chapter were seen and whether each held text. The TreeMap keeps
	 * verses ordered so lastKey is the highest verse seen; unseen verses are absent rather than
	 * false.
	 */
	public static class ChapterInfo {
		private final int mChapterNumber;
		private final int mExpectedMaxVerseNumber;
		private final TreeMap<Integer, Boolean> mVerseContent;

		public ChapterInfo(int chapterNumber) {
			this(chapterNumber, 0);
		}

		public ChapterInfo(int chapterNumber, int expectedMaxVerseNumber) {
			mChapterNumber = chapterNumber;
			mExpectedMaxVerseNumber = expectedMaxVerseNumber;
			mVerseContent = new TreeMap<>();
		}

		public int getChapterNumber() {
			return mChapterNumber;
		}

		public void setVerseContent(int startVerse, int endVerse, boolean hasContent) {
			for (int verse = startVerse; verse <= endVerse; verse++) {
				mVerseContent.put(verse, hasContent);
			}
		}

		/**
		 * Example: expected 20 with verses up to 22 seen gives 22; with none seen it gives 20.
		 */
		public int getMaxVerse() {
			int result = mExpectedMaxVerseNumber;
			if (!mVerseContent.isEmpty() && (mVerseContent.lastKey() > result)) {
				result = mVerseContent.lastKey();
			}
			return result;
		}

		public boolean hasVerseContent(int verse) {
			Boolean hasContent = mVerseContent.get(verse);
			// Gives false for unseen verses as well as for verses seen without text.
			return Boolean.TRUE.equals(hasContent);
		}

		public int getVerseCountWithContent() {
			int count = 0;
			for (Boolean hasContent : mVerseContent.values()) {
				if (Boolean.TRUE.equals(hasContent)) {
					count++;
				}
			}
			return count;
		}
	}

	/**
	 * Immutable pair of the verses with text and the total they are measured against.
	 */
	public static class VerseContentProgress {
		private final int mVersesWithContent;
		private final int mTotalVerses;

		public VerseContentProgress(int versesWithContent, int totalVerses) {
			mVersesWithContent = versesWithContent;
			mTotalVerses = totalVerses;
		}

		public int getVersesWithContent() {
			return mVersesWithContent;
		}

		public int getTotalVerses() {
			return mTotalVerses;
		}
	}
}

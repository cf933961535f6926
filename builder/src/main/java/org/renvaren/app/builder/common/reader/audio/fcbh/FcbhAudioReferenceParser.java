/*
 * Turns an audio filename into an AudioSection holding a book, a start chapter and verse, and an
 * end chapter and verse. The fixed FCBH layout is tried first. If that yields nothing, the name is
 * read as a Render-style title: the text before the first comma names the book, and the text after
 * it lists passages. The book is found by comparing normalized English names from BookCodes, and
 * all valid passages are merged into one span running from the first start to the last end. Null
 * is returned when neither reading gives both a book and a passage.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.Reference;

public class FcbhAudioReferenceParser
{
	/**
	 * The name must end right after the end verse. For example, "B01_MAT_005_001-005_012" gives
	 * book MAT, running from chapter 5 verse 1 to chapter 5 verse 12.
	 */
	private static final Pattern FCBH_OBT_AUDIO_REFERENCE_PATTERN = Pattern.compile("(?:^|_)[AB][0-9]+_([A-Z0-9]{3})_([0-9]{3})_([0-9]{3})-([0-9]{3})_([0-9]{3})$", Pattern.CASE_INSENSITIVE);
	/**
	 * The lookbehind stops a match from starting inside a longer number. "3_16" alone is a single
	 * verse, "3_16-18" ends at verse 18 of chapter 3, and "3_16-4_2" ends at chapter 4 verse 2.
	 */
	private static final Pattern FCBH_RENDER_PASSAGE_PATTERN = Pattern.compile("(?<![0-9])([0-9]+)_([0-9]+)(?:-([0-9]+)(?:_([0-9]+))?)?");
	/**
	 * The greedy lead makes the group take whatever follows the last underscore-digits-underscore
	 * run, so "01_40_Matthew" yields "Matthew".
	 */
	private static final Pattern FCBH_RENDER_BOOK_NAME_PATTERN = Pattern.compile("^.*_[0-9]+_(.+)$");

	public FcbhAudioReferenceParser()
	{
	}

	public AudioSection extractAudioSectionFromFilename(String filenameNoPath)
	{
		AudioSection audioReference = extractFcbhAudioSectionFromFilename(filenameNoPath);
		if (audioReference == null)
			audioReference = extractRenderAudioSectionFromFilename(filenameNoPath);
		return audioReference;
	}

	private AudioSection extractFcbhAudioSectionFromFilename(String filenameNoPath)
	{
		AudioSection audioSection = null;

		// parse the filename
		Matcher m = FCBH_OBT_AUDIO_REFERENCE_PATTERN.matcher(filenameNoPath);
		if (m.find())
		{
			String bookId = m.group(1);
			int chapterNumber = StringUtils.parseToInt(m.group(2), 0);
			int startVerse = StringUtils.parseToInt(m.group(3), 0);
			int endChapterNumber = StringUtils.parseToInt(m.group(4), 0);
			int endVerse = StringUtils.parseToInt(m.group(5), 0);
			// Only the book and the start are checked; the end chapter and verse are passed on
			// even when they are zero.
			if (StringUtils.isNotBlank(bookId) && (chapterNumber > 0) && (startVerse > 0)) {
				Reference reference = new Reference(bookId.toUpperCase(Locale.ROOT), chapterNumber, Integer.toString(startVerse));
				reference.setToChapter(endChapterNumber);
				reference.setToVerse(endVerse);
				audioSection = new AudioSection(reference);
			}
		}

		return audioSection;
	}

	private AudioSection extractRenderAudioSectionFromFilename(String filenameNoPath)
	{
		AudioSection audioSection = null;
		// A comma at index 0 leaves no prefix to name a book, so it is handled the same as having
		// no comma.
		int firstCommaPos = (StringUtils.isNotBlank(filenameNoPath)) ? filenameNoPath.indexOf(",") : -1;
		if (firstCommaPos > 0) {
			String bookId = getEnglishBookIdFromFilenamePrefix(filenameNoPath.substring(0, firstCommaPos));
			PassageReference passage = getPassageReference(filenameNoPath.substring(firstCommaPos + 1));
			if (StringUtils.isNotBlank(bookId) && passage != null) {
				Reference reference = new Reference(bookId, passage.startChapter, Integer.toString(passage.startVerse));
				reference.setToChapter(passage.endChapter);
				reference.setToVerse(passage.endVerse);
				audioSection = new AudioSection(reference);
			}
		}
		return audioSection;
	}

	private String getEnglishBookIdFromFilenamePrefix(String prefix)
	{
		String result = "";

		// Use the English book name following the numeric part of the prefix first.
		String normalizedBookName = getNormalizedBookNameFromStructuredPrefix(prefix);
		if (StringUtils.isNotBlank(normalizedBookName))
			result = getEnglishBookId(normalizedBookName);

		// Otherwise look for an English book name at the end of the prefix, longest names first.
		if (StringUtils.isBlank(result)) {
			String normalizedPrefix = normalizeBookName(prefix);
			List<String> bookCodes = new ArrayList<>(BookCodes.getRecognisedBookCodes());
			// Putting longer normalized names first means a name that ends with a shorter name is
			// matched before the shorter one. The list is rebuilt and sorted on every call.
			bookCodes.sort((code1, code2) -> Integer.compare(
					normalizeBookName(BookCodes.getEnglishBookNameFromBookCode(code2)).length(),
					normalizeBookName(BookCodes.getEnglishBookNameFromBookCode(code1)).length()));
			for (String bookCode : bookCodes) {
				String normalizedName = normalizeBookName(BookCodes.getEnglishBookNameFromBookCode(bookCode));
				// The leading space keeps a name from matching the tail of a longer word, so "04
				// mark" matches "mark" but "remark" does not.
				if (StringUtils.isNotBlank(normalizedName) &&
						(normalizedPrefix.equals(normalizedName) || normalizedPrefix.endsWith(" " + normalizedName))) {
					result = bookCode;
					break;
				}
			}
		}

		return result;
	}

	private String getNormalizedBookNameFromStructuredPrefix(String prefix)
	{
		String result = "";
		if (StringUtils.isNotBlank(prefix)) {
			Matcher m = FCBH_RENDER_BOOK_NAME_PATTERN.matcher(prefix);
			if (m.find())
				result = normalizeBookName(m.group(1).replace("_", " "));
		}
		return result;
	}

	private String getEnglishBookId(String normalizedBookName)
	{
		String result = "";
		for (String bookCode : BookCodes.getRecognisedBookCodes()) {
			String normalizedName = normalizeBookName(BookCodes.getEnglishBookNameFromBookCode(bookCode));
			// Only exact equality counts here; returning "" sends the caller on to the suffix
			// search.
			if (StringUtils.isNotBlank(normalizedName) && normalizedName.equals(normalizedBookName)) {
				result = bookCode;
				break;
			}
		}
		return result;
	}

	/**
	 * Any text after " - " is dropped as a description before scanning. For example, "1_1-5, 2_3 -
	 * Intro" yields 1:1-1:5 and 2:3, merged into chapter 1 verse 1 through chapter 2 verse 3.
	 * Returns null when no match has all four numbers positive.
	 */
	private PassageReference getPassageReference(String passageText)
	{
		PassageReference firstPassage = null;
		PassageReference lastPassage = null;
		String textToParse = passageText;
		int descriptionPos = (StringUtils.isNotBlank(textToParse)) ? textToParse.indexOf(" - ") : -1;
		if (descriptionPos >= 0)
			textToParse = textToParse.substring(0, descriptionPos);
		Matcher m = FCBH_RENDER_PASSAGE_PATTERN.matcher(textToParse);
		while (m.find()) {
			PassageReference passage = getPassageReference(m);
			// A match with a zero number is skipped, so it can neither start nor end the merged
			// span.
			if (passage != null) {
				if (firstPassage == null)
					firstPassage = passage;
				lastPassage = passage;
			}
		}
		// The first passage is changed in place, taking its end from the last one; this is why the
		// end fields are not final.
		if (firstPassage != null && lastPassage != null) {
			firstPassage.endChapter = lastPassage.endChapter;
			firstPassage.endVerse = lastPassage.endVerse;
		}
		return firstPassage;
	}

	private PassageReference getPassageReference(Matcher m)
	{
		PassageReference passage = null;
		int startChapter = StringUtils.parseToInt(m.group(1), 0);
		int startVerse = StringUtils.parseToInt(m.group(2), 0);
		int endChapter = startChapter;
		int endVerse = startVerse;
		// When group 3 appears alone it is the end verse within the start chapter; when group 4 is
		// also present, group 3 is the end chapter.
		if (StringUtils.isNotBlank(m.group(3))) {
			if (StringUtils.isNotBlank(m.group(4))) {
				endChapter = StringUtils.parseToInt(m.group(3), 0);
				endVerse = StringUtils.parseToInt(m.group(4), 0);
			} else {
				endVerse = StringUtils.parseToInt(m.group(3), 0);
			}
		}
		if (startChapter > 0 && startVerse > 0 && endChapter > 0 && endVerse > 0)
			passage = new PassageReference(startChapter, startVerse, endChapter, endVerse);
		return passage;
	}

	private String normalizeBookName(String value)
	{
		// Each run of characters other than ASCII lowercase letters and digits becomes one space,
		// so "1-John" and "1 John" both give "1 john"; a blank or null value gives "".
		return (StringUtils.isNotBlank(value)) ? value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim() : "";
	}

	private static class PassageReference
	{
		private final int startChapter;
		private final int startVerse;
		private int endChapter;
		private int endVerse;

		private PassageReference(int startChapter, int startVerse, int endChapter, int endVerse)
		{
			this.startChapter = startChapter;
			this.startVerse = startVerse;
			this.endChapter = endChapter;
			this.endVerse = endVerse;
		}
	}
}

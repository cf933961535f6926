/*
 * Builds the text for a chapter button. It uses the reference of the chapter's audio section if
 * that gives text, otherwise the published chapter character, otherwise the chapter number, always
 * passing numbers through the collection's numeral conversion.
 */
package org.renvaren.app.builder.common.reader.books;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

public class ChapterSelectorText {
	private ChapterSelectorText() {
	}

	/**
	 * Returns an empty string for a null chapter.
	 */
	public static String getChapterButtonText(BookCollection bc, Book book, Chapter chapter) {
		String text = "";
		if (chapter != null && chapter.hasAudioSection()) {
			text = getAudioSectionReferenceText(bc, book, chapter.getAudioSection());
		}
		// This also covers an audio section whose reference has chapter 0, which yields empty
		// text.
		if (StringUtils.isBlank(text) && chapter != null) {
			if (chapter.hasPublishedChapterCharacter()) {
				text = chapter.getPublishedChapterCharacter();
			} else {
				text = bc.convertNumerals(book, chapter.getChapterNumberAsString());
			}
		}
		return text;
	}

	public static String getAudioSectionReferenceText(BookCollection bc, Book book, AudioSection audioSection) {
		String text = "";
		if (audioSection != null && audioSection.hasReference()) {
			Reference reference = audioSection.getReference();
			if (reference.getChapterNumber() > 0) {
				text = reference.getChapterNumberAsString();
				// Example: chapter 3 to chapter 4, verse 5 to verse 2, gives "3:5-4:2"; with
				// from-verse 0 it gives "3-4:2".
				if (reference.hasChapterRange()) {
					if (reference.getFromVerse() > 0) {
						text += ":" + reference.getFromVerse();
					}
					text += "-" + reference.getToChapter();
					if (reference.getToVerse() > 0) {
						text += ":" + reference.getToVerse();
					}
				} else if (reference.hasVerse()) {
					text += ":" + reference.getVerseRange();
				}
				// The conversion is applied to the whole assembled string, separators included.
				text = bc.convertNumerals(book, text);
			}
		}
		return text;
	}
}

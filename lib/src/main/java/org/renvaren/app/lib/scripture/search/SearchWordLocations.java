/*
 * Keeps the references for one word and converts them to and from a compact space-separated text,
 * in which a book id is written only when it changes.
 */
package org.renvaren.app.lib.scripture.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.References;

public class SearchWordLocations extends ArrayList<Reference> {

	public String getLocationsString(StringBuilder sb) {
		sb.setLength(0);
		String bookId = "";
		Reference prevRef = null;
		for (Reference ref: this) {
			// Only consecutive equal references are collapsed; e.g. GEN 1.1, GEN 1.1, GEN 2 gives
			// "GEN 1.1 2".
			if (!ref.equals(prevRef)) {
				if (sb.length() > 0)
					sb.append(" ");
				if (!ref.getBookId().equals(bookId)) {
					bookId = ref.getBookId();
					sb.append(bookId).append(" ");
				}
				sb.append(ref.getChapterNumber());
				String verse = ref.getVerseRange();
				if (StringUtils.isNotBlank(verse))
					sb.append(".").append(ref.getVerseRange());
			}
			prevRef = ref;
		}
		return sb.toString();
	}
	
	/**
	 * Tokens that are not numeric set the book for the tokens after them. Numeric tokens give chapter
	 * and optional verse, e.g. "1.3", "1.3-5" or "1.3a".
	 */
	public static References getReferencesFromString(String locations) {
		References refs = new References();
		// The lookahead rejects a number followed by a letter, so a token such as "1KI" is taken
		// as a book id rather than chapter 1.
		Pattern pattern = Pattern.compile("(\\d++)(?:[.:](\\S++))?(?![A-Za-z])");
		
		String bookId = "";
		List<String> strs = StringUtils.split(locations, ' ');
		for (String str: strs) {
			Matcher m = pattern.matcher(str);
			if (m.lookingAt()) {
				String chapter = m.group(1);
				String verse = m.group(2);
				Reference ref = new Reference(bookId, chapter, verse);
				refs.add(ref);
			} else {
				bookId = str;
			}
		}
		return refs;
	}
}

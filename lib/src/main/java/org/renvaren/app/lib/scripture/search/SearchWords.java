/*
 * Maps each word, in decomposed Unicode form, to its occurrences. Text is split on spaces,
 * punctuation is trimmed from word ends, and each lower-cased word is added together with its
 * parts around apostrophes, slashes and hyphens.
 */
package org.renvaren.app.lib.scripture.search;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;

public class SearchWords extends HashMap<String, SearchWord> {

	private final static String NON_ALPHA_CHARS_TO_REMOVE = "“”‘’«»‹›†*"; 
	
	public void addWordsFromString(String str, Reference ref)
	{
		if (StringUtils.isNotBlank(str)) {
			List<String> words = StringUtils.split(str, ' ');
			for (String word: words) {
				String wordToAdd = removeNonAlphaCharsBeforeAndAfter(word.trim());
				wordToAdd = wordToAdd.toLowerCase().trim();
				if (StringUtils.isNotBlank(wordToAdd)) {
					add(wordToAdd, ref);
					// A compound is indexed whole and by parts, e.g. "well-known" adds
					// "well-known", "well" and "known" with the same reference.
					splitAndAddWords(wordToAdd, ref, "'");
					splitAndAddWords(wordToAdd, ref, "/");
					splitAndAddWords(wordToAdd, ref, "-");
				}
			}
		}
	}
	
	private String removeNonAlphaCharsBeforeAndAfter(String input) {
		String str = input;
		// Trimming stops at the first character that is neither punctuation nor a listed mark,
		// e.g. "“Amen”" becomes "Amen".
		while (StringUtils.isNotBlank(str) && isNonAlphaChar(str.substring(0, 1)))
			str = str.substring(1);
		while (StringUtils.isNotBlank(str) && isNonAlphaChar(str.substring(str.length() - 1))) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}
	
	private boolean isNonAlphaChar(String ch) {
		return StringUtils.isPunctuation(ch) || NON_ALPHA_CHARS_TO_REMOVE.contains(ch); 
	}
	
	public void add(String word, Reference ref) {
		if (StringUtils.isNotBlank(word)) {
		    // Keys use NFD so that precomposed and decomposed spellings of an accented word share
		    // one entry.
		    String decompWord = Normalizer.normalize(word, Normalizer.Form.NFD);
			SearchWord searchWord = get(decompWord);
			if (searchWord == null) {
				searchWord = new SearchWord(decompWord);
				put(decompWord, searchWord);
			}
			// Add the location
			searchWord.getLocations().add(ref);
		}
	}

	private void splitAndAddWords(String word, Reference ref, String punct) {
		if (word.contains(punct)) {
			List<String> words2 = StringUtils.split(word, punct.charAt(0));
			for (String word2: words2) {
				add(word2, ref);
			}
		}
	}
}

/*
 * Builds a word index that maps each NFD-normalized word to the entries containing it, with a
 * weight per entry. addWordsFromString strips tags and splits on spaces, then cleans and
 * lowercases each word. It adds the word itself and the parts split around apostrophes, slashes
 * and hyphens. sort then orders every word's locations by weight.
 */
package org.renvaren.app.lib.dictionary.search;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class SearchWords extends HashMap<String, SearchWord> {

	public SearchWords() {
	}
	
	public void add(String word, int entryIndex, int weight) {
		String decompWord;
		SearchWord searchWord;
		
		if (StringUtils.isNotBlank(word)) {
			// NFD keys make composed and decomposed spellings of the same word share one
			// SearchWord.
			decompWord = Normalizer.normalize(word, Normalizer.Form.NFD);
			
			searchWord = get(decompWord);
			if (searchWord == null) {
				searchWord = new SearchWord(decompWord);
				put(decompWord, searchWord);
			}
			
			searchWord.getLocations().add(entryIndex, weight);
		}
	}
	
	/***********************************************************************************************
	 * Add the words in the string to the map.
	 * @param entryIndex
	 * @param str
	 */
	public void addWordsFromString(int entryIndex, String str, int weight) {
		String modStr, wordToAdd;
		List<String> words;
		int weightToUse;
		
		if (StringUtils.isNotBlank(str)) {
			weightToUse = weight;
			modStr = StringUtils.stripTags(str);
			words = StringUtils.split(modStr, ' ');
			
			// Short strings score higher: with weight 10, one word gives 17, two give 15, three
			// give 11, and four or more keep 10, because the casts truncate.
			switch (words.size()) {
			case 1:
				weightToUse = (int) (weight * 1.7);
				break;
			case 2:
				weightToUse = (int) (weight * 1.5);
				break;
			case 3:
				weightToUse = (int) (weight * 1.1);
				break;
			}
			
			for (String word : words) {
				wordToAdd = StringUtils.removePunctuationBeforeAndAfter(word.trim());
				wordToAdd = wordToAdd.toLowerCase().trim();
				
				if (StringUtils.isNotBlank(wordToAdd)) {
					add(wordToAdd, entryIndex, weightToUse);
					
					// The split pieces get the unboosted weight, while the whole word got
					// weightToUse.
					splitAndAddWords(entryIndex, wordToAdd, weight, "'");
					splitAndAddWords(entryIndex, wordToAdd, weight, "/");
					splitAndAddWords(entryIndex, wordToAdd, weight, "-");
				}
			}
		}
	}
	
	private void splitAndAddWords(int entryIndex, String word, int weight, String punct) {
		List<String> words2;
		
		if (word.contains(punct)) {
			words2 =  StringUtils.split(word, punct.charAt(0));
			for (String word2 : words2) {
				add(word2, entryIndex, weight);
			}
		}
	}
	
	public void sort() {
		SearchWord word;
		
		for (Map.Entry<String, SearchWord> mapElement : entrySet()) {
			word = mapElement.getValue();
			word.getLocations().sort();
		}
	}
}

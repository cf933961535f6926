/*
 * Holds the options for one dictionary search and turns them into a compiled regular expression.
 * The search text is stored in NFD form. getPattern builds the pattern on its first call from the
 * text, the accent and whole-word flags and the regex flags, picking the XHTML variant when the
 * source type is FLEX_XHTML.
 */
package org.renvaren.app.lib.dictionary.search;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.SourceType;

public class DictionarySearchParameters {
	private String mSearchText;
	private boolean mMatchWholeWords;
	private boolean mMatchAccents;
	private int mOptions;
	private Pattern mPattern;
	private final SourceType mSourceType;
	
	private List<WritingSystem> mLanguages;
	
	public DictionarySearchParameters(SourceType sourceType) {
		mSourceType = sourceType;
		
		mLanguages = new ArrayList<WritingSystem>();
		
		// New parameters match whole words and ignore accents until the setters change them; the
		// regex flags start at 0.
		mMatchWholeWords = true;
		mMatchAccents = false;
	}
	
	public String getSearchText() {
		return mSearchText;
	}
	public void setSearchText(String searchText) {
		mSearchText = Normalizer.normalize(searchText, Normalizer.Form.NFD);
	}
	
	public Pattern getPattern() {
		// The pattern is cached, so setters called after the first getPattern do not change what
		// it returns.
		if (mPattern == null) {
			compilePattern();
		}
		return mPattern;
	}
	
	private void compilePattern() {
		if (mSourceType == SourceType.FLEX_XHTML) {
			mPattern = Pattern.compile(getSearchRegExForXhtml(), getSearchOptions());
		}
		else {
			mPattern = Pattern.compile(getSearchRegEx(), getSearchOptions());
		}
	}
	
	public String getSearchRegEx() {
		String result, searchText;
		
		searchText = mSearchText;
		
		if (!mMatchAccents) {
			searchText = StringUtils.stripAccents(searchText);
		}
		
		result = Pattern.quote(searchText);
		
		if (mMatchWholeWords) {
			// The quoted text must follow start of text, whitespace or an opening parenthesis and
			// precede end, whitespace, a period, comma, exclamation or question mark, or a closing
			// parenthesis; e.g. "cat" matches in "a cat." but not in "cats".
			result = "(^|\\s|\\()" + Pattern.quote(searchText) + "($|\\s|\\.|,|!|\\?|\\))";
		}
		
		return result;
	}
	
	public String getSearchRegExForXhtml() {
		String result, searchText;
		
		searchText = mSearchText;
		
		if (!mMatchAccents) {
			searchText = StringUtils.stripAccents(searchText);
		}
		
		result = Pattern.quote(searchText);
		
		if (mMatchWholeWords) {
			// Also accepts > before and < after, so a word directly inside markup such as
			// <span>cat</span> matches.
			result = "(^|\\s|\\(|>)" + Pattern.quote(searchText) + "($|\\s|\\.|,|!|\\?|\\)|<)";
		}
		
		return result;
	}
	
	public boolean isMatchAccents() {
		return mMatchAccents;
	}
	public void setMatchAccents(boolean value) {
		mMatchAccents = value;
	}
	public boolean isMatchWholeWords() {
		return mMatchWholeWords;
	}
	public void setMatchWholeWords(boolean value) {
		mMatchWholeWords = value;
	}
	public int getSearchOptions() {
		return mOptions;
	}
	public void setSearchOptions(int options) {
		mOptions = options;
	}
	public List<WritingSystem> getLanguages() {
		return mLanguages;
	}
	public void setLanguages(List<WritingSystem> languages) {
		mLanguages = languages;
	}
}

/*
 * Holds a writing system's sort settings: a sort type, raw rule text, a language code to copy
 * sorting from, and "simple" lines. Each simple line lists space-separated characters. The simple
 * lines can be turned into a collation rule string in which characters on one line are joined by
 * "," and the lines themselves are joined by "<".
 */
package org.renvaren.app.lib.common.writingsystem;

import java.util.ArrayList;
import java.util.List;

import static org.renvaren.app.lib.common.utils.StringUtils.split;
import static org.renvaren.app.lib.common.utils.StringUtils.splitByNewLine;

public class SortMethod {
	/**
	 * Defaults are type DEFAULT, no rules, an empty same-as code and no simple lines.
	 */
	public SortMethod() {
		mSortType = SortMethodType.DEFAULT;
		mRules = null;
		mSameAsLangCode = "";
		mSimpleLines = new ArrayList<String>();
	}
	
	private SortMethodType mSortType;
	private String mRules;
	private String mSameAsLangCode;
	private List<String> mSimpleLines;
	
	public SortMethodType getSortType() {
		return mSortType;
	}
	public void setSortType(SortMethodType sortType) {
		mSortType = sortType;
	}
	public String getRules() {
		return mRules;
	}
	public String getSimpleRules() {
		return buildRulesFromCustomSimpleLines();
	}
	public void setRules(String rules) {
		mRules = rules;
	}
	public String getSameAsLangCode() {
		return mSameAsLangCode;
	}
	public void setSameAsLangCode(String value) {
		mSameAsLangCode = value;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller alter this object.
	 */
	public List<String> getSimpleLines() {
		return mSimpleLines;
	}
	
	/**
	 * Every line, including the last, is followed by CRLF.
	 */
	public String getSimpleLinesAsString() {
		StringBuilder sb = new StringBuilder();
		for (String line : mSimpleLines) {
			sb.append(line);
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Starts with "&" and puts " <" between lines and " , " between items on a line. For example,
	 * the lines "A a" and "B b" give "& A , a < B , b", while no lines give just "&".
	 */
	private String buildRulesFromCustomSimpleLines() {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		sb.append("&");
		for (String line : mSimpleLines) {
			List<String> list = split(line, ' ');
			boolean isFirstOnLine = true;
			if (!isFirst) {
				sb.append(" <");
			} else {
				isFirst = false;
			}
			for (String str : list) {
				if (!isFirstOnLine) {
					sb.append(" , ");
				} else {
					sb.append(" ");
				}
				sb.append(str);
				isFirstOnLine = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the whole list, dropping the previous lines.
	 */
	public void setSimpleLines(String text) {
		mSimpleLines = splitByNewLine(text);		
	}

	/**
	 * Twenty-six lines, each pairing an uppercase letter with its lowercase form, in order from A
	 * to Z.
	 */
	public String getDefaultSimpleLinesAsString() {
		// Default set of simple single character sort rules
		return "A a\r\n" + "B b\r\n" + "C c\r\n" + "D d\r\n" + "E e\r\n" + "F f\r\n" + "G g\r\n" + "H h\r\n" + "I i\r\n" + "J j\r\n" + "K k\r\n" + "L l\r\n" + "M m\r\n" + "N n\r\n"
				+ "O o\r\n" + "P p\r\n" + "Q q\r\n" + "R r\r\n" + "S s\r\n" + "T t\r\n" + "U u\r\n" + "V v\r\n" + "W w\r\n" + "X x\r\n" + "Y y\r\n" + "Z z\r\n";
	}
}

package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.List;

/**
 * A canon: a named list of book ids in canon order.
 */
public class Canon {
	private String mId;
	private String mName;
	private String mAbbreviation;
	private String mDescription;
	private String mRange;
	private String mTradition;
	/**
	 * The list is returned live, so callers fill and reorder it directly; its order is the canon
	 * order.
	 */
	private final List<String> mBooks = new ArrayList<>();

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAbbreviation() {
		return mAbbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		mAbbreviation = abbreviation;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getRange() {
		return mRange;
	}

	public void setRange(String range) {
		mRange = range;
	}

	public String getTradition() {
		return mTradition;
	}

	public void setTradition(String tradition) {
		mTradition = tradition;
	}

	public List<String> getBooks() {
		return mBooks;
	}

	/**
	 * Matching is exact and case-sensitive, unlike the book code lookups of the DBL classes.
	 */
	public boolean containsBook(String bookId) {
		return mBooks.contains(bookId);
	}

	/**
	 * Zero-based position of the book in the canon, or -1 if the canon does not hold it.
	 */
	public int getBookIndex(String bookId) {
		// A book id listed twice reports its first position.
		return mBooks.indexOf(bookId);
	}
}

/*
 * Builds an in-memory word index for a book collection and supplies the SQL to store it. Each
 * chapter is read from its HTML when present, otherwise from its elements, and its words are added
 * with references to a SearchWords map. After all books, each word gets an accent-free form. The
 * SQL helpers describe a per-collection table keyed by word with an index on the accent-free
 * column.
 */
package org.renvaren.app.lib.scripture.search;

import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class SearchWordDatabaseBuilder {

	private final AppLibrary mLibrary;
	private final DisplayWriter mDisplayWriter;
	
	public SearchWordDatabaseBuilder(AppLibrary library) {
		mLibrary = library;
		// The display writer serves to strip inline markup from element content before splitting
		// it into words.
		mDisplayWriter = new DisplayWriter(library, ExportType.APP);
	}
	
	public SearchWords buildSearchWordsIndex(BookCollection bc) {
		SearchWords searchWords = new SearchWords();
		
		for (Book book: bc.getBooks()) {
			for (Chapter chapter: book.getChapters()) {
				if (chapter.hasContentHtml()) {
					addWordsFromChapterHtml(searchWords, book, chapter);
				} else {
					addWordsFromChapterElements(searchWords, book, chapter);
				}
			}
		}
	    for (Map.Entry<String, SearchWord> mapElement : searchWords.entrySet()) {
	    	SearchWord searchWord = mapElement.getValue();
	    	String word = searchWord.getName();
	    	String wordNoAccents = StringUtils.stripAccents(word);
	    	// The accent-free form is kept only when it differs, e.g. "café" gets "cafe" but
	    	// "cafe" gets null.
	    	if  (word.equals(wordNoAccents))
	    		wordNoAccents = null;
	    	searchWord.setNameNoAccents(wordNoAccents);
	    }		
		return searchWords;
	}
	
	private void addWordsFromChapterElements(SearchWords searchWords, Book book, Chapter chapter) {
		// Holds the last verse number seen, so text elements after it are attributed to that
		// verse; elements before the first verse number get an empty verse.
		String verse = "";
        Markers markers = mLibrary.getConfig().getMarkers();
		for (Element el : chapter.getElements()) {
            EnumSet<SfmMarkerType> markerTypes = markers.getMarkerTypes(el.getMarker());
			if (markerTypes.contains(SfmMarkerType.VERSE_NUMBER))
				verse = el.getIndex();
			// Section headings and comments are left out of the index.
			if (!markerTypes.contains(SfmMarkerType.SECTION_HEADING) && !markerTypes.contains(SfmMarkerType.COMMENT)) {
				if (el.hasContent()) {
					String contentToSearch = mDisplayWriter.removeAllInlineMarkup(el.getContent());
					Reference ref = new Reference(book.getBookId(), chapter.getChapterNumber(), verse);
					searchWords.addWordsFromString(contentToSearch, ref);
				}
			}
		}
	}
	
	private void addWordsFromChapterHtml(SearchWords searchWords, Book book, Chapter chapter) {
		String html = chapter.getContentHtml();
		// Matches opening and closing tags, with optional quoted attributes; each match is
		// replaced by nothing.
		Pattern pattern = Pattern.compile("</?([A-Za-z]*(\\s+[-a-z]+=\".*?\")*)>");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		while (m.find()) {
			// Reaching </head> discards the text gathered so far, so only text after the head is
			// indexed.
			if (m.group(0).equals("</head>"))
				sb.setLength(0);
			m.appendReplacement(sb, "");
		}
		m.appendTail(sb);
		String contentToSearch = sb.toString();
		// HTML chapters have no verse breakdown, so every word gets the chapter reference with an
		// empty verse.
		Reference ref = new Reference(book.getBookId(), chapter.getChapterNumber(), "");
		searchWords.addWordsFromString(contentToSearch, ref);
	}
	
    public String getSqlForInsertRow(String tableName) {
        return "INSERT INTO " + tableName + " (word, word_no_accents, locations) VALUES (?, ?, ?)";
    }
    
    public String getSqlForCreateTable(String tableName) {
        // word is the primary key, so each word can be inserted only once per table.
        return  "CREATE TABLE " + tableName + " ("
        		+ "\t word TEXT PRIMARY KEY, "
        		+ "\t word_no_accents TEXT, "
        		+ "\t locations TEXT NOT NULL"
        		+ ");";
    }
  
    protected String getSqlForCreateIndex(String tableName) { 
        return "CREATE INDEX " + tableName + "_index_no_accents ON " + tableName + " (word_no_accents)";  
    }

    public String getTableName(BookCollection bc) {
        return "search_words_" + bc.getId();
	}
	
	protected AppLibrary getLibrary() {
		return mLibrary;
	}
}

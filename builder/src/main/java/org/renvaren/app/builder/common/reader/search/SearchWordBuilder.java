/*
 * Builds the search-word index for one book collection with the inherited builder and writes it as
 * a table in the database file named by dbFilename. It creates the table and its index, then
 * inserts one row per word inside a single transaction. Progress is reported and cancellation is
 * checked through an optional callback.
 */
package org.renvaren.app.builder.common.reader.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.search.SearchWord;
import org.renvaren.app.lib.scripture.search.SearchWordDatabaseBuilder;
import org.renvaren.app.lib.scripture.search.SearchWords;

public class SearchWordBuilder extends SearchWordDatabaseBuilder {
	/**
	 * May be null; updateProgress and isCancelled both allow for that.
	 */
	private final AppWriterCallback mCallback;

	public SearchWordBuilder(AppLibrary library, AppWriterCallback callback) {
		super(library);
		mCallback = callback;
	}
	
	public void addSearchWordsTableToDatabase(BookCollection bc, String dbFilename) {
		try {
			Connection conn = FileManager.getDatabaseConnection(dbFilename);
	        // When no connection is returned, nothing is written.
	        if (conn != null) {
	        	Statement stmt = conn.createStatement();
				SearchWords searchWords = buildSearchWordsIndex(bc);
				String tableName = getTableName(bc);
				String sql = getSqlForCreateTable(tableName);
				stmt.execute(sql);
				sql = getSqlForCreateIndex(tableName);
				stmt.execute(sql);
	
				// With auto-commit off, all inserts are committed together at the end; after a
				// cancel breaks the loop, the rows already inserted are still committed.
				conn.setAutoCommit(false);
				sql = getSqlForInsertRow(tableName);
				PreparedStatement pstmt = conn.prepareStatement(sql);
				int numWords = searchWords.size();
				int i = 0;
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, SearchWord> mapElement : searchWords.entrySet()) {
					if (isCancelled())
						break;
					// With 250 words and i at 125, percent is 50. An empty index never enters the
					// loop, so numWords is never used as a zero divisor.
					int percent = (i * 100) / numWords;
					updateProgress(getString("Build_Progress_Writing_Search_Index"), percent);
					SearchWord searchWord = mapElement.getValue();
		        	String locs = searchWord.getLocations().getLocationsString(sb);
		        	// Parameters are bound in the order word name, accent-free name, then the
		        	// locations string.
		        	pstmt.setString(1, searchWord.getName());
		        	pstmt.setString(2, searchWord.getNameNoAccents());
		        	pstmt.setString(3, locs);
	        	    pstmt.executeUpdate();
					i++;
				}
				pstmt.close();
				stmt.close();
				conn.commit();
				conn.close();
	        }
		} catch (SQLException e) {
            // SQL errors are only printed to standard output, and the method returns normally.
            System.out.println(e.getMessage());
        }
	}

	
	private void updateProgress(String text, int percent) {
		if (mCallback != null)
			mCallback.updateProgress(text, percent);
	}
	
	private boolean isCancelled() {
		return ((mCallback != null) && mCallback.isCancelled());
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}

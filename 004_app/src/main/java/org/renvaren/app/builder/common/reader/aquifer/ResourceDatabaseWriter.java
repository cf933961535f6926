/*
 * Rebuilds the library's resource collections from text files in the data directory's resources
 * folder, rewrites the bracket-and-parenthesis links in their content to database ids, and writes
 * each collection into a resources table. writeResourcesToDatabase runs the full path in order:
 * clear items, load from files, resolve links, then insert. loadResourceCollectionsForPreview
 * loads only the collections that are still empty and resolves links only when it loaded one.
 * Progress and cancellation go through an optional callback, and the link pattern is compiled once
 * and cached.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;
import org.renvaren.app.lib.scripture.resources.ResourceItem;
import org.renvaren.app.lib.scripture.resources.ResourceParser;

public class ResourceDatabaseWriter {
	private final AppLibrary mLibrary;
	private final String mDatabaseFilename;
	/**
	 * Compiled on first use by getResourceLinkPattern and reused for every item afterwards.
	 */
	private Pattern mResourceLinkPattern;
	/**
	 * May be null; updateProgress and isCancelled both check for null, so a null callback means no
	 * progress reports and no cancelling.
	 */
	private final AppWriterCallback mCallback;

	public ResourceDatabaseWriter(AppLibrary library, String databaseFilename, AppWriterCallback callback) {
		this.mLibrary = library;
		this.mDatabaseFilename = databaseFilename;
		this.mCallback = callback;
	}

	public void writeResourcesToDatabase() {
		// Writing to the database requires the collections to be in the same order
		// as the collections config list. The preview mode may have already loaded
		// some collections, so they are rebuilt here.
		ResourceCollections collections = getLibrary().getResourceCollections();
		if (!collections.isEmpty()) {
			updateProgress(getStringFormat("Build_Progress_Loading_Resources"), 0);
		}
		// loadResourceCollectionsFromFiles only loads collections whose item list is empty, so
		// clearing here is what makes every collection be read again from its file.
		collections.clearResourceItems();
		loadResourceCollectionsFromFiles(collections);

		// Links are rewritten in place through setContent before writing, because the inserted row
		// takes its text from getContent.
		processLinksInResourceCollections(collections);
		writeResourceCollectionsToAppDatabase(collections);
	}

	/**
	 * Loads the resource collections that are not yet loaded from their resource files
	 *
	 * @param collections The collections to load
	 */
	public void loadResourceCollectionsFromFiles(ResourceCollections collections) {
		for (ResourceCollection collection : collections) {
			// A collection whose file does not exist stays empty, and the check is repeated on the
			// next call.
			if (collection.getResourceItems().isEmpty()) {
				loadResourceCollectionFromFile(collection);
			}
		}
	}

	/**
	 * Loads all of the resource collections from their resource files if not already loaded
	 *
	 * @param collections The collections to load
	 */
	public void loadResourceCollectionsForPreview(ResourceCollections collections) {
		boolean loadedAtLeastOne = false;
		for (ResourceCollection collection : collections) {
			if (collection.getResourceItems().isEmpty()) {
				loadResourceCollectionFromFile(collection);
				loadedAtLeastOne = true;
			}
		}

		// Re-running link processing over collections that were already processed leaves their
		// converted links unchanged, because targets starting with "r-" are kept as they are.
		if (loadedAtLeastOne) {
			processLinksInResourceCollections(collections);
		}
	}

	public void loadResourceCollectionFromFile(ResourceCollection collection) {
		ResourceParser parser = new ResourceParser(getLibrary());
		String filename = FileUtils.fileSep(this.getResourcesDir(), collection.getFilename());
		// A missing file is skipped silently and leaves the collection as it was.
		if (FileUtils.fileExists(filename)) {
			List<String> lines = FileUtils.readFileToStringList(filename);
			parser.loadResourcesFromStringList(collection, lines);
		}
	}

	private String getResourcesDir() {
		return FileUtils.fileSep(getLibrary().getDataDir(), "resources");
	}

	private void processLinksInResourceCollections(ResourceCollections collections) {
		for (ResourceCollection collection : collections) {
			processLinksInResources(collection);
		}
	}

	private void processLinksInResources(ResourceCollection collection) {
		// Links point to a Key Terms entry or to another resource in the same collection.
		// The references in the links are changed to point to the ids in the database.
		ResourceCollections collections = getLibrary().getResourceCollections();
		// Looked up once per collection for that collection's language; it may be null, in which
		// case only the collection itself is searched.
		ResourceCollection keyTermsCollection = collections.getFromCollectionCodeAndLanguage("BiblicaStudyNotesKeyTerms", collection.getLanguage());

		for (ResourceItem resourceItem : collection.getResourceItems()) {
			String content = resourceItem.getContent();
			// Content without "[" cannot contain a link, so the regex pass is skipped for it.
			if (content.contains("[")) {
				Matcher m = getResourceLinkPattern().matcher(content);
				StringBuilder sb = new StringBuilder(content.length());
				while (m.find()) {
					String linkText = m.group(1);
					String linkId = m.group(2);

					String replacement;
					// For example, "[grace](r-7)" is copied back unchanged.
					if (linkId.startsWith("r-")) { // already changed
						replacement = m.group(0);
					} else if (StringUtils.isNotBlank(linkId)) {
						// A target that is not a number is looked up as -1.
						int linkIdInt = StringUtils.parseToInt(linkId, -1);
						ResourceItem keyTermsItem = null;
						if (keyTermsCollection != null) {
							// Key terms take precedence: a reference id found there wins over the
							// same id in this collection.
							keyTermsItem = keyTermsCollection.getResourceItems().getFromReferenceId(linkIdInt);
						}
						if (keyTermsItem == null) {
							keyTermsItem = collection.getResourceItems().getFromReferenceId(linkIdInt);
						}
						if (keyTermsItem != null) {
							linkId = Integer.toString(keyTermsItem.getId());
							// Example: "see [grace](42)", where the item with reference id 42 has
							// database id 7, becomes "see [grace](r-7)"; if no item has reference
							// id 42, the result is "see grace".
							replacement = "[" + linkText + "](r-" + linkId + ")";
						} else {
							// We didn't find the resource so just remove the link
							// since it should never be a broken link in the app.
							replacement = linkText;
						}
					} else {
						// We don't have a link so just remove it
						// since it should never be a broken link in the app.
						replacement = linkText;
					}
					// quoteReplacement stops a "$" or "\" in the link text from being read as a
					// group reference.
					m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
				}
				// Copies the text after the last match; without it, that text would be lost.
				m.appendTail(sb);
				content = sb.toString();
				resourceItem.setContent(content);
			}
		}
	}

	private void writeResourceCollectionsToAppDatabase(ResourceCollections collections) {
		int index = 0;
		// The index is the 0-based position in iteration order and is stored as collection_index,
		// which is why the collection order matters.
		for (ResourceCollection collection : collections) {
			addResourceCollectionToDatabase(collection, index);
			++index;
		}
	}

	private Pattern getResourceLinkPattern() {
		if (mResourceLinkPattern == null) {
			// Group 1 is the link text, which cannot contain "[". Group 2 is the shortest text
			// between the parentheses. In "[a](1) and [b]()", it matches "1" and then the empty
			// target, which is reduced to plain "b".
			mResourceLinkPattern = Pattern.compile("\\[([^\\[]*?)\\]\\((.*?)\\)");
		}
		return mResourceLinkPattern;
	}

	/**
	 * Each collection gets its own connection, ensures the table and index exist, and inserts all
	 * of its rows in one transaction.
	 */
	private void addResourceCollectionToDatabase(ResourceCollection collection, int collectionIndex) {
		AppLibrary library = getLibrary();
		String filename = getDatabaseFilenameInAssets();
		Connection conn = null;
		PreparedStatement pstmt = null;
		Statement stmt = null;
		try {
			conn = FileManager.getDatabaseConnection(filename);
			// A null connection writes nothing and reports no error.
			if (conn != null) {
				// Create a new statement
				stmt = conn.createStatement();

				// Create the new resources table in the database
				String sql = getSqlForCreateResourcesTable();
				stmt.execute(sql);

				sql = getSqlForCreateResourcesIndex();
				stmt.execute(sql);

				// turn off auto-commit
				conn.setAutoCommit(false);

				// Prepare the insert statement
				sql = getSqlForInsertResourceRow();
				pstmt = conn.prepareStatement(sql);

				int numResourceItemsProcessed = 0;
				int numResourceItems = collection.getResourceItems().size();
				String progressMessageWithTitle = getStringFormat("Build_Progress_Writing_Resources", collection.getTitle());
				for (ResourceItem resourceItem : collection.getResourceItems()) {
					if (isCancelled()) {
						// Breaking out still reaches the commit below, so the rows inserted before
						// cancelling are kept.
						break;
					}

					// This is computed before the counter is incremented, so the first item
					// reports 0. With 50 items, the 26th item reports 25*100/50 = 50. The loop
					// body only runs when there are items, so the divisor is not zero here.
					int percent = (numResourceItemsProcessed * 100) / numResourceItems;
					updateProgress(progressMessageWithTitle, percent);

					boolean doWrite = true;
					String bookId = null;
					int chapter = 0;
					String reference = null;
					// Items that have a reference are written only if the library has that book.
					// Items without a reference are written with a null book, chapter 0 and a null
					// reference.
					if (resourceItem.hasReference()) {
						bookId = resourceItem.getReference().getBookId();
						doWrite = library.hasBook(bookId);
						if (doWrite) {
							// The stored chapter is the range's ending chapter.
							chapter = resourceItem.getReference().getToChapter();
							reference = resourceItem.getReference().getUsfmReferenceString();
						}
					}
					if (doWrite) {
						// The seven parameters follow the column order of
						// getSqlForInsertResourceRow.
						pstmt.setInt(1, resourceItem.getId());
						pstmt.setInt(2, collectionIndex);
						pstmt.setString(3, resourceItem.getName());
						pstmt.setString(4, bookId);
						pstmt.setInt(5, chapter);
						pstmt.setString(6, reference);
						pstmt.setString(7, resourceItem.getContent());
						// resource_id is the primary key, so a duplicate id throws and rolls back
						// this collection's transaction.
						pstmt.executeUpdate();
					}
					++numResourceItemsProcessed;
				}
				conn.commit();
			}
		} catch (SQLException e) {
			System.err.println("Error occurred while adding resource collection: " + e.getMessage());
			try {
				conn.rollback();
			} catch (SQLException rollbackEx) {
				System.err.println("Error rolling back transaction: " + rollbackEx.getMessage());
			}
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				System.err.println("Error closing database resources: " + e.getMessage());
			}
		}
	}

	private void updateProgress(String progressMessageWithTitle, int percent) {
		if (mCallback != null) { mCallback.updateProgress(progressMessageWithTitle, percent); }
	}

	private boolean isCancelled() {
		return (mCallback != null && mCallback.isCancelled());
	}

	private String getSqlForCreateResourcesTable() {
		// IF NOT EXISTS lets this run once per collection on the same file. A null content fails
		// the NOT NULL constraint on insert.
		return "CREATE TABLE IF NOT EXISTS resources (" +
			"resource_id INTEGER PRIMARY KEY, " +
			"collection_index INTEGER, " +
			"resource_name TEXT, " +
			"book TEXT, " +
			"chapter INTEGER, " +
			"reference TEXT," +
			"content TEXT NOT NULL" +
			");";
	}

	private String getSqlForCreateResourcesIndex() {
		// The index is on collection, then book, then chapter, matching the columns written for
		// each row.
		return "CREATE INDEX IF NOT EXISTS resources_collection_book_chapter ON resources (collection_index, book, chapter)";
	}

	public String getSqlForInsertResourceRow() {
		return "INSERT INTO resources (resource_id, collection_index, resource_name, book, chapter, reference, content) VALUES (?, ?, ?, ?, ?, ?, ?)";
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	private String getDatabaseFilenameInAssets() {
		return mDatabaseFilename;
	}

	/**
	 * Protected so subclasses can change how message ids are turned into text; the arguments are
	 * passed through to StringManager's shared instance.
	 */
	protected String getStringFormat(String id, Object... args) {
		return StringManager.INSTANCE.getStringFormat(id, args);
	}

}

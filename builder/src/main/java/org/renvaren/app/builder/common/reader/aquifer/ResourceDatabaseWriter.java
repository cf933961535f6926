/*
 * Loads the library's resource collections from text files and writes them into a resources table
 * in a database file. writeResourcesToDatabase clears all items, parses each collection's file
 * from the data directory's resources folder, and rewrites Markdown-style links to point at
 * resource ids. It then inserts each collection's items into the table, tagged with the
 * collection's position. Progress and cancellation go through an optional callback. The link
 * pattern is compiled once per instance and reused.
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
     * This field is compiled lazily by getResourceLinkPattern.
     */
    private Pattern mResourceLinkPattern;
    /**
     * The callback may be null, in which case progress is dropped and the writer is never
     * cancelled.
     */
    private final AppWriterCallback mCallback;

    public ResourceDatabaseWriter(AppLibrary library, String databaseFilename, AppWriterCallback callback) {
        mLibrary = library;
        mDatabaseFilename = databaseFilename;
        mCallback = callback;
    }

    /**
     * The order matters: items are cleared so that every collection reloads from its file. Links
     * can only be resolved after all collections are loaded, because a link may point into a
     * key-terms collection. Writing must come last, so that the stored content holds the rewritten
     * links.
     */
    public void writeResourcesToDatabase() {
        ResourceCollections resourceCollections = getLibrary().getResourceCollections();
        if (!resourceCollections.isEmpty()) {
            updateProgress(getStringFormat("Build_Progress_Loading_Resources"), 0);
        }
        resourceCollections.clearResourceItems();
        loadResourceCollectionsFromFiles(resourceCollections);
        processLinksInResourceCollections(resourceCollections);
        writeResourceCollectionsToAppDatabase(resourceCollections);
    }

    /**
     * Only collections with no items are loaded, so calling this again does not load a collection
     * twice.
     */
    public void loadResourceCollectionsFromFiles(ResourceCollections resourceCollections) {
        for (ResourceCollection resourceCollection : resourceCollections) {
            if (resourceCollection.getResourceItems().isEmpty()) {
                loadResourceCollectionFromFile(resourceCollection);
            }
        }
    }

    /**
     * Loads the collections not loaded yet, then processes the links in all of them when any
     * was loaded.
     */
    public void loadResourceCollectionsForPreview(ResourceCollections resourceCollections) {
        boolean loadedAtLeastOne = false;
        for (ResourceCollection resourceCollection : resourceCollections) {
            if (resourceCollection.getResourceItems().isEmpty()) {
                loadResourceCollectionFromFile(resourceCollection);
                loadedAtLeastOne = true;
            }
        }
        if (loadedAtLeastOne) {
            processLinksInResourceCollections(resourceCollections);
        }
    }

    /**
     * A collection whose file does not exist is left unchanged, without any error.
     */
    public void loadResourceCollectionFromFile(ResourceCollection resourceCollection) {
        ResourceParser parser = new ResourceParser(getLibrary());
        String resourcesFilename = FileUtils.fileSep(getResourcesDir(), resourceCollection.getFilename());
        if (FileUtils.fileExists(resourcesFilename)) {
            List<String> lines = FileUtils.readFileToStringList(resourcesFilename);
            parser.loadResourcesFromStringList(resourceCollection, lines);
        }
    }

    private String getResourcesDir() {
        return FileUtils.fileSep(getLibrary().getDataDir(), "resources");
    }

    private void processLinksInResourceCollections(ResourceCollections resourceCollections) {
        for (ResourceCollection resourceCollection : resourceCollections) {
            processLinksInResources(resourceCollection);
        }
    }

    /**
     * Each link target is read as a reference id. It is looked up first in the
     * "BiblicaStudyNotesKeyTerms" collection of the same language, then in this collection. For
     * example, "[grace](123)" becomes "[grace](r-45)" when reference 123 resolves to an item with
     * id 45. A link that is unresolved, non-numeric (parsed as -1) or blank is replaced by its
     * bare text, so "[grace](123)" becomes "grace".
     */
    private void processLinksInResources(ResourceCollection resourceCollection) {
        ResourceCollection keywordsCollection = getLibrary().getResourceCollections()
                .getFromCollectionCodeAndLanguage("BiblicaStudyNotesKeyTerms",
                        resourceCollection.getLanguage());
        for (ResourceItem item : resourceCollection.getResourceItems()) {
            String content = item.getContent();
            // Content without '[' cannot hold a link, so it is left untouched and is not copied.
            if (content.contains("[")) {
                Matcher m = getResourceLinkPattern().matcher(content);
                StringBuilder sb = new StringBuilder(content.length());
                while (m.find()) {
                    String text = m.group(1);
                    String link = m.group(2);
                    String replace;
                    if (StringUtils.isNotBlank(link)) {
                        int referenceId = StringUtils.parseToInt(link, -1);
                        ResourceItem linkItem = null;
                        if (keywordsCollection != null) {
                            linkItem = (keywordsCollection.getResourceItems()).getFromReferenceId(referenceId);
                        }
                        if (linkItem == null) {
                            linkItem = resourceCollection.getResourceItems().getFromReferenceId(referenceId);
                        }
                        if (linkItem != null) {
                            link = Integer.toString(linkItem.getId());
                            replace = "[" + text + "](r-" + link + ")";
                        } else {
                            replace = text;
                        }
                    } else {
                        replace = text;
                    }
                    // Quote the replacement so $ and \ are treated literally
                    m.appendReplacement(sb, Matcher.quoteReplacement(replace));
                }
                m.appendTail(sb);
                content = sb.toString();
                item.setContent(content);
            }
        }
    }

    /**
     * The collection index is the collection's position in iteration order. It is stored as
     * collection_index, so reordering the collections changes the stored values.
     */
    private void writeResourceCollectionsToAppDatabase(ResourceCollections resourceCollections) {
        int collectionIndex = 0;
        for (ResourceCollection resourceCollection : resourceCollections) {
            addResourceCollectionToDatabase(resourceCollection, collectionIndex);
            collectionIndex++;
        }
    }

    private Pattern getResourceLinkPattern() {
        if (mResourceLinkPattern == null) {
            // Group 1 is the shortest text after '[' that contains no '['. Group 2 is everything
            // up to the first ')', so a link target cannot itself contain ')'.
            mResourceLinkPattern = Pattern.compile("\\[([^\\[]*?)\\]\\((.*?)\\)");
        }
        return mResourceLinkPattern;
    }

    /**
     * Each collection gets its own connection. The table and index are created if missing, and all
     * of the collection's inserts then run in one transaction. On a SQLException the transaction
     * is rolled back and the error is rethrown as a RuntimeException.
     */
    private void addResourceCollectionToDatabase(ResourceCollection resourceCollection, int collectionIndex) {
        AppLibrary library = getLibrary();
        String dbFilename = getDatabaseFilenameInAssets();
        Connection conn = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        try {
            conn = FileManager.getDatabaseConnection(dbFilename);
            if (conn != null) {
                stmt = conn.createStatement();
                String sql = getSqlForCreateResourcesTable();
                stmt.execute(sql);
                sql = getSqlForCreateResourcesIndex();
                stmt.execute(sql);
                // Auto-commit is turned off only after the DDL, so the table and index statements
                // run before the insert transaction begins.
                conn.setAutoCommit(false);
                sql = getSqlForInsertResourceRow();
                pstmt = conn.prepareStatement(sql);
                int itemIndex = 0;
                int itemCount = (resourceCollection.getResourceItems()).size();
                String progressMessage = getStringFormat("Build_Progress_Writing_Resources", resourceCollection.getTitle());
                for (ResourceItem resourceItem : resourceCollection.getResourceItems()) {
                    // Cancelling stops the loop, but the rows already inserted are still committed
                    // below.
                    if (isCancelled()) {
                        break;
                    }
                    // Progress is reported before each item, so 50 of 200 gives 25 and the last
                    // item reports just under 100. An empty collection never enters the loop, so
                    // itemCount is never a zero divisor.
                    int percent = itemIndex * 100 / itemCount;
                    updateProgress(progressMessage, percent);
                    boolean includeResource = true;
                    String bookId = null;
                    int chapterNumber = 0;
                    String refStr = null;
                    // An item whose reference names a book that is not in the library is skipped.
                    // An item without a reference is stored with a null book, chapter 0 and a null
                    // reference string.
                    if (resourceItem.hasReference()) {
                        bookId = resourceItem.getReference().getBookId();
                        includeResource = library.hasBook(bookId);
                        if (includeResource) {
                            // The chapter column stores the reference's end chapter.
                            chapterNumber = resourceItem.getReference().getToChapter();
                            refStr = resourceItem.getReference().getUsfmReferenceString();
                        }
                    }
                    if (includeResource) {
                        // The parameter positions follow the column order in
                        // getSqlForInsertResourceRow.
                        pstmt.setInt(1, resourceItem.getId());
                        pstmt.setInt(2, collectionIndex);
                        pstmt.setString(3, resourceItem.getName());
                        pstmt.setString(4, bookId);
                        pstmt.setInt(5, chapterNumber);
                        pstmt.setString(6, refStr);
                        pstmt.setString(7, resourceItem.getContent());
                        pstmt.executeUpdate();
                    }
                    itemIndex++;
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
            throw new RuntimeException("Error occurred while adding resource collection: " + e.getMessage(), e);
        } finally {
            // The statements are closed before the connection. A failure while closing is only
            // logged and is not rethrown.
            try {
                if (pstmt != null) pstmt.close();
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException closeEx) {
                System.err.println("Error closing database resources: " + closeEx.getMessage());
            }
        }
    }

    private void updateProgress(String progressMessage, int percent) {
        if (mCallback != null) {
            mCallback.updateProgress(progressMessage, percent);
        }
    }

    private boolean isCancelled() {
        return mCallback != null && mCallback.isCancelled();
    }

    private String getSqlForCreateResourcesTable() {
        // resource_id is the primary key, so a duplicate item id makes the insert fail. The whole
        // collection is then rolled back and a RuntimeException is thrown.
        return "CREATE TABLE IF NOT EXISTS resources (resource_id INTEGER PRIMARY KEY, " +
                "collection_index INTEGER, resource_name TEXT, book TEXT," +
                " chapter INTEGER, reference TEXT," +
                "content TEXT NOT NULL" +
                ");";
    }
    
    /**
     * The index covers the columns by which rows are grouped: collection, then book, then chapter.
     */
    private String getSqlForCreateResourcesIndex() {
        return "CREATE INDEX IF NOT EXISTS resources_collection_book_chapter ON resources " +
            "(collection_index, book, chapter)";
    }

    public String getSqlForInsertResourceRow() {
        return ("INSERT INTO resources (" + 
            "resource_id, collection_index, resource_name, book, chapter, reference, content) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?)");
    }
    
    private AppLibrary getLibrary() {
        return mLibrary;
    }

    private String getDatabaseFilenameInAssets() {
        return mDatabaseFilename;
    }

    protected String getStringFormat(String id, Object... args) {
        return StringManager.INSTANCE.getStringFormat(id, args);
    }

}

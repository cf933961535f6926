/*
 * Shows selected verses of one chapter side by side across all book collections in the library,
 * rendered as HTML in the viewer. Before the first render, it maps each selected item into every
 * collection through the display writer and loads the books and chapters locally. Chapters that
 * must still come from the remote service are requested, and the progress wheel stays up until
 * every request has answered. A counter of outstanding requests is decremented through the
 * handler, and when it reaches zero the page is built. Links of the compare-verse form in the page
 * take the activity to that reference.
 */
package org.renvaren.app.android.scripture.fragment;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.YouVersionChapterRequest;

public class CompareVersionsFragment extends BaseViewerFragment {

    private static final String ARG_SOURCE_COLLECTION_ID = "source-collection-id";
    private static final String ARG_BOOK_ID = "book-id";
    private static final String ARG_CHAPTER_NUMBER = "chapter-number";
    private static final String ARG_SELECTED_ITEM_IDS = "selected-item-ids";

    /**
     * Once true, displayContent renders straight away without looking for chapters to fetch.
     */
    private boolean mComparisonReady = false;
    /**
     * Set while a batch of requests is outstanding, so repeated displayContent calls do not send
     * it again.
     */
    private boolean mWaitingForYouVersionChapters = false;
    /**
     * Only counts requests that were actually sent and so will get a callback.
     */
    private int mPendingYouVersionChapterRequests = 0;

    public static CompareVersionsFragment newInstance(
            String sourceCollectionId,
            String bookId,
            int chapterNumber,
            ArrayList<String> selectedItemIds) {
        CompareVersionsFragment fragment = new CompareVersionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE_COLLECTION_ID, sourceCollectionId);
        args.putString(ARG_BOOK_ID, bookId);
        args.putInt(ARG_CHAPTER_NUMBER, chapterNumber);
        args.putStringArrayList(ARG_SELECTED_ITEM_IDS, selectedItemIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getPageMode() {
        return 72;
    }

    @Override
    protected void displayContent() {
        getViewer().disableLongClickTextSelection();

        // The else branch also covers the case where nothing needed fetching, so the page renders
        // at once.
        if (!mComparisonReady && requestYouVersionChaptersIfNeeded()) {
            showProgressWheel();
        }
        else {
            mComparisonReady = true;
            hideProgressWheel();
            displayComparisonPage();
        }
    }

    private boolean requestYouVersionChaptersIfNeeded() {
        if (mWaitingForYouVersionChapters) {
            return true;
        }

        DataManager dataManager = getReaderDataManager();
        List<YouVersionChapterRequest> requests = new ArrayList<>();

        Bundle args = getArguments();
        String sourceCollectionId = args != null ? args.getString(ARG_SOURCE_COLLECTION_ID) : null;
        String bookId = args != null ? args.getString(ARG_BOOK_ID) : null;
        // With no arguments chapterNumber is -1, and the check below then skips the whole lookup.
        int chapterNumber = args != null ? args.getInt(ARG_CHAPTER_NUMBER) : -1;
        ArrayList<String> selectedItemIds = args != null ? args.getStringArrayList(ARG_SELECTED_ITEM_IDS) : null;

        if (bookId != null && chapterNumber > 0 && selectedItemIds != null) {
            BookCollection sourceCollection = getLibrary().getBookCollection(sourceCollectionId);
            // Falls back to the current collection when the id matches no collection.
            if (sourceCollection == null) {
                sourceCollection = getLibrary().getCurrentBookCollection();
            }
            DisplayWriter displayWriter = dataManager.getDisplayWriter();
            Set<String> chaptersToLoad = new HashSet<>();

            // Every collection is checked, including the source collection itself.
            for (BookCollection collection : getLibrary().getBookCollections()) {
                for (String selectedItemId : selectedItemIds) {
                    Reference sourceReference = new Reference(bookId, chapterNumber, selectedItemId);
                    Reference comparisonReference =
                            displayWriter.getComparisonReference(sourceCollection, collection, sourceReference);
                    Book book = comparisonReference != null ? collection.getBook(comparisonReference.getBookId()) : null;
                    if (book != null) {
                        dataManager.loadBookIfNotAlready(collection, book);
                    }
                    Chapter chapter = book != null ? book.getChapter(comparisonReference.getChapterNumber()) : null;
                    // Keys of the form collection/book/chapter let several selected items in the
                    // same chapter load it only once: a second add of the same key returns false.
                    // The empty key only occurs when the reference is null, and then chapter is
                    // null too.
                    String chapterKey = comparisonReference != null ?
                            collection.getId() + "/" + comparisonReference.getBookId() + "/" + comparisonReference.getChapterNumber() :
                            "";
                    if (chapter != null && chaptersToLoad.add(chapterKey)) {
                        dataManager.loadChapterIfNotAlready(collection, book, chapter, false);
                        // A remote request is only queued if the local load left the chapter
                        // unloaded.
                        if (dataManager.shouldLoadChapterFromYouVersion(collection, book, chapter) && !chapter.isLoaded()) {
                            YouVersionChapterRequest request = new YouVersionChapterRequest(collection, book, chapter);
                            requests.add(request);
                        }
                    }
                }
            }
        }

        // The counter is set before any request goes out. Callbacks decrement it later through a
        // handler post.
        mPendingYouVersionChapterRequests = requests.size();
        mWaitingForYouVersionChapters = mPendingYouVersionChapterRequests > 0;
        // Success, error and failure all count as finished, so a failed request cannot leave the
        // wheel spinning forever.
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                onYouVersionChapterRequestFinished();
            }

            @Override
            public void onResponseError(String error) {
                onYouVersionChapterRequestFinished();
            }

            @Override
            public void onFailure(String message) {
                onYouVersionChapterRequestFinished();
            }
        };
        for (YouVersionChapterRequest request : requests) {
            // A false return means no request was sent and no callback will follow, so it is taken
            // off the count.
            if (!dataManager.requestChapterFromYouVersionIfNeeded(request.getCollection(), request.getBook(), request.getChapter(), listener)) {
                mPendingYouVersionChapterRequests--;
            }
        }
        // If every request was skipped, this returns false and displayContent renders immediately.
        if (mPendingYouVersionChapterRequests == 0) {
            mWaitingForYouVersionChapters = false;
        }
        return mWaitingForYouVersionChapters;
    }

    private void onYouVersionChapterRequestFinished() {
        getHandler().post(() -> {
            // The guard keeps the count from going below zero.
            if (mPendingYouVersionChapterRequests > 0) {
                mPendingYouVersionChapterRequests--;
            }
            if (mPendingYouVersionChapterRequests == 0) {
                mWaitingForYouVersionChapters = false;
                mComparisonReady = true;
                hideProgressWheel();
                // The page is only drawn if the fragment is still attached when the last answer
                // arrives.
                if (isAdded()) {
                    displayComparisonPage();
                }
            }
        });
    }

    @Override
    protected void handleLinkPressed(String url) {
        // URL format: compare-verse:///collectionId/bookId/chapterNumber/verseRange
        if (!url.startsWith("compare-verse:///")) {
            return;
        }
        List<String> pathSegments = Uri.parse(url).getPathSegments();
        if (pathSegments.size() != 4) {
            return;
        }
        try {
            String collectionId = pathSegments.get(0);
            String bookId = pathSegments.get(1);
            int chapterNumber = Integer.parseInt(pathSegments.get(2));
            String verseRange = pathSegments.get(3);

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                Reference ref = new Reference(collectionId, bookId, chapterNumber, verseRange);
                activity.goToReference(ref);
            }
        }
        catch (NumberFormatException ignored) {

        }
    }

    /**
     * Reads the same arguments again and passes them unchanged, a possibly null source id
     * included, to the display writer that builds the comparison HTML.
     */
    private void displayComparisonPage() {
        Bundle args = getArguments();
        String sourceCollectionId = args != null ? args.getString(ARG_SOURCE_COLLECTION_ID) : null;
        String bookId = args != null ? args.getString(ARG_BOOK_ID) : null;
        int chapterNumber = args != null ? args.getInt(ARG_CHAPTER_NUMBER) : -1;
        ArrayList<String> selectedItemIds = args != null ? args.getStringArrayList(ARG_SELECTED_ITEM_IDS) : null;

        String html = getReaderDataManager().getDisplayWriter()
                .getHtmlForCompareVersions(sourceCollectionId, bookId, chapterNumber, selectedItemIds);
        getViewer().loadHtml(html);
    }
}

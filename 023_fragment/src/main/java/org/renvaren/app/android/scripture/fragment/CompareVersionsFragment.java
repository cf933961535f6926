/*
 * Shows a page comparing one chapter across every book collection in the library, using the book
 * id, chapter number and selected item ids kept in the fragment arguments. Before the page is
 * built, displayContent has requestYouVersionChaptersIfNeeded load each collection's copy of the
 * chapter and start remote requests for copies that must come from YouVersion and are still not
 * loaded. While any request is pending, a progress wheel shows. Each outcome posts a decrement of
 * the pending count to the handler, and the last one marks the comparison ready and renders the
 * HTML. Pressed compare-verse links send the main activity to that reference.
 */
package org.renvaren.app.android.scripture.fragment;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.YouVersionChapterRequest;

public class CompareVersionsFragment extends BaseViewerFragment {

    private static final String ARG_BOOK_ID = "book-id";
    private static final String ARG_CHAPTER_NUMBER = "chapter-number";
    private static final String ARG_SELECTED_ITEM_IDS = "selected-item-ids";

    /**
     * Once true, displayContent renders straight away and never starts requests again. It is set
     * when no request was needed or when the last pending one finished.
     */
    private boolean mComparisonReady = false;
    /**
     * True while requests are outstanding, so a repeat displayContent call returns early instead
     * of sending the same requests a second time.
     */
    private boolean mWaitingForYouVersionChapters = false;
    /**
     * Number of started requests that have not reported back yet. Callbacks decrement it on the
     * handler's thread.
     */
    private int mPendingYouVersionChapterRequests = 0;

    public static CompareVersionsFragment newInstance(
            String bookId, int chapterNumber, ArrayList<String> selectedItemIds
    ) {
        CompareVersionsFragment fragment = new CompareVersionsFragment();
        Bundle args = new Bundle();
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

        // Short-circuits once ready. A false result means there is nothing to wait for, so the
        // else branch renders at once.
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
        // Missing arguments give a null id or -1, which fails the check below, so no requests are
        // made and the page renders without waiting.
        String bookId = args != null ? args.getString(ARG_BOOK_ID) : null;
        int chapterNumber = args != null ? args.getInt(ARG_CHAPTER_NUMBER) : -1;

        if (bookId != null && chapterNumber > 0) {
            for (BookCollection collection : getLibrary().getBookCollections()) {
                Book book = collection.getBook(bookId);
                dataManager.loadBookIfNotAlready(collection, book);
                Chapter chapter = book != null ? book.getChapter(chapterNumber) : null;
                if (chapter == null) {
                    continue;
                }

                dataManager.loadChapterIfNotAlready(collection, book, chapter, false);
                // Skips chapters that don't come from the remote source, or that the local load
                // call above has already filled.
                if (!dataManager.shouldLoadChapterFromYouVersion(collection, book, chapter)
                        || chapter.isLoaded()) {
                    continue;
                }

                YouVersionChapterRequest request =
                        new YouVersionChapterRequest(collection, book, chapter);
                requests.add(request);
            }
        }

        // The count is set before any request is sent, so every completion has an entry to
        // decrement.
        mPendingYouVersionChapterRequests = requests.size();
        mWaitingForYouVersionChapters = mPendingYouVersionChapterRequests > 0;
        // One listener is shared by all requests. Success, error and failure all count as
        // finished, so a failed fetch still lets the page render with whatever did load.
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
            // A false return means no request was sent and no callback will come, so it is
            // uncounted here. For example, three requests with one declined leaves two pending.
            if (!dataManager.requestChapterFromYouVersionIfNeeded(request, listener)) {
                mPendingYouVersionChapterRequests--;
            }
        }

        // If every request was declined, the method returns false and the caller renders
        // immediately.
        if (mPendingYouVersionChapterRequests == 0) {
            mWaitingForYouVersionChapters = false;
        }

        return mWaitingForYouVersionChapters;
    }

    private void onYouVersionChapterRequestFinished() {
        // The guard keeps the count from going below zero. Rendering happens only while the
        // fragment is attached; readiness is still recorded, so a later displayContent renders
        // directly.
        getHandler().post(() -> {
            if (mPendingYouVersionChapterRequests > 0) {
                mPendingYouVersionChapterRequests--;
            }

            if (mPendingYouVersionChapterRequests == 0) {
                mWaitingForYouVersionChapters = false;
                mComparisonReady = true;
                hideProgressWheel();
                if (isAdded()) {
                    displayComparisonPage();
                }
            }
        });
    }

    @Override
    protected void handleLinkPressed(String url) {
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
            // A non-numeric chapter segment throws here and is swallowed below, so the link does
            // nothing.
            int chapterNumber = Integer.parseInt(pathSegments.get(2));
            String verseRange = pathSegments.get(3);
            MainActivity activity = (MainActivity)getActivity();
            // getActivity is null once the fragment is detached, and then the press is dropped.
            if (activity != null) {
                Reference ref = new Reference(collectionId, bookId, chapterNumber, verseRange);
                activity.goToReference(ref);
            }
        }
        catch (NumberFormatException e) {
            // Ignore invalid reference links.
        }
    }

    private void displayComparisonPage() {
        Bundle args = getArguments();
        String bookId = args != null ? args.getString(ARG_BOOK_ID) : null;
        int chapterNumber = args != null ? args.getInt(ARG_CHAPTER_NUMBER) : -1;
        ArrayList<String> selectedItemIds = (args != null) ?
                args.getStringArrayList(ARG_SELECTED_ITEM_IDS) : null;

        // Reads the same arguments as the request step. Loading this HTML replaces whatever the
        // viewer showed while waiting.
        String html = getReaderDataManager().getDisplayWriter().getHtmlForCompareVersions(
                bookId,
                chapterNumber,
                selectedItemIds);
        getViewer().loadHtml(html);
    }
}

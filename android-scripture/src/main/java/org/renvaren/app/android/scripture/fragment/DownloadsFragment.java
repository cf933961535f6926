/*
 * Shows downloadable audio as a drill-down list in a web viewer (book collections, then the books
 * of a collection, then the chapters of a book) and lets the user select items to download or
 * delete. displayContent loads stored download records, creates the DownloadDisplayWriter and
 * renders the first level. Links pressed in the page either toggle checkboxes or go one level
 * deeper through displayDownloads with a new page id. mDownloadPageItems holds the items of the
 * page on screen, and the numbers in link URLs and JavaScript updates are indexes into it. The
 * media file listener registered in onCreate feeds progress, success, cancel and failure back into
 * that list and the page, and each selection change is reported to the host activity.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.utils.InternetCheck;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.MediaFileManagerListener;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.DownloadItems;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.download.DownloadDisplayWriter;
import org.renvaren.app.lib.scripture.download.DownloadPageItem;
import org.renvaren.app.lib.scripture.download.DownloadPageItemLevel;
import org.renvaren.app.lib.scripture.download.DownloadPageItemState;
import org.renvaren.app.lib.scripture.download.DownloadPageItems;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * The hosting activity must implement OnDownloadManagerListener; onAttach rejects an activity that
 * does not.
 */
public class DownloadsFragment extends BaseViewerFragment  {

	/**
	 * Created in displayContent, so it is null until the first render; the listener callbacks
	 * check for that before using it.
	 */
	private DownloadDisplayWriter mWriter;
	/**
	 * Page id last passed to displayDownloads: null at the top level, a collection item's id, or a
	 * collection id and book id joined by '|'.
	 */
	private String mPage;
	/**
	 * Replaced on every render by getHtmlForCurrentDownloadsPage; checkbox selection and per-item
	 * download state live on these items.
	 */
	private DownloadPageItems mDownloadPageItems;
	private OnDownloadManagerListener mCallback = null;
	/**
	 * Kept in a field so onDestroy can tell whether the manager still holds this fragment's
	 * listener, and so downloads started here report back to it.
	 */
	private MediaFileManagerListener mMediaFileListener;
	/**
	 * Recreated at the start of each deleteSelectedDownloadItems call, so its size counts only the
	 * failures of that one run.
	 */
	private DownloadPageItems mFailedToDeleteItems;
	
	public DownloadsFragment() {
	}
    
    public static DownloadsFragment newInstance() {
        return new DownloadsFragment();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMediaFileListener = createMediaFileListener();
		// Registered in onCreate, before displayContent creates mWriter, so early callbacks can
		// arrive while mWriter is still null.
		getMediaFileManager().setMediaFileManagerListener(mMediaFileListener);
	}

	@Override
	public void onDestroy() {
		// Only this fragment's own listener is removed; one set since by another page stays.
		if (getMediaFileManager().getMediaFileManagerListener() == mMediaFileListener) {
			getMediaFileManager().setMediaFileManagerListener(null);
		}
		super.onDestroy();
	}
    
	@Override
    public int getPageMode() {
        // The same number is pushed with each page id in displayDownloads.
        return 71;
    }
	
	@Override
	protected void displayContent() {
		// Loaded before the first render, because getHtmlForCurrentDownloadsPage reads the media
		// file manager's download items to mark pending ones.
		getReaderDataManager().loadAllBookDetailsConfig(); // ensure book details config items get loaded
		getMediaFileManager().loadAllAudioDownloadsFromDatabase();
		// Checkbox, progress and state changes are applied to the loaded page by running
		// JavaScript.
		getViewer().enableJavaScript();
		mWriter = new DownloadDisplayWriter(getLibrary());
		displayDownloads();
	}

   @Override
    protected Rect getPaddingDp() {
		return new Rect(1, 3, 1, 3);
	}

	@Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity = (Activity) context;
	        // The cast is rethrown with a message naming the activity, so a host without the
	        // interface fails at attach time rather than at the first selection change.
	        try {
	            mCallback = (OnDownloadManagerListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement OnDownloadManagerListener");
	        }

        }
    }
	

	public DownloadPageItems getDownloadPageItems() {
		return mDownloadPageItems;
	}

	private void displayDownloads() {
		displayDownloads(null);
	}
	
	/**
	 * Each call records the page mode and page id on the page stack before rendering; updateViewer
	 * reads mPage.
	 */
	public void displayDownloads(String downloadsPage) {
		mPage = downloadsPage;
		getPageStack().push(71, downloadsPage);
		updateViewer();
	}
	
    private void updateViewer() {
		// Without a viewer nothing is rendered and mDownloadPageItems is not rebuilt.
		if (hasViewer()) {
			String html = getHtmlForCurrentDownloadsPage(mPage);
			// Blank HTML leaves the previously loaded page in place.
			if (StringUtils.isNotBlank(html)) {
				getViewer().loadHtml(html);
			}
		}
	}
    
    private String getHtmlForCurrentDownloadsPage(String downloadsPage) {
		// The writer decides the level of the returned items from the page id; the switch below
		// then overlays DOWNLOAD_PENDING using the manager's current download list. For example, a
		// queued item for chapter 3 of a book marks chapter item 3 on that book's chapter list,
		// the book on its collection's book list, and the collection on the collection list.
		// Matches compare objects with ==, not by id.
		mDownloadPageItems = mWriter.buildDownloadPageItems(downloadsPage);
		// Now that we have the items to be listed, mark those that already have
		// audio downloads queued or in progress as pending.
		switch (mDownloadPageItems.getLevel()) {
		case BOOK_COLLECTION:
			// Book collection list is displayed, so mark each collection that has
			// some audio download queued or in progress.
			for (DownloadPageItem pageItem : mDownloadPageItems) {
				if (hasAudioDownloadItemForBookCollection(pageItem.getBookCollection())) {
					pageItem.setDownloadState(DownloadPageItemState.DOWNLOAD_PENDING);
				}
			}
			break;
		case BOOK:
			for (DownloadPageItem pageItem : mDownloadPageItems) {
				if (hasAudioDownloadItemForBook(pageItem.getBook())) {
					pageItem.setDownloadState(DownloadPageItemState.DOWNLOAD_PENDING);
				}
			}
			break;
		case CHAPTER:
			// ChapterList is currently displayed, so need to see if any of its items are pending download
			for (DownloadPageItem pageItem : mDownloadPageItems) {
				AudioDownloadItem downloadItem = findAudioDownloadItemForPageItem(pageItem);
				if (downloadItem != null) {
					pageItem.setDownloadState(DownloadPageItemState.DOWNLOAD_PENDING);
				}
			}
			break;
		}
		// getHtmlForDownloads takes no arguments, so the HTML comes from what the writer built in
		// buildDownloadPageItems.
		return mWriter.getHtmlForDownloads();
	}
	
	@Override
    protected void handleLinkPressed(String urlOrig) {
		// Prefixes are checked on the URL after removePathFromUrl, e.g. "CHECKBOX-2" goes to
		// handleCheckboxLink and "ICON-2" to handleItemLink. updateActionBar below runs for every
		// link, whichever branch matched.
		String url = StringUtils.removePathFromUrl(urlOrig);
		if (url.startsWith("SELECT-ALL")) {
			toggleSelectAllCheckboxes();
		}
		else if (url.startsWith("CHECKBOX")) {			
			handleCheckboxLink(url);
		}
		else if (url.startsWith("ITEM-") ||
				 url.startsWith("ICON-") ||
				 url.startsWith("INFO-")) {
			handleItemLink(url);
		}
		// With each click of "Select All" or any checkbox, the action bar needs to be
		// updated to reflect the current selection.
		updateActionBar();
	}

	private void handleItemLink(String url) {
		// For "ITEM-3" this gives 3, and the item at index 3 of the current page's list is opened.
		int itemIndex = StringUtils.getIntFromString(url); // url should be something like "ITEM-3",
		// where 3 is the index of the item to be found in the current page's collection of display items.
		DownloadPageItem pageItem = mDownloadPageItems.get(itemIndex);
		// A collection item opens the page with its id; a book item opens "bc1|b2" for collection
		// id bc1 and book id b2; a chapter item leads nowhere.
		switch (pageItem.getLevel()) {
		case BOOK_COLLECTION:
			String bcId = pageItem.getId();
			displayDownloads(bcId);
			break;
		case BOOK:
			String page = pageItem.getBookCollection().getId() + '|' + pageItem.getId();
			displayDownloads(page);
			break;
		case CHAPTER:
			break;
		}
		
	}

	private void handleCheckboxLink(String url) {
		int itemIndex = StringUtils.getIntFromString(url); // the number in the url
		// is the index of the item to be found in the current page's collection of display items.
		DownloadPageItem pageItem = mDownloadPageItems.get(itemIndex); 
		if (pageItem == null || !pageItem.isSelectable()) {
			return; // should not be here, but just in case, no action
		}
		pageItem.toggleSelected();
		// After the toggle, Select All shows checked only when no selectable item is left
		// unselected; one JavaScript call updates both boxes.
		boolean isAllSelected = !mDownloadPageItems.hasUnselectedItem(); // in addition
					// to toggling the selected state of the clicked item, we need to 
					// change the "Select All" checkbox.
		String js = mWriter.getJsChangeCheckbox(
				itemIndex, pageItem.isSelected(), isAllSelected);
		runJavaScriptOnMainThread(js);
	}

	private void toggleSelectAllCheckboxes() {
		// If any item is unselected, everything is selected; only when every item is already
		// selected does this clear them all.
		if (mDownloadPageItems.hasUnselectedItem()) {
			selectAllCheckboxes();
		}
		else {
			deselectAllCheckboxes();
		}
	}

	private void selectAllCheckboxes() {
		runJavaScriptOnMainThread(mWriter.getJsSelectAllCheckboxes());
		mDownloadPageItems.selectAll();
	}
	
	/**
	 * Public because deleteSelectedDownloadItems also uses it to clear the page's checkboxes
	 * before deleting.
	 */
	public void deselectAllCheckboxes() {
		runJavaScriptOnMainThread(mWriter.getJsDeselectAllCheckboxes());
		mDownloadPageItems.deselectAll();
	}
	
	private void updateActionBar() {
		mCallback.onDownloadManagerSelectionChanged();
	}
	
	private MediaFileManager getMediaFileManager() {
		return getReaderDataManager().getMediaFileManager();
	}

	@NotNull
	private MediaFileManagerListener createMediaFileListener() {
		// Progress and success update the page directly through runJavaScriptOnMainThread. Cancel
		// and failure post their work to getHandler() because they reload the whole page and may
		// show an alert.
		return new MediaFileManagerListener() {
			@Override
			public void onDownloadProgress(DownloadItem downloadItem) {
				updateDownloadProgress(downloadItem);
			}

			@Override
			public void onDownloadSuccessful(DownloadItem downloadItem) {
				// Each time a download is successful, we need to update the page.
				updatePageOnDownloadSuccess(downloadItem);
			}

			@Override
			public void onDownloadFailure(DownloadItem downloadItem) {
				reportDownloadFailure(downloadItem);
			}

			@Override
			public void onDownloadCancelled(DownloadItem downloadItem) {
				updatePageOnDownloadCancelled(downloadItem);
			}

			@Override
			public void onFileFoundAfterFetchingDownloadPath(AudioDownloadItem downloadItem) {
				// Treat as if download successful by updating this item on screen
				// if it's part of a page currently displayed.
				updatePageOnDownloadSuccess(downloadItem);
			}

			@Override
			public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
				reportDownloadFailure(downloadItem);
			}
		};
	}

	@NotNull
	private AudioDownloadItem buildAudioDownloadItemFromChapterLevelPageItem(DownloadPageItem pageItem) {
		Book book = pageItem.getBook();
		// The chapter item's id holds the chapter number, e.g. id "12" gives chapter 12 and the
		// audio info for chapter 12.
		int chapterNumber = StringUtils.getIntFromString(pageItem.getId());
		BookCollection bc = pageItem.getBookCollection();
		AudioInfo audioInfo = book.getAudioForChapter(chapterNumber);
		return new AudioDownloadItem(bc, book, chapterNumber, audioInfo);
	}

	@NotNull
	private DownloadItems buildAudioDownloadItemsFromBookLevelPageItem(DownloadPageItem downloadPageItem) {
		DownloadItems downloadItems = new DownloadItems();
		BookCollection bc = downloadPageItem.getBookCollection();
		Book book = downloadPageItem.getBook();
		// A fresh chapter-level list is built for the book, and only chapters whose state there is
		// NOT_DOWNLOADED_YET become download items.
		DownloadPageItems pageItems = mWriter.buildDownloadPageItemsForChapterLevel(bc, book);
		for (DownloadPageItem pageItem : pageItems) {
			if (pageItem.getDownloadState() == DownloadPageItemState.NOT_DOWNLOADED_YET) {
				AudioDownloadItem downloadItem = buildAudioDownloadItemFromChapterLevelPageItem(pageItem);
				downloadItems.add(downloadItem);
			}
		}
		return downloadItems;
	}

	private void updateDownloadProgress(DownloadItem downloadItem) {
		if (mWriter != null) {
			// A null result skips the update, e.g. when the downloading chapter is not among the
			// items on the page shown.
			DownloadPageItem pageItem = mWriter.getDownloadPageItem(downloadItem);
			if (pageItem != null) {
				pageItem.setDownloadState(DownloadPageItemState.DOWNLOADING);
				// The index tells the JavaScript which element in the page to change.
				int itemIndex = getDownloadPageItems().indexOf(pageItem);
				pageItem.setProgress(downloadItem.getProgress());
				String js = mWriter.getJsUpdateProgress(pageItem, itemIndex);
				runJavaScriptOnMainThread(js);
			}
		}
	}

	private void updatePageOnDownloadSuccess(DownloadItem downloadItem) {
		if (mWriter != null) {
			DownloadPageItem pageItem = mWriter.getDownloadPageItem(downloadItem);
			if (pageItem != null) {
				pageItem.setDownloadState(DownloadPageItemState.DOWNLOADED);
				int itemIndex = getDownloadPageItems().indexOf(pageItem);
				String js = mWriter.getJsItemDownloaded(pageItem, itemIndex);
				runJavaScriptOnMainThread(js);
			}
		}
		// The action bar is updated even when the finished item is not on the current page.
		updateActionBar();
	}

	private void updatePageOnDownloadCancelled(final DownloadItem downloadItem) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				updatePageOnDownloadCancelledOnMainThread(downloadItem);
			}
		});
	}

	private void updatePageOnDownloadCancelledOnMainThread(DownloadItem downloadItem) {
		if (mWriter != null) {
			DownloadPageItem pageItem = mWriter.getDownloadPageItem(downloadItem);
			if (pageItem != null) {
				// The state is set on the old item, but updateViewer then rebuilds the whole list
				// and reapplies pending marks from the manager's download list.
				pageItem.setDownloadState(DownloadPageItemState.NOT_DOWNLOADED_YET);
			}
			updateViewer();
			updateActionBar();
		}
	}


	private void updateBookPageItemInfo(DownloadPageItem pageItem) {
		// indexOf gives -1 when the book item is not on the current page, and then no JavaScript
		// is run.
		int itemIndex = getDownloadPageItems().indexOf(pageItem);
		if (itemIndex >= 0) {
			String js = mWriter.getJsItemDownloaded(pageItem, itemIndex);
			runJavaScriptOnMainThread(js);
		}
	}
	
	private void reportDownloadFailure(final DownloadItem downloadItem) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				reportDownloadFailureOnMainThread(downloadItem);
			}
		});
	}
	
	private void reportDownloadFailureOnMainThread(DownloadItem downloadItem) {
		AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItem;
		final String message0 = getString("Download_Failure_Message");
		// The %book and %chapter placeholders in the template are replaced, e.g. book "Mark" and
		// chapter 4; the internet check message follows after a blank line.
		String message = message0.replaceAll("%book", audioDownloadItem.getBook().getName());
		String chapterNumber = Integer.toString(audioDownloadItem.getChapterNumber());
		message = message.replaceAll("%chapter", chapterNumber);
		String messageInternet = getString("Download_Check_Internet_Connection");
		message = message + "\n\n" + messageInternet;
		alertMessage(getString("Download_Title"), message);
		// The page is rebuilt so the failed item no longer shows its downloading state from
		// before.
		updateViewer();
		updateActionBar();
	}

	/* 
	 *  Finds the audio download item (active or queued in the media file manager)
	 *  for the given chapter-level page item, or null if there is none.
	 */
	private AudioDownloadItem findAudioDownloadItemForPageItem(DownloadPageItem pageItem) {
		AudioDownloadItem result = null;
		DownloadItems downloadItems = getMediaFileManager().getDownloadItems();
		for (int i=0; i < downloadItems.size(); i++) {
			AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItems.get(i);
			// The first queued or active item with the same Book object and a chapter number equal
			// to the page item's numeric id is returned.
			if (audioDownloadItem.getBook() == pageItem.getBook() &&
					audioDownloadItem.getChapterNumber() == pageItem.getIdAsInt()) {
				result = audioDownloadItem;
				break;
			}
		}
		return result;
	}

	private boolean hasAudioDownloadItemForBook(Book book) {
		// False for an empty download list; true as soon as any item belongs to this Book object.
		boolean result = false;
		DownloadItems downloadItems = getMediaFileManager().getDownloadItems();
		for (int i=0; i < downloadItems.size(); i++) {
			AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItems.get(i);
			if (audioDownloadItem.getBook() == book) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean hasAudioDownloadItemForBookCollection(BookCollection bc) {
		boolean result = false;
		DownloadItems downloadItems = getMediaFileManager().getDownloadItems();
		for (int i=0; i < downloadItems.size(); i++) {
			AudioDownloadItem audioDownloadItem = (AudioDownloadItem)downloadItems.get(i);
			if (audioDownloadItem.getBookCollection() == bc) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void downloadSelectedDownloadItems() {
		// The check runs asynchronously; downloads start only if it reports a connection,
		// otherwise an alert is shown and the selection is left as it was.
		getDataManager().initiateInternetCheck(getActivity(), new InternetCheck.InternetListener() {
			
			@Override
			public void onInternetCheckResult(boolean internet) {
				if (internet) {
					downloadSelectedDownloadItemsAfterInternetCheck();
				}
				else {
					alertMessage(getString("Download_Title"), 
							getString("Download_Check_Internet_Connection"));
				}
			}
		});
	}
	
	private void downloadSelectedDownloadItemsAfterInternetCheck() {
		// Only selected items still NOT_DOWNLOADED_YET are acted on; a book item expands to its
		// undownloaded chapters, and a chapter item becomes one download.
		DownloadPageItems selectedItems = mDownloadPageItems.getSelectedItems();
		List<Integer> itemIndexes = new ArrayList<>();
		DownloadItems downloadItems = new DownloadItems();
		for (DownloadPageItem pageItem : selectedItems) {
			if (pageItem.getDownloadState() == DownloadPageItemState.NOT_DOWNLOADED_YET) {
				// Only items that are currently not downloaded can be started
				switch (pageItem.getLevel()) {
				case BOOK:
					DownloadItems bookItems = buildAudioDownloadItemsFromBookLevelPageItem(pageItem);
					downloadItems.addAll(bookItems);
					break;
				case CHAPTER:
					DownloadItem downloadItem = buildAudioDownloadItemFromChapterLevelPageItem(pageItem);
					downloadItems.add(downloadItem);
					break;
				}
				pageItem.setDownloadState(DownloadPageItemState.DOWNLOAD_PENDING);
				// Indexes are collected so a single JavaScript call marks all started items as
				// pending.
				int index = mDownloadPageItems.indexOf(pageItem);
				itemIndexes.add(index);
			}
		}
		String js = mWriter.getJsItemsDownloadPending(itemIndexes);
		runJavaScriptOnMainThread(js);
		mDownloadPageItems.deselectAll();
		updateActionBar();
		// Note that follow-on actions are taken when receiving progress and finished messages.
		MediaFileManager mediaFileManager = getMediaFileManager();
		// Passing this fragment's listener makes progress and completion come back to
		// updateDownloadProgress and the other handlers here.
		mediaFileManager.downloadMediaFiles(downloadItems, mMediaFileListener);
	}
	
	public void deleteSelectedDownloadItems() {
		// Selected items are read before deselectAllCheckboxes runs, since that clears every
		// item's selection.
		DownloadPageItems selectedItems = mDownloadPageItems.getSelectedItems();
		mFailedToDeleteItems = new DownloadPageItems(DownloadPageItemLevel.CHAPTER);
		deselectAllCheckboxes(); // in addition to unchecking all checked
		// checkboxes, this also unchecks the "Select All" checkbox.
		updateActionBar();
		for (DownloadPageItem pageItem : selectedItems) {
			switch (pageItem.getLevel()) {
			case BOOK:
				deleteBookLevelDownloadItem(pageItem);
				break;
			case CHAPTER:
				deleteChapterLevelDownloadItem(pageItem, true);
				break;
			}
		}
		if (!mFailedToDeleteItems.isEmpty()) {
			String title = getString("Download_Delete_Failed");
			// One failure shows the single-file message; more show the count, e.g. 3 files.
			if (mFailedToDeleteItems.size() == 1) {
				alertMessage(title, getString("Download_Failed_To_Delete_File"));
			}
			else {
				alertMessage(title, getStringFormat("Download_Failed_To_Delete_Files", mFailedToDeleteItems.size()));
			}
		}
	}

	private void deleteBookLevelDownloadItem(DownloadPageItem downloadPageItem) {
		// The book is looked up in the collection of the page shown, using the book item's id.
		BookCollection bc = mDownloadPageItems.getBookCollection();
		String bookId = downloadPageItem.getId();
		Book book = bc.getBook(bookId);
		DownloadPageItems pageItems = mWriter.buildDownloadPageItemsForChapterLevel(bc, book);
		for (DownloadPageItem pageItem : pageItems) {
			// Chapters are deleted without per-chapter JavaScript because none of them is on this
			// page; the book item is updated once afterwards.
			deleteChapterLevelDownloadItem(pageItem, false);
		}
		updateBookPageItemInfo(downloadPageItem);
	}

	private void deleteChapterLevelDownloadItem(DownloadPageItem pageItem, boolean updateDisplay) {
		// Only chapters in DOWNLOADED state are deleted; any other chapter is skipped.
		if (pageItem.getDownloadState() == DownloadPageItemState.DOWNLOADED) {
			int chapterNumber = StringUtils.getIntFromString(pageItem.getId());
			BookCollection bc = mDownloadPageItems.getBookCollection();
			Book book = pageItem.getBook();
			AudioInfo audioInfo = book.getAudioForChapter(chapterNumber);
			deleteAudioFile(pageItem, bc, book, audioInfo, updateDisplay);
		}
	}


	private void deleteAudioFile(DownloadPageItem pageItem, BookCollection bc, Book book, AudioInfo audioInfo, boolean updateDisplay) {
		// The reference pairs the collection id, book id and chapter number with the file to
		// delete.
		Reference reference = new Reference(bc.getId(), book.getBookId(), audioInfo.getChapterNumber());
		boolean success = getMediaFileManager().deleteDownloadedFile(audioInfo.getAudioFile(), reference);
		if (success) {
			pageItem.setDownloadState(DownloadPageItemState.NOT_DOWNLOADED_YET);
			if (updateDisplay) {
				String js = mWriter.getJsItemNotDownloaded(pageItem);
				runJavaScriptOnMainThread(js);
			}
		}
		else {
			// On failure the item keeps its state and is counted for the alert at the end of
			// deleteSelectedDownloadItems.
			mFailedToDeleteItems.add(pageItem);
		}
	}

	/**
	 * Called after each checkbox change, download start, completion, cancel, failure or delete, so
	 * the host can refresh actions that depend on the selection.
	 */
	public interface OnDownloadManagerListener {
		void onDownloadManagerSelectionChanged();
	}

}

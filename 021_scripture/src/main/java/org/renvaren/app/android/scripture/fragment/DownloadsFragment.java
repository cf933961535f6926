/*
 * Shows a drill-down HTML page of scripture audio downloads, going from book collections to books
 * to chapters, and lets the user select rows to download or delete. Each page is built by a
 * DownloadDisplayWriter into a DownloadPageItems list kept in mDownloadPageItems. Before the HTML
 * is rendered, any row with a download already queued in the MediaFileManager is marked pending.
 * Links pressed in the page carry an index into that list, so the list must match the page being
 * shown. Download events arrive through a listener registered in onCreate and update rows by
 * running JavaScript. Failure and cancel events reload the page instead, and the host activity is
 * told after selection and download changes.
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

public class DownloadsFragment extends BaseViewerFragment {

	/**
	 * Implemented by the host activity, which onAttach enforces; it is called after link presses,
	 * download start or success, failure, cancel and deletion so the activity can refresh its
	 * action bar.
	 */
	public interface OnDownloadManagerListener {
		void onDownloadManagerSelectionChanged();
	}

	/**
	 * Stays null until onAttach receives an Activity context.
	 */
	private OnDownloadManagerListener mCallback = null;
	/**
	 * Created in displayContent, but the media listener is registered earlier in onCreate, so the
	 * listener handlers check it for null.
	 */
	private DownloadDisplayWriter mWriter;
	private MediaFileManagerListener mMediaFileListener;
	/**
	 * Rows of the page currently shown; indexes in link text and in generated JavaScript are
	 * positions in this list, which is replaced each time the page is rebuilt.
	 */
	private DownloadPageItems mDownloadPageItems;
	/**
	 * Null for the top level, a collection id, or "collectionId|bookId" as built in
	 * handleItemLink.
	 */
	private String mPage;
	/**
	 * Collects rows whose file could not be deleted during one deleteSelectedDownloadItems call
	 * and is recreated at the start of each call.
	 */
	private DownloadPageItems mFailedToDeleteItems;

	public static DownloadsFragment newInstance() {
		return new DownloadsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMediaFileListener = createMediaFileListener();
		// The same listener object is later passed to downloadMediaFiles, so downloads started
		// from this page report back here.
		getMediaFileManager().setMediaFileManagerListener(mMediaFileListener);
	}

	/**
	 * Returns the same mode value that displayDownloads pushes onto the page stack.
	 */
	public int getPageMode() {
		return 71;
	}

	@Override
	protected void displayContent() {
		// Load the book detail config file.
		getReaderDataManager().loadAllBookDetailsConfig();
		// Loads earlier queued downloads so that getDownloadItems, used to mark pending rows,
		// includes them.
		getMediaFileManager().loadAllAudioDownloadsFromDatabase();
		// JavaScript is needed because checkbox, progress and state changes are applied to the
		// loaded page by script.
		getViewer().enableJavaScript();
		// The writer must exist before displayDownloads, which builds the page items through it.
		mWriter = new DownloadDisplayWriter(getLibrary());
		displayDownloads();
	}

	protected Rect getPaddingDp() {
		return new Rect(1, 3, 1, 3);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Contexts that are not activities leave mCallback null.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			try {
				mCallback = (OnDownloadManagerListener) activity;
			} catch (ClassCastException e) {
				// Rethrown with a message naming the activity that lacks the interface.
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

	public void displayDownloads(String downloadsPage) {
		mPage = downloadsPage;
		// Every call pushes a new entry, so each drill-down step is recorded on the page stack.
		getPageStack().push(71, downloadsPage);
		updateViewer();
	}

	private void updateViewer() {
		if (hasViewer()) {
			// Rebuilding the HTML also replaces mDownloadPageItems; a blank result leaves the old
			// page loaded.
			String html = getHtmlForCurrentDownloadsPage(mPage);
			if (StringUtils.isNotBlank(html))
				getViewer().loadHtml(html);
		}
	}

	private String getHtmlForCurrentDownloadsPage(String downloadsPage) {
		mDownloadPageItems = mWriter.buildDownloadPageItems(downloadsPage);
		// The matching rule depends on the page level; a collection row is marked pending if any
		// queued download belongs to that collection, so one queued chapter marks its whole
		// collection.
		switch (mDownloadPageItems.getLevel()) {
		case BOOK_COLLECTION:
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
			for (DownloadPageItem pageItem : mDownloadPageItems) {
				// A chapter row matches a queued download with the same Book object and a chapter
				// number equal to the row id as an int.
				AudioDownloadItem downloadItem = findAudioDownloadItemForPageItem(pageItem);
				if (downloadItem != null) {
					pageItem.setDownloadState(DownloadPageItemState.DOWNLOAD_PENDING);
				}
			}
			break;
		}
		// The row states are set before the HTML is requested.
		return mWriter.getHtmlForDownloads();
	}

	@Override
	protected void handleLinkPressed(String url) {

		// The prefix of the link text picks the action; links matching no prefix only refresh the
		// action bar.
		String linkText = StringUtils.removePathFromUrl(url);
		if (linkText.startsWith("SELECT-ALL")) {
			toggleSelectAllCheckboxes();
		} else if (linkText.startsWith("CHECKBOX")) {
			handleCheckboxLink(linkText);
		} else if (linkText.startsWith("ITEM-") || linkText.startsWith("ICON-") || linkText.startsWith("INFO-")) {
			handleItemLink(linkText);
		}
		// Runs for every link, including ones that matched no prefix.
		updateActionBar();
	}

	private void handleItemLink(String linkText) {
		int itemIndex = StringUtils.getIntFromString(linkText);
		// The number in the link text is used as an index into the current list.
		DownloadPageItem pageItem = this.mDownloadPageItems.get(itemIndex);
		switch (pageItem.getLevel()) {
		case BOOK_COLLECTION:
			String bcId = pageItem.getId();
			// A collection row id becomes the page key, which opens that collection's list of
			// books.
			displayDownloads(bcId);
			break;
		case BOOK:
			// The left operand is a String, so '|' is appended as a character; collection "C1" and
			// book "GEN" give the key "C1|GEN".
			String page = pageItem.getBookCollection().getId() + '|' + pageItem.getId();
			displayDownloads(page);
			break;

		// Chapter rows do not navigate any further.
		default:
			break;
		}
	}

	private void handleCheckboxLink(String linkText) {
		int itemIndex = StringUtils.getIntFromString(linkText);
		DownloadPageItem pageItem = this.mDownloadPageItems.get(itemIndex);
		// Rows that are not selectable, or a missing row, are ignored.
		if ((pageItem != null) && pageItem.isSelectable()) {
			pageItem.toggleSelected();
			// Computed after the toggle so the select-all checkbox matches the new state.
			boolean isAllSelected = !this.mDownloadPageItems.hasUnselectedItem();
			String js = mWriter.getJsChangeCheckbox(itemIndex, pageItem.isSelected(), isAllSelected);
			runJavaScriptOnMainThread(js);
		}
	}

	private void toggleSelectAllCheckboxes() {
		// If any row is unselected, all rows are selected; the rows are cleared only when every
		// row is already selected.
		if (mDownloadPageItems.hasUnselectedItem())
			selectAllCheckboxes();
		else
			deselectAllCheckboxes();
	}

	private void selectAllCheckboxes() {
		runJavaScriptOnMainThread(mWriter.getJsSelectAllCheckboxes());
		mDownloadPageItems.selectAll();
	}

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
		// A file found after fetching its download path is treated as a successful download, and a
		// failure to fetch the path is treated as a download failure.
		return new MediaFileManagerListener() {
			@Override
			public void onDownloadProgress(DownloadItem downloadItem) {
				updateDownloadProgress(downloadItem);
			}

			@Override
			public void onDownloadSuccessful(DownloadItem downloadItem) {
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
		// The chapter number comes from the row id, and that chapter's AudioInfo supplies the file
		// to download.
		int chapterNumber = StringUtils.getIntFromString(pageItem.getId());
		BookCollection bc = pageItem.getBookCollection();
		AudioInfo audioInfo = book.getAudioForChapter(chapterNumber);
		return new AudioDownloadItem(bc, book, chapterNumber, audioInfo.getAudioFile());
	}

	@NotNull
	private DownloadItems buildAudioDownloadItemsFromBookLevelPageItem(DownloadPageItem downloadPageItem) {
		DownloadItems downloadItems = new DownloadItems();
		BookCollection bc = downloadPageItem.getBookCollection();
		Book book = downloadPageItem.getBook();
		// Fresh chapter rows for the book give each chapter's state; only chapters not yet
		// downloaded are added, so downloaded or pending chapters are not requested again.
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
			// A null result means no row was found for this download, and the update is skipped.
			DownloadPageItem pageItem = mWriter.getDownloadPageItem(downloadItem);
			if (pageItem != null) {
				pageItem.setDownloadState(DownloadPageItemState.DOWNLOADING);
				// The row's position in the current list tells the script which row to update.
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
		// The action bar is refreshed even when no row matched.
		updateActionBar();
	}

	private void updatePageOnDownloadCancelled(DownloadItem downloadItem) {
		if (mWriter != null) {
			DownloadPageItem pageItem = mWriter.getDownloadPageItem(downloadItem);
			if (pageItem != null) {
				// The page is then rebuilt, which marks any row still in the download queue as
				// pending again.
				pageItem.setDownloadState(DownloadPageItemState.NOT_DOWNLOADED_YET);
			}
			updateViewer();
			updateActionBar();
		}
	}

	private void updateBookPageItemInfo(DownloadPageItem pageItem) {
		int itemIndex = getDownloadPageItems().indexOf(pageItem);
		// A negative index means the row is not in the current list, and no script is run.
		if (itemIndex >= 0) {
			String js = mWriter.getJsItemDownloaded(pageItem, itemIndex);
			runJavaScriptOnMainThread(js);
		}
	}

	private void reportDownloadFailure(final DownloadItem downloadItem) {
		// Posted through the handler so that the alert and page reload run on the handler's thread
		// rather than the thread that delivered the callback.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				reportDownloadFailureOnMainThread(downloadItem);
			}
		});
	}

	private void reportDownloadFailureOnMainThread(DownloadItem downloadItem) {
		// The cast relies on download items being AudioDownloadItem, as every item built in this
		// class is.
		AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
		String message = getString("Download_Failure_Message");
		// The %book and %chapter placeholders are replaced with the book name and the chapter
		// number, for example 3 becomes "3", and then the internet hint is added after a blank
		// line.
		message = message.replaceAll("%book", audioDownloadItem.getBook().getName());
		String chapterNumber = Integer.toString(audioDownloadItem.getChapterNumber());
		message = message.replaceAll("%chapter", chapterNumber);
		String messageInternet = getString("Download_Check_Internet_Connection");
		message = message + "\n\n" + messageInternet;
		alertMessage(getString("Download_Title"), message);
		// The page is rebuilt from the current download queue, so the row's pending mark follows
		// that queue.
		updateViewer();
		updateActionBar();
	}

	private AudioDownloadItem findAudioDownloadItemForPageItem(DownloadPageItem pageItem) {
		AudioDownloadItem result = null;
		DownloadItems downloadItems = getMediaFileManager().getDownloadItems();
		for (int i = 0; i < downloadItems.size(); i++) {
			AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItems.get(i);
			// Books are compared by reference, so the queued item must hold the same Book object
			// as the row; the first match wins.
			if ((audioDownloadItem.getBook() == pageItem.getBook()) &&
					(audioDownloadItem.getChapterNumber() == pageItem.getIdAsInt())) {
				result = audioDownloadItem;
				break;
			}
		}
		return result;
	}

	/**
	 * True if any queued chapter belongs to the book.
	 */
	private boolean hasAudioDownloadItemForBook(Book book) {
		boolean result = false;
		DownloadItems downloadItems = getMediaFileManager().getDownloadItems();
		for (int i = 0; i < downloadItems.size(); i++) {
			AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItems.get(i);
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
		for (int i = 0; i < downloadItems.size(); i++) {
			AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItems.get(i);
			if (audioDownloadItem.getBookCollection() == bc) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void downloadSelectedDownloadItems() {
		// The check reports its result through the callback, and downloading starts only after a
		// positive result.
		getDataManager().initiateInternetCheck(getActivity(), new InternetCheck.InternetListener() {
			public void onInternetCheckResult(boolean internet) {
				if (internet) {
					downloadSelectedDownloadItemsAfterInternetCheck();
				} else {
					// Display an alert for no internet.
					alertMessage(getString("Download_Title"), getString("Download_Check_Internet_Connection"));
				}
			}
		});
	}

	private void downloadSelectedDownloadItemsAfterInternetCheck() {
		DownloadPageItems selectedItems = mDownloadPageItems.getSelectedItems();
		List<Integer> itemIndexes = new ArrayList<Integer>();
		DownloadItems downloadItems = new DownloadItems();
		for (DownloadPageItem pageItem : selectedItems) {
			// Only rows not yet downloaded are acted on; a book row expands to its chapters not
			// yet downloaded, and rows of other levels add no download items but are still marked
			// pending.
			if (pageItem.getDownloadState() == DownloadPageItemState.NOT_DOWNLOADED_YET) {
				switch (pageItem.getLevel()) {
				case BOOK:
					DownloadItems bookItems = buildAudioDownloadItemsFromBookLevelPageItem(pageItem);
					downloadItems.addAll(bookItems);
					break;
				case CHAPTER:
					DownloadItem downloadItem = buildAudioDownloadItemFromChapterLevelPageItem(pageItem);
					downloadItems.add(downloadItem);
					break;
				default:
					break;
				}
				pageItem.setDownloadState(DownloadPageItemState.DOWNLOAD_PENDING);
				int index = this.mDownloadPageItems.indexOf(pageItem);
				itemIndexes.add(Integer.valueOf(index));
			}
		}
		// All newly pending rows are updated by one script, and then the selection is cleared in
		// the list.
		String js = mWriter.getJsItemsDownloadPending(itemIndexes);
		runJavaScriptOnMainThread(js);
		this.mDownloadPageItems.deselectAll();
		updateActionBar();
		MediaFileManager mediaFileManager = getMediaFileManager();
		// Downloads start last, after the page shows them as pending, and they report back to this
		// page's listener.
		mediaFileManager.downloadMediaFiles(downloadItems, mMediaFileListener);
	}

	public void deleteSelectedDownloadItems() {
		DownloadPageItems selectedItems = mDownloadPageItems.getSelectedItems();
		// CHAPTER level, because failures are recorded one chapter row at a time.
		mFailedToDeleteItems = new DownloadPageItems(DownloadPageItemLevel.CHAPTER);
		// The selection is cleared only after selectedItems has been taken, so the loop still sees
		// the rows the user chose.
		deselectAllCheckboxes();
		updateActionBar();
		for (DownloadPageItem pageItem : selectedItems) {
			switch (pageItem.getLevel()) {
			case BOOK:
				deleteBookLevelDownloadItem(pageItem);
				break;
			case CHAPTER:
				deleteChapterLevelDownloadItem(pageItem, true);
				break;
			default:
				break;
			}
		}
		if (!mFailedToDeleteItems.isEmpty()) {
			String title = getString("Download_Delete_Failed");
			// A single failure gets its own message; for several, the count is formatted into the
			// message.
			if (mFailedToDeleteItems.size() == 1) {
				alertMessage(title, getString("Download_Failed_To_Delete_File"));
			} else {
				alertMessage(title, getStringFormat("Download_Failed_To_Delete_Files", new Object[]{mFailedToDeleteItems.size()}));
			}
		}
	}

	private void deleteBookLevelDownloadItem(DownloadPageItem downloadPageItem) {
		// A book-level page belongs to one collection, so the collection is taken from the current
		// list.
		BookCollection bc = mDownloadPageItems.getBookCollection();
		String bookId = downloadPageItem.getId();
		Book book = bc.getBook(bookId);
		DownloadPageItems pageItems = mWriter.buildDownloadPageItemsForChapterLevel(bc, book);
		for (DownloadPageItem pageItem : pageItems) {
			// No per-chapter script runs because those chapter rows are not on the current page;
			// the book row is refreshed once afterwards.
			deleteChapterLevelDownloadItem(pageItem, false);
		}
		updateBookPageItemInfo(downloadPageItem);
	}

	private void deleteChapterLevelDownloadItem(DownloadPageItem pageItem, boolean updateDisplay) {
		// Only downloaded chapters are deleted; others are skipped without any message.
		if (pageItem.getDownloadState() == DownloadPageItemState.DOWNLOADED) {
			int chapterNumber = StringUtils.getIntFromString(pageItem.getId());
			BookCollection bc = mDownloadPageItems.getBookCollection();
			Book book = pageItem.getBook();
			AudioInfo audioInfo = book.getAudioForChapter(chapterNumber);
			deleteAudioFile(pageItem, bc, book, audioInfo, updateDisplay);
		}
	}

	private void deleteAudioFile(DownloadPageItem pageItem, BookCollection bc, Book book, AudioInfo audioInfo,
								 boolean updateDisplay) {
		// The reference identifies the file by collection id, book id and the chapter number from
		// the AudioInfo.
		Reference reference = new Reference(bc.getId(), book.getBookId(), audioInfo.getChapterNumber());
		boolean success = getMediaFileManager().deleteDownloadedFile(audioInfo.getAudioFile(), reference);
		if (success) {
			pageItem.setDownloadState(DownloadPageItemState.NOT_DOWNLOADED_YET);
			if (updateDisplay) {
				String js = mWriter.getJsItemNotDownloaded(pageItem);
				runJavaScriptOnMainThread(js);
			}
		} else {
			// A row whose delete failed keeps its DOWNLOADED state and is reported in the alert.
			mFailedToDeleteItems.add(pageItem);
		}
	}

}

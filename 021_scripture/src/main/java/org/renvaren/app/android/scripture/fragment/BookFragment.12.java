/*
 * Runs the selected-text toolbar of a book view and the actions started from it: playing audio
 * from the selection, bookmarking, highlighting, notes, and sharing as text, audio or video.
 * Editing actions go to the chapter fragment of the pane held in mSelectedTextPaneIndex, but audio
 * always comes from pane 1. Audio or video sharing takes this path: a decode check, a storage
 * permission check, finding the chapter audio file asynchronously, extracting the selected clip to
 * m4a, then either sharing it or first composing an mp4 from it. The toolbar is built on the first
 * showSelectedTextTools call and reused after that.
 */
package org.renvaren.app.android.scripture.fragment;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import java.util.EnumSet;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.media.MediaComposer;
import org.renvaren.app.android.common.media.MediaResponseHandler;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

/**
 * Besides its base fragment role, it receives pager size changes and audio focus changes.
 */
public class BookFragment extends BaseFragment
    implements CustomViewPager.OnSizeChangedListener,
    AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Buttons of the selected-text toolbar; any may be null, so every visibility update checks
	 * each one before use.
	 */
	private AppCompatImageButton btnTextBookmark;
	private AppCompatImageButton btnTextHighlighter;
	private AppCompatImageButton btnTextNote;
	private AppCompatImageButton btnTextOnImage;
	private AppCompatImageButton btnTextCopy;
	private AppCompatImageButton btnTextShare;
	private AppCompatImageButton btnPlayFromSelection;
	private AppCompatImageButton btnPlaySelectionAndRepeat;

	/**
	 * Stays null until showSelectedTextTools first builds it.
	 */
	private ToolbarInfo mSelectedTextToolbar;
	private ToolbarInfo mHighlighterColorToolbar;

	/**
	 * 0 selects pane 1; any value above 0 selects pane 2, as getBookCollectionForSelectedText
	 * shows.
	 */
	private int mSelectedTextPaneIndex = 0;

	/**
	 * Selection kept for repeated playback, set each time play-and-repeat runs.
	 */
	private SelectedTextItems mSelectedTextItemsForAudioRepeat;

	/**
	 * A null toolbar is ignored, so this can run before the toolbars have been built.
	 */
	private void updateToolbarBackgroundColor(ToolbarInfo ti, int color) {
		if (ti != null) {
			ti.getToolbar().setBackgroundColor(color);
			ti.getButtonsView().setBackgroundColor(color);
			updateToolbarShadowColors(ti.getShadowView());
		}
	}

	/**
	 * Starts audio at the first verse of the selection; for a selection of verses 3 to 5 the verse
	 * string is "3". With no reference, the selection is still cleared and the tools hidden, but
	 * nothing plays.
	 */
	private void playAudioFromSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null) {
			Reference ref = fragment.getReferenceFromSelectedItems();
			String verseNumber = (ref != null) ?
					Integer.toString(ref.getFromVerse()) : null;
			// The reference is read before this line because it is derived from the selected items
			// that this clears.
			fragment.clearSelectedText();
			if (verseNumber != null) {
				selectVerseForAudio(verseNumber, true);
			}
		}
		hideSelectedTextTools();
	}

	/**
	 * A null argument snapshots the fragment's current selection. Otherwise the given items are
	 * copied into the fragment's selection so that playAudioFromSelectedText reads the same
	 * verses. Both paths must run before that call, which clears the selection.
	 */
	private void playAndRepeatAudioFromSelectedText(SelectedTextItems selectedTextItems) {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null) {
			if (selectedTextItems == null) {
				mSelectedTextItemsForAudioRepeat = new SelectedTextItems(
						fragment.getSelectedTextItems());
			}
			else {
				mSelectedTextItemsForAudioRepeat = selectedTextItems;
				fragment.getSelectedTextItems().copyFrom(selectedTextItems);
			}
		}
		playAudioFromSelectedText();
	}

	public void shareAudioFromSelectedText() {
		// If permission is not yet granted, the call returns without sharing.
		if (canDecodeCurrentAudioFile()) {
			PermissionManager pm = getPermissionManager();
			boolean canContinue = pm.checkOrRequestWriteStoragePermission(207);
			if (canContinue) {
				shareMediaFromSelectedText(1);
			}
		}
	}

	public void shareVideoFromSelectedText() {
		// Same checks as the audio share, but with its own permission request code, then action 2.
		if (canDecodeCurrentAudioFile()) {
			PermissionManager pm = getPermissionManager();
			boolean canContinue = pm.checkOrRequestWriteStoragePermission(208);
			if (canContinue) {
				shareMediaFromSelectedText(2);
			}
		}
	}

	/**
	 * Returns false only when the chapter audio is WebM and the device cannot decode it, after
	 * alerting the user. Missing audio info or a missing audio file leaves the result true.
	 */
	private boolean canDecodeCurrentAudioFile() {
		boolean result = true;
		BookChapter bookChapter = getBookChapterForAudio();
		AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
		if (audioInfo != null && audioInfo.hasAudioFile()) {
			FileType fileType = audioInfo.getAudioFile().getFileType();
			if (fileType == FileType.MEDIA_WEBM) {
				result = MediaComposer.canDecodeWebMAudio();
				if (!result) {
					alertMessage(getString("Message_Feature_Not_Supported_On_Device"));
				}
			}
		}
		return result;
	}

	// action: 1 = audio, 2 = video
	private void shareMediaFromSelectedText(final int action) {
		// Action 1 shares audio and action 2 shares video, as the callers pass them.
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null) {
			// Only video shows a progress dialog here; audio extraction runs without one.
			if (action == 2) {
				buildProgressDialogForShareMedia(action);
			}
			Reference ref = fragment.getReferenceFromSelectedItems();
			fragment.clearSelectedText();
			// Only the reference is passed on, so clearing the selection first does not affect the
			// share.
			findAudioFileBeforeAction(ref, action);
			}
		hideSelectedTextTools();
		}

	/**
	 * Builds an indeterminate dialog whose only button is Cancel, and Cancel stops the work
	 * through cancelShareMedia.
	 */
	private void buildProgressDialogForShareMedia(final int action) {
		String title = "";
		String message = "";
		switch (action) {
			case 1:
				title = getString("Share_Audio");
				message = getString("Audio_Creating_Audio");
				break;
			case 2:
				title = getString("Share_Video");
				message = getString("Video_Creating_Video");
				break;
		// Any other action leaves the title and message empty.
		default:break;
		}
		MessageDialogInfo info = new MessageDialogInfo(title, message);
		info.setProgressBarType(ProgressBarType.INDETERMINATE);
		info.setButtons(EnumSet.of(ButtonType.CANCEL));
		MessageDialogListener listener = new MessageDialogListener() {
			@Override
			public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
				if (buttonType == ButtonType.CANCEL) {
					cancelShareMedia();
				}
			}
		};
		info.setListener(listener);
		showProgressDialog(info);
	}

	private void cancelShareMedia() {
		// The dialog is removed even when no media file manager exists to cancel.
		removeProgressDialog();
		MediaFileManager mediaFileManager = getMediaFileManager();
		if (mediaFileManager != null) {
			mediaFileManager.cancelMediaComposer();
		}
	}

	/**
	 * The search runs asynchronously. Success continues to extraction with the same reference and
	 * action, and failure only removes any progress dialog. The chapter comes from pane 1, the
	 * same source the decode check used.
	 */
	private void findAudioFileBeforeAction(final Reference reference, final int action) {
		SearchForFileListener searchFileListener = new SearchForFileListener() {
			@Override
			public void onSuccess(String file) {
				Reference ref = reference;
				extractAudioFileBeforeAction(ref, file, action);
			}

			@Override
			public void onFailure(Exception ex) {
				removeProgressDialog();
			}
		};
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getChapter();
		findAudioFile(chapter.getAudioInfo(), searchFileListener);
	}

	/**
	 * On success, audio sharing removes the dialog and shares the m4a. Video keeps the dialog open
	 * while the video is composed from the extracted audio. Any failure removes the dialog.
	 */
	final void extractAudioFileBeforeAction(final Reference reference, String srcFilename, final int action) {
		String srcAudioFilename = srcFilename;
		final String destAudioFilename = getDestAudioFilename(reference, action);
		MediaResponseHandler handler = new MediaResponseHandler() {
			@Override
			public void onProgress(String msg, int seconds) {
			}

			@Override
			public void onSuccess(String message) {
				switch (action) {
					case 1:
						removeProgressDialog();
						shareAudioFile(destAudioFilename, reference);
						break;
					case 2:
						createAndShareVideo(reference, destAudioFilename);
						break;
					default:break;
				}
			}

			@Override
			public void onFailure(String message) {
				removeProgressDialog();
			}
		};
		// A content URI is first copied into the cache folder, and the cache is cleared
		// beforehand, so the extractor reads a local file path instead.
		if (srcFilename.startsWith("content://")) {
			// Copy content URIs to a local cache file before extracting
			Uri contentUri = Uri.parse(srcFilename);
			getFileManager().clearCacheFolder();
			srcAudioFilename = getFileManager().copyFileToCacheFolder(contentUri);
		}
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getChapter();
		getMediaFileManager().extractAudioFile(reference, chapter.getAudioInfo(),
				srcAudioFilename, destAudioFilename, handler, true);
	}

	@NonNull
	private String getDestAudioFilename(Reference reference, int action) {
		String audioFilename = "";
		String ext = "m4a"; // AAC audio
		switch (action) {
			case 1:
				audioFilename = getOutputMediaFilename(reference, ext);
				break;
			case 2:
				String tempFolder = getMediaFileManager().getTempFolder("audio");
				audioFilename = FileUtils.fileSep(tempFolder, "output." + ext);
				break;
			default:
				break;
		}
		return audioFilename;
	}

	/**
	 * The mp4 name comes from the reference. The chapter is looked up by the reference's chapter
	 * number within the book of pane 1, so it follows the selection rather than only the current
	 * chapter.
	 */
	private void createAndShareVideo(final Reference reference, String audioFilename) {
		final String videoFilename = getOutputMediaFilename(reference, "mp4"); // video
		final Reference ref = reference;
		MediaResponseHandler handler = new MediaResponseHandler() {
			@Override
			public void onProgress(String msg, int seconds) {
				// Progress is only logged; the dialog stays indeterminate.
				Log.d("Video", msg + " " + seconds);
			}

			@Override
			public void onSuccess(String message) {
				removeProgressDialog();
				shareVideoFile(videoFilename, ref);
			}

			@Override
			public void onFailure(String message) {
				removeProgressDialog();
			}
		};
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getBook().getChapter(reference.getChapterNumber());
		getMediaFileManager().makeMultipleImageVideo(reference, chapter,
				audioFilename, videoFilename, handler);
	}

	/**
	 * Under scoped storage the file keeps its extension under the reference-based name. For
	 * example, a base "X" with source "a.m4a" gives "X.m4a", placed in a media store folder under
	 * the app name. The temporary file is then deleted and the returned URI is shared. Otherwise
	 * the file path is shared directly.
	 */
	private void shareAudioFile(String audioFilename, Reference reference) {
		SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
		trackShareContent("audio", reference);
		if (FileManager.isUsingScopedStorage()) {
			String audioFileExt = StringUtils.getFilenameExt(audioFilename);
			String destFilename = getOutputMediaFilenameBase(reference) + "." + audioFileExt;
			String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
			String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
			Uri audioUri = getFileManager().copyFileToMediaStore(audioFilename, destFolder,
					destFilename);
			FileUtils.deleteFile(audioFilename);
			mgr.shareAudioUri(getString("Share_Audio"), audioUri);
		}
		else {
			mgr.shareAudio(getString("Share_Audio"), audioFilename);
		}
	}

	private void shareVideoFile(String videoFilename, Reference reference) {
		SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
		// The deep link for the reference goes with the video on both storage paths.
		trackShareContent("text-video", reference);
		String deepLink = getLibrary().getDeferredDeepLinkForReference(reference);
		if (FileManager.isUsingScopedStorage()) {
			// The destination is always named .mp4, which matches the name createAndShareVideo
			// gives the file.
			String destFilename = getOutputMediaFilenameBase(reference) + ".mp4";
			String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
			String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
			Uri videoUri = getFileManager().copyFileToMediaStore(videoFilename, destFolder,
					destFilename);
			FileUtils.deleteFile(videoFilename);
			mgr.shareVideoUri(getString("Share_Video"), videoUri, deepLink);
				}
		else {
			mgr.shareVideo(getString("Share_Video"), videoFilename, deepLink);
				}
		}

	private void addNoteToSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null) {
			fragment.addNoteToSelectedText();
		}
	}

	/**
	 * When the chapter has audio timings, this shows a popup with up to three items, each gated by
	 * a collection feature. Their ids 100, 101 and 102 are dispatched in onPopupMenuItemClick.
	 * Without timings, text is shared directly if allowed; otherwise nothing happens.
	 */
	private void shareSelectedText() {
		BookCollection bc = getBookCollectionForSelectedText();
		Features bcFeatures = bc.getFeatures();
		BookChapter bookChapter = getBookChapterForSelectedText();
		Chapter chapter = bookChapter.getChapter();
		boolean hasAudioTimings = (chapter != null && chapter.hasAudioTimings());
		if (hasAudioTimings) {
			PopupMenuItems menuItems = new PopupMenuItems();
			if (bcFeatures.hasFeature("bc-allow-share-text")) {
				WritingSystem lang = getLibrary().getAppConfig().getCurrentInterfaceLanguage();
				// A right-to-left interface language picks the right-aligned icon; a null language
				// counts as left-to-right.
				boolean isRTL = (lang != null && lang.getTextDirection().isRTL());
				int imgResId = isRTL ? R.drawable.ic_format_align_right_black_24
						: R.drawable.ic_format_align_left_black_24;
				menuItems.add(100, imgResId, getString("Share_Text"));
			}
			if (bcFeatures.hasFeature("bc-allow-share-audio")) {
				menuItems.add(101, org.renvaren.app.android.common.R.drawable.ic_volume_up_black_24,
						getString("Share_Audio"));
			}
			if (bcFeatures.hasFeature("bc-allow-share-video")) {
				menuItems.add(102, org.renvaren.app.android.common.R.drawable.ic_movie_black_24,
						getString("Share_Video"));
			}
			PopupManager popupManager = new PopupManager((CommonBaseActivity) getActivity(), getLibrary());
			popupManager.setActionBarHeight(getActionBarHeight());
			popupManager.setStatusBarHeight(getStatusBarHeight());
			// The popup is anchored to the bottom toolbars view.
			popupManager.showPopupMenu(menuItems, 0, getBottomToolbarsView(), true);
		}
		else if (bcFeatures.hasFeature("bc-allow-share-text"))
		{
			ChapterFragment fragment = getChapterFragmentForSelectedText();
			if (fragment != null) {
				fragment.shareSelectedText();
			}
		}
	}

	@Override
	public void onPopupMenuItemClick(int buttonId) {
		switch (buttonId) {
			case 100:
				ChapterFragment fragment = getChapterFragmentForSelectedText();
				if (fragment != null) {
					fragment.shareSelectedText();
				}
				break;
			case 101:
				shareAudioFromSelectedText();
				break;
			case 102:
				shareVideoFromSelectedText();
				break;
            default:
                break;
		}
	}

	private void drawSelectedTextOnImage() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null) {
			fragment.drawSelectedTextOnImage();
		}
	}

	/**
	 * Returns true only if at least one button stays visible after the update. Only then are the
	 * audio, highlighter colour and bottom navigation toolbars hidden and the selection toolbar
	 * shown. Otherwise nothing changes on screen.
	 */
	public boolean showSelectedTextTools(BookCollection bc, boolean bookmarkedAlready) {
		boolean result = false;
		if (mSelectedTextToolbar == null) {
			createSelectedTextToolbar(bc);
		}
		// Update based on the selected text
		updateSelectedTextToolbarButtons(bookmarkedAlready);

		if (mSelectedTextToolbar.hasVisibleButton()){
			// Hide all the other toolbars
			hideAudioToolbar();
			hideToolbar(mHighlighterColorToolbar);
			hideBottomNavigationToolbar();
			hideBottomToolbarShadow();
		// Show the selected text toolbar
		showToolbar(mSelectedTextToolbar);
			result = true;
		}
		return result;
	}

	/**
	 * The play buttons appear only when the selected chapter has audio timings. Highlight,
	 * bookmark and note appear only on the pane's first tab (index 0). Text-on-image, copy and
	 * share follow collection features. Colours are refreshed after all visibility changes.
	 */
	private void updateSelectedTextToolbarButtons(boolean bookmarkedAlready) {
		updateBookmarkButton(bookmarkedAlready);

		if (btnPlayFromSelection != null) {
			BookChapter bookChapter = getBookChapterForSelectedText();
			Chapter chapter = bookChapter.getChapter();
			boolean hasAudioTimings = (chapter != null && chapter.hasAudioTimings());
			btnPlayFromSelection.setVisibility(hasAudioTimings ? View.VISIBLE : View.GONE);
			if (btnPlaySelectionAndRepeat != null) {
				btnPlaySelectionAndRepeat.setVisibility(hasAudioTimings ? View.VISIBLE : View.GONE);
			}
		}
		BookCollection bc = getBookCollectionForSelectedText();
		Features bcFeatures = bc.getFeatures();
		int paneIndex = getLibrary().getPaneIndexFromBookCollection(bc);
		// The tab index is taken for the pane that holds the selected collection, not always pane
		// 1.
		boolean isMainTab = (getCurrentBookTabIndex(paneIndex) == 0);
		if (btnTextHighlighter != null) {
			btnTextHighlighter.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
		}
		if (btnTextBookmark != null) {
			btnTextBookmark.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
		}
		if (btnTextNote != null) {
			btnTextNote.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
		}
		if (btnTextOnImage != null) {
			boolean enabled = bcFeatures.hasFeature("bc-allow-text-on-image");
			btnTextOnImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		if (btnTextCopy != null) {
			boolean enabled = bcFeatures.hasFeature("bc-allow-copy-text");
			btnTextCopy.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		if (btnTextShare != null) {
			boolean enabled = bcFeatures.hasFeature("bc-allow-share-text");
			btnTextShare.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		updateSelectedTextToolbarColors();
	}

	private BookChapter getBookChapterAccordingToCurrentTab(BookCollection bc) {
		return getLibrary().getBookChapterAccordingToCurrentTab(bc, getBook());
	}

	/**
	 * Audio always comes from pane 1, whichever pane holds the selection.
	 */
	private BookChapter getBookChapterForAudio() {
		return getLibrary().getBookChapterForPane1();
	}

	/**
	 * Follows the current tab of the selected pane, so the chapter can differ from
	 * getBookChapterForAudio.
	 */
	private BookChapter getBookChapterForSelectedText() {
		BookCollection bc = getBookCollectionForSelectedText();
		return getBookChapterAccordingToCurrentTab(bc);
	}

	/**
	 * The audio toolbar is refreshed only while the action bar is visible, which is the code's
	 * test for not being in full screen.
	 */
	public void hideSelectedTextTools() {
		hideToolbar(mHighlighterColorToolbar);
		hideToolbar(mSelectedTextToolbar);
		// Let the audio toolbar adjust when not in full screen
		boolean isFullScreen = !isActionBarVisible();
		if (!isFullScreen) {
			updateAudioToolbar();
		}
	}

	public void clearSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null) {
			fragment.clearSelectedText();
		}
	}

	public void highlightSelectedText(int penIndex) {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null) {
			fragment.highlightSelectedText(penIndex);
		}
	}

	public void removeHighlightingFromSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null) {
			fragment.removeHighlightingFromSelectedText();
		}
	}

	/**
	 * Every selection action goes to whichever chapter fragment the pager currently shows for the
	 * selected pane.
	 */
	private ChapterFragment getChapterFragmentForSelectedText() {
		return getCurrentChapterFragmentInPager(mSelectedTextPaneIndex);
	}

	public BookCollection getBookCollectionForSelectedText() {
		return (mSelectedTextPaneIndex > 0)
				? getBookCollectionForPane2()
				: getBookCollectionForPane1();
	}

	/**
	 * The order matters: clearing reads mSelectedTextPaneIndex, so it must run before the index
	 * changes, or the new pane would be cleared instead of the old. Passing the same index does
	 * nothing.
	 */
	public void setSelectedTextPaneIndex(int paneIndex) {
		if (mSelectedTextPaneIndex != paneIndex) {
			clearSelectedText(); // clear the current pane
			mSelectedTextPaneIndex = paneIndex; // and switch to the other pane
		}
	}
}

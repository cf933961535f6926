/*
 * Drives the text-selection tools of the book view: it builds and toggles the selected-text and
 * highlighter-colour toolbars, and forwards each tool action to the chapter fragment of the pane
 * picked by mSelectedTextPaneIndex. Sharing audio or video is a chain of callbacks. It checks
 * storage permission, optionally shows a progress dialog, searches for the pane 1 chapter's audio
 * file, and extracts the selected verses with the media file manager. For video it then renders a
 * clip over that audio. Finally it hands the file or its MediaStore Uri to SharingManager. Both
 * toolbars are created lazily, and every show or hide helper accepts null.
 */
package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import java.util.EnumSet;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.common.utils.FFmpegManager;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.android.scripture.popup.PopupManager;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

public class BookFragment extends BaseFragment implements
		CustomViewPager.OnSizeChangedListener,
		AudioManager.OnAudioFocusChangeListener {
	/**
	 * These buttons are each null-checked before use in updateSelectedTextToolbarButtons, so any
	 * of them may be missing from the toolbar.
	 */
	private AppCompatImageButton btnTextHighlighter;
	private AppCompatImageButton btnTextBookmark;
	private AppCompatImageButton btnTextNote;
	private AppCompatImageButton btnTextOnImage;
	private AppCompatImageButton btnTextCopy;
	private AppCompatImageButton btnTextShare;
	private AppCompatImageButton btnPlayFromSelection;
	private AppCompatImageButton btnPlaySelectionAndRepeat;

	/**
	 * Created on first use: the selected-text toolbar in showSelectedTextTools and the colour
	 * toolbar in highlightSelectedText.
	 */
	private ToolbarInfo mSelectedTextToolbar;
	private ToolbarInfo mHighlighterColorToolbar;
	/**
	 * Selects the pane whose selection the tools act on; 0 maps to pane 1, and any value above 0
	 * maps to pane 2 in getBookCollectionForSelectedText.
	 */
	private int mSelectedTextPaneIndex = 0;
	/**
	 * Receives the calls from the highlighter colour buttons, so it must be set before any of
	 * those buttons can be clicked.
	 */
	private ChapterFragment.OnSelectedTextListener mSelectedTextListener = null;
	/**
	 * Keeps its own snapshot of the selection for repeat playback, because
	 * playAudioFromSelectedText clears the fragment's live selection.
	 */
	private SelectedTextItems mSelectedTextItemsForAudioRepeat; // for Play and Repeat

	/**
	 * Styles one colour button as a rounded swatch filled with the style's background-color for
	 * the current theme, tags it with the number taken from the style name, and adds it to the row
	 * with its click handler.
	 */
	@SuppressLint("NewApi")
	private void addHighlighterColorButton(LinearLayout rowView, ButtonView btn, String styleName) {
		String currentTheme = getConfig().getCurrentColorTheme();
		String color;

		// A blank style name marks the eraser button, which gets a plain white swatch instead of a
		// style colour.
		if (StringUtils.isNotBlank(styleName)) {
			color = getConfig().getStylePropertyColorValue(styleName, "background-color", currentTheme);
		}
		else {
			// When style name is blank, use the default color for the eraser button
			color = "#FFFFFF";
		}

		// Create shape drawable for the button
		GradientDrawable gd = new GradientDrawable();
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
		// style's colour value must be in a format Android accepts.
		gd.setColor(Color.parseColor(color));
		gd.setCornerRadius(5);
		// A white outline keeps swatches visible on the "Dark" theme; every other theme gets gray.
		int strokeColor = currentTheme.equals("Dark") ? Color.WHITE : Color.GRAY;
		int strokeWidth = 1;
		gd.setStroke(strokeWidth, strokeColor);
		GraphicsUtils.setBackgroundDrawable(btn, gd);

		// The click handler reads this tag back as the pen index. Whatever getIntFromString
		// returns for the style name decides whether the button highlights or erases.
		btn.setTag(StringUtils.getIntFromString(styleName));
		rowView.addView(btn);
		addListenerToHighlighterColorButton(btn);
	}

	private void addListenerToHighlighterColorButton(ButtonView btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView btn = (TextView)v;
				// Unboxes the tag set in addHighlighterColorButton; any value of 1 or more is a
				// pen index, and 0 or less removes highlighting.
				int highlighterPenIndex = (Integer)btn.getTag();

				if (highlighterPenIndex > 0)
					mSelectedTextListener.onHighlightSelectedText(highlighterPenIndex);
				else
					mSelectedTextListener.onRemoveHighlightingFromSelectedText();

				// Both toolbars are closed after a colour is applied, so each selection gets a
				// single highlight action.
				hideSelectedTextTools();
			}
		});
	}

	/**
	 * Keeps only the numbered pen styles. For example "div.hlp1" is kept, while the bare "div.hlp"
	 * is skipped.
	 */
	private Styles getHighlighterStyles() {
		Styles styles = new Styles();

		for (Style style : getConfig().getStyles())
		{
			if (style.getName().startsWith("div.hlp") && !style.getName().equals("div.hlp"))
				styles.add(style);
		}

		return styles;
	}

	/**
	 * This and the similar methods below forward to the chapter fragment of the selected pane, and
	 * do nothing when no fragment is found.
	 */
	private void toggleBookmarkForSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.toggleBookmarkForSelectedText();
	}

	private void copySelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.copySelectedText();
	}

	public void copyLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.copyLongPressSelectedText();
	}

	public void searchLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.searchLongPressSelectedText();
	}

	public void shareLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.shareLongPressSelectedText();
	}

	public void drawLongPressSelectedTextOnImage() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.drawLongPressSelectedTextOnImage();
	}

	/**
	 * The colours are applied right after the toolbar is built so that a new toolbar matches the
	 * current theme. The colour toolbar then replaces the selected-text toolbar in the same slot.
	 */
	private void highlightSelectedText() {
		if (mHighlighterColorToolbar == null) {
			createHighlighterColorToolbar();
			updateSelectedTextToolbarColors();
		}

		hideToolbar(mSelectedTextToolbar);
		showToolbar(mHighlighterColorToolbar);
	}

	private void showToolbar(ToolbarInfo ti) {
		if (ti != null)
			ti.getToolbar().setVisibility(View.VISIBLE);
	}

	private void hideToolbar(ToolbarInfo ti) {
		if (ti != null)
			ti.getToolbar().setVisibility(View.GONE);
	}

	/**
	 * Paints both the toolbar and its buttons view, then recolours the shadow so all three match.
	 */
	private void updateToolbarBackgroundColor(ToolbarInfo ti, int color) {
		if (ti != null) {
			ti.getToolbar().setBackgroundColor(color);
			ti.getButtonsView().setBackgroundColor(color);
			updateToolbarShadowColors(ti.getShadowView());
		}
	}

	/**
	 * Starts playback at the first verse of the selection. For example, a selection spanning
	 * verses 16–18 gives "16". The selection is cleared before playback starts, and the tools are
	 * hidden even when no reference could be built.
	 */
	private void playAudioFromSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();

		if (fragment != null) {
			Reference ref = fragment.getReferenceFromSelectedItems();
			String verseNumber = (ref != null) ? Integer.toString(ref.getFromVerse()) : null;
			fragment.clearSelectedText();

			if (verseNumber != null)
				selectVerseForAudio(verseNumber, true);
		}

		hideSelectedTextTools();
	}

	/**
	 * With null, the Play and Repeat button snapshots the fragment's current selection. With
	 * items, that stored selection is copied back into the fragment so
	 * getReferenceFromSelectedItems sees it again. Either way this must happen before
	 * playAudioFromSelectedText clears the selection.
	 */
	private void playAndRepeatAudioFromSelectedText(SelectedTextItems selectedTextItems) {
		ChapterFragment fragment = getChapterFragmentForSelectedText();

		if (fragment != null) {
			if (selectedTextItems == null) {
				// This is the Play and Repeat button
				mSelectedTextItemsForAudioRepeat = new SelectedTextItems(fragment.getSelectedTextItems());
			}
			else {
				mSelectedTextItemsForAudioRepeat = selectedTextItems;
				fragment.getSelectedTextItems().copyFrom(selectedTextItems);
			}
		}

		playAudioFromSelectedText();
	}

	public void shareAudioFromSelectedText() {
		PermissionManager pm = getPermissionManager();
		// Sharing goes ahead only when this returns true; 207 and 208 are the request codes passed
		// for audio and video respectively.
		boolean canContinue = pm.checkOrRequestWriteStoragePermission(207);

		if (canContinue)
			shareMediaFromSelectedText(1);
	}

	public void shareVideoFromSelectedText() {
		PermissionManager pm = getPermissionManager();
		boolean canContinue = pm.checkOrRequestWriteStoragePermission(208);

		if (canContinue)
			shareMediaFromSelectedText(2);
	}

	// action: 1 = share audio, 2 = share video
	private void shareMediaFromSelectedText(final int action) {
		// Action 1 shares the extracted audio and action 2 builds and shares a video; the same
		// code is carried through every callback in the chain.
		ChapterFragment fragment = getChapterFragmentForSelectedText();

		if (fragment != null) {
			// Only video creation shows a progress dialog
			if (action == 2)
				buildProgressDialogForShareMedia(action);

			// The reference is read before clearSelectedText, which empties the items it is built
			// from.
			Reference ref = fragment.getReferenceFromSelectedItems();
			fragment.clearSelectedText();
			findAudioFileBeforeAction(ref, action);
		}

		hideSelectedTextTools();
	}

	/**
	 * Shows an indeterminate dialog whose only button is Cancel. An action other than 1 or 2
	 * leaves the title and message empty.
	 */
	private void buildProgressDialogForShareMedia(int action) {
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
		}

		MessageDialogInfo info = new MessageDialogInfo(title, message);
		info.setProgressBarType(ProgressBarType.INDETERMINATE);
		info.setButtons(EnumSet.of(ButtonType.CANCEL));

		MessageDialogListener listener = new MessageDialogListener() {
			public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
				if (buttonType == ButtonType.CANCEL)
					cancelShareMedia();
			}
		};
		info.setListener(listener);
		showProgressDialog(info);
	}

	/**
	 * Closes the dialog and cancels the running FFmpeg job, so neither extraction nor video
	 * rendering goes on in the background.
	 */
	private void cancelShareMedia() {
		removeProgressDialog();
		getReaderApplication().getFFmpegManager().cancel();
	}

	/**
	 * The search reports back asynchronously through the listener. Audio always comes from pane
	 * 1's chapter, whichever pane holds the selection.
	 */
	private void findAudioFileBeforeAction(final Reference reference, final int action) {
		SearchForFileListener searchFileListener = new SearchForFileListener() {
			public void onFileFound(String filename) {
				extractAudioFileBeforeAction(reference, filename, action);
			}

			public void onFileNotFound() {
				removeProgressDialog();
			}
		};
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getChapter();
		findAudioFile(chapter.getAudioInfo(), searchFileListener);
	}

	/**
	 * Cuts the referenced verses from the chapter audio into destAudioFilename. On success, audio
	 * is shared at once; for video, the cut becomes the soundtrack of the clip. Any failure just
	 * closes the dialog.
	 */
	final void extractAudioFileBeforeAction(final Reference reference, final String srcFilename, final int action) {
		String srcAudioFilename = srcFilename;
		final String destAudioFilename = getDestAudioFilename(reference, action);
		FFmpegManager.FFmpegResponseHandler handler = new FFmpegManager.FFmpegResponseHandler() {
			public void onSuccess(String message) {
				switch (action) {
					case 1:
						removeProgressDialog();
						shareAudioFile(destAudioFilename, reference);
						break;
					case 2:
						createAndShareVideo(reference, destAudioFilename);
						break;
				}
			}

			public void onFailure(String message) {
				removeProgressDialog();
			}

			public void onProgress(String message, int seconds) {
			}
		};

		// A content Uri is copied into the cache folder, which is emptied first, so the extractor
		// gets a plain file path.
		if (srcFilename.startsWith("content://")) {
			Uri contentUri = Uri.parse(srcFilename);
			getFileManager().clearCacheFolder();
			srcAudioFilename = getFileManager().copyFileToCacheFolder(contentUri);
		}

		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getChapter();
		getMediaFileManager().extractAudioFile(reference, chapter.getAudioInfo(), srcAudioFilename, destAudioFilename, handler, true);
	}

	/**
	 * Audio shares go to an mp3 output named from the reference. Video uses a fixed "output.mp3"
	 * in the FFmpeg "audio" temp folder, so each run overwrites it. Any other action yields an
	 * empty string.
	 */
	@NonNull
	private String getDestAudioFilename(Reference reference, int action) {
		String audioFilename = "";

		switch (action) {
			case 1:
				audioFilename = getOutputMediaFilename(reference, "mp3");
				break;
			case 2:
				String tempFolder = getReaderApplication().getFFmpegManager().getTempFolder(getReaderApplication(), "audio");
				audioFilename = FileUtils.fileSep(tempFolder, "output.mp3");
				break;
		}

		return audioFilename;
	}

	/**
	 * The chapter is looked up by the reference's chapter number in pane 1's book, and that
	 * chapter together with the extracted audio is passed to makeMultipleImageVideo. Progress
	 * messages are only logged.
	 */
	private void createAndShareVideo(final Reference reference, String audioFilename) {
		final String videoFilename = getOutputMediaFilename(reference, "mp4");
		final Reference ref = reference;
		FFmpegManager.FFmpegResponseHandler handler = new FFmpegManager.FFmpegResponseHandler() {
			public void onSuccess(String message) {
				removeProgressDialog();
				shareVideoFile(videoFilename, ref);
			}

			public void onFailure(String message) {
				removeProgressDialog();
			}

			public void onProgress(String message, int seconds) {
				Log.d("Video", message + " " + seconds);
			}
		};
		BookChapter bookChapter = getBookChapterForAudio();
		Chapter chapter = bookChapter.getBook().getChapter(reference.getChapterNumber());
		getMediaFileManager().makeMultipleImageVideo(reference, chapter, audioFilename, videoFilename, handler);
	}

	private void shareAudioFile(String audioFilename, Reference reference) {
		SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
		trackShareContent("audio", reference);

		// Under scoped storage the file is copied into MediaStore, inside a folder named after the
		// app. The temporary copy is deleted and the Uri is shared. Otherwise the file path is
		// shared directly.
		if (FileManager.isUsingScopedStorage()) {
			String audioFileExt = StringUtils.getFilenameExt(audioFilename);
			// The extension is taken from the extracted file. For example, ".mp3" output gives
			// "<reference base name>.mp3".
			String destFilename = getOutputMediaFilenameBase(reference) + "." + audioFileExt;
			String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
			String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());

			Uri audioUri = getFileManager().copyFileToMediaStore(audioFilename, destFolder, destFilename);
			FileUtils.deleteFile(audioFilename);
			mgr.shareAudioUri(getString("Share_Audio"), audioUri);
		}
		else {
			mgr.shareAudio(getString("Share_Audio"), audioFilename);
		}
	}

	private void shareVideoFile(String videoFilename, Reference reference) {
		SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
		trackShareContent("text-video", reference);
		// The deep link for the reference is sent along with the video on both storage paths.
		String deepLink = getLibrary().getDeferredDeepLinkForReference(reference);

		if (FileManager.isUsingScopedStorage()) {
			String destFilename = getOutputMediaFilenameBase(reference) + ".mp4";
			String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
			String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());

			Uri videoUri = getFileManager().copyFileToMediaStore(videoFilename, destFolder, destFilename);
			FileUtils.deleteFile(videoFilename);
			mgr.shareVideoUri(getString("Share_Video"), videoUri, deepLink);
		}
		else {
			mgr.shareVideo(getString("Share_Video"), videoFilename, deepLink);
		}
	}

	private void addNoteToSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.addNoteToSelectedText();
	}

	private void shareSelectedText() {
		// The book collection and chapter both come from the pane that holds the selection, not
		// from pane 1.
		BookCollection bc = getBookCollectionForSelectedText();
		Features bcFeatures = bc.getFeatures();
		BookChapter bookChapter = getBookChapterForSelectedText();
		Chapter chapter = bookChapter.getChapter();
		// Timings are what make audio and video sharing possible, so only then is a menu offered.
		// Without them, only text can be shared.
		boolean hasAudioTimings = ((chapter != null) && (chapter.hasAudioTimings()));

		// If there are audio timings in the selected chapter, then we have a popup menu; otherwise we share the selected text right away.
		if (hasAudioTimings) {
			PopupMenuItems menuItems = new PopupMenuItems();

			// Items are added only for enabled features; their ids 100–102 are dispatched by
			// onPopupMenuItemClick.
			if (bcFeatures.hasFeature("bc-allow-share-text")) {
				// If the language of the app is right to left, select a different icon for displaying text.
				WritingSystem lang = getLibrary().getAppConfig().getCurrentInterfaceLanguage();
				// A missing interface language counts as left-to-right.
				boolean isRTL = ((lang != null) && (lang.getTextDirection().isRTL()));
				int imgResId = isRTL ? R.drawable.ic_format_align_right_black_24 : R.drawable.ic_format_align_left_black_24;
				menuItems.add(100, imgResId, getString("Share_Text"));
			}

			if (bcFeatures.hasFeature("bc-allow-share-audio")) {
				menuItems.add(101, org.renvaren.app.android.common.R.drawable.ic_volume_up_black_24, getString("Share_Audio"));
			}

			if (bcFeatures.hasFeature("bc-allow-share-video")) {
				menuItems.add(102, org.renvaren.app.android.common.R.drawable.ic_movie_black_24, getString("Share_Video"));
			}

			PopupManager popupManager = new PopupManager((CommonBaseActivity) getActivity(), getLibrary());
			popupManager.setActionBarHeight(getActionBarHeight());
			popupManager.setStatusBarHeight(getStatusBarHeight());

			// The menu is anchored to the bottom toolbars view.
			popupManager.showPopupMenu(menuItems, 0, getBottomToolbarsView(), true);
		}
		else {
			// With no timings and text sharing disabled, the share button does nothing.
			if (bcFeatures.hasFeature("bc-allow-share-text")) {
				ChapterFragment fragment = getChapterFragmentForSelectedText();
				if (fragment != null)
					fragment.shareSelectedText();
			}
		}
	}

	// Menu item ids: 100 = share text, 101 = share audio, 102 = share video
	public void onPopupMenuItemClick(int buttonId) {
		// Audio and video go through the permission check first; text is shared straight from the
		// chapter fragment.
		switch (buttonId) {
			case 101:
				shareAudioFromSelectedText();
				break;
			case 102:
				shareVideoFromSelectedText();
				break;
			case 100:
				ChapterFragment fragment = getChapterFragmentForSelectedText();
				if (fragment != null)
					fragment.shareSelectedText();
				break;
		}
	}

	private void drawSelectedTextOnImage() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.drawSelectedTextOnImage();
	}

	/**
	 * Builds the toolbar on first call and refreshes its buttons. The toolbar only appears if at
	 * least one button stays visible, and then the audio, navigation and shadow views are hidden
	 * to make room. Returns whether it was shown.
	 */
	public boolean showSelectedTextTools(BookCollection bc, boolean bookmarkedAlready) {
		boolean result = false;

		if (mSelectedTextToolbar == null)
			createSelectedTextToolbar(bc);

		updateSelectedTextToolbarButtons(bookmarkedAlready);

		if (mSelectedTextToolbar.hasVisibleButton()) {
			hideAudioToolbar();
			hideBottomNavigationToolbar();
			hideBottomToolbarShadow();
			showToolbar(mSelectedTextToolbar);
			result = true;
		}

		return result;
	}

	private void updateSelectedTextToolbarButtons(boolean bookmarkedAlready) {
		updateBookmarkButton(bookmarkedAlready);

		// Both playback buttons depend on the selected chapter having audio timings, and the
		// repeat button is only handled when the play button exists.
		if (btnPlayFromSelection != null) {
			BookChapter bookChapter = getBookChapterForSelectedText();
			Chapter chapter = bookChapter.getChapter();
			boolean hasAudioTimings = ((chapter != null) && (chapter.hasAudioTimings()));

			btnPlayFromSelection.setVisibility(hasAudioTimings ? View.VISIBLE : View.GONE);

			if (btnPlaySelectionAndRepeat != null)
				btnPlaySelectionAndRepeat.setVisibility(hasAudioTimings ? View.VISIBLE : View.GONE);
		}

		BookCollection bc = getBookCollectionForSelectedText();
		Features bcFeatures = bc.getFeatures();
		int paneIndex = getLibrary().getPaneIndexFromBookCollection(bc);
		// Highlight, bookmark and note appear only on tab 0 of the pane holding the selection.
		// Image, copy and share follow the collection's feature flags.
		boolean isMainTab = getCurrentBookTabIndex(paneIndex) == 0;

		if (btnTextHighlighter != null)
			btnTextHighlighter.setVisibility(isMainTab ? View.VISIBLE : View.GONE);

		if (btnTextBookmark != null)
			btnTextBookmark.setVisibility(isMainTab ? View.VISIBLE : View.GONE);

		if (btnTextNote != null)
			btnTextNote.setVisibility(isMainTab ? View.VISIBLE : View.GONE);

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

		// Colours are refreshed last, after the visibility of each button is settled.
		updateSelectedTextToolbarColors();
	}

	private BookChapter getBookChapterAccordingToCurrentTab(BookCollection bc) {
		return getLibrary().getBookChapterAccordingToCurrentTab(bc, getBook());
	}

	/**
	 * Audio always uses pane 1, which is also where extraction and video rendering look up the
	 * chapter.
	 */
	private BookChapter getBookChapterForAudio() {
		return getLibrary().getBookChapterForPane1();
	}

	private BookChapter getBookChapterForSelectedText() {
		BookCollection bc = getBookCollectionForSelectedText();
		return getBookChapterAccordingToCurrentTab(bc);
	}

	/**
	 * Leaves both toolbars hidden. The audio toolbar is restored only when the action bar is
	 * visible, so full-screen mode stays uncluttered.
	 */
	public void hideSelectedTextTools() {
		hideToolbar(mHighlighterColorToolbar);
		hideToolbar(mSelectedTextToolbar);
		boolean isFullScreen = !isActionBarVisible();

		if (!isFullScreen)
			updateAudioToolbar();
	}

	public void clearSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.clearSelectedText();
	}

	public void highlightSelectedText(int penIndex) {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.highlightSelectedText(penIndex);
	}

	public void removeHighlightingFromSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
			fragment.removeHighlightingFromSelectedText();
	}

	private ChapterFragment getChapterFragmentForSelectedText() {
		return getCurrentChapterFragmentInPager(mSelectedTextPaneIndex);
	}

	public BookCollection getBookCollectionForSelectedText() {
		return (mSelectedTextPaneIndex > 0) ? getBookCollectionForPane2() : getBookCollectionForPane1();
	}

	/**
	 * The old pane's selection is cleared before the index changes, because afterwards
	 * getChapterFragmentForSelectedText would return the new pane. Setting the same index keeps
	 * the selection.
	 */
	public void setSelectedTextPaneIndex(int paneIndex) {
		if (mSelectedTextPaneIndex != paneIndex) {
			clearSelectedText();
			mSelectedTextPaneIndex = paneIndex;
		}
	}
}

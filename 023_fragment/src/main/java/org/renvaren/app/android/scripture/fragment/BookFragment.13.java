package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import java.util.ArrayList;
import java.util.List;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.android.scripture.media.MediaFileManagerListener;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.DownloadItems;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.VideoDownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
	private View mLayout;

	private AppCompatImageButton btnTextBookmark;
	private AppCompatImageButton btnTextHighlighter;
	private AppCompatImageButton btnTextNote;
	private AppCompatImageButton btnTextOnImage;
	private AppCompatImageButton btnTextCopy;
	private AppCompatImageButton btnTextShare;
	private AppCompatImageButton btnTextOverflow;
	private AppCompatImageButton btnPlayFromSelection;
	private AppCompatImageButton btnPlaySelectionAndRepeat;
	private ToolbarInfo mSelectedTextToolbar;
	private ToolbarInfo mHighlighterColorToolbar;
	private ChapterFragment.OnSelectedTextListener mSelectedTextListener = null;
	private FrameLayout mLayoutFrame;

	/**
	 * Queues every audio and background-audio file of the book that owns the audio chapter as one
	 * download with one progress dialog.
	 */
	private void downloadAudioFilesForCurrentBook(ReaderFileToFind fileToFind)
	{
		BookChapter bookChapter = getBookChapterForAudio();
		Book book = bookChapter.getBook();
		BookCollection bc = getBookCollectionForPane1();
		DownloadItems downloadItems = new DownloadItems();

		// One AudioInfo can add two items: its main audio file and its background audio file.
		for (AudioInfo audioInfo : book.getAudioInfoList())
		{
			if (audioInfo.hasAudioFilename())
			{
				AudioDownloadItem downloadItem = new AudioDownloadItem(bookChapter, audioInfo);
				downloadItems.add(downloadItem);
			}

			if (audioInfo.hasBackgroundAudioFilename())
			{
				int chapterNumber = audioInfo.getChapterNumber();
				// Background audio is keyed by collection, book and the AudioInfo's own chapter
				// number, not by the current BookChapter.
				AudioDownloadItem downloadItem = new AudioDownloadItem(bc, book, chapterNumber, audioInfo.getBackgroundAudioFile());
				downloadItems.add(downloadItem);
			}
		}

		// An empty list means no dialog, no download and no change to the audio toolbar.
		if (!downloadItems.isEmpty()) {
			DownloadItem firstDownloadItem = downloadItems.getFirstItem();
			DownloadItem lastDownloadItem = downloadItems.getLastItem();
			// Only the last item in the batch carries fileToFind, so the follow-up lookup is
			// attached to the end of the batch; the first item only seeds the progress dialog.
			lastDownloadItem.setFileToFind(fileToFind);

			MediaFileManagerListener mediaListener = new MediaFileManagerListener() {
				@Override
				public void onDownloadProgress(DownloadItem downloadItem) {
					updateProgressDialog(downloadItem.getRelativeProgress());
				}

				@Override
				public void onDownloadSuccessful(DownloadItem downloadItem) {
					doAfterFileDownloaded(downloadItem);
				}

				@Override
				public void onDownloadCancelled(DownloadItem downloadItem) {
					// Cancel and failure both leave the toolbar paused, so the play button is not
					// stuck in a loading state.
					removeProgressDialog();
					updateAudioToolbar(AudioState.PAUSED);
				}

				@Override
				public void onDownloadFailure(DownloadItem downloadItem) {
					removeProgressDialog();
					updateAudioToolbar(AudioState.PAUSED);
				}
			};

			// The group size is the number of queued items, so each item's relative progress is
			// measured against the whole batch (for example, 3 chapters with background audio give
			// 6 items).
			downloadItems.setProgressGroupSize(downloadItems.size());
			buildAndShowDownloadProgressDialog(firstDownloadItem);
			getMediaFileManager().downloadMediaFiles(downloadItems, mediaListener);
		}
	}

	private void downloadVideoFile(Video video)
	{
		VideoDownloadItem downloadItem = new VideoDownloadItem(video);
		downloadFile(downloadItem, true);
	}

	/**
	 * Called once a download path has been resolved; playback continues only if the item is for
	 * the chapter now on screen.
	 */
	protected void onFileFoundAfterFetchingDownloadPathFromFCBH(AudioDownloadItem audioDownloadItem)
	{
		Chapter currentChapter = getCurrentChapter();
		// Books are compared by reference, and a null current chapter counts as not current.
		boolean isCurrentChapter = (audioDownloadItem.getBook() == getCurrentBook() &&
				currentChapter != null &&
				audioDownloadItem.getChapterNumber() == currentChapter.getChapterNumber());

		if (isCurrentChapter) {
			// Clear the download flag before processing so the found file is not fetched again.
			setAudioDownloadNeeded(false);

			// The file to find is optional; null is passed on when the item has none.
			ReaderFileToFind fileToFind = (audioDownloadItem.hasFileToFind() ? (ReaderFileToFind) audioDownloadItem.getFileToFind() : null);
			processAudioFileAfterItIsFound(fileToFind);
		}
	}

	private boolean isBackgroundAudioFilePrepared()
	{
		return getConfig().isBackgroundAudioFilePrepared();
	}

	private void setBackgroundAudioFilePrepared(boolean value)
	{
		getConfig().setBackgroundAudioFilePrepared(value);
	}

	/**
	 * Duration is resolved in this order: stored total, then the player's value when an audio file
	 * is named, then a fixed 5000 when auto, then the configured duration. It returns 0 when there
	 * is no AudioInfo, or when a file is named but there is no player.
	 */
	private long getAudioDuration(Chapter chapter)
	{
		long result = 0;
		AudioInfo audioInfo = chapter.getAudioInfo();

		if (audioInfo != null)
		{
			result = audioInfo.getTotalDuration();

			if (result == 0)
			{
				if (audioInfo.hasAudioFilename())
				{
					AppMediaPlayer player = getPlayer();

					if (player != null) {
						result = player.getDuration();

						if (audioInfo.hasAudioFile())
						{
							// Store the player's value on the audio file so it is kept for later
							// use.
							audioInfo.getAudioFile().setDuration(result);
						}
					}
				}
				else if (audioInfo.isDurationAuto())
				{
					result = 5000;
				}
				else
				{
					result = audioInfo.getDuration();
				}
			}
		}

		return result;
	}

	/**
	 * Buttons appear left to right in the order they are added to the list: play, repeat, image,
	 * highlight, note, bookmark, then copy, share and overflow, which are always present.
	 */
	private void createSelectedTextToolbar(BookCollection bc)
	{
		mSelectedTextToolbar = createToolbarWithTopShadow("ui.bar.text-select");
		addToolbarToPage(mSelectedTextToolbar, isOverlayToolbars());
		List<ImageButton> buttons = new ArrayList<>();
		LinearLayout buttonsView = mSelectedTextToolbar.getButtonsView();

		String color = getConfig().getStylePropertyColorValue("ui.bar.text-select.icon", "color");
		int iconColor = GraphicsUtils.parseColor(color, Color.GRAY);

		if (hasFeature("text-select-play-audio")) {
			int resId = org.renvaren.app.android.common.R.drawable.ic_play_arrow_black_24;
			btnPlayFromSelection = createImageButton(resId, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnPlayFromSelection);
			btnPlayFromSelection.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playAudioFromSelectedText();
				}
			});

			// The repeat button is nested, so it only exists when the play feature is also on.
			if (hasFeature("audio-repeat-selection-button"))
			{
				resId = R.drawable.ic_play_repeat_black_24;
				btnPlaySelectionAndRepeat = createImageButton(resId, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
				buttons.add(btnPlaySelectionAndRepeat);
				btnPlaySelectionAndRepeat.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Set the repeat mode before starting playback so the selection repeats.
						getConfig().setAudioRepeatMode(AudioRepeatMode.REPEAT_SELECTION);
						playAndRepeatAudioFromSelectedText(null);
					}
				});
			}
		}

		if (hasFeature("text-on-image"))
		{
			btnTextOnImage = createImageButton(R.drawable.ic_image_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnTextOnImage);
			btnTextOnImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					drawSelectedTextOnImage();
				}
			});
		}

		if (hasFeature("annotation-highlights"))
		{
			btnTextHighlighter = createImageButton(R.drawable.ic_border_color_black_24dp, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnTextHighlighter);
			btnTextHighlighter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					highlightSelectedText();
				}
			});
		}
		if (hasFeature("annotation-notes"))
		{
			btnTextNote = createImageButton(R.drawable.ic_message_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnTextNote);
			btnTextNote.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addNoteToSelectedText();
				}
			});
		}
		if (hasFeature("annotation-bookmarks"))
		{
			btnTextBookmark = createImageButton(R.drawable.ic_bookmark_border_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
			buttons.add(btnTextBookmark);
			btnTextBookmark.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleBookmarkForSelectedText();
				}
			});
		}
		btnTextCopy = createImageButton(org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
		buttons.add(btnTextCopy);
		btnTextCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				copySelectedText();
			}
		});
		btnTextShare = createImageButton(org.renvaren.app.android.common.R.drawable.ic_share_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
		buttons.add(btnTextShare);
		btnTextShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareSelectedText();
			}
		});

		btnTextOverflow = createImageButton(org.renvaren.app.android.common.R.drawable.ic_more_vert_black_24, 1, 1, 0, AbsListView.LayoutParams.WRAP_CONTENT, 1, iconColor);
		buttons.add(btnTextOverflow);
		btnTextOverflow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSelectedTextOverflowMenu();
			}
		});

		// Buttons are attached only after all have been created, which keeps the list order on
		// screen.
		for (ImageButton button : buttons) {
			buttonsView.addView(button);
		}
	}

	private void addToolbarToPage(ToolbarInfo ti, boolean isOverlay)
	{
		LinearLayout toolbar = ti.getToolbar();

		// Overlay toolbars sit on top of the content, pinned bottom centre in the frame; otherwise
		// they are stacked in the bottom toolbar column below the content.
		if (isOverlay)
		{
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			toolbar.setLayoutParams(layoutParams);
			mLayoutFrame.addView(toolbar);
		}
		else
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			toolbar.setLayoutParams(layoutParams);
			LinearLayout bottomToolbars = getBottomToolbarsView();
			bottomToolbars.addView(toolbar);
		}
	}

	protected LinearLayout getBottomToolbarsView() {
		return (LinearLayout) getLayout().findViewById(R.id.bottomToolbars);
	}

	public LinearLayout getAudioSettingsPopupAnchorView() {
		return getBottomToolbarsView();
	}

	protected LinearLayout getLayout()
	{
		// The root view must be a LinearLayout or this cast throws.
		return (LinearLayout) mLayout;
	}

	private boolean isOverlayToolbars()
	{
		return isGeckoViewUsed();
	}

	/**
	 * Builds a vertical toolbar: a 4dp shadow strip above a button row of the bottom-toolbar
	 * height, with the row background taken from the style (white if unset).
	 */
	private ToolbarInfo createToolbarWithTopShadow(String styleName)
	{
		int btnToolbarHeight = getBottomButtonToolbarHeight();
		int paddingLR = dpToPixels(8);
		int paddingTB = dpToPixels(4);
		LinearLayout toolbar = new LinearLayout(getActivity());
		toolbar.setOrientation(LinearLayout.VERTICAL);

		View shadowView = new View(getActivity());
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(4));
		lp1.setMargins(0, 0, 0, 0);
		shadowView.setLayoutParams(lp1);
		shadowView.setPadding(0, 0, 0, 0);
		updateToolbarShadowColors(shadowView);
		toolbar.addView(shadowView);

		LinearLayout buttonsView = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnToolbarHeight);
		lp2.setMargins(0, 0, 0, 0);
		buttonsView.setLayoutParams(lp2);
		buttonsView.setGravity(Gravity.CENTER);
		buttonsView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		toolbar.addView(buttonsView);
		String color = getConfig().getStylePropertyColorValue(styleName, "background-color");
		int bkColor = GraphicsUtils.parseColor(color, Color.WHITE);
		buttonsView.setBackgroundColor(bkColor);

		return new ToolbarInfo(toolbar, shadowView, buttonsView, styleName);
	}

	private void updateSelectedTextToolbarColors()
	{
		// Nothing to recolour until the text toolbar exists; a null highlighter toolbar is skipped
		// by updateToolbarBackgroundColor.
		if (mSelectedTextToolbar != null) {
			String color = getConfig().getStylePropertyColorValue("ui.bar.text-select", "background-color");
			int bkColor = GraphicsUtils.parseColor(color, Color.WHITE);
			updateToolbarBackgroundColor(mSelectedTextToolbar, bkColor);
			updateToolbarBackgroundColor(mHighlighterColorToolbar, bkColor);

			color = getConfig().getStylePropertyColorValue("ui.bar.text-select.icon", "color");
			int iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
			// Buttons whose feature is off are null and are skipped. The bookmark button is left
			// out here because updateBookmarkButton sets its icon and colour.
			updateImageButtonColor(btnPlayFromSelection, org.renvaren.app.android.common.R.drawable.ic_action_playback_play_black, iconColor);
			updateImageButtonColor(btnPlaySelectionAndRepeat, R.drawable.ic_play_repeat_black_24, iconColor);
			updateImageButtonColor(btnTextOnImage, R.drawable.ic_image_black_24, iconColor);
			updateImageButtonColor(btnTextHighlighter, R.drawable.ic_border_color_black_24dp, iconColor);
			updateImageButtonColor(btnTextNote, R.drawable.ic_message_black_24, iconColor);
			updateImageButtonColor(btnTextCopy, org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24, iconColor);
			updateImageButtonColor(btnTextShare, org.renvaren.app.android.common.R.drawable.ic_share_black_24, iconColor);
			updateImageButtonColor(btnTextOverflow, org.renvaren.app.android.common.R.drawable.ic_more_vert_black_24, iconColor);
		}
	}

	private void updateBookmarkButton(boolean bookmarkedAlready)
	{
		int resId = bookmarkedAlready ? R.drawable.ic_bookmark_black_24 : R.drawable.ic_bookmark_border_black_24;
		// A fixed colour marks a bookmarked selection instead of the themed icon colour.
		int color = bookmarkedAlready ? Color.parseColor("#B20000") : Color.GRAY;
		updateImageButtonColor(btnTextBookmark, resId, color);
	}

	private void updateImageButtonColor(AppCompatImageButton imgButton, int resId, int color)
	{
		if (imgButton != null) {
			// If the drawable cannot be loaded, the button keeps its current image.
			Drawable btnImage = ResourcesCompat.getDrawable(getResources(), resId, null);

			if (btnImage != null)
			{
				Drawable coloredImage = GraphicsUtils.setTint(btnImage, color);
				imgButton.setImageDrawable(coloredImage);
			}
		}
	}

	/**
	 * Builds the pen colour row on first use. It shares the text-select style so both toolbars
	 * match.
	 */
	private void createHighlighterColorToolbar() {
		mHighlighterColorToolbar = createToolbarWithTopShadow("ui.bar.text-select");
		addToolbarToPage(mHighlighterColorToolbar, isOverlayToolbars());
		LinearLayout buttonsView = mHighlighterColorToolbar.getButtonsView();
		Styles highlighterStyles = getHighlighterStyles();

		int buttonSpacing = dpToPixels(4);
		int buttonPadding = dpToPixels(4);
		// Worked example at density 1 on a 360px screen: 360 - 16 - 12 - 10 = 322. With 4 pen
		// styles there are 5 buttons, so 322 / 5 = 64, minus 2 × 4 margin = 56px per button.
		int useableWidth = getScreenFullWidth() - dpToPixels(16) - 12 - dpToPixels(10);
		// one button per highlighter style plus one for removing the highlight
		int btnWidth = (useableWidth / (highlighterStyles.size() + 1)) - (buttonSpacing * 2);
		int btnHeight = dpToPixels(36);

		for (Style style : highlighterStyles) {
			ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding);
			addHighlighterColorButton(buttonsView, btn, style.getName());
		}
		// The extra button has no style name and removes highlighting.
		ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding);
		addHighlighterColorButton(buttonsView, btn, "");
	}

	private ButtonView buildButton(int width, int height, int buttonSpacing, int buttonPadding) {
		ButtonView btn = new ButtonView(getActivity());
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
		layout.setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
		btn.setLayoutParams(layout);
		btn.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		btn.setSingleLine();
		btn.setGravity(Gravity.CENTER);
		return btn;
	}

	@SuppressLint("NewApi")
	private void addHighlighterColorButton(LinearLayout rowView, ButtonView btn, String styleName) {
		String currentTheme = getConfig().getCurrentColorTheme();
		String color;
		if (StringUtils.isNotBlank(styleName)) {
			color = getConfig().getStylePropertyColorValue(styleName, "background-color", currentTheme);
		} else {
			color = "#FFFFFF";
		}
		GradientDrawable gd = new GradientDrawable();
		// The style value must be a colour string that Color.parseColor accepts, or this throws.
		gd.setColor(Color.parseColor(color));
		gd.setCornerRadius(5);
		// On dark themes the outline is white and otherwise grey, so the white remove button still
		// shows an edge.
		int strokeColor = CommonDefaultColors.isDarkColorTheme(currentTheme) ? Color.WHITE : Color.GRAY;
		int strokeWidth = 1; // in pixels
		gd.setStroke(strokeWidth, strokeColor);
		GraphicsUtils.setBackgroundDrawable(btn, gd);
		// The tag must stay an Integer: the click handler unboxes it with an int cast.
		btn.setTag(StringUtils.getIntFromString(styleName));
		rowView.addView(btn);
		addListenerToHighlighterColorButton(btn);
	}

	private void addListenerToHighlighterColorButton(ButtonView btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView btn = (TextView) v;
				int highlighterPenIndex = (int) btn.getTag();
				// Tags above zero select a pen; any other value removes highlighting.
				// mSelectedTextListener must be set before any of these buttons is tapped.
				if (highlighterPenIndex > 0) {
					mSelectedTextListener.onHighlightSelectedText(highlighterPenIndex);
				}
				else {
					mSelectedTextListener.onRemoveHighlightingFromSelectedText();
				}
				// Both paths close the selection tools afterwards.
				hideSelectedTextTools();
			}
		});
	}

	private Styles getHighlighterStyles() {
		Styles styles = new Styles();
		for (Style style: getConfig().getStyles()) {
			// Only named variants such as div.hlp plus a suffix count as pens; the bare div.hlp
			// style is excluded. Config order sets the button order.
			if (style.getName().startsWith("div.hlp") && !style.getName().equals("div.hlp")) {
				styles.add(style);
			}
		}
		return styles;
	}

	/**
	 * Each selected-text action does nothing when no chapter fragment holds the selection.
	 */
	private void toggleBookmarkForSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.toggleBookmarkForSelectedText();
		}
	}

	private void copySelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.copySelectedText();
		}
	}

	public void copyLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.copyLongPressSelectedText();
		}
	}

	public void searchLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.searchLongPressSelectedText();
		}
	}

	public void shareLongPressSelectedText() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.shareLongPressSelectedText();
		}
	}

	public void drawLongPressSelectedTextOnImage() {
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			fragment.drawLongPressSelectedTextOnImage();
		}
	}

	private void highlightSelectedText() {
		// Built lazily on the first highlight, then recoloured so it matches the current theme.
		if (mHighlighterColorToolbar == null) {
			createHighlighterColorToolbar();
			updateSelectedTextToolbarColors();
		}
		// The pen row replaces the text toolbar rather than stacking above it.
		hideToolbar(mSelectedTextToolbar);
		showToolbar(mHighlighterColorToolbar);
	}

	private void showToolbar(ToolbarInfo ti)
	{
		if (ti != null)
		{
			ti.getToolbar().setVisibility(View.VISIBLE);
			// Visibility changes alter the space the toolbar takes, so insets are reapplied.
			requestApplyInsetsToLayout();
		}
	}

	private void hideToolbar(ToolbarInfo ti)
	{
		if (ti != null)
		{
			ti.getToolbar().setVisibility(View.GONE);
			requestApplyInsetsToLayout();
		}
	}

	private void updateToolbarBackgroundColor(ToolbarInfo ti, int color)
	{
		if (ti != null) {
			ti.getToolbar().setBackgroundColor(color);
			ti.getButtonsView().setBackgroundColor(color);
			updateToolbarShadowColors(ti.getShadowView());
		}
	}

	private void playAudioFromSelectedText()
	{
		ChapterFragment fragment = getChapterFragmentForSelectedText();
		if (fragment != null)
		{
			Reference ref = fragment.getReferenceFromSelectedItems();
			// Only the first verse of the selection is used. The selection is cleared before audio
			// starts, and the tools are hidden even when there is no reference.
			String verseNumber = (ref != null ? Integer.toString(ref.getFromVerse()) : null);
			fragment.clearSelectedText();
			if (verseNumber != null) {
				selectVerseForAudio(verseNumber, true);
			}
		}
		hideSelectedTextTools();
	}

}

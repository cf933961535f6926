/*
 * Downloads chapter audio and video for the reader and builds the bottom toolbars that act on
 * selected text. Audio downloads start only when online. They begin at once in automatic mode and
 * otherwise after a yes/no dialog, and story books fetch every audio file of the book as one group
 * while other books fetch only the current chapter. Chapter audio length is taken from stored
 * metadata, the media player or a fallback, in that order. Two toolbars, one for selected-text
 * actions and one for highlighter colors, share one builder. They are placed either over the page
 * in a frame or in a bottom toolbar strip, depending on whether GeckoView is in use.
 */
package org.renvaren.app.android.scripture.fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import java.util.ArrayList;
import java.util.List;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.audio.MediaFileManagerListener;
import org.renvaren.app.android.scripture.audio.ReaderFileToFind;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.DownloadMode;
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

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Root view of the fragment; getLayout casts it to LinearLayout, so it must be one.
     */
    private View mLayout;
    /**
     * Buttons of the selected-text toolbar, kept so their icon colors can be redrawn later; each
     * stays null when its feature is off.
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
     * Both toolbars are built with the "ui.bar.text-select" style and recolored together by
     * updateSelectedTextToolbarColors.
     */
    private ToolbarInfo mSelectedTextToolbar;
    private ToolbarInfo mHighlighterColorToolbar;
    /**
     * Parent for toolbars shown as overlays; addToolbarToPage adds to it only in overlay mode.
     */
    private FrameLayout mLayoutFrame;

    /**
     * Without a context nothing happens. In automatic download mode the dialog is skipped, and
     * when offline the audio toolbar is reset to PAUSED so it does not stay in a playing or
     * loading state.
     */
    public void downloadAudioFileIfConnected(ReaderFileToFind fileToFind) {
        if (hasContext()) {
            if (FileManager.isConnectedToInternet(requireContext())) {
                if (isAutomaticDownload()) {
                    downloadAudioFilesForCurrentChapterOrBook(fileToFind);
                }
                else {
                    queryDownloadFile(fileToFind);
                }
            }
            else {
                alertMessage(getString("Audio_Download_Connect"));
                updateAudioToolbar(AudioState.PAUSED);
            }
        }
    }

    /**
     * Unlike audio, video has no automatic mode: when online the user is always asked first.
     */
    public void downloadVideoFileIfConnected(Video video) {
        if (hasContext()) {
            if (FileManager.isConnectedToInternet(requireContext())) {
                queryDownloadVideoFile(video);
            }
            else {
                alertMessage(getString("Audio_Download_Connect"));
            }
        }
    }

    /**
     * Any button other than YES, such as NO, resets the audio toolbar to PAUSED.
     */
    private void queryDownloadFile(ReaderFileToFind fileToFind) {
        String title = getString("Audio_Download_Title");
        String message = getString("Audio_Download_Confirm");

        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES) {
                    downloadAudioFilesForCurrentChapterOrBook(fileToFind);
                }
                else {
                    updateAudioToolbar(AudioState.PAUSED);
                }
            }

            @Override
            public void onCheckboxChanged(MessageDialogFragment dlg, int index, boolean checked) {
                // The preference is saved as soon as the box is toggled, not when YES is pressed,
                // so checking and then unchecking leaves ALWAYS_PROMPT stored.
                DownloadMode downloadMode = checked ? DownloadMode.AUTOMATIC : DownloadMode.ALWAYS_PROMPT;
                getDataManager().saveDownloadModePreference(downloadMode);
            }
        };

        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.addCheckbox(getString("Audio_Download_Auto"));
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);

    }

    /**
     * Only YES has an effect; declining closes the dialog without changing the audio state.
     */
    private void queryDownloadVideoFile(Video video) {
        String title = getString("Video_Download_Title");
        String message = getString("Video_Download_Confirm");

        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES) {
                    downloadVideoFile(video);
                }
            }
        };

        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setYesNoButtons();
        info.setListener(listener);
        showMessageDialog(info);

    }

    /**
     * Prefetches the next chapter's audio quietly. It stops when offline, when there is no next
     * chapter or audio info, when streaming is selected for the source, or when a non-blank
     * external storage path shows the file is already present.
     */
    private void downloadAudioForNextChapterInBackground() {
        if (hasContext() && FileManager.isConnectedToInternet(requireContext())) {
            BookChapter nextBookChapter = getNextChapter();
            if (nextBookChapter == null) {
                return;
            }
            AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(nextBookChapter);
            if (audioInfo != null) {
                AudioSource audioSource = getAudioSource(audioInfo);
                if (!getAppDefinition().isAudioStreamingSelected(audioSource)) {
                    String filename = audioInfo.getAudioFile().getFilename();
                    String destFilename = getMediaFileManager().getAudioFilenameFromExternalStorage(nextBookChapter.getBook(), audioSource, filename);
                    if (StringUtils.isBlank(destFilename)) {
                        AudioDownloadItem downloadItem = new AudioDownloadItem(nextBookChapter, audioInfo);
                        // Passes false where the foreground downloads in this class pass true.
                        downloadFile(downloadItem, false);
                    }
                }
            }
        }
    }

    /**
     * Story books get every audio file of the book in one group; any other book gets just the
     * current chapter.
     */
    private void downloadAudioFilesForCurrentChapterOrBook(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        if (Book.isStoryBook(bookChapter.getBook())) {
            downloadAudioFilesForCurrentBook(fileToFind);
        }
        else {
            downloadAudioFileForCurrentChapter(fileToFind);
        }
    }

    /**
     * The item carries fileToFind so it is still available when the download completes. Nothing is
     * downloaded if the chapter has no audio info.
     */
    private void downloadAudioFileForCurrentChapter(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null) {
            AudioDownloadItem downloadItem = new AudioDownloadItem(bookChapter, audioInfo);
            downloadItem.setFileToFind(fileToFind);
            downloadFile(downloadItem,true);
        }
    }

    /**
     * Each audio info can add up to two items, its main audio and its background audio. For
     * example, three chapters that each have both add six items, and the progress group size
     * becomes 6.
     */
    private void downloadAudioFilesForCurrentBook(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        Book book = bookChapter.getBook();
        final BookCollection bc = getBookCollectionForPane1();
        DownloadItems downloadItems = new DownloadItems();
        for (AudioInfo audioInfo : book.getAudioInfoList()) {
            if (audioInfo.hasAudioFilename()) {
                AudioDownloadItem downloadItem = new AudioDownloadItem(bookChapter, audioInfo);
                downloadItems.add(downloadItem);
            }
            if (audioInfo.hasBackgroundAudioFilename()) {
                int chapterNumber = audioInfo.getChapterNumber();
                // Background audio items are built from the book collection, book and chapter
                // number, not from the BookChapter.
                AudioDownloadItem downloadItem = new AudioDownloadItem(bc, book, chapterNumber, audioInfo.getBackgroundAudioFile());
                downloadItems.add(downloadItem);
            }
        }

        // With an empty list no dialog is shown, no download starts and the toolbar state is left
        // unchanged.
        if (!downloadItems.isEmpty()) {
            DownloadItem firstDownloadItem = downloadItems.getFirstItem();
            DownloadItem lastDownloadItem = downloadItems.getLastItem();
            // Only the last item of the group carries fileToFind.
            lastDownloadItem.setFileToFind(fileToFind);

            MediaFileManagerListener mediaListener = new MediaFileManagerListener() {
                @Override
                public void onDownloadProgress(DownloadItem downloadItem) {
                    // Progress is relative across the whole group because the group size is set
                    // below.
                    updateProgressDialog(downloadItem.getRelativeProgress());
                }

                @Override
                public void onDownloadSuccessful(DownloadItem downloadItem) {
                    // Passes the finished item to the shared after-download handling.
                    doAfterFileDownloaded(downloadItem);
                }

                @Override
                public void onDownloadCancelled(DownloadItem downloadItem) {
                    // Cancellation and failure are handled the same way: the dialog is closed and
                    // audio goes back to PAUSED.
                    removeProgressDialog();
                    updateAudioToolbar(AudioState.PAUSED);
                }

                @Override
                public void onDownloadFailure(DownloadItem downloadItem) {
                    removeProgressDialog();
                    updateAudioToolbar(AudioState.PAUSED);
                }
            };

            // Set before the download starts so progress reports cover all items.
            downloadItems.setProgressGroupSize(downloadItems.size());
            // The dialog is built from the first item before any download begins.
            buildAndShowDownloadProgressDialog(firstDownloadItem);
            getMediaFileManager().downloadMediaFiles(downloadItems, mediaListener);
        }
    }

    private void downloadVideoFile(Video video) {
        VideoDownloadItem downloadItem = new VideoDownloadItem(video);
        this.downloadFile(downloadItem, true);
    }

    /**
     * Acts only when the item matches the current book, compared by reference, and the current
     * chapter number. Any other item, such as a next-chapter prefetch, is ignored.
     */
    protected void onFileFoundAfterFetchingDownloadPathFromFCBH(AudioDownloadItem audioDownloadItem) {
        boolean isCurrentChapter = (audioDownloadItem.getBook() == getCurrentBook() && audioDownloadItem.getChapterNumber() == getCurrentChapter().getChapterNumber());
        if (isCurrentChapter) {
            setAudioDownloadNeeded(false);
            // The stored file-to-find is cast to ReaderFileToFind; when none is attached, null is
            // passed on.
            ReaderFileToFind fileToFind = audioDownloadItem.hasFileToFind() ? (ReaderFileToFind)audioDownloadItem.getFileToFind() : null;
            processAudioFileAfterItIsFound(fileToFind);
        }
    }

    /**
     * The flag is kept in the shared config, not in this fragment.
     */
    private boolean isBackgroundAudioFilePrepared() {
        return getConfig().isBackgroundAudioFilePrepared();
    }

    private void setBackgroundAudioFilePrepared(boolean value) {
        getConfig().setBackgroundAudioFilePrepared(value);
    }

    /**
     * Checks in this order. First the stored total duration is used if it is non-zero. With an
     * audio filename, the player's duration is read and cached on the audio file. Without one, a
     * fixed 5000 is used in auto mode, or else the configured duration. A null audio info or null
     * player gives 0. For example, total 0, no filename and auto gives 5000.
     */
    private long getAudioDuration(Chapter chapter) {
        long result = 0;
        AudioInfo audioInfo = chapter.getAudioInfo();
        if (audioInfo != null) {
            result = audioInfo.getTotalDuration();
            if (result == 0) {
                if (audioInfo.hasAudioFilename()) {
                    AppMediaPlayer player = getPlayer();
                    if (player != null) {
                        // Writing the player value back means a later call finds a non-zero stored
                        // duration and skips the player.
                        result = player.getDuration();
                        if (audioInfo.hasAudioFile()) {
                            audioInfo.getAudioFile().setDuration(result);
                        }
                    }
                }
                else {
                    if (audioInfo.isDurationAuto()) {
                        result = 5000;
                    } else {
                        result = audioInfo.getDuration();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Buttons are collected in a fixed order: play, repeat, text on image, highlight, note,
     * bookmark, copy, share. Copy and share are always present; the rest depend on features.
     */
    private void createSelectedTextToolbar(BookCollection bc) {
        mSelectedTextToolbar = createToolbarWithTopShadow("ui.bar.text-select");
        addToolbarToPage(mSelectedTextToolbar, isOverlayToolbars());
        List<ImageButton> buttons = new ArrayList<>();
        LinearLayout buttonsView = mSelectedTextToolbar.getButtonsView();

        // The icon color falls back to gray when the style value cannot be parsed.
        String color = getConfig().getStylePropertyColorValue("ui.bar.text-select.icon", "color");
        int iconColor = GraphicsUtils.parseColor(color, Color.GRAY);

        if (hasFeature("text-select-play-audio")) {
            int resId = org.renvaren.app.android.common.R.drawable.ic_play_arrow_black_24;
            btnPlayFromSelection = createImageButton(resId, 1, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnPlayFromSelection);
            btnPlayFromSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudioFromSelectedText();
                }
            });

            // The repeat button is nested in the play feature, so it needs both features.
            if (hasFeature("audio-repeat-selection-button")) {
                resId = R.drawable.ic_play_repeat_black_24;
                btnPlaySelectionAndRepeat = createImageButton(resId, 1, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1, iconColor);
                buttons.add(btnPlaySelectionAndRepeat);
                btnPlaySelectionAndRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The repeat mode is set before playback starts so that playback starts in
                        // REPEAT_SELECTION mode.
                        getConfig().setAudioRepeatMode(AudioRepeatMode.REPEAT_SELECTION);
                        playAndRepeatAudioFromSelectedText(null);
                    }
                });
            }
        }

        if (hasFeature("text-on-image")) {
            int resId = R.drawable.ic_image_black_24;
            btnTextOnImage = createImageButton(resId, 1, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnTextOnImage);
            btnTextOnImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawSelectedTextOnImage();
                }
            });
        }

        if (hasFeature("annotation-highlights")) {
            int resId = R.drawable.ic_border_color_black_24dp;
            btnTextHighlighter = createImageButton(resId, 1, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnTextHighlighter);
            btnTextHighlighter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightSelectedText();
                }
            });
        }

        if (hasFeature("annotation-notes")) {
            int resId = R.drawable.ic_message_black_24;
            btnTextNote = createImageButton(resId, 1, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnTextNote);
            btnTextNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNoteToSelectedText();
                }
            });
        }

        if (hasFeature("annotation-bookmarks")) {
            int resId = R.drawable.ic_bookmark_border_black_24;
            btnTextBookmark = createImageButton(resId, 1, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnTextBookmark);
            btnTextBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBookmarkForSelectedText();
                }
            });
        }

        int resId = org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24;
        btnTextCopy = createImageButton(resId, 1, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1, iconColor);
        buttons.add(btnTextCopy);
        btnTextCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelectedText();
            }
        });

        resId = org.renvaren.app.android.common.R.drawable.ic_share_black_24;
        btnTextShare = createImageButton(resId, 1, 1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1, iconColor);
        buttons.add(btnTextShare);
        btnTextShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelectedText();
            }
        });

        // Buttons are attached only after all are created, so their order on screen follows the
        // list.
        for (ImageButton button : buttons) {
            buttonsView.addView(button);
        }
    }

    /**
     * Overlay toolbars float over the page content in the frame. Otherwise they are stacked in the
     * bottom toolbars container, below any already added.
     */
    private void addToolbarToPage(ToolbarInfo ti, boolean isOverlay) {
        LinearLayout toolbar = ti.getToolbar();
        if (isOverlay) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the overlay toolbar to the bottom center of the frame at full width.
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            toolbar.setLayoutParams(layoutParams);
            mLayoutFrame.addView(toolbar);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toolbar.setLayoutParams(layoutParams);
            LinearLayout bottomToolbars = getBottomToolbarsView();
            bottomToolbars.addView(toolbar);
        }
    }

    /**
     * Assumes the root layout contains a LinearLayout with id bottomToolbars.
     */
    protected LinearLayout getBottomToolbarsView() {
        return (LinearLayout)getLayout().findViewById(R.id.bottomToolbars);
    }

    protected LinearLayout getLayout() {
        return (LinearLayout)mLayout;
    }

    /**
     * Toolbars are overlaid only when GeckoView is used.
     */
    private boolean isOverlayToolbars() {
        return isGeckoViewUsed();
    }

    /**
     * Builds a vertical layout: a 4dp shadow strip above a buttons row as tall as the bottom
     * button toolbar. The row has 8dp side and 4dp top and bottom padding, and its background
     * comes from the style's background-color, with white as the fallback.
     */
    private ToolbarInfo createToolbarWithTopShadow(String styleName) {
        int btnToolbarHeight = getBottomButtonToolbarHeight();
        int paddingLR = dpToPixels(8);
        int paddingTB = dpToPixels(4);

        LinearLayout toolbar = new LinearLayout(getActivity());
        toolbar.setOrientation(LinearLayout.VERTICAL);

        // add shadow view
        View shadowView = new View(getActivity());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(4));
        lp1.setMargins(0, 0, 0, 0);
        shadowView.setLayoutParams(lp1);
        shadowView.setPadding(0, 0, 0, 0);
        // The shadow strip gets its colors from updateToolbarShadowColors rather than from the
        // style background.
        updateToolbarShadowColors(shadowView);
        toolbar.addView(shadowView);

        // add buttons view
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

    /**
     * Runs only once the selected-text toolbar exists. The bookmark button is left out here; its
     * icon and color are set by updateBookmarkButton.
     */
    private void updateSelectedTextToolbarColors() {
        if (mSelectedTextToolbar != null) {
            String color = getConfig().getStylePropertyColorValue("ui.bar.text-select", "background-color");
            int bkColor = GraphicsUtils.parseColor(color, Color.WHITE);

            updateToolbarBackgroundColor(mSelectedTextToolbar, bkColor);
            updateToolbarBackgroundColor(mHighlighterColorToolbar, bkColor);

            color = getConfig().getStylePropertyColorValue("ui.bar.text-select.icon", "color");
            int iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
            // Each null button is skipped inside updateImageButtonColor, so disabled features need
            // no checks here.
            updateImageButtonColor(btnPlayFromSelection, org.renvaren.app.android.common.R.drawable.ic_action_playback_play_black, iconColor);
            updateImageButtonColor(btnPlaySelectionAndRepeat, R.drawable.ic_play_repeat_black_24, iconColor);
            updateImageButtonColor(btnTextOnImage, R.drawable.ic_image_black_24, iconColor);
            updateImageButtonColor(btnTextHighlighter, R.drawable.ic_border_color_black_24dp, iconColor);
            updateImageButtonColor(btnTextNote, R.drawable.ic_message_black_24, iconColor);
            updateImageButtonColor(btnTextCopy, org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24, iconColor);
            updateImageButtonColor(btnTextShare, org.renvaren.app.android.common.R.drawable.ic_share_black_24, iconColor);
        }
    }

    /**
     * A bookmarked state shows the filled icon in a fixed color; otherwise the outline icon in
     * gray.
     */
    private void updateBookmarkButton(boolean bookmarkedAlready) {
        int resId = bookmarkedAlready ? R.drawable.ic_bookmark_black_24 : R.drawable.ic_bookmark_border_black_24;
        int color = bookmarkedAlready ? Color.parseColor("#B20000") : Color.GRAY;
        updateImageButtonColor(btnTextBookmark, resId, color);
    }

    /**
     * Does nothing for a null button or a drawable that cannot be loaded; otherwise it tints the
     * drawable and sets it as the button image.
     */
    private void updateImageButtonColor(AppCompatImageButton imgButton, int resId, int color) {
        if (imgButton != null) {
            Drawable btnImage = ResourcesCompat.getDrawable(getResources(), resId, null);
            if (btnImage != null) {
                Drawable coloredImage = GraphicsUtils.setTint(btnImage, color);
                imgButton.setImageDrawable(coloredImage);
            }
        }
    }

    /**
     * Lays out equal-width buttons across the screen, using the same style and placement rules as
     * the selected-text toolbar.
     */
    private void createHighlighterColorToolbar() {
        mHighlighterColorToolbar = createToolbarWithTopShadow("ui.bar.text-select");
        addToolbarToPage(mHighlighterColorToolbar, isOverlayToolbars());
        LinearLayout buttonsView = mHighlighterColorToolbar.getButtonsView();

        Styles highlighterStyles = getHighlighterStyles();
        int buttonSpacing = dpToPixels(4);
        int buttonPadding = dpToPixels(4);
        // Usable width is the screen width minus 16dp, minus 12 pixels, minus 10dp.
        int useableWidth = getScreenWidth() - dpToPixels(16) - 12 - dpToPixels(10);
        // one button per highlighter style plus one for removing the highlight
        int btnWidth = (int)((useableWidth / (highlighterStyles.size() + 1)) - (buttonSpacing * 2));
        int btnHeight = dpToPixels(36);
        for (Style style : highlighterStyles) {
            ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding);
            addHighlighterColorButton(buttonsView, btn, style.getName());
        }
        ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding);
        // An empty style name is passed for the last button.
        addHighlighterColorButton(buttonsView, btn, "");
    }

    /**
     * Margins equal the spacing on every side, so each button's horizontal footprint is width plus
     * twice the spacing, which matches the width calculation in createHighlighterColorToolbar.
     */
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

}

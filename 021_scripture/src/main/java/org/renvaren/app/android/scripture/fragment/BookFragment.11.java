/*
 * Handles two jobs for a reading screen: fetching audio and video media, and building the toolbars
 * that act on selected text. Audio is downloaded one chapter at a time, except for story books,
 * where every main and background audio file in the book is queued as one batch behind a shared
 * progress dialog. The selected-text toolbar and the highlighter color toolbar are built by the
 * same shadowed-toolbar builder and placed either over the page frame or in the bottom toolbar
 * strip. Their buttons pass each action to the chapter fragment that holds the selection.
 * Highlighter colors are read from the current theme's styles, and a chosen pen goes to the
 * selected-text listener.
 */
package org.renvaren.app.android.scripture.fragment;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import java.util.ArrayList;
import java.util.List;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.android.scripture.media.MediaFileManagerListener;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.common.config.AudioSource;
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

/**
 * Also listens for view pager size changes and audio focus changes; those handlers are declared by
 * the interfaces but are not among the members here.
 */
public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Root view, read back as a LinearLayout by getLayout, so it must be inflated as one before
     * getLayout or getBottomToolbarsView is called.
     */
    private View mLayout;

    // Selected text toolbars
    private AppCompatImageButton btnTextBookmark;
    private AppCompatImageButton btnTextHighlighter;
    private AppCompatImageButton btnTextNote;
    private AppCompatImageButton btnTextOnImage;
    private AppCompatImageButton btnTextCopy;
    private AppCompatImageButton btnTextShare;
    private AppCompatImageButton btnPlayFromSelection;
    private AppCompatImageButton btnPlaySelectionAndRepeat;
    /**
     * Built by createSelectedTextToolbar; updateSelectedTextToolbarColors does nothing while this
     * is still null.
     */
    private ToolbarInfo mSelectedTextToolbar;
    /**
     * Created lazily by highlightSelectedText the first time the highlighter button is pressed, so
     * it can be null while the selected-text toolbar already exists.
     */
    private ToolbarInfo mHighlighterColorToolbar;

    /**
     * Receives the pen index or the remove-highlight request from the highlighter color buttons;
     * it is dereferenced without a null check, so it must be assigned before those buttons can be
     * tapped.
     */
    private ChapterFragment.OnSelectedTextListener mSelectedTextListener = null;

    /**
     * Container that overlay toolbars are added to; it must be set before addToolbarToPage runs in
     * overlay mode.
     */
    private FrameLayout mLayoutFrame;

    /**
     * Prefetches the next chapter's audio so it is ready when playback moves on. Nothing is
     * fetched without a context and an internet connection, or when there is no next chapter, no
     * audio info, streaming is selected for that source, or the file already exists in external
     * storage.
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
                    String destFilename = getMediaFileManager().getAudioFilenameFromExternalStorage(nextBookChapter.getBook(),
                            audioSource, filename);
                    // A blank path means the file was not found locally, so only then is a
                    // download item queued. It is passed false, unlike the current-chapter and
                    // video downloads, which pass true.
                    if (StringUtils.isBlank(destFilename)) {
                        AudioDownloadItem downloadItem = new AudioDownloadItem(nextBookChapter, audioInfo);
                        downloadFile(downloadItem, false);
                    }
                }
            }
        }
    }

    /**
     * Story books take the whole-book batch path because their audio also includes background
     * tracks; other books fetch just the current chapter's file.
     */
    private void downloadAudioFilesForCurrentChapterOrBook(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        if (Book.isStoryBook(bookChapter.getBook())) {
            downloadAudioFilesForCurrentBook(fileToFind); // includes background audio files
        } else {
            downloadAudioFileForCurrentChapter(fileToFind);
        }
    }

    /**
     * Does nothing when the chapter has no audio info. The fileToFind travels on the item so
     * processing can continue once the download finishes.
     */
    private void downloadAudioFileForCurrentChapter(ReaderFileToFind fileToFind) {
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null) {
            AudioDownloadItem downloadItem = new AudioDownloadItem(bookChapter, audioInfo);
            downloadItem.setFileToFind(fileToFind);
            downloadFile(downloadItem, true);
        }
    }

    /**
     * Queues every audio and background-audio file of the current book as one batch. An entry can
     * add zero, one or two items. For example, two entries that each have a main file, one of them
     * also with a background file, give three items.
     */
    private void downloadAudioFilesForCurrentBook(ReaderFileToFind fileToFind) {
        // Build list of media files to download
        BookChapter bookChapter = getBookChapterForAudio();

        Book book = bookChapter.getBook();
        BookCollection bc = getBookCollectionForPane1();
        DownloadItems downloadItems = new DownloadItems();

        for (AudioInfo audioInfo : book.getAudioInfoList()) {
            if (audioInfo.hasAudioFilename()) {
                AudioDownloadItem downloadItem = new AudioDownloadItem(bookChapter, audioInfo);
                downloadItems.add(downloadItem);
            }
            if (audioInfo.hasBackgroundAudioFilename()) {
                int chapterNumber = audioInfo.getChapterNumber();
                // Background files are keyed by the book collection, book and the entry's own
                // chapter number rather than by the current BookChapter, so each track is stored
                // against the chapter it belongs to.
                AudioDownloadItem downloadItem = new AudioDownloadItem(bc, book,
                        chapterNumber, audioInfo.getBackgroundAudioFile());
                downloadItems.add(downloadItem);
            }
        }
        // With an empty list no dialog is shown and no listener is registered, so the caller sees
        // no completion callback.
        if (!downloadItems.isEmpty()) {
            // show progress indicator and listen for download events
            DownloadItem firstDownloadItem = downloadItems.getFirstItem();
            DownloadItem lastDownloadItem = downloadItems.getLastItem();
            // Only the last item carries fileToFind. The follow-up step is then tied to the end of
            // the batch, not triggered by each file.
            lastDownloadItem.setFileToFind(fileToFind);

            MediaFileManagerListener mediaListener = new MediaFileManagerListener() {
                @Override
                public void onDownloadProgress(DownloadItem downloadItem) {
                    // Progress is relative to the group size set below, so the dialog reflects the
                    // whole batch, not a single file.
                    updateProgressDialog(downloadItem.getRelativeProgress());
                }

                @Override
                public void onDownloadSuccessful(DownloadItem downloadItem) {
                    doAfterFileDownloaded(downloadItem);
                }

                @Override
                public void onDownloadCancelled(DownloadItem downloadItem) {
                    // Cancel and failure both close the dialog and put the audio toolbar back to
                    // paused, so playback controls are not left in a loading state.
                    removeProgressDialog();
                    updateAudioToolbar(AudioState.PAUSED);
                }

                @Override
                public void onDownloadFailure(DownloadItem downloadItem) {
                    removeProgressDialog();
                    updateAudioToolbar(AudioState.PAUSED);
                }
            };

            // The group size must be set before downloading starts so that each item's relative
            // progress is computed against the full batch count.
            downloadItems.setProgressGroupSize(downloadItems.size());
            // The dialog is built from the first item, as that is the one downloaded first.
            buildAndShowDownloadProgressDialog(firstDownloadItem);
            getMediaFileManager().downloadMediaFiles(downloadItems, mediaListener);
        }
    }

    /**
     * Videos use the same single-file download path as the current chapter's audio, with the same
     * true flag.
     */
    private void downloadVideoFile(Video video) {
        VideoDownloadItem downloadItem = new VideoDownloadItem(video);
        downloadFile(downloadItem, true);
    }

    //region file found after fetching download path
    protected void onFileFoundAfterFetchingDownloadPathFromFCBH(AudioDownloadItem audioDownloadItem) {
        boolean isCurrentChapter = (audioDownloadItem.getBook() == getCurrentBook() &&
                audioDownloadItem.getChapterNumber() == getCurrentChapter().getChapterNumber());
        if (isCurrentChapter) {
            setAudioDownloadNeeded(false);
            ReaderFileToFind fileToFind = audioDownloadItem.hasFileToFind() ? (ReaderFileToFind) audioDownloadItem.getFileToFind() : null;
            processAudioFileAfterItIsFound(fileToFind);
        }
    }

    /**
     * Backed by the config, so the prepared flag is shared with whatever else reads that config
     * rather than kept in this fragment.
     */
    private boolean isBackgroundAudioFilePrepared() {
        return getConfig().isBackgroundAudioFilePrepared();
    }

    private void setBackgroundAudioFilePrepared(boolean value) {
        getConfig().setBackgroundAudioFilePrepared(value);
    }

    /**
     * Returns the chapter length, falling back step by step and returning 0 when nothing applies.
     * For example, with total duration 0, an audio filename, and a player reporting 183000, it
     * returns 183000 and caches it on the audio file. With no filename and auto duration it
     * returns 5000. With a filename but no player it stays 0.
     */
    private long getAudioDuration(Chapter chapter) {
        long result = 0;  // default if not found
        AudioInfo audioInfo = chapter.getAudioInfo();
        if (audioInfo != null) {
            result = audioInfo.getTotalDuration();
            if (result == 0) {
                // No total duration known, so take it from the player or the audio info
                if (audioInfo.hasAudioFilename()) {
                    AppMediaPlayer player = getPlayer();
                    if (player != null) {
                        result = player.getDuration();
                        // Writing the player's value back means later calls find a non-zero total
                        // duration, provided getTotalDuration reflects the audio file's duration.
                        if (audioInfo.hasAudioFile()) {
                            audioInfo.getAudioFile().setDuration(result);
                        }
                    }
                } else {
                    if (audioInfo.isDurationAuto()) {
                        result = 5000;  // 5 seconds
                    } else {
                        result = audioInfo.getDuration();
                    }
                }
            }
        }
        return result;
    }

    //endregion

    //region selected text toolbar

    private void createSelectedTextToolbar(BookCollection bc) {
        // Built and attached before any buttons are created; the buttons are added to its row
        // later.
        mSelectedTextToolbar = createToolbarWithTopShadow("ui.bar.text-select");
        addToolbarToPage(mSelectedTextToolbar, isOverlayToolbars());

        List<ImageButton> buttons = new ArrayList<>();
        LinearLayout buttonsView = mSelectedTextToolbar.getButtonsView();
        String color = getConfig().getStylePropertyColorValue("ui.bar.text-select.icon", "color");
        // Gray is used when the style has no parsable icon color.
        int iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
        if (hasFeature("text-select-play-audio")) {
            int resId = org.renvaren.app.android.common.R.drawable.ic_play_arrow_black_24;
            btnPlayFromSelection = createImageButton(resId, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnPlayFromSelection);

            btnPlayFromSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudioFromSelectedText();
                }
            });
            // Checked inside the play feature block, so the repeat button never appears unless
            // play-from-selection is also enabled.
            if (hasFeature("audio-repeat-selection-button")) {
                resId = R.drawable.ic_play_repeat_black_24;
                btnPlaySelectionAndRepeat = createImageButton(resId, 1, 1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, iconColor);
                buttons.add(btnPlaySelectionAndRepeat);
                btnPlaySelectionAndRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The repeat mode is stored in the config before playback starts, so the
                        // player already sees REPEAT_SELECTION when it begins.
                        getConfig().setAudioRepeatMode(AudioRepeatMode.REPEAT_SELECTION);
                        playAndRepeatAudioFromSelectedText(null);
                    }
                });
            }
        }

        if (hasFeature("text-on-image")) {
            btnTextOnImage = createImageButton(R.drawable.ic_image_black_24, 1, 1,
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnTextOnImage);
            btnTextOnImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawSelectedTextOnImage();
                }
            });
        }

        if (hasFeature("annotation-highlights")) {
            btnTextHighlighter = createImageButton(R.drawable.ic_border_color_black_24dp, 1, 1,
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnTextHighlighter);
            btnTextHighlighter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightSelectedText();
                }
            });
        }

        if (hasFeature("annotation-notes")) {
            btnTextNote = createImageButton(R.drawable.ic_message_black_24, 1, 1,
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnTextNote);
            btnTextNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNoteToSelectedText();
                }
            });
        }

        if (hasFeature("annotation-bookmarks")) {
            btnTextBookmark = createImageButton(R.drawable.ic_bookmark_border_black_24, 1, 1,
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, iconColor);
            buttons.add(btnTextBookmark);

            btnTextBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBookmarkForSelectedText();
                }
            });
        }

        // Copy and share are not behind feature flags and are always added.
        btnTextCopy = createImageButton(org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24, 1, 1,
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, iconColor);
        buttons.add(btnTextCopy);
        btnTextCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelectedText();
            }
        });

        btnTextShare = createImageButton(org.renvaren.app.android.common.R.drawable.ic_share_black_24, 1, 1,
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, iconColor);
        buttons.add(btnTextShare);
        btnTextShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelectedText();
            }
        });

        for (ImageButton button : buttons) {
            buttonsView.addView(button);
        }
    }

    /**
     * Overlay toolbars float at the bottom center of the frame, over the page content. Otherwise
     * the toolbar is appended to the bottom toolbar strip, stacking under any toolbar already
     * there.
     */
    private void addToolbarToPage(ToolbarInfo ti, boolean isOverlay) {
        LinearLayout toolbar = ti.getToolbar();
        if (isOverlay) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            toolbar.setLayoutParams(layoutParams);

            // add to frame
            mLayoutFrame.addView(toolbar);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toolbar.setLayoutParams(layoutParams);

            // add to bottom of main page
            LinearLayout bottomToolbars = getBottomToolbarsView();
            bottomToolbars.addView(toolbar);
        }
    }

    /**
     * The lookup runs on every call, so it depends on the root layout containing a LinearLayout
     * with this id.
     */
    protected LinearLayout getBottomToolbarsView() {
        return (LinearLayout) getLayout().findViewById(R.id.bottomToolbars);
    }

    protected LinearLayout getLayout() {
        return (LinearLayout) mLayout;
    }

    /**
     * Overlay placement is tied to whether GeckoView renders the page.
     */
    private boolean isOverlayToolbars() {
        return isGeckoViewUsed();
    }

    /**
     * Builds a vertical toolbar: a 4dp strip for the shadow on top, then a centered button row at
     * the standard bottom toolbar height with 8dp side and 4dp top and bottom padding. Only the
     * button row takes the style's background color, white by default. The shadow strip gets its
     * colors separately.
     */
    private ToolbarInfo createToolbarWithTopShadow(String styleName) {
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
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                btnToolbarHeight);
        lp2.setMargins(0, 0, 0, 0);
        buttonsView.setLayoutParams(lp2);
        buttonsView.setGravity(Gravity.CENTER);
        buttonsView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
        toolbar.addView(buttonsView);

        String color = getConfig().getStylePropertyColorValue(styleName, "background-color");
        int bkColor = GraphicsUtils.parseColor(color, Color.WHITE);
        buttonsView.setBackgroundColor(bkColor);

        // ToolbarInfo keeps the outer toolbar, shadow and button row together, so later show, hide
        // and recolor calls reach each part without searching the view tree.
        return new ToolbarInfo(toolbar, shadowView, buttonsView, styleName);
    }

    /**
     * Reapplies background and icon colors from the current style to both text toolbars. Both
     * share the text-select background. The bookmark button is left out because
     * updateBookmarkButton sets its color from bookmark state.
     */
    private void updateSelectedTextToolbarColors() {
        if (mSelectedTextToolbar != null) {
            String color = getConfig().getStylePropertyColorValue("ui.bar.text-select", "background-color");
            int bkColor = GraphicsUtils.parseColor(color, Color.WHITE);
            updateToolbarBackgroundColor(mSelectedTextToolbar, bkColor);
            updateToolbarBackgroundColor(mHighlighterColorToolbar, bkColor);

            // Icons
            color = getConfig().getStylePropertyColorValue("ui.bar.text-select.icon", "color");
            int iconColor = GraphicsUtils.parseColor(color, Color.GRAY);
            updateImageButtonColor(btnPlayFromSelection,
                    org.renvaren.app.android.common.R.drawable.ic_action_playback_play_black, iconColor);
            updateImageButtonColor(btnPlaySelectionAndRepeat, R.drawable.ic_play_repeat_black_24, iconColor);
            updateImageButtonColor(btnTextOnImage, R.drawable.ic_image_black_24, iconColor);
            updateImageButtonColor(btnTextHighlighter, R.drawable.ic_border_color_black_24dp, iconColor);
            updateImageButtonColor(btnTextNote, R.drawable.ic_message_black_24, iconColor);
            updateImageButtonColor(btnTextCopy, org.renvaren.app.android.common.R.drawable.ic_content_copy_black_24,
                    iconColor);
            updateImageButtonColor(btnTextShare, org.renvaren.app.android.common.R.drawable.ic_share_black_24, iconColor);
        }
    }

    /**
     * A bookmarked selection shows the filled icon in a fixed color; otherwise the outline icon in
     * gray, whatever the theme's icon color.
     */
    private void updateBookmarkButton(boolean bookmarkedAlready) {
        int resId = (bookmarkedAlready ? R.drawable.ic_bookmark_black_24 : R.drawable.ic_bookmark_border_black_24);
        int color = (bookmarkedAlready ? Color.parseColor("#B20000") : Color.GRAY);
        updateImageButtonColor(btnTextBookmark, resId, color);
    }

    /**
     * Loads a fresh drawable and tints it, so the tint does not change other places that use the
     * same resource. Nothing happens for a null button or a resource that does not resolve.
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
     * One button per highlighter style plus a trailing clear button, with equal widths. For
     * example, three styles, usable width 1000px and 4dp spacing of 12px give 1000 / 4 - 24 =
     * 226px per button.
     */
    private void createHighlighterColorToolbar() {
        mHighlighterColorToolbar = createToolbarWithTopShadow("ui.bar.text-select");
        addToolbarToPage(mHighlighterColorToolbar, isOverlayToolbars());

        LinearLayout buttonsView = mHighlighterColorToolbar.getButtonsView();

        Styles highlighterStyles = getHighlighterStyles();

        int buttonSpacing = dpToPixels(4);
        int buttonPadding = dpToPixels(4);
        int useableWidth = getScreenFullWidth()
                - dpToPixels(16)
                - 12
                - dpToPixels(10);
        // Spacing is doubled because buildButton puts that margin on both the left and the right
        // of each button.
        int btnWidth = useableWidth / (highlighterStyles.size() + 1) - (buttonSpacing * 2);  // add 1 for clear button
        int btnHeight = dpToPixels(36);
        for (Style style : highlighterStyles) {
            ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding);
            addHighlighterColorButton(buttonsView, btn, style.getName());
        }
        // Add Clear Highlighter Button
        ButtonView btn = buildButton(btnWidth, btnHeight, buttonSpacing, buttonPadding);
        addHighlighterColorButton(buttonsView, btn, "");
    }

    /**
     * Fixed width and height with equal margins and padding on all sides; single line and
     * centered, since the buttons are color swatches.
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

    /**
     * Fills the swatch with the style's background color in the current theme; an empty style name
     * makes the white clear button. The outline is 1px white in the "Dark" theme and gray
     * otherwise. Color.parseColor throws on a value it cannot parse.
     */
    @SuppressLint("NewApi")
    private void addHighlighterColorButton(LinearLayout rowView, ButtonView btn, String styleName) {
        String color;
        String currentTheme = getConfig().getCurrentColorTheme();
        if (StringUtils.isNotBlank(styleName)) {
            color = getConfig().getStylePropertyColorValue(styleName, "background-color", currentTheme);
        } else {
            color = "#FFFFFF";
        }

        // setBorder
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(color));
        gd.setCornerRadius(5f);
        int strokeColor = currentTheme.equals("Dark") ? Color.WHITE : Color.GRAY;
        int strokeWidth = 1;
        gd.setStroke(strokeWidth, strokeColor);

        GraphicsUtils.setBackgroundDrawable(btn, gd);
        // The tag holds the pen index that the click handler reads back as an int.
        btn.setTag(StringUtils.getIntFromString(styleName));
        rowView.addView(btn);

        addListenerToHighlighterColorButton(btn);
    }

    /**
     * A positive tag highlights the selection with that pen; any other value removes highlighting.
     * Either way the selection tools are hidden afterwards.
     */
    private void addListenerToHighlighterColorButton(ButtonView btn) {
        // This is where highlighter color is chosen
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView btn = (TextView) v;
                int highlighterPenIndex = (int) btn.getTag();
                if (highlighterPenIndex > 0) {
                    mSelectedTextListener.onHighlightSelectedText(highlighterPenIndex);
                } else {
                    mSelectedTextListener.onRemoveHighlightingFromSelectedText();
                }
                hideSelectedTextTools();
            }
        });
    }

    /**
     * Keeps styles whose names extend the div.hlp prefix, such as div.hlp1, and skips the bare
     * div.hlp. The order follows the config's style list and sets the swatch order.
     */
    private Styles getHighlighterStyles() {
        Styles styles = new Styles();
        for (Style style : getConfig().getStyles()) {
            // div.hlp1, div.hlp2, div.hlp3, ...
            if (style.getName().startsWith("div.hlp") && !style.getName().equals("div.hlp")) {
                styles.add(style);
            }
        }
        return styles;
    }

    /**
     * Like the other selection actions below, this passes the call to the chapter fragment holding
     * the selection and does nothing when there is none.
     */
    private void toggleBookmarkForSelectedText() {
        ChapterFragment fragment = getChapterFragmentForSelectedText();
        if (fragment != null) {
            fragment.toggleBookmarkForSelectedText();
        }
    }

    private void copySelectedText() {
        ChapterFragment fragment = getChapterFragmentForSelectedText();
        if (fragment != null) {
            fragment.copySelectedText();
        }
    }

    public void copyLongPressSelectedText() {
        ChapterFragment fragment = getChapterFragmentForSelectedText();
        if (fragment != null) {
            fragment.copyLongPressSelectedText();
        }
    }

    public void searchLongPressSelectedText() {
        ChapterFragment fragment = getChapterFragmentForSelectedText();
        if (fragment != null) {
            fragment.searchLongPressSelectedText();
        }
    }

    public void shareLongPressSelectedText() {
        ChapterFragment fragment = getChapterFragmentForSelectedText();
        if (fragment != null) {
            fragment.shareLongPressSelectedText();
        }
    }

    public void drawLongPressSelectedTextOnImage() {
        ChapterFragment fragment = getChapterFragmentForSelectedText();
        if (fragment != null) {
            fragment.drawLongPressSelectedTextOnImage();
        }
    }

    /**
     * On first use the highlighter toolbar is created and colored; later calls reuse it. It then
     * takes the place of the selected-text toolbar.
     */
    private void highlightSelectedText() {
        // show highlighter colors
        if (mHighlighterColorToolbar == null) {
            createHighlighterColorToolbar();
            updateSelectedTextToolbarColors();
        }
        hideToolbar(mSelectedTextToolbar);
        showToolbar(mHighlighterColorToolbar);
    }

    /**
     * Both show and hide ignore a null toolbar and ask the layout to reapply window insets, since
     * a toolbar appearing or going away changes the space the page can use.
     */
    private void showToolbar(ToolbarInfo ti) {
        if (ti != null) {
            ti.getToolbar().setVisibility(View.VISIBLE);
            requestApplyInsetsToLayout();
        }
    }

    private void hideToolbar(ToolbarInfo ti) {
        if (ti != null) {
            // GONE rather than INVISIBLE, so a hidden toolbar in the bottom strip gives its height
            // back to the page.
            ti.getToolbar().setVisibility(View.GONE);
            requestApplyInsetsToLayout();
        }
    }
}

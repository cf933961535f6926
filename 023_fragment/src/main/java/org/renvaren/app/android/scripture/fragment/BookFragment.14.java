package org.renvaren.app.android.scripture.fragment;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import java.util.ArrayList;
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
import org.renvaren.app.android.scripture.MainActivity;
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
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

/**
 * Fragment for the book panes. It drives the toolbar shown for selected text and shares audio or
 * video built from the selection. Audio always comes from pane 1, whichever pane holds the
 * selection.
 */
public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {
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
    /**
     * 0 selects pane 1 and any value above 0 selects pane 2 (see
     * getBookCollectionForSelectedText). Change it only through setSelectedTextPaneIndex so the
     * old pane's selection is cleared.
     */
    private int mSelectedTextPaneIndex = 0;

    private SelectedTextItems mSelectedTextItemsForAudioRepeat;

    /**
     * With null, the stored items are built from the chapter's current selection. Otherwise the
     * given items are stored and also copied into the chapter's selection so both agree. Playback
     * starts even when no chapter fragment exists, and the stored items are then left as they
     * were.
     */
    private void playAndRepeatAudioFromSelectedText(SelectedTextItems selectedTextItems)
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
        {
            if (selectedTextItems == null)
                mSelectedTextItemsForAudioRepeat = new SelectedTextItems(chapterFragment.getSelectedTextItems());
            else
            {
                mSelectedTextItemsForAudioRepeat = selectedTextItems;
                chapterFragment.getSelectedTextItems().copyFrom(selectedTextItems);
            }
        }
        playAudioFromSelectedText();
    }

    public void shareAudioFromSelectedText() {
        if (canDecodeCurrentAudioFile())
        {
            PermissionManager pm = getPermissionManager();
            // 207 tags the audio-share permission request and 208 the video one. When permission
            // is not yet granted, sharing stops here.
            boolean canContinue = pm.checkOrRequestWriteStoragePermission(207);
            if (canContinue)
                shareMediaFromSelectedText(1);
        }
    }
    public void shareVideoFromSelectedText() {
        if (canDecodeCurrentAudioFile())
        {
            PermissionManager pm = getPermissionManager();
            boolean canContinue = pm.checkOrRequestWriteStoragePermission(208);
            if (canContinue)
                shareMediaFromSelectedText(2);
        }
    }

    /**
     * Returns true unless the chapter's audio is WebM and the device cannot decode it. It is also
     * true when there is no audio info or file. The user is alerted only on a false result.
     */
    private boolean canDecodeCurrentAudioFile() {
        boolean result = true;
        BookChapter bookChapter = getBookChapterForAudio();
        AudioInfo audioInfo = getAudioInfoForAudioFileAndTimings(bookChapter);
        if (audioInfo != null && audioInfo.hasAudioFile())
        {
            FileType fileType = audioInfo.getAudioFile().getFileType();
            if (fileType == FileType.MEDIA_WEBM)
            {
                result = MediaComposer.canDecodeWebMAudio();
                if (!result)
                    alertMessage(getString("Message_Feature_Not_Supported_On_Device"));
            }

        }
        return result;
    }

    // action: 1 = share audio, 2 = share video
    private void shareMediaFromSelectedText(int action) {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
        {
            // Only video shows a progress dialog here. Audio extraction needs none.
            if (action == 2)
                buildProgressDialogForShareMedia(action);
            // The reference must be read before clearSelectedText, which empties the selected
            // items it is built from.
            Reference reference = chapterFragment.getReferenceFromSelectedItems();
            chapterFragment.clearSelectedText();
            findAudioFileBeforeAction(reference, action);
        }
        // The toolbar is hidden even when no chapter fragment is found.
        hideSelectedTextTools();
    }

    /**
     * Builds an indeterminate progress dialog whose only button is Cancel. An action other than 1
     * or 2 leaves title and message empty.
     */
    private void buildProgressDialogForShareMedia(int action) {
        String title = "";
        String message = "";
        switch (action)
        {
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
        MessageDialogListener listener = new MessageDialogListener()
        {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.CANCEL)
                    cancelShareMedia();
            }
        };
        info.setListener(listener);
        showProgressDialog(info);
    }

    /**
     * Removes the dialog first and then stops any running composition. The manager may be null.
     */
    private void cancelShareMedia() {
        removeProgressDialog();
        MediaFileManager mediaFileManager = getMediaFileManager();
        if (mediaFileManager != null)
            mediaFileManager.cancelMediaComposer();
    }

    /**
     * Uses the pane-1 chapter because audio always comes from pane 1. Extraction runs only once
     * the listener reports a found file.
     */
    private void findAudioFileBeforeAction(Reference reference, int action) {
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getChapter();

        SearchForFileListener searchFileListener = new SearchForFileListener()
        {
            @Override
            public void onFileFound(String filename) {
                extractAudioFileBeforeAction(reference, chapter, filename, action);
            }
        };
        findAudioFile(chapter.getAudioInfo(), searchFileListener);
    }

    /**
     * For action 1 the extracted audio is the shared file. For action 2 it is only the input to
     * the video, so the progress dialog stays open until the video finishes. Any failure just
     * removes the dialog.
     */
    final void extractAudioFileBeforeAction(Reference reference, Chapter chapter, String srcFilename, int action) {
        String srcAudioFilename = srcFilename;
        final String destAudioFilename = getDestAudioFilename(reference, action);
        MediaResponseHandler handler = new MediaResponseHandler()
        {
            @Override
            public void onSuccess(String message) {
                switch (action)
                {
                    case 1:
                        removeProgressDialog();
                        shareAudioFile(destAudioFilename, reference);
                        break;
                    case 2:
                        createAndShareVideo(reference, destAudioFilename);
                        break;
                }
            }

            @Override
            public void onProgress(String message, int progress) {

            }

            @Override
            public void onFailure(String message) {
                removeProgressDialog();
            }
        };
        // A content URI has no file path, so it is first copied into the cache folder. The folder
        // is cleared beforehand so earlier copies do not pile up.
        if (srcFilename.startsWith("content://")) {
            Uri contentUri = Uri.parse(srcFilename);
            getFileManager().clearCacheFolder();
            srcAudioFilename = getFileManager().copyFileToCacheFolder(contentUri);
        }
        getMediaFileManager().extractAudioFile(reference, chapter.getAudioInfo(), srcAudioFilename, destAudioFilename,
                handler, true);
    }

    @NonNull
    private String getDestAudioFilename(Reference reference, int action) {
        String audioFilename;
        String ext = "m4a";
        audioFilename = "";
        switch (action)
        {
            case 1:
                audioFilename = getOutputMediaFilename(reference, ext);
                break;
            case 2:
                String tempFolder = getMediaFileManager().getTempFolder("audio");
                audioFilename = FileUtils.fileSep(tempFolder, "output." + ext);
                break;
        }
        return audioFilename;
    }

    /**
     * The chapter is looked up by the reference's chapter number in the pane-1 book. This way the
     * video matches the reference rather than whichever chapter is current.
     */
    private void createAndShareVideo(Reference reference, final String audioFilename) {
        final String videoFilename = getOutputMediaFilename(reference, "mp4");
        final Reference ref = reference;

        MediaResponseHandler handler = new MediaResponseHandler()
        {
            @Override
            public void onSuccess(String message) {
                removeProgressDialog();
                shareVideoFile(videoFilename, ref);
            }

            @Override
            public void onProgress(String message, int progress) {
                Log.d("Video", message + " " + progress);
            }

            @Override
            public void onFailure(String message) {
                removeProgressDialog();
            }
        };
        BookChapter bookChapter = getBookChapterForAudio();
        Chapter chapter = bookChapter.getBook().getChapter(reference.getChapterNumber());
        getMediaFileManager().makeMultipleImageVideo(reference, chapter, audioFilename, videoFilename, handler);
    }

    private void shareAudioFile(String audioFilename, Reference reference) {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        trackShareContent("audio", reference);
        // Under scoped storage, the file is copied into the media store in a folder named after
        // the app. The temp file is then deleted and the returned URI is shared. Otherwise the
        // file path is shared directly.
        if (FileManager.isUsingScopedStorage()) {
            String audioFileExt = StringUtils.getFilenameExt(audioFilename);
            // Keeps the source extension, e.g. "m4a" gives "<base>.m4a".
            String destFilename = getOutputMediaFilenameBase(reference) + "." + audioFileExt;
            // move audioFile into media store
            String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
            String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
            Uri audioUri = getFileManager().copyFileToMediaStore(audioFilename, destFolder, destFilename);
            FileUtils.deleteFile(audioFilename);
            mgr.shareAudioUri(getString("Share_Audio"), audioUri);
        }
        else
        {
            mgr.shareAudio(getString("Share_Audio"), audioFilename);
        }
    }

    private void shareVideoFile(String videoFilename, Reference reference) {
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        trackShareContent("text-video", reference);
        // Only video shares carry a deep link to the reference.
        String deepLink = getLibrary().getDeferredDeepLinkForReference(reference);
        if (FileManager.isUsingScopedStorage()) {
            String destFilename = getOutputMediaFilenameBase(reference) + ".mp4";
            String baseFolder = getFileManager().getMediaStoreFolderFromFilename(destFilename);
            String destFolder = FileUtils.fileSep(baseFolder, getLibrary().getAppName());
            Uri videoUri = getFileManager().copyFileToMediaStore(videoFilename, destFolder, destFilename);
            FileUtils.deleteFile(videoFilename);
            mgr.shareVideoUri(getString("Share_Video"), videoUri, deepLink);
        }
        else
        {
            mgr.shareVideo(getString("Share_Video"), videoFilename, deepLink);
        }
    }

    private void addNoteToSelectedText()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.addNoteToSelectedText();
    }

    /**
     * With audio timings, a popup offers text (100), audio (101) and video (102), each only if its
     * feature is enabled. Without timings, text is shared directly, and only when
     * "bc-allow-share-text" is set.
     */
    private void shareSelectedText()
    {
        BookCollection bc = getBookCollectionForSelectedText();
        Features bcFeatures = bc.getFeatures();
        BookChapter bookChapter = getBookChapterForSelectedText();
        Chapter chapter = bookChapter.getChapter();
        boolean hasAudioTimings = chapter != null && chapter.hasAudioTimings();
        if (hasAudioTimings)
        {
            PopupMenuItems menuItems = new PopupMenuItems();
            if (bcFeatures.hasFeature("bc-allow-share-text"))
            {
                WritingSystem lang = getLibrary().getAppConfig().getCurrentInterfaceLanguage();
                // The text-share icon follows the interface language direction. A null language
                // counts as left-to-right.
                boolean isRTL = lang != null && lang.getTextDirection().isRTL();
                int imgResId = isRTL ? R.drawable.ic_format_align_right_black_24 :
                        R.drawable.ic_format_align_left_black_24;
                menuItems.add(100, imgResId, getString("Share_Text"));
            }
            if (bcFeatures.hasFeature("bc-allow-share-audio"))
                menuItems.add(101, org.renvaren.app.android.common.R.drawable.ic_volume_up_black_24, getString("Share_Audio"));
            if (bcFeatures.hasFeature("bc-allow-share-video"))
                menuItems.add(102, org.renvaren.app.android.common.R.drawable.ic_movie_black_24, getString("Share_Video"));
            PopupManager popupManager = new PopupManager((CommonBaseActivity) getActivity(), getLibrary());
            popupManager.setActionBarHeight(getActionBarHeight());
            popupManager.setStatusBarHeight(getStatusBarHeight());
            popupManager.showPopupMenu(menuItems, 0, getBottomToolbarsView(), true);
        }
        else if (bcFeatures.hasFeature("bc-allow-share-text"))
        {
            ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
            if (chapterFragment != null)
                chapterFragment.shareSelectedText();
        }
    }

    /**
     * Ids match those added in shareSelectedText (100 to 102) and showSelectedTextOverflowMenu
     * (103).
     */
    public void onPopupMenuItemClick(int menuId) {
        switch (menuId)
        {
            case 103:
                showCompareVersions();
                break;
            case 100:
                ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
                if (chapterFragment != null)
                    chapterFragment.shareSelectedText();
                break;
            case 101:
                shareAudioFromSelectedText();
                break;
            case 102:
                shareVideoFromSelectedText();
                break;
        }
    }

    private void showSelectedTextOverflowMenu()
    {
        // This is the same condition that makes the overflow button visible in
        // updateSelectedTextToolbarButtons.
        if (hasFeature("compare-versions") && (getLibrary().getBookCollections().size() > 1)
                && btnTextOverflow != null)
        {
            PopupMenuItems menuItems = new PopupMenuItems();
            menuItems.add(103, R.drawable.ic_compare_versions_black_24, getString("Menu_Compare_Versions"));
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null)
            {
                PopupManager popupManager = activity.getPopupManager();
                popupManager.showPopupMenu(menuItems, 0, getAudioSettingsPopupAnchorView(), true);
            }
        }
    }

    private void showCompareVersions()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        // Nothing is shown unless there is a selection that yields a reference.
        if (chapterFragment != null && chapterFragment.hasSelectedTextItems())
        {
            Reference reference = chapterFragment.getReferenceFromSelectedItems();
            if (reference != null)
            {
                ArrayList<String> selectedItemIds = new ArrayList<>();
                for (SelectedTextItem selectedTextItem : chapterFragment.getSelectedTextItems())
                    selectedItemIds.add(selectedTextItem.getId());
                MainActivity activity = ((MainActivity)getActivity());
                if (activity != null)
                    activity.showCompareVersions(reference.getBookId(), reference.getChapterNumber(), selectedItemIds);
            }
        }
    }

    private void drawSelectedTextOnImage()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.drawSelectedTextOnImage();
    }

    /**
     * The toolbar is created on the first call, so bc only matters then. Returns false, leaving
     * the other toolbars unchanged, when no button would be visible.
     */
    public boolean showSelectedTextTools(BookCollection bc, boolean bookmarkedAlready) {
        boolean result = false;
        if (mSelectedTextToolbar == null)
            createSelectedTextToolbar(bc);
        updateSelectedTextToolbarButtons(bookmarkedAlready);
        if (mSelectedTextToolbar.hasVisibleButton())
        {
            // The other bottom bars are hidden before the selected-text toolbar is shown, so they
            // never appear together.
            hideAudioToolbar();
            hideToolbar(mHighlighterColorToolbar);

            hideBottomNavigationToolbar();
            hideBottomToolbarShadow();

            showToolbar(mSelectedTextToolbar);
            result = true;
        }
        return result;
    }

    private void updateSelectedTextToolbarButtons(boolean bookmarkedAlready) {
        updateBookmarkButton(bookmarkedAlready);
        if (btnPlayFromSelection != null)
        {
            BookChapter bookChapter = getBookChapterForSelectedText();
            Chapter chapter = bookChapter.getChapter();
            // Both play buttons appear only when the chapter has audio timings. A null chapter
            // counts as having none.
            boolean hasAudioTimings = chapter != null && chapter.hasAudioTimings();
            btnPlayFromSelection.setVisibility(hasAudioTimings ? View.VISIBLE : View.GONE);
            if (btnPlaySelectionAndRepeat != null)
                btnPlaySelectionAndRepeat.setVisibility(hasAudioTimings ? View.VISIBLE : View.GONE);
        }

        BookCollection bc = getBookCollectionForSelectedText();
        Features bcFeatures = bc.getFeatures();
        int paneIndex = getLibrary().getPaneIndexFromBookCollection(bc);
        // Highlight, bookmark and note buttons appear only on the pane's main tab (index 0).
        boolean isMainTab = getCurrentBookTabIndex(paneIndex) == 0;
        if (btnTextHighlighter != null)
            btnTextHighlighter.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
        if (btnTextBookmark != null)
            btnTextBookmark.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
        if (btnTextNote != null)
            btnTextNote.setVisibility(isMainTab ? View.VISIBLE : View.GONE);
        if (btnTextOnImage != null)
        {
            boolean enabled = bcFeatures.hasFeature("bc-allow-text-on-image");
            btnTextOnImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (btnTextCopy != null)
        {
            boolean enabled = bcFeatures.hasFeature("bc-allow-copy-text");
            btnTextCopy.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (btnTextShare != null)
        {
            boolean enabled = bcFeatures.hasFeature("bc-allow-share-text");
            btnTextShare.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (btnTextOverflow != null)
        {
            boolean hasComparison = hasFeature("compare-versions") && (getLibrary().getBookCollections().size() > 1);
            btnTextOverflow.setVisibility(hasComparison ? View.VISIBLE : View.GONE);
        }
        updateSelectedTextToolbarColors();
    }

    private BookChapter getBookChapterAccordingToCurrentTab(BookCollection bc) {
        return getLibrary().getBookChapterAccordingToCurrentTab(bc, getBook());
    }

    /**
     * Audio is always taken from pane 1, even when the selection is in pane 2.
     */
    private BookChapter getBookChapterForAudio() {

        return getLibrary().getBookChapterForPane1();
    }

    private BookChapter getBookChapterForSelectedText() {
        BookCollection bc = getBookCollectionForSelectedText();
        return getBookChapterAccordingToCurrentTab(bc);
    }

    public void hideSelectedTextTools()
    {
        hideToolbar(mHighlighterColorToolbar);
        hideToolbar(mSelectedTextToolbar);
        // The audio toolbar comes back only when the action bar is visible. In full screen it
        // stays hidden.
        boolean isFullScreen = !isActionBarVisible();
        if (!isFullScreen)
            updateAudioToolbar();
    }

    public void clearSelectedText()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.clearSelectedText();
    }

    public void highlightSelectedText(int colorIndex)
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.highlightSelectedText(colorIndex);
    }

    public void removeHighlightingFromSelectedText()
    {
        ChapterFragment chapterFragment = getChapterFragmentForSelectedText();
        if (chapterFragment != null)
            chapterFragment.removeHighlightingFromSelectedText();
    }

    private ChapterFragment getChapterFragmentForSelectedText() {
        return getCurrentChapterFragmentInPager(mSelectedTextPaneIndex);
    }

    public BookCollection getBookCollectionForSelectedText() {
        return (mSelectedTextPaneIndex > 0) ? getBookCollectionForPane2() : getBookCollectionForPane1();
    }

    public void setSelectedTextPaneIndex(int paneIndex)
    {
        // The selection must be cleared before the index changes, because clearSelectedText acts
        // on the pane at the current index. Reversing the order would leave the old pane's text
        // selected.
        if (mSelectedTextPaneIndex != paneIndex)
        {
            clearSelectedText();
            mSelectedTextPaneIndex = paneIndex;
        }
    }
}

/*
 * Builds an MP4 video from a chapter's audio and an image supplied by the callback, then hands it
 * over to be saved or shared. makeVideo checks for audio, WebM decoding support and permissions,
 * shows a progress dialog and asks the fragment to find the audio. A found file goes straight to
 * extraction, while a missing one is downloaded, automatically or after a yes/no prompt, before
 * rejoining the same path. The clip output.m4a and image.jpg in the media temp folder are combined
 * by makeSingleImageVideo, and the result is copied into MediaStore or scanned before onVideoReady
 * receives it. mVideoAction and mAudioDownloadItem carry state across these asynchronous
 * callbacks.
 */
package org.renvaren.app.android.scripture.fragment;

import android.net.Uri;

import java.io.File;
import java.util.EnumSet;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaComposer;
import org.renvaren.app.android.common.media.MediaResponseHandler;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.scripture.media.MediaFileManager;
import org.renvaren.app.android.scripture.media.MediaFileManagerListener;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.ProgressBarType;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

public class TextOnImageVideoMaker {

    public static final int ACTION_SAVE = 1;
    public static final int ACTION_SHARE = 2;

    final BaseFragment mFragment;
    final Callback mCallback;

    /**
     * Kept because the download listener callbacks have no action parameter.
     */
    private int mVideoAction;
    /**
     * The download started most recently; download events for any other item are ignored by
     * identity comparison.
     */
    private AudioDownloadItem mAudioDownloadItem;

    public TextOnImageVideoMaker(BaseFragment fragment, Callback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    public void makeVideo(int action) {
        mVideoAction = action;

        // A chapter with no audio, or no chapter at all, stops here with no message; WebM audio on
        // a device that cannot decode it stops with an alert.
        boolean canContinue = true;
        Chapter chapter = mCallback.getChapter();
        AudioInfo audioInfo = chapter != null ? chapter.getAudioInfo() : null;
        if (audioInfo != null) {
            FileType fileType = audioInfo.getAudioFile().getFileType();
            if (fileType == FileType.MEDIA_WEBM) {
                canContinue = MediaComposer.canDecodeWebMAudio();
                if (!canContinue) {
                    mCallback.alertMessage(mCallback.getString("Message_Feature_Not_Supported_On_Device"));
                }
            }
        } else {
            // No audio for this chapter, so no video can be made
            canContinue = false;
        }

        if (canContinue) {
            // Permission request codes for sharing and saving a video
            int requestCode = (action == ACTION_SHARE ? 206 : 209);
            PermissionManager pm = mFragment.getPermissionManager();
            // A false result ends the call here, and nothing in this class resumes it.
            canContinue = pm.checkOrRequestWriteStoragePermission(requestCode);
            // The notification permission is checked only when the callback asks for it for this
            // action.
            if (canContinue && mCallback.shouldRequestPostNotificationsPermission(action)) {
                canContinue = pm.checkOrRequestPostNotificationsPermission(requestCode);
            }
        }
        if (canContinue) {
            // The progress dialog is shown before the search so it covers the lookup.
            buildProgressDialogForVideo(action);
            findAudioFileAndMakeVideo(audioInfo, action);
        }
    }

    private void findAudioFileAndMakeVideo(AudioInfo audioInfo, int action) {
        // A found file goes straight to extraction; a missing file removes the dialog and reports
        // its name; download and streaming cases are handled alike.
        SearchForFileListener searchFileListener = new SearchForFileListener() {
            @Override
            public void onFileFound(FileToFind f) {
                String srcFilename = f.getAudioFileInfo().getExternalFilePath();
                extractAudioFileAndMakeVideo(audioInfo, srcFilename, action);
            }

            @Override
            public void onFileNotFound(FileToFind f) {
                mCallback.removeProgressDialog();
                mFragment.showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
            }

            @Override
            public void onFileNeedsToBeDownloaded(FileToFind f) {
                // The video dialog is removed while the download runs; the completion listener
                // rebuilds it and then continues as if the file had been found.
                mCallback.removeProgressDialog();

                // Captured because inside the anonymous TaskCompletedListener "this" would refer
                // to that listener, not to the search listener.
                final SearchForFileListener listener = this;

                TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
                    @Override
                    public void onTaskCompleted() {
                        buildProgressDialogForVideo(action);
                        // once the task completes, continue as if the file had been found
                        listener.onFileFound(f);
                    }
                };

                f.setTaskCompletedListener(taskCompletedListener);
                downloadAudioFileIfConnected();
            }

            @Override
            public void onFileNeedsToBeStreamed(FileToFind f) {
                onFileNeedsToBeDownloaded(f);
            }
        };
        mFragment.findAudioFile(audioInfo, searchFileListener);
    }

    final void downloadAudioFileIfConnected() {
        // Returns early once the fragment is detached, before requireContext could fail.
        if (mFragment.getContext() == null) {
            // Nothing to do once the fragment is detached
            return;
        }
        // Offline shows an alert; online either downloads at once under automatic download or asks
        // the user first.
        if (FileManager.isConnectedToInternet(mFragment.requireContext())) {
            if (mFragment.isAutomaticDownload()) {
                downloadAudioFileNow();
            } else {
                queryDownloadAudioFileForVideo();
            }
        } else {
            mCallback.alertMessage(mCallback.getString("Audio_Download_Connect"));
        }
    }

    private void downloadAudioFileNow() {
        Chapter chapter = mCallback.getChapter();
        // Audio info is fetched again from the fragment for the callback's book and chapter; a
        // null result starts no download and shows nothing.
        AudioInfo audioInfo = mFragment.getAudioInfoForAudioFileAndTimings(mCallback.getBook(), chapter);
        if (audioInfo != null) {
            mAudioDownloadItem = new AudioDownloadItem(mCallback.getBookCollection(),
                mCallback.getBook(), audioInfo.getChapterNumber(), audioInfo);
            MediaFileManagerListener mediaListener = new MediaFileManagerListener() {
                @Override
                public void onDownloadProgress(DownloadItem downloadItem) {
                    if (downloadItem == mAudioDownloadItem) {
                        mCallback.updateProgressDialog(downloadItem.getProgress());
                    }
                }

                @Override
                public void onDownloadSuccessful(DownloadItem downloadItem) {
                    if (downloadItem == mAudioDownloadItem) {
                        AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
                        extractAudioFileAndMakeVideo(audioDownloadItem);
                    }
                }

                @Override
                public void onDownloadCancelled(DownloadItem downloadItem) {
                    // Cancel and failure remove the dialog for any item, without the identity
                    // check the other events use.
                    mCallback.removeProgressDialog();
                }

                @Override
                public void onDownloadFailure(DownloadItem downloadItem) {
                    mCallback.removeProgressDialog();
                }

                @Override
                public void onFileFoundAfterFetchingDownloadPath(AudioDownloadItem downloadItem) {
                    if (downloadItem == mAudioDownloadItem) {
                        extractAudioFileAndMakeVideo(downloadItem);
                    }
                }

                @Override
                public void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem) {
                    if (downloadItem == mAudioDownloadItem) {
                        // Only a toast is shown here; the progress dialog is not removed.
                        mCallback.showToast(mCallback.getString("Audio_Fail_DBT_Location"));
                    }
                }
            };
            // The download dialog is shown before the download starts so progress updates have a
            // dialog to update.
            MessageDialogInfo info = mFragment.getMediaFileManager().buildDownloadDialogInfo(mAudioDownloadItem);
            mCallback.showProgressDialog(info);
            mFragment.getMediaFileManager().downloadMediaFile(mAudioDownloadItem, mediaListener);
        }
    }

    private void queryDownloadAudioFileForVideo() {
        String title = mCallback.getString("Audio_Download_Title");
        String message = mCallback.getString("Audio_Download_Confirm");
        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                // Any button other than YES removes the progress dialog and ends the flow.
                if (buttonType == ButtonType.YES) {
                    downloadAudioFileNow();
                } else {
                    mCallback.removeProgressDialog();
                }
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.setYesNoButtons();
        info.setListener(listener);
        mCallback.showMessageDialog(info);
    }

    /**
     * Indeterminate progress with only a Cancel button, which removes the dialog and cancels the
     * media composer.
     */
    final void buildProgressDialogForVideo(int action) {
        String title = mCallback.getProgressDialogTitle(action);
        String message = mCallback.getString("Video_Creating_Video");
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
        mCallback.showProgressDialog(info);
    }

    private void cancelShareMedia() {
        mCallback.removeProgressDialog();
        MediaFileManager mediaFileManager = mFragment.getMediaFileManager();
        // The media file manager is null-checked before cancelling the composer.
        if (mediaFileManager != null) {
            mediaFileManager.cancelMediaComposer();
        }
    }

    private void extractAudioFileAndMakeVideo(AudioDownloadItem downloadItem) {
        // The dialog is rebuilt because the download replaced it; the action comes from
        // mVideoAction, and the audio info is read again from the callback's current chapter.
        buildProgressDialogForVideo(mVideoAction);
        AudioInfo audioInfo = mCallback.getChapter().getAudioInfo();
        // get the filename from the download item since this is after a download
        String audioFilename = downloadItem.getFileInfo().getExternalFilePath();
        extractAudioFileAndMakeVideo(audioInfo, audioFilename, mVideoAction);
    }

    final void extractAudioFileAndMakeVideo(final AudioInfo audioInfo,
                                            final String srcAudioFilename,
                                            final int action) {
        // The clip always goes to output.m4a in the media temp folder; a progress report is
        // ignored, and a failure only removes the dialog.
        final String audioClipFilename = FileUtils.fileSep(
            mFragment.getMediaTempFolder(), "output.m4a");
        MediaResponseHandler handler = new MediaResponseHandler() {
            @Override
            public void onSuccess(String message) {
                makeVideoAndSaveOrShareVideoFile(audioClipFilename, action);
            }

            @Override
            public void onProgress(String message, int progressCount) {
                // not used
            }

            @Override
            public void onFailure(String message) {
                mCallback.removeProgressDialog();
            }
        };

        String srcFilename = srcAudioFilename;
        // Content URIs are copied into the cache folder, which is cleared first, and extraction
        // uses the path of the copy.
        if (srcAudioFilename.startsWith("content://")) {
            Uri contentUri = Uri.parse(srcAudioFilename);
            // copy content URIs to the cache folder first
            mFragment.getFileManager().clearCacheFolder();
            srcFilename = mFragment.getFileManager().copyFileToCacheFolder(contentUri);
        }
        mFragment.getMediaFileManager().extractAudioFile(mCallback.getReference(),
            audioInfo, srcFilename, audioClipFilename, handler, false);
    }

    private void makeVideoAndSaveOrShareVideoFile(String audioFilename, int action) {
        final String imageFilename = FileUtils.fileSep(mFragment.getMediaTempFolder(), "image.jpg");
        // If the image cannot be saved no video is made and no callback or dialog change follows.
        boolean hasImageFile = mCallback.saveImageToFile(imageFilename);

        if (hasImageFile) {
            Reference reference = mCallback.getReference();
            // The output name comes from the reference with an mp4 extension; its parent
            // directories are created before encoding.
            String videoFilename = mFragment.getOutputMediaFilename(reference, "mp4");
            FileUtils.makeDirectories(FileUtils.filePath(videoFilename));
            MediaResponseHandler handler = new MediaResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    mCallback.removeProgressDialog();
                    Uri videoUri;
                    // With scoped storage the video is copied into MediaStore under the base
                    // folder plus the app name, named from the reference base and ".mp4", and the
                    // local file is deleted, so then only the URI points at the video.
                    if (FileManager.isUsingScopedStorage()) {
                        String destFilename = mFragment.getOutputMediaFilenameBase(reference) + ".mp4";
                        String baseFolder = mFragment.getFileManager().getMediaStoreFolderFromFilename(destFilename);
                        String destFolder = FileUtils.fileSep(baseFolder, mFragment.getLibrary().getAppName());
                        videoUri = mFragment.getFileManager().copyFileToMediaStore(
                            videoFilename, destFolder, destFilename);
                        FileUtils.deleteFile(videoFilename);
                    } else {
                        // Without scoped storage, notify the media scanner about the new file
                        FileUtils.notifyMediaScanner(mFragment.getReaderApplication(), videoFilename);
                        // Without scoped storage the file stays in place and its URI comes from
                        // the file manager.
                        videoUri = mFragment.getFileManager().getUriForFile(new File(videoFilename));
                    }
                    mCallback.onVideoReady(
                        videoUri,
                        videoFilename,
                        imageFilename,
                        action);
                }

                @Override
                public void onProgress(String message, int progressCount) {
                    // not used
                }

                @Override
                public void onFailure(String message) {
                    mCallback.removeProgressDialog();
                }
            };
            mFragment.getMediaFileManager().makeSingleImageVideo(
                imageFilename, audioFilename, videoFilename, handler);
        }
    }

    /**
     * Implemented by the host screen to supply the passage, image, strings and permission choice
     * and to show dialogs and toasts; onVideoReady receives the final URI, both file paths and the
     * original action.
     */
    public interface Callback {
        Reference getReference();
        BookCollection getBookCollection();
        Book getBook();
        Chapter getChapter();
        boolean saveImageToFile(String imageFilename);
        boolean shouldRequestPostNotificationsPermission(int action);
        String getString(String key);
        String getProgressDialogTitle(int action);
        void onVideoReady(Uri videoUri, String videoFilename, String imageFilename, int action);
        void removeProgressDialog();
        void showProgressDialog(MessageDialogInfo info);
        void updateProgressDialog(int progress);
        void showMessageDialog(MessageDialogInfo info);
        void alertMessage(String message);
        void showToast(String message);
    }
}

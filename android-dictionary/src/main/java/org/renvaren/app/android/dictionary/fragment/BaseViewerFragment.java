/*
 * Shows dictionary HTML in a WebViewer and turns touches on it into full-screen toggles and
 * font-size steps. It also sends page links either to entry selection or to audio playback. Links
 * starting "E-" resolve an entry and report its main entry index to the host activity. Links
 * starting "A-" start playAudioClip, which releases the app-wide player, decides from the clip's
 * audio source whether the file is in assets, on disk, must be searched for or must be downloaded,
 * and plays it once located. Downloads go through the platform DownloadManager, either at once or
 * after a yes/no prompt, and a monitor task plays the clip again on success. Callbacks come from
 * the host activity in onAttach, and subclasses must call setLayout before addWebViewer.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import java.util.EnumSet;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.components.OnBitmapCapturedListener;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.fragment.CommonBaseFragment;
import org.renvaren.app.android.common.fragment.MessageDialogFragment;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.common.fragment.MessageDialogListener;
import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.dictionary.media.DictionaryFileToFind;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.audio.DictionaryDownloadItem;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.StyleName;
import org.renvaren.app.lib.dictionary.lexicon.Entry;

public abstract class BaseViewerFragment extends BaseFragment implements GestureDetector.OnGestureListener {
    /**
     * Set by startProgressDialog and replaced by each new download that shows a progress dialog.
     */
    private DownloadMonitorTask mDownloadTask;
    private WebViewer mWebViewer;
    /**
     * Implemented by the host activity: onFullScreenToggle runs on a double tap when
     * isFullScreenToggleEnabled is true, and onFullScreenCancel runs on every confirmed single
     * tap.
     */
    public interface OnFullScreenToggleListener{
        void onFullScreenToggle();
        void onFullScreenCancel();
    }

    /**
     * These three callbacks are cast from the activity in onAttach and must be set before any
     * link, tap or pinch reaches the handlers that call them.
     */
    private LexiconListFragment.OnEntrySelectedListener mEntrySelectedCallback = null;
    private OnFullScreenToggleListener mFullScreenCallback = null;
    private OnFontSizeChangedListener mFontSizeChangedCallback = null;
    private GestureDetector mGestureDetector = null;
    /**
     * Stays null when isPinchZoomEnabled returned false during initWebViewer; the touch listener
     * then skips scale handling.
     */
    private ScaleGestureDetector mScaleDetector;
    /**
     * Time in milliseconds of the last scale event ScaleListener acted on; events within 100 ms of
     * it are ignored.
     */
    private long mPrevTime = 0;
    /**
     * Last size in pixels sent to the page; starting at 0 means the first call with any nonzero
     * size runs the script.
     */
    private int mFontSize = 0;
    /**
     * Root view whose background follows the viewer colour; updateBackgroundColor uses it without
     * a check, so it must be set before addWebViewer runs.
     */
    private View mLayout = null;

    /**
     * Until this runs, getViewer returns null and the hasViewer checks elsewhere turn script,
     * bitmap and HTML calls into no-ops.
     */
    protected void addWebViewer(LinearLayout container) {
        // Color.parseColor throws IllegalArgumentException if the configured string is not a
        // colour format it accepts, such as "#RRGGBB".
        int backColor = Color.parseColor(getConfig().getViewerBackgroundColor());
        mWebViewer = createWebViewer(backColor);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mWebViewer.setLayoutParams(layoutParams);
        container.addView((View) mWebViewer);
        initWebViewer();
    }

    /**
     * JavaScript is needed because changeFontSize and updateColorTheme change the loaded page by
     * running scripts in it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewer() {
        WebViewer viewer = getViewer();
        WebViewerListener listener = new WebViewerListener() {
            @Override
            public void onLinkPressed(String url) {
                handleLinkPressed(url);
            }
        };
        viewer.addListener(listener);
        viewer.enableJavaScript();
        viewer.disableZoomControls();
        viewer.disableOverScroll();

        // Read once here, so an override of isPinchZoomEnabled only affects viewers created after
        // it.
        if (isPinchZoomEnabled()) {
            mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        }
        mGestureDetector = new GestureDetector(getActivity(), this);
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                //no handling a double tap
                mFullScreenCallback.onFullScreenCancel();
                // Returning false leaves the tap unconsumed.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (isFullScreenToggleEnabled()) {
                    mFullScreenCallback.onFullScreenToggle();
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        });
        // Each event goes to the scale detector first and then to the gesture detector, whose
        // result decides whether the viewer treats the event as consumed.
        viewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Calling performClick on ACTION_UP keeps accessibility click events working
                    // when a custom touch listener is installed.
                    v.performClick();
                }
                if (mScaleDetector != null) {
                    mScaleDetector.onTouchEvent(event);
                }
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // Gives the layout and the viewer the configured colour, which needs mLayout to be set
        // already.
        updateBackgroundColor();
    }

    /**
     * Works on the last path segment of the URL. For "E-42", 42 is parsed and, if it is below the
     * entry count, the entry is looked up; a sub-entry reports its main entry's index, and any
     * other entry reports its own. For "A-word.mp3", "word.mp3" is played. Other prefixes are
     * ignored. Integer.parseInt throws NumberFormatException if the rest is not a number.
     */
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("E-")) {
            int index = Integer.parseInt(linkText.substring(2));
            if (index < getLexicon().getEntries().size()) {
                Entry entry = getLexicon().getEntryByEntryIndex(index);
                if (entry.isSubEntry()) {
                    // The sub-entry is loaded before its main entry is read; if that main entry is
                    // null, nothing is selected.
                    getDataManager().loadEntryIfNotAlready(entry);
                    Entry mainEntry = (Entry) entry.getMainEntry();
                    if (mainEntry != null) {
                        mEntrySelectedCallback.onEntrySelected(mainEntry.getMainEntryIndex());
                    }
                } else {
                    mEntrySelectedCallback.onEntrySelected(entry.getMainEntryIndex());
                }
            }
        } else if (linkText.startsWith("A-")) {
            String audioFilename = linkText.substring(2);
            playAudioClip(audioFilename, null);
        }
    }

    /**
     * Scripts sent before the viewer exists are dropped, not queued.
     */
    private void runJavascript(String js) {
        if (hasViewer()) {
            getViewer().runJavaScript(js);
        }
    }
    
    protected WebViewer getViewer() {
        return mWebViewer;
    }
    
    protected boolean hasViewer() {
        return getViewer() != null;
    }

    /**
     * The listener is always called, with null when there is no viewer.
     */
    public void captureBitmap(OnBitmapCapturedListener listener) {
        if (hasViewer()) {
            getViewer().captureBitmap(listener);
        }
        else {
            listener.onBitmapCaptured(null);
        }
    }

    /**
     * Hook for subclasses; returning false makes double taps do nothing.
     */
    protected boolean isFullScreenToggleEnabled() {
        return true;
    }

    /**
     * Hook for subclasses; returning false means no ScaleGestureDetector is created.
     */
    protected boolean isPinchZoomEnabled() {
        return true;
    }

    /**
     * Sets the body's inline font-size; for example, 18 becomes "18px". The stored size changes
     * even when there is no viewer, so repeating the same size later sends nothing.
     */
    public void changeFontSize(int fontSize) {
        if (fontSize != mFontSize) {
            String size = fontSize + "px";
            runJavascript("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '" + size + "'; })()");
            mFontSize = fontSize;
        }
    }
    
    /**
     * Refreshes the native background, then builds one script against the page's first stylesheet
     * with an addRule call per colour property. For each style that is not a user-interface style,
     * a "color" property adds "ss.addRule('name', 'color:value'); " and "background-color" adds
     * the matching rule; both are run in one call.
     */
    public void updateColorTheme() {
        updateBackgroundColor();
        StringBuilder sbRules = new StringBuilder();
        for (Style style: getConfig().getStyles()) {
            String styleName = style.getName();
            if (!StyleName.isUserInterfaceStyle(styleName)) {
                if (style.hasProperty("color")) {
                    String colorStr = getConfig().getStylePropertyColorValue(styleName, "color");
                    sbRules.append("ss.addRule('").append(styleName).append("', 'color:").append(colorStr).append("'); ");
                }
                if (style.hasProperty("background-color")) {
                    String colorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
                    sbRules.append("ss.addRule('").append(styleName).append("', 'background-color:").append(colorStr).append("'); ");
                }
            }
        }
        runJavascript("(function changeColors() { ss = document.styleSheets[0]; " + sbRules + " })()");
    }
    
    /**
     * mLayout is used without a check, while the viewer is checked, so this only works after
     * setLayout.
     */
    private void updateBackgroundColor() {
        int backColor = Color.parseColor(getConfig().getViewerBackgroundColor());
        mLayout.setBackgroundColor(backColor);
        if (hasViewer()) {
            getViewer().setBackgroundColor(backColor);
        }
    }

    /**
     * A blank filename or a name with no clip in the lexicon does nothing and leaves any current
     * playback running. Otherwise current playback is stopped first, and the listener below
     * receives the outcome of the source search.
     */
    public void playAudioClip(String audioFilename, AppMediaPlayer.OnCompletionListener listener) {
        AudioFileInfo afi = null;
        if (StringUtils.isNotBlank(audioFilename)) {
            afi = getLexicon().getAudioClips().getAudioClipForFilename(audioFilename);
        }
        if (afi != null) {
            stopAndReleaseCurrentAudioPlayer();
            SearchForFileListener searchListener = new SearchForFileListener() {
                @Override
                public void onFileFound(FileToFind fileToFind) {
                    // The new player is stored app-wide so the next playAudioClip can stop it. The
                    // caller's completion listener, which may be null, replaces the empty one set
                    // by createMediaPlayer, and playback starts once preparation completes.
                    final AppMediaPlayer player = createMediaPlayer();
                    getLexiconApplication().setMediaPlayer(player);
                    player.setOnPreparedListener(new AppMediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(AppMediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                    player.setOnCompletionListener(listener);
                    prepareAudioDataSource(fileToFind.getAudioFileInfo(), player);
                }

                @Override
                public void onFileNotFound(FileToFind fileToFind) {
                    showAudioNotFoundMessage(fileToFind.getAudioFileInfo().getFilename());
                }

                @Override
                public void onFileNeedsToBeDownloaded(FileToFind fileToFind) {
                    // Files that must be downloaded follow the connectivity and download-mode
                    // checks in downloadFileIfConnected.
                    DictionaryDownloadItem downloadItem = new DictionaryDownloadItem(fileToFind.getAudioFileInfo());
                    downloadFileIfConnected(downloadItem);
                }

                @Override
                public void onFileNeedsToBeStreamed(FileToFind fileToFind) {
                    // Streaming uses the same player setup as a found file; prepareAudioDataSource
                    // chooses the actual source.
                    onFileFound(fileToFind);
                }
            };
            AudioSource audioSource = getAudioSource(afi);
            DictionaryFileToFind fileToFind = new DictionaryFileToFind(audioSource, afi);
            findAudioDataSource(fileToFind, searchListener);
        }
    }

    private void showAudioNotFoundMessage(String filename) {

    }

    /**
     * The release and the clearing of the app-wide reference happen whether or not the player was
     * playing, so a released player is never handed out again.
     */
    private void stopAndReleaseCurrentAudioPlayer() {
        AppMediaPlayer player = getLexiconApplication().getMediaPlayer();
        if (player != null) {
            if (player.isPlaying()) {
                player.setOnCompletionListener((AppMediaPlayer.OnCompletionListener)null);
                player.stop();
            }
            player.release();
            getLexiconApplication().setMediaPlayer(null);
        }
    }

    /**
     * A null source is treated as ASSETS and reported as found at once. For folder, FCBH and
     * download sources, a clip already marked found whose external path still exists is used
     * directly; otherwise a background DictionarySearchForFileTask reports to the listener. A type
     * not listed here reaches no listener method.
     */
    private void findAudioDataSource(FileToFind fileToFind, SearchForFileListener listener) {
        AudioSource audioSource = fileToFind.getSource();
        AudioSourceType sourceType = (audioSource != null) ? audioSource.getType() : AudioSourceType.ASSETS;
        switch (sourceType) {
            case ASSETS:
                listener.onFileFound(fileToFind);
                break;
            case FOLDER:
            case FCBH:
            case DOWNLOAD:
                boolean found = false;
                AudioFileInfo afi = fileToFind.getAudioFileInfo();
                if (afi.isFound()) {
                    String audioFilename = afi.getExternalFilePath();
                    found = FileUtils.fileExists(audioFilename);
                }
                if (found)
                    listener.onFileFound(fileToFind);
                else {
                    SearchForFileTask searchFileTask = new DictionarySearchForFileTask(fileToFind, listener);
                    searchFileTask.execute();
                }
                break;
        }
    }

    /**
     * Supplies the data manager's media file finder to the base search task.
     */
    protected class DictionarySearchForFileTask extends SearchForFileTask {
        public DictionarySearchForFileTask(FileToFind fileToFind, SearchForFileListener listener) {
            super(fileToFind, listener);
        }

        @Override
        protected MediaFileFinder getMediaFileFinder() {
            return getDataManager().getMediaFileFinder();
        }
    }

    /**
     * The empty completion listener is a default that playAudioClip replaces.
     */
    private AppMediaPlayer createMediaPlayer() {
        AppMediaPlayer player = new AppMediaPlayer(getContext());
        player.setOnCompletionListener(new AppMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AppMediaPlayer mp) {
            }
        });
        return player;
    }

    /**
     * Without a context or an internet connection, an alert using the "Audio_Download_Connect"
     * string is shown; otherwise the configured mode decides between an immediate download with
     * progress and a confirmation prompt.
     */
    private void downloadFileIfConnected(final DictionaryDownloadItem downloadItem) {
        if (hasContext() && FileManager.isConnectedToInternet(requireContext())) {
            if (isAutomaticDownload()) {
                downloadUsingDownloadManager(downloadItem, true);
            } else {
                queryDownloadFile(downloadItem);
            }
        } else {
            alertMessage(getString("Audio_Download_Connect"));
        }
    }

    /**
     * A null mode counts as prompting; AUTOMATIC_IF_WIFI is true only when a context exists and
     * the connection is Wi-Fi.
     */
    private boolean isAutomaticDownload() {
        boolean result = false;
        DownloadMode mode = getConfig().getDownloadMode();
        if (mode != null) {
            switch (mode) {
                case AUTOMATIC:
                    result = true;
                    break;
                case ALWAYS_PROMPT:
                    result = false;
                    break;
                case AUTOMATIC_IF_WIFI:
                    result = hasContext() && FileManager.isConnectedToInternetUsingWifi(requireContext());
                    break;
            }
        }
        return result;
    }

    /**
     * Updates the in-memory config and stores the mode's text under "audio-auto-download"; apply
     * writes the preference asynchronously.
     */
    protected void saveDownloadMode(DownloadMode downloadMode) {
        getConfig().setDownloadMode(downloadMode);
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("audio-auto-download", downloadMode.getText());
        editor.apply();
    }

    /**
     * The checkbox saves its mode as soon as it changes, even if the dialog is then answered No:
     * checked gives AUTOMATIC and unchecked gives ALWAYS_PROMPT. Only YES starts a download.
     */
    private void queryDownloadFile(final DictionaryDownloadItem downloadItem) {
        final DictionaryDownloadItem downloadFileItem = downloadItem;
        String title = getString("Audio_Download_Title");
        String message = getString("Audio_Download_Confirm");
        EnumSet<ButtonType> buttons = EnumSet.of(ButtonType.YES, ButtonType.NO);
        MessageDialogListener listener = new MessageDialogListener() {
            @Override
            public void onButtonPressed(MessageDialogFragment dlg, ButtonType buttonType) {
                if (buttonType == ButtonType.YES)
                    downloadUsingDownloadManager(downloadFileItem, true);
            }

            @Override
            public void onCheckboxChanged(MessageDialogFragment dlg, int index, boolean checked) {
                DownloadMode downloadMode = checked ? DownloadMode.AUTOMATIC : DownloadMode.ALWAYS_PROMPT;
                saveDownloadMode(downloadMode);
            }
        };
        MessageDialogInfo info = new MessageDialogInfo(title, message);
        info.addCheckbox(getString("Audio_Download_Auto"));
        info.setButtons(buttons);
        info.setListener(listener);
        showMessageDialog(info);
    }

    protected void downloadUsingDownloadManager(DictionaryDownloadItem downloadItem, boolean showProgressDialog) {
        AudioFileInfo audioInfo = downloadItem.getFileInfo();
        AudioSource audioSource = getAudioSource(audioInfo);
        String urlPath = getDownloadFilePath(audioSource, audioInfo.getFilename());
        audioInfo.setDownloadUrl(urlPath);

        //Only initiate a download if there isn't already one for this file.
        if (!getAppApplication().isAlreadyDownloading(urlPath)) {
            // The URL is recorded before enqueueing, so a second call for the same file takes the
            // branch that skips the download.
            getAppApplication().addDownload(urlPath);
            String destPath = getDataManager().getMediaFileFinder().getAudioDownloadFolder(audioSource);
            String filename = audioInfo.getFilename();
            String destUri = "file://" + destPath + "/" + filename;
            Log.i("AB-Audio", "Download audio file: " + filename);
            Uri uri = Uri.parse(urlPath);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The destination folder is created before the request is enqueued.
            FileUtils.makeDirectories(destPath);
            request.setDestinationUri(Uri.parse(destUri));
            String title = getString("Audio_Downloading");
            request.setTitle(title);
            int stringId = getActivity().getApplicationInfo().labelRes;
            // The notification description is the app's label.
            request.setDescription(getString(stringId));
            long downloadId = getDownloadManager().enqueue(request);
            // One config slot holds the id, so the monitor task, which reads it through
            // getCurrentDownloadId, tracks only the most recently enqueued download.
            getConfig().setCurrentDownloadId(downloadId);

            if (showProgressDialog)
                startProgressDialog(audioInfo, destPath);
        }
    }

    /**
     * Passes the download URL and destination folder to a new monitor task.
     */
    private void startProgressDialog(AudioFileInfo audioInfo, String destPath) {
        String urlPath = audioInfo.getDownloadUrl();
        mDownloadTask = new DownloadMonitorTask(new DictionaryDownloadItem(audioInfo));
        mDownloadTask.execute(urlPath, destPath);
    }

    /**
     * Supplies the dialog strings, the stored download id and a 60-byte minimum size to the base
     * monitor.
     */
    private class DownloadMonitorTask extends BaseDownloadMonitorTask {
        DownloadMonitorTask(DictionaryDownloadItem downloadItem) {
            super(downloadItem);
        }

        @Override
        protected String getProgressTitle() { return getString("Audio_Download_Title"); }

        @Override
        protected String getProgressMessage() { return getString("Audio_Downloading"); }

        @Override
        protected long getCurrentDownloadId() {
            return getConfig().getCurrentDownloadId();
        }

        @Override
        protected long getMinFileSizeInBytes() {
            return 60;
        }

        @Override
        protected void onDownloadSuccess() {
            // After success, the clip is played through playAudioClip again, so it is looked up
            // and searched for anew with named-folder lookup now enabled.
            setAudioDownloadNeeded(false);
            getDataManager().getMediaFileFinder().setLookInNamedFolders(true);
            playAudioClip(getDestFilename(), null);
        }
    }

    /**
     * Each cast failure is rethrown as a ClassCastException naming the missing interface, so the
     * host must implement all three.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mEntrySelectedCallback = (LexiconListFragment.OnEntrySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnEntrySelectedListener");
        }

        try {
            mFullScreenCallback = (OnFullScreenToggleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFullScreenToggleListener");
        }

        try {
            mFontSizeChangedCallback = (OnFontSizeChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
        }
    }


    /**
     * These OnGestureListener methods do nothing and return false; the GestureDetector is kept for
     * its double-tap listener.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * At most one font step per 100 ms. The factor becomes a truncated percentage: 1.08 gives 108
     * and one step up, 0.995 gives 99 and one step down, and 1.004 gives 100 and no change. Even
     * then the font-size callback still fires and the timestamp resets.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            long thisTime = System.currentTimeMillis();
            if (thisTime - mPrevTime > 100) { // 100ms
                float factor = detector.getScaleFactor();
                int scale = (int) (factor * 100F);
                Config config = getConfig();
                if (scale > 100) {
                    config.incFontSize();
                    changeFontSize(config.getFontSize());
                } else if (scale < 100) {
                    config.decFontSize();
                    changeFontSize(config.getFontSize());
                }
                mFontSizeChangedCallback.onFontSizeChanged();
                mPrevTime = System.currentTimeMillis();
            }
            // Returning true, even for throttled events, tells the detector the movement was
            // handled, so it does not build up across ignored events.
            return true;
        }
    }

    /**
     * Must be called before addWebViewer, because viewer setup paints this view's background.
     */
    protected void setLayout (View layout) { mLayout = layout; }
}

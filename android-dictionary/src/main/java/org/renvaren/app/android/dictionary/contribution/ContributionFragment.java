/*
 * Runs the screen where a user proposes a new word, comments on a dictionary entry, or views or
 * edits a saved contribution, with optional recorded audio and a photo. onCreate reads the
 * arguments and any saved state, then picks the draft id and media filenames that later steps
 * write to. The form is rendered as HTML in the web viewer, and link presses from that page come
 * back through handleLinkPressed, which first copies the typed word and text into fields and then
 * dispatches the action. Recording is driven by ContributionRecorder, with a main-thread Handler
 * tick that samples amplitude and refreshes the preview. Photos are copied on a background thread.
 * save builds a Contribution from the shared fields, and onDestroy deletes unsaved draft files.
 */
package org.renvaren.app.android.dictionary.contribution;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.ContributionMedia;
import org.renvaren.app.lib.dictionary.contribution.ContributionType;
import org.renvaren.app.lib.dictionary.contribution.HeadwordMatch;
import org.renvaren.app.lib.dictionary.contribution.HeadwordMatcher;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.writer.ContributionDisplayWriter;

/**
 * Implements OnRecorderListener so the recorder can report recording and playback that stop on
 * their own.
 */
public class ContributionFragment extends BaseContributionFragment implements ContributionRecorder.OnRecorderListener {
    private static final String LOG_TAG = "AB-Contributions";
    private static final String ARG_TYPE = "type";
    private static final String ARG_ENTRY_INDEX = "entry-index";
    private static final String ARG_CONTRIBUTION_ID = "contribution-id";
    private static final String STATE_DRAFT_ID = "draft-id";
    private static final String STATE_HAS_AUDIO = "has-audio";
    private static final String STATE_HAS_PHOTO = "has-photo";
    private static final String STATE_AUDIO_FILENAME = "audio-filename";
    private static final String STATE_PHOTO_FILENAME = "photo-filename";
    private static final String STATE_WORD = "word";
    private static final String STATE_TEXT = "text";
    private static final String STATE_AUDIO_DURATION = "audio-duration";
    private static final String STATE_AUDIO_WAVEFORM = "audio-waveform";
    /**
     * The form is refreshed at most every 500 ms while amplitude is sampled every 75 ms, so about
     * every seventh tick (525 ms) also updates the preview.
     */
    private static final int FORM_REFRESH_INTERVAL_MS = 500;
    private static final int WAVEFORM_SAMPLE_INTERVAL_MS = 75;
    private static final int MAX_WAVEFORM_BARS = 96;
    private ContributionType mType = ContributionType.NEW_WORD;
    /**
     * Set only for new comments. When an existing comment is loaded, it stays null and the stored
     * word and entry GUID are used instead.
     */
    private Entry mEntry = null; // the entry being commented on
    private Contribution mExistingContribution;
    private String mEntryGuid = "";
    /**
     * False when an existing contribution is no longer pending, which blocks every editing action
     * in handleLinkPressed.
     */
    private boolean mCanEdit = true;
    /**
     * The id used for a new contribution and as the base of its draft media filenames. For an
     * existing contribution, it is that contribution's id.
     */
    private String mDraftId;
    private boolean mHasAudio = false;
    private boolean mHasPhoto = false;
    /**
     * Holds either the original media name or a draft name made from mDraftId. deleteDraftFile
     * only ever deletes draft names.
     */
    private String mAudioFilename = "";
    private String mPhotoFilename = "";
    /**
     * Set after a successful save so onDestroy keeps the draft media files it would otherwise
     * delete.
     */
    private boolean mSaved = false;
    private long mAudioDurationMs = 0;
    /**
     * Raw amplitude readings, one per timer tick while recording. getWaveformBars scales them down
     * to display bars.
     */
    private final List<Integer> mAudioAmplitudeSamples = new ArrayList<>();
    private String mWord = "";
    private String mContributionText = "";
    private ContributionRecorder mRecorder;
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable mTimerRunnable;
    private long mLastFormRefreshMs = 0;
    private ActivityResultLauncher<String> mMicPermissionLauncher;
    private ActivityResultLauncher<Uri> mCameraLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> mPhotoPickerLauncher;

    /**
     * The arguments carry only the type, so onCreate starts a blank new-word draft.
     */
    public static ContributionFragment newInstanceForNewWord() {
        ContributionFragment f = new ContributionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, ContributionType.NEW_WORD.getText());
        f.setArguments(args);
        return f;
    }

    /**
     * The main entry index is resolved to an Entry in onCreate. An index that is not found leaves
     * the entry to whatever the lexicon lookup returns.
     */
    public static ContributionFragment newInstanceForComment(int mainEntryIndex) {
        ContributionFragment f = new ContributionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, ContributionType.ENTRY_COMMENT.getText());
        args.putInt(ARG_ENTRY_INDEX, mainEntryIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * No type is stored here, because onCreate takes the type from the saved contribution itself.
     */
    public static ContributionFragment newInstanceForContribution(String id) {
        ContributionFragment f = new ContributionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONTRIBUTION_ID, id);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getPageMode() {
        return isComment() ? 112 : 111;
    }

    private boolean isComment() {
        return mType == ContributionType.ENTRY_COMMENT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String existingId = args.getString(ARG_CONTRIBUTION_ID);
            if (StringUtils.isNotBlank(existingId)) {
                loadExistingContribution(existingId);
            } else {
                ContributionType type = ContributionType.fromString(args.getString(ARG_TYPE));
                mType = (type != null) ? type : ContributionType.NEW_WORD;
                if (isComment()) {
                    // A missing index argument becomes -1 and is passed to the lexicon lookup as
                    // is.
                    mEntry = getLexicon().getEntryByMainEntryIndex(args.getInt(ARG_ENTRY_INDEX, -1));
                }
            }
        }
        if (savedInstanceState != null) {
            mDraftId = savedInstanceState.getString(STATE_DRAFT_ID);
            mHasAudio = savedInstanceState.getBoolean(STATE_HAS_AUDIO);
            mHasPhoto = savedInstanceState.getBoolean(STATE_HAS_PHOTO);
            mAudioFilename = savedInstanceState.getString(STATE_AUDIO_FILENAME, "");
            mPhotoFilename = savedInstanceState.getString(STATE_PHOTO_FILENAME, "");
            mWord = savedInstanceState.getString(STATE_WORD, "");
            mContributionText = savedInstanceState.getString(STATE_TEXT, "");
            mAudioDurationMs = savedInstanceState.getLong(STATE_AUDIO_DURATION);
            ArrayList<Integer> waveform = savedInstanceState.getIntegerArrayList(STATE_AUDIO_WAVEFORM);
            if (waveform != null) {
                // The waveform restored by loadExistingContribution is cleared first, so the saved
                // copy replaces it rather than being appended to it.
                mAudioAmplitudeSamples.clear();
                mAudioAmplitudeSamples.addAll(waveform);
            }
        }
        if (StringUtils.isBlank(mDraftId)) {
            // A fresh Contribution is created only to obtain a new id.
            mDraftId = new Contribution().getId();
        }
        if (StringUtils.isBlank(mAudioFilename)) {
            mAudioFilename = getOriginalAudioFilename();
        }
        if (StringUtils.isBlank(mPhotoFilename)) {
            mPhotoFilename = getOriginalPhotoFilename();
        }
        mRecorder = new ContributionRecorder(requireContext(), this);
        // Launchers are registered here because the Activity Result API requires registration
        // during creation, before the fragment starts.
        registerLaunchers();
        // Only new words are checked against existing headwords, so the matcher is not prepared
        // for comments.
        if (!isComment()) {
            prepareMatcher();
        }
    }

    /**
     * Preparation runs on a new thread when the matcher is not ready. The result is posted back
     * through mTimerHandler, whose queue onDestroy clears.
     */
    private void prepareMatcher() {
        final HeadwordMatcher matcher = getContributionManager().getMatcher();
        if (!matcher.isReady()) {
            new Thread(() -> {
                matcher.prepare();
                mTimerHandler.post(this::onMatcherReady);
            }).start();
        }
    }

    private void onMatcherReady() {
        // Skips the reload when the fragment is detached or has no viewer, and also while
        // recording, because a full reload would replace the live recording preview.
        if (!isAdded() || getView() == null || !hasViewer() || mRecorder.isRecording()) {
            return;
        }
        // Reloads only when the current word has matches to show.
        if (!getContributionManager().getMatcher().findMatches(mWord).isEmpty()) {
            displayContributionForm();
        }
    }

    /**
     * If the id is not found, every field keeps its default, including the NEW_WORD type, because
     * this branch never reads the type argument.
     */
    private void loadExistingContribution(String id) {
        mExistingContribution = getContributionManager().getContributions().getById(id);
        if (mExistingContribution != null) {
            mType = mExistingContribution.getType();
            mDraftId = mExistingContribution.getId();
            mWord = mExistingContribution.getWord();
            mEntryGuid = mExistingContribution.getEntryGuid();
            mContributionText = mExistingContribution.getText();
            // Audio and photo count as present only when their stored files still exist on disk.
            mHasAudio = mExistingContribution.hasAudio() &&
                    getContributionManager().getMediaFile(mExistingContribution.getAudioFilename()).exists();
            mHasPhoto = mExistingContribution.hasPhoto() &&
                    getContributionManager().getMediaFile(mExistingContribution.getPhotoFilename()).exists();
            mAudioDurationMs = mExistingContribution.getAudioDurationMs();
            mAudioAmplitudeSamples.addAll(mExistingContribution.getAudioWaveform());
            // Only pending contributions can be edited.
            mCanEdit = mExistingContribution.isPending();
        }
    }

    private void registerLaunchers() {
        // A granted microphone permission goes straight to recording. A refusal shows a message.
        mMicPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        startRecording();
                    } else {
                        alertMessage(getString("Contribute_Mic_Permission"));
                    }
                });
        // The camera writes into the file behind getCameraUri, so on success the same URI is read
        // back and copied into the draft photo.
        mCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                success -> {
                    if (Boolean.TRUE.equals(success)) {
                        savePhoto(getCameraUri());
                    }
                });
        mPhotoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    if (uri != null) {
                        savePhoto(uri);
                    }
                });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DRAFT_ID, mDraftId);
        outState.putBoolean(STATE_HAS_AUDIO, mHasAudio);
        outState.putBoolean(STATE_HAS_PHOTO, mHasPhoto);
        outState.putString(STATE_AUDIO_FILENAME, mAudioFilename);
        outState.putString(STATE_PHOTO_FILENAME, mPhotoFilename);
        outState.putString(STATE_WORD, mWord);
        outState.putString(STATE_TEXT, mContributionText);
        outState.putLong(STATE_AUDIO_DURATION, mAudioDurationMs);
        outState.putIntegerArrayList(STATE_AUDIO_WAVEFORM, new ArrayList<>(mAudioAmplitudeSamples));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer, container, false);
        setLayout(view);
        initLeftAndRightInsets(view);
        LinearLayout viewerContainer = view.findViewById(R.id.viewerContainer);
        addWebViewer(viewerContainer);

        displayContributionForm();
        return view;
    }

    /**
     * Every call reloads the whole HTML page. Comments get an empty match list. While recording,
     * the live duration is shown, otherwise the stored one, and a duration of 0 shows as an empty
     * string.
     */
    private void displayContributionForm() {
        if (hasViewer()) {
            List<HeadwordMatch> matches = isComment() ?
                    new ArrayList<>() : getContributionManager().getMatcher().findMatches(mWord);
            ContributionDisplayWriter writer = new ContributionDisplayWriter(getLexicon());
            boolean includeText = getConfig().hasFeature("contribute-text");
            boolean includeAudio = getConfig().hasFeature("contribute-audio");
            boolean includePhoto = getConfig().hasFeature("contribute-photo");
            long durationMs = mRecorder.isRecording() ? mRecorder.getRecordingDurationMs() : mAudioDurationMs;
            String duration = durationMs > 0 ?
                    StringUtils.formatMillisecondsAsMinutesSeconds((int) durationMs) : "";
            // The photo is decoded and Base64-encoded again on every redraw.
            String photoUrl = getPhotoPreviewDataUrl();
            getViewer().loadHtml(writer.getHtmlForContributionForm(isComment(), mEntry, mWord,
                    mContributionText, mCanEdit, includeText, includeAudio, includePhoto, mHasAudio, mHasPhoto,
                    mRecorder.isRecording(), duration, getWaveformBars(), photoUrl, matches, getVernacularLanguageName()));
        }
    }

    @Override
    protected void handleLinkPressed(String url) {
        final String CONTRIBUTION_ACTION = "contribution-";
        String link = StringUtils.removePathFromUrl(url);
        int query = link.indexOf('?');
        String action = (query >= 0) ? link.substring(0, query) : link;
        if (link.contains("form=contribution-form") || action.startsWith(CONTRIBUTION_ACTION)) {
            readDraftValues(link);
            // Cancel, play and view-entry work even when mCanEdit is false. The editing actions do
            // not.
            if (action.equals(CONTRIBUTION_ACTION + "cancel")) {
                cancel();
            } else if (mCanEdit && action.equals(CONTRIBUTION_ACTION + "record")) {
                onRecordButtonPressed();
            } else if (action.equals(CONTRIBUTION_ACTION + "play")) {
                onPlayButtonPressed();
            } else if (mCanEdit && action.equals(CONTRIBUTION_ACTION + "remove-audio")) {
                removeAudio();
            } else if (mCanEdit && action.equals(CONTRIBUTION_ACTION + "take-photo")) {
                takePhoto();
            } else if (mCanEdit && action.equals(CONTRIBUTION_ACTION + "choose-photo")) {
                choosePhoto();
            } else if (mCanEdit && action.equals(CONTRIBUTION_ACTION + "remove-photo")) {
                removePhoto();
            } else if (action.startsWith(CONTRIBUTION_ACTION + "view-entry-")) {
                // The entry index is the suffix after the prefix, so "contribution-view-entry-12"
                // gives 12.
                int index = StringUtils.getIntFromString(action.substring((CONTRIBUTION_ACTION + "view-entry-").length()));
                getContributionListener().onShowEntryFromContribution(index);
            } else if (mCanEdit && link.contains("form=contribution-form")) {
                save();
            }
        } else {
            super.handleLinkPressed(url);
        }
    }

    /**
     * Picks every word= or text= query parameter. For example, "?word=cat&text=a%20pet" sets mWord
     * to "cat" and sets the text from the decoded value. A parameter that is absent leaves its
     * field unchanged.
     */
    private void readDraftValues(String link) {
        Pattern pattern = Pattern.compile("[?&](word|text)=([^&]*)");
        Matcher matcher = pattern.matcher(link);
        while (matcher.find()) {
            String value = decodeUtf8Url(matcher.group(2));
            if (matcher.group(1).equals("word")) {
                mWord = value;
            } else {
                mContributionText = value;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRecorder.isRecording()) {
            stopRecording();
        }
        mRecorder.stopPlaying();
        updateAudioControls();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRecorder.release();
        mTimerHandler.removeCallbacksAndMessages(null);
        if (!mSaved && isRemoving()) {
            deleteDraftFile(mAudioFilename);
            deleteDraftFile(mPhotoFilename);
        }
    }

    /**
     * Toggles recording. Without the permission, recording starts from the permission launcher's
     * callback instead.
     */
    private void onRecordButtonPressed() {
        if (mRecorder.isRecording()) {
            stopRecording();
        } else if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            mMicPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Switches to a draft filename before recording, so an existing contribution's original audio
     * is not overwritten. If the start fails, the new draft file is deleted and the previous name
     * restored.
     */
    private void startRecording() {
        String previousFilename = mAudioFilename;
        useDraftAudioFile();
        if (mRecorder.startRecording(getAudioFile())) {
            mHasAudio = false;
            // The old take is treated as gone once a new recording starts, and its waveform
            // samples are cleared.
            clearAudioPreviewData();
            startTimer();
        } else {
            if (!mAudioFilename.equals(previousFilename)) {
                getContributionManager().deleteMediaFile(mAudioFilename);
                mAudioFilename = previousFilename;
            }
            alertMessage(getString("Contribute_Error"));
        }
        updateAudioControls();
    }

    /**
     * The final sample and the duration are read while the recorder still reports recording. If
     * that duration is 0, the recorder's last duration is used instead.
     */
    private void stopRecording() {
        sampleAudioAmplitude();
        mAudioDurationMs = mRecorder.getRecordingDurationMs();
        mHasAudio = mRecorder.stopRecording() && getAudioFile().exists();
        if (mHasAudio && mAudioDurationMs == 0) {
            mAudioDurationMs = mRecorder.getLastRecordingDurationMs();
        }
        // A failed stop or a missing file discards the take and returns to the original filename.
        if (!mHasAudio) {
            discardAudio();
        }
        stopTimer();
        updateAudioControls();
    }

    /**
     * Toggles playback. Playback starts only when a take exists.
     */
    private void onPlayButtonPressed() {
        if (mRecorder.isPlaying()) {
            mRecorder.stopPlaying();
        } else if (mHasAudio) {
            mRecorder.startPlaying(getAudioFile());
        }
        updateAudioControls();
    }

    private void removeAudio() {
        mRecorder.stopPlaying();
        discardAudio();
        updateAudioControls();
    }

    /**
     * An existing draft name is kept, so recording again overwrites the same draft file. Any other
     * name is replaced by a new ".m4a" draft name built from mDraftId.
     */
    private void useDraftAudioFile() {
        if (!ContributionMedia.isDraftFilename(mExistingContribution, mAudioFilename)) {
            mAudioFilename = ContributionMedia.createDraftFilename(mDraftId, ".m4a");
        }
    }

    /**
     * Deletes only a draft file, then falls back to the original name with mHasAudio false. Saving
     * then stores no audio, and saveContribution deletes the original file as unused.
     */
    private void discardAudio() {
        deleteDraftFile(mAudioFilename);
        mAudioFilename = getOriginalAudioFilename();
        mHasAudio = false;
        clearAudioPreviewData();
    }

    @Override
    public void onRecordingStopped() {
        mHasAudio = getAudioFile().exists();
        mAudioDurationMs = mRecorder.getLastRecordingDurationMs();
        if (!mHasAudio) {
            clearAudioPreviewData();
        }
        stopTimer();
        updateAudioControls();
    }

    @Override
    public void onPlaybackStopped() {
        updateAudioControls();
    }

    private void updateAudioControls() {
        displayContributionForm();
    }

    /**
     * Resetting the last refresh time to 0 makes the first tick update the preview at once. The
     * runnable reposts itself every 75 ms until the recorder stops or stopTimer removes it.
     */
    private void startTimer() {
        mLastFormRefreshMs = 0;
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (mRecorder.isRecording()) {
                    sampleAudioAmplitude();
                    mAudioDurationMs = mRecorder.getRecordingDurationMs();
                    long now = System.currentTimeMillis();
                    if (now - mLastFormRefreshMs >= FORM_REFRESH_INTERVAL_MS) {
                        updateRecordingPreview();
                        mLastFormRefreshMs = now;
                    }
                    mTimerHandler.postDelayed(this, WAVEFORM_SAMPLE_INTERVAL_MS);
                }
            }
        };
        mTimerHandler.post(mTimerRunnable);
    }

    /**
     * Updates only the duration and bars through JavaScript, avoiding a full reload. For example,
     * bars 6, 100 and 0 are passed as the array "[6,100,0]". The call is skipped if the page does
     * not define the function.
     */
    private void updateRecordingPreview() {
        if (!hasViewer()) {
            return;
        }
        String duration = StringUtils.formatMillisecondsAsMinutesSeconds((int) mAudioDurationMs);
        StringBuilder levels = new StringBuilder("[");
        for (Integer level : getWaveformBars()) {
            if (levels.length() > 1) {
                levels.append(',');
            }
            levels.append(level != null ? level : 0);
        }
        levels.append(']');
        getViewer().runJavaScript("if (typeof updateRecordingPreview === 'function') { "
                + "updateRecordingPreview('" + duration + "', " + levels + "); }");
    }

    private void sampleAudioAmplitude() {
        if (mRecorder.isRecording()) {
            mAudioAmplitudeSamples.add(mRecorder.getRecordingAmplitude());
        }
    }

    /**
     * Splits the samples into at most 96 buckets and takes each bucket's peak as a percentage of
     * the overall highest, with a floor of 6. With 200 samples, bar 0 covers indexes 0–1 and bar 1
     * covers 2–3. A peak of 50 against a highest of 200 gives 25.
     */
    private List<Integer> getWaveformBars() {
        List<Integer> result = new ArrayList<>();
        int highest = 0;
        for (Integer sample : mAudioAmplitudeSamples) {
            if (sample != null && sample > highest) {
                highest = sample;
            }
        }
        // No samples, or all-zero samples, produce an empty list. Fewer than 96 samples, for
        // example 10, give 10 bars padded with 86 zeros.
        if (highest > 0) {
            int barCount = Math.min(MAX_WAVEFORM_BARS, mAudioAmplitudeSamples.size());
            for (int bar = 0; bar < barCount; bar++) {
                int first = bar * mAudioAmplitudeSamples.size() / barCount;
                // The last index is forced past the first, so every bar covers at least one
                // sample.
                int last = Math.max(first + 1, (bar + 1) * mAudioAmplitudeSamples.size() / barCount);
                int peak = 0;
                for (int i = first; i < last && i < mAudioAmplitudeSamples.size(); i++) {
                    Integer sample = mAudioAmplitudeSamples.get(i);
                    if (sample != null && sample > peak) {
                        peak = sample;
                    }
                }
                result.add(Math.max(6, Math.round(peak * 100f / highest)));
            }
            while (result.size() < MAX_WAVEFORM_BARS) {
                result.add(0);
            }
        }
        return result;
    }

    private void clearAudioPreviewData() {
        mAudioDurationMs = 0;
        mAudioAmplitudeSamples.clear();
    }

    /**
     * Clearing the field lets a later startTimer begin with a fresh runnable.
     */
    private void stopTimer() {
        if (mTimerRunnable != null) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    /**
     * Falls back to the photo picker when no camera app can handle the request.
     */
    private void takePhoto() {
        try {
            mCameraLauncher.launch(getCameraUri());
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "No camera app: " + e.getMessage());
            choosePhoto();
        }
    }

    /**
     * One shared camera output file is used both to launch the camera and to read back the result.
     */
    private Uri getCameraUri() {
        File file = getContributionManager().getCameraOutputFile();
        return getContributionManager().getUriForFile(file);
    }

    private void choosePhoto() {
        mPhotoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * The draft filename is fixed before the thread starts, and the copy runs off the main thread.
     * The result is applied on the UI thread only while the fragment is still attached.
     */
    private void savePhoto(Uri uri) {
        ContributionManager manager = getContributionManager();
        String previousFilename = mPhotoFilename;
        useDraftPhotoFile();
        final String filename = mPhotoFilename;
        new Thread(() -> {
            boolean success = manager.savePhoto(uri, filename);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (isAdded()) {
                        if (success) {
                            mHasPhoto = true;
                        } else if (!filename.equals(previousFilename)) {
                            manager.deleteMediaFile(filename);
                            mPhotoFilename = previousFilename;
                        } else {
                            discardPhoto();
                        }
                        updatePhoto();
                        if (!success) {
                            alertMessage(getString("Contribute_Error"));
                        }
                    }
                });
            }
        }).start();
    }

    private void removePhoto() {
        discardPhoto();
        updatePhoto();
    }

    /**
     * Works like useDraftAudioFile, but with a ".jpg" draft name.
     */
    private void useDraftPhotoFile() {
        if (!ContributionMedia.isDraftFilename(mExistingContribution, mPhotoFilename)) {
            mPhotoFilename = ContributionMedia.createDraftFilename(
                    mDraftId, ".jpg");
        }
    }

    /**
     * Removes only a draft photo. An existing contribution's original photo is left for
     * saveContribution to delete if it goes unused.
     */
    private void discardPhoto() {
        deleteDraftFile(mPhotoFilename);
        mPhotoFilename = getOriginalPhotoFilename();
        mHasPhoto = false;
    }

    private void updatePhoto() {
        displayContributionForm();
    }

    /**
     * A running recording is finished first so its audio is part of the build. The checks run in
     * order: a blank word first, then missing content, then the store. Success marks the draft as
     * saved before closing.
     */
    private void save() {
        if (mRecorder.isRecording()) {
            stopRecording();
        }
        mRecorder.stopPlaying();
        Contribution contribution = buildContribution();
        if (StringUtils.isBlank(contribution.getWord())) {
            alertMessage(getString("Propose_Word_Need_Word"));
        } else if (!contribution.isComplete()) {
            alertMessage(getString(isComment() ?
                    "Comment_Entry_Need_Comment" : "Propose_Word_Need_Explanation"));
        } else if (saveContribution(contribution)) {
            mSaved = true;
            alertMessage(getString(isComment() ?
                    "Comment_Entry_Saved" : "Propose_Word_Saved"));
            getContributionListener().onContributionScreenClosed();
        } else {
            alertMessage(getString("Contribute_Error"));
        }
    }

    /**
     * An update keeps the stored creation time, sent time and status. It then deletes media files
     * the old version used but the new one does not, such as an original recording replaced by a
     * draft.
     */
    private boolean saveContribution(Contribution contribution) {
        boolean result;
        if (mExistingContribution == null) {
            result = getContributionManager().addContribution(contribution);
        } else {
            contribution.setCreatedAt(mExistingContribution.getCreatedAt());
            contribution.setSentAt(mExistingContribution.getSentAt());
            contribution.setStatus(mExistingContribution.getStatus());
            result = getContributionManager().updateContribution(contribution);
            if (result) {
                getContributionManager().deleteMediaFiles(
                        ContributionMedia.getUnusedFilenames(mExistingContribution, contribution));
            }
        }
        return result;
    }

    /**
     * Uses mDraftId as the id, so editing replaces the stored contribution with the same id. The
     * text language is set only when there is text, and media names only when their flags are set.
     */
    private Contribution buildContribution() {
        Contribution contribution = new Contribution(mType);
        contribution.setId(mDraftId);
        if (isComment()) {
            // A new comment takes the word and GUID from its entry. An edited comment has no Entry
            // and reuses its stored values.
            if (mEntry != null) {
                contribution.setWord(mEntry.getName());
                contribution.setEntryGuid(mEntry.getGuid());
            } else {
                contribution.setWord(mWord);
                contribution.setEntryGuid(mEntryGuid);
            }
        } else {
            contribution.setWord(getWord());
            // New words record the headword matches found for the word at save time.
            contribution.setExistingMatches(getContributionManager().getMatcher().findMatches(getWord()));
        }
        contribution.setText(mContributionText);
        contribution.setTextLang(contribution.hasText() ? StringManager.INSTANCE.getLanguage() : "");
        contribution.setAudioFilename(mHasAudio ? getAudioFilename() : "");
        contribution.setAudioDurationMs(mHasAudio ? mAudioDurationMs : 0);
        contribution.setAudioWaveform(mHasAudio ? getWaveformBars() : new ArrayList<>());
        contribution.setPhotoFilename(mHasPhoto ? getPhotoFilename() : "");
        return contribution;
    }

    /**
     * Closes without saving. mSaved stays false, so onDestroy deletes the drafts when the fragment
     * is removed.
     */
    private void cancel() {
        getContributionListener().onContributionScreenClosed();
    }

    private String getWord() {
        return mWord;
    }

    private String getAudioFilename() {
        return mAudioFilename;
    }

    private File getAudioFile() {
        return getContributionManager().getMediaFile(getAudioFilename());
    }

    private String getPhotoFilename() {
        return mPhotoFilename;
    }

    private File getPhotoFile() {
        return getContributionManager().getMediaFile(getPhotoFilename());
    }

    /**
     * Returns the existing contribution's audio name when it had audio, otherwise the default name
     * derived from mDraftId.
     */
    private String getOriginalAudioFilename() {
        return (mExistingContribution != null && mExistingContribution.hasAudio()) ?
                mExistingContribution.getAudioFilename() : ContributionManager.getAudioFilename(mDraftId);
    }

    private String getOriginalPhotoFilename() {
        return (mExistingContribution != null && mExistingContribution.hasPhoto()) ?
                mExistingContribution.getPhotoFilename() : ContributionManager.getPhotoFilename(mDraftId);
    }

    /**
     * Only names that ContributionMedia recognises as drafts for this contribution are deleted.
     */
    private void deleteDraftFile(String filename) {
        if (ContributionMedia.isDraftFilename(mExistingContribution, filename)) {
            getContributionManager().deleteMediaFile(filename);
        }
    }

    /**
     * Decodes the photo at a quarter of its width and height (a 4000×3000 image becomes 1000×750)
     * and re-encodes it as JPEG at quality 70. It returns a base64 data URL without line breaks,
     * or an empty string when there is no photo or decoding fails.
     */
    private String getPhotoPreviewDataUrl() {
        String result = "";
        if (mHasPhoto) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(getPhotoFile().getAbsolutePath(), options);
            if (bitmap != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
                bitmap.recycle();
                result = "data:image/jpeg;base64," +
                        Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            }
        }
        return result;
    }
}

/*
 * Decodes an audio file into one mono float per frame, draws it as a min/max waveform with a
 * seconds ruler, timing markers and a playback cursor, and plays it through a javax.sound Clip.
 * loadAudioFile runs ffmpeg for .webm and .3gp input, decodes the samples on the calling thread,
 * sets the initial zoom on the Swing event thread and creates the Clip on a background thread
 * guarded by mClipLoading. Pixels and samples are related through the panel's preferred width (100
 * px per second times mZoom) and the viewport's scroll position, which painting, clicking and
 * zooming all turn into a sample offset. While playing, a 16 ms Swing timer reads the Clip
 * position, moves and auto-scrolls the cursor, and tells the TimingListener when the timing that
 * contains the position changes. Mouse drags edit Timing starts and the last end in place and set
 * mTimingsChanged. setScrollPane has to be called before zoom, seek or cursor code does anything,
 * because those paths return early while mScrollPane is null.
 */
package org.renvaren.app.builder.common.reader.panel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.Timings;

/**
 * Fields are read and written on the Swing event thread, except for the Clip preload and
 * replaceAudioFile's decoding, which run on other threads; mClipLoading is the only flag shared
 * across threads.
 */
public class AudioWaveformPanel extends JPanel {

    /**
     * Preferred height in every case; only the preferred width depends on audio length and zoom.
     */
    public static final int DEFAULT_HEIGHT = 200;

    private final Settings mSettings;

    /**
     * For converted .webm/.3gp input this is the temporary WAV, not the name passed to
     * loadAudioFile, and both decoding and the Clip read from it.
     */
    private File mFile;
    /**
     * Volatile because the preloader thread clears it while the event thread and waiter threads
     * poll it in sleep loops.
     */
    private volatile boolean mClipLoading = false;
    /**
     * One averaged mono value per audio frame, roughly in [-1, 1); while null, painting, zoom,
     * clicks and End do nothing.
     */
    private float[] mSamples;
    /**
     * Multiplier on 100 px per second for the preferred width; for example, 60 s at zoom 0.5 gives
     * a 3000 px wide panel.
     */
    private double mZoom = 1.0;
    /**
     * Zoom-out floors at max(0.01, a quarter of this value), so the user can zoom out to about 80
     * s on screen but not further.
     */
    private double mBaseZoom = 1.0;   // zoom value that shows 20s on screen
    /**
     * Replaced by the source format's rate each time decodeMp3 runs, before any pixel/second
     * mapping uses it.
     */
    private float mSampleRate = 44100f; // sensible fallback
    /**
     * Viewport source for all pixel/sample mapping; stays null until setScrollPane is called.
     */
    private JScrollPane mScrollPane;
    /**
     * Iterated in list order; the last element's end is treated as the end-of-audio marker that
     * can be dragged separately.
     */
    private Timings mTimings;
    /**
     * When false, paintTimings draws nothing and the current-timing highlight is skipped, but
     * hovering and dragging still work on the invisible markers.
     */
    private boolean mShowTimings = true;
    /**
     * Set by any drag that moves a boundary; nothing in this panel resets it.
     */
    private boolean mTimingsChanged = false;

    /**
     * Created once per file by prepareClip or replaced by replaceAudioFile; null until the preload
     * finishes or if creation failed.
     */
    private Clip mClip;
    /**
     * Created lazily by playOrResume and reused across pause and resume; each tick calls
     * updateCursorFromPlayback.
     */
    private Timer mPlaybackTimer;
    private long mPlaybackStartMs;
    /**
     * Also set while the Clip is still loading, to record a pending play request that the waiter
     * thread honours.
     */
    private boolean mIsPlaying = false;
    private boolean mIsPaused = false; // distinguishes "never started" from "explicitly paused"
    // Seek helpers
    private int mCursorX = -1;
    /**
     * This is the source of truth while stopped: playOrResume seeks the Clip to it before every
     * start, so clicks and key seeks made while paused take effect.
     */
    private long mAccumulatedMs = 0L; // the current playback position in ms
    /**
     * Mirror of the cursor in seconds; secondsToPixel turns it into mCursorX.
     */
    private double mCursorSeconds = 0.0;

    /**
     * Called only when the containing timing changes, including a change to null when no timing
     * covers the position.
     */
    private TimingListener mTimingListener;
    /**
     * Compared by identity; drawn as a shaded band under the waveform when timings are shown.
     */
    private Timing mCurrentTiming;

    /**
     * Set from mouseMoved and frozen while a drag is in progress so the dragged marker stays
     * highlighted.
     */
    private Timing mHoverTiming = null;
    /**
     * True when the pointer is within 4 px of the last timing's end line; it makes a press drag
     * the end instead of the start.
     */
    private boolean mHoveringFinalEnd = false;

    /**
     * Non-null only while an arrow key is held; stopSeekTimer stops it and drops the reference.
     */
    private Timer mSeekTimer;
    /**
     * Zero means no seek is active, which is also what blocks key-repeat presses from starting a
     * second timer.
     */
    private int mSeekDirection = 0; // -1 = left (rewind), 1 = right (fast forward)

    /**
     * Only one centring animation runs at a time; starting a new one stops the previous one.
     */
    private Timer mSmoothScrollTimer = null;

    /**
     * Applied as the alpha of every drawing operation in paintComponent, so at 0 the waveform,
     * ruler and markers are fully transparent.
     */
    private float mFadeAlpha = 0f;
    /**
     * Replaced on each startFadeIn; a running fade is stopped first so two timers never update
     * mFadeAlpha together.
     */
    private Timer mFadeTimer;

    /**
     * The Timing object that mouseDragged mutates directly; it lives in mTimings, so edits are
     * visible to whoever owns that list.
     */
    private Timing mDraggedTiming = null;
    private boolean mIsDraggingTiming = false;
    /**
     * When true, drags change the dragged timing's end instead of its start.
     */
    private boolean mIsDraggingFinalEnd = false;

    // Hover/drag
    private static final int TIMING_HOVER_SNAP_PX = 4;
    /**
     * Hover and the press-time fallback both accept a marker whose start line is within this many
     * pixels; the end-line checks hard-code the same 4 px.
     */
    private static final int TIMING_DRAG_SNAP_PX  = 4;

    /**
     * Input handlers are installed here, but most of them only work after setScrollPane and
     * loadAudioFile.
     */
    public AudioWaveformPanel(Settings settings) {
        mSettings = settings;
        setBackground(Color.WHITE);
        setDoubleBuffered(true);
        setAutoscrolls(false);
        initMouseControls();
        initKeyboardControls();
    }

    /**
     * Blocks the caller for conversion and full decoding; only the Clip creation is moved to a
     * background thread.
     */
    public void loadAudioFile(String audioFilename) throws Exception {
        // Lower-casing makes the extension check case-insensitive, so "Talk.WEBM" is converted
        // too.
        String lowerName = audioFilename.toLowerCase();
        // These two containers are passed through ffmpeg first; every other file goes straight to
        // AudioSystem, which throws for formats it cannot read.
        if (lowerName.endsWith(".webm") || lowerName.endsWith(".3gp")) {
            mFile = convertToWavFast(new File(audioFilename));
        } else {
            mFile = new File(audioFilename);
        }

        // Must run before setSamples, because decodeMp3 updates mSampleRate, which the zoom and
        // time mapping depend on.
        mSamples = decodeMp3(mFile);
        // The field is already set by the previous line; setSamples sets it again and schedules
        // the zoom reset, scroll-to-start and fade-in.
        setSamples(mSamples);

        // Preload the Clip in background so play/seek has no latency
        preloadClipInBackground();
    }

    /**
     * Returns the decoded file's path, which is the temporary WAV for converted input, or null
     * before any load.
     */
    public String getPlaybackFilename() {
        return mFile != null ? mFile.getPath() : null;
    }

    /**
     * Replaces the audio on this panel with the given new file, updates samples and clip,
     * and resumes playback from the same position if it was playing.
     * Does not update the real file or write to disk.
     */
    public void replaceAudioFile(String audioFilename) throws Exception {
        // Decoding and Clip creation happen on the calling thread before any panel state is
        // touched, so a failure here leaves the old audio in place.
        File file = new File(audioFilename);
        // Also overwrites mSampleRate as a side effect, before the new samples are swapped in on
        // the event thread.
        float[] samples = decodeMp3(file);
        Clip clip = createClip(file);
        // Waits for any running preload to finish first, so the preloader's assignment to mClip
        // cannot land after the swap below; blocks the calling thread in 50 ms steps.
        while (mClipLoading) {
            Thread.sleep(50); // spin until preload is done
        }
        // The swap runs on the event thread so it does not interleave with the playback timer,
        // painting or mouse handlers that read mClip and mSamples.
        SwingUtilities.invokeLater(() -> {
            // remember if we were playing
            boolean wasPlaying = mIsPlaying;

            // stop and close any existing clip
            if (mClip != null) {
                // A paused or stopped Clip already has its position in mAccumulatedMs; only a
                // running Clip has to be read.
                if (wasPlaying) {
                    // capture current playback position
                    mAccumulatedMs = mClip.getMicrosecondPosition() / 1000;
                }
                // The old Clip is stopped and closed before the reference is replaced, so its
                // audio line is released.
                mClip.stop();
                mClip.close();
            }

            // update references
            mFile = file;
            // Zoom and preferred width are not recomputed, so the current scroll position is kept
            // for the new samples.
            mSamples = samples;
            mClip = clip;

            // restore position
            mClip.setMicrosecondPosition(mAccumulatedMs * 1000);

            // resume playback if it was playing
            if (wasPlaying) {
                // The playback timer was never stopped, so it carries on updating the cursor from
                // the new Clip.
                mClip.start();
            }

            // Repaint alone redraws with the new samples; revalidate is not called.
            repaint();
        });
    }

    /**
     * Kept by reference, so drags in this panel mutate the caller's Timing objects.
     */
    public void setTimings(Timings timings) {
        this.mTimings = timings;
        repaint();
    }

    /**
     * Only affects drawing; hit-testing of markers ignores this flag.
     */
    public void setShowTimings(boolean show) {
        mShowTimings = show;
        repaint();
    }

    /**
     * A single listener; a later call replaces the earlier one, and null disables notifications.
     */
    public void setTimingListener(TimingListener listener) {
        this.mTimingListener = listener;
    }

    // Try to set initial samples on EDT (safe from worker thread)
    private void setSamples(float[] samples) {
        // The samples are stored immediately; zoom and scroll are adjusted later on the event
        // thread.
        mSamples = samples;
        // Without a scroll pane, samples or a valid rate, the else branch resets zoom to 1 without
        // scrolling or fading.
        if (mScrollPane != null && samples != null && mSampleRate > 0) {
            // Deferred so the viewport width is read on the event thread after any pending layout.
            SwingUtilities.invokeLater(() -> {
                int viewportWidth = mScrollPane.getViewport().getWidth();
                // Returning here leaves mZoom and mBaseZoom at their previous values and skips the
                // fade-in, so mFadeAlpha stays as it was.
                if (viewportWidth <= 0) {
                    return; // not ready yet
                }

                // --- Define the initial zoom level here ---
                double visibleSeconds = 20.0;  // keep this tied to the waveform's default baseline
                // For example, a 1000 px viewport gives zoom 1000 / (20 × 100) = 0.5, so one
                // second is 50 px and exactly 20 s fill the viewport.
                int pxPerSec = 100; // 1 second of audio = this many pixels at zoom 1.0

                // How many pixels are needed to display the desired number of seconds?
                double desiredVisibleWidth = visibleSeconds * pxPerSec;

                // Scale zoom so that the waveform is nicely visible
                this.mZoom = viewportWidth / desiredVisibleWidth;
                // The clamp matches the wheel and key limits: at most 100 and never below 0.01.
                this.mZoom = Math.max(0.01, Math.min(this.mZoom, 100.0)); // keep within limits
                // Recorded as the baseline from which the zoom-out floor (a quarter of it) is
                // derived.
                this.mBaseZoom = this.mZoom;

                // Revalidate makes the scroll pane pick up the new preferred width before the
                // scrollbar is reset.
                revalidate();
                repaint();

                // Always start at beginning of track
                mScrollPane.getHorizontalScrollBar().setValue(0);

                //Start with fade-in effect
                startFadeIn();

                // Reset accumulated playback & cursor
                SwingUtilities.invokeLater(() -> {
                    // Queued behind the outer task so the cursor is mapped with the revalidated
                    // width; resetting here also discards any position from a previous file.
                    mAccumulatedMs = 0L;
                    updateCursor(0.0);
                    repaint();
                });
            });
        } else {
            // Fallback without a viewport: 100 px per second, with no base-zoom scaling.
            this.mZoom = 1.0;
            this.mBaseZoom = 1.0;
            revalidate();
            repaint();
        }
    }


    // In case you still need raw samples elsewhere
    private float[] getSamples() {
        return mSamples;
    }

    /**
     * Must be called before zooming, seeking or clicking has any effect, since the pixel/second
     * helpers return 0 while the scroll pane is null.
     */
    public void setScrollPane(JScrollPane scrollPane) {
        this.mScrollPane = scrollPane;
        // Stop the scroll pane from handling arrow and page keys itself
        InputMap im = mScrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Binding a key to "none" makes the scroll pane ignore it, so arrow keys reach this
        // panel's key listener instead of scrolling the viewport.
        im.put(KeyStroke.getKeyStroke("LEFT"), "none");
        im.put(KeyStroke.getKeyStroke("RIGHT"), "none");
        im.put(KeyStroke.getKeyStroke("KP_LEFT"), "none");
        im.put(KeyStroke.getKeyStroke("KP_RIGHT"), "none");
        im.put(KeyStroke.getKeyStroke("PAGE_UP"), "none");
        im.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "none");
    }

    /**
     * Can be called repeatedly; each call seeks the Clip to mAccumulatedMs and starts it again.
     */
    public void playOrResume() {
        // The clip is still preloading. Setting mIsPlaying records the play request, which is
        // honoured once the preload finishes.
        if (mClipLoading) {
            // Only the request is recorded; mIsPaused is left as it was until the real start
            // happens.
            mIsPlaying = true;
            // With the Clip still loading, this spawns a thread that waits for the preload and
            // then calls playOrResume again on the event thread.
            initClipIfNotAlready();
            return;
        }

        // Without a preload in progress and without a Clip, this creates the Clip synchronously on
        // the event thread.
        initClipIfNotAlready();
        // If Clip creation failed, playback silently does not start and mIsPlaying keeps its
        // previous value.
        if (mClip == null) return;

        // Positioning before start means a click or key seek made while paused is where playback
        // resumes.
        mClip.setMicrosecondPosition(mAccumulatedMs * 1000);
        mClip.start();
        mIsPlaying = true;
        mIsPaused = false;
        // One 16 ms timer, about 60 updates per second, is created once and reused.
        if (mPlaybackTimer == null)
            mPlaybackTimer = new Timer(16, e -> updateCursorFromPlayback());
        // Checking isRunning prevents a second start when playOrResume runs again while already
        // playing.
        if (!mPlaybackTimer.isRunning())
            mPlaybackTimer.start();
    }

    /**
     * Does nothing while still loading or already stopped, so a pause during preload does not
     * cancel the pending play request.
     */
    public void pausePlayback() {
        if (mClip != null && mIsPlaying) {
            mClip.stop();
            // Read after stop() so the stored position is where the audio actually halted, for
            // example 12 345 678 µs becomes 12 345 ms.
            long posUs = mClip.getMicrosecondPosition();
            mAccumulatedMs = posUs / 1000;
            if (mPlaybackTimer != null && mPlaybackTimer.isRunning()) {
                mPlaybackTimer.stop();
            }
            mIsPlaying = false;
            // Paused, unlike stopped, keeps mAccumulatedMs so the next play resumes here.
            mIsPaused = true;
        }
    }

    /**
     * A paused, stopped or not-yet-created Clip all go through playOrResume.
     */
    public void togglePlayPause() {
        if (mIsPlaying) {
            pausePlayback();
        } else {
            // treat null *and* paused clip as resumable
            playOrResume();
        }
    }

    /**
     * Unlike pause, this rewinds to zero and clears the paused state; nothing happens before a
     * Clip exists.
     */
    public void stopPlayback() {
        if (mClip == null) return;
        mClip.stop();
        // The Clip is rewound as well as mAccumulatedMs, so both agree at zero.
        mClip.setMicrosecondPosition(0);
        if (mPlaybackTimer != null && mPlaybackTimer.isRunning()) {
            mPlaybackTimer.stop();
        }
        mIsPlaying = false;
        mIsPaused = false;
        // Cleared before updateCursor, which centres the view on zero with an animation if the
        // start is off-screen, because mIsPlaying is already false.
        mAccumulatedMs = 0;
        updateCursor(0.0); // reset cursor and scroll
    }

    // add a small cleanup to call when closing the app/dialog
    public void shutdownAudio() {
        // The timer is dropped so a later playOrResume creates a new one.
        if (mPlaybackTimer != null) {
            mPlaybackTimer.stop();
            mPlaybackTimer = null;
        }
        if (mClip != null) {
            try {
                mClip.stop();
                // flush discards buffered but unplayed data before the line is closed.
                mClip.flush();
                mClip.close();
            } catch (Exception ignored) {
            } finally {
                // Nulled even if stopping or closing threw, so a later play creates a fresh Clip
                // via prepareClip.
                mClip = null;
            }
        }
    }

    /**
     * Used by Home, End and arrow seeks; it only clamps below zero, so callers keep the value
     * within the track length.
     */
    private void seekToMillis(long ms) {
        mAccumulatedMs = Math.max(0, ms);
        if (mClip != null) {
            // A running Clip jumps and continues from the new position; a stopped Clip is only
            // repositioned.
            mClip.setMicrosecondPosition(mAccumulatedMs * 1000L);
        }
        // Update cursor on screen
        updateCursor(mAccumulatedMs / 1000.0);
        // Update timing highlight
        updateActiveTiming();
        // updateCursor repaints only when the cursor pixel changes; this repaint also covers a
        // timing highlight that changed without a cursor move.
        repaint();
    }

    /**
     * Runs on every playback timer tick; the Clip's own position drives the cursor, not elapsed
     * wall-clock time.
     */
    private void updateCursorFromPlayback() {
        if (mClip == null) return;
        long posUs = mClip.getMicrosecondPosition();  // steady system-driven position
        long lengthUs = mClip.getMicrosecondLength();
        // Milliseconds are truncated, for example 1 234 999 µs gives 1234 ms.
        long posMs = posUs / 1000;

        // End detection: if clip says we've reached the end OR clip stopped due to reaching end
        boolean playbackFinished = lengthUs > 0 && (posUs >= lengthUs || (!mClip.isRunning() && posUs >= lengthUs - 1000));
        // A running Clip only counts as finished at or past its length; a stopped one also counts
        // within the last 1000 µs, for example 59 999 500 µs of a 60 000 000 µs clip.
        if (playbackFinished) {
            // Hands over to the end-of-track routine and skips the normal update for this tick.
            pausePlaybackAtEnd(lengthUs / 1000);
            return;
        }

        // The position is stored before mapping, so a pause or seek during playback starts from
        // the latest tick.
        mAccumulatedMs = posMs;
        mCursorSeconds = posMs / 1000.0;
        int cursorX = secondsToPixel(mCursorSeconds);
        mCursorX = cursorX;

        // Follows the cursor by paging the viewport when it nears an edge, as long as the waveform
        // is wider than the viewport.
        ensureCursorVisible(cursorX);

        repaint();
        // Called on every tick; the listener fires only when the containing timing changes.
        updateActiveTiming();
    }

    /**
     * Leaves the panel in the paused state with the cursor on the last millisecond of the Clip.
     */
    private void pausePlaybackAtEnd(long lengthMs) {
        // stop timer
        if (mPlaybackTimer != null && mPlaybackTimer.isRunning()) {
            mPlaybackTimer.stop();
        }
        // The Clip is not stopped explicitly here, because it has already reached its end.
        mIsPlaying = false;
        mIsPaused = true;
        // A later playOrResume seeks the Clip to this position, which is the end of the clip.
        mAccumulatedMs = lengthMs;
        updateCursor(lengthMs / 1000.0);
        updateActiveTiming();
        repaint();
    }

    /**
     * Each call scans the timings in list order and picks the first whose start ≤ position < end.
     */
    private void updateActiveTiming() {
        if (mTimings == null || mTimings.isEmpty()) return;

        long posMs = mAccumulatedMs; // current playback position

        for (Timing t : mTimings) {
            // Half-open ranges mean that on a shared boundary the later timing wins: with [0,
            // 5000) and [5000, 9000), position 5000 selects the second.
            if (posMs >= t.getStart() && posMs < t.getEnd()) {
                // Identity comparison, so the listener fires only on an actual change.
                if (mCurrentTiming != t) {
                    mCurrentTiming = t;
                    if (mTimingListener != null) {
                        mTimingListener.onTimingChanged(t);
                    }
                }
                // Returns on the first match, so with overlapping timings the earlier one in the
                // list wins.
                return;
            }
        }

        // If no timing matches, clear active timing
        if (mCurrentTiming != null) {
            // Positions in a gap, before the first timing or after the last end clear the
            // highlight and report null once.
            mCurrentTiming = null;
            if (mTimingListener != null) {
                mTimingListener.onTimingChanged(null);
            }
        }
    }


    // ---------------- Mouse controls ----------------
    private void initMouseControls() {
        // Wheel zoom is anchored at the pointer, so the sample under the mouse stays under it.
        addMouseWheelListener(e -> {
            if (mSamples == null) return;
            double oldZoom = mZoom;
            // Each notch multiplies or divides by 1.25; the wheel amount is ignored, only the sign
            // of the rotation counts.
            mZoom = (e.getWheelRotation() < 0) ? mZoom * 1.25 : mZoom / 1.25;
            // For example, with base zoom 0.5 the floor is 0.125, a quarter of the initial 20 s
            // view, so about 80 s fit on screen.
            double minZoom = Math.max(0.01, mBaseZoom * 0.25);
            double maxZoom = 100.0;
            mZoom = Math.max(minZoom, Math.min(mZoom, maxZoom));
            // e.getX() is in panel coordinates, matching the viewX-relative anchor math in
            // applyZoomCentered.
            applyZoomCentered(e.getX(), oldZoom, mZoom);
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Presses before a file is loaded do nothing.
                if (mSamples == null || mSampleRate <= 0) return;

                // 1) If hovering over a timing line, start dragging it (do NOT move cursor)
                if (mHoverTiming != null) {
                    // A marker highlighted by mouseMoved takes priority over the scan below and
                    // over moving the playback cursor.
                    mDraggedTiming = mHoverTiming;
                    mIsDraggingTiming = true;
                    // Copied from the hover state so that pressing on the end line drags the last
                    // timing's end, not its start.
                    mIsDraggingFinalEnd = mHoveringFinalEnd;
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    return; // ignore playback/cursor move
                }

                // Check if clicking near any timing line
                if (mTimings != null && !mTimings.isEmpty()) {
                    // Fallback for presses that arrive without a preceding mouseMoved; the first
                    // start line within 4 px in list order wins.
                    for (Timing t : mTimings) {
                        double sec = t.getStart() / 1000.0;
                        int x = secondsToPixel(sec);
                        if (Math.abs(e.getX() - x) <= TIMING_DRAG_SNAP_PX) {
                            mDraggedTiming = t;
                            mIsDraggingTiming = true;
                            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                            return;
                        }
                    }
                }

                // Check if clicking the final end-of-audio line
                if (mTimings != null && !mTimings.isEmpty()) {
                    // End line check, reached only if no start line was within 4 px.
                    Timing last = mTimings.get(mTimings.size() - 1);
                    int xEnd = secondsToPixel(last.getEnd() / 1000.0);
                    if (Math.abs(e.getX() - xEnd) <= 4) {
                        mDraggedTiming = last;
                        mIsDraggingTiming = true;
                        mIsDraggingFinalEnd = true;
                        setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                        return;
                    }
                }
                // Ignore presses above the timeline numbers or below the waveform
                int mouseY = e.getY();
                // Bands where a press does not seek: the top 5 px and the bottom 20 px, where
                // marker labels are drawn.
                int h = getHeight();
                int topTimelineHeight = 5;
                int bottomLabelHeight = 20;
                // Vertical limits apply only to seeking; marker drags above were accepted at any
                // height.
                if (mouseY < topTimelineHeight || mouseY > h - bottomLabelHeight) {
                    return;
                }

                // 2) Otherwise: move playback cursor to this X position
                double seconds = pixelToSeconds(e.getX());
                // pixelToSeconds already clamps at zero; seconds past the end of the track are not
                // clamped.
                if (seconds < 0) seconds = 0;

                // Update accumulated audio position and visuals
                mAccumulatedMs = (long) (seconds * 1000);
                // The cursor is moved before the Clip, and because this may not be playing, an
                // off-screen target is centred with the smooth scroll.
                updateCursor(seconds);
                repaint();
                // The highlight updates immediately even when stopped.
                updateActiveTiming();

                // If we have a Clip, sync its position; if playing, keep playing after seek
                if (mClip != null) {
                    // Seeking a running Clip repositions it without stopping; start is called
                    // again only when playing.
                    mClip.setMicrosecondPosition(mAccumulatedMs * 1000L);
                    if (mIsPlaying) {
                        mClip.start();
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Ends any drag; the edited values were already written during mouseDragged.
                if (mIsDraggingTiming) {
                    mIsDraggingTiming = false;
                    mDraggedTiming = null;
                    mIsDraggingFinalEnd = false;

                    // Cursor shape follows the stale hover state, since hover was not updated
                    // while dragging.
                    if (mHoverTiming != null) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    } else {
                        setCursor(Cursor.getDefaultCursor());
                    }
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving mid-drag keeps the drag state, so the drag continues if the pointer
                // comes back with the button still held.
                if (!mIsDraggingTiming) {
                    if (mHoverTiming != null) {
                        mHoverTiming = null;
                        setCursor(Cursor.getDefaultCursor());
                        repaint();
                    } else {
                        setCursor(Cursor.getDefaultCursor());
                    }
                }
            }
        });

        // MouseMotionListener to update hover timing and cursor appearance
        addMouseMotionListener(new MouseMotionAdapter() {
            // Hover detection runs on plain moves only; while a button is held mouseDragged takes
            // over.
            @Override
            public void mouseMoved(MouseEvent e) {
                // Hover is frozen during a drag so the dragged marker stays the highlighted one.
                if (mIsDraggingTiming) return;

                // Reset on each move so the end-line flag holds only while the pointer is still
                // near it.
                mHoveringFinalEnd = false;

                // Start-line match first, in list order, within TIMING_HOVER_SNAP_PX.
                Timing near = findTimingNearX(e.getX());

                if (mTimings != null && !mTimings.isEmpty()) {
                    Timing last = mTimings.get(mTimings.size() - 1);
                    int xEnd = secondsToPixel(last.getEnd() / 1000.0);

                    // The end line overrides a start-line match, so if a start line and the end
                    // line are both within 4 px, the end line is chosen.
                    if (Math.abs(e.getX() - xEnd) <= 4) {
                        near = last;
                        mHoveringFinalEnd = true;  // <-- we are hovering the end line
                    }
                }

                // Repaint and cursor change only when the hovered marker changes, not on every
                // pixel of movement.
                if (near != mHoverTiming) {
                    mHoverTiming = near;
                    if (mHoverTiming != null) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    } else {
                        setCursor(Cursor.getDefaultCursor());
                    }
                    repaint();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Only active after mousePressed accepted a marker; ordinary drags over the
                // waveform do nothing.
                if (mIsDraggingTiming && mDraggedTiming != null) {
                    double newSec = pixelToSeconds(e.getX());
                    // Truncated to whole milliseconds; pixelToSeconds never returns below zero.
                    int newPos = (int) (newSec * 1000);

                    // ----- Special case: we are dragging the END of audio -----
                    if (mIsDraggingFinalEnd) {
                        // The end drag has a lower bound only: the end stays at least 1 ms after
                        // the timing's start.
                        Timing last = mDraggedTiming;
                        int minEnd = last.getStart() + 1;

                        // For example, with start 58 000, dragging to 57 500 ms leaves the end at
                        // 58 001.
                        newPos = Math.max(minEnd, newPos);
                        last.setEnd(newPos);

                        // Repaints on every drag event, even when the end did not change.
                        mTimingsChanged = true;
                        repaint();
                        return;
                    }

                    // ----- Regular timing dragging behavior -----
                    Timing prevTiming = mTimings.getPreviousTiming(mDraggedTiming);
                    // Neighbours come from the Timings list itself; the first has no previous, the
                    // last has no next.
                    Timing nextTiming = mTimings.getNextTiming(mDraggedTiming);

                    int minStart = 0;
                    // With no next timing, the start stays at least 1 ms before the timing's own
                    // end.
                    int maxStart = mDraggedTiming.getEnd() - 1;

                    // With a previous timing, the start stays at least 1 ms after the previous
                    // start, so the previous timing keeps a positive length.
                    if (prevTiming != null)
                        minStart = prevTiming.getStart() + 1;
                    // With a next timing, the start stays 1 ms before the next start; for example,
                    // neighbours at 2000 and 8000 limit the start to 2001..7999.
                    if (nextTiming != null)
                        maxStart = nextTiming.getStart() - 1;

                    // Dragging to 9500 ms with the limits above gives 7999; dragging to 1000 ms
                    // gives 2001.
                    newPos = Math.max(minStart, Math.min(newPos, maxStart));

                    // Writes and the changed flag happen only on an actual move.
                    if (mDraggedTiming.getStart() != newPos) {
                        mDraggedTiming.setStart(newPos);
                        if (prevTiming != null) {
                            // The previous timing's end follows this start so the two stay back to
                            // back; the dragged timing's own end is not changed.
                            prevTiming.setEnd(newPos);
                        }
                        mTimingsChanged = true;
                        repaint();
                    }
                }
            }
        });
    }

    // ---------------- Keyboard controls ----------------
    private void initKeyboardControls() {
        // Bound at window level so Space toggles playback without the panel holding keyboard
        // focus.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("SPACE"), "togglePlayPause");
        getActionMap().put("togglePlayPause", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                togglePlayPause();
            }
        });

        // Arrow keys use a KeyListener, so they only work while this panel has focus, which is
        // requested at the end of this method.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Auto-repeat presses of a held arrow arrive while a seek is active and are
                // ignored, so Shift is read only on the first press.
                if (mSeekDirection != 0) return; // already seeking
                if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                    mSeekDirection = -1;
                    startSeekTimer(e.isShiftDown());
                } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    mSeekDirection = 1;
                    startSeekTimer(e.isShiftDown());
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Releasing either arrow stops the seek, even if the other arrow started it.
                if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    stopSeekTimer();
                }
            }
        });

        // HOME → jump to start of song
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
                "jumpToStart");
        // Home and End use window-level bindings, like Space, so they do not need panel focus.
        getActionMap().put("jumpToStart", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                seekToMillis(0);
            }
        });

        // END → jump to end of song
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
                "jumpToEnd");
        getActionMap().put("jumpToEnd", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Without loaded samples End does nothing; the length comes from the decoded
                // samples, not from the Clip.
                if (mSamples != null) {
                    // For example, 2 646 000 samples at 44 100 Hz gives 60 000 ms.
                    long totalMs = (long) (mSamples.length / mSampleRate * 1000f);
                    seekToMillis(totalMs);
                }
            }
        });

        // 'Z' → zoom in
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0), "zoomIn");
        getActionMap().put("zoomIn", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomIn();
            }
        });

        // 'X' → zoom out
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_X, 0), "zoomOut");
        getActionMap().put("zoomOut", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomOut();
            }
        });

        // Without focusability the arrow-key listener would never receive events.
        setFocusable(true);
        // Deferred until the panel is shown, when focus can actually be granted.
        SwingUtilities.invokeLater(this::requestFocusInWindow);
    }

    /**
     * Each tick moves mSeekDirection × stepMs, and the first tick comes one interval after the
     * press.
     */
    private void startSeekTimer(boolean shiftHeld) {
        // Every 100 ms tick moves 100 ms, or 500 ms with Shift, which seeks at about five times
        // the normal rate.
        final long stepMs = shiftHeld ? 500 : 100; // shift = faster
        final int intervalMs = 100; // tick every 100ms
        // A running seek timer is kept as it is, so its step size does not change mid-seek.
        if (mSeekTimer != null && mSeekTimer.isRunning()) return;
        // Marks the scrollbar as adjusting for the whole seek; stopSeekTimer clears it.
        freezeScrollBarUpdates(true);

        // The lambda reads mSeekDirection on each tick, and stopSeekTimer zeroes it.
        mSeekTimer = new Timer(intervalMs, e -> seekRelative(mSeekDirection * stepMs));
        mSeekTimer.start();
    }

    private void stopSeekTimer() {
        if (mSeekTimer != null) {
            mSeekTimer.stop();
            mSeekTimer = null;
        }
        // Zero allows the next arrow press to start a new seek.
        mSeekDirection = 0;
        freezeScrollBarUpdates(false);
    }

    private void freezeScrollBarUpdates(boolean freeze) {
        if (mScrollPane == null) return;
        JScrollBar hBar = mScrollPane.getHorizontalScrollBar();
        hBar.setValueIsAdjusting(freeze);
    }

    /**
     * Only start lines are checked; the last timing's end is handled by the callers.
     */
    private Timing findTimingNearX(int mouseX) {
        if (mTimings == null || mTimings.isEmpty()) return null;

        for (Timing t : mTimings) {
            double sec = t.getStart() / 1000.0;
            int x = secondsToPixel(sec);
            // The first match in list order wins, so of two close markers the earlier one is
            // returned.
            if (Math.abs(mouseX - x) <= TIMING_HOVER_SNAP_PX) {
                return t;
            }
        }
        return null;
    }

    // ---------------- Zoom helpers ----------------
    public void zoomIn() {
        // Zoom keys need samples and a scroll pane; the wheel only needs samples.
        if (mSamples == null || mScrollPane == null) return;

        JViewport vp = mScrollPane.getViewport();
        int viewX = vp.getViewPosition().x;
        int viewportW = vp.getWidth();

        // The anchor is the viewport centre in panel coordinates, so the middle of the view stays
        // put.
        int mouseX = viewX + viewportW / 2; // center of viewport as fallback

        double oldZoom = mZoom;
        // Keys zoom in by 1.5 per press but out by 1.25, so an in/out pair does not return to the
        // same zoom.
        mZoom = Math.min(mZoom * 1.5, 100.0);
        applyZoomCentered(mouseX, oldZoom, mZoom);
    }

    public void zoomOut() {
        if (mSamples == null || mScrollPane == null) return;

        JViewport vp = mScrollPane.getViewport();
        int viewX = vp.getViewPosition().x;
        int viewportW = vp.getWidth();

        int mouseX = viewX + viewportW / 2; // center of viewport as fallback

        double oldZoom = mZoom;
        // Same floor as the wheel: a quarter of the base zoom, but never below 0.01.
        double minZoom = Math.max(0.01, mBaseZoom * 0.25);
        mZoom = Math.max(mZoom / 1.25, minZoom);
        applyZoomCentered(mouseX, oldZoom, mZoom);
    }

    private void zoomInAt(int mouseX) {
        if (mSamples == null || getWidth() <= 0) return;
        double oldZoom = mZoom;
        mZoom = Math.min(mZoom * 1.5, 100.0);
        applyZoomCentered(mouseX, oldZoom, mZoom);
    }

    private void zoomOutAt(int mouseX) {
        if (mSamples == null || getWidth() <= 0) return;
        double oldZoom = mZoom;
        mZoom = Math.max(mZoom / 1.5, Math.max(0.01, mBaseZoom * 0.25));
        applyZoomCentered(mouseX, oldZoom, mZoom);
    }

    /**
     * Used by the arrow-key seek timer and needs loaded samples.
     */
    private void seekRelative(long deltaMs) {
        // Clamped to [0, track length]: for example, 59 950 + 100 with a 60 000 ms track gives 60
        // 000.
        long newPos = Math.max(0, mAccumulatedMs + deltaMs);
        // clamp to song end
        long totalMs = (long) (mSamples.length / mSampleRate * 1000f);
        // The upper clamp is done here because seekToMillis only clamps below zero.
        newPos = Math.min(newPos, totalMs);
        seekToMillis(newPos);
    }

    /**
     * Applies the new zoom level and keeps the sample under the anchor position in place.
     */
    private void applyZoomCentered(int mouseX, double oldZoom, double newZoom) {
        // Without a viewport there is no anchor to keep, so only the layout is refreshed with the
        // new zoom.
        if (mSamples == null || mScrollPane == null) {
            revalidate();
            repaint();
            return;
        }

        JViewport vp = mScrollPane.getViewport();
        int viewX = vp.getViewPosition().x;
        int viewportW = vp.getWidth();
        // getWidth() is still the pre-zoom width here, because revalidate has not run yet; the old
        // mapping depends on that.
        int totalW = Math.max(1, getWidth());

        // capture the sample at the mouse before zooming
        double visibleOld = visibleSamplesFor(viewportW, totalW);

        // compute the current offset based on scrollbar fraction (same mapping paintComponent uses)
        double fracOld = (totalW == viewportW) ? 0.0 : (viewX / (double) Math.max(1, totalW - viewportW));
        // Because visibleOld = samples × viewportW / totalW, this reduces to viewX × samples /
        // totalW: the sample at the viewport's left edge.
        double drawOffset = fracOld * Math.max(0, mSamples.length - visibleOld);

        // anchor fraction inside viewport (where the user clicked)
        double anchorFrac = (mouseX - viewX) / (double) Math.max(1, viewportW);
        // Clamped so an anchor outside the viewport is treated as the nearest edge.
        anchorFrac = Math.max(0.0, Math.min(1.0, anchorFrac));

        // sample that is under the mouse at the time of the scroll event
        double mouseSample = drawOffset + anchorFrac * visibleOld;

        // apply zoom change
        revalidate();
        // revalidate picks up the new preferred width from mZoom; the layout change takes effect
        // later, which is why the scroll is set afterwards.
        repaint();

        // after layout update, compute where newDrawOffset must be so that mouseSample remains under the mouse
        final double finalAnchorFrac = anchorFrac;
        // Runs on a later event so getWidth() returns the new width. For example, 2 646 000
        // samples with width 6000, viewport 1000, viewX 500 and anchor 0.4 gives sample 396 900;
        // at width 12000 the new scroll value is 1400.
        SwingUtilities.invokeLater(() -> {
            int newTotalW = Math.max(1, getWidth());
            int newViewportW = mScrollPane.getViewport().getWidth();
            double visibleNew = visibleSamplesFor(newViewportW, newTotalW);

            // Calculate new draw offset that keeps mouseSample under same relative screen position
            double newDrawOffset = mouseSample - finalAnchorFrac * visibleNew;

            // Clamp
            newDrawOffset = Math.max(0.0, Math.min(newDrawOffset, mSamples.length - visibleNew));

            // convert newDrawOffset to fraction used by scrollbar (0..1)
            double newFrac = (mSamples.length <= visibleNew) ? 0.0 : (newDrawOffset / (mSamples.length - visibleNew));

            // The sample offset is turned back into a scrollbar value in the range 0..(width −
            // viewport width).
            int targetLeft = (int) Math.round(newFrac * Math.max(0, newTotalW - newViewportW));
            mScrollPane.getHorizontalScrollBar().setValue(targetLeft);
        });
    }

    // ---------------- Painting (consistent mapping) ----------------
    @Override
    protected void paintComponent(Graphics g) {
        // The superclass call fills the background, so before loading the panel is blank white.
        super.paintComponent(g);
        // Nothing further is drawn before samples are loaded.
        if (mSamples == null) return;

        // Drawing on a copy keeps composite, stroke and font changes from leaking to other
        // painting; it is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        // The fade alpha applies to everything drawn below, including the background fill.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, mFadeAlpha));

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Only columns and ticks inside the repaint region are computed, which keeps long files
        // cheap to paint.
        Rectangle clip = g2.getClipBounds();
        if (clip == null) clip = new Rectangle(0, 0, getWidth(), getHeight());

        // Background
        g2.setColor(getBackground());
        // Refilled through the faded composite, so during the fade-in the superclass background
        // shows through.
        g2.fillRect(clip.x, clip.y, clip.width, clip.height);

        // Use same mapping math for waveform and ticks
        int totalW = Math.max(1, getWidth());
        int viewportW;
        int viewX;
        // Without a scroll pane the panel itself acts as the viewport, starting at x 0.
        if (mScrollPane != null) {
            JViewport vp = mScrollPane.getViewport();
            viewportW = vp.getWidth();
            viewX = vp.getViewPosition().x;
        } else {
            viewportW = getWidth();
            viewX = 0;
        }
        // Same mapping as pixelToSeconds and applyZoomCentered: the left viewport edge shows
        // sample viewX × samples / width.
        double visible = visibleSamplesFor(viewportW, totalW);
        double frac = (totalW == viewportW) ? 0.0 : (viewX / (double) Math.max(1, totalW - viewportW));
        double drawOffset = frac * Math.max(0, mSamples.length - visible);

        // Timeline band
        g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 10f));
        // The 10-point font's ascent sets the height of the ruler band above the waveform.
        FontMetrics fm = g2.getFontMetrics();

        final int topPaddingPx = 6;
        final int tickHeight = 5;
        final int gapTextToTick = 10;
        final int labelAscent = fm.getAscent();
        // For example, with an ascent of 10 the waveform starts at y = 6 + 10 + 10 + 5 = 31.
        final int timelineBandTop = topPaddingPx + labelAscent + gapTextToTick + tickHeight;
        final int bottomBandHeight = 18; // bottom padding for waveform
        int h = getHeight();

        int yWaveTop = timelineBandTop;
        // At least 1 px high even when the panel is shorter than the two bands.
        int waveH = Math.max(1, h - (timelineBandTop + bottomBandHeight));
        // A sample value of ±1 reaches ±amp from the centre line.
        int amp = waveH / 2;
        int midY = yWaveTop + amp;

        // Draw highlight rectangle for current timing *under* the waveform
        if (mCurrentTiming != null && mShowTimings) {
            // The highlight covers the whole start..end range, converted through seconds to sample
            // indices.
            double startSec = mCurrentTiming.getStart() / 1000.0;
            double endSec = mCurrentTiming.getEnd() / 1000.0;
            double sampleStart = startSec * mSampleRate;
            double sampleEnd = endSec * mSampleRate;

            // Sample to pixel: viewX + (sample − offset) / visible × viewportW, the same formula
            // used for ticks and markers.
            int xStart = viewX + (int) Math.round((sampleStart - drawOffset) / visible * viewportW);
            int xEnd = viewX + (int) Math.round((sampleEnd - drawOffset) / visible * viewportW);

            // Clamp to visible clip area
            xStart = Math.max(xStart, clip.x);
            // Clamped to the repaint region so only the visible part of the band is filled.
            xEnd = Math.min(xEnd, clip.x + clip.width);

            // An empty or off-screen band is skipped.
            if (xEnd > xStart) {
                // Light sky blue with some transparency
                Color shade = new Color(100, 180, 255, 50);
                g2.setColor(shade);
                g2.fillRect(xStart, yWaveTop, xEnd - xStart, waveH);
            }
        }

        // Waveform
        Color waveformColor = new Color(70, 130, 180); // darker steel blue
        // Each column draws one vertical line from the minimum to the maximum sample it covers.
        g2.setColor(waveformColor);
        int x0 = clip.x;
        int x1 = clip.x + clip.width;
        // For example, 441 000 visible samples in 1000 px gives 441 samples per column; zoomed far
        // in this drops below 1.
        double samplesPerPixel = visible / (double) Math.max(1, viewportW);

        // Iterates repaint-region columns and skips those outside the viewport.
        for (int x = x0; x < x1; x++) {
            int xInViewport = x - viewX;
            if (xInViewport < 0 || xInViewport >= viewportW) continue;

            // The column covers samples [s1, s2), with indices clamped to the array.
            int s1 = (int) Math.floor(drawOffset + xInViewport * samplesPerPixel);
            int s2 = (int) Math.floor(drawOffset + (xInViewport + 1) * samplesPerPixel);
            s1 = Math.max(0, Math.min(s1, mSamples.length));
            s2 = Math.max(0, Math.min(s2, mSamples.length));
            // Zoomed in below one sample per pixel, a column still takes at least the one sample
            // at s1.
            if (s2 <= s1) s2 = Math.min(mSamples.length, s1 + 1);

            // min and max start at the extremes so the first sample replaces both.
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (int i = s1; i < s2; i++) {
                float v = mSamples[i];
                if (v < min) min = v;
                if (v > max) max = v;
            }
            // Screen y grows downward, so positive sample values are drawn below the centre line.
            int y1 = (int) (midY + min * amp);
            int y2 = (int) (midY + max * amp);
            g2.drawLine(x, y1, x, y2);
        }

        // Centerline
        g2.setColor(Color.GRAY);
        // Drawn after the waveform so the centre line stays visible on top of it.
        g2.drawLine(clip.x, midY, clip.x + clip.width, midY);

// Tick range in seconds
        double startSec = drawOffset / (double) mSampleRate;
        // Visible range in seconds, used to pick ticks and to skip markers outside the view.
        double endSec = (drawOffset + visible) / (double) mSampleRate;
        double visibleSec = visible / (double) mSampleRate;

// Choose tickSpacing adaptively from the visible duration
        double tickSpacing;
        // Spacing by visible duration: a 20 s view gives 1 s ticks, 45 s gives 5 s, 120 s gives 10
        // s and 600 s gives 30 s.
        if (visibleSec > 300) tickSpacing = 30;
        else if (visibleSec > 60) tickSpacing = 10;
        else if (visibleSec > 20) tickSpacing = 5;
        else tickSpacing = 1;

// Ensure minimum gap between labels (in pixels)
        final int minLabelGapPx = 28;
        // Starts far enough left that the first label always passes the gap check.
        int lastLabelRight = clip.x - minLabelGapPx - 1;

// y positions
        int labelBaselineY = topPaddingPx + labelAscent;
        // Ticks hang 10 px below the label baseline and rise 5 px from the ruler line.
        int tickBottomY = labelBaselineY + gapTextToTick;
        int tickTopY = tickBottomY - tickHeight;

        g2.setColor(Color.DARK_GRAY);
        g2.drawLine(clip.x, tickBottomY, clip.x + clip.width, tickBottomY);

// Main tick loop (big ticks and optional minor ticks)
        for (double t = Math.ceil(startSec / tickSpacing) * tickSpacing; t < endSec; t += tickSpacing) {
            // Ticks start at the first multiple of the spacing at or after the left edge; for
            // example, from 12.3 s with 5 s spacing the first tick is at 15 s.
            double sample = t * mSampleRate;
            int xTick = viewX + (int) Math.round((sample - drawOffset) / visible * viewportW);
            // Ticks outside the repaint region are skipped entirely, labels included.
            if (xTick < clip.x || xTick >= clip.x + clip.width) continue;

            // draw the main tick
            g2.drawLine(xTick, tickTopY, xTick, tickBottomY);

            // draw label only if it doesn't overlap previous label
            String label = formatTime(t);
            // Labels are centred on their tick, then pushed inside the repaint region.
            int textW = fm.stringWidth(label);
            int labelX = xTick - textW / 2;

            // Clamp label to clip bounds (so leftmost/rightmost labels aren't cut off)
            if (labelX < clip.x) labelX = clip.x;
            // The clamp can move a label off its tick, and then the overlap check below may drop
            // the next label.
            if (labelX + textW > clip.x + clip.width) labelX = clip.x + clip.width - textW;

            // Labels closer than 28 px to the previous one are skipped, but their ticks are still
            // drawn.
            if (labelX > lastLabelRight + minLabelGapPx) {
                g2.drawString(label, labelX, labelBaselineY);
                lastLabelRight = labelX + textW;
            }

            // Optional: draw minor ticks between this main tick and next if there's space
            double nextT = t + tickSpacing;
            // Minor ticks are drawn only between two main ticks that are both inside the visible
            // range.
            if (nextT < endSec) {
                // Pixel width of one tick interval: with 1 s spacing and 20 s in 1000 px this is
                // 50 px.
                double dx = (nextT - t) * viewportW / visibleSec; // pixel width of whole interval
                // depending on spacing choose 5 or 10 divisions
                int divisions = (tickSpacing >= 10) ? 10 : 5;
                // 5 divisions for 1 s and 5 s spacing, 10 for 10 s and 30 s spacing.
                double subSpacing = tickSpacing / divisions;
                // Drawn only if each division is over 15 px: 50 / 5 = 10 px is skipped, but a 5 s
                // view at 1000 px gives 200 / 5 = 40 px and ticks every 0.2 s.
                if (dx / divisions > 15.0) { // check pixel-per-division threshold
                    Color minorColor = new Color(130, 130, 130);
                    g2.setColor(minorColor);
                    for (int i = 1; i < divisions; i++) {
                        double subT = t + i * subSpacing;
                        double sampleSub = subT * mSampleRate;
                        int subX = viewX + (int) Math.round((sampleSub - drawOffset) / visible * viewportW);
                        g2.drawLine(subX, tickBottomY - tickHeight / 3, subX, tickBottomY); // minor ticks are shorter
                    }
                    g2.setColor(Color.DARK_GRAY);
                }
            }
        }

        // Timing marks & labels (labels at the bottom)
        paintTimings(g2, h, startSec, endSec, viewX, drawOffset, visible, viewportW, yWaveTop, waveH, fm, clip);

        // Cursor line
        paintPlaybackCursor(g2, clip);
        // Disposes only the copy made at the start of paintComponent.
        g2.dispose();
    }

    /**
     * Draws a line at each timing's start inside the visible seconds, a label at the bottom, and a
     * thick line at the last timing's end.
     */
    private void paintTimings(Graphics2D g2, int h, double startSec, double endSec, int viewX, double drawOffset, double visible, int viewportW, int yWaveTop, int waveH, FontMetrics fm, Rectangle clip) {
        // Nothing is drawn when timings are hidden, missing or empty.
        if (!mShowTimings || mTimings == null || mTimings.isEmpty())
            return;


        // The marker colour comes from the shared settings; hover and drag use red instead.
        Color timingColor = getSettings().getProgramColor();
        Color selectedColor = Color.RED;

        g2.setColor(timingColor);
        // Label baseline 4 px above the bottom, inside the band where clicks do not seek.
        int labelY = h - 4;
        int labelGap = 20;
        // The very low start means the first visible label is always drawn.
        int prevLabelRight = -999;


        // Timing ends are not drawn separately; apart from the final end they coincide with the
        // next start.
        for (Timing t : mTimings) {
            double startSecT = t.getStart() / 1000.0;

            // Markers starting outside the visible time range are skipped, including their labels.
            if (startSecT < startSec || startSecT > endSec)
                continue;

            double sampleT = startSecT * mSampleRate;

            // Same sample-to-pixel mapping as the waveform and ruler.
            int x = viewX + (int) Math.round((sampleT - drawOffset) / visible * viewportW);

            // draw timing line (red if hovering/dragging)
            if ((t == mDraggedTiming || t == mHoverTiming) && !mHoveringFinalEnd) {
                // Red and 2 px only for the dragged or hovered marker, and not while the hover is
                // on the end line, which also makes the last timing the hovered one.
                g2.setColor(selectedColor);
                g2.setStroke(new BasicStroke(2));
                g2.drawLine(x, yWaveTop, x, yWaveTop + waveH);
                g2.setColor(timingColor);
                g2.setStroke(new BasicStroke(1));	// reset thickness
            } else {
                g2.drawLine(x, yWaveTop, x, yWaveTop + waveH);
            }

            // A null label is drawn as an empty string, so it still takes part in the overlap
            // check.
            String lbl = t.getLabel();
            if (lbl == null) lbl = "";

            // Labels are centred on their line and clamped into the repaint region like the ruler
            // labels.
            int textW = fm.stringWidth(lbl);
            int labelX = x - textW / 2;

            // clamp to viewport drawing area
            if (labelX < clip.x) labelX = clip.x;
            if (labelX + textW > clip.x + clip.width)
                labelX = clip.x + clip.width - textW;

            // Labels within 20 px of the previous drawn label are skipped, while their lines are
            // still drawn.
            if (labelX > prevLabelRight + labelGap) {
                // draw label text red only when hovered/dragged
                if ((t == mDraggedTiming || t == mHoverTiming) && !mHoveringFinalEnd)
                    g2.setColor(selectedColor);
                else
                    g2.setColor(timingColor);

                // Drawn in red only under the same condition as the red line above.
                g2.drawString(lbl, labelX, labelY);

                // Colour is reset so the next marker line starts in the normal colour.
                g2.setColor(timingColor);
                prevLabelRight = labelX + textW;
            }
        }


        // ========================================================
        // END-OF-AUDIO TIMING LINE (turn bold red only on hover)
        // ========================================================
        if (!mTimings.isEmpty()) {
            // The end line belongs to the last timing in the list and is drawn even if that
            // timing's start is off-screen.
            Timing last = mTimings.get(mTimings.size() - 1);
            double endSec2 = last.getEnd() / 1000.0;
            // End in milliseconds to sample to pixel, the same mapping as the start lines.
            int xEnd = viewX + (int) Math.round(
                (endSec2 * mSampleRate - drawOffset) / visible * viewportW
            );

            // Unlike start lines, the end line is checked against the repaint region, not the
            // visible seconds.
            if (xEnd >= clip.x && xEnd <= clip.x + clip.width) {
                // Red follows the hover flag only; it does not check mDraggedTiming.
                if (mHoveringFinalEnd) {
                    g2.setColor(selectedColor);
                } else {
                    g2.setColor(timingColor);
                }

                // The end line is always 2 px, and the stroke is reset for the playback cursor
                // painted next.
                g2.setStroke(new BasicStroke(2));
                g2.drawLine(xEnd, yWaveTop, xEnd, yWaveTop + waveH);
                g2.setStroke(new BasicStroke(1));
            }
        }
    }

    /**
     * Draws the cursor line across the repaint region plus a small downward triangle at its top.
     */
    private void paintPlaybackCursor(Graphics2D g2, Rectangle clip) {
        // An x outside the repaint region skips drawing, which also covers the panel before the
        // cursor is first placed.
        if (mCursorX < clip.x || mCursorX > clip.x + clip.width) return;

        Color cursorColor = new Color(30, 30, 30, 180); // dark gray-black
        g2.setColor(cursorColor);
        g2.setStroke(new BasicStroke(2));
        g2.drawLine(mCursorX, clip.y, mCursorX, clip.y + clip.height);

        // The triangle's top edge runs along the top of the repaint region, not necessarily the
        // top of the panel.
        int triangleWidth = 10;
        int triangleHeight = 6;
        int centerX = mCursorX;
        int topY = clip.y;

        // Base 10 px wide on the top edge, tip 6 px below on the cursor line.
        int[] xPoints = {centerX - triangleWidth / 2, centerX + triangleWidth / 2, centerX};
        int[] yPoints = {topY, topY, topY + triangleHeight};
        Polygon triangle = new Polygon(xPoints, yPoints, 3);
        g2.setColor(cursorColor);
        g2.fill(triangle);
    }

    /**
     * Restarted on each load; the alpha drops to 0, so the new waveform appears from transparent.
     */
    private void startFadeIn() {
        if (mFadeTimer != null && mFadeTimer.isRunning()) {
            mFadeTimer.stop();
        }
        mFadeAlpha = 0f;
        mFadeTimer = new Timer(16, e -> {
            // Each tick closes a quarter of the remaining gap: 0, 0.25, 0.4375, 0.578 and so on,
            // fast at first and slowing near 1.
            mFadeAlpha += (1f - mFadeAlpha) * 0.25f; // smooth ease-out curve
            if (mFadeAlpha >= 1f) {
                mFadeAlpha = 1f;
                mFadeTimer.stop();
            }
            repaint();
        });
        mFadeTimer.start();
    }


    /**
     * Number of samples that fit in the viewport: samples × viewport width / panel width.
     */
    private double visibleSamplesFor(int viewportW, int totalW) {
        // Zero makes the callers' divisions meaningless, but the paths that reach this already
        // return early while samples are missing.
        if (mSamples == null || mSampleRate <= 0) return 0;
        double totalSamples = mSamples.length;
        // For example, 2 646 000 samples, a 1000 px viewport and a 6000 px panel give 441 000
        // visible samples.
        return totalSamples * ((double) viewportW / Math.max(1, totalW));
    }

    /**
     * Convert pixel X to seconds (songtime)
     */
    private double pixelToSeconds(int pixelX) {
        // Returns 0 s until samples and a scroll pane are present, so clicks then seek to the
        // start.
        if (mSamples == null || mSampleRate <= 0 || mScrollPane == null) return 0.0;

        JViewport vp = mScrollPane.getViewport();
        int viewX = vp.getViewPosition().x;
        int viewportW = vp.getWidth();
        int totalW = Math.max(1, getWidth());

        double visible = visibleSamplesFor(viewportW, totalW);
        double frac = (totalW == viewportW) ? 0.0 : (viewX / (double) Math.max(1, totalW - viewportW));
        double drawOffset = frac * Math.max(0, mSamples.length - visible);

        // pixelX relative to viewport
        double pixelFrac = (pixelX - viewX) / (double) Math.max(1, viewportW);
        // Reduces to pixelX × samples / width; for example, pixel 1800 of a 12 000 px panel
        // showing 60 s maps to 9 s.
        double sample = drawOffset + pixelFrac * visible;
        double seconds = sample / (double) mSampleRate;

        // Negative results are clamped to 0; values past the end are not clamped.
        return Math.max(0.0, seconds);
    }

    /**
     * Convert seconds (songtime) to pixel X
     */
    private int secondsToPixel(double seconds) {
        // Returns 0 until samples and a scroll pane exist.
        if (mSamples == null || mSampleRate <= 0 || mScrollPane == null) return 0;

        double totalSeconds = mSamples.length / (double) mSampleRate;
        JViewport vp = mScrollPane.getViewport();
        int viewportW = vp.getWidth();
        // Uses the preferred width, not getWidth(), so it reflects a new zoom before the layout
        // catches up.
        int contentW = getPreferredSize().width;

        // The fraction is clamped to [0, 1], so times past the end map to the right edge; for
        // example, 9 s of 60 s at width 12 000 gives 1800.
        double frac = Math.min(1.0, Math.max(0.0, seconds / totalSeconds));
        // When the whole waveform fits in the viewport, times are spread over the viewport width
        // instead.
        if (contentW <= viewportW) {
            // Only one screen's worth of audio: map fraction directly to viewport
            return (int) Math.round(frac * viewportW);
        } else {
            // Multi-screen waveform: map to full content width
            return (int) Math.round(frac * contentW);
        }
    }

    /**
     * Width is duration × 100 px × zoom, with a 600 px minimum; the height is always
     * DEFAULT_HEIGHT.
     */
    @Override
    public Dimension getPreferredSize() {
        // Before loading, a fixed 1000 × 200 placeholder size is reported.
        if (mSamples == null || mSampleRate <= 0) {
            return new Dimension(1000, DEFAULT_HEIGHT);
        }
        double seconds = mSamples.length / (double) mSampleRate;
        int pxPerSec = 100; // Set to desired width per second
        // Rounded up: 60 s at zoom 0.5 gives 3000 px, and 3 s at zoom 1 gives 300 px, which is
        // raised to 600.
        int width = (int) Math.ceil(seconds * pxPerSec * mZoom);
        return new Dimension(Math.max(600, width), DEFAULT_HEIGHT);
    }

    /**
     * Truncates to whole seconds as minutes:seconds; for example, 75.9 becomes "1:15".
     */
    private static String formatTime(double seconds) {
        int total = (int) seconds;
        int mins = total / 60;
        int secs = total % 60;
        return String.format("%d:%02d", mins, secs);
    }

    private void startPlaybackTimer() {
        if (mPlaybackTimer != null) mPlaybackTimer.stop();

        mPlaybackTimer = new Timer(40, e -> {
            if (mClip == null) return;

            long framePos = mClip.getLongFramePosition();
            double currentSec = framePos / (double) mSampleRate;
            updateCursor(currentSec);
        });
        mPlaybackTimer.start();
    }

    private void stopPlaybackTimer() {
        if (mPlaybackTimer != null) {
            mPlaybackTimer.stop();
            mPlaybackTimer = null;
        }
    }

    /**
     * Stores the cursor time, maps it to a pixel, and decides whether and how to scroll.
     */
    private void updateCursor(double seconds) {
        // Ignored until samples, a valid rate and a scroll pane exist.
        if (mSamples == null || mSampleRate <= 0 || mScrollPane == null) return;

        mCursorSeconds = seconds;
        int cursorX = secondsToPixel(seconds);

        // Just move cursor
        if (cursorX != mCursorX) {
            // Nothing happens, not even a repaint, when the new pixel equals the old one.
            mCursorX = cursorX;

            JViewport vp = mScrollPane.getViewport();
            int viewX = vp.getViewPosition().x;
            int viewW = vp.getWidth();

            // During playback the viewport pages to keep the cursor near the edges; otherwise an
            // off-screen cursor is centred with an animation.
            if (mIsPlaying) {
                // Natural scrolling
                ensureCursorVisible(cursorX);
            } else if (cursorX < viewX || cursorX > viewX + viewW) {
                // Cursor moved outside visible area → center with smooth animation
                int targetX = Math.max(0, cursorX - viewW / 2);
                // For example, cursor 5000 in a 1000 px viewport targets 4500, clamped so the view
                // does not go past the panel's right edge.
                targetX = Math.min(targetX, getWidth() - viewW); // clamp within bounds

                // A newer jump replaces an animation still running, so only one timer moves the
                // viewport.
                if (mSmoothScrollTimer != null && mSmoothScrollTimer.isRunning()) {
                    mSmoothScrollTimer.stop();
                }

                final int startX = viewX;
                final int distance = targetX - startX;
                // Longer jumps take longer: 200 px takes 180 ms; 2000 px would take 1080 ms but is
                // capped at 400 ms, polled every 33 ms.
                final int durationMs = Math.min(400, 80 + Math.abs(distance) / 2);
                final int steps = 12;
                final int stepDelay = Math.max(10, durationMs / steps);
                final long startTime = System.currentTimeMillis();

                // The listener is added after construction so it can refer to the timer through
                // the event source.
                mSmoothScrollTimer = new Timer(stepDelay, null);
                mSmoothScrollTimer.addActionListener(ev -> {
                    // Progress comes from wall-clock time, so the animation ends on time even when
                    // timer ticks arrive late.
                    double elapsed = System.currentTimeMillis() - startTime;
                    double progress = Math.min(1.0, elapsed / durationMs);
                    // Ease-out cubic: halfway through, 1 − 0.5³ = 87.5% of the distance has been
                    // covered.
                    double eased = 1 - Math.pow(1 - progress, 3); // easeOutCubic
                    int newX = startX + (int) (distance * eased);
                    vp.setViewPosition(new Point(newX, vp.getViewPosition().y));

                    // At full progress the timer stops itself and clears the field.
                    if (progress >= 1.0) {
                        ((Timer) ev.getSource()).stop();
                        mSmoothScrollTimer = null;
                    }
                });
                mSmoothScrollTimer.start();
            }
            // else: cursor is already visible, no scroll

            repaint();
        }
    }

    /**
     * Scrolls only when the cursor is within 60 px of either edge, then places it 20% from the
     * left.
     */
    private void ensureCursorVisible(int cursorX) {
        if (mScrollPane == null) return;

        JViewport vp = mScrollPane.getViewport();

        // If no scrolling is needed (waveform fully visible), bail out
        if (getPreferredSize().width <= vp.getWidth()) {
            // No scrolling when the whole waveform fits in the viewport.
            return;
        }

        Point viewPos = vp.getViewPosition();
        int viewWidth = vp.getWidth();

        // Together with leftFrac, a 1000 px viewport puts the cursor at 200 px after a jump.
        int margin = 60;          // pixels from edge before we move viewport
        double leftFrac = 0.2;    // keep cursor at 20% from left when recentring

        int newViewX = viewPos.x;

        // For example, at viewX 2000 a cursor at 2050 (inside the 60 px margin) moves the view to
        // 1850.
        if (cursorX < viewPos.x + margin) {
            newViewX = Math.max(0, cursorX - (int) (viewWidth * leftFrac));
        } else if (cursorX > viewPos.x + viewWidth - margin) {
            // For example, at viewX 2000 a cursor at 2950 moves the view to 2750, but never past
            // the right edge.
            newViewX = Math.min(getWidth() - viewWidth, cursorX - (int) (viewWidth * leftFrac));
        }

        // setViewPosition is called only when the view actually moves.
        if (newViewX != viewPos.x) {
            vp.setViewPosition(new Point(newViewX, viewPos.y));
        }
    }

    // ---------------- Audio decoding helpers ----------------
    /**
     * Decode and downmix an MP3 file to normalized mono PCM floats [-1, 1].
     */
    private float[] decodeMp3(File mp3File) throws Exception {
        // Reads any file AudioSystem can open; the name aside, it is used for both WAV and other
        // formats.
        try (
                AudioInputStream mp3Stream = AudioSystem.getAudioInputStream(mp3File)
        ) {
            AudioFormat srcFmt = mp3Stream.getFormat();
            // Sets the panel's sample rate as a side effect, which the mapping code uses from then
            // on.
            mSampleRate = srcFmt.getSampleRate();

            // Decode to signed 16-bit PCM
            AudioFormat pcmFmt = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    srcFmt.getSampleRate(),
                    16,
                    srcFmt.getChannels(),
                    srcFmt.getChannels() * 2,
                    srcFmt.getSampleRate(),
                    false
            );

            // AudioSystem converts the source into 16-bit little-endian PCM with the same rate and
            // channels, two bytes per channel per frame.
            try (AudioInputStream pcmStream = AudioSystem.getAudioInputStream(pcmFmt, mp3Stream)) {
                int bytesPerFrame = pcmFmt.getFrameSize();
                int channels = pcmFmt.getChannels();

                // Read whole stream into memory
                byte[] byteBuf = new byte[4096 * bytesPerFrame];
                // The whole file is held in memory, first as boxed floats and then copied into an
                // array.
                List<Float> out = new ArrayList<>(4096 * channels);
                int read;
                // Reads whole buffers until end of stream; each frame is averaged across channels
                // to one value.
                while ((read = pcmStream.read(byteBuf)) != -1) {
                    // Only whole frames in each read are converted.
                    int framesRead = read / bytesPerFrame;
                    for (int f = 0; f < framesRead; f++) {
                        float sum = 0f;
                        for (int ch = 0; ch < channels; ch++) {
                            // Frame f's channel ch starts at f × frameSize + ch × 2, low byte
                            // first.
                            int idx = f * bytesPerFrame + ch * 2;
                            // The low byte is masked to 0..255 and the high byte keeps its sign,
                            // so the pair forms a signed 16-bit value.
                            int lo = byteBuf[idx] & 0xFF;
                            int hi = byteBuf[idx + 1];
                            // For example, bytes 0x00, 0x80 give −32768 (−1.0) and bytes 0xFF,
                            // 0x7F give 32767 (about 0.99997).
                            int sample16 = (hi << 8) | lo;
                            float v = sample16 / 32768f;
                            sum += v;
                        }
                        // Stereo 0.5 and −0.5 average to 0, so opposite-phase channels cancel in
                        // the waveform.
                        out.add(sum / channels);
                    }
                }
                // Unboxed into the primitive array the rest of the panel uses.
                float[] result = new float[out.size()];
                for (int i = 0; i < result.length; i++) result[i] = out.get(i);
                return result;
            }
        } catch (UnsupportedAudioFileException ex) {
            // Unreadable formats are turned into an IOException that names the file.
            throw new IOException("Unsupported or unreadable MP3: " + mp3File, ex);
        }
    }

    /**
     * Convert WebM/3GP audio to WAV using FFmpeg, optimized for speed.
     *
     * @param inputFile Source audio
     * @return Converted WAV file
     * @throws IOException          if FFmpeg fails
     * @throws InterruptedException if process interrupted
     */
    private File convertToWavFast(File inputFile) throws IOException, InterruptedException {
        // All conversions share one temporary wav folder.
        String tempFolder = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "wav");
        // Only the last extension is replaced: "talk.webm" becomes "talk.wav", and "a.b.3gp"
        // becomes "a.b.wav".
        String wavFilename = inputFile.getName().replaceFirst("\\.[^\\.]+$", ".wav");
        String outputFilename = FileUtils.fileSep(tempFolder, wavFilename);
        FileUtils.makeDirectories(tempFolder);
        // The folder is emptied before each conversion, which deletes any WAV produced by an
        // earlier load.
        FileUtils.cleanDirectory(tempFolder);
        File wavFile = new File(outputFilename);

        // The ffmpeg executable path comes from the build environment in settings.
        String ffmpegCommand = getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg");

        // PCM 16-bit little-endian output
        String audioCodec = "pcm_s16le";

        // Audio is written as 16-bit little-endian PCM WAV, with video, subtitles and metadata
        // dropped, and an existing output is overwritten.
        ProcessBuilder pb = new ProcessBuilder(
                ffmpegCommand,
                "-y",                 // overwrite without prompt
                "-threads", "0",      // use all CPU cores
                "-hide_banner",       // quieter output
                "-loglevel", "error", // only show errors
                "-i", inputFile.getAbsolutePath(),
                "-vn", "-sn",         // no video/subs
                "-acodec", audioCodec,
                "-map_metadata", "-1", // strip metadata
                wavFile.getAbsolutePath()
        );
        // stderr is merged into stdout so a single read loop drains both.
        pb.redirectErrorStream(true);

        // Start process
        Process p = pb.start();

        // Read output line-by-line to prevent buffer blocking
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // The output has to be drained, otherwise ffmpeg can block on a full pipe and waitFor
            // would never return.
            while (reader.readLine() != null) {
                // output is discarded
            }
        }

        // A non-zero exit code becomes an IOException; the discarded output is not included in it.
        int exitCode = p.waitFor();
        if (exitCode != 0) {
            throw new IOException("FFmpeg failed with code " + exitCode);
        }

        return wavFile;
    }

    /**
     * Returns at once if a Clip exists; otherwise it either waits for a running preload or creates
     * the Clip synchronously.
     */
    private void initClipIfNotAlready() {
        if (mClip != null) return;

        // A preload is running, so a helper thread polls until it finishes rather than creating a
        // second Clip.
        if (mClipLoading) {
            // Wait in background for preload, then play
            new Thread(() -> {
                // Polls every 50 ms; interruptions are ignored and the loop keeps waiting.
                while (mClipLoading) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Plays only if the Clip was created and play is still requested, and hands back
                // to the event thread.
                if (mClip != null && mIsPlaying) {
                    SwingUtilities.invokeLater(this::playOrResume);
                }
            }).start();
            return;
        }

        // If the clip wasn't preloaded (or failed), create it now
        try {
            // Creates the Clip on the calling thread; on failure the error is printed and mClip
            // stays null.
            prepareClip();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Pre-creates the Clip in the background so later playback is instant.
     */
    private void preloadClipInBackground() {
        // No second preload while one is running or a Clip already exists.
        if (mClip != null || mClipLoading) return;

        // Set before the thread starts, so the event thread sees a load in progress immediately.
        mClipLoading = true;
        // A named background thread, so opening the Clip does not block loading or the UI.
        new Thread(() -> {
            try {
                prepareClip();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally, so waiters stop waiting even when Clip creation fails.
                mClipLoading = false;
            }
        }, "WaveformAudioPreloader").start();
    }

    /**
     * Creates a new Clip for the current audio file without playing it.
     */
    private void prepareClip() throws Exception {
        // Assigned from whichever thread calls it, the preloader or the event thread.
        mClip = createClip(mFile);
    }

    /**
     * Opens the file, converts it to the same 16-bit PCM format decodeMp3 uses, and opens a Clip
     * on it.
     */
    private Clip createClip(File file) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat baseFormat = in.getFormat();
            // Same rate and channels as the source, with two bytes per channel per frame,
            // little-endian.
            AudioFormat decoded = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    baseFormat.getSampleRate(),
                    16,
                    baseFormat.getChannels(),
                    baseFormat.getChannels() * 2,
                    baseFormat.getSampleRate(),
                    false
            );
            // A Clip is requested for exactly the decoded format, so AudioSystem has to supply a
            // line that accepts it.
            try (AudioInputStream din = AudioSystem.getAudioInputStream(decoded, in)) {
                DataLine.Info info = new DataLine.Info(Clip.class, decoded);
                Clip clip = (Clip) AudioSystem.getLine(info);
                // Opening a Clip from a stream loads the whole decoded audio into the line's
                // memory, so the streams can be closed afterwards.
                clip.open(din);
                return clip;
            }
        }
    }

    private Settings getSettings() {
        return mSettings;
    }

    /**
     * Called from the panel's mouse, key and timer handlers, all on the Swing event thread, with
     * null when no timing covers the position.
     */
    public interface TimingListener {
        void onTimingChanged(Timing newTiming);
    }

    /**
     * True after any marker drag since this panel was created, because nothing here clears it.
     */
    public boolean isTimingsChanged() {
        return mTimingsChanged;
    }
}

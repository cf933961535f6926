/*
 * Renders and drives an 11-column by 20-row falling-block game on a custom view and turns taps and
 * swipes into game moves. A main-looper handler runs a repeating tick that advances the game, and
 * it slows to a plain redraw while a line-clear animation plays. Each tick and each soft drop
 * saves piece position, next piece, score and level first, so the view can start a one-row fall
 * animation and notify the listener only of values that changed. Drawing reads the shared
 * animation fields, and while running it requests a new frame each pass so the fall interpolates
 * smoothly. Calling start begins the tick loop, stop ends it, and any direction after game over
 * resets the game.
 */
package org.renvaren.app.android.common.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;

public class FallingBlocksGameView extends View implements SecurityGameView {
    private static final int SCREEN_BACKGROUND_COLOR = Color.rgb(24, 26, 32);
    private static final int BOARD_BACKGROUND_COLOR = Color.rgb(14, 17, 24);
    private static final int BOARD_BORDER_COLOR = Color.rgb(58, 67, 82);

    // Indexed by piece value; 0 is an empty cell
    private static final int[] BLOCK_COLORS = new int[] {
        0,
        Color.rgb(220, 96, 76),
        Color.rgb(98, 178, 156),
        Color.rgb(230, 184, 106),
        Color.rgb(126, 105, 171),
        Color.rgb(207, 96, 127),
        Color.rgb(89, 136, 203),
        Color.rgb(178, 139, 77),
        Color.rgb(120, 166, 84)
    };

    /**
     * Holds board, piece, score and level state; the view only reads it, forwards moves and ticks
     * to it, and takes line-clear snapshots from it.
     */
    private final FallingBlocksGame mGame = new FallingBlocksGame();
    private final SecurityGameListener mListener;
    private final String mGameOverTitle;
    private final String mRestartText;
    private final String mScoreFormat;
    /**
     * Bound to the main looper, so ticks run on the same thread as drawing and touch handling,
     * which also use the animation fields.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reposts itself after each run with the current level's interval; stop removes it, and
     * mRunning false ends the chain at the next run.
     */
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                // While cleared rows are flashing, gravity is paused: the game is not ticked, but
                // the loop keeps polling until the animation expires.
                if (isLineClearAnimationRunning()) {
                    invalidate();
                    mHandler.postDelayed(this, getTickIntervalMs());
                    return;
                }

                // These are saved before tick so the notifications and fall animation below can
                // compare against the state before the step.
                int previousPieceY = mGame.getPieceY();
                int previousNextPieceValue = mGame.getNextPieceValue();
                int previousScore = mGame.getScore();
                int previousLevel = mGame.getLevel();
                mGame.tick();
                // Uses the full tick interval as the duration, so a one-row fall moves smoothly
                // across the whole wait before the next tick.
                beginFallAnimation(previousPieceY, getTickIntervalMs());
                captureLineClearAnimation();
                if (mGame.getNextPieceValue() != previousNextPieceValue) {
                    notifyNextPieceChanged();
                }
                notifyScoreChanged(previousScore);
                notifyLevelChanged(previousLevel);
                invalidate();
                mHandler.postDelayed(this, getTickIntervalMs());
            }
        }
    };

    private boolean mRunning;
    /**
     * Row the fall animation starts from; getAnimatedPieceY moves from it to the game's current
     * row.
     */
    private int mPreviousPieceY;
    /**
     * Zero means no fall animation is active and the piece is drawn at its exact row.
     */
    private long mFallAnimationStartMs;
    private long mFallAnimationDurationMs;
    /**
     * Snapshot of the board taken when rows cleared; it is drawn instead of the live locked cells
     * until it expires, then set back to null.
     */
    private FallingBlocksGame.LineClearInfo mLineClearInfo;
    private long mLineClearAnimationStartMs;

    private float mTouchStartX;
    private float mTouchStartY;

    /**
     * Level 1 waits 550 ms per tick, and each level cuts 45 ms down to a floor of 190 ms.
     */
    private static final long INITIAL_TICK_INTERVAL_MS = 550L;
    private static final long TICK_INTERVAL_DECREASE_MS = 45L;
    private static final long MINIMUM_TICK_INTERVAL_MS = 190L;
    private static final long SOFT_DROP_ANIMATION_MS = 75L;
    private static final long LINE_CLEAR_ANIMATION_MS = 340L;
    /**
     * Movement under this distance on both axes counts as a tap, not a swipe.
     */
    private static final int SWIPE_THRESHOLD_DP = 24;

    public FallingBlocksGameView(Context context, SecurityGameListener listener, String gameOverTitle, String restartText, String scoreFormat) {
        super(context);
        mListener = listener;
        mGameOverTitle = gameOverTitle;
        mRestartText = restartText;
        mScoreFormat = scoreFormat;
        setBackgroundColor(SCREEN_BACKGROUND_COLOR);
        setFocusable(true);
    }

    /**
     * Piece values 0 through 8 index the table; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getBlockColor(int pieceValue) {
        return BLOCK_COLORS[pieceValue];
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        float boardSideMargin = dpToPixels(8);
        float boardVerticalMargin = dpToPixels(16);
        float availableWidth = Math.max(0, getWidth() - (2 * boardSideMargin));
        float availableHeight = Math.max(0, getHeight() - (2 * boardVerticalMargin));
        // Choose the largest square cell that fits both ways; e.g. a 1080x1920 px view at density
        // 2 leaves 1048 by 1856, giving min(95.3, 92.8) = 92.8 px, so height limits it.
        float cellSize = Math.min(availableWidth / 11,
            availableHeight / 20);
        // A view with no room yet, such as before layout, draws nothing.
        if (cellSize <= 0) {
            return;
        }

        float boardWidth = cellSize * 11;
        float boardHeight = cellSize * 20;
        // Centers the board, so leftover space on the roomier axis is split evenly on both sides.
        float startX = (getWidth() - boardWidth) / 2f;
        float startY = (getHeight() - boardHeight) / 2f;
        RectF boardBounds = new RectF(startX, startY, startX + boardWidth, startY + boardHeight);
        float cornerRadius = dpToPixels(12);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(85, 0, 0, 0));
        RectF shadowBounds = new RectF(boardBounds);
        shadowBounds.offset(0, dpToPixels(3));
        canvas.drawRoundRect(shadowBounds, cornerRadius, cornerRadius, mPaint);

        mPaint.setColor(BOARD_BACKGROUND_COLOR);
        canvas.drawRoundRect(boardBounds, cornerRadius, cornerRadius, mPaint);

        boolean lineClearAnimationRunning = isLineClearAnimationRunning();
        // The clip keeps blocks and flashes inside the board and is dropped before the border and
        // game-over card are drawn.
        int saveCount = canvas.save();
        canvas.clipRect(boardBounds);

        drawGrid(canvas, boardBounds, cellSize);
        // While rows clear, the frozen snapshot is shown and the active piece is hidden, so the
        // flash lines up with the rows that were full.
        if (lineClearAnimationRunning) {
            drawLineClearBlocks(canvas, startX, startY, cellSize);
            drawLineClearFeedback(canvas, boardBounds, cellSize);
        } else {
            drawLockedBlocks(canvas, startX, startY, cellSize);
            drawActivePiece(canvas, startX, startY, cellSize);
        }

        canvas.restoreToCount(saveCount);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dpToPixels(1));
        mPaint.setColor(BOARD_BORDER_COLOR);
        canvas.drawRoundRect(boardBounds, cornerRadius, cornerRadius, mPaint);
        mPaint.setStyle(Paint.Style.FILL);

        // Redraws every frame only while running and not over; the interpolated fall position
        // needs a new frame even between ticks.
        if (mGame.isGameOver()) {
            drawGameOver(canvas, boardBounds, cornerRadius);
        } else if (mRunning) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Draws only the 10 inner vertical and 19 inner horizontal lines; the outer edge comes from
     * the border stroke.
     */
    private void drawGrid(Canvas canvas, RectF boardBounds, float cellSize) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dpToPixels(0.5f));
        mPaint.setColor(Color.argb(25, 205, 218, 235));

        for (int column = 1; column < 11; column++) {
            float x = boardBounds.left + (column * cellSize);
            canvas.drawLine(x, boardBounds.top, x, boardBounds.bottom, mPaint);
        }

        for (int row = 1; row < 20; row++) {
            float y = boardBounds.top + (row * cellSize);
            canvas.drawLine(boardBounds.left, y, boardBounds.right, y, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Locked cells are drawn at 82% brightness so the active piece stands out against them.
     */
    private void drawLockedBlocks(Canvas canvas, float startX, float startY, float cellSize) {
        for (int row = 0; row < 20; row++) {
            for (int column = 0; column < 11; column++) {
                int pieceValue = mGame.getLockedCell(row, column);
                if (pieceValue != 0) {
                    drawBlock(canvas, startX + (column * cellSize), startY + (row * cellSize), cellSize,
                        shadeColor(BLOCK_COLORS[pieceValue], 0.82f), false);
                }
            }
        }
    }

    private void drawLineClearBlocks(Canvas canvas, float startX, float startY, float cellSize) {
        if (mLineClearInfo == null) {
            return;
        }

        for (int row = 0; row < 20; row++) {
            for (int column = 0; column < 11; column++) {
                int pieceValue = mLineClearInfo.getCell(row, column);
                if (pieceValue != 0) {
                    drawBlock(canvas, startX + (column * cellSize), startY + (row * cellSize), cellSize,
                        shadeColor(BLOCK_COLORS[pieceValue], 0.82f), false);
                }
            }
        }
    }

    /**
     * Progress runs 0 to 1 over 340 ms; the sine gives three bright pulses during the flash phase.
     */
    private void drawLineClearFeedback(Canvas canvas, RectF boardBounds, float cellSize) {
        float progress = getLineClearAnimationProgress();
        float flashStrength = (float) Math.abs(Math.sin(progress * Math.PI * 3.0));

        for (int row = 0; row < 20; row++) {
            if (mLineClearInfo == null || !mLineClearInfo.isClearedRow(row)) {
                continue;
            }

            float rowTop = boardBounds.top + (row * cellSize);
            RectF rowBounds = new RectF(boardBounds.left, rowTop, boardBounds.right, rowTop + cellSize);
            // Flash the cleared rows first, then fade them into the board background
            if (progress < 0.58f) {
                // Alpha runs between 65 and 215; at progress 1/6, sin(pi/2) = 1 gives the peak of
                // 215.
                int overlayAlpha = (int) (65 + (flashStrength * 150));
                mPaint.setColor(Color.argb(overlayAlpha, 255, 255, 255));
            } else {
                // Rescales progress 0.58..1 to 0..1, so at progress 0.79 the background overlay
                // has alpha 115, and at the end it reaches 230.
                float erasePhase = (progress - 0.58f) / 0.42f;
                mPaint.setColor(Color.argb((int) (230 * erasePhase),
                    Color.red(BOARD_BACKGROUND_COLOR), Color.green(BOARD_BACKGROUND_COLOR), Color.blue(BOARD_BACKGROUND_COLOR)));
            }
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rowBounds, mPaint);
        }
    }

    private void drawActivePiece(Canvas canvas, float startX, float startY, float cellSize) {
        // Row position can be fractional during a fall, so the piece slides between rows and does
        // not jump.
        float animatedPieceY = getAnimatedPieceY();
        int color = BLOCK_COLORS[mGame.getPieceValue()];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                if (mGame.hasCurrentPieceBlock(row, column)) {
                    float blockX = startX + ((mGame.getPieceX() + column) * cellSize);
                    float blockY = startY + ((animatedPieceY + row) * cellSize);
                    // Skips blocks wholly above the board top, as with a piece just spawned partly
                    // above row 0; the clip trims any partly visible block.
                    if (blockY + cellSize > startY) {
                        drawBlock(canvas, blockX, blockY, cellSize, color, true);
                    }
                }
            }
        }
    }

    /**
     * The active flag brightens and thickens the top-left highlight so the falling piece reads
     * differently from locked cells.
     */
    private void drawBlock(Canvas canvas, float left, float top, float cellSize, int color, boolean active) {
        // The inset never drops below 1 dp, so tiny cells keep a visible gap between neighbors.
        float inset = Math.max(dpToPixels(1), cellSize * 0.065f);
        float cornerRadius = cellSize * 0.13f;
        RectF blockBounds = new RectF(left + inset, top + inset, left + cellSize - inset, top + cellSize - inset);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        canvas.drawRoundRect(blockBounds, cornerRadius, cornerRadius, mPaint);

        float bevelInset = Math.max(dpToPixels(2), cellSize * 0.15f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(active ? dpToPixels(1.5f) : dpToPixels(1));
        mPaint.setColor(Color.argb(active ? 150 : 90, 255, 255, 255));
        canvas.drawLine(blockBounds.left + bevelInset, blockBounds.top + bevelInset,
            blockBounds.right - bevelInset, blockBounds.top + bevelInset, mPaint);
        canvas.drawLine(blockBounds.left + bevelInset, blockBounds.top + bevelInset,
            blockBounds.left + bevelInset, blockBounds.bottom - bevelInset, mPaint);

        mPaint.setColor(Color.argb(85, 0, 0, 0));
        canvas.drawLine(blockBounds.left + bevelInset, blockBounds.bottom - bevelInset,
            blockBounds.right - bevelInset, blockBounds.bottom - bevelInset, mPaint);
        canvas.drawLine(blockBounds.right - bevelInset, blockBounds.top + bevelInset,
            blockBounds.right - bevelInset, blockBounds.bottom - bevelInset, mPaint);

        // mPaint is shared by every draw helper, so each one restores FILL before returning.
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Scales each channel and rounds; e.g. red 220 times 0.82 gives 180.4, which rounds to 180.
     * The 255 cap only matters for factors above 1.
     */
    private int shadeColor(int color, float factor) {
        return Color.rgb(
            Math.min(255, Math.round(Color.red(color) * factor)),
            Math.min(255, Math.round(Color.green(color) * factor)),
            Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down position is kept; the gesture is judged once, at release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchStartX = event.getX();
            mTouchStartY = event.getY();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            float deltaX = event.getX() - mTouchStartX;
            float deltaY = event.getY() - mTouchStartY;
            float threshold = SWIPE_THRESHOLD_DP * getResources().getDisplayMetrics().density;
            // At density 2 the threshold is 48 px, so a release within 48 px on both axes counts
            // as a tap and rotates.
            if (Math.abs(deltaX) < threshold && Math.abs(deltaY) < threshold) {
                enterDirection('U');
                performClick();
            } else if (Math.abs(deltaX) > Math.abs(deltaY)) {
                enterDirection(deltaX < 0 ? 'L' : 'R');
            } else {
                enterDirection(deltaY < 0 ? 'U' : 'D');
            }
            return true;
        }

        // Moves and other actions are claimed so the gesture keeps reaching this view; only cancel
        // is declined.
        return event.getAction() != MotionEvent.ACTION_CANCEL;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Also called from outside touch handling; 'U' and any unknown character reach the default
     * branch and rotate.
     */
    @Override
    public void enterDirection(char direction) {
        // During the clear animation, input is reported to the listener but not applied, so the
        // frozen snapshot cannot go out of sync with the game.
        if (isLineClearAnimationRunning()) {
            mListener.onDirectionEntered(direction);
            return;
        }

        // Any direction after game over starts a new game, and the same input then acts on the
        // fresh piece.
        if (mGame.isGameOver()) {
            mGame.reset();
            // Clears leftover animation state so the new piece does not slide from the old
            // position or show the old cleared rows.
            mPreviousPieceY = mGame.getPieceY();
            mFallAnimationStartMs = 0;
            mLineClearInfo = null;
            mListener.onScoreChanged(0);
            mListener.onLevelChanged(1);
            notifyNextPieceChanged();
        }

        mListener.onDirectionEntered(direction);

        switch (direction) {
            default:
                mGame.rotate();
                break;
            case 'R':
                mGame.moveRight();
                break;
            case 'L':
                mGame.moveLeft();
                break;
            // A soft drop follows the same path as a tick, including locking, line clears and
            // notifications, but animates over a shorter 75 ms.
            case 'D':
                int previousPieceY = mGame.getPieceY();
                int previousNextPieceValue = mGame.getNextPieceValue();
                int previousScore = mGame.getScore();
                int previousLevel = mGame.getLevel();
                mGame.moveDown();
                beginFallAnimation(previousPieceY, SOFT_DROP_ANIMATION_MS);
                captureLineClearAnimation();
                if (mGame.getNextPieceValue() != previousNextPieceValue) {
                    notifyNextPieceChanged();
                }
                notifyScoreChanged(previousScore);
                notifyLevelChanged(previousLevel);
                break;
        }
        invalidate();
    }

    @Override
    public void start() {
        // The guard keeps repeated start calls from posting a second tick chain.
        if (!mRunning) {
            mRunning = true;
            notifyNextPieceChanged();
            mListener.onLevelChanged(mGame.getLevel());
            // The first tick waits one full interval, so the piece does not drop the moment the
            // game starts.
            mHandler.postDelayed(mTickRunnable, getTickIntervalMs());
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        // Ensures the posted tick cannot run after stop, even if one was already queued.
        mHandler.removeCallbacks(mTickRunnable);
    }

    // Animates only a one-row drop; any other movement snaps to the new position
    private void beginFallAnimation(int previousPieceY, long durationMs) {
        int currentPieceY = mGame.getPieceY();
        // Exactly one row down counts as a fall; a new piece spawning at the top or any larger
        // jump resets to the current row and disables the slide.
        if (currentPieceY == previousPieceY + 1) {
            mPreviousPieceY = previousPieceY;
            mFallAnimationDurationMs = durationMs;
            mFallAnimationStartMs = SystemClock.uptimeMillis();
        } else {
            mPreviousPieceY = currentPieceY;
            mFallAnimationStartMs = 0;
        }
    }

    private float getAnimatedPieceY() {
        int currentPieceY = mGame.getPieceY();
        // Without an active animation, the exact integer row is returned.
        if (mFallAnimationStartMs == 0 || mFallAnimationDurationMs <= 0) {
            return currentPieceY;
        }

        long elapsedMs = SystemClock.uptimeMillis() - mFallAnimationStartMs;
        float progress = Math.min(1f, (float) elapsedMs / mFallAnimationDurationMs);
        // Linear blend; e.g. from row 5 to 6 over 550 ms, at 275 ms elapsed the piece draws at row
        // 5.5. Past the duration it stays at the current row.
        return mPreviousPieceY + ((currentPieceY - mPreviousPieceY) * progress);
    }

    private void captureLineClearAnimation() {
        // Each clear is reported once; taking it here keeps it from starting the animation a
        // second time.
        FallingBlocksGame.LineClearInfo lineClearInfo = mGame.consumeLineClearInfo();
        if (lineClearInfo != null) {
            mLineClearInfo = lineClearInfo;
            mLineClearAnimationStartMs = SystemClock.uptimeMillis();
            // The piece that caused the clear is hidden during the animation, so its fall slide is
            // cancelled.
            mFallAnimationStartMs = 0;
        }
    }

    /**
     * Copies the 4x4 next-piece shape into a new array, so the listener gets a grid it can keep.
     */
    private void notifyNextPieceChanged() {
        boolean[][] nextPieceMap = new boolean[4][4];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                nextPieceMap[row][column] = mGame.hasNextPieceBlock(row, column);
            }
        }
        mListener.onNextPieceChanged(mGame.getNextPieceValue(), nextPieceMap);
    }

    /**
     * Besides answering, this expires the animation by clearing mLineClearInfo once 340 ms have
     * passed, so the first caller after that resumes normal play.
     */
    private boolean isLineClearAnimationRunning() {
        if (mLineClearInfo == null) {
            return false;
        }

        if (SystemClock.uptimeMillis() - mLineClearAnimationStartMs >= LINE_CLEAR_ANIMATION_MS) {
            mLineClearInfo = null;
            return false;
        }
        return true;
    }

    /**
     * Clamped to 0..1 so the flash and erase math stays in range if called after the end time.
     */
    private float getLineClearAnimationProgress() {
        long elapsedMs = SystemClock.uptimeMillis() - mLineClearAnimationStartMs;
        return Math.min(1f, Math.max(0f, elapsedMs / (float) LINE_CLEAR_ANIMATION_MS));
    }

    /**
     * Listeners hear only real changes, comparing with the value saved before the move or tick.
     */
    private void notifyScoreChanged(int previousScore) {
        if (mGame.getScore() != previousScore) {
            mListener.onScoreChanged(mGame.getScore());
        }
    }

    private void notifyLevelChanged(int previousLevel) {
        if (mGame.getLevel() != previousLevel) {
            mListener.onLevelChanged(mGame.getLevel());
        }
    }

    private long getTickIntervalMs() {
        // e.g. level 5 gives 550 - 4*45 = 370 ms; level 10 would give 145, which is raised to 190.
        long interval = INITIAL_TICK_INTERVAL_MS - ((mGame.getLevel() - 1) * TICK_INTERVAL_DECREASE_MS);
        return Math.max(MINIMUM_TICK_INTERVAL_MS, interval);
    }

    /**
     * Dims the board, then draws a centered card holding title, score and restart text, with the
     * whole text block centered on the board.
     */
    private void drawGameOver(Canvas canvas, RectF boardBounds, float boardCornerRadius) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(175, 0, 0, 0));
        canvas.drawRoundRect(boardBounds, boardCornerRadius, boardCornerRadius, mPaint);

        float cardMaxWidth = dpToPixels(320);
        // The card is at most 320 dp wide and leaves at least 16 dp on each side of the view.
        float cardWidth = Math.min(getWidth() - dpToPixels(32), cardMaxWidth);
        // Text sizes use scaledDensity, so they follow the user's font scale, unlike the dp-based
        // sizes.
        float scale = getResources().getDisplayMetrics().scaledDensity;
        float cardGap = dpToPixels(8);
        // Keeps at least 1 px of text width so the layout builder still gets a positive width on
        // very narrow views.
        int textWidth = Math.max(1, Math.round(cardWidth - dpToPixels(40)));
        String scoreText = StringUtils.format(Locale.getDefault(), mScoreFormat, new Object[]{mGame.getScore()});

        StaticLayout titleLayout = createTextLayout(mGameOverTitle, 32 * scale, Typeface.DEFAULT_BOLD, Color.WHITE, textWidth);
        StaticLayout scoreLayout = createTextLayout(scoreText, 18 * scale, Typeface.DEFAULT, Color.WHITE, textWidth);
        StaticLayout restartLayout = createTextLayout(mRestartText, 15 * scale, Typeface.DEFAULT, Color.rgb(201, 211, 218), textWidth);

        float contentHeight = titleLayout.getHeight() + scoreLayout.getHeight() + restartLayout.getHeight() + (2 * cardGap);
        float desiredCardHeight = Math.max(dpToPixels(170), contentHeight + dpToPixels(40));
        // The card grows to fit its text, from at least 170 dp, but never beyond the board height
        // less 24 dp; on short boards text can run past the card.
        float cardHeight = Math.min(boardBounds.height() - dpToPixels(24), desiredCardHeight);
        float centerX = boardBounds.centerX();
        float centerY = boardBounds.centerY();

        RectF cardBounds = new RectF(centerX - cardWidth / 2f, centerY - cardHeight / 2f,
            centerX + cardWidth / 2f, centerY + cardHeight / 2f);
        mPaint.setColor(Color.argb(242, 29, 35, 42));
        canvas.drawRoundRect(cardBounds, dpToPixels(16), dpToPixels(16), mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dpToPixels(1));
        mPaint.setColor(Color.rgb(75, 89, 102));
        canvas.drawRoundRect(cardBounds, dpToPixels(16), dpToPixels(16), mPaint);

        // Text is centered on the board center based on its own height, not on the card's top.
        float contentStart = centerY - (contentHeight / 2f);
        float textX = cardBounds.centerX() - (textWidth / 2f);
        drawTextLayout(canvas, titleLayout, textX, contentStart);
        contentStart += titleLayout.getHeight() + cardGap;
        drawTextLayout(canvas, scoreLayout, textX, contentStart);
        contentStart += scoreLayout.getHeight() + cardGap;
        drawTextLayout(canvas, restartLayout, textX, contentStart);
    }

    private StaticLayout createTextLayout(String text, float textSizePx, Typeface typeface, int color, int width) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTextSize(textSizePx);
        textPaint.setTypeface(typeface);
        textPaint.setColor(color);
        // Wraps to the given width, centers each line, and drops the extra font padding, so the
        // measured height matches the ink used for spacing.
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .setIncludePad(false)
            .build();
    }

    /**
     * StaticLayout draws at the canvas origin, so the canvas is moved there and restored
     * afterward.
     */
    private void drawTextLayout(Canvas canvas, StaticLayout layout, float left, float top) {
        int saveCount = canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Converts density-independent units to pixels using the current display density.
     */
    private float dpToPixels(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}

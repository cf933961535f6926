/*
 * Runs a grid snake game on a custom Android view and turns touch swipes into direction
 * characters. A main-looper Handler repeatedly posts mTickRunnable. Each run advances the game
 * model, copies the pre-tick snake for interpolation and records timestamps for the move, food-pop
 * and collision animations that onDraw reads. onDraw lays out an 18 by 26 cell board and draws the
 * grid, food and snake. It keeps requesting frames while the game runs or the collision shake
 * plays, and after the shake ends it shows a game-over overlay instead. Ticks begin only after
 * start and stop when stop is called, and a direction entered after game over resets everything
 * before it is applied.
 */
package org.renvaren.app.android.common.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;

public class SnakeGameView extends View implements SecurityGameView {

	/**
	 * The tick interval starts at 220 ms and drops 15 ms for each level above 1, but never goes
	 * below 145 ms.
	 */
	private static final long INITIAL_TICK_INTERVAL_MS = 220;
	private static final long TICK_INTERVAL_DECREASE_MS = 15;
	private static final long MINIMUM_TICK_INTERVAL_MS = 145;
	private static final long FOOD_POP_ANIMATION_MS = 320;
	private static final long COLLISION_ANIMATION_MS = 520;
	/**
	 * Minimum finger travel, in dp, on either axis before a release counts as a swipe.
	 */
	private static final int SWIPE_THRESHOLD_DP = 18;
	private static final int SCREEN_BACKGROUND_COLOR = Color.rgb(24, 26, 32);
	private static final int BOARD_BACKGROUND_COLOR = Color.rgb(15, 31, 25);
	private static final int BOARD_BORDER_COLOR = Color.rgb(54, 83, 69);
	private static final int SNAKE_COLOR = Color.rgb(68, 190, 105);
	private static final int SNAKE_HEAD_COLOR = Color.rgb(93, 220, 128);
	private static final int FOOD_COLOR = Color.rgb(244, 105, 91);

	private final SnakeGame mGame = new SnakeGame();

	private final SecurityGameListener mListener;
	private final String mGameOverTitle;
	private final String mRestartText;
	private final String mScoreFormat;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Snake cells before the latest tick; drawSnake matches them to current cells by index to
	 * interpolate movement.
	 */
	private final List<SnakeGame.Cell> mPreviousSnake = new ArrayList<>();
	private boolean mRunning;
	/**
	 * Zero means no move animation, so getMoveAnimationProgress reports 1 and segments are drawn
	 * on their current cells.
	 */
	private long mMoveAnimationStartMs;
	private long mMoveAnimationDurationMs = INITIAL_TICK_INTERVAL_MS;
	private long mFoodPopAnimationStartMs;
	private long mCollisionAnimationStartMs;
	/**
	 * Food eaten on the latest tick, drawn in place of the new food until the head's slide into
	 * its cell completes.
	 */
	private SnakeGame.Cell mFoodBeingEaten;
	private float mTouchStartX;
	private float mTouchStartY;

	public SnakeGameView(Context context, SecurityGameListener listener, String gameOverTitle,
						 String restartText, String scoreFormat) {
		super(context);
		mListener = listener;
		mGameOverTitle = gameOverTitle;
		mRestartText = restartText;
		mScoreFormat = scoreFormat;
		setBackgroundColor(SCREEN_BACKGROUND_COLOR);
		setFocusable(true);
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);
		float horizontalPadding = dpToPixels(8);
		float verticalPadding = dpToPixels(16);
		float maxWidth = Math.max(0, getWidth() - (horizontalPadding * 2));
		float maxHeight = Math.max(0, getHeight() - (verticalPadding * 2));
		// The smaller of width/18 and height/26 keeps the whole board inside the padding. Example
		// at density 2 on a 360 by 640 px view: 328/18 is about 18.2 and 576/26 is about 22.2, so
		// cells are 18.2 px and the board is centred vertically.
		float cellSize = Math.min(maxWidth / 18f, maxHeight / 26f);
		// Zero or less before layout or when the view is smaller than its padding, so nothing is
		// drawn.
		if (cellSize <= 0) {
			return;
		}
		float fieldWidth = cellSize * 18f;
		float fieldHeight = cellSize * 26f;
		float left = (getWidth() - fieldWidth) / 2f;
		float top = (getHeight() - fieldHeight) / 2f;
		RectF board = new RectF(left, top, left + fieldWidth, top + fieldHeight);
		float radius = dpToPixels(12);
		boolean hasHitWall = isCollisionAnimationRunning();
		// Saved so the shake translation moves only the board and is undone before the overlay is
		// drawn.
		int boardSave = canvas.save();
		if (hasHitWall) {
			float collisionProgress = getCollisionAnimationProgress();
			// Damped shake: amplitude starts at 5 dp, falls linearly to zero and swings through
			// four sine cycles over the collision animation.
			float offset = dpToPixels(5) * (1f - collisionProgress)
					* (float) Math.sin(collisionProgress * Math.PI * 8);
			canvas.translate(offset, 0);
		}

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.argb(85, 0, 0, 0));
		RectF shadow = new RectF(board);
		shadow.offset(0, dpToPixels(3));
		canvas.drawRoundRect(shadow, radius, radius, mPaint);

		mPaint.setColor(BOARD_BACKGROUND_COLOR);
		canvas.drawRoundRect(board, radius, radius, mPaint);

		drawGrid(canvas, board, cellSize);
		drawFood(canvas, left, top, cellSize);
		drawSnake(canvas, left, top, cellSize, hasHitWall);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dpToPixels(1));
		mPaint.setColor(BOARD_BORDER_COLOR);
		canvas.drawRoundRect(board, radius, radius, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		if (hasHitWall) {
			drawCollisionFeedback(canvas, board, radius, left, top, cellSize);
		}
		canvas.restoreToCount(boardSave);

		// The overlay waits until the shake has ended, and frames are requested only while ticking
		// or shaking.
		if (mGame.isGameOver() && !hasHitWall) {
			drawGameOver(canvas, board, radius);
		} else if (mRunning || hasHitWall) {
			postInvalidateOnAnimation();
		}
	}

	private void drawGrid(Canvas canvas, RectF board, float cellSize) {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dpToPixels(0.5f));
		mPaint.setColor(Color.argb(22, 210, 235, 220));
		// Only interior lines are drawn here, because the border stroke drawn later covers the
		// edges.
		for (int column = 1; column < 18; column++) {
			float x = board.left + (column * cellSize);
			canvas.drawLine(x, board.top, x, board.bottom, mPaint);
		}
		for (int row = 1; row < 26; row++) {
			float y = board.top + (row * cellSize);
			canvas.drawLine(board.left, y, board.right, y, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
	}

	private void drawFood(Canvas canvas, float left, float top, float cellSize) {
		// While the head is still sliding toward the eaten food, the old food position stays
		// visible so the food vanishes as the head arrives.
		boolean drawingEatenFood = mFoodBeingEaten != null && getMoveAnimationProgress() < 1f;
		SnakeGame.Cell drawnFood = drawingEatenFood ? mFoodBeingEaten : mGame.getFood();
		float centerX = left + ((drawnFood.column + 0.5f) * cellSize);
		float centerY = top + ((drawnFood.row + 0.5f) * cellSize);
		long now = SystemClock.uptimeMillis();
		// Pulse swings between 0 and 1 about every 1.3 s and widens the radius by up to 0.025 of a
		// cell.
		float pulse = (float) ((Math.sin(now / 210.0) + 1.0) / 2.0);
		float baseRadius = cellSize * (0.29f + (pulse * 0.025f));
		long popElapsed = now - mFoodPopAnimationStartMs;
		float poppedRadius = baseRadius;
		// The pop start can lie in the future (a tick schedules it for the end of the move), hence
		// the elapsed >= 0 check. With 20 px cells and 160 ms elapsed, progress is 0.5 and the
		// radius gains 1.2 px.
		if (mFoodPopAnimationStartMs > 0 && popElapsed >= 0 && popElapsed < FOOD_POP_ANIMATION_MS) {
			float progress = popElapsed / (float) FOOD_POP_ANIMATION_MS;
			poppedRadius += cellSize * 0.12f * (1f - progress);
		}

		mPaint.setColor(Color.argb(38, 255, 130, 110));
		canvas.drawCircle(centerX, centerY, poppedRadius * 1.55f, mPaint);

		mPaint.setColor(Color.rgb(83, 179, 100));
		// The leaf oval sits above and right of centre and is rotated -28 degrees about the fruit.
		// It is drawn before the fruit so the fruit covers its base.
		RectF leaf = new RectF(
				centerX - (poppedRadius * 0.15f), centerY - (poppedRadius * 1.35f),
				centerX + (poppedRadius * 0.65f), centerY - (poppedRadius * 0.65f));
		canvas.save();
		canvas.rotate(-28, centerX, centerY);
		canvas.drawOval(leaf, mPaint);
		canvas.restore();

		mPaint.setColor(FOOD_COLOR);
		canvas.drawCircle(centerX, centerY, poppedRadius, mPaint);
		mPaint.setColor(Color.argb(145, 255, 255, 255));
		canvas.drawCircle(centerX - (poppedRadius * 0.3f), centerY - (poppedRadius * 0.3f),
				poppedRadius * 0.18f, mPaint);
	}

	private void drawSnake(Canvas canvas, float left, float top, float cellSize,
			boolean hasHitWall) {
		List<SnakeGame.Cell> snake = mGame.getSnake();
		float progress = getMoveAnimationProgress();
		List<PointF> centers = new ArrayList<>();
		List<Float> radii = new ArrayList<>();
		for (int index = 0; index < snake.size(); index++) {
			SnakeGame.Cell current = snake.get(index);
			// A segment with no earlier position, such as one added by growth, stays on its
			// current cell.
			SnakeGame.Cell previous = index < mPreviousSnake.size() ? mPreviousSnake.get(index) : current;
			// Linear interpolation: from column 3 to 4 at progress 0.25 gives 3.25.
			float animatedColumn = previous.column + ((current.column - previous.column) * progress);
			float animatedRow = previous.row + ((current.row - previous.row) * progress);
			centers.add(new PointF(left + ((animatedColumn + 0.5f) * cellSize),
					top + ((animatedRow + 0.5f) * cellSize)));

			// The last three segments shrink to 66, 78 and 90 percent of the 0.38-cell radius,
			// giving a pointed tail.
			int fromTail = snake.size() - index - 1;
			float taper = 1f;
			if (fromTail == 0) {
				taper = 0.66f;
			} else if (fromTail == 1) {
				taper = 0.78f;
			} else if (fromTail == 2) {
				taper = 0.9f;
			}
			radii.add(cellSize * 0.38f * taper);
		}

		mPaint.setColor(SNAKE_COLOR);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// Round-capped lines fill the gaps between segment circles. Their width is 1.72 times the
		// smaller joint radius, so they stay slightly thinner than the circles.
		for (int index = 0; index < centers.size() - 1; index++) {
			PointF start = centers.get(index);
			PointF end = centers.get(index + 1);
			mPaint.setStyle(Paint.Style.STROKE);
			float jointRadius = Math.min(radii.get(index), radii.get(index + 1));
			mPaint.setStrokeWidth(jointRadius * 1.72f);
			canvas.drawLine(start.x, start.y, end.x, end.y, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		// Drawn from tail to head so the head circle lands on top.
		for (int index = centers.size() - 1; index >= 0; index--) {
			PointF center = centers.get(index);
			int headColor = hasHitWall ? Color.rgb(255, 105, 86) : SNAKE_HEAD_COLOR;
			mPaint.setColor(index == 0 ? headColor : SNAKE_COLOR);
			canvas.drawCircle(center.x, center.y, radii.get(index), mPaint);
		}
		drawHeadDetails(canvas, centers, radii);
		// mPaint is shared by all drawing, so the cap is reset.
		mPaint.setStrokeCap(Paint.Cap.BUTT);
	}

	/**
	 * The eyes face along the line from the neck centre to the head centre.
	 */
	private void drawHeadDetails(Canvas canvas, List<PointF> centers, List<Float> radii) {
		if (centers.size() < 2) {
			return;
		}
		PointF head = centers.get(0);
		PointF neck = centers.get(1);
		float dx = head.x - neck.x;
		float dy = head.y - neck.y;
		float length = (float) Math.sqrt((dx * dx) + (dy * dy));
		// A single segment or coinciding centres give no direction, and dividing by zero is
		// avoided.
		if (length == 0) {
			return;
		}
		dx /= length;
		dy /= length;
		// (-dy, dx) is the forward vector turned 90 degrees, so side -1 and +1 put an eye on each
		// flank. Pupils sit a quarter eye radius further forward.
		float sideX = -dy;
		float sideY = dx;
		float headRadius = radii.get(0);
		float forwardOffset = headRadius * 0.30f;
		float sideOffset = headRadius * 0.34f;
		float eyeRadius = headRadius * 0.14f;
		for (int side = -1; side <= 1; side += 2) {
			float eyeX = head.x + (dx * forwardOffset) + (sideX * sideOffset * side);
			float eyeY = head.y + (dy * forwardOffset) + (sideY * sideOffset * side);
			mPaint.setColor(Color.rgb(239, 249, 241));
			canvas.drawCircle(eyeX, eyeY, eyeRadius, mPaint);
			mPaint.setColor(Color.rgb(19, 52, 32));
			canvas.drawCircle(eyeX + (dx * eyeRadius * 0.25f), eyeY + (dy * eyeRadius * 0.25f),
					eyeRadius * 0.48f, mPaint);
		}
	}

	private float getMoveAnimationProgress() {
		if (mMoveAnimationStartMs == 0) {
			return 1f;
		}
		long elapsed = SystemClock.uptimeMillis() - mMoveAnimationStartMs;
		// For example, 110 ms into a 220 ms move gives 0.5. The duration equals the tick interval,
		// so each slide ends when the next tick is due.
		return Math.min(1f, elapsed / (float) mMoveAnimationDurationMs);
	}

	private boolean isCollisionAnimationRunning() {
		// True only within 520 ms of the tick that ended the game; a restart zeroes the start
		// time.
		return mGame.isGameOver() && mCollisionAnimationStartMs > 0
				&& SystemClock.uptimeMillis() - mCollisionAnimationStartMs < COLLISION_ANIMATION_MS;
	}

	private float getCollisionAnimationProgress() {
		long elapsed = SystemClock.uptimeMillis() - mCollisionAnimationStartMs;
		return Math.min(1f, Math.max(0f, elapsed / (float) COLLISION_ANIMATION_MS));
	}

	private void drawCollisionFeedback(Canvas canvas, RectF board, float radius, float left,
			float top, float cellSize) {
		float progress = getCollisionAnimationProgress();
		// The tint has three pulses. Its alpha varies between 28 and 80 and settles toward 28,
		// while the border alpha fades from 220 to 0.
		float pulse = (float) Math.abs(Math.sin(progress * Math.PI * 3));
		int alpha = (int) (28 + (pulse * 52 * (1f - progress)));
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.argb(alpha, 255, 58, 48));
		canvas.drawRoundRect(board, radius, radius, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dpToPixels(2.5f));
		mPaint.setColor(Color.argb((int) (220 * (1f - progress)), 255, 105, 86));
		canvas.drawRoundRect(board, radius, radius, mPaint);

		List<SnakeGame.Cell> snake = mGame.getSnake();
		if (!snake.isEmpty()) {
			SnakeGame.Cell head = snake.get(0);
			float headX = left + ((head.column + 0.5f) * cellSize);
			float headY = top + ((head.row + 0.5f) * cellSize);
			// The ring grows from 0.5 to 1.7 cells around the head's cell, not its interpolated
			// position.
			float ringRadius = cellSize * (0.5f + (1.2f * progress));
			canvas.drawCircle(headX, headY, ringRadius, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true on down is needed for the matching up event to arrive here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float deltaX = event.getX() - mTouchStartX;
			float deltaY = event.getY() - mTouchStartY;
			// For example, at density 3 the threshold is 54 px. The dominant axis picks the
			// direction and ties go vertical, so dx -80 with dy 30 gives 'L'.
			float threshold = SWIPE_THRESHOLD_DP * getResources().getDisplayMetrics().density;
			if (Math.abs(deltaX) >= threshold || Math.abs(deltaY) >= threshold) {
				if (Math.abs(deltaX) > Math.abs(deltaY)) {
					enterDirection(deltaX < 0 ? 'L' : 'R');
				} else {
					enterDirection(deltaY < 0 ? 'U' : 'D');
				}
				performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			}
			// Any release counts as a click for accessibility, whether or not it was a swipe.
			return performClick();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture is dropped without steering.
			return false;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	@Override
	public void enterDirection(char direction) {
		if (isCollisionAnimationRunning()) {
			// Directions still count while the collision animation runs.
			mListener.onDirectionEntered(direction);
			return;
		}
		// After the shake, any direction restarts the game. Model and animation state are cleared,
		// the new food pops at once, and the listener gets score 0 and level 1.
		if (mGame.isGameOver()) {
			mGame.reset();
			mPreviousSnake.clear();
			mMoveAnimationStartMs = 0;
			mMoveAnimationDurationMs = INITIAL_TICK_INTERVAL_MS;
			mCollisionAnimationStartMs = 0;
			mFoodBeingEaten = null;
			mFoodPopAnimationStartMs = SystemClock.uptimeMillis();
			mListener.onScoreChanged(0);
			mListener.onLevelChanged(1);
		}
		// The listener hears the direction before the game applies it.
		mListener.onDirectionEntered(direction);
		mGame.setDirection(direction);
		invalidate();
	}

	@Override
	public void start() {
		// The guard stops a second start from posting another tick chain, which would double the
		// speed.
		if (!mRunning) {
			mRunning = true;
			mListener.onLevelChanged(mGame.getLevel());
			mHandler.postDelayed(mTickRunnable, getTickIntervalMs());
		}
	}

	@Override
	public void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mTickRunnable);
	}

	private long getTickIntervalMs() {
		// Level 4 gives 220 - 45 = 175 ms. Level 6 reaches the 145 ms floor, and level 7 would
		// give 130 but is clamped to 145.
		long speedReduction = (mGame.getLevel() - 1) * TICK_INTERVAL_DECREASE_MS;
		return Math.max(MINIMUM_TICK_INTERVAL_MS, INITIAL_TICK_INTERVAL_MS - speedReduction);
	}

	private void drawGameOver(Canvas canvas, RectF board, float radius) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.argb(175, 0, 0, 0));
		canvas.drawRoundRect(board, radius, radius, mPaint);
		// Modal width is the board width less 24 dp, capped at 320 dp. Text width is 40 dp
		// narrower but at least 1 px, as StaticLayout needs a positive width.
		float modalWidth = Math.min(board.width() - dpToPixels(24), dpToPixels(320));
		// scaledDensity makes the text follow the user's font scale.
		float fontScale = getResources().getDisplayMetrics().scaledDensity;
		float lineSpacing = dpToPixels(8);
		int textWidth = Math.max(1, Math.round(modalWidth - dpToPixels(40)));
		String scoreMessage = StringUtils.format(Locale.getDefault(), mScoreFormat,
				mGame.getScore());
		StaticLayout titleLayout = createTextLayout(mGameOverTitle, 32 * fontScale,
				Typeface.DEFAULT_BOLD, Color.WHITE, textWidth);
		StaticLayout scoreLayout = createTextLayout(scoreMessage, 18 * fontScale,
				Typeface.DEFAULT, Color.WHITE, textWidth);
		StaticLayout restartLayout = createTextLayout(mRestartText, 15 * fontScale,
				Typeface.DEFAULT, Color.rgb(201, 211, 218), textWidth);

		float contentHeight = titleLayout.getHeight() + scoreLayout.getHeight()
				+ restartLayout.getHeight() + (lineSpacing * 2);
		// Height is at least 170 dp and content plus 40 dp, but no more than the board height less
		// 24 dp.
		float modalHeight = Math.max(dpToPixels(170), contentHeight + dpToPixels(40));
		modalHeight = Math.min(board.height() - dpToPixels(24), modalHeight);
		float modalLeft = board.centerX() - (modalWidth / 2f);
		float modalTop = board.centerY() - (modalHeight / 2f);
		RectF modal = new RectF(modalLeft, modalTop, modalLeft + modalWidth,
				modalTop + modalHeight);
		mPaint.setColor(Color.argb(242, 29, 35, 42));
		canvas.drawRoundRect(modal, dpToPixels(16), dpToPixels(16), mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dpToPixels(1));
		mPaint.setColor(Color.rgb(75, 89, 102));
		canvas.drawRoundRect(modal, dpToPixels(16), dpToPixels(16), mPaint);

		// The text block is centred on the board with 8 dp between its three layouts.
		float textTop = board.centerY() - (contentHeight / 2f);
		float textLeft = modal.centerX() - (textWidth / 2f);
		drawTextLayout(canvas, titleLayout, textLeft, textTop);
		textTop += titleLayout.getHeight() + lineSpacing;
		drawTextLayout(canvas, scoreLayout, textLeft, textTop);
		textTop += scoreLayout.getHeight() + lineSpacing;
		drawTextLayout(canvas, restartLayout, textLeft, textTop);
	}

	private StaticLayout createTextLayout(String text, float size, Typeface typeface, int color,
										  int width) {
		// Each layout gets its own TextPaint because size, typeface and colour differ.
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setTextSize(size);
		paint.setTypeface(typeface);
		paint.setColor(color);
		return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(Layout.Alignment.ALIGN_CENTER)
				.setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
				.setIncludePad(false)
				.build();
	}

	private void drawTextLayout(Canvas canvas, StaticLayout layout, float left, float top) {
		// StaticLayout draws at the origin, so the canvas is moved to the target point and then
		// restored.
		int save = canvas.save();
		canvas.translate(left, top);
		layout.draw(canvas);
		canvas.restoreToCount(save);
	}

	private float dpToPixels(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	private final Runnable mTickRunnable = new Runnable() {
		@Override
		public void run() {
			if (mRunning) {
				// Captured before the tick so the move animation has start positions and score,
				// level and game-over changes can be detected.
				List<SnakeGame.Cell> previousSnake = mGame.getSnake();
				SnakeGame.Cell previousFood = mGame.getFood();
				int previousScore = mGame.getScore();
				int previousLevel = mGame.getLevel();
				boolean wasGameOver = mGame.isGameOver();
				// Cleared so food eaten on an earlier tick is not drawn again.
				mFoodBeingEaten = null;
				mGame.tick();
				// Uses the post-tick level so the slide lasts exactly until the next tick.
				mMoveAnimationDurationMs = getTickIntervalMs();
				mPreviousSnake.clear();
				mPreviousSnake.addAll(previousSnake);
				mMoveAnimationStartMs = SystemClock.uptimeMillis();
				// Only the transition into game over starts the shake; later ticks after it do not
				// restart it.
				if (!wasGameOver && mGame.isGameOver()) {
					mCollisionAnimationStartMs = mMoveAnimationStartMs;
				}
				// A score change means food was eaten. The old cell is kept for drawing, and the
				// pop of the new food starts when the move ends: a tick at 1000 ms with 205 ms
				// interval pops at 1205.
				if (mGame.getScore() != previousScore) {
					mFoodBeingEaten = previousFood;
					mFoodPopAnimationStartMs = mMoveAnimationStartMs + mMoveAnimationDurationMs;
					mListener.onScoreChanged(mGame.getScore());
				}
				if (mGame.getLevel() != previousLevel) {
					mListener.onLevelChanged(mGame.getLevel());
				}
				invalidate();
				// Reposts itself at the current level's interval. The chain ends once mRunning is
				// false, and stop also removes any pending post.
				mHandler.postDelayed(this, getTickIntervalMs());
			}
		}
	};
}

/*
 * An image button that shows a play icon while audio is paused and a pause icon while it is
 * playing. It can also draw a spinning arc while audio is preparing and, optionally, a ring that
 * fills while playing. updateButton is the entry point: it stores the state and colour, picks and
 * tints a drawable chosen by style and size, and starts or stops a Timer. Every 50 ms the timer
 * advances the angle fields on its own thread and posts invalidate to the main thread, and onDraw
 * reads those fields to draw the arcs.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import java.util.Timer;
import java.util.TimerTask;

import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;

/**
 * Image play/pause button
 */

public class PlayPauseImageButton extends AppCompatImageButton  {
    /**
     * Only a code constructor exists. resetAnimationData seeds the spinner so its first frame
     * starts at the top (270 degrees) with a 5-degree sweep.
     */
    public PlayPauseImageButton(@NonNull Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        resetAnimationData();
    }

    public AudioState getAudioState() { return mAudioState; }

    public void setAudioState(AudioState value) { mAudioState = value; }

    /**
     * The default branch covers ARROW and any other style; the size picks the 72 or 48 variant to
     * match getButtonSizeInPixels.
     */
    public int getPlayImageResId() {
        int res;
        switch (mButtonStyle) {
            case FILLED_CIRCLE:
                res = isLarge() ? R.drawable.ic_play_circle_filled_black_72 : R.drawable.ic_play_circle_filled_black_48;
                break;
            case OUTLINE_CIRCLE:
                res = isLarge() ? R.drawable.ic_play_circle_outline_black_72 : R.drawable.ic_play_circle_outline_black_48;
                break;
            case ARROW:
            default:
                res = isLarge() ? R.drawable.ic_play_arrow_black_72 : R.drawable.ic_play_arrow_black_48;
        }
        return res;
    }

    public int getPauseImageResId() {
        int res;
        switch (mButtonStyle) {
            case FILLED_CIRCLE:
                res = isLarge() ? R.drawable.ic_pause_circle_filled_black_72 : R.drawable.ic_pause_circle_filled_black_48;
                break;
            case OUTLINE_CIRCLE:
                res = isLarge() ? R.drawable.ic_pause_circle_outline_black_72 : R.drawable.ic_pause_circle_outline_black_48;
                break;
            case ARROW:
            default:
                res = isLarge() ? R.drawable.ic_pause_black_72 : R.drawable.ic_pause_black_48;
                break;
        }
        return res;
    }

    /**
     * The icon shows the action a tap would take: pause while PLAYING, play while PAUSED. Any
     * other state returns 0, which updateButton treats as "no image".
     */
    public int getImageResId() {
        int res;
        switch (getAudioState()) {
            case PLAYING:
                res = getPauseImageResId();
                break;
            case PAUSED:
                res = getPlayImageResId();
                break;
            default:
                res = 0;
        }
        return res;
    }

    public int getButtonSizeInPixels() {
        return isLarge() ? dpToPixels(72) : dpToPixels(48);
    }

    private boolean isLarge() {
        return getButtonSize() == PlayPauseButtonSize.LARGE;
    }

    /**
     * This overrides the View method, so the button reports itself clickable only in PLAYING or
     * PAUSED, and not in PREPARING or any other state.
     */
    public boolean isClickable() {
        return mAudioState == AudioState.PLAYING || mAudioState == AudioState.PAUSED;
    }

    public void updateButton(AudioState newAudioState,
                             int imageColor) {
        // The previous state is kept so that an update coming from PREPARING does not reset the
        // angles; the spinner continues and the outer ring starts from wherever mOuterAngle
        // already is.
        AudioState prevAudioState = mAudioState;

        setAudioState(newAudioState);
        setImageColor(imageColor);
        int imageResId = getImageResId();
        // stopAnimation runs only when an icon exists, so during PREPARING (resource 0) the
        // spinner timer keeps running. On the change to PLAYING the timer is stopped and then
        // restarted below only if an outer circle is set.
        if (imageResId > 0) {
            stopAnimation();
            Drawable image = ResourcesCompat.getDrawable(getResources(), imageResId, null);
            Drawable coloredImage = GraphicsUtils.setTint(image, imageColor);
            setImageDrawable(coloredImage);
        } else
            setImageDrawable(null);
        if (isAnimation()) {
            if (prevAudioState != AudioState.PREPARING)
                resetAnimationData();
            // startAnimation always creates a new Timer, so this null check keeps a second timer
            // from being scheduled alongside the first and doubling the animation speed.
            if (mTimer == null)
                startAnimation();
        }

        // The background is rebuilt on every update because setButtonStyle alone does not refresh
        // it.
        updateImageButtonSelectableBackground();
    }

    public void updateButton(AudioState newAudioState) { updateButton(newAudioState, getImageColor()); }

    public void updateImageColor(int imageColor) {
        updateButton(getAudioState(), imageColor);
    }

    /**
     * Updates the background drawable for selected/unselected behavior.
     */
    private void updateImageButtonSelectableBackground() {
        // Check if circle style; if so, just update that
        if (isCircleStyle()) {
            updateImageButtonCircularRippleBackground();
            return;
        }

        // Otherwise, use the theme's selectable item background
        Context context = getContext();
        if (context != null) {
            int[] attrs = { android.R.attr.selectableItemBackground };
            TypedArray ta = context.obtainStyledAttributes(attrs);
            // Resolves the theme's selectable background to a resource id. This is 0 if the theme
            // lacks it, and setBackgroundResource(0) then clears the background.
            int selectableItemBackgroundResId = ta.getResourceId(0, 0);
            setBackgroundResource(selectableItemBackgroundResId);
            ta.recycle();
        }
    }

    /**
     * For circular images, add an oval ripple
     */
    private void updateImageButtonCircularRippleBackground() {
        Context context = getContext();
        if (context != null) {
            // This is the fallback when the theme has no colorControlHighlight.
            int rippleColor = Color.LTGRAY;
            int[] attrs = { android.R.attr.colorControlHighlight };
            TypedArray ta = context.obtainStyledAttributes(attrs);
            rippleColor = ta.getColor(0, rippleColor);
            ta.recycle();

            // Add oval ripple to background
            GradientDrawable mask = new GradientDrawable();
            mask.setShape(GradientDrawable.OVAL);
            mask.setColor(Color.WHITE);
            Drawable d =  new RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask);
            setBackground(d);
        }
    }

    private boolean isCircleStyle() {
        return mButtonStyle == PlayPauseButtonStyle.FILLED_CIRCLE || mButtonStyle == PlayPauseButtonStyle.OUTLINE_CIRCLE;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (hasOuterCircle()) {
            Paint paint = mPaint;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPixels(6));
            // The 3 dp inset is half the 6 dp stroke width, so the whole ring stays inside the
            // view bounds.
            mRect.left = 0 + dpToPixels(3);
            mRect.top = 0 + dpToPixels(3);
            mRect.right = getWidth() - dpToPixels(3);
            mRect.bottom = getHeight() - dpToPixels(3);
            // Angles run clockwise from 3 o'clock, so 270 is 12 o'clock. For example, with
            // mOuterAngle 90 and fill true, the top-right quarter is gray and the other 270
            // degrees are light gray. The colours swap on each full turn, so the ring appears to
            // fill and then empty.
            if (mAudioState == AudioState.PLAYING) {
                paint.setColor(mOuterAngleFill ? Color.GRAY : Color.LTGRAY);
                canvas.drawArc(mRect, 270, mOuterAngle, false, paint);
                paint.setColor(mOuterAngleFill ? Color.LTGRAY : Color.GRAY);
                canvas.drawArc(mRect, 270 + mOuterAngle, 360 - mOuterAngle, false, paint);
            } else {
                paint.setColor(Color.LTGRAY);
                canvas.drawArc(mRect, 0, 360, false, paint);
            }
        }

        // While preparing, the spinner arc replaces the icon entirely because super.onDraw is
        // skipped.
        if (mAudioState == AudioState.PREPARING) {
            Paint paint = mPaint;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getStrokeWidthForAnimation());
            paint.setColor(getImageColor());
            // Set margin depending on if drawing outside circle
            int topBottomPadding = hasOuterCircle() ? dpToPixels(3) : dpToPixels(12);
            int leftRightPadding = hasOuterCircle() ? dpToPixels(3) : dpToPixels(12);
            // This shrinks the longer side so the arc's rectangle is square and the arc stays
            // circular. For example, in a 100x140 px view the extra (140-100)/2 = 20 px is added
            // to the top and bottom padding.
            if (getWidth() < getHeight())
                topBottomPadding += (getHeight() - getWidth()) / 2;
            if (getWidth() > getHeight())
                leftRightPadding += (getWidth() - getHeight()) / 2;
            mRect.left = 0 + leftRightPadding;
            mRect.top = 0 + topBottomPadding;
            mRect.right = getWidth() - leftRightPadding;
            mRect.bottom = getHeight() - topBottomPadding;
            canvas.drawArc(mRect, mStartAngle, mSweepAngle, false, paint);
        } else
            super.onDraw(canvas);
    }

    private int getStrokeWidthForAnimation() {
        return isLarge() ? dpToPixels(5) : dpToPixels(4);
    }

    private boolean isAnimation() {
        return getAudioState() == AudioState.PREPARING || (getAudioState() == AudioState.PLAYING && hasOuterCircle());
    }

    public void startAnimation() {
        if (isAnimation()) {
            // A daemon timer thread does not keep the process alive on its own.
            mTimer = new Timer(true);
            TimerTask task = new TimerTask() {
                public void run() {
                    // The sweep starts at 5 and grows by 5 per tick until it passes 300 (at 305).
                    // It then shrinks until it drops below 10 (at 5). The start angle moves 5 per
                    // tick while the sweep grows and 10 while it shrinks, so the arc's tail
                    // catches up.
                    if (mAudioState == AudioState.PREPARING) {
                        if (mSweepAngleIncrease) {
                            mSweepAngle += 5;
                            if (mSweepAngle > 300)
                                mSweepAngleIncrease = false;
                        } else {
                            mSweepAngle -= 5;
                            if (mSweepAngle < 10)
                                mSweepAngleIncrease = true;
                        }
                        mStartAngle += 5;
                        if (!mSweepAngleIncrease)
                            mStartAngle += 5; // go faster if not increasing
                        // This wraps the start angle back into range; for example, 365 becomes 5.
                        if (mStartAngle > 360)
                            mStartAngle = mStartAngle - 360;
                    }

                    if (hasOuterCircle() && mAudioState == AudioState.PLAYING) {
                        // At 5 degrees per 50 ms tick, the ring passes 360 on the 73rd tick (about
                        // 3.65 s). It then restarts at 0 with the colours swapped.
                        mOuterAngle += 5;
                        if (mOuterAngle > 360) {
                            mOuterAngle = 0;
                            mOuterAngleFill = !mOuterAngleFill;
                        }
                    }

                    // invalidate must run on the UI thread, so each tick posts it to the main
                    // looper rather than calling it from the timer thread.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
            };
            // The first run comes after 50 ms and then every 50 ms, about 20 frames per second.
            mTimer.schedule(task, 50, 50); //delay, period
        }
    }

    /**
     * mOuterAngleFill is not reset here, so the ring keeps its current colour phase.
     */
    private void resetAnimationData() {
        mStartAngle = 270;
        mSweepAngle = 5;
        mSweepAngleIncrease = true;
        mOuterAngle = 0;
    }

    public void stopAnimation()  {
        if (mTimer != null) {
            // cancel stops future runs, and purge drops the cancelled task from the queue. Setting
            // mTimer to null tells updateButton that a new timer may be started.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    public int getImageColor() {
        return mImageColor;
    }

    public void setImageColor(int value) {
        mImageColor = value;
    }

    private int dpToPixels(int dp) {
        return GraphicsUtils.dpToPixels(getContext(), dp);
    }

    /**
     * None of these setters redraw the button; the change shows on the next updateButton call.
     */
    public void setButtonStyle(PlayPauseButtonStyle value) {
        mButtonStyle = value;
    }

    public PlayPauseButtonSize getButtonSize() {
        return mButtonSize;
    }

    public void setButtonSize(PlayPauseButtonSize value) {
        mButtonSize = value;
    }

    public boolean hasOuterCircle() {
        return mOuterCircle;
    }

    public void setOuterCircle(boolean value) {
        mOuterCircle = value;
    }

    private PlayPauseButtonStyle mButtonStyle = PlayPauseButtonStyle.ARROW;
    /**
     * The button starts in PAUSED, so the first update with an icon shows the play image.
     */
    private AudioState mAudioState = AudioState.PAUSED;
    private int mImageColor = Color.GRAY;
    private PlayPauseButtonSize mButtonSize = PlayPauseButtonSize.NORMAL;
    private final Paint mPaint = new Paint();
    private final RectF mRect = new RectF();
    private Timer mTimer;
    /**
     * The angle fields are written on the timer thread and read in onDraw on the UI thread.
     */
    private int mStartAngle;
    private int mSweepAngle;
    private boolean mSweepAngleIncrease;
    private boolean mOuterCircle = false;
    private int mOuterAngle;
    private boolean mOuterAngleFill = true;
}

/*
 * Draws a play or pause button whose icon follows an AudioState, with two timer-driven animations
 * drawn onto the canvas: a spinning arc while PREPARING, and a two-tone ring that sweeps clockwise
 * from the top while PLAYING, when the outer circle is enabled. Callers set the style, size and
 * outer-circle flag, then call updateButton. updateButton picks a tinted drawable and starts or
 * stops the Timer. The timer thread advances the shared angle fields and posts invalidate to the
 * main thread, and onDraw reads those same fields.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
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

public class PlayPauseImageButton extends AppCompatImageButton {
    /**
     * Holds the current state; setAudioState only stores it, and updateButton is what refreshes
     * the icon and the animation.
     */
    private AudioState mAudioState;
    private final Paint mPaint;
    private final RectF mRect;
    private Timer mTimer;
    private boolean mOuterCircle = false;
    private PlayPauseButtonStyle mButtonStyle;
    private PlayPauseButtonSize mButtonSize;
    private int mImageColor;
    /**
     * Start and sweep of the loading arc in degrees. Canvas angles run clockwise from three
     * o'clock, so 270 is the top.
     */
    private int mStartAngle;
    private int mSweepAngle;
    private boolean mSweepAngleIncrease;
    private int mOuterAngle;
    /**
     * Picks which of the two grays leads the ring; it flips each time mOuterAngle wraps past 360.
     */
    private boolean mOuterAngleFill = true;

    public PlayPauseImageButton(@NonNull Context context) {
        super(context);
        mButtonStyle = PlayPauseButtonStyle.ARROW;
        mButtonSize = PlayPauseButtonSize.NORMAL;
        mAudioState = AudioState.PAUSED;
        mPaint = new Paint();
        mRect = new RectF();
        mImageColor = Color.GRAY;
        setScaleType(ScaleType.FIT_CENTER);
        // Sets the angles before any timer can run, so the first spinner frame starts at the top.
        resetAnimationData();
    }

    public AudioState getAudioState() {
        return mAudioState;
    }

    public void setAudioState(AudioState audioState) {
        this.mAudioState = audioState;
    }

    @DrawableRes
    public int getPlayImageResId() {
        @DrawableRes int resourceId;
        switch (mButtonStyle) {
            case FILLED_CIRCLE:
                resourceId = isLarge() ? R.drawable.ic_play_circle_filled_black_72 :
                                    R.drawable.ic_play_circle_filled_black_48;
                break;
            case OUTLINE_CIRCLE:
                resourceId = isLarge() ? R.drawable.ic_play_circle_outline_black_72 :
                                    R.drawable.ic_play_circle_outline_black_48;
                break;
            case ARROW:
            default:
                resourceId = isLarge() ? R.drawable.ic_play_arrow_black_72 :
                                    R.drawable.ic_play_arrow_black_48;
        }
        return resourceId;
    }

    @DrawableRes
    public int getPauseImageResId() {
        @DrawableRes int resourceId;
        switch (mButtonStyle) {
            case FILLED_CIRCLE:
                resourceId = isLarge() ? R.drawable.ic_pause_circle_filled_black_72 :
                                        R.drawable.ic_pause_circle_filled_black_48;
                break;
            case OUTLINE_CIRCLE:
                resourceId = isLarge() ? R.drawable.ic_pause_circle_outline_black_72 :
                                        R.drawable.ic_pause_circle_outline_black_48;
                break;
            case ARROW:
            default:
                resourceId = isLarge() ? R.drawable.ic_pause_black_72 :
                                        R.drawable.ic_pause_black_48;
        }
        return resourceId;
    }

    @DrawableRes
    public int getImageResId() {
        @DrawableRes int resourceId;
        // Only PAUSED and PLAYING have an icon (play while paused, pause while playing). Every
        // other state, such as PREPARING, yields 0, which updateButton treats as no image.
        switch (getAudioState()) {
            case PAUSED:
                resourceId = getPlayImageResId();
                break;
            case PLAYING:
                resourceId = getPauseImageResId();
                break;
            default:
                resourceId = 0;
        }
        return resourceId;
    }

    public int getButtonSizeInPixels() {
        // The 72 and 48 dp sizes match the _72 and _48 drawables chosen by isLarge.
        return isLarge() ?
                dpToPixels(72) :
                dpToPixels(48);
    }

    private boolean isLarge() {
        return getButtonSize() == PlayPauseButtonSize.LARGE;
    }

    @Override
    public boolean isClickable() {
        // Ignores setClickable, so taps count only in PLAYING or PAUSED and not, for example,
        // while preparing.
        return mAudioState == AudioState.PLAYING || mAudioState == AudioState.PAUSED;
    }

    public void updateButton(AudioState audioState, @ColorInt int imageColor) {
        AudioState prevAudioState = mAudioState;
        setAudioState(audioState);
        setImageColor(imageColor);
        @DrawableRes int imageId  = getImageResId();
        if (imageId > 0) {
            stopAnimation();
            Drawable image = ResourcesCompat.getDrawable(getResources(), imageId, null);
            image = GraphicsUtils.setTint(image, imageColor);
            setImageDrawable(image);
        } else {
            setImageDrawable(null);
        }
        if (isAnimation()) {
            // Coming from PREPARING keeps the current angles, so repeated PREPARING updates
            // continue the spinner instead of restarting it at the top.
            if (prevAudioState != AudioState.PREPARING) {
                resetAnimationData();
            }
            // The null check stops a second Timer from starting while one is running. A PREPARING
            // update has no image, so the stopAnimation above is skipped and the timer keeps
            // going.
            if (mTimer == null) {
                startAnimation();
            }
        }
        updateImageButtonSelectableBackground();
    }

    public void updateButton(AudioState audioState) {
        updateButton(audioState, getImageColor());
    }

    public void updateImageColor(@ColorInt int imageColor) {
        updateButton(getAudioState(), imageColor);
    }

    private void updateImageButtonSelectableBackground() {
        Context context = this.getContext();
        if (context != null) {
            // Set the button's background to the theme's selectable item background
            int[] attrs = new int[] { android.R.attr.selectableItemBackground };
            TypedArray typedArray = context.obtainStyledAttributes(attrs);
            final int backgroundResource = typedArray.getResourceId(0, 0);
            this.setBackgroundResource(backgroundResource);
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasOuterCircle()) {
            Paint p = mPaint;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dpToPixels(6));
            // The 6 dp stroke is centred on the path, so a 3 dp inset keeps the whole ring inside
            // the view.
            mRect.left = 0 + dpToPixels(3);
            mRect.top = 0 + dpToPixels(3);
            mRect.right = getWidth() - dpToPixels(3);
            mRect.bottom = getHeight() - dpToPixels(3);
            if (mAudioState == AudioState.PLAYING) {
                p.setColor(mOuterAngleFill ? Color.GRAY : Color.LTGRAY);
                // The first arc runs from the top through mOuterAngle degrees and the second
                // covers the rest of the circle. Swapping colors when mOuterAngleFill flips makes
                // the ring appear to repaint itself each lap.
                canvas.drawArc(mRect, 270, mOuterAngle, false, p);
                p.setColor(mOuterAngleFill ? Color.LTGRAY : Color.GRAY);
                canvas.drawArc(mRect, 270 + mOuterAngle, 360 - mOuterAngle, false, p);
            } else {
             p.setColor(Color.LTGRAY);
             canvas.drawArc(mRect, 0, 360, false, p);
            }
        }

        if (mAudioState == AudioState.PREPARING) {
            Paint p = mPaint;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(getStrokeWidthForAnimation());
            p.setColor(getImageColor());
            int topBottomMargin = hasOuterCircle() ? dpToPixels(3) : dpToPixels(12);
            int leftRightMargin = hasOuterCircle() ? dpToPixels(3) : dpToPixels(12);
            // Extra margin on the longer side makes the rect square, so the arc is a circle. For
            // example, width 200 and height 100 px add 50 to each side margin, leaving a 100 by
            // 100 square before the base inset.
            if (getWidth() < getHeight()) {
                topBottomMargin += (getHeight() - getWidth())/2;
            }
            if (getWidth() > getHeight()) {
                leftRightMargin += (getWidth() - getHeight())/2;
            }

            mRect.left = 0 + leftRightMargin;
            mRect.top = 0 + topBottomMargin;
            mRect.right = getWidth() - leftRightMargin;
            mRect.bottom = getHeight() - topBottomMargin;
            canvas.drawArc(mRect, mStartAngle, mSweepAngle, false, p);

        } else {
            // Skipped while preparing, so the spinner replaces the icon.
            super.onDraw(canvas);
        }
    }

    private int getStrokeWidthForAnimation() {
        return isLarge() ? dpToPixels(5) : dpToPixels(4);
    }

    private boolean isAnimation() {
        return getAudioState() == AudioState.PREPARING ||
                getAudioState() == AudioState.PLAYING && hasOuterCircle();
    }

    public void startAnimation() {
        if (isAnimation()) {
            // A daemon thread, so a timer left running does not keep the process alive.
            mTimer = new Timer(true);
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (mAudioState == AudioState.PREPARING) {
                        // Spiral loading animation, starting at the top.
                        // The spiral "advances" and then "retreats" again.
                        // Advancing is quicker than retreating.
                        if (mSweepAngleIncrease) {
                            // Sweep climbs from 5 to 305 in 60 ticks, then falls back below 10 in
                            // another 60 ticks.
                            mSweepAngle += 5;
                            if (mSweepAngle > 300) {
                                mSweepAngleIncrease = false;
                            }
                        } else {
                            mSweepAngle -= 5;
                            if (mSweepAngle < 10) {
                                mSweepAngleIncrease = true;
                            }
                        }
                        mStartAngle += 5;
                        if (!mSweepAngleIncrease) {
                            // While advancing, start and sweep both grow by 5, so the head moves
                            // 10 degrees a tick. While retreating, start grows by 10 and sweep
                            // shrinks by 5, so the tail catches up.
                            mStartAngle += 5;
                        }
                        // Keeps the start angle within 1 to 360 so it does not grow without limit.
                        if (mStartAngle > 360) {
                            mStartAngle -= 360;
                        }
                    }
                    if (hasOuterCircle() && mAudioState == AudioState.PLAYING) {
                        // The outer circle alternates colors.
                        // When it gets to the angle where it started, it alternates again
                        mOuterAngle += 5;
                        // The angle reaches 365 before wrapping, so one lap takes 73 ticks, about
                        // 3.65 seconds.
                        if (mOuterAngle > 360) {
                            mOuterAngle = 0;
                            mOuterAngleFill = !mOuterAngleFill;
                        }
                    }

                    // The task runs on the Timer thread, so the redraw request is posted to the
                    // main looper where view calls belong.
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    };
                    mainThread.post(myRunnable);
                }
            };
            // First tick after 50 ms, then every 50 ms, about 20 frames a second.
            mTimer.schedule(timerTask, 50, 50);
        }
    }

    private void resetAnimationData() {
        mStartAngle = 270;
        mSweepAngle = 5;
        mSweepAngleIncrease = true;
        mOuterAngle = 0;
    }

    public void stopAnimation() {
        if (mTimer != null) {
            mTimer.cancel();
            // A cancelled Timer cannot schedule again, so the field is cleared and the null check
            // in updateButton can create a new one.
            mTimer.purge();
            mTimer = null;
        }
    }

    public @ColorInt int getImageColor() {
        return mImageColor;
    }

    public void setImageColor(@ColorInt int imageColor) {
        mImageColor = imageColor;
    }

    private int dpToPixels(int dpSize) {
        return GraphicsUtils.dpToPixels(getContext(), dpSize);
    }

    public void setButtonStyle(PlayPauseButtonStyle buttonStyle) {
        this.mButtonStyle = buttonStyle;
    }

    public PlayPauseButtonSize getButtonSize() {
        return mButtonSize;
    }

    public void setButtonSize(PlayPauseButtonSize buttonSize) {
        this.mButtonSize = buttonSize;
    }

    public boolean hasOuterCircle() {
        return mOuterCircle;
    }

    public void setOuterCircle(boolean outerCircle) { this.mOuterCircle = outerCircle; }

}

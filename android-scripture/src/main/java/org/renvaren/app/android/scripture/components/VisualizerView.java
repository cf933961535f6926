/*
 * Draws 40 grey bars up from the bottom edge, each bar's height a percentage from 0 to 100 of the
 * view's height. setActive starts or stops a tick that reposts itself on the view's queue; each
 * tick changes the heights and redraws. Detaching from the window cancels the tick.
 */
package org.renvaren.app.android.scripture.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

/**
 * Equalizer-style strip of bars shown under the radio button. While active the bars move in a
 * random walk every 50 ms; when inactive they stay still. Each bar stays within 30 percent of its
 * left neighbour, and the first and last tenth of the bars taper towards the edges.
 */
public class VisualizerView extends View {
    private static final int BAR_COUNT = 40;
    private static final long TICK_MILLISECONDS = 50;

    private final int[] mBars = new int[BAR_COUNT];
    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint();
    private boolean mActive = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mActive) {
                moveBars();
                invalidate();
                postDelayed(this, TICK_MILLISECONDS);
            }
        }
    };

    public VisualizerView(Context context) {
        super(context);
        mPaint.setColor(Color.parseColor("#888888"));
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < BAR_COUNT; i++) {
            int prev = (i > 0) ? mBars[i - 1] : 0;
            int dir = mRandom.nextInt(3);
            // Starting heights follow the same walk: each bar is its left neighbour's height moved
            // up or down by 0 to 29, clamped to 0..100, and the first bar starts from 0.
            mBars[i] = (dir == 1) ? Math.min(100, prev + mRandom.nextInt(30)) :
                       (dir == 2) ? Math.max(0, prev - mRandom.nextInt(30)) : prev;
        }
    }

    public void setActive(boolean active) {
        if (active != mActive) {
            mActive = active;
            // Removing the tick before posting it again keeps at most one tick queued when the
            // view is reactivated.
            removeCallbacks(mTick);
            if (active) {
                post(mTick);
            }
        }
    }

    private void moveBars() {
        for (int i = 0; i < BAR_COUNT; i++) {
            int dir = mRandom.nextInt(3);
            int prev = (i > 0) ? mBars[i - 1] : 0;
            if (dir == 1) {
                mBars[i] += mRandom.nextInt(10);
            } else if (dir == 2) {
                mBars[i] -= mRandom.nextInt(10);
            }
            // Each step is 0 to 9. A bar more than 30 from its left neighbour is set to exactly 30
            // away (neighbour 50 with bar 85 gives 80), and the first bar is compared with 0.
            if (Math.abs(prev - mBars[i]) > 30) {
                mBars[i] = (prev > mBars[i]) ? prev - 30 : prev + 30;
            }
            mBars[i] = Math.min(100, Math.max(0, mBars[i]));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Integer division: at a width of 130 the spacing is 3 and bars are 2 wide, which leaves
        // 10 pixels empty on the right.
        int spacing = width / BAR_COUNT;
        int barWidth = (int) (spacing * 0.8);
        for (int i = 0; i < BAR_COUNT; i++) {
            int barHeight = mBars[i] * height / 100;
            // Bars 0 to 4 are scaled by (i+1)/10, from 10 to 50 percent, and bars 36 to 39 by
            // (40-i)/10, from 40 down to 10 percent.
            if (i <= BAR_COUNT / 10) {
                barHeight = barHeight * (i + 1) / 10;
            } else if (i >= BAR_COUNT * 0.9) {
                barHeight = barHeight * (BAR_COUNT - i) / 10;
            }
            canvas.drawRect(i * spacing, height - barHeight, i * spacing + barWidth, height, mPaint);
        }
    }
}

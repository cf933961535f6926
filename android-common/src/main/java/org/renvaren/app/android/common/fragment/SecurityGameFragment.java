/*
 * Base game screen built entirely in code, with a score and level panel, a game view supplied by
 * the subclass, and a pad of on-screen direction buttons. Button presses go to the game view's
 * enterDirection. Game events come back through a SecurityGameListener that updates the panel and
 * forwards entered directions to the host's OnGameAccessListener. On every root layout change,
 * updateGameLayout switches between a portrait column and a landscape layout with a side rail when
 * width and height swap, reusing the same views. The game starts in onResume and stops in onPause.
 * Subclasses provide the game view and the up-control text and description, and may enable
 * held-button repeat or show the next piece.
 */
package org.renvaren.app.android.common.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.renvaren.app.android.common.game.SecurityGameListener;
import org.renvaren.app.android.common.game.SecurityGameView;

public abstract class SecurityGameFragment extends CommonBaseFragment {

    /**
     * A held repeatable button enters its first direction on press, a second one 280 ms later,
     * then one every 75 ms; over one second that is the press plus about ten repeats.
     */
    private static final long CONTROL_REPEAT_DELAY_MS = 280;
    private static final long CONTROL_REPEAT_INTERVAL_MS = 75;

    private TextView mScoreView;
    private TextView mLevelView;
    private SecurityGameView mGameView;
    private LinearLayout mRootLayout;
    private LinearLayout mSideRail;
    private LinearLayout mControlsLayout;
    private LinearLayout mTopControls;
    private LinearLayout mBottomControls;
    private View mScorePanel;
    private View mGameViewAsView;
    /**
     * The current orientation, whether any arrangement has been built yet and a re-entry guard let
     * updateGameLayout rebuild only when the orientation actually changes.
     */
    private boolean mUsingLandscapeLayout;
    private boolean mGameLayoutInitialised;
    private boolean mUpdatingGameLayout;
    /**
     * 0 means no level has been shown since the view was created, so the first updateLevel call
     * never animates.
     */
    private int mDisplayedLevel;
    /**
     * Bound to the main looper so repeat runnables run on the UI thread, in step with the touch
     * events that start and cancel them.
     */
    private final Handler mControlRepeatHandler =
            new Handler(Looper.getMainLooper());
    private OnGameAccessListener mAccessListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The access listener is optional; if the host does not implement it, entered directions
        // are dropped.
        if (context instanceof OnGameAccessListener) {
            mAccessListener = (OnGameAccessListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so directions reported by the game after detach are not delivered to the old
        // host.
        mAccessListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(24, 26, 32));

        mScoreView = new TextView(context);
        mScoreView.setGravity(Gravity.CENTER);
        mScoreView.setTextColor(Color.WHITE);
        mScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int badgePadding = dpToPixels(8);
        int horizontalPadding = dpToPixels(16);
        mScoreView.setPadding(horizontalPadding, badgePadding, horizontalPadding, badgePadding);
        GradientDrawable scoreShape = new GradientDrawable();
        scoreShape.setColor(Color.rgb(31, 37, 45));
        scoreShape.setCornerRadius(dpToPixels(16));
        scoreShape.setStroke(dpToPixels(1), Color.rgb(57, 67, 79));
        mScoreView.setBackground(scoreShape);
        // Score and level text are set before createScorePanel so the panel measures with real
        // content; level 1 shows without animation because mDisplayedLevel is still 0.
        updateScore(0);

        mLevelView = new TextView(context);
        mLevelView.setGravity(Gravity.CENTER);
        mLevelView.setTextColor(Color.rgb(218, 227, 233));
        mLevelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mLevelView.setTypeface(Typeface.DEFAULT_BOLD);
        mLevelView.setPadding(dpToPixels(14), badgePadding, dpToPixels(14), badgePadding);
        updateLevel(1);

        mScorePanel = createScorePanel(context, mScoreView, mLevelView);

        // Bridges game events into the fragment: directions go to the host, score and level go to
        // the panel, and the next piece goes to the overridable hook.
        SecurityGameListener listener = new SecurityGameListener() {
            @Override
            public void onDirectionEntered(char direction) {
                if (mAccessListener != null) {
                    mAccessListener.onGameDirectionEntered(direction);
                }
            }
            @Override
            public void onScoreChanged(int score) {
                updateScore(score);
            }
            @Override
            public void onLevelChanged(int level) {
                updateLevel(level);
            }
            @Override
            public void onNextPieceChanged(int value, boolean[][] shape) {
                SecurityGameFragment.this.onNextPieceChanged(value, shape);
            }
        };
        View gameView = createGameView(context, listener);
        // createGameView must return a SecurityGameView, otherwise this cast throws
        // ClassCastException.
        mGameView = (SecurityGameView) gameView;
        mGameViewAsView = gameView;

        LinearLayout controls = new LinearLayout(context);
        mControlsLayout = controls;
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        int productionControlPadding = dpToPixels(8);
        controls.setPadding(productionControlPadding, productionControlPadding,
                productionControlPadding, productionControlPadding);
        // Use the navigation-bar inset (not systemBars, which includes the status bar)
        // so the controls rest just above the nav bar.
        ViewCompat.setOnApplyWindowInsetsListener(controls, (v, insets) -> {
            Insets navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(productionControlPadding, productionControlPadding,
                    productionControlPadding, productionControlPadding + navBar.bottom);
            return insets;
        });

        // The up row holds spacer, up button, spacer, each with weight 1, so the up button takes
        // the middle third, directly above the down button in the row below.
        LinearLayout topControls = new LinearLayout(context);
        mTopControls = topControls;
        topControls.setGravity(Gravity.CENTER);
        // Forced left-to-right so the left and right arrows keep their screen positions in
        // right-to-left locales.
        ViewCompat.setLayoutDirection(topControls, ViewCompat.LAYOUT_DIRECTION_LTR);
        addControlSpacer(topControls);
        addControl(topControls, getUpControlText(), 'U', getUpControlDescriptionId());
        addControlSpacer(topControls);
        // Each row is 76dp high, matching a 68dp button plus 4dp margins above and below; the
        // width is replaced by updateGameLayout.
        controls.addView(topControls, new LinearLayout.LayoutParams(getControlRowWidth(),
                dpToPixels(76)));

        LinearLayout bottomControls = new LinearLayout(context);
        mBottomControls = bottomControls;
        bottomControls.setGravity(Gravity.CENTER);
        ViewCompat.setLayoutDirection(bottomControls, ViewCompat.LAYOUT_DIRECTION_LTR);
        addControl(bottomControls, "\u2190", 'L', "Game_Left");
        addControl(bottomControls, "\u2193", 'D', "Game_Down");
        addControl(bottomControls, "\u2192", 'R', "Game_Right");
        controls.addView(bottomControls, new LinearLayout.LayoutParams(getControlRowWidth(),
                dpToPixels(76)));

        mRootLayout = layout;
        // The first arrangement uses the display size so the views are placed before the root has
        // been measured; the layout listener then refines it using the root's real size.
        int initialWidth = getResources().getDisplayMetrics().widthPixels;
        int initialHeight = getResources().getDisplayMetrics().heightPixels;
        updateGameLayout(initialWidth, initialHeight);
        layout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                          oldBottom) -> updateGameLayout(right - left,
                                                  bottom - top));

        // Only side insets go on the root; adding the bottom nav-bar inset here as well would
        // double the gap under the controls.
        ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> {
            Insets navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // The bottom inset is applied by the controls container.
            v.setPadding(navBar.left, 0, navBar.right, 0);
            return insets;
        });
        ViewCompat.requestApplyInsets(controls);
        ViewCompat.requestApplyInsets(layout);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGameView != null) {
            mGameView.start();
        }
    }

    @Override
    public void onPause() {
        // Pending repeat runnables are cancelled first, so a button held during pause does not
        // keep entering directions.
        mControlRepeatHandler.removeCallbacksAndMessages(null);
        if (mGameView != null) {
            mGameView.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // These references point into the destroyed hierarchy; the reset flag and level force a
        // full rebuild and no level-up animation when onCreateView runs again.
        mGameView = null;
        mScoreView = null;
        mLevelView = null;
        mRootLayout = null;
        mSideRail = null;
        mControlsLayout = null;
        mTopControls = null;
        mBottomControls = null;
        mScorePanel = null;
        mGameViewAsView = null;
        mGameLayoutInitialised = false;
        mDisplayedLevel = 0;
        super.onDestroyView();
    }

    protected abstract View createGameView(Context context, SecurityGameListener listener);

    protected abstract String getUpControlText();

    protected abstract String getUpControlDescriptionId();

    /**
     * Default panel puts the score on the left with weight 1, then a 1dp by 32dp separator, then
     * the level at its natural width.
     */
    protected View createScorePanel(Context context, TextView scoreView, TextView levelView) {
        LinearLayout hud = new LinearLayout(context);
        hud.setOrientation(LinearLayout.HORIZONTAL);
        hud.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable hudShape = new GradientDrawable();
        hudShape.setColor(Color.rgb(31, 37, 45));
        hudShape.setCornerRadius(dpToPixels(16));
        hudShape.setStroke(dpToPixels(1), Color.rgb(57, 67, 79));
        hud.setBackground(hudShape);
        // The panel draws the rounded background, so the badge drawable set in onCreateView is
        // replaced with transparency to avoid a box inside a box.
        scoreView.setBackgroundColor(Color.TRANSPARENT);
        scoreView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        hud.addView(scoreView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        View separator = new View(context);
        separator.setBackgroundColor(Color.rgb(57, 67, 79));
        hud.addView(separator, new LinearLayout.LayoutParams(dpToPixels(1), dpToPixels(32)));
        hud.addView(levelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return hud;
    }

    /**
     * Default does nothing; subclasses override it to show the upcoming piece.
     */
    protected void onNextPieceChanged(int value, boolean[][] shape) {
    }

    /**
     * Default false, so every control uses the single-press handler unless a subclass opts in per
     * direction.
     */
    protected boolean isRepeatableDirection(char direction) {
        return false;
    }

    private void addControl(LinearLayout controls, String text, final char direction,
                            String contentDescriptionId) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        button.setTextColor(Color.rgb(238, 244, 247));
        button.setPadding(0, 0, 0, 0);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setBackground(createControlBackground());
        ViewCompat.setElevation(button, dpToPixels(2));
        button.setContentDescription(getString(contentDescriptionId));
        // Haptic feedback and the single direction entry happen here; the touch handlers call
        // performClick on press, so the move happens on touch-down, not on release.
        button.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            if (mGameView != null) {
                mGameView.enterDirection(direction);
            }
        });
        // Both touch handlers consume every event, so the view's normal click on release never
        // fires and each press enters exactly one direction before any repeats.
        if (isRepeatableDirection(direction)) {
            button.setOnTouchListener((v, event) -> handleRepeatingControl(button, direction,
                    event));
        } else {
            button.setOnTouchListener((v, event) -> handleImmediateControl(button, event));
        }
        // Width 0 with weight 1 shares the row equally among buttons and spacers, and the 68dp
        // height plus 4dp margins fills the 76dp row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                dpToPixels(68), 1);
        int margin = dpToPixels(4);
        params.setMargins(margin, margin, margin, margin);
        controls.addView(button, params);
    }

    private void addControlSpacer(LinearLayout controls) {
        View spacer = new View(requireContext());
        controls.addView(spacer, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * The screen width minus 16dp of padding, capped at 360dp; on a 400dp-wide screen the row is
     * 360dp, on a 300dp screen it is 284dp.
     */
    private int getControlRowWidth() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int availableWidth = screenWidth - dpToPixels(16);
        return Math.min(availableWidth, dpToPixels(360));
    }

    private void updateGameLayout(int width, int height) {
        // Skips nested calls during a rebuild, calls after onDestroyView and zero-size layouts
        // before measurement.
        if (mUpdatingGameLayout || mRootLayout == null || width <= 0 || height <= 0) {
            return;
        }
        // Any layout wider than tall uses the side rail. Example at 3 px per dp, 2400x1080: rail =
        // min(max(660, 864), 1080, 1200) = 864px, and controls = min(1080, 864 - 48) = 816px.
        boolean wideLayout = width > height;
        int sideRailWidth = getLandscapeSideRailWidth(width);
        int effectiveControlWidth = wideLayout ? sideRailWidth : width;
        int controlsWidth = Math.min(dpToPixels(360),
                Math.max(0, effectiveControlWidth - dpToPixels(16)));
        // Row widths are updated on every call, even when no rebuild follows, so they track size
        // changes within the same orientation.
        updateControlRowWidth(mTopControls, controlsWidth);
        updateControlRowWidth(mBottomControls, controlsWidth);
        // With the orientation unchanged, only the rail width is adjusted and setLayoutParams is
        // called only when it differs, which avoids a layout loop from the change listener.
        if (mGameLayoutInitialised && mUsingLandscapeLayout == wideLayout) {
            if (wideLayout && mSideRail != null) {
                LinearLayout.LayoutParams railParams =
                        (LinearLayout.LayoutParams) mSideRail.getLayoutParams();
                if (railParams != null && railParams.width != sideRailWidth) {
                    railParams.width = sideRailWidth;
                    mSideRail.setLayoutParams(railParams);
                }
            }
            return;
        }

        mUpdatingGameLayout = true;
        try {
            // Views must be removed from their current parent before being added elsewhere, or
            // addView throws; this covers the panel moving between the root and the rail.
            detachFromParent(mScorePanel);
            detachFromParent(mGameViewAsView);
            detachFromParent(mControlsLayout);
            mRootLayout.removeAllViews();
            // The rail is created lazily and kept between rebuilds; onDestroyView nulls it because
            // it held views from the old hierarchy.
            if (mSideRail == null) {
                mSideRail = new LinearLayout(requireContext());
                mSideRail.setOrientation(LinearLayout.VERTICAL);
                mSideRail.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                mSideRail.removeAllViews();
            }

            LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int scoreMargin = dpToPixels(16);
            scoreParams.setMargins(scoreMargin, scoreMargin, scoreMargin, 0);

            if (wideLayout) {
                mRootLayout.setOrientation(LinearLayout.HORIZONTAL);
                mRootLayout.addView(mGameViewAsView,
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                // In the rail, the score sits at the top and two weight-1 spacers center the
                // controls vertically in the remaining height.
                mSideRail.addView(mScorePanel, scoreParams);
                mSideRail.addView(new View(requireContext()), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                mSideRail.addView(mControlsLayout, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                mSideRail.addView(new View(requireContext()), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                mRootLayout.addView(mSideRail, new LinearLayout.LayoutParams(sideRailWidth,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                mRootLayout.setOrientation(LinearLayout.VERTICAL);
                // Portrait stacks score, game view and controls; the game view's weight 1 with
                // zero height gives it all leftover height.
                mRootLayout.addView(mScorePanel, scoreParams);
                mRootLayout.addView(mGameViewAsView,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                0, 1));
                mRootLayout.addView(mControlsLayout,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            mUsingLandscapeLayout = wideLayout;
            mGameLayoutInitialised = true;
            // The controls may have moved to a new parent, so insets are requested again to
            // reapply the nav-bar bottom padding.
            ViewCompat.requestApplyInsets(mControlsLayout);
        } finally {
            mUpdatingGameLayout = false;
        }
    }

    /**
     * Target is 36% of the width but at least 220dp, then capped at 360dp and at half the width,
     * so the half-width cap wins on narrow landscape screens.
     */
    private int getLandscapeSideRailWidth(int screenWidth) {
        int targetWidth = Math.max(dpToPixels(220), Math.round(screenWidth * 0.36f));
        targetWidth = Math.min(targetWidth, dpToPixels(360));
        return Math.min(targetWidth, screenWidth / 2);
    }

    /**
     * Only existing layout params are changed; rows without params yet are left as they are.
     */
    private void updateControlRowWidth(LinearLayout controls, int width) {
        if (controls != null) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) controls.getLayoutParams();
            if (params != null) {
                params.width = width;
                controls.setLayoutParams(params);
            }
        }
    }

    private void detachFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private StateListDrawable createControlBackground() {
        StateListDrawable controlBackground = new StateListDrawable();
        controlBackground.addState(new int[]{android.R.attr.state_pressed},
                createControlShape(Color.rgb(70, 84, 99), Color.rgb(122, 144, 164)));
        controlBackground.addState(new int[]{},
                createControlShape(Color.rgb(43, 51, 61), Color.rgb(78, 93, 108)));
        return controlBackground;
    }

    private GradientDrawable createControlShape(int fillColor, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(dpToPixels(18));
        shape.setColor(fillColor);
        shape.setStroke(dpToPixels(1), strokeColor);
        return shape;
    }

    private boolean handleRepeatingControl(Button button, char direction, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Any repeat still pending from an earlier press is cancelled, so only one repeat
            // chain runs at a time.
            mControlRepeatHandler.removeCallbacksAndMessages(null);
            button.setPressed(true);
            button.performClick();
            Runnable repeat = new Runnable() {
                @Override
                public void run() {
                    // The chain ends itself once the button is released or the view is destroyed,
                    // even if a removal was missed.
                    if (!button.isPressed() || mGameView == null) {
                        return;
                    }
                    mGameView.enterDirection(direction);
                    mControlRepeatHandler.postDelayed(this, CONTROL_REPEAT_INTERVAL_MS);
                }
            };
            mControlRepeatHandler.postDelayed(repeat, CONTROL_REPEAT_DELAY_MS);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            button.setPressed(false);
            mControlRepeatHandler.removeCallbacksAndMessages(null);
            return true;
        }
        // Move and other events are also consumed so the button keeps its pressed state while the
        // finger drags.
        return true;
    }

    private boolean handleImmediateControl(Button button, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            button.setPressed(true);
            button.performClick();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            button.setPressed(false);
            return true;
        }
        return true;
    }

    /**
     * Null after onDestroyView, so late score callbacks from the game are ignored.
     */
    private void updateScore(int score) {
        if (mScoreView != null) {
            mScoreView.setText(getStringFormat("Game_Score", score));
        }
    }

    private void updateLevel(int level) {
        if (mLevelView != null) {
            // Only a rise over an already displayed level animates: 2 to 3 pulses, while the first
            // value after creation or a drop from 3 to 1 does not.
            boolean levelUp = mDisplayedLevel > 0 && level > mDisplayedLevel;
            mDisplayedLevel = level;
            mLevelView.setText(getStringFormat("Game_Level", level));
            if (levelUp) {
                // Any running animation is cancelled before the start values are set, so rapid
                // level-ups restart the pulse cleanly from 1.14x scale and 0.65 alpha.
                mLevelView.animate().cancel();
                mLevelView.setScaleX(1.14f);
                mLevelView.setScaleY(1.14f);
                mLevelView.setAlpha(0.65f);
                mLevelView.animate()
                        .scaleX(1)
                        .scaleY(1)
                        .alpha(1)
                        .setDuration(420)
                        .start();
            }
        }
    }

    /**
     * Implemented by the host activity to receive every direction the game reports as entered.
     */
    public interface OnGameAccessListener {
        void onGameDirectionEntered(char direction);
    }
}

package org.renvaren.app.builder.common.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Compact spinner + label used while waiting for something to load.
 *
 * <p>The spinner is delayed by {@link #SHOW_DELAY_MS} so that fast loads don't
 * visibly flash a spinner. Call {@link #startLoading(String)} when entering the
 * loading state and {@link #stopLoading()} when the data has arrived (hides
 * spinner + label, freeing layout space).</p>
 */
public class LoadingStatusPanel extends JPanel {
	/** Delay before the spinner becomes visible - fast loads stay invisible. */
	private static final int SHOW_DELAY_MS = 300;

	/**
	 * Children are added in this order (bar, gap, label, gap, button) and FlowLayout keeps that
	 * left-to-right order.
	 */
	private final JProgressBar mProgressBar;
	private final JLabel mLabel;
	private final JButton mBtnRetry;
	private final Component mProgressGap;
	private final Component mRetryGap;
	/** Delays showing the spinner; a swing Timer so it can be restarted. */
	private final Timer mShowTimer;
	private Runnable mRetryAction;
	/** Tracks whether the panel is currently expected to show a progress bar. */
	private boolean mLoading;

	/**
	 * @param settings Used to color the spinner with the program color.
	 * @param centered {@code true} to center the content; {@code false} to
	 *                 anchor it at the leading edge.
	 */
	public LoadingStatusPanel(Settings settings, boolean centered) {
		super(new FlowLayout(centered ? FlowLayout.CENTER : FlowLayout.LEADING, 0, 0));
		setOpaque(false);
		mProgressBar = new JProgressBar();
		mProgressBar.setIndeterminate(true);
		mProgressBar.setForeground(settings.getProgramColor());
		// Keep the bar compact: about ten 'm' widths long.
		int prefWidth = getFontMetrics(getFont()).charWidth('m') * 10;
		mProgressBar.setPreferredSize(new Dimension(prefWidth, mProgressBar.getPreferredSize().height));
		add(mProgressBar);
		// Gap is one tenth of the bar width, about one 'm' wide.
		mProgressGap = Box.createHorizontalStrut(prefWidth / 10);
		add(mProgressGap);
		mLabel = new JLabel();
		add(mLabel);
		mRetryGap = Box.createHorizontalStrut(prefWidth / 10);
		add(mRetryGap);
		mBtnRetry = new JButton(StringManager.INSTANCE.getString("Button_Retry"));
		mBtnRetry.addActionListener(e -> retry());
		add(mBtnRetry);
		// Fires once per restart; restarting on each startLoading pushes the spinner back by the
		// full delay.
		mShowTimer = new Timer(SHOW_DELAY_MS, e -> showProgress());
		mShowTimer.setRepeats(false);
		// Everything starts hidden, so an idle panel takes no room.
		hideAll();
	}

	/**
	 * Begin a loading cycle. Shows the spinner after a short delay so fast
	 * loads don't flash.
	 */
	public void startLoading(String message) {
		mLoading = true;
		// Clearing the callback stops a Retry click from an earlier failure running after a new
		// load has begun.
		mRetryAction = null;
		mBtnRetry.setVisible(false);
		mRetryGap.setVisible(false);
		mLabel.setText(message);
		mLabel.setToolTipText(null);
		// The label may still carry the failure color from showFailure, so restore the normal
		// foreground.
		mLabel.setForeground(javax.swing.UIManager.getColor("Label.foreground"));
		if (mProgressBar.isVisible()) {
			// Already showing animation - just update the message.
			mLabel.setVisible(true);
		} else {
			// The message waits for the spinner, so a fast load shows neither.
			mLabel.setVisible(false);
			mShowTimer.restart();
		}
		revalidate();
		repaint();
	}

	/** End the loading cycle. Hides the spinner and label, freeing layout space. */
	public void stopLoading() {
		mLoading = false;
		mRetryAction = null;
		// Stopping the timer keeps a pending tick from showing the spinner after the load ended.
		mShowTimer.stop();
		hideAll();
	}

	/**
	 * Show a failure message in place of the spinner, in a distinct color. The
	 * full message is also set as the tooltip.
	 *
	 * <p>Optionally accepts a retry callback; if non-null, a Retry button
	 * appears next to the error label and clicking it invokes the callback.
	 * The caller is responsible for restarting the loading cycle (typically
	 * by calling {@link #startLoading(String)} from within the callback).</p>
	 */
	public void showFailure(String message, Runnable retryAction) {
		mLoading = false;
		// Stopping the timer keeps the spinner from appearing over the failure message.
		mShowTimer.stop();
		mRetryAction = retryAction;
		mProgressBar.setVisible(false);
		mProgressGap.setVisible(false);
		mLabel.setText(message);
		// Always supply a tooltip in case the toolbar truncates the message.
		mLabel.setToolTipText(message);
		mLabel.setForeground(getFailureColor());
		mLabel.setVisible(true);
		// With a null callback the Retry button and its gap stay hidden.
		mBtnRetry.setVisible(retryAction != null);
		mRetryGap.setVisible(retryAction != null);
		revalidate();
		repaint();
	}

	public boolean isLoading() {
		return mLoading;
	}

	private void showProgress() {
		// Only display if still expected to be loading - avoids flashing the
		// spinner if stopLoading() was called in the small window between
		// startLoading() and the timer firing on the EDT.
		if (mLoading) {
			mProgressBar.setVisible(true);
			mProgressGap.setVisible(true);
			mLabel.setVisible(true);
			revalidate();
			repaint();
		}
	}

	/**
	 * Reads the callback into a local, so a callback that calls startLoading and clears the field
	 * does not affect this run.
	 */
	private void retry() {
		Runnable action = mRetryAction;
		if (action != null) {
			action.run();
		}
	}

	private void hideAll() {
		mProgressBar.setVisible(false);
		mProgressGap.setVisible(false);
		mLabel.setVisible(false);
		mBtnRetry.setVisible(false);
		mRetryGap.setVisible(false);
		revalidate();
		repaint();
	}

	/**
	 * Pick a visible failure color based on the brightness of the panel background.
	 */
	private Color getFailureColor() {
		Color bg = javax.swing.UIManager.getColor("Panel.background");
		// A missing background color counts as light.
		boolean isDark = bg != null && ColorStringUtils.isDark(bg);
		// Two-tone failure palette: a softer red on dark backgrounds, saturated red on light.
		return isDark ? new Color(0xFF, 0x78, 0x78) : new Color(0xC8, 0x00, 0x00);
	}
}

package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.PreviewLanguageChooser;
import org.renvaren.app.builder.common.components.ViewerWidthIcon;
import org.renvaren.app.builder.common.components.icons.ArrowBackIcon;
import org.renvaren.app.builder.common.components.icons.OpenInNewIcon;
import org.renvaren.app.builder.common.components.icons.RefreshIcon;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

/**
 * Shared preview viewer panel: the phone and desktop width toggles, the full screen button,
 * and the viewer itself. Each app viewer adds its own controls through
 * {@link #addToButtons(JComponent)}.
 */
public class PhonePreviewPanel extends BasePanel {

	/** Content width used by the phone width button. */
	public static final int CONTENT_WIDTH_PHONE = 360;
	/** Content width used by the desktop width button. */
	public static final int CONTENT_WIDTH_DESKTOP = 800;
	/** Screen height of the phone shown at phone width. */
	public static final int SCREEN_HEIGHT_PHONE = 720;

	private static final int BUTTON_SIDE_MARGIN = 6;

	private final ViewerPanel mViewer;
	private final JPanel mButtons;
	private final JPanel mButtonsRow;
	private final JPanel mWidthButtons;
	private final int mButtonHeight;
	/**
	 * Starting at phone width means the phone toggle is selected and a phone frame is shown.
	 */
	private int mContentMaxWidth = CONTENT_WIDTH_PHONE;
	/**
	 * Kept so updateZoom only calls the viewer when the zoom really changes.
	 */
	private double mZoom = 1.0;
	private boolean mLandscape = false;
	private Runnable mWidthChangeListener;

	public PhonePreviewPanel(Settings settings, ViewerPanel viewer) {
		super(settings);
		mViewer = viewer;
		// The viewer asks whether a phone frame is shown, i.e. whether phone width is selected.
		mViewer.setPhoneShown(this::isPhoneWidth);
		// Forcing a button height keeps the icon buttons, the width toggles and the combo boxes
		// on one line.
		mButtonHeight = new JButton(" ").getPreferredSize().height;

		// Both toggles are built after mButtonHeight is set, since they copy its height.
		JToggleButton btnPhoneWidth = buildWidthButton(true);
		JToggleButton btnDesktopWidth = buildWidthButton(false);
		// The group makes the two toggles exclusive, so exactly one width is selected.
		ButtonGroup widthButtons = new ButtonGroup();
		widthButtons.add(btnPhoneWidth);
		widthButtons.add(btnDesktopWidth);
		mWidthButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		mWidthButtons.add(btnPhoneWidth);
		mWidthButtons.add(Box.createHorizontalStrut(dialogUnitXToPixels(3)));
		mWidthButtons.add(btnDesktopWidth);

		mButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		mButtons.add(mWidthButtons);

		mButtonsRow = new JPanel(new BorderLayout());
		mButtonsRow.setBorder(new EmptyBorder(BUTTON_SIDE_MARGIN, BUTTON_SIDE_MARGIN,
				0, BUTTON_SIDE_MARGIN));
		mButtonsRow.add(mButtons, BorderLayout.CENTER);
		mButtonsRow.add(buildFullScreenButton(), BorderLayout.EAST);

		setLayout(new BorderLayout());
		add(mButtonsRow, BorderLayout.NORTH);
		add(mViewer, BorderLayout.CENTER);

		// Resizing the viewer changes how much of the phone frame fits, so the zoom is recomputed.
		mViewer.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateZoom();
			}
		});
	}

	/**
	 * Add an app specific control after the width buttons.
	 * @param component the control to add
	 */
	public void addToButtons(JComponent component) {
		mButtons.add(Box.createHorizontalStrut(dialogUnitXToPixels(9)));
		mButtons.add(component);
	}

	/**
	 * Take the width toggles so the app can place them in its toolbar instead of this
	 * panel's own button row, which is removed from the panel.
	 * @return the width toggles
	 */
	public JComponent getWidthButtonsForToolbar() {
		// The row is dropped and the toggles taken out of it, so they have only one parent once
		// the toolbar adds them.
		remove(mButtonsRow);
		mButtons.remove(mWidthButtons);
		return mWidthButtons;
	}

	public JButton buildFullScreenButton() {
		return FullScreenViewer.buildFullScreenButton(mViewer, mButtonHeight);
	}

	public JButton buildRefreshButton(Runnable action) {
		return buildIconButton(new RefreshIcon(), getString("Button_Refresh"), action);
	}

	public JButton buildViewInBrowserButton(Runnable action) {
		return buildIconButton(new OpenInNewIcon(), getString("Button_View_In_Browser"), action);
	}

	/**
	 * Create a back button running the given action.
	 */
	public JButton buildBackButton(Runnable action) {
		return buildIconButton(new ArrowBackIcon(), getString("Button_Back"), action);
	}

	/**
	 * Create a language chooser around the given combo box, sized to match the other buttons.
	 * @param combo the language combo box
	 */
	public PreviewLanguageChooser buildLanguageChooser(JComboBox<?> combo) {
		return new PreviewLanguageChooser(combo, getString("Language"), mButtonHeight,
				BUTTON_SIDE_MARGIN);
	}

	private JButton buildIconButton(Icon icon, String toolTip, Runnable action) {
		JButton button = new JButton(icon);
		// Same margins and forced height as the width toggles so every control lines up.
		button.setMargin(new Insets(2, 6, 2, 6));
		button.setToolTipText(toolTip);
		button.addActionListener(e -> action.run());
		Dimension buttonSize = button.getPreferredSize();
		buttonSize.height = mButtonHeight;
		button.setPreferredSize(buttonSize);
		button.setMinimumSize(buttonSize);
		return button;
	}

	/**
	 * Set whether the preview is in landscape, which changes how the phone is zoomed to fit.
	 * @param landscape true when the preview is in landscape
	 */
	public void setLandscape(boolean landscape) {
		if (landscape != mLandscape) {
			mLandscape = landscape;
			updateZoom();
		}
	}

	/** Set a listener told whenever the phone or desktop width button changes the viewer width. */
	public void setWidthChangeListener(Runnable listener) {
		mWidthChangeListener = listener;
	}

	public ViewerPanel getViewer() {
		return mViewer;
	}

	public int getContentMaxWidth() {
		return mContentMaxWidth;
	}

	/** Screen height matched to the width: the phone screen height at phone width, else 0. */
	public int getScreenHeight() {
		// A height of 0 at desktop width tells the page there is no fixed screen height.
		return isPhoneWidth() ? SCREEN_HEIGHT_PHONE : 0;
	}

	private boolean isPhoneWidth() {
		return mContentMaxWidth == CONTENT_WIDTH_PHONE;
	}

	// phoneWidth: true for the phone width toggle, false for the desktop width toggle.
	private JToggleButton buildWidthButton(boolean phoneWidth) {
		int width = phoneWidth ? CONTENT_WIDTH_PHONE : CONTENT_WIDTH_DESKTOP;
		JToggleButton button = new JToggleButton(new ViewerWidthIcon(phoneWidth));
		button.setMargin(new Insets(2, 6, 2, 6));
		button.setFocusable(false);
		button.setSelected(mContentMaxWidth == width);
		button.setToolTipText(getString(phoneWidth ? "Viewer_Phone_Width" : "Viewer_Desktop_Width"));
		Dimension buttonSize = button.getPreferredSize();
		buttonSize.height = mButtonHeight;
		button.setPreferredSize(buttonSize);
		button.setMinimumSize(buttonSize);
		button.addActionListener(e -> {
			// Clicking the already selected toggle does nothing, so the viewer is not told twice.
			if (width != mContentMaxWidth) {
				mContentMaxWidth = width;
				// The page is told before the zoom changes, and the listener runs last, after the
				// viewer width is set.
				mViewer.runJavaScriptLater("setContentMaxWidth(" + width + ", "
						+ getScreenHeight() + ");");
				updateZoom();
				if (mWidthChangeListener != null) {
					mWidthChangeListener.run();
				}
			}
		});
		return button;
	}

	/**
	 * Pick the zoom so the whole phone frame (see PhonePreviewHtml) fits within the viewer
	 * height. The zoom is floored to steps of .01 and is never below 0.5 or above 1.
	 * @param viewerHeight the height of the viewer in pixels, 0 when not known yet
	 * @return the zoom factor to use
	 */
	public static double getZoomToFitPhone(int viewerHeight) {
		double result = 1.0;
		int phoneHeight = PhonePreviewHtml.getFrameHeight(SCREEN_HEIGHT_PHONE);
		if (viewerHeight > 0 && viewerHeight < phoneHeight) {
			// Example: viewer height 600 and frame height 800 give 0.75; a height of 300 would
			// give 0.375, raised to 0.5. A viewer as tall as the frame or taller keeps 1.
			result = Math.max(0.5, Math.floor(viewerHeight * 100.0 / phoneHeight) / 100.0);
		}
		return result;
	}

	/** The landscape analog of {@link #getZoomToFitPhone(int)}: scale so the whole wide frame fits both
	 * the viewer width and its height.
	 * @param viewerWidth the width of the viewer in pixels, 0 when not known yet
	 * @param viewerHeight the height of the viewer in pixels, 0 when not known yet
	 * @return the zoom factor to use, never enlarging past 100% */
	public static double getZoomToFitLandscapePhone(int viewerWidth, int viewerHeight) {
		double result = 1.0;
		// In landscape the frame is turned, so its width follows the screen height and its height
		// follows the content width.
		int phoneWidth = PhonePreviewHtml.getLandscapeFrameWidth(SCREEN_HEIGHT_PHONE);
		int phoneHeight = PhonePreviewHtml.getLandscapeFrameHeight(CONTENT_WIDTH_PHONE);
		if (viewerWidth > 0 && viewerHeight > 0) {
			double zoom = Math.min((double) viewerWidth / phoneWidth,
					(double) viewerHeight / phoneHeight);
			if (zoom < 1.0) {
				// Example: viewer 900 by 400 for a frame 1000 by 450 gives min(0.9, 0.888...) =
				// 0.88, floored to two places.
				result = Math.max(0.5, Math.floor(zoom * 100.0) / 100.0);
			}
		}
		return result;
	}

	private void updateZoom() {
		double zoom = 1.0;
		// Only the phone frame is zoomed; desktop width always uses 100%.
		if (isPhoneWidth()) {
			zoom = mLandscape
					? getZoomToFitLandscapePhone(mViewer.getViewerWidth(), mViewer.getViewerHeight())
					: getZoomToFitPhone(mViewer.getViewerHeight());
		}
		if (zoom != mZoom) {
			mZoom = zoom;
			mViewer.setZoom(zoom);
		}
	}
}

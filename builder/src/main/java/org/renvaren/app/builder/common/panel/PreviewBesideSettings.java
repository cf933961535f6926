package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

/**
 * Places a panel's preview pane beside its settings tabs when the panel is wide enough, and as
 * a tab when it is not. The panel supplies its settings tabs, its preview pane, a hook that
 * refreshes the viewer, and a callback told whether the info above the toolbar should be shown.
 */
public class PreviewBesideSettings {

	// Minimum width of the settings tabs, in dialog units.
	private static final int SETTINGS_MIN_WIDTH_DLU = 300;
	/**
	 * Margin in dialog units added to the scaled phone width beside the settings.
	 */
	private static final int PREVIEW_BESIDE_EXTRA_DLU = 20;
	// Delay in milliseconds before the viewer is refreshed after a change.
	private static final int VIEWER_UPDATE_DELAY = 500;
	/**
	 * Estimated height in dialog units above the viewer, used until a real height has been
	 * measured.
	 */
	private static final int ABOVE_VIEWER_ESTIMATE_DLU = 45;

	private final BasePanel mPanel;
	private final JTabbedPane mTabs;
	private final JComponent mPreviewPane;
	private final ViewerPanel mViewer;
	private final Runnable mUpdateViewer;
	private final Consumer<Boolean> mInfoShown;
	private final JTabbedPane mPreviewTabs;
	private final JSplitPane mSplitPane;
	private final Timer mViewerUpdateTimer;

	private boolean mAvailable = true;
	private boolean mBeside = false;
	/**
	 * -1 means no measurement yet, so the estimate is used.
	 */
	private int mAboveViewerHeight = -1;
	/**
	 * Once the user drags the divider, resizing no longer moves it.
	 */
	private boolean mDividerMovedByUser = false;

	public PreviewBesideSettings(BasePanel panel, JTabbedPane tabs, JComponent previewPane,
			ViewerPanel viewer, Runnable updateViewer, Consumer<Boolean> infoShown) {
		mPanel = panel;
		mTabs = tabs;
		mPreviewPane = previewPane;
		mViewer = viewer;
		mUpdateViewer = updateViewer;
		mInfoShown = infoShown;

		// The preview starts as a tab; updatePlacement moves it beside once the panel is wide
		// enough.
		panel.addPreviewTab(tabs, previewPane);

		mPreviewTabs = new JTabbedPane();
		mPreviewTabs.setBorder(new EmptyBorder(3, 0, 0, 0));

		mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mSplitPane.setBorder(null);
		mSplitPane.setContinuousLayout(true);
		// Extra width goes to the settings, so the preview keeps its width as the panel grows.
		mSplitPane.setResizeWeight(1.0);
		tabs.setMinimumSize(new Dimension(
				panel.dialogUnitXToPixels(SETTINGS_MIN_WIDTH_DLU), 0));
		// The divider can only be reached through the basic UI; other look and feels get no drag
		// tracking.
		if (mSplitPane.getUI() instanceof BasicSplitPaneUI) {
			((BasicSplitPaneUI) mSplitPane.getUI()).getDivider().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					mDividerMovedByUser = true;
				}
			});
		}

		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Placement comes first, so the divider is only positioned when the preview is
				// beside.
				updatePlacement();
				updateDividerLocation();
			}
		});
		tabs.addChangeListener(e -> {
			if (isPreviewTabSelected() && mPanel.getAppDefinition() != null) {
				mUpdateViewer.run();
			}
		});
		// Refresh only after changes pause, and only while the preview is shown.
		mViewerUpdateTimer = new Timer(VIEWER_UPDATE_DELAY, e -> {
			if (isPreviewShown() && mPanel.getAppDefinition() != null) {
				mUpdateViewer.run();
			}
		});
		// Each restart pushes the refresh back, so a burst of changes gives one refresh 500 ms
		// after the last one.
		mViewerUpdateTimer.setRepeats(false);
	}

	/** True while the preview pane is on screen beside the settings or as the visible tab. */
	public boolean isPreviewShown() {
		return mAvailable && (mBeside || isPreviewTabSelected());
	}

	/** True while the preview pane is beside the settings rather than a tab among them. */
	public boolean isBeside() {
		return mBeside;
	}

	private boolean isPreviewTabSelected() {
		int index = getPreviewTabIndex();
		return index >= 0 && mTabs.getSelectedIndex() == index;
	}

	/** The index of the preview tab among the settings tabs, -1 if it is not there */
	public int getPreviewTabIndex() {
		return mTabs.indexOfComponent(mPreviewPane);
	}

	/** Select the preview tab, if it is among the settings tabs */
	public void selectPreview() {
		int index = getPreviewTabIndex();
		if (index >= 0) {
			mTabs.setSelectedIndex(index);
		}
	}

	/** Set whether this preview is offered at all, adding or removing its tab. */
	public void setPreviewAvailable(boolean available) {
		mAvailable = available;
		if (available) {
			// When beside, the preview has no tab; a tab is only added if one is not already
			// there.
			if (!mBeside && getPreviewTabIndex() < 0) {
				mPanel.addPreviewTab(mTabs, mPreviewPane);
			}
		} else {
			// The preview is moved back into the tabs first so the removal below finds and removes
			// its tab.
			if (mBeside) {
				moveToTab();
			}
			int index = getPreviewTabIndex();
			if (index >= 0) {
				mTabs.removeTabAt(index);
			}
			mPanel.revalidate();
			mPanel.repaint();
		}
		updatePlacement();
	}

	/** Schedule a delayed viewer refresh while the preview is beside the settings. */
	public void scheduleUpdate() {
		if (mBeside) {
			mViewerUpdateTimer.restart();
		}
	}

	/** Schedule a delayed viewer refresh while the preview is shown. */
	public void scheduleUpdateIfShown() {
		if (isPreviewShown()) {
			mViewerUpdateTimer.restart();
		}
	}

	/**
	 * Show or hide the info component above the toolbar and adjust the spacing rows around it.
	 * @param info the info component
	 * @param layout the layout holding it
	 * @param shown true to show it
	 */
	public static void showInfoAboveToolbar(JComponent info, FormLayout layout, boolean shown) {
		info.setVisible(shown);
		// Rows 1 and 3 are the spacing above and below the info component.
		layout.setRowSpec(1, RowSpec.decode(shown ? "12dlu" : "6dlu"));
		layout.setRowSpec(3, RowSpec.decode(shown ? "6dlu" : "0dlu"));
	}

	// The width the preview takes beside the settings: the phone frame at its zoom plus a margin.
	// The height above the viewer is the last measured one, or an estimate if none is known yet.
	private int getPreviewBesideWidth() {
		int aboveViewer = (mAboveViewerHeight >= 0) ? mAboveViewerHeight : mPanel
				.dialogUnitYToPixels(ABOVE_VIEWER_ESTIMATE_DLU);
		double zoom = PhonePreviewPanel.getZoomToFitPhone(mPanel.getHeight() - aboveViewer);
		// The phone frame width, taken as the height of the landscape frame.
		int phoneWidth = PhonePreviewHtml.getLandscapeFrameHeight(PhonePreviewPanel.CONTENT_WIDTH_PHONE);
		// Example: a phone width of 400 at zoom 0.75 gives 300 pixels plus the extra margin.
		return (int) Math.ceil(phoneWidth * zoom) + mPanel.dialogUnitXToPixels(PREVIEW_BESIDE_EXTRA_DLU);
	}

	private void updateDividerLocation() {
		if (mBeside) {
			// Remember the height above the viewer for later width calculations.
			int viewerHeight = mViewer.getViewerHeight();
			if (viewerHeight > 0) {
				// Measured only once the viewer has a height; the result is never below 0.
				mAboveViewerHeight = Math.max(0, mPanel.getHeight() - viewerHeight);
			}
			if (!mDividerMovedByUser) {
				mSplitPane.setDividerLocation(mPanel.getWidth() - getPreviewBesideWidth()
						- mSplitPane.getDividerSize());
			}
		}
	}

	// Put the preview beside the settings when the panel is wide enough for both, else in a tab.
	private void updatePlacement() {
		// Both the minimum settings width and the preview width must fit, or the preview becomes a
		// tab.
		int minWidth = mPanel.dialogUnitXToPixels(SETTINGS_MIN_WIDTH_DLU) + getPreviewBesideWidth();
		boolean beside = mAvailable && mPanel.getWidth() >= minWidth;
		if (beside != mBeside) {
			// Tell the viewer it is being moved between containers.
			mViewer.setMoving(true);
			try {
				if (beside) {
					moveBesideSettings();
				} else {
					moveToTab();
				}
			} finally {
				mViewer.setMoving(false);
			}
			mPanel.revalidate();
			mPanel.repaint();
			if (beside) {
				// The divider is positioned again after layout, when real viewer sizes can be
				// measured.
				SwingUtilities.invokeLater(this::updateDividerLocation);
			}
			// Refresh the moved preview.
			if (mPanel.getAppDefinition() != null) {
				mUpdateViewer.run();
			}
		}
	}

	private void moveBesideSettings() {
		// The selection moves off the preview tab before it is removed, so the tabs keep a valid
		// selection.
		if (mTabs.getSelectedComponent() == mPreviewPane) {
			mTabs.setSelectedIndex(0);
		}
		mTabs.remove(mPreviewPane);
		mPanel.addPreviewTab(mPreviewTabs, mPreviewPane);
		mPanel.remove(mTabs);
		mSplitPane.setLeftComponent(mTabs);
		mSplitPane.setRightComponent(mPreviewTabs);
		mPanel.add(mSplitPane, BorderLayout.CENTER);
		// A new beside placement forgets any earlier drag of the divider.
		mDividerMovedByUser = false;
		mSplitPane.setDividerLocation(mPanel.getWidth() - getPreviewBesideWidth()
				- mSplitPane.getDividerSize());
		mInfoShown.accept(false);
		mBeside = true;
	}

	private void moveToTab() {
		mPanel.remove(mSplitPane);
		// The split pane is emptied so the settings tabs have just one parent when added back to
		// the panel.
		mSplitPane.setLeftComponent(null);
		mSplitPane.setRightComponent(null);
		mPreviewTabs.remove(mPreviewPane);
		mPanel.add(mTabs, BorderLayout.CENTER);
		mPanel.addPreviewTab(mTabs, mPreviewPane);
		mInfoShown.accept(true);
		mBeside = false;
	}
}

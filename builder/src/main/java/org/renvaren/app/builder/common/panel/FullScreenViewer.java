package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.renvaren.app.builder.common.components.icons.ExitFullScreenIcon;
import org.renvaren.app.builder.common.components.icons.FullScreenIcon;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Shows a viewer panel in an Escape-to-close modal overlay.
 */
public class FullScreenViewer {

	// color to slightly differ from white for the background
	private static final Color BACKGROUND_COLOR = new Color(230, 230, 230);
	private static final String ACTION_EXIT = "exitFullScreen";	// $NON-NLS-1$
	// margin between the exit button and the edges of the dialog
	private static final int BUTTON_SIDE_MARGIN = 6;
	// gap between the viewer's right edge and the exit button
	private static final int BUTTON_GAP = 6;

	private FullScreenViewer()
	{
	}

	/**
	 * Build the button which shows the viewer full screen on click.
	 * 
	 * @param viewer viewer to be shown in full screen
	 * @param height height of the button
	 * @return button to be added to the toolbar
	 */
	public static JButton buildFullScreenButton(ViewerPanel viewer, int height)
	{
		JButton button = buildIconButton(new FullScreenIcon(), height);
		button.setToolTipText(StringManager.INSTANCE.getString("Viewer_Full_Screen"));
		button.addActionListener(e -> show(viewer));
		return button;
	}

	/**
	 * Show the viewer full screen in a modal dialog over its owning window,
	 * restoring it to its original place when closed.
	 * 
	 * @param viewer viewer to be shown in full screen
	 */
	public static void show(ViewerPanel viewer)
	{
		Container parent = viewer.getParent();
		Window owner = SwingUtilities.getWindowAncestor(viewer);
		// Without a parent there is no place to restore the viewer to, and without a window there
		// is no dialog owner, so nothing is shown.
		if (parent == null || owner == null)
			return;

		// save where the viewer came from so it can be restored
		LayoutManager layout = parent.getLayout();
		// Only BorderLayout constraints are saved. For any other layout the viewer is put back
		// with BorderLayout.CENTER as its constraint, at the saved index.
		Object constraints = (layout instanceof BorderLayout)
				? ((BorderLayout)layout).getConstraints(viewer) : null;
		// The index puts the viewer back in the same position among its siblings.
		int index = getIndexInParent(parent, viewer);

		// APPLICATION_MODAL makes setVisible(true) below block until the dialog is disposed.
		JDialog dialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setUndecorated(true);
		GraphicsConfiguration gc = owner.getGraphicsConfiguration();
		// The dialog covers the whole screen the owner is on, or just the owner's bounds when it
		// has no graphics configuration.
		Rectangle bounds = (gc != null) ? gc.getBounds() : owner.getBounds();
		dialog.setBounds(bounds);

		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(BACKGROUND_COLOR);

		JLayeredPane layers = new JLayeredPane();
		content.add(layers, BorderLayout.CENTER);

		// exit restores the viewer and closes the dialog
		Runnable exit = () -> {
			// The guard keeps a second exit (for example Escape followed by a window close) from
			// restoring the viewer twice. dispose() still runs every time.
			if (viewer.getParent() == layers) {
				moveViewer(viewer, () -> {
					layers.remove(viewer);
					viewer.setBorderShown(true);
					parent.add(viewer, constraints != null ? constraints : BorderLayout.CENTER, index);
					parent.revalidate();
					parent.repaint();
				});
			}
			dialog.dispose();
		};

		// button drawn over the viewer in the top-right corner
		JButton btnExit = buildIconButton(new ExitFullScreenIcon(),
				new JButton(" ").getPreferredSize().height);
		btnExit.setToolTipText(StringManager.INSTANCE.getString("Viewer_Exit_Full_Screen"));
		btnExit.addActionListener(e -> exit.run());
		layers.add(btnExit, JLayeredPane.PALETTE_LAYER);

		// place the viewer in the default layer and position the button in the top-right
		layers.setLayout(new OverViewerLayout(viewer, btnExit));

		// Escape anywhere in the overlay exits full screen
		content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_EXIT);
		content.getActionMap().put(ACTION_EXIT, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit.run();
			}
		});

		// Closing the window must go through exit so the viewer is moved back before the dialog is
		// disposed.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit.run();
			}
		});

		// The viewer is moved in before setVisible, because that call blocks until exit.
		moveViewer(viewer, () -> {
			parent.remove(viewer);
			// hide the viewer border while in full screen (restored on exit)
			viewer.setBorderShown(false);
			layers.add(viewer, JLayeredPane.DEFAULT_LAYER);
			parent.revalidate();
			parent.repaint();
		});
		dialog.setContentPane(content);
		dialog.setVisible(true);
	}

	/**
	 * Layout for the full-screen dialog: the viewer fills the content pane
	 * apart from a strip on the right, where the exit button is placed at the top.
	 */
	private static class OverViewerLayout implements LayoutManager {
		private final JComponent mViewer;
		private final JComponent mButton;

		OverViewerLayout(JComponent viewer, JComponent button) {
			mViewer = viewer;
			mButton = button;
		}

		@Override
		public void layoutContainer(Container parent) {
			int width = parent.getWidth();
			int height = parent.getHeight();
			Dimension buttonSize = mButton.getPreferredSize();
			// only position the viewer while it is in this container
			if (mViewer.getParent() == parent) {
				// leave a strip on the right for the exit button
				int stripWidth = buttonSize.width + BUTTON_SIDE_MARGIN + BUTTON_GAP;
				// The viewer width is the width minus (button width + 12). For example, 1920 - (40
				// + 12) = 1868. It is clamped at 0 on narrow screens.
				mViewer.setBounds(0, 0, Math.max(0, width - stripWidth), height);
			}
			// With BUTTON_SIDE_MARGIN of 6, the button is 6 px from the top and right edges.
			mButton.setBounds(width - buttonSize.width - BUTTON_SIDE_MARGIN, BUTTON_SIDE_MARGIN,
					buttonSize.width, buttonSize.height);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// The layout takes whatever size it is given, which here is the full dialog.
			return parent.getSize();
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(0, 0);
		}

		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}
	}

	/**
	 * Run the move between containers while the viewer is flagged as moving.
	 */
	private static void moveViewer(ViewerPanel viewer, Runnable move) {
		// The flag is cleared in finally, so it is reset even if the move throws.
		viewer.setMoving(true);
		try {
			move.run();
		} finally {
			viewer.setMoving(false);
		}
	}

	/**
	 * Find the component's index in its parent based on identity rather
	 * than calling equals() which might not be straightforward.
	 */
	private static int getIndexInParent(Container parent, JComponent component) {
		int result = -1;
		for (int i = 0; i < parent.getComponentCount(); i++) {
			// The last identical match wins. The result is -1 if the component is absent, and
			// adding at -1 appends at the end.
			if (parent.getComponent(i) == component)
				result = i;
		}
		return result;
	}

	/**
	 * Build an icon-only button with the given height.
	 */
	private static JButton buildIconButton(Icon icon, int height) {
		JButton button = new JButton(icon);
		button.setMargin(new Insets(2, 6, 2, 6));
		button.setFocusable(false);
		Dimension buttonSize = button.getPreferredSize();
		// The width comes from the icon plus margins, and only the height is forced.
		buttonSize.height = height;
		button.setPreferredSize(buttonSize);
		button.setMinimumSize(buttonSize);
		return button;
	}
}

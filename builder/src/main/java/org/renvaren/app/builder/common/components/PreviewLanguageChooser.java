package org.renvaren.app.builder.common.components;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.renvaren.app.builder.common.components.icons.IconColors;
import org.renvaren.app.builder.common.components.icons.LanguageIcon;

/**
 * A language chooser for the viewer toolbars. Shows the standard language
 * combo box when there is room, and swaps in an icon button (that opens a
 * popup menu of the languages) when the toolbar is too narrow to fit a
 * usable combo box.
 *
 * <p>The switch happens via a {@link CardLayout} in {@link #doLayout()}, so
 * it reacts immediately as the toolbar is resized.</p>
 */
public class PreviewLanguageChooser extends JPanel {
	/** CardLayout card name for the standard combo box. */
	private static final String CARD_COMBO = "combo";
	/** CardLayout card name for the collapsed icon button. */
	private static final String CARD_BUTTON = "button";

	private final JComboBox<?> mCombo;
	private final JButton mButton;
	private final CardLayout mCards = new CardLayout();
	private final int mComboMinWidth;
	private String mCurrentCard = CARD_COMBO;

	/**
	 * @param combo          the language combo box (must already have its model set)
	 * @param toolTip        tool tip for the collapsed button (e.g. "Choose Language")
	 * @param buttonHeight   preferred height of the button (match the toolbar's other controls)
	 * @param buttonSideMargin left/right inset for the button's icon (toolbar icon margin)
	 */
	public PreviewLanguageChooser(JComboBox<?> combo, String toolTip, int buttonHeight, int buttonSideMargin) {
		mCombo = combo;
		// Captured once at construction; the threshold in doLayout does not follow later changes
		// to the combo's minimum width.
		mComboMinWidth = combo.getMinimumSize().width;

		setLayout(mCards);
		setOpaque(false);

		// The collapsed button (built first so it can be added to the layout).
		mButton = new JButton(new DropDownIcon(new LanguageIcon()));
		// Top/bottom: 2 px. Left/right: the inset passed in by the caller.
		mButton.setMargin(new Insets(2, buttonSideMargin, 2, buttonSideMargin));
		mButton.setToolTipText(toolTip);
		mButton.addActionListener(e -> showLanguagesMenu());
		// Use the given height so the swap doesn't change the toolbar row's height.
		Dimension ps = mButton.getPreferredSize();
		ps.height = buttonHeight;
		mButton.setPreferredSize(ps);
		mButton.setMinimumSize(ps);

		add(combo, CARD_COMBO);
		add(mButton, CARD_BUTTON);
	}


	@Override
	public Dimension getPreferredSize() {
		// Always asks for the full combo width, so the button card is shown only when the toolbar
		// squeezes below the combo's minimum.
		return mCombo.getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		// Small enough that the toolbar will actually shrink when necessary.
		Dimension d = mButton.getPreferredSize();
		// At least the combo's height, so the row does not shrink vertically when the button card
		// is showing.
		return new Dimension(d.width, Math.max(d.height, mCombo.getPreferredSize().height));
	}

	@Override
	public void doLayout() {
		// Example: a combo with minimum width 120 swaps to the button at width 119 and back at
		// 120.
		String card = (getWidth() < mComboMinWidth) ? CARD_BUTTON : CARD_COMBO;
		// Only switching on a change avoids calling show on every layout pass.
		if (!card.equals(mCurrentCard)) {
			mCurrentCard = card;
			mCards.show(this, card);
		}
		super.doLayout();
	}

	/**
	 * A new menu is built on each click, so it reflects the combo's current items and selection.
	 */
	private void showLanguagesMenu() {
		JPopupMenu menu = new JPopupMenu();
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < mCombo.getItemCount(); i++) {
			final int index = i;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(String.valueOf(mCombo.getItemAt(i)));
			item.setSelected(i == mCombo.getSelectedIndex());
			// Selecting through the combo fires its listeners exactly as a direct combo choice
			// would.
			item.addActionListener(e -> mCombo.setSelectedIndex(index));
			group.add(item);
			menu.add(item);
		}
		// Opens just below the button.
		menu.show(mButton, 0, mButton.getHeight());
	}


	/**
	 * Draws a base icon followed by a small downward arrow, so the button reads
	 * as a dropdown trigger rather than just an icon.
	 */
	private static class DropDownIcon implements Icon {
		private static final int GAP = 2;
		private static final int ARROW_WIDTH = 8;

		private final Icon mIcon;

		DropDownIcon(Icon icon) {
			mIcon = icon;
		}


		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			mIcon.paintIcon(c, g, x, y);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(IconColors.getIconColor(c));
			double ax = x + mIcon.getIconWidth() + GAP;
			// Vertically centers the arrow, whose height is ARROW_WIDTH / 2; with a 16 px base
			// icon, ay = y + (16 - 4) / 2 = y + 6.
			double ay = y + (getIconHeight() - (ARROW_WIDTH / 2.0)) / 2.0;
			Path2D arrow = new Path2D.Double();
			arrow.moveTo(ax, ay);
			arrow.lineTo(ax + ARROW_WIDTH, ay);
			arrow.lineTo(ax + (ARROW_WIDTH / 2.0), ay + (ARROW_WIDTH / 2.0));
			arrow.closePath();
			g2.fill(arrow);
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			// Example: a 16 px base icon gives 16 + 2 + 8 = 26.
			return mIcon.getIconWidth() + GAP + ARROW_WIDTH;
		}

		@Override
		public int getIconHeight() {
			return mIcon.getIconHeight();
		}
	}
}

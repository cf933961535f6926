/*
 * Edits the bottom navigation settings of the current app configuration and shows a painted
 * preview of the resulting bar. The constructor builds one tab whose content holds an enabled
 * checkbox, an add button that opens the menu item wizard, a table of the configured items and the
 * preview. update() copies the configuration into the checkbox and table and then rebuilds the
 * preview. Ticking the checkbox writes back through save(), and row changes in the table trigger a
 * preview rebuild. The preview records the bounds of each button while painting, and its mouse
 * handling hit-tests against those bounds for hover and selection.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.MenuItemsTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Panel for managing the bottom navigation menu items (buttons displayed in the bottom
 * bar of the app).
 * 
 * A maximum of 5 buttons can be added.
 */
@SuppressWarnings("serial")
public class BottomNavigationPanel extends BasePanel {

	/**
	 * Created inside buildItemsPanel rather than the constructor, so update() null-checks it
	 * before use.
	 */
	private MenuItemsTablePane mMenuItemsTable;
	private final JTabbedPane mTabs;
	private JCheckBox chkEnabled;
	private BottomNavigationPreview pnlBottomNavigationPreview;
	/**
	 * Set to true only while update() copies configuration values into the controls, so a save()
	 * that runs in that window leaves the configuration untouched; save() still refreshes the
	 * preview.
	 */
	private boolean mPauseListeners = false;

	/**
	 * Creates an instance of the BottomNavigationPanel class.
	 * @param settings build settings
	 */
	public BottomNavigationPanel(Settings settings) {
		super(settings);

		setLayout(new BorderLayout());
		
		// Set up tabs
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		this.add(mTabs, BorderLayout.CENTER);
		// Needs mTabs to be assigned first, because it fills the tab pane and, through
		// buildItemsPanel, creates the checkbox, preview and table fields.
		updateTabs();
	}

	private void updateTabs() {
		// Clearing first keeps a rebuild from adding a second copy of the tab; addTabs then
		// replaces chkEnabled, the preview and the table with new instances.
		mTabs.removeAll();
		addTabs(mTabs);
	}

	protected JTabbedPane getTabs() {
		return mTabs;
	}

	/**
	 * Being protected, a subclass can override this to add further tabs to the pane that getTabs
	 * returns.
	 */
	protected void addTabs(JTabbedPane tabs) {
		JPanel tabItems = buildItemsPanel();
		tabs.addTab(getString("Bottom_Navigation"), tabItems);
	}

	/**
	 * Build content for the bottom navigation panel.
	 * @return JPanel
	 */
	protected JPanel buildItemsPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		
		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel formPanel = new JPanel();
		// Cell constraints below read as column, row, column span, row span; for example "2, 3, 3,
		// 1" puts the info label in row 3 across columns 2 to 4. The checkbox spans columns 3 to 5
		// on row 5 and the preview spans columns 2 to 4 on row 7.
		FormLayout layout = new FormLayout( // columns
										"6dlu, 12dlu, 40dlu, 20dlu:grow, 12dlu", // 5
										// rows
										"12dlu, 0dlu, pref, 4dlu, 15dlu, 8dlu, pref, 4dlu");
		formPanel.setLayout(layout);
		topPanel.add(formPanel, BorderLayout.CENTER);

		JLabel lbl = buildMultiLineLabel(getProgramSpecificString("Bottom_Navigation_Info"));
		formPanel.add(lbl, "2, 3, 3, 1");
		
		chkEnabled = new JCheckBox(getString("Bottom_Navigation_Enabled"));
		// Each click writes the new state straight to the configuration, so no separate apply step
		// exists.
		chkEnabled.addActionListener(e -> save());
		formPanel.add(chkEnabled, "3, 5, 3, 1");

		pnlBottomNavigationPreview = new BottomNavigationPreview();
		formPanel.add(pnlBottomNavigationPreview, "2, 7, 3, 1");

		JPanel buttonsPanel = buildButtonPanel();
		
		JButton btnAdd = new JButton(getString("Button_Add_Button"));
		btnAdd.addActionListener(e -> addMenuItem());
		buttonsPanel.add(btnAdd);
				
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);

		mMenuItemsTable = getSettings().getObjectBuilder().buildMenuItemsTablePane(getSettings(), false);
		// Any change to the table's rows redraws the preview, so additions, removals and edits
		// made there show up in the bar.
		mMenuItemsTable.setItemsChangedListener(this::updateBottomNavigationPreview);
		panel.add(mMenuItemsTable, BorderLayout.CENTER);
		
		return panel;
	}

	/**
	 * This allows adding an item to the bottom navigation menu.
	 * Maximum of 5 items can be added.
	 */
	private void addMenuItem() {
		// The count is read from the configuration before the dialog opens; with 5 items already
		// present, the warning is shown with 5 filled into its format string and no dialog
		// appears.
		final int maxButtons = 5;
		// Check if maximum number of buttons has been reached
		if (getAppConfig().getBottomNavigationItems().size() >= maxButtons) {
			String message = String.format(getString("Bottom_Navigation_Maximum_Number_Of_Buttons"), maxButtons);
			showWarningMessage(message);
			return;
		}
		MenuItemWizardDialog dlg = getSettings().getObjectBuilder().buildMenuItemWizardDialog(getRootWindow(), getAppDefinition(), getSettings(), false);
		// isSuccessful is read after setVisible(true) returns, and only a successful result
		// reloads the checkbox, table and preview through update().
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// An item was successfully added
			update();
		}		
	}
	
	/**
	 * Save changes from the enabled checkbox.
	 * This is done automatically when user changes checkbox selection.
	 */
	protected void save() {
		// Without an app definition, or while update() is running, nothing is stored, but the
		// preview is still redrawn to match the checkbox.
		if (getAppDefinition() != null && !mPauseListeners) {
			AppConfig config = getAppDefinition().getAppConfig();
			config.getBottomNavigationItems().setEnabled(chkEnabled.isSelected());
		}
		updateBottomNavigationPreview();
	}
	
	@Override
	public void update() {
		// Order matters: the flag goes on, the checkbox is set from the configuration, the table
		// is rebound to the current definition, the preview is rebuilt from the now-current
		// checkbox, and then the flag goes off.
		mPauseListeners = true;
		chkEnabled.setSelected(getAppConfig().getBottomNavigationItems().isEnabled());
		if (mMenuItemsTable != null) {
			mMenuItemsTable.setAppDefinition(getAppDefinition());
			mMenuItemsTable.updateTable();
		}
		updateBottomNavigationPreview();
		mPauseListeners = false;
	}

	private void updateBottomNavigationPreview() {
		// Skips work when this runs before buildItemsPanel has created the preview or when no app
		// definition is loaded yet.
		if (pnlBottomNavigationPreview == null || getAppDefinition() == null) {
			return;
		}

		AppConfig config = getAppDefinition().getAppConfig();
		// Each colour comes from a named style property, falling back to the same defaults the
		// preview starts with.
		Color background = getBottomNavigationStyleColor("ui.bottom-navigation.bar", "background-color", Color.WHITE);
		Color iconColor = getBottomNavigationStyleColor("ui.bottom-navigation.item.icon", "color", Color.DARK_GRAY);
		Color iconColorSelected = getBottomNavigationStyleColor("ui.bottom-navigation.item.icon.selected", "color", Color.BLACK);
		Color textColor = getBottomNavigationStyleColor("ui.bottom-navigation.item.text", "color", Color.DARK_GRAY);
		Color textColorSelected = getBottomNavigationStyleColor("ui.bottom-navigation.item.text.selected", "color", Color.BLACK);
		pnlBottomNavigationPreview.setColors(background, iconColor, iconColorSelected, textColor, textColorSelected);
		// The preview's enabled look follows the checkbox rather than reading the configuration
		// flag again.
		pnlBottomNavigationPreview.setEnabled(chkEnabled.isSelected());

		String menuImageDir = FileManager.getMenuItemImagesFolder(getAppDefinition().getDataDir());
		// The preview caps itself at 5 buttons even if the configuration holds more; with 7 items,
		// only the first 5 in iteration order are drawn.
		final int maxButtons = 5;
		List<PreviewButton> buttons = new ArrayList<>();
		for (NavigationMenuItem menuItem : config.getBottomNavigationItems()) {
			if (buttons.size() >= maxButtons) {
				break;
			}
			// The title is taken in the default translation, and the icon file may be null, in
			// which case the button shows only its label.
			buttons.add(new PreviewButton(menuItem.getTitle(Translations.DEFAULT),
					getMenuItemIconFile(menuItem, menuImageDir)));
		}
		pnlBottomNavigationPreview.setButtons(buttons);
	}

	/**
	 * Get the searched color from the configuration's style sheet, or default value.
	 * @param styleName name of the style
	 * @param propertyName name of the property
	 * @param defaultColor default value in case style sheet has no value
	 * @return Color
	 */
	private Color getBottomNavigationStyleColor(String styleName, String propertyName, Color defaultColor) {
		// Falls back to defaultColor when there is no definition, the value is blank, or
		// Color.decode rejects it. For example, "#FF8800" decodes to red 255, green 136, blue 0.
		Color result = defaultColor;
		if (getAppDefinition() == null) {
			return result;
		}

		String colorValue = getAppDefinition().getAppConfig().getStylePropertyColorValue(styleName, propertyName);
		if (StringUtils.isNotBlank(colorValue)) {
			try {
				result = Color.decode(colorValue);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	private File getMenuItemIconFile(NavigationMenuItem menuItem, String menuImageDir) {
		File result = null;
		// Returns null unless the item has images, its largest image has a non-blank file name,
		// and that file exists in the menu image folder.
		if (menuItem.hasImage()) {
			Image image = menuItem.getImages().getLargestImage();
			if (image != null && StringUtils.isNotBlank(image.getFilename())) {
				String fullPath = FileUtils.fileSep(menuImageDir, image.getFilename());
				if (FileUtils.fileExists(fullPath)) {
					result = new File(fullPath);
				}
			}
		}
		return result;
	}

	/**
	 * Holds one preview entry; iconFile is null when no usable icon was found.
	 */
	private static class PreviewButton {
		final String label;
		final File iconFile;

		PreviewButton(String label, File iconFile) {
			this.label = label;
			this.iconFile = iconFile;
		}
	}

	/**
	 * An inner class, so painting can call getString on the enclosing panel for the empty-bar
	 * text.
	 */
	private class BottomNavigationPreview extends JPanel {

		private Color mBackgroundColor = Color.WHITE;
		private Color mIconColor = Color.DARK_GRAY;
		private Color mIconColorSelected = Color.BLACK;
		private Color mTextColor = Color.DARK_GRAY;
		private Color mTextColorSelected = Color.BLACK;
		private List<PreviewButton> mButtons = new ArrayList<>();
		/**
		 * Rebuilt on every paint, one rectangle per entry in mButtons at the same index, so hit
		 * tests always use the most recently painted layout.
		 */
		private final List<Rectangle> mButtonBounds = new ArrayList<>();
		/**
		 * -1 means no button is hovered. The selected index only changes how the preview looks and
		 * is never written to the configuration.
		 */
		private int mHoveredButtonIndex = -1;
		private int mSelectedButtonIndex = 0;

		BottomNavigationPreview() {
			setOpaque(false);
			// Both sizes use a height of 66, which fits the 56-pixel bar drawn 3 pixels below the
			// top.
			setPreferredSize(new Dimension(400, 66));
			setMinimumSize(new Dimension(220, 66));
			addHoverListeners();
		}

		private void addHoverListeners() {
			MouseAdapter hoverListener = new MouseAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					updateHoveredButton(findButtonAt(e.getPoint()));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					updateHoveredButton(-1);
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					selectButton(findButtonAt(e.getPoint()));
				}
			};
			addMouseMotionListener(hoverListener);
			addMouseListener(hoverListener);
		}

		/** @return index of the button under the point, or -1 when none (or when disabled). */
		private int findButtonAt(Point point) {
			int result = -1;
			// A disabled preview reports no hit, so hovering clears and clicks are ignored.
			if (isEnabled() && point != null) {
				for (int index = 0; index < mButtonBounds.size(); index++) {
					if (mButtonBounds.get(index).contains(point)) {
						result = index;
						break;
					}
				}
			}
			return result;
		}

		private void updateHoveredButton(int hoveredIndex) {
			// Repaints and swaps the cursor only when the hovered index actually changes, not on
			// every mouse move.
			if (hoveredIndex != mHoveredButtonIndex) {
				mHoveredButtonIndex = hoveredIndex;
				setCursor(Cursor.getPredefinedCursor(hoveredIndex >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
				repaint();
			}
		}

		private void selectButton(int index) {
			// A click outside every button passes -1 and keeps the current selection.
			if (index >= 0 && index != mSelectedButtonIndex) {
				mSelectedButtonIndex = index;
				repaint();
			}
		}

		void setColors(Color backgroundColor, Color iconColor, Color iconColorSelected, Color textColor,
				Color textColorSelected) {
			mBackgroundColor = backgroundColor;
			mIconColor = iconColor;
			mIconColorSelected = iconColorSelected;
			mTextColor = textColor;
			mTextColorSelected = textColorSelected;
			repaint();
		}

		void setButtons(List<PreviewButton> buttons) {
			mButtons = buttons;
			// Keep the selection in range (e.g. after a button is removed); 0 is the default.
			if (mSelectedButtonIndex >= mButtons.size() || mSelectedButtonIndex < 0) {
				mSelectedButtonIndex = 0;
			}
			repaint();
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			Graphics2D graphics2D = (Graphics2D) graphics.create();
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

			int width = getWidth();
			// The bar width is the panel width minus 4, clamped to 220–400 and centred. For
			// example, a width of 300 gives a 296-wide bar at x 2, and a width of 500 gives 400 at
			// x 50.
			int barWidth = Math.min(400, Math.max(220, width - 4));
			int barX = (width - barWidth) / 2;
			int barY = 3;
			int barHeight = 56;

			graphics2D.setColor(mBackgroundColor);
			graphics2D.fillRoundRect(barX, barY, barWidth, barHeight, 8, 8);
			graphics2D.setColor(new Color(210, 219, 224));
			// The outline is one pixel smaller than the fill so its right and bottom edges stay
			// inside the filled area.
			graphics2D.drawRoundRect(barX, barY, barWidth - 1, barHeight - 1, 8, 8);

			mButtonBounds.clear();
			if (mButtons.isEmpty()) {
				graphics2D.setColor(mIconColor);
				graphics2D.setFont(graphics2D.getFont().deriveFont(Font.ITALIC, 11f));
				drawCenteredString(graphics2D, getString("Bottom_Navigation_Preview_Empty"), barX, barY, barWidth, barHeight);
			} else {
				// Integer division splits the bar evenly; with a 400-wide bar and 3 buttons each
				// is 133 wide and 1 pixel at the right stays unused.
				int buttonWidth = barWidth / mButtons.size();
				for (int index = 0; index < mButtons.size(); index++) {
					int buttonX = barX + index * buttonWidth;
					// Record the hit-test bounds even when disabled.
					mButtonBounds.add(new Rectangle(buttonX, barY, buttonWidth, barHeight));
					drawButton(graphics2D, mButtons.get(index), buttonX, barY, buttonWidth, barHeight,
							index == mSelectedButtonIndex, index == mHoveredButtonIndex);
				}
			}

			// The bar is shown greyed out while the bottom navigation is disabled.
			if (!isEnabled()) {
				// A translucent white layer (alpha 160 of 255) over the finished bar washes out
				// the colours.
				graphics2D.setColor(new Color(255, 255, 255, 160));
				graphics2D.fillRoundRect(barX, barY, barWidth, barHeight, 8, 8);
			}
			// The Graphics came from create(), so disposing it keeps the rendering hints from
			// reaching the caller's Graphics.
			graphics2D.dispose();
		}

		private void drawButton(Graphics2D graphics, PreviewButton button, int x, int y, int width, int height,
				boolean selected, boolean hovered) {
			// Soft highlight behind the hovered button.
			if (hovered) {
				graphics.setColor(HOVER_HIGHLIGHT_COLOR);
				graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
			}

			// The selected button shows the active icon/text colors;
			// all other buttons use the normal colors.
			Color iconColor = selected ? mIconColorSelected : mIconColor;
			Color textColor = selected ? mTextColorSelected : mTextColor;

			// The icon is drawn 22 by 22, centred horizontally, 7 pixels below the bar top, and
			// the label baseline sits 8 pixels above the bar bottom.
			int iconSize = 22;
			BufferedImage icon = loadTintedIcon(button.iconFile, iconColor);
			if (icon != null) {
				int iconX = x + (width - iconSize) / 2;
				graphics.drawImage(icon, iconX, y + 7, iconSize, iconSize, null);
			}

			graphics.setColor(textColor);
			graphics.setFont(graphics.getFont().deriveFont(Font.PLAIN, 10f));
			drawCenteredFittedString(graphics, button.label, x + 2, y + height - 8, width - 4);
		}

		/** @return the icon image tinted to the given color, or null when no icon is available. */
		private BufferedImage loadTintedIcon(File iconFile, Color tint) {
			BufferedImage result = null;
			if (iconFile != null) {
				try {
					BufferedImage source = ImageIO.read(iconFile);
					if (source != null) {
						int width = source.getWidth();
						int height = source.getHeight();
						// Drawing the source and then filling with SrcIn keeps each pixel's alpha
						// but replaces its colour with the tint, so the icon becomes a one-colour
						// silhouette; a source with no transparency becomes a solid square.
						BufferedImage tinted = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = tinted.createGraphics();
						g.drawImage(source, 0, 0, null);
						g.setComposite(AlphaComposite.SrcIn);
						g.setColor(tint);
						g.fillRect(0, 0, width, height);
						g.dispose();
						result = tinted;
					}
				} catch	(IOException e) { }
			}
			return result;
		}

		private void drawCenteredString(Graphics2D graphics, String text, int x, int y, int width, int height) {
			FontMetrics fontMetrics = graphics.getFontMetrics();
			int textX = x + (width - fontMetrics.stringWidth(text)) / 2;
			// Places the baseline so the ascent is roughly centred in the box, raised by 2 pixels.
			int textY = y + (height + fontMetrics.getAscent()) / 2 - 2;
			graphics.drawString(text, textX, textY);
		}

		/**
		 * Horizontally centers the (truncated) label within the button.
		 *
		 * @param baseline the text baseline
		 */
		private void drawCenteredFittedString(Graphics2D graphics, String text, int x, int baseline,
				int maximumWidth) {
			FontMetrics fontMetrics = graphics.getFontMetrics();
			String fittedText = text;
			// Characters are dropped from the end until the text fits or one is left. If anything
			// was dropped, 3 more go and "..." is appended; for example, a label that fits at 9
			// characters becomes its first 6 plus "...".
			while (fontMetrics.stringWidth(fittedText) > maximumWidth && fittedText.length() > 1) {
				fittedText = fittedText.substring(0, fittedText.length() - 1);
			}
			if (fittedText.length() < text.length()) {
				fittedText = fittedText.substring(0, Math.max(0, fittedText.length() - 3)) + "...";
			}
			// Math.max keeps text wider than the box from starting left of x.
			int textX = x + Math.max(0, (maximumWidth - fontMetrics.stringWidth(fittedText)) / 2);
			graphics.drawString(fittedText, textX, baseline);
		}
	}

	/**
	 * Light grey with alpha 60 of 255, drawn under the hovered button as a faint highlight.
	 */
	private static final Color HOVER_HIGHLIGHT_COLOR = new Color(180, 180, 180, 60);
}

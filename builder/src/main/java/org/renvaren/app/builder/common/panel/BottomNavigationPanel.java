/*
 * Edits the app's bottom navigation bar and shows a live preview of it. The panel holds an enabled
 * checkbox, an add button capped at five items, a menu items table and an inner preview component.
 * Checkbox clicks go through save(), which writes the enabled flag into AppConfig and then
 * refreshes the preview; table edits call the same refresh through the items-changed listener.
 * update() reloads the controls from the current app definition, with mPauseListeners set so that
 * save() leaves the config alone meanwhile. The refresh reads style colors from the config,
 * falling back to defaults, and passes up to five PreviewButton entries to the preview, which
 * paints them and tracks hover and selection only within itself.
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

public class BottomNavigationPanel extends BasePanel {
    private MenuItemsTablePane mMenuItemsTable;
    private final JTabbedPane mTabs;

    private JCheckBox chkEnabled;
    private BottomNavigationPreview pnlBottomNavigationPreview;
    /**
     * Set only while update() runs; while it is true, save() does not write the checkbox state
     * into the config.
     */
    private boolean mPauseListeners = false;

    public BottomNavigationPanel(Settings settings) {
        super(settings);

        setLayout(new BorderLayout());
        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));

        add(mTabs, BorderLayout.CENTER);

        // Builds the panel contents during construction, so chkEnabled and the preview exist
        // before update() is first called.
        updateTabs();
    }

    private void updateTabs() {
        // Clears existing tabs first so the tab set is rebuilt from scratch rather than appended
        // to.
        mTabs.removeAll();
        addTabs(mTabs);
    }

    protected JTabbedPane getTabs() {
        return mTabs;
    }

    protected void addTabs(JTabbedPane tabs) {
        JPanel tabItems = buildItemsPanel();
        tabs.addTab(getString("Bottom_Navigation"), tabItems);
    }

    protected JPanel buildItemsPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());

        JPanel formPanel = new JPanel();

        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 40dlu, 20dlu:grow, 12dlu",
                "12dlu, 0dlu, pref, 4dlu, 15dlu, 8dlu, pref, 4dlu");
        formPanel.setLayout(layout);
        topPanel.add(formPanel, BorderLayout.CENTER);

        String info = getProgramSpecificString("Bottom_Navigation_Info");
        JLabel lbl = buildMultiLineLabel(info);
        // JGoodies constraints are "column, row, column span, row span": the label starts in
        // column 2, row 3, and spans three columns.
        formPanel.add(lbl, "2, 3, 3, 1");

        // Is Enabled
        chkEnabled = new JCheckBox(getString("Bottom_Navigation_Enabled"));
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
        // Set after the preview is created, so table changes always find a preview to refresh.
        mMenuItemsTable.setItemsChangedListener(this::updateBottomNavigationPreview);
        panel.add(mMenuItemsTable, BorderLayout.CENTER);

        return panel;
    }


    private void addMenuItem() {
        // Same limit as the preview's cap; with five items already present the warning is shown
        // with 5 filled in and no dialog opens.
        final int maxButtons = 5;
        if (getAppConfig().getBottomNavigationItems().size() >= maxButtons) {
            final String message = StringUtils.format(
                    getString("Bottom_Navigation_Maximum_Number_Of_Buttons"),
                    maxButtons);
            showWarningMessage(message);
        } else {
            MenuItemWizardDialog dlg = getSettings().getObjectBuilder().buildMenuItemWizardDialog(getRootWindow(),
                    getAppDefinition(), getSettings(), false);
            dlg.setVisible(true);
            if (dlg.isSuccessful()) {
                // Reloads the whole panel only when the wizard reports success; a cancelled dialog
                // leaves the table and preview as they were.
                update();
            }
        }
    }

    protected void save() {
        // The enabled flag is written only with a loaded app definition and outside update(); the
        // preview is refreshed in every case.
        if (getAppDefinition() != null && !mPauseListeners) {
            AppConfig config = getAppDefinition().getAppConfig();
            config.getBottomNavigationItems().setEnabled(chkEnabled.isSelected());
        }
        updateBottomNavigationPreview();
    }

    @Override
    public void update() {
        // Raised before the checkbox is set from the config and lowered only at the end, so save()
        // cannot write back values while they are being loaded.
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
        // The table listener or save() can run before the preview exists or before an app
        // definition is loaded; both cases do nothing.
        if (pnlBottomNavigationPreview == null || getAppDefinition() == null) {
            return;
        }

        final AppConfig config = getAppDefinition().getAppConfig();
        // Each color comes from a named style property and falls back to the given default when
        // the property is blank or cannot be parsed.
        final Color background =
                getBottomNavigationStyleColor("ui.bottom-navigation.bar", "background-color", Color.WHITE);
        final Color iconColor =
                getBottomNavigationStyleColor("ui.bottom-navigation.item.icon", "color", Color.DARK_GRAY);
        final Color iconColorSel =
                getBottomNavigationStyleColor("ui.bottom-navigation.item.icon.selected", "color", Color.BLACK);
        final Color textColor =
                getBottomNavigationStyleColor("ui.bottom-navigation.item.text", "color", Color.DARK_GRAY);
        final Color textColorSel =
                getBottomNavigationStyleColor("ui.bottom-navigation.item.text.selected", "color", Color.BLACK);

        pnlBottomNavigationPreview.setColors(background, iconColor, iconColorSel, textColor, textColorSel);
        pnlBottomNavigationPreview.setEnabled(chkEnabled.isSelected());

        final String menuImageDir = FileManager.getMenuItemImagesFolder(getAppDefinition().getDataDir());
        // Items beyond the fifth are left out of the preview even if the config holds more.
        final int maxButtons = 5;
        final List<PreviewButton> buttons = new ArrayList<>();
        for (NavigationMenuItem menuItem : config.getBottomNavigationItems()) {
            if (buttons.size() >= maxButtons) {
                break;
            }
            buttons.add(new PreviewButton(
                    menuItem.getTitle(Translations.DEFAULT),
                    getMenuItemIconFile(menuItem, menuImageDir)));
        }
        pnlBottomNavigationPreview.setButtons(buttons);
    }

    private File getMenuItemIconFile(NavigationMenuItem menuItem, String menuImageDir) {
        // Returns null when the item has no image, the largest image has a blank filename, or the
        // file is not on disk; the preview then shows that button's label only.
        File result = null;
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
     * Color.decode accepts forms such as "#1E88E5" or "0x1E88E5"; a name like "red", or an
     * eight-digit "#FF112233" that overflows an int, throws NumberFormatException and the default
     * is kept.
     */
    private Color getBottomNavigationStyleColor(String styleName, String propertyName, Color defaultColor) {
        Color result = defaultColor;
        if (getAppDefinition() != null) {
            String colorValue = getAppDefinition().getAppConfig().getStylePropertyColorValue(styleName, propertyName);
            if (StringUtils.isNotBlank(colorValue)) {
                try {
                    result = Color.decode(colorValue);
                } catch (NumberFormatException e) {
                    // Use the defaultColor if the color value is not supported.
                }
            }
        }
        return result;
    }

    /**
     * Data for a single button in the bottom navigation preview.
     */
    private static class PreviewButton {
        /**
         * Drawn under the icon; it is shortened with "..." when wider than the button cell.
         */
        final String label;
        /**
         * May be null, in which case no icon is drawn.
         */
        final File iconFile;

        PreviewButton(String label, File iconFile) {
            this.label = label;
            this.iconFile = iconFile;
        }
    }

    /**
     * Light gray at alpha 60 of 255, so the bar color still shows through the hover highlight.
     */
    private static final Color HOVER_HIGHLIGHT_COLOR = new Color(180, 180, 180, 60);

    /**
     * A Java Swing representation of the bottom navigation bar. It shows the menu items
     * with the configured background and colors. The user can hover over the items to see
     * hover highlighting and select items, but otherwise it is just a preview; there is no
     * associated action.
     */
    private class BottomNavigationPreview extends JPanel {
        private Color mBackgroundColor = Color.WHITE;
        private Color mIconColor = Color.DARK_GRAY;
        private Color mIconColorSelected = Color.BLACK;
        private Color mTextColor = Color.DARK_GRAY;
        private Color mTextColorSelected = Color.BLACK;
        private List<PreviewButton> mButtons = new ArrayList<>();
        /**
         * Rebuilt on every paint to match the drawn cells; findButtonAt uses it to map mouse
         * points to button indexes.
         */
        private final List<Rectangle> mButtonBounds = new ArrayList<>();
        /**
         * -1 means no button is under the mouse.
         */
        private int mHoveredButtonIndex = -1;
        /**
         * Purely visual selection; it is not written to the config.
         */
        private int mSelectedButtonIndex = 0;

        BottomNavigationPreview() {
            // Non-opaque so the parent's background shows around the rounded bar corners.
            setOpaque(false);
            // 400 matches the widest bar paintComponent draws; 66 is the 3-pixel top offset plus
            // the 56-pixel bar plus a small margin.
            setPreferredSize(new Dimension(400, 66));
            setMinimumSize(new Dimension(220, 66));
            addHoverListeners();
        }

        private void addHoverListeners() {
            MouseAdapter hoverListener = new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // A single adapter serves both motion and button events, registered with both
                    // listener types below.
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

        /**
         * Returns the index of the preview button under the specified point, ignoring disabled
         * previews.
         */
        private int findButtonAt(Point point) {
            // Stays -1 when the preview is disabled or before the first paint, so no hover or
            // selection happens then.
            int result = -1;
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
            // Mouse moves arrive constantly; the cursor is changed and a repaint requested only
            // when the hovered index changes.
            if (hoveredIndex != mHoveredButtonIndex) {
                mHoveredButtonIndex = hoveredIndex;
                setCursor(Cursor.getPredefinedCursor(
                        hoveredIndex >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                repaint();
            }
        }

        private void selectButton(int index) {
            // A click outside every cell (-1) leaves the current selection unchanged.
            if (index >= 0 && index != mSelectedButtonIndex) {
                mSelectedButtonIndex = index;
                repaint();
            }
        }

        void setColors(Color backgroundColor, Color iconColor, Color iconColorSelected,
                       Color textColor, Color textColorSelected) {
            mBackgroundColor = backgroundColor;
            mIconColor = iconColor;
            mIconColorSelected = iconColorSelected;
            mTextColor = textColor;
            mTextColorSelected = textColorSelected;
            repaint();
        }

        void setButtons(List<PreviewButton> buttons) {
            mButtons = buttons;
            // Keeps the selection in range when the list shrinks, e.g. selected index 4 with three
            // new buttons becomes 0. A stale hover index simply matches no cell when painting.
            if (mSelectedButtonIndex >= mButtons.size() || mSelectedButtonIndex < 0) {
                mSelectedButtonIndex = 0;
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Works on a copy so the rendering hints and colors set here do not leak into the
            // caller's Graphics; the copy is disposed at the end.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

            // Bar width is kept between 220 and 400 pixels and centered horizontally.
            int width = getWidth();
            // E.g. width 300 gives a 296-pixel bar at x 2; width 500 gives 400 at x 50; width 150
            // gives 220 at x -35, partly clipped.
            int barWidth = Math.min(400, Math.max(220, width - 4));
            int barX = (width - barWidth) / 2;
            int barY = 3;
            int barHeight = 56;

            graphics2D.setColor(mBackgroundColor);
            graphics2D.fillRoundRect(barX, barY, barWidth, barHeight, 8, 8);
            // The outline color is fixed and does not follow the configured styles.
            graphics2D.setColor(new Color(210, 219, 224));
            graphics2D.drawRoundRect(barX, barY, barWidth - 1, barHeight - 1, 8, 8);

            mButtonBounds.clear();
            if (!mButtons.isEmpty()) {
                // Divide the bar into equal-width cells, so each item owns one slot.
                int buttonWidth = barWidth / mButtons.size();
                for (int index = 0; index < mButtons.size(); index++) {
                    int buttonX = barX + index * buttonWidth;
                    mButtonBounds.add(new Rectangle(buttonX, barY, buttonWidth, barHeight));
                    drawButton(graphics2D, mButtons.get(index), buttonX, barY, buttonWidth, barHeight,
                            index == mSelectedButtonIndex, index == mHoveredButtonIndex);
                }
            } else {
                // With no buttons a placeholder message is drawn in the unselected icon color, and
                // no cells are recorded, so hover and clicks find nothing.
                graphics2D.setColor(mIconColor);
                graphics2D.setFont(graphics2D.getFont().deriveFont(Font.ITALIC, 11f));
                drawCenteredString(graphics2D, getString("Bottom_Navigation_Preview_Empty"),
                        barX, barY, barWidth, barHeight);
            }

            if (!isEnabled()) {
                // Painted last as a translucent white wash over the whole bar to make a disabled
                // preview look faded.
                graphics2D.setColor(new Color(255, 255, 255, 160));
                graphics2D.fillRoundRect(barX, barY, barWidth, barHeight, 8, 8);
            }
            graphics2D.dispose();
        }

        private void drawButton(Graphics2D graphics, PreviewButton button,
                                int x, int y, int width, int height,
                                boolean selected, boolean hovered) {
            // Rounded highlight for the hovered item.
            if (hovered) {
                graphics.setColor(HOVER_HIGHLIGHT_COLOR);
                graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
            }
            // The selected cell uses the selected colors for both icon and label.
            Color iconColor = selected ? mIconColorSelected : mIconColor;
            Color textColor = selected ? mTextColorSelected : mTextColor;

            // Icon size in pixels.
            final int iconSize = 22;
            // The icon is loaded from disk and tinted again on every paint; a null result skips
            // the icon and leaves only the label.
            BufferedImage icon = loadTintedIcon(button.iconFile, iconColor);
            if (icon != null) {
                int iconX = x + (width - iconSize) / 2;
                // Scaled to 22x22 regardless of the source size, horizontally centered in the
                // cell, 7 pixels below the bar top.
                graphics.drawImage(icon, iconX, y + 7, iconSize, iconSize, null);
            }

            graphics.setColor(textColor);
            graphics.setFont(graphics.getFont().deriveFont(Font.PLAIN, 10f));
            // The label baseline sits 8 pixels above the cell bottom, inset by 2 pixels on each
            // side.
            drawCenteredFittedString(graphics, button.label, x + 2, y + height - 8, width - 4);
        }

        private BufferedImage loadTintedIcon(File iconFile, Color tint) {
            BufferedImage result = null;
            if (iconFile != null) {
                try {
                    // ImageIO.read returns null for formats it has no reader for; that case and
                    // read errors both yield no icon.
                    BufferedImage source = ImageIO.read(iconFile);
                    if (source != null) {
                        int width = source.getWidth();
                        int height = source.getHeight();
                        BufferedImage tinted = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = tinted.createGraphics();
                        g.drawImage(source, 0, 0, null);
                        // SrcIn keeps the source's alpha but replaces its color with the tint, so
                        // the icon becomes a single-color silhouette.
                        g.setComposite(AlphaComposite.SrcIn);
                        g.setColor(tint);
                        g.fillRect(0, 0, width, height);
                        g.dispose();
                        result = tinted;
                    }
                } catch (IOException e) {
                    // Fall back to the label-only preview button for unsupported icons.
                }
            }
            return result;
        }

        private void drawCenteredString(Graphics2D graphics, String text,
                                        int x, int y, int width, int height) {
            FontMetrics fontMetrics = graphics.getFontMetrics();
            int textX = x + (width - fontMetrics.stringWidth(text)) / 2;
            // Approximate vertical centering on the baseline: for height 56 and ascent 12, the
            // text baseline lands 32 pixels below y.
            int textY = y + (height + fontMetrics.getAscent()) / 2 - 2;
            graphics.drawString(text, textX, textY);
        }

        private void drawCenteredFittedString(Graphics2D graphics, String text,
                                              int x, int baseline, int maximumWidth) {
            FontMetrics fontMetrics = graphics.getFontMetrics();
            String fittedText = text;
            // Drops one trailing character at a time until the text fits or one character is left.
            while (fontMetrics.stringWidth(fittedText) > maximumWidth && fittedText.length() > 1) {
                fittedText = fittedText.substring(0, fittedText.length() - 1);
            }
            if (fittedText.length() < text.length()) {
                // Ellipsize labels that were too wide
                fittedText = fittedText.substring(0, Math.max(0, fittedText.length() - 3)) + "...";
            }
            // Centers within the width, and when the result is still wider than the space it
            // starts at x instead of shifting left.
            int textX = x + Math.max(0, (maximumWidth - fontMetrics.stringWidth(fittedText)) / 2);
            graphics.drawString(fittedText, textX, baseline);
        }
    }

}

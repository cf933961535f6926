/*
 * Shows a scrollable grid of clickable cards, one per tree node entry, with optional intro text
 * above and optional titled groups. update() replaces the card list, builds one RoundedCardPanel
 * per card and lays them out in one column at first. Each viewport resize later queues a recount
 * that picks two columns only when the viewport is wide enough and a single column would need to
 * scroll. Wrapped text panels report height changes back to the owner, which batches a re-measure
 * of the cards and re-applies equal column widths. Clicking a card, or pressing Enter or Space on
 * it, passes its node to the navigation listener; corner status dots are set per node after
 * update. mCards and mCardPanels stay index-aligned, so the layout code reads a card's group title
 * by the same index as its panel.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AppBuilderTreeNode;
import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

public class TreeParentCardsPanel extends BasePanel {
    /**
     * Build-readiness states drawn as a small dot in a card's top right corner. CHECKING has no
     * case of its own in the colour and tooltip switches and is handled by their default branches.
     */
    public enum CardCornerStatus {
        CHECKING,
        READY,
        NOT_READY
    }

    /**
     * Receives the node of a card the user activates. Only one listener is held, and a later call
     * to setNavigationListener replaces the earlier one.
     */
    public interface CardNavigationListener {
        void showNode(AppBuilderTreeNode node);
    }

    /**
     * Key shared by each card's input map and action map, so Enter and Space both run the same
     * activation action.
     */
    private static final String ACTION_ACTIVATE_CARD = "activateCard";
    private static final int CARD_CORNER_RADIUS = 8;
    private static final int CARD_GAP = 14;
    /**
     * Used only to decide whether two columns fit. With the content border's 10 pixel left and
     * right insets, two columns need a viewport at least 280 * 2 + 14 + 20 = 594 pixels wide.
     */
    private static final int MIN_COLUMN_WIDTH = 280;
    private static final int GROUP_HEADING_GAP_TOP = 14;
    private static final int GROUP_HEADING_GAP_BOTTOM = 6;
    /**
     * Headings are not measured when estimating the single-column height, so this fixed guess
     * stands in for a heading's height there.
     */
    private static final int GROUP_HEADING_HEIGHT_ESTIMATE = 24;
    private static final int UNGROUPED_SECTION_GAP_TOP = 28;
    /**
     * Upper bound for each of the top and bottom spacer heights when extra vertical spacing is on.
     */
    private static final int EXTRA_SPACING_MAX = 48;
    /**
     * Hover mix factors: the light theme bleaches the program colour, while the dark theme blends
     * the dark card background 20% toward it for the fill and 55% for the border.
     */
    private static final float HOVER_BACKGROUND_BLEACH_LIGHT = 0.9f;
    private static final float HOVER_BACKGROUND_BLEND_DARK = 0.2f;
    private static final float HOVER_BORDER_BLEND_DARK = 0.55f;
    private static final Color CARD_BACKGROUND = new Color(252, 252, 252);
    private static final Color CARD_BACKGROUND_DARK = new Color(54, 57, 63);
    private static final Color CARD_BORDER = new Color(224, 224, 224);
    private static final Color CARD_BORDER_DARK = new Color(77, 80, 87);
    private static final Color STATUS_ON_BACKGROUND = new Color(224, 241, 229);
    private static final Color STATUS_ON_BACKGROUND_DARK = new Color(45, 74, 55);
    private static final Color STATUS_ON_FOREGROUND = new Color(27, 94, 52);
    private static final Color STATUS_ON_FOREGROUND_DARK = new Color(158, 214, 176);
    private static final Color STATUS_OFF_BACKGROUND = new Color(238, 239, 241);
    private static final Color STATUS_OFF_BACKGROUND_DARK = new Color(68, 71, 78);
    private static final Color STATUS_OFF_FOREGROUND = new Color(115, 119, 126);
    private static final Color STATUS_OFF_FOREGROUND_DARK = new Color(168, 172, 179);
    private static final int CORNER_STATUS_SIZE_WIDTH = 14;
    private static final int CORNER_STATUS_SIZE_HEIGHT = 8;
    private static final int CORNER_STATUS_MARGIN = 8;
    private static final Color CORNER_STATUS_READY = new Color(76, 175, 80);
    private static final Color CORNER_STATUS_READY_DARK = new Color(102, 187, 106);
    private static final Color CORNER_STATUS_NOT_READY = new Color(236, 64, 122);
    private static final Color CORNER_STATUS_NOT_READY_DARK = new Color(240, 98, 146);
    private static final Color CORNER_STATUS_CHECKING = new Color(189, 189, 189);
    private static final Color CORNER_STATUS_CHECKING_DARK = new Color(117, 117, 117);
    /**
     * Cleared and refilled together in update(); the map holds only cards with a non-null node,
     * and if two cards share a node the later card's panel wins.
     */
    private final List<TreeParentCard> mCards = new ArrayList<TreeParentCard>();
    private final List<RoundedCardPanel> mCardPanels = new ArrayList<RoundedCardPanel>();
    private final Map<AppBuilderTreeNode,RoundedCardPanel> mCardPanelsByNode = new HashMap<AppBuilderTreeNode,RoundedCardPanel>();
    private final CardsContainerPanel mContentPanel;
    private final JPanel mTopSpacer;
    private final JPanel mBottomSpacer;
    private final JPanel mIntroPanel;
    private final JPanel mGridPanel;
    private final JScrollPane mScrollPane;
    /**
     * When false, updateTopSpacing returns at once and both spacers keep their zero preferred
     * height.
     */
    private final boolean mAddExtraVerticalSpacing;

    /**
     * Only ever 1 or 2; reset to 1 on each update before the deferred recount runs.
     */
    private int mColumnCount = 1;
    /**
     * Lets several text panels that report a height change within one event cycle queue a single
     * recalculation instead of one each.
     */
    private boolean mCardHeightUpdatePending = false;
    private CardNavigationListener mNavigationListener;

    /**
     * Data for one card. The group title is the only mutable part and is read during layout, so it
     * should be set before the card list is passed to update().
     */
    public static class TreeParentCard {
        private final String mTitle;
        private final String mDescription;
        private final AppBuilderTreeNode mNode;
        private final BufferedImage mIcon;

        public TreeParentCard(String title, String description, AppBuilderTreeNode node) {
            this(title, description, node, null);
        }

        public TreeParentCard(String title, String description, AppBuilderTreeNode node, BufferedImage icon) {
            mTitle = title;
            // A null description becomes empty, so createCard's isEmpty test and the finder and
            // accessibility text never see null.
            mDescription = (description == null) ? "" : description;
            mNode = node;
            mIcon = icon;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public AppBuilderTreeNode getNode() {
            return mNode;
        }

        public BufferedImage getIcon() {
            return mIcon;
        }

        public boolean hasIcon() {
            return (mIcon != null);
        }

        /**
         * Cards with the same title next to each other in the list form one section; layout does
         * not sort or merge non-adjacent runs.
         */
        private String mGroupTitle;

        public String getGroupTitle() {
            return mGroupTitle;
        }

        public void setGroupTitle(String groupTitle) {
            mGroupTitle = groupTitle;
        }

        /**
         * A blank title gets no heading, and the card is laid out as ungrouped.
         */
        public boolean hasGroupTitle() {
            return (StringUtils.isNotBlank(mGroupTitle));
        }

        /**
         * Status comes only from a node whose user object is a BaseNode; for any other card no
         * badge is shown.
         */
        public boolean hasStatus() {
            BaseNode node = getBaseNode();
            return (node != null && node.hasCardStatus());
        }

        public boolean isStatusOn() {
            BaseNode node = getBaseNode();
            return (node != null && node.isCardStatusOn());
        }

        /**
         * Returns null when there is no node or its user object is not a BaseNode.
         */
        private BaseNode getBaseNode() {
            BaseNode result = null;
            if (mNode != null && mNode.getUserObject() instanceof BaseNode) {
                result = (BaseNode)mNode.getUserObject();
            }
            return result;
        }
    }

    public TreeParentCardsPanel(Settings settings) {
        this(settings, false);
    }

    /**
     * Nesting: scroll pane, then CardsContainerPanel holding top spacer, intro plus grid, and
     * bottom spacer. Both spacers start at zero height and grow only through updateTopSpacing.
     */
    public TreeParentCardsPanel(Settings settings, boolean addExtraVerticalSpacing) {
        super(settings);
        mAddExtraVerticalSpacing = addExtraVerticalSpacing;
        setLayout(new BorderLayout());

        mIntroPanel = new JPanel(new BorderLayout());
        mIntroPanel.setOpaque(false);
        // Hidden until update() supplies non-blank intro text, so an empty intro takes no space.
        mIntroPanel.setBorder(BorderFactory.createEmptyBorder(10, 2, 14, 2));
        mIntroPanel.setVisible(false);

        mGridPanel = new JPanel(new GridBagLayout());
        mGridPanel.setOpaque(false);

        JPanel introAndGridPanel = new JPanel(new BorderLayout());
        introAndGridPanel.setOpaque(false);
        introAndGridPanel.add(mIntroPanel, BorderLayout.NORTH);
        introAndGridPanel.add(mGridPanel, BorderLayout.CENTER);

        mTopSpacer = new JPanel();
        mTopSpacer.setOpaque(false);
        mTopSpacer.setPreferredSize(new Dimension(0, 0));
        mBottomSpacer = new JPanel();
        mBottomSpacer.setOpaque(false);
        mBottomSpacer.setPreferredSize(new Dimension(0, 0));

        mContentPanel = new CardsContainerPanel();
        mContentPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 20, 10));
        mContentPanel.add(mTopSpacer, BorderLayout.NORTH);
        mContentPanel.add(introAndGridPanel, BorderLayout.CENTER);
        mContentPanel.add(mBottomSpacer, BorderLayout.SOUTH);

        mScrollPane = new JScrollPane(mContentPanel);
        mScrollPane.setBorder(BorderFactory.createEmptyBorder());
        mScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        // The column count depends on the visible viewport extent, so resizes of the viewport, not
        // of this panel, trigger a recount, deferred to a later event.
        mScrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                scheduleColumnCountUpdate();
            }
        });

        add(mScrollPane, BorderLayout.CENTER);
    }

    public void setNavigationListener(CardNavigationListener listener) {
        mNavigationListener = listener;
    }

    /**
     * Does nothing for nodes with no card in the current list. update() builds new panels with no
     * status, so statuses must be set again after each update.
     */
    public void setCardCornerStatus(AppBuilderTreeNode node, CardCornerStatus status) {
        RoundedCardPanel panel = mCardPanelsByNode.get(node);
        if (panel != null) {
            panel.setCornerStatus(status);
        }
    }

    public void update(List<TreeParentCard> cards) {
        update(null, cards);
    }

    /**
     * Order matters: lists and map are rebuilt first, then one column is laid out at once so
     * content shows immediately, and the real column count is decided later once the viewport size
     * is known.
     */
    public void update(String introText, List<TreeParentCard> cards) {
        mCards.clear();
        mCards.addAll(cards);
        mCardPanels.clear();
        mCardPanelsByNode.clear();

        updateIntroText(introText);

        // A card with no node still gets a panel and a grid slot, but no map entry and no click or
        // key handling.
        for (TreeParentCard card : cards) {
            RoundedCardPanel panel = createCard(card);
            mCardPanels.add(panel);
            if (card.getNode() != null) {
                mCardPanelsByNode.put(card.getNode(), panel);
            }
        }

        mColumnCount = 1;
        layoutCards();
        scrollToTop();
        scheduleColumnCountUpdate();
    }

    private void updateIntroText(String introText) {
        mIntroPanel.removeAll();
        if (StringUtils.isNotBlank(introText)) {
            JTextComponent intro = buildTextAreaLabel(introText);
            intro.setFont(UIManager.getFont("Label.font"));
            intro.setForeground(UIManager.getColor("Label.foreground"));
            intro.setFocusable(false);
            mIntroPanel.add(new ResponsiveTextComponentPanel(this, intro), BorderLayout.CENTER);
            mIntroPanel.setVisible(true);
        } else {
            mIntroPanel.setVisible(false);
        }
    }

    /**
     * Each card whose node carries a BaseNode adds two entries, one for its title and one for its
     * description, both pointing back to the node and this panel.
     */
    @Override
    public void addFinderItems(AppDefinition app, FinderItems finderItems, String pageId, String tabTitle) {
        for (TreeParentCard card : mCards) {
            AppBuilderTreeNode node = card.getNode();
            Object nodeInfo = (node != null) ? node.getUserObject() : null;
            if (nodeInfo instanceof BaseNode) {
                finderItems.add(node, node.toString(), this, card.getTitle());
                finderItems.add(node, node.toString(), this, card.getDescription());
            }
        }
    }

    private void scrollToTop() {
        // Deferred to a later event so the reset happens after the layout queued by layoutCards
        // rather than before it.
        SwingUtilities.invokeLater(() -> mScrollPane.getViewport().setViewPosition(new Point(0, 0)));
    }

    /**
     * Icon panel on the west, a vertical stack of title row and optional description in the
     * centre; interaction is wired only when the card has a node.
     */
    private RoundedCardPanel createCard(TreeParentCard card) {
        RoundedCardPanel panel = new RoundedCardPanel(this);
        panel.setLayout(new BorderLayout(CARD_GAP, 0));
        panel.setBorder(new EmptyBorder(10, 16, 10, 16));
        panel.add(new TopicImagePanel(this, card), BorderLayout.WEST);

        JPanel textPanel = new JPanel();
        textPanel.setOpaque(false);
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));

        JTextComponent title = buildTextAreaLabel(card.getTitle());
        Font titleFont = title.getFont();
        // Title is bold and two points larger than the text component's own font.
        title.setFont(titleFont.deriveFont(Font.BOLD, titleFont.getSize2D() + 2));
        title.setToolTipText(card.getTitle());
        textPanel.add(buildTitleRow(title, card));

        if (!card.getDescription().isEmpty()) {
            textPanel.add(Box.createVerticalStrut(5));
            // The displayed text goes through addWordBreaksAtSeparators with "." while the tooltip
            // and accessible description keep the unmodified description.
            String wrappableDescription = StringUtils.addWordBreaksAtSeparators(card.getDescription(), ".");
            JTextComponent description = buildTextAreaLabel(wrappableDescription);
            description.setFont(UIManager.getFont("Label.font"));
            description.setForeground(UIManager.getColor("Label.foreground"));
            description.setToolTipText(card.getDescription());
            description.setFocusable(false);

            ResponsiveTextComponentPanel descriptionPanel = new ResponsiveTextComponentPanel(this, description);
            descriptionPanel.setAlignmentX(LEFT_ALIGNMENT);
            textPanel.add(descriptionPanel);
        }

        panel.add(textPanel, BorderLayout.CENTER);

        if (card.getNode() != null) {
            MouseAdapter cardMouseListener = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    panel.setHovered(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // The listener sits on the card's children as well, so moving from the card
                    // onto a child fires mouseExited; hover is cleared only when the pointer has
                    // really left the card's bounds.
                    Point point = SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), panel);
                    if (!panel.contains(point)) {
                        panel.setHovered(false);
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Focus moves to the clicked card so its highlight follows the click and Enter
                    // or Space then act on it.
                    panel.requestFocusInWindow();
                    showCardNode(card);
                }
            };
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Must run after the text panel is added, because addMouseListenerToCard walks only
            // children that exist at call time.
            addMouseListenerToCard(panel, cardMouseListener);
            addKeyboardActivation(panel, card);
        }

        panel.getAccessibleContext().setAccessibleName(card.getTitle());
        panel.getAccessibleContext().setAccessibleDescription(getAccessibleDescription(card));

        return panel;
    }

    private JPanel buildTitleRow(JTextComponent title, TreeParentCard card) {
        // BoxLayout stretches children up to their maximum size; pinning the maximum height to the
        // preferred height keeps the title row from growing vertically.
        JPanel titleRow = new JPanel(new BorderLayout(8, 0)) {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        titleRow.setOpaque(false);
        titleRow.setAlignmentX(LEFT_ALIGNMENT);
        titleRow.add(new ResponsiveTextComponentPanel(this, title), BorderLayout.CENTER);
        // The badge sits east of the title and takes its own width first, leaving the rest to the
        // wrapping title.
        if (card.hasStatus()) {
            titleRow.add(new StatusBadgePanel(this, getStatusText(card.isStatusOn()), card.isStatusOn()), BorderLayout.EAST);
        }
        return titleRow;
    }

    private String getStatusText(boolean isOn) {
        return (isOn ? getString("Tree_Parent_Card_Status_On") : getString("Tree_Parent_Card_Status_Off"));
    }

    /**
     * With a status the description reads as "<status text>. <description>", so screen readers
     * hear the status first.
     */
    private String getAccessibleDescription(TreeParentCard card) {
        String result = card.getDescription();
        if (card.hasStatus()) {
            result = getStatusText(card.isStatusOn()) + ". " + result;
        }
        return result;
    }

    /**
     * WHEN_FOCUSED bindings act only while the card itself owns focus; RoundedCardPanel makes
     * itself focusable for this.
     */
    private void addKeyboardActivation(RoundedCardPanel panel, TreeParentCard card) {
        InputMap inputMap = panel.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ACTION_ACTIVATE_CARD);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), ACTION_ACTIVATE_CARD);
        panel.getActionMap().put(ACTION_ACTIVATE_CARD, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showCardNode(card);
            }
        });
    }

    /**
     * Without a listener, activation does nothing.
     */
    private void showCardNode(TreeParentCard card) {
        if (mNavigationListener != null) {
            mNavigationListener.showNode(card.getNode());
        }
    }

    /**
     * Every call queues its own recount; unlike scheduleCardHeightUpdate there is no pending flag,
     * and repeated recounts with the same sizes only re-apply widths.
     */
    private void scheduleColumnCountUpdate() {
        SwingUtilities.invokeLater(this::updateColumnCount);
    }

    /**
     * The queued task invalidates every card subtree so cached preferred sizes are recomputed from
     * the new text heights, then re-applies widths, which reads those fresh heights, and finally
     * lays out again and recomputes the spacers.
     */
    private void scheduleCardHeightUpdate() {
        if (!mCardHeightUpdatePending) {
            mCardHeightUpdatePending = true;
            SwingUtilities.invokeLater(() -> {
                mCardHeightUpdatePending = false;
                for (RoundedCardPanel cardPanel : mCardPanels) {
                    invalidateComponentTree(cardPanel);
                }
                applyEqualColumnWidths();
                mContentPanel.revalidate();
                repaint();
                updateTopSpacing();
            });
        }
    }

    /**
     * Children are invalidated before their parent, so the whole subtree drops its cached sizes.
     */
    private void invalidateComponentTree(Component component) {
        if (component instanceof Container) {
            for (Component child : ((Container)component).getComponents()) {
                invalidateComponentTree(child);
            }
        }
        component.invalidate();
    }

    /**
     * Two columns need both enough width and a single column that would overflow. For example a
     * 800 by 600 viewport with a 900 pixel single-column height gives 2, but a 500 pixel height
     * gives 1 and avoids spreading a short list sideways.
     */
    private void updateColumnCount() {
        Dimension viewportSize = mScrollPane.getViewport().getExtentSize();
        Insets insets = mContentPanel.getInsets();
        int twoColumnWidth = (2 * MIN_COLUMN_WIDTH) + CARD_GAP + insets.left + insets.right;
        // A full relayout happens only when the count changes; otherwise only the card widths are
        // refreshed for the new viewport width.
        int columnCount = (viewportSize.width >= twoColumnWidth && getOneColumnPreferredHeight() > viewportSize.height) ? 2 : 1;

        if (columnCount != mColumnCount) {
            mColumnCount = columnCount;
            layoutCards();
        } else {
            applyEqualColumnWidths();
        }
        updateTopSpacing();
    }

    /**
     * Splits leftover viewport height between top and bottom spacers, each capped at 48. A 500
     * pixel viewport over 421 pixels of content gives 79 extra, so 39 above and 40 below; 300
     * pixels of content gives 48 each.
     */
    private void updateTopSpacing() {
        int viewportHeight = mScrollPane.getViewport().getExtentSize().height;
        if (!mAddExtraVerticalSpacing || viewportHeight <= 0) {
            return;
        }

        int currentTopSpacerHeight = mTopSpacer.getPreferredSize().height;
        int currentBottomSpacerHeight = mBottomSpacer.getPreferredSize().height;
        // The spacers' current heights are subtracted so the content's own height is compared with
        // the viewport, not a size already padded by the last call.
        int naturalContentHeight = mContentPanel.getPreferredSize().height - currentTopSpacerHeight - currentBottomSpacerHeight;
        int availableExtra = Math.max(0, viewportHeight - naturalContentHeight);
        int halfExtra = availableExtra / 2;
        int topPadding = Math.min(EXTRA_SPACING_MAX, halfExtra);
        int bottomPadding = Math.min(EXTRA_SPACING_MAX, availableExtra - halfExtra);

        if (topPadding != currentTopSpacerHeight || bottomPadding != currentBottomSpacerHeight) {
            mTopSpacer.setPreferredSize(new Dimension(0, topPadding));
            mBottomSpacer.setPreferredSize(new Dimension(0, bottomPadding));
            mContentPanel.revalidate();
            repaint();
        }
    }

    /**
     * Estimates the content height if laid out in one column, following the same section and gap
     * rules as layoutCards but with estimated heading heights.
     */
    private int getOneColumnPreferredHeight() {
        Insets insets = mContentPanel.getInsets();
        int height = insets.top + insets.bottom;
        if (mIntroPanel.isVisible()) {
            height += mIntroPanel.getPreferredSize().height;
        }
        String previousGroupTitle = null;
        boolean sectionNeedsGap = false;
        boolean isSectionStart = true;
        for (int i = 0; i < mCardPanels.size(); i++) {
            String groupTitle = normalizeGroupTitle(mCards.get(i).getGroupTitle());
            // previousGroupTitle starts null and normalized titles are never null, so the first
            // card starts a section.
            if (!groupTitle.equals(previousGroupTitle)) {
                boolean isFirstSection = (previousGroupTitle == null);
                if (StringUtils.isNotBlank(groupTitle)) {
                    // A heading on the first section gets no top gap, matching
                    // addGroupHeadingRow's omission of the gap at row 0.
                    height += (isFirstSection ? 0 : GROUP_HEADING_GAP_TOP) + GROUP_HEADING_HEIGHT_ESTIMATE + GROUP_HEADING_GAP_BOTTOM;
                    sectionNeedsGap = false;
                } else {
                    sectionNeedsGap = !isFirstSection;
                }
                isSectionStart = true;
                previousGroupTitle = groupTitle;
            }
            // In one column each card after the first in its section is a new row and gets the 14
            // pixel gap that layoutCards gives rows past the section start.
            if (!isSectionStart) {
                height += GROUP_HEADING_GAP_TOP;
            } else if (sectionNeedsGap) {
                height += UNGROUPED_SECTION_GAP_TOP;
            }
            height += mCardPanels.get(i).getPreferredSize().height;
            isSectionStart = false;
        }
        return height;
    }

    /**
     * Null becomes "" so equals() works and a null title is not confused with the null that marks
     * no previous section.
     */
    private String normalizeGroupTitle(String groupTitle) {
        return (groupTitle != null) ? groupTitle : "";
    }

    /**
     * Column width is (viewport width - insets - gaps between columns) / columns. An 800 pixel
     * viewport with 20 pixels of insets and two columns gives (780 - 14) / 2 = 383. Returns early
     * before the viewport has a size.
     */
    private void applyEqualColumnWidths() {
        int availableWidth = mScrollPane.getViewport().getExtentSize().width;
        if (availableWidth <= 0) {
            return;
        }

        Insets contentInsets = mContentPanel.getInsets();
        availableWidth -= (contentInsets.left + contentInsets.right);
        int columnWidth = (availableWidth - ((mColumnCount - 1) * CARD_GAP)) / mColumnCount;
        if (columnWidth <= 0) {
            return;
        }

        for (RoundedCardPanel cardPanel : mCardPanels) {
            // Clearing the fixed size first makes getPreferredSize report the natural height for
            // the current content instead of the previous fixed size.
            cardPanel.setPreferredSize(null);
            int naturalHeight = cardPanel.getPreferredSize().height;
            cardPanel.setPreferredSize(new Dimension(columnWidth, naturalHeight));
        }
    }

    /**
     * Rebuilds the grid from scratch: headings take a full row, cards fill columns left to right,
     * and each new section begins on a fresh row.
     */
    private void layoutCards() {
        mGridPanel.removeAll();

        applyEqualColumnWidths();

        int row = 0;
        int column = 0;
        String previousGroupTitle = null;
        int sectionStartRow = 0;
        boolean sectionNeedsGap = false;

        for (int i = 0; i < mCardPanels.size(); i++) {
            String groupTitle = normalizeGroupTitle(mCards.get(i).getGroupTitle());
            if (!groupTitle.equals(previousGroupTitle)) {
                boolean isFirstSection = (previousGroupTitle == null);
                // A section that changes mid-row moves to the next row so its heading or first
                // card starts at column 0.
                if (column != 0) {
                    row++;
                    column = 0;
                }

                if (StringUtils.isNotBlank(groupTitle)) {
                    addGroupHeadingRow(groupTitle, row);
                    row++;
                    sectionNeedsGap = false;
                } else {
                    sectionNeedsGap = !isFirstSection;
                }

                sectionStartRow = row;
                column = 0;
                previousGroupTitle = groupTitle;
            }

            // Rows past a section's first get 14 pixels; the first row gets 28 only in an
            // ungrouped section that follows another section, and 0 otherwise since a heading
            // already carries its bottom gap.
            int topGap = (row != sectionStartRow) ? GROUP_HEADING_GAP_TOP : (sectionNeedsGap ? UNGROUPED_SECTION_GAP_TOP : 0);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = column;
            constraints.gridy = row;
            constraints.weightx = 1;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            // The 14 pixel gap is split 7 and 7 between the two columns; in one column neither
            // side gets an inset.
            constraints.insets = new Insets(topGap, (column == 0) ? 0 : CARD_GAP / 2, 0, (mColumnCount == 2 && column == 0) ? CARD_GAP / 2 : 0);
            mGridPanel.add(mCardPanels.get(i), constraints);

            column++;
            if (column >= mColumnCount) {
                column = 0;
                row++;
            }
        }

        mContentPanel.revalidate();
        repaint();
        updateTopSpacing();
    }

    /**
     * REMAINDER makes the heading span every column; the top gap is dropped on row 0 so a leading
     * heading sits flush with the content top.
     */
    private void addGroupHeadingRow(String title, int row) {
        JLabel heading = buildBoldLabel(title);
        Font font = heading.getFont();
        heading.setFont(font.deriveFont(Font.BOLD, font.getSize2D() + 1));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets((row == 0) ? 0 : GROUP_HEADING_GAP_TOP, 0, GROUP_HEADING_GAP_BOTTOM, 0);
        mGridPanel.add(heading, constraints);
    }

    /**
     * Recurses through the current children so hovering or clicking anywhere inside the card
     * reaches the same listener.
     */
    private void addMouseListenerToCard(Component component, MouseAdapter listener) {
        component.addMouseListener(listener);
        component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (component instanceof Container) {
            for (Component child : ((Container)component).getComponents()) {
                addMouseListenerToCard(child, listener);
            }
        }
    }

    static Color getThemeColor(TreeParentCardsPanel owner, Color lightColor, Color darkColor) {
        return (owner.getSettings().isThemeDark() ? darkColor : lightColor);
    }

    /**
     * Light theme bleaches the program colour; dark theme blends from the dark card background
     * toward it.
     */
    static Color getHoverBackgroundColor(TreeParentCardsPanel owner) {
        Color accent = owner.getSettings().getProgramColor();
        if (owner.getSettings().isThemeDark()) {
            return blendColors(CARD_BACKGROUND_DARK, accent, HOVER_BACKGROUND_BLEND_DARK);
        }
        return ColorStringUtils.bleachColor(accent, HOVER_BACKGROUND_BLEACH_LIGHT);
    }

    static Color getHoverBorderColor(TreeParentCardsPanel owner) {
        Color accent = owner.getSettings().getProgramColor();
        if (owner.getSettings().isThemeDark()) {
            return blendColors(CARD_BACKGROUND_DARK, accent, HOVER_BORDER_BLEND_DARK);
        }
        return accent;
    }

    /**
     * Per-channel linear mix truncated to int. Dark background red 54 with accent red 200 at 0.2
     * gives 54 * 0.8 + 200 * 0.2 = 83.2, stored as 83.
     */
    private static Color blendColors(Color base, Color accent, float amount) {
        int red = (int)((base.getRed() * (1 - amount)) + (accent.getRed() * amount));
        int green = (int)((base.getGreen() * (1 - amount)) + (accent.getGreen() * amount));
        int blue = (int)((base.getBlue() * (1 - amount)) + (accent.getBlue() * amount));
        return new Color(red, green, blue);
    }

    /**
     * Tracks the viewport width, so there is no horizontal scrolling and card widths follow the
     * viewport, but not its height, so a tall grid scrolls vertically.
     */
    private static class CardsContainerPanel extends JPanel implements Scrollable {
        CardsContainerPanel() {
            super(new BorderLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page scroll moves one visible height minus 16 pixels of overlap, and never less
            // than 16.
            return Math.max(16, visibleRect.height - 16);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Measures wrapped text by giving the text component a width and reading its preferred height.
     * Before the first layout the width falls back to the parent's width, then to 360.
     */
    private static class ResponsiveTextComponentPanel extends JPanel {
        private static final int DEFAULT_TEXT_WIDTH = 360;
        private final TreeParentCardsPanel mOwner;
        private final JTextComponent mTextComponent;
        private int mLastTextHeight = -1;

        ResponsiveTextComponentPanel(TreeParentCardsPanel owner, JTextComponent textComponent) {
            mOwner = owner;
            mTextComponent = textComponent;
            setOpaque(false);
            setLayout(new BorderLayout());
            add(mTextComponent, BorderLayout.CENTER);
        }

        @Override
        public Dimension getPreferredSize() {
            int width = getAvailableTextWidth();
            Dimension textSize = getTextComponentSize(width);
            return new Dimension(width, textSize.height);
        }

        /**
         * A zero minimum width lets the layout shrink the text, while keeping the full wrapped
         * height so it is not cut off vertically.
         */
        @Override
        public Dimension getMinimumSize() {
            Dimension preferredSize = getPreferredSize();
            return new Dimension(0, preferredSize.height);
        }

        @Override
        public Dimension getMaximumSize() {
            Dimension preferredSize = getPreferredSize();
            return new Dimension(Integer.MAX_VALUE, preferredSize.height);
        }

        /**
         * mLastTextHeight starts at -1, so the first layout always schedules a card height update.
         */
        @Override
        public void doLayout() {
            Dimension textSize = getTextComponentSize(getWidth());
            mTextComponent.setBounds(0, 0, getWidth(), textSize.height);
            // Wrapped text height changed, so the card heights must be recalculated
            if (textSize.height != mLastTextHeight) {
                mLastTextHeight = textSize.height;
                mOwner.scheduleCardHeightUpdate();
            }
        }

        private int getAvailableTextWidth() {
            int result = getWidth();
            if (result <= 0 && getParent() != null) {
                result = getParent().getWidth();
            }
            if (result <= 0) {
                result = DEFAULT_TEXT_WIDTH;
            }
            return result;
        }

        private Dimension getTextComponentSize(int width) {
            int textWidth = Math.max(1, width);
            // The width is at least 1, and the height is set very large so only the width limits
            // the text before its preferred height is read.
            mTextComponent.setSize(textWidth, Short.MAX_VALUE);
            Dimension preferredSize = mTextComponent.getPreferredSize();
            return new Dimension(textWidth, preferredSize.height);
        }
    }

    /**
     * Rounded pill badge sized exactly to its text plus padding; minimum and maximum match
     * preferred so layouts neither stretch nor shrink it.
     */
    private static class StatusBadgePanel extends JPanel {
        private static final int BADGE_CORNER_RADIUS = 9;
        private static final int BADGE_PADDING_X = 8;
        private static final int BADGE_PADDING_Y = 2;
        private final TreeParentCardsPanel mOwner;
        private final String mText;
        private final boolean mIsOn;

        StatusBadgePanel(TreeParentCardsPanel owner, String text, boolean isOn) {
            mOwner = owner;
            mText = StringUtils.nullToEmpty(text);
            mIsOn = isOn;
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics metrics = getFontMetrics(getBadgeFont());
            return new Dimension(metrics.stringWidth(mText) + (2 * BADGE_PADDING_X), metrics.getHeight() + (2 * BADGE_PADDING_Y));
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        private Font getBadgeFont() {
            Font font = UIManager.getFont("Label.font");
            if (font == null) {
                font = getFont();
            }
            // Without any font the badge falls back to bold SansSerif at 11 points; otherwise it
            // uses a bold font one point smaller.
            return (font != null) ? font.deriveFont(Font.BOLD, font.getSize2D() - 1) : new Font("SansSerif", Font.BOLD, 11);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D)g.create();
            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Color background = mIsOn ? getThemeColor(mOwner, STATUS_ON_BACKGROUND, STATUS_ON_BACKGROUND_DARK) :
                        getThemeColor(mOwner, STATUS_OFF_BACKGROUND, STATUS_OFF_BACKGROUND_DARK);
                g2d.setColor(background);
                g2d.fillRoundRect(0, 0, getWidth(), getHeight(), BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);

                Color foreground = mIsOn ? getThemeColor(mOwner, STATUS_ON_FOREGROUND, STATUS_ON_FOREGROUND_DARK) :
                        getThemeColor(mOwner, STATUS_OFF_FOREGROUND, STATUS_OFF_FOREGROUND_DARK);
                g2d.setColor(foreground);
                g2d.setFont(getBadgeFont());
                FontMetrics metrics = g2d.getFontMetrics();
                // Text is centred horizontally, and the baseline is placed at the top of a
                // vertically centred line box plus the ascent.
                int x = (getWidth() - metrics.stringWidth(mText)) / 2;
                int y = ((getHeight() - metrics.getHeight()) / 2) + metrics.getAscent();
                g2d.drawString(mText, x, y);
            } finally {
                g2d.dispose();
            }
        }
    }

    /**
     * Non-opaque card that paints its own rounded background and border, highlighted while hovered
     * or focused, and draws the optional corner dot over its children.
     */
    private static class RoundedCardPanel extends JPanel {
        private final TreeParentCardsPanel mOwner;
        private boolean mHovered;
        private CardCornerStatus mCornerStatus;

        RoundedCardPanel(TreeParentCardsPanel owner) {
            mOwner = owner;
            setOpaque(false);
            setFocusable(true);
            // A non-null tooltip registers the card with the tooltip manager so
            // getToolTipText(MouseEvent) is asked on each hover; it returns null away from the
            // corner dot.
            setToolTipText("");
            addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // Brings a card reached by keyboard traversal into view inside the scroll
                    // pane.
                    scrollRectToVisible(new Rectangle(0, 0, getWidth(), getHeight()));
                    repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    repaint();
                }
            });
        }

        void setHovered(boolean hovered) {
            mHovered = hovered;
            repaint();
        }

        void setCornerStatus(CardCornerStatus status) {
            mCornerStatus = status;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D)g.create();
            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // One pixel less than the size so the one pixel border is drawn inside the
                // component.
                int width = getWidth() - 1;
                int height = getHeight() - 1;
                boolean isHighlighted = mHovered || isFocusOwner();
                Color background = isHighlighted ? getHoverBackgroundColor(mOwner) :
                        getThemeColor(mOwner, CARD_BACKGROUND, CARD_BACKGROUND_DARK);
                g2d.setColor(background);
                g2d.fillRoundRect(0, 0, width, height, CARD_CORNER_RADIUS, CARD_CORNER_RADIUS);
                if (isHighlighted) {
                    g2d.setColor(getHoverBorderColor(mOwner));
                    g2d.setStroke(new BasicStroke(2));
                    // The two pixel stroke is inset by one pixel so its outer half stays within
                    // the card bounds.
                    g2d.drawRoundRect(1, 1, width - 2, height - 2, CARD_CORNER_RADIUS, CARD_CORNER_RADIUS);
                } else {
                    g2d.setColor(getThemeColor(mOwner, CARD_BORDER, CARD_BORDER_DARK));
                    g2d.drawRoundRect(0, 0, width, height, CARD_CORNER_RADIUS, CARD_CORNER_RADIUS);
                }
            } finally {
                g2d.dispose();
            }
            // Runs after the custom fill; since the panel is non-opaque, the inherited painting
            // does not fill the background over it.
            super.paintComponent(g);
        }

        @Override
        public void paint(Graphics g) {
            // Children are clipped to the rounded shape, intersected with any existing clip so
            // drawing stays inside the repaint region; the old clip is restored before the dot is
            // drawn.
            Shape previousClip = g.getClip();
            Area roundedClip = new Area(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(),
                    CARD_CORNER_RADIUS, CARD_CORNER_RADIUS));
            if (previousClip != null) {
                roundedClip.intersect(new Area(previousClip));
            }
            g.setClip(roundedClip);
            super.paint(g);
            g.setClip(previousClip);

            // The dot is drawn after the children, so it stays on top of them.
            if (mCornerStatus != null) {
                Graphics2D g2d = (Graphics2D)g.create();
                try {
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setColor(getCornerStatusColor());
                    int x = getWidth() - CORNER_STATUS_MARGIN - CORNER_STATUS_SIZE_WIDTH;
                    int y = CORNER_STATUS_MARGIN;
                    g2d.fillRoundRect(x, y, CORNER_STATUS_SIZE_WIDTH, CORNER_STATUS_SIZE_HEIGHT,
                            CARD_CORNER_RADIUS, CARD_CORNER_RADIUS);
                } finally {
                    g2d.dispose();
                }
            }
        }

        /**
         * Only called when mCornerStatus is non-null; the default branch covers CHECKING.
         */
        private Color getCornerStatusColor() {
            switch (mCornerStatus) {
                case READY:
                    return getThemeColor(mOwner, CORNER_STATUS_READY, CORNER_STATUS_READY_DARK);
                case NOT_READY:
                    return getThemeColor(mOwner, CORNER_STATUS_NOT_READY, CORNER_STATUS_NOT_READY_DARK);
                default:
                    return getThemeColor(mOwner, CORNER_STATUS_CHECKING, CORNER_STATUS_CHECKING_DARK);
            }
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            String result = null;
            if (mCornerStatus != null && isOverCornerStatus(event.getPoint())) {
                switch (mCornerStatus) {
                    case READY:
                        result = mOwner.getString("App_Summary_Ready_To_Build");
                        break;
                    case NOT_READY:
                        result = mOwner.getString("App_Summary_Not_Ready_To_Build");
                        break;
                    default:
                        result = mOwner.getString("App_Summary_Checking_Build_Status");
                }
            }
            return result;
        }

        /**
         * Same position as the painted dot, grown 4 pixels on each side, so the hover area is 22
         * by 16 pixels instead of 14 by 8.
         */
        private boolean isOverCornerStatus(Point point) {
            int x = getWidth() - CORNER_STATUS_MARGIN - CORNER_STATUS_SIZE_WIDTH;
            int y = CORNER_STATUS_MARGIN;
            Rectangle bounds = new Rectangle(x, y, CORNER_STATUS_SIZE_WIDTH, CORNER_STATUS_SIZE_HEIGHT);
            bounds.grow(4, 4);
            return bounds.contains(point);
        }
    }
}

/*
 * Builds a two-tab settings panel that binds annotation options, the text-selection toolbar style
 * and order, play-audio-on-select, and annotation sharing details to the library configuration's
 * Features. update(app) copies stored feature values into the controls while mPauseListeners is
 * set. The input controls' listeners call save(), which writes every control back in one pass. A
 * private inner panel paints a live preview of the selection toolbar. It takes its colors from the
 * library's style properties, its visible actions from the checkboxes and its button order from
 * the "text-select-toolbar-order" feature, and it records each button's rectangle while painting
 * so mouse movement can highlight the hovered button.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.MultiResolutionImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renvaren.app.builder.common.reader.components.TextSelectionToolbarStyleComboBox;
import org.renvaren.app.builder.common.reader.dialog.ConfigureToolbarOrderDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.IconUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.DefaultFeatures;
import org.renvaren.app.lib.scripture.config.SelectedTextToolbarButton;
import org.renvaren.app.lib.scripture.config.TextSelectionToolbarStyle;

public class AnnotationsPanel extends BaseCommonReaderPanel {

	private JCheckBox chkAnnotationsHighlights;
	private JCheckBox chkAnnotationsNotes;
	private JCheckBox chkAnnotationsBookmarks;
	private JCheckBox chkTextSelectPlayAudio;
	private TextSelectionToolbarStyleComboBox cbxTextSelectionToolbarStyle;
	private JButton btnConfigureToolbarOrder;
	private TextSelectionToolbarPreview pnlTextSelectionToolbarPreview;
	private JCheckBox chkShareAnnotations;
	private JTextField txtShareEmail;
	private JTextField txtShareSubject;

	/**
	 * Set only while update() loads stored values into the controls. Spinner setValue and
	 * text-field setText fire listeners, and without this flag each of them would call save()
	 * mid-load. That would write a mix of newly loaded and stale control values, for example an
	 * empty share email saved before the text field is filled.
	 */
	private boolean mPauseListeners = false;

	private JSpinner spnMaxVerses;

	public AnnotationsPanel(CommonReaderSettings settings) {
		super(settings);
		setLayout(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(tabs, BorderLayout.CENTER);
		JPanel panel = buildAnnotationsPanel();
		tabs.addTab(getString("Features_Annotations"), panel);
		panel = buildSharingAnnotationsPanel();
		tabs.addTab(getString("Features_Annotations_Share_Title"), panel);
	}

	private JPanel buildAnnotationsPanel() {
		JPanel panel = new JPanel();
		// Cell constraints below are "column, row, columnSpan, rowSpan" into these specs. The odd
		// columns and rows that are numbered in dlu act as fixed gaps, and column 10 is the only
		// one that grows.
		FormLayout layout = new FormLayout("6dlu, 12dlu, 20dlu, 40dlu, 6dlu, 20dlu, 60dlu, 100dlu, 40dlu, 20dlu:grow, 24dlu",
				"12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 15dlu, 15dlu, 12dlu, 12dlu, 3dlu, pref, 6dlu, 15dlu, 6dlu, pref, 6dlu, pref, 3dlu, 15dlu");
		panel.setLayout(layout);
		// Shared by the annotation checkboxes. Besides saving, it refreshes the preview because
		// updateTextSelectionToolbarPreview reads these checkboxes to decide which actions appear.
		var actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
				updateTextSelectionToolbarPreview();
			}
		};
		// Used only by the max-verses spinner, which has no effect on the preview, so it saves
		// without repainting.
		var changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				save();
			}
		};

		JLabel lbl = buildBoldLabel(getString("Features_Annotations_Title"));
		panel.add(lbl, "2, 2, 6, 1");

		lbl = buildMultiLineLabel(getString("Features_Annotations_Info"));
		panel.add(lbl, "2, 4, 9, 1");

		chkAnnotationsHighlights = new JCheckBox(getString("Features_Annotations_Highlighting"));
		chkAnnotationsHighlights.addActionListener(actionListener);
		panel.add(chkAnnotationsHighlights, "3, 6, 4, 1");

		lbl = buildLabel(getString("Features_Annotations_Max_Verses"));
		panel.add(lbl, "8, 6, 1, 1");
		// Starts at 5 and allows 1 to 200 in steps of 1; update() replaces the value with the
		// stored "annotation-max-select".
		SpinnerModel modelCode = new SpinnerNumberModel(5, 1, 200, 1);
		spnMaxVerses = new JSpinner(modelCode);
		panel.add(spnMaxVerses, "9, 6, 1, 1");
		spnMaxVerses.addChangeListener(changeListener);

		chkAnnotationsNotes = new JCheckBox(getString("Features_Annotations_Notes"));
		chkAnnotationsNotes.addActionListener(actionListener);
		panel.add(chkAnnotationsNotes, "3, 7, 4, 1");

		chkAnnotationsBookmarks = new JCheckBox(getString("Features_Annotations_Bookmarks"));
		chkAnnotationsBookmarks.addActionListener(actionListener);
		panel.add(chkAnnotationsBookmarks, "3, 8, 4, 1");

		lbl = buildBoldLabel(getString("Features_Annotations_Toolbar_Style"));
		panel.add(lbl, "2, 10, 6, 1");

		lbl = buildMultiLineLabel(getString("Features_Annotations_Toolbar_Info"));
		panel.add(lbl, "2, 12, 9, 1");

		lbl = buildLabel(getString("Features_Annotations_Toolbar_Format"));
		panel.add(lbl, "3, 14, 4, 1");

		cbxTextSelectionToolbarStyle = new TextSelectionToolbarStyleComboBox();
		// The chosen style picks which of the preview's two drawing paths runs, so the preview
		// must be refreshed after saving.
		cbxTextSelectionToolbarStyle.addActionListener(e -> {
			save();
			updateTextSelectionToolbarPreview();
		});
		panel.add(cbxTextSelectionToolbarStyle, "7, 14, 3, 1");

		var toolbarOrderButtonPanel = new JPanel(new BorderLayout());
		toolbarOrderButtonPanel.setOpaque(false);
		// The left inset converts 6 dialog units to pixels so the button keeps the same gap that
		// the 6dlu layout columns give elsewhere.
		toolbarOrderButtonPanel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(6), 0, 0));
		btnConfigureToolbarOrder = new JButton(getString("Features_Annotations_Toolbar_Order_Button"));
		btnConfigureToolbarOrder.addActionListener(e -> showConfigureToolbarOrderDialog());
		toolbarOrderButtonPanel.add(btnConfigureToolbarOrder, BorderLayout.WEST);
		panel.add(toolbarOrderButtonPanel, "10, 14, 1, 1");

		pnlTextSelectionToolbarPreview = new TextSelectionToolbarPreview();
		panel.add(pnlTextSelectionToolbarPreview, "3, 16, 7, 1");

		lbl = buildMultiLineLabel(getString("Features_Annotations_Text_Select_Play_Audio_Info"));
		panel.add(lbl, "2, 18, 9, 1");

		chkTextSelectPlayAudio = new JCheckBox(getString("Features_Annotations_Text_Select_Play_Audio"));
		chkTextSelectPlayAudio.addActionListener(actionListener);
		panel.add(chkTextSelectPlayAudio, "3, 20, 6, 1");

		return panel;
	}

	private JPanel buildSharingAnnotationsPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 12dlu, 20dlu, 40dlu, 6dlu, 20dlu, 60dlu, 100dlu, 40dlu, 20dlu:grow, 24dlu",
				"12dlu, 12dlu, 3dlu, 15dlu, 8dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu");
		panel.setLayout(layout);
		var actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		};
		// Document events fire on every insert and removal, so each keystroke in the email or
		// subject field triggers a full save().
		SimpleDocumentListener docListener = e -> save();

		JLabel lbl = buildBoldLabel(getString("Features_Annotations_Share_Title"));
		panel.add(lbl, "2, 2, 6, 1");

		chkShareAnnotations = new JCheckBox(getString("Features_Annotations_Share_Option"));
		chkShareAnnotations.addActionListener(actionListener);
		panel.add(chkShareAnnotations, "3, 4, 9, 1");

		lbl = buildMultiLineLabel(getString("Features_Annotations_Share_Info"));
		panel.add(lbl, "2, 6, 9, 1");

		// The two leading spaces indent these labels relative to the share checkbox above them.
		lbl = buildLabel("  " + getString("Features_Annotations_Share_Email"));
		panel.add(lbl, "3, 8, 4, 1");
		txtShareEmail = new JTextField();
		panel.add(txtShareEmail, "7, 8, 3, 1");
		txtShareEmail.getDocument().addDocumentListener(docListener);

		lbl = buildLabel("  " + getString("Features_Annotations_Share_Subject"));
		panel.add(lbl, "3, 10, 4, 1");
		txtShareSubject = new JTextField();
		panel.add(txtShareSubject, "7, 10, 3, 1");
		txtShareSubject.getDocument().addDocumentListener(docListener);

		return panel;
	}

	/**
	 * Writes all nine settings from the current control state, not just the one that changed. It
	 * does nothing without a library or while update() is loading values. The toolbar order is not
	 * written here; showConfigureToolbarOrderDialog stores it directly.
	 */
	private void save() {
		if (hasLibrary() && !mPauseListeners) {
			Features features = getLibrary().getConfig().getFeatures();
			features.setBooleanValue("annotation-highlights", chkAnnotationsHighlights.isSelected());
			features.setBooleanValue("annotation-notes", chkAnnotationsNotes.isSelected());
			features.setBooleanValue("annotation-bookmarks", chkAnnotationsBookmarks.isSelected());
			// The spinner's model was built from int arguments, so its value is an Integer and the
			// cast holds.
			features.setIntegerValue("annotation-max-select", (Integer)spnMaxVerses.getValue());
			features.setBooleanValue("text-select-play-audio", chkTextSelectPlayAudio.isSelected());
			// Stored as the style's text form; update() turns it back into a style with
			// TextSelectionToolbarStyle.fromString.
			features.setValue("text-select-toolbar-style",
					cbxTextSelectionToolbarStyle.getSelectedToolbarStyle().getText());
			features.setBooleanValue("annotation-share", chkShareAnnotations.isSelected());
			features.setValue("annotation-share-email", txtShareEmail.getText());
			features.setValue("annotation-share-subject", txtShareSubject.getText());
		}
	}

	/**
	 * Loads stored values into the controls with listeners muted. The flag is cleared afterward
	 * even when there is no library, so later user edits save normally.
	 */
	public void update(AppDefinition app) {
		super.update(app);
		mPauseListeners = true;
		if (hasLibrary()) {
			Features features = getLibrary().getConfig().getFeatures();
			chkAnnotationsHighlights.setSelected(features.hasFeature("annotation-highlights"));
			chkAnnotationsNotes.setSelected(features.hasFeature("annotation-notes"));
			chkAnnotationsBookmarks.setSelected(features.hasFeature("annotation-bookmarks"));
			spnMaxVerses.setValue(features.getIntegerValue("annotation-max-select"));
			chkTextSelectPlayAudio.setSelected(features.hasFeature("text-select-play-audio"));
			// A missing style feature falls back to icons with labels, which is also the preview's
			// initial style.
			var toolbarStyle = features.getValueOrDefault("text-select-toolbar-style",
					TextSelectionToolbarStyle.ICONS_WITH_LABELS.getText());
			cbxTextSelectionToolbarStyle
					.setSelectedToolbarStyle(TextSelectionToolbarStyle.fromString(toolbarStyle));
			// Runs after the four annotation checkboxes and the style combo box are set, because
			// the preview reads all of them; the sharing controls that follow do not affect it.
			updateTextSelectionToolbarPreview();
			chkShareAnnotations.setSelected(features.hasFeature("annotation-share"));
			txtShareEmail.setText(features.getValue("annotation-share-email"));
			txtShareSubject.setText(features.getValue("annotation-share-subject"));
		}
		mPauseListeners = false;
	}

	/**
	 * Parses the stored order, or the default order when none is stored, and passes the default
	 * list to the dialog alongside the current one. The new order is written only when the dialog
	 * reports success. It is stored as CSV, after which save() writes the other controls and the
	 * preview is repainted with the new order.
	 */
	private void showConfigureToolbarOrderDialog() {
		if (hasLibrary()) {
			var features = getLibrary().getConfig().getFeatures();
			var currentOrder = SelectedTextToolbarButton.parseOrder(
					features.getValueOrDefault("text-select-toolbar-order",
							DefaultFeatures.DEFAULT_TEXT_SELECT_TOOLBAR_ORDER));
			var defaultOrder = SelectedTextToolbarButton
					.parseOrder(DefaultFeatures.DEFAULT_TEXT_SELECT_TOOLBAR_ORDER);
			var dlg = new ConfigureToolbarOrderDialog(getRootWindow(), getSettings(), currentOrder, defaultOrder);
			dlg.setVisible(true);
			if (dlg.isSuccessful()) {
				features.setValue("text-select-toolbar-order",
						SelectedTextToolbarButton.toCsv(dlg.getOrderedButtons()));
				save();
				updateTextSelectionToolbarPreview();
			}
		}
	}

	/**
	 * Both components are created in buildAnnotationsPanel, with the combo box first. Any call
	 * made before both exist is skipped. The fallback colors match the preview's own initial field
	 * values.
	 */
	private void updateTextSelectionToolbarPreview() {
		if (pnlTextSelectionToolbarPreview != null && cbxTextSelectionToolbarStyle != null) {
			var toolbarBackground = getToolbarStyleColor("ui.bar.text-select",
					"background-color", new Color(0x00, 0x69, 0x4A));
			var toolbarIcon = getToolbarStyleColor("ui.bar.text-select.icon", "color",
					Color.WHITE);
			pnlTextSelectionToolbarPreview.setToolbarColors(toolbarBackground, toolbarIcon);
			pnlTextSelectionToolbarPreview.setAnnotationActions(chkTextSelectPlayAudio.isSelected(),
					chkAnnotationsHighlights.isSelected(), chkAnnotationsNotes.isSelected(),
					chkAnnotationsBookmarks.isSelected());
			pnlTextSelectionToolbarPreview.setToolbarStyle(cbxTextSelectionToolbarStyle.getSelectedToolbarStyle());
			// Without a library the preview shows the default order, so it still draws a plausible
			// toolbar.
			var toolbarOrder = hasLibrary()
					? getLibrary().getConfig().getFeatures().getValueOrDefault(
							"text-select-toolbar-order",
							DefaultFeatures.DEFAULT_TEXT_SELECT_TOOLBAR_ORDER)
					: DefaultFeatures.DEFAULT_TEXT_SELECT_TOOLBAR_ORDER;
			pnlTextSelectionToolbarPreview
					.setButtonOrder(SelectedTextToolbarButton.parseOrder(toolbarOrder));
		}
	}

	/**
	 * Reads a color property from the library's style configuration and parses it with
	 * Color.decode, which accepts forms such as "#RRGGBB" or "0xRRGGBB". For example, "#FF0000"
	 * yields red. A missing, blank or unparsable value returns defaultColor.
	 */
	private Color getToolbarStyleColor(String styleName, String propertyName,
			Color defaultColor) {
		Color result = defaultColor;
		if (hasLibrary()) {
			String colorValue = getLibrary().getConfig().getStylePropertyColorValue(styleName,
					propertyName);
			if (StringUtils.isNotBlank(colorValue)) {
				try {
					result = Color.decode(colorValue);
				} catch (NumberFormatException e) {
					result = defaultColor;
				}
			}
		}
		return result;
	}

	/**
	 * Paints a mock of the text-selection toolbar in one of two layouts. The layout is a compact
	 * icon row with an overflow button or a clipped row of labelled buttons. Setters store state
	 * and repaint. Every paint rebuilds mButtonBounds so hover tracking matches exactly what was
	 * drawn.
	 */
	private class TextSelectionToolbarPreview extends JPanel {
		/**
		 * These action codes also index mActionIcons, so they must follow the order in which
		 * updateActionIcons fills that array. ACTION_OVERFLOW is drawn only by the icon layout and
		 * has no label.
		 */
		private static final int ACTION_PLAY = 0;
		private static final int ACTION_HIGHLIGHT = 1;
		private static final int ACTION_NOTE = 2;
		private static final int ACTION_BOOKMARK = 3;
		private static final int ACTION_COPY = 4;
		private static final int ACTION_SHARE = 5;
		private static final int ACTION_OVERFLOW = 6;

		/**
		 * Light gray at alpha 60, so the toolbar color shows through the hover highlight.
		 */
		private final Color mHoverHighlightColor = new Color(180, 180, 180, 60);

		private TextSelectionToolbarStyle mToolbarStyle = TextSelectionToolbarStyle.ICONS_WITH_LABELS;
		private Color mToolbarBackgroundColor = new Color(0x00, 0x69, 0x4A);
		private Color mToolbarIconColor = Color.WHITE;
		private ImageIcon[] mActionIcons;
		private boolean mShowPlayAction;
		private boolean mShowHighlightAction;
		private boolean mShowNoteAction;
		private boolean mShowBookmarkAction;
		private List<SelectedTextToolbarButton> mButtonOrder = SelectedTextToolbarButton
				.parseOrder(DefaultFeatures.DEFAULT_TEXT_SELECT_TOOLBAR_ORDER);

		// Button hit areas recorded during the last paint, used for hover feedback.
		private final List<Rectangle> mButtonBounds = new ArrayList<>();
		/**
		 * -1 means no button is under the mouse; other values index mButtonBounds.
		 */
		private int mHoveredButtonIndex = -1;

		TextSelectionToolbarPreview() {
			setOpaque(false);
			// The 420-pixel preferred width leaves room for the widest drawn box, 410 pixels, plus
			// its margins; 62 covers the 54-pixel box drawn at y 3.
			setPreferredSize(new Dimension(420, 62));
			setMinimumSize(new Dimension(260, 62));
			updateActionIcons();
			addHoverListeners();
		}

		private void addHoverListeners() {
			var hoverListener = new MouseAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					updateHoveredButton(e.getPoint());
				}

				@Override
				public void mouseExited(MouseEvent e) {
					updateHoveredButton(null);
				}
			};
			addMouseMotionListener(hoverListener);
			addMouseListener(hoverListener);
		}

		/**
		 * Picks the first recorded rectangle containing the point, or none when the point is null
		 * on mouse exit. It changes the cursor and repaints only when the hovered index actually
		 * changes, so plain mouse motion over the same button does not trigger repaints.
		 */
		private void updateHoveredButton(Point point) {
			int newHoveredIndex = -1;
			if (point != null) {
				for (int index = 0; index < mButtonBounds.size(); index++) {
					if (mButtonBounds.get(index).contains(point)) {
						newHoveredIndex = index;
						break;
					}
				}
			}
			if (newHoveredIndex != mHoveredButtonIndex) {
				mHoveredButtonIndex = newHoveredIndex;
				setCursor(Cursor.getPredefinedCursor(
						newHoveredIndex >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
				repaint();
			}
		}

		/**
		 * Records a button's hit area and returns its index, which is its position in
		 * mButtonBounds. Because paint clears the list first, these indices line up with
		 * mHoveredButtonIndex from the previous hover check. Clipping to the toolbar trims partly
		 * hidden buttons. A button entirely outside gets an empty intersection that contains no
		 * point.
		 */
		private int registerButton(int x, int y, int width, int height, Rectangle clipBounds) {
			var bounds = new Rectangle(x, y, width, height);
			if (clipBounds != null) {
				bounds = bounds.intersection(clipBounds);
			}
			mButtonBounds.add(bounds);
			return mButtonBounds.size() - 1;
		}

		/**
		 * The highlight is inset by one pixel on each side with 6-pixel rounded corners, so it
		 * sits inside the button's slot.
		 */
		private void drawButtonHighlight(Graphics2D graphics, int x, int y, int width, int height,
				int buttonIndex) {
			if (buttonIndex == mHoveredButtonIndex) {
				graphics.setColor(mHoverHighlightColor);
				graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 6, 6);
			}
		}

		/**
		 * Icons are tinted when they are created, so a new icon color requires rebuilding all of
		 * them before repainting.
		 */
		void setToolbarColors(Color toolbarBackgroundColor, Color toolbarIconColor) {
			mToolbarBackgroundColor = toolbarBackgroundColor;
			mToolbarIconColor = toolbarIconColor;
			updateActionIcons();
			repaint();
		}

		void setAnnotationActions(boolean showPlayAction, boolean showHighlightAction,
				boolean showNoteAction, boolean showBookmarkAction) {
			mShowPlayAction = showPlayAction;
			mShowHighlightAction = showHighlightAction;
			mShowNoteAction = showNoteAction;
			mShowBookmarkAction = showBookmarkAction;
			repaint();
		}

		void setButtonOrder(List<SelectedTextToolbarButton> buttonOrder) {
			// A null order falls back to the default order, so painting always has a list to
			// iterate.
			mButtonOrder = buttonOrder != null ? buttonOrder
					: SelectedTextToolbarButton.parseOrder(
							DefaultFeatures.DEFAULT_TEXT_SELECT_TOOLBAR_ORDER);
			repaint();
		}

		private void updateActionIcons() {
			// Array positions 0 to 6 must match ACTION_PLAY through ACTION_OVERFLOW; all icons are
			// requested at size 18.
			mActionIcons = new ImageIcon[] {
					IconUtils.createIcon("ic_play_arrow_black_24px.png", 18, mToolbarIconColor),
					IconUtils.createIcon("ic_border_color_black_24dp.png", 18, mToolbarIconColor),
					IconUtils.createIcon("ic_message_black_24", 18, mToolbarIconColor),
					IconUtils.createIcon("ic_bookmark_border_black_24", 18, mToolbarIconColor),
					IconUtils.createIcon("ic_content_copy_black_24", 18, mToolbarIconColor),
					IconUtils.createIcon("ic_share_black_24", 18, mToolbarIconColor),
					IconUtils.createIcon("ic_more_vert_black_24", 18, mToolbarIconColor)
			};
		}

		void setToolbarStyle(TextSelectionToolbarStyle toolbarStyle) {
			mToolbarStyle = toolbarStyle != null ? toolbarStyle : TextSelectionToolbarStyle.ICONS_WITH_LABELS;
			repaint();
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			Graphics2D g2d = (Graphics2D)graphics.create();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

			int width = getWidth();
			// The box is clamped between 250 and 410 pixels wide and right-aligned with a 2-pixel
			// margin. A 300-pixel panel gives previewWidth 296 at x 2. A 500-pixel panel gives 410
			// at x 88. A 200-pixel panel still gives 250, starting at x -52.
			int previewWidth = Math.min(410, Math.max(250, width - 4));
			int x = (width - previewWidth) - 2;
			int y = 3;
			int height = 54;

			g2d.setColor(new Color(248, 250, 251));
			g2d.fillRoundRect(x, y, previewWidth, height, 8, 8);
			g2d.setColor(new Color(210, 219, 224));
			g2d.drawRoundRect(x, y, previewWidth - 1, height - 1, 8, 8);

			// Cleared before drawing so button indices restart at 0 on every paint.
			mButtonBounds.clear();
			if (mToolbarStyle == TextSelectionToolbarStyle.ICONS_WITH_LABELS) {
				// The labelled toolbar is 46 pixels tall at offset 4, leaving 4 pixels below
				// inside the 54-pixel box. The icon toolbar is 28 pixels tall at offset 13, which
				// centres it because (54 - 28) / 2 = 13.
				drawScrollingToolbar(g2d, x + 10, y + 4, previewWidth - 20);
			} else {
				drawIconToolbar(g2d, x + 10, y + 13, previewWidth - 20);
			}

			g2d.dispose();
		}

		/**
		 * Reserves one extra slot for the overflow button and caps slots at 40 pixels, then
		 * centres the row. For example, width 390 with 6 actions gives min(40, 390 / 7 = 55) = 40,
		 * a 280-pixel toolbar, and startX = x + 55. With no actions, only the overflow button is
		 * drawn.
		 */
		private void drawIconToolbar(Graphics2D graphics, int x, int y, int width) {
			int[] actions = getPreviewActions();
			int buttonWidth = Math.min(40, width / (actions.length + 1));
			int toolbarWidth = buttonWidth * (actions.length + 1);
			int startX = x + (width - toolbarWidth) / 2;
			int toolbarHeight = 28;
			drawToolbarBackground(graphics, startX, y, toolbarWidth, toolbarHeight);
			for (int index = 0; index < actions.length; index++) {
				int buttonX = startX + index * buttonWidth;
				int buttonIndex = registerButton(buttonX, y, buttonWidth, toolbarHeight, null);
				drawButtonHighlight(graphics, buttonX, y, buttonWidth, toolbarHeight, buttonIndex);
				drawActionIcon(graphics, actions[index], buttonX, y, buttonWidth, toolbarHeight);
			}
			int overflowX = startX + actions.length * buttonWidth;
			int overflowIndex = registerButton(overflowX, y, buttonWidth, toolbarHeight, null);
			drawButtonHighlight(graphics, overflowX, y, buttonWidth, toolbarHeight, overflowIndex);
			drawActionIcon(graphics, ACTION_OVERFLOW, overflowX, y, buttonWidth, toolbarHeight);
		}

		/**
		 * Buttons keep a fixed width and are clipped to the toolbar rather than shrunk. The fade
		 * is drawn only when the buttons' total width exceeds the toolbar.
		 */
		private void drawScrollingToolbar(Graphics2D graphics, int x, int y, int width) {
			int toolbarHeight = 46;
			drawToolbarBackground(graphics, x, y, width, toolbarHeight);
			int[] actions = getPreviewActions();
			int buttonWidth = getScrollingButtonWidth(width);
			// Buttons past the right edge are clipped; when they overflow, a fade at the
			// right edge hints that more actions follow.
			var toolbarBounds = new Rectangle(x, y, width, toolbarHeight);
			Shape previousClip = graphics.getClip();
			// clipRect intersects with the current clip; the earlier clip is restored before the
			// fade so the fade itself is not affected.
			graphics.clipRect(x, y, width, toolbarHeight);
			for (int index = 0; index < actions.length; index++) {
				int buttonX = x + index * buttonWidth;
				int buttonIndex = registerButton(buttonX, y, buttonWidth, toolbarHeight, toolbarBounds);
				drawButtonHighlight(graphics, buttonX, y, buttonWidth, toolbarHeight, buttonIndex);
				drawActionWithLabel(graphics, actions[index], buttonX, y, buttonWidth, toolbarHeight);
			}
			graphics.setClip(previousClip);
			if (actions.length * buttonWidth > width) {
				int fadeWidth = 16;
				// Runs from the toolbar color at alpha 0 to the opaque toolbar color across the
				// last 16 pixels, so clipped buttons appear to fade out.
				var fade = new GradientPaint(x + width - fadeWidth, y,
						new Color(mToolbarBackgroundColor.getRed(),
								mToolbarBackgroundColor.getGreen(),
								mToolbarBackgroundColor.getBlue(), 0),
						x + width, y, mToolbarBackgroundColor);
				graphics.setPaint(fade);
				graphics.fillRect(x + width - fadeWidth, y, fadeWidth, toolbarHeight);
			}
		}

		/**
		 * Fits as many 60-pixel buttons as possible into the width minus an 18-pixel peek area,
		 * then widens them to fill that space exactly. For width 390: (390 - 18) / 60 = 6 buttons
		 * of 372 / 6 = 62 pixels. With 6 actions that is 372 ≤ 390, so there is no fade. A seventh
		 * action reaches 434 and triggers the fade.
		 */
		private int getScrollingButtonWidth(int width) {
			int preferredButtonWidth = 60;
			int peekWidth = 18;
			int fullButtonCount = Math.max(1, (width - peekWidth) / preferredButtonWidth);
			return (width - peekWidth) / fullButtonCount;
		}

		private void drawToolbarBackground(Graphics2D graphics, int x, int y, int width, int height) {
			graphics.setColor(mToolbarBackgroundColor);
			graphics.fillRoundRect(x, y, width, height, 5, 5);
		}

		/**
		 * Play, highlight, note and bookmark appear only when their checkbox is on, while copy and
		 * share always appear. Any other button value maps to -1, which callers treat as hidden.
		 */
		private int getActionForButton(SelectedTextToolbarButton button) {
			int result;
			switch (button) {
			case PLAY_AUDIO:
				result = mShowPlayAction ? ACTION_PLAY : -1;
				break;
			case HIGHLIGHT:
				result = mShowHighlightAction ? ACTION_HIGHLIGHT : -1;
				break;
			case NOTE:
				result = mShowNoteAction ? ACTION_NOTE : -1;
				break;
			case BOOKMARK:
				result = mShowBookmarkAction ? ACTION_BOOKMARK : -1;
				break;
			case COPY:
				result = ACTION_COPY;
				break;
			case SHARE:
				result = ACTION_SHARE;
				break;
			default:
				result = -1;
				break;
			}
			return result;
		}

		/**
		 * Keeps the stored button order and drops hidden ones. A button listed twice in
		 * mButtonOrder is drawn twice.
		 */
		private int[] getPreviewActions() {
			var actions = new ArrayList<Integer>();
			for (var button : mButtonOrder) {
				int action = getActionForButton(button);
				if (action >= 0) {
					actions.add(action);
				}
			}
			var result = new int[actions.size()];
			for (int index = 0; index < result.length; index++) {
				result[index] = actions.get(index);
			}
			return result;
		}

		/**
		 * The icon is centred in a 20-pixel band starting 3 pixels below the top. The 9-point
		 * label has its baseline 38 pixels down and 3 pixels of padding on each side.
		 */
		private void drawActionWithLabel(Graphics2D graphics, int action, int x, int y, int width,
				int height) {
			drawActionIcon(graphics, action, x, y + 3, width, 20);
			graphics.setColor(mToolbarIconColor);
			graphics.setFont(graphics.getFont().deriveFont(Font.PLAIN, 9f));
			drawCenteredFittedString(graphics, getActionLabel(action), x + 3, y + 38, width - 6);
		}

		/**
		 * Codes outside the icon array draw nothing. The icon is drawn as a square of its nominal
		 * width, with the chosen resolution variant scaled into that square.
		 */
		private void drawActionIcon(Graphics2D graphics, int action, int x, int y, int width,
				int height) {
			ImageIcon icon = action >= 0 && action < mActionIcons.length ? mActionIcons[action]
					: null;
			if (icon != null) {
				int iconSize = icon.getIconWidth();
				int iconX = x + (width - iconSize) / 2;
				int iconY = y + (height - iconSize) / 2;
				Image bestVariant = getLargestResolutionVariant(icon.getImage());
				graphics.drawImage(bestVariant, iconX, iconY, iconSize, iconSize, null);
			}
		}

		/*
		 * Returns the highest resolution variant of a multi-resolution image, or the
		 * image itself otherwise.
		 */
		private Image getLargestResolutionVariant(Image image) {
			Image result = image;
			if (image instanceof MultiResolutionImage) {
				var variants = ((MultiResolutionImage)image).getResolutionVariants();
				if (!variants.isEmpty()) {
					result = variants.get(variants.size() - 1);
				}
			}
			return result;
		}

		/**
		 * Any code without a label, including ACTION_OVERFLOW, yields an empty string.
		 */
		private String getActionLabel(int action) {
			switch (action) {
			case ACTION_PLAY:
				return getString("Features_Annotations_Toolbar_Preview_Play");
			case ACTION_HIGHLIGHT:
				return getString("Features_Annotations_Toolbar_Preview_Highlight");
			case ACTION_NOTE:
				return getString("Features_Annotations_Toolbar_Preview_Note");
			case ACTION_BOOKMARK:
				return getString("Features_Annotations_Toolbar_Preview_Bookmark");
			case ACTION_COPY:
				return getString("Features_Annotations_Toolbar_Preview_Copy");
			case ACTION_SHARE:
				return getString("Features_Annotations_Toolbar_Preview_Share");
			default:
				return "";
			}
		}

		/**
		 * Drops one trailing character at a time until the text fits or one character remains. If
		 * anything was dropped, it removes up to three more characters and appends "...". For
		 * example, trimming "Bookmark" down to "Bookma" produces "Boo...". Text at least as wide
		 * as maximumWidth starts at x instead of being centred.
		 */
		private void drawCenteredFittedString(Graphics2D graphics, String text, int x, int baseline,
				int maximumWidth) {
			FontMetrics fontMetrics = graphics.getFontMetrics();
			String fittedText = text;
			while (fontMetrics.stringWidth(fittedText) > maximumWidth && fittedText.length() > 1) {
				fittedText = fittedText.substring(0, fittedText.length() - 1);
			}
			if (fittedText.length() < text.length()) {
				fittedText = fittedText.substring(0, Math.max(0, fittedText.length() - 3)) + "...";
			}
			int textX = x + Math.max(0, (maximumWidth - fontMetrics.stringWidth(fittedText)) / 2);
			graphics.drawString(fittedText, textX, baseline);
		}
	}
}

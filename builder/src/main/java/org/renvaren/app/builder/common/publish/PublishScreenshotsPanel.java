package org.renvaren.app.builder.common.publish;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.FlatLaf;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.builder.common.utils.IconUtils;

@SuppressWarnings("serial")
public class PublishScreenshotsPanel extends PublishBasePanel
{
	/**
	 * Kept in the same order as the tabs, so a tab index selects its table directly.
	 */
	private final List<ImageTablePane> mImageTables;
	private final JTabbedPane mTabs;
	private final JButton mBtnReplace;
	private final JButton mBtnMoveUp;
	private final JButton mBtnMoveDown;
	private final JPanel mTopPanel;
	private final JPanel mButtonsPanel;
	// True when the toolbar buttons are hosted in the tab strip's trailing
	// area (FlatLaf) instead of the South region of mTopPanel.
	private boolean mButtonsInTabStrip;

	public PublishScreenshotsPanel(Settings settings)
	{
		super(settings);
		setLayout(new BorderLayout());
		
		mTopPanel = new JPanel(new BorderLayout());

    	JPanel infoPanel = new JPanel();
    	FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 12dlu", "12dlu, pref, 3dlu, pref, 3dlu");
    	infoPanel.setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("Publish_Screenshots_Info_1"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		
		lbl = buildMultiLineLabel(getString("Publish_Screenshots_Info_3"));
		infoPanel.add(lbl, "2, 4, 1, 1");
		
		mTopPanel.add(infoPanel, BorderLayout.CENTER);

		mButtonsPanel = buildButtonPanel();

		mButtonsPanel.add(buildScreenshotTipIcon());

        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Images_Add_Image"));
        // The button actions assume a tab is selected. getCurrentImageTable would fail with index
        // -1.
        btnAdd.addActionListener(e -> getCurrentImageTable().addImages());
        mButtonsPanel.add(btnAdd);

        mBtnReplace = new JButton();
        mBtnReplace.setText(getString("Images_Replace_Image"));
        mBtnReplace.addActionListener(e -> getCurrentImageTable().replaceSelectedImage());
        mButtonsPanel.add(mBtnReplace);

        mBtnMoveUp = new JButton();
        mBtnMoveUp.setText(getString("Images_Move_Up"));
        // -1 moves the selected image up a row and 1 moves it down; updateButtons keeps these
        // buttons disabled at the ends of the list.
        mBtnMoveUp.addActionListener(e -> getCurrentImageTable().moveSelectedImage(-1));
        mButtonsPanel.add(mBtnMoveUp);

        mBtnMoveDown = new JButton();
        mBtnMoveDown.setText(getString("Images_Move_Down"));
        mBtnMoveDown.addActionListener(e -> getCurrentImageTable().moveSelectedImage(1));
        mButtonsPanel.add(mBtnMoveDown);

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Buttons start below the info text; re-evaluated by updateButtonsPlacement()
		// whenever the panel is resized (see the ComponentListener below).
		mButtonsInTabStrip = false;
		mTopPanel.add(mButtonsPanel, BorderLayout.SOUTH);
		add(mTopPanel, BorderLayout.PAGE_START);
		
		mImageTables = new ArrayList<ImageTablePane>();
		
		addTab(getString("Publish_Screenshots_Phone"), "screenshot-phone");
		addTab(getString("Publish_Screenshots_Tablet_7_Inch"), "screenshot-tablet-7-inch");
		addTab(getString("Publish_Screenshots_Tablet_10_Inch"), "screenshot-tablet-10-inch");

		add(mTabs, BorderLayout.CENTER);

		// Switching tabs reloads every table from the listing and refreshes the enabled state of
		// the buttons.
		mTabs.addChangeListener(e -> update());
		updateButtons();

		// Decide where the toolbar buttons live (tab strip vs. a row above the
		// tabs) once the panel has its real size; resizing may move them back
		// and forth.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateButtonsPlacement();
			}
		});
    }

	/**
	 * With FlatLaf, the tab strip has a trailing area to the right of the
	 * tabs. When the panel is wide enough for the toolbar to fit next to the
	 * last tab, the buttons move into that trailing-component slot; otherwise
	 * (or when FlatLaf is not the look and feel) they go back above the tabs.
	 */
	private void updateButtonsPlacement() {
		boolean inTabStrip = UIManager.getLookAndFeel() instanceof FlatLaf
				&& getWidth() >= getTabStripRequiredWidth();
		// Only an actual change of placement moves the panel, so ordinary resizes do no relayout.
		if (inTabStrip == mButtonsInTabStrip)
			return;
		mButtonsInTabStrip = inTabStrip;
		if (inTabStrip) {
			// Move the panel out of mTopPanel and give it a small margin before
			// placing it in the tab strip's trailing area.
			mTopPanel.remove(mButtonsPanel);
			mButtonsPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(1), 0, dialogUnitYToPixels(1),
					dialogUnitXToPixels(3)));
			mTabs.putClientProperty(FlatClientProperties.TABBED_PANE_TRAILING_COMPONENT, mButtonsPanel);
		} else {
			// Restore the default button panel border and return the panel to
			// mTopPanel in its South slot.
			mTabs.putClientProperty(FlatClientProperties.TABBED_PANE_TRAILING_COMPONENT, null);
			// A freshly built button panel supplies the default border, undoing the tab-strip
			// margin.
			mButtonsPanel.setBorder(buildButtonPanel().getBorder());
			mTopPanel.add(mButtonsPanel, BorderLayout.SOUTH);
		}
		revalidate();
		repaint();
	}

	/**
	 * Estimates the horizontal space the tab row needs for the trailing
	 * toolbar to fit next to the last tab: the sum of the tab title widths
	 * (plus the look and feel's per-tab horizontal padding, or 12 DLU if none
	 * is defined) and the toolbar's own width, plus a gap.
	 */
	private int getTabStripRequiredWidth() {
		FontMetrics fm = mTabs.getFontMetrics(mTabs.getFont());
		Insets tabInsets = UIManager.getInsets("TabbedPane.tabInsets");
		// Example: tab insets with 8 pixels on the left and 8 on the right give 16 pixels of
		// padding per tab.
		int tabPadding = tabInsets != null ? tabInsets.left + tabInsets.right : dialogUnitXToPixels(12);
		int width = 0;
		for (int i = 0; i < mTabs.getTabCount(); i++)
			width += fm.stringWidth(mTabs.getTitleAt(i)) + tabPadding;
		width += mButtonsPanel.getPreferredSize().width + dialogUnitXToPixels(20);
		return width;
	}

	/**
	 * Builds the screenshot tip as an information icon whose tooltip shows the
	 * tip text, HTML-escaped and wrapped to a fixed width.
	 */
	private JLabel buildScreenshotTipIcon() {
		String tip = getString("Publish_Screenshots_Info_2")
				.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		JLabel lblTip = new JLabel();
		lblTip.setIcon(IconUtils.createIcon("ic_info_black", 20, UIManager.getColor("Label.foreground")));
		lblTip.setToolTipText("<html><p style='width:" + dialogUnitXToPixels(160) + "px'>" + tip + "</p></html>");
		return lblTip;
	}
	
	private void addTab(String tabTitle, String imageType) {
		ImageTablePane imgTable = new ImageTablePane(getSettings(), imageType);
		imgTable.setBorder(new EmptyBorder(3, 3, 3, 3));
		mTabs.addTab(tabTitle, imgTable);
		mImageTables.add(imgTable);
		imgTable.addSelectionListener(e -> updateButtons());
	}
	
	private void updateButtons() {
		// row is -1 when nothing is selected. Replace needs a selection, Move Up needs row > 0,
		// and Move Down needs row < rowCount - 1.
		final int row;
		final int rowCount;
		if (mTabs.getSelectedIndex() >= 0) {
			ImageTablePane imgTable = getCurrentImageTable();
			row = imgTable.getSelectedRowIndex();
			rowCount = imgTable.getRowCount();
		} else {
			row = -1;
			rowCount = 0;
		}
		mBtnReplace.setEnabled(row >= 0);
		mBtnMoveUp.setEnabled(row > 0);
		mBtnMoveDown.setEnabled(row >= 0 && row < rowCount - 1);
	}

	private ImageTablePane getCurrentImageTable() {
		return mImageTables.get(mTabs.getSelectedIndex());
	}

	@Override
	public void update()
	{
		// Every table is refreshed with its own image type from the current listing.
		// getStoreListing() is assumed non-null whenever an app definition is set.
		if (getAppDefinition() != null) {
			for (ImageTablePane imgTable: mImageTables) {
				imgTable.setAppDefinition(getAppDefinition());
				imgTable.setImages(getStoreListing().getScreenshots().getImages(imgTable.getImageType()));
				imgTable.updateTable();
			}
		}
		updateButtons();
	}
}

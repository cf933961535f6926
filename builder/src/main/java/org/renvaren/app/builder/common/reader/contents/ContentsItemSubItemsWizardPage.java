/*
 * Manages the sub-items of a carousel or grid contents item: an info label and an Add button sit
 * above a ContentsTablePane that lists them. initialise gives the table the library and the item's
 * sub-item list, refreshes the table, then sets the info text for a carousel or a grid. Adding
 * goes through addItem, which caps a grid at three sub-items but sets no limit for a carousel. The
 * page is shown only for item types that place several items per row.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/** 
 * This is shown if the contents item being defined is a carousel or grid. 
 * It allows setting up the sub-items for the carousel/grid. 
 */
public class ContentsItemSubItemsWizardPage extends BaseWizardPage {
	private final ContentsItem mContentsItem;
	private final JLabel lblInfo;
	private final ContentsTablePane mTable;

	public ContentsItemSubItemsWizardPage(AppLibrary library, Settings settings, ContentsItem item) {
		super(settings);
		setAppDefinition(library);

		mContentsItem = item;

		// Build pane

		setLayout(new BorderLayout());

		// Top (info & buttons)
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

			// Info
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 30dlu, 150dlu, 10dlu:grow, 12dlu, ", //$NON-NLS-1$
				"12dlu, pref, 3dlu"); //$NON-NLS-1$
		infoPanel.setLayout(layout);


		// Created empty and filled by updateLabels, since its text depends on whether the item is
		// a carousel.
		lblInfo = buildMultiLineLabel(""); //$NON-NLS-1$
		infoPanel.add(lblInfo, "2, 2, 4, 1"); //$NON-NLS-1$

			//	Buttons
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(6), dialogUnitYToPixels(2), dialogUnitXToPixels(6)));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Contents_Add_Item")); //$NON-NLS-1$
		buttonsPanel.add(btnAdd, BorderLayout.SOUTH);
		// Clicks go through addItem so the grid limit is checked before the table adds a row.
		btnAdd.addActionListener(e -> addItem());

		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);

		add(topPanel, BorderLayout.NORTH);

		// Add table
		mTable = new ContentsTablePane((CommonReaderSettings)getSettings(), item, null);
		CompoundBorder border = SwingUtils.createLineBorderWithPadding(0, dialogUnitXToPixels(6), dialogUnitYToPixels(3), dialogUnitXToPixels(6),  Color.LIGHT_GRAY);
		mTable.setBorder(border);
		add(mTable, BorderLayout.CENTER);

		// Runs after mTable and lblInfo exist, since initialise fills both.
		initialise();
	}

	private void addItem() {
		// Worked case: a grid with 2 sub-items may add a third because 2 < 3, while a grid with 3
		// shows a warning titled with the program name instead. A carousel skips the count.
		if (isCarousel() || (mContentsItem.getSubItems().size() < 3)) {
			mTable.addItem();
		} else {
			String msg = getString("Contents_SubItems_Max_Number_Of_Items"); //$NON-NLS-1$
			JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
		}
	}

	@Override
	public void initialise() {
		updateItemsTable();
		updateLabels();
	}

	private void updateLabels() {
		String id = this.isCarousel() ? "Contents_Carousel_SubItems_Info" : "Contents_Grid_SubItems_Info"; //$NON-NLS-1$ //$NON-NLS-2$
		lblInfo.setText(getString(id));
	}

	private boolean isCarousel() {
		return (mContentsItem.getItemType() == ContentsItemType.CAROUSEL);
	}

	private void updateItemsTable() {
		// Without an item the table is left unfilled.
		if (mContentsItem != null) {
			mTable.setLibrary(getLibrary());
			mTable.setContentsItems(mContentsItem.getSubItems());
			mTable.updateTable();
		}
	}

	private AppLibrary getLibrary() {
		return ((AppLibrary)getAppDefinition());
	}

	// WizardPage

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		String id = isCarousel() ? "Contents_Carousel_SubItems_Page_Title" : "Contents_Grid_SubItems_Page_Title"; //$NON-NLS-1$ //$NON-NLS-2$
		return getString(id);
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_SubItems_Page_Subtitle"); //$NON-NLS-1$
	}

	@Override
	public boolean isPageShown() {
		return mContentsItem.getItemType().isMultipleItemsPerRow();
	}
}

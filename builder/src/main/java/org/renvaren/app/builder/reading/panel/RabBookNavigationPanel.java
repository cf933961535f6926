package org.renvaren.app.builder.reading.panel;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.reader.panel.BaseBookNavigationPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Tab on the book settings page for navigation options. When the library holds only Bloom Player
 * books it shows just the book-selection popup option. Otherwise it shows formatting and
 * navigation checkboxes. The checkboxes copy their values to and from a Features object through
 * the save and update overrides.
 */
@SuppressWarnings("serial")
public class RabBookNavigationPanel extends BaseBookNavigationPanel {
	/**
	 * These checkbox fields stay null until buildFormattingPanel runs; buildBloomNavigationPanel
	 * sets only chkBookSelectionPopup.
	 */
	private JCheckBox chkChapterNumbers;
	private JCheckBox chkHideEmptyChapters;
	private JCheckBox chkSwipeBetweenBooks;
	private JCheckBox chkBookSelectionPopup;
	private JCheckBox chkPageSelectorAfterBook;
	private JCheckBox chkPageSelector;
	private JCheckBox chkShowPageNumberOnAppBar;
	private JCheckBox chkFullScreenDblTap;

	public RabBookNavigationPanel(CommonReaderSettings settings) {
		super(settings);
	}
	
	/**
	 * Tabs are cleared and rebuilt only when needed, so the checkboxes keep their state while the
	 * library type is unchanged.
	 */
	@Override
	protected void updateTabs() {
		if (isTabRebuildNeeded()) {
			JTabbedPane tabs = getTabs();
			tabs.removeAll();
			
			if (hasOnlyBloomPlayerBooks()) {
				JPanel panelFormat = buildBloomNavigationPanel();
				tabs.addTab(getString("Features_Navigation"), panelFormat);
			} else {
				// build panels for the tabs
				JPanel panelFormat = buildFormattingPanel();
				tabs.addTab(getString("Features_Formatting_Navigation"), panelFormat);
			}
			
		}
	}

	/**
	 * A rebuild is needed when there are no tabs yet, or when the base check, given each tab key
	 * with the condition under which that tab is wanted, reports a mismatch.
	 */
	private boolean isTabRebuildNeeded() {
		JTabbedPane tabs = getTabs();
		return tabs.getTabCount() == 0 || 
				 isTabRebuildNeeded(hasOnlyBloomPlayerBooks(), tabs, "Features_Navigation") ||
				 isTabRebuildNeeded(!hasOnlyBloomPlayerBooks(), tabs, "Features_Formatting_Navigation");
	}

	/**
	 * With no library loaded this is false, so the full formatting tab is shown.
	 */
	private boolean hasOnlyBloomPlayerBooks() {
		AppLibrary library = getLibrary();
		return library != null && library.hasOnlyBloomPlayerBooks();
	}
	
	@Override
	protected void saveProgramSpecificFeatures(Features features) {
		super.saveProgramSpecificFeatures(features);
		if (chkChapterNumbers != null) { // everything else is set when this is set so just test this one
			features.setBooleanValue("show-chapter-numbers", chkChapterNumbers.isSelected());
			features.setBooleanValue("hide-empty-chapters", chkHideEmptyChapters.isSelected());
			features.setBooleanValue("book-swipe-between-books", chkSwipeBetweenBooks.isSelected());
			features.setBooleanValue("show-chapter-selector-after-book", chkPageSelectorAfterBook.isSelected());
			features.setBooleanValue("show-chapter-selector", chkPageSelector.isSelected());
			features.setBooleanValue("show-chapter-number-on-app-bar", chkShowPageNumberOnAppBar.isSelected());
			features.setBooleanValue("full-screen-double-tap", chkFullScreenDblTap.isSelected());
		}
		// Both panel builders create this checkbox, so it is read without a null check; ticked
		// stores "list", unticked stores "none".
		if (chkBookSelectionPopup.isSelected())
			features.setValue("book-select", "list");
		else
			features.setValue("book-select", "none");
	}

	@Override
	protected void updateProgramSpecificFeatures(Features features) {
		super.updateProgramSpecificFeatures(features);
		if (chkChapterNumbers != null) { // everything else is set when this is set so just test this one
			chkChapterNumbers.setSelected(features.hasFeature("show-chapter-numbers"));
			chkHideEmptyChapters.setSelected(features.hasFeature("hide-empty-chapters"));
			chkSwipeBetweenBooks.setSelected(features.hasFeature("book-swipe-between-books"));
			chkPageSelectorAfterBook.setSelected(features.hasFeature("show-chapter-selector-after-book"));
			chkPageSelector.setSelected(features.hasFeature("show-chapter-selector"));
			chkShowPageNumberOnAppBar.setSelected(features.hasFeature("show-chapter-number-on-app-bar"));
			chkFullScreenDblTap.setSelected(features.hasFeature("full-screen-double-tap"));
		}
		// A missing value leaves the checkbox as it was; any value other than "none", such as
		// "list", ticks it.
		String bookSelect = features.getValue("book-select");
		if (bookSelect != null)
			chkBookSelectionPopup.setSelected(!bookSelect.equals("none"));
	}
	
	/**
	 * Each constraint reads column, row, column span, row span, so "2, 5, 10, 1" puts a control at
	 * column 2, row 5, spanning columns 2 to 11. The checkboxes sit on odd rows from 5 to 21,
	 * separated by 0dlu rows.
	 */
	private JPanel buildFormattingPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 20dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 6dlu, 20dlu:grow, 6dlu",
				"12dlu, 12dlu, 12dlu, 3dlu, 15dlu, 0dlu, 15dlu, 12dlu, 12dlu, 6dlu, 15dlu, 0dlu, 15dlu, 0dlu, 15dlu, 0dlu, 15dlu, 0dlu, 15dlu, 0dlu, 15dlu");
		panel.setLayout(layout);
		
		JLabel lbl = buildBoldLabel(getString("Features_Formatting"));
		panel.add(lbl, "2, 2, 10, 1");
		
		JLabel lblNumInfo = buildMultiLineLabel(getString("Features_Numeral_System_Chapters_Info"));
		panel.add(lblNumInfo, "2, 3, 10, 1");

		chkChapterNumbers = new JCheckBox(getString("Features_Show_Page_Numbers"));
		chkChapterNumbers.addActionListener(mActionListener);
		panel.add(chkChapterNumbers, "2, 5, 10, 1");

		chkHideEmptyChapters = new JCheckBox(getString("Features_Hide_Empty_Chapters"));
		chkHideEmptyChapters.addActionListener(mActionListener);
		panel.add(chkHideEmptyChapters, "2, 7, 10, 1");

		// The navigation heading spans 7 columns, from column 2 to column 8, while the other
		// controls span 10.
		lbl = buildBoldLabel(getString("Features_Navigation"));
		panel.add(lbl, "2, 9, 7, 1");

		chkBookSelectionPopup = new JCheckBox(getString("Features_Enable_Book_Selection_Popup"));
		chkBookSelectionPopup.addActionListener(mActionListener);
		panel.add(chkBookSelectionPopup, "2, 11, 10, 1");

		chkPageSelectorAfterBook = new JCheckBox(getString("Features_Show_Page_Selector_After_Book"));
		chkPageSelectorAfterBook.addActionListener(mActionListener);
		panel.add(chkPageSelectorAfterBook, "2, 13, 10, 1");

		chkShowPageNumberOnAppBar = new JCheckBox(getString("Features_Show_Page_Number_On_App_Bar"));
		chkShowPageNumberOnAppBar.addActionListener(mActionListener);
		panel.add(chkShowPageNumberOnAppBar, "2, 15, 10, 1");

		chkPageSelector = new JCheckBox(getString("Features_Show_Page_Selector"));
		chkPageSelector.addActionListener(mActionListener);
		panel.add(chkPageSelector, "2, 17, 10, 1");
		
		chkSwipeBetweenBooks = new JCheckBox(getString("Features_Swipe_Between_Books"));
		chkSwipeBetweenBooks.addActionListener(mActionListener);
		panel.add(chkSwipeBetweenBooks, "2, 19, 10, 1");

		chkFullScreenDblTap = new JCheckBox(getString("Features_Full_Screen_Double_Tap"));
		chkFullScreenDblTap.addActionListener(mActionListener);
		panel.add(chkFullScreenDblTap, "2, 21, 10, 1");

		return panel;
	}
	/**
	 * Only chkBookSelectionPopup is replaced here. The other checkbox fields keep whatever an
	 * earlier formatting panel set, so save and update still read and write those detached
	 * checkboxes.
	 */
	private JPanel buildBloomNavigationPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 20dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 6dlu, 20dlu:grow, 6dlu",
				"12dlu, 12dlu, 6dlu, 15dlu");
		panel.setLayout(layout);

		JLabel lbl = buildBoldLabel(getString("Features_Navigation"));
		panel.add(lbl, "2, 2, 7, 1");

		chkBookSelectionPopup = new JCheckBox(getString("Features_Enable_Book_Selection_Popup"));
		chkBookSelectionPopup.addActionListener(mActionListener);
		panel.add(chkBookSelectionPopup, "2, 4, 10, 1");

		return panel;
	}
}

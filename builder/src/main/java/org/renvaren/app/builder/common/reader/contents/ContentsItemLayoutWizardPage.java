/*
 * Lets the user pick how a contents item arranges its image and text by choosing one of a group of
 * toggle buttons, each showing a drawing of one layout. The constructor builds the buttons and
 * offers the two side-by-side layouts only when no parent item is given. updatePage then selects
 * the button matching the item's current layout, and save writes the selected button's layout back
 * to the item when the user moves on. A shared mPauseListeners flag keeps selection done by the
 * page itself from running the click handler, which swaps borders and asks the tab controller to
 * refresh its tabs.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.renvaren.app.builder.common.components.TabController;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemLayoutType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("serial")
public class ContentsItemLayoutWizardPage extends BaseWizardPage {
	private final ContentsItem mContentsItem;
	/**
	 * True while the page itself changes button selection, so onButtonClick ignores the item
	 * events that this causes.
	 */
	private boolean mPauseListeners = false;
	private final Border normalBorder;
	private final Border selectedBorder;
	private final JToggleButton btnImageOnly;
	/**
	 * Left null when the page is built with a parent item; updatePage, updateButton and save all
	 * check for that.
	 */
	private JToggleButton btnImgLeftTextRight;
	private JToggleButton btnImgRightTextLeft;
	private final JToggleButton btnImgTopTextBottom;
	private final JToggleButton btnTextOnly;
	private final TabController mTabController;

	public ContentsItemLayoutWizardPage(AppLibrary library, Settings settings, ContentsItem parentItem, ContentsItem item, TabController tabController) {
		super(settings);
		setAppDefinition(library);
		mContentsItem = item;
		mTabController = tabController;

		// Normal and selected borders add up to the same width on the left and right, 1 plus 4 and
		// 3 plus 2 dialog units, so a button keeps about the same size when its border switches.
		normalBorder = new CompoundBorder(new LineBorder(
				UIManager.getColor("controlShadow"),  dialogUnitXToPixels(1), true),
				new EmptyBorder(dialogUnitYToPixels(4), dialogUnitXToPixels(4), dialogUnitYToPixels(4), dialogUnitXToPixels(4)));
		selectedBorder = new CompoundBorder(new LineBorder(
				getSettings().getProgramColor(), dialogUnitXToPixels(3), true),
				new EmptyBorder(dialogUnitYToPixels(2), dialogUnitXToPixels(2), dialogUnitYToPixels(2), dialogUnitXToPixels(2)));


		// Columns 3 to 7 (80, 8, 80, 8, 80 dlu) match the three 80 dlu icons and the 8 dlu gaps of
		// the button panel, which spans exactly those columns.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 80dlu, 8dlu, 80dlu, 8dlu, 80dlu, 10dlu:grow, 12dlu, ", //$NON-NLS-1$
				"12dlu, pref, 10dlu, 40dlu, 8dlu, 40dlu"); //$NON-NLS-1$
		this.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Contents_Layout_Info")); //$NON-NLS-1$
		add(lbl, "2, 2, 7, 1"); //$NON-NLS-1$

		ButtonGroup group = new ButtonGroup();

		// Zero rows with three columns lets the grid add rows as needed: five buttons fill a row
		// of three and a row of two, while three buttons fill a single row.
		JPanel panel = new JPanel(new GridLayout(0, 3, dialogUnitXToPixels(8), dialogUnitYToPixels(8)));

		// With no parent the item gets a full row to itself, so the wide image-beside-text layouts
		// are offered; the icons are then 40 dlu high instead of 88.
		boolean isSingleItemPerRow = (parentItem == null);
		ContentsItemLayoutType layoutType;

		int iconWidth = dialogUnitXToPixels(80);
		int iconHeight = isSingleItemPerRow ? dialogUnitYToPixels(40) : dialogUnitYToPixels(88);

		if (isSingleItemPerRow) {
			layoutType = ContentsItemLayoutType.IMAGE_LEFT_TEXT_RIGHT;
			btnImgLeftTextRight = createLayoutButton(
					new ContentsLayoutIcon(layoutType, iconWidth, iconHeight), getString("Contents_Layout_Hint_Image_Left_Text_Right"), group, panel); //$NON-NLS-1$

			layoutType = ContentsItemLayoutType.IMAGE_RIGHT_TEXT_LEFT;
			btnImgRightTextLeft = createLayoutButton(
					new ContentsLayoutIcon(layoutType, iconWidth, iconHeight), getString("Contents_Layout_Hint_Image_Right_Text_Left"), group, panel); //$NON-NLS-1$
		}

		layoutType = ContentsItemLayoutType.IMAGE_TOP_TEXT_BOTTOM;
		btnImgTopTextBottom = createLayoutButton(
				new ContentsLayoutIcon(layoutType, iconWidth, iconHeight), getString("Contents_Layout_Hint_Image_Top_Text_Bottom"), group, panel); //$NON-NLS-1$

		layoutType = ContentsItemLayoutType.TEXT_ONLY;
		btnTextOnly = createLayoutButton(
				new ContentsLayoutIcon(layoutType, iconWidth, iconHeight), getString("Contents_Layout_Hint_Text_Only"), group, panel); //$NON-NLS-1$

		layoutType = ContentsItemLayoutType.IMAGE_ONLY;
		btnImageOnly = createLayoutButton(
				new ContentsLayoutIcon(layoutType, iconWidth, iconHeight), getString("Contents_Layout_Hint_Image_Only"), group, panel); //$NON-NLS-1$


		// The panel starts at column 3, row 4 and spans five columns and three rows, covering both
		// 40 dlu button rows and the 8 dlu gap between them.
		add(panel, "3, 4, 5, 3"); //$NON-NLS-1$

		// Selects the button for the item's stored layout before the page is first shown.
		updatePage();
	}

	@Override
	public void initialise() {
		updatePage();
	}

	private void updatePage() {
        // Raised before any selection so the resulting item events never reach onButtonClick;
        // updateButton sets the borders itself instead.
        mPauseListeners = true;
		ContentsItemLayoutType layoutType = mContentsItem.getLayoutType();
        switch (layoutType) {
	        case IMAGE_LEFT_TEXT_RIGHT:
				// When the side-layout button was not built, the item itself is switched to image
				// above text, so the stored value matches what is shown even if save is never
				// called.
				if (btnImgLeftTextRight != null) {
					updateButton(btnImgLeftTextRight, true);
				} else {
					mContentsItem.setLayoutType(ContentsItemLayoutType.IMAGE_TOP_TEXT_BOTTOM); // if btnImgLeftTextRight is null, it can only be because the item isn't a single column, so indicate top/bottom instead
					updateButton(btnImgTopTextBottom, true);
				}
				break;
	        case IMAGE_RIGHT_TEXT_LEFT:
				if (btnImgRightTextLeft != null) {
					updateButton(btnImgRightTextLeft, true);
				} else {
					mContentsItem.setLayoutType(ContentsItemLayoutType.IMAGE_TOP_TEXT_BOTTOM); // if btnImgRightTextLeft is null, it can only be because the item isn't a single column, so indicate top/bottom instead
					updateButton(btnImgTopTextBottom, true);
				}
				break;
	        case IMAGE_TOP_TEXT_BOTTOM:
				updateButton(btnImgTopTextBottom, true);
				break;
	        case TEXT_ONLY:
				updateButton(btnTextOnly, true);
				break;
	        case IMAGE_ONLY:
				updateButton(btnImageOnly, true);
				break;
        }
        mPauseListeners = false;
	}

	/**
	 * Borders are set here directly because updatePage pauses the listener that would otherwise
	 * set them; a null button is ignored.
	 */
	private void updateButton(JToggleButton button, boolean selected) {
		if (button != null) {
			button.setSelected(selected);
			button.setBorder(selected ? selectedBorder : normalBorder);
		}
	}

	/**
	 * Each button gets the normal border, a listener bound to that same button, a place in the
	 * shared group so only one stays selected, and the next cell of the grid panel.
	 */
	private JToggleButton createLayoutButton(Icon icon, String tooltip, ButtonGroup group, JPanel parentPanel) {
		JToggleButton button = new JToggleButton(icon);
		button.setToolTipText(tooltip);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		button.setBorder(normalBorder);
        mPauseListeners = true;
        button.addItemListener(e -> onButtonClick(e, button));
		group.add(button);
		parentPanel.add(button);
        mPauseListeners = false;
		return button;
	}

	/**
	 * Picking a different button in the group sends DESELECTED to the old one and SELECTED to the
	 * new one, so the two borders swap and the tabs refresh once per change.
	 */
	private void onButtonClick(ItemEvent e, JToggleButton button) {
		if (!mPauseListeners) {
			boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
			button.setBorder(selected ? selectedBorder : normalBorder);
			// When no tab controller was given, only the border changes.
			if (selected && mTabController != null) {
				mTabController.updateTabs();
			}
		}
	}

	private AppLibrary getLibrary() {
		return ((AppLibrary)getAppDefinition());
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Layout_Page_Title"); //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Layout_Page_Subtitle"); //$NON-NLS-1$
	}

	@Override
	public void save() {
		// Buttons are checked in a fixed order and the first selected one wins; the group allows
		// at most one. If none is selected, the item keeps its current layout.
		ContentsItemLayoutType layoutType = null;
		if (btnImgLeftTextRight != null && btnImgLeftTextRight.isSelected()) {
			layoutType = ContentsItemLayoutType.IMAGE_LEFT_TEXT_RIGHT;
		} else if (btnImgRightTextLeft != null && btnImgRightTextLeft.isSelected()) {
			layoutType = ContentsItemLayoutType.IMAGE_RIGHT_TEXT_LEFT;
		} else if (btnImgTopTextBottom != null && btnImgTopTextBottom.isSelected()) {
			layoutType = ContentsItemLayoutType.IMAGE_TOP_TEXT_BOTTOM;
		} else if (btnImageOnly != null && btnImageOnly.isSelected()) {
			layoutType = ContentsItemLayoutType.IMAGE_ONLY;
		} else if (btnTextOnly != null && btnTextOnly.isSelected()) {
			layoutType = ContentsItemLayoutType.TEXT_ONLY;
		}
		if (layoutType != null) {
			mContentsItem.setLayoutType(layoutType);
		}
	}

	@Override
	public boolean isPageShown() {
		return mContentsItem.getItemType().isSingleItemPerRow();
	}
}

/*
 * Wizard page that shows one radio button per menu item type and records the chosen type on the
 * item being created. The candidate types come from MenuItemBuilder as string arrays, where index
 * 1 is the type text and index 2 is the string id of its caption. They are filtered first by the
 * builder and then, for bottom navigation, by what the list already holds. A selection is mapped
 * back to a type by comparing button captions, so each caption must be distinct. Pressing Next
 * stores the type and lets a builder initialise the item; going back from this page is disabled.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;

/**
 * Selects the type of menu item
 */
public class MenuItemTypePage extends BaseWizardPage
{
	public MenuItemTypePage(Settings settings, AppDefinition app, NavigationMenuItem menuItem, boolean drawer)
	{
		super(settings);
		mMenuItem = menuItem;
		mDrawer = drawer;
		setAppDefinition(app);

		mBuilder = new MenuItemBuilder(settings, app, mDrawer);
		FormLayout layout = new FormLayout("12dlu, 12dlu, 120dlu, 120dlu, 12dlu",
			"18dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
		setLayout(layout);

		// Every click saves immediately, so the item's type always matches the selected button.
		ActionListener radListener = (e) -> save();
		JLabel lbl1 = buildLabel(getString(drawer ? "Menu_Item_Type_Info" : "Bottom_Navigation_Button_Type_Info"));
		add(lbl1, "2, 2, 3, 1");

		// Buttons fill column 3 at rows 4, 6, …, 18, which is eight buttons; the ninth button
		// pushes y to 20, which is more than 18, so x becomes 4 and y becomes 4.
		int x = 3;
		int y = 4;
		mButtonGroup = new ButtonGroup();
		for (String[] type : getItemTypes())
		{
			boolean isTypeIncluded = mBuilder.isTypeIncluded(type);
			if (isTypeIncluded)
			{
				NavigationMenuItemType itemType = NavigationMenuItemType.fromString(type[1]);
				if (isTypeIncluded(itemType))
				{
					// The first button placed gets y == 4 and starts selected; if a later button
					// at the top of column 4 also starts selected, ButtonGroup.add keeps the
					// existing selection and clears the new one.
					boolean selected = y == 4;
					JRadioButton rad = new JRadioButton(getString(type[2]), selected);
					rad.addActionListener(radListener);
					mButtonGroup.add(rad);
					add(rad, x + ", " + y + ", 1, 1");

					y += 2;
					if (y > 18)
					{
						x = 4;
						y = 4;
					}
				}
			}
		}
	}

	private String[][] getItemTypes()
	{
		return mBuilder.getItemTypes();
	}

	/**
	 * Drawer menus accept every type. Bottom navigation accepts contents, book and feed any number
	 * of times, but any other type only if the bottom navigation list does not already contain it.
	 */
	private boolean isTypeIncluded(NavigationMenuItemType itemType)
	{
		return mDrawer || itemType == NavigationMenuItemType.CONTENTS ||
			itemType == NavigationMenuItemType.BOOK ||
			itemType == NavigationMenuItemType.FEED ||
			!getMenuItems().hasItemType(itemType);
	}

	//<editor-fold desc="BaseWizardPage members">

	@Override
	public void initialise()
	{
		// Finds the caption for the item's current type and selects the button with that text; if
		// the type was filtered out, caption stays empty and the selection is left unchanged.
		String typeText = mMenuItem.getType().getText();
		String caption = "";
		for (String[] type : getItemTypes())
		{
			if (mBuilder.isTypeIncluded(type) && typeText.equals(type[1]))
			{
				caption = getString(type[2]);
				break;
			}
		}
		Enumeration<AbstractButton> buttons = mButtonGroup.getElements();
		while (buttons.hasMoreElements())
		{
			AbstractButton button = buttons.nextElement();
			String text = button.getText();
			if (text.equals(caption))
			{
				button.setSelected(true);
				break;
			}
		}
	}

	@Override
	public void save()
	{
		// Save the type of menu item to be added
		Enumeration<AbstractButton> buttons = mButtonGroup.getElements();
		while (buttons.hasMoreElements())
		{
			AbstractButton button = buttons.nextElement();
			if (button.isSelected())
			{
				String text = button.getText();
				mMenuItem.setType(getMenuItemTypeFromCaption(text));
				break;
			}
		}
	}

	/**
	 * Reverses the caption lookup over the same filtered types; a caption that matches nothing
	 * gives NavigationMenuItemType.DEFAULT.
	 */
	private NavigationMenuItemType getMenuItemTypeFromCaption(String caption)
	{
		NavigationMenuItemType result = NavigationMenuItemType.DEFAULT;
		for (String[] type : getItemTypes())
		{
			if (mBuilder.isTypeIncluded(type) && caption.equals(getString(type[2])))
			{
				result = NavigationMenuItemType.fromString(type[1]);
				break;
			}
		}
		return result;
	}

	@Override
	public String getPageTitle()
	{
		return getString(mDrawer ? "Menu_Item_Type_Page_Title" : "Bottom_Navigation_Button_Type_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString(mDrawer ? "Menu_Item_Type_Page_Subtitle" : "Bottom_Navigation_Button_Type_Page_Subtitle");
	}

	@Override
	public boolean canBack()
	{
		return false;
	}

	/**
	 * Save the selected type and initialise the menu item for it.
	 */
	@Override
	protected boolean onNextButtonClick()
	{
		// save runs first, so initialiseMenuItem sees the type chosen on this page.
		save();
		MenuItemBuilder builder = new MenuItemBuilder(getSettings(), getAppDefinition(), mDrawer);
		builder.initialiseMenuItem(mMenuItem);
		return true;
	}
	//</editor-fold>

	//<editor-fold desc="utility methods">

	/**
	 * Get the menu items.
	 */
	private NavigationMenuItems getMenuItems()
	{
		// The drawer and bottom navigation keep separate lists, chosen by mDrawer.
		AppConfig config = getAppDefinition().getAppConfig();
		return mDrawer ? config.getMenuItems() : config.getBottomNavigationItems();
	}

	//</editor-fold>

	//<editor-fold desc="data members">

	private final NavigationMenuItem mMenuItem;
	private final ButtonGroup mButtonGroup;
	private final boolean mDrawer;
	private final MenuItemBuilder mBuilder;
	//</editor-fold>
}

/*
 * Walks Swing component trees (page cards, dialog content panes, menu bars and toolbars) and
 * records each visible caption in the shared FinderItems, tagged with the page id and, inside
 * tabbed panes, the tab title path. Every public entry point ends in addComponentTextToStrings,
 * either directly or through the recursive collectStringsFromComponent. Panels, tables and tree
 * card panels that know their own content are handed the same FinderItems and AppDefinition so
 * they can add items themselves.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.panel.TreeParentCardsPanel;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FinderItemsBuilder
{
	private final FinderItems mFinderItems;
	private final AppDefinition mCurrentApp;

	public FinderItemsBuilder(FinderItems finderItems, AppDefinition app)
	{
		mFinderItems = finderItems;
		mCurrentApp = app;
	}

	/**
	 * When appCount is non-zero, card 0 is skipped and cards 1 to the last are visited; for
	 * example, 5 cards with appCount 3 gives i = 1..4. When appCount is 0, startIndex and endIndex
	 * are both 0, so only card 0 is visited.
	 */
	public void addCards(JPanel pages, Map<JPanel, String> pageMappings, int appCount)
	{
		int startIndex = appCount == 0 ? 0 : 1;
		int endIndex = appCount == 0 ? 0 : pages.getComponentCount() - 1;

		for (int i = startIndex; i <= endIndex; i++)
		{
			Component card = pages.getComponent(i);
			JPanel pagePanel = findMappedPagePanel(card, pageMappings);

			if (pagePanel != null)
			{
				String pageId = pageMappings.get(pagePanel);

				// The summary page is not searched
				if (!"App_Summary".equals(pageId))
					collectStringsFromComponent(pageId, null, pagePanel);
			}
		}
	}

	/**
	 * Depth-first search for the first component that is a key in pageMappings. A mapped JPanel is
	 * returned without looking inside it, and an unmapped panel is searched like any other
	 * Container.
	 */
	private JPanel findMappedPagePanel(Component component, Map<JPanel, String> pageMappings)
	{
		JPanel result = null;

		if (component instanceof JPanel && pageMappings.containsKey(component))
			result = (JPanel)component;
		else if (component instanceof Container)
		{
			for (Component child: ((Container)component).getComponents())
			{
				result = findMappedPagePanel(child, pageMappings);

				if (result != null)
					break;
			}
		}

		return result;
	}

	/**
	 * Only a content pane that is a JPanel is collected, with no tab title.
	 */
	public void addDialog(BaseDialog dialog, String pageId)
	{
		Container contentPane = dialog.getContentPane();
		if (contentPane instanceof JPanel)
			collectStringsFromComponent(pageId, null, contentPane);
	}

	/**
	 * Each item's label is its menu and item captions joined by "›", for example "File › Open".
	 * Only a menu's direct items are read, so a submenu contributes its own caption but not its
	 * children. The null check skips entries that getItem returns as null, and blank captions are
	 * skipped.
	 */
	public void addMenu(JMenuBar menuBar, String pageId)
	{
		for (int i = 0; i < menuBar.getMenuCount(); i++)
		{
			JMenu menu = menuBar.getMenu(i);
			String path = menu.getText() + " \u203a ";

			for (int j = 0; j < menu.getItemCount(); j++)
			{
				JMenuItem menuItem = menu.getItem(j);

				if (menuItem != null)
				{
					String menuItemCaption = menuItem.getText();
					if (StringUtils.isNotBlank(menuItemCaption))
						addComponentTextToStrings(pageId, "", menuItem, path + menuItemCaption);
				}
			}
		}
	}

	/**
	 * Only direct JButton children of the toolbar are recorded; a null button text is dropped
	 * later by addComponentTextToStrings.
	 */
	public void addToolbar(JToolBar toolbar, String pageId)
	{
		for (int i = 0; i < toolbar.getComponentCount(); i++)
		{
			Component component = toolbar.getComponent(i);

			if (component instanceof JButton)
			{
				JButton button = (JButton)component;
				addComponentTextToStrings(pageId, "", component, button.getText());
			}
		}
	}

	// Recursively loop through the components in this panel and add their text to
	// the finder items.
	private void collectStringsFromComponent(String pageId, String tabTitle, Component component)
	{
		// The order of these checks matters: TreeParentCardsPanel is tested before JPanel so it
		// adds its own items and its children are not walked here, and BaseScrollPane is tested
		// before the generic Container fallback.
		if (component instanceof TreeParentCardsPanel)
			((TreeParentCardsPanel)component).addFinderItems(mCurrentApp, mFinderItems, pageId, tabTitle);
		else if (component instanceof JPanel)
		{
			JPanel pnl = (JPanel)component;
			// Process all of the components contained in the panel
			for (int i = 0; i < pnl.getComponentCount(); i++)
				collectStringsFromComponent(pageId, tabTitle, pnl.getComponent(i));

			// A BasePanel's children are collected before the panel's own finder items are added.
			if (pnl instanceof BasePanel)
			{
				// If this panel has no AppDefinition yet, set it before
				// adding its finder items.
				BasePanel basePanel = (BasePanel)pnl;
				if (!basePanel.hasAppDefinition())
					basePanel.setAppDefinition(mCurrentApp);

				basePanel.addFinderItems(mCurrentApp, mFinderItems, pageId, tabTitle);
			}
		}
		else if (component instanceof JTabbedPane)
		{
			JTabbedPane tabbedPane = (JTabbedPane)component;
			for (int i = 0; i < tabbedPane.getTabCount(); i++)
			{
				String thisTabTitle = tabbedPane.getTitleAt(i);
				// Nested tab titles are chained, so an "Advanced" tab inside a "General" tab is
				// recorded as "General | Advanced".
				String tabTitleToUse = StringUtils.isBlank(tabTitle) ? thisTabTitle : tabTitle + " | " + thisTabTitle;
				collectStringsFromComponent(pageId, tabTitleToUse, tabbedPane.getComponentAt(i));
			}
		}
		else if (component instanceof JLabel)
			addComponentTextToStrings(pageId, tabTitle, component, ((JLabel)component).getText());
		else if (component instanceof LinkLabel)
		{
			String caption = ((LinkLabel)component).getCaption();
			// Square brackets are stripped from the caption, so "[Open]" is recorded as "Open".
			caption = caption.replace("[", "");
			caption = caption.replace("]", "");
			addComponentTextToStrings(pageId, tabTitle, component, caption);
		}
		else if (component instanceof JButton)
			addComponentTextToStrings(pageId, tabTitle, component, ((JButton)component).getText());
		else if (component instanceof JCheckBox)
			addComponentTextToStrings(pageId, tabTitle, component, ((JCheckBox)component).getText());
		else if (component instanceof JRadioButton)
			addComponentTextToStrings(pageId, tabTitle, component, ((JRadioButton)component).getText());
		else if (component instanceof JTextComponent && !((JTextComponent)component).isEditable() && !component.isFocusable())
			addComponentTextToStrings(pageId, tabTitle, component, ((JTextComponent)component).getText());
		else if (component instanceof BaseScrollPane)
		{
			BaseScrollPane table = (BaseScrollPane)component;
			table.addFinderItems(mCurrentApp, mFinderItems, pageId, tabTitle);
		}
		else if (component instanceof Container)
		{
			for (Component child: ((Container)component).getComponents())
				collectStringsFromComponent(pageId, tabTitle, child);
		}
	}

	// Add the text to the finder items.
	private void addComponentTextToStrings(String pageId, String tabTitle, Component component, String text)
	{
		// Null text and the exact caption "OK" are not recorded; empty strings are passed through.
		if (text != null && !text.equals("OK"))
			mFinderItems.add(pageId, tabTitle, component, text);
	}
}
